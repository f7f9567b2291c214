/*
 * Stand-in for the JSDT UI class of that name, which no registry serves: a dialog field that
 * shows a label.
 */
package org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields;

public class DialogField {
	String labelText = ""; //$NON-NLS-1$

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}
}
