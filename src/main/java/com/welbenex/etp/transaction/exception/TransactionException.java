/*
 * Defines a runtime exception that carries a numeric response code, a secondary code, a text, an
 * abend code, a two-byte function code, a six-byte response array and a dump flag. The
 * explicit-code constructors store what they are given and then copy every field except the cause
 * from a wrapped TransactionException, if there is one. The single-Throwable constructor instead
 * maps Java exception types onto response codes. Unset values are filled in when read, from the
 * static RESP_TEXT, ABEND_CODE and RCODE tables indexed by response code, and getMessage joins
 * them into one line. The static raise method turns loosely typed values into codes and throws.
 */
package com.welbenex.etp.transaction.exception;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.LogSetup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.ejb.EJBException;

/**
 * Exception for catching ETP specific error condition exceptions
 */
public class TransactionException extends RuntimeException implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither default response code is read by this class; constructors default missing codes to
	 * the literal 0.
	 */
	public static final int DEFAULT_RESPONSE_CODE = 0;
	public static final int DEFAULT_RESPONSE_CODE_2 = 0;
	/**
	 * Returned by getResponseArray when no explicit array is set and the table has no entry for
	 * the code; getMessage omits it because every byte is zero.
	 */
	public static final byte[] DEFAULT_RCODE = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Returned by getExceptionText when the stored text is null or empty, so that method never
	 * returns an empty string.
	 */
	public static final String DEFAULT_ERROR_MESSAGE = " ";

	/**
	 * Constant secondary-code values for callers to pass as responseCode2; the constructors here
	 * do not set them themselves.
	 */
	public static final int RESP2_JAVA = 100;
	public static final int RESP2_JAVAX = 200;
	public static final int RESP2_TRANSACTION = 300;
	public static final int RESP2_HCI = 400;
	public static final int RESP2_OTHER = 500;

	public static final int RESP2_NAMING_EXCEPTION = 601;
	public static final int RESP2_NULL_POINTER_EXCEPTION = 602;
	public static final int RESP2_SQL_EXCEPTION = 603;

	// RESPONSE CODES

	public static final int NORMAL = 0;

	/**
	 * Each response code is also the index of its entry in RESP_TEXT, ABEND_CODE and RCODE, so the
	 * values must stay dense from NORMAL = 0 upward and match the order of those arrays.
	 */
	public static final int ERROR = 1;

	public static final int RDATT = 2;

	public static final int WRBRK = 3;

	public static final int EOF = 4;

	public static final int EODS = 5;

	public static final int EOC = 6;

	public static final int INBFMH = 7;

	public static final int ENDINPT = 8;

	public static final int NONVAL = 9;

	public static final int NOSTART = 10;

	public static final int TERMIDERR = 11;

	public static final int FILENOTFOUND = 12;

	public static final int NOTFND = 13;

	public static final int DUPREC = 14;

	public static final int DUPKEY = 15;

	public static final int INVREQ = 16;

	public static final int IOERR = 17;

	public static final int NOSPACE = 18;

	public static final int NOTOPEN = 19;

	public static final int ENDFILE = 20;

	public static final int ILLOGIC = 21;

	public static final int LENGERR = 22;

	public static final int QZERO = 23;

	public static final int SIGNAL = 24;

	public static final int QBUSY = 25;

	public static final int ITEMERR = 26;

	public static final int PGMIDERR = 27;

	public static final int TRANSIDERR = 28;

	public static final int ENDDATA = 29;

	public static final int INVTSREQ = 30;

	public static final int EXPIRED = 31;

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

	public static final int NOSTG = 42;

	public static final int JIDERR = 43;

	public static final int QIDERR = 44;

	public static final int NOJBUFSP = 45;

	public static final int DSSTAT = 46;

	public static final int SELNERR = 47;

	public static final int FUNCERR = 48;

	public static final int UNEXPIN = 49;

	public static final int NOPASSBKRD = 50;

	public static final int NOPASSBKWR = 51;

	public static final int SEGIDERR = 52;

	public static final int SYSIDERR = 53;

	public static final int ISCINVREQ = 54;

	public static final int ENQBUSY = 55;

	public static final int ENVDEFERR = 56;

	public static final int IGREQCD = 57;

	public static final int SESSIONERR = 58;

	public static final int SYSBUSY = 59;

	public static final int SESSBUSY = 60;

	public static final int NOTALLOC = 61;

	public static final int CBIDERR = 62;

	public static final int INVEXITREQ = 63;

	public static final int INVPARTNSET = 64;

	public static final int INVPARTN = 65;

	public static final int PARTNFAIL = 66;

	public static final int ERROR67 = 67;

	public static final int ERROR68 = 68;

	public static final int USERIDERR = 69;

	public static final int NOTAUTH = 70;

	public static final int VOLIDERR = 71;

	public static final int SUPPRESSED = 72;

	public static final int ERROR73 = 73;

	public static final int ERROR74 = 74;

	public static final int RESIDERR = 75;

	public static final int ERROR76 = 76;

	public static final int ERROR77 = 77;

	public static final int ERROR78 = 78;

	public static final int ERROR79 = 79;

	public static final int NOSPOOL = 80;

	public static final int TERMERR = 81;

	public static final int ROLLEDBACK = 82;

	public static final int END = 83;

	public static final int DISABLED = 84;

	public static final int ALLOCERR = 85;

	public static final int STRELERR = 86;

	public static final int OPENERR = 87;

	public static final int SPOLBUSY = 88;

	public static final int SPOLERR = 89;

	public static final int NODEIDERR = 90;

	public static final int TASKIDERR = 91;

	public static final int TCIDERR = 92;

	public static final int DSNNOTFOUND = 93;

	public static final int LOADING = 94;

	public static final int MODELIDERR = 95;

	public static final int OUTDESCRERR = 96;

	public static final int PARTNERIDERR = 97;

	public static final int PROFILEIDERR = 98;

	public static final int NETNAMERR = 99;

	public static final int LOCKED = 100;

	public static final int RECORDBUSY = 101;

	public static final int UOWNOTFOUND = 102;

	public static final int UOWLNOTFOUND = 103;

	public static final int LINKABEND = 104;

	public static final int CHANGED = 105;

	public static final int PROCESSBUSY = 106;

	public static final int ACTIVITYBUSY = 107;

	public static final int PROCESSERR = 108;

	public static final int ACTIVITYERR = 109;

	public static final int CONTAINERERR = 110;

	public static final int EVENTERR = 111;

	public static final int TOKENERR = 112;

	public static final int NOTFINISHED = 113;

	public static final int POOLERR = 114;

	public static final int TIMERERR = 115;

	public static final int SYMBOLERR = 116;

	public static final int TEMPLATERR = 117;

	public static final int ERROR118 = 118;

	public static final int ERROR119 = 119;

	public static final int ERROR120 = 120;

	public static final int ERROR121 = 121;

	public static final int CHANNELERR = 122;

	public static final int ERROR123 = 123;

	public static final int ERROR124 = 124;

	public static final int ERROR125 = 125;

	public static final int INCOMPLETE = 126;

	public static final int ERROR127 = 127;

	/**
	 * The four Java codes below are set by the single-Throwable constructor: 128 for non-Exception
	 * throwables, 129 for checked exceptions and 130 for runtime exceptions that match no more
	 * specific case.
	 */
	public static final int JAVA_THROWABLE = 128;

	public static final int JAVA_EXCEPTION = 129;

	public static final int JAVA_RUNTIME_EXCEPTION = 130;

	public static final int UNIMPLEMENTED = 131;

	public static final int UNSUPPORTED_COMMAND = 132;

	public static final int UNSUPPORTED_OPTION = 133;

	public static final int UNSUPPORTED_VALUE = 134;
	
	public static final int UNSUPPORTED_SERVICE = 135;

	public static final int MISSING_REQUIRED_OPTION = 136;

	/**
	 * Lies far outside the tables, so every table lookup for it fails; getRespText names it
	 * "AIDKEY" as a special case, and the abend-code constructor gives it "????".
	 */
	public static final int AIDKEY = 1024;

	/**
	 * Printable names indexed by response code, 137 entries for codes 0 to 136. Names from 128
	 * onward use hyphens or spaces where the constants use underscores. Any index outside 0..136
	 * makes getRespText fall back to "AIDKEY" or "JAVAERR".
	 */
	public static final String[] RESP_TEXT = {
		"NORMAL", "ERROR", "RDATT", "WRBRK", "EOF", "EODS", "EOC",
		"INBFMH", "ENDINPT", "NONVAL", "NOSTART", "TERMIDERR", "FILENOTFOUND",
		"NOTFND", "DUPREC", "DUPKEY", "INVREQ", "IOERR", "NOSPACE",
		"NOTOPEN", "ENDFILE", "ILLOGIC", "LENGERR", "QZERO", "SIGNAL",
		"QBUSY", "ITEMERR", "PGMIDERR", "TRANSIDERR", "ENDDATA", "INVTSREQ",
		"EXPIRED", "RETPAGE", "RTEFAIL", "RTESOME", "TSIOERR", "MAPFAIL",
		"INVERRTERM", "INVMPSZ", "IGREQID", "OVERFLOW", "INVLDC", "NOSTG",
		"JIDERR", "QIDERR", "NOJBUFSP", "DSSTAT", "SELNERR", "FUNCERR",
		"UNEXPIN", "NOPASSBKRD", "NOPASSBKWR", "SEGIDERR", "SYSIDERR", "ISCINVREQ",
		"ENQBUSY", "ENVDEFERR", "IGREQCD", "SESSIONERR", "SYSBUSY", "SESSBUSY",
		"NOTALLOC", "CBIDERR", "INVEXITREQ", "INVPARTNSET", "INVPARTN", "PARTNFAIL",
		"ERROR67", "ERROR68", "USERIDERR", "NOTAUTH", "VOLIDERR", "SUPPRESSED",
		"ERROR73", "ERROR74", "RESIDERR", "ERROR76", "ERROR77", "ERROR78",
		"ERROR79", "NOSPOOL", "TERMERR", "ROLLEDBACK", "END", "DISABLED",
		"ALLOCERR", "STRELERR", "OPENERR", "SPOLBUSY", "SPOLERR", "NODEIDERR",
		"TASKIDERR", "TCIDERR", "DSNNOTFOUND", "LOADING", "MODELIDERR", "OUTDESCRERR",
		"PARTNERIDERR", "PROFILEIDERR", "NETNAMERR", "LOCKED", "RECORDBUSY", "UOWNOTFOUND",
		"UOWLNOTFOUND", "LINKABEND", "CHANGED", "PROCESSBUSY", "ACTIVITYBUSY", "PROCESSERR",
		"ACTIVITYERR", "CONTAINERERR", "EVENTERR", "TOKENERR", "NOTFINISHED", "POOLERR",
		"TIMERERR", "SYMBOLERR", "TEMPLATERR", "ERROR118", "ERROR119", "ERROR120",
		"ERROR121", "CHANNELERR", "ERROR123", "ERROR124", "ERROR125", "INCOMPLETE",
		"ERROR127",
		"JAVA-THROWABLE", "JAVA-EXCEPTION", "JAVA-RUNTIME-EXCEPTION",
		"UNIMPLEMENTED", "UNSUPPORTED COMMAND", "UNSUPPORTED OPTION", "UNSUPPORTED VALUE",
		"UNSUPPORTED SERVICE",
		"MISSING REQUIRED OPTION"
	};

	/**
	 * Four-character abend codes indexed by response code, 137 entries like RESP_TEXT. Entry 0 is
	 * all blanks, which getMessage trims and leaves out of the ABCODE part.
	 */
	public static final String[] ABEND_CODE = { 
		"    ", "AEIA", "AEIB", "AEIC", "AEID", "AEIE", "AEIF", "AEIG",
		"AEIH", "AEII", "AEIJ", "AEIK", "AEIL", "AEIM", "AEIN", "AEIO",
		"AEIP", "AEIQ", "AEIR", "AEIS", "AEIT", "AEIU", "AEIV", "AEIW",
		"AEIX", "AEIY", "AEIZ", "AEI0", "AEI1", "AEI2", "AEI3", "AEI4",
		"AEI5", "AEI6", "AEI7", "AEI8", "AEI9", "AEYA", "AEYB", "AEYC",
		"AEYD", "AEYE", "AEYF", "AEYG", "AEYH", "AEYI", "AEYJ",
		"AEYK", "AEYL", "AEYM", "AEYN", "AEYO", "AEYP", "AEYQ", "AEYR",
		"AEYS", "AEYT", "AEYU", "AEYV", "AEYW", "AEYX", "AEYY", "AEYZ",
		"AEY0", "AEY1", "AEY2", "AEY3", "AEY4", "AEY5", "AEYX", "AEY7",
		"AEXV", "AEY9", "AEXA", "AEXB", "AEXC", "AEXD", "AEXE", "AEXF",
		"AEXG", "AEXH", "AEXI", "AEXJ", "AEXK", "AEXL", "AEXM", "AEXN",
		"AEXO", "AEXP", "AEXQ", "AEXR", "AEXX", "AEX0", "AEX1", "AEX2",
		"AEX3", "AEX4", "AEX5", "AEX6", "AEX7", "AEX8", "AEX9", "A102",
		"A103", "A104", "A105", "A106", "A107", "A108", "A109", "A110",
		"A111", "A112", "A113", "A114", "A115", "A116", "A117", "A118",
		"A119", "A120", "A121", "A122", "A123", "A124", "A125", "A126",
		"A127", "AJTH", "AJEX", "AJRE", "AUNM", "AUNC", "AUNO", "AUNV",
		"AUNS", "AMRO"
	};

	// Response arrays, indexed by response code. Entries longer than 6 bytes hold
	// 7-byte groups: the first FCN byte followed by the 6 RCODE bytes.
	public static final byte[][] RCODE = {
		/* NORMAL 0 */
		null,
		/* ERROR  1 */
		null,
		/* RDATT 2 */
		{ -28, 0, 0, 0, 0, 0 },
		/* WRBRK 3 */
		{ -29, 0, 0, 0, 0, 0 },
		/* EOF 4 */
		{ 4, 0, 0, 0, 0, 0 },
		/* EODS 5*/
		{ 16, 17, 4, 0, 0, 0 },
		/* EOC 6 */
		{ -63, 0x20, 8, 0, 0, 0 },
		/* INBFMH 7 */
		{ 0, 0x40, 0, 0, 0, 0 },
		/* ENDINPT 8 */
		{ -62, 0, 0, 0, 0, 0 },
		/* NONVAL 9 */
		{ 0, 0, 0, -9, 0, 0 },
		/* NOSTART 10 */
		{ 0, 0, 0, -10, 0, 0 },
		/* TERMIDERR 11 */
		{ 4, -26, 0, 0, 0, 0, 0, 16, 18, 0, 0, 0, 0, 0 },
		/* FILENOTFOUND 12 */
		{ 1, 0, 0, 0, 0, 0 },
		/* NOTFND 13 */
		{ -127, 0, 0, 0, 0, 0 },
		/* DUPREC 14 */
		{ -126, 0, 0, 0, 0, 0 },
		/* DUPKEY 15 */
		{ -124, 0, 0, 0, 0, 0 },
		/* INVREQ 16 */
		{ 2, -32, 0, 0, 0, 0, 0, 4, -32, 0, 0, 0, 0, 0, 6, 8, 0, 0, 0, 0, 0, 8, -32, 0, 0, 0, 0, 0, 10, 32, 0, 0, 0, 0, 0, 14, -32, 0, 0, 0, 0, 0, 16, -1, 0, 0, 0, 0, 0 },
		/* IOERR 17 */
		{ 6, -128, 0, 0, 0, 0, 0, 0x10, 4, 0, 0, 0, 0, 0, 10, 4, 0, 0, 0, 0, 0, 20, 7, 0, 0, 0, 0, 0 },
		/* NOSPACE 18 */
		{ 6, -125, 0, 0, 0, 0, 0, 8, 0x10, 0, 0, 0, 0, 0, 10, 8, 0, 0, 0, 0, 0 },
		/* NOTOPEN 19 */
		{ 6, 12, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 20, 5, 0, 0, 0, 0, 0, 86, 0, 0, 0, 19, 0, 0 },
		/* ENDFILE 20 */
		{ 6, 15, 0, 0, 0, 0, 0, 86, 0, 0, 0, 20, 0, 0 },
		/* ILLOGIC 21 */
		{ 2, 21, 0, 0, 0, 0 },
		/* LENGERR 22 */
		{ 4, -31, 0, 0, 0, 0, 0, 6, -31, 0, 0, 0, 0, 0, 10, -31, 0, 0, 0, 0, 0, 12, -31, 0, 0, 0, 0, 0, 14, -31, 0, 0, 0, 0, 0, 16, -31, 0, 0, 0, 0, 0, 18, -31, 0, 0, 0, 0, 0, 20, 6, 0, 0, 0, 0, 0, 24, -31, 0, 0, 0, 0, 0, 26, -31, 0, 0, 0, 0, 0, 86, 0, 0, 0, 22, 0, 0 },
		/* QZERO 23 */
		{ 1, 0, 0, 0, 0, 0 },
		/* SIGNAL 24 */
		{ -27, 0, 0, 0, 0, 0 },
		/* QBUSY 25 */
		{ -64, 0, 0, 0, 0, 0 },
		/* ITEMERR 26 */
		{ 1, 0, 0, 0, 0, 0 },
		/* PGMIDERR 27 */
		{ 1, 0, 0, 0, 0, 0 },
		/* TRANSIDERR 28 */
		{ 17, 0, 0, 0, 0, 0 },
		/* ENDDATA 29 */
		{ 1, 0, 0, 0, 0, 0 },
		/* INVTSREQ 30 */
		null,
		/* EXPIRED 31 */
		{ 18, 0, 0, 0, 0, 0 },
		/* RETPAGE 32 */
		{ 2, 0, 0, 0, 0, 0 },
		/* RTEFAIL 33 */
		{ -128, 0, 0, 0, 0, 0 },
		/* RTESOME 34 */
		{ 64, 0, 0, 0, 0, 0 },
		/* TSIOERR 35 */
		{ 4, -128, 0, 0, 0, 0 },
		/* MAPFAIL 36 */
		{ 4, 0, 0, 0, 0, 0 },
		/* INVERRTERM 37 */
		{ 32, 0, 0, 0, 0, 0 },
		/* INVMPSZ 38 */
		{ 8, 0, 0, 0, 0, 0 },
		/* IGREQID 39 */
		{ 0, 0, 0x10, 0, 0, 0 },
		/* OVERFLOW 40 */
		{ 0, 0, 1, 0, 0, 0 },
		/* INVLDC 41 */
		{ 0, 0x10, 0, 0, 0, 0 },
		/* NOSTG 42 */
		{ -30, 42, 0, 0, 0, 0 },
		/* JIDERR 43 */
		{ 1, 0, 0, 0, 0, 0 },
		/* QIDERR 44 */
		{ 2, 0, 0, 0, 0, 0 },
		/* NOJBUFSP 45 */
		{ 9, 0, 0, 0, 0, 0 },
		/* DSSTAT 46 */
		{ 4, 0, 0, 0, 0, 0 },
		/* SELNERR 47 */
		{ 12, 0, 0, 0, 0, 0 },
		/* FUNCERR 48 */
		{ 8, 0, 0, 0, 0, 0 },
		/* UNEXPIN 49 */
		{ 16, 0x20, 0, 0, 0, 0 },
		/* NOPASSBKRD 50 */
		{ -25, 0, 0, 0, 0, 0 },
		/* NOPASSBKWR 51 */
		{ -24, 0, 0, 0, 0, 0 },
		/* SEGIDERR 52 */
		null,
		/* SYSIDERR 53 */
		{ -48, 0, 0, 0, 0, 0 },
		/* ISCINVREQ 54 */
		{ -47, 0, 0, 0, 0, 0 },
		/* ENQBUSY 55 */
		{ 0x32, 0, 0, 0, 0, 0 },
		/* ENVDEFERR 56 */
		{ -23, 0, 0, 0, 0, 0 },
		/* IGREQCD 57 */
		{ -22, 0x40, 0x2b, 0, 0, 0, },
		/* SESSIONERR 58 */
		{ -46, 0, 0, 0, 0, 0 },
		/* SYSBUSY 59 */
		{ -45, 0, 0, 0, 0, 0 },
		/* SESSBUSY 60 */
		{ -44, 0, 0, 0, 0, 0 },
		/* NOTALLOC 61 */
		{ -43, 0, 0, 0, 0, 0 },
		/* CBIDERR 62 */
		{ -21, 0, 0, 0, 0, 0 },
		/* INVEXITREQ 63 */
		{ -128, 0, 0, 0, 0, 0 },
		/* INVPARTNSET 64 */
		{ 0, 8, 0, 0, 0, 0 },
		/* INVPARTN 65 */
		null,
		/* PARTNFAIL 66 */
		{ 0, 2, 0, 0, 0, 0 },
		/* ERROR67 67 */
		null,
		/* ERROR68 68 */
		null,
		/* USERIDERR 69 */
		{ -42, 0, 0, 0, 0, 0 },
		/* NOTAUTH 70 */
		{ -42, 0, 0x46, 0, 0, 0 },
		/* VOLIDERR 71 */
		null,
		/* SUPPRESSED 72 */
		{ -123, 0, 0, 0, 0, 0 },
		/* ERROR73 73 */
		null,
		/* ERROR74 74 */
		null,
		/* RESIDERR 75 */
		null,
		/* ERROR76 76 */
		null,
		/* ERROR77 77 */
		null,
		/* ERROR78 78 */
		null,
		/* ERROR79 79 */
		null,
		/* NOSPOOL 80 */
		{ 0, 0, 0, 0x50, 0, 0 },
		/* TERMERR 81 */
		{ -15, 0, 0, 0, 0, 0 },
		/* ROLLEDBACK 82 */
		{ 1, 0, 0, 0, 0, 0 },
		/* END 83 */
		null,
		/* DISABLED 84 */
		{ 13, 0, 0, 0, 0, 0 },
		/* ALLOCERR 85 */
		{ 0, 0, 0, 0x55, 0, 0 },
		/* STRELERR 86 */
		{ 0, 0, 0, 0x56, 0, 0 },
		/* OPENERR 87 */
		{ 0, 0, 0, 0x57, 0, 0 },
		/* SPOLBUSY 88 */
		{ 0, 0, 0, 0x58, 0, 0 },
		/* SPOLERR 89 */
		{ 0, 0, 0, 0x59, 0, 0 },
		/* NODEIDERR 90 */
		{ 0, 0, 0, 0x5a, 0, 0 },
		/* TASKIDERR 91 */
		null,
		/* TCIDERR 92 */
		null,
		/* DSNNOTFOUND 93 */
		null,
		/* LOADING 94 */
		{ -122, 0, 0, 0, 0, 0 },
		/* MODELIDERR 95 */
		null,
		/* OUTDESCRERR 96 */
		null,
		/* PARTNERIDERR 97 */
		{ -20, 0, 0, 0, 0, 0 },
		/* PROFILEIDERR 98 */
		null,
		/* NETNAMERR 99 */
		{ -19, 0, 0, 0, 0, 0 },
		/* LOCKED 100 */
		{ 3, 0, 0, 0, 0, 0 },
		/* RECORDBUSY 101 */
		{ 5, 0, 0, 0, 0, 0 },
		/* UOWNOTFOUND 102 */
		null,
		/* UOWLNOTFOUND 103 */
		null,
		/* LINKABEND 104 */
		null,
		/* CHANGED 105 */
		null,
		/* PROCESSBUSY 106 */
		null,
		/* ACTIVITYBUSY 107 */
		null,
		/* PROCESSERR 108 */
		null,
		/* ACTIVITYERR 109 */
		null,
		/* CONTAINERERR 110 */
		null,
		/* EVENTERR 111 */
		null,
		/* TOKENERR 112 */
		null,
		/* NOTFINISHED 113 */
		null,
		/* POOLERR 114 */
		null,
		/* TIMERERR 115 */
		null,
		/* SYMBOLERR 116 */
		null,
		/* TEMPLATERR 117 */
		null,
		/* ERROR118 118 */
		null,
		/* ERROR119 119 */
		null,
		/* ERROR120 120 */
		null,
		/* ERROR121 121 */
		null,
		/* CHANNELERR 122 */
		null,
		/* ERROR123 123 */
		null,
		/* ERROR124 124 */
		null,
		/* ERROR125 125 */
		null,
		/* INCOMPLETE 126 */
		null,
		/* ERROR127 127 */
		null,
		/* JAVA_THROWABLE 128 */
		null,
		/* JAVA_EXCEPTION 129 */
		null,
		/* JAVA_RUNTIME_EXCEPTION 130 */
		null,
		/* UNIMPLEMENTED 131 */
		null,
		/* UNSUPPORTED_COMMAND 132 */
		null,
		/* UNSUPPORTED_OPTION 133 */
		null,
		/* UNSUPPORTED_VALUE 134 */
		null,
		/* UNSUPPORTED_SERVICE 135 */
		null,
		/* MISSING_REQUIRED_OPTION 136 */
		null
	};

	/**
	 * Optional name that overrides the RESP_TEXT name in getExceptionId. It is set to "ABEND" for
	 * an explicit abend code with response code 0, and by the Throwable constructor to names such
	 * as "IOERR".
	 */
	private String id;
	private int responseCode;
	private int responseCode2;
	private String exceptionText;
	private Throwable nestedException;
	/**
	 * Explicit response array. When set, it is always six bytes, because setResponseArray pads or
	 * truncates; when null, getResponseArray reads the RCODE table instead.
	 */
	private byte[] rcode;
	/**
	 * High and low bytes of the function code, written by setFcn. fcn1 also selects the 7-byte
	 * group inside multi-group RCODE entries, and getMessage prints an FCN part only when fcn1 is
	 * non-zero.
	 */
	private byte fcn1, fcn2;
	/**
	 * Null means "derive from ABEND_CODE when read". Only the abend-code constructors and
	 * setAbendCode store a value directly.
	 */
	private String abendCode;
	/**
	 * Starts true. It changes only when copied from a wrapped TransactionException or taken from
	 * an AbendException's hasDump.
	 */
	private boolean dump = true;

	/**
	 * Runs at the end of each explicit-code constructor, after that constructor has stored its own
	 * codes and text. A wrapped TransactionException therefore overrides them all, including a
	 * null abendCode. For example, new TransactionException(inner, "x", 16, 0) with inner's
	 * response code 13 ends up with 13 and inner's text. Only one EJBException layer is unwrapped.
	 * If its cause is null, nothing is copied.
	 */
	private void fill(Throwable t) {

		if (t instanceof EJBException) {
			t = ((EJBException)t).getCause();
		}
		if (t instanceof TransactionException) {
			TransactionException te = (TransactionException)t;
			id = te.id;
			responseCode = te.responseCode;
			responseCode2 = te.responseCode2;
			exceptionText = te.exceptionText;
			rcode = te.rcode;
			fcn1 = te.fcn1;
			fcn2 = te.fcn2;
			abendCode = te.abendCode;
			dump = te.dump;
		}

	}

	/**
	 * This constructor and the ones down to the four-argument form all delegate to it, passing
	 * null for a missing cause or text and 0 for a missing secondary code.
	 */
	public TransactionException(int responseCode) {
		this((Throwable)null, (String)null, responseCode, 0);
	}

	public TransactionException(Throwable nestedException, int responseCode) {
		this(nestedException, (String)null, responseCode, 0);
	}

	public TransactionException(int responseCode, int responseCode2) {
		this((Throwable)null, (String)null, responseCode, responseCode2);
	}

	public TransactionException(Throwable nestedException, int responseCode, int responseCode2) {
		this(nestedException, (String)null, responseCode, responseCode2);
	}

	/**
	 * Private, and uses response code 0, so an empty text falls back to the name of code 0.
	 */
	@SuppressWarnings("unused")
	private TransactionException(String exceptionText) {
		this((Throwable)null, exceptionText, 0, 0);
	}

	@SuppressWarnings("unused")
	private TransactionException(Throwable nestedException, String exceptionText) {
		this(nestedException, exceptionText, 0, 0);
	}

	public TransactionException(String exceptionText, int responseCode) {
		this((Throwable)null, exceptionText, responseCode, 0);
	}

	public TransactionException(Throwable nestedException, String exceptionText, int responseCode) {
		this(nestedException, exceptionText, responseCode, 0);
	}

	public TransactionException(String exceptionText, int responseCode, int responseCode2) {
		this((Throwable)null, exceptionText, responseCode, responseCode2);
	}

	/**
	 * Leaves abendCode null, so it is derived later from ABEND_CODE by getMessage and
	 * getAbendCode. The order matters: text first, then fill, then logging, so the logged trace
	 * shows the final state.
	 */
	@SuppressWarnings("unused")
	public TransactionException(Throwable nestedException, String exceptionText, int responseCode, int responseCode2) {
		super(exceptionText);
		this.nestedException = nestedException;
		this.responseCode = responseCode;
		this.responseCode2 = responseCode2;
		fcn2 = 0;
		fcn1 = 0;
		if (exceptionText!= null && exceptionText.length() > 0) {
			this.exceptionText = exceptionText;
		} else {
			// id is still null here, so this is the RESP_TEXT name. For example, response code 13
			// with a null or empty text stores "NOTFND".
			this.exceptionText = getExceptionId();
		}
		fill(nestedException);
		// Logging goes through the overridden printStackTrace, so stderr gets the formatted
		// message, this trace and the nested cause's trace.
		if (LogSetup.IS_LOGGING_INFO) {
			LogSetup.LOGGER.info("TransactionException(Throwable nestedException, String exceptionText, int responseCode, int responseCode2): " + exceptionText + ". "
				+ "responseCode=" + responseCode + ". "
				+ "responseCode2=" + responseCode2 + ". "
				);
			this.printStackTrace(System.err);
		}
	}

	/**
	 * Private two-string and cause-plus-two-string forms use response code 0. An explicit abend
	 * code then also sets the id to "ABEND".
	 */
	private TransactionException(String abendCode, String exceptionText) {
		this((Throwable)null, abendCode, exceptionText, 0, 0);
	}

	private TransactionException(Throwable nestedException, String abendCode, String exceptionText) {
		this(nestedException, abendCode, exceptionText, 0, 0);
	}

	public TransactionException(String abendCode, String exceptionText, int responseCode) {
		this((Throwable)null, abendCode, exceptionText, responseCode, 0);
	}

	public TransactionException(Throwable nestedException, String abendCode, String exceptionText, int responseCode) {
		this(nestedException, abendCode, exceptionText, responseCode, 0);
	}

	public TransactionException(String abendCode, String exceptionText, int responseCode, int responseCode2) {
		this((Throwable)null, abendCode, exceptionText, responseCode, responseCode2);
	}

	/**
	 * Same as the four-argument constructor, except that abendCode is fixed at construction. It is
	 * either the given value or the table entry for the response code, so later setResponseCode
	 * calls do not change it.
	 */
	@SuppressWarnings("unused")
	public TransactionException(Throwable nestedException, String abendCode, String exceptionText, int responseCode, int responseCode2) {
		super(exceptionText);
		this.nestedException = nestedException;
		this.responseCode = responseCode;
		this.responseCode2 = responseCode2;
		fcn2 = 0;
		fcn1 = 0;
		if (abendCode != null) {
			this.abendCode = abendCode;
			// With response code 0, the id would otherwise read "NORMAL". Setting "ABEND" makes
			// getExceptionId and an empty text report the abend instead.
			if (responseCode == 0) {
				id = "ABEND";
			}
		} else {
			try {
				// Example: response code 13 gives "AEIM". An index outside 0..136, such as AIDKEY,
				// throws ArrayIndexOutOfBoundsException, which is caught and stored as "????".
				this.abendCode = ABEND_CODE[responseCode];
			} catch (RuntimeException e) {
				this.abendCode = "????";
			}
		}
		if (exceptionText!= null && exceptionText.length() > 0) {
			this.exceptionText = exceptionText;
		} else {
			// Runs after the id may have been set to "ABEND", so an empty text with an explicit
			// abend code and response code 0 becomes "ABEND".
			this.exceptionText = getExceptionId();
		}
		// Runs last, so a wrapped TransactionException also replaces the abend code chosen above,
		// even with null.
		fill(nestedException);
		if (LogSetup.IS_LOGGING_INFO) {
			LogSetup.LOGGER.info("TransactionException(Throwable nestedException, String abendCode, String exceptionText, int responseCode, int responseCode2): "
				+ "exceptionText=" + exceptionText + ". "
				+ "responseCode=" + responseCode + ". "
				+ "responseCode2=" + responseCode2 + ". "
				);
			this.printStackTrace(System.err);
		}
	}

	/**
	 * Calls getMessage on the argument before any check, so a null argument fails with a
	 * NullPointerException. Unlike the other constructors, it never sets nestedException.
	 * getTransactionExceptionCause therefore returns null, and printStackTrace prints no "Caused
	 * by" part.
	 */
	public TransactionException(Throwable generalException) {
		super(generalException.getMessage());
		// Unlike fill, this unwraps only a non-null cause. An EJBException without a cause is then
		// treated as an ordinary runtime exception, getting code 130 and id "RUNTIME-EXCEPTION".
		if (generalException instanceof EJBException) {
			Throwable t = ((EJBException)generalException).getCause();
			if (t != null) {
				generalException = t;
			}
		}
		// Copies the same fields as fill, so wrapping a TransactionException this way keeps its
		// codes, text, abend code and dump flag.
		if (generalException instanceof TransactionException) {
			TransactionException te = (TransactionException)generalException;
			id = te.id;
			responseCode = te.responseCode;
			responseCode2 = te.responseCode2;
			exceptionText = te.exceptionText;
			rcode = te.rcode;
			fcn1 = te.fcn1;
			fcn2 = te.fcn2;
			abendCode = te.abendCode;
			dump = te.dump;
		} else {
		    boolean abendExceptionFound = false;
		    try {
			if (generalException instanceof AbendException) {
			    AbendException abendException = (AbendException)generalException;
			    // On this path responseCode and id keep their defaults, so the abend code, the
			    // dump flag and the text carry the information.
			    abendCode = abendException.getAbcode();
			    dump = abendException.hasDump();
			    String className = generalException.getClass().getName().trim();
			    exceptionText = generalException.getMessage();
			    if (exceptionText == null || exceptionText.length() == 0) {
				exceptionText = className;
			    }
			    // A class-name hash code can be any int, including a negative one. Two exceptions
			    // of the same class get the same secondary code whatever their messages.
			    responseCode2 = className.hashCode();
			    abendExceptionFound = true;
			}
		    } catch (NoClassDefFoundError e) {
			// AbendException may be missing at runtime; treat as a plain exception
		    }
		    if (! abendExceptionFound) {
			// Picks a generic code first, then lets the checks below override it. Exception types
			// matched by none of them keep 129 ("EXCEPTION") or 130 ("RUNTIME-EXCEPTION").
			if (generalException instanceof Exception) {
				if (generalException instanceof RuntimeException) {
					id = "RUNTIME-EXCEPTION";
					responseCode = JAVA_RUNTIME_EXCEPTION;
				} else {
					id = "EXCEPTION";
					responseCode = JAVA_EXCEPTION;
				}
				// FileNotFoundException is a subclass of IOException, so it must be tested first
				// to get code 12 rather than 17. Example: a ClassCastException ends with id
				// "INVREQ" and code 16.
				if (generalException instanceof FileNotFoundException) {
					responseCode = FILENOTFOUND;
					id = "FILENOTFOUND";
				} else if (generalException instanceof IOException) {
					responseCode = IOERR;
					id = "IOERR";
				} else if (generalException instanceof ClassCastException) {
					responseCode = INVREQ;
					id = "INVREQ";
				} else if (generalException instanceof SecurityException) {
					responseCode = NOTAUTH;
					id = "NOTAUTH";
				} else if (generalException instanceof IllegalArgumentException) {
					responseCode = INVREQ;
					id = "INVREQ";
				} else if (generalException instanceof IllegalMonitorStateException) {
					responseCode = ILLOGIC;
					id = "ILLOGIC";
				} else if (generalException instanceof IllegalStateException) {
					responseCode = ILLOGIC;
					id = "ILLOGIC";
				} else if (generalException instanceof IllegalThreadStateException) {
					responseCode = ILLOGIC;
					id = "ILLOGIC";
				}
				String className = generalException.getClass().getName().trim();
				exceptionText = generalException.getMessage();
				if (exceptionText == null || exceptionText.length() == 0) {
					exceptionText = className;
				}
				responseCode2 = className.hashCode();
			} else {
				// Reached for throwables that are not Exceptions, such as Errors, which all get
				// code 128 and id "THROWABLE".
				responseCode = JAVA_THROWABLE;
				id = "THROWABLE";
				String className = generalException.getClass().getName().trim();
				exceptionText = generalException.getMessage();
				if (exceptionText == null || exceptionText.length() == 0) {
					exceptionText = className;
				}
				responseCode2 = className.hashCode();
			}
		    }
		}
		if (LogSetup.IS_LOGGING_INFO) {
			LogSetup.LOGGER.info("TransactionException(Throwable generalException): " + exceptionText + ". "
				+ "responseCode=" + responseCode + ". "
				+ "responseCode2=" + responseCode2 + ". "
				);
			// Prints the wrapped throwable's own trace, through Throwable.printStackTrace() to
			// standard error, not this exception's formatted message.
			generalException.printStackTrace();
		}
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Changes later lookups of the name, abend code and response array, but does not override an
	 * id or abendCode already stored, and does not recompute text derived at construction.
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode2() {
		return this.responseCode2;
	}

	public void setResponseCode2(int responseCode2) {
		this.responseCode2 = responseCode2;
	}

	/**
	 * Never returns null. Codes outside 0..136 cause the array index exception caught below, so
	 * for example -1 or 200 yield "JAVAERR" and 1024 yields "AIDKEY".
	 */
	private String getRespText(int responseCode) {
		try {
			return RESP_TEXT[responseCode];
		} catch (Exception e) {
			switch (responseCode) {
				case AIDKEY:
					return "AIDKEY";
				default:
					return "JAVAERR";
			}
		}
	}

	/**
	 * The stored id wins; otherwise the name comes from the current response code. For example, an
	 * exception wrapping an IOException reports "IOERR".
	 */
	public String getExceptionId() {
		if (id != null) {
			return id;
		}
		return getRespText(responseCode);
	}

	/**
	 * Sets the exception ID, which is separate from the response code.
	 * A null ID is ignored.
	 * @param id Exception ID
	 */
	public void setExceptionId(String id) {
		if (id != null) {
			this.id = id;
		}
	}

	public String getExceptionText() {
		if (exceptionText != null && exceptionText.length() > 0) {
			return exceptionText;
		}
		return DEFAULT_ERROR_MESSAGE;
	}

	/**
	 * Builds "RESP(name=code) RESP2(code2)", then optional FCN, RCODE and ABCODE parts, then the
	 * text in parentheses. Example: response code 0, secondary code 0 and text "x" give
	 * "RESP(NORMAL=0) RESP2(0) (x)". RCODE is omitted because the default array is all zeros, and
	 * ABCODE because entry 0 is blank.
	 */
	@Override
	public String getMessage() {
		try {
			String respText, abendText;
			StringBuffer result = new StringBuffer();

			abendText = abendCode;
			if (abendText == null) {
				try {
					// An out-of-range code leaves abendText null here, so the ABCODE part is
					// simply left out.
					abendText = ABEND_CODE[responseCode];
				} catch (Exception e) { 
				}
			}
			respText = getRespText(responseCode);

			result.append("RESP(");
			if (respText != null) {
				result.append(respText).append('=');
			}
			result.append(responseCode).append(") RESP2(").append(responseCode2).append(")");

			if (fcn1 != 0) {
				// %02X formats a negative byte as its unsigned two-digit hex. Example: after
				// setFcn(0x0602), the output is "FCN(X'0602')". Function codes below 0x100 leave
				// fcn1 at 0 and are not shown.
				result.append(" FCN(").append(String.format("X'%02X%02X'", fcn1, fcn2)).append(")");
			}

			byte[] respArr = getResponseArray();
			// Prints only a six-byte array with at least one non-zero byte. Arrays stored through
			// setResponseArray always have six bytes.
			if (respArr != null && respArr.length == 6 && (respArr[0] != 0 || respArr[1] != 0 || respArr[2] != 0
				|| respArr[3] != 0 || respArr[4] != 0 || respArr[5] != 0)) {
				result.append(" RCODE(").append(String.format("X'%02X%02X%02X%02X%02X%02X'", respArr[0], respArr[1], respArr[2], respArr[3], respArr[4], respArr[5])).append(")");
			}
			if (abendText != null) {
				abendText = abendText.trim();
				if (abendText.length() > 0) {	// Skip blank abend codes
					result.append(" ABCODE(").append(abendText).append(")");
				}
			}
			if (exceptionText != null) {
				result.append(" (").append(exceptionText).append(")");
			}
			return result.toString();
		} catch (RuntimeException e) {
			// Falls back to the text handed to the super constructor, which may be null.
			return super.getMessage();
		}
	}

	/**
	 * Always at least 1, because getExceptionText substitutes a single blank for null or empty
	 * text.
	 */
	public int getExceptionTextLength() {
		return getExceptionText().length();
	}

	public void setExceptionText(String exceptionText) {
		this.exceptionText = exceptionText;
	}

	/**
	 * Keeps only the low 16 bits and returns the argument unchanged. Example: 0x10602 stores bytes
	 * 0x06 and 0x02, so getFcn later returns 0x0602.
	 */
	public int setFcn(int fcn) {
		fcn1 = (byte)((fcn >> 8) & 0xff);
		fcn2 = (byte)(fcn & 0xff);
		return fcn;
	}

	public int getFcn() {
		// Masking with 0xff stops sign extension. Without it, a high byte such as 0x86 would make
		// the result negative.
		return ((fcn1 & 0xff) << 8) | (fcn2 & 0xff);
	}

	@Override
	public String toString() {
		// Returns only the id or response name, not the full message. String concatenation and the
		// first line of a standard stack trace therefore show just that name, such as "IOERR".
		return getExceptionId();
	}

	/**
	 * Kept apart from Throwable.getCause, which these constructors never set because they call the
	 * message-only super constructor.
	 */
	public Throwable getTransactionExceptionCause() {
		return nestedException;
	}

	public void setTransactionExceptionCause(Throwable t) {
		nestedException = t;
	}

	public void setResponseArray(byte[] data) {
		if (data == null) {
			rcode = null;
		} else {
			// A six-byte array is stored as is, not copied. A longer one is cut to its first six
			// bytes. A shorter one is zero-padded, so {1, 2} becomes {1, 2, 0, 0, 0, 0}, and an
			// empty array becomes all zeros, which getMessage omits.
			if (data.length == 6) {
				rcode = data;
			} else if (data.length > 6) {
				rcode = new byte[6];
				System.arraycopy(data, 0, rcode, 0, 6);
			} else {
				rcode = new byte[6];
				System.arraycopy(data, 0, rcode, 0, data.length);
			}
		}
	}

	public byte[] getResponseArray() {
		if (rcode != null) {
			return rcode;
		}
		// Code 0, negative codes, codes beyond 136 and null table entries all end with
		// DEFAULT_RCODE.
		if (responseCode > 0 && responseCode < RCODE.length && RCODE[responseCode] != null) {
			byte[] rcodeArray = RCODE[responseCode];
			if (rcodeArray.length == 6) {
				// Single-group entries are returned as the table's own array, not a copy.
				return rcodeArray;
			}
			int idx;
			// With no function code, the first group's six bytes are used, starting after its
			// leading function byte at index 0.
			if (fcn1 == 0) {
				idx = 1;
			} else {
				idx = 1;
				// Scans the first byte of each 7-byte group and compares it with fcn1 only. For
				// example, a match at the second group (i = 7) gives idx 8, so bytes 8 to 13 are
				// copied. With no match, the first group is used.
				for (int i = 0; i < rcodeArray.length; i += 7) {
					if (fcn1 == rcodeArray[i]) {
						idx = i + 1;
						break;
					}
				}
			}
			byte[] newba = new byte[6];
			System.arraycopy(rcodeArray, idx, newba, 0, 6);
			return newba;
		}
		return DEFAULT_RCODE;
	}

	/**
	 * Returns the stored code, else the table entry, else four blanks for an out-of-range code.
	 * The abend-code constructor stores "????" in that case instead.
	 */
	public String getAbendCode() {
		if (abendCode != null) {
			return abendCode;
		}
		try {
			return ABEND_CODE[responseCode];
		} catch (Exception e) {
		}
		return "    ";
	}

	public void setAbendCode(String abendCode) {
		// Null is ignored, so a stored abend code can be replaced but never cleared back to table
		// lookup.
		if (abendCode != null) {
			this.abendCode = abendCode;
		}
	}

	/**
	 * Returns the dump flag of this exception.
	 * 
	 * @return the dump flag
	 */
	public boolean hasDump() {
		return dump;
	}

	@Override
	public void printStackTrace(PrintStream out) {
		// The formatted message comes first, because the standard trace header uses toString and
		// shows only the id. This override also serves the constructors' logging calls with
		// System.err.
		out.println(getMessage());
		super.printStackTrace(out);
		if (nestedException != null) {
			out.println("");
			out.println("Caused by: ");
			nestedException.printStackTrace(out);
		}
	}

	@Override
	public void printStackTrace(PrintWriter out) {
		// Same layout as the PrintStream version, for writers.
		out.println(getMessage());
		super.printStackTrace(out);
		if (nestedException != null) {
			out.println("");
			out.println("Caused by: ");
			nestedException.printStackTrace(out);
		}
	}

	public boolean isIgnoreByDefault() {
		// Codes listed here return true. EXPIRED returns true unless the secondary code is 7 or
		// 100, and every other code returns false.
		switch (responseCode) {
			case RDATT:
			case WRBRK:
			case EOC:
			case NOSPACE:
			case QBUSY:
			case SIGNAL:
			case NOSTG:
			case ENQBUSY:
			case SYSBUSY:
			case SESSBUSY:
				return true;
			case EXPIRED:
				switch (responseCode2) {
					case 7:
					case 100:
						return false;
					default:
						return true;
				}
			default:
				return false;
		}
	}
	
	/**
	 * Converts the text first, then the secondary code, then the response code. Any conversion
	 * exception is swallowed and leaves the remaining values at -1. A failure before the response
	 * code is read therefore makes the method return without throwing. Example: genresp " 13 "
	 * parses to 13, and genresp "abc" or null throws nothing.
	 */
	public static void raise(Object gentext, Object genresp, Object genresp2) throws TransactionException {
		int resp = -1;
		int resp2 = -1;
		String text = null;
		try {
			if (gentext != null) {
				if (gentext instanceof IDatatype) {
					text = ((IDatatype)gentext).toText();
				} else {
					text = String.valueOf(gentext);
				}
			}
			// A secondary code that is neither an IDatatype nor a Number is ignored and later
			// becomes 0.
			if (genresp2 != null) {
				if (genresp2 instanceof IDatatype) {
					resp2 = ((IDatatype)genresp2).toInt();
				} else if (genresp2 instanceof Number) {
					resp2 = ((Number)genresp2).intValue();
				}
			}
			if (genresp != null) {
				if (genresp instanceof IDatatype) {
					resp = ((IDatatype)genresp).toInt();
				} else if (genresp instanceof Number) {
					resp = ((Number)genresp).intValue();
				} else {
					// To String, trim, int value
					resp = Integer.parseInt(String.valueOf(genresp).trim());
				}
			}
		} catch (Exception e) {
		}
		// A missing, unparsable or negative response code means there is nothing to raise, so the
		// method simply returns.
		if (resp < 0) {
			return;
		}
		if (resp2 < 0) {
			// A missing or negative secondary code is clamped to 0 before the exception is built.
			resp2 = 0;
		}
		// With a text, the exception goes through the text-and-codes constructor, whose empty text
		// falls back to the response name. Without one, it uses the codes-only constructor.
		if (text != null) {
			if (resp2 >= 0) {
				throw new TransactionException(text, resp, resp2);
			} else {
				throw new TransactionException(text, resp);
			}
		} else {
			if (resp2 >= 0) {
				throw new TransactionException(resp, resp2);
			} else {
				throw new TransactionException(resp);
			}
		}
	}
	
}
