package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the display state of a single BMS partition: the current map set, map 
 * and fields, the send/receive control settings and the screen data buffer.
 */
public class ActivePartition
{
  /**
   * Eighty blanks. They pad field values to their length: the padding loops append or prepend the
   * whole block until the value is long enough, then cut it to exactly the field length.
   */
  private static final String FILLER = "                    " +
                                       "                    " +
                                       "                    " +
                                       "                    ";
  /**
   * Eighty '0' characters, used the same way as FILLER when a field's justify value has bit 0x10
   * set (zero fill).
   */
  private static final String ZEROFILLER = "00000000000000000000" +
                                           "00000000000000000000" +
                                           "00000000000000000000" +
                                           "00000000000000000000";

  /**
   * Null until getByteEncoding first resolves it. setByteEncoding accepts only the first value, so
   * it never changes afterwards.
   */
  private String byteEncoding;
  /**
   * A null name marks the base partition (see isBasePartition). It is also the name passed to
   * sendForm, sendText and clear.
   */
  private String name;
  private DisplayMapSetObject mapSet;
  private DisplayMapObject map;
  /**
   * Taken from map.getFields() in setMap. Every field index in this class (cursor override,
   * firstInputFieldIndex, fieldNumOfCursor) is a position in this array.
   */
  private DisplayFieldObject[] fields;
  /**
   * Control code bits. Handling tests CTRL_FRESET for the modify bit, and bits 0x04, 0x02 and 0x01
   * for the printer line length.
   */
  private int ctrl;
  /**
   * handleSetCursor reads this as follows: 0 or more is a map offset used to find a field, -1
   * means the last field with bit 0x02 in its map attributes, and any other negative value leaves
   * the choice to the override. handleGetCursor stores a 1-based screen position here.
   */
  private int cursor;
  /**
   * 1, 2 and 3 trigger a full erase, 4 erases unprotected fields only, and 0 or any other value
   * erases nothing.
   */
  private int erase;
  private boolean formfeed;
  private String header;
  private char headerPageSubstChar;
  private String trailer;
  private char trailerPageSubstChar;
  private int justify;
  private boolean accumulate;
  private String abendCode;
  private int resp;
  private int resp2;
  private String message;
  private boolean isTrace;
  /**
   * Set by updateFormRequest from the request parameters and reported by receiveMap. The default
   * '\0' also makes receiveMap skip its no-input check.
   */
  private char previousAID; // default to no AID
  /**
   * Count of valid bytes at the start of buffer. receiveMap copies exactly this many, so each path
   * that rewrites the buffer must reset it.
   */
  private int endOfBufferIndex = 0;

  // the current screen data, handed back to the program on receive map
  private byte buffer[] = new byte[16 * 1024];

  /**
   * Null until the first isMDTHelpOn call reads deploy.properties. It then decides how the modify
   * bit is kept on send and how it is reported on receive.
   */
  private Boolean isMDTHelpOn  = null;
  /**
   * Set at the end of handleGetFormFieldData to whether any field counted as changed.
   * getModifiedDataFlag treats null as false.
   */
  private Boolean modifiedDataFlag;
  private Boolean isHybridDisplay = null;

  /**
   * Set per send to the first field whose sent attribute byte is neither protected nor autoskip
   * and does not have both 0x0C bits. handleSetCursor falls back to it when no other cursor field
   * is found.
   */
  private int firstInputFieldIndex = -1;

  private boolean isUpperCaseTranslation;
  /**
   * Set by receiveMap after it reads the screen. It therefore governs upper-case translation for
   * the next updateFormRequest, not the current one.
   */
  private boolean asis;
    
  // queued send control values
  private int sendCtlCode;
  private int sendCtlCursor;
  private int sendCtlErase;
  private boolean sendCtlFormfeed;

  /**
   * With no name this is the base partition, with upper-case translation and tracing both off.
   */
  ActivePartition()
  {
    this(null, false, false);
  }
  
  ActivePartition(boolean isUpperCaseTranslation, boolean isTrace)
  {
    this(null, isUpperCaseTranslation, isTrace);
  }
  
  ActivePartition(String name, boolean isUpperCaseTranslation)
  {
    this(name, isUpperCaseTranslation, false);
  }
  
  /**
   * The other constructors all delegate here. The map, fields and controls stay unset until setMap
   * and the control setters are called.
   */
  ActivePartition(String name, boolean isUpperCaseTranslation, boolean isTrace)
  {
    this.name = name;
    this.isUpperCaseTranslation = isUpperCaseTranslation;
    this.isTrace = isTrace;
  }
  
  /**
   * Callers check isTrace first. This writes a marker line and then hands the exception itself to
   * the presenter's dump.
   */
  private final void trace(FormPresenter formPresenter, Exception e)
  {
    trace(formPresenter, "An exception occurred, e=");
    formPresenter.dump(e);
  }

  private final void trace(FormPresenter formPresenter, String text)
  {
    formPresenter.dump("ActivePartition: " + text);
  }

  /**
   * Records the outcome that getAbendCode, getResponseCode, getResponseCode2 and getStatusMessage
   * report. receiveMap uses it for MAPFAIL, and the unsupported receive form uses it for INVREQ.
   */
  private void updateStatus(String abendCode, int resp, int resp2, String msg)
  {
    this.abendCode = abendCode;
    this.resp = resp;
    this.resp2 = resp2;
    this.message = msg;
  }
  
  /**
   * Reads two bytes at offset and offset+1. For example, 0x00 0x05 gives 5 and 0xFF 0xFF gives -1;
   * a negative length asks for the cursor.
   */
  private int getShort(byte[] data, int offset)
  {
    // signed big-endian 16-bit value, a negative value is possible
    return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
  }
  
  /**
   * Writes the low 16 bits of shortValue in big-endian order; for example, 300 becomes 0x01 0x2C.
   * Higher bits are dropped, and dest is returned so calls can be chained.
   */
  private byte[] getShortBytes(byte[] dest, int offset, int shortValue)
  {
    dest[offset] = (byte)((shortValue >> 8) & 0xFF);
    dest[offset + 1] = (byte)(shortValue & 0xFF);
    return dest;
  }

  /**
   * Turns each byte into the char with the same unsigned value; for example, byte -63 becomes char
   * 193. This keeps the 1:1 byte-to-char mapping that getBytes reverses.
   */
  private String getString(byte[] data, int offset, int len)
  {
    StringBuffer buffer = new StringBuffer();
    
    for (int i = 0; i < len; i++)
    {
      // return a 0-255 integer only
      buffer.append((char)((int)data[offset++] & 0xFF));
    }
    
    return buffer.toString();
  }
  
  /**
   * Writes text into dest starting at offset. The caller must make sure dest has text.length()
   * bytes free from offset, because no bounds check is made here.
   */
  private byte[] getBytes(String text, byte[] dest, int offset)
  {
    int len = text.length();
    // Under CP1047 the text is encoded with the Java Cp1047 charset and the first text.length()
    // encoded bytes are copied. Otherwise each char keeps only its low 8 bits, matching getString.
    if (getByteEncoding().equalsIgnoreCase("CP1047"))
    {
      byte [] ba = null;
      try
      {
        ba = text.getBytes("Cp1047");
      } 
      catch (UnsupportedEncodingException e)
      {        
        e.printStackTrace();
      }
      
      for (int i = 0; i < len; i++)
      {
        dest[offset++] = ba[i];
      }
    }
    else
    {
      for (int i = 0; i < len; i++)
      {
        // return a 0-255 integer only
        dest[offset++] = (byte)(text.charAt(i) & 0xFF);
      }
    }
    
    return dest;
  }
  
  /**
   * Counts the bytes a COBOL-style picture occupies. For example, "9(5)V99" gives 1, then +4 from
   * the repeat, then 0 for V, then 2 more, for 7 in total. "N(3)" gives 2+4=6. A null picture, or
   * any exception while parsing such as a non-numeric repeat count, gives 0.
   */
  private int getPICLength(String picture)
  {
    if (picture == null)
    {
      return 0;
    }
    
    // Trimming stops leading or trailing blanks from reaching the switch. Blanks inside the
    // picture fall into the zero-size case.
    picture = picture.trim();
    
    int picoutLength = picture.length();
    int length = 0;
    int size = 0;
    
    try
    {
      for (int i = 0; i < picoutLength; i++)
      {
        switch (picture.charAt(i))
        {
          case '(':
            // check for repeats (e.g. 9(9), or 9(9)V9(9), or N(15) )
            int index = picture.indexOf(')', i + 1);
            
            if (index >= 0)
            {
              String repString = picture.substring(i + 1, index).trim();
              int reps = Integer.parseInt(repString);
              
              // The character before the parentheses has already been counted once, so only reps-1
              // further copies are added; for example, X(10) is 1+9=10. size 0 after V, P or S
              // makes a repeat add nothing.
              length += (reps - 1) * size;
              i = index;
            }
            else
            {
              // we've reached the end of the string, now we need to exit
              i = picoutLength;
            }
            break;
            
          case 'N':
          case 'n':
          case 'G':
          case 'g':
            // double-byte characters take two bytes
            size = 2;
            // size records the width of the last counted character, so a following repeat count
            // multiplies by 2 for double-byte pictures.
            length += 2;
            break;
            
          // These characters take no storage and set size to 0. A repeat such as S(3) or V(2)
          // therefore adds nothing to the length.
          case 'V':
          case 'v':
          case 'P':
          case 'p':
          case ' ':
          case 'S':
          case 's':
            // ignore implied decimal separators ('V')
            // ignore "P" and "p" (scaling positions)
            // ignore sign positions ('S')
            size = 0;
            break;
            
          default:
            length++;
            size = 1;
            break;
        }
      } 
 
      return length;      
    }
    catch (Exception e)
    {
    }
    
    // something bad has happened, set the field length to 0
    return 0;
 
  }

  /**
   * An explicit map length greater than 0 always wins. Otherwise both pictures are measured: if
   * both exist the smaller length is used so data is truncated rather than overrun, if only one
   * exists its length is used, and if neither exists the result is 0. For example, PICOUT "ZZ9.99"
   * (6) with PICIN "9(5)" (5) gives 5 for both send and receive.
   */
  protected int getFieldLength(DisplayFieldObject field, boolean isSend)
  {
    int length = field.getLength();
    
    // return the actual length if present in map
    if (length > 0)
    {
      return length;
    }
    else
    {
      // we don't have the field length, so calculate it based on PICOUT 
      // (for a send) or PICIN (for a receive) if available
      String picOut = field.getPICOUT();
      String picIn = field.getPICIN();
      
      int picOutLen = getPICLength(picOut);
      int picInLen = getPICLength(picIn);
      
      if (isSend)
      {
        // if not available, return the other, or zero
        if (picIn == null)
        {
          return picOutLen;
        }
        else if (picOut == null)
        {
          return picInLen;
        }
        else
        {
          // choose the minimum of those two returned value otherwise we'll overflow
          // the buffer instead of truncating
          if (picOutLen <= picInLen)
          {
            return picOutLen;
          }
          else
          {
            return picInLen;
          }
        }
      }
      else
      {
        // if not available, return the other, or zero
        if (picOut == null)
        {
          return picInLen;
        }
        else if (picIn == null)
        {
          return picOutLen;
        }
        else
        {
          // choose the minimum of those two returned value otherwise we'll overflow
          // the buffer instead of truncating
          if (picInLen <= picOutLen)
          {
            return picInLen;
          }
          else
          {
            return picOutLen;
          }
        }
      }
    }
  }

