package com.welbenex.viewj.vform;

/**
 * The logical representation of a 0 record on a VForm file.
 */
public class ZeroVFormRecord extends VFormRecord
{
	/**
	 * Byte layout of a 0 record: 1-byte ID, 15-byte ARB name, 2-byte field count at offset 16,
	 * then from offset 18 one 16-byte entry per field: a 15-byte name and a 1-byte flag.
	 */
	static final int REC_ID_START = 0;
	static final int ARB_NAME_START = REC_ID_START + ZeroVFormRecord.REC_ID_LEN;
	static final int NUMBER_OF_ARB_FIELDS_START = ARB_NAME_START + ZeroVFormRecord.ARB_NAME_LEN;
	static final int ARB_MAP_START = NUMBER_OF_ARB_FIELDS_START + ZeroVFormRecord.NUMBER_OF_ARB_FIELDS_LEN;
	static final int FIELD_NAME_OFFSET = 0;
	static final int FIELD_ADDRESSABLE_BY_ARB_OFFSET = FIELD_NAME_OFFSET + ZeroVFormRecord.FIELD_NAME_LEN;
	static final int REC_ID_LEN = 1;
	static final int ARB_NAME_LEN = 15;
	static final int NUMBER_OF_ARB_FIELDS_LEN = 2;
	static final int FIELD_NAME_LEN = 15;
	static final int FIELD_ADDRESSABLE_BY_ARB_LEN = 1;
	
	String recID = "0";
	String arbName = "";
	int numARBFields = 0;
	String[] fieldNames = null;
	boolean[] fieldAddressableByARB = null;

/**
 * ZeroVFormRecord default constuctor.
 * 
 */
public ZeroVFormRecord()
{
	init();
}
/**
 * ZeroVFormRecord constuctor.
 * 
 * @param bytes array of bytes representing the record
 * @see #VFormRecord(byte[]) for a description of the content of the byte array
 */
public ZeroVFormRecord(byte[] bytes)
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
	arbName = VFormReader.getStringFromByteArray(bytes, ARB_NAME_START, ARB_NAME_LEN);
	// The count is read from the record rather than derived from its length, so a count larger
	// than the entries present makes the reads below go past the array.
	numARBFields = VFormReader.getInteger(bytes, NUMBER_OF_ARB_FIELDS_START);
	
	// With zero or negative count the arrays stay null, so callers of the getters must handle null
	// rather than an empty array.
	if (numARBFields > 0)
	{
		fieldNames = new String[numARBFields];
		fieldAddressableByARB = new boolean[numARBFields];
		
		int i, index = 0;
		for (i = 0; i < numARBFields; i++)
		{
			fieldNames[i] = VFormReader.getStringFromByteArray(bytes,
					 ARB_MAP_START + index + FIELD_NAME_OFFSET, FIELD_NAME_LEN);
			String b = VFormReader.getStringFromByteArray(bytes,
					 ARB_MAP_START + index + FIELD_ADDRESSABLE_BY_ARB_OFFSET, FIELD_ADDRESSABLE_BY_ARB_LEN);
			// A blank flag byte marks the field as addressable by ARB; any other character marks
			// it as not addressable.
			if (b != null && b.trim().equals(""))
			{
				fieldAddressableByARB[i] = true;
			}
			else
			{
				fieldAddressableByARB[i] = false;
			}
			// Each map entry is 16 bytes, so entry i starts at 18 + 16 * i; entry 2 starts at
			// offset 50.
			index += FIELD_NAME_LEN + FIELD_ADDRESSABLE_BY_ARB_LEN;
		}
	}
}
/**
 * Get the 0 Record ID.
 *  
 * @return 0 Record ID (will be "0")
 */
public String getRecordID()
{
	return recID;
}
/**
 * Get the ARB name.
 *  
 * @return ARB name
 */
public String getARBName()
{
	return arbName;
}
/**
 * Get the number of fields addressable by ARB commands.
 *  
 * @return number of fields addressable
 */
public int getNumberOfARBFields()
{
	return numARBFields;
}
/**
 * Get the array of field names addressable by ARB commands.
 *  
 * @return field names addressable in an array
 */
public String[] getFieldNames()
{
	return fieldNames;
}
/**
 * Get a boolean array indicating if a field is addressable by ARB.
 *  
 * @return booleans indicating if fields are addressable by ARB in an array
 */
public boolean[] getFieldAddressableByARB()
{
	return fieldAddressableByARB;
}
/**
 * toString override.
 * 
 * @return formatted string representation of the ZeroVFormRecord record object
 */
public String toString()
{
	String s = "";
	String newLine = System.getProperty("line.separator");
	
	s += "Record ID: " + recID + newLine;
	s += "ARB name: " + arbName + newLine;
	s += "Number of ARB fields: " + numARBFields + newLine;

	int i;
	// fieldAddressableByARB is created with fieldNames and has the same length, so indexing it
	// with i is in range.
	if (fieldNames != null)
	{
		for (i = 0; i < fieldNames.length; i++)
		{
			s += "ARB map entry " + i + ":" + newLine;
			s += "Field name: " + fieldNames[i] + newLine;
			s += "Addressable by ARB: " + fieldAddressableByARB[i] + newLine;	
		}
	}
	return s;
}
}
