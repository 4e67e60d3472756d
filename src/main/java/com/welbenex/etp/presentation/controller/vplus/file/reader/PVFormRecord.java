package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * PVFormRecord is a VFormRecord subclass which represents a record containing
 * information applicable to a single FormInfo definition.  It contains an
 * array of function key labels, and an array of color pair
 * selection values.  
 *
 * @see VFormRecord
 * @see VFormReader
 */
public class PVFormRecord extends VFormRecord {
  // Offset and length of each field in VT binary record.
  public static final int RECORD_LENGTH = 152;

  static final int REC_ID_START = 0;
  /**
   * The P record has no spare bytes: it is 1 + 15 + 128 + 8 = 152, which equals RECORD_LENGTH.
   */
  static final int FORM_NAME_START = REC_ID_START + 1;
  static final int FK_LABELS_START = FORM_NAME_START + 15;
  static final int COLOR_PAIR_SELECTIONS_START = FK_LABELS_START + 128;

  static final int REC_ID_LEN = 1;
  static final int FORM_NAME_LEN = 15;
  /**
   * Each key takes 16 bytes, read as two 8-byte halves.
   */
  static final int FK_LABELS_LEN = 128;    // Equivalent to 8 function keys
  static final int COLOR_PAIR_SELECTIONS_LEN = 8;

  // Fields of the record
  String recID = "P";
  String formName = "";

  /**
   * The arrays stay null until bytes are supplied, so getters and toString on an empty record see
   * null.
   */
  String fkLabels[][] = null;
  int colorPairSelections[] = null;

  /**
   * Constructor
   */
  public PVFormRecord() {
    super();
    init();
  }

  /**
   * Constructor that initializes the byte array of the record
   */
  public PVFormRecord(byte bytes[]) {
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
   * Initialize all fields from the record bytes.
   */
  public void init() {
    if (bytes == null) return;

    // New arrays are built on every init, so arrays returned earlier keep their old contents.
    fkLabels = new String[2][8];
    colorPairSelections = new int[8];

    recID = VFormReader.getStringFromByteArray(bytes,
                                   REC_ID_START,
                                   REC_ID_LEN);
    formName = VFormReader.getStringFromByteArray(bytes,
                                   FORM_NAME_START,
                                   FORM_NAME_LEN);

    int offset = 0;
    for (int i = 0; i < 8; i++) {
      // Worked example: key 3's first half is at 16 + 48 = 64 and its second half at 72.
      fkLabels[0][i] =
        VFormReader.getStringFromByteArray(bytes,
                                     FK_LABELS_START + offset,
                                     8);
      fkLabels[1][i] =
        VFormReader.getStringFromByteArray(bytes,
                                     FK_LABELS_START + offset + 8,
                                     8);
      offset += 16;
    }

    // Records shorter than RECORD_LENGTH carry no color pair selections
    offset = 0;
    for (int i = 0; i < 8; i++) {
      // A record shorter than 152 bytes gives all zeros. Even so, the label loop above still reads
      // up to byte 143.
      if (bytes.length < RECORD_LENGTH) {
        colorPairSelections[i] = 0;
      } else {
        String temp = VFormReader.getStringFromByteArray(bytes,
                                       COLOR_PAIR_SELECTIONS_START + offset,
                                       1);
        try {
          // Each selection is one character parsed as a decimal digit; anything that does not
          // parse becomes 0.
          colorPairSelections[i] = Integer.valueOf(temp).intValue();
        } catch (Exception e) {
          colorPairSelections[i] = 0;
        }
        offset++;
      }
    }
  }

  /**
   * Returns the Record ID associated with this object;  for the
   * 'P FormInfo' record, this is the letter 'P'.
   *
   * @return the Record ID
   */
  public String getRecordID() {
    return recID;
  }

  /**
   * Returns the FormInfo name associated with this object.
   *
   * @return the FormInfo name
   */
  public String getFormName() {
    return formName;
  }

  /**
   * Returns the array of function key labels associated with this
   * object.  Each of the 8 function key labels is stored in two portions:
   * <UL>
   * <LI>[0][i] contains the first portion of the label for key i.</LI>
   * <LI>[1][i] contains the second portion of the label for key i.</LI>
   * </UL>
   *
   * @return the array of function key labels
   */
  public String[][] getFunctionKeyLabels() {
    return fkLabels;
  }

  /**
   * Returns the array of color pair selections associated with this object.
   *
   * @return the array of color pair selection values
   */
  public int[] getColorPairSelections() {
    return colorPairSelections;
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
    text += "FormInfo name: " + formName + lineSep;

    for (int i = 0; fkLabels != null && i < 8; i++) {
      text += "Function Key Label " + i + " = [" + fkLabels[0][i] + "] [" +
            fkLabels[1][i] + "]" + lineSep;
    }
  
    for (int i = 0; colorPairSelections != null && i < 8; i++) {
      text += "Color pair selection " + i + " = [" +
            colorPairSelections[i] + "]" + lineSep;
    }
  
    return text;
  }
}
