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
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormReader;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VPlusScreen;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the PresentationFile for VPlus forms files.
 *
 */
public class VPlusFormsFile implements PresentationFile {
    
    private String filename;
    private VFormReader reader;
    private KVFormRecord kRecord;
    private NVFormRecord nRecord;
    private PVFormRecord pRecord;
    private HashMap<String, VPlusFormSet> formSets;
    private String[] terminalNames;
    private boolean isTrace;
    
    /**
     * Create a VPlusFormFile on the underlying file specified.
     *
     * @param filename the file to read.
     *
     * @exception IOException if an error occurs.
     *
     */
    public VPlusFormsFile(final String filename) throws IOException {
        this(filename, false);
    }
    
    /**
     * Create a VPlusFormFile on the underlying file specified.
     *
     * @param filename the file to read.
     * @param isTrace true to enable tracing otherwise false.
     *
     * @exception IOException if an error occurs.
     *
     */
    public VPlusFormsFile(final String filename, boolean isTrace) throws IOException {
        // Attempt to open and read the file.  Let exceptions pass up to the caller.
        this.reader = new VFormReader(filename);
        // Traces before isTrace is stored, so this uses the argument rather than the field.
        if (isTrace) {
            trace("Found file, now getting contents...");
        }
        this.filename = filename;
        this.isTrace = isTrace;
        try {
            this.kRecord = reader.loadKRecord();
            this.nRecord = reader.loadNRecord();
            // Constructor fields are set before loading, so a failure during loading leaves the
            // reader open and propagates the IOException.
            this.pRecord = reader.loadPRecord("");
            formSets = getVPlusFormSets(reader);
        } finally {
            if (isTrace) {
                trace("Done.");
            }
        }
    }
    
    /**
     * Write an exception to standard out.
     *
     * @param e an exception.
     */
    private static final void trace(final Exception e) {
        trace("An exception occurred, e=");
        e.printStackTrace(System.out);
    }
    
    /**
     * Write a string to tracing.
     *
     * @param string a string containing the message to trace.
     */
    private static final void trace(final String string) {
        // Trace output goes to standard error, while stack traces from trace(Exception) go to
        // standard out.
        System.err.println("VPlusFormsFile: " + string);
    }
    
    /**
     * Get all the VPlus FormSets (indexed by name) for the given VFormReader.
     *
     * @param reader a VFormReader representing the forms file.
     *
     * @return a HashMap containing the forms sets for the given reader indexed by name; empty if
     * no terminal names are available.
     *
     * @exception IOException if an error occurs.
     */
    private HashMap<String, VPlusFormSet> getVPlusFormSets(final VFormReader reader) throws IOException {
        HashMap<String, VPlusFormSet> formSets = new HashMap<String, VPlusFormSet>();
        // Kept in a field for getTerminalNames; when the reader gives null, the map stays empty.
        terminalNames = reader.getAllLRecordTerminalNames();
        if (terminalNames != null) {
            int numTerminalNames = terminalNames.length;
            for (int f = 0; f < numTerminalNames; f++) {
                String terminalName = terminalNames[f];
                // A repeated terminal name replaces the earlier form set with the same key.
                VPlusFormSet formSet = new VPlusFormSet(reader, terminalName);
                formSets.put(terminalName, formSet);
            }
        }
        return formSets;
    }
    
    /**
     * Convert the given string from the native language of the forms file.
     *
     * @param string the string to convert.
     *
     * @return a String containing the converted string.
     */
    private String fromNL(final String string) {
        // A negative language ID in the K record falls back to language 1.
        int formLanguageId = getFormsFileLanguageId();
        if (formLanguageId < 0) {
            // default language ID
            formLanguageId = 1;
        }
        return MPENativeLanguageSupport.fromNativeLanguage(formLanguageId, string);
    }
    
    /**
     * Get a String instance from the specified byte array (raw bytes).
     *
     * @param buffer a byte array.
     *
     * @return an instance of a String containing the raw bytes in the form of a String, or null if
     * the buffer is null.
     */
    private String getStringFromByteArray(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        return getStringFromByteArray(buffer, 0, buffer.length);
    }
    
