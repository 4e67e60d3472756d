package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecc.HCILicensing;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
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

/**
 * Command handler that runs the license and JDK checks and reports the outcome in a modal dialog.
 * It opens no view itself.
 */
public class CheckLicenseHandler extends AbstractHandler {

	static int viewcntr = 0;
	boolean gLicenseReturn = false;
	String  licenseCheckResult;
	String  htmlResult   = "";
	String  strHeading   = "";
	
	
	/**
	 * This method gets the Login and Password and writes the license file.
	 * Returns True if the Login Credentials are correct. ELSE false. 
	 */
	public final boolean getLoginCredentialsAndWriteLicenseFile() {
		
		
		// Display.getDefault() makes this the UI thread's display, so this method has to be called
		// on the UI thread.
		final Display display = Display.getDefault();
		
		final Shell shlLicenseNotFound;

		shlLicenseNotFound = new Shell(display, SWT.TITLE|SWT.BORDER|SWT.CLOSE|SWT.APPLICATION_MODAL);
		shlLicenseNotFound.setSize(360, 240);
		shlLicenseNotFound.setText("Heirloom License Not Found");
		shlLicenseNotFound.setLayout(new GridLayout(2, false));
	    
		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		// Centers the shell on the primary monitor using the 360x240 size set above. For example,
		// on a 1920x1080 monitor it lands at (780, 420).
		shlLicenseNotFound.setLocation(
	    		(bounds.width - shlLicenseNotFound.getBounds().width) / 2,
				(bounds.height - shlLicenseNotFound.getBounds().height) / 2);
  
		/*
		 * This label shows the "Message"
		 */
		Label lblLicenseNotFound = new Label(shlLicenseNotFound, SWT.WRAP);
		// Spans both grid columns so that the message sits above the Email and Password rows.
		GridData gd_lblLicenseNotFound = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblLicenseNotFound.heightHint = 90;
		lblLicenseNotFound.setLayoutData(gd_lblLicenseNotFound);
		lblLicenseNotFound.setText("\nEnter the email address and password that you registered with\nand we will download it for you."); 
 		
 		/*
 		 * This label shows "Login"
 		 */
 		Label lblLogin = new Label(shlLicenseNotFound, SWT.NONE);
 		lblLogin.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
 		lblLogin.setText("Email:");
 		
 		/*
 		 * This text is for entering the login
 		 */
 		final Text loginText = new Text(shlLicenseNotFound, SWT.BORDER);
 		GridData gd_loginText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
 		gd_loginText.widthHint = 200;
 		loginText.setLayoutData(gd_loginText);
 		
 		/*
 		 * This label shows "Password"
 		 */
 		Label lblPassword = new Label(shlLicenseNotFound, SWT.NONE);
 		lblPassword.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
 		lblPassword.setText("Password:");

 		/*
 		 * This text is for entering the password
 		 */
 		final Text passText = new Text(shlLicenseNotFound, SWT.PASSWORD | SWT.BORDER);
 		GridData gd_passText = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
 		gd_passText.widthHint = 200;
 		passText.setLayoutData(gd_passText);

 		/*
 		 * 	DUMMY Labels for GUI change
 		 */
	    new Label(shlLicenseNotFound, SWT.NONE);
	    // These fillers take up grid cells so the button composite falls into the right-hand
	    // column of the two-column grid.
	    new Label(shlLicenseNotFound, SWT.NONE);
	    new Label(shlLicenseNotFound, SWT.NONE);
 		
	    /*
 	     * This is for the COmposite and the OK nad Cancel button
 	     */
 	    Composite composite = new Composite(shlLicenseNotFound, SWT.NONE);
 	    composite.setLayout(new GridLayout(2, false));
 	    GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
 	    gd_composite.heightHint = 38;
 	    composite.setLayoutData(gd_composite);

 	    /*
 	     * Button for "OK"
 	     */
 	   final Button btnOK = new Button(composite, SWT.NONE);
 	   btnOK.addSelectionListener(new SelectionAdapter() {

 			/*
 			 * This is the function call for getting the credentials.
 			 */
 			@Override
 			public void widgetSelected(SelectionEvent e) {

 				// A blank field shows a notice and leaves the dialog open, so getLicense is only
 				// reached with both fields filled in.
 				if (loginText.getText().isEmpty() || passText.getText().isEmpty()) {
 					MessageDialog.openInformation(null, "Blank Input", "Email and/or password cannot be blank.");
 					return;
 				}

 				// This expects element 0 to hold "true" or "false" and element 1 to hold the
 				// message shown on failure. Any value other than "true" counts as a failure.
 				String license[] = HCILicensing.getLicense(loginText.getText(), passText.getText());
				boolean result = Boolean.parseBoolean(license[0]);

 				if (!result) {
		 			// The error box runs its own nested loop, and this dialog stays open
		 			// afterwards so the user can try again.
		 			showLicenseErrorMessageBox(license[1], "Invalid Credentials"); 			
		 			return;
				}
 				// The result is stored before dispose because the loop below returns this field
 				// once the shell is gone.
 				gLicenseReturn = result;
 				shlLicenseNotFound.dispose();
	 	    }
	 		});
 	   
 	   btnOK.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
 	   btnOK.setText("OK");

 	   /*
 	    * Button for "Cancel"
 	    */
 	   Button btnCancel = new Button(composite, SWT.NONE);
	   btnCancel.addSelectionListener(new SelectionAdapter() {
	 			
	 			@Override
	 			public void widgetSelected(SelectionEvent e) {
	 				// Closing with the title-bar X also disposes the shell without touching this
	 				// field, so that path returns whatever the field already held.
	 				gLicenseReturn = false;
	 				shlLicenseNotFound.dispose();
		 	    }
		 });
 	   btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
 	   btnCancel.setText("Cancel");
 		
 	   /*
 	    * Set the DEFAULT "OK" button
 	    */
        shlLicenseNotFound.setDefaultButton(btnOK);//this is to make the button OK the default button
 		shlLicenseNotFound.open();
 		shlLicenseNotFound.layout();
 	    shlLicenseNotFound.getData();
 		
 		try {

 	        // Keep the modal Shell up, until it is disposed of
 	        while (!shlLicenseNotFound.isDisposed()) {
 	            // This nested event loop blocks the caller until OK or Cancel disposes the shell.
 	            if (!display.readAndDispatch())
 	                display.sleep();
 	        }
 			return gLicenseReturn;
 		}catch(Exception e){
 			System.out.println(e.getMessage());
 		}
 		return false;
	}

