/*
 * Shows a modal window that reads a .dcb properties file, groups its sorted keys by the text
 * before the first hyphen into one table row per file, and lets the user pick one row, or several
 * when built with SWT.MULTI. The constructor builds every widget and wires the listeners. It then
 * loads the last stored .dcb path, or failing that a .dcb beside the last created data file.
 * loadDCBProperties refills the table whenever the path or the filter text changes. OpenDialog
 * blocks until OK, Cancel, a double-click or closing disposes the shell, after which callers read
 * the results that selectFile filled in.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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

@SuppressWarnings("restriction")
public class DCBLookUpDialog extends Dialog {

	static String DCB_TITLE = "DCB LookUp";
	static String FILTER_DESC = "type filter text";
	/**
	 * Set by selectFile in single mode to the full path of the chosen file; null after Cancel or
	 * closing the window.
	 */
	String _dcbFile = null;
	private Button okBttn;
	Shell dcbShell;
	private Text dcbFileText;
	Font monoCourier12;	
	/**
	 * dcbFile is the .dcb read last and dcbFolder its parent; selectFile builds every result path
	 * against dcbFolder.
	 */
	File dcbFile;
	File dcbFolder;
	private Combo filterText;
	private Table fileTable;
	/**
	 * Names in dcbFolder, used by selectFile to swap in the on-disk spelling of a chosen name.
	 */
	String[] dcbFileList;
	String dsnPath;         //full DCB/ VSQL/ VDB path
	String dsnName;         //name only for History use
	/**
	 * Filled only in multi-select mode with each chosen row's item data, the bare name without any
	 * VDB: or VSQL: prefix.
	 */
	ArrayList<String> selectedDsn = new ArrayList<String>();
	
    boolean retval;
	public static String STORE_DCB_LOOKUP = "STORE_DCBLOOKUP";
	public static String DCB_LOOKUP_FILESEL = "DCBLOOKUP_FILESEL";  // store filter history
	
	IPreferenceStore store;
	URLClassLoader createClassLoader;
	/**
	 * Combo text just before the latest edit, set by the verify listener and read by the modify
	 * listener to skip the edit that replaces the placeholder.
	 */
	String lastVal = FILTER_DESC;
	Properties properties;
	boolean multiSelect = false;
	
	/**
	 * Comma-separated filter picks loaded from DCB_LOOKUP_FILESEL; selHistoryCnt counts the
	 * entries loaded at start.
	 */
	String selHistory = ""; 
	int selHistoryCnt = 0;
	
	public String getDCBFile() {
        return _dcbFile;
    }
	public String getDsnPath() {
	    return dsnPath;
	}
	public String getDsnName() {
	    return dsnName;
	}
	
	/**
	 * style is added to the table's style bits, so SWT.MULTI also lets several rows be selected;
	 * VDBOnly keeps only rows whose proto attribute marks them VDB.
	 */
	public DCBLookUpDialog(int style, boolean VDBOnly) {
		super(Display.getCurrent().getActiveShell(),SWT.NONE);
		
		store = CobolPlugin.getDefault().getPreferenceStore();

		if (style == SWT.MULTI)  // org SWT.SINGLE=4,  SWT.MULTI=2,
			multiSelect = true;
		
		
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200, 600);
		dcbShell.setText(DCB_TITLE);
		// This GridLayout replaces the FillLayout set above, stacking the three children
		// vertically.
		dcbShell.setLayout(new GridLayout(1, false));
		monoCourier12 = new Font(dcbShell.getDisplay(),"COURIER",12,SWT.NORMAL); 
				
		Group grpDcbFileLocation = new Group(dcbShell, SWT.NONE);
		grpDcbFileLocation.setLayout(new GridLayout(2, false));
		GridData gd_grpDcbFileLocation = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_grpDcbFileLocation.heightHint = 43;
		grpDcbFileLocation.setLayoutData(gd_grpDcbFileLocation);
		grpDcbFileLocation.setText("DCB File Location:");
		
		dcbFileText = new Text(grpDcbFileLocation, SWT.BORDER);
		dcbFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dcbFileText.setEditable(false);
		Button bttnBrowse = new Button(grpDcbFileLocation, SWT.NONE);
		bttnBrowse.setText("...");
		
		Group grpFileSelection = new Group(dcbShell, SWT.NONE);
		grpFileSelection.setLayout(new GridLayout(1, false));
		grpFileSelection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFileSelection.setText("File Selection:");
			
		//load MRUS
		filterText = new Combo(grpFileSelection, SWT.BORDER);
		GridData gd_filterText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		filterText.setLayoutData(gd_filterText);
		filterText.setText(FILTER_DESC);
		// Each comma-separated stored entry becomes a drop-down choice, e.g. "CUST,ORDERS" adds
		// two items and sets selHistoryCnt to 2.
		selHistory = store.getString(DCB_LOOKUP_FILESEL);
		if (!selHistory.isEmpty()) {
			String[] historyList = selHistory.split(",");
        	for (String selStr : historyList) {
        		filterText.add(selStr);
        		selHistoryCnt++;
        	}	
		}

		// The placeholder is cleared on focus and restored when the field is left empty, so it is
		// not used as filter text.
		filterText.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent fe) {
				
				if (filterText.getText().isEmpty())
					filterText.setText(FILTER_DESC);				
			}
			
			@Override
			public void focusGained(FocusEvent fe) {
				
				if (filterText.getText().equals(FILTER_DESC))
					filterText.setText("");				
			}
		});
		
		// Typed or pasted text is upper-cased before it lands, except the placeholder itself.
		filterText.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent ve) {
				
				lastVal = filterText.getText();
				if (ve.text.equalsIgnoreCase(FILTER_DESC))
					return;
				
				ve.text = ve.text.toUpperCase();
			}
		});
		
		// Each real edit reloads the table from the path shown in dcbFileText using the new
		// filter; an edit that starts from or ends at the placeholder does nothing.
		filterText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent me) {
				
				if (lastVal.equalsIgnoreCase(FILTER_DESC))
					return;
				if (!filterText.getText().equalsIgnoreCase(FILTER_DESC)) {
					fileTable.removeAll();
					loadDCBProperties(dcbFileText.getText(), VDBOnly);
				}					
			}
		});

		this.fileTable = new Table(grpFileSelection, SWT.BORDER | SWT.FULL_SELECTION | style);		
		
     	fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileTable.setFont(monoCourier12);
		// popup Font selection
		final Menu rclickmenu = new Menu(fileTable);
        fileTable.setMenu(rclickmenu);
        MenuItem mntmFontSelect = new MenuItem(rclickmenu, SWT.NONE);
        mntmFontSelect.setText("Select Table Font...");
        mntmFontSelect.addListener(SWT.Selection, fontListener);
				
		TableColumn tblclmnFile = new TableColumn(fileTable, SWT.NONE);
		tblclmnFile.setText("File");
		tblclmnFile.setWidth(250);
		
		TableColumn tblclmnDefinition = new TableColumn(fileTable, SWT.NONE);
		tblclmnDefinition.setWidth(950);
		tblclmnDefinition.setText("DCB Attributes");
		Composite composite = new Composite(dcbShell, SWT.NONE);
		// With no layout, the buttons below sit at fixed pixel positions inside this strip.
		composite.setLayout(null);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite.heightHint = 35;
		composite.setLayoutData(gd_composite);
		
		okBttn = new Button(composite, SWT.NONE);
		okBttn.setBounds(550, 0, 75, 25);
		okBttn.setText("OK");
		// OK stays disabled until a load puts at least one row in the table.
		okBttn.setEnabled(false);
		Button bttnCancel = new Button(composite, SWT.NONE);
		bttnCancel.setBounds(630, 0, 75, 25);
		bttnCancel.setText("Cancel");
		
		okBttn.addListener(SWT.MouseDown, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				// If no row is selected, the message is shown and the handler returns without
				// disposing, so the loop in OpenDialog keeps running.
				retval = true;
				// must select file
				if (fileTable.getSelectionCount() == 0) {
					MessageDialog.openInformation(null, DCB_TITLE, "Please select a file");
					return;
				}
				selectFile();				
				dcbShell.dispose();
			}

		});
		
		bttnCancel.addListener(SWT.MouseDown, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				retval = false;
				_dcbFile = null;
				dcbShell.dispose();
				
			}
		});
		
		// Closing with the window button counts as a cancel.
		dcbShell.addShellListener(new ShellAdapter() {
		    public void shellClosed(ShellEvent e) {
		    	retval = false;
				_dcbFile = null;		    	
		    }
		});
		
		bttnBrowse.addListener(SWT.MouseDown, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dialog.setText("Select .dcb File");
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]{"*.dcb"});
				String selFile = dialog.open();
				if (selFile == null || selFile.isEmpty())
					return;
				
				// The picked path is stored before loading, so it is remembered even if reading it
				// fails; on success the first row is preselected.
				store.setValue(STORE_DCB_LOOKUP, selFile);
				fileTable.removeAll();
				dcbFileText.setText(selFile);
				if (loadDCBProperties(selFile, VDBOnly)) {
					if (fileTable.getItemCount() > 0) {
						okBttn.setEnabled(true);
						fileTable.setSelection(0);
					}
					else
						okBttn.setEnabled(false);
				}
			}
		});
		
		fileTable.addListener(SWT.MouseDoubleClick, new Listener() {
			
			@Override
			public void handleEvent(Event event) {

				// A double-click below the last row hits no item and is ignored; otherwise the row
				// is chosen exactly as OK would choose it.
				TableItem hit = fileTable.getItem(new Point(event.x, event.y));
				if (hit == null)
					return;
				fileTable.setSelection(hit);
				retval = true;
				selectFile();				
				dcbShell.dispose();
			}

		});
		
		//load stored name if any
		String lastFile = store.getString(STORE_DCB_LOOKUP);
		// The stored path is shown only if it loads; otherwise the fallback below is tried.
		if (!lastFile.isEmpty() && loadDCBProperties(lastFile, VDBOnly)) {
			dcbFileText.setText(lastFile);
			if (fileTable.getItemCount() > 0) {
				okBttn.setEnabled(true);
				fileTable.setSelection(0);
			}
			else
				okBttn.setEnabled(false);
		} else {
			// fall back to the .dcb beside the last created data file
			String csDatafile = store.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE);
			if (csDatafile != null && !csDatafile.isEmpty()) {
				// Replaces the data file's name with ".dcb" in the same folder, e.g.
				// /work/data/cust.dat gives /work/data/.dcb.
				String dcbFileName = new Path(csDatafile).removeLastSegments(1).append(".dcb").toOSString();
				dcbFileText.setText(dcbFileName);
				if (loadDCBProperties(dcbFileName, VDBOnly)) {
		 			// This fallback path is stored only after it loads successfully.
		 			store.setValue(STORE_DCB_LOOKUP, dcbFileName);
					if (fileTable.getItemCount() > 0) {
						okBttn.setEnabled(true);
						fileTable.setSelection(0);
					}
				    else
						okBttn.setEnabled(false);
				 }
	        }
		}
	}
	
	public Properties getDCBProperties() { return properties; }

	/**
	 * The class loader of the runtime classes that the caller works with (the Transform dialog
	 * hands in the record editor's). The dialog itself reads the .dcb file directly.
	 */
	public void setCreateClassLoader(URLClassLoader classLoader) { createClassLoader = classLoader; }

	public ArrayList<String> getSelectedFiles() { return selectedDsn; }  // Multiple selection

	/**
	 * Copies the table selection into the result fields. Multi mode adds each row's item data to
	 * selectedDsn. Single mode reads the shown name, strips any VDB: or VSQL: prefix into dsnName,
	 * builds dsnPath against dcbFolder, and may prepend dsnName to the filter history.
	 */
	private void selectFile() {

		if (fileTable.getSelectionCount() < 1) return;
		
		if (multiSelect) {
			for (TableItem si : fileTable.getSelection())
				selectedDsn.add((String) si.getData());			
		} else {
			_dcbFile = fileTable.getSelection()[0].getText(0);
		
			// For example "VDB:CUST" gives dsnName CUST and dsnPath <dcbFolder>/CUST.
			if (_dcbFile.startsWith("VDB") || _dcbFile.startsWith("VSQL")) {  // strip "VDB: or VSQL:"
				dsnName = _dcbFile.substring(_dcbFile.indexOf(':')+1);		
				if (_dcbFile.startsWith("VDB"))
					dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName;
				else
					dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + dsnName; 
			} else {
				dsnName = _dcbFile;
				// A case-insensitive match against the folder listing swaps in the on-disk
				// spelling, e.g. name CUST.DAT with a file cust.dat on disk gives cust.dat, which
				// is then joined to the folder path.
				for (String fName : dcbFileList)
					if (fName.equalsIgnoreCase(_dcbFile)) {
						_dcbFile =  fName;
						break;
					}
				_dcbFile =  dcbFolder.getAbsolutePath() + File.separatorChar + _dcbFile;
				dsnPath = _dcbFile;
			}
					
			// contains is a substring test, so a name already inside any stored text is not added
			// again. When selHistoryCnt is 15, everything after the last comma is cut before
			// storing; putValue writes without sending a property change event.
			if (!selHistory.contains(dsnName)) {   //dsn or tag+dsn
				selHistory = dsnName + "," + selHistory;
				if (selHistoryCnt == 15) {   	// remove last entry from store
					String strhst = selHistory;
					String truncHst = strhst.substring(0, strhst.lastIndexOf(','));
					store.putValue(DCB_LOOKUP_FILESEL, truncHst);
				} else 	
					store.putValue(DCB_LOOKUP_FILESEL, selHistory);
			}
		}
	}

	/**
	 * Opens the path passed in selectedFolder as a Properties file and adds one table row per key
	 * prefix; callers empty the table first. Returns false if the path has no parent or the file
	 * is missing, and after showing an error for any other read failure. Returns true otherwise,
	 * including for an empty file that adds no rows.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean loadDCBProperties(String selectedFolder, boolean vdbOnly) {
		
		dcbFile = new File(selectedFolder);
		dcbFolder = dcbFile.getParentFile();
		if (dcbFolder == null)
			return false;
		dcbFileList = dcbFolder.list();
		
		properties = new Properties();
         
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(dcbFile);
			properties.load(fs);
			fs.close();
		} catch (FileNotFoundException fe) { 
			return false;
		} catch (Exception e) { 
			ECErrorDialog.openError(DCB_TITLE, "loadDCBProperties:", e);
			return false;
		}
		
		Enumeration<Object> keys = properties.keys();
		// An empty file still counts as a successful load with zero rows, which leaves OK
		// disabled.
		if (!keys.hasMoreElements()) return true;
		
		List keylist = Collections.list(keys);
		// Sorting makes all keys of one file, named like CUST-recsize, adjacent, so each group can
		// be built as a single row.
		Collections.sort(keylist);
		//use sorted keyset
		TableItem dcbItem = null;
		String[] curLine = new String[2];

		String curAttrs = "";
		String curFile = "";
		String filterStr = filterText.getText();
		
		if (filterStr.equals(FILTER_DESC))
			filterStr = "";
				
		// Repainting is paused while rows are added and removed, and must be turned back on before
		// returning.
		fileTable.setRedraw(false);
		for (Object ob : keylist) {
						
			String okey = (String)ob;
			
			// Only keys that sort strictly after the filter in case-sensitive String order are
			// kept: with filter CUST, the key CUST-proto is kept because it is longer, while
			// BANK-proto is skipped.
			if (okey.compareTo(filterStr) <= 0)
				continue;
			
			// Splits at the first hyphen only, e.g. "CUST-rec-len" gives "CUST" and "rec-len".
			String[] subKey = okey.split("-", 2);		
			// A new prefix finishes the previous row. A row with a relate= attribute is removed,
			// and in vdbOnly mode a row not marked VDB: is also removed. Any other row gets its
			// attribute text. A new row is then started with the prefix both shown and stored as
			// item data.
			if (!subKey[0].equals(curFile)) {   // new file or default
				// flush prev attr
				if (dcbItem != null) {
					if (curAttrs.contains("relate="))  // entries with a relate attribute are dropped
						dcbItem.dispose();
					else if (vdbOnly) {
						if (dcbItem.getText(0).contains("VDB:"))
							dcbItem.setText(1, curAttrs);
						else
							dcbItem.dispose();
					} else
						dcbItem.setText(1, curAttrs);
					curAttrs = "";
				}
				
				dcbItem = new TableItem(fileTable, SWT.NONE);
				curFile = subKey[0];
				dcbItem.setText(0, curFile);
				dcbItem.setData(subKey[0]);
			} 
			
			// A proto value containing VDB or VSQL prefixes the shown name; VDB is tested first,
			// so a value containing both is marked VDB:.
			if (subKey[1].equals("proto")) {  // mark as vdb or sql
				if (properties.getProperty(okey).contains("VDB"))
				    dcbItem.setText(0,"VDB:"+curFile);
				else if (properties.getProperty(okey).contains("VSQL")) 
					dcbItem.setText(0,"VSQL:"+curFile); 	
			}	
		// add vdb internal or sql attrs to curAttrs
			curAttrs += subKey[1] +"="+properties.getProperty(okey) + "   ";
		}
		// The loop never flushes the last group, so the same relate= and vdbOnly filtering is
		// applied to it here.
		if (dcbItem != null) {
			if (vdbOnly) {
				// The last row is checked here for a "relate=" attribute. Earlier rows are checked
				// when they are flushed in the loop.
				if (dcbItem.getText(0).contains("VDB:")) {  // entries with a relate attribute are dropped
					if 	(curAttrs.contains("relate="))
						dcbItem.dispose();
					else    
						dcbItem.setText(1, curAttrs);
				}
				else
					dcbItem.dispose();
			} else {
				if 	(curAttrs.contains("relate="))
					dcbItem.dispose();
				else
					dcbItem.setText(1, curAttrs);
			}
		}
		fileTable.setRedraw(true);
		return true;
	}	
	
	
	/**
	 * Opens the shell and runs a nested event loop until a listener disposes it, then returns
	 * retval: true after OK or a double-click, false after Cancel or closing. The result getters
	 * should be read after this returns.
	 */
	public boolean OpenDialog() {
		
		dcbShell.open();

		Shell parent = getParent();
		Display display = parent.getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return retval;
	}
	
	// table font selection
	Listener fontListener = new Listener() {
		@Override
		public void handleEvent(Event e) {

			final Display display = Display.getCurrent();
			FontDialog fontDialog = new FontDialog(display.getActiveShell(), SWT.NONE);
			fontDialog.setText("Table Font Selection:- [Color Selection Ignored]");
			fontDialog.setRGB(new RGB(0,0,0));
			FontData f0 = new FontData("Courier", 10, SWT.NORMAL);
			FontData[] fdinput = new FontData[1];
			fdinput[0] = f0;
			fontDialog.setFontList(fdinput);          // List of 1 courier
			FontData fd = fontDialog.open();           // returns one courier"fd"
			if (fd != null) {
				fileTable.setFont(new Font(display,fd));
			}
		}
	};
}
