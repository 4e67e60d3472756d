/*
 * Implements the client end of a byte protocol that runs indexed-file functions and program calls
 * on a remote server over a socket, and uses native calls for local programs. Each i_* file
 * function builds an array of PARAM_G_INFO slots, with a 4-byte function code first and three
 * errno slots last. handleSendAndReceive passes that array through allocBufferC (message size),
 * sendHost (serialization and send) and receiveHost (reply header and copy-back into the same
 * slots). A connection is opened lazily by initSocketConnection, which runs readConfig, connect
 * with its signature check, sendConfigPath, initializeServer and login in that order. Program
 * calls arrive through the ICallableProgramGiving methods, which dispatch on currentCallName to
 * asyncRunCall, async_poll or call, while the static hostTable hands out one instance per host or
 * program name; each instance keeps one socket, two 64 KB buffers and a returnCode field that
 * every step resets and the next step checks.
 */
package com.welbenex.ecs.exec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances come from the static factory methods at the end of the class and are cached in
 * hostTable, so several program names can share one instance and its socket. The runtime drives an
 * instance through the ICallableProgramGiving methods after getProgramByName has set its current
 * call name.
 */
public class AConnect
	implements ICallableProgramGiving
{
	public static final boolean		debugMode = false;

	//	Commit_trx() and rollback_trx() no transaction context values
	//
	public static final	int	COMMIT_CONTEXT_PROGRAMMED	= 0;
	public static final	int	COMMIT_CONTEXT_UNKNOWN		= 1;
	public static final	int	COMMIT_CONTEXT_NO_TRX		= 2;
	public static final	int	ROLLBACK_CONTEXT_PROGRAMMED	= 0;
	public static final	int	ROLLBACK_CONTEXT_UNKNOWN	= 1;
	public static final	int	ROLLBACK_CONTEXT_NO_TRX		= 2;

    public static final	int    MAX_KEYS       =   120; /* Maximum number of keys */
    public static final	int    MAX_KEY_SIZE   =   250; /* Maximum size of a key */
    public static final	int    MAX_SEGS       =    16; /* Maximum number of segments */
    public static final	int    KEY_DESC_SIZE  =     5; /* Size of key description */
    public static final	int    SEG_DESC_SIZE  =    10; /* Size of segment description */

    /**
     * Open modes for i_open: 0 to 3 select the base mode and the larger values are flag bits OR-ed
     * onto it, for example Fio | Ftrans = 0x4002. i_open sends the mode through htonsp, which
     * keeps only the low 16 bits, and every flag here fits within them.
     */
    public static final	int Finput  = 0;     /* Open mode                         */
    public static final	int Foutput = 1;     /* Open mode                         */
    public static final	int Fio     = 2;     /* Open mode                         */
    public static final	int Fextend = 3;     /* Open mode                         */
    public static final	int Fmulti_lock = 0x10;     /* Multiple update                  */
    public static final	int Fread_lock  = 0x100;    /* Manual read lock                 */
    public static final	int Fwrite_lock = 0x200;    /* Manual write lock                */
    public static final	int Fmass_update = 0x0600;   /* Mass update (rebuild indices)     */
    public static final	int Ftrans      = 0x4000;   /* open within transaction          */

    /**
     * Comparison modes for the mode argument of i_start, which sends them to the server as a
     * 2-byte value.
     */
    public static final	int    F_EQUALS	    = 0;	/* Equals */
    public static final	int    F_NOT_LESS   = 1;	/* Not Less */
    public static final	int    F_GREATER    = 2;	/* Greater */
    public static final	int    F_LESS	    = 3;	/* Less */
    public static final	int    F_NOT_GREATER = 4;	/* Not Greater */

    public static final	int    GET_LOGICAL_PARAMS      = 1;	/* Get Logical info */
    public static final	int    GET_PHYSICAL_PARAMS     = 2;	/* Get Physical info */
    public static final	int    GET_COMMENT	       	   = 3;	/* Get Comment */
    public static final	int    GET_RECORD_COUNT        = 4;	/* Get Record Count */
    public static final	int    GET_COLLATING_SEQUENCE  = 5;	/* Get Collating Sequence */
    public static final	int    GET_LOCK_COUNT          = 6;	/* Get Locking Information */
    public static final	int    GET_SEGMENT_COUNT       = 7;	/* Get Segment Count */
    public static final	int    GET_SEGMENT_INFO        = 8;	/* Get Segment Information */
    public static final	int    GET_FILE_SIZE           = 9;	/* Get File Size */

	/* === Error Codes === */
	public static final	int	 	E_SYS_ERR	     = 1;	/* System Error	 */
	public static final	int	 	E_PARAM_ERR	     = 2;	/* Parameter Error */
	public static final	int	 	E_TOO_MANY_FILES     = 3;	/* Too many open files */
	public static final	int	 	E_MODE_CLASH	     = 4;	/* File Mode and Open Mode Clash */
	public static final	int	 	E_REC_LOCKED	     = 5;	/* Record locked */
	public static final	int	 	E_BROKEN	     = 6;	/* File Broken */
	public static final	int	 	E_DUPLICATE	     = 7;	/* Duplicate key */
	public static final	int	 	E_NOT_FOUND	     = 8;	/* Key not Found */
	public static final	int	 	E_UNDEF_RECORD	     = 9;	/* Undefined Record Number */
	public static final	int	 	E_DISK_FULL	     = 10;	/* Disk full */
	public static final	int	 	E_FILE_LOCKED	     = 11;	/* File locked or already open */
	public static final	int	 	E_REC_CHANGED	     = 12;	/* Record changed */
	public static final	int	 	E_MISMATCH	     = 13;	/* Mismatch */
	public static final	int	 	E_NO_MEMORY	     = 14;	/* Ran out of memory */
	public static final	int	 	E_MISSING_FILE	     = 15;	/* Missing file */
	public static final	int	 	E_PERMISSION	     = 16;	/* Permission denied */
	public static final	int	 	E_NO_SUPPORT	     = 17;	/* Not Supported */
	public static final	int	 	E_NO_LOCKS	     = 18;	/* No more record locks available */
	public static final	int	 	E_INTERFACE	     = 19;	/* Interface Error */
	public static final	int	 	E_LICENSE_ERR	     = 20;	/* Product not licensed or Exceeding permitted users */
	public static final	int	 	E_UNKNOWN_ERR	     = 21;	/* Unknown Error */

	/**
	 * Warning numbers start at 100, so they never collide with the error numbers 1 to 21 above.
	 */
	public static final	int	 	W_NO_SUPPORT	     = 100;	/* Not Supported */
	public static final	int	 	W_DUP_OK	     = 101;	/* Duplicate Key OK */

	/**
	 * Logging errors reuse the numbers 1 to 17, so a value such as 2 reads as E_PARAM_ERR or as
	 * E_LOG_TOO_MANY depending on which call reported it.
	 */
	public static final	int		E_LOG_EXTERNAL	     = 1;	/* Logging already external */
	public static final	int		E_LOG_TOO_MANY	     = 2;	/* Too many open logging files */
	public static final	int		E_LOG_MISSING	     = 3;	/* Missing file onlogging */
	public static final	int		E_LOG_PERMISSION     = 4;	/* Permission denied */
	public static final	int		E_LOG_SYS_ERR	     = 5;	/* System Error */
	public static final	int		E_LOG_CORRUPT	     = 6;	/* logging file - Corrupt Chain */
	public static final	int		E_LOG_LOCKED	     = 7;	/* Log file - locked or already open */
	public static final	int		E_LOG_NO_MEMORY      = 8;	/* Ran out of memory */
	public static final	int		E_LOG_DISK_FULL	     = 9;	/* Disk full */
	public static final	int		E_NO_LOG		     = 10;	/* No logging in progress */
	public static final	int		E_RB_LOG_CORRUPT     = 11;	/* logging file - Corrupt Chain */
	public static final	int		E_LOG_INCOMPLETE     = 12;	/* Transaction log incomplete - rollback not possible */
	public static final	int		E_OPEN_NOT_LOGGED    = 13;	/* Cannot log, file opened with OPEN0-sop not specified */
	public static final	int		E_LOG_INTERFACE	     = 14;	/* Interface Error */
	public static final	int		E_LOG_REMOTE	     = 15;	/* Unsuitable call with remote file */
	public static final	int		E_LOG_NESTED_START   = 16;	/* Already called START_TRX */
	public static final	int		E_LOG_TEMP	     = 17;	/* XX-SOP specified in OPEN0 */
	public static final	int		W_LOG_NO_SUPPORT     = 100;		/* Method Not supported */


	/* The following error codes are returned to the COBOL program. */
	public static final	int	 		G_OK	 = 0;		/* file successfuly created */
	public static final	int	 		G_CONT	 = -1;		/* continue */
	public static final	int	 		G_CALL_NOTFOUND	 = -1;	/* program not found */
	public static final	int	 		G_FILE_NOTFOUND	 = -1;	/* file not found */
	public static final	int	 		G_STOP_RUN	 = -2;	/* stop run */
	public static final	int	 		G_SOCKET_ERROR	 = -3;	/* socket error */
	public static final	int	 		G_FILE_ERROR	 = -3;	/* other file error */
	public static final	int	 		G_SYNC_NODEF	 = -4;	/* SyncHandle is not defined */
	public static final	int	 		G_COBOL_ERROR	 = -5;	/* generic COBOL conversion error */
	public static final	int	 		G_CONNECT_FAIL	 = -6;	/* connection failed */
	public static final	int	 		G_ERR_PWD	 = -7;	/* invalid password */
	public static final	int	 		G_TIMEOUT	 = -8;	/* Timeout */

	/**
	 * Positive status codes; the shown code sets G_VERSION in verifyConnection and returns
	 * G_ECONNREFUSED when a call cannot open its connection.
	 */
	public static final	int	 		G_MISSING	 = 1;	/* missing cobol module */
	public static final	int	 		G_NOT_COBOL	 = 2;	/* not cobol module */
	public static final	int	 		G_INTERNAL	 = 3;	/* internal error in cobol module */
	public static final	int	 		G_MEMORY	 = 4;	/* generic memory error */
	public static final	int	 		G_VERSION	 = 5;	/* version error in cobol module */
	public static final	int	 		G_RECURSIVE	 = 6;	/* call to function which should not be recursive */
	public static final	int	 		G_EXTERNAL	 = 7;	/* mutual call between interpreted and compiled code */
	public static final	int	 		G_LARGE_MODEL	 = 8;	/* cobol module compiled in large model */
	public static final	int	 		G_ECONNREFUSED	 = 25;	/* hostname unknown or unreachable */
	public static final	int	 		G_JAPANESE	 = 14;	/* required kanji mode */
	public static final	int	 		FILE_BASE	 = 1000; /* File errno Base */

	/**
	 * ANDed with the millisecond clock in shufflePassword; the masked value is both the scramble
	 * key and the source of the four time bytes mixed into the password sent to the server.
	 */
	private static final	int	 		TIME_MASK = 0x79abcdef;
	/**
	 * Each of these is the first byte of a message. sendHost writes (byte)type, so 128, 129 and
	 * 130 go out as the single bytes 0x80, 0x81 and 0x82. Replies are compared as signed bytes
	 * against the values below 128.
	 */
	private static final	int	 		SEQ_CFUN_BYNUM	= 128;
	private static final	int	 		SEQ_CONFIGURE	 = 129;
	private static final	int	 		SEQ_INITIALIZE	 = 130;
	private static final	int	 		SEQ_RET_INIT	 = 64;
	private static final	int	 		SEQ_LOGIN	 = 1;
	private static final	int	 		SEQ_CALL_SYNC	 = 2;
	private static final	int	 		SEQ_END		 = 4;
	private static final	int	 		SEQ_STOP_RUN	 = 6;
	private static final	int	 		SEQ_CALL_ASYNC	 = 7;
	private static final	int	 		SEQ_OK		 = 8;
	private static final	int	 		SEQ_POLL	 = 10;
	private static final	int	 		SEQ_NO_DATA	    = 11;
	private static final	int	 		SEQ_NO_FOUND	 = 12;
	private static final	int	 		SEQ_CANCEL	 = 13;
	private static final	int	 		SEQ_REQ_PWD	    = 14;
	private static final	int	 		SEQ_ERR_PWD	    = 15;

 	/**
 	 * Function codes for SEQ_CFUN_BYNUM messages. Each i_* method stores one in args[0] as a
 	 * 4-byte value written by htonlp, which is why allocBufferC and sendHost count the name as
 	 * exactly 4 bytes for that message type.
 	 */
 	private static final	int	 		I_MAKE		    = 0x80000030;
	private static final	int	 		I_OPEN		    = 0x80000031;
	private static final	int	 		I_CLOSE		    = 0x80000032;
	private static final	int	 		I_READ		    = 0x80000033;
	private static final	int	 		I_NEXT		    = 0x80000034;
	private static final	int	 		I_PREVIOUS	 = 0x80000035;
	private static final	int	 		I_WRITE		    = 0x80000036;
	private static final	int	 		I_REWRITE	 = 0x80000037;
	private static final	int	 		I_DELETE	 = 0x80000038;
	private static final	int	 		I_START		    = 0x80000039;
	private static final	int	 		I_INFO		    = 0x8000003A;
	private static final	int	 		I_REMOVE	 = 0x8000003C;
	private static final	int	 		I_SYNC		    = 0x8000003D;
	private static final	int	 		I_RENAME	 = 0x8000003E;
	private static final	int	 		I_COPY		    = 0x8000003F;
	private static final	int	 		I_UNLOCK	 = 0x80000040;
	private static final	int	 		I_BEGIN		    = 0x80000045;
	private static final	int	 		I_COMMIT	 = 0x80000046;
	private static final	int	 		I_ROLLBACK	 = 0x80000047;
	private static final	int	 		I_RECOVER	 = 0x80000048;

	/**
	 * Parameter type codes written into each parameter's 4-byte type field; getVariableType treats
	 * 11 and 12 as binary, and isNumeric accepts 1 to 15, 23, 30 and 31.
	 */
	private static final	int	 		type_NumEdited		=	 0;
	private static final	int	 		type_BinarySigned	 = 11;
	private static final	int	 		type_BinaryUnsigned  = 12;
	private static final	int	 		type_Alphanum		 = 16;
	private static final	int	 		type_Float			 = 23;
	private static final	int	 		type_NativeVSigned	 = 30;
	private static final	int	 		type_NativeVUnsigned = 31;

	/**
	 * Okay is the success value both for returnCode and for one-byte server answers. Every message
	 * is built in, and every reply read into, an array of BUFSIZE (65536) bytes, and a scrambled
	 * password always occupies PASSWORD_SIZE characters.
	 */
	private static final	int	 		Okay		 = 0;
	private static final	int	 		PASSWORD_SIZE	 = 12;
	private static final	int	 		BUFSIZE	     	= 0x10000;

	/**
	 * verifyConnection expects the server to send this string's length in bytes first, and
	 * compares those bytes with it ignoring case. PORTNUM is the port used unless readConfig finds
	 * a positive SERVER_PORT.
	 */
	private static final	String	 	SIGNATURE_STRING = "picoSoft.it:dcp";
	private static final	int	 		PORTNUM	 = 6996;
	/**
	 * getProtocolType always returns PROTOCOL_ALL, so allocBufferC and receiveHost size and read
	 * back every parameter in both directions, whatever its io bits.
	 */
	private static final	int	 		PROTOCOL_ALL	 = 1;

	/**
	 * Direction bits for a parameter; PARAM_IO is both bits. setArg stores PARAM_IO whatever value
	 * is passed, so writeBytes sends every parameter's data and the reply carries every parameter
	 * back.
	 */
	public static final    int    PARAM_INPUT  = 1;
	public static final    int    PARAM_OUTPUT = 2;
	public static final    int    PARAM_IO     = 3;

    /**
     * Names looked up with RuntimeEnvironment.getGlobalParameter. The constructor reads the code
     * and file settings, and readConfig reads the configuration, runtime-flag, close-after-cancel
     * and port entries.
     */
    public static final    String    KEY_CODE_MAPPING = "CODE_MAPPING";
    public static final    String    KEY_CODE_SUFFIX = "CODE_SUFFIX";
    public static final    String    KEY_CODE_PREFIX = "CODE_PREFIX";
	public static final    String    KEY_CFG_FILE = "ACUCONNECT_CONFIGURATION_FILE";
	public static final    String    KEY_RTS_FLAGS = "ACUCONNECT_RUNTIME_FLAGS";
	public static final    String    KEY_FILE_PREFIX = "FILE_PREFIX";
	public static final    String    KEY_CLAFCA = "ACUCONNECT_CLOSE_AFTER_CANCEL";
	public static final    String    KEY_SERVER_PORT = "SERVER_PORT";
	public static final    String    KEY_DEFAULT_CONN_TIMEOUT = "DEFAULT_CONNECT_TIMEOUT";
	public static final    String    KEY_DEFAULT_RUN_TIMEOUT = "DEFAULT_RUN_TIMEOUT";

	/**
	 * Title used for every error dialog raised from a server reply.
	 */
	public static final    String    HEADER_MSG_ERR = "AcuConnect error ";

	/**
	 * readConfigFile ends an entry's value at this character as well as at the next '*'.
	 */
	public static final    char    TAG_REMOTE_FILE = '@';
	public static final    char    TAG_REMOTE_OBJECT = '@';

	/**
	 * Serves both as a parameter name in login and as the user name of last resort when no other
	 * source yields one.
	 */
	public static final    String USER = "USER";

	/**
	 * async_run appends this when no CODE_SUFFIX is configured and the program name has no
	 * extension; if that attempt fails, the bare name is tried next.
	 */
	public static final String codeSuffixDefault = ".acu";

////////////////////////////////////////////////////////////////////
// Diagnostics.

	private static final void debug( String text)
	{
		System.out.println( "AConnect: " + text);
	}

	/**
	 * Writes to standard output; every call site checks isTrace first, so nothing is printed
	 * unless setTrace(true) was called.
	 */
	private static final void trace( String text)
	{
		System.out.println( "AConnect: " + text);
	}

	/**
	 * Numeric codes are 1 through 15 plus the float type and the two native types; 0 and 16, the
	 * edited and alphanumeric codes, are not numeric.
	 */
	private static final boolean isNumeric( int x)
	{
		return ( x > 0 && x < 16)
			 || x == type_NativeVSigned
			 || x == type_NativeVUnsigned
			 || x == type_Float;
	}

////////////////////////////////////////////////////////////////////
// Fields

	private boolean isTrace = false;
	/**
	 * handleSendAndReceive sends this as the first errno slot of every function message;
	 * setF_NO_LOCK changes it for later calls.
	 */
	private int				f_no_lock	 = 0;
	/**
	 * The three error values the server returned with the last function call, copied back by
	 * restoreErrno. handleSendAndReceive sets errno to E_SYS_ERR when the exchange itself fails.
	 */
	private int				errno	 = 0;
	private int				int_errno	 = 0;
	private int				int2_errno	 = 0;

	/**
	 * Defaults until the constructor, initSocketConnection or readConfig replace them. readConfig
	 * always calls setPort, so after a connection attempt the port is either the SERVER_PORT
	 * parameter or PORTNUM.
	 */
	private String		host	 = "127.0.0.1";
	private int		port	 = PORTNUM;
	private Socket		socket	 = null;
	private DataInputStream		is	 = null;
	private DataOutputStream		os	 = null;
	/**
	 * Byte counts for the two buffers. allocBufferC sets both before a call, sendHost sends
	 * bytesInOutBuffer bytes and receiveHost reads bytesInInBuffer bytes. The receive methods then
	 * overwrite bytesInInBuffer with the count they read.
	 */
	private int		bytesInOutBuffer	= 0;
	private int		bytesInInBuffer	 = 0;
	private byte[]	outBuffer	 = new byte[BUFSIZE];
	private byte[]	inBuffer	 = new byte[BUFSIZE];
	/**
	 * Becomes true only when connect finishes verifyConnection successfully; disconnect clears it,
	 * and isConnected gates every lazy connection attempt.
	 */
	private boolean	connected	 = false;
	/**
	 * Status of the last protocol step. Each helper sets it to Okay on entry and to an error code
	 * on failure, and callers test it after each step rather than the helpers' return values.
	 */
	private int		returnCode	 = 0;
	/**
	 * Third 4-byte value of a reply header; handleSendAndReceive returns it as the file function's
	 * result, and i_open uses it as the new file descriptor.
	 */
	private int		functionReturnCode	 = 0;
	/**
	 * Settings sent to the server during initSocketConnection: sendConfigPath sends cfgPath, and
	 * initializeServer sends the flags and prefixes. codePrefix and codeSuffix also steer how call
	 * and async_run build program paths.
	 */
	private String		cfgPath	 = null;
	private String		rtsFlags	 = null;
	private String		codePrefix	 = null;
	private String		codeSuffix	 = null;
	private String		filePrefix	 = null;
	/**
	 * When true, AcuConnectCancel drops the current call name after a cancel is sent; readConfig
	 * sets it from the close-after-cancel parameter.
	 */
	private boolean		closeAfterCancel	 = false;
	private int		protocolType	 = PROTOCOL_ALL;
	/**
	 * getPasswordFromUser uses it to read an external variable, and getProgramByName hands it to
	 * every instance it creates for this instance's calls.
	 */
	private Context context;
	/**
	 * Static, so all instances share it. After the first password prompt it holds the 12-character
	 * scrambled form, and later logins send it unchanged on their first attempt.
	 */
	private static String password	= null;

	/**
	 * Outcome of the last cobol call: Okay, E_SYS_ERR when the native call threw, or G_STOP_RUN
	 * when it returned nonzero; call maps these to its own result.
	 */
	private int	callError = 0;

	private boolean codeMapping = false;

	public AConnect( Context context)
	{
		// A null host keeps the default address; initSocketConnection sets the real host before
		// connecting.
		this( context, null, PORTNUM);
	}

	/**
	 * Reads the runtime flags, code mapping, prefixes and suffix once from global parameters;
	 * readConfig can later override the runtime flags and the port.
	 */
	public AConnect( Context context, String host, int port)
	{
		//	The context is used to look up the ACU-CLIENT-PASSWORD external
		//	variable before prompting the user for a password.
		this.context = context;

		if ( host != null)
			setHost( host);
		setPort( port);

		setRTSFlags( RuntimeEnvironment.getGlobalParameter( KEY_RTS_FLAGS));

		setCodeMapping( RuntimeEnvironment.getGlobalParameter( KEY_CODE_MAPPING));
		setCodePrefix( RuntimeEnvironment.getGlobalParameter( KEY_CODE_PREFIX));
		setCodeSuffix( RuntimeEnvironment.getGlobalParameter( KEY_CODE_SUFFIX));
		setFilePrefix( RuntimeEnvironment.getGlobalParameter( KEY_FILE_PREFIX));
	}

////////////////////////////////////////////////////////////////////
// Helper methods.

	private final int bytesToInt( byte b[]) {
		return bytesToInt( b, 0);
	}

	private final int bytesToInt( byte b[], int offset) {
		return (b[ 3 + offset] & 0xff)<<24 | (b[ 2 + offset] & 0xff)<<16 | (b[ 1 + offset] & 0xff)<<8 | (b[ offset] & 0xff);
	}

	private final int pntohl( byte b[]) {
		return pntohl( b, 0);
	}

	/**
	 * Reads 4 bytes written by htonlp. On a little-endian host byte 0 is the most significant, so
	 * 00 00 01 02 gives 258; on a big-endian host byte 0 is the least significant. This method and
	 * htonlp branch on isLittleEndian as mirror images, so a round trip returns the original value
	 * on either host.
	 */
	private final int pntohl( byte b[], int offset) {
		if ( isLittleEndian())
			return (b[ offset] & 0xff)<<24 | (b[ 1 + offset] & 0xff)<<16 | (b[ 2 + offset] & 0xff)<<8 | (b[ 3 + offset] & 0xff);
		else
			return (b[ 3 + offset] & 0xff)<<24 | (b[ 2 + offset] & 0xff)<<16 | (b[ 1 + offset] & 0xff)<<8 | (b[ offset] & 0xff);
	}

	private final int pntohs( byte b[]) {
		return pntohs( b, 0);
	}

	/**
	 * Two-byte form of pntohl; the result is not sign-extended, so FF FF gives 65535 rather than
	 * -1.
	 */
	private final int pntohs( byte b[], int offset) {
		if ( isLittleEndian())
			return (b[ offset] & 0xff)<<8 | (b[ 1 + offset] & 0xff);
		else
			return (b[ 1 + offset] & 0xff)<<8 | (b[ offset] & 0xff);
	}

	private final void intToBytes( byte b[], int val) {
		intToBytes( b, 0, val);
	}

	/**
	 * Always little-endian, whatever isLittleEndian returns, for values that bytesToInt reads
	 * back.
	 */
	private final void intToBytes( byte b[], int offset, int val) {
		b[ offset]     = (byte)( val & 0xff);
		b[ offset + 1] = (byte)( ( val >> 8) & 0xff);
		b[ offset + 2] = (byte)( ( val >> 16) & 0xff);
		b[ offset + 3] = (byte)( ( val >> 24) & 0xff);
	}

	private final void htonlp( byte b[], int val) {
		htonlp( b, 0, val);
	}

	/**
	 * On a little-endian host it writes the most significant byte first, so 258 becomes 00 00 01
	 * 02; on a big-endian host the order is reversed. Every 4-byte length, count and value sent to
	 * the server goes through here.
	 */
	private final void htonlp( byte b[], int offset, int val) {

		if ( isLittleEndian()) {
			b[ 3 + offset] = (byte)( val & 0xff);
			b[ 2 + offset] = (byte)( ( val >> 8) & 0xff);
			b[ 1 + offset] = (byte)( ( val >> 16) & 0xff);
			b[ offset] = (byte)( ( val >> 24) & 0xff);
		}
		else {
			b[ offset] = (byte)( val & 0xff);
			b[ 1 + offset] = (byte)( ( val >> 8) & 0xff);
			b[ 2 + offset] = (byte)( ( val >> 16) & 0xff);
			b[ 3 + offset] = (byte)( ( val >> 24) & 0xff);
		}
	}

	private final void htonsp( byte b[], int val) {
		htonsp( b, 0, val);
	}

	/**
	 * Keeps only the low 16 bits of val, so -1 becomes FF FF, and 0x4002 becomes 40 02 on a
	 * little-endian host.
	 */
	private final void htonsp( byte b[], int offset, int val) {

		if ( isLittleEndian()) {
			b[ 1 + offset] = (byte)( val & 0xff);
			b[ offset] = (byte)( ( val >> 8) & 0xff);
		}
		else {
			b[ offset] = (byte)( val & 0xff);
			b[ 1 + offset] = (byte)( ( val >> 8) & 0xff);
		}
	}

	/**
	 * Writes one byte per character, keeping the low 8 bits, so characters above 255 lose their
	 * high bits; the result length always equals text.length().
	 */
	private final byte[] getBytesFromString( String text)
	{
    	if ( text == null)
    		return null;

		int len = text.length();
		byte[] result = new byte[ len];

		for ( int i=0; i<len; i++) {
			result[ i] = (byte)( (int)text.charAt( i) & 0xff);
		}
		return result;
	}

	private final String getStringFromBytes( byte[] text)
    {
    	if ( text == null)
    		return null;
    	else
    		return getStringFromBytes( text, 0, text.length);
    }

	/**
	 * len is clamped to the end of the array, and each byte becomes a char from 0 to 255. This and
	 * getBytesFromString round-trip any text made of such characters.
	 */
	private final String getStringFromBytes( byte[] text, int offset, int len)
    {
    	if ( text == null)
    		return null;

		if ( ( offset + len) > text.length)
			len = text.length - offset;
		char[] result = new char[ len];

		for ( int i=0; i<len; i++)
			result[ i] = (char)( (int)text[ offset + i] & 0xff);

		return new String( result);
    }

	/**
	 * Stores the same value into all three errno slots.
	 */
	private void storeErrno( PARAM_G_INFO[] args, int arg_num, int one_val)
	{
		storeErrno( args, arg_num, one_val, one_val, one_val);
	}

	/**
	 * Sets the instance's errno fields, then fills args[arg_num] to args[arg_num + 2] with 4-byte
	 * signed binaries in the byte order htonlp chooses. setArg wraps these fresh arrays without
	 * copying them, so readBytes later overwrites the same arrays with the server's values.
	 */
	private void storeErrno( PARAM_G_INFO[] args, int arg_num, int errno_val, int int_errno_val, int int2_errno_val)
	{
		byte[] argF_errno = new byte[4];
		byte[] argF_int_errno = new byte[4];
		byte[] argF_int2_errno = new byte[4];

		errno = errno_val;
		int_errno  = int_errno_val;
		int2_errno = int2_errno_val;

		htonlp( argF_errno, errno);
		htonlp( argF_int_errno, int_errno);
		htonlp( argF_int2_errno, int2_errno);

		args[ arg_num].setArg( argF_errno, type_BinarySigned, 9, 0, PARAM_IO);
		args[ arg_num + 1].setArg( argF_int_errno, type_BinarySigned, 9, 0, PARAM_IO);
		args[ arg_num + 2].setArg( argF_int2_errno, type_BinarySigned, 9, 0, PARAM_IO);
	}

	/**
	 * Reads the three errno slots after receiveHost has copied the reply into them; the slot order
	 * must match storeErrno.
	 */
	private void restoreErrno( PARAM_G_INFO[] args, int arg_num)
	{
		errno		= pntohl( args[ arg_num].getAddressBytes());
		int_errno	= pntohl( args[ arg_num + 1].getAddressBytes());
		int2_errno	= pntohl( args[ arg_num + 2].getAddressBytes());
		if ( isTrace) {
			trace( "restoreErrno:  errno=" + errno + ", int_errno=" + int_errno + ", int2_errno=" + int2_errno);
		}
	}

	/**
	 * Sends outBuffer[0, bytesInOutBuffer) in chunks of at most 8192 bytes, flushing each one, so
	 * 20000 bytes go as 8192, 8192 and 3616. On any exception it sets G_SOCKET_ERROR and
	 * disconnects. bytesInOutBuffer is reset only after a full send.
	 */
	private boolean sendBytes()
	{
		returnCode = Okay;

		if ( isTrace) {
			trace( "sendBytes:  Bytes in output buffer=" + bytesInOutBuffer);
		}
		if ( bytesInOutBuffer == 0)
			return true;

		int lenToSend = 0x2000;		//	Sent in chunks of at most 8K.
		int start = 0;

		while ( true) {

			int len = bytesInOutBuffer - start;
			if ( len <= 0)
				break;

			if ( len > lenToSend)
				len = lenToSend;

			try {
				os.write( outBuffer, start, len);
				os.flush();
			}
			catch ( Exception e) {
				returnCode = G_SOCKET_ERROR;
				disconnect();
				if ( isTrace) {
					trace( "sendBytes:  Socket error sending bytes");
					e.printStackTrace( System.out);
				}
				return false;
			}

			start += len;
		}

		if ( isTrace) {
			trace( "sendBytes:  Bytes sent successfully");
		}

		bytesInOutBuffer = 0;
		return true;
	}

	/**
	 * Fills inBuffer from index 0 with exactly len bytes, looping over short reads: asked for 100,
	 * a read of 60 is followed by a read of 40 at offset 60, and bytesInInBuffer ends at 100. A
	 * read error sets G_SOCKET_ERROR and disconnects; end of stream returns false.
	 */
	private boolean receiveBytes( int len)
	{
		returnCode = Okay;

		if ( isTrace) {
			trace( "receiveBytes:  Len=" + len);
		}

		bytesInInBuffer = 0;
		int lenRead = 0;
		int start = 0;

		while ( true) {

			try {
				lenRead = is.read( inBuffer, start, len);
			}
			catch ( Exception e)
			{
				returnCode = G_SOCKET_ERROR;
				disconnect();
				if ( isTrace) {
					trace( "receiveBytes:  Socket error receiving bytes");
					e.printStackTrace( System.out);
				}
				return false;
			}

			if ( lenRead < 0) {
				if ( isTrace) {
					trace( "receiveBytes:  End of stream reached, returning...");
				}
				return false;
			}

			if ( lenRead == len)
				break;

			if ( isTrace) {
				trace( "receiveBytes:  The number of bytes received does not match the expected number...");
				trace( "receiveBytes:  Bytes received: " + lenRead + ", expected: " + len);
				trace( "Attempting another read...");
			}

			// A short read only moves start and shrinks len, so the next read asks for the
			// remainder.
			start += lenRead;
			len -= lenRead;
			lenRead = 0;
		}

		if ( isTrace) {
			trace( "receiveBytes:  Bytes received successfully");
		}

		bytesInInBuffer = start + len;
		return true;
	}

	/**
	 * Reads one byte at a time until it gets a zero byte or has read maxLen + 1 bytes. The zero
	 * byte is stored in inBuffer and counted but not added to the text. Returns null when the
	 * first byte is zero or the first read fails.
	 */
	private String receiveNullTerminatedString( int maxLen)
	{
		if ( isTrace) {
			trace( "receiveNullTerminatedString:  MaxLen=" + maxLen);
		}

		returnCode = Okay;

		int len = 0;
		String text = null;
		bytesInInBuffer = 0;
		byte b;

		while ( len <= maxLen) {

			try {
				b = is.readByte();
			}
			catch ( Exception e) {
				returnCode = G_SOCKET_ERROR;
				disconnect();
				if ( isTrace) {
					trace( "receiveNullTerminatedString:  Socket error receiving byte");
				}
				break;
			}

			inBuffer[ len] = b;
			if ( isTrace) {
				trace( "receiveNullTerminatedString:  b=" + (int)b);
			}

			if ( b != 0)
				text = ( text == null ? "" : text) + (char)( (int)b & 0xff);
			len++;
			if ( b == 0)
				break;
		}

		bytesInInBuffer = len;
		if ( isTrace) {
			trace( "receiveNullTerminatedString:  Returning: " + text);
		}

		return text;
	}

	private int getLongFromBuffer( int offset)
	{
		return pntohl( inBuffer, offset);
	}

	private byte[] getBytesFromBuffer( int bufferOffset, int len)
	{
		byte[] bytes = new byte[ len];

		System.arraycopy( inBuffer, bufferOffset, bytes, 0, len);

		return bytes;
	}

	private void putLongInBuffer( int offset, int val)
	{
		htonlp( outBuffer, offset, val);
	}

	private void putBytesInBuffer( int bufferOffset, byte[] bytes, int offset, int len)
	{
	   	System.arraycopy( bytes, offset, outBuffer, bufferOffset, len);
	}

	/**
	 * Copies one byte per character starting at bufferOffset; each caller then advances its own
	 * offset by text.length().
	 */
	private void putStringInBuffer( int bufferOffset, String text)
	{
		byte[] bytes = getBytesFromString( text);

		if ( isTrace) {
			trace( "putStringInBuffer:  bufferOffset=" + bufferOffset + ", text='" + text + "', textBytesString='" + getStringFromBytes( bytes) + "'");
		}

		putBytesInBuffer( bufferOffset, bytes, 0, bytes.length);
	}

	private String getStringFromBuffer( int bufferOffset, int len)
	{
		byte[] bytes = getBytesFromBuffer( bufferOffset, len);

		return getStringFromBytes( bytes);
	}

	/**
	 * Serializes the parameters from index 1 on with writeBytes and returns a copy of the bytes
	 * written.
	 */
	private byte[] getArgumentBytes( PARAM_G_INFO[] args)
	{
		byte[] bytes;
		bytesInOutBuffer = 0;
		int end = 0;
		int i;

  		for ( i=1; i < args.length; i++)
			end += args[ i].writeBytes( outBuffer, end);

		bytes = new byte[end];
		System.arraycopy( outBuffer, 0, bytes, 0, end);

		return bytes;
	}

	/**
	 * Reads parameters back from index 1 on, each readBytes call returning how many bytes it
	 * consumed.
	 */
	private void setArgumentBytes( PARAM_G_INFO[] args, byte[] bytes)
	{
		int end = 0;
		int i;

  		for ( i=1; i < args.length; i++)
			end += args[ i].readBytes( bytes, end);
	}

	/**
	 * Runs one request and reply with allocBufferC, sendHost and receiveHost. Socket errors have
	 * already disconnected inside sendBytes or receiveBytes, and G_COBOL_ERROR is set only after a
	 * reply arrived, so only other failures send the end message and close the session.
	 */
	private int sendAndReceive( PARAM_G_INFO[] args, int type)
	{
        /***
         * send and receive, ending the session on protocol errors
         */
    	returnCode = Okay;

		if ( args == null)
    		return returnCode;
        /*
         * alloc buffer
         */
       	allocBufferC( args, type);
        /*
         * send data
         */
        sendHost( args, type);
		if ( returnCode != Okay)
    		return returnCode;
        /*
         * receive data
         */
        receiveHost( args, type);
		if ( ( returnCode != Okay &&
               returnCode != G_SOCKET_ERROR &&
               returnCode != G_COBOL_ERROR ))
        	AcuConnectSendEnd();

		return returnCode;
	}

	private boolean verifyConnection()
	{
        /*-----------------------------------------
         * VerifyConnection - This method verifies the connection
         * by comparing the signature string and version id. If the
         * comparison match, the connection is interpreted valid.
         */

		if ( isTrace) {
			trace( "verifyConnection:  Verifying connection...");
		}
        /*
         * verify signature
         */
        receiveBytes( SIGNATURE_STRING.length());
		if ( returnCode != Okay)
    		return false;

		String text = getStringFromBytes( inBuffer, 0, SIGNATURE_STRING.length());
        // Bytes are mapped to chars one to one before the comparison that ignores case.
        if ( !SIGNATURE_STRING.equalsIgnoreCase( text)) {
			if ( isTrace) {
				trace( "verifyConnection:  String returned does not match signature.");
				trace( "                   String returned='" + text + "'");
			}
			returnCode = G_VERSION ;
			return false;
        }
        /*
         * verify version
         */
        int version;
        int versionOk = 1;
        // The version is 4 bytes read by pntohl; any value above versionOk (1) is rejected with
        // G_VERSION, so versions 0 and 1 are accepted.
        receiveBytes( 4);
		version = getLongFromBuffer( 0);

		if ( isTrace) {
			trace( "verifyConnection:  Version=" + version);
		}

		if ( version > versionOk) {
			if ( isTrace) {
				trace( "verifyConnection:  Error: Version mismatch");
			}
			returnCode = G_VERSION ;
			return false;
        }
		// protocolType is set here, only after both checks have passed.
		protocolType = getProtocolType();

		if ( isTrace) {
			trace( "verifyConnection:  Connection verified, protocolType=" + protocolType);
		}

        return true;
	}

	private void setConnected( boolean flag)
	{
		connected = flag;
	}

	/**
	 * Closes the socket and both streams, ignoring errors from each, and nulls them so the next
	 * connect builds fresh ones; connected is cleared first.
	 */
	private void disconnect()
	{
		setConnected( false);

		if ( socket != null) {
			try {
				socket.close();
			}
			catch ( Exception e) {}
		}

		if ( is != null) {
			try {
				is.close();
			}
			catch ( Exception e) {}
		}

		if ( os != null) {
			try {
				os.close();
			}
			catch ( Exception e) {}
		}

		socket = null;
		is = null;
		os = null;
	}

	/**
	 * Returns true at once when already connected. Otherwise it opens a socket to the current host
	 * and port, wraps both streams in buffered data streams and runs verifyConnection. On any
	 * exception it sets G_SOCKET_ERROR, disconnects and sleeps one second before returning false.
	 */
	private boolean connect()
	{
		if ( isTrace)
			trace( "Connect:  Connecting...");
    	returnCode = Okay;

		if ( isConnected()) {
			if ( isTrace) {
				trace( "Connect:  Already connected...");
			}
			return true;
		}

	    String host = getHost();
	    int port = getPort();

		if ( isTrace) {
			trace( "Connect:  Host='" + host + "' Port=" + port);
		}
	    try
	    {
			if ( isTrace)
				trace( "Connect:  Creating socket...");
			socket = new Socket( host, port);
			if ( isTrace)
				trace( "Connect:  Socket created.");

			is = new DataInputStream( new BufferedInputStream( socket.getInputStream()));
			os = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream()));

			boolean successful = verifyConnection();
			// A failed signature or version check leaves connected false and returnCode at
			// G_VERSION, which initSocketConnection treats as failure.
			setConnected( successful);

			if ( isTrace) {
				trace( "Connect:  Connected successfully");
			}

			return successful;
		}
		catch ( Exception e)
		{
			returnCode = G_SOCKET_ERROR;
			disconnect();

			if ( isTrace) {
				trace( "SocketManager could not connect:" + e);
			}

			try {
				Thread.sleep( 1000);
			}
			catch ( Exception e2) {}

			return false;
		}
	}

	private int getProtocolType()
	{
		return PROTOCOL_ALL;
	}

	/**
	 * Does nothing when not connected. Otherwise it sends a 20-byte message whose first byte is
	 * SEQ_END and whose other bytes are zero, then disconnects whether or not the send succeeded.
	 */
	private void AcuConnectSendEnd()
 	{
         if ( !isConnected())
            return;
		returnCode = Okay;

 		// End message: SEQ_END followed by zero bytes, 20 bytes in all.
 		byte[] msgend = new byte[20];

 		msgend[ 0] = SEQ_END;
 		msgend[ 1] = 0;
 		System.arraycopy( msgend, 0, outBuffer, 0, 20);
 		bytesInOutBuffer = 20;
 		sendBytes();
 		disconnect();
 	}

	/**
	 * Sizes the next message and its reply. The program name counts up to its first blank, or as 4
	 * bytes for SEQ_CFUN_BYNUM. Another 13 bytes cover the type byte, total length, name length
	 * and parameter count, and each later parameter adds 11 header bytes plus getLength(). For
	 * i_close (function code, descriptor, three errno slots) that is 4 + 13 + 4 * (11 + 4) = 77,
	 * and sendHost writes exactly 77.
	 */
	private void allocBufferC( PARAM_G_INFO[] args, int type)
	{
	 		int i, bufferLen;
			long lenTmp = 0;
			int inputBufferLen = 0;
			int outputBufferLen = 0;

			bufferLen = 0;
			i = 0;
			// For an async call args[0] is the handle slot, so the name is at index 1 and the
			// handle is never counted or sent.
			if ( type == SEQ_CALL_ASYNC)
				i++;

			if ( type == SEQ_CFUN_BYNUM)
				bufferLen += 4;
			else if ( i < args.length) {
				byte[] addressBytes = args[ i].getAddressBytes();
				if ( addressBytes != null) {
					while ( bufferLen < addressBytes.length) {
						if ( ( addressBytes[ bufferLen] & 0xff) == ' ')
							break;
						bufferLen++;
					}
				}
			}
			bufferLen += 13;

			if ( type == SEQ_CFUN_BYNUM) {
				inputBufferLen = 13;
				outputBufferLen = bufferLen;
			}

			for ( i++; i < args.length; i++) {
				lenTmp = 11;
				if ( type == SEQ_CFUN_BYNUM) {
					if ( ( args[ i].getIO() & PARAM_OUTPUT) != 0)
						inputBufferLen += 4 + args[ i].getLength();
					if ( ( args[ i].getIO() & PARAM_INPUT) != 0)
						outputBufferLen += lenTmp + args[ i].getLength();
				}
				bufferLen += lenTmp + args[ i].getLength();
			}

			// protocolType is always PROTOCOL_ALL, so this branch runs for every type. The reply
			// is then expected to be as long as the request, replacing the narrower per-direction
			// sizes computed above.
			if ( type != SEQ_CFUN_BYNUM || ( protocolType & PROTOCOL_ALL) != 0) {
				inputBufferLen = bufferLen;
				outputBufferLen = bufferLen;
			}

			bytesInInBuffer = inputBufferLen;
			bytesInOutBuffer = outputBufferLen;
	}

	/**
	 * Writes the header and the parameters into outBuffer, then sends the bytesInOutBuffer bytes
	 * counted by allocBufferC, so both methods must count the same bytes. Layout: type byte, total
	 * length, name length, name, parameter count, then each parameter as writeBytes lays it out.
	 */
	private int sendHost( PARAM_G_INFO[] args, int type)
	{
      	returnCode = Okay;

			int lenProg;
			int i;
			int numUsing;
			numUsing = args.length;
			i = 0;

			if ( type == SEQ_CALL_ASYNC) {
				numUsing--;
				i++;
			}
			lenProg = 0;

			if ( type == SEQ_CFUN_BYNUM)
				lenProg = 4;
			else if ( i < args.length) {
				byte[] addressBytes = args[ i].getAddressBytes();
				if ( addressBytes != null) {
					while ( lenProg < addressBytes.length) {
						if ( ( addressBytes[ lenProg] & 0xff) == ' ')
							break;
						lenProg++;
					}
				}
			}

			int offset = 0;

			outBuffer[ offset++] = (byte)type;
			putLongInBuffer( offset, bytesInOutBuffer);
			offset += 4;
			putLongInBuffer( offset, lenProg);
			offset += 4;
			// writeAddressBytes copies the whole address, but offset moves only by lenProg, so any
			// bytes after the first blank are overwritten by the parameter count that follows.
			args[ i++].writeAddressBytes( outBuffer, offset);
			offset += lenProg;
			// The count excludes the name: i_close's five slots give 4, and for an async call the
			// handle slot is left out as well.
			putLongInBuffer( offset, numUsing - 1);
			offset += 4;

			for ( ; i < args.length; i++) {
				offset += args[ i].writeBytes( outBuffer, offset);

				if ( isTrace) {
					trace( "sendHost:   param [" + i + "]: length [" + args[ i].getLength() + "]"
							+ " type [" + args[ i].getType() + "] digits [" + args[ i].getDigits() + "]"
							+ " scale [" + args[ i].getScale() + "] io [" + args[ i].getIO() + "]");
				}
			}

			sendBytes();

		return returnCode;
	}

	/**
	 * Reads exactly bytesInInBuffer bytes and checks that the first is SEQ_RET_INIT. It then takes
	 * three 4-byte header values (status, call error, function result) and lets each parameter
	 * copy its returned bytes in place, starting at offset 13, after the type byte and the three
	 * values.
	 */
	private int receiveHost( PARAM_G_INFO[] args, int type)
	{
      	returnCode = Okay;

		if ( isTrace) {
			trace( "receiveHost:  Receiving bytes, bytesInInBuffer=" + bytesInInBuffer);
		}
        receiveBytes( bytesInInBuffer);
		if ( returnCode != Okay)
    		return returnCode;

    	int i;
        int r_return = 0;
        int r_acallerr = 0;
		int offset = 1;
		functionReturnCode = 0;

        // Without SEQ_RET_INIT the three header values stay 0, and so does functionReturnCode.
        if ( inBuffer[ 0] != SEQ_RET_INIT)

        	returnCode = G_COBOL_ERROR;
        else {

			if ( isTrace) {
				trace( "receiveHost:  InBuffer[0]==SEQ_RET_INIT");
			}

           	r_return = getLongFromBuffer( offset);
			offset += 4;
	        r_acallerr = getLongFromBuffer( offset);
			offset += 4;
			int r_returncode = getLongFromBuffer( offset);
			offset += 4;

			if ( isTrace) {
				trace( "receiveHost:  r_return=" + r_return + ", r_acallerr=" + r_acallerr + ", r_returncode=" + r_returncode);
			}

			functionReturnCode = r_returncode;
        }

        // A wrong first byte and a status of -1 both end as G_COBOL_ERROR after a dialog; when the
        // first byte is wrong, the rest of the reply is shown as the message text.
        if ( returnCode != Okay || r_return == -1) {

			String errorMsg = null;
        	if ( inBuffer[ 0] != SEQ_RET_INIT) {
        		if ( isTrace) {
        			trace( "inBuffer[0]=" + (int)inBuffer[ 0]);
        		}

        		if ( bytesInInBuffer > 1) {
        			errorMsg = getStringFromBuffer( 1, bytesInInBuffer - 1);
        		}
        	}
			if ( errorMsg == null)
            	errorMsg = "Error, returnCode=" + returnCode + ", r_return=" + r_return;

        	showDialog( HEADER_MSG_ERR, errorMsg);
			if ( isTrace)
				trace( "Error, returnCode=" + returnCode + ", r_return=" + r_return);
            returnCode = G_COBOL_ERROR;
        }

		if ( returnCode == Okay) {

			i = 1;			/* parameter 0 is the program name call */
			// For an async reply the handle slot is skipped as well, matching the order sendHost
			// used.
			if ( type == SEQ_CALL_ASYNC)
				i++;

			for ( ; i < args.length; i++) {

				if ( ( ( args[ i].getIO() & PARAM_OUTPUT) != 0) || ( protocolType & PROTOCOL_ALL) != 0) {

					// readBytes returns the bytes it consumed (4 plus the parameter length), which
					// moves offset to the next parameter.
					offset += args[ i].readBytes( inBuffer, offset);

					if ( isTrace) {
						trace( "receiveHost:   param [" + i + "]: length [" + args[ i].getLength() + "]"
								+ " type [" + args[ i].getType() + "] digits [" + args[ i].getDigits() + "]"
								+ " scale [" + args[ i].getScale() + "] io [" + args[ i].getIO() + "]"
								+ ", offset=" + offset);
					}
				}
			}
		}

		return returnCode;
	}

	private void showDialog( String title, String text)
	{
		Dialog.showInformationDialog( title, text);
	}

	/**
	 * Sends one SEQ_CONFIGURE message with the variable name in the name slot and the value as its
	 * single parameter, then reads the standard reply. The name is counted only up to its first
	 * blank. Unlike sendAndReceive, it does not end the session on failure.
	 */
	private int configureStr( String variable, String strValue)
	{
		if ( isTrace)
			trace( "configureStr:  Variable='" + variable + "', strValue='" + strValue + "'");
		returnCode = Okay;

		PARAM_G_INFO[] args = new PARAM_G_INFO[ 2];

		int type = SEQ_CONFIGURE;

   		args[ 0] = new PARAM_G_INFO( variable, type_Alphanum, 0, 0, PARAM_IO);
   		args[ 1] = new PARAM_G_INFO( strValue, type_Alphanum, 0, 0, PARAM_IO);

		allocBufferC( args, type);
		sendHost( args, type);

		if ( returnCode != Okay) {
			return returnCode;
		}

		receiveHost( args, type);
		if ( returnCode != Okay) {
			return returnCode;
		}

		if ( isTrace)
			trace( "configureStr:  ReturnCode=" + returnCode);
		return returnCode;
	}

