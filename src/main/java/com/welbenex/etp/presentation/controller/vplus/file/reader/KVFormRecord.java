package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * This class represents the K-value form record, which contains global
 * settings as well as a list of indexed database save field definitions.
 * 
 */
public class KVFormRecord extends VFormRecord {
  /**
   * When this is true, init() prints a length mismatch report to standard output for each parsed
   * record whose trailing byte count differs from saveFieldBufferLength.
   */
  public static boolean debugMode = false;

  protected static void debug(String text) {
    System.out.println("KVFormRecord: " + text);
  }

  /**
   * Window line number value meaning that no window line is set.
   */
  public static final int NO_WINDOW_LINE_NUMBER = 255;

  /**
   * term_specific field bit masks.
   */
  public static final int TERM_TYPES_SPECIFIED = 0x0001;

  public static final int TERM_264X_SPECIFIED = 0x0002;

  public static final int TERM_307X_SPECIFIED = 0x0004;

  public static final int TERM_262X_SPECIFIED_2624 = 0x0008;

  public static final int TERM_262X_SPECIFIED_2626 = 0x0010;

  /**
   * These are the version of the forms file pre-B-03-03.
   */
  public static final int SLOW_FORMS_FILE_BEFORE_B_03_03 = -10;

  public static final int FAST_FORMS_FILE_BEFORE_B_03_03 = -20;

  /**
   * This is the version of the forms file after B-02-05.
   */
  public static final int NEW_FORMS_FILE_AFTER_B_02_05 = -30;

  /**
   * Date/time masks for the newest version of K-value form record.
   */
  public static final int VERSION_CALENDAR_YEAR_MASK = 0x007f; // 0000000001111111

  /**
   * The day uses the upper 9 bits and the year the lower 7, so the day must be shifted right by 7
   * after masking.
   */
  public static final int VERSION_CALENDAR_DAY_MASK = 0xff80; // 1111111110000000

  public static final int VERSION_CLOCK_HOUR_MASK = 0x00ff; // 0000000011111111

  /**
   * The minute uses the high byte and the hour the low byte, so the minute must be shifted right
   * by 8 after masking.
   */
  public static final int VERSION_CLOCK_MINUTE_MASK = 0xff00; // 1111111100000000

  /**
   * The offset of record ID within this record.
   */
  final static int REC_ID_START = 0;

  /**
   * The offset of error enhancement char within this record.
   */
  final static int ERROR_ENHANCEMENT_START = 1;

  /**
   * The offset of number of databases value within this record.
   */
  final static int NUM_DATABASES_START = 2;

  /**
   * The offset of number of save fields within this record.
   */
  final static int NUM_SAVEFIELDS_START = 3;

  /**
   * The offset of reserved within this record.
   */
  final static int RESERVED_START = 4;

  /**
   * The offset of max fields (in the largest form) value within this record.
   */
  final static int MAX_FIELDS_START = 5;

  /**
   * The offset of max field number (in the largest form) value within this
   * record.
   */
  final static int MAX_FIELD_NUMBER_START = 6;

  /**
   * The offset of number of window line within this record.
   */
  final static int WINDOW_LINE_NUMBER_START = 7;

  /**
   * The offset of head form name within this record.
   */
  final static int HEAD_FORM_NAME_START = 8;

  /**
   * The offset of error window color within this record.
   */
  final static int ERROR_WINDOW_COLOR_START = 23;

  /**
   * The offset of largest form length within this record.
   */
  final static int LARGEST_FORM_LENGTH_START = 24;

  /**
   * The offset of largest data buffer length within this record.
   */
  final static int LARGEST_DATA_BUFFER_START = 26;

  /**
   * The offset of largest input buffer length within this record.
   */
  final static int LARGEST_INPUT_BUFFER_START = 28;

  /**
   * The offset of save field buffer length within this record.
   */
  final static int SAVEFIELD_BUFFER_LENGTH_START = 30;

