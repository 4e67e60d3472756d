package com.welbenex.viewj.vform;

/**
 * Represents a VFORM "Record View Description" vform record.
 * 
 */
public class RVFormRecord extends VFormRecord
{
	//Constants
	public static final int RESERVED_1_CONSTANT = 11;
	/**
	 * The header fields run from byte 0 through byte 59, and the save field table starts at byte
	 * 60.
	 */
	public static final int RESERVED_2_CONSTANT = 32766;
	public static final int NO_WINDOW_LINE = 256;
	
	//Field start positions for class variables
	static final int REC_ID_START = 0;
	/**
	 * Bytes 1, 2 and 33 each hold a single-byte enhancement code, which is read as a char rather
	 * than a string.
	 */
	static final int GLOBAL_ERROR_ENHANCEMENT_START = 1;
	static final int GLOBAL_DISPLAY_ENHANCEMENT_START = 2;
	/**
	 * The name is 15 bytes (3 through 17), so the next field starts at 18.
	 */
	static final int HEAD_FORM_NAME_START = 3;
	static final int GLOBAL_ERR_ENH_FIELD_START = 18;
	static final int GLOBAL_DISP_ENH_FIELD_START = 22;
	/**
	 * The version is 7 bytes (26 through 32), which puts the window enhancement char alone at byte
	 * 33.
	 */
	static final int FORMSPEC_VERSION_START = 26;
	static final int GLOBAL_WINDOW_ENHANCEMENT_START = 33;
	/**
	 * From here on, every integer field is 2 bytes wide and starts on an even offset.
	 */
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
	 * There are 20 entries of 26 bytes each, so the table covers bytes 60 through 579 and ends
	 * exactly at FORM_TABLE_START.
	 */
	static final int SAVE_FIELD_TABLE_START = 60;
	
	/**
	 * These offsets are relative to the start of one save field entry. The 15-byte name is
	 * followed by one pad byte, so the length field is at 16.
	 */
	static final int SF_NAME_OFFSET = 0;
	static final int SF_LENGTH_OFFSET = 16;
	static final int SF_DATA_TYPE_OFFSET = 18;
	static final int SF_INIT_VALUE_STRING_LENGTH_OFFSET = 20;
	static final int SF_RESERVED_1_OFFSET = 22;
	static final int SF_RESERVED_2_OFFSET = 24;
	
	/**
	 * This equals SAVE_FIELD_TABLE_START + NUM_SAVE_FIELD_ENTRIES * 26, which is 60 + 520 = 580.
	 * Change it together with the save field layout.
	 */
	static final int FORM_TABLE_START = 580;
	
	/**
	 * These offsets are relative to one form entry, which is 22 bytes long. The name is padded to
	 * 16 bytes, as in the save field entries.
	 */
	static final int FORM_NAME_OFFSET = 0;
	static final int FORM_TABLE_STATUS_OFFSET = 16;
	static final int MAIN_PARENT_FORM_NUMBER_OFFSET = 18;
	static final int FORM_ENTRY_RESERVED_OFFSET = 20;
	
	/*
	* Individual field lengths for class variables
	*/
	static final int REC_ID_LEN = 1; 
	/**
	 * The integer fields' _LEN constants are not passed to VFormReader.getInteger. They only
	 * document the spacing between the start positions.
	 */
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
	
	//Array sizes
	static final int NUM_SAVE_FIELD_ENTRIES = 20;
		
	//Fields
	String recID = "R";
	/**
	 * These defaults remain in place when init() finds no bytes. The -1 integers mark values that
	 * were never read.
	 */
	char globalErrorEnhancementChar = ' ';
	char globalDisplayEnhancementChar = ' ';
	String headFormName = "";
	String globalErrorEnhancement = "";
	String globalDisplayEnhancement = "";
	String formspecVersion = "";
	char globalWindowEnhancementChar = ' ';
	int numForms = -1;
	int reserved_1 = -1;
	int reserved_2 = -1;
	int windowLine = -1;
	int numSaveFields = -1;
	int saveFieldBufferLen = -1;
	int modCalendar = 0;
	int modClock = 0;
	String globalWindowEnhancement = "";
	int maxRecordSize = -1;
	int numKKARecords = -1;
	int saveFieldModified = -1;
	SaveFieldEntry[] currentSaveFieldEntry = null;
	FormEntry[] currentFormEntry = null;
	
