package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.List;

class DisplayFieldObject extends DisplayObject {
                                  
    static final int DEFAULT_TYPE = 0;
    static final int MLTCHC_TYPE = 1;
    static final int SNGCHC_TYPE = 2;
    static final int PSHBTN_TYPE = 3; 
    
    
    
        // values for the check keyword validation type
    static final int CHECK_NONE = 0x0000;
    static final int CHECK_AB   = 0x0001;
    static final int CHECK_ME   = 0x0002;
    static final int CHECK_MF   = 0x0004;
    static final int CHECK_M10  = 0x0008;
    static final int CHECK_M10F = 0x0010;
    static final int CHECK_M11  = 0x0020;
    static final int CHECK_M11F = 0x0040;
    static final int CHECK_VN   = 0x0080;
    static final int CHECK_VNE  = 0x0100;
    static final int CHECK_ER   = 0x0200;
    static final int CHECK_FE   = 0x0400;
    static final int CHECK_LC   = 0x0800;
    static final int CHECK_RB   = 0x1000;
    static final int CHECK_RZ   = 0x2000;
    static final int CHECK_RL   = 0x4000;
    static final int CHECK_RLTB = 0x8000;
    
        // values for the DSPATR keyword
    static final int DSPATR_NONE = 0x00000000;
    static final int DSPATR_RI   = 0x00000001; // reverse
    static final int DSPATR_HI   = 0x00000002; // highlight
    static final int DSPATR_UL   = 0x00000004; // underline
    static final int DSPATR_BL   = 0x00000008; // blink
    static final int DSPATR_CS   = 0x00000010; // column separators
    /**
     * ND has the value 0x07, the same bits as RI | HI | UL combined, so a bit test for any of
     * those three also matches ND.
     */
    static final int DSPATR_ND   = 0x00000007; // non-display    
    static final int DSPATR_PR   = 0x00000080;
    static final int DSPATR_MDT  = 0x00000100;
    static final int DSPATR_OID  = 0x00000200;
    static final int DSPATR_SP   = 0x00000400;
    static final int DSPATR_PC   = 0x00000800;

        // values for color
    static final int COLOR_NONE      = 0x00; // none
    static final int COLOR_GREEN     = 0x00; // green
    static final int COLOR_WHITE     = 0x02; // white
    static final int COLOR_RED       = 0x08; // red
    static final int COLOR_TURQUOISE = 0x10; // turquoise
    static final int COLOR_BLUE      = 0x1A; // blue
    static final int COLOR_PINK      = 0x18; // pink
    static final int COLOR_YELLOW    = 0x12; // yellow
    

        /* values for the comparison operator */
    static final int COMP_EQ = 1;
    static final int COMP_NE = 2;
    static final int COMP_LT = 3;
    static final int COMP_GT = 4;
    static final int COMP_LE = 5;
    static final int COMP_GE = 6;
    /**
     * NL shares GE's value and NG shares LE's, so "not less" compares as greater-or-equal and "not
     * greater" as less-or-equal.
     */
    static final int COMP_NL = 6;
    static final int COMP_NG = 5;
 
    private DisplayFileObject displayFileObject;
    private DisplayRecordObject displayRecordObject;
    private String name;
    private String conditioning;
    private char specification = ' ';
    private boolean isReference;
    private boolean isLengthAbsolute = true;
    private int length = -1;
    private char datatype = ' ';
    private boolean isDecimalPositionsAbsolute = true;
    private int decimalPositions = -1;
    private char usage = ' ';

    private boolean isLineAbsolute = true;
    private int location_y = -1;
    private boolean isColumnAbsolute = true;
    private int location_x = -1;
        
    private String alias;
    private int blanks = -1;
    private String blanksText;
    private boolean blankFold;
    /**
     * Per-choice slots indexed by choice number, valid for 0 through 99.
     */
    private String[] choiceAcceleratorText = new String[100];
    private String[] choiceControlField = new String[100];
    private String[] choiceControlMsgID = new String[100];
    private String[] choiceControlMessageFile = new String[100];
    private String checkMessageID;
    private String checkMessageIDMsgFile;
    private String checkMessageIDMsgDataField;
    private boolean translateOnMismatchedCharacterID;
    private int compareOp = -1;
    private String compareValue;
    private int continuedEntryField = -1;
    private boolean dateKeywordSet;
    private boolean dateIsJob;
    private boolean dateIs4Digits;
    private String dateFormat;
    private String dateSeparator;
    private String defaultConstantValue;
    private boolean deleteReferenceCheckKeywords;
    private boolean deleteReferenceEditKeywords;
    private String editCode;
    private String editCodeOption;
    private String editMask;
    private String editWord;
    private String cursorProgressionField;
    private boolean floatingPointToFixedDecimal;
    private boolean floatingPointIsDoublePrecision;
    private int helpID = -1;
    private String html;
   
