/*
 * Decodes a 152-byte P record into a record ID, a form name, eight function-key labels split into
 * two 8-character halves, and eight single-digit color-pair selections. Every constructor taking
 * bytes, and setRecordBytes, stores the bytes through the superclass and then calls init, which
 * rebuilds all fields from them.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class PVFormRecord extends VFormRecord {
	public static final int RECORD_LENGTH = 152;
	static final int REC_ID_START = 0;
	static final int FORM_NAME_START = 1;
	static final int FK_LABELS_START = 16;
	static final int COLOR_PAIR_SELECTIONS_START = 144;
	static final int REC_ID_LEN = 1;
	static final int FORM_NAME_LEN = 15;
	static final int FK_LABELS_LEN = 128;
	static final int COLOR_PAIR_SELECTIONS_LEN = 8;
	String recID = "P";
	String formName = "";
	String[][] fkLabels = null;
	int[] colorPairSelections = null;

	public PVFormRecord() {
		init();
	}

	public PVFormRecord( byte[] recordBytes ) {
		super( recordBytes );
		init();
	}

	public void setRecordBytes( byte[] recordBytes ) {
		super.setRecordBytes( recordBytes );
		init();
	}

	public void init() {
		// With no bytes, as after the no-argument constructor, the fields keep their defaults and
		// both arrays stay null.
		if( bytes == null ) return;

		// New arrays are made on each parse, and the getters hand out these arrays themselves, so
		// arrays obtained before a later setRecordBytes are not updated.
		fkLabels = new String[2][8];
		colorPairSelections = new int[8];

		recID       = VFormReader.getStringFromByteArray( bytes, REC_ID_START, REC_ID_LEN );
		formName    = VFormReader.getStringFromByteArray( bytes, FORM_NAME_START, FORM_NAME_LEN );
		int offset  = 0;
		for( int i=0; i<8; i++ ) {
			// Key i's label takes 16 bytes from 16+16*i; for i=2 the halves are bytes 48-55 and
			// 56-63, and the array must reach byte 143 or this throws.
			fkLabels[0][i] = VFormReader.getStringFromByteArray( bytes, FK_LABELS_START+offset, FK_LABELS_LEN/16 );
			fkLabels[1][i] = VFormReader.getStringFromByteArray( bytes, FK_LABELS_START+offset+FK_LABELS_LEN/16, FK_LABELS_LEN/16 );
			offset = offset+FK_LABELS_LEN/8;
		}

		// One digit per color pair selection
		offset  = 0;
		for( int i=0; i<8; i++ ) {
			// A record shorter than 152 bytes gets all eight selections set to 0.
			if (this.bytes.length < 152) {
				colorPairSelections[i] = 0;
			}
			else {
				String val = VFormReader.getStringFromByteArray( bytes, COLOR_PAIR_SELECTIONS_START+offset, 1 );
				try {
					// A non-digit such as a space makes valueOf throw, and that selection falls
					// back to 0.
					colorPairSelections[i] = Integer.valueOf( val ).intValue();
				}
				catch( Exception e ) {
					colorPairSelections[i] = 0;
				}
				offset++;
			}
		}
	}

	public String getRecordID() {
		return recID;
	}

	public String getFormName() {
		return formName;
	}

	public String[][] getFunctionKeyLabels() {
		return fkLabels;
	}

	public int[] getColorPairSelections() {
		return colorPairSelections;
	}

	public String toString() {
		String ret = "";
		String eol = System.getProperty( "line.separator" );

		ret += "Record ID: " + recID + eol;
		ret += "FormInfo name: " + formName + eol;
		for( int i=0; i<8; i++ )
			ret += "Function Key Label " + i + " = [" + fkLabels[0][i] + "] [" + fkLabels[1][i] + "]" + eol;
		for( int i=0; i<8; i++ )
			ret += "Color pair selection " + i + " = [" + colorPairSelections[i] + "]" + eol;

		return ret;
	}
}
