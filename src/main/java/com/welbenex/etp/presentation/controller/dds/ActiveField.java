/*
 * Holds the runtime state of one field in a display record and converts its value between a Java
 * string and the record's byte buffer. The constructor only stores references. The first
 * initializeAndUpdate call copies the fixed specification (type, length, buffer offsets) from the
 * DisplayFieldObject. Every call then recomputes the indicator-conditioned properties: check,
 * display and entry-field attributes, color, default value, messages and help. Values move between
 * fieldVariable and the record bytes at the input or output offset, encoded as float, double,
 * zoned decimal or plain characters depending on datatype and decimal positions. Help-area queries
 * test a cursor position against a rectangle or against another field of the same ActiveRecord,
 * found by name.
 */
package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

class ActiveField {

	/**
	 * Static, so each constructor call replaces it for every instance and for the static
	 * conversion helpers; it is the digit used for padding and in place of blanks in numeric
	 * values.
	 */
	private static char zeroChar;
	private static char decimalSep;
	/**
	 * Guards the one-time copy of the specification in initializeAndUpdate; everything after that
	 * block is recomputed on every call.
	 */
	private boolean initialized = false;
	/**
	 * Only read and written through its accessors here.
	 */
	private boolean hasBeenWrittenOnce = false;
	private String name = null;
	private ActiveRecord activeRecord = null;
	private DisplayFieldObject displayFieldObject = null;
	/**
	 * Stays blank until initializeAndUpdate has run once.
	 */
	private char specification = ' ';
	private char datatype = ' ';
	/**
	 * Byte offsets within the output and input buffers; -1 until initialized.
	 */
	private int outputOffset = -1;
	private int inputOffset = -1;
	private int length = -1;
	/**
	 * Only changed through setColumn and setLine; -1 means no position has been set.
	 */
	private int location_x = -1;
	private int location_y = -1;
	/**
	 * Bit masks rebuilt on each initializeAndUpdate call from the change-input defaults and
	 * indicator-conditioned properties.
	 */
	private int check = 0;
	private int dspatr = 0;
	/**
	 * Name of a field that supplies the display attribute, stored without its leading '&'.
	 */
	private String dspatrField = null;
	private int entfldatr = 0;
	private boolean entfldCursorVisible = true;
	private String chkmsgid_ID = null;
	private String chkmsgid_file = null;
	private String chkmsgid_field = null;
	private int color = -1;
	private String dftval = null;
	private int errmsgResponse = -1;
	private String errmsg = null;
	private int errmsgIDResponse = -1;
	private String errmsgID = null;
	private String errmsgIDFile = null;
	private String errmsgIDDataField = null;
	/**
	 * A negative hlparaTop means no rectangle is set, and the cursor help-area tests then fall
	 * back to hlparaField.
	 */
	private int hlparaTop = -1;
	private int hlparaLeft = -1;
	private int hlparaBottom = -1;
	private int hlparaRight = -1;
	/**
	 * Name of the field whose line defines the help area when no rectangle is set.
	 */
	private String hlparaField = null;
	private boolean hlpbdy = false;
	private String hlprcdFormatName = null;
	private String hlprcdFilename = null;
	private int msgconlen = -1;
	private String msgconMsgID = null;
	private String msgconMsgFilename = null;
	private String msgidPrefix = null;
	private String msgid = null;
	private String msgidFile = null;


	/**
	 * Only stores the references and characters; no field property is valid until
	 * initializeAndUpdate is called.
	 */
	ActiveField(String name, ActiveRecord record, DisplayFieldObject field, char zeroCharacter, char decimalSeparator) {
		super();
		this.name = name;
		this.activeRecord = record;
		this.displayFieldObject = field;
		// Assigns the shared static characters, so the most recently constructed field decides
		// them for all instances.
		zeroChar = zeroCharacter;
		decimalSep = decimalSeparator;
	}

