/*
 * Compares two record files byte by byte and reports each differing record as rows of characters,
 * and optionally hex, with the differing bytes mapped onto named fields from XFD layout XML when
 * it is available. main turns command-line arguments and a .prof properties file into static
 * settings through setKeyValues. It then finds the base file's DCB and charset, builds XFDTree
 * from the XFD files and the WHEN and visibility keys, and flattens each layout into xfdMap,
 * xfdCondMap and layoutRedefMap. Only after all of that does it call loadAndDiffFiles. All state
 * is static and shared, so this setup order must hold before the diff loop reads it. For a
 * mismatched record, determineRowLayout and the redefines helpers choose columns by testing WHEN
 * conditions against the base record, and the code exits through exitOut with 0 for identical
 * files, 1 for differences and -1 for errors.
 */
package com.welbenex.ecs.util;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.ecs.isamsql.SqlColumn;
import com.welbenex.ecs.isamsql.XmlDatasetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HCdiff {
	
	/**
	 * Tells, for each flattened layout, whether it still holds REDEFINED tree items that must be
	 * resolved per record by extractRedefines. Vector equality and hashing go by element content,
	 * so layouts with the same elements share one key.
	 */
	static Map<Vector<Object>,Boolean> layoutRedefMap = new HashMap<Vector<Object>,Boolean>(5);
	
	/**
	 * The current record pair. It is kept across loop passes so that a record with several
	 * differing fields can be rescanned from after the last reported field.
	 */
	static byte[] _baseFileRecord,_diffFileRecord;
	
	/**
	 * Open handles for the two files; exitOut closes whichever is open.
	 */
	static COBOLFile _baseCOBOLObject,_diffCOBOLObject;
	
	/**
	 * Offset of the last mismatch reported in the current record, or -1 when none. After a field
	 * is reported it is moved to that field's last byte, so the next pass resumes scanning just
	 * after the field.
	 */
	static int mismatchOff;
	
	/**
	 * Optional second destination for writeOut messages, opened by the LOGFILE key.
	 */
	static PrintWriter logfile = null;
	/**
	 * Directory of the .prof file; relative dataset and XFD paths are resolved against it.
	 */
	static String profDirLoc;
	
	/**
	 * SQL connection settings. setKeyValues keeps the first value given for each one and also
	 * copies it into a system property under the key's original case.
	 */
	static String sqluser = "";
	static String sqlpasswd = "";
	static String sqlurl = "";
	static String sqldriver = "";
	static String sqlautocommit = "";
	static String sqlisolation = "";
	static String sqlcatalog = "";
	static String sqlreadonly = "";
	static String baseDsnName = "";
	static String baseDsnPath = "";
	
	/**
	 * Settings for DCB-in-a-table mode. main copies them into dcb.* system properties only when
	 * DCBDB-MODE is true.
	 */
	static String dcbDBMode = "";
	static boolean isDCBDB = false;
	static String dcbDBDriver = "";
	static String dcbDBDriverJar  = "";
	static String dcbDBUrl = "";
	static String dcbDBUser = "";
	static String dcbDBPass = "";
	static String dcbDBTblExt = "";
	
	/**
	 * Dataset path of the file compared against the base file; its DCB is derived from the base
	 * DCB.
	 */
	static String diffDsnPath = "";
	
	static int recMin = -1;
	static int recMax = -1;
	static int recAvg = -1;
	
	static String rfsLoc = "";
	
	/**
	 * Comparison modes for start. Only GE is static, and it is the one passed to COBOLFile.start.
	 */
	int LE = -1;
	int EQ = 0;
	static int GE = 1;
	
	/**
	 * Keys for BatchTreeItem data slots: XFD_WHEN holds the 5-element condition array, and
	 * REDEFINED holds the list of items that redefine an item.
	 */
	static String XFD_WHEN = "COND";
	static String REDEFINES_TXT = " redefines ";
	static String REDEFINED = "REDEFINED";
	static String profFileLoc = "";
	static String READ = "READ";
	
	/**
	 * CONDITIONS is indexed by position in checkXFDCondition, so reordering it changes which
	 * comparison each operator text gets. SQLCONDITIONS lists one SQL operator per entry at the
	 * same positions.
	 */
	static ArrayList<String> CONDITIONS = new ArrayList<String>(Arrays.asList("IS < OR = TO","IS < THAN","IS = TO","IS > OR = TO","IS > THAN","IS BETWEEN","NOT < OR = TO","NOT < THAN","NOT = TO","NOT > OR = TO","NOT > THAN","NOT BETWEEN"));
	static ArrayList<String> SQLCONDITIONS = new ArrayList<String>(Arrays.asList(" <= "," < "," = "," >= "," > "," BETWEEN "," > "," >= "," != "," < "," <= "," NOT BETWEEN "));
	
	/**
	 * Byte length of the layout being loaded, stored on the layout item as "LEN".
	 */
	static int layoutLength;
	
	static int readCnt = 0;
	static int dupCnt = 0;
	static int writeCnt = 0;
	static int dupFailCnt = 0;
	
	/**
	 * Both limits use -1 for "not given". main defaults the record limit to 5, and an info level
	 * of 0 ends the run at the first difference.
	 */
	static int diffRecLimit = -1;
	static int diffInfoLevel = -1;
	static boolean useDefaultRedef = false;
	/**
	 * Layout flags reset in main; hasMultipleLayouts is set whenever at least one layout exists,
	 * not only when there are several.
	 */
	static boolean hasMultipleLayouts = false;
	static boolean hasSingleLayout = false;
	
	static boolean hasNoLayouts = false;
	/**
	 * True once at least one layout was flattened; field-level reporting in loadAndDiffFiles
	 * depends on it.
	 */
	static boolean xfdAvail = false;
	
	static boolean quietMode = false;
	
	/**
	 * Charset taken from the base DCB; both files' bytes are decoded with it for display.
	 */
	static String baseFileCharset = "";
	/**
	 * When true, charset mismatches between the data file and the XFD only produce a message
	 * instead of exit -1.
	 */
	static boolean warnxfdcharset = false;
	/**
	 * Charset of the first XFD file parsed. It stays null until one is read, and every later XFD
	 * file must match it.
	 */
	static String xfdXmlCharset = null;
	
	static boolean isLoadFileEBCIDIC = false;
	/**
	 * Each entry is preceded by a space and followed by a comma, so searching for " n," matches
	 * only whole entries. For example " 37," is not found inside " 1037," because a digit, not a
	 * space, comes before 37 there.
	 */
	static String ebcidicCodeSets = " 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 1140, 37-2, 38, 39, 40, 251, 252, 254, 256, 257, 258, 259, 260, 264, 273, 1141, 274, 275, 276, 277, 1142, 278, 1143, 279, 280, 1144, 281, 282, 283, 284, 1145, 285, 1146, 286, 287, 288, 289, 290, 293, 297, 1147, 298, 300, 310, 320, 321, 322, 330, 351, 352, 353, 355, 357, 358, 359, 360, 361, 363, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 410, 420, 16804, 421, 423, 424, 8616, 12712, 425, 435, 500, 1148, 803, 829, 833, 834, 835, 836, 837, 838, 838, 839, 870, 1110, 1153, 871, 1149, 875, 4971, 9067, 880, 881, 882, 883, 884, 885, 886, 887, 888, 889, 890, 892, 893, 905, 918, 924, 930, 1390, 931, 933, 1364, 935, 1388, 937, 1371, 939, 1399, 1001, 1002, 1003, 1005, 1007, 1024, 1025, 1154, 1026, 1155, 1027, 1028, 1030, 1031, 1032, 1033, 1037, 1047, 1068, 1069, 1070, 1071, 1073, 1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1087, 1091, 1097, 1112, 1156, 1113, 1122, 1157, 1123, 1158, 1130, 1164, 1132, 1136, 1137, 1150, 1151, 1152, 1159, 1165, 1166, 1278, 1279, 1303, 1364, 1376, 1377, JEF, KEIS,";
	
	/**
	 * Tree of layouts. Top-level items are layouts and their children are fields and groups; text
	 * column 1 holds a PIC string and column 2 a condition description.
	 */
	static BatchTree XFDTree = new BatchTree(3);
	static DCB baseDcb,diffDcb;
	
	/**
	 * Items of the layout being loaded that carry condition attributes. It is cleared per layout
	 * and read by validateConditions.
	 */
	private static ArrayList<BatchTreeItem> whenConds = new ArrayList<BatchTreeItem>();
	
	/**
	 * Columns used to name the fields of the current mismatch; null when no layout applies and the
	 * whole record is shown.
	 */
	static Vector<Object> xfdRowLayout;
	/**
	 * Maps each flattened layout that has conditions to column -> {typed arg1, typed arg2 or null,
	 * operator text, variable name or null}.
	 */
	static HashMap<Vector<Object>,HashMap<Object,Object[]>> xfdCondMap = new HashMap<Vector<Object>,HashMap<Object,Object[]>>();
	/**
	 * Flattened layouts in tree order; element 0 is the fallback layout whenever no condition
	 * selects another.
	 */
	static Vector <Vector<Object>>  xfdMap = new Vector <Vector<Object>>();
	/**
	 * Sorted so that, for one XFD prefix, the -NAME key comes before the WHEN keys, and each
	 * -IDXDESC comes before its -INFO ('D' sorts before 'N'). XFDVISIBILITY sorts after the
	 * numbered XFD keys because 'V' follows digits.
	 */
	static SortedMap<String, String> xfdKeyValArgs = new TreeMap<String, String>();
	
	/**
	 * Number of record pairs read, shown as the record number; numbered files replace it with the
	 * base file's relative key when a mismatch is found.
	 */
	static long recCntr = 0;
	/**
	 * Set when a condition field lies past the end of the record; the caller then treats the
	 * record as having no usable layout.
	 */
	static boolean badRecord = false;
	
	static StringBuilder sqlgen = new StringBuilder();
	
	/**
	 * Holds the trimmed value of the last -NAME key processed.
	 */
	static String primaryInputXfdFileName  = "";
	
	//*****************************************************************
	//  Function: main
	//			1. Command line arguments sent to the utility determine
	//			   basic operation
	//  Parameters: args = command line arguments array
	//	Returns: System exit code
	//*****************************************************************
	public static void main(String[] args)		 
	{		
		String	arg;
		// True when any argument is exactly "eclipsefore"; the JDK support check can end the run
		// only in that case.
		boolean eclipsecheck = Arrays.stream(args).anyMatch(value -> "eclipsefore".equals(value));
		
		//Check License
		if (!HCILicensing.isJDKSupported() && eclipsecheck) {
			System.out.println("Java version " + System.getProperty("java.specification.version")
					+ " is not supported. This plugin currently supports Java version 21.0 only!");
			exitOut(-1);
		}
		// Check for valid license
		String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-dmt-sdk", 1, false);

		if (licenseCheckResult.compareTo("") != 0) {
			System.err.println("[ERROR] Elastic COBOL Runtime Error: " + licenseCheckResult);
			exitOut(-1);
		}

		// Invoke the function based on
		// command line arguments
		
		if (args == null || args.length == 0) {
			args = new String[]{"help"};
		}
		
		// Arguments are handled before the .prof file is read, and setKeyValues keeps the first
		// value per key, so a command-line value overrides the profile. For example, DIFF-LIMIT=3
		// on the command line wins over DIFF-LIMIT=7 in the .prof.
		for (int i = 0;i < args.length;i++)
		{			
			arg = args[i];
			// Blank arguments are skipped rather than reported as parameter errors.
			if (arg.trim().isEmpty())
				continue;

			if (arg.equalsIgnoreCase("help") || arg.equalsIgnoreCase("?")) {
				help();
				exitOut(-1);
			} else if (arg.equalsIgnoreCase("quietmode")) {
				quietMode = true;
			}
			else if (arg.equalsIgnoreCase("warnxfdcharset")) {
				warnxfdcharset = true;
			}
			else if (arg.endsWith(".prof")) {
				profFileLoc = arg;
			} else {
				// The limit of 2 splits only at the first '=', so values may contain '='. For
				// example "sql.a.url=x?y=z" gives the key "sql.a.url" and the value "x?y=z".
				String[] keyval = arg.split("=",2);
				if (keyval.length != 2 ) {
					writeOut("[ERROR] Parameter Error:" + arg);	
					exitOut(-1);
				}
				else {
					setKeyValues(keyval[0],keyval[1].trim());
				}
			}
		}
		
		// All DCB, charset and XFD setup lives inside this block, so none of it runs when no .prof
		// argument is given.
		if (!profFileLoc.isEmpty()) {
			try {
				Properties profProp = new Properties();
				InputStream  inStream = null;

				File profFile = new File(profFileLoc);
				
				inStream = new FileInputStream(profFile);

				if(inStream != null){
					
					// profDirLoc is set before the entries are loaded because setKeyValues
					// resolves relative paths against it. For example "/data/run/cmp.prof" gives
					// "/data/run". Command-line paths were handled earlier while it was still
					// null, and java.io.File then resolves them as plain relative paths.
					String abspath = profFile.getAbsolutePath();
					profDirLoc = abspath.substring(0, abspath.lastIndexOf(File.separatorChar));
					
					profProp.load(inStream);
					Iterator<Entry<Object, Object>> itr = profProp.entrySet().iterator();
					while (itr.hasNext()) {
						Entry<Object, Object> keyval = itr.next();
						setKeyValues((String)keyval.getKey(),(String)keyval.getValue());
					}
					inStream.close();
					
					// Table mode needs a driver, URL and user. The values reach the DCB layer as
					// system properties, which are set here before the DCB.exists and DCBFactory
					// calls below.
					if (isDCBDB) {
						if (dcbDBDriver.isEmpty() || dcbDBUrl.isEmpty() || dcbDBUser.isEmpty()) {
							writeOut("[ERROR] Transform's using Table DCB has the following parameters:");
							writeOut("Required Parameters:\nDCBDB-DRIVER\nDCBDB-URL\nDCBDB-USER\nOptional Parameters:\n   DCBDB-PASS\nDCBDB-TBLEXT");
							exitOut(-1);
						}
						System.setProperty("dcb.mode.db","true");
						System.setProperty("dcb.db.driver",dcbDBDriver);
						System.setProperty("dcb.db.driverjar",dcbDBDriverJar);
					    System.setProperty("dcb.db.url",dcbDBUrl);
					    System.setProperty("dcb.db.user",dcbDBUser);
					    System.setProperty("dcb.db.pass",dcbDBPass);
					    System.setProperty("dcb.db.table",dcbDBTblExt);
					}
					
					baseFileCharset = "";
					
					// Finds the DCB name by joining path segments from the end with dots until
					// DCB.exists matches. For example "/data/acct/cust.dat" tries CUST.DAT, then
					// ACCT.CUST.DAT, then DATA.ACCT.CUST.DAT, then .DATA.ACCT.CUST.DAT. The
					// separator is escaped so that a backslash still works as a regex.
					String[] segs = baseDsnPath.split("\\"+File.separatorChar);
					
					String dName = "";
					boolean dcbFound = false;
					for (int idx=segs.length-1;idx >= 0 ;idx--) {
						if (dName.isEmpty())
							dName = segs[idx];
						else
							dName = segs[idx] + "." + dName;
						
						if (DCB.exists(dName.toUpperCase(),baseDsnPath)) {
							baseDsnName = dName.toUpperCase();
		    				dcbFound = true;
		    				break;
		    			}
					}

					if (!dcbFound) {
						writeOut("[ERROR] Base file DCB entry not found for dsnPath: " + baseDsnPath);
						exitOut(-1);
					}

		    		// The found name replaces the one setKeyValues derived from the path, and the
		    		// DCB must carry a charset because both EBCDIC detection and display decoding
		    		// depend on it.
		    		baseDcb = DCBFactory.getInstance(baseDsnName,baseDsnPath,true);
					if (baseDcb == null) {
						writeOut("[ERROR] DCB not found for " + baseDsnName.toUpperCase() + " in " + baseDsnPath);
						exitOut(-1);
					}
					
					baseDcb.unlockDCB();
					baseFileCharset = baseDcb.getCharset();
					if (baseFileCharset == null || baseFileCharset.trim().isEmpty()) {
						writeOut("[ERROR] Load file DCB missing charset information");
						exitOut(-1);
					}
					
					// Normalizes the charset: upper-cases it, drops the first "IBM-", "IBM" or
					// "CP", and strips leading zeros while keeping at least one digit. For example
					// "IBM-037" becomes "037", then "37", and " 37," is then looked up in
					// ebcidicCodeSets.
					isLoadFileEBCIDIC = ebcidicCodeSets.contains(" " + baseFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","").replaceFirst("^0+(?=\\d)","") + ",");
					
					// The runtime parameters DT, ibm.encoding and be are all set before
					// Variable.redoInitialization is called.
					if (isLoadFileEBCIDIC) {
						RuntimeEnvironment.setGlobalParameter("DT", "3");
						RuntimeEnvironment.setGlobalParameter("ibm.encoding",baseFileCharset);
					}
					else {
						RuntimeEnvironment.setGlobalParameter("DT", "1");
						RuntimeEnvironment.setGlobalParameter("ibm.encoding",null);
					}
					
					RuntimeEnvironment.setGlobalParameter("be",baseFileCharset);
					Variable.redoInitialization();
					
					// Walks the XFD keys in sorted order. currItem carries over from an -IDXDESC
					// key to the -INFO keys that follow it, so each -INFO relies on an earlier
					// -IDXDESC having set it.
					BatchTreeItem currItem = null;
					for (Map.Entry<String, String> kv : xfdKeyValArgs.entrySet()) {
						if (kv.getKey().endsWith("-NAME")) {
							// Layouts are appended without WHEN validation; conditions for this
							// path come only from the -INFO keys.
							populateXFDTree(kv.getValue(),false);
							primaryInputXfdFileName = kv.getValue().trim();
						}
						else if (kv.getKey().endsWith("-IDXDESC")) {
							// The value is an underscore index path, optionally followed by '#'
							// and column 1 text and by '#' and column 2 text. For example
							// "0_3#X(4)" selects child 3 of layout 0 and sets its column 1 text to
							// X(4).
							String[] splitvals = kv.getValue().split("#");
							currItem = getTreeItemforIndex(splitvals[0]);
							if (splitvals.length >= 2) {
								currItem.setText(1,splitvals[1]);
							}
							if (splitvals.length == 3) {
								currItem.setText(2,splitvals[2]);
							}
						}
						else if (kv.getKey().endsWith("-INFO")) {
							// The value reads operator#hex arg1#hex arg2#variable name. A
							// redefining item tests the named variable, found with
							// getItemInLayout, and needs all four parts. Any other item tests its
							// own column, and arg2 may be absent or empty. The resulting array
							// order {column copy, arg1 bytes, arg2 bytes or null, operator, name}
							// matches validateConditions, and main and processRedefines read it
							// back in that order.
							Object[] cond = null;
							if (currItem.getText().contains(REDEFINES_TXT)) {
								String[] splitvals = kv.getValue().split("#");
								BatchTreeItem varItem = getItemInLayout(splitvals[3],currItem);
								cond = new Object[] {((SqlColumn)varItem.getData()).createWorkingCopy(),getByteVal(splitvals[1]), splitvals[2].isEmpty() ? null : getByteVal(splitvals[2]),splitvals[0],splitvals[3]};
							}
							else {
								String[] splitvals = kv.getValue().split("#");
								cond = new Object[] {((SqlColumn)currItem.getData()).createWorkingCopy(),getByteVal(splitvals[1]),splitvals.length >= 3 && !splitvals[2].isEmpty() ? getByteVal(splitvals[2]) : null,splitvals[0],null};
							}
							currItem.setData(XFD_WHEN,cond);
						}
						else if (kv.getKey().equals("XFDVISIBILITY")) {
							if (!kv.getValue().isEmpty()) {
								for (String entry : kv.getValue().split("\\]")) {
									String[] parts = entry.split("\\[");

									String parentIdx = parts[0];
									String childIdxs = parts[1];

									BatchTreeItem parentItem = null;
									if (!parentIdx.isEmpty()) {
										String[] idxs = parentIdx.split("_");
										int[] idx = new int[idxs.length];

										for (int i = 0; i < idxs.length; i++) {
											idx[i] = Integer.parseInt(idxs[i]);
										}

										BatchTreeItem idxItem = XFDTree.getItem(idx[0]);

										for (int i = 1; i < idx.length; i++) {
											idxItem = idxItem.getItem(idx[i]);
										}

										parentItem = idxItem;
									}

									String[] cidxs = childIdxs.split(",");
									int[] idx = new int[cidxs.length];

									for (int i = 0; i < cidxs.length; i++) {
										idx[i] = Integer.parseInt(cidxs[i]);
										try {
											if (parentItem == null)
												XFDTree.getItem(idx[i]).setChecked(false);
											else
												parentItem.getItem(idx[i]).setChecked(false);
										}
										catch (IllegalArgumentException illErr) {
											writeOut("[ERROR] Error extracting rfs checked values. Possible corruption:" + kv.getKey() + "=" + kv.getValue() + "\n");
											illErr.printStackTrace();
											exitOut(-1);
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception err) {
				if (err.getMessage() == null)
					writeOut("[ERROR] Error in transform:" + err.toString());
				else
					writeOut("[ERROR] Transform Error:" + err.getMessage());
				err.printStackTrace();
				exitOut(-1);
			}
		}
		
		if (diffRecLimit == -1)
			diffRecLimit = 5;
		
		// Checked again here; it does nothing while xfdXmlCharset is still null, that is when no
		// XFD file was parsed.
		validateDcbToXfdCharset();
		
		try {

			// Rebuilds the flattened layouts from scratch. Only the direct children of each layout
			// are visited. Redefining children are skipped, children with REDEFINED data are kept
			// as tree items to be resolved per record, and other checked children contribute their
			// column. For example children A, B (redefined by "C redefines B") and D give [colA,
			// itemB, colD], and the layout is marked in layoutRedefMap as having redefines.
			xfdRowLayout = null;
			xfdMap.clear();
			xfdCondMap.clear();
			hasMultipleLayouts = false;
			hasSingleLayout = false;
			hasNoLayouts = true;
			xfdAvail = false;

			if (XFDTree.getItemCount() > 0) {
				hasNoLayouts = false;

				for (BatchTreeItem item : XFDTree.getItems()) {
					Vector<Object> xfdCols = new Vector<Object>();

					boolean hasRedef = false;
					HashMap<Object,Object[]> condMap = new HashMap<Object,Object[]>();

					for (BatchTreeItem subItem : item.getItems()) {
						if (subItem.getText(0).contains(REDEFINES_TXT)) {
							continue;
						}
						if (subItem.getData(REDEFINED) != null) {
							hasRedef = true;
							xfdCols.add(subItem);
						} else {
							if (subItem.getChecked())
								xfdCols.add(subItem.getData());

							// Conditions on plain children are turned into typed operands once
							// here, keyed by the column object, so determineRowLayout does not
							// convert them again for each record.
							if ( subItem.getData(XFD_WHEN) != null && !subItem.getText(0).contains(REDEFINES_TXT)) {
								Object[] condParams = (Object[])subItem.getData(XFD_WHEN);
								condMap.put(subItem.getData(),new Object[]{extractDataType(condParams[1],condParams[0]),
										extractDataType(condParams[2],condParams[0]),
										condParams[3],
										condParams[4]});
							}
						}
					}
					// Only layouts that have conditions go into xfdCondMap; a layout without any
					// can only be chosen as the xfdMap.get(0) fallback.
					if (condMap.size() > 0) {
						xfdCondMap.put(xfdCols, condMap);
					}
					
					xfdMap.add(xfdCols);
					
					if (hasRedef) {
						layoutRedefMap.put(xfdCols,true);
					}
					else {
						layoutRedefMap.put(xfdCols,false);						
					}
				}
				hasMultipleLayouts = true;
				xfdAvail = true;
			}
			
			loadAndDiffFiles();

		}
		catch (Exception err) {
			writeOut("[ERROR] :");
			err.printStackTrace();
			exitOut(-1);
		}
		
		exitOut(0);
	}	
	
	/**
	 * Opens both files, positions them at their start and reads them in step. Each pair is
	 * compared from offset 0, or from just after the last reported field when the same pair is
	 * rescanned. Each differing field becomes one column of a block of output rows, and a block is
	 * printed when the loop moves on to the next pair. The loop stops once diffRecCntr exceeds
	 * diffRecLimit, or exits when either file runs out of records.
	 */
	private static void loadAndDiffFiles() {

		int diffRecCntr = 0;

		try {
			recCntr = 0;
			
			// The diff file gets a DCB under the base name, merged with the base DCB and given the
			// base protocol, so it is read with the base file's record definition; its own path
			// and protocol are applied after the merge.
			_baseCOBOLObject = new COBOLFile(baseDcb);
			diffDcb = new DCB(baseDsnName,diffDsnPath);
			diffDcb.unlockDCB();
			diffDcb.merge(baseDcb);
			diffDcb.setDatasetNamePath(diffDsnPath);
			diffDcb.setProtocol(baseDcb.getProtocol());
			_diffCOBOLObject = new COBOLFile(diffDcb);

			_baseCOBOLObject.open(READ,null);
			_diffCOBOLObject.open(READ,null);

			// Status "35" after open means the file was not found; the diff file is checked first.
			if (_diffCOBOLObject.getStatus().equals("35")) {
				writeOut("[ERROR] Data file not Found!:-" + diffDsnPath);
				exitOut(-1);
				return;
			}
			else if (_baseCOBOLObject.getStatus().equals("35")) {
				writeOut("[ERROR] Data file not Found!:-" + baseDsnPath);
				exitOut(-1);
				return;
			}

			// Numbered files start at relative key 1 with GE.
			if (baseDcb.isNumbered()) {
				if(!_baseCOBOLObject.start(GE,"9(1)","1")) {
					writeOut("[ERROR] Start Operation Failed." + "\n" + baseDsnPath + "\n" + "File Status:" + _baseCOBOLObject.getStatus());
					exitOut(-1);
					return;
				}
				if(!_diffCOBOLObject.start(GE,"9(1)","1")) {
					writeOut("[ERROR] Start Operation Failed." + "\n" + diffDsnPath + "\n" + "File Status:" + _diffCOBOLObject.getStatus());
					exitOut(-1);
					return;
				}
			}
			else if (baseDcb.isIndexed()) {
				// Indexed files start with GE from a zero-filled key buffer whose length is the
				// sum of all key part lengths; for example parts of 4 and 6 bytes give 10 bytes.
				// Files of other organizations are read from wherever open leaves them.
				int totLen = 0;
				for (int i=0; i < baseDcb.getKeyLength().length; i++) {
					totLen += baseDcb.getKeyLength()[i];
				}
				
				if(!_baseCOBOLObject.start(GE,new byte[totLen])) {
					writeOut("[ERROR] Start Operation Failed." + "\n" + baseDsnPath + "\n" + "File Status:" + _baseCOBOLObject.getStatus());
					exitOut(-1);
					return;
				}
				if(!_diffCOBOLObject.start(GE,new byte[totLen])) {
					writeOut("[ERROR] Start Operation Failed." + "\n" + diffDsnPath + "\n" + "File Status:" + _diffCOBOLObject.getStatus());
					exitOut(-1);
					return;
				}
			}

			// diffFound records whether any difference was seen, for the exit code. useSameRec
			// means the current pair is rescanned after mismatchOff. diffNextRec forces a fresh
			// read after a length difference or a whole-record report.
			boolean diffFound = false;
			boolean mismatch = false;
			boolean useSameRec = false;
			boolean diffNextRec = false;

			// One block of output: header, base characters, two base hex rows, diff characters,
			// two diff hex rows, and a caret row marking the mismatch.
			StringBuilder headerRow = new StringBuilder();
			StringBuilder file1charRow = new StringBuilder();
			StringBuilder file1hexRow1 = new StringBuilder();
			StringBuilder file1hexRow2 = new StringBuilder();
			StringBuilder file2charRow = new StringBuilder();
			StringBuilder file2hexRow1 = new StringBuilder();
			StringBuilder file2hexRow2 = new StringBuilder();
			StringBuilder diffOffsetRow = new StringBuilder();

			while (diffRecCntr <= diffRecLimit) {
				
				mismatch = false;
				useSameRec = false;
				// Rescans the same pair when the previous pass left mismatchOff inside the record
				// and before its last byte. For example, with 100-byte records and a reported
				// field ending at offset 14, scanning resumes at 15. If the field ends at 99, the
				// next pair is read instead.
				if (diffNextRec == false && _baseFileRecord != null && mismatchOff > -1 && mismatchOff < _baseFileRecord.length-1) {
					useSameRec = true;
				}
				else
					diffNextRec = false;

				if (!useSameRec) {
					// The previous block is flushed before new records are read. It is printed
					// only when the info level is above 0, and the hex rows only above 1; the
					// buffers are emptied either way.
					if (file1charRow.length() > 0) {
						if (diffInfoLevel > 0) {
							System.out.println(headerRow.toString());
							System.out.println(file1charRow.toString());
							if (diffInfoLevel > 1) {
								System.out.println(file1hexRow1.toString());
								System.out.println(file1hexRow2.toString());
							}
							System.out.println(file2charRow.toString());
							if (diffInfoLevel > 1) {
								System.out.println(file2hexRow1.toString());
								System.out.println(file2hexRow2.toString());
							}
							System.out.println(diffOffsetRow.toString());
						}
						headerRow.delete(0,headerRow.length());
						file1charRow.delete(0,file1charRow.length());
						file1hexRow1.delete(0,file1hexRow1.length());
						file1hexRow2.delete(0,file1hexRow2.length());
						file2charRow.delete(0,file2charRow.length());
						file2hexRow1.delete(0,file2hexRow1.length());
						file2hexRow2.delete(0,file2hexRow2.length());
						diffOffsetRow.delete(0,diffOffsetRow.length());
					}

					_baseFileRecord = _baseCOBOLObject.read();
					_diffFileRecord = _diffCOBOLObject.read();
					
					recCntr++;
				}
				
				// Both files ending together gives 0 when no difference was seen and 1 otherwise;
				// one file ending first always gives 1.
				if (_baseFileRecord == null && _diffFileRecord == null) {
					if (!diffFound) {
						writeOut("Files are identical");
						exitOut(0);
					}
					else
						exitOut(1);
					return;
				}
				
				if (_baseFileRecord == null) {
					writeOut(baseDsnPath + "\n File has additional records.");
					exitOut(1);
					return;
				}
				if (_diffFileRecord == null) {
					writeOut(diffDsnPath + "\n File has additional records.");
					exitOut(1);
					return;					
				}
				
				int idx = 0;
				if (useSameRec)
					idx = mismatchOff + 1;
				
				// Cleared before the scan so it stays -1 when the only difference is that the
				// records have different lengths.
				mismatchOff = -1;
				
				for ( ; idx < _baseFileRecord.length; idx++) {
					// A base record longer than the diff record is a mismatch without a byte
					// offset; diffNextRec makes the next pass read a new pair.
					if (idx >= _diffFileRecord.length) {
						mismatch = true;
						diffNextRec = true;
						diffFound = true;
						break;
					}
					else if (_baseFileRecord[idx] != _diffFileRecord[idx]) {
						mismatch = true;
						diffFound = true;
						mismatchOff = idx;
						break;
					}
				}
				// A diff record longer than a fully matching base record is handled the same way.
				if (!mismatch && idx < _diffFileRecord.length) {
					mismatch = true;
					diffNextRec = true;
					diffFound = true;
				}
				
				if (mismatch) {

					// Level 0 ends the run at the first difference; an unset level of -1 does not,
					// and it prints no rows.
					if (diffInfoLevel == 0) {
						writeOut("File has differences");
						exitOut(1);
					}
										
					xfdRowLayout = null;

					if (baseDcb.isNumbered()) {
						// For numbered files the shown record number becomes the base file's
						// current relative key.
						recCntr = _baseCOBOLObject.getKeyByteVar().toInt();
					}

					// Field mapping needs a real byte offset. A single layout is used as is,
					// otherwise the conditions choose one, and a badRecord result means no layout.
					if (xfdAvail && mismatchOff > -1) {
						badRecord = false;
						Vector<Object> layout = xfdMap.size() == 1 ? xfdMap.get(0) : determineRowLayout(_baseFileRecord);
						if (badRecord) layout = null;

						if (layout == null) {
							writeOut("Unable to map layout to record #" + recCntr);
						}
						else if (layoutRedefMap.get(layout)) {
							xfdRowLayout = extractRedefines(layout,_baseFileRecord,false);
						} else {
							xfdRowLayout = layout;
						}
					}

					if (xfdRowLayout != null && mismatchOff > -1) {
						boolean found = false;
						// Finds the column whose byte range holds the mismatch. For example offset
						// 12 falls in a column at offset 10 with length 5, which covers bytes 10
						// to 14.
						for (Object col : xfdRowLayout) {
							SqlColumn sqlCol = (SqlColumn)col;
							if (mismatchOff >= sqlCol.getOffset() && mismatchOff < (sqlCol.getOffset()+sqlCol.getLength())) {
								// The record prefix is added only for the first field reported in
								// a record. diffRecCntr counts such records whatever the info
								// level.
								if (!useSameRec) {
									if (diffInfoLevel > 0) {
										headerRow.append("REC #                    ");
										file1charRow.append(String.format("%-20s", recCntr)).append((isLoadFileEBCIDIC ? "[EBC]" : "[ASC]"));
										file2charRow.append(String.format("%-20s", recCntr)).append((isLoadFileEBCIDIC ? "[EBC]" : "[ASC]"));
										if (diffInfoLevel > 1) {
											file1hexRow1.append(String.format("%-20s", " ")).append("[HEX]");
											file1hexRow2.append(String.format("%-25s", " "));
											file2hexRow1.append(String.format("%-20s", " ")).append("[HEX]");
											file2hexRow2.append(String.format("%-25s", " "));
										}
										diffOffsetRow.append(String.format("%-25s", " "));
									}
									diffRecCntr++;
								}

								// The column label is name(offset-length), and the column width is
								// the larger of the label and the field length. For example
								// "AMT(10-5)" is 9 characters against a 5-byte field, so the
								// format is "%-9.9s", which both pads and truncates.
								String workStr = String.format("%s(%d-%d)",sqlCol.getName(),sqlCol.getOffset(),sqlCol.getLength());
								int colSize = (workStr.length() > sqlCol.getLength()) ? workStr.length() : sqlCol.getLength();
								String sizeFormat = "%-" + colSize + "." + colSize + "s";

								// Both files' bytes are decoded with the base DCB charset.
								byte[] theBytes = Arrays.copyOfRange(_baseFileRecord, ((SqlColumn)col).getOffset(), ((SqlColumn)col).getOffset()+((SqlColumn)col).getLength());
								if (diffInfoLevel > 0) {
									headerRow.append("     ").append(String.format(sizeFormat, workStr));
									file1charRow.append("     ").append(String.format(sizeFormat, new String(theBytes, baseDcb.getCharset())));
									if (diffInfoLevel > 1) {
										file1hexRow1.append("     ");
										file1hexRow2.append("     ");									
										// Each byte is split across the two hex rows, the high
										// digit on the first and the low digit on the second, so
										// it lines up under its character. A negative byte formats
										// as two unsigned digits, for example -1 as "ff".
										for (byte b : theBytes) {
											String hxString=String.format("%02x", b);
											file1hexRow1.append(hxString.charAt(0));
											file1hexRow2.append(hxString.charAt(1));
										}
										// Pads the hex rows to the label width so later columns
										// stay aligned with the header.
										if (workStr.length() > sqlCol.getLength()) {
											file1hexRow1.append(String.format("%-" + (workStr.length() - sqlCol.getLength()) + "s", " "));
											file1hexRow2.append(String.format("%-" + (workStr.length() - sqlCol.getLength()) + "s", " "));
										}
									}
								}
								theBytes = Arrays.copyOfRange(_diffFileRecord, ((SqlColumn)col).getOffset(), ((SqlColumn)col).getOffset()+((SqlColumn)col).getLength());
								if (diffInfoLevel > 0) {
									file2charRow.append("     ").append(String.format(sizeFormat, new String(theBytes, baseDcb.getCharset())));
									if (diffInfoLevel > 1) {
										file2hexRow1.append("     ");
										file2hexRow2.append("     ");									
										for (byte b : theBytes) {
											String hxString=String.format("%02x", b);
											file2hexRow1.append(hxString.charAt(0));
											file2hexRow2.append(hxString.charAt(1));
										}
										if (workStr.length() > sqlCol.getLength()) {
											file2hexRow1.append(String.format("%-" + (workStr.length() - sqlCol.getLength()) + "s", " "));
											file2hexRow2.append(String.format("%-" + (workStr.length() - sqlCol.getLength()) + "s", " "));
										}
									}
								}
								if (diffInfoLevel > 0) {
									// The caret position is taken before the blank field is
									// appended and then overwritten. For example mismatch 12 in a
									// field at offset 10 gives pos 2, so the caret sits under the
									// field's third character.
									int pos = mismatchOff - sqlCol.getOffset();
									diffOffsetRow.append("     ");
									int diffLoc = diffOffsetRow.length() + pos;
									diffOffsetRow.append(String.format(sizeFormat, " "));
									diffOffsetRow.replace(diffLoc, diffLoc+1, "^");
								}

								// Moves past this field so that the next pass reports the next
								// differing field, not another byte of the same one.
								mismatchOff = sqlCol.getOffset() + sqlCol.getLength() - 1;

								found = true;
								break;
							}
						}
						// No column covers the offset. mismatchOff keeps the byte offset, so the
						// next pass resumes just after that byte.
						if (!found) {
							writeOut("[ERROR] For record " + recCntr + " col info not available for mismatch position:" + mismatchOff);
						}
					}
					else {
						// Whole-record output is used when no layout applies or the lengths
						// differ; it is produced only when the info level is above 0.
						if (diffInfoLevel > 0) {
							diffRecCntr++;
							headerRow.append("REC #                    ");				
							file1charRow.append(String.format("%-20s", recCntr)).append((isLoadFileEBCIDIC ? "[EBC]" : "[ASC]"));
							file2charRow.append(String.format("%-20s", recCntr)).append((isLoadFileEBCIDIC ? "[EBC]" : "[ASC]"));
							if (diffInfoLevel > 1) {
								file1hexRow1.append(String.format("%-20s", " ")).append("[HEX]");
								file1hexRow2.append(String.format("%-25s", " "));
								file2hexRow1.append(String.format("%-20s", " ")).append("[HEX]");
								file2hexRow2.append(String.format("%-25s", " "));
							}
							diffOffsetRow.append(String.format("%-25s", " "));

							file1charRow.append("     ").append(new String(_baseFileRecord, baseDcb.getCharset()));
							file2charRow.append("     ").append(new String(_diffFileRecord, baseDcb.getCharset()));
							if (diffInfoLevel > 1) {
								file1hexRow1.append("     ");
								file1hexRow2.append("     ");									
								for (byte b : _baseFileRecord) {
									String hxString=String.format("%02x", b);
									file1hexRow1.append(hxString.charAt(0));
									file1hexRow2.append(hxString.charAt(1));
								}
								file2hexRow1.append("     ");
								file2hexRow2.append("     ");									
								for (byte b : _diffFileRecord) {
									String hxString=String.format("%02x", b);
									file2hexRow1.append(hxString.charAt(0));
									file2hexRow2.append(hxString.charAt(1));
								}
							}

							// For a length difference the caret goes at the shorter length. For
							// example base 80 bytes and diff 82 bytes give 80.
							if (mismatchOff == -1) {
								mismatchOff = _baseFileRecord.length >= _diffFileRecord.length ? _diffFileRecord.length : _baseFileRecord.length;
							}

							// 30 is the 25-character record prefix plus the 5-space separator, so
							// mismatch 7 puts the caret at 37. The padding of mismatchOff+1 makes
							// the row long enough for that position.
							String sizeFormat = "%-" + (mismatchOff+1) + "s";
							int offLoc = mismatchOff + 30;
							diffOffsetRow.append("     ").append(String.format(sizeFormat, " ")).replace(offLoc,offLoc+1,"^");
							// The whole record has been shown, so the next pass must read a new
							// pair.
							diffNextRec = true;
						}
					}
				}
			}
			// Reached when the record limit stops the loop; without differences, control returns
			// to main, which exits 0.
			if (diffFound) exitOut(1);
		}
		catch (Exception err) {
			writeOut("[ERROR] " + err.getMessage());
			exitOut(-1);
		}
		return;
	}
	
	/**
	 * Tests each layout in xfdCondMap, in HashMap order, and returns the first whose conditions
	 * all hold. It falls back to xfdMap.get(0) when none matches or when badRecord is set by a
	 * condition field that runs past the record end; the caller treats the badRecord case as
	 * having no layout.
	 */
	private static Vector<Object> determineRowLayout(byte[] buf) {	
		Iterator<Entry<Vector<Object>,HashMap<Object,Object[]>>> it = xfdCondMap.entrySet().iterator();
		boolean found = false;
		
		while (it.hasNext()) {
			Entry<Vector<Object>,HashMap<Object,Object[]>> keyvalue = it.next();
	    	HashMap<Object,Object[]> condMap = keyvalue.getValue();  			
			Iterator<Entry<Object,Object[]>> condIt = condMap.entrySet().iterator();
			
			found = true;
			while (condIt.hasNext()) {
				Entry<Object,Object[]> keyval = condIt.next();
				if (!checkXFDCondition(buf,keyval)) {
					found = false;
					break;
				}
				if (badRecord) return xfdMap.get(0);
			}
			if (badRecord) return xfdMap.get(0);
			if (found) {
				return keyvalue.getKey();
			}
		}
		return xfdMap.get(0);
	}
	
	/**
	 * Every component of the condition column must fit in the record. For example offset 20 with
	 * length 4 needs at least 24 bytes; a shorter record sets badRecord and the condition counts
	 * as failed.
	 */
	private static boolean checkXFDCondition(byte[] buf,Entry<Object,Object[]> keyval) {
		Object sqlObject = keyval.getKey();
		
		//Verify the record is long enough to hold the XFD conditional field
		for (int i=0;i < ((SqlColumn)sqlObject).getComponentCount();i++) {
			if (((SqlColumn)sqlObject).getOffset(i)+((SqlColumn)sqlObject).getLength(i) > buf.length) {
				writeOut("Record layout XFD Condition byte error: Record #" + recCntr + " length=" +  _baseFileRecord.length + " bytes Field:" + ((SqlColumn)sqlObject).getName() + " Offset:" + ((SqlColumn)sqlObject).getOffset(i) + " Length:" + ((SqlColumn)sqlObject).getLength(i));
				badRecord = true;
				return false;
			}
		}
		
	    // Unpacks the typed operands and operator text stored by main and hands them to the
	    // comparing overload.
	    Object[] objArray = keyval.getValue();
	    Object operand1 = objArray[0];
	    Object operand2 = objArray[1];
	    String cond = (String)objArray[2];
	    return checkXFDCondition(buf,sqlObject,operand1,operand2,cond);
	}
	
	/**
	 * Builds the concrete column list for one record: plain columns are copied, and redefined
	 * group items are expanded according to the record's bytes. useDefaultRedef is reset on each
	 * call.
	 */
	private static Vector<Object> extractRedefines(Vector<Object> layout,byte[] buf, boolean prompt) {
		useDefaultRedef = false;
		
		Vector<Object> newLayout = new Vector<Object>(layout.size());
		Iterator<Object> iter = layout.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof BatchTreeItem) {
				processRedefines((BatchTreeItem)obj,newLayout,buf,prompt);	
			}
			else {
				newLayout.addElement(obj);
			}
		}
		return newLayout;
	}
	
	/**
	 * Climbs to the layout item, then searches its leaves and its groups' leaves, two levels deep,
	 * skipping redefining items. A leaf matches only when the text before '[' equals vname
	 * exactly, so "REC-TYPE" matches "REC-TYPE[0:2]" but not "REC-TYPE-2[2:1]". The comparison is
	 * case-sensitive against the upper-cased tree names, and null is returned when nothing
	 * matches.
	 */
	private static BatchTreeItem getItemInLayout(String vname,BatchTreeItem currItem) {
		while (currItem.getParentItem() != null)
			currItem = currItem.getParentItem();
		
		for (BatchTreeItem itm2 : currItem.getItems()) {

			if (itm2.getItemCount() == 0 && !itm2.getText().contains(REDEFINES_TXT)) {
				//Ensure <varname> is the whole field name, not just a prefix
				if (itm2.getText().startsWith(vname) && itm2.getText().substring(0,itm2.getText().indexOf('[')).equals(vname)) {
					return itm2;
				}
			}
			else if (itm2.getItemCount() > 0 && !itm2.getText().contains(REDEFINES_TXT)) {
				for (BatchTreeItem itm3 : itm2.getItems()) {
					if (itm3.getItemCount()==0 && !itm3.getText().contains(REDEFINES_TXT)) {
						if (itm3.getText().startsWith(vname) && itm3.getText().substring(0,itm3.getText().indexOf('[')).equals(vname)) {
							return itm3;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Follows an underscore index path from the top of the tree; for example "0_3_1" gives child 1
	 * of child 3 of layout 0.
	 */
	private static BatchTreeItem getTreeItemforIndex(String idxStr) {
		String[] idxs = idxStr.split("_");
		int[] idx = new int[idxs.length];

		for (int i = 0; i < idxs.length; i++) {
			idx[i] = Integer.parseInt(idxs[i]);
		}

		BatchTreeItem currItem = XFDTree.getItem(idx[0]); 
		for (int i = 1; i < idx.length; i++) {
			currItem = currItem.getItem(idx[i]);
		}
		
		return currItem;
	}

	/**
	 * Reads two hex digits per byte, so "0A1f" gives {0x0A, 0x1F}. A trailing odd digit is
	 * ignored, an empty string gives an empty array, and a non-hex digit throws
	 * NumberFormatException.
	 */
	private static byte[] getByteVal(String hexValues) {
	    byte[] b = new byte[hexValues.length()/2];
	    for (int i=0;i<b.length;i++) {
	        int index = i * 2;
	        int v = Integer.decode("0x" + hexValues.substring(index, index+2));
	        b[i] = (byte) v;
	    }
	    return b;
	}
	
	/**
	 * Keys are matched case-insensitively, and SQL keys only by suffix, so any connection name in
	 * sql.<name>.user works. Nearly every key keeps its first value. One global slot exists per
	 * suffix, so a second connection's values are ignored.
	 */
	static void setKeyValues(String key, String val) {
		String caseKey = key;
		key = key.toUpperCase();
		if (key.endsWith(".USER")) {
			if (sqluser.isEmpty()) {
				sqluser = val;
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".PASSWORD")) {
			if (sqlpasswd.isEmpty()) {
				sqlpasswd = val;		
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".URL")) {
			if (sqlurl.isEmpty()) {
				sqlurl = val;		
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".DRIVER")) {
			if (sqldriver.isEmpty()) {
				sqldriver = val;		
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".AUTOCOMMIT")) {
			if (sqlautocommit.isEmpty()) {
				// Empty values default to FALSE for autocommit and readonly, and to repeatable for
				// isolation.
				if (val.isEmpty()) val = "FALSE";
				sqlautocommit = val;		
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".ISOLATION")) {
			if (sqlisolation.isEmpty()) {
				if (val.isEmpty()) val = "repeatable";
				sqlisolation = val;
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".CATALOG")) {
			if (sqlcatalog.isEmpty()) {
				sqlcatalog = val;
				System.setProperty(caseKey,val);
			}
		}
		else if(key.endsWith(".READONLY")) {
			if (sqlreadonly.isEmpty()) {
				if (val.isEmpty()) val = "FALSE";
				sqlreadonly = val;
				System.setProperty(caseKey,val);
			}
		}
		else if (key.endsWith("USEEBCDICBINARYCOLUMN")) {
			System.setProperty(caseKey,val);
		}
		else if (key.equals("DCBDB-MODE")) {
			if (dcbDBMode.isEmpty()) {
				dcbDBMode = val;
				isDCBDB = dcbDBMode.equalsIgnoreCase("true");	
			}
		}
		else if (key.equals("DCBDB-DRIVER")) {
			if (dcbDBDriver.isEmpty())
				dcbDBDriver = val;
		}
		else if (key.equals("DCBDB-DRIVER-JAR")) {
			if (dcbDBDriverJar.isEmpty())
				dcbDBDriverJar = val;
		}
		else if (key.equals("DCBDB-URL")) {
			if (dcbDBUrl.isEmpty())
				dcbDBUrl = val;
		}
		else if (key.equals("DCBDB-USER")) {
			if (dcbDBUser.isEmpty())
				dcbDBUser = val;
		}
		else if (key.equals("DCBDB-PASS")) {
			if (dcbDBPass.isEmpty())
				dcbDBPass = val;
		}
		else if (key.equals("DCBDB-TBLEXT")) {
			if (dcbDBTblExt.isEmpty())
				dcbDBTblExt = val;
		}
		else if (key.equals("DIFF-LIMIT")) {
			if (diffRecLimit == -1) {
				try{
					diffRecLimit = Integer.parseInt(val);
				}catch(NumberFormatException err){
					writeOut("[ERROR] Error parsing DIFF-LIMIT :" + val);
					writeOut("[ERROR] Defaulting to 10");
					diffRecLimit = 10;
				}
			}
		}
		else if (key.equals("DIFF-INFO-LEVEL")) {
			if (diffInfoLevel == -1) {
				try{
					diffInfoLevel = Integer.parseInt(val.trim());
				}catch(NumberFormatException err){
					writeOut("[ERROR] Incorrect param specified for DIFF-INFO-LEVEL :" + val);
					diffInfoLevel = 0;
				}
			}
		}
		else if (key.equals("BASEFILE-DSNPATH")) {
			// A "VDB:" value is kept as is and names the dataset by the text after the prefix, for
			// example "VDB:CUST" gives CUST. Other values are kept if absolute, otherwise resolved
			// against profDirLoc and made canonical. The name derived from the last path segment
			// is later replaced by main's DCB search.
			if (baseDsnPath.isEmpty()) {
				if (val.startsWith("VDB:")) {
					baseDsnPath = val;
					baseDsnName = val.substring(4);
				}
				else {
					File ifile = new File(val);
					File resFile;
					if (ifile.isAbsolute()) {
						baseDsnPath = val;
					}
					else {
						resFile = new File(profDirLoc,val);
						try {
							baseDsnPath = resFile.getCanonicalPath();
						} catch (IOException e) {
							e.printStackTrace();
							exitOut(-1);
						}
					}
					
					baseDsnName = baseDsnPath.substring(baseDsnPath.lastIndexOf(File.separatorChar)+1).toUpperCase();
				}
			}
		}
		else if (key.equals("DIFF-DSNPATH")) {
			if (diffDsnPath.isEmpty()) {
				if (val.startsWith("VDB:")) {
					diffDsnPath = val;
				}
				else {
					File ifile = new File(val);
					File resFile;
					if (ifile.isAbsolute()) {
						diffDsnPath = val;
					}
					else {
						resFile = new File(profDirLoc,val);
						try {
							diffDsnPath = resFile.getCanonicalPath();
						} catch (IOException e) {
							e.printStackTrace();
							exitOut(-1);
						}
					}
				}
			}
		}
		else if (key.startsWith("XFD")) {
			if (!xfdKeyValArgs.containsKey(key))
				xfdKeyValArgs.put(key, val);
		}
		else if (key.equals("LOGFILE")) {
			  // The log is written as ISO-8859-1, and PrintWriter truncates an existing file of
			  // that name.
			  if (!val.trim().isEmpty()) {
				  try{  
				   logfile = new PrintWriter(val.trim(), "ISO-8859-1");  
				  }catch(Exception e){
					writeOut("[ERROR] LogFile creation error");
					writeOut(e.getMessage());
					exitOut(-1);
				  }  
			  }
		}
		else {
			// Unknown keys are reported, but the run continues.
			writeOut("[ERROR] Unknown param :" + key + "=" + val);
		}
	}
	
	private static void help() {
		System.out.println("");
		System.out.println("");
		System.out.println("java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.HCdiff ");
		System.out.println("     [help] [warnxfdcharset] [key:value] myfile.prof");
		System.out.println("");
		System.out.println("     help        - Display help Information");
		System.out.println("");
		System.out.println("     warnxfdcharset - If the XFD Charset does not match the load file charset, issue a warning but do not exit");
		System.out.println("                      Default behavior is to exit");
		System.out.println("");
		System.out.println("     key:value   - Override key:value specified in .prof file");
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
		System.out.println("                   DIFF-INFO-LEVEL=0  No diff output. 0 RC indicates files are identical. 1 indicates mismatch");
		System.out.println("                                   1  Basic diff output. Char output"); 
		System.out.println("                                   2  Adv diff output. Char and Hex output"); 
		System.out.println("                   DIFF-LIMIT=n [Max number of differences output. Default is 5 Records]");
		System.out.println("                   LOGFILE=path/to/logfile  [On Windows use \\\\ as file path separator]");
		System.out.println("                   BASEFILE-DSNPATH=\"path/to/input/dataset\" [On Windows use \\\\ as file path separator]");
		System.out.println("                   DIFF-DSNPATH=\"path/to/output/dataset\" [On Windows use \\\\ as file path separator]");
		System.out.println("                   XFD[n]-NAME=value                 -name of xfd xml file created during compilation");
		System.out.println("                     XFD[n]-WHEN[n]-IDXDESC=value  --");
		System.out.println("                                                     |-WHEN conditional information. These may be repeated multiple times for each xfd xml file");
		System.out.println("                     XFD[n]-WHEN[n]-INFO=value     --");
		System.out.println("                   XFDVISIBILITY=value             -XFD field visibility info. Occurs once");
		System.out.println("");
		System.out.println("     myfile.prof - Profile file for Diff");
		System.out.println("");
	}
	
	/**
	 * Parses the XFD file once to read the root charset attribute. The first file fixes
	 * xfdXmlCharset and the EBCDIC flag, which is true only for Cp1047 or "EBCIDIC"; later files
	 * must match it, ignoring case. A parse failure prints the stack trace and returns without
	 * adding layouts. The loader then yields layouts by name, and a name already at the top of the
	 * tree is skipped, so a layout found in two XFD files appears once.
	 */
	private static void populateXFDTree(String filename,boolean validateXFDWhen) {
		File fXmlFile = new File(filename);
		if (!fXmlFile.isAbsolute()) {
			fXmlFile = new File(profDirLoc,filename);
		}
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// External entities are turned off before the builder is created, so the parser does not
		// fetch them.
		try {
			// Do not resolve external entities in the XFD file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			doc.getDocumentElement().normalize();
			
			String charset = doc.getDocumentElement().getAttribute("charset");
			if (charset.isEmpty())
				charset = "";
			
			if (xfdXmlCharset == null) {
				isXfdXmlEbcidic = false;
				xfdXmlCharset = charset;
				if (xfdXmlCharset.equalsIgnoreCase("Cp1047") || xfdXmlCharset.equalsIgnoreCase("EBCIDIC")) {
					isXfdXmlEbcidic = true;
				}
				validateDcbToXfdCharset();
			}
			else if (!xfdXmlCharset.equalsIgnoreCase(charset)) {
				writeOut("[ERROR] Input XFDXml files has mixed charset");
				if (!warnxfdcharset)
					exitOut(-1);
			}
			else 
				validateDcbToXfdCharset();
		} catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} 
		
		try {
			LinkedHashMap<String,LinkedHashMap<String,Object>> layoutsMap = XmlDatasetLoader.XmlToFileTableExt(fXmlFile.getPath());

			Set<Entry<String,LinkedHashMap<String,Object>>> layoutsEntrySet = layoutsMap.entrySet();
			Iterator<Entry<String,LinkedHashMap<String,Object>>> layoutsIter = layoutsEntrySet.iterator();

			boolean ignore = false;
			while (layoutsIter.hasNext()) {
				Map.Entry<String,LinkedHashMap<String,Object>> elementsMap = layoutsIter.next();
				ignore = false;
				for (BatchTreeItem itm : XFDTree.getItems()) {
					if (itm.getText().equals(elementsMap.getKey()))
						ignore = true;
				}

				if (!ignore) {
					BatchTreeItem layoutItem = new BatchTreeItem(XFDTree);
					layoutItem.setText(elementsMap.getKey());

					// layoutLength and whenConds are static scratch state, reset for each layout
					// before the recursion fills them.
					layoutLength = 0;
					whenConds.clear();
					layoutLength=recursiveLoadElements(elementsMap.getValue(),layoutItem,false);

					if (validateXFDWhen)
						validateConditions(layoutItem);

					layoutItem.setChecked(true);
					layoutItem.setData("LEN", layoutLength);
					layoutItem.setData("FILE",filename);
				}
			}
		}
		catch (Exception err) {
			writeOut("[ERROR] populateXFDTree:-");
			err.printStackTrace();
			exitOut(-1);
			return;
		}
	}
	
	//recursive
	private static int recursiveLoadElements(LinkedHashMap<String,Object> elementsMap,BatchTreeItem currItem,boolean isredef) {
		int maxGrpLen = 0;
		int groupLen = 0;
		int fieldLen = 0;

		Set<Entry<String,Object>> elementsEntrySet = elementsMap.entrySet();
		Iterator<Entry<String,Object>> elementsIter = elementsEntrySet.iterator();

		BatchTreeItem lastItem = null;

		while (elementsIter.hasNext()) {
			Map.Entry<String,Object> elementsES = elementsIter.next();
			String[] vals = elementsES.getKey().split(String.valueOf('\u001D'),2);

			if (elementsES.getValue() instanceof SqlColumn) {
				BatchTreeItem sqlColItem = new BatchTreeItem(currItem);
				sqlColItem.setChecked(true);
				sqlColItem.setData(elementsES.getValue());

				try {
					fieldLen = ((SqlColumn)elementsES.getValue()).getLength();
					sqlColItem.setText(1, ((SqlColumn)elementsES.getValue()).getPicString());

					// A redefining leaf is appended to the REDEFINED list of lastItem, the most
					// recent non-redefining sibling.
					if (elementsES.getKey().contains(REDEFINES_TXT)) {
						if (lastItem != null) {
							Object data = lastItem.getData(REDEFINED);
							if (data == null) data = new ArrayList<BatchTreeItem>();
							((ArrayList<BatchTreeItem>)data).add(sqlColItem);
							lastItem.setData(REDEFINED, data);
						}
						sqlColItem.setText(vals[0]);
						if (fieldLen > maxGrpLen) {
							groupLen+= fieldLen - maxGrpLen;
							maxGrpLen = fieldLen;
						}
					} else {
						// The NAME[offset:length] text is what getItemInLayout and getFieldName
						// parse.
						sqlColItem.setText(((SqlColumn)elementsES.getValue()).getName().toUpperCase() + "[" + ((SqlColumn)elementsES.getValue()).getOffset() + ":" + ((SqlColumn)elementsES.getValue()).getLength() + "]");
						lastItem = sqlColItem;
						groupLen+= fieldLen;
						maxGrpLen = fieldLen;
					}
	
					// Condition attributes are kept as XMLATTR and queued for validateConditions.
					if (vals.length == 2) {
						sqlColItem.setData("XMLATTR",vals[1]);
						whenConds.add(sqlColItem);
					}
				}
				catch (Exception err) {
					writeOut("[ERROR] recursiveLoadElements:-");
					err.printStackTrace();
					exitOut(-1);
					return 0;
				}
			}
			else {
				BatchTreeItem newItem = new BatchTreeItem(currItem);
				// A redefining group key is expected to carry attributes after the separator,
				// because vals[1] is read without checking.
				if (elementsES.getKey().contains(REDEFINES_TXT)) {
					newItem.setText(vals[0]);
					newItem.setData("XMLATTR",vals[1]);
					whenConds.add(newItem);
					if (lastItem != null) {
						Object data = lastItem.getData(REDEFINED);
						if (data == null) data = new ArrayList<BatchTreeItem>();
						((ArrayList<BatchTreeItem>)data).add(newItem);
						lastItem.setData(REDEFINED, data);
					}
				} else {
					newItem.setText(elementsES.getKey());
					lastItem = newItem;
					// Resetting the maximum makes the group's full length count. For example a
					// 10-byte group adds 10, and a 12-byte group redefining it then adds only 2.
					maxGrpLen = 0;
				}
				newItem.setChecked(true);
				int currGrpLen = recursiveLoadElements((LinkedHashMap<String,Object>)elementsES.getValue(),newItem,elementsES.getKey().contains(REDEFINES_TXT));
				if (currGrpLen > maxGrpLen) {
					groupLen+= currGrpLen - maxGrpLen;	
					maxGrpLen = currGrpLen;
				}
			}
		}
		return groupLen;
	}

	/**
	 * Takes the text before '[' or before the first space. For example "AMT[10:5]" gives AMT and
	 * "GRP redefines X" gives GRP; otherwise the whole text is returned.
	 */
	private static String getFieldName(BatchTreeItem item) {
		if (item.getText().indexOf('[') != -1)
			return item.getText().substring(0,item.getText().indexOf('['));
		else if (item.getText().indexOf(' ') != -1)
			return item.getText().substring(0,item.getText().indexOf(' '));
		else
			return item.getText();
	}
	
	/**
	 * Depth-first search for the first item whose field name equals varname; null when none
	 * matches.
	 */
	private static BatchTreeItem getXFdVarMatch(BatchTreeItem item, String varname) {
		if (item.getData() != null && varname.equals(getFieldName(item))) {
			return item;
		}

		for (BatchTreeItem subItem : item.getItems()) {
			if (subItem.getItemCount() == 0 && (item.getData() != null && varname.equals(getFieldName(subItem)))) {
				return subItem;
			}
			BatchTreeItem result = getXFdVarMatch(subItem,varname);
			if ( result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * For each queued item the attributes are operator, arg1, arg2 and variable name. A redefining
	 * item tests the named variable, and any other item tests itself. Short operator codes become
	 * CONDITIONS text; for example "EQ" with arg1 "A" gives " IS = TO  [A] ". The arguments are
	 * written through a working copy of the column into buffers of the column's length. An
	 * unmapped variable is reported, and that item is skipped.
	 */
	private static void validateConditions(BatchTreeItem layoutItem) {
		for (BatchTreeItem whenItm : whenConds) {
			String whenattr = (String)whenItm.getData("XMLATTR");
			String[] attrs = whenattr.split(String.valueOf('\u001D'));
			BatchTreeItem varItem = null;
			String desc = "";
			String varname = null;
			Object sqlvar;

			if (whenItm.getText().contains(REDEFINES_TXT)) {
				varname = attrs[3].toUpperCase();

				for (BatchTreeItem itm2 : layoutItem.getItems()) {
					BatchTreeItem result = getXFdVarMatch(itm2, varname);
					if (result != null) {
						varItem = result;
						break;
					}
				}
				if (varItem == null) {
					writeOut("$XFD WHEN [varname]  operator arg1 [arg2]");
					writeOut("Unable to map <varname>:" + varname);
					continue;
				}
				desc = desc + varname;
				sqlvar = varItem.getData();
			}
			else
				sqlvar = whenItm.getData();

			try {
			Object workSql = ((SqlColumn)sqlvar).createWorkingCopy();

			String oper = attrs[0];
			
			if (oper.equalsIgnoreCase("LTEQ")) oper = "IS < OR = TO";
			else if (oper.equalsIgnoreCase("LT"))  oper = "IS < THAN";
			else if (oper.equalsIgnoreCase("EQ"))  oper = "IS = TO";
			else if (oper.equalsIgnoreCase("GTEQ")) oper = "IS > OR = TO";
			else if (oper.equalsIgnoreCase("GT")) oper = "IS > THAN";
			else if (oper.equalsIgnoreCase("BET")) oper = "IS BETWEEN";
			else if (oper.equalsIgnoreCase("!LTEQ")) oper =  "NOT < OR = TO";
			else if (oper.equalsIgnoreCase("!LT")) oper = "NOT < THAN";
			else if (oper.equalsIgnoreCase("!EQ")) oper = "NOT = TO";
			else if (oper.equalsIgnoreCase("!GTEQ")) oper = "NOT > OR = TO";
			else if (oper.equalsIgnoreCase("!GT")) oper = "NOT > THAN";
			else if (oper.equalsIgnoreCase("!BET")) oper = "NOT BETWEEN";
						
			int sqlLen = ((SqlColumn)workSql).getLength();
			byte[] arg1Buf = new byte[sqlLen];
			((SqlColumn)workSql).updateColumn(arg1Buf,0,attrs[1]);

			desc = desc + " " + oper + "  [" + attrs[1] + "] ";

			byte[] arg2Buf = null;
			// Only BETWEEN forms read and store a second argument; otherwise arg2Buf stays null.
			if (oper.contains("BETWEEN")) {
				arg2Buf = new byte[sqlLen];
				((SqlColumn)workSql).updateColumn(arg2Buf,0,attrs[2]);
				desc = desc + " AND [" + attrs[2] + "] ";
			}

			whenItm.setText(2, desc);
			// Same 5-element order as the array main builds from -INFO keys.
			whenItm.setData(XFD_WHEN,new Object[]{workSql,arg1Buf,arg2Buf,oper,varname});
			}
			catch (Exception err) {
				writeOut("[ERROR] validateConditions:-");
				err.printStackTrace();
				exitOut(-1);
				return;
			}
		}
	}
	
	static boolean isXfdXmlEbcidic = false;
	
	/**
	 * Runs only once an XFD charset is known. It is called from populateXFDTree after main has
	 * already set the data file's EBCDIC flag, so the two flags are compared with both in place.
	 */
	private static void validateDcbToXfdCharset() {
		if (xfdXmlCharset != null && isLoadFileEBCIDIC != isXfdXmlEbcidic) {
			writeOut("Data file has a " + (isLoadFileEBCIDIC ? "" : "non-") + "EBCIDIC charset which does not match the charset for the XFD.\nThis may result in incorrect comparison.");
			if (!warnxfdcharset)
				exitOut(-1);
		}
	}
	
	/**
	 * A null operand stays null for the optional second argument. Otherwise the bytes are loaded
	 * into a copy of the column and returned as its typed value, so compareOperands compares
	 * values of the column's own type.
	 */
	private static Object extractDataType(Object obj1, Object sqlObj) {
		if (obj1 == null) return null;		
		try {
			Object sqlWork = ((SqlColumn)sqlObj).createWorkingCopy();
			((SqlColumn)sqlWork).updateColumn((byte[])obj1, 0, (byte[])obj1);
			return ((SqlColumn)sqlWork).getIDataTypeColumn();
		}
		catch (Exception err) {
			writeOut("[ERROR] extractDataType:-");
			err.printStackTrace();
			exitOut(-1);
			return null;
		}
	}
	
	/**
	 * A checked leaf contributes its column. Otherwise the direct children are read: redefining
	 * children are skipped, checked leaves are added, and child groups with redefinitions of their
	 * own are expanded.
	 */
	private static void extractRedefines(BatchTreeItem Item,Vector<Object> newlayout,byte[] buf, boolean prompt) {
		if (Item.getItemCount() == 0 && Item.getChecked())
			newlayout.add(Item.getData());
		else
			for (BatchTreeItem itm : Item.getItems()) {
				if (itm.getText(0).contains(REDEFINES_TXT))
					continue;

				if (itm.getItemCount() == 0 && itm.getChecked()) {	
					newlayout.add(itm.getData());
				}
				if (itm.getItemCount() > 0 && itm.getData(REDEFINED) != null) {
					processRedefines(itm,newlayout,buf,prompt);
				}
			}
	}
	
	/**
	 * With prompt set, the original item is expanded. Otherwise each redefining alternative is
	 * tried in list order, testing its WHEN condition on the variable named in slot 4. The first
	 * that holds is expanded in place of the original, and if none holds the original is used.
	 */
	private static void processRedefines(BatchTreeItem redefinedItem,Vector<Object> newlayout,byte[] buf,boolean prompt) {
		Object data = redefinedItem.getData(REDEFINED);
		if (data != null) {
			ArrayList<BatchTreeItem> redefines = (ArrayList<BatchTreeItem>)data;
			
			if (prompt) {
				extractRedefines(redefinedItem, newlayout, buf, prompt);
			}
			else {
				for (int i=0;i < redefines.size();i++) {
					Object[] condParams = (Object[])redefines.get(i).getData(XFD_WHEN);
					BatchTreeItem condItem = getItemInLayout((String)condParams[4],redefines.get(i));
					if (checkXFDCondition(buf,condItem.getData(),extractDataType(condParams[1], condParams[0]),
							extractDataType(condParams[2], condParams[0]),condParams[3])) {
						extractRedefines(redefines.get(i),newlayout, buf, prompt);
						return;
					}
				}
				extractRedefines(redefinedItem,newlayout, buf, prompt);
			}
		}
	}
	
	/**
	 * compare1 is the sign of the field value against arg1. For example BETWEEN 1 and 9 with a
	 * field of 5 gives compare1 > 0 and compare2 < 0, so it is true; both ends are inclusive. NOT
	 * BETWEEN holds below arg1 or above arg2, and operator text matching no entry returns true.
	 */
	private static boolean checkXFDCondition(byte[] buf,Object sqlObject,Object operand1, Object operand2,Object cond) {
		try {
			((SqlColumn)sqlObject).snagValue(buf,0);
			Object operand0 = ((SqlColumn)sqlObject).getIDataTypeColumn();
			
			int compare1 = compareOperands(operand0,operand1);
	
			if (cond.equals(CONDITIONS.get(0))) {
				if (compare1 <= 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(1))) {
				if (compare1 < 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(2))) {
				if (compare1 == 0) return true;
				else return false;		
			}		
			else if (cond.equals(CONDITIONS.get(3))) {
				if (compare1 >= 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(4))) {
				if (compare1 > 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(5))) {
				int compare2 = compareOperands(operand0,operand2);
				if (compare1 >= 0 && compare2 <= 0) return true;		
				else return false;
			}
			
			if (cond.equals(CONDITIONS.get(6))) {
				if (compare1 > 0) return true;
				else return false;		
			}		
			else if (cond.equals(CONDITIONS.get(7))) {
				if (compare1 >= 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(8))) {
				if (compare1 != 0) return true;
				else return false;		
			}		
			else if (cond.equals(CONDITIONS.get(9))) {
				if (compare1 < 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(10))) {
				if (compare1 <= 0) return true;
				else return false;
			}
			else if (cond.equals(CONDITIONS.get(11))) {
				int compare2 = compareOperands(operand0,operand2);
				if (compare1 < 0 || compare2 > 0) return true;		
				else return false;
			}
			
			return true;
		}
		catch (Exception err) {
			writeOut("[ERROR] checkXFDCondition:");
			err.printStackTrace();
			exitOut(-1);
			return false;
		}
	}
	
	/**
	 * Dispatches on the first operand for Variable and on the second for the other types, and
	 * returns the compare result. Types not listed fall through to 0.
	 */
	private static int compareOperands(Object op0, Object op1) {
		try {
			if (op0 instanceof Variable) {
				return ((Variable)op0).compare((Variable)op1);
			}	
			else if (op1 instanceof BignumType) {
				return ((BignumType)op0).compare((BignumType)op1);
			}
			else if (op1 instanceof Comp1) {
				return ((Comp1)op0).compare((Comp1)op1);
			}
			else if (op1 instanceof Comp2) {
				return ((Comp2)op0).compare((Comp2)op1);
			}
			else if (op1 instanceof Numeric) {
				return ((Numeric)op0).compare((Numeric)op1);
			}
			else new Exception("Unknown dataType encountered during comparison:" + op0.toString());

			return 0;
		}
		catch (Exception err) {
			writeOut("[ERROR] compareOperands:");
			err.printStackTrace();
			exitOut(-1);
			return 0;
		}
	}
	
	/**
	 * Messages always go to standard output and, once LOGFILE opened a log, to the log as well.
	 */
	static void writeOut(String messg) {
		System.out.println(messg);
		if (logfile != null)
			logfile.println(messg);
	}
	
	/**
	 * Can be called at any point, even before the files or the log exist, because of the null
	 * checks. Open files are closed before the process exits with the given code.
	 */
	static void exitOut(int exitCode) {
		if (_baseCOBOLObject != null && _baseCOBOLObject.isOpen()) {
			_baseCOBOLObject.close();
		}
		if (_diffCOBOLObject != null && _diffCOBOLObject.isOpen()) {
			_diffCOBOLObject.close();
		}
		
		if(logfile != null) {
			logfile.close();
		}
		System.exit(exitCode);
	}
}