    private String[] mapValues;
    private String[] multipleChoiceField;
    private boolean noCCSID;
    private String[] pushButtonField;
    private String rangeLo;
    private String rangeHi;
    private String subfileChoiceControl;
    private String subfileChoiceControlMessageFile;
    private boolean subfileCursorProgression;
    private boolean subfileMessageKey;
    private int subfileProgramMessageQueue = -1;
    private boolean isSubfileRecordNumberField;
    private boolean subfileRecordNumberIsCursor;
    private boolean subfileRecordNumberIsTop;
    private boolean subfileRollValue;
    private boolean subfileScroll;
    private String[] singleChoiceSelectionField;
    private boolean systemName;
    private boolean time;
    private String timeFormat;
    private String timeSeparator;
    private boolean user;
    private String[] values;
    
    private String[] helpArea;
    private boolean changeInputDefaultsSet;
    private String[] changeInputDefaults;

    // records which indicators have associated text.
    private boolean[] descriptiveTextSet = new boolean[100];
    private String[] descriptiveText = new String[100];
    private boolean setValidateNumeric;
    private boolean validateNumeric;
    private boolean setWordWrap;
    private boolean wordWrap;
    private boolean changeSet;
    private int change = -1;
    private String changeText;
    private boolean textDescriptionSet;
    private String textDescription;

    /**
     * Offsets are set after construction by the caller and start at 0.
     */
    private int inputBufferOffset = 0;
    private int outputBufferOffset = 0;

    private DisplayFieldObject(DisplayFileObject fileObj, DisplayRecordObject recObj) {
        this.displayFileObject = fileObj;
        this.displayRecordObject = recObj;
    }

    /**
     * Maps a comparison keyword to a COMP_ code, ignoring case; null or an unrecognized string
     * returns 0.
     */
    private static int convertCompOperator(String opString) {
        int op = 0;
        if (opString == null) {
            // illegal opString
        }
        else if ("EQ".equalsIgnoreCase(opString)) {
            op = COMP_EQ;
        }
        else if ("NE".equalsIgnoreCase(opString)) {
            op = COMP_NE;
        }
        else if ("LT".equalsIgnoreCase(opString)) {
            op = COMP_LT;
        }
        else if ("NL".equalsIgnoreCase(opString)) {
            op = COMP_NL;
        }
        else if ("GT".equalsIgnoreCase(opString)) {
            op = COMP_GT;
        }
        else if ("NG".equalsIgnoreCase(opString)) {
            op = COMP_NG;
        }
        else if ("LE".equalsIgnoreCase(opString)) {
            op = COMP_LE;
        }
        else if ("GE".equalsIgnoreCase(opString)) {
            op = COMP_GE;
        }
            // illegal opString
        return op;
    }

    /** The value of the field's last one-parameter keyword of that index, or null when it has none. */
    private static String getKeywordValue(PropertyElementNode fieldElementNode, int keywordIndex) {
        String value = null;
        PropertyNodeList keywordElements = fieldElementNode.getElementsByTagName("keyword");
        for (int i = 0; keywordElements != null && i < keywordElements.getLength(); i++) {
            PropertyElementNode keywordElement = (PropertyElementNode) keywordElements.item(i);
            PropertyNodeList paramElements = keywordElement.getElementsByTagName("param");
            if (DDSStatement.getKeywordIndex(keywordElement.getAttribute("name")) == keywordIndex && paramElements.getLength() == 1) {
                value = ((PropertyElementNode) paramElements.item(0)).getAttribute("value");
            }
        }
        return value;
    }

