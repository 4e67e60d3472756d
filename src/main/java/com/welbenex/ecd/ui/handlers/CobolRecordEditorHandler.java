package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.internal.ui.CobolPlugin;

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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Command handler that opens a new Record Editor view, but only after the "hpaas-dmt-sdk" license
 * check passes.
 */
public class CobolRecordEditorHandler extends AbstractHandler {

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
		
		
		// This has to run on the UI thread because Display.getDefault() is bound to the thread
		// that created it.
		final Display display = Display.getDefault();
		
		final Shell shlLicenseNotFound;

		shlLicenseNotFound = new Shell(display, SWT.TITLE|SWT.BORDER|SWT.CLOSE|SWT.APPLICATION_MODAL);
		shlLicenseNotFound.setSize(360, 240);
		shlLicenseNotFound.setText("Heirloom License Not Found");
		shlLicenseNotFound.setLayout(new GridLayout(2, false));
	    
		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		// Centers the 360x240 shell on the primary monitor. For example, on 1920x1080 the position
		// is (780, 420).
		shlLicenseNotFound.setLocation(
	    		(bounds.width - shlLicenseNotFound.getBounds().width) / 2,
				(bounds.height - shlLicenseNotFound.getBounds().height) / 2);
  
		/*
		 * This label shows the "Message"
		 */
		Label lblLicenseNotFound = new Label(shlLicenseNotFound, SWT.WRAP);
		// Spans both columns so the prompt sits above the Email and Password rows.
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
	    // These filler labels push the button composite into the right-hand column.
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

 				// A blank field leaves the dialog open and skips the getLicense call.
 				if (loginText.getText().isEmpty() || passText.getText().isEmpty()) {
 					MessageDialog.openInformation(null, "Blank Input", "Email and/or password cannot be blank");
 					return;
 				}

 				// Element 0 is parsed as a boolean, so anything but "true" fails. Element 1
 				// supplies the error text.
 				String license[] = HCILicensing.getLicense(loginText.getText(), passText.getText());
				boolean result = Boolean.parseBoolean(license[0]);

 				if (!result) {
		 			// After the error box, the credential dialog stays open for another attempt.
		 			showLicenseErrorMessageBox(license[1], "Invalid Credentials"); 			
		 			return;
				}
 				// This must be set before dispose, because the event loop below returns this
 				// field.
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
	 				// Closing the window with the X disposes the shell without resetting this
	 				// field.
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
 	            // This nested loop blocks until OK succeeds or Cancel disposes the shell.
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

	    String strJavaVersion = System.getProperty("java.specification.version");
	    IVMInstall jre = JavaRuntime.getDefaultVMInstall ();
	    if (jre instanceof IVMInstall2) {
	        String jdkVersion = ((IVMInstall2) jre).getJavaVersion();
	        // Takes the major version from the text before the first '.', for example "17.0.2"
	        // becomes "17". Text with no '.' makes substring throw.
	        strJavaVersion = jdkVersion.substring(0, jdkVersion.indexOf('.'));
	    }

	    /*
	     * Check if this JRE is supported
	     */
	    double dJavaVersion = Double.parseDouble(strJavaVersion);
	    // An unsupported JDK shows an error and returns before any license check runs.
	    if (!HCILicensing.isJDKSupported(dJavaVersion)) {
	    	htmlResult = "Java version " + dJavaVersion + 
	    			" is not supported. Heirloom plugin currently supports Java version " +
	    					"" + HCILicensing.LAST_SUPPORTED_JDK_VERSION + " only!";
	        strHeading = "Heirloom Elastic COBOL";
			showLicenseErrorMessageBox(htmlResult, strHeading); 				        
	        return;
	    }	    
	    
		// Check type 1 is used here, while the check-license handler uses 0.
		int checkType =1;
		
		/*
		 * This will do the license check
		 */
						
		licenseCheckResult = HCILicensing.LicenseCheck("hpaas-dmt-sdk", 
				checkType, 
				true);
		/*
		 * Gets the results for the license check
		 */
		String htmlTemp  = HCILicensing.LastLicenseMessage();
		String htmlTemp1 = HCILicensing.LastLicenseMessageTitle();

		/*
		 * This means we need to download the license
		 */
		if (licenseCheckResult.indexOf("HCI103E") != -1) {
			// Null marks a cancel. Only a successful credential dialog triggers the recheck.
			licenseCheckResult = null;
			if (getLoginCredentialsAndWriteLicenseFile()) {
				// htmlTemp and htmlTemp1 are not re-read after this recheck, so they still hold
				// the first check's message and title.
				licenseCheckResult = HCILicensing.LicenseCheck("hpaas-dmt-sdk", 
	                    checkType, 
	                    true);
			}
			/*
			 * The user pressed CANCEL button so EXIT 
			 */
			if (licenseCheckResult == null) {
				// Returns after a cancel without any message.
				return;
			}
		}
						
		/*
		 * licenseCheckResult has an ERROR MESSAGE 
		 */
		if(licenseCheckResult.compareTo("") !=0 || htmlTemp1.compareTo("") != 0) {
			if(licenseCheckResult.compareTo("") !=0) {
				htmlResult = licenseCheckResult;
				strHeading = "License Warning";
			}else{
				htmlResult = htmlTemp;
				strHeading = htmlTemp1;
			}
			// The != here compares references and not string content.
			if (htmlResult != "License OK") {
				showLicenseErrorMessageBox(htmlResult, strHeading); 				
			}	
		}
	}

	/*
	 * This shows the MESSAGE dialog box
	 */
	private void showLicenseErrorMessageBox(String htmlMessage, String title) {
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
		new Label(shell, 0);
		new Label(shell, 0);
  
		/*
		 * We do not need to enter anything in the first 3 boxes
		 * So we have left it blank.
		 */
		Link  theLink = new Link(shell, SWT.NONE);
		theLink.setText(htmlMessage);
		Rectangle clientArea = shell.getClientArea(); 

		// These fixed bounds are replaced by the layout when the shell is packed.
		theLink.setBounds(clientArea.x, clientArea.y, htmlWidth, htmlHeight);
		theLink.addListener(SWT.Selection, new Listener() {
		  @Override
		  public void handleEvent(Event e) {
		    // The clicked link's href is opened with the operating system's default program.
		    Program.launch(e.text);
		  }
		});

		/*
		 * Some EMPTY labels
		 */
 	    new Label(shell, 0);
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
       
 	   // pack() resizes the shell after it was centered at 400x300.
 	   shell.pack();
 	   // Open the main window shell
 	   shell.open();
 		
 	    shell.layout();

 	   // main event loop
 	   while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
 	   }
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		/*
		 * The First thing do is to get the license for the product
		 */
		try {
			doInitialLicenseCheck();
			
			/*
			 * Only open the view when the license check passed
			 */
			if (HCILicensing.LastLicenseCheck() != 1	){
				return null;
			}			
			// Each view gets a new secondary id, so every run opens another Record Editor instance
			// instead of reusing one.
			viewcntr++;
			CobolPlugin.getActivePage().showView("com.welbenex.ecd.ui.views.RecordEditorView", 
					"com.welbenex.ecd.ui.views.RecordEditorView"+viewcntr, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return null;
	}
}
