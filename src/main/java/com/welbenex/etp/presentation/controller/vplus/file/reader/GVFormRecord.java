/*
 * Parses one variable-length form-file record whose first byte is expected to be G into the
 * description of a form field: form name, tag, number, length, name, display enhancement, type,
 * data type, initial value and trailing processing specs. Each constructor and setRecordBytes hand
 * the bytes to VFormRecord and then call init, which cuts fixed byte ranges out of the inherited
 * bytes field with VFormReader.getStringFromByteArray and stores them. The getters and toString
 * only read what init stored. Calling setRecordBytes again re-parses the same object in place, and
 * a field that fails to parse or is absent keeps whatever value it held before.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

// A formf*.i records are variable in length.  The FIRST Byte of record 
// is the REC_ID	when REC_ID = G, then the record 
// contains GVFormRecord data.
public class GVFormRecord extends VFormRecord
{
    // G rec

    // start form begin of record for each parameter
    static final int REC_ID_START = 0;
    /**
     * Offsets are zero-based byte positions, and each START equals the previous START plus its LEN
     * (the field tag starts at 1 + 15 = 16, the field number at 16 + 16 = 32), so the fixed fields
     * run back to back up to the initial value.
     */
    static final int FORM_NAME_START = 1;
    static final int FIELD_TAG_START = 16;
    static final int FIELD_NUMBER_START = 32;
    static final int FIELD_LENGTH_START = 35;
    static final int FIELD_NAME_START = 39;
    static final int FIELD_DISPLAY_ENHANCEMENT_START = 54;
    static final int FIELD_TYPE_START = 58;
    static final int FIELD_DATA_TYPE_START = 59;
    static final int INITIAL_VALUE_START = 63;
    static final int PROCESSING_SPECS_START = 128;

    // length for each parameter
    static final int REC_ID_LEN = 1;
    static final int FORM_NAME_LEN = 15;
    static final int FIELD_TAG_LEN = 16;
    static final int FIELD_NUMBER_LEN = 3;
    static final int FIELD_LENGTH_LEN = 4;
    static final int FIELD_NAME_LEN = 15;
    static final int FIELD_DISPLAY_ENHANCEMENT_LEN = 4;
    static final int FIELD_TYPE_LEN = 1;
    static final int FIELD_DATA_TYPE_LEN = 4;
    static final int INITIAL_VALUE_LEN = 64;

    // parameters
    String recID = "G";
    String formName = "";
    String fieldTag = "";
    /**
     * -1 marks a number that has not been parsed, and it survives when the digits in the record
     * fail to parse.
     */
    int    fieldNumber = -1;
    int    fieldLength = -1;
    String fieldName = "";
    String fieldEnhancement = "";
    /**
     * Unlike the other strings this one has no initializer, so it stays null until a record is
     * parsed, and toString then prints "null".
     */
    String fieldType;
    String fieldDataType    = "";
    String initialValue     = "";
    String processingSpecs  = "";

    /**
     *  Constructor. Creates an empty GVFormRecord.
     */
    public GVFormRecord()
    {
        super();
        // init must come after super because field initializers such as recID = "G" are applied
        // only once super returns, so values set any earlier would be reset by them.
        init();
    }

    /**
     * Constructor. Creates an GVFormRecord from the given data.
     */
    public GVFormRecord(byte bytes[])
    {
        super(bytes);
        init();
    }

    @Override
    public void setRecordBytes(byte[] bRecord) {
        // Re-parsing here keeps the getters in step with the new bytes instead of the previous
        // record.
        super.setRecordBytes(bRecord);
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

        String temp = "";

        // recID;
        recID     = VFormReader.getStringFromByteArray(bytes,REC_ID_START,REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes,FORM_NAME_START,FORM_NAME_LEN);
        fieldTag = VFormReader.getStringFromByteArray(bytes,FIELD_TAG_START,FIELD_TAG_LEN);

        temp = VFormReader.getStringFromByteArray(bytes,
            FIELD_NUMBER_START,FIELD_NUMBER_LEN);

        try {
            // The 3-byte slice is trimmed first, so "  7" becomes 7. Integer.valueOf rejects
            // blanks or letters, so a blank slice throws and fieldNumber keeps its old value,
            // which is -1 on a fresh object.
            fieldNumber = Integer.valueOf(temp.trim()).intValue();
        } catch (Exception e) {
            // The failure is only printed to standard output, and parsing carries on with the next
            // field.
            System.out.println("e=" + e);
        }

        temp  = VFormReader.getStringFromByteArray(bytes,FIELD_LENGTH_START,FIELD_LENGTH_LEN);

        try {
            // Same rule as the field number, but over 4 bytes and with the failure swallowed
            // silently.
            fieldLength = Integer.valueOf(temp.trim()).intValue();
        } catch (Exception e) {
        }

        fieldName = VFormReader.getStringFromByteArray(bytes,FIELD_NAME_START,FIELD_NAME_LEN);
        fieldEnhancement = VFormReader.getStringFromByteArray(bytes,
            FIELD_DISPLAY_ENHANCEMENT_START,
            FIELD_DISPLAY_ENHANCEMENT_LEN);
        fieldType = VFormReader.getStringFromByteArray(bytes,
            FIELD_TYPE_START,FIELD_TYPE_LEN);
        fieldDataType = VFormReader.getStringFromByteArray(bytes,
            FIELD_DATA_TYPE_START,FIELD_DATA_TYPE_LEN);
        initialValue = VFormReader.getStringFromByteArray(bytes,
            INITIAL_VALUE_START,INITIAL_VALUE_LEN);

        // Processing specs exist only when the record runs past offset 128, so a record of 128
        // bytes or fewer leaves processingSpecs unchanged, which is "" if it was never set.
        if((bytes.length-PROCESSING_SPECS_START) <= 0)
            return;

        // Everything from offset 128 to the end of the record is taken, so a 150-byte record
        // yields 150 - 128 = 22 bytes of specs.
        processingSpecs = VFormReader.getStringFromByteArray(bytes,
            PROCESSING_SPECS_START,bytes.length-PROCESSING_SPECS_START);
    }

    public String getRecordID()
    {
        return recID;
    }

    public String getFormName()
    {
        return formName;
    }

    public String getFieldTag()
    {
        return fieldTag;
    }

    public int getFieldNumber()
    {
        return fieldNumber;
    }

    public int getFieldLength()
    {
        return fieldLength;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getFieldDisplayEnhancement()
    {
        return fieldEnhancement;
    }

    public String getFieldType()
    {
        return fieldType;
    }


    public String getFieldDataType()
    {
        return fieldDataType;
    }

    public String getInitialValue()
    {
        return initialValue;
    }

    public String getProcessingSpecs()
    {
        return processingSpecs;
    }

    /**
     * Returns a string representation of this GVFormRecord.
     */
    @Override
    public String toString()
    {
        String text = "";
        // Uses the platform line separator, so the text differs between systems. The processing
        // specs start on a line of their own after their label.
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;
        text += "FormInfo name: " + formName + lineSep;
        text += "Field tag: " + fieldTag + lineSep;
        text += "Field number: " + fieldNumber + lineSep;
        text += "Field length: " + fieldLength + lineSep;
        text += "Field name: " + fieldName + lineSep;
        text += "Field display enhancement: " + fieldEnhancement + lineSep;
        text += "Field type: " + fieldType + lineSep;
        text += "Field data type: " + fieldDataType + lineSep;
        text += "Initial value: " + initialValue + lineSep;
        text += "Processing specs:" + lineSep + processingSpecs + lineSep;


        return text;
    }

} // end of class GVFormRecord
