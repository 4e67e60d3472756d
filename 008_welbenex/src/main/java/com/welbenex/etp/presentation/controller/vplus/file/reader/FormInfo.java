package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * One form entry of a VFormFile information buffer. The layout is 16 name chars, then 2-char
 * shorts for form number, field count and data buffer length, then 16 next-form-name chars, a
 * 1-char repeat option, a 1-char next-form option and 32 chars of fields in error, for 72 in
 * total.
 */
public class FormInfo {

  // Length of an entry in the file information buffer
  private int entryLength;

  // Name of the form
  private String formName;
  // The form number
  private int formNumber;
  // The number of fields in this form
  private int numFields;
  // The length itself that is required for the data buffer
  private int dataBufferLength;
  // The next form name operation
  private String nextFormName;
  // The repeat option
  private String repeatOption;
  // The next form option
  private String nextFormOption;
  // The fields in error-- each bit represents a corresponding field
  private byte[] fieldsInError;

  public FormInfo() {
    entryLength = 72;
    formName = null;
    formNumber = -1;
    numFields = -1;
    dataBufferLength = -1;
    nextFormName = null;
    repeatOption = "";
    nextFormOption = "";
    // 32 bytes give one bit for each of up to 256 fields.
    fieldsInError = new byte[32];
  }

  public FormInfo ( String formName, int formNumber ) {
    entryLength = 72;
    setFormName ( formName );
    setFormNumber ( formNumber );
    numFields = -1;
    dataBufferLength = -1;
    nextFormName = null;
    repeatOption = "";
    nextFormOption = "";
    fieldsInError = new byte[32];
  }

  public FormInfo ( String formInfoEntry ) {
    entryLength = 72;
    formName = null;
    formNumber = -1;
    numFields = -1;
    dataBufferLength = -1;
    nextFormName = null;
    repeatOption = "";
    nextFormOption = "";
    fieldsInError = new byte[32];

    if ( formInfoEntry == null ) {
      return;
    }

    // Make sure that this entry meets the minimum requirement of an entry
    if ( formInfoEntry.length() < 16 ) {
      if ( !isAllSpaces(formInfoEntry)) {
        setFormName ( formInfoEntry );
      }
      return;
    }
    String fName = formInfoEntry.substring ( 0, 16 );
    if ( !isAllSpaces(fName) ) {
      setFormName ( fName );
    }

    // Make sure that this entry meets the requirement for the form number
    if ( formInfoEntry.length() < 18 ) {
      return;
    }
    if ( !isAllSpaces ( formInfoEntry, 16, 2 ) ) {
      setFormNumber ( getShort ( formInfoEntry, 16 ) );
    }

    // Number of fields and data buffer length
    if ( formInfoEntry.length() < 22 ) {
      return;
    }
    if ( !isAllSpaces ( formInfoEntry, 18, 2 ) ) {
      setNumberOfFields ( getShort ( formInfoEntry, 18 ) );
    }
    if ( !isAllSpaces ( formInfoEntry, 20, 2 ) ) {
      setDataBufferLength ( getShort ( formInfoEntry, 20 ) );
    }

    // Next form name, repeat option and next form option
    if ( formInfoEntry.length() < 40 ) {
      return;
    }
    String nfName = formInfoEntry.substring ( 22, 38 );
    if ( !isAllSpaces(nfName) ) {
      setNextFormName ( nfName );
    }
    setRepeatOption ( formInfoEntry.substring ( 38, 39 ) );
    setNextFormOption ( formInfoEntry.substring ( 39, 40 ) );

    // Fields in error
    for ( int x = 0; x < fieldsInError.length && 40 + x < formInfoEntry.length(); x++ ) {
      fieldsInError[x] = (byte) formInfoEntry.charAt ( 40 + x );
    }
  }