	/**
	 * Creates a new, empty RVFormRecord object.
	 */
	public RVFormRecord() {
		// With no bytes set, init() returns at once and the field defaults are kept.
		super();
		init();
	}
	
	/**
	 * Creates a new RVFormRecord object and populates it the the byte array
	 * argument according to the VFORM Record View Description format.
	 * @param recordBytes the vform record data
	 */
	public RVFormRecord(byte[] recordBytes) {
		// Fields are parsed only after the superclass has stored the bytes that init() reads.
		super(recordBytes);
		init();
	}
	
	/**
	 * Sets the bytes of this RVFormRecord object to the byte array argument,
	 * and re-initialize the individual fields of the new record.
	 * @param recordBytes the new vform record data
	 */
	public void setRecordBytes(byte[] recordBytes) {
		// init() must run after the bytes change, or every parsed field would still describe the
		// previous record.
		super.setRecordBytes(recordBytes);
		init();
	}
	
	/**
	 * Sets the field attributes for this Record View Description record
	 * based on the bytes attribute.
	 */
	public void init()
	{
		// If there is no record data, the existing field values are left untouched.
		if (bytes == null)
			return;
		
		//Get the header information that applies to the all the formats.
		recID = 	VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
		//Kludge to convert byte 1 to a char instead of an escape character.
		String errorEnhancementString = VFormReader.getStringFromByteArray(bytes, GLOBAL_ERROR_ENHANCEMENT_START, GLOBAL_ERROR_ENHANCEMENT_LEN);
		// The char is updated only when the read produced at least one character; otherwise the
		// previous value is kept.
		if(errorEnhancementString != null && errorEnhancementString.length() > 0){
			globalErrorEnhancementChar =  errorEnhancementString.charAt(0);
		}
		//Kludge to convert byte 2 to a char instead of an escape character.
		String displayEnhancementString = VFormReader.getStringFromByteArray(bytes, GLOBAL_DISPLAY_ENHANCEMENT_START, GLOBAL_DISPLAY_ENHANCEMENT_LEN);
		if(displayEnhancementString != null && displayEnhancementString.length() > 0){
			globalDisplayEnhancementChar =  displayEnhancementString.charAt(0);
		}
		headFormName = 				VFormReader.getStringFromByteArray(bytes, HEAD_FORM_NAME_START, HEAD_FORM_NAME_LEN);
		globalErrorEnhancement = 	VFormReader.getStringFromByteArray(bytes, GLOBAL_ERR_ENH_FIELD_START, GLOBAL_ERR_ENH_FIELD_LEN);
		globalDisplayEnhancement = 	VFormReader.getStringFromByteArray(bytes, GLOBAL_DISP_ENH_FIELD_START, GLOBAL_DISP_ENH_FIELD_LEN);
		formspecVersion = 			VFormReader.getStringFromByteArray(bytes, FORMSPEC_VERSION_START, FORMSPEC_VERSION_LEN);
		//Kludge to convert byte 33 to a char instead of an escape character.
		String windowEnhancementString = VFormReader.getStringFromByteArray(bytes, GLOBAL_WINDOW_ENHANCEMENT_START, GLOBAL_WINDOW_ENHANCEMENT_LEN);
		if(windowEnhancementString != null && windowEnhancementString.length() > 0){
			globalWindowEnhancementChar =  windowEnhancementString.charAt(0);
		}
		// The number of form entries parsed below is taken from this value, so it must be read
		// before the form table.
		numForms = 					VFormReader.getInteger(bytes, NUM_FORMS_START);
		reserved_1 = 				VFormReader.getInteger(bytes, RESERVED_1_START);
		reserved_2 = 				VFormReader.getInteger(bytes, RESERVED_2_START);
		windowLine = 				VFormReader.getInteger(bytes, WINDOW_LINE_START);
		numSaveFields = 			VFormReader.getInteger(bytes, NUM_SAVE_FIELDS_START);
		saveFieldBufferLen = 		VFormReader.getInteger(bytes, SAVE_FIELD_BUFFER_LENGTH_START);
		modCalendar = 				VFormReader.getInteger(bytes, MOD_CALENDAR_START);
		modClock = 					VFormReader.getInteger(bytes, MOD_CLOCK_START);
		globalWindowEnhancement = 	VFormReader.getStringFromByteArray(bytes, GLOBAL_WINDOW_ENH_FIELD_START, GLOBAL_WINDOW_ENH_FIELD_LEN);
		maxRecordSize = 			VFormReader.getInteger(bytes, MAX_RECORD_SIZE_START);
		numKKARecords = 			VFormReader.getInteger(bytes, NUM_KKA_RECORDS_START);
		saveFieldModified = 		VFormReader.getInteger(bytes, SAVE_FIELD_MODIFIED_START);
		
		//Get the save field entries.
		currentSaveFieldEntry = new SaveFieldEntry[NUM_SAVE_FIELD_ENTRIES];
		// This offset is relative to SAVE_FIELD_TABLE_START and grows by 26 per entry: 0, 26, 52,
		// and so on.
		int saveFieldOffset = 0;
		// All 20 entries are always read, whatever numSaveFields says. The unused slots are still
		// filled from the record bytes.
		for(int saveIndex = 0; saveIndex < NUM_SAVE_FIELD_ENTRIES; saveIndex++){
			currentSaveFieldEntry[saveIndex] = new SaveFieldEntry();
			//Get and set the attributes for each save field description.
			currentSaveFieldEntry[saveIndex].name = VFormReader.getStringFromByteArray(bytes,
					SAVE_FIELD_TABLE_START + saveFieldOffset + SF_NAME_OFFSET, SF_NAME_LEN);
			currentSaveFieldEntry[saveIndex].length = VFormReader.getInteger(bytes, 
					SAVE_FIELD_TABLE_START + saveFieldOffset + SF_LENGTH_OFFSET);
			currentSaveFieldEntry[saveIndex].dataType = VFormReader.getInteger(bytes, 
					SAVE_FIELD_TABLE_START + saveFieldOffset + SF_DATA_TYPE_OFFSET);
			currentSaveFieldEntry[saveIndex].lengthOfInitialValueString = VFormReader.getInteger(bytes, 
					SAVE_FIELD_TABLE_START + saveFieldOffset + SF_INIT_VALUE_STRING_LENGTH_OFFSET);
			currentSaveFieldEntry[saveIndex].reserved1 = VFormReader.getInteger(bytes, 
					SAVE_FIELD_TABLE_START + saveFieldOffset + SF_RESERVED_1_OFFSET);
			currentSaveFieldEntry[saveIndex].reserved2 = VFormReader.getInteger(bytes, 
					SAVE_FIELD_TABLE_START + saveFieldOffset + SF_RESERVED_2_OFFSET);
			//Each entry ends after its last field (the name is padded to an even length).
			saveFieldOffset += 
				(SF_RESERVED_2_OFFSET +
					SF_RESERVED_2_LEN);
		}
		// After the loop the offset is 520, so this gives 580, the first byte past the save field
		// table.
		saveFieldOffset += SAVE_FIELD_TABLE_START;
		
		// A record that ends at or before the end of the save field table has no form table. In
		// that case parsing stops and currentFormEntry is not reassigned here.
		if(bytes.length <= saveFieldOffset){
			return;
		}
		
		//Parse out the form entries.
		currentFormEntry = new FormEntry[numForms];
		// This offset grows by 22 per entry, so entry n starts at 580 + 22 * n.
		int formOffset = 0;
		// The loop runs only numForms times, and numForms is taken from the header rather than
		// from the record length.
		for(int formIndex = 0; formIndex < numForms; formIndex++){
			currentFormEntry[formIndex] = new FormEntry();
			//Get and set the attributes for each form entry.
			currentFormEntry[formIndex].name = VFormReader.getStringFromByteArray(bytes,
					FORM_TABLE_START + formOffset + FORM_NAME_OFFSET, FORM_NAME_LEN);
			currentFormEntry[formIndex].formTableStatus = VFormReader.getInteger(bytes, 
					FORM_TABLE_START + formOffset + FORM_TABLE_STATUS_OFFSET);
			currentFormEntry[formIndex].mainParentFormNumber = VFormReader.getInteger(bytes, 
					FORM_TABLE_START + formOffset + MAIN_PARENT_FORM_NUMBER_OFFSET);
			currentFormEntry[formIndex].reserved = VFormReader.getInteger(bytes, 
					FORM_TABLE_START + formOffset + FORM_ENTRY_RESERVED_OFFSET);
			//Each entry ends after its last field (the name is padded to an even length).
			formOffset +=
				(FORM_ENTRY_RESERVED_OFFSET +
					FORM_ENTRY_RESERVED_LEN);
		}
	}
	
