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
 * Handles transaction's connection to a BMS map set and its fields.
 * 
 */
@SuppressWarnings({ "all", "unchecked", "serial" })
public class ActivePartition
{

	/**
	 * Length str for fillers in pictured fields.
	 */
	private static final String FILLER            = "                                                                                ";
	
	private static final String ZEROFILLER = "00000000000000000000000000000000000000000000000000000000000000000000000000000000";

	private String                  name;
	private String byteEncoding;
	private int endOfBufferIndex = 0;
	// initial buffer of 16k, should be enough
	private byte[] buffer = new byte[16*1024];

	private Boolean isMDTHelpOn = null;
	private Boolean modifiedDataFlag;

	private Boolean isHybridDisplay = null;

	/**
	 * Reference to map set in force.
	 */
	private DisplayMapSetObject     mapSet;

	/**
	 * Reference to currently loaded BMS map.
	 */
	private DisplayMapObject        map;

	/**
	 * Reference to fields array in currently loaded BMS map.
	 */
	private DisplayFieldObject[]    fields;

	private int                     ctrl;
	private int                     cursor;
	private int                     erase;
	private boolean                 formfeed;

	private String                  header;
	private char                    headerPageSubstChar;
	private String                  trailer;
	private char                    trailerPageSubstChar;
	private int                     justify;
	private boolean                 accumulate;

	private String                  abendCode;
	private int                     resp, resp2;
	private String                  message;

	private boolean                 isTrace;
	private char previousAID;
	private int firstInputFieldIndex = -1;
	private boolean isUpperCaseTranslation;
	
	private boolean asis;

	/**
	 * Create a base partition with upper-case translation off and no tracing.
	 */
	ActivePartition()
	{
		this(null, false, false);
	}
	/**
	 * Create a base partition.
	 * 
	 * @param isUpperCaseTranslation <code>true</code> if receive BMS map should perform upper-case translation automatically.
	 * @param isTrace <code>true</code> if tracing should be turned on.
	 */
	ActivePartition(boolean isUpperCaseTranslation, boolean isTrace)
	{
		this(null, isUpperCaseTranslation, isTrace);
	}
	/**
	 * Create a BMS partition with no tracing.
	 * 
	 * @param name
	 *            the name of the partition
	 * @param isUpperCaseTranslation <code>true</code> if receive BMS map should perform upper-case translation automatically.
	 */
	ActivePartition(String name, boolean isUpperCaseTranslation)
	{
		this(name, isUpperCaseTranslation, false);
	}

	/**
	 * Create a BMS partition.
	 * 
	 * @param name The name of the partition.
	 * @param isUpperCaseTranslation <code>true</code> if receive BMS map should perform upper-case translation automatically.
	 * @param isTrace <code>true</code> if tracing should be turned on.
	 */
	ActivePartition(String name, boolean isUpperCaseTranslation, boolean isTrace)
	{
		this.name = name;
		this.isUpperCaseTranslation = isUpperCaseTranslation;
		this.isTrace = isTrace;
	}

	/**
	 * Log details about an exception.
	 * 
	 * @param presenter the form presenter used for logging
	 * @param e the exception
	 */
	private final void trace(FormPresenter presenter, Exception e)
	{
		trace(presenter, "An exception occurred, e=");
		presenter.dump(e);
	}
	
	/**
	 * Log a message.
	 * 
	 * @param presenter the form presenter used for logging
	 * @param message to be logged
	 */
	private final void trace(FormPresenter presenter, String message)
	{
		presenter.dump("ActivePartition: "+message);
	}

	/**
	 * Record important execution information.
	 * 
	 * @param abendCode an optional abend code
	 * @param resp the main response code
	 * @param resp2 a secondary response code
	 * @param message explanation of the response codes
	 */
	private void updateStatus(String abendCode, int resp, int resp2, String message)
	{
		this.abendCode = abendCode;
		this.resp = resp;
		this.resp2 = resp2;
		this.message = message;
	}

