package com.welbenex.etp.presentation.controller.vplus.file.reader;

/** 
 * This class represents the R type record in a Vision form file.
 */
public class RVFormRecord extends VFormRecord 
{
	// Constants available to the programmer (not the visionform file)
	public final static int RESERVED_1_CONSTANT = 11;
	public final static int RESERVED_2_CONSTANT = 32766;

	public final static int NO_WINDOW_LINE = 256;

	/**
	 * Byte offsets within the record. Each start equals the previous start plus its length. For
	 * example, the head form name at 3 is 15 bytes long, so the next field starts at 18.
	 */
	static final int REC_ID_START = 0;
	static final int GLOBAL_ERROR_ENHANCEMENT_START = 1;
	static final int GLOBAL_DISPLAY_ENHANCEMENT_START = 2;
	static final int HEAD_FORM_NAME_START = 3;
	static final int GLOBAL_ERR_ENH_FIELD_START = 18;
	static final int GLOBAL_DISP_ENH_FIELD_START = 22;
	/**
	 * The version occupies bytes 26 to 32, so the window enhancement char sits at 33. After that,
	 * the 2-byte integers begin at an even offset.
	 */
	static final int FORMSPEC_VERSION_START = 26;
	static final int GLOBAL_WINDOW_ENHANCEMENT_START = 33;
	static final int NUM_FORMS_START = 34;
	static final int RESERVED_1_START = 36;
	static final int RESERVED_2_START = 38;
	static final int WINDOW_LINE_START = 40;
	static final int NUM_SAVE_FIELDS_START = 42;
	static final int SAVE_FIELD_BUFFER_LENGTH_START = 44;
	static final int MOD_CALENDAR_START = 46;
	static final int MOD_CLOCK_START = 48;
	static final int GLOBAL_WINDOW_ENH_FIELD_START = 50;
	static final int MAX_RECORD_SIZE_START = 54;
	static final int NUM_KKA_RECORDS_START = 56;
	static final int SAVE_FIELD_MODIFIED_START = 58;
	/**
	 * The table holds 20 entries of 26 bytes each. 60 + 20 * 26 = 580, which is where
	 * FORM_TABLE_START begins.
	 */
	static final int SAVE_FIELD_TABLE_START = 60;
	static final int FORM_TABLE_START = 580;

	/**
	 * Offsets inside one save field entry. The length field is at 16, not 15, because the name is
	 * followed by one pad byte.
	 */
	static final int SF_NAME_OFFSET = 0;
	static final int SF_LENGTH_OFFSET = 16;
	static final int SF_DATA_TYPE_OFFSET = 18;
	static final int SF_INIT_VALUE_STRING_LENGTH_OFFSET = 20;
	static final int SF_RESERVED_1_OFFSET = 22;
	static final int SF_RESERVED_2_OFFSET = 24;

	/**
	 * Offsets inside one form table entry. The name is again followed by one pad byte before the
	 * status at 16.
	 */
	static final int FORM_NAME_OFFSET = 0;
	static final int FORM_TABLE_STATUS_OFFSET = 16;
	static final int MAIN_PARENT_FORM_NUMBER_OFFSET = 18;
	static final int FORM_ENTRY_RESERVED_OFFSET = 20;

	static final int REC_ID_LEN = 1;
	static final int GLOBAL_ERROR_ENHANCEMENT_LEN = 1;
	static final int GLOBAL_DISPLAY_ENHANCEMENT_LEN = 1;
	static final int HEAD_FORM_NAME_LEN = 15;
	static final int GLOBAL_ERR_ENH_FIELD_LEN = 4;
	static final int GLOBAL_DISP_ENH_FIELD_LEN = 4;
	static final int FORMSPEC_VERSION_LEN = 7;
	static final int GLOBAL_WINDOW_ENHANCEMENT_LEN = 1;
	static final int NUM_FORMS_LEN = 2;
	static final int RESERVED_1_LEN = 2;
	static final int RESERVED_2_LEN = 2;
	static final int WINDOW_LINE_LEN = 2;
	static final int NUM_SAVE_FIELDS_LEN = 2;
	static final int SAVE_FIELD_BUFFER_LENGTH_LEN = 2;
	static final int MOD_CALENDAR_LEN = 2;
	static final int MOD_CLOCK_LEN = 2;
	static final int GLOBAL_WINDOW_ENH_FIELD_LEN = 4;
	static final int MAX_RECORD_SIZE_LEN = 2;
	static final int NUM_KKA_RECORDS_LEN = 2;
	static final int SAVE_FIELD_MODIFIED_LEN = 2;

