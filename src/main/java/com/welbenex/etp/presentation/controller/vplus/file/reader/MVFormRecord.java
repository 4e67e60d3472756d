package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Extends VFormRecord.  MVFormRecord
 * objects represent field name records.
 *
 */
public class MVFormRecord extends VFormRecord {
    // NOTE: All offsets and lengths are in bytes.

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: START
    ////////////////////////////////////////////

    /**
     * Constant specifying record ID start.
     */
    static final int REC_ID_START              = 0;

    /**
     * Constant specifying form name start.
     */
    static final int FORM_NAME_START           = 1;

    /**
     * Constant specifying field name table start.
     */
    static final int FIELD_NAME_TABLE_START    = 16;

    /**
     * Record ID length.
     */
    static final int REC_ID_LEN              = 1;

    /**
     * Form name length.
     */
    static final int FORM_NAME_LEN           = 15;

    /**
     * Field name table entry length (the name only; each entry
     * in the record is followed by a null byte).
     */
    static final int FIELD_NAME_TABLE_ENTRY_LEN    = 15;

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: END
    ////////////////////////////////////////////

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: START
    ////////////////////////////////////////////

    /**
     * Record ID, represented as string.
     */
    String recID = "M";

    /**
     * Form name.
     */
    String formName = "";

    /**
     * Array of field names.
     */
    String[] fieldNames = null;

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: END
    ////////////////////////////////////////////

    /**
     * Zero parameter constructor.
     */
    public MVFormRecord() {
        super();

        init();
    }

    /**
     * Single parameter constructor that takes a byte array.
     * @param newRecordBytes the byte array corresponding to the field name record
     */
    public MVFormRecord(byte[] newRecordBytes) {
        super(newRecordBytes);

        init();
    }

    /**
     * Resets the bytes and initializes.
     * @param newRecordBytes the new bytes representing the field name record.
     */
    @Override
    public void setRecordBytes(byte[] newRecordBytes) {
        super.setRecordBytes(newRecordBytes);

        init();
    }

    /**
     * Initialization method.  Assumes the bytes have been set.  Sets
     * the fields from the bytes.
     */
    public void init() {
        // With no bytes, fieldNames stays null rather than becoming an empty array.
        if(bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(
            bytes,
            REC_ID_START,
            REC_ID_LEN
        );

        formName = VFormReader.getStringFromByteArray(
            bytes,
            FORM_NAME_START,
            FORM_NAME_LEN
        ).trim();

        // Field names take up 16 bytes per entry in the file
        // record, but the entries end in a null byte.
        int numFields =
            ((bytes.length - FIELD_NAME_TABLE_START) / (FIELD_NAME_TABLE_ENTRY_LEN + 1));

        // Field names are counted from the record length rather than from a stored count, so
        // trailing bytes shorter than a full 16-byte entry are ignored. For example, 16 + 3*16 + 5
        // = 69 bytes gives 3 names.
        fieldNames = new String[numFields];

        int offset = 0;

        for(int i=0; i<numFields; i++) {
            fieldNames[i] = VFormReader.getStringFromByteArray(
                bytes,
                FIELD_NAME_TABLE_START + offset,
                FIELD_NAME_TABLE_ENTRY_LEN
            ).trim();

            // Skips the 15-byte name and its terminating null byte.
            offset += FIELD_NAME_TABLE_ENTRY_LEN + 1;
        }
    }

    /**
     * Returns the record ID (M).
     * @return string representation of record ID
     */
    public String getRecordID() {
        return recID;
    }

    /**
     * Returns the form name.
     * @return form name
     */
    public String getFormName() {
        return formName;
    }

    /**
     * Returns the field names
     * @return array of field names
     */
    public String[] getFieldNames() {
        return fieldNames;
    }

    /**
     * Returns a long representation of field name record
     * @return a long representation of this field name record
     */
    @Override
    public String toString() {
        String text = "";
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;
        text += "FormInfo name: " + formName + lineSep;

        if(fieldNames != null) {
            for(int i=0; i<fieldNames.length; i++) {
                text += "Field name " + i + ": " + fieldNames[i] + lineSep;
            }
        }

        return text;
    }
}