  // Returns this FormInfo record formatted as a VFormFile
  // information buffer entry
  public String getInformationBufferEntry() {
    // Form name
    String ret = "";
    if ( formName == null ) {
      ret += "                 ";
    } else {
      ret += formName + "                 ";
    }
    ret = ret.substring ( 0, 16 );

    // Form number
    if ( formNumber < 0 ) {
      ret += "  ";
    } else {
      String so = shortString ( formNumber );
      ret += so;
    }

    // Number of fields
    if ( numFields < 0 ) {
      ret += "  ";
    } else {
      String fn = shortString ( numFields );
      ret += fn;
    }

    // Data buffer length
    if ( dataBufferLength < 0 ) {
      ret += "  ";
    } else {
      String f = shortString ( dataBufferLength );
      ret += f;
    }

    // Next form name
    String nfName;
    if ( nextFormName == null ) {
      nfName = "                 ";
    } else {
      nfName = nextFormName + "                 ";
    }
    // Padded or cut to 16 chars, like the form name.
    ret += nfName.substring ( 0, 16 );

    // Repeat option
    ret += ( repeatOption + "  " ).substring ( 0, 1 );

    // Next form option
    ret += ( nextFormOption + "  " ).substring ( 0, 1 );

    // Fields in error
    ret += ( getFieldsInErrorString() + "                                 " ).substring ( 0, 32 );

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
    int r = ( (high & 0x000000ff) << 8 ) | ( (low & 0x000000ff) );
    return r;
  }

  // Converts an int into its string short (i.e. a 2 byte value
  // representing the int)
  protected String shortString ( int num ) {
    char[] c = new char[2];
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

  public void setFormName ( String formName ) {
    this.formName = formName;
  }

  public String getFormName (  ) {
    return formName;
  }

  public void setFormNumber ( int formNumber ) {
    this.formNumber = formNumber;
  }

  public int getFormNumber (  ) {
    return formNumber;
  }

  public void setNumberOfFields ( int numberOfFields ) {
    this.numFields = numberOfFields;
  }

  public int getNumberOfFields (  ) {
    return numFields;
  }

  public void setDataBufferLength ( int dataBufferLength ) {
    this.dataBufferLength = dataBufferLength;
  }

  public int getDataBufferLength (  ) {
    return dataBufferLength;
  }

  public void setNextFormName ( String nextFormName ) {
    this.nextFormName = nextFormName;
  }

  public String getNextFormName (  ) {
    return nextFormName;
  }

  public void setRepeatOption ( String repeatOption ) {
    this.repeatOption = repeatOption;
  }

  public String getRepeatOption (  ) {
    return repeatOption;
  }

  public void setNextFormOption ( String nextFormOption ) {
    this.nextFormOption = nextFormOption;
  }

  public String getNextFormOption (  ) {
    return nextFormOption;
  }

  public void setFieldsInError ( byte[] fieldsInError ) {
    this.fieldsInError = fieldsInError;
  }

  public byte[] getFieldsInError (  ) {
    return fieldsInError;
  }

  private String getFieldsInErrorString() {
    String ret = "";
    if ( fieldsInError != null ) {
      for ( int x = 0; x < fieldsInError.length; x++ ) {
        ret += (char) ( fieldsInError[x] & 0xff );
      }
    }
    return ret;
  }

  private String getFieldsInErrorAsNumberString() {
    String ret = "";
    if ( fieldsInError != null ) {
      // The output is read from the last byte to the first and from the high bit to the low bit.
      // Bit 0 of byte 0 is the rightmost char, so 32 bytes give 256 digits.
      for ( int x = fieldsInError.length-1; x >= 0; x-- ) {
        for ( int y = 7; y >= 0; y-- ) {
          int mask = 1;
          if ( y != 0 )
            mask = mask << y;
          if ( (fieldsInError[x] & mask) != 0 ) {
            ret += "1";
          } else {
            ret += "0";
          }
        }
      }  
    }
    return ret;
  }

  public String toString() {
    String ret = "";
    String nl = "\n";
    try {
      nl = System.getProperty( "line.separator" );
    } catch ( Exception e ) {}
    ret += "Entry length       = " + entryLength + nl;
    ret += "FormInfo name          = '" + formName + "'" + nl;
    ret += "FormInfo number        = " + formNumber + nl;
    ret += "Number of fields   = " + numFields + nl;
    ret += "Data buffer length = " + dataBufferLength + nl;
    ret += "Next form name     = '" + nextFormName + "'" + nl;
    ret += "Repeat option      = '" + repeatOption + "'" + nl;
    ret += "Next form option   = '" + nextFormOption + "'" + nl;
    ret += "Fields in error    = " + getFieldsInErrorAsNumberString() + nl;
    return ret;
  }
}
