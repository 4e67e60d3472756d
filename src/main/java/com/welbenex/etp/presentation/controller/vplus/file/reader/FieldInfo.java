package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Maps one field's fixed-width information buffer entry. The 34 characters are a 16-character
 * name, four 2-character big-endian numbers, a 4-character enhancement, a 4-character datatype and
 * a 2-character type: 16+8+4+4+2 = 34.
 */
public class FieldInfo {

	/** The length of each field information entry. */
	private int entryLength = 34;

	/** The field name. */
	private String fieldName = null;

	/** The position of the field on the display screen. */
	private int screenOrder = -1;

	/** The field number. */
	private int fieldNumber = -1;

	/** The length of the field. */
	private int fieldLength = -1;

	/** The position of the field in the data buffer. */
	private int dataBufferPos = -1;

	/** The enhancement to use for displaying the field. */
	private String fieldEnh = "";

	/** The display datatype (date and number formatting control). */
	private String datatype = "";

	/** The type of field (REQUIRED, OPTIONAL, etc.) */
	private String type = "";

	/**
	 * Constructs field information.
	 */
	public FieldInfo() {
	}


	/**
	 * Constructs field information with the field name, screen order, and
	 * field number.
	 * @param fieldName the field name
	 * @param screenOrder the position of the field on the display screen
	 * @param fieldNumber the field number
	 */
	public FieldInfo(String fieldName, int screenOrder, int fieldNumber) {
		setFieldName(fieldName);
		setScreenOrder(screenOrder);
		setFieldNumber(fieldNumber);
	}


	/**
	 * Constructs field information from a V field file information buffer entry
	 * contained in the specified string.
	 * @param infobuf the information buffer entry contained in a V field file.
	 * The length should not exceed 34 (the default entry length). If it does,
	 * characters exceeding 34 are ignored.
	 * Parts of the entry that are missing or all spaces are left unset.
	 */
	public FieldInfo(String infobuf) {

		// if infobuf is null, do nothing
		if (infobuf == null) {
			return;
		}

		// if infobuf length is too short for a full field name, then if not
		// all spaces use it as the field name, otherwise do nothing
		if (infobuf.length() < 16) {
			if (!isAllSpaces(infobuf)) {
				setFieldName(infobuf);
			}
			return;
		}

		// get field name
		String temp = infobuf.substring(0,16);
		// A blank name leaves fieldName null instead of 16 spaces. The name is not trimmed, so its
		// trailing spaces are kept.
		if (!isAllSpaces(temp)) {
			setFieldName(temp);
		}

		// stop if infobuf length is too short for a screen order
		if (infobuf.length() < 18) {
			return;
		}

		// get screen order
		if (!isAllSpaces(infobuf, 16, 2)) {
			setScreenOrder(getShort(infobuf,16));
		}

		// stop if infobuf length is too short for a field number
		if (infobuf.length() < 20) {
			return;
		}

		// get field number
		if (!isAllSpaces(infobuf, 18, 2)) {
			setFieldNumber(getShort(infobuf,18));
		}

		// stop if infobuf length is too short for a field length
		if (infobuf.length() < 22) {
			return;
		}

		// get field length
		if (!isAllSpaces(infobuf, 20, 2)) {
			setFieldLength(getShort(infobuf,20));
		}

		// stop if infobuf length is too short for a data buffer position
		if (infobuf.length() < 24) {
			return;
		}

		// get data buffer position
		if (!isAllSpaces(infobuf, 22, 2)) {
			setDataBufferPosition(getShort(infobuf,22));
		}

		// stop if infobuf length is too short for an enhancement
		if (infobuf.length() < 28) {
			return;
		}

		// get field enhancement
		if (!isAllSpaces(infobuf, 24, 4)) {
			setFieldEnhancement(infobuf.substring(24,28));
		}

		// stop if infobuf length is too short for a datatype
		if (infobuf.length() < 32) {
			return;
		}

		// get datatype
		if (!isAllSpaces(infobuf, 28, 4)) {
			setDatatype(infobuf.substring(28,32));
		}

		// stop if infobuf length is too short for a field type
		if (infobuf.length() < 34) {
			return;
		}

		// get field type
		if (!isAllSpaces(infobuf, 32, 2)) {
			setFieldType(infobuf.substring(32,34));
		}

	}


