/*
 * Decodes one form record from a byte array into a 38-byte header of a name and counts, followed
 * by a table of fixed 62-byte field entries, one FieldEntry per field. Both constructors and
 * setRecordBytes hand the bytes to the superclass and then call init. init reads the superclass's
 * bytes field and caches every value in instance fields, so the getters and toString only return
 * what the latest init stored. Strings come from VFormReader.getStringFromByteArray with an
 * explicit length, most numbers come from VFormReader.getInteger at an offset, and three one-byte
 * entry values are read directly. The number of entries read is the count stored at header offset
 * 16.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * TV form record.
 *
 */
public class TVFormRecord extends VFormRecord {
    /**
     * Header starts are consecutive: each equals the previous start plus its length. For example,
     * the form name gives 1 + 15 = 16 for the field count, and the last reserved value gives 36 +
     * 2 = 38, which is where the field table begins.
     */
    static final int REC_ID_START = 0;
    static final int FORM_NAME_START = 1;
    static final int NUM_FIELDS_START = 16;
    static final int HIGHEST_FIELD_NUMBER_START = 18;
    static final int FIELD_NUMBER_LAST_SEEN_START = 20;
    static final int FIELD_TABLE_MODIFIED_START = 22;
    static final int FIELD_ORDER_MODIFIED_START = 24;
    static final int FORM_STATUS_START = 26;
    static final int RESERVED_1_START = 28;
    static final int RESERVED_2_START = 30;
    static final int RESERVED_3_START = 32;
    static final int RESERVED_4_START = 34;
    static final int RESERVED_5_START = 36;
    static final int FIELD_SYMBOL_TABLE_START = 38;
    
    /**
     * Offsets within one field entry, added to that entry's start; the last, color 2 at 60 with
     * length 2, ends at byte 62, which matches the step init uses between entries.
     */
    static final int FIELD_TAG_OFFSET = 0;
    static final int FIELD_NAME_OFFSET = 15;
    static final int FIELD_ENHANCEMENT_OFFSET = 30;
    static final int FIELD_ENHANCEMENT_CHAR_OFFSET = 34;
    static final int FIELD_STATUS_OFFSET = 35;
    static final int FIELD_NUMBER_OFFSET = 36;
    static final int SCREEN_ORDER_NUMBER_OFFSET = 38;
    static final int FIELD_TYPE_OFFSET = 40;
    static final int FIELD_DATA_TYPE_OFFSET = 42;
    static final int NUM_DECIMAL_PLACES_OFFSET = 43;
    static final int FIELD_LENGTH_OFFSET = 44;
    static final int ROW_OFFSET = 46;
    static final int COLUMN_OFFSET = 48;
    static final int BRACKET_TYPE_OFFSET = 50;
    static final int NUM_LINES_OFFSET = 52;
    static final int INITIAL_VALUES_LENGTH_OFFSET = 54;
    static final int PROCESSING_SPECS_LENGTH_OFFSET = 56;
    static final int COLOR_1_OFFSET = 58;
    static final int COLOR_2_OFFSET = 60;
    
    /**
     * Only the string lengths here, record ID and form name, are passed to the reader; the numeric
     * header values are read from their start offset alone.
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
     * Tag, name, enhancement and enhancement char lengths are passed to the string reader; the
     * numeric lengths match the gaps between consecutive offsets, such as 15 for the tag filling
     * bytes 0 to 14 before the name at 15.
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
    
    // Field data
    String recID = "T";
    /**
     * These defaults hold until init finds bytes, so a record whose bytes are null keeps an empty
     * name and zero counts.
     */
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
    /**
     * Null until init reaches the field table, then an array of numFields entries, which is empty
     * when the count is zero.
     */
    FieldEntry fieldEntries[] = null;
    
    /**
     * Default constructor.
     */
    public TVFormRecord() {
        super();
        // init runs after the superclass constructor so it can read the bytes the superclass
        // holds; with no bytes it returns at once.
        init();
    }