	/**
	 * Returns the String representation of the RecordID associated with this record.
	 * @return the String representation of the RecordID associated with this record.
	 */
	public String getRecordID(){
		return recID;
	}
	
	/**
	 * Returns the char representation of the Global Error Enhancement associated with this record.
	 * @return the char representation of the Global Error Enhancement associated with this record.
	 */
	public char getGlobalErrorEnhancementChar(){
		return globalErrorEnhancementChar;
	}
	
	/**
	 * Returns the char representation of the Global Display Enhancement associated with this record.
	 * @return the char representation of the Global Display Enhancement associated with this record.
	 */
	public char getGlobalDisplayEnhancementChar(){
		return globalDisplayEnhancementChar;
	}
	
	/**
	 * Returns the String representation of the Head Form Name associated with this VFORM record.
	 * @return the String representation of the Head Form Name associated with this VFORM record.
	 */
	public String getHeadFormName(){
		return headFormName;
	}
	
	/**
	 * Returns the String representation of the Global Error Enhancement associated with this record.
	 * @return the String representation of the Global Error Enhancement associated with this record.
	 */
	public String getGlobalErrorEnhancement(){
		return globalErrorEnhancement;
	}
	
	/**
	 * Returns the String representation of the Global Display Enhancement associated with this record.
	 * @return the String representation of the Global Display Enhancement associated with this record.
	 */
	public String getGlobalDisplayEnhancement(){
		return globalDisplayEnhancement;
	}
	