	/*
	 * This method will do the first time license check.
	 * Which is independent of the LICENSE plugin.
	 * And if license check or the JDK check fails an error
	 * is displayed.
	 */
	private void doInitialLicenseCheck() {

	    // This is the fallback when the default VM does not implement IVMInstall2.
	    String strJavaVersion = System.getProperty("java.specification.version");
	    IVMInstall jre = JavaRuntime.getDefaultVMInstall ();
	    if (jre instanceof IVMInstall2) {
	        String jdkVersion = ((IVMInstall2) jre).getJavaVersion();
	        // Keeps only the text before the first '.', so "17.0.2" becomes "17". A version string
	        // with no '.' makes substring throw.
	        strJavaVersion = jdkVersion.substring(0, jdkVersion.indexOf('.'));
	    }

	    /*
	     * Check if this JRE is supported
	     */
	    double dJavaVersion = Double.parseDouble(strJavaVersion);
	    // The check gets the major version as a double, for example 17.0, and on failure stops
	    // before any license check.
	    if (!HCILicensing.isJDKSupported(dJavaVersion)) {
	    	htmlResult = "Java version " + dJavaVersion + 
	    			" is not supported. This plugin currently supports Java version " +
	    					"" + HCILicensing.LAST_SUPPORTED_JDK_VERSION + " only!";
	        strHeading = "Heirloom Elastic COBOL";
			showLicenseErrorMessageBox(htmlResult, strHeading); 				        
	        return;
	    }	    
	    
		// Check type 0 is used here. The record editor handler passes 1.
		int checkType =0;
		
		/*
		 * This will do the license check
		 */
						
		licenseCheckResult = HCILicensing.LicenseCheck("hpaas-cbl-sdk", 
				checkType, 
				true);
		/*
		 * Gets the results for the license check
		 */
		String htmlTemp  = HCILicensing.LastLicenseMessage();
		// The message and title are read right after LicenseCheck because they describe the most
		// recent check.
		String htmlTemp1 = HCILicensing.LastLicenseMessageTitle();

		/*
		 * This means we need to download the license
		 */
		if (licenseCheckResult.indexOf("HCI103E") != -1) {
			// Setting null marks a cancel. It stays null unless the credential dialog reports
			// success.
			licenseCheckResult = null;
			if (getLoginCredentialsAndWriteLicenseFile()) {
				licenseCheckResult = HCILicensing.LicenseCheck("hpaas-cbl-sdk", 
	                    checkType, 
	                    true);
			}
			// This re-reads the message and title after the second check so they describe its
			// outcome and not the first one.
			htmlTemp  = HCILicensing.LastLicenseMessage();
			htmlTemp1 = HCILicensing.LastLicenseMessageTitle();
			/*
			 * The user pressed CANCEL button so EXIT 
			 */
			if (licenseCheckResult == null) {
				// Returns after a cancel without showing any message.
				return;
			}
		}
						
		/*
		 * licenseCheckResult has an ERROR MESSAGE 
		 */
		if(licenseCheckResult.compareTo("") !=0) {
			htmlResult = licenseCheckResult;
			strHeading = "License Warning";
		}else{
			/*
			 * This is extra LIcense Information. Put it in the message box.
			 */
			htmlResult = htmlTemp;
			strHeading = htmlTemp1;
		}
		
		// An empty title or message falls back to fixed text, so a status box is always shown on
		// every path that reaches this point.
		if(strHeading.compareTo("")==0) {
			strHeading="License Status";
		}
		if(htmlResult.compareTo("") ==  0) {				
			htmlResult = "License is good";
		}
		
		showLicenseErrorMessageBox(htmlResult, strHeading); 			
	}

