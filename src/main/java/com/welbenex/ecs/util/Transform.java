/*
 * Converts the records of an input dataset from its DCB's charset to the output DCB's charset and
 * writes them to a new or appended output dataset, then creates SQL views over the result for VDB
 * output. main gathers settings from command-line key=value pairs and a .prof file through
 * setKeyValues, finds the input DCB, and loads XFD layouts and their WHEN conditions into XFDTree.
 * createOutDCB saves the output and index DCBs. beginTransformation builds the byte table, then
 * translates and writes each record, and processXfdXml emits the views. Almost all state lives in
 * static fields, so these steps must run in this order.
 */
package com.welbenex.ecs.util;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.ecs.isamsql.SqlColumn;
import com.welbenex.ecs.isamsql.XmlDatasetLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Transform {
	/**
	 * Directory holding the .prof file, set in main before the profile entries are applied;
	 * relative INFILE-DSNPATH, OUTFILE-DSNPATH and XFD file names are resolved against it.
	 * Command-line pairs are applied before it is set, so for them the parent is null and
	 * java.io.File takes the relative path as given, that is, relative to the working directory.
	 */
	static String profDirLoc;
	/**
	 * PROF-VERSION in the profile must equal this exact string or main exits; setKeyValues holds
	 * RFS-VERSION to the next field the same way.
	 */
	static String CURR_PROF_VERSION = "1";
	static String CURR_RFS_VERSION = "1";
	
	/**
	 * Active SQL connection settings. Each is taken only while it is still empty, so the first
	 * value seen wins; command-line pairs are processed before the profile is read, so they
	 * override the profile's entries.
	 */
	static String sqluser = ""; 
	static String sqlpasswd = "";
	static String sqlurl = "";
	static String sqldriver = "";
	static String sqlautocommit = "";
	static String sqlisolation = "";
	static String sqlcatalog = "";
	static String sqlreadonly = "";
	
	static String inDsnName = "";
	static String inDsnPath = "";
	
	/**
	 * Set from DCBDB-MODE. When it is "true" in any case, main requires DCBDB-DRIVER, DCBDB-URL
	 * and DCBDB-USER and copies all six DCBDB values into dcb.* system properties.
	 */
	static String dcbDBMode = "";
	static boolean isDCBDB = false;
	
	static String dcbDBDriver = "";
	static String dcbDBDriverJar = "";
	static String dcbDBUrl = "";
	static String dcbDBUser = "";
	static String dcbDBPass = "";
	static String dcbDBTblExt = "";
	
	/**
	 * Raw CONVERTCOUNT and CONVERTRANGE text; their validators parse them into recFrom and recTo.
	 */
	static String convert = "";
	static String convertRange = "";
	
	static String outDsnName = "";
	static String outDsnPath = "";
	static String outOrient = "";
	static String outFormat = "";
	static String outPrimaryOffsets = "";
	/**
	 * Parsed form of the bracketed list above it. Each underscored array stays null until its key
	 * is given, and createOutDCB passes only non-null arrays to the DCB.
	 */
	static Integer[] _outPrimaryOffsets;
	static String outPrimaryLengths = "";
	static Integer[] _outPrimaryLengths;
	static String outRelKeyLength = "";
	static Integer[] _outRelKeyLength;
	static String outAltOffsets = "";
	static Integer[] _outAltOffsets;
	static String outAltLengths = "";
	static Integer[] _outAltLengths;
	static String outAltDups = "";
	static Boolean[] _outAltDups;
    static String outAltGroups = "";
    static Integer[] _outAltGroups;	
	static String outRecMin = "";
	/**
	 * -1 means the length was not given. createOutDCB then uses recMax for the minimum (fixed
	 * formats only) and for the average.
	 */
	static int recMin = -1;
	static String outRecMax = "";
	static int recMax = -1;
	static String outRecAvg = "";
	static int recAvg = -1;
	static String outProtocol = "";
	static String outCharset = "";
	/**
	 * Index name (the text after "VDB-IDXINFO-") mapped to Object[]{Integer[] offsets, Integer[]
	 * lengths, String path}; path is empty when absent.
	 */
	static Map<String,Object> outVDBIdxInfo = new HashMap<String,Object>(0);
	/**
	 * Names of the index and path DCBs made by createOutDCB. beginTransformation opens each one
	 * for WRITE once, so it is created empty, unless an existing output is being appended to.
	 */
	static ArrayList<String> outVDBViews = new ArrayList<String>(0);
	static String rfsLoc = "";
	static String outAppend = "";	
	
	static String IS_BATCH_INSERT_MODE = "";
	static String BATCH_INSERT_SIZE = "";	

	/**
	 * Data key on a tree item that holds its condition array: {column working copy, arg1 bytes,
	 * arg2 bytes or null, operator text, variable name or null}.
	 */
	static String XFD_WHEN = "COND";
	/**
	 * Tree item texts and XML keys that contain this marker belong to a field that redefines
	 * another; such items are skipped when plain layouts are built.
	 */
	static String REDEFINES_TXT = " redefines ";
	static String REDEFINED = "REDEFINED";

	static String profFileLoc = "";
	static String READ = "READ";
	static String WRITE = "WRITE";
	static String READWRITE = "READWRITE";
	static String EXTEND = "EXTEND";	

	/**
	 * Operator texts, index-aligned with SQLCONDITIONS. processFields finds an operator's index
	 * here and emits the SQL operator at the same index, so "NOT = TO" at index 8 becomes " != ".
	 * checkXFDCondition compares against these entries by position.
	 */
	static ArrayList<String> CONDITIONS = new ArrayList<String>(Arrays.asList("IS < OR = TO", "IS < THAN", "IS = TO", "IS > OR = TO", 
				"IS > THAN", "IS BETWEEN", "NOT < OR = TO", "NOT < THAN", "NOT = TO", "NOT > OR = TO", "NOT > THAN", "NOT BETWEEN"));
	
	static ArrayList<String> SQLCONDITIONS = new ArrayList<String>(Arrays.asList(" <= ", " < ", " = ", " >= ", " > ", " BETWEEN ", 
			" > ", " >= ", " != ", " < ", " <= ", " NOT BETWEEN "));    
			
	/**
	 * Both zero means every record is converted. CONVERTCOUNT sets only recFrom; CONVERTRANGE sets
	 * both, and beginTransformation turns a range into a skip count followed by a record count
	 * held in recFrom.
	 */
	static int recFrom = 0;
	static int recTo = 0;

	static int layoutLength;
	static int inDcbLrecl;
	/**
	 * Totals printed at the end and by the progress counter. writeCnt also drives the progress
	 * percentage and is passed as the record number for numbered output.
	 */
	static int readCnt = 0;
	static int dupCnt = 0;
	static int writeCnt = 0;
	static int dupFailCnt = 0;
	
	/**
	 * The current record; it is translated in place before it is written.
	 */
	static byte[] inbytes = null;
	static boolean useDefaultRedef = false;
	static boolean outDCBIsNumbered = false;
	static boolean outDCBIsIndexed = false;
	static boolean hasMultipleLayouts = false;
	static boolean hasSingleLayout = false;
	static boolean hasNoLayouts = false;
	static boolean xfdAvail = false;
	/**
	 * True when the load and output charsets have the same name ignoring case; records are then
	 * written exactly as read.
	 */
	static boolean noConv = true;
	static boolean asc2ebc = false;

	static boolean quietMode = false;
	static boolean eclipseForeMode = false;
	
	static String loadFileCharset = "";
	static String transformFileCharset = "";
	static boolean warnxfdcharset = false;
	static boolean badrecordexit = false;
	static boolean norecvalidate = false;
	static String xfdXmlCharset = null;
	
	static boolean isLoadFileEBCIDIC = false;
	static boolean isTransformFileEBCIDIC = false;
	/**
	 * Blocks of lines from the codepageconversions.txt resource. setupTranslateTables fills it on
	 * first use, and it is kept for the life of the class.
	 */
	static ArrayList<ArrayList<String>> blockMaster = new ArrayList<ArrayList<String>>(0xff);		
	/**
	 * Membership is tested as the substring " code,". A charset name is first reduced to a bare
	 * number (see setupTranslateTables), and the leading space and trailing comma keep one code
	 * from matching inside another.
	 */
	static String ebcidicCodeSets =" 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 1140, 37-2, 38, 39, 40, 251, 252, 254, 256, 257, 258, 259, 260, 264, 273, 1141, 274, 275, 276, 277, 1142, 278, 1143, 279, 280, 1144, 281, 282, 283, 284, 1145, 285, 1146, 286, 287, 288, 289, 290, 293, 297, 1147, 298, 300, 310, 320, 321, 322, 330, 351, 352, 353, 355, 357, 358, 359, 360, 361, 363, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 410, 420, 16804, 421, 423, 424, 8616, 12712, 425, 435, 500, 1148, 803, 829, 833, 834, 835, 836, 837, 838, 838, 839, 870, 1110, 1153, 871, 1149, 875, 4971, 9067, 880, 881, 882, 883, 884, 885, 886, 887, 888, 889, 890, 892, 893, 905, 918, 924, 930, 1390, 931, 933, 1364, 935, 1388, 937, 1371, 939, 1399, 1001, 1002, 1003, 1005, 1007, 1024, 1025, 1154, 1026, 1155, 1027, 1028, 1030, 1031, 1032, 1033, 1037, 1047, 1068, 1069, 1070, 1071, 1073, 1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1087, 1091, 1097, 1112, 1156, 1113, 1122, 1157, 1123, 1158, 1130, 1164, 1132, 1136, 1137, 1150, 1151, 1152, 1159, 1165, 1166, 1278, 1279, 1303, 1364, 1376, 1377, JEF, KEIS,";
	
	/**
	 * Twenty pairs. translateSigned finds a sign byte in one column and replaces it with the other
	 * column of the same pair.
	 */
	static byte[][] signedAscToEbcMap = {
			{'0',(byte)0xC0},{'1',(byte)0xC1},{'2',(byte)0xC2},{'3',(byte)0xC3},{'4',(byte)0xC4},{'5',(byte)0xC5},{'6',(byte)0xC6},{'7',(byte)0xC7},{'8',(byte)0xC8},{'9',(byte)0xC9},
			{'p',(byte)0xD0},{'q',(byte)0xD1},{'r',(byte)0xD2},{'s',(byte)0xD3},{'t',(byte)0xD4},{'u',(byte)0xD5},{'v',(byte)0xD6},{'w',(byte)0xD7},{'x',(byte)0xD8},{'y',(byte)0xD9},
	};
	
	/**
	 * Indexed by the unsigned input byte value 0..255 and holding the output byte; slots that
	 * receive no pair keep 0.
	 */
	static byte[] input2outputByteMap = new byte[0x100];
	
	/**
	 * Each top-level item is one record layout loaded from an XFD file; below it are group items
	 * and column items that carry SqlColumn data.
	 */
	static BatchTree XFDTree = new BatchTree(3); 
	static COBOLFile inCobolFile;
	static COBOLFile outCobolFile;

	static DCB inDcb;
	static DCB outDcb;
	/**
	 * Items with WHEN information gathered while one layout is loaded; cleared before each layout
	 * and read by validateConditions.
	 */
	private static ArrayList<BatchTreeItem> whenConds = new ArrayList<BatchTreeItem>();
	
	//Vector object represents a row. Elements contained may be SqlColumn objects or BatchTreeItems objects
	static Vector<Object> xfdRowLayout;
	//Key is the rowlayout and condition information
	static HashMap<Vector<Object>, HashMap<Object, Object[]>> xfdCondMap = new HashMap<Vector<Object>, HashMap<Object,Object[]>>();
	//Vector object of Vector<Sqlcolumn|BatchTreeItem>, represents all the rows that are defined for this dataset
	static Vector<Vector<Object>> xfdMap = new Vector<Vector<Object>>();
	
	/**
	 * Sorted, so main sees each XFD file's keys in a fixed order: "XFD1-NAME" sorts before
	 * "XFD1-WHEN1-IDXDESC", which sorts before "XFD1-WHEN1-INFO", and "XFDVISIBILITY" sorts after
	 * all "XFD<digit>" keys. The INFO handling depends on the IDXDESC entry before it having
	 * chosen the tree item.
	 */
	static SortedMap<String, String> xfdKeyValArgs = new TreeMap<String, String>();
	static int recCntr = 0;
	/**
	 * Set for each record by the field length checks and by checkXFDCondition. The record is then
	 * skipped, or the run ends when badrecordexit is set.
	 */
	static boolean badRecord = false;
	
	/**
	 * Layout names from INCLUDE-LAYOUTS, EXCLUDE-LAYOUTS and RENAME-LAYOUTS, uppercased; an empty
	 * include list admits every layout.
	 */
	static ArrayList<String> includedLayouts = new ArrayList<String>();
	static ArrayList<String> excludedLayouts = new ArrayList<String>();
	static HashMap<String, String> renamedLayouts = new HashMap<String, String>();
	/**
	 * REDEFINES_USE choices. The key is "FIELD" or "LAYOUT.FIELD" of a redefined field and the
	 * value is the redefining field to show in the view; locatefield tries both forms.
	 */
	static HashMap<String, String> redefUseMap = new HashMap<String, String>();
	/**
	 * For the layout being processed, a redefining (or base) field name mapped to the temp file
	 * that holds its column elements.
	 */
	static HashMap<String, String> redefIterFileMap = new HashMap<String, String>();
	/**
	 * Layout name mapped to the redefined field whose every redefinition gets its own view. Key ""
	 * holds an unqualified "field:*" until processXfdXml moves it to the first layout.
	 */
	static HashMap<String, String> layoutRedefIterMap = new HashMap<String, String>();
	/**
	 * "layout.field" mapped to the WHEN parts from the -INFO entries: {variable, operator, arg1
	 * hex[, arg2 hex]} when the condition tests another variable, otherwise {operator, arg1 hex[,
	 * arg2 hex]}.
	 */
	static HashMap<String,Object[]> whenCondMap = new HashMap<String, Object[]>();
	/**
	 * WHERE clauses for the current layout's view, filled by processFields and passed to
	 * XfdUtils.generateView.
	 */
	static HashMap<String,String> viewWhereConditions = new HashMap<String, String>(); 
	
	static String useVarchar = "";
	static boolean varChar = false;
	
	static String genMatView = "";
	static boolean matView = false;
	static String dbms ="";
	static String xfdFileName = "";
	static String sqlFileName = "";
	
	/**
	 * Writer for the current layout's temp XML. While bwRedef is non-null, processFields sends
	 * columns to it instead, which is how a redefinition's columns end up in their own file.
	 */
	static BufferedWriter bw;
	static BufferedWriter bwRedef=null;
	static StringBuilder sqlgen = new StringBuilder();
	static String currLayout;
	static String defLayout = "";
	static boolean iterateRedef = false;
	/**
	 * Placeholder lines in the temp XML. The first stands for the dataset and group opening tags,
	 * the second marks where a redefinition's columns go; both are replaced when each iterated
	 * view file is assembled.
	 */
	static String datasetGroupID = "@@@@@";
	static String redefinesID = "~~~~~";
	/**
	 * redefinedList holds "LAYOUT.BASE" for every redefined field. redefiningMap maps each
	 * redefiner's "LAYOUT.FIELD" to its base. redefProcess holds base fields left out of the
	 * current view that are still waiting for their chosen replacement.
	 */
	static ArrayList<String> redefProcess = new ArrayList<String>();
	static ArrayList<String> redefinedList = new ArrayList<String>();
	static HashMap<String, String> redefiningMap = new HashMap<String, String>();
	static String primaryInputXfdFileName = "";
	static boolean generateViews = false;
	/**
	 * Cache from SqlColumn to {kind, offset, length}, or to null for columns left as read. It is
	 * cleared once per run, so it survives across records and view generation.
	 */
	static Map<Object,Integer[]> sqlTranslateMap = new HashMap<Object,Integer[]>(50);	
	/**
	 * 0 when both charsets are on the same side of ebcidicCodeSets, 1 when only the load charset
	 * is listed, 2 when only the output charset is listed; it selects the direction used by
	 * translateSigned.
	 */
	static int signedTransform = 0;	
	/**
	 * Set when the record loop ends, so the timer task started by launchCounter cancels itself.
	 */
	static boolean killCounter;
	
	/**
	 * Prints the usage text and returns; main calls it for "help", "?" or no arguments and then
	 * exits.
	 */
	private static void help() {				
		System.out.println("");
		System.out.println("");
		System.out.println("java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform ");
		System.out.println("     [help] [quietmode] [warnxfdcharset] [norecvalidate] [badrecordexit] [key:value] myfile.prof");
		System.out.println("");
		System.out.println("     help        - Display help Information");
		System.out.println("");		
		System.out.println("     quietmode   - Display only final count of records converted");		
		System.out.println("");
		System.out.println("     warnxfdcharset - If the XFD Charset does not match the load file charset, issue a warning but do not exit");
		System.out.println("                      Default behavior is to exit");
		System.out.println("");
		System.out.println("     badrecordexit - If record length is shorter than the layout issue a warning and exit");
		System.out.println("                     Default behavior is to issue a warning and continue");		
		System.out.println("");
		System.out.println("     norecvalidate - Specifying this option prevents validation of the record length to the various fields in the record layout");
		System.out.println("                     Default behavior is to perform validation");		
		System.out.println("");
		System.out.println("     key:value   - Override key:value specified in .prof file");
		System.out.println("                   For e.g. OUTFILE-ALTKEY-OFFSETS:\"[3, 2]\" ");
		System.out.println("                   Note: Value for Key:Value pairs that contains spaces should be enclosed within quotes");		
		System.out.println("                   The following are the Key:Value pairs that may be specified");
		System.out.println("");
		System.out.println("                   sql.<conn-name>.user=<active sql connection user name>");
		System.out.println("                   sql.<conn-name>.password=<active sql connection password>");
		System.out.println("                   sql.<conn-name>.url=<active sql connection url>");
		System.out.println("                   sql.<conn-name>.driver=<active sql connection driver location>");
		System.out.println("                   sql.<conn-name>.autocommit=<active sql connection auto commit (true|false)>");
		System.out.println("                   sql.<conn-name>.isolation=<active sql connection isolation (repeatable|uncommitted|committed|serializable)>");
		System.out.println("                   sql.<conn-name>.catalog=<active sql connection catalog>");
		System.out.println("                   sql.<conn-name>.readonly=<active sql connection readonly (true|false)>");
		System.out.println("");
		System.out.println("                   LOGFILE=path/to/logfile  [On Windows use \\\\ as file path separator]");
		System.out.println("                   INFILE-DSNPATH=\"path/to/input/dataset\" [On Windows use \\\\ as file path separator]");		
		System.out.println("                   CONVERTCOUNT=n   (n is the number of records to be converted)");
		System.out.println("                   CONVERTRANGE=n-m (n-m is the range of records to be converted)");
		System.out.println("                   OUTFILE-APPEND=TRUE|FALSE   Default behavior is to create new files. Set to TRUE to append.");
		System.out.println("                   OUTFILE-DSNPATH=\"path/to/output/dataset\" [On Windows use \\\\ as file path separator]");
		System.out.println("                   OUTFILE-ORIENT=INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
		System.out.println("                   OUTFILE-FORMAT=F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
		System.out.println("                   OUTFILE-PRIMARY-OFFSETS=\"[n, m, ....]\" (primary key offsets)");
		System.out.println("                   OUTFILE-PRIMARY-LENGTHS=\"[n, m, ....]\" (primary key lengths)");
		System.out.println("                   OUTFILE-RELKEY-LENGTH=n              (relative key length)");		
		System.out.println("                   OUTFILE-ALTKEY-OFFSETS=\"[n, m, ....]\" (alternate key offsets)");
		System.out.println("                   OUTFILE-ALTKEY-LENGTHS=\"[n, m, ....]\" (alternate key lengths)");
		System.out.println("                   OUTFILE-ALTKEY-DUPS=\"[true, false, ....]\" (alternate key duplicates allowed)");					
		System.out.println("");
		System.out.println("                   OUTFILE-ALTKEY-GROUPS=\"[n, m, ....]\" (alternate key groups)");
		System.out.println("                          OUTFILE-ALTKEY-GROUPS are used to identify split key groups. Non Split keys will have a");
		System.out.println("                          indicator value of -1. For e.g.:- [0,0,-1,2,2,2,-1,3,3] represents the following keys:");
		System.out.println("                          two field split key(0,0) , non split key(-1), 3 field split key(2,2,2) ,a non split key(-1)");
		System.out.println("                          and a two field split key(3,3)");
		System.out.println("");

		System.out.println("                   OUTFILE-REC-MINIMUM=n    (record minimum length)");
		System.out.println("                   OUTFILE-REC-MAXIMUM=n    (record maximum length)");
		System.out.println("                   OUTFILE-REC-AVG=n        (record average length)");
		System.out.println("                   OUTFILE-PROTOCOL=EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
		System.out.println("                   OUTFILE-CHARSET= (Charset/Codepage)");
		System.out.println("                   RFS-VERSION=1                     XFD Record Format Structure");		
		System.out.println("                   XFD[n]-NAME=value                 -name of xfd xml file created during compilation");
		System.out.println("                     XFD[n]-WHEN[n]-IDXDESC=value  --");
		System.out.println("                                                     |-WHEN conditional information. These may be repeated multiple times for each xfd xml file");
		System.out.println("                     XFD[n]-WHEN[n]-INFO=value     --");
		System.out.println("                   XFDVISIBILITY=value             -XFD field visibility info. Occurs once");
		System.out.println("");
		System.out.println("");
		System.out.println("                   *****The following key=value options applies to VDB Views generation for multi record layouts/redefines");
		System.out.println("                   USE-VARCHAR=TRUE|FALSE  Use VARCHAR declaration whereever CHAR PIC(X) is in use");
		System.out.println("                   MATERIALIZED-VIEW=TRUE|FALSE  Create SQL for materialized View");
		System.out.println("                   INCLUDE-LAYOUTS=Layout1,Layout2,Layout3,.....  Include layouts from a multi-layout XFD");
		System.out.println("                   EXCLUDE-LAYOUTS=Layout1,Layout2,Layout3,.....  Exclude layouts from a multi-layout XFD");
		System.out.println("                   RENAME-LAYOUTS=Layout1:MyLayout,Layout2:UrLayout,Layout3:HisLayout,.....  Override the layout field name during SQL generation");
		System.out.println("                   REDEFINES_USE= <Layout>.<RedefinedField1>:<RedefiningField1>,.......");
		System.out.println("                        where <layout> is the name of the top 01 level record field");
		System.out.println("                        <RedefinedField1> is the name of the base field that is being redefined");
		System.out.println("                        <RedefiningField1> is the name of the redefining field to be used when creating the view");		
		System.out.println("                        The <layout> qualifier is required when multiple layouts (01 levels) are present");
		System.out.println("                        If the <layout> qualifier is not present, the field is processed for every layout encountered");
		System.out.println("                        For e.g.");
		System.out.println("                        REDEFINES_USE=Layout1.RedefinedA:RedefinesA2,Layout2.RedefinedB:RedefinesB1");
		System.out.println("                   ");
		System.out.println("                        Specifying * as the redefining field will create a view consisting of the base redefined field and also views for each of ");
		System.out.println("                        redefining fields of that base redefined field");
		System.out.println("                        For e.g.");
		System.out.println("                        REDEFINES_USE=field1:*");
		System.out.println("                        Note the * can be specified for only one redefining field. If multiple redefines are present, the others will all default to ");
		System.out.println("                        base redefined field unless specified otherwise");
		System.out.println("                        01 L1.");
		System.out.println("                            05 A.");
		System.out.println("                            05 B.");
		System.out.println("                            05 B1 redefines B.");
		System.out.println("                            05 B2 redefines B.");
		System.out.println("                            05 B3 redefines B.");
		System.out.println("                            05 C.");
		System.out.println("                            05 D.");
		System.out.println("                            05 D1 redefines D.");
		System.out.println("                            05 D2 redefines D.");
		System.out.println("                            05 D3 redefines D.");
		System.out.println("                            05 E.");
		System.out.println("                            05 F.");
		System.out.println("                            05 F1 redefines F.");
		System.out.println("                            05 F2 redefines F.");
		System.out.println("                            05 F3 redefines F.");
		System.out.println("                            05 G.");
		System.out.println("     ");
		System.out.println("                        For the above layout consider the following scenarios");
		System.out.println("                            1)REDEFINES_USE=B:B2,F:F3");
		System.out.println("                                View created = V(A,B2,C,D,E,F3,G");
		System.out.println("                            2)REDEFINES_USE=D:*,F:F2");
		System.out.println("                                View/s created = V(A,B2,C,D, E,F2,G");
		System.out.println("                                                 V(A,B2,C,D1,E,F2,G");
		System.out.println("                                                 V(A,B2,C,D2,E,F2,G");
		System.out.println("                                                 V(A,B2,C,D3,E,F2,G");
		System.out.println("                            4)REDEFINES_USE=*   Same as (2) but applies the * to the first redefines within the layout");
		System.out.println("                                View/s created = V(A,B, C,D,E,F,G");
		System.out.println("                                                 V(A,B1,C,D,E,F,G");
		System.out.println("                                                 V(A,B2,C,D,E,F,G");
		System.out.println("                                                 V(A,B3,C,D,E,F,G");	
		System.out.println("                              The default behavior when REDEFINES_USE is not specified is REDEFINES_USE=*");
		System.out.println("");
		System.out.println("                   VDB-IDXINFO-idxname=[n, m, ....][n1, m1, ....][Path]");
		System.out.println("                           For each alternate key in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
		System.out.println("                           where idxname is replaced by the idx name that is specified");
		System.out.println("                           The value contains a combination of offset values[n, m, ....], lengths[n1, m1, ....] and");
		System.out.println("                            AIX Path Name [Path]");
		System.out.println("");
		System.out.println("     myfile.prof - Profile file for transformation");
		System.out.println("");
	}

	/**
	 * Builds input2outputByteMap. Both charsets are classified and normalized. For each of the 256
	 * output byte codes, the resource blocks are searched for the block that describes that code
	 * in the output charset, and inside it the line for the input charset gives the matching input
	 * code. The input codes are collected in output-code order and then inverted into a table
	 * indexed by input byte. Any failed lookup prints the charset and code and exits.
	 */
	private static void setupTranslateTables() {
		String transformFileCharsetHexMap = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20"
				+ "2122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F"
				+ "404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F"
				+ "606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F"
				+ "808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9F"
				+ "A0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"
				+ "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF"
				+ "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
				
		String loadFileCharsetHexMap = "";
		String inCharset = Transform.loadFileCharset;
		
		// Example: "IBM-037" loses "IBM-", becomes "037", loses its leading zero and is found as "
		// 37,". A name like "UTF-8" is unchanged and is looked up as " UTF-8,".
		boolean isInEBCIDIC = ebcidicCodeSets.contains(" "+inCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "").replaceFirst("^0+(?=\\d)", "")+",");
		if (isInEBCIDIC){ 
			// Listed codes are rewritten as five digits, so "IBM-037" becomes "00037" and block
			// lines are always matched against one fixed form; other names are only uppercased.
			inCharset = String.format("%05d", Integer.parseInt(inCharset.replaceAll("[^\\d.]", ""))); 
		}else{ 
			inCharset = inCharset.toUpperCase(); 
		}

		String outCharset = transformFileCharset;
		boolean isOutEBCIDIC = ebcidicCodeSets.contains(" "+outCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "").replaceFirst("^0+(?=\\d)", "")+",");
		if (isOutEBCIDIC){ 
			outCharset = String.format("%05d", Integer.parseInt(outCharset.replaceAll("[^\\d.]", ""))); 
		}else{ 
			outCharset = outCharset.toUpperCase(); 
		}
		
		try {
			String line = null;
			ArrayList<String> blockInfoBuild = new ArrayList<String>(10);			

			StringBuilder loadFileSB = new StringBuilder(0x100);
			// The resource is read only while blockMaster is empty. A line starting "UCS-4", or
			// the end of the stream, closes the block being built; the "UCS-4" line then falls
			// through and becomes the first line of the next block. Lines starting "#" are
			// skipped.
			if (blockMaster.size() == 0){
				InputStream in = Transform.class.getResourceAsStream("codepageconversions.txt");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
				while (true){
					line = bufferedReader.readLine();
					if ( line == null || line.startsWith("UCS-4")){

						if (blockInfoBuild.size() > 0 ){
							blockMaster.add(blockInfoBuild);
							blockInfoBuild = new ArrayList<String>(10);
						}
						
						if (line == null) {
							bufferedReader.close();
							break;
						}
						
					}else if (line.startsWith("#")){
						continue;
					}
					
					blockInfoBuild.add(line.trim());
				}				
			}			
				
			// The table string has 0x200 characters, so i steps through 256 two-hex-digit codes.
			for (int i = 0; i < 0x200 ; i=i+2){

				// When exactly one side is listed in ebcidicCodeSets, the last code is paired with
				// "FF" directly and no resource lookup is done for it.
				if (isOutEBCIDIC != isInEBCIDIC && i == 0x1fe && transformFileCharsetHexMap.substring(i, i+2).equals("FF")){					
					loadFileSB.append("FF");					
					continue;
				}
				
				// Lines for a code look like "EBCDIC hh:" or "ASCII hh:" followed by charset
				// names. A line saying "all EBCDIC" or "all ASCII" marks a fallback block and the
				// search goes on; a line naming outCharset ends the search at once. Of several
				// fallback blocks, the last one seen is kept.
				String scan = (isOutEBCIDIC?"EBCDIC ":"ASCII ") + transformFileCharsetHexMap.substring(i, i+2) + ":";
				ArrayList<String> blockAllMatch = null;
				ArrayList<String> blockExactMatch = null; 
				
				for (ArrayList<String> blockInfo : blockMaster){				
					for (String blockStr : blockInfo){
						if (!blockStr.startsWith(scan))continue;						
						
						if (blockStr.contains(isOutEBCIDIC ? ": all EBCDIC" : ": all ASCII")) {
							blockAllMatch = blockInfo; 
							break;
						}
						
						if (blockStr.contains(outCharset+" ") || blockStr.endsWith(outCharset)){
							blockExactMatch = blockInfo; 
							break;
						}
					}
					
					if (blockExactMatch != null) break;					
				}

				if ( blockExactMatch == null && blockAllMatch == null ){
					System.out.println("[ERROR] Codepage match not found:\n" + "Output Charset:" + outCharset+"\nchar: 0x"+transformFileCharsetHexMap.substring(i, i+2));
					System.exit(0);
				}					

				if (blockExactMatch == null) blockExactMatch = blockAllMatch; 
				
				scan =  (isInEBCIDIC ? "EBCDIC " : "ASCII ");
				boolean matchAll = false;
				boolean matchExact = false;
				String loadCharsetHex = "";
								
				// Within the chosen block, a line for the input side that names inCharset is taken
				// immediately. An "all" line supplies a value only if none is held yet, and
				// scanning continues, so an exact line later in the block still wins.
				for (String blockStr : blockExactMatch){
					
					if (!blockStr.startsWith(scan))continue;
					
					if(blockStr.contains(isInEBCIDIC ? ": all EBCDIC" : ": all ASCII") ||
							blockStr.contains(inCharset+" ") || blockStr.endsWith(inCharset)){ 
						
						// Splitting on a space or colon puts the hex code right after the side
						// word: "ASCII hh: ..." gives "ASCII", "hh", and so on, so blockVals[1] is
						// that code.
						String[] blockVals = blockStr.split(" |:");
						
						if (blockVals.length < 3 ){
							System.out.println("[ERROR] Output Data extraction Error\n"+ "Input Charset:" + inCharset+ "\nchar: 0x"+transformFileCharsetHexMap.substring(i, i+2) + "\nOutput Charset:" + outCharset );						
							System.exit(0);
							continue;
						}
						
						if (!blockStr.contains(isInEBCIDIC ? ": all EBCDIC" : ": all ASCII")) {							
							matchExact = true;
							loadCharsetHex = blockVals[1];
							break;
						}else{
							matchAll = true;
							if (loadCharsetHex.isEmpty()) loadCharsetHex = blockVals[1];
						}

					}
				}
				
				if (!matchAll && !matchExact){
					System.out.println("[ERROR] No match for data conversion\n"+ "Input Charset:" + inCharset+ "\nchar: 0x"+transformFileCharsetHexMap.substring(i, i+2) + "\nOutput Charset:" + outCharset );						
					System.exit(0);
				}				
				
				loadFileSB.append(loadCharsetHex);				
			}						

			loadFileCharsetHexMap = loadFileSB.toString();
			
		} catch (IOException e) {			
			e.printStackTrace();
			System.exit(0);
		}
		
		// Input code mapped to output code. If two output codes resolve to the same input code,
		// the later one overwrites the earlier. The TreeMap then yields keys in ascending order
		// for the fill loop below.
		SortedMap<Integer,Integer> input2outputCharsetIntMap = new TreeMap<Integer,Integer>();
		
		for (int i = 0; i < transformFileCharsetHexMap.length(); i = i+2 ){
			int inputCharsetIntVal = Integer.decode("0x"+loadFileCharsetHexMap.substring(i, i+2));
			int ouputCharsetIntVal = Integer.decode("0x"+transformFileCharsetHexMap.substring(i, i+2));
			
			input2outputCharsetIntMap.put(inputCharsetIntVal, ouputCharsetIntVal);
		}
		
		// Walks the input bytes in ascending order and writes each output byte at index j. When a
		// key is ahead of j, j is advanced up to it first, so input bytes without a pair keep
		// whatever their slots already held.
		int j = 0;
		for (Map.Entry<Integer,Integer> i : input2outputCharsetIntMap.entrySet()){
			
			while ( i.getKey().intValue() != j ){
				j++;
			}
			
			input2outputByteMap[j] = i.getValue().byteValue();
			j++;
		}		
		
	}

	/**
	 * Expects "[n, m, ...]". The brackets are stripped, the list is split on commas with optional
	 * spaces, and each entry is parsed, so "[3, 10]" gives {3, 10}. Missing brackets or a
	 * non-integer entry prints usage and exits, and outPrimaryOffsets keeps the text without
	 * brackets. The validators for primary lengths and for alternate offsets, lengths and groups
	 * follow the same steps.
	 */
	static void validatePrimaryOffsets() {		
		if ( outPrimaryOffsets.charAt(0) != '['  || outPrimaryOffsets.charAt(outPrimaryOffsets.length()-1) != ']'){
			System.out.println("[ERROR] Param OUTFILE-PRIMARY-OFFSETS format Error:"+outPrimaryOffsets);
			System.out.println ("OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");
			System.exit(0);
		}		
		outPrimaryOffsets = outPrimaryOffsets.substring(1, outPrimaryOffsets.length()-1);
		String[] vals = outPrimaryOffsets.split(",\\s*");
		_outPrimaryOffsets = new Integer[vals.length];
		try {
			for (int i=0; i < _outPrimaryOffsets.length; i++) {
				_outPrimaryOffsets[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {			
			System.out.println("[ERROR] Param OUTFILE-PRIMARY-OFFSETS format Error:"+outPrimaryOffsets);
			System.out.println ("OUTFILE-PRIMARY-OFFSETS:[n, m, ....] (primary key offsets)");		
			err.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * The count goes into recFrom and recTo stays 0, so beginTransformation stops after recFrom
	 * records.
	 */
	static void validateConvertCount() {
		try {
			recFrom = Integer.parseInt(convert);
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param CONVERTCOUNT Error:"+convert);
			System.out.println ("CONVERTCOUNT:n   (n is the number of records to be converted)");
			err.printStackTrace();
			System.exit(0);
		}	
	}	
	
	/**
	 * "5-8" gives recFrom 5 and recTo 8, with spaces around the numbers trimmed; anything other
	 * than exactly two dash-separated integers exits.
	 */
	static void validateConvertRange() {
		String[] nums = convertRange.split("-");
		if (nums.length != 2) {
			System.out.println("[ERROR] Param CONVERTRANGE Error:"+convertRange);
			System.out.println ("CONVERTRANGE:n-m (n-m is the range of records to be converted)");
			System.exit(0);
		}
		
		try {
			recFrom = Integer.parseInt( nums[0].trim() );
			recTo =  Integer.parseInt( nums[1].trim() );
		} catch (NumberFormatException err) {			
			System.out.println("[ERROR] Param CONVERTRANGE Error:"+convertRange);
			err.printStackTrace();
			System.out.println ("CONVERTRANGE:n-m (n-m is the range of records to be converted)");
			System.exit(0);
		}	

	}	

	/**
	 * Trims and uppercases the value in place, then accepts only the listed orientations;
	 * validateFormat does the same for formats.
	 */
	static void validateOrient() {
		outOrient = outOrient.trim().toUpperCase();
		if (!outOrient.equals("INDEXED") && 
			!outOrient.equals("NONINDEXED") && 
				!outOrient.equals("LINEAR") && 
					!outOrient.equals("NUMBERED") && 
						!outOrient.equals("LINESEQUENTIAL")) {
			System.out.println("[ERROR] Param OUTFILE-ORIENT Error:"+outOrient);
			System.out.println ("OUTFILE-ORIENT:INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
			System.exit(0);			
		}		
	}

	static void validateFormat() {
		outFormat = outFormat.trim().toUpperCase();
		if (!outFormat.equals("F") && 
				!outFormat.equals("V") && 
					!outFormat.equals("U") && 
						!outFormat.equals("FB") && 
							!outFormat.equals("VB") && 
								!outFormat.equals("FBS") && 
									!outFormat.equals("VBS") && 
										!outFormat.equals("FBA") && 
											!outFormat.equals("VBA")) {
			System.out.println("[ERROR] Param OUTFILE-FORMAT Error:"+outFormat);
			System.out.println ("OUTFILE-FORMAT:F|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
			System.exit(0);
		}		
	}	

	static void validatePrimaryLengths() {				
		if ( outPrimaryLengths.charAt(0) != '['  || outPrimaryLengths.charAt(outPrimaryLengths.length()-1) != ']'){
			System.out.println("[ERROR] Param OUTFILE-PRIMARY-LENGTHS format Error:"+outPrimaryLengths);
			System.out.println ("OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
			System.exit(0);
		}		
		
		outPrimaryLengths = outPrimaryLengths.substring(1, outPrimaryLengths.length()-1);
		String[] vals = outPrimaryLengths.split(",\\s*");
		_outPrimaryLengths = new Integer[vals.length];
		try {
			for (int i=0; i < _outPrimaryLengths.length; i++) {
				_outPrimaryLengths[i] = Integer.parseInt(vals[i]);
			}			
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-PRIMARY-LENGTHS format Error:"+outPrimaryLengths);
			System.out.println ("OUTFILE-PRIMARY-LENGTHS:[n, m, ....] (primary key lengths)");
			err.printStackTrace();
			System.exit(0);
		}		
	}

	/**
	 * Held as a one-element array so createOutDCB can pass it to the same setKeyLength call as the
	 * primary lengths. It is applied after them, so it replaces them when both are given.
	 */
	static void validateRelKeyLength() {
		_outRelKeyLength = new Integer[1];
		try {
			_outRelKeyLength[0] = Integer.parseInt(outRelKeyLength);
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-RELKEY-LENGTH format Error:"+outRelKeyLength);
			System.out.println ("OUTFILE-RELKEY-LENGTH:n              (relative key length)");
			err.printStackTrace();
			System.exit(0);
		}		
	}	
	
	static void validateAltKeyOffsets() {
		if ( outAltOffsets.charAt(0) != '['  || outAltOffsets.charAt(outAltOffsets.length()-1) != ']'){
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-OFFSETS format Error:"+outAltOffsets);
			System.out.println ("OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");
			System.exit(0);
		}		
		outAltOffsets = outAltOffsets.substring(1, outAltOffsets.length()-1);
		String[] vals = outAltOffsets.split(",\\s*");
		_outAltOffsets = new Integer[vals.length];
		try {
			for (int i=0; i < _outAltOffsets.length; i++) {
				_outAltOffsets[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-OFFSETS format Error:"+outAltOffsets);
			System.out.println ("OUTFILE-ALTKEY-OFFSETS:[n, m, ....] (alternate key offsets)");		
			err.printStackTrace();
			System.exit(0);
		}		

	}	
	
	static void validateAltKeyLengths() {
		if ( outAltLengths.charAt(0) != '['  || outAltLengths.charAt(outAltLengths.length()-1) != ']'){
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-LENGTHS format Error:"+outAltLengths);
			System.out.println ("OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");
			System.exit(0);
		}		
		outAltLengths = outAltLengths.substring(1, outAltLengths.length()-1);
		String[] vals = outAltLengths.split(",\\s*");
		_outAltLengths = new Integer[vals.length];
		try {
			for (int i=0; i < _outAltLengths.length; i++) {
				_outAltLengths[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-LENGTHS format Error:"+outAltLengths);
			System.out.println ("OUTFILE-ALTKEY-LENGTHS:[n, m, ....] (alternate key lengths)");		
			err.printStackTrace();
			System.exit(0);
		}
	}	
	
	/**
	 * Boolean.valueOf never fails: every entry other than "true" in any case becomes false, so
	 * unlike the other lists this one cannot cause an exit.
	 */
	static void validateAltKeyDups() {
		if ( outAltDups.charAt(0) != '['  || outAltDups.charAt(outAltDups.length()-1) != ']'){
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-DUPS format Error:"+outAltDups);
			System.out.println ("OUTFILE-ALTKEY-DUPS:[true, false, ....] (alternate key duplicates allowed)");
			System.exit(0);
		}		
		outAltDups = outAltDups.substring(1, outAltDups.length()-1);
		String[] vals = outAltDups.split(",\\s*");
		_outAltDups = new Boolean[vals.length];
		for (int i=0; i < _outAltDups.length; i++) {
			_outAltDups[i] = Boolean.valueOf(vals[i]);
		}		
	}		

	
	static void validateAltKeyGroups() {
		if ( outAltGroups.charAt(0) != '['  || outAltGroups.charAt(outAltGroups.length()-1) != ']'){
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-GROUPS format Error:"+outAltGroups);
			System.out.println ("OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");			
			System.exit(0);
		}		
		outAltGroups = outAltGroups.substring(1, outAltGroups.length()-1);
		String[] vals = outAltGroups.split(",\\s*");
		_outAltGroups = new Integer[vals.length];
		
		try {
			for (int i=0; i < _outAltGroups.length; i++) {
				_outAltGroups[i] = Integer.parseInt(vals[i]);
			}
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-ALTKEY-GROUPS format Error:"+outAltGroups);
			System.out.println ("OUTFILE-ALTKEY-GROUPS:[n, m, ....] (alternate key groups)");			
			err.printStackTrace();
			System.exit(0);
		}		
	}	
	
	static void validateRecMin() {
		try {
			recMin = Integer.parseInt(outRecMin);
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-REC-MINIMUM Error:"+outRecMin);
			System.out.println ("OUTFILE-REC-MINIMUM:n    (record minimum length)");			
			err.printStackTrace();
			System.exit(0);
		}		
	}

	static void validateRecMax() {
		try {
			recMax = Integer.parseInt(outRecMax);
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-REC-MAXIMUM Error:"+outRecMax);
			System.out.println ("OUTFILE-REC-MAXIMUM:n    (record maximum length)");			
			err.printStackTrace();
			System.exit(0);
		}		
	}	
	
	static void validateRecAvg() {
		try {
			recAvg = Integer.parseInt(outRecAvg);
		} catch (NumberFormatException err) {
			System.out.println("[ERROR] Param OUTFILE-REC-AVG Error:"+outRecAvg);
			System.out.println ("OUTFILE-REC-AVG:n    (record average length)");			
			err.printStackTrace();
			System.exit(0);
		}		
	}
	
	/**
	 * An empty protocol is accepted; otherwise the uppercased value must be one of the listed
	 * names.
	 */
	static void validateProtocol() {
		outProtocol = outProtocol.trim().toUpperCase();
		if ( !outProtocol.isEmpty() && !outProtocol.equals("EC") && 
					!outProtocol.equals("MF") && 
						!outProtocol.equals("MF3") && 
							!outProtocol.equals("MF8") && 
								!outProtocol.equals("CISAM") && 
									!outProtocol.equals("DISAM") && 
										!outProtocol.equals("EISAM") && 
											!outProtocol.equals("AS400") && 
												!outProtocol.equals("ACU") && 
													!outProtocol.equals("IBM") && 
														!outProtocol.equals("IBMV") && 
															!outProtocol.equals("IBMVB") && 
																!outProtocol.equals("SYNC") && 
																	!outProtocol.equals("VSQL") && 
																		!outProtocol.equals("VDB")) {
			System.out.println("[ERROR] Param OUTFILE-PROTOCOL Error:"+outProtocol);
			System.out.println ("OUTFILE-PROTOCOL:EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");			
			System.exit(0);
		}		
	}	
	
	/**
	 * Decodes a few bytes with the uppercased name only to see whether Java accepts the charset;
	 * the decoded text is discarded.
	 */
	static void validateCharset() {
		outCharset = outCharset.trim().toUpperCase();
		try{
			byte[] suby = {'B','C','D','E','F','1','2','3','4'};
			String sub = new String(suby, outCharset);
		}catch(UnsupportedEncodingException e){
			System.out.println("[ERROR] UnsupportedEncodingException Exception: "+e.getMessage() + "\n Java does not support the charset/codepage.");
			System.exit(0);
		}
		
	}
	
	/**
	 * Applies one setting. The key is matched uppercased, and each branch assigns only while its
	 * field is still empty, so the first value wins. For keys ending in a sql suffix, the
	 * original-case key becomes a system property; this is how getBatchInsertSize and
	 * isBatchInsertMode later read "sql.file.useBatchInsert...", and those lookups are case
	 * sensitive. Unknown keys only print an error.
	 */
	static void setKeyValues(String key, String val) {		
		String caseKey = key; 
		key = key.toUpperCase();
		
		if (key.equals("PROF-VERSION") ){
			return;
		}else if (key.endsWith(".USER")) {
			// The suffix tests include the dot, so "DCBDB-USER" does not end with ".USER" and
			// reaches its own branch further down.
			if (sqluser.isEmpty()) {
				sqluser = val;
				System.setProperty(caseKey, val);
			}
		}else if (key.endsWith(".PASSWORD")) {
			if (sqlpasswd.isEmpty()) {
				sqlpasswd = val;
				System.setProperty(caseKey, val);
			}				
		}else if (key.endsWith(".URL")) {
			if (sqlurl.isEmpty()) {
				sqlurl = val;
				System.setProperty(caseKey, val);
				
			}				
		}else if (key.endsWith(".DRIVER")) {
			if (sqldriver.isEmpty()) {
				sqldriver = val;
				System.setProperty(caseKey, val);
			}				
		}else if (key.endsWith(".AUTOCOMMIT")) {
			if (sqlautocommit.isEmpty()) {
				// Empty values get defaults in these branches: autocommit and readonly "FALSE",
				// isolation "repeatable", batch insert "FALSE" and batch size "100000".
				if (val.isEmpty()) val = "FALSE";
				sqlautocommit = val;
				System.setProperty(caseKey, val);
			}				
		}else if (key.endsWith(".ISOLATION")) {
			if (sqlisolation.isEmpty()) {
				if (val.isEmpty()) val = "repeatable";
				sqlisolation = val;
				System.setProperty(caseKey, val);
			}			
		}else if (key.endsWith(".CATALOG")) {
			if (sqlcatalog.isEmpty()) {
				sqlcatalog = val;
				System.setProperty(caseKey, val);
			}				
		}else if (key.endsWith(".READONLY")) {
			if (sqlreadonly.isEmpty()) {
				if (val.isEmpty()) val = "FALSE";
				sqlreadonly = val;
				System.setProperty(caseKey, val);
			}				
		}else if (key.endsWith(".USEBATCHINSERT")) {
			if (IS_BATCH_INSERT_MODE.isEmpty()) {
				if (val.isEmpty()) val = "FALSE";
				IS_BATCH_INSERT_MODE = val;
				System.setProperty(caseKey, val);
			}
		}else if (key.endsWith(".USEBATCHINSERT.BATCHSIZE")) {
			// ".USEBATCHINSERT.BATCHSIZE" does not end with ".USEBATCHINSERT", so the earlier
			// branch does not catch this key.
			if (BATCH_INSERT_SIZE.isEmpty()) {
				if (val.isEmpty()) val = "100000";
				BATCH_INSERT_SIZE = val;
				System.setProperty(caseKey, val);
			}		
		}else if (key.equals("DCBDB-MODE")) {
			if (dcbDBMode.isEmpty()) {
				dcbDBMode = val;
				isDCBDB = dcbDBMode.equalsIgnoreCase("true");
			}		
		}else if (key.equals("DCBDB-DRIVER")) {
			if (dcbDBDriver.isEmpty()) {
				dcbDBDriver = val;
			}						
		}else if (key.equals("DCBDB-DRIVER-JAR")) {
			if (dcbDBDriverJar.isEmpty()) {
				dcbDBDriverJar = val;
			}		
		}else if (key.equals("DCBDB-URL")) {
			if (dcbDBUrl.isEmpty()) {
				dcbDBUrl = val;
			}				
		}else if (key.equals("DCBDB-USER")) {
			if (dcbDBUser.isEmpty()) {
				dcbDBUser = val;
			}				
		}else if (key.equals("DCBDB-PASS")) {
			if (dcbDBPass.isEmpty()) {
				dcbDBPass = val;
			}				
		}else if (key.equals("DCBDB-TBLEXT")) {
			if (dcbDBTblExt.isEmpty()) {
				dcbDBTblExt = val;
			}				
		}else if (key.equals("INFILE-DSNPATH")) {
			if (inDsnPath.isEmpty()) {
				// A "VDB:" path is kept whole, and its name is the remainder after the prefix.
				// Otherwise a relative path is resolved against profDirLoc and made canonical, and
				// the name is the last path segment uppercased, so "/data/in/cust.dat" gives
				// "CUST.DAT". main later replaces inDsnName with the name of the DCB it actually
				// finds.
				if (val.startsWith("VDB:")) {
					inDsnPath = val;
					inDsnName = val.substring(4); 
				}else{		
					File ifile = new File(val);
					if (ifile.isAbsolute()) {
						inDsnPath = val;
					}else{							
						File resFile = new File(profDirLoc, val);
						try {
							inDsnPath = resFile.getCanonicalPath();
						} catch (IOException e) {							
							e.printStackTrace();
							System.exit(0);
						}
					}
					inDsnName = inDsnPath.substring(inDsnPath.lastIndexOf(File.separatorChar)+1).toUpperCase();
				}
			}			
		}else if (key.equals("CONVERTCOUNT")) {
			if (convert.isEmpty()) {
				convert = val;
				validateConvertCount();
			}				
		}else if (key.equals("CONVERTRANGE")) {
			if (convertRange.isEmpty()) {
				convertRange = val;
				validateConvertRange();
			}
		}else if (key.equals("OUTFILE-DSNPATH")) {
			if (outDsnPath.isEmpty()) {
				if (val.startsWith("VDB:")) {
					outDsnPath = val;
					outDsnName = val.substring(4); 
				}else{					
					File ifile = new File(val);
					if (ifile.isAbsolute()) {
						outDsnPath = val;
					}else{							
						File resFile = new File(profDirLoc, val);
						try {
							outDsnPath = resFile.getCanonicalPath();
						} catch (IOException e) {							
							e.printStackTrace();
							System.exit(0);
						}
					}
					outDsnName = outDsnPath.substring(outDsnPath.lastIndexOf(File.separatorChar)+1).toUpperCase();
				}
			}
		}else if (key.equals("OUTFILE-ORIENT")) {
			if (outOrient.isEmpty()) {
				outOrient = val;
				validateOrient();
			}							
		}else if (key.equals("OUTFILE-FORMAT")) {
			if (outFormat.isEmpty()) {
				outFormat = val;
				validateFormat();
			}				
		}else if (key.equals("OUTFILE-PRIMARY-OFFSETS")) {
			if (outPrimaryOffsets.isEmpty()) {
				outPrimaryOffsets = val;
				validatePrimaryOffsets();
			}				
		}else if (key.equals("OUTFILE-PRIMARY-LENGTHS")) {
			if (outPrimaryLengths.isEmpty()) {
				outPrimaryLengths = val;
				validatePrimaryLengths();
			}			
		}else if (key.equals("OUTFILE-RELKEY-LENGTH")) {
			if (outRelKeyLength.isEmpty()) {
				outRelKeyLength = val;
				validateRelKeyLength();
			}						
		}else if (key.equals("OUTFILE-ALTKEY-OFFSETS")) {
			if (outAltOffsets.isEmpty()) {
				outAltOffsets = val;
				validateAltKeyOffsets();
			}				
		}else if (key.equals("OUTFILE-ALTKEY-LENGTHS")) {
			if (outAltLengths.isEmpty()) {
				outAltLengths = val;
				validateAltKeyLengths();
			}				
		}else if (key.equals("OUTFILE-ALTKEY-DUPS")) {
			if (outAltDups.isEmpty()) {
				outAltDups = val;
				validateAltKeyDups();
			}				
		}else if (key.equals("OUTFILE-ALTKEY-GROUPS")) {
			if (outAltGroups.isEmpty()) {
				outAltGroups = val;
				validateAltKeyGroups();
			}				
		}else if (key.equals("OUTFILE-REC-MINIMUM")) {
			if (outRecMin.isEmpty()) {
				outRecMin = val;
				validateRecMin();
			}	
		}else if (key.equals("OUTFILE-REC-MAXIMUM")) {
			if (outRecMax.isEmpty()) {
				outRecMax = val;
				validateRecMax();
			}				
		}else if (key.equals("OUTFILE-REC-AVG")) {
			if (outRecAvg.isEmpty()) {
				outRecAvg = val;
				validateRecAvg();
			}				
		}else if (key.equals("OUTFILE-PROTOCOL")) {
			if (outProtocol.isEmpty()) {
				outProtocol = val;
				validateProtocol();
			}				
		}else if (key.equals("OUTFILE-CHARSET")) {
			if (outCharset.isEmpty()) {
				outCharset = val;
				validateCharset();
			}
		}else if (key.equals("OUTFILE-APPEND")) {
			if (outAppend.isEmpty()) {
				outAppend = val;
			}				
		}else if(key.startsWith("VDB-IDXINFO-")) {
			// The value "[0, 4][10, 2][PATH]" splits on "][" into "[0, 4", "10, 2" and "PATH]";
			// the first loses its "[" and the last its "]". With only two groups, the second loses
			// its "]" instead and the path stays empty. Offsets and lengths are parsed in pairs,
			// using the offset count. The index name comes from the uppercased key, and a name
			// already present keeps its first value.
			String idxName = key.substring(12);			
			if (!outVDBIdxInfo.containsKey(idxName)) {
				String[] numGroups = val.split("\\]\\s*\\[");
				if (numGroups.length < 2 || numGroups.length > 3) {
					System.out.println("[ERROR] Params Error:"+ val);
					System.out.println ("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....][Path]");
					System.exit(0);					
				}
				
				
				numGroups[0] = numGroups[0].substring(1);
				String[] offVals = numGroups[0].split(",\\s*");
				Integer[] offs = new Integer[offVals.length];
				
				String path = "";
				
				if (numGroups.length == 2) {
					numGroups[1] = numGroups[1].substring(0, numGroups[1].length()-1);
				}else{
					if (!numGroups[2].isEmpty())
						path = numGroups[2].substring(0, numGroups[2].length()-1);
				}
				String[] lenVals = numGroups[1].split(",\\s*");
				
				Integer[] lens = new Integer[lenVals.length];
				try {
					for (int j=0; j < offVals.length; j++) {
						offs[j] = Integer.parseInt(offVals[j]);
						lens[j] = Integer.parseInt(lenVals[j]);
					}
				} catch (NumberFormatException err) {					
					System.out.println("[ERROR] Params Error:"+ val);
					System.out.println ("   VDB-IDXINFO-idxname:[n, m, ....][n1, m1, ....][Path]");
					System.exit(0);					
				}				
			    
				outVDBIdxInfo.put(idxName, new Object[] {offs, lens, path} );
			}			
        }else if (key.startsWith("XFD")) {
			// All XFD keys are stored here; main processes them in sorted order after the profile
			// is read.
			if (!xfdKeyValArgs.containsKey(key)) {
                xfdKeyValArgs.put(key, val);
            }
		}else if (key.equals("REDEFINES_USE")) {
			// "*" alone only sets iterateRedef. Otherwise each comma-separated "FIELD:CHOICE" or
			// "LAYOUT.FIELD:CHOICE" is uppercased. A CHOICE of "*" makes FIELD the layout's
			// iteration target (key "" when unqualified), and only the first per key is kept; any
			// other CHOICE goes into redefUseMap. For example, "L1.B:B2,D:*" gives redefUseMap
			// {L1.B=B2} and layoutRedefIterMap {""=D}. Entries without exactly one colon are
			// dropped.
			if (redefUseMap.isEmpty() && !iterateRedef){
				if (val.equals("*")){ 
					iterateRedef = true;
					return;
				}
				String[] vals = val.toUpperCase().split(",");
				for (String redefValue: vals) {					
			        String[] redef = redefValue.split(":");
			        if ( redef.length == 2 ){
			        	
			        	if (redef[1].equals("*")){
			        		int idx = redef[0].indexOf('.');
			        		if (idx == -1){
			        			if (layoutRedefIterMap.containsKey("")) {
						        	System.out.println("Warning. Multiple '*' found in REDEFINES_USE. "+ redef[0] + ":* will be ignored." );
			        			}else{
			        				layoutRedefIterMap.put("", redef[0]);
			        			}
				        	}else{

				        		String skey = redef[0].substring(0,idx); 
				        		if (layoutRedefIterMap.containsKey(skey)){ 
						        	System.out.println("Warning. Multiple '*' found in REDEFINES_USE. "+ redef[0] + ":* will be ignored." );
				        		}else{
				        			layoutRedefIterMap.put(skey, redef[0].substring(idx+1));		// Layout.Fieldname
				        		}
				        	}
			        	}else{
			        		redefUseMap.put(redef[0], redef[1]);
			        	}
			        }
				}
			}			
		}else if (key.equals("INCLUDE-LAYOUTS")) {
			if (includedLayouts.isEmpty()) {
				if (!val.trim().isEmpty()){
					String[] vals = val.toUpperCase().split(",");
					for (String layout: vals) {						
						includedLayouts.add(layout);
					}
				}
			}			
		}else if (key.equals("EXCLUDE-LAYOUTS")) {
			if (excludedLayouts.isEmpty()) {
				if (!val.trim().isEmpty()){
					String[] vals = val.toUpperCase().split(",");
					for (String layout: vals) {
						excludedLayouts.add(layout);
					}
				}
			}				
		}else if (key.equals("RENAME-LAYOUTS")) {
			// Each "OLD:NEW" pair, uppercased, renames a layout in the generated view and dataset
			// names.
			if (renamedLayouts.isEmpty()) {
				if (!val.trim().isEmpty()) {
					String[] vals = val.toUpperCase().split(",");
					for (String renames: vals) {						
				        String[] names = renames.split(":");			        
				        renamedLayouts.put(names[0], names[1]);
					}
				}
			}
		}else if (key.equals("USE-VARCHAR")) {
			if (useVarchar.isEmpty()) {				
				if (val.equalsIgnoreCase("TRUE")){
					useVarchar = "TRUE"; 
					varChar = true;
				}else{
					useVarchar = "FALSE";
					varChar = false;
				}
			}
		}else if (key.equals("MATERIALIZED-VIEW")) {
			if (genMatView.isEmpty()) {
				if (val.equalsIgnoreCase("TRUE")){
					genMatView = "TRUE"; 
					matView = true;
				}else{
					genMatView = "FALSE";
					matView = false;
				}
			}
		}else if (key.equals("LOGFILE")) {
		}else if (key.equals("RFS-VERSION")) {			
			// LOGFILE, in the branch just above, is accepted without storing anything. RFS-VERSION
			// must equal CURR_RFS_VERSION exactly.
			if (!val.equals(CURR_RFS_VERSION)) {
				System.out.println("[ERROR] Older version of XFDXml information found in transformation profile");
				System.exit(0);					
			}			
		}else{
			// Only reported; processing continues.
			System.out.println("[ERROR] Unknown param :" + key +"="+ val);
		}				
	}	
	
	/**
	 * Runs the whole conversion and always ends the JVM with System.exit. Arguments are applied
	 * before the profile, so they take precedence. Then the input DCB is found, the runtime
	 * charset mode is set, XFD layouts and their conditions are loaded, and the output DCB is
	 * created before any records are converted.
	 */
	public static void main(String[] args) { 
		
		boolean isCalledFromEclipse = Arrays.stream(args).anyMatch(candidate -> "eclipsefore".equals(candidate));
		
		// The Java version check applies only when "eclipsefore" is among the arguments.
		if ( !HCILicensing.isJDKSupported() && isCalledFromEclipse ) {
			System.err.println("Java version " + System.getProperty("java.specification.version") + " is not supported! " +
					"Elastic COBOL plugin currently supports Java version 11 only!");
			System.exit(0);
		}		
		 
		// A non-empty result is the failure message.
		String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-dmt-sdk", 1, false);
		if (licenseCheckResult.compareTo("") != 0) {
			System.err.println("[ERROR] Elastic COBOL Runtime Error: " + licenseCheckResult);
			System.exit(0);
		}

		// With no arguments, the program behaves as if "help" were given.
		if (args == null || args.length == 0) {
			args = new String[] { "help" };
		}
		
		String arg = null;
		for (int i = 0; i < args.length; i++) {
			arg = args[i];
			if (arg.equalsIgnoreCase("help") || arg.equalsIgnoreCase("?")) {
				Transform.help();
				System.exit(0);
			}else if (arg.equalsIgnoreCase("eclipsefore")){
				eclipseForeMode = true;
			}else if (arg.equalsIgnoreCase("quietmode")) {
				quietMode = true;
			}else if (arg.equalsIgnoreCase("warnxfdcharset")){
				warnxfdcharset = true;
			}else if (arg.equalsIgnoreCase("badrecordexit")){
				badrecordexit = true;
			}else if (arg.equalsIgnoreCase("norecvalidate")){
				norecvalidate = true;
			}else if (arg.endsWith(".prof")) {
				// Any argument ending ".prof" is the profile; a later one replaces an earlier one.
				profFileLoc = arg;
			}else {
				// Split at the first "=" only, so a value may itself contain "="; the value is
				// trimmed.
				String[] keyval = arg.split("=", 2);
				if (keyval.length != 2) {
					System.out.println("[ERROR] Parameter Error:" + arg);
					System.exit(0);
				}
				setKeyValues(keyval[0], keyval[1].trim());
			}
		}

		if (!profFileLoc.isEmpty()) {
			try {			
				Properties profProp = new Properties();
				InputStream inStream = null;
				File profFile = new File(profFileLoc);
			
				inStream = new FileInputStream(profFile);

				if (inStream != null) {
					String abspath = profFile.getAbsolutePath();
					// Everything before the last separator of the absolute path is the profile's
					// directory.
					profDirLoc = abspath.substring(0, abspath.lastIndexOf(File.separatorChar));
					
					profProp.load(inStream);	
					String version = profProp.getProperty("PROF-VERSION");

					if (version == null || !version.equals(CURR_PROF_VERSION)) {										
						
						System.out.println("[ERROR] Invalid version profile file:" + version);
						inStream.close();
						System.exit(0);
						return;
					}				
					// Properties iterates in hash order. Each setting keeps its first value and
					// XFD keys are ordered later by xfdKeyValArgs, so this order does not change
					// the outcome unless two entries differ only in case.
					Iterator<Map.Entry<Object, Object>> itr = profProp.entrySet().iterator();
					Map.Entry<Object, Object> keyval = null;					
					while  (itr.hasNext()) {
						keyval = itr.next();
						setKeyValues((String) keyval.getKey(), (String) keyval.getValue());
					}
					inStream.close();
					
					if (isDCBDB) {
						if (!dcbDBDriver.isEmpty() && !dcbDBUrl.isEmpty() && !dcbDBUser.isEmpty()){
							System.setProperty("dcb.mode.db", "true");
							System.setProperty("dcb.db.driver", dcbDBDriver);
							System.setProperty("dcb.db.url", dcbDBUrl);
							System.setProperty("dcb.db.user", dcbDBUser);
							System.setProperty("dcb.db.pass", dcbDBPass);
							System.setProperty("dcb.db.table", dcbDBTblExt);
						}else{
							System.out.println("[ERROR] Transform's using Table DCB has the following parameters:");
							System.out.println("Required Parameters:\nDCBDB-DRIVER\nDCBDB-URL\nDCBDB-USER\nOptional Parameters:\n   DCBDB-PASS\nDCBDB-TBLEXT");
							System.exit(0);
						}
					}					

					loadFileCharset = "";
					// Finds the input DCB from the path. Segments are joined backwards with dots,
					// and the first name for which DCB.exists holds is used: "/d/PROD/CUST/DATA"
					// tries "DATA", then "CUST.DATA", then "PROD.CUST.DATA", and so on. The
					// separator is escaped so it can serve as a regex on any platform.
					String[] segs = inDsnPath.split("\\" + File.separator);
					String dName = "";
					boolean dcbFound = false; 
					for (int idx = segs.length-1; idx >= 0; idx--) {
						if (dName.isEmpty()) {
							dName = segs[idx];
						}else {
							dName = segs[idx] + "." + dName;
						}				
						if (DCB.exists(dName.toUpperCase(), inDsnPath)) {
							inDsnName = dName.toUpperCase();
							dcbFound = true;
							break;
						}
					}
					
					if (!dcbFound) {
						System.out.println("[ERROR] Input file DCB entry not found for dsnPath: " + inDsnPath);
						System.exit(0);
					}
					
					inDcb = DCBFactory.getInstance(inDsnName, inDsnPath, true);
					
					if (inDcb == null) {
						System.out.println("[ERROR] DCB not found for " + inDsnName.toUpperCase() + " in " + inDsnPath);
						System.exit(0);
					}
					inDcb.unlockDCB();
					// The record length and charset come from the input DCB. The charset is
					// required because setupTranslateTables and the runtime mode below both depend
					// on it.
					inDcbLrecl = inDcb.getLrecl();					
					loadFileCharset = inDcb.getCharset();		

					if (loadFileCharset == null || loadFileCharset.trim().isEmpty() ) {
						System.out.println("[ERROR] Load file DCB missing charset information");
						System.exit(0);										
					}	
					
					isLoadFileEBCIDIC = ebcidicCodeSets.contains(" "+loadFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "").replaceFirst("^0+(?=\\d)", "")+",");
					
					//Runtime character mode follows the load file charset
					if (isLoadFileEBCIDIC) {
						RuntimeEnvironment.setGlobalParameter("DT", "3");
						RuntimeEnvironment.setGlobalParameter("ibm.encoding", loadFileCharset);
					}else {
						RuntimeEnvironment.setGlobalParameter("DT", "1");
						RuntimeEnvironment.setGlobalParameter("ibm.encoding", null);						
					}					
					RuntimeEnvironment.setGlobalParameter("be", loadFileCharset);
					Variable.redoInitialization();

					BatchTreeItem currItem = null;					
	                // A -NAME key loads an XFD file into XFDTree with WHEN validation off, because
	                // conditions come from the -INFO entries instead. The last file named becomes
	                // primaryInputXfdFileName, which processXfdXml reads for VDB output.
	                for (Map.Entry<String, String> kv : xfdKeyValArgs.entrySet()) {
	                    if (kv.getKey().endsWith("-NAME")) {
							populateXFDTree(kv.getValue(), false);
							primaryInputXfdFileName = kv.getValue().trim();
	                    }else if (kv.getKey().endsWith("-IDXDESC")) {
	                        // The value is "path#text1#text2", where path is child indexes from
	                        // the tree root joined by "_"; "0_3_1" is child 1 of child 3 of layout
	                        // 0. The texts fill columns 1 and 2 of that item, and currItem stays
	                        // selected for the following -INFO key.
	                        String[] splitvals = kv.getValue().split("#");
	                        currItem = getTreeItemforIndex(splitvals[0]);                            
	                        if (splitvals.length >= 2) currItem.setText(1, splitvals[1]);
	                        if (splitvals.length == 3 ) currItem.setText(2, splitvals[2]);
	                        
	                    }else if (kv.getKey().endsWith("-INFO")) {
	                        Object[] cond = null;
	                        // value format: operator#arg1hex#arg2hex#varname
	                        	if (currItem.getText().contains(REDEFINES_TXT)) {
	                        		// For a redefining item, the condition tests the variable
	                        		// named in the fourth part, looked up among leaf fields in the
	                        		// first two levels of the same layout. The whenCondMap key
	                        		// uses the redefiner's own name (the text before " redefines
	                        		// "), and the stored array starts with the variable's column
	                        		// name.
	                        		String[] splitvals = kv.getValue().split("#");
		                        	String[] redefParts = currItem.getText().split(REDEFINES_TXT);
									BatchTreeItem varItem = getItemInLayout(splitvals[3], currItem);
									
									if (!splitvals[2].isEmpty()) {
										whenCondMap.put(getCurrLayout(currItem) + "." + redefParts[0],
												new Object[] { ((SqlColumn) varItem.getData()).getName(), splitvals[0],
														splitvals[1], splitvals[2] });
									}else{
										whenCondMap.put(getCurrLayout(currItem) + "." + redefParts[0],
												new Object[] { ((SqlColumn) varItem.getData()).getName(), splitvals[0],
														splitvals[1] });										
									}
									// Same shape as validateConditions builds: a working copy of
									// the tested column, the argument bytes decoded from hex, the
									// operator and the variable name. processRedefines reads it
									// for each record.
									cond = (new Object[] {
											((SqlColumn) varItem.getData()).createWorkingCopy(), getByteVal(splitvals[1]),
											splitvals[2].isEmpty() ? null : getByteVal(splitvals[2]), splitvals[0], splitvals[3] });
		                            
			                    }else{
		                        	// Otherwise the item tests its own column, so the map entry
		                        	// holds only the operator and arguments and the variable slot
		                        	// in cond is null. processFields tells the two shapes apart by
		                        	// the xfdvar attribute.
		                        	String[] splitvals = kv.getValue().split("#");
		                        	if (splitvals.length >= 3 && !splitvals[2].isEmpty()) {
			                        	whenCondMap.put(getCurrLayout(currItem) +"." + ((SqlColumn)currItem.getData()).getName(), 
				                        		new Object[] {splitvals[0], splitvals[1] ,splitvals[2] } );
		                        	}else{
			                        	whenCondMap.put(getCurrLayout(currItem) +"." + ((SqlColumn)currItem.getData()).getName(), 
				                        		new Object[] {splitvals[0], splitvals[1]  } );
		                        	}
			
		                            cond = (new Object[] {
											((SqlColumn) currItem.getData()).createWorkingCopy(), getByteVal(splitvals[1]),
											splitvals.length >= 3 && !splitvals[2].isEmpty() ? getByteVal(splitvals[2]) : null, splitvals[0],
											null});
		                        }
	                        currItem.setData(XFD_WHEN, cond);        
	                    }else if (kv.getKey().equals("XFDVISIBILITY")){	                    	
	                    	// Format "parent[c1,c2]parent[c3]", split on "]" then "["; parent is
	                    	// an index path such as "0_2", or empty for the top level. Each listed
	                    	// child is unchecked, so "0_2[1,3]" unchecks children 1 and 3 of item
	                    	// 2 in layout 0. Unchecked leaves are left out when layouts are built,
	                    	// and an index that does not exist exits.
	                    	if (!kv.getValue().isEmpty()) {
	                    		String[] groups = kv.getValue().split("\\]");
		                        for (String group : groups){
			                        String[] parts = group.split("\\[");
			                        String parentIdx = parts[0];
			                        String childIdxs = parts[1];
			                        
			                        BatchTreeItem parentItem = null;
			                        if (!parentIdx.isEmpty()){
				                        String[] idxs = parentIdx.split("_");
				                        int[] idx = new int[idxs.length];                        
			    	                    for (int i=0;i < idxs.length; i++) {
		    	    	                    idx[i] = Integer.parseInt(idxs[i]);
		        	    	            }

			    	                    BatchTreeItem idxItem = Transform.XFDTree.getItem(idx[0]);
			    	                    for (int i = 1;i < idx.length; i++) {
			    	                    	idxItem = idxItem.getItem(idx[i]);
			    	                    }
			    	                    parentItem = idxItem;			                        
			                        }
			                        
			                        String[] cidxs = childIdxs.split(",");
			                        int[] idx = new int[cidxs.length];
			                        for (int i=0;i < cidxs.length; i++) {
			    	                    idx[i] = Integer.parseInt(cidxs[i]);
			    	                    try{
				                        	if (parentItem == null)
				                        		Transform.XFDTree.getItem(idx[i]).setChecked(false);
				                        	else
				                        		parentItem.getItem(idx[i]).setChecked(false);
			    	                    }catch(IllegalArgumentException illErr){
			    	                    	System.out.println("[ERROR] Error extracting rfs checked values. Possible corruption:" + kv.getKey()+"="+kv.getValue()+"\n");
			    	                    	illErr.printStackTrace();
			    	                    	System.exit(0);
			    	                    }			                    
			        	            }			                        
			                        
		                        }		                        
	                    	}
	                    }
	                }        
				}			
			} catch (Exception err) {
				// Any failure while reading the profile or loading layouts prints a message and
				// exits.
				if (err.getMessage() == null) {
					System.out.println("[ERROR] Error in transform:" + err.toString());
				}else{
					System.out.println("[ERROR] Transform Error:" + err.getMessage());
				}
				err.printStackTrace();
				System.exit(0);
			}
		}	
		
		// Dots in a VDB output name become underscores, so "CUST.DATA" becomes "CUST_DATA"; this
		// name prefixes every view created.
		if (outProtocol.equals("VDB")) {
			outDsnName = outDsnName.replace('.', '_');
		}		
		
		// With no REDEFINES_USE at all, the behavior is that of "*".
		if (redefUseMap.isEmpty() && !iterateRedef){
			iterateRedef = true;
		}

		// Exits, unless warnxfdcharset is set, when the load charset and the XFD charset fall on
		// different sides of ebcidicCodeSets.
		validateDcbToXfdCharset();
		createOutDCB();
		try{
			beginTransformation();
		}catch(Exception err){
			System.out.println("[ERROR] :");
			err.printStackTrace();
		}
		System.exit(0);	
	}	
	
	/**
	 * Creates and saves the output DCB from the parsed settings, passing only those that were
	 * given. For VDB output, the base DCB lists associates (null first, then each index name and
	 * its path). After saving, createIndexDCB writes one DCB per index and one per path in the
	 * same directory. createIndexDCB reassigns outDcb, so afterwards it refers to the last DCB
	 * written; beginTransformation fetches the base DCB again by name.
	 */
	private static void createOutDCB() {

		outDcb = DCBFactory.getInstance(outDsnName, outDsnPath, true);
								
		try {
			outDcb.setOrientation(outOrient);
			outDcb.setRecordFormat(outFormat);
			
			if (_outPrimaryOffsets != null) 
				outDcb.setKeyOffset(_outPrimaryOffsets);
			
			if (_outPrimaryLengths != null)
				outDcb.setKeyLength(_outPrimaryLengths);

			if (_outRelKeyLength != null)
				outDcb.setKeyLength(_outRelKeyLength);
									
			if (_outAltOffsets != null)
				outDcb.setAltKeyOffsets(_outAltOffsets);

			if (_outAltLengths != null)
				outDcb.setAltKeyLengths(_outAltLengths);

			if (_outAltDups != null) 
				outDcb.setAltKeyDuplicates(_outAltDups);
			
			if (_outAltGroups != null) 
				outDcb.setAltKeyGroups(_outAltGroups);			
	
			// Without a minimum, fixed formats (those starting "F") use the maximum, and the
			// average also defaults to the maximum. So FB with OUTFILE-REC-MAXIMUM=80 gets minimum
			// 80 and average 80.
			if (recMin != -1) {
				outDcb.setRecordMinimum(recMin);
			}else{
				if (outFormat.startsWith("F")) {
					outDcb.setRecordMinimum(recMax);
				}				
			}			
			if (recMax != -1)			
				outDcb.setRecordMaximum(recMax);			

			if (recAvg != -1)
				outDcb.setRecordAverage(recAvg);
			else
				outDcb.setRecordAverage(recMax);			
			
			outDcb.setProtocol(outProtocol);		
			outDcb.setCharset(outCharset);
			if (outProtocol.equals("VDB")) {
				outDcb.addAssociate(null);
				outDcb.setReuse(false);
				for (Map.Entry<String, Object> es : outVDBIdxInfo.entrySet()) {
					outDcb.addAssociate(es.getKey());
					Object[] objArray = (Object[]) es.getValue();
					String path = "";
					if (objArray.length == 3){
						path = (String) objArray[2];
						if (!path.isEmpty()) {
							outDcb.addAssociate(path);
						}
					}
				}
			}
			
			outDcb.saveDCB();
			outDcb.unlockDCB();
			if (outProtocol.equals("VDB")) {
				int idx = outDsnPath.lastIndexOf(File.separatorChar);
				for (Map.Entry<String, Object> es : outVDBIdxInfo.entrySet()) {
					// A name left empty by "VDB-IDXINFO-" with nothing after it is skipped.
					if (es.getKey().isEmpty()) continue;
					
					Object[] objArray = (Object[]) es.getValue();
					String path = "";
					if (objArray.length == 3){
						path = (String) objArray[2];
					}
					createIndexDCB(true, es.getKey(), outDsnPath.substring(0, idx+1) + es.getKey(), objArray, path);
					outVDBViews.add(es.getKey());
					if (objArray.length == 3) {
						if (!path.isEmpty()) {
							createIndexDCB(false, path, outDsnPath.substring(0, idx+1) + path, objArray, es.getKey());
							outVDBViews.add(path);
						}
					}
				}
			}

		} catch (DCB.InvalidDCBException e) {
			System.out.println("[ERROR] Error creating output DCB");
			e.printStackTrace();
			System.exit(0);
		}
		
		outDcb.unlockDCB();
	}

	/**
	 * Writes one related DCB with the base's orientation, format, record lengths, protocol and
	 * charset, and with the index's own key offsets and lengths. An index DCB (isAIX) relates to
	 * the base and, when a path name is given, lists null and that path as associates. A path DCB
	 * relates to the base when rel_assocDCB, the index name, is non-empty.
	 */
	private static void createIndexDCB(boolean isAIX, String indexDSN, String indexDSNPath, Object[] objArray, String rel_assocDCB) {
		try {
			outDcb = DCBFactory.getInstance(indexDSN, indexDSNPath, true);
			outDcb.setOrientation(outOrient);
			outDcb.setRecordFormat(outFormat);
			outDcb.setKeyOffset((Integer[])objArray[0]);
			outDcb.setKeyLength((Integer[])objArray[1]);

			if (recMin != -1) {
				outDcb.setRecordMinimum(recMin);
			}else{
				if (outFormat.startsWith("F")) {
					outDcb.setRecordMinimum(recMax);
				}				
			}			
			if (recMax != -1)			
				outDcb.setRecordMaximum(recMax);			

			if (recAvg != -1)
				outDcb.setRecordAverage(recAvg);
			else
				outDcb.setRecordAverage(recMax);			
			
			outDcb.setProtocol(outProtocol);		
			
			outDcb.setCharset(outCharset);

			outDcb.setReuse(false);
						
			if (isAIX) {
				outDcb.setRelate(Transform.outDsnName);				
				if (!rel_assocDCB.isEmpty()) {
					outDcb.addAssociate(null);
					outDcb.addAssociate(rel_assocDCB);
				}
			}
			
			if (!isAIX && !rel_assocDCB.isEmpty()){
				outDcb.setRelate(Transform.outDsnName);
			}
			
			outDcb.saveDCB();
			outDcb.unlockDCB();
			
		} catch (DCB.InvalidDCBException e) {
			System.out.println("[ERROR] Error creating Index DCB");
			e.printStackTrace();
			System.exit(0);
		}
		
	}

	/**
	 * Climbs parent links to the topmost item, whose column-0 text is the layout name.
	 */
	private static String getCurrLayout(BatchTreeItem currItem) {
		while (currItem.getParentItem() != null) {
			currItem = currItem.getParentItem();
		}
		return currItem.getText(0);
	}

	/**
	 * Finds the top item whose text equals the layout name ignoring case, then searches its
	 * children depth first with searchItemRecursive. Returns null if the layout or the field is
	 * absent. processFields calls it with the uppercased currLayout.
	 */
	private static BatchTreeItem getItemInLayout(String vname, String currLayout) {
		
		BatchTreeItem currLayoutItem = null;
		for (BatchTreeItem item : Transform.XFDTree.getItems()) {
			if (item.getText(0).equalsIgnoreCase(currLayout)) {
				currLayoutItem = item;
				break;
			}
		}
		
		if (currLayoutItem == null) return null;
		
		BatchTreeItem resultItem = null;
		for (BatchTreeItem subItem : currLayoutItem.getItems()) {			
			resultItem = Transform.searchItemRecursive(vname, subItem);
			if (resultItem != null)
				return resultItem;
		}
		return resultItem;
	}
	
	/**
	 * An item's name is its SqlColumn name, or else its text up to the first space, which drops "
	 * redefines ...". Items without data have no name and never match. Each item is tested before
	 * its children.
	 */
	private static  BatchTreeItem searchItemRecursive(String vname, BatchTreeItem currItem) {
			String fname = null;
			if (currItem.getData() != null){
				if (currItem.getData() instanceof SqlColumn) {
					fname = ((SqlColumn)currItem.getData()).getName();
				}else{
					fname = currItem.getText(0);
					if (currItem.getText(0).indexOf(' ') != -1) {
						fname = currItem.getText(0).substring(0, currItem.getText(0).indexOf(' '));						
					}
				}
			}
			
            if (vname.equalsIgnoreCase(fname)) {
                return currItem;
            }
            if (currItem.getItemCount() > 0) {
            	BatchTreeItem resultItem = null;
            	for (BatchTreeItem subItem : currItem.getItems()) {
            		resultItem = searchItemRecursive(vname, subItem);
            		if (resultItem != null)
            			return resultItem;
            	}
            }
            return null;
		}	
	
	/**
	 * Returns a leaf among the layout's children or grandchildren whose text before '[' equals
	 * vname exactly, so "CUST-ID[0:5]" matches "CUST-ID". Redefining items and deeper levels are
	 * not searched, and null means no match. The startsWith test runs first, so the '[' search
	 * only runs on texts that begin with the name.
	 */
	private static BatchTreeItem getItemInLayout(String vname, BatchTreeItem currItem) {  //call with xfd whenItem and return matching name parameter 
		while (currItem.getParentItem() != null) {
			currItem = currItem.getParentItem();
		}		
		for (BatchTreeItem child : currItem.getItems()) {
			if (child.getItemCount() == 0 && !child.getText().contains(REDEFINES_TXT)) {
				if (child.getText().startsWith(vname) && child.getText().substring(0,child.getText().indexOf('[')).equals(vname)) {
					return child;					
				}
			}
			else if (child.getItemCount() > 0 && !child.getText().contains(REDEFINES_TXT)) {

				for (BatchTreeItem grandchild : child.getItems()) {
					if (grandchild.getItemCount() == 0 && !grandchild.getText().contains(REDEFINES_TXT)) {
						if (grandchild.getText().startsWith(vname) && grandchild.getText().substring(0,grandchild.getText().indexOf('[')).equals(vname)) {
							return grandchild;
						}	
					}
				}				
			}
		}
		return null;
	}

	/**
	 * Follows an index path such as "0_3_1" from the tree root: layout 0, then its child 3, then
	 * that child's child 1.
	 */
	private static BatchTreeItem getTreeItemforIndex(String idxStr) {
		String[] idxs = idxStr.split("_");
		int[] idx = new int[idxs.length];                        
        for (int i=0;i < idxs.length; i++) {
            idx[i] = Integer.parseInt(idxs[i]);
        }

        BatchTreeItem currItem = Transform.XFDTree.getItem(idx[0]);
        for (int i = 1;i < idx.length; i++) {
        	currItem = currItem.getItem(idx[i]);
        }	
        return currItem;
	}
	

	/**
	 * Reads two hex digits per byte, so "0A1B" gives {0x0A, 0x1B}. An odd trailing digit is
	 * ignored, and an empty string gives an empty array.
	 */
	private static byte[] getByteVal(String hexValues) {
		byte[] b = new byte[hexValues.length() / 2];
	    for (int i = 0; i < b.length; i++) {
	      int index = i * 2;
	      
	      int v = Integer.decode("0x"+hexValues.substring(index, index + 2));
	      b[i] = (byte) v;
	    }
	    return b;
	}

	/**
	 * Exits, unless warnxfdcharset is set, when an XFD charset is known and the load charset falls
	 * on a different side of ebcidicCodeSets from the XFD's. Before any XFD is loaded,
	 * xfdXmlCharset is null and nothing is checked.
	 */
	private static void validateDcbToXfdCharset() {		
		
		
		if (xfdXmlCharset != null &&
				isLoadFileEBCIDIC != isXfdXmlEbcidic) {
			System.out.println("Data file has a "+ (isLoadFileEBCIDIC ? "" : "non-") + 
					"EBCIDIC charset which does not match the charset for the XFD.\nThis may result in incorrect data conversion.");
			if (!warnxfdcharset) {
				System.exit(0);
			}
		}		
	}

	/**
	 * True only when the first XFD's charset attribute is "Cp1047" or "EBCIDIC" in any case.
	 */
	static boolean isXfdXmlEbcidic = false;

	/**
	 * Parses the XFD XML once, with external entities and external DTDs turned off, to read the
	 * root charset attribute; the first file fixes xfdXmlCharset and later files must match it.
	 * XmlDatasetLoader then turns the file into nested maps, one per layout. Each new layout
	 * becomes a checked top item carrying its computed length ("LEN") and source file ("FILE").
	 */
	private static void populateXFDTree(String filename, boolean validateXFDWhen) {	

		File fXmlFile = new File(filename);

		if (!fXmlFile.isAbsolute()) {
			fXmlFile = new File(profDirLoc, filename);
		}		
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);		
			doc.getDocumentElement().normalize();
			String charset = doc.getDocumentElement().getAttribute("charset");
			if (charset.isEmpty()) charset = "";
			if (xfdXmlCharset == null){
				isXfdXmlEbcidic = false;
				xfdXmlCharset = charset;
				if (xfdXmlCharset.equalsIgnoreCase("Cp1047") || xfdXmlCharset.equalsIgnoreCase("EBCIDIC")){
					isXfdXmlEbcidic = true;
				}
				validateDcbToXfdCharset();
			}else if (!xfdXmlCharset.equalsIgnoreCase(charset)) {
				System.out.println("[ERROR] Input XFDXml files has mixed charset");
				if (!warnxfdcharset) {
					System.exit(0);
				}
			}else{
				validateDcbToXfdCharset();				
			}			

		} catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e1) {
			System.out.println("[ERROR] populateXFDTree:-" + e1.getMessage());
			e1.printStackTrace();
			System.exit(0);
		}

		LinkedHashMap<String, LinkedHashMap<String, Object>> layoutsMap;
		try {
			layoutsMap = XmlDatasetLoader.XmlToFileTableExt(fXmlFile.getPath());		
		
		Set<Map.Entry<String, LinkedHashMap<String, Object>>> layoutsEntrySet = layoutsMap.entrySet();
		Iterator<Map.Entry<String, LinkedHashMap<String, Object>>> layoutsIter = layoutsEntrySet.iterator();

		boolean ignore = false;
		while (layoutsIter.hasNext()) {
			Map.Entry<String, LinkedHashMap<String, Object>> elementsMap = layoutsIter.next();
		
			ignore = false;
			// A layout whose name is already in the tree from an earlier file is skipped, so the
			// first file loaded wins.
			for (BatchTreeItem existing : XFDTree.getItems()) {
				if (existing.getText().equals(elementsMap.getKey())) {
					ignore = true;		        	
				}
			}
			if (ignore) continue;

		
			BatchTreeItem layoutItem = new BatchTreeItem(XFDTree);
			layoutItem.setText(elementsMap.getKey());
			layoutLength = 0;
			whenConds.clear(); //Can clear at beginning because of order of processing in recursiveLoadElements.
			layoutLength = recursiveLoadElements(elementsMap.getValue(), layoutItem, false);
			if (validateXFDWhen) validateConditions(layoutItem);
			layoutItem.setChecked(true);
			layoutItem.setData("LEN", Integer.valueOf(layoutLength));
			layoutItem.setData("FILE", filename);			
		}
		} catch (Exception err) {
			System.out.println("[ERROR] populateXFDTree:-");
			err.printStackTrace();
			System.exit(0);
		}
	}

	private static int recursiveLoadElements(LinkedHashMap<String, Object> elementsMap, BatchTreeItem currItem, boolean isredef) {
		int maxGrpLen = 0;
		int groupLen = 0;
		int fieldLen = 0;
		Set<Map.Entry<String, Object>> elementsEntrySet = elementsMap.entrySet();
		Iterator<Map.Entry<String, Object>> elementsIter = elementsEntrySet.iterator();
		BatchTreeItem lastItem = null;
		while (elementsIter.hasNext()) {
			Map.Entry<String, Object> elementsES = elementsIter.next();
			String[] vals = elementsES.getKey().split(String.valueOf('\u001d'),2);
			if (elementsES.getValue() instanceof SqlColumn) {
				BatchTreeItem sqlColItem = new BatchTreeItem(currItem);				
				sqlColItem.setChecked(true);
				sqlColItem.setData(elementsES.getValue());
				try {					
					fieldLen = ((SqlColumn)elementsES.getValue()).getLength();
					sqlColItem.setText(1, ((SqlColumn)elementsES.getValue()).getPicString());
					if (elementsES.getKey().contains(REDEFINES_TXT)) {
						if (lastItem != null) {
							Object data = lastItem.getData(REDEFINED);
							if (data == null) {
								data = new ArrayList<BatchTreeItem>();
							}			            			            		
							((ArrayList<BatchTreeItem>)data).add(sqlColItem);
							lastItem.setData(REDEFINED, data);	
						}
						sqlColItem.setText(vals[0]);
						if (fieldLen > maxGrpLen) {
							groupLen += fieldLen-maxGrpLen;
							maxGrpLen = fieldLen;
						}					
					}else {
						// Plain columns are shown as "NAME[offset:length]", the form that
						// getFieldName and getItemInLayout cut at '['.
						sqlColItem.setText(((SqlColumn)elementsES.getValue()).getName().toUpperCase() + "[" + 
								((SqlColumn)elementsES.getValue()).getOffset() + ":" + ((SqlColumn)elementsES.getValue()).getLength() + "]");
						lastItem = sqlColItem;
						groupLen += fieldLen;
						maxGrpLen = fieldLen;					
					}
					
					if (vals.length == 2) {
						sqlColItem.setData("XMLATTR", vals[1]);
						whenConds.add(sqlColItem);
					}			
				} catch (Exception err) {
					System.out.println("[ERROR] recursiveLoadElements:-");
					err.printStackTrace();
					System.exit(0);
					return 0;
				}
            }else{
            	BatchTreeItem newItem = new BatchTreeItem(currItem);
            	if (elementsES.getKey().contains(REDEFINES_TXT)) {
					newItem.setText(vals[0]);
					newItem.setData("XMLATTR", vals[1]);
					whenConds.add(newItem);
					if (lastItem != null) {
						Object data = lastItem.getData(REDEFINED);
						if (data == null) {							
							data = new ArrayList<BatchTreeItem>();
						}			            			            		
						((ArrayList<BatchTreeItem>)data).add(newItem);
						lastItem.setData(REDEFINED, data);	            	
					}
            	}else{
            		// A plain group resets maxGrpLen, so later redefinitions are measured against
            		// the length this group returns.
            		newItem.setText(elementsES.getKey());
            		lastItem = newItem;
            		maxGrpLen = 0;
            	}
            	newItem.setChecked(true);            	
            	
            	int currGrpLen = recursiveLoadElements((LinkedHashMap<String, Object>)elementsES.getValue(), newItem, elementsES.getKey().contains(REDEFINES_TXT));
				if (currGrpLen > maxGrpLen) {
					groupLen += (currGrpLen-maxGrpLen);
					maxGrpLen = currGrpLen;
				}
            }
		}		
		return groupLen;
	}

	/**
	 * Cuts the text at '[' first, otherwise at the first space, otherwise returns it whole.
	 */
	private static String getFieldName(BatchTreeItem item) {
		if (item.getText().indexOf('[') != -1) {
			return item.getText().substring(0, item.getText().indexOf('['));
		}else if (item.getText().indexOf(' ') != -1) {
			return item.getText().substring(0, item.getText().indexOf(' '));
		}else{
			return item.getText();
		}		
	}

	/**
	 * Depth-first search for an item named varname. The item itself matches when it has data. A
	 * leaf child is returned directly when the parent has data and the child's name matches;
	 * otherwise each child is searched in turn.
	 */
	private static BatchTreeItem getXFdVarMatch(BatchTreeItem item, String varname) {
		if (item.getData() != null && varname.equals(getFieldName(item))) {
			return item;
		}

		for (BatchTreeItem subItem : item.getItems()) {
			if (subItem.getItemCount() == 0 && item.getData() != null && varname.equals(getFieldName(subItem))) {
				return subItem;
			}else {
				BatchTreeItem result = getXFdVarMatch(subItem, varname);	
				if (result != null)
					return result;
			}
		}
		return null;
	}

	
	private static void validateConditions(BatchTreeItem layoutItem) {
		for (BatchTreeItem whenItm : whenConds) {
            String whenattr = (String) whenItm.getData("XMLATTR");
            String[] attrs = whenattr.split(String.valueOf('\u001d'));            
            BatchTreeItem varItem = null;
            String desc = "";
            Object sqlvar = null;

            String varname=null;
            if (whenItm.getText().contains(REDEFINES_TXT)) {
            	varname = attrs[3].toUpperCase();
            	for (BatchTreeItem topItem : layoutItem.getItems()) { 
            		BatchTreeItem result = getXFdVarMatch(topItem, varname);	
            		if (result != null) {
            			varItem = result;
            			break;
            		}
            	}
            	if (varItem == null) {
            		System.out.println("$XFD WHEN [varname]  operator arg1 [arg2]");
            		System.out.println("Unable to map <varname>:"+varname);
            		continue;
            	}   
            	desc += varname;    
                sqlvar = varItem.getData();
            }else{
                sqlvar = whenItm.getData();
            }         

            try {
            	
            	Object workSql = ((SqlColumn)sqlvar).createWorkingCopy();
                
                String oper = attrs[0];
                // Short codes become CONDITIONS texts, so "!GT" becomes "NOT > THAN". An unlisted
                // code is kept as is and later matches no condition.
                if (oper.equalsIgnoreCase("LTEQ")) {
                	oper = "IS < OR = TO";
                }else if (oper.equalsIgnoreCase("LT")) {
                	oper = "IS < THAN";
                }else if (oper.equalsIgnoreCase("EQ")) {
                	oper = "IS = TO";
                }else if (oper.equalsIgnoreCase("GTEQ")) {
                	oper = "IS > OR = TO";
                }else if (oper.equalsIgnoreCase("GT")) {
                	oper = "IS > THAN";
                }else if (oper.equalsIgnoreCase("BET")) {
                	oper = "IS BETWEEN";
                }else if (oper.equalsIgnoreCase("!LTEQ")) {
                	oper = "NOT < OR = TO";
                }else if (oper.equalsIgnoreCase("!LT")) {
                	oper = "NOT < THAN";
                }else if (oper.equalsIgnoreCase("!EQ")) {
                	oper = "NOT = TO";
                }else if (oper.equalsIgnoreCase("!GTEQ")) {
                	oper = "NOT > OR = TO";
                }else if (oper.equalsIgnoreCase("!GT")) {
                	oper = "NOT > THAN";
                }else if (oper.equalsIgnoreCase("!BET")) {
                	oper = "NOT BETWEEN";
                }

                int sqlLen = ((SqlColumn)workSql).getLength();
                
				byte[] arg1Buf = new byte[sqlLen];								
                ((SqlColumn)workSql).updateColumn(arg1Buf, 0, attrs[1]);
	            desc += " " + oper + "  [" + attrs[1] + "] ";
                byte[] arg2Buf = null;
                if (oper.contains("BETWEEN")) {
                	arg2Buf = new byte[sqlLen];
                	((SqlColumn)workSql).updateColumn(arg2Buf, 0, attrs[2]);
                	desc += " AND [" + attrs[2] + "] ";
                }

                whenItm.setText(2, desc);                
                whenItm.setData(XFD_WHEN, new Object[] {workSql, arg1Buf, arg2Buf, oper, varname });
            } catch (Exception err) {
				System.out.println("[ERROR] validateConditions:-");
				err.printStackTrace();
				System.exit(0);				
				return;
			}
		}
	}

	/**
	 * Converts all selected records from the input dataset to the output dataset. The output DCB
	 * is reloaded to get its charset, the translation table is built, and each top layout becomes
	 * a vector of columns plus any conditions that tell layouts apart. Each record is read, given
	 * a layout, translated field by field in place and written. Counts and progress are printed,
	 * and VDB output then gets its views.
	 */
	private static void beginTransformation() {
		
		signedTransform = 0;
		outDcb = DCBFactory.getInstance(outDsnName, outDsnPath, true);
		outDcb.unlockDCB();
		outDCBIsNumbered = outDcb.isNumbered();
		outDCBIsIndexed = outDcb.isIndexed();
		transformFileCharset = outDcb.getCharset();
		
		if (transformFileCharset == null || transformFileCharset.trim().isEmpty() ) {
			System.out.println("[ERROR] Load file DCB missing charset information");
			System.exit(0);										
		}	

		isTransformFileEBCIDIC = ebcidicCodeSets.contains(" "+transformFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "").replaceFirst("^0+(?=\\d)", "")+",");
		
		if (isLoadFileEBCIDIC && !isTransformFileEBCIDIC ) {
			signedTransform = 1;
		}else if (!isLoadFileEBCIDIC && isTransformFileEBCIDIC ) {
			signedTransform = 2;
		}
		
		// Needs both loadFileCharset and transformFileCharset, so it runs only after the output
		// DCB has been read.
		setupTranslateTables();
		
		noConv = true;
		if (!loadFileCharset.equalsIgnoreCase(transformFileCharset)) {
			noConv = false;
		}			

		xfdRowLayout = null;
		xfdMap.clear();
		xfdCondMap.clear();
		hasMultipleLayouts = false;
		hasSingleLayout = false;
		hasNoLayouts = true;
		xfdAvail = false;
		Map<Vector<Object>, Boolean> layoutRedefMap = new HashMap<Vector<Object>, Boolean>(5);
		
		// For each layout only the direct children are examined. Redefining items are skipped,
		// items that others redefine are kept as tree items to be resolved per record, and other
		// checked items contribute their column. A direct child with XFD_WHEN adds a condition
		// entry keyed by its column, even if the child is unchecked; the entry holds both
		// arguments converted to value objects, the operator and the variable. Layouts without
		// such entries never appear in xfdCondMap.
		if (Transform.XFDTree.getItemCount() > 0 ) {
			hasNoLayouts = false;
			for (BatchTreeItem item : Transform.XFDTree.getItems()) {

				Vector<Object> xfdCols = new Vector<Object>();				
				boolean hasRedef = false;
				HashMap<Object, Object[]> condMap = new HashMap<Object, Object[]>();
				for (BatchTreeItem subItem : item.getItems()) {
					if  (subItem.getText(0).contains(" redefines ")) continue;
					if (subItem.getData(REDEFINED) != null) {
						hasRedef = true;
						xfdCols.add(subItem);
					}else {
						if (subItem.getChecked()) {
							xfdCols.add(subItem.getData());
						}
						if (subItem.getData(XFD_WHEN) != null && !subItem.getText(0).contains(" redefines ")) {
							Object[] condParams = (Object[]) subItem.getData(XFD_WHEN);
							condMap.put(subItem.getData(), new Object[] {extractDataType(condParams[1], condParams[0]) , 
									extractDataType(condParams[2], condParams[0]) , condParams[3], condParams[4] });
						}
					}
				}
				if (condMap.size() > 0) {
					xfdCondMap.put(xfdCols, condMap);
				}
				
				xfdMap.add(xfdCols);
				
				if (hasRedef)
					layoutRedefMap.put(xfdCols, true);
				else
					layoutRedefMap.put(xfdCols, false);				
			}
			hasMultipleLayouts = true;
			xfdAvail = true;
		}
		
		inCobolFile = new COBOLFile(inDcb);
		if (!inCobolFile.open(READ, Boolean.valueOf(false))) {
			System.out.println("[ERROR] Input file Open failed: File Status:" + inCobolFile.getStatus());
			System.out.println("Dataset name that was tried: " + inDcb.getDatasetName());
			System.exit(0);
		}

		outCobolFile = new COBOLFile(outDcb);

		// When appending, a successful READ open shows the output already exists, so the index
		// views are not recreated. Sequential output is then opened EXTEND, and indexed or
		// numbered output READWRITE. Otherwise the output is opened WRITE.
		String mode = WRITE;
		boolean createAIX = true;
		if (outAppend.equalsIgnoreCase("TRUE")) {
			if (outCobolFile.open(READ,  null)) {
				createAIX = false;
				outCobolFile.close();
			}
			
			mode = (!outDCBIsIndexed && !outDCBIsNumbered ? EXTEND : READWRITE);
		}	
		
		if (!outCobolFile.open(mode, null)) {
			System.out.println("[ERROR] Output file Open failed: File Status:" + outCobolFile.getStatus());
			System.exit(0);
		}	
		
		// Opening each index view for WRITE and then closing it leaves it created and empty.
		if (createAIX) {
			String outBasePath = outDcb.getDatasetNamePath();
			outBasePath = outBasePath.substring(0, outBasePath.lastIndexOf(File.separatorChar)+1);
			for (String indexDsn : outVDBViews) { 
				DCB aixDCB = DCBFactory.getInstance(indexDsn, outBasePath + indexDsn, true);
				aixDCB.unlockDCB();
				COBOLFile aixFile = new COBOLFile(aixDCB);
				if ( aixFile.open(WRITE, null) ) {
					aixFile.close();
				}else{
					System.out.println("[ERROR] Failure to create AIX views:"+indexDsn );
					System.exit(0);
				}
			}			
		}
		
		try {				
			String infileStatus = inCobolFile.getStatus();			
			int recordId = 0;
	
			boolean doAll = false;
			if (recFrom == recTo && recTo == 0) {
				doAll = true;
			}
			
	        // A range becomes skip-then-count. "5-8" reads and discards 4 records, then sets
	        // recFrom to 8 - 4 = 4, so the loop stops after records 5 to 8. CONVERTCOUNT=10 leaves
	        // recFrom at 10, and the loop stops after 10 records. recordId also counts the skipped
	        // records, so messages number records from the start of the file.
	        if (recTo != 0) {
	        	int i = 0;
	            recFrom--;
	            while (i < recFrom && !(infileStatus.equals("10"))) {
		            inCobolFile.read();
		            recordId++;	            	
	            	infileStatus = inCobolFile.getStatus();
	            	i++;
	            }
	            recFrom = (recTo - recFrom);
	            recTo = 0;
	        }
	        
			String outfileStatus = "00";
			
			sqlTranslateMap.clear();
		
			if (!eclipseForeMode) {
				System.out.println( "Transform Started:" );  
				if ("TRUE".equalsIgnoreCase(IS_BATCH_INSERT_MODE)) {
	        		System.out.println(" - Using Batch Insert Mode with Batch Size = "+BATCH_INSERT_SIZE);
	        	} else {
	        		System.out.println(" - Batch mode off. This can significantly reduce the performance. You can use 'sql.file.useBatchInsert=true' and 'sql.file.useBatchInsert.batchSize=<batchSize>' in your PROF file. ");
	        	}
			}
			
			// The expected record total is the file size divided by the average length, or by the
			// maximum when no average is set. For example, 8000 bytes at 80 gives 100, so 25
			// records written shows 25 %.
			long inFileSize = new File(inDsnPath).length();
			long recordSize;
			
			if (inCobolFile.getDCB().getRecordAverage() == null ) {
				recordSize = inCobolFile.getDCB().getRecordMaximum().intValue();
			}else {
				recordSize = inCobolFile.getDCB().getRecordAverage().intValue();
			}
			
			long start = System.currentTimeMillis();  
	        int lastPercentageDone = 0;
	        boolean isBatchMode = isBatchInsertMode();
	        int batchSize = getBatchInsertSize();
	        String batchInfo = "";

	        if (eclipseForeMode) {
	        	launchCounter();
	        }
	        
			// Status "10" or "23" ends input. The status is checked right after each read, so the
			// failing last read is not counted in readCnt, though recCntr has already advanced.
			while (!infileStatus.equals("10") && !infileStatus.equals("23") && (doAll || recCntr != recFrom)) {
	
				inbytes = inCobolFile.read();
				badRecord = false;
				recordId++;
				infileStatus = inCobolFile.getStatus();
				recCntr++;
				if (infileStatus.equals("10") || infileStatus.equals("23")) break;
				readCnt++;
				
				// In quiet mode the read count is rewritten on the same line every 10 records.
				if (quietMode) {
					if ( readCnt % 10 == 0) {
						System.out.print("\r" + readCnt); 
					}
				}
				
				if (!noConv) {
					
					if (xfdAvail) {
						Vector<Object> layout;
						// With one layout no condition is checked; otherwise determineRowLayout
						// chooses by WHEN conditions and may mark the record bad.
						if (xfdMap.size() == 1)
							layout = xfdMap.get(0);
						else
							layout = determineRowLayout(inbytes);												

						if (badRecord) {
							if (!badrecordexit) continue;else{
								killCounter = true; //stop the progress counter
								System.exit(0);
							}
						}
						
						if (layout == null) {
							System.out.println("Unable to map layout to record #" + (recordId));
							continue;
						}
								
						// A layout that holds tree items is resolved against this record's bytes
						// into a fresh list of columns; any other layout is used as is.
						if (layoutRedefMap.get(layout)) {
							xfdRowLayout = extractRedefines(layout, inbytes, false);
						}else {
							xfdRowLayout = layout;
						}

						Integer[] convInfo = null;						

						for (Object col : xfdRowLayout) {																																																			
													
							// Classified once per column per run. "A" and "B" columns are plain
							// translates (kind 1). Other columns are classified by the argument
							// type of their display type: 5 gives kind 2, 3 gives kind 3, and any
							// other non-zero value gives kind 4. Columns whose type yields 0 are
							// cached as null, and their bytes stay as read. Offset and length are
							// copied from the column.
							if (!sqlTranslateMap.containsKey(col)) {
								
								if (((SqlColumn)col).getSqlType().equals("A") || ((SqlColumn)col).getSqlType().equals("B")) {
									convInfo = new Integer[3];
									convInfo[0] = 1; //1=plain translate, 2=leading sign, 3=trailing sign, 4=other numeric
									convInfo[1] = ((SqlColumn)col).getOffset();
									convInfo[2] = ((SqlColumn)col).getLength();									
								}else{
									
							    	Object datatype = ((SqlColumn)col).getIDataTypeColumn();
							    	int dtype = 0;
									if (datatype instanceof DisplayP) {
										dtype = ((DisplayP) datatype).getArgumentType();						    					
									}else if (datatype instanceof Display) {
										dtype = ((Display) datatype).getArgumentType();						    					
									}else if (datatype instanceof DisplayA) {
										dtype = ((DisplayA) datatype).getArgumentType();
									}else if (datatype instanceof DisplayH) {
										dtype = ((DisplayH) datatype).getArgumentType();
									}else if (datatype instanceof DisplayMVS) {
										dtype = ((DisplayMVS) datatype).getArgumentType();
									}
									
									if ( dtype != 0 ) {
										convInfo = new Integer[3];
										if (dtype == 5 || dtype == 3) {
											convInfo[0] = (dtype==5)?2:3;											
										}else{
											convInfo[0] = 4;
										}
										convInfo[1] = ((SqlColumn)col).getOffset();
										convInfo[2] = ((SqlColumn)col).getLength();									
									}else{
										convInfo = null;
									}
								}
								sqlTranslateMap.put(col, convInfo);								
							}else{
								convInfo = sqlTranslateMap.get(col);
							}

							if (convInfo == null) continue;
								
							// A field that ends past the record, such as offset 70 length 20 on an
							// 80-byte record, marks the record bad and stops its translation. With
							// norecvalidate, only that field is left untranslated.
							if (!Transform.norecvalidate ) {	
								if (convInfo[1] + convInfo[2] > inbytes.length) {
									System.out.print("Record layout mismatch: Record #" + recCntr + " length="+  inbytes.length + " bytes");
									System.out.println(" Field:" + ((SqlColumn)col).getName() + " Offset:" + convInfo[1] + " Length:"+convInfo[2]);
									badRecord = true;
									break;
								}
							}else if (convInfo[1] + convInfo[2] > inbytes.length) {
								continue; //Ignore the specific field which is shorter than the record
							}

							// Kinds 1 and 4, and any kind when both charsets are on the same side,
							// go through the byte table. Sign kinds use translateSigned, which
							// converts toward the listed side when signedTransform is 2 and away
							// from it when it is 1.
							if (convInfo[0] == 1 || convInfo[0] == 4 || signedTransform == 0 ) {
								Transform.translateCharset(inbytes, convInfo[1], convInfo[2]);
							}else if (convInfo[0] == 2 || convInfo[0] == 3 ) {
								translateSigned(inbytes, convInfo[0] == 2, convInfo[1], convInfo[2], signedTransform != 1);
							}
							
						}
						// A bad record is not written: it is skipped, or it ends the run when
						// badrecordexit is set.
						if (badRecord) {
							if (!badrecordexit) continue;else{
								killCounter = true; //stop the progress counter
								System.exit(0);
							}
						}
					}else{
						// Without any XFD, the whole record is translated byte by byte.
						Transform.translateCharset(inbytes, 0, inbytes.length);
					}
				}											
	
				// Numbered output also receives the number of records written so far.
				if (outDCBIsNumbered) {
					outCobolFile.write(inbytes, writeCnt);					
				}else {
					outCobolFile.write(inbytes);
				}
				outfileStatus = outCobolFile.getStatus();
				// "02" is a duplicate that was still written and "00" a normal write. "22" is a
				// refused duplicate, not counted as written. Any other status is printed, and the
				// record is counted nowhere.
				if (outfileStatus.equals("02")) {
					dupCnt++;
					writeCnt++;
				}else if (outfileStatus.equals("00")) {
					writeCnt++;
				}else if (outfileStatus.equals("22")) {
					dupFailCnt++;
				}else {
					System.out.println("Write error record #" + recordId + "  :" + outfileStatus);
				}
	
	            // The batch note only labels the progress line; it is set whenever writeCnt
	            // reaches a multiple of the configured batch size.
	            if (isBatchMode && batchSize > 0 && (writeCnt % batchSize) == 0) {
	            	batchInfo = String.format("(Batch committed at %d record)", writeCnt);
	            }
	            
	            int percentageDone = (int) (((recordSize * writeCnt) * 1.0) / inFileSize * 100);
	            
	            // The bar is redrawn only when the whole-number percentage changes and stays at or
	            // below 100, with '#' for the done part and spaces for the rest of a bar 100
	            // characters wide.
	            if (percentageDone <= 100 && percentageDone != lastPercentageDone) {
	            	    String progress = String.join("", Collections.nCopies(percentageDone, "#"));
	                String remaining = String.join("", Collections.nCopies(100 - percentageDone, " "));

	                if (!eclipseForeMode) {
	                	System.out.print(String.format("[%s%s] %d %% (%d / %d) %s\r", progress, remaining, percentageDone, writeCnt, inFileSize / recordSize, batchInfo));
	                }
	            }
	            lastPercentageDone = percentageDone;
			}

			System.out.println();
	        killCounter = true;  //stop the progress counter
			long durationInSec = (System.currentTimeMillis() - start) / 1000;
			if (!eclipseForeMode) {
				System.out.println("\r" + "Transform Completed:");
				System.out.println(String.format("Time to complete: %d sec. ", durationInSec));
			}
	        
			System.out.println("Records read:" + readCnt);
			System.out.println("Records written:" + writeCnt);
			System.out.println("Duplicates written:" + dupCnt);
			System.out.println("Duplicate writes failed:" + dupFailCnt);
			if (inCobolFile != null && inCobolFile.isOpen()) inCobolFile.close();
			if (outCobolFile != null && outCobolFile.isOpen()) outCobolFile.close();
			layoutRedefMap.clear();
			
		}catch (Exception e) {
			e.printStackTrace();
			killCounter = true;
			System.out.println("Records read:" + readCnt);
			System.out.println("Records written:" + writeCnt);
			System.out.println("Duplicates written:" + dupCnt);
			System.out.println("Duplicate writes failed:" + dupFailCnt);
			System.exit(0);
		}
		
		if (eclipseForeMode) {
			// Final totals in the same "counter:read:written:dups:failed" form the timer prints,
			// for a run started with "eclipsefore".
			System.out.println("counter:" + readCnt + ":" + writeCnt + ":" + dupCnt + ":" + dupFailCnt);
		}		
		
		// Views are generated only for VDB output that has an XFD.
		if (outProtocol.equalsIgnoreCase("VDB")) {
			if (!primaryInputXfdFileName.isEmpty()) {		
				processXfdXml();
			}
		}	
	}

	static Timer timer = new Timer();
	
	/**
	 * Prints the counter line every second, starting after one second, until killCounter is set;
	 * the task then cancels the shared timer. The timer's thread is not a daemon, but main always
	 * ends with System.exit.
	 */
	static void launchCounter() {
		
		TimerTask task = new TimerTask() {

			@Override
			public void run() { 
				if (killCounter == true) {
					timer.cancel();
					return;
				}
				System.out.println("counter:" + readCnt + ":" + writeCnt + ":" + dupCnt + ":" + dupFailCnt);
			}
		};
		timer.schedule(task, 1000, 1000);
	}
	
    /**
     * Reads the property that setKeyValues sets from a profile key spelled exactly
     * "sql.file.useBatchInsert.batchSize". An absent or empty value gives 0, which turns off the
     * batch note, and a non-numeric value throws NumberFormatException. isBatchInsertMode likewise
     * gives false for an absent property.
     */
    static int getBatchInsertSize(){
    	String property = System.getProperty("sql.file.useBatchInsert.batchSize");
    	if (property != null && !property.isEmpty()){
    		return Integer.valueOf(property);
    	}
    	return 0;
    }
    
    static boolean isBatchInsertMode(){
    	String property = System.getProperty("sql.file.useBatchInsert");
    	return Boolean.valueOf(property);
    }
	
	/**
	 * Parses the primary XFD file twice. The first pass walks every top-level group or column
	 * under the dataset element to set currLayout, hand an unqualified "*" to the first layout and
	 * collect redefinitions through parseRedefines. Views are generated only when the dataset has
	 * more than one child node (text nodes included) or some field is redefined. The DBMS is then
	 * chosen from sqlurl, helper functions are installed, and the second parse drives
	 * processRecordLayouts.
	 */
	static void processXfdXml() {
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty (
			      javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
		File file = new File(primaryInputXfdFileName);
		if (!file.isAbsolute()) {
			file = new File(profDirLoc, primaryInputXfdFileName);
		}
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder= docFactory.newDocumentBuilder();
		Document xfdxml = dBuilder.parse(file);
		if (xfdxml.hasChildNodes()) {
        	NodeList nodeList = xfdxml.getChildNodes();
        	for (int i = 0; i < nodeList.getLength(); i++) {
        		Node tempNode = nodeList.item(i);
        		if ( tempNode.getNodeType() == Node.ELEMENT_NODE  && tempNode.getNodeName().equalsIgnoreCase("dataset")) {	
        			if (tempNode.hasChildNodes()) {
        				NodeList recLayouts = tempNode.getChildNodes();
        				for (int j = 0; j < recLayouts.getLength(); j++) {
        					Node fieldNode = recLayouts.item(j);
                            if ( fieldNode.getNodeType() == Node.ELEMENT_NODE && (fieldNode.getNodeName().equalsIgnoreCase("group") ||
                            		fieldNode.getNodeName().equalsIgnoreCase("column")) ) {                
                            NamedNodeMap nodeMap = fieldNode.getAttributes();
                            currLayout = nodeMap.getNamedItem("name").getNodeValue().toUpperCase();
                            	if (defLayout.isEmpty()) {
                            		defLayout = currLayout;
                            		String defIter = layoutRedefIterMap.get("");
                            		if (defIter != null)
                            			layoutRedefIterMap.put(defLayout, defIter);
                            	}
                            	if (!fieldNode.getNodeName().equalsIgnoreCase("column")) {
                            		parseRedefines(fieldNode.getChildNodes()); 
                            	}
                            }                
        				}
        			}
        			if (tempNode.getChildNodes().getLength() > 1 || redefinedList.size() > 0) {
        				generateViews = true;
        			}
        		}
        	}
        	// Drops iteration targets that name no redefined field. With redefinedList ["L1.D"],
        	// the map {""=D, L1=D} keeps only L1=D, because the "" entry forms ".D".
        	Iterator<Map.Entry<String,String>> iter = layoutRedefIterMap.entrySet().iterator();
        	while (iter.hasNext()) {
        		Map.Entry<String,String> set = iter.next();
        	    if (!redefinedList.contains(set.getKey()+"."+set.getValue())) {
	        		iter.remove();
        	    }        	    
        	}        	
		}
		if (!generateViews) return;
		System.out.println("Detected multi record layout and/or redefines. Generating VDB views:");
		// The part between the first and second colon of the JDBC URL picks one of five dbms tags.
		// An unknown name stops view generation, and a URL with fewer than three parts leaves dbms
		// empty.
		String[] urlVals = sqlurl.split(":", 3); //format "jdbc:mysql://..."
		if ( urlVals.length == 3 ) {
			if (urlVals[1].equalsIgnoreCase("POSTGRESQL")) {
				dbms = "POSTGRES";
			} else if (urlVals[1].equalsIgnoreCase("MYSQL") || urlVals[1].equalsIgnoreCase("MARIADB")) {
				dbms = "MYSQL"; 
			} else if (urlVals[1].equalsIgnoreCase("DB2")) {
				dbms = "DB2";
			} else if (urlVals[1].equalsIgnoreCase("ORACLE")) {
				dbms = "ORACLE";
			} else if (urlVals[1].equalsIgnoreCase("SQLSERVER")) {
				dbms = "MSSQL_SERVER";
			} else {
				System.out.println("DBMS not supported:"+urlVals[1]);
				return;
			}
			
		}
		if (dbms.isEmpty()) {
			System.out.println("DBMS not specified");
			return;
		}

		// The helper script for MSSQL_SERVER is split on "GO", and each non-empty piece is
		// executed alone; for the other tags the whole script is sent in one call.
		if (dbms.equalsIgnoreCase("MSSQL_SERVER")) {
			String mssqlhelp = XfdUtils.returnDatabaseHelperFunctions(XfdUtils.Database.valueOf(dbms));
			String[] helpers = mssqlhelp.split("GO");
		    for (int i = 0; i < helpers.length; i++) {
		    	String help = helpers[i].trim();
		    	if (!help.isEmpty()) {
		    		outCobolFile.executeSQL(help);
		    	}
		    }			
		}else{
			outCobolFile.executeSQL(XfdUtils.returnDatabaseHelperFunctions(XfdUtils.Database.valueOf(dbms)));			
		}

		xfdxml = dBuilder.parse(file);
		if (xfdxml.hasChildNodes()) {
			processRecordLayouts(xfdxml.getChildNodes());
    	}	
 
		} catch (FactoryConfigurationError e) {
			System.err.println("[ERROR] FactoryConfigurationError" +  e.getMessage() );
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("[ERROR] IOException" + e.getMessage() );
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Walks every element depth first and records each field that has a "redefines" attribute. A
	 * redefinition of a redefiner is traced back to the base: with B1 redefining B and B2
	 * redefining B1, both map to B in redefiningMap, and redefinedList gets "L.B" once. With
	 * iterateRedef, the first base found in a layout becomes its iteration target unless one is
	 * already set.
	 */
	private static void parseRedefines(NodeList fieldNodeList) {
		for (int count = 0; count < fieldNodeList.getLength(); count++) {
			Node fieldNode = fieldNodeList.item(count);
			if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap nodeAttrMap = fieldNode.getAttributes();
				Node redefAttr = nodeAttrMap.getNamedItem("redefines");	
				if (redefAttr != null) {
					String redefines = nodeAttrMap.getNamedItem("redefines").getNodeValue().toUpperCase();
					String fldname = nodeAttrMap.getNamedItem("name").getNodeValue().toUpperCase();
					if (redefiningMap.containsKey(currLayout+"." + redefines)) {
						redefines = redefiningMap.get(currLayout+"." + redefines);
					}
					redefiningMap.put(currLayout+"." +fldname, redefines);				
					
					if (!redefinedList.contains(currLayout+"." + redefines)){
						redefinedList.add(currLayout +"." + redefines);
					}
					if (iterateRedef && layoutRedefIterMap.get(currLayout) == null){
						layoutRedefIterMap.put(currLayout, redefines);
					}
				}
				if (fieldNode.hasChildNodes()) {
					parseRedefines(fieldNode.getChildNodes());
				}
			}
		}	
	}	
	
	/**
	 * For every layout that passes the include and exclude lists, writes a temp XFD-style XML of
	 * the columns the view should show. XfdUtils.generateView turns it into SQL, which is executed
	 * after any view of the same name is dropped. A layout with an iteration target gets one view
	 * per redefIterFileMap entry, named like "CUST_DATA_L1_D2_view"; otherwise it gets one view,
	 * outDsnName_layout_view. Redefined fields that never got their replacement are reported
	 * afterwards.
	 */
	private static void processRecordLayouts(NodeList nodeList) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node tempNode = nodeList.item(i);
			if ( tempNode.getNodeType() == Node.ELEMENT_NODE  && tempNode.getNodeName().equalsIgnoreCase("dataset") && 
				tempNode.hasChildNodes()) {				
				NodeList recLayouts = tempNode.getChildNodes();
				for (int j = 0; j < recLayouts.getLength(); j++) {
					Node fieldNode = recLayouts.item(j);
			        if ( fieldNode.getNodeType() == Node.ELEMENT_NODE && (fieldNode.getNodeName().equalsIgnoreCase("group") ||
						 		fieldNode.getNodeName().equalsIgnoreCase("column")) ) {                                    
				        NamedNodeMap nodeMap = fieldNode.getAttributes();
				        currLayout = nodeMap.getNamedItem("name").getNodeValue().toUpperCase();

				        if ((includedLayouts.size() == 0  || 
				                (includedLayouts.size() > 0 && includedLayouts.contains(currLayout)) )  
				                	&&
				            (excludedLayouts.size() == 0 ||
				                (excludedLayouts.size() > 0 && !excludedLayouts.contains(currLayout)) ) ) {
                        	// Per-layout state is reset so nothing from the previous layout leaks
                        	// into this view.
                        	redefProcess.clear();
                        	redefIterFileMap.clear(); 
                        	viewWhereConditions.clear();
				        	String currLayoutName = currLayout;  
				        	if (renamedLayouts.containsKey(currLayout)) {
				        		currLayoutName = renamedLayouts.get(currLayout);
				        	}
				        	String tempInputXFD = System.getProperty("java.io.tmpdir") + File.separator + "tempInputXfd" + UUID.randomUUID() + ".xml";
							String tempOutputView = System.getProperty("java.io.tmpdir") + File.separator + "tempInputXfd" + UUID.randomUUID() + ".sql";
		                	File tempInputFile = new File(tempInputXFD);
			                try{
			                	FileOutputStream fos = new FileOutputStream(tempInputFile);		     
			                	bw = new BufferedWriter(new OutputStreamWriter(fos));
			                	bw.write("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
			                	// With an iteration target, the opening tags are left as a
			                	// placeholder because each iterated view needs its own dataset and
			                	// group name.
			                	if (layoutRedefIterMap.get(currLayout) != null) { 
			                		bw.write(datasetGroupID+"\n");
			                	}else{
			                		bw.write("<dataset name=\"" + currLayoutName + "\" charset=\"\">\n");
                	                bw.write("<group name=\"" + currLayoutName + "\" >\n");
			                	}
			                	// A layout that is a single column is written as one column
			                	// element named after the layout.
			                	if (fieldNode.getNodeName().equalsIgnoreCase("column")) {
                        			
									bw.write("<column name=\"" + currLayoutName + "\" offset=\"" +
    										nodeMap.getNamedItem("offset").getNodeValue() + "\" length=\"" +
    										nodeMap.getNamedItem("length").getNodeValue() +	"\" piclen=\"" +
    										nodeMap.getNamedItem("piclen").getNodeValue() +	"\" sqltype=\"" +
    										nodeMap.getNamedItem("sqltype").getNodeValue() );
    								if (nodeMap.getNamedItem("place") != null) {
    									bw.write("\" place=\"" + nodeMap.getNamedItem("place").getNodeValue() + "\"/>\n");
    								}else{
    									bw.write("\"/>\n");
    								}                          	 
				                }else{			                	
			                		// processFields flattens nested groups and writes only leaf
			                		// columns.
			                		processFields(fieldNode.getChildNodes());
				                }
			                	bw.write("</group>\n");
			                	bw.write("</dataset>\n");
			                	bw.close();
			                	fos.close();
			                	
			                	if (layoutRedefIterMap.get(currLayout) != null) { //iterate on redefines
				                	// For each iterated field, the main file is copied with the
				                	// dataset placeholder replaced by tags named "layout_field"
				                	// and the redefine placeholder replaced by that field's
				                	// columns. Lines are copied without their line breaks, so the
				                	// assembled XML is a single line. Temp files are deleted after
				                	// each view, and the main file after the loop.
				                	for (Map.Entry<String, String> entryset : redefIterFileMap.entrySet()) { 
				                		String vName = outDsnName + "_" + currLayoutName + "_" + entryset.getKey() + "_view";
					                	outCobolFile.executeSQL("DROP VIEW IF EXISTS " + vName);
				                		System.out.println("Generating View/s [Redefines]:" + vName);
					                	String tmpViewXFDinput = System.getProperty("java.io.tmpdir") + File.separator + "IterXfdFile" + UUID.randomUUID() + ".xml";
					                	File tmpViewXfdFile = new File(tmpViewXFDinput);
						                FileOutputStream outputStream2 = new FileOutputStream(tmpViewXfdFile);
						                BufferedWriter bufferedWriter2 = new BufferedWriter (new OutputStreamWriter(outputStream2));

						                String iterFileName = entryset.getValue();
						                File iterFile = new File(iterFileName);
										FileInputStream inputStream1 = new FileInputStream(iterFile);
										BufferedReader redefFileReader = new BufferedReader(new InputStreamReader(inputStream1));
										
								        FileInputStream mainInputStream = new FileInputStream(tempInputFile);
								        BufferedReader brMainFile = new BufferedReader(new InputStreamReader(mainInputStream));
								        String mainFileLine = brMainFile.readLine();
								        
								        while (mainFileLine != null) {								        	
								        	if (mainFileLine.equals(datasetGroupID)) {
								                bufferedWriter2.write("<dataset name=\"" + currLayoutName + "_" + entryset.getKey() + "\" charset=\"\">\n");
								                bufferedWriter2.write("<group name=\"" + currLayoutName + "_" + entryset.getKey() + "\" >\n");
								        	}else if (mainFileLine.equals(redefinesID)) {
									        	String redefLine = redefFileReader.readLine();
									        	while (redefLine != null) {
									        		bufferedWriter2.write(redefLine);
									        		redefLine = redefFileReader.readLine(); 
									        	}
								        	}else{
								        		bufferedWriter2.write(mainFileLine);
								        	}
								        	mainFileLine = brMainFile.readLine();
								        }
					                	bufferedWriter2.close();									    
					                	
					                	redefFileReader.close();
					                	mainInputStream.close();
					                	brMainFile.close();
								    
					                	XfdUtils.generateView(tmpViewXFDinput, tempOutputView, XfdUtils.Database.valueOf(dbms), varChar, 
					                			matView, outDsnName, currLayoutName.toLowerCase(), 
					                			entryset.getKey().toLowerCase(),
					                			viewWhereConditions);
					                	outCobolFile.executeSQL(new String(Files.readAllBytes(Paths.get(tempOutputView))));
					                	iterFile.delete(); 
					                	tmpViewXfdFile.delete();
					                	File tempOutputFile =  new File(tempOutputView);					                	
					                	tempOutputFile.delete();
				                	 }				                	
				                	tempInputFile.delete();				                	
			                	}else{
			                		System.out.println("Generating View :" + outDsnName + "_" + currLayoutName + "_view");
			                		outCobolFile.executeSQL("DROP VIEW IF EXISTS " + outDsnName + "_" + currLayoutName + "_view");
			                		XfdUtils.generateView(tempInputXFD, tempOutputView, XfdUtils.Database.valueOf(dbms), 
			                				varChar, matView, outDsnName, currLayoutName.toLowerCase(), null, viewWhereConditions);
			                		outCobolFile.executeSQL(new String(Files.readAllBytes(Paths.get(tempOutputView))));
			                		tempInputFile.delete(); 
					                File tempOutputFile =  new File(tempOutputView);					                	
					                tempOutputFile.delete();
			                	}
			                }catch(IOException ioerr) {
			                	System.out.println("[ERROR] Generate View SQL:-" + ioerr.getMessage());
			                	System.exit(1);
			                }
			                // redefProcess now holds the bases that were left out while their
			                // chosen redefiner never appeared.
			                for (String str : redefProcess) {
			            		System.out.println("Unable to process redefines field :-" + str);
			            	}
			            	if (redefProcess.size() > 0) {
			            		System.out.println("Syntax  REDEFINES_USE= <Layout>.<RedefinedField1>:<RedefiningField1>,.......");
			            	}
				        }
			        }                
				}
			}
		}		
	}

	/**
	 * Diverts a field into its own temp file when its base is the layout's iteration target. It is
	 * called for the base itself and for each redefiner, so the base also gets a view. The field's
	 * columns are written through bwRedef, which processFields picks up, and the main file gets
	 * the redefinesID placeholder. Returns true when the field was diverted, so the caller skips
	 * it; a second target met while bwRedef is still open is refused with a message.
	 */
	private static boolean processIterRedefines(String redefField, String redefines, Node fieldNode) throws IOException {		
		String redefFld = layoutRedefIterMap.get(currLayout);
		if (redefFld != null && redefFld.equalsIgnoreCase(redefines)) {
			if (bwRedef != null) {
				System.out.println("Duplicate nested redefines:[" + currLayout +"."+ redefField +
					"] Iterative processings will not be performed.");
				System.out.println("Use the $XFD Name directive to rename duplicate fields.");
				return false;
			}
			String redefFileName = System.getProperty("java.io.tmpdir") + File.separator + "redefField" + UUID.randomUUID() + ".xml";
			File redefFile = new File(redefFileName);

			FileOutputStream redefFos;
			redefFos = new FileOutputStream(redefFile);
			bwRedef = new BufferedWriter(new OutputStreamWriter(redefFos));			
			if (fieldNode.hasChildNodes()) {
				processFields(fieldNode.getChildNodes());
			}else{
				NamedNodeMap nodeAttrMap = fieldNode.getAttributes();
		    	bwRedef.write("<column name=\"" + redefField + "\" offset=\"" +
							nodeAttrMap.getNamedItem("offset").getNodeValue() + "\" length=\"" +
							nodeAttrMap.getNamedItem("length").getNodeValue() +	"\" piclen=\"" +
							nodeAttrMap.getNamedItem("piclen").getNodeValue() +	"\" sqltype=\"" +
							nodeAttrMap.getNamedItem("sqltype").getNodeValue() );
	    		if (nodeAttrMap.getNamedItem("place") != null) {
	    			bwRedef.write("\" place=\"" + nodeAttrMap.getNamedItem("place").getNodeValue() + "\"/>\n");
	    		}else{
	    			bwRedef.write("\"/>\n");
	    		}                          	 				
			}			
			bwRedef.close();			
			redefFos.close();
			bwRedef = null;
			redefIterFileMap.put(redefField, redefFileName);
			bw.write(redefinesID+"\n");
			
			return true;
		}
		return false;
	}
	
	/**
	 * Converts a WHEN argument given as hex in the load charset into the output charset, using the
	 * same per-column kinds as the record loop, and returns lowercase hex for a "0x..." SQL
	 * literal. The whole argument is translated from offset 0, not from the column's offset.
	 */
	private static String transformHex(String inputHex, SqlColumn sqlColData) {
		byte[] inputBytes = getByteVal(inputHex);  //original Charset
		if (xfdAvail) {
			Integer[] convInfo;
			if (!sqlTranslateMap.containsKey(sqlColData)) {
				
				if (sqlColData.getSqlType().equals("A") || sqlColData.getSqlType().equals("B")) {
					convInfo = new Integer[3];
					convInfo[0] = 1; //1=plain translate, 2=leading sign, 3=trailing sign, 4=other numeric
					convInfo[1] = sqlColData.getOffset();
					convInfo[2] = sqlColData.getLength();
					
				}else{
					
			    	Object datatype = sqlColData.getIDataTypeColumn();
			    	int dtype = 0;
					if (datatype instanceof DisplayP) {
						dtype = ((DisplayP) datatype).getArgumentType();						    					
					}else if (datatype instanceof Display) {
						dtype = ((Display) datatype).getArgumentType();						    					
					}else if (datatype instanceof DisplayA) {
						dtype = ((DisplayA) datatype).getArgumentType();
					}else if (datatype instanceof DisplayH) {
						dtype = ((DisplayH) datatype).getArgumentType();
					}else if (datatype instanceof DisplayMVS) {
						dtype = ((DisplayMVS) datatype).getArgumentType();
					}
					
					if ( dtype != 0 ){
						convInfo = new Integer[3];
						if (dtype == 5 || dtype == 3) {
							convInfo[0] = (dtype==5)?2:3;											
						}else{
							convInfo[0] = 4;
						}
						
						convInfo[1] = sqlColData.getOffset();
						convInfo[2] = sqlColData.getLength();
					}else{
						convInfo = null;
					}
				}
				sqlTranslateMap.put(sqlColData, convInfo);
			}else{
				convInfo = sqlTranslateMap.get(sqlColData);
			}			
			
			if (convInfo != null) {				
				if (convInfo[0] == 1 || convInfo[0] == 4 || signedTransform == 0 ) {
					Transform.translateCharset(inputBytes, 0, inputBytes.length);
				}else if (convInfo[0] == 2 || convInfo[0] == 3 ) {
					translateSigned(inputBytes, convInfo[0] == 2 , 0, inputBytes.length, signedTransform != 1 );
				}				
			}
		}else{
			Transform.translateCharset(inputBytes, 0, inputBytes.length);
		}
		return bytesToHex(inputBytes);
	}

    /**
     * "%02x" on a byte prints its unsigned value, so -1 becomes "ff".
     */
    private static String bytesToHex(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }	
	
	/**
	 * Writes the leaf columns of the current view into the active writer and fills
	 * viewWhereConditions. A field with "xfdop" gets a WHERE clause from whenCondMap: with
	 * "xfdvar" it tests the variable stored first and is keyed "layout.field"; otherwise it tests
	 * itself and is keyed "layout_field". Without a REDEFINES_USE entry, a redefiner is skipped
	 * and the base kept. With "B:B2", the base B and every redefiner except B2 are skipped, and B2
	 * clears B from redefProcess.
	 */
	private static void processFields(NodeList fieldNodeList) throws IOException {
		for (int count = 0; count < fieldNodeList.getLength(); count++) {
			Node fieldNode = fieldNodeList.item(count);
			if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {	                
				NamedNodeMap nodeAttrMap = fieldNode.getAttributes();
				if (nodeAttrMap.getNamedItem("xfdop") != null) {
					String fname = nodeAttrMap.getNamedItem("name").getNodeValue();
					if (whenCondMap.containsKey(currLayout.toLowerCase()+"."+fname)) {
						Object[] params = whenCondMap.get(currLayout.toLowerCase()+"."+fname);
						String whereCond = fname;
						if (nodeAttrMap.getNamedItem("xfdvar") != null) {
							whereCond = (String)params[0];					
							BatchTreeItem argItem = getItemInLayout((String)params[0], currLayout);
							// The operator's CONDITIONS index selects the SQL operator, so "IS =
							// TO" gives "FLAG = 0xhh". BETWEEN forms append " AND 0x" with the
							// second argument.
							int idx = CONDITIONS.indexOf((String)params[1]);								
							if (((String)params[1]).contains("BETWEEN")){								
								whereCond += SQLCONDITIONS.get(idx) + "0x" + transformHex((String)params[2], (SqlColumn)argItem.getData()) + 
										" AND 0x" + transformHex((String)params[3], (SqlColumn)argItem.getData());
							}else{								
								whereCond += SQLCONDITIONS.get(idx) + "0x" + transformHex((String)params[2], (SqlColumn)argItem.getData());
							}
							viewWhereConditions.put(currLayout.toLowerCase() + "." + fname, whereCond);
						}else{
							BatchTreeItem argItem = getItemInLayout(fname, currLayout);							
							int idx = CONDITIONS.indexOf((String)params[0]);								
							if (((String)params[0]).contains("BETWEEN")){								
								whereCond += SQLCONDITIONS.get(idx) + "0x" + transformHex((String)params[1], (SqlColumn)argItem.getData()) + 
										" AND 0x" + transformHex((String)params[2], (SqlColumn)argItem.getData());
							}else{
								whereCond += SQLCONDITIONS.get(idx) + "0x" + transformHex((String)params[1], (SqlColumn)argItem.getData());
							}
							viewWhereConditions.put(currLayout.toLowerCase() + "_" + fname, whereCond);							
						}						
					}else{
						System.out.print("Unable to extract WHEN conitional info for:" +
	                			currLayout + "." + nodeAttrMap.getNamedItem("name").getNodeValue() );					
					}
				}				
				
				Node redefAttr = nodeAttrMap.getNamedItem("redefines");
				String fieldName = nodeAttrMap.getNamedItem("name").getNodeValue().toUpperCase(); 
				if (redefAttr != null) {
					String redefines = nodeAttrMap.getNamedItem("redefines").getNodeValue().toUpperCase();
					if (redefiningMap.containsKey(currLayout+"." + redefines)) {
						redefines = redefiningMap.get(currLayout+"." + redefines);
					}					
					
					// An iterated field is handled entirely by processIterRedefines.
					if (processIterRedefines(fieldName, redefines, fieldNode)) continue;					
					String redefMap = locatefield(redefines);						 
					if (redefMap == null) {	                			
						continue; 
					}else if (!redefMap.equalsIgnoreCase(fieldName)) {												
						continue;
					}else{
						redefProcess.remove(currLayout+"."+redefines);
					}
				}else if (redefinedList.contains(currLayout+"."+fieldName)){					
					if (processIterRedefines(fieldName, fieldName, fieldNode)) continue;					
					
					redefProcess.add(currLayout+"."+fieldName);
					String redefMap = locatefield(fieldName);
					if (redefMap != null && !redefMap.equalsIgnoreCase(fieldName)) {						
						continue;
					}else{
						redefProcess.remove(currLayout+"."+fieldName);
					}
				}
				if (fieldNode.hasChildNodes()) {					
					processFields(fieldNode.getChildNodes());
				}else{
					// Columns go to the redefinition file while one is open, otherwise to the
					// view's main file.
					BufferedWriter currBw;					
					if (bwRedef != null)
						currBw = bwRedef;
					else 
						currBw = bw;
					
	            	currBw.write("<column name=\"" + fieldName + "\" offset=\"" +
	            					nodeAttrMap.getNamedItem("offset").getNodeValue() + "\" length=\"" +
	            					nodeAttrMap.getNamedItem("length").getNodeValue() +	"\" piclen=\"" +
	            					nodeAttrMap.getNamedItem("piclen").getNodeValue() +	"\" sqltype=\"" +
	            					nodeAttrMap.getNamedItem("sqltype").getNodeValue() );

	            	if (nodeAttrMap.getNamedItem("place") != null) {
	            		currBw.write("\" place=\"" + nodeAttrMap.getNamedItem("place").getNodeValue() + "\"/>\n");
	            	}else{
	            		currBw.write("\"/>\n");
	            	}                          	 
				}
			}
		}				
	}

	/**
	 * The unqualified field key is tried before "layout.field", so an unqualified entry applies to
	 * every layout.
	 */
	private static String locatefield(String fieldName) {
		if (redefUseMap.containsKey(fieldName))
			return redefUseMap.get(fieldName);
		
		if (redefUseMap.containsKey(currLayout+"."+fieldName))
			return redefUseMap.get(currLayout+"."+fieldName);
		
		return null;
	}

	/**
	 * Rewrites bytes off..off+len-1 in place, stopping at the end of the array. A negative byte is
	 * indexed as 256 plus its value, so -1 uses slot 255.
	 */
	private static void translateCharset(byte[] inBytes, int off, int len) {
		for (int i = off; i < inBytes.length && i < off+len; i++) {
			inBytes[i] = inBytes[i] < 0 ? input2outputByteMap[256+inBytes[i]] :  input2outputByteMap[inBytes[i]];			
		}
	}
	
	
	/**
	 * Converts a sign-carrying field. The first byte when islead, otherwise the last, is looked up
	 * in one column of signedAscToEbcMap and replaced by the other column of the pair; the lookup
	 * goes from the left column to the right when isAsc2Ebc. A byte with no pair is left
	 * unchanged. The other len-1 bytes go through translateCharset as usual, so for a one-byte
	 * field nothing else is translated.
	 */
	public static void translateSigned(byte[] inBytes, boolean islead, int off, int len, boolean isAsc2Ebc) {		
		
		byte bb;
		if (islead) { 
			bb = inBytes[off]; 
		}else{
			bb = inBytes[off + len -1];
		}
		
		if (isAsc2Ebc) {
			for (int i = 0; i < 20; i++) {
				if (bb == signedAscToEbcMap[i][0]) {
					bb = signedAscToEbcMap[i][1];
					break;
				}
			}
		}else{
			for (int i = 0; i < 20; i++) {
				if (bb == signedAscToEbcMap[i][1]) {
					bb = signedAscToEbcMap[i][0];
					break;
				}
			}			
		}

		if (islead) {
			inBytes[off] = bb;
			translateCharset(inBytes, off+1, len-1);
		}else{
			inBytes[off + len -1] = bb;
			translateCharset(inBytes, off, len-1);
		}
		
	}	
		
	
	/**
	 * Builds a value object for raw bytes by loading them into a working copy of the column. A
	 * null input, such as an absent second argument, gives null.
	 */
	private static Object extractDataType(Object obj1, Object sqlObj) {
		if (obj1 == null) return null;
		
		try {
			Object sqlWork = ((SqlColumn)sqlObj).createWorkingCopy();
			((SqlColumn)sqlWork).updateColumn((byte[])obj1, 0, (byte[])obj1);
			return ((SqlColumn)sqlWork).getIDataTypeColumn();

		} catch (Exception err) {
			System.out.println("[ERROR] extractDataType:-");
			err.printStackTrace();
			System.exit(0);
			return null;
		}
	}

	/**
	 * Adds the columns of a chosen item: a checked leaf is added itself, otherwise its checked
	 * leaf children are added, skipping redefiners. A child group is entered only through
	 * processRedefines, that is, when it has a REDEFINED list.
	 */
	private static void extractRedefines(BatchTreeItem Item, Vector<Object> newlayout, byte[] buf, boolean prompt) {
		if (Item.getItemCount() == 0 && Item.getChecked()) {
			newlayout.add(Item.getData());
		}else{
			for (BatchTreeItem member : Item.getItems()) {
	    		if  (member.getText(0).contains(" redefines ")) continue;            			
	    		if (member.getItemCount() == 0 && member.getChecked()) {
	    			newlayout.add(member.getData());                				   
	    		}
	    		if (member.getItemCount() > 0 && member.getData(REDEFINED) != null) {
	    			processRedefines(member, newlayout, buf, prompt);
	    		}        			
			}
		}
	}

	/**
	 * Picks which version of a redefined item this record uses. With prompt set, the base is
	 * always taken. Otherwise each redefiner's XFD_WHEN condition is checked in list order against
	 * the variable's value in buf, and the first one that holds is expanded instead; if none
	 * holds, the base is expanded.
	 */
	private static void processRedefines(BatchTreeItem redefinedItem, Vector<Object> newlayout, byte[] buf, boolean prompt) {
		Object data = redefinedItem.getData(REDEFINED);
		if (data != null) {
			ArrayList<BatchTreeItem> redefines  = (ArrayList<BatchTreeItem>)data;
			if (prompt) {
				extractRedefines(redefinedItem, newlayout, buf, prompt );
			}else{
				for (int i = 0; i < redefines.size(); i++) {	            						
					Object[] condParams = (Object[]) redefines.get(i).getData(XFD_WHEN);
					BatchTreeItem condItem = getItemInLayout((String) condParams[4], redefines.get(i));	            					
					if (checkXFDCondition(buf,
							condItem.getData(), 
							extractDataType(condParams[1], condParams[0]),
							extractDataType(condParams[2], condParams[0]),
							condParams[3] ) ) {
						extractRedefines(redefines.get(i), newlayout, buf, prompt);
						return;
					}
				}
				extractRedefines(redefinedItem, newlayout, buf, prompt);
			}
		}
	}
			
	/**
	 * Produces a per-record column list: plain columns are copied, and each redefined tree item is
	 * resolved through processRedefines. The record loop always calls it with prompt false.
	 */
	private static Vector<Object> extractRedefines(Vector<Object> layout, byte[] buf, boolean prompt) {
		useDefaultRedef = false;
		Vector<Object> newLayout = new Vector<Object>(layout.size());
		Iterator<Object> iter = layout.iterator();
		while (iter.hasNext()) { 
			Object obj = iter.next();
			if (obj instanceof BatchTreeItem) {
				processRedefines((BatchTreeItem) obj, newLayout, buf, prompt);  
			}else{
				newLayout.addElement(obj);
			}
		}	            				
		
		return newLayout;		
	}	
	
	/**
	 * Checks that every component of the condition column lies inside the record before testing
	 * it. A component that runs past the end marks the record bad and returns false. Element 2 of
	 * the entry's value is the operator.
	 */
	private static boolean checkXFDCondition(byte[] buf, Map.Entry<Object, Object[]> keyval) {
		Object sqlObject = keyval.getKey();	 
		for (int i = 0; i < ((SqlColumn) sqlObject).getComponentCount(); i++) {
			if (((SqlColumn) sqlObject).getOffset(i) + ((SqlColumn) sqlObject).getLength(i) > buf.length) {
				System.out.print("Record layout XFD Condition byte error: Record #" + recCntr + " length="+ inbytes.length + " bytes");
				System.out.println(" Field:" + ((SqlColumn) sqlObject).getName() +
						" Offset:" + ((SqlColumn) sqlObject).getOffset(i) + " Length:" + ((SqlColumn) sqlObject).getLength(i));
				
				badRecord = true;
				return false;
			}
		}		
		Object[] objArray = keyval.getValue();
		Object operand1 = objArray[0];
		Object operand2 = objArray[1];
		String cond = (String) objArray[2];
		return checkXFDCondition(buf, sqlObject, operand1, operand2, cond);
	}

	/**
	 * Loads the column's value from buf and compares it with the first operand, and also with the
	 * second for BETWEEN forms. BETWEEN is inclusive at both ends, so 5 is between 1 and 5, and
	 * NOT BETWEEN holds only outside that range. An operator that matches no entry gives true.
	 */
	private static boolean checkXFDCondition(byte[] buf, Object sqlObject, Object operand1, Object operand2, Object cond) {
		try {
			((SqlColumn)sqlObject).snagValue(buf, 0);
			Object operand0 = ((SqlColumn)sqlObject).getIDataTypeColumn();
			
			int compare1 = compareOperands(operand0, operand1);
	
			if (cond.equals(CONDITIONS.get(0))) { //"IS < OR = TO"
				if (compare1 <= 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(1))) { //"IS < THAN"
				if (compare1 < 0)
					return true;
				else
					return false;			
			}else if (cond.equals(CONDITIONS.get(2))) { //"IS = TO"
				if (compare1 == 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(3))) { //"IS > OR = TO"
				if (compare1 >= 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(4))) { //"IS > THAN"
				if (compare1 > 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(5))) { //"IS BETWEEN"
				int compare2 = compareOperands(operand0, operand2);
				if (compare1 >= 0 && compare2 <= 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(6))) { //"NOT < OR = TO"
				if (compare1 > 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(7))) { //"NOT < THAN"
				if (compare1 >= 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(8))) { //"NOT = TO"
				if (compare1 != 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(9))) { //"NOT > OR = TO"
				if (compare1 < 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(10))) { //"NOT > THAN"
				if (compare1 <= 0)
					return true;
				else
					return false;
			}else if (cond.equals(CONDITIONS.get(11))) { //"NOT BETWEEN"
				int compare2 = compareOperands(operand0, operand2);
				if (compare1 < 0 || compare2 > 0)
					return true;
				else
					return false;
			}
		} catch (Exception err) {
			System.out.println("[ERROR] checkXFDCondition:");
			err.printStackTrace();
			System.exit(0);
			return false;
		}
		
		return true;  //Default to true
	}

	/**
	 * Returns a negative, zero or positive result, which checkXFDCondition reads as less, equal or
	 * greater; the operand classes decide which compare method runs. Any other type returns 0 and
	 * is treated as equal, while a failure during comparison exits.
	 */
	private static int compareOperands(Object op0, Object op1) {
		try {
			//assuming that operands of the same type
			if (op0 instanceof Variable) {
				return ((Variable)op0).compare((Variable)op1);
			}if (op1 instanceof BignumType) { 
				return ((BignumType)op0).compare((BignumType)op1);
			}if (op1 instanceof Comp1) { 
				return ((Comp1)op0).compare((Comp1)op1);
			}if (op1 instanceof Comp2) { 
				return ((Comp2)op0).compare((Comp2)op1);				
			}if (op1 instanceof Numeric) {
				return ((Numeric)op0).compare((Numeric)op1);
			}else{
				new Exception("Unknown dataType encountered during comparison:" + op0.toString() );
			}
		} catch (Exception err) {			
			System.out.println("[ERROR] compareOperands:");
			err.printStackTrace();
			System.exit(0);
		}
		
		return 0;  //Default to equals
	}

	/**
	 * Returns the first layout in xfdCondMap whose every condition holds for buf; HashMap
	 * iteration order is unspecified. A record too short for a condition returns xfdMap's first
	 * layout at once, as does a record that no layout matches, so layouts without conditions are
	 * reachable only as that first entry.
	 */
	private static Vector<Object> determineRowLayout(byte[] buf) {

		Iterator<Map.Entry<Vector<Object>, HashMap<Object, Object[]>>> it = xfdCondMap.entrySet().iterator();
		boolean found = false;
		while (it.hasNext()) {
			Map.Entry<Vector<Object>, HashMap<Object, Object[]>> keyvalue = it.next();
			HashMap<Object, Object[]> condMap = keyvalue.getValue();
			Iterator<Map.Entry<Object, Object[]>> condIt = condMap.entrySet().iterator();
			found = true;
			while (condIt.hasNext()) {
				Map.Entry<Object, Object[]> keyval = condIt.next();
				
				if (!checkXFDCondition(buf, keyval)){
					found = false;
					break;
				}else if (badRecord) {
					return xfdMap.get(0);
				}
			}
			if (badRecord) return xfdMap.get(0);
			if (found) return keyvalue.getKey();
		}
		
		return xfdMap.get(0);
	}
	
}
