/*
 * Supplies the JSDT include-path container for the bundled Dojo library. The container path,
 * description, kind and inference provider ID are fixed values. The single include-path entry
 * points at a working directory produced by DojoLibraryLocation. That location is built lazily on
 * first request, which unpacks the library to disk, so getLibraryLocation guards its creation with
 * a job-manager lock and every later call shares the same instance.
 */
package org.weldevex.jsdt.support.dojo.libraries;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.jsdt.core.IAccessRule;
import org.eclipse.wst.jsdt.core.IIncludePathAttribute;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.IJsGlobalScopeContainer;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;

public class DojoLibraryInitializer extends JsGlobalScopeContainerInitializer {
	/**
	 * Container ID
	 */
	public final static String CONTAINER_ID = "org.weldevex.jsdt.support.dojo.LIBRARY"; //$NON-NLS-1$

	public static final String LIBRARY_NAME = "Dojo Library";
	
	/**
	 * Job-manager lock that serialises the lazy creation in getLibraryLocation.
	 */
	private ILock lock = Job.getJobManager().newLock();
	
	private LibraryLocation libraryLocation;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer#getDescription()
	 */
	public String getDescription() {
		return LIBRARY_NAME;
	}

	/**
	 * @return the location of the library
	 */
	public LibraryLocation getLibraryLocation() {
		lock.acquire();
		try {
			// Checked while the lock is held so two threads cannot both build a location, since
			// construction extracts the archive.
			if (this.libraryLocation == null)
				this.libraryLocation = new DojoLibraryLocation();
		} finally {
			lock.release();
		}
		return this.libraryLocation;
	}

	public IIncludePathEntry[] getIncludepathEntries() {
		// A library entry with no source attachment, no access rules or attributes, and marked
		// exported.
		return new IIncludePathEntry[] { JavaScriptCore.newLibraryEntry(getLibraryLocation().getWorkingLibPath(),null,null,new IAccessRule[0],new IIncludePathAttribute[0],true) };
	}

	public boolean canUpdateJsGlobalScopeContainer(IPath containerPath,
			IJavaScriptProject project) {
		return true;
	}

	public String getInferenceID() {
		return "org.weldevex.jsdt.dojo.core.inference.DojoInferenceProvider";
	}

	public String getDescription(IPath containerPath, IJavaScriptProject project) {
		// CONTAINER_ID has no slash, so for the path from getPath the last segment is the whole ID
		// string.
		return containerPath.lastSegment();
	}

	public IPath getPath() {
		return new Path(CONTAINER_ID);
	}

	public int getKind() {
		return IJsGlobalScopeContainer.K_SYSTEM;
	}

}