  /**
   * Case-insensitive linear search over fields that returns the first match, or -1. fields must
   * not be null; callers check this before calling.
   */
  private int getFieldIndex(String fieldName)
  {
    int fieldNum = -1;
    
    int numFields = fields.length;
    
    for (int i = 0; i < numFields; i++)
    {
      DisplayFieldObject field = fields[i];
      
      if (fieldName.equalsIgnoreCase(field.getName()))
      {
        fieldNum = i;
        break;
      }
    }
    
    return fieldNum;
  }

  /**
   * ASIS turns off upper-case translation no matter what the translation setting is.
   */
  public boolean isUpperCaseTranslationAndNotASIS()
  {
    return asis ? false : isUpperCaseTranslation; 
  }
  
  public void setUpperCaseTranslation(boolean isUpperCaseTranslation)
  {
    this.isUpperCaseTranslation = isUpperCaseTranslation;
  }
  
  protected void setASIS(boolean asis)
  {
    this.asis = asis;
  }
  
  private boolean isASIS()
  {
    return asis;
  }
  
  /**
   * Returns the first named field whose span [pos, pos+len) holds the zero-based cursorPos, or -1.
   * The span uses the send length, and fields without a name are skipped.
   */
  private int getFieldAtCursorPos(int cursorPos)
  {
    int columns = map.getMapColumns();
    
    if (columns <= 0)
    {
      columns = 80;
    }
    
    int numFields = fields.length;
    
    for (int i = 0; i < numFields; i++)
    {
      DisplayFieldObject field = fields[i];
      
      if (field.getName() == null)
      {
        continue;
      }
      
      // A position of 0 or more is taken as an offset within the map. A negative position means
      // the offset must be computed from the 1-based line and column.
      int pos = field.getPosition();
      int len = getFieldLength(field, true);
      
      if (pos >= 0)
      {
        int endPos = pos + len;
        
        // The upper bound is the end of the field, pos plus len.
        if (pos <= cursorPos && endPos > cursorPos)
        {
          return i;
        }
      }
      else
      {
        // calculate pos
        int fieldX = (field.getColumn() - 1);
        int fieldY = (field.getLine() - 1);
        
        pos = (fieldY * columns) + fieldX;

        int endPos = pos + len;
        
        if (pos <= cursorPos && endPos > cursorPos)
        {
          return i;
        }
      }
    }
    
    return -1;
  }
  
  /**
   * Inverse of the span test in getFieldAtCursorPos, giving the zero-based start offset of the
   * field at fieldIndex. The index must be valid, because no range check is made.
   */
  private int getCursorPosOfField(int fieldIndex)
  {
    DisplayFieldObject field = fields[fieldIndex];
    
    int pos = field.getPosition();
    
    if (pos >= 0)
    {
      return pos;
    }
    else
    {
      // we need to calculate the pos index
      // make a zero based result
      int posY = field.getLine() - 1;
      int posX = field.getColumn() - 1;
      
      int columns = map.getMapColumns();
      
      if (columns <= 0)
      {
        columns = 80;
      }
      
      return (posY * columns) + posX;
    }
  }

  /**
   * A digit's position in this string is its value, so 'A' gives 10. fromHexString upper-cases its
   * input first so lower-case digits match.
   */
  private final static String HEX_CODES = "0123456789ABCDEF";

  /**
   * Builds one char from each pair of hex digits and returns null for null input. For example,
   * "4142" gives chars with codes 0x41 and 0x42.
   */
  private String fromHexString(String hexValues)
  {
    if (hexValues == null)
    {
      return null;
    }
    
    int length = hexValues.length();
    
    // An odd count gets a leading '0', so "41A" is read as "041A", giving chars 0x04 and 0x1A.
    if (length % 2 != 0) 
    {
      hexValues = "0" + hexValues;
    }
    
    hexValues = hexValues.toUpperCase();
    StringBuffer result = new StringBuffer();
    
    int index = 0;
    
    // one character per pair of hex digits
    for (int i = 0; i < hexValues.length() / 2; i++)
    {
      int hi = HEX_CODES.indexOf(hexValues.charAt(index++)) << 4;
      int lo = HEX_CODES.indexOf(hexValues.charAt(index++));

      char ch = (char)(hi | lo);

      result.append(ch);
    }

    return result.toString();
  }

  // DBCS is not handled, the text is returned unchanged
  private String fromDBCS(String text)
  {
    return text;
  }
    
  // remove trailing blanks
  private String rightTrim(String text)
  {
    // Only the space character is removed; tabs and NULs stay. For example, "AB  " gives "AB" and
    // all blanks give "", while null and "" are returned unchanged.
    if (text == null || text.length() == 0)
    {
      return text;
    }
    
    int len = text.length();

    while (len > 0 && text.charAt(len - 1) == ' ')
    {
      len--;
    }
    
    return text.substring(0, len);
  }

  /**
   * Used on map-only sends. It sets each field occurrence to its map initial value, falling back
   * to GINIT and then to the hex initial value, with no attributes applied.
   */
  private void setInitialFormFieldValue(FormPresenter formPresenter, DisplayFieldObject field, String name, int occursIndex, String groupName)
  {
    // Repeated fields are stored per occurrence with a 1-based suffix, for example ITEM_3.
    // handleERASE and the receive path build the same names.
    if (field.getOccurs() > 1)
    {
      name += ("_" + occursIndex);
    }

    String value = field.getInitial();
    
    if (value == null)
    {
      // try to use the GINIT value
      value = fromDBCS(field.getGINIT());
      
      if (value == null)
      {
        // try to use the HexInitial value
        value = fromHexString(field.getHexInitial());
      }
    }
    
    formPresenter.setSymbolValue(name, rightTrim(value));
    // An empty attribute string is read as eight NULs by the next setFormFieldValue and as "take
    // the map attribute" by getFormFieldValueAndAttributes.
    formPresenter.setSymbolValue(name + "___ecobol_attrb", "");
  }

