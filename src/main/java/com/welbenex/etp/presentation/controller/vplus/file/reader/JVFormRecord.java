/*
 * Decodes a form-file record whose first byte is expected to be J into six terminal-selection
 * flags, a language ID number and name for the forms spec and for the forms file, and an optional
 * native match selection and padding byte. The constructors and setRecordBytes pass the bytes to
 * VFormRecord and then call init, which slices fixed ranges from the inherited bytes field with
 * VFormReader.getStringFromByteArray, turning flag bytes into booleans and ID digits into ints. A
 * full record is RECORD_LENGTH bytes, and shorter ones stop after the forms-file language name.
 * The getters and toString only return what init stored.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

// A formf*.i records are variable in length.  The FIRST Byte of record 
// is the REC_ID	when REC_ID = J, then the record 
// contains JVFormRecord data.
public class JVFormRecord extends VFormRecord
{
    // J rec
    public final static int RECORD_LENGTH = 48;

    // start form begin of record for each parameter
    static final int REC_ID_START = 0;
    /**
     * Byte 1 is not read. The six flags sit one byte each at offsets 2 to 7, and from there each
     * START is the previous START plus its LEN (8 + 3 = 11, 11 + 16 = 27, 27 + 3 = 30, 30 + 16 =
     * 46, then 46 and 47), so the padding byte ends exactly at RECORD_LENGTH, 48.
     */
    static final int TERM_264X_SELECTED_START = 2;
    static final int TERM_307X_SELECTED_START = 3;
    static final int TERM_262X_SELECTED_START = 4;
    static final int TERM_COLOR_SELECTED_START = 5;
    static final int TERM_IBM_SELECTED_START = 6;
    static final int TERM_RESERVED_SELECTED_START = 7;
    static final int FORMSPEC_LANG_ID_NUMBER_START = 8;
    static final int FORMSPEC_LANG_ID_NAME_START = 11;
    static final int FORMSFILE_LANG_ID_NUMBER_START = 27;
    static final int FORMSFILE_LANG_ID_NAME_START = 30;
    static final int NATIVE_MATCH_SELECTION_START = 46;
    static final int PADDING_START = 47;


    // length for each parameter
    static final int REC_ID_LEN = 1;
    static final int TERM_264X_SELECTED_LEN = 1 ;
    static final int TERM_307X_SELECTED_LEN = 1 ;
    static final int TERM_262X_SELECTED_LEN = 1 ;
    static final int TERM_COLOR_SELECTED_LEN = 1 ;
    static final int TERM_IBM_SELECTED_LEN = 1 ;
    static final int TERM_RESERVED_SELECTED_LEN = 1 ;
    static final int FORMSPEC_LANG_ID_NUMBER_LEN = 3 ;
    static final int FORMSPEC_LANG_ID_NAME_LEN = 16 ;
    static final int FORMSFILE_LANG_ID_NUMBER_LEN = 3 ;
    static final int FORMSFILE_LANG_ID_NAME_LEN = 16 ;
    static final int NATIVE_MATCH_SELECTION_LEN = 1 ;
    static final int PADDING_LEN = 1 ;

    // parameters
    String recID = "J";
    /**
     * Every flag starts false and stays false unless a parsed byte turns it on.
     */
    boolean term264XSelected            = false ;
    boolean term307XSelected            = false ;
    boolean term262XSelected            = false ;
    boolean termColorSelected           = false ;
    boolean termIBMSelected             = false ;
    boolean termReservedSelected        = false ;
    /**
     * -1 marks a language ID that was never parsed or whose digits failed to parse.
     */
    int formSpecLangIDNumber         = -1  ;
    String formSpecLangIDName           = "" ;
    int formsFileLangIDNumber        = -1 ;
    String formsFileLangIDName          = "" ;
    String nativeMatchSelection = "" ;
    String padding = "" ;

    /**
     *  Constructor. Creates an empty JVFormRecord.
     */
    public JVFormRecord()
    {
        super();
        // init must follow super: field initializers such as the flag defaults run only after
        // super returns and would reset anything set earlier.
        init();
    }

    /**
     * Constructor. Creates an JVFormRecord from the given data.
     */
    public JVFormRecord(byte bytes[])
    {
        super(bytes);
        init();
    }

    @Override
    public void setRecordBytes(byte[] bRecord) {
        super.setRecordBytes(bRecord);
        // Re-parse so the getters describe the new bytes rather than the previous record.
        init();
    }

    /**
     * Parses the recordBytes, and initializes parameters.
     */
    public void init()
    {

        String temp = "";

        // nothing to parse without record bytes
        if(bytes == null)
            return;

        // recID;
        recID = VFormReader.getStringFromByteArray(bytes,REC_ID_START,REC_ID_LEN);

        temp = VFormReader.getStringFromByteArray(bytes,
            TERM_264X_SELECTED_START,TERM_264X_SELECTED_LEN);

        try {
            // A flag is false for N or n, or for a slice that is blank or empty after trimming,
            // and true for any other character, so Y and also an unexpected X both count as
            // selected. If the slice is null, trim throws and the empty catch leaves the flag as
            // it was.
            if(temp.trim().equalsIgnoreCase("N") || temp.trim().equals(""))
                term264XSelected = false;
            else
                term264XSelected = true;
        } catch (Exception e) {
        }

        temp = VFormReader.getStringFromByteArray(bytes,
           TERM_307X_SELECTED_START,TERM_307X_SELECTED_LEN);

        try {
           // The same N-or-blank rule decides this flag and each of the remaining terminal flags.
           if(temp.trim().equalsIgnoreCase("N") || temp.trim().equals(""))
               term307XSelected = false;
           else
               term307XSelected = true;
        } catch (Exception e) {
        }

        temp = VFormReader.getStringFromByteArray(bytes,
          TERM_262X_SELECTED_START,TERM_262X_SELECTED_LEN);

        try {
           if(temp.trim().equalsIgnoreCase("N") || temp.trim().equals(""))
               term262XSelected = false;
           else
               term262XSelected = true;
        } catch (Exception e) {
        }

        temp = VFormReader.getStringFromByteArray(bytes,
          TERM_COLOR_SELECTED_START,TERM_COLOR_SELECTED_LEN);

        try {
           if(temp.trim().equalsIgnoreCase("N") || temp.trim().equals(""))
               termColorSelected = false;
           else
               termColorSelected = true;
        } catch (Exception e) {
        }

        temp = VFormReader.getStringFromByteArray(bytes,
          TERM_IBM_SELECTED_START,TERM_IBM_SELECTED_LEN);

        try {
           if(temp.trim().equalsIgnoreCase("N") || temp.trim().equals(""))
               termIBMSelected = false;
           else
               termIBMSelected = true;
        } catch (Exception e) {
        }

        temp = VFormReader.getStringFromByteArray(bytes,
          TERM_RESERVED_SELECTED_START,TERM_RESERVED_SELECTED_LEN);

        try {
           if(temp.trim().equalsIgnoreCase("N") || temp.trim().equals(""))
               termReservedSelected = false;
           else
               termReservedSelected = true;
        } catch (Exception e) {
        }

        temp = VFormReader.getStringFromByteArray(bytes,
          FORMSPEC_LANG_ID_NUMBER_START,FORMSPEC_LANG_ID_NUMBER_LEN);

        try {
           // Three digits, trimmed, so " 12" gives 12. Blanks or letters make Integer.valueOf
           // throw, and the ignored exception leaves the number at -1 or its earlier value.
           formSpecLangIDNumber = Integer.valueOf(temp.trim()).intValue();
        } catch (Exception e) {
        }


        // Language names are stored with their padding, untrimmed.
        formSpecLangIDName = VFormReader.getStringFromByteArray(bytes,
          FORMSPEC_LANG_ID_NAME_START,FORMSPEC_LANG_ID_NAME_LEN);


        temp = VFormReader.getStringFromByteArray(bytes,
          FORMSFILE_LANG_ID_NUMBER_START,FORMSFILE_LANG_ID_NUMBER_LEN);

        try {
           // Parsed by the same rule as the forms-spec number, with failures ignored the same way.
           formsFileLangIDNumber = Integer.valueOf(temp.trim()).intValue();
        } catch (Exception e) {
        }

        formsFileLangIDName = VFormReader.getStringFromByteArray(bytes,
          FORMSFILE_LANG_ID_NAME_START,FORMSFILE_LANG_ID_NAME_LEN);

        // short records end before the native match selection
        if(bytes.length < RECORD_LENGTH)
            return;

        // Reached only when bytes.length is at least 48. A 46-byte record returns before here and
        // keeps nativeMatchSelection and padding at "" or their values from an earlier parse.
        nativeMatchSelection = VFormReader.getStringFromByteArray(bytes,
            NATIVE_MATCH_SELECTION_START,NATIVE_MATCH_SELECTION_LEN);

        // Any bytes past offset 47 in a longer record are ignored.
        padding = VFormReader.getStringFromByteArray(bytes,
            PADDING_START,PADDING_LEN);
    }

    /**
     * Returns the record ID of this JVFormRecord.
     */
    public String getRecordID()
    {
        return recID;
    }

    public boolean getTerm264XSelected() {
        return term264XSelected;
    }

    public boolean getTerm307XSelected() {
        return term307XSelected;
    }

    public boolean getTerm262XSelected() {
        return term262XSelected;
    }

    public boolean getTermColorSelected() {
        return termColorSelected;
    }

    public boolean getTermIBMSelected() {
        return termIBMSelected;
    }

    public boolean getTermReservedSelected() {
        return termReservedSelected;
    }

    public int getFormSpecLangIDNumber() {
        return formSpecLangIDNumber;
    }

    public String getFormSpecLangIDName() {
        return formSpecLangIDName;
    }

    public int getFormsFileLangIDNumber() {
        return formsFileLangIDNumber;
    }

    public String getFormsFileLangIDName() {
        return formsFileLangIDName;
    }

    public String getNativeMatchSelection() {
        return nativeMatchSelection;
    }

    public String getPadding() {
        return padding;
    }


    /**
     * Returns a string representation of this JVFormRecord.
     */
    @Override
    public String toString()
    {
        String text = "";
        // Uses the platform line separator. Flags print as true or false and unparsed language
        // numbers as -1.
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;

        text += "Term 264X Selected? "+term264XSelected+lineSep;
        text += "Term 307X Selected? "+term307XSelected+lineSep;
        text += "Term 262X Selected? "+term262XSelected+lineSep;
        text += "Term Color Selected? "+termColorSelected+lineSep;
        text += "Term IBM Selected? "+termIBMSelected+lineSep;
        text += "Term Reserved Selected? "+termReservedSelected+lineSep;

        text += "FORMSPEC Language ID Number: "+formSpecLangIDNumber+lineSep;
        text += "FORMSPEC Language ID Name: "+formSpecLangIDName+lineSep;

        text += "FORMS FILE Language ID Number: "+formsFileLangIDNumber+lineSep;
        text += "FORMS FILE Language ID Name: "+formsFileLangIDName+lineSep;

        text += "Native match selection: "+nativeMatchSelection+lineSep;
        text += "Padding="+padding+lineSep;

        return text;
    }

} // end of class JVFormRecord
