/*
 * Turns sort control text lines into the settings a sort step needs: input and output file paths,
 * the record length and type checked against the first SORTIN dataset's DCB, sort or merge key
 * specs, INCLUDE/OMIT conditions, and the raw item lists of OUTREC, INREC and SUM statements. The
 * statement parsers share one path: sanitiseLines finds the first line matching a statement's
 * start pattern and gathers its continuation lines, then the caller joins them and reads the first
 * parenthesised group, splitting it on commas. All members are static and keep no mutable state.
 * Conflicting or missing length or type settings end the JVM with exit code 8.
 */
package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.SortUtils;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

public class SORTSysInParser {	
	/**
	 * Each start pattern needs a whitespace character before the keyword, so a statement whose
	 * keyword starts at column one of the line is not found.
	 */
	private static final Pattern sortConditionStart 	= Pattern.compile("\\sSORT\\sFIELDS=\\(");
	private static final Pattern mergeConditionStart 	= Pattern.compile("\\sMERGE\\sFIELDS=\\(");
	private static final Pattern outRecConditionStart 	= Pattern.compile("\\sOUTREC\\sFIELDS=\\(");
	private static final Pattern inRecConditionStart 	= Pattern.compile("\\sINREC\\sFIELDS=\\(");
	private static final Pattern sumConditionStart 		= Pattern.compile("\\SUM\\sFIELDS=\\(");
	private static final Pattern includeConditionStart 	= Pattern.compile("\\sINCLUDE\\sCOND=\\(");
	private static final Pattern omitConditionStart 	= Pattern.compile("\\sOMIT\\sCOND=\\(");
	/**
	 * Captures the text from the first '(' up to the first ')' after it, so nested brackets cut
	 * the group short.
	 */
	private static final Pattern bracesValue 			= Pattern.compile("\\(([^)]+)\\)");
	
	private static final String SORT_IN_PATTERN = "(.*)SORTIN(.*)DSN(.*)";
	private static final String SORT_OUT_PATTERN = "(.*)SORTOUT(.*)DSN(.*)";
	private static final String SORT_OF_PATTERN = "(.*)SORTOF(.*)DSN(.*)";
	private static final String RECORD_LENGTH_PATTERN = "(.*)LENGTH=(.*)";
	private static final String RECORD_TYPE_PATTERN = "(.*)TYPE=(.*)";
				
	/**
	 * The path is everything after the first '='. With no '=', indexOf gives -1 and the whole line
	 * becomes the path. Lines matching neither pattern are skipped, and several SORTIN lines add
	 * several inputs in their order.
	 */
	public static void getInputOutputFiles(List<String> lines, List<File> inputFiles, List<File> outputFiles) {  
		for (String line : lines) { 
			File file = new File(line.substring(line.indexOf('=') + 1));
			
			if (line.matches(SORT_IN_PATTERN)) {
				inputFiles.add(file);
			} else if (line.matches(SORT_OUT_PATTERN) || line.matches(SORT_OF_PATTERN)) {
				outputFiles.add(file);
			}
		}
	}
		
	/**
	 * Uses the value from the last line containing LENGTH=. The rest of that line must be a bare
	 * integer, or parseInt throws NumberFormatException. For example, JCL 80 with DCB 80 returns
	 * 80, while JCL 80 with DCB 100 exits with code 8.
	 */
	public static int getRecordLength(List<String> lines) {  
		int length = 0; 
		for (String line : lines) { 
			if (line.matches(RECORD_LENGTH_PATTERN)) {
				int numberStartIndex = line.indexOf("LENGTH=") + 7;
				String numberStr = line.substring(numberStartIndex).trim();
				length = Integer.parseInt(numberStr);
			}
		}
		// A DCB length, when present, wins over the JCL value. Without one, only a z/VSE job may
		// fall back to the JCL value.
		int lrecl = getLengthFromDCB();
		boolean vse = isVSE();
		if (vse && length == 0) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified for z/VSE."});
			System.exit(8);
		} else if (lrecl != 0) {
			if (length != 0 && length != lrecl) {
				Utils.log(true, "HCI001E", new Object[]{String.format("Error: Record length specified in the JCL - %d is different from the record length in the DCB - %d.", length, lrecl)});
				System.exit(8);
			}
			return lrecl;
		}
		