	/**
	 * Returns a 2-byte short integer at the specified position.
	 * 
	 * @param bytes the byte array
	 * @param index the byte offset
	 * @return the short number as an integer
	 */
	private int getShort(byte[] bytes, int index)
	{
		// Combines two bytes big-endian and casts to short, so the result is signed. For example,
		// bytes 0xFF 0xFE give -2, and a negative value here marks the cursor field.
		short num = (short)(((bytes[index] & 0xFF) << 8) | (bytes[index+1] & 0xFF));
		return num;
	}
	/**
	 * Returns a 2-byte short integer as a sequence of bytes.
	 * 
	 * @param bytes the byte array
	 * @param index the byte offset
	 * @param num the number to place into the byte array as two bytes
	 * @return the byte array containing the 2-byte short
	 */
	private byte[] getShortBytes(byte[] bytes, int index, int num)
	{
		bytes[index  ] = (byte)((num >> 8) & 0xFF);
		bytes[index+1] = (byte)(num & 0xFF);
		return bytes;
	}
	/**
	 * Convert the specified bytes into a String.
	 * @param bytes the byte array
	 * @param index the byte offset
	 * @param len length of the String to construct
	 * @return the String
	 */
	private String getString(byte[] bytes, int index, int len)
	{
		int i = index;
		StringBuffer sb = new StringBuffer();
		// Each byte maps to the char with the same 0 to 255 value, with no charset decoding.
		for (int j=0; j<len; j++)
		{
			sb.append( (char)(bytes[i++] & 0xFF));
		}
		return sb.toString();
	}
	/**
	 * Convert String into bytes and place in the byte array at the specified offset.
	 * 
	 * @param str String to be placed into the array
	 * @param bytes the byte array
	 * @param index the byte offset
	 * @return the byte array, modified
	 */
	private byte[] getBytes(String str, byte[] bytes, int index)
	{
		int j = index;
		int len = str.length();
		// For CP1047, the string is encoded with that code page. Otherwise each char keeps only
		// its low byte, so chars above 0xFF are mangled.
		if (this.getByteEncoding().equalsIgnoreCase("CP1047")) {
			byte [] strBytes = null;
			try {
				strBytes = str.getBytes("Cp1047");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			for (int i = 0; i<len; i++) {
				bytes[j++] = strBytes[i];
			}
		}
		else {
			for (int i=0; i<len; i++)
			{
				bytes[j++] = (byte)(((int)str.charAt(i)) & 0xFF);
			}
		}
		return bytes;
	}
	/**
	 * Get the length of a COBOL picture.
	 * 
	 * @param pic the COBOL picture
	 * @return the implied length of the picture
	 */
	private int getPICLength(String pic)
	{
		if (pic==null) return 0;
		pic = pic.trim();
		int length = 0;
		int len = pic.length();
		int type = 0;
		try
		{
			for (int i=0; i<len; i++)
			{
				char c = pic.charAt(i);
				switch(c)
				{
					// S, V, P and spaces take no storage and reset the repeat unit. A count in
					// parentheses after them adds nothing.
					case 's' : case 'S' : case 'v' : case 'V' : case 'p' : case 'P' : type = 0; break;
					case ' ' : type = 0; break; // ignore spaces
					case '(' : 
						int k = pic.indexOf(')',i+1);
						if (k>=0)
						{
							String multStr = pic.substring(i+1, k).trim();
							int mult = Integer.parseInt(multStr);
							// The symbol itself was already counted once, so a count of n adds n-1
							// more units. For example, X(5) gives 1 + 4*1 = 5, and N(3) gives 2 +
							// 2*2 = 6.
							length += (mult-1) * type;
							i = k;
						}
						else
						{
							// A "(" with no closing ")" ends the scan, keeping the length counted
							// so far.
							i = len;
						}
						break;
					case 'n' : case 'N' : case 'g' : case 'G' : type = 2; length += 2; break;
					default : type = 1; length++; break;
				}
			}
		}
		catch (Exception e)
		{
			// A count that does not parse gives length 0 for the whole picture.
			return 0;
		}
		return length;
	}
	/**
	 * Returns length of the field to be used when setting a field in a form for output.
	 * 
	 * @param field the display field object
	 * @param set <code>true</code> if data is being sent to the form;
	 * <code>false</code> if data is being received from the form
	 * @return the field length in bytes, according to its PIC
	 */
	protected int getFieldLength(DisplayFieldObject field, boolean set)
	{
		// get the explicitly specified length first
		int fieldLenExplicit = field.getLength();
		// An explicit LENGTH always takes precedence over either picture.
		if (fieldLenExplicit>0) return fieldLenExplicit;
		// get the lengths derived from picture clauses
		String picOut = field.getPICOUT();
		String picIn = field.getPICIN();
		int picOutLength = getPICLength(picOut);
		int picInLength = getPICLength(picIn);
		// if setting data into the form
		if (set)
		{
			if (picIn==null) return picOutLength; // if no picIn given, use picOut
			if (picOut==null) return picInLength; // if no picOut given, use picIn
			// On output with both pictures set, the shorter length is used.
			return picOutLength<=picInLength?picOutLength:picInLength; // if both, use shorter
		}
		// else (if receiving data from form)...
		if (picOut==null) return picInLength; // if no picOut given, use picIn
		if (picIn==null) return picOutLength; // if no picIn given, use picOut
		return picInLength<=picOutLength?picInLength:picOutLength; // if both, use shorter
	}

	/**
	 * Returns the field number of a named field.
	 * 
	 * @param name the field's name
	 * @return the field's index in fields(), or -1 if not found
	 */
	private int getFieldIndex(String name)
	{
		int index = -1;
		int len = fields.length;
		for (int i=0; i<len; i++)
		{
			if (name.equalsIgnoreCase(fields[i].getName()))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public boolean isUpperCaseTranslationAndNotASIS() { return !asis && isUpperCaseTranslation; }
	public void setUpperCaseTranslation(boolean isUpperCaseTranslation)
	{
		this.isUpperCaseTranslation = isUpperCaseTranslation;
	}

	protected void setASIS(boolean asis) { this.asis = asis; }
	private boolean isASIS() { return asis; }
	/**
	 * Gets the number of the field, as defined in the BMS map set currently in force, at the specified cursor position.
	 * 
	 * @param pos the cursor position of a field
	 * @return the field number of the specified position, or -1 if no assigned field found
	 */
	private int getFieldAtCursorPos(int pos)
	{
		int mapColumns = map.getMapColumns();
		// A map with no column count is taken to be 80 columns wide.
		if (mapColumns<=0) mapColumns = 80;
		int len = fields.length;
		for (int i=0; i<len; i++)
		{
			DisplayFieldObject field = fields[i];
			String fieldName = field.getName();
			if (fieldName==null) continue;
			int position = field.getPosition();
			int fieldLen = getFieldLength(field, true);
			if (position>=0)
			{
				// A field with an explicit position uses it as a 0-based offset. Otherwise the
				// offset is computed from its 1-based line and column.
				if (position<=pos && (position+fieldLen)>pos) return i;
			}
			else
			{
				int column = field.getColumn()-1;
				int line = field.getLine()-1;
				// For example, line 3, column 5 on 80 columns gives (3-1)*80 + (5-1) = 164.
				position = line * mapColumns + column;
				if (position<=pos && (position+fieldLen)>pos) return i;
			}
		}
		return -1;
	}
	/**
	 * Gets the cursor position of a field.
	 * 
	 * @param index the index of the field
	 * @return position the final cursor position
	 */
	private int getCursorPosOfField(int index)
	{
		int position = -1;
		DisplayFieldObject field = fields[index];
		position = field.getPosition();
		if (position>=0) return position;
		int line = field.getLine()-1;
		int column = field.getColumn()-1;
		int mapColumns = map.getMapColumns();
		if (mapColumns<=0) mapColumns = 80;
		position = line * mapColumns + column; 
		return position;
	}
	private String fromHexString(String hexStr)
	{
	    if( hexStr == null ) return null;

		int hexStrLength = hexStr.length();
		// An odd-length hex string gets a leading 0, so "ABC" is read as 0A BC. Each pair becomes
		// one char with that value.
		if( hexStrLength % 2 != 0 ) hexStr = "0" + hexStr; // ensure even length
		String s = "0123456789ABCDEF";
		hexStr = hexStr.toUpperCase();

		StringBuffer sb = new StringBuffer();
		int i = 0;
		for(int j=0; j<hexStr.length()/2; j++)
		{
		     int k = s.indexOf(hexStr.charAt(i++)) << 4 | // high-order 4 bits
		             s.indexOf(hexStr.charAt(i++));       // low-order 4 bits
		     sb.append((char)k);
		}

		return sb.toString();
	}
	private String fromDBCS(String g)
	{
		// TODO: convert the given MBCS (e.g. Japanese) to Unicode
		return g;
	}

	private String rightTrim( String s )
	{
		if( s == null || s.length() == 0 ) return s;

		int i = s.length();

		// Only trailing blanks are removed, never leading ones.
		while( i > 0 && s.charAt(i-1) == ' ' )
			i--;

		return s.substring(0,i);
	}

	/**
	 * Sets the initial value of a field in a form for output.
	 * The value is set to its <code>INITIAL</code> property, if not specified
	 * then its <code>GINIT</code> or <code>HEXINITIAL</code>.
	 * 
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @param field the display field object
	 * @param fieldName the field's name
	 * @param index the field's occurs index, beginning at 1
	 * @param groupName the starting field's group name, if defined; otherwise, <code>null</code> 
	 */
	private void setInitialFormFieldValue(FormPresenter presenter, DisplayFieldObject field, String fieldName, int index, String groupName)
	{
		// Fields with OCCURS use symbol names with a 1-based suffix, for example NAME_2.
		if(field.getOccurs()>1) fieldName = fieldName + "_" + index;
		String value = field.getInitial();
		if (value==null)
		{
			value = fromDBCS( field.getGINIT() );
			if (value==null) value = fromHexString(field.getHexInitial());
		}
		presenter.setSymbolValue(fieldName, rightTrim(value));
		// An empty attribute symbol makes the next DATAONLY send treat every stored attribute as
		// unset.
		presenter.setSymbolValue(fieldName+"___ecobol_attrb", "");
	}

	/**
	 * Sets the value of a field in a form for output.
	 * 
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @param field the field
	 * @param fieldName the field's name
	 * @param index the field's occurs index, beginning at 1
	 * @param groupName the starting field's group name, if defined; otherwise, <code>null</code> 
	 * @param value the value of the field
	 * @param fieldLen length of the field
	 * @param c the field's base 3270 attribute
	 * @param extAttrColorChar the field's extended color; ignored if DSATTS color not applied
	 * @param extAttrSymbolSetChar the field's symbol set; ignored if DSATTS PS not applied
	 * @param extAttrHilightChar the field's extended highlight; ignored if DSATTS highlight not applied
	 * @param extAttrValidnChar the field's validation character; ignored if DSATTS validation not applied
	 * @param extAttrOutlineChar the field's outline; ignored if DSATTS outline not applied
	 * @param extAttrSOSIChar the field's SOSI attribute; ignored if DSATTS SOSI not applied
	 * @param extAttrTranspChar the field's transparency; ignored if DSATTS transparency not applied
	 * @param dsAtts a logical bit mask indicating which data structure attributes are applied; 
	 * if this is <code>DSATTS 0</code>, only legacy BMS 3270 behavior applies
	 * @param isDataOnly if transaction is executing SEND MAP DATAONLY
	 * @param isMergeAttrs if the map's attributes are merged with the sent attributes
	 */
	private void setFormFieldValue(FormPresenter presenter, DisplayFieldObject field, String fieldName, int index, String groupName, String value, int fieldLen, char c, char extAttrColorChar, char extAttrSymbolSetChar, char extAttrHilightChar, char extAttrValidnChar, char extAttrOutlineChar, char extAttrSOSIChar, char extAttrTranspChar, int dsAtts, boolean isDataOnly, boolean isMergeAttrs)
	{
		if (isTrace) trace(presenter, "Called setFormFieldValue(name='"+fieldName+"', occursIndex="+index+", groupName='"+groupName+"', value='"+value+"', fieldLen="+fieldLen+", attrChar='"+c+"', extAttrColorChar='"+extAttrColorChar+"', '"+extAttrSymbolSetChar+"', extAttrHilightChar='"+extAttrHilightChar+"', extAttrValidnChar='"+extAttrValidnChar+"', extAttrOutlineChar='"+extAttrOutlineChar+"', extAttrSOSIChar='"+extAttrSOSIChar+"', extAttrTranspChar='"+extAttrTranspChar+"', isDataOnly? "+isDataOnly);
		
		if(field.getOccurs()>1) {
			fieldName = fieldName + "_" + index;
			if (isTrace) trace(presenter, "Name is now: '"+fieldName+"'");
		}

		int attrb = c & 0xFF; // "unsignified" byte value
		String oldAttributes = presenter.getSymbolValue(fieldName+"___ecobol_attrb");
		if (oldAttributes==null || oldAttributes.length()==0)
		{
			// Eight NUL chars: base attribute, colour, PS, highlight, validation, outline, SOSI
			// and transparency, in that order. This is the layout of every ___ecobol_attrb symbol.
			oldAttributes = "\0\0\0\0\0\0\0\0";
		}
		
		if (isTrace) trace(presenter, "attrb="+attrb+", dsAtts="+dsAtts);
		// Base attribute values 0x00, 0x80, 0x02 and 0x82 mean "no attribute sent". The map
		// attribute is used for a full send, and the last sent attribute for DATAONLY.
		if (attrb==0x00 || attrb==0x80 || attrb==0x02 || attrb==0x82) // a base of 0 or 2 means that non-modified field doesn't preserve attributes
		{
			if (!isDataOnly)
				c = (char)(field.getAttributes() & 0xFF);
			else
				c = oldAttributes.charAt(0);
		}
		// DSATTS color or symbol set
		if(((dsAtts & 0x02) == 0x02) && extAttrColorChar == 0x00)
		{
			if (!isDataOnly)
				extAttrColorChar = (char)(field.getColor() & 0xFF);
			else
				extAttrColorChar = oldAttributes.charAt(1);
		}
		if(((dsAtts & 0x04) == 0x04) && extAttrSymbolSetChar == 0x00)
		{
			if (!isDataOnly)
				extAttrSymbolSetChar = (char)(field.getProgrammedSymbolSet() & 0xFF);
			else
				extAttrSymbolSetChar = oldAttributes.charAt(2);
		}
		if(((dsAtts & 0x01) == 0x01) && extAttrHilightChar == 0x00) // DSATT highlight
		{
			if (!isDataOnly)
				extAttrHilightChar = (char)(field.getHighlight() & 0xFF);
			else
				extAttrHilightChar = oldAttributes.charAt(3);
		}
		if(((dsAtts & 0x40) == 0x40) && extAttrValidnChar == 0x00) // DSATTS validation
		{
			if (!isDataOnly)
				extAttrValidnChar = (char)(field.getValidation() & 0xFF);
			else
				extAttrValidnChar = oldAttributes.charAt(4);
		}
		if(((dsAtts & 0x80) == 0x80) && extAttrOutlineChar == 0x00) // DSATTS outlining
		{
			if (!isDataOnly)
				extAttrOutlineChar = (char)(field.getOutline() & 0xFF);
			else
				extAttrOutlineChar = oldAttributes.charAt(5);
		}
		if(((dsAtts & 0x08) == 0x08) && extAttrSOSIChar == 0x00) // DSATTS SOSI
		{
			if (!isDataOnly)
				extAttrSOSIChar = (char)(field.isSOSI()?1:0);
			else
				extAttrSOSIChar = oldAttributes.charAt(6);
		}
		if(((dsAtts & 0x20) == 0x20) && extAttrTranspChar == 0x00) // DSATTS transparency
		{
			if (!isDataOnly)
				extAttrTranspChar = (char)(field.isTransparent()?0x00:0xFF);
			else
				extAttrTranspChar = oldAttributes.charAt(7);
		}

		// Data whose first char is NUL counts as not sent. A full send then uses INITIAL, GINIT or
		// HEXINITIAL, and DATAONLY keeps the value on screen. Empty data counts the same way.
		if (value==null || value.length()==0 || value.charAt(0)==0x00) // not set by run unit
		{
			if (!isDataOnly) {
				value = field.getInitial();
				if (value==null)
				{
					value = fromDBCS( field.getGINIT() );
					if (value==null) value = fromHexString(field.getHexInitial());
				}
				if (isTrace) trace(presenter, "!isDataOnly, value is now: '"+value+"'");
			}
			else {
				value = presenter.getSymbolValue(fieldName);
				if (isTrace) trace(presenter, "isDataOnly, value is now: '"+value+"'");
			}
		}
				
		if (isMDTHelpOn()) {
			// Control bit 0x20 is FRSET. Non-IC fields lose their modified bit 0x01.
			if ((getControlCode() & 0x20)==0x20) // CTRL FRSET preset for MDT clearing
			{
				if ((c & 0x02)!=0x02) // not IC field, so clear the modify bit
				{
					c &= ~0x01;
					attrb &= 0xFE;
					if (isTrace) trace(presenter, "FRESET, clearing modify bit, attrb is now="+(c & 0xFF));
				}
			}
			else // not FRSET
			{
				if ((c & 0x02)!=0x02) // not IC field, so clear the modify bit
				{
					int erase = getErase();
					if (isTrace) trace(presenter, "Erase="+erase);
					switch(erase)
					{
						case 0x01:
						case 0x02:
						case 0x03: c &= ~0x01; break;
						// Erase 0x04 (ERASEAUP) clears MDT only on unprotected fields. Erase 0x01
						// to 0x03 clear it on all of them.
						case 0x04: boolean isProtected = (c & 0x20)==0x20 || (c & 0x30)==0x30; if (!isProtected) c &= ~0x01;
					}
				}
			}		
			if (!isDataOnly) {
				if ((field.getAttributes() & 0x01)==0x01) c |= 0x01; // field has MDT set in BMS map
			}
			else { // isDataOnly
				// A merged DATAONLY send starts from the map attribute. When the map has MDT on,
				// the result keeps MDT on; otherwise the sent attribute is used with MDT cleared.
				if (isMergeAttrs && (c & 0x02) != 0x02) {
					c = (char) (field.getAttributes() & 0xFF);
					if (attrb != 0) {
						if ((c & 0x01) == 0x01) {
							if ((attrb & 0x01) == 0x01)
								c = (char)(attrb & 0xFF);
							else
								c = (char)((attrb | 0x01) & 0xFF);
						}
						else
							c = (char)((attrb & 0xFE) & 0xFF);
					}
				}
			}
		}
		else { // isMDTHelpOn false
			if ((getControlCode() & 0x20)==0x20) // CTRL FRSET preset for MDT clearing
			{
				c &= ~0x01;
				if (isTrace) trace(presenter, "FRESET, clearing modify bit, attrb is now="+(c & 0xFF));
			}
			else // not FRSET
			{
				if ((field.getAttributes() & 0x01)==0x01) c |= 0x01; // field has MDT set in BMS map
			}
		}
		String attributes = new StringBuffer().append(c).append(extAttrColorChar).append(extAttrSymbolSetChar).append(extAttrHilightChar).append(extAttrValidnChar).append(extAttrOutlineChar).append(extAttrSOSIChar).append(extAttrTranspChar).toString();
		if (isTrace) trace(presenter, "attributes='" + attributes+ "'");
		presenter.setSymbolValue(fieldName+"___ecobol_attrb", attributes);
		if (isTrace) trace(presenter, "value='" + value+ "'");
		presenter.setSymbolValue(fieldName, rightTrim(value));
	}

	/**
	 * Returns the field's value and its attributes as a two-item array:
	 * 0 = field value, 1 = field attributes; 
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @param request the form's request
	 * @param field the display field object
	 * @param fieldName the field's name
	 * @param index the field's occurs index, beginning at 1
	 * @param groupName the starting field's group name, if defined; otherwise, <code>null</code> 
	 * @param fieldLength the field's length
	 * @return a two-item array containing the field's value and attributes
	 */
	private String[] getFormFieldValueAndAttributes(FormPresenter presenter, FormRequest request, DisplayFieldObject field, String fieldName, int index, String groupName, int fieldLength)
	{
		if(field.getOccurs()>1) fieldName = fieldName + "_" + index;
		
		String attributes = presenter.getSymbolValue(fieldName+"___ecobol_attrb");
		if (isTrace) trace(presenter, "Called getFormFieldValueAndAttributes, attributes='"+attributes+"'");
		byte attrb;
		if (attributes==null || attributes.length()==0)
		{
			attrb = (byte) (field.getAttributes() & 0xFF);
		}
		else
		{
			attrb = (byte) attributes.charAt(0);
		}
		// Bit 0x20 marks a protected field. The 0x30 test is already covered by the 0x20 test.
		boolean isProtected = (attrb & 0x20)==0x20 || (attrb & 0x30)==0x30;
		boolean mdt = (attrb & 0x01)==0x01;
		// The returned attributes keep only the MDT bit. The extended attributes come back as NUL.
		attributes = (char)((mdt?0x01:0x00)) + "\0\0\0\0\0\0\0";

		String value = null;
		String oldValue = presenter.getSymbolValue(fieldName);
		if (oldValue==null) oldValue = "";

		if (isTrace) trace(presenter, "Field had modify bit set? "+mdt+", field is protected? "+isProtected+", oldValue='"+oldValue+"'");
		// Protected fields take no browser input. The stored value is returned, cut to the field
		// length.
		if (isProtected) // the field is a skip field
		{
			value = oldValue;
			// if value (which had been set by an application run unit) exceeds length of field in map, truncate it
			if (value!=null && value.length()>fieldLength)
			{
				value = value.substring(0, fieldLength);
			}
		}
		else
		{
			value = request.getParameterValue(fieldName);
			// A missing parameter counts as empty input, so it is a change whenever the old value
			// was not empty.
			if (value==null) value = ""; // TODO: or oldValue?
			else {
				if (this.isUpperCaseTranslationAndNotASIS()) value = value.toUpperCase();
			}
			// A field whose MDT was already set counts as changed even when its text is the same.
			boolean changed = (!value.equals(oldValue)) || mdt;
			if (isTrace) trace(presenter, "Field '"+fieldName+"' changed? "+changed+", oldValue='"+oldValue+"', newValue='"+value+"'");
			if (changed)
			{
				int attrbByte = (mdt?0x01:0x00) | 0x01;
				// A changed blank field gets bit 0x80 as well as MDT.
				if (value.trim().length()==0) attrbByte |= 0x80; // blank field since form field was null or all spaces
				attrb = (byte)((attrbByte) & 0xFF);
				attributes = (char)(attrb&0xFF) + attributes.substring(1);
				// if length of new value exceeds length of field in map, truncate it
				if (value!=null && value.length()>fieldLength)
				{
					value = value.substring(0, fieldLength);
				}
				presenter.setSymbolValue(fieldName, value);
			}
		}
		return new String[] {value, attributes};
	}
	/**
	 * Clears the form and sets all field values and attributes to empty.
	 * 
	 * @param presenter the form presenter on which to set duplicate symbols
	 */
	private void handleERASE(FormPresenter presenter)
	{
		// Clears the whole form, then writes an empty value and an eight-NUL attribute for every
		// occurrence, so later reads see defined symbols.
		presenter.clear(null);
		if (fields==null) return;

		int len = fields.length;
		for (int i=0; i<len; i++)
		{
			DisplayFieldObject field = fields[i];
			String fieldName = field.getName();
			if (fieldName==null) continue;

			int occurs = field.getOccurs();
			if (occurs<1) occurs = 1;
			for (int j = 1; j<=occurs; j++)
			{
				String tempFieldName = fieldName;
				if(occurs > 1) tempFieldName = tempFieldName + "_" + j;
				presenter.setSymbolValue(tempFieldName, "");
				presenter.setSymbolValue(tempFieldName+"___ecobol_attrb", "\0\0\0\0\0\0\0\0");
			}
		}
	}
	/**
	 * Erases characters from all or part of the screen. This
	   option: erases to blanks any unprotected fields; keeps protected fields unchanged.
	 * @param presenter the form presenter on which to set duplicate symbols
	 */
	private void handleERASEAUP(FormPresenter presenter)
	{
		if (fields==null) return;		

		DisplayFieldObject field;
		String fieldName;
		int len = fields.length;

		// reset all unprotected fields
		for (int i=0; i<len; i++)
		{
			field = fields[i];
			fieldName = field.getName();
			if (fieldName==null) continue;
			int occurs = field.getOccurs();
			if (occurs<1) occurs = 1;
			for (int j = 1; j<=occurs; j++)
			{
				String tempFieldName = fieldName;
				if(occurs > 1) tempFieldName = tempFieldName + "_" + j;
				boolean isProtected = false;
				// check attributes in form, as that is real time
				String attributes = presenter.getSymbolValue(tempFieldName+"___ecobol_attrb");
				if (attributes!=null && attributes.length()>0)
				{
					int  attrbChar = attributes.charAt(0) & 0xFF;
					isProtected = (attrbChar & 0x20)==0x20 || (attrbChar & 0x30)==0x30;
				}
				else
				{
					int attrbChar = field.getAttributes() & 0xFF;
					isProtected = (attrbChar & 0x20)==0x20 || (attrbChar & 0x30)==0x30;
				}
				if (!isProtected) 
				{	
					presenter.setSymbolValue(tempFieldName, "");
				}
			}
		}
	}
	// Queued SEND CONTROL values are applied once and then cleared. Erase and cursor are never
	// overwritten when already set, and the control code is OR-ed in.
	private void handleQueuedControls()
	{
		if (getSendControlErase()!=0 && getErase()==0)
		{
			setErase((int)getSendControlErase());
			setSendControlErase(0);
		}
		// TODO: handle send control frset
		if (getSendControlCode()!=0)
		{
			setControlCode(getControlCode() | getSendControlCode());
			setSendControlCode(0);
		}
		if (getSendControlCursor()!=0 && getCursor()==0)
		{
			setCursor((int)getSendControlCursor());
			setSendControlCursor(0);
		}
	}

	private void handleSetControl(FormPresenter presenter)
	{
		int erase = getErase();
		if (isTrace) trace(presenter, "Erase="+erase);
		switch(erase)
		{
			case 0x01: if (isTrace) trace(presenter, "Calling ERASE"); handleERASE(presenter); break;
			case 0x02: if (isTrace) trace(presenter, "Calling ERASE"); handleERASE(presenter); break;
			case 0x03: if (isTrace) trace(presenter, "Calling ERASE"); handleERASE(presenter); break;
			case 0x04: if (isTrace) trace(presenter, "Calling ERASEAUP"); handleERASEAUP(presenter); break;
		}
		int ctrl = getControlCode();
		// The screen width picked here is not used afterwards.
		if ((ctrl & 0x04)==0x04) // FULL
		{
			int cursorPos = -1;
			// get screen size and support different presentation spaces
			int screenColumns;
			if ((ctrl & 0x03)==0x03)
			{
				screenColumns = 80;
			}
			else if ((ctrl & 0x01)==0x01)
			{
				screenColumns = 40;
			}
			else if ((ctrl & 0x02)==0x02)
			{
				screenColumns = 64;
			}
		}
	}
	private char handleGetAID(FormRequest request)
	{
		char aid;

		// determine value of the AID according to the button that was pressed
		for( int i=1; i<=24; i++ )
		{
			if( (request.getParameterValue("DFH_PF"+i)) != null )
			{
				// AID values: PF1 to PF9 are 0xF1 to 0xF9, PF10 to PF12 are 0x7A to 0x7C, PF13 to
				// PF21 are 0xC1 to 0xC9, and PF22 to PF24 are 0x4A to 0x4C. The lowest PF
				// parameter present wins.
				if (i<=9)
					aid = (char)(0xF1 + (i-1));
				else if (i<=12)
					aid = (char)(0x7A + (i-10));
				else if (i<=21)
					aid = (char)(0xC1 + (i-13));
				else
					aid = (char)(0x4A + (i-22));
				return aid;
			}
		}
		if( (request.getParameterValue("DFH_PA1")) != null )
			return (char)0x6C; // PA1 = %
		else if( (request.getParameterValue("DFH_PA2")) != null )
			return (char)0x6E; // PA2 = >
		else if( (request.getParameterValue("DFH_PA3")) != null )
			return (char)0x6B; // PA3 = ,
		else if( (request.getParameterValue("DFH_CLEAR")) != null )
			return (char)0x6D; // CLEAR (normally underscore _)
		else if( (request.getParameterValue("DFH_ENTER")) != null )
			return (char)0x7D; // ENTER (normally single quote ')
		else
			return (char)0x7D; // TODO: OPID, MSRE, PEN, READ (read buffer is a toleration, unsupported by ECS)
	}

	// PA1 to PA3 and CLEAR are short reads, which carry no field data.
	private boolean isShortReadKey(char aid) {
		boolean result = false;
		switch (aid) {
		case 0x6B : // PA3 ','
		case 0x6C : // PA1 '%'
		case 0x6D : // CLEAR '_'
		case 0x6E : // PA2 '>'
			result = true;
		}
		return result;
	}
	
	/**
	 * Sets the cursor position from the field named in the DFH_CURSOR request parameter.
	 * @return the index of the cursor field, or -1 if not found
	 */
	private int handleGetCursor(FormRequest request)
	{
		int fieldNum = -1;
		if (fields==null) return fieldNum;
		String field = request.getParameterValue("DFH_CURSOR");
		if (field==null) return fieldNum;
		fieldNum = getFieldIndex(field); // get field number from its name
		if (fieldNum>=0) // field number is zero-based
		{
			int screenColumnsPerLine = 80;
			int mapColumnsPerLine = map.getMapColumns();
			if (mapColumnsPerLine>0) screenColumnsPerLine = mapColumnsPerLine;

			int lineNumberOffset = map.getLine();
			if (lineNumberOffset<=0) lineNumberOffset = 0; else lineNumberOffset--;
			int columnOffset = map.getColumn();
			if (columnOffset<=0) columnOffset = 0; else columnOffset--;
			int mapPosition = getCursorPosOfField(fieldNum);
			int lineNumber = mapPosition / screenColumnsPerLine;
			// Converts the map-relative field offset to a 1-based screen position. For example,
			// offset 85 on 80 columns, with the map at line 2 and column 1, gives (1+1)*80 + 5 + 0
			// + 1 = 166.
			int absolutePosition = (lineNumber+lineNumberOffset) * screenColumnsPerLine; 
			int columnPosition = mapPosition - (lineNumber * screenColumnsPerLine);
			absolutePosition += (columnPosition + columnOffset + 1);
			setCursor(absolutePosition);
		}
		else
		{
			// An unknown DFH_CURSOR field name sets the cursor to 0.
			setCursor(0);
		}
		return fieldNum;
	}
	private void handleSetCursor(FormPresenter presenter, int fieldNumCursorOverride)
	{
		if (fields==null) return;
		
		String fieldName;
		DisplayFieldObject field0;
		int cursor = getCursor();

		if (isTrace) trace(presenter, "setting cursor, cursor="+cursor+", fieldNum="+fieldNumCursorOverride);
		int fieldIndex = -1;
		DisplayFieldObject field = null;
		// A cursor of 0 or more selects the field at that position. A cursor of -1 selects the
		// last field with IC. Otherwise the override from the data prefix is used, and finally the
		// first input field.
		if (cursor>=0)
		{
			fieldIndex = getFieldAtCursorPos(cursor);
			if (fieldIndex>=0)
			{
				field = fields[fieldIndex];
				if (isTrace) trace(presenter, "Setting cursor to field index: "+fieldIndex);
			}
			else
				if (isTrace) trace(presenter, "**** Could not find field at cursor position!");
		}
		else
		{
			if (cursor==-1)	// last IC field if not explicit
			{
				if (isTrace) trace(presenter, "Finding last IC field position");
				int len = fields.length;
				for (int i=len-1; i>=0; i--)
				{
					field0 = fields[i];
					int attrb = field0.getAttributes() & 0xFF;
					if ((attrb & 0x02)==0x02)
					{
						field = field0;
						break;
					}
				}
			}
			if(field==null && fieldNumCursorOverride>=0 && fields!=null && fields.length>fieldNumCursorOverride) {
				if (isTrace) trace(presenter, "Assign a symbolic cursor position at: "+ fieldNumCursorOverride);
				field = fields[fieldNumCursorOverride];
			}
		}
		if(field==null && firstInputFieldIndex>=0 && fields!=null && fields.length>firstInputFieldIndex) {
			if (isTrace) trace(presenter, "Did not assign a cursor position, using first field index");
			field = fields[firstInputFieldIndex];
		}
		if (field!=null) {
			fieldName = field.getName();
			if (field.getOccurs()>1)
				fieldName +=  "_1";
			if (isTrace) trace(presenter, "Setting DFH_CURSOR symbol to: '"+fieldName +"'");		
			presenter.setSymbolValue("DFH_CURSOR", fieldName);

		}
		else { // Must make sure old cursor position, which is set earlier is cleared if not reset.
			// An empty DFH_CURSOR ensures that no stale cursor survives this send.
			presenter.setSymbolValue("DFH_CURSOR", "");	
		}
	}

	private void handleGetFormFieldData(FormPresenter presenter, FormRequest request, boolean isDataOnly, int fieldNumCursorOverride) {
		// Reset first, so an early return leaves receiveMap with an empty input array.
		endOfBufferIndex = 0;

		if (mapSet == null || map == null || fields == null) return;

		boolean dt = mapSet.getMode()==0;
		boolean eg = map.getDataFormat()==1;
		int dsAtts = map.getDataStructureAttributes();
		int mapAtts = map.getExtendedAttributes();
		// if DSATTS not indicated, use MAPATTS; otherwise, use only defined DSATTS contents
		if(dsAtts==0 && mapAtts==2) dsAtts=0x47;
		
		int index = 0;
		int TIOA_PREFIX_SIZE = 12;
		boolean hasTIOAPrefix = map.isTIOAPrefix();
		// The first 12 bytes are left zeroed as the TIOA prefix. All field offsets start after it.
		if (hasTIOAPrefix) index = TIOA_PREFIX_SIZE; // leave room for TIOA prefix

		DisplayFieldObject field = null;
		String field0Name = null;
		int endIndex = 0;

		int len = fields.length;
		if (isTrace) trace(presenter, "handleGetFormFieldData: number of fields="+len+", index="+index);
		String value = null;
		String groupName = null;
		String prevGroup = null;
		// fill with nulls up until the TIOA prefix
		for (int i=0;i<index;i++) {
			buffer[i] = 0;
		}
		List<Boolean> modifiedFields = new ArrayList<Boolean>();
		boolean groupModified = false;
		for (int i=0; i<len; i++)
		{
			field = fields[i];
			field0Name = field.getName();
			if (isTrace) trace(presenter, "fields["+i+"]'s name = '"+field0Name+"'");
			if (field0Name==null) continue;
			groupName = field.getGroupName();
			int occurs = field.getOccurs();
			if (occurs<1) occurs = 1;
			// A group with OCCURS is treated as ungrouped, so each occurrence gets its own length
			// and attribute prefix.
			if (groupName!=null && occurs>1) groupName = null; // DBCS style
			// ignore group-level fields, except the first field of each group
			int fieldLen = getFieldLength(field, false);
			if (isTrace) trace(presenter, "groupName='"+groupName+"', occurs="+occurs+", field length="+fieldLen);
			for (int j=1;j<=occurs;j++) {
				// endIndex first marks the end of the data only. The prefix bytes added below
				// shift it so that the data follows the prefix.
				endIndex = index+fieldLen;
				String[] valueAndAttributes = getFormFieldValueAndAttributes(presenter, request, field, field0Name, j, groupName, fieldLen);
				value = valueAndAttributes[0];
				String attributes = valueAndAttributes[1];
				int valueLen = 0;
				if(value!=null) {
					valueLen = value.length();
					if (valueLen>fieldLen) valueLen = fieldLen;
					// Pads with 80-char fillers until long enough, then cuts to fieldLen. Justify
					// bit 0x10 picks zero fill and 0x01 pads on the left. For example, "12" in a
					// 5-byte right-justified zero field becomes "00012".
					while (value.length()<fieldLen)
					{
						if ((field.getJustify() & 0x10)==0x10)
							if ((field.getJustify() & 0x01)==0x01)
								value = ZEROFILLER + value;
							else
								value = value + ZEROFILLER;
						else	
							if ((field.getJustify() & 0x01)==0x01)
								value = FILLER + value;
							else
								value = value + FILLER;
					}
					if ((field.getJustify() & 0x01)==0x01) {
						value = value.substring(value.length()-fieldLen);
					}
					else {
						value = value.substring(0, fieldLen);
					}
				}
				else if(fieldLen>0) {
					if ((field.getJustify() & 0x10)==0x10)
						value = ZEROFILLER;
					else	
						value = FILLER;
					while (value.length()<fieldLen)
						if ((field.getJustify() & 0x10)==0x10)
							value = value + ZEROFILLER;
						else	
							value = value + FILLER;

					value = value.substring(0, fieldLen);
				}

				else
				{
					// A zero-length field contributes only its prefix bytes.
					value = "";
					fieldLen = 0;
				}

				if (isTrace) trace(presenter, "index="+index+", endIndex="+endIndex+", value='"+( value)+"'");
				boolean modified = false;
				int attrByte;
				if (groupName!=null) // field is part of an unprotected DBCS group, which requires all attributes to be repeated
				{
					if (prevGroup==null || !groupName.equalsIgnoreCase(prevGroup))
					{
						attrByte = attributes.charAt(0) & 0xFF;
						// The field named by DFH_CURSOR gets the IC bit 0x02 in its attribute
						// byte.
						if (fieldNumCursorOverride == i)
							attrByte |= 0x02;
						modified = (attrByte & 0x01)==0x01;
						groupModified = modified;
						// An unmodified field reports length 0, and its data area is zero-filled
						// below.
						if (!modified) { // no need to replace previous modified field's content if the previous unmodified field's
							// initial values is an empty string 
							valueLen = 0;
							modifiedFields.add(false);
						}
						if (modified) {
							// With MDT help off, the modified bit is stripped from the attribute
							// byte that goes out, though the field still counts as modified.
							if (!isMDTHelpOn())
								attrByte &= 0xFE;
							modifiedFields.add(true);
						}
						// The two length bytes are written big-endian ahead of the attribute byte.
						getShortBytes(buffer, index, valueLen);

						index += 2;
						buffer[index++] = (byte)attrByte;
						endIndex += 3;
						
						if(((dsAtts & 0x02) == 0x02)) // DSATTS color
						{
							int extAttr = attributes.charAt(1) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
						if(((dsAtts & 0x04) == 0x04)) // DSATTS programmed symbol set for PS value.
						{
							int extAttr = attributes.charAt(2) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
						if(((dsAtts & 0x01) == 0x01)) // DSATTS highlight
						{
							int extAttr = attributes.charAt(3) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
						if(((dsAtts & 0x40) == 0x40)) // DSATTS validation
						{
							int extAttr = attributes.charAt(4) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
						if(((dsAtts & 0x80) == 0x80)) // DSATTS outline
						{
							int extAttr = attributes.charAt(5) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
						if(((dsAtts & 0x08) == 0x08)) // DSATTS SOSI
						{
							int extAttr = attributes.charAt(6) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
						if(((dsAtts & 0x20) == 0x20)) // DSATTS transparency
						{
							int extAttr = attributes.charAt(7) & 0xFF;
							buffer[index++] = (byte)extAttr; endIndex++;
						}
					}
					else modified = groupModified || (attributes.charAt(0) & 0x01)==0x01;
				}
				else // no group, therefore not DBCS skip, so add attributes as its first byte
				{
					attrByte = attributes.charAt(0) & 0xFF;
					if (fieldNumCursorOverride == i)
						attrByte |= 0x02;
					modified = (attrByte & 0x01)==0x01;
					if (!modified) { // no need to replace previous modified field's content if the previous unmodified field's
						// initial values is an empty string
						valueLen = 0;
						modifiedFields.add(false);
					}
					if (modified) {
						if (!isMDTHelpOn())
							attrByte &= 0xFE;
						modifiedFields.add(true);
					}
					getShortBytes(buffer, index, valueLen);
					index += 2;
					buffer[index++] = (byte)attrByte;
					endIndex += 3;
					
					if(((dsAtts & 0x02) == 0x02)) // DSATTS color
					{
						int extAttr = attributes.charAt(1) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
					if(((dsAtts & 0x04) == 0x04)) // DSATTS programmed symbol set for PS value.
					{
						int extAttr = attributes.charAt(2) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
					if(((dsAtts & 0x01) == 0x01)) // DSATTS highlight
					{
						int extAttr = attributes.charAt(3) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
					if(((dsAtts & 0x40) == 0x40)) // DSATTS validation
					{
						int extAttr = attributes.charAt(4) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
					if(((dsAtts & 0x80) == 0x80)) // DSATTS outline
					{
						int extAttr = attributes.charAt(5) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
					if(((dsAtts & 0x08) == 0x08)) // DSATTS SOSI
					{
						int extAttr = attributes.charAt(6) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
					if(((dsAtts & 0x20) == 0x20)) // DSATTS transparency
					{
						int extAttr = attributes.charAt(7) & 0xFF;
						buffer[index++] = (byte)extAttr; endIndex++;
					}
				}
				if (this.getByteEncoding().equalsIgnoreCase("CP1047")) {
					try {
						// Round-trips through Cp1047. Chars the code page cannot map are replaced,
						// and the value keeps the same length.
						value = new String(value.getBytes("Cp1047"), "Cp1047");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (isTrace) trace(presenter, "Appending: index="+index+", endIndex="+endIndex+", value='"+value+"'");
				// modifiedFields gets a second entry here for the same field. Only contains(true)
				// is read, so the duplicate entries do not change the result.
				if (modified==false) {
					while(index < endIndex) {
						buffer[index++] = 0;
					}
					modifiedFields.add(false);
				}
				else {
					// With MDT help on, a modified field whose length is 0 gets no data written.
					// Its bytes then keep whatever the buffer already held.
					if ((isMDTHelpOn() && valueLen!=0) || !isMDTHelpOn()) {
						buffer = getBytes(value, buffer, index);
					}
					modifiedFields.add(true);
				}
				prevGroup = groupName;
				// Jumping to endIndex keeps each slot exactly prefix + fieldLen bytes long,
				// whatever was written into it.
				index = endIndex;
			}
		}
		// The data-modified flag is true when any field was modified. receiveMap reads it for the
		// MDT help key check.
		setDataModifiedFlag(modifiedFields.contains(true));
		if (isTrace) trace(presenter, "resultString='"+buffer+"'");
		endOfBufferIndex = index;
	}

	private int handleSetFormFieldData(FormPresenter presenter, byte[] fieldData, int len, boolean initialize, boolean isDataOnly, boolean isMergeAttrs)
	{
		DisplayFieldObject field = null;
		String field0Name = null;
		// For CP1047, the incoming bytes are re-encoded char-for-char to ISO-8859-1. The later
		// byte parsing and getString can then treat each byte as a Latin-1 char.
		if (fieldData != null && this.getByteEncoding().equalsIgnoreCase("CP1047")) {
			try {
				String fieldDataString = new String(fieldData, "Cp1047");
				// Cp1047 String to ISO_8859_1 string, then bytes
				fieldData = fieldDataString.getBytes("ISO_8859_1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// reset value 
		firstInputFieldIndex = -1;
		if (isTrace) trace(presenter, "Called handleSetFormFieldData(...)");
		// Without data, SEND only makes sense with initialize. The buffer is marked empty and no
		// cursor field is reported.
		if (fieldData==null && !initialize) {
			endOfBufferIndex = 0;
			return -1;
		}
		
		// limit to the size of the internal buffer
		int bufferlen = 0;
		if (fieldData!=null) {
			bufferlen = fieldData.length;
			// The copy is capped at the internal 16K buffer. len is capped too, so parsing never
			// reads past the copied bytes.
			if (bufferlen > buffer.length)
				bufferlen = buffer.length;
			if (len>bufferlen) len = bufferlen;
		}

		// copy input to the buffer
		if (bufferlen > 0) {
			System.arraycopy(fieldData, 0, buffer, 0, bufferlen);
		}
		// remember where to append contents
		endOfBufferIndex = bufferlen;

		int index = 0;
		// dt and eg are computed here but take no part in the parsing below.
		boolean dt = mapSet.getMode()==1;
		boolean eg = map.getDataFormat()==1;
		int dsAtts = map.getDataStructureAttributes();
		int mapAtts = map.getExtendedAttributes();
		
		// if DSATTS not indicated, use MAPATTS; otherwise, use only defined DSATTS contents
		if(dsAtts==0 && mapAtts==2) dsAtts=0x47;
		
		if (fields==null) return -1;

		int TIOA_PREFIX_SIZE = 12;
		boolean hasTIOAPrefix = map.isTIOAPrefix();
		if (hasTIOAPrefix) index = TIOA_PREFIX_SIZE; // skip TIOA prefix
		
		int len2 = fields.length;
		if (isTrace) trace(presenter, "handleSetFormFieldData: number of fields="+len2+", index="+index);
		String value = null;
		String groupName = null;
		String prevGroup = null;

		int j = 0;
		char attrb = 0;
		char extAttrColorChar = 0x0;
		char extAttrSymbolSetChar = 0x00; 
		char extAttrHilightChar = 0x00; 
		char extAttrValidnChar = 0x00; 
		char extAttrOutlineChar = 0x00; 
		char extAttrSOSIChar = 0x00; 
		char extAttrTranspChar = 0x00;
		int cursorPositionFieldNumb = -1;
		for (int i=0; i<len2; i++) 
		{
			field = fields[i];
			field0Name = field.getName();
			if (isTrace) trace(presenter, "fields["+i+"]'s name = '"+field0Name+"'");
			if (field0Name==null) continue;
			groupName = field.getGroupName();
			int occurs = field.getOccurs();
			if (occurs<1) occurs = 1;
			if (groupName!=null && occurs>1) groupName = null; // DBCS style
			int fieldLen = getFieldLength(field, true);
			if (isTrace) trace(presenter, "groupName='"+groupName+"', occurs="+occurs+", field length="+fieldLen);
			for (j=1;j<=occurs;j++) {
				// With initialize, every occurrence gets its INITIAL value and the data bytes are
				// never read. The method then returns -1.
				if (initialize)
				{
					setInitialFormFieldValue(presenter, field, field0Name, j, groupName);
					continue;
				}
				// default behavior: use values from returned fields
				int endIndex = index+fieldLen;
				if (isTrace) trace(presenter, "index="+index);
				if (groupName!=null) // field is part of an unprotected DBCS group, which requires all attributes to be repeated
				{
					// Within a DBCS group, only the first field of the group carries length and
					// attribute bytes. The following members reuse the attribute chars from that
					// first one.
					if (prevGroup==null || !groupName.equalsIgnoreCase(prevGroup))
					{
						int cursorPositionValue = 0;
						// a negative length value marks the field where the cursor is to be placed
						cursorPositionValue = getShort(fieldData, index);
						if (isTrace) trace(presenter, "fieldLengthFiller="+cursorPositionValue+", fieldNumCursorOverride="+cursorPositionFieldNumb);
						if(cursorPositionFieldNumb<0 && cursorPositionValue<0) cursorPositionFieldNumb = i;
						index += 2;

						// get attributes from fieldData
						attrb = (char)(fieldData[index++] & 0xFF);
						// The 2 length bytes plus 1 attribute byte precede the data, so the
						// field's end moves 3 bytes further. Each extended attribute enabled in
						// dsAtts adds one more byte below.
						endIndex+=3;
						// check if the field is unprotected
						int  iAttrbChar = attrb & 0xFF;
						boolean unprotectedDBDC = (iAttrbChar & 0x20)!=0x20 && (iAttrbChar & 0x30)!=0x30;
						// Check for first unprotected field that is not non-display
						if (firstInputFieldIndex<0 && unprotectedDBDC && (iAttrbChar & 0x0C)!=0x0C) {
							firstInputFieldIndex = i;
						}
						if(((dsAtts & 0x02) == 0x02)) // DSATTS color
						{
							extAttrColorChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
						if(((dsAtts & 0x04) == 0x04)) // DSATTS programmed symbol set for PS value.
						{
							extAttrSymbolSetChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
						if(((dsAtts & 0x01) == 0x01)) // DSATTS highlight
						{
							extAttrHilightChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
						if(((dsAtts & 0x40) == 0x40)) // DSATTS validation
						{
							extAttrValidnChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
						if(((dsAtts & 0x80) == 0x80)) // DSATTS outline
						{
							extAttrOutlineChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
						if(((dsAtts & 0x08) == 0x08)) // DSATTS SOSI
						{
							extAttrSOSIChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
						if(((dsAtts & 0x20) == 0x20)) // DSATTS transparency
						{
							extAttrTranspChar = (char)(fieldData[index++] & 0xFF); endIndex++;
						}
					}
				}
				else // no group, therefore it's a simple enterable (non-DBCS) field so skip over attributes byte
				{
					int cursorPositionValue = 0;
					// Same cursor rule as the grouped branch. Only the first field whose length
					// prefix reads negative becomes the returned cursor override.
					cursorPositionValue = getShort(fieldData, index);
					if(cursorPositionFieldNumb<0 && cursorPositionValue<0) cursorPositionFieldNumb = i;
					if (isTrace) trace(presenter, "fieldLengthFiller="+cursorPositionValue+", fieldNumCursorOverride="+cursorPositionFieldNumb);
					index += 2;
					
					// get attributes from fieldData
					attrb = (char)(fieldData[index++] & 0xFF);
					// Same layout as the grouped branch: 2 length bytes and 1 attribute byte come
					// before the field data.
					endIndex+=3;

					// This check runs before any extended-attribute byte is read. A buffer that
					// ends mid-field stops the scan early and still returns the cursor field found
					// so far.
					if (endIndex>len)
					{
						if (isTrace) trace(presenter, "endIndex is greater than buffer length!  endIndex="+endIndex+", buffer length="+len);
						return cursorPositionFieldNumb;
					}

					if (firstInputFieldIndex<0) {
						int  iAttrbChar = attrb & 0xFF;
						boolean unprotectedDBDC = (iAttrbChar & 0x20)!=0x20 && (iAttrbChar & 0x30)!=0x30;
						// Check for first unprotected field that is not non-display
						if (unprotectedDBDC && (iAttrbChar & 0x0C)!=0x0C) {
							firstInputFieldIndex = i;
						}
					}
					if(((dsAtts & 0x02) == 0x02)) // DSATTS color
					{
						extAttrColorChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
					if(((dsAtts & 0x04) == 0x04)) // DSATTS programmed symbol set for PS value.
					{
						extAttrSymbolSetChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
					if(((dsAtts & 0x01) == 0x01)) // DSATTS highlight
					{
						extAttrHilightChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
					if(((dsAtts & 0x40) == 0x40)) // DSATTS validation
					{
						extAttrValidnChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
					if(((dsAtts & 0x80) == 0x80)) // DSATTS outline
					{
						extAttrOutlineChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
					if(((dsAtts & 0x08) == 0x08)) // DSATTS SOSI
					{
						extAttrSOSIChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
					if(((dsAtts & 0x20) == 0x20)) // DSATTS transparency
					{
						extAttrTranspChar = (char)(fieldData[index++] & 0xFF); endIndex++;
					}
				}
				if (isTrace) trace(presenter, "endIndex="+endIndex+", buffer length="+len+", index="+index);

				// Second bound check, made after the extended attributes are counted. A truncated
				// last field is never passed on partially.
				if (endIndex>len)
				{
					if (isTrace) trace(presenter, "endIndex is greater than buffer length!  endIndex="+endIndex+", buffer length="+len);
					return cursorPositionFieldNumb;
				}

				prevGroup = groupName;

				// extract field content from fieldData
				value = null;
				// Reads the data bytes as ISO-8859-1 style chars, one char per byte. When endIndex
				// equals len, only the remaining bytes are read.
				if (endIndex<len) value = getString(fieldData, index, endIndex-index);
				else
				{
					value = getString(fieldData, index, len-index);
				}
				setFormFieldValue(presenter, field, field0Name, j, groupName, value, fieldLen, attrb, extAttrColorChar, extAttrSymbolSetChar, extAttrHilightChar, extAttrValidnChar, extAttrOutlineChar, extAttrSOSIChar, extAttrTranspChar, dsAtts, isDataOnly, isMergeAttrs);
				index = endIndex;
				// Stops once the input is used up, so fields after the end of the data keep their
				// current form values.
				if (index>=len) return cursorPositionFieldNumb;
			} // end of occurs loop
		} // end of fields iteration
		return cursorPositionFieldNumb;
	}

	String getName()
	{
		return name;
	}
	boolean isBasePartition()
	{
		// A partition with no name is the base partition.
		return name==null;
	}

	int getControlCode()
	{
		return ctrl;
	}
	void setControlCode(int ctrl)
	{
		this.ctrl = ctrl;
	}
	int getCursor()
	{
		return cursor;
	}
	void setCursor(int cursor)
	{
		this.cursor = cursor;
	}
	int getErase()
	{
		return erase;
	}
	void setErase(int erase)
	{
		this.erase = erase;
	}
	boolean isFormfeed()
	{
		return formfeed;
	}
	void setFormfeed(boolean formfeed)
	{
		this.formfeed = formfeed;
	}

	private int sendCtlCode;
	private int sendCtlCursor;
	private int sendCtlErase;
	private boolean sendCtlFormfeed;

	int getSendControlCode()
	{
		return sendCtlCode;
	}
	void setSendControlCode(int sendCtlCode)
	{
		this.sendCtlCode = sendCtlCode;
	}
	int getSendControlCursor()
	{
		return sendCtlCursor;
	}
	void setSendControlCursor(int sendCtlCursor)
	{
		this.sendCtlCursor = sendCtlCursor;
	}
	int getSendControlErase()
	{
		return sendCtlErase;
	}
	void setSendControlErase(int sendCtlErase)
	{
		this.sendCtlErase = sendCtlErase;
	}
	boolean isSendControlFormfeed()
	{
		return sendCtlFormfeed;
	}
	void setSendControlFormfeed(boolean sendCtlFormfeed)
	{
		this.sendCtlFormfeed = sendCtlFormfeed;
	}

	/**
	 * Get the current map.
	 * @return the map
	 */
	public DisplayMapObject getMap()
	{
		return map;
	}
	/**
	 * Get the current mapset.
	 * @return the mapset
	 */
	public DisplayMapSetObject getMapSet()
	{
		return mapSet;
	}

	void setMap(DisplayMapSetObject mapSet, DisplayMapObject map)
	{
		this.mapSet = mapSet;
		this.map = map;
		if (map!=null) fields = map.getFields();
	}

	String getHeader()
	{
		return header;
	}
	char getHeaderPageSubstitutionChar()
	{
		return headerPageSubstChar;
	}
	void setHeader(String header, char pageSubst)
	{
		this.header = header;
		this.headerPageSubstChar = pageSubst;
	}
	String getTrailer()
	{
		return trailer;
	}
	char getTrailerPageSubstitutionChar()
	{
		return trailerPageSubstChar;
	}
	void setTrailer(String trailer, char pageSubst)
	{
		this.trailer = trailer;
		this.trailerPageSubstChar = pageSubst;
	}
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
	void setJustify(int justify)
	{
		this.justify = justify;
	}
	boolean isAccumulate()
	{
		return accumulate;
	}
	void setAccumulate(boolean accumulate)
	{
		this.accumulate = accumulate;
	}
	String getAbendCode()
	{
		return abendCode;
	}
	int getResponseCode() {
		return resp;
	}
	int getResponseCode2() {
		return resp2;
	}
	String getStatusMessage() {
		return message;
	}

	//////////////////////////////////////////////////
	// API
	//////////////////////////////////////////////////

	/**
	 * Sends an output string with cursor positioning.
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @return <code>true</code> if control is sent
	 */
	boolean sendControl(FormPresenter presenter)
	{
		if (isTrace) trace(presenter, "Called sendControl");
		// With a map loaded, control and cursor are applied by the next sendMap instead.
		if (map==null || mapSet==null)
		{
			handleSetControl(presenter);
			handleSetCursor(presenter, -1);
		}
		return true;
	}
	/**
	 * Creates a presentation space from a map.
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @param fieldData the field data to populate the map
	 * @param len the length of the field data
	 * @param initialize whether the fields are set to their initial values
	 * @param isDataOnly whether data only
	 * @param isMergeAttrs whether the map's attributes are merged with the sent attributes
	 * @return <code>true</code> if message is sent
	 */
	boolean sendMap(FormPresenter presenter, byte[] fieldData, int len, boolean initialize, boolean isDataOnly, boolean isMergeAttrs)
	{
		if (isTrace) trace(presenter, "Called sendMap, dataonly="+isDataOnly);
		// Queued controls must be merged before handleSetControl reads erase and control code.
		handleQueuedControls();
		handleSetControl(presenter);
		int fieldNumCursorOverride = -1;
		// NOTE: must always call handleSetCursor
		fieldNumCursorOverride = handleSetFormFieldData(presenter, fieldData, len, initialize, isDataOnly, isMergeAttrs);
		if (isTrace) trace(presenter, "fieldNumCursorOverride="+fieldNumCursorOverride);
		handleSetCursor(presenter, fieldNumCursorOverride);
		presenter.sendForm(getName(), mapSet.getFormSetBundleInfo(), mapSet.getFormSetInfo(), map.getFormInfo(), accumulate);
		return true;
	}
	/**
	 * Sends free-format text to the form, optionally subject to later
	 * replacement if another map for the same form is sent.
	 * 
	 * @param presenter the form presenter on which to set duplicate symbols         
	 * @param text the free-form HTML to be sent
	 * @return <code>true</code> if message is sent
	 */
	boolean sendText(FormPresenter presenter, String text)
	{
		handleSetControl(presenter);
		handleSetCursor(presenter, -1);
		presenter.sendText(getName(), text, accumulate);
		return true;
	}
	/**
	 * Clears the form of this partition.
	 *
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @return <code>true</code> if message is sent
	 */
	boolean purgeMessage(FormPresenter presenter)
	{
		presenter.clear(getName());
		return true;
	}
	/**
	 * Updates this BMS partition with the latest response from the client browser.
	 *
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @param request the form webRequest
	 * 
	 */
	void updateFormRequest(FormPresenter presenter, FormRequest request)
	{
		previousAID = handleGetAID(request);

		// updates DFH_CURSOR variable so form can readily implement cursor placement
		int fieldIndex = handleGetCursor(request);
		// DFH_CURSOR is still turned into a cursor position, but the IC override only takes effect
		// when the map allows cursor location.
		if (map==null || !map.isCursorLocation()) {
			fieldIndex=-1;
		}
		
		if (previousAID == (char)0x6D) // CLEAR (normally underscore _)
		{
			handleERASE(presenter);
		}
		else {
			// Do not update with new field data if we had a short read key, i.e. PA1, PA2, PA3.
			// CLEAR is handled above.
			if(isShortReadKey(previousAID)) return; 

			// not short-space, update form's fields with new data (from Web)
			handleGetFormFieldData(presenter, request, false, fieldIndex);
		}

	}

	/**
	 * Returns the Attention Identifier (AID) of the key pressed by the user.
	 * 
	 * @return the AID of the key pressed by the user
	 */
	char getPreviousAID()
	{
		return previousAID;
	}

	public void setPreviousAID(char aidChar) {
		previousAID = aidChar;
	}
	
	/**
	 * Receives a BMS map and fieldData from the map set currently in force.
	 * 
	 * @param presenter the form presenter on which to set duplicate symbols
	 * @param asis if <code>true</code>, indicates that upper-case translation should not take place
	 * @param keyTable is a list of Control Keys the Application Partition wants to receive.
	 * The keyTable is used for MDT Help.
	 * 
	 * @return results of this BMS receive 
	 */
	BMSReceiveResult receiveMap(FormPresenter presenter, boolean asis, Object keyTable)
	{
		if (isTrace) trace(presenter, "Called receiveMap, asis="+asis);
		// get the request from the HTTP server
		FormRequest request = presenter.receiveRequest();

		BMSReceiveResult rcv = new BMSReceiveResult(); // create result object for presentation partition to use
		if (isHybridDisplay()) {
			Object sessionsHelper = null;
			Object sessionsMap = null;
			try {
				// Looked up by reflection. When the class is missing or the call fails,
				// sessionsMap stays null.
				sessionsHelper = Class.forName("com.welbenex.etp.transaction.websocket.HttpSessionCollector").getDeclaredMethod("getSessionsByTermid").invoke(null);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
			if (sessionsHelper instanceof Map)
				sessionsMap = (Map) sessionsHelper;
            List<String> sessionsMapKeys = null;
			if (sessionsMap != null) {
				// Get the WebSockets session IDs
				sessionsMapKeys = new ArrayList<>(((Map<String, ?>) sessionsMap).keySet());
			}
			
			Object runnerInfoHelper = null;
			Object varMap = null;
			try {
				runnerInfoHelper = Class.forName("com.welbenex.etp.transaction.services.DisplayVariable").getDeclaredMethod("getVarMap").invoke(null);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			if (runnerInfoHelper instanceof Map)
				varMap = (Map) runnerInfoHelper;
			
			// Get the variables for the first WebSockets session ID.
			Map<String, String> wsSymbols = (varMap == null) ? null : (Map<String,String>) ((Map) varMap).get((sessionsMapKeys != null && !sessionsMapKeys.isEmpty()) ? sessionsMapKeys.get(0) : null);
			if (wsSymbols != null) {
				Iterator symbolNames = presenter.getSymbolNames();
				while (symbolNames.hasNext()) {
					String symbolName = (String)symbolNames.next();
					if (wsSymbols.containsKey(symbolName)) {
						String symbolValue = request.getParameterValue(symbolName);
						if (symbolValue != null) {
							presenter.setSymbolValue(symbolName, symbolValue);
							wsSymbols.put(symbolName, symbolValue);
						}
					}
				}


			}
			
			
		}
		char aidChar = getPreviousAID();
		rcv.setAID(aidChar);

		int cursor = getCursor();
		rcv.setCursorPosition(cursor);
		
		// Short reads return the AID and cursor with no data.
		if (isShortReadKey(getPreviousAID()) == false) {
			byte[] inputFields = new byte[endOfBufferIndex];
			System.arraycopy(buffer, 0, inputFields, 0, endOfBufferIndex);
			// With MDT help on and no field modified, an AID missing from keyTable makes the
			// receive fail with RESP 36 and return null.
			if (isMDTHelpOn() && previousAID!=0 && getModifiedDataFlag()==false) {
				String key = "";
				switch (previousAID) {
					case 0x7A : {key = "*PF10"; break;} //PF10
					case 0x7B : {key = "*PF11"; break;} //PF11
					case 0x7C : {key = "*PF12"; break;} //PF12
					case 0xC1 : {key = "*PF13"; break;} //PF13 - A
					case 0xC2 : {key = "*PF14"; break;} //PF14 - B
					case 0xC3 : {key = "*PF15"; break;} //PF15 - C
					case 0xC4 : {key = "*PF16"; break;} //PF16 - D
					case 0xC5 : {key = "*PF17"; break;} //PF17 - E
					case 0xC6 : {key = "*PF18"; break;} //PF18 - F
					case 0xC7 : {key = "*PF19"; break;} //PF19 - G
					case 0xC8 : {key = "*PF20"; break;} //PF20 - H
					case 0xC9 : {key = "*PF21"; break;} //PF21 - I
					case 0x4A : {key = "*PF22"; break;} //PF22
					case 0x4B : {key = "*PF23"; break;} //PF23
					case 0x4C : {key = "*PF24"; break;} //PF24
					case 0xF1 : {key = "*PF1"; break;}  //PF1 - 1
					case 0xF2 : {key = "*PF2"; break;}  //PF2 - 2
					case 0xF3 : {key = "*PF3"; break;}  //PF3 - 3
					case 0xF4 : {key = "*PF4"; break;}  //PF4 - 4
					case 0xF5 : {key = "*PF5"; break;}  //PF5 - 5
					case 0xF6 : {key = "*PF6"; break;}  //PF6 - 6
					case 0xF7 : {key = "*PF7"; break;}  //PF7 - 7
					case 0xF8 : {key = "*PF8"; break;}  //PF8 - 8
					case 0xF9 : {key = "*PF9"; break;}  //PF9 - 9
					case 0x6C : {key = "*PA1"; break;}  //PA1 - %
					case 0x6E : {key = "*PA2"; break;}  //PA2 - >
					case 0x6B : {key = "*PA3"; break;}  //PA3 - ,
					case 0x7D : {key = "*ENTER"; break;} //ENTER
					case 0x6D : {key = "*CLEAR"; break;} //CLEAR
				}
				if (keyTable != null && keyTable instanceof Hashtable) {
					if (!((Hashtable)keyTable).containsKey(key)) {
						updateStatus((String) null, 36, 0, "No input detected");
						return null;
					}
				}
			}
				
		
			rcv.setData(inputFields);
		}
		// ASIS applies to the upper-case translation on the next request read, not to this one.
		setASIS(asis);
		return rcv;
	}
	/**
	 * Receives a BMS map and fieldData from the map set currently in force.
	 * 
	 * @param fp the form presenter
	 * @param data the map data being passed as storage
	 * @param length the actual received length of the data field.
	 * 
	 * @return results of this BMS receive 
	 */
	BMSReceiveResult receiveMap(FormPresenter fp, byte[] data, int length) {
		// This variant always fails with RESP 16 and returns null.
		updateStatus((String)null, 16, 0,  "This form of receive map command is currently not supported");
		return null;
	}

	public String getByteEncoding() {
		// The encoding is worked out once. A value of "3" for the runtime's DT parameter selects
		// Cp1047; anything else, including no runtime, selects ISO-8859-1.
		if( this.byteEncoding == null ) {
			Class<?> rteClazz;
			try {
				rteClazz = Class.forName("com.welbenex.ecs.exec.RuntimeEnvironment");
			} catch (ClassNotFoundException cnfException) {
				// this will happen if there are no ecobol classes in the path
				rteClazz = null;
			}
			boolean isZos = false;
			if( rteClazz != null ) {
				String localname = null;
				try {
					Method getGlobalParameter = rteClazz.getMethod("getGlobalParameter", String.class);
					localname  = (String) getGlobalParameter.invoke(null, "DT");
				} catch( IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ignore ) {
				}
				isZos = localname != null && localname.equals("3");
			}
			if (isZos) {
				setByteEncoding("Cp1047");
			}
			else
				setByteEncoding("ISO-8859-1");
		}
		return this.byteEncoding;
	}

	
	public synchronized void setByteEncoding(String byteEncoding) {
		// Only the first value set is kept, so later calls cannot change the encoding.
		if (this.byteEncoding == null)
			  this.byteEncoding = byteEncoding;
	}

	public boolean isMDTHelpOn() {
		if(isMDTHelpOn == null) setMDTHelpOn();
		return isMDTHelpOn;
	}

	private void setMDTHelpOn() {
		// Read once from deploy.properties. ON, TRUE, YES or 1 turn it on, and a missing file,
		// missing key or read error leave it off. The stream is never closed.
		InputStream in = this.getClass().getClassLoader().getResourceAsStream("deploy.properties");
		String mdthelp = null;
		if( in != null ) {
			try {
				Properties props = new Properties();
				props.load( in );
				mdthelp = (String)props.get("MDTHELP");
			} catch( IOException e ) {
				// treat same as no file
			}
		}
		
		if("ON".equalsIgnoreCase(mdthelp) || "TRUE".equalsIgnoreCase(mdthelp) || "YES".equalsIgnoreCase(mdthelp) || "1".equals(mdthelp)) {
			isMDTHelpOn = true;
		}
		else {
			isMDTHelpOn = false;
		}
		
	}
	
	public Boolean getModifiedDataFlag() {
		// An unset flag reads as false and is stored as false.
		if (modifiedDataFlag == null) setDataModifiedFlag(false);
		return modifiedDataFlag;
	}

	public void setDataModifiedFlag(Boolean modifiedDataFlag) {
		this.modifiedDataFlag = modifiedDataFlag;
	}

	// Returns the internal buffer itself. Only the first endOfBufferIndex bytes are current.
	public byte[] getBuffer() {
		return buffer;
	}

	public DisplayFieldObject[] getFields() {
		return fields;
	}
	public Boolean isHybridDisplay() {
		if(isHybridDisplay == null) setHybridDisplay();
		return isHybridDisplay;
	}

	public void setHybridDisplay() {
		// Same rule and file as MDT help, using the HYBRID-DISPLAY key.
		InputStream in = this.getClass().getClassLoader().getResourceAsStream("deploy.properties");
		String hybridDisplay = null;
		if( in != null ) {
			try {
				Properties props = new Properties();
				props.load( in );
				hybridDisplay = (String) props.get("HYBRID-DISPLAY");
			} catch( IOException e ) {
				// treat same as no file
			}
		}

		if("ON".equalsIgnoreCase(hybridDisplay) || "TRUE".equalsIgnoreCase(hybridDisplay) || "YES".equalsIgnoreCase(hybridDisplay) || "1".equals(hybridDisplay)) {
			isHybridDisplay = true;
		}
		else {
			isHybridDisplay = false;
		}

	}
}
