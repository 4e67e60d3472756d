/*
 * Keeps the run-time state of one field of a display record and moves its value between a cached
 * string and the record's byte buffers. The first initializeAndUpdate call copies fixed attributes
 * from the DisplayFieldObject; every call then recomputes the indicator-conditioned properties
 * (check bits, display and entry attributes, colour, messages, help area) from the conditions
 * array. Values are converted by datatype: character bytes, zoned digits with a 0x40 sign bit, or
 * big-endian float/double. Names starting with '&' are resolved through the owning ActiveRecord,
 * which also supplies the data buffer. zeroChar and decimalSep are static, so each construction
 * overwrites them for every instance and for the static conversion helpers.
 */
package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

/**
 * Each instance wraps one DisplayFieldObject inside one ActiveRecord; the constructor only stores
 * references, so offsets, length and datatype stay at -1 or blank until initializeAndUpdate has
 * run once.
 */
class ActiveField
{
	// re-usable data read from DisplayFileObject
	private static char zeroChar;
    /**
     * Treated as a decimal point by removeNonNumerics only when useDecimalSep is false; otherwise
     * the character is ignored like any other non-digit.
     */
    private static char decimalSep;
    /**
     * Guards the one-time copy at the top of initializeAndUpdate, so later changes to the
     * DisplayFieldObject's length, offsets or datatype are not picked up.
     */
    private boolean initialized = false;
    private boolean hasBeenWrittenOnce = false;
    
    // data at initialized
    private String name = null;
    private ActiveRecord activeRecord = null;
    private DisplayFieldObject displayFieldObject = null;
    private char specification = ' ';
    private char datatype = ' ';
    /**
     * Offsets are relative to the start of the record data; getValueFromBuffer and
     * setBufferUsingValue add them to the record offset they are given.
     */
    private int outputOffset = -1;
    private int inputOffset = -1;
    private int length = -1;
    
    // data at run time based on conditioning indicators and filter conditions
	private int location_x = -1;
	private int location_y = -1;
    private int check = 0;
    private int dspatr = 0;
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
     * A negative top means there is no rectangular help area, and the cursor tests then fall back
     * to hlparaField or to the no-area answer.
     */
    private int hlparaTop = -1;
    private int hlparaLeft = -1;
    private int hlparaBottom = -1;
    private int hlparaRight = -1;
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
	 * Starts as an empty string, so getStringValue returns "" before the first setValue or
	 * updateValueFromBytes; either of those can later store null.
	 */
	private String fieldVariable = "";
	
	/**
	 * zeroChar and decimalSep are written to static fields, so the last constructed field decides
	 * them for every other field as well.
	 */
	ActiveField(String name, ActiveRecord activeRecord, DisplayFieldObject displayFieldObject, char zeroChar, char decimalSep)
	{
		this.name = name;
		this.activeRecord = activeRecord;
		this.displayFieldObject = displayFieldObject;
		ActiveField.zeroChar = zeroChar;
		ActiveField.decimalSep = decimalSep; 
	}

