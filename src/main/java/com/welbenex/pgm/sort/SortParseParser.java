package com.welbenex.pgm.sort;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PARSE Statement Parser
 */
public class SortParseParser {

	/**
	 * One parsed %n or annotation spec. Zero in the numeric fields means the subparameter was
	 * absent, because parseSubparameters only sets a field when its keyword appears.
	 */
	static class ParseField {
		String fieldId; // "%1", "%2", etc., or null for "%", or null for annotations
		int absPos = 0; // ABSPOS value (1-based, 0 means not specified)
		int addPos = 0; // ADDPOS value
		int subPos = 0; // SUBPOS value
		int fixLen = 0; // FIXLEN value (0 means not specified)
		List<StartCondition> startConditions = new ArrayList<>();
		List<EndCondition> endConditions = new ArrayList<>();
		Character pairChar = null; // PAIR=APOST or PAIR=QUOTE, or null
	}

	static class StartCondition {
		String type; // STARTAFT or STARTAT
		String value; // The string value to find

		StartCondition(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}

	static class EndCondition {
		String type; // ENDBEFR or ENDAT
		String value; // The string value to find

		EndCondition(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * Parse a record according to PARSE statement
	 * 
	 * @param record The record as byte array
	 * @param isVariableLength Whether this is variable-length format (add 4 to offset)
	 * @param parseStatement The PARSE statement (e.g., "(%1=(ENDAT=C',')
	 *        %2=(STARTAT=C',',ENDAT=C',') ...")
	 * @return Array of [fieldIdentifiers, fieldValues] where element 0 holds the field IDs
	 *         and element 1 holds the extracted value for each field
	 */
	public static String[][] parse(byte[] record, boolean isVariableLength, String parseStatement) {
		// These two lists stay parallel: each named field adds exactly one id and one value, so
		// index i of the result arrays describes the same field.
		List<String> fieldIds = new ArrayList<>();
		List<String> extractedValues = new ArrayList<>();

		// Starting offset: 0 for fixed, 4 for variable-length bytes
		int cursor = isVariableLength ? 4 : 0;

		// Parse the PARSE statement into structured fields
		List<ParseField> fields = parseStatement(parseStatement);

		for (ParseField field : fields) {
			// Apply ABSPOS/ADDPOS/SUBPOS to set initial cursor position
			cursor = applyCursorPosition(cursor, field, isVariableLength);

			// Apply STARTAFT/STARTAT
			int startPos = applyStartConditions(record, cursor, field);
			// -1 comes only when start conditions exist and none was found. This includes
			// STARTAFT=BLANKS when no non-blank follows the first blank.
			if (startPos == -1) {
				// START condition not met - return empty field with FIXLEN
				if (field.fieldId != null) {
					fieldIds.add(field.fieldId);
					// Return empty string (will be padded if FIXLEN specified)
					extractedValues.add(padRight("", field.fixLen));
				}
				// No more fields can be extracted
				cursor = record.length;
				// Annotations (null id) still move the cursor but never add an entry to the
				// output.
				continue;
			}

			cursor = startPos;

			// Apply ENDBEFR/ENDAT to determine end position
			int endPos = applyEndConditions(record, cursor, field);

			// Calculate extracted length
			int extractLen = endPos - cursor;

			// FIXLEN caps the extracted length even when an END condition was found further on.
			if (field.fixLen > 0) {
				extractLen = Math.min(extractLen, field.fixLen);
			}

			// Extract field value (which may be empty string)
			String extracted = "";
			// A cursor at or past the end, for example after a failed START or a large ADDPOS,
			// yields an empty string rather than an exception.
			if (cursor < record.length) {
				int actualEnd = Math.min(cursor + extractLen, record.length);
				// This decodes the bytes with the platform default charset.
				extracted = new String(record, cursor, actualEnd - cursor);
			}

			// Apply FIXLEN to extracted value
			if (field.fixLen > 0) {
				// Padding and truncation make a named field with FIXLEN always exactly fixLen
				// characters long.
				if (extracted.length() < field.fixLen) {
					extracted = padRight(extracted, field.fixLen);
				} else if (extracted.length() > field.fixLen) {
					extracted = extracted.substring(0, field.fixLen);
				}
			}

			// Only add field if it has a name (not annotation)
			if (field.fieldId != null) {
				fieldIds.add(field.fieldId);
				extractedValues.add(extracted);
			}

			// Update cursor for next field
			cursor = updateCursorAfterExtraction(record, cursor, field, endPos);
		}

		// Element 0 holds the ids and element 1 the values, both of equal length. A statement with
		// no matching %...=(...) specs gives two empty arrays.
		return new String[][]{fieldIds.toArray(new String[0]), extractedValues.toArray(new String[0])};
	}

	/**
	 * Parse PARSE statement into structured field list
	 */
	private static List<ParseField> parseStatement(String parseStatement) {

		List<ParseField> fields = new ArrayList<>();

		// Remove "PARSE=" prefix if present
		String stmt = parseStatement.trim();

		// The prefix test ignores case, so "parse=" is also stripped.
		if (stmt.toUpperCase().startsWith("PARSE=")) {
			stmt = stmt.substring(6);
		}

		stmt = stmt.trim();

		// Remove outer parentheses if present
		if (stmt.startsWith("(") && stmt.endsWith(")")) {
			stmt = stmt.substring(1, stmt.length() - 1);
		}

		// Regex to match field specifications: %1=(...), %2=(...), etc.
		// Supports both named fields (%1, %2, etc.) and annotations (%=(...))
		Pattern fieldPattern = Pattern.compile("(%\\d{0,2})=\\(([^)]+)\\)");
		Matcher matcher = fieldPattern.matcher(stmt);

		while (matcher.find()) {
			ParseField field = new ParseField();
			String fieldRef = matcher.group(1); // e.g., "%1" or "%"
			String subparams = matcher.group(2); // Everything inside parentheses

			// Extract field reference, or null for annotation
			if (fieldRef.equals("%")) {
				field.fieldId = null; // Annotation
			} else {
				// substring(0) keeps the whole reference, so the id includes the leading '%'.
				String num = fieldRef.substring(0);
				field.fieldId = num; // Stored as "%1", "%2", etc.
			}

			// Parse subparameters
			parseSubparameters(field, subparams);

			fields.add(field);
		}

		return fields;
	}

	/**
	 * Parse subparameters within parentheses (extracted as a string)
	 */
	private static void parseSubparameters(ParseField field, String subparams) {

		// Split by commas
		List<String> params = splitParams(subparams);

		// Unknown keywords are ignored. A non-numeric ABSPOS/ADDPOS/SUBPOS/FIXLEN throws
		// NumberFormatException. Repeated position keywords overwrite earlier ones, while
		// START/END conditions accumulate in the order given.
		for (String param : params) {
			param = param.trim();
			String upperParam = param.toUpperCase();

			// Keywords are matched case-insensitively, but the value is taken from the original
			// text so that literal case is kept.
			if (upperParam.startsWith("ABSPOS=")) {
				field.absPos = Integer.parseInt(param.substring(7));
			} else if (upperParam.startsWith("ADDPOS=")) {
				field.addPos = Integer.parseInt(param.substring(7));
			} else if (upperParam.startsWith("SUBPOS=")) {
				field.subPos = Integer.parseInt(param.substring(7));
			} else if (upperParam.startsWith("FIXLEN=")) {
				field.fixLen = Integer.parseInt(param.substring(7));
			} else if (upperParam.startsWith("STARTAFT=")) {
				String value = param.substring(9);
				field.startConditions.add(new StartCondition("STARTAFT", parseStringValue(value)));
			} else if (upperParam.startsWith("STARTAT=")) {
				String value = param.substring(8);
				field.startConditions.add(new StartCondition("STARTAT", parseStringValue(value)));
			} else if (upperParam.startsWith("ENDBEFR=")) {
				String value = param.substring(8);
				field.endConditions.add(new EndCondition("ENDBEFR", parseStringValue(value)));
			} else if (upperParam.startsWith("ENDAT=")) {
				String value = param.substring(6);

				field.endConditions.add(new EndCondition("ENDAT", parseStringValue(value)));
			} else if (upperParam.equals("PAIR=APOST")) {
				field.pairChar = '\'';
			} else if (upperParam.equals("PAIR=QUOTE")) {
				field.pairChar = '"';
			}
		}
	}

	/**
	 * Split parameters by comma, respecting quotes
	 */
	private static List<String> splitParams(String subparams) {

		List<String> params = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuote = false;
		char quoteChar = 0;

		for (int i = 0; i < subparams.length(); i++) {
			char c = subparams.charAt(i);

			// A comma inside '...' or "..." stays part of the current parameter. For example,
			// STARTAT=C',',ENDAT=C';' splits into two parameters, not three.
			if (!inQuote && (c == '\'' || c == '"')) {
				inQuote = true;
				quoteChar = c;
				current.append(c);
			} else if (inQuote && c == quoteChar) {
				inQuote = false;
				current.append(c);
			} else if (!inQuote && c == ',') {
				params.add(current.toString());
				current = new StringBuilder();
			} else {
				current.append(c);
			}
		}

		// A trailing empty piece is dropped, but an empty piece between two commas is kept and
		// later ignored as an unknown keyword.
		if (current.length() > 0) {
			params.add(current.toString());
		}

		return params;
	}

	/**
	 * Parse a string value which can be:
	 * - C'text' (ASCII text)
	 * - X'hexdigits' (hexadecimal)
	 * - BLANKS (special keyword)
	 * - NONBLANK (special keyword)
	 */
	private static String parseStringValue(String value) {
		value = value.trim();

		// Check for special keywords
		String upperValue = value.toUpperCase();
		// The keyword checks run before the literal forms. A value that yields exactly "BLANKS" or
		// "NONBLANK", such as C'BLANKS', is therefore treated as the keyword by the search code.
		if (upperValue.equals("BLANKS")) {
			return "BLANKS";
		}
		if (upperValue.equals("NONBLANK")) {
			return "NONBLANK";
		}

		if (upperValue.startsWith("C'") && value.endsWith("'")) {
			// ASCII text: extract between C' and '
			return value.substring(2, value.length() - 1);
		} else if (upperValue.startsWith("X'") && value.endsWith("'")) {
			// Hexadecimal: convert to ASCII characters
			String hex = value.substring(2, value.length() - 1);
			StringBuilder sb = new StringBuilder();
			// Each pair of hex digits becomes one char. For example, X'2C3B' gives ",;". An odd
			// digit count makes substring throw.
			for (int i = 0; i < hex.length(); i += 2) {
				int charCode = Integer.parseInt(hex.substring(i, i + 2), 16);
				sb.append((char) charCode);
			}
			return sb.toString();
		}

		// Any value in neither form is used verbatim as the search string.
		return value;
	}

	/**
	 * Apply ABSPOS/ADDPOS/SUBPOS to set cursor position
	 */
	private static int applyCursorPosition(int cursor, ParseField field, boolean isVB) {

		int minPos = isVB ? 4 : 0;

		// Only one adjustment applies, with precedence ABSPOS, then ADDPOS, then SUBPOS. For
		// example, ABSPOS=5 puts the cursor at 4 whatever the earlier cursor was.
		if (field.absPos > 0) {
			// ABSPOS is 1-based, convert to 0-based
			cursor = field.absPos - 1;
		} else if (field.addPos > 0) {
			cursor += field.addPos;
		} else if (field.subPos > 0) {
			cursor -= field.subPos;
		}

		// Cannot go before minimum position
		if (cursor < minPos) {
			// SUBPOS cannot move the cursor into the 4-byte variable-length prefix. For example,
			// cursor 3 with SUBPOS=10 becomes 4 for variable-length records and 0 otherwise.
			cursor = minPos;
		}

		return cursor;
	}

	/**
	 * Apply STARTAFT and STARTAT conditions
	 * 
	 * @return Position after start condition is met, or -1 if START condition specified but not met
	 */
	private static int applyStartConditions(byte[] record, int cursor, ParseField field) {

		if (field.startConditions.isEmpty()) {
			return cursor;
		}

		String recordStr = new String(record, StandardCharsets.ISO_8859_1);

		// Try each START condition (in order, any one can match)
		for (StartCondition cond : field.startConditions) {
			// Conditions are tried in list order and the first one found wins, even if a later one
			// would match earlier in the record.
			int pos = findPosition(recordStr, cursor, cond.value, field.pairChar);

			if (pos != -1) {
				// Found the condition
				if (cond.type.equals("STARTAFT")) {
					// Position after the condition, or after consecutive blanks
					if (cond.value.equals("BLANKS")) {
						// STARTAFT=BLANKS means after all consecutive blanks
						return findFirstNonBlankAfterBlanks(recordStr, cursor);
					} else {
						// Position after the string
						return pos + cond.value.length();
					}
				} else { // STARTAT
					// Position at the condition (or NONBLANK)
					if (cond.value.equals("BLANKS")) {
						// STARTAT=BLANKS means at first blank
						return findFirstBlank(recordStr, cursor);
					} else if (cond.value.equals("NONBLANK")) {
						// STARTAT=NONBLANK means at first non-blank
						return findFirstNonBlank(recordStr, cursor);
					} else {
						// Position at the string
						return pos;
					}
				}
			}
		}

		// No START condition matched
		// If STARTAT/STARTAFT was specified, return -1 to indicate field cannot be extracted
		return -1;
	}

	/**
	 * Apply ENDBEFR and ENDAT conditions
	 * 
	 * @return Position before end condition, or end of string if not found
	 */
	private static int applyEndConditions(byte[] record, int cursor, ParseField field) {

		if (field.endConditions.isEmpty()) {
			// No END condition, use FIXLEN or rest of string
			if (field.fixLen > 0) {
				// With no END condition, FIXLEN limits the end. For example, cursor 4 with
				// FIXLEN=3 ends at 7, or at the record length if that is shorter.
				return Math.min(cursor + field.fixLen, record.length);
			}
			return record.length;
		}

		String recordStr = new String(record, StandardCharsets.ISO_8859_1);

		// Try each END condition (in order, any one can match)
		for (EndCondition cond : field.endConditions) {

			int pos = findPosition(recordStr, cursor, cond.value, field.pairChar);

			if (pos != -1) {
				// Found the condition
				if (cond.type.equals("ENDBEFR")) {
					// ENDBEFR=BLANKS means up to first blank
					if (cond.value.equals("BLANKS")) {
						int blankPos = findFirstBlank(recordStr, cursor);
						return blankPos != -1 ? blankPos : record.length;
					} else {
						// Position before the string
						return pos;
					}
				} else { // ENDAT
					// ENDAT=BLANKS means up to last consecutive blank
					if (cond.value.equals("BLANKS")) {
						int blankPos = findLastConsecutiveBlank(recordStr, cursor);
						// ENDAT=BLANKS includes the whole blank run. For example, "AB  C" from 0
						// has its blanks at 2 and 3, so it ends at 4 and extracts "AB  ".
						return blankPos != -1 ? blankPos + 1 : record.length;
					} else {
						// Position after the string
						return pos + cond.value.length();
					}
				}
			}
		}

		// No END condition found, return end of record
		return record.length;
	}

	/**
	 * Find a position in the record (string, blank, or non-blank)
	 * 
	 * @param record The record as a string
	 * @param start Starting position
	 * @param value String to find, or "BLANKS"/"NONBLANK" keywords
	 * @param pairChar Quote character for PAIR processing, or null
	 * @return Position of found value, or -1 if not found
	 */
	private static int findPosition(String record, int start, String value, Character pairChar) {
		// Handle special keywords
		if (value.equals("BLANKS")) {
			return findFirstBlank(record, start);
		}
		if (value.equals("NONBLANK")) {
			return findFirstNonBlank(record, start);
		}

		// Handle regular string search (with PAIR processing if needed)
		for (int i = start; i <= record.length() - value.length(); i++) {
			// Skip if inside quotes when PAIR is specified
			if (pairChar != null && isInsidePair(record, i, pairChar)) {
				continue;
			}

			if (record.substring(i, i + value.length()).equals(value)) {
				return i;
			}
		}

		return -1; // Not found
	}

	/**
	 * Check if position is inside a quoted pair
	 */
	private static boolean isInsidePair(String record, int pos, char pairChar) {
		int count = 0;
		// Quotes are counted from the start of the record, not from the cursor, so an unmatched
		// quote in an earlier field affects later PAIR searches. The count is rescanned for every
		// candidate position.
		for (int i = 0; i < pos; i++) {
			if (record.charAt(i) == pairChar) {
				count++;
			}
		}
		return count % 2 == 1; // Odd count means inside quotes
	}

	/**
	 * Find first blank (space) at or after start position
	 */
	private static int findFirstBlank(String record, int start) {
		for (int i = start; i < record.length(); i++) {
			if (record.charAt(i) == ' ') {
				return i;
			}
		}
		return -1; // No blank found
	}

	/**
	 * Find first non-blank at or after start position
	 */
	private static int findFirstNonBlank(String record, int start) {
		for (int i = start; i < record.length(); i++) {
			if (record.charAt(i) != ' ') {
				return i;
			}
		}
		return -1; // All blanks
	}

	/**
	 * Find first non-blank after consecutive blanks
	 */
	private static int findFirstNonBlankAfterBlanks(String record, int start) {
		int blankPos = findFirstBlank(record, start);
		if (blankPos == -1) {
			return -1; // No blanks found
		}

		// Find first non-blank after the blank
		return findFirstNonBlank(record, blankPos);
	}

	/**
	 * Find last consecutive blank starting from position
	 */
	private static int findLastConsecutiveBlank(String record, int start) {
		int blankStart = findFirstBlank(record, start);
		if (blankStart == -1) {
			return -1; // No blanks found
		}

		// Find end of consecutive blanks
		int i;
		// Only ' ' counts as blank; tabs and other whitespace do not.
		for (i = blankStart; i < record.length() && record.charAt(i) == ' '; i++) {
			// Find last blank
		}

		return i - 1; // Last blank position
	}

	/**
	 * Update cursor after extracting a field:
	 * - if the first END condition is BLANKS, skip the blanks to the start of the next datum
	 * - otherwise resume at the end position
	 */
	private static int updateCursorAfterExtraction(byte[] record, int startPos, ParseField field, int endPos) {

		// Check if there are END conditions
		if (!field.endConditions.isEmpty()) {
			// Only the first END condition decides whether the following blanks are skipped.
			EndCondition lastCond = field.endConditions.get(0);
			String recordStr = new String(record, StandardCharsets.ISO_8859_1);
			
			if (lastCond.value.equals("BLANKS")) {
				// Skip all additional blanks to next datum
				int nextNonBlank = findFirstNonBlank(recordStr, endPos);
				if (nextNonBlank != -1) {
					return nextNonBlank;
				}
				return record.length;
			}
		}

		// Default behavior: cursor moves to where we ended
		return endPos;
	}

	/**
	 * Pad a string to the right with spaces to reach the specified length
	 */
	private static String padRight(String s, int length) {
		// A zero width is not a valid format width
		if (length <= 0) {
			return s;
		}
		// The width gives at least length characters. Longer input is returned unshortened, and
		// parse truncates it beforehand.
		return String.format("%-" + length + "s", s);
	}

	public static void main(String[] args) {}
}
