package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * One field entry of a VFormFile information buffer. The layout is 16 name chars, then four 2-char
 * high-byte-first shorts (screen order, field number, length, data buffer position), then
 * enhancement 4, datatype 4 and type 2, for 34 in total.
 */
public class FieldInfo {

  // Length of an entry in the file information buffer
  private int entryLength;

  // Name of the field
  private String fieldName;
  // The order of the field (i.e. the screen order)
  private int screenOrder;
  // The field number
  private int fieldNumber;
  // The length of the field
  private int fieldLength;
  // The beginning position of the field in the data buffer
  private int dataBufferPos;
  // The field enhancement
  private String fieldEnh;
  // The datatype
  private String datatype;
  // The field type
  private String type;

  public FieldInfo() {
    entryLength = 34;
    fieldName = null;
    screenOrder = -1;
    fieldNumber = -1;
    fieldLength = -1;
    dataBufferPos = -1;
    fieldEnh = "";
    datatype = "";
    type = "";
  }

  /**
   * -1 marks a number that is not set. It is written out as two spaces by
   * getInformationBufferEntry.
   */
  public FieldInfo ( String fieldName, int screenOrder, int fieldNumber ) {
    entryLength = 34;
    setFieldName ( fieldName );
    setScreenOrder ( screenOrder );
    setFieldNumber ( fieldNumber );
    fieldLength = -1;
    dataBufferPos = -1;
    fieldEnh = "";
    datatype = "";
    type = "";
  }

  public FieldInfo ( String fieldEntry ) {
    entryLength = 34;
    fieldName = null;
    screenOrder = -1;
    fieldNumber = -1;
    fieldLength = -1;
    dataBufferPos = -1;
    fieldEnh = "";
    datatype = "";
    type = "";

    // A short entry fills only the leading fields it fully covers. The other fields keep their
    // unset defaults.
    if ( fieldEntry == null ) {
      return;
    }

    // Make sure that this entry meets the minimum requirement of an entry
    if ( fieldEntry.length() < 16 ) {
      if ( !isAllSpaces(fieldEntry)) {
        // A fragment under 16 chars is taken as the whole name, without padding.
        setFieldName ( fieldEntry );
      }
      return;
    }
    String fieldName = fieldEntry.substring ( 0, 16 );
    if ( !isAllSpaces(fieldName) ) {
      setFieldName ( fieldName );
    }

    // Make sure that this entry meets the requirement for the screen order
    if ( fieldEntry.length() < 18 ) {
      return;
    }
    // Two spaces mean the field is not set. Any other pair is decoded as a short.
    if ( !isAllSpaces ( fieldEntry, 16, 2 ) ) {
      setScreenOrder ( getShort ( fieldEntry, 16 ) );
    }

    // Make sure that this entry meets the requirement for the field number
    if ( fieldEntry.length() < 20 ) {
      return;
    }
    if ( !isAllSpaces( fieldEntry, 18, 2 )) {
      setFieldNumber ( getShort ( fieldEntry, 18 ) );
    }

    // Field length
    if ( fieldEntry.length() < 22 ) {
      return;
    }
    if ( !isAllSpaces( fieldEntry, 20, 2 )) {
      setFieldLength ( getShort ( fieldEntry, 20 ) );
    }

    // Field position in data buffer
    if ( fieldEntry.length() < 24 ) {
      return;
    }
    if ( !isAllSpaces( fieldEntry, 22, 2 )) {
      setDataBufferPosition ( getShort ( fieldEntry, 22 ) );
    }

    // Field enhancement
    if ( fieldEntry.length() < 28 ) {
      return;
    }
    if ( !isAllSpaces( fieldEntry, 24, 4 )) {
      setFieldEnhancement ( fieldEntry.substring ( 24, 28 ) );
    }

    // Datatype
    if ( fieldEntry.length() < 32 ) {
      return;
    }
    if ( !isAllSpaces( fieldEntry, 28, 4 )) {
      setDatatype ( fieldEntry.substring ( 28, 32 ) );
    }

    // Field type
    if ( fieldEntry.length() < 34 ) {
      return;
    }
    if ( !isAllSpaces( fieldEntry, 32, 2 )) {
      setFieldType ( fieldEntry.substring ( 32, 34 ) );
    }
  }