	// refreshes the conditioned properties of the field
	void initializeAndUpdate(boolean[] conditions, String formatName, int recordWidth, boolean boldDisplay, boolean recordCursor)
	{
		// Runs only on the first call; the fixed attributes are copied here and the record is told
		// about help specifications and input-capable fields.
		if ( ! initialized)
		{
	    	char spec = displayFieldObject.getSpecification();
	    	// Specification 'H' marks the whole record as carrying help specifications.
	    	if (spec == 'H') activeRecord.setHasHelpSpecifications(true);
	        setSpecification(spec);
	    	
	    	setLength(displayFieldObject.getLength());
	    	setOutputBufferOffset(displayFieldObject.getOutputBufferOffset());
	    	setInputBufferOffset(displayFieldObject.getInputBufferOffset());
	    	char dtype = displayFieldObject.getDatatype();
	    	// A blank datatype is defaulted from the numeric details: decimal positions 0 or more
	    	// with no edit code and no edit word give 'S', with either one give 'Y', and negative
	    	// decimal positions give 'A'. Example: decimal positions 2, edit code "J" gives 'Y'.
	    	if (dtype == ' ')
	    	{
	    		if (displayFieldObject.getDecimalPositions() >= 0)
	    		{
	    			String editCode = displayFieldObject.getEditCode(); 
	    			String editWord = displayFieldObject.getEditWord(); 
	    			if (editCode == null && editWord == null)
	    				dtype = 'S'; // assume signed
	    			else
	    				dtype = 'Y'; // assume zoned
	    		}
	    		else dtype = 'A';
	    	}
	    	setDatatype(dtype);
	    	// Input-capable means usage 'I', 'B' or 'H', per isInputCapable.
	    	if (isInputCapable()) activeRecord.setRecordContainsInputCapableFields(true);
	    	initialized = true;
		}

		// Derive check validations for this field
		int cval = 0;
		int dattr = 0;
		// Non-input fields end with check 0 and base display attribute 0; input-capable fields
		// start with attribute 4 before the change-field defaults and conditioned values are
		// applied.
		if (isInputCapable())
		{
			dattr = 4;
			// Check parameters on CHANGE (CF) or input capable field
			String[] cdef = displayFieldObject.getChangeInputDefaults();
			// A null defaults array keeps attribute 4; an empty array clears it to 0; a non-empty
			// array replaces both the check bits and the attribute bits with the converted values.
			if (cdef != null)
			{
				if (cdef.length == 0)
					dattr = 0; // remove underlining when change field
				else
				{
					cval = DisplayFieldObject.convertCheckParams(cdef);
					// Display attributes parameters on CHANGE (CF) or input capable field
					dattr = DisplayFieldObject.convertDisplayAttributes(cdef);
				}
			}
			// Check parameters on field that controls how tested 
			ConditionedProperty[] dcheck = displayFieldObject.getCheckValidation(conditions, formatName);
			// When conditioned checks apply, cval is rebuilt from zero as the OR of their Integer
			// values, so the defaults derived above are discarded. Example: properties 1 and 4
			// give check 5.
			if (dcheck != null)
			{
				// base check value on conditional values
				cval = 0;
				for (int i=0; i<dcheck.length; i++)
				{
					Integer cd = (Integer)dcheck[i].getProperty(0);
					if (cd != null)
						cval = cval | cd.intValue();
				}
			}
			else if (cval != 0)
			{
				// add in non-conditioned check values because did not add yet
				dcheck = displayFieldObject.getCheckValidation(null, formatName);
				// turn off turned on overrides
				if (dcheck != null)
				{
					// With no conditioned match but non-zero defaults, the unconditioned check
					// list (fetched with null conditions) is cleared from cval bit by bit.
					// Example: cval 7 and one property 2 leave 5.
					for (int i=0; i<dcheck.length; i++)
					{
						Integer cd = (Integer)dcheck[i].getProperty(0);
						if (cd != null)
							cval = cval & (~cd.intValue()); // turn off what turned on
					}
				}
			}
		}
		setCheck(cval);
		
		// Check parameters on all other fields that change their display attributes
		String changeField = null;
		// A String property names the field that supplies display attributes and is stored as
		// dspatrField; Integer properties are ORed onto the base attribute. When several Strings
		// apply, the last one wins.
		ConditionedProperty[] dda = displayFieldObject.getDisplayAttributes(conditions, formatName);
		if (dda != null)
		{
			// base dspatr value on conditional values
			for (int i=0; i<dda.length; i++)
			{
				Object obj = dda[i].getProperty(0);
				if (obj instanceof String)
				{
					changeField = (String)obj;
					// A leading '&' is stripped, so "&FLD" is stored as "FLD".
					if (changeField != null && changeField.length() > 0 && changeField.charAt(0) == '&')
						changeField = changeField.substring(1);
				}
				else
				{
					Integer cd = (Integer)obj;
					if (cd != null)
						dattr = dattr | cd.intValue();
				}
			}
		}
		else if (dattr != 0)
		{
			// add in non-conditioned display attributes because did not add yet
			dda = displayFieldObject.getDisplayAttributes(null, formatName);
			// turn off turned on overrides
			if (dda != null)
			{
				// Mirrors the check handling: integer attributes from the unconditioned list are
				// cleared from dattr, and String entries are skipped because they are field names.
				for (int i=0; i<dda.length; i++)
				{
					Object obj = dda[i].getProperty(0);
					if (obj instanceof String)
						continue; // field name, not an attribute
					Integer cd = (Integer)obj;
					if (cd != null)
						dattr = dattr & (~cd.intValue()); // turn off what turned on
				}
			}
		}
		setDisplayAttributes(dattr, changeField);
		
		// Entry attributes and cursor visibility
		int fieldentryFieldValue = 0;
		int colorval = 0;
		boolean cursorVisible = true;
		// Entry attribute starts at 0, colour at 0 and the cursor visible; when no conditioned
		// property applies, 0 and visible are stored.
		ConditionedProperty[] ecp = displayFieldObject.getEntryFieldAttributes(conditions, formatName);
		if (ecp != null)
		{
			// Put together the value from the conditioned properties
			String keywordName;
			String keywordVal;
			// only first one (not multiple conditioners)
			String[] edef = (String[])(ecp[0].getProperty(0));
			// Each string is inspected separately; strings of three characters or fewer are
			// skipped, which also keeps the charAt(1) checks within range.
			if (edef != null)
			{
				for (int i=0; i<edef.length; i++)
				{
					keywordVal = edef[i];
					if (keywordVal == null || keywordVal.length() <= 3)
						continue;
					// A '*' string whose second character is 'N' hides the cursor; any other '*'
					// string has no effect.
					if (keywordVal.charAt(0) == '*')
					{
						if (keywordVal.charAt(1) == 'N')
							cursorVisible = false;
					}
					else if (keywordVal.charAt(0) == '(')
					{
						// A parenthesised string is split into tokens; the first token must start
						// with '*', and its second character chooses colour bits ('C') or display
						// attribute bits ('D'), both converted from the tokens after the first.
						String[] tokens = DDSStatement.parseStringIntoTokens(keywordVal);
						if (tokens == null || tokens.length <= 1) continue;
						keywordName = tokens[0];
						if (keywordName.charAt(0) != '*') continue;
						char ch1 = keywordName.charAt(1);
						if (ch1 == 'C') colorval |= DisplayFieldObject.convertColorParams(tokens, 1);
						else if (ch1 == 'D') fieldentryFieldValue |= DisplayFieldObject.convertDisplayAttributes(tokens, 1);
					}
				}
			}
			// put conditioned value combined above
			if (fieldentryFieldValue == 0) fieldentryFieldValue = 2;
			// An attribute and a colour that both stayed 0 are each replaced by 2 before they are
			// combined.
			if (colorval == 0) colorval = 2;
			// The mask keeps every attribute bit except 0x02, 0x08 and 0x10, and the colour value
			// is ORed in. Example: attribute 2 and colour 2 give 2.
			if (colorval >= 0)
			{
				// clear the color bits and OR in the color value
				int combined = ((fieldentryFieldValue & 0xFFFFFFE5) | colorval);
				// drop bit 4 for some color and attribute combinations
				if ((combined & 7) == 7)
				{
					// When the combined low three bits are all set but the attribute alone did not
					// have them, bit 4 is dropped. Example: attribute 5, colour 2 combine to 7; 5
					// & 7 is 5, so the result is 3.
					if ((fieldentryFieldValue & 7) != 7)
						combined = (combined & ~4);
				}
				else if (colorval == 8)
				{
					// Colour 8 with an attribute carrying all of 0x01, 0x04 and 0x08 also drops
					// bit 4. Example: attribute 13 masks to 5, ORs to 13, and ends as 9.
					if ((fieldentryFieldValue & 13) == 13)
						combined = (combined & ~4);
				}
				fieldentryFieldValue = combined;
			}
		}
		setEntryFieldAttributes(fieldentryFieldValue, cursorVisible);
		
		// error message id handling
		String chkmsgid_msgid = displayFieldObject.getCheckMessageID();
		String chkmsgid_msgfile = displayFieldObject.getCheckMessageIDMsgFile();
		String chkmsgid_msgdata = displayFieldObject.getCheckMessageIDMsgDataField();
		// The check message ID is only written when one is defined, so earlier values stay in
		// place on calls where none is set.
		if (chkmsgid_msgid != null)
		{
			if (chkmsgid_msgdata != null && chkmsgid_msgdata.length() > 0 && chkmsgid_msgdata.charAt(0) == '&')
				chkmsgid_msgdata = chkmsgid_msgdata.substring(1);
			
			setCheckMessageID(chkmsgid_msgid, chkmsgid_msgfile, chkmsgid_msgdata);
		}
		
		// in case changed color
		int colorDefault = -1;
		ConditionedProperty[] dfltColor = displayFieldObject.getFieldColor(conditions, formatName);
		if (dfltColor != null)
		{
			Integer cd = (Integer)dfltColor[0].getProperty(0);
			if (cd != null)
				colorDefault = cd.intValue();
		}
		// Colour is only replaced when a conditioned colour with a value of 0 or more applies;
		// otherwise the previous colour stays.
		if (colorDefault >= 0) setColor(colorDefault);
		
		// initial default
		String dftval = null;
		// Unlike colour, the initial default is reset to null on every call where no conditioned
		// value applies.
		ConditionedProperty[] idv = displayFieldObject.getInitialDefaultValue(conditions, formatName);
		if (idv != null)
			dftval = (String)idv[0].getProperty(0);
		setInitialDefaultValue(dftval);
		
		// error message
		int errmsgResponse = -1;
		String msgid = null;
		// Only the first matching property is used: index 0 is the response value and index 1 the
		// message. Both reset to -1 and null when none applies.
		ConditionedProperty[] emr = displayFieldObject.getErrorMessage(conditions, formatName);
		if (emr != null)
		{
			Integer rp = (Integer)(emr[0].getProperty(0));
			if (rp != null) errmsgResponse = rp.intValue();
			msgid = (String)(emr[0].getProperty(1));
		}
		setErrorMessage(errmsgResponse, msgid);
		
		// error message ID
		int errmsgIDResponse = -1;
		String msgID = null;
		String msgIDFile = null;
		String msgIDData = null;
		// Index 0 is the response, 1 the message ID, 2 the message file and 3 the data field name,
		// whose leading '&' is stripped.
		ConditionedProperty[] emid = displayFieldObject.getErrorMessageID(conditions, formatName);
		if (emid != null)
		{
			Integer rp = (Integer)(emid[0].getProperty(0));
			if (rp != null) errmsgIDResponse = rp.intValue();
			msgID = (String)(emid[0].getProperty(1));
			msgIDFile = (String)(emid[0].getProperty(2));
			msgIDData = (String)(emid[0].getProperty(3));
			if (msgIDData != null && msgIDData.length() > 0 && msgIDData.charAt(0) == '&')
				msgIDData = msgIDData.substring(1);
		}
		setErrorMessageID(errmsgIDResponse, msgID, msgIDFile, msgIDData);

		// The help area form is chosen by array length: 4 numbers give a rectangle, 3 give a field
		// name with a height, 2 need "*FLD" first, and a single "*RCD" covers the record. A null
		// array or other lengths leave the previous help area.
		String[] helpArea = displayFieldObject.getHelpArea();
		if (helpArea != null)
		{
			if (helpArea.length == 4)
			{
				int top = -1;
				int left = -1;
				int bottom = -1;
				int right = -1;
				// Each coordinate that fails to parse stays -1, and a top of -1 makes the cursor
				// tests treat the area as absent.
				try { top = Integer.valueOf(helpArea[0]); } catch (Exception e) {}
				try { left = Integer.valueOf(helpArea[1]); } catch (Exception e) {}
				try { bottom = Integer.valueOf(helpArea[2]); } catch (Exception e) {}
				try { right = Integer.valueOf(helpArea[3]); } catch (Exception e) {}
				setHelpArea(top, left, bottom, right);
			}
			else if (helpArea.length == 3)
			{
				int h = -1;
				try { h = Integer.valueOf(helpArea[2]); } catch (Exception e) {}
				// Element 1 is the field name and element 2 the height; an unparsable height
				// becomes -1.
				setHelpAreaField(helpArea[1], h);
			}
			else if (helpArea.length == 2)
			{
				// The name match is case-insensitive, so "*fld" is accepted as well.
				if ("*FLD".equalsIgnoreCase(helpArea[0]))
					setHelpAreaField(helpArea[1], -1);
			}
			else if (helpArea.length == 1 && "*RCD".equalsIgnoreCase(helpArea[0]))
			{
				int top = -1;
				int left = -1;
				int bottom = -1;
				int right = -1;
				// The rectangle spans the record's start and end lines, from column 0 to
				// recordWidth.
				setHelpArea(activeRecord.getStartLine(), 0, activeRecord.getEndLine(), recordWidth);
			}
		}
		
		boolean ishlpbdy = false;
		// Any matching property turns the boundary on; its contents are not read.
		ConditionedProperty[] hlpbdyProp = displayFieldObject.getHelpBoundary(conditions, formatName);
		if (hlpbdyProp != null)
			ishlpbdy = true;
		setHelpBoundary(ishlpbdy);
		
		String hlprcdFormatName = null;
		String hlprcdFilename = null;
		ConditionedProperty[] hlprcdProp = displayFieldObject.getHelpRecord(conditions, formatName);
		if (hlprcdProp != null)
		{
			hlprcdFormatName = (String)(hlprcdProp[0].getProperty(0));
			try
			{
				// The filename at index 1 is read inside a try, so a failing lookup or cast leaves
				// it null while the format name is kept.
				hlprcdFilename = (String)(hlprcdProp[0].getProperty(1));
			} catch (Exception e) {}
		}
		setHelpRecord(hlprcdFormatName, hlprcdFilename);
		
		int msgconlen = -1;
		String msgconMsgID = null;
		String msgconFile = null;
		// Index 0 is the length, 1 the message ID and 2 the file; all reset to -1 or null when
		// none applies.
		ConditionedProperty[] msgconProp = displayFieldObject.getMessageConstant(conditions, formatName);
		if (msgconProp != null)
		{
			Integer rp = (Integer)(msgconProp[0].getProperty(0));
			if (rp != null) msgconlen = rp.intValue();
			msgconMsgID = (String)(msgconProp[0].getProperty(1));
			msgconFile = (String)(msgconProp[0].getProperty(2));
		}
		setMessageConstant(msgconlen, msgconMsgID, msgconFile);
		
		String msgidPrefix = null;
		String msgidID = null;
		String msgidFile = null;
		// A non-null message ID makes isMessageIDField true, which removes the field from
		// hasOutputBufferAllocation.
		ConditionedProperty[] msgidProp = displayFieldObject.getMessageID(conditions, formatName);
		if (msgidProp != null)
		{
			msgidPrefix = (String)(msgidProp[0].getProperty(0));
			msgidID = (String)(msgidProp[0].getProperty(1));
			msgidFile = (String)(msgidProp[0].getProperty(2));
		}
		setMessageID(msgidPrefix, msgidID, msgidFile);
	}
	
