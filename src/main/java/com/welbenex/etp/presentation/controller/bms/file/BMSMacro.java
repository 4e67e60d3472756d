package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed BMS macro. All instances of BMS macro are to be created
 * using the factory method, createBMSMacro().
 */
public class BMSMacro {
	// BMS Macro IDs
	private static final int DFHMDF = 0;
	private static final int DFHMDI = 1;
	private static final int DFHMSD = 2;
	private static final int DFHPDI = 3;
	private static final int DFHPSD = 4;
	private static final int TITLE  = 5;
	
	public static final int FIELD         = DFHMDF;
	public static final int MAP           = DFHMDI;
	public static final int MAP_SET       = DFHMSD;
	public static final int PARTITION     = DFHPDI;
	public static final int PARTITION_SET = DFHPSD;
	public static final int SCREEN_TITLE  = TITLE;
	
	private static final List<String> supportedMacroIds = 
		Arrays.asList("DFHMDF","DFHMDI","DFHMSD","DFHPDI","DFHPSD","TITLE");
	
	private String macroName;
	private int macroId;
	private HashMap<String,String> macroKeywords;
	private boolean isFinal;
	
	/* For the following parameters, no validation is performed. For example, if
	 * the name parameter is invalid, it is up to the caller to check.
	 */
	private BMSMacro(String name, int id,HashMap<String,String> keywords) {
		macroName = name;
		macroId = id;
		macroKeywords = keywords;
	}
	
