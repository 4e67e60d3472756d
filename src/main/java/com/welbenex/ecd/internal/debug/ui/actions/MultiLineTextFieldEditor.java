/*
 * Turns the string editor's single-line text into a wrapping, vertically scrolling box four text
 * lines high that fills any extra height.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A string field editor whose text spans several lines (a breakpoint condition).
 */
public class MultiLineTextFieldEditor extends StringFieldEditor {

	/** Number of text lines shown */
	private static final int HEIGHT_IN_LINES = 4;

	public MultiLineTextFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	protected Text createTextWidget(Composite parent) {
		// SWT.MULTI with WRAP and V_SCROLL replaces the single-line text field.
		return new Text(parent, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		Text text = getTextControl();
		GridData gd = (GridData) text.getLayoutData();
		// The height is four times the line height; FILL with grab lets the box take any extra
		// vertical space.
		gd.heightHint = text.getLineHeight() * HEIGHT_IN_LINES;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
	}
}