	static final int SF_NAME_LEN = 15;
	static final int SF_LENGTH_LEN = 2;
	static final int SF_DATA_TYPE_LEN = 2;
	static final int SF_INIT_VALUE_STRING_LENGTH_LEN = 2;
	static final int SF_RESERVED_1_LEN = 2;
	static final int SF_RESERVED_2_LEN = 2;

	static final int FORM_NAME_LEN = 15;
	static final int FORM_TABLE_STATUS_LEN = 2;
	static final int MAIN_PARENT_FORM_NUMBER_LEN = 2;
	static final int FORM_ENTRY_RESERVED_LEN = 2;

	/**
	 * The save field table always has this many slots, whatever numSaveFields says. Changing this
	 * value moves the computed end of the table.
	 */
	static final int NUM_SAVE_FIELD_ENTRIES = 20;

	// fields from R type record
	String recID = "R"; // identifies a record of type R

	// Enhancement char for fields in the global error enhancement field
	char globalErrorEnhancementChar = ' ';

	// Enhancement char for fields in the global display enhancement field
	char globalDisplayEnhancementChar = ' ';

	// The filename of the head form
	String headFormName = "";

	// Global error enhancement field; for each form in the file.
	String globalErrorEnhancement = "";

	// Global display enhancement field; for each form in the file.
	String globalDisplayEnhancement = "";

	// FORMSPEC version number
	String formspecVersion = "";

	// Enhancement char for fields in the global window enhancement field
	char globalWindowEnhancementChar = ' ';

	// The number of forms in the form file
	int numForms = -1;

	// RESERVED_1_CONSTANT
	int reserved_1 = -1;

	// RESERVED_2_CONSTANT
	int reserved_2 = -1;

	// The line where windows begin
	int windowLine = -1;

	// The number of save fields for the form file
	int numSaveFields = -1;

	// The basic length in bytes of the save field buffer
	int saveFieldBufferLen = -1;

	// Date of last FORMSPEC modification
	int modCalendar = 0;

	// Time of last FORMSPEC modification
	int modClock = 0;

	// Global window enhancement field
	String globalWindowEnhancement = "";

	// The maximum number of bytes in any record in the form file.
	int maxRecordSize = -1;

	// The number of KKA records in the form file
	int numKKARecords = -1;

	// The number of modifications to the save field array
	int saveFieldModified = -1;

	// array of save field table entries
	SaveFieldEntry[] currentSaveFieldEntry = null;

	// array of form table entries
	FormEntry[] currentFormEntry = null;

	/**
	 * Constructor.
	 */
	public RVFormRecord()
	{
		super();
		// With no bytes, init() returns at once, so every field keeps its declared default.
		init();
	}

	/**
	 * Constructor with byte array.
	 */
	public RVFormRecord(byte[] bytes)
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
		// Re-decodes every field from the new bytes. If the new bytes are null, the values decoded
		// earlier stay as they were.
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

		// get Global error enhancement char
		String temp = VFormReader.getStringFromByteArray(bytes,
				GLOBAL_ERROR_ENHANCEMENT_START, GLOBAL_ERROR_ENHANCEMENT_LEN);
		// An empty or null result leaves the char at its previous value, which is ' ' on first
		// use.
		if (temp != null && temp.length() > 0)
		{
			globalErrorEnhancementChar = temp.charAt(0);
		}