////////////////////////////////////////////////////////////////////
// Customizable properties.

	private String getConfigPath()
	{
		return cfgPath;
	}

	private void setConfigPath( String path)
	{
		cfgPath = path;
	}

	private String getRTSFlags()
	{
		return rtsFlags;
	}

	private void setRTSFlags( String flags)
	{
		rtsFlags = flags;
	}

	private boolean getCloseAfterCancel()
	{
		return closeAfterCancel;
	}

	public void setCloseAfterCancel( boolean flag)
	{
		closeAfterCancel = flag;
	}

	private boolean getCodeMapping()
	{
		return codeMapping;
	}

	/**
	 * Any text that does not parse as an integer after trimming counts as 0, so ' 1 ' turns
	 * mapping on and 'yes' leaves it off.
	 */
	private void setCodeMapping( String codeMappingString)
	{
		int mapping = 0;

		if ( codeMappingString != null) {
			try {
				mapping = Integer.valueOf( codeMappingString.trim());
			}
			catch ( Throwable e) {
			}
		}

		this.codeMapping = mapping != 0;
	}

	private void setCodeMapping( boolean flag)
	{
		this.codeMapping = flag;
	}

	private String getCodePrefix()
	{
		return codePrefix;
	}

	private void setCodePrefix( String prefix)
	{
		codePrefix = prefix;
	}

	private String getCodeSuffix()
	{
		return codeSuffix;
	}

	private void setCodeSuffix( String suffix)
	{
		codeSuffix = suffix;
	}

	private String getFilePrefix()
	{
		return filePrefix;
	}

	private void setFilePrefix( String prefix)
	{
		filePrefix = prefix;
	}