  /**
   * The offset of largest protect string length within this record.
   */
  final static int LARGEST_PROTECT_STRING_LENGTH_START = 32;

  /**
   * The offset of the version calendar value within this record.
   */
  final static int VERSION_CALENDAR_START = 34;

  /**
   * @see #VERSION_CALENDAR_START
   */
  final static int VERSION_CLOCK_START = 36;

  /**
   * The offset of window enhancement char within this record.
   */
  final static int WINDOW_ENHANCEMENT_START = 38;

  /**
   * The offset of the num_fk_labels field.
   */
  final static int NUM_FK_LABELS_START = 39;

  /**
   * The offset of the term_specific field.
   */
  final static int TERM_SPECIFIC_START = 40;

  /**
   * The offset of the max_lines_for_any_form field.
   */
  final static int MAX_LINES_FOR_ANY_FORM_START = 42;

  /**
   * The offset of the slow_forms_file_filename field.
   */
  final static int SLOW_FORMS_FILE_FILENAME_START = 44;

  /**
   * The offset of the number of forms in the forms file.
   */
  final static int NUM_FORMS_IN_FORMS_FILE_START = 80;

  /**
   * The offset of the file's native language code.
   */
  final static int FORMS_FILE_LANGUAGE_ID_START = 82;

  /**
   * The offset of the forms file version number.
   */
  final static int FORMS_FILE_VERSION_START = 84;

  /**
   * The offset of the first save field description within this record.
   */
  final static int SAVE_FIELD_DESC_START = 86;

  /**
   * The offset of the data type code within this record.
   */
  final static int DATA_TYPE_OFFSET = 0;

  /**
   * The offset of the decimal place info within this record.
   */
  final static int NUM_DECIMALS_OFFSET = 1;

  /**
   * The offset of edit flags info within this record.
   */
  final static int EDIT_FLAG_OFFSET = 2;

  /**
   * The offset to future use data within this record.
   */
  final static int RESERVED_1_OFFSET = 3;

  /**
   * OFFSET for length value saved within this array.
   */
  final static int LENGTH_OFFSET = 4;

  /**
   * The offset of buffer position within this array.
   */
  final static int BUFFER_POS_OFFSET = 6;

  /**
   * The offset of second set of reserved bytes within this array.
   */
  final static int RESERVED_2_OFFSET = 8;

  /**
   * The length of a record id within this record.
   */
  final static int REC_ID_LEN = 1;

  /**
   * The length of the error enhancement char within this record.
   */
  final static int ERROR_ENHANCEMENT_LEN = 1;

  /**
   * The length of the number of databases value within this record.
   */
  final static int NUM_DATABASES_LEN = 1;

  /**
   * The length of the number of save fields value within this record.
   */
  final static int NUM_SAVEFIELDS_LEN = 1;

  /**
   * The length of reserved for future use data within this record.
   */
  final static int RESERVED_LEN = 1;

  /**
   * The length of the max fields (in the largest form) value within this
   * record.
   */
  final static int MAX_FIELDS_LEN = 1;

  /**
   * The length of the max field number value within this record.
   */
  final static int MAX_FIELD_NUMBER_LEN = 1;

  /**
   * The length of the number of window line within this record.
   */
  final static int WINDOW_LINE_NUMBER_LEN = 1;

  /**
   * The length of the head form name within this record.
   */
  final static int HEAD_FORM_NAME_LEN = 15;

  /**
   * The length of the error window color char within this record.
   */
  final static int ERROR_WINDOW_COLOR_LEN = 1;

  /**
   * The length of the largest form length value within this record.
   */
  final static int LARGEST_FORM_LENGTH_LEN = 2;

  /**
   * The length of the largest data buffer string length within this record.
   */
  final static int LARGEST_DATA_BUFFER_LEN = 2;