	DisplayFieldObject getDisplayFieldObject() { return displayFieldObject; }
	/**
	 * A field counts as a constant when its usage is blank and its name is null or only
	 * whitespace.
	 */
	boolean isConstantField() { return (getUsage() == ' ') && (name == null || name.trim().length() == 0); }
	
    boolean getHasBeenWrittenOnce() { return hasBeenWrittenOnce; }
    void setHasBeenWrittenOnce(boolean hasBeenWrittenOnce) { this.hasBeenWrittenOnce = hasBeenWrittenOnce; }
    
	String getName() 									{ return name; }
	ActiveRecord getActiveRecord() 						{ return activeRecord; }
    
    char getSpecification() 							{ return specification; }
    void setSpecification(char specification) 			{ this.specification = specification; }
    
    int getOutputBufferOffset() 						{ return outputOffset; }
    void setOutputBufferOffset(int outputOffset) 		{ this.outputOffset = outputOffset; }
    
    int getInputBufferOffset() 							{ return inputOffset; }
    void setInputBufferOffset(int inputOffset) 			{ this.inputOffset = inputOffset; }
    
    int getLength() 									{ return length; }
    void setLength(int length) 							{ this.length = length; }
    
    char getDatatype() 									{ return datatype; }
    void setDatatype(char datatype) 					{ this.datatype = datatype; }
    
    int getDecimalPositions() 							{ return displayFieldObject.getDecimalPositions(); }
    char getUsage() 									{ return displayFieldObject.getUsage(); }

    int getLine() 										{ return location_y; }
    void setLine(int line) 								{ location_y = line; }

    int getColumn() 									{ return location_x; }
    void setColumn(int column) 							{ location_x = column; }
    /**
     * Position is the column alone; the line is not part of it.
     */
    int getPosition() 									{ return getColumn(); }
    
