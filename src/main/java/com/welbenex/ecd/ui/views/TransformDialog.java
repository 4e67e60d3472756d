/*
 * Builds and runs a modal SWT window that describes an output dataset's control block
 * (orientation, record format, primary and alternate keys, record lengths, protocol, charset) and
 * converts the input dataset into it. All control block access goes through Method handles
 * resolved in the constructor and invoked on `_DCBObject`, the block currently being read or
 * written; `inputDCBObject` keeps the input dataset's block for the profile. `openDialog` must run
 * first: it sets `editorView`, the input name and path, loads the input block into the form and
 * blocks in the event loop. Start validates the form, writes the output block (plus one block per
 * VDB index name), saves a temporary profile and launches a separate Java process whose output
 * lines drive the counters. Save/Load Profile write and read the same properties-style profile, so
 * both paths share `validateInput`, `saveUIToDCB`-style key flattening and the key tree layout.
 */
package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import org.eclipse.jface.dialogs.MessageDialog;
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
 * Dialog that copies records between datasets, driving the dataset control block classes through
 * reflection rather than compile-time references.
 * <p>
 * Dialog that transforms record data into an output dataset described by a
 * data control block (DCB).
 * <p>
 * Eclipse record-editor dialog that writes a Transform profile (.prof) file describing an input
 * dataset, an output dataset and the SQL and DCB settings a command-line transform run needs to
 * reproduce the conversion.
 */
public class TransformDialog extends Dialog implements ICobolRuntime {

	/**
	 * `loadProfile` rejects any profile whose PROF-VERSION value differs from this string, while
	 * `saveToProfile` writes the literal "PROF-VERSION=1", so the two must be changed together.
	 */
	public static String CURR_PROF_VERSION = "1";
	/**
	 * Preference key holding the full path of the last profile chosen in either Save or Load; both
	 * buttons derive the file dialog's starting name from it.
	 */
	public static String HEIRLOOM_TRANSFORM_PROFILE_DIR = "HEIRLOOM_TRANSFORM_PROFILE_DIR";

	/**
	 * Set by `loadDCBToUI` to the protocol combo item found in the loaded block, or "" when none
	 * matched; `saveToProfile` writes INFILE-DSNPATH relative only when this is not "VDB".
	 */
	private String lastProtocol = null;
	/**
	 * Human-readable summary of the active SQL connection, rebuilt by `setSqlConn` and
	 * `loadProfile` and shown in the read-only connection field.
	 */
	String activeConnInfo = "";

	/**
	 * Block built for the input dataset in `openDialog`; it stays fixed while `_DCBObject` is
	 * replaced by Import and Start, and `saveInputDCBToProfile` reads only from it.
	 */
	Object inputDCBObject = null;
	/**
	 * Copied from the editor view in `openDialog` and switched to TABLE_DCB_TYPE by the
	 * table-location browse button; Start and `saveToProfile` then parse `outDcbLoc` as a
	 * bracketed six-element list.
	 */
	RecordEditorView.DCBTYPE outDcbType;

	Text inputDcbText;
	/**
	 * For a table block this holds `Arrays.toString` of the six strings url, user, password,
	 * table, driver, driver jar, e.g. "[u, us, pw, T, d, /x.jar]"; readers strip the brackets and
	 * split on ", ".
	 */
	Text outDcbLoc;
	Label readLabel, writeLabel, lblDupslabel, lblDupsfailed;
	Button ebcBinaryCol, exitBttn, startBttn, btnProf, btnProfLoad, appendBttn, batchInsertBttn;
	private Button logBttn;
	private Text activeConnText ;
	private Text logText; 
	private Text batchSize;
	private Button logBrowseBttn ;
	RecordEditorView editorView;
	
	private Button connBttn, rangeRadioBttn, countRadioBttn, allRadioBttn; 
	private Button btnStop, btnDataBroswe;
	private Text datalocText;
	/**
	 * Output dataset name, normally the last segment of the output location uppercased by the
	 * location modify listener; also used for default index names and the default log file name.
	 */
	private String datanameText;
	private Text countText, fromText, toText;
	private Label datalocLabel;
	// Widgets that need to be accessed
	/**
	 * These fields are static and therefore shared by every instance of the dialog.
	 * These three fields are static, so every open TransformDialog shares the same minimum,
	 * maximum and average record length widgets.
	 */
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
	private Text lenText;
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text editorText;
	private Text tblNameText;
	private Label lblTblName;
	/**
	 * Chosen per save in `saveToProfile`; when true, paths are written relative to `profilePath`,
	 * the profile's directory.
	 */
	private boolean isPathsRelative;
	private Path profilePath = null;

	/**
	 * Position and button of the last mouse-down on `keyTree`; the tree's Selection event carries
	 * no column, so the cell to edit is found by testing this point against each column's bounds.
	 * Tab navigation sets all three synthetically.
	 */
	int xcursor = 0;
	int ycursor = 0;
	// Key Panel Items
	TreeItem primaryItem, alternateItem;
	Tree keyTree, inputKeyTree;
	int mouseButton = 0;
	/**
	 * Array owned by the caller; element 0 receives the shell size when the window is exited or
	 * closed, so the caller can reuse it.
	 */
	private Point[] dcbEditSize;
	
    String[] sqlconnValues;

	String driverInfo = "";
	Label vdbvsqldesc ;

	/**
	 * Filled by `validateInput`: for Count mode `recFrom` holds the count and `recTo` stays 0; for
	 * Range mode they are the inclusive bounds written as CONVERTRANGE.
	 */
	int recFrom, recTo;
	/**
	 * `profFileLoc` is the profile being saved or loaded and is overwritten with a temporary path
	 * during a transform run; `profDirLoc` is the loaded profile's directory, used to resolve
	 * relative paths.
	 */
	String inDsnName, inDsnPath, profFileLoc, profDirLoc ;
	// PrintWriter used to write new parameters to a profile
	PrintWriter profFile ;

	/**
	 * Computed by `validateInput` from the location and, for VDB, the output DSN name; used to
	 * construct the output block and written as OUTFILE-DSNPATH.
	 */
	String  outDsnName, outDsnPath ;
	/**
	 * Guards the two modify listeners that update `tblNameText` and `datalocText` from each other,
	 * so a change made by one listener is not echoed back by the other.
	 */
	boolean ignoreEvent ;


	/**
	 * Attributes of the active SQL connection, filled by `setSqlConn` or `loadProfile`, registered
	 * with the global connection list and written to the profile as sql.<name>.* lines;
	 * autocommit, isolation and readonly are reset to these defaults each time a connection is
	 * parsed.
	 */
	String user = "";
	String password = "";
	String driver = "";
	String url = "";
	String autocommit = "FALSE";
	String catalog = "";
	String isolation = "uncommitted";
	String readonly = "FALSE";

	/**
	 * Orientation values; `saveUIToDCB` and the profile writer keep only the text before the first
	 * space.
	 */
	private static final String[] ORIENTATION_VALUES = {"INDEXED", "NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL"};
	/**
	 * Each entry is a format code, a space and a description; the code is recovered with split("
	 * ")[0]. `loadDCBToUI` matches code plus space, so "F" selects "F - Fixed" and not "FB - Fixed
	 * block", while `loadProfile` matches the bare code and relies on "F" and "V" coming before
	 * their longer variants.
	 */
	private static final String[] RECFORMAT_VALUES = { 
		"F - Fixed", "V - Variable", "U - Unknown", "FB - Fixed block", "VB - Variable block", "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned", "FBA - Fixed Block ASA", "VBA - Variable Block ASA" };

	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
    static String ASCII_CHARSET = "ISO-8859-1";
    static String IBM_CHARSET = "Cp1047";

	/**
	 * The window actually shown; the Dialog superclass supplies only the parent shell and display.
	 */
	Shell dcbShell;

	/**
	 * The control block classes are looked up by name, so every _DCB_ method below is resolved
	 * reflectively and invoked against _DCBObject; each stays null until resolved.
	 * The DCB accessors are reflective Method handles invoked against inputDCBObject, so each
	 * getter is looked up at run time rather than bound at compile time; every one used in
	 * saveInputDCBToProfile must be set before a profile is saved or invoke throws.
	 */
	Class<?> dcbClass = null;
	/**
	 * `dcbFactoryClass` supplies the static `setupDCBDB`; `_DCBObject` is the block instance that
	 * every `_DCB_` handle below is invoked on, replaced by Import, Start and
	 * `createIndexDCBEntry`.
	 */
	Class<?> dcbFactoryClass;
	Object _DCBObject;
	Method _DCB_setupDCBDB;
	Method _DCB_unlockDCB;
	Method _DCB_getDatasetName;
	Method _DCB_exists;
	Method _DCB_toStringArray;
	Method _DCB_getAltKeyOffsets;
	Method _DCB_getAltKeyLengths;
	Method _DCB_getAltKeyDuplicates;
	Method _DCB_getAltKeyGroups;
	Method _DCB_getCharset;
	Method _DCB_isIndexed;
	Method _DCB_isNumbered;
	Method _DCB_isCharset;
	Method _DCB_getKeyOffset;
	Method _DCB_getKeyLength;
	Method _DCB_getLrecl;
	Method _DCB_getBlksize;
	Method _DCB_getLimit;
	Method _DCB_getLabel;
	Method _DCB_getExpdt;
	Method _DCB_getPath;
	Method _DCB_getReuse;
	Method _DCB_getRelate;
	Method _DCB_getAssociates;
	Method _DCB_deleteDCB;
	Method _DCB_saveDCB;

	Method _DCB_getOrientation;
	Method _DCB_getOrganization;
	Method _DCB_getRecordMinimum;
	Method _DCB_getRecordMaximum;
	Method _DCB_getRecordAverage;
	Method _DCB_getRecordFormat;
	Method _DCB_getProtocol;

	Method _DCB_setOrientation;
	Method _DCB_setRecordFormat;
	Method _DCB_setKeyOffset;
	Method _DCB_setKeyLength;
	Method _DCB_setAltKeyOffsets;
	Method _DCB_setAltKeyLengths;
	Method _DCB_setAltKeyDuplicates;
	Method _DCB_setAltKeyGroups;
	Method _DCB_setRecordMinimum;
	Method _DCB_setRecordMaximum;
	Method _DCB_setRecordAverage;
	Method _DCB_removeProtocol;
	Method _DCB_addProtocol;
	Method _DCB_setProtocol;
	Method _DCB_setCharset;
	Method _DCB_setReuse;

	Method _DCB_setDatasetName;
	Method _DCB_setDatasetNamePath;
	Method _DCB_setRelate;
	Method _DCB_setPath;
	Method _DCB_getDcbPath;
	Method _DCB_addAssocName;

	/**
	 * Loader the block classes come from; in database mode the JDBC driver jar is appended to it
	 * so a child loader can resolve the database-backed block class.
	 */
	URLClassLoader editorClassLoader;

	/**
	 * Parent shell passed to the constructor; `doTransform` uses it to report a failure to resolve
	 * the temporary profile path.
	 */
	Shell thisShell ;
	/**
	 * Set by Stop and read by the output-reading loop in `doTransform`, which checks it only after
	 * the next line arrives; reset to false when the run ends.
	 */
	boolean killTransform = false;

	/**
	 * Kept in a field so the `syncExec` runnables can read the current line; `syncExec` blocks the
	 * reading thread until the runnable finishes, so the line cannot change underneath it.
	 */
	String processStreamLine;

	/**
	 * Collected child-process messages and whether any "[ERROR]" line or exception was seen; shown
	 * in the final message box.
	 */
	StringBuilder allMessgs;
	boolean erred;

														
	/**
	 * Resolves every reflective block method first; if any lookup throws, the error is shown and
	 * the constructor returns before any widget exists, leaving `dcbShell` null. Otherwise it
	 * builds the input summary group, the output block group with the editable key tree, the
	 * location, connection and record-range controls, and the Start/Stop/profile/Exit buttons,
	 * wiring the listeners that keep them consistent.
	 */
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
			// Looked up on the factory class and later invoked with a null target, so it must be a
			// static, parameterless method.
			_DCB_setupDCBDB = dcbFactoryClass.getMethod("setupDCBDB");
			_DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = dcbClass.getMethod("getDatasetName");
			// Methods with parameters are looked up by exact parameter types; a mismatch throws
			// NoSuchMethodException and ends construction at the catch below.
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
			// Key setters take arrays even for a single key, so every caller wraps its Integer[]
			// in an Object[] to stop reflection spreading it as the argument list.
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
			
