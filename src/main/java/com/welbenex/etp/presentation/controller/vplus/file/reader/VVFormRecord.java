/*
 * Splits a record into a one-character record ID, a 15-character form name and the raw screen
 * bytes that follow. init re-splits the bytes whenever they are set, and the defaults remain when
 * there are none.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class VVFormRecord extends VFormRecord {

    static final int REC_ID_START         =  0; // REC_ID = 'V'
    static final int FORM_NAME_START      =  1;
    /**
     * Everything from this offset to the end of the record is screen data.
     */
    static final int SCREEN_START         = 16;

    static final int REC_ID_LEN           =  1;
    static final int FORM_NAME_LEN        = 15;

    String  recID      = "V";
    String  formName   = "";
    byte[]  screen     = null;

    public VVFormRecord () {
        super();
        init();
    }

    public VVFormRecord (byte[] bytes) {
        super(bytes);
        init();
    }

    @Override
    public void setRecordBytes(byte[] bytes){
        super.setRecordBytes(bytes);
        init();
    }

    public void init() {
        // With no record the defaults stay; otherwise the record must be at least 16 bytes long,
        // or the screen array size is negative and the allocation throws.
        if(bytes == null)
            return;

        recID    = VFormReader.getStringFromByteArray(bytes, REC_ID_START, REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes, FORM_NAME_START, FORM_NAME_LEN);
        screen   = new byte[bytes.length - SCREEN_START];
        System.arraycopy(bytes, SCREEN_START, screen, 0, screen.length);
    }

    public String getRecordID() {
        return recID;
    }

    public String getFormName() {
        return formName;
    }

    public byte[] getScreen() {
        return screen;
    }

    @Override
    public String toString() {
        String text = "";
        String lineSep = System.getProperty("line.separator");
        text +="Record ID: "+ recID + lineSep ;
        text +="FormInfo name: "+ formName + lineSep;
        text +="Screen: " + lineSep + VFormReader.getStringFromByteArray(screen) + lineSep;
        return text;
    }
}