		// get global display enhancement char
		temp = VFormReader.getStringFromByteArray(bytes,
				GLOBAL_DISPLAY_ENHANCEMENT_START,
				GLOBAL_DISPLAY_ENHANCEMENT_LEN);
		if (temp != null && temp.length() > 0)
		{
			globalDisplayEnhancementChar = temp.charAt(0);
		}

		// get head form name
		headFormName = VFormReader.getStringFromByteArray(bytes,
				HEAD_FORM_NAME_START, HEAD_FORM_NAME_LEN);

		// get Global error enhancement field
		globalErrorEnhancement = VFormReader.getStringFromByteArray(bytes,
				GLOBAL_ERR_ENH_FIELD_START, GLOBAL_ERR_ENH_FIELD_LEN);

		// get global display enhancement field
		globalDisplayEnhancement = VFormReader.getStringFromByteArray(bytes,
				GLOBAL_DISP_ENH_FIELD_START, GLOBAL_DISP_ENH_FIELD_LEN);

		// get formspec version number
		formspecVersion = VFormReader.getStringFromByteArray(bytes,
				FORMSPEC_VERSION_START, FORMSPEC_VERSION_LEN);

		// get global window enhancement char
		temp = VFormReader.getStringFromByteArray(bytes,
				GLOBAL_WINDOW_ENHANCEMENT_START,
				GLOBAL_WINDOW_ENHANCEMENT_LEN);
		if (temp != null && temp.length() > 0)
		{
			globalWindowEnhancementChar = temp.charAt(0);
		}

		// get number of forms
		numForms = VFormReader.getInteger(bytes, NUM_FORMS_START);

		// get reserved field
		reserved_1 = VFormReader.getInteger(bytes, RESERVED_1_START);

		// get reserved field
		reserved_2 = VFormReader.getInteger(bytes, RESERVED_2_START);

		// get window line
		windowLine = VFormReader.getInteger(bytes, WINDOW_LINE_START);

		// get number of save fields
		numSaveFields = VFormReader.getInteger(bytes, NUM_SAVE_FIELDS_START);

		// get save field buffer length
		saveFieldBufferLen = VFormReader.getInteger(bytes,
				SAVE_FIELD_BUFFER_LENGTH_START);

		// get date of last FORMSPEC modification
		modCalendar = VFormReader.getInteger(bytes, MOD_CALENDAR_START);

		// get time of last FORMSPEC modification
		modClock = VFormReader.getInteger(bytes, MOD_CLOCK_START);

		// get Global global window enhancement
		globalWindowEnhancement = VFormReader.getStringFromByteArray(bytes,
				GLOBAL_WINDOW_ENH_FIELD_START, GLOBAL_WINDOW_ENH_FIELD_LEN);

		// get maximum record size
		maxRecordSize = VFormReader.getInteger(bytes, MAX_RECORD_SIZE_START);

		// get number of KKA records
		numKKARecords = VFormReader.getInteger(bytes, NUM_KKA_RECORDS_START);

		// get save field modified
		saveFieldModified = VFormReader.getInteger(bytes,
				SAVE_FIELD_MODIFIED_START);

		// get save field table
		currentSaveFieldEntry = new SaveFieldEntry[NUM_SAVE_FIELD_ENTRIES];
		// Byte distance from the start of the save field table to the current entry.
		int offset = 0;

