/*
 * Decodes a fixed-layout form record from a byte buffer into header values and a table of
 * FieldEntry objects. The buffer constructor and setRecordBytes both pass the bytes to VFormRecord
 * and then call init. init reads the header at fixed offsets. If the buffer runs past the 38-byte
 * header, init then reads numFields entries of 62 bytes each. The getters return what the last
 * init produced, and toString prints the header values followed by each entry.
 */
package com.welbenex.viewj.vform;

/**
 * Subclass of VFormRecord that parses a record of type T.  Adds getters to retrieve form information from the record.
 */
public class TVFormRecord extends VFormRecord {
    /**
     * Header layout: each start is the previous start plus that field's width, giving 0, 1, 16,
     * 18, 20 and so on up to 36, with the field table starting at 38 (36 + 2).
     */
    static final int REC_ID_START = 0;
    static final int FORM_NAME_START = REC_ID_START + 1;
    static final int NUM_FIELDS_START = FORM_NAME_START + 15;
    static final int HIGHEST_FIELD_NUMBER_START = NUM_FIELDS_START + 2;
    static final int FIELD_NUMBER_LAST_SEEN_START = HIGHEST_FIELD_NUMBER_START + 2;
    static final int FIELD_TABLE_MODIFIED_START = FIELD_NUMBER_LAST_SEEN_START + 2;
    static final int FIELD_ORDER_MODIFIED_START = FIELD_TABLE_MODIFIED_START + 2;
    static final int FORM_STATUS_START = FIELD_ORDER_MODIFIED_START + 2;
    static final int RESERVED_1_START = FORM_STATUS_START + 2;
    static final int RESERVED_2_START = RESERVED_1_START + 2;
    static final int RESERVED_3_START = RESERVED_2_START + 2;
    static final int RESERVED_4_START = RESERVED_3_START + 2;
    static final int RESERVED_5_START = RESERVED_4_START + 2;
    static final int FIELD_SYMBOL_TABLE_START = RESERVED_5_START + 2;

    /**
     * Offsets inside one field table entry, relative to that entry's start: 0, 15, 30, 34, 35, 36
     * and on up to 60 for the second color, so one entry spans 62 bytes.
     */
    static final int FIELD_TAG_OFFSET = 0;
    static final int FIELD_NAME_OFFSET = FIELD_TAG_OFFSET + 15;
    static final int FIELD_ENHANCEMENT_OFFSET = FIELD_NAME_OFFSET + 15;
    static final int FIELD_ENHANCEMENT_CHAR_OFFSET = FIELD_ENHANCEMENT_OFFSET + 4;
    static final int FIELD_STATUS_OFFSET = FIELD_ENHANCEMENT_CHAR_OFFSET + 1;
    static final int FIELD_NUMBER_OFFSET = FIELD_STATUS_OFFSET + 1;
    static final int SCREEN_ORDER_NUMBER_OFFSET = FIELD_NUMBER_OFFSET + 2;
    static final int FIELD_TYPE_OFFSET = SCREEN_ORDER_NUMBER_OFFSET + 2;
    static final int FIELD_DATA_TYPE_OFFSET = FIELD_TYPE_OFFSET + 2;
    static final int NUM_DECIMAL_PLACES_OFFSET = FIELD_DATA_TYPE_OFFSET + 1;
    static final int FIELD_LENGTH_OFFSET = NUM_DECIMAL_PLACES_OFFSET + 1;
    static final int ROW_OFFSET = FIELD_LENGTH_OFFSET + 2;
    static final int COLUMN_OFFSET = ROW_OFFSET + 2;
    static final int BRACKET_TYPE_OFFSET = COLUMN_OFFSET + 2;
    static final int NUM_LINES_OFFSET = BRACKET_TYPE_OFFSET + 2;
    static final int INITIAL_VALUES_LENGTH_OFFSET = NUM_LINES_OFFSET + 2;
    static final int PROCESSING_SPECS_LENGTH_OFFSET = INITIAL_VALUES_LENGTH_OFFSET + 2;
    static final int COLOR_1_OFFSET = PROCESSING_SPECS_LENGTH_OFFSET + 2;
    static final int COLOR_2_OFFSET = COLOR_1_OFFSET + 2;

