package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * This class represents the S type record in a Vision form file.
 */
public class SVFormRecord extends VFormRecord
{
	static final int REC_ID_START = 0;
	/**
	 * The form name covers bytes 1 to 15, and the next form name covers bytes 16 to 30. Byte 31 is
	 * skipped, so the integer fields start at the even offset 32.
	 */
	static final int FORM_NAME_START = 1;
	static final int NEXT_FORM_NAME_START = 16;
	static final int RESERVED_START = 32;
	static final int NUM_FIELDS_START = 34;
	static final int MAX_FIELD_NUMBER_START = 36;
	static final int CURRENT_FORM_OPTION_START = 38;
	static final int NEXT_FORM_OPTION_START = 40;
	static final int NUM_LINES_START = 42;
	static final int SCREEN_LENGTH_START = 44;
	static final int FORM_MODIFIED_START = 46;
	static final int NUMBER_OF_CHILDREN_START = 48;
	static final int ARB_MODS_COMPILED_START = 50;
	/**
	 * The parent name is read only when the record is longer than this offset.
	 */
	static final int PARENT_FORM_NAME_START = 52;

	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;
	static final int NEXT_FORM_NAME_LEN = 15;
	static final int RESERVED_LEN = 2;
	static final int NUM_FIELDS_LEN = 2;
	static final int MAX_FIELD_NUMBER_LEN = 2;
	static final int CURRENT_FORM_OPTION_LEN = 2;
	static final int NEXT_FORM_OPTION_LEN = 2;
	static final int NUM_LINES_LEN = 2;
	static final int SCREEN_LENGTH_LEN = 2;
	static final int FORM_MODIFIED_LEN = 2;
	static final int NUMBER_OF_CHILDREN_LEN = 2;
	static final int ARB_MODS_COMPILED_LEN = 2;
	static final int PARENT_FORM_NAME_LEN = 15;

	// fields from S type record
	String recID = "S"; // identifies a record of type S

	// The FormInfo name
	String formName = "";

	// The next form to load
	String nextFormName = "";

	// reserved
	int reserved = -1;

	// The total number of fields in the FormInfo
	int numFields = 0;

	// The maximum field number in the FormInfo
	int maxFieldNumber = 0;

	// The current form option
	int currentFormOption = 0;

	// The next form option
	int nextFormOption = 0;

	// The number of lines in the FormInfo
	int numLines = 0;

	// The form length on the terminal. Applicable when modifying
	// the number of lines in the form on the terminal. This value
	// and NumberOfLines(offset 42) are typically the same, but
	// can be different (e.g. during a MODIFY).
	int screenLength = 0;

	// This field is non-zero if FormInfo has been modified.
	int formModified = 0;

	// This field indicates how many children forms are
	// immediately under this form
	int numChildren = 0;

	// This field indicates whether or not the ARB modifications
	// have been compiled into the field table of this form
	int arbModsCompiled = 0; // 0 means they have not been compiled

	// If the current form is a child form, this field contains the
	// name of the parent form of this form.
	String parentFormName = "";

	/**
	 * Constructor.
	 */
	public SVFormRecord()
	{
		super();
		// With no bytes, init() returns at once and every field keeps its declared default.
		init();
	}

	/**
	 * Constructor with byte array.
	 */
	public SVFormRecord(byte[] bytes)
	{
		super(bytes);
		// init() must run after super(bytes) so that the inherited bytes field is already set.
		init();
	}

	/**
	 * Set this records bytes.
	 */
	public void setRecordBytes(byte[] bytes)
	{
		super.setRecordBytes(bytes);
		// Re-decodes from the new bytes. If the new bytes are null, the previous values stay as
		// they were.
		init();
	}

	/**
	 * Initialize all data fields from the bytes array.
	 */
	public void init()
	{
		if (bytes == null)
		{
			return;
		}

		// get Record ID
		recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START,
				REC_ID_LEN);