    int getCheck() 										{ return check; }
    void setCheck(int check) 							{ this.check = check; }
    
    int getDisplayAttribute() 							{ return dspatr; }
    String getDisplayAttributeField() 					{ return dspatrField; }
    void setDisplayAttributes(int dspatr, String dspatrField) 		{ this.dspatr = dspatr; this.dspatrField = dspatrField; }
    
    int getEntryFieldAttribute()				 		{ return entfldatr; }
    boolean getEntryFieldCursorVisible() 				{ return entfldCursorVisible; }
    void setEntryFieldAttributes(int entfldatr, boolean entfldCursorVisible)
    													{ this.entfldatr = entfldatr; this.entfldCursorVisible = entfldCursorVisible; }
    
    boolean getValidateNumeric() 						{ return displayFieldObject.getValidateNumeric(); }
    
    int getChangeIndicator() 							{ return displayFieldObject.getChange(); }
    
    int getBlanksIndicator() 							{ return displayFieldObject.getBlanks(); }

    String getCheckMessageID() 							{ return chkmsgid_ID; }
    String getCheckMessageIDFile() 						{ return chkmsgid_file; }
    String getCheckMessageIDField() 					{ return chkmsgid_field; }
    void setCheckMessageID(String ID, String file, String field)
    													{ chkmsgid_ID = ID; chkmsgid_file = file; chkmsgid_field = field; }
    
    int getContinuedEntryField() 						{ return displayFieldObject.getContinuedEntryField(); }
    
    int getColor() 										{ return color; }
    void setColor(int color) 							{ this.color = color; }
    
    int getCompareOperator() 							{ return displayFieldObject.getCompareOp(); }
    
    String getCompareValue() 							{ return displayFieldObject.getCompareValue(); }

    boolean getDateField() 								{ return displayFieldObject.getDateKeywordSet(); }
    boolean getDateIsJob() 								{ return displayFieldObject.getDateIsJob(); }
    boolean getDateIs4Digits() 							{ return displayFieldObject.getDateIs4Digits(); }
    String getDateFormat() 								{ return displayFieldObject.getDateFormat(); }
    String getDateSeparator() 							{ return displayFieldObject.getDateSeparator(); }
    
    String getDefault() 								{ return displayFieldObject.getDefault(); }
    
    void setInitialDefaultValue(String d) 				{ dftval = d; }
    String getInitialDefaultValue() 					{ return dftval; }
    
    String getEditCode() 								{ return displayFieldObject.getEditCode(); }
    String getEditCodeOption() 							{ return displayFieldObject.getEditCodeOption(); }
    
    String getEditMask() 								{ return displayFieldObject.getEditMask(); }
    
    String getEditWord() 								{ return displayFieldObject.getEditWord(); }

    int getErrorMessageResponse() 						{ return errmsgResponse; }
    String getErrorMessage() 							{ return errmsg; }
    void setErrorMessage(int resp, String msgid) 		{ errmsgResponse = resp; errmsg = msgid; }
    
    int getErrorMessageIDResponse() 					{ return errmsgIDResponse; }
    String getErrorMessageID() 							{ return errmsgID; }
    String getErrorMessageIDFile() 						{ return errmsgIDFile; }
    String getErrorMessageIDField() 					{ return errmsgIDDataField; }
    void setErrorMessageID(int resp, String msgid, String file, String dataField)
    													{ errmsgIDResponse = resp; errmsgID = msgid; errmsgIDFile = file; errmsgIDDataField = dataField; }
    
    public String getCursorProgressionField() 			{ return displayFieldObject.getCursorProgressionField(); }
    boolean getFloatingPointToFixedDecimal() 			{ return displayFieldObject.getFloatingPointToFixedDecimal(); }
    boolean getFloatingPointIsDoublePrecision() 		{ return displayFieldObject.getFloatingPointIsDoublePrecision(); }
    
    void setHelpArea(int top, int left, int bottom, int right)
    													{ this.hlparaTop = top; this.hlparaLeft = left; this.hlparaBottom = bottom; this.hlparaRight = right; }
    void setHelpAreaField(String fieldName, int height)	{ hlparaField = fieldName; }
    void setHelpBoundary(boolean helpBoundary) 			{ hlpbdy = helpBoundary; }
    boolean getHelpBoundary() 							{ return hlpbdy; }
    void setHelpRecord(String hlpRecordFormat, String hlpRecordFilename)
    													{ hlprcdFormatName = hlpRecordFormat; hlprcdFilename = hlpRecordFilename; }
    String getHelpRecord() 								{ return hlprcdFormatName; }
    String getHelpRecordFilename() 						{ return hlprcdFilename; }
    int getHelpID() 									{ return displayFieldObject.getHelpID(); }
    String getHTML() { return displayFieldObject.getHTML(); }

    String[] getMapValues() 							{ return displayFieldObject.getMapValues(); }
    
    int getMessageConstantLength() 						{ return msgconlen; }
    String getMessageConstantID() 						{ return msgconMsgID; }
    String getMessageConstantFilename() 				{ return msgconMsgFilename; }
    void setMessageConstant(int length, String msgid, String filename)
    													{ msgconlen = length; msgconMsgID = msgid; msgconMsgFilename = filename; }
    
    String getMessageID() 								{ return msgid; }
    String getMessageIDPrefix() 						{ return msgidPrefix; }
    String getMessageIDFile() 							{ return msgidFile; }
    void setMessageID(String prefix, String msgid, String file)
    													{ msgidPrefix = prefix; this.msgid = msgid; msgidFile = file; }
    
    boolean getNoCCSID() 								{ return displayFieldObject.getNoCCSID(); }

    String getRangeLowValue() 							{ return displayFieldObject.getRangeLowValue(); }
    String getRangeHighValue() 							{ return displayFieldObject.getRangeHighValue(); }
    
    boolean getSystemName() 							{ return displayFieldObject.getSystemName(); }
    
    boolean getTime() 									{ return displayFieldObject.getTime(); }
    String getTimeFormat() 								{ return displayFieldObject.getTimeFormat(); }
    String getTimeSeparator() 							{ return displayFieldObject.getTimeSeparator(); }
    
    boolean getUser() 									{ return displayFieldObject.getUser(); }

    String[] getValues() 								{ return displayFieldObject.getValues(); }
    /**
     * Usage 'B' and 'H' count as both input-capable and output-capable, because only 'I' is
     * excluded from output.
     */
    boolean isInputCapable() { char c = getUsage(); return (c == 'I' || c == 'B' || c == 'H'); }
    boolean isOutputCapable() { return (getUsage() != 'I'); }
    boolean isInputOnly() { return (getUsage() == 'I'); }
    boolean isMessageIDField() { return (msgid != null); }
    /**
     * Only output-capable, named fields without a message ID occupy space in the output buffer.
     */
    boolean hasOutputBufferAllocation() { return ( ! isInputOnly() && ! isConstantField() && ! isMessageIDField()); }
	