  // Returns this FieldInfo record formatted as a VFormFile
  // information buffer entry
  public String getInformationBufferEntry() {
    // Field name
    String ret = "";
    if ( fieldName == null ) {
      // 17 spaces are appended so that the 16-char substring below never goes out of range and
      // names are padded or cut to 16.
      ret += "                 ";
    } else {
      ret += fieldName + "                 ";
    }
    // Example: "CUSTNO" becomes "CUSTNO" followed by 10 spaces.
    ret = ret.substring ( 0, 16 );

    // Screen order
    if ( screenOrder < 0 ) {
      ret += "  ";
    } else {
      String so = shortString ( screenOrder );
      ret += so;
    }

    // Field number
    if ( fieldNumber < 0 ) {
      ret += "  ";
    } else {
      String fn = shortString ( fieldNumber );
      ret += fn;
    }

    // Field length
    if ( fieldLength < 0 ) {
      ret += "  ";
    } else {
      String f = shortString ( fieldLength );
      ret += f;
    }

    // Field position in data buffer
    if ( dataBufferPos < 0 ) {
      ret += "  ";
    } else {
      String d = shortString ( dataBufferPos );
      ret += d;
    }

    // Field enhancement
    ret += ( fieldEnh + "     " ).substring ( 0, 4 );

    // Datatype
    ret += ( datatype + "     " ).substring ( 0, 4 );

    // Field type
    ret += ( type + "   " ).substring ( 0, 2 );

    // Chop if necessary
    if ( ret.length() > entryLength ) {
      return ret.substring(0,entryLength);
    } else {
      return ret;
    }
  }

  // Extracts a highbyte-first short value from a string (2 bytes worth of data)
  // located at 'pos' 
  private int getShort ( String data, int pos ) {
    char high = data.charAt(pos);
    char low = data.charAt(pos+1);
    // Only the low 8 bits of each char count. Example: chars 0x01,0x2C give 300.
    int r = ( (high & 0x000000ff) << 8 ) | ( (low & 0x000000ff) );
    return r;
  }

  // Converts an int into its string short (i.e. a 2 byte value
  // representing the int)
  protected String shortString ( int num ) {
    char[] c = new char[2];
    // Values above 65535 lose their upper bits. Example: 300 becomes chars 0x01,0x2C.
    c[0] = (char) ( ( num >> 8 ) & 0x00ff );
    c[1] = (char) ( num & 0x00ff );
    return new String ( c );
  }

  private boolean isAllSpaces ( String s ) {
    if ( s == null )
      return true;
    return isAllSpaces ( s, 0, s.length() );
  }

  private boolean isAllSpaces ( String s, int start, int len ) {
    if ( s == null )
      return true;
    int endlen = s.length();
    if ( start >= endlen )
      return true;

    // The length is clamped to the string end, so a range that runs past the end is judged only on
    // the chars present.
    if ( start + len > endlen ) {
      len = endlen - start;
    }
    for ( int x = start; x < start+len; x++ ) {
      if ( s.charAt(x) != ' ' ) {
        return false;
      }
    }
    return true;
  }

  public void setEntryLength ( int entryLength ) {
    this.entryLength =  entryLength;
  }

  public int getEntryLength (  ) {
    return entryLength;
  }

  public void setFieldName ( String fieldName ) {
    this.fieldName = fieldName;
  }

  public String getFieldName (  ) {
    return fieldName;
  }

  public void setScreenOrder ( int screenOrder ) {
    this.screenOrder = screenOrder;
  }

  public int getScreenOrder (  ) {
    return screenOrder;
  }

  public void setFieldNumber ( int fieldNumber ) {
    this.fieldNumber = fieldNumber;
  }

  public int getFieldNumber (  ) {
    return fieldNumber;
  }

  public void setFieldLength ( int fieldLength ) {
    this.fieldLength = fieldLength;
  }

  public int getFieldLength (  ) {
    return fieldLength;
  }

  public void setDataBufferPosition ( int dataBufferPosition ) {
    this.dataBufferPos = dataBufferPosition;
  }

  public int getDataBufferPosition (  ) {
    return dataBufferPos;
  }

  public void setFieldEnhancement ( String fieldEnhancement ) {
    this.fieldEnh = fieldEnhancement;
  }

  public String getFieldEnhancement (  ) {
    return fieldEnh;
  }

  public void setDatatype ( String datatype ) {
    this.datatype = datatype;
  }

  public String getDatatype (  ) {
    return datatype;
  }

  public void setFieldType ( String fieldType ) {
    this.type = fieldType;
  }

  public String getFieldType (  ) {
    return type;
  }

  public String toString() {
    String ret = "";
    String nl = "\n";
    try {
      nl = System.getProperty( "line.separator" );
    } catch ( Exception e ) {}
    ret += "Entry length       = " + entryLength + nl;
    ret += "Field name         = '" + fieldName + "'" + nl;
    ret += "Screen order       = " + screenOrder + nl;
    ret += "Field number       = " + fieldNumber + nl;
    ret += "Field length       = " + fieldLength + nl;
    ret += "Databuffer position= " + dataBufferPos + nl;
    ret += "Field enhancement  = '" + fieldEnh + "'" + nl;
    ret += "Datatype           = '" + datatype + "'" + nl;
    ret += "type               = '" + type + "'" + nl;
    return ret;
  }
}