	/**
	 * Initialize and update specification field variables, based on the display format field object information.
	 */
	void initializeAndUpdate(boolean[] indicators, String displayMode, int displayColumns, boolean rewriting, boolean isPUTOVR) {
		// The specification is copied only once; later calls reuse it and update only the
		// conditioned properties below.
		if (!initialized) {
			char specChar = displayFieldObject.getSpecification();
			if (specChar == 'H')
				activeRecord.setHasHelpSpecifications(true);
			setSpecification(specChar);
			int len = displayFieldObject.getLength();
			setLength(len);
			setOutputBufferOffset(displayFieldObject.getOutputBufferOffset());
			setInputBufferOffset(displayFieldObject.getInputBufferOffset());
			char fdt = displayFieldObject.getDatatype();
			// A blank datatype is inferred. With decimal positions >= 0 and neither an edit code
			// nor an edit word it becomes 'S'; with either one it becomes 'Y'; with negative
			// decimal positions it becomes 'A'. For example, 2 decimal positions and no edit code
			// give 'S'.
			if (fdt == ' ') {
				if (displayFieldObject.getDecimalPositions() >= 0) {
					String editCode = displayFieldObject.getEditCode();
					String editWord = displayFieldObject.getEditWord();
					if (editCode == null && editWord == null)
						fdt = 'S';		// signed numeric
					else
						fdt = 'Y';		// numeric
				}
				else
					fdt = 'A';			// alphanumeric
			}
			setDatatype(fdt);
			// Usage 'I', 'B' or 'H' marks the whole record as containing input-capable fields,
			// which the record keeps for later use.
			if (isInputCapable())
				activeRecord.setRecordContainsInputCapableFields(true);				// record contains some input data fields
			
			initialized = true;
		}
		
		/* Update check, display attribute, color and other internal fields */
		int check = 0;
		int dspatr = 0;
		if (isInputCapable()) {
			dspatr = 4;		// input-capable fields are unprotected by default
			// A null list keeps the default 4, an empty list resets the attribute to 0, and a
			// non-empty list derives both check and display attribute bits from its entries.
			String[] chginpdft = displayFieldObject.getChangeInputDefaults();
			if (chginpdft != null) {
				if (chginpdft.length == 0)
					dspatr = 0;
				else {
					check = DisplayFieldObject.convertCheckParams(chginpdft);
					dspatr = DisplayFieldObject.convertDisplayAttributes(chginpdft);
				}
			}
			// When conditioned check properties apply, they replace the defaults, with all their
			// bits ORed together. Otherwise the bits in the set returned for null indicators are
			// cleared from the defaults. For example, a default check of 6 with a null-indicator
			// set of 2 leaves 4.
			ConditionedProperty[] condProps = displayFieldObject.getCheckValidation(indicators, displayMode);
			if (condProps != null) {
				check = 0;
				for (int z = 0; z < condProps.length; z++) {
					Integer checkInt = (Integer)condProps[z].getProperty(0);	// check
					if (checkInt != null)
						check |= checkInt.intValue();
				}
			}
			else if (check != 0) {
				condProps = displayFieldObject.getCheckValidation(null, displayMode);
				if (condProps != null) {
					for (int z = 0; z < condProps.length; z++) {
						Integer checkInt = (Integer)condProps[z].getProperty(0);	// check
						if (checkInt != null)
							check &= (~checkInt.intValue());
					}
				}
			}
		}
		setCheck(check);
		String dspatrField = null;
		// Integer properties are ORed into dspatr, including its default 4. A String property
		// names a field; its leading '&' is stripped and the last such name wins.
		ConditionedProperty[] condProps = displayFieldObject.getDisplayAttributes(indicators, displayMode);
		if (condProps != null) {
			for (int i = 0; i < condProps.length; i++) {
				Object property = condProps[i].getProperty(0);	// display attribute
				if (property instanceof String) {
					dspatrField = (String)property;
					if (dspatrField != null && dspatrField.length() > 0 && dspatrField.charAt(0) == '&')
						dspatrField = dspatrField.substring(1);
				}
				else {
					Integer dspatrInt = (Integer)property;
					if (dspatrInt != null)
						dspatr |= dspatrInt.intValue();
				}
			}
		}
		else if (dspatr != 0) {
			// Same clearing step as for check: bits of the null-indicator set are removed from the
			// defaults, and field-name properties are skipped.
			condProps = displayFieldObject.getDisplayAttributes(null, displayMode);
			if (condProps != null) {
				for (int i = 0; i < condProps.length; i++) {
					Object property = condProps[i].getProperty(0);	// display attribute
					if (property instanceof String)
						continue;
					Integer dspatrInt = (Integer)property;
					if (dspatrInt != null)
						dspatr &= (~dspatrInt.intValue());
				}
			}
		}
		setDisplayAttributes(dspatr, dspatrField);
		int entfldatr = 0;
		int entfldColor = 0;
		boolean entfldCursorVisible = true;
		condProps = displayFieldObject.getEntryFieldAttributes(indicators, displayMode);
		if (condProps != null) {
			String[] list = (String[])condProps[0].getProperty(0);	// array of entry-field attributes
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					// Entries of 3 characters or fewer are skipped. An entry starting with '*'
					// whose second character is 'N' hides the cursor. An entry starting with '('
					// is tokenised: a first token '*C…' adds color bits and '*D…' adds
					// display-attribute bits, both read from the tokens after it.
					String attr = list[i];			// {('*DFT' ('*DFT' *NONDSP *HIGH))}
					if (attr == null || attr.length() <= 3)
						continue;
					if (attr.charAt(0) == '*') {
						if (attr.charAt(1) == 'N')
							entfldCursorVisible = false;
					}
					else if (attr.charAt(0) == '(') {
						String[] params = DDSStatement.parseStringIntoTokens(attr);
						if (params != null && params.length > 1) {
							attr = params[0];
							if (attr.charAt(0) == '*') {
								char ch = attr.charAt(1);
								if (ch == 'C')
									entfldColor |= DisplayFieldObject.convertColorParams(params, 1);
								else if (ch == 'D')
									entfldatr |= DisplayFieldObject.convertDisplayAttributes(params, 1);
							}
						}
					}
				}
			}
			// Both parts default to 2, so an empty attribute list gives entfldatr = 2: 2 & ~0x1a =
			// 0, then 0 | 2 = 2.
			if (entfldatr == 0)
				entfldatr = 2;		// default unless specified otherwise
			if (entfldColor == 0)
				entfldColor = 2;
			if (entfldColor >= 0) {
				// Clears bits 0x1a of the attributes before merging in the color bits, so the
				// color replaces those bits rather than mixing with them.
				int attr = entfldatr & ~0x1a;
				attr |= entfldColor;
				// When the merged value has all of the low three bits set but the specified
				// attributes did not, bit 4 is removed. With color 8, bit 4 is removed only when
				// the specified attributes contain all bits of 13.
				if ((attr & 7) == 7) {
					if ((entfldatr & 7) != 7)					// entry-field attributes explicitly specify white ?
						attr &= ~4;				// white is special: must not be displayed without brightness overriding a non-white specified color
				}
				else if (entfldColor == 8) {
					int mask = 13;
					if ((entfldatr & mask) == mask)										// entry-field attributes explicitly specify non-display ?
						attr &= ~4;				// non-display is special: must not be displayed without brightness overriding a non-display specified color
				}
				entfldatr = attr;
			}
		}
		setEntryFieldAttributes(entfldatr, entfldCursorVisible);
		// The check-message setter runs only when an ID exists, so a field without one keeps
		// whatever values were set before.
		String chkmsgid_ID = displayFieldObject.getCheckMessageID();
		String chkmsgid_file = displayFieldObject.getCheckMessageIDMsgFile();
		String chkmsgid_field = displayFieldObject.getCheckMessageIDMsgDataField();
		if (chkmsgid_ID != null) {
			if (chkmsgid_field != null && chkmsgid_field.length() > 0 && chkmsgid_field.charAt(0) == '&')
				chkmsgid_field = chkmsgid_field.substring(1);
			setCheckMessageID(chkmsgid_ID, chkmsgid_file, chkmsgid_field);
		}
		// Color stays -1 when no conditioned color applies.
		int color = -1;
		condProps = displayFieldObject.getFieldColor(indicators, displayMode);
		if (condProps != null) {
			Integer colorInt = (Integer)condProps[0].getProperty(0);	// color
			if (colorInt != null)
				color = colorInt;
		}
		if (color >= 0)
			setColor(color);
		else
			setColor(-1);
		// Null when no conditioned default value applies.
		String dftval = null;
		condProps = displayFieldObject.getInitialDefaultValue(indicators, displayMode);
		if (condProps != null)
			dftval = (String)condProps[0].getProperty(0);	// value
		setInitialDefaultValue(dftval);
		// The response stays -1 and the message stays null when no conditioned error message
		// applies.
		int errmsgResponse = -1;
		String errmsg = null;
		condProps = displayFieldObject.getErrorMessage(indicators, displayMode);
		if (condProps != null) {
			Integer responseInt = (Integer)condProps[0].getProperty(0);	// response
			if (responseInt != null)
				errmsgResponse = responseInt;
			errmsg = (String)condProps[0].getProperty(1);	// message
		}
		setErrorMessage(errmsgResponse, errmsg);
		int errmsgIDResponse = -1;
		String errmsgID = null;
		String errmsgIDFile = null;
		String errmsgIDDataField = null;
		condProps = displayFieldObject.getErrorMessageID(indicators, displayMode);
		if (condProps != null) {
			Integer responseInt = (Integer)condProps[0].getProperty(0);	// response
			if (responseInt != null)
				errmsgIDResponse = responseInt;
			errmsgID = (String)condProps[0].getProperty(1);	// message ID
			errmsgIDFile = (String)condProps[0].getProperty(2);	// message file name
			errmsgIDDataField = (String)condProps[0].getProperty(3);	// message data (field name)
			// Strips the '&' prefix so the name can be looked up directly among the record's
			// fields.
			if (errmsgIDDataField != null) {
				if (errmsgIDDataField.length() > 0 && errmsgIDDataField.charAt(0) == '&')
					errmsgIDDataField = errmsgIDDataField.substring(1);
			}
		}
		setErrorMessageID(errmsgIDResponse, errmsgID, errmsgIDFile, errmsgIDDataField);
		// Four values give top, left, bottom and right, each parsed separately, with -1 for any
		// that fail to parse. Three values name a field at index 1. Two values name a field only
		// when the first is *FLD. One value *RCD spans the record's start to end lines, from
		// column 0 to displayColumns. A null list leaves the earlier help area as it was.
		String[] hlpara = displayFieldObject.getHelpArea();
		if (hlpara != null) {
			if (hlpara.length == 4) {
				int top = -1;
				int left = -1;
				int bottom = -1;
				int right = -1;
		    	try {
		    		top = Integer.valueOf(hlpara[0]).intValue();
		    	} catch(Exception e) {}
		    	try {
		    		left = Integer.valueOf(hlpara[1]).intValue();
		    	} catch(Exception e) {}
		    	try {
		    		bottom = Integer.valueOf(hlpara[2]).intValue();
		    	} catch(Exception e) {}
		    	try {
		    		right = Integer.valueOf(hlpara[3]).intValue();
		    	} catch(Exception e) {}
				setHelpArea(top, left, bottom, right);
			}
			else if (hlpara.length == 3) {
				int choice = -1;
		    	try {
		    		choice = Integer.valueOf(hlpara[2]).intValue();
		    	} catch(Exception e) {}
				setHelpAreaField(hlpara[1], choice);
			}
			else if (hlpara.length == 2) {
				if ("*FLD".equalsIgnoreCase(hlpara[0]))
					setHelpAreaField(hlpara[1], -1);
			}
			else if (hlpara.length == 1) {
				if ("*RCD".equalsIgnoreCase(hlpara[0])) {
					int top = -1;
					int left = -1;
					int bottom = -1;
					int right = -1;
					top = activeRecord.getStartLine();
					bottom = activeRecord.getEndLine();
					left = 0;
					right = displayColumns;
					setHelpArea(top, left, bottom, right);
				}
			}
		}
		// Any applicable conditioned property turns the help boundary on.
		condProps = displayFieldObject.getHelpBoundary(indicators, displayMode);
		setHelpBoundary(condProps != null);
		String helpRecordFormatName = null;
		String helpRecordFileName = null;
		condProps = displayFieldObject.getHelpRecord(indicators, displayMode);
		if (condProps != null) {
			helpRecordFormatName = (String)condProps[0].getProperty(0);		// format name
			// A failure reading the optional second property leaves the file name null.
			try {
				helpRecordFileName = (String)condProps[0].getProperty(1);	// optional file name
			} catch (Exception e) {}
		}
		setHelpRecord(helpRecordFormatName, helpRecordFileName);
		int msgconlen = -1;
		String msgconMsgID = null;
		String msgconMsgFilename = null;
		condProps = displayFieldObject.getMessageConstant(indicators, displayMode);
		if (condProps != null) {
			Integer lenInt = (Integer)condProps[0].getProperty(0);		// length
			if (lenInt != null)
				msgconlen = lenInt;
			msgconMsgID = (String)condProps[0].getProperty(1);			// message ID
			msgconMsgFilename = (String)condProps[0].getProperty(2);	// message file name
		}
		setMessageConstant(msgconlen, msgconMsgID, msgconMsgFilename);
		String msgidPrefix = null;
		String msgid = null;
		String msgidFile = null;
		// Setting msgid here also changes isMessageIDField and so hasOutputBufferAllocation.
		condProps = displayFieldObject.getMessageID(indicators, displayMode);
		if (condProps != null) {
			msgidPrefix = (String)condProps[0].getProperty(0);		// prefix
			msgid = (String)condProps[0].getProperty(1);			// message ID
			msgidFile = (String)condProps[0].getProperty(2);		// message file name
		}
		setMessageID(msgidPrefix, msgid, msgidFile);
	}

	DisplayFieldObject getDisplayFieldObject() {
		return displayFieldObject;
	}

	/**
	 * A field counts as a constant when its usage is blank and its name is null or blank.
	 */
	boolean isConstantField() {
		char usage = getUsage();
		return usage == ' ' && (name == null || name.trim().length() == 0);
	}

	boolean getHasBeenWrittenOnce() {
		return hasBeenWrittenOnce;
	}

	void setHasBeenWrittenOnce(boolean flag) {
		hasBeenWrittenOnce = flag;
	}

	//-----------------------------------------------------------------------------------------
	// Field specification methods

	String getName() {
		return name;
	}

	ActiveRecord getActiveRecord() {
		return activeRecord;
	}

	char getSpecification() {
		return specification;
	}
	void setSpecification(char s) {
		specification = s;
	}

	int getOutputBufferOffset() {
		return outputOffset;
	}
	void setOutputBufferOffset(int val) {
		outputOffset = val;
	}

	int getInputBufferOffset() {
		return inputOffset;
	}
	void setInputBufferOffset(int val) {
		inputOffset = val;
	}

	/**
	 * @return Length of this field, in number of bytes.
	 */
	int getLength() {
		return length;
	}
	/**
	 * @param len Length of this field, in number of bytes.
	 */
	void setLength(int len) {
		length = len;
	}

	char getDatatype() {
		return datatype;
	}
	void setDatatype(char type) {
		datatype = type;
	}

	int getDecimalPositions() {
		return displayFieldObject.getDecimalPositions();
	}

	char getUsage() {
		return displayFieldObject.getUsage();
	}

	int getLine() {
		return location_y;
	}
	void setLine(int line) {
		location_y = line;
	}

	int getColumn() {
		return location_x;
	}
	void setColumn(int col) {
		location_x = col;
	}

	/**
	 * @return Starting column of the field.
	 */
	int getPosition() {
		// Same value as getColumn.
		return getColumn();
	}

	int getCheck() {
		return check;
	}
	void setCheck(int check) {
		this.check = check;
	}

	int getDisplayAttribute() {
		return dspatr;
	}
	String getDisplayAttributeField() {
		return dspatrField;
	}
	void setDisplayAttributes(int dspatr, String dspatrField) {
		this.dspatr = dspatr;
		this.dspatrField = dspatrField;
	}

	int getEntryFieldAttribute() {
		return entfldatr;
	}
	boolean getEntryFieldCursorVisible() {
		return entfldCursorVisible;
	}
	void setEntryFieldAttributes(int entfldatr, boolean entfldCursorVisible) {
		this.entfldatr = entfldatr;
		this.entfldCursorVisible = entfldCursorVisible;
	}

	boolean getValidateNumeric() {
		return displayFieldObject.getValidateNumeric();
	}

	int getChangeIndicator() {
		return displayFieldObject.getChange();
	}

	int getBlanksIndicator() {
		return displayFieldObject.getBlanks();
	}

	String getCheckMessageID() {
		return chkmsgid_ID;
	}
	String getCheckMessageIDFile() {
		return chkmsgid_file;
	}
	String getCheckMessageIDField() {
		return chkmsgid_field;
	}
	void setCheckMessageID(String msgid, String msgfile, String msgfield) {
		chkmsgid_ID = msgid;
		chkmsgid_file = msgfile;
		chkmsgid_field = msgfield;
	}

	int getContinuedEntryField() {
		return displayFieldObject.getContinuedEntryField();
	}

	int getColor() {
		return color;
	}
	void setColor(int color) {
		 this.color = color;
	}

	int getCompareOperator() {
		return displayFieldObject.getCompareOp();
	}
	String getCompareValue() {
		return displayFieldObject.getCompareValue();
	}

	boolean getDateField() {
		return displayFieldObject.getDateKeywordSet();
	}

	boolean getDateIsJob() {
		return displayFieldObject.getDateIsJob();
	}

	boolean getDateIs4Digits() {
		return displayFieldObject.getDateIs4Digits();
	}

	String getDateFormat() {
		return displayFieldObject.getDateFormat();
	}

	String getDateSeparator() {
		return displayFieldObject.getDateSeparator();
	}

	String getDefault() {
		return displayFieldObject.getDefault();
	}

	void setInitialDefaultValue(String dftval) {
		this.dftval = dftval;
	}
	String getInitialDefaultValue() {
		return dftval;
	}

	String getEditCode() {
		return displayFieldObject.getEditCode();
	}

	String getEditCodeOption() {
		return displayFieldObject.getEditCodeOption();
	}

	String getEditMask() {
		return displayFieldObject.getEditMask();
	}

	String getEditWord() {
		return displayFieldObject.getEditWord();
	}

	int getErrorMessageResponse() {
		return errmsgResponse;
	}
	String getErrorMessage() {
		return errmsg;
	}
	void setErrorMessage(int errmsgResponse, String errmsg) {
		this.errmsgResponse = errmsgResponse;
		this.errmsg = errmsg;
	}

	int getErrorMessageIDResponse() {
		return errmsgIDResponse;
	}
	String getErrorMessageID() {
		return errmsgID;
	}
	String getErrorMessageIDFile() {
		return errmsgIDFile;
	}
	String getErrorMessageIDField() {
		return errmsgIDDataField;
	}
	void setErrorMessageID(int errmsgIDResponse, String errmsgID, String errmsgIDFile, String errmsgIDDataField) {
		this.errmsgIDResponse = errmsgIDResponse;
		this.errmsgID = errmsgID;
		this.errmsgIDFile = errmsgIDFile;
		this.errmsgIDDataField = errmsgIDDataField;
	}

	public String getCursorProgressionField() {
		return displayFieldObject.getCursorProgressionField();
	}

	boolean getFloatingPointToFixedDecimal() {
		return displayFieldObject.getFloatingPointToFixedDecimal();
	}

	boolean getFloatingPointIsDoublePrecision() {
		return displayFieldObject.getFloatingPointIsDoublePrecision();
	}

	void setHelpArea(int top, int left, int bottom, int right) {
		hlparaTop = top;
		hlparaLeft = left;
		hlparaBottom = bottom;
		hlparaRight = right;
	}

	void setHelpAreaField(String fieldName, int choice) {
		hlparaField = fieldName;
	}

	void setHelpBoundary(boolean flag) {
		hlpbdy = flag;
	}
	boolean getHelpBoundary() {
		return hlpbdy;
	}

	void setHelpRecord(String recordName, String filename) {
		hlprcdFormatName = recordName;
		hlprcdFilename = filename;
	}
	String getHelpRecord() {
		return hlprcdFormatName;
	}
	String getHelpRecordFilename() {
		return hlprcdFilename;
	}

	int getHelpID() {
		return displayFieldObject.getHelpID();
	}

	String getHTML() {
		return displayFieldObject.getHTML();
	}

	String[] getMapValues() {
		return displayFieldObject.getMapValues();
	}

	int getMessageConstantLength() {
		return msgconlen;
	}
	String getMessageConstantID() {
		return msgconMsgID;
	}
	String getMessageConstantFilename() {
		return msgconMsgFilename;
	}
	void setMessageConstant(int msgconlen, String msgconMsgID, String msgconMsgFilename) {
		this.msgconlen = msgconlen;
		this.msgconMsgID = msgconMsgID;
		this.msgconMsgFilename = msgconMsgFilename;
	}

	String getMessageID() {
		return msgid;
	}
	String getMessageIDPrefix() {
		return msgidPrefix;
	}
	String getMessageIDFile() {
		return msgidFile;
	}
	void setMessageID(String msgidPrefix, String msgid, String msgidFile) {
		this.msgidPrefix = msgidPrefix;
		this.msgid = msgid;
		this.msgidFile = msgidFile;
	}

	boolean getNoCCSID() {
		return displayFieldObject.getNoCCSID();
	}

	String getRangeLowValue() {
		return displayFieldObject.getRangeLowValue();
	}

	String getRangeHighValue() {
		return displayFieldObject.getRangeHighValue();
	}

	boolean getSystemName() {
		return displayFieldObject.getSystemName();
	}

	boolean getTime() {
		return displayFieldObject.getTime();
	}

	String getTimeFormat() {
		return displayFieldObject.getTimeFormat();
	}

	String getTimeSeparator() {
		return displayFieldObject.getTimeSeparator();
	}

	boolean getUser() {
		return displayFieldObject.getUser();
	}
 
	String[] getValues() {
		return displayFieldObject.getValues();
	}

	/**
	 * Hidden fields ('H') count as input-capable, which sets the unprotected default in
	 * initializeAndUpdate.
	 */
	boolean isInputCapable() {
		char usage = getUsage();
		return usage == 'I' || usage == 'B' || usage == 'H';			// input capable: input-only, input/output, hidden
	}
	
	boolean isOutputCapable() {
		// Any usage other than 'I', including blank, counts as output-capable.
		return getUsage() != 'I';										// output capable; everything but input-only
	}
	
	boolean isInputOnly() {
		return getUsage() == 'I';
	}

	/**
	 * @return <code>true</code> if a message ID (not a message constant) is specified for the field.
	 */
	boolean isMessageIDField() {
		return msgid != null;
	}

	boolean hasOutputBufferAllocation() {
		// Only fields that are not input-only, not constants and have no message ID occupy space
		// in the output buffer.
		return !isInputOnly() && !isConstantField() && !isMessageIDField();
	}

	String replaceFieldNamesWithFieldStringValues(String filename) {
		// Resolves a name that may be qualified as library/name. A part starting with '&' is
		// replaced by the string value of that field in the same record. The text splits at the
		// first '/' and each side is resolved recursively, so "&LIB/FILE" becomes the value of LIB
		// plus "/FILE". A missing field, a null part or any exception gives null.
		if (filename == null)
			return null;
		try {
			int index = filename.indexOf('/');
			if (index < 0) {
				if (filename.length() > 0 && filename.charAt(0) == '&') {		// do we start with '&' which must denote a field name ? (e.g., ___&WSNAM_... 
					ActiveField af = activeRecord.getActiveFieldNamed(filename.substring(1));
					if (af != null)
						return af.getStringValue();
					return null;
				}
				return filename;
			}
			String library = filename.substring(0, index);
			filename = filename.substring(index + 1);
			library = replaceFieldNamesWithFieldStringValues(library);
			filename = replaceFieldNamesWithFieldStringValues(filename);
			if (library == null || filename == null)
				return null;
			return library + "/" + filename;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param line Line
	 * @param column Column
	 * @return <code>true</code> if cursor is before the start of the help area (line/column-wise).
	 */
	boolean isCursorBeforeActiveHelpArea(int line, int column) {
		// With a rectangle, the cursor is before the area when its line is above the top, or when
		// its line is within top..bottom and its column is left of the left edge. With a help
		// field, only the line is compared. A missing help field, or no area at all, counts as
		// before.
		boolean result = false;
		if (hlparaTop >= 0) {
			if (line < hlparaTop)
				result = true;
			else if (line <= hlparaBottom)
				if (column < hlparaLeft)
					result = true;
		}
		else if (hlparaField != null) {
			ActiveField af = activeRecord.getActiveFieldNamed(hlparaField);
			if (af == null)
				return true;
			if (line < af.getLine())
				result = true;
		}
		else
			result = true;
		return result;
	}

	/**
	 * @param line Line
	 * @param column Column
	 * @return <code>true</code> if cursor is after the end of the help area (line/column-wise).
	 */
	boolean isCursorAfterActiveHelpArea(int line, int column) {
		// Mirror of isCursorBeforeActiveHelpArea: below the bottom, or within top..bottom and
		// right of the right edge. A missing help field, or no area, counts as after.
		boolean result = false;
		if (hlparaTop >= 0) {
			if (line > hlparaBottom)
				result = true;
			else if (line >= hlparaTop)
				if (column > hlparaRight)
					result = true;
		}
		else if (hlparaField != null) {
			ActiveField af = activeRecord.getActiveFieldNamed(hlparaField);
			if (af == null)
				return true;
			if (line > af.getLine())
				result = true;
		}
		else
			result = true;
		return result;
	}

	/**
	 * @param line Line
	 * @param column Column
	 * @return <code>true</code> if cursor position is in the help area.
	 */
	boolean isCursorInActiveHelpArea(int line, int column) {
		// The rectangle test includes its edges; with a help field, any column on that field's
		// line counts as inside.
		if (hlparaTop >= 0) {
			if (line >= hlparaTop && line <= hlparaBottom)
				if (column >= hlparaLeft && column <= hlparaRight)
					return true;
		}
		else if (hlparaField != null) {
			ActiveField af = activeRecord.getActiveFieldNamed(hlparaField);
			if (af == null)
				return false;
			if (line == af.getLine())
				return true;
		}
		return false;
	}

	String getSystemNameValue() {
		return "*SYSNAME";
	}

	String getUserProfileNameValue() {
		// A fixed value padded with blanks to 10 characters.
		return "*USER     ";
	}

	//-----------------------------------------------------------------------------------------
	// Variable storage

	private String fieldVariable = "";

	int getIntValue() {
		// A null or non-integer value gives 0; a zoned string such as "00042" parses to 42.
		if (fieldVariable == null)
			return 0;
		try {
			return Integer.valueOf(fieldVariable).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	int getByteValue() {
		// Returns the low byte of the first character; an empty value throws inside the try and
		// gives 0.
		if (fieldVariable == null)
			return 0;
		int val = 0;
		try {
			val = fieldVariable.charAt(0) & 0xff;
		} catch (Exception e) {}
		return val;
	}

	String getStringValue() {
		return fieldVariable;
	}

	boolean setValue(String value) {
		// Without an owning record the buffer stays null, so the write reports false, but the
		// string value is still stored.
		byte[] recordData = null;
		int recordDataOffset = 0;
		int recordDataLength = 0;
		if (activeRecord != null) {
			recordData = activeRecord.getData();
			recordDataOffset = activeRecord.getDataOffset();
			recordDataLength = activeRecord.getDataLength();
		}
		return updateBytesFromValue(value, recordData, recordDataOffset, recordDataLength);
	}

	private boolean updateBytesFromValue(String value, byte[] recordData, int recordDataOffset, int recordDataLength) {
		// Stored before the byte write, so the string is kept even when the write fails.
		fieldVariable = value;
		DisplayFieldObject field = getDisplayFieldObject();
		if (field == null)
			return false;
		return setInputBufferUsingValue(value, recordData, recordDataOffset, recordDataLength);
	}

	/**
	 * Update the variable using the current field data.
	 */
	boolean updateValueFromBytes(byte[] recordData, int recordDataOffset, int recordDataLength) {
		DisplayFieldObject field = getDisplayFieldObject();
		if (field == null)
			return false;
		// Reads from the output-buffer offset, while setValue writes at the input-buffer offset.
		fieldVariable = getValueFromOutputBuffer(recordData, recordDataOffset, recordDataLength);
		return true;
	}

	/**
	 * Writes the low 8 bits of each character from fieldOffset up to end. Characters past end are
	 * dropped and blanks pad a short value, so "AB" in 4 bytes becomes 'A','B',' ',' '. A null
	 * value writes all blanks.
	 */
	static boolean setBytesFromString(String value, byte[] recordData, int fieldOffset, int end) {
		int j = 0;
		int valueLen = 0;
		if (value != null)
			valueLen = value.length();
		for (int i = fieldOffset; i < end; i++) {
			char ch;
			if (j >= valueLen)
				ch = ' ';
			else
				ch = value.charAt(j);
			recordData[i] = (byte)(ch & 0xff);
			j++;
		}
		return true;
	}

	static boolean setFloatBytesFromString(String value, byte[] recordData, int fieldOffset) {
		// A null or unparsable value is written as 0. The float bits are written as 4 bytes, most
		// significant first; an index past the array stops the write part-way, and the result is
		// true in every case.
		float fvalue = 0;
		try {
			fvalue = (float)Double.valueOf(value).doubleValue();
		} catch (Exception e) {}
		int ivalue = Float.floatToIntBits(fvalue);
		try {
			recordData[fieldOffset] = (byte)((ivalue >> 24) & 0xff);
			recordData[fieldOffset+1] = (byte)((ivalue >> 16) & 0xff);
			recordData[fieldOffset+2] = (byte)((ivalue >> 8) & 0xff);
			recordData[fieldOffset+3] = (byte)(ivalue & 0xff);
		} catch (Exception e) {}
		return true;
	}

	static boolean setDoubleBytesFromString(String value, byte[] recordData, int fieldOffset) {
		double dvalue = 0;
		try {
			dvalue = Double.valueOf(value).doubleValue();
		} catch (Exception e) {}
		// Splits the 64-bit pattern into high and low words and writes 8 bytes, most significant
		// first; parse failures write 0.
		long lvalue = Double.doubleToLongBits(dvalue);
		int ms = (int)(lvalue >> 32);
		int ls = (int)(lvalue & 0xffffffff);
		try {
			recordData[fieldOffset] = (byte)((ms >> 24) & 0xff);
			recordData[fieldOffset+1] = (byte)((ms >> 16) & 0xff);
			recordData[fieldOffset+2] = (byte)((ms >> 8) & 0xff);
			recordData[fieldOffset+3] = (byte)(ms & 0xff);
			recordData[fieldOffset+4] = (byte)((ls >> 24) & 0xff);
			recordData[fieldOffset+5] = (byte)((ls >> 16) & 0xff);
			recordData[fieldOffset+6] = (byte)((ls >> 8) & 0xff);
			recordData[fieldOffset+7] = (byte)(ls & 0xff);
		} catch (Exception e) {}
		return true;
	}

	static Object[] removeNonNumerics(String curValue, int len, int decimalPositions, boolean zeroIsBlanks, boolean impliedDecimalPlace, boolean stripLeadingZeroes) {
		// Returns {digit StringBuffer, Boolean negative}, or null when dropping extra decimal
		// digits would lose a non-zero digit. Blanks become zeroChar and digits are kept. '-'
		// marks negative when it comes before any digit or is the last character. The decimal
		// separator records the decimal position unless decimals are implied. A last character
		// with bit 0x40 set is read as a negative overpunch with that bit cleared. Every other
		// character is dropped.
		if (curValue == null)
			curValue = "";
		curValue = curValue.trim();
		StringBuffer buf = new StringBuffer();
		int decimalIndex = -1;
		boolean numericIsNegative = false;
		boolean numericIsZero = true;
		for (int i = 0; i < curValue.length(); i++) {
			char ch = curValue.charAt(i);
			if (ch == ' ') {
				buf.append(zeroChar);
				continue;
			}
			if (ch >= '0' && ch <= '9') {
				buf.append(ch);
				if (numericIsZero) {
					if (ch != '0')
						numericIsZero = false;
				}
				continue;
			}
			if (ch == '-') {
				if (buf.length() == 0 || i == curValue.length() - 1)
					numericIsNegative = true;
				continue;
			}
			if (ch == decimalSep && !impliedDecimalPlace) {
				decimalIndex = buf.length();
				continue;
			}
			if (i == curValue.length() - 1) {
				if ((ch & 0xff & 0x40) == 0x40) {
					numericIsNegative = true;						/* allow negative overpunch representation ? if so, clear bit for zero character */
					buf.append((char)(ch & 0xff & ~0x40));
					if (numericIsZero) {
						if (ch != '0')
							numericIsZero = false;
					}
					continue;
				}
			}
		}
		// With no explicit separator, the decimal point goes after all digits, or, when decimals
		// are implied, decimalPositions digits from the right.
		if (decimalIndex < 0) {
			if (!impliedDecimalPlace)
				decimalIndex = buf.length();
			else
				decimalIndex = buf.length() - decimalPositions;
		}
		// Makes the fraction exactly decimalPositions digits long. With zeroChar '0' and 2
		// decimals, "12.5" gives "125" and then "1250". "1.230" is truncated to "123", while
		// "1.235" returns null.
		if (decimalIndex >= 0) {
			int curDecPos = buf.length() - decimalIndex;
			if (decimalPositions > curDecPos) {
				int diff = decimalPositions - curDecPos;
				for (int i = 0; i < diff; i++)
					buf.append(zeroChar);
			}
			else if (decimalPositions < curDecPos) {
				for (int i = decimalIndex + decimalPositions; i < decimalIndex + curDecPos; i++) {
					if (buf.charAt(i) != zeroChar)
						return null;
				}
				buf.setLength(decimalIndex + decimalPositions);
			}
		}
		else if (!impliedDecimalPlace) {
			if (decimalPositions > 0) {
				for (int i = 0; i < decimalPositions; i++)
					buf.append(zeroChar);
			}
		}
		else if (decimalPositions > 0) {
			if (buf.length() < decimalPositions) {
				int diff = decimalPositions - buf.length();
				if (diff > 0) {
					if (buf.length() == 0) {
						buf.append(zeroChar);
						diff--;
					}
				}
				for (int i = 0; i < diff; i++)
					buf.insert(0, zeroChar);
			}
		}
		// Left-pads with zeroChar to len. An empty buffer receives one zero first, so the result
		// is always len characters when it was shorter.
		if (buf.length() < len) {
			int diff = len - buf.length();
			if (diff > 0) {
				if (diff == len) {
					buf.append(zeroChar);
					diff--;
				}
			}
			for (int i = 0; i < diff; i++)
				buf.insert(0, zeroChar);
		}
		// An all-zero value with zeroIsBlanks becomes len blanks and is never negative. When len
		// exceeds the 55-blank literal, substring throws and the padded digits are kept.
		if (numericIsZero && zeroIsBlanks) {
			numericIsNegative = false;
			try {
				buf = new StringBuffer("                                                       ".substring(0, len));
			} catch (Exception e) {}
		}
		else if (stripLeadingZeroes) {
			// Blanks leading zeros in the integer part only. With no decimals and a zero value,
			// the last digit is kept, so "00120" becomes "  120" and "00000" becomes "    0".
			int index = buf.length() - decimalPositions;
			if (decimalPositions == 0)
				if (numericIsZero)
					index--;
			for (int i = 0; i < index; i++) {
				if (buf.charAt(i) != zeroChar)
					break;
				buf.setCharAt(i, ' ');
			}
		}
		Object[] o = new Object[2];
		o[0] = buf;
		o[1] = new Boolean(numericIsNegative);
		return o;
	}

	static boolean setZonedDecimalBytesFromString(String value, int fieldLen, int decimalPositions, boolean isSignedNumeric, byte[] recordData, int fieldOffset, int end) {
		// isSignedNumeric is passed as impliedDecimalPlace, so for 'S' fields any separator is
		// ignored and decimals are counted from the right.
		Object[] o = removeNonNumerics(value, fieldLen, decimalPositions, false, isSignedNumeric, false);
		if (o == null)
			return false;
		value = ((StringBuffer)o[0]).toString();
		boolean isNeg = ((Boolean)o[1]).booleanValue();
		// Skips any excess leading digits so that the rightmost fieldLen digits are written.
		int  j = Math.max(0, value.length() - fieldLen), byteval;
		int i;
		for (i = fieldOffset; i < end-1; i++) {
			byteval = value.charAt(j++) & 0xff;
			recordData[i] = (byte)byteval;
		}
		// The last byte carries the sign. With zeroChar '0', "-12" in a 4-byte signed field with 0
		// decimals is written as '0','0','1', then '2' with bit 0x40 set.
		if (i < end) {
			byteval = value.charAt(j) & 0xff;
			if (isNeg)
				byteval |= 0x40;			// set bit for negative overpunch zone indication
			recordData[i] = (byte)byteval;
		}
		return true;
	}

	/**
	 * Maps each byte to the character with the same low 8 bits, the reverse of setBytesFromString.
	 */
	static String getStringFromBytes(byte[] recordData, int fieldOffset, int end) {
		StringBuffer myValue = new StringBuffer();
		for (int i = fieldOffset; i < end; i++)
			myValue.append((char)(recordData[i] & 0xff));
		return myValue.toString();
	}

	static String getStringFromFloatBytes(byte[] recordData, int fieldOffset) {
		int ivalue = 0;
		try {
			// Rebuilds the 32-bit pattern from 4 bytes, most significant first; an index past the
			// array leaves the remaining bits 0.
			ivalue |= (recordData[fieldOffset] & 0xff) << 24;
			ivalue |= (recordData[fieldOffset+1] & 0xff) << 16;
			ivalue |= (recordData[fieldOffset+2] & 0xff) << 8;
			ivalue |= recordData[fieldOffset+3] & 0xff;
		} catch (Exception e) {}
		float fvalue = Float.intBitsToFloat(ivalue);
		return "" + fvalue;
	}

	static String getStringFromDoubleBytes(byte[] recordData, int fieldOffset) {
		long lvalue = 0;
		try {
			// Assembles the high word from the first 4 bytes and moves it up 32 bits, then ORs in
			// the low word from the next 4 bytes.
			lvalue |= (long)((recordData[fieldOffset] & 0xff) << 24);
			lvalue |= (long)((recordData[fieldOffset+1] & 0xff) << 16);
			lvalue |= (long)((recordData[fieldOffset+2] & 0xff) << 8);
			lvalue |= (long)(recordData[fieldOffset+3] & 0xff);
			lvalue <<= 32;
			lvalue |= ((long)(recordData[fieldOffset+4] & 0xff)) << 24;
			lvalue |= (long)((recordData[fieldOffset+5] & 0xff) << 16);
			lvalue |= (long)((recordData[fieldOffset+6] & 0xff) << 8);
			lvalue |= (long)(recordData[fieldOffset+7] & 0xff);
		} catch (Exception e) {}
		double dvalue = Double.longBitsToDouble(lvalue);
		return Double.toString(dvalue);
    }

	private boolean setBufferUsingValue(String value, byte[] buffer, int bufferOffset, int bufferLength, int offset) {
		if (buffer == null)
			return false;
		// The field starts at bufferOffset plus its own offset, and its end is clipped to
		// bufferLength.
		int fieldOffset = bufferOffset + offset;
		int end = fieldOffset + length;
		if (end > bufferLength)
			end = bufferLength;
		int decimalPositions = getDecimalPositions();
		// Float fields write 4 or 8 bytes from fieldOffset whatever the length or clipped end.
		// Numeric fields are zoned: 'D' uses 0 decimals and is unsigned, and 'S' uses implied
		// decimals. All other fields are written as characters.
		if (datatype == 'F') {
			boolean isDoublePrecision =getFloatingPointIsDoublePrecision();
			if (!isDoublePrecision)
				return setFloatBytesFromString(value, buffer, fieldOffset);
			return setDoubleBytesFromString(value, buffer, fieldOffset);
		}
		if (decimalPositions >= 0) {
			if (datatype == 'D')
				return setZonedDecimalBytesFromString(value, length, 0, false, buffer, fieldOffset, end);
			return setZonedDecimalBytesFromString(value, length, decimalPositions, datatype == 'S', buffer, fieldOffset, end);
		}
		return setBytesFromString(value, buffer, fieldOffset, end);		
	}

	boolean setOutputBufferUsingValue(String value, byte[] buffer, int bufferOffset, int bufferLength) {
		int offset = getOutputBufferOffset();
		return setBufferUsingValue(value, buffer, bufferOffset, bufferLength, offset);
	}
	
	boolean setInputBufferUsingValue(String value, byte[] buffer, int bufferOffset, int bufferLength) {
		int offset = getInputBufferOffset();
		return setBufferUsingValue(value, buffer, bufferOffset, bufferLength, offset);
	}

	private String getValueFromBuffer(byte[] buffer, int bufferOffset, int bufferLength, int offset) {
		// Mirror of setBufferUsingValue for reading, with the same offset, clipping and choice by
		// datatype.
		if (buffer == null)
			return null;
		int fieldLen = getLength();
		int decimalPositions = getDecimalPositions();
		char datatype = getDatatype();
		int fieldOffset = bufferOffset + offset;
		int end = fieldOffset + fieldLen;
		if (end > bufferLength)
			end = bufferLength;
		if (datatype == 'F') {
			boolean isDoublePrecision = getFloatingPointIsDoublePrecision();
			if (!isDoublePrecision)
				return getStringFromFloatBytes(buffer, fieldOffset);
			return getStringFromDoubleBytes(buffer, fieldOffset);
		}
		else
		if (decimalPositions >= 0) {
			if (datatype == 'D')
				return getStringFromZonedDecimalBytes(fieldLen, 0, buffer, fieldOffset, end);
			return getStringFromZonedDecimalBytes(fieldLen, decimalPositions, buffer, fieldOffset, end);
		}
		return getStringFromBytes(buffer, fieldOffset, end);
	}

	String getValueFromInputBuffer(byte[] buffer, int bufferOffset, int bufferLength) {
		int offset = getInputBufferOffset();
		return getValueFromBuffer(buffer, bufferOffset, bufferLength, offset);
	}
	
	String getValueFromOutputBuffer(byte[] buffer, int bufferOffset, int bufferLength) {
		int offset = getOutputBufferOffset();
		return getValueFromBuffer(buffer, bufferOffset, bufferLength, offset);
	}

	static String getStringFromZonedDecimalBytes(int len, int decimalPositions, byte[] data, int startOffset, int endOffset) {
		// Copies bytes as characters and turns blanks into zeroChar. An overpunched last byte is
		// returned unchanged, without a '-' sign.
		StringBuffer myValue = new StringBuffer();
		int i;
		for (i = startOffset; i < endOffset-1; i++) {
			char val = (char)(data[i] & 0xff);
			if (val == ' ')
				val = zeroChar;
			myValue.append(val);
		}
		if (i < endOffset) {
			int intval = data[i] & 0xff;
			char val = (char)intval;
			if (val == ' ')
				val = zeroChar;
			myValue.append(val);
		}
		return myValue.toString();
	}

	static int getIntegerFieldValue(DisplayFieldObject displayFieldObject, byte[] data, int dataOffset, int dataLen) {
		// Reads the field at its output-buffer offset as zoned digits and parses an int. A value
		// that does not parse, such as one whose last byte carries the overpunch bit, gives 0;
		// bytes "0042" give 42.
		int fieldLen = displayFieldObject.getLength();
		int decimalPositions = displayFieldObject.getDecimalPositions();
		int offset = displayFieldObject.getOutputBufferOffset();
		int fieldOffset = dataOffset + offset;
		int end = fieldOffset + fieldLen;
		if (end > dataLen)
			end = dataLen;
		int result = 0;
		String fieldVariable = getStringFromZonedDecimalBytes(fieldLen, decimalPositions, data, fieldOffset, end); 
		if (fieldVariable != null) {
			try {
				result = Integer.valueOf(fieldVariable).intValue();
			} catch (Exception e) {}
		}
		return result;
	}

}
