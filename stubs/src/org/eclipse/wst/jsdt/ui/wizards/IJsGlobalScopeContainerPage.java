/*
 * Stand-in for the JSDT UI interface of that name, which no registry serves: a wizard page that
 * edits one include-path container entry.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;

public interface IJsGlobalScopeContainerPage extends IWizardPage {
	boolean finish();

	IIncludePathEntry getSelection();

	void setSelection(IIncludePathEntry containerEntry);
}
