package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Extends VFormRecord.  LVFormRecord
 * objects represent form header records.
 *
 */
public class LVFormRecord extends VFormRecord {
    /**
     * Constant representing normal sequence.
     */
    public static final int SEQUENCE_NORMAL = 0;

    /**
     * Constant representing repeat sequence.
     */
    public static final int SEQUENCE_REPEAT = 1;

    /**
     * Constant representing appending sequence.
     */
    public static final int SEQUENCE_APPENDING = 2;

    /**
     * Constant representing clear option.
     */
    public static final int NEXT_CLEAR = 0;

    /**
     * Constant representing append option.
     */
    public static final int NEXT_APPEND = 1;

    /**
     * Constant representing freeze/append option.
     */
    public static final int NEXT_FREEZE_APPEND = 2;

    // NOTE: All offsets and lengths are in bytes.

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: START
    ////////////////////////////////////////////

    /**
     * Constant specifying record ID start.
     */
    static final int REC_ID_START               = 0;

    /**
     * Constant specifying form name start.
     */
    static final int FORM_NAME_START            = 1;

    /**
     * Constant specifying terminal name start.
     */
    static final int TERMINAL_NAME_START        = 16;

    /**
     * Constant specifying next form name start.
     */
    static final int NEXT_FORM_NAME_START       = 22;

    /**
     * Constant specifying number of fields start.
     */
    static final int NUM_FIELDS_START           = 37;

    /**
     * Constant specifying highest field number start.
     */
    static final int HIGHEST_FIELD_NUMBER_START = 38;

    /**
     * Constant specifying number of lines start.
     */
    static final int NUM_LINES_START            = 39;

    /**
     * Constant specifying current form option start.
     */
    static final int CURRENT_FORM_OPTION_START  = 40;

    /**
     * Constant specifying next form option start.
     */
    static final int NEXT_FORM_OPTION_START     = 41;

    /**
     * Constant specifying data buffer length start.
     */
    static final int DATA_BUFFER_LENGTH_START   = 42;

    /**
     * Constant specifying input buffer length start.
     */
    static final int INPUT_BUFFER_LENGTH_START  = 44;

    /**
     * Constant specifying screen length start.
     */
    static final int SCREEN_LENGTH_START        = 46;

    /**
     * Constant specifying protect string length start.
     */
    static final int PROTECT_STRING_LENGTH_START= 48;

    /**
     * Constant specifying code length start.
     */
    static final int CODE_LENGTH_START          = 50;

    /**
     * Constant specifying init index start.
     */
    static final int INIT_INDEX_START           = 52;

    /**
     * Constant specifying field index start.
     */
    static final int FIELD_INDEX_START          = 54;

    /**
     * Constant specifying finish index start.
     */
    static final int FINISH_INDEX_START         = 56;

    /**
     * Constant specifying initial values buffer length start.
     */
    static final int INITIAL_VALUES_BUFFER_LENGTH_START = 58;

    /**
     * Constant specifying main parent form number start.
     */
    static final int MAIN_PARENT_FORM_NUMBER_START      = 60;

    /**
     * Constant specifying form number start.
     */
    static final int FORM_NUMBER_START          = 62;

    /**
     * Constant specifying number of code records start.
     */
    static final int NUM_CODE_RECORDS_START     = 64;

    /**
     * Constant specifying ARB record length start.
     */
    static final int ARB_RECORD_LENGTH_START    = 66;

    /**
     * Constant specifying reserved start.
     */
    static final int RESERVED_START             = 68;

    /**
     * Constant specifying field descriptions start.
     */
    static final int FIELD_DESC_START           = 70;

    /**
     * Length offset start/relative start.
     */
    static final int LENGTH_OFFSET         = 0;

    /**
     * Data buffer position offset start/relative start.
     */
    static final int DATA_BUFFER_POS_OFFSET= 2;

    /**
     * Input buffer position offset start/relative start.
     */
    static final int INPUT_BUFFER_POS_OFFSET= 4;

    /**
     * Initial buffer position offset start/relative start.
     */
    static final int INIT_BUFFER_POS_OFFSET= 6;

