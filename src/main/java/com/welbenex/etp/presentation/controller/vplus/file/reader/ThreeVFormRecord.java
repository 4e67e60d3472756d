/*
 * Decodes a record made of a one-byte record ID and twelve text selections at fixed positions into
 * cached strings. Constructors and setRecordBytes pass the bytes to the superclass and then call
 * init. init reads each range through VFormReader.getStringFromByteArray, and the getters and
 * toString return only what the latest init stored.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * 3V form record.
 *
 */
public class ThreeVFormRecord extends VFormRecord {
    /**
     * The record ID occupies byte 0 only, and the first screen selection starts at 2, so byte 1 is
     * not read.
     */
    static final int REC_ID_START = 0;
    /**
     * The five screen selections sit 6 bytes apart, at 2, 8, 14, 20 and 26, ending at 32 where the
     * application selections begin.
     */
    static final int SCREEN_CHAR_SELECTION_START = 2;
    static final int SCREEN_DATE_SELECTION_START = 8;
    static final int SCREEN_DIG_SELECTION_START = 14;
    static final int SCREEN_NUM_SELECTION_START = 20;
    static final int SCREEN_IMP_SELECTION_START = 26;
    /**
     * The seven application selections sit 4 bytes apart from 32; the last, at 56 with length 4,
     * ends at byte 60.
     */
    static final int APPLICATION_CHAR_SELECTION_START = 32;
    static final int APPLICATION_INT_OR_DINT_SELECTION_START = 36;
    static final int APPLICATION_REAL_OR_LONG_SELECTION_START = 40;
    static final int APPLICATION_PACK_SELECTION_START = 44;
    static final int APPLICATION_ZONE_SELECTION_START = 48;
    static final int APPLICATION_FDEC_SELECTION_START = 52;
    static final int APPLICATION_YYMMDD_SELECTION_START = 56;
    
    /**
     * Each start plus its length gives the next start; for example, screen IMP gives 26 + 6 = 32
     * for application char.
     */
    static final int REC_ID_LEN = 1;
    static final int SCREEN_CHAR_SELECTION_LEN = 6;
    static final int SCREEN_DATE_SELECTION_LEN = 6;
    static final int SCREEN_DIG_SELECTION_LEN = 6;
    static final int SCREEN_NUM_SELECTION_LEN = 6;
    static final int SCREEN_IMP_SELECTION_LEN = 6;
    static final int APPLICATION_CHAR_SELECTION_LEN = 4;
    static final int APPLICATION_INT_OR_DINT_SELECTION_LEN = 4;
    static final int APPLICATION_REAL_OR_LONG_SELECTION_LEN = 4;
    static final int APPLICATION_PACK_SELECTION_LEN = 4;
    static final int APPLICATION_ZONE_SELECTION_LEN = 4;
    static final int APPLICATION_FDEC_SELECTION_LEN = 4;
    static final int APPLICATION_YYMMDD_SELECTION_LEN = 4;
    
    // Field data
    String recID = "3";
    /**
     * These defaults stay when init finds no bytes, so such a record reports empty selections.
     */
    String screenCharSelection = "";
    String screenDateSelection = "";
    String screenDIGSelection = "";
    String screenNUMSelection = "";
    String screenIMPSelection = "";
    String applicationCharSelection = "";
    String applicationINTOrDINTSelection = "";
    String applicationREALOrLONGSelection = "";
    String applicationPACKSelection = "";
    String applicationZONESelection = "";
    String applicationFDECSelection = "";
    String applicationYYMMDDSelection = "";
    
    /**
     * Default constructor.
     */
    public ThreeVFormRecord() {
        super();
        // init runs after the superclass constructor so it can read the bytes the superclass
        // holds; with none it returns at once.
        init();
    }

    /**
     * Constructor.
     * 
     * @param b The bytes for this record.
     */
    public ThreeVFormRecord(byte b[]) {
        super(b);
        // Parses the given bytes at once, so the getters are usable right after construction.
        init();
    }
    
    /**
     * Sets the byte array for representing the record.
     * @param b the byte array for representing the record
     */
    @Override
    public void setRecordBytes(byte b[]) {
        super.setRecordBytes(b);
        // Re-parsing keeps the cached strings in step with the new bytes instead of the previous
        // record.
        init();
    }
    
