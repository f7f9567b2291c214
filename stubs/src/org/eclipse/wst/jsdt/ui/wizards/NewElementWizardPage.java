/*
 * Stand-in for the JSDT UI class of that name, which no registry serves: the base of its wizard
 * pages, a JFace wizard page.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;

public abstract class NewElementWizardPage extends WizardPage {
	public NewElementWizardPage(String name) {
		super(name);
	}
}