    /**
     * Initial buffer length start/relative start.
     */
    static final int INIT_BUFFER_LEN_OFFSET = 8;

    /**
     * Enhancement character offset start/relative start.
     */
    static final int ENHANCEMENT_CHAR_OFFSET= 10;

    /**
     * Row offset start/relative start.
     */
    static final int ROW_OFFSET         = 11;

    /**
     * Column offset start/relative start.
     */
    static final int COLUMN_OFFSET      = 12;

    /**
     * Number offset start/relative start.
     */
    static final int NUMBER_OFFSET      = 13;

    /**
     * Bracket code offset start/relative start.
     */
    static final int BRACKET_CODE_OFFSET= 14;

    /**
     * Type offset start/relative start.
     */
    static final int TYPE_OFFSET        = 15;

    /**
     * Data type offset start/relative start.
     */
    static final int DATA_TYPE_OFFSET   = 16;

    /**
     * Number of decimal places offset start/relative start.
     */
    static final int NUM_DECIMAL_PLACES_OFFSET  = 17;

    /**
     * Security enhancement offset start/relative start.
     */
    static final int SECURITY_ENHANCEMENT_OFFSET= 18;

    /**
     * Color offset start/relative start.
     */
    static final int COLOR_OFFSET       = 20;

    /**
     * Record ID Length.
     */
    static final int REC_ID_LEN = 1;

    /**
     * Form name length.
     */
    static final int FORM_NAME_LEN = 15;

    /**
     * Terminal name length.
     */
    static final int TERMINAL_NAME_LEN = 6;

    /**
     * Next form name length.
     */
    static final int NEXT_FORM_NAME_LEN = 15;

    /**
     * Number of fields length.
     */
    static final int NUM_FIELDS_LEN = 1;

    /**
     * Highest field number length.
     */
    static final int HIGHEST_FIELD_NUMBER_LEN = 1;

    /**
     * Number of lines length.
     */
    static final int NUM_LINES_LEN = 1;

    /**
     * Current form option length.
     */
    static final int CURRENT_FORM_OPTION_LEN = 1;

    /**
     * Next form option length.
     */
    static final int NEXT_FORM_OPTION_LEN = 1;

    /**
     * Data buffer length length.
     */
    static final int DATA_BUFFER_LENGTH_LEN = 2;

    /**
     * Input buffer length length.
     */
    static final int INPUT_BUFFER_LENGTH_LEN = 2;

    /**
     * Screen length length.
     */
    static final int SCREEN_LENGTH_LEN = 2;

    /**
     * Protect string length length.
     */
    static final int PROTECT_STRING_LENGTH_LEN = 2;

    /**
     * Code length length.
     */
    static final int CODE_LENGTH_LEN = 2;

    /**
     * Initial index length.
     */
    static final int INIT_INDEX_LEN = 2;

    /**
     * Field index length.
     */
    static final int FIELD_INDEX_LEN = 2;

    /**
     * Finish index length.
     */
    static final int FINISH_INDEX_LEN = 2;

    /**
     * Initial values buffer length.
     */
    static final int INITIAL_VALUES_BUFFER_LENGTH_LEN = 2;

    /**
     * Main parent form number length.
     */
    static final int MAIN_PARENT_FORM_NUMBER_LEN = 2;

    /**
     * Form number length.
     */
    static final int FORM_NUMBER_LEN = 2;

    /**
     * Number of code records length.
     */
    static final int NUM_CODE_RECORDS_LEN = 2;

    /**
     * ARB record length length.
     */
    static final int ARB_RECORD_LENGTH_LEN = 2;

    /**
     * Reserved length.
     */
    static final int RESERVED_LEN = 2;

    /**
     * Length length.
     */
    static final int LENGTH_LEN = 2;

    /**
     * Data buffer position length.
     */
    static final int DATA_BUFFER_POS_LEN = 2;

    /**
     * Input buffer position length.
     */
    static final int INPUT_BUFFER_POS_LEN = 2;

    /**
     * Initial buffer position length.
     */
    static final int INIT_BUFFER_POS_LEN = 2;

    /**
     * Initial buffer length length.
     */
    static final int INIT_BUFFER_LEN_LEN = 2;