		for (int i = 0; i < NUM_SAVE_FIELD_ENTRIES; i++)
		{
			currentSaveFieldEntry[i] = new SaveFieldEntry();
			currentSaveFieldEntry[i].name = VFormReader
					.getStringFromByteArray(bytes, SAVE_FIELD_TABLE_START
							+ offset + SF_NAME_OFFSET, SF_NAME_LEN);
			currentSaveFieldEntry[i].length = VFormReader.getInteger(bytes,
					SAVE_FIELD_TABLE_START + offset + SF_LENGTH_OFFSET);
			currentSaveFieldEntry[i].dataType = VFormReader.getInteger(bytes,
					SAVE_FIELD_TABLE_START + offset + SF_DATA_TYPE_OFFSET);
			currentSaveFieldEntry[i].lengthOfInitialValueString = VFormReader
					.getInteger(bytes, SAVE_FIELD_TABLE_START + offset
							+ SF_INIT_VALUE_STRING_LENGTH_OFFSET);
			currentSaveFieldEntry[i].reserved1 = VFormReader.getInteger(bytes,
					SAVE_FIELD_TABLE_START + offset + SF_RESERVED_1_OFFSET);
			currentSaveFieldEntry[i].reserved2 = VFormReader.getInteger(bytes,
					SAVE_FIELD_TABLE_START + offset + SF_RESERVED_2_OFFSET);
			// the name is padded by one byte to an even length
			offset += SF_NAME_LEN + 1 + SF_LENGTH_LEN + SF_DATA_TYPE_LEN
					+ SF_INIT_VALUE_STRING_LENGTH_LEN + SF_RESERVED_1_LEN
					+ SF_RESERVED_2_LEN;
		}

		// get form table
		offset += SAVE_FIELD_TABLE_START;
		// A record that ends at or before byte 580 carries no form table. In that case
		// currentFormEntry stays at its previous value, which is null on first use.
		if (bytes.length <= offset)
		{ // no form table
			return;
		}

		// The form table size is taken from numForms as decoded above, not from the remaining byte
		// count.
		currentFormEntry = new FormEntry[numForms];
		offset = 0;