  /**
   * The length of the largest input buffer length value within this record.
   */
  final static int LARGEST_INPUT_BUFFER_LEN = 2;

  /**
   * The length of the save field buffer length value within this record.
   */
  final static int SAVEFIELD_BUFFER_LENGTH_LEN = 2;

  /**
   * The length of the largest protect string length this record.
   */
  final static int LARGEST_PROTECT_STRING_LENGTH_LEN = 2;

  /**
   * The length of the version calendar value within this record.
   */
  final static int VERSION_CALENDAR_LEN = 2;

  /**
   * The length of the version clock value within this record.
   */
  final static int VERSION_CLOCK_LEN = 2;

  /**
   * The length of the window enhancement char this record.
   */
  final static int WINDOW_ENHANCEMENT_LEN = 1;

  /**
   * The length of the number of function key labels field.
   */
  final static int NUM_FK_LABELS_LEN = 1;

  /**
   * The length of the term specific field.
   */
  final static int TERM_SPECIFIC_LEN = 2;

  /**
   * The length of the max lines in any form field.
   */
  final static int MAX_LINES_FOR_ANY_FORM_LEN = 2;

  /**
   * The length of the slow forms filename field.
   */
  final static int SLOW_FORMS_FILE_FILENAME_LEN = 36;

  /**
   * The length of the num forms in forms file field.
   */
  final static int NUM_FORMS_IN_FORMS_FILE_LEN = 2;

  /**
   * The length of the file's native language field.
   */
  final static int FORMS_FILE_LANGUAGE_ID_LEN = 2;

  /**
   * The length of the forms file version number field.
   */
  final static int FORMS_FILE_VERSION_LEN = 2;

  // Save field description fields:
  /**
   * The length of a data type within this array.
   */
  final static int DATA_TYPE_LEN = 1;

  /**
   * The length of the decimal place info within this array.
   */
  final static int NUM_DECIMALS_LEN = 1;

  /**
   * The length of the edit flags within this array.
   */
  final static int EDIT_FLAG_LEN = 1;

  /**
   * The length of reserved field.
   */
  final static int RESERVED_1_LEN = 1;

  /**
   * The length of the length value saved within this array.
   */
  final static int LENGTH_LEN = 2;

  /**
   * The length of the buffer position within this array.
   */
  final static int BUFFER_POS_LEN = 2;

  /**
   * The length of the second reserved field.
   */
  final static int RESERVED_2_LEN = 2;

  /**
   * The record ID.
   */
  String recID = "K";

  /**
   * This indicates what errors will cause the enhancement character to be
   * displayed.
   */
  char errorEnhancement = ' ';

  /**
   * The number of indexed databases.
   */
  int numDatabases = -1;

  /**
   * The number of save field item descriptions.
   */
  int numSaveFields = -1;

  /**
   * The reserved (unused) field.
   */
  int reserved = -1;

  /**
   * The maximum number of fields of the largest form in the form file.
   */
  int maxFields = -1;

  /**
   * The largest field number of any field in all forms in the file.
   */
  int maxFieldNumber = -1;

  /**
   * The window line number.
   */
  int windowLineNumber = -1;

  /**
   * The main form to execute first.
   */
  String headFormName = "";

  /**
   * The color the error window appears in.
   */
  char errorWindowColor = ' ';

  /**
   * The largest form length, in bytes.
   */
  int largestFormLength = -1;

  /**
   * The largest data buffer length, in bytes.
   */
  int largestDataBufferLength = -1;

  /**
   * The largest input buffer length, in bytes.
   */
  int largestInputBufferLength = -1;

  /**
   * The save field buffer length, in bytes.
   */
  int saveFieldBufferLength = -1;

  /**
   * The largest protect string length.
   */
  int largestProtectStringLength = -1;

  /**
   * The version date and time (version calendar and version clock).
   */
  int versionCalendar = 0;

  int versionClock = 0;