		// get FormInfo name
		formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START,
				FORM_NAME_LEN);

		// get next FormInfo name
		nextFormName = VFormReader.getStringFromByteArray(bytes,
				NEXT_FORM_NAME_START, NEXT_FORM_NAME_LEN);

		// get reserved field
		reserved = VFormReader.getInteger(bytes, RESERVED_START);

		// get number of fields
		numFields = VFormReader.getInteger(bytes, NUM_FIELDS_START);

		// get maximum field number
		maxFieldNumber = VFormReader.getInteger(bytes, MAX_FIELD_NUMBER_START);

		// get current form option
		currentFormOption = VFormReader.getInteger(bytes,
				CURRENT_FORM_OPTION_START);

		// get next form option
		nextFormOption = VFormReader.getInteger(bytes, NEXT_FORM_OPTION_START);

		// get number of lines
		numLines = VFormReader.getInteger(bytes, NUM_LINES_START);

		// get screen length
		screenLength = VFormReader.getInteger(bytes, SCREEN_LENGTH_START);

		// get form modified
		formModified = VFormReader.getInteger(bytes, FORM_MODIFIED_START);

		// get number of children
		numChildren = VFormReader.getInteger(bytes, NUMBER_OF_CHILDREN_START);

		// get ARB mods compiled
		arbModsCompiled = VFormReader
				.getInteger(bytes, ARB_MODS_COMPILED_START);

		// get parent FormInfo name
		if (bytes.length <= PARENT_FORM_NAME_START)
		{ // no parent form name
			return;
		}
		parentFormName = VFormReader.getStringFromByteArray(bytes,
				PARENT_FORM_NAME_START, PARENT_FORM_NAME_LEN);
	}

	/**
	 * Get the record ID.
	 */
	public String getRecordID()
	{
		return recID;
	}

	/**
	 * Get the form name.
	 */
	public String getFormName()
	{
		return formName;
	}

	/**
	 * Get the next form name.
	 */
	public String getNextFormName()
	{
		return nextFormName;
	}

	/**
	 * Get reserved.
	 */
	public int getReserved()
	{
		return reserved;
	}

	/**
	 * Get the number of fields.
	 */
	public int getNumberOfFields()
	{
		return numFields;
	}

	/**
	 * Get the maximum field number.
	 */
	public int getMaxFieldNumber()
	{
		return maxFieldNumber;
	}

	/**
	 * Get the current form option.
	 */
	public int getCurrentFormOption()
	{
		return currentFormOption;
	}

	/**
	 * Get the next form option.
	 */
	public int getNextFormOption()
	{
		return nextFormOption;
	}

	/**
	 * Get the number of lines.
	 */
	public int getNumberOfLines()
	{
		return numLines;
	}

	/**
	 * Get the screen length.
	 */
	public int getScreenLength()
	{
		return screenLength;
	}

	/**
	 * Get the form modified.
	 */
	public int getFormModified()
	{
		return formModified;
	}

	/**
	 * Get the number of children.
	 */
	public int getNumberOfChildren()
	{
		return numChildren;
	}

	/**
	 * Get the ARB mods compiled.
	 */
	public int getARBModsCompiled()
	{
		return arbModsCompiled;
	}

	/**
	 * Get the parent form name.
	 */
	public String getParentFormName()
	{
		return parentFormName;
	}

	/**
	 * Return this record's info in a string.
	 */
	public String toString()
	{
		String text = "";
		String lineSep = System.getProperty("line.separator");

		text += "Record ID: " + recID + lineSep;
		text += "FormInfo name: " + formName + lineSep;
		text += "Next form name: " + nextFormName + lineSep;
		text += "Reserved: " + reserved + lineSep;
		text += "Number of fields: " + numFields + lineSep;
		text += "Maximum field number: " + maxFieldNumber + lineSep;
		text += "Current form option: " + currentFormOption + lineSep;
		text += "Next form option: " + nextFormOption + lineSep;
		text += "Number of lines: " + numLines + lineSep;
		text += "Screen length: " + screenLength + lineSep;
		text += "FormInfo modified: " + formModified + lineSep;
		text += "Number of children: " + numChildren + lineSep;
		text += "ARB modifications compiled: " + arbModsCompiled + lineSep;
		text += "Parent form name: " + parentFormName + lineSep;

		return text;
	}
}
