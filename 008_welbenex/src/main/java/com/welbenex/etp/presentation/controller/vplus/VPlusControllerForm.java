package com.welbenex.etp.presentation.controller.vplus;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldInfo;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MPENativeLanguageSupport;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFieldInterface;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormInterface;

import java.util.Arrays;
import java.util.List;

/**
 * Controller for one VPlus form. Fields are addressed by a positive number for field order
 * (1-based) or by zero or a negative number for screen position, and values are mirrored between
 * the fields and a fixed-length data buffer.
 */
public class VPlusControllerForm implements VFormInterface {
  private static final String HEX_CODES = "0123456789ABCDEF";

  /**
   * MPE-specific status block
   */
  private final VPlusStatus vplusStatus = new VPlusStatus(0);

  // Trace flag
  private boolean isTrace;

  /**
   * Current form bundle
   */
  private FormPresenter formPresenter;
  private FormSetBundleInfo formSetBundleInfo;
  private FormSetInfo formSetInfo;
  private FormInfo formInfo;
  private FormRequest lastFormRequest;

  /** Form field data */
  private VPlusControllerFormField[] fields;
  private VPlusControllerFormField[] fieldsInScreenOrder;

  /** MPE Native Language driver id number */
  private int languageId;

  /**
   * Bitmap of fields that are in error
   *
   * <PRE>
   * The field number it represents is displayed below
   * 
   * bit      byte
   * pos	pos	fld     field
   * ===     ====    ======  ==========
   * 0       0       1      
   * 1       0       2      
   * 2       0       3      
   * 3       0       4      
   * 4       0       5      
   * 5       0       6      
   * 6       0       7      
   * 7       0       8      
   * 0       1       9      
   * 1       1      10      
   * 2       1      11      
   * 3       1      12      
   * 4       1      13      
   * 5       1      14      
   * 6       1      15      
   * 7       1      16      
   * 0       2      17      
   * 1       2      18      
   * 2       2      19      
   * 3       2      20      
   * 4       2      21      
   * 5       2      22      
   * 6       2      23      
   * 7       2      24      
   * 0       3      25      
   * 1       3      26      
   * 2       3      27      
   * 3       3      28      
   * 4       3      29      
   * 5       3      30      
   * 6       3      31      
   * 7       3      32      
   * 0       4      33      
   * 1       4      34      
   * 2       4      35      
   * 3       4      36      
   * 4       4      37      
   * 5       4      38      
   * 6       4      39      
   * 7       4      40      
   * 0       5      41      
   * 1       5      42      
   * 2       5      43      
   * 3       5      44      
   * 4       5      45      
   * 5       5      46      
   * 6       5      47      
   * 7       5      48      
   * 0       6      49      
   * 1       6      50      
   * 2       6      51      
   * 3       6      52      
   * 4       6      53      
   * 5       6      54      
   * 6       6      55      
   * 7       6      56      
   * 0       7      57      
   * 1       7      58      
   * 2       7      59      
   * 3       7      60      
   * 4       7      61      
   * 5       7      62      
   * 6       7      63      
   * 7       7      64      
   * 0       8      65      
   * 1       8      66      
   * 2       8      67      
   * 3       8      68      
   * 4       8      69      
   * 5       8      70      
   * 6       8      71      
   * 7       8      72      
   * 0       9      73      
   * 1       9      74      
   * 2       9      75      
   * 3       9      76      
   * 4       9      77      
   * 5       9      78      
   * 6       9      79      
   * 7       9      80      
   * 0       10     81      
   * 1       10     82      
   * 2       10     83      
   * 3       10     84      
   * 4       10     85      
   * 5       10     86      
   * 6       10     87      
   * 7       10     88      
   * 0       11     89      
   * 1       11     90      
   * 2       11     91      
   * 3       11     92      
   * 4       11     93      
   * 5       11     94      
   * 6       11     95      
   * 7       11     96      
   * 0       12     97      
   * 1       12     98      
   * 2       12     99      
   * 3       12     100     
   * 4       12     101     
   * 5       12     102     
   * 6       12     103     
   * 7       12     104     
   * 0       13     105     
   * 1       13     106     
   * 2       13     107     
   * 3       13     108     
   * 4       13     109     
   * 5       13     110     
   * 6       13     111     
   * 7       13     112     
   * 0       14     113     
   * 1       14     114     
   * 2       14     115     
   * 3       14     116     
   * 4       14     117     
   * 5       14     118     
   * 6       14     119     
   * 7       14     120     
   * 0       15     121     
   * 1       15     122     
   * 2       15     123     
   * 3       15     124     
   * 4       15     125     
   * 5       15     126     
   * 6       15     127     
   * 7       15     128     
   * 0       16     129     
   * 1       16     130     
   * 2       16     131     
   * 3       16     132     
   * 4       16     133     
   * 5       16     134     
   * 6       16     135     
   * 7       16     136     
   * 0       17     137     
   * 1       17     138     
   * 2       17     139     
   * 3       17     140     
   * 4       17     141     
   * 5       17     142     
   * 6       17     143     
   * 7       17     144     
   * 0       18     145     
   * 1       18     146     
   * 2       18     147     
   * 3       18     148     
   * 4       18     149     
   * 5       18     150     
   * 6       18     151     
   * 7       18     152     
   * 0       19     153     
   * 1       19     154     
   * 2       19     155     
   * 3       19     156     
   * 4       19     157     
   * 5       19     158     
   * 6       19     159     
   * 7       19     160     
   * 0       20     161     
   * 1       20     162     
   * 2       20     163     
   * 3       20     164     
   * 4       20     165     
   * 5       20     166     
   * 6       20     167     
   * 7       20     168     
   * 0       21     169     
   * 1       21     170     
   * 2       21     171     
   * 3       21     172     
   * 4       21     173     
   * 5       21     174     
   * 6       21     175     
   * 7       21     176     
   * 0       22     177     
   * 1       22     178     
   * 2       22     179     
   * 3       22     180     
   * 4       22     181     
   * 5       22     182     
   * 6       22     183     
   * 7       22     184     
   * 0       23     185     
   * 1       23     186     
   * 2       23     187     
   * 3       23     188     
   * 4       23     189     
   * 5       23     190     
   * 6       23     191     
   * 7       23     192     
   * 0       24     193     
   * 1       24     194     
   * 2       24     195     
   * 3       24     196     
   * 4       24     197     
   * 5       24     198     
   * 6       24     199     
   * 7       24     200     
   * 0       25     201     
   * 1       25     202     
   * 2       25     203     
   * 3       25     204     
   * 4       25     205     
   * 5       25     206     
   * 6       25     207     
   * 7       25     208     
   * 0       26     209     
   * 1       26     210     
   * 2       26     211     
   * 3       26     212     
   * 4       26     213     
   * 5       26     214     
   * 6       26     215     
   * 7       26     216     
   * 0       27     217     
   * 1       27     218     
   * 2       27     219     
   * 3       27     220     
   * 4       27     221     
   * 5       27     222     
   * 6       27     223     
   * 7       27     224     
   * 0       28     225     
   * 1       28     226     
   * 2       28     227     
   * 3       28     228     
   * 4       28     229     
   * 5       28     230     
   * 6       28     231     
   * 7       28     232     
   * 0       29     233     
   * 1       29     234     
   * 2       29     235     
   * 3       29     236     
   * 4       29     237     
   * 5       29     238     
   * 6       29     239     
   * 7       29     240     
   * 0       30     241     
   * 1       30     242     
   * 2       30     243     
   * 3       30     244     
   * 4       30     245     
   * 5       30     246     
   * 6       30     247     
   * 7       30     248     
   * 0       31     249     
   * 1       31     250     
   * 2       31     251     
   * 3       31     252     
   * 4       31     253     
   * 5       31     254     
   * 6       31     255     
   * 7       31     256     
   * </PRE>
   */
  private byte[] error_bitmap = new byte[32];

  /** Total number of field errors found */
  private int error_count;

  /**
   * Repeat code describes what to do with the data after the form has been
   * processed.
   *
   * Possible Values:               0 - Clear all for new entry (Non-Repeat)
   * 1 - Repeat with no errors (Append)
   * 2 - Repeat all fields (Repeat)
   */
  private int repeatCode;

  /**
   * Freeze code describes where the cursor should be placed when the form is
   * next displayed.
   *
   * Possible Values:               0 - Set cursor to top of form (no freeze)
   * 1 - Freeze with no errors (Append)
   * 2 - Freeze all fields (Freeze)
   */
  private int freezeCode;

  /** MPE Function Key Labels */
  private String[] fkLabels = new String[8];

