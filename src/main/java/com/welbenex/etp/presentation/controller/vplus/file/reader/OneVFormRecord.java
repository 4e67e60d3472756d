package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * OneVFormRecord is a VFormRecord subclass which represents the '1' record
 * of a VFormInfo file: an ARB name together with a field's name, form name,
 * screen and application lengths and data types.
 * <p>
 * The fields within the class are represented as Strings.
 *
 * @see VFormRecord
 * @see VFormReader
 */
public class OneVFormRecord extends VFormRecord {
  // Offset and length of each field in VT binary record.
  static final int REC_ID_START = 0;
  /**
   * The field offsets are running sums of the widths before them, so each field starts where the
   * previous one ends.
   */
  static final int ARB_NAME_START = REC_ID_START + 1;
  /**
   * The ARB name is 15 bytes wide, which puts the field name at byte 16.
   */
  static final int FIELD_NAME_START = ARB_NAME_START + 15;
  /**
   * The field name span is 16 wide while FIELD_NAME_LEN reads only 15, so one byte after the name
   * is skipped; the form name starts at 32.
   */
  static final int FORM_NAME_START = FIELD_NAME_START + 16;
  /**
   * The form name span is also 16 wide, so one byte after it is skipped too; the screen length
   * starts at 48.
   */
  static final int FIELD_SCREEN_LENGTH_START = FORM_NAME_START + 16;
  static final int SCREEN_DATA_TYPE_START = FIELD_SCREEN_LENGTH_START + 4;
  /**
   * Worked offsets: screen data type starts at 52, application length at 56 and application data
   * type at 60, so a full record needs 66 bytes.
   */
  static final int FIELD_APPLICATION_LENGTH_START = SCREEN_DATA_TYPE_START + 4;
  static final int FIELD_APPLICATION_DATA_TYPE_START =
    FIELD_APPLICATION_LENGTH_START + 4;

  static final int REC_ID_LEN = 1;
  static final int ARB_NAME_LEN = 15;
  static final int FIELD_NAME_LEN = 15;
  static final int FORM_NAME_LEN = 15;
  static final int FIELD_SCREEN_LENGTH_LEN = 4;
  static final int SCREEN_DATA_TYPE_LEN = 4;
  static final int FIELD_APPLICATION_LENGTH_LEN = 4;
  static final int FIELD_APPLICATION_DATA_TYPE_LEN = 6;

  // Fields of the record
  String recID = "1";
  /**
   * These empty strings stay in place when init returns early because no bytes were given.
   */
  String arbName = "";
  String fieldName = "";
  String formName = "";
  String fieldScreenLength = "";
  String screenDataType = "";
  String fieldApplicationLength = "";
  String fieldApplicationDataType = "";


  /**
   * Constructor
   */
  public OneVFormRecord() {
    super();
    // init runs after the superclass constructor so that it reads whatever bytes the superclass
    // stored.
    init();
  }


  /**
   * Constructor
   */
  public OneVFormRecord(byte[] bytes) {
    super(bytes);
    init();
  }


  /**
   * Set the bytes of the record.
   *
   * @param bytes the bytes of the VFormInfo record
   * @see VFormReader
   */
  public void setRecordBytes(byte[] bytes) {
    super.setRecordBytes(bytes);
    // Parsing again here keeps the string fields matched to the new bytes.
    init();
  }


  /**
   * Initialize all fields from the record bytes
   */
  public void init() {
    // With no bytes, every field keeps its initial value and the record ID stays "1".
    if (bytes == null) return;
    // The record ID is taken from the bytes, so it may differ from "1" if a record of another type
    // is passed in.
    recID = VFormReader.getStringFromByteArray(bytes,
                                   REC_ID_START,
                                   REC_ID_LEN);

    arbName = VFormReader.getStringFromByteArray(bytes,
                                   ARB_NAME_START,
                                   ARB_NAME_LEN);
    fieldName = VFormReader.getStringFromByteArray(bytes,
                                   FIELD_NAME_START,
                                   FIELD_NAME_LEN);
    formName = VFormReader.getStringFromByteArray(bytes,
                                   FORM_NAME_START,
                                   FORM_NAME_LEN);
    fieldScreenLength = VFormReader.getStringFromByteArray(bytes,
                                   FIELD_SCREEN_LENGTH_START,
                                   FIELD_SCREEN_LENGTH_LEN);
    screenDataType = VFormReader.getStringFromByteArray(bytes,
                                   SCREEN_DATA_TYPE_START,
                                   SCREEN_DATA_TYPE_LEN);
    fieldApplicationLength =
      VFormReader.getStringFromByteArray(bytes,
                                   FIELD_APPLICATION_LENGTH_START,
                                   FIELD_APPLICATION_LENGTH_LEN);
    fieldApplicationDataType =
      VFormReader.getStringFromByteArray(bytes,
                                   FIELD_APPLICATION_DATA_TYPE_START,
                                   FIELD_APPLICATION_DATA_TYPE_LEN);
  }


  /**
   * Get the record ID
   *
   * @return the record ID
   */
  public String getRecordID() {
    return recID;
  }


  /**
   * Get the ARB name
   *
   * @return the ARB name
   */
  public String getARBName() {
    return arbName;
  }


  /**
   * Get the field name
   *
   * @return the field name
   */
  public String getFieldName() {
    return fieldName;
  }


  /**
   * Get the FormInfo name
   *
   * @return the FormInfo name
   */
  public String getFormName() {
    return formName;
  }


  /**
   * Get the field screen length
   *
   * @return the field screen length
   */
  public String getFieldScreenLength() {
    return fieldScreenLength;
  }


  /**
   * Get the screen data type
   *
   * @return the screen data type
   */
  public String getScreenDataType() {
    return screenDataType;
  }


  /**
   * Get the field application length
   *
   * @return the field application length
   */
  public String getFieldApplicationLength() {
    return fieldApplicationLength;
  }


  /**
   * Get the field application data type
   *
   * @return the field application data type
   */
  public String getFieldApplicationDataType() {
    return fieldApplicationDataType;
  }


  /**
   * Gets the string representation of the object.  This method is 
   * called by the <code>println</code> methods of <code>PrintStream</code>.
   *
   * @return a string representation of the object.
   */
  public String toString() {
    String text = "";
    String lineSep = System.getProperty("line.separator");

    text += "Record ID: " + recID + lineSep;
    text += "ARB name: " + arbName + lineSep;
    text += "Field name: " + fieldName + lineSep;
    text += "FormInfo name: " + formName + lineSep;
    text += "Field screen length: " + fieldScreenLength + lineSep;
    text += "Screen data type: " + screenDataType + lineSep;
    text += "Field application length: " + fieldApplicationLength + lineSep;
    text += "Field application data type: " + fieldApplicationDataType +
            lineSep;

    return text;
  }
}
