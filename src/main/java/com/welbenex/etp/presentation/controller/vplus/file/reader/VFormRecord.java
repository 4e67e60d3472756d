/*
 * Holds one record's raw bytes and renders them as a hex dump; VFormReader builds this base type
 * for any record whose leading letter it does not recognize.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class VFormRecord
{
	protected byte[]               bytes;    // raw data of the entire record


	public VFormRecord() {}
	
	
	public VFormRecord(byte[] bytes)
	{
		this();
		setRecordBytes(bytes);
	}
	
	
	public String toString()
	{
		if (bytes == null)
			return null;
		
		return toString(bytes, 0, bytes.length);
	}
	
	
	public String toString(byte[] bytes)
	{
		if (bytes == null)
			return null;
		
		return toString(bytes, 0, bytes.length);
	}
	
	
	public String toString(byte[] bytes, int offset, int len)
	{
		if (bytes == null)
			return null;
		
		String text = "";
        String lineSep = System.getProperty("line.separator");
		
		// Each byte becomes two lowercase hex digits, with a space every 4 bytes and a line break
		// every 32, so 33 bytes give one full line plus one pair.
		for (int i=0; i < len; i++)
		{
			if (i != 0)
			{
				if ((i%32) == 0)
					text += lineSep;
				else if ((i%4) == 0)
					text += " ";
			}
			
			String hexDigit = null;
			// Indexes past the array's end are skipped instead of thrown.
			try
			{
				hexDigit = Integer.toHexString( bytes[offset+i]&0xff);
			}
			catch (Exception e) {}
			if (hexDigit != null)
			{
				while (hexDigit.length() < 2)
					hexDigit = "0" + hexDigit;
				text     += hexDigit;
			}
		}
		
		return text;
	}
	
	
	public void setRecordBytes(byte[] bytes)
	{
		// Keeps the caller's array reference, not a copy.
		this.bytes = bytes;
	}
	
	public byte[] getRecordBytes()
	{
		return bytes;
	}
}
