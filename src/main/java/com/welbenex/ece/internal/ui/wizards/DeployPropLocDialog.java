/*
 * Shows a modal SWT dialog asking where an externalized deploy.properties should live for a TomCat
 * or WildFly server, and blocks in its own event loop until the shell closes. open builds the
 * widgets, may pre-fill them from a colon-separated saved setting, and returns true only after OK
 * passes validation. The combo's modify listener switches which rows are enabled or visible per
 * server type. The OK handler copies the chosen values into fields that the getters expose once
 * open has returned.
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
	 * Set to true only by a validated OK and to false by Cancel; closing the window another way
	 * leaves its current value, false on first use.
	 */
	protected boolean result;
	protected Shell shell;
	private Combo serverCombo;
	String fileLocation;
	String appName;
	String wildFly;
	String serverType;
	/**
	 * Both flags start true to match the initial checked state of their boxes; the checkbox
	 * listeners update them and OK reads the boxes again.
	 */
	boolean copyDeployPropertiesFile = true;
	boolean createWildFlyModuleXml = true;
	private Button fileLocBttn;
	private Button moduleBttn;
	private Label lblFileLoc;
	private Text filelocText;
	private Label WildflyHomelbl;
	private Text wildflyText;
	private Label lblApplicationName;
	private Text appNameText;
	private Button browseWildflyBttn;
	private Button copyDeployBttn;

	private static String TITLE = "Externalize deploy.properties";

	public DeployPropLocDialog(Shell parent, int style) {
		super(parent, style);
		setText(TITLE);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public boolean open(String previousSetting) {
		createContents();
		// A saved setting is used only when it starts with "1", and only when it splits into
		// exactly six fields; otherwise the defaults from createContents stay. The split limit of
		// 6 keeps any further colons inside the last field, so a path like C:\conf survives.
		if (previousSetting.startsWith("1")) {
			String[] propPathElements = previousSetting.split(":", 6);
			if (propPathElements.length == 6) //fields should match 6 elements 
			{
				// For example "1:WildFly:true:false:myapp:C:\conf|C:\wf" gives server WildFly,
				// copy checked, module unchecked (any flag text other than "true" unchecks), app
				// name myapp, file location C:\conf and WildFly home C:\wf.
				serverType = propPathElements[1];
				serverCombo.setText(serverType);
				// Initialize copy property and create module property
				copyDeployBttn.setSelection(Boolean.valueOf(propPathElements[2]));
				moduleBttn.setSelection(Boolean.valueOf(propPathElements[3]));
				appNameText.setText(propPathElements[4]);
				String pathToOpen = propPathElements[5];
				// The last field holds the file location and WildFly home separated by "|"; if no
				// "|" is present, prevSettings has one element and WildFly home is left empty.
				String[] prevSettings = pathToOpen.split("\\|");
				filelocText.setText(prevSettings[0]);
				if (prevSettings.length > 1) {
					wildflyText.setText(prevSettings[1]);
				}

			}
		}
		// shell.open returns at once; the loop pumps events until OK or Cancel closes, and so
		// disposes, the shell, which is what makes open block before returning result.
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	/**
	 * Create the dialog contents.
	 */
	private void createContents() {
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER | SWT.RESIZE);

		// The size is set before centring because the position below is computed from the shell's
		// own bounds.
		shell.setSize(450, 320);

		// Centres the dialog over the currently active shell, or over the parent shell when
		// none is active.
		Shell activeShell = Display.getCurrent().getActiveShell();
		Rectangle r = (activeShell != null ? activeShell : getParent()).getBounds();
		Rectangle mb = shell.getBounds();
		// For example a 1000x800 parent at (100,50) and the 450x320 dialog give x =
		// (1000-450)/2+100 = 375 and y = (800-320)/2+50 = 290.
		int x = ((r.width - mb.width) / 2) + r.x;
		int y = ((r.height - mb.height) / 2) + r.y;
		shell.setLocation(new Point(x, y));

		shell.setText(TITLE);
		shell.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(shell, SWT.BORDER);
		// Three columns: each row is a label, an input and a browse button, with empty labels
		// filling the third cell where a row has no button.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblServerType = new Label(composite, SWT.NONE);
		lblServerType.setToolTipText("");
		lblServerType.setText("Server:");
		lblServerType.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		serverCombo = new Combo(composite, SWT.READ_ONLY);
		serverCombo.setToolTipText("Select the deploy server type");
		String[] serverList = { "TomCat", "WildFly" };
		serverCombo.setItems(serverList);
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
			public void widgetSelected(SelectionEvent e) {
				// The folder replaces the text only when the user picks one, since open returns
				// null on cancel.
				DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
				String folderLoc = dialog.open();
				if (folderLoc != null) {
					filelocText.setText(folderLoc);
				}
			}
		});
		fileLocBttn.setText("...");
		fileLocBttn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));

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
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
				String folderLoc = dialog.open();
				if (folderLoc != null) {
					wildflyText.setText(folderLoc);
				}
			}
		});

		lblApplicationName = new Label(composite, SWT.NONE);
		lblApplicationName.setToolTipText("");
		lblApplicationName.setText("APP_NAME:");

		appNameText = new Text(composite, SWT.BORDER);
		appNameText.setToolTipText("Specify the name of your application");

		appNameText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

		// Filler for the third cell of the APP_NAME row, so the two checkboxes begin a new row.
		Label label = new Label(composite, SWT.NONE);

		copyDeployBttn = new Button(composite, SWT.CHECK);
		copyDeployBttn.setText("Copy deploy.properties");
		copyDeployBttn.setSelection(true);
		copyDeployBttn.setToolTipText("Copy deploy.properties to the specified file location");
		copyDeployBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		copyDeployBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the flag in step while the box is toggled; the OK handler re-reads the box
				// anyway.
				if (copyDeployBttn.getSelection()) {
					copyDeployPropertiesFile = true;
				} else {
					copyDeployPropertiesFile = false;
				}
			}
		});

		moduleBttn = new Button(composite, SWT.CHECK);
		moduleBttn.setText("Create module.xml");
		moduleBttn.setSelection(true);
		moduleBttn.setToolTipText("Create module.xml in the specified file location");
		moduleBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		moduleBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (moduleBttn.getSelection()) {
					createWildFlyModuleXml = true;
				} else {
					createWildFlyModuleXml = false;
				}
			}
		});

		/* EMPTY LABEL */
		label = new Label(composite, SWT.NONE);

		// The filler above completes the checkbox row, so this label starts a fresh row spanning
		// all three columns; its text comes from the server combo's listener.
		final Label ServerDescLbl = new Label(composite, SWT.BORDER | SWT.WRAP);

		ServerDescLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		Composite composite_1 = new Composite(shell, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));

		Button okBtn = new Button(composite_1, SWT.NONE);

		okBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flags and server type are captured before validation, so they change even when a
				// check below rejects the input and keeps the dialog open.
				copyDeployPropertiesFile = copyDeployBttn.getSelection();
				createWildFlyModuleXml = moduleBttn.getSelection();
				serverType = serverCombo.getText();
				// Any text other than "TomCat" is handled as WildFly.
				if (serverCombo.getText().equals("TomCat")) {
					if (filelocText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell, TITLE, "File location cannot be empty");
						return;
					}
					fileLocation = filelocText.getText().trim();
					File file = new File(fileLocation);
					// The directory check applies only when the file is to be copied; with copying
					// off, any non-empty path is accepted, including one that does not exist yet.
					if (copyDeployPropertiesFile && !file.isDirectory()) {
						MessageDialog.openError(shell, TITLE, "File location has to be a directory");
						return;
					}
				} else {
					if (wildflyText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell, TITLE, "WildFly home directory should be specified");
						return;
					}
					wildFly = wildflyText.getText().trim();
					File file = new File(wildFly);
					// As for TomCat, WildFly home must be an existing directory only when copying
					// is on, while an app name is required in every WildFly case.
					if (copyDeployPropertiesFile && !file.isDirectory()) {
						MessageDialog.openError(shell, TITLE, "WildFly home has to be a directory");
						return;
					}
					if (appNameText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell, TITLE, "Specify an app name to create configuration module");
						return;
					}
					appName = appNameText.getText().trim();
				}
				// Reached only when every check for the chosen server passed; closing the shell
				// ends the event loop in open.
				result = true;
				shell.close();
			}
		});
		okBtn.setText("OK");

		Button cancelBtn = new Button(composite_1, SWT.NONE);
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Values stored by an earlier rejected OK attempt, such as serverType or
				// fileLocation, stay in the fields after Cancel.
				result = false;
				shell.close();
			}
		});
		cancelBtn.setText("Cancel");

		serverCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// TomCat enables the file-location row and hides the WildFly home, app name and
				// module rows; WildFly disables the file-location row rather than hiding it and
				// shows the others.
				if (serverCombo.getText().equals("TomCat")) {
					lblFileLoc.setEnabled(true);
					filelocText.setEnabled(true);
					fileLocBttn.setEnabled(true);

					appNameText.setVisible(false);
					lblApplicationName.setVisible(false);
					wildflyText.setVisible(false);
					WildflyHomelbl.setVisible(false);
					browseWildflyBttn.setVisible(false);

					ServerDescLbl.setText("The deploy.properties file location "
							+ "will be generated into the <PreResources> element in /META-INF/context.xml "
							+ "of the packaged WAR.\n\n");
					moduleBttn.setVisible(false);
				} else {
					lblFileLoc.setEnabled(false);
					filelocText.setEnabled(false);
					fileLocBttn.setEnabled(false);

					lblApplicationName.setVisible(true);
					appNameText.setVisible(true);
					WildflyHomelbl.setVisible(true);
					wildflyText.setVisible(true);
					browseWildflyBttn.setVisible(true);
					ServerDescLbl.setText("The deploy.properties file location:\n"
							+ "    {$WILDFLY_HOME}/modules/com/{$APP_NAME}/configuration/main\n"
							+ "will be generated into the <dependencies> element of /WEB-INF/jboss-deployment-structure.xml "
							+ "in the packaged WAR.");
					moduleBttn.setVisible(true);
				}
			}
		});
		// The listener is attached just above, so this initial TomCat selection reaches it and
		// sets up the matching rows and description before the dialog opens.
		serverCombo.select(0);
	}

	public String getServerName() {
		return serverType;
	}

	/**
	 * Set only by an OK attempt with TomCat chosen, so it is null after a WildFly-only session;
	 * getWildFlyHome and getAppName are likewise set only on the WildFly side.
	 */
	public String getFileLocation() {
		return fileLocation;
	}

	public String getWildFlyHome() {
		return wildFly;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * After a cancel this holds the box state from the last toggle or OK attempt, not a confirmed
	 * choice.
	 */
	public boolean isCopyFile() {
		return copyDeployPropertiesFile;
	}

	public boolean createWildFlyModuleXml() {
		return createWildFlyModuleXml;
	}
}
