/*
 * Holds shared string constants: configuration key names and key stems for table definitions,
 * fixed "etp_" names for counters and resources, and a long set of CVDA codes kept as decimal
 * text. Fields declared in an interface are implicitly public, static and final, so callers read
 * them as TableConstants.X, or by bare name in any class that implements the interface. There is
 * no state and no behaviour, and every value is a string literal. A value ending in a dot joins
 * directly to a name, so FILE + "A" gives "file.A".
 */
package com.welbenex.etp.transaction.api;

/**
 * Interface that contains constants used in table definitions.
 */
public interface TableConstants { 
	/**
	 * The trailing dot means a name can be appended with no separator to add: OPERATOR + "op1"
	 * yields "operator.op1". The same holds for each later constant that ends in a dot.
	 */
	static final String OPERATOR = "operator.";
	static final String JOURNAL = "journal.";
	/**
	 * TRACE has no trailing dot, so it is a whole key and not a stem. Since
	 * "trace.master".startsWith(TRACE) is true, a prefix test with TRACE also matches the three
	 * keys below, and only equals can tell "trace" apart from them.
	 */
	static final String TRACE = "trace";
	/**
	 * These three are complete keys under the text "trace.", but no dotted TRACE stem exists, so a
	 * key like them has to be built as TRACE + "." + name; for example TRACE + "." + "user" equals
	 * TRACE_USER.
	 */
	static final String TRACE_MASTER = "trace.master";
	static final String TRACE_SYSTEM = "trace.system";
	static final String TRACE_USER = "trace.user";
	static final String POOL = "pool.";
	static final String FILE = "file.";
	static final String PROGRAM = "program.";
	static final String RESOURCE = "resource.";
	/**
	 * All stems here are lower case, and String.startsWith and equals are case sensitive, so
	 * "Transaction.X" does not start with TRANSACTION and is not matched by a test against it.
	 */
	static final String TRANSACTION = "transaction.";
	static final String SPOOL = "spool.";
	static final String SYSID = "sysid.";
	static final String QUEUE = "queue.";
	/**
	 * Unlike the stems above, "jndiname" has no dot and is a full key; appending a name to it
	 * gives "jndinameX", not a dotted key.
	 */
	static final String JNDINAME = "jndiname";
	static final String TEMPLATE = "template.";
	static final String CONDITION = "condition.";
	/**
	 * Each string from here to UCTRAN is the name of a single entry, not the entry's content:
	 * "init" names where the initial transaction id sits, and the id itself is not given here.
	 */
	static final String DEFAULT_INITIAL_TRANSID = "init";
	static final String LOCAL_APPLID = "applid";
	/**
	 * LOCAL_SYSID and SYSID differ only by the dot. "sysid".startsWith(SYSID) is false, but
	 * "sysid.X".startsWith(LOCAL_SYSID) is true, so a prefix test with LOCAL_SYSID also catches
	 * every SYSID-keyed entry; use equals for the single key.
	 */
	static final String LOCAL_SYSID = "sysid";
	/**
	 * The constant names say DEFAULT_ while the keys use the short "dflt" form. Only the string
	 * matters to a lookup, so renaming a constant is harmless, while editing its text changes
	 * which entry is read.
	 */
	static final String DEFAULT_USERID = "dfltuser";
	static final String DEFAULT_OPID = "dfltopid";
	/**
	 * "natlang" and "language" are two separate keys, not one key in two spellings; each stands
	 * alone with no dot and no shared stem.
	 */
	static final String DEFAULT_NATLANG = "natlang";
	static final String DEFAULT_LANGUAGE = "language";
	/**
	 * The key "uctran" shares its spelling with the name CVDA_UCTRAN, but that constant's value is
	 * "450"; the two strings are unrelated and one cannot stand in for the other.
	 */
	static final String UCTRAN = "uctran";
	static final String ENVIRONMENT = "environment";
	/**
	 * A complete key ending in ".jndi"; it differs in form from JNDINAME, which is the bare
	 * "jndiname", so a suffix test for ".jndi" matches this and the next key but not JNDINAME.
	 */
	static final String COUNTER_JNDI = "counter.jndi";
	/**
	 * The first segment uses an underscore, "interval_control", not a dot, so splitting this key
	 * on dots yields two parts, "interval_control" and "jndi", not three.
	 */
	static final String INTERVAL_CONTROL_JNDI = "interval_control.jndi";
	/**
	 * The name reads SQL then RECONNECT, but the key text is "reconnect.sql"; a key rebuilt from
	 * the constant's name would not match, so always look up by the constant.
	 */
	static final String SQL_RECONNECT = "reconnect.sql";
	/**
	 * The first segment here is the full word "initialize", while INIT_DATFORM below uses "init";
	 * the two keys share no common stem, so a prefix test for "init." matches only INIT_DATFORM.
	 */
	static final String INIT_PROGRAM = "initialize.program";

	/**
	 * A single complete key with no stem; like the others it names the entry only, and the entry's
	 * content is not fixed here.
	 */
	static final String STRICT_XA = "strict.xa";

	/**
	 * Each of these size keys is a complete dotted key ending in ".size", so
	 * "eib.size".endsWith(".size") holds for all four; the numbers the entries hold are not given
	 * here.
	 */
	static final String TWA_SIZE = "twa.size";
	static final String EIB_SIZE = "eib.size";
	static final String TCTUA_SIZE = "tctua.size";
	static final String CWA_SIZE = "cwa.size";
	/**
	 * CWA_SIZE, CWA_VALUE and CWA_JNDI all begin with "cwa.", but no "cwa." stem constant exists,
	 * so each of the three must be used as a whole key.
	 */
	static final String CWA_VALUE = "cwa.value";
	static final String CWA_JNDI = "cwa.jndi";
	/**
	 * Shares only the text "init" with DEFAULT_INITIAL_TRANSID; that key is exactly "init", so
	 * "init.datform".startsWith(DEFAULT_INITIAL_TRANSID) is true, and a prefix test against that
	 * constant would also match this key.
	 */
	static final String INIT_DATFORM = "init.datform";
	
	/**
	 * A leading dot and no trailing one make this a suffix: appended after a stem and a name it
	 * closes a dotted key, for example POOL + "main" + FACTORY gives "pool.main.factory".
	 */
	static final String FACTORY = ".factory";

	/**
	 * This whole key ends with the same text as FACTORY, so
	 * "jms.default.factory".endsWith(FACTORY) is true; any suffix test with FACTORY also matches
	 * this key, and equals is needed to single it out.
	 */
	static final String JMS_DEFAULT_FACTORY = "jms.default.factory";

	/**
	 * Despite their names, these two values are whole keys with no trailing separator, not stems:
	 * COUNTER_PREFIX + "X" gives "counter.prefixX", not a dotted key.
	 */
	static final String COUNTER_PREFIX="counter.prefix";
	static final String RESOURCE_PREFIX="resource.prefix";

