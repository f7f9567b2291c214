/*
 * Stand-in for the JSDT UI class of that name, which no registry serves: lays out a label for
 * each dialog field in one column of a composite.
 */
package org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LayoutUtil {
	/**
	 * labelOnTop is ignored here, unlike JSDT, where each field adds its own controls.
	 */
	public static void doDefaultLayout(Composite parent, DialogField[] fields, boolean labelOnTop,
			int marginWidth, int marginHeight) {
		GridLayout layout = new GridLayout(1, false);
		if (marginWidth != -1)
			layout.marginWidth = marginWidth;
		if (marginHeight != -1)
			layout.marginHeight = marginHeight;
		parent.setLayout(layout);
		for (DialogField field : fields) {
			Label label = new Label(parent, SWT.WRAP);
			label.setText(field.labelText);
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
	}
}
