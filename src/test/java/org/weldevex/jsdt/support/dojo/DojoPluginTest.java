/*
 * Checks that DojoPlugin.getDefault follows the bundle's life cycle: it returns the activator of
 * the active bundle, null after a stop, and a working instance again after a restart.
 */
package org.weldevex.jsdt.support.dojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.weldevex.jsdt.support.dojo.example.DojoHost;

public class DojoPluginTest {
	@Test
	public void instanceLivesWhileTheBundleIsActive() throws Exception {
		DojoHost.start();
		Bundle bundle = Platform.getBundle(DojoPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, DojoPlugin.getDefault().getBundle());
		bundle.stop();
		try {
			assertNull(DojoPlugin.getDefault());
		} finally {
			// The restart sits in finally, so a failed assertion still leaves the bundle active
			// for other tests that share this runtime.
			bundle.start();
		}
		assertSame(bundle, DojoPlugin.getDefault().getBundle());
	}
}
