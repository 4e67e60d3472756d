/*
 * Parses one field block of a DDS source into its field-level properties, reading each value from
 * fixed character columns of the field's definition line. The constructor hands the whole block to
 * DDSStatement for its keyword statements, then scans the lines itself: leading lines holding only
 * conditioning indicators are gathered, and the first other line supplies the columns. The
 * gathered conditioning text is then given back to DDSStatement to turn it into int tokens, so it
 * must be complete before that call. Every column is optional; reading stops at the first column
 * past the end of the line, leaving the later properties at their defaults.
 */
package com.welbenex.etp.presentation.controller.dds.file;

public class DDSField {

	private static final int OFFSET = -1;

	/**
	 * Column constants are zero-based string indexes, and a START/END pair is inclusive at both
	 * ends, so the conditioning area covers indexes 6 through 15, ten characters.
	 */
	private static final int CONDITIONING_COLUMN_START        =  6;
	private static final int CONDITIONING_COLUMN_END          = 15;

	private static final int NAME_TYPE_COLUMN                 = 16;

	/**
	 * Names occupy indexes 18 through 27, so at most ten characters remain after trimming.
	 */
	private static final int NAME_COLUMN_START                = 18;
	private static final int NAME_COLUMN_END                  = 27;

	private static final int REFERENCE_COLUMN                 = 28;

	private static final int LENGTH_COLUMN_START              = 29;
	private static final int LENGTH_COLUMN_END                = 33;
	private static final int DATATYPE_COLUMN                  = 34;

	private static final int DECIMAL_POSITIONS_COLUMN_START   = 35;
	private static final int DECIMAL_POSITIONS_COLUMN_END     = 36;

	private static final int USAGE_COLUMN                     = 37;

	private static final int LINE_COLUMN_START                = 38;
	private static final int LINE_COLUMN_END                  = 40;

	private static final int POSITION_COLUMN_START            = 41;
	private static final int POSITION_COLUMN_END              = 43;

	/**
	 * Keyword statements of the whole block as split by DDSStatement; initFieldProperties does not
	 * change them.
	 */
	private DDSStatement[] fieldLevelStatements = null;

	/**
	 * Indicators from every conditioning-only line plus the field line, concatenated in order;
	 * reset to an empty string when initFieldProperties starts.
	 */
	private String conditioning = null; 

	// The conditioning indicators as int tokens, as parsed by DDSStatement.
	private int[] conditioningArray = null;

	/**
	 * Character at the name-type column; stays a blank when the line is too short to reach it.
	 */
	private char specification = ' ';

	private String name; 

	private boolean isReference = false;

	// A leading '+' or '-' makes the length relative; '-' also makes it negative.
	private boolean isLengthAbsolute = true;
	/**
	 * Stays -1 when the length columns are blank or unreadable, unless the datatype rule supplies
	 * a value.
	 */
	private int length = -1;

	// Datatype 'Z' without a length implies a length of 26, 'T' a length of 8.
	private char datatype = ' ';

	private boolean isDecimalPositionsAbsolute = true;
	private int decimalPositions = -1;
	private char usage = ' ';

	private boolean isLineAbsolute = true;
	/**
	 * Screen line from indexes 38 to 40; -1 when absent.
	 */
	private int location_y = -1;

	private boolean isColumnAbsolute = true;
	/**
	 * Screen column from indexes 41 to 43; -1 when absent.
	 */
	private int location_x = -1;

	private boolean isTrace = false;

	/**
	 * The block is split into lines on this separator; text that does not contain it is read as
	 * one single line.
	 */
	private String lineSep = "\n";

	DDSField(String fieldData, boolean trace) {
		try {
			// System.getProperty can throw a SecurityException under a security manager, in which
			// case the catch keeps the UNIX newline.
			lineSep = System.getProperty("line.separator");
		}
		catch (Exception e) {
			lineSep ="\n"; // Default to UNIX.
		}
		isTrace = trace;
                fieldLevelStatements = DDSStatement.parseDDSLinesIntoDDSStatements(fieldData, isTrace);
                initFieldProperties(fieldData);
		// Runs after initFieldProperties because it needs the finished conditioning text; a
		// DDSStatement with a null keyword part serves only to tokenise the indicators.
		DDSStatement temp = new DDSStatement(conditioning, (String) null, isTrace);
		conditioningArray = temp.getConditioningAsIntTokens();
	}

	/**
	 * Returns the conditioning area of one line, or an empty string when it is blank. A line that
	 * reaches the name-type column gives indexes 6 to 15 as they stand; a shorter line is padded
	 * and cut to the same width, so a 12-character line yields 6 characters plus 4 spaces, ten in
	 * all.
	 */
	private static String getConditioningFromLine(String curLine) {
		String conditioning = "";
		if (curLine.length() > NAME_TYPE_COLUMN) {
			String tempCond = curLine.substring(CONDITIONING_COLUMN_START, NAME_TYPE_COLUMN);
			if (tempCond != null && tempCond.trim().length() > 0) {
				conditioning += tempCond;
			}
		}
		else {
			String tempCond = curLine.substring(CONDITIONING_COLUMN_START);
			if (tempCond != null && tempCond.trim().length() > 0) {
				tempCond = tempCond + "            ";
				conditioning += tempCond.substring(0, CONDITIONING_COLUMN_END - CONDITIONING_COLUMN_START + 1);
			}
		}
		return conditioning;
	}

