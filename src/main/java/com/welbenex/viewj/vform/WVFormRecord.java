package com.welbenex.viewj.vform;

/**
 * The logical representation of a W record on a VForm file.
 */
public class WVFormRecord extends VFormRecord
{
	/**
	 * Byte layout of a W record: 1-byte ID, 15-byte form name, then from offset 16 a table of
	 * 4-byte entries, each a 2-byte row offset followed by a 2-byte line length.
	 */
	static final int REC_ID_START = 0;
	static final int FORM_NAME_START = REC_ID_START + WVFormRecord.REC_ID_LEN;
	static final int ROW_TABLE_START = FORM_NAME_START + WVFormRecord.FORM_NAME_LEN;
	static final int LINE_ROW_OFFSET_OFFSET = 0;
	static final int LINE_LENGTH_OFFSET = LINE_ROW_OFFSET_OFFSET + WVFormRecord.LINE_ROW_OFFSET_LEN;
	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;
	static final int LINE_ROW_OFFSET_LEN = 2;
	static final int LINE_LENGTH_LEN = 2;
	
	String recID = "W";
	String formName = "";
	int[] lineRowOffsets = null;
	int[] lineLengths = null;

/**
 * WVFormRecord default constuctor.
 * 
 */
public WVFormRecord()
{
	init();
}
/**
 * WVFormRecord constuctor.
 * 
 * @param bytes array of bytes representing the record
 * @see #VFormRecord(byte[]) for a description of the content of the byte array
 */
public WVFormRecord(byte[] bytes)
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
		
	// Entry count rounds down, so trailing bytes that do not fill a whole 4-byte entry are
	// ignored; for example a 30-byte record gives (30 - 16) / 4 = 3 entries.
	int i, n = (bytes.length - ROW_TABLE_START) / (LINE_ROW_OFFSET_LEN + LINE_LENGTH_LEN);
	
	lineRowOffsets = new int[n];
	lineLengths = new int[n];
	int index = 0;
	for (i = 0; i < n; i++)
	{
		lineRowOffsets[i] = VFormReader.getInteger(bytes, ROW_TABLE_START + index + LINE_ROW_OFFSET_OFFSET);
		lineLengths[i] = VFormReader.getInteger(bytes, ROW_TABLE_START + index + LINE_LENGTH_OFFSET);
		// Advances one whole entry, keeping both arrays at the same index.
		index += LINE_ROW_OFFSET_LEN + LINE_LENGTH_LEN;		
	}
}
/**
 * Get the W record ID.
 *  
 * @return W record ID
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
 * Get the array of line row offsets.
 *  
 * @return array of line row offsets
 */
public int[] getLineRowOffsets()
{
	return lineRowOffsets;
}
/**
 * Get the array of line lengths.
 *  
 * @return array of line lengths
 */
public int[] getLineLengths()
{
	return lineLengths;
}
/**
 * toString override.
 * 
 * @return formatted string representation of the WVFormRecord object
 */
public String toString()
{
	String s = "";
	String newLine = System.getProperty("line.separator");
	
	s += "Record ID: " + recID + newLine;
	s += "Form name: " + formName + newLine;

	int i;
	// Both arrays are built together in init, so a non-null offsets array means lineLengths has
	// the same length.
	if (lineRowOffsets != null)
	{
		for (i = 0; i < lineRowOffsets.length; i++)
		{
			s += "Line row offset " + i + ": " + lineRowOffsets[i] + newLine;
			s += "Line length " + i + ": " + lineLengths[i] + newLine;
		}
	}
	return s;
}
}