  /**
   * Merges the attribute and data a program sent for one field occurrence with the map defaults
   * and with the presenter's stored state. It then applies the modify-bit rules and stores the
   * trimmed value and an eight-character attribute string. isDataOnly keeps whatever was not sent
   * from the current symbols instead of the map.
   */
  private void setFormFieldValue(FormPresenter formPresenter, DisplayFieldObject field, String name,
                                 int occursIndex, String groupName, String value, int fieldLen,
                                 char attrChar, char extAttrColorChar, char extAttrPSChar,
                                 char extAttrHilightChar, char extAttrValidnChar, char extAttrOutlineChar,
                                 char extAttrSOSIChar, char extAttrTranspChar, int dsAtts,
                                 boolean isDataOnly, boolean isImplyData)
  {
    if (isTrace)
    {
      trace(formPresenter, "Called " +
                           "setFormFieldValue(name='" + name + "', " +
                                             "occursIndex=" + occursIndex + ", " +
                                             "groupName='" + groupName + "', " +
                                             "value='" + value + "', " +
                                             "fieldLen=" + fieldLen + ", " +
                                             "attrChar='" + attrChar + "', " +
                                             "extAttrColorChar='" + extAttrColorChar + "', " +
                                             "'" + extAttrPSChar + "', " +
                                             "extAttrHilightChar='" + extAttrHilightChar + "', " +
                                             "extAttrValidnChar='" + extAttrValidnChar + "', " +
                                             "extAttrOutlineChar='" + extAttrOutlineChar + "', " +
                                             "extAttrSOSIChar='" + extAttrSOSIChar + "', " +
                                             "extAttrTranspChar='" + extAttrTranspChar + "', " +
                                             "isDataOnly? " + isDataOnly);
    }

    if (field.getOccurs() > 1)
    {
      name += ("_" + occursIndex);
      
      if (isTrace)
      {
        trace(formPresenter, "Name is now: '" + name + "'");
      }
    }

    // The stored attribute string holds, in order: base attribute, color, programmed symbols,
    // highlight, validation, outline, SOSI and transparency. In dataonly mode, unsent attributes
    // are copied from these positions.
    String attributes = formPresenter.getSymbolValue(name + "___ecobol_attrb");
    
    if (attributes == null || attributes.length() == 0)
    {
      // set 8 null bytes
      attributes = "\0\0\0\0\0\0\0\0";
    }
    
    // get the attribute bits from the buffer
    int attrb = attrChar & 0xFF;

    if (isTrace)
    {
      trace(formPresenter, "attrb=" + attrb + ", dsAtts=" + dsAtts);
    }
    
    // no attribute sent: take it from the map, or keep the existing one for dataonly
    if (attrb == 0 || attrb == 128 || attrb == 0x02 || attrb == 0x82)
    {
      // Only bits 0x80 and 0x02 may be set for a value to count as not sent. attrb still holds the
      // byte exactly as sent, which the implied-data branch reuses later.
      if (!isDataOnly)
      {
        // take the attribute from the map
        attrChar = (char)(field.getAttributes() & 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        attrChar = attributes.charAt(0);
      }
    }

    // Each extended attribute is filled in only when its DSATTS bit is set and the program sent 0.
    // Otherwise the sent value, or 0 when the bit is off, is stored as it is.
    if ((dsAtts & 0x02) == 0x02 && extAttrColorChar == 0)
    {      
      if (!isDataOnly)
      {
        extAttrColorChar = (char)(field.getColor() & 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrColorChar = attributes.charAt(1);
      }
    }
    
    if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS && extAttrPSChar == 0)
    {
      if (!isDataOnly)
      {
        extAttrPSChar = (char)(field.getProgrammedSymbolSet() & 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrPSChar = attributes.charAt(2);
      }
    }
    
    if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT && extAttrHilightChar == 0)
    {
      if (!isDataOnly)
      {
        extAttrHilightChar = (char)(field.getHighlight() & 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrHilightChar = attributes.charAt(3);
      }
    }
    
    if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN && extAttrValidnChar == 0)
    {
      if (!isDataOnly)
      {
        extAttrValidnChar = (char)(field.getValidation() & 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrValidnChar = attributes.charAt(4);
      }
    }
    
    if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE && extAttrOutlineChar == 0)
    {
      if (!isDataOnly)
      {
        extAttrOutlineChar = (char)(field.getOutline() & 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrOutlineChar = attributes.charAt(5);
      }
    }

    if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI && extAttrSOSIChar == 0)
    {
      if (!isDataOnly)
      {
        extAttrSOSIChar = (char)(field.isSOSI() ? 0x01 : 0x00);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrSOSIChar = attributes.charAt(6);
      }
    }
        
    if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP && extAttrTranspChar == 0)
    {
      if (!isDataOnly)
      {
        // transparent fields get 0x00, opaque fields 0xFF
        extAttrTranspChar = (char)(field.isTransparent() ? 0x00 : 0xFF);
      }
      else
      {
        // set the existing attribute as this is dataonly
        extAttrTranspChar = attributes.charAt(7);
      }
    }
    
    // no data sent: use the map's initial value, or keep the current value for dataonly
    if (value == null || value.length() == 0 || value.charAt(0) == 0)
    {
      // A value also counts as missing when its first char is NUL, as with an unset data area.
      // Non-dataonly sends fall back to the map's initial values in the same order as
      // setInitialFormFieldValue.
      if (!isDataOnly)
      {
        value = field.getInitial();
        
        if (value == null)
        {
          // try to use the GINIT value
          value = fromDBCS(field.getGINIT());
          
          if (value == null)
          {
            // try to use the HexInitial value
            value = fromHexString(field.getHexInitial());
          }
        }
        
        if (isTrace)
        {
          trace(formPresenter, "!isDataOnly, value is now: '" + value + "'");
        }
      }
      else
      {
        value = formPresenter.getSymbolValue(name);
        
        if (isTrace)
        {
          trace(formPresenter, "isDataOnly, value is now: '" + value + "'");
        }
      }
    }
    
    // adjust the modify bit
    if (isMDTHelpOn())
    {
      // With MDTHELP on, the modify bit 0x01 is cleared by FRESET or by an erase, unless bit 0x02
      // is set. The map's own 0x01 bit is then ORed back for non-dataonly sends. For example, with
      // sent 0x01, map 0x00 and FRESET, the result is 0x00.
      if ((getControlCode() & DisplayObject.CTRL_FRESET) == DisplayObject.CTRL_FRESET)
      {
        // FRESET: clear the modify bit unless the IC bit is set
        if ((attrChar & 0x02) != 0x02)
        {
          attrChar = (char)(attrChar & ~0x01);
          attrb = attrb & ~0x01;
          
          if (isTrace)
          {
            trace(formPresenter, "FRESET, clearing modify bit, attrb is now=" + (attrChar & 0xFF));
          }
        }
      }
      else
      {
        if ((attrChar & 0x02) != 0x02)
        {
          // This is the erase value merged by handleQueuedControls; handleSetControl has already
          // cleared the field symbols to match it.
          int erase = getErase();
          
          if (isTrace)
          {
            trace(formPresenter, "Erase=" + erase);
          }
          
          switch (erase)
          {
            case 1:
            case 2:
            case 3:
              // erase: clear the modify bit
              attrChar = (char)(attrChar & ~0x01);
              break;
              
            case 4:
              // erase unprotected: clear the modify bit of unprotected fields
              boolean fieldIsProtected = (attrChar & DisplayObject.ATTRB_PROT) == DisplayObject.ATTRB_PROT || (attrChar & DisplayObject.ATTRB_ASKIP) == DisplayObject.ATTRB_ASKIP;
              
              if (!fieldIsProtected)
              {
                attrChar = (char)(attrChar & ~0x01);
              }
              break;
          }
        }
      }
      
      // This runs after the clearing above, so a modify bit defined in the map survives FRESET and
      // erase on a full send.
      if (!isDataOnly)
      {
        if ((field.getAttributes() & 0x01) == 0x01)
        {
          // the map sets the modify bit
          attrChar |= 0x01;
        }
      }
      else
      {
        // For implied data without bit 0x02, the map attribute is the base. A non-zero attrb still
        // wins. attrb holds the sent byte, with bit 0x01 removed only when the FRESET branch above
        // ran.
        if (isImplyData && (attrChar & 0x02) != 0x02)
        {
          // take the attribute from the map, unless one was sent
          attrChar = (char)(field.getAttributes() & 0xFF);
          
          if (attrb != 0)
          {
            // use the attribute bit from the existing buffer's value
            attrChar = (char)(attrb & 0xFF);
          }
        }
      }
    }
    else
    {
      // With MDTHELP off, FRESET clears the modify bit even when bit 0x02 is set, and erase
      // settings do not touch it. Without FRESET, the map's 0x01 bit is ORed in for dataonly sends
      // as well.
      if ((getControlCode() & DisplayObject.CTRL_FRESET) == DisplayObject.CTRL_FRESET)
      {
        // FRESET: clear the modify bit
        attrChar = (char)(attrChar & ~0x01);
        
        if (isTrace)
        {
          trace(formPresenter, "FRESET, clearing modify bit, attrb is now=" + (attrChar & 0xFF));
        }
      }
      else
      {
        if ((field.getAttributes() & 0x01) == 0x01)
        {
          // the map sets the modify bit
          attrChar |= 0x01;
        }
      }
    }
    
    // The order here must match the positions read above in dataonly mode, and charAt(0) in the
    // receive and ERASEAUP paths.
    attributes = new StringBuffer().append(attrChar)
                                   .append(extAttrColorChar)
                                   .append(extAttrPSChar)
                                   .append(extAttrHilightChar)
                                   .append(extAttrValidnChar)
                                   .append(extAttrOutlineChar)
                                   .append(extAttrSOSIChar)
                                   .append(extAttrTranspChar)
                                   .toString();
    
    if (isTrace)
    {
      trace(formPresenter, "attributes='" + attributes + "'");
    }
    
    // The attribute symbol is written before the data. handleSetCursor and later sends read it
    // through the same name.
    formPresenter.setSymbolValue(name + "___ecobol_attrb", attributes);
    
    if (isTrace)
    {
      trace(formPresenter, "value='" + value + "'");
    }
    
    // set data
    formPresenter.setSymbolValue(name, rightTrim(value));
  }
  
  /**
   * Gets the screen value of one field occurrence for a receive and returns {value, attributes}.
   * The attribute string is reduced to the modify bit (0x01), with the seven extended positions
   * always NUL. For unprotected fields, the symbol is updated when the value changed.
   */
  private String[] getFormFieldValueAndAttributes(FormPresenter formPresenter, FormRequest formRequest, DisplayFieldObject field, String name, int occursIndex, String groupName, int fieldLen)
  {
    if (field.getOccurs() > 1)
    {
      name += ("_" + occursIndex);
    }
    
    // get the attributes stored for the field
    String attributes = formPresenter.getSymbolValue(name + "___ecobol_attrb");
    
    if (isTrace)
    {
      trace(formPresenter, "Called getFormFieldValueAndAttributes, attributes='" + attributes + "'");
    }

    char attrChar;

    // A field never sent to the screen has an empty attribute symbol, so its map attribute decides
    // protection and the modify bit.
    if (attributes == null || attributes.length() == 0)
    {
      attrChar = (char)(field.getAttributes() & 0xFF);
    }
    else
    {
      attrChar = attributes.charAt(0);
    }
    
    // Protection is decided from the stored attribute before it is reduced to the modify bit.
    boolean fieldIsProtected = (attrChar & DisplayObject.ATTRB_PROT) == DisplayObject.ATTRB_PROT || (attrChar & DisplayObject.ATTRB_ASKIP) == DisplayObject.ATTRB_ASKIP;
    boolean fieldHasMDT = (attrChar & 0x01) == 0x01;

    if (fieldHasMDT)
    {
      // keep only the modify bit
      attrChar = 1;
    }
    else
    {
      attrChar = 0;
    }
    
    // char plus String concatenation produces exactly eight chars. Only position 0 may be
    // non-zero.
    attributes = attrChar + 
                 "\0\0\0" +
                 "\0\0" +
                 "\0\0";
    
    String result = null;
    
    // get the existing field value
    String oldValue = formPresenter.getSymbolValue(name);
    
    if (oldValue == null)
    {
      oldValue = "";
    }

    if (isTrace)
    {
      trace(formPresenter, "Field had modify bit set? " + fieldHasMDT + ", " +
                           "field is protected? " + fieldIsProtected + ", " +
                           "oldValue='" + oldValue + "'");
    }
    
    // Protected fields keep their stored value, cut to the receive length, and ignore any
    // submitted parameter of the same name.
    if (fieldIsProtected)
    {
      // protected field: keep the old value
      result = oldValue;
      
      if (result != null && result.length() > fieldLen)
      {
        // do not return more text than the field length
        result = result.substring(0, fieldLen);
      }
    }
    else
    {
      // A missing parameter becomes "", which counts as a change whenever the stored value is not
      // empty.
      result = formRequest.getParameterValue(name);
      
      if (result == null)
      {
        result = "";
      }
      else if (isUpperCaseTranslationAndNotASIS())
      {
        // convert to upper case
        result = result.toUpperCase();
      }
      
      // For example, stored "ABC", submitted "abc", translation on and no modify bit gives "ABC"
      // with no change, so the attribute stays 0 and the field reads as unmodified.
      boolean fieldChanged = !result.equals(oldValue) || fieldHasMDT;
      
      if (isTrace)
      {
        trace(formPresenter, "Field '" + name + "' changed? " + fieldChanged + ", oldValue='" + oldValue + "', newValue='" + result + "'");
      }

      if (fieldChanged)
      {
        int attrb = attrChar & 0xFF;
        
        // set the modify bit
        attrb |= 0x01;
        
        // A blank changed value gets 0x80 as well as 0x01, so for example 0x01 becomes 0x81.
        if (result.trim().length() == 0)
        {
          // flag an empty field
          attrb |= 0x80;
        }
        
        attributes = ((char)(attrb & 0xFF)) + attributes.substring(1);
        
        if (result != null && result.length() > fieldLen)
        {
          // do not return more text than the field length
          result = result.substring(0, fieldLen);
        }
        
        // The new value replaces the symbol, so a later receive compares against it. Unchanged
        // fields leave the symbol as it was.
        formPresenter.setSymbolValue(name, result);
      }
    }
    
    return new String[] {result, attributes};
  }

  /**
   * Full erase: clears everything the presenter holds, then sets every named field occurrence to
   * "" with eight NUL attribute chars. If fields is null, only the presenter clear happens.
   */
  private void handleERASE(FormPresenter formPresenter)
  {
    // clear anything previously set
    formPresenter.clear(null);

    if (fields == null)
    {
      return;
    }
    
    int len = fields.length;
    
    for (int i = 0; i < len; i++)
    {
      DisplayFieldObject field = fields[i];
      
      String name = field.getName();
      
      if (name == null)
      {
        continue;
      }
      
      int occurs = field.getOccurs();
      
      if (occurs < 1)
      {
        // there should be at least one instance
        occurs = 1;
      }
      
      for (int j = 1; j <= occurs; j++)
      {
        String fieldName = name;
        
        if (occurs > 1)
        {
          fieldName += ("_" + j);
        }

        // clear the value and reset the attributes to zero
        formPresenter.setSymbolValue(fieldName, "");
        formPresenter.setSymbolValue(fieldName + "___ecobol_attrb", "\0\0\0\0\0\0\0\0");
      }
    }
  }

