/*
 * Holds the settings carried by a form-file record whose first byte is expected to be I: pause
 * seconds, wait for user, error light, holes or marks, corner cut, clock, bar code format and the
 * check-digit switch. The constructors and setRecordBytes pass the bytes to VFormRecord and then
 * call init, which slices fixed byte ranges from the inherited bytes field through
 * VFormReader.getStringFromByteArray. The getters and toString only return what init stored.
 * Strings are kept untrimmed, and no record length is checked before reading.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

// I rec
public class IVFormRecord extends VFormRecord
{
    // start form begin of record for each parameter
    static final int REC_ID_START = 0;
    /**
     * Byte 1 lies between the record ID and the pause seconds and is not read. From offset 2 on,
     * each START is the previous START plus its LEN (2 + 2 = 4, 4 + 3 = 7, and so on), ending
     * after byte 23.
     */
    static final int PAUSE_SECONDS_START = 2;
    static final int WAIT_FOR_USER_START = 4;
    static final int ERROR_LIGHT_START = 7;
    static final int HOLES_OR_MARKS_START = 8;
    static final int CORNER_CUT_REQUIRED_START = 13;
    static final int CLOCK_START = 16;
    static final int BAR_CODE_FORMAT_START = 20;
    static final int DISABLE_CHECK_DIGIT_START = 23;


    // length for each parameter
    static final int REC_ID_LEN = 1;
    static final int PAUSE_SECONDS_LEN = 2;
    static final int WAIT_FOR_USER_LEN = 3;
    static final int ERROR_LIGHT_LEN = 1;
    static final int HOLES_OR_MARKS_LEN = 5;
    static final int CORNER_CUT_REQUIRED_LEN = 3;
    static final int CLOCK_LEN = 4;
    static final int BAR_CODE_FORMAT_LEN = 3;
    static final int DISABLE_CHECK_DIGIT_LEN = 1;

    // parameters
    String recID = "I";
    String pauseSeconds = "";
    String waitForUser = "";
    /**
     * The single-character settings default to a space and keep it if their slice comes back null
     * or empty.
     */
    char   errorLight = ' ';
    String holesOrMarks = "";
    String cornerCutRequired    = "";
    String clock                = "";
    String barCodeFormat        = "";
    char   disableCheckDigit    = ' ';

    /**
     *  Constructor. Creates an empty IVFormRecord.
     */
    public IVFormRecord()
    {
        super();
        // init must follow super: field initializers such as recID = "I" run only after super
        // returns and would reset anything set earlier.
        init();
    }

    /**
     * Constructor. Creates an IVFormRecord from the given data.
     */
    public IVFormRecord(byte bytes[])
    {
        super(bytes);
        init();
    }

    @Override
    public void setRecordBytes(byte[] bRecord) {
        super.setRecordBytes(bRecord);
        // Re-parse so the getters describe the new bytes rather than the previous record.
        init();
    }

    /**
     * Parses the recordBytes, and initializes parameters.
     */
    public void init()
    {

        // nothing to parse without record bytes
        if(bytes == null)
            return;

        String  temp;

        // recID;
        recID = VFormReader.getStringFromByteArray(bytes,REC_ID_START,REC_ID_LEN);
        pauseSeconds = VFormReader.getStringFromByteArray(bytes,
            PAUSE_SECONDS_START,PAUSE_SECONDS_LEN);
        temp = VFormReader.getStringFromByteArray(bytes,
            WAIT_FOR_USER_START,WAIT_FOR_USER_LEN);
        // Kept as the raw 3-byte slice, without trimming or conversion.
        waitForUser = temp;

        temp = VFormReader.getStringFromByteArray(bytes,ERROR_LIGHT_START,ERROR_LIGHT_LEN);
        // Only the first character is kept. The null and empty checks leave errorLight unchanged
        // instead of letting charAt(0) throw.
        if(temp != null && temp.length() > 0)
            errorLight = temp.charAt(0);

        holesOrMarks = VFormReader.getStringFromByteArray(bytes,
            HOLES_OR_MARKS_START,HOLES_OR_MARKS_LEN);
        cornerCutRequired = VFormReader.getStringFromByteArray(bytes,
            CORNER_CUT_REQUIRED_START,CORNER_CUT_REQUIRED_LEN);
        clock = VFormReader.getStringFromByteArray(bytes,CLOCK_START,CLOCK_LEN);
        barCodeFormat = VFormReader.getStringFromByteArray(bytes,
            BAR_CODE_FORMAT_START,BAR_CODE_FORMAT_LEN);

        temp = VFormReader.getStringFromByteArray(bytes,
            DISABLE_CHECK_DIGIT_START,DISABLE_CHECK_DIGIT_LEN);

        // Same guard as the error light, applied to the one-byte check-digit flag.
        if(temp != null && temp.length() > 0)
            disableCheckDigit = temp.charAt(0);
    }

    /**
     * Returns the record ID of this IVFormRecord.
     */
    public String getRecordID()
    {
        return recID;
    }

	public String getPauseSeconds()
    {
        return pauseSeconds;
    }

	public String getWaitForUser()
	{
		return waitForUser;
	}

	public char getErrorLight()
    {
        return errorLight;
    }

	public String getHolesOrMarks()
    {
        return holesOrMarks;
    }

	public String getCornerCutRequired()
	{
		return cornerCutRequired;
	}

	public String getClock()
	{
		return clock;
	}

	public String getBarCodeFormat()
	{
		return barCodeFormat;
	}

	public char getDisableCheckDigit()
	{
       return disableCheckDigit;
	}

    /**
     * Returns a string representation of this IVFormRecord.
     */
    @Override
    public String toString()
    {
        String text = "";
        // Uses the platform line separator, and the char settings print as their single character,
        // a space if never parsed.
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;

        text += "Pause seconds: "+pauseSeconds+lineSep;
        text += "Wait for user to press enter: "+waitForUser+lineSep;
        text += "Error light: "+errorLight+lineSep;
        text += "Holes or marks: "+holesOrMarks+lineSep;
        text += "Corner cut required: "+cornerCutRequired+lineSep;
        text += "Clock On/After/None: "+clock+lineSep;
        text += "Bar code format: "+barCodeFormat+lineSep;
        text += "Disable check digit: "+disableCheckDigit+lineSep;

        return text;
    }

	} // end of class IVFormRecord