    /**
     * Get a specific length of text from the specified byte array starting a the specific offset,
     * returning a String instance containing the raw bytes in the form of a String.
     *
     * @param buffer a byte array.
     * @param offset the starting offset.
     * @param length the length of the string.
     *
     * @return an instance of a String containing the raw bytes in the form of a String, or null if
     * the buffer is null.
     */
    private String getStringFromByteArray(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return null;
        }
        // Note: could use new String(buffer, offset, length) but at this level we don't care about
        // encodings.
        // We will create and return our own String.
        StringBuffer stringBuffer = new StringBuffer();
        // Each byte is sign-extended to a char, so bytes of 0x80 and above become chars from
        // U+FF80 to U+FFFF; callers that convert further must expect this. Throws if offset +
        // length runs past the buffer.
        for (int i = offset; i < offset + length; i++) {
            stringBuffer.append((char)buffer[i]);
        }
        return stringBuffer.toString();
    }
    
    /**
     * Get the names of the terminals for which forms can be displayed.  These names correspond to
     * the number of internal forms sets (if any) in the forms file.
     *
     * @return an array of Strings containing the terminal names, or null if no terminal names are
     * available.
     */
    public String[] getTerminalNames() {
        return terminalNames;
    }
    
    /**
     * Get the character used to enhance fields in error.
     *
     * @return a char containing the error enhancement character.
     */
    public char getErrorEnhancementChar() {
        return kRecord.getErrorEnhancementChar();
    }
    
    /**
     * Get the number of fields to save.  This is the same as the number of SaveFieldDescription
     * instances to use for containing a SaveFieldDescription instance for each save field.
     *
     * @return an int containing the number of fields to save.
     */
    public int getNumSaveFields() {
        return kRecord.getNumSaveFields();
    }
    
    /**
     * Get the largest number of fields on any single form defined in the forms file.
     *
     * @return an integer containing the maximum number of fields.
     */
    public int getMaxFields() {
        return kRecord.getMaxFields();
    }
    
    /**
     * Get the largest number that any field can have.  These are the `n' numbers in the descriptors
     * records such as `(n'A)'.
     *
     * @return an integer containing the largest number for any field.
     */
    public int getMaxFieldNumber() {
        return kRecord.getMaxFieldNumber();
    }
    
    /**
     * Get the number of the line reserved for the window line.  If there is no window line, this
     * number is negative.
     *
     * @return an int containing the window line number.
     */
    public int getWindowLineNumber() {
        return kRecord.getWindowLineNumber();
    }
    
    /**
     * Get the name of the form which is to be used as the head form, which is the first form
     * displayed.
     *
     * @return a String containing the head form name.
     */
    public String getHeadFormName() {
        return kRecord.getHeadFormName();
    }
    
    /**
     * Get the largest form length (in bytes) for any form defined in the forms file.
     *
     * @return an int containing the largest form length.
     */
    public int getLargestFormLength() {
        return kRecord.getLargestFormLength();
    }
    
    /**
     * Get the largest number of data buffer characters required for any form.
     *
     * @return an int containing the length (in bytes).
     */
    public int getLargestDataBufferLength() {
        return kRecord.getLargestDataBufferLength();
    }
    
    /**
     * Get the length of the returned last-entry "buffer" that is returned.  This field gives the
     * largest entry in characters that can be made for any unprotected field.
     *
     * @return an int containing the length of the input buffer.
     */
    public int getLargestInputBufferLength() {
        return kRecord.getLargestInputBufferLength();
    }
    
    /**
     * Get the number of bytes in the always-saved-fields data buffer.
     *
     * @return an int containing the number of bytes of the save-fields strings data buffer.
     */
    public int getSaveFieldBufferLength() {
        return kRecord.getSaveFieldBufferLength();
    }
    
    /**
     * Get the "calendar version" used in creating the forms file.
     *
     * @return an int containing the version calendar.
     */
    public int getVersionCalendar() {
        return kRecord.getVersionCalendar();
    }
    
    /**
     * Get the "clock version" used in creating the forms file.
     *
     * @return an int containing the clock version.
     */
    public int getVersionClock() {
        return kRecord.getVersionClock();
    }
    
    /**
     * Get the character used to enhance the window line in all the Block Mode Forms in the forms
     * file.
     *
     * @return a char containing the enhancement character of the window line.
     */
    public char getWindowEnhancementChar() {
        return kRecord.getWindowEnhancementChar();
    }
    
    /**
     * Get the number of function key labels.
     *
     * @return an int containing the number of function key labels.
     */
    public int getNumberOfFunctionKeyLabels() {
        return kRecord.getNumberOfFunctionKeyLabels();
    }
    
    /**
     * Return the largest number of lines from all the forms in the forms file.
     *
     * @return an int containing the maximum number of lines of any form in the forms file.
     */
    public int getMaxLinesInAnyForm() {
        return kRecord.getMaxLinesInAnyForm();
    }
    
    /**
     * Return the number of forms in the forms file.
     *
     * @return an int containing the number of forms.
     */
    public int getNumberOfForms() {
        return kRecord.getNumberOfForms();
    }
    
    /**
     * Return the language ID that was used in the creation of the forms file.
     *
     * @return an int containing the language ID of the forms file.
     *
     * @see MPENativeLanguageSupport
     */
    public int getFormsFileLanguageId() {
        return kRecord.getFormsFileLanguageID();
    }
    
    /**
     * Return the forms file version.
     *
     * @return an int containing the forms file version.
     */
    public int getFormsFileVersion() {
        return kRecord.getFormsFileVersion();
    }
    
    /**
     * Get the SaveFieldDescriptions (for each field to save) defined for the Save Area for all the
     * forms in this forms file.
     *
     * @return an array of SaveFieldDescription instances, or null if none.
     *
     * @see #getSaveFieldBufferLength
     */
    public SaveFieldDescription[] getSaveFieldDescriptions() {
        return kRecord.getSaveFieldDescriptions();
    }
    
    /**
     * Get the raw bytes of the whole data buffer for all the forms sets in this forms file.  This
     * is the concatenation of all the bytes of all the save fields for all the forms sets.  The
     * buffer returned here is of size got from the @method getSaveFieldBufferLength().
     *
     * @return the raw bytes of the data save field buffer, or null if not available.
     *
     * @see #getSaveFieldBufferLength
     * @see #getSaveFieldDescriptions
     */
    public byte[] getSaveFieldBuffer() {
        return kRecord.getSaveFieldBuffer();
    }
    
    /**
     * Get the save field names defined for all the forms in this forms file.
     *
     * @return an array of Strings containing the save field names, or null if not available.
     */
    public String[] getSaveFieldNames() {
        if (nRecord == null) {
            return null;
        }
        return nRecord.getSaveFieldNames();
    }
    
    /**
     * Get the labels for the function keys (PFKeys) given their on-the-form locations. This method
     * will retrieve from the 'P' record.
     *
     * @return an array of String two-dimensional arrays containing the top and bottom text for the
     * function keys, or null if this information was not available.
     */
    public String[][] getFunctionKeyLabels() {
        if (pRecord == null) {
            return (String[][])null;
        }
        return pRecord.getFunctionKeyLabels();
    }
    
    /**
     * Get the current color selections for function keys 1 to 8 (the last color pair selected).
     *
     * @return an array of integers containing the color pair selections, or null if this
     * information was not available.
     */
    public int[] getColorPairSelections() {
        if (pRecord == null) {
            return null;
        }
        return pRecord.getColorPairSelections();
    }
    
    /**
     * Get the VPlusFormSet having the specified name.
     *
     * @param setName the name of the form set, or null for the first form set.
     *
     * @return a VPlusFormSet instance, or null if not defined for this name.
     */
    public VPlusFormSet getVPlusFormSet(String setName) {
        if (setName == null) {
            // A null name means index 0; on an empty map this returns null.
            return getVPlusFormSet(0); // return the default
        }
        return formSets.get(setName);
    }
    
    /**
     * Get the VPlusFormSet having the specified index (number).
     *
     * @param setNumber the number of the form set, 
     * between 0 and the number of form sets minus one.
     *
     * @return a VPlusFormSet instance, or null if not defined for this index.
     */
    public VPlusFormSet getVPlusFormSet(int setNumber) {
        if (setNumber < 0 || setNumber >= formSets.size()) {
            return null;
        }
        // The index follows HashMap iteration order, not the order of terminal names in the file,
        // so index 0 is not necessarily the first terminal; each call copies all values to an
        // array.
        return (VPlusFormSet)formSets.values().toArray()[setNumber];
    }
    
    /**
     * Get an Iterator that can be used to iterate through the VPlusFormSet instances.
     *
     * @return an Iterator over the VPlusFormSet instances.
     *
     * @see #getVPlusFormSet
     */
    public Iterator<VPlusFormSet> getVPlusFormSets() {
        return formSets.values().iterator();
    }
    
    //**********************************************************************************************
    // PresentationFile
    //**********************************************************************************************
    
    @Override
    public FormSetBundleInfo getFormSetBundleInfo
    (final FormSetBundleInfoProducer formSetBundleInfoProducer) {
        FormSetBundleInfo formSetBundle = null;
        try {
            // A saved bundle takes precedence; only when reading it fails or returns null is a new
            // bundle built from the K, N and P records.
            formSetBundle = formSetBundleInfoProducer.readFormSetBundleInfo(filename);
        } catch (IOException e) {
            // Couldn't read the formsets for our file (maybe it wasn't saved)
        }
        if (formSetBundle != null) {
            return formSetBundle;
        }
        formSetBundle = formSetBundleInfoProducer.createFormSetBundleInfo(filename);
        PropertyElementNode documentElement = formSetBundle.getDocumentElement();
        documentElement.setAttribute("langid", "" + getFormsFileLanguageId());
        documentElement.setAttribute("version", "" + getFormsFileVersion());
        documentElement.setAttribute("statusline", "" + getWindowLineNumber());
        documentElement.setAttribute("windowenh", "" + getWindowEnhancementChar());
        documentElement.setAttribute("errorenh", "" + getErrorEnhancementChar());
        documentElement.setAttribute("numforms", "" + getNumberOfForms());
        documentElement.setAttribute("maxfieldnum", "" + getMaxFieldNumber());
        documentElement.setAttribute("largestdatabufferlen", "" + getLargestDataBufferLength());
        SaveFieldDescription[] saveFieldDescriptions = getSaveFieldDescriptions();
        if (saveFieldDescriptions != null) {
            byte[] saveFieldBuffer = getSaveFieldBuffer();
            String[] saveFieldNames = getSaveFieldNames();
            // Names are indexed in step with the descriptions, so the N record must list at least
            // as many names as there are save field descriptions.
            if (saveFieldNames != null) {
                int numSaveFieldDescriptions = saveFieldDescriptions.length;
                if (numSaveFieldDescriptions > 0) {
                    PropertyElementNode savefieldsElement =
                        formSetBundle.createElement("savefields");
                    for (int s = 0; s < numSaveFieldDescriptions; s++) {
                        String fieldData = "";
                        SaveFieldDescription description = saveFieldDescriptions[s];
                        // Save fields with edit flag bit 0 set get an empty value; any failure
                        // converting the value, such as a bad range, also leaves it empty.
                        if ((description.getEditFlags() & 1) == 0) {
                            try {
                                fieldData =
                                    fromNL(getStringFromByteArray(saveFieldBuffer,
                                                                  description.getBufferPosition(),
                                                                  description.getLength()));
                            } catch (Exception ignore) {
                            }
                        }
                        PropertyElementNode savefieldElement =
                            formSetBundle.createElement("savefield");
                        String[] attrNames =
                        { "name", "value", "datatype", "decimalplaces", "editflags", "bufferlen",
                                "bufferpos" };
                        String[] attrValues =
                        { saveFieldNames[s], fieldData, "" + description.getDataType(),
                                "" + description.getNumberOfDecimalPlaces(),
                                "" + description.getEditFlags(), "" + description.getLength(),
                                "" + description.getBufferPosition() };
                        savefieldElement.setAttributes(attrNames, attrValues);
                        savefieldsElement.appendChild(savefieldElement);
                    }
                    formSetBundle.appendChild(savefieldsElement);
                }
            }
        }
        String[][] pfKeyButtons = getFunctionKeyLabels();
        int[] colorPairSelections = getColorPairSelections();
        if (colorPairSelections == null) {
            // Missing color selections default to pair 0 for all eight keys.
            colorPairSelections = new int[8];
        }
        if (pfKeyButtons != null) {
            PropertyElementNode pfkeysElement = formSetBundle.createElement("pfkeys");
            // Always exactly eight keys; the label array must have top texts in row 0 and bottom
            // texts in row 1, each with at least eight entries.
            for (int i = 0; i < 8; i++) {
                String topLabel = fromNL(pfKeyButtons[0][i]);
                String bottomLabel = fromNL(pfKeyButtons[1][i]);
                PropertyElementNode pfkeyElement = formSetBundle.createElement("pfkey");
                String[] attrNames = { "id", "toptext", "bottomtext", "colorpair" };
                String[] attrValues =
                { "" + i, topLabel, bottomLabel, "" + colorPairSelections[i] };
                pfkeyElement.setAttributes(attrNames, attrValues);
                pfkeysElement.appendChild(pfkeyElement);
            }
            formSetBundle.appendChild(pfkeysElement);
        }
        return formSetBundle;
    }
    
    private FormSetInfo createFormSet
    (final FormSetBundleInfo formSetBundle, final VPlusFormSet formSet) {
        String setName = formSet.getTerminalName();
        FormSetInfo formSetInfo = formSetBundle.createFormSetInfo(setName);
        return formSetInfo;
    }
    
    @Override
    public FormSetInfo getFormSetInfo(final FormSetBundleInfo formSetBundle, final int formSetIndex) {
        // A form set already held in the bundle is returned as is; only otherwise is a new one
        // created from the VPlus form set.
        FormSetInfo formSetInfo = formSetBundle.getFormSetInfo(formSetIndex);
        if (formSetInfo != null) {
            return formSetInfo;
        }
        VPlusFormSet formSet = getVPlusFormSet(formSetIndex);
        if (formSet == null) {
            if (isTrace) {
                trace("Could not load vplus form set '" + formSetIndex + "'");
            }
            return null;
        }
        return createFormSet(formSetBundle, formSet);
    }
    
    @Override
    public FormSetInfo getFormSetInfo(final FormSetBundleInfo formSetBundle, final String formSetName) {
        FormSetInfo formSetInfo = formSetBundle.getFormSetInfo(formSetName);
        if (formSetInfo != null) {
            return formSetInfo;
        }
        VPlusFormSet formSet = getVPlusFormSet(formSetName);
        if (formSet == null) {
            if (isTrace) {
                trace("Could not load vplus form set '" + formSetName + "'");
            }
            return null;
        }
        return createFormSet(formSetBundle, formSet);
    }
    
    private static final String HEX_CODES = "0123456789ABCDEF";
    
    private String bytesToHex(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        int bufferLength = buffer.length;
        char highByte, lowByte;
        StringBuffer sb = new StringBuffer();
        for (int b = 0; b < bufferLength; b++) {
            // Masks with 0xff so that negative bytes give two hex digits, for example byte -1
            // gives "FF".
            int value = ((int)buffer[b]) & 0x00ff;
            int hi = value >> 4;
            int lo = value & 0x000f;
            highByte = HEX_CODES.charAt(hi);
            lowByte = HEX_CODES.charAt(lo);
            sb.append(highByte).append(lowByte);
        }
        return sb.toString();
    }
    
    private static boolean isHalfBright(char enhancement) {
        // 'S' (0x53) is excluded explicitly because it has the 0x40 bit and the low bits of
        // inverse and blinking set, so it would otherwise read as having those enhancements.
        return enhancement != 'S'
            && (enhancement & 0x48) == 0x48;
    }
    
    private static boolean isUnderline(char enhancement) {
        return enhancement != 'S'
            && (enhancement & 0x44) == 0x44;
    }
    
    private static boolean isInverse(char enhancement) {
        return enhancement != 'S'
            && (enhancement & 0x42) == 0x42;
    }
    
    private static boolean isBlinking(char enhancement) {
        return enhancement != 'S'
            && (enhancement & 0x41) == 0x41;
    }
    
    @SuppressWarnings("unused")
    private static boolean isSecure(char enhancement) {
        return (enhancement & 0x10) == 0x10;
    }
    
    /**
     * Letters are appended in the fixed order I, B, H, U; with none of them set the result is
     * "NONE", never an empty string.
     */
    private static String getEnhancementString(char enhancement) {
        String enhancementString = "";
        if (isInverse(enhancement)) {
            enhancementString += "I";
        }
        if (isBlinking(enhancement)) {
            enhancementString += "B";
        }
        if (isHalfBright(enhancement)) {
            enhancementString += "H";
        }
        if (isUnderline(enhancement)) {
            enhancementString += "U";
        }
        if (enhancementString.length() == 0) {
            return "NONE";
        }
        return enhancementString;
    }

    /**
     * Map the VPlus data type of a field to the data type code used in the form info; decimal
     * types map to their (signed) number of decimal places.
     */
    private static int getDatatype(FieldDescription fieldDescription) {
        int dataType;
        switch (fieldDescription.getDataType()) {
        case 0:
            dataType = 65536;
            break;
        case 1:
            dataType = 65538;
            break;
        case 2:
            dataType = 65539;
            break;
        case 3:
            dataType = 65540;
            break;
        case 4:
            dataType = 65537;
            break;
        case 5:
            dataType = 0;
            break;
        case 6:
            dataType = fieldDescription.getNumberOfDecimalPlaces();
            break;
        case 7:
            dataType = -fieldDescription.getNumberOfDecimalPlaces();
            break;
        default:
            dataType = 0;
        }
        return dataType;
    }

    private FormInfo createForm(final FormSetBundleInfo formSetBundle,
                                final FormSetInfo formSetInfo,
                                final VPlusForm vPlusForm) {
        String formName = vPlusForm.getFormName();
        
        FormInfo formInfo = formSetInfo.createFormInfo(formName);
        PropertyElementNode documentElement = formInfo.getDocumentElement();
        
        documentElement.setAttribute("id", "" + vPlusForm.getFormNumber());
        documentElement.setAttribute("lines", "" + vPlusForm.getNumberOfLines());
        documentElement.setAttribute("maxfieldnum", "" + vPlusForm.getHighestFieldNumber());
        documentElement.setAttribute("numfields", "" + vPlusForm.getNumberOfFields());
        documentElement.setAttribute("bufferlen", "" + vPlusForm.getDataBufferLength());
        documentElement.setAttribute("codebytes", bytesToHex(vPlusForm.getCode()));
        documentElement.setAttribute("initoffset",
                                     "" + vPlusForm.getIndexIntoINITPhaseCodeRecord());
        documentElement.setAttribute("fieldoffset", "" + vPlusForm.getIndexIntoFIELDPhaseCodeRecord());
        documentElement.setAttribute("finishoffset",
                                     "" + vPlusForm.getIndexIntoFINISHPhaseCodeRecord());
        documentElement.setAttribute("nextformname", vPlusForm.getNextFormName());
        documentElement.setAttribute("repeatcode", "" + vPlusForm.getCurrentFormOptionNumber());
        documentElement.setAttribute("freezecode", "" + vPlusForm.getNextFormOptionNumber());
        
        String[][] pfKeyButtons = vPlusForm.getFunctionKeyLabels();
        int[] colorPairSelections = vPlusForm.getColorPairSelections();
        if (colorPairSelections == null) {
            // Missing color selections default to pair 0 for all eight keys.
            colorPairSelections = new int[8];
        }
        if (pfKeyButtons != null) {
            PropertyElementNode pfkeysElement = formInfo.createElement("pfkeys");
            for (int i = 0; i < 8; i++) {
                String topLabel = fromNL(pfKeyButtons[0][i]);
                String bottomLabel = fromNL(pfKeyButtons[1][i]);
                PropertyElementNode pfkeyElement = formInfo.createElement("pfkey");
                String[] attrNames = { "id", "toptext", "bottomtext", "colorpair" };
                String[] attrValues =
                { "" + i, topLabel, bottomLabel, "" + colorPairSelections[i] };
                pfkeyElement.setAttributes(attrNames, attrValues);
                pfkeysElement.appendChild(pfkeyElement);
            }
            formInfo.appendChild(pfkeysElement);
        }
        int[] messageNumbers = vPlusForm.getMessageNumbers();
        if (messageNumbers != null) {
            int numMessages = messageNumbers.length;
            if (numMessages > 0) {
                PropertyElementNode messagesElement = formInfo.createElement("messages");
                String[] messages = vPlusForm.getMessages();
                // Messages are paired by position with their numbers, so the message array must be
                // at least as long as the number array.
                for (int m = 0; m < numMessages; m++) {
                    PropertyElementNode messageElement = formInfo.createElement("message");
                    messageElement.setAttributes(new String[] { "id", "value" },
                                                 new String[] { "" + messageNumbers[m],
                                                                messages[m] });
                    messagesElement.appendChild(messageElement);
                }
                formInfo.appendChild(messagesElement);
            }
        }
        FieldDescription[] fieldDescriptions = vPlusForm.getFieldDescriptions();
        
        byte[] screen = vPlusForm.getScreen();
        VPlusScreen vScreen = new VPlusScreen();
        // Every form is laid out on as many lines as the tallest form in the file, at a fixed
        // width of 80 columns.
        int numLines = getMaxLinesInAnyForm();
        int numCols = 80;
        // The screen bytes are widened one to one into chars, without charset decoding; native
        // language conversion happens later in fromNL.
        vScreen.parse(getStringFromByteArray(screen), numCols, numLines, false);
        char[][] screenData = vScreen.getScreenData();
        char[][] screenEnh = vScreen.getScreenEnhancements();
        
        boolean mergeOn = true;
        String ltext = "";
        int lcol = 0;
        int lrow = 0;
        int lkind = 0;
        int lrval = 0; // length of the previous field (display length)
        int lflen = 0; // length of the current field
        char lenh = '\0';
        int posn = 0;
        int lar = 1;
        
        int row = 0;
        int col = 0;
        char ch = ' ';
        char enh = '\0';
        int kind = 0;
        int ch1off = 0;
        int col1 = 0;// Column for starting position of a field
        
        int windowLineNum = getWindowLineNumber();
        
        PropertyElementNode labelsElement = formInfo.createElement("labels");
        PropertyElementNode fieldsElement = formInfo.createElement("fields");
        
        // Scans every cell of an 80-column grid row by row, grouping runs into label (kind 1) or
        // field (kind 2) elements; posn is the linear cell index row * 80 + col, matched against
        // each field's start offset.
        // One extra pass at column 0 past the last row flushes the element still pending there.
        for (row = 0; row <= numLines; row++) {
            for (col = 0; col < numCols && (row < numLines || col == 0); col++) {
                // Get the character at this position
                ch = ' ';
                // Cells beyond the parsed screen data are treated as blanks instead of failing the
                // whole form.
                try {
                    ch = screenData[row][col];
                } catch (Exception e) {
                    // We can probably ignore this
                }
                lenh = enh;
                enh = '\0';
                try {
                    enh = screenEnh[row][col];
                } catch (Exception e) {
                    // We can probably ignore this
                }
                // No enhancement given here: keep the previous one
                if (enh == '\0') {
                    enh = lenh;
                }
                if (enh == '@') {
                    enh = '\0';
                }
                
                if (row == numLines) {
                    kind = 0; // past the last row: nothing new starts
                } else if (ch != ' ') {
                    kind = 1; // Not a blank
                } else if (lkind == 2 && posn >= ch1off && posn < ch1off + lflen) {
                    kind = 2; // blank but field
                } else {
                    kind = 0;
                    // Field descriptions are consumed strictly in order through lar (one-based),
                    // so the screen positions of the descriptions must ascend in the same order as
                    // the scan; a field whose start is skipped over is never matched again.
                    if (fieldDescriptions != null && lar - 1 < fieldDescriptions.length) {
                        FieldDescription fieldDescription = fieldDescriptions[lar - 1];
                        if (fieldDescription != null) {
                            col1 = fieldDescription.getColumnOffset();
                            // Example: a field at row 2, column 10 starts at cell 10 + 2 * 80 =
                            // 170.
                            ch1off = col1 + fieldDescription.getRowOffset() * numCols;
                            if (posn == ch1off) {
                                kind = 2; // Field starting here
                                // lrval keeps the previous field's length before lflen is
                                // replaced, and is written out as the finished field's
                                // "displaylen".
                                lrval = lflen;
                                lflen = fieldDescription.getLength();
                                lar++;
                            }
                        }
                    }
                }
                
                boolean change = false;
                // While a label is open, further non-field characters with the same enhancement
                // are appended and the loop continues without emitting; a change of enhancement
                // forces the label to be closed.
                if (col != 0 && mergeOn && lkind == 1 && kind != 2) {
                    if (enh == lenh) {
                        ltext = ltext + ch;
                        posn++;
                        continue;
                    }
                    change = true;
                }
                
                // A pending element is flushed when the kind changes, at the start of every row,
                // when a new field starts directly after another, or when the enhancement changes
                // inside a label; so no element ever spans two rows.
                if (lkind != kind || col == 0 || (kind == 2 && posn == ch1off) || change) {// handle completion
                    // of pending
                    // element
                    if (lkind != 0) {
                        if (lkind == 1) { // handle label
                            // Grab those attrs for the label
                            int labelCol = lcol;
                            int labelRow = lrow;
                            // Rows at or below the window line are shifted down by one so that the
                            // window line keeps its own row; a negative window line number means
                            // there is none and no shift is made.
                            if (windowLineNum >= 0 && lrow >= windowLineNum) {
                                labelRow++;
                            }
                            
                            PropertyElementNode labelElement =
                                formInfo.createElement("label");
                            String[] attrNames = { "value", "column", "row", "enh" };
                            String[] attrValues =
                            { fromNL(ltext), "" + labelCol, "" + labelRow,
                                    getEnhancementString(lenh) };
                            labelElement.setAttributes(attrNames, attrValues);
                            
                            labelsElement.appendChild(labelElement);
                            
                            if (isTrace) {
                                trace("Added label '" + ltext + "' at (" + labelCol + ", "
                                      + labelRow + ")");
                            }
                        } else {
                            // handle field
                            // Grab those attrs for the field
                            int lkd = 2;
                            if (isTrace) {
                                trace("lastFlen=" + lrval + ", flen=" + lflen);
                            }
                            // When the kind has changed, the field just ended is the one before
                            // the most recent lar increment, so the index steps back one less;
                            // when a field is followed directly by another, lar has already moved
                            // past the new one and steps back two.
                            if (kind != lkind) {
                                lrval = lflen;
                                lkd = 1;
                            }
                            // Clamped to 1 so the one-based index never reads before the first
                            // description.
                            int index = lar - lkd;
                            if (index < 1) {
                                index = 1;
                            }
                            FieldDescription desc = fieldDescriptions[index - 1];
                            
                            int fieldCol = lcol;
                            int fieldRow = lrow;
                            if (windowLineNum >= 0 && lrow >= windowLineNum) {
                                fieldRow++;
                            }
                            String fieldValue = fromNL(desc.getInitialValue());
                            PropertyElementNode fieldElement =
                                formInfo.createElement("field");
                            String[] attrNames =
                            { "id", "name", "value", "order", "bufferpos", "bufferlen",
                                    "displaylen", "enh", "row", "column", "brackets",
                                    "type", "datatype", "decimalplaces", "securityenh",
                                    "color" };
                            String[] attrValues =
                            { "" + desc.getFieldNumber(), desc.getName(), fieldValue,
                                    "" + (index), "" + desc.getDataBufferPos(),
                                    "" + desc.getLength(), "" + lrval,
                                    getEnhancementString(lenh), "" + fieldRow,
                                    "" + fieldCol, "" + (desc.getBracketCode() == 0),
                                    "" + desc.getFieldType(), "" + getDatatype(desc),
                                    "" + desc.getNumberOfDecimalPlaces(),
                                    "" + desc.getSecurityEnhancement(),
                                    "" + desc.getColor() };
                            fieldElement.setAttributes(attrNames, attrValues);
                            
                            fieldsElement.appendChild(fieldElement);
                            
                            if (isTrace) {
                                trace("Added field '" + desc.getName() + "' at ("
                                      + fieldCol + ", " + fieldRow + ")");
                            }
                        }
                    }
                    // Position is only recorded when entering a label or field; runs of plain
                    // blanks keep no position.
                    if (kind != 0) {
                        // going to a nonblank
                        lcol = col;
                        lrow = row;
                    }
                    lkind = kind;
                    ltext = "";
                }
                
                ltext = ltext + ch;
                posn++;
            }
        }
        formInfo.appendChild(labelsElement);
        formInfo.appendChild(fieldsElement);
        return formInfo;
    }
    
    @Override
    public FormInfo getFormInfo(final FormSetBundleInfo formSetBundle,
                                final FormSetInfo formSetInfo,
                                final int formIndex) {
        // A form already held in the form set is returned; otherwise it is built by the full
        // screen scan in createForm.
        FormInfo formInfo = formSetInfo.getFormInfo(formIndex);
        if (formInfo != null) {
            return formInfo;
        }
        String formSetName = formSetInfo.getName();
        VPlusFormSet vPlusFormSet = getVPlusFormSet(formSetName);
        if (vPlusFormSet == null) {
            if (isTrace) {
                trace("Could not load vplus form set '" + formSetName + "'");
            }
            return null;
        }
        VPlusForm vPlusForm = vPlusFormSet.getVPlusForm(formIndex);
        if (vPlusForm == null) {
            if (isTrace) {
                trace("Could not load vplus form set '" + formSetName + "'");
            }
            return null;
        }
        return createForm(formSetBundle, formSetInfo, vPlusForm);
    }
    
    @Override
    public FormInfo getFormInfo(final FormSetBundleInfo formSetBundle,
                                final FormSetInfo formSetInfo,
                                final String formName) {
        FormInfo formInfo = formSetInfo.getFormInfo(formName);
        if (formInfo != null) {
            return formInfo;
        }
        String formSetName = formSetInfo.getName();
        VPlusFormSet vPlusFormSet = getVPlusFormSet(formSetName);
        if (vPlusFormSet == null) {
            if (isTrace) {
                trace("Could not load vplus form set '" + formSetName + "'");
            }
            return null;
        }
        VPlusForm vPlusForm = vPlusFormSet.getVPlusForm(formName);
        if (vPlusForm == null) {
            if (isTrace) {
                trace("Could not load vplus form set '" + formSetName + "'");
            }
            return null;
        }
        return createForm(formSetBundle, formSetInfo, vPlusForm);
    }
    
    @Override
    public PartitionSetInfo getPartitionSetInfo
    (final PartitionSetInfoProducer partitionSetInfoProducer) {
        // This file type supplies no partition set, so this always returns null.
        return null;
    }
    
    @Override
    public void close() {
        reader.close();
    }
}
// End of VPlusFormsFile