////////////////////////////////////////////////////////////////////
// Protocol method.

	private int sendConfigPath()
	{
		returnCode = Okay;

		String cfgPath = getConfigPath();

		// Nothing is sent for a null or empty path, and returnCode stays Okay.
		if ( cfgPath != null && cfgPath.length() > 0) {
            configureStr ( "CFG_PATH", cfgPath);
		}
		else {
			if ( isTrace)
				trace( "sendConfigPath:  Config path is null, not sending...");
		}

		return returnCode;
	}

	/**
	 * Pushes the runtime flags, code prefix and file prefix as configuration messages, each only
	 * when non-empty and each aborting on failure. It then sends SEQ_INITIALIZE with the given
	 * name; for FILE_ACCESS the message is 1 + 4 + 4 + 11 = 20 bytes.
	 */
	private int initializeServer( String name)
	{
		if ( isTrace)
			trace( "initializeServer:  Name=" + name);
		returnCode = Okay;

		String rtsFlags = getRTSFlags();
		if ( rtsFlags != null && rtsFlags.length() > 0) {

			configureStr( "RTS_FLAGS", rtsFlags);
			if ( returnCode != Okay)
				return returnCode;
		}
		if ( isTrace) {
			trace( "initializeServer:  RTS flags = '" + rtsFlags + "'");
		}

		String codePrefix = getCodePrefix();
		if ( codePrefix != null && codePrefix.length() > 0) {

			configureStr( "CODE_PREFIX", codePrefix);
			if ( returnCode != Okay)
				return returnCode;
		}
		if ( isTrace) {
			trace( "initializeServer:  Code prefix = '" + codePrefix + "'");
		}

		String filePrefix = getFilePrefix();
		if ( filePrefix != null && filePrefix.length() > 0) {

			configureStr( "FILE_PREFIX", filePrefix);
			if ( returnCode != Okay)
				return returnCode;
		}
		if ( isTrace) {
			trace( "initializeServer:  File prefix = '" + filePrefix + "'");
		}

		int offset = 0;
		outBuffer[ offset++] = (byte) SEQ_INITIALIZE;
		putLongInBuffer( offset, 9 + name.length()); // 9 header initialization
		offset += 4;

		putLongInBuffer( offset, name.length());
		offset += 4;

		putStringInBuffer( offset, name);
		offset += name.length();

		bytesInOutBuffer = offset; // type + total length + name length + name

		if ( isTrace) {
			trace( "initializeServer:  bytesInOutBuffer=" + bytesInOutBuffer);
			trace( "initializeServer:  outBuffer='" + getStringFromBytes( outBuffer, 0, bytesInOutBuffer) + "'");
		}

		sendBytes();
		if ( returnCode != Okay)
			return returnCode;

		if ( isTrace) {
			trace( "initializeServer:  Sent bytes, waiting on return bytes...");
		}

		// The server answers with one byte. SEQ_OK or 0 means accepted; any other byte is followed
		// by a zero-terminated message, of which at most 201 bytes are read.
		receiveBytes( 1);
		if ( returnCode != Okay)
			return returnCode;

		if ( isTrace) {
			trace( "initializeServer:  InBuffer[0]=" + (int)inBuffer[ 0]);
		}
		if  ( inBuffer[ 0] == SEQ_OK || inBuffer[ 0] == Okay) {

			// No error returned
			returnCode = Okay;
      		if ( isTrace) {
      			trace( "initializeServer:  Initialization accepted by server...");
      		}
		}
		else {

			// The error text starts with the decimal value of the status byte, so a byte 69 puts
			// '69' in front.
			String errorMessage = "" + (int)inBuffer[ 0];
			errorMessage = errorMessage + receiveNullTerminatedString( 200);
			if ( returnCode != Okay) {
				return returnCode;
			}

      		if ( isTrace) {
      			trace( "initializeServer:  Error message returned by server...");
      		}

			showDialog( HEADER_MSG_ERR, errorMessage);
			returnCode = G_COBOL_ERROR ;
		}

		return returnCode;
	}

	/**
	 * Adds key to each of the first size characters, keeps the low 8 bits and raises key by 7 per
	 * character. With key 10, 'A' (65) becomes 75 and the next character gets 17 added. decrypt
	 * subtracts the same sequence.
	 */
	private static void encrypt( StringBuilder rec, int size, long key)
	{
		int offset = 0;

		while ( size-- != 0) {
			char ch = (char)( (long)( rec.charAt( offset++)) + key & 0xffL);
			rec.setCharAt( offset - 1, ch);
			key += 7;
		}
	}

	private static void decrypt( StringBuilder rec, int size, long key)
	{
		int offset = 0;

		while ( size-- != 0) {
			char ch = (char)( (long)( rec.charAt( offset++)) - key & 0xffL);
			rec.setCharAt( offset - 1, ch);
			key += 7;
		}
	}

	/**
	 * With dir != 0 it pads pass to 8 characters with NULs, scrambles them with the masked current
	 * time, and interleaves the 8 results with the 4 time bytes into 12 characters in shuf. With
	 * dir == 0 it rebuilds the time from positions 1, 7, 10 and 4 and reverses those steps into
	 * pass. Only the first 8 characters of a password take part.
	 */
	private void shufflePassword( StringBuilder shuf, StringBuilder pass, int dir)
	{
			long curtime;

			if ( dir != 0 ) {
				curtime = System.currentTimeMillis();
				curtime &= TIME_MASK;

				if ( isTrace) {
					trace( "shufflePassword:  Encrypting, curtime=" + curtime);
					trace( "shufflePassword:  Encrypting password...");
				}

				for ( int ii=pass.length(); ii < 8; ii++)
					pass.append( '\0');

				encrypt( pass, 8, curtime);

				if ( isTrace) {
					trace( "shufflePassword:  Password encrypted");
				}

				// Password characters land at positions 0, 2, 3, 5, 6, 8, 9 and 11, and the time
				// bytes at 1, 4, 7 and 10; the dir == 0 branch reads the same positions.
				shuf.append( pass.charAt( 5));	//->  shuf[ 0]
				shuf.append( (char)( curtime & 0xffL));			//->  shuf[ 1]
				shuf.append( pass.charAt( 0));	//->  shuf[ 2]
				shuf.append( pass.charAt( 7));	//->  shuf[ 3]
				shuf.append( (char)( ( curtime & 0xff000000L) >> 24));	//->  shuf[ 4]
				shuf.append( pass.charAt( 3));	//->  shuf[ 5]
				shuf.append( pass.charAt( 1));	//->  shuf[ 6]
				shuf.append( (char)( ( curtime & 0xff00L) >> 8));		//->  shuf[ 7]
				shuf.append( pass.charAt( 6));	//->  shuf[ 8]
				shuf.append( pass.charAt( 2));	//->  shuf[ 9]
				shuf.append( (char)( ( curtime & 0xff0000L) >> 16)); 	//->  shuf[10]
			    shuf.append( pass.charAt( 4));	//->  shuf[11]
			}
			else {
				curtime =  (long)( shuf.charAt( 1) & 0xff)
				         | (long)( shuf.charAt( 7) & 0xff) << 8
				         | (long)( shuf.charAt( 10) & 0xff) << 16
				         | (long)( shuf.charAt( 4) & 0xff) << 24;

				if ( isTrace) {
					trace( "shufflePassword:  Decrypting, curtime=" + curtime);
				}

				pass.append( shuf.charAt( 2));	//->  pass[ 0]
				pass.append( shuf.charAt( 6));	//->  pass[ 1]
				pass.append( shuf.charAt( 9));	//->  pass[ 2]
				pass.append( shuf.charAt( 5));	//->  pass[ 3]
				pass.append( shuf.charAt( 11));//->  pass[ 4]
				pass.append( shuf.charAt( 0));	//->  pass[ 5]
				pass.append( shuf.charAt( 8));	//->  pass[ 6]
				pass.append( shuf.charAt( 3));	//->  pass[ 7]

				if ( isTrace) {
					trace( "shufflePassword:  Decrypting password...");
				}

				decrypt( pass, 8, curtime);

				if ( isTrace) {
					trace( "shufflePassword:  Password decrypted");
				}
			}
	}

	/**
	 * A value in the external variable takes priority over the dialog. The variable is set up with
	 * ten X characters, and any text other than that placeholder, compared ignoring case, is
	 * returned as the password. Otherwise the title and message go to Dialog.showInputDialog, and
	 * login treats a null answer as an empty password.
	 */
	private String getPasswordFromUser( String title, String message)
	{
  		if ( this.context != null) {

  			Variable checkVariable = new Variable( "XXXXXXXXXX");

  			checkVariable = checkVariable.setExternal( context, "ACU-CLIENT-PASSWORD");
  			String password = checkVariable.toString();

  			if ( password != null && !"XXXXXXXXXX".equalsIgnoreCase( password))
  				return password;
  		}

		return Dialog.showInputDialog( title, message, 20, true);
	}

	/**
	 * Sends SEQ_LOGIN with the user name and local host name, each preceded by its 4-byte length,
	 * then handles the one-byte answer: accepted, a password request, a password error or an error
	 * message. For user 'ann' and host 'pc1' the message is 5 + 4 + 3 + 4 + 3 = 19 bytes, and 19
	 * is also the length written in its header.
	 */
	private int login()
	{
			if (isTrace)
				trace("login:  Attempting to login...");
			returnCode = Okay;

			int lenCommand = 5; // header
			lenCommand += 4; // header username length

        String pntUser = null;

			// User name sources in order: the USERNAME parameter, the USER parameter, the
			// user.name system property, and finally the literal USER.
			pntUser = RuntimeEnvironment.getGlobalParameter( "USERNAME");	// user name given as a global parameter

            if ( pntUser == null)
            	pntUser = RuntimeEnvironment.getGlobalParameter( USER);

            if ( pntUser == null) {
            	try {
                	pntUser = System.getProperty( "user.name");
                }
                catch ( Exception e) {
                }
            }
            if ( pntUser == null)
            	pntUser = USER;

			if ( isTrace) {
				trace( "login:  Username='" + pntUser + "'");
			}
            lenCommand += pntUser.length();

        	String localHostName = null;
			lenCommand += 4;

			// Host name sources in order: the LOCALHOST parameter, the local host name, its
			// address, then 127.0.0.1.
			String explicitHost = RuntimeEnvironment.getGlobalParameter( "LOCALHOST");	//	explicit local host name
			if ( explicitHost != null)
				localHostName = explicitHost;
			else {

	        	try {
	        	    InetAddress localHost = InetAddress.getLocalHost();
					localHostName = localHost.getHostName();
				}
				catch ( Exception e) {
				}

				if ( localHostName == null) {
		        	try {
		        	    InetAddress localHost = InetAddress.getLocalHost();
						localHostName = localHost.getHostAddress();
					}
					catch ( Exception e) {
					}
				}

				if ( localHostName == null)
					localHostName = "127.0.0.1";
			}
			if ( isTrace) {
				trace( "login:  Local host name='" + localHostName + "'");
			}
			lenCommand += localHostName.length();

			int offset = 0;
			outBuffer[ offset++] = SEQ_LOGIN;
			putLongInBuffer( offset, lenCommand);
			offset += 4;

   			if ( pntUser != null) {
				putLongInBuffer( offset, pntUser.length());
				offset += 4;
				putStringInBuffer( offset, pntUser);
				offset += pntUser.length();
			}
			if ( localHostName.length() > 0) {
				putLongInBuffer( offset, localHostName.length());
				offset += 4;
				putStringInBuffer( offset, localHostName);
				offset += localHostName.length();
			}
			else {
				putLongInBuffer( offset, 0);
				offset += 4;
			}

			bytesInOutBuffer = lenCommand;
			sendBytes();
			if ( returnCode != Okay)
            	return returnCode;

			receiveBytes( 1);
			if ( returnCode != Okay)
            	return returnCode;

			// Both SEQ_OK and a zero byte count as acceptance, as in initializeServer.
			if  ( inBuffer[ 0] == SEQ_OK || inBuffer[ 0] == Okay) {
				if ( isTrace) {
					trace( "login:  Successful!");
				}
				returnCode = Okay;
			}
			else if  ( inBuffer[ 0] == SEQ_REQ_PWD) {
				if ( isTrace) {
					trace( "login:  Requires password...");
				}

				int attemptCount = 0;
				// Each round sends SEQ_REQ_PWD plus the 12 scrambled characters, and the loop
				// repeats while the server answers SEQ_REQ_PWD, so the server alone limits the
				// number of attempts. Every attempt after the first prompts again with the
				// 'Invalid password' title.
				while ( true) {
					attemptCount++;
					if ( isTrace) {
						trace( "login:  Password attempt: " + attemptCount);
					}

					offset = 0;
					outBuffer[ 0] = SEQ_REQ_PWD;
					offset++;

					//	Reuse the stored password on the first attempt only.
					if ( password == null || attemptCount > 1) {

						String title;
						if ( attemptCount > 1)
							title = "Invalid password";
						else
							title = "Password required to connect to " + getHost() + ".";
						String message = "Please enter password: ";

		            	password = getPasswordFromUser( title, message);
						if ( password == null)
							password = "";

						if ( isTrace) {
							trace( "login:  Password obtained");
						}

						//	Scramble the password before sending it.
						StringBuilder pwdEncrypt = new StringBuilder();
						shufflePassword( pwdEncrypt, new StringBuilder( password), 1);

						password = pwdEncrypt.toString();

						// The scrambled form is always 12 characters, so after the terminator is
						// appended, the cut to PASSWORD_SIZE leaves exactly those 12.
						password = password + '\0';
						while ( password.length() < PASSWORD_SIZE)
              				password += "                    ";

						if ( password.length() > PASSWORD_SIZE)
							password = password.substring( 0, PASSWORD_SIZE);
					}

					if ( isTrace) {
						trace( "login:  Encrypted password length=" + password.length());
					}
					putStringInBuffer( 1, password);
					offset += password.length();

					bytesInOutBuffer = offset;
					sendBytes();
					if ( returnCode != Okay)
          				return returnCode;

					receiveBytes( 1);
					if ( returnCode != Okay)
		     			return returnCode;

					if ( returnCode != Okay || inBuffer[ 0] != SEQ_REQ_PWD)
						break;
				}

				if ( returnCode == Okay) {
					if ( inBuffer[ 0] == SEQ_ERR_PWD) {
						if ( isTrace) {
							trace( "login:  Invalid user or password, or password attempts exceeded!");
						}

						returnCode = G_ERR_PWD;
					}
					else {
						if ( isTrace) {
							trace( "login:  Password was accepted...");
						}
					}
				}
			}
			else if  ( inBuffer[ 0] == SEQ_ERR_PWD) {
				if ( isTrace) {
					trace( "login:  Invalid user or password!");
				}
				returnCode = G_ERR_PWD;
			}
			else {

      			if ( isTrace) {
      				trace( "login:  Error message received from server...");
      			}

				// Here the status byte stays at the front of the message as a character, whereas
				// initializeServer shows its decimal value.
				String errorMessage = "" + (char)( (int)inBuffer[ 0] & 0xff);
				errorMessage = errorMessage + receiveNullTerminatedString( 200);
				if ( returnCode != Okay)
                	return returnCode;
		     	showDialog( "AcuConnect", errorMessage);
			    returnCode = G_ERR_PWD;
           	}

		return returnCode;
	}

