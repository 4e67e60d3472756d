package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Maps a form's 72-character information buffer entry: a 16-character name, three 2-character
 * big-endian numbers, a 16-character next form name, two 1-character options and a 32-character
 * error bitmap: 16+6+16+2+32 = 72.
 */
public class FormInfo {

	private int entryLength = 72;

	private String formName = null;

	private int formNumber = -1;

	private int numFields = -1;

	private int dataBufferLength = -1;

	private String nextFormName = null;

	private String repeatOption = "";

	private String nextFormOption = "";

	// 256-bit (32-byte) bitmap of flags indicating whether fields are in error
	private byte fieldsInError[] = new byte[32];

	/**
	 * Constructs form information.
	 */
	public FormInfo() {
	}


	/**
	 * Constructs form information with the form name and form number specified.
	 * @param formName the form name
	 * @param formNumber the form number
	 */
	public FormInfo(String formName, int formNumber) {
		setFormName(formName);
		setFormNumber(formNumber);
	}


	/**
	 * Constructs form information from a V form file information buffer entry
	 * contained in the specified string.
	 * @param infobuf the information buffer entry contained in a V form file.
	 * The length should not exceed 72 (the default entry length). If it does,
	 * characters exceeding 72 are ignored.
	 * Parts of the entry that are missing or all spaces are left unset.
	 */
	public FormInfo(String infobuf) {

		// if infobuf is null, do nothing
		if (infobuf == null) {
			return;
		}

		// if infobuf length is too short for a full form name, then if not
		// all spaces use it as the form name, otherwise do nothing
		if (infobuf.length() < 16) {
			if (!isAllSpaces(infobuf)) {
				setFormName(infobuf);
			}
			return;
		}

		// get form name
		String temp = infobuf.substring(0,16);
		if (!isAllSpaces(temp)) {
			setFormName(temp);
		}

		// stop if infobuf length is too short for a form number
		if (infobuf.length() < 18) {
			return;
		}

		// get form number
		if (!isAllSpaces(infobuf, 16, 2)) {
			setFormNumber(getShort(infobuf,16));
		}

		// stop if infobuf length is too short for the field count and data buffer length
		if (infobuf.length() < 22) {
			return;
		}

		// get number of fields and data buffer length
		if (!isAllSpaces(infobuf, 18, 2)) {
			setNumberOfFields(getShort(infobuf,18));
		}
		if (!isAllSpaces(infobuf, 20, 2)) {
			setDataBufferLength(getShort(infobuf,20));
		}

		// stop if infobuf length is too short for the next form name and options
		if (infobuf.length() < 40) {
			return;
		}

		// get next form name, repeat option and next form option
		temp = infobuf.substring(22,38);
		if (!isAllSpaces(temp)) {
			setNextFormName(temp);
		}
		setRepeatOption(infobuf.substring(38,39));
		setNextFormOption(infobuf.substring(39,40));

		// get fields in error
		for (int i = 0; i < fieldsInError.length && 40 + i < infobuf.length(); i++) {
			fieldsInError[i] = (byte) infobuf.charAt(40 + i);
		}

	}


