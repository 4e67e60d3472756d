package com.welbenex.ecd.ui.views;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog for the database table that holds DCBs (the runtime's DCB database mode, table
 * DCBDB plus a suffix): JDBC URL, user, password, table suffix, driver class and driver jar. The
 * result is the six values in that order, the order in which the Transform dialog and the record
 * editor read them back from their "[url, user, pass, table, driver, jar]" text; null on cancel.
 */
public class DCBTableDialog extends Dialog {

	static String DCBTABLE_TITLE = "DCB Table";
	static String[] LABELS = { "JDBC URL:", "User:", "Password:", "Table Suffix:", "Driver Class:", "Driver Jar:" };
	/** The runtime's settings for the DCB table, in the order of LABELS. */
	static String[] PROPERTIES = { "dcb.db.url", "dcb.db.user", "dcb.db.pass", "dcb.db.table", "dcb.db.driver", "dcb.db.driverjar" };

	Shell tblShell;
	/**
	 * There is one field per label, and index i matches LABELS[i], PROPERTIES[i] and result[i].
	 */
	Text[] values = new Text[LABELS.length];
	String[] returnVal;

	public DCBTableDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Opens the dialog on the current table settings: the "[url, user, ...]" text given (the form
	 * Arrays.toString writes), else the runtime's dcb.db.* system properties. Blocks until the
	 * dialog is closed.
	 */
	public void open2(String current) {
		String[] initial = new String[LABELS.length];
		if (current != null && current.startsWith("[") && current.endsWith("]")) {
			// The limit -1 keeps trailing empty strings, so "[u, a, , , d, j]" still gives six
			// parts.
			String[] parts = current.substring(1, current.length() - 1).split(", ", -1);
			// Any other count leaves every entry null, so all six fall back to the system
			// properties.
			if (parts.length == LABELS.length)
				initial = parts;
		}
		for (int i = 0; i < LABELS.length; i++)
			if (initial[i] == null)
				initial[i] = System.getProperty(PROPERTIES[i], "");

		tblShell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		tblShell.setText(DCBTABLE_TITLE);
		tblShell.setLayout(new GridLayout(3, false));

		for (int i = 0; i < LABELS.length; i++) {
			new Label(tblShell, SWT.NONE).setText(LABELS[i]);
			// Index 2 is the password, so only that field is masked.
			values[i] = new Text(tblShell, SWT.BORDER | (i == 2 ? SWT.PASSWORD : SWT.NONE));
			// The jar field spans one of the three columns, which leaves the third for the browse
			// button.
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, i == 5 ? 1 : 2, 1);
			gd.widthHint = 420;
			values[i].setLayoutData(gd);
			values[i].setText(initial[i]);
		}
		Button browseBttn = new Button(tblShell, SWT.NONE);
		browseBttn.setText("...");
		browseBttn.setToolTipText("Select the JDBC driver jar");
		browseBttn.addListener(SWT.Selection, e -> {
			FileDialog fd = new FileDialog(tblShell, SWT.OPEN);
			fd.setText("Select Driver Jar");
			fd.setFilterExtensions(new String[] { "*.jar" });
			String jar = fd.open();
			// null means the file dialog was cancelled, and the field is then left as it was.
			if (jar != null)
				values[5].setText(jar);
		});

		Composite buttons = new Composite(tblShell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 3, 1));
		Button okBttn = new Button(buttons, SWT.NONE);
		okBttn.setText("OK");
		okBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button cancelBttn = new Button(buttons, SWT.NONE);
		cancelBttn.setText("Cancel");
		cancelBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		okBttn.addListener(SWT.Selection, e -> {
			String[] result = new String[LABELS.length];
			for (int i = 0; i < LABELS.length; i++) {
				result[i] = values[i].getText().trim();
				// The table suffix and the password may be empty; the readers split the list
				// text on ", ", so no value may contain it.
				if ((result[i].isEmpty() && i != 2 && i != 3) || result[i].contains(", ")) {
					MessageDialog.openWarning(tblShell, DCBTABLE_TITLE, LABELS[i] + " missing or containing \", \"");
					return;
				}
			}
			returnVal = result;
			tblShell.dispose();
		});
		// Cancel does not set returnVal, so it stays null unless an earlier OK set it.
		cancelBttn.addListener(SWT.Selection, e -> tblShell.dispose());
		tblShell.setDefaultButton(okBttn);

		tblShell.pack();
		Rectangle parent = getParent().getBounds();
		Point size = tblShell.getSize();
		// Centres on the parent. For example, a 1000-wide parent at x=100 and a 500-wide dialog
		// give x=350.
		tblShell.setLocation(parent.x + (parent.width - size.x) / 2, parent.y + (parent.height - size.y) / 2);
		tblShell.open();
		Display display = getParent().getDisplay();
		while (!tblShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/** The six table settings chosen with OK, or null when the dialog was cancelled. */
	public Object getReturnVal() {
		return returnVal;
	}
}
