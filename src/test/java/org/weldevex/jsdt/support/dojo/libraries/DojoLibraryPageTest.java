/*
 * Creates the plug-in's container page from the registry, as a JSDT wizard would, and checks the
 * message it shows and that finishing hands back one container entry for the Dojo library's path.
 */
package org.weldevex.jsdt.support.dojo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.junit.Test;
import org.weldevex.jsdt.support.dojo.example.DojoHost;

public class DojoLibraryPageTest {
	@Test
	public void pageConfirmsAndAddsTheDojoContainer() throws Exception {
		DojoHost.start();
		DojoLibraryPage page = DojoHost.<DojoLibraryPage>extensions("org.eclipse.wst.jsdt.ui.JsGlobalScopeContainerPage").get(0);
		// getDefault reuses the display already running on this thread or creates one.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			page.createControl(shell);
			Control[] children = ((Composite) page.getControl()).getChildren();
			// The first child is the label that the page's layout builds from its dialog field.
			assertEquals("Dojo support has been added to project.", ((Label) children[0]).getText());
			assertTrue(page.finish());
			IIncludePathEntry[] entries = page.getNewContainers();
			assertEquals(1, entries.length);
			assertEquals(IIncludePathEntry.CPE_CONTAINER, entries[0].getEntryKind());
			// A new initializer gives the same path, so the expected path is fixed and does not
			// depend on this instance.
			assertEquals(new DojoLibraryInitializer().getPath(), entries[0].getPath());
		} finally {
			shell.dispose();
		}
	}
}
