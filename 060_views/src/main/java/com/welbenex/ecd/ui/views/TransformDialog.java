/*
 * Provides an SWT window that copies a dataset described by one data control block (DCB) into a
 * new output dataset with a layout the user chooses. All DCB access goes through reflection on a
 * class the caller supplies, and only one DCB instance is held at a time. Each instance is
 * unlocked before the next one replaces it. openDialog loads the input DCB into a read-only
 * summary and into the editable output controls, then runs its own event loop until the window is
 * disposed. Start validates the form and writes the output DCB, plus one index DCB per alternate
 * key for VDB, before handing the run to the record editor view. The same settings can be saved to
 * and reloaded from a properties-style profile file.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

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
 * Window object for the transform; the SWT Dialog parent only supplies the parent shell and
 * display, while the visible window is dcbShell. Callers construct it once and then call
 * openDialog or openDialog2.
 */
public class TransformDialog extends Dialog implements ICobolRuntime {

	/**
	 * loadProfile rejects any profile whose PROF-VERSION property is missing or not equal to this
	 * value.
	 */
	String CURR_PROF_VERSION = "1";
	/**
	 * Preference-store key that remembers the last profile path. Both profile file dialogs start
	 * from it and overwrite it after a successful pick.
	 */
	public static String HEIRLOOM_TRANSFORM_PROFILE_DIR = "HEIRLOOM_TRANSFORM_PROFILE_DIR";
	/**
	 * Protocol name recognised in the loaded DCB, or empty when none matched. saveUIToDCB removes
	 * it before adding the combo's protocol, so the DCB does not keep the old and the new protocol
	 * together. It is only assigned in loadDCBToUI.
	 */
	private String lastProtocol = null;
	/**
	 * Readable summary of the active SQL connection, with the password masked. setSqlConn and
	 * loadProfile rebuild it and copy it into activeConnText.
	 */
	String activeConnInfo = "";

	/**
	 * Read-only description of the input DCB. Only loadDCBToUI(true) appends to it.
	 */
	Text inputDcbText;
	/**
	 * The three counter labels are handed to editorView.beginTransForm, which receives them as
	 * progress displays for records read, written and duplicated.
	 */
	Label readLabel;
	Label writeLabel;
	Label lblDupslabel;

	Button exitBttn;
	Button startBttn;
	Button btnProf;
	Button btnProfLoad;
	private Button logBttn;
	private Text activeConnText;
	private Text logText;
	private Button logBrowseBttn;
	/**
	 * Set by openDialog. The Start, Stop and connection buttons and the key builder dialogs all
	 * dereference it, so the window has to be opened through openDialog before those are used.
	 */
	RecordEditorView editorView;

	private Button connBttn;
	private Button rangeRadioBttn;
	private Button countRadioBttn;
	private Button allRadioBttn;
	private Button btnStop;
	private Button btnDataBroswe;
	private Text datalocText;
	/**
	 * Upper-cased last path segment of datalocText, kept in step by its modify listener. It is the
	 * default output DSN name, the stem of default index names and the stem of the default log
	 * file name.
	 */
	private String datanameText;
	private Text countText;
	private Text fromText;
	private Text toText;
	private Label datalocLabel;
	/**
	 * Declared static, so these three fields hold the widgets of the most recently constructed
	 * dialog and are shared by every instance.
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
	 * Mouse position and button from the last mouse-down on keyTree. The Selection listener reads
	 * them to learn which cell was clicked. setNextTreeEditCol and setPrevTreeEditCol overwrite
	 * them to open an editor without a real click.
	 */
	int xcursor = 0;
	int ycursor = 0;
	/**
	 * The two fixed top-level rows of keyTree. Children of Primary are primary key segments.
	 * Children of Alternate are either plain alternate keys or rows labelled Composite, whose
	 * children are the segments of one split key. Loaders clear only their children, never the
	 * rows themselves.
	 */
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	Tree inputKeyTree;
	int mouseButton = 0;
	/**
	 * One-element array from the caller. On exit the window size is written into element 0, so the
	 * caller sees the latest size.
	 */
	private Point[] dcbEditSize;
	String[] sqlconnValues;
	String driverInfo = "";
	Label vdbvsqldesc;
	/**
	 * Filled by validateInput. For Count, recFrom carries the count and recTo stays 0. For Range,
	 * both ends are stored, so entering 5 to 20 gives recFrom=5 and recTo=20. For All, both stay
	 * 0.
	 */
	int recFrom;
	int recTo;

	/**
	 * Input dataset passed to openDialog. It is used to refuse an output path equal to the input
	 * path, to warn when a VDB output name equals it, and to write INFILE-DSNPATH into profiles.
	 */
	String	inDsnName;
	String	inDsnPath;
	
	/**
	 * Path picked in a profile dialog and the writer held open during saveToProfile.
	 * saveUIToProfile prints into profFile, so it may only run while that writer is open.
	 */
	String profFileLoc;
	PrintWriter profFile;
	/**
	 * Output name and path worked out by validateInput. Start and saveToProfile read them only
	 * after validateInput has returned true.
	 */
	String outDsnName;
	String outDsnPath;
	/**
	 * Used both as the combo items and as exact strings in the orientation and format listeners,
	 * so renaming an entry changes which controls get enabled.
	 */
	private static final String[] ORIENTATION_VALUES = { "INDEXED",
			"NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL" };
	/**
	 * Each entry is a code, a space and a description. Only the token before the first space is
	 * stored. Loading matches by prefix with a trailing space added, so a stored F selects "F -
	 * Fixed" and not "FB - Fixed block".
	 */
	private static final String[] RECFORMAT_VALUES = { "F - Fixed",
			"V - Variable", "U - Unknown", "FB - Fixed block",
			"VB - Variable block", "FBS - Fixed Block Spanned",
			"VBS - Variable Block Spanned", "FBA - Fixed Block ASA",
			"VBA - Variable Block ASA" };
	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	/**
	 * The only two charset items offered. A DCB charset reported as IBM1047 or IBM-1047 is shown
	 * as the second one.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	static String IBM_CHARSET = "Cp1047";
	/**
	 * The real window. It is created in the constructor with the active shell as its parent, and
	 * its disposal ends the event loops in openDialog and openDialog2.
	 */
	Shell dcbShell;

	/**
	 * DCB implementation class supplied by the caller. Every instance is made through its public
	 * (String name, String path, boolean) constructor, and every access goes through the Method
	 * handles below.
	 */
	Class<?> dcbClass = null;
	/**
	 * Current DCB instance. It is replaced by openDialog, by the lookup button and several times
	 * during Start, and each replacement unlocks the old one first.
	 */
	Object _DCBObject;
	/**
	 * Method handles resolved once in the constructor and invoked on _DCBObject. Their parameter
	 * types must match the DCB class exactly, or the constructor fails.
	 */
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
	Method _DCB_deleteDCB;
	Method _DCB_saveDCB;
	Method _DCB_getOrientation;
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
	Method _DCB_setCharset;
	Method _DCB_setReuse;
	Method _DCB_setDatasetName;
	Method _DCB_setDatasetNamePath;
	Method _DCB_setRelate;
	Method _DCB_getDcbPath;
	/**
	 * Class loader passed through to SqlConnDialog when the connection button is pressed.
	 */
	URLClassLoader editorClassLoader;

	/**
	 * Resolves every DCB method by name and signature first. If any lookup fails, it shows an
	 * error and returns early without building the window. Otherwise it builds all controls and
	 * wires the listeners that keep the output form consistent.
	 */
	public TransformDialog(Shell shell, int style, Class<?> dcbClass, URLClassLoader editorClassLoader) {
		super(shell, style);
		this.editorClassLoader = editorClassLoader;
		this.dcbClass = dcbClass;
		try {
			// getMethod finds only public methods whose parameter types match exactly, so a DCB
			// class taking int[] instead of Integer[] for setKeyOffset would fail at this point.
			_DCB_unlockDCB = this.dcbClass.getMethod("unlockDCB");
			_DCB_getDatasetName = this.dcbClass.getMethod("getDatasetName");
			_DCB_exists = this.dcbClass.getMethod("exists", String.class, String.class);
			_DCB_toStringArray =this.dcbClass.getMethod("toStringArray");
			_DCB_getAltKeyOffsets = this.dcbClass.getMethod("getAltKeyOffsets");
			_DCB_getAltKeyLengths = this.dcbClass.getMethod("getAltKeyLengths");
			_DCB_getAltKeyDuplicates = this.dcbClass.getMethod("getAltKeyDuplicates");
			_DCB_getAltKeyGroups = this.dcbClass.getMethod("getAltKeyGroups");
			_DCB_getCharset = this.dcbClass.getMethod("getCharset");
			_DCB_isIndexed = this.dcbClass.getMethod("isIndexed");
			_DCB_isNumbered = this.dcbClass.getMethod("isNumbered");
			_DCB_isCharset =this.dcbClass.getMethod("isCharset", String.class);
			_DCB_getKeyOffset = this.dcbClass.getMethod("getKeyOffset");
			_DCB_getKeyLength = this.dcbClass.getMethod("getKeyLength");
			_DCB_getLrecl = this.dcbClass.getMethod("getLrecl");
			_DCB_deleteDCB = this .dcbClass.getMethod("deleteDCB");
			_DCB_saveDCB = this.dcbClass.getMethod("saveDCB");
			_DCB_getOrientation = this.dcbClass.getMethod("getOrientation");
			_DCB_getRecordMinimum = this.dcbClass.getMethod("getRecordMinimum");
			_DCB_getRecordMaximum = this.dcbClass.getMethod("getRecordMaximum");
			_DCB_getRecordAverage = this.dcbClass.getMethod("getRecordAverage");
			_DCB_getRecordFormat = this.dcbClass.getMethod("getRecordFormat");
			_DCB_getProtocol = this.dcbClass.getMethod("getProtocol");
			_DCB_setOrientation = this.dcbClass.getMethod("setOrientation", String.class);
			_DCB_setRecordFormat = this.dcbClass.getMethod("setRecordFormat", String.class);
			_DCB_setKeyOffset = this.dcbClass.getMethod("setKeyOffset", Integer[].class);
			_DCB_setKeyLength = this.dcbClass.getMethod("setKeyLength", Integer[].class);
			_DCB_setAltKeyOffsets = this.dcbClass.getMethod("setAltKeyOffsets", Integer[].class);
			_DCB_setAltKeyLengths = this.dcbClass.getMethod("setAltKeyLengths", Integer[].class);
			_DCB_setAltKeyDuplicates = this.dcbClass.getMethod("setAltKeyDuplicates", Boolean[].class);
			_DCB_setAltKeyGroups = this.dcbClass.getMethod("setAltKeyGroups", Integer[].class);
			_DCB_setRecordMinimum = this.dcbClass.getMethod("setRecordMinimum", Integer.class);
			_DCB_setRecordMaximum = this.dcbClass.getMethod("setRecordMaximum", Integer.class);
			_DCB_setRecordAverage = this.dcbClass.getMethod("setRecordAverage", Integer.class);
			_DCB_removeProtocol = this.dcbClass.getMethod("removeProtocol", String.class);
			_DCB_addProtocol = this.dcbClass.getMethod("addProtocol", String.class);
			_DCB_setCharset = this.dcbClass.getMethod("setCharset", String.class);
			_DCB_setDatasetName = this.dcbClass.getMethod("setDatasetName",  String.class);
			_DCB_setDatasetNamePath = this.dcbClass.getMethod("setDatasetNamePath", String.class);
			_DCB_setReuse = this.dcbClass.getMethod("setReuse", Boolean.class);
			_DCB_setRelate = this.dcbClass.getMethod("setRelate", String.class);
			_DCB_getDcbPath = this.dcbClass.getMethod("getDcbPath");
		} catch (Exception e) {
			// Returning here leaves dcbShell and every widget field unset.
			ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e);
			return;
		}

