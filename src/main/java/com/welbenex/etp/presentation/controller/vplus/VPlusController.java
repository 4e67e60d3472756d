package com.welbenex.etp.presentation.controller.vplus;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.vplus.file.VPlusFormsFile;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldDescription;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FieldInfo;
import com.welbenex.etp.presentation.controller.vplus.file.reader.FormDataProcessor;
import com.welbenex.etp.presentation.controller.vplus.file.reader.ProcessingSpecs;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFieldInterface;
import com.welbenex.etp.presentation.controller.vplus.file.reader.VFormInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * VPlusController contains methods that emulate HP VPlus calls.<br>
 * <ul>
 *  <li> getCurrentForm
 *  <li> print
 *  <li> getFunctionKey(fkeynum)
 *  <li> setFunctionKey(fkeynum,fktext)
 *  <li> placeCursor
 *  <li> getNextFormName
 *  <li> getLastKey
 *  <li> turnOn
 *  <li> turnOff
 *  <li> openTerm
 *  <li> closeTerm
 *  <li> openForm
 *  <li> isOpen
 *  <li> closeForm
 *  <li> getWindowEnhancement
 *  <li> getDefaultFKLabel(fkeynum)
 *  <li> setDefaultFKLabel(fkeynum,fktext)
 *  <li> getDefaultFKColorPair(fkeynum)
 *  <li> setDefaultFKColorPair(fkeynum,fkcolor)
 *  <li> isInternational
 *  <li> setInternational(truefalse)
 *  <li> getLanguage
 *  <li> setLanguage(int lang)
 *  <li> setError
 *  <li> setCurrentErrorCode
 *  <li> getCurrentErrorCode
 *  <li> initializeForm
 *  <li> editForm
 *  <li> finishForm
 *  <li> getNextForm
 *  <li> changeField
 *  <li> showForm
 *  <li> placeCursorAtTopOfForm
 *  <li> readFields
 *  <li> getBuffer(arb)
 *  <li> setBuffer(arb,datastr)
 *  <li> getFieldInfo(numFI,flen,formname,FieldInfo)
 *  <li> getFormInfo(numFI,flen,FormInfo)
 *  <li> getFileInfo(numEntries,entryLength,formName)
 * </ul>
 */
public class VPlusController {

	/** VPlus current status */
	private final VPlusStatus vplusStatus = new VPlusStatus(0);

	/** tracing */
	private boolean isTrace;

	private FormPresenter formPresenter;

	/** forms filename without extension */
	private String formsFilenameNoExtension;

	/** forms file */
	private VPlusFormsFile formsFile;

	/** form bundle information */
	private FormSetBundleInfo formSetBundleInfo;

	/** forms information */
	private FormSetInfo formSetInfo;

	/** True if forms file is open, false otherwise. */
	private boolean isOpen = false;

	/** terminal name */
	private String termName;

	/** True if terminal is open, false otherwise. */
	private boolean termOpen = false;

	/** forms stack */
	private List<String> stackOfForms = new ArrayList<>();

	/** head form name */
	private String headFormName = "";

	/** current form */
	private VPlusControllerForm currentForm = null;

	/** current form name */
    private String currentFormName = null;

    private Vector<VPlusControllerFormField> saveFields = null;

    /** data processor */
    private FormDataProcessor formDataProcessor;

    /** last user key */
    private int lastKey=-1;

    /** False if the keyboard is unlocked, true if it is locked. */
    private boolean keyboardIsLocked = false;

	/** Default function key labels, each label is 16 characters long. */
	private String[] defaultFKLabels = new String[8];

	/** Default function key color pairs. */
	private int[] defaultFKColorPairs = new int[8];

	/**
	 * True if data contains non-a7 characters, False if data contains only
	 * a7 characters
	 */
	private boolean isInternational = false;

	/**
	 * Language.<br>
	 * 0=American English
	 */
	private int language;

	//
	// Global forms properties saved in FRM file.
	//

	/** Window enhancement for this form definition */
    private int windowEnh;

	/** Error enhancement character */
    private char errorEnh;

	/**
	 * Constructs the object using the given forms filename.  If the
	 * forms filename has an extension it will be stripped off.
	 * @param formPresenter the form presenter.
	 * @param formsFilename name of the forms file.
	 */
	public VPlusController(final FormPresenter formPresenter, final String formsFilename) {
		this(formPresenter, null, formsFilename, false);
	}

	/**
	 * Constructs the object using the given forms filename and
	 * terminal name.  If the forms filename has an extension
	 * it will be stripped off.
	 * @param formPresenter the form presenter.
	 * @param termName The terminal name.
	 * @param formsFilename name of the forms file.
	 */
	public VPlusController(final FormPresenter formPresenter,
	                       final String termName,
	                       final String formsFilename) {
		this(formPresenter, termName, formsFilename, false);
	}

	/**
	 * Constructs the object using the given forms filename.
	 * If the forms filename has an extension it will be stripped
	 * off.
	 * @param formPresenter the form presenter.
	 * @param formsFilename name of the forms file.
	 * @param trace true to enable tracing.
	 */
	public VPlusController(final FormPresenter formPresenter,
	                       final String formsFilename,
	                       final boolean trace) {
		this(formPresenter, null, formsFilename, trace);
	}

	/**
	 * Constructs the object using the given terminal name and
	 * forms filename.  If the forms filename has an extension
	 * it will be stripped off.
	 * @param formPresenter the form presenter.
	 * @param termName The terminal name.
	 * @param formsFilename name of the forms file.
	 * @param trace true to enable tracing.
	 */
	public VPlusController(final FormPresenter formPresenter,
	                       String termName,
	                       String formsFilename,
	                       final boolean trace) {
    	if (formsFilename != null) {
        	// The filename is cut at the first '.', not the last; a name without a dot is kept.
        	formsFilename = formsFilename.trim();
        	int i = formsFilename.indexOf('.');
        	formsFilenameNoExtension = i >= 0 ? formsFilename.substring(0, i) : formsFilename;
        }
		if (termName != null) {
	    	termName = termName.trim();
	    }
	    this.termName = termName;

	    this.formPresenter = formPresenter;

	    this.isTrace = trace;

	    // Initialize default function keys
	    for (int i = 0; i < 8; i++) {
	        // Every default label starts as 16 blanks, which is the 8-character top text plus the
	        // 8-character bottom text.
	        defaultFKLabels[i] = "                ";
	    }
	}

