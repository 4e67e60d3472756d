package com.welbenex.viewj.vform;

/**
 * Represents a VFORM "Screen View Description" vform record.
 * 
 */
public class SVFormRecord extends VFormRecord
{
	//Field starting positions.
	static final int REC_ID_START = 0;
	/**
	 * The form name is 15 bytes (1 through 15), so the next form name starts at 16.
	 */
	static final int FORM_NAME_START = 1;
	static final int NEXT_FORM_NAME_START = 16;
	/**
	 * The next form name ends at byte 30, so byte 31 is padding and the first integer begins on
	 * the even offset 32.
	 */
	static final int RESERVED_START = 32;
	/**
	 * Every integer field here is 2 bytes wide, which is why the start positions step by 2 from 32
	 * through 50.
	 */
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
	 * This field is optional. Shorter records end before it, and init() reads it only when the
	 * bytes reach this offset.
	 */
	static final int PARENT_FORM_NAME_START = 52;
	
	//Individual field length constants.
	static final int REC_ID_LEN = 1;
	/**
	 * Only the string _LEN constants are passed to the reader. The integer _LEN values just
	 * document the 2-byte spacing.
	 */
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
	
	//Class specific attributes.
	String recID = "S";
	String formName = "";
	String nextFormName = "";
	/**
	 * These defaults remain in place when init() finds no bytes to parse.
	 */
	int reserved = -1;
	int numFields = 0;
	int maxFieldNumber = 0;
	int currentFormOption = 0;
	int nextFormOption = 0;
	int numLines = 0;
	int screenLength = 0;
	int formModified = 0;
	int numChildren = 0;
	int arbModsCompiled = 0;
	String parentFormName = "";
	
	/**
	 * Creates a new, empty SVFormRecord object.
	 **/
	public SVFormRecord() {
		// Without bytes, init() returns at once and the defaults are kept.
		super();
		init();
	}
	
	/**
	 * Creates a new SVFormRecord object and populates it the the byte array
	 * argument according to the VFORM Screen View Description format.
	 * @param recordBytes the vform record data
	 */
	public SVFormRecord(byte[] recordBytes) {
		// The superclass must store the bytes before init() reads them.
		super(recordBytes);
		init();
	}
	
	/**
	 * Sets the bytes of this SVFormRecord to the byte array argument,
	 * and re-initialize the individual fields of the new record.
	 * @param recordBytes the new vform record data
	 */
	public void setRecordBytes(byte[] recordBytes)
	{
		// init() is rerun so that the parsed fields match the new bytes rather than the old ones.
		super.setRecordBytes(recordBytes);
		init();
	}
	
	/**
	 * Sets the field attributes for this vFORM Screen View Description record
	 * based on the bytes attribute.
	 */
	public void init()
	{
		// With no record data, the fields keep their current values.
		if(bytes == null)
			return;
		
		//Get the header information that applies to the all the formats.
		recID = 			VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
		formName = 			VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
		nextFormName = 		VFormReader.getStringFromByteArray(bytes, NEXT_FORM_NAME_START, NEXT_FORM_NAME_LEN);
		reserved = 			VFormReader.getInteger(bytes, RESERVED_START);
		numFields = 		VFormReader.getInteger(bytes, NUM_FIELDS_START);
		maxFieldNumber = 	VFormReader.getInteger(bytes, MAX_FIELD_NUMBER_START);
		currentFormOption = VFormReader.getInteger(bytes, CURRENT_FORM_OPTION_START);
		nextFormOption = 	VFormReader.getInteger(bytes, NEXT_FORM_OPTION_START);
		numLines = 			VFormReader.getInteger(bytes, NUM_LINES_START);
		screenLength = 		VFormReader.getInteger(bytes, SCREEN_LENGTH_START);
		formModified = 		VFormReader.getInteger(bytes, FORM_MODIFIED_START);
		numChildren = 		VFormReader.getInteger(bytes, NUMBER_OF_CHILDREN_START);
		arbModsCompiled = 	VFormReader.getInteger(bytes, ARB_MODS_COMPILED_START);
		
		//Check if the parent form name is defined in this record.
		if(bytes.length > PARENT_FORM_NAME_START)
			parentFormName = 	VFormReader.getStringFromByteArray(bytes, PARENT_FORM_NAME_START, PARENT_FORM_NAME_LEN);
		else
			parentFormName = "";
	}
	