		// The window is 900 pixels wide and 100 pixels shorter than the active shell.
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), 65584);
		Rectangle bounds = Display.getCurrent().getActiveShell().getBounds();
		dcbShell.setSize(900, bounds.height - 100);
		Rectangle rect = dcbShell.getBounds();
		// Centres the window over the active shell. For a shell at x=100 that is 1300 wide, x =
		// (1300 - 900) / 2 + 100 = 300.
		int x = (bounds.width - rect.width) / 2 + bounds.x;
		int y = (bounds.height - rect.height) / 2 + bounds.y;
		dcbShell.setLocation(new Point(x, y));
		dcbShell.setLayout(new FillLayout());
		dcbShell.setText("Transform Data");

		// Only vertical scrolling is enabled. The minimum size set at the end of the constructor
		// decides when the scrollbar appears.
		final ScrolledComposite scrolledComposite = new ScrolledComposite(
				dcbShell, SWT.BORDER | SWT.V_SCROLL);

		final Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		// input data group
		Group group_2 = new Group(composite, SWT.NONE);
		group_2.setLayout(new GridLayout(4, false));
		GridData gd_group_2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1);
		gd_group_2.widthHint = 800;
		gd_group_2.heightHint = 100;
		group_2.setLayoutData(gd_group_2);
		group_2.setText("Input Data Control Block");
		group_2.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));

		// Disabled and read-only, so the summary of the input DCB cannot be edited or focused.
		inputDcbText = new Text(group_2, SWT.READ_ONLY | SWT.MULTI);
		inputDcbText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				3, 1));
		inputDcbText.setEnabled(false);

		// Hidden until loadDCBToUI finds that the input DCB is indexed, and then filled with
		// copies of the input key rows.
		inputKeyTree = new Tree(group_2, SWT.BORDER | SWT.FULL_SELECTION);
		inputKeyTree.setLinesVisible(true);
		inputKeyTree.setHeaderVisible(true);
		GridData gd_inputKeyTree = new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1);
		gd_inputKeyTree.widthHint = 300;
		inputKeyTree.setLayoutData(gd_inputKeyTree);
		inputKeyTree.setVisible(false);

		TreeColumn colKey = new TreeColumn(inputKeyTree, SWT.NONE);
		colKey.setWidth(130);
		colKey.setText("Key");

		TreeColumn colOffset = new TreeColumn(inputKeyTree, SWT.NONE);
		colOffset.setWidth(50);
		colOffset.setText("Offset");

		TreeColumn colLength = new TreeColumn(inputKeyTree, SWT.NONE);
		colLength.setWidth(53);
		colLength.setText("Length");

		TreeColumn colDuplicates = new TreeColumn(inputKeyTree, SWT.NONE);
		colDuplicates.setWidth(60);
		colDuplicates.setText("Duplicates");

		// Index Name column for the input keys. Width 0 and not resizable keeps it out of sight
		// until loadDCBToUI shows it for a VDB indexed input.
		TreeColumn colIndexName = new TreeColumn(inputKeyTree, SWT.NONE);
		colIndexName.setWidth(150);
		colIndexName.setText("Index Name");
		colIndexName.setResizable(false);
		colIndexName.setWidth(0);
		
		// output data group
		Group group_1 = new Group(composite, SWT.NONE);
		group_1.setLayout(new GridLayout(4, false));
		GridData gd_group_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1);
		gd_group_1.widthHint = 800;
		gd_group_1.heightHint = 270;
		group_1.setLayoutData(gd_group_1);
		group_1.setText("Output Data Control Block");
		group_1.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));

		Label lblOrient = new Label(group_1, SWT.NONE);
		lblOrient.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblOrient.setText("Orientation:");

		orientationCmb = new Combo(group_1, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_orientationCmb = new GridData(SWT.LEFT, SWT.TOP, false,
				false, 1, 1);
		gd_orientationCmb.heightHint = 15;
		gd_orientationCmb.widthHint = 158;
		orientationCmb.setLayoutData(gd_orientationCmb);
		orientationCmb.setItems(ORIENTATION_VALUES);

		// Verify listener that cancels the whole insertion if any character is not a digit, so
		// pasting 12a inserts nothing. Deletions carry empty text, the loop does not run and they
		// are allowed.
		Listener numListener = new Listener() {
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		// Same pattern as numListener, allowing only y, Y, n and N. The cell editor upper-cases
		// its value on commit, so a typed y is stored as Y.
		Listener ynListener = new Listener() {
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!(chars[i] == 'y' || chars[i] == 'Y' || chars[i] == 'n' || chars[i] == 'N')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		// Final so the orientation listener can show it only for INDEXED.
		final Label lblKeyinfo = new Label(group_1, SWT.NONE);
		lblKeyinfo.setText("Key Info:");

		// Empty labels fill unused cells of the four-column grid so later controls line up.
		new Label(group_1, SWT.NONE);

		Label lblRecormat = new Label(group_1, SWT.NONE);
		lblRecormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblRecormat.setText("Record Format:");

		recFormatCmb = new Combo(group_1, SWT.DROP_DOWN | SWT.READ_ONLY);
		recFormatCmb.setItems(RECFORMAT_VALUES);

		// Spans two columns and eight rows, so the label and field pairs below flow down the left
		// two columns beside it.
		keyTree = new Tree(group_1, SWT.BORDER | SWT.FULL_SELECTION);
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData gd_keyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 8);
		gd_keyTree.widthHint = 300;
		keyTree.setLayoutData(gd_keyTree);

		// Created once and kept for the life of the window. The menu handlers and the cell editor
		// tell the key kinds apart by comparing against these two rows.
		primaryItem = new TreeItem(keyTree, SWT.NONE);
		primaryItem.setText("Primary");

		alternateItem = new TreeItem(keyTree, SWT.NONE);
		alternateItem.setText("Alternate");

		// Context menu for keyTree. Its enabled items are recomputed each time it is shown.
		Menu menu = new Menu(keyTree);
		keyTree.setMenu(menu);
		MenuItem addKeyMenu = new MenuItem(menu, SWT.NONE);
		addKeyMenu.setText("Add...");

		final MenuItem deleteKeyMenu = new MenuItem(menu, SWT.NONE);
		deleteKeyMenu.setText("Delete");

		final MenuItem addCompKeyMenu = new MenuItem(menu, SWT.NONE);
		addCompKeyMenu.setText("Add Composite...");

		MenuItem expandMenu = new MenuItem(menu, SWT.NONE);
		expandMenu.setText("Expand All");

		MenuItem collapseMenu = new MenuItem(menu, SWT.NONE);
		collapseMenu.setText("Collapse All");

		TreeColumn trclmnKey = new TreeColumn(keyTree, SWT.NONE);
		trclmnKey.setWidth(130);
		trclmnKey.setText("Key");

		TreeColumn trclmnOffset = new TreeColumn(keyTree, SWT.NONE);
		trclmnOffset.setWidth(50);
		trclmnOffset.setText("Offset");

		TreeColumn trclmnLength = new TreeColumn(keyTree, SWT.NONE);
		trclmnLength.setWidth(53);
		trclmnLength.setText("Length");

		TreeColumn trclmnDuplicates = new TreeColumn(keyTree, SWT.NONE);
		trclmnDuplicates.setWidth(60);
		trclmnDuplicates.setText("Duplicates");

		TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, SWT.NONE);
		trclmnDataIdxName.setWidth(150);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		trclmnDataIdxName.setWidth(0);

		// Delete is enabled only for rows below the two roots. Add Composite is enabled only on
		// the Alternate root or one of its direct children. Add stays enabled, and its handler
		// returns when nothing is selected.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				deleteKeyMenu.setEnabled(false);
				addCompKeyMenu.setEnabled(false);
				if (keyTree.getSelection().length > 0) {
					TreeItem selItem = keyTree.getSelection()[0];
					if (selItem != primaryItem && selItem != alternateItem)
						deleteKeyMenu.setEnabled(true);
					if (selItem == alternateItem
							|| selItem.getParentItem() == alternateItem)
						addCompKeyMenu.setEnabled(true);
				}
			}
		});

		// Adds keys picked in KeyBuilder under the right parent. Selecting a root appends at its
		// end, and selecting a child inserts after it. With three primary segments and the second
		// selected, keyNum is 2, so new keys go to positions 2, 3 and so on.
		addKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (keyTree.getSelection().length == 0)
					return;
				TreeItem selItem = keyTree.getSelection()[0];
				TreeItem targetItem = null;
				int keyNum = 0;
				if (selItem == primaryItem) {
					targetItem = primaryItem;
					keyNum = primaryItem.getItemCount();
				} else {
					if (selItem.getParentItem() == primaryItem) {
						targetItem = primaryItem;
						keyNum = primaryItem.indexOf(selItem) + 1;
					} else {
						if (selItem == alternateItem) {
							targetItem = alternateItem;
							keyNum = alternateItem.getItemCount();
						} else {
							if (selItem.getParentItem() == alternateItem) {
								targetItem = alternateItem;
								keyNum = alternateItem.indexOf(selItem) + 1;
							} else {
								// The selection is a segment inside a composite, so new keys are
								// inserted into that composite right after it.
								targetItem = selItem.getParentItem();
								keyNum = targetItem.indexOf(selItem) + 1;
							}
						}
					}
				}

				// The second argument says whether the target is the Primary row. The third is
				// false because this path adds plain keys, not a composite.
				KeyBuilder keyBuilder = new KeyBuilder(editorView,
						((targetItem == primaryItem) ? true : false), false);
				if (!keyBuilder.OpenDialog())
					return;

				TreeItem item = null;
				String[] items = keyBuilder.getSelection();
				for (String string : items) {
					item = new TreeItem(targetItem, SWT.NONE, keyNum++);
					// Splits on [, : or ] and drops trailing empty pieces. Pieces 1 and 2 are used
					// as offset and length, and piece 0 as the duplicates flag for alternate keys.
					String[] vals = string.split("[\\[:\\]]");
					// Alternate keys show [offset,length,dups] and fill columns 1 to 3. Under VDB,
					// column 4 defaults to the output DSN name plus .IDX. Any other target,
					// including a composite row, gets the two-value [offset,length] form.
					if (targetItem == alternateItem) {
						if (protocolCombo.getText().equals("VDB")) {
							item.setText(new String[] { "[" + vals[1] + ","
									+ vals[2] + "," + vals[0] + "]", vals[1],
									vals[2], vals[0], tblNameText.getText() + ".IDX" });
						} else {
							item.setText(new String[] { "[" + vals[1] + ","
									+ vals[2] + "," + vals[0] + "]", vals[1],
									vals[2], vals[0] });
						}
					} else
						item.setText(new String[] { "[" + vals[1] + ","
								+ vals[2] + "]", vals[1], vals[2] });
				}
				// Scrolls so the last inserted key is visible.
				keyTree.showItem(item);
			}
		});

		// Inserts one Composite row under Alternate, at the end or right after the selected
		// alternate key. The duplicates flag chosen in KeyBuilder goes in column 3, and each
		// picked key becomes a two-value segment beneath it.
		addCompKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem selItem = keyTree.getSelection()[0];
				TreeItem targetItem = null;
				int itemNum = 0;
				if (selItem == alternateItem) {
					targetItem = alternateItem;
					itemNum = alternateItem.getItemCount();
				} else if (selItem.getParentItem() == alternateItem) {
					targetItem = alternateItem;
					itemNum = targetItem.indexOf(selItem) + 1;
				}

				// Second argument false because composites are only built for alternate keys, and
				// true asks KeyBuilder for composite mode.
				KeyBuilder keyBuilder = new KeyBuilder(editorView,
						false, true);
				if (!keyBuilder.OpenDialog())
					return;

				TreeItem compItem = null;
				TreeItem item = null;
				// itemNum stays 0 if the selection is neither the Alternate root nor its direct
				// child, but the menu listener only enables this item in those two cases.
				compItem = new TreeItem(targetItem, SWT.NONE, itemNum++);
				compItem.setText("Composite");
				compItem.setText(3, keyBuilder.getDupsAllowed());
				if (protocolCombo.getText().equals("VDB")) {
					compItem.setText(4, tblNameText.getText() + ".IDX");
				}
				String[] items = keyBuilder.getSelection();
				for (String string : items) {
					String[] vals = string.split("[\\[:\\]]");
					item = new TreeItem(compItem, SWT.NONE);
					item.setText(new String[] { "[" + vals[1] + "," + vals[2]
							+ "]", vals[1], vals[2] });
				}
				keyTree.showItem(item);
			}
		});

		// A direct child of a root is removed together with any segments it holds. A segment is
		// removed from its composite unless it is the last one, in which case the whole composite
		// goes, so no empty Composite row is left.
		deleteKeyMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem selItem = keyTree.getSelection()[0];
				TreeItem parent = selItem.getParentItem();
				if (parent == primaryItem || parent == alternateItem) {
					selItem.dispose();
				} else {
					if (parent.getItemCount() == 1)
						parent.dispose();
					else
						selItem.dispose();
				}
			}
		});

		// Expand All and Collapse All walk every top-level row that has children and apply the
		// state recursively through setTreeState.
		expandMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem[] items = keyTree.getItems();
				for (TreeItem treeItem : items) {
					if (treeItem.getItemCount() > 0)
						setTreeState(treeItem, true);
				}
			}
		});

		collapseMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreeItem[] items = keyTree.getItems();
				for (TreeItem treeItem : items) {
					if (treeItem.getItemCount() > 0)
						setTreeState(treeItem, false);
				}
			}
		});

		// One shared TreeEditor. Each edit places a newly created Text over the chosen cell, and
		// that Text is disposed when the edit ends.
		final TreeEditor treeEditor = new TreeEditor(keyTree);
		treeEditor.horizontalAlignment = SWT.LEFT;
		treeEditor.grabHorizontal = true;

		// Records the press position and button before the Selection event arrives. The Selection
		// listener cannot tell the clicked column from the event alone.
		keyTree.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent mouseevent) {
			}

			public void mouseDown(MouseEvent mouseevent) {
				xcursor = mouseevent.x;
				ycursor = mouseevent.y;
				mouseButton = mouseevent.button;
			}

			public void mouseUp(MouseEvent mouseevent) {
			}

		});

		// Decides whether the clicked cell may be edited and, if so, opens a Text over it. Only
		// left-clicks count. Column 0 is never edited. Column 3 is open only for direct children
		// of Alternate. The Alternate root is never edited. Offsets and lengths in columns 1 and 2
		// are editable for plain keys and segments. Column 4 needs VDB and a direct child of
		// Alternate.
		keyTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Right-clicks open the context menu instead of an editor.
				if (mouseButton != 1)
					return;

				final TreeItem item = (TreeItem) event.item;
				if (item == null)
					return;
				int column = 0;

				if (item.getBounds(column).contains(xcursor, ycursor))
					return;
				// A click in the duplicates column is only allowed on direct children of
				// Alternate, whose duplicates are stored per key or per composite.
				column = 3;
				if (item.getBounds(column).contains(xcursor, ycursor))
					if (item.getParentItem() != alternateItem)
						return;
				if (item == alternateItem)
					return;
				// For the Primary row, only a click in column 4 under a VDB protocol gets past
				// this step.
				if (item == primaryItem) {
					if (protocolCombo.getText().startsWith("VDB")) {
						column = 4;
						if (!item.getBounds(column).contains(xcursor, ycursor))
							return;
					} else
						return;
				}
				// Finds which of columns 1 to 4 holds the click. The empty blocks mean that column
				// was found and the checks go on with it.
				column = 1;
				if (item.getBounds(column).contains(xcursor, ycursor)) {
				} else {
					column = 2;
					if (item.getBounds(column).contains(xcursor, ycursor)) {
					} else {
						column = 3;
						if (item.getBounds(column).contains(xcursor, ycursor)) {
						} else {
							// Index names in column 4 need a VDB or VSQL protocol text and a
							// direct child of Alternate.
							column = 4;
							if (item.getBounds(column).contains(xcursor,
									ycursor)) {
								if (!protocolCombo.getText().startsWith("VDB"))
									return;
								if (item.getParentItem() != alternateItem)
									return;
							} else
								return;
						}
					}
				}

				// A Composite row has no offset or length of its own. Only its duplicates column,
				// or its index name under VDB, may be edited.
				if (item.getItemCount() > 0
						&& item.getParentItem() == alternateItem) {
					if (column != 3) {
						if (!protocolCombo.getText().startsWith("VDB")
								|| column != 4)
							return;
					}
				}

				// Stored in a field so the nested listener can read and dispose the same Text.
				editorText = new Text(keyTree, SWT.NONE);
				final int iColumn = column;

				Listener textListener = new Listener() {
					public void handleEvent(final Event e) {
						switch (e.type) {
						// Losing focus commits the edit. An empty value or 0 becomes the column
						// default: offset 0, length 1, duplicates N. An empty index name keeps the
						// old value. Other values are upper-cased except index names in column 4,
						// which keep their case.
						case SWT.FocusOut:
							if (editorText.getText().isEmpty()
									|| editorText.getText().equals("0")) {
								if (iColumn == 1)
									item.setText(iColumn, "0"); // offset
								else if (iColumn == 2)
									item.setText(iColumn, "1"); // length
								else if (iColumn == 3)
									item.setText(iColumn, "N"); // dups
							} else {
								if (iColumn == 4)
									item.setText(iColumn, editorText.getText());
								else
									item.setText(iColumn, editorText.getText()
											.toUpperCase());
							}

							editorText.dispose();
							// Rebuilds the column 0 summary from the edited values. Plain
							// alternate keys read [offset,length,dups] and everything else
							// [offset,length], so a length entered as 0 on key 10 becomes
							// [10,1,N]. Composite rows are skipped so they keep their label.
							if (iColumn != 4) {
								if (item.getParentItem() == alternateItem) {
									if (item.getItemCount() == 0) {
										item.setText(0, "["
												+ item.getText(1)
												+ ","
												+ item.getText(2)
												+ ","
												+ item.getText(3)
												+ "]");
									}
								} else {
									item.setText(0, "[" + item.getText(1) + ","
											+ item.getText(2) + "]");
								}
							}
							break;
						// Escape leaves the cell text unchanged, and Return and both Tab
						// directions copy the editor text into it. The empty-or-zero defaults and
						// the summary rebuild then run for all three. Any other traversal returns
						// early and leaves the editor open.
						case SWT.Traverse:
							switch (e.detail) {
							case SWT.TRAVERSE_ESCAPE:
								// keep the cell value, only close the editor
								break;
							case SWT.TRAVERSE_RETURN:
							case SWT.TRAVERSE_TAB_NEXT:
							case SWT.TRAVERSE_TAB_PREVIOUS:
								if (iColumn == 4) {
									item.setText(iColumn,
											editorText.getText());
								} else {
									item.setText(iColumn, editorText.getText()
											.toUpperCase());
								}
								break;
							default:
								return;
							}
							// Applied after the commit, so an empty or 0 value just written is
							// replaced by the column default.
							if (editorText.getText().isEmpty()
									|| editorText.getText().equals("0")) {
								if (iColumn == 1)
									item.setText(iColumn, "0"); // offset
								else if (iColumn == 2)
									item.setText(iColumn, "1"); // length
								else if (iColumn == 3)
									item.setText(iColumn, "N"); // dups
							}
							editorText.dispose();
							// Cancelling the traversal keeps Tab and Return from also moving focus
							// to another control.
							e.doit = false;
							if (iColumn != 4) {
								if (item.getParentItem() == alternateItem) {
									if (item.getItemCount() == 0) {
										item.setText(0, "["
												+ item.getText(1)
												+ ","
												+ item.getText(2)
												+ ","
												+ item.getText(3)
												+ "]");
									}
								} else {
									item.setText(0, "[" + item.getText(1)
											+ "," + item.getText(2) + "]");
								}
							}

							// Tab moves the editor to the next or previous editable cell through
							// setNextTreeEditCol or setPrevTreeEditCol.
							if (e.detail == SWT.TRAVERSE_TAB_NEXT)
								setNextTreeEditCol(item, iColumn);
							else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
								setPrevTreeEditCol(item, iColumn);
							break;
						}
					}
				};
				editorText.addListener(SWT.FocusOut, textListener);
				editorText.addListener(SWT.Traverse, textListener);
				// Offsets and lengths accept digits only. Duplicates accept one Y or N. Index
				// names in column 4 take free text.
				if (column < 3) // offset, length
					editorText.addListener(SWT.Verify, numListener);
				else if (column == 3) { // dups
					editorText.setTextLimit(1);
					editorText.addListener(SWT.Verify, ynListener);
				}
				// Places the editor over the cell, seeds it with the current value and selects all
				// of it, so typing replaces the value.
				treeEditor.setEditor(editorText, item, column);
				editorText.setText(item.getText(column));
				editorText.selectAll();
				editorText.setFocus();
			}
		});

		Label lblRecMin = new Label(group_1, SWT.NONE);
		GridData gd_lblRecMin = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1);
		gd_lblRecMin.heightHint = 17;
		lblRecMin.setLayoutData(gd_lblRecMin);
		lblRecMin.setText("Rec Min:");

		// recMin gets the digit filter here, while recMax and recAvg get it further down after the
		// other numeric fields exist.
		recMin = new Text(group_1, SWT.BORDER);
		GridData gd_recMin = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recMin.heightHint = 13;
		gd_recMin.widthHint = 46;
		recMin.setLayoutData(gd_recMin);
		recMin.addListener(SWT.Verify, numListener);

		Label lblRecMax = new Label(group_1, SWT.NONE);
		GridData gd_lblRecMax = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,
				1);
		gd_lblRecMax.heightHint = 13;
		lblRecMax.setLayoutData(gd_lblRecMax);
		lblRecMax.setText("Rec Max:");

		recMax = new Text(group_1, SWT.BORDER);
		GridData gd_recMax = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recMax.widthHint = 46;
		gd_recMax.heightHint = 13;
		recMax.setLayoutData(gd_recMax);

		Label lblRecAvg = new Label(group_1, SWT.NONE);
		GridData gd_lblRecAvg = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1,
				1);
		gd_lblRecAvg.heightHint = 15;
		lblRecAvg.setLayoutData(gd_lblRecAvg);
		lblRecAvg.setText("Rec Avg:");

		recAvg = new Text(group_1, SWT.BORDER);
		GridData gd_recAvg = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_recAvg.widthHint = 46;
		gd_recAvg.heightHint = 13;
		recAvg.setLayoutData(gd_recAvg);

		final Label lblKeyLen = new Label(group_1, SWT.NONE);
		lblKeyLen.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblKeyLen.setText("Key Len:");

		// Relative key length used only for NUMBERED orientation. Visibility is switched by the
		// orientation listener, and validateInput and saveUIToDCB test that visibility to decide
		// whether to use it.
		lenText = new Text(group_1, SWT.BORDER);
		GridData gd_lenTxt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lenTxt.widthHint = 46;
		lenText.setLayoutData(gd_lenTxt);
		lenText.addListener(SWT.Verify, numListener);

		Label lblCharset = new Label(group_1, SWT.NONE);
		lblCharset.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblCharset.setText("Charset:");

		// Read-only with the two charset constants as items, ASCII selected at first.
		charsetCombo = new Combo(group_1, SWT.READ_ONLY);
		charsetCombo.setItems(new String[] { ASCII_CHARSET, IBM_CHARSET });
		charsetCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		charsetCombo.setText(ASCII_CHARSET);

		Label lblProtocol = new Label(group_1, SWT.NONE);
		lblProtocol.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblProtocol.setText("Protocol:");

		// The empty first item means no protocol. Its modify listener, added later, switches
		// between the file-location controls and the VDB/VSQL name and index-name controls.
		protocolCombo = new Combo(group_1, SWT.READ_ONLY);
		protocolCombo.setItems(new String[] { "", "EC", "MF", "MF3", "MF8", "CISAM",
				"DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB" });
		protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

		lblTblName = new Label(group_1, SWT.NONE);
		lblTblName.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblTblName.setText("Output DSN Name:");

		// Output DSN name used only for VDB output. The verify listener upper-cases typed or
		// pasted text before it is inserted.
		tblNameText = new Text(group_1, SWT.BORDER);
		GridData gd_nameText = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_nameText.widthHint = 150;
		tblNameText.setLayoutData(gd_nameText);
		tblNameText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				e.text = e.text.toUpperCase();
			}
		});
		// Lets the user replace the output settings with those of another existing DCB. The
		// current DCB is unlocked, the lookup dialog runs, and on OK a DCB is built for the chosen
		// name and path and loaded into the output controls only.
		Button btnDCBLookUp = new Button(group_1, SWT.NONE);
		btnDCBLookUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				DCBLookUpDialog dcbDlg = new DCBLookUpDialog();
				try {
					// Unlocks before the lookup dialog opens and again before the instance is
					// replaced, so the old DCB is not held while the user chooses.
					if (_DCBObject != null)
						_DCB_unlockDCB.invoke(_DCBObject);
					if (dcbDlg.OpenDialog()) {
						if (_DCBObject != null)
							_DCB_unlockDCB.invoke(_DCBObject);
						Constructor<?> dcbConstructor = dcbClass
								.getConstructor(String.class, String.class, boolean.class);
						_DCBObject = dcbConstructor.newInstance(dcbDlg.dsnName, dcbDlg.dsnPath, true);
						datanameText = dcbDlg.dsnName;
						datalocText.setText(dcbDlg.dsnPath);
						// false leaves the input summary and input key tree as they were. Only the
						// output side changes.
						loadDCBToUI(false);
					}
				} catch (InvocationTargetException e) {
					// Reflection wraps exceptions thrown by the DCB method, so the target
					// exception is shown instead of the wrapper.
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", e.getTargetException());
				} catch (Exception e) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", e);
				}
			}
		});
		btnDCBLookUp.setText("Load DCB Info...");

		new Label(group_1, SWT.NONE);
		new Label(group_1, SWT.NONE);

		Composite composite_3 = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite_3.setLayout(layout);
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.FILL, false, true,
				1, 1);
		gd_composite_3.widthHint = 428;
		composite_3.setLayoutData(gd_composite_3);

		Composite composite_2 = new Composite(composite_3, SWT.NONE);
		composite_2.setLayout(new GridLayout(6, false));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true,
				1, 1));

		new Label(composite_2, SWT.NONE);

		datalocLabel = new Label(composite_2, SWT.NONE);
		datalocLabel.setText("Output Datafile Location:");

		datalocText = new Text(composite_2, SWT.BORDER);
		GridData gd_datalocText = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 3, 1);
		gd_datalocText.widthHint = 376;
		datalocText.setLayoutData(gd_datalocText);
		// Keeps datanameText in step with the location field. The part after the last slash, or
		// failing that the last backslash, is upper-cased, so /data/out/cust.dat gives CUST.DAT
		// and a bare name is used whole.
		datalocText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				int idx = datalocText.getText().lastIndexOf('/');
				if (idx == -1)
					idx = datalocText.getText().lastIndexOf('\\');
				if (idx == -1)
					datanameText = datalocText.getText().toUpperCase();
				else
					datanameText = datalocText.getText().substring(idx + 1)
							.toUpperCase();
			}
		});
		btnDataBroswe = new Button(composite_2, SWT.NONE);
		btnDataBroswe.setText("...");
		// Opens the file chooser on mouse-down and, when a non-empty path is returned, writes it
		// to the location field, whose modify listener updates datanameText.
		btnDataBroswe.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event arg0) {
				FileDialog fd = new FileDialog(Display.getCurrent()
						.getActiveShell(), SWT.OPEN);
				fd.setText("Select Data File");
				fd.setFilterPath(null);
				fd.setFilterExtensions(new String[] { "*" });
				// Seeds the chooser with the current location so it opens near the existing file.
				fd.setFileName(datalocText.getText());
				String sname = fd.open();
				if (null != sname && !sname.isEmpty())
					datalocText.setText(sname);
			}
		});
		new Label(composite_2, SWT.NONE);

		Label lblLogFile = new Label(composite_2, SWT.NONE);
		lblLogFile.setText("Active VDB/VSQL Conn:");

		activeConnText = new Text(composite_2, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_activeconnTxt = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
		activeConnText.setLayoutData(gd_activeconnTxt);
		activeConnText.setText(activeConnInfo);

		new Label(composite_2, SWT.NONE);

		connBttn = new Button(composite_2, SWT.NONE);
		connBttn.setText("VDB/VSQL Conn...");
		GridData gd_connBttn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);

		vdbvsqldesc = new Label(composite_2, SWT.WRAP);
		GridData gd_desc =  new GridData(SWT.FILL, SWT.FILL, false, false, 4, 3);
		gd_desc.verticalIndent = 4;
		vdbvsqldesc.setLayoutData(gd_desc);

		// After the connection dialog closes, setSqlConn re-reads the saved active connection and
		// refreshes the summary. isFileOpen is called on editorView, so openDialog must have run
		// first.
		connBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				new SqlConnDialog(editorClassLoader, true, editorView.isFileOpen()).OpenDialog();
				setSqlConn();
			}
		});

		Label lblVsepr = new Label(composite_2, SWT.NONE);
		GridData gd_vsep = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
		gd_vsep.heightHint = 31;
		lblVsepr.setLayoutData(gd_vsep);

		new Label(composite_2, SWT.NONE);

		Label lblRecsToConv = new Label(composite_2, SWT.NONE);
		lblRecsToConv.setText("Records to Convert:");

		// The three radio buttons enable only the fields their mode uses: All disables count, from
		// and to, Count enables only count, and Range enables from and to. All is selected at the
		// end of the constructor.
		allRadioBttn = new Button(composite_2, SWT.RADIO);
		allRadioBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				countText.setEnabled(false);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		allRadioBttn.setText("All");
		GridData gd_allRadioBttn = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 3, 1);
		// Placeholder labels that pad the six-column grid so each radio button and its field share
		// a row.
		Label dummy1 = new Label(composite_2, SWT.NONE);
		dummy1.setLayoutData(gd_allRadioBttn);

		GridData gd_dummyLabel = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 2, 1);
		Label dummy2 = new Label(composite_2, SWT.NONE);
		dummy2.setLayoutData(gd_dummyLabel);

		countRadioBttn = new Button(composite_2, SWT.RADIO);
		countRadioBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				countText.setEnabled(true);
				fromText.setEnabled(false);
				toText.setEnabled(false);
			}
		});
		countRadioBttn.setText("Count");

		countText = new Text(composite_2, SWT.BORDER);
		countText.setEnabled(false);
		countText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1));

		GridData gd_dummy3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2,
				1);
		Label dummy3 = new Label(composite_2, SWT.NONE);
		dummy3.setLayoutData(gd_dummy3);

		GridData gd_dummy4 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2,
				1);
		Label dummy4 = new Label(composite_2, SWT.NONE);
		dummy4.setLayoutData(gd_dummy4);

		rangeRadioBttn = new Button(composite_2, SWT.RADIO);
		rangeRadioBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				countText.setEnabled(false);
				fromText.setEnabled(true);
				toText.setEnabled(true);
			}
		});
		rangeRadioBttn.setText("Range");

		Composite rangeComposite = new Composite(composite_2, SWT.NONE);
		RowLayout rowLayout_2 = new RowLayout(SWT.HORIZONTAL);
		rangeComposite.setLayout(rowLayout_2);
		rangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 3, 1));

		fromText = new Text(rangeComposite, SWT.BORDER);
		fromText.setEnabled(false);

		Label lblTo = new Label(rangeComposite, SWT.NONE);
		lblTo.setText("  to  ");
		lblTo.setAlignment(SWT.CENTER);

		toText = new Text(rangeComposite, SWT.BORDER);
		toText.setEnabled(false);

		GridData gd_dummy5 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6,
				1);
		Label dummy5 = new Label(composite_2, SWT.NONE);
		dummy5.setLayoutData(gd_dummy5);

		new Label(composite_2, SWT.NONE);

		Label lblRecRead = new Label(composite_2, SWT.NONE);
		lblRecRead.setText("Records read:");

		readLabel = new Label(composite_2, SWT.NONE);
		readLabel.setText("0");
		GridData gd_readBttn = new GridData(SWT.FILL, SWT.CENTER, false, false,
				2, 1);
		readLabel.setLayoutData(gd_readBttn);

		Label dummy6 = new Label(composite_2, SWT.NONE);
		new Label(composite_2, SWT.NONE);
		new Label(composite_2, SWT.NONE);

		Label lblRecWrite = new Label(composite_2, SWT.NONE);
		lblRecWrite.setText("Records written:");

		writeLabel = new Label(composite_2, SWT.NONE);
		writeLabel.setText("0");
		GridData gd_writeLabel = new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1);
		writeLabel.setLayoutData(gd_writeLabel);

		Label dummy8 = new Label(composite_2, SWT.NONE);
		new Label(composite_2, SWT.NONE);
		new Label(composite_2, SWT.NONE);

		Label label_7 = new Label(composite_2, SWT.NONE);
		label_7.setText("Duplicates written:");

		lblDupslabel = new Label(composite_2, SWT.NONE);
		lblDupslabel.setText("0");
		GridData lblDupsLabelLayout = new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1);
		lblDupslabel.setLayoutData(lblDupsLabelLayout);

		Label dummy9 = new Label(composite_2, SWT.NONE);
		new Label(composite_2, SWT.NONE);
		new Label(composite_2, SWT.NONE);

		// Shows the log path and its browse button only while the box is ticked. validateInput
		// refuses to start with the box ticked and no path.
		logBttn = new Button(composite_2, SWT.CHECK);
		logBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (logBttn.getSelection()) {
					logText.setVisible(true);
					logBrowseBttn.setVisible(true);
				} else {
					logText.setVisible(false);
					logBrowseBttn.setVisible(false);
				}
			}
		});
		logBttn.setText("Log file:");

		logText = new Text(composite_2, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_logTxt = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		logText.setLayoutData(gd_logTxt);
		logText.setVisible(false);

		logBrowseBttn = new Button(composite_2, SWT.NONE);
		logBrowseBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				FileDialog fd = new FileDialog(Display.getCurrent()
						.getActiveShell(), SWT.OPEN);
				fd.setText("Select log File");
				fd.setFilterPath(null);
				fd.setFilterExtensions(new String[] { "*" });
				// Suggests a log name built from the output dataset name, for example
				// CUST.DAT_logfile.
				fd.setFileName(datanameText+"_logfile");
				String sname = fd.open();
				if (null != sname && !sname.isEmpty())
					logText.setText(sname);
			}
		});
		logBrowseBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		logBrowseBttn.setText("...");
		logBrowseBttn.setVisible(false);

		new Label(composite_2, SWT.NONE);

		GridData gd_dummy7 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6,
				1);

		Composite bttonComposite = new Composite(composite_2, SWT.NONE);
		RowLayout bttnRowLayout = new RowLayout(SWT.HORIZONTAL);
		bttnRowLayout.marginRight = 0;
		bttnRowLayout.marginLeft = 0;
		bttnRowLayout.spacing = 10;
		bttonComposite.setLayout(bttnRowLayout);
		bttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1));
		startBttn = new Button(bttonComposite, SWT.NONE);

		startBttn.setText("Start");
		// Runs a conversion. Once the form validates, it writes the output DCB, writes one index
		// DCB per alternate key for VDB, opens the optional log and calls
		// editorView.beginTransForm with the counters and buttons. Any failure puts the buttons
		// back into their idle state.
		startBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// validateInput also fills recFrom, recTo, outDsnName and outDsnPath, which are
				// used below.
				if (validateInput() == false)
					return;

				try {
					// While running, only Stop is usable. Each failure path below reverses these
					// three settings.
					btnStop.setEnabled(true);
					startBttn.setEnabled(false);
					exitBttn.setEnabled(false);
					// Releases the DCB currently held before a new one replaces it.
					if (_DCBObject != null)
						_DCB_unlockDCB.invoke(_DCBObject);

					// Builds a DCB for the output, sets its name and path, copies every output
					// control into it, saves it and unlocks it.
					Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
					_DCBObject = dcbConstructor.newInstance(outDsnName, outDsnPath, true);

					_DCB_setDatasetName.invoke(_DCBObject, outDsnName);
					_DCB_setDatasetNamePath.invoke(_DCBObject, outDsnPath);
					saveUIToDCB(false);
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject);

					Integer[] offsets = null;
					Integer[] lengths = null;
					// For VDB, each alternate key becomes its own index DCB named by column 4, in
					// the same directory as the location text. With location /d/out/CUST and index
					// CUST_0 the path is /d/out/CUST_0. When there is no separator, nLast is -1
					// and the path is the bare name.
					if (protocolCombo.getText().equals("VDB")) {
						for (TreeItem altItem : alternateItem.getItems()) {
							int nLast = datalocText.getText().lastIndexOf(File.separatorChar);
							if (_DCBObject != null)
								_DCB_unlockDCB.invoke(_DCBObject);
							Constructor<?> dcbConstructor2 = dcbClass
									.getConstructor(String.class, String.class, boolean.class);
							_DCBObject = dcbConstructor2.newInstance(altItem.getText(4), datalocText
									.getText().substring(0, nLast + 1)
									+ altItem.getText(4), true);
							_DCB_setDatasetName.invoke(_DCBObject, altItem.getText(4));
							_DCB_setDatasetNamePath.invoke(_DCBObject,  datalocText
									.getText().substring(0, nLast + 1)
									+ altItem.getText(4));
							// A composite contributes one offset and length per segment. A plain
							// key gives one-element arrays. The alternate arrays are cleared
							// because each index DCB has only its own key.
							if (altItem.getText(0).equals("Composite")) {
								offsets = new Integer[altItem.getItemCount()];
								lengths = new Integer[altItem.getItemCount()];
								int j = 0;
								for (TreeItem item : altItem.getItems()) {
									offsets[j] = Integer.valueOf(item.getText(1));
									lengths[j] = Integer.valueOf(item.getText(2));
									j++;
								}
								_DCB_setKeyOffset.invoke(_DCBObject, (Object) offsets);
								_DCB_setKeyLength.invoke(_DCBObject, (Object) lengths);

							} else {
								_DCB_setKeyOffset.invoke(_DCBObject, (Object) new Integer[] {Integer.valueOf(altItem.getText(1))});
								_DCB_setKeyLength.invoke(_DCBObject, (Object) new Integer[] {	Integer.valueOf(altItem.getText(2))});
							}
							_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
							_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);
							// true skips the key settings done above and writes format, record
							// lengths, protocol, charset and, for VDB, the relate name.
							saveUIToDCB(true);
							_DCB_saveDCB.invoke(_DCBObject);
							_DCB_unlockDCB.invoke(_DCBObject);
						}
					}

					// The log writer uses ISO-8859-1. It is passed into the run, and this method
					// closes it only when beginTransForm returns false.
					PrintWriter logFile = null;
					if (logBttn.getSelection()) {
						logFile = new PrintWriter(logText.getText(),  "ISO-8859-1");
					}
					// A false result means the run did not start, so the idle state is restored
					// and the log records the failure.
					if (!editorView.beginTransForm(readLabel, writeLabel,
							lblDupslabel, startBttn, btnStop, exitBttn,
							driverInfo, sqlconnValues,
							outDsnName, outDsnPath, recFrom, recTo, logFile)) {
						btnStop.setEnabled(false);
						startBttn.setEnabled(true);
						exitBttn.setEnabled(true);
						if (logFile != null) {
							logFile.println("Conversion failed:");
							logFile.close();
						}
					}

				} catch (InvocationTargetException e) {
					// Reflection wraps exceptions thrown by the DCB, so the underlying cause is
					// shown.
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", e.getTargetException());
					btnStop.setEnabled(false);
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
				} catch (Exception e) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", e);
					btnStop.setEnabled(false);
					startBttn.setEnabled(true);
					exitBttn.setEnabled(true);
				}
			}
		});

		btnStop = new Button(bttonComposite, SWT.NONE);
		// Only sets the stop flag on editorView. This dialog does nothing else to halt the run.
		btnStop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				editorView.stopConversionJob = true;
			}
		});
		btnStop.setText("Stop");
		btnStop.setEnabled(false);

		btnProf = new Button(bttonComposite, SWT.NONE);
		// Save dialog starts from the last profile path, stores the newly chosen one and writes
		// the profile. Cancelling returns null and skips both.
		btnProf.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(Display.getCurrent()
						.getActiveShell(), SWT.SAVE);
				fd.setText("Select profile file location");
				fd.setFilterPath(null);
				fd.setFilterExtensions(new String[] { "*.prof" });
				IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
				profFileLoc = store.getString(TransformDialog.HEIRLOOM_TRANSFORM_PROFILE_DIR);
				fd.setFileName(profFileLoc);
				profFileLoc = fd.open();
				if (profFileLoc != null && !profFileLoc.isEmpty()) {
					store.putValue(TransformDialog.HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
					saveToProfile();
				}
			}
		});
		btnProf.setText("Save Profile...");
		btnProf.setToolTipText("Save Transform profile");

		btnProfLoad = new Button(bttonComposite, SWT.NONE);
		// Load dialog uses the same preference key as saving, so the last saved or loaded profile
		// is offered first.
		btnProfLoad.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(Display.getCurrent()
						.getActiveShell(), SWT.OPEN);
				fd.setText("Select profile file location");
				fd.setFilterPath(null);
				fd.setFilterExtensions(new String[] { "*.prof" });
				IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
				profFileLoc = store.getString(TransformDialog.HEIRLOOM_TRANSFORM_PROFILE_DIR);
				fd.setFileName(profFileLoc);
				profFileLoc = fd.open();
				if (profFileLoc != null && !profFileLoc.isEmpty()) {
					store.putValue(TransformDialog.HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
					loadProfile(profFileLoc);
				}
			}
		});
		btnProfLoad.setText("Load Profile...");
		btnProfLoad.setToolTipText("Load Transform profile");

		exitBttn = new Button(composite_2, SWT.NONE);
		GridData gd_exitBttn = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1,
				1);
		gd_exitBttn.widthHint = 50;
		exitBttn.setLayoutData(gd_exitBttn);
		exitBttn.setText("Exit");

		// Digit-only input for the count, range and record-length fields, which were created after
		// numListener.
		countText.addListener(SWT.Verify, numListener);
		fromText.addListener(SWT.Verify, numListener);
		toText.addListener(SWT.Verify, numListener);
		recMax.addListener(SWT.Verify, numListener);
		recAvg.addListener(SWT.Verify, numListener);

		// Stores the window size in the caller's array, unlocks the current DCB and closes the
		// window. Closing also triggers the shellClosed handler below, so the size store and
		// unlock run a second time.
		exitBttn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event arg0) {
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", e);
				}
				dcbShell.close();
			}
		});

		// Covers closing from the title bar: it keeps the size and releases the DCB in the same
		// way as Exit.
		dcbShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception ex) {
					ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", ex);
				}
			}
		});

		// Switches the form between file output and VDB/VSQL output. For VDB or VSQL it shows the
		// index-name column and the DSN name field, defaults a blank DSN name to datanameText and
		// names blank alternate indexes datanameText_i, so CUST gives CUST_0, CUST_1. Other
		// protocols bring the location controls back.
		protocolCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (protocolCombo.getText().startsWith("VDB")
						|| protocolCombo.getText().startsWith("VSQL")) {
					trclmnDataIdxName.setResizable(true);
					trclmnDataIdxName.setWidth(150);
					if (tblNameText.getText().isEmpty())
						tblNameText.setText(datanameText);
					for (int i=0; i<alternateItem.getItemCount(); i++)
						if (alternateItem.getItem(i).getText(4).isEmpty())
							alternateItem.getItem(i).setText(4, datanameText+"_"+i);

					datalocText.setVisible(false);
					datalocLabel.setVisible(false);
					btnDataBroswe.setVisible(false);
					tblNameText.setVisible(true);
					lblTblName.setVisible(true);
				} else {
					datalocText.setVisible(true);
					datalocLabel.setVisible(true);
					btnDataBroswe.setVisible(true);
					trclmnDataIdxName.setResizable(false);
					trclmnDataIdxName.setWidth(0);
					tblNameText.setVisible(false);
					lblTblName.setVisible(false);
				}
			}
		});

		// Fixed formats need only the maximum, which also serves as the minimum. Variable formats
		// need minimum and maximum, plus the average for INDEXED or NUMBERED. Unknown format needs
		// none. Variable with any other orientation leaves recAvg as it was.
		recFormatCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (recFormatCmb.getText().startsWith("F")) {
					recMin.setEnabled(false);
					recMax.setEnabled(true);
					recAvg.setEnabled(false);
				} else if (recFormatCmb.getText().startsWith("V")) {
					recMin.setEnabled(true);
					recMax.setEnabled(true);
					if (orientationCmb.getText().equals("INDEXED") 
							|| orientationCmb.getText().equals("NUMBERED")) {
						recAvg.setEnabled(true);
					}
				} else if (recFormatCmb.getText().startsWith("U")) {
					recMin.setEnabled(false);
					recMax.setEnabled(false);
					recAvg.setEnabled(false);
				}
			}
		});

		// INDEXED shows the key tree, NUMBERED shows the relative key length with a default of 1,
		// and every other orientation hides both and disables the average.
		orientationCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (orientationCmb.getText().equals("INDEXED")) {
					lblKeyinfo.setVisible(true);
					keyTree.setVisible(true);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					if (recFormatCmb.getText().startsWith("V"))
						recAvg.setEnabled(true);
				} else if (orientationCmb.getText().equals("NUMBERED")) {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(true);
					lenText.setVisible(true);
					lenText.setText("1");
					if (recFormatCmb.getText().startsWith("V"))
						recAvg.setEnabled(true);
				} else {
					lblKeyinfo.setVisible(false);
					keyTree.setVisible(false);
					lblKeyLen.setVisible(false);
					lenText.setVisible(false);
					recAvg.setEnabled(false);
				}
			}
		});

		// All is the default range mode, and the count and range fields start disabled to match
		// it.
		allRadioBttn.setSelection(true);

		scrolledComposite.setContent(composite);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// Computed after every child exists, so the scrolled area knows the full form height.
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Moves the editor one editable cell back. Within a row, column 2 goes to 1, column 3 goes to
	 * 2 on a plain alternate key, and column 4 goes to 3 except on the Primary row. Otherwise it
	 * moves to the last editable cell of the previous row: column 4 under VDB, column 3 on a
	 * non-VDB alternate key, and column 2 for primary segments and composite segments.
	 */
	private void setPrevTreeEditCol(TreeItem item, int i) {
		int column = -1;
		if (i == 2)
			column = 1;
		if (i == 3 && item.getParentItem().equals(alternateItem)
				&& !item.getText(0).equals("Composite"))
			column = 2;
		if (i == 4) {
			if (item.equals(primaryItem))
				return;
			column = 3;
		}
		if (column != -1) {
			// Fakes a left-click one pixel inside the target cell and fires Selection, so the
			// normal editability checks decide whether an editor opens.
			mouseButton = 1;
			xcursor =  item.getBounds(column).x+1;
			ycursor =  item.getBounds(column).y+1;
			Event pEvent = new Event();
			pEvent.detail = SWT.Selection;
			pEvent.item = item;
			keyTree.notifyListeners(SWT.Selection, pEvent);
			return;
		}
		// No earlier cell in this row, so the previous row in tree order is tried.
		TreeItem prevItem = getPrevCursorItem(item);
		if (prevItem != null) {
			keyTree.setSelection(prevItem);
			mouseButton = 1;
			if (prevItem.equals(primaryItem) && protocolCombo.getText().equals("VDB")) {
				column = 4;
			} else if (prevItem.getParentItem().equals(alternateItem)) {
				if (protocolCombo.getText().equals("VDB")) {
					column = 4;
				} else
					column = 3;
			}
			else if (prevItem.getParentItem().equals(primaryItem))
				column = 2;
			else
				column = 2; //composite
			xcursor =  prevItem.getBounds(column).x+1;
			ycursor =  prevItem.getBounds(column).y+1;
			Event pEvent = new Event();
			pEvent.detail = SWT.Selection;
			pEvent.item = prevItem;
			keyTree.notifyListeners(SWT.Selection, pEvent);
		}
	}	

	/**
	 * Moves the editor one editable cell forward. Within a row, column 1 goes to 2, column 2 goes
	 * to 3 only on a plain alternate key, and column 3 goes to 4 under VDB. Otherwise it moves to
	 * the next row, starting at column 3 on a Composite row and at column 1 everywhere else.
	 */
	private void setNextTreeEditCol(TreeItem item, int i) {
		int column = -1;
		if (i == 1)
			column = 2;
		else if (i == 2 && item.getParentItem().equals(alternateItem)
				&& !item.getText(0).equals("Composite"))
			column = 3;
		else if (i == 3 && protocolCombo.getText().equals("VDB")) {
			column = 4;
		}
		if (column != -1) {
			mouseButton = 1;
			xcursor =  item.getBounds(column).x+1;
			ycursor =  item.getBounds(column).y+1;
			Event pEvent = new Event();
			pEvent.detail = SWT.Selection;
			pEvent.item = item;
			keyTree.notifyListeners(SWT.Selection, pEvent);
			return;
		}
		// No later cell in this row, so the next row in tree order gets the focus.
		TreeItem nextItem = getNextCursorItem(item);
		if (nextItem != null) {
			keyTree.setSelection(nextItem);
			mouseButton = 1;
			if (nextItem.getText(0).equals("Composite")) {
				column = 3;
			} else
				column = 1;
			xcursor =  nextItem.getBounds(column).x+1;
			ycursor =  nextItem.getBounds(column).y+1;
			Event pEvent = new Event();
			pEvent.detail = SWT.Selection;
			pEvent.item = nextItem;
			keyTree.notifyListeners(SWT.Selection, pEvent);
		}
	}

	/**
	 * Returns the row before item in the order used for tab editing, or null at the start. Primary
	 * segments step back to their previous sibling, then to the Primary row under VDB. Alternate
	 * keys step into the last segment of a preceding composite, so with [K0, Composite{S0,S1}, K2]
	 * the row before K2 is S1. The first alternate key goes back to the last primary segment.
	 */
	private TreeItem getPrevCursorItem(TreeItem item) {
		int i = -1;
		while (true) {
			if (item.equals(primaryItem))
				return null;
			if (item.getParentItem().equals(primaryItem)) {
				i = primaryItem.indexOf(item) - 1;
				if (i >= 0)
					return primaryItem.getItem(i);
				if (protocolCombo.getText().equals("VDB"))
					return primaryItem;
				else
					return null;
			}
			if (item.getParentItem().equals(alternateItem)) {
				i = alternateItem.indexOf(item) - 1;
				if (i >= 0) {
					if (alternateItem.getItem(i).getItemCount() > 0) {
						int last = alternateItem.getItem(i).getItemCount() - 1;
						return alternateItem.getItem(i).getItem(last);
					}
					return alternateItem.getItem(i);
				}
				// The first alternate key steps back into the primary keys, or to the Primary row
				// under VDB when there are none.
				if (primaryItem.getItemCount() > 0)
					return primaryItem.getItem(primaryItem.getItemCount() - 1); 
				if (protocolCombo.getText().equals("VDB"))
					return primaryItem;
				else
					return null;
			}
			// Inside a composite, the first segment steps back to the Composite row itself.
			if (item.getParentItem().getText(0).equals("Composite")) {
				i = item.getParentItem().indexOf(item) - 1;
				if (i >= 0)
					return item.getParentItem().getItem(i);
				else
					return item.getParentItem();
			}
		}
	}

	/**
	 * Returns the row after item in depth-first order, or null at the end. Primary runs into its
	 * segments and then into Alternate. Composites run into their segments. The last segment of a
	 * composite continues with the composite's next sibling, so with [K0, Composite{S0,S1}, K2]
	 * the row after S1 is K2.
	 */
	private TreeItem getNextCursorItem(TreeItem item) {
		int i = -1;
		while (true) {
			// The loop only repeats when moving from the primary side to the Alternate row.
			if (item.equals(primaryItem)) {
				if (item.getItemCount() > 0) {
					i = 0;
					return item.getItem(i);
				}
				item = alternateItem;
				continue;
			}

			if (item.equals(alternateItem)) {
				if (item.getItemCount() > 0) {
					return item.getItem(0);
				}
				return null;
			}
			// A Composite row continues into its first segment.
			if (item.getText(0).equals("Composite")) {
				if (item.getItemCount() > 0)
					return item.getItem(0);
				else
					return null;
			}
			i = item.getParentItem().indexOf(item) + 1;
			if (item.getParentItem().equals(primaryItem)) {
				if (i < primaryItem.getItemCount()) {
					return primaryItem.getItem(i);
				}
				item = alternateItem;
				continue;
			}
			if (item.getParentItem().equals(alternateItem)) {
				if (i  < alternateItem.getItemCount())
					return alternateItem.getItem(i); 
				return null;
			}
			// Next segment in the same composite, or else the sibling that follows the composite.
			if (i < item.getParentItem().getItemCount())
				return item.getParentItem().getItem(i);
			TreeItem tempItem = item.getParentItem();
			i = tempItem.getParentItem().indexOf(tempItem) + 1;
			if (i < tempItem.getParentItem().getItemCount())
				return tempItem.getParentItem().getItem(i);
			return null;
		}}

	/**
	 * Copies the output controls into _DCBObject. When isIndexFile is true the key settings are
	 * skipped because the caller sets them. Alternate keys are flattened into four parallel
	 * arrays, with group -1 for plain keys and composites numbered from 0. [K(10,5,Y), Composite
	 * N{(0,2),(4,3)}, K(20,1,N)] gives offsets [10,0,4,20], lengths [5,2,3,1], dups
	 * [true,false,false,false] and groups [-1,0,0,-1].
	 */
	private void saveUIToDCB(boolean isIndexFile) throws Exception {
		Object offElements[] = null;
		Object lenElements[] = null;
		Object boolElements[] = null;
		Object indElements[] = null;
		Object keyOffset = null;

		// Only the code before the first space is stored, so "FB - Fixed block" is saved as FB.
		_DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText().split(" ")[0]);
		_DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText().split(" ")[0]);
		
		// Primary keys come from the tree when it is visible (INDEXED), otherwise from the
		// relative key length (NUMBERED), otherwise both are cleared.
		if (!isIndexFile) {
			if (keyTree.isVisible()) {
				Integer[] offset = new Integer[primaryItem.getItemCount()];
				Integer[] length = new Integer[primaryItem.getItemCount()];
				int j = 0;
				for (TreeItem item : primaryItem.getItems()) {
					offset[j] = Integer.parseInt(item.getText(1));
					length[j] = Integer.parseInt(item.getText(2));
					j++;
				}
				_DCB_setKeyOffset.invoke(_DCBObject, (Object) offset);
				_DCB_setKeyLength.invoke(_DCBObject, (Object) length);
			} else
			if (lenText.isVisible()){
				// Casting null to Object makes invoke pass one null argument. A bare null would be
				// read as an empty argument list.
				_DCB_setKeyOffset.invoke(_DCBObject, (Object) keyOffset);
				_DCB_setKeyLength.invoke(_DCBObject, (Object) new Integer[] {Integer.valueOf(lenText.getText())});
			} else {
				_DCB_setKeyOffset.invoke(_DCBObject, (Object) keyOffset);
				_DCB_setKeyLength.invoke(_DCBObject, (Object) keyOffset);
			}

			// Counts one slot per plain key and one per composite segment, so the arrays hold
			// every segment in tree order.
			if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
				int different = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() > 0)
						different += item.getItemCount();
					else
						different++;
				}
				offElements = new Integer[different];
				lenElements = new Integer[different];
				boolElements = new Boolean[different];
				indElements = new Integer[different];

				// compositeIndex only counts composites, so plain keys between composites do not
				// shift the group numbers.
				int altkeys = 0;
				int compositeIndex = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() == 0) {
						offElements[altkeys] = Integer.valueOf(item.getText(1));
						lenElements[altkeys] = Integer.valueOf(item.getText(2));
						boolElements[altkeys] = item.getText(3).equals("Y");
						indElements[altkeys++] = -1;
					} else {
						boolean dups = item.getText(3).equals("Y");
						for (TreeItem compositeItem : item.getItems()) {
							offElements[altkeys] = Integer.valueOf(compositeItem.getText(1));
							lenElements[altkeys] = Integer.valueOf(compositeItem.getText(2));
							boolElements[altkeys] = dups;
							indElements[altkeys++] = compositeIndex;
						}
						compositeIndex++;
					}
				}
				// Wrapping each array in an Object[] passes it as one argument instead of
				// spreading it over the varargs parameter.
				_DCB_setAltKeyOffsets.invoke(_DCBObject, new Object[] { (Integer[]) offElements });
				_DCB_setAltKeyLengths.invoke(_DCBObject, new Object[] { (Integer[]) lenElements });
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, new Object[] { (Boolean[]) boolElements });
				_DCB_setAltKeyGroups.invoke(_DCBObject, new Object[] { (Integer[]) indElements });
			} else {
				_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object) null);
				_DCB_setAltKeyLengths.invoke(_DCBObject, (Object) null);
				_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object) null);
				_DCB_setAltKeyGroups.invoke(_DCBObject, (Object) null);
			}
		}

		// Fixed formats reuse the maximum as the minimum, so F with a maximum of 80 stores 80 for
		// both. Other formats with recMin disabled store null.
		if (recMin.isEnabled())
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
		else if (recFormatCmb.getText().startsWith("F"))
			_DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		else
			_DCB_setRecordMinimum.invoke(_DCBObject, (Integer) null);

		_DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
		// An enabled but blank average falls back to the maximum.
		if (recAvg.isEnabled()) {
			if (recAvg.getText().isEmpty())
				_DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
			else
				_DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recAvg.getText()));
		}

		// lastProtocol must already be set by loadDCBToUI, because isEmpty is called on it.
		// Removing it first keeps the DCB from holding both the old and the new protocol.
		if (!lastProtocol.isEmpty())
			_DCB_removeProtocol.invoke(_DCBObject, lastProtocol);
		if (!protocolCombo.getText().isEmpty())
			_DCB_addProtocol.invoke(_DCBObject, protocolCombo.getText());

		_DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());
		// VDB output is written with reuse off. Index DCBs are also related to the output DSN
		// name.
		if (protocolCombo.getText().equals("VDB")) {
			_DCB_setReuse.invoke(_DCBObject, false);
			if (isIndexFile)
				_DCB_setRelate.invoke(_DCBObject, tblNameText.getText());
		}
	}

	/**
	 * Builds the lookup key for VDB-IDXINFO profile values: all offsets in one bracket, then all
	 * lengths in another, with no spaces. Segments (0,2) and (4,3) give [0,4][2,3], which matches
	 * the saved [0, 4][2, 3] once loadProfile strips its spaces. A plain key (10,5) gives [10][5].
	 */
	private String idxInfoKey(TreeItem altItem) {
		String offs = "";
		String lens = "";
		// A plain key is treated as a single segment of itself.
		TreeItem[] parts = altItem.getItemCount() > 0 ? altItem.getItems() : new TreeItem[] { altItem };
		for (TreeItem part : parts) {
			offs += (offs.isEmpty() ? "" : ",") + part.getText(1).trim();
			lens += (lens.isEmpty() ? "" : ",") + part.getText(2).trim();
		}
		return "[" + offs + "][" + lens + "]";
	}

	/**
	 * Applies the state to nested rows before the row itself.
	 */
	private void setTreeState(TreeItem item, boolean state) {
		for (TreeItem treeItem : item.getItems()) {
			if (treeItem.getItemCount() > 0)
				setTreeState(treeItem, state);
		}
		item.setExpanded(state);
	}

	/**
	 * Opens the window without loading any DCB, packs it to its preferred size (replacing the size
	 * set in the constructor) and blocks until it is disposed.
	 */
	public void openDialog2() {
		dcbShell.open();
		// Packing after open makes the preferred size win over the size chosen in the constructor.
		dcbShell.pack();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Main entry. It checks the input name and path, opens the window, loads the input DCB into
	 * both the input summary and the output controls, applies the saved SQL connection and then
	 * blocks on the display loop until the window is disposed.
	 */
	public void openDialog(RecordEditorView editorView, String dsn, String dsnPath, Point[] dcbEditSize) {
		inDsnName =  dsn;
		inDsnPath = dsnPath;

		this.editorView = editorView;

		// Returns before the window opens when either value is null or empty.
		if (inDsnName == null || inDsnPath == null
				|| inDsnName.isEmpty() || inDsnPath.isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE,
					"Dataset name/path cannot be blank");
			return;
		}

		// dcbEditSize is stored only after this check, so a rejected call leaves any earlier array
		// in place.
		dcbShell.open();
		this.dcbEditSize = dcbEditSize;
		try {
			Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
			// The same DCB object starts as the input description. Start replaces it with the
			// output DCB later.
			_DCBObject = dcbConstructor.newInstance(inDsnName, inDsnPath,true);

			datanameText = inDsnName;
			datalocText.setText(inDsnPath);
			loadDCBToUI(true);
		} catch (Exception e) {
			ECErrorDialog.openError(TRANSFORM_TITLE, "openDialog:", e);
		}
		// Runs even when loading failed, so the connection summary is always refreshed.
		setSqlConn();
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Fills the output controls from _DCBObject. With isInputDCB true it also appends a summary to
	 * inputDcbText and copies the keys into inputKeyTree. It unlocks the DCB once the values are
	 * read. For VDB INDEXED data it then reads the DCB file to match alternate keys to their index
	 * names.
	 */
	private void loadDCBToUI(boolean isInputDCB) throws Exception {
		TreeItem inputPrimaryItem = null;
		TreeItem inputAlternateItem = null;

		// Old output keys are dropped first. The Primary and Alternate rows stay.
		primaryItem.removeAll();
		alternateItem.removeAll();

		// Picks the first non-empty protocol item whose name followed by a colon occurs in the DCB
		// protocol text. For text holding MF3:, the MF: check fails because the next character is
		// 3, so MF3 is chosen.
		String value = (String) _DCB_getProtocol.invoke(_DCBObject);
		lastProtocol = "";
		if (value != null && !value.isEmpty()) {
			for (String protocol : protocolCombo.getItems()) {
				if (protocol.isEmpty())
					continue;
				if (value.contains(protocol+":")) {
					lastProtocol = protocol;
					protocolCombo.setText(protocol);
					if (isInputDCB) {
						inputDcbText.append("Protocol:" + protocol+"\n");
					}
					break;
				}
			}
		} else {
			// No protocol in the DCB clears the combo, since lastProtocol was just set to empty.
			protocolCombo.setText(lastProtocol);
			if (isInputDCB) {
				inputDcbText.append("Protocol:" + lastProtocol+"\n");
			}
		}

		if (_DCB_getOrientation.invoke(_DCBObject) != null) {
			orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
			if (isInputDCB) {
				inputDcbText.append("Orientation:" + orientationCmb.getText()+"\n");
			}
		}

		// Indexed data fills the Primary row with one segment per offset and length pair, mirrored
		// into the input tree when asked.
		if ((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
			if (isInputDCB) {
				inputKeyTree.setVisible(true);
				inputPrimaryItem = new TreeItem(inputKeyTree, SWT.NONE);
				inputPrimaryItem.setText("Primary");
				inputAlternateItem = new TreeItem(inputKeyTree, SWT.NONE);
				inputAlternateItem.setText("Alternate");
			}
			Object offObj = _DCB_getKeyOffset.invoke(_DCBObject);
			Object lenObj = _DCB_getKeyLength.invoke(_DCBObject);
			if (offObj != null && lenObj != null) {
				Integer[] offset = (Integer[]) offObj;
				Integer[] length = (Integer[]) lenObj;
				for (int i = 0; i < offset.length; i++) {
					TreeItem primaryItemTemp = new TreeItem(primaryItem, SWT.NONE);
					String[] vals = { "[" + offset[i] + "," + length[i] + "]",
							offset[i].toString(), length[i].toString() };
					primaryItemTemp.setText(vals);
					if (isInputDCB)
						new TreeItem(inputPrimaryItem, SWT.NONE).setText(vals);
				}
			}

			// Alternate keys come back as parallel arrays. Plain keys (group -1) go directly under
			// Alternate. Each change of group number starts a new Composite row, whose duplicates
			// flag is taken from its first member, and members with the same group become its
			// segments. Groups [-1,0,0,-1] rebuild a key, a two-segment composite and another key.
			offObj = _DCB_getAltKeyOffsets.invoke(_DCBObject);
			Integer[] offset = null;
			if (offObj != null)
				offset = (Integer[]) offObj;
			if (offObj != null && offset.length > 0) {
				Integer[] length = (Integer[]) _DCB_getAltKeyLengths.invoke(_DCBObject);
				Boolean[] duplicates = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(_DCBObject);
				Integer[] composite = (Integer[]) _DCB_getAltKeyGroups.invoke(_DCBObject);
				TreeItem alternateItemTemp = alternateItem;
				TreeItem inputAlternateItemTemp = inputAlternateItem;

				int curGroup = -1;
				for (int i = 0; i < offset.length; i++) {
					// a new group starts a composite entry, -1 is a plain alternate key
					if (composite[i] != curGroup || composite[i] == -1) {
						if (composite[i] == -1) {
							alternateItemTemp = alternateItem;
							inputAlternateItemTemp = inputAlternateItem;
						} else {
							alternateItemTemp = new TreeItem(alternateItem, SWT.NONE);
							alternateItemTemp.setText("Composite");
							alternateItemTemp.setText(3, duplicates[i] ? "Y" : "N");
							if (isInputDCB) {
								inputAlternateItemTemp = new TreeItem(inputAlternateItem, SWT.NONE);
								inputAlternateItemTemp.setText("Composite");
								inputAlternateItemTemp.setText(3, duplicates[i] ? "Y" : "N");
							}
						}
						curGroup = composite[i];
					}
					// Rows directly under Alternate get the three-value summary with the
					// duplicates flag. Composite segments get only offset and length.
					TreeItem dummyAlternateItem = new TreeItem(alternateItemTemp, SWT.NONE);
					String[] vals;
					if (alternateItemTemp == alternateItem) {
						vals = new String[] { "[" + offset[i] + "," + length[i] + "," + (duplicates[i] ? "Y" : "N") + "]",
								offset[i].toString(),
								length[i].toString(),
								duplicates[i] ? "Y" : "N" };
					} else {
						vals = new String[] {
								"[" + offset[i] + "," + length[i] + "]",
								offset[i].toString(),
 								length[i].toString() };
					}
					dummyAlternateItem.setText(vals);
					if (isInputDCB)
						new TreeItem(inputAlternateItemTemp, SWT.NONE).setText(vals);
				}
			}

			// Expands everything so loaded keys are visible at once.
			for (TreeItem treeItem : keyTree.getItems()) {
				if (treeItem.getItemCount() > 0)
					setTreeState(treeItem, true);
			}

			if (isInputDCB) {
				for (TreeItem treeItem : inputKeyTree.getItems()) {
					if (treeItem.getItemCount() > 0)
						setTreeState(treeItem, true);
				}
			}
		} else if ((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
			Object lenObj = _DCB_getKeyLength.invoke(_DCBObject);
			if (lenObj != null) {
				Integer[] largestValue = (Integer[]) lenObj;
				lenText.setText(largestValue[0].toString());
				if (isInputDCB) {
					inputDcbText.append("Relative Key Length:" + lenText.getText()	+ "\n");
				}
			}
		}

		// A DCB without a minimum disables recMin, which saveUIToDCB later reads as "no minimum"
		// unless the format is fixed.
		if (_DCB_getRecordMinimum.invoke(_DCBObject) != null) {
			recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
			if (isInputDCB) {
				inputDcbText.append("Rec Min:" + recMin.getText()+"  ");
			}
		} else
			recMin.setEnabled(false);

		if (_DCB_getRecordMaximum.invoke(_DCBObject) != null) {
			recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
			if (isInputDCB) {
				inputDcbText.append("Rec Max:" + recMax.getText()+"  ");
			}
		}

		if (_DCB_getRecordAverage.invoke(_DCBObject) != null) {
			recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
			if (isInputDCB) {
				inputDcbText.append("Rec Avg:" + recAvg.getText()+"  ");
			}
		}

		if (isInputDCB) {
			inputDcbText.append("\n");
		}
		// Appends a space to the DCB's format code before prefix matching, so FB selects "FB -
		// Fixed block" and not "F - Fixed".
		if (_DCB_getRecordFormat.invoke(_DCBObject) != null) {
			String value2 = _DCB_getRecordFormat.invoke(_DCBObject).toString()+" ";
			for (String string : RECFORMAT_VALUES) {
				if (string.startsWith(value2)) {
					recFormatCmb.setText(string);
					if (isInputDCB) {
						inputDcbText.append("Format:" + recFormatCmb.getText()	+ "\n");
					}
					break;
				}
			}
		}

		// IBM1047 and IBM-1047 are both shown as Cp1047, and a missing charset falls back to
		// ISO-8859-1.
		value = (String) _DCB_getCharset.invoke(_DCBObject);
		if (value != null) {
			if ( value.equalsIgnoreCase("IBM1047") || value.equalsIgnoreCase("IBM-1047"))
				charsetCombo.setText(IBM_CHARSET);
			else
				charsetCombo.setText(value);
		} else
			charsetCombo.setText(ASCII_CHARSET);

		if (isInputDCB) {
			inputDcbText.append("Charset:" + charsetCombo.getText()+"\n");
		}
		// The DCB is released before its file is read below, and nothing after this point changes
		// it.
		_DCB_unlockDCB.invoke(_DCBObject);

		// Reads the DCB file line by line. Lines ending in -relate=<dataset name> name the related
		// indexes, taking the text before -relate=. Lines containing -keyoff= or -keylen= are kept
		// for matching.
		if (protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED")) {
			String searchString = "-relate="+datanameText;
			String f = (String) _DCB_getDcbPath.invoke(_DCBObject);
			BufferedReader br = new BufferedReader(new FileReader(f));
			String s1;
			ArrayList<String> idxlst = new ArrayList<String>();
			ArrayList<String> look = new ArrayList<String>();
			while ((s1 = br.readLine()) != null) {
				if (s1.endsWith(searchString)) {
					idxlst.add(s1.split("-relate=")[0]);
				} else if (s1.contains("-keylen=") || s1.contains("-keyoff=")) {
					look.add(s1);
				}
			}
			br.close();
			// An alternate key gets index name idx when the file has a line that is exactly idx
			// followed by its offsets and another followed by its lengths. For composite segments
			// (0,2) and (4,3) those are -keyoff=0,4 and -keylen=2,3.
			for (TreeItem item3 : alternateItem.getItems()) {
				String keystring = "";
				String lenstring = "";
				if (item3.getText(0).equals("Composite")) {
					for (TreeItem item4 : item3.getItems()) {
						keystring += keystring.isEmpty()?"-keyoff="+item4.getText(1):","+item4.getText(1);
						lenstring += lenstring.isEmpty()?"-keylen="+item4.getText(2):","+item4.getText(2);
					}
				} else {
					keystring = "-keyoff="+item3.getText(1);
					lenstring = "-keylen="+item3.getText(2);
				}
				for (String idx : idxlst) {
					if (look.contains(idx+keystring) && look.contains(idx+lenstring)) {
						item3.setText(4, idx);
						break;
					}
				}
			}
			// The same matching is done for the input tree. Its index column is then shown,
			// Primary defaults to the dataset name, and unmatched alternates get datanameText_i.
			if (isInputDCB) {
				for (TreeItem item3 : inputAlternateItem.getItems()) {
					String keystring = "";
					String lenstring = "";
					if (item3.getText(0).equals("Composite")) {
						for (TreeItem item4 : item3.getItems()) {
							keystring += keystring.isEmpty()?"-keyoff="+item4.getText(1):","+item4.getText(1);
							lenstring += lenstring.isEmpty()?"-keylen="+item4.getText(2):","+item4.getText(2);
						}
					} else {
						keystring = "-keyoff="+item3.getText(1);
						lenstring = "-keylen="+item3.getText(2);
					}
					for (String idx : idxlst) {
						if (look.contains(idx+keystring) && look.contains(idx+lenstring)) {
							item3.setText(4, idx);
							break;
						}
					}
				}
				inputKeyTree.getColumn(4).setResizable(true);
				inputKeyTree.getColumn(4).setWidth(150);
				if (inputPrimaryItem.getText(4).isEmpty())
					inputPrimaryItem.setText(4, datanameText);
				for (int i=0; i<inputAlternateItem.getItemCount(); i++)
					if (inputAlternateItem.getItem(i).getText(4).isEmpty())
						inputAlternateItem.getItem(i).setText(4, datanameText+"_"+i);
			}
		}
	}

	/**
	 * Checks the form in a fixed order, shows the first problem and returns false. On success it
	 * has also stored recFrom and recTo, removed a VDB: or VSQL: prefix from the location, filled
	 * a blank enabled average with the maximum and set outDsnName and outDsnPath.
	 */
	private boolean validateInput() {
		if (logBttn.getSelection() && logText.getText().isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Log file not specified");
			return false;
		}

		// Resetting both first means All mode leaves them at 0.
		recTo = 0;
		recFrom = 0;
		// In Count mode recFrom carries the count. Blank or 0 is refused.
		if (countRadioBttn.getSelection() && (countText.getText().isEmpty() || 
				(recFrom = Integer.valueOf(countText.getText())) == 0)) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid count value");
			return false;
		}
		// Range needs from strictly less than to, so 5 to 5 is refused. Both ends are stored while
		// the check runs.
		if (rangeRadioBttn.getSelection() && (fromText.getText().isEmpty() || 
				toText.getText().isEmpty() || (recFrom = Integer.valueOf(fromText.getText())) >= 
				(recTo = Integer.valueOf(toText.getText())))) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid range value");
			return false;
		}
		// Location checks apply only while the field is visible, meaning the protocol is not VDB
		// or VSQL.
		if (datalocText.isVisible() && datalocText.getText().isEmpty()) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Invalid output dataset location");
			return false;
		}
		if (datalocText.isVisible() && datalocText.getText().equals(inDsnPath)) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Input/Output file names match");
			return false;
		}
		// A location such as VDB:/data/CUST selects protocol VDB and leaves /data/CUST in the
		// field. The protocol listener then hides the location controls.
		if (datalocText.getText().startsWith("VDB:")) {
			protocolCombo.setText("VDB");
			String s = datalocText.getText();
			s = s.substring(s.indexOf(':')+1);
			datalocText.setText(s);
		} else if (datalocText.getText().startsWith("VSQL:")) {
			protocolCombo.setText("VSQL");
			String s = datalocText.getText();
			s = s.substring(s.indexOf(':')+1);
			datalocText.setText(s);
		}
		// Indexed output needs at least one primary segment.
		if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Primary key not specified");
			return false;
		}
		// Numbered output needs a relative key length greater than 0.
		if (lenText.isVisible() && (lenText.getText().isEmpty() || Integer.parseInt(lenText.getText()) == 0)) {
			MessageDialog.openError(null, TRANSFORM_TITLE, "Relative key value not specified");
			return false;
		}
		if (recMin.isVisible() && recMin.isEnabled() && recMin.getText()
				.isEmpty()){
			MessageDialog.openError(null, TRANSFORM_TITLE, "Minimum record length not specified");
			return false;
		}

		if (recMax.isVisible() && recMax.isEnabled() && recMax.getText()
				.isEmpty()){
			MessageDialog.openError(null, TRANSFORM_TITLE,
					"Maximum record length not specified");
			return false;
		}
		// A blank enabled average is filled with the maximum rather than refused.
		if (recAvg.isVisible() && recAvg.isEnabled() && recAvg.getText()
				.isEmpty())
			recAvg.setText(recMax.getText());

		// VDB output needs a DSN name. Reusing the input name needs confirmation because the
		// output DCB entry would overwrite the input one.
		if (protocolCombo.getText().equals("VDB")) {
			if (tblNameText.getText().trim().isEmpty()) {
				MessageDialog.openError(null, TRANSFORM_TITLE, "Output DSN name not specified");
				return false;
			} else if (tblNameText.getText().trim().equals(inDsnName)) {
				if (!MessageDialog.openConfirm(null, TRANSFORM_TITLE,
						"Output DSN name matches input DSN name. This will cause the output DCB entry to overwrite the existing input DCB entry. Continue?"))
					return false;
			}
		}

		// File output uses the location as entered and its upper-cased file name.
		outDsnName = datanameText;
		outDsnPath = datalocText.getText();
		// VDB output is named from the DSN field and placed in the location's directory, so
		// /d/in/CUST with name NEWCUST gives /d/in/NEWCUST.
		if (protocolCombo.getText().equals("VDB")) {
			outDsnName = tblNameText.getText();
			int nLast = datalocText.getText().lastIndexOf(File.separatorChar);
			outDsnPath = datalocText.getText().substring(0, nLast+1)+outDsnName;
		}
		return true;
	}

	/**
	 * Applies the saved active SQL connection. It finds the saved entry whose name matches the
	 * active name, ignoring case, sets a sql.<name>.<field> system property for each field and
	 * builds the summary text. Fields come in the order name, user, password, url, driver,
	 * autocommit, isolation, catalog, readonly.
	 */
	private void setSqlConn() {
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		activeConnInfo = "";
		String connVals = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
		String aconnName = store.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
		if (!connVals.isEmpty()) {
			// Entries are separated by ; when the plugin version string sorts below a fixed
			// threshold (other than 0.0.0) and by # otherwise.
			String separater;
			if (CobolPlugin.getVersion().compareTo("17.12.18") < 0 && 
					(!CobolPlugin.getVersion().equals("0.0.0")))
				separater = ";";
			else
				separater = "#";
			// Each entry's fields are separated by commas.
			for (String connection : connVals.split(separater)) {
				String connName = "";
				String[] nameValue = connection.split(",");
				if (aconnName.equalsIgnoreCase(nameValue[0])) {
					for (int j = 0; j < nameValue.length; j++) {
						if (j == 0) {
							connName = "sql." + nameValue[j] + ".";
							activeConnInfo += "Conn name=" + nameValue[j] + ", ";
						} else if (j == 1) {
							if (!nameValue[j].isEmpty()) {
								System.setProperty(connName + "user", nameValue[j]);
								activeConnInfo += "user=" + nameValue[j] + ", ";
							}
						} else if (j == 2) {
							// An empty password is still set, to an empty string, so a previous
							// value does not remain. A non-empty one is masked in the summary.
							if (nameValue[j].isEmpty()) {
								System.setProperty(connName + "password", "");
								activeConnInfo += "password=" + ", ";
							} else {
								System.setProperty(connName + "password", nameValue[j]);
								activeConnInfo += "password=********, ";
							}
						} else if (j == 3) {
							if (!nameValue[j].isEmpty()) {
								System.setProperty(connName + "url", nameValue[j]);
								activeConnInfo += "url=" + nameValue[j] + ", ";
							}
						} else if (j == 4) {
							if (!nameValue[j].isEmpty()) {
								System.setProperty(connName + "driver", nameValue[j]);
								activeConnInfo += "driver=" + nameValue[j] + ", ";
							}
						} else if (j == 5) {
							if (!nameValue[j].isEmpty()) {
								System.setProperty(connName+"autocommit", nameValue[j]);
								activeConnInfo += "autocommit=" + nameValue[j] + ", ";
							}
						} else if (j == 6) {
							// Isolation names map to keywords, for example Read Committed becomes
							// committed. Unknown names appear in the summary but set no property.
							if (!nameValue[j].isEmpty()) {
								activeConnInfo += "isolation=" + nameValue[j] + ", ";
								if (nameValue[j].equals("Repeatable Read")) {
									System.setProperty(connName + "isolation", "repeatable");
								}
								if (nameValue[j].equals("Read Uncommitted")) {
									System.setProperty(connName + "isolation", "uncommitted");
								}
								if (nameValue[j].equals("Read Committed")) {
									System.setProperty(connName + "isolation", "committed");
								}
								if (nameValue[j].equals("Serializable")) {
									System.setProperty(connName + "isolation", "serializable");
								}
							}
						} else if (j == 7) {
							if (!nameValue[j].isEmpty()) {
								System.setProperty(connName+"catalog", nameValue[j]);
								activeConnInfo += "catalog=" + nameValue[j] + ", ";
							}
						} else if (j == 8) {
							if (!nameValue[j].isEmpty()) {
								System.setProperty(connName+"readonly", nameValue[j]);
								activeConnInfo += "readonly=" + nameValue[j] + ", ";
							}
						}
					}
					// Only the first matching entry is applied.
					break;
				}
			}
		}
		// Runs even when nothing matched, which clears the summary.
		activeConnText.setText(activeConnInfo);
	}

	/**
	 * Loads a saved profile into the form. It rejects a version mismatch, resets the range mode,
	 * keys and DSN name, then applies entries in alphabetical key order. Keys it does not know,
	 * such as INFILE-DSNPATH, are skipped. Key lists are rebuilt after the loop, once protocol and
	 * DSN name are known, and the protocol listener is fired last.
	 */
	private void loadProfile(String profFile) {
		Properties profProps = new Properties();
		InputStream is = null;
		// Local summary that shadows the field. It is copied into the field only if the profile
		// names a connection.
		String activeConnInfo = null;
		String sqlConnName = null;
		String connInfo = null;
		try {
			is = new FileInputStream(new File(profFile));
			if (is == null)
				return;

			// Properties.load treats backslash as an escape, which is why saveToProfile doubles
			// backslashes in paths.
			profProps.load(is);
			String pVersion = profProps.getProperty("PROF-VERSION");
			if (pVersion == null || !pVersion.equals(CURR_PROF_VERSION)) {
				ECErrorDialog.openError("Transform", "Load Profile Version Error",
						new Throwable("PROF-VERSION="+pVersion));
				is.close();
				return;
			}
			Set<Map.Entry<Object, Object>> s = profProps.entrySet();
			Iterator<Map.Entry<Object, Object>> iterator = s.iterator();

			String primaryKey_offsets = null;
			String primaryKey_lengths = null;

			String altKey_offsets = null;
			String altKey_lengths = null;
			String altKey_duplicates = null;
			String altKey_groupdata = null;
			Map<String, String> idxInfo = new TreeMap<String, String>();

			// Firing the All listener disables the count and range fields, in case the profile has
			// neither key.
			allRadioBttn.setSelection(true);
			countRadioBttn.setSelection(false);
			rangeRadioBttn.setSelection(false);
			allRadioBttn.notifyListeners(SWT.Selection, new Event());
			primaryItem.removeAll();
			alternateItem.removeAll();
			tblNameText.setText("");

			// A TreeMap sorts the entries by key, so the same profile always applies in the same
			// order, for example CONVERTCOUNT before any OUTFILE- entry.
			SortedMap<String, String> sortedProps = new TreeMap<String, String>(); 
			while (iterator.hasNext()) {
				Map.Entry<Object, Object> entry = iterator.next();
				sortedProps.put((String) entry.getKey(), (String) entry.getValue());
			}

			String sqlConnVals = null;
			IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
			for (Map.Entry<String, String> entry : sortedProps.entrySet()) {
				if (entry.getKey().equals("CONVERTCOUNT")) {
					countRadioBttn.setSelection(true);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.setSelection(false);
					countRadioBttn.notifyListeners(SWT.Selection, new Event());
					countText.setText(entry.getValue());
				} else if (entry.getKey().equals("CONVERTRANGE")) {
					rangeRadioBttn.setSelection(true);
					countRadioBttn.setSelection(false);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.notifyListeners(SWT.Selection, new Event());
					// Range is stored as from-to, so 5-20 fills 5 and 20. Any other shape is
					// reported and skipped.
					String[] range = entry.getValue().split("-");
					if (range.length == 2) {
						fromText.setText(range[0]);
						toText.setText(range[1]);
					} else
						ECErrorDialog.openError("Transform", "Load Profile Error", 
								new Throwable(entry.getKey()+"="+entry.getValue()));
				} else if (entry.getKey().equals("OUTFILE-DSNPATH")) {
					datalocText.setText(entry.getValue());
					// The explicit Modify makes datanameText follow the loaded path.
					datalocText.notifyListeners(SWT.Modify, new Event());
				} else if (entry.getKey().equals("OUTFILE-ORIENT")) {
					orientationCmb.setText(entry.getValue());
					orientationCmb.notifyListeners(SWT.Modify, new Event());
				} else if (entry.getKey().equals("OUTFILE-FORMAT")) {
					// The stored format code is matched by prefix, and the first match in
					// RECFORMAT_VALUES order wins.
					String value = entry.getValue();
					for (String string : RECFORMAT_VALUES) {
						if (string.startsWith(value)) {
							recFormatCmb.setText(string);
							recFormatCmb.notifyListeners(SWT.Modify, new Event());
							break;
						}
					}
				} else if (entry.getKey().equals("OUTFILE-PRIMARY-OFFSETS")) {
					// List values are saved as [a, b, ...]. The brackets are cut off here and the
					// rest is split on commas later.
					primaryKey_offsets = entry.getValue().substring(1, entry.getValue().length()-1);
				} else if (entry.getKey().equals("OUTFILE-PRIMARY-LENGTHS")) {
					primaryKey_lengths = entry.getValue().substring(1, entry.getValue().length()-1);
				} else if (entry.getKey().equals("OUTFILE-RELKEY-LENGTH")) {
					lenText.setText(entry.getValue());
				} else if (entry.getKey().equals("OUTFILE-ALTKEY-OFFSETS")) {
					altKey_offsets = entry.getValue().substring(1, entry.getValue().length()-1);
				} else if (entry.getKey().equals("OUTFILE-ALTKEY-LENGTHS")) {
					altKey_lengths = entry.getValue().substring(1, entry.getValue().length()-1);
				} else if (entry.getKey().equals("OUTFILE-ALTKEY-DUPS")) {
					altKey_duplicates = entry.getValue().substring(1, entry.getValue().length()-1);
				} else if (entry.getKey().equals("OUTFILE-ALTKEY-GROUPS")) {
					altKey_groupdata = entry.getValue().substring(1, entry.getValue().length()-1);
				} else if (entry.getKey().equals("OUTFILE-REC-MINIMUM")) {
					recMin.setText(entry.getValue());
				} else if (entry.getKey().equals("OUTFILE-REC-MAXIMUM")) {
					recMax.setText(entry.getValue());
				} else if (entry.getKey().equals("OUTFILE-REC-AVG")) {
					recAvg.setText(entry.getValue());
				} else if (entry.getKey().equals("OUTFILE-PROTOCOL")) {
					protocolCombo.setText(entry.getValue());
				} else if (entry.getKey().equals("OUTFILE-CHARSET")) {
					charsetCombo.setText(entry.getValue());
				} else if (entry.getKey().startsWith("VDB-IDXINFO-")) {
					// Maps the offsets-and-lengths text, with spaces removed, to the index name
					// after the 12-character VDB-IDXINFO- prefix. VDB-IDXINFO-CUST_0=[0, 4][2, 3]
					// stores [0,4][2,3] -> CUST_0.
					idxInfo.put(entry.getValue().replace(" ", ""), entry.getKey().substring(12));
				} else { 
					// Connection keys are recognised case-insensitively, but the property is set
					// under the key as written.
					String s1 = entry.getKey().toLowerCase();
					if (s1.matches("sql\\..*\\.user|sql\\..*\\.password|sql\\..*\\.url|sql\\..*\\.driver|sql\\..*\\.autocommit|sql\\..*\\.isolation|sql\\..*\\.catalog|sql\\..*\\.readonly")) {
						// The first connection key found resets all eight properties of that
						// connection to defaults, makes it the active connection and prepares its
						// saved entry, appended to any existing list with #.
						if (null == sqlConnName) {
							String[] str = entry.getKey().split("\\.");
							System.setProperty("sql.@.user".replaceFirst("@", str[1]), "");
							System.setProperty("sql.@.password".replaceFirst("@", str[1]), "");
							System.setProperty("sql.@.url".replaceFirst("@", str[1]), "");
							System.setProperty("sql.@.driver".replaceFirst("@", str[1]), "");
							System.setProperty("sql.@.autocommit".replaceFirst("@", str[1]), "false");
							System.setProperty("sql.@.isolation".replaceFirst("@", str[1]),	"uncommitted");
							System.setProperty("sql.@.catalog".replaceFirst("@", str[1]), "");
							System.setProperty("sql.@.readonly".replaceFirst("@", str[1]), "false");
							activeConnInfo = "Conn name="+str[1];
							sqlConnName = str[1];
							store.putValue(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME, sqlConnName);
							sqlConnVals = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
							if (sqlConnVals.isEmpty()) {
								connInfo = sqlConnName;
							} else {
								connInfo = sqlConnVals+"#"+sqlConnName;
							}
						}
						// Passwords are masked in the summary unless blank.
						String shownVal = (s1.endsWith(".password") && !entry.getValue().isEmpty())
								? "********" : entry.getValue();
						activeConnInfo += ", "+s1.substring(s1.lastIndexOf('.')+1)+"="+shownVal;
						// Blank autocommit and readonly become false, and blank isolation becomes
						// uncommitted.
						String val = entry.getValue();
						if ((s1.endsWith(".autocommit") || s1.endsWith(".readonly")) 
								&& (val == null || val.trim().isEmpty()))
							val = "false";
						else if (s1.endsWith(".isolation") && (val == null || val.trim().isEmpty()))
							val = "uncommitted";
						System.setProperty(entry.getKey(), val);
					}
				}
			}
			// Completes the saved entry from the system properties, in the field order setSqlConn
			// reads, and stores it as the connection list.
			if (activeConnInfo != null) {
				String connName = "sql." + sqlConnName + ".";
				connInfo = connInfo+","+System.getProperty(connName+"user");
				connInfo = connInfo+","+System.getProperty(connName+"password");
				connInfo = connInfo+","+System.getProperty(connName+"url");
				connInfo = connInfo+","+System.getProperty(connName+"driver");
				connInfo = connInfo+","+System.getProperty(connName+"autocommit");
				connInfo = connInfo+","+System.getProperty(connName+"isolation");
				connInfo = connInfo+","+System.getProperty(connName+"catalog");
				connInfo = connInfo+","+System.getProperty(connName+"readonly");
				store.putValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS, connInfo);
				this.activeConnInfo = activeConnInfo;
				activeConnText.setText(this.activeConnInfo);
			}
			// Primary segments are rebuilt only when offsets and lengths have the same count.
			// Otherwise they are silently left empty.
			if (primaryKey_offsets != null) {
				String[] offsets = primaryKey_offsets.split("\\s*,\\s*");
				String[] lengths = primaryKey_lengths.split("\\s*,\\s*");
				// The primary lengths are split without a null check, so a profile with offsets
				// needs lengths too.
				if (offsets.length == lengths.length) {
					for (int i = 0; i < offsets.length; i++) {
						TreeItem item = new TreeItem(primaryItem, SWT.NONE);
						item.setText(0, "[" + offsets[i] + "," + lengths[i] + "]");
						item.setText(1, offsets[i]);
						item.setText(2, lengths[i]);
					}
					Event evt = new Event();
					evt.item = primaryItem;
					primaryItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand, evt);
				}
			}
			// All four alternate lists must have the same length, or no alternate keys are loaded.
			// Duplicates read TRUE in any case as Y.
			if (altKey_offsets != null) {
				String[] altkey_offsets = altKey_offsets.split("\\s*,\\s*");
				String[] altkey_lengths = altKey_lengths.split("\\s*,\\s*");
				String[] altkey_duplicates = altKey_duplicates.split("\\s*,\\s*");
				String[] altkey_groups = altKey_groupdata.split("\\s*,\\s*");
				if (altkey_offsets.length == altkey_lengths.length
						&& altkey_offsets.length == altkey_duplicates.length
						&& altkey_offsets.length == altkey_groups.length) {
					TreeItem compositeItem = null;
					for (int i = 0; i < altkey_offsets.length; i++) {
						// Entries with a group other than -1 are joined into the current composite
						// until a -1 entry or a different group number starts a new one.
						if (altkey_groups[i].equals("-1")) {
							compositeItem = null;
							TreeItem item = new TreeItem(alternateItem, SWT.NONE);
							item.setText(0, "[" + altkey_offsets[i] + ","+ altkey_lengths[i] + "," + (altkey_duplicates[i].toUpperCase().equals("TRUE") ? "Y" : "N") + "]");
							item.setText(1, altkey_offsets[i]);
							item.setText(2, altkey_lengths[i]);
							item.setText(3, altkey_duplicates[i].toUpperCase().equals("TRUE") ? "Y" : "N");
							if (protocolCombo.getText().equals("VDB")) {
								item.setText(4, tblNameText.getText()+".IDX");
							}
						} else {
							// A composite also restarts when the group number differs from the
							// previous entry, so [0,0,1,1] gives two composites.
							if (compositeItem == null || !altkey_groups[i].equals(altkey_groups[i - 1])) {
								compositeItem = new TreeItem(alternateItem, SWT.NONE);
								compositeItem.setText("Composite");
								compositeItem.setText(3, altkey_duplicates[i].toUpperCase().equals("TRUE") ? "Y" : "N");
								if (protocolCombo.getText().equals("VDB")) {
									compositeItem.setText(4, tblNameText.getText()+".IDX");
								}
								Event evt = new Event();
								evt.item = compositeItem;
								compositeItem.setExpanded(true);
								keyTree.notifyListeners(SWT.Expand, evt);
							}
							TreeItem item = new TreeItem(compositeItem, SWT.NONE);
							item.setText(0, "[" + altkey_offsets[i] + ","+ altkey_lengths[i] + "]");
							item.setText(1, altkey_offsets[i]);
							item.setText(2, altkey_lengths[i]);
						}
					}
					Event evt = new Event();
					evt.item = alternateItem;
					alternateItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand, evt);
				}
			}
			// Index names are applied after the tree is rebuilt by matching each alternate key's
			// idxInfoKey. Keys without a match keep the .IDX default or stay blank.
			for (TreeItem altItem : alternateItem.getItems()) {
				String idxName = idxInfo.get(idxInfoKey(altItem));
				if (idxName != null)
					altItem.setText(4, idxName);
			}
			// Fires the protocol listener so visibility and default names follow the loaded
			// protocol.
			protocolCombo.notifyListeners(SWT.Modify, new Event());
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			ECErrorDialog.openError("Transform", "Load Profile", ex);
		}
	}

	/**
	 * Writes the current settings as a profile. It validates first, which also fills recFrom,
	 * recTo and the output name and path. It then writes the explanatory header, the active
	 * connection, the input and output paths, the output layout and, for VDB, one VDB-IDXINFO line
	 * per alternate key, and finally passes the profile path to editorView.
	 */
	private void saveToProfile() {
		if (!validateInput())
			return;

		try {
			// Written as ISO-8859-1, the same encoding the log file uses.
			profFile = new PrintWriter(profFileLoc, "ISO-8859-1");

			profFile.println("#Sample Systems Ltd. Elastic Common Record Editor Transform Profile");
			profFile.println("#This file is generated by the [Save Profile] option in the Transform feature of the Elastic Common Record Editor");
			profFile.println("#To run the transform feature from the command prompt use the following command:");
			profFile.println("#    java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform [help] [key=value] myfile.prof");
			profFile.println("#");
			profFile.println("#PROF-VERSION=1                     Profile Version");
			profFile.println("#   The active connection info can be specified using the following key value pairs");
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
			profFile.println("#INFILE-DSNPATH=path/to/input/dataset  [On Windows use \\\\ as file path separator]");
			profFile.println("#CONVERTCOUNT=n   (n is the number of records to be converted)");
			profFile.println("#CONVERTRANGE=n-m (n-m is the range of records to be converted)");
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
			profFile.println("#VDB-IDXINFO-idxname=[n, m, ....][n1, m1, ....]");
			profFile.println("#                    For each alternate index in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
			profFile.println("#                    where idxname is the index name");
			profFile.println("#                    The value contains a combination of offset values[n, m, ....] and lengths[n1, m1, ....]");
			profFile.println("#");
			profFile.println("#RFS-VERSION=1                     XFD Record Format Structure");
			profFile.println("#XFD[n]-NAME=value                 -name of xfd xml file created during compilation [On Windows use \\\\ as file path separator]");
			profFile.println("#  XFD[n]-WHEN[n]-IDXDESC=value  --");
			profFile.println("#                                  |-WHEN conditional information. These may be repeated multiple times for each xfd xml file");
			profFile.println("#  XFD[n]-WHEN[n]-INFO=value     --");
			profFile.println("#XFDVISIBILITY=value             -XFD field visibility info. Occurs once");

			// The active connection is written from the current system properties, with missing
			// ones written blank.
			String currConnName = CobolPlugin.getDefault().getPreferenceStore().
					getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);					
			if (!currConnName.isEmpty()) {
				String connName = "sql." + currConnName + ".";
				profFile.println(connName + "user" + "=" + System.getProperty(connName+"user", ""));
				profFile.println(connName + "password" + "=" + System.getProperty(connName+"password", ""));
				profFile.println(connName + "url" + "=" + System.getProperty(connName + "url", ""));
				profFile.println(connName + "driver" + "=" + System.getProperty(connName + "driver", ""));
				profFile.println(connName + "autocommit" + "=" + System.getProperty(connName+"autocommit", ""));
				profFile.println(connName + "isolation" + "=" + System.getProperty(connName+"isolation", ""));
				profFile.println(connName + "catalog" + "=" + System.getProperty(connName + "catalog", ""));
				profFile.println(connName + "readonly" + "=" + System.getProperty(connName + "readonly", ""));
			}
			profFile.println("PROF-VERSION=1");
			// Backslashes are doubled because Properties.load reads a single backslash as an
			// escape, so C:\data is written as C:\\data.
			profFile.println("INFILE-DSNPATH=" + inDsnPath.replace("\\", "\\\\"));
			// In Count mode recFrom carries the count. All mode writes neither key, and loading
			// that profile selects All.
			if (countRadioBttn.getSelection())
				profFile.println("CONVERTCOUNT=" + recFrom);
			else if (rangeRadioBttn.getSelection())
				profFile.println("CONVERTRANGE=" + recFrom + "-" + recTo);
			profFile.println("OUTFILE-DSNPATH=" + outDsnPath.replace("\\", "\\\\"));

			// false writes the orientation, format, keys, record lengths, protocol and charset.
			saveUIToProfile(false);

			// One line per alternate key under VDB. A composite writes its segment offsets then
			// lengths as [0, 4][2, 3], and a plain key writes [10][5]. loadProfile reads these
			// back through idxInfoKey.
			if (protocolCombo.getText().equals("VDB")) {
				for (TreeItem altitem : alternateItem.getItems()) {
					if (altitem.getText(0).equals("Composite")) {
						Integer[] offset = new Integer[altitem.getItemCount()];
						Integer[] length = new Integer[altitem.getItemCount()];
						int j = 0;
						for (TreeItem item : altitem.getItems()) {
							offset[j] = Integer.valueOf(item.getText(1));
							length[j] = Integer.valueOf(item.getText(2));
							j++;
						}
						profFile.println("VDB-IDXINFO-"+altitem.getText(4).trim()+"="+Arrays.toString(offset)+Arrays.toString(length));
					} else {
						profFile.println("VDB-IDXINFO-"+altitem.getText(4).trim()+"=["+Integer.valueOf(altitem.getText(1))+"]["+Integer.valueOf(altitem.getText(2))+"]");
					}
					// With true, saveUIToProfile writes nothing, since its whole body is guarded
					// by the false case.
					saveUIToProfile(true);
				}
			}

			profFile.close();
			// Called after the writer is closed, with the same path.
			editorView.saveRFStoProfile(profFileLoc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ECErrorDialog.openError("Transform", "SaveProfile", e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ECErrorDialog.openError("Transform", "SaveProfile", e);
		}
	}

	/**
	 * Writes the output layout to profFile in the same shape saveUIToDCB gives the DCB, including
	 * the flattened alternate arrays, with Arrays.toString producing [10, 0, 4, 20]. Passing true
	 * writes nothing.
	 */
	private void saveUIToProfile(boolean isIndexFile) {
		Object offElements[] = null;
		Object lenElements[] = null;
		Object dupElements[] = null;
		Object indElements[] = null;

		// Everything in this method is written only for the main output, not for VDB index
		// entries.
		if (!isIndexFile) {
			profFile.println("OUTFILE-ORIENT=" + orientationCmb.getText().split(" ")[0]);
			profFile.println("OUTFILE-FORMAT=" + recFormatCmb.getText().split(" ")[0]);

			// Primary keys are written when the key tree is visible, otherwise the relative key
			// length when that field is visible, otherwise neither.
			if (keyTree.isVisible()) {
				Integer[] offset = new Integer[primaryItem.getItemCount()];
				Integer[] length = new Integer[primaryItem.getItemCount()];
				int j = 0;
				for (TreeItem item : primaryItem.getItems()) {
					offset[j] = Integer.parseInt(item.getText(1));
					length[j] = Integer.parseInt(item.getText(2));
					j++;
				}
				profFile.println("OUTFILE-PRIMARY-OFFSETS=" + Arrays.toString(offset));
				profFile.println("OUTFILE-PRIMARY-LENGTHS=" + Arrays.toString(length));
			} else
				if (lenText.isVisible()) {
					profFile.println("OUTFILE-RELKEY-LENGTH=" + Integer.valueOf(lenText.getText()));
				}

			// Same flattening as saveUIToDCB, so groups such as [-1, 0, 0, -1] rebuild the same
			// composites on load.
			if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
				int different = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() > 0)
						different += item.getItemCount();
					else
						different++;
				}
				offElements = new Integer[different];
				lenElements = new Integer[different];
				dupElements = new Boolean[different];
				indElements = new Integer[different];

				int altkeys = 0;
				int compositeIndex = 0;
				for (TreeItem item : alternateItem.getItems()) {
					if (item.getItemCount() == 0) {
						offElements[altkeys] = Integer.valueOf(item.getText(1));
						lenElements[altkeys] = Integer.valueOf(item.getText(2));
						dupElements[altkeys] = item.getText(3).equals("Y");
						indElements[altkeys++] = -1;
					} else {
						boolean dups = item.getText(3).equals("Y");
						for (TreeItem compositeItem : item.getItems()) {
							offElements[altkeys] = Integer.valueOf(compositeItem.getText(1));
							lenElements[altkeys] = Integer.valueOf(compositeItem.getText(2));
							dupElements[altkeys] = dups;
							indElements[altkeys++] = compositeIndex;
						}
						compositeIndex++;
					}
				}
				profFile.println("OUTFILE-ALTKEY-OFFSETS=" + Arrays.toString(offElements));
				profFile.println("OUTFILE-ALTKEY-LENGTHS=" + Arrays.toString(lenElements));
				profFile.println("OUTFILE-ALTKEY-DUPS=" + Arrays.toString(dupElements));
				profFile.println("OUTFILE-ALTKEY-GROUPS=" + Arrays.toString(indElements));
			}

			// Minimum is written when enabled, or as the maximum for fixed formats. Other formats
			// omit it.
			if (recMin.isEnabled())
				profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMin.getText()));
			else if (recFormatCmb.getText().startsWith("F"))
				profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMax.getText()));
			profFile.println("OUTFILE-REC-MAXIMUM=" + Integer.valueOf(recMax.getText()));

			// The average is always written, falling back to the maximum when blank.
			if (recAvg.getText().isEmpty())
				profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recMax.getText()));
			else
				profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recAvg.getText()));

			// An empty protocol is not written, so loading leaves the combo as it was.
			if (!protocolCombo.getText().isEmpty())
				profFile.println("OUTFILE-PROTOCOL=" + protocolCombo.getText());
			profFile.println("OUTFILE-CHARSET=" + charsetCombo.getText());
		}
	}
}