    //////////////////////////////////////////////////////
    // replaceFieldNamesWithFieldStringValues
    //////////////////////////////////////////////////////
    // goes through a path name (slash separated) and replaces the field names
    // with the value of the field from the record format.
    //////////////////////////////////////////////////////
    String replaceFieldNamesWithFieldStringValues(String fileName)
    {
    	if (fileName == null) return null;
    	try
    	{
			// The path is split at its first slash and both sides resolve recursively, so "A/B/C"
			// becomes "A" and "B/C". Example: "LIB/&FNAME" with FNAME holding "CUST" gives
			// "LIB/CUST". Any exception returns null.
			int slashIndex = fileName.indexOf('/');
			if (slashIndex < 0)
			{
				if (fileName.length() > 0 && fileName.charAt(0) == '&')
				{
					// is a field name
					ActiveField af = activeRecord.getActiveFieldNamed(fileName.substring(1));
					// The value returned is the referenced field's cached string, not a fresh read
					// from the buffer.
					if (af != null) return af.getStringValue();
					else return null; // does not exist on this record
				}
				else return fileName; // literal text
			}
			else
			{
				String fn1 = fileName.substring(0, slashIndex);
				String fn2 = fileName.substring(slashIndex+1);
				// Segments without '&' come back unchanged, so only '&' segments can turn the
				// whole result into null.
				fn1 = replaceFieldNamesWithFieldStringValues(fn1);
				fn2 = replaceFieldNamesWithFieldStringValues(fn2);
				// If a part resolved to null, the whole result is null.
				if (fn1 == null || fn2 == null) return null;
				return fn1+"/"+fn2;
			}
    	} catch (Exception e) { return null; }
    }
    
    //////////////////////////////////////////////////////
    // isCursorBeforeActiveHelpArea
    //////////////////////////////////////////////////////
    // true when the cursor is up or left of the active help area.
    //////////////////////////////////////////////////////
    boolean isCursorBeforeActiveHelpArea(int cursorLine, int cursorColumn)
    {
        // In the rectangle case the cursor is before when its line is above the top, or when it is
        // within the rows up to the bottom but left of the left edge. Example: area rows 5..7,
        // columns 10..40; cursor (6,3) is before, while (8,3) is not.
        boolean before = false;
        if (hlparaTop >= 0) // help area
        {
    			 if (cursorLine < hlparaTop) before = true;
    			 else if (cursorLine <= hlparaBottom && 
    					  cursorColumn < hlparaLeft)
    				 before = true;
        }
        else if (hlparaField != null)
        {
			ActiveField fld = activeRecord.getActiveFieldNamed(hlparaField);
			if (fld == null) before = true;
			else
			{
				// With a help field, only lines are compared; a missing field counts as before.
				if (cursorLine < fld.getLine())
					before = true;
			}
        }
        else before = true; // no help area
        return before;
    }

    //////////////////////////////////////////////////////
    // isCursorAfterActiveHelpArea
    //////////////////////////////////////////////////////
    // true when the cursor is down or right of the active help area.
    //////////////////////////////////////////////////////
    boolean isCursorAfterActiveHelpArea(int cursorLine, int cursorColumn)
    {
    	boolean after = false;
        // Symmetric to the before test: below the bottom, or on a row from the top down and right
        // of the right edge. With no help area both tests return true.
        if (hlparaTop >= 0) // help area
        {
    			 if (cursorLine > hlparaBottom) after = true;
    			 else if (cursorLine >= hlparaTop && 
    					  cursorColumn > hlparaRight)
    				 after = true;
        }
        else if (hlparaField != null)
        {
			ActiveField fld = activeRecord.getActiveFieldNamed(hlparaField);
			if (fld == null) after = true;
			else
			{
				// A missing help field counts as after as well, so it is both before and after but
				// never inside.
				if (cursorLine > fld.getLine())
					after = true;
			}
        }
        else after = true; // no help area
        return after;
    }
    
    //////////////////////////////////////////////////////
    // isCursorInActiveHelpArea
    //////////////////////////////////////////////////////
    boolean isCursorInActiveHelpArea(int cursorLine, int cursorColumn)
    {
        // Example: area rows 5..7, columns 10..40; cursor (7,40) is inside and (7,41) is not.
        if (hlparaTop >= 0) // help area
        {
			 if (cursorLine >= hlparaTop && 
				 cursorLine <= hlparaBottom &&
				 cursorColumn >= hlparaLeft && 
				 cursorColumn <= hlparaRight)
				 return true;
        }
        else if (hlparaField != null)
        {
			ActiveField fld = activeRecord.getActiveFieldNamed(hlparaField);
			if (fld == null) return false;
			else
			{
				// For a help field, any column on the field's line counts as inside.
				if (cursorLine == fld.getLine())
					return true;
			}
        }
        return false;
    }
    
    //////////////////////////////////////////////////////
    // getSystemNameValue
    //////////////////////////////////////////////////////
    // stub for the system name from the job; returns the *SYSNAME keyword.
    //////////////////////////////////////////////////////
    String getSystemNameValue()
    {
    	return "*SYSNAME";
    }
    
    //////////////////////////////////////////////////////
    // getUserProfileNameValue
    //////////////////////////////////////////////////////
    // stub for the user profile name from the job; returns the *USER keyword.
    //////////////////////////////////////////////////////
    String getUserProfileNameValue()
    {
    	return "*USER     ";
    }
    
    //////////////////////////////////////////////////////
    // getIntValue
    //////////////////////////////////////////////////////
    // the cached field value parsed as an integer, 0 if not numeric.
    //////////////////////////////////////////////////////
    int getIntValue()
    {
    	// Integer.valueOf accepts no blanks or decimal point, so " 12" or "1.5" give 0, while
    	// "-12" gives -12.
    	if (fieldVariable == null) return 0;
    	else
    	{
    		try { return Integer.valueOf(fieldVariable); }
    		catch (Exception e) { return 0; }
    	}
    }
    
    //////////////////////////////////////////////////////
    // getByteValue
    //////////////////////////////////////////////////////
    // the first character of the cached field value, 0 if empty.
    //////////////////////////////////////////////////////
    int getByteValue()
    {
    	if (fieldVariable == null) return 0;
    	else
    	{
    		int val = 0;
    		try
    		{
    			// The mask keeps the low 8 bits of the first character; an empty value throws
    			// inside the try and returns 0.
    			val = fieldVariable.charAt(0) & 0xFF; // make sure always positive
    		} catch (Exception e1) { }
    		return val;
    	}
    }
    
    //////////////////////////////////////////////////////
    // getStringValue
    //////////////////////////////////////////////////////
    // returns the cached field value.
    //////////////////////////////////////////////////////
    String getStringValue()
    {
    	// Can be null after setValue(null) or after updateValueFromBytes read a null buffer.
    	return fieldVariable;
    }
    
    //////////////////////////////////////////////////////
    // setValue
    //////////////////////////////////////////////////////
    // Update the value cached in the screen's field variable and
    // transfers the value to the input buffer of the record.
    boolean setValue(String fieldValue)
    {
    	// With no active record the buffer stays null, so the cached value is still updated but
    	// the write reports false.
    	byte[] buffer = null;
    	int recordOffset = 0;
    	int totalLength = 0;
    	if (activeRecord != null)
    	{
    		buffer = activeRecord.getData();
    		recordOffset = activeRecord.getDataOffset();
    		totalLength = activeRecord.getDataLength();
    	}
    	return updateBytesFromValue(fieldValue, buffer, recordOffset, totalLength);
    }
    
