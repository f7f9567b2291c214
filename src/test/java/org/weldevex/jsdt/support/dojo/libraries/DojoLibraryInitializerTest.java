/*
 * Checks the two library container initializers the plug-in contributes. Both point at one
 * dojo_library folder under the JSDT core bundle's state location, which the library location
 * fills by extracting an archive. The tests share that folder. Two of them set its modification
 * time to 0 so that the next new location extracts it again.
 */
package org.weldevex.jsdt.support.dojo.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;
import org.junit.BeforeClass;
import org.junit.Test;
import org.weldevex.jsdt.support.dojo.example.DojoHost;

public class DojoLibraryInitializerTest {
	private static List<JsGlobalScopeContainerInitializer> initializers;

	@BeforeClass
	public static void registered() throws Exception {
		DojoHost.start();
		initializers = DojoHost.extensions("org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer");
	}

	@Test
	public void containersInstallTheDojoLibrary() {
		IPath library = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.jsdt.core")).append("dojo_library");
		// Relies on registry order: index 0 is the Dojo container and index 1 the 1.2 one, which
		// the casts below assume.
		assertEquals(2, initializers.size());
		for (JsGlobalScopeContainerInitializer initializer : initializers) {
			IIncludePathEntry[] entries = initializer.getIncludepathEntries();
			assertEquals(1, entries.length);
			assertEquals(IIncludePathEntry.CPE_LIBRARY, entries[0].getEntryKind());
			assertEquals(library, entries[0].getPath());
			// Each initializer caches its location instead of building a new one on each call.
			assertSame(initializer.getLibraryLocation(), initializer.getLibraryLocation());
		}
		assertTrue(library.append("dojo/dojo.js").toFile().isFile());
		assertTrue(library.append("dijit/_Widget.js").toFile().isFile());

		DojoLibraryInitializer dojo = (DojoLibraryInitializer) initializers.get(0);
		assertEquals("Dojo Library", dojo.getDescription());
		List<String> names = new ArrayList<String>();
		for (char[] name : dojo.getLibraryLocation().getLibraryFileNames())
			names.add(new String(name));
		assertTrue(names.contains("dojo/dojo.js"));
		assertTrue(names.contains("dijit/_Widget.js"));

		DojoLibraryInitializer_1_2 dojo12 = (DojoLibraryInitializer_1_2) initializers.get(1);
		assertEquals("Dojo 1.2 Library", dojo12.getDescription());
		assertEquals("org.weldevex.jsdt.support.dojo.1_2.library", dojo12.getPath().toString());
	}

	@Test
	public void anArchiveNewerThanTheLibraryIsExtractedAgain() throws Exception {
		LibraryLocation location = initializers.get(0).getLibraryLocation();
		// A file the archive does not contain shows whether a later extraction cleared the folder.
		File extra = location.getWorkingLibPath().append("stale.js").toFile();
		extra.createNewFile();
		// A new location compares timestamps. The library is still newer than the archive, so it
		// must leave the folder alone.
		new DojoLibraryLocation();
		assertTrue("kept while the library is newer than the archive", extra.exists());
		// Timestamp 0 makes the archive newer, so the next location clears the folder and extracts
		// it again.
		location.getWorkingLibPath().toFile().setLastModified(0);
		LibraryLocation fresh = new DojoLibraryLocation();
		assertFalse(extra.exists());
		assertEquals(location.getLibraryFileNames().length, fresh.getLibraryFileNames().length);
	}

	@Test
	public void concurrentFirstCallsShareOneLocation() throws Exception {
		DojoLibraryInitializer_1_2 initializer = new DojoLibraryInitializer_1_2();
		// An archive newer than the library makes the location extract it again, slowly.
		initializers.get(0).getLibraryLocation().getWorkingLibPath().toFile().setLastModified(0);
		LibraryLocation[] locations = new LibraryLocation[2];
		// The lambda cannot assign a local variable, so the result goes into an array slot
		// instead.
		Thread other = new Thread(() -> locations[1] = initializer.getLibraryLocation());
		other.start();
		locations[0] = initializer.getLibraryLocation();
		other.join();
		// Both threads must get the same instance, even though the first call is slow.
		assertSame(locations[0], locations[1]);
	}

	/**
	 * The timeout makes a deletion that retries a locked file forever fail instead of hanging.
	 */
	@Test(timeout = 10000)
	public void aFileThatCannotBeDeletedEndsTheDeletion() throws Exception {
		File dir = Files.createTempDirectory("dojo_library").toFile();
		File locked = new File(dir, "dojo/locked.js"), other = new File(dir, "dijit/_Widget.js");
		locked.getParentFile().mkdirs();
		other.getParentFile().mkdirs();
		locked.createNewFile();
		other.createNewFile();
		// chattr keeps root from deleting the file, a folder without write rights keeps others.
		new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor();
		locked.getParentFile().setWritable(false);
		try {
			// Must return despite the locked file, and the file in the other folder must be gone
			// afterwards.
			AbstractDojoLibraryLocation.deleteRecursively(dir);
			assertFalse(other.exists());
			DojoLibraryLocation.deleteDirectoryContents(dir);
			assertTrue(locked.exists());
		} finally {
			// Rights are restored first so the final deleteRecursively can remove the whole
			// temporary tree.
			locked.getParentFile().setWritable(true);
			new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
			AbstractDojoLibraryLocation.deleteRecursively(dir);
		}
	}
}