	/**
	 * Returns the String representation of the RecordID associated with this record.
	 * @return the String representation of the RecordID associated with this record.
	 */
	public String getRecordID(){
		return recID;
	}
	
	/**
	 * Returns the form name associated with this record.
	 * @return the form name associated with this record.
	 */
	public String getFormName(){
		return formName;
	}
	
	/**
	 * Returns the next form name associated with this record.
	 * @return the next form name associated with this record.
	 */
	public String getNextFormName(){
		return nextFormName;
	}
	
	/**
	 * Returns the value of the reserved field associated with this record.
	 * @return the value of the reserved field associated with this record.
	 */
	public int getReserved(){
		return reserved;
	}
	
	/**
	 * Returns the number of fields associated with this record.
	 * @return the number of fields associated with this record.
	 */
	public int getNumberOfFields(){
		return numFields;
	}
	
	/**
	 * Returns the maximum field number associated with this record.
	 * @return the maximum field number associated with this record.
	 */
	public int getMaxFieldNumber(){
		return maxFieldNumber;
	}
	
	/**
	 * Returns the current form option associated with this record.
	 * @return the current form option associated with this record.
	 */
	public int getCurrentFormOption(){
		return currentFormOption;
	}
	
	/**
	 * Returns the next form option associated with this record.
	 * @return the next form option associated with this record.
	 */
	public int getNextFormOption(){
		return nextFormOption;
	}
	
	/**
	 * Returns the number of lines associated with this record.
	 * @return the number of lines associated with this record.
	 */
	public int getNumberOfLines(){
		return numLines;
	}
	
	/**
	 * Returns the screen length associated with this record.
	 * @return the screen length associated with this record.
	 */
	public int getScreenLength(){
		return screenLength;
	}
	
	/**
	 * Returns the integer value that indicates if this form has been modified.
	 * @return the integer value that indicates if this form has been modified.
	 */
	public int getFormModified(){
		return formModified;
	}
	
	/**
	 * Returns the number of children records associated with this record.
	 * @return the number of children records associated with this record.
	 */
	public int getNumberOfChildren(){
		return numChildren;
	}
	
	/**
	 * Returns the number of ARB modifications compiled for this vFORM record.
	 * @return the number of ARB modifications compiled for this vFORM record.
	 */
	public int getARBModsCompiled(){
		return arbModsCompiled;
	}
	
	/**
	 * Returns the parent form name for this vFORM record.
	 * @return the parent form name for this vFORM record.
	 */
	public String getParentFormName(){
		return parentFormName;
	}

	/**
	 * Every field is listed, including the parent form name, which is "" when the record did not
	 * contain it.
	 */
	public String toString()
	{
		String nL = System.getProperty("line.separator");
		
		String stringRep = "";
		stringRep += "Record ID: " + this.recID + nL;
		stringRep += "Form name: " + this.formName + nL;
		stringRep += "Next form name: " + this.nextFormName + nL;
		stringRep += "Reserved: " + this.reserved + nL;
		stringRep += "Number of fields: " + this.numFields + nL;
		stringRep += "Maximum field number: " + this.maxFieldNumber + nL;
		stringRep += "Current form option: " + this.currentFormOption + nL;
		stringRep += "Next form option: " + this.nextFormOption + nL;
		stringRep += "Number of lines: " + this.numLines + nL;
		stringRep += "Screen length: " + this.screenLength + nL;
		stringRep += "Form modified: " + this.formModified + nL;
		stringRep += "Number of children: " + this.numChildren + nL;
		stringRep += "ARB modifications compiled: " + this.arbModsCompiled + nL;
		stringRep += "Parent form name: " + this.parentFormName + nL;
		
		return stringRep;
	}
}
