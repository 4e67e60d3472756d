/*
 * Parses a W record: a one-byte record ID at byte 0, a 15-byte form name from byte 1, then from
 * byte 16 a table of 4-byte entries, each a line row offset followed by a line length. The parsing
 * is done in init, which every constructor and setRecordBytes run after the bytes are stored.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class WVFormRecord extends VFormRecord
{

	static final int REC_ID_START = 0;
	static final int FORM_NAME_START = 1;
	static final int ROW_TABLE_START = 16;

	static final int LINE_ROW_OFFSET_OFFSET = 0;
	static final int LINE_LENGTH_OFFSET = 2;

	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;

	static final int LINE_ROW_OFFSET_LEN = 2;
	static final int LINE_LENGTH_LEN = 2;

	String recID = "W";
	String formName = "";
	int[] lineRowOffsets = null;
	int[] lineLengths = null;

	public WVFormRecord()
	{
		super();
		init();
	}

	public WVFormRecord(byte[] recordBytes)
	{
		super(recordBytes);
		init();
	}

	public void setRecordBytes(byte[] recordBytes)
	{
		// The superclass must store the new bytes first, so that init reads them and not the old
		// ones.
		super.setRecordBytes(recordBytes);
		init();
	}

	public void init()
	{
		// With no bytes the fields keep their defaults: ID "W", an empty name and null arrays.
		if (bytes == null)
			return;
		recID =
			VFormReader.getStringFromByteArray(
				bytes,
				REC_ID_START,
				REC_ID_LEN);
		formName =
			VFormReader.getStringFromByteArray(
				bytes,
				FORM_NAME_START,
				FORM_NAME_LEN);
		// Each table entry takes 4 bytes, and trailing bytes short of a full entry are ignored; a
		// 26-byte record gives (26 - 16) / 4 = 2 entries, at bytes 16 and 20.
		int count = (bytes.length - ROW_TABLE_START) / 4;
		lineRowOffsets = new int[count];
		lineLengths = new int[count];
		int lineTableOffset = 0;
		for (int i = 0; i < count; i++)
		{
			lineRowOffsets[i] =
				VFormReader.getInteger(
					bytes,
					ROW_TABLE_START + lineTableOffset + LINE_ROW_OFFSET_OFFSET);
			lineLengths[i] =
				VFormReader.getInteger(
					bytes,
					ROW_TABLE_START + lineTableOffset + LINE_LENGTH_OFFSET);
			lineTableOffset += LINE_ROW_OFFSET_LEN + LINE_LENGTH_LEN;
		}
	}

	public String getRecordID()
	{
		return recID;
	}

	public String getFormName()
	{
		return formName;
	}

	public int[] getLineRowOffsets()
	{
		return lineRowOffsets;
	}

	public int[] getLineLengths()
	{
		return lineLengths;
	}

	public String toString()
	{
		String result = "";
		String newLine = System.getProperty("line.separator");
		result += "Record ID: " + recID + newLine;
		result += "FormInfo name: " + formName + newLine;
		if (lineRowOffsets != null)
			for (int i = 0; i < lineRowOffsets.length; i++)
			{
				result +=
					"Line row offset " + i + ": " + lineRowOffsets[i] + newLine;
				result +=
					"Line length " + i + ": " + lineLengths[i] + newLine;
			}
		return result;
	}

}
