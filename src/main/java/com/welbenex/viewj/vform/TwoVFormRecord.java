package com.welbenex.viewj.vform;

/**
 * Subclass of VFormRecord that parses a record of type 2 and retains the information, and allows access to the information through getters.
 */
public class TwoVFormRecord extends VFormRecord {

	// Start offsets and lengths of the record fields and of each ARB field table entry
    
    static final int REC_ID_START = 0;
    /**
     * The ARB field table starts at byte 16, after the record ID byte and the 15 bytes reserved
     * for the name.
     */
    static final int ARB_NAME_START = REC_ID_START + 1;
    static final int ARB_FIELD_TABLE_START = ARB_NAME_START + 15;

    /**
     * Offsets inside one 8-byte ARB entry: screen field number 0, conversion code 2, application
     * length 4, buffer offset 6.
     */
    static final int SCREEN_FIELD_NUMBER_OFFSET = 0;
    static final int DATA_CONVERSION_CODE_OFFSET = SCREEN_FIELD_NUMBER_OFFSET + 2;
    static final int APPLICATION_FIELD_LENGTH_OFFSET = DATA_CONVERSION_CODE_OFFSET + 2;
    static final int APPLICATION_BUFFER_OFFSET_OFFSET = APPLICATION_FIELD_LENGTH_OFFSET + 2;

    static final int REC_ID_LEN = 1;
    static final int ARB_NAME_LEN = 15;
    static final int SCREEN_FIELD_NUMBER_LEN = 2;
    static final int DATA_CONVERSION_CODE_LEN = 2;
    static final int APPLICATION_FIELD_LENGTH_LEN = 2;
    static final int APPLICATION_BUFFER_OFFSET_LEN = 2;
    /**
     * The table always has 128 slots. A full table spans 16 + 128*8 = 1040 bytes.
     */
    static final int NUMBER_OF_ARB_ENTRIES = 128;

    /**
     * Instance variables: the record ID, the ARB name, and the entries as an array of ARBEntry.
     */
    String recID = "2";
    String arbName = "";
    /**
     * Stays null when no record bytes were given.
     */
    ARBEntry[] arbEntries = null;

    /**
     * Constructor - set initial values
     */
    public TwoVFormRecord() {
	// With no bytes set, init() returns at once.
	super();
	init();
    }

    /**
     * Constructor - given a byte array, parse it and retain the information.
     * 
     * @param buf
     */
    public TwoVFormRecord(byte[] buf) {
	super(buf);
	init();
    }
    
    /**
     * Call the init() method to parse the byte array and retain the contents
     */
    public void setRecordBytes(byte[] buf) {
	// Replaces the record bytes and builds a new entry array from them.
	super.setRecordBytes(buf);
	init();
    }

    /**
     * Parse the byte array and create the internal array of ARB entries
     */
    public void init() {

	if (bytes == null) {
	    return;
	}
	
	recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
	arbName = VFormReader.getStringFromByteArray(bytes, ARB_NAME_START, ARB_NAME_LEN);
	// The array always gets 128 slots, even if the record holds fewer entries.
	arbEntries = new ARBEntry[NUMBER_OF_ARB_ENTRIES];

	// Pull out the field table entries
	int startOfEntry = ARB_FIELD_TABLE_START;
	for (int i = 0; i < NUMBER_OF_ARB_ENTRIES; i++) {
	    // When the record ends early, the remaining slots stay null. Callers of getARBFieldEntries
	    // must allow for null elements.
	    if (bytes.length <= startOfEntry) {
		return;
	    }
	    arbEntries[i] = new ARBEntry();
	    arbEntries[i].screenFieldNumber = VFormReader.getInteger(bytes, startOfEntry + SCREEN_FIELD_NUMBER_OFFSET);
	    arbEntries[i].dataConversionCode = VFormReader.getInteger(bytes, startOfEntry + DATA_CONVERSION_CODE_OFFSET);
	    arbEntries[i].applicationFieldLength = VFormReader.getInteger(bytes, startOfEntry + APPLICATION_FIELD_LENGTH_OFFSET);
	    arbEntries[i].applicationBufferOffset = VFormReader.getInteger(bytes, startOfEntry + APPLICATION_BUFFER_OFFSET_OFFSET);
	    // Moves to the next entry, 8 bytes on.
	    startOfEntry += SCREEN_FIELD_NUMBER_LEN + DATA_CONVERSION_CODE_LEN + APPLICATION_FIELD_LENGTH_LEN + APPLICATION_BUFFER_OFFSET_LEN;
	}
    }

    /**
     * Return the record ID, two
     * 
     * @return
     */
    public String getRecordID() {
	return recID;
    }

    /**
     * Return the arb name
     * 
     * @return
     */
    public String getARBName() {
	return arbName;
    }

    /**
     * Return the array of field entries
     * 
     * @return
     */
    public ARBEntry[] getARBFieldEntries() {
	// Returns the internal array, which may contain null slots, or null if no bytes were set.
	return arbEntries;
    }

    /**
     * Override toString, return information about this object.
     */
    public String toString() {
        String out = "";
        String eol = System.getProperty("line.separator");

        out = out + "Record ID: " + recID + eol;
        out = out + "ARB name: " + arbName + eol;
        if (arbEntries != null) {
            for (int i = 0; i < arbEntries.length; i++) {
                // A null slot prints as "null".
                out = out + "ARB entry " + i + ": " + eol + arbEntries[i] + eol;
            }
        }

        return out;
    }
}
