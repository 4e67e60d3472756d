/*
 * Shows a blocking Yes/No dialog with a "Do not ask me again" checkbox and returns the user's
 * choices. A caller constructs it with the YES_NO_REPEAT style and calls open with a title and a
 * message. open builds the shell, then runs the event loop until the shell is disposed. It returns
 * the two-element boolean array that the button listeners filled in.
 */
package com.welbenex.ecd.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CustomDialog extends Dialog  {
	/**
	 * Null until Yes or No is pressed; then it refers to the listeners' shared boolean array,
	 * where [0] is the answer and [1] is the checkbox state.
	 */
	protected  Object result ;
	protected Shell CustDialogShell;
	int dialogStyle;
	public final static int YES_NO_REPEAT = 1;
	
	/**
	 * The style is kept so open can choose which contents to build; the SWT Dialog superclass
	 * always gets SWT.NONE.
	 */
	public CustomDialog(Shell parent, int style) {
		super(parent, SWT.NONE);
		dialogStyle = style;
		
	}
	
	/**
	 * Blocks the calling UI thread in a read-and-dispatch loop until the shell is disposed, then
	 * returns result, which stays null if the shell closes without Yes or No being pressed.
	 */
	public Object open(Object... objects ) {
		if (dialogStyle == YES_NO_REPEAT)
			this.createContents1(objects);		
		this.CustDialogShell.open();
		this.CustDialogShell.layout();
		Display display = getParent().getDisplay();
		while (!CustDialogShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
	/**
	* Creates the dialog's contents
	* @wbp.parser.entryPoint
	* objects [0] = Title, [1] = label text
	*/
	private void createContents1(Object[] objects) {
		// Both listeners share this one array: Yes or No sets [0] and the checkbox sets [1].
		// Because result refers to this same array, a checkbox change made before the button press
		// is already in it.
		final boolean resultSet[] = {false,false};

		CustDialogShell = new Shell(getParent(), 
				SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		CustDialogShell.setSize(416, 134);
		CustDialogShell.setText((String)objects[0]);
		CustDialogShell.setLayout(new GridLayout(3, false));

		//------------ center the shell --------------
		Shell activeShell = Display.getCurrent().getActiveShell();
		Rectangle parbounds = (activeShell != null ? activeShell : getParent()).getBounds();
		Rectangle bounds1 = CustDialogShell.getBounds();
		// Centres on the active shell, or on the parent shell when none is active. For example, a
		// 1000x800 parent at (100,50) and the 416x134
		// dialog give x = (1000-416)/2+100 = 392 and y = (800-134)/2+50 = 383.
		int x = ((parbounds.width - bounds1.width) / 2 + parbounds.x);
		int y = ((parbounds.height - bounds1.height) / 2 + parbounds.y);
		CustDialogShell.setLocation(new Point(x,y));
		// The grid has three columns, so most labels are blank cell fillers. The fifth label, in
		// the middle of the second row, carries the message, and the centre column below it holds
		// the buttons and then the checkbox.
		Label label;
		label = new Label(CustDialogShell, SWT.NONE);
		label = new Label(CustDialogShell, SWT.NONE);
		label = new Label(CustDialogShell, SWT.NONE);
		label = new Label(CustDialogShell, SWT.NONE);
		label = new Label(CustDialogShell, SWT.NONE);
		GridData gd_label = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_label.heightHint = 23;
		gd_label.widthHint = 104;
		label.setLayoutData(gd_label);
		label.setText((String) objects[1]);
		label = new Label(CustDialogShell, SWT.NONE);
		label = new Label(CustDialogShell, SWT.NONE);

		Composite composite = new Composite(CustDialogShell, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true,
				1, 1));

		final Button YesBttn = new Button(composite, SWT.CENTER);
		YesBttn.setText("Yes");

		final Button noBttn = new Button(composite, SWT.NONE);
		noBttn.setText("No");

		SelectionListener listener = new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				if (event.getSource() == YesBttn) {
					resultSet[0] = true;
				}
				else {
					resultSet[0] = false;
				}

				// Closing the shell disposes it, which ends the loop in open so the filled array
				// is returned.
				result = resultSet;
				CustDialogShell.close();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		};

		YesBttn.addSelectionListener(listener);
		noBttn.addSelectionListener(listener);

		label = new Label(CustDialogShell, SWT.NONE);
		label = new Label(CustDialogShell, SWT.NONE);

		final Button repeatBttn = new Button(CustDialogShell, SWT.CHECK);
		repeatBttn.setText("Do not ask me again");

		repeatBttn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				resultSet[1] = repeatBttn.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		label = new Label(CustDialogShell, SWT.NONE);
	}//end of method
	
}//end of class