	private void trace(final Exception e) {
       	trace("An exception occurred, e=");
       	e.printStackTrace(System.err);
	}

	private void trace(final String text) {
    	System.err.println("VPlusController: "+text);
	}

	/**
	 * Pushes a form name onto the stack.  NOTE: If the stack
	 * already holds 8 form names, the last one is replaced
	 * by the given name.
	 */
	private void addFormToStack(String formName) {
		// Form names are cut to 15 characters throughout this class, and that stored length is
		// always 15.
		if ((formName != null) && (formName.length() > 15)) {
			formName = formName.substring(0,15);
		}
		// The stack holds at most 8 names. When it is full, the top entry is overwritten instead
		// of growing the stack, so the oldest 7 are kept.
		if (stackOfForms.size() == 8) {
			stackOfForms.set(7, formName);
		}
		else {
		    stackOfForms.add(formName);
		}
	}

	/**
	 * Returns the head form name.
	 * @return head form name.
	 */
	private String getHeadFormName() {
    	if (isTrace()) {
        	trace("getHeadFormName() => '"+headFormName+"'");
        }
		return headFormName;
	}

	/**
	 * Sets the head form name.
	 * @param formName The name of the form.
	 */
	private void setHeadFormName(String formName) {
		if ((formName != null) && (formName.length() > 15)) {
	    	formName = formName.substring(0,15);
	    }
	    if (isTrace()) {
	        trace("setHeadFormName('"+formName+"')");
	    }
	    headFormName = formName;
	}

	/**
	 * Returns a form based on the given form number.
	 * @param formNumber The form number.
	 * @return The form component.
	 */
	private VPlusControllerForm getForm(final int formNumber) {
		return loadForm(formsFilenameNoExtension, null, formNumber);
	}

	/**
	 * Returns a form based on the given form name.
	 * @param formName The form name.
	 * @return The form component.
	 */
	private VPlusControllerForm getForm(String formName) {
		// Names are cut to 15 characters before matching. A null name passes this check but throws
		// on the startsWith call that follows.
		if ((formName != null) && (formName.length() > 15)) {
			formName = formName.substring(0, 15);
		}

		// If $END, then give up and return null
		if (formName.startsWith("$END")) {
			return null;
		}

		// if $HEAD, then return the head form
	    if (formName.startsWith("$HEAD")) {
	    	return loadForm(formsFilenameNoExtension, headFormName, -1);
	    }

	    // If $REFRESH, then return the current form
	    if (formName.startsWith("$REFRESH")) {
	    	return currentForm;
	    }

	    // If $RETURN, then return the form at the top of the stack
	    if (formName.startsWith("$RETURN")) {
	    	// If the current form is the head form, $RETURN stays on it and leaves the stack
	    	// untouched.
	    	if ((headFormName != null) && (currentForm != null)) {
            	if (headFormName.equals(currentForm.getFormName())) {
                	return currentForm;
                }
            }
	        int n = this.stackOfForms.size();
	        // The stack is popped from the top. Entries equal to the current form name are
	        // discarded, so $RETURN never comes back to the form already shown. When the stack
	        // runs out, the head form is used.
	        while (n >= 1) {
	        	String s = this.stackOfForms.get(n-1);
	        	this.stackOfForms.remove(n-1);
	        	n--;
	        	if ((currentForm == null) ||
                	(!s.equals(currentForm.getFormName()))) {
	            	return loadForm(formsFilenameNoExtension, s, -1);
                }
            }
	        return loadForm(formsFilenameNoExtension, headFormName, -1);
	    }

	    return loadForm(formsFilenameNoExtension, formName, -1);
	}

	private void setShort(final char[] data, final int offset, final short value) {
		data[offset  ] = (char) ((value >> 8) & 0xff);
		data[offset+1] = (char) ((value     ) & 0xff);
	}

	private void setInt(final char[] data, final int offset, final int value) {
	    data[offset  ] = (char) ((value >> 24) & 0xff);
	    data[offset+1] = (char) ((value >> 16) & 0xff);
	    data[offset+2] = (char) ((value >> 8 ) & 0xff);
	    data[offset+3] = (char) ((value      ) & 0xff);
	}

	/**
	 * Adds a save field to the list of fields.
	 * @param name The name of the field.
	 * @param length The buffer length.
	 * @param initialValue The initial value of the field.
	 * @param datatype The datatype.
	 */
	private void addSaveField(final String name,
                              final int length,
                              final String initialValue,
                              final int datatype) {
		if (saveFields == null) {
			saveFields = new Vector<>();
	    }
	    final int order = saveFields.size();
        // Save fields have no buffer position. Their screen order and field order are both their
        // position in the list.
        final VPlusControllerFormField field = new VPlusControllerFormField() {
            @Override
            public String getName() { return name; }
            @Override
            public int getDataBufferPosition() { return 0; }
            @Override
            public int getDataBufferLength() { return length; }
            @Override
            public int getScreenOrder() { return order; }
            @Override
            public int getFieldOrder() { return order; }
        };
        field.setFieldValue(initialValue);
        field.setDefaultValue(initialValue);
        field.setDatatype(datatype);
        saveFields.add(field);
	}

	/**
	 * Clears the current save fields.
	 */
	private void clearSaveFields() {
    	saveFields = null;
    }

	private String getStringFromByteArray(final byte[] source) {
    	if (source == null) {
        	return null;
        }
        return getStringFromByteArray(source, 0, source.length);
    }

	/**
	 * Each byte becomes a char with sign extension, so bytes of 0x80 and above give chars from
	 * U+FF80 upward.
	 */
	private String getStringFromByteArray(final byte[] source, final int offset, final int length) {
    	if (source == null) {
        	return null;
        }
        StringBuffer buffer = new StringBuffer();
        int i=offset;
        while (i < offset + length) {
           	buffer.append((char) source[i]);
           	i++;
        }
        return buffer.toString();
    }