    /**
     * Does initialization using the byte array.
     */
    public void init() {
        // With no bytes, every field keeps its current value.
        if (bytes == null) {
            return;
        }
        
        // Every value is read as a string of its fixed length, and all thirteen reads happen on
        // each call with non-null bytes.
        recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        screenCharSelection = VFormReader.getStringFromByteArray(bytes, SCREEN_CHAR_SELECTION_START, SCREEN_CHAR_SELECTION_LEN);
        screenDateSelection = VFormReader.getStringFromByteArray(bytes, SCREEN_DATE_SELECTION_START, SCREEN_DATE_SELECTION_LEN);
        screenDIGSelection = VFormReader.getStringFromByteArray(bytes, SCREEN_DIG_SELECTION_START, SCREEN_DIG_SELECTION_LEN);
        screenNUMSelection = VFormReader.getStringFromByteArray(bytes, SCREEN_NUM_SELECTION_START, SCREEN_NUM_SELECTION_LEN);
        screenIMPSelection = VFormReader.getStringFromByteArray(bytes, SCREEN_IMP_SELECTION_START, SCREEN_IMP_SELECTION_LEN);
        applicationCharSelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_CHAR_SELECTION_START, APPLICATION_CHAR_SELECTION_LEN);
        applicationINTOrDINTSelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_INT_OR_DINT_SELECTION_START, APPLICATION_INT_OR_DINT_SELECTION_LEN);
        applicationREALOrLONGSelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_REAL_OR_LONG_SELECTION_START, APPLICATION_REAL_OR_LONG_SELECTION_LEN);
        applicationPACKSelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_PACK_SELECTION_START, APPLICATION_PACK_SELECTION_LEN);
        applicationZONESelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_ZONE_SELECTION_START, APPLICATION_ZONE_SELECTION_LEN);
        applicationFDECSelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_FDEC_SELECTION_START, APPLICATION_FDEC_SELECTION_LEN);
        // The YYMMDD selection is the last range, bytes 56 to 59.
        applicationYYMMDDSelection = VFormReader.getStringFromByteArray(bytes, APPLICATION_YYMMDD_SELECTION_START, APPLICATION_YYMMDD_SELECTION_LEN);
    }
    
    /**
     * Gets the record ID.
     * @return the record ID
     */
    public String getRecordID() {
        return recID;
    }
    
    public String getScreenCharSelection() {
        return screenCharSelection;
    }

    public String getScreenDateSelection() {
        return screenDateSelection;
    }

    public String getScreenDIGSelection() {
        return screenDIGSelection;
    }

    public String getScreenNUMSelection() {
        return screenNUMSelection;
    }
    
    public String getScreenIMPSelection() {
        return screenIMPSelection;
    }
    
    public String getApplicationCharSelection() {
        return applicationCharSelection;
    }
    
    public String getApplicationINTOrDINTSelection() {
        return applicationINTOrDINTSelection;
    }
    
    public String getApplicationREALOrLONGSelection() {
        return applicationREALOrLONGSelection;
    }
        
    public String getApplicationPACKSelection() {
        return applicationPACKSelection;
    }
    
    public String getApplicationZONESelection() {
        return applicationZONESelection;
    }
    
    public String getApplicationFDECSelection() {
        return applicationFDECSelection;
    }
    
    public String getApplicationYYMMDDSelection() {
        return applicationYYMMDDSelection;
    }    
    
    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    @Override
    public String toString() {
    	String text = "";
    	// Builds one labelled line per field, ended by the platform line separator; values print
    	// exactly as init stored them.
    	String lineSep = System.getProperty("line.separator");
    	
    	text += "Record ID: " + recID + lineSep;
        text += "Screen char selection: " + screenCharSelection + lineSep;
        text += "Screen date selection: " + screenDateSelection + lineSep;
        text += "Screen DIG selection: " + screenDIGSelection + lineSep;
        text += "Screen NUM selection: " + screenNUMSelection + lineSep;
        text += "Screen IMP selection: " + screenIMPSelection + lineSep;
        text += "Application char selection: " + applicationCharSelection + lineSep;
        text += "Application INT/DINT selection: " + applicationINTOrDINTSelection + lineSep;
        text += "Application REAL/LONG selection: " + applicationREALOrLONGSelection + lineSep;
        text += "Application PACK selection: " + applicationPACKSelection + lineSep;
        text += "Application ZONE selection: " + applicationZONESelection + lineSep;
        text += "Application FDEC selection: " + applicationFDECSelection + lineSep;
        text += "Application YYMMDD selection: " + applicationYYMMDDSelection + lineSep;
        
        return text;
    }
}