////////////////////////////////////////////////////////////////////
// Porting methods.

	public static int strchr( String buff, char initChar)
	{
		return strchr( buff, 0, initChar);
	}

	public static int strchr( String buff, int offset, char initChar)
	{
		// A negative offset returns -1 before any character is read.
		if ( offset < 0)
			return -1;

		while ( offset >= 0 && offset < buff.length() && buff.charAt( offset) != '\0')
			if ( buff.charAt( offset) == initChar)
				break;
			else
				offset++;

		if ( offset == buff.length())
			return -1;
		else
			return offset;
	}

	/**
	 * Same rules as the single-character search, but matches any character in chars: returns the
	 * first match or NUL position, or -1 at the end of the text.
	 */
	public static int strchr( String buff, int offset, char[] chars)
	{
		if ( offset < 0)
			return -1;

		while ( offset < buff.length()) {
			char c = buff.charAt( offset);
			if ( c == '\0')
				break;

			int i;
			for ( i=0; i<chars.length; i++)
			{
				if ( c == chars[ i])
					break;
			}
			if ( i == chars.length)
				offset++;
			else
				break;
		}

		if ( offset == buff.length())
			return -1;
		else
			return offset;
	}

	/**
	 * StringBuilder form used by readConfigFile and convertBackslashesToForwardSlashes; NULs
	 * written into the builder end the search.
	 */
	public static int strchr( StringBuilder buff, int offset, char initChar)
	{
		while ( offset >= 0 && offset < buff.length() && buff.charAt( offset) != '\0')
			if ( buff.charAt( offset) == initChar)
				break;
			else
				offset++;

		if ( offset == buff.length())
			return -1;
		else
			return offset;
	}

/**
 * StringBuilder form of the multi-character search; returns the first character found in chars, a
 * NUL position, or -1.
 */
public static int strchr( StringBuilder buff, int offset, char[] chars)
{
        int i;
        char c;

        if (offset < 0)
        return -1;

        while (offset < buff.length()) {
                c = buff.charAt(offset);
                if (c == '\0')
                        break;
                for (i=0; i<chars.length; i++) {
                        if (c == chars[i])
                                break;
                }
                if (i == chars.length)
                        offset++;
                else
                        break;
        }

        if (offset == buff.length())
                return -1;
        else
                return offset;
}

	/**
	 * Returns the match position relative to offset, not to the start of buff, and -1 when there
	 * is no match or a NUL comes before it; strstr('00YES', 0, 'YES') gives 2.
	 */
	public static int strstr( String buff, int offset, String initString)
	{
		if ( offset < 0)
			return -1;

		int nullOffset = buff.substring(offset).indexOf( 0);
		int strOffset = buff.substring(offset).indexOf( initString);

		if ( nullOffset < 0 || strOffset < 0) {
			return strOffset;
		}
		else {
			if ( nullOffset < strOffset)
				return -1;
			else
				return strOffset;
		}
	}

	/**
	 * Returns the text from offset up to the next NUL. When the character at offset is itself a
	 * NUL, or offset is at the end, the whole text is returned instead. 'ab\0cd' from 3 gives
	 * 'cd'.
	 */
	private String getSubstring( String text, int offset)
	{
		if ( text == null)
			return null;
		int start = offset;

		while ( offset < text.length() && text.charAt( offset) != '\0')
			offset++;

		if ( offset == start)
			return text;

		if ( offset == text.length())
			return text.substring( start);
		else
			return text.substring( start, offset);
	}

	/**
	 * Parses entries of the form *key:value, separated by further '*' or '@' characters, writing
	 * NULs into a copy to mark where keys and values end. Returns the value of the last entry
	 * processed; with no '*' at all, the configString argument comes back unchanged. For '*A:v1
	 * *B:v2' the result is 'v2'.
	 */
	public String readConfigFile( String fileString, String configString)
	{
	    if ( fileString == null)
			return null;

		//	Entries start with '*'; the text after the ':' up to the next '*' or '@'
		//	is taken as the configuration value, with trailing blanks removed.
	    StringBuilder buff = new StringBuilder( fileString);
	    char initChar = '*';
	    char[] chars = {'*', TAG_REMOTE_FILE};
	    int tappo = 0;
	    int offset = 0;
	    int offsetEnd = 0;
	    int offsetBlk = 0;

		int result = -1;
		while ( ( offset = strchr( buff, offset, initChar)) >= 0) {

			offset++;
			offsetEnd = offset;

			// A NUL is written over the character just before the colon, and the value starts
			// right after the colon.
			result = strchr( buff, offsetEnd, ':');
			offsetEnd = result;
			if ( offsetEnd > 0) {
				buff.setCharAt( offsetEnd - 1, '\0');
		        offsetEnd ++;
		        offset = offsetEnd;
			}

			// When another entry follows, the character before it (the separating blank in '*A:v1
			// *B:v2') becomes the value's NUL; at the end of the text tappo marks that the loop
			// must stop.
			result = strchr( buff, offsetEnd, chars);
			offsetEnd = result;

			if ( offsetEnd >= 0 && offsetEnd < buff.length() && buff.charAt( offsetEnd) != '\0') {
				offsetEnd--;
				buff.setCharAt( offsetEnd, '\0');
			}
			else
				tappo = 1;

			if ( offset >= 0 && offset < buff.length() && buff.charAt( offset) != '\0')
			{
				for ( offsetBlk = offsetEnd - 1; offsetBlk >= 0 && ( buff.charAt( offsetBlk) == ' ' || buff.charAt( offsetBlk) == '\t'); offsetBlk--)
					buff.setCharAt( offsetBlk, '\0');

				if ( configString != null) {
					String cString = getSubstring( buff.toString(), offset);

		            if ( isTrace)
		            	trace( "configString=" + configString + ", cString=" + cString);

		            if ( ! ( configString.equals( cString)) )
		            	configString = null;
		       	}

				configString = getSubstring( buff.toString(), offset);
				if ( isTrace)
					trace( "configString=" + configString);

		        // At the last entry offset takes the -1 from the search, which ends the outer
		        // loop; otherwise scanning resumes at the next '*'.
		        if ( tappo == 1)
		        	offset = offsetEnd;
				else {
					offsetEnd++;
		        	offset = offsetEnd;
				}
			}
		}

		return configString;
	}

	/**
	 * The current path is replaced only when parsing yields a value; with no '*' entry the current
	 * path comes back and is set again unchanged.
	 */
	private void readConfigPath( String configFile)
	{
		String configString = readConfigFile( configFile, this.getConfigPath());

		if ( isTrace) {
			trace( "readConfigPath:  Config path = '" + configString + "'");
		}

		if ( configString != null) {
			setConfigPath( configString);
		}
	}

	private void readRTSFlags( String configFile)
	{
		String configString = readConfigFile( configFile, getRTSFlags());

		if ( isTrace) {
			trace( "readRTSFlags:  RTS flags = '" + configString + "'");
		}

		if ( configString != null) {
			setRTSFlags( configString);
		}
	}

	/**
	 * Reads, in order, the configuration-path and runtime-flag parameters (each parsed by
	 * readConfigFile), the close-after-cancel flag and the server port. It touches neither the
	 * socket nor returnCode.
	 */
	private void readConfig()
	{
		// configuration path
		String cfgFile = RuntimeEnvironment.getGlobalParameter(KEY_CFG_FILE);

		if (cfgFile != null) {
			if(isTrace)
				trace("readConfig:  Calling readConfigPath(" + cfgFile + ")");
			readConfigPath(cfgFile);
		}

		// read runtime flags
		cfgFile = RuntimeEnvironment.getGlobalParameter(KEY_RTS_FLAGS);

		if (cfgFile != null) {
			if (isTrace)
				trace("readConfig:  Calling readRTSFlags(" + cfgFile + ")");
			readRTSFlags(cfgFile);
		}

		int	offset = 0, offsetStart = 0;

		// close after cancel flag
		boolean isTrue = false;
		cfgFile = RuntimeEnvironment.getGlobalParameter(KEY_CLAFCA);

		if (cfgFile != null) {
			if (isTrace)
				trace("readConfig:  Close after cancel string = '" + cfgFile + "'");

			int val = 0;
			String valString = getSubstring( cfgFile, offset);

			if ( valString != null) {
				try	{
					val = Integer.valueOf( valString);
				}
				catch ( Exception e) {
				}
			}
			else
				valString = "";

			// A value of exactly 1 turns the flag on. Otherwise the first word is upper-cased and
			// any YES in the text turns it on, so 'yes', 'Yes' and '00yes' all count and 'no' does
			// not.
			if ( val == 1) {
				isTrue = true;
			}
			else {
				// they write as "yes" "Yes" "00yes" and so on...
				StringBuilder	text = new StringBuilder( cfgFile);

				offset = offsetStart = 0;
				while ( offset < text.length() && text.charAt( offset) != '\0' && text.charAt( offset) != ' ' && cfgFile.charAt( offset) != '\t') {
					text.setCharAt( offset, Character.toUpperCase( text.charAt( offset)));
					offset++;
				}

				cfgFile = text.toString();
				if ( strstr( cfgFile, offsetStart, "YES") >= 0)
					isTrue = true;
				else
					isTrue = false;
			}
		}
		if ( isTrace) {
			trace( "readConfig:  Setting close after cancel to " + isTrue);
		}

		setCloseAfterCancel( isTrue);

		// server port
		int serverPort = PORTNUM;
		offset = 0;
		cfgFile = RuntimeEnvironment.getGlobalParameter(KEY_SERVER_PORT);

		if (cfgFile != null) {
			if (isTrace)
				trace("readConfig:  Server port string = '" + cfgFile + "'");

			int val = 0;
			String valString = getSubstring( cfgFile, offset);

			if ( valString != null) {
				try	{
					val = Integer.valueOf( valString);
				}
				catch ( Exception e) {
				}

				// Only a positive integer replaces the default. A missing, unparsable or
				// non-positive value leaves PORTNUM, which is then set even if the constructor was
				// given another port.
				if (val > 0)
					serverPort = val;
			}
		}

		if ( isTrace) {
			trace( "readConfig:  Setting server port to: " + serverPort);
		}
		setPort( serverPort);

		if ( isTrace) {
			trace( "readConfig:  Returning...");
		}
	}

	/**
	 * Returns true at once when already connected. Otherwise a null host fails with
	 * G_CONNECT_FAIL; then readConfig, connect, sendConfigPath, initializeServer('FILE_ACCESS')
	 * and login run in that order. A failure in any of the last three disconnects and returns
	 * false, with returnCode holding the cause.
	 */
	private boolean initSocketConnection( String hostName)
	{
		if ( isTrace) {
			trace( "initSocketConnection:  hostName=" + hostName);
		}
    	returnCode = Okay;

		if ( !isConnected()) {

	   	    // File names without a host part give a null host from
	   	    // getHostnameAndFilenameFromString, so such calls fail here unless an earlier call
	   	    // already connected this instance.
	   	    if ( hostName == null) {
	            returnCode = G_CONNECT_FAIL;
				return false;
			}
			if ( isTrace) {
				trace( "initSocketConnection:  Setting host to: '" + hostName + "'");
			}
       		setHost( hostName);

			if ( isTrace) {
				trace( "initSocketConnection:  Calling readConfig()...");
			}
       		readConfig();
			if ( returnCode != 0)
				return false;

			if ( isTrace) {
				trace( "initSocketConnection:  Calling connect()...");
			}
       		connect();
			if ( returnCode != 0)
				return false;

			if ( isTrace) {
				trace( "initSocketConnection:  Calling sendConfigPath()...");
			}
       		sendConfigPath();
			if ( returnCode != 0) {
				disconnect();
				return false;
			}

			if ( isTrace) {
				trace( "initSocketConnection:  Calling initializeServer()...");
			}
       		initializeServer( "FILE_ACCESS");
			if ( returnCode != 0) {
				disconnect();
				return false;
			}

			if ( isTrace) {
				trace( "initSocketConnection:  Calling login()...");
			}
       		login();
			if ( returnCode != 0) {
				disconnect();
				return false;
			}

			if ( isTrace) {
				trace( "initSocketConnection:  Success!");
			}

			return true;
		}

		return true;
	}

