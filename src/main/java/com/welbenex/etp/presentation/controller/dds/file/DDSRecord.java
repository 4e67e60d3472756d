package com.welbenex.etp.presentation.controller.dds.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A parser for a DDSRecord
 */
public class DDSRecord {
	// Use trace to log Trace messages when desired
	private static final void trace(Exception e) {
		trace("An exception occurred, e=");
		e.printStackTrace(System.out);
	}
	
	private static final void trace(String s) {
		System.out.println("DDSRecord: " + s);
	}

	/**
	 * DDS columns are 1-based and string indexes 0-based, so column 17 becomes index 16 and
	 * columns 19 to 28 become indexes 18 to 27.
	 */
	private static final int OFFSET = -1;// Shifts the 1-based DDS columns to 0-based string indexes
	private static final int NAME_TYPE_COLUMN = 17 + OFFSET;
	private static final int NAME_COLUMN_START = 19 + OFFSET;
	private static final int NAME_COLUMN_END = 28 + OFFSET;
	private static final int LOCATION_COLUMN_START = 39 + OFFSET;
	private static final int LOCATION_COLUMN_END = 44 + OFFSET;

	/**
	 * A line is a field line when column 17 holds K, O, S, J or H in either case, or when it is
	 * blank and the name or location columns are non-blank; null or short lines are never field
	 * lines.
	 */
	private static boolean isFieldLine(String aLine) {
		if (aLine == null) {
			return false;
		}

		// Position #17 of the specification entries has a field name/type code:
		// K= keyword, O=output, S=screen, J=join, H=hidden.
		if (aLine.length() <= NAME_TYPE_COLUMN) {
			// We have a very short line that cannot possibly be a field line. 
			return false;
		}
		char c = aLine.charAt(NAME_TYPE_COLUMN);
		// Assume the uppercase variants
		switch(Character.toUpperCase(c)) {
		case 'K':
		case 'O':
		case 'S':
		case 'J':
		case 'H':
			// K= keyword, O=output, S=screen, J=join, H=hidden
			return true;
		case ' ':
			// A blank occurs in the field line too
			break;
		default:
			// If this is not one of the documented values, it may be trouble
			return false;
		}
		// Here only if c=blank. Determine if name or location are present in the values.
		// They must be in positions 19 to 28 for name, or 39 to 44 for location fields.	
		String temp = getName(aLine);
		if (temp != null && temp.trim().length() > 0) {
			return true;
		}
		
		temp = getLocation(aLine);
		if (temp != null && temp.trim().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Assumes a field name is in the 19-28 column. If that is not where it
	 * is, strange things can happen.
	 */
	private static String getName(String aFieldLine) {
		if (aFieldLine == null || aFieldLine.length() <= NAME_COLUMN_START) {
			return null;
		}
		// A line that ends inside the name columns yields only the part present, so the name can
		// be shorter than ten characters.
		if (aFieldLine.length() <= NAME_COLUMN_END + 1) {
			return aFieldLine.substring(NAME_COLUMN_START);
		}
		return aFieldLine.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1);
	}

	/**
	 * Assumes a field location is in the 39-44 column. If that is not where it
	 * is, strange things can happen.
	 */
	private static String getLocation(String aFieldLine) {
		if (aFieldLine == null || aFieldLine.length() <= LOCATION_COLUMN_START) {
			return null;
		}
		// Same rule as getName: a line ending inside columns 39 to 44 yields only its remaining
		// characters.
		if (aFieldLine.length() <= LOCATION_COLUMN_END + 1) {
			return aFieldLine.substring(LOCATION_COLUMN_START);
		}
		return aFieldLine.substring(LOCATION_COLUMN_START, LOCATION_COLUMN_END + 1);
	}
	
	
	// Fields
	private boolean isTrace = false;
	private String name = null;// Record name
	private DDSStatement[] recordLevelStatements;
	private List<DDSField> ddsFields;// All non-record-level statements (the actual fields/literals etc)
	private String lineSep = "\n";

	// Methods
	
	/**
	 * Constructor 
	 * @param aRecordSpec - DDS Record Specification
	 * @throws IOException
	 */
	DDSRecord(String aRecordSpec) throws IOException {
		this(aRecordSpec, false);
	}

	/**
	 * Constructor 
	 * @param aRecord - DDS Record Specification
	 * @param isTraceOn
	 * @throws IOException
	 */
	DDSRecord(String aRecord, boolean isTraceOn) throws IOException {
		// Null is treated as an empty record, which leaves the name null and the fields list null.
		if (aRecord == null) {
			aRecord = "";
		}
		try {
			// Lines are split on the platform separator, so text that uses a different separator
			// is read as one long line.
			lineSep = System.getProperty("line.separator");
		} catch (Exception e) {
			lineSep = "\n";
		}
		isTrace = isTraceOn;

		// Split the record into two pieces, the record level info, and the field info
		String rec = ""; // First part
		int p = 0;
		int dataLen = aRecord.length();
		String line = null;

		while (p < dataLen) {
			int index = aRecord.indexOf(lineSep, p);
			int len = lineSep.length();
			if (index < 0) {// not found - remaining is one line...
				line = aRecord.substring(p);
				p = aRecord.length();
			} else if (index == 0) {// Leading blank line...skip it
				p += len;
				continue;
			} else {
				line = aRecord.substring(p, index);
				p = index + len;
			}
			if (line == null) {
				break;
			}
			// Determine if this is a field line
			if (isFieldLine(line)) {
				// Found the first field line - end of record statement level info.
				break;
			}
			// Every line before the first field line counts as record-level text and keeps its
			// separator so it can be split again later.
			rec += line + lineSep;// Not field line.  Re-add line sep
		}// while
		
		// After the loop this is the first field line, or the last line read when none matched, or
		// null when the text was empty.
		String field = line;// this may be null
		
		// Parse the record level info from rec
		// Get name from the first lines name specification
		int index = rec.indexOf(lineSep);
		if (index < 0) {
			name = getRecordNameFromLine(rec);
		} else {
			name = getRecordNameFromLine(rec.substring(0, index));
		}

		// Get the list of all statements the lines represent (record-level only)
		recordLevelStatements = DDSStatement.parseDDSLinesIntoDDSStatements(rec, isTrace);
		
		// Work on fields
		if (field != null) {
			String fieldlines = field + lineSep;
			ArrayList<DDSField> v = new ArrayList<DDSField>();
			while (p < dataLen) {
				index = aRecord.indexOf(lineSep, p);
				int len = lineSep.length();
				if (index < 0) {// not found - remaining is one line...
					line = aRecord.substring(p);
					p = aRecord.length();
				} else if (index == 0) {// Leading blank line...skip it
					p += len;
					continue;
				} else {
					line = aRecord.substring(p, index);
					p = index + len;
				}
				if (line == null) {
					break;
				}
				// Determine if this is a field line
				if (isFieldLine(line)) {
					// A new field starts - the collected lines belong to the previous field
					v.add(new DDSField(fieldlines, isTrace));
					fieldlines = "";
				}
				fieldlines += line + lineSep;// Add line sep
			}// while
			// The last field has no following field line to close it
			if (isFieldLine(field)) {
				v.add(new DDSField(fieldlines, isTrace));
			}
			// ddsFields stays null when the record text is empty, so callers must handle both null
			// and an empty list.
			ddsFields = v;
		}// if
	}

	boolean isTrace() {
		return isTrace;
	}

	/**
	 * The record name, taken from the first record-level line.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Like getName, but the result is trimmed; a line of 18 characters or fewer gives null.
	 */
	private String getRecordNameFromLine(String rec) {
		if (rec.length() <= NAME_COLUMN_START) {
			return null;
		}
		if (rec.length() <= NAME_COLUMN_END + 1) {
			return rec.substring(NAME_COLUMN_START).trim();
		}
		return rec.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1).trim();
	}

	/**
	 * Record-level statements only -- fields are in getDDSFields()
	 */
	public DDSStatement[] getRecordLevelStatements() {
		return recordLevelStatements;
	}
	
	/**
	 * All fields, along with their associated non-record-level attributes.
	 */
	List<DDSField> getDDSFields() {
		return ddsFields;
	}


}
