/*
 * Stand-in for the JSDT UI interface of that name, which no registry serves: a container page
 * that is told the project and its current include-path entries.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;

public interface IJsGlobalScopeContainerPageExtension {
	void initialize(IJavaScriptProject project, IIncludePathEntry[] currentEntries);
}