////////////////////////////////////////////////////////////////////
// Private classes.

    private class PARAM_G_INFO
    {
    		/**
    		 * The address is held either as a String or as a slice (array, offset, length) of a
    		 * byte array; addressIsBytes says which form is current, and the methods below convert
    		 * between them lazily.
    		 */
    		private boolean addressIsBytes = false;
    		private String a_address;
    		private byte[] a_address_bytes;
    		private int a_address_bytes_offset = 0;
    		private int a_address_bytes_length = 0;
    		/**
    		 * Declared length, sent in the parameter header and used by readBytes to know how many
    		 * bytes to copy back. Type, digits, scale and io are narrowed to short and byte, so
    		 * larger values lose their high bits.
    		 */
    		private int a_length;
    		private short a_type;
    		private byte a_digits;
    		private byte a_scale;
    		private byte a_io;

    		/**
    		 * Leaves everything zero or null; handleSendAndReceive fills such slots through
    		 * storeErrno, and remoteCancel fills one through the setters.
    		 */
    		public PARAM_G_INFO()
    		{
  			}

    		public PARAM_G_INFO( String addr, int type, int digits, int scale, int io)
    		{
    			setArg( addr, type, digits, scale, io);
  			}

    		public PARAM_G_INFO( byte[] addr, int type, int digits, int scale)
    		{
    			setArg( addr, type, digits, scale, PARAM_IO);
  			}

    		public PARAM_G_INFO( byte[] addr, int type, int digits, int scale, int io)
    		{
    			setArg( addr, type, digits, scale, io);
  			}

    		public PARAM_G_INFO( byte[] addr, int offset, int length, int type, int digits, int scale)
    		{
    			setArg( addr, offset, length, type, digits, scale, PARAM_IO);
  			}

    		public PARAM_G_INFO( byte[] addr, int offset, int length, int type, int digits, int scale, int io)
    		{
    			setArg( addr, offset, length, type, digits, scale, io);
  			}

    		/**
    		 * Converting a byte slice switches the parameter to string mode, so a later
    		 * getAddressBytes builds a new array from the string and no longer refers to the
    		 * caller's array.
    		 */
    		public String getAddressString()
    		{
    			if ( addressIsBytes) {
    				a_address = getStringFromBytes( a_address_bytes, a_address_bytes_offset, a_address_bytes_length);
    				addressIsBytes = false;
    			}
    			return a_address;
    		}

    		public void setAddressString( String val)
    		{
                a_address = val;
                a_address_bytes = null;
                addressIsBytes = false;
    		}

    		public int writeAddressBytes( byte[] bytes, int offset)
    		{
    			// Converting from a string first sets the slice length used below.
    			if ( !addressIsBytes)
    				getAddressBytes();

    			if ( a_address_bytes_length > 0)
    				System.arraycopy( a_address_bytes, a_address_bytes_offset, bytes, offset, a_address_bytes_length);

    			return a_address_bytes_length;
    		}

    		/**
    		 * From a string it builds a new array and switches to byte mode. A slice covering only
    		 * part of an array comes back as a copy, so writes to it do not reach the caller. A
    		 * slice covering its whole array returns that array itself.
    		 */
    		public byte[] getAddressBytes()
    		{
    			if ( !addressIsBytes) {

    				a_address_bytes = getBytesFromString( a_address);
    				a_address_bytes_offset = 0;
    				a_address_bytes_length = 0;

    				if ( a_address_bytes != null)
    					a_address_bytes_length = a_address_bytes.length;

    				addressIsBytes = true;
					return a_address_bytes;
    			}
    			else if ( a_address_bytes == null || a_address_bytes_offset != 0
    					|| a_address_bytes.length != a_address_bytes_length) {

    				byte[] bytes = new byte[ a_address_bytes_length];
    				if ( a_address_bytes_length > 0) {
                    	System.arraycopy( a_address_bytes, a_address_bytes_offset, bytes, 0, a_address_bytes_length);
    				}
					return bytes;
    			}
    			else
    				return a_address_bytes;
    		}

    		public void setAddressBytes( byte[] val)
    		{
    			int len = 0;

                if ( val != null)
    				len = val.length;

                setAddressBytes( val, 0, len);
    		}

    		/**
    		 * Keeps a reference to val rather than a copy, which is how readBytes writes reply
    		 * data straight into the caller's record or errno array.
    		 */
    		public void setAddressBytes( byte[] val, int offset, int len)
    		{
                a_address_bytes = val;
                a_address_bytes_offset = offset;
                a_address_bytes_length = len;
                addressIsBytes = true;
    		}

    		public int getLength()
    		{
    			return a_length;
    		}

    		public void setLength( int val)
    		{
                a_length = val;
    		}

    		public int getType()
    		{
    			return a_type;
    		}

    		public void setType( int val)
    		{
                a_type = (short)val;
    		}

    		public int getDigits()
    		{
    			return a_digits;
    		}

    		public void setDigits( int val)
    		{
                a_digits = (byte)val;
    		}

    		public int getScale()
    		{
    			return a_scale;
    		}

    		public void setScale( int val)
    		{
                a_scale = (byte)val;
    		}

    		public int getIO()
    		{
    			return a_io;
    		}

    		public void setIO( int val)
    		{
                a_io = (byte)val;
    		}

    		@Override
    		public String toString()
    		{
    			String text = "";
    			String lineSep = "\n";

    			try {
    				lineSep = System.getProperty( "line.separator");
    			}
    			catch ( Throwable t) {
    			}

    			text += "Address   = '" + getAddressString() + "'" + lineSep;
    			text += "Length    = " + getLength() + lineSep;
    			text += "Type      = " + getType() + lineSep;
    			text += "Digits    = " + getDigits() + lineSep;
    			text += "Scale     = " + getScale() + lineSep;
    			text += "IO        = " + getIO() + lineSep;

    			return text;
    		}

    		public int getBytesLength()
    		{
                return getLength() + 9;
            }

    		/**
    		 * Per-parameter reply layout: a 4-byte field that is skipped, then getLength() data
    		 * bytes. When the current slice can hold them they are copied into it in place;
    		 * otherwise a new array replaces the address. Returns 4 + length consumed, or -1 if
    		 * the copy throws, for example when the reply is too short.
    		 */
    		public int readBytes( byte[] bytes, int offset)
			{
				try {
		    		int len = 4;

		    		pntohl( bytes, offset);
		 			offset += 4;

		 			int lenParam = getLength();
					if ( lenParam > 0) {

						if ( addressIsBytes && a_address_bytes != null && a_address_bytes_length >= lenParam) {

		                    System.arraycopy( bytes, offset, a_address_bytes, a_address_bytes_offset, lenParam);
		                    len += lenParam;
		                    offset += lenParam;
		                    a_address_bytes_length = lenParam;
		   				}
			    		else {

							byte[] abytes = new byte[ lenParam];
		                    System.arraycopy( bytes, offset, abytes, 0, lenParam);
		                    len += lenParam;
		                    offset += lenParam;
		                    setAddressBytes( abytes);
						}
					}

					return len;
				}
				catch ( Exception e) {
					if ( isTrace) {
    					trace( "readBytes:  **************** error!");
    				}
					return -1;
				}
			}

	    	/**
	    	 * Per-parameter request layout: 4-byte length, 4-byte type, then digits, scale and io
	    	 * bytes (11 bytes), followed by the address data when the input bit is set. For a
	    	 * 4-byte descriptor that is 15 bytes, the 11 + getLength() that allocBufferC reserves.
	    	 * Errors are reported through CobolException.runtimeError and give -1.
	    	 */
	    	public int writeBytes( byte[] bytes, int offset)
			{
				try {
	        		int len = 0;

		    		htonlp( bytes, offset, getLength());
   					offset += 4;

		    		htonlp( bytes, offset, getType());
		 			offset += 4;

		    		bytes[ offset++] = (byte)getDigits();
		    		bytes[ offset++] = (byte)getScale();
		    		bytes[ offset++] = (byte)getIO();

	   				len += 4 + 4 + 3;

					if ( ( getIO() & PARAM_INPUT) != 0) {
						if ( addressIsBytes && a_address_bytes != null) {

		                    System.arraycopy( a_address_bytes, a_address_bytes_offset, bytes, offset, a_address_bytes_length);
		                    len += a_address_bytes_length;
		                    offset += a_address_bytes_length;
		   				}
			    		else {

							byte[] aBytes = getAddressBytes();
							if ( aBytes != null) {
		                   		System.arraycopy( aBytes, 0, bytes, offset, aBytes.length);

		                    	len += aBytes.length;
		                    	offset += aBytes.length;
							}
						}
					}

					return len;
				}
				catch ( Throwable t) {
					CobolException.runtimeError( "Error in writing to AConnect server.", t);
					if ( isTrace) {
    					trace( "writeBytes:  **************** error!");
    				}
					return -1;
				}
			}

    		/**
    		 * The whole array becomes the slice, and its length becomes the declared length.
    		 */
    		public void setArg( byte[] addr, int type, int digits, int scale, int io)
    		{
				int len = 0;

				if ( addr != null)
					len = addr.length;

    			setArg( addr, 0, len, type, digits, scale, io);
    		}

    		public void setArg( byte[] addr, int offset, int length, int type, int digits, int scale, int io)
    		{
                // Both address forms are cleared before the new slice is stored, and the slice
                // length also becomes the declared length.
                a_address = null;
                a_address_bytes = null;

                setAddressBytes( addr, offset, length);
                setLength( length);
       			setType( type);
       			setDigits( digits);
       			setScale( scale);

                // ALL THE PARAMETERS ARE TRANSFERED BY REFERENCE
                io = PARAM_IO;

                setIO( io);
    		}

    		/**
    		 * The declared length is the character count, 0 for null; getAddressBytes makes the
    		 * bytes later.
    		 */
    		public void setArg( String addr, int type, int digits, int scale, int io)
    		{
                a_address = null;
                a_address_bytes = null;

                setAddressString( addr);
                setLength( addr == null ? 0 : addr.length());

       			setType( type);
       			setDigits( digits);
       			setScale( scale);

                // ALL THE PARAMETERS ARE TRANSFERED BY REFERENCE
                io = PARAM_IO;

                setIO( io);
    		}

    		/**
    		 * Converts the parameter for a native call. Types 11 and 12 become a Binary built from
    		 * a 4-byte value, or from the first 2 bytes for any other length. Other types become a
    		 * Variable over the address text, or null when the length is 0, for which cobol
    		 * substitutes a placeholder.
    		 */
    		public Variable getVariableType()
    		{
    			int type = getType();

    			if ( type != type_BinaryUnsigned && type != type_BinarySigned) {

    				if ( this.getLength() == 0)
    					return null;

    				return new Variable( getAddressString());
    			}
    			else {

   					boolean signed = type == type_BinarySigned;
					byte[] bytes = getAddressBytes();

					long num = 0;
					if ( bytes.length == 4)
						num = pntohl( bytes);
					else
						num = pntohs( bytes);

					return new Binary( num, signed, bytes.length, getDigits());
    			}
    		}
	}

	/**
	 * Handle returned by i_open. It keeps the file name without its host part, the descriptor the
	 * server returned as its function result, the record length read back from the reply and a
	 * buffer length 41 bytes larger; later file calls send only the descriptor.
	 */
	public class IFilePtr
	{
	    private String filename;
	    private boolean isLocal = false;
	    private int fileDescriptor = 0;
	    private int lenRecord = 0;
	    private int lenRecordBuffer = 0;

	    public IFilePtr( String filename, boolean isLocal, int fileDescriptor, int lenRecord, int lenRecordBuffer)
	    {
			setFilename( filename);
			setIsLocal( isLocal);
			setFileDescriptor( fileDescriptor);
			setRecordLength( lenRecord);
			setRecordBufferLength( lenRecordBuffer);
		}

	    public String getFilename()
	    {
	        return filename;
	    }

	    public void setFilename( String filename)
	    {
	    	this.filename = filename;
		}

	    public boolean getIsLocal()
	    {
	        return isLocal;
		}

	    public void setIsLocal( boolean isLocal)
	    {
	        this.isLocal = isLocal;
	    }

	    public int getFileDescriptor()
	    {
	        return fileDescriptor;
	    }

	    public void setFileDescriptor( int fd)
	    {
	        this.fileDescriptor = fd;
		}

	    public int getRecordLength()
	    {
	        return lenRecord;
		}

	    public void setRecordLength( int val)
	    {
	        this.lenRecord = val;
		}

	    public int getRecordBufferLength()
	    {
	        return lenRecordBuffer;
		}

	    public void setRecordBufferLength( int val)
	    {
	        this.lenRecordBuffer = val;
		}
	}

////////////////////////////////////////////////////////////////////
// Private methods.

	private int handleSendAndReceive( PARAM_G_INFO[] args)
	{
        // Fills the last three slots with the errno values (f_no_lock, 0, 0), so every caller
        // sizes its array as its own arguments plus three, such as five for i_close. On success
        // the errno values come back from the reply and the function result is returned; on
        // failure errno becomes E_SYS_ERR and 0 is returned. This method never connects, so
        // descriptor-based calls rely on an earlier i_open, i_make, i_remove, i_rename or i_copy
        // having connected.
        int errno_index = args.length - 3;

        args[ errno_index] = new PARAM_G_INFO();
        args[ errno_index + 1] = new PARAM_G_INFO();
        args[ errno_index + 2] = new PARAM_G_INFO();

        storeErrno( args, errno_index, f_no_lock, 0, 0);

        if ( sendAndReceive( args, SEQ_CFUN_BYNUM) != Okay) {
			if ( isTrace) {
				trace( "handleSendAndReceive:  Error:  returnCode=" + returnCode);
			}
			// Nothing was received; errno is set to a system error.
			errno = E_SYS_ERR;
			return 0;
        }

        restoreErrno( args, errno_index);

		return functionReturnCode;
	}

