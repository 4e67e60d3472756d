package com.welbenex.viewj.vform;

/**
 * One ARB (application ready buffer) entry: the screen field it maps, the data conversion code,
 * and the field's length and offset in the application buffer. Filled by TwoVFormRecord.
 */
public class ARBEntry {

	/**
	 * Each value starts at 0 until it is parsed.
	 */
	int screenFieldNumber = 0;
	int dataConversionCode = 0;
	int applicationFieldLength = 0;
	int applicationBufferOffset = 0;
}