    private boolean updateBytesFromValue(String fieldValue, byte[] buffer, int recordOffset, int totalLength)
    {
    	// The cache is updated before any check, so it changes even when the buffer write fails.
    	fieldVariable = fieldValue;
    	if (getDisplayFieldObject() == null) return false;
    	return setInputBufferUsingValue(fieldValue, buffer, recordOffset, totalLength);
    }
    
    boolean updateValueFromBytes(byte[] buffer, int recordOffset, int totalLength)
    {
    	if (getDisplayFieldObject() == null) return false;
    	// Setting writes through the input-buffer offset, while this read goes through the
    	// output-buffer offset. A null buffer stores null and still returns true.
    	fieldVariable = getValueFromOutputBuffer(buffer, recordOffset, totalLength);
    	return true;
    }
    
    // copies the characters of the value into the buffer, blank padded
    static boolean setBytesFromString(String value, byte[] buffer, int bufferOffset0, int bufferOffset1)
    {
    	// Bytes from bufferOffset0 up to but not including bufferOffset1 are written with the low
    	// 8 bits of each character; extra characters are dropped and missing ones become blanks.
    	// Example: "AB" into four bytes gives 'A','B',' ',' '.
    	int valueLength = 0;
    	if (value != null) valueLength = value.length();
    	int vindex = 0;
    	for (int index=bufferOffset0; index<bufferOffset1; index++)
    	{
    		char val;
    		if (vindex >= valueLength) val = ' ';
    		else val = value.charAt(vindex);
    		buffer[index] = (byte)(val&0xFF);
    		vindex++;
    	}
    	return true;
    }
    
    // stores the value as a big endian float
    static boolean setFloatBytesFromString(String value, byte[] buffer, int bufferOffset0)
    {
    	float fvalue = 0;
    	// A null or unparsable value is stored as 0.0.
    	try { fvalue = (float)(Double.valueOf(value).doubleValue()); } 
    	catch (Exception e) {}
    	int intRep = Float.floatToIntBits(fvalue);
    	try
    	{
	    	// Four bytes are written most significant first; an index past the end is caught after
	    	// the earlier bytes have been written.
	    	buffer[bufferOffset0]   = (byte)((intRep >> 24)&0xFF);
	    	buffer[bufferOffset0+1] = (byte)((intRep >> 16)&0xFF);
	    	buffer[bufferOffset0+2] = (byte)(((intRep >> 8))&0xFF);
	    	buffer[bufferOffset0+3] = (byte)(intRep & 0xFF);
    	}
    	catch (Exception ex) {}
    	return true;
    }
    
