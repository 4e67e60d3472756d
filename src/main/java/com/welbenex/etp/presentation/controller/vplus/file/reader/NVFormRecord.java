package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Extends VFormRecord.  NVFormRecord
 * objects represent save field name records.
 *
 */
public class NVFormRecord extends VFormRecord {
    // NOTE: All offsets and lengths are in bytes.

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: START
    ////////////////////////////////////////////

    /**
     * Constant specifying record ID start.
     */
    static final int REC_ID_START              = 0;

    /**
     * Constant specifying field name table start.
     */
    static final int FIELD_NAME_TABLE_START    = 2;

    /**
     * Constant specifying record ID length.
     */
    static final int REC_ID_LEN              = 1;

    /**
     * Constant specifying field name length.
     */
    static final int FIELD_NAME_LEN           = 15;

    /**
     * Constant specifying field name table entry length.
     */
    // Name plus a null byte:  16
    static final int FIELD_NAME_TABLE_ENTRY_LEN    = FIELD_NAME_LEN + 1;

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: END
    ////////////////////////////////////////////

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: START
    ////////////////////////////////////////////

    /**
     * Record ID, represented as string.
     */
    String recID = "N";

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
    public NVFormRecord() {
        super();

        init();
    }

    /**
     * Single parameter constructor that takes a byte array.
     * @param newRecordBytes the byte array corresponding to the save field name record
     */
    public NVFormRecord(byte[] newRecordBytes) {
        super(newRecordBytes);

        init();
    }

    /**
     * Resets the bytes and initializes.
     * @param newRecordBytes the new bytes representing the save field name record.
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
        // With no bytes, fieldNames stays null.
        if(bytes == null) {
            return;
        }

        recID = VFormReader.getStringFromByteArray(
            bytes,
            REC_ID_START,
            REC_ID_LEN
        );

        // Field names take up 16 bytes per entry in the file
        // record, but the entries end in a null byte.
        int numFields =
            ((bytes.length - FIELD_NAME_TABLE_START) / FIELD_NAME_TABLE_ENTRY_LEN);

        // Unlike the M record, this table starts at byte 2 and has no form name, so for example 2
        // + 2*16 = 34 bytes gives 2 names.
        fieldNames = new String[numFields];

        int offset = 0;

        for(int i=0; i<numFields; i++) {
            fieldNames[i] = VFormReader.getStringFromByteArray(
                bytes,
                FIELD_NAME_TABLE_START + offset,
                FIELD_NAME_LEN
            ).trim();

            // The stride includes the null byte, but only the 15 name bytes are read.
            offset += FIELD_NAME_TABLE_ENTRY_LEN;
        }
    }

    /**
     * Returns the record ID (N).
     * @return string representation of record ID
     */
    public String getRecordID() {
        return recID;
    }

    /**
     * Returns the save field names
     * @return array of save field names
     */
    public String[] getSaveFieldNames() {
        return fieldNames;
    }

    /**
     * Returns a long representation of the save field name record
     * @return a long representation of this save field name record
     */
    @Override
    public String toString() {
        String text = "";
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;

        if(fieldNames != null) {
            for(int i=0; i<fieldNames.length; i++) {
                text += "Save field name " + i + ": " + fieldNames[i] + lineSep;
            }
        }

        return text;
    }
}