////////////////////////////////////////////////////////////////////
// Public accessors and file functions.

	public boolean  isLittleEndian()
	{
        // Chooses the byte order that htonlp, htonsp, pntohl and pntohs use for everything on the
        // wire.
        return RuntimeEnvironment.isLittleEndian();
	}

	public boolean isTrace()
	{
		return isTrace;
	}

	public void setTrace( boolean flag)
	{
		isTrace = flag;
	}

	public void  setHost( String host)
    {
    	this.host = host;
	}

	public String getHost()
    {
    	return host;
    }

    public int getPort()
    {
    	return port;
	}

    public void setPort( int port)
    {
    	this.port = port;
    }

	public boolean  isConnected()
    {
		return connected;
	}

	public int getErrno()
    {
		return errno;
	}

	public int getIntErrno()
	{
		return int_errno;
	}

	public int getInt2Errno()
	{
		return int2_errno;
	}

	public int getF_NO_LOCK()
	{
		return f_no_lock;
	}

	public void setF_NO_LOCK( int val)
	{
		f_no_lock = val;
	}

	/**
	 * Returns element 0, the host, of getHostnameAndFilenameFromString, or null for null text.
	 */
	public static final String getHostnameFromString( String text)
    {
    	String[] result = getHostnameAndFilenameFromString( text);
    	if ( result == null)
    		return null;
    	else
    		return result[ 0];
    }

	/**
	 * Returns element 1, the file part, of getHostnameAndFilenameFromString, or null for null
	 * text.
	 */
	public static final String getFilenameFromString( String text)
    {
    	String[] result = getHostnameAndFilenameFromString( text);
    	if ( result == null)
    		return null;
    	else
    		return result[ 1];
    }

	/**
	 * Replaces every backslash before the first NUL with '/'. The search restarts at the replaced
	 * position, which now holds '/', so a\b\c becomes a/b/c.
	 */
	public static final String convertBackslashesToForwardSlashes( String n)
	{
	    int offset = 0;
	    int offsetN;
	    StringBuilder buff = new StringBuilder( n);

	    offsetN = 0;
	    while ( ( offset = strchr( buff, offsetN, '\\')) >= 0) {
	        buff.setCharAt( offset, '/');
	        offsetN = offset;
		}
	    return buff.toString();
	}

   	public static final String[] getHostnameAndFilenameFromString( String text)
    {
    	//	[0] = hostname
    	//	[1] = file name

    	if ( text == null)
    		return null;

    	String[] result = new String[ 2];
    	String path = text;
    	String hostName = null;

		//	Convert all \ -> /
	    path = convertBackslashesToForwardSlashes( path);

	    int offset = strchr( path, 0, ':');

    	if ( offset > 1)
            hostName = path.substring( 1, offset);
        else if ( offset >= 0)
        	hostName = null;

        if ( offset >= 0 && offset < path.length() - 1)
        	path = path.substring( offset + 1);

        result[ 0] = hostName;
        result[ 1] = path;

        return result;
    }

	/**
	 * Always returns Okay without contacting the server.
	 */
	public int i_abilities( Object abilities)
	{
    	returnCode = Okay;
		return returnCode;
	}

	/**
	 * Sends only the function code; the result is the server's function result, or 0 after a
	 * failed exchange.
	 */
	public int i_begin()
	{
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_BEGIN);
    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 4];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

	/**
	 * Sends the file's descriptor; a null handle returns E_PARAM_ERR without contacting the
	 * server.
	 */
	public int i_close( IFilePtr rf)
	{
    	if ( rf == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;
      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_CLOSE);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 5];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

	/**
	 * context goes as a 2-byte value, one of the COMMIT_CONTEXT codes.
	 */
	public int i_commit( int context)
   	{
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_COMMIT);
 		byte[] argContext = new byte[ 2];
		htonsp( argContext, context);

       	PARAM_G_INFO[] args = new PARAM_G_INFO[ 5];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argContext, type_BinaryUnsigned, 9, 0, PARAM_IO);

		return handleSendAndReceive( args);
	}

   	/**
   	 * Connects, if needed, to the host named in fromname; only the file part of toname is sent,
   	 * and its host part is not used.
   	 */
   	public int i_copy( String fromname, String toname)
    {
    	if ( fromname == null || toname == null)
    		return E_PARAM_ERR;
    	returnCode = Okay;

		String fromHostName;
		String[] result = getHostnameAndFilenameFromString( fromname);
		if ( result == null)
			return E_PARAM_ERR;

		fromHostName	= result[ 0];
		fromname = result[ 1];

		result = getHostnameAndFilenameFromString( toname);
		if ( result == null)
			return E_PARAM_ERR;

		toname = result[ 1];

		if ( !isConnected()) {
			if ( !initSocketConnection( fromHostName))
			   	return returnCode;
		}

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_COPY);

         PARAM_G_INFO[] args = new PARAM_G_INFO[ 6];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( fromname, type_Alphanum, 0, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( toname, type_Alphanum, 0, 0, PARAM_IO);

		return handleSendAndReceive( args);
	}

	public int i_delete( IFilePtr rf, byte[] record)
	{
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_delete( rf, record, 0, record.length);
	}

	/**
	 * Only record[offset, offset + length) is sent; when the reply carries the record back,
	 * readBytes writes it into the same range of the caller's array.
	 */
	public int i_delete( IFilePtr rf, byte[] record, int offset, int length)
	{
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_DELETE);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 6];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

   	public int i_execute( String sys, String cmd)
    {
    	returnCode = Okay;
    	return returnCode;
	}

   	/**
   	 * Sends the end message if connected, then returns 1 when returnCode is Okay and 0 otherwise.
   	 */
   	public int i_exit()
    {
    	AcuConnectSendEnd();

    	return returnCode == Okay ? 1 : 0;
    }

   	/**
   	 * Asks for file information in a buffer whose size depends on mode (-5: 256, -4: 10, -3: 30,
   	 * -2 and -1: 17, others: 165), and the reply fills that buffer in place. Returns 0, leaving
   	 * result untouched, when the function result is 0 or the exchange failed; returns 1 once
   	 * result is filled.
   	 */
   	public int i_info( IFilePtr rf, int mode, StringBuilder result)
    {
    	if (result == null || rf == null)
    		return E_PARAM_ERR;
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_INFO);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());
 		byte[] argMode = new byte[ 2];
		htonsp( argMode, mode);

		int lenResult = 0;
    	switch ( mode) {

    		case -5:
    			lenResult = 256;
    			break;
    		case -4:
    			lenResult = 10;
    			break;
    		case -3:
    			lenResult = 30;
    			break;
    		case -2:
    			lenResult = 17;
    			break;
    		case -1:
    			lenResult = 17;
    			break;

    		default:
    			lenResult = 165;
    			break;
    	}

    	byte[] buffinfo = new byte[ lenResult];
    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 7];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( argMode, type_BinaryUnsigned, 4, 0, PARAM_IO);
		args[ 3] = new PARAM_G_INFO( buffinfo, type_Alphanum, 0, 0, PARAM_IO);
		if ( handleSendAndReceive( args) == 0)
			return 0;

        String buffinfoString = getStringFromBytes( buffinfo);
    	int offset = -1;
    	String charNumSeg = null;
        int numSeg = 0;

    	// For mode >= 0 the text before the first comma is the segment count, and the useful
    	// length becomes 5 + 10 * count, so '2,...' gives 25; without a comma the length stays
    	// 165.
    	if ( mode >= 0) {
    		if ( ( offset = strchr( buffinfoString, 0, ',')) >= 0) {
    			charNumSeg = buffinfoString.substring( 0, offset);

    			try {
					numSeg = Integer.valueOf( charNumSeg);
				}
				catch ( Exception e) {
				}

				lenResult = 5 + 10 * numSeg;
    		}
    	}

        StringBuilder filename = new StringBuilder(), file_version = new StringBuilder(), int_version = new StringBuilder();

        // i_version reports '1.0.0', which Integer.valueOf cannot parse, so fileVersion stays 0
        // and non-negative modes take the second branch below.
        i_version( filename, file_version, int_version, 0);

        String file_versionString = file_version.toString();
        int fileVersion = 0;

        try {
			fileVersion = Integer.valueOf( file_versionString);
		}
		catch ( Exception e) {
		}

    	if ( mode < 0 || fileVersion > 3) {
    		result.setLength( 0);
        	try {
                result.append( buffinfoString.substring( 0, lenResult));
    		}
    		catch ( Exception e) {
                result.append( buffinfoString);
    		}
    	}
    	else {
    		// For non-negative modes the first and last characters of the useful length are
    		// dropped: with length 25, characters 1 to 23 are returned.
    		result.setLength( 0);
        	try {
                result.append( buffinfoString.substring( 1, lenResult - 1));
    		}
    		catch ( Exception e) {
                result.append( buffinfoString.substring( 1));
    		}
    	}

		return 1;
	}

    /**
     * Always returns Okay without contacting the server.
     */
    public int i_init()
    {
    	returnCode = Okay;
    	return returnCode;
 	}

   	/**
   	 * Requires a non-blank file name and non-null keys; the other texts may be null and are then
   	 * sent with length 0. Connects to the file's host if needed and returns the server's function
   	 * result.
   	 */
   	public int i_make( String filename, String comment, String physical_params,
                   String logical_params, String keys, String transTable)
    {
    	if ( filename == null || filename.trim().length() == 0 || keys == null)
    		return E_PARAM_ERR;

    	int		ierr;

   		bytesInOutBuffer = 0;
        returnCode = Okay;
        if ( isTrace) {
        	trace( "i_make:  " + "filename='" + filename + "', comment='" + comment
                + "', physical_params='" + physical_params + "', logical_params='" + logical_params
                + "', keys='" + keys + "', transTable='" + transTable + "'");
        }

		String hostName;
    	String[] result = getHostnameAndFilenameFromString( filename);
		if ( result == null)
			return E_PARAM_ERR;

		hostName = result[ 0];
		filename = result[ 1];

      	if ( !isConnected()) {
			if ( !initSocketConnection( hostName))
			   	return returnCode;
		}

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_MAKE);

        PARAM_G_INFO[] args = new PARAM_G_INFO[ 10];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_INPUT);
		args[ 1] = new PARAM_G_INFO( filename, type_Alphanum, 0, 0, PARAM_INPUT);
		args[ 2] = new PARAM_G_INFO( comment, type_Alphanum, 0, 0, PARAM_INPUT);
		args[ 3] = new PARAM_G_INFO( physical_params, type_Alphanum, 0, 0, PARAM_INPUT);
		args[ 4] = new PARAM_G_INFO( logical_params, type_Alphanum, 0, 0, PARAM_INPUT);
		args[ 5] = new PARAM_G_INFO( keys, type_Alphanum, 0, 0, PARAM_INPUT);
		args[ 6] = new PARAM_G_INFO( transTable, type_Alphanum, 0, 0, PARAM_INPUT);

        ierr = handleSendAndReceive( args);

        return ierr;
	}

    public int i_next( IFilePtr rf, byte[] record)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_next( rf, record, 0, record.length);
	}

    public int i_next( IFilePtr rf, byte[] record, int offset, int length)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_NEXT);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 6];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);

       	return handleSendAndReceive( args);
    }

   	/**
   	 * Returns null with errno E_PARAM_ERR for a null name. It also returns null when the
   	 * connection cannot be made, and errno then keeps its previous value. The record size slot
   	 * starts at 0 and the reply fills it in place.
   	 */
   	public IFilePtr i_open( String filename, int mode, String logical_params)
   	{
    	if ( filename == null) {
           	errno = E_PARAM_ERR;
           	return null;
        }

   		bytesInOutBuffer = 0;

        int recSize = 0;
        returnCode = Okay;

        if ( isTrace) {
        	trace( "i_open:  " + "filename='" + filename + "', mode='" + mode + "', logical_params='" + logical_params + "'");
        }

		String hostName;
    	String[] result = getHostnameAndFilenameFromString( filename);
		if ( result == null) {
           	errno = E_PARAM_ERR;
			return null;
		}

		hostName = result[ 0];
		filename = result[ 1];

      	if ( !isConnected()) {
			if ( !initSocketConnection( hostName))
			   	return null;
		}

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_OPEN);
 		byte[] argMode = new byte[ 2];
		htonsp( argMode, mode);
 		byte[] argRecsize = new byte[ 4];
		htonlp( argRecsize, recSize);

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 8];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( filename, type_Alphanum, 0, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( argMode, type_BinarySigned, 4, 0, PARAM_IO);
		args[ 3] = new PARAM_G_INFO( logical_params, type_Alphanum, 0, 0, PARAM_IO);
		args[ 4] = new PARAM_G_INFO( argRecsize, type_BinaryUnsigned, 9, 0, PARAM_IO);

        handleSendAndReceive( args);

		// args[4] still wraps argRecsize, so this reads the size the server wrote back.
		recSize = pntohl( args[ 4].getAddressBytes());

        if ( isTrace) {
        	trace( "i_open:  Done, now creating fileptr, errno=" + errno);
        }

        IFilePtr fp = null;
        // A handle is built only when errno is Okay after the call; its descriptor is the function
        // result and its buffer length is the record size plus 41.
        if ( errno == Okay)
    		fp = new IFilePtr( filename, false, functionReturnCode, recSize, recSize + 40 + 1);

    	return fp;
 	}

   	public int i_previous( IFilePtr rf, byte[] record)
	{
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_previous( rf, record, 0, record.length);
	}

    public int i_previous( IFilePtr rf, byte[] record, int offset, int length)
   	{
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_PREVIOUS);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 6];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);

       	return handleSendAndReceive( args);
    }

   	/**
   	 * keynum goes as a 2-byte value; the record slice is both sent and filled in place by the
   	 * reply.
   	 */
   	public int i_read( IFilePtr rf, byte[] record, int keynum)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_read( rf, record, 0, record.length, keynum);
	}

   	public int i_read( IFilePtr rf, byte[] record, int offset, int length, int keynum)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_READ);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());
 		byte[] argKeynum = new byte[ 2];
		htonsp( argKeynum, keynum);

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 7];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);
		args[ 3] = new PARAM_G_INFO( argKeynum, type_BinaryUnsigned, 4, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

    public int i_recover()
    {
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_RECOVER);

       	PARAM_G_INFO[] args = new PARAM_G_INFO[ 4];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

    public int i_remove( String filename)
    {
    	if ( filename == null)
    		return E_PARAM_ERR;
    	returnCode = Okay;

		String hostName;
		String[] result = getHostnameAndFilenameFromString( filename);
		if ( result == null)
			return E_PARAM_ERR;

		hostName = result[ 0];
		filename = result[ 1];

      	if ( !isConnected()) {
			if ( !initSocketConnection( hostName))
			   	return returnCode;
		}

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_REMOVE);

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 5];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( filename, type_Alphanum, 0, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

    public int i_rename( String fromname, String toname)
    {
    	if ( fromname == null || toname == null)
    		return E_PARAM_ERR;
    	returnCode = Okay;

		String fromHostName;
		String[] result = getHostnameAndFilenameFromString( fromname);
		if ( result == null)
			return E_PARAM_ERR;

		fromHostName = result[ 0];
		fromname = result[ 1];

		result = getHostnameAndFilenameFromString( toname);
		if ( result == null)
			return E_PARAM_ERR;

		toname = result[ 1];

      	if ( !isConnected()) {
			if ( !initSocketConnection( fromHostName))
			   	return returnCode;
		}

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_RENAME);

        PARAM_G_INFO[] args = new PARAM_G_INFO[ 6];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( fromname, type_Alphanum, 0, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( toname, type_Alphanum, 0, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

    /**
     * size goes as a 2-byte value, separately from the record slice, whose length travels in its
     * own header.
     */
    public int i_rewrite( IFilePtr rf, byte[] record, int size)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_rewrite( rf, record, 0, record.length, size);
	}

    public int i_rewrite( IFilePtr rf, byte[] record, int offset, int length, int size)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_REWRITE);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());
 		byte[] argSize = new byte[ 2];
		htonsp( argSize, size);

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 7];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);
		args[ 3] = new PARAM_G_INFO( argSize, type_BinaryUnsigned, 9, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

    public int i_rollback( int context)
    {
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_ROLLBACK);
 		byte[] argContext = new byte[ 2];
		htonsp( argContext, context);

       	PARAM_G_INFO[] args = new PARAM_G_INFO[ 5];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argContext, type_BinaryUnsigned, 9, 0, PARAM_IO);

		return handleSendAndReceive( args);
	}

	/**
	 * Sends the key number, key size and comparison mode (the F_ values) as 2-byte values, with
	 * the record slice holding the key.
	 */
	public int i_start( IFilePtr rf, byte[] record, int keynum, int keysize, int mode)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_start( rf, record, 0, record.length, keynum, keysize, mode);
	}

    public int i_start( IFilePtr rf, byte[] record, int offset, int length, int keynum, int keysize, int mode)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_START);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());
 		byte[] argKeynum = new byte[ 2];
		htonsp( argKeynum, keynum);
 		byte[] argKeysize = new byte[ 2];
		htonsp( argKeysize, keysize);
 		byte[] argMode = new byte[ 2];
		htonsp( argMode, mode);

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 9];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);
		args[ 3] = new PARAM_G_INFO( argKeynum, type_BinaryUnsigned, 4, 0, PARAM_IO);
		args[ 4] = new PARAM_G_INFO( argKeysize, type_BinaryUnsigned, 4, 0, PARAM_IO);
		args[ 5] = new PARAM_G_INFO( argMode, type_BinaryUnsigned, 4, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

    /**
     * The function result is discarded; only getErrno and the other errno getters report the
     * outcome.
     */
    public void i_sync( int all_files)
    {
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_SYNC);
 		byte[] argAllFiles = new byte[ 2];
		htonsp( argAllFiles, all_files);

       	PARAM_G_INFO[] args = new PARAM_G_INFO[ 5];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argAllFiles, type_BinaryUnsigned, 9, 0, PARAM_IO);

	    handleSendAndReceive( args);
	}

    public int i_unlock( IFilePtr rf)
    {
    	if ( rf == null)
    		return E_PARAM_ERR;
    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_UNLOCK);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 5];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);

       	return handleSendAndReceive( args);
	}

	/**
	 * Fills the three builders with fixed texts and returns 1 without contacting the server; it
	 * returns -1 only if a builder throws, for example when one is null.
	 */
	public int i_version( StringBuilder filename, StringBuilder file_version, StringBuilder int_version, int system_num)
    {
		returnCode = Okay;

		try {
			filename.setLength( 0);
			filename.append( "AcuConnect client");

			file_version.setLength( 0);
			file_version.append( "1.0.0");

			int_version.setLength( 0);
			int_version.append( "1");

			return 1;
		}
		catch ( Exception e) {
			return -1;
		}
    }

	public int i_write( IFilePtr rf, byte[] record, int size)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

		return i_write( rf, record, 0, record.length, size);
	}

    public int i_write( IFilePtr rf, byte[] record, int offset, int length, int size)
    {
    	if ( rf == null || record == null)
    		return E_PARAM_ERR;

    	returnCode = Okay;

      	byte[] argNameCFun = new byte[ 4];
		htonlp( argNameCFun, I_WRITE);
 		byte[] argIfp = new byte[ 4];
		htonlp( argIfp, rf.getFileDescriptor());
 		byte[] argSize = new byte[ 2];
		htonsp( argSize, size);

    	PARAM_G_INFO[] args = new PARAM_G_INFO[ 7];
		args[ 0] = new PARAM_G_INFO( argNameCFun, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 1] = new PARAM_G_INFO( argIfp, type_BinaryUnsigned, 9, 0, PARAM_IO);
		args[ 2] = new PARAM_G_INFO( record, offset, length, type_Alphanum, 0, 0, PARAM_IO);
		args[ 3] = new PARAM_G_INFO( argSize, type_BinaryUnsigned, 9, 0, PARAM_IO);

		return handleSendAndReceive( args);
	}

	/**
	 * Synchronous remote call. Connects to nameHost if needed (G_ECONNREFUSED on failure), sends
	 * SEQ_CALL_SYNC with args[0] as the program name and reads the reply into the same slots.
	 * Failures other than -1, socket errors and G_COBOL_ERROR end the session and unregister every
	 * call name on this instance.
	 */
	private int AcuConnectSendRecv( PARAM_G_INFO[] args, String nameHost)
	{
        returnCode = -1;

        if ( !isConnected()) {
           	if ( !initSocketConnection( nameHost))
			   	return G_ECONNREFUSED;
        }

        int type = SEQ_CALL_SYNC;

        allocBufferC( args, type);
        sendHost( args, type);
		if ( returnCode != Okay)
    		return returnCode;
        receiveHost( args, type);
        if ( returnCode != Okay && returnCode != -1 && returnCode != G_SOCKET_ERROR
                && returnCode != G_COBOL_ERROR)
        {
        	AcuConnectSendEnd();
           	removeAllCallNames();
        }

       	return returnCode;
	}

	/**
	 * Starts a remote call without waiting for its results. args[0] is the handle slot: it is set
	 * to this instance's hashCode in little-endian order, which async_poll decodes with bytesToInt
	 * and getConnectionUsingHandle matches. The server answers with one byte, and SEQ_NO_FOUND
	 * gives -1, unregisters all call names and zeroes the handle again.
	 */
	private int AcuConnectSendAsync( PARAM_G_INFO[] args, String nameHost)
    {
        returnCode = -1;

        // The handle is zeroed before connecting, so a failed connection leaves the caller's
        // handle at 0.
        args[ 0].setAddressBytes( new byte[ 4]);

        if ( !isConnected()) {
           	if ( !initSocketConnection( nameHost)) {
            	removeAllCallNames();
			   	return G_ECONNREFUSED;
			}
        }

        int type = SEQ_CALL_ASYNC;

        allocBufferC( args, type);
      	byte[] handle = new byte[ 4];
        int hash = hashCode();

		//	The handle sent to the caller is this connection's hash code.
		intToBytes( handle, hash);
		args[ 0].setAddressBytes( handle);
        sendHost( args, type);
		if ( returnCode != Okay)
    		return returnCode;

      	receiveBytes( 1);
		// A status byte other than SEQ_OK and SEQ_NO_FOUND leaves returnCode as receiveBytes set
		// it.
		if ( returnCode != G_SOCKET_ERROR) {
        	if  ( inBuffer[ 0] == SEQ_OK)
            	returnCode = Okay;
        	else if  ( inBuffer[ 0] == SEQ_NO_FOUND)
            	returnCode = -1;
        	if ( returnCode == -1) {
            	removeAllCallNames();
				args[ 0].setAddressBytes( new byte[ 4]);
			}
		}

       	return returnCode;
    }

	/**
	 * For a name like '*srv:PAY' the host is 'srv', and 'PAY' replaces args[1] before the async
	 * send; a name without a leading '*' sends nothing and returns Okay. G_COBOL_ERROR,
	 * G_SOCKET_ERROR, G_VERSION and G_ERR_PWD all become G_STOP_RUN.
	 */
	private int async_run_body( String name, PARAM_G_INFO[] args, int initial)
	{
        returnCode = Okay;

		int nameCall = strchr( name, ':');
        String nameHost = null;
        if ( name.charAt( 0) == '*' && nameCall != 0) {
            nameHost = name.substring( 1, nameCall);
            nameCall++;
		}
        else
            nameCall = 0;

        String nameCallString = name.substring( nameCall);

		if ( nameHost != null) {
			args[ 1].setAddressString( nameCallString);
			args[ 1].setLength( nameCallString.length());

			returnCode = AcuConnectSendAsync( args, nameHost);
            if ( returnCode == G_COBOL_ERROR || returnCode == G_SOCKET_ERROR
                    || returnCode == G_VERSION || returnCode == G_ERR_PWD)
          		returnCode = G_STOP_RUN;
		}

		return returnCode;
	}

	/**
	 * Adds a code suffix unless the last path component already has a dot: 'dir/prog' gets one,
	 * while 'dir/prog.x' and 'prog.x' do not. With CODE_SUFFIX set, only name + suffix is tried;
	 * without it, name + codeSuffixDefault is tried first and the bare name second. Each attempt
	 * gets its instance from getProgramByName, which registers the name, and a result of -1
	 * unregisters it.
	 */
	private int async_run( String name, PARAM_G_INFO[] args, int initial)
	{
        if ( name == null)
            return -1;

		String codeSuffix = getCodeSuffix();

		returnCode = -1;

		boolean applyCodeSuffix = true;
		int pntS;

		for ( pntS = name.length() - 1; pntS > 0; pntS--) {

			if ( name.charAt( pntS) == '\\' || name.charAt( pntS) == '/')
				break;
		}
		int pntPoint = 0;
		if ( pntS > 0) {

			if ( ( pntPoint = name.lastIndexOf( ".")) > 0) {
				if ( pntPoint > pntS)
					applyCodeSuffix = false;
			}
		}
		else {
			if ( ( pntPoint = name.lastIndexOf( ".")) > 0)
				applyCodeSuffix = false;
		}

		String fullPath = null;
		returnCode = -1;

		if ( applyCodeSuffix) {
			if ( codeSuffix != null) {
				fullPath = name + codeSuffix;
				AConnect con = getProgramByName( context, fullPath);
				if ( con != null) {
					returnCode = con.async_run_body( fullPath, args, initial);
					if ( returnCode == -1)
						con.removeCallName( fullPath);
				}
			}
			else {

				fullPath = name + codeSuffixDefault;
				AConnect con = getProgramByName( context, fullPath);
				if ( con != null)
					returnCode = con.async_run_body( fullPath, args, initial);

				if ( returnCode == -1) {
					if ( con != null)
						con.removeCallName( fullPath);
					// Strips the default suffix again for the bare-name attempt.
					fullPath = fullPath.substring( 0, fullPath.length() - codeSuffixDefault.length());
					con = getProgramByName( context, fullPath);
					if ( con != null) {

						returnCode = con.async_run_body( fullPath, args, initial);
						if ( returnCode == -1)
							con.removeCallName( fullPath);
					}
				}
			}
		}
		else {
			AConnect con = getProgramByName( context, name);
			if ( con != null) {
				returnCode = con.async_run_body( name, args, initial);
				if ( returnCode == -1)
					con.removeCallName( name);
			}
		}

		return returnCode;
	}

    /**
     * Sends the single byte SEQ_POLL and returns the server's one-byte status as a signed int, or
     * G_SOCKET_ERROR when either direction fails.
     */
    private int AcuConnectSendPoll()
 	{
        returnCode = Okay;

        outBuffer[ 0] = SEQ_POLL;
        bytesInOutBuffer = 1;
        sendBytes();

        if ( returnCode != G_SOCKET_ERROR) {
            inBuffer[ 0] = Okay;
 			receiveBytes( 1);
			if ( returnCode != G_SOCKET_ERROR)
				returnCode = (int)inBuffer[ 0];
		}

        return returnCode;
    }

	/**
	 * Reads a 4-byte length through pntohl and then that many bytes of text; returns null on a
	 * socket error, a short read or a length of 0 or less.
	 */
	private String receiveErrorMessage()
	{
		receiveBytes( 4);

		if ( returnCode == G_SOCKET_ERROR)
			return null;

		if ( bytesInInBuffer != 4)
			return null;

		int size = pntohl( inBuffer);

		if ( size <= 0)
			return null;

		receiveBytes( size);

		if ( returnCode == G_SOCKET_ERROR)
			return null;

		if ( bytesInInBuffer != size)
			return null;

       	return getStringFromBuffer( 0, size);
   	}

    /**
     * Acts on the poll status and sets args[1] as the caller's flag: 0 while the call is running,
     * 1 when it finished, and J on an error the server reported. Statuses 6, 8 and 11 have the
     * values of SEQ_STOP_RUN, SEQ_OK and SEQ_NO_DATA. Status 11 leaves the connection open, while
     * 6, 8, a socket error and a readable error message close it and unregister all call names.
     */
    private int AcuConnectPoll( PARAM_G_INFO[] args)
    {
        returnCode = -1;

        returnCode = AcuConnectSendPoll();

        switch ( returnCode) {
            case G_SOCKET_ERROR:
                disconnect();
                removeAllCallNames();
                break;

            case 6:
                args[ 0].setAddressBytes( new byte[ 4]);
                args[ 1].setAddressString( "0");
                returnCode = G_STOP_RUN;
                disconnect();
                removeAllCallNames();
                break;

            case 8: /* done */
                allocBufferC( args, SEQ_CALL_ASYNC);
                returnCode = receiveHost( args, SEQ_CALL_ASYNC);
		        if ( returnCode != G_SOCKET_ERROR
                        && returnCode != G_COBOL_ERROR
                        && returnCode != Okay && returnCode != -1) {

                	String errorMsg = "Error:  returnCode=" + returnCode;
                	int errorOffset = 0;

                	// After a SEQ_RET_INIT header the message text starts at offset 13, past the
                	// type byte and the three 4-byte values.
                	if ( inBuffer[ 0] == SEQ_RET_INIT)
                		errorOffset = 13;

                	if ( bytesInInBuffer > errorOffset)
                		errorMsg = getStringFromBuffer( errorOffset, bytesInInBuffer - errorOffset);

					showDialog( HEADER_MSG_ERR, errorMsg);
                }
                disconnect();
                args[ 0].setAddressBytes( new byte[ 4]);
                args[ 1].setAddressString( "1");
                removeAllCallNames();
                break;

            case 11:
            	args[ 1].setAddressString( "0");
                returnCode = Okay;
                break;

            default:	//	error message received from server
            	String errMsg = receiveErrorMessage();
            	if ( errMsg == null)
            		return G_SOCKET_ERROR;

            	showDialog( HEADER_MSG_ERR, errMsg);

            	AcuConnectSendEnd();
            	removeAllCallNames();

                args[ 0].setAddressBytes( new byte[ 4]);
                args[ 1].setAddressString( "J");
                returnCode = G_COBOL_ERROR;
                break;
		}

       	return returnCode;
    }

    /**
     * Sends SEQ_CANCEL with args[0] as the program name and no parameters, and reads no reply.
     * When closeAfterCancel is set and the send did not fail on the socket, the current call name
     * is unregistered.
     */
    private int AcuConnectCancel( PARAM_G_INFO[] args)
   	{
       	if ( args == null || args.length == 0)
       		return -1;
        returnCode = -1;

        int type = SEQ_CANCEL;

        allocBufferC( args, type);
        returnCode = sendHost( args, type);
        if ( returnCode != G_SOCKET_ERROR && getCloseAfterCancel())
           	removeCurrentCallName();

       	return returnCode;
   	}

	/**
	 * args[0] carries the handle from AcuConnectSendAsync, and args[1] receives the flag. A zero
	 * handle or a local current call name only sets the flag to 1; an unknown handle shows a
	 * dialog, sets J and gives G_STOP_RUN. The status goes to functionReturnCode, and once args
	 * has two slots the method itself always returns Okay.
	 */
	public int async_poll( PARAM_G_INFO[] args, int initial)
   	{
        /*
         * args[0] = connection handle
         * args[1] = flag
         */
       	if ( args == null || args.length < 2)
       		return G_STOP_RUN;
        returnCode = Okay;

        int handle = 0;
        byte[] handleBytes = args[ 0].getAddressBytes();

		// Fewer than 4 handle bytes count as handle 0.
		if ( handleBytes != null && handleBytes.length > 3)
            handle = bytesToInt( handleBytes);

        boolean remote = true;
        if ( handle != 0) {

			AConnect con = getConnectionUsingHandle( handle);
			if ( con == null) {
            	showDialog( HEADER_MSG_ERR, "Call C$ASYNCPOLL with pointer NULL");
                args[ 1].setAddressString( "J");
                returnCode = G_STOP_RUN;
            }
            else {
           		String name = con.getCurrentCallName();
            	remote = name != null && name.charAt( 0) == '*';
				if ( remote) {

                	returnCode = con.AcuConnectPoll( args);
                	if ( returnCode == G_COBOL_ERROR || returnCode == G_STOP_RUN
                            || returnCode == G_VERSION || returnCode == G_ERR_PWD
                            || returnCode == G_SOCKET_ERROR)
                		returnCode = G_STOP_RUN;
            	}
			}
		}
        else
        	remote = false;

        if ( !remote)
            args[ 1].setAddressString( "1");

        functionReturnCode = returnCode;

       	return Okay;
    }

	/**
	 * Only names like '*srv:PAY' are sent. A new array holds 'PAY' in slot 0 and the caller's
	 * parameters after it, sharing the same PARAM_G_INFO objects, so the reply updates the
	 * caller's arguments. G_COBOL_ERROR, G_VERSION, G_ERR_PWD, G_SOCKET_ERROR and G_SYNC_NODEF
	 * become G_STOP_RUN; names without a leading '*' return G_CONT without contacting the server.
	 */
	public int remoteCall( String name, PARAM_G_INFO[] args)
	{
		int argsLength = 0;

		if ( args != null)
			argsLength = args.length;

		returnCode = Okay;

        int nameCall = strchr( name, ':');
        String nameHost = null;
        if ( name.charAt( 0) == '*' && nameCall != 0) {
            nameHost = name.substring( 1, nameCall);
            nameCall++;

	        String nameCallString = name.substring( nameCall);

	        try {
				if ( nameCallString != null) {

		            PARAM_G_INFO[] pgi = new PARAM_G_INFO[ argsLength + 1];

		            //	The program name is sent as the first parameter.
		    		pgi[ 0] = new PARAM_G_INFO( nameCallString, type_Alphanum, 0, 0, PARAM_IO);

		            System.arraycopy( args, 0, pgi, 1, args.length);

		            returnCode = AcuConnectSendRecv( pgi, nameHost);
	        		pgi = null;
				}
				else
					returnCode = G_CONT;
			}

			catch ( Throwable t) {
					CobolException.runtimeError( "Error in remote call '" + name + "' (AConnect server).", t);
			}

            if ( returnCode == G_COBOL_ERROR || returnCode == G_VERSION
                    || returnCode == G_ERR_PWD || returnCode == G_SOCKET_ERROR
                    || returnCode == G_SYNC_NODEF)
            {
                returnCode = G_STOP_RUN;
            }
          	if ( returnCode == G_CALL_NOTFOUND)
          		returnCode = G_CONT;
       		return returnCode;
		}
        else
        	return G_CONT;
	}

	/**
	 * A blank name returns G_CONT. For '*srv:PAY' the cancel carries 'PAY'; for a name without a
	 * host part it goes out with an empty program name. A socket error becomes G_STOP_RUN.
	 */
	public int remoteCancel( String name)
	{
    	if ( name == null || name.trim().length() == 0)
    		return G_CONT;

    	returnCode = Okay;
		PARAM_G_INFO[] pgi = new PARAM_G_INFO[ 1];
		pgi[ 0] = new PARAM_G_INFO();
		String nameCallString = null;

    	if ( name != null) {
    		int nameCall = strchr( name, ':');
        	String nameHost = null;
        	if ( name.charAt( 0) == '*' && nameCall != 0) {
            	nameHost = name.substring( 1, nameCall);
            	nameCall++;
			}
        	else
            	nameCall = 0;

        	nameCallString = name.substring( nameCall);

        	if ( nameHost != null) {
				pgi[ 0].setAddressString( nameCallString);
				pgi[ 0].setLength( nameCallString.length());
        	}
    	}

    	pgi[ 0].setType( type_Alphanum);
    	pgi[ 0].setDigits( 0);
    	pgi[ 0].setScale( 0);

        returnCode = AcuConnectCancel( pgi);
        if ( returnCode == G_SOCKET_ERROR)
         	returnCode = G_STOP_RUN;

     	return returnCode;
	}

	public int getCallError()
	{
		return callError;
	}

	public void setCallError( int error)
	{
		callError = error;
	}