  /** MPE Default Function Key Label Color Pair */
  private int[] defaultFKColorPairs = new int[8];

  /** MPE Data Buffer */
  private String dataBuffer;
  private int dataBufferLength;

  /** MPE Form Identification Data */
  private int formNumber; // Unique form identification number

  /** MPE Form Name (Form Identifier) */
  private String formName; // Unique HPCIR form name

  private int numLines; // Number of lines used by form

  /** MPE maximum field number */
  private int maxFieldNumber; // Maximum field number (can be constant)

  /** MPE number of fields in the form */
  private int numFields; // Number of fields in the form

  /** MPE form processing specification code */
  private byte[] codeBytes; // Byte data for the program

  /** MPE initialization code offset */
  private int initOffset;

  /** MPE field code offset */
  private int fieldOffset;

  /** MPE finishing code offset */
  private int finishOffset;

  /** VPlus key pressed indicating what action to take */
  private int lastKey;

  /** MPE Flag indicating the form is being loaded by a variable */
  private boolean multiUsage;

  /** MPE name of the next form */
  private String nextFormName;

  /** MPE window system status messages */
  private String windowStatusMessage;
  private List<String> statusMessages;
  private int statusWindowLine = -1;
  private boolean statusIsOld = true;

  /** Current field number */
  private int cursorFieldNum;

  /**
   * Construct MPE VPlus form controller.
   *
   * @param formPresenter     Form presenter
   * @param formSetBundleInfo Form set bundle information
   * @param formSetInfo       Form set information
   * @param formInfo          Form definition data
   * @param languageId        Not used
   * @param isTrace           Trace flag
   */
  VPlusControllerForm(FormPresenter formPresenter, FormSetBundleInfo formSetBundleInfo,
         FormSetInfo formSetInfo, FormInfo formInfo, int languageId, boolean isTrace) {
    // Arguments
    this.formPresenter = formPresenter;
    this.formSetBundleInfo = formSetBundleInfo;
    this.formSetInfo = formSetInfo;
    this.formInfo = formInfo;
    this.isTrace = isTrace;

    // Form
    PropertyElementNode formNode;

    formNode = formInfo.getDocumentElement();

    // Form information attributes
    formNumber = formNode.getIntAttribute("id", 0);
    formName = formNode.getAttribute("name");
    numLines = formNode.getIntAttribute("lines", 0);
    maxFieldNumber = formNode.getIntAttribute("maxfieldnum", 0);
    numFields = formNode.getIntAttribute("numfields", 0);
    dataBufferLength = formNode.getIntAttribute("bufferlen", 0);
    codeBytes = hexToBytes(formNode.getAttribute("codebytes"));
    initOffset = formNode.getIntAttribute("initoffset", 0);
    fieldOffset = formNode.getIntAttribute("fieldoffset", 0);
    finishOffset = formNode.getIntAttribute("finishoffset", 0);
    nextFormName = formNode.getAttribute("nextformname");

    repeatCode = formNode.getIntAttribute("repeatcode", 0);
    freezeCode = formNode.getIntAttribute("freezecode", 0);

    // Default function key labels from form content
    PropertyNodeList pfkeys = formNode.getElementsByTagName("pfkeys");
    if (pfkeys != null && pfkeys.getLength() > 0) {
      PropertyElementNode pfkeysNode = (PropertyElementNode)pfkeys.item(0);
      if (pfkeysNode != null) {
        PropertyNodeList pfkeyNodes = pfkeysNode.getElementsByTagName("pfkey");
        int pfkeysLength = pfkeyNodes.getLength();
        for (int i = 0; i < pfkeysLength; i++) {
          PropertyElementNode pfkeyNode = (PropertyElementNode)pfkeyNodes.item(i);
          String pfkTopText = pfkeyNode.getAttribute("toptext");
          String pfkBottomText = pfkeyNode.getAttribute("bottomtext");
          int pfkColorPair = pfkeyNode.getIntAttribute("colorpair", 0);

          if (pfkTopText == null) {
            pfkTopText = "        ";
          }
          if (pfkBottomText == null) {
            pfkBottomText = "        ";
          }

          // Each half is 8 chars when defaulted, which makes the 16-char label split by showForm.
          // Blank labels are not stored, so showForm falls back to the alternate label.
          String pfkLabel = pfkTopText + pfkBottomText;
          if (pfkLabel.trim().length() > 0) {
            setDefaultFKLabel(i, pfkLabel);
          }

          // Only key numbers 0-7 fit. A ninth pfkey throws from the array.
          setDefaultFKColorPair(i, pfkColorPair);
        }
      }
    }

    // Messages from form content
    PropertyNodeList messages = formNode.getElementsByTagName("messages");
    if (messages != null && messages.getLength() > 0) {
      PropertyElementNode messagesNode = (PropertyElementNode)messages.item(0);
      if (messagesNode != null) {
        PropertyNodeList messageNodes = messagesNode.getElementsByTagName("message");
        int messagesLength = messageNodes.getLength();
        for (int i = 0; i < messagesLength; i++) {
          PropertyElementNode messageNode = (PropertyElementNode)messageNodes.item(i);
          int messageId = messageNode.getIntAttribute("id", 0);
          String messageValue = messageNode.getAttribute("value");
          addStatusMessage(messageId, messageValue);
        }
      }
    }

    // Field properties from form content
    PropertyNodeList fieldNodes = formNode.getElementByTagName("fields").getChildNodes();
    int fieldsLength = fieldNodes.getLength();
    fields = new VPlusControllerFormField[fieldsLength];
    for (int i = 0; i < fieldsLength; i++) {
      final PropertyElementNode fieldNode = (PropertyElementNode)fieldNodes.item(i);
      fields[i] = getField(fieldNode);
    }
  }

  // Is trace enabled?
  private boolean isTrace() {
    return this.isTrace;
  }

  // Trace exception
  private void trace(Exception e) {
    trace("An exception occurred, e=");
    e.printStackTrace(System.err);
  }

  // Trace method
  private void trace(String text) {
    System.err.println("VPlusControllerForm: " + text);
  }

  // From native language character set
  private String fromNL(String text) {
    // A negative language id falls back to language 1.
    return MPENativeLanguageSupport.fromNativeLanguage((languageId < 0) ? 1 : languageId, text);
  }  

  // Convert HEX representation of bytes to byte array
  protected byte[] hexToBytes(String s) {
    if (s == null) {
      return null;
    }
    int len = s.length();
    // Input must be at least 4 characters long and have an even length, or null is returned. For
    // example, "0A1F" gives the bytes 0x0A and 0x1F. Lower-case digits are accepted because of the
    // upper-casing below.
    if (len < 4 || (len / 2 * 2) != len) {
      return null;
    }
    s = s.toUpperCase();
    // Two hex digits per byte
    byte[] b = new byte[len / 2];
    for (int i = 0, j = 0; i < len / 2; i++) {
      // High nibble from the first digit, low nibble from the second. The & 0xff keeps the result
      // to 8 bits.
      b[i] = (byte)((HEX_CODES.indexOf(s.charAt(j++)) << 4 | HEX_CODES.indexOf(s.charAt(j++))) & 0xff);
    }
    return b;
  }

  // Populate field
  private VPlusControllerFormField getField(final PropertyElementNode fieldElement) {
    VPlusControllerFormField field = new VPlusControllerFormField() {
      @Override
      public String getName() {
        return fieldElement.getAttribute("name");
      }

      @Override
      public int getScreenOrder() {
        return fieldElement.getIntAttribute("order", 0);
      }

      @Override
      public int getFieldOrder() {
        return fieldElement.getIntAttribute("id", 0);
      }

      @Override
      public int getDataBufferPosition() {
        return fieldElement.getIntAttribute("bufferpos", 0);
      }

      @Override
      public int getDataBufferLength() {
        return fieldElement.getIntAttribute("bufferlen", 0);
      }
    };

    int row = fieldElement.getIntAttribute("row", 0);
    int column = fieldElement.getIntAttribute("column", 0);
    field.setLocation(column, row);

    int displayLength = fieldElement.getIntAttribute("displaylen", 0);
    field.setDisplayLength(displayLength);

    String enhancement = fieldElement.getAttribute("enh");
    field.setEnhancementString(enhancement);

    String defaultValue = fieldElement.getAttribute("value");
    // The same text starts as both the current and the default value.
    field.setValue(defaultValue);
    field.setDefaultValue(defaultValue);

    int datatype = fieldElement.getIntAttribute("datatype", 0);
    field.setDatatype(datatype);

    // Entry type: 0 optional, 1 display only, 2 required, 3 processed
    int entryType = fieldElement.getIntAttribute("type", 0);
    // Type 1 is display only, 2 required, 0 optional and 3 processed. Other values leave the
    // field's own defaults.
    if (entryType == 1) {
      field.setEditable(false);
    } else if (entryType == 2) {
      field.setRequired(true);
    } else if (entryType == 0) {
      field.setOptional(true);
    } else if (entryType == 3) {
      field.setProcessed(true);
    }

    return field;
  }