    //
    // Form Methods.
    //

    /**
     * Initializes the global properties for the form bundle.  The
     * XDE .frm file corresponds to the VPlus form files.
     * @return true if successful, false otherwise.
     */
    private boolean initFormsFileGlobals() {
    	PropertyElementNode el = null;
	    PropertyElementNode propertyElementNode = formSetBundleInfo.getDocumentElement();
	    setLanguage(propertyElementNode.getIntAttribute("langid", 0));
	    this.windowEnh = propertyElementNode.getIntAttribute("windowenh", 0);
	    String s = propertyElementNode.getAttribute("errorenh");
	    if ((s != null) && (s.length() > 0)) {
	    	this.errorEnh = s.charAt(0);
	    }

        // Process savefield information
	    PropertyNodeList propertyNodeList = propertyElementNode.getElementsByTagName("savefields");
	    if ((propertyNodeList != null) && (propertyNodeList.getLength() > 0)) {
	        el = (PropertyElementNode) propertyNodeList.item(0);
	        if (el != null) {
	            propertyNodeList = el.getElementsByTagName("savefield");
	            int len = propertyNodeList.getLength();
	            for (int i = 0; i < len; i++) {
	                PropertyElementNode savefield = (PropertyElementNode) propertyNodeList.item(i);
	                String name = savefield.getAttribute("name");
	                String value = savefield.getAttribute("value");
	                if (value == null) {
	                	value = "";
	                }
	                int length = savefield.getIntAttribute("bufferlen", 0);
	                int datatype = savefield.getIntAttribute("datatype", 0);
	                int decimalPlaces = savefield.getIntAttribute("decimalplaces", 0);
	                int valueLen = value.length();
	                // The initial value is padded with blanks or cut to exactly bufferlen
	                // characters. For example, "AB" with length 4 becomes "AB  ".
	                if (valueLen < length) {
	                	StringBuffer wbuf = new StringBuffer(value);
	                	wbuf.setLength(length);
	                	// setLength fills with '\0', so each added '\0' is turned into a blank.
	                	value = wbuf.toString().replace('\0', ' ');
	                } else if (valueLen > length) {
	                	value = value.substring(0, length);
	                }
	                int dType = 0;
	                // This mapping must match getDatatype. Types 6 and 7 carry the decimal places
	                // as a positive or negative value. Unknown codes map to 0, the same as type 5.
	                switch (datatype) {
	                    case 0 : dType = VFieldInterface.CHAR;          break;
	                    case 1 : dType = VFieldInterface.DMY;          break;
	                    case 2 : dType = VFieldInterface.MDY;          break;
	                    case 3 : dType = VFieldInterface.YMD;          break;
	                    case 4 : dType = VFieldInterface.DIG;          break;
	                    case 5 : dType = 0;              break;
	                    case 6 : dType = decimalPlaces;  break;
	                    case 7 : dType = -decimalPlaces; break;
	                }
	                addSaveField(name, length, value, dType);
	            }
	        }
	    }

    	// Process pfkey information
	    propertyNodeList = propertyElementNode.getElementsByTagName("pfkeys");
	    if ((propertyNodeList != null) && (propertyNodeList.getLength() > 0)) {
            el = (PropertyElementNode) propertyNodeList.item(0);
            if (el != null) {
                propertyNodeList = el.getElementsByTagName("pfkey");
                int len = propertyNodeList.getLength();
                // The position of a pfkey in the list is its key index, so more than 8 entries
                // throw on the 8-slot arrays.
                for (int i = 0; i < len; i++) {
                    PropertyElementNode pfkey = (PropertyElementNode) propertyNodeList.item(i);
	                String topText = pfkey.getAttribute("toptext");
	                String bottomText = pfkey.getAttribute("bottomtext");
	                int colorPair = pfkey.getIntAttribute("colorpair", 0);
	                // A missing half defaults to 8 blanks, so a full label is 16 characters. A
	                // label that is all blanks keeps the current default, but the color pair is
	                // always set.
	                if (topText == null) {
	                	topText = "        ";
	                }
	                if (bottomText == null) {
	                	bottomText = "        ";
	                }
	                String text = topText + bottomText;
	                if (text.trim().length() > 0) {
	                	setDefaultFKLabel(i, text);
	                }
	                setDefaultFKColorPair(i, colorPair);
	            }
            }
    	}
    	return true;
    }

    /**
     * Opens a forms file.  The legacy VPlus forms file is tried first,
     * then the newer forms file format.
     * @param filename The name of the forms file.
     * @return True if successful, false otherwise.
     */
    private boolean openFormsFile(final String filename) {
        // The result is cleared first, so a failed open never leaves the last bundle in place.
        formSetBundleInfo = null;
    	FormSetBundleInfoProducer formSetBundleInfoProducer = formPresenter.getFormProducer().getFormSetBundleInfoProducer();
    	try {
            // Try opening old VPlus frm file
            this.formsFile = new VPlusFormsFile(filename, this.isTrace);
            formSetBundleInfo = formsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
    	} catch (IOException ioe) {
        	// Try opening new frm file
        	if (isTrace()) {
            	trace("Could not open legacy forms file, attempting to open new form file");
        	}
        	try {
        	    // If the read fails, the bundle stays null and the open reports failure below.
        	    formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(filename);
        	} catch (final IOException e) {
        	    // ignored - if unable to read file, check and return false below
        	}
        	if (formSetBundleInfo == null) {
            	return false;
            }
    	}

    	// Initialize global forms properties
	    if (!initFormsFileGlobals()) {
        	if (isTrace()) {
        	    trace("Unable to initialize forms file globals");
        	}
		    return false;
	    }

	    return true;
	}

    /**
     * Closes the open forms file.  If no forms file is open, nothing
     * will happen.
     * @return True if successful, false otherwise.
     */
	private boolean closeFormsFile() {
	    if (this.formsFile != null) {
        	try {
            	this.formsFile.close();
            }
            catch (Exception e) {
            	return false;
            }
        }
        return true;
	}