///////////////////////////////////////////////////////////////////////////////
// Native ACU runtime calls.

	private static boolean initializedNativeCall = false;

	/**
	 * Succeeds only when NativeCall is supported, the first native library call completes,
	 * readConfig has run and AcuInitialize returns 0 for the runtime flags. Success sets the
	 * static flag, so initialization happens once for all instances until AcuShutdown.
	 */
	private boolean initializeNative()
	{
		if (! NativeCall.isSupported())
			return false;

		try {
   			NativeCall	loadDLL;

   			loadDLL = new NativeCall( "wrun32.dll");
			loadDLL.call();
		}
		catch ( Throwable t) {
			return false;
		}

		readConfig();

   		//CALL "AcuInitialize" USING cfgname RETURNING rtscallret.
   		NativeCall	nc;

   		nc = new NativeCall( "AcuInitialize");
   		parameterList	plist;

    	String str = getRTSFlags();

        plist = new parameterList();
        plist.add( str);

        int	rv;
        Numeric	returnValue;

        rv = - 1;

		try {
			returnValue = (Numeric) nc.callGiving( plist);
    		rv = returnValue.toInt();
    	}
    	catch ( Throwable t) {
			rv = - 1;
    	}
		if ( rv != Okay) {
		     return false;
		}
		initializedNativeCall = true;

		return true;
	}

	/**
	 * Runs a local program through the native runtime, passing the program name and then each
	 * argument from index 1 on, with a placeholder for arguments that getVariableType turns into
	 * null. When the native call returns 0, callError becomes Okay and the method returns 1. A
	 * thrown error gives E_SYS_ERR and any other result G_STOP_RUN, both returning 0. Empty args
	 * or a failed initialization return 0 at once.
	 */
	public int cobol( String progName, PARAM_G_INFO[] args)
	{
      	if ( args == null || args.length <= 0)
          	return Okay;

		if ( !initializedNativeCall) {
        	if ( !initializeNative())
        		return Okay;
		}

	   		//CALL <program name> USING parameters RETURNING return code
   		NativeCall	nc;

   		nc = new NativeCall( "acucobol");
   		parameterList	plist;
   		int	i;
   		Variable v;

   		plist = new parameterList();
   		plist.add( progName);
   		for ( i=1; i < args.length; i++) {

        	if ( ( v = args[ i].getVariableType()) != null)
    			plist.add( v, false);
   		    else
    			plist.add( new Variable( " \0"), false);
   		}

		Numeric	result = null;
		int	rv;

		rv = - 1;

		try {
			result = (Numeric) nc.callGiving( plist);
        	rv = result.toInt();
   		}
   		catch ( Throwable t) {
     		rv = - 1;
     		setCallError( E_SYS_ERR);
   		}

   		if ( rv == Okay) {
         	setCallError( Okay);
		    return 1;
		}

      	setCallError( G_STOP_RUN);
      	return Okay;
	}

	/**
	 * Returns 1 when nothing was initialized or the shutdown succeeded; if the native call throws,
	 * 0 is returned and the static flag stays set.
	 */
	public int AcuShutdown()
	{
    	if ( initializedNativeCall) {
    		NativeCall	nc;

    		nc = new NativeCall( "AcuShutdown");
	 	    try{
		         nc.call();
		    }
		    catch (Throwable t){
		         return Okay;
			}

			initializedNativeCall = false;
    	}

	    return 1;
	}

	/**
	 * Passes the program name and the parameters, padded with empty strings up to 14, so three
	 * parameters are followed by 11 empty ones. When the call returns -1 the call error is
	 * fetched, but rv stays -1 and the result is 0; only a return of 0 gives 1.
	 */
	public int AcuCall( String programName, String[] parameters)
	{
		if ( !initializedNativeCall) {
        	if ( !initializeNative())
        		return Okay;
		}

   		//CALL <program name> USING acucobol-parameters.
   		NativeCall		nc;

   		nc = new NativeCall( "AcuCall", 0);

   		parameterList	plist;

   		int	i;
   		plist = new parameterList();
   		plist.add( programName);

   		int	paramlen;
   		paramlen = 0;
   		if ( parameters != null) {
	   		paramlen = parameters.length;
	   		for ( i=0; i < parameters.length; i++)
	   			plist.add( parameters[ i]);
	   	}
   		for ( i=0; i < 14 - paramlen; i++) {
	   		plist.add( "");
	   	}

		Numeric	result;
		int	rv;

		rv = - 1;
		result = null;
		try {
			result = (Numeric) nc.callGiving( plist);
        	rv = result.toInt();

        	if ( rv == -1) {

	    		NativeCall	nc2;

				nc2 = new NativeCall( "AcuGetCallError");

             	result = (Numeric) nc2.callGiving();
            }
   		}
   		catch ( Throwable t) {
			return Okay;
		}
   		if ( rv == Okay)
      		return 1;
		else
			return Okay;
	}