	/**
	 * Factory method.
	 * Parses the macro string and returns the resulting macro.
	 * 
	 * @param macroString the macro to parse
	 * @return a non-null reference if success, null otherwise; callers can therefore
	 * rely on the reference to decide whether parsing was successful.
	 */
	static BMSMacro createBMSMacro(String macroString) {
		if (macroString == null) return(null);
		String macroName = null;
		int firstSpace = macroString.indexOf(' ');
		// A space at index 0 means no name, so the label stays null and the whole string is taken
		// as ID plus operands.
		if (firstSpace > 0) {
			macroName = macroString.substring(0,firstSpace).trim();
			macroString = macroString.substring(firstSpace).trim();
		}
		else
			macroString = macroString.trim();
		
		int startIndex = 0, nestedIndex = 0;
		int macroStringLength = macroString.length();
		if (macroStringLength == 0) return(null);

		// Find the macro ID, which identifies the type of macro
		int endIndex = macroString.indexOf(' ');
		// A macro ID with nothing after it on the line is rejected, so a bare "DFHMSD" yields
		// null.
		if (endIndex < 0) return(null);
		String macroId = macroString.substring(startIndex,endIndex);
		// The list position doubles as the macro ID, so this order must match the ID constants
		// above.
		int id = supportedMacroIds.indexOf(macroId);
		if (id < 0) return(null);

		// Read keywords
		HashMap<String,String> keywords = new HashMap<String,String>();
		String keyword = null;
		String value = null;
		do {
			startIndex = endIndex + 1;
			// Stops once the previous operand ended at the very last character, leaving no further
			// text to read.
			if (startIndex >= macroStringLength) break;
			endIndex = macroString.indexOf('=',startIndex);
			/*
			 * This could be of two forms: legal or unbalanced.
			 * A legal keyword=value string will be identified by the endIndex being non-negative.
			 * In the case of the HLASM macro, an unbalanced keyword is one where '=' sign is missing.
			 */
			if (endIndex < 0) {
				// The next block is applicable only for SCREEN_TITLE
				if (id == SCREEN_TITLE) {
					// A TITLE macro with no '=' stores its whole remaining text under the key
					// TITLE, with one pair of surrounding apostrophes removed.
					keyword = "TITLE";
					value = macroString.substring(startIndex).trim();
					// Take a sneak peek at value
					if (value.substring(0,1).equals("'"))
						value = value.substring(1,value.length()-1).trim();
				}
				else {
					// Assign null to the value
					endIndex = macroString.indexOf('\n',startIndex);
					// The end index stops at the newline; trimming drops any carriage return
					// before it.
					if (endIndex >= 0)
						keyword = macroString.substring(startIndex, endIndex).trim();
					else
						keyword = macroString.substring(startIndex).trim();
					int len = keyword.length();
					if (len > 0 && keyword.charAt(len-1) == ',')
						keyword = keyword.substring(0, len-1);
					// A keyword without '=' is stored with a null value, so containsOperand is
					// true while getOperandValue returns null.
					value = null;
				}
			}
			else {
				/*
				 * This is the legal keyword=value combination.
				 * endIndex currently is pointing to the location of the '=' sign.
				 * Extract the keyword first.
				 */
				keyword = macroString.substring(startIndex,endIndex).trim();
				startIndex = endIndex + 1;
				/*
				 * Extract the value part. The value string starting at startIndex
				 * could have many forms:
				 * 1. It could end with a ','
				 * 2. It could start with a '(' and end with a ')'
				 * 3. It could be enclosed within apostrophes. Apostrophes embedded
				 *    in the string (actual data) are doubled.
				 * 4. If none of the above, entire string until end-of-line, or if it
				 *    is the last, end-of-string
				 */
				value = macroString.substring(startIndex).trim();
				// An empty value after '=' is stored as a single space rather than an empty
				// string.
				if (value.length() == 0) value = " ";
				else if (value.charAt(0) == '(') {
					/*
					 * Find the matching ")" and mark the substring. This is to be assigned
					 * to value variable.
					 */
					startIndex = macroString.indexOf('(', startIndex);
					endIndex = macroString.indexOf(')', startIndex + 1);
					nestedIndex = macroString.indexOf('(', startIndex + 1);
					// Each '(' found before the current ')' pushes the end out to the next ')', so
					// "(1,(2,3))" is kept whole.
					while (nestedIndex != -1 && nestedIndex < endIndex) {
						endIndex = macroString.indexOf(')', endIndex + 1);
						nestedIndex = macroString.indexOf('(', nestedIndex + 1);
					}
					value = macroString.substring(startIndex, endIndex+1);
					int index = macroString.indexOf(',', endIndex);
					if (index >= 0) endIndex = index;
					else endIndex = macroString.indexOf('\n',endIndex);
				}
				else if (value.charAt(0) == '\'') {
					/*
					 * Find the matching apostrophe.
					 * Doubled apostrophes represent actual ' characters in the data
					 * and are skipped.
					 */
					int index;
					startIndex = macroString.indexOf('\'', startIndex);
					index = macroString.indexOf('\'', startIndex+1);
					// A quote followed by another quote is data, so the scan jumps past the pair
					// to reach the closing quote.
					while (((index+1) <= (macroString.length()-1)) && macroString.charAt(index+1) == '\'')
						index = macroString.indexOf('\'', index + 2);
					endIndex = index;
					value = macroString.substring(startIndex+1,endIndex);
					
					// Remove all duplicate apostrophe's found in the middle
					while ((index = value.indexOf("''")) >= 0)
						value = value.substring(0, index) + value.substring(index + 1);

					// The ending " ' " could either be the last in the line, or
					// come before ",". In the latter case, move the index (endIndex)
					// to point to ","
					index = macroString.indexOf(',',endIndex);
					if (index >= 0) endIndex = index;
					else endIndex = macroString.indexOf('\n',endIndex);
				}
				else {
					/*
					 * The value is terminated by either a comma, or the end-of-line
					 * character, or the end-of-string.
					 */
					int index = macroString.indexOf(',', endIndex);
					if (index >= 0) endIndex = index;
					else endIndex = macroString.indexOf('\n',endIndex);
					if (endIndex < 0)
						value = macroString.substring(startIndex).trim();
					else
						value = macroString.substring(startIndex, endIndex).trim();
				}
			}
			// Keys are upper-cased, so lookups through getOperandValue must also use upper case; a
			// repeated keyword keeps only its last value.
			keywords.put(keyword.toUpperCase(), value == null ? null : value.replaceAll(System.lineSeparator(), ""));
		} while (endIndex >= 0);

		// Unnamed macros are allowed only for fields, partitions, titles, and a map set or
		// partition set with TYPE=FINAL, which ends the set.
		boolean isFinal = false;
		if (macroName == null &&
			id != BMSMacro.FIELD && id != BMSMacro.PARTITION && id != BMSMacro.SCREEN_TITLE) {
			if (id != BMSMacro.MAP_SET && id != BMSMacro.PARTITION_SET || !"FINAL".equalsIgnoreCase(keywords.get("TYPE")))
				return(null);
			isFinal = true;
		}

		// Names are upper-cased so that the case-folding lookups in the set classes find them.
		if (macroName != null) macroName = macroName.toUpperCase();
		
		BMSMacro macro = new BMSMacro(macroName, id, keywords);
		macro.setFinal(isFinal);
		return(macro);
	}
	
	public boolean isFinal() {
		return(isFinal);
	}

	public void setFinal(boolean value) {
		isFinal = value;
	}
	
	public int getMacroId() {
		return(macroId);
	}

	public String getMacroName() {
		return(macroName);
	}

	public boolean containsOperand(String operand) {
		return(macroKeywords.containsKey(operand));
	}

	public String getOperandValue(String operand) {
		return(macroKeywords.get(operand));
	}
	
	public Iterator<String> getOperands() {
		return(macroKeywords.keySet().iterator());
	}
	
	@Override
	public String toString() {
		String retVal = "", lineSep;
		try {
			lineSep = System.getProperty("line.separator");
		}
		catch (Exception exc) {
			lineSep = "\n";
		}
		
		retVal = "";
		retVal += "Macro name='" + getMacroName() + "', ";
		// Indexes the list by the stored ID, which is always a valid position because the factory
		// rejected unknown IDs.
		retVal += "id='" + supportedMacroIds.get(getMacroId()) + "'" + lineSep;
		retVal += "keywords=" + macroKeywords.toString() + lineSep;
		return(retVal);
	}
}