	/**
	 * Returns a <code>String</code> containing bytes that may be written to
	 * a V field file as an information buffer entry for this field.
	 * @return a <code>String</code> containing bytes that may be written to
	 * a V field file as an information buffer entry for this field.
	 */
	public String getInformationBufferEntry() {
		String entry = "";

		String temp;
		if (fieldName == null) {
			// Seventeen spaces so the substring(0,16) below always has enough characters.
			temp = "                 ";
		}
		else {
			temp = fieldName + "                 ";
		}
		entry += temp.substring(0,16);
		// A negative value means unset and is written as two spaces. A value above 0xFFFF loses
		// its high bits in shortString.
		if (screenOrder < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(screenOrder);
		}
		if (fieldNumber < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(fieldNumber);
		}
		if (fieldLength < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(fieldLength);
		}
		if (dataBufferPos < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(dataBufferPos);
		}
		// Padding to at least 4 characters keeps the substring in range for an empty enhancement.
		// A null enhancement becomes the text "null".
		temp = fieldEnh + "     ";
		entry += temp.substring(0,4);
		temp = datatype + "     ";
		entry += temp.substring(0,4);
		temp = type + "   ";
		entry += temp.substring(0,2);

		// if entry length is longer than entryLength then truncate it; otherwise,
		// return the entire String
		if (entry.length() > entryLength) {
			return entry.substring(0,entryLength);
		}
		else {
			return entry;
		}
	}


	// Reads a big-endian 16-bit value from two characters at the offset
	private int getShort(String data, int offset) {
		// Only the low 8 bits of each char count. For example, the characters 0x01 and 0x02 give
		// 0x0102 = 258.
		return
			((data.charAt(offset) & 0xFF) << 8) |
			(data.charAt(offset+1) & 0xFF);
	}


	/**
	 * Converts a 16-bit integer into a 2-character <code>String</code>.
	 * @param value the value to be converted.
	 * @return a 2-character <code>String</code>
	 */
	protected String shortString(int value) {
		char result[] = new char[2];
		// High byte first, to match getShort. For example, 258 gives the characters 0x01 and 0x02.
		result[0] = (char) ((value >> 8) & 0xFF);
		result[1] = (char) (value & 0xFF);
		return new String(result);
	}


	private boolean isAllSpaces(String buf) {
		if (buf == null)
			return true;
		return isAllSpaces(buf, 0, buf.length());
	}


	private boolean isAllSpaces(String buf, int offset, int len) {

		if (buf == null)
			return true;

		int buflen = buf.length();

		// An offset past the end, or a length that runs past it, is clipped, so a short or empty
		// range counts as all spaces.
		if (offset >= buflen)
			return true;

		if (offset + len > buflen) {
			len = buflen - offset;
		}

		for (int i = offset; i < offset + len; i++) {
			if (buf.charAt(i) != ' ')
				return false;
		}

		return true;
	}


	/**
	 * Sets the length of the information buffer entry for this field.
	 * The default is 34.
	 * @param len the length of the information buffer entry for this field.
	 */
	public void setEntryLength(int len) {
		this.entryLength = len;
	}


	/**
	 * Returns the length of the information buffer entry for this field.
	 * @return the length of the information buffer entry for this field.
	 */
	public int getEntryLength() {
		return entryLength;
	}


	/**
	 * Sets the field name.
	 * @param name the field name
	 */
	public void setFieldName(String name) {
		fieldName = name;
	}