	/**
	 * Sorts a list of field elements in order by field order (the order
	 * in which they should be accessed.)
	 */
	private static VPlusControllerFormField[] sortByFieldOrder(final VPlusControllerFormField[] fieldElements) {
    	if (fieldElements == null) {
        	return null;
        }
        int len = fieldElements.length;
        if (len <= 1) {
        	return fieldElements;
        }
        // This sort works in place on the given array, in ascending field order. Each later
        // element is compared against every earlier slot, and a smaller earlier order is swapped
        // in as it goes.
        for (int i = 1; i < len; i++) {
            VPlusControllerFormField curField = fieldElements[i];
            int curOrder = curField.getFieldOrder();
            for (int j = 0; j < i; j++) {
                VPlusControllerFormField f = fieldElements[j];
                int n = f.getFieldOrder();
                if (curOrder < n) {
                    fieldElements[i] = f;
                    fieldElements[j] = curField;
                    curField = f;
                    curOrder = n;
                }
            }
        }
        return fieldElements;
    }

	/**
	 * Loads a form by name, or by form number when the name is null.
	 * @return The form component, or null if it cannot be loaded.
	 */
	private VPlusControllerForm loadForm(final String filename, final String formName, final int formNumber) {
		if (isTrace()) {
	    	trace("Called loadForm("+filename+", "+formName+", "+formNumber+")");
	    }
		try {
    	    // At least one of name or number must be given. A null name with a negative number
    	    // finds nothing.
    	    if ((formName == null) && (formNumber < 0)) {
        	    return null;
            }

		    final String formSetId = termName;
		    // The form set is looked up only once and then cached. openTerm resets it to null so
		    // that the next load uses the new terminal name.
		    if (formSetInfo == null) {
                if (formsFile == null) {
            	    formSetInfo = formSetBundleInfo.getFormSetInfo(formSetId);
                } else {
            	    formSetInfo = formsFile.getFormSetInfo(formSetBundleInfo, formSetId);
                }
        	    if (formSetInfo == null) {
                    return null;
                }
            }

    	    PropertyElementNode propertyElementNode = formSetInfo.getDocumentElement();

    	    if (isTrace()) {
            	trace("termName="+termName);
            }
    	    // With no terminal name given, the name is taken from the form set, so later calls and
    	    // traces see that name.
    	    if (termName == null) {
        	    termName = propertyElementNode.getAttribute("name");
        	    if (termName != null) {
            	    termName = termName.trim();
            	    if (isTrace()) {
                	    trace("termName is now="+termName);
                    }
                }
            }

        	FormInfo vplusForm = null;
    	    if (formsFile == null) {
        	    if (formName == null){
                    vplusForm = formSetInfo.getFormInfo(formNumber);
                } else {
            	    vplusForm = formSetInfo.getFormInfo(formName);
                }
            } else {
                if (formName == null){
                    vplusForm = formsFile.getFormInfo(formSetBundleInfo, formSetInfo, formNumber);
                } else {
            	    vplusForm = formsFile.getFormInfo(formSetBundleInfo, formSetInfo, formName);
                }
        	}
    	    if (vplusForm == null) {
        	    return null;
            }

    	    // Line 23 is used when the attribute is missing, and 0xff means the form has no status
    	    // line. This check matches the one in getFileInfo.
    	    int wLine = propertyElementNode.getIntAttribute("statusline", 23);
    	    if (wLine == 0xff) {
        	    // no status line
        	    wLine = -1;
    	    }

   	        // Create form
            VPlusControllerForm controllerForm = new VPlusControllerForm(formPresenter, formSetBundleInfo, formSetInfo, vplusForm, getLanguage(), isTrace);
            controllerForm.setStatusWindowLine(wLine);

            return controllerForm;
		} catch (Exception e) {
	    	return null;
		}
	}

	/**
	 * These enhancement checks test the letter's bits with AND against the character code. The
	 * letter 'S' counts as no enhancement for display, but not for isSecure.
	 */
	private static boolean isHalfBright(final char num)  { return ((num!='S') && ((num&'H') == 'H')); }
	private static boolean isUnderline(final char num)   { return ((num!='S') && ((num&'D') == 'D')); }
	private static boolean isInverse(final char num)     { return ((num!='S') && ((num&'B') == 'B')); }
	private static boolean isBlinking(final char num)    { return ((num!='S') && ((num&'A') == 'A')); }
	private static boolean isSecure(final char num)      { return  ((num&0x10) == 0x10); }

	private static String getEnhancementString(final char enh) {
		String s = "";
		if (isInverse(enh)) {
			s += "I";
		}
		if (isBlinking(enh)) {
			s += "B";
		}
		if (isHalfBright(enh)) {
			s += "H";
		}
		if (isUnderline(enh)) {
			s += "U";
	    }
	    if (s.length() == 0) {
	    	return "NONE";
	    }
		return s;
	}

	/**
	 * Returns the Windows XDE data type corresponding to the given
	 * VPlus field descriptor.
	 * @param fieldDesc The field descriptor.
	 * @return The Windows XDE data type.
	 */
	private static int getDatatype(FieldDescription fieldDesc) {
    	int dType = 0;
		switch (fieldDesc.getDataType()) {
		    case 0 : dType = VFieldInterface.CHAR;          break;
		    case 1 : dType = VFieldInterface.DMY;          break;
		    case 2 : dType = VFieldInterface.MDY;          break;
		    case 3 : dType = VFieldInterface.YMD;          break;
		    case 4 : dType = VFieldInterface.DIG;          break;
		    case 5 : dType = 0;              break;
		    case 6 : dType = fieldDesc.getNumberOfDecimalPlaces();      break;
		    case 7 : dType = -fieldDesc.getNumberOfDecimalPlaces();     break;
		}
		return dType;
	}

	//
	// HP Vplus Methods.
	//

	/**
	 * Returns true if tracing is on, false otherwise.
	 * @return true if tracing is on, false otherwise.
	 */
	public boolean isTrace() { return this.isTrace; }

	/**
	 * Enables tracing when true.
	 * @param trace true to enable tracing, false otherwise.
	 */
	public void setTrace(final boolean trace) {
    	this.isTrace = trace;
    }