			// Construction stops here on any lookup failure, so a caller that goes on to
			// `openDialog` will find `dcbShell` and all widgets unset.
			ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e);
			return;
		}
		
		// Application-modal shell parented on the currently active shell, not on the Dialog's
		// parent.
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.TITLE | SWT.APPLICATION_MODAL | SWT.RESIZE);
		
		Shell activeShell = Display.getCurrent().getActiveShell();
		// The shell is 900 wide and 100 shorter than the reference window, then centred on it;
		// e.g. a reference at x=100 with width 1300 gives x = 100 + (1300 - 900) / 2 = 300.
		Rectangle bounds = (activeShell != null ? activeShell : getParent()).getBounds();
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
		
		// Read-only text to which `loadDCBToUI(true)` appends one summary line per input
		// attribute.
		inputDcbText = new Text(grpDcb, SWT.MULTI | SWT.READ_ONLY);
		
		inputDcbText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		inputDcbText.setEnabled(false);
		
		// Hidden until `loadDCBToUI` finds the input block indexed; it mirrors the output key
		// tree's layout for the input dataset.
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
		
		// Created at zero width and not resizable; `loadDCBToUI` widens it only for VDB indexed
		// input, where index names are known.
		TreeColumn col6 = new TreeColumn(inputKeyTree, 0);
		col6.setWidth(150);
		col6.setText("Index Name");
		col6.setResizable(false);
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
		
		// Cancels the insertion if any inserted character is outside '0'-'9'; deletions carry
		// empty text, so the loop does nothing and they pass.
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
		// Same check restricted to y, Y, n and N; with a text limit of 1 it keeps the Duplicates
		// cell to a single letter.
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
		
		// Output key tree; its visibility also acts as state, since `saveUIToDCB`, `validateInput`
		// and the profile writer only take primary and alternate keys from it when it is visible.
		keyTree = new Tree(grpDcb1, SWT.BORDER | SWT.FULL_SELECTION);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 9);
		gd_table.widthHint = 500;
		keyTree.setLayoutData(gd_table);
		
		// The two fixed root rows. Primary children are key segments; Alternate children are
		// either single keys or "Composite" rows whose children are segments. Columns are 0 label,
		// 1 offset, 2 length, 3 duplicates, 4 data/index name, 5 path name.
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
		
		// Columns 4 and 5 start at zero width and are widened by the protocol listener only for
		// VDB or VSQL.
		TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, 0);
		trclmnDataIdxName.setWidth(130);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		trclmnDataIdxName.setWidth(0);
		
		TreeColumn trclmnPathName = new TreeColumn(keyTree, 0);
		trclmnPathName.setWidth(130);
		trclmnPathName.setText("Path Name");
		trclmnPathName.setResizable(false);
		trclmnPathName.setWidth(0);
		
		// Enables Delete only for non-root rows, and Add Composite only when the Alternate root or
		// one of its direct children is selected.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e)
			{
				TreeItem selectedItem;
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
		
		// Adds keys chosen in a KeyBuilder dialog: on a root they are appended at its end, on a
		// child they are inserted right after it, and on a segment inside a Composite they are
		// inserted into that Composite after the segment.
		addKeyMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				if (keyTree.getSelection().length == 0)
					return;
				TreeItem selectedItem = keyTree.getSelection()[0];
				int itemIndx = 0;
				TreeItem addItem = null;
				TreeItem item = null;
				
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
					// The selection is a segment of a Composite, so new keys go into that
					// Composite and get the two-column primary-style label below.
					item = selectedItem.getParentItem();
					itemIndx = item.indexOf(selectedItem) + 1;
				}
				
				String[] sarry = null;
				
				KeyBuilder keyDlg = new KeyBuilder(editorView, item == primaryItem, false);
				
				if (!keyDlg.OpenDialog())
				{
					return;
				}
				
				for (String str : keyDlg.getSelection())
				{
					
					// Each selection string is split on '[', ':' and ']'; piece 1 becomes the
					// offset, piece 2 the length and, for alternates, piece 0 the Duplicates
					// value. The post-increment keeps several selections in their chosen order.
					addItem = new TreeItem(item, 0, itemIndx++);
					sarry = str.split("[\\[:\\]]");
					if (item == alternateItem)
					{
						// Under VDB each new alternate gets a default index name of the output DSN
						// name plus ".IDX".
						if (protocolCombo.getText().equals("VDB"))
						{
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
						addItem.setText(new String[]
						{
							"[" + sarry[1] + "," + sarry[2] + "]", sarry[1], sarry[2]
						});
					}
				}
				keyTree.showItem(addItem);
				
			}
			
		});
		
		// Creates one Composite row under Alternate, after the selected child or at the end, with
		// the dialog's duplicates flag and one child per selected segment; in VDB mode it also
		// receives the ".IDX" default name.
		addCompKeyMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				TreeItem selectedItem = keyTree.getSelection()[0];
				int itemIndx = 0;
				TreeItem item = null;
				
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
		
		// Deleting the only segment of a Composite removes the Composite itself, so no empty
		// Composite remains to be treated as a single key by the key-flattening code.
		deleteKeyMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				TreeItem selectedItem = keyTree.getSelection()[0];
				TreeItem parentItem = selectedItem.getParentItem();
				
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
		
		// Expand All and Collapse All apply `setTreeState` only to root rows that have children.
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
		
		// Hosts the per-cell Text editor created by the Selection listener, stretched to the cell
		// width.
		final TreeEditor keyEditor = new TreeEditor(keyTree);
		
		keyEditor.horizontalAlignment = SWT.LEFT;
		keyEditor.grabHorizontal = true;
		
		// Only mouse-down matters: it records where and with which button the click happened
		// before the Selection event fires.
		keyTree.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{}
			
			@Override
			public void mouseDown(MouseEvent e)
			{
				xcursor = e.x;
				ycursor = e.y;
				mouseButton = e.button;
			}
			
			@Override
			public void mouseUp(MouseEvent e)
			{}
		});
		
		// Decides whether a click opens a cell editor. Only left clicks count; the label column is
		// never edited; Duplicates is editable only on direct Alternate children; the Alternate
		// root never edits; columns 4 and 5 need a VDB protocol and a direct Alternate child. A
		// Composite row accepts only Duplicates, or columns 4 and 5 under VDB.
		keyTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				if (mouseButton != 1)
				{
					return;
				}
				final TreeItem item = (TreeItem) event.item;
				if (item == null)
				{
					return;
				}
				if (item.getBounds(0).contains(xcursor, ycursor))
				{
					return;
				}
				if (item.getBounds(3).contains(xcursor, ycursor) && item.getParentItem() != alternateItem)
				{
					return;
				}
				if (item == alternateItem)
				{
					return;
				}
				// The Primary root passes this check only under VDB and with the click in column
				// 4; it is then subject to the column 4 rule below.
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
				
				// Composite rows hold no offset or length of their own, so columns 1 and 2 are
				// refused for them.
				if (item.getItemCount() > 0 && item.getParentItem() == alternateItem)
				{
					if (col != 3 && (!protocolCombo.getText().startsWith("VDB") || (col != 4 && col != 5)))
					{
						return;
					}
				}
				
				// A new Text is created per edit and disposed when the edit commits or is
				// cancelled.
				editorText = new Text(keyTree, SWT.NONE);
				final int column = col;
				Listener cellEditor = new Listener() {
					public void handleEvent(final Event editEvent)
					{
						switch (editEvent.type)
						{
						// On focus loss, a non-empty value other than "0" is written, uppercased
						// except in the name columns; otherwise defaults apply: offset "0", length
						// "1", duplicates "N". E.g. a length typed as "0" becomes "1". The label
						// is then rebuilt as "[off,len,dup]" for an Alternate single key or
						// "[off,len]" otherwise, leaving Composite labels untouched.
						case SWT.FocusOut:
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
							if (column == 4 || column == 5)
							{
								break;
							}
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
							
							break;
						// Return and Tab write the text and fall through to the shared close
						// logic; Escape skips the write but still applies the defaults when the
						// editor holds "" or "0". Setting doit to false stops the traversal from
						// moving focus out of the tree.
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
								// Tab moves to the next or previous editable cell by faking a
								// click, so the same editing rules apply to the new cell.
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
				
				// Offset and length accept digits only, Duplicates accepts a single Y or N, and
				// the name columns accept free text.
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
		
		// Minimum record length, required by `validateInput` only while enabled; the record format
		// listener enables it for V formats.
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
		
		// Maximum record length; `saveUIToDCB` and the profile writer always parse it as an
		// integer, so it must hold digits even when disabled.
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
		
		// Relative key length, shown only for NUMBERED orientation; its visibility decides whether
		// the block gets a relative key length.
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
		
		// Editable combo seeded with two charsets; `validateInput` rejects names the JVM cannot
		// decode with.
		charsetCombo = new Combo(composite, SWT.NONE);
		charsetCombo.setItems(new String[] { ASCII_CHARSET, IBM_CHARSET });
		charsetCombo.setText(ASCII_CHARSET);
		RowData rowData = new RowData();
		rowData.width = 110;
		charsetCombo.setLayoutData(rowData);
		
		// Replaces the charset text with the code page chosen in the selector, only when that
		// dialog reports success.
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
		
		// The empty item means no protocol; `loadDCBToUI` walks these items in order to find the
		// protocol named in a block.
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
		
		// Uppercases text as it is typed or pasted, before the modify listener sees it.
		tblNameText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e)
			{
				e.text = e.text.toUpperCase();
			}
		});
		
		// Keeps the output location in step with the output DSN name by replacing the location's
		// last path segment; e.g. location "C:\data\OLD" and name "NEW" give "C:\data\NEW", and a
		// location with no separator is replaced outright. Note that
		// `System.getProperty("dcb.mode.db")` is dereferenced, so that property must be set.
		modTbl = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				if (!ignoreEvent)
				{
					String modStr = tblNameText.getText();
					
					if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
					{
						modStr = tblNameText.getText();
					}
					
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
						// `ignoreEvent` stops the location's own modify listener from writing the
						// name back into this field.
						ignoreEvent = true;
						datalocText.setText(datalocText.getText().substring(0, pos + 1) + modStr);
						ignoreEvent = false;
					}
				}
			}
		};
		tblNameText.addModifyListener(modTbl);
		
		// Shown only for VDB and VSQL; the profile records it only when the protocol is VDB.
		ebcBinaryCol = new Button(grpDcb1, SWT.CHECK);
		ebcBinaryCol.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		ebcBinaryCol.setText("Use EBCDIC Binary Columns");
		
		Button importDcbBttn = new Button(grpDcb1, SWT.NONE);
		// Imports output attributes from another dataset's block: the current block is unlocked,
		// the lookup dialog runs, and the block class is switched to the database-backed or
		// file-backed variant according to dcb.mode.db. A new block is built from the chosen name
		// and path, then loaded into the output fields only.
		importDcbBttn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				DCBLookUpDialog DCBLookUpDlg = new DCBLookUpDialog(4, false);
				DCBLookUpDlg.setCreateClassLoader(TransformDialog.this.editorClassLoader);
				
				try
				{
					Constructor<?> dcbConstructor;
					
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
							
							if (!TransformDialog.this.dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCBDB"))
							{
								// make the JDBC driver jar visible to the editor class loader
								File jarPath = new File(System.getProperty("dcb.db.driverjar"));
								URI oURI = jarPath.toURI();
								URL oURL = oURI.toURL();
								// `addURL` is protected on URLClassLoader, so it is made
								// accessible through reflection to append the driver jar to the
								// existing editor loader.
								Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
								addUrlMethod.setAccessible(true);
								addUrlMethod.invoke(TransformDialog.this.editorClassLoader, oURL);
								// An empty child loader delegates to `editorClassLoader`, which
								// now also sees the driver jar.
								URLClassLoader copyLoader = URLClassLoader.newInstance(new URL[]
								{}, TransformDialog.this.editorClassLoader);
								TransformDialog.this.dcbClass = copyLoader.loadClass("com.welbenex.ecs.isamsql.DCBDB");
							}
							// Static setup call for the database-backed blocks, done before any is
							// constructed.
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
						dcbConstructor = TransformDialog.this.dcbClass.getConstructor(new Class[]
						{
							String.class, String.class, boolean.class
						});
						if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
						{
							// In database mode the path argument is a fixed placeholder; only the
							// dataset name identifies the block.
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
						
						// Setting the location fires its modify listener, which re-derives
						// `datanameText` from the path's last segment, so the name set here only
						// survives when the lookup returns no path.
						datanameText = DCBLookUpDlg.dsnName;
						if (!(DCBLookUpDlg.dsnPath == null))
						{
							datalocText.setText(DCBLookUpDlg.dsnPath);
						}
						// `false` keeps the input summary and the input key tree untouched; only
						// the output controls are refilled.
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
		// Choosing a table location stores the returned strings as `Arrays.toString` and marks the
		// output block as a table block; Start and `saveToProfile` split it on ", ", so none of
		// the six values may contain ", ".
		outDcbBrowseBttn.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event arg0)
			{
				DCBTableDialog dialog = new DCBTableDialog(dcbShell, SWT.NONE);
				
				dialog.open2(outDcbLoc.getText());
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
		
		// Derives `datanameText` from the location's last segment, uppercased; for a file block
		// the block location follows as directory plus "\.dcb". E.g. "C:\out\cust.dat" gives name
		// "CUST.DAT" and block location "C:\out\.dcb". Outside database mode the name is also
		// copied into the output DSN name field.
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
					// Raised so the DSN name listener does not rewrite the location it was just
					// derived from.
					ignoreEvent = true;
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
				
				// The dialog starts from the current location text, and an empty or cancelled
				// result leaves the location unchanged.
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
		// After the connection dialog closes, the active connection is re-read from preferences so
		// the summary and the profile's sql.* values match it.
		connBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e)
			{
				new SqlConnDialog(TransformDialog.this.editorClassLoader, true, editorView.isFileOpen()).OpenDialog(editorView._VDB_getGlobalSqlConnections,
						editorView._SqlConnections_addConnection, editorView._SqlConnections_removeConnection);
				setSqlConn();
			}
		});
		new Label(composite_4, SWT.NONE);
		
		Label recordsLbl = new Label(composite_4, SWT.NONE);
		recordsLbl.setText("Records to Convert:");
		
		Composite composite_3 = new Composite(composite_4, SWT.NONE);
		composite_3.setLayout(new GridLayout(10, false));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// The three radio buttons enable only the input fields their mode needs; `validateInput`
		// reads whichever is selected.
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
		// An empty or non-positive batch size is reset to 1000; the reset fires this listener
		// again with "1000", which passes.
		batchSize.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent arg0)
			{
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
		// Shows the log path and its browse button only while checked; `validateInput` requires a
		// path when it is checked.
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
				// The suggested log name is the output dataset name with "_logfile" appended.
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
		// Start runs: validate, have the editor save its pending record (abort if it declines),
		// set the batch-insert system properties, build and save the output block and, for VDB,
		// one block per index name, then run `doTransform` on a new thread. Buttons are restored
		// here only on failure; after a successful launch `doTransform` restores them.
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
					
					// The batch-insert properties are JVM-wide system properties, so they stay set
					// until the next Start clears them.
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
						
						// "[url, user, pass, table, driver, jar]" loses its brackets and splits
						// into six parts, published as dcb.db.* properties for the database-backed
						// block.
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
						_DCB_setupDCBDB.invoke(null);
					}
					
					if (_DCBObject != null)
					{
						_DCB_unlockDCB.invoke(_DCBObject);
					}
					
					// The output block is built with whatever class `dcbClass` now names, which
					// may have just been switched to the database-backed one.
					Constructor<?> dcbConstructor = TransformDialog.this.dcbClass.getConstructor(new Class[]
					{
						String.class, String.class, boolean.class
					});
					_DCBObject = dcbConstructor.newInstance(new Object[]
					{
						outDsnName, outDsnPath, true
					});
					
					_DCB_setDatasetName.invoke(_DCBObject, outDsnName);
					_DCB_setDatasetNamePath.invoke(_DCBObject, outDsnPath);
					
					
					// Copies every output control, including keys, into the new block before it is
					// saved.
					saveUIToDCB(false);
					
					if (protocolCombo.getText().equals("VDB"))
					{
						// The null is wrapped in an Object[] so reflection passes one null
						// argument instead of reading null as an empty argument list; it precedes
						// the index names, as in `createIndexDCBEntry`.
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
					// The output block is saved and unlocked before the index blocks are built,
					// because `createIndexDCBEntry` replaces `_DCBObject`.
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
							// For each alternate a data-name block (column 4) and a path-name
							// block (column 5) are written; each call returns early when its name
							// is blank.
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
					
					// A plain thread keeps the UI event loop running during the conversion;
					// `doTransform` touches widgets only through `syncExec`.
					new Thread(showTransform).start();
					
				}
				catch (InvocationTargetException e2)
				{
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
				// The reading loop sees the flag only when the child prints its next line; the
				// editor flag is set for the editor's own conversion job.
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
			// Same starting-path rules as Save; the chosen path is stored and loaded.
			// `profFileLoc` is assigned before `loadProfile`, which relies on it for the profile
			// directory.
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
		
		
		// Records the size, unlocks the current block and closes the shell; closing also fires the
		// shellClosed listener below, which repeats the size capture and unlock.
		exitBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e)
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
		// VDB or VSQL shows the index name columns, output DSN name, EBCDIC option and batch
		// insert, fills an empty DSN name and gives each unnamed alternate a name
		// "<dataset>_<index>". In database mode it also fixes the location to the dataset name.
		// Any other protocol hides these; in database mode it re-enables the location, defaulting
		// an empty one to the input path plus "_1".
		protocolCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0)
			{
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
		
		// F formats disable minimum and average, because the minimum is taken from the maximum
		// when saving; V formats enable both lengths and enable average only for INDEXED or
		// NUMBERED; U disables all three. Prefix tests mean FB, FBS and FBA follow the F rules.
		recFormatCmb.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0)
			{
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
		
		// INDEXED shows the key tree, NUMBERED shows the relative key length (reset to "1"), and
		// any other orientation hides both and disables average.
		orientationCmb.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0)
			{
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
					recAvg.setEnabled(false);
				}
				
			}
			
		});
		// Count and Range stay disabled until chosen; the scroll minimum is the form's preferred
		// size, so the form scrolls instead of shrinking.
		allRadioBttn.setSelection(true);
		sc.setContent(outComp);
		sc.setExpandVertical(true);
		sc.setExpandHorizontal(true);
		sc.setMinSize(outComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * Runs on the background thread started by Start. It writes a temporary profile on the UI
	 * thread, launches the Transform main class in a new JVM with that profile, and parses each
	 * output line: counters update the four labels, while lines after a "Generating VDB views:"
	 * line or an "[ERROR]" line are collected as messages. It then reports the outcome, deletes
	 * the temporary profile and restores the buttons.
	 */
	private void doTransform() {
		String		profName;
		File		scratchFile;
		
		// A random UUID keeps concurrent or repeated runs from sharing a temporary profile.
		profName = "tprof" + UUID.randomUUID() + ".prof";
		scratchFile = new File(System.getProperty("java.io.tmpdir"), profName);
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				try {
					profFileLoc = scratchFile.getCanonicalPath();
				} catch (IOException ex) {
					MessageDialog.openError(thisShell, TRANSFORM_TITLE, ex.getMessage());
					btnStop.setEnabled(false);
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
					return;
				}
				// `saveToProfile(false)` validates again and writes without the relative-path
				// question, so the temporary profile holds absolute paths.
				saveToProfile(false);
			}
		});
		
		// The transform runs in a separate JVM; its output reports progress and messages
		ProcessBuilder procBuilder = new ProcessBuilder();
		procBuilder.redirectErrorStream(true);
		StringBuilder sbCP = new StringBuilder();
		// When the path separator is ';' the whole class path is wrapped in quotes. The path
		// always ends with a separator; e.g. the runtime jar, then each preference driver jar,
		// then the database driver jar in database mode.
		if (File.pathSeparatorChar == ';')
			sbCP.append("\"");
		sbCP.append(CobolCore.getCobolCore().getPluginDir())
				.append(File.separatorChar)
				.append("elastic_cobol").append(File.separatorChar)
				.append("ecobol.jar")
				.append(File.pathSeparatorChar);
		String dbDrivers;
		String[] driverJars;
        // Driver jars come from a comma-separated preference; an empty preference adds nothing.
        dbDrivers = CobolPlugin.getDefault().getPreferenceStore().getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS);
        if (!dbDrivers.isEmpty()) {
		    driverJars = dbDrivers.split(",");
		    for (String jar: driverJars)
			    sbCP.append(jar).append(File.pathSeparatorChar);
        }
		if (System.getProperty("dcb.mode.db").equalsIgnoreCase("true"))
			sbCP.append(System.getProperty("dcb.db.driverjar"))
				.append(File.pathSeparatorChar);;
		if (File.pathSeparatorChar == ';')
			sbCP.append("\"");

		// The fourth argument is "norecvalidate" when the editor disables record validation, or an
		// empty string otherwise; the profile path is always last.
		procBuilder.command("java", "-cp", sbCP.toString(),
							"com.welbenex.ecs.util.Transform", 
							"eclipsefore", 
							editorView.validateRecord? "" : "norecvalidate",
							profFileLoc);
		Process process;
		
		erred = false;
		allMessgs = new StringBuilder();
		try {
			process = procBuilder.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean inMessages = false;
			// `readLine` blocks until the child prints, so Stop takes effect only at the next
			// line; `destroyForcibly` then ends the child and the loop.
			while ((processStreamLine = reader.readLine()) != null)
			{
				if (killTransform)
				{				
					process.destroyForcibly();
					break;
				} else
					if (processStreamLine.startsWith("counter"))
				{
					// A counter line splits on ':' into at least five parts; e.g.
					// "counter:100:98:2:0" shows read 100, written 98, duplicates 2, failed 0.
					String[] vals = processStreamLine.split(":");
					Display.getDefault().syncExec(new Runnable()
					{
						public void run()
						{
							// The window may be closed while the child still runs, so each update
							// first checks that the label still exists.
							if (!readLabel.isDisposed()){
								readLabel.setText(vals[1]);
								writeLabel.setText(vals[2]);
								lblDupslabel.setText(vals[3]);
								lblDupsfailed.setText(vals[4]);
							}
						}
					});
				}
				else
					if (processStreamLine.startsWith("Records read:"))
					{
						Display.getDefault().syncExec(new Runnable()
						{
							public void run()
							{
								if (!readLabel.isDisposed()){
									// Everything after the first colon is shown, including any
									// leading space; e.g. "Records read: 42" shows " 42".
									readLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
								}
							}
						});
					}
					else
						if (processStreamLine.startsWith("Records written:"))
						{
							Display.getDefault().syncExec(new Runnable()
							{
								public void run()
								{
									if (!writeLabel.isDisposed()){
										writeLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
									}
								}
							});
						}
						else
							if (processStreamLine.startsWith("Duplicates written:"))
							{
								Display.getDefault().syncExec(new Runnable()
								{
									public void run()
									{
										if (!lblDupslabel.isDisposed()){
											lblDupslabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
										}
									}
								});
							}
							else
								if (processStreamLine.startsWith("Duplicate writes failed:"))
								{
									Display.getDefault().syncExec(new Runnable()
									{
										public void run()
										{
											if (!lblDupsfailed.isDisposed()){
												lblDupsfailed.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
											}
										}
									});
								} else if (processStreamLine.endsWith("Generating VDB views:")){
									inMessages = true;
								} else if (processStreamLine.startsWith("[ERROR]")){
									allMessgs.append(processStreamLine + "\n");
									inMessages = true;
									erred = true;
								} else if (inMessages){
									allMessgs.append(processStreamLine + "\n");
								}		
			}
			reader.close();
		} catch (Exception ex){
			ex.printStackTrace();
			erred = true;
			allMessgs.append(ex + "\n");
		}

		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				if (killTransform)
					MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Aborted");
				else if (erred)
					MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Error\n" + allMessgs.toString());
				else
					MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Completed\n" + allMessgs.toString());
				// `profFileLoc` still holds the temporary path here, so only the temporary profile
				// is deleted.
				new File(profFileLoc).delete();
				killTransform = false;
				btnStop.setEnabled(false);
				startBttn.setEnabled(true);
				exitBttn.setEnabled(true);
			}
		});
	}

	/**
	 * Moves the cell editor one cell back. Within a row: length to offset, duplicates to length
	 * for an Alternate single key, and name to duplicates except on the Primary root. Otherwise it
	 * moves to the previous row from `getPrevCursorItem` and picks that row's last editable
	 * column. The editor is opened by faking a left click one pixel inside the target cell and
	 * firing Selection, so the normal editing rules apply.
	 */
	private void setPrevTreeEditCol(TreeItem item, int col) {
		int colEdit = -1;
		if (col == 2)
			colEdit = 1;
		else if (col == 3 && item.getParentItem().equals(alternateItem)
				  && !item.getText(0).equals("Composite"))
				  colEdit = 2;
		else if (col == 4) {
			if (item.equals(primaryItem))
				return;
			else
				colEdit = 3;
		}
		if (colEdit != -1) {
			mouseButton = 1;
			xcursor = item.getBounds(colEdit).x+1;
			ycursor = item.getBounds(colEdit).y+1;
			Event evt = new Event();
			evt.detail = SWT.CR;
			evt.item = item;
			keyTree.notifyListeners(SWT.Selection, evt);
			return;
		}
		TreeItem titem = getPrevCursorItem(item);
		if (titem != null) {
			keyTree.setSelection(titem);
			mouseButton = 1;
			// Target column on the previous row: Primary root under VDB edits the name column;
			// Alternate children edit name under VDB, else Duplicates; all other rows edit length.
			if (titem.equals(primaryItem) && protocolCombo.getText().equals("VDB"))
				colEdit = 4;
			else if (titem.getParentItem().equals(alternateItem)) {
				if (protocolCombo.getText().equals("VDB"))
					colEdit = 4;
				else
					colEdit = 3;
			} else if (titem.getParentItem().equals(primaryItem))
				colEdit = 2;
			else
				colEdit = 2;
			xcursor = titem.getBounds(colEdit).x+1;
			ycursor = titem.getBounds(colEdit).y+1;
			Event evt = new Event();
			evt.detail = SWT.CR;
			evt.item = titem;
			keyTree.notifyListeners(SWT.Selection, evt);
		}
	}
	
	/**
	 * Moves the editor one cell forward: offset to length, length to duplicates for an Alternate
	 * single key, duplicates to name under VDB. Otherwise it moves to `getNextCursorItem`'s row,
	 * starting at Duplicates for a Composite and at offset for any other row.
	 */
	private void setNextTreeEditCol(TreeItem item, int col) {
		int colEdit = -1;
		if (col == 1)
			colEdit = 2;
		else if (col == 2 && item.getParentItem().equals(alternateItem)
				  && !item.getText(0).equals("Composite"))
			colEdit = 3;
		else if (col == 3 && protocolCombo.getText().equals("VDB"))
			colEdit = 4;      
		if (colEdit != -1) {
			mouseButton = 1;
			xcursor = item.getBounds(colEdit).x+1;
			ycursor = item.getBounds(colEdit).y+1;
			Event evt = new Event();
			evt.detail = SWT.CR;
			evt.item = item;
			keyTree.notifyListeners(SWT.Selection, evt);
            return;
		}
		TreeItem titem = getNextCursorItem(item);
		if (titem != null) {
			keyTree.setSelection(titem);
            mouseButton = 1;
            if (titem.getText(0).equals("Composite"))
                colEdit = 3;
            else
                colEdit = 1;
            xcursor = titem.getBounds(colEdit).x+1;
            ycursor = titem.getBounds(colEdit).y+1;
            Event evt = new Event();
            evt.detail = SWT.CR;
            evt.item = titem;
            keyTree.notifyListeners(SWT.Selection, evt);
		}
	}
	
	/**
	 * Returns the row before `item` in editing order: Primary children in order, then Alternate
	 * children, with each Composite's segments after the Composite. E.g. the first Alternate child
	 * goes back to the last Primary child, or to the Primary root under VDB, else null. A
	 * Composite sibling yields its last segment, and the first segment of a Composite yields the
	 * Composite itself.
	 */
	private TreeItem getPrevCursorItem(TreeItem item) {
		int idx;
		
		for (;;) {
			if (item.equals(primaryItem))
				return null;
			if (item.getParentItem().equals(primaryItem)) {
				idx = primaryItem.indexOf(item) - 1;
				if (idx >= 0) {
					return primaryItem.getItem(idx);
				}
				if (protocolCombo.getText().equals("VDB"))
					return primaryItem;
				else 
					return null;
			} else if (item.getParentItem().equals(alternateItem)) {
				idx = alternateItem.indexOf(item) - 1;
				if (idx >= 0) {
					if (alternateItem.getItem(idx).getItemCount() > 0) {
						int nCount = alternateItem.getItem(idx).getItemCount()-1;
						return alternateItem.getItem(idx).getItem(nCount);
					} else
						return alternateItem.getItem(idx);					
				} else if (primaryItem.getItemCount() > 0)
					return primaryItem.getItem(primaryItem.getItemCount()-1);
				else if (protocolCombo.getText().equals("VDB"))
					return primaryItem;
				else
					return null;
			} else if (item.getParentItem().getText(0).equals("Composite")){
				idx = item.getParentItem().indexOf(item) - 1;
				if (idx >= 0)
					return item.getParentItem().getItem(idx);
				else {
					item = item.getParentItem();
					return item;
				}
				
			}
		}
	}
	
    /**
     * Writes the block for one VDB alternate index, named from column 5 when `forIndexFile` is
     * true and from column 4 otherwise; a blank name writes nothing. The alternate's offsets and
     * lengths become the primary key, alternates are cleared, and the remaining output settings
     * are copied with `saveUIToDCB(true)`. An index-file block is related to `outDsnName`; a data
     * block with a path name records that path and associate. It replaces and finally unlocks
     * `_DCBObject`.
     */
    private void createIndexDCBEntry(Constructor<?> ctor,
			boolean forIndexFile, TreeItem curItem)
			throws InvocationTargetException, Exception 
	{
			Object		oDest;
			int			iDSPath, i;
			Object		oOffsets, oLengths;
			Object		oEnt;

			if (forIndexFile) {
					if (curItem.getText(5).trim().isEmpty())
							return;
					oDest = curItem.getText(
									5).trim();
			} else {
					if (curItem.getText(4).trim().isEmpty())
							return;
					oDest = curItem.getText(4).trim();
			}

			oEnt = null;

			if (_DCBObject != null)
					_DCB_unlockDCB.invoke(_DCBObject);

			// The dataset path is the output location's directory plus the index name; e.g.
			// "/out/CUST" and "CUSTX1" give "/out/CUSTX1", and with no separator the bare name is
			// used. `iDSPath` is assigned inside this expression and reused below.
			_DCBObject = dcbClass.getConstructor(
							new Class[] { String.class, String.class,
											boolean.class }).newInstance(oDest,
							(iDSPath = datalocText.getText().lastIndexOf(
											File.separatorChar)) < 0 ? oDest
											: datalocText.getText().substring(0,
															iDSPath + 1)
															+ oDest, true);

			_DCB_setDatasetName.invoke(_DCBObject, oDest);

			_DCB_setDatasetNamePath.invoke(_DCBObject, iDSPath < 0 ? oDest
							: (datalocText.getText().substring(0, iDSPath + 1) + oDest));
			// A Composite supplies one offset and length per segment; a single key supplies one of
			// each.
			if (curItem.getText(0).equals("Composite")) {
					oOffsets = new Integer[curItem.getItemCount()];
					oLengths = new Integer[curItem.getItemCount()];
					i = 0;
					for (TreeItem item : curItem.getItems()) {
							((Object[]) oOffsets)[i] = Integer.valueOf(item
											.getText(1));
							((Object[]) oLengths)[i] = Integer.valueOf(item
											.getText(2));
							i += 1;
					}
					_DCB_setKeyOffset.invoke(_DCBObject,
									new Object[] { oOffsets });
					_DCB_setKeyLength.invoke(_DCBObject,
									new Object[] { oLengths });
			} else {
					_DCB_setKeyOffset.invoke(_DCBObject,
									new Object[] { new Integer[] { Integer.valueOf(curItem
													.getText(1)) } });
					_DCB_setKeyLength.invoke(_DCBObject,
									new Object[] { new Integer[] { Integer.valueOf(curItem
													.getText(2)) } });
			}
			
			// `oEnt` is declared Object, so the compiler wraps it in a one-element array and each
			// setter receives a null array, clearing the alternates.
			_DCB_setAltKeyOffsets.invoke(_DCBObject, oEnt);
			_DCB_setAltKeyLengths.invoke(_DCBObject, oEnt);
			_DCB_setAltKeyDuplicates.invoke(_DCBObject, oEnt);
			_DCB_setAltKeyGroups.invoke(_DCBObject, oEnt);
			
			// With `true`, keys are left as just set; under VDB it also sets the relation to the
			// DSN name, which the index-file branch then overrides.
			saveUIToDCB(true);
			if (forIndexFile) {
					if (!curItem.getText(5).trim()
									.isEmpty())
							_DCB_setRelate.invoke(_DCBObject, outDsnName);
			}

			if (!forIndexFile) {
					if (!curItem.getText(5).trim()
									.isEmpty()) {
							_DCB_setPath.invoke(_DCBObject, curItem.getText(
											5).trim());
							_DCB_addAssocName.invoke(_DCBObject,
											new Object[] { null });
							_DCB_addAssocName.invoke(               
											_DCBObject,
											curItem.getText(
															5)
															.trim());
					}
			}

			_DCB_saveDCB.invoke(_DCBObject);
			_DCB_unlockDCB.invoke(_DCBObject);
	}
	
    /**
     * Returns the row after `item` in editing order, or null past the last Alternate row. The
     * Primary root goes to its first child, or continues from the Alternate root when empty; a
     * Composite goes to its first segment; the last Primary child continues from the Alternate
     * root; the last segment of a Composite goes to the Composite's next sibling.
     */
    private TreeItem getNextCursorItem(TreeItem item) {
    	
    	for (;;) {
    		if (item.equals(primaryItem)) {
    			if (item.getItemCount() > 0)
    				return item.getItem(0);
    			else {
    				item = alternateItem;
    				continue;
    			}
    		 } else if (item.equals(alternateItem)) {
 				if (item.getItemCount() > 0)
					return item.getItem(0);
 				else
 					return null;
    		 } else if (item.getText(0).equals("Composite")) {
    			 if (item.getItemCount() > 0)
    				 return item.getItem(0);
    			 else
    				 return null;
    		 } else {
		    		int nxt = item.getParentItem().indexOf(item) + 1;
		    		if (item.getParentItem().equals(primaryItem)) {
		    			if (nxt < primaryItem.getItemCount())
		    				return primaryItem.getItem(nxt);
		    			item = alternateItem;
		    		} else if (item.getParentItem().equals(alternateItem)) {
		    			if (nxt < alternateItem.getItemCount())
		    				return alternateItem.getItem(nxt);
		    			return null;
		    		} else {
		    			if (nxt < item.getParentItem().getItemCount()) {
		    				return item.getParentItem().getItem(nxt);
		    			}
		    			item = item.getParentItem();
		    			nxt = item.getParentItem().indexOf(item) + 1;
		    			if (nxt < item.getParentItem().getItemCount())
		    				return item.getParentItem().getItem(nxt);
		    			else
		    				return null;
		    		}
    		 }	
    	}
	}
 
	/**
	 * Copies the output controls into `_DCBObject`. Orientation and format keep their code. With
	 * `saveIdxFiles` false it also sets keys: primary keys from the tree when visible, a relative
	 * key length with no offset when `lenText` is visible, otherwise none. Alternates are
	 * flattened into four parallel arrays. Record lengths, protocol, charset and the VDB reuse and
	 * relate settings follow.
	 */
	private void saveUIToDCB(boolean saveIdxFiles)
            throws Exception {
			Integer[]			oOffsets, oLengths;
			Boolean[]			oDups;
			int					altKeyCnt;
			Integer[]			oGroups;
			boolean				fDups;
	
			_DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText()
					.split(" ")[0]);
			_DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText()
					.split(" ")[0]);

			if (!saveIdxFiles) {
	
					if (keyTree.isVisible()) {
							oOffsets = new Integer[primaryItem.getItemCount()];
							oLengths = new Integer[primaryItem.getItemCount()];
							int i = 0;
							for (TreeItem item : primaryItem.getItems()) {
									oOffsets[i] = Integer.parseInt(item.getText(1));
									oLengths[i] = Integer
													.parseInt(item.getText(2));
									i++;
							}
							// Each Integer[] is wrapped in an Object[] so `invoke` passes the
							// whole array as the one argument instead of treating it as the
							// argument list.
							_DCB_setKeyOffset.invoke(_DCBObject, new Object[] { oOffsets });
							_DCB_setKeyLength.invoke(_DCBObject, new Object[] { oLengths });
					} else {
							if (lenText.isVisible()) {
									// The `(Object)` cast makes the null a single argument; an
									// uncast null would be read as an empty argument list.
									_DCB_setKeyOffset.invoke(_DCBObject, (Object) null);
									_DCB_setKeyLength
													.invoke(_DCBObject,
																	new Object[] { new Integer[] { Integer
																					.valueOf(lenText.getText()) } });
							} else {
									_DCB_setKeyOffset.invoke(_DCBObject, (Object) null);
									_DCB_setKeyLength.invoke(_DCBObject, (Object) null);
							}
					}
					
					if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
			
							// First pass counts leaf keys to size the arrays: a single key counts
							// 1 and a Composite counts its segments.
							altKeyCnt = 0;
							for (TreeItem item : alternateItem.getItems()) {
								if (item.getItemCount() > 0)
										altKeyCnt += item.getItemCount();
								else
										altKeyCnt++;
							}
			
							oOffsets = new Integer[altKeyCnt];
							oLengths = new Integer[altKeyCnt];
							oDups = new Boolean[altKeyCnt];
							oGroups = new Integer[altKeyCnt];
							altKeyCnt = 0;
							int k = 0;
							// Single keys get group -1 and their own flag; each Composite's
							// segments share the next group number and the Composite's Duplicates
							// flag. E.g. [5,2,Y], Composite(N){[0,3],[8,1]}, [12,4,N] give offsets
							// [5,0,8,12], lengths [2,3,1,4], dups [true,false,false,false], groups
							// [-1,0,0,-1].
							for (TreeItem item : alternateItem.getItems()) {
									if (item.getItemCount() == 0) {
											oOffsets[altKeyCnt] = Integer.valueOf(item
															.getText(1));
											oLengths[altKeyCnt] = Integer.valueOf(item
															.getText(2));
											oDups[altKeyCnt] = item.getText(3)
															.equals("Y") ? true : false;
											oGroups[altKeyCnt] = -1;
											altKeyCnt++;
									} else {
											fDups = item.getText(3).equals(
															"Y") ? true : false;
											for (TreeItem subItem : item.getItems()) {
													oOffsets[altKeyCnt] = Integer.valueOf(subItem
																	.getText(1));
													oLengths[altKeyCnt] = Integer.valueOf(subItem
																	.getText(2));
													oDups[altKeyCnt] = fDups;
													oGroups[altKeyCnt] = k;
													altKeyCnt++;
											}
											k++;
									}
								}
							_DCB_setAltKeyOffsets.invoke(_DCBObject,
											new Object[] { oOffsets });
							_DCB_setAltKeyLengths.invoke(_DCBObject,
											new Object[] { oLengths });
							_DCB_setAltKeyDuplicates.invoke(_DCBObject,
											new Object[] { oDups });
							_DCB_setAltKeyGroups.invoke(_DCBObject,
											new Object[] { oGroups });
					} else {
							_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);
					}
			}
	
			// The minimum is the entered value when enabled; for F formats it equals the maximum;
			// otherwise null. E.g. FB with maximum 80 stores minimum 80.
			if (recMin.isEnabled())
					_DCB_setRecordMinimum.invoke(_DCBObject,
									Integer.valueOf(recMin.getText()));
			else if (recFormatCmb.getText().startsWith("F"))
					_DCB_setRecordMinimum.invoke(_DCBObject,
									Integer.valueOf(recMax.getText()));
			else
					_DCB_setRecordMinimum.invoke(_DCBObject, (Object) null);

			_DCB_setRecordMaximum.invoke(_DCBObject,
							Integer.valueOf(recMax.getText()));

			// The average is set only when enabled, and an empty field falls back to the maximum;
			// when disabled the block keeps whatever it already held.
			if (recAvg.isEnabled()) {
					if (recAvg.getText().isEmpty())
							_DCB_setRecordAverage.invoke(_DCBObject,
											Integer.valueOf(recMax.getText()));
					else
							_DCB_setRecordAverage.invoke(_DCBObject,
											Integer.valueOf(recAvg.getText()));
			}
			if (!protocolCombo.getText().isEmpty())
					_DCB_setProtocol.invoke(_DCBObject, protocolCombo.getText());
			else
					_DCB_setProtocol.invoke(_DCBObject, (Object) null);

			_DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());

			// VDB outputs are never reused; index-file blocks are related to the output DSN name.
			if (protocolCombo.getText().equals("VDB")) {
					_DCB_setReuse.invoke(_DCBObject, false);
					if (saveIdxFiles)
							_DCB_setRelate.invoke(_DCBObject, tblNameText.getText());
			}
	}

	/**
	 * Visits children before setting the node, so nested Composites are expanded or collapsed
	 * along with their parent.
	 */
	private void setTreeState(TreeItem node, boolean state) {
		for (TreeItem treeItem : node.getItems()) {
			if (treeItem.getItemCount() > 0)
				setTreeState(treeItem, state);
		}
		node.setExpanded(state);

	}

	
	/**
	 * Opens the already-built window without loading an input dataset, packs it to its preferred
	 * size and blocks in the event loop until it is disposed.
	 */
	public void openDialog2() {
		dcbShell.open();
		dcbShell.pack();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Records the input dataset and editor view and copies the output block location and type. A
	 * blank name or path shows an error and returns before the window opens. Otherwise it opens
	 * the window, builds the input block as both `inputDCBObject` and `_DCBObject`, fills the form
	 * and summary, reads the active SQL connection, loads the editor's profile if it has one, then
	 * blocks until the window is closed.
	 */
	public void openDialog(RecordEditorView recordEditorView,
			String longFileName, String longFilePath, Point dcbPane[]) {

		inDsnName = longFileName;
		inDsnPath = longFilePath;
		editorView = recordEditorView;
		outDcbLoc.setText(editorView.getDcbLocationLbl().getText());
		outDcbType = editorView.dcbtype;
		if (longFileName == null || longFilePath == null
				|| longFileName.isEmpty() || longFilePath.isEmpty()) {
			MessageDialog
					.openError(dcbShell, TRANSFORM_TITLE,
							"Dataset name/path cannot be blank");
			return;
		}

		dcbShell.open();
		this.dcbEditSize = dcbPane;
		try {
			// The same instance serves as the input block for the profile and as the block
			// `loadDCBToUI` reads; Import or Start later replace only `_DCBObject`.
			inputDCBObject = _DCBObject = dcbClass.getConstructor(String.class, String.class, boolean.class)
			.newInstance(longFileName, longFilePath, true);
			datanameText = longFileName;
			datalocText.setText(longFilePath);
			loadDCBToUI(true);
		} catch (Exception e) {
			ECErrorDialog.openError(
					TRANSFORM_TITLE,
					"openDialog:",
					e);
		}

		setSqlConn();
		
		if ((editorView.getProfileFile() != null) && !(editorView.getProfileFile().isEmpty()))
		{
			profFileLoc = editorView.getProfileFile();
			// `profFileLoc` is set first because `loadProfile` takes the profile directory from
			// that field.
			loadProfile(profFileLoc);
		}

		Display display = getParent().getDisplay();

		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	/**
	 * Fills the output controls from `_DCBObject`; with `showAll` it also appends a line per
	 * attribute to the input summary and builds the input key tree. Both key trees are cleared of
	 * children first. For VDB indexed blocks it then reads the block file to find the index names
	 * that belong to each alternate key.
	 */
	private void loadDCBToUI(boolean showAll) throws Exception {
		int i, j;
		String protocolStr;
		TreeItem inputPrimaryItem = null;
		TreeItem inputAltItem = null;
		primaryItem.removeAll();
		alternateItem.removeAll();
		protocolStr = (String) _DCB_getProtocol.invoke(_DCBObject);
		lastProtocol = "";
		if (protocolStr == null || protocolStr.isEmpty()) {
			protocolCombo.setText(lastProtocol);
			if (showAll) {
				inputDcbText.append("Protocol:" + lastProtocol
						+ "\n");
			}
		}
		else {
			// The first non-empty combo item whose name followed by ':' appears in the block's
			// protocol string wins. The colon stops "MF" matching a "MF3:" entry; if nothing
			// matches the combo keeps its previous text and `lastProtocol` stays "".
			for (String prot: protocolCombo.getItems())
			{
				if (prot.isEmpty())
					continue;
				if (protocolStr.contains(prot + ":"))
				{
					lastProtocol = prot;
	                protocolCombo.setText(prot);
	                if (showAll)
	                	inputDcbText.append("Protocol:" + prot + "\n");
	                break;
				}
			}
		}

	
		if (_DCB_getOrientation.invoke(_DCBObject) != null) {
			orientationCmb
					.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText.append("Orientation:"
						+ orientationCmb.getText() + "\n");
			}
		}

		/* show key info if number or indexed org */
		if ((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
			if (showAll)
			{
				/*
				 * show the input key tree only for indexed organization
				 */
				inputKeyTree.setVisible(true);
				inputPrimaryItem = new TreeItem(inputKeyTree, SWT.NONE);
				inputPrimaryItem.setText("Primary");
				inputAltItem = new TreeItem(inputKeyTree, SWT.NONE);
				inputAltItem.setText("Alternate");
			}

			Object keyOff = _DCB_getKeyOffset.invoke(_DCBObject);
			Object keyLen = _DCB_getKeyLength.invoke(_DCBObject);
			// Primary keys need both arrays; each index pairs an offset with its length, e.g.
			// offsets [0] and lengths [6] give row "[0,6]".
			if (keyOff != null && keyLen != null) {
				Integer[] keyOffsets = (Integer[]) keyOff;
				Integer[] keyLengths = (Integer[]) keyLen;
				for (j = 0; j < keyOffsets.length; j++) {
					TreeItem treeItem = new TreeItem(primaryItem, SWT.NONE);
					String[] treeData = {
							"[" + keyOffsets[j] + "," + keyLengths[j] + "]",
							keyOffsets[j].toString(), keyLengths[j].toString() };
					treeItem.setText(treeData);
					// For the inputKeyTree
					if (showAll)
					{
						TreeItem treeItem1 = new TreeItem(inputPrimaryItem, SWT.NONE);
						treeItem1.setText(treeData);
					}
				}
			}

			
			Object altKeyOff = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer[] altKeyOffs = null;
			if (altKeyOff != null)
				altKeyOffs = (Integer[])altKeyOff;
			// Alternate lengths, duplicates and groups are read only when offsets exist, and are
			// expected to have the same length as the offsets.
			if (altKeyOff != null && altKeyOffs.length > 0) {
				

				Integer[] altKeyLengths = (Integer[]) _DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean[] altKeyDuplicates = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(_DCBObject);
				Integer[] altKeyGroups = (Integer[]) _DCB_getAltKeyGroups.invoke(_DCBObject);

				TreeItem itemGrp = alternateItem;
				TreeItem itemGrp1 = inputAltItem;
				int currentGroup = -1;
				for (i = 0; i < altKeyOffs.length; i++) {
					// Consecutive entries sharing a group number of 0 or more are placed under one
					// new Composite, and -1 entries go directly under Alternate. E.g. groups
					// [-1,0,0,-1] give a single key, a Composite of two segments, then a single
					// key.
					if (altKeyGroups[i] != currentGroup || altKeyGroups[i] == -1) {

						if (altKeyGroups[i] == -1) {
							itemGrp = alternateItem;
							itemGrp1 = inputAltItem;
						} else {
							itemGrp = new TreeItem(alternateItem, SWT.NONE);
							itemGrp.setText("Composite");
							itemGrp.setText(3, altKeyDuplicates[i] ? "Y" : "N");
							// for the inputKeyTree
							if (showAll)
							{
								itemGrp1 = new TreeItem(inputAltItem, SWT.NONE);
								itemGrp1.setText("Composite");
								itemGrp1.setText(3,
										altKeyDuplicates[i] ? "Y" : "N");
							}
						}
						currentGroup = altKeyGroups[i];
					}
					TreeItem treeItem = new TreeItem(itemGrp, SWT.NONE);
					String[] treeData;

					// Single keys carry the duplicates flag in their label; Composite segments do
					// not, since the flag sits on the Composite row.
					if (itemGrp == alternateItem)
						treeData = new String[] {
								"[" + altKeyOffs[i] + ","
										+ altKeyLengths[i] + ","
										+ ((altKeyDuplicates[i]) ? "Y" : "N")
										+ "]", altKeyOffs[i].toString(),
								altKeyLengths[i].toString(),
								(altKeyDuplicates[i]) ? "Y" : "N" };
					else
						treeData = new String[] {
								"[" + altKeyOffs[i] + ","
										+ altKeyLengths[i] + "]",
								altKeyOffs[i].toString(),
								altKeyLengths[i].toString() };

					treeItem.setText(treeData);

					// For the inputKeyTree
					if (showAll)
					{
						TreeItem treeItem1 = new TreeItem(itemGrp1, SWT.NONE);
						treeItem1.setText(treeData);
					}
				}
			}

			for (TreeItem item : keyTree.getItems()) {
				if (item.getItemCount() > 0)
					setTreeState(item, true);
			}
			if (showAll)
			{
				for (TreeItem item1 : inputKeyTree.getItems()) {
					if (item1.getItemCount() > 0)
						setTreeState(item1, true);
				}
			}

		} else {
			if ((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
				Object keyLen = _DCB_getKeyLength.invoke(_DCBObject);
				if (keyLen != null) {
					Integer[] keyLengths = (Integer[]) keyLen;
					// Only the first length of a NUMBERED block is shown as the relative key
					// length.
					lenText.setText(keyLengths[0].toString());
					if (showAll) {
						inputDcbText.append("Relative Key Length:"
								+ lenText.getText() + "\n");
					}
				}
			}
		}

		if (_DCB_getRecordMinimum.invoke(_DCBObject) != null) {
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText
						.append("Rec Min:" + recMin.getText() + "  ");
			}
		} else
			recMin.setEnabled(false);
		if (_DCB_getRecordMaximum.invoke(_DCBObject) != null) {
			recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText
						.append("Rec Max:" + recMax.getText() + "  ");
			}
		}

		if (_DCB_getRecordAverage.invoke(_DCBObject) != null) {
			recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
			if (showAll) {
				inputDcbText.append("Rec Avg:" + recAvg.getText()
						+ "  ");
			}
		}

		if (showAll) {
			inputDcbText.append("\n");
		}
		if (_DCB_getRecordFormat.invoke(_DCBObject) != null) {
			String recFormat;
			Object recFormatObj = null;
			recFormatObj = _DCB_getRecordFormat.invoke(_DCBObject);
			// A space is appended so the code matches only the entry with that exact code, e.g. "V
			// " matches "V - Variable" but not "VB - Variable block".
			recFormat = recFormatObj.toString() + " ";
			for (String s : RECFORMAT_VALUES) {
				if (s.startsWith(recFormat)) {
					recFormatCmb.setText(s);
					if (showAll) {
						inputDcbText
								.append("Format:" + recFormatCmb.getText() + "\n");
					}
					break;
				}
			}
		}


		// The block must report a charset; it is trimmed and uppercased before display.
		String charset = (String) _DCB_getCharset.invoke(_DCBObject);
		charsetCombo.setText(charset.trim().toUpperCase());
		if (showAll) {
			inputDcbText.append("Charset:" + charsetCombo.getText() + "\n");
		}

		_DCB_unlockDCB.invoke(_DCBObject);
		
		// For VDB indexed blocks, lines ending in "-relate=<dataset>" name related index entries
		// (the text before "-relate="), and lines with -keyoff= or -keylen= are kept. An alternate
		// is matched to the first related name for which both "<name>-keyoff=<offsets>" and
		// "<name>-keylen=<lengths>" occur as whole lines. E.g. name "CUSTX1" and key [10,4] need
		// "CUSTX1-keyoff=10" and "CUSTX1-keylen=4".
		if ( protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED"))
		{
			String relate = "-relate=" + datanameText;
			ArrayList relates = new ArrayList();
			ArrayList keyList = new ArrayList();
			String path = (String)_DCB_getDcbPath.invoke(_DCBObject);
			if (path != null) {
				BufferedReader reader = new BufferedReader(new FileReader(path));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.endsWith(relate)) { 
						relates.add(line.split("-relate=")[0]); }
					else if (line.contains("-keylen=") ||
							line.contains("-keyoff="))
					{
						keyList.add(line);
					}
				}
				reader.close();
			}
			for (TreeItem altItem: alternateItem.getItems())
			{
				String keyOffsets = "";
				String keyLengths = "";
				if (altItem.getText(0).equals("Composite"))
				{
					for (TreeItem kL: altItem.getItems())
					{
			    		// Composite segments are joined with commas, e.g. segments [0,3] and [8,1]
			    		// give "-keyoff=0,8" and "-keylen=3,1".
			    		keyOffsets += (keyOffsets.isEmpty()) ? "-keyoff=" + kL.getText(1) :
		    			"," + kL.getText(1);
			    		keyLengths += (keyLengths.isEmpty()) ? "-keylen=" + kL.getText(2) :
		    			"," + kL.getText(2);
					}
				}
				else
				{
					keyOffsets="-keyoff=" + altItem.getText(1);
					keyLengths="-keylen=" + altItem.getText(2);
				}
				
				for (Object ob: relates)
				{
					String rel = (String)ob;
					if (keyList.contains(rel+keyOffsets) && keyList.contains(rel+keyLengths))
					{
						// The first match fills the data name; if it is already set, the match
						// fills the path name instead.
						if (altItem.getText(4).isEmpty())
							altItem.setText(4,rel);
						else
							altItem.setText(5,rel);
						break;
					}
				}
			}
			if (showAll)
			{
				for (TreeItem altItem: inputAltItem.getItems())
				{
					String keyOffsets = "";
					String keyLengths = "";
					if (altItem.getText(0).equals("Composite"))
					{
						for (TreeItem kL: altItem.getItems())
						{
				    		keyOffsets += (keyOffsets.isEmpty()) ? "-keyoff=" + kL.getText(1) :
			    			"," + kL.getText(1);
				    		keyLengths += (keyLengths.isEmpty()) ? "-keylen=" + kL.getText(2) :
			    			"," + kL.getText(2);
						}
					}
					else
					{
						keyOffsets="-keyoff=" + altItem.getText(1);
						keyLengths="-keylen=" + altItem.getText(2);
					}
					
					for (Object ob: relates)
					{
						String rel = (String)ob;
						if (keyList.contains(rel+keyOffsets) && keyList.contains(rel+keyLengths))
						{
							altItem.setText(4, rel);
							break;
						}
					}
				}

				// The input tree always puts the match in column 4, then widens that column and
				// names the Primary root and any unnamed alternates after the dataset.
				inputKeyTree.getColumn(4).setResizable(true);
				inputKeyTree.getColumn(4).setWidth(150);
				if (inputPrimaryItem.getText(4).isEmpty())
					inputPrimaryItem.setText(4, datanameText);
				for (i=0; i < inputAltItem.getItemCount(); i++)
					if (inputAltItem.getItem(i).getText(4).isEmpty())
						inputAltItem.getItem(i).setText(4, datanameText + "_" + i);
			}
		}

	}

	/**
	 * Checks the form in order and stops at the first problem with an error box. It also has side
	 * effects: it sets `recFrom` and `recTo`, may strip a "VDB:" or "VSQL:" prefix from the
	 * location and select that protocol, fills an empty enabled average from the maximum, and
	 * computes `outDsnName` and `outDsnPath`.
	 */
	private boolean validateInput() {

		if (logBttn.getSelection() && logText.getText().isEmpty()) {
			MessageDialog
					.openError(dcbShell, TRANSFORM_TITLE, "Log file not specified");
			return false;
		}
		recFrom = recTo = 0;
		if (countRadioBttn.getSelection()) {
			// A count of 0 is refused; non-digit input is already blocked by the verify listener.
			if (countText.getText().isEmpty()
					|| (recFrom = Integer.valueOf(countText.getText())) == 0) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Invalid count value");
				return false;
			}

		}
		if (rangeRadioBttn.getSelection()) {
			// The start may equal the end but not exceed it; e.g. 3-3 passes and 5-3 is refused.
			if (fromText.getText().isEmpty()
					|| toText.getText().isEmpty()
					|| (recFrom = Integer.valueOf(fromText.getText())) > (recTo = Integer
							.valueOf(toText.getText()))) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Invalid range value");
				return false;
			}
		}

		if (datalocText.isVisible() && datalocText.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Invalid output dataset location");
			return false;
		}



		// This is an exact string comparison with the input path, so a different spelling of the
		// same file is not caught here.
		if ( datalocText.isVisible() && datalocText.getText().equals(inDsnPath)) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
			"Input/Output file names match");
			return false;
		}
		
		// E.g. "VDB:CUST" selects VDB and, outside database mode, leaves "CUST" as the location; a
		// "VSQL:" prefix is always stripped.
		if (datalocText.getText().startsWith("VDB:"))
		{
			protocolCombo.setText("VDB");
		    if (!(System.getProperty("dcb.mode.db").equalsIgnoreCase("true")))
		    {
			    String loc = datalocText.getText();
			    String val = loc.substring(loc.indexOf(':')+1);
			    datalocText.setText(val);
		    }
		}
		else if (datalocText.getText().startsWith("VSQL:"))
		{
			protocolCombo.setText("VSQL");
		    String loc = datalocText.getText();
		    String val = loc.substring(loc.indexOf(':')+1);
		    datalocText.setText(val);
		}
		
	    if (!(System.getProperty("dcb.mode.db").equalsIgnoreCase("true")))
	    {
			// The directory is everything up to and including the last platform separator; it must
			// be writable because the output block is created there.
			int lastSeparator = datalocText.getText().lastIndexOf(File.separatorChar);
			File dir = new File(datalocText.getText().substring(0,lastSeparator+1));
			if (dir.canWrite() == false) {
				MessageDialog
						.openError(
								dcbShell,
								TRANSFORM_TITLE,
								"Cannot create  Dataset Control Block (DCB) to hold descriptive dataset information at "
										+ datalocText.getText().substring(0,
												lastSeparator+1)
										+ ".dcb\n"
										+ "Check directory permissions and ownership.");
				return false;
			}
	    }

		if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Primary key not specified");
			return false;
		}

		if (lenText.isVisible()) {
			if (lenText.getText().isEmpty() || Integer.parseInt(lenText.getText()) == 0) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Relative key value not specified");
				return false;
			}
		}

		if (recMin.isVisible() && recMin.isEnabled())
			if (recMin.getText().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Minimum record length not specified");
				return false;
			}
		if (recMax.isVisible() && recMax.isEnabled())
			if (recMax.getText().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Maximum record length not specified");
				return false;
			}
		if (recAvg.isVisible() && recAvg.isEnabled() && recAvg.getText().isEmpty())
			recAvg.setText(recMax.getText());
		//charset needs to be specified
		if (charsetCombo.getText().trim().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Charset needs to be specified");
			charsetCombo.setFocus();
			return false;
		} else {
			try {
				// The bytes are only decoded to test whether the JVM supports the charset name;
				// only an unsupported name is reported.
				byte[] array = new byte[] { 66, 67, 68, 69, 70, 49, 50, 51, 52 };
				new String(array,
						charsetCombo.getText().trim().toUpperCase());
			} catch (UnsupportedEncodingException uee) {
				MessageDialog.openWarning(dcbShell, TRANSFORM_TITLE,
						"UnsupportedEncodingException Exception: "
								+ uee.getMessage()
								+ "\n Java does not support the charset/codepage.");
				charsetCombo.setFocus();
				return false;
			}
		}
		// compute outputDsnname, outputdsnpath
		outDsnName = datanameText;
		outDsnPath = datalocText.getText();
		if (protocolCombo.getText().equals("VDB")) {
			if (tblNameText.getText().trim().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Output DSN name not specified");
				return false;
			}
			if (inDsnPath.equals(outDsnPath)) {
				if (MessageDialog.openConfirm(dcbShell, TRANSFORM_TITLE,
						"Output DSN name matches input DSN name. This will cause the output DCB entry to overwrite the existing input DCB entry. Continue?") == false)
					return false;
			}
		}
		if (protocolCombo.getText().equals("VDB")) {
			outDsnName = tblNameText.getText();
			int ind = datalocText.getText().lastIndexOf(File.separatorChar);
			if (ind != -1)
				outDsnPath = datalocText.getText().substring(0,
						ind + 1)
						+ outDsnName;
		}
		return true;
	}

	/**
	 * Finds the active connection in the stored settings and makes it the current connection. Each
	 * record is a comma list: name, user, password, url, driver, autocommit, isolation label,
	 * catalog, readonly. Only the record whose name matches the active name, ignoring case, is
	 * used; it is registered with the global connection list through reflection and summarised in
	 * the connection field.
	 */
	private void setSqlConn() {
		IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
		activeConnInfo = "";
		String settings = preferenceStore.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
		String activeName = preferenceStore.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
		String connName = null;
		if (!settings.isEmpty()) {
			String separator = "";
			// plugin versions before 17.12.18 (other than 0.0.0) separate stored connections with ';'
			if (CobolPlugin.getVersion().compareTo("17.12.18") < 0 && CobolPlugin.getVersion().compareTo("0.0.0") != 0)  {
				separator = ";";
			}
			else {
				separator = "#";
			}
			// Records end with a true/false field followed by the separator, so each such pair
			// becomes the flag plus a newline. E.g. with '#', "A,u,p,url,d,false,Read
			// Committed,c,false#B,..." splits into a line for A and a line for B.
			settings = settings.replaceAll("(?i:(true|false)("+separator+"))", "$1\n");
			for (String connLine : settings.split("\n")) {
				connName = "";
  				String[] fields = connLine.split(",");
				if(activeName.equalsIgnoreCase(fields[0])) {
					autocommit = "FALSE";
					isolation = "uncommitted";
					readonly = "FALSE";
					// Blank user, url, driver and catalog fields leave the previous values in
					// place, whereas password is cleared and autocommit, isolation and readonly
					// were reset just above.
					for (int ii=0;ii<fields.length;ii++) {
						if(ii==0) {
							connName = fields[ii];
							activeConnInfo+="Conn name="+fields[ii]+", ";
						}
						else if(ii==1) {
							if(!(fields[ii].isEmpty())) {
								user = fields[ii];
								activeConnInfo+="user="+fields[ii]+", ";
							}
						}
						else if(ii==2) {
							if(fields[ii].isEmpty()) {
								password = "";
								activeConnInfo+="password=, ";
							}
							else {
								password = fields[ii];
								activeConnInfo+="password="+fields[ii]+", ";
							}
						}
						else if (ii == 3) {
							if (!(fields[ii].isEmpty())) {
								url = fields[ii];
								activeConnInfo+="url="+fields[ii]+", ";
							}
						}
						else if (ii == 4) {
							if (!(fields[ii].isEmpty())) {
								driver = fields[ii];
								activeConnInfo+="driver="+fields[ii]+", ";
							}
						}
						else if (ii == 5) {
							if (!(fields[ii].isEmpty())) {
								autocommit = fields[ii];
								activeConnInfo+="autocommit="+fields[ii]+", ";
							}
						}
						else if (ii == 6) {
							if (!(fields[ii].isEmpty())) {
								activeConnInfo+="isolation="+fields[ii]+", ";
								// Isolation labels are mapped to the keywords used in profiles; an
								// unrecognised label leaves "uncommitted".
								if (fields[ii].equals("Repeatable Read")) {
									isolation = "repeatable";
								}
								if (fields[ii].equals("Read Uncommitted")) {
									isolation = "uncommitted";
								}
								if (fields[ii].equals("Read Committed")) {
									isolation = "committed";
								}
								if (fields[ii].equals("Serializable")) {
									isolation = "serializable";
								}
							}
						}
						else if (ii == 7) {
							if (!(fields[ii].isEmpty())) {
								catalog = fields[ii];
								activeConnInfo+="catalog="+fields[ii]+", ";
							}
						}
						else if (ii == 8) {
							if (!(fields[ii].isEmpty())) {
								readonly = fields[ii];
								activeConnInfo+="readonly="+fields[ii]+", ";
							}
						}
					}
					try {
						Object connections = editorView._VDB_getGlobalSqlConnections.invoke(null);
						editorView._SqlConnections_addConnection.invoke(connections,
							connName,
							user,
							password,
							driver,
							url,
							catalog,
							autocommit,
							isolation,
							readonly);
					} catch (InvocationTargetException e) {
        				ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization",e.getTargetException());
					} catch (Exception e) {
        				ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization",e);
					}
					break;
				}
			}
		}
		activeConnText.setText(activeConnInfo);
	}

	/**
	 * Load a profile containing all the parameters for the data load. This is using Java properties.
	 * @param filename
	 */
	private void loadProfile(String filename) {
		// Reads the profile with Properties and refills the form from it. The version must match
		// `CURR_PROF_VERSION`. The range mode is reset to All, both key lists and the DSN name are
		// cleared, and entries are applied in sorted key order. Key arrays and index names are
		// gathered during the pass and turned into tree rows afterwards. A final protocol Modify
		// event reapplies the VDB/VSQL visibility rules.
		Properties props = new Properties();

		try {
			// The directory comes from the `profFileLoc` field, not from `filename`, so callers
			// must set the field to the same path first.
			if(profFileLoc.indexOf(File.separatorChar) != -1) {
				profDirLoc = profFileLoc.substring(0,profFileLoc.lastIndexOf(File.separatorChar));
			}
			else
				profDirLoc = profFileLoc;
			InputStream is = new FileInputStream(new File(filename));
			if (is == null) {
				return;
			}
			props.load(is);
			String profVers = null;
			if ((profVers = props.getProperty("PROF-VERSION")) == null || !profVers.equals(CURR_PROF_VERSION)) {
				ECErrorDialog.openError("Transform", "Load Profile Version Error", new Throwable("PROF-VERSION="+profVers));
				is.close();
				return;
			}

			// Properties has no order, so entries are copied into a TreeMap and applied
			// alphabetically by key.
			Set<Map.Entry<Object, Object>> entries = props.entrySet();
			String primOffs = null;
			String primLens = null;
			Map<String, String> kLists = new HashMap<String, String>();
			String altOffs = null;			
			String altLens = null;			
			String altDups = null;			
			String altGroups = null;

			allRadioBttn.setSelection(true);
			countRadioBttn.setSelection(false);
			rangeRadioBttn.setSelection(false);
			Event ev = new Event();
			// Firing Selection runs the All button's listener, disabling the count and range
			// fields as a real click would.
			allRadioBttn.notifyListeners(SWT.Selection,ev);

			primaryItem.removeAll();
			alternateItem.removeAll();

			tblNameText.setText("");
			
			SortedMap<String,String> sortedMap = new TreeMap<String,String>();
			for (Map.Entry<Object, Object> ent : entries) {
				sortedMap.put((String)ent.getKey(),(String)ent.getValue());
			}
			String actConn = null;
			String newSettings = null;
			String connName = null;
			IPreferenceStore preferenceStore = CobolPlugin.getDefault().getPreferenceStore();
			autocommit= "FALSE";
			isolation = "uncommitted";
			readonly = "FALSE";
			for (Map.Entry<String, String> ent : sortedMap.entrySet()) {
				if (ent.getKey().equals("CONVERTCOUNT")) {
					countRadioBttn.setSelection(true);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.setSelection(false);
					ev = new Event();
					countRadioBttn.notifyListeners(SWT.Selection,ev);
					countText.setText(ent.getValue());
				}
				else if (ent.getKey().equals("CONVERTRANGE")) {
					rangeRadioBttn.setSelection(true);
					countRadioBttn.setSelection(false);
					allRadioBttn.setSelection(false);
					ev = new Event();
					rangeRadioBttn.notifyListeners(SWT.Selection,ev);
					// range is given as "from-to"
					String[] fromTo = ent.getValue().split("-");
					if(fromTo.length == 2) {
						fromText.setText(fromTo[0]);
						toText.setText(fromTo[1]);
						continue;
					}
		    		ECErrorDialog.openError("Transform", "Load Profile Error", new Throwable(ent.getKey()+"="+ent.getValue()));
				}
				else if (ent.getKey().equals("LOGFILE")) {
					File fl = new File(ent.getValue());
					// Relative LOGFILE and OUTFILE-DSNPATH values are resolved against the
					// profile's directory and stored as canonical paths.
					if (fl.isAbsolute()) {
						logText.setText(ent.getValue());
					}
					else {
						fl = new File(profDirLoc,ent.getValue());
						logText.setText(fl.getCanonicalPath());
					}
					logBttn.setSelection(true);
					ev = new Event();
					logBttn.notifyListeners(SWT.Selection,ev);
				}
				else if (ent.getKey().equals("OUTFILE-DSNPATH")) {
					File fl = new File(ent.getValue());
					if (fl.isAbsolute()) {
						datalocText.setText(ent.getValue());
					}
					else {
						fl = new File(profDirLoc,ent.getValue());
						datalocText.setText(fl.getCanonicalPath());
					}
					ev = new Event();
					// The Modify event makes the location listener recompute the dataset name and
					// the DSN name field from the new path.
					datalocText.notifyListeners(SWT.Modify,ev);
				}
				else if (ent.getKey().equals("OUTFILE-ORIENT")) {
					orientationCmb.setText(ent.getValue());
					ev = new Event();
					orientationCmb.notifyListeners(SWT.Modify,ev);
				}
				else if(ent.getKey().equals("OUTFILE-FORMAT")) {
					String code = ent.getValue();
					for (String s : RECFORMAT_VALUES) {
						if(s.startsWith(code)) {
							recFormatCmb.setText(s);
							ev = new Event();
							recFormatCmb.notifyListeners(SWT.Modify,ev);
							break;
						}
					}
				}
				else if(ent.getKey().equals("OUTFILE-PRIMARY-OFFSETS")) {
					// Array values are stored bracketed, e.g. "[0, 4]"; the brackets are stripped
					// here and the commas split after the loop.
					primOffs = ent.getValue().substring(1,ent.getValue().length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-PRIMARY-LENGTHS")) {
					primLens = ent.getValue().substring(1,ent.getValue().length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-RELKEY-LENGTH")) {
					lenText.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-OFFSETS")) {
					altOffs = ent.getValue().substring(1,ent.getValue().length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-LENGTHS")) {
					altLens = ent.getValue().substring(1,ent.getValue().length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-DUPS")) {
					altDups = ent.getValue().substring(1,ent.getValue().length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-ALTKEY-GROUPS")) {
					altGroups = ent.getValue().substring(1,ent.getValue().length()-1);
				}
				else if(ent.getKey().equals("OUTFILE-REC-MINIMUM")) {
					recMin.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-REC-MAXIMUM")) {
					recMax.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-REC-AVG")) {
					recAvg.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-PROTOCOL")) {
					protocolCombo.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-CHARSET")) {
					charsetCombo.setText(ent.getValue());
				}
				else if(ent.getKey().equals("OUTFILE-APPEND")) {
					appendBttn.setSelection(ent.getValue().equalsIgnoreCase("true"));
				}
				else if(ent.getKey().equalsIgnoreCase("sql.file.useEbcdicBinaryColumn")) {
					ebcBinaryCol.setSelection(ent.getValue().equalsIgnoreCase("true"));
				}
				else if(ent.getKey().startsWith("VDB-IDXINFO-")) {
					// E.g. "[10][4][CUSTP]" splits on "][" into "[10", "4", "CUSTP]", giving key
					// "10:4" and value "<name>,CUSTP"; "[10][4][]" leaves the path empty and
					// stores the name alone. Composite keys become "off:len" pairs joined by
					// commas, e.g. "0:3,8:1".
					String[] secs = ent.getValue().split("\\]\\[");
					String[] cols = secs[0].substring(1).split(",");
					String[] typs;
					String unique = "";
					if(secs.length == 2) {
						typs = secs[1].substring(0,secs[1].length()-1).split(",");
					}
					else {
						typs = secs[1].split(",");
						unique = secs[2].substring(0, secs[2].length()-1);
					}
					String key = "";
					for(int ii=0;ii<cols.length;ii++) {
						if(ii != 0)
							key+=",";
						key+=cols[ii].trim()+":"+typs[ii].trim();
					}
					if(!unique.isEmpty()) {
						kLists.put(key, ent.getKey().replaceFirst("VDB-IDXINFO-", "")+","+unique);
					}
					else {
						kLists.put(key, ent.getKey().replaceFirst("VDB-IDXINFO-", ""));
					}
				}
				else if(ent.getKey().toLowerCase().matches("sql\\..*\\.user|sql\\..*\\.password|sql\\..*\\.url|sql\\..*\\.driver|sql\\..*\\.autocommit|sql\\..*\\.isolation|sql\\..*\\.catalog|sql\\..*\\.readonly")) {
					if(actConn == null) {
						String[] tmp = ent.getKey().split("\\.");
						actConn = "Conn name="+tmp[1];
						connName = tmp[1];
						preferenceStore.putValue(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME,tmp[1]);
						String settings = preferenceStore.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
						if(settings.isEmpty()) {
							newSettings = tmp[1];
						}
						else {
							String lookup = "^"+connName+",.*";
							String lookup2 = ".*#"+connName+",.*";
							// A record already stored under that name, at the start or after a
							// '#', leaves `newSettings` empty so nothing is appended.
							if(settings.matches(lookup) || settings.matches(lookup2)) {
								newSettings = "";
							} else {
								newSettings = settings+"#"+tmp[1];
							}
						}
					}
					String val = ent.getKey().toLowerCase();
					actConn+=", "+val.substring(val.lastIndexOf('.')+1)+"="+ent.getValue();
					String mval = ent.getValue();
					if(val.endsWith(".user")) {
						user = mval;
					}
					else if (val.endsWith(".password")) {
						password = mval;
					}
					else if (val.endsWith(".url")) {
						url = mval;
					}
					else if (val.endsWith(".driver")) {
						driver = mval;
					}
					else if (val.endsWith(".autocommit")) {
						autocommit = mval;
					}
					else if (val.endsWith(".isolation")) {
						isolation = mval; 
					}
					else if (val.endsWith(".catalog")) {
						catalog = mval;
					}
					else if (val.endsWith(".readonly")) {
						readonly = mval;
					}
				}
			}

			// The connection is registered with the global connection list; a new settings record
			// gets its attributes appended in the field order `setSqlConn` reads.
			if(actConn != null) {
				Object connections = editorView._VDB_getGlobalSqlConnections.invoke(null);
				editorView._SqlConnections_addConnection.invoke(connections,
						connName,
						user,
						password,
						driver,
						url,
						catalog,
						autocommit,
						isolation,
						readonly);
				if(!newSettings.isEmpty()) {
					newSettings+=","+user;
					newSettings+=","+password;
					newSettings+=","+url;
					newSettings+=","+driver;
					newSettings+=","+autocommit;
					newSettings+=","+isolation;
					newSettings+=","+catalog;
					newSettings+=","+readonly;

					preferenceStore.putValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS,newSettings);
				}
				activeConnInfo = actConn;
				activeConnText.setText(activeConnInfo);
			}

			// Primary rows are built only when the offset and length counts agree; otherwise the
			// primary keys stay empty.
			if(primOffs != null) {
				String[] pos = primOffs.split("\\s*,\\s*");
				String[] lens = primLens.split("\\s*,\\s*");
				if(pos.length == lens.length) {
					for(int ii=0;ii<pos.length;ii++) {
						TreeItem it = new TreeItem(primaryItem, SWT.NONE);
						it.setText(0,"["+pos[ii]+","+lens[ii]+"]");
						it.setText(1,pos[ii]);
						it.setText(2,lens[ii]);
					}
					
					ev = new Event();
					ev.item = primaryItem;
					primaryItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand,ev);
				}
			}
			
			// Rebuilds the alternates flattened by the profile writer: runs of one non -1 group
			// become one Composite, and -1 entries become single keys. Under VDB, whenever a
			// Composite ends its accumulated "off:len,..." key looks up the index names from the
			// VDB-IDXINFO entries, falling back to the DSN name plus ".IDX".
			if(altOffs != null) {
				String[] pos = altOffs.split("\\s*,\\s*");
				String[] lens = altLens.split("\\s*,\\s*");
				String[] dup = altDups.split("\\s*,\\s*");
				String[] grup = altGroups.split("\\s*,\\s*");
				if((pos.length == lens.length) && (pos.length == dup.length) && (pos.length == grup.length)) {
					TreeItem secondLevel = null;
					String group = "-1";
					String actKey = "";
					for(int ii=0;ii<pos.length;ii++) {
						if(grup[ii].equals("-1")) {
							if(protocolCombo.getText().equals("VDB")) {
								if(!group.equals("-1")) {
									String ik = kLists.get(actKey);
									if(ik == null) {
										secondLevel.setText(4, tblNameText.getText()+".IDX");
									}
									else if(ik.indexOf(',') == -1)
										secondLevel.setText(4, ik);
									else {
										String iksplit[] = ik.split(",",2);
										secondLevel.setText(4, iksplit[0]);
										secondLevel.setText(5, iksplit[1]);
									}
								}
								actKey = "";
							}
							group = grup[ii];
							secondLevel =  null;
							TreeItem it = new TreeItem(alternateItem, SWT.NONE);
							it.setText(0,"["+pos[ii]+","+lens[ii]+","+(dup[ii].toUpperCase().equals("TRUE") ? "Y" : "N")+"]");
							it.setText(1,pos[ii]);
							it.setText(2,lens[ii]);
							it.setText(3,dup[ii].toUpperCase().equals("TRUE") ? "Y" : "N");
							if(protocolCombo.getText().equals("VDB")) {
								String ik = kLists.get(pos[ii]+":"+lens[ii]);
								if(ik == null) {
									it.setText(4, tblNameText.getText()+".IDX");
								}
								else if(ik.indexOf(',') == -1)
									it.setText(4, ik);
								else {
									String iksplit[] = ik.split(",",2);
									it.setText(4, iksplit[0]);
									it.setText(5, iksplit[1]);
								}
							}
						}
						else {
							// A new Composite starts when there is no open one or the group number
							// changes, after the previous Composite has received its VDB names.
							if((secondLevel != null && group.equals(grup[ii])) == false) {
								if(protocolCombo.getText().equals("VDB")) {
									if(!group.equals("-1")) {
										String ik = kLists.get(actKey);
										if(ik == null) {
											secondLevel.setText(4, tblNameText.getText()+".IDX");
										}
										else if(ik.indexOf(',') == -1)
											secondLevel.setText(4, ik);
										else {
											String iksplit[] = ik.split(",",2);
											secondLevel.setText(4, iksplit[0]);
											secondLevel.setText(5, iksplit[1]);
										}
									}
									actKey = "";
								}
								group = grup[ii];
								secondLevel =  new TreeItem(alternateItem, SWT.NONE);
								secondLevel.setText("Composite");
								secondLevel.setText(3, dup[ii].toUpperCase().equals("TRUE") ? "Y" : "N");
								ev = new Event();
								ev.item = secondLevel;
								secondLevel.setExpanded(true);
								keyTree.notifyListeners(SWT.Expand,ev);
							}
							if(actKey.isEmpty()) {
								actKey = pos[ii]+":"+lens[ii];
							}
							else {
								actKey+=","+pos[ii]+":"+lens[ii];
							}
							TreeItem it = new TreeItem(secondLevel, SWT.NONE);
							it.setText(0,"["+pos[ii]+","+lens[ii]+"]");
							it.setText(1,pos[ii]);
							it.setText(2,lens[ii]);
						}
					}
					// The last Composite has no following entry to close it, so its names are
					// assigned here.
					if(protocolCombo.getText().equals("VDB")) {
						if(!group.equals("-1")) {
							String ik = kLists.get(actKey);
							if(ik == null) {
								secondLevel.setText(4, tblNameText.getText()+".IDX");
							}
							else if(ik.indexOf(',') == -1)
								secondLevel.setText(4, ik);
							else {
								String iksplit[] = ik.split(",",2);
								secondLevel.setText(4, iksplit[0]);
								secondLevel.setText(5, iksplit[1]);
							}
						}
						actKey = "";
					}
					ev = new Event();
					ev.item = alternateItem;
					alternateItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand,ev);
				}
			}
			// Reapplies protocol-dependent visibility and defaults after all fields are set, since
			// setting the protocol text during the loop fires no listener.
			ev = new Event();
			protocolCombo.notifyListeners(SWT.Modify,ev);

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
    		ECErrorDialog.openError("Transform", "Load Profile", e);
		}
	}
	
	/**
	 * Writes the profile at `profFileLoc` only if `validateInput` passes, which also refreshes the
	 * output name and path it writes. It writes the usage header, the active connection,
	 * batch-insert and database block settings, the input path and record range, the output path
	 * and block, VDB index information and the input block's attributes. The editor then adds its
	 * record layout data to the same file.
	 */
	private void saveToProfile(boolean askPathsRelative) {
		if (validateInput()) {
			isPathsRelative = false;
			if (askPathsRelative){
				if (MessageDialog.openQuestion(dcbShell, TRANSFORM_TITLE, "Save file paths relative to profile location?")) {
					isPathsRelative = true;
					// Relative paths are computed against this directory; e.g. profile
					// "/p/prof/x.prof" and input "/p/data/IN" give "../data/IN".
					profilePath = Paths.get(profFileLoc.substring(0, profFileLoc.lastIndexOf(File.separatorChar)));
				}
			}
			try {
				// ISO-8859-1 matches the encoding `Properties.load` uses for byte streams, so
				// `loadProfile` reads back the same characters.
				profFile = new PrintWriter(profFileLoc,"ISO-8859-1");
				
				profFile.println("#Example Software Inc. Elastic Common Record Editor Transform Profile");
				profFile.println("#This file is generated by the [Save Profile] option in the Transform feature of the Elastic Common Record Editor");
				profFile.println("#To run the transform feature from the command prompt use the following command:");
				profFile.println("#    java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform ");
                profFile.println("#             [help] [quietmode] [warnxfdcharset] [norecvalidate] [badrecordexit] [key=value] myfile.prof");                
                profFile.println("#");
                profFile.println("#    help       - Display help Information");
                profFile.println("#");
                profFile.println("#    quietmode  - Display only final count of records converted");
                profFile.println("#");
                profFile.println("#    warnxfdcharset - If the XFD Charset does not match the load file charset, issue a warning but do not exit");
                profFile.println("#                     Default behavior is to exit");
                profFile.println("#");
                profFile.println("#     norecvalidate - Specifying this option prevents validation of the record length to the various fields in the record layout");
                profFile.println("#                     Default behavior is to perform validation");                
                profFile.println("#");
                profFile.println("#    badrecordexit - For bad record situations such as invalid size etc issue a warning and exit");
                profFile.println("#                    Default behavior is to issue a warning and continue");
                profFile.println("#");	       
                profFile.println("#    key:value   - Override key:value specified in .prof file");                
                profFile.println("#                  For e.g. OUTFILE-ALTKEY-OFFSETS:\"[3, 2]\" ");
                profFile.println("#                  Note: Value for Key:Value pairs that contains spaces should be enclosed within quotes");
                profFile.println("#                  The following are the Key:Value pairs that may be specified");
                profFile.println("#");
                profFile.println("#sql.<conn-name>.user=<active sql connection user name>");
                profFile.println("#sql.<conn-name>.password=<active sql connection password>");
                profFile.println("#sql.<conn-name>.url=<active sql connection url>");
                profFile.println("#sql.<conn-name>.driver=<active sql connection driver location>");
                profFile.println("#sql.<conn-name>.autocommit=<active sql connection auto commit (true|false)>");
                profFile.println("#sql.<conn-name>.isolation=<active sql connection isolation (repeatable|uncommitted|committed|serializable)>");
                profFile.println("#sql.<conn-name>.catalog=<active sql connection catalog>");
                profFile.println("#sql.<conn-name>.readonly=<active sql connection readonly (true|false)>");
                profFile.println("#");
                profFile.println("#DCBDB-MODE=true|false (true when dcb info is stored in a database instead of flat file");
                profFile.println("#The following attributes begining with DCBDB- apply for DCBDB-MODE=true");
                profFile.println("#    DCBDB-DRIVER=<Driver-info>");
                profFile.println("#    DCBDB-URL=<Url-conn-info>");
                profFile.println("#    DCBDB-USER=<Database user>");
                profFile.println("#    DCBDB-PASS=<Database password>");
                profFile.println("#    DCBDB-TBLEXT=<Extension for dcb table>");
                profFile.println("#    DCBDB-DRIVER-JAR=<Driver jar location>");
                profFile.println("#");
                profFile.println("#LOGFILE=path/to/logfile  [On Windows use \\\\ as file path separator]");
                profFile.println("#INFILE-DSNPATH=path/to/input/dataset  [On Windows use \\\\ as file path separator]");
                profFile.println("#INFILE DSN Attributes - The list of dsn attributes for the input file. If not specified");
                profFile.println("#                        then dcb located in the data file folder is used for attributes.");
                profFile.println("#CONVERTCOUNT=n   (n is the number of records to be converted)");
                profFile.println("#CONVERTRANGE=n-m (n-m is the range of records to be converted)");
                profFile.println("#OUTFILE-APPEND=TRUE|FALSE   Default behavior is to create new files. Set to TRUE to append.");
                profFile.println("#OUTFILE-DSNPATH=path/to/output/dataset [On Windows use \\\\ as file path separator]");
                profFile.println("#OUTFILE-ORIENT=INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
                profFile.println("#OUTFILE-FORMAT=F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
                profFile.println("#OUTFILE-PRIMARY-OFFSETS=[n, m, ....] (primary key offsets)");
                profFile.println("#OUTFILE-PRIMARY-LENGTHS=[n, m, ....] (primary key lengths)");
				profFile.println("#OUTFILE-RELKEY-LENGTH=n              (relative key length)");
				profFile.println("#OUTFILE-ALTKEY-OFFSETS=[n, m, ....] (alternate key offsets)");
				profFile.println("#OUTFILE-ALTKEY-LENGTHS=[n, m, ....] (alternate key lengths)");
				profFile.println("#OUTFILE-ALTKEY-DUPS=[true, false, ....] (alternate key duplicates allowed)");
				profFile.println("#OUTFILE-ALTKEY-GROUPS=[n, m, ....] (alternate key groups)");
				profFile.println("#                      OUTFILE-ALTKEY-GROUPS are used to identify split key groups. Non Split keys will have a");
				profFile.println("#                      indicator value of -1. For e.g.:- [0,0,-1,2,2,2,-1,3,3] represents the following keys:");
				profFile.println("#                      two field split key(0,0) , non split key(-1), 3 field split key(2,2,2) ,a non split key(-1)");
				profFile.println("#                      and a two field split key(3,3)");
				profFile.println("#OUTFILE-REC-MINIMUM=n    (record minimum length)");
				profFile.println("#OUTFILE-REC-MAXIMUM=n    (record maximum length)");
				profFile.println("#OUTFILE-REC-AVG=n        (record average length");
				profFile.println("#OUTFILE-PROTOCOL=EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
				profFile.println("#OUTFILE-CHARSET=Cp1047|ISO-8859-1 (Charset)");
				profFile.println("#VDB-IDXINFO-idxname=[n, m, ....][n1, m1, ....][Path]");
				profFile.println("#                    For each alternate index in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
				profFile.println("#                    where idxname is the index name");
				profFile.println("#                    The value contains a combination of offset values[n, m, ....],lengths[n1, m1, ....] and ");
				profFile.println("#                    AIX Path Name [Path]");

				profFile.println("#");
                profFile.println("#PROF-VERSION=1                     Profile Version");
                profFile.println("#RFS-VERSION=1                     XFD Record Format Structure");
                profFile.println("#XFD[n]-NAME=value                 -name of xfd xml file created during compilation [On Windows use \\\\ as file path separator]");
                profFile.println("#  XFD[n]-WHEN[n]-IDXDESC=value  --");
                profFile.println("#                                  |-WHEN conditional information. These may be repeated multiple times for each xfd xml file");
                profFile.println("#  XFD[n]-WHEN[n]-INFO=value     --");
                profFile.println("#XFDVISIBILITY=value             -XFD field visibility info. Occurs once");                

				String actConn = CobolPlugin.getDefault().getPreferenceStore().getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
				if (!actConn.isEmpty()){
				    String prefix = "sql." + actConn + ".";
				    profFile.println(prefix + "user=" + user);
				    profFile.println(prefix + "password=" + password);
				    profFile.println(prefix + "url=" + url);
				    profFile.println(prefix + "driver=" + driver);
				    profFile.println(prefix + "autocommit=" + autocommit);
				    profFile.println(prefix + "isolation=" + isolation);
				    profFile.println(prefix + "catalog=" + catalog);
				    profFile.println(prefix + "readonly=" + readonly);
				}				
				if (batchInsertBttn.isEnabled() && batchInsertBttn.getSelection()){
				    profFile.println("sql.file.useBatchInsert=TRUE");
				    profFile.println("sql.file.useBatchInsert.batchSize=" + batchSize.getText());
				}				
				profFile.println("PROF-VERSION=1");
				
				if (outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE) {
					String dsnpath = outDcbLoc.getText();
					String[] thearray = dsnpath.substring(1, dsnpath.length() - 1).split(", ");

					profFile.println("DCBDB-MODE=true");
					profFile.println("DCBDB-URL=" + thearray[0]);
					profFile.println("DCBDB-USER=" + thearray[1]);
					profFile.println("DCBDB-PASS=" + thearray[2]);
					profFile.println("DCBDB-TBLEXT=" + thearray[3]);
					profFile.println("DCBDB-DRIVER=" + thearray[4]);
					profFile.println("DCBDB-DRIVER-JAR=" + thearray[5]);					
					
				}
				if (protocolCombo.getText().equals("VDB") && ebcBinaryCol.getSelection()){
				    profFile.println("sql.file.useEbcdicBinaryColumn=true");
				}
				// Relative paths use '/' separators; absolute paths have each backslash doubled
				// because `Properties.load` treats a backslash as an escape, e.g. C:\data\IN is
				// written C:\\data\\IN.
				if (isPathsRelative && !lastProtocol.equals("VDB")){
					Path inputDCBPath = Paths.get(inDsnPath);
					profFile.println("INFILE-DSNPATH=" + profilePath.relativize(inputDCBPath).toString().replace("\\", "/"));				
				}
				else {
					profFile.println("INFILE-DSNPATH=" + inDsnPath.replace("\\", "\\\\"));
				}
				if (countRadioBttn.getSelection()) {
					// For Count mode `validateInput` stores the count in `recFrom`.
					profFile.println("CONVERTCOUNT=" + recFrom);
				} else if (rangeRadioBttn.getSelection()) {
					profFile.println("CONVERTRANGE=" + recFrom + "-" + recTo);
				}
				
				if (isPathsRelative && !protocolCombo.getText().equals("VDB")) {
					Path inputDCBPath = Paths.get(outDsnPath);
					profFile.println("OUTFILE-DSNPATH=" + profilePath.relativize(inputDCBPath).toString().replace("\\", "/"));
				}
				else {
					profFile.println("OUTFILE-DSNPATH=" + outDsnPath.replace("\\", "\\\\"));
				}
				profFile.println("OUTFILE-APPEND=" + appendBttn.getSelection());				
				saveOutputDCBToProfile();
				if (protocolCombo.getText().equals("VDB")){
					for (TreeItem item: alternateItem.getItems()){
						if (item.getText(0).equals("Composite")){
							Integer[] intarr1 = new Integer[item.getItemCount()];
							Integer[] intarr2 = new Integer[item.getItemCount()];
							int i=0;
							for (TreeItem subitems:item.getItems()){
								intarr1[i] = Integer.valueOf(subitems.getText(1));
								intarr2[i] = Integer.valueOf(subitems.getText(2));
								i++;
							}
							// E.g. a Composite named CUSTX1 with segments [0,3] and [8,1] and path
							// CUSTP writes "VDB-IDXINFO-CUSTX1=[0, 8][3, 1][CUSTP]"; a single key
							// writes "[10][4][]" when no path is set.
							profFile.println("VDB-IDXINFO-" + item.getText(4).trim() + "=" + Arrays.toString(intarr1) + Arrays.toString(intarr2) + "[" + item.getText(5).trim() + "]");
						}
						else {
							profFile.println("VDB-IDXINFO-" + item.getText(4).trim() + "=" + "[" + Integer.valueOf(item.getText(1)) + "]" + "[" + Integer.valueOf(item.getText(2)) + "]" + "[" + item.getText(5).trim() + "]");
						}
					}
				}				
				saveInputDCBToProfile();
				profFile.close();

				// Called after the writer is closed and given the same path and relative-path
				// choice.
				editorView.saveRFStoProfile(profFileLoc, isPathsRelative);				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ECErrorDialog.openError("Transform", "SaveProfile", e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ECErrorDialog.openError("Transform", "SaveProfile", e);
			}
			catch (Exception e){
				e.printStackTrace();
				ECErrorDialog.openError("Transform", "SaveProfile", e);
			}
		}
	}
	/**
	 * Writes each input block attribute as "<input name>-<attribute>=<value>", skipping any getter
	 * that returns null; e.g. input "CUST" with record length 80 writes "CUST-lrecl=80". Values
	 * come from `inputDCBObject`, not from the output controls.
	 */
	private void saveInputDCBToProfile() throws Exception {
		
		profFile.println("#Input DCB attributes follow:");
		if (_DCB_getOrientation.invoke(inputDCBObject)!=null) 				profFile.println(inDsnName +"-orient=" + _DCB_getOrientation.invoke(inputDCBObject).toString());				
		if (_DCB_getRecordFormat.invoke(inputDCBObject)!=null)				profFile.println(inDsnName + "-recfm=" + _DCB_getRecordFormat.invoke(inputDCBObject).toString());
		if (_DCB_getOrganization.invoke(inputDCBObject)!=null)				profFile.println(inDsnName + "-dsorg=" + _DCB_getOrganization.invoke(inputDCBObject).toString());
		String protocol = (String) _DCB_getProtocol.invoke(inputDCBObject);
		if (protocol != null && !protocol.isEmpty())
			profFile.println(inDsnName + "-proto=" + protocol);
			
		if (_DCB_getRecordMinimum.invoke(inputDCBObject)!=null)				profFile.println(inDsnName + "-recmin=" + _DCB_getRecordMinimum.invoke(inputDCBObject).toString());
		if (_DCB_getRecordAverage.invoke(inputDCBObject)!=null)				profFile.println(inDsnName + "-recavg=" + _DCB_getRecordAverage.invoke(inputDCBObject).toString());
		if (_DCB_getLrecl.invoke(inputDCBObject)!=null)						profFile.println(inDsnName + "-lrecl=" + _DCB_getLrecl.invoke(inputDCBObject).toString());
		if (_DCB_getBlksize.invoke(inputDCBObject)!=null)					profFile.println(inDsnName + "-blksize=" + _DCB_getBlksize.invoke(inputDCBObject).toString());
		if (_DCB_getLimit.invoke(inputDCBObject)!=null)						profFile.println(inDsnName + "-limit=" + _DCB_getLimit.invoke(inputDCBObject).toString());
		Object primeKeyOffsets = _DCB_getKeyOffset.invoke(inputDCBObject);
		Object primeKeyLength = _DCB_getKeyLength.invoke(inputDCBObject);
		// Primary keys are written only when both arrays exist, as `Arrays.toString` lists such as
		// "[0, 6]".
		if (primeKeyOffsets != null && primeKeyLength != null) {
			profFile.println(inDsnName + "-keyoff=" + Arrays.toString((Integer[])primeKeyOffsets));
			profFile.println(inDsnName + "-keylen=" + Arrays.toString((Integer[])primeKeyLength));
		}
		
		Object altKeyOffsets = _DCB_getAltKeyOffsets.invoke(inputDCBObject);
		// The alternate lengths, duplicates and groups are written only alongside a non-empty
		// offsets array.
		if (altKeyOffsets != null && ((Integer[])altKeyOffsets).length > 0){					
			profFile.println(inDsnName + "-altkeyoffs=" + Arrays.toString((Integer[])altKeyOffsets));			
			profFile.println(inDsnName + "-altkeylens=" + Arrays.toString((Integer[])_DCB_getAltKeyLengths.invoke(inputDCBObject)));
			profFile.println(inDsnName + "-altkeydups=" + Arrays.toString((Boolean[])_DCB_getAltKeyDuplicates.invoke(inputDCBObject)));
			profFile.println(inDsnName + "-altkeygroups=" + Arrays.toString((Integer[])_DCB_getAltKeyGroups.invoke(inputDCBObject)));
		}
		if (_DCB_getReuse.invoke(inputDCBObject)!=null)						profFile.println(inDsnName + "-reuse=" + _DCB_getReuse.invoke(inputDCBObject).toString());
		if (_DCB_getRelate.invoke(inputDCBObject)!=null)					profFile.println(inDsnName + "-relate=" + _DCB_getRelate.invoke(inputDCBObject).toString());
		if (_DCB_getAssociates.invoke(inputDCBObject)!=null)				profFile.println(inDsnName + "-associates=" + Arrays.toString((String[])_DCB_getAssociates.invoke(inputDCBObject)));
		if (_DCB_getCharset.invoke(inputDCBObject)!=null)					profFile.println(inDsnName + "-charset=" + (String)_DCB_getCharset.invoke(inputDCBObject));
		if (_DCB_getLabel.invoke(inputDCBObject)!=null)						profFile.println(inDsnName + "-label=" + (String)_DCB_getLabel.invoke(inputDCBObject));
		if (_DCB_getExpdt.invoke(inputDCBObject)!=null)						profFile.println(inDsnName + "-expdt=" + (String)_DCB_getExpdt.invoke(inputDCBObject));
		if (_DCB_getPath.invoke(inputDCBObject)!=null)						profFile.println(inDsnName + "-path=" + (String)_DCB_getPath.invoke(inputDCBObject));				
		profFile.println("#End of Input DCB attributes");
	} 

    /*
     * Function to save Output Dataset Control Block (DCB) information, and logging file reference to the profile file...
     */
    private void saveOutputDCBToProfile() {

        // Used for the relative log file reference
        Path path = null;

        // Save the new Output DCB details to the new Profile...
        profFile.println("#Outut DCB attributes follow:");
        // Only the code before the first space is written, e.g. "FB - Fixed block" becomes "FB".
        profFile.println("OUTFILE-ORIENT=" + orientationCmb.getText().split(" ")[0]);
        profFile.println("OUTFILE-FORMAT=" + recFormatCmb.getText().split(" ")[0]);

        Integer[] primaryOffsets;
        Integer[] primaryLengths;

        if (keyTree.isVisible()) {
            // Save all primary key values
            primaryOffsets = new Integer[primaryItem.getItemCount()];
            primaryLengths = new Integer[primaryItem.getItemCount()];
            int index = 0;
            for (TreeItem item: primaryItem.getItems()) {
                primaryOffsets[index] = Integer.parseInt(item.getText(1));
                primaryLengths[index] = Integer.parseInt(item.getText(2));
                index++;
            }
            profFile.println("OUTFILE-PRIMARY-OFFSETS=" + Arrays.toString(primaryOffsets));
            profFile.println("OUTFILE-PRIMARY-LENGTHS=" + Arrays.toString(primaryLengths));
        } else if (lenText.isVisible()) {
            // Connected to a relative key field, just save the length
            profFile.println("OUTFILE-RELKEY-LENGTH=" + Integer.valueOf(lenText.getText()));
        }

        // Build Alternate Key Arrays, now store alt keys IF AND ONLY IF there is at least one entry
        // under the alternate key node...
        if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
            // This loop counts the leaf entries of the tree - which is the size of the array
            int numitems = 0;
            // Same flattening as `saveUIToDCB`: single keys count 1 and Composites count their
            // segments.
            for (TreeItem item: alternateItem.getItems()) {
                if (item.getItemCount() > 0)
                    numitems += item.getItemCount();
                else
                    numitems++;
            }
            Integer[] alternateOffsets = new Integer[numitems];
            Integer[] alternateLengths = new Integer[numitems];
            Boolean[] alternateDups = new Boolean[numitems];
            Integer[] alternateGroups = new Integer[numitems];
            int aindex = 0;
            int agroup = 0;

            for (TreeItem item: alternateItem.getItems()) {

                // If this is a simple alt key, just emit information
                if (item.getItemCount() == 0) {
                    alternateOffsets[aindex] = Integer.valueOf(item.getText(1));
                    alternateLengths[aindex] = Integer.valueOf(item.getText(2));
                    alternateDups[aindex] = item.getText(3).equals("Y");
                    alternateGroups[aindex] = -1;
                    aindex++;
                } else {

                    // Found a group of alt keys under an alt key group parent. First get the duplicate status
                    // on the parent node ("duplicates allowed?" field)
                    boolean isParentDup = item.getText(3).equals("Y");

                    // Drill into the child items, and save the alt key information
                    TreeItem[] altChildren = item.getItems();
                    for (TreeItem altChild: altChildren) {
                        alternateOffsets[aindex] = Integer.valueOf(altChild.getText(1));
                        alternateLengths[aindex] = Integer.valueOf(altChild.getText(2));
                        alternateDups[aindex] = isParentDup;
                        alternateGroups[aindex] = agroup;
                        aindex++;
                    }
                    agroup++;
                }
            }
            profFile.println("OUTFILE-ALTKEY-OFFSETS=" + Arrays.toString(alternateOffsets));
            profFile.println("OUTFILE-ALTKEY-LENGTHS=" + Arrays.toString(alternateLengths));
            profFile.println("OUTFILE-ALTKEY-DUPS=" + Arrays.toString(alternateDups));
            profFile.println("OUTFILE-ALTKEY-GROUPS=" + Arrays.toString(alternateGroups));
        }

        // Save min/max, record average record sizes
        if (recMin.isEnabled()) {
            // The minimum is omitted when the field is disabled and the format is not F; F formats
            // write the maximum as the minimum.
            profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMin.getText()));
        } else if (recFormatCmb.getText().startsWith("F")) {
            profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMax.getText()));
        }
        profFile.println("OUTFILE-REC-MAXIMUM=" + Integer.valueOf(recMax.getText()));
        // Unlike `saveUIToDCB`, the average is always written, using the maximum when the field is
        // empty.
        if (recAvg.getText().isEmpty()) {
            profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recMax.getText()));
        } else {
            profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recAvg.getText()));
        }

        // Save Protocol and Charset. Protocol was optional so need to check if blank or not
        if (protocolCombo.getText().isEmpty())
            profFile.println("OUTFILE-PROTOCOL=");
        else
            profFile.println("OUTFILE-PROTOCOL=" + protocolCombo.getText());
        profFile.println("OUTFILE-CHARSET=" + charsetCombo.getText());
        profFile.println("#End of Output DCB attributes.");

        // And now save the current log file reference
        if (!logText.getText().isEmpty()) {
            if (isPathsRelative) {
                path = Paths.get(logText.getText());
                profFile.println("LOGFILE=" + profilePath.relativize(path).toString().replace("\\", "/"));
            } else {
                profFile.println("LOGFILE=" + logText.getText().replace("\\", "\\\\"));
            }
        }
    }   // saveOutputDCBToProfile()
}
