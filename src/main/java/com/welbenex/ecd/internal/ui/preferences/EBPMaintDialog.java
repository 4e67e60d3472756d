/*
 * Shows a small dialog for one EBP server entry. open fills five fields from serverInfo in the
 * order url, name, refresh interval, user and password, then runs its own event loop until the
 * shell is disposed and returns result. OK requires a non-blank url and name and a refresh above
 * 5000, then builds a two-element result with the url and a "name: refresh: user: password" string
 * before closing. Cancel or closing the window leaves result unchanged. The refresh field accepts
 * digits only.
 */
package com.welbenex.ecd.internal.ui.preferences;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EBPMaintDialog extends Dialog {

	/**
	 * Holds the entry built by a successful OK; it stays null if the dialog is cancelled or
	 * closed.
	 */
	protected String result[] = null;
	protected Shell dlgShell;

	private Text serverText;
	private Text serverName;
	private Text serverUser;
	private Text serverPass;
	private Text intervalText;

	public EBPMaintDialog(Shell parent, int style) {
		super(parent, style);
		setText("EBP Server Info");
	}

	/**
	 * serverInfo needs at least five non-null elements, since each is passed straight to
	 * Text.setText. These values overwrite the defaults set in createContents.
	 */
	public String[] open(String serverInfo[]) {
		createContents();
		serverText.setText(serverInfo[0]);
		serverName.setText(serverInfo[1]);
		intervalText.setText(serverInfo[2]);
		serverUser.setText(serverInfo[3]);
		serverPass.setText(serverInfo[4]);
	
		dlgShell.open();
		dlgShell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until OK or Cancel closes the shell, or the user closes the window.
		while (!dlgShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	// Rejects any input that is not made of digits only
	final Listener numericVerifyListener = new Listener() {
		public void handleEvent(Event e) {
			// e.text is the text about to be inserted. Deletions send an empty string and pass,
			// while a paste such as "12a" is rejected as a whole.
			String string = e.text;
			char[] chars = new char[string.length()];
			string.getChars(0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) {
				if ('0' > chars[i] || chars[i] > '9') {
					e.doit = false;
					return;
				}
			}
		}
	};

	private void createContents() {
		dlgShell = new Shell(getParent(), getStyle());
		// The size is set before centring, so getBounds below already gives 514x198.
		dlgShell.setSize(514, 198);
		dlgShell.setText(getText());
		dlgShell.setLayout(new GridLayout(2, false));

		// The dialog is centred on whichever shell is active at that moment, or on getParent()
		// when none is active.
		// For example, if the active shell is at x=100 with width 800 and the dialog is 514 wide,
		// x = 100 + (800-514)/2 = 243.
		Shell activeShell = Display.getCurrent().getActiveShell();
		Rectangle parentSize = (activeShell != null ? activeShell : getParent()).getBounds();
		Rectangle dlgSize = dlgShell.getBounds();
		int x = parentSize.x + (parentSize.width - dlgSize.width) / 2;
		int y = parentSize.y + (parentSize.height - dlgSize.height) / 2;
		dlgShell.setLocation(new Point(x, y));

		Label serverUrl = new Label(dlgShell, SWT.NONE);
		serverUrl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		serverUrl.setText("EBP Server Url:");

		serverText = new Text(dlgShell, SWT.BORDER);
		serverText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label serverLabel = new Label(dlgShell, SWT.NONE);
		serverLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		serverLabel.setText("EBP Server Name:");

		serverName = new Text(dlgShell, SWT.BORDER);
		GridData gd_serverName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_serverName.widthHint = 100;
		serverName.setLayoutData(gd_serverName);

		Label refreshLabel = new Label(dlgShell, SWT.NONE);
		refreshLabel.setAlignment(SWT.LEFT);
		GridData gd_refreshLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_refreshLabel.widthHint = 52;
		refreshLabel.setLayoutData(gd_refreshLabel);
		refreshLabel.setText("Refresh:");

		Composite composite = new Composite(dlgShell, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		gd_composite.heightHint = 22;
		composite.setLayoutData(gd_composite);

		intervalText = new Text(composite, SWT.BORDER);
		// Placed with absolute bounds, because this composite has no layout.
		intervalText.setBounds(0, 0, 76, 21);
		intervalText.addListener(SWT.Verify, numericVerifyListener);
		intervalText.setText("10000");

		Label label = new Label(composite, SWT.NONE);
		label.setBounds(79, 3, 288, 15);
		label.setText("ms  (EBP Server Refresh rate should be > 5000ms)");

		Label serverUserLabel = new Label(dlgShell, SWT.NONE);
		serverUserLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		serverUserLabel.setText("EBP User:");

		serverUser = new Text(dlgShell, SWT.BORDER);
		serverUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label serverPassLabel = new Label(dlgShell, SWT.NONE);
		serverPassLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		serverPassLabel.setText("EBP Password:");

		serverPass = new Text(dlgShell, SWT.BORDER);
		serverPass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Empty label filling the first grid column, so the button bar lands in the second column
		// under the fields.
		new Label(dlgShell, SWT.NONE);

		Composite compositeButtonBar = new Composite(dlgShell, SWT.NONE);
		compositeButtonBar.setLayout(new FillLayout(SWT.HORIZONTAL));
		compositeButtonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

		Button btnOk = new Button(compositeButtonBar, SWT.NONE);
		btnOk.setText("OK");
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Only whitespace counts as blank, since both fields are trimmed first.
				if (serverText.getText().trim().isEmpty() || serverName.getText().trim().isEmpty()) {
					MessageDialog.openInformation(dlgShell, "EBP Server Info", "Server Url/Name cannot be blank");
				} else {
					String refresh = intervalText.getText().trim();
					if(refresh.isEmpty())
						refresh = "0";
					// parseInt throws if the value is out of int range, for example 99999999999,
					// because the verify listener checks only that every character is a digit. Such
					// a value is reported and the dialog stays open. An empty field counts as 0 and
					// is rejected.
					int rate;
					try {
						rate = Integer.parseInt(refresh);
					} catch (NumberFormatException e) {
						MessageDialog.openInformation(dlgShell, "EBP Server Info", "Refresh rate is too large");
						return;
					}
					// The limit is exclusive: 5000 is rejected and 5001 is accepted.
					if(rate <= 5000)
						MessageDialog.openInformation(dlgShell, "EBP Server Info", "Refresh rate should be > 5000 ms");
					else {
						// With name "Main", refresh "6000", user "dev" and password "pw", the
						// second element is "Main: 6000: dev: pw". It uses the trimmed text rather
						// than the parsed number, so "06000" is kept as typed.
						result = new String[] { serverText.getText().trim(), serverName.getText().trim() + ": " + refresh + ": " + serverUser.getText().trim() + ": " + serverPass.getText().trim() };
						// Closing disposes the shell, which ends the event loop in open.
						dlgShell.close();
					}
				}
			}
		});
		btnOk.setText("OK");

		Button btnCancel = new Button(compositeButtonBar, SWT.NONE);
		btnCancel.setText("Cancel");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Closes without touching result.
				dlgShell.close();
			}
		});
	}
}
