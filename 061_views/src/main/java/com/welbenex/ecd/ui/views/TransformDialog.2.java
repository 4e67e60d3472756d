package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that transforms record data into an output dataset described by a
 * data control block (DCB).
 */
public class TransformDialog extends Dialog implements ICobolRuntime
{
	public static String			HEIRLOOM_TRANSFORM_PROFILE_DIR	= "HEIRLOOM_TRANSFORM_PROFILE_DIR";
	static String					ASCII_CHARSET					= "ISO-8859-1";
	static String					IBM_CHARSET						= "Cp1047";
	
	String							activeConnInfo					= "";
	
	
	
	RecordEditorView.DCBTYPE		outDcbType;
	Text							inputDcbText;
	
	
	Text							outDcbLoc;
	Label							readLabel, writeLabel, lblDupslabel, lblDupsfailed;
	
	Button							ebcBinaryCol;
	Button							exitBttn, startBttn, btnProf, btnProfLoad, appendBttn, batchInsertBttn;
	private Button					logBttn;
	private Text					activeConnText, logText;
	private Text					batchSize;
	private Button					logBrowseBttn;
	RecordEditorView				editorView;
	
	private Button					connBttn;
	
	private Button					rangeRadioBttn;
	private Button					countRadioBttn;
	private Button					allRadioBttn;
	private Button					btnStop;
	private Button					btnDataBroswe;
	private Text					datalocText;
	private String					datanameText;
	
	
	private Text					countText;
	private Text					fromText;
	private Text					toText;
	
	private Label					datalocLabel;
	
	/**
	 * These fields are static and therefore shared by every instance of the dialog.
	 */
	private static Text				recMin;
	private static Text				recMax;
	private static Text				recAvg;
	
	private Text					lenText;
	
	private Combo					orientationCmb;
	private Combo					recFormatCmb;
	
	private Combo					charsetCombo;
	
	private Combo					protocolCombo;
	private Text					editorText;
	private Text					tblNameText;
	private Label					lblTblName;
	int								xcursor				= 0;
	int								ycursor				= 0;
	TreeItem						primaryItem;
	TreeItem						alternateItem;
	Tree							keyTree;
	Tree							inputKeyTree;
	int								mouseButton			= 0;
	private Point[]					dcbEditSize;
	
	String							inDsnPath;
	String							profFileLoc;
	String							outDsnName;
	String							outDsnPath;
	boolean							ignoreEvent;
	
	
	private static final String[]	ORIENTATION_VALUES	= { "INDEXED", "NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL" };
	private static final String[]	RECFORMAT_VALUES	= { "F - Fixed", "V - Variable", "U - Unknown",
													"FB - Fixed block", "VB - Variable block",
													"FBS - Fixed Block Spanned", "VBS - Variable Block Spanned", "FBA - Fixed Block ASA",
													"VBA - Variable Block ASA" };
													
	static String					TRANSFORM_TITLE		= "Record Editor Transform";
													
	Shell							dcbShell;
	
	Class<?>						dcbClass			= null;
	Class<?>						dcbFactoryClass;
	Object							_DCBObject;
	
	Method							_DCB_setupDCBDB;
	Method							_DCB_unlockDCB, _DCB_getDatasetName, _DCB_exists, _DCB_toStringArray, _DCB_getAltKeyOffsets,
									_DCB_getAltKeyLengths, _DCB_getAltKeyDuplicates, _DCB_getAltKeyGroups, _DCB_getCharset,
									_DCB_isIndexed, _DCB_isNumbered, _DCB_isCharset, _DCB_getKeyOffset, _DCB_getKeyLength, _DCB_getLrecl,
									_DCB_getBlksize, _DCB_getLimit, _DCB_getLabel, _DCB_getExpdt, _DCB_getPath, _DCB_getReuse,
									_DCB_getRelate, _DCB_getAssociates, _DCB_deleteDCB, _DCB_saveDCB, _DCB_getOrientation,
									_DCB_getOrganization, _DCB_getRecordMinimum, _DCB_getRecordMaximum, _DCB_getRecordAverage,
									_DCB_getRecordFormat, _DCB_getProtocol, _DCB_setOrientation, _DCB_setRecordFormat, _DCB_setKeyOffset,
									_DCB_setKeyLength, _DCB_setAltKeyOffsets, _DCB_setAltKeyLengths, _DCB_setAltKeyDuplicates,
									_DCB_setAltKeyGroups, _DCB_setRecordMinimum, _DCB_setRecordMaximum, _DCB_setRecordAverage,
									_DCB_removeProtocol, _DCB_addProtocol, _DCB_setProtocol, _DCB_setCharset, _DCB_setReuse,
									_DCB_setDatasetName, _DCB_setDatasetNamePath, _DCB_setRelate, _DCB_setPath, _DCB_getDcbPath,
									_DCB_addAssocName;
	URLClassLoader					editorClassLoader;
	Shell							thisShell;
	boolean							killTransform		= false;
														