	/**
	 * Returns a <code>String</code> containing bytes that may be written to
	 * a V form file as an information buffer entry for this form.
	 * @return a <code>String</code> containing bytes that may be written to
	 * a V form file as an information buffer entry for this form.
	 */
	public String getInformationBufferEntry() {
		String entry = "";

		String temp;
		if (formName == null) {
			temp = "                 ";
		}
		else {
			temp = formName + "                 ";
		}
		entry += temp.substring(0,16);
		if (formNumber < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(formNumber);
		}
		if (numFields < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(numFields);
		}
		if (dataBufferLength < 0) {
			entry += "  ";
		}
		else {
			entry += shortString(dataBufferLength);
		}
		// Handled like the form name: null becomes 16 spaces, and a longer name is cut to 16
		// characters.
		if (nextFormName == null) {
			temp = "                 ";
		}
		else {
			temp = nextFormName + "                 ";
		}
		entry += temp.substring(0,16);
		// Only the first character of each option is written. An empty option becomes one space.
		temp = repeatOption + "  ";
		entry += temp.substring(0,1);
		temp = nextFormOption + "  ";
		entry += temp.substring(0,1);
		// 33 spaces so the substring(0,32) below stays in range even when the bitmap is null or
		// empty.
		temp = "                                 ";
		// The bitmap goes in front of the spaces, so what it writes fills the 32 characters first
		// and spaces fill the rest. Anything past 32 characters is cut.
		temp = getFieldsInErrorString() + temp;
		entry += temp.substring(0,32);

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
	 * Sets the length of the information buffer entry for this form.
	 * The default is 72.
	 * @param len the length of the information buffer entry for this form.
	 */
	public void setEntryLength(int len) {
		this.entryLength = len;
	}


	/**
	 * Returns the length of the information buffer entry for this form.
	 * @return the length of the information buffer entry for this form.
	 */
	public int getEntryLength() {
		return entryLength;
	}


	/**
	 * Sets the form name.
	 * @param name the form name
	 */
	public void setFormName(String name) {
		formName = name;
	}


	/**
	 * Returns the form name.
	 * @return the form name
	 */
	public String getFormName() {
		return formName;
	}


	/**
	 * Sets the form number.
	 * @param num the form number
	 */
	public void setFormNumber(int num) {
		formNumber = num;
	}


	/**
	 * Returns the form number.
	 * @return the form number
	 */
	public int getFormNumber() {
		return formNumber;
	}


	/**
	 * Sets the number of fields on the form.
	 * @param num the number of fields on this form
	 */
	public void setNumberOfFields(int num) {
		numFields = num;
	}


	/**
	 * Returns the number of fields on the form.
	 * @return the number of fields on this form
	 */
	public int getNumberOfFields() {
		return numFields;
	}


	/**
	 * Sets the length of the data buffer used to input data into the form.
	 * @param len the data buffer length
	 */
	public void setDataBufferLength(int len) {
		dataBufferLength = len;
	}


	/**
	 * Returns the length of the data buffer used to input data into the form.
	 * @return the data buffer length
	 */
	public int getDataBufferLength() {
		return dataBufferLength;
	}


	/**
	 * Sets the name of the next form to perform.
	 * @param name the name of the next form to perform
	 */
	public void setNextFormName(String name) {
		nextFormName = name;
	}


	/**
	 * Returns the name of the next form to perform.
	 * @return the name of the next form to perform
	 */
	public String getNextFormName() {
		return nextFormName;
	}


	/**
	 * Sets the repeat option for this form.
	 * @param option the repeat option for the form
	 */
	public void setRepeatOption(String option) {
		repeatOption = option;
	}


	/**
	 * Returns the repeat option for this form.
	 * @return the repeat option for the form
	 */
	public String getRepeatOption() {
		return repeatOption;
	}


	/**
	 * Sets the next form option for this form.
	 * @param option the next form option for the form
	 */
	public void setNextFormOption(String option) {
		nextFormOption = option;
	}


	/**
	 * Returns the next form option for this form.
	 * @return the next form option for the form
	 */
	public String getNextFormOption() {
		return nextFormOption;
	}


	/**
	 * Sets the bitmap of flags indicating whether fields are in error.
	 * @param b the bitmap of flags indicating whether fields are in error
	 */
	public void setFieldsInError(byte b[]) {
		// The array is stored as given; a null array adds nothing to the entry or to toString.
		fieldsInError = b;
	}


	/**
	 * Returns the bitmap of flags indicating whether fields are in error.
	 * @return the bitmap of flags indicating whether fields are in error
	 */
	public byte[] getFieldsInError() {
		return fieldsInError;
	}


	// Returns the bytes of the fields-in-error bitmap, first byte first,
	// each written as its unsigned decimal value
	private String getFieldsInErrorString() {
		String temp = "";
		if (fieldsInError != null) {
			for (int i = 0; i < fieldsInError.length; i++) {
				// One character per byte.
				temp += (char) (fieldsInError[i] & 0xFF);
			}
		}
		return temp;
	}


	// Returns the bitmap in '1' and '0' characters showing the bits of each
	// byte, starting with the last byte (which has more significant bits)
	private String getFieldsInErrorAsNumberString() {
		String temp = "";
		if (fieldsInError != null) {
			// The bits print from the last byte down and from bit 7 to bit 0. For example, the
			// bytes {0x01, 0x80} print "1000000000000001".
			for (int byteNumber = fieldsInError.length - 1; byteNumber >= 0; byteNumber--) {
				for (int bitNumber = 7; bitNumber >= 0; bitNumber--) {
					int bitMask = 1;
					// When bitNumber is 0 the mask stays 1, which equals 1 << 0.
					if (bitNumber != 0) {
						bitMask = 1 << bitNumber;
					}
					if ((fieldsInError[byteNumber] & bitMask) != 0) {
						temp += "1";
					}
					else {
						temp += "0";
					}
				}
			}
		}
		return temp;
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
		text += "FormInfo name          = '" + formName + "'" + lineSep;
		text += "FormInfo number        = " + formNumber + lineSep;
		text += "Number of fields   = " + numFields + lineSep;
		text += "Data buffer length = " + dataBufferLength + lineSep;
		text += "Next form name     = '" + nextFormName + "'" + lineSep;
		text += "Repeat option      = '" + repeatOption + "'" + lineSep;
		text += "Next form option   = '" + nextFormOption + "'" + lineSep;
		// Shows the bitmap as 1s and 0s, 8 per byte, which differs from the decimal digits written
		// to the entry.
		text += "Fields in error    = " + getFieldsInErrorAsNumberString() + lineSep;
		return text;
	}


}
