/*
 * Lazily creates a subclass-supplied Dojo library location under a job-manager lock. It then
 * exposes that location's working folder to JSDT as one exported include-path entry of a system
 * global-scope container, whose path is the subclass's container id.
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

public abstract class AbstractDojoLibraryInitializer extends JsGlobalScopeContainerInitializer {

	/**
	 * Serialises the lazy creation in getLibraryLocation.
	 */
	protected ILock lock = Job.getJobManager().newLock();

	protected LibraryLocation libraryLocation;

	/**
	 * The first call builds the location, whose constructor installs the Dojo files, so
	 * installation runs once per initializer.
	 */
	public LibraryLocation getLibraryLocation() {
		lock.acquire();
		try {
			if (libraryLocation == null) {
				libraryLocation = createLibraryLocation();
			}
		} finally {
			lock.release();
		}
		return libraryLocation;
	}
	
	public IIncludePathEntry[] getIncludepathEntries() {
		LibraryLocation location = getLibraryLocation();
		
		IIncludePathEntry[] entries = new IIncludePathEntry[1];
		// No source attachment, access rules or attributes are given; the final true exports the
		// entry.
		entries[0] = JavaScriptCore.newLibraryEntry(location.getWorkingLibPath(), null, null, new IAccessRule[]{}, new IIncludePathAttribute[]{}, true);
		
		return entries;
	}

	public abstract String getDescription();
	
	protected abstract String getContainerId();

	protected abstract AbstractDojoLibraryLocation createLibraryLocation();
	
	public boolean canUpdateJsGlobalScopeContainer(IPath containerPath, IJavaScriptProject project) {
		return true;
	}

	/**
	 * A dotted id such as the 1.1 one has no slash, so the path's single segment is the whole id.
	 */
	public String getDescription(IPath containerPath, IJavaScriptProject project) {
		return containerPath.lastSegment();
	}

	public IPath getPath() {
		return new Path(getContainerId());
	}

	public int getKind() {
		return IJsGlobalScopeContainer.K_SYSTEM;
	}
	
	public String getInferenceID(){
		return "org.weldevex.jsdt.dojo.core.inference.DojoInferenceProvider";
	}

}