    /**
     * Constructor.
     * 
     * @param b The bytes for this record.
     */
    public TVFormRecord(byte b[]) {
        super(b);
        // Parses the given bytes immediately, so the getters are valid right after construction.
        init();
    }
    
    /**
     * Sets the byte array for representing the record.
     * @param b the byte array for representing the record
     */
    @Override
    public void setRecordBytes(byte b[]) {
        super.setRecordBytes(b);
        // Re-parse after replacing the bytes so the cached values describe the new record and not
        // the previous one.
        init();
    }
    
    /**
     * Does initialization using the byte array.
     */
    public void init() {
        // Returning here leaves every cached value as it was.
        if (bytes == null) {
            return;
        }
        
        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
        // Header numbers are read by offset alone; VFormReader.getInteger decides how many bytes
        // make up each value.
        numFields = VFormReader.getInteger(bytes, NUM_FIELDS_START);
        highestFieldNumber = VFormReader.getInteger(bytes, HIGHEST_FIELD_NUMBER_START);
        fieldNumberLastSeen = VFormReader.getInteger(bytes, FIELD_NUMBER_LAST_SEEN_START);
        fieldTableModified = VFormReader.getInteger(bytes, FIELD_TABLE_MODIFIED_START);
        fieldOrderModified = VFormReader.getInteger(bytes, FIELD_ORDER_MODIFIED_START);
        formStatus = VFormReader.getInteger(bytes, FORM_STATUS_START);
        reserved_1 = VFormReader.getInteger(bytes, RESERVED_1_START);
        reserved_2 = VFormReader.getInteger(bytes, RESERVED_2_START);
        reserved_3 = VFormReader.getInteger(bytes, RESERVED_3_START);
        reserved_4 = VFormReader.getInteger(bytes, RESERVED_4_START);
        reserved_5 = VFormReader.getInteger(bytes, RESERVED_5_START);

        int offset = FIELD_SYMBOL_TABLE_START;
        // When the bytes end at or before byte 38 there is no table, so the header values are kept
        // and fieldEntries is not rebuilt.
        if (bytes.length <= offset) {
            return;
        }
        
        // Get field entries
        fieldEntries = new FieldEntry[numFields];
        // Entry i starts at 38 + 62 * i, since offset grows by one entry size after each pass; for
        // entry 2 that is 162, and its field number is read at 162 + 36 = 198.
        for (int i = 0; i < numFields; i++) {
            fieldEntries[i] = new FieldEntry();
            
            fieldEntries[i].tag = VFormReader.getStringFromByteArray(bytes, offset + FIELD_TAG_OFFSET, FIELD_TAG_LEN);
            fieldEntries[i].name = VFormReader.getStringFromByteArray(bytes, offset + FIELD_NAME_OFFSET, FIELD_NAME_LEN);
            fieldEntries[i].enhancement = VFormReader.getStringFromByteArray(bytes, offset + FIELD_ENHANCEMENT_OFFSET, FIELD_ENHANCEMENT_LEN);
            
            String temp = VFormReader.getStringFromByteArray(bytes, offset + FIELD_ENHANCEMENT_CHAR_OFFSET, FIELD_ENHANCEMENT_CHAR_LEN);
            // The one-byte enhancement char is taken only when a non-empty string came back;
            // otherwise enhancementChar keeps its FieldEntry default.
            if (temp != null && temp.length() > 0) {
                fieldEntries[i].enhancementChar = temp.charAt(0);
            }
            
            // Masking with 0xFF turns the signed byte into a value from 0 to 255, so byte 0xF0
            // reads as 240 instead of -16; data type and decimal places below use the same step.
            fieldEntries[i].status = bytes[offset + FIELD_STATUS_OFFSET] & 0xFF;
            fieldEntries[i].number = VFormReader.getInteger(bytes, offset + FIELD_NUMBER_OFFSET);
            fieldEntries[i].screenOrder = VFormReader.getInteger(bytes, offset + SCREEN_ORDER_NUMBER_OFFSET);
            fieldEntries[i].type = VFormReader.getInteger(bytes, offset + FIELD_TYPE_OFFSET);
            
            fieldEntries[i].dataType = bytes[offset + FIELD_DATA_TYPE_OFFSET] & 0xFF;
            fieldEntries[i].decimalPlaces = bytes[offset + NUM_DECIMAL_PLACES_OFFSET] & 0xFF;
            fieldEntries[i].length = VFormReader.getInteger(bytes, offset + FIELD_LENGTH_OFFSET);
            fieldEntries[i].row = VFormReader.getInteger(bytes, offset + ROW_OFFSET);
            fieldEntries[i].column = VFormReader.getInteger(bytes, offset + COLUMN_OFFSET);
            
            fieldEntries[i].bracketType = VFormReader.getInteger(bytes, offset + BRACKET_TYPE_OFFSET);
            fieldEntries[i].numLines = VFormReader.getInteger(bytes, offset + NUM_LINES_OFFSET);
            fieldEntries[i].initialValuesLength = VFormReader.getInteger(bytes, offset + INITIAL_VALUES_LENGTH_OFFSET);
            fieldEntries[i].processingSpecsLength = VFormReader.getInteger(bytes, offset + PROCESSING_SPECS_LENGTH_OFFSET);
            fieldEntries[i].color1 = VFormReader.getInteger(bytes, offset + COLOR_1_OFFSET);
            fieldEntries[i].color2 = VFormReader.getInteger(bytes, offset + COLOR_2_OFFSET);
            
            // Size of one field entry
            offset += (62);
        }
    }
    