  /**
   * The window enhancement character.
   */
  char windowEnhancement = ' ';

  /**
   * The number of function key labels.
   */
  int numFunctionKeyLabels = -1;

  /**
   * Term special bytes.
   */
  int termSpecific = 0;

  /**
   * The maximum number of lines in any one form in the file.
   */
  int maxLinesInAnyForm = -1;

  /**
   * The last recorded filename of the slow forms file.
   */
  String slowFormsFileFilename = "";

  /**
   * The last recorded number of forms in the forms file.
   */
  int numForms = -1;

  /**
   * The native language ID of the forms file.
   */
  int formsFileLanguageID = 0;

  /**
   * The version of the forms file.
   */
  int formsFileVersion = NEW_FORMS_FILE_AFTER_B_02_05;

  /**
   * The save field item descriptions.
   */
  SaveFieldDescription[] saveFieldDesc = null;

  /**
   * The save field buffer for global indexed database declarations.
   */
  byte[] saveFieldBuffer = null;

  /**
   * Default constructor
   */
  public KVFormRecord() {
    // init() runs after super(). In the no-argument case bytes is expected to be null, so init()
    // returns immediately and the defaults remain.
    super();
    init();
  }

  /**
   * Constructor with record.
   */
  public KVFormRecord(byte[] theRec) {
    super(theRec);
    init();
  }

  /**
   * Sets the record data and re-initializes the field values from it.
   * 
   * @param theRec Record data.
   */
  @Override
  public void setRecordBytes(byte[] theRec) {
    // init() runs after the superclass stores the new bytes, so every parsed field reflects the
    // new record. Calling init() first would parse the old data.
    super.setRecordBytes(theRec);
    init();
  }

