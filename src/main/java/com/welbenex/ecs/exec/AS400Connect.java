package com.welbenex.ecs.exec;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin2;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.BinaryFieldDescription;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ExtendedIOException;
import com.ibm.as400.access.ExtendedIllegalArgumentException;
import com.ibm.as400.access.ExtendedIllegalStateException;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.FloatFieldDescription;
import com.ibm.as400.access.IllegalObjectTypeException;
import com.ibm.as400.access.IllegalPathNameException;
import com.ibm.as400.access.InternalErrorException;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.KeyedFile;
import com.ibm.as400.access.ObjectAlreadyExistsException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.ProxyException;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.QueuedMessage;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.RequestNotSupportedException;
import com.ibm.as400.access.ReturnCodeException;
import com.ibm.as400.access.ServerStartupException;
import com.ibm.as400.access.ZonedDecimalFieldDescription;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a utility class that communicates with a remote AS/400 ("iSeries") system.
 * It supports the following types of activity:
 * <ul>
 *   <li>Accessing a remote AS/400 keyed file using I-File style operations such as
 *       open, close, write, rewrite, read, start, etc.
 *   <li>Calling an AS/400 program.
 * </ul>
 * <p>
 * A remote file is identified by an optional hostname followed by a colon,
 * followed by the path name of the file.
 * <p>
 * A remote program is called by its name.  The name may be followed by an
 * exclamation mark (<code>!</code>) and the path of the library containing the
 * program; otherwise the library list is used.
 * <p>
 * You can explicitly set the host using the global parameter
 * <code>'AS400CONNECT_SERVER'</code>.
 */
public class AS400Connect implements ICallableProgramGiving {

    public final static boolean debugMode = false;
    
    private final static void debug(String s) {
        System.out.println("AS400Connect: " + s);
    }
    private final static void trace(String s) {
        System.out.println("AS/400 access: " + s);
    }

    private static final String TRACE_REMOTE_AS400 = "TRACE_REMOTE_AS400";

    public static final String KEY_SERVER_ADDRESS = "AS400CONNECT_SERVER";

    // Configuration keys used by AS400Connect class
    //
    static final String KEY_DISPLAY_CALL    = "AS400CONNECT-DISPLAY-CALL";

    static final String KEY_CODE_MAPPING    = "CODE_MAPPING";
    static final String KEY_CODE_SUFFIX     = "CODE_SUFFIX";
    static final String KEY_CODE_PREFIX     = "CODE_PREFIX";
    static final String KEY_FILE_PREFIX     = "FILE_PREFIX";

    static final String KEY_CFG_FILE        = "AS400CONNECT_CONFIGURATION_FILE";

    static final String KEY_CLAFCA          = "AS400CONNECT_CLOSE_AFTER_CANCEL";

    // Value used by KEY_CFG_FILE to delimit a filename
    //
    static final char TAG_REMOTE_FILE = '@';

    
    /**
     * Symbolic constant indicating that the commit context is programmed.
     */
    public static final int COMMIT_CONTEXT_PROGRAMMED = 0;
    /**
     * Symbolic constant indicating that the commit context is unknown.
     */
    public static final int COMMIT_CONTEXT_UNKNOWN    = 1;
    /**
     * Symbolic constant indicating that transactions do not apply to the commit context.
     */
    public static final int COMMIT_CONTEXT_NO_TRX     = 2;

    /**
     * Symbolic constant indicating that the rollback context is programmed.
     */
    public static final int ROLLBACK_CONTEXT_PROGRAMMED = 0;
    /**
     * Symbolic constant indicating that the rollback context is unknown.
     */
    public static final int ROLLBACK_CONTEXT_UNKNOWN    = 1;
    /**
     * Symbolic constant indicating that transactions do not apply to the rollback context.
     */
    public static final int ROLLBACK_CONTEXT_NO_TRX     = 2;

    /**
     * Symbolic constant indicating that a file should be opened for input.
     */
    public static final int Finput = 0;
    /**
     * Symbolic constant indicating that a file should be opened for output.
     */
    public static final int Foutput = 1;
    /**
     * Symbolic constant indicating that a file should be opened for input/output.
     */
    public static final int Fio = 2;
    /**
     * Symbolic constant indicating that a file should be opened for extend.
     */
    public static final int Fextend = 3;
    /**
     * Symbolic constant indicating that a file should be opened for multi lock.
     */
    public static final int Fmulti_lock = 16;
    /**
     * Symbolic constant indicating that a file should be opened for read lock.
     */
    public static final int Fread_lock = 256;
    /**
     * Symbolic constant indicating that a file should be opened for write lock.
     */
    public static final int Fwrite_lock = 512;    
    /**
     * Symbolic constant indicating that a file should be opened for mass update.
     */
    public static final int Fmass_update = 1536;
    /**
     * Symbolic constant indicating that a file should be opened for transaction.
     */
    public static final int Ftrans = 16384;

    /**
     * Symbolic constant indicating findrec position equals ok.
     */
    public static final int F_EQUALS = 0;
    /**
     * Symbolic constant indicating findrec position greater or equal.
     */
    public static final int F_NOT_LESS = 1;
    /**
     * Symbolic constant indicating findrec position greater.
     */
    public static final int F_GREATER = 2;
    /**
     * Symbolic constant indicating findrec position less.
     */
    public static final int F_LESS = 3;
    /**
     * Symbolic constant indicating findrec position less or equal.
     */
    public static final int F_NOT_GREATER = 4;

    /**
     * Symbolic constant indicating a system error occurred.
     */
    public static final int E_SYS_ERR       = 1;
    /**
     * Symbolic constant indicating a parameter error occurred.
     */
    public static final int E_PARAM_ERR     = 2;
    /**
     * Symbolic constant indicating too many files are opened.
     */
    public static final int E_TOO_MANY_FILES= 3;
    /**
     * Symbolic constant indicating there was a file mode clash.
     */
    public static final int E_MODE_CLASH    = 4;
    /**
     * Symbolic constant indicating record is locked.
     */
    public static final int E_REC_LOCKED    = 5;
    /**
     * Symbolic constant indicating a broken file.
     */
    public static final int E_BROKEN        = 6;
    /**
     * Symbolic constant indicating key exists.
     */
    public static final int E_DUPLICATE     = 7;
    /**
     * Symbolic constant indicating record not found.
     */
    public static final int E_NOT_FOUND     = 8;
    /**
     * Symbolic constant indicating an undefined record.
     */
    public static final int E_UNDEF_RECORD  = 9;
    /**
     * Symbolic constant indicating disk is full.
     */
    public static final int E_DISK_FULL     = 10;
    /**
     * Symbolic constant indicating file is locked.
     */
    public static final int E_FILE_LOCKED   = 11;
    /**
     * Symbolic constant indicating record was changed.
     */
    public static final int E_REC_CHANGED   = 12;
    /**
     * Symbolic constant indicating record is not same type as file.
     */
    public static final int E_MISMATCH      = 13;
    /**
     * Symbolic constant indicating memory error occurred.
     */
    public static final int E_NO_MEMORY     = 14;
    /**
     * Symbolic constant indicating the file is missing.
     */
    public static final int E_MISSING_FILE  = 15;
    /**
     * Symbolic constant indicating permission denied error.
     */
    public static final int E_PERMISSION    = 16;
    /**
     * Symbolic constant indicating no support for I-File I/O operation.
     */
    public static final int E_NO_SUPPORT    = 17;
    /**
     * Symbolic constant indicating no more locks supported on records in file.
     */
    public static final int E_NO_LOCKS      = 18;
    /**
     * Symbolic constant indicating an interface error.
     */
    public static final int E_INTERFACE     = 19;
    /**
     * Symbolic constant indicating there is a licensing error for the IFile.
     */
    public static final int E_LICENSE_ERR   = 20;
    /**
     * Symbolic constant indicating an unknown error occurred.
     */
    public static final int E_UNKNOWN_ERR   = 21;
    /**
     * Symbolic constant indicating a warning, there is no support for the function.
     */
    public static final int W_NO_SUPPORT    = 100;
    /**
     * Symbolic constant indicating a warning, a duplicate exists.
     */
    public static final int W_DUP_OK        = 101;

    /**
     * Symbolic constant indicating logging method is external.
     */
    public static final int E_LOG_EXTERNAL      = 1;
    /**
     * Symbolic constant indicating there are too many files for logging.
     */
    public static final int E_LOG_TOO_MANY      = 2;
    /**
     * Symbolic constant indicating a typical file is missing.
     */
    public static final int E_LOG_MISSING       = 3;
    /**
     * Symbolic constant indicating permission denied for logging.
     */
    public static final int E_LOG_PERMISSION    = 4;
    /**
     * Symbolic constant indicating an unknown system error has occurred for logging.
     */
    public static final int E_LOG_SYS_ERR       = 5;
    /**
     * Symbolic constant indicating a corrupt file has been discovered for logging.
     */
    public static final int E_LOG_CORRUPT       = 6;
    /**
     * Symbolic constant indicating a locked file has been discovered for logging.
     */
    public static final int E_LOG_LOCKED        = 7;
    /**
     * Symbolic constant indicating a non-memory area for logging.
     */
    public static final int E_LOG_NO_MEMORY     = 8;
    /**
     * Symbolic constant indicating that there is a disk full condition for logging.
     */
    public static final int E_LOG_DISK_FULL     = 9;
    /**
     * Symbolic constant indicating that logging is not supported on system.
     */
    public static final int E_NO_LOG            = 10;
    /**
     * Symbolic constant indicating a corrupt rollback log file was discovered.
     */
    public static final int E_RB_LOG_CORRUPT    = 11;
    /**
     * Symbolic constant indicating an incomplete log file was discovered.
     */
    public static final int E_LOG_INCOMPLETE    = 12;
    /**
     * Symbolic constant indicating a file was opened without logging.
     */
    public static final int E_OPEN_NOT_LOGGED   = 13;
    /**
     * Symbolic constant indicating an IFile transaction interface error.
     */
    public static final int E_LOG_INTERFACE     = 14;
    /**
     * Symbolic constant indicating logging error on remote system.
     */
    public static final int E_LOG_REMOTE        = 15;
    /**
     * Symbolic constant indicating that a nested start was attempted.
     */
    public static final int E_LOG_NESTED_START  = 16;
    /**
     * Symbolic constant indicating that a temporary file could not be created for logging.
     */
    public static final int E_LOG_TEMP          = 17;
    /**
     * Symbolic constant indicating no support for I-File transaction logging.
     */
    public static final int W_LOG_NO_SUPPORT    = 100;

    /**
     * Symbolic constant indicating a conversation function was completed successfully.
     */
    public static final int G_OK = 0;
    /**
     * Symbolic constant indicating a conversation function has been called erroneously.
     */
    public static final int G_CONT = -1;
    /**
     * Symbolic constant indicating the specified program is not found.
     */
    public static final int G_CALL_NOTFOUND = -1;
    /**
     * Symbolic constant indicating that a file was not found.
     */
    public static final int G_FILE_NOTFOUND = -1;
    /**
     * Symbolic constant indicating the called program has issued a stop run.
     */
    public static final int G_STOP_RUN = -2;
    /**
     * Symbolic constant indicating a socket error.
     */
    public static final int G_SOCKET_ERROR = -3;
	/**
	 * Symbolic constant indicating a generic file error.
	 */
	public static final int G_FILE_ERROR = -3;

    /**
     * Symbolic constant indicating that a sync value has not been matched against a function key value.
     */
    public static final int G_SYNC_NODEF = -4;
    public static final int G_COBOL_ERROR = -5;
    public static final int G_CONNECT_FAIL = -6;

    /**
     * Symbolic constant indicating an invalid user name or password.
     */
    public static final int G_ERR_PWD = -7;
    
    public static final int G_TIMEOUT = -8;
    
    /**
     * Symbolic constant indicating a program stack memory error occurred.
     */
    public static final int G_MISSING = 1;
    /**
     * Symbolic constant indicating a called program is not written in COBOL.
     */
    public static final int G_NOT_COBOL = 2;
    /**
     * Symbolic constant indicating an internal COBOL system error has occurred.
     */
    public static final int G_INTERNAL = 3;
    /**
     * Symbolic constant indicating a program map type fault occurred.
     */
    public static final int G_MEMORY = 4;
    /**
     * Symbolic constant indicating a version mismatch occurred.
     */
    public static final int G_VERSION = 5;
    /**
     * Symbolic constant indicating a recursive program call was specified.
     */
    public static final int G_RECURSIVE = 6;
    /**
     * Symbolic constant indicating an external symbol is specified for gcall.
     */
    public static final int G_EXTERNAL = 7;
    /**
     * Symbolic constant indicating a large memory model error.
     */
    public static final int G_LARGE_MODEL = 8;
    /**
     * Symbolic constant indicating an error occurred while
     * trying to connect: <tt>connection refused</tt>.
     */
    public static final int G_ECONNREFUSED = 25; //Connection refused
    
    /**
     * Symbolic constant indicating a Japanese language error message 
     */
    public static final int G_JAPANESE = 14;

    final static String USER = "USER";

    private boolean isTrace = false;
    private String host = "127.0.0.1";
    private boolean isfileconnected = false;
    private boolean iscommandconnected = false;
    private int returnCode = 0;
    private int errno = 0;
    private int f_no_lock = 0;

