/*
 * Shows a modal window that lists the entries of a chosen .dcb properties file and lets the user
 * pick one, leaving its resolved name and path in fields. The constructor builds the widgets,
 * wires the listeners, and reloads the last .dcb path kept in the plugin preference store. The
 * browse button stores a new path and refills the table through loadDCBProperties, which also
 * records the folder and its listing. OK or a double-click calls selectFile, which turns the
 * selected row into _dcbFile, dsnName and dsnPath before the shell is disposed. OpenDialog then
 * blocks in an event loop until disposal and reports whether a choice was made.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DCBLookUpDialog extends Dialog {
	static String DCB_TITLE = "DCB LookUp";
	
	private Button okBttn;
	private Text dcbFileText;
	private Table fileTable;

	/**
	 * Selected entry: an absolute path for plain rows, or the row text with its VDB:/VSQL: prefix
	 * for the other rows; null after Cancel or a window close.
	 */
	String _dcbFile = null;
	Shell dcbShell;
	Font monoCourier12;
	/**
	 * Set by loadDCBProperties: the .dcb file, its parent folder, and that folder's names, which
	 * selectFile uses to recover a file name's on-disk case.
	 */
	File dcbFile;
	File dcbFolder;
	String[] dcbFileList;
	
	/**
	 * Set by selectFile: dsnName is the entry name without any VDB:/VSQL: prefix, and dsnPath is
	 * that name qualified by the folder.
	 */
	String dsnPath;
	String dsnName;
	
	/**
	 * True only when the window closed through OK or a table double-click; OpenDialog returns it.
	 */
	boolean retval;
	
	/**
	 * Preference key under which the last chosen .dcb path is kept between openings of the dialog.
	 */
	static String STORE_DCB_LOOKUP = "STORE_DCBLOOKUP";
	
	IPreferenceStore store;
	
	/**
	 * Context-menu action on the table: it opens a font dialog preset to Courier 10 and applies
	 * the chosen face and size to the table; any colour picked is not used.
	 */
	Listener fontListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			FontDialog fDialog = new FontDialog(Display.getCurrent().getActiveShell(), SWT.NULL);
			fDialog.setText("Table Font Selection:- [Color Selection Ignored]");
			RGB rgb = new RGB(0,0,0);
			fDialog.setRGB(rgb);
			FontData fd = new FontData("Courier", 10, SWT.NULL);
			fDialog.setFontList(new FontData[] { fd });
			FontData font = fDialog.open();
			if (font != null) {
				fileTable.setFont(new Font(Display.getCurrent(), font));
			}
		}		
	};
	
	public DCBLookUpDialog() {
		super(Display.getCurrent().getActiveShell(), SWT.NULL);
				
		// The window is a separate application-modal shell; the Dialog superclass supplies only
		// the parent, whose display drives the loop in OpenDialog.
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200, 600);
		dcbShell.setText(DCB_TITLE);
		// This GridLayout replaces the FillLayout set above, so the three children stack in one
		// column: location group, table group, button bar.
		dcbShell.setLayout(new GridLayout(1, false));

		monoCourier12 = new Font(dcbShell.getDisplay(),"COURIER",12,SWT.NORMAL);
	
		Group inputGroup = new Group(dcbShell, SWT.NONE);
		inputGroup.setLayout(new GridLayout(2, false));
		GridData gd_inputGroup = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_inputGroup.heightHint = 43;
		inputGroup.setLayoutData(gd_inputGroup);
		inputGroup.setText("DCB File Location:");
	
		dcbFileText = new Text(inputGroup, SWT.BORDER);
		dcbFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The path can only come from the browse button, which keeps the field, the preference and
		// the table in step.
		dcbFileText.setEditable(false);
	
		Button fileBrowseBttn = new Button(inputGroup, SWT.NONE);
		fileBrowseBttn.setText("...");
	
		Group grpFileSelection = new Group(dcbShell, SWT.NONE);
		grpFileSelection.setLayout(new GridLayout(1, false));
		grpFileSelection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFileSelection.setText("File Selection:");
		
		fileTable = new Table(grpFileSelection, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileTable.setFont(monoCourier12);

		Menu fontMenu = new Menu (fileTable);
		fileTable.setMenu (fontMenu);
		MenuItem fMenuItem = new MenuItem (fontMenu, SWT.NONE);
		fMenuItem.setText ("Select Table Font...");
		fMenuItem.addListener (SWT.Selection, fontListener);
		
		TableColumn fileColumn = new TableColumn(fileTable, SWT.NONE);
		fileColumn.setText("File");
		fileColumn.setWidth(250);

		TableColumn tblclmnLRECLRECFM = new TableColumn(fileTable, SWT.NONE);
		tblclmnLRECLRECFM.setWidth(950);
		tblclmnLRECLRECFM.setText("DCB Attributes");
		
		Composite buttonBar = new Composite(dcbShell, SWT.NONE);
		// With a null layout the buttons are placed by absolute bounds: OK at x 550 and Cancel at
		// x 630, each 75 by 25 pixels.
		buttonBar.setLayout(null);
		GridData gd_buttonBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_buttonBar.heightHint = 35;
		buttonBar.setLayoutData(gd_buttonBar);
		
		okBttn = new Button(buttonBar, SWT.NONE);
		okBttn.setBounds(550, 0, 75, 25);
		okBttn.setText("OK");
		// OK is enabled only after a load yields rows and row 0 is selected, which is the
		// selection that selectFile reads.
		okBttn.setEnabled(false);
		okBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// retval is set before dispose because dispose ends the loop in OpenDialog, which
				// then returns retval.
				retval = true;
				selectFile();
				dcbShell.dispose();
			}
		});
	
		Button cancelBttn = new Button(buttonBar, SWT.NONE);
		cancelBttn.setBounds(630, 0, 75, 25);
		cancelBttn.setText("Cancel");
			cancelBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				retval = false;
				_dcbFile = null;
				dcbShell.dispose();
			}
		});

		// Closing from the title bar counts as a cancel.
		dcbShell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				retval = false;
				_dcbFile = null;
			}
		});		
		
		fileBrowseBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				FileDialog fDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				fDialog.setText("Select .dcb File");
				fDialog.setFilterPath(null);
				fDialog.setFilterExtensions(new String[] {"*.dcb"});
				String fName = fDialog.open();
				if (fName != null && !fName.isEmpty()) {
					// The path is stored before loading, so it is remembered even if the file then
					// fails to load.
					store.setValue(STORE_DCB_LOOKUP, fName);
					// Rows are cleared and OK is disabled first, so a failed load leaves an empty
					// table with OK off.
					fileTable.removeAll();
					okBttn.setEnabled(false);
					dcbFileText.setText(fName);
					if (loadDCBProperties(fName) == true) {
						if (fileTable.getItemCount() > 0) {
							okBttn.setEnabled(true);
							fileTable.setSelection(0);
						} else
							okBttn.setEnabled(false);
					}
				}
			}
		});
		
		fileTable.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only a double-click on an actual row makes a choice; a click on empty table area
				// gives null and is ignored.
				TableItem hit = fileTable.getItem(new Point(event.x, event.y));
				if (hit == null)
					return;
				fileTable.setSelection(hit);
				retval = true;
				selectFile();
				dcbShell.dispose();
			}			
		});
		
		/*
		 * if ".dcb" file location present in store load it.
		 */

		store = CobolPlugin.getDefault().getPreferenceStore();
		// getString yields an empty string for a key that was never set, so the first run skips
		// the reload.
		String instore = store.getString(STORE_DCB_LOOKUP);
		if (!instore.isEmpty()) {
			// Unlike the browse path, here the text field is filled only when the load succeeds.
			if (loadDCBProperties(instore) == true) {
				dcbFileText.setText(instore);
				if (fileTable.getItemCount() > 0) {
					okBttn.setEnabled(true);
					fileTable.setSelection(0);
				} else
					okBttn.setEnabled(false);
			}
		}
	}

	/**
	 * Reads column 0 of the first selected row. For VDB:/VSQL: rows the text up to the colon is
	 * cut off, so VDB:CUSTFILE gives dsnName CUSTFILE and dsnPath <folder>/CUSTFILE. Other rows
	 * are matched case-insensitively against the folder listing to get the real spelling, so row
	 * cust.dat with CUST.DAT on disk gives _dcbFile and dsnPath <folder>/CUST.DAT, while dsnName
	 * stays cust.dat.
	 */
	private void selectFile() {
		_dcbFile = fileTable.getSelection()[0].getText(0);
		if (_dcbFile.startsWith("VDB") || _dcbFile.startsWith("VSQL")) {
			dsnName = _dcbFile.substring(_dcbFile.indexOf(':') + 1);
			if (_dcbFile.startsWith("VDB"))
				dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
			else
				dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
		} else {
			dsnName = _dcbFile;
			for (String str:dcbFileList) {
				if (str.equalsIgnoreCase(_dcbFile)) {
					_dcbFile = str;
					break;
				}
			}
		
			_dcbFile = dcbFolder.getAbsolutePath() + File.separatorChar + _dcbFile;
			dsnPath = _dcbFile;
		}
	}

	/**
	 * Fills the table from a .dcb properties file whose keys have the form name-attribute. Sorting
	 * puts all attributes of one name next to each other, and each run of equal names becomes one
	 * row: the name in column 0 and attr=value pairs separated by three spaces in column 1. For
	 * example, CUST-lrecl=80 and CUST-recfm=FB give row CUST with lrecl=80   recfm=FB. Returns
	 * false only when reading the file throws, after the error is shown.
	 */
	private boolean loadDCBProperties(String fName) {
		dcbFile = new File(fName);
		dcbFolder = dcbFile.getParentFile();
		dcbFileList = dcbFolder.list();
		Properties dcbProps = new Properties();
		try {
			FileInputStream fis = new FileInputStream(dcbFile);
			dcbProps.load(fis);
			fis.close();
		} catch (Exception e) {
			ECErrorDialog.openError(DCB_TITLE, "loadDCBProperties:", e);
			return false;
		}
		Enumeration<Object> propsEnum = dcbProps.keys();
		if (propsEnum.hasMoreElements()) {
			List propsList = Collections.list(propsEnum);
			Collections.sort(propsList);
			String name = "";
			String attrs = "";	
			TableItem item = null;
			String[] elements = new String[2];
			for (Object obj:propsList) {
				// The key is split at its first hyphen only, so an attribute part may itself
				// contain hyphens.
				elements = obj.toString().split("-", 2);
				if (!elements[0].equals(name)) {
					// When a new name begins, the previous row is finished: it is removed if its
					// attributes include a relate entry, so only entries without one can be
					// picked.
					if (item != null) {
						//elements[0] contains filename
						//elements[1] contains attribute name
						if (attrs.contains("relate="))
							item.dispose();
						else
							item.setText(1, attrs);
						attrs = "";
					}
					item = new TableItem(fileTable, SWT.NONE);
					name = elements[0];
					item.setText(0, name);
				}
				// A proto value containing VDB or VSQL marks the row with that prefix, which
				// selectFile strips again; VDB is tested first.
				if (elements[1].equals("proto")) {
					if (dcbProps.getProperty(obj.toString()).contains("VDB"))
						item.setText(0, "VDB:" + name);
					else if (dcbProps.getProperty(obj.toString()).contains("VSQL"))
						item.setText(0, "VSQL:" + name);
				}
				attrs += elements[1] + "=" + dcbProps.getProperty(obj.toString()) + "   ";
			}
			// No later name closes the last row, so the same relate rule is applied to it here.
			if (item != null) {
				if (attrs.contains("relate="))
					item.dispose();
				else
					item.setText(1, attrs);
			}
		}
		// An empty file also returns true, which leaves the table empty so the callers keep OK
		// disabled.
		return true;
	}

	/**
	 * Runs the SWT event loop of the parent's display until OK, Cancel, a double-click or the
	 * close box disposes the shell, then returns retval.
	 */
	public boolean OpenDialog() {
		dcbShell.open();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return retval;
	}
	
}