	/**
	 * Returns the String representation of the FormSpec version associated with this record.
	 * @return the String representation of the FormSpec version associated with this record.
	 */
	public String getFormspecVersion(){
		return formspecVersion;
	}
	
	/**
	 * Returns the char representation of the Global Window Enhancement associated with this record.
	 * @return the char representation of the Global Window Enhancement associated with this record.
	 */
	public char getGlobalWindowEnhancementChar(){
		return globalWindowEnhancementChar;
	}
	
	/**
	 *  Returns the integer count of the the forms in this VFORM record.
	 * @return the integer count of the the forms in this VFORM record.
	 */
	public int getNumberOfForms(){
		return numForms;
	}
	
	/**
	 * Returns the integer representation of Reserved 1 associated with this record.
	 * @return the integer representation of Reserved 1 associated with this record.
	 */
	public int getReserved1(){
		return reserved_1;
	}
	
	/**
	 * Returns the integer representation of Reserved 2 associated with this record.
	 * @return the integer representation of Reserved 2 associated with this record.
	 */
	public int getReserved2(){
		return reserved_2;
	}
	
	/**
	 * Returns the line number of the window associated with this record.
	 * @return the line number of the window associated with this record.
	 */
	public int getWindowLine(){
		return windowLine;
	}
	
	/**
	 * Returns the count of the number of save fields defined in this record.
	 * @return the count of the number of save fields defined in this record.
	 */
	public int getNumberOfSaveFields(){
		return numSaveFields;
	}
	
	/**
	 * Returns the length of the save field buffer for this record.
	 * @return the length of the save field buffer for this record.
	 */
	public int getSaveFieldBufferLength(){
		return saveFieldBufferLen;
	}
	
	/**
	 * Returns the number of calendar modifications associated with this record.
	 * @return the number of calendar modifications associated with this record.
	 */
	public int getModificationCalendar(){
		return modCalendar;
	}
	
