/*
 * Parses one fixed-width D record of 100 bytes that describes a single field: two 15-character
 * names, a length, a data type and an initial value. The constructors and setRecordBytes pass the
 * bytes to VFormRecord and then call init, which cuts each field out by its START and LEN
 * constants. The accessors return the stored strings unchanged.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * There is one of these for each V or D field in the FormInfo.
 */
public class DVFormRecord extends VFormRecord {

	// The static variable's values are pre-determined per the V/PLUS spec.

	public static final int RECORD_LENGTH = 100;
	/**
	 * Fields are contiguous from offset 0: 1 + 15 + 15 + 3 + 4 + 62 = 100. The initial value
	 * therefore ends at byte 99, the last byte of RECORD_LENGTH.
	 */
	static final int REC_ID_START = 0;
	static final int SAVE_FIELD_NAME_START = 1;
	static final int FIELD_NAME_2_START = 16;
	static final int FIELD_LENGTH_START = 31;
	static final int FIELD_DATA_TYPE_START = 34;
	static final int INITIAL_VALUE_START = 38;
	static final int REC_ID_LEN = 1;
	static final int SAVE_FIELD_NAME_LEN = 15;
	static final int FIELD_NAME_2_LEN = 15;
	static final int FIELD_LENGTH_LEN = 3;
	static final int FIELD_DATA_TYPE_LEN = 4;
	static final int INITIAL_VALUE_LEN = 62;

	/**
	 * Without record bytes these defaults remain; when bytes are present, init replaces all six.
	 */
	String recID                              	= "D";    // must be "D"
	String saveFieldName                       	= "";
	String fieldName2                          	= "";
	/**
	 * Length and type are kept as raw text and never parsed here, so callers must convert
	 * fieldLength themselves and handle blanks or non-digits.
	 */
	String fieldLength                         	= "";     // 3 characters
	String fieldDataType                       	= "";     // 4 characters
	String initialValue                        	= "";

	public DVFormRecord() {
		init();
	}

	public DVFormRecord( byte[] record ) {
		super( record );
		init();
	}

	/**
	 * Sets the raw record bytes and re-parses the fields.
	 */
	@Override
	public void setRecordBytes( byte[] record ) {
		// The bytes are stored in the superclass first, because init reads that inherited field;
		// reversing the two calls would parse the old record.
		super.setRecordBytes( record );
		init();
	}

	public void init() {
		// With no bytes held, init returns before any slicing and the current values stay.
		if ( bytes == null ) {
			return;
		}
		recID          = VFormReader.getStringFromByteArray( bytes, REC_ID_START, REC_ID_LEN );
		saveFieldName  = VFormReader.getStringFromByteArray( bytes,
		                                                            SAVE_FIELD_NAME_START,
		                                                            SAVE_FIELD_NAME_LEN );
		fieldName2     = VFormReader.getStringFromByteArray( bytes,
		                                                            FIELD_NAME_2_START,
		                                                            FIELD_NAME_2_LEN );
		fieldLength    = VFormReader.getStringFromByteArray( bytes,
		                                                       FIELD_LENGTH_START,
		                                                       FIELD_LENGTH_LEN );
		fieldDataType  = VFormReader.getStringFromByteArray( bytes,
		                                                         FIELD_DATA_TYPE_START,
		                                                         FIELD_DATA_TYPE_LEN );
		// The initial value takes the last 62 bytes, offsets 38 through 99.
		initialValue   = VFormReader.getStringFromByteArray( bytes,
		                                                         INITIAL_VALUE_START,
		                                                         INITIAL_VALUE_LEN );
	}

	// --------------------------- Simple accessors ------------------------

	public String getRecordID() {
		return recID;
	}

	public String getSaveFieldName() {
		return saveFieldName;
	}

	public String getFieldName2() {
		return fieldName2;
	}

	public String getFieldLength() {
		return fieldLength;
	}

	public String getFieldDataType() {
		return fieldDataType;
	}

	public String getInitialValue() {
		return initialValue;
	}

	/**
	 * Returns this object's state as a String.
	 */
	@Override
	public String toString() {
		String lineSep = System.getProperty("line.separator");
		String text = "";
		text = text + "Record ID: " + recID + lineSep;
		text = text + "Save field name: " + saveFieldName + lineSep;
		text = text + "Field name 2: " + fieldName2 + lineSep;
		text = text + "Field length: " + fieldLength + lineSep;
		text = text + "Field data type: " + fieldDataType + lineSep;
		text = text + "Initial value: " + initialValue + lineSep;
		return text;
	}

}