    private Context context;
    private AS400 as400 = null;
    private boolean didConnect = false;
    
    private String comment = "";
    private String logical_params = "";

    private int maximum = 0;
    private int minimum = 0;
    private int numberOfKeys = 0;
    private Variable masterRecord = null;
    private Variable[] keyArray = null;
    private Variable[] fileDesc = null;

    private String  codePrefix = null;
    private String  codeSuffix = null;
    private String  filePrefix = null;
    private String  cfgPath = null;

    private boolean closeAfterCancel = false;

    private String lineSep = "\n";

    /**
     * Constructor for an AS400Connect instance.
     * The host is taken from the global key AS400CONNECT_SERVER, if it is set.
     */
    public AS400Connect(Context context) {
        this(context, null);
    }

    /**
     * Constructor for an AS400Connect instance.
     * You may optionally specify a host to connect to.
     * If you do not specify a host, the value of the global key
     * AS400CONNECT_SERVER is used, if it is set.
     * @param host Hostname of the AS/400 Host.
     */
    public AS400Connect(Context context, String host) {
        this.context = context;

        // Determine the AS/400 host to talk to.
        // If the host is not specified explicitly,
        // then try to determine it from globals.
        //
        String h = null;
        if (host != null)
        {
        	setHost(host);
        }
        else
        {
        	h = RuntimeEnvironment.getGlobalParameter(AS400Connect.KEY_SERVER_ADDRESS);
        	if (h != null) setHost(h);
        }

        // Character string conversion map (currently not used).
        //
        String propValue = RuntimeEnvironment.getGlobalParameter(AS400Connect.KEY_CODE_MAPPING);
        setCodeMapping(propValue);

        // Save the code prefix.
        // This is used to specify where calls should look for
        // code if there is no literal information about where
        // the program may reside.
        //
        propValue = RuntimeEnvironment.getGlobalParameter(AS400Connect.KEY_CODE_PREFIX);
        setCodePrefix(propValue);

        // Save the code suffix
        //
        propValue = RuntimeEnvironment.getGlobalParameter(AS400Connect.KEY_CODE_SUFFIX);
        setCodeSuffix(propValue);

        // Save the file prefix.
        //
        propValue = RuntimeEnvironment.getGlobalParameter(AS400Connect.KEY_FILE_PREFIX);
        setFilePrefix(propValue);
        try {
        	lineSep = System.getProperty("line.separator");
        } catch (Throwable t) {}

        // Cache the tracing property.
        //
        if (RuntimeEnvironment.isGlobalParameter(AS400Connect.TRACE_REMOTE_AS400))
        	setTrace(true);
    }

    // Code mapping is not supported; the value is ignored.
    private void setCodeMapping(String s) {
    }

    private void setCodeMapping(boolean e) {
    }

    private String getCodePrefix() {
        return codePrefix;
    }

    private void setCodePrefix(String s) {
        codePrefix = s;
    }

    private String getCodeSuffix() {
        return codeSuffix;
    }

    private void setCodeSuffix(String s) {
        codeSuffix = s;
    }

    private String getFilePrefix() {
        return filePrefix;
    }

    private void setFilePrefix(String s) {
        filePrefix = s;
    }

    private boolean getCloseAfterCancel() {
        return closeAfterCancel;
    }

    public void setCloseAfterCancel(boolean e) {
        closeAfterCancel = e;
    }

    private String getConfigPath() {
        return cfgPath;
    }

    private void setConfigPath(String s) {
        cfgPath = s;
    }

    /**
     * Returns whether or not the remote AS/400 component is in trace mode.
     */
    public final boolean isTrace() {
        return isTrace;
    }

    /**
     * Sets whether or not the remote AS/400 component is in trace mode.
     */
    public void setTrace(boolean flag) {
        isTrace = flag;
    }

    /**
     * @hide
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @hide
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the error number associated with the last I-File operation.
     */
    public int getErrno() {
        return errno;
    }

    private void setErrno(int val) {
        errno = val;
    }

    /**
     * @hide
     */
    public int getF_NO_LOCK() {
        return f_no_lock;
    }

    /**
     * @hide
     */
    public void setF_NO_LOCK(int val) {
        f_no_lock = val;
    }

    /**
     * @hide
     */
    public int getNumberOfKeys() {
        return numberOfKeys;
    }

    private void setNumberOfKeys(int val) {
        numberOfKeys = val;
    }

    /**
     * @hide
     */
    public int getMaximumRecordSize() {
        return maximum;
    }

    private void setMaximumRecordSize(int val) {
        maximum = val;
    }

    /**
     * @hide
     */
    public int getMinimumRecordSize() {
        return minimum;
    }

    private void setMinimumRecordSize(int val) {
        minimum = val;
    }

    /**
     * @hide
     */
    public boolean isConnected(int service) {
        if (service == AS400.RECORDACCESS) return isfileconnected;
        else return iscommandconnected;
    }

    private void setConnected(boolean flag, int service) {
        if (service == AS400.RECORDACCESS) isfileconnected = flag;
        else iscommandconnected = flag;
    }

    /**
     * @hide
     */
    public static int strchr(String buff, char initChar) {
        return strchr(buff, 0, initChar);
    }

    /**
     * @hide
     */
    public static int strchr(String buff, int offset, char initChar) {
        // Scans like C strchr: stops at the first '\0' or at the character and returns its index,
        // or -1 when the end is reached. Hitting '\0' returns the index of the '\0', not -1.
        if (offset < 0) return -1;

        while (offset >= 0 && offset < buff.length() && buff.charAt(offset) != '\0' && buff.charAt(offset) != initChar)
            offset++;
        if (offset == buff.length()) return -1;
        return offset;
    }

    /**
     * @hide
     */
    public static int strchr(String buff, int offset, char[] chars) {
        if (offset < 0) return -1;

        while (offset < buff.length()) {
            char c = buff.charAt(offset);
            if (c == '\0') break;
            int i = 0;
            for (i = 0; i < chars.length; i++) {
                if (c == chars[i]) break;
            }
            if (i == chars.length)
                offset++;
            else
                break;
        }
        if (offset == buff.length()) return -1;
        return offset;
    }

    /**
     * @hide
     */
    public static int strchr(StringBuilder buff, int offset, char initChar) {
        while (offset >= 0 && offset < buff.length() && buff.charAt(offset) != '\0' && buff.charAt(offset) != initChar)
            offset++;
        if (offset == buff.length()) return -1;
        return offset;
    }

    /**
     * @hide
     */
    public static int strchr(StringBuilder buff, int offset, char[] chars) {
        if (offset < 0) return -1;

        while (offset < buff.length()) {
            char c = buff.charAt(offset);
            if (c == '\0') break;
            int i = 0;
            for (i = 0; i < chars.length; i++) {
                if (c == chars[i]) break;
            }
            if (i == chars.length)
                offset++;
            else
                break;
        }
        if (offset == buff.length()) return -1;
        return offset;
    }

    /**
     * @hide
     */
    public static int strstr(String buff, int offset, String initString) {
        if (offset < 0) return -1;

        // Returns -1 when a '\0' comes before the match. The result is relative to offset, not to
        // the start of buff.
        int nullOffset = buff.substring(offset).indexOf('\0');
        int strOffset = buff.substring(offset).indexOf(initString);
        if (nullOffset < 0 || strOffset < 0) return strOffset;
        if (nullOffset < strOffset) return -1;
        return strOffset;
    }

    /**
     * Returns the text from pointer up to the first '\0'. When pointer is already at '\0' the
     * whole string is returned, not an empty one.
     */
    private String getSubstring(String s, int pointer) {
        if (s == null) return null;

        int offset = pointer;
        int start = pointer;
        while (offset < s.length() && s.charAt(offset) != '\0') {
            offset++;
        }
        if (offset == start)
            return s;
        if (offset == s.length())
            return s.substring(start);
        return s.substring(start, offset);
    }

    /**
     * @hide
     */
    public String readConfigFile(String oldBuff, String data) {
        if (oldBuff == null) return null;

        int offset = 0;
        StringBuilder buff = new StringBuilder(oldBuff);
        int offsetEnd = 0;
        int offsetBlk = 0;
        int result = -1;
        boolean tappo = false;
        char initChar = '*';
        char[] chars = {'*', TAG_REMOTE_FILE};

        while ((offset = AS400Connect.strchr(buff, offset, initChar)) >= 0) {
            offset++;
            offsetEnd = offset;
            result = AS400Connect.strchr(buff, offsetEnd, ':');
            offsetEnd = result;
            if (offsetEnd > 0) {
                buff.setCharAt(offsetEnd-1, '\0');
                offsetEnd++;
                offset = offsetEnd;
            }
            result = AS400Connect.strchr(buff, offsetEnd, chars);
            offsetEnd = result;
            if (offsetEnd < 0 || offsetEnd >= buff.length() || buff.charAt(offsetEnd) == '\0') {
                tappo = true;
            } else {
                offsetEnd--;
                buff.setCharAt(offsetEnd, '\0');
            }
            if (offset >= 0 && offset < buff.length() && buff.charAt(offset) != '\0') { // Ok...
                offsetBlk = offsetEnd-1;
                while ((offsetBlk >= 0) &&
                       (buff.charAt(offsetBlk) == ' ' ||
                        buff.charAt(offsetBlk) == '\t'))
                {
                    buff.setCharAt(offsetBlk, '\0');
                    offsetBlk--;
                }
                if (data != null) {
                    String cString = getSubstring(buff.toString(), offset);
                    if (!data.equals(cString))
                        data = null;
                }
                data = getSubstring(buff.toString(), offset);
                if (tappo)
                    offset = offsetEnd;
                else
                    offset = offsetEnd+1;
            }
        }
        return data;
    }

    private void readConfigPath(String defaultFile) {
        String tmpBuff = readConfigFile(defaultFile, getConfigPath());
        if (tmpBuff != null) setConfigPath(tmpBuff);
    }

    /**
     * AS400CONNECT_CLOSE_AFTER_CANCEL turns on close-after-cancel for "1", or for "YES" anywhere
     * in the first word once it is upper-cased, e.g. "yes please" matches; any other value, or no
     * value, turns it off.
     */
    private void readConfig() {
        String defaultFile = RuntimeEnvironment.getGlobalParameter(KEY_CFG_FILE);
        if (defaultFile != null)
            readConfigPath(defaultFile);

        int offset = 0;
        int offsetStart = 0;
        boolean closeAfterCancel = false;
        defaultFile = RuntimeEnvironment.getGlobalParameter(KEY_CLAFCA);
        if (defaultFile != null) {
            int val = 0;
            String valString = getSubstring(defaultFile, 0);
            if (valString != null) {
                try {
                    val = Integer.valueOf(valString).intValue();
                } catch (Exception e) {
                    // Assume no.
                    //
                }
            } else {
                valString = "";
            }

            if (val == 1) { // Yes...
                closeAfterCancel = true;
            } else {
                offset = 0;
                offsetStart = offset;
                StringBuilder buff = new StringBuilder(defaultFile);
                while (offset < buff.length() &&
                       buff.charAt(offset) != '\0' &&
                       buff.charAt(offset) != ' ' &&
                       defaultFile.charAt(offset) != '\t')
                {
                    buff.setCharAt(offset, Character.toUpperCase(buff.charAt(offset)));
                    offset++;
                }
                defaultFile = buff.toString();
                if (strstr(defaultFile, offsetStart, "YES") >= 0)
                    closeAfterCancel = true;
            }
        }
        setCloseAfterCancel(closeAfterCancel);
    }

    /**
     * @hide
     */
    public static final String getHostnameFromString(String n) {
        String[] result = getHostnameAndFilenameFromString(n);
        if (result == null) return null;
        return result[0];
    }

    /**
     * @hide
     */
    public static final String getFilenameFromString(String n) {
        String[] result = getHostnameAndFilenameFromString(n);
        if (result == null) return null;
        return result[1];
    }

    /**
     * @hide
     */
    public static final String convertBackslashesToForwardSlashes(String n) {
        int offset = 0;
        StringBuilder buff = new StringBuilder(n);
        // The search restarts at the replaced position, which now holds '/', so every backslash is
        // converted in one pass.
        for (int offsetN = 0; (offset = AS400Connect.strchr(buff, offsetN, '\\')) >= 0; ) {
            buff.setCharAt(offset, '/');
            offsetN = offset;
        }
        return buff.toString();
    }

    /**
     * @hide
     */
    public static final String[] getHostnameAndFilenameFromString(String n) {
        if (n == null) return null;

        String[] result = new String[2];

        String path;
        String hostname = null;
        path = n;
        path = convertBackslashesToForwardSlashes(path);
        int offset = strchr(path, 0, ':');
        if (offset > 1) {
            hostname = path.substring(0, offset);
        } else if (offset >= 0) {
            hostname = null;
        }
        if (offset >= 0 && offset < path.length()-1) {
            path = path.substring(offset + 1);
        }
        result[0] = hostname;
        result[1] = path;
        return result;
    }

    private void parseLogicalParams(String p) {
        if (p == null) return;

        int index = p.indexOf(',');
        if (index > 0) {
            String next = p.substring(0, index).trim();
            try {
                maximum = Integer.valueOf(next).intValue();
            } catch (Exception e) {}
            try {
                p = p.substring(index + 1);
            } catch (Exception e) {
                return;
            }
        }
        index = p.indexOf(',');
        if (index > 0) {
            String next = p.substring(0, index).trim();
            try {
                minimum = Integer.valueOf(next).intValue();
            } catch (Exception e) {}
            try {
                p = p.substring(index + 1);
            } catch (Exception e) {
                return;
            }
        }
    }

