/*
 * Parses one fixed-width E record of 114 bytes that holds a form's navigation data. It reads the
 * form's names, a repeat option character, a next-form option character and name, a
 * function-key-labels flag, a parent form name and a 50-character comment. Construction and
 * setRecordBytes both store the bytes in VFormRecord and then run init, which slices each field at
 * its START and LEN offsets. The accessors return what init last stored.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * Holds the form's navigation information: form names, repeat and next form
 * options, parent form and comments.
 */
public class EVFormRecord extends VFormRecord {

	// The static variable's values are pre-determined per the V/PLUS spec.
	public static final int RECORD_LENGTH =               114;
	/**
	 * Fields run back to back: the names at 1 and 16, the two option characters at 31 and 32, the
	 * next form name from 33 to 47, the flag at 48, the parent name from 49 to 63 and the comments
	 * from 64 to 113. That gives 64 + 50 = 114 = RECORD_LENGTH.
	 */
	static final int REC_ID_START =                       0;
	static final int FORM_NAME_START =                    1;
	static final int FORM_NAME_2_START =                  16;
	static final int REPEAT_OPTION_CHAR_START =           31;
	static final int NEXT_FORM_OPTION_CHAR_START =        32;
	static final int NEXT_FORM_NAME_START =               33;
	static final int FK_LABELS_INDICATION_START =         48;
	static final int PARENT_FORM_NAME_START =             49;
	static final int COMMENTS_START =                     64;
	static final int REC_ID_LEN =                         1;
	static final int FORM_NAME_LEN =                      15;
	static final int FORM_NAME_2_LEN =                    15;
	static final int REPEAT_OPTION_CHAR_LEN =             1;
	static final int NEXT_FORM_OPTION_CHAR_LEN =          1;
	static final int NEXT_FORM_NAME_LEN =                 15;
	static final int FK_LABELS_INDICATION_LEN =           1;
	static final int PARENT_FORM_NAME_LEN =               15;
	static final int COMMENTS_LEN =                       50;

	String recID = "E";                               // must be "E"
	String formName                               = "";
	String formName2                              = "";
	/**
	 * A blank space stands in each option until init reads a non-empty one-character string for
	 * it.
	 */
	char repeatOptionChar                         = ' ';
	char nextFormOptionChar                       = ' ';
	String nextFormName                           = "";
	boolean FKLabelsIndication                       		= false;  // false when the flag is "N" or blank
	String parentFormName                         = "";
	String comments                               = "";

	public EVFormRecord() {
		init();
	}

	public EVFormRecord( byte[] record ) {
		super( record );
		init();
	}

	/**
	 * Sets the raw record bytes and re-parses the fields.
	 */
	@Override
	public void setRecordBytes( byte[] record ) {
		// The superclass must store the bytes before init reads them from the inherited field.
		super.setRecordBytes( record );
		init();
	}

	public void init() {
		// With no bytes held, every field keeps its current value.
		if ( bytes == null ) {
			return;
		}
		String temp = "";
		recID = VFormReader.getStringFromByteArray( bytes, REC_ID_START, REC_ID_LEN );
		formName = VFormReader.getStringFromByteArray( bytes, FORM_NAME_START, FORM_NAME_LEN );
		formName2 = VFormReader.getStringFromByteArray( bytes, FORM_NAME_2_START, FORM_NAME_2_LEN );
		temp = VFormReader.getStringFromByteArray( bytes, REPEAT_OPTION_CHAR_START,
		        REPEAT_OPTION_CHAR_LEN );
		// Only the first character is kept, and an empty result leaves the previous char in place
		// rather than clearing it.
		if ( temp.length() > 0 ) {
			this.repeatOptionChar = temp.charAt(0);
		}
		temp = VFormReader.getStringFromByteArray( bytes, NEXT_FORM_OPTION_CHAR_START,
		        NEXT_FORM_OPTION_CHAR_LEN );
		// The same rule as the repeat option applies: empty text keeps the old value.
		if ( temp.length() > 0 ) {
			this.nextFormOptionChar = temp.charAt(0);
		}
		nextFormName = VFormReader.getStringFromByteArray( bytes, NEXT_FORM_NAME_START, NEXT_FORM_NAME_LEN );

		temp = VFormReader.getStringFromByteArray( bytes, FK_LABELS_INDICATION_START, FK_LABELS_INDICATION_LEN );
		try {
			// "N", "n" or a blank flag give false; any other character, for example "Y", gives
			// true.
			if ( temp.trim().equalsIgnoreCase( "N" ) || temp.trim().equals( "" ) ) {
				FKLabelsIndication = false;
			} else {
				FKLabelsIndication = true;
			}
		} catch ( Exception e ) {
		}

		parentFormName = VFormReader.getStringFromByteArray( bytes, PARENT_FORM_NAME_START, PARENT_FORM_NAME_LEN );
		// Comments are the final 50 bytes; nothing past offset 113 is read.
		comments = VFormReader.getStringFromByteArray( bytes, COMMENTS_START, COMMENTS_LEN );
	}

	// --------------------------- Simple accessors ------------------------

	public String getRecordID() {
		return recID;
	}

	public String getFormName() {
		return formName;
	}

	public String getFormName2() {
		return formName2;
	}

	public char getRepeatOptionChar() {
		return repeatOptionChar;
	}

	public char getNextFormOptionChar() {
		return nextFormOptionChar;
	}

	public String getNextFormName() {
		return nextFormName;
	}

	public boolean getFKLabelsIndication() {
		return FKLabelsIndication;
	}

	public String getParentFormName() {
		return parentFormName;
	}

	public String getComments() {
		return comments;
	}

	/**
	 * Returns this object's state as a String.
	 */
	@Override
	public String toString() {
		String lineSep = System.getProperty( "line.separator" );
		String text = "";
		text = text + "Record ID: " + recID + lineSep;
		text = text + "FormInfo name: " + formName + lineSep;
		text = text + "FormInfo name 2: " + formName2 + lineSep;
		text = text + "Repeat option char: " + repeatOptionChar + lineSep;
		text = text + "Next form option char: " + nextFormOptionChar + lineSep;
		text = text + "Next form name: " + nextFormName +  lineSep;
		text = text + "Function Key Labels?: " + FKLabelsIndication +  lineSep;
		text = text + "Parent form name: " + parentFormName + lineSep;
		text = text + "Comments: " + comments + lineSep;
		return text;
	}

}