    /**
     * Enhancement character length.
     */
    static final int ENHANCEMENT_CHAR_LEN = 1;

    /**
     * Row length.
     */
    static final int ROW_LEN = 1;

    /**
     * Column length.
     */
    static final int COLUMN_LEN = 1;

    /**
     * Number length.
     */
    static final int NUMBER_LEN = 1;

    /**
     * Bracket code length.
     */
    static final int BRACKET_CODE_LEN = 1;

    /**
     * Type length.
     */
    static final int TYPE_LEN = 1;

    /**
     * Data type length.
     */
    static final int DATA_TYPE_LEN = 1;

    /**
     * Number of decimal places length.
     */
    static final int NUM_DECIMAL_PLACES_LEN = 1;

    /**
     * Security enhancement length.
     */
    static final int SECURITY_ENHANCEMENT_LEN = 2;

    /**
     * Color length.
     */
    static final int COLOR_LEN = 2;

    /**
     * Protect string 2 length length.
     */
    static final int PROTECT_STRING_2_LENGTH_LEN = 2;

    ////////////////////////////////////////////
    // RECORD OFFSETS AND LENGTHS: END
    ////////////////////////////////////////////

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: START
    ////////////////////////////////////////////

    /**
     * String representation of record ID.
     */
    String recID = "L";

    /**
     * Form name.
     */
    String formName = "";

    /**
     * Terminal name.
     */
    String terminalName = "";

    /**
     * Next form name.
     */
    String nextFormName = "";

    /**
     * Number of fields.
     */
    int numFields = 0;

    /**
     * Highest field number.
     */
    int highestFieldNumber = -1;

    /**
     * Number of lines.
     */
    int numLines = 0;

    /**
     * Current form option.
     */
    String currentFormOption = "";

    /**
     * Next form option.
     */
    String nextFormOption = "";

    /**
     * Data buffer length.
     */
    int dataBufferLength = 0;

    /**
     * Input buffer length.
     */
    int inputBufferLength = 0;

    /**
     * Screen length.
     */
    int screenLength = 0;

    /**
     * Protect string length.
     */
    int protectStringLength = 0;

    /**
     * Code length.
     */
    int codeLength = 0;

    /**
     * Index into INIT phase code record.
     */
    int INITIndex = -1;

    /**
     * Index into FIELD phase code record.
     */
    int FIELDIndex = -1;

    /**
     * Index into FINISH phase code record.
     */
    int FINISHIndex = -1;

    /**
     * Initial values buffer length.
     */
    int initialValuesBufferLength = 0;

    /**
     * Main parent form number.
     */
    int mainParentFormNumber = -1;

    /**
     * Form number.
     */
    int formNumber = -1;

    /**
     * Number of code records.
     */
    int numCodeRecords = -1;

    /**
     * ARB record length.
     */
    int ARBRecordLength = 0;

    /**
     * Reserved.
     */
    int reserved = -1;

    /**
     * Field descriptions.
     */
    FieldDescription[] fieldDesc = null;

    /**
     * Field screen orders.
     */
    int[] fieldScreenOrders = null;

    /**
     * Initial values buffer.
     */
    byte[] initialValuesBuffer = null;

    /**
     * Protect string length 2 (read from the two bytes in front of the protect string).
     */
    int protectStringLength2 = 0;

    /**
     * The protect string itself.
     */
    byte[] protectString = null;

    /**
     * The screen itself.
     */
    byte[] screen = null;

    /**
     * The code.
     */
    byte[] code = null;

    ////////////////////////////////////////////
    // VARIABLES HOLDING VALUES FROM RECORD: END
    ////////////////////////////////////////////

    /**
     * Zero parameter constructor.
     */
    public LVFormRecord() {
        // The base constructor runs first so init() sees whatever bytes it leaves set; with no
        // bytes, init() returns at once and every field keeps its declared default.
        super();

        init();
    }

    /**
     * Single parameter constructor that takes a byte array.
     * @param newRecordBytes the byte array corresponding to the header record
     */
    public LVFormRecord(byte[] newRecordBytes) {
        // Parsing happens here, so a short or malformed array throws from the constructor rather
        // than from a later getter.
        super(newRecordBytes);

        init();
    }

