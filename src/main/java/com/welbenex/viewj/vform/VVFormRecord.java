package com.welbenex.viewj.vform;

/**
 * The logical representation of a V record on a VForm file.
 */
public class VVFormRecord extends VFormRecord
{
	/**
	 * Byte layout of a V record: 1-byte record ID at offset 0, 15-byte form name at offset 1,
	 * screen data from offset 16 to the end.
	 */
	static final int REC_ID_START = 0;
	static final int FORM_NAME_START = REC_ID_START + VVFormRecord.REC_ID_LEN;
	static final int SCREEN_START = FORM_NAME_START + VVFormRecord.FORM_NAME_LEN;
	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;

	/**
	 * Defaults stay in place when the record has no bytes, since init returns early on null.
	 */
	String recID = "V";
	String formName = "";
	byte[] screen = null;

/**
 * VVFormRecord default constuctor.
 * 
 */
public VVFormRecord()
{
	// Runs after the superclass constructor, so fields are only replaced when that constructor
	// left bytes set.
	init();
}
/**
 * VVFormRecord constuctor.
 * 
 * @param bytes array of bytes representing the record
 * @see #VFormRecord(byte[]) for a description of the content of the byte array
 */
public VVFormRecord(byte[] bytes)
{
	super(bytes);
	init();
}
/**
 * Override method to set the array of bytes representing the VFormRecord.
 * 
 * @param bytes array of bytes representing the record
 * @see #VFormRecord(byte[]) for a description of the content of the byte array
 */
public void setRecordBytes(byte[] bytes)
{
	// init must run after the superclass stores the bytes, otherwise the fields would be parsed
	// from the old array.
	super.setRecordBytes(bytes);
	init();
}
/**
 * Initialize record fields.
 */
public void init()
{
	if (bytes == null)
	{
		return;	
	}

	recID = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
	formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
		
	// The screen takes every byte after offset 16; a record shorter than 16 bytes gives a negative
	// length and fails here.
	screen = new byte[bytes.length - SCREEN_START];
	System.arraycopy(bytes, SCREEN_START, screen, 0, screen.length);		
}
/**
 * Get the V record ID.
 *  
 * @return V record ID
 */
public String getRecordID()
{
	return recID;
}
/**
 * Get the form name.
 *  
 * @return form name
 */
public String getFormName()
{
	return formName;
}
/**
 * Get the screen data as an array of bytes.
 *  
 * @return screen data
 */
public byte[] getScreen()
{
	return screen;
}
/**
 * toString override.
 * 
 * @return formatted string representation of the VVFormRecord object
 */
public String toString()
{
	String s = "";
	String newLine = System.getProperty("line.separator");
	
	s += "Record ID: " + recID + newLine;
	s += "Form name: " + formName + newLine;
	s += "Screen: " + newLine + VFormReader.getStringFromByteArray(screen) + newLine;
	
	return s;
}
}