  /**
   * Clears only the values of unprotected field occurrences and leaves attribute symbols
   * untouched. Protection comes from the stored attribute if there is one, otherwise from the map.
   */
  private void handleERASEAUP(FormPresenter formPresenter)
  {
    if (fields == null)
    {
      return;
    }
    
    int len = fields.length;
    
    for (int i = 0; i < len; i++)
    {
      DisplayFieldObject field = fields[i];
      
      String name = field.getName();
      
      if (name == null)
      {
        continue;
      }
      
      int occurs = field.getOccurs();
      
      if (occurs < 1)
      {
        // there should be at least one instance
        occurs = 1;
      }
      
      for (int j = 1; j <= occurs; j++)
      {
        String fieldName = name;
        
        if (occurs > 1)
        {
          fieldName += ("_" + j);
        }
        
        boolean fieldIsProtected = false;
        
        String attributes = formPresenter.getSymbolValue(fieldName + "___ecobol_attrb");
        
        if (attributes != null && attributes.length() > 0)
        {
          int attrb = attributes.charAt(0) & 0xFF;
          
          // determine whether the field is protected
          fieldIsProtected = (attrb & DisplayObject.ATTRB_PROT) == DisplayObject.ATTRB_PROT || (attrb & DisplayObject.ATTRB_ASKIP) == DisplayObject.ATTRB_ASKIP;
        }
        else
        {
          int attrb = field.getAttributes();
          
          // determine whether the field is protected
          fieldIsProtected = (attrb & DisplayObject.ATTRB_PROT) == DisplayObject.ATTRB_PROT || (attrb & DisplayObject.ATTRB_ASKIP) == DisplayObject.ATTRB_ASKIP;
        }
        
        if (!fieldIsProtected)
        {
          formPresenter.setSymbolValue(fieldName, "");
        }
      }
    }
  }

  /**
   * Applies values queued by the send-control setters. Erase and cursor are taken only when the
   * current value is 0, and are then dequeued; a queued value stays queued while the current one
   * is set. Control codes are ORed, for example 0x01 | 0x04 = 0x05.
   */
  private void handleQueuedControls()
  {
    if (getSendControlErase() != 0 && getErase() == 0)
    {
      setErase(getSendControlErase());
      setSendControlErase(0);
    }
    
    if (getSendControlCode() != 0)
    {
      int newCtlCodeVal = getControlCode();
      newCtlCodeVal |= getSendControlCode();
      
      setControlCode(newCtlCodeVal);
      setSendControlCode(0);
    }

    if (getSendControlCursor() != 0 && getCursor() == 0)
    {
      setCursor(getSendControlCursor());
      setSendControlCursor(0);
    }
  }

  /**
   * Carries out the erase setting against the presenter's symbols. It has to run before field data
   * is stored, or the erase would wipe the new values.
   */
  private void handleSetControl(FormPresenter formPresenter)
  {
    // handle control codes
    int erase = getErase();
    
    if (isTrace)
    {
      trace(formPresenter, "Erase=" + erase);
    }
    
    switch (erase)
    {
      case 1:
      case 2:
      case 3:
        // clear all fields and their attributes
        if (isTrace)
        {
          trace(formPresenter, "Calling ERASE");
        }
        
        handleERASE(formPresenter);
        break;
        
      case 4:
        // clear the unprotected fields only
        if (isTrace)
        {
          trace(formPresenter, "Calling ERASEAUP");
        }
        
        handleERASEAUP(formPresenter);
        break;
    }
    
    // printer line length is determined but not used yet
    int ctrl = getControlCode();
    int printLen;
    
    // check printer line length control settings
    if ((ctrl & 0x04) == 0x04)
    {
      // For example, control 0x07 gives 80, 0x05 gives 40, 0x06 gives 64 and 0x04 alone gives -1.
      // The length bits are ignored unless 0x04 is set.
      printLen = -1;
      
      if ((ctrl & 0x03) == 0x03)
      {
        printLen = 80;
      }
      else if ((ctrl & 0x01) == 0x01)
      {
        printLen = 40;
      }
      else if ((ctrl & 0x02) == 0x02)
      {
        printLen = 64;
      }
    }
  }

  /**
   * Returns the key code for the first parameter found, checked in the order PF1 to PF24, PA1,
   * PA2, PA3, CLEAR, ENTER. Only whether the parameter is present matters, not its value.
   */
  private char handleGetAID(FormRequest formRequest)
  {
    char aid;
    
    String value = null;
    
    /* find out if PF1..PF24, PA1..PA3, CLEAR or ENTER was pressed */
    /* must be DFH_ values */
    
    for (int i = 1; i <= 24; i++)
    {
      // Only the first PF parameter found is used; a request carrying two PF keys reports the
      // lower number.
      value = formRequest.getParameterValue("DFH_PF" + i);
      
      if (value != null)
      {
        // found it!
        if (i <= 9)
        {
          // For example, PF5 gives 241+4=245.
          aid = (char)(241 + (i - 1));
        
          return aid; // value is 0,241 to 0,249
        }
        else if (i <= 12)
        {
          // For example, PF11 gives 122+1=123.
          aid = (char)(122 + (i - 10));
          return aid; // value is 0,122 to 0,124
        }
        else if (i <= 21)
        {
          // For example, PF20 gives 193+7=200.
          aid = (char)(193 + (i - 13));
          return aid; // value is 0,193 to 0,201
        }
        else
        {
          // For example, PF24 gives 74+2=76.
          aid = (char)(74 + (i - 22));
          return aid; // value is 0,74 to 0,76
        }
      }
    }

    value = formRequest.getParameterValue("DFH_PA1");
    
    if (value != null)
    {
      return 'l'; // value is 0,108 
    }

    value = formRequest.getParameterValue("DFH_PA2");
    
    if (value != null)
    {
      return 'n'; // value is 0,110 
    }

    value = formRequest.getParameterValue("DFH_PA3");
    
    if (value != null)
    {
      return 'k'; // value is 0,107
    }

    value = formRequest.getParameterValue("DFH_CLEAR");
    
    if (value != null)
    {
      return 'm'; // value is 0,109 
    }

    value = formRequest.getParameterValue("DFH_ENTER");
    
    if (value != null)
    {
      return '}'; // value is 0,125
    }
    
    // A request with no key parameter is treated as ENTER.
    return '}'; // value is 0,125
  }
  
  /**
   * These four codes are the ones handleGetAID returns for PA1, PA2, PA3 and CLEAR. For them, no
   * field data is collected or returned.
   */
  private boolean isShortReadKey(char aid)
  {
    switch (aid)
    {
      case 'k': 
      case 'l': 
      case 'm': 
      case 'n': 
        return true;  // short read
      default:
        return false;
    }
  }
  
  /**
   * Turns the field named by DFH_CURSOR into a 1-based screen cursor offset by the map's own line
   * and column, and returns the field index. A missing parameter or null fields leaves the cursor
   * unchanged and returns -1, while an unknown name sets the cursor to 0.
   */
  private int handleGetCursor(FormRequest formRequest)
  {
    if (fields == null)
    {
      return -1;
    }
    
    // return the index of the field that had the cursor
    
    String fieldName = formRequest.getParameterValue("DFH_CURSOR");
    
    if (fieldName == null)
    {
      return -1;
    }
    
    // The parameter must match the bare field name. An occurrence suffix such as ITEM_1 finds no
    // field.
    int fieldNum = getFieldIndex(fieldName);
    
    if (fieldNum >= 0)
    {
      int mapColumns = map.getMapColumns();
      if (mapColumns <= 0)
      {
        // default value is 80
        mapColumns = 80;
      }
      
      // A map line or column of 0 or less means no offset; positive values are 1-based and are
      // reduced by one.
      int mapLine = map.getLine();
      if (mapLine <= 0)
      {
        mapLine = 0;
      }
      else
      {
        // MAP_LINE is a 1-based value
        mapLine--;
      }
      
      int mapColumn = map.getColumn();
      if (mapColumn <= 0)
      {
        mapColumn = 0;
      }
      else
      {
        // MAP_COLUMN is a 1-based value
        mapColumn--;
      }

      // set the cursor
      int pos = getCursorPosOfField(fieldNum);
      
      int line = pos / mapColumns;
      int column = pos - (line * mapColumns);
      
      // cursor is 1-based
      setCursor(((line + mapLine) * mapColumns) + (column + mapColumn + 1));
    }
    else
    {
      // we haven't set a field which had a cursor
      setCursor(0);
    }
    
    return fieldNum;
  }
  
  /**
   * Chooses the cursor field and writes its symbol name to DFH_CURSOR, or "" if none is chosen.
   * The order of choice is: field at a non-negative cursor, then the last field with map bit 0x02
   * when the cursor is -1, then the override, then the first input field.
   */
  private void handleSetCursor(FormPresenter formPresenter, int fieldNumCursorOverride)
  {
    if (fields == null)
    {
      return;
    }

    DisplayFieldObject field = null;

    int cursor = getCursor();

    if (isTrace)
    {
      trace(formPresenter, "setting cursor, cursor=" + cursor + ", fieldNum=" + fieldNumCursorOverride);
    }
    
    // When the cursor is 0 or more and no field spans it, the override is not consulted; only
    // firstInputFieldIndex can still supply a field.
    if (cursor >= 0)
    {
      // set cursor to the field under the cursor
      int fieldIndex = getFieldAtCursorPos(cursor);

      if (fieldIndex >= 0)
      {
        field = fields[fieldIndex];
        
        if (isTrace)
        {
          trace(formPresenter, "Setting cursor to field index: " + fieldIndex);
        }
      }
      else
      {
        if (isTrace)
        {
          trace(formPresenter, "**** Could not find field at cursor position!");
        }
      }
    }
    else
    {
      // Only -1 triggers the search for the last field with bit 0x02; other negative cursors go
      // straight to the override.
      if (cursor == -1)
      {
        // cursor -1: use the last field with the IC attribute
        if (isTrace)
        {
          trace(formPresenter, "Finding last IC field position");
        }
        
        // find highest order field that has the IC attribute set
        int numFields = fields.length;
      
        // Scanning from the end makes the highest-indexed field with bit 0x02 win.
        for (int i = numFields - 1; i >= 0; i--)
        {
          DisplayFieldObject curField = fields[i];
          
          if ((curField.getAttributes() & 0x02) == 0x02)
          {
            field = curField;
            break;
          }
        }
      }
      
      // The override is the first field whose sent length was negative. A value of -1 means none
      // was requested.
      if (field == null && fieldNumCursorOverride >= 0)
      {
        if (fields != null && fields.length > fieldNumCursorOverride)
        {
          if (isTrace)
          {
            trace(formPresenter, "Assign a symbolic cursor position at: " + fieldNumCursorOverride);
          }
          
          field = fields[fieldNumCursorOverride];
        }
      }
    }
    
    // firstInputFieldIndex is reset at the start of handleSetFormFieldData, so after sendControl
    // or sendText it still reflects the last map send.
    if (field == null)
    {
      // cursor was not set so use the first input field instead
      if (firstInputFieldIndex >= 0)
      {
        if (fields != null && fields.length > firstInputFieldIndex)
        {
          if (isTrace)
          {
            trace(formPresenter, "Did not assign a cursor position, using first field index");
          }
          
          field = fields[firstInputFieldIndex];
        }
      }
    }
    
    if (field != null)
    {
      String name = field.getName();
      int occurs = field.getOccurs();
      
      // For a repeated field the cursor goes to the first occurrence.
      if (occurs > 1)
      {
        name += "_1";
      }
      
      if (isTrace)
      {
        trace(formPresenter, "Setting DFH_CURSOR symbol to: '" + name + "'");
      }
      
      // set the symbol that is to be on display 
      formPresenter.setSymbolValue("DFH_CURSOR", name);
    }
    else
    {
      // set this to a blank string
      formPresenter.setSymbolValue("DFH_CURSOR", "");
    }
  }
  