    // stores the value as a big endian double
    static boolean setDoubleBytesFromString(String value, byte[] buffer, int bufferOffset0)
    {
    	double fvalue = 0;
    	try { fvalue = Double.valueOf(value).doubleValue(); } 
    	catch (Exception e) {}
    	long longRep = Double.doubleToLongBits(fvalue);
    	// lower holds the high 32 bits of the bit pattern and is written first, so the eight bytes
    	// run most significant first.
    	int lower = (int)((longRep>>32) & 0xFFFFFFFF);
    	int upper = (int)(longRep & 0xFFFFFFFF);
    	try
    	{
	    	buffer[bufferOffset0]   = (byte)((lower >> 24)&0xFF);
	    	buffer[bufferOffset0+1] = (byte)((lower >> 16)&0xFF);
	    	buffer[bufferOffset0+2] = (byte)(((lower >> 8))&0xFF);
	    	buffer[bufferOffset0+3] = (byte)(lower & 0xFF);
	    	buffer[bufferOffset0+4]   = (byte)((upper >> 24)&0xFF);
	    	buffer[bufferOffset0+5] = (byte)((upper >> 16)&0xFF);
	    	buffer[bufferOffset0+6] = (byte)(((upper >> 8))&0xFF);
	    	buffer[bufferOffset0+7] = (byte)(upper & 0xFF);
    	}
    	catch (Exception ex) {}
    	return true;
    }

    
    /////////////////////////////////////////////////////////
    // removeNonNumerics
    /////////////////////////////////////////////////////////
    // The value is trimmed and only its digits are kept (blanks count
    // as zeros), padded to the decimal positions and to the length.
    // A leading or trailing '-' or a 0x40 bit on the last character
    // marks it as negative.  Returns null if non-zero digits beyond
    // the decimal positions would be dropped, otherwise the digits
    // and the sign flag.
    /////////////////////////////////////////////////////////
    static Object[] removeNonNumerics(String val, int length, int decimalPositions, 
    								  boolean blankIfAllZeros, boolean useDecimalSep, boolean trimLeadingZeros)
    {
    	// Example with useDecimalSep false and '.' as separator: "12.5", length 5, 2 decimals
    	// gives digits "125" with the decimal index at 2, padded to "1250", then to "01250". With
    	// useDecimalSep true the '.' is ignored and the digits count as already scaled: "12.5"
    	// gives "125", then "00125".
    	if (val == null) val = "";
    	val = val.trim(); // remove trailing spaces for numerics
    	StringBuffer digitsOnly = new StringBuffer();
    	int decimalIndex = -1;
    	boolean signed = false;
    	boolean allZeros = true;
    	for (int i=0; i<val.length(); i++)
    	{
    		// A '-' counts only before any digit or as the last character, so "1-2" stays
    		// unsigned. A last character with the 0x40 bit marks a negative and has that bit
    		// removed: 'q' becomes '1'.
    		char ch = val.charAt(i);
    		// blanks count as zeros
    		if (ch == ' ')
    			digitsOnly.append(zeroChar);
    		else if (ch >= '0' && ch <= '9')
    		{
    			digitsOnly.append(ch);
    			if (allZeros && ch != '0') allZeros = false;
    		}
    		else if (ch == '-')
    		{
    			// only valid if it is the first character found or last character
    			if (digitsOnly.length() == 0 || (i == val.length()-1))
    				signed = true;
    		}
    		else if (ch == decimalSep && ! useDecimalSep)
    		{
    			// mark where the decimal occurs
    			decimalIndex = digitsOnly.length();
    		}
    		else if (i == val.length()-1 && ((int)((ch&0xFF) & 0x40)) == 0x40)
    		{
    			// was signed at 0x40 in last character
    			signed = true;
    			digitsOnly.append((char)((ch&0xFF) & (~0x40)));
    			if (allZeros && ch != '0') allZeros = false;
    		}
    	}
    	// if no decimal separator, assume at end of string
    	if (decimalIndex < 0)
    	{
    		// Without a separator and with useDecimalSep false, the decimal point sits after the
    		// last digit; with it true, the last decimalPositions digits form the fraction and the
    		// index goes negative when there are fewer digits than that.
    		if ( ! useDecimalSep)
    			decimalIndex = digitsOnly.length(); // assume is at end
    		else
        		decimalIndex = digitsOnly.length() - decimalPositions;
    	}
    	if (decimalIndex >= 0)
    	{
    		// Example: "1.230" with 2 decimals has a fraction of 3; the dropped '0' passes the
    		// check and the digits are cut to "123".
    		int fract = digitsOnly.length() - decimalIndex;
    		if (decimalPositions > fract)
        	{
        		// pad the fraction with trailing zeros: 1.1 -> 1.10
        		int z = decimalPositions - fract;
        		for (int i=0; i<z; i++) digitsOnly.append(zeroChar);
        	}
        	else if (decimalPositions < fract)
        	{
        		// make sure the dropped digits are zero
    			for (int i=decimalIndex+decimalPositions; i<decimalIndex+fract; i++)
    			{
    				// Example: "1.234" with 2 decimals would drop the '4', so null is returned and
    				// callers write nothing.
    				if (digitsOnly.charAt(i) != zeroChar) return null;
    			}
        		// if have zeros after the decimal positions, then remove
    			digitsOnly.setLength(decimalIndex+decimalPositions);
        	}
    	}
    	else
    	{
    		if ( ! useDecimalSep)
    		{
				if (decimalPositions > 0)
				{
					// fill decimal positions if any
					for (int i=0; i<decimalPositions; i++)
						digitsOnly.append(zeroChar);
				}
    		}
    		else
			{
    			// force digits to fill value by padding lead of string
    			if (decimalPositions > 0 && digitsOnly.length() < decimalPositions)
    			{
					// Reached only with useDecimalSep and fewer digits than decimal positions: "5"
					// with 2 decimals becomes "05".
					for (int z=decimalPositions-digitsOnly.length(); z>0; z--)
    					digitsOnly.insert(0, zeroChar);
    			}
			}
    	}
    	// always add exactly enough characters to fill the length of the field
    	if (digitsOnly.length() < length)
    	{
			// Digits are only padded on the left up to length; a longer result is not cut here.
			for (int i=digitsOnly.length(); i<length; i++)
    			digitsOnly = digitsOnly.insert(0, zeroChar);
    	}
    	
		// blank out if all zeroes
    	if (allZeros && blankIfAllZeros)
    	{
    		signed = false;
    		try {
	    		// A field longer than the blank literal throws here, the exception is swallowed,
	    		// and the zero digits are kept.
	    		digitsOnly = new StringBuffer(("                                                       ".substring(0, length)));
    		} catch (Exception ex) {};
    	}
    	else if (trimLeadingZeros)
    	{
    		// Leading zero characters before the fraction become blanks; with no decimals and an
    		// all-zero value one zero is kept. Example: "00120" gives "  120", and "000" gives "
    		// 0".
    		int stop = digitsOnly.length()-decimalPositions;
    		if (decimalPositions == 0 && allZeros) stop--;
    		for (int i=0; i<stop; i++)
    			if (digitsOnly.charAt(i) == (char)zeroChar) digitsOnly.setCharAt(i, ' ');
    			else break;
    	}
    	Object[] retVals = new Object[2];
    	retVals[0] = digitsOnly;
    	retVals[1] = new Boolean(signed);
    	return retVals;
    }

    
    /////////////////////////////////////////////////////////
    // setZonedDecimalBytesFromString
    /////////////////////////////////////////////////////////
	// Writes the digits of the value into the bytes of the buffer, one per
    // byte; a negative value sets the 0x40 bit of the last byte.
    // Returns false if the value does not fit the decimal positions.
    /////////////////////////////////////////////////////////
    static boolean setZonedDecimalBytesFromString(String value, int length, int decimalPositions, 
    	boolean useDecimalSep, byte[] buffer, int bufferOffset0, int bufferOffset1)
    {
    	// Blank-if-zero and zero trimming are both off, and useDecimalSep is passed on from the
    	// caller; when it is false, decimal digits here come from a separator or are padded on
    	// the right.
    	Object[] retVals = removeNonNumerics(value, length, decimalPositions, false, useDecimalSep, false);
    	// A null from removeNonNumerics means non-zero digits would be lost, and the buffer is
    	// left untouched.
    	if (retVals == null) return false;
    	String digitsOnly = ((StringBuffer)retVals[0]).toString();
    	boolean signed = ((Boolean)retVals[1]).booleanValue();
    	int index = 0;
    	int bindex=bufferOffset0;
    	// Digits are taken from the front, so a result longer than the byte range writes only its
    	// leading digits. Example: "-12", length 3 gives '0','1' and a last byte of '2' with 0x40
    	// added.
    	while (bindex < bufferOffset1-1)
    		buffer[bindex++] = (byte)(((int)digitsOnly.charAt(index++) & 0xFF));
    	if (bindex < bufferOffset1)
    	{
			int value2 = (int)digitsOnly.charAt(index) & 0xFF;
			if (signed) value2 |= 0x40;
			buffer[bindex] = (byte)value2;
    	}
		return true;
    }
    
    // reads the bytes of the buffer as characters
    static String getStringFromBytes(byte[] buffer, int bufferOffset0, int bufferOffset1)
    {
    	StringBuffer valuesb = new StringBuffer();
    	int bindex = bufferOffset0;
    	while (bindex < bufferOffset1)
    	{
    		// Each byte becomes a character from 0 to 255; no blank trimming is done.
    		char ch = (char)(buffer[bindex++]&0xFF);
    		valuesb.append(ch);
    	}
    	return valuesb.toString();
    }
    
    // reads a big endian float from the buffer
    static String getStringFromFloatBytes(byte[] buffer, int bufferOffset0)
    {
    	int intRep = 0x0;
    	try
    	{
	    	// The four bytes are assembled most significant first, matching
	    	// setFloatBytesFromString; a short buffer leaves the missing low bytes at 0.
	    	intRep |= (buffer[bufferOffset0]&0xFF) << 24;
	    	intRep |= (buffer[bufferOffset0+1]&0xFF) << 16;
	    	intRep |= (buffer[bufferOffset0+2]&0xFF) << 8;
	    	intRep |= (buffer[bufferOffset0+3]&0xFF);
    	} catch (Exception e) {}
    	float f = Float.intBitsToFloat(intRep);
    	return ("" + f);
    }
    
    // reads a big endian double from the buffer
    static String getStringFromDoubleBytes(byte[] buffer, int bufferOffset0)
    {
    	long l = 0x0;
    	try
    	{
	    	// The first four bytes are gathered and then moved up 32 bits, which also discards any
	    	// sign extension from the int shifts; the last four fill the low half.
	    	l |= (long)((buffer[bufferOffset0]&0xFF) << 24);
	    	l |= (long)((buffer[bufferOffset0+1]&0xFF) << 16);
	    	l |= (long)((buffer[bufferOffset0+2]&0xFF) << 8);
	    	l = (l | (buffer[bufferOffset0+3]&0xFF)) << 32;
	    	l |= (long)(buffer[bufferOffset0+4]&0xFF) << 24;
	    	l |= (long)((buffer[bufferOffset0+5]&0xFF) << 16);
	    	l |= (long)((buffer[bufferOffset0+6]&0xFF) << 8);
	    	l |= (long)(buffer[bufferOffset0+7]&0xFF);
    	} catch (Exception e) {}
    	double d = Double.longBitsToDouble(l); // big endian
    	return Double.toString(d);
    }
    
