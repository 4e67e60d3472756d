/*
 * A modal SWT dialog asks where an externalized deploy.properties should live for a TomCat or
 * WildFly server, then exposes the user's choices through getters once it closes. open builds the
 * widgets with createContents and runs its own event loop until the shell is disposed, returning
 * the result flag. The server combo's modify listener enables or hides fields and rewrites the
 * description for the chosen server type. Only the OK handler copies the trimmed, validated input
 * into the fields the getters read, so they should be queried after open returns true.
 */
package com.welbenex.ece.internal.ui.wizards;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeployPropLocDialog extends Dialog {

	/**
	 * Starts false; only OK sets it to true, and only after every check for the chosen server
	 * passes. Cancel resets it to false.
	 */
	protected boolean result;
	protected Shell shell;
	private Combo serverCombo;
	/**
	 * The OK handler fills fileLocation only on the TomCat branch, and wildFly and appName only on
	 * the WildFly branch, each from trimmed text.
	 */
	String fileLocation;
	String appName;
	String wildFly;
	String serverType;
	/**
	 * The flags start true to match the initial state of their check boxes, and the box listeners
	 * keep them in step.
	 */
	boolean copyDeployPropertiesFile=true;
	boolean createWildFlyModuleXml=true;
	private Button fileLocBttn;
	private Button moduleBttn;
	private Label lblFileLoc;
	private Text filelocText;
	private Label WildflyHomelbl;
	private Text wildflyText;
	private Label lblApplicationName;
	private Text appNameText;
	private Button browseWildflyBttn;
	private static String TITLE="Externalize deploy.properties";

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public DeployPropLocDialog(Shell parent, int style) {
		super(parent, style);
		setText(TITLE);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public boolean open() {
		// createContents has to run first because it creates the shell used by the next two lines.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This loop keeps open blocking until OK or Cancel closes and disposes the shell, so the
		// returned result reflects that button.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), SWT.BORDER | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setSize(450, 320);
		// The dialog is centred over the currently active shell, which therefore has to exist at
		// this point. For example, an active shell at x=100 with width 1000 and this 450-wide
		// shell gives x=(1000-450)/2+100=375.
		Rectangle activeBounds=Display.getCurrent().getActiveShell().getBounds();		
		Rectangle shellBounds=shell.getBounds();
		
		int x=(activeBounds.width-shellBounds.width)/2+activeBounds.x;
		int y=(activeBounds.height-shellBounds.height)/2+activeBounds.y;
		shell.setLocation(new Point(x,y));		


		shell.setText(TITLE);
		shell.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(shell, SWT.BORDER);
		// The three columns hold a label, an input and a browse button; rows with fewer widgets
		// are padded with empty labels.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label label = new Label(composite, SWT.NONE);
		label.setToolTipText("");
		label.setText("Server:");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		serverCombo = new Combo(composite, SWT.READ_ONLY);
		serverCombo.setToolTipText("Select the deploy server type");
		serverCombo.setItems(new String[] {"TomCat", "WildFly"});
		// The combo spans two cells, so the first row fills all three columns.
		serverCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

		lblFileLoc = new Label(composite, SWT.NONE);
		lblFileLoc.setToolTipText("");
		lblFileLoc.setText("File Location:");

		filelocText = new Text(composite, SWT.BORDER);
		filelocText.setToolTipText("Specify the location of 'deploy.properties'");
		filelocText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		fileLocBttn = new Button(composite, SWT.NONE);
		fileLocBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The DirectoryDialog returns null when cancelled, which leaves the current text
				// unchanged.
				String dir = new DirectoryDialog(Display.getCurrent().getActiveShell(), SWT.SAVE).open();
				if (dir != null) {
					filelocText.setText(dir);
				}
			}
		});
		fileLocBttn.setText("...");
		fileLocBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		WildflyHomelbl = new Label(composite, SWT.NONE);
		WildflyHomelbl.setToolTipText("");
		WildflyHomelbl.setText("WILDFLY_HOME:");

		wildflyText = new Text(composite, SWT.BORDER);
		wildflyText.setToolTipText("Specify the location of the WildFly installation");
		wildflyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		browseWildflyBttn = new Button(composite, SWT.NONE);
		browseWildflyBttn.setText("...");
		browseWildflyBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {

				String dir = new DirectoryDialog(Display.getCurrent().getActiveShell(), SWT.SAVE).open();
				if (dir != null) {
					wildflyText.setText(dir);
				}
			}
		});

		lblApplicationName = new Label(composite, SWT.NONE);
		lblApplicationName.setToolTipText("");
		lblApplicationName.setText("APP_NAME:");

		appNameText = new Text(composite, SWT.BORDER);
		appNameText.setToolTipText("Specify the name of your application");
		appNameText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		// This empty label fills the third column of the APP_NAME row.
		new Label(composite, SWT.NONE);

		final Button copyDeployBttn = new Button(composite, SWT.CHECK);
		copyDeployBttn.setText("Copy deploy.properties");
		copyDeployBttn.setSelection(true);
		copyDeployBttn.setToolTipText("Copy deploy.properties to the specified file location");
		copyDeployBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		copyDeployBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The field mirrors the box after each click, so the getter sees the last state
				// even while the box is hidden.
				if(copyDeployBttn.getSelection()) copyDeployPropertiesFile=true;
				else copyDeployPropertiesFile=false;
			}
		});
		
		moduleBttn = new Button(composite, SWT.CHECK);
		moduleBttn.setText("Create module.xml");
		moduleBttn.setSelection(true);
		moduleBttn.setToolTipText("Create module.xml in the specified file location");
		moduleBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		moduleBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if(moduleBttn.getSelection()) createWildFlyModuleXml=true;
				else createWildFlyModuleXml=false;
			}
		});

		// This empty label fills the third column after the two check boxes, so the description
		// starts on a fresh row.
		new Label(composite, SWT.NONE);
		// The label spans all three columns and grows with the shell; its text is set only by the
		// combo listener.
		final Label ServerDescLbl = new Label(composite, SWT.BORDER | SWT.WRAP);
		ServerDescLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));

		Button okBttn = new Button(buttonComposite, SWT.NONE);
		okBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The server type is recorded before validation, so it is updated even when a
				// check fails and the dialog stays open.
				serverType=serverCombo.getText();
				// Anything other than "TomCat" takes the WildFly branch. The combo is read-only
				// with two items, so that means "WildFly".
				if(serverCombo.getText().equals("TomCat")){
					if(filelocText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell,TITLE,"File location cannot be empty");
						return;
					}
					// The value is trimmed, so "  /opt/conf " is stored as "/opt/conf".
					fileLocation=filelocText.getText().trim();
					// isDirectory is false both for a missing path and for a regular file, so both
					// are rejected here.
					if(!(new File(fileLocation).isDirectory())){
						MessageDialog.openError(shell,TITLE,"File location has to be a directory");
						return;
					}
				}else {
					if(wildflyText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell,TITLE,"WildFly home directory should be specified");
						return;
					}
					wildFly=wildflyText.getText().trim();
					if(!(new File(wildFly).isDirectory())){
						MessageDialog.openError(shell,TITLE,"WildFly home has to be a directory");
						return;
					}
					// The app name is checked only after the WildFly home passes. Each failed
					// check returns early, leaving the dialog open for correction.
					if(appNameText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell,TITLE,"Specify an app name to create configuration module");
						return;
					}
					appName=appNameText.getText().trim();
				}

				result=true;
				// Closing the shell disposes it, which ends the event loop in open.
				shell.close();
			}
		});
		okBttn.setText("OK");

		Button cancelBttn = new Button(buttonComposite, SWT.NONE);
		cancelBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				result=false;
				shell.close();
			}
		});
		cancelBttn.setText("Cancel");

		// The listener is registered after every widget it touches has been created. In TomCat
		// mode the file-location row is enabled and the WildFly row, APP_NAME row and module box
		// are hidden. In WildFly mode the file-location row stays visible but disabled.
		serverCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				if(serverCombo.getText().equals("TomCat")){					
					lblFileLoc.setEnabled(true);
					filelocText.setEnabled(true);
					fileLocBttn.setEnabled(true);
					
					appNameText.setVisible(false);
					lblApplicationName.setVisible(false);
					wildflyText.setVisible(false);
					WildflyHomelbl.setVisible(false);
					browseWildflyBttn.setVisible(false);
					
					ServerDescLbl.setText("The deploy.properties file location will be generated into the <PreResources> element in /META-INF/context.xml "
							+ "of the packaged WAR.\n\n");
					// Hiding the module box does not reset createWildFlyModuleXml, so it keeps
					// whatever value it last had.
					moduleBttn.setVisible(false);
				}else{
					lblFileLoc.setEnabled(false);
					filelocText.setEnabled(false);
					fileLocBttn.setEnabled(false);
					
					lblApplicationName.setVisible(true);
					appNameText.setVisible(true);
					WildflyHomelbl.setVisible(true);
					wildflyText.setVisible(true);
					browseWildflyBttn.setVisible(true);
					
					ServerDescLbl.setText("The deploy.properties file location:\n    {$WILDFLY_HOME}/modules/com/{$APP_NAME}/configuration/main\n"
							+ "will be generated into the <dependencies> element of /WEB-INF/jboss-deployment-structure.xml in the packaged WAR.");
					moduleBttn.setVisible(true);
				}
			}
		});
		// This selects "TomCat", the first item, as the initial choice, after the listener above
		// has been attached.
		serverCombo.select(0);		
	}

	/**
	 * This returns the combo text captured on the last OK press, or null if OK was never pressed.
	 */
	public String getServerName(){
		return this.serverType;
	}
	
	public String getFileLocation(){
		return this.fileLocation;
	}
	
	public String getWildFlyHome(){
		return wildFly;
	}

	public String getAppName(){
		return appName;
	}
	
	public boolean isCopyFile(){
		return copyDeployPropertiesFile;
	}
	
	public boolean createWildFlyModuleXml(){
		return createWildFlyModuleXml;
	}
}