    private String getUserName() {
        String pntUser = RuntimeEnvironment.getGlobalParameter("USERNAME");
        if (pntUser == null)
            pntUser = RuntimeEnvironment.getGlobalParameter("USER");
        return pntUser;
    }

    private String getPasswordFromUser(String dialogTitle, String message) {
        // Check whether a password was supplied through the
        // external variable.
        //
        if (context != null) {
            // The sentinel detects whether the external AS400-CLIENT-PASSWORD variable was
            // supplied; a value equal to the sentinel, in any case, counts as not supplied.
            Variable checkVariable = new Variable("XXXXXXXXXX");
            checkVariable = checkVariable.setExternal(context,
                                                      "AS400-CLIENT-PASSWORD");

            String pass = checkVariable.toString();
            if (pass != null && !"XXXXXXXXXX".equalsIgnoreCase(pass))
                return pass;
        }

        // No password was supplied, open a regular dialog
        // window to obtain it.
        //
        return Dialog.showInputDialog(dialogTitle, message, 20, true);
    }

    private String[] getUserNameAndPasswordFromUser(String dialogTitle,
                                                    String userNameOriginal,
                                                    String passwordOriginal)
    {
        String[] myArray = new String[2];
        String userName = userNameOriginal;
        if (userName == null)
            userName = getUserName();
        String password = passwordOriginal;

        // The external password is used only when a user name exists and no password was passed
        // in; otherwise the given values come back unchanged, possibly null.
        if (userName != null && password == null && context != null) {
            Variable checkVariable = new Variable("XXXXXXXXXX");
            checkVariable = checkVariable.setExternal(context,
                                                      "AS400-CLIENT-PASSWORD");

            // Use the password from the external variable if one was supplied.
            //
            password = checkVariable.toString();
            if (password != null && !"XXXXXXXXXX".equalsIgnoreCase(password)) {
                myArray[0] = userName;
                myArray[1] = password;
                return myArray;
            }
            password = passwordOriginal;
        }

        myArray[0] = userName;
        myArray[1] = password;
        return myArray;
    }

