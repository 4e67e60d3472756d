/*
 * Decodes a 60-byte options record into thirteen strings: a one-character record ID plus twelve
 * selection strings, five under screen names and seven under application names. The buffer
 * constructor and setRecordBytes pass the bytes to VFormRecord and then call init, which cuts each
 * string out at a fixed offset. The getters and toString report the values from the last parse.
 */
package com.welbenex.viewj.vform;

/**
 * Subclass of VFormRecord that parses a record of type 3.  Adds getters to retrieve form-wide processing specification options.
 */
public class ThreeVFormRecord extends VFormRecord {

    //static values indicating start, lengths, etc., of various fields in the form
    static final int REC_ID_START = 0;
    /**
     * Offset 1 is never read, because the one-byte record ID is followed by a selection block
     * starting at 2. Screen selections are 6 bytes each, starting at 2, 8, 14, 20 and 26.
     */
    static final int SCREEN_CHAR_SELECTION_START = REC_ID_START + 2;
    static final int SCREEN_DATE_SELECTION_START = SCREEN_CHAR_SELECTION_START + 6;
    static final int SCREEN_DIG_SELECTION_START = SCREEN_DATE_SELECTION_START + 6;
    static final int SCREEN_NUM_SELECTION_START = SCREEN_DIG_SELECTION_START + 6;
    static final int SCREEN_IMP_SELECTION_START = SCREEN_NUM_SELECTION_START + 6;
    /**
     * Application selections are 4 bytes each, starting at 32, 36, 40, 44, 48, 52 and 56, so the
     * last one ends just before byte 60.
     */
    static final int APPLICATION_CHAR_SELECTION_START = SCREEN_IMP_SELECTION_START + 6;
    static final int APPLICATION_INT_OR_DINT_SELECTION_START = APPLICATION_CHAR_SELECTION_START + 4;
    static final int APPLICATION_REAL_OR_LONG_SELECTION_START = APPLICATION_INT_OR_DINT_SELECTION_START + 4;
    static final int APPLICATION_PACK_SELECTION_START = APPLICATION_REAL_OR_LONG_SELECTION_START + 4;
    static final int APPLICATION_ZONE_SELECTION_START = APPLICATION_PACK_SELECTION_START + 4;
    static final int APPLICATION_FDEC_SELECTION_START = APPLICATION_ZONE_SELECTION_START + 4;
    static final int APPLICATION_YYMMDD_SELECTION_START = APPLICATION_FDEC_SELECTION_START + 4;

    /**
     * Widths passed to getStringFromByteArray. Each must match the gap between its start constant
     * and the next, because the starts add the same widths as literals.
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

    /**
     * Defaults kept while no buffer has been parsed; init replaces all thirteen.
     */
    String recID = "3"; // type 3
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
     * Constructor
     */
    public ThreeVFormRecord() {
	super();
	// init returns at once when bytes is null, so the defaults above remain.
	init();
    }

    /**
     * Constructor
     * 
     * @param buf
     */
    public ThreeVFormRecord(byte[] buf) {
	super(buf);
	// init runs only after the superclass constructor has taken the buffer, so it parses what is
	// stored in bytes.
	init();
    }

    public void setRecordBytes(byte[] buf) {
	// Re-parsing on each new buffer keeps every getter in step with it, since init overwrites all
	// thirteen fields.
	super.setRecordBytes(buf);
	init();
    }

    /**
     * Initializes the internal data structures, given the byte array
     */
    public void init() {
	// Only a null buffer is rejected; no length check follows. A buffer shorter than 60 bytes
	// gives whatever getStringFromByteArray yields for a slice past its end. Each read uses its
	// own fixed offset and depends on no other value, so the reads could run in any order.
	if (bytes == null) {
	    return;
	}
	recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START,
		REC_ID_LEN);

	screenCharSelection = VFormReader.getStringFromByteArray(bytes,
		SCREEN_CHAR_SELECTION_START, SCREEN_CHAR_SELECTION_LEN);

	screenDateSelection = VFormReader.getStringFromByteArray(bytes,
		SCREEN_DATE_SELECTION_START, SCREEN_DATE_SELECTION_LEN);

	screenDIGSelection = VFormReader.getStringFromByteArray(bytes,
		SCREEN_DIG_SELECTION_START, SCREEN_DIG_SELECTION_LEN);

	screenNUMSelection = VFormReader.getStringFromByteArray(bytes,
		SCREEN_NUM_SELECTION_START, SCREEN_NUM_SELECTION_LEN);

	screenIMPSelection = VFormReader.getStringFromByteArray(bytes,
		SCREEN_IMP_SELECTION_START, SCREEN_IMP_SELECTION_LEN);

	applicationCharSelection = VFormReader.getStringFromByteArray(bytes,
		APPLICATION_CHAR_SELECTION_START,
		APPLICATION_CHAR_SELECTION_LEN);