    /**
     * Reads one field element into this object and returns false on the first attribute or keyword
     * it cannot accept; fields set before the failure stay set, but the factory discards the
     * object in that case.
     */
    private boolean initialize(PropertyElementNode fieldElementNode) {
        name = fieldElementNode.getAttribute("name");
        conditioning = fieldElementNode.getAttribute("conditions");
        String specificationString = fieldElementNode.getAttribute("specification");
        if (specificationString != null && specificationString.length() > 0) {
            this.specification = specificationString.charAt(0);
        }
        isReference = fieldElementNode.getBooleanAttribute("reference", false);
        // A leading '+' or '-' marks the value as relative; the sign is stripped and the remaining
        // number is stored as a non-negative magnitude, e.g. "+3" gives 3 with isLengthAbsolute
        // false.
        String lengthString = fieldElementNode.getAttribute("length");
        // A missing or blank attribute leaves length at -1, which triggers the default-length step
        // below; a non-numeric value fails the whole field.
        if (lengthString != null) {
            lengthString = lengthString.trim();
            if (lengthString.length() > 0) {
                char ch = lengthString.charAt(0);
                if (ch == '+' || ch == '-') {
                    lengthString = lengthString.substring(1);
                    isLengthAbsolute = false;
                }
                try {
                    length = Integer.parseInt(lengthString);
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        String datatypeString = fieldElementNode.getAttribute("datatype");
        if (datatypeString != null && datatypeString.length() > 0) {
            this.datatype = datatypeString.charAt(0);
        }
        String decimalPositionsString = fieldElementNode.getAttribute("decimalplaces");
        if (decimalPositionsString != null) {
            decimalPositionsString = decimalPositionsString.trim();
            if (decimalPositionsString.length() > 0) {
                char ch = decimalPositionsString.charAt(0);
                if (ch == '+' || ch == '-') {
                    decimalPositionsString = decimalPositionsString.substring(1);
                    isDecimalPositionsAbsolute = false;
                }
                try {
                    decimalPositions = Integer.parseInt(decimalPositionsString);
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        String usageString = fieldElementNode.getAttribute("usage");
        if (usageString != null && usageString.length() > 0) {
            this.usage = usageString.charAt(0);
        }
        String lineString = fieldElementNode.getAttribute("line");
        if (lineString != null) {
            lineString = lineString.trim();
            if (lineString.length() > 0) {
                char ch = lineString.charAt(0);
                if (ch == '+' || ch == '-') {
                    lineString = lineString.substring(1);
                    isLineAbsolute = false;
                }
                try {
                    location_y = Integer.parseInt(lineString);
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        String columnString = fieldElementNode.getAttribute("column");
        if (columnString != null) {
            columnString = columnString.trim();
            if (columnString.length() > 0) {
                char ch = columnString.charAt(0);
                if (ch == '+' || ch == '-') {
                    columnString = columnString.substring(1);
                    isColumnAbsolute = false;
                }
                try {
                    location_x = Integer.parseInt(columnString);
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        
    /*
        Calculate length if it is not set.
        For date fields, default the length based on the date format.
        Otherwise, set the length to the length of the DFT value.
        */
        if (getLength() < 0) {
            char datatype = getDatatype();
            if (datatype == 'L') { 
                // it's a date field
                String datfmt = getKeywordValue(fieldElementNode, DDSStatement.DATFMT);
                if (datfmt == null) {
                    // default date format
                    this.length = 10;
                }
                else if (datfmt.indexOf('M') >= 0) {
                    // format containing a month part
                    this.length = 8;
                }
                else if ("*JUL".equalsIgnoreCase(datfmt)) {
                   // Julian date format
                    this.length = 6;
                }
                else {
                    // default date format
                    this.length = 10;
                }
            }
            else {
                // Non-date fields take the length of the default constant, e.g. a default of "ABC"
                // gives length 3; with no default the length becomes 0, so it is never left at -1.
                String dft = getKeywordValue(fieldElementNode, DDSStatement.DFT);
                if (dft != null) {
                    this.length = dft.length();
                }
                else {
                    length = 0;
                }
            }
        }

    /*
        Look for response indicators.
        */
        List<Integer> list = getResponseIndicators();
        this.displayRecordObject.addResponseIndicators(list);

    /*
        Look for option indicators (conditioning).
        */
        int[] indicArray = DDSStatement.getConditioningAsIntTokens(this.getConditioningString());
        List<Integer> optionIndicators = DisplayFieldObject.getOptionIndicators(indicArray);
        this.displayRecordObject.addOptionIndicators(optionIndicators);


        PropertyNodeList keywordElements = fieldElementNode.getElementsByTagName("keyword");

        optionIndicators =  null;        

        if (keywordElements != null) {
            int len = keywordElements.getLength();
            for (int i=0; i<len; i++) {
                PropertyElementNode keywordElement = (PropertyElementNode) keywordElements.item(i);
                String keywordString = keywordElement.getAttribute("name");
                String conditions = keywordElement.getAttribute("conditions");

                ArrayList<String> params;
                PropertyNodeList paramElements = keywordElement.getElementsByTagName("param");
                int numParams = paramElements.getLength();
                params = new ArrayList<>();
                for (int j=0; j<numParams; j++) {
                    PropertyElementNode paramElement = (PropertyElementNode) paramElements.item(j);
                    // Parameter ids are 1-based and a missing or zero id is skipped; each value is
                    // inserted at id-1, so ids are expected to arrive in ascending order starting
                    // at 1.
                    int index = paramElement.getIntAttribute("id", 0);
                    if (index > 0) {
                        String param = paramElement.getAttribute("value");
                        params.add(index-1, param);
                    }
                }

                // use keywordString and params to store data
                int keywordIndex = DDSStatement.getKeywordIndex(keywordString);
                int[] condition = DDSStatement.getConditioningAsIntTokens(conditions);
                list = DisplayRecordObject.getOptionIndicators(condition);
                this.displayRecordObject.addOptionIndicators(list);

                // keyword indices as returned by DDSStatement.getKeywordIndex
                switch (keywordIndex) {
                    case DDSStatement.ALIAS:
                        if (numParams == 1) {
                            alias = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.BLANKS:
                        if (numParams == 1) {
                            // An unparsable indicator stays -1 and is still stored; only values 1
                            // through 99 are also registered as response indicators.
                            int respIndic = -1;
                            try {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            if (respIndic > 0 && respIndic < 100) {
                                addResponseIndicator(respIndic);
                            }

                            // The one-parameter form clears any text left by an earlier form of
                            // the same keyword.
                            blanks = respIndic;
                            blanksText = null;
                        }
                        else if (numParams == 2) {
                            int respIndic = -1;
                            try {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            if (respIndic > 0 && respIndic < 100) {
                                addResponseIndicator(respIndic);
                            }

                            blanks = respIndic;
                            blanksText = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.BLKFOLD:
                        if (numParams == 0) {
                            blankFold = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CHANGE:
                        if (numParams == 1) {
                            int respIndic = -1;
                            try {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            if (respIndic > 0 && respIndic < 100) {
                                addResponseIndicator(respIndic);
                            }

                            // changeSet makes getChange() and getChangeText() use these values
                            // instead of the record's, even when the indicator did not parse and
                            // change is -1.
                            this.changeSet = true;
                            this.change = respIndic;
                            this.changeText = null;
                        }
                        else if (numParams == 2) {
                            int respIndic = -1;
                            try {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            if (respIndic > 0 && respIndic < 100) {
                                addResponseIndicator(respIndic);
                            }

                            this.changeSet = true;
                            this.change = respIndic;
                            this.changeText = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CHCACCEL:
                        if (numParams == 2) {
                            // choiceNumber indexes 100-slot arrays, so only choice numbers 0
                            // through 99 can be stored.
                            int choiceNumber = -1;
                            try {
                                choiceNumber = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            choiceAcceleratorText[choiceNumber] = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CHCCTL:
                        if (numParams == 2) {
                            int choiceNumber = -1;
                            try {
                                choiceNumber = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            // The two-parameter form clears the message id and file so an earlier
                            // four-parameter setting does not carry over.
                            this.choiceControlField[choiceNumber] = params.get(1);
                            this.choiceControlMsgID[choiceNumber] = null;
                            this.choiceControlMessageFile[choiceNumber] = null;
                        }
                        else if (numParams == 4) {
                            int choiceNumber = -1;
                            try {
                                choiceNumber = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            this.choiceControlField[choiceNumber] = params.get(1);
                            this.choiceControlMsgID[choiceNumber] = params.get(2);
                            this.choiceControlMessageFile[choiceNumber] = params.get(3);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CHKMSGID:
                        if (numParams == 2) {
                            this.checkMessageID = params.get(0);
                            this.checkMessageIDMsgFile = params.get(1);
                            this.checkMessageIDMsgDataField = null;
                        }
                        else if (numParams == 3) {
                            this.checkMessageID = params.get(0);
                            this.checkMessageIDMsgFile = params.get(1);
                            this.checkMessageIDMsgDataField = params.get(2);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CHRID:
                        if (numParams == 0) {
                            this.translateOnMismatchedCharacterID = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CMP:
                    // Both keyword indices share one handler: an operator followed by a compare
                    // value.
                    case DDSStatement.COMP:
                        if (numParams == 2) {
                            // An unknown or null operator converts to 0, which matches none of the
                            // COMP_ constants.
                            int comp = DisplayFieldObject.convertCompOperator(params.get(0));
                            this.compareOp = comp;
                            this.compareValue = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CNTFLD:
                        if (numParams == 1) {
                            int width = -1;
                            try {
                                width = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            this.continuedEntryField = width;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.DATE:
                        if (numParams == 0) {
                            dateKeywordSet = true;
                            // With no parameters the date keyword behaves as the job date with a
                            // 6-digit year.
                            dateIsJob = true; // effectively *JOB
                            dateIs4Digits = false; // 6-digit date
                        }
                        else if (numParams == 1) {
                            String firstParam = params.get(0);
                            if ("*Y".equalsIgnoreCase(firstParam)) {
                                dateKeywordSet = true;
                                dateIsJob = true;
                                dateIs4Digits = false;
                            }
                            else if ("*YY".equalsIgnoreCase(firstParam)) {
                                dateKeywordSet = true;
                                dateIsJob = true;
                                dateIs4Digits = true;
                            }
                            else if ("*SYS".equalsIgnoreCase(firstParam)) {
                                dateKeywordSet = true;
                                dateIsJob = false;
                                dateIs4Digits = false;
                            }
                            else {
                                // Any first parameter other than "*Y", "*YY" or "*SYS" is treated
                                // the same as "*Y".
                                dateKeywordSet = true;
                                dateIsJob = true;
                                dateIs4Digits = false;
                            }
                        }
                        else if (numParams == 2) {
                            String firstParam = params.get(0);
                            String secondParam = params.get(1);
                            // With two parameters only "*SYS" in the first selects the system date
                            // and only "*YY" in the second selects 4 digits; anything else keeps
                            // the job date and 6 digits.
                            boolean isJob = true;
                            if ("*SYS".equalsIgnoreCase(firstParam)) {
                                isJob = false;
                            }
                            boolean is4digitDate = false;
                            if ("*YY".equalsIgnoreCase(secondParam)) {
                                is4digitDate = true;
                            }
                            dateKeywordSet = true;
                            dateIsJob = isJob;
                            dateIs4Digits = is4digitDate;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.DATFMT:
                        if (numParams == 1) {
                            dateFormat = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.DATSEP:
                        if (numParams == 1) {
                            this.dateSeparator = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.DFT:
                        if (numParams == 1) {
                            defaultConstantValue = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.CHGINPDFT:
                        {
                            // Zero parameters are accepted and store an empty array, which still
                            // marks the field-level setting as present and overrides the record's
                            // defaults.
                            String[] p = null;
                            if (numParams >= 0) {
                                p = new String[numParams];
                                if (numParams > 0) {
                                    params.toArray(p);
                                }
                            }
                            changeInputDefaultsSet = true;
                            changeInputDefaults = p;
                        }
                        break;
                    case DDSStatement.DLTCHK:
                        if (numParams == 0) {
                            deleteReferenceCheckKeywords = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.DLTEDT:
                        if (numParams == 0) {
                            deleteReferenceEditKeywords = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.EDTCDE:
                        if (numParams == 1) {
                            editCode = params.get(0);
                            editCodeOption = null;
                        }
                        else if (numParams == 2) {
                            editCode = params.get(0);
                            editCodeOption = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.EDTMSK:
                        if (numParams == 1) {
                            editMask = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.EDTWRD:
                        if (numParams == 1) {
                            editWord = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.FLDCSRPRG:
                        if (numParams == 1) {
                            cursorProgressionField = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.FLTFIXDEC:
                        if (numParams == 0) {
                            floatingPointToFixedDecimal = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.FLTPCN:
                        if (numParams == 1) {
                            String firstParam = params.get(0);
                            // Any parameter other than "*SINGLE" selects double precision.
                            boolean isDoublePrecision = true;
                            if ("*SINGLE".equalsIgnoreCase(firstParam)) {
                                isDoublePrecision = false;
                            }
                            floatingPointIsDoublePrecision = isDoublePrecision;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.HLPARA:
                        if (numParams > 0) {
                            String[] options = new String[numParams];
                            params.toArray(options);
                            helpArea = options;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.HLPID:
                        if (numParams == 1) {
                            int helpID = -1;
                            try {
                                helpID = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            this.helpID = helpID;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.HTML:
                        if (numParams == 1) {
                            html = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.INDTXT:
                        if (numParams == 2) {
                            int respIndic = -1;
                            try {
                                respIndic = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            if (respIndic > 0 && respIndic < 100) {
                                addResponseIndicator(respIndic);
                            }

                            // The indicator indexes 100-slot arrays; an out-of-range value,
                            // including -1 from a failed parse, is caught and the text is dropped
                            // without failing the field.
                            try {
                                descriptiveTextSet[respIndic] = true;
                                descriptiveText[respIndic] = params.get(1);
                            }
                            catch (Exception ex) {
                            }
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.MAPVAL:
                        if (numParams > 0) {
                            String[] values = new String[numParams];
                            params.toArray(values);
                            mapValues = values;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.MLTCHCFLD:
                        if (numParams == 0) {
                            // Zero parameters clear the list instead of rejecting the keyword; the
                            // same pattern is used for push buttons and single choice selection.
                            multipleChoiceField = null;
                        }
                        else {
                            String[] options = new String[numParams];
                            params.toArray(options);
                            multipleChoiceField = options;
                        }
                        break;
                    case DDSStatement.NOCCSID:
                        if (numParams == 0) {
                            // allow it
                            noCCSID = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.PSHBTNFLD:
                        if (numParams == 0) {
                            pushButtonField = null;
                        }
                        else {
                            String[] options = new String[numParams];
                            params.toArray(options);
                            pushButtonField = options;
                        }
                        break;
                    case DDSStatement.RANGE:
                        if (numParams == 2) {
                            rangeLo = params.get(0);
                            rangeHi = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLCHCCTL:
                        if (numParams == 0) {
                            // Zero parameters clear both the control and message file; one
                            // parameter clears only the message file.
                            subfileChoiceControl = null;
                            subfileChoiceControlMessageFile = null;
                        }
                        else if (numParams == 1) {
                            subfileChoiceControl = params.get(0);
                            subfileChoiceControlMessageFile = null;
                        }
                        else if (numParams == 2) {
                            subfileChoiceControl = params.get(0);
                            subfileChoiceControlMessageFile = params.get(1);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLCSRPRG:
                        if (numParams == 0) {
                            subfileCursorProgression = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLMSGKEY:
                        if (numParams == 0) {
                            subfileMessageKey = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLPGMQ:
                        if (numParams == 0) {
                            // Zero parameters default the queue value to 10.
                            subfileProgramMessageQueue = 10;
                        }
                        else if (numParams == 1) {
                            int num = -1;
                            try {
                                num = Integer.parseInt(params.get(0));
                            }
                            catch (Exception ex) {
                            }
                            subfileProgramMessageQueue = num;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLRCDNBR:
                        if (numParams == 0) {
                            this.isSubfileRecordNumberField = true;
                            this.subfileRecordNumberIsCursor = false;
                            this.subfileRecordNumberIsTop = false;
                        }
                        else if (numParams == 1) {
                            // One parameter sets *TOP when it is "*TOP" and the cursor form
                            // otherwise; two parameters set both flags.
                            String firstParam = params.get(0);
                            if ("*TOP".equalsIgnoreCase(firstParam)) {
                                this.isSubfileRecordNumberField = true;
                                this.subfileRecordNumberIsCursor = false;
                                this.subfileRecordNumberIsTop = true;
                            }
                            else {
                                this.isSubfileRecordNumberField = true;
                                this.subfileRecordNumberIsCursor = true;
                                this.subfileRecordNumberIsTop = false;
                            }
                        }
                        else if (numParams == 2) {
                            this.isSubfileRecordNumberField = true;
                            this.subfileRecordNumberIsCursor = true;
                            this.subfileRecordNumberIsTop = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLROLVAL:
                        if (numParams == 0) {
                            this.subfileRollValue = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SFLSCROLL:
                        if (numParams == 0) {
                            subfileScroll = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.SNGCHCFLD:
                        if (numParams == 0) {
                            singleChoiceSelectionField = null;
                        }
                        else {
                            String[] options = new String[numParams];
                            params.toArray(options);
                            singleChoiceSelectionField = options;
                        }
                        break;
                    case DDSStatement.SYSNAME:
                        if (numParams == 0) {
                            systemName = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.TEXT:
                        if (numParams == 1) {
                            textDescriptionSet = true;
                            textDescription = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.TIME:
                        if (numParams == 0) {
                            time = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.TIMFMT:
                        if (numParams == 1) {
                            this.timeFormat = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.TIMSEP:
                        if (numParams == 1) {
                            this.timeSeparator = params.get(0);
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.USER:
                        if (numParams == 0) {
                            user = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.VALNUM:
                        if (numParams == 0) {
                            this.setValidateNumeric = true;
                            this.validateNumeric = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.VALUES:
                        if (numParams > 0) {
                            String[] values = new String[numParams];
                            params.toArray(values);
                            this.values = values;
                        }
                        else {
                            return false;
                        }
                        break;
                    case DDSStatement.WRDWRAP:
                        if (numParams == 0) {
                            this.setWordWrap = true;
                            this.wordWrap = true;
                        }
                        else {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return true;
    }

    String getConditioningString() {
        return conditioning;
    }

    char getSpecification() {
        return specification;
    }

    String getName() {
        return name;
    }

    boolean isReference() {
        return isReference;
    }

    boolean isLengthAbsolute() {
        return isLengthAbsolute;
    }

    int getLength() {
        return length;
    }

    char getDatatype() {
        return datatype;
    }

    boolean isDecimalPositionsAbsolute() {
        return isDecimalPositionsAbsolute;
    }

    int getDecimalPositions() {
        return decimalPositions;
    }

    char getUsage() {
        return usage;
    }

    boolean isLineAbsolute() {
        return isLineAbsolute;
    }

    int getLine() {
        return location_y;
    }

    boolean isColumnAbsolute() {
        return isColumnAbsolute;
    }

    int getColumn() {
        return location_x;
    }

    boolean isPositionAbsolute() { // alias for isColumnAbsolute()
        return isColumnAbsolute();
    }

    int getPosition() { // alias for getColumn()
        return getColumn();
    }

    /**
     * Usage codes 'I', 'B' and 'H' accept input; any other code, including the default blank, is
     * output only.
     */
    boolean isInputCapable() {
        return (usage == 'I' || usage == 'B' || usage == 'H');
    }

    String getAlias() {
        return alias;
    }

    int getBlanks() {
        return blanks;
    }

    String getBlanksText() {
        return blanksText;
    }

    boolean getBlankFold() {
        return blankFold;
    }

    /**
     * choiceNumber must be 0 through 99 or the array access throws.
     */
    String getChoiceAcceleratorText(int choiceNumber) {
        return choiceAcceleratorText[choiceNumber];
    }

    ConditionedProperty[] getChoiceAttributesWhenAvailable(boolean[] indicators, String displayMode) {
        return getConditionedProperties("CHCAVAIL", indicators, displayMode, null, null, this);
    }

    String getChoiceControl(int choiceNumber) {
        return choiceControlField[choiceNumber];
    }

    String getChoiceControlMsgID(int choiceNumber) {
        return choiceControlMsgID[choiceNumber];
    }

    String getChoiceControlMessageFile(int choiceNumber) {
        return choiceControlMessageFile[choiceNumber];
    }

    ConditionedProperty[] getChoiceAttributesWhenSelected(boolean[] indicators, String displayMode) {
        return getConditionedProperties("CHCSLT", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getChoiceAttributesWhenUnavailable(boolean[] indicators, String displayMode) {
        return getConditionedProperties("CHCUNAVAIL", indicators, displayMode, null, null, this);
    }

    String getCheckMessageID() {
        return checkMessageID;
    }

    String getCheckMessageIDMsgFile() {
        return checkMessageIDMsgFile;
    }

    String getCheckMessageIDMsgDataField() {
        return checkMessageIDMsgDataField;
    }

    ConditionedProperty[] getSelectionFieldChoice(boolean[] indicators, String displayMode) {
        return getConditionedProperties("CHOICE", indicators, displayMode, null, null, this);
    }

    boolean getTranslateOnMismatchedCharacterID() {
        return translateOnMismatchedCharacterID;
    }

    int getCompareOp() {
        return compareOp;
    }

    String getCompareValue() {
        return compareValue;
    }

    int getContinuedEntryField() {
        return continuedEntryField;
    }

    ConditionedProperty[] getFieldColor(boolean[] indicators, String displayMode) {
        return getConditionedProperties("COLOR", indicators, displayMode, null, null, this);
    }

    boolean getDateKeywordSet() {
        return dateKeywordSet;
    }

    boolean getDateIsJob() {
        return dateIsJob;
    }

    boolean getDateIs4Digits() {
        return dateIs4Digits;
    }

    String getDateFormat() {
        return dateFormat;
    }

    String getDateSeparator() {
        return dateSeparator;
    }

    String getDefault() {
        return defaultConstantValue;
    }

    ConditionedProperty[] getInitialDefaultValue(boolean[] indicators, String displayMode) {
        return getConditionedProperties("DFTVAL", indicators, displayMode, null, null, this);
    }

    boolean getDeleteReferenceCheckKeywords() {
        return deleteReferenceCheckKeywords;
    }

    boolean getDeleteReferenceEditKeywords() {
        return deleteReferenceEditKeywords;
    }

    ConditionedProperty[] getDisplayAttributes(boolean[] indicators, String displayMode) {
        return getConditionedProperties("DSPATR", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getActivateDupKey(boolean[] indicators, String displayMode) {
        return getConditionedProperties("DUP", indicators, displayMode, null, null, this);
    }

    String getEditCode() {
        return editCode;
    }

    String getEditCodeOption() {
        return editCodeOption;
    }

    String getEditMask() {
        return editMask;
    }

    String getEditWord() {
        return editWord;
    }

    ConditionedProperty[] getErrorMessage(boolean[] indicators, String displayMode) {
        return getConditionedProperties("ERRMSG", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getErrorMessageID(boolean[] indicators, String displayMode) {
        return getConditionedProperties("ERRMSGID", indicators, displayMode, null, null, this);
    }

    String getCursorProgressionField() {
        return cursorProgressionField;
    }

    boolean getFloatingPointToFixedDecimal() {
        return floatingPointToFixedDecimal;
    }

    boolean getFloatingPointIsDoublePrecision() {
        return floatingPointIsDoublePrecision;
    }

    int getHelpID() {
        return helpID;
    }

    String getHTML() {
        return html;
    }

    String[] getMapValues() {
        return mapValues;
    }

    String[] getMultipleChoiceField() {
        return multipleChoiceField;
    }

    ConditionedProperty[] getMenuBarChoice(boolean[] indicators, String displayMode) {
        return getConditionedProperties("MNUBARCHC", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getMenuBarSeparator(boolean[] indicators, String displayMode) {
        return getConditionedProperties("MNUBARSEP", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getMessageConstant(boolean[] indicators, String displayMode) {
        return getConditionedProperties("MSGCON", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getMessageID(boolean[] indicators, String displayMode) {
        return getConditionedProperties("MSGID", indicators, displayMode, null, null, this);
    }

    boolean getNoCCSID() {
        return noCCSID;
    }

    ConditionedProperty[] getPushButtonFieldChoice(boolean[] indicators, String displayMode) {
        return getConditionedProperties("PSHBTNCHC", indicators, displayMode, null, null, this);
    }

    String[] getPushButtonField() {
        return pushButtonField;
    }

    String getRangeLowValue() {
        return rangeLo;
    }

    String getRangeHighValue() {
        return rangeHi;
    }

    String getSubfileChoiceControl() {
        return subfileChoiceControl;
    }

    String getSubfileChoiceControlMessageFile() {
        return subfileChoiceControlMessageFile;
    }

    boolean getSubfileCursorProgression() {
        return subfileCursorProgression;
    }

    boolean getSubfileMessageKey() {
        return subfileMessageKey;
    }

    int getSubfileProgramMessageQueue() {
        return subfileProgramMessageQueue;
    }

    boolean getIsSubfileRecordNumberField() {
        return isSubfileRecordNumberField;
    }

    boolean getSubfileRecordNumberIsCursor() {
        return subfileRecordNumberIsCursor;
    }

    boolean getSubfileRecordNumberIsTop() {
        return subfileRecordNumberIsTop;
    }

    boolean getSubfileRollValue() {
        return subfileRollValue;
    }

    boolean getSubfileScroll() {
        return subfileScroll;
    }

    String[] getSingleChoiceSelectionField() {
        return singleChoiceSelectionField;
    }

    boolean getSystemName() {
        return systemName;
    }

    boolean getTime() {
        return time;
    }

    String getTimeFormat() {
        return timeFormat;
    }

    String getTimeSeparator() {
        return timeSeparator;
    }

    boolean getUser() {
        return user;
    }

    String[] getValues() {
        return values;
    }

    String[] getHelpArea() {
        return helpArea;
    }

    ConditionedProperty[] getHelpBoundary(boolean[] indicators, String displayMode) {
        return getConditionedProperties("HLPBDY", indicators, displayMode, null, null, this);
    }

    ConditionedProperty[] getHelpExcluded(boolean[] indicators, String displayMode) {
        return getConditionedProperties("HLPEXCLD", indicators, displayMode, null, null, this);
    }

    /**
     * Passes the file object so a file-level setting can apply when the field has none; help
     * records do the same.
     */
    ConditionedProperty[] getHelpDocument(boolean[] indicators, String displayMode) {
        // check displayFile element for a default HLPDOC if we don't have one at the field level.
        return getConditionedProperties("HLPDOC", indicators, displayMode, this.displayFileObject, null, this);
    }

    ConditionedProperty[] getHelpRecord(boolean[] indicators, String displayMode) {
        return getConditionedProperties("HLPRCD", indicators, displayMode, this.displayFileObject, null, this);
    }

    /**
     * Passes both file and record so a field without the keyword can fall back through the record
     * to the file.
     */
    ConditionedProperty[] getCheckValidation(boolean[] indicators, String displayMode) {
        return getConditionedProperties("CHECK", indicators, displayMode, this.displayFileObject, this.displayRecordObject, this);
    }

    /**
     * A field-level setting wins, even an empty array; without one the record's defaults are
     * returned.
     */
    String[] getChangeInputDefaults() {
        // data may come from the record.
        // defaults may be overridden on a per-field basis.
        if (changeInputDefaultsSet) {
            return changeInputDefaults;
        }
        else {
            return this.displayRecordObject.getChangeInputDefaults();
        }
    }

    ConditionedProperty[] getEntryFieldAttributes(boolean[] indicators, String displayMode) {
        return getConditionedProperties("ENTFLDATR", indicators, displayMode, this.displayFileObject, this.displayRecordObject, this);
    }

    /**
     * Field text is used only for indicators set on this field; otherwise the record's is used,
     * and an out-of-range indicator returns null.
     */
    String getDescriptiveTextForIndicator(int responseIndicator) {
        try {
            if (descriptiveTextSet[responseIndicator]) {
                return this.descriptiveText[responseIndicator];
            }
            else {
                // data may come from the record.
                return this.displayRecordObject.getDescriptiveTextForIndicator(responseIndicator);
            }
        }
        catch (Exception ex) {
            return null;
        }
    }

    boolean getValidateNumeric() {
        // data may come from the record.
        // may be overridden on a per-field basis.
        if (setValidateNumeric) {
            return this.validateNumeric;
        }
        else {
            return this.displayRecordObject.getValidateNumeric();
        }
    }

    boolean getWordWrap() {
        // data may come from the record.
        // may be overridden on a per-field basis.
        if (setWordWrap) {
            return this.wordWrap;
        }
        else {
            return this.displayRecordObject.getWordWrap();
        }
    }

    /**
     * A field-level change setting replaces the record's for both the indicator and its text
     * together.
     */
    int getChange() {
        // data may come from the record.
        // overridden on a per-field basis.
        if (changeSet) {
            return this.change;
        }
        else {
            return this.displayRecordObject.getChange();
        }
    }

    String getChangeText() {
        // data may come from the record.
        // overridden on a per-field basis.
        if (changeSet) {
            return this.changeText;
        }
        else {
            return this.displayRecordObject.getChangeText();
        }
    }

    /**
     * These conditioned lookups pass the record but not the file, so the fallback stops at the
     * record level.
     */
    ConditionedProperty[] getOverrideAttribute(boolean[] indicators, String displayMode) {
        return getConditionedProperties("OVRATR", indicators, displayMode, null, this.displayRecordObject, this);
    }

    ConditionedProperty[] getOverrideData(boolean[] indicators, String displayMode) {
        return getConditionedProperties("OVRDTA", indicators, displayMode, null, this.displayRecordObject, this);
    }

    ConditionedProperty[] getPutRetain(boolean[] indicators, String displayMode) {
        return getConditionedProperties("PUTRETAIN", indicators, displayMode, null, this.displayRecordObject, this);
    }

    /**
     * Falls back to the record's text only when this field had no text description keyword.
     */
    String getTextDescription() {
        if (textDescriptionSet) {
            return this.textDescription;
        }
        else {
            return this.displayRecordObject.getTextDescription();
        }
    }

    void setInputBufferOffset(int offset) {
        inputBufferOffset = offset;
    }

    int getInputBufferOffset() {
        return inputBufferOffset;
    }

    void setOutputBufferOffset(int offset) {
        outputBufferOffset = offset;
    }

    int getOutputBufferOffset() {
        return outputBufferOffset;
    }

    /**
     * Factory for field objects; returns null when initialize rejects the field element, so
     * callers must check for null before use.
     */
    static final DisplayFieldObject createDisplayFieldObject(
            DisplayFileObject displayFileObject,
            DisplayRecordObject displayRecordObject,
            PropertyElementNode fieldElementNode) {
        DisplayFieldObject object = new DisplayFieldObject(displayFileObject, displayRecordObject);
        if (!object.initialize(fieldElementNode)) {
            return null;
        }
        return object;
    }

}
