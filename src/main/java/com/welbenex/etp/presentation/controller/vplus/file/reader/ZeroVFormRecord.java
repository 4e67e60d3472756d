/*
 * Parses a 0 record describing an ARB: a one-byte record ID at byte 0, a 15-byte ARB name from
 * byte 1, a field count at byte 16, and from byte 18 one 16-byte map entry per field. Each entry
 * is a 15-byte field name followed by a one-byte flag. The parsing is done in init, which runs
 * after every constructor and after setRecordBytes.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class ZeroVFormRecord extends VFormRecord
{

	static final int REC_ID_START = 0;
	static final int ARB_NAME_START = 1;
	static final int NUMBER_OF_ARB_FIELDS_START = 16;
	static final int ARB_MAP_START = 18;

	static final int FIELD_NAME_OFFSET = 0;
	static final int FIELD_ADDRESSABLE_BY_ARB_OFFSET = 15;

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

	public ZeroVFormRecord()
	{
		super();
		init();
	}

	public ZeroVFormRecord(byte[] recordBytes)
	{
		super(recordBytes);
		init();
	}

	public void setRecordBytes(byte[] recordBytes)
	{
		super.setRecordBytes(recordBytes);
		init();
	}

	public void init()
	{
		// Without bytes the defaults stay: ID "0", an empty name, zero fields and null arrays.
		if (bytes == null)
			return;
		recID =
			VFormReader.getStringFromByteArray(
				bytes,
				REC_ID_START,
				REC_ID_LEN);
		arbName =
			VFormReader.getStringFromByteArray(
				bytes,
				ARB_NAME_START,
				ARB_NAME_LEN);
		numARBFields =
			VFormReader.getInteger(bytes, NUMBER_OF_ARB_FIELDS_START);
		// A count of zero or less allocates no name or flag arrays in this call, so on a new
		// record those getters return null.
		if (numARBFields > 0)
		{
			fieldNames = new String[numARBFields];
			fieldAddressableByARB = new boolean[numARBFields];
			int mapOffset = 0;
			for (int i = 0; i < numARBFields; i++)
			{
				// Entry i starts at 18 + 16 * i; for i = 2 the name covers bytes 50 to 64 and the
				// flag is byte 65.
				fieldNames[i] = VFormReader
					.getStringFromByteArray(
						bytes,
						ARB_MAP_START
							+ mapOffset
							+ FIELD_NAME_OFFSET,
						FIELD_NAME_LEN);
				String val =
					VFormReader.getStringFromByteArray(
						bytes,
						ARB_MAP_START
							+ mapOffset
							+ FIELD_ADDRESSABLE_BY_ARB_OFFSET,
						FIELD_ADDRESSABLE_BY_ARB_LEN);
				// A null flag string counts as not addressable.
				if (val == null)
				{
					fieldAddressableByARB[i] = false;
				}
				else
				{
					// A blank flag marks the field as addressable by the ARB
					if (val.trim().equals(""))
					{
						fieldAddressableByARB[i] = true;
					}
					else
					{
						fieldAddressableByARB[i] = false;
					}
				}

				mapOffset +=
					FIELD_NAME_LEN
						+ FIELD_ADDRESSABLE_BY_ARB_LEN;
			}
		}
	}

	public String getRecordID()
	{
		return recID;
	}

	public String getARBName()
	{
		return arbName;
	}

	public int getNumberOfARBFields()
	{
		return numARBFields;
	}

	public String[] getFieldNames()
	{
		return fieldNames;
	}

	public boolean[] getFieldAddressableByARB()
	{
		return fieldAddressableByARB;
	}


	public String toString()
	{
		String result = "";
		String newLine = System.getProperty("line.separator");
		result += "Record ID: " + recID + newLine;
		result += "ARB name: " + arbName + newLine;
		result +=
			"Number of ARB fields: "
				+ numARBFields
				+ newLine;
		// The arrays stay null until a record with a positive field count is parsed.
		if (this.fieldNames != null)
			for (int i = 0; i < fieldNames.length; i++)
			{
				result += "ARB map entry " + i + ":" + newLine;
				result +=
					"Field name: " + fieldNames[i] + newLine;
				result +=
					"Addressable by ARB: "
						+ fieldAddressableByARB[i]
						+ newLine;
			}
		return result;
	}

}
