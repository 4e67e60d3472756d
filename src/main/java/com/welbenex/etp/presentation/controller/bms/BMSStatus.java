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
        /*45*/          "AEY6",
        /*46*/          "AEYI",
        /*47*/          "AEYJ",
        /*48*/          "AEYK",
        /*UNEXPIN*/     "AEYL",
        /*50*/          "AEYM",
        /*51*/          "AEYN",
        /*52*/          "AEYO",
        /*53*/          "AEYP",
        /*54*/          "AEYQ",
        /*55*/          "AEYR",
        /*56*/          "AEYS",
        /*IGREQCD*/     "AEYT",
        /*58*/          "AEYU",
        /*59*/          "AEYV",
        /*60*/          "AEYW",
        /*61*/          "AEYX",
        /*62*/          "AEYY",
        /*63*/          "AEYZ",
        /*INVPARTNSET*/ "AEY0",
        /*INVPARTN*/    "AEY1",
        /*PARTNFAIL*/   "AEY2",
        /*67*/          "AEY3",
        /*68*/          "AEY4",
        /*69*/          "AEY5",
        /*70*/          "AEYX",
        /*71*/          "AEY7",
        /*72*/          "AEXV",
        /*73*/          "AEY9",

        /*74*/          "AEXA",
        /*75*/          "AEXB",
        /*76*/          "AEXC",
        /*77*/          "AEXD",
        /*78*/          "AEXE",
        /*79*/          "AEXF",
        /*80*/          "AEXG",
        /*81*/          "AEXH",
        /*82*/          "AEXI",
        /*83*/          "AEXJ",
        /*84*/          "AEXK",
        /*85*/          "AEXL",
        /*86*/          "AEXM",
        /*87*/          "AEXN",
        /*88*/          "AEXO",
        /*89*/          "AEXP",
        /*90*/          "AEXQ",
        /*91*/          "AEXR",
        /*92*/          "AEXX",
        /*93*/          "AEX0",
        /*94*/          "AEX1",
        /*95*/          "AEX2",
        /*96*/          "AEX3",
        /*97*/          "AEX4",
        /*98*/          "AEX5",
        /*99*/          "AEX6",
        /*100*/         "AEX7",

        /*101*/         "AEX8",
        /*102*/         "AEX9",

        /*103*/         "A102",
        /*104*/         "A103",
        /*105*/         "A104",
        /*106*/         "A105",
        /*107*/         "A106",
        /*108*/         "A107",
        /*109*/         "A108",
        /*110*/         "A109",
        /*111*/         "A110",
        /*112*/         "A111",
        /*113*/         "A112",
        /*114*/         "A113",
        /*115*/         "A114",
        /*116*/         "A115",
        /*117*/         "A116",
        /*118*/         "A117",
        /*119*/         "A118",
        /*120*/         "A119",
        /*121*/         "A120",
        /*122*/         "A121",
        /*123*/         "A122",
        /*124*/         "A123",
        /*125*/         "A124",
        /*126*/         "A125",
        /*127*/         "A126",
        /*128*/         "A127",

        /*129*/         "AJTH",
        /*130*/         "AJEX",
        /*131*/         "AJRE",
        /*132*/         "AUNM",
        /*133*/         "AUNC",
        /*134*/         "AUNO",
        /*135*/         "AUNV",
        /*136*/         "AUNS",

        /*137*/         "AMRO"
    };

    private String abendCode;
    private int    resp;
    private int    resp2;
    private String message;

    public BMSStatus(String abendCode, int resp, int resp2, String message) {
        updateStatus(abendCode, resp, resp2, message);
    }

    // shortcut constructor
    public BMSStatus(int resp, int resp2, String message) {
        updateStatus(resp, resp2, message);
    }

    public void updateStatus(int resp, int resp2, String message) {
        updateStatus(null, resp, resp2, message);
    }

    public void updateStatus(String abendCode, int resp, int resp2, String message) {
        if (abendCode == null) {
            if ((resp >= 0) && (resp < CORRESPONDING_ABEND_CODES.length)) {
                abendCode = CORRESPONDING_ABEND_CODES[resp];
            } else {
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
        return "( Abend code=" + abendCode + ", resp=" + resp + ", resp2=" +
                resp2 + ", msg='" + message + "' )";
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException  cns) {
            // can't happen as long as we are cloneable above...
            return null;
        }
    }
}
