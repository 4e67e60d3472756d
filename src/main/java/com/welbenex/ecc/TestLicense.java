/*
 * Runs a startup license check and, depending on its result, shows SWT modal dialogs: a credential
 * form when the check result contains the HCI103E code, or a link-enabled message box for other
 * messages. main calls doInitialLicenseCheck, which makes the licensing calls and picks the
 * dialog. The credential form's button listeners pass their outcome back through the static
 * gLicenseReturn flag, which the form returns after its shell is disposed. Each dialog runs its
 * own readAndDispatch loop on the default Display, so each call blocks until the user closes the
 * window.
 */
package com.welbenex.ecc;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TestLicense {


	
	public static void main(String[] args) {
	    
		
		doInitialLicenseCheck();
	}
	
	/**
	 * Returns the value of the first environment variable whose name starts with JAVA_MAIN_CLASS.
	 * The environment map has no defined order, so if several names match, which value wins is
	 * unspecified. Throws IllegalStateException when none matches.
	 */
	public static String getMainClassName() {
	    
	    for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
	        
	        if (entry.getKey().startsWith("JAVA_MAIN_CLASS")) {
	            return entry.getValue();
	        }
	    }

	    throw new IllegalStateException("Cannot determine main class.");
	}
	
	/**
	 * Set by the OK listener only after a successful request, and set to false by Cancel;
	 * getLoginCredentialsAndWriteLicenseFile reads it once its event loop ends.
	 */
	static boolean gLicenseReturn = false; 
	/**
	 * Builds a 400x250 modal form and blocks until its shell is disposed, then returns
	 * gLicenseReturn. OK with a blank field shows an info box and leaves the form open. OK with a
	 * failed request shows the returned message and also leaves it open. Only success or Cancel
	 * closes the form.
	 */
	public static final boolean getLoginCredentialsAndWriteLicenseFile() {
        Display display = Display.getDefault();
        final Shell shlLicenseNotFound = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shlLicenseNotFound.setSize(400, 250);
        shlLicenseNotFound.setText("Elastic COBOL License Not Found");
        shlLicenseNotFound.setLayout(new GridLayout(2, false));
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        // Centres on the primary monitor: on 1920x1080 the origin is ((1920-400)/2, (1080-250)/2)
        // = (760, 415).
        shlLicenseNotFound.setLocation((screenSize.width - shlLicenseNotFound.getBounds().width) / 2, (screenSize.height - shlLicenseNotFound.getBounds().height) / 2);
        

        Label descLabel = new Label(shlLicenseNotFound, SWT.WRAP);
        // Spans both columns, so the description sits above the label/field rows.
        GridData gd_descLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        gd_descLabel.heightHint = 90;
        descLabel.setLayoutData(gd_descLabel);
        descLabel.setText("It appears a license file does not exist in your home directory.\n\n"
                + "If you provide your login and password for the Heirloom portal\n"
                + "we'll download a copy for you.");
        Label loginLbl = new Label(shlLicenseNotFound, SWT.NONE);
        loginLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        loginLbl.setText("User ID:");

        final Text loginText = new Text(shlLicenseNotFound, SWT.BORDER);
        GridData gd_loginText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_loginText.widthHint = 200;
        loginText.setLayoutData(gd_loginText);
        loginText.setText("testuser@mail.example");

        
        Label passLbl = new Label(shlLicenseNotFound, SWT.NONE);
        passLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        passLbl.setText("Password:");
        final Text passText = new Text(shlLicenseNotFound, SWT.BORDER | SWT.PASSWORD);
        GridData gd_passText = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        gd_passText.widthHint = 200;
        passText.setLayoutData(gd_passText);
        passText.setText("PASSWORD_PLACEHOLDER");
        
        // spacer cells to fill the grid
        new Label(shlLicenseNotFound, SWT.NONE);
        new Label(shlLicenseNotFound, SWT.NONE);

        // Fills the left cell of the last row, so the button composite lands in the right column.
        new Label(shlLicenseNotFound, SWT.NONE);
        Composite composite = new Composite(shlLicenseNotFound, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
        gd_composite.heightHint = 38;
        composite.setLayoutData(gd_composite);
        
        Button okButton = new Button(composite, SWT.NONE);
        okButton.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                
                if (loginText.getText().isEmpty() || passText.getText().isEmpty()) {
                    MessageDialog.openInformation(null, "Login/Password Error", "Login/Password cannot be blank");
                    
                } else {
                    // The first array element is parsed as a boolean, so only "true" in any case
                    // counts as success. The second element is the message shown on failure.
                    String[] ret = HCILicensing.getLicense(loginText.getText(), passText.getText());
                    
                    boolean bRet = Boolean.parseBoolean(ret[0]);
                    
                    if (!bRet) {
                    	//show the License message
                        showLicenseErrorMessageBox(ret[1], "License Error");                                
                    } else {
                    	// Set before dispose so that the loop below sees a disposed shell and
                    	// returns true.
                    	gLicenseReturn = bRet;
                        shlLicenseNotFound.dispose();
                    }
                }                
            }
        });
        okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        okButton.setText("OK");
        
        Button cancelButton = new Button(composite, SWT.NONE);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
            	gLicenseReturn = false;
                shlLicenseNotFound.dispose();
            }
        });
        cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        cancelButton.setText("Cancel");

        // Pressing Enter in either field triggers OK.
        shlLicenseNotFound.setDefaultButton(okButton);
        shlLicenseNotFound.open();
        shlLicenseNotFound.layout();
        shlLicenseNotFound.getData();
        try {
            
            // Dispatches pending events and sleeps when there are none. The loop ends once a
            // listener disposes the shell.
            while (!shlLicenseNotFound.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
            
            return gLicenseReturn;
        } catch (Exception ec) {
        	// Exceptions thrown by listeners during dispatch end up here; the message is printed
        	// and the form reports failure.
        	System.out.println(ec.getMessage());
        	return false;
        }
        
    }
	
		
	private static void doInitialLicenseCheck() {
            
		String licenseCheckResult = HCILicensing.LicenseCheck("hcecbleditor", 1, true);
		// A result containing HCI103E skips the message handling and opens the credential form;
		// the boolean that form returns is discarded.
		if (licenseCheckResult.indexOf("HCI103E") != -1)
		{
			//check for HCI103E..  No, License File Not Found
			//need to download the file, if so,
			licenseCheckResult=null;
			getLoginCredentialsAndWriteLicenseFile();
			return;
		}
		String lastMessage = HCILicensing.LastLicenseMessage();
		String lastMessageTitle = HCILicensing.LastLicenseMessageTitle();
		String htmlResult = "";
		String strHeading;
		// A dialog is considered only when the check returned text or a last-message title exists.
		// A title takes precedence and shows the last message under it; otherwise the check text
		// appears under "License Warning". Text exactly equal to "License OK" shows nothing.
		if (licenseCheckResult.compareTo("") != 0 || lastMessageTitle.compareTo("") != 0)
		{
			if (lastMessageTitle.compareTo("") == 0)
			{
				htmlResult = licenseCheckResult;
				strHeading = "License Warning";
			}
			else
			{
				htmlResult = lastMessage;
				strHeading = lastMessageTitle;
			}
			if (!"License OK".equals(htmlResult))
			{
				showLicenseErrorMessageBox(htmlResult, strHeading);
			}


		}

		System.out.println("Final License result (0 not checked, 1 good, 2 bad :");
		// The legend on the line above maps the printed number to its meaning.
		System.out.println(HCILicensing.LastLicenseCheck());

		return;
}

	/**
	 * Shows htmlResult in an SWT Link inside a modal shell and blocks until OK disposes it. Link
	 * renders <a> tags as clickable, and a click launches the link target with the system's
	 * associated program.
	 */
	private static void showLicenseErrorMessageBox(String htmlResult, String strHeading) {
		Display display = Display.getDefault();
		final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(strHeading);

		// Three columns: three spacers fill row one and the link takes the first cell of row two.
		// Five spacers then fill to the end of row three, so OK lands in the first cell of row
		// four.
		GridLayout gridLayout = new GridLayout(3, false);
		shell.setLayout(gridLayout);
		shell.setSize(400, 300);

		Rectangle screenSize = display.getPrimaryMonitor().getBounds();
		shell.setLocation((screenSize.width - shell.getBounds().width) / 2, (screenSize.height - shell.getBounds().height) / 2);

		// spacer cells to fill the grid
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		final Link link = new Link(shell, SWT.NONE);
		String text = htmlResult;


		link.setText(text);
		Rectangle clientArea = shell.getClientArea();
		link.setBounds(clientArea.x, clientArea.y, 400, 300);

		// open clicked links in the system browser
		link.addListener (SWT.Selection, new Listener() {
			public void handleEvent (Event event) {
				Program.launch(event.text);
			}
		});




		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);

		final Button btnOK = new Button(shell, SWT.PUSH);
		btnOK.setText("OK");
		btnOK.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				shell.dispose();
			}
		});


		btnOK.setFocus();
		shell.setDefaultButton(btnOK);

		// pack resizes the shell to the layout's preferred size, replacing the 400x300 used for
		// the centring above.
		shell.pack();
		shell.open();
		shell.layout();
		while(!shell.isDisposed())
		{
			if(!display.readAndDispatch())
			{
				display.sleep();
			}
		}

		return;
	}

}
