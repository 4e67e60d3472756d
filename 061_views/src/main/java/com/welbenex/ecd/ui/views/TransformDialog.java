package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.ICobolRuntime;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that copies records between datasets, driving the dataset control block classes through
 * reflection rather than compile-time references.
 */
public class TransformDialog extends Dialog implements ICobolRuntime {

	/**
	 * Profile format version written to saved transform profiles.
	 */
	public static String CURR_PROF_VERSION = "1";
	/**
	 * Name of the setting that gives the directory where transform profiles are kept.
	 */
	public static String HEIRLOOM_TRANSFORM_PROFILE_DIR = "HEIRLOOM_TRANSFORM_PROFILE_DIR";

	private String lastProtocol = null;
	String activeConnInfo = "";

	Object inputDCBObject = null;
	RecordEditorView.DCBTYPE outDcbType;

	Text inputDcbText;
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
	private String datanameText;
	private Text countText, fromText, toText;
	private Label datalocLabel;
	/**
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
	private boolean isPathsRelative;
	private Path profilePath = null;

	int xcursor = 0;
	int ycursor = 0;
	TreeItem primaryItem, alternateItem;
	Tree keyTree, inputKeyTree;
	int mouseButton = 0;
	private Point[] dcbEditSize;
	
    String[] sqlconnValues;

	String driverInfo = "";
	Label vdbvsqldesc ;

	int recFrom, recTo;
	String inDsnName, inDsnPath, profFileLoc, profDirLoc ;
	PrintWriter profFile ;

	String  outDsnName, outDsnPath ;
	boolean ignoreEvent ;


	String user = "";
	String password = "";
	String driver = "";
	String url = "";
	/**
	 * Connection settings kept as strings, starting from read-write, manual commit and uncommitted
	 * isolation.
	 */
	String autocommit = "FALSE";
	String catalog = "";
	String isolation = "uncommitted";
	String readonly = "FALSE";

	/**
	 * Order matches the entries offered in the orientation combo.
	 */
	private static final String[] ORIENTATION_VALUES = {"INDEXED", "NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL"};
	/**
	 * Each entry is the format code, then " - " and a description.
	 */
	private static final String[] RECFORMAT_VALUES = { 
		"F - Fixed", "V - Variable", "U - Unknown", "FB - Fixed block", "VB - Variable block", "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned", "FBA - Fixed Block ASA", "VBA - Variable Block ASA" };

	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
    /**
     * Charset names as Java recognises them; Cp1047 is an EBCDIC code page.
     */
    static String ASCII_CHARSET = "ISO-8859-1";
    static String IBM_CHARSET = "Cp1047";

	Shell dcbShell;

	/**
	 * The control block classes are looked up by name, so every _DCB_ method below is resolved
	 * reflectively and invoked against _DCBObject; each stays null until resolved.
	 */
	Class<?> dcbClass = null;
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
	 * Class loader that the reflected control block classes come from; the classes and Method
	 * handles above belong to it.
	 */
	URLClassLoader editorClassLoader;

	Shell thisShell ;
	/**
	 * Set to request that a running transform stop.
	 */
	boolean killTransform = false;

	String processStreamLine;

	/**
	 * Collects messages from the run; erred records whether any step failed.
	 */
	StringBuilder allMessgs;
	boolean erred;
}