	/**
	 * True when a line carries indicators and nothing else: non-blank text at indexes 6 to 15 with
	 * everything from index 16 blank, or, for a line of 16 characters or fewer, any non-blank text
	 * from index 6. Null input and any exception from substring give false.
	 */
	private static boolean isEmptyConditionLine(String curLine) {
		if (curLine == null) {
			return false;
		}
		try {
			if (curLine.length() > NAME_TYPE_COLUMN) {
				String tempCond = curLine.substring(CONDITIONING_COLUMN_START, NAME_TYPE_COLUMN);
				if (tempCond != null && tempCond.trim().length() > 0) {
					if (curLine.substring(NAME_TYPE_COLUMN).trim().length() == 0) {
						return true;
					}
				}
				return false;
			}
			else {				
				String tempCond = curLine.substring(CONDITIONING_COLUMN_START);
				if (tempCond != null && tempCond.trim().length() > 0) {
					return true;
				}
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns false only when stepping past a conditioning-only line fails; each early return of
	 * true means the line ended before the next column.
	 */
	private boolean initFieldProperties(String lines) {
		String line, tempString;
		boolean isNegative;
		int count;
		int index = lines.indexOf(lineSep);
		if (index >= 0) {
			line = lines.substring(0, index); 
		}
		else {
			line = lines;
		}
		conditioning = "";
		// Width of the separator, so a two-character separator such as CR LF is skipped whole.
		count = lineSep.length(); 
		// If the block ends on a conditioning-only line, no field line remains, so parsing stops
		// after that line's indicators are added.
		while (isEmptyConditionLine(line)) {
			conditioning += getConditioningFromLine(line);
			if (index < 0) {
				return true;
			}
			try {
				lines = lines.substring(index + count); // Skip over newline.
				index = lines.indexOf(lineSep);
				if (index >= 0) {
					line = lines.substring(0, index); 
				}
				else {
					line = lines;
				}
			}
			catch (Exception e) {
				return false;
			}
		}
		// The field line's own indicators are appended after those of the lines before it, so one
		// conditioning-only line plus the field line give a twenty-character string.
		conditioning += getConditioningFromLine(line);

		if (line.length() <= NAME_TYPE_COLUMN) { return true; } // Everything is optional, so we're done now.
		specification = line.charAt(NAME_TYPE_COLUMN);

		if (line.length() <= NAME_COLUMN_START) { return true; } // Everything is optional, so we're done now.
		if (line.length() <= REFERENCE_COLUMN) {
			name = line.substring(NAME_COLUMN_START).trim();
		}
		else {
			name = line.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1).trim();
		}
		if (line.length() <= REFERENCE_COLUMN) { return true; } // Everything is optional, so we're done now.
		// Only an uppercase R marks a reference.
		isReference = ((line.charAt(REFERENCE_COLUMN) == 'R') ? true : false);

		if (line.length() <= LENGTH_COLUMN_START) { return true; } // Everything is optional, so we're done now.
		if (line.length() <= DATATYPE_COLUMN) {
			tempString = line.substring(LENGTH_COLUMN_START).trim();
		}
		else {
			tempString = line.substring(LENGTH_COLUMN_START, LENGTH_COLUMN_END + 1).trim();
		}
		// '-' is searched first, then '+'; either sign makes the value relative, and only the text
		// after it is parsed. ' +3' gives relative 3, '-2' gives relative -2 and a plain '10'
		// stays absolute 10. When parsing fails, length keeps its earlier value.
		if (tempString.length() > 0) {
			isNegative = false;
			index = tempString.indexOf('-');
			if (index < 0) {
				index = tempString.indexOf('+');
			}
			else {
				isNegative = true;
			}
			if (index >= 0) {
				isLengthAbsolute = false;
				try {
					tempString = tempString.substring(index + 1).trim();
				}
				catch (Exception e) {
					; 
				}
			}
			try {
				length = Integer.parseInt(tempString);
			}
			catch (Exception e) {
				;
			}
			if (isNegative) {
				length = -length;
			}
		}

		if (line.length() <= DATATYPE_COLUMN) { return true; } // Everything is optional, so we're done now.
		datatype = line.charAt(DATATYPE_COLUMN);
		// A length still below zero, whether unset or given as a negative relative value, is
		// replaced for datatypes Z and T.
		if (length < 0) {
			if (datatype == 'Z') {
				length = 26;
			}
			else if (datatype == 'T') {
				length = 8;
			}
		}

		if (line.length() <= DECIMAL_POSITIONS_COLUMN_START) { return true; } // Everything is optional, so we're done now.
		if (line.length() <= USAGE_COLUMN) {
			tempString = line.substring(DECIMAL_POSITIONS_COLUMN_START).trim();
		}
		else {
			tempString = line.substring(DECIMAL_POSITIONS_COLUMN_START, DECIMAL_POSITIONS_COLUMN_END + 1).trim();
		}
		// Same sign rules as the length, applied to indexes 35 and 36.
		if (tempString.length() > 0) {
			isNegative = false;
			index = tempString.indexOf('-');
			if (index < 0) {
				index = tempString.indexOf('+');
			}
			else {
				isNegative = true;
			}
			if (index >= 0) {
				isDecimalPositionsAbsolute = false;
				try {
					tempString = tempString.substring(index + 1).trim();
				}
				catch (Exception e) {
					; 
				}
			}
			try {
				decimalPositions = Integer.parseInt(tempString);
			}
			catch (Exception e) {
				;
			}
			if (isNegative) {
				decimalPositions = -decimalPositions;
			}
		}
		
		if (line.length() <= USAGE_COLUMN) { return true; } // Everything is optional, so we're done now.
		// Usage is a single character at index 37; isInputCapable reads it.
		usage = line.charAt(USAGE_COLUMN);
		
		if (line.length() <= LINE_COLUMN_START) { return true; } // Everything is optional, so we're done now.
		if (line.length() <= POSITION_COLUMN_START) {
			tempString = line.substring(LINE_COLUMN_START).trim();
		}
		else {
			tempString = line.substring(LINE_COLUMN_START, LINE_COLUMN_END + 1).trim();
		}
		// Same sign rules again, here for the screen line.
		if (tempString.length() > 0) {
			isNegative = false;
			index = tempString.indexOf('-');
			if (index < 0) {
				index = tempString.indexOf('+');
			}
			else {
				isNegative = true;
			}
			if (index >= 0) {
				isLineAbsolute = false;
				try {
					tempString = tempString.substring(index + 1).trim();
				}
				catch (Exception e) {
					; 
				}
			}
			try {
				location_y = Integer.parseInt(tempString);
			}
			catch (Exception e) {
				;
			}
			if (isNegative) {
				location_y = -location_y;
			}
		}
		
		if (line.length() <= POSITION_COLUMN_START) { return true; } // Everything is optional, so we're done now.
		// A line of 44 characters or fewer is read to its end, which covers indexes 41 to 43 at
		// most.
		if (line.length() <= POSITION_COLUMN_END + 1) {
			tempString = line.substring(POSITION_COLUMN_START).trim();
		}
		else {
			tempString = line.substring(POSITION_COLUMN_START, POSITION_COLUMN_END + 1).trim();
		}
		if (tempString.length() > 0) {
			isNegative = false;
			index = tempString.indexOf('-');
			if (index < 0) {
				index = tempString.indexOf('+');
			}
			else {
				isNegative = true;
			}
			if (index >= 0) {
				isColumnAbsolute = false;
				try {
					tempString = tempString.substring(index + 1).trim();
				}
				catch (Exception e) {
					; 
				}
			}
			try {
				location_x = Integer.parseInt(tempString);
			}
			catch (Exception e) {
				;
			}
			if (isNegative) {
				location_x = -location_x;
			}
		}

		return true;
	}
	
	public String getConditioningString() {
		return conditioning;
	}

	public int[] getConditioningAsIntTokens() {
		return conditioningArray;
	}
	
	public char getSpecification() {
		return specification;
	}

	public String getName() {
		return name;
	}

	public boolean isReference() {
		return isReference;
	}

	public boolean isLengthAbsolute() {
		return isLengthAbsolute;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int val) {
		length = val;
	}

	public char getDatatype() {
		return datatype;
	}

	public boolean isDecimalPositionsAbsolute() {
		return isDecimalPositionsAbsolute;
	}

	public int getDecimalPositions() {
		return decimalPositions;
	}

	public char getUsage() {
		return usage;
	}

	public boolean isLineAbsolute() {
		return isLineAbsolute;
	}

	public int getLine() {
		return location_y;
	}

	public boolean isColumnAbsolute() {
		return isColumnAbsolute;
	}

	public int getColumn() {
		return location_x;
	}

	/**
	 * Position is another name for the column: both methods return the column values.
	 */
	public boolean isPositionAbsolute() {
		return (isColumnAbsolute());
	}

	public int getPosition() {
		return getColumn();
	}

	/**
	 * Only usages I, B and H count as input-capable; any other character, the blank default
	 * included, does not.
	 */
	public boolean isInputCapable() {
		if ((usage == 'I') || (usage == 'B') || (usage == 'H')) {
			return true;
		}
		return false;
	}

	public DDSStatement[] getFieldLevelStatements() {
		return fieldLevelStatements;
	}
}