	/**
	 * Returns the current form.
	 * @return The current form.
	 */
	public VFormInterface getCurrentForm() { return this.currentForm; }

	/**
	 * Prints the data on the current form.
	 * @param options The various printing options.
	 */
	public void print(final int options) {
    	if (isTrace()) {
        	trace("print(options="+options+")");
        }
		setCurrentErrorCode(0);
        if (currentForm != null) {
        	this.currentForm.print(options);
            setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
        }
    }

	/**
	 * Returns the function key label with the given number.  If the key
	 * is negative, the default label is used.
	 * @param key The function key number.
	 * @return The function key label.
	 */
	public String getFunctionKey(final int key) {
        try {
        	if (key < 0) {
        		// A negative key selects a default label: -1 maps to slot 0 and -8 to slot 7. A
        		// positive key is one-based on the current form. An index out of range gives null.
        		return defaultFKLabels[-key-1];
        	}
        	if (currentForm == null) {
        	    return null;
        	}
        	return this.currentForm.getFormKey(key-1);
        } catch (final Exception e) {
        	return null;
        }
    }

	/**
	 * Sets the function key label for the given function key number.
	 * If the key is negative, the default label is set.
	 * @param key The function key number.
	 * @param value The function key label.
	 */
    public void setFunctionKey(final int key, final String value) {
        try {
        	if (isTrace()) {
            	trace("setFunctionKey(key="+key+" value='"+value+"')");
            }
            if (value == null) {
                return;
            }
            if (key < 0) {
                // An out-of-range key throws here, and the exception is swallowed, so nothing is
                // set.
                defaultFKLabels[-key-1] = value;
            }
            else {
                if (currentForm != null) {
                    currentForm.setFormKey(key-1, value);
                }
            }
        }
        catch (final Exception e) {
            return;
        }
    }

	/**
	 * Places the cursor at the start of the data entry in the given field
	 * number.
	 * @param fieldnum
	 * @return True if successful, false otherwise.
	 */
	public boolean placeCursor(final int fieldnum) {
    	if (isTrace()) {
        	trace("Called placeCursor("+fieldnum+")");
        }
		setCurrentErrorCode(0);
		if (currentForm != null) {
	    	boolean flag = currentForm.placeCursor(fieldnum);
	    	setCurrentErrorCode(currentForm.getCurrentErrorCode());
	    	return flag;
	    }
	    return false;
	}

	/**
	 * Returns the name of the next form, padded or cut to 15 characters.
	 * If there is no current form, the head form name is used; if no name
	 * is available, blanks are returned.
	 * @return Returns the next form name.
	 */
	public String getNextFormName() {
    	String s;
   		if (currentForm != null) {
    		s = currentForm.getNextFormName();
		}
		else {
    		s = getHeadFormName();
		}
		if (s == null) {
    		// The result is always exactly 15 characters, padded with blanks or cut. No name at
    		// all gives 15 blanks.
    		s = "               ";
   		}
		else {
			if (s.length() < 15) {
        		s = s+"               ";
			}
    		if (s.length() > 15) {
        		s = s.substring(0,15);
    		}
   		}
   		if (isTrace()) {
    		trace("getNextFormName() => '"+s+"'");
    	}
    	return s;
    }

	/**
	 * Returns the last key used to exit the form.
	 * @return The last key code.
	 */
	public int getLastKey() {
    	if (isTrace()) {
        	trace("getLastKey() => "+lastKey);
        }
		return this.lastKey;
	}

	/**
	 * No operation.
	 * @param termName
	 */
	public void turnOn(final String termName) { return; }
	public void turnOff() { return; }

	/**
	 * Opens the given presentation session for the provided logical device.<br>
	 * Limitations:  Only 1 term can be open at a time.
	 * @param termName
	 */
	public void openTerm(final String termName) {
	    if (termOpen) {
    	    return;
        }
		this.termName = termName;
		this.formSetInfo = null;
		termOpen = true;
   	}

	/**
	 * Closes the open term.
	 */
	public void closeTerm() {
		// The term is only marked closed while a forms file is open. Otherwise the call does
		// nothing.
		if (!isOpen || !termOpen) {
			return;
		}
		termOpen = false;
	}

	/**
	 * Opens the form file previously specified by the program.<br>
      * Only 1 form file can be open at a time.
	 * @param language
	 * @param userKeyLabels
	 */
	public void openForm(final int language, final boolean userKeyLabels) {
	    if (isTrace()) {
            trace("openForm(lang="+language+",userKeyLabels="+userKeyLabels+")");
        }
		setCurrentErrorCode(0);

	  	// Opening a file always replaces the bundle, and a data processor is created only when the
	  	// open succeeds. A failed open reports status 50.
	  	isOpen = openFormsFile(formsFilenameNoExtension);
	    if (isTrace()) {
	        trace("isOpen=" + isOpen);
        }
	  	if (!isOpen) {
		    setCurrentErrorCode(50);
	  	} else {
            formDataProcessor = new ProcessingSpecs();
        }
    }

	/**
	 * Returns true if the form file is open, false otherwise.
	 * @return True if the form file is open, false otherwise.
	 */
	public boolean isOpen() {
    	return isOpen;
    }

	/**
	 * Closes the form file previously opened by OPENFORM.
	 */
	public void closeForm() {
    	if (isTrace()) {
	    	trace("closeForm()");
        }
		setCurrentErrorCode(0);
	    // isOpen ends up true only if closing failed, and that case is reported as status 63. Form
	    // state is cleared only after a successful close.
	    isOpen = !closeFormsFile();
    	if (isOpen) {
        	setCurrentErrorCode(63);
	    }
		else {
    	    if (currentForm != null) {
	    		currentForm = null;
		    }
    	    if (stackOfForms != null) {
	    		stackOfForms.clear();
		    }
    	    if (saveFields != null) {
	            saveFields.clear();
            	saveFields = null;
	    	}
		}
    }

	/**
	 * Returns the window enhancement.
	 * @return The window enhancement.
	 */
	public int getWindowEnhancement() {
	    return this.windowEnh;
	}

