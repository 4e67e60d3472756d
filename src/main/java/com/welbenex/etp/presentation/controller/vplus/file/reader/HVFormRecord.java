package com.welbenex.etp.presentation.controller.vplus.file.reader;

// A formf*.i records are variable in length.  The FIRST Byte of record 
// is the REC_ID	when REC_ID = H, then the record 
// contains HVFormRecord data.
public class HVFormRecord extends VFormRecord
{
    // H rec
    public final static int RECORD_LENGTH = 152;

    // start form begin of record for each parameter
    static final int REC_ID_START = 0;
    static final int FORM_NAME_START = 1;
    /**
     * Eight function keys, each with two 8-byte label halves: 8 x 16 = 128 bytes, ending at offset
     * 144.
     */
    static final int FK_LABELS_START = 16;
    /**
     * Eight one-byte color pair selections, ending at offset 152, which is RECORD_LENGTH.
     */
    static final int COLOR_PAIR_SELECTIONS_START = 144;


    // length for each parameter
    static final int REC_ID_LEN = 1;
    static final int FORM_NAME_LEN = 15;
    static final int FK_LABELS_LEN = 128;
    static final int COLOR_PAIR_SELECTIONS_LEN = 8;


    // parameters
    String recID = "H";
    String formName  = "";
    /**
     * Both arrays stay null until init runs with bytes, so callers and toString must not assume
     * they exist.
     */
    String [][] fkLabels  = null;
    String[] colorPairSelections  = null;

    /**
     *  Constructor. Creates an empty HVFormRecord.
     */
    public HVFormRecord()
    {
        super();
        init();
    }

    /**
     * Constructor. Creates an HVFormRecord from the given data.
     */
    public HVFormRecord(byte bytes[])
    {
        super(bytes);
        init();
    }

    @Override
    public void setRecordBytes(byte[] bRecord) {
        super.setRecordBytes(bRecord);
        init();
    }

    /**
     * Parses the recordBytes, and initializes parameters.
     */
    public void init()
    {
        // nothing to parse without record bytes
        if(bytes == null)
            return;
        // Fresh arrays on every parse, so arrays returned earlier by the getters are not changed
        // by a later setRecordBytes.
        fkLabels = new String[8][2];
        colorPairSelections = new String[8];

        // recID;
        recID = VFormReader.getStringFromByteArray(bytes,REC_ID_START,REC_ID_LEN);
        formName = VFormReader.getStringFromByteArray(bytes,FORM_NAME_START,FORM_NAME_LEN);

        int offset = 0;

        for(int i=0; i < 8; i++) {
            // Key i occupies bytes 16+16i to 31+16i, e.g. key 2 reads its halves at 48 and 56.
            fkLabels[i][0] = VFormReader.getStringFromByteArray(bytes,FK_LABELS_START+offset+0,8);
            fkLabels[i][1] = VFormReader.getStringFromByteArray(bytes,FK_LABELS_START+offset+8,8);
            offset+=16;
        }

        offset = 0;

        // short records carry no color pair selections
        for (int i=0; i < 8; i++) {
            // A record shorter than 152 bytes gets a single space for each of the eight selections
            // instead of being read past its end.
            if(bytes.length < RECORD_LENGTH)
                colorPairSelections[i] = " ";
            else {
                colorPairSelections[i] = VFormReader.getStringFromByteArray(bytes,
                    COLOR_PAIR_SELECTIONS_START+offset,1);
                offset++;
            }
        }
    }

    /**
     * Returns the record ID of this HVFormRecord.
     */
    public String getRecordID()
    {
        return recID;
    }

    public String getFormName()
    {
        return formName;
    }

    public String [][] getFunctionKeyLabels()
    {
        return fkLabels;
    }

    public String[] getColorPairSelections()
    {
        return colorPairSelections;
    }

    /**
     * Returns a string representation of this HVFormRecord.
     */
    @Override
    public String toString()
    {
        String text = "";
        String lineSep = System.getProperty("line.separator");

        text += "Record ID: " + recID + lineSep;
        text += "FormInfo name: " + formName + lineSep;

        // Skips the arrays if no bytes were ever parsed, because the arrays are still
        // null.
        for(int i=0; fkLabels != null && i<8; i++) {
            text += "Function Key Label "+i+" = ["
                + fkLabels[i][0] + "] ["
                + fkLabels[i][1] + "]" +lineSep;
        }

        for(int i=0; colorPairSelections != null && i<8; i++) {
            text += "Color pair selection "+i+" = ["
                + colorPairSelections[i] +"]"+lineSep;
        }

        return text;
    }

} // end of class HVFormRecord
