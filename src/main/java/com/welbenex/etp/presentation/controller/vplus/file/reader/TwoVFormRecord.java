package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * 2V form record.
 *
 */
public class TwoVFormRecord extends VFormRecord {
    /**
     * Record layout: the ID at 0, the ARB name at 1, and a table of 8-byte entries starting at 16.
     */
    static final int REC_ID_START = 0;
    static final int ARB_NAME_START = 1;
    static final int ARB_FIELD_TABLE_START = 16;
    
    /**
     * Offsets inside one ARB entry. Four 2-byte integers give the 8-byte stride used in init().
     */
    static final int SCREEN_FIELD_NUMBER_OFFSET = 0;
    static final int DATA_CONVERSION_CODE_OFFSET = 2;
    static final int APPLICATION_FIELD_LENGTH_OFFSET = 4;
    static final int APPLICATION_BUFFER_OFFSET_OFFSET = 6;

    
    static final int REC_ID_LEN = 1;
    /**
     * The name fills the bytes from 1 up to the start of the table at byte 16.
     */
    static final int ARB_NAME_LEN = ARB_FIELD_TABLE_START - ARB_NAME_START;
    static final int SCREEN_FIELD_NUMBER_LEN = 2;
    static final int DATA_CONVERSION_CODE_LEN = 2;
    static final int APPLICATION_FIELD_LENGTH_LEN = 2;
    static final int APPLICATION_BUFFER_OFFSET_LEN = 2;
    
    /**
     * The entry array always has this many slots. Slots past the end of the data remain null.
     */
    static final int NUMBER_OF_ARB_ENTRIES = 128;
    
    // Field data
    String recID = "2";
    String arbName = "";
    ARBEntry arbEntries[] = null;
    
    /**
     * Default constructor.
     */
    public TwoVFormRecord() {
        super();
        init();
    }

    /**
     * Constructor.
     * 
     * @param b The bytes for this record.
     */
    public TwoVFormRecord(byte b[]) {
        super(b);
        init();
    }
    
    /**
     * Sets the byte array for representing the record.
     * @param b the byte array for representing the record
     */
    @Override
    public void setRecordBytes(byte b[]) {
        super.setRecordBytes(b);
        init();
    }
    
    /**
     * Does initialization using the byte array.
     */
    public void init() {
        if (bytes == null) {
            return;
        }
        
        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        arbName = VFormReader.getStringFromByteArray(bytes, ARB_NAME_START, ARB_NAME_LEN);
        
        // 128 entries to process
        arbEntries = new ARBEntry[NUMBER_OF_ARB_ENTRIES];
        
        int offset = ARB_FIELD_TABLE_START;
        
        for (int i = 0; i < NUMBER_OF_ARB_ENTRIES; i++) {
            // Parsing stops at the first entry whose start lies past the data. Entry i starts at
            // 16 + 8*i, so entry 127 is at 1032.
            if (bytes.length <= offset) {
                return;
            }
            
            arbEntries[i] = new ARBEntry();
            
            arbEntries[i].screenFieldNumber = VFormReader.getInteger(bytes, offset + SCREEN_FIELD_NUMBER_OFFSET);
            arbEntries[i].dataConversionCode = VFormReader.getInteger(bytes, offset + DATA_CONVERSION_CODE_OFFSET);
            arbEntries[i].applicationFieldLength = VFormReader.getInteger(bytes, offset + APPLICATION_FIELD_LENGTH_OFFSET);
            arbEntries[i].applicationBufferOffset = VFormReader.getInteger(bytes, offset + APPLICATION_BUFFER_OFFSET_OFFSET);
            
            offset += (8);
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
     * Gets the arb name.
     * @return the arb name
     */
    public String getARBName() {
        return arbName;
    }

    /**
     * Gets the ARB field entries.
     * @return the ARB field entries.
     */
    public ARBEntry[] getARBFieldEntries() {
        // May contain null elements for entries that were not present in the bytes.
        return arbEntries;
    }
   
    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    @Override
    public String toString() {
    	String text = "";
    	String lineSep = System.getProperty("line.separator");
    	
    	text += "Record ID: " + recID + lineSep;
        text += "ARB name: " + arbName + lineSep;
        
        if (arbEntries != null) {
	        for (int i = 0; i < arbEntries.length; i++) {
	        	// Null slots are printed as the text "null" through string concatenation.
	        	text += "ARB entry " + i + ": " + lineSep + arbEntries[i] + lineSep;
	        }
        }
        
        return text;
    }
}