		if (!vse) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be present in the DCB when executing from z/OS."});
			System.exit(8);
		}
			
		if (length == 0) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified."});	
			System.exit(8);
		}
			
		return length;  
	}
		
	/**
	 * Keeps just the one character after the last TYPE=, so "TYPE=FB" gives "F". This comparison
	 * with the DCB format uses that character, and a TYPE= at the very end of a line throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getRecordType(List<String> lines) {
		String format = "";
		for (String line : lines) { 
			if (line.matches(RECORD_TYPE_PATTERN)) {
				int startIdx = line.indexOf("TYPE=") + 5;
				format = line.substring(startIdx, startIdx + 1);
			}
		}
		
		String recfm = getRecordFormatFromDCB();
		boolean vse = isVSE();
		if (vse && format.isEmpty()) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be specified for z/VSE."});
			System.exit(8);
		} else if (recfm != null) {
			if (!format.isEmpty() && !format.equals(recfm)) {
				Utils.log(true, "HCI001E", new Object[]{String.format("Error: Record type specified in the JCL - %s is different from the record type in the DCB - %s.", format, recfm)});
				System.exit(8);
			}
			return recfm;
		}
		
		if (!vse) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be present in the DCB when executing from z/OS."});
			System.exit(8);
		}
			
		if (format == null) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be specified."});		
			System.exit(8);
		}	
			
		return format;	
	}
	
	/**
	 * z/VSE is detected only by the system property currentjobtype being exactly "JCS". A missing
	 * property means the job is not z/VSE.
	 */
	private static boolean isVSE() {
		String currentJobType = System.getProperty("currentjobtype");
		if (currentJobType != null && currentJobType.equals("JCS")) { // Check if VSE
			return true;
		}
		return false;
	}
	
	/**
	 * A DCB without an LRECL reports 0, which getRecordLength treats as "not given".
	 */
	private static int getLengthFromDCB() {
		DCB dcb = getInDCB();
		if (dcb != null) {
			Integer lrecl = dcb.getLrecl();
			return (lrecl != null) ? lrecl : 0;
		}
		return 0;
	}
	
	private static String getRecordFormatFromDCB() {
		DCB dcb = getInDCB();
		if (dcb != null) {
			DCB.RecordFormat recfm = dcb.getRecordFormat();
			return (recfm != null) ? recfm.toString() : null;
		}
		return null;
	}
	
	/**
	 * Resolves the SORTIN datasets again on each call and uses the DCB of the first one. Callers
	 * read a null result as "no DCB".
	 */
	private static DCB getInDCB() {
		List<String> inputDSNPaths = HSORT.getInputOutputDSNs(Utils.getDDNames(), "sortin");
		if (inputDSNPaths.isEmpty())
			return null;
		
		DCB inDCB = (DCB) SortUtils.getInOutDCBs(inputDSNPaths).get(0);
		return inDCB;
	}
		
	/**
	 * SORT FIELDS wins over MERGE FIELDS. Neither gives an empty list. For example,
	 * "(1,5,CH,A,10,3,ZD,D)" gives two keys: 1/5/CH ascending and 10/3/ZD descending.
	 */
	public static List<SORTExpression> getSortExpressions(List<String> lines) {
		List<SORTExpression> sortFieldSpecs = new ArrayList<>();
		List<String> sanitizedLines = sanitiseLines(lines, sortConditionStart);
		if (sanitizedLines.isEmpty()) {
			sanitizedLines = sanitiseLines(lines, mergeConditionStart);
			if (sanitizedLines.isEmpty())
				return new ArrayList<SORTExpression> ();	
		}
		
		String SortFieldLine = String.join("", sanitizedLines);	
		Matcher m = bracesValue.matcher(SortFieldLine);
		int SortFieldLen = 4;
		String format="";
		// With FORMAT= each key has three items (start, length, order), and the two characters
		// after FORMAT= become the shared format.
		if(SortFieldLine.contains("FORMAT=")){
			SortFieldLen=3;
			int idx = SortFieldLine.indexOf("FORMAT=");
			format = SortFieldLine.substring(idx+7, idx+9);
		}
		if (m.find()) {
		  String valueInsideBraces =  m.group(1); 
		  List<String> values = Arrays.asList(valueInsideBraces.split(","));
		  // An item count that does not divide evenly by the key size yields no keys at all, not a
		  // partial list.
		  if(values.size() % SortFieldLen == 0) {
			  
			  for(int i = 0; i < values.size(); i += SortFieldLen ) {
				  // Four items are always fetched. In the three-item layout only the first three
				  // are read, and any fourth item is left for the next key.
				  List<String> limits = getValues(values, i, 4);
				  SORTExpression sortField = new SORTExpression();
				  sortField.fieldStart = Integer.parseInt(limits.get(0));
				  sortField.fieldOffset = Integer.parseInt(limits.get(1));
				  
				  if (SortFieldLen==3) { 
					  sortField.format = format;
					  String order = limits.get(2);
					  // Any order other than "A" is treated as descending.
					  sortField.ascending = order.equals("A");
				  }
				  else {
					  sortField.format = limits.get(2);
					  String order = limits.get(3);
					  sortField.ascending = order.equals("A");
				  }
				  sortFieldSpecs.add(sortField);
			  }
		  }
		}
		return sortFieldSpecs;
	}
	
	/**
	 * Case-insensitive. Any other text throws IllegalArgumentException and stops the condition
	 * parsing.
	 */
	private static ComparissonOperator getComparisonFromString(String value) {
		if (value.equalsIgnoreCase("EQ"))
			return ComparissonOperator.EQ;
		if (value.equalsIgnoreCase("NE"))
			return ComparissonOperator.NE;
		if (value.equalsIgnoreCase("GT"))
			return ComparissonOperator.GT;
		if (value.equalsIgnoreCase("LT"))
			return ComparissonOperator.LT;
		if (value.equalsIgnoreCase("GE"))
			return ComparissonOperator.GE;
		if (value.equalsIgnoreCase("LE"))
			return ComparissonOperator.LE;
		throw new IllegalArgumentException("Cannot determine comparison from String value");
	}
	
	/**
	 * "|" and "!" both mean OR, and "&" means AND. Any other text throws IllegalArgumentException.
	 */
	private static ConditionOperators getConditionOperatorFromString(String value) {
		if (value.equalsIgnoreCase("OR") || 
				value.equalsIgnoreCase("|") ||
				value.equalsIgnoreCase("!"))
			return ConditionOperators.OR;
		if (value.equalsIgnoreCase("AND") || 
				value.equals("&"))
			return ConditionOperators.AND;
		throw new IllegalArgumentException("Cannot determine condition operator from String value");
	}
	
	private static final Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");
	
	/**
	 * INCLUDE is preferred, and OMIT is parsed only when no INCLUDE statement exists. Returns null
	 * when no bracketed group is found, including when neither statement exists.
	 */
	public static List<IncludeCondition> parseIncludeCondition(List<String> lines) {
		boolean isInclude = true;
		List<String> includeLines = sanitiseLines(lines, includeConditionStart);
		
		if (includeLines.isEmpty()) {
			isInclude = false;
			includeLines = sanitiseLines(lines, omitConditionStart);
		}
		
		List<String> groupedIncludeOmitLines = handleMultipleLinesIncludeOmit(includeLines);
		String result = String.join("", groupedIncludeOmitLines);
		Matcher m = bracesValue.matcher(result);
		String format="";
		int formatOutside =0;
		if(result.contains("FORMAT=")){
			int idx = result.indexOf("FORMAT=");
			format = result.substring(idx+7, idx+9);
			formatOutside =1;
		}
		if (m.find()) {
			 String valueInsideBraces; 

			 // With more than one '(', the first-group match would stop at the first ')', so the
			 // text from after the statement's opening bracket to the last ')' is used instead.
			 // Bracket marks stay on the split items for fillIncludeOmitConditionExpression to
			 // read.
			 if (!isExpressionSimple(result)) {
				 if (isInclude) {
					 valueInsideBraces = result.substring(result.indexOf("INCLUDE COND=(") + 14, result.lastIndexOf(")"));
				 } else {
					 // "OMIT COND=" plus 11 also skips the '(' that follows it.
					 valueInsideBraces = result.substring(result.indexOf("OMIT COND=") + 11,result.lastIndexOf(")"));
				 }
			 } else {
				 valueInsideBraces = m.group(1);
			 }
			 
		  List<String> values = Arrays.asList(valueInsideBraces.split(","));
		  List<IncludeCondition> includeConditions = new ArrayList<> ();
		  // Each condition is field start, length, format, operator and value, plus a joining
		  // AND/OR when one follows; FORMAT= drops the format item. A group of any other size
		  // ends the loop.
		  for(int i = 0; i < values.size(); ) {
			  // For "(1,3,CH,EQ,C'AB',OR,5,2,CH,NE,C'XY')", the first window holds six items and
			  // ends in OR. The next holds five and ends the loop at 11.
			  List<String> limits = getValues(values, i, 6-formatOutside);
			  if (limits.size()==6-formatOutside) {
				  IncludeCondition includeCondition = new IncludeCondition ();
				  fillIncludeOmitConditionExpression(includeCondition, limits,formatOutside,format);
				  includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(5-formatOutside));
				  includeConditions.add(includeCondition);
				  i+=6-formatOutside;
			  }
			  else if(limits.size()==5-formatOutside) {
				  IncludeCondition includeCondition = new IncludeCondition ();
				  fillIncludeOmitConditionExpression(includeCondition, limits,formatOutside, format);
				  includeConditions.add(includeCondition);
				  i+=5-formatOutside;
			  }
			  else {
				  break;
			  }
		  }
		  return includeConditions;
		}
		 
		return null;
	}
	
	/**
	 * Counts every '(' in the joined statement, including any inside quoted values.
	 */
	private static boolean isExpressionSimple(String result) {
		long numOpeningBraces = result.chars().filter(ch -> ch == '(').count();
		return numOpeningBraces == 1;
	}
	
	/**
	 * A line with INCLUDE or OMIT absorbs the trimmed lines after it until one contains '='.
	 * Stepping i back makes the outer loop read that line again on its own.
	 */
	private static List<String> handleMultipleLinesIncludeOmit(List<String> lines) {
		List<String> groupedIncludeOmit = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) { 
			String line = lines.get(i);
			if (line.contains("INCLUDE") || line.contains("OMIT")) {
				StringBuilder includeOmit = new StringBuilder(getInsertedCondStatement(line));
				
				for (i = i + 1; i < lines.size(); i++) {
					if (lines.get(i).contains("=")) {
						i--;
						break;
					}	
					includeOmit.append(lines.get(i).trim());
				}
				groupedIncludeOmit.add(includeOmit.toString());
			} else {
				groupedIncludeOmit.add(line);
			}
		}
		
		return groupedIncludeOmit;
	}
	
	/**
	 * Turns a shorthand "INCLUDE=(" into "INCLUDE COND=(" by inserting " COND" before the first
	 * '='. This lets the later index searches on "COND=" find it.
	 */
	private static String getInsertedCondStatement(String line) {
		if (line.contains("COND")) {
			return line;
		} else {
			int index = line.indexOf("=");
			String newLine = line.substring(0, index) + " COND" + line.substring(index);
			return newLine;
		}
	}
	
	/**
	 * With a shared format, the operator and value move one item to the left, to indexes 2 and 3.
	 */
	private static void fillIncludeOmitConditionExpression(IncludeCondition includeCondition, List<String> limits,int formatOutside,String format) {
		String start = limits.get(0);
		// A leading '(' on the start item marks a group opening. It is stripped before parseInt.
		if (  start.contains("(") ) {
			includeCondition.expression.openingBracket = true;
			start = start.substring(1);
		}
		includeCondition.expression.fieldStart = Integer.parseInt(start);
		
		includeCondition.expression.fieldOffset = Integer.parseInt(limits.get(1));
		if (formatOutside!=0)
			includeCondition.expression.format = format;
		else
			includeCondition.expression.format = limits.get(2);
		includeCondition.expression.comparrisonOP =  getComparisonFromString(limits.get(3-formatOutside));
		String comparisonValue = limits.get(4-formatOutside);
		// Only the last character is dropped, so "C'AB')" becomes "C'AB'" and then the value AB.
		if (comparisonValue.contains(")")) {
			includeCondition.expression.closingBracket = true;
			comparisonValue = comparisonValue.substring(0, comparisonValue.length() - 1);
		}
		Matcher valueApostrophe = apostropheValue.matcher(comparisonValue);
		if(valueApostrophe.find()) {
			String realValue = valueApostrophe.group(1);
			// The X test uses the item as it was before bracket removal, which is still trimmed.
			// Each pair of hex digits becomes one character whose code equals the byte value.
			if (limits.get(4-formatOutside).charAt(0) == 'X') { // Hex literal
				realValue = convertHexToString(realValue);
			}
			includeCondition.expression.comparisonValue = realValue;
		} else {
			includeCondition.expression.comparisonValue = comparisonValue;
		}
	}
	
	/**
	 * An unknown field name leaves the list empty, and the empty joined text gives null. Returned
	 * items are not trimmed, and Arrays.asList makes the list fixed-size.
	 */
	public static List<String> getFieldsFor(List<String> lines, String field) {
		List<String> sortLines = new ArrayList<String>();
		switch(field) {
			case "OUTREC":
				sortLines = sanitiseLines(lines, outRecConditionStart);
				break;
			case "SUM":
				sortLines = sanitiseLines(lines, sumConditionStart);
				break;
			case "INREC":
				sortLines = sanitiseLines(lines, inRecConditionStart);
				break;

		}			
		String result = String.join("", sortLines);
		Matcher m = bracesValue.matcher(result);
		if (m.find()) {
		  String valueInsideBraces =  m.group(1); 
		  return Arrays.asList(valueInsideBraces.split(","));
		}
		return null;
	}
	
	/**
	 * Returns up to limit trimmed items starting at offset, and fewer near the end of the list.
	 */
	private static List<String> getValues(List<String> lines, int offset, int limit) {
		return lines.stream().skip(offset).limit(limit).map(String::trim).collect(Collectors.toList());
	}
		
	/**
	 * Starts at the first line matching the pattern and keeps taking the next line while the
	 * current one ends in ',', ':' or ';' or has a non-blank in column 72. Such a line is cut to
	 * its first 71 columns. Every kept line is trimmed, and no match returns an empty list.
	 */
	private static List<String> sanitiseLines(List<String> lines, Pattern searchPattern) {
		List<String> sanitised = new ArrayList<>();
		boolean iteration = false;
		boolean match = false;
		int index = 0;
		String currentLine = "";
		
		for (; index < lines.size(); index++) {
				currentLine = lines.get(index);
				Matcher matcher = searchPattern.matcher(currentLine);
				if (matcher.find()) {
					match = true;
					break;
				}
		}
			
		if (!match) {
			return sanitised;
		}
		
		do {
			iteration = false;
			if (currentLine.trim().endsWith(",") || currentLine.trim().endsWith(":") || currentLine.trim().endsWith(";")) {
				iteration = true;
			}
			
			// Checking for continuation character
			if (currentLine.length() >= 72) {
				if (currentLine.charAt(71) != ' ') {
					iteration = true;
					currentLine = currentLine.substring(0, 71);
				} 
			} 
			
			sanitised.add(currentLine.trim());
		} while (++index < lines.size() && iteration == true && (currentLine = lines.get(index)) != null);
		return sanitised;
	}
	
	/**
	 * ISO-8859-1 maps every byte 0 to 255 to the character with the same code, so no byte is lost.
	 * An odd-length or non-hex string makes parseHexBinary throw IllegalArgumentException.
	 */
	private static String convertHexToString(String hex) {
		byte[] bytes = DatatypeConverter.parseHexBinary(hex);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
