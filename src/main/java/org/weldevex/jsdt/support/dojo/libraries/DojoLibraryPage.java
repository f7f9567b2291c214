/*
 * Wizard page shown when the Dojo library container is added to a JavaScript project. It only
 * displays a fixed message, and through getNewContainers it hands back one container entry whose
 * path equals DojoLibraryInitializer.CONTAINER_ID. finish always succeeds, and selection and
 * initialization are ignored, so the page keeps no state.
 */
package org.weldevex.jsdt.support.dojo.libraries;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields.LayoutUtil;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPage;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPageExtension;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPageExtension2;
import org.eclipse.wst.jsdt.ui.wizards.NewElementWizardPage;

public class DojoLibraryPage extends NewElementWizardPage implements
		IJsGlobalScopeContainerPage, IJsGlobalScopeContainerPageExtension,
		IJsGlobalScopeContainerPageExtension2 {

	/**
	 * Constructor
	 */
	public DojoLibraryPage() {
		// The library name serves as the page name.
		super(DojoLibraryInitializer.LIBRARY_NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPage#finish()
	 */
	public boolean finish() {
		return true;
	}

	public IIncludePathEntry getSelection() {
		// No entry is tracked for editing, so callers always get null.
		return null;
	}

	public void setSelection(IIncludePathEntry containerEntry) {
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());

		DialogField description = new DialogField();
		description.setLabelText("Dojo support has been added to project.");
		
		// Lays out the single label-only field inside the new composite.
		LayoutUtil.doDefaultLayout(composite, new DialogField[] { description }, false,
				-1, -1);

		Dialog.applyDialogFont(composite);
		setControl(composite);
		setDescription("Dojo Library Support");
	}

	public void initialize(IJavaScriptProject project,
			IIncludePathEntry[] currentEntries) {		
	}

	public IIncludePathEntry[] getNewContainers() {
		// The literal matches CONTAINER_ID, so the entry resolves through DojoLibraryInitializer;
		// the two must change together.
		return new IIncludePathEntry[] { JavaScriptCore.newContainerEntry(new Path(
				"org.weldevex.jsdt.support.dojo.LIBRARY")) };
	}

}