    private String getValueFromBuffer(byte[] buffer, int returnBufferOffset0, int returnBufferOffset1, int typeOffset)
	{
		if (buffer == null) return null;
		
		int length = getLength();
		int decimalPositions = getDecimalPositions();
		char dtype = getDatatype(); 
		
		// Example: record offset 100, field offset 10, length 5 reads bytes 110 to 114, unless the
		// end of the return range comes first.
		int bufferOffset = returnBufferOffset0 + typeOffset;
		int bufferOffset1 = bufferOffset + length;
		if (bufferOffset1 > returnBufferOffset1)
			bufferOffset1 = returnBufferOffset1;
		
		// 'F' fields read 4 or 8 bytes from the start offset, and the clipped end is not
		// consulted.
		if (dtype == 'F')
		{
			if ( ! getFloatingPointIsDoublePrecision())
				return getStringFromFloatBytes(buffer, bufferOffset);
			else
				return getStringFromDoubleBytes(buffer, bufferOffset);
		}
		else
		{
			// Any field with decimal positions of 0 or more is read as zoned digits; 'D' passes 0
			// decimals, and the rest are read as plain characters.
			if (decimalPositions >= 0)
			{
				if (dtype == 'D')
					return getStringFromZonedDecimalBytes(length, 0, buffer, bufferOffset, bufferOffset1);
				else
					return getStringFromZonedDecimalBytes(length, decimalPositions, buffer, bufferOffset, bufferOffset1);
			}
			else // CHARACTER
				return getStringFromBytes(buffer, bufferOffset, bufferOffset1);
		}
	}

    String getValueFromInputBuffer(byte[] buffer, int returnBufferOffset0, int returnBufferOffset1)
    {
    	// Uses the input-buffer offset copied during the first initializeAndUpdate, so it must be
    	// called after that.
    	return getValueFromBuffer(buffer, returnBufferOffset0, returnBufferOffset1, getInputBufferOffset());
    }
    
    String getValueFromOutputBuffer(byte[] buffer, int returnBufferOffset0, int returnBufferOffset1)
    {
    	return getValueFromBuffer(buffer, returnBufferOffset0, returnBufferOffset1, getOutputBufferOffset());
    }
    
    /////////////////////////////////////////////////////////
    // setBufferUsingValue
    /////////////////////////////////////////////////////////
    // Sets the buffer for the field value 
    /////////////////////////////////////////////////////////
    private boolean setBufferUsingValue(String value, byte[] buffer, int returnBufferOffset0, int returnBufferOffset1, int typeOffset)
    {
    	if (buffer == null) return false;
    	
    	int length = getLength();
    	int decimalPositions = getDecimalPositions();
    	char dtype = getDatatype(); 
    	// Offsets and clipping match getValueFromBuffer, so a write and a later read of the same
    	// type use the same bytes.
    	int bufferOffset = returnBufferOffset0 + typeOffset;
		int bufferOffset1 = bufferOffset + length;
		if (bufferOffset1 > returnBufferOffset1)
			bufferOffset1 = returnBufferOffset1;
		if (dtype == 'F')
		{
			if ( ! getFloatingPointIsDoublePrecision())
				return setFloatBytesFromString(value, buffer, bufferOffset);
			else
				return setDoubleBytesFromString(value, buffer, bufferOffset);
		}
		else
		{
			if (decimalPositions >= 0)
			{
				// 'D' writes with 0 decimals and treats decimalSep as a decimal point; only 'S'
				// passes useDecimalSep true, which reads the value's digits as already scaled.
				if (dtype == 'D')
					return setZonedDecimalBytesFromString(value, length, 0, false, buffer, bufferOffset, bufferOffset1);
				else
					return setZonedDecimalBytesFromString(value, length, decimalPositions, dtype == 'S', buffer, bufferOffset, bufferOffset1);
			}
			else // CHARACTER
				return setBytesFromString(value, buffer, bufferOffset, bufferOffset1);
		}
    }
    boolean setOutputBufferUsingValue(String value, byte[] buffer, int returnBufferOffset0, int returnBufferOffset1)
    {
    	return setBufferUsingValue(value, buffer, returnBufferOffset0, returnBufferOffset1, getOutputBufferOffset());
    }
    boolean setInputBufferUsingValue(String value, byte[] buffer, int returnBufferOffset0, int returnBufferOffset1)
    {
    	return setBufferUsingValue(value, buffer, returnBufferOffset0, returnBufferOffset1, getInputBufferOffset());
    }

    /////////////////////////////////////////////////////////
    // Get the zoned digits from the bytes of the buffer; blanks read as zeros.
    /////////////////////////////////////////////////////////
    static String getStringFromZonedDecimalBytes(int length, int decimalPositions, byte[] buffer, int bufferOffset0, int bufferOffset1)
    {
		// Every byte in the range is read, and the last one is returned as stored, so a 0x40 sign
		// bit survives for removeNonNumerics to interpret.
		StringBuffer valuesb = new StringBuffer();
		int bindex=bufferOffset0;
		while (bindex < bufferOffset1-1)
		{
			char ch = (char)(buffer[bindex]&0xFF);
			// Blank bytes read as zeroChar, so an unwritten field reads back as zeros rather than
			// blanks.
			if (ch == 0x20) ch = zeroChar;
			valuesb.append(ch);
			bindex++;
		}
		if (bindex < bufferOffset1)
		{
			char ch = (char)(buffer[bindex]&0xFF);
			if (ch == 0x20) ch = zeroChar;
			valuesb.append(ch);
		}
		return valuesb.toString();
    }
    
    // reads the zoned value of the field from the output buffer as an integer
    static int getIntegerFieldValue(DisplayFieldObject dfo, byte[] buffer, int bufferOffset0, int bufferOffset1)
    {
    	int length = dfo.getLength();
    	int decimalPositions = dfo.getDecimalPositions();
    	// Reads through the DisplayFieldObject's output offset, so it works without an ActiveField
    	// instance.
    	int bufferOffset = bufferOffset0 + dfo.getOutputBufferOffset();
    	int bufferEnd = bufferOffset + length;
    	if (bufferEnd > bufferOffset1)
    		bufferEnd = bufferOffset1;
    	int returnVal = 0;
    	String cachedValue = getStringFromZonedDecimalBytes(length, decimalPositions, buffer, bufferOffset, bufferEnd);
    	if (cachedValue != null)
    	{
    		try {
    			// Digits such as "0012" give 12; a sign bit in the last byte or any other
    			// non-digit makes the parse fail and 0 is returned.
    			returnVal = Integer.valueOf(cachedValue);
    		} catch (Exception ex) {}
    	}
    	return returnVal;
    }
}
