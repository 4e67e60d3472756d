/*
 * Reads a VPlus forms file through a VFormReader and turns it into the property-tree objects of
 * the presentation API. The constructor loads the K, N and P records and builds one VPlusFormSet
 * per terminal name, and the header getters read from these. getFormSetBundleInfo returns a
 * persisted bundle when the producer can read one; otherwise it builds one from header attributes,
 * save fields and function keys. getFormSetInfo and getFormInfo first ask the bundle or set for an
 * existing entry and only build a new one when none exists. To build a form, the form's screen is
 * rendered into a character grid, which is then scanned cell by cell to split it into labels and
 * fields.
 */
package com.welbenex.etp.presentation.controller.vplus.file;

import com.welbenex.etp.presentation.api.io.PresentationFile;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.KVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.MPENativeLanguageSupport;
import com.welbenex.etp.presentation.controller.vplus.file.reader.NVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.PVFormRecord;
import com.welbenex.etp.presentation.controller.vplus.file.reader.SaveFieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFieldInterface;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReader;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VPlusScreen;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class VPlusFormsFile implements PresentationFile
{
  /**
   * Kept so that close() can release it; every VPlusFormSet is built from this same reader.
   */
  private VFormReader reader;
  /**
   * Source of nearly all header getters, including the language id used by fromNL.
   */
  private KVFormRecord kRecord;
  /**
   * Holds the save field names; may be null, and getSaveFieldNames checks for that.
   */
  private NVFormRecord nRecord;
  /**
   * Holds the global function key labels and color pairs; the getters that use it return null when
   * it is null.
   */
  private PVFormRecord pRecord;
  /**
   * Keyed by terminal name. Because this is a HashMap, index-based lookups follow the map's
   * iteration order, not the order of the names in the file.
   */
  private HashMap<String, VPlusFormSet> formSets;
  /**
   * Set as a side effect of getVPlusFormSets during construction; may be null if the reader
   * reports no names.
   */
  private String[] terminalNames;
  private String filename;
  private boolean isTrace;

  /**
   * The digit table for bytesToHex, indexed by a nibble value from 0 to 15.
   */
  private static final String HEX_CODES = "0123456789ABCDEF";

  /**
   * The header line goes to standard error while the stack trace goes to standard output.
   */
  private static final void trace(Exception e)
  {
    trace("An exception occurred, e=");
    e.printStackTrace(System.out);
  }

  private static final void trace(String text)
  {
    System.err.println("VPlusFormsFile: " + text);
  }

  public VPlusFormsFile(String filename)
    throws IOException
  {
    this(filename, false);
  }

  /**
   * isTrace is assigned before the try block so that the finally block can see it. Any IOException
   * from loading still propagates to the caller once "Done." has been traced.
   */
  public VPlusFormsFile(String filename, boolean trace)
    throws IOException
  {
    reader = new VFormReader(filename);
    if (trace)
      trace("Found file, now getting contents...");
    this.filename = filename;
    isTrace = trace;
    try
    {
      // The K record must be loaded first, because fromNL and every header getter read it.
      kRecord = reader.loadKRecord();
      nRecord = reader.loadNRecord();
      pRecord = reader.loadPRecord("");
      // Loaded last; this call also fills terminalNames.
      formSets = getVPlusFormSets(reader);
    }
    finally
    {
      if (isTrace)
        trace("Done.");
    }
  }

  /**
   * Builds one VPlusFormSet for each terminal name. A duplicate name replaces the earlier entry,
   * and a null name array gives an empty map.
   */
  private HashMap<String, VPlusFormSet> getVPlusFormSets(VFormReader reader)
    throws IOException
  {
    HashMap<String, VPlusFormSet> map = new HashMap<String, VPlusFormSet>();
    this.terminalNames = reader.getAllLRecordTerminalNames();
    if (terminalNames != null)
    {
      String name;
      VPlusFormSet set;
      int len = terminalNames.length;
      for (int i = 0; i < len; i++)
      {
        name = terminalNames[i];
        set = new VPlusFormSet(reader, name);
        map.put(name, set);
      }
    }
    return map;
  }

  /**
   * Converts text using the file's language id. A negative id, such as -1, is replaced by 1 before
   * the conversion.
   */
  private String fromNL(String text)
  {
    int langID = getFormsFileLanguageId();
    return MPENativeLanguageSupport.fromNativeLanguage((langID < 0 ? 1 : langID), text);
  }

  /**
   * A null array gives null; otherwise the whole array is converted.
   */
  private String getStringFromByteArray(byte[] source)
  {
    if (source == null)
      return null;
    return getStringFromByteArray(source, 0, source.length);
  }

  /**
   * Casts each signed byte straight to char, so bytes below 0x80 map one to one (0x41 becomes
   * 'A'), while higher bytes sign-extend into the range U+FF80 to U+FFFF. If offset plus length
   * runs past the array, an ArrayIndexOutOfBoundsException is thrown.
   */
  private String getStringFromByteArray(byte[] source, int offset, int length)
  {
    if (source == null)
      return null;
    StringBuffer buffer = new StringBuffer();
    for (int i = offset; i < offset + length; i++)
      buffer.append((char) source[i]);
    return buffer.toString();
  }

  /**
   * Returns the field itself, so callers share the same array.
   */
  public String[] getTerminalNames()
  {
    return terminalNames;
  }

  /**
   * This getter and the ones after it, up to getSaveFieldBuffer, pass straight through to the K
   * record loaded at construction.
   */
  public char getErrorEnhancementChar()
  {
    return kRecord.getErrorEnhancementChar();
  }

  public int getNumSaveFields()
  {
    return kRecord.getNumSaveFields();
  }

  public int getMaxFields()
  {
    return kRecord.getMaxFields();
  }

  public int getMaxFieldNumber()
  {
    return kRecord.getMaxFieldNumber();
  }

  public int getWindowLineNumber()
  {
    return kRecord.getWindowLineNumber();
  }

  public String getHeadFormName()
  {
    return kRecord.getHeadFormName();
  }

  public int getLargestFormLength()
  {
    return kRecord.getLargestFormLength();
  }

  public int getLargestDataBufferLength()
  {
    return kRecord.getLargestDataBufferLength();
  }

  public int getLargestInputBufferLength()
  {
    return kRecord.getLargestInputBufferLength();
  }

  public int getSaveFieldBufferLength()
  {
    return kRecord.getSaveFieldBufferLength();
  }

  public int getVersionCalendar()
  {
    return kRecord.getVersionCalendar();
  }

  public int getVersionClock()
  {
    return kRecord.getVersionClock();
  }

  public char getWindowEnhancementChar()
  {
    return kRecord.getWindowEnhancementChar();
  }

  public int getNumberOfFunctionKeyLabels()
  {
    return kRecord.getNumberOfFunctionKeyLabels();
  }

  public int getMaxLinesInAnyForm()
  {
    return kRecord.getMaxLinesInAnyForm();
  }

  public int getNumberOfForms()
  {
    return kRecord.getNumberOfForms();
  }

  public int getFormsFileLanguageId()
  {
    return kRecord.getFormsFileLanguageID();
  }

  public int getFormsFileVersion()
  {
    return kRecord.getFormsFileVersion();
  }

  public SaveFieldDescription[] getSaveFieldDescriptions()
  {
    return kRecord.getSaveFieldDescriptions();
  }

  public byte[] getSaveFieldBuffer()
  {
    return kRecord.getSaveFieldBuffer();
  }

  /**
   * Returns null when the N record is missing, rather than failing.
   */
  public String[] getSaveFieldNames()
  {
    if (nRecord == null)
      return null;
    return nRecord.getSaveFieldNames();
  }

  /**
   * Returns null without a P record; otherwise row 0 holds top texts and row 1 holds bottom texts,
   * as the callers index them.
   */
  public String[][] getFunctionKeyLabels()
  {
    if (pRecord == null)
      return (String[][]) null;
    return pRecord.getFunctionKeyLabels();
  }

  public int[] getColorPairSelections()
  {
    if (pRecord == null)
      return null;
    return pRecord.getColorPairSelections();
  }

  /**
   * A null name falls back to index 0, which is whichever set the HashMap happens to iterate
   * first.
   */
  public VPlusFormSet getVPlusFormSet(String setName)
  {
    if (setName == null)
      return getVPlusFormSet(0);
    return formSets.get(setName);
  }

  /**
   * Copies the map values into a new array on every call; an out-of-range index gives null.
   */
  public VPlusFormSet getVPlusFormSet(int index)
  {
    if (index >= 0 && index < formSets.size())
      return (VPlusFormSet) formSets.values().toArray()[index];
    return null;
  }

  /**
   * The iterator runs over the live map values in unspecified order.
   */
  public Iterator<VPlusFormSet> getVPlusFormSets()
  {
    return formSets.values().iterator();
  }

  @Override
  public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetBundleInfoProducer)
  {
    FormSetBundleInfo formSetBundleInfo = null;

    // First see if there is an existing persisted file we can use.
    try
    {
      // An IOException counts as "no persisted bundle" and falls through to building one; any
      // other exception propagates.
      formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(this.filename);
    }
    catch (IOException ioe)
    {
    }

    if (formSetBundleInfo != null)
      return formSetBundleInfo;
    // We did not load the persisted file, so we need to dynamically
    // create the BundleInfo, starting from an empty one.
    formSetBundleInfo = formSetBundleInfoProducer.createFormSetBundleInfo(this.filename);

    // Top level attributes are located in the first document element.
    PropertyElementNode propertyElementNode = formSetBundleInfo.getDocumentElement();

    // Populate all the top level stuff in the first element.
    propertyElementNode.setAttribute("langid", "" + getFormsFileLanguageId());
    // All values are stored as strings; the enhancement getters give chars, so the character
    // itself is stored, not its numeric code.
    propertyElementNode.setAttribute("version", "" + getFormsFileVersion());
    propertyElementNode.setAttribute("statusline", "" + getWindowLineNumber());
    propertyElementNode.setAttribute("windowenh", "" + getWindowEnhancementChar());
    propertyElementNode.setAttribute("errorenh", "" + getErrorEnhancementChar());
    propertyElementNode.setAttribute("numforms", "" + getNumberOfForms());
    propertyElementNode.setAttribute("maxfieldnum", "" + getMaxFieldNumber());
    propertyElementNode.setAttribute("largestdatabufferlen", "" + getLargestDataBufferLength());

    // Populate the save fields.

    SaveFieldDescription[] descriptions = getSaveFieldDescriptions();

    String value;
    SaveFieldDescription curDesc = null;
    PropertyElementNode saveFieldsElement = null;
    PropertyElementNode saveFieldElement = null;

    // Save fields are added only when descriptions and names both exist and there is at least one
    // description. names is indexed in parallel with descriptions, so it must be at least as long.
    if (descriptions != null)
    {
      byte[] buffer = getSaveFieldBuffer();
      String[] names = getSaveFieldNames();
      if (names != null)
      {
        int len = descriptions.length;
        if (len > 0)
        {
          // Add save fields sub node.
          saveFieldsElement = formSetBundleInfo.createElement("savefields");

          for (int i = 0; i < len; i++)
          {
            // Reset for each field, so a password field or a failed read leaves "" rather than the
            // previous field's value.
            value = "";
            curDesc = descriptions[i];

            // The value is not read for save fields whose 0-bit edit flag is set.
            boolean isPassword = ((curDesc.getEditFlags() & 1) != 0);
            if (!isPassword)
            {
              try
              {
                // Any exception during the slice or the conversion, such as a position plus length
                // past the end of the buffer, is swallowed and leaves the value empty.
                value = fromNL(getStringFromByteArray(buffer, curDesc.getBufferPosition(), curDesc.getLength()));
              }
              catch (Exception e)
              {
              }
            }

            // Create new saveFieldElement.
            saveFieldElement = formSetBundleInfo.createElement("savefield");
            // Attribute names and values are parallel arrays matched by position.
            saveFieldElement.setAttributes(
              new String[]{"name", "value", "datatype", "decimalplaces", "editflags", "bufferlen", "bufferpos"},
              new String[]{names[i], value, "" + curDesc.getDataType(), "" + curDesc.getNumberOfDecimalPlaces(), "" + curDesc.getEditFlags(),
                           "" + curDesc.getLength(), "" + curDesc.getBufferPosition()}
            );
            saveFieldsElement.appendChild(saveFieldElement);
          }
          propertyElementNode.appendChild(saveFieldsElement);
        }
      }
    }

    // Populate the function keys.
    String[][] labels = getFunctionKeyLabels();
    int[] cpairs = getColorPairSelections();
    // Without color pairs, all eight keys get color pair 0.
    if (cpairs == null)
      cpairs = new int[8];
    // Exactly eight keys are written, so both label rows must hold at least eight entries.
    if (labels != null)
    {
      // Add pf keys sub node.
      PropertyElementNode pfKeysElement = formSetBundleInfo.createElement("pfkeys");

      String topText;
      String bottomText;
      PropertyElementNode pfKeyElement = null;

      // Loop through 8 keys.
      for (int i = 0; i < 8; i++)
      {
        topText = fromNL(labels[0][i]);
        bottomText = fromNL(labels[1][i]);
        // Create new pfKeyElement.
        pfKeyElement = formSetBundleInfo.createElement("pfkey");
        pfKeyElement.setAttributes(
          new String[]{"id", "toptext", "bottomtext", "colorpair"},
          new String[]{"" + i, topText, bottomText, "" + cpairs[i]}
        );
        pfKeysElement.appendChild(pfKeyElement);
      }
      propertyElementNode.appendChild(pfKeysElement);
    }
    return formSetBundleInfo;
  }

  /**
   * Only creates an empty named entry from the terminal name; its forms are built later through
   * getFormInfo.
   */
  private FormSetInfo createFormSet(FormSetBundleInfo formSetBundleInfo,
                                    VPlusFormSet vplusFormSet)
  {
    String formSetName = vplusFormSet.getTerminalName();
    return formSetBundleInfo.createFormSetInfo(formSetName);
  }

  @Override
  public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int id)
  {
    // A miss in the bundle falls back to treating id as a position in the map's iteration order.
    FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(id);
    if (formSetInfo != null)
      return formSetInfo;
    VPlusFormSet vplusFormSet = getVPlusFormSet(id);
    if (vplusFormSet == null)
    {
      if (isTrace)
        trace("Could not load vplus form set '" + id + "'");
      return null;
    }
    return createFormSet(formSetBundleInfo, vplusFormSet);
  }

  @Override
  public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetName)
  {
    // A null name reaches getVPlusFormSet(String) and therefore resolves to index 0.
    FormSetInfo formSetInfo = formSetBundleInfo.getFormSetInfo(formSetName);
    if (formSetInfo != null)
      return formSetInfo;
    VPlusFormSet vplusFormSet = getVPlusFormSet(formSetName);
    if (vplusFormSet == null)
    {
      if (isTrace)
        trace("Could not load vplus form set '" + formSetName + "'");
      return null;
    }
    return createFormSet(formSetBundleInfo, vplusFormSet);
  }

  /**
   * Masking with 0xFF stops sign extension from producing a negative nibble index. For example,
   * byte 0xA7 becomes 167, then 167 >> 4 = 10 gives 'A' and 167 & 0x0F = 7 gives '7', so the
   * result is "A7".
   */
  private String bytesToHex(byte[] bytes)
  {
    if (bytes == null)
      return null;
    int len = bytes.length;
    StringBuffer result = new StringBuffer();
    int ch;
    char c1, c2;
    for (int i = 0; i < len; i++)
    {
      ch = (bytes[i] & 0xFF);
      c1 = HEX_CODES.charAt(ch >> 4);
      c2 = HEX_CODES.charAt(ch & 0x0F);
      result.append(c1).append(c2);
    }
    return result.toString();
  }

  /**
   * Each of these four tests requires bit 0x40 plus its own low bit, and all four reject the value
   * 0x53 outright.
   */
  private static boolean isHalfBright(char num)
  {
    return (num != 0x53 && (num & 0x48) == 0x48);
  }

  private static boolean isUnderline(char num)
  {
    return (num != 0x53 && (num & 0x44) == 0x44);
  }

  private static boolean isInverse(char num)
  {
    return (num != 0x53 && (num & 0x42) == 0x42);
  }

  private static boolean isBlinking(char num)
  {
    return (num != 0x53 && (num & 0x41) == 0x41);
  }

  private static boolean isSecure(char num)
  {
    return ((num & 0x10) == 0x10);
  }

  /**
   * Flags are appended in the order I, B, H, U. For example, 0x4A passes the 0x48 and 0x42 tests
   * but not 0x44 or 0x41, so it gives "IH"; 0 matches nothing and gives "NONE".
   */
  private static String getEnhancementString(char enh)
  {
    String text = "";
    if (isInverse(enh))
      text += "I";
    if (isBlinking(enh))
      text += "B";
    if (isHalfBright(enh))
      text += "H";
    if (isUnderline(enh))
      text += "U";
    if (text.length() == 0)
      return "NONE";
    return text;
  }

  // Maps the VPlus field data type to a type code; the numeric types 6 and 7
  // are encoded by their number of decimal places (positive or negative).
  private static int getDatatype(FieldDescription fieldDesc)
  {
    // Type 5 and any unlisted type code both return 0; so does type 6 with no decimal places.
    int dType = 0;
    switch (fieldDesc.getDataType())
    {
      case 0:
        dType = VFieldInterface.CHAR;
        break;
      case 1:
        dType = VFieldInterface.DMY;
        break;
      case 2:
        dType = VFieldInterface.MDY;
        break;
      case 3:
        dType = VFieldInterface.YMD;
        break;
      case 4:
        dType = VFieldInterface.DIG;
        break;
      case 5:
        dType = 0;
        break;
      case 6:
        dType = fieldDesc.getNumberOfDecimalPlaces();
        break;
      case 7:
        dType = -fieldDesc.getNumberOfDecimalPlaces();
        break;
      default:
        break;
    }
    return dType;
  }

  private FormInfo createForm(FormSetBundleInfo formSetBundleInfo,
                              FormSetInfo formSetInfo,
                              VPlusForm vplusForm)
  {
    String formName = vplusForm.getFormName();
    // The form element is created inside the given set, named after the VPlus form.
    FormInfo formInfo = formSetInfo.createFormInfo(formName);

    // Get the document element for this new form.
    PropertyElementNode propertyElementNode = formInfo.getDocumentElement();

    // Add the form info
    propertyElementNode.setAttribute("id", "" + vplusForm.getFormNumber());
    propertyElementNode.setAttribute("lines", "" + vplusForm.getNumberOfLines());
    propertyElementNode.setAttribute("maxfieldnum", "" + vplusForm.getHighestFieldNumber());
    propertyElementNode.setAttribute("numfields", "" + vplusForm.getNumberOfFields());
    propertyElementNode.setAttribute("bufferlen", "" + vplusForm.getDataBufferLength());
    // The form's code bytes are stored as an uppercase hex string, two digits per byte.
    propertyElementNode.setAttribute("codebytes", bytesToHex(vplusForm.getCode()));
    propertyElementNode.setAttribute("initoffset", "" + vplusForm.getIndexIntoINITPhaseCodeRecord());
    propertyElementNode.setAttribute("fieldoffset", "" + vplusForm.getIndexIntoFIELDPhaseCodeRecord());
    propertyElementNode.setAttribute("finishoffset", "" + vplusForm.getIndexIntoFINISHPhaseCodeRecord());
    propertyElementNode.setAttribute("nextformname", vplusForm.getNextFormName());
    propertyElementNode.setAttribute("repeatcode", "" + vplusForm.getCurrentFormOptionNumber());
    propertyElementNode.setAttribute("freezecode", "" + vplusForm.getNextFormOptionNumber());

    // Add the form's pf key info.
    String[][] labels = vplusForm.getFunctionKeyLabels();
    int[] cpairs = vplusForm.getColorPairSelections();
    // Uses the same defaults and eight-key layout as the bundle's function keys.
    if (cpairs == null)
      cpairs = new int[8];
    if (labels != null)
    {
      // Add pf keys sub node.
      PropertyElementNode pfKeysElement = formInfo.createElement("pfkeys");

      String topText;
      String bottomText;
      PropertyElementNode pfKeyElement = null;

      // Loop through 8 keys.
      for (int i = 0; i < 8; i++)
      {
        topText = fromNL(labels[0][i]);
        bottomText = fromNL(labels[1][i]);
        // Create new pfKeyElement.
        pfKeyElement = formInfo.createElement("pfkey");
        pfKeyElement.setAttributes(
          new String[]{"id", "toptext", "bottomtext", "colorpair"},
          new String[]{"" + i, topText, bottomText, "" + cpairs[i]}
        );
        pfKeysElement.appendChild(pfKeyElement);
      }
      propertyElementNode.appendChild(pfKeysElement);
    }

    // Add the form's message info.
    PropertyElementNode messagesElement = null;
    PropertyElementNode messageElement = null;

    String[] messages;
    int[] messageNumbers;

    messageNumbers = vplusForm.getMessageNumbers();
    if (messageNumbers != null)
    {
      int len = messageNumbers.length;
      if (len > 0)
      {
        // Add messages sub node.
        messagesElement = formInfo.createElement("messages");

        // Loop through entries.
        messages = vplusForm.getMessages();
        for (int i = 0; i < len; i++)
        {
          // Create new messageElement.
          messageElement = formInfo.createElement("message");
          messageElement.setAttributes(
            new String[]{"id", "value"},
            new String[]{"" + messageNumbers[i], messages[i]}
          );
          messagesElement.appendChild(messageElement);
        }
        propertyElementNode.appendChild(messagesElement);
      }
    }

    // Get the VPlus Form description
    FieldDescription[] fDesc = vplusForm.getFieldDescriptions();

    // Get the form screen bytes
    byte[] screen = vplusForm.getScreen();

    // Let's render it.
    VPlusScreen renderer = new VPlusScreen();
    // The grid height is the largest line count of any form in the file, not this form's own
    // count; the width is fixed at 80.
    int rows = getMaxLinesInAnyForm();
    int columns = 80;
    boolean ignoreFieldBrackets = false;
    boolean combineLabelsWithSameAttr = true;
    // The screen bytes are widened to chars before parsing, with field brackets kept.
    renderer.parse(getStringFromByteArray(screen), columns, rows, ignoreFieldBrackets);

    // Get the resulting screen text content.
    char[][] screenData = renderer.getScreenData();
    char[][] screenEnhancements = renderer.getScreenEnhancements();

    // Start with blank record.
    String curString = "";
    char curChar = 0;

    // This is the one-based position of the next field description not yet matched. Descriptions
    // are matched strictly in array order, and only the next one is ever tested.
    int fieldOrder = 1;
    FieldDescription curFieldDesc;

    int r = 0;
    int c = 0;
    // Incremented exactly once per cell, including the combined-label shortcut, so it always
    // equals y * columns + x.
    int offset = 0;
    int lastType = 0;
    int type = 0;
    int flen = 0;
    char enh = 0;
    char lastEnh = 0;
    // Linear cell index where the current or next matched field starts. For example, row 2 at
    // column 10 gives 2 * 80 + 10 = 170.
    int fnum = 0;
    int lastFlen = 0;
    int x, y;
    int fx, fy;
    // Items on or below this row are reported one row lower.
    int wLine = getWindowLineNumber();

    PropertyElementNode labelsElement = formInfo.createElement("labels");
    PropertyElementNode labelElement = null;

    PropertyElementNode fieldsElement = formInfo.createElement("fields");
    PropertyElementNode fieldElement = null;

    // One extra pass at column 0 past the last row flushes the item still pending there.
    for (y = 0; y <= rows; y++)
    {
      // For y == rows, only x == 0 runs, which is the single flush pass.
      for (x = 0; x < columns && (y < rows || x == 0); x++)
      {
        // Retrieve the current character.
        curChar = ' ';
        try
        {
          // A cell outside the rendered grid reads as a space.
          curChar = screenData[y][x];
        }
        catch (Exception e)
        {
        }

        // Retrieve the current enhancement.
        lastEnh = enh;
        // A cell with enhancement 0 inherits the previous cell's value, and '@' resets it to none.
        // lastEnh therefore holds the effective enhancement of the previous cell.
        enh = 0;
        try
        {
          enh = screenEnhancements[y][x];
        }
        catch (Exception e)
        {
        }
        if (enh == 0)
          enh = lastEnh;
        if (enh == '@')
          enh = 0;

        // Determine type.
        if (y == rows)
        { // Past the last row: nothing new starts.
          type = 0;
        }
        else if (curChar != ' ')
        { // Found label...
          // Any non-space character counts as a label, even when it lies inside a field's span.
          type = 1;
        }
        else if (lastType == 2 &&
                 offset >= fnum &&
                 offset < (fnum + flen))
        { // Found field...
          type = 2;
        }
        else
        { // Found whitespace...
          // A blank cell becomes the start of a field only when it is exactly the start cell of
          // the next unmatched description, which is then consumed.
          type = 0;
          if (fDesc != null)
          {
            if ((fieldOrder - 1) < fDesc.length)
            {
              curFieldDesc = fDesc[fieldOrder - 1];
              if (curFieldDesc != null)
              {
                fx = curFieldDesc.getColumnOffset();
                fy = curFieldDesc.getRowOffset();
                fnum = (fy * columns) + fx;
                if (offset == fnum)
                {
                  // Found field, using fnum, get its data.
                  lastFlen = flen;
                  flen = curFieldDesc.getLength();
                  fieldOrder++;
                  // Trick it to type=2.
                  type = 2;
                }
              }
            }
          }
        }

        // Determine if we can combine labels with the same enhancement.
        boolean lastWasACombinedLabel = false;
        // Within a row, cells following a label, spaces included, join it while the enhancement
        // stays the same and no field starts. Labels never span rows because x == 0 is excluded.
        if ((x != 0) && combineLabelsWithSameAttr && (lastType == 1) && (type != 2))
        { // We were in a row of labels, now we have something.
          if (enh == lastEnh)
          { // We are on the same enh, so combine and move on. No special processing.
            curString += curChar;
            offset++;
            continue;
          }
          else
            lastWasACombinedLabel = true;
        }

        // A pending item is flushed when the type changes, when a row starts, when a new field
        // begins right after another, or when a label's enhancement changes.
        if (lastType != type || x == 0 || (type == 2 && offset == fnum) || lastWasACombinedLabel)
        {
          // [Type] change.  Create previous form item.
          if (lastType != 0)
          {
            // The label is written with the previous cell's enhancement, which is the label's own
            // enhancement.
            if (lastType == 1)
            {
              int locationX = c;
              int locationY = r;
              if (wLine >= 0)
              {
                // For example, with wLine 23, an item on row 23 is reported on row 24.
                if (r >= wLine)
                  locationY++;
              }
              labelElement = formInfo.createElement("label");
              labelElement.setAttributes(
                new String[]{"value", "column", "row", "enh"},
                new String[]{fromNL(curString), "" + locationX, "" + locationY, getEnhancementString(lastEnh)}
              );
              labelsElement.appendChild(labelElement);
              if (isTrace)
                trace("Added label '" + curString + "' at (" + locationX + ", " + locationY + ")");
            }
            else
            {
              // If the current cell is not a field, the item that just ended is description
              // fieldOrder - 1. If a new field starts directly after it, fieldOrder has already
              // advanced for that new field, so the ended one is fieldOrder - 2; for adjacent
              // fields 1 and 2, 3 - 2 = 1.
              int index = 2;
              if (isTrace)
                trace("lastFlen=" + lastFlen + ", flen=" + flen);
              if (type != lastType)
              {
                lastFlen = flen;
                index = 1;
              }
              int order = fieldOrder - index;
              if (order < 1)
                order = 1;
              // fDesc cannot be null here, because a field item only arises after a description
              // from it has been matched.
              curFieldDesc = fDesc[order - 1];
              int locationX = c;
              int locationY = r;
              if (wLine >= 0)
              {
                if (r >= wLine)
                  locationY++;
              }
              String value = fromNL(curFieldDesc.getInitialValue());
              fieldElement = formInfo.createElement("field");
              // "brackets" is true when the bracket code is 0, and "displaylen" is the saved
              // length rather than the description's buffer length.
              fieldElement.setAttributes(
                new String[]{"id", "name", "value", "order", "bufferpos", "bufferlen", "displaylen", "enh", "row", "column", "brackets", "type", "datatype", "decimalplaces", "securityenh", "color"},
                new String[]{"" + curFieldDesc.getFieldNumber(), curFieldDesc.getName(), value, "" + order, "" + curFieldDesc.getDataBufferPos(), "" + curFieldDesc.getLength(), "" + lastFlen, getEnhancementString(lastEnh), "" + locationY, "" + locationX, "" + (curFieldDesc.getBracketCode() == 0), "" + curFieldDesc.getFieldType(), "" + getDatatype(curFieldDesc), "" + curFieldDesc.getNumberOfDecimalPlaces(), "" + curFieldDesc.getSecurityEnhancement(), "" + curFieldDesc.getColor()}
              );
              fieldsElement.appendChild(fieldElement);
              if (isTrace)
                trace("Added field '" + curFieldDesc.getName() + "' at (" + locationX + ", " + locationY + ")");
            }
          }
          // Set informational flags for the next item.  Only change values if the new item is not whitespace.
          if (type != 0)
          {
            c = x;
            r = y;
          }
          // Set informational flag for the next pass through the loop.
          lastType = type;

          // Reset for next characters.
          curString = "";
        }
        curString += curChar;
        offset++;
      }
    }
    // Both elements are appended even when they are empty.
    propertyElementNode.appendChild(labelsElement);
    propertyElementNode.appendChild(fieldsElement);
    return formInfo;
  }

  @Override
  public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int id)
  {
    // Tries the set's existing form first; otherwise it finds the VPlus set by the set's name and
    // then the form by id.
    FormInfo formInfo = formSetInfo.getFormInfo(id);
    if (formInfo != null)
      return formInfo;
    String formSetName = formSetInfo.getName();
    VPlusFormSet vplusFormSet = getVPlusFormSet(formSetName);
    if (vplusFormSet == null)
    {
      if (isTrace)
        trace("Could not load vplus form set '" + formSetName + "'");
      return null;
    }
    VPlusForm vplusForm = vplusFormSet.getVPlusForm(id);
    if (vplusForm == null)
    {
      if (isTrace)
        trace("Could not load vplus form set '" + formSetName + "'");
      return null;
    }
    return createForm(formSetBundleInfo,
                      formSetInfo,
                      vplusForm);
  }

  @Override
  public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName)
  {
    FormInfo formInfo = formSetInfo.getFormInfo(formName);
    if (formInfo != null)
      return formInfo;
    String formSetName = formSetInfo.getName();
    VPlusFormSet vplusFormSet = getVPlusFormSet(formSetName);
    if (vplusFormSet == null)
    {
      if (isTrace)
        trace("Could not load vplus form set '" + formSetName + "'");
      return null;
    }
    // Same as above, but the form is looked up by name.
    VPlusForm vplusForm = vplusFormSet.getVPlusForm(formName);
    if (vplusForm == null)
    {
      if (isTrace)
        trace("Could not load vplus form set '" + formSetName + "'");
      return null;
    }
    return createForm(formSetBundleInfo,
                      formSetInfo,
                      vplusForm);
  }

  @Override
  public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer)
  {
    // No partition information is produced from a forms file.
    return null;
  }

  @Override
  public void close()
  {
    // Closes the reader that was shared with every form set.
    reader.close();
  }

}