	/**
	 * Returns the default function key label for the given function
	 * key number.
	 * @param number
	 * @return The function key label.
	 */
	public String getDefaultFKLabel(final int number) { return defaultFKLabels[number]; }

	/**
	 * Sets the default function key label for the given function key number.
	 * @param number The function key number.
	 * @param label The function key label.
	 */
	public void setDefaultFKLabel(final int number, final String label) {
		if (label == null) {
    	    return;
        }
	    defaultFKLabels[number] = label;
	}

	/**
	 * Returns the default function key color pair for the given
	 * function key number.
	 * @param number
	 * @return Returns the default function key color pair.
	 */
	public int getDefaultFKColorPair(final int number) { return defaultFKColorPairs[number]; }

	/**
	 * Set the default function key color pair for the given function
	 * key number.
	 * @param number
	 * @param pair
	 */
	public void setDefaultFKColorPair(final int number, final int pair) {
	    defaultFKColorPairs[number] = pair;
	}

	/** States false if data contains ony a7 characters, true otherwise. */
	public boolean isInternational() { return isInternational; }

	/** States (false) if data contains ony a7 characters, true otherwise. */
	public void setInternational(final boolean flag) {
    	this.isInternational = flag;
    }

	/** Returns current language. */
	public int getLanguage() { return language; }

	/** Sets language (0 of American English). */
	public void setLanguage(final int lang) {
    	this.language = lang;
    }

	/** Puts form into error state. */
	public void setError(final int fieldnum, final String label) {
    	setError(fieldnum, label, false);
    }

	/** Puts form into error state. */
	public void setError(final int fieldnum, final String label, final boolean forceStatusUpdate) {
        // The status is reset directly, without passing the reset to the current form.
        vplusStatus.updateStatus(0);
        if (this.currentForm != null) {
            this.currentForm.setError(fieldnum, label, forceStatusUpdate);
            setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
        }
    }

	/** Sets the current status error code exactly. */
	public void setCurrentErrorCode(final int val) {
    	// The status is kept in two places, the controller status and the current form, and both
    	// must be updated together.
    	vplusStatus.updateStatus(val);
        if (this.currentForm != null) {
        	this.currentForm.setCurrentErrorCode(val);
        }
    }

	/** Returns the current error code. */
	public int getCurrentErrorCode() {
        return vplusStatus.getCStatus();
    }

	/** Initializes the form.  Does INIT on form. */
	public void initializeForm() {
    	if (isTrace()) {
        	trace("initializeForm()");
        }
		setCurrentErrorCode(0);
        if (this.currentForm != null) {
            this.currentForm.initializeForm();

            // Processing specs run only after a successful openForm, which is where the processor
            // is created. The save fields are shared across all forms.
            if (formDataProcessor != null) {
                formDataProcessor.processINIT(this.currentForm, saveFields, language);
            	setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
            }
        }
    }

	/** Does FIELD on form. */
	public void editForm() {
    	if (isTrace()) {
        	trace("editForm()");
        }
		setCurrentErrorCode(0);
	    if (this.currentForm != null) {
	    if (formDataProcessor != null) {
	        formDataProcessor.processFIELD(this.currentForm, saveFields, language);
	    	setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
	    }
	    }
	}

	/** Does FINISH on form. */
	public void finishForm() {
	    if (isTrace()) {
        	trace("finishForm()");
	    }
	    setCurrentErrorCode(0);
        if (this.currentForm != null) {
        if (formDataProcessor != null) {
            formDataProcessor.processFINISH(this.currentForm, saveFields, language);
    	    setCurrentErrorCode(currentForm.getCurrentErrorCode());
        }
        }
	}

	/**
	 * Loads the next form and makes it the current form.
	 * @param formname The name of the next form.
	 * @param sequence if not 0, the current form is kept and refreshed.
	 * @param next This value is only traced.
	 * @param collectMode if true, the current form name is pushed on the
	 * forms stack before switching forms.
	 * @return this controller.
	 */
	public VPlusController getNextForm(String formname,
                                      final int sequence,
                                      final int next,
                                      final boolean collectMode) {
    	if ((formname != null) && (formname.length() > 15)) {
        	formname = formname.substring(0,15);
        }
	    if (isTrace()) {
        	trace("Called getNextForm("+formname+", "+sequence+", "+next+", "+collectMode+")");
        }
	    setCurrentErrorCode(0);
        boolean sameForm = false;
        if (sequence != 0) {
	        sameForm = true;
        }
        else {
            // With sequence 0, the same form is only detected by an exact match of the name, after
            // it has been cut to 15 characters.
            sameForm = (currentFormName != null) && currentFormName.equals(formname);
        }
        if (isTrace()) {
        	trace("sameForm="+sameForm);
        }
        try {
		    VPlusControllerForm c;
            // A refresh keeps the current form object instead of loading a new one. If there is no
            // current form, it falls back to loading by name.
            if (sameForm && (this.currentForm instanceof VPlusControllerForm)) {
                // don't get the form if we are refreshing the current one
                c = this.currentForm;
            } else
                c = getForm(formname);

	        if (isTrace()) {
	    	    trace("getNextForm() => form component='"+c+"'");
	        }
		if (c != null) {
		    if (!sameForm) {
                // In collect mode, the name of the form being left is pushed before the switch, so
                // that $RETURN can come back to it.
                if (collectMode) {
                    if (this.currentForm != null) {
                        // push the current form on the stack
                        addFormToStack(currentFormName);
                    }
                }
                if (currentForm != null) {
                    // The new form takes over the status of the form it replaces.
                    c.setStatus(currentForm.getStatus());
                }
                if (isTrace()) {
                    trace("Updating currentForm");
                }
                this.currentForm = c;
                currentFormName = formname.startsWith("$") ? c.getFormName() : formname;
            }
            // Errors are cleared only when nothing earlier in this call set an error code.
            if(getCurrentErrorCode() == 0) {
                setCurrentErrorCode(0);
                this.currentForm.clearErrors();
                setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
            }
        	} else {
		    // form not found
            setCurrentErrorCode(100);
        	}
        } catch (final Exception e) {
	        if (isTrace()) {
        	    trace(e);
            }
            // Any exception while loading or switching forms is reported as form not found, code
            // 100.
            setCurrentErrorCode(100);
        }
        if (isTrace()) {
    	    trace("getNextForm(formname='"+formname+"',seq="+sequence+",next="+next+") => "+this.currentForm);
        }

        return this;
    }

