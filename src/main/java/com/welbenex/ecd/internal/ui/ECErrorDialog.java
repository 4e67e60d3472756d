/*
 * Shows a modal window that reports a Throwable: an error icon, a heading, the throwable's text
 * and message, its stack trace one frame per line, and an OK button that closes it. openError
 * builds and shows the dialog on the default Display's UI thread through syncExec. open builds the
 * widgets with createContents, then runs the event loop until the shell is disposed, so both calls
 * block until the user closes the window. The two-column grid places widgets in creation order, so
 * blank labels fill the cells that nothing else uses.
 */
package com.welbenex.ecd.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * <b>ECD Class: </b> The error dialog for ecd.
 *
 */
public class ECErrorDialog extends Dialog {
	protected Object result;

	protected Shell shell;

	/**
	 * Constructor
	 *
	 */
	public ECErrorDialog() {
		// The no-argument form parents the dialog on a new top-level Shell created here.
		super(new Shell(), 0);
	}

	/**
	 * Constructor
	 *
	 * @param shell
	 * @param style
	 */
	public ECErrorDialog(Shell shell, int style) {
		super(shell, style);
	}

	public static void openError(final String wintitle, final String errTitle, final Throwable err) {
		// syncExec waits for run to finish, and run waits for the dialog to close, so openError
		// returns only after the user dismisses it, whichever thread calls it.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				new ECErrorDialog().open(wintitle, errTitle, err);
			}
		});
	}

	/**
	 * @return the result
	 */
	public Object open(String wintitle, String errTitle, Throwable err) {
		// createContents assigns the shell field, so it must run before the shell is opened.
		createContents(wintitle, errTitle, err);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This loop keeps dispatching events and sleeps when the queue is empty, until the OK
		// button or the window trim closes and disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog
	 * 
	 * @param wintitle the title of the dialog window
	 * @param errTitle the title of the error
	 * @param err      the error to show
	 */
	private void createContents(String wintitle, String errTitle, Throwable err) {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setSize(650, 421);
		shell.setText(wintitle);
		shell.setLayout(new GridLayout(2, false));

		// center the shell
		Shell parentShell = Display.getCurrent().getActiveShell();
		if (parentShell != null) {
			Rectangle parent = parentShell.getBounds();
			Rectangle current = shell.getBounds();
			// Centers on the active shell; for example, a parent 1000 wide at x 100 with this
			// 650-wide shell gives x = (1000 - 650) / 2 + 100 = 275. With no active shell, the
			// default location is kept.
			int x = (parent.width - current.width) / 2 + parent.x;
			int y = (parent.height - current.height) / 2 + parent.y;
			shell.setLocation(new Point(x, y));
		}

		// add the icon
		Label iconLabel = new Label(shell, SWT.NONE);
		// The icon spans three rows of the first column, beside the heading, the spacer and the
		// message box.
		GridData gd_label = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3);
		iconLabel.setLayoutData(gd_label);
		Image icon = CobolPluginImages.ERROR_IMG.createImage();
		iconLabel.setImage(icon);

		// add the error type
		Label label_1 = new Label(shell, SWT.NONE);
		label_1.setText(errTitle);

		// add a spacer
		Label space1 = new Label(shell, SWT.NONE);
		GridData spaceGD = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		spaceGD.heightHint = 3;
		space1.setLayoutData(spaceGD);

		// add the message box
		Color background = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

		StyledText errMessage = new StyledText(shell, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		errMessage.setBackground(background);
		errMessage.setEditable(true);
		GridData messageGD = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		messageGD.heightHint = 36;
		errMessage.setLayoutData(messageGD);
		// Three newlines separate the throwable's string form from its message, which is appended
		// only when it is not null.
		errMessage.append(err.toString() + "\n\n\n"); //$NON-NLS-1$
		if (err.getMessage() != null) {
			errMessage.append(err.getMessage());
		}

		// add some spacers
		Label space2 = new Label(shell, SWT.NONE);
		Label space3 = new Label(shell, SWT.NONE);
		Label space4 = new Label(shell, SWT.NONE);
		Label label_3 = new Label(shell, SWT.NONE);
		label_3.setText("Stack Trace:"); //$NON-NLS-1$
		Label space5 = new Label(shell, SWT.NONE);

		// add an area for the stack trace
		StyledText styledText = new StyledText(shell, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		styledText.setBackground(background);
		GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		grid.heightHint = 182;
		// The grid row's heightHint of 182 makes the trace area the tallest part of the dialog.
		StackTraceElement[] stackTrace = err.getStackTrace();
		styledText.setLayoutData(grid);
		if (stackTrace != null) {
			for (StackTraceElement s : stackTrace) {
				styledText.append(s.toString() + "\n"); //$NON-NLS-1$
			}
		}

		// add an empty space
		Label space6 = new Label(shell, SWT.NONE);

		// add 'OK' button
		Button button = new Button(shell, SWT.NONE);

		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing disposes the shell, which ends the wait loop in open.
				shell.close();
			}
		});

		GridData gd_button = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		button.setLayoutData(gd_button);
		button.setText("OK"); //$NON-NLS-1$
	}
}
