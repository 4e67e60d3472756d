package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Each V/PLUS key is an entry in an array. Each array entry indicates the field number,
 * data conversion code, field length, and buffer offset for the data field to which the
 * key refers.
 */
public class ARBEntry {

	/**
	 * The four fields are package-private and never set in this class, so they stay zero until
	 * code in this package fills them in.
	 */
	int screenFieldNumber = 0;
	int dataConversionCode = 0;
	int applicationFieldLength = 0;
	int applicationBufferOffset = 0;
	
	public ARBEntry() {}

	public int getScreenFieldNumber() { return screenFieldNumber; }
	public int getDataConversionCode() { return dataConversionCode; }
	public int getApplicationFieldLength() { return applicationFieldLength; }
	public int getApplicationBufferOffset() { return applicationBufferOffset; }
	
	/** Returns this object's state as a String. */
	@Override
	public String toString() {
		// The platform line separator is used, so the text differs between systems; compare it by
		// field and not as a whole string.
		String lineSep = System.getProperty("line.separator");
		String text = "";
		text += ( "Screen field number: " + screenFieldNumber + lineSep );
		text += ( "Data conversion code: " + dataConversionCode + lineSep );
		text += ( "Application field length: " + applicationFieldLength + lineSep );
		text += ( "Application buffer offset: " + applicationBufferOffset + lineSep );
		return text;
	}
	
}
