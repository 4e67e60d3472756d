package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * QVFormRecord is a VFormRecord subclass which represents the 'Q' record
 * of a VFormInfo file, holding the number of forms in the file and an
 * array of their FormInfo names.
 * <P>
 * Reserved bytes between the names are skipped and are not shown by the
 * {@link #toString toString()} method.
 *
 * @see VFormRecord
 * @see VFormReader
 */
public class QVFormRecord extends VFormRecord {
  // Offset and length of each field in VT binary record.
  static final int REC_ID_START = 0;
  /**
   * The count starts at byte 2, which leaves byte 1 unused after the record ID.
   */
  static final int NUM_FORMS_IN_FILE_START = REC_ID_START + 2;
  static final int FORM_NAMES_START = NUM_FORMS_IN_FILE_START + 2;
  static final int RESERVED_OFFSET = 16;

  static final int REC_ID_LEN = 1;
  static final int NUM_FORMS_IN_FILE_LEN = 2;
  static final int FORM_NAMES_LEN = 15;
  static final int RESERVED_LEN = 6;

  // Fields of the record
  String recID = "Q";
  /**
   * The value -1 marks a record with no bytes; it also makes the toString loop run zero times.
   */
  int numFormsInFile = -1;
  String formNames[] = null;


  /**
   * Constructor
   */
  public QVFormRecord() {
    super();
    init();
  }


  /**
   * Constructor that initializes the byte array of the record
   */
  public QVFormRecord(byte bytes[]) {
    super(bytes);
    init();
  }


  /**
   * Set the bytes of the record.
   *
   * @param bytes the bytes for the VFormInfo form record
   * @see VFormReader
   */
  public void setRecordBytes(byte bytes[]) {
    super.setRecordBytes(bytes);
    init();
  }


  /**
   * Initialize all form names from binary format record bytes
   */
  public void init() {
    if (bytes == null) return;

    recID = VFormReader.getStringFromByteArray(bytes,
                                   REC_ID_START,
                                   REC_ID_LEN);
    numFormsInFile = VFormReader.getInteger(bytes, NUM_FORMS_IN_FILE_START);

    // A count of zero or less leaves formNames null, so callers must check it for null.
    if (numFormsInFile > 0) {
      formNames = new String[numFormsInFile];
      int offset = 0;
      for (int i = 0; i < numFormsInFile; i++) {
        formNames[i] = VFormReader.getStringFromByteArray(bytes,
                                   FORM_NAMES_START + offset,
                                   FORM_NAMES_LEN);
        offset += FORM_NAMES_LEN;

        // Each name is padded to an even length and followed by reserved bytes
        if ((offset&1) == 1) {
          offset++;
        }
        offset += RESERVED_LEN;
      }
    }
  }


  /**
   * Returns the Record ID associated with this object;  for the
   * 'Q FormInfo' record, this is the letter 'Q'.
   *
   * @return the Record ID
   */
  public String getRecordID() {
    return recID;
  }


  /**
   * Returns the number of entries in the array of FormInfo names
   * associated with this object
   *
   * @return the number of FormInfo names
   */
  public int getNumberOfFormsInFile() {
    return numFormsInFile;
  }


  /**
   * Returns the array of FormInfo names associated with this object
   *
   * @return the list of FormInfo names
   */
  public String[] getFormNames() {
    return formNames;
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
    text += "Number of forms in file: " + numFormsInFile + lineSep;

    for (int i = 0; i < numFormsInFile; i++) {
      text += "FormInfo name " + i + ": " + formNames[i] + lineSep;
    }

    return text;
  }
}
