/*
 * Shows a modal SWT dialog that asks where an externalized deploy.properties should go: a
 * directory for TomCat, or a WildFly install directory plus an application name. open() builds a
 * fresh set of widgets and runs its own event loop until the shell is disposed. The server combo's
 * modify listener swaps which inputs are usable and rewrites a description label. The OK handler
 * checks the inputs for the chosen server and stores the trimmed values in fields, which the
 * getters expose after open() returns true.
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

/*
 * Dialog for externalizing deploy.properties. For TomCat a directory holding the
 * file is chosen; for WildFly the WILDFLY_HOME directory and an application name.
 * */

public class DeployPropLocDialog extends Dialog {
	/**
	 * Cleared on open and set by the OK and Cancel buttons; closing the window any other way leaves it false.
	 */
	protected boolean result;
	/**
	 * Created anew by createContents on each open(); the OK and Cancel handlers close it, which
	 * disposes it and ends the loop in open().
	 */
	protected Shell shell;
	private Combo serverCombo;

	/**
	 * Filled only by the OK handler from trimmed text: fileLocation for TomCat, wildFly and
	 * appName for WildFly. Nothing clears them, so fields for the unchosen server stay null or
	 * keep values from an earlier open().
	 */
	String fileLocation;
	String appName;
	String wildFly;
	String serverType;

	private Button fileLocBttn;
	private Label lblFileLoc;
	private Text filelocText;
	private Label WildflyHomelbl;
	private Text wildflyText;
	private Label lblApplicationName;
	private Text appNameText;
	private Button browseWildflyBttn;
	private static String TITLE = "Externalize deploy.properties";

	public DeployPropLocDialog(Shell parent, int style) {
		super(parent, style);
		setText(TITLE);
	}

	/**
	 * Blocks the caller while dispatching events and sleeping when the queue is empty. Returns
	 * true only if OK passed every check for the selected server.
	 */
	public boolean open() {
		result = false;
		createContents();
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

	private void createContents() {
		shell = new Shell(getParent(), SWT.BORDER | SWT.TITLE | SWT.RESIZE
				| SWT.APPLICATION_MODAL);
		// Centring example: if the active shell's bounds are x=100, y=50, w=1050, h=720, then
		// locationX = (1050-450)/2+100 = 400 and locationY = (720-320)/2+50 = 250.
		shell.setSize(450, 320);
		// center over the active shell
		Rectangle screenSize = Display.getCurrent().getActiveShell()
				.getBounds();
		Rectangle dialogSize = shell.getBounds();
		int locationX, locationY;
		locationX = (screenSize.width - dialogSize.width) / 2 + screenSize.x;
		locationY = (screenSize.height - dialogSize.height) / 2 + screenSize.y;
		shell.setLocation(new Point(locationX, locationY));
		shell.setText(TITLE);
		shell.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(shell, SWT.BORDER);
		// Each row has three columns (label, input, browse button). Rows with fewer widgets are
		// padded with empty labels so that later widgets land in the right column.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));

		// First row of components
		Label serverLabel = new Label(composite, SWT.NONE);
		serverLabel.setToolTipText("");
		serverLabel.setText("Server:");

		serverCombo = new Combo(composite, SWT.READ_ONLY);
		serverCombo.setToolTipText("Select the deploy server type");
		// The items are the ArchivePackage constants, so the exact string comparisons in the OK
		// and modify handlers match what the combo shows.
		serverCombo.setItems(new String[] {
				ArchivePackage.TOMCAT_SERVER, ArchivePackage.WIFLDFLY_SERVER });
		serverCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1));

		// Filler label
		new Label(composite, SWT.NONE);

		// Tomcat related components
		// Second row of components
		lblFileLoc = new Label(composite, SWT.NONE);
		lblFileLoc.setToolTipText("");
		lblFileLoc.setText("File Location:");

		filelocText = new Text(composite, SWT.BORDER);
		filelocText.setToolTipText("Specify the location of 'deploy.properties'");
		filelocText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		fileLocBttn = new Button(composite, SWT.NONE);

		fileLocBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// DirectoryDialog.open returns null on cancel, and the text field is then left
				// unchanged.
				DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent()
						.getActiveShell(), SWT.SAVE);
				String filePath = dialog.open();

				if (filePath != null) {
					filelocText.setText(filePath);
				}
			}
		});
		fileLocBttn.setText("...");
		// end of Tomcat components

		// WildFly related options
		// Third row of components
		WildflyHomelbl = new Label(composite, SWT.NONE);
		WildflyHomelbl.setToolTipText("");
		WildflyHomelbl.setText("WILDFLY_HOME:");

		wildflyText = new Text(composite, SWT.BORDER);
		wildflyText.setToolTipText("Specify the location of the WildFly installation");
		wildflyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		browseWildflyBttn = new Button(composite, SWT.NONE);
		browseWildflyBttn.setText("...");
		browseWildflyBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent()
						.getActiveShell(), SWT.SAVE);
				String filePath = dialog.open();

				if (filePath != null) {
					wildflyText.setText(filePath);
				}
			}
		});
		// Fourth row of components
		lblApplicationName = new Label(composite, SWT.NONE);
		lblApplicationName.setToolTipText("");
		lblApplicationName.setText("APP_NAME:");

		appNameText = new Text(composite, SWT.BORDER);
		appNameText.setToolTipText("Specify the name of your application");
		appNameText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1));
		// End of WildFly related options

		// Filler Label
		new Label(composite, SWT.NONE);

		// Server Description label
		final Label ServerDescLbl = new Label(composite, SWT.BORDER | SWT.WRAP);
		// Spans all three columns and wraps, so the multi-line WildFly description fits under the
		// inputs.
		ServerDescLbl
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// Composite for OK , Cancel Button
		Composite composite2 = new Composite(shell, SWT.NONE);
		composite2.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite2.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false,
				false, 1, 1));

		Button okButton = new Button(composite2, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo text is recorded before any check runs. Any text other than TomCat
				// takes the WildFly branch.
				serverType = serverCombo.getText();
				if(serverCombo.getText().equals(ArchivePackage.TOMCAT_SERVER))
				{
					if (filelocText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell, TITLE,
								"File location cannot be empty");
						return;
					} else {
						fileLocation = filelocText.getText().trim();
						// Only checks that the path is an existing directory, not that it contains
						// a deploy.properties file.
						if (!new File(fileLocation).isDirectory()) {
							MessageDialog.openError(shell, TITLE,
									"File location has to be a directory");
							return;
						}
					}
				} else {
					if(wildflyText.getText().trim().isEmpty()) {
						MessageDialog.openError(shell, TITLE,
								"WildFly home directory should be specified");
						return;
					} else {
						// WildFly needs both an existing home directory and a non-blank
						// application name. The checks run in that order and stop at the first
						// failure.
						wildFly=wildflyText.getText().trim();
						// Check if it is a valid location
						if(!new File(wildFly).isDirectory()) {
							MessageDialog.openError(shell, TITLE,
									"WildFly home has to be a directory");
							return;
						}
						// Check if the application name is specified
						if(appNameText.getText().trim().isEmpty())
						{
							MessageDialog.openError(shell, TITLE,
									"Specify an app name to create configuration module");
							return;
						} else {
							appName=appNameText.getText().trim();
						}
					}
				}
				// Reached only after every check for the chosen server passes. Each failing check
				// shows an error and returns, keeping the dialog open for correction.
				result = true;
				shell.close();
			}
		});
		okButton.setText("OK");

		Button cancelButton = new Button(composite2, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel leaves the stored location fields as they were, so callers should read
				// them only when open() returned true.
				result = false;
				shell.close();
			}
		});
		cancelButton.setText("Cancel");

		serverCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The two layouts are asymmetric: for WildFly the TomCat row is disabled but stays
				// visible, while for TomCat the WildFly rows are hidden outright.
				if(serverCombo.getText().equals(ArchivePackage.TOMCAT_SERVER)) {
					lblFileLoc.setEnabled(true);
					filelocText.setEnabled(true);
					fileLocBttn.setEnabled(true);
					appNameText.setVisible(false);
					lblApplicationName.setVisible(false);
					wildflyText.setVisible(false);
					WildflyHomelbl.setVisible(false);
					browseWildflyBttn.setVisible(false);
					ServerDescLbl.setText("The specified deploy.properties file location will be generated into " +
							"the <PreResources> element in /META-INF/context.xml of the packaged WAR");
				} else {
					lblFileLoc.setEnabled(false);
					filelocText.setEnabled(false);
					fileLocBttn.setEnabled(false);
					lblApplicationName.setVisible(true);
					appNameText.setVisible(true);
					WildflyHomelbl.setVisible(true);
					wildflyText.setVisible(true);
					browseWildflyBttn.setVisible(true);
					ServerDescLbl.setText("The deploy.properties file will be copied to the following directory structure:"
							+ "\n{$WILDFLY_HOME}/modules/com/{$APP_NAME}/configuration/main.\n\nThe generated WAR will contain the "
							+ "<dependencies> element in /WEB-INF/jboss-deployment-structure.xml");
				}
			}
		});
		// Makes TomCat the default selection. The modify listener is attached just above so that
		// it exists before this selection is made.
		serverCombo.select(0);
	}

	/**
	 * Meaningful only after open() returned true. serverType holds the combo text chosen when OK
	 * was last pressed.
	 */
	public String getServerName() {
		return serverType;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public String getWildFlyHome() {
		return wildFly;
	}
	public String getAppName() {
		return appName;
	}
}
