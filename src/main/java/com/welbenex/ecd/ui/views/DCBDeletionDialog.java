/*
 * Shows a modal window that lists the entries of a chosen .dcb properties file and deletes the
 * selected ones through a class passed in at construction and reached only by reflection. The
 * constructor looks up that class's no-argument unlockDCB and deleteDCB methods, builds the
 * widgets and wires the listeners. The browse button fills the table through loadDCBProperties,
 * which also records the folder and its listing. The Delete button runs deleteFile on the current
 * selection and then reloads the whole table from the path in the text field. OpenDialog blocks
 * until the window is closed.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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

public class DCBDeletionDialog extends Dialog implements ICobolRuntime {
	static String DCB_TITLE = "DCB Deletion";
	
	private Button delBttn;
	private Button dataFileBttn;
	private Text dcbFileText;
	private Table fileTable;

	Shell dcbShell;
	Font monoCourier12;
	File dcbFile;
	File dcbFolder;
	String[] dcbFileList;
	
	
	String dsnPath;
	String dsnName;
	
	/**
	 * Class supplied by the caller; besides the two methods found in the constructor, deleteFile
	 * needs it to have a public (String, String, boolean) constructor.
	 */
	Class<?> dcbClass = null;
	
	/**
	 * The object most recently built by deleteFile, and the two methods invoked on it: unlock
	 * first, then delete.
	 */
	Object _DCBObject;
	Method _DCB_unlockDCB, _DCB_deleteDCB;
	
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
	
	/**
	 * Names of indexed VDB entries without a relate attribute that were deleted in the current
	 * deleteFile run; the list is rebuilt on each call and used to find entries that relate to
	 * them.
	 */
	ArrayList<String> vdbIndexedList;
	
	/**
	 * If either method is missing, the error is shown and the constructor returns before any shell
	 * or widget is built.
	 */
	public DCBDeletionDialog(Class<?> clsDCB) {
		super(Display.getCurrent().getActiveShell(), SWT.NULL);
		dcbClass = clsDCB;
		
		try {
			_DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
			_DCB_deleteDCB = dcbClass.getMethod("deleteDCB");
		} catch (Exception e) {
			ECErrorDialog.openError(DCB_TITLE, "Initialization Failure", e);
			return;
		}
		
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200, 600);
		dcbShell.setText(DCB_TITLE);
		// This GridLayout replaces the FillLayout and stacks the location group, the table group,
		// the data-file check box and the button bar in one column.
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
		dcbFileText.setEditable(false);
	
		Button fileBrowseBttn = new Button(inputGroup, SWT.NONE);
		fileBrowseBttn.setText("...");
	
		Group grpFileSelection = new Group(dcbShell, SWT.NONE);
		grpFileSelection.setLayout(new GridLayout(1, false));
		grpFileSelection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFileSelection.setText("File Selection:");
		
		// When checked, deleteFile also removes the data file of each plain (non-VDB/VSQL) entry
		// together with its index file.
		dataFileBttn = new Button(dcbShell, SWT.CHECK);
		dataFileBttn.setText("Delete Datafile/s");
		dataFileBttn.setSelection(false);
		
		// Multi-selection lets one Delete press handle every selected row.
		fileTable = new Table(grpFileSelection, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileTable.setFont(monoCourier12);

		Menu fontMenu = new Menu (fileTable);
		fileTable.setMenu (fontMenu);
		MenuItem fileMenuItem = new MenuItem (fontMenu, SWT.NONE);
		fileMenuItem.setText ("Select Table Font...");
		fileMenuItem.addListener (SWT.Selection, fontListener);
		
		TableColumn fileColumn = new TableColumn(fileTable, SWT.NONE);
		fileColumn.setText("File");
		fileColumn.setWidth(250);

		TableColumn tblclmnLRECLRECFM = new TableColumn(fileTable, SWT.NONE);
		tblclmnLRECLRECFM.setWidth(950);
		tblclmnLRECLRECFM.setText("DCB Attributes");
		
		Composite buttonBar = new Composite(dcbShell, SWT.NONE);
		// With a null layout the buttons are placed by absolute bounds: Delete at x 550 and Close
		// at x 630.
		buttonBar.setLayout(null);
		GridData gd_buttonBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_buttonBar.heightHint = 35;
		buttonBar.setLayoutData(gd_buttonBar);
		
		delBttn = new Button(buttonBar, SWT.NONE);
		delBttn.setBounds(550, 0, 75, 25);
		delBttn.setText("Delete");
		delBttn.setEnabled(false);
		delBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The table is cleared and reloaded from disk afterwards, so related rows deleted
				// in the second pass and rows left after a failure both show the file's current
				// state.
				deleteFile();
				fileTable.removeAll();
				if (loadDCBProperties(dcbFileText.getText()) == true) {
					if (fileTable.getItemCount() > 0) {
						delBttn.setEnabled(true);
						fileTable.setSelection(0);
					} else
						delBttn.setEnabled(false);
				}
			}
		});
	
		Button cancelBttn = new Button(buttonBar, SWT.NONE);
		cancelBttn.setBounds(630, 0, 75, 25);
		cancelBttn.setText("Close");
			// Close only disposes the shell; OpenDialog returns true regardless.
			cancelBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
			dcbShell.dispose();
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
					fileTable.removeAll();
					dcbFileText.setText(fName);
					if (loadDCBProperties(fName) == true) {
						if (fileTable.getItemCount() > 0) {
							delBttn.setEnabled(true);
							fileTable.setSelection(0);
						} else
							delBttn.setEnabled(false);
					}
				}
			}
		});
	}

	/**
	 * For each selected row, builds dcbClass with (name, path, true) and calls unlockDCB and then
	 * deleteDCB. VDB:/VSQL: rows use the name after the colon and <folder>/name. Other rows get
	 * their on-disk spelling from the folder listing, so cust.dat with CUST.DAT present gives path
	 * <folder>/CUST.DAT while the name stays cust.dat. A row whose deletion throws shows the error
	 * and keeps its table row.
	 */
	private void deleteFile() {
		
		vdbIndexedList = new ArrayList<>();
		for (TableItem item : fileTable.getSelection()) {
			dsnName = item.getText(0);
			if (dsnName.startsWith("VDB") || dsnName.startsWith("VSQL")) {
				dsnName = dsnName.substring(dsnName.indexOf(':') + 1);
				if (item.getText(0).startsWith("VDB"))
					dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
				else
					dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
				try {
					Constructor<?> ctor = dcbClass.getConstructor(String.class,String.class,boolean.class);
					_DCBObject = ctor.newInstance(dsnName, dsnPath, true);
					_DCB_unlockDCB.invoke(_DCBObject);
					_DCB_deleteDCB.invoke(_DCBObject);
					// remember indexed VDB files so that related entries can be removed as well
					if (item.getText(0).startsWith("VDB")) {
						// Only indexed VDB entries that carry no relate attribute are recorded;
						// the second pass deletes entries whose relate value names one of them.
						if (item.getText(1).contains("orient=INDEXED") && !item.getText(1).contains("relate=")) {
							vdbIndexedList.add(dsnName);
						}
					}
				} catch (Exception e) {
					ECErrorDialog.openError(DCB_TITLE, "Delete DCB Entry", e);
					continue;
				}
				
			} else {
				// Starting from the row text means a name not found in the folder listing keeps
				// its own spelling.
				dsnPath = dsnName;
				for (String str:dcbFileList) {
					if (str.equalsIgnoreCase(dsnName)) {
						dsnPath = str;
						break;
					}
				}
				dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnPath;
				try {
					Constructor<?> ctor = dcbClass.getConstructor(String.class,String.class,boolean.class);
					_DCBObject = ctor.newInstance(dsnName, dsnPath, true);
					_DCB_unlockDCB.invoke(_DCBObject);
					_DCB_deleteDCB.invoke(_DCBObject);
				} catch (Exception e) {
					ECErrorDialog.openError(DCB_TITLE, "Delete DCB Entry", e);
					continue;
				}
				// Delete of Data file if requested
				if (dataFileBttn.getSelection()) {
					File datafile = new File(dsnPath);
					if (datafile.isDirectory() == false) {
						if (datafile.exists()) {
							int pos;
							// The index file is found by replacing everything from the last dot of
							// the path, so <folder>/CUST.DAT gives <folder>/CUST.idx and
							// <folder>/CUST.vix. The folder listing is compared case-insensitively
							// and only the first match is deleted. A path with no dot skips this
							// search but still deletes the data file.
							if ((pos = dsnPath.lastIndexOf(".")) != -1) {
								String[] dirlist = datafile.getParentFile().list();
								String fileIDX = dsnPath.substring(0, pos) + ".idx";
								String fileVIX = dsnPath.substring(0, pos) + ".vix";
								for (String tmp : dirlist) {
									tmp = datafile.getParentFile().getAbsolutePath() + File.separatorChar + tmp;
									if (tmp.equalsIgnoreCase(fileIDX) || tmp.equalsIgnoreCase(fileVIX)) {
										try {
											Files.delete(Paths.get(tmp));
										} catch (IOException e) {
											// A failed delete is reported, and processing goes on
											// with the data file and the remaining rows.
											MessageDialog.openError(dcbShell, DCB_TITLE, "Unable to delete datafile:\n" + e.getMessage());
										}
										break;
									}
								}
							}
							try {
								Files.delete(Paths.get(dsnPath));
							} catch (IOException e) {
								MessageDialog.openError(dcbShell, DCB_TITLE, "Unable to delete datafile:\n" + e.getMessage());
							}
						} 
					}
				}
			}
			// Disposing the row here keeps it out of the related-entry pass below.
			item.dispose();
		}
		//once vdb files are deleted check for VROOT files and delete them as well
		if (vdbIndexedList.size() > 0) {
			// Scans the rows still in the table. For each VDB: row, column 1 is split on relate=,
			// and with exactly one occurrence the first space-separated word after it is the
			// related name. In the sample, relate=customer CLASSIFIER 1 gives customer; if
			// customer was deleted as an indexed VDB entry in this run, this entry is deleted too.
			for (TableItem item : fileTable.getItems()) {
				if (item.getText(0).startsWith("VDB:")) {
					String[] relList = item.getText(1).split("relate=");
					//date =10      index=3      orient=INDEXED             relate=customer CLASSIFIER 1                              CUSTOMER            vroot=-                 path=.
					if (relList.length == 2) {
						String[] relEntry = relList[1].split(" ");
						if (vdbIndexedList.contains(relEntry[0])) {
							dsnName = item.getText(0).substring(item.getText(0).indexOf(':') + 1);
							dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
							// These rows are not disposed here; the reload in the Delete listener
							// removes them from view. A failure is shown and the scan continues.
							try {
								Constructor<?> ctor = dcbClass.getConstructor(String.class, String.class, boolean.class);
								_DCBObject = ctor.newInstance(dsnName, dsnPath, true);
								_DCB_unlockDCB.invoke(_DCBObject);
								_DCB_deleteDCB.invoke(_DCBObject);
							} catch (Exception e) {
								ECErrorDialog.openError(DCB_TITLE, "Delete DCB Entry", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same grouping as the lookup dialog: sorted name-attribute keys become one row per
	 * name, column 1 holds attr=value pairs joined by three spaces, and a proto value containing
	 * VDB or VSQL adds that prefix to column 0. Rows with a relate attribute are kept here, so
	 * that the second pass in deleteFile can find them. Returns false only if reading the file
	 * throws.
	 */
	private boolean loadDCBProperties(String fName) {
		dcbFile = new File(fName);
		dcbFolder = dcbFile.getParentFile();
		// Used by deleteFile to recover the on-disk case of plain file names.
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
				// The key is split at its first hyphen only, so an attribute part may contain
				// hyphens.
				elements = obj.toString().split("-", 2);
				if (!elements[0].equals(name)) {
					if (item != null) {
						//elements[0] contains filename
						//elements[1] contains attribute name
						item.setText(1, attrs);
						attrs = "";
					}
					item = new TableItem(fileTable, SWT.NONE);
					name = elements[0];
					item.setText(0, name);
				}
				if (elements[1].equals("proto")) {
					if (dcbProps.getProperty(obj.toString()).contains("VDB"))
						item.setText(0, "VDB:" + name);
					else if (dcbProps.getProperty(obj.toString()).contains("VSQL"))
						item.setText(0, "VSQL:" + name);
				}
				attrs += elements[1] + "=" + dcbProps.getProperty(obj.toString()) + "   ";
			}
			// No later name closes the last row, so its attributes are written here.
			if (item != null) {
				item.setText(1, attrs);
			}
		}
		return true;
	}
	
	/**
	 * Runs the event loop until Close or the window's close box disposes the shell; the result is
	 * true in every case.
	 */
	public boolean OpenDialog() {
		dcbShell.open();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}
	
}