	public TransformDialog(Shell parentShell, int style, Class<?> dcbClass, URLClassLoader editorClassLoader, Class<?> dcbFactoryClass)
	{
		super(parentShell, style);
		
		thisShell = parentShell;
		this.editorClassLoader = editorClassLoader;
		this.dcbClass = dcbClass;
		this.dcbFactoryClass = dcbFactoryClass;
		Listener yesnoVerifyListener;
		Listener numericVerifyListener;
		ModifyListener modTbl;
		try
		{
			// setupDCBDB is looked up on the factory class; every other method is looked up on the
			// DCB class given here.
			_DCB_setupDCBDB = dcbFactoryClass.getMethod("setupDCBDB");
			_DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = dcbClass.getMethod("getDatasetName");
			_DCB_exists = dcbClass.getMethod("exists", new Class[]
			{
				String.class, String.class
			});
			_DCB_toStringArray = dcbClass.getMethod("toStringArray");
			_DCB_getAltKeyOffsets = dcbClass.getMethod("getAltKeyOffsets");
			_DCB_getAltKeyLengths = dcbClass.getMethod("getAltKeyLengths");
			_DCB_getAltKeyDuplicates = dcbClass.getMethod("getAltKeyDuplicates");
			_DCB_getAltKeyGroups = dcbClass.getMethod("getAltKeyGroups");
			_DCB_getCharset = dcbClass.getMethod("getCharset");
			_DCB_isIndexed = dcbClass.getMethod("isIndexed");
			_DCB_isNumbered = dcbClass.getMethod("isNumbered");
			_DCB_isCharset = dcbClass.getMethod("isCharset", new Class[]
			{
				String.class
			});
			_DCB_getKeyOffset = dcbClass.getMethod("getKeyOffset");
			_DCB_getKeyLength = dcbClass.getMethod("getKeyLength");
			_DCB_getLrecl = dcbClass.getMethod("getLrecl");
			_DCB_getBlksize = dcbClass.getMethod("getBlksize");
			_DCB_getLimit = dcbClass.getMethod("getLimit");
			_DCB_getLabel = dcbClass.getMethod("getLabel");
			_DCB_getExpdt = dcbClass.getMethod("getExpdt");
			_DCB_getPath = dcbClass.getMethod("getPath");
			_DCB_getReuse = dcbClass.getMethod("getReuse");
			_DCB_getRelate = dcbClass.getMethod("getRelate");
			_DCB_getAssociates = dcbClass.getMethod("getAssociates");
			_DCB_deleteDCB = dcbClass.getMethod("deleteDCB");
			_DCB_saveDCB = dcbClass.getMethod("saveDCB");
			_DCB_getOrientation = dcbClass.getMethod("getOrientation");
			_DCB_getOrganization = dcbClass.getMethod("getOrganization");
			_DCB_getRecordMinimum = dcbClass.getMethod("getRecordMinimum");
			_DCB_getRecordMaximum = dcbClass.getMethod("getRecordMaximum");
			_DCB_getRecordAverage = dcbClass.getMethod("getRecordAverage");
			_DCB_getRecordFormat = dcbClass.getMethod("getRecordFormat");
			_DCB_getProtocol = dcbClass.getMethod("getProtocol");
			_DCB_setOrientation = dcbClass.getMethod("setOrientation", new Class[]
			{
				String.class
			});
			_DCB_setRecordFormat = dcbClass.getMethod("setRecordFormat", new Class[]
			{
				String.class
			});
			_DCB_setKeyOffset = dcbClass.getMethod("setKeyOffset", new Class[]
			{
				Integer[].class
			});
			_DCB_setKeyLength = dcbClass.getMethod("setKeyLength", new Class[]
			{
				Integer[].class
			});
			_DCB_setAltKeyOffsets = dcbClass.getMethod("setAltKeyOffsets", new Class[]
			{
				Integer[].class
			});
			_DCB_setAltKeyLengths = dcbClass.getMethod("setAltKeyLengths", new Class[]
			{
				Integer[].class
			});
			_DCB_setAltKeyDuplicates = dcbClass.getMethod("setAltKeyDuplicates", new Class[]
			{
				Boolean[].class
			});
			_DCB_setAltKeyGroups = dcbClass.getMethod("setAltKeyGroups", new Class[]
			{
				Integer[].class
			});
			_DCB_setRecordMinimum = dcbClass.getMethod("setRecordMinimum", new Class[]
			{
				Integer.class
			});
			_DCB_setRecordMaximum = dcbClass.getMethod("setRecordMaximum", new Class[]
			{
				Integer.class
			});
			_DCB_setRecordAverage = dcbClass.getMethod("setRecordAverage", new Class[]
			{
				Integer.class
			});
			
			_DCB_removeProtocol = dcbClass.getMethod("removeProtocol", new Class[]
			{
				String.class
			});
			
			_DCB_addProtocol = dcbClass.getMethod("addProtocol", new Class[]
			{
				String.class
			});
			
			_DCB_setProtocol = dcbClass.getMethod("setProtocol", new Class[]
			{
				String.class
			});
			_DCB_setCharset = dcbClass.getMethod("setCharset", new Class[]
			{
				String.class
			});
			_DCB_setDatasetName = dcbClass.getMethod("setDatasetName", new Class[]
			{
				String.class
			});
			_DCB_setDatasetNamePath = dcbClass.getMethod("setDatasetNamePath", new Class[]
			{
				String.class
			});
			_DCB_setReuse = dcbClass.getMethod("setReuse", new Class[]
			{
				Boolean.class
			});
			_DCB_setRelate = dcbClass.getMethod("setRelate", new Class[]
			{
				String.class
			});
			_DCB_setPath = dcbClass.getMethod("setPath", new Class[]
			{
				String.class
			});
			_DCB_getDcbPath = dcbClass.getMethod("getDcbPath");
			_DCB_addAssocName = dcbClass.getMethod("addAssociate", new Class[]
			{
				String.class
			});
			
		}
		catch (Exception e)
		{
			
			// When a DCB method cannot be found, construction stops here and no shell or widgets
			// are built.
			ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e);
			return;
		}
		
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.TITLE | SWT.APPLICATION_MODAL | SWT.RESIZE);
		
		Rectangle bounds = Display.getCurrent().getActiveShell().getBounds();
		// The width is fixed at 900, the height is the active shell's height less 100, and the
		// dialog is centered on that shell. For a 1200x800 shell at (0,0), the dialog is 900x700
		// at (150,50).
		dcbShell.setSize(900, bounds.height - 100);
		Rectangle rect = dcbShell.getBounds();
		
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		
		dcbShell.setLocation(new Point(x, y));
		
		dcbShell.setLayout(new FillLayout());
		dcbShell.setText("Transform Data");
		
		ScrolledComposite sc = new ScrolledComposite(dcbShell, SWT.BORDER | SWT.V_SCROLL);
		
		Composite outComp = new Composite(sc, SWT.NONE);
		
		outComp.setLayout(new GridLayout(1, false));
		
		Group grpDcb = new Group(outComp, SWT.NONE);
		grpDcb.setLayout(new GridLayout(4, false));
		GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		groupGridData.widthHint = 800;
		groupGridData.heightHint = 100;
		grpDcb.setLayoutData(groupGridData);
		grpDcb.setText("Input Data Control Block");
		grpDcb.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		
		inputDcbText = new Text(grpDcb, SWT.MULTI | SWT.READ_ONLY);
		
		inputDcbText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		inputDcbText.setEnabled(false);
		
		inputKeyTree = new Tree(grpDcb, SWT.BORDER | SWT.FULL_SELECTION);
		inputKeyTree.setLinesVisible(true);
		inputKeyTree.setHeaderVisible(true);
		GridData gd_inputKeyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_inputKeyTree.widthHint = 300;
		inputKeyTree.setLayoutData(gd_inputKeyTree);
		inputKeyTree.setVisible(false);
		TreeColumn inputKeyCol1 = new TreeColumn(inputKeyTree, 0);
		inputKeyCol1.setWidth(130);
		inputKeyCol1.setText("Key");
		
		TreeColumn keyColumn = new TreeColumn(inputKeyTree, 0);
		keyColumn.setWidth(50);
		keyColumn.setText("Offset");
		
		TreeColumn inputKeyCol3 = new TreeColumn(inputKeyTree, 0);
		inputKeyCol3.setWidth(53);
		inputKeyCol3.setText("Length");
		
		TreeColumn inputKeyCol4 = new TreeColumn(inputKeyTree, 0);
		inputKeyCol4.setWidth(60);
		inputKeyCol4.setText("Duplicates");
		
		TreeColumn col6 = new TreeColumn(inputKeyTree, 0);
		col6.setWidth(150);
		col6.setText("Index Name");
		col6.setResizable(false);
		// The index-name column stays hidden (width 0, not resizable) in the input key tree.
		col6.setWidth(0);
		
		Group grpDcb1 = new Group(outComp, SWT.NONE);
		grpDcb1.setLayout(new GridLayout(4, false));
		GridData gd_grpDcb1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_grpDcb1.widthHint = 800;
		gd_grpDcb1.heightHint = 300;
		grpDcb1.setLayoutData(gd_grpDcb1);
		grpDcb1.setText("Output Data Control Block");
		grpDcb1.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		
		Label orientationLbl = new Label(grpDcb1, SWT.NONE);
		orientationLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		orientationLbl.setText("Orientation:");
		
		orientationCmb = new Combo(grpDcb1, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_combo = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_combo.heightHint = 15;
		gd_combo.widthHint = 158;
		orientationCmb.setLayoutData(gd_combo);
		orientationCmb.setItems(ORIENTATION_VALUES);
		
		// The whole insertion is rejected if any character is not a digit, so pasting "12a"
		// inserts nothing. An empty insertion, as from a deletion, always passes.
		numericVerifyListener = new Listener() {
			@Override
			public void handleEvent(Event e)
			{
				String string = e.text;
				char[] newText = new char[string.length()];
				
				string.getChars(0, newText.length, newText, 0);
				
				for (int i = 0; i < newText.length; ++i)
				{
					if (('0' > newText[i]) || (newText[i] > '9'))
					{
						e.doit = false;
						return;
					}
				}
			}
		};
		// Y and N are accepted in either case; lower case is upper-cased when the cell is
		// committed.
		yesnoVerifyListener = new Listener() {
			@Override
			public void handleEvent(Event e)
			{
				String string = e.text;
				char[] newText = new char[string.length()];
				
				string.getChars(0, newText.length, newText, 0);
				
				for (int i = 0; i < newText.length; ++i)
				{
					if ((newText[i] != 'y') && (newText[i] != 'Y') && (newText[i] != 'n') && (newText[i] != 'N'))
					{
						e.doit = false;
						return;
					}
				}
			}
		};
		
		Label lblKeyinfo = new Label(grpDcb1, SWT.NONE);
		lblKeyinfo.setText("Key Info:");
		
		new Label(grpDcb1, SWT.NONE);
		
		Label recFormatLbl = new Label(grpDcb1, SWT.NONE);
		recFormatLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		recFormatLbl.setText("Record Format:");
		
		recFormatCmb = new Combo(grpDcb1, SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);
		
		keyTree = new Tree(grpDcb1, SWT.BORDER | SWT.FULL_SELECTION);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 9);
		gd_table.widthHint = 500;
		keyTree.setLayoutData(gd_table);
		
		primaryItem = new TreeItem(keyTree, 0);
		primaryItem.setText("Primary");
		
		alternateItem = new TreeItem(keyTree, 0);
		alternateItem.setText("Alternate");
		
		Menu menu = new Menu(keyTree);
		keyTree.setMenu(menu);
		
		MenuItem addKeyMenu = new MenuItem(menu, SWT.NONE);
		addKeyMenu.setText("Add...");
		
		MenuItem deleteKeyMenu = new MenuItem(menu, SWT.NONE);
		deleteKeyMenu.setText("Delete");
		
		MenuItem addCompKeyMenu = new MenuItem(menu, SWT.NONE);
		addCompKeyMenu.setText("Add Composite...");
		
		MenuItem expandAllMenu = new MenuItem(menu, SWT.NONE);
		expandAllMenu.setText("Expand All");
		
		MenuItem collpaseAllMenu = new MenuItem(menu, SWT.NONE);
		collpaseAllMenu.setText("Collapse All");
		
		TreeColumn col2 = new TreeColumn(keyTree, 0);
		col2.setWidth(90);
		col2.setText("Key");
		
		TreeColumn treeColumn = new TreeColumn(keyTree, 0);
		treeColumn.setWidth(50);
		treeColumn.setText("Offset");
		
		TreeColumn col4 = new TreeColumn(keyTree, 0);
		col4.setWidth(53);
		col4.setText("Length");
		
		TreeColumn col5 = new TreeColumn(keyTree, 0);
		col5.setWidth(80);
		col5.setText("Duplicates");
		
		TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, 0);
		trclmnDataIdxName.setWidth(130);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		// The name columns start hidden and are shown only for the VDB and VSQL protocols.
		trclmnDataIdxName.setWidth(0);
		
		TreeColumn trclmnPathName = new TreeColumn(keyTree, 0);
		trclmnPathName.setWidth(130);
		trclmnPathName.setText("Path Name");
		trclmnPathName.setResizable(false);
		trclmnPathName.setWidth(0);
		
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e)
			{
				TreeItem selectedItem;
				// Delete is enabled only for non-root items. Add Composite is enabled only on
				// Alternate or one of its direct children.
				deleteKeyMenu.setEnabled(false);
				addCompKeyMenu.setEnabled(false);
				if (keyTree.getSelection().length > 0)
				{
					selectedItem = keyTree.getSelection()[0];
					if (!(selectedItem == primaryItem || selectedItem == alternateItem))
					{
						deleteKeyMenu.setEnabled(true);
					}
					if (selectedItem == alternateItem || selectedItem.getParentItem() == alternateItem)
					{
						addCompKeyMenu.setEnabled(true);
					}
				}
			}
		});
		
		addKeyMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				// The first selected item is used as the anchor for insertion.
				TreeItem selectedItem = keyTree.getSelection()[0];
				int itemIndx = 0;
				TreeItem addItem = null;
				TreeItem item = null;
				
				// Choosing a root item appends at the end of its children; choosing a child
				// inserts directly after it. itemIndx is incremented per key so a multi-key
				// selection keeps its order.
				if (selectedItem == primaryItem)
				{
					item = primaryItem;
					itemIndx = primaryItem.getItemCount();
				}
				else if (selectedItem.getParentItem() == primaryItem)
				{
					item = primaryItem;
					itemIndx = item.indexOf(selectedItem) + 1;
				}
				else if (selectedItem == alternateItem)
				{
					item = alternateItem;
					itemIndx = alternateItem.getItemCount();
				}
				else if (selectedItem.getParentItem() == alternateItem)
				{
					item = alternateItem;
					itemIndx = item.indexOf(selectedItem) + 1;
				}
				else
				{
					item = selectedItem.getParentItem();
					itemIndx = item.indexOf(selectedItem) + 1;
				}
				
				String[] sarry = null;
				
				// The second argument tells the builder whether the key is primary; the third is
				// true only for composite keys.
				KeyBuilder keyDlg = new KeyBuilder(editorView, item == primaryItem, false);
				
				if (!keyDlg.OpenDialog())
				{
					return;
				}
				
				for (String str : keyDlg.getSelection())
				{
					
					addItem = new TreeItem(item, 0, itemIndx++);
					// The split is on '[', ':' and ']'. A selection shaped like "N[0:8]" yields
					// {"N","0","8"}: index 0 goes to Duplicates, 1 to Offset and 2 to Length, and
					// the label becomes "[0,8,N]".
					sarry = str.split("[\\[:\\]]");
					if (item == alternateItem)
					{
						if (protocolCombo.getText().equals("VDB"))
						{
							// Under VDB, new alternate keys get a default index name of the table
							// name plus ".IDX" in column 4.
							addItem.setText(new String[]
							{
								"[" + sarry[1] + "," + sarry[2] + "," + sarry[0] + "]", sarry[1], sarry[2], sarry[0],
								tblNameText.getText() + ".IDX"
							});
						}
						else
						{
							addItem.setText(new String[]
							{
								"[" + sarry[1] + "," + sarry[2] + "," + sarry[0] + "]", sarry[1], sarry[2], sarry[0]
							});
						}
					}
					else
					{
						// Primary keys have no Duplicates column, so their label is
						// "[offset,length]" only.
						addItem.setText(new String[]
						{
							"[" + sarry[1] + "," + sarry[2] + "]", sarry[1], sarry[2]
						});
					}
				}
				keyTree.showItem(addItem);
				
			}
			
		});
		
		addCompKeyMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				TreeItem selectedItem = keyTree.getSelection()[0];
				int itemIndx = 0;
				TreeItem item = null;
				
				// Composite keys can only be added under Alternate, as enforced by the menu
				// enabling in menuShown.
				if (selectedItem == alternateItem)
				{
					item = alternateItem;
					itemIndx = alternateItem.getItemCount();
				}
				else if (selectedItem.getParentItem() == alternateItem)
				{
					item = alternateItem;
					itemIndx = item.indexOf(selectedItem) + 1;
				}
				String[] sarry = null;
				
				KeyBuilder keyDlg = new KeyBuilder(editorView, false, true);
				
				if (!keyDlg.OpenDialog())
				{
					return;
				}
				
				TreeItem addItem = null;
				addItem = new TreeItem(item, 0, itemIndx++);
				addItem.setText("Composite");
				// The composite's Duplicates value is taken from the builder. Its parts carry only
				// offset and length.
				addItem.setText(3, keyDlg.getDupsAllowed());
				if (protocolCombo.getText().equals("VDB"))
				{
					addItem.setText(4, tblNameText.getText() + ".IDX");
				}
				TreeItem subItem = null;
				for (String str : keyDlg.getSelection())
				{
					sarry = str.split("[\\[:\\]]");
					subItem = new TreeItem(addItem, 0);
					subItem.setText(new String[]
					{
						"[" + sarry[1] + "," + sarry[2] + "]", sarry[1], sarry[2]
					});
				}
				keyTree.showItem(subItem);
				
			}
			
		});
		
		deleteKeyMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				TreeItem selectedItem = keyTree.getSelection()[0];
				TreeItem parentItem = selectedItem.getParentItem();
				
				// Deleting the last part of a composite removes the whole composite, so no empty
				// composite remains. The root nodes are never deleted, because Delete is disabled
				// for them.
				if (parentItem != primaryItem && parentItem != alternateItem && parentItem.getItemCount() == 1)
				{
					parentItem.dispose();
				}
				else
				{
					selectedItem.dispose();
				}
			}
		});
		
		expandAllMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				for (TreeItem t : keyTree.getItems())
				{
					
					if (t.getItemCount() > 0)
					{
						setTreeState(t, true);
					}
					
				}
			}
		});
		
		collpaseAllMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				for (TreeItem t : keyTree.getItems())
				{
					if (t.getItemCount() > 0)
					{
						setTreeState(t, false);
					}
				}
			}
		});
		
		final TreeEditor keyEditor = new TreeEditor(keyTree);
		
		keyEditor.horizontalAlignment = SWT.LEFT;
		keyEditor.grabHorizontal = true;
		
		keyTree.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{}
			
			@Override
			public void mouseDown(MouseEvent e)
			{
				// The cursor position and button are recorded on mouse down because the selection
				// event that follows does not carry them. The selection listener uses them to find
				// the clicked column.
				xcursor = e.x;
				ycursor = e.y;
				mouseButton = e.button;
			}
			
			@Override
			public void mouseUp(MouseEvent e)
			{}
		});
		
		keyTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				// Only a left click opens a cell editor.
				if (mouseButton != 1)
				{
					return;
				}
				final TreeItem item = (TreeItem) event.item;
				if (item == null)
				{
					return;
				}
				// Column 0 holds the derived "[...]" label and is never edited directly.
				if (item.getBounds(0).contains(xcursor, ycursor))
				{
					return;
				}
				// Duplicates are editable only for direct children of Alternate.
				if (item.getBounds(3).contains(xcursor, ycursor) && item.getParentItem() != alternateItem)
				{
					return;
				}
				if (item == alternateItem)
				{
					return;
				}
				if (item == primaryItem
						&& (!protocolCombo.getText().startsWith("VDB") || !item.getBounds(4).contains(xcursor, ycursor)))
				{
					return;
				}
				int col = 0;
				if (item.getBounds(1).contains(xcursor, ycursor))
				{
					col = 1;
				}
				else if (item.getBounds(2).contains(xcursor, ycursor))
				{
					col = 2;
				}
				else if (item.getBounds(3).contains(xcursor, ycursor))
				{
					col = 3;
				}
				else if (item.getBounds(4).contains(xcursor, ycursor))
				{
					if (!protocolCombo.getText().startsWith("VDB"))
					{
						return;
					}
					if (item.getParentItem() != alternateItem)
					{
						return;
					}
					col = 4;
				}
				else if (item.getBounds(5).contains(xcursor, ycursor))
				{
					if (!protocolCombo.getText().startsWith("VDB"))
					{
						return;
					}
					if (item.getParentItem() != alternateItem)
					{
						return;
					}
					col = 5;
				}
				else
				{
					return;
				}
				
				// A composite row (an alternate child with parts) allows editing only Duplicates
				// or, under VDB, the name columns. Its offset and length live in its parts.
				if (item.getItemCount() > 0 && item.getParentItem() == alternateItem)
				{
					if (col != 3 && (!protocolCombo.getText().startsWith("VDB") || (col != 4 && col != 5)))
					{
						return;
					}
				}
				
				// A fresh Text is created for each edit and disposed when focus leaves or on
				// traversal, so only one editor exists at a time.
				editorText = new Text(keyTree, SWT.NONE);
				final int column = col;
				Listener cellEditor = new Listener() {
					public void handleEvent(final Event editEvent)
					{
						switch (editEvent.type)
						{
						case SWT.FocusOut:
							// An empty value or "0" restores the column default: offset 0, length
							// 1, duplicates N. Name columns keep whatever was typed and are not
							// upper-cased.
							if (!editorText.getText().isEmpty() && !editorText.getText().equals("0"))
							{
								if (column != 4 && column != 5)
								{
									item.setText(column, editorText.getText().toUpperCase());
								}
								else
								{
									item.setText(column, editorText.getText());
								}
							}
							else if (column == 1)
							{
								item.setText(column, "0");
							}
							else if (column == 2)
							{
								item.setText(column, "1");
							}
							else if (column == 3)
							{
								item.setText(column, "N");
							}
							editorText.dispose();
							// Name columns do not take part in the "[...]" label, so the rebuild
							// is skipped for them.
							if (column == 4 || column == 5)
							{
								break;
							}
							if (item.getParentItem() == alternateItem)
							{
								if (item.getItemCount() == 0)
								{
									// The label of a composite row stays "Composite"; only simple
									// alternate keys get "[offset,length,dups]".
									item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
								}
							}
							else
							{
								item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
							}
							
							break;
						case SWT.Traverse:
							switch (editEvent.detail)
							{
							case SWT.TRAVERSE_RETURN:
							case SWT.TRAVERSE_TAB_NEXT:
							case SWT.TRAVERSE_TAB_PREVIOUS:
								
								if (column == 4 || column == 5)
								{
									item.setText(column, editorText.getText());
								}
								else
								{
									item.setText(column, editorText.getText().toUpperCase());
								}
								// fall through: escape only closes the editor
							case SWT.TRAVERSE_ESCAPE:
								if (editorText.getText().isEmpty() || editorText.getText().equals("0"))
								{
									
									if (column == 1)
									{
										item.setText(column, "0");
									}
									else if (column == 2)
									{
										item.setText(column, "1");
									}
									else if (column == 3)
									{
										item.setText(column, "N");
									}
								}
								
								editorText.dispose();
								// doit is cleared so the traversal does not also move focus out of
								// the tree.
								editEvent.doit = false;
								if (column != 4 && column != 5)
								{
									if (item.getParentItem() == alternateItem)
									{
										if (item.getItemCount() == 0)
										{
											item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
										}
									}
									else
									{
										item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
									}
								}
								// Tab and Shift+Tab reopen the editor on the neighbouring column
								// of the same row.
								if (editEvent.detail == SWT.TRAVERSE_TAB_NEXT)
								{
									setNextTreeEditCol(item, column);
								}
								else if (editEvent.detail == SWT.TRAVERSE_TAB_PREVIOUS)
								{
									setPrevTreeEditCol(item, column);
								}
								
								break;
							}
							break;
						}
					}
				};
				editorText.addListener(SWT.FocusOut, cellEditor);
				editorText.addListener(SWT.Traverse, cellEditor);
				
				// Offset and length accept digits only. Duplicates accepts a single Y or N
				// character. Name columns are free text.
				if (col < 3)
				{
					editorText.addListener(SWT.Verify, numericVerifyListener);
				}
				else if (col == 3)
				{
					editorText.setTextLimit(1);
					editorText.addListener(SWT.Verify, yesnoVerifyListener);
				}
				
				keyEditor.setEditor(editorText, item, col);
				editorText.setText(item.getText(col));
				editorText.selectAll();
				editorText.setFocus();
			}
		});
		
		Label recMinLbl = new Label(grpDcb1, SWT.NONE);
		GridData gd_lbl = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lbl.heightHint = 17;
		recMinLbl.setLayoutData(gd_lbl);
		recMinLbl.setText("Rec Min:");
		
		recMin = new Text(grpDcb1, SWT.BORDER);
		
		GridData gd_text = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_text.heightHint = 13;
		gd_text.widthHint = 46;
		recMin.setLayoutData(gd_text);
		recMin.addListener(SWT.Verify, numericVerifyListener);
		
		Label recMaxLbl = new Label(grpDcb1, SWT.NONE);
		GridData gd_label = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_label.heightHint = 13;
		recMaxLbl.setLayoutData(gd_label);
		recMaxLbl.setText("Rec Max:");
		
		recMax = new Text(grpDcb1, SWT.BORDER);
		
		GridData gd_text_1 = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_text_1.widthHint = 46;
		gd_text_1.heightHint = 13;
		recMax.setLayoutData(gd_text_1);
		
		Label recAvgLbl = new Label(grpDcb1, SWT.NONE);
		GridData gd_label_1 = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_label_1.heightHint = 15;
		recAvgLbl.setLayoutData(gd_label_1);
		recAvgLbl.setText("Rec Avg:");
		
		recAvg = new Text(grpDcb1, SWT.BORDER);
		
		GridData gd_text_3 = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_text_3.widthHint = 46;
		gd_text_3.heightHint = 13;
		recAvg.setLayoutData(gd_text_3);
		
		Label lblKeyLen = new Label(grpDcb1, SWT.NONE);
		lblKeyLen.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblKeyLen.setText("Key Len:");
		
		lenText = new Text(grpDcb1, SWT.BORDER);
		
		GridData gd_lenText = new GridData(16384, 16777216, false, false, 1, 1);
		gd_lenText.widthHint = 46;
		lenText.setLayoutData(gd_lenText);
		lenText.addListener(SWT.Verify, numericVerifyListener);
		
		Label charsetLbl = new Label(grpDcb1, SWT.NONE);
		charsetLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		charsetLbl.setText("Charset/Codepage:");
		
		
		final Composite composite = new Composite(grpDcb1, SWT.NONE);
		RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL);
		composite.setLayout(rl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		charsetCombo = new Combo(composite, SWT.NONE);
		// The combo is editable, so any charset name can be typed or chosen through the codepage
		// selector.
		charsetCombo.setItems(new String[] { ASCII_CHARSET, IBM_CHARSET });
		charsetCombo.setText(ASCII_CHARSET);
		RowData rowData = new RowData();
		rowData.width = 110;
		charsetCombo.setLayoutData(rowData);
		
		final Listener cpListener = new Listener()
		{
			public void handleEvent(Event e)
			{
				JavaCodepgSelector selector = new JavaCodepgSelector();
				if (selector.OpenDialog())
				{
					charsetCombo.setText(selector.returnCp());
				}
			}
		};
		
		Button cpBttn = new Button(composite, SWT.NONE);
		cpBttn.setToolTipText("Codepage/Charset selection");
		cpBttn.setText("...");
		cpBttn.addListener(SWT.MouseDown, cpListener);
		
		Label protocolLbl = new Label(grpDcb1, SWT.NONE);
		protocolLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		protocolLbl.setText("Protocol:");
		
		protocolCombo = new Combo(grpDcb1, SWT.READ_ONLY);
		
		protocolCombo.setItems(new String[]
		{
			"", "EC", "MF", "MF3", "MF8", "CISAM", "DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB"
		});
		protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		
		lblTblName = new Label(grpDcb1, SWT.NONE);
		lblTblName.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblTblName.setText("Output DSN Name:");
		
		tblNameText = new Text(grpDcb1, SWT.BORDER);
		GridData gd_tblNameText = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_tblNameText.widthHint = 150;
		tblNameText.setLayoutData(gd_tblNameText);
		
		tblNameText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e)
			{
				// Typed or pasted text is upper-cased before it is inserted, so the table name is
				// always upper case.
				e.text = e.text.toUpperCase();
			}
		});
		
		modTbl = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				if (!ignoreEvent)
				{
					String modStr = tblNameText.getText();
					
					// The dcb.mode.db system property must be set, because equalsIgnoreCase is
					// called on its value and a null value throws NullPointerException. The same
					// holds at every other read of this property.
					if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
					{
						modStr = tblNameText.getText();
					}
					
					// The last path segment of the data location is replaced with the table name.
					// For example, "/d/x/OLD" with the name "NEW" becomes "/d/x/NEW". A backslash
					// is tried only when no forward slash is present.
					int pos = datalocText.getText().lastIndexOf('/');
					if (pos == -1)
					{
						pos = datalocText.getText().lastIndexOf('\\');
					}
					if (pos == -1)
					{
						datalocText.setText(modStr);
					}
					else
					{
						// ignoreEvent stops datalocText's modify listener from writing back into
						// tblNameText, which would fire this listener again.
						ignoreEvent = true;
						datalocText.setText(datalocText.getText().substring(0, pos + 1) + modStr);
						ignoreEvent = false;
					}
				}
			}
		};
		tblNameText.addModifyListener(modTbl);
		
		ebcBinaryCol = new Button(grpDcb1, SWT.CHECK);
		ebcBinaryCol.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		ebcBinaryCol.setText("Use EBCDIC Binary Columns");
		
		Button importDcbBttn = new Button(grpDcb1, SWT.NONE);
		importDcbBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				DCBLookUpDialog DCBLookUpDlg = new DCBLookUpDialog(4, false);
				DCBLookUpDlg.setCreateClassLoader(TransformDialog.this.editorClassLoader);
				
				try
				{
					Constructor<?> dcbConstructor;
					
					// Any open DCB is unlocked before the lookup dialog opens, and again after it
					// returns.
					if (_DCBObject != null)
					{
						_DCB_unlockDCB.invoke(_DCBObject);
					}
					
					if (DCBLookUpDlg.OpenDialog())
					{
						if (_DCBObject != null)
						{
							_DCB_unlockDCB.invoke(_DCBObject);
						}
						
						if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
						{
							
							// The class is reloaded only when the loaded DCB class does not match
							// the current mode: DCBDB in database mode, DCB otherwise.
							if (!TransformDialog.this.dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCBDB"))
							{
								// make the JDBC driver jar visible to the editor class loader
								File jarPath = new File(System.getProperty("dcb.db.driverjar"));
								URI oURI = jarPath.toURI();
								URL oURL = oURI.toURL();
								// addURL is protected on URLClassLoader, so it is reached by
								// reflection. The driver jar is appended to the shared editor
								// loader, and DCBDB is then loaded through an empty child loader
								// that delegates to it, so the class can see the driver.
								Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
								addUrlMethod.setAccessible(true);
								addUrlMethod.invoke(TransformDialog.this.editorClassLoader, oURL);
								URLClassLoader copyLoader = URLClassLoader.newInstance(new URL[]
								{}, TransformDialog.this.editorClassLoader);
								TransformDialog.this.dcbClass = copyLoader.loadClass("com.welbenex.ecs.isamsql.DCBDB");
							}
							_DCB_setupDCBDB.invoke(null);
						}
						else
						{
							if (!TransformDialog.this.dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCB"))
							{
								URLClassLoader copyLoader = URLClassLoader.newInstance(new URL[]
								{}, TransformDialog.this.editorClassLoader);
								TransformDialog.this.dcbClass = copyLoader.loadClass("com.welbenex.ecs.isamsql.DCB");
							}
						}
						// Both DCB and DCBDB are constructed with (name, path, boolean).
						dcbConstructor = TransformDialog.this.dcbClass.getConstructor(new Class[]
						{
							String.class, String.class, boolean.class
						});
						if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
						{
							// In database mode a fixed path string is passed instead of the
							// looked-up path; only the dataset name comes from the lookup.
							_DCBObject = dcbConstructor.newInstance(new Object[]
							{
								DCBLookUpDlg.dsnName, "/filler_4_vdb_path", true
							});
						}
						else
						{
							_DCBObject = dcbConstructor.newInstance(new Object[]
							{
								DCBLookUpDlg.dsnName, DCBLookUpDlg.dsnPath, true
							});
						}
						
						datanameText = DCBLookUpDlg.dsnName;
						if (!(DCBLookUpDlg.dsnPath == null))
						{
							datalocText.setText(DCBLookUpDlg.dsnPath);
						}
						// The imported DCB's attributes are loaded into the dialog fields.
						loadDCBToUI(false);
					}
					
				}
				catch (InvocationTargetException ite)
				{
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ite.getTargetException());
				}
				catch (Exception ex)
				{
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ex);
				}
			}
		});
		importDcbBttn.setText("Import DCB Info...");
		importDcbBttn.setToolTipText("Import DCB attributes from external source");
		
		Composite composite_2 = new Composite(grpDcb1, SWT.NONE);
		composite_2.setLayout(new GridLayout(3, false));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label outDcbLocLbl = new Label(composite_2, SWT.NONE);
		outDcbLocLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		outDcbLocLbl.setText("Output DCB Location:");
		
		outDcbLoc = new Text(composite_2, SWT.READ_ONLY | SWT.BORDER);
		outDcbLoc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button outDcbBrowseBttn = new Button(composite_2, SWT.NONE);
		outDcbBrowseBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		outDcbBrowseBttn.setText("...");
		outDcbBrowseBttn.setToolTipText("Select Table DCB location");
		outDcbBrowseBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event arg0)
			{
				DCBTableDialog dialog = new DCBTableDialog(dcbShell, SWT.NONE);
				
				dialog.open2(outDcbLoc.getText());
				// A non-null result marks the output as a table DCB. Start later parses the
				// displayed array text.
				String[] clientData = (String[]) dialog.getReturnVal();
				
				if (clientData != null)
				{
					outDcbLoc.setText(Arrays.toString(clientData));
					outDcbType = RecordEditorView.DCBTYPE.TABLE_DCB_TYPE;
				}
				
			}
		});
		
		
		
		Composite datalocComposite = new Composite(outComp, SWT.NONE);
		GridLayout gl_datalocComposite = new GridLayout(2, false);
		gl_datalocComposite.marginWidth = 0;
		gl_datalocComposite.marginHeight = 0;
		gl_datalocComposite.verticalSpacing = 0;
		gl_datalocComposite.horizontalSpacing = 0;
		datalocComposite.setLayout(gl_datalocComposite);
		GridData gd_datalocComposite = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_datalocComposite.widthHint = 428;
		datalocComposite.setLayoutData(gd_datalocComposite);
		
		
		
		Composite composite_4 = new Composite(datalocComposite, SWT.NONE);
		composite_4.setLayout(new GridLayout(6, false));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));
		new Label(composite_4, SWT.NONE);
		
		datalocLabel = new Label(composite_4, SWT.NONE);
		datalocLabel.setText("Output Datafile Location:");
		
		datalocText = new Text(composite_4, SWT.BORDER);
		
		datalocText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		ModifyListener modListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				if (!ignoreEvent)
				{
					int pos = datalocText.getText().lastIndexOf('/');
					
					if (pos == -1)
					{
						pos = datalocText.getText().lastIndexOf('\\');
					}
					
					if (pos == -1)
					{
						// The dataset name is the text after the last separator, upper-cased.
						// "C:\data\cust.dat" gives "CUST.DAT", and for a file DCB the location
						// becomes "C:\data\.dcb". With no separator, the whole text is used and
						// the location is just ".dcb".
						datanameText = datalocText.getText().toUpperCase();
						if (outDcbType == RecordEditorView.DCBTYPE.FILE_DCB_TYPE)
						{
							outDcbLoc.setText(".dcb");
						}
					}
					else
					{
						if (outDcbType == RecordEditorView.DCBTYPE.FILE_DCB_TYPE)
						{
							
							outDcbLoc.setText(datalocText.getText().substring(0, pos) + "\\.dcb");
						}
						datanameText = datalocText.getText().substring(pos + 1).toUpperCase();
					}
					// ignoreEvent suppresses tblNameText's modify listener while this listener
					// sets the name, preventing the two listeners from bouncing updates.
					ignoreEvent = true;
					// In database mode the table name is not overwritten from the file name.
					if (!System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
					{
						tblNameText.setText(datanameText);
					}
					ignoreEvent = false;
				}
			}
		};
		datalocText.addModifyListener(modListener);
		
		btnDataBroswe = new Button(composite_4, SWT.NONE);
		btnDataBroswe.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnDataBroswe.setText("...");
		btnDataBroswe.setToolTipText("Select output data file location");
		btnDataBroswe.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e)
			{
				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dialog.setText("Select Data File");
				
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]
				{
					"*"
				});
				dialog.setFileName(datalocText.getText());
				String name = dialog.open();
				
				if (name != null && !name.isEmpty())
				{
					
					datalocText.setText(name);
				}
			}
		});
		new Label(composite_4, SWT.NONE);
		
		Label label_1 = new Label(composite_4, SWT.NONE);
		label_1.setText("Active VDB/VSQL Conn:");
		
		activeConnText = new Text(composite_4, SWT.BORDER | SWT.READ_ONLY);
		
		GridData gd_activeConnText = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		activeConnText.setLayoutData(gd_activeConnText);
		activeConnText.setText(activeConnInfo);
		
		connBttn = new Button(composite_4, SWT.NONE);
		connBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		connBttn.setText("...");
		connBttn.setToolTipText("Set active  VDB/VSQL Connection");
		connBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e)
			{
				new SqlConnDialog(TransformDialog.this.editorClassLoader, true, editorView.isFileOpen()).OpenDialog(editorView._VDB_getGlobalSqlConnections,
						editorView._SqlConnections_addConnection, editorView._SqlConnections_removeConnection);
				// The connection field is refreshed after the connection dialog closes.
				setSqlConn();
			}
		});
		new Label(composite_4, SWT.NONE);
		
		Label recordsLbl = new Label(composite_4, SWT.NONE);
		recordsLbl.setText("Records to Convert:");
		
		Composite composite_3 = new Composite(composite_4, SWT.NONE);
		composite_3.setLayout(new GridLayout(10, false));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		allRadioBttn = new Button(composite_3, SWT.RADIO);
		allRadioBttn.setText("All");
		allRadioBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				countText.setEnabled(false);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		allRadioBttn.setText("All");
		
		Label label_2 = new Label(composite_3, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		new Label(composite_3, SWT.NONE);
		countRadioBttn = new Button(composite_3, SWT.RADIO);
		countRadioBttn.setText("Count");
		countRadioBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				countText.setEnabled(true);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		
		countText = new Text(composite_3, SWT.BORDER);
		countText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		countText.setEnabled(false);
		
		new Label(composite_3, SWT.NONE);
		rangeRadioBttn = new Button(composite_3, SWT.RADIO);
		rangeRadioBttn.setText("Range");
		rangeRadioBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				
				countText.setEnabled(false);
				fromText.setEnabled(true);
				toText.setEnabled(true);
			}
		});
		
		fromText = new Text(composite_3, SWT.BORDER);
		fromText.setEnabled(false);
		
		Label label_3 = new Label(composite_3, SWT.NONE);
		label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_3.setText("-");
		
		toText = new Text(composite_3, SWT.BORDER);
		toText.setEnabled(false);
		
		GridData appendSpanData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		new Label(composite_4, SWT.NONE).setLayoutData(appendSpanData);
		
		new Label(composite_4, SWT.NONE);
		
		appendBttn = new Button(composite_4, SWT.CHECK);
		appendBttn.setText("Append Records");
		
		
		new Label(composite_4, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		batchInsertBttn = new Button(composite_4, SWT.CHECK);
		batchInsertBttn.setText("Batch Insert");
		
		batchSize = new Text(composite_4, SWT.BORDER);
		batchSize.setText("1000");
		batchSize.addListener(SWT.Verify, numericVerifyListener);
		batchSize.setEnabled(false);
		batchSize.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent arg0)
			{
				// An empty or non-positive batch size resets to "1000". The reset fires this
				// listener once more, which then finds a valid value and stops.
				if (batchSize.getText().isEmpty())
				{
					batchSize.setText("1000");
				}
				else if (Integer.valueOf(batchSize.getText()) <= 0)
				{
					batchSize.setText("1000");
				}
			}
		});
		new Label(composite_4, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		new Label(composite_4, SWT.NONE);
		
		Label lblRecsread = new Label(composite_4, SWT.NONE);
		lblRecsread.setText("Records read:");
		
		readLabel = new Label(composite_4, SWT.NONE);
		readLabel.setText("0");
		GridData gd_readLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_readLabel.widthHint = 150;
		readLabel.setLayoutData(gd_readLabel);
		
		Label lblRecswritten = new Label(composite_4, SWT.NONE);
		lblRecswritten.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblRecswritten.setText("Records written:");
		lblRecswritten.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		writeLabel = new Label(composite_4, SWT.NONE);
		writeLabel.setText("0");
		GridData gd_writeLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_writeLabel.widthHint = 150;
		writeLabel.setLayoutData(gd_writeLabel);
		
		new Label(composite_4, SWT.NONE);
		
		Label lblDuplicateswritten = new Label(composite_4, SWT.NONE);
		lblDuplicateswritten.setText("Duplicates written:");
		
		lblDupslabel = new Label(composite_4, SWT.NONE);
		lblDupslabel.setText("0");
		GridData gd_lblDupslabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblDupslabel.widthHint = 150;
		lblDupslabel.setLayoutData(gd_lblDupslabel);
		
		Label lblDuplicatesFailed = new Label(composite_4, SWT.NONE);
		lblDuplicatesFailed.setText("Duplicates Failed:");
		lblDuplicatesFailed.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lblDupsfailed = new Label(composite_4, SWT.NONE);
		
		lblDupsfailed.setText("0");
		GridData gd_lblDupsfailed = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblDupsfailed.widthHint = 150;
		lblDupsfailed.setLayoutData(gd_lblDupsfailed);
		
		new Label(composite_4, SWT.NONE);
		
		logBttn = new Button(composite_4, SWT.CHECK);
		logBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (logBttn.getSelection())
				{
					logText.setVisible(true);
					logBrowseBttn.setVisible(true);
				}
				else
				{
					logText.setVisible(false);
					logBrowseBttn.setVisible(false);
				}
			}
		});
		logBttn.setText("Log file:");
		logText = new Text(composite_4, SWT.READ_ONLY | SWT.BORDER);
		logText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		logText.setVisible(false);
		
		logBrowseBttn = new Button(composite_4, SWT.NONE);
		logBrowseBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dialog.setText("Select log File");
				
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]
				{
					"*"
				});
				dialog.setFileName(datanameText + "_logfile");
				String name = dialog.open();
				
				if (name != null && !name.isEmpty())
				{
					
					logText.setText(name);
				}
			}
		});
		GridData logData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		logBrowseBttn.setLayoutData(logData);
		logBrowseBttn.setText("...");
		logBrowseBttn.setVisible(false);
		
		Composite composite_1 = new Composite(composite_4, SWT.NONE);
		RowLayout rl_composite_1 = new RowLayout(SWT.HORIZONTAL);
		rl_composite_1.marginRight = 0;
		rl_composite_1.marginLeft = 0;
		rl_composite_1.spacing = 10;
		composite_1.setLayout(rl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1));
		
		startBttn = new Button(composite_1, SWT.NONE);
		startBttn.setText("Start");
		startBttn.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (validateInput() == false)
				{
					return;
				}
				
				if (editorView.doSaveRecord() == false)
				{
					
					return;
				}
				
				try
				{
					
					// Batch insert is requested only when the checkbox is both enabled (VDB/VSQL
					// protocols) and checked. Otherwise the property is cleared, so a setting from
					// an earlier run does not carry over.
					if (batchInsertBttn.isEnabled() && batchInsertBttn.getSelection())
					{
						System.setProperty("sql.file.useBatchInsert", "TRUE");
						System.setProperty("sql.file.useBatchInsert.batchSize", batchSize.getText());
					}
					else
					{
						System.clearProperty("sql.file.useBatchInsert");
					}
					btnStop.setEnabled(true);
					startBttn.setEnabled(false);
					exitBttn.setEnabled(false);
					if (outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE)
					{
						String vsqlTabInfo = outDcbLoc.getText();
						
						// outDcbLoc holds the Arrays.toString form written by the table-DCB
						// browser, for example "[url, user, pass, TBL, drv, drv.jar]". Stripping
						// the brackets and splitting on ", " must yield six fields in the order
						// url, user, pass, table, driver, driver jar. A field that itself contains
						// ", " shifts every field after it.
						String[] tblParms = vsqlTabInfo.substring(1, vsqlTabInfo.length() - 1).split(", ");
						System.setProperty("dcb.mode.db", "true");
						System.setProperty("dcb.db.url", tblParms[0]);
						System.setProperty("dcb.db.user", tblParms[1]);
						System.setProperty("dcb.db.pass", tblParms[2]);
						System.setProperty("dcb.db.table", tblParms[3]);
						System.setProperty("dcb.db.driver", tblParms[4]);
						System.setProperty("dcb.db.driverjar", tblParms[5]);
						
						if (!TransformDialog.this.dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCBDB"))
						{
							// make the JDBC driver jar visible to the editor class loader
							File jarPath = new File(System.getProperty("dcb.db.driverjar"));
							URI oURI = jarPath.toURI();
							URL oURL = oURI.toURL();
							Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
							addUrlMethod.setAccessible(true);
							addUrlMethod.invoke(TransformDialog.this.editorClassLoader, oURL);
							URLClassLoader copyLoader = URLClassLoader.newInstance(new URL[]
							{}, TransformDialog.this.editorClassLoader);
							TransformDialog.this.dcbClass = copyLoader.loadClass("com.welbenex.ecs.isamsql.DCBDB");
						}
						// The static setupDCBDB is invoked with a null receiver. It runs after the
						// dcb.db.* properties above are set, so those values are in place when it
						// runs.
						_DCB_setupDCBDB.invoke(null);
					}
					
					// The previously opened DCB is unlocked before it is replaced. Otherwise its
					// lock would stay held after the reference is overwritten.
					if (_DCBObject != null)
					{
						_DCB_unlockDCB.invoke(_DCBObject);
					}
					
					Constructor<?> dcbConstructor = TransformDialog.this.dcbClass.getConstructor(new Class[]
					{
						String.class, String.class, boolean.class
					});
					_DCBObject = dcbConstructor.newInstance(new Object[]
					{
						outDsnName, outDsnPath, true
					});
					
					// The name and path are set again after construction, so the output DCB always
					// carries outDsnName and outDsnPath.
					_DCB_setDatasetName.invoke(_DCBObject, outDsnName);
					_DCB_setDatasetNamePath.invoke(_DCBObject, outDsnPath);
					
					
					// The UI is copied into the DCB before associates are added and before
					// saveDCB, so the saved DCB reflects the dialog.
					saveUIToDCB(false);
					
					if (protocolCombo.getText().equals("VDB"))
					{
						// A null associate is added first; then each alternate key adds its
						// non-blank column 4 and column 5 names.
						_DCB_addAssocName.invoke(_DCBObject, new Object[]
						{
							(String) null
						});
						for (TreeItem item : alternateItem.getItems())
						{
							if (!item.getText(4).trim().isEmpty())
							{
								_DCB_addAssocName.invoke(_DCBObject, item.getText(4).trim());
							}
							if (!item.getText(5).trim().isEmpty())
							{
								_DCB_addAssocName.invoke(_DCBObject, item.getText(5).trim());
							}
						}
					}
					// The output DCB is saved, then unlocked before the transform thread starts.
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject);
					
					
					ArrayList<String> ndxFileNames = new ArrayList<String>();
					
					if (protocolCombo.getText().equals("VDB"))
					{
						
						for (TreeItem item : alternateItem.getItems())
						{
							ndxFileNames.add(item.getText(4).trim());
							if (!item.getText(5).trim().isEmpty())
							{
								ndxFileNames.add(item.getText(5).trim());
							}
							// Each alternate key gets two index DCB entries, one with the flag
							// false and one with true.
							createIndexDCBEntry(dcbConstructor, false, item);
							createIndexDCBEntry(dcbConstructor, true, item);
						}
					}
					
					Runnable showTransform = new Runnable()
					{
						public void run()
						{
							doTransform();
						}
					};
					
					// doTransform runs on a separate thread so the UI thread stays free for the
					// Stop button.
					new Thread(showTransform).start();
					
				}
				catch (InvocationTargetException e2)
				{
					// On failure, Start and Exit are re-enabled so the user can correct input and
					// retry.
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", e2.getTargetException());
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
					
				}
				catch (Exception e1)
				{
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", e1);
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
					return;
				}
				
			}
			
		});
		
		btnStop = new Button(composite_1, SWT.NONE);
		btnStop.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Both flags are raised, stopping this dialog's loop and the editor's conversion
				// job.
				killTransform = true;
				editorView.stopConversionJob = true;
			}
		});
		btnStop.setText("Stop");
		btnStop.setEnabled(false);
		
		
		btnProf = new Button(composite_1, SWT.NONE);
		btnProf.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				
				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
				dialog.setText("Select profile file location");
				
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]
				{
					"*.prof"
				});
				
				IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
				
				profFileLoc = store.getString(HEIRLOOM_TRANSFORM_PROFILE_DIR);
				
				if (profFileLoc.isEmpty())
				{
					profFileLoc = store.getString(DCBLookUpDialog.STORE_DCB_LOOKUP);
					if (profFileLoc.isEmpty())
					{
						profFileLoc = store.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE);
					}
					if (!profFileLoc.isEmpty())
					{
						org.eclipse.core.runtime.IPath rootDir = new org.eclipse.core.runtime.Path(profFileLoc);
						rootDir = rootDir.removeLastSegments(1);
						rootDir = rootDir.append("*");
						profFileLoc = rootDir.toOSString();
					}
				}
				
				dialog.setFileName(profFileLoc);
				profFileLoc = dialog.open();
				if (profFileLoc != null && (!profFileLoc.isEmpty()))
				{
					
					// The chosen file is remembered so the next Save or Load starts from it.
					store.putValue(HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
					saveToProfile(true);
				}
			}
		});
		btnProf.setText("Save Profile...");
		btnProf.setToolTipText("Save Transform profile");
		
		btnProfLoad = new Button(composite_1, SWT.NONE);
		btnProfLoad.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				dialog.setText("Select profile file location");
				
				dialog.setFilterPath(null);
				dialog.setFilterExtensions(new String[]
				{
					"*.prof"
				});
				
				IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
				
				profFileLoc = store.getString(HEIRLOOM_TRANSFORM_PROFILE_DIR);
				
				if (profFileLoc.isEmpty())
				{
					profFileLoc = store.getString(DCBLookUpDialog.STORE_DCB_LOOKUP);
					if (profFileLoc.isEmpty())
					{
						profFileLoc = store.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE);
					}
					if (!profFileLoc.isEmpty())
					{
						org.eclipse.core.runtime.IPath anotherRootDir = new org.eclipse.core.runtime.Path(profFileLoc);
						anotherRootDir = anotherRootDir.removeLastSegments(1);
						anotherRootDir = anotherRootDir.append("*");
						profFileLoc = anotherRootDir.toOSString();
					}
				}
				
				dialog.setFileName(profFileLoc);
				profFileLoc = dialog.open();
				if (profFileLoc != null && (!profFileLoc.isEmpty()))
				{
					store.putValue(HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
					loadProfile(profFileLoc);
				}
			}
		});
		btnProfLoad.setText("Load Profile...");
		btnProfLoad.setToolTipText("Load Transform profile");
		
		exitBttn = new Button(composite_4, SWT.NONE);
		GridData exitBttnGdata = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
		exitBttnGdata.widthHint = 50;
		exitBttn.setLayoutData(exitBttnGdata);
		exitBttn.setText("Exit");
		
		countText.addListener(SWT.Verify, numericVerifyListener);
		fromText.addListener(SWT.Verify, numericVerifyListener);
		toText.addListener(SWT.Verify, numericVerifyListener);
		recMax.addListener(SWT.Verify, numericVerifyListener);
		recAvg.addListener(SWT.Verify, numericVerifyListener);
		
		
		exitBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e)
			{
				// The shell size is recorded into dcbEditSize[0] when that array has been
				// provided.
				if (!(dcbEditSize == null))
				{
					dcbEditSize[0] = dcbShell.getSize();
				}
				try
				{
					// The current DCB is unlocked on exit. The close also triggers shellClosed,
					// which unlocks it again.
					_DCB_unlockDCB.invoke(_DCBObject);
				}
				catch (Exception ex)
				{
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", ex);
				}
				dcbShell.close();
			}
		});
		
		dcbShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e)
			{
				if (!(dcbEditSize == null))
				{
					dcbEditSize[0] = dcbShell.getSize();
				}
				try
				{
					_DCB_unlockDCB.invoke(_DCBObject);
				}
				catch (Exception ex)
				{
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", ex);
				}
			}
			
		});
		protocolCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0)
			{
				// The VDB and VSQL protocols reveal the index-name columns, the table name, the
				// EBCDIC option and batch insert. Other protocols hide them by setting the width
				// to 0.
				if (protocolCombo.getText().startsWith("VDB") || protocolCombo.getText().startsWith("VSQL"))
				{
					
					trclmnDataIdxName.setResizable(true);
					trclmnDataIdxName.setWidth(130);
					
					trclmnPathName.setResizable(true);
					trclmnPathName.setWidth(130);
					if (tblNameText.getText().isEmpty())
					{
						tblNameText.setText(datanameText);
					}
					if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
					{
						datalocText.setEnabled(false);
						datalocText.setText(datanameText);
						btnDataBroswe.setEnabled(false);
					}
					for (int i = 0; i < alternateItem.getItemCount(); i++)
					{
						if (alternateItem.getItem(i).getText(4).isEmpty())
						{
							// Alternate keys without a name are given the dataset name plus their
							// index, for example "CUST_0", "CUST_1".
							alternateItem.getItem(i).setText(4, datanameText + "_" + i);
						}
					}
					tblNameText.setVisible(true);
					lblTblName.setVisible(true);
					ebcBinaryCol.setVisible(true);
					batchInsertBttn.setEnabled(true);
					batchSize.setEnabled(true);
					
				}
				else
				{
					if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
					{
						btnDataBroswe.setEnabled(true);
						datalocText.setEnabled(true);
						if (datalocText.getText().isEmpty())
						{
							// With no location, the output defaults to the input path plus "_1".
							datalocText.setText(inDsnPath + "_1");
						}
					}
					
					trclmnDataIdxName.setResizable(false);
					trclmnDataIdxName.setWidth(0);
					
					trclmnPathName.setResizable(false);
					trclmnPathName.setWidth(0);
					
					tblNameText.setVisible(false);
					lblTblName.setVisible(false);
					
					ebcBinaryCol.setVisible(false);
					datalocLabel.setText("Output Datafile Location:");
					batchInsertBttn.setEnabled(false);
					batchSize.setEnabled(false);
					
				}
				
			}
			
		});
		
		recFormatCmb.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0)
			{
				// Fixed formats use only Rec Max, and undefined formats use none. Variable formats
				// use Min and Max, plus Avg only for INDEXED or NUMBERED orientation.
				if (recFormatCmb.getText().startsWith("F"))
				{
					recMin.setEnabled(false);
					recMax.setEnabled(true);
					recAvg.setEnabled(false);
				}
				else if (recFormatCmb.getText().startsWith("V"))
				{
					recMin.setEnabled(true);
					recMax.setEnabled(true);
					if (orientationCmb.getText().equals("INDEXED") || orientationCmb.getText().equals("NUMBERED"))
					{
						recAvg.setEnabled(true);
					}
				}
				else if (recFormatCmb.getText().startsWith("U"))
				{
					recMin.setEnabled(false);
					recMax.setEnabled(false);
					recAvg.setEnabled(false);
				}
				
			}
		});
		
		orientationCmb.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0)
			{
				// Only INDEXED shows the key tree, and only NUMBERED shows Key Len, which defaults
				// to "1". Record average is enabled only when the format is variable.
				if (orientationCmb.getText().equals("INDEXED"))
				{
					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					if (recFormatCmb.getText().startsWith("V"))
					{
						recAvg.setEnabled(true);
					}
				}
				else if (orientationCmb.getText().equals("NUMBERED"))
				{
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(true);
					lenText.setVisible(true);
					lenText.setText("1");
					if (recFormatCmb.getText().startsWith("V"))
					{
						recAvg.setEnabled(true);
					}
				}
				else
				{
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					// Orientations other than INDEXED and NUMBERED never use a record average.
					recAvg.setEnabled(false);
				}
				
			}
			
		});
		// "All" starts selected, matching the disabled count and range fields.
		allRadioBttn.setSelection(true);
		sc.setContent(outComp);
		sc.setExpandVertical(true);
		sc.setExpandHorizontal(true);
		// The minimum size is the content's preferred size, so the scrolled composite shows a
		// vertical scrollbar instead of shrinking the content.
		sc.setMinSize(outComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
}
