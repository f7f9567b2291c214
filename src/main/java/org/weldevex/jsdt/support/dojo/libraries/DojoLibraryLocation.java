/*
 * Unpacks a zip shipped in the plugin into a working directory and lists the files it holds for
 * JSDT. The constructor resolves the archive inside the bundle and calls extractLibrary, then
 * collectLibraryFileNames walks the working directory to fill the array returned by
 * getLibraryFileNames. getLibraryPath maps those relative names back to absolute paths under the
 * same directory. Extraction is skipped when the directory is newer than the archive, and failures
 * are printed rather than thrown.
 */
package org.weldevex.jsdt.support.dojo.libraries;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;
import org.eclipse.wst.jsdt.internal.core.util.Util;
import org.osgi.framework.Bundle;

public class DojoLibraryLocation implements LibraryLocation {


	private static final String ZIP_PATH = "libraries/dojo.zip"; //$NON-NLS-1$

	public static final String WORKING_DIR_NAME = "dojo_library"; //$NON-NLS-1$

	private char[][] libraryFileNames;

	/**
	 * Lives under the state location of the org.eclipse.wst.jsdt.core bundle, not this plugin's.
	 */
	private IPath workingLibPath = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.jsdt.core")).append(WORKING_DIR_NAME);

	/**
	 * Constructor
	 */
	public DojoLibraryLocation() {
		super();
		try {
			final URL url = FileLocator.resolve(FileLocator.find(Platform.getBundle(getPluginId()),
					new Path(ZIP_PATH), null));
			extractLibrary(new File(url.getFile()), getWorkingLibPath().toFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even if extraction failed, listing any files left from an earlier run, or none.
		collectLibraryFileNames();
	}

	public char[][] getLibraryFileNames() {
		return this.libraryFileNames;
	}

	/**
	 * Collects the paths of all files below the working directory, relative to it.
	 */
	protected void collectLibraryFileNames() {
		List list = new LinkedList();
		LinkedList directories = new LinkedList();
		File dir = getWorkingLibPath().toFile();
		if (dir != null) {
			// Each name is the absolute path minus this prefix and one separator: with the
			// directory at /w/dojo_library (15 characters), /w/dojo_library/dojo/a.js becomes
			// dojo/a.js.
			int prefixLength = dir.getAbsolutePath().length();
			directories.addLast(dir);
			try {
				while (!directories.isEmpty()) {
					dir = (File) directories.removeFirst();
					File[] dirFiles = dir.listFiles();
					// listFiles returns null for an unreadable directory, which is then skipped.
					if (dirFiles == null) {
						continue;
					}
					int index = 0;
					while (index < dirFiles.length) {
						File child = dirFiles[index];
						if (child.isDirectory()) {
							directories.addLast(child);
						} else {
							list.add(child.getAbsolutePath().substring(prefixLength + 1).toCharArray());
						}
						++index;
					}
				}
			} catch (Exception exception) {
				// An error partway through the walk keeps the names gathered so far.
				exception.printStackTrace();
			}
		}
		this.libraryFileNames = new char[list.size()][];
		int i = 0;
		while (i < list.size()) {
			this.libraryFileNames[i] = (char[]) list.get(i);
			++i;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation#getLibraryPath(char[])
	 */
	public String getLibraryPath(final char[] fileName) {
		return getLibraryPath(new String(fileName));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation#getLibraryPath(java.lang.String)
	 */
	public String getLibraryPath(final String baseName) {
		try {
			// Appends the relative name to the working directory; returns null only if that
			// throws.
			return getWorkingLibPath().append(baseName).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public IPath getLibraryPathInPlugin() {
		return null;
	}

	public IPath getWorkingLibPath() {
		return this.workingLibPath;
	}

	/**
	 * @return the bundle that contains the library definition
	 */
	protected Bundle getBundle() {
		return Platform.getBundle(getPluginId());
	}

	/**
	 * @return the id of the plugin providing the library
	 */
	protected String getPluginId() {
		return "org.weldevex.jsdt.support.dojo";
	}

	protected void extractLibrary(final File file, final File directory)
			throws Exception {
		// With the archive modified at time 100 and the directory at 200, nothing is extracted; a
		// newer archive or a missing directory triggers a full re-extraction.
		if (directory.exists() && file.lastModified() < directory.lastModified())
			return;
		try {
			// This removes the directory itself as well, so it is recreated only as entries are
			// written below.
			deleteDirectoryContents(directory);
		} catch (Exception e) {
			// extraction proceeds even if the old contents could not be removed
		}
		final ZipFile zip = new ZipFile(file);
		try {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				final ZipEntry entry = (ZipEntry) e.nextElement();
				final File dir = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					dir.mkdirs();
				} else {
					// Parents are created even for entries that the name check then skips.
					if (!dir.getParentFile().exists())
						dir.getParentFile().mkdirs();
					// Only entries whose names Util.isJavaLikeFileName accepts are written; others
					// leave at most their directories behind.
					if (Util.isJavaLikeFileName(entry.getName()))
						copyStream(zip.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(dir)));
				}
			}
		} finally {
			zip.close();
		}
	}
	
	protected static void writeStreamToFile(InputStream in, File target) throws IOException {
		// copyStream closes the new file stream as well as the input.
		copyStream(in, new FileOutputStream(target));
	}

	protected static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[]buffer = new byte[4096];
		try {
			int length;
			while((length = in.read(buffer)) >= 0) {
				out.write(buffer,0,length);
			}
		} finally {
			// Both streams are closed even when copying fails, and close errors are printed
			// instead of thrown, so any copy error still propagates.
			try {
				in.close();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
			try {
				out.close();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}

		}
	}
	
	
	/**
	 * Post-order deletion without recursion. A directory is popped and deleted only on a pass that
	 * finds no subdirectories, after its files are removed. The given directory itself is deleted
	 * too. A directory that could not be deleted is not visited again.
	 */
	protected static void deleteDirectoryContents(File dir) throws Exception {
		Stack stack = new Stack();
		Set visited = new HashSet();
		if(dir.exists()) {
			stack.push(dir);
		}
		while(!stack.isEmpty()) {
			File tmpDir = (File) stack.peek();
			boolean okay = true;
			String children[] = tmpDir.list();
			if(children != null)
				for(int i = 0; i < children.length; ++i) {
					File childFile = new File(tmpDir.getAbsolutePath() + File.separator + children[i]);
					// Example: for a/ holding b/ and f.txt, the first pass deletes f.txt and
					// pushes b; b is emptied, popped and deleted; the next pass over a finds b
					// gone and deletes a.
					if(childFile.isDirectory() && !visited.contains(childFile)) {
						stack.push(childFile);
						okay = false;
					}
					else {
						childFile.delete();
					}
				}
			// okay stays true only when this pass pushed no unvisited subdirectory.
			if(okay) {
				stack.pop();
				tmpDir.delete();
				visited.add(tmpDir);
			}
		}
	}
	
}