    /**
     * Resets the bytes and initializes.
     * @param newRecordBytes the new bytes representing the header record.
     */
    @Override
    public void setRecordBytes(byte[] newRecordBytes) {
        // The new bytes must be in place before init() runs, because init() reads only the bytes
        // field; each call re-parses every value.
        super.setRecordBytes(newRecordBytes);

        init();
    }

    /**
     * Initialization method.  Assumes the bytes have been set.  Sets
     * the fields from the bytes.
     */
    public void init() {
        // Without bytes there is nothing to parse; the defaults stay, for example -1 for form
        // number and null for the field descriptions, screen and code.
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

        terminalName = VFormReader.getStringFromByteArray(
            bytes,
            TERMINAL_NAME_START,
            TERMINAL_NAME_LEN
        ).trim();

        nextFormName = VFormReader.getStringFromByteArray(
            bytes,
            NEXT_FORM_NAME_START,
            NEXT_FORM_NAME_LEN
        ).trim();

        // The mask turns the signed byte into an unsigned count from 0 to 255, so a byte such as
        // 0x90 gives 144 rather than -112.
        numFields = bytes[NUM_FIELDS_START] & 0xff;

        highestFieldNumber =
            bytes[HIGHEST_FIELD_NUMBER_START] & 0xff;

        numLines = bytes[NUM_LINES_START] & 0xff;

        currentFormOption = VFormReader.getStringFromByteArray(
            bytes,
            CURRENT_FORM_OPTION_START,
            CURRENT_FORM_OPTION_LEN
        );

        nextFormOption = VFormReader.getStringFromByteArray(
            bytes,
            NEXT_FORM_OPTION_START,
            NEXT_FORM_OPTION_LEN
        );

        dataBufferLength = VFormReader.getInteger(
            bytes, DATA_BUFFER_LENGTH_START
        );

        inputBufferLength = VFormReader.getInteger(
            bytes, INPUT_BUFFER_LENGTH_START
        );

        screenLength = VFormReader.getInteger(
            bytes, SCREEN_LENGTH_START
        );

        protectStringLength = VFormReader.getInteger(
            bytes, PROTECT_STRING_LENGTH_START
        );

        // The code length is stored in words; -32767 is kept as is.
        codeLength = VFormReader.getInteger(
            bytes, CODE_LENGTH_START
        );
        // -32767 passes through unchanged so it is never doubled; any other value becomes bytes,
        // for example 40 words gives 80 bytes. The result sizes the code array, so a negative
        // value other than -32767 makes the array allocation throw.
        if(codeLength != -32767) {
            codeLength *= 2;
        }

        INITIndex = VFormReader.getInteger(bytes, INIT_INDEX_START);

        FIELDIndex = VFormReader.getInteger(bytes, FIELD_INDEX_START);

        FINISHIndex = VFormReader.getInteger(
            bytes, FINISH_INDEX_START
        );

        initialValuesBufferLength = VFormReader.getInteger(
            bytes, INITIAL_VALUES_BUFFER_LENGTH_START
        );

        mainParentFormNumber = VFormReader.getInteger(
            bytes, MAIN_PARENT_FORM_NUMBER_START
        );

        formNumber = VFormReader.getInteger(bytes, FORM_NUMBER_START);

        numCodeRecords = VFormReader.getInteger(
            bytes, NUM_CODE_RECORDS_START
        );

        ARBRecordLength = VFormReader.getInteger(
            bytes, ARB_RECORD_LENGTH_START
        );

        // Everything above comes from the fixed 70-byte header; everything below is
        // variable-length and is located by walking a running offset.
        reserved = VFormReader.getInteger(bytes, RESERVED_START);

        // If only the header record(s) is present, then we're done:

        if(bytes.length <= FIELD_DESC_START) {
            // A record of 70 bytes or fewer is treated as header-only; field descriptions, screen
            // orders, buffers, screen and code then stay null.
            return;
        }

        // One descriptor per field, each 22 bytes; the array index is the order in the record, not
        // the field number.
        fieldDesc = new FieldDescription[numFields];

        // The offset is relative to FIELD_DESC_START while walking the descriptors, and becomes
        // absolute after the loop.
        int offset = 0;

        for(int i=0; i<numFields; i++) {
            fieldDesc[i] = new FieldDescription();

            fieldDesc[i].setLength(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset + LENGTH_OFFSET
                )
            );

            fieldDesc[i].setDataBufferPos(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset +
                    DATA_BUFFER_POS_OFFSET
                )
            );