///////////////////////////////////////////////////////////////////////////////

    private String currentCallName = null;

    /**
     * callGiving, call and cancel dispatch on this name. getProgramByName and successful calls set
     * it, and removeCallName clears it when that name is removed.
     */
    public void setCurrentCallName( String name)
    {
        currentCallName = name;
    }

   	public String getCurrentCallName()
   	{
        return currentCallName;
	}

    private Vector<String> callNames = null;

	/**
	 * False for a null name or before any name was registered.
	 */
	public boolean getCallNameExists( String name)
   	{
   		if ( name != null && callNames != null)
   			return callNames.contains( name);

		return false;
   	}

    /**
     * Returns true only when the name was not yet present, so no name is stored twice.
     */
    public boolean addCallName( String name)
    {
        if ( callNames == null) {
            callNames = new Vector<String>();
            callNames.addElement( name);
            return true;
        }

        if ( !callNames.contains( name)) {
            callNames.addElement( name);
            return true;
        }

        return false;
	}

    /**
     * Clears the current name if it matches, removes the name from the list and removes any
     * hostTable entry keyed by it; returns whether the list contained the name.
     */
    public boolean removeCallName( String name)
    {
        if ( callNames == null)
            return false;

        if ( currentCallName != null && currentCallName.equals( name))
            currentCallName = null;

        boolean result = callNames.removeElement( name);

        removeConnectionFromTable( name);

        if ( callNames == null && isConnected())
            AcuConnectSendEnd();

		return result;
    }

    public void removeAllCallNames()
    {
        // Removes the first name until none remain, so every name also leaves hostTable.
        while ( callNames != null && callNames.size() > 0)
            removeCallName( callNames.elementAt( 0));
    }

    public void removeCurrentCallName()
    {
    	if ( callNames != null)
    		removeCallName( currentCallName);
    }

    /**
     * Result of the last callGiving, call or cancel, reset to 0 at the start of each.
     */
    private int lastReturnCode = 0;

    public int getLastCallError()
    {
        return lastReturnCode;
    }

    private void setLastCallError( int val)
    {
       	lastReturnCode = val;
    }

////////////////////////////////////////////////////////////////////
// Transport

    private PARAM_G_INFO[] getArgs( parameterList params)
    {
    	// Wraps each parameter's byte array, as the list returns it, in one slot; by-content
    	// parameters ask for PARAM_INPUT, which setArg turns into PARAM_IO.
    	if ( params == null)
    		return null;

        PARAM_G_INFO[] args = new PARAM_G_INFO[ params.getLength()];

		for ( int i=0; i<args.length; i++) {

			byte[] bytes = params.getArgument( i);
			int type = params.getArgumentType( i);
			int digits = params.getNumericDigits( i);
			int scale = params.getNumericScale( i);

			if ( !params.isByContent( i))
	       		args[ i] = new PARAM_G_INFO( bytes, type, digits, scale, PARAM_IO);
			else
	       		args[ i] = new PARAM_G_INFO( bytes, type, digits, scale, PARAM_INPUT);
		}

		return args;
    }

    private void updateParamsFromArgs( parameterList params, PARAM_G_INFO[] args)
    {
    	// Writes each slot's bytes back to the parameters passed by reference; a slot whose
    	// address still covers its whole original array hands back that array itself.
    	if ( args == null)
    		return;

		for ( int i=0; i<args.length; i++) {

			byte[] bytes = args[ i].getAddressBytes();

			if ( params.byReference( i))
				params.setArgument( i, bytes);
		}
    }

    /**
     * Handles an asynchronous run request: args[0] is the handle, args[1] the program name and the
     * rest the program's parameters. Returns -2 for fewer than two slots and -1 when the name does
     * not resolve to an instance of this class. Without a code prefix, the instance's current call
     * name is run directly: remote names through async_run, local ones through call with the
     * parameters from index 2.
     */
    private int asyncRunCall( PARAM_G_INFO[] args, int initial)
    {
       	if ( args == null || args.length < 2)
       		return -2;

        int result = -1;
        int pntStart = 0;
		int pntEnd = 0;
        int tappo = 0;
        String sep = "\\";

        try {
        	// A backslash is kept only if reading file.separator throws; the separator joins each
        	// prefix to the program name.
        	sep = System.getProperty( "file.separator");
        }
        catch ( Throwable t) {
        }

		String programName = args[ 1].getAddressString();
		// The caller's program name is resolved through Context.getProgramByName; only an instance
		// of this class continues, and its current call name becomes the name to run.
		Object o = Context.getProgramByName( programName, null, -1);
		if ( o != null && o instanceof AConnect) {

			AConnect con = (AConnect)o;
	        programName = con.getCurrentCallName();

            String codePrefix = getCodePrefix();
            if ( programName != null && codePrefix == null) {

        		if ( programName.charAt( 0) == '*')
        			result = con.async_run( programName, args, initial);
        		else {

    			    PARAM_G_INFO[] cobolArgs = new PARAM_G_INFO[ args.length - 2];
    				System.arraycopy( args, 2, cobolArgs, 0, args.length - 2);
        			result = con.call( programName, cobolArgs);
        		}

       			if ( result == -1)
           			removeCallName( programName);
            }
            // Tries each prefix entry, separated by blanks, tabs or ';', until one succeeds. For
            // prefix '*srv:/app;/lib' and program PAY, '*srv:/app' + separator + PAY is tried
            // remotely first and, if that gives -1, the /lib path locally.
            while ( codePrefix != null && result == -1 && pntStart < codePrefix.length()) {
                tappo = 0;

                while ( pntStart < codePrefix.length() && codePrefix.charAt( pntStart) != '\0'
                        && ( codePrefix.charAt( pntStart) == ' ' || codePrefix.charAt( pntStart) == '\t'))
                {
                    pntStart++;
				}
                for ( pntEnd = pntStart; pntEnd < codePrefix.length() && codePrefix.charAt( pntEnd) != '\0'
                        && codePrefix.charAt( pntEnd) != ' ' && codePrefix.charAt( pntEnd) != '\t'
                        && codePrefix.charAt( pntEnd) != ';'; )
                {
                    pntEnd++;
				}
                // tappo marks the last entry, after which pntStart jumps to the end and the loop
                // stops.
                if ( pntEnd >= codePrefix.length() || codePrefix.charAt( pntEnd) == '\0')
                    tappo = 1;

                if ( pntStart >= codePrefix.length())
                    codePrefix = "";
                else {
                    if ( pntEnd < codePrefix.length())
                        codePrefix = codePrefix.substring( pntStart, pntEnd);
					else
                        codePrefix = codePrefix.substring( pntStart);
                }

                String fullPath = null;

                // A program name whose second character is ':' is combined by drive rules: a
                // prefix with its own drive replaces the program's drive, a remote prefix keeps
                // the whole name, and any other prefix goes after the drive. With prefix /lib,
                // C:PAY becomes C:/lib/PAY on a host whose separator is '/'.
                if ( programName != null && programName.length() > 3 && programName.charAt( 1) == ':') {

                    if ( codePrefix != null && codePrefix.length() > 3 && codePrefix.charAt( 1) == ':')
                        fullPath = codePrefix + sep + programName.substring( 2);
                    else if ( codePrefix != null && codePrefix.charAt( 0) == '*')
                        fullPath = codePrefix + sep + programName;
                    else {
                        if ( codePrefix != null)
                            fullPath = programName.substring( 0, 2) + codePrefix + sep + programName.substring( 2);
						else
                            fullPath = programName.substring( 0, 2) + sep + programName.substring( 2);
                    }
                }
                else {
                    if ( codePrefix != null)
                        fullPath = codePrefix + sep + programName;
					else
                        fullPath = sep + programName;
                }
                if ( fullPath != null) {

                    boolean remote = fullPath.charAt( 0) == '*';
                    con = getProgramByName( context, fullPath);
                    if ( con != null) {

	                    if ( remote)
	                        result = con.async_run( fullPath, args, initial);
	                    else {
		    			   	PARAM_G_INFO[] cobolArgs = new PARAM_G_INFO[ args.length - 2];
		    				System.arraycopy( args, 2, cobolArgs, 0, args.length - 2);
	        				result = con.call( fullPath, cobolArgs);
	                    }
                    }

	                if ( result == -1) {
	                	if ( con != null)
	                    	con.removeCallName( fullPath);
	           		}
                    else {
							// On success the short program name maps to the instance that ran the
							// full path, so later calls by that name reach it through hostTable,
							// and the full path becomes its current call name.
							hostTable.put( programName, con);
							con.addCallName( fullPath);
		                	con.setCurrentCallName( fullPath);
					}
                }
                fullPath = null;
                codePrefix = getCodePrefix();
                if ( tappo == 0)
                    pntStart = pntEnd + 1;
				else
                    pntStart = codePrefix.length();
            }

            return result;
		}
		else
			return -1;
    }

    /**
     * Synchronous counterpart of asyncRunCall. Without a code prefix the name is run directly, '*'
     * names through remoteCall and others through cobol, whose callError maps Okay to 0, E_SYS_ERR
     * to -1 and anything else to G_STOP_RUN. Only -1 unregisters the name and lets the prefix loop
     * below try each entry in turn.
     */
    private int call( String programName, PARAM_G_INFO[] args)
    {
        int result = -1;
        int pntStart = 0;
		int pntEnd = 0;
        int tappo = 0;
        String sep = "\\";

        try {
        	sep = System.getProperty( "file.separator");
        }
        catch ( Throwable t) {
        }

        String codePrefix = getCodePrefix();
        if ( programName != null && codePrefix == null) {

        		if ( programName.charAt( 0) == '*') {
                    result = remoteCall( programName, args);
                }
                else {
					cobol( programName, args);
                    switch ( getCallError()) {
                        case Okay:
    						result = Okay;
     						break;
     					case E_SYS_ERR:
    						result = -1;
    						break;
         				default:
    						result = G_STOP_RUN;
							break;
					}
                }

       		if ( result == -1)
	           	removeCallName( programName);
		}

        // Same prefix walk and path rules as in asyncRunCall; any result other than -1 ends it.
        while ( codePrefix != null && result == -1 && pntStart < codePrefix.length()) {
            tappo = 0;

            while ( pntStart < codePrefix.length() && codePrefix.charAt( pntStart) != '\0'
                    && ( codePrefix.charAt( pntStart) == ' ' || codePrefix.charAt( pntStart) == '\t'))
            {
                pntStart++;
			}
            for ( pntEnd = pntStart; pntEnd < codePrefix.length() && codePrefix.charAt( pntEnd) != '\0'
                    && codePrefix.charAt( pntEnd) != ' ' && codePrefix.charAt( pntEnd) != '\t'
                    && codePrefix.charAt( pntEnd) != ';'; )
            {
                pntEnd++;
			}
            if ( pntEnd >= codePrefix.length() || codePrefix.charAt( pntEnd) == '\0')
                tappo = 1;

            if ( pntStart >= codePrefix.length())
                codePrefix = "";
            else {
                if ( pntEnd < codePrefix.length())
                    codePrefix = codePrefix.substring( pntStart, pntEnd);
				else
                    codePrefix = codePrefix.substring( pntStart);
            }

            String fullPath = null;

            if ( programName != null && programName.length() > 3 && programName.charAt( 1) == ':') {

                if ( codePrefix != null && codePrefix.length() > 3 && codePrefix.charAt( 1) == ':')
                    fullPath = codePrefix + sep + programName.substring( 2);
                else if ( codePrefix != null && codePrefix.charAt( 0) == '*')
                    fullPath = codePrefix + sep + programName;
                else {
                    if ( codePrefix != null)
                        fullPath = programName.substring( 0, 2) + codePrefix + sep + programName.substring( 2);
					else
                        fullPath = programName.substring( 0, 2) + sep + programName.substring( 2);
                }
            }
            else {
                if ( codePrefix != null)
                    fullPath = codePrefix + sep + programName;
				else
                    fullPath = sep + programName;
            }
            if ( fullPath != null) {

                boolean remote = fullPath.charAt( 0) == '*';
                AConnect con = getProgramByName( context, fullPath);
                if ( con != null) {

	                if ( remote)
	                    result = con.remoteCall( fullPath, args);
	                else {
	    				con.cobol( fullPath, args);
	                   	switch ( con.getCallError()) {
	                    	case Okay:
								result = Okay;
	 							break;
							case E_SYS_ERR:
								result = -1;
								break;
	     					default:
								result = G_STOP_RUN;
								break;
						}
	                }
                }

               	if ( result == -1) {
       		    	if ( con != null)
          			    	con.removeCallName( fullPath);
          			}
               	else {
						hostTable.put( programName, con);
						con.addCallName( fullPath);
		                	con.setCurrentCallName( fullPath);
				}
           	}
           	fullPath = null;
           	codePrefix = getCodePrefix();

           	if ( tappo == 0)
                pntStart = pntEnd + 1;
			else
                pntStart = codePrefix.length();
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
	// Implementation of ICallableProgramGiving.

	@Override
	public Object callGiving()
    {
    	// Runs the current call with no parameter list.
    	return callGiving( null);
    }

	@Override
	public void call()
	{
    	call( null);
	}

	/**
	 * Dispatches on the current call name: C$ASYNCRUN goes to asyncRunCall, C$ASYNCPOLL to
	 * async_poll and any other name to call. Parameters passed by reference are updated only when
	 * the result is Okay, and the result is also kept for getLastCallError; a missing name gives
	 * -1.
	 */
	@Override
	public Object callGiving( parameterList params)
	{
        int	result = 0;

       	setLastCallError( result);
        String name = getCurrentCallName();
        if ( name == null) {
       		result = -1;
            setLastCallError( result);

            return new Numeric( result);
        }

        PARAM_G_INFO[] args = getArgs( params);
        if ( "C$ASYNCRUN".equalsIgnoreCase( name))
    		result = asyncRunCall ( args, -1);
        else if ( "C$ASYNCPOLL".equalsIgnoreCase( name))
    		result = async_poll ( args, -1);
        else
    		result = call( name, args);

		if ( result == Okay)
			updateParamsFromArgs( params, args);

        setLastCallError( result);
       	return new Numeric( result);
	}

	/**
	 * Same dispatch as callGiving(parameterList), but without returning the result;
	 * getLastCallError reports it.
	 */
	@Override
	public void call( parameterList params)
	{
        int	result = 0;

       	setLastCallError( result);
        String name = getCurrentCallName();
        if ( name == null) {
       		setLastCallError( -1);
       		return;
        }

        PARAM_G_INFO[] args = getArgs( params);
        if ( "C$ASYNCRUN".equalsIgnoreCase( name))
    		result = asyncRunCall ( args, -1);
        else if ( "C$ASYNCPOLL".equalsIgnoreCase( name))
    		result = async_poll ( args, -1);
        else
    		result = call( name, args);

		if ( result == Okay)
			updateParamsFromArgs( params, args);

       	setLastCallError( result);
	}

	/**
	 * Cancels the current call name through remoteCancel and records the result, or records -1
	 * when no name is set.
	 */
	@Override
	public void cancel()
	{
		int	result = 0;

		setLastCallError( result);
		final String name = getCurrentCallName();

		if ( name == null)
			setLastCallError( -1);
		else {

			result = remoteCancel( name);
			setLastCallError( result);
		}
	}

	@Override
	public String redirectCall()
	{
		return null;
	}

   	///////////////////////////////////////////////////////////////////////////////
    // Connection table management.

	private static Hashtable<String, AConnect> hostTable = null;
	/**
	 * Static table from host name, program name or full path to an instance, created lazily and
	 * shared by every instance; one instance may sit under several keys. lastConnectionUsed caches
	 * the last handle lookup and is cleared when its entry is removed.
	 */
	private static AConnect lastConnectionUsed = null;

	private static boolean removeConnectionFromTable( String name)
	{
		if ( hostTable == null || name == null)
			return false;
		final Object o = hostTable.remove( name);

		if ( o == null)
			return false;

		if ( lastConnectionUsed == o)
			lastConnectionUsed = null;

		return true;
	}

	/**
	 * Finds the instance whose hashCode equals the handle, checking the cached last hit first and
	 * then scanning every table value; when one instance sits under several keys, the first match
	 * is returned and cached.
	 */
	private static AConnect getConnectionUsingHandle( int handle)
	{
		if ( hostTable == null)
			return null;

		if ( lastConnectionUsed != null && lastConnectionUsed.hashCode() == handle)
			return lastConnectionUsed;

		AConnect con;
		Enumeration<AConnect> connections = hostTable.elements();

		while ( connections.hasMoreElements()) {

			con = connections.nextElement();
			if ( con.hashCode() == handle) {

				lastConnectionUsed = con;
				return con;
			}
		}

		return null;
	}

   	/**
   	 * A null host gives a new instance that is not stored; any other host gets the stored
   	 * instance, or a new one stored under that name.
   	 */
   	public static final AConnect getConnectionUsingHostname( Context context, String nameHost)
   	{
		AConnect con = null;

		if ( nameHost != null) {

	        if ( hostTable == null)
				hostTable = new Hashtable<String, AConnect>();
			else {

				final Object o = hostTable.get( nameHost);
				if ( o != null)
					con = (AConnect)o;
			}
			if ( con == null) {

				con = new AConnect( context);
				hostTable.put( nameHost, con);
			}
		}
		else
			con = new AConnect( context);

		return con;
	}

   	public static final AConnect getConnectionUsingFilename( Context context, String filename)
   	{
   		String hostName;
    	String[] result = getHostnameAndFilenameFromString( filename);
		if ( result == null)
			return new AConnect( context);

		hostName = result[ 0];
		filename = result[ 1];

		return getConnectionUsingHostname( context, hostName);
	}

   	/**
   	 * For '*srv:PAY' the instance is keyed by 'srv', so every program on one host shares its
   	 * socket; other names are keyed by the whole name. The name is then registered on the instance
   	 * and made its current call name. Any exception, such as one from an empty name, gives null.
   	 */
   	public static final AConnect getProgramByName( Context context, String name)
   	{
        if ( name == null)
            return null;

        try {
        	int nameCall = strchr( name, ':');
        	String nameHost = null;

            if ( name.charAt( 0) == '*' && nameCall != 0) {
                nameHost = name.substring( 1, nameCall);
                nameCall++;
   			}
            else
            	nameCall = 0;

           	String nameCallString = name.substring( nameCall);
            if ( nameCallString == null)
                return null;

            AConnect con = null;
   			if ( nameHost != null) {

				if ( hostTable == null)
					hostTable = new Hashtable<String, AConnect>();
				else {

					Object o = hostTable.get( nameHost);
					if ( o != null)
						con = (AConnect)o;
				}
			if ( con == null) {

					con = new AConnect( context);
					hostTable.put( nameHost, con);
				}
			}
            else {

                if ( hostTable == null)
					hostTable = new Hashtable<String, AConnect>();
				else {

					Object o = hostTable.get( name);
					if ( o != null)
						con = (AConnect)o;
				}
			if ( con == null)
			{
					con = new AConnect( context);
					hostTable.put( name, con);
				}
			}
			if ( con != null) {
				con.addCallName( name);
				con.setCurrentCallName( name);
			}

			return con;
		}
		catch ( Throwable t) {
			return null;
		}
	}

	/**
	 * Unregisters every call name, which also removes their hostTable entries, before the
	 * superclass finalizer runs.
	 */
	@Override
	protected void finalize()
   	throws Throwable
   	{
     	removeAllCallNames ();
     	super.finalize ();
   	}
}