  /**
   * Rebuilds the buffer from submitted field values. Each ungrouped field occurrence gets a
   * two-byte length, an attribute byte, one byte for each enabled DSATTS bit, then fieldLen data
   * bytes. For example, with DSATTS 0, a 5-byte field with changed input "AB" becomes 00 02, the
   * attribute byte, then "AB   ".
   */
  private void handleGetFormFieldData(FormPresenter formPresenter, FormRequest formRequest, boolean asis, int fieldNumOfCursor)
  {
    // Reset first so that an early return leaves receiveMap with an empty data area instead of
    // stale bytes.
    endOfBufferIndex = 0;

    // build the screen data buffer from the submitted field values
    if (mapSet == null || map == null || fields == null)
    {
      return;
    }
    
    // mode, block mode and the asis argument are read but do not affect the layout built below.
    int mode = mapSet.getMode();
    boolean isOutputOnly = mode == 0;

    boolean isBlockMode = map.getDataFormat() == 1;
    
    int dsAtts = map.getDataStructureAttributes();
    int extAtts = map.getExtendedAttributes();
    
    // default DSATTS if DSATTS was not used in a map, but EXTATT was specified
    if (dsAtts == 0 && extAtts == 2)
    {
      // 0x47, the same default that handleSetFormFieldData applies, so both directions use the
      // same prefix layout.
      dsAtts = 0x40 | 0x04 | 0x02 | 0x01;
    }
    
    int index = 0;

    // skip the 12-byte TIOA prefix
    if (map.isTIOAPrefix())
    {
      // The 12 prefix bytes are zeroed below and counted in endOfBufferIndex.
      index = 12;
    }
    
    int numFields = fields.length;
    
    if (isTrace)
    {
      trace(formPresenter, "handleGetFormFieldData: number of fields=" + numFields + ", index=" + index);
    }
    
    String value;
    
    String groupName = null;
    String lastGroupName = null;
    boolean groupChanged = false;

    // clear the prefix so we don't leave the wrong values lying around
    for (int i = 0; i < index; i++)
    {
      buffer[i] = 0;
    }

    // Only whether any TRUE entry was added matters; entries may be added more than once per
    // field.
    List<Boolean> changedList = new ArrayList<Boolean>();
    
    // traverse the fields of the map
    for (int i = 0; i < numFields; i++)
    {
      DisplayFieldObject field = fields[i];
      String name = field.getName();

      if (isTrace)
      {
        trace(formPresenter, "fields[" + i + "]'s name = '" + name + "'");
      }
      
      if (name == null)
      {
        // filler field, ignore
        continue;
      }
      
      // reset the group name to the new group value or null if none
      groupName = field.getGroupName();
      
      int occurs = field.getOccurs();
      if (occurs < 1)
      {
        // there should be at least one instance
        occurs = 1;
      }

      // A repeated field drops its group so that every occurrence gets its own length and
      // attribute prefix.
      if (groupName != null && occurs > 1)
      {
        groupName = null;
      }
      
      // Uses the receive length, while the send path uses the send length; both give the same
      // value under getFieldLength's rules.
      int fieldLen = getFieldLength(field, false);
      
      if (isTrace)
      {
        trace(formPresenter, "groupName='" + groupName + "', occurs=" + occurs + ", field length=" + fieldLen);
      }

      for (int j = 1; j <= occurs; j++)
      {
        // Starts as the end of the data alone and grows by one for each prefix byte written, so
        // index=endIndex later skips prefix and data together.
        int endIndex = index + fieldLen;

        String[] valueAndAttributes = getFormFieldValueAndAttributes(formPresenter, formRequest, field, name, j, groupName, fieldLen);
        value = valueAndAttributes[0];
        String attributes = valueAndAttributes[1];
        
        int origLength = 0;
        
        // handle justification
        if (value != null)
        {
          // make sure the field is from 0..fieldLen
          origLength = value.length();
          
          // origLength is the count of submitted characters, capped at the field length, and
          // becomes the length written to the prefix. Padding below does not change it.
          if (origLength > fieldLen)
          {
            origLength = fieldLen;
          }
          
          // For example, justify 0x11, field length 5 and value "42" give "0000…42", whose last
          // five chars are "00042"; justify 0x00 gives "42   ".
          while (value.length() < fieldLen)
          {
            if ((field.getJustify() & 0x10) == 0x10)
            {
              // handle zero fill
              if ((field.getJustify() & 0x01) == 1)
              {
                // zero right justify
                value = ZEROFILLER + value;
              }
              else
              {
                value = value + ZEROFILLER;
              }
            }
            else
            {
              // handle blank fill
              if ((field.getJustify() & 0x01) == 1)
              {
                // right justify
                value = FILLER + value;
              }
              else
              {
                value = value + FILLER;
              }
            }
          }
          
          // make sure it is exactly fieldLen bytes
          if ((field.getJustify() & 0x01) == 1)
          {
            // right justify, so take the end of the buffer
            value = value.substring(value.length() - fieldLen);
          }
          else
          {
            // Left-justified values keep their first fieldLen chars, so longer input loses its
            // end; right-justified values keep the end.
            value = value.substring(0, fieldLen);
          }
        }
        else
        {
          // case: value is null, create a value of the required length
          if (fieldLen > 0)
          {
            // A null value becomes a field-length run of fill characters, or "" when the length is
            // 0.
            if ((field.getJustify() & 0x10) == 0x10)
            {
              value = ZEROFILLER;
              
              while (value.length() < fieldLen)
              {
                value += ZEROFILLER;
              }
            }
            else
            {
              value = FILLER;
              
              while (value.length() < fieldLen)
              {
                value += FILLER;
              }
            }
            
            value = value.substring(0, fieldLen);
          }
          else
          {
            value = "";
            fieldLen = 0;
          }
        }

        if (isTrace)
        {
          trace(formPresenter, "index=" + index + ", " +
                               "endIndex=" + endIndex + ", " +
                               "value='" + value + "'");
        }
        
        boolean fieldChanged = false;
        
        // Only the first member of a group carries the prefix. Its modify bit decides
        // groupChanged, and later members count as changed if the group or their own attribute is
        // changed.
        if (groupName != null)
        {
          if (lastGroupName == null || !groupName.equalsIgnoreCase(lastGroupName))
          {
            // first field of a group, put in the length and attribute bytes too
            int attrChar = attributes.charAt(0) & 0xFF;
            
            // The field whose name came in DFH_CURSOR is reported with bit 0x02 set, but only when
            // the map has cursor location enabled.
            if (fieldNumOfCursor == i)
            {
              // set the IC attribute bit in the map, on a re-display
              attrChar |= 0x02;
            }
            
            fieldChanged = (attrChar & 0x01) == 0x01;
            groupChanged = fieldChanged;
            
            // An unchanged field reports length 0 and its data bytes are zeroed below.
            if (!fieldChanged)
            {
              // set length of zero
              origLength = 0;
              changedList.add(Boolean.FALSE);
            }
            else
            {
              // With MDTHELP off, the reported attribute drops bit 0x01 even though the length
              // still marks the field as changed.
              if (!isMDTHelpOn())
              {
                // turn off modified data tag bit for the field
                attrChar = attrChar & ~0x01;
              }
              changedList.add(Boolean.TRUE);
            }

            // Written at the current index, ahead of the attribute bytes. The buffer is 16 KB and
            // no size check is made here.
            getShortBytes(buffer, index, origLength);  // 0..ffff
            index += 2;
            
            buffer[index++] = (byte)attrChar;
            endIndex += 3;

            if ((dsAtts & 0x02) == 0x02)
            {
              int attr = attributes.charAt(1) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }
            
            if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS)
            {
              int attr = attributes.charAt(2) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }

            if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT)
            {
              int attr = attributes.charAt(3) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }

            if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN)
            {
              int attr = attributes.charAt(4) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }

            if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE)
            {
              int attr = attributes.charAt(5) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }
                  
            if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI)
            {
              int attr = attributes.charAt(6) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }
        