    /**
     * Gets the record ID.
     * @return the record ID
     */
    public String getRecordID() {
        return recID;
    }

    /**
     * Gets the form name.
     * @return the form name
     */
    public String getFormName() {
        return formName;
    }

    /**
     * Count taken from the header; when a table is present it also sets the length of the entry
     * array.
     */
    public int getNumberOfFields() {
        return numFields;
    }

    public int getHighestFieldNumber() {
        return highestFieldNumber;
    }

    public int getFieldNumberLastSeen() {
        return fieldNumberLastSeen;
    }

    public int getFieldTableModified() {
        return fieldTableModified;
    }

    public int getFieldOrderModified() {
        return fieldOrderModified;
    }

    public int getFormStatus() {
        return formStatus;
    }

    public int getReserved1() {
        return reserved_1;
    }

    public int getReserved2() {
        return reserved_2;
    }

    public int getReserved3() {
        return reserved_3;
    }

    public int getReserved4() {
        return reserved_4;
    }

    public int getReserved5() {
        return reserved_5;
    }

    /**
     * Gets the field entries.
     * @return the field entries
     */
    public FieldEntry[] getFieldEntries() {
        // Returns the array this record holds, not a copy, so changes made through it show here;
        // null until a field table has been parsed.
        return fieldEntries;
    }
    
    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    @Override
    public String toString() {
    	String text = "";
    	// The platform line separator ends each line, so the text differs between systems.
    	String lineSep = System.getProperty("line.separator");
    	
    	text += "Record ID: " + recID + lineSep;
        text += "FormInfo name: " + formName + lineSep;
        text += "Number of fields: " + numFields + lineSep;
        text += "Highest field number: " + highestFieldNumber + lineSep;
        text += "Field number last seen: " + fieldNumberLastSeen + lineSep;
        text += "Field table modified: " + fieldTableModified + lineSep;
        text += "Field order modified: " + fieldOrderModified + lineSep;
        text += "FormInfo status: " + formStatus + lineSep;
        text += "Reserved 1: " + reserved_1 + lineSep;
        text += "Reserved 2: " + reserved_2 + lineSep;
        text += "Reserved 3: " + reserved_3 + lineSep;
        text += "Reserved 4: " + reserved_4 + lineSep;
        text += "Reserved 5: " + reserved_5 + lineSep;

        // Needed because fieldEntries stays null when no table was parsed; each entry is printed
        // through its own toString.
        if (fieldEntries != null) {
	        for (int i = 0; i < fieldEntries.length; i++) {
	        	text += "Field entry " + i + ":" + lineSep + fieldEntries[i] + lineSep;
	        }
        }
        
        return text;
    }
}
