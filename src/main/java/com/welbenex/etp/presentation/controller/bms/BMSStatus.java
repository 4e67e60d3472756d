/*
 * Wraps a BMS response: a response code, a secondary code, a message and a four-character abend
 * code. Both constructors go through updateStatus. When no abend code is given, updateStatus
 * derives one from the response code by indexing a fixed table, and calling it again reuses the
 * same instance for a new status. The named constants cover only some of the codes the table maps,
 * and getResponseCode returns whatever was passed in, named or not.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 *  Helper class that interprets a BMS(TM) Response Code and retains the associated message.<p>
 */
public class BMSStatus
        implements Cloneable  {

    /**
     *  BMS(TM) response code constants.<p>
     *  @see BMSStatus#getResponseCode()
     */

    /** Operation successful. */
    public static final int NORMAL = 0;
    /**
     * Each constant's value is also its index in CORRESPONDING_ABEND_CODES, so the table entry
     * labeled with a constant's name sits at that constant's value.
     */
    public static final int ERROR = 1;
    public static final int RDATT = 2;
    public static final int WRBRK = 3;
    public static final int EODS = 5;
    public static final int EOC = 6;
    public static final int INVREQ = 16;
    public static final int LENGERR = 22;
    public static final int RETPAGE = 32;
    public static final int RTEFAIL = 33;
    public static final int RTESOME = 34;
    public static final int TSIOERR = 35;
    public static final int MAPFAIL = 36;
    public static final int INVERRTERM = 37;
    public static final int INVMPSZ = 38;
    public static final int IGREQID = 39;
    public static final int OVERFLOW = 40;
    public static final int INVLDC = 41;
    public static final int UNEXPIN = 49;
    public static final int IGREQCD = 57;
    public static final int INVPARTNSET = 64;
    public static final int INVPARTN = 65;
    public static final int PARTNFAIL = 66;

    // indexed by response code
    private static final String[] CORRESPONDING_ABEND_CODES =
            new String[] {
        /*NORMAL*/      "    ",
        /*ERROR*/       "AEIA",
        /*RDATT*/       "AEIB",
        /*WRBRK*/       "AEIC",
        /*4*/           "AEID",
        /*EODS*/        "AEIE",
        /*EOC*/         "AEIF",
        /*7*/           "AEIG",
        /*8*/           "AEIH",
        /*9*/           "AEII",
        /*10*/          "AEIJ",
        /*11*/          "AEIK",
        /*12*/          "AEIL",
        /*13*/          "AEIM",
        /*14*/          "AEIN",
        /*15*/          "AEIO",
        /*INVREQ*/      "AEIP",
        /*17*/          "AEIQ",
        /*18*/          "AEIR",
        /*19*/          "AEIS",
        /*20*/          "AEIT",
        /*21*/          "AEIU",
        /*LENGERR*/     "AEIV",
        /*23*/          "AEIW",
        /*24*/          "AEIX",
        /*25*/          "AEIY",
        /*26*/          "AEIZ",
        /*27*/          "AEI0",
        /*28*/          "AEI1",
        /*29*/          "AEI2",
        /*30*/          "AEI3",
        /*31*/          "AEI4",
        /*RETPAGE*/     "AEI5",
        /*RTEFAIL*/     "AEI6",
        /*RTESOME*/     "AEI7",
        /*TSIOERR*/     "AEI8",
        /*MAPFAIL*/     "AEI9",
        /*INVERRTERM*/  "AEYA",
        /*INVMPSZ*/     "AEYB",
        /*IGREQID*/     "AEYC",
        /*OVERFLOW*/    "AEYD",
        /*INVLDC*/      "AEYE",
        /*42*/          "AEYF",
        /*43*/          "AEYG",
        /*44*/          "AEYH",
        /*45*/          "AEYI",
        /*46*/          "AEYJ",
        /*47*/          "AEYK",
        /*48*/          "AEYL",
        /*UNEXPIN*/     "AEYM",
        /*50*/          "AEYN",
        /*51*/          "AEYO",
        /*52*/          "AEYP",
        /*53*/          "AEYQ",
        /*54*/          "AEYR",
        /*55*/          "AEYS",
        /*56*/          "AEYT",
        /*IGREQCD*/     "AEYU",
        /*58*/          "AEYV",
        /*59*/          "AEYW",
        /*60*/          "AEYX",
        /*61*/          "AEYY",
        /*62*/          "AEYZ",
        /*63*/          "AEY0",
        /*INVPARTNSET*/ "AEY1",
        /*INVPARTN*/    "AEY2",
        /*PARTNFAIL*/   "AEY3",
        /*67*/          "AEY4",
        /*68*/          "AEY5",
        /*69*/          "AEYX",
        /*70*/          "AEY7",
        /*71*/          "AEXV",
        /*72*/          "AEY9",
        /*73*/          "AEXA",

        /*74*/          "AEXB",
        /*75*/          "AEXC",
        /*76*/          "AEXD",
        /*77*/          "AEXE",
        /*78*/          "AEXF",
        /*79*/          "AEXG",
        /*80*/          "AEXH",
        /*81*/          "AEXI",
        /*82*/          "AEXJ",
        /*83*/          "AEXK",
        /*84*/          "AEXL",
        /*85*/          "AEXM",
        /*86*/          "AEXN",
        /*87*/          "AEXO",
        /*88*/          "AEXP",
        /*89*/          "AEXQ",
        /*90*/          "AEXR",
        /*91*/          "AEXX",
        /*92*/          "AEX0",
        /*93*/          "AEX1",
        /*94*/          "AEX2",
        /*95*/          "AEX3",
        /*96*/          "AEX4",
        /*97*/          "AEX5",
        /*98*/          "AEX6",
        /*99*/          "AEX7",
        /*100*/         "AEX8",

        /*101*/         "AEX9",
        /*102*/         "A102",

        /*103*/         "A103",
        /*104*/         "A104",
        /*105*/         "A105",
        /*106*/         "A106",
        /*107*/         "A107",
        /*108*/         "A108",
        /*109*/         "A109",
        /*110*/         "A110",
        /*111*/         "A111",
        /*112*/         "A112",
        /*113*/         "A113",
        /*114*/         "A114",
        /*115*/         "A115",
        /*116*/         "A116",
        /*117*/         "A117",
        /*118*/         "A118",
        /*119*/         "A119",
        /*120*/         "A120",
        /*121*/         "A121",
        /*122*/         "A122",
        /*123*/         "A123",
        /*124*/         "A124",
        /*125*/         "A125",
        /*126*/         "A126",
        /*127*/         "A127",
        /*128*/         "AJTH",

        /*129*/         "AJEX",
        /*130*/         "AJRE",
        /*131*/         "AUNM",
        /*132*/         "AUNC",
        /*133*/         "AUNO",
        /*134*/         "AUNV",
        /*135*/         "AUNS",
        /*136*/         "AMRO"
    };

    /**
     * Always set together by updateStatus. abendCode is never null after construction, since a
     * null argument is replaced by a table entry or by four blanks.
     */
    private String abendCode;
    private int    resp;
    private int    resp2;
    private String message;

    /**
     * Keeps a non-null abendCode exactly as given, even if it differs from the table entry for
     * resp; pass null to have it derived instead.
     */
    public BMSStatus(String abendCode, int resp, int resp2, String message) {
        updateStatus(abendCode, resp, resp2, message);
    }

    // shortcut constructor
    public BMSStatus(int resp, int resp2, String message) {
        // Always derives the abend code, as if null were passed to the four-argument form.
        updateStatus(resp, resp2, message);
    }

    /**
     * Same as the four-argument update with a null abend code, so any earlier abend code is
     * replaced by the one derived from resp.
     */
    public void updateStatus(int resp, int resp2, String message) {
        updateStatus(null, resp, resp2, message);
    }

    /**
     * Replaces all four values at once; nothing from the previous state survives the call.
     */
    public void updateStatus(String abendCode, int resp, int resp2, String message) {
        if (abendCode == null) {
            // The range check keeps the table lookup from throwing. The table has entries for
            // codes 0 through 136: resp 22 (LENGERR) reads entry 22, while resp -1 or 200 falls to
            // the else branch.
            if ((resp >= 0) && (resp < CORRESPONDING_ABEND_CODES.length)) {
                abendCode = CORRESPONDING_ABEND_CODES[resp];
            } else {
                // Four blanks, the same value the table holds for NORMAL, so an out-of-range code
                // yields the abend code of a successful operation.
                abendCode = "    ";
            }
        }
        this.abendCode = abendCode;
        this.resp      = resp;
        this.resp2     = resp2;
        this.message   = message;
    }

    public String getAbendCode() {
        return abendCode;
    }

    public int getResponseCode() {
        return resp;
    }

    public int getResponseCode2() {
        return resp2;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Puts the abend code, resp, resp2 and the quoted message on one line; a null message
        // appears as the text null inside the quotes.
        return "( Abend code=" + abendCode + ", resp=" + resp + ", resp2=" +
                resp2 + ", msg='" + message + "' )";
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy. All fields are ints or immutable Strings, so the
            // copy and the original share no mutable state.
            return super.clone();
        } catch (CloneNotSupportedException  cns) {
            // can't happen as long as we are cloneable above...
            return null;
        }
    }
}