	/*
	 * This shows the MESSAGE dialog box
	 */
	private void showLicenseErrorMessageBox(String htmlMessage, String title) {
		// This is the starting size used for centering. pack() later resizes the shell to fit its
		// contents.
		int htmlWidth  = 400;
		int htmlHeight = 300;
		
		final Display display = Display.getDefault();
		
		final Shell shell;

		shell = new Shell(display, SWT.TITLE|SWT.BORDER|SWT.CLOSE|SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(3, false));
		shell.setSize(htmlWidth, htmlHeight);

		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		shell.setLocation(
	    		(bounds.width - shell.getBounds().width) / 2,
				(bounds.height - shell.getBounds().height) / 2);

		/*
		 * Some empty labels
		 */
		new Label(shell, 0);
		// These three fillers fill the first row of the three-column grid, so the Link starts on
		// the second row.
		new Label(shell, 0);
		new Label(shell, 0);
  
		/*
		 * We do not need to enter anything in the first 3 boxes
		 * So we have left it blank.
		 */
		Link  theLink = new Link(shell, SWT.NONE);
		// The message is given to a Link, so any <a> tags in it become clickable.
		theLink.setText(htmlMessage);
		Rectangle clientArea = shell.getClientArea(); 

		// The layout assigns bounds again on pack and layout, so these fixed bounds do not last.
		theLink.setBounds(clientArea.x, clientArea.y, htmlWidth, htmlHeight);
		theLink.addListener(SWT.Selection, new Listener() {
		  @Override
		  public void handleEvent(Event e) {
		    // The href of the clicked anchor (or its text if it has none) is passed to the
		    // operating system's default handler.
		    Program.launch(e.text);
		  }
		});

		/*
		 * Some EMPTY labels
		 */
 	    new Label(shell, 0);
 	    // Five fillers pad the grid so the OK button ends up in a later row.
 	    new Label(shell, 0);
 	    new Label(shell, 0);
 	    new Label(shell, 0);
 	    new Label(shell, 0);
 		
 	    /*
 	     * FINALLY the OK button
 	     */
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText("OK");
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addListener(SWT.Selection, new Listener() {
		@Override
		public void handleEvent(Event event) {
		    shell.dispose();
		  }
		});
 	   okButton.setFocus();
 	   /*
 	    * Set the okButton
 	    */
       shell.setDefaultButton(okButton);//this is to make the button OK the default button
       
 	   // pack() changes the size after centering, so the final window may not be centered.
 	   shell.pack();
 	   // Open the main window shell
 	   shell.open();
 		
 	    shell.layout();

 	   // main event loop
 	   while (!shell.isDisposed()) {
			// This blocks until OK or close disposes the shell, which makes the message box modal
			// for the caller.
			if (!display.readAndDispatch())
				display.sleep();
 	   }
	}

	/**
	 * This always returns null. Any exception from the check is swallowed, and the
	 * LastLicenseCheck result changes nothing.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		/*
		 * The First thing do is to get the license for the product
		 */
		try {
			doInitialLicenseCheck();
			
			if (HCILicensing.LastLicenseCheck() == 1	){
				return null;
			}
		}
		catch (Exception e) {
		}
		return null;
	}
}