  /**
   * Initializes the field data values from the record data.
   */
  public void init() {
    // With no record bytes, every field keeps its initializer. Most counts stay at -1, recID stays
    // "K" and formsFileVersion stays NEW_FORMS_FILE_AFTER_B_02_05.
    if (bytes == null) {
      return;
    }
    recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
    String temp = VFormReader.getStringFromByteArray(bytes, ERROR_ENHANCEMENT_START, ERROR_ENHANCEMENT_LEN);
    // The char fields are assigned only when a non-empty string comes back. Otherwise they keep
    // their current value, which is the initializer ' ' on first parse or the value from the
    // previous record after setRecordBytes.
    if ((temp != null) && (temp.length() > 0)) {
      errorEnhancement = temp.charAt(0);
    }
    // Single-byte counts are masked with 0xff so that values 128..255 read as positive instead of
    // sign-extended negatives.
    numDatabases = bytes[NUM_DATABASES_START] & 0xff;
    numSaveFields = bytes[NUM_SAVEFIELDS_START] & 0xff;
    reserved = bytes[RESERVED_START] & 0xff;
    maxFields = (bytes[MAX_FIELDS_START]) & 0xff;
    maxFieldNumber = (bytes[MAX_FIELD_NUMBER_START]) & 0xff;
    // NO_WINDOW_LINE_NUMBER (255) in this byte means no window line is set. The value is stored as
    // read and is not translated.
    windowLineNumber = bytes[WINDOW_LINE_NUMBER_START] & 0xff;
    headFormName = VFormReader.getStringFromByteArray(bytes, HEAD_FORM_NAME_START, HEAD_FORM_NAME_LEN);
    temp = VFormReader.getStringFromByteArray(bytes, ERROR_WINDOW_COLOR_START, ERROR_WINDOW_COLOR_LEN);
    if ((temp != null) && (temp.length() > 0)) {
      errorWindowColor = temp.charAt(0);
    }
    // The header stores these five lengths in halves of the byte count, so each is doubled here. A
    // stored 40 becomes 80 bytes. They are read with getInteger at 2-byte offsets, matching the
    // _LEN values of 2.
    largestFormLength = 2 * VFormReader.getInteger(bytes, LARGEST_FORM_LENGTH_START);
    largestDataBufferLength = 2 * VFormReader.getInteger(bytes, LARGEST_DATA_BUFFER_START);
    largestInputBufferLength = 2 * VFormReader.getInteger(bytes, LARGEST_INPUT_BUFFER_START);
    saveFieldBufferLength = 2 * VFormReader.getInteger(bytes, SAVEFIELD_BUFFER_LENGTH_START);
    largestProtectStringLength = 2 * VFormReader.getInteger(bytes, LARGEST_PROTECT_STRING_LENGTH_START);
    // These are kept as the raw packed words. Callers split them with the VERSION_CALENDAR_* and
    // VERSION_CLOCK_* masks.
    versionCalendar = VFormReader.getInteger(bytes, VERSION_CALENDAR_START);
    versionClock = VFormReader.getInteger(bytes, VERSION_CLOCK_START);
    temp = VFormReader.getStringFromByteArray(bytes, WINDOW_ENHANCEMENT_START, WINDOW_ENHANCEMENT_LEN);
    if ((temp != null) && (temp.length() > 0)) {
      windowEnhancement = temp.charAt(0);
    }
    numFunctionKeyLabels = bytes[NUM_FK_LABELS_START] & 0xff;
    // This holds a bit set tested with the TERM_* masks. For example, 0x0003 means both
    // TERM_TYPES_SPECIFIED and TERM_264X_SPECIFIED are set.
    termSpecific = VFormReader.getInteger(bytes, TERM_SPECIFIC_START);
    maxLinesInAnyForm = VFormReader.getInteger(bytes, MAX_LINES_FOR_ANY_FORM_START);
    slowFormsFileFilename =
        VFormReader.getStringFromByteArray(bytes, SLOW_FORMS_FILE_FILENAME_START, SLOW_FORMS_FILE_FILENAME_LEN);
    numForms = VFormReader.getInteger(bytes, NUM_FORMS_IN_FORMS_FILE_START);
    formsFileLanguageID = VFormReader.getInteger(bytes, FORMS_FILE_LANGUAGE_ID_START);
    // The value is compared against the SLOW_/FAST_FORMS_FILE_BEFORE_B_03_03 and
    // NEW_FORMS_FILE_AFTER_B_02_05 constants. These are negative codes, so getInteger's result has
    // to be able to carry the sign.
    formsFileVersion = VFormReader.getInteger(bytes, FORMS_FILE_VERSION_START);
    // Each save field description occupies 1+1+1+1+2+2+2 = 10 bytes, so description i starts at
    // byte 86 + 10*i.
    int descLen = DATA_TYPE_LEN + NUM_DECIMALS_LEN + EDIT_FLAG_LEN + RESERVED_1_LEN + LENGTH_LEN + BUFFER_POS_LEN
        + RESERVED_2_LEN;
    // Counts only the whole 10-byte descriptions that fit after byte 86. A record shorter than 86
    // bytes gives a negative quotient, which is clamped to 0 so the array size is never negative.
    int availableDescs = Math.max(0, (bytes.length - SAVE_FIELD_DESC_START) / descLen);
    // numSaveFields comes from one unsigned byte (0..255) but is capped by what the record
    // actually holds. A truncated record therefore yields fewer descriptions instead of reading
    // past the end of the array.
    int descCount = Math.min(numSaveFields, availableDescs);
    saveFieldDesc = new SaveFieldDescription[descCount];
    int offset = 0;
    for (int i = 0; i < descCount; i++) {
      saveFieldDesc[i] = new SaveFieldDescription();
      saveFieldDesc[i].dataType = bytes[SAVE_FIELD_DESC_START + offset + DATA_TYPE_OFFSET] & 0xff;
      saveFieldDesc[i].numDecimalPlaces = bytes[SAVE_FIELD_DESC_START + offset + NUM_DECIMALS_OFFSET] & 0xff;
      saveFieldDesc[i].editFlags = bytes[SAVE_FIELD_DESC_START + offset + EDIT_FLAG_OFFSET] & 0xff;
      saveFieldDesc[i].reserved1 = bytes[SAVE_FIELD_DESC_START + offset + RESERVED_1_OFFSET] & 0xff;
      saveFieldDesc[i].length = VFormReader.getInteger(bytes, SAVE_FIELD_DESC_START + offset + LENGTH_OFFSET);
      saveFieldDesc[i].bufferPosition =
          VFormReader.getInteger(bytes, SAVE_FIELD_DESC_START + offset + BUFFER_POS_OFFSET);
      saveFieldDesc[i].reserved2 = VFormReader.getInteger(bytes, SAVE_FIELD_DESC_START + offset + RESERVED_2_OFFSET);
      // Advances by the same 10-byte size as descLen. After the loop, offset equals 10 *
      // descCount, which is where the save field buffer begins.
      offset += DATA_TYPE_LEN + NUM_DECIMALS_LEN + EDIT_FLAG_LEN + RESERVED_1_LEN + LENGTH_LEN + BUFFER_POS_LEN
          + RESERVED_2_LEN;
    }
    // Extract the save field buffer:
    int len = bytes.length - (SAVE_FIELD_DESC_START + offset);
    // The mismatch report is for diagnostics only. It runs before the len < 0 check and does not
    // change how the buffer is built.
    if (debugMode) {
      if (len != saveFieldBufferLength) {
        debug("bytes.length and save field buffer length don't match");
        debug("bytes.length=" + bytes.length);
        debug("SAVE_FIELD_DESC_START+offset=" + (SAVE_FIELD_DESC_START + offset));
        debug("numSaveFields=" + numSaveFields);
        debug("offset=" + offset);
        debug("len=" + len);
        debug("saveFieldBufferLength=" + saveFieldBufferLength);
      }
    }
    // A negative len means the record ends before byte 86, which is the end of the fixed header.
    // In that case saveFieldBuffer keeps its earlier value rather than being replaced.
    if (len < 0) {
      return;
    }
    // The buffer is always sized from the header value, not from the bytes present. The copy below
    // takes the smaller of the two, so a short record leaves zero bytes at the tail and a long
    // record has its excess ignored.
    int bufferLength = Math.max(saveFieldBufferLength, 0);
    saveFieldBuffer = new byte[bufferLength];
    System.arraycopy(bytes, SAVE_FIELD_DESC_START + offset, saveFieldBuffer, 0, Math.min(len, bufferLength));
  }