	/**
	 * The three constants from here use underscores and start with "etp_", not dotted key syntax.
	 * TASK_COUNTER is a complete name in mixed case, and a case-sensitive equals will not match
	 * "etp_taskcounter".
	 */
	static final String TASK_COUNTER = "etp_TaskCounter";
	/**
	 * Ends in an underscore, so a name joins directly: TASK_CONTROL_RESOURCE + "R1" gives
	 * "etp_resource_R1". The value "etp_resource_" looks like RESOURCE ("resource.") and
	 * RESOURCE_PREFIX, but none of the three are equal or interchangeable.
	 */
	static final String TASK_CONTROL_RESOURCE = "etp_resource_";
	/**
	 * Works like the line above: COUNTER_RESOURCE + "C1" gives "etp_counter_C1". It is unrelated
	 * in form to COUNTER_PREFIX, whose value is the dotted key "counter.prefix".
	 */
	static final String COUNTER_RESOURCE = "etp_counter_";

	/**
	 * IMSDB_ENABLED is a complete key; the three keys below share the text "imsdb.mapping." and
	 * end in an upper-case segment.
	 */
	static final String IMSDB_ENABLED = "imsdb.enabled";
	/**
	 * The last segment is upper case, so "imsdb.mapping.db" does not equal IMSDB_DB, and case must
	 * be kept exactly when these keys are written or compared.
	 */
	static final String IMSDB_DB = "imsdb.mapping.DB";
	static final String IMSDB_DMB = "imsdb.mapping.DMB";
	static final String IMSDB_PSB = "imsdb.mapping.PSB";