	/**
	 * Returns the field name.
	 * @return the field name
	 */
	public String getFieldName() {
		return fieldName;
	}


	/**
	 * Sets the position of the field on the display screen with respect to
	 * other fields on the screen.
	 * @param order the position of the field on the display screen with respect
	 * to other fields on the screen
	 */
	public void setScreenOrder(int order) {
		screenOrder = order;
	}


	/**
	 * Returns the position of the field on the display screen with respect to
	 * other fields on the screen.
	 * @return the position of the field on the display screen with respect to
	 * other fields on the screen
	 */
	public int getScreenOrder() {
		return screenOrder;
	}


	/**
	 * Sets the field number.
	 * @param num the field number
	 */
	public void setFieldNumber(int num) {
		fieldNumber = num;
	}


	/**
	 * Returns the field number.
	 * @return the field number
	 */
	public int getFieldNumber() {
		return fieldNumber;
	}


	/**
	 * Sets the length of the field.
	 * @param len the length of the field
	 */
	public void setFieldLength(int len) {
		fieldLength = len;
	}


	/**
	 * Returns the length of the field.
	 * @return the length of the field
	 */
	public int getFieldLength() {
		return fieldLength;
	}


	/**
	 * Sets the position of the field in the data buffer, with respect to the
	 * beginning of that data buffer.
	 * @param pos the position of the field in the data buffer.
	 */
	public void setDataBufferPosition(int pos) {
		dataBufferPos = pos;
	}


	/**
	 * Returns the position of the field in the data buffer, with respect
	 * to the beginning of that data buffer.
	 * @return the position of the field in the data buffer.
	 */
	public int getDataBufferPosition() {
		return dataBufferPos;
	}


	/**
	 * Sets the enhancement to use for displaying the field.
	 * @param enh the enhancement to use for displaying the field.
	 */
	public void setFieldEnhancement(String enh) {
		fieldEnh = enh;
	}


	/**
	 * Returns the enhancement to use for displaying the field.
	 * @return the enhancement to use for displaying the field.
	 */
	public String getFieldEnhancement() {
		return fieldEnh;
	}


	/**
	 * Sets the field's display datatype (this controls date and numeric
	 * formatting).
	 * @param dtype the field's datatype
	 */
	public void setDatatype(String dtype) {
		datatype = dtype;
	}


	/**
	 * Returns the field's display datatype (this controls date and numeric
	 * formatting).
	 * @return the field's datatype
	 */
	public String getDatatype() {
		return datatype;
	}


	/**
	 * Sets the field type (REQUIRED, OPTIONAL, etc.)
	 * @param ftype the field type (REQUIRED, OPTIONAL, etc.)
	 */
	public void setFieldType(String ftype) {
		type = ftype;
	}


	/**
	 * Returns the field type (REQUIRED, OPTIONAL, etc.)
	 * @return the field type (REQUIRED, OPTIONAL, etc.)
	 */
	public String getFieldType() {
		return type;
	}


	/**
	 * Returns a properly formatted <code>String</code>
	 * representing the contents of the object.
	 * @return a properly formatted <code>String</code>
	 * representing the contents of the object.
	 */
	public String toString () {

		String text = "";
		String lineSep = "\n";
		// Falls back to "\n" if reading the system property throws.
		try {
			lineSep = System.getProperty("line.separator");
		} catch (Exception e) { }

		text += "Entry length       = " + entryLength + lineSep;
		text += "Field name         = '" + fieldName + "'" + lineSep;
		text += "Screen order       = " + screenOrder + lineSep;
		text += "Field number       = " + fieldNumber + lineSep;
		text += "Field length       = " + fieldLength + lineSep;
		text += "Databuffer position= " + dataBufferPos + lineSep;
		text += "Field enhancement  = '" + fieldEnh + "'" + lineSep;
		text += "Datatype           = '" + datatype + "'" + lineSep;
		text += "type               = '" + type + "'" + lineSep;
		return text;
	}


}