            if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP)
            {
              int attr = attributes.charAt(7) & 0xFF;
              buffer[index++] = (byte)attr;
              endIndex += 1;
            }
          }
          else
          {
            // No prefix bytes are written for later group members, so their data follows the
            // previous member's data directly.
            fieldChanged = groupChanged || (attributes.charAt(0) & 0x01) == 0x01;
          }
        }
        else
        {
          // Same prefix as the group case, written for each occurrence of every ungrouped field.
          int attrChar = attributes.charAt(0) & 0xFF;
          
          if (fieldNumOfCursor == i)
          {
            // set the IC attribute bit in the map, on a re-display
            attrChar |= 0x02;
          }
          
          fieldChanged = (attrChar & 0x01) == 0x01;
          
          if (!fieldChanged)
          {
            // set length of zero
            origLength = 0;
            changedList.add(Boolean.FALSE);
          }
          else
          {
            if (!isMDTHelpOn())
            {
              // turn off modified data tag bit for the field
              attrChar = attrChar & ~0x01;
            }
            changedList.add(Boolean.TRUE);
          }
          
          getShortBytes(buffer, index, origLength);  // 0..ffff
          index += 2;
  
          buffer[index++] = (byte)attrChar;
          endIndex += 3;

          if ((dsAtts & 0x02) == 0x02)
          {
            int attr = attributes.charAt(1) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }
          
          if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS)
          {
            int attr = attributes.charAt(2) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }

          if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT)
          {
            int attr = attributes.charAt(3) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }

          if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN)
          {
            int attr = attributes.charAt(4) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }

          if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE)
          {
            int attr = attributes.charAt(5) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }
  
          if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI)
          {
            int attr = attributes.charAt(6) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }

          if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP)
          {
            int attr = attributes.charAt(7) & 0xFF;
            buffer[index++] = (byte)attr;
            endIndex += 1;
          }
        }
        
        // Encoding to Cp1047 and decoding back replaces any character the charset cannot encode,
        // so value holds only characters that getBytes can then write.
        if(getByteEncoding().equalsIgnoreCase("CP1047"))
        {
          String cvtString = null;
          try
          {
            cvtString = new String(value.getBytes("Cp1047"),"Cp1047");
            value = cvtString;
          } 
          catch (UnsupportedEncodingException e)
          {        
            e.printStackTrace();
          }
        }

        if (isTrace)
        {
          trace(formPresenter, "Appending: index=" + index + ", " +
                               "endIndex=" + endIndex + ", " +
                               "value='" + value + "'");
        }
        
        // index already points past the prefix, so only the fieldLen data bytes are zeroed.
        if (!fieldChanged)
        {
          for (; index < endIndex; index++)
          {
            // 0 the buffer out
            buffer[index] = 0;
          }
          changedList.add(Boolean.FALSE);
        }
        else
        {
          // With MDTHELP on, a changed field with empty input writes no data bytes, so the data
          // area keeps whatever the buffer already held there.
          if (isMDTHelpOn())
          {
            if (origLength != 0)
            {
              // insert the value as bytes
              getBytes(value, buffer, index);
            }
          }
          else
          {
            // insert the value as bytes
            getBytes(value, buffer, index);
          }
          changedList.add(Boolean.TRUE);
        }

        lastGroupName = groupName;
        // Moves past the prefix and data together, since endIndex was increased for every prefix
        // byte.
        index = endIndex;
      }
    }
    
    // receiveMap reads this when MDTHELP is on to decide whether any input was entered.
    setDataModifiedFlag(changedList.contains(Boolean.TRUE));
    
    if (isTrace)
    {
      trace(formPresenter, "resultString='" + buffer + "'");
    }
    
    // For example, with no TIOA prefix, DSATTS 0 and fields of length 4 and 3, this is
    // (3+4)+(3+3)=13.
    endOfBufferIndex = index;
  }
    
  /**
   * Parses the program's map data and stores each field occurrence through setFormFieldValue, or
   * the map initial values when isMapOnly is set. It returns the index of the first field sent
   * with a negative length, or -1. Parsing stops once the given length has been used up.
   */
  private int handleSetFormFieldData(FormPresenter formPresenter, byte[] from, int length, boolean isMapOnly, boolean isDataOnly, boolean isImplyData)
  {
    // convert EBCDIC data to ISO-8859-1
    String cvtString = null;
    byte convertedBytes [] = null;
    // With CP1047 the data is decoded as Cp1047 and re-encoded as ISO_8859_1, so getString's
    // byte-to-char mapping yields the intended characters. The copy into buffer below also holds
    // the converted bytes.
    if(from != null && getByteEncoding().equalsIgnoreCase("CP1047"))
    {
      try
      {
        cvtString = new String(from,"Cp1047");
        convertedBytes = cvtString.getBytes("ISO_8859_1");
        from = convertedBytes;
      } 
      catch (UnsupportedEncodingException e)
      {        
        e.printStackTrace();
      }
    }
    
    // Reset before any early return, so handleSetCursor never uses an input field from an earlier
    // map.
    firstInputFieldIndex = -1;
    
    // set the field values and attributes from the data sent by the program
    if (isTrace)
    {
      trace(formPresenter, "Called handleSetFormFieldData(...)");
    }
    
    // With no data and no map-only request there is nothing to store; -1 tells handleSetCursor
    // there is no override.
    if (from == null && !isMapOnly)
    {
      // if we are not setting the initial values, then return
      endOfBufferIndex = 0;
      return -1;
    }

    int fromLen = 0;
    
    if (from != null)
    {
      // make sure lengths are in bounds
      fromLen = from.length;
      
      // At most 16 KB are kept in buffer, and length is capped at the bytes available. Parsing
      // still reads from the array passed in.
      if (fromLen > buffer.length)
      {
        fromLen = buffer.length;
      }
      
      if (length > fromLen)
      {
        length = fromLen;
      }
    }
    
    // copy the contents of the from buffer into the local buffer
    if (fromLen > 0)
    {
      System.arraycopy(from, 0, buffer, 0, fromLen);
    }
    // A send overwrites the receive area, so a receiveMap without a newer request returns the sent
    // bytes.
    endOfBufferIndex = fromLen;

    // mapSet and map must be set by setMap before a send; they are dereferenced here without a
    // check.
    int mode = mapSet.getMode();
    boolean isInputOnly = mode == 1;

    boolean isBlockMode = map.getDataFormat() == 1;
    
    int dsAtts = map.getDataStructureAttributes();
    int extAtts = map.getExtendedAttributes();
    
    // default DSATTS if DSATTS was not used in a map, but EXTATT was specified
    if (dsAtts == 0 && extAtts == 2)
    {
      dsAtts = 0x40 | 0x04 | 0x02 | 0x01;
    }
    
    // Checked after the copy, so with no fields the buffer and endOfBufferIndex are still updated.
    if (fields == null)
    {
      return -1;
    }
    
    // Starts after the TIOA prefix, if the map has one; the prefix bytes are copied but not
    // parsed.
    int index = 0;

    // skip the 12-byte TIOA prefix
    if (map.isTIOAPrefix())
    {
      index = 12;
    }
    
    int numFields = fields.length;
    
    if (isTrace)
    {
      trace(formPresenter, "handleSetFormFieldData: number of fields=" + numFields + ", index=" + index);
    }
    
    String value;
    
    String groupName = null;
    String lastGroupName = null;

    // set the attribute to zero
    char attrChar = 0;
    // These persist across loop iterations, so later members of a group reuse the attributes read
    // from the group's first member.
    char extAttrColorChar = 0;
    char extAttrPSChar = 0;
    char extAttrHilightChar = 0;
    char extAttrValidnChar = 0;
    char extAttrOutlineChar = 0;
    char extAttrSOSIChar = 0;
    char extAttrTranspChar = 0;
    
    // Holds the signed length of the current prefix. It is used only to spot a negative value, not
    // to size the data.
    int fieldLengthFiller = 0;
    // Only the first field with a negative length is recorded; for example, length bytes 0xFF 0xFF
    // on the third field set this to 2.
    int fieldNumCursorOverride = -1;  // any negative value
    
    // traverse the fields of the map
    for (int i = 0; i < numFields; i++)
    {
      DisplayFieldObject field = fields[i];
      String name = field.getName();

      if (isTrace)
      {
        trace(formPresenter, "fields[" + i + "]'s name = '" + name + "'");
      }
      
      if (name == null)
      {
        // filler field, ignore
        continue;
      }
      
      // reset the group name to the new group value or null if none
      groupName = field.getGroupName();
      
      int occurs = field.getOccurs();
      if (occurs < 1)
      {
        // there should be at least one instance
        occurs = 1;
      }

      if (groupName != null && occurs > 1)
      {
        groupName = null;
      }
      
      int fieldLen = getFieldLength(field, true);
      
      if (isTrace)
      {
        trace(formPresenter, "groupName='" + groupName + "', occurs=" + occurs + ", field length=" + fieldLen);
      }

      // Occurrences are read one after another. For example, a 3-byte field with occurs 2 and
      // DSATTS 0 takes 2+1+3 bytes for each occurrence.
      for (int j = 1; j <= occurs; j++)
      {
        // map only: set the initial field values, no attributes
        if (isMapOnly)
        {
          // Map-only ignores the program data, so neither the length nor the attributes are
          // consulted.
          setInitialFormFieldValue(formPresenter, field, name, j, groupName);
        }
        else
        {
          // end of the field data, moved past the length and attribute bytes below
          int endIndex = index + fieldLen;
          
          if (isTrace)
          {
            trace(formPresenter, "index=" + index);
          }
                  
          // Grouped fields read their prefix only at the first member, detected by a
          // case-insensitive change of group name.
          if (groupName != null)
          {
            if (lastGroupName == null || !groupName.equalsIgnoreCase(lastGroupName))
            {
              // first field of a group, read the length and attribute bytes too
              fieldLengthFiller = getShort(from, index);

              if (isTrace)
              {
                trace(formPresenter, "fieldLengthFiller=" + fieldLengthFiller + ", " +
                                     "fieldNumCursorOverride=" + fieldNumCursorOverride);
              }
              
              if (fieldNumCursorOverride < 0 && fieldLengthFiller < 0)
              {
                // a negative length requests the cursor on this field
                fieldNumCursorOverride = i;
              }
              
              // The prefix length is read only for the cursor check; the data always takes the
              // length computed from the map.
              index += 2;  // 0..ffff
              
              attrChar = (char)(from[index++] & 0xFF);
              endIndex += 3;
              
              int attrb = attrChar & 0xFF;
              
              // Judged on the attribute byte as sent, before map defaults are merged. A sent value
              // of 0 therefore counts as an input field.
              if (firstInputFieldIndex < 0)
              {
                boolean fieldIsProtected = (attrb & DisplayObject.ATTRB_PROT) == DisplayObject.ATTRB_PROT || (attrb & DisplayObject.ATTRB_ASKIP) == DisplayObject.ATTRB_ASKIP;
                if (!fieldIsProtected)
                {
                  boolean fieldIsNonDisplay = (attrb & 0x0C) == 0x0C;
                  if (!fieldIsNonDisplay)
                  {
                    firstInputFieldIndex = i;
                  }
                }
              }
              
              // Extended attribute bytes appear in the fixed DSATTS order, one for each enabled
              // bit, and must match handleGetFormFieldData's layout.
              if ((dsAtts & 0x02) == 0x02)
              {
                extAttrColorChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }
              
              if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS)
              {
                extAttrPSChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }

              if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT)
              {
                extAttrHilightChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }

              if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN)
              {
                extAttrValidnChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }

              if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE)
              {
                extAttrOutlineChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }
                    
              if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI)
              {
                extAttrSOSIChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }
          
              if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP)
              {
                extAttrTranspChar = (char)(from[index++] & 0xFF);
                endIndex += 1;
              }
            }
          }
          else
          {
            fieldLengthFiller = getShort(from, index);

            if (fieldNumCursorOverride < 0 && fieldLengthFiller < 0)
            {
              // a negative length requests the cursor on this field
              fieldNumCursorOverride = i;
            }
            
            if (isTrace)
            {
              trace(formPresenter, "fieldLengthFiller=" + fieldLengthFiller + ", " +
                                   "fieldNumCursorOverride=" + fieldNumCursorOverride);
            }

            index += 2;  // 0..ffff
            
            attrChar = (char)(from[index++] & 0xFF);
            endIndex += 3;

            // Checked as soon as the 3-byte base prefix is counted, before the extended bytes are
            // read. This stops reads past the end when the data is short.
            if (endIndex > length)
            {
              if (isTrace)
              {
                trace(formPresenter, "endIndex is greater than buffer length!  endIndex=" + endIndex + ", buffer length=" + length);
              }
              
              return fieldNumCursorOverride;
            }

            // Same rule as the grouped branch, applied to each occurrence until a first input
            // field is found.
            if (firstInputFieldIndex < 0)
            {
              int attrb = attrChar & 0xFF;
              boolean fieldIsProtected = (attrb & DisplayObject.ATTRB_PROT) == DisplayObject.ATTRB_PROT || (attrb & DisplayObject.ATTRB_ASKIP) == DisplayObject.ATTRB_ASKIP;
              if (!fieldIsProtected)
              {
                boolean fieldIsNonDisplay = (attrb & 0x0C) == 0x0C;
                if (!fieldIsNonDisplay)
                {
                  firstInputFieldIndex = i;
                }
              }
            }

            if ((dsAtts & 0x02) == 0x02)
            {
              extAttrColorChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }
            
            if ((dsAtts & DisplayObject.ATTS_PS) == DisplayObject.ATTS_PS)
            {
              extAttrPSChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }

            if ((dsAtts & DisplayObject.ATTS_HILIGHT) == DisplayObject.ATTS_HILIGHT)
            {
              extAttrHilightChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }

            if ((dsAtts & DisplayObject.ATTS_VALIDN) == DisplayObject.ATTS_VALIDN)
            {
              extAttrValidnChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }

            if ((dsAtts & DisplayObject.ATTS_OUTLINE) == DisplayObject.ATTS_OUTLINE)
            {
              extAttrOutlineChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }
                  
            if ((dsAtts & DisplayObject.ATTS_SOSI) == DisplayObject.ATTS_SOSI)
            {
              extAttrSOSIChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }
        
            if ((dsAtts & DisplayObject.ATTS_TRANSP) == DisplayObject.ATTS_TRANSP)
            {
              extAttrTranspChar = (char)(from[index++] & 0xFF);
              endIndex += 1;
            }
          }
            
          if (isTrace)
          {
            trace(formPresenter, "endIndex=" + endIndex + ", buffer length=" + length + ", index=" + index);
          }

          // Checked again once the extended bytes have been counted. A field whose data would run
          // past length is not stored at all.
          if (endIndex > length)
          {
            if (isTrace)
            {
              trace(formPresenter, "endIndex is greater than buffer length!  endIndex=" + endIndex + ", buffer length=" + length);
            }
            
            return fieldNumCursorOverride;
          }

          // Recorded only for a field that is actually stored, so the next member of the same
          // group skips the prefix.
          lastGroupName = groupName;
          
          // base the value on the field length, not the rest of the buffer 
          value = null;
          
          // endIndex is at most length here, and both branches read exactly fieldLen bytes after
          // the prefix.
          if (endIndex < length)
          {
            // get the data for the given field
            value = getString(from, index, endIndex - index);
          }
          else
          {
            // get the data for the given field
            value = getString(from, index, length - index);
          }

          // Called once per occurrence. The occurrence number j becomes the symbol suffix for
          // repeated fields.
          setFormFieldValue(formPresenter, field, name, j, groupName, value, fieldLen,
                            attrChar, extAttrColorChar, extAttrPSChar,
                            extAttrHilightChar, extAttrValidnChar, extAttrOutlineChar,
                            extAttrSOSIChar, extAttrTranspChar, dsAtts, isDataOnly, isImplyData);

          index = endIndex;
          
          // Data ending exactly at a field boundary stops here. Later fields keep their current
          // symbols.
          if (index >= length)
          {
            // nothing more to set
            return fieldNumCursorOverride;
          }
        }
      }
    }

    return fieldNumCursorOverride;
  }
  
  String getName()
  {
    return name;
  }
  
  /**
   * The base partition is the one created without a name.
   */
  boolean isBasePartition()
  {
    return name == null;
  }

  int getControlCode()
  {
    return ctrl;
  }

  void setControlCode(int value)
  {
    ctrl = value;
  }

  int getCursor()
  {
    return cursor;
  }

  void setCursor(int value)
  {
     cursor = value;
  }

  int getErase()
  {
    return erase;
  }

  void setErase(int value)
  {
    erase = value;
  }

  boolean isFormfeed()
  {
    return formfeed;
  }

  void setFormfeed(boolean value)
  {
    formfeed = value;
  }

  int getSendControlCode()
  {
    return sendCtlCode;
  }

  void setSendControlCode(int value)
  {
    sendCtlCode = value;
  }

  int getSendControlCursor()
  {
    return sendCtlCursor;
  }

  void setSendControlCursor(int value)
  {
    sendCtlCursor = value;
  }

  int getSendControlErase()
  {
    return sendCtlErase;
  }

  void setSendControlErase(int value)
  {
    sendCtlErase = value;
  }

  boolean isSendControlFormfeed()
  {
    return sendCtlFormfeed;
  }

  void setSendControlFormfeed(boolean value)
  {
    sendCtlFormfeed = value;
  }
  
  public DisplayMapObject getMap()
  {
    return map;
  }

  public DisplayMapSetObject getMapSet()
  {
    return mapSet;
  }

  /**
   * A null map keeps the previous fields array, while map itself becomes null.
   */
  void setMap(DisplayMapSetObject mapSet, DisplayMapObject map)
  {
    this.mapSet = mapSet;
    this.map = map;
    
    if (map != null)
    {
      this.fields = map.getFields();
    }
  }
  
  String getHeader()
  {
    return header;
  }

  char getHeaderPageSubstitutionChar()
  {
    return headerPageSubstChar;
  }
  
  void setHeader(String header, char pageSubstChar)
  {
    this.header = header;
    this.headerPageSubstChar = pageSubstChar;
  }

  String getTrailer()
  {
    return trailer;
  }

  char getTrailerPageSubstitutionChar()
  {
    return trailerPageSubstChar;
  }

  void setTrailer(String trailer, char pageSubstChar)
  {
    this.trailer = trailer;
    this.trailerPageSubstChar = pageSubstChar;
  }

  /**
   * Only the header text is cleared; the page substitution char keeps its value.
   */
  void clearHeader()
  {
    header = null;
  }

  void clearTrailer()
  {
    trailer = null;
  }

  int getJustify()
  {
    return justify;
  }

  void setJustify(int value)
  {
    justify = value;
  }

  boolean isAccumulate()
  {
    return accumulate;
  }

  void setAccumulate(boolean value)
  {
    accumulate = value;
  }

  String getAbendCode()
  {
    return abendCode;
  }
  
  int getResponseCode()
  {
    return resp;
  }
  
  int getResponseCode2()
  {
    return resp2;
  }
  
  String getStatusMessage()
  {
    return message;
  }

  /**
   * Acts only when no map is active; it applies the erase and cursor directly, with no field
   * override. With a map set, nothing happens here and the values wait for the next sendMap.
   * Always returns true.
   */
  boolean sendControl(FormPresenter formPresenter)
  {
    if (isTrace)
    {
      trace(formPresenter, "Called sendControl");
    }
    
    if (map == null || mapSet == null)
    {
      // no map is active: apply the erase and cursor settings directly
      handleSetControl(formPresenter);
      handleSetCursor(formPresenter, -1);
    }
    
    return true;
  }
  
  /**
   * Order matters here. Queued controls are merged first so the erase sees them. The erase runs
   * before the field data so new values are not wiped. The cursor is chosen last, so the
   * negative-length override and firstInputFieldIndex are known. Always returns true.
   */
  boolean sendMap(FormPresenter formPresenter, byte[] from, int length, boolean isMapOnly, boolean isDataOnly, boolean isImplyData)
  {
    if (isTrace)
    {
      trace(formPresenter, "Called sendMap, dataonly=" + isDataOnly);
    }
    
    handleQueuedControls();
    handleSetControl(formPresenter);

    int fieldNumCursorOverride = -1;
    // Also refreshes buffer and endOfBufferIndex with the sent data.
    fieldNumCursorOverride = handleSetFormFieldData(formPresenter, from, length, isMapOnly, isDataOnly, isImplyData);

    if (isTrace)
    {
      trace(formPresenter, "fieldNumCursorOverride=" + fieldNumCursorOverride);
    }
    
    // Writes DFH_CURSOR before the form is handed to the presenter, so the form goes out with it.
    handleSetCursor(formPresenter, fieldNumCursorOverride);

    // send our form to the presenter
    formPresenter.sendForm(getName(), mapSet.getFormSetBundleInfo(), mapSet.getFormSetInfo(), map.getFormInfo(), accumulate);
    
    return true;
  }
  
  /**
   * Applies the erase and the cursor without an override, then sends the text under this
   * partition's name. Queued controls are not merged here.
   */
  boolean sendText(FormPresenter formPresenter, String from)
  {
    handleSetControl(formPresenter);
    handleSetCursor(formPresenter, -1);
    // send our text to the presenter
    formPresenter.sendText(getName(), from, accumulate);

    return true;
  }

  /**
   * Clears only this partition's content in the presenter, unlike handleERASE, which clears
   * everything and resets the fields.
   */
  boolean purgeMessage(FormPresenter formPresenter)
  {
    formPresenter.clear(getName());
    return true;
  }
  
  /**
   * Processes a submitted screen in order: key, cursor, then data. CLEAR erases all fields and
   * returns. PA keys return with the buffer left as it was. Any other key rebuilds the buffer for
   * receiveMap.
   */
  void updateFormRequest(FormPresenter presenter, FormRequest formRequest)
  {
    // find out which key was pressed
    previousAID = handleGetAID(formRequest);

    // Runs for every key, so the cursor position is updated even on short reads and CLEAR.
    int fieldNumOfCursor = handleGetCursor(formRequest);

    // only report the cursor field for a map with cursor location
    if (map == null || !map.isCursorLocation())
    {
      // Without cursor location, no field gets bit 0x02 in the rebuilt buffer, although the cursor
      // position was still set.
      fieldNumOfCursor = -1;
    }
    
    // CLEAR erases the fields and reads nothing
    if (previousAID == 'm')
    {
      handleERASE(presenter);
      return;
    }
    
    // short read, fill in nothing
    if (isShortReadKey(previousAID))
    {
      // don't change the values, just get the AID and the CURSOR
      return;
    }
    
    // The asis argument passed here does not affect the result; upper-casing follows the field set
    // by the previous receiveMap.
    handleGetFormFieldData(presenter, formRequest, false, fieldNumOfCursor);
  }

  char getPreviousAID()
  {
    return previousAID;
  }
  
  public void setPreviousAID(char c)
  {
    this.previousAID = c;
  }

  /**
   * Returns the pressed key, the cursor and, unless the read is short, a copy of the rebuilt
   * buffer. It returns null with MAPFAIL when MDTHELP is on, no field was modified and
   * envHashtable lacks the key's name. ASIS is recorded for later requests only when a result is
   * returned.
   */
  BMSReceiveResult receiveMap(FormPresenter formPresenter, boolean asis, Object envHashtable)
  {
    if (isTrace)
    {
      trace(formPresenter, "Called receiveMap, asis=" + asis);
    }
    
    // obtain the form request
    FormRequest formRequest = formPresenter.receiveRequest();
    
    BMSReceiveResult result = new BMSReceiveResult();
    
    // In hybrid display mode, submitted values for known display variables are copied into both
    // the presenter symbols and a shared variable map before the data is returned.
    if(isHybridDisplay())
    {
      
      // Get the termid from the session collector
      Class<?> klazz = null;
      Method method = null;
      Object res = null;
      
      try
      {
        // Each reflective lookup prints the stack trace on failure and leaves its result null,
        // which skips the copy below.
        klazz = Class.forName("com.welbenex.etp.transaction.websocket.HttpSessionCollector");
        method = klazz.getDeclaredMethod("getSessionsByTermid");
        res = method.invoke(null);
      }
      catch(ClassNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (NoSuchMethodException | SecurityException e)
      {
        e.printStackTrace();
      } catch (IllegalAccessException e)
      {
        e.printStackTrace();
      } catch (IllegalArgumentException e)
      {
        e.printStackTrace();
      } catch (InvocationTargetException e)
      {
        e.printStackTrace();
      }
      
      Map<String, String> sessions = null;
      if(res instanceof Map)
      {
        sessions = (Map) res;
      }
      
      List<String> listTermids = null;
      if(sessions != null)
      {
        listTermids = new ArrayList<String>(sessions.keySet());
      }
      
      
      Class<?> displayVarKlazz = null;
      Method displayVarMethod = null;
      Object displayMethodResult = null;
      
      try
      {
        displayVarKlazz = Class.forName("com.welbenex.etp.transaction.services.DisplayVariable");
        displayVarMethod = displayVarKlazz.getDeclaredMethod("getVarMap");
        displayMethodResult = displayVarMethod.invoke(null);
      }
      catch(ClassNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (NoSuchMethodException | SecurityException e)
      {
        e.printStackTrace();
      } catch (IllegalAccessException e)
      {
        e.printStackTrace();
      } catch (IllegalArgumentException e)
      {
        e.printStackTrace();
      } catch (InvocationTargetException e)
      {
        e.printStackTrace();
      }
      
      Map<String, Map<String,String>> varMap = null;
      if(displayMethodResult instanceof Map)
      {
        varMap = (Map) displayMethodResult;
      }
      
      // The first key of the returned session map is used as the terminal id, in whatever order
      // that map iterates.
      String termId = listTermids != null && !listTermids.isEmpty() ? listTermids.get(0) : null;
      
      // Save the modified data from the form
      Map<String,String> vars = varMap != null ? varMap.get(termId) : null;
      
      if(vars != null)
      {
        Iterator<String> symItr = formPresenter.getSymbolNames();
        
        while(symItr.hasNext())
        {
          String nextSymbol = symItr.next();
          // Only symbols that already exist in the presenter and are listed for this terminal are
          // updated, and only when the request carries a value.
          if(vars.containsKey(nextSymbol))
          {
            String val = formRequest.getParameterValue(nextSymbol);
            
            if(val != null)
            {
              formPresenter.setSymbolValue(nextSymbol, val);
              vars.put(nextSymbol, val);
            }
          }
        }
      }
    }
    
    // Set by updateFormRequest; without a preceding request it is whatever was stored last.
    char aid = getPreviousAID();
    
    result.setAID(aid);
    
    int cursor = getCursor();
    result.setCursorPosition(cursor);
    
    // don't read data if short read
    if (!isShortReadKey(aid))
    {
      // return the data collected in the buffer
      byte [] data = new byte[endOfBufferIndex];
      
      // copy the contents in the buffer into a new byte array
      System.arraycopy(buffer, 0, data, 0, endOfBufferIndex);

      // A NUL key code skips the check, so data is returned even when nothing was modified.
      if(isMDTHelpOn() && aid != 0)
      {
        // Filled in by handleGetFormFieldData; false when no field counted as changed, and null
        // also reads as false.
        if(!getModifiedDataFlag())
        {
          // Get the string value of the key pressed
          String aidString = "";
          // Key codes with no entry map to "", which is then looked up in the table like any other
          // name.
          switch (aid)
          {
            case DisplayObject.AID_PF10: aidString = "*PF10";break;
            case DisplayObject.AID_PF11: aidString = "*PF11";break;
            case DisplayObject.AID_PF12: aidString = "*PF12";break;
            case DisplayObject.AID_PF13: aidString = "*PF13";break;
            case DisplayObject.AID_PF14: aidString = "*PF14";break;
            case DisplayObject.AID_PF15: aidString = "*PF15";break;
            case DisplayObject.AID_PF16: aidString = "*PF16";break;
            case DisplayObject.AID_PF17: aidString = "*PF17";break;
            case DisplayObject.AID_PF18: aidString = "*PF18";break;
            case DisplayObject.AID_PF19: aidString = "*PF19";break;
            case DisplayObject.AID_PF20: aidString = "*PF20";break;
            case DisplayObject.AID_PF21: aidString = "*PF21";break;
            case DisplayObject.AID_PF22: aidString = "*PF22";break;
            case DisplayObject.AID_PF23: aidString = "*PF23";break;
            case DisplayObject.AID_PF24: aidString = "*PF24";break;
            case DisplayObject.AID_PA3: aidString = "*PA3";break;
            case DisplayObject.AID_PA1: aidString = "*PA1";break;
            case DisplayObject.AID_PA2: aidString = "*PA2";break;
            case DisplayObject.AID_CLEAR: aidString = "*CLEAR";break;
            case DisplayObject.AID_ENTER: aidString = "*ENTER";break;
            case DisplayObject.AID_PF1: aidString = "*PF1";break;
            case DisplayObject.AID_PF2: aidString = "*PF2";break;
            case DisplayObject.AID_PF3: aidString = "*PF3";break;
            case DisplayObject.AID_PF4: aidString = "*PF4";break;
            case DisplayObject.AID_PF5: aidString = "*PF5";break;
            case DisplayObject.AID_PF6: aidString = "*PF6";break;
            case DisplayObject.AID_PF7: aidString = "*PF7";break;
            case DisplayObject.AID_PF8: aidString = "*PF8";break;
            case DisplayObject.AID_PF9: aidString = "*PF9";break;
            default: aidString = "";break;
          }

          // The check runs only when envHashtable is a Hashtable; any other object, or null, lets
          // the data through.
          if(envHashtable != null && envHashtable instanceof Hashtable && !((Hashtable)envHashtable).containsKey(aidString))
          {
            updateStatus(null, BMSStatus.MAPFAIL, 0, "No input detected");
            return null;
          }
        }
      }
      
      // A short read leaves the data unset, and no copy of the buffer is made.
      result.setData(data);
    }
    
    setASIS(asis);
    
    return result;
  }
  
  /**
   * This form is always rejected with INVREQ and returns null; the arguments are ignored.
   */
  BMSReceiveResult receiveMap(FormPresenter formPresenter, byte[] from, int length)
  {
    updateStatus(null, BMSStatus.INVREQ, 0, "This form of receive map command is currently not supported");
    return null;
  }

  /**
   * Resolved once: the global parameter DT, read by reflection, selects Cp1047 when it equals "3",
   * and ISO-8859-1 otherwise. Any reflection failure also gives ISO-8859-1. Callers compare the
   * result to "CP1047" ignoring case.
   */
  public String getByteEncoding() {
    if(byteEncoding == null) {
      Class<?> clazz = null;
      String dt = null;
      try {
        clazz = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
        dt = (String)clazz.getMethod("getGlobalParameter",String.class).invoke(null, "DT");
      } catch (ClassNotFoundException e) {
      } catch (IllegalAccessException e) {
      } catch (IllegalArgumentException e) {
      } catch (InvocationTargetException e) {
      } catch (NoSuchMethodException e) {
      } catch (SecurityException e) {
      }
      // setByteEncoding ignores this call if another thread has already set a value, and
      // byteEncoding is returned either way.
      if(dt != null && dt.equals("3"))
        setByteEncoding("Cp1047");
      else
        setByteEncoding("ISO-8859-1");
    }
    return byteEncoding;
  }

  /**
   * Only the first non-null value takes effect; later calls leave the encoding as it is.
   */
  public synchronized void setByteEncoding(String byteEnc) {
    if(this.byteEncoding == null) {
      this.byteEncoding = byteEnc;
    }
  }

  /**
   * Resolved on first call from deploy.properties and then cached for the life of this object.
   */
  public boolean isMDTHelpOn()
  {
    if(isMDTHelpOn == null)
    {
      setMDTHelpOn();
    }
    
    return isMDTHelpOn;
  }
  
  /**
   * Reads MDTHELP from deploy.properties on the class path. It is on for ON, TRUE or YES in any
   * case, or exactly "1"; a missing file, a missing key or a read error turns it off.
   */
  private void setMDTHelpOn()
  {
    InputStream is = getClass().getClassLoader().getResourceAsStream("deploy.properties");
    String mdthelp = null;
    if(is != null)
    {
      try
      {
        Properties deployProperties = new Properties();
        deployProperties.load(is);
        mdthelp = (String) deployProperties.get("MDTHELP");
      }
      catch (IOException e)
      {
      }  
    }
    if(!("ON".equalsIgnoreCase(mdthelp)||"TRUE".equalsIgnoreCase(mdthelp)||"YES".equalsIgnoreCase(mdthelp)||"1".equals(mdthelp)))
      isMDTHelpOn = false;
    else
      isMDTHelpOn = true;
  }
 
  /**
   * A null flag is stored as false on first read, so callers always get a non-null value.
   */
  public Boolean getModifiedDataFlag()
  {
    if(modifiedDataFlag == null)
    {
      setDataModifiedFlag(false);
    }
    return modifiedDataFlag;
  }
 
  public void setDataModifiedFlag(Boolean mdtOn)
  {
    modifiedDataFlag = mdtOn;
  }

  /**
   * Returns the internal array itself, so callers see later sends and receives and can change its
   * contents.
   */
  public byte[] getBuffer()
  {
    return buffer;
  }

  public DisplayFieldObject[] getFields()
  {
    return fields;
  }
  
  /**
   * Resolved on first call from deploy.properties and cached, like isMDTHelpOn.
   */
  public Boolean isHybridDisplay()
  {
    if(isHybridDisplay == null)
    {
      setHybridDisplay();
    }
    return isHybridDisplay;
  }

  /**
   * Reads HYBRID-DISPLAY from deploy.properties, with the same accepted values as MDTHELP. Calling
   * it again re-reads the file and replaces the cached value.
   */
  public void setHybridDisplay()
  {
    InputStream is = getClass().getClassLoader().getResourceAsStream("deploy.properties");
    String hybridDisplay = null;
    if(is != null)
    {
      try
      {
        Properties deployProperties = new Properties();
        deployProperties.load(is);
        hybridDisplay = (String) deployProperties.get("HYBRID-DISPLAY");
      }
      catch (IOException e)
      {
      }  
    }
    if(!("ON".equalsIgnoreCase(hybridDisplay)||"TRUE".equalsIgnoreCase(hybridDisplay)||"YES".equalsIgnoreCase(hybridDisplay)||"1".equals(hybridDisplay)))
      isHybridDisplay = false;
    else
      isHybridDisplay = true;
  }
}
