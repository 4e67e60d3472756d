package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Holds the form name and the raw screen source bytes that follow it.
 */
public class FVFormRecord extends VFormRecord {

	// The static variable's values are pre-determined per the V/PLUS spec.

	static final int REC_ID_START = 0;
	/**
	 * There is no fixed RECORD_LENGTH here, because the screen source runs to the end of the
	 * record.
	 */
	static final int FORM_NAME_START = 1;
	static final int SCREEN_SOURCE_START = 16;
	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;

	String recID = "F";			// must be "F"
	String formName = "";
	byte[] screenSource = null;	// everything after the form name

	public FVFormRecord() {
		init();
	}

	public FVFormRecord( byte[] record ) {
		super( record );
		init();
	}

	/**
	 * Sets the raw record bytes and re-parses the fields.
	 */
	@Override
	public void setRecordBytes( byte[] record ) {
		super.setRecordBytes( record );
		init();
	}

	public void init() {
		if ( bytes == null ) {
			return;
		}
		recID = VFormReader.getStringFromByteArray( bytes,
		                                                   REC_ID_START,
		                                                   REC_ID_LEN );
		formName = VFormReader.getStringFromByteArray( bytes,
		                                                      FORM_NAME_START,
		                                                      FORM_NAME_LEN );
		// This throws NegativeArraySizeException if the record is shorter than 16 bytes. A record
		// of exactly 16 bytes gives an empty source.
		screenSource = new byte[ bytes.length - SCREEN_SOURCE_START ];
		// The bytes are copied, so later changes to the record array do not change the screen
		// source.
		System.arraycopy( bytes, SCREEN_SOURCE_START, screenSource, 0, screenSource.length );
	}

	// --------------------------- Simple accessors ------------------------

	public String getRecordID() {
		return recID;
	}

	public String getFormName() {
		return formName;
	}

	/**
	 * The internal array itself is returned, so a caller that changes it changes this record.
	 */
	public byte[] getScreenSource() {
		return screenSource;
	}

	/**
	 * This naively creates and returns a string representation of {@link #screenSource}, which can
	 * be a potentially huge object.
	 */
	@Override
	public String toString() {
		String lineSep = System.getProperty( "line.separator" );
		String text = "";
		text = text + "Record ID: " + recID + lineSep;
		text = text + "FormInfo name: " + formName + lineSep;
		// screenSource is null when the record was built without bytes, so this is only meaningful
		// after the bytes have been set.
		text = text + "Screen Source: " + lineSep + VFormReader.getStringFromByteArray( screenSource )
		        + lineSep;
		return text;
	}

}