	/**
	 * Returns the number of clock modifications associated with this record.
	 * @return the number of clock modifications associated with this record.
	 */
	public int getModificationClock(){
		return modClock;
	}
	
	/**
	 * Returns the String representation of the global window enhancement field.
	 * @return the String representation of the global window enhancement field.
	 */
	public String getGlobalWindowEnhancement(){
		return globalWindowEnhancement;
	}
	
	/**
	 * Returns the maximum record size for this record.
	 * @return the maximum record size for this record.
	 */
	public int getMaxRecordSize(){
		return maxRecordSize;
	}
	
	/**
	 * Returns the number of KKA records this record contains.
	 * @return the number of KKA records this record contains
	 */
	public int getNumberOfKKARecords(){
		return numKKARecords;
	}
	
	/**
	 * Returns the save field modified integer for this VFORM record.
	 *@return the save field modified integer for this VFORM record.
	 **/
	public int getSaveFieldModified(){
		return saveFieldModified;
	}
	
	/**
	 * Returns array of SaveFieldEntry objects for this VFORM record. The array
	 * is of length 20.
	 * @return array of SaveFieldEntry objects for this VFORM record.
	 */
	public SaveFieldEntry[] getCurrentSaveFieldEntries(){
		// The array is rebuilt by each init() call that has data; a null or absent record leaves
		// it null.
		return currentSaveFieldEntry;
	}
	
	/**
	 * Returns the array of FormEntry objects defined in this record.
	 * @return the array of FormEntry objects defined in this record
	 **/
	public FormEntry[] getCurrentFormEntries(){
		// This stays null until a record long enough to hold a form table has been parsed.
		return currentFormEntry;
	}

	public String toString()
	{
		// The platform line separator is used, so the output differs between systems.
		String nL = System.getProperty("line.separator");
		
		//Build up the String representation of this object. Start with the header information.
		String stringRep = "";
		stringRep += "Record ID: " + this.recID + nL;
		stringRep += "Global error enhancement char: " + this.globalErrorEnhancementChar + nL;
		stringRep += "Global display enhancement char: " + this.globalDisplayEnhancementChar + nL;
		stringRep += "Head form name: " + this.headFormName + nL;
		stringRep += "Global error enhancement field: " + this.globalErrorEnhancement + nL;
		stringRep += "Global display enhancement field: " + this.globalDisplayEnhancement + nL;
		stringRep += "FORMSPEC version: " + this.formspecVersion + nL;
		stringRep += "Global window enhancement char: " + this.globalWindowEnhancementChar + nL;
		stringRep += "Number of forms: " + this.numForms + nL;
		stringRep += "Reserved 1: " + this.reserved_1 + nL;
		stringRep += "Reserved 2: " + this.reserved_2 + nL;
		stringRep += "Window line: " + this.windowLine + nL;
		stringRep += "Number of save fields: " + this.numSaveFields + nL;
		stringRep += "Save field buffer length: " + this.saveFieldBufferLen + nL;
		stringRep += "Modification calendar: " + this.modCalendar + nL;
		stringRep += "Modification clock: " + this.modClock + nL;
		stringRep += "Global window enhancement field: " + this.globalWindowEnhancement + nL;
		stringRep += "Maximum record size: " + this.maxRecordSize + nL;
		stringRep += "Number of KKA records: " + this.numKKARecords + nL;
		stringRep += "Save field modified: " + this.saveFieldModified + nL;
		
		//Add in the Save Field Description objects.
		if(currentSaveFieldEntry != null){
			for(int index = 0; index < currentSaveFieldEntry.length; index++){
				stringRep += "Save field entry " + index + ": " + nL;
				stringRep += currentSaveFieldEntry[index].toString() + nL;
			}
		}
		
		//Add in the form entries.
		if(currentFormEntry != null){
			for(int index = 0; index < currentFormEntry.length; index++){
				stringRep += "Form entry " + index + ": " + nL;
				stringRep += currentFormEntry[index].toString() + nL;
			}
		}
		
		return stringRep;
	}
}