		for (int i = 0; i < numForms; i++)
		{
			currentFormEntry[i] = new FormEntry();
			currentFormEntry[i].name = VFormReader.getStringFromByteArray(
					bytes, FORM_TABLE_START + offset + FORM_NAME_OFFSET,
					FORM_NAME_LEN);
			currentFormEntry[i].formTableStatus = VFormReader.getInteger(
					bytes, FORM_TABLE_START + offset + FORM_TABLE_STATUS_OFFSET);
			currentFormEntry[i].mainParentFormNumber = VFormReader.getInteger(
					bytes, FORM_TABLE_START + offset
							+ MAIN_PARENT_FORM_NUMBER_OFFSET);
			currentFormEntry[i].reserved = VFormReader.getInteger(bytes,
					FORM_TABLE_START + offset + FORM_ENTRY_RESERVED_OFFSET);
			// the name is padded by one byte to an even length
			offset += FORM_NAME_LEN + 1 + FORM_TABLE_STATUS_LEN
					+ MAIN_PARENT_FORM_NUMBER_LEN + FORM_ENTRY_RESERVED_LEN;
		}
	}

	/**
	 * Get the record ID.
	 */
	public String getRecordID()
	{
		return recID;
	}

	/**
	 * Get the global error enhancement char.
	 */
	public char getGlobalErrorEnhancementChar()
	{
		return globalErrorEnhancementChar;
	}

	/**
	 * Get the global display enhancement char.
	 */
	public char getGlobalDisplayEnhancementChar()
	{
		return globalDisplayEnhancementChar;
	}

	/**
	 * Get the head form name.
	 */
	public String getHeadFormName()
	{
		return headFormName;
	}

	/**
	 * Get the global error enhancement field.
	 */
	public String getGlobalErrorEnhancement()
	{
		return globalErrorEnhancement;
	}

	/**
	 * Get the global display enhancement field.
	 */
	public String getGlobalDisplayEnhancement()
	{
		return globalDisplayEnhancement;
	}

	/**
	 * Get the FORMSPEC version number.
	 */
	public String getFormspecVersion()
	{
		return formspecVersion;
	}

	/**
	 * Get the global window enhancement char.
	 */
	public char getGlobalWindowEnhancementChar()
	{
		return globalWindowEnhancementChar;
	}

	/**
	 * Get the number of forms.
	 */
	public int getNumberOfForms()
	{
		return numForms;
	}

	/**
	 * Get reserved.
	 */
	public int getReserved1()
	{
		return reserved_1;
	}

	/**
	 * Get reserved.
	 */
	public int getReserved2()
	{
		return reserved_2;
	}

	/**
	 * Get the window line.
	 */
	public int getWindowLine()
	{
		return windowLine;
	}

	/**
	 * Get the number of save fields.
	 */
	public int getNumberOfSaveFields()
	{
		return numSaveFields;
	}

	/**
	 * Get the save field buffer length.
	 */
	public int getSaveFieldBufferLength()
	{
		return saveFieldBufferLen;
	}

	/**
	 * Get the modification calendar.
	 */
	public int getModificationCalendar()
	{
		return modCalendar;
	}

	/**
	 * Get the modification clock.
	 */
	public int getModificationClock()
	{
		return modClock;
	}

	/**
	 * Get the global window enhancement field.
	 */
	public String getGlobalWindowEnhancement()
	{
		return globalWindowEnhancement;
	}

	/**
	 * Get the maximum record size.
	 */
	public int getMaxRecordSize()
	{
		return maxRecordSize;
	}

	/**
	 * Get the number of KKA records.
	 */
	public int getNumberOfKKARecords()
	{
		return numKKARecords;
	}

	/**
	 * Get the save field modified.
	 */
	public int getSaveFieldModified()
	{
		return saveFieldModified;
	}

	/**
	 * Get the current save field entries.
	 */
	public SaveFieldEntry[] getCurrentSaveFieldEntries()
	{
		// Returns the internal array itself. It is null until init() has run on non-null bytes.
		return currentSaveFieldEntry;
	}

	/**
	 * Get the current form entries.
	 */
	public FormEntry[] getCurrentFormEntries()
	{
		// Returns null when the record had no bytes or ended before the form table.
		return currentFormEntry;
	}

	/**
	 * Return this record's info in a string.
	 */
	public String toString()
	{
		String text = "";
		String lineSep = System.getProperty("line.separator");

		text += "Record ID: " + recID + lineSep;
		text += "Global error enhancement char: " + globalErrorEnhancementChar
				+ lineSep;
		text += "Global display enhancement char: "
				+ globalDisplayEnhancementChar + lineSep;
		text += "Head form name: " + headFormName + lineSep;
		text += "Global error enhancement field: " + globalErrorEnhancement
				+ lineSep;
		text += "Global display enhancement field: "
				+ globalDisplayEnhancement + lineSep;
		text += "FORMSPEC version: " + formspecVersion + lineSep;
		text += "Global window enhancement char: " + globalWindowEnhancementChar
				+ lineSep;
		text += "Number of forms: " + numForms + lineSep;
		text += "Reserved 1: " + reserved_1 + lineSep;
		text += "Reserved 2: " + reserved_2 + lineSep;
		text += "Window line: " + windowLine + lineSep;
		text += "Number of save fields: " + numSaveFields + lineSep;
		text += "Save field buffer length: " + saveFieldBufferLen + lineSep;
		text += "Modification calendar: " + modCalendar + lineSep;
		text += "Modification clock: " + modClock + lineSep;
		text += "Global window enhancement field: " + globalWindowEnhancement
				+ lineSep;
		text += "Maximum record size: " + maxRecordSize + lineSep;
		text += "Number of KKA records: " + numKKARecords + lineSep;
		text += "Save field modified: " + saveFieldModified + lineSep;

		if (currentSaveFieldEntry != null)
		{
			for (int i = 0; i < currentSaveFieldEntry.length; i++)
			{
				text += "Save field entry " + i + ": " + lineSep
						+ currentSaveFieldEntry[i].toString() + lineSep;
			}
		}

		if (currentFormEntry != null)
		{
			for (int i = 0; i < currentFormEntry.length; i++)
			{
				text += "FormInfo entry " + i + ": " + lineSep
						+ currentFormEntry[i].toString() + lineSep;
			}
		}
		return text;
	}
}