  /**
   * Gets the "K" at the start of this record.
   */
  public String getRecordID() {
    return recID;
  }

  public char getErrorEnhancementChar() {
    return errorEnhancement;
  }

  public int getNumDatabases() {
    return numDatabases;
  }

  public int getNumSaveFields() {
    return numSaveFields;
  }

  public int getReserved() {
    return reserved;
  }

  public int getMaxFields() {
    return maxFields;
  }

  public int getMaxFieldNumber() {
    return maxFieldNumber;
  }

  public int getWindowLineNumber() {
    return windowLineNumber;
  }

  public String getHeadFormName() {
    return headFormName;
  }

  public char getErrorWindowColorChar() {
    return errorWindowColor;
  }

  public int getLargestFormLength() {
    return largestFormLength;
  }

  public int getLargestDataBufferLength() {
    return largestDataBufferLength;
  }

  public int getLargestInputBufferLength() {
    return largestInputBufferLength;
  }

  public int getSaveFieldBufferLength() {
    return saveFieldBufferLength;
  }

  public int getLargestProtectStringLength() {
    return largestProtectStringLength;
  }

  public int getVersionCalendar() {
    return versionCalendar;
  }

  public int getVersionClock() {
    return versionClock;
  }

  public char getWindowEnhancementChar() {
    return windowEnhancement;
  }