	/**
	 * Applies the given field specification buffer to the form.
	 * @param specbuffer The field specification buffer.
	 */
	public void changeField(final String specbuffer) {
    	if (isTrace()) {
        	trace("changeField(specbuffer='"+specbuffer+"')");
        }
	    setCurrentErrorCode(0);
	    if (currentForm != null) {
	    	this.currentForm.changeField(specbuffer);
	    	setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
	    }
	}

    /**
     * Writes form to the screen.
     * @param halfBright
     * @param underline
     * @param inverseVideo
     * @param blinking
     * @param disableKeyboard
     * @param enableTouch
     */
	public void showForm(final boolean halfBright, final boolean underline, final boolean inverseVideo,
            final boolean blinking, final boolean disableKeyboard, final boolean enableTouch) {
	      if (isTrace()) {
              trace("showForm(halfBright="+halfBright+",underline="+underline+
	              ",inverseVideo="+inverseVideo+",blinking="+blinking+
	              ",disableKeyboard="+disableKeyboard+")");
          }
	      setCurrentErrorCode(0);
	      if (currentForm != null) {
	          boolean errHalfBright = isHalfBright(errorEnh);
	          boolean errUnderline = isUnderline(errorEnh);
	          boolean errInverseVideo = isInverse(errorEnh);
	          boolean errBlinking = isBlinking(errorEnh);
              currentForm.showForm(halfBright, underline, inverseVideo, blinking,
                    errHalfBright, errUnderline, errInverseVideo, errBlinking,
                    disableKeyboard, enableTouch, defaultFKLabels);
              setCurrentErrorCode(currentForm.getCurrentErrorCode());
              // A keyboard that is not disabled is marked unlocked after each show.
              if (!disableKeyboard) {
                  keyboardIsLocked = false;
              }
	      }
      }

	/** Prepares the form for scrolling. */
      public boolean placeCursorAtTopOfForm() {
	    if(this.currentForm != null)
		return this.currentForm.placeCursorAtTopOfForm();
	    return false;
      }

    /**
	 * Reads the contents of the terminal's fields into the current form.
	 * @param lookahead True to enable lookaheads, false otherwise.
	 * @param showcontrol
	 * @param usertime
	 * @param termoptions
	 * @return The result of the read, false if there is no current form.
	 */
	public boolean readFields(final boolean lookahead, final int showcontrol, final int usertime, final int termoptions) {
        // The last key is reset before every read, so it stays 0 when there is no form to read.
        lastKey = 0;
        if (isTrace()) {
            trace("readFields(lookahead="+lookahead+", showcontrol="+showcontrol+", usertime="+usertime+", termoptions="+termoptions+"), currentForm="+currentForm);
	    }
	    setCurrentErrorCode(0);
        if( this.currentForm != null) {
        	boolean result = this.currentForm.readFields(lookahead, showcontrol, usertime, termoptions);
            setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
            lastKey = this.currentForm.getLastKey();
          	// The keyboard counts as locked after every read, until the next show that leaves it
          	// enabled.
          	if (!keyboardIsLocked) {
                keyboardIsLocked = true;
            }

            return result;
        }
        return false;
    }

	/**
	 * Returns the string for the current form if arb is false, otherwise
	 * returns arb version.
	 * @param arb
	 */
	public String getBuffer(final boolean arb) {
    	setCurrentErrorCode(0);
        String result;
	    if(this.currentForm != null) {
	    	result = this.currentForm.getBuffer(arb);
	    }
	    else {
	    	result = "";
	    }
        if (isTrace()) {
	        trace("getBuffer(arb="+arb+") => '"+result+"'");
	    }
	    return result;
	}

    /**
	 * Loads data into the buffer.
	 * @param arb
	 * @param data
	 */
	public void setBuffer(final boolean arb, final String data) {
    	if (isTrace()) {
        	trace("setBuffer(arb="+arb+",data='"+data+"')");
        }
	    if (this.currentForm != null) {
		    // With no current form, the status is left unchanged instead of being reset.
		    setCurrentErrorCode(0);
            this.currentForm.setBuffer(arb, data);
            // The fields are updated from the buffer right after it is written, so the field
            // values match the new data.
            this.currentForm.updateFieldsWithBufferData();
        	setCurrentErrorCode(this.currentForm.getCurrentErrorCode());
	    }
    }

	/**
	 * Retrieves the information from the form specified by
	 * fname, and places the data for each field into a array of
	 *  fieldInfo's.
	 */
	public void getFieldInfo(final int numberOfEntries, final int entryLength, String formName, final FieldInfo[] fieldInfo) {
    	setCurrentErrorCode(0);
        if ((formName != null) && (formName.length() > 15)) {
        	formName = formName.substring(0,15);
        }
    	VPlusControllerForm form = getForm(formName);
    	if (form == null) {
        	// A form that does not exist is reported as status 602, and fieldInfo is left
        	// untouched.
        	setCurrentErrorCode(602);
        	return;
        }
    	form.getFieldInfo(numberOfEntries, entryLength, formName, fieldInfo);
    	setCurrentErrorCode(form.getCurrentErrorCode());
    	if (isTrace()) {
       		trace("getFieldInfo(numEntries="+numberOfEntries+",entryLength="+entryLength+",formName='"+formName+"',fieldInfos)");
    	}
    }

