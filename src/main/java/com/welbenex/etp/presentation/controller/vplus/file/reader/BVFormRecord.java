/*
 * Parses a fixed-width B record of RECORD_LENGTH bytes into the screen-wide message settings:
 * display and error enhancement codes, the line and enhancement for the message window, a
 * function-key-label flag and a 70-character message. Each constructor and setRecordBytes hand the
 * bytes to VFormRecord and then call init, which slices every field out of those bytes at the
 * START and LEN offsets below. When no bytes are held, the field initializers stand as defaults.
 * The accessors only return what init last stored.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * This record captures information on location and attributes of the system 
 * message: a text string normally placed on the bottom of the screen.
 */
public class BVFormRecord extends VFormRecord {

	// The static variable's values are pre-determined per the V/PLUS spec.
	public static final int RECORD_LENGTH = 102;
	/**
	 * Offsets are zero-based and the fields lie back to back, except that offset 1 is never read
	 * because the head form starts at 2. The last field, the message, spans 32 through 101, so 32
	 * + 70 = 102 = RECORD_LENGTH.
	 */
	static final int REC_ID_START = 0;
	static final int HEAD_FORM_START = 2;
	static final int DISPLAY_ENH_START = 17;
	static final int ERROR_ENH_START = 21;
	static final int WINDOW_LINE_START = 25;
	static final int WINDOW_ENH_START = 27;
	static final int FK_INDICATION_START = 31;
	static final int MESSAGE_START = 32;
	static final int REC_ID_LEN = 1;
	static final int HEAD_FORM_LEN = 15;
	static final int DISPLAY_ENH_LEN = 4;
	static final int ERROR_ENH_LEN = 4;
	static final int WINDOW_LINE_LEN = 2;
	static final int WINDOW_ENH_LEN = 4;
	static final int FK_INDICATION_LEN = 1;
	static final int MESSAGE_LEN = 70;

	/**
	 * Defaults seen when no bytes are given. When bytes are present, init overwrites every one of
	 * these except windowDisplayLine, which it keeps if the two digits don't parse.
	 */
	String recID                     		= "B";      // must be "B"
	String headForm                  		= "";
	String defaultDisplayEnhancement 		= "HI  ";
	String defaultErrorEnhancement   		= "UI  ";
	int windowDisplayLine            		= 24;       // line for message
	String windowEnhancement         		= "HI  ";   // enhancements for message
	boolean defineFunctionKeyLabels  		= false;
	String dataCaptureDeviceMessage  		= "Press NEXT to select HP 3075/6 device specifications";
	
	public BVFormRecord() {
		init();
	}

	public BVFormRecord( byte[] record ) {
		super( record );
		init();
	}

	/**
	 * Sets the raw record bytes and re-parses the fields.
	 */
	@Override
	public void setRecordBytes( byte[] record ) {
		// The superclass must store the bytes before init runs, because init reads them from the
		// inherited field.
		super.setRecordBytes( record );
		init();
	}

	public void init() {
		// With no record bytes, every field keeps its current value.
		if ( bytes == null ) {
			return;
		}
		String temp = "";
		recID = VFormReader.getStringFromByteArray( bytes, REC_ID_START, REC_ID_LEN );
		headForm = VFormReader.getStringFromByteArray( bytes, HEAD_FORM_START, HEAD_FORM_LEN );
		defaultDisplayEnhancement = VFormReader.getStringFromByteArray( bytes, DISPLAY_ENH_START, DISPLAY_ENH_LEN );
		defaultErrorEnhancement = VFormReader.getStringFromByteArray( bytes, ERROR_ENH_START, ERROR_ENH_LEN );
		temp = VFormReader.getStringFromByteArray( bytes, WINDOW_LINE_START, WINDOW_LINE_LEN );
		// The two-character line is trimmed and parsed, so " 5" gives 5. A blank or non-numeric
		// value throws, and the previous windowDisplayLine is kept; on a fresh object that is 24.
		try {
			windowDisplayLine = Integer.valueOf( temp.trim() ).intValue();
		} catch ( Exception e ) {
			// keep the default line
		}
		windowEnhancement = VFormReader.getStringFromByteArray( bytes, WINDOW_ENH_START, WINDOW_ENH_LEN );
		temp = VFormReader.getStringFromByteArray( bytes, FK_INDICATION_START, FK_INDICATION_LEN );
		try {
			// "N", "n" or blank means no labels; any other character, such as "Y", turns labels
			// on.
			if ( temp.trim().equalsIgnoreCase( "N" ) || temp.trim().equals( "" ) ) {
				defineFunctionKeyLabels = false;
			} else {
				defineFunctionKeyLabels = true;
			}
		} catch ( Exception e ) {
		}
		dataCaptureDeviceMessage = VFormReader.getStringFromByteArray( bytes, MESSAGE_START, MESSAGE_LEN );
	}

	// --------------------------- Simple accessors ------------------------

	public String getRecordID() {
		return recID;
	}

	public String getHeadForm() {
		return headForm;
	}

	public String getDefaultDisplayEnhancement() {
		return defaultDisplayEnhancement;
	}

	public String getDefaultErrorEnhancement() {
		return defaultErrorEnhancement;
	}

	public int getWindowDisplayLine() {
		return windowDisplayLine;
	}

	public String getWindowDisplayLineEnhancement() {
		return windowEnhancement;
	}

	public boolean getDefineFunctionKeyLabels() {
		return defineFunctionKeyLabels;
	}

	public String getDataCaptureDeviceMessage() {
		return dataCaptureDeviceMessage;
	}

	  /**
	   * Returns this object's state as a String.
	   */
	  @Override
	  public String toString() {
	    String lineSep = System.getProperty("line.separator");
	    String text = "";
	    text = text + "Record ID: " + recID + lineSep;
	    text = text + "Head FormInfo: " + headForm + lineSep;
	    text = text + "Default display enhancement: " + defaultDisplayEnhancement + lineSep;
	    text = text + "Default error enhancement: " + defaultErrorEnhancement + lineSep;
	    text = text + "Window display line: " + windowDisplayLine + lineSep;
	    text = text + "Window display enhancement: " + windowEnhancement +  lineSep;
	    text = text + "Define function key labels: " + defineFunctionKeyLabels +  lineSep;
	    text = text + "Data capture device message: " + dataCaptureDeviceMessage + lineSep;
	    return text;
	  }

}