    /**
     * Widths of the header fields. Each must equal the gap between its start constant and the
     * next, because the starts above are built from literal widths rather than from these
     * constants.
     */
    static final int REC_ID_LEN = 1;
    static final int FORM_NAME_LEN = 15;
    static final int NUM_FIELDS_LEN = 2;
    static final int HIGHEST_FIELD_NUMBER_LEN = 2;
    static final int FIELD_NUMBER_LAST_SEEN_LEN = 2;
    static final int FIELD_TABLE_MODIFIED_LEN = 2;
    static final int FIELD_ORDER_MODIFIED_LEN = 2;
    static final int FORM_STATUS_LEN = 2;
    static final int RESERVED_1_LEN = 2;
    static final int RESERVED_2_LEN = 2;
    static final int RESERVED_3_LEN = 2;
    static final int RESERVED_4_LEN = 2;
    static final int RESERVED_5_LEN = 2;

    /**
     * Widths of the entry fields. Their sum, 62, is the stride init uses to step from one entry to
     * the next, so changing a width here without the matching offset above shifts every later
     * field.
     */
    static final int FIELD_TAG_LEN = 15;
    static final int FIELD_NAME_LEN = 15;
    static final int FIELD_ENHANCEMENT_LEN = 4;
    static final int FIELD_ENHANCEMENT_CHAR_LEN = 1;
    static final int FIELD_STATUS_LEN = 1;
    static final int FIELD_NUMBER_LEN = 2;
    static final int SCREEN_ORDER_NUMBER_LEN = 2;
    static final int FIELD_TYPE_LEN = 2;
    static final int FIELD_DATA_TYPE_LEN = 1;
    static final int NUM_DECIMAL_PLACES_LEN = 1;
    static final int FIELD_LENGTH_LEN = 2;
    static final int ROW_LEN = 2;
    static final int COLUMN_LEN = 2;
    static final int BRACKET_TYPE_LEN = 2;
    static final int NUM_LINES_LEN = 2;
    static final int INITIAL_VALUES_LENGTH_LEN = 2;
    static final int PROCESSING_SPECS_LENGTH_LEN = 2;
    static final int COLOR_1_LEN = 2;
    static final int COLOR_2_LEN = 2;

    /**
     * Parsed values, kept at these defaults until init reads a buffer; recID starts as "T" and
     * fieldEntries as null.
     */
    String recID = "T";
    String formName = "";
    int numFields = 0;
    int highestFieldNumber = 0;
    int fieldNumberLastSeen = 0;
    int fieldTableModified = 0;
    int fieldOrderModified = 0;
    int formStatus = 0;
    int reserved_1 = 0;
    int reserved_2 = 0;
    int reserved_3 = 0;
    int reserved_4 = 0;
    int reserved_5 = 0;
    FieldEntry[] fieldEntries = null;

    /**
     * Constructor
     */
    public TVFormRecord() {
	super();
	// init returns at once when bytes is null, so the defaults above stay in place.
	init();
    }

    /**
     * Constructor - parse the byte array of this record
     * 
     * @param buf
     */
    public TVFormRecord(byte[] buf) {
	super(buf);
	// init runs after the superclass constructor, so it parses whatever buffer the superclass has
	// stored in bytes.
	init();
    }

    /**
     * Re-parses on each new buffer so the getters follow it. init overwrites every header value,
     * but assigns fieldEntries only when the buffer reaches past the header.
     */
    public void setRecordBytes(byte[] buf) {
	super.setRecordBytes(buf);
	init();
    }

