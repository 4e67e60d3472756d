package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The Record Editor view (id com.welbenex.ecd.ui.views.RecordEditorView; the "Open Record Editor"
 * command opens one per run, behind its licence check). It shows the records of a dataset that
 * the runtime's DCB catalog describes (the .dcb file beside the data, or the DCB table of the DCB
 * database mode), one record's fields through the record layouts of XFD files, edits and rewrites
 * a record, searches by key or by content, creates data files with their keys, and starts the
 * Transform dialog. The COBOL runtime is reached by reflection, through a class loader on the
 * runtime jar of the core bundle (elastic_cobol/ecobol.jar, as the transform's child JVM uses it)
 * and the JDBC driver jars of the SQL connection settings, which SqlConnDialog adds to while it
 * runs.
 */
public class RecordEditorView extends ViewPart implements ICobolRuntime {

	public static final String ID = "com.welbenex.ecd.ui.views.RecordEditorView"; //$NON-NLS-1$
	/** Preference: the last data file created (or opened); the .dcb beside it is the look-up's fallback. */
	public static String HEIRLOOM_CREATE_DATAFILE = "HEIRLOOM_CREATE_DATAFILE";
	public static String CHARSET_IBM1047 = "Cp1047";
	static String RECORDEDITOR_TITLE = "Record Editor";
	static String DCBDB_CLASS = "com.welbenex.ecs.isamsql.DCBDB";
	static String DCBFACTORY_CLASS = "com.welbenex.ecs.isamsql.DCBFactory";
	static String REDEFINES_TXT = " redefines ";
	static String XFD_WHEN = "COND";
	static String RFS_VERSION = "1";
	/** START relation "not less than" of the runtime's indexed and relative files. */
	static int START_NOT_LESS = 1;

	/** Where the open dataset's DCB lives: the .dcb file beside the data, or the DCB table. */
	public enum DCBTYPE {
		FILE_DCB_TYPE, TABLE_DCB_TYPE
	}

	DCBTYPE dcbtype = DCBTYPE.FILE_DCB_TYPE;
	boolean dcbIsIndexed;
	boolean dcbIsIbm1047;
	/** True where a key search means nothing: files that are neither indexed nor relative. */
	boolean searchAllOnly = true;
	/** The transform checks each record's length against the layout unless this is off. */
	boolean validateRecord = true;
	/** Raised by the Transform dialog's Stop. */
	boolean stopConversionJob;

	/** The runtime's VDB.getGlobalSqlConnections and SqlConnections.add/removeConnection. */
	Method _VDB_getGlobalSqlConnections;
	Method _SqlConnections_addConnection;
	Method _SqlConnections_removeConnection;

	URLClassLoader editorClassLoader;
	Class<?> dcbClass;
	Class<?> dcbFactoryClass;
	Class<?> cobolFileClass;
	Class<?> sqlColumnClass;
	Method _DCB_exists, _DCB_isIndexed, _DCB_isNumbered, _DCB_getCharset, _DCB_getKeyOffset, _DCB_getKeyLength,
			_DCB_toStringArray, _DCB_getDcbPath, _DCB_unlockDCB, _DCB_saveDCB, _DCB_setOrientation, _DCB_setRecordFormat,
			_DCB_setRecordMinimum, _DCB_setRecordMaximum, _DCB_setCharset, _DCB_setKeyOffset, _DCB_setKeyLength,
			_DCB_setAltKeyOffsets, _DCB_setAltKeyLengths, _DCB_setAltKeyDuplicates, _DCB_setAltKeyGroups,
			_DCBFactory_setupDCBDB;
	Method _COBOLFile_open, _COBOLFile_close, _COBOLFile_isOpen, _COBOLFile_read, _COBOLFile_readKey, _COBOLFile_start,
			_COBOLFile_rewrite, _COBOLFile_getStatus;
	Method _XmlDatasetLoader_XmlToFileTableExt, _RuntimeEnvironment_setGlobalParameter, _Variable_redoInitialization;
	Method _SqlColumn_getName, _SqlColumn_getOffset, _SqlColumn_getLength, _SqlColumn_getPicString,
			_SqlColumn_snagValue, _SqlColumn_updateColumn, _SqlColumn_createWorkingCopy;

	Object dcbObject;
	Object fileObject;
	String dsnName, dsnPath;
	/**
	 * Null unless the file is indexed, which leaves the Key column empty.
	 */
	Integer[] keyOffsets, keyLengths;
	Charset dataCharset = StandardCharsets.ISO_8859_1;
	String[] dcbTableSettings;
	String profileFile;
	List<String> xfdFiles = new ArrayList<String>();
	ArrayList<byte[]> records = new ArrayList<byte[]>();
	/**
	 * -1 while no record is shown.
	 */
	int currentIndex = -1;
	byte[] currentRecord;
	boolean recordDirty;
	TreeItem currentLayout;
	Point[] transformSize = new Point[1];

	Composite mainComposite;
	Label dcbLocationLbl, dsnLabel;
	Text dcbInfoText, hexText;
	Tree XFDTree;
	Table recordTable, fieldTable;
	Button saveBttn, validateBttn;

	@Override
	public void createPartControl(Composite parent) {
		// The Transform dialog and the DCB look-up read the DCB mode; file mode until a DCB table
		// is chosen.
		if (System.getProperty("dcb.mode.db") == null)
			System.setProperty("dcb.mode.db", "false");
		dcbtype = "true".equalsIgnoreCase(System.getProperty("dcb.mode.db")) ? DCBTYPE.TABLE_DCB_TYPE : DCBTYPE.FILE_DCB_TYPE;

		mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));

		Composite bar = new Composite(mainComposite, SWT.NONE);
		bar.setLayout(new RowLayout(SWT.HORIZONTAL));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button(bar, "Open...", "Open a dataset of a DCB catalog", () -> openDataset());
		button(bar, "Create...", "Create a data file and its DCB", () -> createDataFile());
		button(bar, "DCB Table...", "Keep the DCBs in a database table", () -> selectDcbTable());
		button(bar, "Load XFD...", "Load the record layouts of an XFD file", () -> browseXFD());
		button(bar, "Load Profile...", "Load the record layouts of a transform profile", () -> browseProfile());
		button(bar, "Search...", "Search by key or by content", () -> new SearchRecordDialog(this).OpenDialog());
		saveBttn = button(bar, "Save Record", "Rewrite the edited record", () -> doSaveRecord());
		saveBttn.setEnabled(false);
		button(bar, "Transform...", "Copy or convert the dataset", () -> openTransform());
		button(bar, "SQL Connections...", "VDB/VSQL connection settings", () -> openSqlConnections());
		button(bar, "Delete DCB...", "Delete DCB entries", () -> deleteDcb());
		button(bar, "Codepage...", "Charset the records are shown in", () -> selectCodepage());
		validateBttn = new Button(bar, SWT.CHECK);
		validateBttn.setText("Validate records");
		validateBttn.setToolTipText("The transform checks record lengths against the layout");
		validateBttn.setSelection(validateRecord);
		validateBttn.addListener(SWT.Selection, e -> validateRecord = validateBttn.getSelection());

		Composite info = new Composite(mainComposite, SWT.NONE);
		info.setLayout(new GridLayout(2, false));
		info.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(info, SWT.NONE).setText("DCB Location:");
		dcbLocationLbl = new Label(info, SWT.NONE);
		dcbLocationLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(info, SWT.NONE).setText("Dataset:");
		dsnLabel = new Label(info, SWT.NONE);
		dsnLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		dcbInfoText = new Text(mainComposite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		GridData gdInfo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdInfo.heightHint = 34;
		dcbInfoText.setLayoutData(gdInfo);

		SashForm sash = new SashForm(mainComposite, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		XFDTree = new Tree(sash, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		XFDTree.setHeaderVisible(true);
		column(XFDTree, "Record Layout", 220);
		column(XFDTree, "Picture", 80);
		column(XFDTree, "Condition", 140);
		XFDTree.addListener(SWT.Selection, e -> {
			if (e.item == null)
				return;
			TreeItem top = (TreeItem) e.item;
			// A selection inside a layout makes its top-level layout the current one.
			while (top.getParentItem() != null)
				top = top.getParentItem();
			currentLayout = top;
			showRecord();
		});

		SashForm right = new SashForm(sash, SWT.VERTICAL);
		recordTable = new Table(right, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		recordTable.setHeaderVisible(true);
		recordTable.setLinesVisible(true);
		column(recordTable, "#", 50);
		column(recordTable, "Key", 120);
		column(recordTable, "Record", 520);
		recordTable.addListener(SWT.Selection, e -> selectRecord(recordTable.getSelectionIndex()));

		Composite fieldComp = new Composite(right, SWT.NONE);
		fieldComp.setLayout(new GridLayout(1, false));
		fieldTable = new Table(fieldComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		fieldTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fieldTable.setHeaderVisible(true);
		fieldTable.setLinesVisible(true);
		column(fieldTable, "Field", 180);
		column(fieldTable, "[Offset:Length]", 110);
		column(fieldTable, "Picture", 90);
		column(fieldTable, "Value", 300);
		hexText = new Text(fieldComp, SWT.READ_ONLY | SWT.BORDER);
		hexText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addValueEditor();
		sash.setWeights(new int[] { 35, 65 });
		right.setWeights(new int[] { 50, 50 });

		try {
			editorClassLoader = createClassLoader();
			loadRuntime();
		} catch (Exception e) {
			runtimeError("Runtime:", e);
		}
		showDcbLocation();
	}

	@Override
	public void setFocus() {
		recordTable.setFocus();
	}

	@Override
	public void dispose() {
		closeFile();
		super.dispose();
	}

	private Button button(Composite bar, String text, String tip, Runnable action) {
		Button b = new Button(bar, SWT.PUSH);
		b.setText(text);
		b.setToolTipText(tip);
		b.addListener(SWT.Selection, e -> action.run());
		return b;
	}

	private static void column(Table table, String text, int width) {
		TableColumn c = new TableColumn(table, SWT.NONE);
		c.setText(text);
		c.setWidth(width);
	}

	private static void column(Tree tree, String text, int width) {
		TreeColumn c = new TreeColumn(tree, SWT.NONE);
		c.setText(text);
		c.setWidth(width);
	}

	private Shell shell() {
		return mainComposite.getShell();
	}

	// ---------------------------------------------------------------- the runtime

	/**
	 * The runtime jar of the core bundle, the driver jars of the SQL connection settings and, in
	 * DCB table mode, the DCB table's driver jar. Parented to the platform class loader so that
	 * the runtime's classes come from its jar alone.
	 */
	URLClassLoader createClassLoader() throws Exception {
		List<URL> urls = new ArrayList<URL>();
		urls.add(new File(CobolCore.getCobolCore().getPluginDir() + File.separator + "elastic_cobol" + File.separator
				+ "ecobol.jar").toURI().toURL());
		String drivers = CobolPlugin.getDefault().getPreferenceStore().getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS);
		// An empty preference is skipped, because splitting "" would add a jar named "".
		if (!drivers.isEmpty())
			for (String jar : drivers.split(","))
				urls.add(new File(jar).toURI().toURL());
		if (dcbtype == DCBTYPE.TABLE_DCB_TYPE && System.getProperty("dcb.db.driverjar") != null)
			urls.add(new File(System.getProperty("dcb.db.driverjar")).toURI().toURL());
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
	}

	/** Looks up the runtime classes and methods that the view and its dialogs call. */
	void loadRuntime() throws Exception {
		// The DCB class depends on the mode, so a change of mode needs reloadRuntime.
		dcbClass = editorClassLoader.loadClass(dcbtype == DCBTYPE.TABLE_DCB_TYPE ? DCBDB_CLASS : CobolRuntime_DCB);
		dcbFactoryClass = editorClassLoader.loadClass(DCBFACTORY_CLASS);
		cobolFileClass = editorClassLoader.loadClass(CobolRuntime_COBOLFile);
		sqlColumnClass = editorClassLoader.loadClass(CobolRuntime_SqlColumn);
		Class<?> vdbClass = editorClassLoader.loadClass(CobolRuntime_VDB);
		Class<?> connsClass = editorClassLoader.loadClass(CobolRuntime_SqlConnections);
		Class<?> s = String.class;

		_VDB_getGlobalSqlConnections = vdbClass.getMethod(getGlobalSqlConnections_Method);
		_SqlConnections_addConnection = connsClass.getMethod(addConnection_Method, s, s, s, s, s, s, s, s, s);
		_SqlConnections_removeConnection = connsClass.getMethod(removeConnection_Method, s);

		_DCB_exists = dcbClass.getMethod(exists_Method, s, s);
		_DCB_isIndexed = dcbClass.getMethod(isIndexed_Method);
		_DCB_isNumbered = dcbClass.getMethod(isNumbered_Method);
		_DCB_getCharset = dcbClass.getMethod(getCharset_Method);
		_DCB_getKeyOffset = dcbClass.getMethod(getKeyOffset_Method);
		_DCB_getKeyLength = dcbClass.getMethod(getKeyLength_Method);
		_DCB_toStringArray = dcbClass.getMethod(toStringArray_Method);
		_DCB_getDcbPath = dcbClass.getMethod(getDcbPath_Method);
		_DCB_unlockDCB = dcbClass.getMethod(unlockDCB_Method);
		_DCB_saveDCB = dcbClass.getMethod(saveDCB_Method);
		_DCB_setOrientation = dcbClass.getMethod(setOrientation_Method, s);
		_DCB_setRecordFormat = dcbClass.getMethod(setRecordFormat_Method, s);
		_DCB_setRecordMinimum = dcbClass.getMethod(setRecordMinimum_Method, Integer.class);
		_DCB_setRecordMaximum = dcbClass.getMethod(setRecordMaximum_Method, Integer.class);
		_DCB_setCharset = dcbClass.getMethod(setCharset_Method, s);
		_DCB_setKeyOffset = dcbClass.getMethod(setKeyOffset_Method, Integer[].class);
		_DCB_setKeyLength = dcbClass.getMethod(setKeyLength_Method, Integer[].class);
		_DCB_setAltKeyOffsets = dcbClass.getMethod(setAltKeyOffsets_Method, Integer[].class);
		_DCB_setAltKeyLengths = dcbClass.getMethod(setAltKeyLengths_Method, Integer[].class);
		_DCB_setAltKeyDuplicates = dcbClass.getMethod(setAltKeyDuplicates_Method, Boolean[].class);
		_DCB_setAltKeyGroups = dcbClass.getMethod(setAltKeyGroups_Method, Integer[].class);
		_DCBFactory_setupDCBDB = dcbFactoryClass.getMethod("setupDCBDB");

		_COBOLFile_open = cobolFileClass.getMethod(open_Method, s, Boolean.class);
		_COBOLFile_close = cobolFileClass.getMethod(close_Method);
		_COBOLFile_isOpen = cobolFileClass.getMethod(isOpen_Method);
		_COBOLFile_read = cobolFileClass.getMethod(read_Method);
		_COBOLFile_readKey = cobolFileClass.getMethod(read_Method, byte[].class);
		_COBOLFile_start = cobolFileClass.getMethod(start_Method, int.class, byte[].class);
		_COBOLFile_rewrite = cobolFileClass.getMethod(rewrite_Method, byte[].class);
		_COBOLFile_getStatus = cobolFileClass.getMethod(getStatus_Method);

		_XmlDatasetLoader_XmlToFileTableExt = editorClassLoader.loadClass(CobolRuntime_XmlDatasetLoader)
				.getMethod(XmlToFileTableExt_Method, s);
		_RuntimeEnvironment_setGlobalParameter = editorClassLoader.loadClass(CobolRuntime_RuntimeEnvironment)
				.getMethod(setGlobalParameter_Method, s, s);
		_Variable_redoInitialization = editorClassLoader.loadClass(CobolRuntime_Variable).getMethod(redoInitialization_Method);

		_SqlColumn_getName = sqlColumnClass.getMethod(getName_Method);
		_SqlColumn_getOffset = sqlColumnClass.getMethod(getOffset_Method);
		_SqlColumn_getLength = sqlColumnClass.getMethod(getLength_Method);
		_SqlColumn_getPicString = sqlColumnClass.getMethod(getPicString_Method);
		_SqlColumn_snagValue = sqlColumnClass.getMethod(snagValue_Method, byte[].class, int.class);
		_SqlColumn_updateColumn = sqlColumnClass.getMethod(updateColumn_Method, byte[].class, int.class, Object.class);
		_SqlColumn_createWorkingCopy = sqlColumnClass.getMethod(createWorkingCopy_Method);
	}

	private void runtimeError(String where, Throwable e) {
		ECErrorDialog.openError(RECORDEDITOR_TITLE, where, e instanceof InvocationTargetException
				? ((InvocationTargetException) e).getTargetException() : e);
	}

	String status() throws Exception {
		return (String) _COBOLFile_getStatus.invoke(fileObject);
	}

	// ---------------------------------------------------------------- datasets

	public boolean isFileOpen() {
		try {
			return fileObject != null && (Boolean) _COBOLFile_isOpen.invoke(fileObject);
		} catch (Exception e) {
			return false;
		}
	}

	public Tree getXFDTree() {
		return XFDTree;
	}

	public Label getDcbLocationLbl() {
		return dcbLocationLbl;
	}

	/** The transform profile whose record layouts the view shows (Load Profile), or null. */
	public String getProfileFile() {
		return profileFile;
	}

	private void showDcbLocation() {
		if (dcbtype == DCBTYPE.TABLE_DCB_TYPE)
			dcbLocationLbl.setText(Arrays.toString(dcbTableSettings != null ? dcbTableSettings : tableSettingsFromProperties()));
		else if (dcbObject != null)
			try {
				dcbLocationLbl.setText(String.valueOf(_DCB_getDcbPath.invoke(dcbObject)));
			} catch (Exception e) {
				dcbLocationLbl.setText("");
			}
		else
			dcbLocationLbl.setText(CobolPlugin.getDefault().getPreferenceStore().getString(DCBLookUpDialog.STORE_DCB_LOOKUP));
		dcbLocationLbl.getParent().layout();
	}

	private static String[] tableSettingsFromProperties() {
		String[] settings = new String[DCBTableDialog.PROPERTIES.length];
		for (int i = 0; i < settings.length; i++)
			settings[i] = System.getProperty(DCBTableDialog.PROPERTIES[i], "");
		return settings;
	}

	void openDataset() {
		if (!doSaveRecord())
			return;
		DCBLookUpDialog lookUp = new DCBLookUpDialog(SWT.SINGLE, false);
		if (lookUp.OpenDialog() && lookUp.dsnName != null)
			openFile(lookUp.dsnName, lookUp.dsnPath);
	}

	/**
	 * Opens the dataset through its DCB and shows its records; false with a message when the DCB
	 * catalog has no such dataset or the file does not open.
	 */
	public boolean openFile(String name, String path) {
		closeFile();
		String error;
		try {
			error = openDataset(name, path);
		} catch (Exception e) {
			runtimeError("Open:", e);
			fileObject = null;
			return false;
		}
		if (error != null) {
			MessageDialog.openError(shell(), RECORDEDITOR_TITLE, error);
			return false;
		}
		// The data file is remembered only after a successful open.
		CobolPlugin.getDefault().getPreferenceStore().setValue(HEIRLOOM_CREATE_DATAFILE, path);
		try {
			String[] dcbInfo = (String[]) _DCB_toStringArray.invoke(dcbObject);
			// The first two entries of the DCB's description are shown. Fewer entries, or a
			// failure, leave the box empty.
			dcbInfoText.setText(dcbInfo[0] + "\n" + dcbInfo[1]);
		} catch (Exception e) {
			dcbInfoText.setText("");
		}
		dsnLabel.setText(name + "   " + path);
		showDcbLocation();
		for (int i = 0; i < records.size(); i++)
			recordRow(new TableItem(recordTable, SWT.NONE), i);
		if (!records.isEmpty())
			selectRecord(0);
		setPartName(RECORDEDITOR_TITLE + " - " + name);
		return true;
	}

	/**
	 * The dataset's DCB (orientation, keys, charset), the runtime's character mode for its charset,
	 * the file opened for input-output and its records read in the file's order (key order for
	 * indexed files). Returns the error, or null.
	 */
	String openDataset(String name, String path) throws Exception {
		// exists is static, so it is invoked on null.
		if (!(Boolean) _DCB_exists.invoke(null, name, path))
			return "Dataset " + name + " is not in the DCB catalog of " + path;
		dcbObject = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(name, path, true);
		dcbIsIndexed = (Boolean) _DCB_isIndexed.invoke(dcbObject);
		searchAllOnly = !dcbIsIndexed && !(Boolean) _DCB_isNumbered.invoke(dcbObject);
		keyOffsets = dcbIsIndexed ? (Integer[]) _DCB_getKeyOffset.invoke(dcbObject) : null;
		keyLengths = dcbIsIndexed ? (Integer[]) _DCB_getKeyLength.invoke(dcbObject) : null;
		String charset = (String) _DCB_getCharset.invoke(dcbObject);
		dcbIsIbm1047 = charset != null && (charset.equalsIgnoreCase("IBM1047") || charset.equalsIgnoreCase("IBM-1047")
				|| charset.equalsIgnoreCase(CHARSET_IBM1047));
		dataCharset = dcbIsIbm1047 ? Charset.forName(CHARSET_IBM1047)
				: charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.ISO_8859_1;
		// The runtime's character mode follows the dataset's charset, as the transform sets it.
		_RuntimeEnvironment_setGlobalParameter.invoke(null, "DT", dcbIsIbm1047 ? "3" : "1");
		_RuntimeEnvironment_setGlobalParameter.invoke(null, "ibm.encoding", dcbIsIbm1047 ? charset : null);
		// The runtime's mode and encoding are set and initialization is redone before the file
		// object is made and read.
		_Variable_redoInitialization.invoke(null);

		fileObject = cobolFileClass.getConstructor(dcbClass).newInstance(dcbObject);
		_DCB_unlockDCB.invoke(dcbObject);
		// A failed open drops the file object. The record list is already empty from closeFile.
		if (!(Boolean) _COBOLFile_open.invoke(fileObject, "READWRITE", null)) {
			String status = status();
			fileObject = null;
			return "Open of " + path + " failed, status " + status;
		}
		dsnName = name;
		dsnPath = path;
		records.clear();
		byte[] rec;
		// Every record is held in memory, and a record's index in records is its row in the table.
		while ((rec = (byte[]) _COBOLFile_read.invoke(fileObject)) != null)
			records.add(rec);
		return null;
	}

	void closeFile() {
		if (fileObject != null)
			try {
				_COBOLFile_close.invoke(fileObject);
			} catch (Exception e) {
				// the file is dropped either way
			}
		fileObject = null;
		dsnName = dsnPath = null;
		records.clear();
		currentIndex = -1;
		currentRecord = null;
		recordDirty = false;
		// The widgets may already be gone, or not made yet, when this runs.
		if (recordTable != null && !recordTable.isDisposed()) {
			recordTable.removeAll();
			fieldTable.removeAll();
			hexText.setText("");
			dcbInfoText.setText("");
			dsnLabel.setText("");
			saveBttn.setEnabled(false);
		}
	}

	private void recordRow(TableItem item, int index) {
		byte[] rec = records.get(index);
		item.setText(0, String.valueOf(index + 1));
		item.setText(1, keyOffsets == null ? "" : printable(primaryKey(rec)));
		item.setText(2, printable(rec));
	}

	String printable(byte[] bytes) {
		StringBuilder sb = new StringBuilder(new String(bytes, dataCharset));
		for (int i = 0; i < sb.length(); i++)
			if (Character.isISOControl(sb.charAt(i)))
				sb.setCharAt(i, '.');
		return sb.toString();
	}

	/** The bytes of the primary key (its parts in order for a split key). */
	byte[] primaryKey(byte[] rec) {
		// The key is as long as all its parts together. Offsets {0, 10} with lengths {6, 2} give 8
		// bytes: record bytes 0..5 and then 10..11.
		int len = 0;
		for (Integer l : keyLengths)
			len += l;
		byte[] key = new byte[len];
		int at = 0;
		for (int i = 0; i < keyOffsets.length; i++) {
			// A part that a short record cuts off copies only the bytes the record has, and the
			// rest of that part stays zero. With an 11-byte record the part at 10 copies one byte.
			System.arraycopy(rec, keyOffsets[i], key, at, Math.max(0, Math.min(keyLengths[i], rec.length - keyOffsets[i])));
			at += keyLengths[i];
		}
		return key;
	}

	void selectRecord(int index) {
		// A repeat selection of the current row does nothing, and so does -1 (no selection).
		if (index == currentIndex || index < 0)
			return;
		if (!doSaveRecord()) {
			// The unsaved edit stays, and the table goes back to the row it belongs to.
			recordTable.setSelection(currentIndex);
			return;
		}
		currentIndex = index;
		// The record is edited in a copy. records keeps the file's bytes until a rewrite goes
		// through.
		currentRecord = records.get(index).clone();
		recordTable.setSelection(index);
		recordTable.showSelection();
		showRecord();
	}

	// ---------------------------------------------------------------- one record's fields

	/** The fields of the current layout (the first one unless one is selected) in the current record. */
	void showRecord() {
		fieldTable.removeAll();
		if (currentRecord == null)
			return;
		hexText.setText(hex(currentRecord));
		if (currentLayout == null || currentLayout.isDisposed())
			currentLayout = XFDTree.getItemCount() > 0 ? XFDTree.getItem(0) : null;
		if (currentLayout == null) {
			TableItem item = new TableItem(fieldTable, SWT.NONE);
			item.setText(new String[] { "RECORD", "[0:" + currentRecord.length + "]", "", printable(currentRecord) });
			return;
		}
		addFields(currentLayout);
	}

	private void addFields(TreeItem parent) {
		for (TreeItem child : parent.getItems()) {
			// An unchecked item hides itself and its whole subtree. Items without a column are not
			// shown.
			if (!child.getChecked())
				continue;
			if (child.getItemCount() > 0) {
				addFields(child);
				continue;
			}
			Object column = child.getData();
			if (column == null)
				continue;
			TableItem item = new TableItem(fieldTable, SWT.NONE);
			item.setData(column);
			try {
				int off = (Integer) _SqlColumn_getOffset.invoke(column);
				int len = (Integer) _SqlColumn_getLength.invoke(column);
				item.setText(0, (String) _SqlColumn_getName.invoke(column));
				item.setText(1, "[" + off + ":" + len + "]");
				item.setText(2, String.valueOf(_SqlColumn_getPicString.invoke(column)));
				// A field [80:10] in an 85-byte record ends at 90, and it is shown as beyond the
				// record instead of being read.
				item.setText(3, off + len > currentRecord.length ? "(beyond the record's " + currentRecord.length + " bytes)"
						: String.valueOf(_SqlColumn_snagValue.invoke(column, currentRecord, 0)));
			} catch (Exception e) {
				item.setText(3, "(" + (e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e) + ")");
			}
		}
	}

	/** A field's value is edited in place; Enter stores it in the record through the field's column. */
	private void addValueEditor() {
		TableEditor editor = new TableEditor(fieldTable);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		fieldTable.addListener(SWT.MouseDoubleClick, e -> {
			TableItem item = fieldTable.getItem(new Point(e.x, e.y));
			if (item == null || item.getData() == null)
				return;
			Text text = new Text(fieldTable, SWT.NONE);
			text.setText(item.getText(3).trim());
			text.selectAll();
			text.setFocus();
			editor.setEditor(text, item, 3);
			text.addListener(SWT.Traverse, te -> {
				// Enter closes the editor only when the value was stored. A refused value stays
				// open for another try.
				if (te.detail == SWT.TRAVERSE_RETURN && setFieldValue(item, text.getText()))
					text.dispose();
				else if (te.detail == SWT.TRAVERSE_ESCAPE)
					text.dispose();
			});
			// Leaving the editor drops the typed value unsaved.
			text.addListener(SWT.FocusOut, fe -> text.dispose());
		});
	}

	/** Stores the value in the current record; false with a message when the field refuses it. */
	boolean setFieldValue(TableItem item, String value) {
		try {
			// The column knows its own offset, so the record is passed with base offset 0.
			_SqlColumn_updateColumn.invoke(item.getData(), currentRecord, 0, value);
		} catch (Exception e) {
			runtimeError("Field " + item.getText(0) + ":", e);
			return false;
		}
		// Dirty only while the bytes differ. Typing a field back to its old value turns Save off
		// again.
		recordDirty = !Arrays.equals(currentRecord, records.get(currentIndex));
		saveBttn.setEnabled(recordDirty);
		showRecord();
		return true;
	}

	/**
	 * Rewrites the current record when it was edited. True when nothing was to save or the rewrite
	 * went through; false with a message otherwise.
	 */
	public boolean doSaveRecord() {
		if (!recordDirty || fileObject == null)
			return true;
		try {
			if (!rewriteRecord(currentIndex, currentRecord)) {
				MessageDialog.openError(shell(), RECORDEDITOR_TITLE, "Record " + (currentIndex + 1) + " not rewritten, status " + status());
				return false;
			}
		} catch (Exception e) {
			runtimeError("Save Record:", e);
			return false;
		}
		recordRow(recordTable.getItem(currentIndex), currentIndex);
		recordDirty = false;
		saveBttn.setEnabled(false);
		return true;
	}

	/**
	 * Rewrites record index of the file: an indexed file's record by its key (read by key first),
	 * other files' by reading up to it again from the start; then closes and opens the file again.
	 */
	boolean rewriteRecord(int index, byte[] rec) throws Exception {
		boolean positioned;
		if (dcbIsIndexed) {
			// The file is positioned by the key of the record as it was read, not the edited one.
			// An edit that changes the key still rewrites the record it came from.
			positioned = _COBOLFile_readKey.invoke(fileObject, primaryKey(records.get(index))) != null;
		} else {
			// Other files have no key to read by. The file is opened again and read from the
			// start.
			_COBOLFile_close.invoke(fileObject);
			_COBOLFile_open.invoke(fileObject, "READWRITE", false);
			positioned = true;
			// Reads index + 1 records, so the last record read is the one to rewrite. Index 2
			// takes three reads, and a file that ends sooner leaves positioned false.
			for (int i = 0; i <= index && positioned; i++)
				positioned = _COBOLFile_read.invoke(fileObject) != null;
		}
		if (!positioned || !(Boolean) _COBOLFile_rewrite.invoke(fileObject, (Object) rec))
			return false;
		// A copy is kept, so that further edits of currentRecord do not change the stored record
		// that recordDirty compares against.
		records.set(index, rec.clone());
		// The runtime's files are written back when they close: the saved record is on disk
		// (where the transform reads it) once the file is open again.
		_COBOLFile_close.invoke(fileObject);
		return (Boolean) _COBOLFile_open.invoke(fileObject, "READWRITE", null);
	}

	// ---------------------------------------------------------------- search

	/**
	 * Shows the record that findKey finds; not found is told unless silent.
	 */
	public void doSearchByKey(String key, boolean silent) {
		if (fileObject == null)
			return;
		int found;
		try {
			found = findKey(key);
		} catch (Exception e) {
			runtimeError("Search Key:", e);
			return;
		}
		if (found == -1) {
			if (!silent)
				MessageDialog.openInformation(shell(), RECORDEDITOR_TITLE, "No record with a key >= " + key);
			return;
		}
		selectRecord(found);
	}

	/**
	 * Indexed files: the first record whose key is not less than the key given, through the file's
	 * START; relative files: the record with that number or the last one. Its index, or -1.
	 */
	int findKey(String key) throws Exception {
		if (dcbIsIndexed) {
			// The typed key becomes bytes in the charset the records are shown in, so a changed
			// codepage changes the key that is searched.
			if (!(Boolean) _COBOLFile_start.invoke(fileObject, START_NOT_LESS, key.getBytes(dataCharset)))
				return -1;
			byte[] rec = (byte[]) _COBOLFile_read.invoke(fileObject);
			// The record that START and READ give is found in the records read at open by its
			// primary key, so the table row can be selected.
			for (int i = 0; rec != null && i < records.size(); i++)
				if (Arrays.equals(primaryKey(records.get(i)), primaryKey(rec)))
					return i;
			return -1;
		}
		// Any file that is not indexed takes the key as a 1-based record number, clamped to the
		// records there. "5" with 3 records shows index 2 (the last), and "0" shows index 0. Text
		// that is not a number throws into doSearchByKey's error.
		return records.isEmpty() ? -1 : Math.max(0, Math.min(Integer.parseInt(key.trim()), records.size()) - 1);
	}

	/**
	 * Shows the next record that holds the bytes: after the record found last (srchOff) unless
	 * reset, within [offset, offset + length) of the record when a range (od) is given. Returns the
	 * record's index (the next search's srchOff), or -1 when no further record holds them.
	 */
	public int doSearchAll(byte[] value, boolean isString, boolean reset, int srchOff, int[] od) {
		if (value == null || value.length == 0)
			return -1;
		// srchOff 4 (record 5) starts at index 5, and the message says "after record 5".
		int from = reset || srchOff < 0 ? 0 : srchOff + 1;
		int found = findBytes(value, from, od);
		if (found == -1)
			MessageDialog.openInformation(shell(), RECORDEDITOR_TITLE, (isString ? "Text" : "Hex value")
					+ " not found" + (from > 0 ? " after record " + from : ""));
		else
			selectRecord(found);
		return found;
	}

	int findBytes(byte[] value, int from, int[] od) {
		for (int i = from; i < records.size(); i++) {
			byte[] rec = records.get(i);
			// A range {10, 4} in a 12-byte record searches [10, 12). A value longer than 2 bytes
			// cannot match there, and an offset past the end searches nothing.
			int begin = od == null ? 0 : Math.min(od[0], rec.length);
			int end = od == null ? rec.length : Math.min(rec.length, od[0] + od[1]);
			for (int at = begin; at + value.length <= end; at++)
				if (Arrays.equals(rec, at, at + value.length, value, 0, value.length))
					return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- record layouts

	void browseXFD() {
		FileDialog fd = new FileDialog(shell(), SWT.OPEN);
		fd.setText("Select XFD xml File");
		fd.setFilterExtensions(new String[] { "*.xml", "*.xfd", "*" });
		String file = fd.open();
		if (file != null)
			loadXFD(file);
	}

	/**
	 * Adds the layouts of an XFD file to the layout tree as the transform builds its own tree from
	 * a profile (a layout already there is skipped), so that the index paths of the profile's
	 * WHEN and visibility entries mean the same items.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadXFD(String filename) {
		LinkedHashMap<String, LinkedHashMap<String, Object>> layouts;
		try {
			layouts = (LinkedHashMap<String, LinkedHashMap<String, Object>>) _XmlDatasetLoader_XmlToFileTableExt.invoke(null, filename);
		} catch (Exception e) {
			runtimeError("Load XFD " + filename + ":", e);
			return false;
		}
		if (!xfdFiles.contains(filename))
			xfdFiles.add(filename);
		for (Map.Entry<String, LinkedHashMap<String, Object>> layout : layouts.entrySet()) {
			boolean loaded = false;
			// A layout is matched by name, so the first file that loads a name keeps it.
			for (TreeItem existing : XFDTree.getItems())
				loaded |= existing.getText().equals(layout.getKey());
			if (loaded)
				continue;
			TreeItem layoutItem = new TreeItem(XFDTree, SWT.NONE);
			layoutItem.setText(layout.getKey());
			List<TreeItem> whenItems = new ArrayList<TreeItem>();
			layoutItem.setData("LEN", loadElements(layout.getValue(), layoutItem, whenItems));
			layoutItem.setData("FILE", filename);
			layoutItem.setChecked(true);
			// Conditions are set after the whole layout is in the tree, because a redefinition's
			// tested field is looked up in it.
			for (TreeItem when : whenItems)
				setCondition(layoutItem, when);
			layoutItem.setExpanded(true);
		}
		showRecord();
		return true;
	}

	/** Returns the group's length; a redefinition counts only where it is longer than what it redefines. */
	@SuppressWarnings("unchecked")
	private int loadElements(LinkedHashMap<String, Object> elements, TreeItem parent, List<TreeItem> whenItems) {
		// A group of A (10 bytes), B redefining A (14) and C (5) is 19 bytes long. A gives 10, B
		// adds only its 4 extra bytes, and C adds 5. maxLen is the longest of an item and its
		// redefinitions so far.
		int groupLen = 0, maxLen = 0;
		for (Map.Entry<String, Object> element : elements.entrySet()) {
			String[] vals = element.getKey().split(String.valueOf('\u001d'), 2);
			boolean redefines = element.getKey().contains(REDEFINES_TXT);
			boolean isColumn = sqlColumnClass.isInstance(element.getValue());
			TreeItem item = new TreeItem(parent, SWT.NONE);
			item.setChecked(true);
			// Only columns and redefinitions keep that rest, and they become the WHEN items.
			if (vals.length == 2 && (isColumn || redefines)) {
				item.setData("XMLATTR", vals[1]);
				whenItems.add(item);
			}
			int len;
			if (isColumn) {
				Object column = element.getValue();
				item.setData(column);
				try {
					len = (Integer) _SqlColumn_getLength.invoke(column);
					item.setText(1, String.valueOf(_SqlColumn_getPicString.invoke(column)));
					item.setText(0, redefines ? vals[0] : ((String) _SqlColumn_getName.invoke(column)).toUpperCase()
							+ "[" + _SqlColumn_getOffset.invoke(column) + ":" + len + "]");
				} catch (Exception e) {
					runtimeError("Load XFD:", e);
					len = 0;
				}
			} else {
				item.setText(vals[0]);
				len = loadElements((LinkedHashMap<String, Object>) element.getValue(), item, whenItems);
				item.setExpanded(true);
			}
			// A redefinition adds only what it has beyond the longest earlier view of the same
			// bytes. Any other element starts a new run.
			if (redefines) {
				if (len > maxLen) {
					groupLen += len - maxLen;
					maxLen = len;
				}
			} else {
				groupLen += len;
				maxLen = len;
			}
		}
		return groupLen;
	}

	/**
	 * An XFD WHEN condition (operator, value, value2, and for a redefinition the field it tests):
	 * its text in the Condition column, and for the transform profile its operator, its values
	 * stored through a working copy of the tested field (hex) and the field's name.
	 */
	private void setCondition(TreeItem layoutItem, TreeItem whenItem) {
		// Limit -1 keeps trailing empty values, so attrs[2] is there even when there is no second
		// value.
		String[] attrs = ((String) whenItem.getData("XMLATTR")).split(String.valueOf('\u001d'), -1);
		String varname = "";
		Object column = whenItem.getData();
		String desc = "";
		if (whenItem.getText().contains(REDEFINES_TXT)) {
			// For a redefinition, the fourth value names the field it tests. The condition is
			// stored through that field's column, not the item's own.
			varname = attrs[3].toUpperCase();
			TreeItem var = null;
			for (TreeItem top : layoutItem.getItems())
				if (var == null)
					var = findField(top, varname);
			if (var == null) {
				whenItem.setText(2, "Unable to map " + varname);
				return;
			}
			column = var.getData();
			desc = varname;
		}
		String oper = conditionOperator(attrs[0]);
		desc += " " + oper + "  [" + attrs[1] + "] " + (oper.contains("BETWEEN") ? " AND [" + attrs[2] + "] " : "");
		try {
			whenItem.setData(XFD_WHEN, conditionInfo(column, oper, attrs[1], attrs[2], varname));
			whenItem.setText(2, desc);
		} catch (Exception e) {
			runtimeError("XFD WHEN of " + whenItem.getText() + ":", e);
		}
	}

	/**
	 * A WHEN condition as the transform profile gives it: "operator#value#value2#field", each value
	 * in hex as a working copy of the tested field stores it (value2 only for BETWEEN).
	 */
	String conditionInfo(Object column, String oper, String value, String value2, String varname) throws Exception {
		// The values are written into zeroed arrays of the tested field's length through a working
		// copy, so each array holds just that field's bytes.
		Object work = _SqlColumn_createWorkingCopy.invoke(column);
		int len = (Integer) _SqlColumn_getLength.invoke(work);
		byte[] arg1 = new byte[len];
		_SqlColumn_updateColumn.invoke(work, arg1, 0, value);
		byte[] arg2 = null;
		if (oper.contains("BETWEEN")) {
			arg2 = new byte[len];
			_SqlColumn_updateColumn.invoke(work, arg2, 0, value2);
		}
		// "IS BETWEEN#<hex1>#<hex2>#FIELD". Other operators leave the third part empty, and a
		// column's own condition has no field name, as in "IS = TO#<hex>##".
		return oper + "#" + hex(arg1) + "#" + (arg2 == null ? "" : hex(arg2)) + "#" + varname;
	}

	static String conditionOperator(String op) {
		// Names match whole, case ignored. A leading "!" negates, so "!GT" gives "NOT > THAN" and
		// "!BET" gives "NOT BETWEEN". Since conditionInfo only tests for BETWEEN, both forms carry
		// value2. Unknown operators pass through as given.
		String[][] ops = { { "LTEQ", "IS < OR = TO" }, { "LT", "IS < THAN" }, { "EQ", "IS = TO" }, { "GTEQ", "IS > OR = TO" },
				{ "GT", "IS > THAN" }, { "BET", "IS BETWEEN" } };
		for (String[] o : ops) {
			if (op.equalsIgnoreCase(o[0]))
				return o[1];
			if (op.equalsIgnoreCase("!" + o[0]))
				return o[1].replace("IS ", "NOT ");
		}
		return op;
	}

	private static TreeItem findField(TreeItem item, String varname) {
		String text = item.getText();
		// The field name is the text before '[' (columns) or the first space (redefinitions). Only
		// items that hold a column match, depth first.
		int end = text.indexOf('[') != -1 ? text.indexOf('[') : text.indexOf(' ') != -1 ? text.indexOf(' ') : text.length();
		if (item.getData() != null && varname.equals(text.substring(0, end)))
			return item;
		for (TreeItem child : item.getItems()) {
			TreeItem found = findField(child, varname);
			if (found != null)
				return found;
		}
		return null;
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** "0_2_1": the item's index at each level from the top of the layout tree. */
	static String indexPath(TreeItem item) {
		String path = "";
		for (; item != null; item = item.getParentItem()) {
			// Layouts are indexed in the tree itself, and all other items in their parent item.
			int index = item.getParentItem() == null ? item.getParent().indexOf(item) : item.getParentItem().indexOf(item);
			path = path.isEmpty() ? String.valueOf(index) : index + "_" + path;
		}
		return path;
	}

	// ---------------------------------------------------------------- transform profiles

	/**
	 * Appends the record format structure to a transform profile: its version, each XFD file
	 * (relative to the profile's folder when the paths are relative), the WHEN conditions as index
	 * paths into the layout tree with their operator and values, and which items are unchecked.
	 */
	public void saveRFStoProfile(String profFileLoc, boolean isPathsRelative) {
		File prof = new File(profFileLoc);
		// The profile is appended to, in ISO-8859-1, the charset Properties.load(InputStream)
		// reads it in.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(prof, true), StandardCharsets.ISO_8859_1))) {
			out.println("RFS-VERSION=" + RFS_VERSION);
			Path profDir = prof.getAbsoluteFile().toPath().getParent();
			for (int n = 0; n < xfdFiles.size(); n++) {
				String xfd = xfdFiles.get(n);
				if (isPathsRelative)
					xfd = profDir.relativize(Paths.get(xfd).toAbsolutePath()).toString().replace("\\", "/");
				else
					xfd = xfd.replace("\\", "\\\\");
				out.println("XFD" + (n + 1) + "-NAME=" + xfd);
				// WHEN entries are numbered per XFD file, counting on through all of that file's
				// layouts.
				int when = 0;
				for (TreeItem layout : XFDTree.getItems())
					if (xfdFiles.get(n).equals(layout.getData("FILE")))
						when = saveConditions(out, "XFD" + (n + 1), layout, when);
			}
			StringBuilder visibility = new StringBuilder();
			uncheckedItems(visibility, null, XFDTree.getItems());
			out.println("XFDVISIBILITY=" + visibility);
		} catch (Exception e) {
			ECErrorDialog.openError(RECORDEDITOR_TITLE, "Save record format to profile:", e);
		}
	}

	private int saveConditions(PrintWriter out, String xfd, TreeItem item, int when) {
		if (item.getData(XFD_WHEN) != null) {
			when++;
			out.println(xfd + "-WHEN" + when + "-IDXDESC=" + indexPath(item) + "#" + item.getText(1) + "#" + item.getText(2));
			out.println(xfd + "-WHEN" + when + "-INFO=" + item.getData(XFD_WHEN));
		}
		for (TreeItem child : item.getItems())
			when = saveConditions(out, xfd, child, when);
		return when;
	}

	/** "parentPath[i,j]" for each parent with unchecked children; "[i]" for unchecked layouts. */
	private void uncheckedItems(StringBuilder sb, TreeItem parent, TreeItem[] items) {
		// Layout 1 unchecked and children 2 and 3 of layout 0 unchecked give "[1]0[2,3]": this
		// level's group first, then each subtree depth first.
		StringBuilder unchecked = new StringBuilder();
		for (int i = 0; i < items.length; i++)
			if (!items[i].getChecked())
				unchecked.append(unchecked.length() == 0 ? "" : ",").append(i);
		if (unchecked.length() > 0)
			sb.append(parent == null ? "" : indexPath(parent)).append('[').append(unchecked).append(']');
		for (TreeItem item : items)
			uncheckedItems(sb, item, item.getItems());
	}

	void browseProfile() {
		FileDialog fd = new FileDialog(shell(), SWT.OPEN);
		fd.setText("Select Transform Profile");
		fd.setFilterExtensions(new String[] { "*.prof" });
		String file = fd.open();
		if (file != null)
			loadProfile(file);
	}

	/**
	 * Shows the record layouts of a transform profile: its XFD files (relative ones from the
	 * profile's folder) and its unchecked items. The Transform dialog starts from this profile.
	 */
	public boolean loadProfile(String file) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			ECErrorDialog.openError(RECORDEDITOR_TITLE, "Load Profile:", e);
			return false;
		}
		// The version is checked before the tree is cleared, so a profile without a record format
		// leaves the current layouts in place.
		if (!RFS_VERSION.equals(props.getProperty("RFS-VERSION"))) {
			MessageDialog.openError(shell(), RECORDEDITOR_TITLE, "No record format structure (RFS-VERSION=" + RFS_VERSION + ") in " + file);
			return false;
		}
		XFDTree.removeAll();
		xfdFiles.clear();
		currentLayout = null;
		File profDir = new File(file).getAbsoluteFile().getParentFile();
		// The XFD files load in the order of their key names.
		TreeMap<String, String> names = new TreeMap<String, String>();
		for (String key : props.stringPropertyNames())
			if (key.startsWith("XFD") && key.endsWith("-NAME"))
				names.put(key, props.getProperty(key).trim());
		for (String xfd : names.values()) {
			File f = new File(xfd);
			// The first XFD that fails to load stops the load. The layouts loaded so far stay, and
			// the visibility is not applied.
			if (!loadXFD((f.isAbsolute() ? f : new File(profDir, xfd)).getPath()))
				return false;
		}
		uncheckItems(props.getProperty("XFDVISIBILITY", ""));
		profileFile = file;
		showRecord();
		return true;
	}

	/** Unchecks the items of a visibility string that uncheckedItems made. */
	private void uncheckItems(String visibility) {
		// "[1]0[2,3]" splits into "[1" and "0[2,3"; the path before '[' leads from the top of the
		// tree. The tree must have the shape it had when the string was made.
		for (String group : visibility.isEmpty() ? new String[0] : visibility.split("\\]")) {
			String[] parts = group.split("\\[");
			TreeItem parent = null;
			if (!parts[0].isEmpty())
				for (String idx : parts[0].split("_"))
					parent = parent == null ? XFDTree.getItem(Integer.parseInt(idx)) : parent.getItem(Integer.parseInt(idx));
			for (String idx : parts[1].split(","))
				(parent == null ? XFDTree.getItem(Integer.parseInt(idx)) : parent.getItem(Integer.parseInt(idx))).setChecked(false);
		}
	}

	// ---------------------------------------------------------------- the other dialogs

	void openTransform() {
		if (!doSaveRecord())
			return;
		new TransformDialog(shell(), SWT.NONE, dcbClass, editorClassLoader, dcbFactoryClass).openDialog(this, dsnName, dsnPath,
				transformSize);
	}

	void openSqlConnections() {
		boolean reset = new SqlConnDialog(editorClassLoader, false, isFileOpen()).OpenDialog(_VDB_getGlobalSqlConnections,
				_SqlConnections_addConnection, _SqlConnections_removeConnection);
		// An unloaded driver leaves the runtime's class loader: the files close and the runtime is
		// loaded again on the remaining drivers.
		if (reset)
			reloadRuntime();
	}

	void reloadRuntime() {
		closeFile();
		try {
			// The open file belongs to the old loader, which closeFile has already let go of. The
			// old loader is closed before a new one reads the driver preference again.
			editorClassLoader.close();
			editorClassLoader = createClassLoader();
			loadRuntime();
			// The layouts' columns belong to the runtime that was loaded before: load them again,
			// with the same items unchecked.
			StringBuilder visibility = new StringBuilder();
			uncheckedItems(visibility, null, XFDTree.getItems());
			List<String> loaded = new ArrayList<String>(xfdFiles);
			XFDTree.removeAll();
			xfdFiles.clear();
			currentLayout = null;
			boolean all = true;
			for (String xfd : loaded)
				all &= loadXFD(xfd);
			// Index paths mean the same items only when every file has loaded again.
			if (all)
				uncheckItems(visibility.toString());
		} catch (Exception e) {
			runtimeError("Runtime:", e);
		}
	}

	/** The DCB table (DCB database mode) for the datasets opened next, or back to .dcb files. */
	void selectDcbTable() {
		if (!doSaveRecord())
			return;
		DCBTableDialog dialog = new DCBTableDialog(shell(), SWT.NONE);
		dialog.open2(dcbtype == DCBTYPE.TABLE_DCB_TYPE ? dcbLocationLbl.getText() : "");
		String[] settings = (String[]) dialog.getReturnVal();
		if (settings == null) {
			if (dcbtype == DCBTYPE.TABLE_DCB_TYPE
					&& MessageDialog.openQuestion(shell(), RECORDEDITOR_TITLE, "Keep the DCBs in .dcb files again?")) {
				System.setProperty("dcb.mode.db", "false");
				dcbtype = DCBTYPE.FILE_DCB_TYPE;
				reloadRuntime();
				showDcbLocation();
			}
			return;
		}
		// The properties are set before the reload, because createClassLoader reads the driver jar
		// and loadRuntime picks the DCB class by mode.
		for (int i = 0; i < settings.length; i++)
			System.setProperty(DCBTableDialog.PROPERTIES[i], settings[i]);
		System.setProperty("dcb.mode.db", "true");
		dcbtype = DCBTYPE.TABLE_DCB_TYPE;
		dcbTableSettings = settings;
		reloadRuntime();
		try {
			// This runs after the reload, so the factory of the new loader sets up the table.
			_DCBFactory_setupDCBDB.invoke(null);
		} catch (Exception e) {
			runtimeError("DCB Table:", e);
		}
		showDcbLocation();
	}

	void deleteDcb() {
		DCBDeletionDialog dialog = new DCBDeletionDialog(dcbClass);
		// A dialog without a shell is not opened.
		if (dialog.dcbShell == null)
			return;
		dialog.OpenDialog();
		try {
			// The open dataset is closed when its DCB is no longer in the catalog.
			if (dsnName != null && !(Boolean) _DCB_exists.invoke(null, dsnName, dsnPath))
				closeFile();
		} catch (Exception e) {
			runtimeError("Delete DCB:", e);
		}
	}

	void selectCodepage() {
		JavaCodepgSelector selector = new JavaCodepgSelector();
		if (selector.OpenDialog() && selector.returnCp() != null) {
			// Only the display charset changes, together with the bytes findKey makes from a typed
			// key. The records are not read again.
			dataCharset = Charset.forName(selector.returnCp());
			for (int i = 0; i < records.size(); i++)
				recordRow(recordTable.getItem(i), i);
			showRecord();
		}
	}

	// ---------------------------------------------------------------- creating a data file

	void createDataFile() {
		if (!doSaveRecord())
			return;
		Shell dlg = new Shell(shell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		dlg.setText("Create Data File");
		dlg.setLayout(new GridLayout(3, false));
		Text name = labelled(dlg, "Dataset Name:", 2);
		Text path = labelled(dlg, "Data File:", 1);
		Button browse = new Button(dlg, SWT.NONE);
		browse.setText("...");
		browse.addListener(SWT.Selection, e -> {
			FileDialog fd = new FileDialog(dlg, SWT.SAVE);
			String f = fd.open();
			if (f != null)
				path.setText(f);
		});
		Combo orientation = combo(dlg, "Orientation:", "INDEXED", "NONINDEXED", "LINESEQUENTIAL", "NUMBERED");
		Combo format = combo(dlg, "Record Format:", "F", "V");
		Text recMin = labelled(dlg, "Record Minimum:", 2);
		Text recMax = labelled(dlg, "Record Maximum:", 2);
		Combo charset = combo(dlg, "Charset:", "ISO-8859-1", CHARSET_IBM1047);
		Text primary = labelled(dlg, "Primary Key:", 1);
		primary.setEditable(false);
		Button primaryBttn = new Button(dlg, SWT.NONE);
		primaryBttn.setText("Key Builder...");
		ArrayList<String> altKeys = new ArrayList<String>();
		ArrayList<Integer> altGroups = new ArrayList<Integer>();
		Text alternate = labelled(dlg, "Alternate Keys:", 1);
		alternate.setEditable(false);
		Composite altButtons = new Composite(dlg, SWT.NONE);
		altButtons.setLayout(new RowLayout(SWT.HORIZONTAL));
		Button altBttn = new Button(altButtons, SWT.NONE);
		altBttn.setText("Alternate...");
		Button compBttn = new Button(altButtons, SWT.NONE);
		compBttn.setText("Composite...");
		primaryBttn.addListener(SWT.Selection, e -> {
			KeyBuilder kb = new KeyBuilder(this, true, false);
			if (kb.OpenDialog())
				primary.setText(String.join("", kb.getSelection()));
		});
		altBttn.addListener(SWT.Selection, e -> {
			KeyBuilder kb = new KeyBuilder(this, false, false);
			if (kb.OpenDialog())
				for (String key : kb.getSelection()) {
					altKeys.add(key);
					altGroups.add(-1);
				}
			alternate.setText(String.join(" ", altKeys));
		});
		compBttn.addListener(SWT.Selection, e -> {
			KeyBuilder kb = new KeyBuilder(this, false, true);
			if (kb.OpenDialog() && !kb.getSelection().isEmpty()) {
				// A composite key's parts share a group, which is the index of its first part.
				// Plain alternates have group -1.
				int group = altKeys.size();
				for (String key : kb.getSelection()) {
					// Each part carries the composite's duplicates prefix, which createDataFile
					// reads as "Y" and parseKeys skips.
					altKeys.add(kb.getDupsAllowed() + key);
					altGroups.add(group);
				}
			}
			alternate.setText(String.join(" ", altKeys));
		});
		Button create = new Button(dlg, SWT.NONE);
		create.setText("Create");
		create.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));
		create.addListener(SWT.Selection, e -> {
			String dsn = name.getText().trim(), file = path.getText().trim();
			String error = createDataFile(dsn, file, orientation.getText(), format.getText(), recMin.getText().trim(),
					recMax.getText().trim(), charset.getText().trim(), primary.getText(), altKeys, altGroups);
			if (error != null) {
				MessageDialog.openError(dlg, "Create Data File", error);
				return;
			}
			// The dialog goes before openFile, which may show its own errors.
			dlg.dispose();
			openFile(dsn, file);
		});
		dlg.pack();
		dlg.open();
		Display display = dlg.getDisplay();
		// A nested event loop keeps createDataFile from returning until the dialog is closed.
		while (!dlg.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
	}

	private static Text labelled(Composite parent, String label, int span) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
		gd.widthHint = 300;
		text.setLayoutData(gd);
		return text;
	}

	private static Combo combo(Composite parent, String label, String... items) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.DROP_DOWN);
		combo.setItems(items);
		combo.select(0);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return combo;
	}

	/** "[0:6][10:2]" (the Key Builder's primary entries) as {offsets, lengths}. */
	static Integer[][] parseKeys(List<String> entries) {
		Integer[][] key = new Integer[2][entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			String entry = entries.get(i);
			// The text between the first '[' and ']' counts, so "Y[4:3]" gives offset 4 and length
			// 3.
			String[] offLen = entry.substring(entry.indexOf('[') + 1, entry.indexOf(']')).split(":");
			key[0][i] = Integer.valueOf(offLen[0]);
			key[1][i] = Integer.valueOf(offLen[1]);
		}
		return key;
	}

	/**
	 * Catalogs a new dataset (orientation, record format and lengths, charset, keys from the Key
	 * Builder: the primary key's parts, alternate keys "Y[off:len]"/"N[off:len]" with their split
	 * groups) and makes its empty data file through the runtime. Returns the error, or null.
	 */
	String createDataFile(String name, String path, String orientation, String format, String recMin, String recMax,
			String charset, String primary, List<String> altKeys, List<Integer> altGroups) {
		if (name.isEmpty() || path.isEmpty())
			return "Dataset name and data file are required";
		int max;
		try {
			max = Integer.parseInt(recMax);
		} catch (NumberFormatException e) {
			return "Record maximum is not a number: " + recMax;
		}
		List<String> primaryParts = new ArrayList<String>();
		// A split after each ']' takes apart the joined primary text: "[0:6][10:2]" gives "[0:6]"
		// and "[10:2]".
		for (String part : primary.split("(?<=\\])"))
			if (!part.isEmpty())
				primaryParts.add(part);
		if (orientation.equals("INDEXED") && primaryParts.isEmpty())
			return "An indexed file needs a primary key (Key Builder)";
		try {
			if ((Boolean) _DCB_exists.invoke(null, name, path))
				return "Dataset " + name + " is already in the DCB catalog";
			Object dcb = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(name, path, true);
			_DCB_setOrientation.invoke(dcb, orientation);
			_DCB_setRecordFormat.invoke(dcb, format);
			// An empty minimum means the maximum, so the records are fixed at that length. A
			// minimum that is not a number comes back as the error text.
			_DCB_setRecordMinimum.invoke(dcb, recMin.isEmpty() ? max : Integer.valueOf(recMin));
			_DCB_setRecordMaximum.invoke(dcb, max);
			_DCB_setCharset.invoke(dcb, charset);
			if (!primaryParts.isEmpty()) {
				Integer[][] key = parseKeys(primaryParts);
				_DCB_setKeyOffset.invoke(dcb, (Object) key[0]);
				_DCB_setKeyLength.invoke(dcb, (Object) key[1]);
			}
			if (!altKeys.isEmpty()) {
				Integer[][] keys = parseKeys(altKeys);
				Boolean[] dups = new Boolean[altKeys.size()];
				for (int i = 0; i < dups.length; i++)
					dups[i] = altKeys.get(i).startsWith("Y");
				_DCB_setAltKeyOffsets.invoke(dcb, (Object) keys[0]);
				_DCB_setAltKeyLengths.invoke(dcb, (Object) keys[1]);
				_DCB_setAltKeyDuplicates.invoke(dcb, (Object) dups);
				_DCB_setAltKeyGroups.invoke(dcb, (Object) altGroups.toArray(new Integer[0]));
			}
			// The DCB is saved before the file object is built on it, and opening for WRITE makes
			// the empty data file.
			_DCB_saveDCB.invoke(dcb);
			Object file = cobolFileClass.getConstructor(dcbClass).newInstance(dcb);
			boolean made = (Boolean) _COBOLFile_open.invoke(file, "WRITE", null);
			// The status is read before close, while it still belongs to the open.
			String status = (String) _COBOLFile_getStatus.invoke(file);
			_COBOLFile_close.invoke(file);
			IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
			// The DCB is already saved, so the look-up points at it even when the data file was
			// not made.
			store.setValue(DCBLookUpDialog.STORE_DCB_LOOKUP, String.valueOf(_DCB_getDcbPath.invoke(dcb)));
			_DCB_unlockDCB.invoke(dcb);
			if (!made)
				return "The data file " + path + " was not made, status " + status;
			store.setValue(HEIRLOOM_CREATE_DATAFILE, path);
		} catch (InvocationTargetException e) {
			return String.valueOf(e.getTargetException());
		} catch (Exception e) {
			return String.valueOf(e);
		}
		return null;
	}
}
