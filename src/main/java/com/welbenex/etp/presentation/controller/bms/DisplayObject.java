/*
 * Turns the keyword values of map and field definitions into int flags, codes, int arrays and
 * strings, and holds the constant tables those results are built from. List-valued getters pass
 * their input to getParamsAsList, which splits a parenthesised, comma-separated value into trimmed
 * entries. They then walk the entries and OR in the flag of each keyword they know. Single-value
 * getters compare the whole string with a fixed set of keywords and fall back to a default,
 * usually when the input is null or unmatched. Only getPS decodes X'..' literals, through
 * convertFromHexIfNecessary and fromHexString. The class holds only static constants and no
 * instance state, so its getters can be called in any order.
 */
package com.welbenex.etp.presentation.controller.bms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class DisplayObject {

    // ATTRB (Attribution Byte)
    public static final int ATTRB_CHAR_MASK = 0x3f;
    /**
     * Covers bits 0x08 and 0x04, so it spans BRT and DET together; DRK below is exactly this mask.
     */
    public static final int ATTRB_INTEN_MASK = 0x0c;
    public static final int ATTRB_NORM       = 0x00;
    /**
     * UNPROT and NORM are both zero, so OR-ing them into an attribute byte sets no bit and cannot
     * clear PROT or ASKIP set by another keyword.
     */
    public static final int ATTRB_UNPROT     = ATTRB_NORM;
    public static final int ATTRB_MDT        = 0x01;
    /**
     * FSET and MDT share bit 0x01, so either name yields the same flag.
     */
    public static final int ATTRB_FSET       = ATTRB_MDT;
    public static final int ATTRB_IC         = 0x02;
    public static final int ATTRB_DET        = 0x04;
    public static final int ATTRB_BRT        = 0x08;
    public static final int ATTRB_DRK        = 0x0c;
    public static final int ATTRB_NUM        = 0x10;
    /**
     * ASKIP is 0x30, the PROT bit 0x20 plus the NUM bit 0x10, so (PROT,NUM) gives the same value
     * as ASKIP.
     */
    public static final int ATTRB_ASKIP      = 0x30;
    public static final int ATTRB_PROT       = 0x20;

    /**
     * Lies outside ATTRB_CHAR_MASK (0x3f), so it stays apart from the six attribute bits that
     * getATTRB builds.
     */
    public static final int ATTRB_ERASURE    = 0x80;

    // COLOR
    public static final int COLOR_NEUTRAL1    = 0xf0;
    public static final int COLOR_BLUE        = 0xf1;
    public static final int COLOR_RED         = 0xf2;
    public static final int COLOR_PINK        = 0xf3;
    public static final int COLOR_GREEN       = 0xf4;
    public static final int COLOR_TURQUOISE   = 0xf5;
    public static final int COLOR_YELLOW      = 0xf6;
    public static final int COLOR_NEUTRAL2    = 0xf7;
    public static final int COLOR_BLACK       = 0xf8;
    public static final int COLOR_DEEP_BLUE   = 0xf9;
    public static final int COLOR_ORANGE      = 0xfa;
    public static final int COLOR_PURPLE      = 0xfb;
    public static final int COLOR_PALE_GREEN  = 0xfc;
    public static final int COLOR_PALE_TURQUOISE = 0xfd;
    public static final int COLOR_GREY        = 0xfe;
    public static final int COLOR_WHITE       = 0xff;
    /**
     * getCOLOR maps the keyword DEFAULT to this value, 0xff.
     */
    public static final int COLOR_DEFAULT     = COLOR_WHITE;

    // COLUMN
    public static final int COLUMN_NEXT = -1;
    public static final int COLUMN_SAME = -2;

    /**
     * The four length codes share the two low bits 0x03 and are alternatives, not separate flags;
     * the flags below start at 0x04 so they do not overlap them.
     */
    public static final int CTRL_LENGTH_HONEOM = 0x00; // two bits
    public static final int CTRL_LENGTH_L40    = 0x01; // two bits
    public static final int CTRL_LENGTH_L64    = 0x02; // two bits
    public static final int CTRL_LENGTH_L80    = 0x03; // two bits

    public static final int CTRL_PRINT  = 0x04;
    public static final int CTRL_FREEKB = 0x08;
    public static final int CTRL_ALARM  = 0x10;
    public static final int CTRL_FRESET = 0x20;



    /**
     * getDATA returns one of these two codes and uses FIELD as the default.
     */
    public static final int DATA_FIELD  = 0x00;
    public static final int DATA_BLOCK  = 0x01;




    /**
     * Each ATTS value is a single bit, so getATTS can OR any mix of keywords into one int without
     * loss.
     */
    public static final int ATTS_HILIGHT    = 0x01;
    public static final int ATTS_COLOR_FG   = 0x02;
    public static final int ATTS_PS         = 0x04;
    public static final int ATTS_SOSI       = 0x08;
    public static final int ATTS_COLOR_BG   = 0x10;
    public static final int ATTS_TRANSP     = 0x20;
    public static final int ATTS_VALIDN     = 0x40;
    public static final int ATTS_OUTLINE    = 0x80;

    /**
     * getATTS sets this for the keyword COLOR, so the plain COLOR keyword yields the foreground
     * bit 0x02.
     */
    public static final int ATTS_COLOR      = ATTS_COLOR_FG;

    // DSECT
    public static final int DSECT_ADS           = 0x00;
    public static final int DSECT_ADSL          = 0x01;



    // EXTATT
    public static final int EXTATT_NO           = 0x00;
    public static final int EXTATT_MAPONLY      = 0x01;
    public static final int EXTATT_YES          = 0x02;



    // FOLD
    public static final int FOLD_LOWER          = 0x00;
    public static final int FOLD_UPPER          = 0x01;



    // HILIGHT
    public static final int HILIGHT_BLINK       = 0xf1; // blink character
    public static final int HILIGHT_REVERSE     = 0xf2; // reverse video character
    public static final int HILIGHT_UNDERLINE   = 0xf4; // underline character
    public static final int HILIGHT_OFF         = 0x00;



    // JUSTIFY
    public static final int JUSTIFY_LEFT   = 0x00;
    public static final int JUSTIFY_RIGHT  = 0x01;
    public static final int JUSTIFY_BOTTOM = 0x02;
    public static final int JUSTIFY_FIRST  = 0x04;
    public static final int JUSTIFY_LAST   = 0x08;
    public static final int JUSTIFY_ZERO   = 0x10;



    // LANG
    public static final int LANG_ASM          = 0x00;
    public static final int LANG_COBOL        = 0x01;
    public static final int LANG_COBOL2       = 0x02;
    public static final int LANG_PLI          = 0x03;
    public static final int LANG_C            = 0x04;



    // LINE
    public static final int LINE_NEXT = -1;
    public static final int LINE_SAME = -2;



    // MODE
    public static final int MODE_OUT           = 0x00;
    public static final int MODE_IN            = 0x01;
    public static final int MODE_INOUT         = 0x02;



    // OUTLINE
     public static final int OUTLINE_UNDER = 0x01;
     public static final int OUTLINE_RIGHT = 0x02;
     public static final int OUTLINE_OVER  = 0x04;
     public static final int OUTLINE_LEFT  = 0x08;
     /**
      * BOX is the union of the four side bits above, 0x01|0x02|0x04|0x08.
      */
     public static final int OUTLINE_BOX   = 0x0f;



    // PS
     public static final int PS_BASE = 0xffffffff;



    // TERM
     public static final int TERM_3270           = 0x00;
     public static final int TERM_CRLP           = 0x01;
     public static final int TERM_TAPE           = 0x02;
     public static final int TERM_DISK           = 0x03;
     public static final int TERM_TWX            = 0x04;
     public static final int TERM_1050           = 0x05;
     public static final int TERM_2740           = 0x06;
     public static final int TERM_2741           = 0x07;
     public static final int TERM_2770           = 0x08;
     public static final int TERM_2780           = 0x09;
     public static final int TERM_3780           = 0x0a;
     public static final int TERM_3270_1         = 0x0b;
     public static final int TERM_3270_2         = 0x0c;
     /**
      * One code stands for several keyword spellings; getTERM maps each listed name to it.
      */
     public static final int TERM_INTLU          = 0x0d; // INTLU/3767/3770I/SCS
     public static final int TERM_2980           = 0x0e;
     public static final int TERM_2980_4         = 0x0f;
     public static final int TERM_3601           = 0x10;
     public static final int TERM_3653           = 0x11;
     public static final int TERM_3650UP         = 0x12;
     public static final int TERM_3650_3270      = 0x13;
     public static final int TERM_BCHLU_3770B    = 0x14; // BCHLU/3770B
     /**
      * 0xff lies far above the other TERM codes, which run from 0x00 to 0x14.
      */
     public static final int TERM_ALL            = 0xff;



    // TRANSP
    public static final int TRANSP_OR           = 0xf1;
    public static final int TRANSP_XOR          = 0xf2;
    public static final int TRANSP_OPAQUE       = 0xff;



    // TYPE
     public static final int TYPE_DSECT         = 0x01;
     public static final int TYPE_MAP           = 0x02;
     public static final int TYPE_FINAL         = 0x03;



    // VALIDN
     public static final int VALIDN_TRIGGER     = 0x01;
     public static final int VALIDN_MUSTENTER   = 0x02;
     public static final int VALIDN_MUSTFILL    = 0x04;
     public static final int VALIDN_USEREXIT    = 0x08;



    /*
    AID - Attention IDentifier
    */
    public static final char AID_ENTER          = 0x7d; // '
    /**
     * Each AID is kept as a char holding one value from 0x00 to 0xff.
     */
    public static final char AID_PF1            = 0xf1;
    public static final char AID_PF2            = 0xf2;
    public static final char AID_PF3            = 0xf3;
    public static final char AID_PF4            = 0xf4;
    public static final char AID_PF5            = 0xf5;
    public static final char AID_PF6            = 0xf6;
    public static final char AID_PF7            = 0xf7;
    public static final char AID_PF8            = 0xf8;
    public static final char AID_PF9            = 0xf9;
    public static final char AID_PF10           = 0x7a; // :
    public static final char AID_PF11           = 0x7b; // #
    public static final char AID_PF12           = 0x7c; // @
    public static final char AID_PF13           = 0xc1;
    public static final char AID_PF14           = 0xc2;
    public static final char AID_PF15           = 0xc3;
    public static final char AID_PF16           = 0xc4;
    public static final char AID_PF17           = 0xc5;
    public static final char AID_PF18           = 0xc6;
    public static final char AID_PF19           = 0xc7;
    public static final char AID_PF20           = 0xc8;
    public static final char AID_PF21           = 0xc9;
    public static final char AID_PF22           = 0x4a; // [
    public static final char AID_PF23           = 0x4b; // .
    public static final char AID_PF24           = 0x4c; // <
    public static final char AID_CLEAR          = 0x6d; // _
    public static final char AID_PA1            = 0x6c; // %
    public static final char AID_PA2            = 0x6e; // >
    public static final char AID_PA3            = 0x6b; // ,
    public static final char AID_NULL           = 0x00;

    // pseudo AID
    public static final char AID_CLRP           = (char)0x6a;
    public static final char AID_PEN            = 0x7e; // ~
    public static final char AID_OPID          = (char)0xe6;
    public static final char AID_MSRE          = (char)0xe7;
    public static final char AID_STRF          = (char)0x88;
    public static final char AID_TRIG          = 0x7f;





    // An internal method to generate the actual byte from two hex characters


    private static final String HEX_CODES = "0123456789ABCDEF";


    /**
     * Each output char holds one byte taken from two hex digits, high digit first; for example
     * "4142" becomes two chars with codes 0x41 and 0x42. Returns null for null input and an empty
     * string for empty input.
     */
    protected String fromHexString (String string) {

        if (string == null)
            return null;

        int length = string.length();

        // Pads an odd-length string on the left so every digit has a partner; "ABC" is read as
        // "0ABC", giving codes 0x0A and 0xBC.
        if (length % 2 != 0)
           string = "0"+string;

        string = string.toUpperCase();

        StringBuffer newString = new StringBuffer();

        // each output character consumes two hex digits
        for (int index=0,j=0;j<string.length()/2;j++) {
            // index moves two places per pass while j counts output chars, so j < length/2 stops
            // exactly after the last pair.
            char x = (char)((HEX_CODES.indexOf(string.charAt(index++)) << 4) | HEX_CODES.indexOf(string.charAt(index++)));
            newString.append(x);
        }

        return newString.toString();
    }

    /**
     * Extracts the text between X' (or x') and the last quote and hex-decodes it; any other input
     * comes back unchanged. For "X'C1'" the start is 0+2=2, the last quote is at 4, so "C1" is
     * decoded to one char with code 0xC1.
     */
    private String convertFromHexIfNecessary(String param) {
        if (param == null) {
            return null;
        }
        
        int startIndex = param.indexOf("X'");
        if (startIndex < 0) {
            // The upper-case prefix is tried first, so a value holding both uses the upper-case
            // one.
            startIndex = param.indexOf("x'");
        }
        if (startIndex >= 0) {
            startIndex = startIndex + 2;
            int endIndex = param.lastIndexOf('\'');
            // Needs at least one char between the quote and the last quote; "X''" fails this test
            // and is returned as is.
            if (endIndex > startIndex) {
                param = param.substring(startIndex,endIndex);
                param = fromHexString(param);
            }
        }
        return param;
    }
    
    /**
     * Splits "(A, B ,C)" into ["A","B","C"]. A value without '(' or without ')' becomes a
     * one-entry list holding the whole string, so "BRT" gives ["BRT"]. The result is null only for
     * null input.
     */
    private List<String> getParamsAsList(String params) {
        if (params == null) {
            return null;
        }
        int startIndex = params.indexOf('(');
        if (startIndex < 0) {
            List<String> list = new ArrayList<String>();
            list.add(params);
            return list;
        }
        int endIndex = params.lastIndexOf(')');
        if (endIndex < 0) {
            List<String> list = new ArrayList<String>();
            list.add(params);
            return list;
        }
        // Takes the text between the first '(' and the last ')', so nested parentheses stay inside
        // an entry.
        params = params.substring(startIndex+1,endIndex).trim();
        List<String> list = new ArrayList<String>();
        int lastSeparatorIndex = 0;
        String param = null;
        while (true) {
            // Empty entries are kept: "(A,,B)" gives ["A","","B"], and "()" gives one empty entry.
            int separatorIndex = params.indexOf(',',lastSeparatorIndex);
            // No more commas, so the rest of the text is the last entry and the loop ends.
            if (separatorIndex < 0) {
                try {
                    param = params.substring(lastSeparatorIndex).trim();
                    list.add(param);
                }
                catch (Exception ex) {
                    // ignore
                }
                break;
            }
            param = params.substring(lastSeparatorIndex,separatorIndex).trim();
            list.add(param);
            // Continue the search just past the comma found.
            lastSeparatorIndex = separatorIndex + 1;
        }
        return list;
    }
    
    /**
     * Wraps getParamsAsList for callers that only walk the entries once; null input gives null.
     */
    private Iterator<String> getParams(String params) {
        List<String> list = getParamsAsList(params);
        if (list == null) {
            return null;
        }
        return list.iterator();
    }
    
    /**
     * Only YES and NO, in any case, are read; any other text or null gives defaultValue.
     */
    protected boolean getBoolean(String param, boolean defaultValue) {
        if(param != null) {
            if ("YES".equalsIgnoreCase(param)) {
                return true;
            }
            else if ("NO".equalsIgnoreCase(param)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Parses a decimal int after trimming; "007" gives 7 and "000" gives 0 because leading zeros
     * are skipped first. Empty text or text that parseInt rejects, such as "12a", gives
     * defaultValue, while "-5" still parses to -5.
     */
    protected int getInteger(String param, int defaultValue) {
        if (param == null) {
            return defaultValue;
        }
        param = param.trim();
        int index = 0;
        int len = param.length();
        if (len == 0) {
            return defaultValue;
        }
        while ((index < len) && (param.charAt(index) == '0')) {
            ++index;
        }
        // All characters were zeros, so the value is 0 without calling parseInt on an empty
        // string.
        if (index == len) {
            return 0;
        }
        else {
            try {
                return Integer.parseInt(param.substring(index));
            }
            catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
    }


    /**
     * Builds the attribute byte by OR-ing the bit of each known keyword, so order does not matter;
     * "(ASKIP,BRT)" gives 0x30|0x08 = 0x38. Null input gives ASKIP, while a value with no known
     * keyword gives 0, the same as NORM.
     */
    protected int getATTRB(String param) {
        if (param == null) {
            return ATTRB_ASKIP;
        }
        int attrb = ATTRB_NORM;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return ATTRB_ASKIP;
        }
        while(params.hasNext()) {
            param = params.next();
            if("ASKIP".equalsIgnoreCase(param)) {
                attrb |= ATTRB_ASKIP;
            }
            else if("BRT".equalsIgnoreCase(param)) {
                attrb |= ATTRB_BRT;
            }
            else if("DET".equalsIgnoreCase(param)) {
                attrb |= ATTRB_DET;
            }
            else if("DRK".equalsIgnoreCase(param)) {
                attrb |= ATTRB_DRK;
            }
            else if("FSET".equalsIgnoreCase(param)) {
                attrb |= ATTRB_FSET;
            }
            else if("IC".equalsIgnoreCase(param)) {
                attrb |= ATTRB_IC;
            }
            else if("NORM".equalsIgnoreCase(param)) {
                attrb |= ATTRB_NORM;
            }
            else if("NUM".equalsIgnoreCase(param)) {
                attrb |= ATTRB_NUM;
            }
            else if("PROT".equalsIgnoreCase(param)) {
                attrb |= ATTRB_PROT;
            }
            else if("UNPROT".equalsIgnoreCase(param)) {
                attrb |= ATTRB_UNPROT;
            }
        }
        return attrb;
    }

    /**
     * Reads one keyword, not a list, so "(RED)" matches nothing and gives 0. Eight keywords are
     * known; NEUTRAL maps to COLOR_NEUTRAL2 (0xf7) and DEFAULT to white (0xff).
     */
    protected int getCOLOR(String param) {
        if (param == null) {
            return 0;
        }
        int color = 0;
        if("DEFAULT".equalsIgnoreCase(param)) {
            color = COLOR_DEFAULT;
        }
        else if("BLUE".equalsIgnoreCase(param)) {
            color = COLOR_BLUE;
        }
        else if("RED".equalsIgnoreCase(param)) {
            color = COLOR_RED;
        }
        else if("PINK".equalsIgnoreCase(param)) {
            color = COLOR_PINK;
        }
        else if("GREEN".equalsIgnoreCase(param)) {
            color = COLOR_GREEN;
        }
        else if("TURQUOISE".equalsIgnoreCase(param)) {
            color = COLOR_TURQUOISE;
        }
        else if("YELLOW".equalsIgnoreCase(param)) {
            color = COLOR_YELLOW;
        }
        else if("NEUTRAL".equalsIgnoreCase(param)) {
            color = COLOR_NEUTRAL2;
        }
        return color;
    }

    //TODO - defaults right? Or should column & line defaults differ?
    protected int getCOLUMN(String param) {
        if (param == null) {
            return 0;
        }
        int column = 0;
        if("NEXT".equalsIgnoreCase(param)) {
            column = COLUMN_NEXT;
        }
        else if("SAME".equalsIgnoreCase(param)) {
            column = COLUMN_SAME;
        }
        else {
            column = getInteger(param,0);
        }
        return column;
    }

    /**
     * Combines print flags and the two-bit length code with OR; "(FREEKB,ALARM)" gives 0x08|0x10 =
     * 0x18. Two length keywords OR their codes, so L40 with L64 gives 0x03, the L80 code, and
     * HONEOM adds nothing.
     */
    protected int getCTRL(String param) {
        if (param == null) {
            return 0;
        }
        int ctrl = CTRL_LENGTH_HONEOM;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return 0;
        }
        while(params.hasNext()) {
            param = params.next();
            if("PRINT".equalsIgnoreCase(param)) {
                ctrl |= CTRL_PRINT;
            }
            else if("L40".equalsIgnoreCase(param)) {
                ctrl |= CTRL_LENGTH_L40;
            }
            else if("L64".equalsIgnoreCase(param)) {
                ctrl |= CTRL_LENGTH_L64;
            }
            else if("L80".equalsIgnoreCase(param)) {
                ctrl |= CTRL_LENGTH_L80;
            }
            else if("HONEOM".equalsIgnoreCase(param)) {
                ctrl |= CTRL_LENGTH_HONEOM;
            }
            else if("FREEKB".equalsIgnoreCase(param)) {
                ctrl |= CTRL_FREEKB;
            }
            else if("ALARM".equalsIgnoreCase(param)) {
                ctrl |= CTRL_ALARM;
            }
            else if("FRESET".equalsIgnoreCase(param)) {
                ctrl |= CTRL_FRESET;
            }
        }
        return ctrl;
    }

    /**
     * Only FIELD and BLOCK are known; null or any other text gives FIELD.
     */
    protected int getDATA(String param) {
        if (param == null) {
            return DATA_FIELD;
        }
        int data = DATA_FIELD; // default is FIELD
        if("FIELD".equalsIgnoreCase(param)) {
            data = DATA_FIELD;
        }
        else if("BLOCK".equalsIgnoreCase(param)) {
            data = DATA_BLOCK;
        }
        return data;
    }
    
    /**
     * Counts every entry, known or not, so it can differ from the number of bits getATTS sets:
     * "(COLOR,FOO)" counts 2 and "()" counts 1 for its empty entry. Text without parentheses
     * counts 1.
     */
    protected int getAttsCnt(String param) {
        if (param == null) {
            return 0;
        }
        int attsCnt = 0;
        attsCnt = getParamsAsList(param).size();
        return attsCnt;
    }

    /**
     * ORs one bit per known keyword; "(COLOR,HILIGHT)" gives 0x02|0x01 = 0x03. Seven keywords are
     * matched, and none of them sets ATTS_COLOR_BG.
     */
    protected int getATTS(String param) {
        if (param == null) {
            return 0;
        }
        // TODO - should we return null when could is 0 or not do the attributes field at all?
        int atts = 0;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return 0;
        }
        while(params.hasNext()) {
            param = params.next();
            if("COLOR".equalsIgnoreCase(param)) {
                atts |= ATTS_COLOR;
            }
            else if("HILIGHT".equalsIgnoreCase(param)) {
                atts |= ATTS_HILIGHT;
            }
            else if("OUTLINE".equalsIgnoreCase(param)) {
                atts |= ATTS_OUTLINE;
            }
            else if("PS".equalsIgnoreCase(param)) {
                atts |= ATTS_PS;
            }
            else if("SOSI".equalsIgnoreCase(param)) {
                atts |= ATTS_SOSI;
            }
            else if("TRANSP".equalsIgnoreCase(param)) {
                atts |= ATTS_TRANSP;
            }
            else if("VALIDN".equalsIgnoreCase(param)) {
                atts |= ATTS_VALIDN;
            }
        }
        return atts;
    }

    /**
     * Only ADS and ADSL are read; null or other text gives ADS.
     */
    protected int getDSECT(String param) {
        if (param == null) {
            return DSECT_ADS;
        }
        int dsect = DSECT_ADS;
        if("ADS".equalsIgnoreCase(param)) {
            dsect = DSECT_ADS;
        }
        else if("ADSL".equalsIgnoreCase(param)) {
            dsect = DSECT_ADSL;
        }
        return dsect;
    }

    /**
     * NO, MAPONLY and YES map to 0, 1 and 2; null or other text gives NO.
     */
    protected int getEXTATT(String param) {
        if (param == null) {
            return EXTATT_NO;
        }
        int extatt = EXTATT_NO;
        if("NO".equalsIgnoreCase(param)) {
            extatt = EXTATT_NO;
        }
        else if("MAPONLY".equalsIgnoreCase(param)) {
            extatt = EXTATT_MAPONLY;
        }
        else if("YES".equalsIgnoreCase(param)) {
            extatt = EXTATT_YES;
        }
        return extatt;
    }

    /**
     * UPPER gives 1; null, LOWER or any other text gives LOWER.
     */
    protected int getFOLD(String param) {
        if (param == null) {
            return FOLD_LOWER;
        }
        int fold = FOLD_LOWER;
        if("LOWER".equalsIgnoreCase(param)) {
            fold = FOLD_LOWER;
        }
        else if("UPPER".equalsIgnoreCase(param)) {
            fold = FOLD_UPPER;
        }
        return fold;
    }

    /**
     * OFF resets the value only at its place in the list, so later keywords still add:
     * "(BLINK,OFF,REVERSE)" gives 0xf2, while "(REVERSE,OFF)" gives 0.
     */
    protected int getHILIGHT(String param) {
        if (param == null) {
            return 0;
        }
        int hilight = 0;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return 0;
        }
        while(params.hasNext()) {
            param = params.next();
            if("OFF".equalsIgnoreCase(param)) {
                hilight = 0;
            }
            else if("BLINK".equalsIgnoreCase(param)) {
                hilight |= HILIGHT_BLINK;
            }
            else if("REVERSE".equalsIgnoreCase(param)) {
                hilight |= HILIGHT_REVERSE;
            }
            else if("UNDERLINE".equalsIgnoreCase(param)) {
                hilight |= HILIGHT_UNDERLINE;
            }
        }
        return hilight;
    }
    
    /**
     * Returns one int per entry in list order; an entry that does not parse stays 0, so "(5,10,x)"
     * gives {5,10,0}. Entries are already trimmed, but a leading zero or sign is left to parseInt.
     */
    protected int[] getTAB(String param) {
        if (param == null) {
            return null;
        }
        List<String> params = getParamsAsList(param);
        if (params == null) {
            return null;
        }
        int size = params.size();
        int[] tabs = new int[size];
        for (int i=0; i<size; ++i) {
            param = params.get(i);
            try {
                tabs[i] = Integer.parseInt(param);
            }
            catch (Exception ex) {
                // ignore
            }
        }
        return tabs;
    }
    
    /**
     * LEFT adds nothing, so "(LEFT)" and a value with no keywords both give 0; "(RIGHT,ZERO)"
     * gives 0x01|0x10 = 0x11.
     */
    protected int getJUSTIFY(String param) {
        if (param == null) {
            return 0;
        }
        int justify = 0;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return 0;
        }
        while(params.hasNext()) {
            param = params.next();
            if("LEFT".equalsIgnoreCase(param)) {
                justify |= JUSTIFY_LEFT;
            }
            else if("RIGHT".equalsIgnoreCase(param)) {
                justify |= JUSTIFY_RIGHT;
            }
            else if("BOTTOM".equalsIgnoreCase(param)) {
                justify |= JUSTIFY_BOTTOM;
            }
            else if("FIRST".equalsIgnoreCase(param)) {
                justify |= JUSTIFY_FIRST;
            }
            else if("LAST".equalsIgnoreCase(param)) {
                justify |= JUSTIFY_LAST;
            }
            else if("ZERO".equalsIgnoreCase(param)) {
                justify |= JUSTIFY_ZERO;
            }
        }
        return justify;
    }

    /**
     * Matches the whole keyword, so "COBOL2" maps to its own code rather than to COBOL; null or
     * other text gives ASM (0).
     */
    protected int getLANG(String param) {
        if (param == null) {
            return LANG_ASM;
        }
        int lang = LANG_ASM;
        if("ASM".equalsIgnoreCase(param)) {
            lang = LANG_ASM;
        }
        else if("COBOL".equalsIgnoreCase(param)) {
            lang = LANG_COBOL;
        }
        else if("COBOL2".equalsIgnoreCase(param)) {
            lang = LANG_COBOL2;
        }
        else if("PLI".equalsIgnoreCase(param)) {
            lang = LANG_PLI;
        }
        else if("C".equalsIgnoreCase(param)) {
            lang = LANG_C;
        }
        return lang;
    }


   

    /**
     * Same rules as getCOLUMN: NEXT and SAME give -1 and -2, other text is parsed, and null or
     * unparsable text gives 0.
     */
    protected int getLINE(String param) {
        if (param == null) {
            return 0;
        }
        int line = 0;
        if("NEXT".equalsIgnoreCase(param)) {
            line = LINE_NEXT;
        }
        else if("SAME".equalsIgnoreCase(param)) {
            line = LINE_SAME;
        }
        else {
            line = getInteger(param,0);
        }
        return line;
    }

    /**
     * IN and INOUT give 1 and 2; null, OUT or other text gives OUT (0).
     */
    protected int getMODE(String param) {
        if (param == null) {
            return MODE_OUT;
        }
        int mode = MODE_OUT;
        if("OUT".equalsIgnoreCase(param)) {
            mode = MODE_OUT;
        }
        else if("IN".equalsIgnoreCase(param)) {
            mode = MODE_IN;
        }
        else if("INOUT".equalsIgnoreCase(param)) {
            mode = MODE_INOUT;
        }
        return mode;
    }

    /**
     * Side keywords are OR-ed together, so "(LEFT,OVER)" gives 0x08|0x04 = 0x0c. BOX sets all four
     * side bits, so a list holding BOX gives 0x0f whatever its order.
     */
    protected int getOUTLINE(String param) {
        if (param == null) {
            return 0;
        }
        int outline = 0;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return 0;
        }
        while(params.hasNext()) {
            param = params.next();
            if("BOX".equalsIgnoreCase(param)) {
                outline = OUTLINE_BOX;
            }
            else if("LEFT".equalsIgnoreCase(param)) {
                outline |= OUTLINE_LEFT;
            }
            else if("RIGHT".equalsIgnoreCase(param)) {
                outline |= OUTLINE_RIGHT;
            }
            else if("OVER".equalsIgnoreCase(param)) {
                outline |= OUTLINE_OVER;
            }
            else if("UNDER".equalsIgnoreCase(param)) {
                outline |= OUTLINE_UNDER;
            }
        }
        return outline;
    }

    /**
     * Returns the last item in the list that is not ACTIVATE. For example, "(P1,ACTIVATE)" gives
     * P1, and "(P1,P2)" gives P2.
     */
    protected String getPARTN(String param) {
        if (param == null) {
            return null;
        }
        Iterator<String> params = getParams(param);
        if (params == null) {
            return null;
        }
        // Each non-ACTIVATE entry overwrites the previous one; "(ACTIVATE)" leaves it null, and
        // "P1" without parentheses gives "P1".
        String partn = null;
        String value = null;
        while(params.hasNext()) {
            value = params.next();
            if (!"ACTIVATE".equalsIgnoreCase(value)) {
                partn = value;
            }
        }
        return partn;
    }
    
    /**
     * Returns the input with its first and last character removed, whatever they are: "(9.99)"
     * gives "9.99". The list is built only for its null check. The input must be at least two
     * characters long; for one character, substring(1,0) throws StringIndexOutOfBoundsException.
     */
    protected String getFmask(String mask) {
        if (mask == null) {
            return null;
        }
        List<String> params = getParamsAsList(mask);
        if (params == null) {
            return null;
        }
        return mask.substring(1,mask.length()-1);
    }
    
    /**
     * Same rule as getFmask: the first and last character are cut off, so "(ABC)" gives "ABC", and
     * input shorter than two characters throws StringIndexOutOfBoundsException.
     */
    protected String getNmask(String mask) {
        if (mask == null) {
            return null;
        }
        List<String> params = getParamsAsList(mask);
        if (params == null) {
            return null;
        }
        return mask.substring(1,mask.length()-1);
    }
    
    /**
     * Same rule as getFmask: "(X,Y)" gives "X,Y" with its comma kept, and input shorter than two
     * characters throws StringIndexOutOfBoundsException.
     */
    protected String getEvent(String event) {
        if (event == null) {
            return null;
        }
        List<String> params = getParamsAsList(event);
        if (params == null) {
            return null;
        }
        return event.substring(1,event.length()-1);
    }
        
    /**
     * Returns the value unchanged, parentheses included, whenever it is not null.
     */
    protected String getHtmlInput(String htmlInput) {
        if (htmlInput == null) {
            return null;
        }
        List<String> params = getParamsAsList(htmlInput);
        if (params == null) {
            return null;
        }
        return htmlInput;
    }
    
    /**
     * Needs exactly two entries: "(3,10)" gives {3,10}, while "(3)" or "(3,10,2)" gives null. An
     * entry that does not parse becomes 0, so "(a,5)" gives {0,5}.
     */
    protected int[] getPOS(String param) {
        if (param == null) {
            return null;
        }
        List<String> params = getParamsAsList(param);
        if (params == null) {
            return null;
        }
        int size = params.size();
        if (size != 2) {
            return null;
        }
        int[] result = new int[2];
        result[0] = getInteger(params.get(0),0);
        result[1] = getInteger(params.get(1),0);
        return result;
    }

    /**
     * BASE gives -1 with all bits set. Other text is hex-decoded if written as X'..', and the low
     * byte of its first char is the result: "X'C1'" gives 0xC1 (193). Empty text gives 0.
     */
    protected int getPS(String param) {
        if (param == null) {
            return 0;
        }
        int ps = 0;
        if("BASE".equalsIgnoreCase(param))  {
            ps = PS_BASE;
        }
        else {
            String text = convertFromHexIfNecessary(param);
            if (text != null && text.length() > 0) {
                ps = text.charAt(0);
                // A char can hold 16 bits; the mask keeps only its low byte, so the result stays
                // between 0 and 255.
                ps = ps & 0xff;
            }
        }
        return ps;
    }

    /**
     * Same rules as getPOS: exactly two entries are needed, "(24,80)" gives {24,80}, any other
     * count gives null, and unparsable entries become 0.
     */
    protected int[] getSIZE(String param) {
        if (param == null) {
            return null;
        }
        List<String> params = getParamsAsList(param);
        if (params == null) {
            return null;
        }
        int size = params.size();
        if (size != 2) {
            return null;
        }
        int[] result = new int[2];
        result[0] = getInteger(params.get(0),0);
        result[1] = getInteger(params.get(1),0);
        return result;
    }

    /**
     * Compares the whole string with each known name; several spellings share one code, so "3767",
     * "SCS" and "INTLU" all give TERM_INTLU. Null or unknown text gives TERM_3270 (0).
     */
    protected int getTERM(String param) {
        if (param == null) {
            return TERM_3270;
        }
        int term = TERM_3270;
        if("3270".equalsIgnoreCase(param)) {
            term = TERM_3270;
        }
        else if("CRLP".equalsIgnoreCase(param)) {
            term = TERM_CRLP;
        }
        else if("TAPE".equalsIgnoreCase(param)) {
            term = TERM_TAPE;
        }
        else if("DISK".equalsIgnoreCase(param)) {
            term = TERM_DISK;
        }
        else if("TWX".equalsIgnoreCase(param)) {
            term = TERM_TWX;
        }
        else if("1050".equalsIgnoreCase(param)) {
            term = TERM_1050;
        }
        else if("2740".equalsIgnoreCase(param)) {
            term = TERM_2740;
        }
        else if("2741".equalsIgnoreCase(param)) {
            term = TERM_2741;
        }
        else if("2770".equalsIgnoreCase(param)) {
            term = TERM_2770;
        }
        else if("2780".equalsIgnoreCase(param)) {
            term = TERM_2780;
        }
        else if("3780".equalsIgnoreCase(param)) {
            term = TERM_3780;
        }
        else if("3270-1".equalsIgnoreCase(param)) {
            term = TERM_3270_1;
        }
        else if("3270-2".equalsIgnoreCase(param)) {
            term = TERM_3270_2;
        }
        else if("INTLU".equalsIgnoreCase(param)) {
            term = TERM_INTLU;
        }
        else if("3767".equalsIgnoreCase(param)) {
            term = TERM_INTLU;
        }
        else if("3770I".equalsIgnoreCase(param)) {
            term = TERM_INTLU;
        }
        else if("SCS".equalsIgnoreCase(param)) {
            term = TERM_INTLU;
        }
        else if("INTLU/3767/3770I/SCS".equalsIgnoreCase(param)) {
            term = TERM_INTLU;
        }
        else if("2980".equalsIgnoreCase(param)) {
            term = TERM_2980;
        }
        else if("2980-4".equalsIgnoreCase(param)) {
            term = TERM_2980_4;
        }
        else if("3601".equalsIgnoreCase(param)) {
            term = TERM_3601;
        }
        else if("3653".equalsIgnoreCase(param)) {
            term = TERM_3653;
        }
        else if("3650UP".equalsIgnoreCase(param)) {
            term = TERM_3650UP;
        }
        else if("3650".equalsIgnoreCase(param)) {
            term = TERM_3650_3270;
        }
        else if("3650/3270".equalsIgnoreCase(param)) {
            term = TERM_3650_3270;
        }
        else if("BCHLU".equalsIgnoreCase(param)) {
            term = TERM_BCHLU_3770B;
        }
        else if("3770B".equalsIgnoreCase(param)) {
            term = TERM_BCHLU_3770B;
        }
        else if("BCHLU/3770B".equalsIgnoreCase(param)) {
            term = TERM_BCHLU_3770B;
        }
        else if("ALL".equalsIgnoreCase(param)) {
            term = TERM_ALL;
        }
        return term;
    }

    /**
     * Null or any text other than DSECT, MAP or FINAL gives 0.
     */
    protected int getTYPE(String param) {
        if (param == null) {
            return 0;
        }
        int type = 0;
        if("DSECT".equalsIgnoreCase(param)) {
            type = TYPE_DSECT;
        }
        else if("MAP".equalsIgnoreCase(param)) {
            type = TYPE_MAP;
        }
        else if("FINAL".equalsIgnoreCase(param)) {
            type = TYPE_FINAL;
        }
        return type;
    }

    /**
     * Each keyword adds its flag to the value, so the order does not matter. For example,
     * "(TRIGGER,MUSTFILL)" and "(MUSTFILL,TRIGGER)" both keep both flags.
     */
    protected int getVALIDN(String param) {
        if (param == null) {
            return 0;
        }
        // For example "(TRIGGER,MUSTFILL)" gives 0x01|0x04 = 0x05; a repeated keyword ORs the same
        // bit again and changes nothing.
        int validn = 0;
        Iterator<String> params = getParams(param);
        if (params == null) {
            return 0;
        }
        while(params.hasNext()) {
            param = params.next();
            if("MUSTFILL".equalsIgnoreCase(param)) {
                validn |= VALIDN_MUSTFILL;
            }
            else if("MUSTENTER".equalsIgnoreCase(param)) {
                validn |= VALIDN_MUSTENTER;
            }
            else if("TRIGGER".equalsIgnoreCase(param)) {
                validn |= VALIDN_TRIGGER;
            }
            else if("USEREXIT".equalsIgnoreCase(param)) {
                validn |= VALIDN_USEREXIT;
            }
        }
        return validn;
    }

}