    /**
     * Fills the fields from bytes: header scalars first, then the field table. A null buffer
     * changes nothing. VFormReader supplies the string and integer reads at given offsets, while
     * single-byte entry fields are indexed directly and masked.
     */
    public void init() {

	if (bytes == null) {
	    return;
	}

	recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START,
		REC_ID_LEN);
	formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START,
		FORM_NAME_LEN);
	numFields = VFormReader.getInteger(bytes, NUM_FIELDS_START);
	highestFieldNumber = VFormReader.getInteger(bytes,
		HIGHEST_FIELD_NUMBER_START);
	fieldNumberLastSeen = VFormReader.getInteger(bytes,
		FIELD_NUMBER_LAST_SEEN_START);
	fieldTableModified = VFormReader.getInteger(bytes,
		FIELD_TABLE_MODIFIED_START);
	fieldOrderModified = VFormReader.getInteger(bytes,
		FIELD_ORDER_MODIFIED_START);
	formStatus = VFormReader.getInteger(bytes, FORM_STATUS_START);
	reserved_1 = VFormReader.getInteger(bytes, RESERVED_1_START);
	reserved_2 = VFormReader.getInteger(bytes, RESERVED_2_START);
	reserved_3 = VFormReader.getInteger(bytes, RESERVED_3_START);
	reserved_4 = VFormReader.getInteger(bytes, RESERVED_4_START);
	reserved_5 = VFormReader.getInteger(bytes, RESERVED_5_START);

	int startOfEntry = FIELD_SYMBOL_TABLE_START;
	// A buffer of 38 bytes or fewer has no table. In that case fieldEntries is not assigned, while
	// numFields keeps the count read from the header.
	if (bytes.length <= startOfEntry) {
	    return;
	}
	// The array is sized from the header count, so a count of 0 gives an empty array. Entries are
	// then read with no further length check, so the buffer must reach 38 + 62 × numFields bytes;
	// for 3 fields that is 224.
	fieldEntries = new FieldEntry[numFields];
	for (int i = 0; i < numFields; i++) {
	    fieldEntries[i] = new FieldEntry();
	    fieldEntries[i].tag = VFormReader.getStringFromByteArray(bytes,
		    startOfEntry + FIELD_TAG_OFFSET, FIELD_TAG_LEN);
	    fieldEntries[i].name = VFormReader.getStringFromByteArray(bytes,
		    startOfEntry + FIELD_NAME_OFFSET, FIELD_NAME_LEN);
	    fieldEntries[i].enhancement = VFormReader.getStringFromByteArray(
		    bytes, startOfEntry + FIELD_ENHANCEMENT_OFFSET,
		    FIELD_ENHANCEMENT_LEN);
	    String tmp = VFormReader.getStringFromByteArray(bytes,
		    startOfEntry + FIELD_ENHANCEMENT_CHAR_OFFSET,
		    FIELD_ENHANCEMENT_CHAR_LEN);
	    // A null or empty result leaves enhancementChar at FieldEntry's default.
	    if (tmp != null && tmp.length() > 0) {
		fieldEntries[i].enhancementChar = tmp.charAt(0);
	    }
	    // Masking with 0xFF reads the byte as unsigned, so a stored 0xFF gives 255 rather than -1;
	    // the data type and decimal places bytes are read the same way.
	    fieldEntries[i].status = bytes[startOfEntry + FIELD_STATUS_OFFSET] & 0xFF;
	    fieldEntries[i].number = VFormReader.getInteger(bytes,
		    startOfEntry + FIELD_NUMBER_OFFSET);
	    fieldEntries[i].screenOrder = VFormReader.getInteger(bytes,
		    startOfEntry + SCREEN_ORDER_NUMBER_OFFSET);
	    fieldEntries[i].type = VFormReader.getInteger(bytes, startOfEntry
		    + FIELD_TYPE_OFFSET);
	    fieldEntries[i].dataType = bytes[startOfEntry
		    + FIELD_DATA_TYPE_OFFSET] & 0xFF;
	    fieldEntries[i].decimalPlaces = bytes[startOfEntry
		    + NUM_DECIMAL_PLACES_OFFSET] & 0xFF;
	    fieldEntries[i].length = VFormReader.getInteger(bytes, startOfEntry
		    + FIELD_LENGTH_OFFSET);
	    fieldEntries[i].row = VFormReader.getInteger(bytes, startOfEntry
		    + ROW_OFFSET);
	    fieldEntries[i].column = VFormReader.getInteger(bytes, startOfEntry
		    + COLUMN_OFFSET);
	    fieldEntries[i].bracketType = VFormReader.getInteger(bytes,
		    startOfEntry + BRACKET_TYPE_OFFSET);
	    fieldEntries[i].numLines = VFormReader.getInteger(bytes,
		    startOfEntry + NUM_LINES_OFFSET);
	    fieldEntries[i].initialValuesLength = VFormReader.getInteger(bytes,
		    startOfEntry + INITIAL_VALUES_LENGTH_OFFSET);
	    fieldEntries[i].processingSpecsLength = VFormReader.getInteger(
		    bytes, startOfEntry + PROCESSING_SPECS_LENGTH_OFFSET);
	    fieldEntries[i].color1 = VFormReader.getInteger(bytes, startOfEntry
		    + COLOR_1_OFFSET);
	    fieldEntries[i].color2 = VFormReader.getInteger(bytes, startOfEntry
		    + COLOR_2_OFFSET);
	    // Advance by the entry width of 62, so entry i starts at 38 + 62 × i: entry 0 at 38, entry
	    // 1 at 100, entry 2 at 162.
	    startOfEntry += FIELD_TAG_LEN + FIELD_NAME_LEN
		    + FIELD_ENHANCEMENT_LEN + FIELD_ENHANCEMENT_CHAR_LEN
		    + FIELD_STATUS_LEN + FIELD_NUMBER_LEN
		    + SCREEN_ORDER_NUMBER_LEN + FIELD_TYPE_LEN
		    + FIELD_DATA_TYPE_LEN + NUM_DECIMAL_PLACES_LEN
		    + FIELD_LENGTH_LEN + ROW_LEN + COLUMN_LEN
		    + BRACKET_TYPE_LEN + NUM_LINES_LEN
		    + INITIAL_VALUES_LENGTH_LEN + PROCESSING_SPECS_LENGTH_LEN
		    + COLOR_1_LEN + COLOR_2_LEN;
	}

    }

    /**
     * Getter for the recID
     * 
     * @return
     */
    public String getRecordID() {
	return recID;
    }

    /**
     * Getter for the form name
     * 
     * @return
     */
    public String getFormName() {
	return formName;
    }

    /**
     * Getter for numFields
     * 
     * @return
     */
    public int getNumberOfFields() {
	// This is the header count, which also sized fieldEntries whenever a table was read.
	return numFields;
    }

    /**
     * Getter for highestFieldNumber
     * 
     * @return
     */
    public int getHighestFieldNumber() {
	return highestFieldNumber;
    }

    /**
     * Getter for fieldNumberLastSeen
     * 
     * @return
     */
    public int getFieldNumberLastSeen() {
	return fieldNumberLastSeen;
    }

    /**
     * Getter for fieldTableModified
     * 
     * @return
     */
    public int getFieldTableModified() {
	return fieldTableModified;
    }

    /**
     * Getter for fieldOrderModified
     * 
     * @return
     */
    public int getFieldOrderModified() {
	return fieldOrderModified;
    }

    /**
     * Getter for formStatus
     * 
     * @return
     */
    public int getFormStatus() {
	return formStatus;
    }

    /**
     * Getter for reserved_1
     * 
     * @return
     */
    public int getReserved1() {
	return reserved_1;
    }

    /**
     * Getter for reserved_2
     * 
     * @return
     */
    public int getReserved2() {
	return reserved_2;
    }

    /**
     * Getter for reserved_3
     * 
     * @return
     */
    public int getReserved3() {
	return reserved_3;
    }

    /**
     * Getter for reserved_4
     * 
     * @return
     */
    public int getReserved4() {
	return reserved_4;
    }

    /**
     * Getter for reserved_5
     * 
     * @return
     */
    public int getReserved5() {
	return reserved_5;
    }

    /**
     * Getter for the field table entries
     * 
     * @return
     */
    public FieldEntry[] getFieldEntries() {
	// Returns the array itself, not a copy, so callers share and can change the parsed entries. It
	// is null until a buffer longer than the header has been parsed.
	return fieldEntries;
    }

    /**
     * toString override
     */
    public String toString() {
        // Builds one line per header value, ending each with the platform line separator. It then
        // adds a block per table entry using each FieldEntry's own string form, and skips that
        // block when fieldEntries is null.
        String out = "";
        String eol = System.getProperty("line.separator");

        out = out + "Record ID: " + recID + eol;
        out = out + "Form name: " + formName + eol;
        out = out + "Number of fields: " + numFields + eol;
        out = out + "Highest field number: " + highestFieldNumber + eol;
        out = out + "Field number last seen: " + fieldNumberLastSeen + eol;
        out = out + "Field table modified: " + fieldTableModified + eol;
        out = out + "Field order modified: " + fieldOrderModified + eol;
        out = out + "Form status: " + formStatus + eol;
        out = out + "Reserved 1: " + reserved_1 + eol;
        out = out + "Reserved 2: " + reserved_2 + eol;
        out = out + "Reserved 3: " + reserved_3 + eol;
        out = out + "Reserved 4: " + reserved_4 + eol;
        out = out + "Reserved 5: " + reserved_5 + eol;
        if (fieldEntries != null) {
            for (int i = 0; i < fieldEntries.length; i++) {
                out = out + "Field entry " + i + ":" + eol + fieldEntries[i] + eol;
            }
        }

        return out;
    }
}
