/*
 * Decodes one fixed-layout 152-byte form record into its record ID, form name, eight function-key
 * label pairs and eight color-pair selections. The raw bytes live in the superclass. Each
 * constructor and setRecordBytes hands the bytes to the superclass first and then calls init, so
 * the parsed fields always match the latest bytes. Getters return the parsed values.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class HVFormRecord extends VFormRecord {

  // Length of the record in bytes
  public static final int RECORD_LENGTH = 152;

  // Indexes within the record
  static final int REC_ID_START                       = 0;
  static final int FORM_NAME_START                    = 1;
  static final int FK_LABELS_START                    = 16;
  static final int COLOR_PAIR_SELECTIONS_START        = 144;

  // Lengths of the fields within the record
  static final int REC_ID_LEN                         = 1;
  static final int FORM_NAME_LEN                      = 15;
  static final int FK_LABELS_LEN                      = 128;
  static final int COLOR_PAIR_SELECTIONS_LEN          = 8;

  // Data members
  String recID = "H";
  String formName = "";
  String[][] fkLabels = null;
  String[] colorPairSelections = null;

  public HVFormRecord ( ) {
    super();
    init();
  }

  public HVFormRecord ( byte[] recordBytes ) {
    super ( recordBytes );
    init();
  }

  public void setRecordBytes ( byte[] recordBytes ) {
    // The superclass must store the new bytes before init runs, because init reads the inherited
    // bytes field.
    super.setRecordBytes ( recordBytes );
    init();
  }

  public void init() {
    // With no bytes, the defaults stay: recID "H", formName empty, and both arrays null.
    if ( bytes == null )
      return;

    // New arrays are made on every call, so a re-parse replaces all earlier values instead of
    // mixing with them.
    fkLabels = new String[8][2];
    colorPairSelections = new String[8];
    recID = VFormReader.getStringFromByteArray ( bytes, REC_ID_START, REC_ID_LEN );
    formName = VFormReader.getStringFromByteArray ( bytes, FORM_NAME_START, FORM_NAME_LEN );
    // Function key labels: 8 keys, each with two 8-byte label lines
    int offset = 0;
    // Offset steps 16 per key, so key 3 reads bytes 64–71 and 72–79. Key 7 ends at byte 143, just
    // before the color-pair start at 144.
    for ( int x = 0; x < 8; x++ ) {
      fkLabels[x][0] = VFormReader.getStringFromByteArray ( bytes, FK_LABELS_START+offset, 8 );
      fkLabels[x][1] = VFormReader.getStringFromByteArray ( bytes, FK_LABELS_START+offset+8, 8 );
      offset += 16;
    }
    offset = 0;
    for ( int x = 0; x < 8; x++ ) {
      // A record shorter than 152 bytes gets a single space for every color pair. The offset
      // advances only when a byte is actually read.
      if ( bytes.length < HVFormRecord.RECORD_LENGTH ) {
        colorPairSelections[x] = " ";
      } else {
        colorPairSelections[x] = VFormReader.getStringFromByteArray ( bytes, COLOR_PAIR_SELECTIONS_START+offset, 1 );
        offset++;
      }
    }
  }

  public String getRecordID() {
    return recID;
  }

  public String getFormName() {
    return formName;
  }

  public String[][] getFunctionKeyLabels() {
    return fkLabels;
  }

  public String[] getColorPairSelections() {
    return colorPairSelections;
  }
  public String toString() {
    String ret = "";

    String newl = System.getProperty("line.separator");
    ret += "Record ID: " + recID + newl;
    ret += "FormInfo name: " + formName + newl;
    for ( int x = 0; x < 8; x++ ) {
      ret += "Function Key Label " + x + " = [" + fkLabels[x][0] + "] [" + fkLabels[x][1] + "]" + newl;
    }
    for ( int x = 0; x < 8; x++ ) {
      ret += "Color pair selection " + x + " = [" + colorPairSelections[x] + "]" + newl;
    }
    return ret;
  }
}