  public int getNumberOfFunctionKeyLabels() {
    return numFunctionKeyLabels;
  }

  public int getTermSpecific() {
    return termSpecific;
  }

  public int getMaxLinesInAnyForm() {
    return maxLinesInAnyForm;
  }

  public String getSlowFormsFileFilename() {
    return slowFormsFileFilename;
  }

  public int getNumberOfForms() {
    return numForms;
  }

  public int getFormsFileLanguageID() {
    return formsFileLanguageID;
  }

  public int getFormsFileVersion() {
    return formsFileVersion;
  }

  /**
   * Returns the internal array without copying, so changes made by the caller are visible in this
   * record. The array can be shorter than getNumSaveFields() when the record is truncated.
   */
  public SaveFieldDescription[] getSaveFieldDescriptions() {
    return saveFieldDesc;
  }

  /**
   * Returns the internal array. It is null if no record was parsed or the record ended before byte
   * 86.
   */
  public byte[] getSaveFieldBuffer() {
    return saveFieldBuffer;
  }

  /**
   * Gets a string representation of this K-value form record.
   */
  @Override
  public String toString() {
    String text = "";
    String lineSep = System.getProperty("line.separator");
    text += "Record ID: " + recID + lineSep;
    text += "Error enhancement: " + errorEnhancement + lineSep; // 1
    text += "Number of Databases: " + numDatabases + lineSep; // 2
    text += "Number of save fields: " + numSaveFields + lineSep; // 3
    text += "Reserved: " + reserved + lineSep; // 4
    text += "Max fields in largest form: " + maxFields + lineSep; // 5
    text += "Max field number: " + maxFieldNumber + lineSep; // 6
    text += "Window line number: " + windowLineNumber + lineSep; // 7
    text += "Head form name: " + headFormName + lineSep; // 8
    text += "Error window color: " + errorWindowColor + lineSep; // 23
    text += "Largest form length: " + largestFormLength + lineSep; // 24
    text += "Largest data buffer length: " + largestDataBufferLength + lineSep; // 26
    text += "Largest input buffer length: " + largestInputBufferLength + lineSep; // 28
    text += "Save field buffer length: " + saveFieldBufferLength + lineSep; // 30
    text += "Largest protect string length: " + largestProtectStringLength + lineSep; // 32
    text += "Version calendar: " + versionCalendar + lineSep; // 34
    text += "Version clock: " + versionClock + lineSep; // 36
    text += "Window enhancement: " + windowEnhancement + lineSep; // 38
    text += "Number of function key labels: " + numFunctionKeyLabels + lineSep; // 39
    text += "Term specific: " + termSpecific + lineSep; // 40
    text += "Max lines in any form: " + maxLinesInAnyForm + lineSep; // 42
    text += "Slow forms file filename: " + slowFormsFileFilename + lineSep; // 44
    text += "Number of forms: " + numForms + lineSep; // 80
    text += "Forms file language ID: " + formsFileLanguageID + lineSep; // 82
    text += "Forms file version: " + formsFileVersion + lineSep; // 84
    if (saveFieldDesc != null) {
      if (saveFieldDesc.length > 0) {
        text += lineSep;
      }
      for (int i = 0; i < saveFieldDesc.length; i++) {
        // Each description sits at byte 86 + i*10 in the record.
        text += "Save field description " + i + ":" + lineSep + saveFieldDesc[i] + lineSep; // 86+i*10
      }
    }
    // The buffer is printed only when the header gives a positive length. A zero-length or absent
    // buffer adds nothing to the output.
    if ((saveFieldBuffer != null) && (saveFieldBufferLength > 0)) {
      text +=
          lineSep + "Save field buffer:" + lineSep + "'" + VFormReader.getStringFromByteArray(saveFieldBuffer) + "'"
              + lineSep + lineSep;
    }
    return text;
  }
}