	/**
	 * Retrieves an array of forminfo's from the form file. If the form
	 * name given in the form information structure exists,retrieve the form.
	 * If the form name given is blank, then form information is retrieved
	 * for the next form in the file.
	 */
	public void getFormInfo(final int numberOfEntries,
                             final int entryLength,
                             final com.welbenex.etp.presentation.controller.vplus.file.reader.FormInfo[] formInfo) {
    	setCurrentErrorCode(0);
    	int priorFormNumber = 0;
        PropertyElementNode propertyElementNode = formSetBundleInfo.getDocumentElement();
        // Entries are filled in order, and each unnamed entry takes the form after the previous
        // entry. Form numbers run from 1 to numforms and wrap back to 1 after the last form. The
        // first unnamed entry therefore gets form 1.
        for (int formNumber = 0; formNumber < numberOfEntries; formNumber++) {
        	// A null form name throws a NullPointerException here. An empty name means the form is
        	// chosen by number or by sequence.
        	String formName = formInfo[formNumber].getFormName();
            VPlusControllerForm theForm = null;
            if (formName.length() > 0) {
                theForm = getForm(formName);
            }
            int theFormNumber = formInfo[formNumber].getFormNumber();
            // A name that does not load falls back to the form number stored in the entry.
            if (theForm == null) {
                int numForms = propertyElementNode.getIntAttribute("numforms", 0);
                // A form number of -1 asks for the next form in sequence. Any other number outside
                // 1..numforms stops the loop with status 607, and earlier entries keep their
                // filled values.
                if (theFormNumber != -1) {
                    // validate form number
                    if ((theFormNumber < 1) || (theFormNumber > numForms)) {
                        setCurrentErrorCode(607);
                        return;
                    }
                } else {
                	// get the next form in sequence
                	theFormNumber = priorFormNumber+1;
                	if (theFormNumber > numForms) {
                    	theFormNumber = 1;
                    }
                }
                theForm = getForm(theFormNumber);
                if (theForm == null) {
                    setCurrentErrorCode(602);
                    return;
                }
            }
            else {
                theFormNumber = theForm.getFormNumber();
            }
            priorFormNumber = theFormNumber;
            // The returned name is padded with blanks and then cut to exactly 16 characters.
            formName = formName+"                ";
            formName = formName.substring(0,16);
            formInfo[formNumber].setFormName(formName);
            formInfo[formNumber].setFormNumber(theFormNumber);
            theForm.getFormInfo(entryLength, formInfo[formNumber]);
            setCurrentErrorCode(theForm.getCurrentErrorCode());
        }
    }

	/**
	 * Returns information about the given form/file.
	 */
	/* The following structure must be returned:
                struct {
                    UINT_32 version;        // 4 byte unsigned integer
                    UINT_16 numForms;       // 2
                    UINT_16 maxFieldNum;    // 2
                    UINT_16 largestData;    // 2
                    UINT_16 numGlobals;     // 2
                    FORM_NAME_TYPE headForm;// 16 bytes
                    UINT_32 setOptions;     // 4
                    UINT_32 winEnh;         // 4
                    UINT_16 statusLine;     // 2
                    // total length            38
                } FormFileInfoType;
        */
	public String getFileInfo(final int numberOfEntries,
                             final int entryLength,
                             String formName) {
    	setCurrentErrorCode(0);
        if ((formName != null) && (formName.length() > 15)) {
        	formName = formName.substring(0,15);
        }
        PropertyElementNode propertyElementNode = formSetBundleInfo.getDocumentElement();
        // The record is sized by the caller's entryLength, not by the 38 characters the layout
        // needs. If entryLength is under 38, a write past the end throws and status 603 is set.
        // Characters already written stay in the result, and the later ones are left as '\0'.
        char result[] = new char[entryLength];
        try {
            // max field num = maximum number of fields on any form on this
            // terminal
            // largest data = largest data buffer length on any form on this
            // terminal
            // setOptions = error enhancement
            // statusLine = status line number on this terminal

            int version = propertyElementNode.getIntAttribute("version", 0);
            int numForms = propertyElementNode.getIntAttribute("numforms", 0);
            int maxFieldNum = propertyElementNode.getIntAttribute("maxfieldnum", 0);
            int largestDataBufferLen = propertyElementNode.getIntAttribute("largestdatabufferlen", 0);
            int numSaveFields = 0;
            if (saveFields != null) {
                numSaveFields = saveFields.size();
            }

            // Each integer is written big-endian, one byte per char. Version 1, for example,
            // becomes the chars 0,0,0,1 at offsets 0 to 3.
            setInt(result, 0, version);
            // The cast to short keeps only the low 16 bits, so a count above 65535 wraps.
            setShort(result, 4, (short)numForms);
            setShort(result, 6, (short)maxFieldNum);
            setShort(result, 8, (short)largestDataBufferLen);
            setShort(result, 10, (short)numSaveFields);

            String headFormName = getHeadFormName();
            int n = headFormName.length();
            if (n > 15) {
                n = 15;
            }
            // At most 15 name characters are copied. Offsets 12 to 27 always hold 16 characters,
            // with blanks after the name, so the name field is 16 wide.
            for (int i = 0; (i < n) && (i < 15); i++) {
               	result[12+i] = (char) (headFormName.charAt(i) & 0xff);
            }
            for (int i = n; i < 16; i++) {
               	result[12+i] = ' ';
            }
            // The error enhancement char is widened to its code and written as a 4-byte integer at
            // offset 28, in the setOptions slot.
            setInt(result, 28, errorEnh);
            setInt(result, 32, getWindowEnhancement());
            int wLine = propertyElementNode.getIntAttribute("statusline", 23);
	    	// Status line 0xff and negative values both mean no status line and are reported as 0.
	    	// Any other line is reported one-based, so the default 23 becomes 24.
	    	if ((wLine != 0xff) && (wLine >= 0)) {
	    	    wLine++;
	        } else
                wLine = 0;
            int statusLine = wLine;
            setShort(result, 36, (short) statusLine);
        }
        catch (final Exception outOfRecordingSpace) {
            setCurrentErrorCode(603);
        }
        String returnResult = new String(result);
        if (isTrace()) {
        	trace("getFileInfo(numEntries="+numberOfEntries+",entryLength="+entryLength+",formName='"+formName+"') => '"+returnResult+"'");
        }
        return returnResult;
    }

	/**
	 * Returns the VPlus status.
	 * @return VPlus status.
	 */
	public VPlusStatus getVPlusStatus() {
		// A copy is returned so that callers cannot change the controller's status.
		return (VPlusStatus) vplusStatus.clone();
	}
}