  //========================================================================
  // Private Methods
  //========================================================================

  /**
   * Set data buffer item associated with a field.
   *
   * @param vfi   Field interface
   * @param value Value to be set in the data buffer
   *
   * @return true if successful or false otherwise
   */
  private boolean setDataBufferItem(VFieldInterface vfi, String value) {
    // Returns false for a null field or when the field's position lies at or beyond the buffer
    // length. Otherwise the buffer is first padded with spaces or cut to getBufferLength().
    if (vfi == null) {
      return false;
    }

    int i, j;
    String temp;

    // Setup data buffer
    if (dataBuffer == null) {
      dataBuffer = "";
    }
    int iDataBufferLength = getBufferLength();
    j = dataBuffer.length();
    if (j < iDataBufferLength) {
      temp = dataBuffer;
      for (i = 0; i < (iDataBufferLength - j); i++) {
        temp += "                    ";
      }
      dataBuffer = temp.substring(0, iDataBufferLength);
    } else if (j > iDataBufferLength) {
      dataBuffer = dataBuffer.substring(0, iDataBufferLength);
    }

    // Get field data buffer position and value
    int pos = vfi.getDataBufferPosition();
    if (pos >= dataBuffer.length()) {
      return false;
    }
    int vl = vfi.getDataBufferLength();
    if (null == value) {
      value = "";
    }
    j = value.length();
    // The value is padded with spaces or truncated to exactly the field's buffer length. For
    // example, "AB" in a 5-char field becomes "AB   ". Splicing in a fixed width keeps every later
    // field's position unchanged.
    if (j < vl) {
      temp = value;
      for (i = 0; i < (vl - j); i++) {
        temp += "                                        ";
      }
      value = temp.substring(0, vl);
    } else if (j > vl) {
      value = value.substring(0, vl);
    }
    // A field that extends past the buffer end throws here, because the tail substring would start
    // beyond the length.
    dataBuffer = dataBuffer.substring(0, pos) + value + dataBuffer.substring(pos + value.length());

    return true;
  }

  /**
   * Places the cursor at a specified field (by field order)
   *
   * @param fieldnum   Field order number for the field that the cursor will be
   *                   placed on.
   * @param setMpe     Flag indicating if the MPE error code is to be set.
   *
   * @return True if the cursor can be placed at the field or false otherwise
   */
  private boolean placeCursor(int fieldnum, boolean setMpe) {
    // With setMpe, 500 means no such field and 800 means the field is display-only. 0 means
    // success.
    if (setMpe == true) {
      setCurrentErrorCode(0);
    }

    VPlusControllerFormField vfi = (VPlusControllerFormField)getField(fieldnum);
    if (vfi == null) {
      if (setMpe == true) {
        setCurrentErrorCode(500);
      }
      return false;
    }
    if (vfi.isEditable() == false) {
      if (setMpe == true) {
        setCurrentErrorCode(800);
      }
      return false;
    }

    // The stored number may be a negative screen position. getField accepts both forms.
    cursorFieldNum = fieldnum;
    return true;
  }

  /**
   * Get VFieldInterface by field name
   *
   * @param name Field name.
   * @return VFieldInterface for the field named or null if not found.
   */
  private VFieldInterface getFieldByName(String name) {
    if (name == null) {
      return null;
    }

    int num = getNumberOfFields();
    VFieldInterface vfi;
    for (int i = 1; i <= num; i++) {
      vfi = getField(i);
      if (name.equalsIgnoreCase(vfi.getName())) {
        return vfi;
      }
    }
    return null;
  }

  /**
   * Skip an HP block mode escape sequence
   *
   * @param text        Text that contains the escape sequence to be skipped.
   * @param index       The index at which to start looking at the text.
   *
   * @return The index of the next character to be processed.
   */
  private int skipEscapeSequence(String text, int index) {
    // index points at the ESC. The return value is the index just past the sequence. An '&'
    // sequence runs until a space or an upper-case letter '@'..'Z', which is consumed. Any other
    // sequence is ESC plus one char. The result may equal text.length().
    int len = text.length();
    // if past the end of the text then done
    if (++index >= len) {
      return index;
    }
    char c = text.charAt(index);
    if (c == '&') {
      for (;;) {
        if (++index >= len) {
          return index;
        }
        c = text.charAt(index);
        if ((c == ' ') || (c >= '@' && c <= 'Z')) {
          ++index;
          break;
        }
      }
    } else {
      ++index;
    }
    return index;
  }

