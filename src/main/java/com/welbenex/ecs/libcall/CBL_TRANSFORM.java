/*
 * Converts a record's bytes in place between an EBCDIC and an ASCII code page, as a callable
 * program that receives the record, an error variable and NAME(value) options. Without an XFDXML
 * option it walks the caller's Variable tree field by field. With one, it loads column layouts
 * from that file, picks a layout and any redefinition alternatives by evaluating WHEN conditions
 * on the raw bytes, and converts each chosen column. Character fields go through a 256-entry byte
 * table built from the codepageconversions.txt resource. Signed display fields have their sign
 * byte swapped through a fixed pair table and the rest translated. The byte table and parsed
 * layouts persist in the instance between calls and are rebuilt only when the charsets or the
 * layout file name change.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.SqlColumn;
import com.welbenex.ecs.isamsql.XmlDatasetLoader;
import com.welbenex.ecs.util.BatchTree;
import com.welbenex.ecs.util.BatchTreeItem;
import com.welbenex.ecs.util.Transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements the callable-program interface; reusing one instance across calls keeps the cached
 * translation table, conversion blocks and layouts, while callGiving(param) resets the per-call
 * options.
 */
public class CBL_TRANSFORM implements
        ICallableProgramGiving {

	/**
	 * Raised for parameter and layout problems; callGiving(param) catches it, copies its message
	 * into the error variable and returns status 2.
	 */
	class TransformException extends Exception {  
		private static final long serialVersionUID = 1L;
		String errMessg;
		
		TransformException( String err) { errMessg =  err;}
		
		public String getMessage() {return errMessg;}
	}	
	
	/**
	 * 1 means EBCDIC to ASCII (the default and the CONV(EBC2ASC) value), 2 means ASCII to EBCDIC;
	 * translateSigned receives true for isAsc2Ebc whenever this is not 1.
	 */
	int signedTransform = 1;
	String inCharset = "IBM1047";
	String outCharset = "ISO-8859-1";	
	/**
	 * Charset names the current input2outputByteMap was built for; an empty value forces
	 * beginTransformation to rebuild the table on the next call.
	 */
	String prevInCharset = "";
	String prevOutCharset = "";
	String xfdFileName = "";
	/**
	 * Trimmed name of the layout file whose parsed layouts are held in XFDTree, xfdMap and the
	 * related maps.
	 */
	String prevXFDFileName ="";
	/**
	 * Returned to the caller as a Variable: 0 for success or empty input, 2 for a parameter or
	 * transform error, 1 for any other exception.
	 */
	int statusCode = 0;
	/**
	 * Working copy of the input record; every translation writes into this array, which is then
	 * written back with inputVar.setString.
	 */
	byte[] inBytes;
	
	Variable errVar;
	Variable inputVar;

	/**
	 * Next byte offset transformData expects a leaf to start at; after the walk it must equal the
	 * input length, otherwise a field is reported missing.
	 */
	int offsetPos = 0;
		
	/**
	 * Type names translated as plain characters by transformField, with no sign handling.
	 */
	ArrayList<String> TypeA =
		new ArrayList<String>(Arrays.asList("NATIONAL","NATIONAL_EDITED","ALPHABETIC",
				"ALPHANUMERIC","ALPHANUMERIC_EDITED","NUMERIC_EDITED"));
	
	boolean xfdAvail=false;
	
	/**
	 * Static, so shared by every instance; callGiving(param) resets them whenever the layout file
	 * name changes.
	 */
	static boolean hasMultipleLayouts = false;
	static boolean hasSingleLayout = false;
	static boolean hasNoLayouts = false;
	
	/**
	 * One top-level item per layout; below it, group and column items whose data is the SqlColumn,
	 * with REDEFINED and COND entries attached where redefinitions or WHEN conditions exist.
	 */
	BatchTree XFDTree = new BatchTree(3);
	
	String REDEFINED = "REDEFINED";
	String XFD_WHEN = "COND";
	/**
	 * Element keys and item texts containing this marker are redefinitions; several loops skip
	 * them so redefining entries are reached only through the item they redefine.
	 */
	String REDEFINES_TXT = " redefines ";
	
	boolean badRecord=false;
	boolean useDefaultRedef=false;
	
	/**
	 * Operator texts that validateConditions produces and checkXFDCondition tests by index, so the
	 * order of these twelve entries must stay fixed.
	 */
	static ArrayList<String> CONDITIONS =
			new ArrayList<String>(Arrays.asList("IS < OR = TO",
					                            "IS < THAN",
					                            "IS = TO",
					                            "IS > OR = TO",
					                            "IS > THAN",
					                            "IS BETWEEN",
					                            "NOT < OR = TO",
					                            "NOT < THAN",
					                            "NOT = TO",
					                            "NOT > OR = TO",
					                            "NOT > THAN",
					                            "NOT BETWEEN"));
	/**
	 * Index-aligned with CONDITIONS, with each NOT form written as its positive equivalent; for
	 * example index 6, NOT < OR = TO, pairs with " > ".
	 */
	static ArrayList<String> SQLCONDITIONS =
			new ArrayList<String>(Arrays.asList(" <= "," < "," = "," >= "," > "," BETWEEN "," > "," >= "," != "," < ",
					                            " <= ", " NOT BETWEEN "));
	
			
	/**
	 * Items carrying a WHEN attribute, collected while one layout is loaded and validated; cleared
	 * before each layout.
	 */
	private ArrayList<BatchTreeItem> whenConds = new ArrayList<BatchTreeItem>();

	/**
	 * Columns chosen for the current record, after layout selection and redefinition resolution.
	 */
	Vector<Object> xfdRowLayout;
	
	/**
	 * Per-column cache of {kind, offset, length}, or null when the column is left untouched; kind
	 * 1 is SQL type A or B, 2 a leading sign, 3 a trailing sign, 4 charset only. Cleared only when
	 * the layout file changes.
	 */
	Map<Object,Integer[]> sqlTranslateMap = new HashMap<Object,Integer[]>(50);

	/**
	 * Maps a layout's column vector to its selector conditions, each column mapped to {first
	 * operand, second operand or null, operator text, variable name}.
	 */
	HashMap<Vector<Object>,HashMap<Object,Object[]>> xfdCondMap = new HashMap<Vector<Object>,HashMap<Object,Object[]>>();
	
	/**
	 * One column vector per layout, in tree order; index 0 is the fallback when no selector
	 * matches.
	 */
	Vector<Vector<Object>> xfdMap = new Vector<Vector<Object>>();
	
	/**
	 * Blocks of trimmed lines from codepageconversions.txt, each starting at a UCS-4 line; loaded
	 * once and then reused for every charset pair.
	 */
	ArrayList<ArrayList<String>> blockMaster = new ArrayList<ArrayList<String>>(255);
	
	/**
	 * Each entry sits between a space and a comma, so looking up " 37," matches that entry alone
	 * and not the tail of " 1037,".
	 */
	String ebcidicCodeSets = " 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 1140, 37-2, 38, 39, 40, 251, 252, 254, 256, 257, 258, 259, 260, 264, 273, 1141, 274, 275, 276, 277, 1142, 278, 1143, 279, 280, 1144, 281, 282, 283, 284, 1145, 285, 1146, 286, 287, 288, 289, 290, 293, 297, 1147, 298, 300, 310, 320, 321, 322, 330, 351, 352, 353, 355, 357, 358, 359, 360, 361, 363, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 410, 420, 16804, 421, 423, 424, 8616, 12712, 425, 435, 500, 1148, 803, 829, 833, 834, 835, 836, 837, 838, 838, 839, 870, 1110, 1153, 871, 1149, 875, 4971, 9067, 880, 881, 882, 883, 884, 885, 886, 887, 888, 889, 890, 892, 893, 905, 918, 924, 930, 1390, 931, 933, 1364, 935, 1388, 937, 1371, 939, 1399, 1001, 1002, 1003, 1005, 1007, 1024, 1025, 1154, 1026, 1155, 1027, 1028, 1030, 1031, 1032, 1033, 1037, 1047, 1068, 1069, 1070, 1071, 1073, 1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1087, 1091, 1097, 1112, 1156, 1113, 1122, 1157, 1123, 1158, 1130, 1164, 1132, 1136, 1137, 1150, 1151, 1152, 1159, 1165, 1166, 1278, 1279, 1303, 1364, 1376, 1377, JEF, KEIS,";
		
	/**
	 * Twenty rows; column 0 is the ASCII-side byte and column 1 the EBCDIC-side byte;
	 * translateSigned looks up only the sign byte of a signed field here.
	 */
	byte [][] signedAscToEbcMap = 
		{ {(byte)0x30,(byte)0xC0},
		  {(byte)0x31,(byte)0xC1},
		  {(byte)0x32,(byte)0xC2},
		  {(byte)0x33,(byte)0xC3},
		  {(byte)0x34,(byte)0xC4},
		  {(byte)0x35,(byte)0xC5},
		  {(byte)0x36,(byte)0xC6},
		  {(byte)0x37,(byte)0xC7},
		  {(byte)0x38,(byte)0xC8},
		  {(byte)0x39,(byte)0xC9},
		  
		  {(byte)0x70,(byte)0xD0},
		  {(byte)0x71,(byte)0xD1},
		  {(byte)0x72,(byte)0xD2},
		  {(byte)0x73,(byte)0xD3},
		  {(byte)0x74,(byte)0xD4},
		  {(byte)0x75,(byte)0xD5},
		  {(byte)0x76,(byte)0xD6},
		  {(byte)0x77,(byte)0xD7},
		  {(byte)0x78,(byte)0xD8},
		  {(byte)0x79,(byte)0xD9} };
	
	/**
	 * Indexed by the unsigned input byte, giving the output byte; filled by setupTranslateTables.
	 */
	byte[] input2outputByteMap =  new byte[256];
	
	/**
	 * True for layouts holding at least one redefined item, which must be resolved per record by
	 * extractRedefines.
	 */
	Map<Vector<Object>,Boolean> layoutRedefMap = new HashMap<Vector<Object>,Boolean>(5);

	public CBL_TRANSFORM() {
	}

	/**
	 * The parameterless form does no work and returns status 2, the same value as a parameter
	 * error.
	 */
	public Object callGiving() {
		return new Variable(String.valueOf(2));
	}

	public void call() {
	}
	
	/**
	 * Diagnostic dump to standard error of a variable's length and position, then of its child
	 * subtree.
	 */
	public void debugVarInfo(Variable var) {
		Variable child = var.getChild();
		System.err.println(var.getLength()+" :"+var.getRecordPosition());
		if (child != null)
			OutputVarInfo(child);
	}
	
	/**
	 * Prints one line of type and position details per variable, recursing into the child first
	 * and then the sibling, so a whole subtree is listed in depth-first order.
	 */
	public void OutputVarInfo(Variable var) {
		System.err.print((var instanceof DisplayP)+ "   ");
		System.err.print(var.getClassName() + " StorageClass:");
		System.err.print(var.getStorageClass() + " Name:");
		System.err.print(var.getName() + " SignPosition:");
		System.err.print(var.getSignPosition() + " Type:");
		System.err.print(var.getType() + " TypeName:");
		System.err.print(var.getTypeName() + " TypeNumber:");
		System.err.print(var.getTypeNumber() + " Offset:");
		System.err.print(var.getRecordPosition() + " length:");
		System.err.println(var.getLength());
		if (var.getChild() != null)
			OutputVarInfo(var.getChild());
		if (var.getSibling() != null)
			OutputVarInfo(var.getSibling());
	}

	/**
	 * Expects the record variable at index 0 and the error variable at index 1, with options from
	 * index 2. The record is translated in place and the status is returned as a Variable.
	 */
	public Object callGiving(parameterList param) {

		// Options are reset on every call so one call's settings never carry over, while caches
		// built from them persist.
		signedTransform = 1;
		inCharset = "IBM1047";
		outCharset = "ISO-8859-1";
		xfdFileName = "";
		statusCode = 0;
		offsetPos = 0;
		
		try {

			if (param.getLength() > 1) {

				inputVar = param.getVariable(0);
				errVar = param.getVariable(1);
				inBytes = inputVar.getBytes();
				
				// Empty input is a success with status 0; the error variable is not touched.
				if (inBytes == null || inBytes.length == 0)
					return new Variable(String.valueOf(0));
				
				for (int i = 2; i < param.getLength(); i++) {
					// Splitting on parentheses turns CONV(ASC2EBC) into CONV and ASC2EBC; anything
					// not giving exactly two parts, such as a missing parenthesis or nested ones,
					// is rejected.
					String paramValue[] = param.getString(i).split("\\(|\\)");
					if (paramValue.length != 2)
							throw new TransformException("Invalid param:" + param.getString(i));
					switch (paramValue[0].toUpperCase()) {
					case "CONV":
						if (paramValue[1].equalsIgnoreCase("EBC2ASC"))
							signedTransform = 1;
						else if (paramValue[1].equalsIgnoreCase("ASC2EBC"))
							signedTransform = 2;
						else
							throw new TransformException("Invalid param:" + param.getString(i));
						break;
					case "FROMCHAR":
						inCharset = paramValue[1];
						break;
					case "TOCHAR":
						outCharset = paramValue[1];
						break;
						
					case "XFDXML":
						xfdFileName = paramValue[1];
						break;
					default:
						throw new TransformException("Unknown param:" + param.getString(i));
					}
				}
				
				// Layouts are reparsed only when the file name differs from the cached one;
				// otherwise the vectors built below are reused.
				if (!prevXFDFileName.equals(xfdFileName)) {

					XFDTree.clear();
					xfdRowLayout = null;
					xfdMap.clear(); 
					xfdCondMap.clear();
					hasMultipleLayouts = false;
					hasSingleLayout = false;
					hasNoLayouts = true;
					xfdAvail=false;
					layoutRedefMap.clear();
					sqlTranslateMap.clear();
			
					// An empty name leaves the layout structures cleared, so beginTransformation
					// falls back to walking the Variable tree.
					if (!xfdFileName.trim().isEmpty())
						populateXFDTree(xfdFileName);
					
					prevXFDFileName = xfdFileName.trim();
					
					if (XFDTree.getItemCount() > 0) {

						hasNoLayouts = false;
						
						// Builds one column vector per layout from the direct children of its
						// top-level item.
						for ( BatchTreeItem item : XFDTree.getItems()  )	{

							Vector<Object> xfdCols = new Vector<Object>();
							boolean hasRedef=false;
							
							HashMap<Object,Object[]> condMap = new HashMap<Object,Object[]>();
									
							for ( BatchTreeItem subItem : item.getItems() ) {
							
							//redefining entries are reached through the item they redefine
								if( !subItem.getText(0).contains(REDEFINES_TXT) ) {							
									// A redefined item is kept as the tree item itself, not its
									// column, so extractRedefines can choose the alternative that
									// fits each record.
									if (subItem.getData(REDEFINED) != null) {
										hasRedef = true;
										xfdCols.add(subItem);
									}
									else  {
										if (subItem.getChecked() )
											xfdCols.add(subItem.getData());
										// A WHEN on a plain column makes it a layout selector; the
										// stored byte operands are turned into typed values once
										// here instead of on every record.
										if ( subItem.getData(XFD_WHEN)!=null && !subItem.getText(0).contains(REDEFINES_TXT)) {
											Object []	condParams = (Object[])subItem.getData(XFD_WHEN);
											condMap.put(subItem.getData(), 
													new Object[] {
														extractDataType(condParams[1],condParams[0]),
														extractDataType(condParams[2],condParams[0]),
														condParams[3],
														condParams[4]
													});
										}
									}
								}
							}
							
							// Layouts without selectors are absent from xfdCondMap and are reached
							// only as the index 0 fallback.
							if (condMap.size() > 0) 
								xfdCondMap.put(xfdCols, condMap);
								
							xfdMap.add(xfdCols);
							
							// Records whether this layout needs per-record redefinition
							// resolution; the vector is the key, so the lookup in
							// beginTransformation uses the same object.
							if (hasRedef)
								layoutRedefMap.put(xfdCols, true);
							else 
								layoutRedefMap.put(xfdCols, false);

						}
						
						hasMultipleLayouts = true;
						xfdAvail=true;
					}
				}

				beginTransformation();

				inputVar.setString(inBytes);

			} else {
				errVar.setString("Incorrect # of  params");
				statusCode = 2;
			}
		} catch (TransformException err) {				
			errVar.setString(err.getMessage());					
			statusCode = 2;
		} catch (Exception e) {
			errVar.setString("Unexpected Error: " + e.getMessage());
			statusCode = 1;
			e.printStackTrace();
		}

		// The status is also returned after a caught error, once the message has been written to
		// the error variable.
		return new Variable(String.valueOf(statusCode));
	}

	/**
	 * Runs the same conversion and discards the returned status.
	 */
	public void call(parameterList param) {
		callGiving (param);
	}

	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}

	/**
	 * Rebuilds the byte table if needed, then converts inBytes either column by column from the
	 * chosen layout or by walking the Variable tree, and finally writes inBytes back into the
	 * input variable.
	 */
	private void beginTransformation() throws Exception {
		
		// The table is rebuilt on the first call or when either charset name changes, compared
		// without case.
		if (blockMaster.size() <= 0 || !inCharset.equalsIgnoreCase(prevInCharset) ||
					  							!outCharset.equalsIgnoreCase(prevOutCharset)) {
			prevInCharset=inCharset;
			prevOutCharset=outCharset;
			try {
				setupTranslateTables();
			} catch (Exception e) {
				// Clearing the remembered input charset makes the next call retry the build
				// instead of using a partly filled table.
				prevInCharset = "";
				throw e;
			}
		}
		
		try {
			badRecord=false;
			
			if (xfdAvail) {
				
				// With a single layout no selector is evaluated; with several, the first layout
				// whose conditions all hold is used.
				Vector<Object> layout = xfdMap.size() == 1 ? xfdMap.get(0) : determineRowLayout(inBytes);	

				if (badRecord) 
					return;

				if (layout == null)
					throw new TransformException("Unable to map layout to input data");
				
				if(layoutRedefMap.get(layout).booleanValue())
					xfdRowLayout=extractRedefines(layout,inBytes,false);	
				else
					xfdRowLayout=layout;
					
				Integer[] convInfo = null;				
				for ( Object col : xfdRowLayout) {

					// Conversion details are computed once per column and cached, so later records
					// only look them up.
					if ( !sqlTranslateMap.containsKey(col) ) {
												
						if ( ((SqlColumn)col).getSqlType().equals("A") || ((SqlColumn)col).getSqlType().equals("B") ) {
							convInfo = new Integer[3];												
							convInfo[0]=1; //set to transform
							convInfo[1] = ((SqlColumn)col).getOffset(); 
							convInfo[2] = ((SqlColumn)col).getLength();
						}
						else {
						
							Object datatype = ((SqlColumn)col).getIDataTypeColumn();
							int dtype = 0; //default to 0 in cases where we don't recognize it as something we support for transforms
							if (datatype instanceof  DisplayP)
								dtype = ((DisplayP)datatype).getArgumentType();
							else if (datatype instanceof Display)
								dtype = ((Display)datatype).getArgumentType();
							else if ( datatype instanceof DisplayA)
								dtype = ((DisplayA)datatype).getArgumentType();
							else if ( datatype instanceof DisplayH)
								dtype = ((DisplayH)datatype).getArgumentType();
							else if ( datatype instanceof DisplayMVS)
								dtype = ((DisplayMVS)datatype).getArgumentType();
							
							if (dtype != 0) {							
								convInfo= new Integer[3];
								// Argument type 5 becomes kind 2 (leading sign) and 3 becomes kind
								// 3 (trailing sign); other recognised display types only get
								// charset translation.
								if (dtype == 5 || dtype == 3) convInfo[0]= dtype==5 ? 2 : 3;
								else convInfo[0]=4; //unsigned display, charset transform only
								
								convInfo[1] = ((SqlColumn)col).getOffset();
								convInfo[2] = ((SqlColumn)col).getLength();
							}	
							else convInfo = null;
						}
						
						sqlTranslateMap.put(col, convInfo);
					}
					else
						convInfo = sqlTranslateMap.get(col);
					
					// Columns without conversion details, or ones reaching past the record end,
					// are skipped; for example offset 90 with length 20 on a 100-byte record.
					if (convInfo == null ||  (convInfo[1]+convInfo[2] > inBytes.length)) continue;

					if (convInfo[0] == 1 || convInfo[0] == 4 || signedTransform == 0) 
						translateCharset(inBytes,convInfo[1],convInfo[2]);
					else if (convInfo[0] == 2 || convInfo[0] == 3) 
						translateSigned(inBytes,convInfo[0] ==2,convInfo[1],convInfo[2],signedTransform != 1);
					
				}
			
				if (badRecord) 
					return;
			}
			else {				
				// Without a layout file the caller's own field definitions drive the conversion,
				// starting from offset 0.
				transformData(inputVar);
				if (offsetPos != inputVar.getLength())
					throw new TransformException("Missing field (offset:" +offsetPos+":"+
								(inputVar.getLength()-offsetPos)+") Use compiler option -opt:keepunusedvars ");
			}

			
			inputVar.setString(inBytes);
			
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Depth-first walk: redefinitions are skipped, leaves are checked for contiguity and
	 * translated, groups recurse into their children and then account for repeated occurrences.
	 * Siblings are followed except for the top input variable.
	 */
	public void transformData(Variable var) throws Exception {
		
		// Skipping redefinitions keeps shared bytes from being translated once for each view of
		// them.
		if (var.isFlagRedefines() ) {
			if (!var.equals(inputVar) && var.getSibling() != null)
				transformData(var.getSibling());
		}
		else if (var.getChild() == null) {
			// A leaf that does not fit in the record is not translated, and its siblings are not
			// visited.
			if (var.getRecordPosition() + var.getLength() <= inBytes.length) {
				if (var.getRecordPosition() != offsetPos)
					throw new TransformException("Missing field ("+offsetPos+":"+(var.getRecordPosition()-offsetPos)+")Use compiler option -opt:keepunusedvars");		
				// For example a leaf at offset 0 with length 4 and max index 3 moves offsetPos to
				// 12.
				offsetPos += var.getLength() * var.getMaxIndex();
				transformField(var);
				if (!var.equals(inputVar) && var.getSibling() != null)
					transformData(var.getSibling());
			}	
		} else {
			transformData(var.getChild());
			// The children have already advanced offsetPos across one occurrence, so the remaining
			// ones are added here: a 10-byte group occurring 3 times at offset 0 ends at 10 + 20 =
			// 30.
			if (var.getMaxIndex() > 1)
				offsetPos += var.getLength()*(var.getMaxIndex()-1);
			if (!var.equals(inputVar) && var.getSibling() != null)
				transformData(var.getSibling());
		}
		
	}

	/**
	 * Names in TypeA get plain byte translation; otherwise the display class decides: types 5 and
	 * 3 go through sign handling, other nonzero types through byte translation, and type 0 leaves
	 * the bytes unchanged.
	 */
	public void transformField(Variable var) {
	
		if (TypeA.contains(var.getTypeName())) 
			translateCharset(inBytes,var.getRecordPosition(),var.getLength());
		else {
			
			int dtype = 0; //default to 0 in cases where we don't recognize it as something we support for transforms
			if (var instanceof  DisplayP)
				dtype = ((DisplayP)var).getArgumentType();
			else if (var instanceof Display)
				dtype = ((Display)var).getArgumentType();
			else if ( var instanceof DisplayA)
				dtype = ((DisplayA)var).getArgumentType();
			else if ( var instanceof DisplayH)
				dtype = ((DisplayH)var).getArgumentType();
			else if ( var instanceof DisplayMVS)
				dtype = ((DisplayMVS)var).getArgumentType();		
			
			if (dtype != 0) {
				if (dtype == 5 || dtype == 3)
					translateSigned(inBytes,dtype == 5,var.getRecordPosition(),var.getLength(),signedTransform != 1);
				else
					translateCharset(inBytes,var.getRecordPosition(),var.getLength());
			}
		}
	}
	
	/**
	 * Builds input2outputByteMap: for every output byte 00 to FF, finds the block in the
	 * conversion file that names that byte for the output charset, reads from the same block the
	 * byte the input charset uses, and then inverts the pairs into a table indexed by input byte.
	 */
	private void setupTranslateTables() throws  Exception {

	        String transformFileCharsetHexMap = // Hex representation of all output charset chars 0x00 - 0xFF, in order from 0x00 to 0xFF
	            "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";

	        String loadFileCharsetHexMap = "";
	        
			// The name is reduced to a bare number before lookup, so IBM1047, IBM-1047 and CP1047
			// all become 1047 and IBM-037 becomes 37; names such as ISO-8859-1 are not in the list
			// and count as ASCII.
			boolean isInEBCIDIC = ebcidicCodeSets.contains(" " + inCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","").replaceFirst("^0+(?=\\d)","") + ",");
			
			// EBCDIC names are rewritten as five digits, so IBM1047 becomes 01047, matching how
			// the conversion lines are searched below; other names are only uppercased.
			if (isInEBCIDIC)
				inCharset = String.format("%05d",Integer.parseInt(inCharset.replaceAll("[^\\d.]", "")));
			else
				inCharset = inCharset.toUpperCase();
			
			boolean isOutEBCIDIC = ebcidicCodeSets.contains(" " + outCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)","").replaceFirst("^0+(?=\\d)","") + ",");
 
    		if (isOutEBCIDIC)
     			outCharset = String.format("%05d",Integer.parseInt(outCharset.replaceAll("[^\\d.]", "")));
    		else
    			outCharset = outCharset.toUpperCase();
		
			try {

				String line = null;
				ArrayList<String> blockInfoBuild= new ArrayList<String>(10);
				StringBuilder loadFileSB = new StringBuilder(256);
				
				// The resource is read only once; later rebuilds search the blocks already in
				// memory.
				if (blockMaster.size() == 0) { 

					InputStream in = Transform.class.getResourceAsStream("codepageconversions.txt");
			        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));   

		            for (;;) {
		                line = bufferedReader.readLine(); 
		                // A UCS-4 line or end of file closes the current block; lines beginning
		                // with # are dropped.
		                if (line != null && !line.startsWith("UCS-4") ) {
		                	if( line.startsWith("#") ) continue;
		                }
		                else {

		                	if (blockInfoBuild.size() > 0) {
		                		blockMaster.add(blockInfoBuild);
		                		blockInfoBuild= new ArrayList<String>(10);
		                	}	                	
		                	if (line == null) {
		                		bufferedReader.close();
		                		break;
		                	}
		                }
                		// The UCS-4 line that closed the previous block is stored as the first
                		// entry of the new one.
                		blockInfoBuild.add(line.trim());
		            }
				}
				
				//iterate through all permutations of hex 00-FF to lookup the corresponding bytes to load and add to map
	            for ( int i =0; i < 512; i+=2 ) {
	            	
            		// Across EBCDIC and ASCII, byte FF maps to FF directly without a lookup.
            		if (isOutEBCIDIC != isInEBCIDIC && i == 510 && transformFileCharsetHexMap.substring(i,i+2).equals("FF")) {
            			loadFileSB.append("FF");
            			continue;
            		}
            		
            		//Find codepage that corresponds to specified charset for selected output char
	            	String scan = (isOutEBCIDIC ? "EBCDIC " : "ASCII ") + (transformFileCharsetHexMap.substring(i,i+2)) + ":";

					ArrayList<String> blockAllMatch = null;
					ArrayList<String> blockExactMatch = null;
					
	            	// A line naming the output charset ends the search at once; a generic all
	            	// EBCDIC or all ASCII line is only remembered, and a later block can replace
	            	// it.
	            	for ( ArrayList<String> blockInfo : blockMaster ) {
	            		
	            		for (String blockStr : blockInfo) {
	            		
	            			if( !blockStr.startsWith(scan) ) continue; 
	            			
	            			if (blockStr.contains(isOutEBCIDIC ? ": all EBCDIC" : ": all ASCII") )  {
	            				blockAllMatch = blockInfo;
	            				break;
	            			}
	            			
	            			if (blockStr.contains(outCharset + " ") || blockStr.endsWith(outCharset) ) {
	            				blockExactMatch = blockInfo;
	            				break;
	            			}
	            		}
	            		
	            		if ( blockExactMatch != null ) break;		    	
	            	}
		            
	            	if ( blockExactMatch == null && blockAllMatch == null)
	            		throw new TransformException("Codepage match not found:\nOutput Charset:" + outCharset + "\nchar: 0x" + transformFileCharsetHexMap.substring(i,i+2));
					
	            	if (blockExactMatch == null)
	            		blockExactMatch = blockAllMatch;
	            	
		            //Find codepage that corresponds to bytes to load using specified output codepage
	            	scan = (isInEBCIDIC ? "EBCDIC " : "ASCII ");
	            	  
	            	boolean matchAll = false;
	            	boolean matchExact = false;  
	            	
	            	String[] blockVals;
	            	
	            	String loadCharsetHex = "";
	            	
	            	// Within the chosen block, looks for the input side's line, either naming the
	            	// input charset or marked as generic.
	            	for (String blockStr : blockExactMatch) {
	            		
	            		if(!blockStr.startsWith(scan) ) continue;
	            		
	            		if ( !(blockStr.contains((isInEBCIDIC ? ": all EBCDIC" : ": all ASCII")) ||
	            			  blockStr.contains(inCharset + " ") || blockStr.endsWith(inCharset)) )
	            			continue;
	            			
	            			// Splitting on spaces and colons leaves the hex byte as element 1,
	            			// just after the EBCDIC or ASCII prefix.
	            			blockVals = blockStr.split(" |:");
    	   
	            			if ( blockVals.length < 3 ) 
	            				throw new TransformException("Output Data extraction Error\nInput Charset:" + inCharset + 
	            											 "\nchar: 0x" + transformFileCharsetHexMap.substring(i,i+2) + 
	            											 "\nOutput Charset:" + outCharset);
	            			
	            			// A line naming the input charset wins at once; from generic lines the
	            			// first value found is kept in case no named line follows.
	            			if (!blockStr.contains((isInEBCIDIC ? ": all EBCDIC" : ": all ASCII")) ) {
	            				matchExact = true;
	            				loadCharsetHex = blockVals[1];
	            				break;            		
	            			}
	            			else {
	            				matchAll = true;
	            				if (loadCharsetHex.isEmpty()) loadCharsetHex = blockVals[1];
	            			}
	            	}         	
	            	
	            	if ( !matchAll && !matchExact )
	            		throw new TransformException("No match for data conversion\nInput Charset:" + inCharset + 
     							 "\nchar: 0x" + transformFileCharsetHexMap.substring(i,i+2) +
     							 "\nOutput Charset:" + outCharset);

	            	// Entry i/2 of this string is the input byte that carries the same character
	            	// as output byte i/2.
	            	loadFileSB.append(loadCharsetHex);

	            }
	            
	            loadFileCharsetHexMap = loadFileSB.toString();

			} catch (IOException e) {
				throw e;
			}
	
			// Keyed by input byte; if two output bytes share an input byte, the later pair
			// overwrites the earlier one.
			SortedMap<Integer,Integer> input2outputCharsetIntMap = new TreeMap<Integer,Integer>();
		  
	        //translates hex charset bytes to integers, keyed and sorted by input byte value
	        
	        for (int i = 0; i < transformFileCharsetHexMap.length(); i += 2) {
        	   int inputCharsetIntVal = (Integer.decode("0x"+loadFileCharsetHexMap.substring(i, i+2)).intValue());
        	   int ouputCharsetIntVal = (Integer.decode("0x"+transformFileCharsetHexMap.substring(i,i+2)).intValue());
              
        	   input2outputCharsetIntMap.put(inputCharsetIntVal,ouputCharsetIntVal);
	        }
	        
	        // Indices with no key are not written and keep the value from an earlier build or the
	        // initial zero.
	        int j=0;
	         
	        // Keys come out ascending. If a key skips values, j advances up to it so the entry
	        // lands on its own index.
	        for (Map.Entry<Integer,Integer> i : input2outputCharsetIntMap.entrySet() ) {

	        	while (i.getKey() != j) j++;
	        	input2outputByteMap[j] = (byte)i.getValue().intValue();
	        	j++;
	        	
	        }
	        
	    }
	    
	/**
	 * Tests each layout's selector conditions against buf, all of which must hold, and returns the
	 * first passing layout. Iteration follows HashMap order, so when several layouts pass, which
	 * one wins is not fixed. Falls back to xfdMap index 0.
	 */
	private Vector<Object> determineRowLayout( byte[] buf ) throws Exception {
			
		Iterator<Map.Entry<Vector<Object>,HashMap<Object,Object[]>>> it = xfdCondMap.entrySet().iterator();

		boolean found=false;
		
		while ( it.hasNext() ) {
			Map.Entry<Vector<Object>,HashMap<Object,Object[]>> keyvalue = it.next();
			HashMap<Object,Object[]> condMap = keyvalue.getValue();
			Iterator<Map.Entry<Object,Object[]>> condIt = condMap.entrySet().iterator();
			found=true;
			while ( condIt.hasNext() ) {
				Map.Entry<Object,Object[]> keyval = condIt.next();			
				if ( !checkXFDCondition(buf, keyval) ) {
					found = false;
					break;
				}
				else if (badRecord)
					return (xfdMap.get(0));
			}
			
			if (badRecord)
				return (xfdMap.get(0));
			
			if ( found ) 
				return (keyvalue.getKey());
		}						

		return (xfdMap.get(0));
	}
	
	/**
	 * Rejects the record if any component of the selector column would read past the end of buf,
	 * then evaluates the stored operands and operator against it.
	 */
	private boolean checkXFDCondition( byte [] buf, Map.Entry<Object,Object[]> keyval) throws Exception {

		Object sqlObject = keyval.getKey();
		
		for(int i = 0; i < ((SqlColumn)sqlObject).getComponentCount(); i++ ) {
			if ( ((SqlColumn)sqlObject).getOffset(i) + ((SqlColumn)sqlObject).getLength(i) > buf.length ) {				
				throw new TransformException("Bad Input for Field:" + ((SqlColumn)sqlObject).getName() + 
										" Offset:" + ((SqlColumn)sqlObject).getOffset(i) + 
										" Length:" + ((SqlColumn)sqlObject).getLength(i) );
			}
		}
		
		Object objArray[] = keyval.getValue(); 
		Object operand1 = objArray[0];
		Object operand2 = objArray[1];
		String cond = (String)objArray[2];
		
		return checkXFDCondition(buf, sqlObject, operand1, operand2, cond);							
	}
	
	/**
	 * Loads the column from buf at offset 0 and compares its typed value with the first operand;
	 * BETWEEN forms also compare with the second. An operator text not found in CONDITIONS counts
	 * as true.
	 */
	private boolean checkXFDCondition( byte [] buf, Object sqlObject, Object operand1, Object operand2, Object cond) {
		
		try {
		
				((SqlColumn)sqlObject).snagValue(buf,0);			
				Object operand0 = ((SqlColumn)sqlObject).getIDataTypeColumn();
				int compare1 = compareOperands(operand0,operand1);
				
				if (cond.equals(CONDITIONS.get(0))) {
					if (compare1 <= 0) return true;
					else  return false;
				}
				else if (cond.equals(CONDITIONS.get(1))) {
					if (compare1 < 0)  return true;
					else  return false;
				}
				else if (cond.equals(CONDITIONS.get(2)))  {
					if (compare1 == 0)  return true;
					else return false;
				}
				else if  (cond.equals(CONDITIONS.get(3))) {
					if (compare1 >= 0) return true;
					else return false;
				}
				else if (cond.equals(CONDITIONS.get(4))) {
					if (compare1 > 0) return true;
					else return false;
				}
				else if (cond.equals(CONDITIONS.get(5))) {
					// Inclusive range: with operands 10 and 20, a value of 15 gives compare1 >= 0
					// and compare2 <= 0, so the test holds; 20 itself also passes.
					int compare2 = compareOperands(operand0,operand2);  
					if ((compare1 >= 0) && (compare2 <= 0)) return true;  
					else return false;
				}
				else if (cond.equals(CONDITIONS.get(6))) {
					if ((compare1 > 0)) return true;
					else return false; 
				}
				else if(cond.equals(CONDITIONS.get(7))) {
					if((compare1 >= 0)) return true;
					else return false; 
				}				
				else if(cond.equals(CONDITIONS.get(8)))  {
					if((compare1 != 0))  return true;	
					else   return false;			
				}	 			
				else if(cond.equals(CONDITIONS.get(9))) {
					if((compare1 < 0))  return true;
					else  return false; 
				}	
				else if(cond.equals(CONDITIONS.get(10))) {
					if((compare1 <= 0))  return true;
					else return false;  
				}		
				else if(cond.equals(CONDITIONS.get(11))) {
					int compare2 = compareOperands(operand0,operand2);
					if ((compare1 < 0) || (compare2 > 0)) return true;  
					else return false;
				}
				else
					return true;
		}
		catch (Exception err) {throw err;}
	}
		
	/**
	 * Returns a negative, zero or positive result from the matching type's compare method; both
	 * operands are expected to be the same type, produced from the same column.
	 */
	private int compareOperands(Object op0, Object op1) {
		
		try {  
			//operand types match, so only one arg is checked per type
			if (op0 instanceof Variable)
				return ((Variable)op0).compare((Variable)op1);
			else if ( op1 instanceof BignumType )
				return ((BignumType)op0).compare((BignumType)op1);
			else if (op1 instanceof Comp1)
				return ((Comp1)op0).compare((Comp1)op1);
			else if (op1 instanceof Comp2)
				return ((Comp2)op0).compare((Comp2)op1);
			else if (op1 instanceof  Numeric)
				return ((Numeric)op0).compare((Numeric)op1);
			else {
				new Exception("Unknown dataType encountered during comparison:"+op0.toString());
				return 0; //unknown types compare as equal
			}
					
		} catch (Exception err) {throw err;}
	}
	
	/**
	 * Java bytes are signed, so negative values are shifted into 128 to 255: byte 0xC1 is -63 and
	 * looks up index 193. Translation stops at the end of the array even if off + len goes past
	 * it.
	 */
	private void translateCharset(byte [] inBytes, int off, int len) {
		for (int i=off; (i < inBytes.length && i < off+len); i++)
			inBytes[i] = inBytes[i] < 0 ? input2outputByteMap[256+inBytes[i]] : input2outputByteMap[inBytes[i]];
	}
	
	/**
	 * Swaps the sign byte (first byte when islead, else last) through signedAscToEbcMap in the
	 * direction given by isAsc2Ebc; a byte not in the table stays as it is. The remaining len - 1
	 * bytes go through the charset table.
	 */
	public void translateSigned(byte[]inBytes, boolean islead, int off, int len, boolean isAsc2Ebc) {
		
		byte bb;
		
		if (islead)			
			bb = inBytes[off];
		else
			bb = inBytes[off+len-1];
		
		if (isAsc2Ebc) {
			for (int i=0; i < 0x14; i++) {
				if (bb ==  signedAscToEbcMap[i][0]) {
					bb= signedAscToEbcMap[i][1];
					break;
				}
			}
		} else {
			for (int i=0; i < 0x14; i++) {
				if ( bb ==  signedAscToEbcMap[i][1] ) {
					bb= signedAscToEbcMap[i][0];
					break;
				}
			}
		}
		
		// For a trailing sign, a field at offset 4 of length 5 has its sign at 8 and translates 4
		// to 7; for a leading sign the sign is at 4 and 5 to 8 are translated.
		if (islead) {
			inBytes[off] = bb;
			translateCharset(inBytes, off+1, len-1);
		}
		else {
			inBytes[off+len-1] = bb;
			translateCharset(inBytes, off, len-1);
		}
			
	}
	
	/**
	 * Copies the layout, replacing each redefined tree item with the columns of the alternative
	 * that applies to this record; plain columns are kept in order.
	 */
	private  Vector<Object> extractRedefines(Vector<Object> layout, byte [] buf, boolean prompt) {
				
		useDefaultRedef = false;
		Vector<Object> newLayout = new Vector<Object>(layout.size());
		
		Iterator<Object> iter=layout.iterator();
		  
		while (iter.hasNext()) {
			Object obj = iter.next();
			
			if (obj instanceof BatchTreeItem) {
				processRedefines((BatchTreeItem)obj,newLayout,buf,prompt);
			}
			else
				newLayout.addElement(obj);
		}
		  
		return newLayout;
	}
	  
	/**
	 * Tries each redefinition's WHEN condition in order and uses the first that holds; if none
	 * holds, the columns of the redefined item itself are used. With prompt set, the conditions
	 * are not consulted.
	 */
	private void processRedefines(BatchTreeItem redefinedItem, Vector<Object> newlayout, byte[] buf, boolean prompt) {
			
		Object data= null;
	  
	  	data = redefinedItem.getData(REDEFINED);
	  
	  	if (data != null) {
	  		@SuppressWarnings("unchecked")
	  		ArrayList<BatchTreeItem> redefines =  (ArrayList<BatchTreeItem>)data;
	  		if (prompt) 
	  			extractRedefines(redefinedItem,newlayout,buf,prompt);
	  		else {
	  			for (int i=0; i < redefines.size(); i++) {
	  				Object [] condParams = (Object [])redefines.get(i).getData(XFD_WHEN);  
	  				// Element 4 of the stored condition is the variable named in the WHEN, which
	  				// may lie elsewhere in the layout, so it is found by name.
	  				BatchTreeItem condItem = getItemInLayout((String)condParams[4],redefines.get(i));
	  				if ( checkXFDCondition(buf, condItem.getData(), 
	  						extractDataType(condParams[1],condParams[0]),
	  						extractDataType(condParams[2],condParams[0]),
	  						condParams[3]) ) {
	  					extractRedefines(redefines.get(i),newlayout,buf,prompt);
	  					return;
	  				}
	  			}
	  			extractRedefines(redefinedItem,newlayout,buf,prompt);
	  		}
	  	}
	}
	  
	/**
	 * Adds the item's own column if it is a checked leaf; otherwise adds its checked leaf children
	 * and resolves children that carry redefinitions, skipping the redefining entries themselves.
	 */
	@SuppressWarnings("unchecked")
	private void extractRedefines(BatchTreeItem Item, Vector<Object> newlayout, byte[] buf, boolean prompt) {
	  
	  	if ( Item.getItemCount() == 0 && Item.getChecked()) 
	  		newlayout.add(Item.getData());
	  	else {    
	  		for ( BatchTreeItem itm : Item.getItems() ) {
	  			if ( itm.getText(0).contains(REDEFINES_TXT) ) continue;
		  			if ( itm.getItemCount() == 0 && itm.getChecked()) 
		  				newlayout.add(itm.getData());
		  			if ( itm.getItemCount() > 0 && (itm.getData(REDEFINED) != null) )
		  				processRedefines(itm,newlayout,buf,prompt);	    	  	
		  	}
	  	}
	}
	  
	/**
	 * Searches the top two levels below the layout root for a leaf named vname, then falls back to
	 * a depth-first search of the whole layout. The name is the item text before '[', so the leaf
	 * text must contain '['.
	 */
	private BatchTreeItem getItemInLayout (String vname, BatchTreeItem currItem) {

	  	for (; currItem.getParentItem() != null; currItem = currItem.getParentItem());
	  
	  	for ( BatchTreeItem itm2 : currItem.getItems() ) {
	  		if (itm2.getItemCount() == 0 && (!itm2.getText().contains(REDEFINES_TXT)) ) {		  	
		  		if ( itm2.getText().startsWith(vname) && itm2.getText().substring(0,itm2.getText().indexOf('[')).equals(vname) ) 
		  			return itm2;
		  	}
	  		else if (itm2.getItemCount() > 0 && !itm2.getText().contains(REDEFINES_TXT) ) {
	  			for ( BatchTreeItem itm3 : itm2.getItems() ) {
	  				if (itm3.getItemCount() == 0 && !itm3.getText().contains(REDEFINES_TXT) ) {		  	
	  					if ( itm3.getText().startsWith(vname) && itm3.getText().substring(0,itm3.getText().indexOf('[')).equals(vname) ) 
	  						return itm3;
	  				}
    			}
	  		}
	  	}
	  	for ( BatchTreeItem itm4 : currItem.getItems() ) {
	  		BatchTreeItem result = getXFdVarMatch(itm4, vname);
	  		if (result != null)
	  			return result;
	  	}
	  	return null;
	}
	  
	/**
	 * Builds a typed value of the column's type from stored bytes, using a working copy so the
	 * column itself is unchanged; null, such as the missing second operand of a non-BETWEEN
	 * condition, stays null.
	 */
	private Object extractDataType(Object obj1, Object sqlObj) {

		if (obj1 == null) return null;
		
		try {
			Object sqlWork = ((SqlColumn)sqlObj).createWorkingCopy();  
			((SqlColumn)sqlWork).updateColumn((byte[])obj1, 0, (byte[])obj1);
			return ((SqlColumn)sqlWork).getIDataTypeColumn();
		} catch (Exception err) {throw err;}	
	}
	  
  	/**
  	 * Parses the layout file into an ordered map of layouts and adds one top-level tree item per
  	 * layout whose name is not already present, then validates that layout's WHEN conditions.
  	 */
  	@SuppressWarnings("unchecked")
  	private boolean populateXFDTree(String filename) throws Exception {
  		
	  	try {  
	  		
	  		LinkedHashMap<String,LinkedHashMap<String, Object>> layoutsMap =
	  				XmlDatasetLoader.XmlToFileTableExt( filename );    
	  
	  		Set<Map.Entry<String, LinkedHashMap<String, Object>>> layoutsEntrySet = layoutsMap.entrySet();
	  		Iterator<Map.Entry<String, LinkedHashMap<String, Object>>> layoutsIter = layoutsEntrySet.iterator();

	  		boolean ignore = false;
	  		
	  		while ( layoutsIter.hasNext() ) {

		  		Map.Entry<String, LinkedHashMap<String, Object>> elementsMap = layoutsIter.next();
		  		
		  		ignore = false;
		  		
		  		for ( BatchTreeItem itm : XFDTree.getItems()  )	{  			
			  		if (itm.getText().equals(elementsMap.getKey())) {
			  			ignore = true; 
			  		}  		  			
		  		}

		  		if (ignore) continue;
		  		
		  		BatchTreeItem layoutItem = new BatchTreeItem(XFDTree);
		  		layoutItem.setText(elementsMap.getKey());
		  		
		  		// whenConds holds only the current layout's WHEN items, so conditions never cross
		  		// between layouts.
		  		whenConds.clear();
		  		
		  		recursiveLoadElements(elementsMap.getValue(),layoutItem,false);
		  		
		  		if (!validateConditions(layoutItem))
					 return false;
		  		
		  		layoutItem.setChecked(true);
		  		layoutItem.setData("FILE",filename);
		  		
	  		}

	  		return true;
			
	  	} catch (Exception err) { throw err; }
  	}
  	
  	/**
  	 * Creates tree items for one level of elements, recursing into groups, and links each
  	 * redefinition to the last plain sibling before it. The return value is the level's width,
  	 * with overlapping redefinitions counted once at their widest.
  	 */
  	private int recursiveLoadElements(LinkedHashMap<String, Object> elementsMap, BatchTreeItem currItem, boolean isredef) throws Exception {
  		
  		BatchTreeItem newItem;
  		int currGrpLen;
  		int maxGrpLen = 0;
  		int groupLen = 0;
  		int fieldLen = 0;
  		BatchTreeItem lastItem;
  		
  		Set<Map.Entry<String, Object>> elementsEntrySet = elementsMap.entrySet();
  		Iterator<Map.Entry<String, Object>> elementsIter = elementsEntrySet.iterator();
  		
  		lastItem = null;
  		
  		while ( elementsIter.hasNext() ) {
  			
  			Map.Entry<String, Object> elementsES = elementsIter.next();
  			
  			// A key may carry a WHEN attribute after a 0x1D character; splitting into at most two
  			// parts keeps any further 0x1D characters inside the attribute for validateConditions.
  			String [] vals = elementsES.getKey().split(String.valueOf((char)0x1D),2);
  			  			
  			if ( elementsES.getValue() instanceof SqlColumn)  {
  				
  				BatchTreeItem sqlColItem = new BatchTreeItem(currItem);
  				
  				sqlColItem.setChecked(true);
  				sqlColItem.setData( elementsES.getValue() );

  				try {

  					fieldLen=((SqlColumn)elementsES.getValue()).getLength();
  					sqlColItem.setText(1,((SqlColumn)elementsES.getValue()).getPicString());
  					
  					// A redefining column is attached to the REDEFINED list of the nearest earlier
  					// plain sibling; without one it is only added to the tree.
  					if (elementsES.getKey().contains(REDEFINES_TXT))  {
  						if (lastItem != null) {  						
  							Object data = lastItem.getData(REDEFINED);
	  						if (data == null)
	  							data = new ArrayList<BatchTreeItem>();
	  						((ArrayList<BatchTreeItem>)data).add(sqlColItem);
  							lastItem.setData(REDEFINED,data);
  						}						
  						sqlColItem.setText(vals[0]);
  						//Add difference between maxGrpLen and width of redefinition
  						if ( fieldLen > maxGrpLen) {
  							groupLen += (fieldLen - maxGrpLen);
  	  						maxGrpLen = fieldLen;
  						}
  					}
  					else {
  						sqlColItem.setText(((SqlColumn)elementsES.getValue()).getName().toUpperCase() +"[" + 
  													((SqlColumn)elementsES.getValue()).getOffset() +":" +
  													((SqlColumn)elementsES.getValue()).getLength() + "]");
  						lastItem = sqlColItem;
 						// For example field A of 4 bytes gives width 4, a 6-byte redefinition of A
 						// adds 2 for 6, and a following 3-byte field gives 9.
 						groupLen += fieldLen;
 						maxGrpLen = fieldLen; 						
  					}
  					
  					if ( vals.length == 2 ) {
  						sqlColItem.setData("XMLATTR",vals[1]);
  						whenConds.add(sqlColItem);
  					}
  					
  					
  				} catch (Exception err) { throw err; }
  			
  				continue;
  			}
  			
  			newItem = new BatchTreeItem(currItem);
  		
  			// A redefining group always carries a WHEN attribute here, since vals[1] is read and
  			// the group is queued for validation.
  			if ( elementsES.getKey().contains(REDEFINES_TXT) ) {

  				newItem.setText(vals[0]);
  		  		newItem.setData("XMLATTR",vals[1]);
  		  		whenConds.add(newItem);
  		  		
  		  		if (lastItem != null) {  						
  					Object data = lastItem.getData(REDEFINED);
  					if (data == null)
  						data = new ArrayList<BatchTreeItem>();
  					((ArrayList<BatchTreeItem>)data).add(newItem);
  					lastItem.setData(REDEFINED,data);
  				}
  		  		
  			}
  			else {
  				newItem.setText(elementsES.getKey());
				lastItem = newItem;
				// Starting the widest width at 0 means the whole width of this group is added once
				// its children have been measured.
				maxGrpLen = 0;
  			}
  			
  			newItem.setChecked(true);
  			currGrpLen = recursiveLoadElements((LinkedHashMap<String, Object>) elementsES.getValue(), newItem, elementsES.getKey().contains(REDEFINES_TXT));
  			if ( currGrpLen > maxGrpLen) {
  				groupLen += (currGrpLen - maxGrpLen);
  				maxGrpLen = currGrpLen;
  			}
  		}
  		
	
  		
  		return groupLen;
  	}
  	
	/**
	 * Turns each WHEN attribute into stored condition data: operator text, operand bytes of the
	 * column's length and a readable description in text column 2. Throws if a redefinition names
	 * a variable that cannot be found; otherwise returns true.
	 */
	private boolean validateConditions(BatchTreeItem layoutItem) throws Exception {

		for (BatchTreeItem whenItm: whenConds) {
			
			String whenattr = (String)whenItm.getData("XMLATTR");
			// Parts are the operator code, the first value, the second value for BET forms, and
			// for redefinitions the name of the variable to test.
			String[] attrs = whenattr.split(String.valueOf((char)0x1D));
			BatchTreeItem varItem = null;
			Object sqlvar;
			String desc = "";
			String varname = null;
			
			// A redefinition's condition tests another named variable; a plain item's condition
			// tests its own column.
			if  ( whenItm.getText().contains(REDEFINES_TXT)) {
				
				varname = attrs[3].toUpperCase();
				//get reference to item that is being redefined
					for (BatchTreeItem itm2 : layoutItem.getItems() ) {
						BatchTreeItem result =  getXFdVarMatch(itm2,varname);
						if (result != null) {
							varItem = result;
							break;
						}
					}
				
				if (varItem == null)
					throw new TransformException("$XFD WHEN Unable to map <varname>:" + varname);
					
				desc = desc + varname;
				
				sqlvar = varItem.getData();

			} 
			else
				sqlvar = whenItm.getData();
		
			try {
				
				Object workSql = ((SqlColumn)sqlvar).createWorkingCopy();  				
				String oper = attrs[0];
				
				// A code not in this list is kept as written, and checkXFDCondition later treats
				// such an operator as always true.
				if (oper.equalsIgnoreCase("LTEQ"))  
					oper = CONDITIONS.get(0);
				else if (oper.equalsIgnoreCase("LT"))  
					oper = CONDITIONS.get(1);
				else if (oper.equalsIgnoreCase("EQ"))  
					oper = CONDITIONS.get(2);
				else if (oper.equalsIgnoreCase("GTEQ"))  
					oper = CONDITIONS.get(3);
				else if (oper.equalsIgnoreCase("GT"))  
					oper = CONDITIONS.get(4);
				else if (oper.equalsIgnoreCase("BET"))  
					oper = CONDITIONS.get(5);			
				else if (oper.equalsIgnoreCase("!LTEQ"))  
					oper = CONDITIONS.get(6);
				else if (oper.equalsIgnoreCase("!LT"))  
					oper = CONDITIONS.get(7); 
				else if (oper.equalsIgnoreCase("!EQ"))  
					oper = CONDITIONS.get(8);
				else if (oper.equalsIgnoreCase("!GTEQ"))  
					oper = CONDITIONS.get(9);
				else if (oper.equalsIgnoreCase("!GT"))  
					oper = CONDITIONS.get(10);
				else if (oper.equalsIgnoreCase("!BET"))  
					oper = CONDITIONS.get(11);

				int sqlLen = ((SqlColumn)workSql).getLength();					
				// Operand buffers are sized to the tested column so updateColumn can store the
				// literal in that column's format.
				byte[] arg1Buf = new byte[sqlLen];
			
				((SqlColumn)workSql).updateColumn(arg1Buf,0,attrs[1]);		
				desc = desc + " " + oper + "  [" + attrs[1] + "] ";
			
				byte[] arg2Buf = null;
			
				if (oper.contains("BETWEEN")) {
					arg2Buf = new byte[sqlLen];
					((SqlColumn)workSql).updateColumn(arg2Buf,0,attrs[2]);
					desc = desc + " AND [" + attrs[2] + "] ";	
					}

				whenItm.setText(2,desc);
				// Element order here is what callGiving and processRedefines read back: working
				// column, first operand bytes, second operand bytes or null, operator text,
				// variable name or null.
				whenItm.setData(XFD_WHEN,new Object[] {workSql,arg1Buf,arg2Buf,oper,varname});
			
				} catch (Exception err) {throw err;}		
			}
			
			return true; 
	}

	/**
	 * The name is the text before [ or before the first space: CUST[0:5] gives CUST and B
	 * redefines A gives B; text with neither is returned whole.
	 */
	private String getFieldName(BatchTreeItem item) {
		 if (item.getText().indexOf('[') != -1)  
             return item.getText().substring(0,+item.getText().indexOf('['));
         else if (item.getText().indexOf(' ') != -1)  
             return item.getText().substring(0,+item.getText().indexOf(' '));
         else
             return item.getText();
	}
	
	/**
	 * Depth-first search returning the first item that has data and whose name matches, checking
	 * the item itself, then each child leaf, then each child's subtree; returns null when nothing
	 * matches.
	 */
	private BatchTreeItem getXFdVarMatch(BatchTreeItem item, String varname) {

       if ( item.getData() != null  && varname.equals(getFieldName(item)) )            
             return item; //FOUND

       for ( BatchTreeItem  subItem : item.getItems() ) {

             if (subItem.getItemCount() == 0 && item.getData() != null  && varname.equals(getFieldName(subItem)) )                            
                    return subItem; //FOUND                

             BatchTreeItem  result =  getXFdVarMatch(subItem,varname);
                           
             if (result != null) 
                    return result;
             
       }

       return null; //NOT FOUND
	}

}