            fieldDesc[i].setInputBufferPos(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset +
                    INPUT_BUFFER_POS_OFFSET
                )
            );

            fieldDesc[i].setInitBufferPos(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset +
                    INIT_BUFFER_POS_OFFSET
                )
            );

            fieldDesc[i].setInitBufferLength(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset +
                    INIT_BUFFER_LEN_OFFSET
                )
            );

            // A single byte taken as one character; the cast keeps signedness, so bytes above 0x7f
            // map to chars in the high range rather than to 0 to 255.
            fieldDesc[i].setEnhancement(
                "" + (char)bytes[
                    FIELD_DESC_START + offset + ENHANCEMENT_CHAR_OFFSET
                ]
            );

            int value =
                    bytes[
                        FIELD_DESC_START + offset + ROW_OFFSET
                    ] & 0xff;
            fieldDesc[i].setRowOffset(value);

            value =
                    bytes[
                        FIELD_DESC_START + offset +
                        COLUMN_OFFSET
                    ] & 0xff;
            fieldDesc[i].setColumnOffset(value);

            // Field number is an unsigned byte and can exceed 0x7f
            value =
                    bytes[
                        FIELD_DESC_START + offset +
                        NUMBER_OFFSET
                    ] & 0xff;
            fieldDesc[i].setFieldNumber(value);

            value =
                    bytes[
                        FIELD_DESC_START + offset +
                        BRACKET_CODE_OFFSET
                    ] & 0xff;
            fieldDesc[i].setBracketCode(value);

            value =
                    bytes[
                        FIELD_DESC_START + offset + TYPE_OFFSET
                    ] & 0xff;
            fieldDesc[i].setFieldType(value);

            value =
                    bytes[
                        FIELD_DESC_START + offset + DATA_TYPE_OFFSET
                    ] & 0xff;
            fieldDesc[i].setDataType(value);

            value =
                    bytes[
                        FIELD_DESC_START + offset +
                        NUM_DECIMAL_PLACES_OFFSET
                    ] & 0xff;
            fieldDesc[i].setNumberOfDecimalPlaces(value);

            fieldDesc[i].setSecurityEnhancement(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset +
                    SECURITY_ENHANCEMENT_OFFSET
                )
            );

            fieldDesc[i].setColor(
                VFormReader.getInteger(
                    bytes,
                    FIELD_DESC_START + offset + COLOR_OFFSET
                )
            );

            // The descriptor stride is 22 bytes: color sits at 20 and is 2 long. Changing the
            // relative offsets without changing this stride desynchronizes every later descriptor.
            offset += 22;
        }

        // Now an absolute position: for example 3 fields give 70 + 66 = 136.
        offset += FIELD_DESC_START;

        // Sections are aligned to even offsets
        if(offset % 2 == 1) {
            offset++;
        }

        // The array is sized by the highest field number, not by the field count, since screen
        // orders are indexed by field number.
        fieldScreenOrders = new int[highestFieldNumber];

        if(highestFieldNumber > 0) {
            for(int i=0; i<highestFieldNumber; i++) {
                // Screen orders are unsigned bytes and can exceed 0x7f
                fieldScreenOrders[i] = bytes[offset + i] & 0xff;
            }

            // For example, offset 136 with 5 orders gives 141, which is then padded to 142.
            offset += highestFieldNumber;

            if(offset % 2 == 1) {
                offset++;
            }
        }

        // Allocated even when the length is zero, so after a full parse this is an empty array
        // rather than null; a negative length throws.
        initialValuesBuffer = new byte[initialValuesBufferLength];

        if(initialValuesBufferLength > 0) {
            System.arraycopy(
                bytes, offset,
                initialValuesBuffer, 0,
                initialValuesBufferLength
            );

            offset += initialValuesBufferLength;

            if(offset % 2 == 1) {
                offset++;
            }
        }

        // The header's protect string length acts only as a presence flag here; the copied length
        // comes from the two bytes stored in front of the string itself.
        if(protectStringLength > 0) {
            // These two bytes hold the length
            // of the protect string
            protectStringLength2 = VFormReader.getInteger(bytes, offset);

            // The offset is already even at this point, so the padding check below never changes
            // it.
            offset += 2;

            if(offset % 2 == 1) {
                offset++;
            }

            // protectString stays null when the header length is zero or less, but becomes an
            // empty array when only the inner length is zero.
            protectString = new byte[protectStringLength2];

            if(protectStringLength2 > 0) {
                System.arraycopy(
                    bytes, offset,
                    protectString, 0,
                    protectStringLength2
                );

                offset += protectStringLength2;

                if(offset % 2 == 1) {
                    offset++;
                }
            }
        }

        // The screen is copied unconditionally; a length that runs past the end of the record
        // throws from arraycopy.
        screen = new byte[screenLength];

        System.arraycopy(bytes, offset, screen, 0, screenLength);

        offset += screenLength;

        if(offset % 2 == 1) {
            offset++;
        }

        code = new byte[codeLength == -32767 ? 0 : codeLength];
        System.arraycopy(bytes, offset, code, 0, code.length);

        // The final offset and padding are not stored anywhere, so nothing after the code section
        // is read.
        offset += codeLength;

        if(offset % 2 == 1) {
            offset++;
        }
    }

    /**
     * Returns the record ID (L).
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
     * Returns the terminal name.
     * @return terminal name
     */
    public String getTerminalName() {
        return terminalName;
    }

    /**
     * Returns the next form name.
     * @return next form name
     */
    public String getNextFormName() {
        return nextFormName;
    }

    /**
     * Returns the number of fields.
     * @return number of fields
     */
    public int getNumberOfFields() {
        return numFields;
    }

    /**
     * Returns the highest field number.
     * @return highest field number
     */
    public int getHighestFieldNumber() {
        return highestFieldNumber;
    }

    /**
     * Returns the number of lines.
     * @return number of lines
     */
    public int getNumberOfLines() {
        return numLines;
    }

    /**
     * Returns the current form option.  Note that since
     * this is a single character, the return type is a String.
     * @return current form option (N, A, R)
     */
    public String getCurrentFormOption() {
        return currentFormOption;
    }

    /**
     * Returns the current form option, but as a number
     * rather than as a String representation.  This method
     * uses the constants in this class.
     * @return the current form option
     */
    public int getCurrentFormOptionNumber() {
        // A null option and an unrecognised letter both map to 0, which is SEQUENCE_NORMAL, so the
        // two cases are indistinguishable from a real "N".
        if(currentFormOption == null) {
            return 0;
        }

        String option = currentFormOption.trim();

        if(option.equalsIgnoreCase("N")) {
            return SEQUENCE_NORMAL;
        }

        // "A" maps to 2 and "R" to 1, matching the constants rather than the order in which the
        // letters are tested.
        if(option.equalsIgnoreCase("A")) {
            return SEQUENCE_APPENDING;
        }

        if(option.equalsIgnoreCase("R")) {
            return SEQUENCE_REPEAT;
        }

        return 0;
    }

    /**
     * Returns the next form option.  Note that since
     * this is a single character, the return type is a String.
     * @return next form option (C, A, F)
     */
    public String getNextFormOption() {
        return nextFormOption;
    }

    /**
     * Returns the next form option, but as a number
     * rather than as a String representation.  This method
     * uses the constants in this class.
     * @return the next form option
     */
    public int getNextFormOptionNumber() {
        // A null option and an unrecognised letter both map to 0, which is NEXT_CLEAR.
        if(nextFormOption == null) {
            return 0;
        }

        String option = nextFormOption.trim();

        if(option.equalsIgnoreCase("C")) {
            return NEXT_CLEAR;
        }

        if(option.equalsIgnoreCase("A")) {
            return NEXT_APPEND;
        }

        if(option.equalsIgnoreCase("F")) {
            return NEXT_FREEZE_APPEND;
        }

        return 0;
    }

    /**
     * Returns the data buffer length.
     * @return data buffer length
     */
    public int getDataBufferLength() {
        return dataBufferLength;
    }

    /**
     * Returns the input buffer length.
     * @return input buffer length
     */
    public int getInputBufferLength() {
        return inputBufferLength;
    }

    /**
     * Returns the screen length.
     * @return screen length
     */
    public int getScreenLength() {
        return screenLength;
    }

    /**
     * Returns the protect string length.
     * @return protect string length
     */
    public int getProtectStringLength() {
        return protectStringLength;
    }

    /**
     * Returns the code length.
     * @return code length
     */
    public int getCodeLength() {
        return codeLength;
    }

    /**
     * Returns the index into the INIT phase code record.
     * @return index into INIT phase record
     */
    public int getIndexIntoINITPhaseCodeRecord() {
        return INITIndex;
    }

    /**
     * Returns the index into the FIELD phase code record.
     * @return index into FIELD phase record
     */
    public int getIndexIntoFIELDPhaseCodeRecord() {
        return FIELDIndex;
    }

    /**
     * Returns the index into the FINISH phase code record.
     * @return index into FINISH phase record
     */
    public int getIndexIntoFINISHPhaseCodeRecord() {
        return FINISHIndex;
    }

    /**
     * Returns the initial values buffer length.
     * @return initial values buffer length
     */
    public int getInitialValuesBufferLength() {
        return initialValuesBufferLength;
    }

    /**
     * Returns the main parent form number.
     * @return main parent form number
     */
    public int getMainParentFormNumber() {
        return mainParentFormNumber;
    }

    /**
     * Returns the form number.
     * @return form number
     */
    public int getFormNumber() {
        return formNumber;
    }

    /**
     * Returns the number of code records.
     * @return number of code records
     */
    public int getNumberOfCodeRecords() {
        return numCodeRecords;
    }

    /**
     * Returns the ARB record length.
     * @return ARB record length
     */
    public int getARBRecordLength() {
        return ARBRecordLength;
    }

    /**
     * Returns the reserved field.
     * @return reserved field
     */
    public int getReserved() {
        return reserved;
    }

    /**
     * Returns an array of FieldDescription objects, where
     * each FieldDescription element (object) represents a
     * field description.
     * @return array of FieldDescription objects
     * @see FieldDescription
     */
    public FieldDescription[] getFieldDescriptions() {
        return fieldDesc;
    }

    /**
     * Returns the field screen orders.
     * @return field screen orders
     */
    public int[] getFieldScreenOrders() {
        return fieldScreenOrders;
    }

    /**
     * Returns the initial values buffer.
     * @return initial values buffer
     */
    public byte[] getInitialValuesBuffer() {
        return initialValuesBuffer;
    }

    /**
     * Returns the protect string length 2.
     * @return protect string length 2
     */
    public int getProtectStringLength2() {
        return protectStringLength2;
    }

    /**
     * Returns the protect string.
     * @return protect string
     */
    public byte[] getProtectString() {
        return protectString;
    }

    /**
     * Returns the screen (unparsed).
     * @return screen
     */
    public byte[] getScreen() {
        return screen;
    }

    /**
     * Returns the code.
     * @return code
     */
    public byte[] getCode() {
        return code;
    }

    /**
     * Returns a long representation of the header record
     * with its values in human readable form.
     * @return a long representation of this header record
     */
    @Override
    public String toString() {
        String text = "";
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;
        text += "FormInfo name: " + formName + lineSep;
        text += "Terminal name: " + terminalName + lineSep;
        text += "Next form name: " + nextFormName + lineSep;
        text += "Number of fields: " + numFields + lineSep;
        text += "Highest field number: " + highestFieldNumber + lineSep;
        text += "Number of lines: " + numLines + lineSep;

        text +=
            "Current form option: " + currentFormOption +
            lineSep;

        text += "Next form option: " + nextFormOption + lineSep;
        text += "Data buffer length: " + dataBufferLength + lineSep;
        text += "Input buffer length: " + inputBufferLength + lineSep;
        text += "Screen length: " + screenLength + lineSep;
        text += "Protect string length: " + protectStringLength + lineSep;
        text += "Code length: " + codeLength + lineSep;

        text +=
            "Index into INIT phase code record: " +
            INITIndex + lineSep;

        text +=
            "Index into FIELD phase code record: " +
            FIELDIndex + lineSep;

        text +=
            "Index into FINISH phase code record: " +
            FINISHIndex + lineSep;

        text +=
            "Initial values buffer length: " +
            initialValuesBufferLength + lineSep;

        text +=
            "Main parent form number: " +
            mainParentFormNumber + lineSep;

        text += "FormInfo number: " + formNumber + lineSep;
        text += "Number of code records: " + numCodeRecords + lineSep;
        text += "ARB record length: " + ARBRecordLength + lineSep;
        text += "Reserved: " + reserved + lineSep;

        if(fieldDesc != null) {
            if(fieldDesc.length > 0) {
                text += lineSep;
            }

            for(int i=0; i<fieldDesc.length; i++) {
                text +=
                    "Field description " + i + ":" +
                    lineSep + fieldDesc[i] +
                    lineSep;
            }
        }

        if(fieldScreenOrders != null) {
            for(int i=0; i<fieldScreenOrders.length; i++) {
                text +=
                    "Field screen order " + i + ": " +
                    fieldScreenOrders[i] + lineSep;
            }
        }

        if(initialValuesBuffer != null && initialValuesBuffer.length > 0) {
            text +=
                lineSep +
                "Initial values buffer:" + lineSep +
                "'" + VFormReader.getStringFromByteArray(
                    initialValuesBuffer
                ) +
                "'" + lineSep + lineSep;
        }

        text +=
            "Protect string length 2: " +
            protectStringLength2 + lineSep;

        if(protectString != null && protectString.length > 0) {
            text +=
                lineSep + "Protect string:" + lineSep + "'" +
                VFormReader.getStringFromByteArray(protectString) +
                "'" + lineSep + lineSep;
        }

        if(screen != null && screen.length > 0) {
            text +=
                lineSep + "Screen (Unparsed):" + lineSep +
                "'" + VFormReader.getStringFromByteArray(screen) +
                "'" + lineSep + lineSep;

            // Parses the screen bytes again on every call, so toString() is not cheap for large
            // screens.
            VPlusScreen renderer = new VPlusScreen();
            renderer.parse(VFormReader.getStringFromByteArray(screen));

            text +=
                lineSep + "Screen (Parsed):" + lineSep +
                renderer.toString() + lineSep +
                "Screen Enhancements:" + lineSep + lineSep +
                renderer.toEnhanceString() + lineSep + lineSep;
        }

        // A single ProcessingSpecs instance is reused for all three phases; its error state is
        // checked right after each call and then printed.
        ProcessingSpecs specs = new ProcessingSpecs();

        // Phase dumps appear only when the code array is non-empty; a header-only record prints no
        // code section.
        if(code != null && code.length > 0) {
            text += lineSep + "Processing Specs code: " + lineSep;

            text +=
                "INIT:" + lineSep +
                specs.getNodeInfoAsString(
                    INITIndex, code
                ) + lineSep + lineSep;

            // The error message is appended after the phase text, so the output for a failed phase
            // may still contain partial node text.
            if(specs.getErrorNum() != 0) {
                text += specs.getErrorMessage() + lineSep + lineSep;
            }

            text += "FIELD:" + lineSep +
                specs.getNodeInfoAsString(
                    FIELDIndex, code
                ) + lineSep + lineSep;

            if(specs.getErrorNum() != 0) {
                text += specs.getErrorMessage() + lineSep + lineSep;
            }

            text +=
                "FINISH:" + lineSep +
                specs.getNodeInfoAsString(
                    FINISHIndex,
                    code
                ) + lineSep + lineSep;

            if(
                specs.getErrorNum() != 0
            ) {
                text += specs.getErrorMessage() +
                    lineSep + lineSep;
            }
        }

        return text;
    }
}
