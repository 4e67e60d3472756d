package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Extends VFormRecord.  OVFormRecord
 * objects represent compiler message records.
 *
 */
public class OVFormRecord extends VFormRecord {
    // NOTE: All offsets and lengths are in bytes.

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: START
    ////////////////////////////////////////////

    /**
     * Constant specifying record ID start.
     */
    static final int REC_ID_START           = 0;

    /**
     * Constant specifying form name start.
     */
    static final int FORM_NAME_START        = 1;

    /**
     * Constant specifying message number start.
     */
    static final int MESSAGE_NUMBER_START   = 16;

    /**
     * Constant specifying message length start.
     */
    static final int MESSAGE_LENGTH_START   = 18;

    /**
     * Constant specifying message start.
     */
    static final int MESSAGE_START          = 20;

    /**
     * Constant specifying record ID length.
     */
    static final int REC_ID_LEN             = 1;

    /**
     * Constant specifying form name length.
     */
    static final int FORM_NAME_LEN          = 15;

    /**
     * Constant specifying message number length.
     */
    static final int MESSAGE_NUMBER_LEN     = 2;

    /**
     * Constant specifying message length length.
     */
    static final int MESSAGE_LENGTH_LEN     = 2;

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: END
    ////////////////////////////////////////////

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: START
    ////////////////////////////////////////////

    /**
     * Record ID, represented as string.
     */
    String recID = "O";

    /**
     * Form name.
     */
    String formName = "";

    /**
     * Message number.
     */
    int messageNumber = -1;

    /**
     * Message length.
     */
    int messageLength = -1;

    /**
     * Message value.
     */
    String message = "";

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: END
    ////////////////////////////////////////////

    /**
     * Zero parameter constructor.
     */
    public OVFormRecord() {
        super();

        init();
    }

    /**
     * Single parameter constructor that takes a byte array.
     * @param newRecordBytes the byte array corresponding to the compiler message record
     */
    public OVFormRecord(byte[] newRecordBytes) {
        super(newRecordBytes);

        init();
    }

    /**
     * Resets the bytes and initializes.
     * @param newRecordBytes the new bytes representing the compiler message record.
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
        // With no bytes, the number and length stay -1 and the message stays empty.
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
        );

        messageNumber = VFormReader.getInteger(
            bytes,
            MESSAGE_NUMBER_START
        );

        messageLength = VFormReader.getInteger(
            bytes,
            MESSAGE_LENGTH_START
        );

        // A zero or negative length leaves the message as an empty string.
        if(messageLength > 0) {
            // Never read past the end of the record
            int len = bytes.length - MESSAGE_START;

            // The length is clamped to what remains after byte 20: for example, a stored length of
            // 80 in a 50-byte record reads 30 bytes. A record shorter than 20 bytes makes len
            // negative.
            if(messageLength < len) {
                len = messageLength;
            }

            message = VFormReader.getStringFromByteArray(
                bytes,
                MESSAGE_START,
                len
            );
        }
    }

    /**
     * Returns the record ID (O).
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
     * Returns the message number.
     * @return message number
     */
    public int getMessageNumber() {
        return messageNumber;
    }

    /**
     * Returns the message length.
     * @return message length
     */
    public int getMessageLength() {
        return messageLength;
    }

    /**
     * Returns the message.
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns compiler message record.
     * @return a long representation of this compiler message
     */
    @Override
    public String toString() {
        String text = "";
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;
        text += "FormInfo name: " + formName + lineSep;
        text += "Message number: " + messageNumber + lineSep;
        text += "Message length: " + messageLength + lineSep;

        text +=
            "Message=" + lineSep +
            "'" + message + "'" + lineSep;

        return text;
    }
}
