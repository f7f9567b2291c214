/*
 * Stand-in for the JSDT UI interface of that name, which no registry serves: a container page
 * that hands back the container entries it adds.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.wst.jsdt.core.IIncludePathEntry;

public interface IJsGlobalScopeContainerPageExtension2 {
	IIncludePathEntry[] getNewContainers();
}