    /** Constants for CVDA Fields */
    static final String CVDA_ABEND = "900";
    /**
     * Each CVDA value is decimal digits with no sign, padding or leading zero, so compare with
     * equals on the same text: "515".equals(CVDA_ACQFAIL) is true, while "0515" does not match,
     * and an int 515 is not equal to the String. Integer.parseInt converts any of them, and the
     * largest value here is "1174".
     */
    static final String CVDA_ACQFAIL = "515";
    /**
     * As strings these sort by character, not by size: "69".compareTo("181") is positive because
     * '6' comes after '1', so CVDA_ACQUIRED sorts after CVDA_ACTIVE although 69 is less than 181.
     */
    static final String CVDA_ACQUIRED = "69";
    static final String CVDA_ACQUIRING = "71";
    /**
     * The interface keeps no map from value to name, so a reverse lookup has to scan the fields,
     * for example with getFields. Class.getFields returns fields in no particular order, so where
     * names share a value, the name a scan finds first is not fixed.
     */
    static final String CVDA_ACTIVE = "181";
    static final String CVDA_ACTIVITY = "1002";
    static final String CVDA_ADD = "291";
    static final String CVDA_ADDABLE = "41";
    static final String CVDA_ADDFAIL = "519";
    static final String CVDA_ADVANCE = "265";
    static final String CVDA_AINIT = "282";
    static final String CVDA_ALARM = "501";
    static final String CVDA_ALLCONN = "169";
    static final String CVDA_ALLOCATED = "81";
    static final String CVDA_ALLQUERY = "431";
    static final String CVDA_ALTERABLE = "52";
    static final String CVDA_ALTERNATE = "197";
    static final String CVDA_ALTPRTCOPY = "446";
    static final String CVDA_ANALYZER = "1126";
    static final String CVDA_AND = "1005";
    static final String CVDA_ANY = "158";
    static final String CVDA_APLKYBD = "391";
    static final String CVDA_APLTEXT = "393";    
    static final String CVDA_APPC = "124";
    static final String CVDA_APPCPARALLEL = "374";
    static final String CVDA_APPCSINGLE = "373";
    static final String CVDA_APPEND = "1036";
    static final String CVDA_APPLICATION = "559";
    static final String CVDA_APPLNAME = "338";
    static final String CVDA_ASACTL = "224";
    static final String CVDA_ASCII7 = "616";
    static final String CVDA_ASCII8 = "617";
    static final String CVDA_ASSEMBLER = "150";
    static final String CVDA_ASSERTED = "1104";
    static final String CVDA_ATI = "75";
    static final String CVDA_ATTENTION = "524";
    static final String CVDA_AUDALARM = "395";
    static final String CVDA_AUTOACTIVE = "630";
    static final String CVDA_AUTOARCH = "262";
    static final String CVDA_AUTOAUTH = "1095";
    static final String CVDA_AUTOCONN = "170";
    static final String CVDA_AUTOINACTIVE = "631";
    static final String CVDA_AUTOINIT = "284";
    static final String CVDA_AUTOINSTALL = "1140";
    static final String CVDA_AUTOPAGEABLE = "80";
    static final String CVDA_AUTOREGISTER = "1094";
    static final String CVDA_AUTOSTART = "618";
    static final String CVDA_AUTOTERMID = "1120";
    static final String CVDA_AUXILIARY = "247";
    static final String CVDA_AUXPAUSE = "313";
    static final String CVDA_AUXSTART = "312";
    static final String CVDA_AUXSTOP = "314";
    static final String CVDA_AVAILABLE = "95";
    static final String CVDA_BACKOUT = "192";
    static final String CVDA_BACKTRANS = "397";
    static final String CVDA_BACKUPNONBWO = "800";
    static final String CVDA_BASE = "10";
    static final String CVDA_BASEAPI = "1052";
    static final String CVDA_BASESPACE = "664";
    static final String CVDA_BASICAUTH = "1092";
    static final String CVDA_BDAM = "2";
    static final String CVDA_BEGINSESSION = "510";
    static final String CVDA_BELOW = "159";
    static final String CVDA_BGAM = "63";
    static final String CVDA_BINARY = "1038";
    static final String CVDA_BINIT = "283";
    static final String CVDA_BIT = "1020";
    static final String CVDA_BLK = "47";
    static final String CVDA_BLOCKED = "16";
    static final String CVDA_BOTH = "1100";
    static final String CVDA_BROWSABLE = "39";
    static final String CVDA_BSAM = "61";
    static final String CVDA_BUSY = "612";
    static final String CVDA_C = "149";
    static final String CVDA_CACHE = "791";
    static final String CVDA_CANCEL = "526";
    static final String CVDA_CANCELLED = "624";
    static final String CVDA_CANCELLING = "1025";
    static final String CVDA_CD = "491";
    static final String CVDA_CEDF = "370";
    static final String CVDA_CERTIFICAUTH = "1093";
    static final String CVDA_CFTABLE = "833";
    static final String CVDA_CGROUP = "902";
    static final String CVDA_CHANNEL = "1047";
    static final String CVDA_CHAR = "1019";
    static final String CVDA_CHUNKEND = "737";
    static final String CVDA_CHUNKNO = "735";
    static final String CVDA_CHUNKYES = "736";
    static final String CVDA_CICS = "660";
    /**
     * Shares "1052" with CVDA_BASEAPI above. A switch over strings cannot list both constants as
     * separate case labels, because duplicate case values are rejected, and a reverse lookup of
     * "1052" cannot tell which name was meant.
     */
    static final String CVDA_CICSAPI = "1052";
    static final String CVDA_CICSDATAKEY = "379";
    static final String CVDA_CICSECURITY = "195";
    static final String CVDA_CICSEXECKEY = "381";
    static final String CVDA_CICSTABLE = "101";
    static final String CVDA_CKOPEN = "1055";
    static final String CVDA_CLASSCACHE = "1075";
    static final String CVDA_CLEAR = "640";
    static final String CVDA_CLICONVERT = "743";
    static final String CVDA_CLIENT = "1122";
    static final String CVDA_CLIENTAUTH = "1032";
    static final String CVDA_CLIENTCERT = "1087";
    static final String CVDA_CLOSE = "741";
    static final String CVDA_CLOSED = "19";
    static final String CVDA_CLOSEFAILED = "349";
    static final String CVDA_CLOSELEAVE = "261";
    static final String CVDA_CLOSEREQUEST = "22";
    static final String CVDA_CLOSING = "21";
    static final String CVDA_CMDPROT = "673";
    static final String CVDA_CMDSECEXT = "207";
    static final String CVDA_CMDSECNO = "205";
    /**
     * Same value "207" as CVDA_CMDSECEXT two lines up, so a test with either constant also accepts
     * input meant for the other; "207".equals(CVDA_CMDSECEXT) and "207".equals(CVDA_CMDSECYES) are
     * both true.
     */
    static final String CVDA_CMDSECYES = "207";
    static final String CVDA_COBOL = "151";
    static final String CVDA_COBOLII = "375";
    static final String CVDA_COLD = "788";
    static final String CVDA_COLDACQ = "72";
    static final String CVDA_COLDQUERY = "433";
    static final String CVDA_COLDSTART = "266";
    static final String CVDA_COLOR = "399";
    static final String CVDA_COMMAREA = "1048";
    static final String CVDA_COMMIT = "208";
    static final String CVDA_COMMITFAIL = "792";
    static final String CVDA_COMPLETE = "1026";
    static final String CVDA_COMPOSITE = "1003";
    static final String CVDA_CONFFREE = "82";
    static final String CVDA_CONFRECEIVE = "83";
    static final String CVDA_CONFSEND = "84";
    static final String CVDA_CONNECT = "903";
    static final String CVDA_CONNECTED = "690";
    static final String CVDA_CONNECTING = "904";
    static final String CVDA_CONNECTION = "755";
    static final String CVDA_CONSISTENT = "723";
    static final String CVDA_CONSOLE = "66";
    static final String CVDA_CONTENTION = "836";
    static final String CVDA_CONTROLSHUT = "623";
    static final String CVDA_CONVERSE = "600";
    static final String CVDA_CONVIDLE = "518";
    static final String CVDA_COORDINATOR = "770";
    static final String CVDA_COPID = "908";
    static final String CVDA_COPY = "401";
    static final String CVDA_CORBA = "1101";
    static final String CVDA_CORBASERVER = "1141";
    static final String CVDA_CPLUSPLUS = "148";
    static final String CVDA_CREATE = "67";
    static final String CVDA_CRITICAL = "11";
    static final String CVDA_CSIGN = "905";
    static final String CVDA_CTERM = "906";
    static final String CVDA_CTLGALL = "632";
    static final String CVDA_CTLGMODIFY = "633";
    static final String CVDA_CTLGNONE = "634";
    static final String CVDA_CTRLABLE = "56";
    static final String CVDA_CTX = "907";
    static final String CVDA_CURRENT = "260";
    static final String CVDA_CUSERID = "909";
    static final String CVDA_DAE = "684";
    static final String CVDA_DATA = "508";
    static final String CVDA_DATASET = "756";
    static final String CVDA_DATASETFULL = "793";
    static final String CVDA_DATASTREAM = "543";
    static final String CVDA_DB2CONN = "1142";
    static final String CVDA_DB2ENTRY = "1143";
    static final String CVDA_DEADLOCK = "794";
    static final String CVDA_DEBUG = "1082";
    static final String CVDA_DEC = "46";
    static final String CVDA_DEFAULT = "198";
    static final String CVDA_DEFRESP1 = "497";
    static final String CVDA_DEFRESP1OR2 = "528";
    static final String CVDA_DEFRESP2 = "498";
    static final String CVDA_DEFRESP3 = "499";
    static final String CVDA_DELAY = "637";
    static final String CVDA_DELETABLE = "43";
    static final String CVDA_DELETE = "292";
    static final String CVDA_DELETEFAIL = "520";
    static final String CVDA_DELEXITERROR = "795";
    static final String CVDA_DEREGERROR = "679";
    static final String CVDA_DEREGISTERED = "678";
    static final String CVDA_DEST = "235";
    static final String CVDA_DISABLED = "24";
    static final String CVDA_DISABLEDHOST = "1125";
    static final String CVDA_DISABLING = "25";
    static final String CVDA_DISCARDFAIL = "513";
    static final String CVDA_DISCARDING = "1118";
    static final String CVDA_DISCONNING = "910";
    static final String CVDA_DISCREQ = "444";
    static final String CVDA_DISK1 = "252";
    static final String CVDA_DISK2 = "253";
    static final String CVDA_DISK2PAUSE = "254";
    static final String CVDA_DISPATCHABLE = "228";
    static final String CVDA_DISPATCHER = "1144";
    static final String CVDA_DOCTEMPLATE = "1145";
    static final String CVDA_DORMANT = "1024";
    static final String CVDA_DPLSUBSET = "383";
    static final String CVDA_DS3270 = "615";
    static final String CVDA_DUALCASE = "403";
    static final String CVDA_DUMMY = "781";
    static final String CVDA_DYNAMIC = "178";
    static final String CVDA_EB = "490";
    static final String CVDA_EBCDIC = "1039";
    static final String CVDA_ECI = "1098";
    static final String CVDA_EJB = "1102";
    static final String CVDA_EMERGENCY = "268";
    static final String CVDA_EMPTY = "210";
    static final String CVDA_EMPTYREQ = "31";
    static final String CVDA_ENABLED = "23";
    static final String CVDA_ENABLING = "51";
    static final String CVDA_ENDAFFINITY = "790";
    static final String CVDA_ENQUEUE = "1146";
    static final String CVDA_EQUAL = "911";
    static final String CVDA_ESDS = "5";
    static final String CVDA_EVENT = "334";
    static final String CVDA_EVENTFAIL = "1012";
    static final String CVDA_EVENTUAL = "3";
    static final String CVDA_EXCEPT = "332";
    static final String CVDA_EXCEPTRESP = "523";
    static final String CVDA_EXCI = "650";
    static final String CVDA_EXCTL = "48";
    static final String CVDA_EXECENQ = "751";
    static final String CVDA_EXECENQADDR = "752";
    static final String CVDA_EXIT = "912";
    static final String CVDA_EXITTRACE = "362";
    static final String CVDA_EXPECT = "747";
    static final String CVDA_EXPIRED = "1017";
    static final String CVDA_EXTENDEDDS = "405";
    static final String CVDA_EXTRA = "221";
    static final String CVDA_EXTSECURITY = "194";
    static final String CVDA_FAILED = "782";
    static final String CVDA_FAILEDBKOUT = "357";
    static final String CVDA_FAILINGBKOUT = "358";
    static final String CVDA_FCLOSE = "273";
    static final String CVDA_FILE = "238";
    static final String CVDA_FINALQUIESCE = "183";
    static final String CVDA_FINPUT = "270";
    static final String CVDA_FIRED = "1001";
    static final String CVDA_FIRSTINIT = "625";
    static final String CVDA_FIRSTQUIESCE = "182";
    static final String CVDA_FIXED = "12";
    static final String CVDA_FLUSH = "783";
    static final String CVDA_FMH = "502";
    static final String CVDA_FMHPARM = "385";
    static final String CVDA_FOPEN = "272";
    static final String CVDA_FORCE = "342";
    static final String CVDA_FORCECANCEL = "655";
    static final String CVDA_FORCECLOSE = "351";
    static final String CVDA_FORCECLOSING = "353";
    static final String CVDA_FORCED = "1013";
    static final String CVDA_FORCEPURGE = "237";
    /**
     * Equal to CVDA_FORCE, both "342"; any comparison against one passes for the other, and the
     * pair cannot be separate case labels in one switch.
     */
    static final String CVDA_FORCEUOW = "342";
    static final String CVDA_FORMATEDF = "606";
    static final String CVDA_FORMATTED = "542";
    static final String CVDA_FORMFEED = "407";
    static final String CVDA_FOUTPUT = "271";
    static final String CVDA_FREE = "85";
    static final String CVDA_FREEING = "94";
    static final String CVDA_FULL = "212";
    static final String CVDA_FULLAPI = "384";
    static final String CVDA_FULLAUTO = "1073";
    static final String CVDA_FWDRECOVABLE = "354";
    static final String CVDA_GENERIC = "651";
    static final String CVDA_GET = "748";
    static final String CVDA_GMT = "604";
    static final String CVDA_GOINGOUT = "172";
    static final String CVDA_GROUP = "913";
    static final String CVDA_GTFSTART = "317";
    static final String CVDA_GTFSTOP = "318";
    static final String CVDA_HEAD = "750";
    static final String CVDA_HEURBACKOUT = "758";
    static final String CVDA_HEURCOMMIT = "757";
    static final String CVDA_HEX = "45";
    static final String CVDA_HFORM = "409";
    static final String CVDA_HFSFILE = "1040";
    static final String CVDA_HIGH = "914";
    static final String CVDA_HILIGHT = "413";
    static final String CVDA_HOLD = "163";
    static final String CVDA_HOME = "1103";
    static final String CVDA_HTTP = "1096";
    static final String CVDA_HTTPNO = "1034";
    static final String CVDA_HTTPS = "1029";
    static final String CVDA_HTTPYES = "1033";
    static final String CVDA_IGNORE = "1";
    static final String CVDA_IGNORED = "1105";
    static final String CVDA_IGNORERR = "816";
    static final String CVDA_IIOP = "1097";
    static final String CVDA_IMMCLOSE = "350";
    static final String CVDA_IMMCLOSING = "352";
    /**
     * Equal to CVDA_BDAM ("2"), so a received "2" matches both constants; which one applies has to
     * come from context, not from the value.
     */
    static final String CVDA_IMMEDIATE = "2";
    static final String CVDA_IMMQUIESCED = "706";
    static final String CVDA_INACTIVE = "378";
    static final String CVDA_INBOUND = "547";
    static final String CVDA_INCOMPLETE = "1014";
    static final String CVDA_INDEXRECFULL = "796";
    static final String CVDA_INDIRECT = "122";
    static final String CVDA_INDOUBT = "620";
    static final String CVDA_INFLIGHT = "621";
    static final String CVDA_INITCOMPLETE = "628";
    static final String CVDA_INITIAL = "789";
    static final String CVDA_INITING = "1112";
    static final String CVDA_INOUT = "532";
    static final String CVDA_INPUT = "226";
    static final String CVDA_INSERVICE = "73";
    static final String CVDA_INSTALLED = "550";
    static final String CVDA_INSTALLFAIL = "512";
    static final String CVDA_INTERNAL = "1058";
    static final String CVDA_INTRA = "222";
    static final String CVDA_INTSTART = "310";
    static final String CVDA_INTSTOP = "311";
    static final String CVDA_INVALID = "359";
    static final String CVDA_IOERROR = "797";
    static final String CVDA_IRC = "121";
    static final String CVDA_ISOLATE = "658";
    static final String CVDA_JAVA = "147";
    static final String CVDA_JOURNALNAME = "1147";
    static final String CVDA_JOURNALNUM = "1148";
    static final String CVDA_JVM = "1080";
    static final String CVDA_JVMPOOL = "1149";
    static final String CVDA_JVMPROFILE = "1150";
    static final String CVDA_JVMPROGRAM = "1151";
    static final String CVDA_KATAKANA = "415";
    static final String CVDA_KEEP = "786";
    static final String CVDA_KEYED = "8";
    static final String CVDA_KILL = "232";
    static final String CVDA_KSDS = "6";
    static final String CVDA_LCKSTRUCFULL = "832";
    static final String CVDA_LEAVE = "811";
    static final String CVDA_LENV = "377";
    /**
     * CVDA_LENV and CVDA_LE370 both hold "377", so either name can be used for the same
     * comparison, and a reverse lookup yields whichever field a scan reaches first.
     */
    static final String CVDA_LE370 = "377";
    static final String CVDA_LIC = "493";
    static final String CVDA_LIGHTPEN = "417";
    static final String CVDA_LOAD = "834";
    static final String CVDA_LOCAL = "605";
    static final String CVDA_LOCKING = "837";
    static final String CVDA_LOG = "54";
    static final String CVDA_LOGICAL = "216";
    static final String CVDA_LOGTERM = "269";
    static final String CVDA_LOSE = "544";
    static final String CVDA_LOW = "915";
    static final String CVDA_LPA = "165";
    static final String CVDA_LSRPOOL = "1152";
    static final String CVDA_LUP = "541";
    static final String CVDA_LUSTAT = "525";
    static final String CVDA_LU61 = "125";
    static final String CVDA_MAIN = "248";
    static final String CVDA_MAP = "155";
    /**
     * Same "155" as CVDA_MAP on the line above; the two names are equal for every equals test
     * against a value.
     */
    static final String CVDA_MAPSET = "155";
    static final String CVDA_MCHCTL = "241";
    static final String CVDA_MDT = "506";
    static final String CVDA_MOD = "813";
    static final String CVDA_MODEANY = "189";
    /**
     * Shares "370" with CVDA_CEDF, and CVDA_NOCEDF ("371") likewise shares its value with
     * CVDA_SURROGATE below, so values in this range alone do not identify one name.
     */
    static final String CVDA_MODEL = "370";
    static final String CVDA_MODE24 = "190";
    static final String CVDA_MODE31 = "191";
    static final String CVDA_MONITOR = "1153";
    static final String CVDA_MORE = "492";
    static final String CVDA_MSRCONTROL = "419";
    static final String CVDA_MVS = "780";
    static final String CVDA_MVSTCB = "1154";
    static final String CVDA_NEGATIVE = "530";
    static final String CVDA_NEW = "28";
    static final String CVDA_NEWCOPY = "167";
    static final String CVDA_NEWSESSION = "485";
    static final String CVDA_NOALARM = "500";
    static final String CVDA_NOALTPRTCOPY = "447";
    static final String CVDA_NOANALYZER = "1127";
    static final String CVDA_NOAPLKYBD = "392";
    static final String CVDA_NOAPLTEXT = "394";
    static final String CVDA_NOAPPEND = "1037";
    static final String CVDA_NOAPPLNAME = "339";
    static final String CVDA_NOATI = "76";
    static final String CVDA_NOAUDALARM = "396";
    static final String CVDA_NOAUTHENTIC = "1091";
    static final String CVDA_NOAUTO = "1071";
    static final String CVDA_NOAUTOARCH = "263";
    static final String CVDA_NOBACKOUT = "193";
    static final String CVDA_NOBACKTRANS = "398";
    static final String CVDA_NOCEDF = "371";
    static final String CVDA_NOCLASSCACHE = "1076";
    static final String CVDA_NOCLEAR = "641";
    static final String CVDA_NOCLICONVERT = "744";
    static final String CVDA_NOCLOSE = "742";
    static final String CVDA_NOCMDPROT = "674";
    static final String CVDA_NOCOLOR = "400";
    static final String CVDA_NOCONNECT = "916";
    static final String CVDA_NOCONV = "556";
    static final String CVDA_NOCONVERSE = "601";
    static final String CVDA_NOCOPY = "402";
    static final String CVDA_NOCREATE = "68";
    static final String CVDA_NOCTL = "223";
    static final String CVDA_NODAE = "685";
    static final String CVDA_NODE = "1155";
    static final String CVDA_NODEBUG = "1083";
    static final String CVDA_NODISCREQ = "445";
    static final String CVDA_NODUALCASE = "404";
    static final String CVDA_NOEMPTYREQ = "32";
    static final String CVDA_NOEVENT = "335";
    static final String CVDA_NOEXCEPT = "333";
    static final String CVDA_NOEXCTL = "49";
    static final String CVDA_NOEXIT = "917";
    static final String CVDA_NOEXITTRACE = "363";
    static final String CVDA_NOEXTENDEDDS = "406";
    static final String CVDA_NOFMH = "503";
    static final String CVDA_NOFMHPARM = "386";
    static final String CVDA_NOFORCE = "1054";
    static final String CVDA_NOFORMATEDF = "607";
    static final String CVDA_NOFORMFEED = "408";
    static final String CVDA_NOHFORM = "410";
    static final String CVDA_NOHILIGHT = "414";
    static final String CVDA_NOHOLD = "164";
    static final String CVDA_NOINCONVERT = "745";
    static final String CVDA_NOISOLATE = "657";
    static final String CVDA_NOJVM = "1081";
    static final String CVDA_NOKATAKANA = "416";
    static final String CVDA_NOLIGHTPEN = "418";
    static final String CVDA_NOLOAD = "835";
    static final String CVDA_NOLOG = "55";
    static final String CVDA_NOLOSTLOCKS = "710";
    static final String CVDA_NOMDT = "507";
    static final String CVDA_NOMSGJRNL = "531";
    static final String CVDA_NOMSRCONTROL = "420";
    static final String CVDA_NONAUTOCONN = "171";
    static final String CVDA_NONCICS = "661";
    static final String CVDA_NONCRITICAL = "1090";
    static final String CVDA_NONE = "496";
    static final String CVDA_NONLE370 = "1084";
    static final String CVDA_NOOBFORMAT = "422";
    static final String CVDA_NOOBOPERID = "388";
    static final String CVDA_NOOUTCONVERT = "746";
    static final String CVDA_NOOUTLINE = "424";
    static final String CVDA_NOPARTITIONS = "426";
    static final String CVDA_NOPERF = "331";
    static final String CVDA_NOPHASEOUT = "1110";
    static final String CVDA_NOPRESETSEC = "243";
    static final String CVDA_NOPRINTADAPT = "428";
    static final String CVDA_NOPROGSYMBOL = "430";
    static final String CVDA_NOPRTCOPY = "449";
    static final String CVDA_NOQUERY = "432";
    static final String CVDA_NORECOVDATA = "700";
    static final String CVDA_NOREENTPROT = "681";
    static final String CVDA_NORELEASE = "918";
    static final String CVDA_NORELREQ = "443";
    static final String CVDA_NORESRCE = "337";
    static final String CVDA_NORESYNC = "934";
    static final String CVDA_NORETAINED = "711";
    static final String CVDA_NOREUSE = "294";
    static final String CVDA_NORMAL = "1016";    
    static final String CVDA_NORMALBKOUT = "356";
    static final String CVDA_NORMALRESP = "522";
    static final String CVDA_NORMI = "775";
    static final String CVDA_NOROLLBACK = "919";
    static final String CVDA_NOSECURITY = "196";
    static final String CVDA_NOSHUTDOWN = "289";
    static final String CVDA_NOSOSI = "435";
    static final String CVDA_NOSPI = "694";
    static final String CVDA_NOSRVCONVERT = "739";
    static final String CVDA_NOSSL = "1031";
    static final String CVDA_NOSTSN = "487";
    static final String CVDA_NOSWITCH = "285";
    static final String CVDA_NOSYNCPOINT = "603";
    static final String CVDA_NOSYSCONNECT = "654";
    static final String CVDA_NOSYSDUMP = "185";
    static final String CVDA_NOSYSLOG = "784";
    static final String CVDA_NOTADDABLE = "42";
    static final String CVDA_NOTALTERABLE = "53";
    /**
     * Same value "1" as CVDA_IGNORE; "1".equals on either constant is true, and both cannot appear
     * as separate case labels in one switch.
     */
    static final String CVDA_NOTAPPLIC = "1";
    static final String CVDA_NOTASKSTART = "608";
    static final String CVDA_NOTBROWSABLE = "40";
    static final String CVDA_NOTBUSY = "613";
    static final String CVDA_NOTCDEB = "495";
    static final String CVDA_NOTCONNECTED = "691";
    static final String CVDA_NOTCTRLABLE = "57";
    static final String CVDA_NOTDEFINED = "659";
    static final String CVDA_NOTDELETABLE = "44";
    static final String CVDA_NOTDYNAMIC = "1021";
    static final String CVDA_NOTEMPTY = "211";
    static final String CVDA_NOTERMINAL = "214";
    static final String CVDA_NOTEXTKYBD = "437";
    static final String CVDA_NOTEXTPRINT = "439";
    static final String CVDA_NOTFIRED = "1000";
    static final String CVDA_NOTFWDRCVBLE = "361";
    static final String CVDA_NOTINBOUND = "546";
    static final String CVDA_NOTINIT = "376";
    static final String CVDA_NOTINSTALLED = "551";
    static final String CVDA_NOTKEYED = "9";
    static final String CVDA_NOTLPA = "166";
    static final String CVDA_NOTPENDING = "127";
    static final String CVDA_NOTPURGEABLE = "161";
    static final String CVDA_NOTRANDUMP = "187";
    static final String CVDA_NOTREADABLE = "36";
    static final String CVDA_NOTREADY = "259";
    static final String CVDA_NOTRECOVABLE = "30";
    static final String CVDA_NOTREQUIRED = "667";
    static final String CVDA_NOTRLS = "721";
    static final String CVDA_NOTROUTABLE = "1022";
    static final String CVDA_NOTSOS = "669";
    static final String CVDA_NOTSUPPORTED = "15";
    static final String CVDA_NOTSUSPENDED = "1027";
    static final String CVDA_NOTTABLE = "100";
    static final String CVDA_NOTTI = "78";
    static final String CVDA_NOTUPDATABLE = "38";
    static final String CVDA_NOTWAIT = "920";
    static final String CVDA_NOUCTRAN = "451";
    static final String CVDA_NOUSER = "1011";
    static final String CVDA_NOVALIDATION = "441";
    static final String CVDA_NOVFORM = "412";
    static final String CVDA_NOWAIT = "341";
    static final String CVDA_NOWRITE = "275";
    static final String CVDA_NOZCPTRACE = "365";
    static final String CVDA_NRS = "774";
    static final String CVDA_N906 = "931";
    static final String CVDA_N906D = "921";
    static final String CVDA_OBFORMAT = "421";
    static final String CVDA_OBOPERID = "387";
    static final String CVDA_OBTAINING = "96";
    static final String CVDA_OFF = "200";
    static final String CVDA_OK = "274";
    static final String CVDA_OLD = "26";
    static final String CVDA_OLDCOPY = "162";
    static final String CVDA_OLDSESSION = "486";
    static final String CVDA_ON = "201";
    static final String CVDA_OPEN = "18";
    static final String CVDA_OPENAPI = "1053";
    static final String CVDA_OPENERROR = "798";
    static final String CVDA_OPENING = "20";
    static final String CVDA_OPENINPUT = "256";
    static final String CVDA_OPENOUTPUT = "257";
    static final String CVDA_OPID = "933";
    static final String CVDA_OPTIONS = "759";
    static final String CVDA_OR = "1006";
    static final String CVDA_OTS = "1107";
    static final String CVDA_OTSCOORD = "1108";
    static final String CVDA_OUTLINE = "423";
    static final String CVDA_OUTPUT = "227";
    static final String CVDA_OUTSERVICE = "74";
    static final String CVDA_OWNER = "753";
    static final String CVDA_PAGEABLE = "79";
    static final String CVDA_PARTITIONS = "425";
    static final String CVDA_PARTITIONSET = "156";
    /**
     * Holds "11", the same as CVDA_CRITICAL, so a check for one also succeeds for the other.
     */
    static final String CVDA_PATH = "11";
    static final String CVDA_PDSMEMBER = "1035";
    static final String CVDA_PENDBEGIN = "558";
    static final String CVDA_PENDDATA = "560";
    static final String CVDA_PENDFREE = "86";
    static final String CVDA_PENDING = "126";
    static final String CVDA_PENDINIT = "1113";
    static final String CVDA_PENDPASS = "565";
    static final String CVDA_PENDRECEIVE = "87";
    static final String CVDA_PENDRELEASE = "562";
    static final String CVDA_PENDRESOLVE = "1114";
    static final String CVDA_PENDSTART = "561";
    static final String CVDA_PENDSTSN = "557";
    static final String CVDA_PENDUNSOL = "564";
    static final String CVDA_PERF = "330";
    static final String CVDA_PERMANENT = "484";
    static final String CVDA_PIPELINE = "1124";
    static final String CVDA_PHASEIN = "168";
    static final String CVDA_PHASEOUT = "1111";
    static final String CVDA_PHYSICAL = "215";
    static final String CVDA_PLI = "152";
    static final String CVDA_PL1 = "152";
    static final String CVDA_POOL = "922";
    static final String CVDA_POSITIVE = "529";
    static final String CVDA_POST = "636";
    static final String CVDA_PRESETSEC = "242";
    static final String CVDA_PRIMARY = "110";
    static final String CVDA_PRINTADAPT = "427";
    static final String CVDA_PRIVATE = "174";
    static final String CVDA_PROCESS = "1010";
    static final String CVDA_PROFILE = "157";
    static final String CVDA_PROGAUTO = "1072";
    static final String CVDA_PROGRAM = "154";
    static final String CVDA_PROGSYMBOL = "429";
    static final String CVDA_PROTECTED = "504";
    static final String CVDA_PRTCOPY = "448";
    static final String CVDA_PUBLISH = "1085";
    static final String CVDA_PURGE = "236";
    static final String CVDA_PURGEABLE = "160";
    static final String CVDA_PUT = "749";
    static final String CVDA_QR = "1057";
    static final String CVDA_QUASIRENT = "1050";
    static final String CVDA_QUEUE = "814";
    static final String CVDA_QUIESCED = "707";
    static final String CVDA_QUIESCING = "708";
    static final String CVDA_READABLE = "35";
    static final String CVDA_READBACK = "209";
    /**
     * Holds "275", the same as CVDA_NOWRITE, so the two constants accept exactly the same input in
     * any equals test.
     */
    static final String CVDA_READONLY = "275";
    static final String CVDA_READY = "258";
    static final String CVDA_REBUILD = "923";
    static final String CVDA_RECEIVE = "88";
    static final String CVDA_RECEIVER = "1046";
    static final String CVDA_RECONNECT = "924";
    static final String CVDA_RECOVDATA = "701";
    static final String CVDA_RECOVERABLE = "29";
    static final String CVDA_RECOVERED = "277";
    static final String CVDA_RECOVERLOCKS = "712";
    static final String CVDA_RECOVERY = "1156";
    static final String CVDA_REENTPROT = "680";
    static final String CVDA_REGERROR = "677";
    static final String CVDA_REGISTERED = "670";
    static final String CVDA_REJECT = "815";
    static final String CVDA_RELATED = "675";
    static final String CVDA_RELEASE = "563";
    static final String CVDA_RELEASED = "70";
    static final String CVDA_RELEASING = "549";
    static final String CVDA_RELOAD = "1078";
    static final String CVDA_RELOADING = "1079";
    static final String CVDA_RELREQ = "442";
    static final String CVDA_REMLOSTLOCKS = "713";
    static final String CVDA_REMOTE = "4";
    static final String CVDA_REMOVE = "276";
    static final String CVDA_REMSESSION = "740";
    static final String CVDA_REMTABLE = "103";
    static final String CVDA_REPEATABLE = "724";
    static final String CVDA_REQUESTMODEL = "1157";
    static final String CVDA_REQUIRED = "666";
    static final String CVDA_REREAD = "812";
    static final String CVDA_RESET = "290";
    static final String CVDA_RESETLOCKS = "714";
    static final String CVDA_RESOLVING = "1115";
    static final String CVDA_RESRCE = "336";
    static final String CVDA_RESSECEXT = "204";
    static final String CVDA_RESSECINT = "203";
    static final String CVDA_RESSECNO = "202";
    /**
     * Equal to CVDA_RESSECEXT ("204"), in the same way CVDA_CMDSECYES equals CVDA_CMDSECEXT; a
     * value of "204" matches both.
     */
    static final String CVDA_RESSECYES = "204";
    static final String CVDA_RESPECTED = "1109";
    static final String CVDA_RESYNC = "702";
    static final String CVDA_RETAINED = "715";
    static final String CVDA_RETRACT = "1086";
    static final String CVDA_RETRY = "716";
    static final String CVDA_REUSE = "293";
    static final String CVDA_REVERTED = "264";
    /**
     * Shares "811" with CVDA_LEAVE, so the two cannot be told apart from the value alone.
     */
    static final String CVDA_REWIND = "811";
    static final String CVDA_RFC1123 = "646";
    static final String CVDA_RLS = "720";
    static final String CVDA_RLSACTIVE = "730";
    static final String CVDA_RLSGONE = "799";
    static final String CVDA_RLSINACTIVE = "731";
    static final String CVDA_RLSSERVER = "761";
    static final String CVDA_RMI = "771";
    static final String CVDA_ROLLBACK = "89";
    static final String CVDA_ROUTABLE = "1023";
    static final String CVDA_ROUTE = "638";
    static final String CVDA_RPG = "153";
    static final String CVDA_RRCOMMITFAIL = "830";
    static final String CVDA_RRDS = "7";
    static final String CVDA_RRINDOUBT = "831";
    static final String CVDA_RRMS = "1063";
    static final String CVDA_RTR = "527";
    static final String CVDA_RU = "494";
    static final String CVDA_RUNNING = "229";
    static final String CVDA_SCAN = "1088";
    static final String CVDA_SCS = "614";
    static final String CVDA_SECONDINIT = "626";
    static final String CVDA_SEND = "90";
    static final String CVDA_SENDER = "1045";
    static final String CVDA_SERVER = "1123";
    static final String CVDA_SESSION = "372";
    static final String CVDA_SESSIONFAIL = "517";
    static final String CVDA_SESSIONLOST = "516";
    static final String CVDA_SETFAIL = "514";
    static final String CVDA_SHARE = "27";
    static final String CVDA_SHARED = "173";
    static final String CVDA_SHUNTED = "762";
    static final String CVDA_SHUTDISABLED = "645";
    static final String CVDA_SHUTDOWN = "288";
    static final String CVDA_SHUTENABLED = "644";
    static final String CVDA_SIGN = "925";
    static final String CVDA_SIGNEDOFF = "245";
    static final String CVDA_SIGNEDON = "244";
    static final String CVDA_SINGLEOFF = "324";
    static final String CVDA_SINGLEON = "323";
    static final String CVDA_SKIP = "810";
    static final String CVDA_SMF = "255";
    static final String CVDA_SNA = "60";
    static final String CVDA_SOAP = "1044";
    static final String CVDA_SOS = "668";
    static final String CVDA_SOSABOVE = "683";
    static final String CVDA_SOSBELOW = "682";
    static final String CVDA_SOSI = "434";
    static final String CVDA_SPECIFIC = "652";
    static final String CVDA_SPECTRACE = "177";
    static final String CVDA_SPI = "693";
    static final String CVDA_SPRSTRACE = "175";
    static final String CVDA_SQLCODE = "926";
    static final String CVDA_SRVCONVERT = "738";
    static final String CVDA_SSL = "1030";
    static final String CVDA_STANDBY = "629";
    static final String CVDA_STANTRACE = "176";
    static final String CVDA_START = "635";
    static final String CVDA_STARTED = "609";
    static final String CVDA_STARTING = "772";
    static final String CVDA_STARTUP = "180";
    static final String CVDA_STATIC = "179";
    static final String CVDA_STATS = "1158";
    static final String CVDA_STOPPED = "610";
    static final String CVDA_STORAGE = "1159";
    static final String CVDA_STREAMNAME = "1160";
    static final String CVDA_STSN = "509";
    static final String CVDA_STSNSET = "488";    
    static final String CVDA_STSNTEST = "489";
    static final String CVDA_SUBORDINATE = "773";
    static final String CVDA_SUBPOOL = "1161";
    static final String CVDA_SUBSPACE = "663";
    static final String CVDA_SUPPORTED = "1106";
    /**
     * Holds "371", the same as CVDA_NOCEDF; a test for one accepts the other's value.
     */
    static final String CVDA_SURROGATE = "371";
    static final String CVDA_SUSPENDED = "231";
    static final String CVDA_SWITCH = "188";
    static final String CVDA_SWITCHALL = "287";
    static final String CVDA_SWITCHING = "225";
    static final String CVDA_SWITCHNEXT = "286";
    static final String CVDA_SYNCFREE = "91";
    static final String CVDA_SYNCPOINT = "602";
    static final String CVDA_SYNCRECEIVE = "92";
    static final String CVDA_SYNCSEND = "93";
    static final String CVDA_SYSCONNECT = "653";
    static final String CVDA_SYSDUMP = "184";
    static final String CVDA_SYSDUMPCODE = "1162";
    static final String CVDA_SYSLOG = "785";
    static final String CVDA_SYSPLEX = "662";
    static final String CVDA_SYSTEM = "643";
    static final String CVDA_SYSTEMOFF = "320";
    static final String CVDA_SYSTEMON = "319";
    static final String CVDA_TABLEMGR = "1163";
    static final String CVDA_TAKEOVER = "111";
    static final String CVDA_TAPE1 = "250";
    static final String CVDA_TAPE2 = "251";
    static final String CVDA_TASK = "233";
    static final String CVDA_TASKSUBPOOL = "1164";
    static final String CVDA_TASKSTART = "611";
    static final String CVDA_TCAM = "64";
    static final String CVDA_TCAMSNA = "65";
    static final String CVDA_TCEXITALL = "366";
    static final String CVDA_TCEXITALLOFF = "369";
    static final String CVDA_TCEXITNONE = "368";
    static final String CVDA_TCEXITSYSTEM = "367";
    static final String CVDA_TCLASS = "239";
    static final String CVDA_TCPIP = "1165";
    static final String CVDA_TCPIPSERVICE = "1166";
    static final String CVDA_TDQ = "767";
    static final String CVDA_TDQUEUE = "1167";
    static final String CVDA_TEMPLATENAME = "1168";
    static final String CVDA_TEMPORARY = "483";
    static final String CVDA_TERM = "234";
    static final String CVDA_TERMINAL = "213";
    static final String CVDA_TERMINATE = "1077";
    static final String CVDA_TEXTKYBD = "436";
    static final String CVDA_TEXTPRINT = "438";
    static final String CVDA_THIRDINIT = "627";
    static final String CVDA_THREADSAFE = "1051";
    static final String CVDA_TIME = "240";
    static final String CVDA_TIMEOUT = "511";
    static final String CVDA_TIMER = "1004";
    static final String CVDA_TPOOL = "932";
    static final String CVDA_TPS55M2 = "552";
    static final String CVDA_TPS55M3 = "553";
    static final String CVDA_TPS55M4 = "554";
    static final String CVDA_TPS55M5 = "555";
    static final String CVDA_TRACE = "760";
    static final String CVDA_TRANCLASS = "1169";
    static final String CVDA_TRANDUMP = "186";
    static final String CVDA_TRANDUMPCODE = "1170";
    static final String CVDA_TRANIDONLY = "452";
    static final String CVDA_TRANSACTION = "1171";
    static final String CVDA_TSQ = "768";
    static final String CVDA_TSQUEUE = "1172";
    static final String CVDA_TTI = "77";
    static final String CVDA_TWAIT = "927";
    static final String CVDA_TX = "929";
    static final String CVDA_TXID = "928";
    static final String CVDA_T3278M2 = "533";
    static final String CVDA_T3278M3 = "534";
    static final String CVDA_T3278M4 = "535";
    static final String CVDA_T3278M5 = "536";
    static final String CVDA_T3279M2 = "537";
    static final String CVDA_T3279M3 = "538";
    static final String CVDA_T3279M4 = "539";
    static final String CVDA_T3279M5 = "540";      
    static final String CVDA_UCTRAN = "450";
    static final String CVDA_UKOPEN = "1056";
    static final String CVDA_UNATTEMPTED = "820";
    static final String CVDA_UNAVAILABLE = "672";
    static final String CVDA_UNBLOCKED = "17";
    static final String CVDA_UNCOMMITTED = "722";
    static final String CVDA_UNCONNECTED = "703";
    static final String CVDA_UNDEFINED = "14";
    static final String CVDA_UNDETERMINED = "355";
    static final String CVDA_UNENABLED = "33";
    static final String CVDA_UNENABLING = "34";
    static final String CVDA_UNEXPECTED = "1015";
    static final String CVDA_UNEXPIRED = "1018";
    /**
     * Same "774" as CVDA_NRS, so an input of "774" matches both, and a reverse lookup cannot say
     * which one was meant.
     */
    static final String CVDA_UNKNOWN = "774";
    static final String CVDA_UNPROTECTED = "505";
    static final String CVDA_UNQUIESCED = "709";
    static final String CVDA_UNREGISTERED = "671";
    static final String CVDA_UNRESOLVED = "1116";
    static final String CVDA_UNSOLDATA = "521";
    static final String CVDA_UNUSABLE = "1117";
    static final String CVDA_UOW = "246";
    static final String CVDA_UPDATABLE = "37";
    static final String CVDA_UPDATING = "1049";
    static final String CVDA_URIMAP = "1173";
    static final String CVDA_URMTERMID = "1121";
    static final String CVDA_USER = "642";
    static final String CVDA_USERDATAKEY = "380";
    static final String CVDA_USEREXECKEY = "382";
    static final String CVDA_USERID = "930";
    static final String CVDA_USEROFF = "322";
    static final String CVDA_USERON = "321";
    static final String CVDA_USERTABLE = "102";
    static final String CVDA_VALID = "360";
    static final String CVDA_VALIDATION = "440";
    static final String CVDA_VARIABLE = "13";
    static final String CVDA_VERIFY = "1099";
    static final String CVDA_VFORM = "411";
    static final String CVDA_VRRDS = "732";
    /**
     * Holds "3", equal to CVDA_EVENTUAL, so a match on this constant does not rule out the other.
     */
    static final String CVDA_VSAM = "3";
    /**
     * Shares "60" with CVDA_SNA; as with each shared value above, both constants are equal under
     * equals and cannot be separate case labels in one switch.
     */
    static final String CVDA_VTAM = "60";
    static final String CVDA_WAIT = "340";
    static final String CVDA_WAITCOMMIT = "763";
    static final String CVDA_WAITER = "754";
    static final String CVDA_WAITFORGET = "622";
    static final String CVDA_WAITING = "765";
    static final String CVDA_WAITRMI = "766";
    static final String CVDA_WARMSTART = "267";
    static final String CVDA_WEBSERVICE = "1174";
    static final String CVDA_WIN = "545";
    static final String CVDA_XCF = "665";
    static final String CVDA_XM = "123";
    static final String CVDA_XNOTDONE = "144";
    static final String CVDA_XPLINK = "1068";
    static final String CVDA_XOK = "143";
    /**
     * Being compile-time constant strings, these values are copied into the classes that use them,
     * so changing any value means rebuilding those classes. A field of the same name declared in
     * an implementing class hides the one here.
     */
    static final String CVDA_ZCPTRACE = "364";
}
