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
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;
import org.eclipse.wst.jsdt.internal.core.util.Util;
import org.osgi.framework.Bundle;
import org.weldevex.jsdt.support.dojo.DojoPlugin;

public abstract class AbstractDojoLibraryLocation implements LibraryLocation {
	
	public static final String STATE_FOLDER_NAME = "dojo_library";
	private static final String ZIP_PATH = "libraries/dojo.zip";
	private static final String FRAMEWORK_BUNDLE_ID = "org.weldevex.php.framework";
	private IPath workingLibPath;
	
	public AbstractDojoLibraryLocation() {
		// Install target under the JSDT core plugin's state area; every subclass uses the same
		// folder name.
		workingLibPath = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.jsdt.core")).append(STATE_FOLDER_NAME);
		
		// The plugin's own dojo.zip is tried first and the framework bundle's folder second; an
		// error is logged when neither exists.
		try {
					if(!installFromBundleZip())
						if(!installFromFrameworkFolder()){
							DojoPlugin.getDefault().getLog().log(new Status(Status.ERROR, "org.weldevex.jsdt.support.dojo", "Couldn't find suitable Dojo resource"));
						}
		} catch (Exception e) {
			// Failures are logged, so construction still succeeds and workingLibPath stays set.
			DojoPlugin.getDefault().getLog().log(new Status(Status.ERROR, "org.weldevex.jsdt.support.dojo", "Couldn't install Dojo resource", e));
		} 
	}
	abstract String getLibraryRelativePath();
	private boolean installFromBundleZip() throws Exception{
		URL zipURL = FileLocator.find(Platform.getBundle(getBundleId()), new Path(ZIP_PATH), null);
		if (zipURL != null) {
			URL rURL = FileLocator.resolve(zipURL);
			// Works only when the resolved URL is a file on disk; otherwise the exists check fails
			// and false is returned.
			File zipFile = new File(rURL.getFile());
			if(zipFile.exists()){
				unzip(zipFile , getWorkingLibPath().toFile());
				return true;
			}
		}
		return false;
	}
	private boolean installFromFrameworkFolder() throws Exception{
		URL folderURL = FileLocator.find(Platform.getBundle(FRAMEWORK_BUNDLE_ID), new Path(getLibraryRelativePath()), null);
		if (folderURL != null) {
			URL rURL = FileLocator.resolve(folderURL);
			File sourceFolder = new File(rURL.getFile());
			if(sourceFolder.exists()){
				File targetFolder = getWorkingLibPath().toFile();
				// True is returned even when the copy is skipped because the target is already
				// current.
				if(refreshTarget(sourceFolder,targetFolder))
					copyDirectory(sourceFolder , targetFolder);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns null rather than a list of names.
	 */
	public char[][] getLibraryFileNames() {
		return null;
	}

	public String getLibraryPath(char[] libFileName) {
		return getLibraryPath(new String(libFileName));
	}

	public String getLibraryPath(String libFileName) {
		try {
			// Joins the name onto the working folder, e.g. "dojo.js" becomes
			// <state>/dojo_library/dojo.js.
			return getWorkingLibPath().append(libFileName).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public IPath getLibraryPathInPlugin() {
		return null;
	}

	public IPath getWorkingLibPath() {
		return workingLibPath;
	}

	protected Bundle getBundle() {
		return Platform.getBundle(getBundleId());
	}

	protected String getBundleId() {
		return "org.weldevex.jsdt.support.dojo";
	}

	/**
	 * Check is target update necessary
	 * @return true if update is needed
	 */
	private boolean refreshTarget(File sourceFolder, File targetFolder) {
		// Only the top-level timestamps are compared. A missing target or a newer source wipes the
		// target first, and delete failures are ignored.
		if (!targetFolder.exists()
				|| sourceFolder.lastModified() > targetFolder.lastModified()) {
			try {
				deleteRecursively(targetFolder);
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}
	protected void unzip(File sourceFile, File targetFolder) throws Exception{
		//check if target folder exists and should be removed
		if(!refreshTarget(sourceFile,targetFolder))
			return;
		ZipFile zipFile = new ZipFile(sourceFile);
			try {
				Enumeration<?> enumeration = zipFile.entries();
				while (enumeration.hasMoreElements()) {
					ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();

					// Entry names are resolved under targetFolder as they stand.
					File destFile = new File(targetFolder, zipEntry.getName());
					if (zipEntry.isDirectory()) {
						destFile.mkdirs();
						continue;
					} else {
						if (!destFile.getParentFile().exists()) {
							destFile.getParentFile().mkdirs();
						}
					}
					// Directory entries are always created, but file entries are written only when
					// their names pass Util.isJavaLikeFileName.
					if (Util.isJavaLikeFileName(zipEntry.getName())) {
						copyStream(zipFile.getInputStream(zipEntry),
								new BufferedOutputStream(new FileOutputStream(
										destFile)));
					}
				}
			} finally{
				zipFile.close();
			}
	}
	
	protected static void copyDirectory(File sourceDir, File targetDir)
			throws CoreException {
		LocalFile folder = new LocalFile(sourceDir);
		LocalFile dest = new LocalFile(targetDir);
		folder.copy(dest, 0, new NullProgressMonitor());
	}
	protected static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		// A read returns -1 at end of stream; a read of 0 bytes loops again. Both streams are
		// closed even if copying throws.
		byte[] buf = new byte[4096];
		int r;
		try {
			while ((r = input.read(buf)) >= 0) {
				output.write(buf, 0, r);
			}
		} finally {
			try {
				input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				output.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	protected static void deleteRecursively(File file) throws Exception{
		Stack dirStack = new Stack();
		Set visited = new HashSet();
		boolean deleteFiles = true;
		
		// add dir to list to kill it and
		// all of its sub files and dirs
		if (file.exists()) {
			dirStack.push(file);
		} else {
			deleteFiles = false;
		}
		
		// Depth-first: a directory stays on the stack until a pass finds no subdirectories, e.g.
		// a/b/c is deleted as c, then b, then a. A directory that could not be deleted is not
		// visited again.
		while (!dirStack.isEmpty() && deleteFiles) {
			//check if there is any sub dir
			File dir = (File) dirStack.peek();
			boolean dirFound = false;
			String[] filesList = dir.list();
			if(filesList != null){
				for (int i = 0; i < filesList.length; i++) {
					File child = new File(dir.getAbsolutePath() + File.separator
							+ filesList[i]);
					if (child.isDirectory() && !visited.contains(child)) {
						dirFound = true;
						dirStack.push(child);
					} else {
						// Plain files are deleted on the first visit, so a later pass only meets
						// subdirectories.
						child.delete();
					}
				}
			}
			if (!dirFound) {
				//the directory is deleted only once it has no subdirs,
				//otherwise it will be done in a later processing step
				dirStack.pop();
				dir.delete();
				visited.add(dir);
			}
		}
	}
}