	applicationINTOrDINTSelection = VFormReader.getStringFromByteArray(
		bytes, APPLICATION_INT_OR_DINT_SELECTION_START,
		APPLICATION_INT_OR_DINT_SELECTION_LEN);

	applicationREALOrLONGSelection = VFormReader.getStringFromByteArray(
		bytes, APPLICATION_REAL_OR_LONG_SELECTION_START,
		APPLICATION_REAL_OR_LONG_SELECTION_LEN);

	applicationPACKSelection = VFormReader.getStringFromByteArray(bytes,
		APPLICATION_PACK_SELECTION_START,
		APPLICATION_PACK_SELECTION_LEN);

	applicationZONESelection = VFormReader.getStringFromByteArray(bytes,
		APPLICATION_ZONE_SELECTION_START,
		APPLICATION_ZONE_SELECTION_LEN);

	applicationFDECSelection = VFormReader.getStringFromByteArray(bytes,
		APPLICATION_FDEC_SELECTION_START,
		APPLICATION_FDEC_SELECTION_LEN);

	// The last slice covers bytes 56 through 59, the end of the layout.
	applicationYYMMDDSelection = VFormReader.getStringFromByteArray(bytes,
		APPLICATION_YYMMDD_SELECTION_START,
		APPLICATION_YYMMDD_SELECTION_LEN);
    }

    /**
     * Returns the record ID
     * 
     * @return
     */
    public String getRecordID() {
	return recID;
    }

    /**
     * Returns the screenCharSelection string
     * 
     * @return
     */
    public String getScreenCharSelection() {
	return screenCharSelection;
    }

    /**
     * Returns the screenDateSelection string
     * 
     * @return
     */
    public String getScreenDateSelection() {
	return screenDateSelection;
    }

    /**
     * Returns the screenDIGSelection string
     * 
     * @return
     */
    public String getScreenDIGSelection() {
	return screenDIGSelection;
    }

    /**
     * Returns the screenNUMSelection string
     * 
     * @return
     */
    public String getScreenNUMSelection() {
	return screenNUMSelection;
    }

    /**
     * Returns the screenIMPSelection string
     * 
     * @return
     */
    public String getScreenIMPSelection() {
	return screenIMPSelection;
    }

    /**
     * Returns the applicationCharSelection string
     * 
     * @return
     */
    public String getApplicationCharSelection() {
	return applicationCharSelection;
    }

    /**
     * Returns the applicationINTOrDINTSelection string
     * 
     * @return
     */
    public String getApplicationINTOrDINTSelection() {
	return applicationINTOrDINTSelection;
    }

    /**
     * Returns the applicationREALOrLONGSelection string
     * 
     * @return
     */
    public String getApplicationREALOrLONGSelection() {
	return applicationREALOrLONGSelection;
    }

    /**
     * Returns the applicationPACKSelection string
     * 
     * @return
     */
    public String getApplicationPACKSelection() {
	return applicationPACKSelection;
    }

    /**
     * Returns the applicationZONESelection string
     * 
     * @return
     */
    public String getApplicationZONESelection() {
	return applicationZONESelection;
    }

    /**
     * Returns the applicationFDECSelection string
     * 
     * @return
     */
    public String getApplicationFDECSelection() {
	return applicationFDECSelection;
    }

    /**
     * Returns the applicationYYMMDDSelection string
     * 
     * @return
     */
    public String getApplicationYYMMDDSelection() {
	return applicationYYMMDDSelection;
    }

    /**
     * An override of the toString method, returns information about this type
     * of record
     */
    public String toString() {
        // One labelled line per field in declaration order, each ended by the platform line
        // separator; nothing is printed for offset 1.
        String out = "";
        String eol = System.getProperty("line.separator");

        out = out + "Record ID: " + recID + eol;
        out = out + "Screen char selection: " + screenCharSelection + eol;
        out = out + "Screen date selection: " + screenDateSelection + eol;
        out = out + "Screen DIG selection: " + screenDIGSelection + eol;
        out = out + "Screen NUM selection: " + screenNUMSelection + eol;
        out = out + "Screen IMP selection: " + screenIMPSelection + eol;
        out = out + "Application char selection: " + applicationCharSelection + eol;
        out = out + "Application INT/DINT selection: " + applicationINTOrDINTSelection + eol;
        out = out + "Application REAL/LONG selection: " + applicationREALOrLONGSelection + eol;
        out = out + "Application PACK selection: " + applicationPACKSelection + eol;
        out = out + "Application ZONE selection: " + applicationZONESelection + eol;
        out = out + "Application FDEC selection: " + applicationFDECSelection + eol;
        out = out + "Application YYMMDD selection: " + applicationYYMMDDSelection + eol;

        return out;
    }
}