  /**
   * Determine if this field is the first field in error and all previous fields were good
   *
   * @param vfi Field interface
   *
   * @return True if this is the first field with an error, false otherwise
   */
  private boolean isFirstWithError(VFieldInterface vfi) {
    // Screen order is used as a count of the positions before this field. Every earlier position
    // must be free of errors.
    int order = vfi.getScreenOrder();
    if (getNumberOfFields() < order) {
      return false;
    }

    for (int i = 1; i < order; i++) {
      VFieldInterface fi = getField(-i);
      if (fi.getError()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Update error bitmap
   */
  private void updateErrorBitmap() {
    updateErrorBitmap(0);
  }

  /**
   * Update error bitmap for a specific field or fields that are in error if
   * field order number is zero.
   *
   * @param fieldOrder Field order number to update error bitmap for.
   *
   * @return True if the new error encountered is the first outstanding error
   *         or false otherwise.  Always true for update all fields in error.
   */
  private boolean updateErrorBitmap(int fieldOrder) {
    // With 0 or less, every field is rescanned and error_count is rebuilt from scratch. With a
    // positive order, only that field's bit changes and error_count is adjusted by one.
    if (fieldOrder <= 0) {
      // Clear error count if updating all errors
      error_count = 0;
    }

    // Scan all the fields on the form for errors
    int c = -1;
    int nub = getNumberOfFields();
    for (int n = 1; n <= nub; n++) {
      VFieldInterface vfi = getField(n);
      if (vfi == null) {
        continue;
      }

      // c counts the non-null fields in field order, starting at 0, and picks the bit. For field
      // order 10, c is 9, which gives byte 1 and bit 1 (mask 2). With 32 bytes there are bits for
      // 256 fields.
      c++;
      if (fieldOrder > 0 && vfi.getFieldOrder() != fieldOrder) {
        continue;
      }

      // Errors are bit flags in the bitmap,
      // with one bit per field on the form.
      int byteindex = c >> 3;
      int bitIndex = c & 7;
      // A shift of 0 already gives 1, so both branches yield 1 << bitIndex.
      int mask = (bitIndex == 0) ? 1 : 1 << bitIndex;

      boolean wasError = (error_bitmap[byteindex] & mask) != 0;

      if (vfi.getError()) {
        // For a single field, the count rises only when its bit was not set yet, so calling
        // setError again on the same field does not count it twice.
        if (fieldOrder <= 0 || wasError == false) {
          error_count++;
          // Set the bit in the error bitmap
          error_bitmap[byteindex] |= mask;
        }
        // Returns true when this is the only error, or when no field before it in screen order is
        // in error. setError uses this to decide whether to show its message and move the cursor.
        if (fieldOrder > 0) {
          if (error_count == 1) {
            return true;
          }
          return isFirstWithError(vfi);
        }
      } else if (fieldOrder <= 0 || wasError == true) {
        // Clear error bit in the bitmap
        error_bitmap[byteindex] &= ~mask;
        if (fieldOrder > 0) {
          error_count--;
        }
      }
    }
    // A full rescan always reports true. A single-field update with no error on that field reports
    // false.
    return fieldOrder <= 0;
  }

  /**
   * Get a 2-byte short out of a String
   */
  private int getShort(String str, int offset) {
    // Reads two chars as one 16-bit big-endian value. For example, chars 0x00 and 0x05 give 5. The
    // caller must ensure offset + 1 is within the string.
    return (str.charAt(offset) << 8) | str.charAt(offset + 1);
  }

  /**
   * Toggle the enhancement character specified in an enhancement string
   */
  private String toggleEnhancementChar(String enhancementString, char c) {
    // Adds the char if it is absent and removes its first occurrence if present, after trimming. A
    // null input yields just the char.
    if (enhancementString == null) {
      return "" + c;
    }

    enhancementString = enhancementString.trim();

    // See if the enhancement character is in the enhancement string
    int cpos = enhancementString.indexOf(c);
    if (cpos < 0) {
      // Add the enhancement character to the enhancement string if it
      // didn't exist in it.
      enhancementString = enhancementString + c;
    } else {
      // Remove the enhancement character from the enhancement string it
      // did exist in it.
      if ((cpos + 1) != enhancementString.length()) {
        enhancementString = enhancementString.substring(0, cpos) + enhancementString.substring(cpos + 1);
      } else {
        enhancementString = enhancementString.substring(0, cpos);
      }
    }
    return enhancementString;
  }

  //========================================================================
  // Public Methods
  //========================================================================

  /**
   * Get repeat code value.
   *
   * @return Field repeat code value.
   */
  @Override
  public int getRepeatCode() {
    return repeatCode;
  }

  /**
   * Set repeat code value.
   *
   * @param repeatCode Repeat code value to set.
   */
  @Override
  public void setRepeatCode(int repeatCode) {
    this.repeatCode = repeatCode;
  }

  /**
   * Get MPE freeze code value.
   *
   * @return MPE freeze code value.
   */
  @Override
  public int getFreezeCode() {
    return freezeCode;
  }

  /**
   * Set MPE freeze code value.
   *
   * @param freezeCode MPE freeze code value to set.
   */
  @Override
  public void setFreezeCode(int freezeCode) {
    this.freezeCode = freezeCode;
  }

  /**
   * Set next form display cursor position behavior to append.
   *
   * @param nextAppend Flag indicating the if next form behavior will be append (true) or not (false).
   */
  @Override
  public void setNextAppend(boolean nextAppend) {
    freezeCode = nextAppend ? 1 : 0;
  }

  /**
   * Set next form display cursor position behavior to freeze.
   *
   * @param nextFreeze Flag indicating the if next form behavior will be freeze (true) or not (false).
   */
  @Override
  public void setNextFreeze(boolean nextFreeze) {
    freezeCode = nextFreeze ? 2 : 0;
  }

  /**
   * Get length of data buffer.
   *
   * @return Length of data buffer.
   */
  @Override
  public int getBufferLength() {
    return dataBufferLength;
  }

  /**
   * Get last form key action code for display and read operations.
   */
  public int getLastKey() {
    return lastKey;
  }

  /**
   * Set last form key action code for display and read operations.
   */
  public void setLastKey(int lastKey) {
    this.lastKey = lastKey;
  }

  /**
   * Get name of next form to be loaded
   *
   * @return Name of next form to be loaded.
   */
  public String getNextFormName() {
    return nextFormName;
  }

  /**
   * Set name of next form to be loaded
   *
   * @param nextFormName Name of the next form to be loaded
   */
  @Override
  public void setNextFormName(String nextFormName) {
    this.nextFormName = nextFormName;
  }

  /**
   * Get flag indicating form can be loaded by variable
   *
   * @return Flag indicating form can be loaded by variable (true) or not (false).
   */
  @Override
  public boolean isMultiUsage() {
    return multiUsage;
  }

  /**
   * Set flag indicating form can be loaded by variable
   *
   * @param multiUsage Flag indicating form can be loaded by variable (true) or not (false).
   */
  public void setMultiUsage(boolean multiUsage) {
    this.multiUsage = multiUsage;
  }

  /**
   * Get current MPE error code.
   *
   * @return Current MPE error code value.
   */
  public int getCurrentErrorCode() {
    return this.vplusStatus.getCStatus();
  }

  /**
   * Set current MPE error code.
   *
   * @param error Current MPE error code value to set.
   */
  @Override
  public void setCurrentErrorCode(int error) {
    this.vplusStatus.updateStatus(error);
  }

  /**
   * Get number field (fields with errors) errors.
   *
   * @return Number field errors.
   */
  @Override
  public int getErrorCount() {
    return error_count;
  }

  /**
   * Get window status screen line used for description of errors in a form.
   */
  public int getStatusWindowLine() {
    return statusWindowLine;
  }

  /**
   * Set window status screen line used for description of errors in a form.
   */
  public void setStatusWindowLine(int statusWindowLine) {
    this.statusWindowLine = statusWindowLine;
  }

  /**
   * Get function key label for a form key number
   */
  public String getFormKey(int pfNumber) {
    // Out-of-range key numbers return null instead of throwing. setFormKey ignores them silently.
    try {
      return fkLabels[pfNumber];
    } catch (Exception e) {
    }
    return null;
  }

  /*
   * Set function key label for a form key number
   */
  public void setFormKey(int pfNumber, String fkLabel) {
    try {
      fkLabels[pfNumber] = fkLabel;
    } catch (Exception e) {
    }
  }

  /**
   * Print function
   */
  public void print(int fieldnum) {
    setCurrentErrorCode(0);
  }

  /**
   * Get value of a VPLUS form field specified by field identifier.
   *
   * @param fieldId Field identifier.
   * @return Field value.
   */
  @Override
  public String getFieldValue(int fieldId) {
    // The id is negated because getDataBufferItem negates it again, so this reads by field order.
    // setFieldValue, by contrast, passes the id straight to getField.
    return getDataBufferItem(-fieldId);
  }

  /**
   * Set value of a VPLUS form field specified by field identifier.
   *
   * @param fieldId Field identifier.
   * @param value   Field value.
   */
  @Override
  public void setFieldValue(int fieldId, String value) {
    VFieldInterface vfi = getField(fieldId);
    setDataBufferItem(vfi, value);
  }

  /**
   * Change a field's attributes.
   *
   * @param changeSpecifications a string specifying the field and type of change to make.
   */
  public void changeField(String changeSpecifications) {
    setCurrentErrorCode(0);

    // The specification string is a sequence of 8-char blocks: 2 chars of field order, 2 chars of
    // specification code (1-6), and 4 chars of specification text. A block shorter than that
    // throws from charAt or substring.
    for (int i = 0; i < changeSpecifications.length();) {
      int field_order_number = getShort(changeSpecifications, i);
      i += 2;
      int specification_code = getShort(changeSpecifications, i);
      i += 2;
      // An unknown code sets error 856 and skips the 4 text chars, so the next block stays
      // aligned.
      if (specification_code < 1 || specification_code > 6) {
        setCurrentErrorCode(856);

        // Skip the rest of the invalid specification block.
        i += 4;
        continue;
      }

      String specifications = new String(changeSpecifications.substring(i, i + 4)).trim();
      i += 4;

      VFieldInterface fld = getField(field_order_number);
      // A block naming a field that does not exist is ignored without setting an error code.
      if (fld == null) {
        continue;
      }

      switch (specification_code) {
        // Toggle enhancement
        case 1:
          boolean changedStuff = false;
          String enhancementString = fld.getEnhancementString();
          // A blank enhancement is treated as "NONE" before toggling, so toggling H on a blank
          // field gives "NONEH".
          if (enhancementString == null || enhancementString.trim().length() == 0) {
            enhancementString = "NONE";
          }
          if (specifications.indexOf('H') >= 0) {
            enhancementString = toggleEnhancementChar(enhancementString, 'H');
            fld.setEnhancementString(enhancementString);
            changedStuff = true;
          }
          if (specifications.indexOf('I') >= 0) {
            enhancementString = toggleEnhancementChar(enhancementString, 'I');
            fld.setEnhancementString(enhancementString);
            changedStuff = true;
          }
          if (specifications.indexOf('B') >= 0) {
            enhancementString = toggleEnhancementChar(enhancementString, 'B');
            fld.setEnhancementString(enhancementString);
            changedStuff = true;
          }
          if (specifications.indexOf('U') >= 0) {
            enhancementString = toggleEnhancementChar(enhancementString, 'U');
            fld.setEnhancementString(enhancementString);
            changedStuff = true;
          }
  
          // Digits 1-8 and NONE count as a valid change but do not alter the enhancement string.
          if (specifications.indexOf('1') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('2') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('3') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('4') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('5') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('6') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('7') >= 0) {
            changedStuff = true;
          }
          if (specifications.indexOf('8') >= 0) {
            changedStuff = true;
          }
  
          if (specifications.indexOf("NONE") >= 0) {
            changedStuff = true;
          }
  
          if (changedStuff == false) {
            setCurrentErrorCode(852);
            break;
          }
          fld.setEnhancementString(enhancementString);
          break;

        // Toggle Type (OPTIONAL, DISPLAY, PROCESS, REQUIRED)
        case 2:
          changedStuff = false;
          if (specifications.indexOf('O') >= 0) {
            fld.setOptional(!fld.isOptional());
            changedStuff = true;
          }
          if (specifications.indexOf('D') >= 0) {
            fld.setEditable(!fld.isEditable());
            changedStuff = true;
          }
          if (specifications.indexOf('P') >= 0) {
            fld.setProcessed(!fld.isProcessed());
            changedStuff = true;
          }
          if (specifications.indexOf('R') >= 0) {
            fld.setRequired(!fld.isRequired());
            changedStuff = true;
          }
          if (changedStuff == false) {
            setCurrentErrorCode(850);
          }
          break;

        case 3:
          changedStuff = false;
          // Datatype codes: 65536 CHAR, 65537 DIG, 65538 DMY, 65539 MDY, 65540 YMD. IMPn is stored
          // as -n and NUMn as n, so "NUM2" stores 2 and "IMP3" stores -3. getFieldInfo maps them
          // back the same way.
          if (specifications.equals("CHAR")) {
            fld.setDatatype(65536);
            changedStuff = true;
          } else if (specifications.startsWith("DIG")) {
            fld.setDatatype(65537);
            changedStuff = true;
          } else if (specifications.startsWith("IMP")) {
            fld.setDatatype(-(specifications.charAt(3) - '0'));
            changedStuff = true;
          } else if (specifications.startsWith("NUM")) {
            fld.setDatatype(specifications.charAt(3) - '0');
            changedStuff = true;
          } else if (specifications.startsWith("DMY")) {
            fld.setDatatype(65538);
            changedStuff = true;
          } else if (specifications.startsWith("MDY")) {
            fld.setDatatype(65539);
            changedStuff = true;
          } else if (specifications.startsWith("YMD")) {
            fld.setDatatype(65540);
            changedStuff = true;
          }
          if (changedStuff == false) {
            setCurrentErrorCode(851);
          }
          break;

        // Set enhancement
        case 4:
          changedStuff = false;
          // Set, rather than toggle. The string is rebuilt from empty in the order NONE, H, I, B,
          // U, so "UH" becomes "HU".
          enhancementString = "";
          if (specifications.equals("NONE")) {
            changedStuff = true;
            enhancementString = "NONE";
            fld.setEnhancementString(enhancementString);
          }
          if (specifications.indexOf('H') >= 0) {
            changedStuff = true;
            enhancementString = enhancementString + 'H';
            fld.setEnhancementString(enhancementString);
          }
          if (specifications.indexOf('I') >= 0) {
            changedStuff = true;
            enhancementString = enhancementString + 'I';
            fld.setEnhancementString(enhancementString);
          }
          if (specifications.indexOf('B') >= 0) {
            changedStuff = true;
            enhancementString = enhancementString + 'B';
            fld.setEnhancementString(enhancementString);
          }
          if (specifications.indexOf('U') >= 0) {
            changedStuff = true;
            enhancementString = enhancementString + 'U';
            fld.setEnhancementString(enhancementString);
          }
          if (changedStuff == false) {
            setCurrentErrorCode(852);
            break;
          }
          fld.setEnhancementString(enhancementString);
          break;
        case 5:
          changedStuff = false;
          // Each letter is applied as given rather than flipped as in code 2. Note that R sets
          // required.
          if (specifications.indexOf('O') >= 0) {
            fld.setOptional(true);
            changedStuff = true;
          }
          if (specifications.indexOf('D') >= 0) {
            fld.setEditable(false);
            changedStuff = true;
          }
          if (specifications.indexOf('P') >= 0) {
            fld.setProcessed(true);
            changedStuff = true;
          }
          if (specifications.indexOf('R') >= 0) {
            fld.setRequired(true);
            changedStuff = true;
          }
          if (changedStuff == false) {
            setCurrentErrorCode(850);
          }
          break;
        case 6:
          changedStuff = false;
          if (specifications.equals("CHAR")) {
            fld.setDatatype(65536);
            changedStuff = true;
          } else if (specifications.startsWith("DIG")) {
            fld.setDatatype(65537);
            changedStuff = true;
          } else if (specifications.startsWith("IMP")) {
            fld.setDatatype(-(specifications.charAt(3) - '0'));
            changedStuff = true;
          } else if (specifications.startsWith("NUM")) {
            fld.setDatatype(specifications.charAt(3) - '0');
            changedStuff = true;
          } else if (specifications.startsWith("DMY")) {
            fld.setDatatype(65538);
            changedStuff = true;
          } else if (specifications.startsWith("MDY")) {
            fld.setDatatype(65539);
            changedStuff = true;
          } else if (specifications.startsWith("YMD")) {
            fld.setDatatype(65540);
            changedStuff = true;
          }
          if (changedStuff == false) {
            setCurrentErrorCode(851);
          }
          break;
      }
    }
  }

  /**
   * Initialize form
   * - Clear all form errors
   * - Fill the data buffer with the field default values
   */
  public void initializeForm() {
    clearErrors();
    updateBufferWithFieldDefaultData();
  }

  /**
   * Get data buffer.
   *
   * @param reread Not used.
   * @return The data buffer
   */
  public String getBuffer(boolean reread) {
    // Setup data buffer
    if (dataBuffer == null) {
      dataBuffer = "";
    }
    int iDataBufferLength = getBufferLength();
    int j = dataBuffer.length();
    if (j < iDataBufferLength) {
      for (int i = 0; i < (iDataBufferLength - j); i++) {
        dataBuffer += "                    ";
      }
      dataBuffer = dataBuffer.substring(0, iDataBufferLength);
    } else if (j > iDataBufferLength) {
      dataBuffer = dataBuffer.substring(0, iDataBufferLength);
    }
    return dataBuffer;
  }

  /**
   * Set data buffer.
   *
   * @param update Not used.
   * @param buffer The new data buffer to set.
   */
  public void setBuffer(boolean update, String buffer) {
    if (buffer == null) {
      buffer = "";
    }
    if (dataBuffer == null) {
      dataBuffer = "";
    }

    // Setup data buffer
    int iDataBufferLength = getBufferLength();
    int j = dataBuffer.length();
    if (j < iDataBufferLength) {
      for (int i = 0; i < (iDataBufferLength - j); i++) {
        dataBuffer += "                    ";
      }
      dataBuffer = dataBuffer.substring(0, iDataBufferLength);
    } else if (j > iDataBufferLength) {
      dataBuffer = dataBuffer.substring(0, iDataBufferLength);
    }

    // A new buffer longer than the form's length is cut. A shorter one overwrites only the leading
    // part and keeps the rest of the old contents, so "XY" over "abcdef" gives "XYcdef".
    j = buffer.length();
    if (j > iDataBufferLength) {
      dataBuffer = buffer.substring(0, iDataBufferLength);
    } else if (j == iDataBufferLength) {
      dataBuffer = buffer;
    } else {
      dataBuffer = buffer + dataBuffer.substring(j);
    }
  }

  /**
   * Update fields with content of the data buffer
   */
  public void updateFieldsWithBufferData() {
    int numberOfFields = getNumberOfFields();
    for (int i = 1; i <= numberOfFields; i++) {
      VFieldInterface vfi = getField(-i);
      int dataBufferPosition = vfi.getDataBufferPosition();
      int dataBufferLength = vfi.getDataBufferLength();
      // Fields with no buffer length are skipped; a slice of zero would add nothing.
      if (dataBufferLength <= 0) {
        continue;
      }
      // Reads the field's slice of the buffer and then writes it back, which normalises the slice
      // to the field's exact width.
      vfi.setFieldValue(dataBuffer.substring(dataBufferPosition, dataBufferPosition + dataBufferLength));
      setDataBufferItem(vfi, vfi.getFieldValue());
    }
  }

  /**
   * Update buffer with content of the fields
   */
  public void updateBufferWithFieldData() {
    int numberOfFields = getNumberOfFields();
    for (int i = 1; i <= numberOfFields; i++) {
      VFieldInterface vfi = getField(-i);
      setDataBufferItem(vfi, vfi.getFieldValue());
    }
  }

  /**
   * Update buffer with the default values of the fields
   */
  public void updateBufferWithFieldDefaultData() {
    int numberOfFields = getNumberOfFields();
    for (int i = 1; i <= numberOfFields; i++) {
      VFieldInterface vfi = getField(-i);
      setDataBufferItem(vfi, vfi.getDefaultValue());
    }
  }

  /**
   * Report field specifications back to the caller.
   *
   * @param sequentialCount the number of fields to be returned in fieldInfoArray.
   * @param firstFieldLoc not used.
   * @param fieldNameParm not used.
   * @param fieldInfoArray an array of FieldInfo objects.
   */
  public void getFieldInfo(int sequentialCount, int firstFieldLoc, String fieldNameParm, FieldInfo[] fieldInfoArray) {
    setCurrentErrorCode(0);
    if (fieldInfoArray == null) {
      setCurrentErrorCode(601);
      return;
    }

    try {
      int currentFieldIndex = 0;
      for (int i = 0; i < sequentialCount; i++) {
        // Initialize
        VFieldInterface fld = null;
        int currentField = -1;
        int currentFieldLocation = -1;
        int currentScreenOrder = -1;
        int currentFieldLength = -1;
        String fieldName = "";
        String fieldEnhString = "";
        String fieldTypeString = "";
        String fieldDatatypeString = "";

        // Get field name parameter
        String loc_fieldName = fieldInfoArray[i].getFieldName();

        // Get screen order parameter
        int loc_screenOrder = fieldInfoArray[i].getScreenOrder();

        // Get field order parameter
        int loc_fieldOrder = fieldInfoArray[i].getFieldNumber();

        // Lookup priority: field order, then screen order, then name (first 15 chars, any case),
        // and finally the next screen position after the one reported last, wrapping back to 1.
        if (loc_fieldOrder >= 0) {
          // Get field reference by order
          fld = getField(loc_fieldOrder);
        } else if (loc_screenOrder >= 0) {
          // Get field reference by position
          fld = getField(-loc_screenOrder);
        } else if (loc_fieldName != null) {
          // Get field reference by field name
          fieldName = loc_fieldName;
          if (fieldName.length() > 15) {
            fieldName = fieldName.substring(0, 15);
          }
          fld = getFieldByName(fieldName);
        } else {
          // Next field in screen order after the previously reported one
          ++currentFieldIndex;
          if (currentFieldIndex > getNumberOfFields()) {
            currentFieldIndex = 1;
          }
          fld = getField(-currentFieldIndex);
        }

        // If field cannot be identified then not found error
        if (fld == null) {
          setCurrentErrorCode(606);
          return;
        }

        // Get field data
        fieldName = fld.getName();
        if (fieldName != null) {
          fieldName = fieldName.toUpperCase();
        }
        currentField = fld.getFieldOrder();
        currentScreenOrder = fld.getScreenOrder();
        currentFieldLocation = currentScreenOrder;
        // The next unnamed request continues from this field's screen position.
        currentFieldIndex = currentScreenOrder;

        // Map field enhancement to four byte representation
        fieldEnhString = fld.getEnhancementString();
        if (fieldEnhString == null || fieldEnhString.trim().length() == 0) {
          fieldEnhString = "NONE";
        }

        // Field types
        if (fld.isRequired()) {
          fieldTypeString = "R";
        } else if (fld.isEditable() == false) {
          fieldTypeString = "D";
        } else if (fld.isOptional()) {
          fieldTypeString = "O";
        } else if (fld.isProcessed()) {
          fieldTypeString = "P";
        } else {
          fieldTypeString = "P";
        }

        currentFieldLength = fld.getDataBufferLength();
        int currentSourcePosition = fld.getDataBufferPosition();
        int datatype = fld.getDatatype();
        if (datatype == 65538) {
          fieldDatatypeString = "DMY ";
        } else if (datatype == 65539) {
          fieldDatatypeString = "MDY ";
        } else if (datatype == 65540) {
          fieldDatatypeString = "YMD ";
        } else if (datatype == 65536) {
          fieldDatatypeString = "CHAR";
        } else if (datatype == 65537) {
          fieldDatatypeString = "DIG";
        } else if (datatype < 0) {
          fieldDatatypeString = "IMP" + (-datatype);
        } else if (datatype > 0) {
          fieldDatatypeString = "NUM" + datatype;
        } else if (datatype == 0) {
          fieldDatatypeString = "NUM";
        }

        // Set data
        if (fieldName.length() < 16) {
          fieldName += "                ";
        }
        fieldName = fieldName.substring(0, 16);
        if (fieldEnhString.length() < 4) {
          fieldEnhString += "    ";
        }
        fieldEnhString = fieldEnhString.substring(0, 4);
        if (fieldDatatypeString.length() < 4) {
          fieldDatatypeString += "    ";
        }
        fieldDatatypeString = fieldDatatypeString.substring(0, 4);
        fieldInfoArray[i].setFieldName(fieldName);
        fieldInfoArray[i].setScreenOrder(currentFieldLocation);
        fieldInfoArray[i].setFieldNumber(currentField);
        fieldInfoArray[i].setFieldLength(currentFieldLength);
        fieldInfoArray[i].setDataBufferPosition(currentSourcePosition);
        fieldInfoArray[i].setFieldEnhancement(fieldEnhString);
        fieldInfoArray[i].setDatatype(fieldDatatypeString);
        fieldInfoArray[i].setFieldType(fieldTypeString);
      }
    } catch (Exception e) {
      // Any failure, such as an array shorter than sequentialCount, reports 601. Entries filled
      // before the failure keep their values.
      setCurrentErrorCode(601);
    }
  }

  /*
   * Set all the values for the current form.
   * 
   * @param unused Not used.
   * @param formInfo The form information object that receives the values from the VPLUS form.
   */
  public void getFormInfo(int unused, com.welbenex.etp.presentation.controller.vplus.file.reader.FormInfo formInfo) {
    setCurrentErrorCode(0);

    try {
      // Set values for current form.
      formInfo.setNumberOfFields(getNumberOfFields());
      formInfo.setDataBufferLength(getBufferLength());
      // The next-form name is cut to 15 chars plus a trailing space, 16 in all. A null name
      // becomes "null".
      String tmpName = getNextFormName() + "                ";
      formInfo.setNextFormName(tmpName.substring(0, 15) + " ");
      String repeatCode = "N";
      String freezeCode = "C";
      int tmpCode = getRepeatCode();
      int tmpFeeze = getFreezeCode();
      // Repeat 0/1/2 maps to N/A/R and freeze 0/1/2 maps to C/A/F. Other values keep N and C.
      if (tmpCode == 0) {
        repeatCode = "N";
      } else if (tmpCode == 1) {
        repeatCode = "A";
      } else if (tmpCode == 2) {
        repeatCode = "R";
      }
      if (tmpFeeze == 0) {
        freezeCode = "C";
      } else if (tmpFeeze == 1) {
        freezeCode = "A";
      } else if (tmpFeeze == 2) {
        freezeCode = "F";
      }
      formInfo.setRepeatOption(repeatCode);
      formInfo.setNextFormOption(freezeCode);

      // Set the bitmap of fields in error in the form object.
      formInfo.setFieldsInError(error_bitmap);

    } catch (Exception e) {
      setCurrentErrorCode(603);
    }
  }

  /**
   * MPE status message
   *
   * @return Current status message or null if window status not active.
   */
  @Override
  public String getStatus() {
    return windowStatusMessage;
  }

  /**
   * Set current form MPE status message
   *
   * @param message Status message to set or blank to clear.
   */
  @Override
  public void setStatus(String message) {
    if (message == null) {
      message = "";
    }

    // Copy status message, skipping escape sequences and control characters
    // as block mode terminal data is not to be displayed in the status message.
    StringBuffer buffer = new StringBuffer(message.length());
    int messageLen = message.length();
    for (int i = 0; i < messageLen; i++) {
      char ch = message.charAt(i);
      // After the escape sequence is skipped, the char at the new index is tested too, so
      // back-to-back sequences leave their second ESC as a dropped control char.
      if (ch == 0x1b) {
        i = skipEscapeSequence(message, i);
        if (i >= messageLen) {
          break;
        }
        ch = message.charAt(i);
      }
      // Keeps printable ASCII (32-126) and everything above 127. Other control chars and DEL are
      // dropped.
      if (ch > 127 || (ch >= 32 && ch < 127)) {
        buffer.append(ch);
      }
    }
    windowStatusMessage = buffer.toString();

    // Status is not the default status message
    statusIsOld = false;
  }

  /**
   * Set MPE error message for form field (C: clears the message)
   */
  @Override
  public void setError(int fieldId, String errorMessage) {
    setError(fieldId, errorMessage, false);
  }

  /**
   * Set MPE error message for form field (C: clears the message)
   */
  public void setError(int fieldNum, String errorMessage, boolean setStatusLine) {
    if (isTrace() == true) {
      trace("Called setError(" + fieldNum + ", " + errorMessage + ", " + setStatusLine + "), current status is old=" + statusIsOld);
    }
    setCurrentErrorCode(0);
    VFieldInterface vfi = getField(fieldNum);
    if (vfi == null) {
      // A non-negative id that finds no field gives 500. A negative screen position that finds no
      // field gives 510.
      if (fieldNum >= 0) {
        setCurrentErrorCode(500);
      } else {
        setCurrentErrorCode(510);
      }
      return;
    }

    int newErrorCode = vfi.getErrorCode();
    if (newErrorCode == 0) {
      // A field with no error code gets 222.
      newErrorCode = 222;
    }
    String newErrorMessage = "";
    vfi.setError(true);
    vfi.setErrorCode(newErrorCode);
    if (errorMessage == "") {
      newErrorMessage = vfi.getErrorMessage();
      vfi.setErrorMessage(newErrorMessage);
    } else if ("C:".equalsIgnoreCase(errorMessage)) {
      newErrorMessage = "";
      vfi.setErrorMessage("");
    } else {
      newErrorMessage = errorMessage;
      vfi.setErrorMessage(errorMessage);
    }

    // Get status line parameter
    setStatusLine = setStatusLine || statusIsOld;

    // Set MPE status message if field order is first in error on the form
    if (updateErrorBitmap(vfi.getFieldOrder())) {
      if (setStatusLine) {
        setStatus(newErrorMessage);
      }
      // The cursor moves only when this field is the first error in screen order.
      placeCursor(vfi.getFieldOrder(), false);
    }
  }

  private void clearFieldErrors() {
    int numberOfFields = getNumberOfFields();
    VPlusControllerFormField vfi;
    for (int i = 1; i <= numberOfFields; i++) {
      vfi = (VPlusControllerFormField)getField(i);
      vfi.setError(false);
    }
  }

  /**
   * Clear all form errors
   */
  public void clearErrors() {
    if (isTrace() == true) {
      trace("****** Called clearErrors() ******");
    }
    error_count = 0;
    for (int i = 0; i < 32; i++) {
      error_bitmap[i] = 0;
    }
    clearFieldErrors();
  }

  /**
   * Gets a String value from the data buffer by using
   * the field screen order.
   * @param fieldId Screen order number of the field to get the data for.
   * @return The value of data in the data buffer for this field.
   */
  @Override
  public String getDataBufferItem(int fieldId) {
    // Setup data buffer
    if (dataBuffer == null || dataBuffer.length() < getBufferLength()) {
      // Ensures the buffer has its full length before slicing. The position and length come from
      // the screen-ordered field.
      setBuffer(false, "");
    }

    VFieldInterface vfi = getField(-fieldId);

    // Get field data buffer position and value
    int pos = vfi.getDataBufferPosition();
    int vl = vfi.getDataBufferLength();
    return dataBuffer.substring(pos, pos + vl);
  }

  /**
   * Places a String in the data buffer.
   * @param fieldId        Screen order number of the field
   * @param data           The data to be placed in the data buffer
   * @return               True if the value was set successfully
   */
  @Override
  public boolean setDataBufferItem(int fieldId, String data) {
    return setDataBufferItem(getField(-fieldId), data);
  }

  /**
   * Get a status message.
   *
   * @param n Message identification number.
   *
   * @return The status message or null if there is none.
   */
  @Override
  public String getStatusMessage(int n) {
    if (statusMessages == null) {
      return null;
    }
    // Ids outside the table, or with no message, give null.
    if (n < 0 || n >= statusMessages.size()) {
      return null;
    }
    return statusMessages.get(n);
  }

  /**
   * Add MPE status message to form
   *
   * @param id Message identification number.
   * @param statusMessage Status message to add.
   *
   * @return True if successful or false otherwise.
   */
  private boolean addStatusMessage(int id, String statusMessage) {
    if (statusMessage == null) {
      return false;
    }
    if (statusMessages == null) {
      // A fixed 2048-slot list: set works, but add or remove would throw. Ids 0-2047 are kept and
      // others are rejected.
      statusMessages = Arrays.asList(new String[2048]);
    }
    if (id < 0 || id > 2047) {
      return false;
    }
    statusMessages.set(id, statusMessage);
    return true;
  }

  /**
   * Set field default value
   *
   * @param vfi Field
   * @param defaultValue Default value
   */
  @Override
  public void setDefaultValue(VFieldInterface vfi, String defaultValue) {
    vfi.setFieldValue(defaultValue);
  }

  /**
   * Get field default value
   *
   * @param vfi Field
   * @return The default value for the field.
   */
  @Override
  public String getDefaultValue(VFieldInterface vfi) {
    return vfi.getFieldValue();
  }

  /**
   * Get function key label for a form key number
   *
   * @param num Function key number (0-7)
   * @return The default label for the function key.
   */
  public String getDefaultFKLabel(int num) {
    return fkLabels[num];
  }

  /**
   * Set default function key label
   *
   * @param num       Function key number (0 - 7)
   * @param label     Label content
   */
  private void setDefaultFKLabel(int num, String label) {
    fkLabels[num] = label;
  }

  /**
   * Get MPE function key color pair
   *
   * @param num        Function key number (0 - 7)
   *
   * @return           Function key color pair
   */
  public int getDefaultFKColorPair(int num) {
    return defaultFKColorPairs[num];
  }

  /**
   * Set MPE function key color pair
   *
   * @param num Function key number (0 - 7)
   * @param colorpair Color pair
   */
  private void setDefaultFKColorPair(int num, int colorpair) {
    defaultFKColorPairs[num] = colorpair;
  }

  /**
   * Sort utility to order fields by screen location (row, then column)
   */
  private VPlusControllerFormText[] sortByScreenOrder(VPlusControllerFormText[] ar) {
    // Sorts in place and returns the same array. Each pass moves the next element down until its
    // row, then column, is not less than the one before it, so fields already in screen order keep
    // their positions.
    if (ar == null) {
      return null;
    }
    int len = ar.length;
    for (int i = 0; i < len - 1; i++) {
      // Move the next element down into the already sorted part
      for (int j = i; j >= 0; j--) {
        VPlusControllerFormText next = ar[j + 1];
        int nextX = next.getLocationX();
        int nextY = next.getLocationY();
        VPlusControllerFormText current = ar[j];
        int currentX = current.getLocationX();
        int currentY = current.getLocationY();
        // Only a strictly earlier row, or the same row with a smaller column, causes a swap.
        // Elements at the same location keep their relative order.
        if (nextY < currentY || (nextY == currentY && nextX < currentX)) {
          ar[j + 1] = current;
          ar[j] = next;
        }
      }
    }
    return ar;
  }

  /**
   * Get the form field VPlus id number or screen order. Array is ordered by
   *  VPlus field number, unless explicity sorted with an order.
   *
   * @param order The field's VPlus id number or screen order
   * @return The field or null if not found
   */
  @Override
  public VFieldInterface getField(int order) {
    // A positive value is a 1-based field order number. Zero or a negative value is a screen
    // position, so -3 is the third field on screen and 0 is treated as the first. An index out of
    // range gives null rather than an exception.
    if (order > 0) {
      // Arrays are 0 based, VPlus is 1 based
      if (fields == null) {
        return null;
      }
      try {
        // Get field by order
        VFieldInterface fi = fields[(order - 1)];
        return fi;
      } catch (Exception e) {
      }
      return null;
    } else {
      int value;
      if (order == 0) {
        value = 1;
      } else {
        value = -order;
      }
      // The screen-ordered copy is built once, on first use, from the fields array, and is reused
      // afterwards. Fields are sorted by row, then by column.
      if (fieldsInScreenOrder == null) {
        if (fields == null) {
          return null;
        }
        int num = fields.length;
        if (num == 0) {
          return null;
        }
        fieldsInScreenOrder = new VPlusControllerFormField[num];
        System.arraycopy(fields, 0, fieldsInScreenOrder, 0, num);
        // The sort works on the copy, so fields stays in field order for positive lookups.
        fieldsInScreenOrder = (VPlusControllerFormField[])sortByScreenOrder(fieldsInScreenOrder);
      }
      try {
        // Get field by screen order position
        VFieldInterface vfi = fieldsInScreenOrder[(value - 1)];
        return vfi;
      } catch (Exception e) {
      }
      return null;
    }
  }

  /**
   * Place cursor at field.
   *
   * @param fieldnum   Field order number for the field that the cursor will be
   *                   placed on.
   *
   * @return True if the cursor can be placed at the field or false otherwise
   */
  public boolean placeCursor(int fieldnum) {
    return placeCursor(fieldnum, true);
  }

  /**
   * Place cursor at the top of the form
   *
   * @return True if the cursor can be placed at the field or false otherwise
   */
  public boolean placeCursorAtTopOfForm() {
    // Positions are negative screen orders, so the first editable field on screen wins. A form
    // with no fields counts as success.
    int nuf = -getNumberOfFields();
    if (nuf == 0) {
      return true;
    }
    int n = -1;
    while (n >= nuf) {
      if (placeCursor(n, false) == true) {
        return true;
      }
      n--;
    }
    return false;
  }

  private int getStartFunctionKeyLine() {
    return 24;
  }

  private String getEnhancementString(boolean highlight, boolean underline, boolean intense, boolean blink) {
    StringBuffer sb = new StringBuffer();
    if (highlight) {
      sb.append('H');
    }
    if (underline) {
      sb.append('U');
    }
    if (intense) {
      sb.append('I');
    }
    if (blink) {
      sb.append('B');
    }

    // Default is no enhancement
    if (sb.length() == 0) {
      return "NONE";
    } else {
      return sb.toString();
    }
  }

  /**
   * Display form
   */
  public void showForm(boolean stmsgBold, boolean stmsgUnderline, boolean stmsgIntense, boolean stmsgBlink,
      boolean errmsgBold, boolean errmsgUnderline, boolean errmsgIntense, boolean errmsgBlink, boolean disableKeyboard, boolean isBlockMode, String[] alternateFKLabels) {
    // Set function key labels
    String fkLabel;
    for (int i = 0; i < 8; i++) {
      fkLabel = fkLabels[i];
      if (fkLabel == null) {
        // The form's own label takes priority over the caller's alternate label.
        fkLabel = alternateFKLabels[i];
      }
      if (fkLabel == null) {
        fkLabel = "                ";
      }
      // Labels are split into an 8-char top half and the rest for the bottom. A label shorter than
      // 8 chars throws here.
      formPresenter.setSymbolValue("TOP_FK_TEXT_" + i, fkLabel.substring(0, 8));
      formPresenter.setSymbolValue("BOTTOM_FK_TEXT_" + i, fkLabel.substring(8));
    }

    // Set message text
    formPresenter.setSymbolValue("STATUS_MSG", windowStatusMessage);

    // Set message enhancements
    formPresenter.setSymbolValue("STATUS_ENH", getEnhancementString(stmsgBold, stmsgUnderline, stmsgIntense, stmsgBlink));

    formPresenter.setSymbolValue("ERROR_ENH", getEnhancementString(errmsgBold, errmsgUnderline, errmsgIntense, errmsgBlink));

    // Get form field values
    VPlusControllerFormField vfi;
    int numberOfFields = getNumberOfFields();
    // getField(-i - 1) with i starting at 0 walks the fields in screen order, because negative
    // values select screen positions. Position -1 is the first field.
    for (int i = 0; i < numberOfFields; i++) {
      vfi = (VPlusControllerFormField)getField(-i - 1);

      // Get field value appropriate for presentation
      formPresenter.setSymbolValue(vfi.getName(), vfi.getDisplayValue());

      // Set field MDT and error
      formPresenter.setSymbolValue("FIELD_MDT_" + vfi.getName(), "false");
      formPresenter.setSymbolValue("FIELD_ERROR_" + vfi.getName(), "" + vfi.getError());
      formPresenter.setSymbolValue("FIELD_ERROR_CODE_" + vfi.getName(), "" + vfi.getErrorCode());
      formPresenter.setSymbolValue("FIELD_ERROR_MSG_" + vfi.getName(), vfi.getErrorMessage());
    }

    // Set cursor position
    vfi = (VPlusControllerFormField)getField(cursorFieldNum);
    if (vfi != null) {
      formPresenter.setSymbolValue("CURSOR_POS", vfi.getName());
    }

    // Set keyboard disabled flag
    formPresenter.setSymbolValue("DISABLE_KEYBOARD", "" + disableKeyboard);

    // Send form
    formPresenter.sendForm(null, formSetBundleInfo, formSetInfo, formInfo, false);

    // The current status message has been shown
    statusIsOld = true;
  }

  /**
   * Returns the negative screen position of the first field in error, or 0 if none.
   */
  private int getFirstFieldWithError() {
    int nuf = -getNumberOfFields();
    int errorField = 0;
    int n = -1;
    while (n >= nuf) {
      VPlusControllerFormField field = (VPlusControllerFormField)getField(n);
      if (field.isError()) {
        errorField = n;
        break;
      }
      --n;
    }
    return errorField;
  }

  /**
   * Read form fields interactively.
   *
   * @param lookahead Not used.
   * @param showControl Not used.
   * @param userTime Not used.
   * @param termOptions Terminal options; when (termOptions &amp; 6) == 2 the
   *                    fields are taken from the last request without displaying the form.
   *
   * @return Always false
   */
  public boolean readFields(boolean lookahead, int showControl, int userTime, int termOptions) {
    if (isTrace()) {
      trace("Called readFields(lookahead=" + lookahead + ", showcontrol=" + showControl + ", usertime=" + userTime
          + ", termoptions=" + termOptions);
    }

    boolean cancelled = false;
    // Bits 1 and 2 of termOptions are tested. Only the value 2 in those bits (for example 2 or 3,
    // but not 6) reuses the last request without displaying the form.
    boolean useRequest = ((termOptions & 6) == 2) ? true : false;
    if (useRequest == false) {
      // Display form
      if (isTrace()) {
        trace("reading fields from displayForm...");
      }

      // The first error is found before clearErrors wipes the flags. Its negative screen position
      // is then used to place the cursor.
      int errorField = getFirstFieldWithError();
      clearErrors();
      if (errorField < 0) {
        placeCursor(errorField, false);
      } else {
        placeCursorAtTopOfForm();
      }
      VFieldInterface vfi = getField(cursorFieldNum);
      if (vfi != null) {
        formPresenter.setSymbolValue("CURSOR_POS", vfi.getName());
      }

      // Receive form data
      lastFormRequest = formPresenter.receiveRequest();
      // A missing LAST_KEY counts as 0, which is the key whose data is copied into the fields
      // below.
      setLastKey(lastFormRequest.getIntParameterValue("LAST_KEY", 0));

      // Set cursor position
      vfi = getFieldByName(lastFormRequest.getParameterValue("CURSOR_POS"));
      if (vfi != null) {
        cursorFieldNum = vfi.getFieldOrder();
      }
    }

    int lastKey = getLastKey();
    if (isTrace()) {
      trace("lastKey=" + lastKey);
    }

    // Field values are refreshed only for key 0 or a reused request. Other keys leave the fields
    // and buffer as they were.
    if (lastKey == 0 || useRequest == true) {
      VPlusControllerFormField vfi;
      int cnt = getNumberOfFields();
      for (int i = 0; i < cnt; i++) {
        vfi = (VPlusControllerFormField)getField(-i - 1);
        vfi.setValue(lastFormRequest.getParameterValue(vfi.getName()));
        // Each field's modified flag comes from the MDT_ parameter named after the field,
        // defaulting to false.
        vfi.setDirty(lastFormRequest.getBooleanParameterValue("MDT_" + vfi.getName(), false));
      }
      updateBufferWithFieldData();
    }

    if (isTrace()) {
      trace("Returning: " + cancelled);
    }

    return cancelled;
  }

  /**
   * Get status block.  Returns information about MPE VPLUS form processing.
   *
   * @return MPE VPLUS form processing status block.
   */
  public VPlusStatus getVPlusStatus() {
    // Returns a clone, so callers cannot change this form's status block.
    return (VPlusStatus)this.vplusStatus.clone();
  }


  /**
   * Get MPE form number
   *
   * @return Form number.
   */
  public int getFormNumber() {
    return formNumber;
  }

  /**
   * Get MPE form name
   *
   * @return Form name.
   */
  @Override
  public String getFormName() {
    return formName;
  }

  /**
   * Get number of lines used by the form
   *
   * @return Number of lines used by the form
   */
  @Override
  public int getNumberOfLines() {
    return numLines;
  }

  /**
   * Get maximum field number
   *
   * @return Maximum field number
   */
  @Override
  public int getMaxFieldNumber() {
    return maxFieldNumber;
  }

  /**
   * Get number of fields
   *
   * @return Number of fields
   */
  @Override
  public int getNumberOfFields() {
    return numFields;
  }

  /**
   * Get form processing specification code bytes.
   *
   * @return Form processing specification code bytes
   */
  @Override
  public byte[] getProcessingSpecCodeBytes() {
    return codeBytes;
  }

  /**
   * Get initialization section code offset
   *
   * @return Initialization section code offset
   */
  @Override
  public int getInitCodeOffset() {
    return initOffset;
  }

  /**
   * Get entry section code offset
   *
   * @return Entry section field code offset
   */
  @Override
  public int getFieldCodeOffset() {
    return fieldOffset;
  }

  /**
   * Get finish section code offset
   *
   * @return Finish section code offset
   */
  @Override
  public int getFinishCodeOffset() {
    return finishOffset;
  }

}