    private String getLocalHostname() {
        String localHostName = null;

        // Read the override key.
        //
        String explicitHost = RuntimeEnvironment.getGlobalParameter("LOCALHOST");
        if (explicitHost != null) {
            localHostName = explicitHost;
        } else {
            // Get the host name.
            //
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                localHostName = localHost.getHostName();
            } catch (Exception e) {}

            // If the host lookup is failing, use the address instead.
            //
            if (localHostName == null) {
                try {
                    InetAddress localHost = InetAddress.getLocalHost();
                    localHostName = localHost.getHostAddress();
                } catch (Exception e) {}
            }

            // If neither the host nor the address is successful, resort
            // to using 127.0.0.1 (localhost).
            //
            if (localHostName == null)
                localHostName = "127.0.0.1";
        }
        return localHostName;
    }

    private void disconnect(int service) {
        setConnected(false, service);
        // disconnectService is called only if this instance made the connection itself; a
        // connection found already open on the shared AS400 object is left open, though the flag
        // is cleared.
        if (as400 != null && didConnect) {
            try {
                as400.disconnectService(service);
        	} catch (Throwable t) {}
        }
        // didConnect is a single flag for all services, so disconnecting one service also forgets
        // that another service was connected here.
        this.didConnect = false;
    }

    private void AS400ConnectSendEnd(int service) {
        if (service == AS400.RECORDACCESS) {
            if (isConnected(AS400.RECORDACCESS)) {
                returnCode = 0;
                disconnect(AS400.RECORDACCESS);
            }
        } else if (service == AS400.COMMAND) {
            if (isConnected(AS400.COMMAND)) {
                returnCode = 0;
                disconnect(AS400.COMMAND);
            }
        }
    }

    private boolean connect(int service) {
        if (isTrace()) trace("Attempting to connect to the AS/400, service='" + service + "'...");

        returnCode = 0;
        setErrno(0);
        if (isConnected(service)) {
            if (isTrace()) trace("Already connected.");
            return true;
        }
        String host = getHost();

        try {
            String h = host;
            if (h == null || h.trim().length() == 0)
            	h = "localhost";
            if (isTrace()) trace("Host = '" + h + "'");
            // One AS400 object is kept per instance and reused for every service; the host is
            // fixed when it is first created, so a later setHost does not redirect an existing
            // object.
            if (as400 == null)
            	as400 = new AS400(h);
            // SIGNON is checked with the no-argument isConnected because that service is checked
            // differently from the others.
            if ((service != AS400.SIGNON && as400.isConnected(service)) ||
                (service == AS400.SIGNON && as400.isConnected()))
            {
            	if (isTrace()) trace("Connected.");
                setConnected(true, service);
                return true;
            }
            String dialogTitle = "Sign on to " + getHost() + ".";
            String userName=null, password=null;

            // If we are connecting to ourselves, change the userName and password
            //
            if (isTrace()) trace("Is this a local connection? " + as400.isLocal());
            if (as400.isLocal()) {
            	userName = "*CURRENT";
            	password = "*CURRENT";
            	if (isTrace()) trace("Local connection changes user to '" + userName +
            			"' and password to '" + password + "'.");
            }
            // Gives three attempts for a remote host and four for a local one; the extra local
            // pass is the first try with *CURRENT credentials, which skips the prompt for
            // credentials.
            for (int k = 0; k <= 2 || (as400.isLocal() && k <= 3); ++k) {
                try {
                    // The prompt helper is skipped only on the first local pass so that *CURRENT
                    // is tried as-is; every later pass asks again.
                    if (k != 0 || !as400.isLocal()) {
                        String[] mm = getUserNameAndPasswordFromUser(dialogTitle, userName, password);
                        userName = mm[0];
                        password = mm[1];
                    }

                    // An empty user id is sent instead of null because setUserId is always called
                    // with a value here.
                    if (userName == null)
                        userName = "";
                    as400.setUserId(userName);
                    if (password != null)
                        as400.setPassword(password.trim());
                    if (isTrace()) trace("Attempting to connect service, user='" + userName + "'");
                    as400.setShowCheckboxes(true);

                    as400.connectService(service);
                    if (isTrace()) trace("Connected.");
                    setConnected(true, service);
                    this.didConnect = true;
                    return true;
                } catch (Exception e) {
                    if (isTrace()) {
                        trace("An exception occurred while attemting to connect:");
                        trace("" + e);
                        trace("");
                    }
                    returnCode = G_CONNECT_FAIL;
                    setErrno(E_INTERFACE);
                    if (e instanceof AS400SecurityException) {
                        String message = null;

                        int rc = ((AS400SecurityException)e).getReturnCode();
                        // Return codes for an invalid user id or password.
                        switch (rc) {
                            // These security return codes are treated as a bad user id or
                            // password: the password is cleared and the loop retries; any other
                            // exception ends the loop at the break below.
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 22:
                            case 26:
                            case 28:
                            case 29:
                            case 30:
                            case 32:
                                setErrno(E_PERMISSION);
                                returnCode = G_ERR_PWD;
                                message = "Invalid login attempt.";
                                break;
                        }
                        // Clearing the password lets the next pass take it from
                        // AS400-CLIENT-PASSWORD or leave it to the connection's own sign-on
                        // handling.
                        if (message != null) {
                            password = null;
                            continue;
                        }
                    }
                    break;
                }
            }
            // Reached only when every attempt failed or a non-password error broke the loop; the
            // caller sees G_ERR_PWD even if the last error was of another kind.
            returnCode = G_ERR_PWD;
        } catch (Throwable t) {
            if (isTrace()) {
                trace("Unable to connect:");
                trace("" + t);
                trace("");
            }
            // A Throwable outside the retry loop, such as a failure creating the AS400 object, is
            // reported as G_FILE_ERROR, the service is dropped, and the thread waits 2 seconds
            // before returning false.
            returnCode = G_FILE_ERROR;
            setErrno(E_INTERFACE);

            disconnect(service);
            // pause for 2 seconds
            //
            try {
                Thread.sleep(1 * 2000);
            } catch (Exception e) {}
            return false;
        }
        return false;
    }

    private boolean initSocketConnection(String url) {
    	return initSocketConnection(url, AS400.RECORDACCESS);
    }

    private boolean initSocketConnection(String url, int service) {
    	returnCode = 0;

    	if (isTrace()) trace("Initializing socket connection [Hostname='" + url + "', Service='" + service + "']...");
		// Reads the configuration only on the first connection for a service; returnCode is
		// checked after each step because connect reports failure there rather than by its result
		// alone.
		if (!isConnected(service)) {
			if (isTrace()) trace("Setting host value and reading configuration data...");
		    // The stored host is replaced only when a hostname was given; connect falls back to
		    // "localhost" for a null or blank host.
		    if (url != null) setHost(url);
			readConfig();
			if (returnCode != 0) return false;
			connect(service);
			if (returnCode != 0) return false;
			if (isTrace()) trace("Successful socket connection.");
			return true;
		}
    	if (isTrace()) trace("A connection already exists.");
		return true;
    }

    /**
     * @hide
     */
    public AS400 getSystemConnection(int service) {
		if (isConnected(service)) return as400;

		boolean flag = initSocketConnection(getHost(), service);
		if (flag == false)
			return null;
		return as400;
    }

    private void setErrno(Exception e) {
        setErrno(getErrorFromException(e));
    }

    /**
     * @hide
     */
    public static int getErrorFromException(Exception e) {
        if (e instanceof ReturnCodeException) {
            int returnCode = ((ReturnCodeException)e).getReturnCode();
            if (e instanceof ExtendedIOException) {
                switch (returnCode) {
                    case 1:
                        return E_FILE_LOCKED;
                    case 2:
                        return E_MISSING_FILE;
                    case 3:
                        return E_MISSING_FILE;
                    case 4:
                    case 9:
                    case 14:
                    case 17:
                    case 21:
                    case 40:
                    case 41:
                        return E_SYS_ERR;
                    case 5:
                        return E_PERMISSION;
                    case 6:
                    case 7:
                    case 8:
                    case 15:
                    case 16:
                    case 24:
                    case 42:
                        return E_PERMISSION;
                    case 10:
                        return E_FILE_LOCKED;
                    case 11:
                    case 12:
                        return E_NO_MEMORY;
                    case 13:
                        return E_PERMISSION;
                    case 18:
                        return E_TOO_MANY_FILES;
                    case 19:
                    case 20:
                        return E_PARAM_ERR;
                    case 22:
                        return E_NOT_FOUND;
                    case 23:
                        return E_NO_SUPPORT;
                    case 25:
                        return E_UNKNOWN_ERR;
                    case 32:
                        return E_FILE_LOCKED;
                    case 33:
                        return E_REC_LOCKED;
                }
            } else if (e instanceof AS400SecurityException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        return E_PERMISSION;
                }
            } else if (e instanceof ConnectionDroppedException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return E_INTERFACE;
                }
            } else if (e instanceof ErrorCompletingRequestException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                        return E_SYS_ERR;
                }
            } else if (e instanceof ExtendedIllegalArgumentException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return E_PARAM_ERR;
                }
            } else if (e instanceof ExtendedIllegalStateException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        return E_INTERFACE;
                }
            } else if (e instanceof IllegalObjectTypeException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return E_SYS_ERR;
                }
            } else if (e instanceof IllegalPathNameException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        return E_MISSING_FILE;
                }
            } else if (e instanceof InternalErrorException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        return E_SYS_ERR;
                }
            } else if (e instanceof ObjectAlreadyExistsException) {
                switch (returnCode) {
                    case 1:
                        return E_DUPLICATE;
                }
            } else if (e instanceof ObjectDoesNotExistException) {
                switch (returnCode) {
                    case 1:
                        return E_MISSING_FILE;
                    case 2:
                        return E_NOT_FOUND;
                }
            } else if (e instanceof ProxyException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                    case 3:
                        return E_INTERFACE;
                }
            } else if (e instanceof RequestNotSupportedException) {
                switch (returnCode) {
                    case 1:
                        return E_SYS_ERR;
                }
            } else if (e instanceof ServerStartupException) {
                switch (returnCode) {
                    case 1:
                    case 2:
                        return E_INTERFACE;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        return E_INTERFACE;
                    case 9:
                    case 11:
                        return E_PERMISSION;
                    case 10:
                        return E_PERMISSION;
                }
            }
        }
        return E_UNKNOWN_ERR;
    }

    /**
     * The format name is at most 10 characters: up to 9 from the member name, or the object name
     * when the member is missing, blank or a special value starting with '*', followed by 'R'.
     */
    private String getRecordFormatName(String fname) {
        if (isTrace()) trace("Getting record format name for filename '" + fname + "'...");

        // Parse the path into its components.
        //
        QSYSObjectPathName p = new QSYSObjectPathName(fname);
        // Get the member name and if there is none specified,
        // use the object name.
        //
        String recordFormat = p.getMemberName();
        if (isTrace()) trace("Member name='" + recordFormat + "'");
        if (recordFormat == null || recordFormat.trim().length() == 0 ||
            recordFormat.charAt(0) == '*')
        {
            recordFormat = p.getObjectName();
            if (isTrace()) trace("Using object name='" + recordFormat + "'");
        }

        // No record format name, cant do much.
        //
        if (recordFormat == null || recordFormat.trim().length() == 0) {
            if (isTrace()) trace("Could not find file, returning...");
            setErrno(E_MISSING_FILE);
            return null;
        }

        // Trim the name, it cant be longer than 9 characters.
        //
        if (recordFormat.length() > 9)
            recordFormat = recordFormat.substring(0, 9);

        // Create the format name from the member or object name
        // along with an 'R' suffix.
        //
        String format = recordFormat + "R";
        if (isTrace()) trace("Returning format='" + format + "'.");
        return format;
    }

    /**
     * Only keyArray[0] is checked; other keys never mark fields as keys. A VariableList key
     * matches any of its members by identity, not by value.
     */
    private boolean isKey(Variable currentVariable) {
        // Only one key is used to describe the master record.
        //
        int i = 0;
        {
            Variable key = keyArray[i];
            if (key instanceof VariableList) {
                Variable[] list = ((VariableList)key).getList();
                // If this is a direct key then scan through
                // the keys to see if this matches one.
                //
                for (int j = 0; j < list.length; ++j) {
                    if (currentVariable == list[j]) {
                        return true;
                    }
                }
            } else {
                if (currentVariable == keyArray[i])
                    return true;
            }
        }
        return false;
    }

    private static boolean AS400TextIsOldStyle = false;

    /**
     * Storage class picks the host type: 0 zoned, 1 and 2 float, 3 packed (BignumType only), 4
     * binary by length, e.g. a 4-byte binary maps to Bin4. Anything else, including binary over 8
     * bytes, falls back to text of the variable's length.
     */
    private AS400DataType getDataType(Variable currentVariable) {
        int type = currentVariable.getStorageClass();
        switch (type) {
            case 0:
                // Create a zoned decimal type for "displayed" numbers.
                //
                {
                    int numDigits = currentVariable.length();
                    int decimalPositions = currentVariable.getPlace();
                    return new AS400ZonedDecimal(numDigits, decimalPositions);
                }
            case 1:
                return new AS400Float4();
            case 2:
                return new AS400Float8();
            case 3:
                // Create a packed decimal type.
                //
                if (currentVariable instanceof BignumType) {
                    int numDigits = ((BignumType)currentVariable).getNumberOfDigits();
                    int decimalPositions = currentVariable.getPlace();
                    return new AS400PackedDecimal(numDigits, decimalPositions);
                }
                break;
            case 4:
                // Create a binary type sized by the variable length.
                //
                {
                    int length = currentVariable.length();
                    if (length <= 2)
                        return new AS400Bin2();
                    if (length <= 4)
                        return new AS400Bin4();
                    if (length <= 8)
                        return new AS400Bin8();
                }
                break;
        }
        try {
            if (!AS400TextIsOldStyle) {
                return new AS400Text(currentVariable.length(), as400);
            }
        } catch (Throwable t) {
            AS400TextIsOldStyle = true;
        }
        return new AS400Text(currentVariable.length());
    }

    private BigDecimal convertToBigDecimal(Variable currentVariable) {
        return BignumUtils.convertToBigDecimal(currentVariable);
    }

    /**
     * Gives the Java value that matches the type chosen by getDataType; the binary width is taken
     * from the variable length in the same way, so the two must change together.
     */
    private Object getVariableObject(Variable currentVariable) {
        int typeNumber = currentVariable.getTypeNumber();

        switch (typeNumber) {
            case 0:
                switch (currentVariable.getUsageNumber()) {
                    case 0:
                    case 35:
                        return convertToBigDecimal(currentVariable);
                    case 1:
                        return Float.valueOf(currentVariable.toFloat());
                    case 2:
                        return Double.valueOf(currentVariable.toDouble());
                    case 3:
                        {
                            int length = currentVariable.length();
                            if (length <= 2)
                                return Short.valueOf(currentVariable.toShort());
                            if (length <= 4)
                                return Integer.valueOf(currentVariable.toInt());
                            if (length <= 8)
                                return Long.valueOf(currentVariable.toLong());
                            return currentVariable.toString();
                        }
                    case 4:
                        if (currentVariable instanceof BignumType) {
                            return convertToBigDecimal(currentVariable);
                        }
                        return currentVariable.toString();
                    case 34:
                        return Short.valueOf(currentVariable.toShort());
                    default:
                        return currentVariable.toString();
                }
            default:
                return currentVariable.toString();
        }
    }
    
    private void moveBigDecimal(Variable currentVariable, BigDecimal bd) {
        Bignum bignum = BignumUtils.newBignum(bd.toString());
        currentVariable.move(bignum);
    }

    /**
     * Returns the variable length on success and -1 when the object type does not match the
     * variable, which makes a whole record read fail.
     */
    private int setVariableObject(Variable currentVariable, Object o) {
        int typeNumber = currentVariable.getTypeNumber();
        int length = currentVariable.length();

        switch (typeNumber) {
            case 0:
                switch (currentVariable.getUsageNumber()) {
                    case 0:
                    case 35:
                        if (o instanceof BigDecimal) {
                        	moveBigDecimal(currentVariable, (BigDecimal)o);
                            return length;
                        }
                        return -1;
                    case 1:
                        if (o instanceof Float) {
                            currentVariable.move(((Float)o).floatValue());
                            return length;
                        }
                        return -1;
                    case 2:
                        if (o instanceof Double) {
                            currentVariable.move(((Double)o).doubleValue());
                            return length;
                        }
                        return -1;
                    case 3:
                        if (length <= 2) {
                            if (o instanceof Short) {
                                currentVariable.move(((Short)o).shortValue());
                                return length;
                            }
                            return -1;
                        }
                        if (length <= 4) {
                            if (o instanceof Integer) {
                                currentVariable.move(((Integer)o).intValue());
                                return length;
                            }
                            return -1;
                        }
                        if (length <= 8) {
                            if (o instanceof Long) {
                                currentVariable.move(((Long)o).longValue());
                                return length;
                            }
                            return -1;
                        }
                        // Binary variables longer than 8 bytes, and non-Bignum usage 4, fall
                        // through to the String case below, matching the text type used for them
                        // on the way out.
                        break; // longer variables are moved as text
	            case 4:
                        if (currentVariable instanceof BignumType) {
                            if (o instanceof BigDecimal) {
                            	moveBigDecimal(currentVariable, (BigDecimal)o);
                                return length;
                            }
                            return -1;
                        }
                        break;
                    case 34:
                        if (o instanceof Short) {
                            currentVariable.move(((Short)o).shortValue());
                            return length;
                        }
                        return -1;
                    default:
                        break;
                }
                break;
        }
        if (o instanceof String) {
            currentVariable.move((String)o);
            return length;
        }
        return -1;
    }

    /**
     * The key is read from keyArray[0] only; a VariableList key gives one value per member, in
     * list order.
     */
    private Object[] getKeyObjects() {
        // Only one key is used to describe the master record.
        //
        Variable key = keyArray[0];
        Object[] myObjects;
        if (key instanceof VariableList) {
            Variable[] list = ((VariableList)key).getList();
            myObjects = new Object[list.length];
            for (int j = 0; j < list.length; ++j) {
                myObjects[j] = getVariableObject(list[j]);
            }
        } else {
            myObjects = new Object[1];
            myObjects[0] = getVariableObject(key);
        }
        return myObjects;
    }

    /**
     * An 8-byte binary has no field description, so a null is returned and record-format building
     * fails for any record holding one.
     */
    private FieldDescription getFieldDescription(AS400DataType dt, String name) {
        if (dt instanceof AS400Bin2) {
            return new BinaryFieldDescription((AS400Bin2)dt,
                                              name,
                                              name,
                                              dt.getByteLength());
        } else if (dt instanceof AS400Bin4) {
            return new BinaryFieldDescription((AS400Bin4)dt,
                                              name,
                                              name,
                                              dt.getByteLength());
        } else if (dt instanceof AS400Bin8) {
            // No field description for 8-byte binary values.
        } else if (dt instanceof AS400Float4) {
            return new FloatFieldDescription((AS400Float4)dt,
                                             name,
                                             name,
                                             dt.getByteLength());
        } else if (dt instanceof AS400Float8) {
            return new FloatFieldDescription((AS400Float8)dt,
                                             name,
                                             name,
                                             dt.getByteLength());
        } else if (dt instanceof AS400ZonedDecimal) {
            return new ZonedDecimalFieldDescription((AS400ZonedDecimal)dt,
                                                    name,
                                                    name);
        } else if (dt instanceof AS400PackedDecimal) {
            return new PackedDecimalFieldDescription((AS400PackedDecimal)dt,
                                                     name,
                                                     name);
        } else if (dt instanceof AS400Text) {
            return new CharacterFieldDescription((AS400Text)dt,
                                                 name,
                                                 name);
        }
        return null;
    }

    private boolean searchForKey(Variable v_the) {
        if (isKey(v_the)) return true;

        int end = v_the.getChildrenCount();
        for (int i = 1; i <= end; ++i) {
            Variable child = v_the.getChild(i);
            if (searchForKey(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the master record in order and numbers fields field_1, field_2 and so on by position.
     * Groups that hold no key field are added as one text field; groups holding a key are split so
     * the key is its own field. Returns the next number, or -1 on failure.
     */
    private int addFieldsToRecordFormat(RecordFormat recordFormat, Variable v_the, int offset) {
        if (v_the != null) {
            if (v_the.length() <= 0)
                return offset;
            boolean isKey = false;
            if (v_the.isElementary() || (isKey = isKey(v_the))) {
                String name = "field_" + (offset + 1);
                AS400DataType dt = getDataType(v_the);
                FieldDescription fd = getFieldDescription(dt, name);
                if (fd == null) {
                    if (isTrace()) trace("Could not allocate a field description for current Variable ="+ v_the.getName());
                    return -1;
                }
                recordFormat.addFieldDescription(fd);
                // Key fields are added in the order they appear in the record, which must match
                // the key order of the file.
                if (isKey) {
                    // Add the field names using the key order.
                    //
                    recordFormat.addKeyFieldDescription(fd.getFieldName());
                }
                offset++;
            } else {
                int numChildren = v_the.getChildrenCount();
                for (int i = 1; i <= numChildren; ++i) {
                    Variable childVariable = v_the.getChild(i);
                    if (childVariable.length() <= 0) continue;
                    if (!childVariable.isElementary()) {

                        // The child is a group variable.  If it contains a key,
                        // check all of its children; otherwise add it all in
                        // one piece.
                        //
                        if (searchForKey(childVariable)) {
                            int temp = addFieldsToRecordFormat(recordFormat, childVariable, offset);
                            if (temp < 0) return temp;
                            offset = temp;
                        } else {
                            String name = "field_" + (offset+1);
                            AS400DataType dt = getDataType(childVariable);
                            FieldDescription fd = getFieldDescription(dt, name);
                            if (fd == null) {
                                if (isTrace()) trace("Could not allocate a field description for current Variable ="+ childVariable.getName());
                                return -1;
                            }
                            recordFormat.addFieldDescription(fd);
                            offset++;
                        }
                    } else {
                        int temp = addFieldsToRecordFormat(recordFormat, childVariable, offset);
                        if (temp < 0) return temp;
                        offset = temp;
                    }
                }
            }
        }
        return offset;
    }

    private boolean addFieldsToRecordFormat(RecordFormat recordFormat) {
        if (addFieldsToRecordFormat(recordFormat, masterRecord, 0) < 0) {
            if (isTrace()) trace("Error: Could not create field descriptions for file using file descriptor variables.");
            return false;
        }
        return true;
    }

    private boolean variableMatchesFieldDescription(FieldDescription fd, Variable v1) {
        AS400DataType dt = fd.getDataType();

        int type = v1.getTypeNumber();
        switch (type) {
            case 0:
                switch (v1.getUsageNumber()) {
                    case 0:
                    case 35:
                        return dt instanceof AS400ZonedDecimal;
                    case 1:
                        return dt instanceof AS400Float4;
                    case 2:
                        return dt instanceof AS400Float8;
                    case 3:
                        {
                            int length = v1.length();
                            if (length <= 2)
                                return dt instanceof AS400Bin2;
                            if (length <= 4)
                                return dt instanceof AS400Bin4;
                            if (length <= 8)
                                return dt instanceof AS400Bin8;
                            return dt instanceof AS400Text && dt.getByteLength() == v1.length();
                        }
                    case 4:
                        if (v1 instanceof BignumType) {
                            return dt instanceof AS400PackedDecimal;
                        }
                        return dt instanceof AS400Text && dt.getByteLength() == v1.length();
                   case 34:
                        return dt instanceof AS400Bin2;
                }
                break;
        }
        return dt instanceof AS400Text && dt.getByteLength() == v1.length();
    }

    /*
     * Match up the file descriptor with the actual variables found in
     * the FD and one or more 01-level descriptors.
     */  
    private int initFileDesc(FieldDescription[] fd, Variable v_the, Vector<Variable> v, int offset) {
        if (v_the != null) {
            if (v_the.length() <= 0)
                return offset;
            if (v_the.isElementary() || isKey(v_the)) {
                if (!(offset < fd.length && variableMatchesFieldDescription(fd[offset], v_the))) {
                    // The file description does not match the Variable.
                    //
                    if (isTrace())
                    {
                        trace("Current variable='" + v_the.getName() +
                              "' != fieldDesc["+offset+"]='" +
                              (offset < fd.length ? fd[offset].getDDSName() : null) + "'");
                    }
                    return -1;
                }
                v.addElement(v_the);
                offset++;
            } else {
                int numChildren = v_the.getChildrenCount();
                for (int i = 1; i <= numChildren; ++i) {
                    Variable childVariable = v_the.getChild(i);
                    if (childVariable.length() <= 0) continue;
                    if (!childVariable.isElementary()) {

                        // The child is a group variable.  If it contains a key,
                        // check all of its children; otherwise match it all in
                        // one piece.
                        //
                        if (searchForKey(childVariable)) {
                            int temp = initFileDesc(fd, childVariable, v, offset);
                            if (temp < 0) return temp;
                            offset = temp;
                        } else {
                            if (!(offset < fd.length && variableMatchesFieldDescription(fd[offset], childVariable))) {
                                // The file description does not match the Variable.
                                //
                                if (isTrace())
                                {
                                    trace("Current variable='" + childVariable.getName() +
                                          "' != fieldDesc["+offset+"]='" +
                                          (offset < fd.length ? fd[offset].getDDSName() : null) + "'");
                                }
                                return -1;
                            }
                            v.addElement(childVariable);
                            offset++;
                        }
                    } else {
                        int temp = initFileDesc(fd, childVariable, v, offset);
                        if (temp < 0) return temp;
                        offset = temp;
                    }
                }
            }
        }
        return offset;
    }

    private boolean initFileDesc(FieldDescription[] fd) {
        if (isTrace()) trace("Initializing file descriptor...");
        Vector<Variable> v = new Vector<Variable>();
        // A mismatch is only traced; the variables matched so far are still kept, so a partly
        // matched record is used if at least one field matched.
        if (initFileDesc(fd, masterRecord, v, 0) < 0) {
            if (isTrace()) trace("Error: Could not match file descriptor with file's field descriptions.");
        }

        // Save the vector using an array of variables.
        //
        int size = v.size();
        if (size == 0) {
            if (isTrace()) trace("Error: No elements in file descriptor.");
            return false;
        }
        // fileDesc is built once and kept until i_exit; a file with a different layout opened
        // later on the same instance reuses it.
        fileDesc = new Variable[size];
        v.copyInto(fileDesc);
        if (isTrace()) trace("Successful.");
        return true;
    }

    private Variable getVariableWithOffset(int offset) {
        // Use a index for an offset value for a Variable from
        // the root record.
        //
        return fileDesc[offset];
    }

    private int setVariableObject(int offset, Object o) {
        Variable v = getVariableWithOffset(offset);
        if (v == null) return -1;
        return setVariableObject(v, o);
    }

    private com.ibm.as400.access.Record getRecordFromBytes(KeyedFile file, byte[] record, int offset, int len, int size) {
        RecordFormat recordFormat = file.getRecordFormat();

        // Create a new blank record.
        //
        com.ibm.as400.access.Record r = recordFormat.getNewRecord();

        // Create the descriptors for the fields in the record.
        //
        FieldDescription[] fieldDescArray = recordFormat.getFieldDescriptions();

        // Fill out the new record with values from the variables.
        //
        int descLen = 0;
        if (fieldDescArray != null) {
            descLen = fieldDescArray.length;

            // If there was no file descriptor then create one
            // so that the record can move values in appropriately
            // using the order of the fields in the record description.
            // The masterRecord variable contains a flattened vector
            // of variables for the fields in the master record.
            //
            if (fileDesc == null) {
                if (!initFileDesc(fieldDescArray)) {
                    return null;
                }
            }
            // Assumes fileDesc has at least descLen entries; fewer entries from a partial match
            // end in an exception caught by the caller.
            for (int i = 0; i < descLen; ++i) {
                // Get the object reference for the Variable in this element.
                //
                Object o = getVariableObject(fileDesc[i]);
                if (o == null) return null;
                // Fill out the record using the field description for
                // this element, name/type etc. and using the Java object
                // that contains the data.
                //
                r.setField(i, o);
            }
        }
        return r;
    }

    private int setBytesUsingRecord(com.ibm.as400.access.Record r, byte[] record, int offset, int len) {
        Object[] fieldValue = null;
        try {
            fieldValue = r.getFields();
        } catch (Exception e) {
            if (isTrace()) {
                trace("Error setting bytes, e="+e);
            }
            return -1;
        }

        RecordFormat recordFormat = r.getRecordFormat();
        FieldDescription[] fieldDescArray = recordFormat.getFieldDescriptions();

        // If there was no file descriptor then create one
        // so that the record can move values out appropriately.
        // The masterRecord variable contains a flattened vector
        // of variables for the fields in the master record.
        //
        if (fileDesc == null) {
            if (!initFileDesc(fieldDescArray)) return -1;
        }
        int idx = 0;
        if (fieldDescArray != null) {
            // Copy the fields from the Object array into the bytes
            // using the Variables in the master record.
            //
            for (int i = 0; i < fieldDescArray.length; ++i) {
                int len2 = 0;
                if ((len2=setVariableObject(i, fieldValue[i])) < 0) {
                    if (isTrace()) {
                        trace("Error setting variable object, fieldValue["+i+"]="+fieldValue[i]);
                    }
                    return -1;
                }
                idx += len2;
            }
        }

        // The copy is capped at the master record length; the bytes are taken from the master
        // record's memory, which setVariableObject has just filled field by field.
        int length = idx;
        if (masterRecord.length() < length) {
            length = masterRecord.length();
        }

        // Only move the record using the size of the Variable and not
        // the size of the length parameter, which is the max record length.
        //
        masterRecord.getMemory().copy(masterRecord.getAddress(), record, offset, length);
        return length;
    }

    /**
     * Starts commitment control for the file.
     * The pending work is ended by <tt>i_commit</tt> or <tt>i_rollback</tt>.
     * @param rf Reference to I-File.
     * @see #i_commit(IFilePtr,int)
     * @see #i_rollback(IFilePtr,int)
     */
    public int i_begin(IFilePtr rf) {
        returnCode = 0;
        setErrno(0);
        try {
            KeyedFile file = rf.getKeyedFile();
            // i_open opened the file with level 4, COMMIT_LOCK_LEVEL_DEFAULT, which takes the lock
            // level started here; 4 itself is not a valid level to start.
            file.startCommitmentControl(AS400File.COMMIT_LOCK_LEVEL_CHANGE);
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_begin failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    /**
     * Closes a file.
     * @param rf Reference to I-File.
     * @see #i_open(String,int,String)
     */
    public int i_close(IFilePtr rf) {
        if (rf == null) {
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);
        try {
            KeyedFile file = rf.getKeyedFile();
            file.close();
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_close failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    /**
     * Commits the pending work on a file and ends commitment control.
     * @param rf Reference to I-File.
     * @see #i_begin(IFilePtr)
     * @see #i_rollback(IFilePtr,int)
     */
    public int i_commit(IFilePtr rf, int context) {
        /* The context is ignored. */
        returnCode = 0;
        setErrno(0);
        try {
            KeyedFile file = rf.getKeyedFile();
            file.commit();
            // Commitment control ends after each commit or rollback, so i_begin must be called
            // again before the next transaction.
            file.endCommitmentControl();
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_commit failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    /**
     * Deletes the record with the current key value.
     * @param rf Reference to I-File.
     * @see #i_read(IFilePtr,byte[],int)
     */
    public int i_delete(IFilePtr rf) {
        if (rf == null) {
            if (isTrace()) {
                trace("Unable to delete record, file pointer does not exist");
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);
        Object[] key = getKeyObjects();

        KeyedFile file = null;
        try {
            file = rf.getKeyedFile();
            // Deletes by the key currently held in the key variables, not by the record last read.
            file.deleteRecord(key);
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_delete failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    /**
     * Performs termination actions for the object.
     */
    public int i_exit() {
        // Ends only the record-access session and drops the record layout, so i_init must run
        // again before further file work.
        returnCode = 0;
        AS400ConnectSendEnd(AS400.RECORDACCESS);

        // These may contain values, release them.
        //
        masterRecord = null;
        keyArray = null;
        fileDesc = null;
        return 1;
    }

    /**
     * Returns information about the file associated with a reference.
     * @param rf Reference to I-File.
     * @param mode Selects the information to return:
     * <ul>
     *    <li><code>-1</code> - the logical parameters.
     *    <li><code>-2</code> - the blocking factor.
     *    <li><code>-3</code> - the comment.
     *    <li><code>-6</code> - the number of explicit locks.
     * </ul>
     * @param result Receives the requested information.
     */
    public int i_info(IFilePtr rf, int mode, StringBuilder result) {
        if (result == null || rf == null) {
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);
        try {
            KeyedFile file = rf.getKeyedFile();
            switch (mode) {
                // Only the number of explicit locks is reported; when no lock list comes back
                // nothing is appended, yet 1 is returned.
                case -6:
                    try {
                        int[] locks = file.getExplicitLocks();

                        if (locks != null) {
                            result.append("" + locks.length);
                        }
                        return 1;
                    } catch (Exception e) {
                        setErrno(E_SYS_ERR);
                        return 0;
                    }
                case -5:
                case -4:
                    setErrno(E_NO_SUPPORT);
                    return 0;
                case -3:
                    {
                        result.append(comment);
                        return 1;
                    }
                case -2:
                    {
                        // Only the blocking factor is real; the four trailing zeros fill a fixed
                        // five-value layout.
                        result.append(file.getBlockingFactor() + ", 0, 0, 0, 0");
                        return 1;
                    }
                case -1:
                    {
                        result.append(logical_params);
                        return 1;
                    }
                default:
                    setErrno(E_NO_SUPPORT);
                    break;
            }
        } catch (Exception e) {
            setErrno(e);
            return 0;
        }
        return 0;
    }

    /**
     * Initializes the I-File object for a file.
     * @param masterRecord The record description of the file.
     * @param keyArray The key descriptions of the master record.
     * @param keyLength Length of key corresponding to the <code>keyArray</code> element.
     * @param keyDuplicates Flag to indicate duplicates are permissible for a given key value.
     * @param numKeys Number of keys for a given file.
     */
    public int i_init(Variable master_record, Variable[] keyArray, int[] keyLength, boolean[] keyDuplicates, int numKeys)
    {
        returnCode = 0;

        this.masterRecord = master_record;
        numberOfKeys = numKeys;
        this.keyArray = keyArray;

        return (returnCode == 0 ? 1 : 0);
    }

    /**
     * Creates a file of one record type only.
     * <p>
     * The comment and the logical parameters are retained for use by subsequent
     * <tt>i_info</tt> calls.
     * @param filename Remote filename in this format:  <code>[hostname:]filename</code>.
     * @param comment Initial string description with no fixed meaning.
     * @param physical_params Physical file parameters.
     * @param logical_params Comma-separated list beginning with the maximum and
     *                       minimum record sizes.
     * @param keylens Key description.
     * @param transTable Specification of collating sequence used.
     */
    public int i_make(String filename,
                      String comment,
                      String physical_params,
                      String logical_params,
                      String keylens,
                      String transTable)
    {
        // Validates before any connection work; a null or blank filename, or null keylens, fails
        // with E_PARAM_ERR and returns 0 without touching the host or the saved comment and
        // logical parameters.
        if (filename == null || filename.trim().length() == 0 || keylens == null) {
            if (isTrace()) {
                trace("i_make failed on invalid parameter, "+
                      "filename='" + filename + "', "+
                      "keys='" + keylens + "'");
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        if (isTrace()) {
            trace("i_make:  "+
                  "filename='" + filename + "', "+
                  "comment='" + comment + "', "+
                  "physical_params='" + physical_params + "', "+
                  "logical_params='" + logical_params + "', "+
                  "keys='" + keylens + "', "+
                  "transTable='" + transTable + "'");
        }
        setErrno(0);
        String[] result = getHostnameAndFilenameFromString(filename);
        if (result == null) {
            if (isTrace()) trace("i_make failed, could not obtain hostname and filename separation");
            setErrno(E_PARAM_ERR);
            return 0;
        }
        String hostname = result[0];
        filename = result[1];

        // The host parsed from the filename is used only when no record-access connection exists
        // yet; once connected, later filenames naming another host still go to the current
        // connection.
        if (!isConnected(AS400.RECORDACCESS) && !initSocketConnection(hostname)) return 0;

        this.comment = comment;
        this.logical_params = logical_params;

        // Sets the maximum and minimum record sizes from the leading comma-separated numbers, e.g.
        // "120, 80, x" gives maximum 120 and minimum 80. A number without a trailing comma is not
        // parsed, so "120" alone leaves both sizes unchanged.
        parseLogicalParams(logical_params);

        try {
            KeyedFile file = new KeyedFile(as400, filename);
            RecordFormat recordFormat = null;
            boolean unique = true;
            String format = null;
            String text = null;

            // Fill out the record format.
            //
            format = getRecordFormatName(filename);
            if (format == null) return 0; // Had an error, bail.

            recordFormat = new RecordFormat(format);
            try {
                // The record format is built from the master record passed to i_init, so i_init
                // must run before i_make.
                if (!addFieldsToRecordFormat(recordFormat)) {
                    if (isTrace()) trace("i_make failed, could not create a match from file descriptor to file's field descriptions");
                    setErrno(E_MISMATCH);
                    return 0;
                }
            } catch (Exception e) {
                if (isTrace()) {
                    trace("i_make failed, e="+e);
                }
                setErrno(e);
                return 0;
            }

            // Only the parameter is cleared here; the field saved above keeps the caller's comment
            // for i_info mode -3.
            comment = null;
            text = "Elastic COBOL Generated";
            try {
                file.create(recordFormat,
                            text,
                            null,
                            null,
                            null,
                            null,
                            unique,
                            null,
                            null);
                // The file was created ok.
                //
                return 1;
            } catch (AS400Exception _e) {}

            // The creation failed; delete the existing file and
            // create it again.
            //
            file.delete();
            file.create(recordFormat,
                        text,
                        null,
                        null,
                        null,
                        null,
                        unique,
                        null,
                        null);
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_make failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    /**
     * Performs a read operation on the next sequential record in the file associated
     * with the reference.
     * @param rf Reference to I-File.
     * @param record Area used to receive the next record in the file.
     */
    public int i_next(IFilePtr rf, byte[] record) {
        return i_next(rf, record, 0, record.length);
    }

    /**
     * Performs a read operation on the next sequential record in the file associated
     * with the reference.
     * @param rf Reference to I-File.
     * @param record Area used to receive the next record in the file.
     * @param offset Byte offset in <code>record</code> where the record is placed.
     * @param len Length of the record area.
     */
    public int i_next(IFilePtr rf, byte[] record, int offset, int len) {
        if (rf == null || record == null) {
            if (isTrace()) {
                trace("i_next failed, file pointer or record bytes is null.  File pointer=" + rf);
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);

        KeyedFile file = null;

        try {
            file = rf.getKeyedFile();
            com.ibm.as400.access.Record r = file.readNext();
            if (r == null) {
                if (isTrace()) {
                    trace("i_next could not read next record");
                }
                setErrno(E_NOT_FOUND);
                return 0;
            }
            int length = -1;
            if ((length = setBytesUsingRecord(r, record, offset, len)) >= 0)
                return length;
            if (isTrace()) {
                trace("i_next failed, could not set bytes using record");
            }
            setErrno(E_UNKNOWN_ERR);
            return 0;
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_next failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
    }

    /**
     * Mode bits above the I/O mode are not masked off, so any lock flag combined with Finput,
     * Foutput or Fextend falls to the default and opens the file for input/output.
     */
    private int convertOpenMode(int mode) {
        switch (mode) {
            case Finput:
                mode = 0;
                break;
            case Foutput:
            case Fextend:
                mode = 2;
                break;
            default:
                mode = 1;
                break;
        }
        return mode;
    }

    private boolean setFileLocking(AS400File file, int mode) {
        try {
            // Fmass_update (1536) contains both Fread_lock (256) and Fwrite_lock (512) bits, so it
            // must be tested first; testing read-lock first would give lock 1 for a mass update.
            if ((mode & Fmass_update) != 0)
                file.lock(5);
            else if ((mode & Fread_lock) != 0)
                file.lock(1);
            else if ((mode & Fwrite_lock) != 0)
                file.lock(5);
        } catch (Exception e) {
            setErrno(e);
            return false;
        }
        return true;
    }

    /**
     * Opens a file.
     * @param filename Name of the file to be opened, optionally preceded by
     *                 a hostname and a colon.
     * @param mode The mode in which the file is to be opened:
     * <table border width="60%">
     *    <tr><td>{@link #Finput}<td>File opened for reading.
     *    <tr><td>{@link #Foutput}<td>File opened for writing.
     *    <tr><td>{@link #Fio}<td>File opened for reading/writing.
     * </table>
     * If <code>Fextend</code> is used, the file is positioned after the last record.
     * <p>The following lock values may be used in <code>OR</code> with the I/O mode to indicate the
     * type of lock to be performed on the file:
     * <table border width="60%">
     *    <tr><td>{@link #Fread_lock}
     *    <tr><td>{@link #Fwrite_lock}
     *    <tr><td>{@link #Fmass_update}
     * </table>
     * @param args Logical parameters, retained for <tt>i_info</tt>.
     */
    public IFilePtr i_open(String filename, int mode, String args) {
        if (filename == null) {
            if (isTrace()) {
                trace("i_open failed, filename is null");
            }
            setErrno(E_PARAM_ERR);
            return null;
        }
        returnCode = 0;
        setErrno(0);

        if (isTrace()) {
            trace("i_open:  "+
                  "filename='" + filename + "', "+
                  "mode='" + mode + "', "+
                  "logical_params='" + args + "'");
        }

        String[] result = getHostnameAndFilenameFromString(filename);
        if (result == null) {
            if (isTrace()) trace("i_open failed, unable to obtain hostname and filename separation");
            setErrno(E_PARAM_ERR);
            return null;
        }
        String hostname = result[0];
        filename = result[1];

        if (!isConnected(AS400.RECORDACCESS) && !initSocketConnection(hostname)) return null;

        KeyedFile file = null;

        try {
            file = new KeyedFile(as400, filename);

            // Connect the description of the data in the file
            // to the KeyedFile instance.
            //
            AS400FileRecordDescription rd =
                new AS400FileRecordDescription(as400, filename);

            // Retrieve the record description of the file.
            //
            RecordFormat[] formats = rd.retrieveRecordFormat();
            // Only the first record format of the file is used; files with several formats are
            // read and written through that one.
            file.setRecordFormat(formats[0]);

            // Convert the specified open mode to the AS/400 open type.
            //
            int as400Mode = convertOpenMode(mode);

            // Set the locking mode to the kind indicated by the mode value.
            //
            if (!setFileLocking(file, mode)) return null;

            // Open it with commitment control so that we can do
            // transaction operations over the file (i_begin, i_commit, i_rollback).
            //
            file.open(as400Mode, 1, 4);
            this.logical_params = args;

            // Only an exact Fextend mode positions after the last record; Fextend combined with
            // lock bits takes the standard path and starts before the first record.
            if (mode == Fextend) {
                try {
                    file.positionCursorAfterLast(); // Not sure if this is needed...
                } catch (Throwable t) {
                    // Just let the file stay where it is.
                    //
                }
            } else { // Standard open...
                try {
                    file.positionCursorBeforeFirst(); // Not sure if this is needed...
                } catch (Throwable t) {
                    // Just let the file stay where it is.
                    //
                }
            }
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_open failed, e="+e);
            }
            if (e instanceof AS400Exception) {
                AS400Message msg = ((AS400Exception)e).getAS400Message();
                // CPF3012 is mapped to E_MISSING_FILE directly instead of going through the
                // generic exception mapping, which would not produce it for an AS400Exception.
                if ("CPF3012".equalsIgnoreCase(msg.getID())) { // File not found
                    setErrno(E_MISSING_FILE);
                    return null;
                }
            }
            setErrno(e);
            return null;
        }

        return new IFilePtr(file);
    }

    /**
     * Perform a read operation on the previous sequential record in the file associated
     * with the reference.
     * @param rf Reference to I-File.
     * @param record Area used to receive the previous record in the file.
     */
    public int i_previous(IFilePtr rf, byte[] record) {
        return i_previous(rf, record, 0, record.length);
    }

    /**
     * Perform a read operation on the previous sequential record in the file associated
     * with the reference.
     * @param rf Reference to I-File.
     * @param record Area used to receive the previous record in the file.
     * @param offset Byte offset in <code>record</code> where the record is placed.
     * @param len Length of the record area.
     */
    public int i_previous(IFilePtr rf, byte[] record, int offset, int len) {
        if (rf == null || record == null) {
            if (isTrace()) {
                trace("i_previous failed, file pointer or record bytes is null.  File pointer=" + rf);
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);

        KeyedFile file = null;

        try {
            file = rf.getKeyedFile();
            com.ibm.as400.access.Record r = file.readPrevious();
            if (r == null) {
                if (isTrace()) {
                    trace("i_previous could not read previous record");
                }
                setErrno(E_NOT_FOUND);
                return 0;
            }
            int length = -1;
            if ((length = setBytesUsingRecord(r, record, offset, len)) >= 0)
                return length;
            if (isTrace()) {
                trace("i_previous failed, could not set bytes using record");
            }
            setErrno(E_UNKNOWN_ERR);
            return 0;
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_previous failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
    }

    /**
     * Reads the record with the current key value.
     * @param rf Reference to I-File.
     * @param record Area used to receive the record in the file.
     * @param keyno Key number.
     */
    public int i_read(IFilePtr rf, byte[] record, int keyno) {
        return i_read(rf, record, 0, record.length, keyno);
    }

    /**
     * Reads the record with the current key value.
     * @param rf Reference to I-File.
     * @param record Area used to receive the record in the file.
     * @param offset Byte offset in <code>record</code> where the record is placed.
     * @param len Length of the record area.
     * @param keyno Key number.
     */
    public int i_read(IFilePtr rf, byte[] record, int offset, int len, int keyno) {
        if (rf == null || record == null) {
            if (isTrace()) {
                trace("i_read failed, file pointer or record bytes is null.  File pointer=" + rf);
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);

        // Get the object references for the key.
        //
        Object[] key = getKeyObjects();

        KeyedFile file = null;
        try {
            file = rf.getKeyedFile();
            com.ibm.as400.access.Record r = file.read(key);
            if (r == null) {
                if (isTrace()) {
                    trace("i_read could not read record using key");
                    if (key != null) {
                        int keylen = key.length;
                        for (int i = 0; i < keylen; ++i) {
                            trace("key["+i+"]='" + key[i] + "'");
                        }
                    }
                }
                setErrno(E_NOT_FOUND);
                return 0;
            }
            int length = -1;
            if ((length = setBytesUsingRecord(r, record, offset, len)) >= 0)
                return length;
            if (isTrace()) {
                trace("i_read failed, could not set bytes using record");
            }
            setErrno(E_UNKNOWN_ERR);
            return 0;

        } catch (Exception e) {
            if (isTrace()) {
                trace("i_read failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
    }

    /**
     * Recovers data from the file associated with the reference.
     */
    public int i_recover() {
        // Not supported.
        //
        setErrno(E_NO_SUPPORT);
        return 0;
    }

    /**
     * Deletes a file.
     * @param filename Name of the file to be deleted.
     */
    public int i_remove(String filename) {
        if (filename == null) {
            if (isTrace()) {
                trace("i_remove failed, filename is null");
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;

        String[] result = getHostnameAndFilenameFromString(filename);
        if (result == null) {
            if (isTrace()) trace("i_remove failed, could not obtain filename and hostname separation");
            setErrno(E_PARAM_ERR);
            return 0;
        }

        String hostname = result[0];
        filename = result[1];

        if (!isConnected(AS400.RECORDACCESS) && !initSocketConnection(hostname)) return 0;

        try {
            KeyedFile file = new KeyedFile(as400, filename);
            file.delete();
            return 1;
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_remove failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
    }

    /**
     * Renames a file.
     * @param fromname Name of the file to be renamed.
     * @param toname New name of the file.
     */
    public int i_rename(String fromname, String toname) {
        if (isTrace()) {
            trace("No support for i_rename");
        }
        setErrno(E_NO_SUPPORT);
        return 0;
    }

    /**
     * Modifies the record with the current key value.
     * @param rf Reference to I-File.
     * @param record Area containing the record to write.
     * @param size Record size.
     * @see #i_write(IFilePtr,byte[],int)
     */
    public int i_rewrite(IFilePtr rf, byte[] record, int size) {
        if (rf == null || record == null) {
            setErrno(E_PARAM_ERR);
            return 0;
        }
        return i_rewrite(rf, record, 0, record.length, size);
    }

    /**
     * Modifies the record with the current key value.
     * @param rf Reference to I-File.
     * @param record Area containing the record to write.
     * @param offset Byte offset of the record in <code>record</code>.
     * @param len Length of the record area.
     * @param size Record size.
     * @see #i_write(IFilePtr,byte[],int,int,int)
     */
    public int i_rewrite(IFilePtr rf, byte[] record, int offset, int len, int size) {
        if (rf == null || record == null) {
            if (isTrace()) {
                trace("i_rewrite failed, file pointer or record bytes is null.  File pointer=" + rf);
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);

        KeyedFile file = null;

        // Get the object references for the key.
        //
        Object[] key = getKeyObjects();
        try {
            file = rf.getKeyedFile();
            com.ibm.as400.access.Record r = getRecordFromBytes(file, record, offset, len, size);
            if (r == null) {
                if (isTrace()) {
                    trace("i_rewrite failed, could not get record from bytes");
                }
                setErrno(E_UNKNOWN_ERR);
                return 0;
            }

            // Write the record to the file.
            //
            file.update(key, r);
            return 1;
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_rewrite failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
    }

    /**
     * Rolls back the pending work on a file and ends commitment control.
     * @param rf Reference to I-File.
     * @see #i_begin(IFilePtr)
     * @see #i_commit(IFilePtr,int)
     */
    public int i_rollback(IFilePtr rf, int context) {
        /* The context is ignored. */
        returnCode = 0;
        setErrno(0);
        try {
            KeyedFile file = rf.getKeyedFile();
            file.rollback();
            file.endCommitmentControl();
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_rollback failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    private int convertStartMode(int mode) {
        switch (mode) {
            case F_EQUALS:
                return 0;
            case F_NOT_LESS:
                return 2;
            case F_GREATER:
                return 1;
            case F_LESS:
                return 3;
            case F_NOT_GREATER:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Positions the file at the record with the current key value.
     * @param rf Reference to I-File.
     * @param record Record area.
     * @param keynum Key number.
     * @param keysize Key size.
     * @param mode One of {@link #F_EQUALS}, {@link #F_NOT_LESS}, {@link #F_GREATER},
     *             {@link #F_LESS} or {@link #F_NOT_GREATER}.
     */
    public int i_start(IFilePtr rf, byte[] record, int keynum, int keysize, int mode) {
        if (rf == null || record == null) {
        	setErrno(E_PARAM_ERR);
            return 0;
        }
        return i_start(rf, record, 0, record.length, keynum, keysize, mode);
    }

    /**
     * Positions the file at the record with the current key value.
     * @param rf Reference to I-File.
     * @param record Record area.
     * @param offset Byte offset of the record in <code>record</code>.
     * @param len Length of the record area.
     * @param keyno Key number.
     * @param keylen Key size.
     * @param mode One of {@link #F_EQUALS}, {@link #F_NOT_LESS}, {@link #F_GREATER},
     *             {@link #F_LESS} or {@link #F_NOT_GREATER}.
     */
    public int i_start(IFilePtr rf,
                       byte[] record,
                       int offset,
                       int len,
                       int keyno,
                       int keylen,
                       int mode)
    {
        if (rf == null || record == null) {
            if (isTrace()) {
                trace("i_start failed, file pointer or record bytes is null.  File pointer=" + rf);
            }
        	setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);

        Object[] key = getKeyObjects();
        try {
            KeyedFile file = rf.getKeyedFile();
            int startMode = convertStartMode(mode);
            file.positionCursor(key, startMode);
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_start failed, e="+e);
            }
            setErrno(e);
            return 0;
        }
        return 1;
    }

    public void i_sync(int all_files) {
        if (isTrace()) {
            trace("No support for i_sync");
        }
        setErrno(E_NO_SUPPORT);
    }

    public int i_unlock(IFilePtr rf) {
        if (isTrace()) {
            trace("No support for i_unlock");
        }
        setErrno(E_NO_SUPPORT);
        return 0;
    }

    /**
     * Gets version information about this I-File implementation.
     * @param filename Receives the name of the implementation.
     * @param file_version Receives the version of the software.
     * @param int_version  Receives the version of the interface.
     * @param system_num The system number (ignored).
     */
    public int i_version(StringBuilder filename,
                         StringBuilder file_version,
                         StringBuilder int_version,
                         int system_num)
    {
        returnCode = 0;
        try {
        	filename.setLength(0);
        	filename.append("AS400Connect client");
        	file_version.setLength(0);
        	file_version.append("1.0.0");
        	int_version.setLength(0);
        	int_version.append("1");
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Creates a new record in the file associated with the reference.
     * @param rf Reference to I-File.
     * @param record Area containing the record to write.
     * @param size Record size.
     * @see #i_rewrite(IFilePtr,byte[],int)
     */
    public int i_write(IFilePtr rf, byte[] record, int size) {
        if (rf == null || record == null) {
            setErrno(E_PARAM_ERR);
            return 0;
        }
        return i_write(rf, record, 0, record.length, size);
    }

    /**
     * Creates a new record in the file associated with the reference.
     * @param rf Reference to I-File.
     * @param record Area containing the record to write.
     * @param offset Byte offset of the record in <code>record</code>.
     * @param len Length of the record area.
     * @param size Record size.
     * @see #i_rewrite(IFilePtr,byte[],int,int,int)
     */
    public int i_write(IFilePtr rf, byte[] record, int offset, int len, int size) {
        if (rf == null || record == null) {
            if (isTrace()) {
                trace("i_write failed, file pointer or record bytes is null.  File pointer=" + rf);
            }
            setErrno(E_PARAM_ERR);
            return 0;
        }
        returnCode = 0;
        setErrno(0);

        KeyedFile file = null;

        try {
            file = rf.getKeyedFile();
            com.ibm.as400.access.Record r = getRecordFromBytes(file, record, offset, len, size);
            if (r == null) {
                if (isTrace()) {
                    trace("i_write failed, could not get record from bytes");
                }
                setErrno(E_UNKNOWN_ERR);
                return 0;
            }

            // Write the record to the file.
            //
            file.write(r);
            return 1;
        } catch (Exception e) {
            if (isTrace()) {
                trace("i_write failed, e="+e);
            }
            // A return code of 1 from ErrorCompletingRequestException on write is taken as a
            // duplicate key and reported as E_DUPLICATE instead of the generic E_SYS_ERR.
            if (e instanceof ErrorCompletingRequestException) {
                int rc = ((ErrorCompletingRequestException)e).getReturnCode();
                if (rc == 1) {
                    setErrno(E_DUPLICATE);
                    return 0;
                }
            }
            setErrno(e);
            return 0;
        }
    }

    /** 
     * I-File pointer container.
     */
    public class IFilePtr {
        private KeyedFile file = null;

        public IFilePtr(KeyedFile file) {
            this.file = file;
        }

        public KeyedFile getKeyedFile() {
            return file;
        }
    }

    // Connections by host or call name.
    //
    private static Hashtable<String, AS400Connect> connections = new Hashtable<String, AS400Connect>();

    /**
     * Removes an existing connection.
     * @param name The name of the connection to remove.
     */
    public static void removeAS400Connection(String name) {
        connections.remove(name);
    }

    /**
     * Removes all existing connections.
     */
    public static void removeAllAS400Connections() {
        connections.clear();
    }

    /**
     * Gets a connection.
     */
    public static AS400Connect getAS400Connection(Context ctxt, String name) {
        if (name == null || name.trim().length() == 0) {
	    name = RuntimeEnvironment.getGlobalParameter(AS400Connect.KEY_SERVER_ADDRESS);
	    if (name == null) {
		name = "localhost";
	    }
	}

        try {
            AS400Connect con = null;
            try {
                con = connections.get(name);
            } catch (Exception e) {}
            if (con != null)
                return con;
            con = new AS400Connect(ctxt, name);
            connections.put(name, con);
            return con;
        } catch (Exception e) {
            return null;
        }
    }


    /*
     * Name of the current call.
     */
    private String currentCallName = null;
    /**
     * Sets the name of the current call.
     * @param name The name of the current call.
     */
    public void setCurrentCallName(String name) {
        currentCallName = name;
    }
    /**
     * Returns the name of the current call.
     */
    public String getCurrentCallName() {
        return currentCallName;
    }

    /*
     * Names of the active calls.
     */
    private Vector<String> callNames = null;
    /**
     * Returns <tt>true</tt> if a call name exists.
     */
    public boolean getCallNameExists(String name) {
        if (name == null || callNames == null) return false;
        return callNames.contains(name);
    }
    /**
     * Adds a call name.
     */
    public boolean addCallName(String name) {
        if (callNames == null) {
            callNames = new Vector<String>();
            callNames.addElement(name);
            return true;
        } else if (!callNames.contains(name)) {
            callNames.addElement(name);
            return true;
        }
        return false;
    }
    /**
     * Removes a call name.
     */
    public boolean removeCallName(String name) {
        if (callNames == null) return false;
        if (currentCallName != null && currentCallName.equals(name)) currentCallName = null;
        boolean result = callNames.removeElement(name);

        // While we are here, take this opportunity to remove the
        // AS400Connect container from the connections bucket.
        //
        removeAS400Connection(name);

        if (callNames == null || callNames.size() == 0) {
            // No more calls pending completion, end the session with the host.
            //
            if (isConnected(AS400.COMMAND)) AS400ConnectSendEnd(AS400.COMMAND);
        }

        return result;
    }
    /**
     * Removes all call names.
     */
    public void removeAllCallNames() {
        // Always removes the first element; removeCallName shrinks the list each time, so the loop
        // ends.
        while (callNames != null && callNames.size() > 0) {
            removeCallName(callNames.elementAt(0));
        }
    }
    /**
     * Removes the current call name.
     */
    public void removeCurrentCallName() {
        if (callNames != null) removeCallName(currentCallName);
    }
    private int lastReturnCode = 0;
    /**
     * Returns the last call error, or
     * <code>0</code> for a successful call operation.
     */
    public int getLastCallError() {
        return lastReturnCode;
    }
    private void setLastCallError(int val) {
        lastReturnCode = val;
    }

    /**
     * Returns 0 whenever a name is given; the call name is dropped only when close-after-cancel is
     * set.
     */
    private int AS400ConnectCancel(String callButLast) {
        if (callButLast == null || callButLast.length() == 0) return -1;

        // Drop the current call if configured to close after a cancel.
        //
        if (getCloseAfterCancel()) {
            removeCurrentCallName();
        }
        return 0;
    }

    private int inner_cancel(String callButLast) {
        if (callButLast == null || callButLast.trim().length() == 0) return -1;
        returnCode = 0;
        String nameCallString = null;
        if (callButLast != null) {
            int nameCall = AS400Connect.strchr(callButLast, ':');
            // A "*HOST:" prefix is dropped so only the call name is used.
            if (nameCall > 0 && callButLast.charAt(0) == '*')
                nameCall++;
            else
                nameCall = 0;
            nameCallString = callButLast.substring(nameCall);
        }
        returnCode = AS400ConnectCancel(nameCallString);
        if (returnCode == G_FILE_ERROR) {
            returnCode = G_STOP_RUN;
        }
        return returnCode;
    }

    /**
     * Get bound program by name
     * @param name Name of the program.
     * @return the connection associated with the given name.
     */
    public final static AS400Connect getProgramByName(Context ctxt, String name) {
        if (name == null) return null;

        try {
            int nameCall = AS400Connect.strchr(name, ':');
            String nameHost = null;
            if (nameCall > 0 && name.charAt(0) == '*') {
                nameHost = name.substring(1, nameCall);
                nameCall++;
            } else {
                nameCall = 0;
            }
            String nameCallString = name.substring(nameCall);
            if (nameHost == null) nameHost = "localhost";

            if (nameCallString == null) return null;

            // Get the connection for the host.
            //
            AS400Connect con = null;
            if (nameHost != null) {
                if (AS400Connect.connections == null) {
                    AS400Connect.connections = new Hashtable<String, AS400Connect>();
                } else {
                    Object o = AS400Connect.connections.get(nameHost);
                    if (o != null)
                        con = (AS400Connect)o;
                }
                // There was no entry for this host.  Allocate a new entry now.
                //
                if (con == null) {
                    con = new AS400Connect(ctxt);
                    AS400Connect.connections.put(nameHost, con);
                }
            }

            // Add the call name to the connection to indicate the
            // connection has active calls.
            //
            if (con != null) {
                con.addCallName(name);
                con.setCurrentCallName(name);
            }

            return con;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Calls the retrieve-call-attributes API asking for one attribute. The 46-byte receiver holds
     * a 4-byte count followed by the entry; the 26-character value is read from byte 20. Returns
     * null unless exactly one attribute comes back.
     */
    private String getJobInfo() {
        int parm1_len = 46;
        ProgramParameter[] parameterList = new ProgramParameter[6];
        byte[] dataReceived = new byte[parm1_len];
        parameterList[0] = new ProgramParameter(dataReceived.length);
        byte[] receiverLength = new byte[4];
        BinaryConverter.intToByteArray(parm1_len, receiverLength, 0);
        parameterList[1] = new ProgramParameter(receiverLength);
        byte[] formatName = new AS400Text(8, as400).toBytes("RTVC0100");
        parameterList[2] = new ProgramParameter(formatName);
        byte[] numAttributes = new byte[4];
        BinaryConverter.intToByteArray(1, numAttributes, 0);
        parameterList[3] = new ProgramParameter(numAttributes);
        byte[] attributeKey = new byte[4];
        BinaryConverter.intToByteArray(1009, attributeKey, 0);
        parameterList[4] = new ProgramParameter(attributeKey);
        byte[] errorCode = new byte[17];
        BinaryConverter.intToByteArray(0, errorCode, 0);
        // The error code structure is 17 bytes with its provided-length field set to 0, so errors
        // are signalled through the program's message list instead of being returned in this
        // buffer.
        parameterList[5] = new ProgramParameter(errorCode, 17);

        int numAttributesReturned = 0;
        try {
            ProgramCall pgm = new ProgramCall(as400);
            pgm.setProgram("/QSYS.LIB/QWCRTVCA.PGM", parameterList);
            if (!pgm.run()) return null;
        } catch (Exception e) {
            return null;
        }
        dataReceived = parameterList[0].getOutputData();
        numAttributesReturned = BinaryConverter.byteArrayToInt(dataReceived, 0);
        if (numAttributesReturned != 1) return null;
        return (String)new AS400Text(26, as400).toObject(dataReceived, 20);
    }

    /**
     * Names of the form "*HOST:PROGRAM" select a host; the leading '*' is needed, otherwise the
     * whole name, colon included, is the program name and the host stays as configured.
     */
    private int inner_call(String name, parameterList params) {
        returnCode = -1;
        int nameCall = AS400Connect.strchr(name, ':');
        String nameHost = null;
        if (nameCall > 0 && name.charAt(0) == '*') {
            nameHost = name.substring(1, nameCall);
            nameCall++;
        } else {
            nameCall = 0;
        }
        String nameCallString = name.substring(nameCall);

        try {
            if (nameCallString != null) {
                // A connection failure returns G_ECONNREFUSED directly, bypassing the return-code
                // remapping at the end of this method.
                if (!isConnected(AS400.COMMAND) && !initSocketConnection(nameHost, AS400.COMMAND)) return G_ECONNREFUSED;

                boolean returnFlag = false;
                try {
                    ProgramCall pgm = new ProgramCall(as400);
                    ProgramParameter[] args = getArgs(params);

                    // A name of the form PROGRAM!LIBRARY selects the library path;
                    // otherwise the library list is used.
                    //
                    String library = "/QSYS.LIB/%LIBL%.LIB";
                    String progName = null;
                    int libindex = nameCallString.indexOf('!');
                    if (libindex < 0)
                    {
                        progName = nameCallString+".PGM";
                    }
                    else
                    {
                        try {
                            library = nameCallString.substring(libindex+1);
                        } catch (Exception e) {}

                        try {
                            progName = nameCallString.substring(0, libindex)+".PGM";
                        } catch (Exception e) {}
                    }
                    nameCallString = library+"/"+progName;

                    pgm.setProgram(nameCallString, args);

                    returnFlag = pgm.run();
                    // Any failed run is reported as G_CALL_NOTFOUND, whatever the messages say;
                    // the message list is only walked and not used.
                    if (!returnFlag) {
                        // Scan the messages returned by the failed call.
                        //
                        try {
                            AS400Message[] messageList = pgm.getMessageList();
                            if (messageList != null) {
                                for (int m = 0; m < messageList.length; ++m) {
                                    AS400Message msg = messageList[m];
                                    if (msg == null) break;
                                }
                            }
                        } catch (Exception _e) {
                        }

                        returnCode = G_CALL_NOTFOUND;
                    } else {
                        returnCode = 0;

                        // Get the return values for each parameter that was
                        // passed by reference to the program.  Note that
                        // the order must be the same as the parameters are
                        // in the name list.
                        //
                        updateParamsFromArgs(params, args);

                        // Diagnostics only: prints messages from QLRADRTN in the job log, newest
                        // first because each one is inserted at the front; any failure here is
                        // ignored and the call still succeeds.
                        if (RuntimeEnvironment.isGlobalParameter(AS400Connect.KEY_DISPLAY_CALL)) {
                            try
                            {
                                String jobInfo = getJobInfo();
                                // The job info holds fixed-width fields: name in characters 0-9,
                                // user in 10-19 and number in 20-25, 26 characters in all.
                                String jobName = jobInfo.substring(0, 10).trim();
                                String jobUser = jobInfo.substring(10, 20).trim();
                                String jobID = jobInfo.substring(20, 26).trim();
                                JobLog log = new JobLog(as400, jobName, jobUser, jobID);
                                StringBuilder msgText = new StringBuilder();
                                Enumeration<?> e = log.getMessages();
                                while (e.hasMoreElements()) {
                                    QueuedMessage message = (QueuedMessage)e.nextElement();
                                    String fromProgram = message.getFromProgram();
                                    if ("QLRADRTN".equalsIgnoreCase(fromProgram)) {
                                        msgText.insert(0, message.getText() + lineSep);
                                    }
                                }
                                System.out.print(msgText.toString());
                            } catch (Throwable t) {
                                // This is to be ignored, it is just diagnostics
                                //
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are mapped to the I-File errno values, which share small numbers
                    // with the G_ codes, so the remap below can turn them into G_STOP_RUN or other
                    // codes by value; for example E_PARAM_ERR (2) passes through unchanged.
                    returnCode = getErrorFromException(e);
                }
            } else {
                returnCode = G_CALL_NOTFOUND;
            }
        } catch (Throwable t) {}

        // These codes are all treated as fatal for the caller and reported as G_STOP_RUN (-2).
        if (returnCode == G_COBOL_ERROR        ||
            returnCode == G_VERSION            ||
            returnCode == G_ERR_PWD            ||
            returnCode == G_FILE_ERROR         ||
            returnCode == G_SYNC_NODEF) {

            returnCode = G_STOP_RUN;
        }
        // G_CALL_NOTFOUND is already -1, so this leaves the value unchanged.
        if (returnCode == G_CALL_NOTFOUND) {
            returnCode = -1;
        }
        return returnCode;
    }


    // Dynamic call implementation.
    //
    private int call(String name, parameterList params) {
        int result = -1;
        int pntStart = 0;
        int pntEnd = 0;
        boolean tappo = false;
        String sep = "\\";
        try {
            sep = System.getProperty("file.separator");
        } catch (Throwable t) {}

        String codePrefix = getCodePrefix();
        if (name != null && codePrefix == null) {
            result = inner_call(name, params);
            if (result == G_CALL_NOTFOUND)
                removeCallName(name);
        }
        // result starts at -1, equal to G_CALL_NOTFOUND, so when a prefix is set the loop always
        // runs at least once.
        while (codePrefix != null &&
               result == G_CALL_NOTFOUND &&
               pntStart < codePrefix.length())
        {
            tappo = false;
            while (pntStart < codePrefix.length() &&
                   codePrefix.charAt(pntStart) != '\0' &&
                   (codePrefix.charAt(pntStart) == ' ' || codePrefix.charAt(pntStart) == '\t'))
            {
                pntStart++;
            }
            pntEnd = pntStart;
            while (pntEnd < codePrefix.length() &&
                   codePrefix.charAt(pntEnd) != '\0' &&
                   codePrefix.charAt(pntEnd) != ' ' &&
                   codePrefix.charAt(pntEnd) != '\t' &&
                   codePrefix.charAt(pntEnd) != ';')
            {
                pntEnd++;
            }
            if (pntEnd >= codePrefix.length() ||
                codePrefix.charAt(pntEnd) == '\0')
            {
                tappo = true;
            }
            // codePrefix is replaced by the current token while the path is built, and is
            // restored to the full list before the next pass.
            if (pntStart >= codePrefix.length())
                codePrefix = "";
            else if (pntEnd < codePrefix.length())
                codePrefix = codePrefix.substring(pntStart, pntEnd);
            else
                codePrefix = codePrefix.substring(pntStart);

            String fullPath = null;
            // A name whose second character is ':' (like "C:PROG") keeps that two-character head
            // in front and puts the prefix after it, e.g. prefix "LIB" gives "C:LIB" + sep +
            // "PROG"; a prefix starting with '*' is used as a host prefix unchanged.
            if (name == null || name.length() <= 3 || name.charAt(1) != ':') {
                if (codePrefix != null)
                    fullPath = codePrefix + sep + name;
                else
                    fullPath = sep + name;
            } else if (codePrefix != null && codePrefix.length() > 3 && codePrefix.charAt(1) == ':') {
                fullPath = codePrefix + sep + name.substring(2);
            } else if (codePrefix != null && codePrefix.charAt(0) == '*') {
                fullPath = codePrefix + sep + name;
            } else if (codePrefix != null) {
                fullPath = name.substring(0, 2) + codePrefix + sep + name.substring(2);
            } else {
                fullPath = name.substring(0, 2) + sep + name.substring(2);
            }

            if (fullPath != null) {
                AS400Connect con = getProgramByName(context, fullPath);
                if (con != null) {
                    result = con.inner_call(fullPath, params);
                }
                if (result == G_CALL_NOTFOUND) {
                    // No such program.
                    //
                    if (con != null)
                            con.removeCallName(fullPath);
                } else {
                    // Save it for later use.
                    //
                    String hostName = con.getHost();
                    if (hostName != null) {
                        AS400Connect.connections.put(hostName, con);

                        // Add the call name to the connection to indicate the
                        // connection has active calls.
                        //
                        con.addCallName(fullPath);
                        con.setCurrentCallName(fullPath);
                    }
                }
            }
            fullPath = null;
            codePrefix = getCodePrefix();
            if (!tappo)
                pntStart = pntEnd + 1;
            else
                break;
        }

        return result;
    }

    /**
     * Each parameter is converted separately; a parameter that fails or is an empty string leaves
     * a null slot in the array, which is still passed on.
     */
    private ProgramParameter[] getArgs(parameterList params) {
        if (params == null) return null;

        ProgramParameter[] args = new ProgramParameter[params.getLength()];

        // Create parameters.
        //
        for (int i = 0; i < args.length; ++i) {
            boolean isByReference = params.isByReference(i);
            int type = isByReference ? ProgramParameter.PASS_BY_REFERENCE : ProgramParameter.PASS_BY_VALUE;
            try {
                Object o = params.getObject(i);
                if (o instanceof Variable) {
                    Variable v = (Variable)o;
                    AS400DataType datatype = null;
                    Object vo = null;
                    try {
                        datatype = getDataType(v);
                        vo = getVariableObject(v);
                    } catch (Throwable t) {}
                    // If getDataType or getVariableObject threw, datatype is null and this throws;
                    // the outer catch then leaves this slot empty.
                    byte[] inBytes = datatype.toBytes(vo);
                    if (inBytes != null) {
                        ProgramParameter param = null;
                        if (isByReference) {
                            // By-reference parameters declare an output length equal to the input,
                            // so the program can return data of the same size.
                            param = new ProgramParameter(type, inBytes, inBytes.length);
                        } else {
                            param = new ProgramParameter(type, inBytes);
                        }
                        args[i] = param;
                    }
                } else if (o instanceof Index) {
                    Index ix = (Index)o;
                    int value = ix.toInt();
                    Integer obj = Integer.valueOf(value);
                    byte[] inBytes = new AS400Bin4().toBytes(obj);
                    if (inBytes != null) {
                        ProgramParameter param = null;
                        if (isByReference) {
                            param = new ProgramParameter(type, inBytes, inBytes.length);
                        } else {
                            param = new ProgramParameter(type, inBytes);
                        }
                        args[i] = param;
                    }
                } else {
                    // Other objects are passed as text sized by their string length; nothing is
                    // passed for an empty string.
                    String text = o.toString();
                    if (text != null && text.length() > 0) {
                        int len = text.length();
                        AS400Text tt = null;
                        try {
                            // AS400TextIsOldStyle is shared by all instances: after one failure of
                            // the system-aware constructor, every later text conversion uses the
                            // one without a system.
                            if (!AS400TextIsOldStyle) {
                                tt = new AS400Text(len, as400);
                            } else {
                                tt = new AS400Text(len);
                            }
                        } catch (Throwable t) {
                            AS400TextIsOldStyle = true;
                            tt = new AS400Text(len);
                        }
                        byte[] inBytes = tt.toBytes(text);
                        if (inBytes != null) {
                            ProgramParameter param = null;
                            if (isByReference) {
                                param = new ProgramParameter(type, inBytes, inBytes.length);
                            } else {
                                param = new ProgramParameter(type, inBytes);
                            }
                            args[i] = param;
                        }
                    }
                }
            } catch (Throwable _e) {}
        }
        return args;
    }

    private void updateParamsFromArgs(parameterList params, ProgramParameter[] args) {
        if (args == null) return;

        for (int i = 0; i < args.length; ++i) {
            // Only update the actual variable for parameters passed by reference.
            //
            if (params.byReference(i)) {
                ProgramParameter arg = args[i];
                byte[] bytes = arg.getOutputData();
                try {
                    Object o = params.getObject(i);
                    if (o instanceof Variable) {
                        Variable v = (Variable)o;
                        AS400DataType dt = getDataType(v);
                        Object vo = dt.toObject(bytes);
                        setVariableObject(v, vo);
                    } else if (o instanceof Index) {
                        Integer obj = (Integer)new AS400Bin4().toObject(bytes);
                        int val = obj.intValue();
                        Index ix = (Index)o;
                        ix.setTo(val);
                    }
                } catch (Exception _e) {}
            }
        }
    }

    /**
     * Calls the current program without parameters.
     * @return The return code as a <code>Numeric</code>; <tt>0</tt> means successful,
     *         <tt>-1</tt> that the program was not found or failed
     *         (see also {@link #getLastCallError()}).
     */
    @Override
    public Object callGiving() {
        return callGiving(null);
    }

    /**
     * Calls the current program without parameters.
     * The return code is available through {@link #getLastCallError()}.
     */
    @Override
    public void call() {
        call(null);
    }

    /**
     * @hide
     */
    @Override
    public Object callGiving(parameterList params) {
        // The last call error is reset first, so a missing current call name shows as -1 and not a
        // stale code.
        int result = 0;
        setLastCallError(result);

        String name = getCurrentCallName();
        if (name == null) {
            result = -1;
            setLastCallError(result);
            return new Numeric(result);
        }
        result = call(name, params);

        setLastCallError(result);
        return new Numeric(result);
    }

    /**
     * @hide
     */
    @Override
    public void call(parameterList params) {
        int result = 0;
        setLastCallError(result);

        String name = getCurrentCallName();
        if (name == null) {
            setLastCallError(-1);
            return;
        }
        result = call(name, params);

        setLastCallError(result);
    }

    /**
     * Cancels a previous call.
     */
    @Override
    public void cancel() {
        int result = 0;
        setLastCallError(result);

        String name = getCurrentCallName();
        if (name == null) {
            setLastCallError(-1);
            return;
        }
        result = inner_cancel(name);

        setLastCallError(result);
    }

    /**
     * @hide
     */
    @Override
    public String redirectCall() {
        return null;
    }
}
