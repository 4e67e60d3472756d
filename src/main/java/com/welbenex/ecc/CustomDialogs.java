/*
 * A JFace message dialog that builds its own body from the message type instead of using the
 * standard message area and button bar. A pass result shows the messages, an editable launch URL
 * field and Launch, View Logs and Close buttons; a failure shows the messages with View Logs and
 * Close; a general error shows the messages, the error text in red and Close. The URL buttons open
 * the system browser through java.awt.Desktop. If that is unsupported or throws, they write a note
 * into the red inline label and re-pack the stored parent. The fields message, message2,
 * launchURL, logURL and generalErrmsg are read while the dialog area is built, so they must be set
 * before the dialog opens.
 */
package com.welbenex.ecc;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CustomDialogs extends MessageDialog {
	/**
	 * Selects which of the three layouts createDialogArea builds.
	 */
	protected enum messageType{CloudDeployPass, CloudDeployFail, GeneralError};
	/**
	 * If left null, none of the branches in createDialogArea runs and the dialog area stays empty.
	 */
	protected messageType type;
	private Button launch;
	private Button viewLogs;
	private Button close;
	protected String launchURL;
	protected String logURL;
	protected int response;
	/**
	 * Created by displayInlineErr and replaced on each call; the button listeners write their
	 * error text into whichever label was created last.
	 */
	private Label internalErrLabel;
	/**
	 * Holds the parent passed to createDialogArea so the listeners can re-pack it after changing
	 * the error text.
	 */
	private Composite mainComposite;
	protected String generalErrmsg;
	
	/**
	 * First text line, shown in every layout; it must be non-null because SWT rejects null label
	 * text.
	 */
	protected String message;
	/**
	 * Optional second line; it gets a label only when it is non-null and non-empty.
	 */
	protected String message2;
	
	//Constructor for dialogs with buttons provided
	public CustomDialogs(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, messageType msgType) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
		this.type=msgType;
	}
	
	//Constructor using the active shell and no button labels
	public CustomDialogs(String dialogTitle, messageType msgType) {
		// Uses the active shell of the default display as parent, with no image, no message text
		// and no button labels; the INFORMATION constant picks the icon kind, and the visible text
		// comes from the fields instead.
		super(Display.getDefault().getActiveShell(), dialogTitle, null, null, INFORMATION,null,0);
		this.type=msgType;
	}
	
	/**
	 * Left empty so the standard button bar gets no buttons; every button is created inside
	 * createDialogArea.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent){
		//Disable the buttons
	}
	
	@Override
	protected Control createDialogArea(Composite parent){
		// Kept so the selection listeners can re-pack the layout when the error label text
		// changes.
		mainComposite = parent;
		
		if (type == messageType.CloudDeployPass) {			
			// Sets up font metrics for dialog-unit conversions; it is repeated at the start of
			// each branch.
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NULL);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			//Create a label widget
			Label l1 = new Label(composite, SWT.NONE);
			// A null message here throws while the dialog is being built.
			l1.setText(message);
			if (message2 != null && message2.length() > 0) {
				Label l2 = new Label(composite, SWT.NONE);
				l2.setText(message2);
			}

			//Create group for URL
			Composite group1 = new Composite(composite, SWT.NONE);
            GridLayout sellayout = new GridLayout();
            // Two columns put the "LaunchURL:" caption and the text field side by side.
            sellayout.numColumns = 2;
            group1.setLayout(sellayout);
            group1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

			Label lb1 = new Label(group1, SWT.NONE);
			lb1.setText("LaunchURL:");
			// The field is editable and final, so the Launch listener reads whatever URL the user
			// has typed at click time, not the original launchURL.
			final Text txt1 = new Text(group1, SWT.NONE);
			txt1.setText(launchURL);
			
			//Create button group
			Composite group2 = new Composite(composite, SWT.NONE);
            GridLayout sellayout2 = new GridLayout();
            // Three columns keep Launch, View Logs and Close on one centred row.
            sellayout2.numColumns = 3;
            group2.setLayout(sellayout2);
            group2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
			
			launch = new Button(group2, SWT.NONE);
			launch.setText("Launch");
			launch.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
		            try{
			            if (Desktop.isDesktopSupported()) {
			            // A malformed URL makes the URI constructor throw, which the catch below
			            // turns into the inline error text.
			            URI uri = new URI(txt1.getText());
			            Desktop.getDesktop().browse(uri);
			            } else {
			            	internalErrLabel.setText("Desktop browser API not supported by this platform");
			            	mainComposite.pack();
			            }
		            }
		            catch(Throwable x) {
		            	internalErrLabel.setText("Unable to launch external browser");
		            	mainComposite.pack();
		            }
		            // Runs on every path, after a successful browse as well as after an error.
		            close();
				}
			});
			
			viewLogs = new Button(group2, SWT.NONE);
			viewLogs.setText("View Logs");
			viewLogs.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
		            try{
			            if (Desktop.isDesktopSupported()) {
			            // Opens the stored log URL, not anything from a text field.
			            URI uri = new URI(logURL);
			            Desktop.getDesktop().browse(uri);
			            } else {
			            	internalErrLabel.setText("Desktop browser API not supported by this platform");
			            	mainComposite.pack();
			            }
		            }
		            catch(Throwable x) {
		            	internalErrLabel.setText("Unable to launch external browser");
		            	mainComposite.pack();
		            }
		            close();
				}
			});
			
			close = new Button(group2, SWT.NONE);
			close.setText("Close");
			close.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					close();
				}
			});
			
			//Add a composite for internal error message
			displayInlineErr(composite);
		}
			
		// Failure layout: no URL field and no Launch button.
		if (type == messageType.CloudDeployFail) {
			
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NULL);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			//Create a label widget
			Label l1 = new Label(composite, SWT.NONE);
			l1.setText(message);
			if (message2 != null && message2.length() > 0) {
				Label l2 = new Label(composite, SWT.NONE);
				l2.setText(message2);
			}
			
			//Create button group
			Composite group2 = new Composite(composite, SWT.NONE);
            GridLayout sellayout2 = new GridLayout();
            // Two columns for View Logs and Close.
            sellayout2.numColumns = 2;
            group2.setLayout(sellayout2);
            group2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
			
			viewLogs = new Button(group2, SWT.NONE);
			viewLogs.setText("View Logs");
			viewLogs.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
		            try{
			            if (Desktop.isDesktopSupported()) {
			            URI uri = new URI(logURL);
			            Desktop.getDesktop().browse(uri);
			            } else {
			            	internalErrLabel.setText("Desktop browser API not supported by this platform");
			            	mainComposite.pack();
			            }
		            }
		            catch(Throwable x) {
		            	internalErrLabel.setText("Unable to launch external browser");
		            	mainComposite.pack();
		            }
		            close();
				}
			});
			
			close = new Button(group2, SWT.NONE);
			close.setText("Close");
			close.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					close();
				}
			});
			
			//Add a composite for internal error message
			displayInlineErr(composite);
		}

		// General-error layout: the inline error label is created before the buttons so the error
		// text appears above Close.
		if (type == messageType.GeneralError) {
			
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NULL);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			
			//Create a label widget
			Label l1 = new Label(composite, SWT.NONE);
			l1.setText(message);
			if (message2 != null && message2.length() > 0) {
				Label l2 = new Label(composite, SWT.NONE);
				l2.setText(message2);
			}
			
			//Add a composite for internal error message
			displayInlineErr(composite);
			// The label must exist before this call, which is why displayInlineErr runs first.
			internalErrLabel.setText(generalErrmsg);
			
			//Create button group
			Composite group2 = new Composite(composite, SWT.NONE);
            GridLayout sellayout2 = new GridLayout();
            // A single column centres the lone Close button.
            sellayout2.numColumns = 1;
            group2.setLayout(sellayout2);
            group2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
			
			close = new Button(group2, SWT.NONE);
			close.setText("Close");
			close.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					close();
				}
			});
			
			//Add a composite for internal error message
			displayInlineErr(composite);
		}
		// Returns the parent, not the inner composite built above.
		return parent;
	}
	
	/**
	 * Adds a one-column group at the bottom of the given composite with a wrapping, initially
	 * empty label, and stores that label in internalErrLabel.
	 */
	private void displayInlineErr(Composite parent){
		Composite group3 = new Composite(parent, SWT.NONE);
        GridLayout sellayout = new GridLayout();
        sellayout.numColumns = 1;
        group3.setLayout(sellayout);
        group3.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        
        internalErrLabel = new Label(group3, SWT.WRAP);
		// Display.getCurrent is only non-null on the UI thread, so this must run there.
		internalErrLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		internalErrLabel.setText("");
	}
}
