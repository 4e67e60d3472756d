package com.welbenex.ecs.exec;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.ezasoket.EzasoketContext;
import com.welbenex.ecs.sql.CobolSqlStatusCodes;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.sql.Connection;
import java.util.Properties;
import com.welbenex.debug.DataWatchPoint;
import com.welbenex.ecs.exception.EcAll;
import com.welbenex.ecs.exception.EcProgramPtrNull;
import java.io.BufferedInputStream;
import java.io.InputStream;
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.ICancelTarget;
import com.welbenex.ecs.exception.EcProgramResources;
import com.welbenex.ecs.libcall.CONDITION_CODE;
import com.welbenex.pgm.sort.collating.Codepage;
import java.lang.reflect.Method;
import com.welbenex.ecs.exception.EcFlowImpStopInvalid;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IModule;
import com.welbenex.etp.transaction.exception.AIDException;
import java.lang.reflect.InvocationTargetException;

public class Context implements IProgramEnvironment, ISpecialNames
{
	/**
	 * While false, setThrowable(Throwable) also performs a data dump.
	 */
	public boolean dataDumped = false;
    /**
     * These statics are shared by all threads and all Contexts.
     */
    public static Context initialContext = null;
    public static Context activeContext;

    public static int appReturnCode = 0;
    
    public static boolean ExternalsSessionSafe = true;

    public static boolean ExternalsSet = false;

    /**
     * The fully qualified name of the package that holds the library call classes.
     */
    public static final String LIBCALL_PACKAGE = "com.welbenex.ecs.libcall.";

    /**
     * These texts are paired with CALL_CORRUPTED_PROGRAM_FILE and
     * CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM.
     */
    public static final String CALL_MESSAGE_VERIFY = "Corrupted class file.  Check for paragraph >64K or bad file transfer.";
    public static final String CALL_MESSAGE_MEMORY = "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB.";
    /** Values for ON EXCEPTION condition at CALL */
    public static final int CALL_OK = 0;
    /**
     * Codes 1 to 6 are distinct from CALL_OK, so any nonzero value marks a failed CALL.
     */
    public static final int CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE = 1;
    public static final int CALL_FILE_NOT_A_COBOL_PROGRAM = 2;
    public static final int CALL_CORRUPTED_PROGRAM_FILE = 3;
    public static final int CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM = 4;
    public static final int CALL_UNSUPPORTED_OBJECT_CODE_VERSION_NUMBER = 5;
    public static final int CALL_RECURSIVE_CALL_OF_A_PROGRAM = 6;

    /** Parameter order flags for CALL */
    public static final int PARAMS_RIGHT_TO_LEFT = 0;
    /**
     * These flag values are distinct powers of two, and each group's default is 0, so they combine
     * with bitwise OR. For example, PARAMS_LEFT_TO_RIGHT | RETURN_CODE_NOT_UPDATED_ON_EXIT = 1 | 4
     * = 5, and the bits can be tested apart with AND.
     */
    public static final int PARAMS_LEFT_TO_RIGHT = 1;

    /** Parameter removal flags for CALL */
    public static final int PARAMS_REMOVED_FROM_STACK_BY_CALLER = 0;
    public static final int PARAMS_REMOVED_FROM_STACK_BY_CALLED = 2;

    /** Return code update flags for CALL */
    public static final int RETURN_CODE_UPDATED_ON_EXIT = 0;
    public static final int RETURN_CODE_NOT_UPDATED_ON_EXIT = 4;

    /** Linking flags for CALL */
    public static final int NORMAL_LINKING_BEHAVIOR = 0;
    public static final int CALL_RESOLVED_AT_LINK_TIME = 8;

    public static final int OS2_OPTLINK = 16;

    public static final int THUNKED_TO_16_BIT = 32;
    public static final int NT_STDCALL = 64;
    public static final int CC_UNSAFE = 128;

    /**
     * These values continue the same bit sequence, from 256 doubling up to 262144, so none
     * overlaps a CALL flag or another entry here.
     */
    public static final int THREAD = 256;
    public static final int SESSION = 512;
    public static final int EVENT = 1024;
    public static final int INTRINSIC = 2048;
    public static final int PROGRAM = 4096;
    public static final int SERVICE = 8192;
    public static final int EJB_CLIENT = 16384;
    public static final int COM_CLIENT = 32768;
    public static final int CICS_CLIENT = 65536;
    public static final int IMS_CLIENT = 131072;
    public static final int RPC_CLIENT = 262144;

    // Maximum number of threads
    public static final int MAX_THREADS = 128;

    // Keys for external identifiers and external file identifiers.
    private static final String EXTERNAL_IDENTIFIER_KEY = "*~~*";
    private static final String EXTERNAL_FILE_IDENTIFIER_KEY = "*!!*";

    // Reserved words of Java and of the runtime environment.
    private static final TreeSet<String>    forbidden = new TreeSet(
      Arrays.asList(new String[]
        {
        "abstract","assert", "baseline", "boolean", "break", "byte", "byvalue",
        "case", "cast", "catch", "char", "class", "clone", "cmn", "cns", "const", "continue", "default", 
        "define", "delegate", "destroy", "do", "double", "else", "enum", "enumerate","equals", "extends", "false", "fil", "final", "finalize", "finally", 
        "float", "for", "future", "generic", "goto", "if", "implements", "import", "init", "inner", "instanceof", "int", "interface", 
        "interrupt", "interrupted", "join", "lcl", "lnk", "long", "main", "multicast", "native", "new", "notify", "null", "operator", "outer",
        "package", "param", "private", "protected", "public", "rest", "resume", "return", "rpt", "run", "scr", "self", "service", "setup",
        "short", "shr", "sleep", "stackable", "start", "static", "stop", "strictfp", "super", "suspend", "switch", 
        "synchronized", "this", "throw", "throws", "transient", "true", "try", "ubyte", "var", "void", "volatile", 
        "wait", "widefp", "while", "wrk",  "yield"}));
    
    // Names of the library call routines
    private static final TreeSet<String>    libcall = new TreeSet(
      Arrays.asList(new String[]
        {
        "ASCII2EBCDIC", "ASCII2HEX", "ASCII2OCTAL", "BPX1ACC", "BPX1OPN", "BPX1WRT", "BPX1RED", "BPX1CLO", 
        "C$ASYNCPOLL", "C$ASYNCRUN", "C$BITMAP", "C$BTRV", "C$CALLEDBY", "C$CALLERR", "C$CARD", "C$CENTURY", "C$CHAIN", "C$CHDIR", "C$CLEARDEVELOPMENTMODE", 
        "C$COPY", "C$DELAY", "C$DELETE", "C$EXCEPINFO", "C$FILEINFO", "C$FILESYS", "C$FORGET", "C$FULLNAME", "C$GETCGI", "C$GETENV",
        "C$GETEVENTDATA", "C$GETEVENTPARAM", "C$GETLASTFILENAME", "C$GETLASTFILEOP", "C$GETRMINFO", "C$GETSYN", "C$GETSYSINFO",
        "C$GUICFG", "C$JUSTIFY", "C$KEYMAP", "C$KEYPROGRESS", "C$LOCALPRINT", "C$LOCKPID", "C$MAKEDIR", "C$MBAR", "C$MEMCPY",
        "C$MEMORYALLOCATE", "C$MEMORYDEALLOCATE", "C$NARG", "C$OPENSAVEBOX", "C$OSLOCKINFO", "C$PARAMSIZE", "C$PLAYSOUND", "C$RBMENU",
        "C$RECOVER", "C$RERR", "C$RERRNAME", "C$RESOURCE", "C$RUN", "C$SBAR", "C$SCRD", "C$SCWR", "C$SETDEVELOPMENTMODE",
        "C$SETENV", "C$SETEVENTDATA", "C$SETEVENTPARAM", "C$SETSYN", "C$SHOW", "C$SHOWARGS", "C$SLEEP", "C$SYSTEM", "C$TBAR",
        "C$TBAREN", "C$TBARSEQ", "C$TITLE", "C$TOLOWER", "C$TOUPPER", "C$WRU", "CBLTDLI", "CBL_ALLOC_MEM", "CBL_AND", "CBL_CHANGE_DIR", "CBL_CHECK_FILE_EXIST", "CBL_CLOSE_FILE", "CBL_COPY_FILE",
        "CBL_CREATE_DIR", "CBL_CREATE_FILE", "CBL_DEBUGBREAK", "CBL_DELETE_DIR", "CBL_DELETE_FILE", "CBL_EQ", "CBL_ERROR_PROC",
        "CBL_EXIT_PROC", "CBL_FLUSH_FILE", "CBL_FREE_MEM", "CBL_GET_OS_INFO", "CBL_GET_PROGRAM_INFO", "CBL_IMP", "CBL_JOIN_FILENAME",
        "CBL_LOCATE_FILE", "CBL_NOT", "CBL_OPEN_FILE", "CBL_OR", "CBL_SPLIT_FILENAME", "CBL_READ_DIR", "CBL_READ_FILE", "CBL_RENAME_FILE",
        "CBL_TOLOWER", "CBL_TOUPPER", "CBL_TRANSFORM", "CBL_WRITE_FILE", "CBL_XOR", "CBL_YIELD_RUN_UNIT",
        "CEE3ABD", "CEELOCT", "CEEDAYS", "CEEDYWK", "CEESITST", "CEESISET", "CEESICLR", "CEEGTST", "CEEFRST", "CEE5INF",
        "CEEDSHP", "CICSEXTERNALCALL", "CONDITION_CODE", "DBNTRY", "DFHXCIS", "DISPLAY", "DSNTIAR", "EBCDIC2ASCII",
        "ETP_LINK", "EZACIC08", "EZASOKET", "HEX2ASCII", "HH", "HS", "HW", "IGZEDT4", "ILBOABN0", "JOBXMIT", "LIB", "M$ALLOC", "M$FREE",
        "M$PUT", "M$GET", "MQBACK", "MQBEGIN", "MQCLOSE", "MQCMIT", "MQCONN", "MQCONNX", "MQDISC", "MQGET", "MQINQ", "MQOPEN",
        "MQPUT1", "MQPUT", "MQSET", "OCTAL2ASCII", 
        "P$CHANGEDEVICEMODES", "P$CLEARDIALOG", "P$CLEARDIALOG", "P$CLEARFONT", "P$CLOSE", "P$COMMAND", "P$COMPONENTOUT",
        "P$CONNECTOR", "P$CONNECTORTHICKNESS", "P$DISABLEDIALOG", "P$DISABLEESCAPESEQUENCES", "P$DISPLAYDIALOG", "P$DISPLAYDIALOG", "P$DRAWBITMAP",
        "P$DRAWBOX", "P$DRAWLINE", "P$DRAWOVAL", "P$EJECT", "P$ENABLEDIALOG", "P$ENABLEESCAPESEQUENCES",
        "P$GETDEVICECAPABILITIES", "P$GETDIALOG", "P$GETHANDLE",  "P$GETPOSITION", "P$GETPRINTERINFO", "P$GETTEXTEXTENT", "P$GETTEXTMETRICS",
        "P$GETTEXTPOSITION", "P$LINETO", "P$MOVETO", "P$OPEN", "P$SETBOTTOMMARGIN", "P$SETBOXSHADE", "P$SETDEFAULTALIGNMENT",
        "P$SETDEFAULTMODE", "P$SETDEFAULTUNITS", "P$SETDIALOG", "P$SETDRIVER", "P$SETFONT", "P$SETHANDLE", "P$SETLEFTMARGIN", "P$SETLINEEXTENDMODE",
        "P$SETPAINTMODE", "P$SETPEN", "P$SETPITCH", "P$SETPOSITION", "P$SETRAWMODE", "P$SETTABSTOPS", "P$SETTEXTCOLOR", "P$SETTEXTPOSITION",
        "P$SETTOPMARGIN", "P$TEXTOUT", "RENAME", "SYSTEM", "TBCALL", "TBCALLV", "TBCALLI", "WIN$PRINTER", "WIN$VERSION", "WIN$PLAYSOUND", "W$BITMAP", "W$FONT",
        "W$FORGET", "W$GETC", "W$KEYBUF", "W$MENU", "W$MESSAGEBOX", "W$MOUSE", "W$PALETTE", "W$TEXTSIZE", "W$WINHELP", "_CODESET"
        }));
        
    private static final String FILES_KEY = ".files.";

    /**
     * ConcurrentHashMap rejects null keys and values, so a failed class lookup cannot be cached
     * here as null.
     */
    private static final Map<String, Class<?>> stringToClassMap = new ConcurrentHashMap<>();

    // Per-thread map of loaded instances
    static final ThreadLocal<Map<String, Object>> instancesLoadMap_TL = ThreadLocal.withInitial(() ->
    {
        Map<String, Object> instancesLoadMap = new ConcurrentHashMap<>();
        return instancesLoadMap;
    });
    
    /**
     * Removing the entry makes the next access on this thread build a fresh empty map. Without it,
     * a reused pooled thread would keep the previous run's instances.
     */
    public static void release()
    {
    	
        instancesLoadMap_TL.remove();
    }

    private static final Numeric performResult = new Numeric(1);
    static final List<Integer> uniqueThreadNumbers = new ArrayList<>(32);
    static final Map<String, String> quickMatch = new ConcurrentHashMap<>();
    static final Map<String, Class<?>> classesLoad = new ConcurrentHashMap<>();
    static final Map<String, MPEIntrinsic> mpeIntrinsics = new ConcurrentHashMap<>();
    static int highestAllocatedUnique = 1;
    private static boolean isOnAS400;

    private static boolean checkedForAS400;
    private static String  codeSuffix;

    private static boolean codeSuffixIsAcu;
    private static boolean supportsCodeMapping;

    private static int codeCase;
    private static boolean defsys;
    private static Map<String, Class<?>> contextCallClasses = new ConcurrentHashMap<>();
    private static Variable SHIFT_OUT;
    private static Variable SHIFT_IN;
    private static Variable SORT_CONTROL;
    private static Variable SORT_MESSAGE;
    private static Binary SORT_CORE_SIZE;
    private static Binary SORT_FILE_SIZE;
    private static Binary SORT_MODE_SIZE;
    private static Binary SORT_RETURN;
    private static Binary TALLY;

    private Map<String, Object> programContextInSession;

    public Map<String, Object> getProgramContextInSession()
    {
        return programContextInSession;
    }

    // Externals maintained in context.
    private Map<String, Object> externalIdentifiers;

    /**
     * This map is static, so it is shared by every Context in the JVM, unlike the per-instance
     * externalIdentifiers above.
     */
    private static Map<String, Object> globalExternalIdentifiers = new ConcurrentHashMap<>();
    private Map<String, Object> externalFileIdentifiers;

    /**
     * This map is static and shared JVM-wide, unlike the per-instance externalFileIdentifiers.
     */
    private static Map<String, Object> globalExternalFileIdentifiers = new ConcurrentHashMap<>();
    protected Context parent;
    protected Object program;

    protected String programName;

    protected boolean entryPointsDeclared;
    private Object transactionEnvironment;
    private ConcurrentHashMap<String, Object> jmsConnections;
    private Object currentJmsConnection;

    private SqlContext sqlContext;
    private EzasoketContext ezasoketContext;
    private Numeric handleVariable;
    private Map<Variable, String> contextWatchpointMap = null;
    private boolean allowSpaceAsZero = false;
    
    public  CobolSqlStatusCodes cobolSqlStatusCodes;

    private Section shr;
    private Section fil;
    private Section wrk;
    private Section cns;
    private Section scr;
    private Section cmn;
    private Section rpt;
    private Section lcl;
    private Section lnk;
    private Section prc;

    private ConcurrentHashMap<String, Object> shrTable;

    private ConcurrentHashMap<String, Object> filTable;
    private ConcurrentHashMap<String, Object> wrkTable;
    private ConcurrentHashMap<String, Object> cnsTable;
    private ConcurrentHashMap<String, Object> scrTable;
    private ConcurrentHashMap<String, Object> cmnTable;
    private ConcurrentHashMap<String, Object> rptTable;
    private ConcurrentHashMap<String, Object> lclTable;
    private ConcurrentHashMap<String, Object> lnkTable;
    private Map<Object, Object> lnkArrayTable;
    private String                            lnkPointerMemory;
    private ArrayList<Section> wrks;
    private ArrayList<Section> lnks;
    private ArrayList<ConcurrentHashMap<String, Object>> wrksTable;
    private ArrayList<ConcurrentHashMap<String, Object>> lnksTable;
    private boolean programIsCalled;

    private ThreadQueue associatedThread;
    private int         entryParagraph;
    private ClassLoader classLoader;
    private boolean     classLoaderDiscovered;
    private Throwable   lastThrowable;
    private Throwable   exceptionObject;

    public void setAllowSpaceAsZero(boolean b)
    {
        this.allowSpaceAsZero = !!b;
    }

    public boolean allowSpaceAsZero()
    {
        return allowSpaceAsZero;
    }

    @Override
    public EzasoketContext getEzasoketContext()
    {
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("ezasoketContext=" + ezasoketContext + ".");
        }

        // The socket context is built once and kept. Inside a transaction environment it is shared
        // through that environment: an existing one is reused, or a new one is stored there so
        // other Contexts in the same environment get the same instance.
        if (ezasoketContext == null)
        {
            if (isExecutingInTransactionEnvironment())
            {
                Object o = getTransactionEnvironment();
                // If the transaction environment is not a TransactionEnvironmentLean, nothing is
                // created here and null is returned.
                if (o instanceof TransactionEnvironmentLean)
                {
                    Object existing = ((TransactionEnvironmentLean) o).getEzasoketContext();
                    if (existing instanceof EzasoketContext)
                    {
                        ezasoketContext = (EzasoketContext) existing;
                    }
                    else
                    {
                        ezasoketContext = new EzasoketContext();
                        ((TransactionEnvironmentLean) o).setEzasoketContext(ezasoketContext);
                    }
                }
            }
            else
            {
                ezasoketContext = new EzasoketContext();
            }
        }
        return ezasoketContext;
    }

    public SqlContext getExistingSqlContext()
    {
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("sqlContext=" + sqlContext + ".");
        }

        // Never creates a context. The result is null until getSqlContext() has run.
        return sqlContext != null ? sqlContext : null;
    }

    public SqlContext getSqlContext()
    {
        if (LogSetup.IS_LOGGING)
        {
            LogSetup.LOGGER.finer("sqlContext=" + sqlContext + ".");
        }

        // Created on first use and kept for the life of this Context.
        return sqlContext != null ? sqlContext : (sqlContext = new SqlContext());
    }

    public void setSqlConnection(String alias, java.sql.Connection con)
        throws java.sql.SQLException
    {
        // A null alias sets the default connection instead of a named one.
        if (alias != null)
        {
            getSqlContext().connect(alias, con, null, null, null, null);
        }
        else
        {
            setSqlConnection(con);
        }
    }

    public void setSqlConnection(java.sql.Connection con)
        throws java.sql.SQLException
    {
        getSqlContext().setConnection(con);
    }

    public java.sql.Connection getSqlConnection()
    {
        try
        {
            return getSqlContext().getConnection();
        }
        catch (Exception e)
        {
            if (LogSetup.IS_LOGGING_INFO)
            {
                LogSetup.LOGGER.info("catch(Exception e) " + e.getMessage());
            }
            // Any failure while getting the connection is logged when info logging is on, and is
            // seen by the caller only as a null return.
            return null;
        }
    }

    public String getDefaultSqlDriver()
    {
        // The sqldriver parameter, when present, overrides the built-in JDBC-ODBC driver class
        // name.
        return getParameter("sqldriver") == null ? "sun.jdbc.odbc.JdbcOdbcDriver" : getParameter("sqldriver");
    }

    public ThreadQueue getAssociatedThreadQueue()
    {
        // Built once, on first call. program must implement Runnable, or the cast throws
        // ClassCastException.
        return associatedThread == null ? (associatedThread =
                                               new ThreadQueue(null, (Runnable) program,
                                                               programName)) : associatedThread;
    }

    public final int getEntryParagraph()
    {
        return entryParagraph;
    }

    public void setEntryParagraph(int paragraph)
    {
        this.entryParagraph = paragraph;
    }

    /**
     * The loader is cached for good only once it comes from the program or every lookup has
     * failed. While program is still null, this class's loader is returned but not marked as
     * found, so a later call after the program is set picks up the program's own loader.
     */
    protected ClassLoader getClassLoader()
    {
        if (classLoaderDiscovered)
        {
            return classLoader;
        }

        try
        {
            if (program == null)
            {
                return classLoader = getClass().getClassLoader();
            }

            synchronized (program)
            {
                classLoaderDiscovered = true;
                return classLoader    = program.getClass().getClassLoader();
            }
        }
        catch (Exception t)
        {
            try
            {
                return classLoader = getClass().getClassLoader();
            }
            catch (Exception t2)
            {
            }

            classLoaderDiscovered = true;
            return classLoader    = null;
        }
    }

    /**
     * Loads the class without running its static initializers, through the loader above. A null
     * loader means the bootstrap loader.
     */
    protected Class<?> forName(String name)
        throws ClassNotFoundException, LinkageError
    {
        try
        {
            return Class.forName(name, false, getClassLoader());
        }
        catch (java.lang.NoSuchMethodError ignored)
        {
        }
        // This fallback is reached only after NoSuchMethodError. It uses the caller's loader and
        // does initialize the class.
        return Class.forName(name);
    }

    public Throwable getThrowable()
    {
        return lastThrowable;
    }

    /**
     * Returns the same value as getThrowable(), not exceptionObject.
     */
    public Object getThrowableObject()
    {
        return lastThrowable;
    }

    /**
     * t must be non-null, because printStackTrace is called on it. The COBOL stack and the Java
     * trace are printed on every call, while the data dump happens only while dataDumped is still
     * false.
     */
    public void setThrowable(Throwable t)
    {
        lastThrowable = t;
        if (!dataDumped) doDataDump(t);
        CobolException.dumpCobolStack(t);
        t.printStackTrace();
    }

    /**
     * Only the key "last", in any letter case, is stored. Any other key is dropped, but its traces
     * are still printed. A null key throws NullPointerException.
     */
    public void setThrowable(String key, Throwable t)
    {
        if (key.equalsIgnoreCase("last"))
        {
            lastThrowable = t;
        }
        CobolException.dumpCobolStack(t);
        t.printStackTrace();
    }

    /**
     * Only "last", in any letter case, is recognised. Every other key yields null.
     */
    public Throwable getThrowable(String key)
    {
        if (key.equalsIgnoreCase("last"))
        {
            return lastThrowable;
        }
        else
        {
            return null;
        }
    }

    public Throwable getExceptionObject()
    {
        return exceptionObject;
    }

    public void setExceptionObject(Throwable t)
    {
        exceptionObject = t;
    }

    /**
     * Generates an open failure notification as specified by the
     * dialog.openfail parameter with default text
     *
     * @param doDialog True if dialog should appear
     */
    public boolean openFailure(boolean doDialog)
    {
        // Passing true forces the notification. Passing false leaves the choice to the
        // DIALOG.OPENFAIL parameter, and when that is not set nothing happens and false is
        // returned.
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.OPENFAIL");
        }

        return doDialog ? openFailure() : false;
    }

    /**
     * Generates an open failure notification as specified by the
     * dialog.openfail parameter with default text
     */
    public boolean openFailure()
    {
        return openFailure((String) null);
    }

    /**
     * Generates an open failure notification as specified by the
     * dialog.openfail parameter with the supplied explanatory message.
     * If no explanatory message is supplied, the default text is
     * "Error opening file".
     *
     * @param doDialog True if dialog should appear
     * @param name Message text, may be null
     */
    public boolean openFailure(boolean doDialog, String name)
    {
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.OPENFAIL");
        }

        return doDialog ? openFailure(name) : false;
    }

    /**
     * Generates an open failure notification with the supplied explanatory message.
     * If no explanatory message is supplied, the default text is
     * "Error opening file".
     *
     * @param name Message text, may be null
     */
    public boolean openFailure(String name)
    {
        if (name == null)
        {
            try
            {
                name = ResourceManager.get("dialog.open_failure", "Error opening file");
            }
            catch (Exception e)
            {
                name = "Error opening file";
            }
        }

        // Inside a transaction environment, whatever runtimeError throws goes to the caller.
        // Outside one, any Exception is logged when info logging is on and reported as true. False
        // means runtimeError returned normally.
        if (transactionEnvironment != null)
        {
            CobolException.runtimeError(name, null);
        }
        else
        {
            try
            {
                CobolException.runtimeError(name, null);
            }
            catch (Exception e)
            {
                if (LogSetup.IS_LOGGING_INFO)
                {
                    LogSetup.LOGGER.info("catch(Exception anyException)");
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Generates an open failure notification as specified by the
     * dialog.openfail parameter, naming the supplied object.
     *
     * @param doDialog True if dialog should appear
     * @param object Name of object, may be null
     */
    public boolean openFailure(boolean doDialog, Object object)
    {
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.OPENFAIL");
        }

        return doDialog ? openFailure(object) : false;
    }

    /**
     * Generates an open failure notification with the default text
     * "Error opening file", followed by the supplied object if any.
     *
     * @param object Object to be named, may be null
     */
    public boolean openFailure(Object object)
    {
        String tag;
        try
        {
            tag = ResourceManager.get("dialog.open_failure", "Error opening file");
            // The object is appended only when non-null. If the resource lookup throws, the fixed
            // default text is used and the object is not named at all.
            if (object != null)
            {
                tag += " " + object;
            }
        }
        catch (Exception e)
        {
            tag = "Error opening file";
        }
        return openFailure(tag);
    }

    /**
     * Generates an open failure notification as specified by the
     * dialog.openfail parameter, naming the supplied file.
     *
     * @param doDialog True if dialog should appear
     * @param object File to be named, may be null
     */
    public boolean openFailure(boolean doDialog, basicFile object)
    {
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.OPENFAIL");
        }

        return doDialog ? openFailure(object) : false;
    }

    /**
     * Generates an open failure notification with the default text
     * "Error opening file", followed by "'[filename]'" if a file is supplied.
     *
     * @param object File to be named, may be null
     */
    public boolean openFailure(basicFile object)
    {
        String tag;
        try
        {
            tag = ResourceManager.get("dialog.open_failure", "Error opening file");
            // The file name is wrapped in single quotes, for example: Error opening file
            // 'DATA.DAT'. If the lookup throws, the file is not named.
            if (object != null)
            {
                tag += " '" + object.getFilename() + "'";
            }
        }
        catch (Exception e)
        {
            tag = "Error opening file";
        }
        return openFailure(tag);
    }

    /**
     * Generates a call failure notification as specified by the
     * dialog.callfail parameter with the supplied procedure pointer.
     *
     * @param doDialog True if dialog should appear
     * @param p ProcedurePointer object
     */
    public boolean callFailure(boolean doDialog, ProcedurePointer p)
    {
        // Passing true forces the notification. Passing false leaves it to the DIALOG.CALLFAIL
        // parameter.
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.CALLFAIL");
        }
        // getName() runs before the dialog decision, so p must be non-null even when no dialog is
        // shown.
        String tag = p.getName();
        return doDialog ? callFailure(tag) : false;
    }

    /**
     * Generates a call failure notification as specified by the
     * dialog.callfail parameter for the named program.
     *
     * @param doDialog True if dialog should appear
     * @param s Name of the called program
     */
    public boolean callFailure(boolean doDialog, String s)
    {
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.CALLFAIL");
        }

        return doDialog ? callFailure(s) : false;
    }

    /**
     * Generates a call failure notification for the named program
     * using the last recorded throwable.
     *
     * @param s Name of the called program
     */
    public boolean callFailure(String s)
    {
        // Uses whatever setThrowable last recorded, which may be null if none was recorded.
        return callFailure(lastThrowable, s);
    }

    /**
     * Generates a call failure notification as specified by the
     * dialog.callfail parameter for the named program with the supplied message.
     *
     * @param doDialog True if dialog should appear
     * @param programName Name of the called program
     * @param message Explanatory message
     */
    public boolean callFailure(boolean doDialog, String programName, String message)
    {
        if (!doDialog)
        {
            doDialog = isParameter("DIALOG.CALLFAIL");
        }

        return doDialog ? callFailure(programName, message) : false;
    }
  public boolean callFailure(String calledProgramName, String moreInfo)
  {
    // This uses the last stored throwable, which may be null.
    return callFailure(lastThrowable, calledProgramName, moreInfo);
  }

  public boolean callFailure(boolean suppress, Throwable callException, String calledProgramName)
  {
    // A caller's true request always reports. Otherwise the DIALOG.CALLFAIL parameter decides, and
    // false is returned with nothing raised when it is unset.
    if (!suppress) suppress = isParameter("DIALOG.CALLFAIL");

    if (suppress)
    {
      return callFailure(callException, calledProgramName);
    }

    return false;
  }

  public boolean callFailure(Throwable callFailure, String calledProgramName)
  {
    return callFailure(callFailure, calledProgramName, null);
  }

  /**
   * Reports a call failure when requested directly or through the DIALOG.CALLFAIL parameter.
   *
   * @param suppress Report the failure even if DIALOG.CALLFAIL is not set?
   * @param moreInfo Information describing the error
   * @param callFailure A Throwable that was at the cause of the call failure
   * @param calledProgramName The name of the called program
   */
  public boolean callFailure(boolean suppress, Throwable callFailure, String calledProgramName, String moreInfo)
  {
    if (!suppress) suppress = isParameter("DIALOG.CALLFAIL");

    if (suppress)
    {
      return callFailure(callFailure, calledProgramName, moreInfo);
    }

    return false;
  }

  /**
   * Raises a runtime error for a call failure. Outside a transaction environment the error is
   * caught and true is returned.
   *
   * @param moreInfo Information describing the error
   * @param callFailure A Throwable that was at the cause of the call failure
   * @param calledProgramName The name of the called program
   */
  public boolean callFailure(Throwable callFailure, String calledProgramName, String moreInfo)
  {
    boolean returnFailure = false;
    Throwable failureThrowable = callFailure;

    if (calledProgramName == null) calledProgramName = "COBOL Program";

    if (moreInfo == null)
    {
      // Default text, e.g. "Error calling 'COBOL Program'" when both names are null.
      moreInfo = ResourceManager.get("dialog.error_calling", "Error calling") + " '" + calledProgramName + "'";
    }

    // An IPCException contributes its message to the text. Its wrapped exception, when present,
    // replaces it as the reported cause.
    if (failureThrowable instanceof IPCException ipc)
    {
      String moreMessage = ipc.getMessage();

      if (moreMessage != null) moreInfo += ": " + moreMessage;

      Throwable ipcException = ipc.getIPCException();

      if (ipcException != null) failureThrowable = ipcException;
    }

    // Inside a transaction environment, whatever runtimeError throws reaches the caller. Outside
    // one, any Exception is logged and turned into a true return, so callers must check the
    // result.
    if (transactionEnvironment != null)
    {
      CobolException.runtimeError(moreInfo, failureThrowable);
    }
    else
    {
      try
      {
        CobolException.runtimeError(moreInfo, failureThrowable);
      }
      catch (Exception anyException)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception anyException)");
          anyException.printStackTrace();
        }
        returnFailure = true;
      }
    }

    return returnFailure;
  }

  private int currentThread = -1;

  public int getCurrentThread() {return currentThread;}

  public void setCurrentThread(int val) {this.currentThread = val;}

  @Override
  public String toString()
  {
    // Any failure is logged and the text built so far is returned. toString never throws an
    // Exception.
    StringBuilder buf = new StringBuilder();

    try
    {
      String linesep = System.getProperty("line.separator");

      if (linesep == null) linesep = "\n";

      buf.append(linesep).append(linesep);

      if (programIsCalled)
      {
        buf.append("PROGRAM IS CALLED SUBPROGRAM").append(linesep);
      }

      if (returnCode != null)
        buf.append("RETURN-CODE = ").append(returnCode.toInt()).append(linesep);

      if (conditionCode != null)
        buf.append("CONDITION-CODE = ").append(conditionCode.toInt()).append(linesep);

      // Event data is formatted in its own try, so a failure while formatting the event object
      // still lets the XML and section lines follow.
      try
      {
        // The default event data is empty, so nothing is printed until it is set.
        if (eventData != null && !eventData.equals(""))
          buf.append("EVENT DATA = {").append(eventData).append("}").append(linesep);

        if (eventObject != null)
          buf.append("EVENT OBJECT = {").append(eventObject).append("}").append(linesep);
      }
      catch (Exception eventException)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception eventException)");
          eventException.printStackTrace();
        }
      }

      if (xmlCode != null)
        buf.append("XML-CODE: ").append(xmlCode.toInt()).append(linesep);

      if (xmlEvent != null)
        buf.append("XML-EVENT: '").append(xmlEvent).append('\'').append(linesep);

      if (xmlText != null)
        buf.append("XML-TEXT: '").append(xmlText).append('\'').append(linesep);

      if (xmlNText != null)
        buf.append("XML-NTEXT: ").append(xmlNText).append('\'').append(linesep);

      buf.append(linesep);

      if (shr != null) buf.append("HAS SHARED-STORAGE SECTION").append(linesep);
      if (fil != null) buf.append("HAS FILE SECTION").append(linesep);
      if (wrk != null || wrks != null) buf.append("HAS WORKING-STORAGE SECTION").append(linesep);
      if (scr != null) buf.append("HAS SCREEN SECTION").append(linesep);
      if (lcl != null) buf.append("HAS LOCAL-STORAGE SECTION").append(linesep);
      if (lnk != null || lnks != null) buf.append("HAS LINKAGE SECTION").append(linesep);
      if (cns != null) buf.append("HAS CONSTANT SECTION").append(linesep);
    }
    catch (Exception e)
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }
    }
    return buf.toString();
  }

  public String eventData = "";
  public Object eventObject;

  private Display returnCode;
  private Numeric conditionCode;

  private Numeric xmlCode;
  private Variable xmlEvent;
  private Variable xmlText;
  private Variable xmlNText;

  /**
   * Creates a context for the named program.
   *
   * @param aProgramName The CobolIdentifier name of the program.
   */
  public Context(String aProgramName)
  {
    this(null, aProgramName, null);
  }

  public Context()
  {
    this(null, "default", null);
  }

  /**
   * Creates a context from the given base context, with its program name and program.
   *
   * @param base The context that becomes the parent.
   */
  public Context(Context base)
  {
    this(base, base.programName, base.program);
  }

  /**
   * Creates a context from the given base context for the named program.
   *
   * @param base The context that becomes the parent.
   * @param aProgramName The CobolIdentifier name of the program.
   */
  public Context(Context base, String aProgramName)
  {
    this(base, aProgramName, base.program);
  }

  public Context(Context base, String aProgramName, Object prog)
  {
    populateFromParent(base, aProgramName, prog);
  }

  public void populateFromParent(Context base)
  {
    populateFromParent(base, base.programName, base.program);
  }

  /**
   * Sections, tables, maps, SQL context and return code are taken from the base by reference, not
   * copied, so a change through this context is seen by the base and the reverse. Condition code,
   * XML fields and the procedure section are not taken from the base.
   */
  public void populateFromParent(Context base, String aProgramName, Object prog)
  {
    program = prog;

    if (base != null)
    {
      returnCode = base.returnCode;

      programIsCalled = base.programIsCalled;
      programContextInSession = base.programContextInSession;
      externalIdentifiers = base.externalIdentifiers;
      externalFileIdentifiers = base.externalFileIdentifiers;
      setParent(base);

      sqlContext = base.sqlContext;

      entryPointsDeclared = base.entryPointsDeclared;

      lnkPointerMemory = base.lnkPointerMemory;
      lnkArrayTable = base.lnkArrayTable;

      shr = base.shr;
      shrTable = base.shrTable;

      fil = base.fil;
      filTable = base.filTable;

      wrk = base.wrk;
      wrkTable = base.wrkTable;

      cns = base.cns;
      cnsTable = base.cnsTable;

      scr = base.scr;
      scrTable = base.scrTable;

      cmn = base.cmn;
      cmnTable = base.cmnTable;

      rpt = base.rpt;
      rptTable = base.rptTable;

      lcl = base.lcl;
      lclTable = base.lclTable;

      lnk = base.lnk;
      lnkTable = base.lnkTable;

      wrks = base.wrks;
      wrksTable = base.wrksTable;

      lnks = base.lnks;
      lnksTable = base.lnksTable;

      transactionEnvironment = base.transactionEnvironment;
      // JVM-ERROR-EXIT is a global parameter, so entering a transaction environment changes it for
      // every context, not just this one.
      if (transactionEnvironment != null) RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

      if (aProgramName == null)
      {
        programName = base.programName;
      }
      else
      {
        programName = aProgramName;
      }
    }
    else
    {
      if (prog != null)
      {
        // Only a root context (no base) records its program, and only the first instance stored
        // under a key is kept. The key comes from getGlobalProgramByName; if that returns null,
        // the ConcurrentHashMap call throws NullPointerException.
        if (instancesLoadMap_TL.get().get(getGlobalProgramByName(normalizeName(aProgramName), null)) == null)
          instancesLoadMap_TL.get().put(getGlobalProgramByName(normalizeName(aProgramName), null), prog);
      }
      programName = aProgramName;

      programContextInSession = new ConcurrentHashMap<>();
      externalIdentifiers = new ConcurrentHashMap<>();
      externalFileIdentifiers = new ConcurrentHashMap<>();
      // Only a root context gets a new return code. Child contexts share their parent's, so a
      // value set in a callee stays visible to the caller.
      returnCode = new Display("99999", "0");
    }

    resolveTransactionEnvironmentSqlConnection();

    // The handle holds this context's hash code, e.g. hashCode 12345 gives "12345".
    // getAncestorFromHash can later find the context by that value. It is rebuilt on every call.
    handleVariable = new Numeric("9(10)", Integer.toString(hashCode()));
  }

  /**
   * Unlike populateFromParent, this keeps the existing return code and handle when copy is null,
   * and it clears the called flag and the parent.
   */
  public void setupContext(Context copy, String aProgramName, Object prog)
  {
    program = prog;

    if (copy != null)
    {
      returnCode = copy.returnCode;

      programIsCalled = copy.programIsCalled;
      programContextInSession = copy.programContextInSession;
      externalIdentifiers = copy.externalIdentifiers;
      externalFileIdentifiers = copy.externalFileIdentifiers;
      // Skipping self keeps the parent chain free of a loop. A context that is its own parent
      // would make the ancestor walks below run forever when no name matches.
      if (copy != this) setParent(copy);

      sqlContext = copy.sqlContext;

      entryPointsDeclared = copy.entryPointsDeclared;

      lnkPointerMemory = copy.lnkPointerMemory;
      lnkArrayTable = copy.lnkArrayTable;

      shr = copy.shr;
      shrTable = copy.shrTable;

      fil = copy.fil;
      filTable = copy.filTable;

      wrk = copy.wrk;
      wrkTable = copy.wrkTable;

      cns = copy.cns;
      cnsTable = copy.cnsTable;

      scr = copy.scr;
      scrTable = copy.scrTable;

      cmn = copy.cmn;
      cmnTable = copy.cmnTable;

      rpt = copy.rpt;
      rptTable = copy.rptTable;

      lcl = copy.lcl;
      lclTable = copy.lclTable;

      lnk = copy.lnk;
      lnkTable = copy.lnkTable;

      wrks = copy.wrks;
      wrksTable = copy.wrksTable;

      lnks = copy.lnks;
      lnksTable = copy.lnksTable;

      transactionEnvironment = copy.transactionEnvironment;
      if (transactionEnvironment != null) RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

      if (aProgramName == null)
      {
        programName = copy.programName;
      }
      else
      {
        programName = aProgramName;
      }
    }
    else
    {
      if (prog != null)
      {
        if (instancesLoadMap_TL.get().get(getGlobalProgramByName(normalizeName(aProgramName), null)) == null)
          instancesLoadMap_TL.get().put(getGlobalProgramByName(normalizeName(aProgramName), null), prog);
      }
      programName = aProgramName;
      programIsCalled = false;

      programContextInSession = new ConcurrentHashMap<>();
      externalIdentifiers = new ConcurrentHashMap<>();
      externalFileIdentifiers = new ConcurrentHashMap<>();

      setParent(null);
    }

    resolveTransactionEnvironmentSqlConnection();
  }

  /**
   * Any failure getting the "default" connection is ignored, and the previous SQL connection is
   * left unchanged.
   */
  private void resolveTransactionEnvironmentSqlConnection()
  {
    if (transactionEnvironment != null)
    {
      try
      {
        Connection con = ((TransactionEnvironmentLean) transactionEnvironment).getSqlConnection("default");
        setSqlConnection("default", con);
      }
      catch (Exception err)
      {
        // IGNORE
      }
    }
  }

  public Context create(Context prev)
  {
    return new Context(prev);
  }

  public Context create()
  {
    return new Context();
  }

  private String packageName;

  /**
   * Sets the package name, ending it with a dot.
   *
   * @param packageName The package name.
   */
  public void setPackage(String packageName)
  {
    if (packageName == null) return;
    // For example, "com.app" becomes "com.app.", so class names can be appended directly. Null
    // leaves the current value unchanged.
    if (!packageName.endsWith(".")) packageName += '.';
    this.packageName = packageName;
  }

  /**
   * This returns the called program object by name, comparing names by reference.
   *
   * @param name The name of the program to find in the context.
   */
  public Object program(String name)
  {
    // The search starts at the parent, so this context's own program is never returned. Only the
    // same String object matches, not an equal one.
    Context find = parent; while (find != null) {if (find.programName == name) return find.program; else find = find.parent;}
    return null;
  }

  /**
   * This returns the called program object by name, using equals instead of ==
   *
   * @param name The name of the program to find in the context.
   */
  public Object programEquals(String name)
  {
    // Every ancestor up to the match must have a non-null program name, or equals is called on
    // null.
    Context find = parent; while (find != null) {if (find.programName.equals(name)) return find.program; else find = find.parent;}
    return null;
  }

  /**
   * This returns the called program object by name, ignoring case.
   *
   * @param name The name of the program to find in the context.
   */
  public Object programEqualsIgnoreCase(String name)
  {
    Context find = parent; while (find != null) {if (find.programName.equalsIgnoreCase(name)) return find.program; else find = find.parent;}
    return null;
  }

  /**
   * This method is called to setup the transaction environment for a program running internal to a transaction environment.
   */
  public void setTransactionEnvironment(Object environment)
  {
    transactionEnvironment = environment;
    if (transactionEnvironment != null) RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");
  }

  /**
   * This method returns the transaction environment.
   */
  public Object getTransactionEnvironment()
  {
    return transactionEnvironment;
  }

  /**
   * This method tells us if we are in a transaction environment.
   *
   * @return The current setting for whether this program is running (or is part of) in a transaction environment.
   */
  @Override
  public boolean isExecutingInTransactionEnvironment()
  {
    return (transactionEnvironment != null);
  }

  /**
   * This method will access the program.
   */
  public Object getProgram()
  {
    return program;
  }

  /**
   * This method tells us if a program is called or not.
   *
   * @return The current program state, called or not.
   */
  public boolean isProgramCalled() {return programIsCalled;}

  /**
   * This method is called to set the program state.
   *
   * @param state The new state of the program, either called or not.
   */
  public void setProgramCalled(boolean state)
  {
    programIsCalled = state;
  }

  /**
   * This method is called to set the program state to called and the return code to zero.
   */
  public void setProgramCalled()
  {
    // A new call always starts with a return code of zero.
    programIsCalled = true;
    getReturnCode().move(0);
  }

  /**
   * Dropping the local-storage section and table forces a fresh one for this run. The parent still
   * holds its own reference. The method returns this so calls can be chained.
   */
  public Context defaultThread()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  public Context defaultInvoke()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  /**
   * Shared storage, linkage pointer memory and the linkage array table are kept. Only defaultData
   * clears those too.
   */
  public Context defaultSession()
  {
    fil = null;
    filTable = null;

    wrk = null;
    wrkTable = null;

    cns = null;
    cnsTable = null;

    scr = null;
    scrTable = null;

    cmn = null;
    cmnTable = null;

    rpt = null;
    rptTable = null;

    lcl = null;
    lclTable = null;

    lnk = null;
    lnkTable = null;

    wrks = null;
    wrksTable = null;

    lnks = null;
    lnksTable = null;

    return this;
  }

  public Context defaultData()
  {
    lnkPointerMemory = null;
    lnkArrayTable = null;

    shr = null;
    shrTable = null;

    fil = null;
    filTable = null;

    wrk = null;
    wrkTable = null;

    cns = null;
    cnsTable = null;

    scr = null;
    scrTable = null;

    cmn = null;
    cmnTable = null;

    rpt = null;
    rptTable = null;

    lcl = null;
    lclTable = null;

    lnk = null;
    lnkTable = null;

    wrks = null;
    wrksTable = null;

    lnks = null;
    lnksTable = null;

    return this;
  }

  public Context defaultCall()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  public Context defaultRecursive()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  /**
   * This method tells us if this program needs an own thread of execution.
   *
   * @return The current value of can thread.
   */
  public boolean canThread()
  {
    // Inside a transaction environment, no own thread, unique session or exit is used.
    return (transactionEnvironment == null);
  }

  /**
   * This method tells us if this program needs a unique memory session.
   *
   * @return The current status of its memory session requirement.
   */
  public boolean canSession()
  {
    return (transactionEnvironment == null);
  }

  /**
   * This method tells us if this program needs an isolated call space.
   *
   * @return The current status of its call space requirements.
   */
  public boolean canCall()
  {
    return true;
  }

  public boolean canCancel()
  {
    return true;
  }

  /**
   * This method tells us if the program is expected to be exited.
   *
   * @return The current value of can exit.
   */
  public boolean canExit()
  {
    return (transactionEnvironment == null);
  }

  /**
   * This is the method to access the name of a program.
   *
   * @return The current value of ProgramName.
   */
  public String getProgramName()
  {
    return programName;
  }

  public void setParent(Context val)
  {
    parent = val;
  }

  public Context getParent()
  {
    return parent;
  }

  /**
   * Recursion depth equals the length of the parent chain. A null context ends the walk with null.
   */
  public static Context getAncestorFromHash(Context context, int hash)
  {
    if (context == null)
      return context;
    else
    if (context.hashCode() == hash)
      return context;
    else
      return getAncestorFromHash(context.getParent(), hash);
  }

  /**
   * A null name matches nothing and returns null after walking the whole chain. Every program name
   * on the chain must be non-null.
   */
  public static Context getAncestorFromName(Context context, String name)
  {
    if (context == null)
      return context;
    else
    if (context.getProgramName().equalsIgnoreCase(name))
      return context;
    else
      return getAncestorFromName(context.getParent(), name);
  }

  /**
   * This method retrieves an environment parameter setting.
   *
   * @param name The name of the environment parameter.
   * @return String The environment value (or null if there is no environment for that name).
   */
  public String getParameter(String name)
  {
    return RuntimeEnvironment.getGlobalParameter(name);
  }

  /**
   * This method retrieves an environment parameter setting.
   *
   * @param arg The position of the argument starting from 0.
   * @return String The environment value (or null if there is no environment for that name).
   */
  public String getParameter(int arg)
  {
    return RuntimeEnvironment.getGlobalRuntimeEnvironment().getParameter(arg);
  }

  private String currentEnvironmentValue;
  private String currentEnvironmentName;

  private void setParameterInternal(String name, String value)
  {
    // The name and value are recorded before any checks, including null ones.
    currentEnvironmentName = name;
    currentEnvironmentValue = value;

    if (name != null)
    {
      // For example, "log.level" passes "level" to setLogging. The full name is still stored as a
      // global parameter.
      if (name.startsWith("log."))
      {
        setLogging(name.substring(4), value);
      }

      // Matching ignores case and treats '_' like '-', so "code_suffix" selects CODE-SUFFIX.
      String normalizedName = name.toUpperCase().replace('_','-');

      if ("CODE-MAPPING".equals(normalizedName))
      {
        supportsCodeMapping = RuntimeEnvironment.isParameterValue(value);
      }

      // Code suffix, mapping and case are static, so setting them in any context changes them for
      // all contexts.
      if ("CODE-SUFFIX".equals(normalizedName))
      {
        codeSuffix = value;

        if (codeSuffix != null && codeSuffix.length() > 0)
        {
          // For example, "acu" becomes ".acu" and sets the ACU flag. An empty or null value clears
          // the flag but is stored as given.
          if (codeSuffix.charAt(0) != '.') codeSuffix = '.' + codeSuffix;
          codeSuffixIsAcu = codeSuffix.equalsIgnoreCase(".acu");
        }
        else
        {
          codeSuffixIsAcu = false;
        }
      }

      if ("CODE-CASE".equals(normalizedName))
      {
        if (value != null)
        {
          codeCase = ConvertData.parseInt(value);
        }
        else
        {
          // A null value resets the case setting to 0.
          codeCase = 0;
        }
      }
    }

    RuntimeEnvironment.setGlobalParameter(name, value);
  }

  /**
   * This method is used to setup an environment parameter.
   *
   * @param name The name of the parameter.
   * @param value The value of the parameter to set.
   */
  public void setParameter(String name, String value)
  {
    if (name != null) name = name.trim();
    if (value != null) value = value.trim();

    // The parameter is set both in the system properties and in the runtime parameters.
    try
    {
      // Properties rejects a null name or value. A null name therefore throws here, is logged, and
      // only the runtime parameter is set. A null value removes the system property instead.
      Properties p = System.getProperties();
      if (value != null)
        p.put(name,value);
      else
        p.remove(name);
     }
    catch(Exception securityException)
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception securityException)");
        securityException.printStackTrace();
      }
    }

    setParameterInternal(name, value);
    // This is the only difference from setEnvironment: variables are reconfigured after the
    // parameter changes.
    Variable.reconfig();
  }

  /**
   * This method is used to determine if a parameter is set or not.
   *
   * @param name The name of the parameter to determine its set state.
   * @return The state of the parameter, set or not.
   */
  public boolean isParameter(String name)
  {
    String value = getParameter(name);
    return RuntimeEnvironment.isParameterValue(value);
  }

  /**
   * This method is used to setup an environment parameter.
   *
   * @param name The name of the parameter.
   * @param value The value of the parameter to set.
   */
  public void setEnvironment(String name, String value)
  {
    if (name != null) name = name.trim();
    if (value != null) value = value.trim();

    // The value is set both in the system properties and in the runtime parameters.
    try
    {
      Properties p = System.getProperties();
      if (value != null)
        p.put(name,value);
      else
        p.remove(name);
     }
    catch(Exception securityException)
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception securityException)");
        securityException.printStackTrace();
      }
    }

    setParameterInternal(name, value);
  }

  public Section getShr() {return shr;}
  public Section getFil() {return fil;}
  public Section getWrk() {return wrk;}
  public Section getCns() {return cns;}
  public Section getScr() {return scr;}
  public Section getCmn() {return cmn;}
  public Section getRpt() {return rpt;}
  public Section getLcl() {return lcl;}
  public Section getLnk() {return lnk;}
  public Section getPrc() {return prc;}

  /**
   * Levels count from 0. A level past the end returns null instead of throwing, e.g. level 2 on a
   * list of size 2.
   */
  public Section getWrk(int level) {return (wrks != null && wrks.size() >= level+1) ? wrks.get(level) : null;}
  public Section getLnk(int level) {return (lnks != null && lnks.size() >= level+1) ? lnks.get(level) : null;}

  public void setShr(Section val) {this.shr = val;}
  public void setFil(Section val) {this.fil = val;}
  public void setWrk(Section val) {this.wrk = val;}
  public void setCns(Section val) {this.cns = val;}
  public void setScr(Section val) {this.scr = val;}
  public void setCmn(Section val) {this.cmn = val;}
  public void setRpt(Section val) {this.rpt = val;}
  public void setLcl(Section val) {this.lcl = val;}
  public void setLnk(Section val) {this.lnk = val;}
  public void setPrc(Section val) {this.prc = val;}

  public void setWrk(Section val, int level)
  {
    if (wrks == null) wrks = new ArrayList<>();
    // grow the list so the level can be set
    while (wrks.size() <= level) wrks.add(null);
    wrks.set(level, val);
  }

  public void setLnk(Section val, int level)
  {
    if (lnks == null) lnks = new ArrayList<>();
    // grow the list so the level can be set
    while (lnks.size() <= level) lnks.add(null);
    lnks.set(level, val);
  }

  /**
   * The fill methods set a section only when none is present, so one inherited from a parent is
   * kept.
   */
  public void fillShr(Section val) {if (shr == null) setShr(val);}
  public void fillFil(Section val) {if (fil == null) setFil(val);}
  public void fillWrk(Section val) {if (wrk == null) setWrk(val);}
  public void fillCns(Section val) {if (cns == null) setCns(val);}
  public void fillScr(Section val) {if (scr == null) setScr(val);}
  public void fillCmn(Section val) {if (cmn == null) setCmn(val);}
  public void fillRpt(Section val) {if (rpt == null) setRpt(val);}
  public void fillLcl(Section val) {if (lcl == null) setLcl(val);}
  public void fillLnk(Section val) {if (lnk == null) setLnk(val);}
	
	
	/**
	 * Sets slot n only when the list is absent, too short or holds null there; an existing section
	 * at n is kept.
	 */
	public void fillWrk(Section val, int n) {
		if ((wrks == null) || (wrks.size() < n + 1) || (wrks.get(n) == null)) {
			setWrk(val, n);
		}
	}

	/**
	 * Sets slot n only when the list is absent, too short or holds null there; an existing section
	 * at n is kept.
	 */
	public void fillLnk(Section val, int n) {
		if ((lnks == null) || (lnks.size() < n + 1) || (lnks.get(n) == null)) {
			setLnk(val, n);
		}
	}

	public boolean isShr() {
		return (shr != null);
	}

	public boolean isFil() {
		return (fil != null);
	}

	public boolean isWrk() {
		return (wrk != null);
	}

	public boolean isCns() {
		return (cns != null);
	}

	public boolean isScr() {
		return (scr != null);
	}

	public boolean isCmn() {
		return (cmn != null);
	}

	public boolean isRpt() {
		return (rpt != null);
	}

	public boolean isLcl() {
		return (lcl != null);
	}

	public boolean isLnk() {
		return (lnk != null);
	}

	public boolean isWrk(int n) {
		return (wrks.get(n) != null);
	}

	public boolean isLnk(int n) {
		return (lnks.get(n) != null);
	}

	/**
	 * Creates and keeps an empty map on first use, so later calls and setlnkArrayTable work on the
	 * same map.
	 */
	public Map<Object, Object> getlnkArrayTable() {
		// if null, return an empty Map and set it to that
		Map<Object, Object> lnkArrayTable;
		if (this.lnkArrayTable != null) {
			lnkArrayTable = this.lnkArrayTable;
		} else {
			this.lnkArrayTable = lnkArrayTable = new ConcurrentHashMap<Object, Object>();
		}
		return lnkArrayTable;
	}

	public String getlnkPointerMemory() {
		// if null, return an empty String, and set lnkPointerMemory to that 
		String lnkPointerMemory;
		if (this.lnkPointerMemory != null) {
			lnkPointerMemory = this.lnkPointerMemory;
		} else {
			lnkPointerMemory = "";
			this.lnkPointerMemory = "";
		}
		return lnkPointerMemory;
	}

	// handling reserved section data
	public ConcurrentHashMap<String, Object> getShrData() {
		ConcurrentHashMap<String, Object> shrTable;
		if (this.shrTable != null) {
			shrTable = this.shrTable;
		} else {
			this.shrTable = shrTable = new ConcurrentHashMap<String, Object>();
		}
		return shrTable;
	}

	public ConcurrentHashMap<String, Object> getFilData() {
		ConcurrentHashMap<String, Object> filTable;
		if (this.filTable != null) {
			filTable = this.filTable;
		} else {
			this.filTable = filTable = new ConcurrentHashMap<String, Object>();
		}
		return filTable;
	}

	public ConcurrentHashMap<String, Object> getWrkData() {
		ConcurrentHashMap<String, Object> wrkTable;
		if (this.wrkTable != null) {
			wrkTable = this.wrkTable;
		} else {
			this.wrkTable = wrkTable = new ConcurrentHashMap<String, Object>();
		}
		return wrkTable;
	}

	public ConcurrentHashMap<String, Object> getCnsData() {
		ConcurrentHashMap<String, Object> cnsTable;
		if (this.cnsTable != null) {
			cnsTable = this.cnsTable;
		} else {
			this.cnsTable = cnsTable = new ConcurrentHashMap<String, Object>();
		}
		return cnsTable;
	}

	public ConcurrentHashMap<String, Object> getScrData() {
		ConcurrentHashMap<String, Object> scrTable;
		if (this.scrTable != null) {
			scrTable = this.scrTable;
		} else {
			this.scrTable = scrTable = new ConcurrentHashMap<String, Object>();
		}
		return scrTable;
	}

	public ConcurrentHashMap<String, Object> getCmnData() {
		ConcurrentHashMap<String, Object> cmnTable;
		if (this.cmnTable != null) {
			cmnTable = this.cmnTable;
		} else {
			this.cmnTable = cmnTable = new ConcurrentHashMap<String, Object>();
		}
		return cmnTable;
	}

	public ConcurrentHashMap<String, Object> getRptData() {
		ConcurrentHashMap<String, Object> rptTable;
		if (this.rptTable != null) {
			rptTable = this.rptTable;
		} else {
			this.rptTable = rptTable = new ConcurrentHashMap<String, Object>();
		}
		return rptTable;
	}

	public ConcurrentHashMap<String, Object> getLclData() {
		ConcurrentHashMap<String, Object> lclTable;
		if (this.lclTable != null) {
			lclTable = this.lclTable;
		} else {
			this.lclTable = lclTable = new ConcurrentHashMap<String, Object>();
		}
		return lclTable;
	}

	public ConcurrentHashMap<String, Object> getLnkData() {
		ConcurrentHashMap<String, Object> lnkTable;
		if (this.lnkTable != null) {
			lnkTable = this.lnkTable;
		} else {
			this.lnkTable = lnkTable = new ConcurrentHashMap<String, Object>();
		}
		return lnkTable; // data in linkage section
	}

	// handling indexed data
	public ConcurrentHashMap<String, Object> getWrkData(int n) {
		// indexed work memory section data
		if (wrksTable == null) {
			// Initializes an empty ArrayList with the specified initial capacity
			wrksTable = new ArrayList<ConcurrentHashMap<String,Object>>(n + 64);
		}
		while (wrksTable.size() <= n) wrksTable.add(new ConcurrentHashMap<String, Object>());
		return wrksTable.get(n);
	}
	
	public ConcurrentHashMap<String, Object> getLnkData(int n) {
		// indexed link memory section data
		if (lnksTable == null) {
			// Initializes an empty ArrayList with the specified initial capacity
			lnksTable = new ArrayList<ConcurrentHashMap<String,Object>>(n + 64);
		}
		while (lnksTable.size() <= n) lnksTable.add(new ConcurrentHashMap<String, Object>());
		return lnksTable.get(n);
	}

	// variables in tables by section and by name (without prefix)
	public Object getShrData(String name) { 
		return (shrTable != null) ? shrTable.get(name) : null; 
	}
	
	public Object getFilData(String name) { 
		// data in file section
		return (filTable != null) ? filTable.get(name) : null; 
	}
	
	public Object getWrkData(String name) { 
		return (wrkTable != null) ? wrkTable.get(name) : null; 
	}
	
	public Object getCnsData(String name) { 
		return (cnsTable != null) ? cnsTable.get(name) : null; 
	}
	
	public Object getScrData(String name) { 
		return (scrTable != null) ? scrTable.get(name) : null; 
	}
	
	public Object getCmnData(String name) { 
		return (cmnTable != null) ? cmnTable.get(name) : null; 
	}
	
	public Object getRptData(String name) { 
		return (rptTable != null) ? rptTable.get(name) : null; 
	}
	
	public Object getLclData(String name) { 
		return (lclTable != null) ? lclTable.get(name) : null; 
	}
	
	public Object getLnkData(String name) { 
		// data in linkage section
		return (lnkTable != null) ? lnkTable.get(name) : null; 
	}

	// indexed variables in tables by section, name, and index
	public Object getWrkData(String name, int n) {
		// indexed work memory section data
		return ((wrksTable != null) && (wrksTable.size() >= n + 1)) 
			? wrksTable.get(n).get(name) 
			: null;
	}
	
	public Object getLnkData(String name, int n) {
		// indexed link memory section data
		return ((lnksTable != null) && (lnksTable.size() >= n+1))
			? lnksTable.get(n).get(name) 
			: null;
	}

	public void setlnkArrayTable(Object child, Object parent) {
		if (lnkArrayTable == null) {
			lnkArrayTable = new ConcurrentHashMap<Object, Object>();
		}
		lnkArrayTable.put(child, parent);
	}

	public void setlnkPointerMemory(String str) {
		lnkPointerMemory = str;
	}

	// variables in tables by section and by name (without prefix)
	public void setShrData(String name, Object val) {
		if (shrTable == null) {
			shrTable = new ConcurrentHashMap<String, Object>();
		}
		shrTable.put(name,  val); 
	}
	
	public void setFilData(String name, String val) { // data in file section
		if (filTable == null) {
			filTable = new ConcurrentHashMap<String, Object>();
		}
		filTable.put(name,  val); 
	}

	public void setWrkData(String name, String val) {
		if (wrkTable == null) {
			wrkTable = new ConcurrentHashMap<String, Object>();
		}
		wrkTable.put(name,  val); 
	}
	
	public void setCnsData(String name, String val) {
		if (cnsTable == null) {
			cnsTable = new ConcurrentHashMap<String, Object>();
		}
		cnsTable.put(name,  val); 
	}
	
	public void setScrData(String name, String val) {
		if (scrTable == null) {
			scrTable = new ConcurrentHashMap<String, Object>();
		}
		scrTable.put(name,  val); 
	}
	
	public void setCmnData(String name, String val) {
		if (cmnTable == null) {
			cmnTable = new ConcurrentHashMap<String, Object>();
		}
		cmnTable.put(name,  val); 
	}
	
	public void setRptData(String name, String val) {
		if (rptTable == null) {
			rptTable = new ConcurrentHashMap<String, Object>();
		}
		rptTable.put(name,  val); 
	}
	
	public void setLclData(String name, String val) {
		if (lclTable == null) {
			lclTable = new ConcurrentHashMap<String, Object>();
		}
		lclTable.put(name,  val); 
	}
	
	public void setLnkData(String name, String val) { // data in linkage section
		if (lnkTable == null) {
			lnkTable = new ConcurrentHashMap<String, Object>();
		}
		lnkTable.put(name,  val); 
	}
	
	// indexed variables in tables by section, name, and index
	public void setWrkData(String name, String val, int n) {
		if (wrksTable == null) {
			wrksTable = new ArrayList<ConcurrentHashMap<String,Object>>(64);
		}

		getWrkData(n).put(name, val);
	}
	
	public void setLnkData(String name, String val, int n) {
		if (lnksTable == null) {
			lnksTable = new ArrayList<ConcurrentHashMap<String,Object>>(64);
		}
		getLnkData(n).put(name, val);
	}
	
	/**
	 * Copies references, not contents. After this both contexts share the same section tables,
	 * lists and session map, so writes through either are seen by both. A table still null in the
	 * base is created separately by each context later and is then not shared. A null base leaves
	 * this context unchanged.
	 */
	public void setBaseContext(Context baseContext) {
		if (baseContext == null) return;
		
		setParent(baseContext);
		
		returnCode = baseContext.returnCode;
		
		sqlContext = baseContext.sqlContext;
		
		entryPointsDeclared = baseContext.entryPointsDeclared;
		programName = baseContext.programName;
		program = baseContext.program;
		programIsCalled = baseContext.programIsCalled;
		programContextInSession = baseContext.programContextInSession;
		
		lnkPointerMemory = baseContext.lnkPointerMemory;
		lnkArrayTable = baseContext.lnkArrayTable;
		
		shr = baseContext.shr; 
		shrTable = baseContext.shrTable; 
		
		fil = baseContext.fil; 
		filTable = baseContext.filTable; 

		wrk = baseContext.wrk; 
		wrkTable = baseContext.wrkTable; 
		
		cns = baseContext.cns;
		cnsTable = baseContext.cnsTable;
		
		scr = baseContext.scr;
		scrTable = baseContext.scrTable;
		
		cmn = baseContext.cmn;
		cmnTable = baseContext.cmnTable;
		
		rpt = baseContext.rpt;
		rptTable = baseContext.rptTable;
		
		lcl = baseContext.lcl;
		lclTable = baseContext.lclTable;
		
		lnk = baseContext.lnk;
		lnkTable = baseContext.lnkTable;

		wrks = baseContext.wrks;
		wrksTable = baseContext.wrksTable;
		
		lnks = baseContext.lnks;
		lnksTable = baseContext.lnksTable;
	}

	/**
	 * Matching is case-insensitive and name must not be null. If obtaining the SQL connection
	 * throws, the error is logged and the lookup falls through the remaining checks to null.
	 */
	public Object getObject(String name) {
		name = name.toUpperCase();
		
	    if(name.equals("CONTEXT"))
	    	return this;
	    
	    if(name.equals("SQLCONTEXT"))
	    	return getSqlContext();
	    
	    if(name.equals("SQL"))
			try {
				return getSqlContext().getConnection();
			} catch (Exception e) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("catch(Exception e)");
					e.printStackTrace();
				}
			}
	    
	    if(name.equals("APPLET"))
	    	return Utilities.getApplet(); 
	    
	    if(name.equals("APPLETCONTEXT"))
	    	return Utilities.getApplet().getAppletContext();
	    
		return null;
	}
	
	/**
	 * Fills the SQL context only when this one has none, so an existing one is never replaced.
	 */
	public void restoreLazySessionValues(Context callContext) {
		if (sqlContext == null) sqlContext = callContext.sqlContext;
	}

	/**
	 * Trims, lowercases and turns hyphens into underscores: " Pay-Roll " becomes "pay_roll". Null
	 * is returned as is.
	 */
	private static String normalizeName(String name) {
		return (name != null) ? name.trim().toLowerCase().replace('-', '_') : name;
	}
	
	/**
	 * Session keys are normalized, so "Pay-Roll" and "pay_roll" share one entry and a later put
	 * replaces the earlier context.
	 */
	public void putProgramContextInSession(String name, Context context) {
		programContextInSession.put(normalizeName(name), context);
	}
	
	public void putProgramContextInSession(String name) {
		programContextInSession.put(normalizeName(name), this);
	}
	
	/**
	 * Maps a local program name through rows of {local, global}. The first column is compared with
	 * the normalized name, so it must be stored in normalized form. The first matching row wins;
	 * with no match or no table the name comes back unchanged.
	 */
	private static String getGlobalProgramByName(String localName, String[][] localNameConverter) {
		if (localNameConverter == null) 
			return localName;
		
		String normalName = normalizeName(localName);
		
		for (int i = 0; i < localNameConverter.length; ++i) {
			if (normalName.equals(localNameConverter[i][0])) {
				return localNameConverter[i][1];
			}
		}
		
		return localName;
	}
	
	/**
	 * Resolves a program name to a class by trying the cache, then up to six spellings, then the
	 * libcall package, then a HexCall class. Returns null when nothing loads. A VerifyError or
	 * OutOfMemoryError on any attempt sets a call fail code and is thrown as IPCException only if
	 * no later attempt returns a class.
	 */
	private Class<?> getClassByName(String name) throws IPCException {
		Class<?> c = null;
		
		try {
			// The cache is static and keyed by the name exactly as passed, so "Pay-Roll" and
			// "pay-roll" are cached separately. A null name makes ConcurrentHashMap.get throw; the
			// catch below absorbs that and the null check then returns null.
			c = stringToClassMap.get(name);
			if (c != null) return c;
		} catch (Exception exception) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(Exception exception): name=" + name + ". ");
			}
		}
		
		if (name == null) return null;
		
		final int minSetup = 0;
		final int maxSetup = 6;
		String attempt = null;
		String priorAttempt = null;
		
		// preventing our static classes, e.g. try, from being used as a program name
		String initialAttempt;
		// Forbidden names get a trailing underscore in every spelling, so "Try" is looked up as
		// "try_", "Try_" and "TRY_".
		if (forbidden.contains(name.toLowerCase())) { // case-insensitive
			initialAttempt = name + "_";
		} else {
			initialAttempt = name;
		}
		
		IPCException ipcException = null;
		
		int startAt;
		// Without a package only passes 3 to 5 run. With one, passes 0 to 2 try the package first
		// and passes 3 to 5 fall back to the default package.
		if (packageName == null) { // setup 3 is to only look in the default package
			startAt = 3;
		} else {
			startAt = minSetup;
		}
		
		// Get the class by various combinations of case and hyphen/underline, with and without the package.
		for (int pass = startAt; pass < maxSetup; ++pass) {
			switch (pass) {
				case 0: 
					// packageName is concatenated with no separator added, so it must carry its
					// own trailing dot.
					attempt = packageName + normalizeName(initialAttempt); // lowercase program name
					break;

				case 1: 
					attempt = packageName + initialAttempt; // original case program name
					break;

				case 2: 
					attempt = packageName + initialAttempt.toUpperCase().replace('-', '_'); // upper case program name
					break;

				case 3: 
					attempt = normalizeName(initialAttempt); // default package, lowercase program name
					break;

				case 4: 
					attempt = initialAttempt; // default package, original case program name
					break;

				case 5: 
					attempt = initialAttempt.toUpperCase().replace('-', '_'); // default package, upper case program name
					break;
			}
			
			// Skips a spelling already tried in the previous pass. For "payroll", passes 0 and 1
			// give the same string and only one load is made.
			if (attempt.equals(priorAttempt) == false) {
				priorAttempt = attempt;
				
				try {
					c = forName(attempt);
					
					try {
						// A failed put only loses caching; the class found is still returned.
						stringToClassMap.put(name, c);
					} catch (Exception bufferedClassException) {
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
						}
					}
					
					if (c != null) {
						return c;
					}
				} catch (VerifyError verifyError) {
					setCallFailCode(CALL_CORRUPTED_PROGRAM_FILE);
					ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer."); // 3
				} catch (ClassCastException classCastException) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(ClassCastException classCastException): attempt=" + attempt + ". c=" + c + ". ");
					}
				} catch (OutOfMemoryError outOfMemoryError) {
					setCallFailCode(CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM);
					ipcException = new IPCException(outOfMemoryError, "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB."); // 4
				} catch (Exception plainName) { // Class Not Found Exception
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.fine("catch(Exception plainName): attempt=" + attempt + ". c=" + c + ". ");
					}
				} catch (LinkageError linkageError) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(LinkageError linkageError): attempt=" + attempt + ". c=" + c + ". ");
					}
				}
			} 
		} // for each combination of package/name case and underline/dash
		
		// Only names listed in libcall are tried here, with '#' mapped to 'H': "ab#1" is looked up
		// as "ABH1".
		String utilityName = name.toUpperCase().replace('#', 'H');
		
		// Get the libcall class by package and program name.
		if (libcall.contains(utilityName)) {
			try {
				utilityName = "com.welbenex.ecs.libcall." + utilityName; // add the libcall package to the program name
				c = forName(utilityName);
						
				try {
					stringToClassMap.put(name, c);
				} catch (Exception bufferedClassException) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
					}
				}
				
				return c;
			} catch (VerifyError verifyError) {
				setCallFailCode(CALL_CORRUPTED_PROGRAM_FILE);
				ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer."); // 3
			} catch (ClassCastException classCastException) {
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finest("catch(ClassCastException classCastException)");
				}
			} catch (OutOfMemoryError outOfMemoryError) {
				setCallFailCode(CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM);
				ipcException = new IPCException(outOfMemoryError, "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB."); // 4
			} catch (Exception internalName) { // Class Not Found Exception
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finest("catch(Exception internalName)");
				}
			} catch (LinkageError linkageError) {
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finest("catch(LinkageError linkageError)");
				}
			}
		}
		
		// a single non-ASCII character as the name maps to a HexCall libcall class
		try {
			if (name.length() == 1 && name.charAt(0) >= 128) {
				String hexName = "HexCall" + Integer.toHexString(name.charAt(0) & 255).toUpperCase();
				c = forName("com.welbenex.ecs.libcall." + hexName);
						
				try {
					stringToClassMap.put(name, c);
				} catch (Exception bufferedClassException) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
					}
				}		
				
				return c;
			}
		} catch (VerifyError verifyError) {
			setCallFailCode(CALL_CORRUPTED_PROGRAM_FILE);
			ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer."); // 3
		} catch (ClassCastException classCastException) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(ClassCastException classCastException)");
			}
		} catch (OutOfMemoryError outOfMemoryError) {
			setCallFailCode(CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM);
			ipcException = new IPCException(outOfMemoryError, "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB."); // 4
		} catch (Exception internalName) { // Class Not Found Exception
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(Exception internalName)");
			}
		} catch (LinkageError linkageError) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(LinkageError linkageError)");
			}
		}
		
		// Reached only when every lookup failed; a recorded load error takes precedence over a
		// plain not-found null.
		if (ipcException != null) {
			throw ipcException;
		}
		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finest("Program name is not found. name=" + name + ". ");
		}
		
		return null;
	}
	
	/**
	 * Any failure is logged and turned into null. This includes an IPCException from class lookup
	 * and a loaded program that does not implement ICallableProgram.
	 */
	public ICallableProgram getEntryByVariable(Variable var, String[][] localNameConverter) {
		try {
			return (ICallableProgram) getInstanceByName(var.toString(), localNameConverter);
		} catch (Exception t) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception t)");
				t.printStackTrace();
			}
			
			return null;
		}
	}

	public ICallableProgram getEntryByName(String name, String[][] localNameConverter) {
		try {
			return (ICallableProgram) getInstanceByName(name, localNameConverter);
		} catch (Exception t) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception t)");
				t.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Instantiates through the public no-argument constructor and records the instance in this
	 * thread's load map. Any failure to instantiate is logged and yields null; only class-lookup
	 * errors propagate as IPCException.
	 */
	private Object getInstanceByName(String name, String[][] localNameConverter) throws IPCException {
		Class<?> c;
		
		// With no converter, redirectCall() is not consulted and the instance is keyed by its
		// normalized name.
		if (localNameConverter == null) {
			c = getClassByName(name);
			
			if (c != null) {
				try {
					final Object returnInstance = c.newInstance();
					final String globalName = getGlobalProgramByName(normalizeName(name), localNameConverter);
					instancesLoadMap_TL.get().put(globalName, returnInstance);
					return returnInstance;
				} catch (Exception instantiationException) {
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("catch(Exception instantiationException)");
						instantiationException.printStackTrace();
					} 
				}
			} 
			
			return null;
		} 

		c = getClassByName(getGlobalProgramByName(name, localNameConverter));
		
		if (c != null) {
			try {
				Object instance = c.newInstance();
				
				try {
					// Any class which implements the com.welbenex.ecs.exec.ICallableProgram interface can be callable
					// and thereby have a redirectCall() method.
					if (instance instanceof ICallableProgram) {
						// A non-null redirect replaces this instance with the program it names,
						// resolved recursively with the same converter; the chain is followed
						// until a program returns null.
						String redirect = ((ICallableProgram)instance).redirectCall();
						
						if (redirect != null) {
							instance = getInstanceByName(redirect, localNameConverter);
						}
					}
				} catch (Exception notCallableProgram) {
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("catch(Exception notCallableProgram)");
						notCallableProgram.printStackTrace();
					} 
				}
				
				// this is a thread local concurrent map
				
				final String globalName = getGlobalProgramByName(normalizeName(name), localNameConverter);
				instancesLoadMap_TL.get().put(globalName, instance);
				
				return instance;
			} catch (Exception instantiationException) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("catch(Exception instantiationException)");
					instantiationException.printStackTrace();
				} 
			}
		}
		
		return null;
	}
	
	public boolean getEntryPointsDeclared() {
		return entryPointsDeclared;
	}
	
	public void setEntryPointsDeclared() {
		entryPointsDeclared = true;
	}

	public void setEntryPointsDeclared(boolean state) {
		entryPointsDeclared = state;
	}

	/**
	 * Marks entry points as declared even when names is null. Null entries are skipped, and each
	 * other name is registered against this context.
	 */
	public void setEntryPoints(String[] names) {
		entryPointsDeclared = true;
		if (names == null) {
			return;
		}
		final int length = names.length;
		for (int i = 0; i < length; ++i) {
			if (names[i] != null) {
				putProgramContextInSession(names[i]);
			}
		}
	}

  public void setEntryPoints(ArrayList<String> names) {
    this.entryPointsDeclared = true;
    if (names == null) {
      return;
    }
    int length = names.size();
    String name = null;
    for (int i = 0; i < length; i++) {
      name = names.get(i);
      if (name != null) {
        putProgramContextInSession(name);
      }
    }
  }

  private static Class<?> getContextCall(String asName) {
    Class<?> c = null;
    asName = asName.toUpperCase();
    try {
      c = contextCallClasses.get(asName);
    } catch (Exception t) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }
    }
    try {
      if (c == null) {
        c = Class.forName("com.welbenex.ecs.exec.IContextCall" + asName);
        if (c != null) {
          contextCallClasses.put(asName, c);
        }
      }
    } catch (ClassNotFoundException e) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(ClassNotFoundException e)");
        e.printStackTrace();
      }
    } catch (LinkageError linkageError) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(LinkageError linkageError)");
        linkageError.printStackTrace();
      }
    }
    return c;
  }

  public Object call(
      ProcedurePointer p,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params) {
    if (p == null) throw new EcProgramPtrNull();
    p.perform();
    return null;
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param p - ProcedurePointer holding the reference to the program
   * @param normalizeName - The literal call without normalization
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @return always null
   */
  public Object call(
      ProcedurePointer p,
      String normalizeName,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params) {
    if (p == null) {
      throw new EcProgramPtrNull();
    }
    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finest(
          "call(pp,s,i,s[][],localNameconverter,params): p.getProgramObject().getClass().getName()="
              + p.getProgramObject().getClass().getName()
              + ". p.getString()="
              + p.getString()
              + ". p.getIdentifier()="
              + p.getIdentifier()
              + ". p.getName()="
              + p.getName()
              + ". p."
              + p.toDebugString2()
              + ". ");
    }
    try {
      call(p.getProgramObject().getClass().getName(), null, -1,
          localNameConverter, params, getReturnCode());
    } catch (Throwable e) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Throwable e)");
        e.printStackTrace();
      }
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      if (e instanceof Error) throw (Error) e;
      throw new IPCException(e, "Cannot call program");
    }
    return null;
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param p - ProcedurePointer holding the reference to the program
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   */
  public Object call(
      ProcedurePointer p,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params,
      Object returnCode) {
    if (p == null) throw new EcProgramPtrNull();
    return call(p, callingConvention, localNameConverter, params);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param p - ProcedurePointer holding the reference to the program
   * @param normalizeName - The literal call without normalization
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   */
  public Object call(
      ProcedurePointer p,
      String normalizeName,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params,
      Object returnCode) {
    if (p == null) {
      throw new EcProgramPtrNull();
    }
    return call(p, normalizeName, callingConvention, localNameConverter, params);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param programName - The name of the program to call
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String programName, int callingConvention, String[][] localNameConverter, parameterList params)
      throws Throwable {

    return call(programName, callingConvention, localNameConverter, params, null);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param programName - The name of the program to call
   * @param normalizeName - The normalized name of the program
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String programName,
      String normalizeName,
      int callingConvention,
      String[][] localNameConverter,
      parameterList params)
      throws Throwable {

    return call(programName, normalizeName, callingConvention, localNameConverter, params, null);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param programName - The name of the program to call
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String programName,
      int callingConvention,
      String[][] localNameConverter,
      parameterList params,
      Object returnCode)
      throws Throwable {
    return call(programName, null, callingConvention, localNameConverter, params, returnCode);
  }

  /*
   * This help method search for previous contexts executed with the same
   * programName. In case of a recursive call a new Context is created as clone
   * of the found one.
   */
  private Context findRecursiveContext(String normalName) {
    try {
      Context currentContext = this;
      int counter = 0;
      while (true) {
        if (currentContext.programName.equals(normalName)) {
          return currentContext;
        }
        if (currentContext.parent == currentContext) {
          return null;
        }
        counter++;
        if (counter > 255) {
          return null;
        }
        currentContext = currentContext.parent;
        if (currentContext == null) {
          return null;
        }
      }
    } catch (Exception noRecursiveContextExceptionAllowed) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Exception noRecursiveContextExceptionAllowed)");
        noRecursiveContextExceptionAllowed.printStackTrace();
      }
    }
    return null;
  }

  private static void initializeCallTransformationSettings() {
    supportsCodeMapping = RuntimeEnvironment.isGlobalParameter("CODE_MAPPING");
    codeSuffix = RuntimeEnvironment.getGlobalParameter("CODE-SUFFIX");
    if (codeSuffix != null && codeSuffix.length() > 0) {
      if (codeSuffix.charAt(0) != '.') {
        codeSuffix = "." + codeSuffix;
      }
      codeSuffixIsAcu = codeSuffix.equalsIgnoreCase(".acu");
    } else {
      codeSuffixIsAcu = false;
    }
    try {
      String codeCaseString = RuntimeEnvironment.getGlobalParameter("CODE-CASE");
      if (codeCaseString != null) {
        codeCase = ConvertData.parseInt(codeCaseString);
      } else {
        codeCase = 0;
      }
    } catch (Exception e) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }
    }
  }

  public void storeWatchPointInfo() {
    if (DataWatchPoint.watchPointMap != null
        && DataWatchPoint.watchPointMap.size() > 0) {
      contextWatchpointMap = new ConcurrentHashMap<Variable, String>();

      for (Variable var : DataWatchPoint.watchPointMap) {
        if (var instanceof Numeric) {
          contextWatchpointMap.put(var, ((Numeric) var).toNumericString());
        } else if (var instanceof DataPointer) {
          contextWatchpointMap.put(var, var.toString());
        } else {
          contextWatchpointMap.put(var, var.toString());
        }
      }
      DataWatchPoint.watchPointMap.clear();
    }
  }

  public void restoreWatchPointInfo() {
    if (DataWatchPoint.watchPointMap != null && contextWatchpointMap != null
        && contextWatchpointMap.size() > 0) {
      boolean result = false;
      for (Map.Entry<Variable, String> entry : contextWatchpointMap.entrySet()) {
        Variable var = entry.getKey();
        int breakType = entry.getKey().watchpointBreakType;
        String preValue = entry.getValue();
        DataWatchPoint.watchPointMap.add(var);
        if (var instanceof Numeric) {
          if (breakType == 1
              && ((Numeric) var).compare(new Numeric(preValue)) != 0) {
            result = true;
            var.watchpointValue = ((Numeric) var).toNumericString();
          } else if (breakType == 2
              && new Numeric(preValue).compare(new Numeric(var.watchpointValue)) != 0
              && ((Numeric) var).compare(new Numeric(var.watchpointValue)) == 0) {
            result = true;
          }
        } else {
          String newValue = var.toString();
          if (breakType == 1 && newValue.compareTo(preValue) != 0) {
            result = true;
            var.watchpointValue = newValue;
          } else if (breakType == 2
              && !preValue.equals(var.watchpointValue)
              && newValue.compareTo(var.watchpointValue) == 0) {
            result = true;
          }
        }
      }
      if (result) {
        DataWatchPoint.watchBreakEventFired = true;
        DataWatchPoint.fireWatchBreakEvent();
      }
      contextWatchpointMap.clear();
    }
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param calledProgramName - The entry point you need to call as literal name before the
   *        normalization
   * @param normalName - The entry point you need to call as normalized name.
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String calledProgramName,
      String normalName,
      int callingConvention,
      String[][] localNameConverter,
      parameterList params,
      Object returnCode)
      throws Throwable {
    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 0 calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
    }
    Object result = null;
    Context callContext = null;
    Object calledProgram = null;
    String normalNameForLookup = normalizeName(calledProgramName);
    normalNameForLookup = getGlobalProgramByName(normalNameForLookup, localNameConverter);
    boolean chainingParm = callingConvention != -1 && (callingConvention & (4 << 10)) == 4096;
    if (calledProgramName != null) {
      calledProgram = instancesLoadMap_TL.get().get(normalNameForLookup);
    }
    if (calledProgram != null) {
      if (NativeCall.class.isInstance(calledProgram) && !chainingParm) {
        NativeCall nativeProgram = ((NativeCall) calledProgram);
        int cc = nativeProgram.getCallingConvention();
        result = callNative(calledProgramName, normalNameForLookup, cc,  localNameConverter, params, returnCode, chainingParm, nativeProgram);
        if (result != null)
          return result;
      } else {
        if (callContext == null) {
          if (programContextInSession != null && normalNameForLookup != null) {
            callContext = (Context) programContextInSession.get(normalizeName(normalNameForLookup));
          }
        }
        if (callContext != null) {
          callContext.defaultCall();
          callContext.setParent(this);
          callContext.setProgram(calledProgram);
          callContext.setProgramName(normalName);
          result = callContext.performCall(chainingParm, params);
          if (this.sqlContext == null &&
              callContext.sqlContext != null && !callContext.sqlContext.isTransactionManaged()) {
            this.sqlContext = callContext.sqlContext;
          }
          return result;
        }
      }
    }
    // NESTED PROGRAMS END
    result = callDefaultStyle(calledProgramName, normalName, callingConvention, localNameConverter, params, returnCode);
    return result;
  }

  /*
   * Resolves a call that is not served by an already loaded program: protocol
   * handlers, pooled, recursive and session contexts, native calls, intrinsics
   * and finally an external process.
   */
  private Object callDefaultStyle(String calledProgramName, String normalName,
      int callingConvention, String[][] localNameConverter,
      parameterList params, Object returnCode)
      throws Throwable {
    if (calledProgramName == null) {
      setCallFailCode(CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE);
      throw new EcProgramPtrNull();
    }
    calledProgramName = calledProgramName.trim();
    if (supportsCodeMapping) {
      String name = getParameter(calledProgramName);
      if (name != null) {
        calledProgramName = name.trim();
        normalName = null;
      }
    }
    if (calledProgramName.length() == 0) {
      setCallFailCode(CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE);
      throw new IPCException("Cannot call empty program");
    }
    setCallFailCode(CALL_OK);

    // HANDLER DETECTION SECTION START
    if (normalName == null) {
      int colonIndex = calledProgramName.indexOf(':');
      if (colonIndex > 0) {
        Throwable protocolExceptionHolder = null;
        try {
          String protocolName = calledProgramName.substring(0, colonIndex).trim();
          IContextCall contextCall = null;
          if (protocolName != null) {
            // A name of the form "PROTOCOL:name" is handed to the context call
            // class of that protocol
            Class<?> c = getContextCall(protocolName.toUpperCase());
            if (c != null) {
              try {
                contextCall = (IContextCall) c.newInstance();
                Object result = contextCall.call(calledProgramName.substring(colonIndex + 1),
                    callingConvention, params, returnCode);
                setReturnObject(returnCode, result);
                if (LogSetup.IS_LOGGING) {
                  LogSetup.LOGGER.finer(
                      "call(s,s,i,s[][],parameterList,Ojbect): return 1: "
                      + "calledProgramName="
                      + calledProgramName
                      + ". normalName="
                      + normalName
                      + ". callingConvention="
                      + callingConvention
                      + ". localNameConverter="
                      + localNameConverter
                      + ". params="
                      + params
                      + ". returnCode="
                      + returnCode
                      + ". ");
                }
                return result;
              } catch (Throwable protocolException) {
                protocolExceptionHolder = protocolException;
              }
            }
          }
        } catch (Exception notProtocolException) {
          if (LogSetup.IS_LOGGING_INFO) {
            LogSetup.LOGGER.info("catch(Exception notProtocolException)");
            notProtocolException.printStackTrace();
          }
        }
        if (protocolExceptionHolder != null) {
          throw new IPCException(protocolExceptionHolder, "Cannot call specialized function");
        }
      }
      normalName = normalizeName(calledProgramName);
    }
    // HANDLER DETECTION SECTION END

    Object result;

    // NORMALIZED CALL SECTION START
    normalName = getGlobalProgramByName(normalName, localNameConverter);

    boolean chaining = callingConvention != -1 && (callingConvention & (4 << 10)) == 4096;

    try {
      // Call cancel cache: reuse a pooled context and program after resetting its memory
      {
        String poolKey = normalizeName(calledProgramName);
        Context pooledContext = (Context) Variable.getPooledContext(poolKey);
        if (pooledContext != null) {
          Object pooledProgram = pooledContext.getProgram();
          if (pooledProgram != null) {
            String programClassName = pooledProgram.getClass().getName();
            if (Variable.callCancelCacheDebug) {
              System.out.println("[CallCancelCache] REUSE Context+Program: " + programClassName);
            }
            Variable.resetMemoryForProgram(programClassName);
            pooledContext.setParent(this);
            pooledContext.setProgramName(normalName != null ? normalName : poolKey);
            if (!(pooledProgram instanceof IInitialProgram)) {
              putProgramContextInSession(normalName != null ? normalName : poolKey, pooledContext);
            }
            result = pooledContext.performCall(chaining, params);
            restoreLazySessionValues(pooledContext);
            setReturnObject(returnCode, result);
            return result;
          }
        }
      }
      Object calledProgramByConnect = getConnectProgramByName(calledProgramName);
      Object calledProgram = calledProgramByConnect == null ? getInstanceByName(calledProgramName, localNameConverter) : calledProgramByConnect;
      if (calledProgram != null) {
        Context callContext = null;
        callContext = findRecursiveContext(normalName);
        if (callContext == null) {
          // Try to find the last called used Program HashMap (Session)
          callContext = (Context) programContextInSession.get(normalName);
          if (callContext != null) {
            callContext = create(callContext);
            callContext.defaultCall();
            callContext.setParent(this);
            callContext.setProgram(calledProgram);
            callContext.setProgramName(normalName);
            result = callContext.performCall(chaining, params);
          } else {
            callContext = create(this);
            callContext.defaultData();
            callContext.setParent(this);
            callContext.setProgram(calledProgram);
            callContext.setProgramName(normalName);
            if (calledProgram instanceof IInitialProgram) {
              result = callContext.performCall(chaining, params);
              // Initial programs are pooled at exit when the call cancel cache is enabled
              if (Variable.isCallCancelCacheEnabled()) {
                String programClassName = calledProgram.getClass().getName();
                Variable.poolContext(programClassName, callContext);
                if (Variable.callCancelCacheDebug) {
                  System.out.println("[CallCancelCache] POOL INITIAL Context at exit: " + programClassName);
                }
              }
            } else {
              this.putProgramContextInSession(normalName, callContext);
              result = callContext.performCall(chaining, params);
            }
          }
        } else {
          callContext = create(callContext);
          callContext.defaultRecursive();
          callContext.setParent(this);
          callContext.setProgram(calledProgram);
          callContext.setProgramName(normalName);
          result = callContext.performCall(chaining, params);
        }
        restoreLazySessionValues(callContext);
        setReturnObject(returnCode, result);
        if (LogSetup.IS_LOGGING) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): return 2: calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
        }
        return result;
      }
    } catch (com.welbenex.ecs.exception.EcAll cobolException) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(EcAll cobolException)");
        cobolException.printStackTrace();
      }
      throw cobolException;
    }
    // NORMALIZED CALL SECTION END

    // LAST RESORT CALL SECTION START
    if (!chaining) {
      ICallableProgramGiving nativeCall = getNativeCall(calledProgramName, localNameConverter, callingConvention);
      Object resultTemp = callNative(calledProgramName, normalName, callingConvention, localNameConverter, params, returnCode, chaining, nativeCall);
      if (resultTemp != null)
        return resultTemp;

    }
    if (!isOnAS400 && !checkedForAS400) {
      checkedForAS400 = true;
      String OS = getParameter("os.name");
      if (OS != null && OS.indexOf("400") >= 0) {
        isOnAS400 = true;
      }
    }
    if (isOnAS400) {
      if (calledProgramName.length() > 6 && calledProgramName.charAt(5) == ':'
          && (calledProgramName.startsWith("AS400") || calledProgramName.startsWith("as400"))) {
        try {
          calledProgramName = calledProgramName.substring(6);
        } catch (Exception e) {
          if (LogSetup.IS_LOGGING_INFO) {
            LogSetup.LOGGER.info("catch(Exception e)");
            e.printStackTrace();
          }
        }
      } else {
        if (LogSetup.IS_LOGGING) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): return 3: calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
        }
        return call(
            "AS400:" + calledProgramName, callingConvention, localNameConverter, params);
      }
    }
    int exclamation = calledProgramName.indexOf('!');
    if (exclamation >= 0) {
      String name = null;
      String source = null;
      try {
        name = calledProgramName.substring(0, exclamation);
        source = calledProgramName.substring(exclamation + 1);
      } catch (Exception e) {
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(Exception e)");
          e.printStackTrace();
        }
      }
      ICallableProgramGiving intrinsic = source == null ? getIntrinsicByName(name, localNameConverter) :
        getIntrinsicByName(name, source, localNameConverter);
      if (intrinsic != null) {
        if (LogSetup.IS_LOGGING) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): return 4: calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
        }
        return intrinsic.callGiving(params);
      }
    }
    try {
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): 7: calledProgramName="
            + calledProgramName
            + ". params="
            + params
            + ". ");
        if (params != null) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): 8: params.getLength()="
              + params.getLength()
              + ". params.getDisplayString(0)="
              + params.getDisplayString(0)
              + ". ");
        }
      }
      List<String> list = new ArrayList<String>();
      list.add(calledProgramName);
      if (params != null) {
        for (int i = 0; i < params.getLength(); i++) {
          list.add(params.getDisplayString(i));
        }
      }
      ProcessBuilder proc = new ProcessBuilder(list);
      proc.redirectErrorStream(true);
      Process p = proc.start();
      InputStream is = p.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
      byte bytes[] = new byte[1024];
      int count = 0;
      while (count > -1) {
        count = bis.read(bytes);
        if (count != -1) {
          System.out.print(new String(bytes, 0, count));
        }
      }
      bis.close();
      int exitValue = p.waitFor();
      Numeric numeric = new Numeric(exitValue);
      setReturnObject(returnCode, numeric);
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): 4: calledProgramName="
            + calledProgramName
            + ". normalName="
            + normalName
            + ". callingConvention="
            + callingConvention
            + ". localNameConverter="
            + localNameConverter
            + ". params="
            + params
            + ". returnCode="
            + returnCode
            + ". exitValue="
            + exitValue
            + ". ");
      }
      return numeric;
    } catch (Exception e) {
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.fine("Caught Exception in ProcessBuilder. Error executing native program such as *.EXE or *.BAT.");
      }
      StringBuilder commandLine = new StringBuilder(calledProgramName);
      if (params != null) {
        for (int i = 0, size = params.size(); i < size; i++) {
          commandLine.append(' ').append(params.getDisplayString(i));
        }
      }
      try {
        return Exec.execWait(commandLine.toString());
      } catch (EcAll cobolException) {
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(EcAll cobolException)");
          cobolException.printStackTrace();
        }
        setCallFailCode(CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE);
        throw cobolException;
      } catch (Exception e1) {
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(Exception e)");
          e1.printStackTrace();
        }
        setCallFailCode(CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE);
        throw new IPCException("Cannot find callable program '" + calledProgramName + "'.");
      }
    }
    // LAST RESORT CALL SECTION END
  }

    private Object callNative(String calledProgramName, String normalName, int callingConvention, String[][] localNameConverter, parameterList params, Object returnCode, boolean chaining, ICallableProgramGiving nativeCall) throws Throwable {
        Object result = null;
        try {
            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("call(s,s,i,s[][],parameterList,Ojbect): 6: calledProgramName=" + calledProgramName + ". chaining=" + chaining + ". nativeCall=" + nativeCall + ". params=" + params + ". ");
            }
            // A null nativeCall returns null without touching the return code.
            if (nativeCall == null) {
                return result;
            }
            result = nativeCall.callGiving(params); // call native program

            // set return code
            setReturnObject(returnCode, result); // copy result into the return code item

            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("call(s,s,i,s[][],parameterList,Ojbect): 9: calledProgramName=" + calledProgramName + ". chaining=" + chaining + ". nativeCall=" + nativeCall + ". result=" + result + ". ");
            }
            if (result == null) {
                return result;
            }
            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("call(s,s,i,s[][],parameterList,Ojbect): return 8: calledProgramName=" + calledProgramName + ". normalName=" + normalName + ". callingConvention=" + callingConvention + ". localNameConverter=" + localNameConverter + ". params=" + params + ". returnCode=" + returnCode + ". ");
            }
            return result;
        } catch (Exception nativeException) {

            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("catch(Exception nativeException)");
            }
        }
        return result;
    }

    /**
     * Handle return codes of native programs.
     */
    private static void setReturnObject(Object returnCode, Object result) {
        // Nothing is copied when either side is null, or when the return code is not a Variable.
        if (result == null || returnCode == null) {
            return; // void callable
        }
        if (result != null && returnCode != null && !(returnCode instanceof Variable)) {
            return; // only Variable return codes receive a value
        }
        if (result != null && returnCode != null && returnCode instanceof Variable) {
            if (returnCode instanceof Numeric) {
                if (result instanceof Numeric) {
                    ((Numeric) returnCode).move((Numeric) result);
                } else if (result instanceof Variable) {
                    ((Numeric) returnCode).move((Variable) result);
                } else if (result instanceof Number) {
                    ((Numeric) returnCode).move(((Number) result).intValue());
                }
            } else {
                if (result instanceof Numeric) {
                    ((Variable) returnCode).move((Numeric) result);
                } else if (result instanceof Variable) {
                    ((Variable) returnCode).move((Variable) result);
                } else if (result instanceof Number) {
                    ((Variable) returnCode).move(((Number) result).intValue());
                }
            }
        }
    }

    /**
     * ********************************************************************
     */
    // Start triggers thread execution.  Start methods throw anything.
    public boolean thread() {
        return thread(0, -1);
    }

    public boolean thread(int from) {
        return thread(from, -1);
    }

    /**
     * Returns false once the thread is started, and true when start fails. A program that is
     * neither a Thread nor a Runnable leaves thread null, so the start fails and true is returned.
     */
    public boolean thread(int from, int to) {
        try {
            Thread thread = null;
            if (program instanceof Thread) {
                thread = (Thread) program;
            } else if (program instanceof Runnable) {
                thread = new ThreadQueue((Runnable) program);
            }

            // Build a local context.
            Context callContext = create(this);
            callContext.setParent(this);

            // Start the thread.
            callContext.defaultThread();
            thread.start();
            return false;
        } catch (Exception noSuchJavaProgram) {
            return true;
        }
    }

    /**
     * ********************************************************************
     */
    // Cancel unloads a program, that is frees its runtime resources.
    public boolean cancel(String name, String[][] localNameConverter) {
        return cancel(name);
    }

    private static int getConditionCodeValue() {
        try {
            return CONDITION_CODE.getConditionCodeValue();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * ********************************************************************
     */
    // Cancel unloads a program, that is frees its runtime resources.
    public boolean cancel(String name) {

        // Null names cannot be cancelled.
        if (name == null) {
            return true;
        }

        // Normalize the name.
        String normalName = normalizeName(name);

        // Search the whole call stack for the context to cancel.
        Context currentContext = this;
        Context previousContext = null;
        // This walks from this context up through its parents to the first context whose
        // programName matches the normalized name.
        while (currentContext != null && !currentContext.programName.equals(normalName)) {
            previousContext = currentContext;
            currentContext = currentContext.parent;
        }

        // Try session level as last resort.
        if (currentContext == null) {
            // The session map is consulted only when no ancestor matches.
            currentContext = (Context) programContextInSession.get(normalName);
        }
        Context callContext = currentContext;

        // Clean up the found context.
        if (callContext != null) {
            Object program = callContext.getProgram();
            // Resident programs are never cancelled, and their session entry is kept.
            if (program instanceof IResidentProgram) {
                return true; // can't cancel a call shared program
            }
            // The session entry is removed before the program's own cancel runs, so it stays
            // removed even if that cancel throws.
            programContextInSession.remove(normalName);

            // Update run status.
            if (program instanceof ICallableProgram) {
                try {
                    ((ICallableProgram) program).cancel();
                } catch (Exception t) {
                    return true;
                }
            }
            if (program instanceof ICancelTarget) {
                ((ICancelTarget) program).cancel();
            }

            // With the call/cancel cache on, the context is pooled for reuse by class name, and
            // defaultData is skipped.
            if (Variable.isCallCancelCacheEnabled() && program != null) {
                String programClassName = program.getClass().getName();
                Variable.poolContext(programClassName, callContext);
                if (Variable.callCancelCacheDebug) {
                    System.out.println("[CallCancelCache] POOL Context: " + programClassName);
                }

                // Remove the context from the stack.
                if (previousContext != null && previousContext.parent == callContext) {
                    previousContext.setParent(callContext.parent);
                } else {
                    callContext.setParent(null);
                }
                return false;
            }
            // Reset default data levels.
            callContext.defaultData();

            // Remove the context from the stack.
            if (previousContext != null && previousContext.parent == callContext) {
                previousContext.setParent(callContext.parent);
            } else {
                callContext.setParent(null);
            }
            return false;
        }
        return true;
    }

    /**
     * ********************************************************************
     */
    // Chaining runs the program's main; otherwise a normal perform.
    public Object performCall(boolean chaining, parameterList params) throws Throwable {
        // Chaining always goes through main with display strings, whatever interfaces the program
        // implements.
        if (chaining) {
            return performProgram(params);
        }
        Variable.enterCall(params == null ? 0 : params.size());
        try {
            return perform(params);
        } finally {
            Variable.exitCall();
        }
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object perform() throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Then argument list.
        if (program instanceof ICallable) {
            return ((ICallable) program).call(this);
        } else if (program instanceof ICallableProgram) {
            if (program instanceof ICallableProgramGiving) {
                return ((ICallableProgramGiving) program).callGiving();
            } else {
                ((ICallableProgram) program).call();
                // Programs that give no value all return this one shared Numeric holding 1.
                return performResult;
            }
        } else if (program instanceof ICallTarget) { // JVM environment

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget) program).call(null, null);

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } else if (program instanceof ICallTarget2) {

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget2) program).call(this, null, null);

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } // Finally main arg list.
        else {
            Class<?> objectClass = program.getClass();
            Class<?>[] paramClasses = new Class[1];
            paramClasses[0] = String[].class;
            Method m = objectClass.getMethod("main", paramClasses);
            if (m == null) {
                throw new EcProgramPtrNull();
            }
            String[] mainParams = new String[]{};
            return m.invoke(program, new Object[]{mainParams});
        }
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object perform(parameterList params) throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Call no param version if no params.
        if (params == null) {
            return perform();
        }

        // Then argument list.
        if (program instanceof ICallable) {
            return ((ICallable) program).call(this, params);
        } else if (program instanceof ICallableProgram) {
            if (program instanceof ICallableProgramGiving) {
                return ((ICallableProgramGiving) program).callGiving(params);
            } else {
                ((ICallableProgram) program).call(params);
                return performResult;
            }
        } else if (program instanceof ICallTarget) {

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget) program).call(params.toConventionArray(), params.toObjectArray());

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } else if (program instanceof ICallTarget2) {

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget2) program).call(this, params.toConventionArray(), params.toObjectArray());

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } // Finally main arg list.
        else {
            Class<?> objectClass = program.getClass();
            Class<?>[] paramClasses = new Class[1];
            paramClasses[0] = String[].class;
            Method m = objectClass.getMethod("main", paramClasses);
            if (m == null) {
                throw new EcProgramPtrNull();
            }

            //Build the string array.
            int size = params.size();
            String[] mainParams = new String[size];
            for (int i = 0; i < size; i++) {
                mainParams[i] = params.getDisplayString(i);
            }
            return m.invoke(program, new Object[]{mainParams});
        }
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object performProgram() throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Finally main arg list.
        Class<?> objectClass = program.getClass();
        Class<?>[] paramClasses = new Class[1];
        paramClasses[0] = String[].class;
        Method m = objectClass.getMethod("main", paramClasses);
        if (m == null) {
            throw new EcProgramPtrNull();
        }
        String[] mainParams = new String[]{};
        return m.invoke(program, new Object[]{mainParams});
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object performProgram(parameterList params) throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Call no param version if no params.
        if (params == null) {
            return performProgram();
        }

        // Main arg list.
        Class<?> objectClass = program.getClass();
        Class<?>[] paramClasses = new Class[1];
        paramClasses[0] = String[].class;
        Method m = objectClass.getMethod("main", paramClasses);
        if (m == null) {
            throw new EcProgramPtrNull();
        }

        //Build the string array.
        int size = params.size();
        String[] mainParams = new String[size];
        for (int i = 0; i < size; i++) {
            mainParams[i] = params.getDisplayString(i);
        }
        return m.invoke(program, new Object[]{mainParams});
    }

    public void setProgram(Object program) {
        this.program = program;
    }

    public void setProgram(ICobolInterface program) {
        this.program = program;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * ********************************************************************
     */
    // Program loading routines.
    public static final ICallableProgramGiving getIntrinsicByName(String programName, String[][] localNameConverter) {
        try {
            // Intrinsics are cached under the uppercased name, so lookups ignore case. A null name
            // fails and returns null.
            MPEIntrinsic intrinsic = mpeIntrinsics.get(programName.toUpperCase());
            if (intrinsic != null) {
                return intrinsic;
            }
            intrinsic = new MPEIntrinsic(programName);
            mpeIntrinsics.put(programName.toUpperCase(), intrinsic);
            return intrinsic;
        } catch (Exception t) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception t)");
                t.printStackTrace();
            }
            return null;
        }
    }

    public static final ICallableProgramGiving getIntrinsicByName(String programName, String source, String[][] localNameConverter) {
        try {
            // This cache key joins the name and source with '!', so "ab" and "x" are stored as
            // "AB!X".
            MPEIntrinsic intrinsic = mpeIntrinsics.get((programName + "!" + source).toUpperCase());
            if (intrinsic != null) {
                return intrinsic;
            }
            intrinsic = new MPEIntrinsic(programName, source);
            mpeIntrinsics.put((programName + "!" + source).toUpperCase(), intrinsic);
            return intrinsic;
        } catch (Exception t) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception t)");
                t.printStackTrace();
            }
            return null;
        }
    }

    private final ICallableProgramGiving getConnectProgramByName(String calledProgramName) {
        try {
            int programNameLength = calledProgramName.length();
            // A leading '*' or the Acu suffix mode sends the name to AConnect. codeCase 1
            // lowercases the name, 2 uppercases it, and any other value leaves it unchanged.
            if (codeSuffixIsAcu || calledProgramName.charAt(0) == '*') {
                String acuName = calledProgramName;
                if (codeCase == 1) {
                    acuName = calledProgramName.toLowerCase();
                } else if (codeCase == 2) {
                    acuName = calledProgramName.toUpperCase();
                }
                // The suffix is added only when the name has no '.', so "payroll" becomes
                // "payroll" plus the suffix while "payroll.x" is left as it is.
                if (codeSuffix != null && acuName.indexOf('.') < 0) {
                    acuName += codeSuffix;
                }
                return AConnect.getProgramByName(this, acuName);
            } else if (programNameLength < 4) {
                return null;
            } else if (calledProgramName.charAt(programNameLength - 4) == '.' && calledProgramName.toUpperCase().endsWith(".ACU")) {
                String acuName = calledProgramName;
                if (codeCase == 1) {
                    acuName = calledProgramName.toLowerCase();
                } else if (codeCase == 2) {
                    acuName = calledProgramName.toUpperCase();
                }
                return AConnect.getProgramByName(this, acuName);
            } else if (programNameLength < 7) {
                return null;
            } else if (calledProgramName.charAt(5) == ':' && (calledProgramName.startsWith("AS400") || calledProgramName.startsWith("as400"))) {
                try {
                    String as400Name = calledProgramName.substring(6);
                    // "AS400:LIB:PGM" becomes "LIB:PGM", and because a ':' remains it is passed on
                    // as "*LIB:PGM".
                    if (as400Name.indexOf(':') >= 0) {
                        as400Name = "*" + as400Name;
                    }
                    return AS400Connect.getProgramByName(this, as400Name);
                } catch (Throwable t) {

                    if (LogSetup.IS_LOGGING_INFO) {

                        LogSetup.LOGGER.info("catch(Throwable t)");
                        t.printStackTrace();
                    }
                }
                return null;
            } else if (calledProgramName.charAt(1) != '$' || !("C$ASYNCRUN".equalsIgnoreCase(calledProgramName) || "C$ASYNCPOLL".equalsIgnoreCase(calledProgramName))) {
                return null;
            }
            return AConnect.getProgramByName(this, calledProgramName);
        } catch (Exception neverThrowAnExceptionFromThisMethod) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception neverThrowAnExceptionFromThisMethod)");
                neverThrowAnExceptionFromThisMethod.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This is the public one, so it might not know if it's local or global.
     */
    public static final ICallableProgram getProgramByName(String calledProgramName, String[][] localNameConverter, int callingConvention) {
        try {
            // quickMatch maps the name as called to the class name that resolved it earlier, so
            // repeat calls skip the retries and redirects.
            String betterName = quickMatch.get(calledProgramName);
            if (betterName != null) {
                setCallFailCode(CALL_OK); // success
                return getInstance(betterName);
            }
        } catch (Exception betterNameException) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception betterNameException)");
                betterNameException.printStackTrace();
            }
        } catch (LinkageError linkageError) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(LinkageError linkageError)");
                linkageError.printStackTrace();
            }
        } // try it the long way
        ICallableProgram result = null;
        try {
            result = getProgramByNameInner(calledProgramName, localNameConverter);
        } catch (IPCException exception) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(IPCException exception))");
                exception.printStackTrace();
            }
        }
        if (result == null) {
            try {
                // The second attempt looks for a compiled library call under the uppercased name.
                // Because the name is already upper case, the lowercase retry inside the lookup
                // yields a lowercased full class name.
                result = getProgramByNameInner("com.welbenex.ecs.libcall." + calledProgramName.toUpperCase(), localNameConverter); // compiled call
            } catch (IPCException exception) { // fall through

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(IPCException exception)");
                    exception.printStackTrace();
                }
            }
        }
        if (result != null) {
            setCallFailCode(CALL_OK); // success
        } else if (getCallFailCode() == CALL_OK) {
            setCallFailCode(CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE); // not found anywhere
        }
        return result;

    }

    /**
     * Native call for a program found by the native call support, registered in the thread's instance map.
     */
    private static final ICallableProgramGiving getNativeCall(String calledProgramName, String[][] localNameConverter, int callingConvention) {
        // A native program found here is also stored in this thread's instance map under its
        // global name.
        if (!NativeCall.isSupported()) {
            return null; // native code not supported in this environment
        }
        if (NativeCall.isFound(calledProgramName, callingConvention)) {
            NativeCall returnNc = new NativeCall(calledProgramName, callingConvention);
            instancesLoadMap_TL.get().put(getGlobalProgramByName(normalizeName(calledProgramName), localNameConverter), returnNc);
            return returnNc;

        }
        return null;
    }

    private static final ICallableProgram getInstance(String calledProgramName) throws Exception, LinkageError {
        Class<?> c = classesLoad.get(calledProgramName);
        if (c == null) {
            c = Class.forName(calledProgramName);
            classesLoad.put(calledProgramName, c);
        }
        // The Class is cached by name, but every call creates a fresh instance through the
        // no-argument constructor. A class that is not an ICallableProgram raises
        // ClassCastException here.
        return (ICallableProgram) c.newInstance();
    }

    /**
     * Resolves a name to a new program instance. It makes up to three attempts, each building on
     * the last: dashes become underscores, then the name is lowercased, then an underscore is
     * prefixed. For example, "PAY-ROLL" is tried as "PAY_ROLL", then "pay_roll", then "_pay_roll".
     */
    private static final ICallableProgram getProgramByNameInner(String calledProgramName, String[][] localNameConverter) {
        String redirectName = null;
        String originalProgramName = calledProgramName;
        calledProgramName = calledProgramName.replace('-', '_'); // Replace dashes in name.
        EcAll ipcException = null;
        // Try the name as is, then lowercase, then with a leading underscore.
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                calledProgramName = calledProgramName.toLowerCase();
            }
            if (i == 2) {
                calledProgramName = "_" + calledProgramName;
            }
            try {
                ICallableProgram program;
                // This loop follows redirectCall until it returns null. quickMatch is rewritten on
                // every hop, so it ends up mapping the original name to the last class loaded, and
                // later lookups skip the whole chain.
                do {
                    program = getInstance(calledProgramName);
                    if (program != null) {
                        quickMatch.put(originalProgramName, calledProgramName);
                        redirectName = program.redirectCall();
                        if (redirectName != null) {
                            calledProgramName = redirectName;
                        }
                    }
                } while (redirectName != null);
                if (program != null) {
                    return program;

                }
            } catch (VerifyError verifyError) {
                setCallFailCode(CALL_CORRUPTED_PROGRAM_FILE); // corrupted class file

                ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer.");
            } catch (ClassCastException classCastException) {
                setCallFailCode(CALL_FILE_NOT_A_COBOL_PROGRAM); // not a callable program
            } catch (OutOfMemoryError outOfMemoryError) {
                setCallFailCode(CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM); // out of memory
                ipcException = new EcProgramResources();
            } catch (Exception e) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(Exception e)");
                    e.printStackTrace();
                }
            } catch (LinkageError linkageError) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(LinkageError linkageError)");
                    linkageError.printStackTrace();
                }
            } // might still work on another loop
            String result;
            // The global-name lookup runs only on the second and third attempts, always using the
            // name as altered so far.
            if (i == 0 || (result = getGlobalProgramByName(calledProgramName, localNameConverter)) == null) {
                continue;
            }
            try {
                calledProgramName = result;
                ICallableProgram program;
                do {
                    program = getInstance(calledProgramName);
                    if (program != null) {
                        quickMatch.put(originalProgramName, calledProgramName);
                        redirectName = program.redirectCall();
                        if (redirectName != null) {
                            calledProgramName = redirectName;
                        }
                    }
                } while (redirectName != null);
                if (program == null) {
                    continue;
                }
                return program;

            } catch (VerifyError verifyError) {
                setCallFailCode(CALL_CORRUPTED_PROGRAM_FILE); // corrupted class file

                ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer.");
            } catch (ClassCastException classCastException) {
                setCallFailCode(CALL_FILE_NOT_A_COBOL_PROGRAM); // not a callable program
            } catch (OutOfMemoryError outOfMemoryError) {
                setCallFailCode(CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM); // out of memory
                ipcException = new EcProgramResources();
            } catch (Exception e) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(Exception e)");
                    e.printStackTrace();
                }
            } catch (LinkageError linkageError) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(LinkageError linkageError)");
                    linkageError.printStackTrace();
                }
            } // might still work on another loop
        }

        // Exit if exception for caller.
        if (ipcException != null) {
            throw ipcException;
        }

        // Finally fail.  Return no call handler.
        return null;
    }

    /**
     * ****************************************************************
     * Blocking and non-blocking thread control. *
     * ***************************************************************
     */
    public final void runBegin(int thread) {
        currentThread = thread;
        runBegin();
    }

    public final void runBegin() {
        // -1 marks a context with no number yet. A number set by runBegin(int) is kept unless it
        // is -1.
        if (currentThread == -1) {
            currentThread = uniqueID();
        }
    }

    public void runEnd() {
        Integer addition = currentThread;
        // A number is queued for reuse at most once, so uniqueID never hands out the same released
        // number twice.
        if (uniqueThreadNumbers.indexOf(addition) >= 0) {
            return;
        }
        uniqueThreadNumbers.add(addition);
    }

    // Reuses a released thread number, otherwise allocates a new one.
    private static final synchronized int uniqueID() {
        if (uniqueThreadNumbers.isEmpty()) {
            return ++highestAllocatedUnique;
        }
        int n = uniqueThreadNumbers.get(0);
        uniqueThreadNumbers.remove(0);
        return n;
    }

    /**
     * ****************************************************************
     * Additional compiler-controlled settings. *
     * ***************************************************************
     */
    public void setCurrency(char c) {
        Memory.setGlobalCurrency(c);
    }

    public void setComma(char c) {
        Memory.setGlobalComma(c);
    }

    public void setDecimal(char c) {
        Memory.setGlobalDecimal(c);
    }

    public void setCollatingSequence(String s) {
        Memory.setGlobalCollatingSequence(s);
    }

    public void setCollatingSequence(byte[] ba) {
        String s = new String(ba, Variable.defaultCharset);

        // Depending on the character set, the bytes 0xF8 0xFF may decode to several chars; restore them as \uF8FF.
        for (int i = 0; i < s.length() - 2; i++) {
            if ((byte) s.charAt(i) == (byte) 0xF8 && (byte) s.charAt(i + 1) == (byte) 0xFF) {
                s = s.substring(0, i) + "\uF8FF" + s.substring(i + 2);
            }
        }
        Memory.setGlobalCollatingSequence(s);
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(Object value) {
        // A null value is stored as the text "null".
        eventData = String.valueOf(value);
    }

    public Object getEventObject() {
        return eventObject;
    }

    public void setEventObject(Object value) {
        eventObject = value;
    }

    public void moveEvent(Context baseContext) {

        // Exit if no context.
        if (baseContext == null) {
            return;
        }

        // Otherwise copy values.
        eventData = baseContext.eventData;
        eventObject = baseContext.eventObject;
    }

    /**
     * Gets the return code in this Context. Use this internally in place of direct use of ENV.
     */
    public Display getReturnCode() {
        Display returnCode;
        if (this.returnCode != null) {
            returnCode = this.returnCode;
        } else {
            this.returnCode = returnCode = new Display("99999", "0");
        }
        return returnCode;
    }

    /**
     * Gets the return code in this Context as int. Use this internally in place of direct use of ENV.
     */
    public int getReturnInt() {
        return returnCode != null ? returnCode.toInt() : 0;
    }

    /**
     * Gets the return code in this Context as long. Use this internally in place of direct use of ENV.
     */
    public long getReturnLong() {
        return returnCode != null ? returnCode.toLong() : 0L;
    }

    /**
     * Sets the return code in this Context as int. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(int value) {
        if (returnCode != null) {
            returnCode.move(value);
        } else {
            if (value != 0) {
                getReturnCode().move(value);
            }
        }
    }

    /**
     * Sets the return code in this Context as long. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(long value) {
        if (returnCode != null) {
            returnCode.move(value);
        } else {
            if (value != 0) {
                getReturnCode().move(value);
            }
        }
    }

    /**
     * Sets the return code in this Context. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(Display value) {
        returnCode = value;
    }

    /**
     * Sets the return code in this Context. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(Numeric value) {
        getReturnCode().move(value);
    }

    /**
     * Sets the return code in this Context
     */
    public void setReturnCode(Variable value) {
        getReturnCode().move(value);
    }

    /**
     * Gets the condition code in this Context, sharing the parent's condition code if there is a parent.
     */
    public Numeric getConditionCode() {
        if (conditionCode == null) {
            if (parent != null) {
                conditionCode = parent.conditionCode;
                if (conditionCode == null) {
                    conditionCode = new Numeric();
                    parent.conditionCode = conditionCode;
                }
                return conditionCode;
            } else {
                return (conditionCode = new Numeric());
            }
        } else {
            return conditionCode;
        }
    }

    /**
     * Gets the condition code in this Context as an int.
     */
    public int getConditionInt() {
        return conditionCode != null ? conditionCode.toInt() : 0;
    }

    /**
     * Gets the condition code in this Context as an long.
     */
    public long getConditionLong() {
        return conditionCode != null ? conditionCode.toLong() : 0L;
    }

    /**
     * Sets the condition code for this Context as an int.
     */
    public void setConditionCode(int value) {
        if (conditionCode != null) {
            conditionCode.move(value);
        } else {
            if (value != 0) {
                getConditionCode().move(value);
            }
        }
    }

    /**
     * Sets the condition code for this Context as an long.
     */
    public void setConditionCode(long value) {
        if (conditionCode != null) {
            conditionCode.move(value);
        } else {
            if (value != 0) {
                getConditionCode().move(value);
            }
        }
    }

    /**
     * Sets the condition code for this Context.
     */
    public void setConditionCode(Numeric value) {
        getConditionCode().move(value);
    }

    /**
     * Sets the condition code  for this Context.
     */
    public void setConditionCode(Variable value) {
        getConditionCode().move(value);
    }

    @Override
    public int getCC() {
        return getConditionInt();
    }

    @Override
    public void setCC(int value) {
        setConditionCode(value);
    }
    private int argumentPosition = 1;
    private static char globalFileCharacter;
    public static final Object IGNORE_CONDITION_OBJECT;
    private ConcurrentHashMap<String, Object> exceptionHandler;
    private ArrayList<ConcurrentHashMap<String, Object>> exceptionHandlers;
    private static final boolean HANDLE_ERROR_CATCHALL_ON;
    private String abcode;
    private String abendProgram;
    private boolean abendHandlerCancelled;
    private ProcedurePointer abendHandlerLabel;
    private String abendHandlerLink;
    private int handlingAbend;
    public static final boolean ABEND_HANDLER = false;
    public static final boolean NO_ABEND_HANDLER = true;
    public static final boolean DUMP = true;
    public static final boolean NO_DUMP = false;
    public static final String ALPHABET_EBCDIC = "EBCDIC";
    public static final String EBCDIC_CODEPAGE_DIRECTIVE = "ebcdic_codepage";
    private static int callLastFailed;
    private static int callPriorFailed;

    static {
        initializeCallTransformationSettings();
        setDefaultIO();
        globalFileCharacter = 65535;
        IGNORE_CONDITION_OBJECT = new Object();
        // catch-all error handling is on unless HANDLE-ERROR is OFF or FALSE
        HANDLE_ERROR_CATCHALL_ON = !"OFF".equalsIgnoreCase(RuntimeEnvironment.getGlobalParameter("HANDLE-ERROR"))
                && !"FALSE".equalsIgnoreCase(RuntimeEnvironment.getGlobalParameter("HANDLE-ERROR"));
    }

    /**
     * Gets the program argument with the given number.
     */
    public String getArgument(int number) {
        return getParameter("parameter" + Utilities.format(number, 2));
    }

    public String acceptArgumentNumber() {
        String result = getParameter("parameters");
        return result == null ? "0" : result;
    }

    public boolean displayArgumentNumber(String x) {
        argumentPosition = 1;
        try {
            argumentPosition = ConvertData.parseInt(x);
        } catch (Exception e) {
            return false;
        }
        if (argumentPosition < 0) {
            argumentPosition = 1;
        }
        return true;
    }

    public String acceptArgumentValue() {
        String result = getArgument(argumentPosition);
        argumentPosition++;
        return result == null ? "" : result;
    }

    public String acceptEnvironmentValue() {
        currentEnvironmentValue = getParameter(currentEnvironmentName);
        return currentEnvironmentValue;
    }

    public boolean displayEnvironmentName(String name) {
        if (name != null) {
            currentEnvironmentName = name.trim();
            return true;
        } else {
            return false;
        }
    }

    public boolean displayEnvironmentValue(String value) {
        if (value == null) {
            value = "";
        }
        if (currentEnvironmentName == null) {
            currentEnvironmentName = "default.property";
        }
        setParameter(currentEnvironmentName, value);
        return true;
    }

    public String getCommandLine() {
        return RuntimeEnvironment.getGlobalRuntimeEnvironment().getCommandLine();
    }

    public void setCommandLine(String value) {
        RuntimeEnvironment.getGlobalRuntimeEnvironment().setCommandLine(value);
    }

    public ArrayList<basicFile> getFiles() {
        ArrayList<basicFile> files = (ArrayList<basicFile>) getFilData().get(".files.");
        if (files == null) {
            files = new ArrayList<basicFile>();
            getFilData().put(".files.", files);
        }
        return files;
    }

    public ArrayList<basicFile> getFilesReadOnly() {
        return (ArrayList<basicFile>) getFilData().get(".files.");
    }

    /**
     * Thread that resets the given files in reverse order and then clears the list.
     */
    static class ShutdownFiles extends Thread {

        private ArrayList<basicFile> files;

        public ShutdownFiles(ArrayList<basicFile> files) {
            this.files = files;
        }

        @Override
        public void run() {
            if (files != null) {
                int size = files.size();
                basicFile f = null;
                for (int i = size - 1; i >= 0; i--) {
                    f = files.get(i);
                    try {
                        f.init();
                    } catch (RuntimeException e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                            LogSetup.LOGGER.info("catch(RuntimeException e)");
                            e.printStackTrace();
                        }
                    }
                }
                files.clear();
            }
        }
    }


    /**
     * Set a system property or parameter
     */
    public static void setApplicationParameter(String name, String value) {
        RuntimeEnvironment.setGlobalParameter(name, value);
    }

    /**
     * Command-line entry into a program.
     */
    public static void initializeApplication(ICobolProgram programObject, String[] args) {
        Utilities.initializeRuntime(programObject, args);
        programObject.setup(null);
    }

    public static final boolean isMainApplication() {
        return Utilities.isMainApplication();
    }

    private void forbidExit(String msg) {
        throw new EcFlowImpStopInvalid();
    }

    public static void applicationExit() {
        Shutdown.appReturnCode = CobolException.getEnvReturnCode(Context.appReturnCode);
        Shutdown.requestExit();
    }

    public void requestExit() {
        exitContext();
        if(!canExit()) {
            forbidExit("request exit");
        }
        Shutdown.requestExit();
    }

    public void exit(String stopLiteral, int param) {
        exitContext();
        if(!canExit()) {
            forbidExit("exit with stop literal='" + stopLiteral + "', exit code=" + param);
        }
        Shutdown.exit(stopLiteral, param);
    }

    public void exit(int param)  {
        exitContext();
        if(!canExit()) {
            forbidExit("exit code " + param);
        }
        Shutdown.exit(param);
    }

    public void exitAbend(int param) {
        if (!dataDumped) {
            doDataDump(null);
        }
        String abndFileInd = System.getProperty("ABEND-INDICATOR");
        if (abndFileInd != null) {
            File abndFile = new File(abndFileInd);
            try {
                abndFile.createNewFile();
            } catch (IOException e) {
                LogSetup.LOGGER.warning("EBP AbendFile creation Error: " + e.getMessage());
                if (LogSetup.LOGGER.isLoggable(Level.WARNING)) e.printStackTrace();
                e.printStackTrace();
            }
        }
        rollbackSQLContext();
        exit(param);
    }

    boolean isDataDumped() {
        if (this.getTransactionEnvironment() != null) {
            Object transObj = this.getTransactionEnvironment();
            if (transObj instanceof TransactionEnvironmentLean) {
                return ((TransactionEnvironmentLean)transObj).getDataDumpState();
            } else {
                return false;
            }
        } else {
            return this.dataDumped;
        }
    }

    public void doDataDump(Throwable t) {
        if(isDataDumped()) {
            return;
        }
        dataDumped = true;
        Object pgm = this.getProgram();
        String sysudump;
        if (RuntimeEnvironment.isEBPEnv()) {
            if (System.getProperty("sysudump") != null) {
                sysudump = System.getProperty("sysudump");
            } else {
                sysudump = System.getProperty("EBP-OUTSPOOL") + "OUT" + System.getProperty("EBP-JOBID") + "_" +
                        (System.getProperty("EBP-PROCNAME").isBlank() ? "" : System.getProperty("EBP-PROCNAME")+"_") +
                        System.getProperty("EBP-STEPNAME") + "_SYSUDUMP";
            }
        } else {
            if (this.getTransactionEnvironment() != null) {
                Object transObj = this.getTransactionEnvironment();
                if (transObj instanceof TransactionEnvironmentLean) {
                    ((TransactionEnvironmentLean)transObj).setDataDumpState(true);
                    sysudump = ((TransactionEnvironmentLean)transObj).getDumpfileLoc();
                } else {
                    sysudump = "_SYSUDUMP_" + transObj.hashCode() + ".txt";
                }
            } else {
                long pid = ProcessHandle.current().pid();
                UUID uuid = java.util.UUID.randomUUID();
                String uniqueId = uuid.toString();
                sysudump = "_SYSUDUMP_" + pid + "_" + uniqueId;
            }
        }
        System.out.println("Core dump file:" + sysudump);
        try {
            FileOutputStream dumpfile = new FileOutputStream(sysudump);
            Method dumpMethod = pgm.getClass().getMethod("_dataDump", FileOutputStream.class, ObjectOutputStream.class, Throwable.class);
            if (t instanceof IPCException) {
                dumpMethod.invoke(pgm, dumpfile, null, null);
            } else {
                dumpMethod.invoke(pgm, dumpfile, null, t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void exitAbendActiveContext(int param) {
        if (activeContext != null) {
            activeContext.exitAbend(param);
        }
    }

    private void rollbackSQLContext() {
        if (sqlContext != null) {
            try {
                sqlContext.rollback();
            } catch (SQLException e) {
                LogSetup.LOGGER.warning("sqlContext.rollback() has Exception. " + e.getMessage());
                if (LogSetup.LOGGER.isLoggable(Level.WARNING)) e.printStackTrace();
            }
        }
    }

    public void exit() {
        int retnCode = getReturnInt();
        exitContext();
        if(!canExit()) {
            forbidExit("");
        }
        Shutdown.exit(retnCode);
    }

    public void  exit(Numeric param) {
        exitContext();
        if(!canExit()) {
            forbidExit("exit code " + param.toInt());
        }
        Shutdown.exit(param);
    }

    public void exit(Variable param) {
        exitContext();
        if(!canExit()) {
            forbidExit("exit code " + param.toInt());
        }
        Shutdown.exit(param);
    }

    /**
     * Tells the server to exit when possible.
     *
     * @param status
     */
    public void exitWhenFinished(boolean status) {
        exitContext();
        if(!canExit()) {
            forbidExit(null);
        }
        Shutdown.exitWhenFinished(status);
    }

    private void exitContext() {
        if (sqlContext != null) {
            sqlContext.exit();
        }
    }

    /**
     * Not supported; does nothing.
     *
     * @param variable
     * @param name
     */
    public void setIdentifiedBy(Variable variable, String name) {
    }

    /**
     * Not supported; does nothing.
     *
     * @param variable
     * @param name
     * @param coded
     */
    public void setIdentifiedBy(Variable variable, String name, String coded) {
    }

    /**
     * Add a name to the file associated with an exception handler.
     *
     * @param exceptionValue
     * @param identifier
     */
    public void setExceptionValue(int exceptionValue, String identifier) {
        Handle.setExceptionValue(exceptionValue, identifier);
    }

    /**
     * Replace underscore with dash uppercase
     */
    private String externalName(String name) {
        if (name == null) {
            return null;
        } else {
            return name.toUpperCase().replace('_', '-');
        }
    }

    /**
     * Get the external if present.
     * Currently the Context has been Objectified, so everything must be cast as the appropriate thing.
     *
     * @param name
     */
    @Override
    public Object getExternal(String name) {
        if (establishExternal()) {
            name = externalName(name);
            if (externalIdentifiers != null) {
                Object externalIdentifier = externalIdentifiers.get(name);
                if (externalIdentifier != null) {
                    return externalIdentifier;
                }
            }
            return null;
        }
        return globalExternalIdentifiers.get(name);
    }

    private boolean establishExternal() {
        if (!ExternalsSet) {
            String value = RuntimeEnvironment.getGlobalRuntimeEnvironment().getParameter("EXTERNALS");
            if (value == null || value.equalsIgnoreCase("SESSIONSAFE") || value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("1")) {
                setSessionSafe(true);
            } else if (value.equalsIgnoreCase("GLOBAL") || value.equalsIgnoreCase("OFF") || value.equalsIgnoreCase("0")) {
                setSessionSafe(false);
            } else {
                System.err.println("Elastic COBOL runtime configuration error:  -DEXTERNALS=SESSIONSAFE|ON|1|GLOBAL|OFF|0");
            }
            ExternalsSet = true;
        }
        if (ExternalsSessionSafe && externalIdentifiers == null) {
            synchronized (programContextInSession) {
                externalIdentifiers = (ConcurrentHashMap) programContextInSession.get("*~~*");
                if (externalIdentifiers == null) {
                    synchronized (programContextInSession) {
                        externalIdentifiers = (ConcurrentHashMap) programContextInSession.get("*~~*");
                        if (externalIdentifiers == null) {
                            externalIdentifiers = new ConcurrentHashMap<String, Object>();
                            programContextInSession.put("*~~*", externalIdentifiers);
                        }
                    }
                }
                externalFileIdentifiers = (ConcurrentHashMap) programContextInSession.get("*!!*");
                if (externalFileIdentifiers == null) {
                    synchronized (programContextInSession) {
                        externalFileIdentifiers = (ConcurrentHashMap) programContextInSession.get("*!!*");
                        if (externalFileIdentifiers == null) {
                            externalFileIdentifiers = new ConcurrentHashMap<String, Object>();
                            programContextInSession.put("*!!*", externalFileIdentifiers);
                        }
                    }
                }
            }
        }
        return ExternalsSessionSafe;
    }

    /**
     * if already there use it for the return.
     * if not, then put the passed value in passed 2nd arg
     * @param identifier
     * @param name
     */
    public Object getExternal(Object identifier, String name) {
        if (establishExternal()) {
            name = externalName(name);
            if (externalIdentifiers.containsKey(name)) {
                return externalIdentifiers.get(name);
            }
            externalIdentifiers.put(name,identifier);
        } else {
            if (globalExternalIdentifiers.containsKey(name)) {
                return globalExternalIdentifiers.get(name);
            }
            globalExternalIdentifiers.put(name, identifier);
        }
        return null;
    }

    /**
     * same but using a basicFile
     * @param identifier
     * @param name
     */
    public Object getExternalFile(Object identifier, String name) {
        if (establishExternal()) {
            name = externalName(name);
            if (externalFileIdentifiers.containsKey(name)) {
                return externalFileIdentifiers.get(name);
            }
            externalFileIdentifiers.put(name,identifier);
        } else {
            if (globalExternalFileIdentifiers.containsKey(name)) {
                return globalExternalFileIdentifiers.get(name);
            }
            globalExternalFileIdentifiers.put(name, identifier);
        }
        return null;
    }

    /**
     * Special names: DEFSYS makes the system IO the default IO.
     */
    private static void setDefaultIO() {
        defsys = RuntimeEnvironment.isGlobalParameter("DEFSYS");
    }

    /**
     * Console IO; uses the system IO when the HCI environment variable is set.
     */
    public IO console() {
        if(System.getenv("HCI")!=null) return system();
        return IO.console();
    }

    public IO system() {
        return IO.system();
    }

    public IO syserr() {
        return IO.syserr();
    }

    public IO printer() {
        return IO.printer();
    }

    public IO current() {
        return IO.current();
    }

    public IO servlet() {
        return IO.servlet();
    }

    public IO session() {
        return IO.servlet();
    }

    public IO defaultio() {
        return defsys ? system() : current();
    }
    
    public String acceptTerminalInfo() {
        return AcceptSpecial.acceptTerminalInfo(IO.getCurrentIONoCreate());
    }
    
    public int acceptLines() {
        return AcceptSpecial.acceptLines();
    }

    public int acceptColumns() {
        return AcceptSpecial.acceptColumns();
    }

    public String acceptExceptionStatus() {
        return AcceptSpecial.acceptExceptionStatus();
    }

    public String acceptSystemInfo() {
        return AcceptSpecial.acceptSystemInfo();
    }

    public String acceptInputStatus() {
        return AcceptSpecial.acceptInputStatus();
    }

    /**
     * Sets the number of columns in the system terminal.
     *
     * @param columns
     */
    public void setColumns(int columns) {
        Utilities.setColumns(columns);
    }

    /**
     * Sets the number of lines in the system terminal.
     *
     * @param lines
     */
    public void setLines(int lines) {
        Utilities.setLines(lines);
    }

    public IO ioFeedback() {
        return IO.ioFeedback();
    }

    public IO openFeedback() {
        return IO.openFeedback();
    }

    public IO dataArea() {
        return IO.dataArea();
    }

    public IO localData() {
        return IO.localData();
    }

    public IO pipData() {
        return IO.pipData();
    }

    public IO attributeData() {
        return IO.attributeData();
    }

    // Special Registers

    public final Variable shiftOut() {
        return SHIFT_OUT != null ? SHIFT_OUT : (SHIFT_OUT = new Variable("\u000e"));
    }

    public final Variable shiftIn() {
        return SHIFT_IN != null ? SHIFT_IN : (SHIFT_IN = new Variable("\u000f"));
    }

    public final Variable sortControl() {
        return SORT_CONTROL != null ? SORT_CONTROL : (SORT_CONTROL = new Variable("IGZSRTCD"));
    }

    public final Binary sortCoreSize() {
        return SORT_CORE_SIZE != null ? SORT_CORE_SIZE : (SORT_CORE_SIZE = new Binary(0L, true, 4, 8));
    }

    public final Binary sortFileSize() {
        return SORT_FILE_SIZE != null ? SORT_FILE_SIZE : (SORT_FILE_SIZE = new Binary(0L, true, 4, 8));
    }

    public final Variable sortMessage() {
        return SORT_MESSAGE != null ? SORT_MESSAGE : (SORT_MESSAGE = new Variable("SYSOUT"));
    }

    public final Binary sortModeSize() {
        return SORT_MODE_SIZE != null ? SORT_MODE_SIZE : (SORT_MODE_SIZE = new Binary(0L, true, 4, 5));
    }

    public final Binary sortReturn() {
        return SORT_RETURN != null ? SORT_RETURN : (SORT_RETURN = new Binary(0L, true, 2, 4));
    }

    public final Binary tally() {
        return TALLY != null ? TALLY : (TALLY = new Binary(0L, false, 4, 5));
    }

    public final void initializeSort() {
        if (SORT_RETURN != null) {
            sortReturn().move(0);
        }
    }

    public final void cancelSort() {
        sortReturn().move(16);
    }

    // does nothing
    public final void cancelAll() {
    }

    public final boolean isSortCancelled() {
        if (SORT_RETURN == null) {
            return false;
        } else {
            return sortReturn().compare(16) == 0;
        }
    }

    public final boolean isSortReady() {
        if (SORT_RETURN == null) {
            return true;
        } else {
            return sortReturn().compare(16) != 0;
        }
    }

    /**
     * Set logging category.
     *
     * @param category
     * @param enabled
     */
    public void setLogging(String category, boolean enabled) {
        setLogging(category, enabled ? 1 : 0);
    }

    /**
     * Set logging category.
     *
     * @param category
     * @param output
     */
    public void setLogging(String category, Object output) {
        if (output == null) {
            setLogging(category, false);
            return;
        }
        if (output instanceof String) {
            String outputString = (String)output;
            setLogging(category, Integer.parseInt(outputString.trim()));
            return;
        }
        if (output instanceof Number) {
            setLogging(category, ((Number)output).intValue());
            return;
        }
    }

    /**
     * Set logging category; does nothing.
     *
     * @param category
     * @param level
     */
    public void setLogging(String category, int level) {
    }

    /**
     * For converting file character.
     *
     * @param text
     */
    public final static void setGlobalFileCharacter(String text) {
        if (text != null && text.length() > 0) {
            setGlobalFileCharacter(text.charAt(0));
        }
    }

    /**
     * For converting file character.
     *
     * @param character
     */
    public final static void setGlobalFileCharacter(char character) {
        globalFileCharacter = character;
    }

    /**
     * reset to no global file char set
     */
    public final static void setGlobalFileCharacter() {
        globalFileCharacter = 65535;
    }


    public final static char getGlobalFileCharacter() {
        return globalFileCharacter;
    }

    public final static String globalConvertFilename(String filename) {
        return (globalFileCharacter == 65535) ? filename : filename.replace(globalFileCharacter, File.separatorChar);
    }
	
	public static final void cleanUpSession(Context ctx) {

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.info("Start Cleanup Session for Context(" + ctx + ")");
			if(instancesLoadMap_TL != null)
				LogSetup.LOGGER.fine("Size of instancesLoadMap_TL >" + instancesLoadMap_TL.get().size());
			if(ctx.programContextInSession != null)
				LogSetup.LOGGER.fine("Size of ctx.programContextInSession >" + ctx.programContextInSession.size());
			if(ctx.externalIdentifiers != null)
				LogSetup.LOGGER.fine("Clear of ctx.externalIdentifiers >" + ctx.externalIdentifiers.size());
			if(ctx.lnkArrayTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.lnkArrayTable >" + ctx.lnkArrayTable.size());
			if(ctx.wrksTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.wrksTable >" + ctx.wrksTable.size());
			if(stringToClassMap != null)
				LogSetup.LOGGER.fine("Clear of stringToClassMap >" + stringToClassMap.size());
			if(activeContext != null)
				LogSetup.LOGGER.fine("Clear of Context.activeContext >" + activeContext);
		}
		

		if(ctx.programContextInSession != null)
			ctx.programContextInSession.forEach((key,value) -> {
			// The comparison is by identity. An entry is dropped only while it still maps to the
			// exact program object held by that session context.
			if (instancesLoadMap_TL.get().get(key) == ((Context) value).program)
				instancesLoadMap_TL.get().remove(key);
		});

		if(instancesLoadMap_TL != null) {
			if (LogSetup.IS_LOGGING) 
				LogSetup.LOGGER.info("Size of instancesLoadMap_TL >" + instancesLoadMap_TL.get().size());
			instancesLoadMap_TL.get().clear();
		}
		if(ctx.programContextInSession != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Size of ctx.programContextInSession >" + ctx.programContextInSession.size());
			ctx.programContextInSession.clear();
		}
		if(ctx.externalIdentifiers != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of ctx.externalIdentifiers >" + ctx.externalIdentifiers.size());
			ctx.externalIdentifiers.clear();
		}
		if(ctx.lnkArrayTable != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of ctx.lnkArrayTable >" + ctx.lnkArrayTable.size());
			ctx.lnkArrayTable.clear();
		}
		if(ctx.wrksTable != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of ctx.wrksTable >" + ctx.wrksTable.size());
			ctx.wrksTable.clear();
		}
		if(stringToClassMap != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of stringToClassMap >" + stringToClassMap.size());
			stringToClassMap.clear();
		}
		if(activeContext != null) {
			activeContext = null;
		}	

		// IO and the default native linkage are released here only when IGNORE_SHUTDOWN_HOOK is
		// set. Otherwise this method leaves them allocated.
		if(RuntimeEnvironment.isGlobalParameter("IGNORE_SHUTDOWN_HOOK")) {
			IO.deallocateIO();
			NativeCall.unloadDefaultLinkage();
		}
		
		// This runs after the session maps are cleared, because those steps read fields that
		// cleanUpReferences sets to null. After it, the trailing log can report only the static
		// and thread-local maps.
		Context.cleanUpReferences(ctx);

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.info("Called cleanUpReferences("+ ctx + ")");
			if(instancesLoadMap_TL != null)
				LogSetup.LOGGER.fine("Size of instancesLoadMap_TL >" + instancesLoadMap_TL.get().size());
			if(ctx.programContextInSession != null)
				LogSetup.LOGGER.fine("Size of ctx.programContextInSession >" + ctx.programContextInSession.size());
			if(ctx.externalIdentifiers != null)
				LogSetup.LOGGER.fine("Clear of ctx.externalIdentifiers >" + ctx.externalIdentifiers.size());
			if(ctx.lnkArrayTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.lnkArrayTable >" + ctx.lnkArrayTable.size());
			if(ctx.wrksTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.wrksTable >" + ctx.wrksTable.size());
			if(stringToClassMap != null)
				LogSetup.LOGGER.fine("Clear of stringToClassMap >" + stringToClassMap.size());
			if(activeContext != null)
				LogSetup.LOGGER.fine("Clear of Context.activeContext >" + activeContext);
			LogSetup.LOGGER.info("End Cleanup Session for Context(" + ctx + ")");
		}

	}
    
	/**
	 * Every reference held by ctx is dropped, so whatever it reached can be collected even while
	 * ctx itself stays reachable. Tables are cleared before being nulled, so any other holder of
	 * the same map also sees it empty.
	 */
	public static final void cleanUpReferences(Context ctx) {
		ctx.parent = null;
		ctx.program = null;
		ctx.programName = null;
		ctx.transactionEnvironment = null;
		if(ctx.jmsConnections != null)
			ctx.jmsConnections.clear();
		ctx.jmsConnections = null;
		ctx.currentJmsConnection = null; 
		ctx.sqlContext = null;
		ctx.ezasoketContext = null;
		if(ctx.contextWatchpointMap != null)
			ctx.contextWatchpointMap.clear();
		ctx.contextWatchpointMap = null;
		ctx.externalIdentifiers = null;
		if(ctx.externalFileIdentifiers != null)
			ctx.externalFileIdentifiers.clear();
		ctx.externalFileIdentifiers = null;
		ctx.abcode = null;
		ctx.abendHandlerLabel = null;
		ctx.abendHandlerLink = null;
		ctx.abendProgram = null;
		ctx.associatedThread = null;
		ctx.classLoader = null;
		ctx.cmn = null;
		if(ctx.cmnTable != null)
			ctx.cmnTable.clear();
		ctx.cmnTable = null;
		ctx.cns = null;
		if(ctx.cnsTable != null)
			ctx.cnsTable.clear();
		ctx.cnsTable = null;
		ctx.conditionCode = null;
		ctx.currentEnvironmentName = null;
		ctx.currentEnvironmentValue = null;
		ctx.eventData = null;
		ctx.eventObject = null;
		if(ctx.exceptionHandler != null)
			ctx.exceptionHandler.clear();
		ctx.exceptionHandler = null;
		if(ctx.exceptionHandlers != null)
			ctx.exceptionHandlers.clear();
		ctx.exceptionHandlers = null;
		ctx.exceptionObject = null;
		ctx.fil = null;
		if(ctx.filTable != null)
			ctx.filTable.clear();
		ctx.filTable = null;
		ctx.handleVariable = null;
		ctx.lastThrowable = null;
		ctx.lcl = null;
		if(ctx.lclTable != null)
			ctx.lclTable.clear();
		ctx.lclTable = null;
		ctx.lnk = null;
		ctx.lnkArrayTable = null;
		ctx.lnkPointerMemory = null;
		if(ctx.lnks != null)
			ctx.lnks.clear();
		ctx.lnks = null;
		if(ctx.lnksTable != null)
			ctx.lnksTable.clear();
		ctx.lnksTable = null;
		if(ctx.lnkTable != null)
			ctx.lnkTable.clear();
		ctx.lnkTable = null;
		ctx.packageName = null;
		ctx.prc = null;
		ctx.programContextInSession = null;
		ctx.returnCode = null;
		ctx.rpt = null;
		if(ctx.rptTable != null)
			ctx.rptTable.clear();
		ctx.rptTable = null;
		ctx.scr = null;
		if(ctx.scrTable != null)
			ctx.scrTable.clear();
		ctx.scrTable = null;
		ctx.shr = null;
		if(ctx.shrTable != null)
			ctx.shrTable.clear();
		ctx.shrTable = null;
		ctx.wrk = null;
		if(ctx.wrks != null)
			ctx.wrks.clear();
		ctx.wrks = null;
		ctx.wrksTable = null;
		if(ctx.wrksTable != null)
			ctx.wrksTable.clear();
		ctx.wrkTable = null;
		ctx.xmlCode = null;
		ctx.xmlEvent = null;
		ctx.xmlNText = null;
		ctx.xmlText = null;
	}
	
	public final String convertFilename(String filename) {
		return globalConvertFilename(filename);
	}

	/**
	 * This is a counter rather than a flag, so nested handler runs stay balanced. abend uses a
	 * registered handler only while the count is zero or below.
	 */
	private void handlingAbend(boolean state) {
		synchronized (this) {
			handlingAbend += state ? 1 : -1;
		}
	}

	/**
	 * Only the root context keeps the handler stack. A child drops its current map and delegates.
	 * The current map is pushed, and getExceptionHandler creates a fresh one on next use. This
	 * always returns true.
	 */
	public boolean pushHandle() {
		if (parent != null) {
			exceptionHandler = null;
			return parent.pushHandle();
		}
		if (exceptionHandlers == null)
			exceptionHandlers = new ArrayList<ConcurrentHashMap<String, Object>>();
		if (exceptionHandler == null)
			exceptionHandler = new ConcurrentHashMap<String, Object>();
		exceptionHandlers.add(exceptionHandler);
		exceptionHandler = null;
		return true;
	}
	
	/**
	 * This restores the most recently pushed map as current. It returns false when nothing was
	 * pushed, leaving the current map unchanged.
	 */
	public boolean popHandle() {
		if (parent != null) {
			exceptionHandler = null;
			return parent.popHandle();
		}
		if (exceptionHandlers == null)
			return false;
		int size = exceptionHandlers.size();
		if (size <= 0)
			return false;
		exceptionHandler = exceptionHandlers.get(size - 1);
		exceptionHandlers.remove(size - 1);
		return true;
	}

	/**
	 * Handlers live on the root context. The map is created lazily, so this never returns null.
	 */
	public ConcurrentHashMap<String, Object> getExceptionHandler() {
		if (parent != null)
			return parent.getExceptionHandler();
		if (exceptionHandler != null)
			return exceptionHandler;
		return exceptionHandler = new ConcurrentHashMap<String, Object>();
	}

	public void registerHandler(Object exception, int entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getClass(), entryLabel);
	}

	public void registerHandler(Object exception, ProcedurePointer entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getClass(), entryLabel);
	}

	public void registerHandler(Class<?> exception, int entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getName(), entryLabel);
	}

	public void registerHandler(Class<?> exception, ProcedurePointer entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getName(), entryLabel);
	}

	public void registerHandler(String exception, int entryLabel) {
		if (exception == null)
			return;
		// Keys are upper-cased so that handleException matches case-insensitively. For example,
		// java.io.IOException is stored as JAVA.IO.IOEXCEPTION.
		getExceptionHandler().put(exception.toUpperCase(), new ProcedurePointer(program, this, entryLabel));
	}

	public void registerHandler(String exception, ProcedurePointer entryLabel) {
		if (exception == null)
			return;
		// A null label removes the registration instead of storing null.
		if (entryLabel == null)
			getExceptionHandler().remove(exception.toUpperCase());
		else
			getExceptionHandler().put(exception.toUpperCase(), entryLabel);
	}

	public void ignoreHandler(Object exception) {
		if (exception == null)
			return;
		ignoreHandler(exception.getClass());
	}

	public void ignoreHandler(Class<?> exception) {
		if (exception == null)
			return;
		ignoreHandler(exception.getName());
	}

	public void ignoreHandler(String exception) {
		if (exception == null)
			return;
		// IGNORE_CONDITION_OBJECT is a sentinel that handleException compares by identity,
		// returning 0.
		getExceptionHandler().put(exception.toUpperCase(), IGNORE_CONDITION_OBJECT);
	}
	
	/**
	 * A label handler and a link handler exclude each other. Setting either one clears the other.
	 */
	public void registerHandlerAbend(int entryLabel) {
		abendHandlerLabel = new ProcedurePointer(program, this, entryLabel);
		abendHandlerLink = null;
	}

	public void registerHandlerAbend(ProcedurePointer entryLabel) {
		abendHandlerLabel = new ProcedurePointer(entryLabel);
		abendHandlerLink = null;
	}

	public void registerHandlerAbend(String linkProgram) {
		abendHandlerLabel = null;
		abendHandlerLink = linkProgram;
	}
	
	/**
	 * The cancel flag is kept only on the root context.
	 */
	public void registerHandlerAbendCancel() {
		if (parent != null)
			parent.registerHandlerAbendCancel();
		else
			abendHandlerCancelled = true;
	}

	public void registerHandlerAbendReset() {
		if (parent != null)
			parent.registerHandlerAbendReset();
		else
			abendHandlerCancelled = false;
	}
	
	private boolean isAbendHandlerAvailable() {
		if (parent != null)
			return parent.isAbendHandlerAvailable();
		if (abendHandlerCancelled)
			return false;
		if (abendHandlerLink != null)
			return true;
		if (abendHandlerLabel != null)
			return true;
		return false;
	}

	/**
	 * The result tells the caller where to continue. It is a paragraph number for a handler in
	 * this context, 0 after running a handler in another context, a program name String for a link
	 * handler, or 0 or -1 mapped from CobolException.abend. Any other outcome throws
	 * AbendException.
	 */
	public Object abend(String message, String longMessage, Throwable exception, String abcode, boolean ignoreHandler, boolean dump) {
		if (exception instanceof AbendException) {
			AbendException abendException = (AbendException) exception;
			// An incoming AbendException can only switch ignoreHandler on, never off. An explicit
			// abcode argument takes precedence over the exception's own.
			ignoreHandler |= abendException.isIgnoreHandler();
			if (abcode == null)
				abcode = abendException.getAbcode();
			if (!dump)
				abendException.setDump(false);
		}
		this.abcode = abcode;
		abendProgram = programName;
		if (!ignoreHandler) {
			if (!abendHandlerCancelled && handlingAbend <= 0) {
				if (abendHandlerLabel != null) {
					// For a handler in this same context, the paragraph is returned so the caller
					// branches to it rather than running it from here.
					if (abendHandlerLabel.getContext() == this)
						return abendHandlerLabel.getParagraph();
					// The handler's context is marked while the handler runs, so an abend raised
					// inside the handler does not re-enter it.
					abendHandlerLabel.getContext().handlingAbend(true);
					abendHandlerLabel.run();
					abendHandlerLabel.getContext().handlingAbend(false);
					return 0;
				}
				if (abendHandlerLink != null) {
					String returnAbendHandlerLink = abendHandlerLink;
					// The link is consumed, so a later abend does not transfer to the same program
					// again.
					abendHandlerLink = null;
					return returnAbendHandlerLink;
				}
			}
			// When an ancestor has a usable handler, CobolException.abend is skipped and the code
			// falls through to throw. Results of CobolException.abend other than 0 and 2 also fall
			// through to throw.
			if (parent != null && isAbendHandlerAvailable())
				;
			else
			switch (CobolException.abend(message, longMessage, exception)) {
			case	0:	return 0;
			case	2:	return -1;
			}
		}
		AbendException abendException;
		// An incoming AbendException is rethrown as it is and keeps its own program name. Only a
		// newly built one is stamped with this program's name.
		if (exception instanceof AbendException)
			abendException = (AbendException) exception;
		else {
			abendException = new AbendException(message, longMessage, exception, abcode, ignoreHandler);
			abendException.setProgramName(programName);
		}
		if (!dump)
			abendException.setDump(false);
		throw abendException;
	}
	
	public Object abend(Object abcode, boolean ignoreHandler, boolean dump) {
		// "????" stands in when abcode is null or its text conversion throws.
		String abcodeString = "????";
		StringBuilder longDescription = new StringBuilder(64);
		if (abcode != null)
		try {
			if (abcode instanceof IDatatype) {
				abcodeString = ((IDatatype) abcode).toText();
			} else {
				abcodeString = String.valueOf(abcode);
			}
		} catch (Exception abcodeException) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception abcodeException)");
				abcodeException.printStackTrace();
			}
		}
		try {
			longDescription
				.append("PROGRAMMATIC ABEND\n")
				.append("\n")
				.append("ABCODE ")
				.append(abcodeString)
				.append(": ")
				.append(dump ? "DUMP" : "NO DUMP")
				.append(", ")
				.append(ignoreHandler ? "CANCEL EXITS" : "USE EXITS");
		} catch (Exception longDescriptionException) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception longDescriptionException)");
				longDescriptionException.printStackTrace();
			}
		}
		// The abcode text serves as both the message and the abcode, with no cause attached.
		return abend(abcodeString, longDescription.toString(), null, abcodeString, ignoreHandler, dump);
	}
	
	public Object abend(String message, Throwable exception) {
		return abend(message, null, exception, null, false, true);
	}

	public Object abend(String message) {
		return abend(message, null, null, null, false, true);
	}

	public Object abend(Throwable exception) {
		return abend(null, null, exception, null, false, true);
	}

	public int handleException(Object exception, boolean ignoreByDefault, String abendCode) {
		if (exception == null)
			return 0;
		if (exception instanceof Throwable)
			return handleException((Throwable) exception, ignoreByDefault, abendCode);
		if (exception instanceof String)
			return handleException((String) exception, ignoreByDefault, abendCode);
		// Objects that are neither Throwable nor String are looked up by their class name.
		return handleException(exception.getClass(), ignoreByDefault, abendCode);
	}

	public int handleException(Class<?> exception, boolean ignoreByDefault, String abendCode) {
		if (exception == null)
			return 0;
		return handleException(exception.getName(), ignoreByDefault, abendCode);
	}

	/**
	 * Returns 0 for an ignored condition or when ignoreByDefault is set. A Number registration
	 * yields its int value, and a same-context handler yields its paragraph. A handler in another
	 * context raises UnwindException. A registration of any other type is treated as unhandled.
	 */
	public int handleException(String exception, boolean ignoreByDefault, String abendCode) {
		if (exception == null)
			return 0;
		String exceptionText = exception.toString().toUpperCase();
		Object o = getExceptionHandler().get(exceptionText);
		if (o != null) {
			if (o == IGNORE_CONDITION_OBJECT)
				return 0;
			else if (o instanceof Number)
				return ((Number) o).intValue();
			else if (o instanceof ProcedurePointer) {
				ProcedurePointer procPointer = (ProcedurePointer)o;
				if (procPointer.getContext() == this)
					return procPointer.getParagraph();
				throw new UnwindException(procPointer);
			}
		}
		if (ignoreByDefault)
			return 0;
		// An unhandled exception aborts with the caller's abendCode, and the exception text
		// becomes the long message.
		throw new AbendException("Unhandled Exception", exception.toString(), null, abendCode, false);
	}

  /**
   * Handlers are looked up in a fixed order: the exception object itself, then its upper-cased
   * text, then DSIDERR for FILENOTFOUND, then **ANYKEY, then ERROR when the catch-all is on. A
   * result of 0 means carry on, a Number is returned as is, and a procedure pointer either gives a
   * paragraph or unwinds.
   */
  public int handleException(Throwable exception, boolean ignoreByDefault, String abendCode) throws AbendException
  {
    if (exception == null)
    {
      return 0;
    }

    // found exact exception
    Object o = getExceptionHandler().get(exception);
    if (o != null)
    {
      if (o == IGNORE_CONDITION_OBJECT)
      {
        return 0;
      }
      else if (o instanceof Number)
      {
        return ((Number)o).intValue();
      }
      else if (o instanceof ProcedurePointer)
      {
        ProcedurePointer procPointer = (ProcedurePointer)o;
        if (procPointer.getContext() == this)
        {
          // if pointed to a different context then must unwind
          return procPointer.getParagraph();
        }
        else
        {
          throw new UnwindException(procPointer);
        }
      }
    }

    // An AbendException is rethrown only after the exact-object lookup, so an abend registered by
    // object can still be caught. Name-based handlers never see it.
    if (exception instanceof AbendException)
    {
      throw (AbendException)exception;
    }

    // try by name
    String exceptionText = exception.toString().toUpperCase();
    Object o2 = null;

    o2 = getExceptionHandler().get(exceptionText);

    if (o2 == null)
    {
      if ("FILENOTFOUND".equalsIgnoreCase(exceptionText))
      {
        o2 = getExceptionHandler().get("DSIDERR");
      }
    }

    Object anyKey = getExceptionHandler().get("**ANYKEY");

    // **ANYKEY stands in for any unmatched condition except *ENTER, which falls through to the
    // catch-all or the default.
    if (o2 == null
        && anyKey != null
        && !exceptionText.equalsIgnoreCase("*ENTER"))
    {
      o2 = anyKey;
    }

    boolean isCatchAll = false;

    if (HANDLE_ERROR_CATCHALL_ON)
    {
      if (o2 == null)
      {
        isCatchAll = true;
        o2 = getExceptionHandler().get("ERROR");
      }
    }

    // an AID key without its own handler is ignored
    if (isCatchAll
        && exception instanceof AIDException)
    {
      return 0;
    }

    if (o2 != null)
    {
      if (o2 == IGNORE_CONDITION_OBJECT)
      {
        return 0;
      }
      else if (o2 instanceof Number)
      {
        return ((Number)o2).intValue();
      }
      else if (o2 instanceof ProcedurePointer)
      {
        ProcedurePointer procPointer2 = (ProcedurePointer)o2;

        if (procPointer2.getContext() == this)
        {
          // if pointed to a different context then must unwind
          return procPointer2.getParagraph();
        }
        else
        {
          throw new UnwindException(procPointer2);
        }
      }
    }

    // With no handler at all, the caller chooses between ignoring (0) and abending with the
    // supplied abend code.
    if (ignoreByDefault)
    {
      return 0;
    }

    throw new AbendException("Unhandled Exception", exception.getMessage(), exception, abendCode, false);
  }

  public boolean assign(String name, Object dataArea)
  {
    if (name == null)
    {
      return false;
    }

    // Returns true only for the special registers handled here. dataArea must be an IDatatype.
    // ABCODE and ORGABCODE both report the same stored code, as four blanks when none is set.
    if (name.equals("ABCODE"))
    {
      ((IDatatype)dataArea).fromText(abcode != null ? abcode : "    ");
      return true;
    }
    else if (name.equals("ORGABCODE"))
    {
      ((IDatatype)dataArea).fromText(abcode != null ? abcode : "    ");
      return true;
    }
    else if (name.equals("ABDUMP"))
    {
      // This is a one-byte flag: 0xFF when a non-blank abend code is present, otherwise 0x00.
      byte[] data = new byte[] { (abcode != null && abcode.trim().length() != 0) ? (byte)0xFF : (byte)0x00 };
      ((IDatatype)dataArea).fromByteArray(data);
      return true;
    }
    else if (name.equals("ABPROGRAM"))
    {
      ((IDatatype)dataArea).fromText(abendProgram != null ? abendProgram : "        ");
      return true;
    }
    return false;
  }

  public static final String getStandardAlphabet(String name)
  {
    if (name == null)
    {
      return null;
    }
    // Only EBCDIC is recognised; it uses the codepage from the ebcdic_codepage global parameter.
    // Any other name gives null.
    if (name.equalsIgnoreCase("EBCDIC"))
    {
      String ebcdicCodepage = RuntimeEnvironment.getGlobalParameter("ebcdic_codepage");
      return CodePageCollation.getCodepageCollation(Codepage.parseCodepage(ebcdicCodepage));
    }
    return null;
  }

  public static final boolean always()
  {
    return true;
  }

  public static final boolean never()
  {
    return false;
  }

  public void setXmlEvent(String value)
  {
    this.xmlEvent = new Variable(value);
  }

  /**
   * XML-NTEXT is given the same Variable object, so a change made through either register shows in
   * both.
   */
  public void setXmlText(String value)
  {
    this.xmlText = new Variable(value);
    this.xmlNText = this.xmlText;
  }

  void resetXmlSpecialRegisters()
  {
    this.xmlCode = null;
    this.xmlEvent = null;
    this.xmlText = null;
    this.xmlNText = null;
  }

  /**
   * Processing continues while the code is unset or zero; any nonzero value stops it.
   */
  boolean shouldContinueXmlProcessing()
  {
    if (xmlCode == null)
    {
      return true;
    }
    else if (xmlCode.toInt() == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * The register is created on first access. The length and int getters below report 0 instead of
   * creating it.
   */
  public Numeric getXmlCode()
  {
    if (xmlCode == null)
    {
      xmlCode = new Numeric();
    }
    return xmlCode;
  }

  public int getXmlInt()
  {
    if (xmlCode == null)
    {
      return 0;
    }
    return xmlCode.toInt();
  }

  public Variable getXmlEvent()
  {
    if (xmlEvent == null)
    {
      xmlEvent = new Variable();
    }
    return xmlEvent;
  }

  public int getXmlEventLength()
  {
    return xmlEvent != null ? xmlEvent.length() : 0;
  }

  public Variable getXmlText()
  {
    if (xmlText == null)
    {
      xmlText = new Variable();
    }
    return xmlText;
  }

  public int getXmlTextLength()
  {
    return xmlText != null ? xmlText.length() : 0;
  }

  public Variable getXmlNText()
  {
    if (xmlNText == null)
    {
      xmlNText = new Variable();
    }
    return xmlNText;
  }

  public int getXmlNTextLength()
  {
    return xmlNText != null ? xmlNText.length() : 0;
  }

  public static final int getCallFailCode()
  {
    return callLastFailed;
  }

  public static final int getCallPriorFailCode()
  {
    return callPriorFailed;
  }

  /**
   * The old last code moves to the prior slot. For example, setting 1 then 6 gives a last code of
   * 6 and a prior code of 1. Both are static, so they are shared by all contexts.
   */
  public static final void setCallFailCode(int value)
  {
    callPriorFailed = callLastFailed;
    callLastFailed = value;
  }

  public static final String getCallFailMessage()
  {
    return getCallFailMessage(getCallFailCode());
  }

  public static final String getCallFailMessage(int callLastFailed)
  {

    switch (callLastFailed)
    {
    case CALL_OK:
      return "OK";

    case CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE:
      return "Program file missing or inaccessible";

    case CALL_FILE_NOT_A_COBOL_PROGRAM:
      return "File not a COBOL program";

    case CALL_CORRUPTED_PROGRAM_FILE:
      return "Corrupted program file";

    case CALL_INADEQUATE_MEMORY_AVAILABLE_TO_LOAD_PROGRAM:
      return "Inadequate memory available to load program";

    case CALL_UNSUPPORTED_OBJECT_CODE_VERSION_NUMBER:
      return "Unsupported object code version number";

    case CALL_RECURSIVE_CALL_OF_A_PROGRAM:
      return "Recursive call of a program";

    default:
      break;
    }
    return "Unknown Error";
  }

  /**
   * When the transaction environment is an IEnvironment it serves get, put and remove. Otherwise
   * keys become trimmed strings into the global parameters.
   */
  @Override
  public Object get(Object key)
  {
    Object result = null;
    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      result = ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).get(key);
      return result;
    }
    return RuntimeEnvironment.getGlobalParameter(String.valueOf(key).trim());
  }

  @Override
  public Object put(Object key, Object value)
  {
    Object result = null;
    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).put(key, value);
      // The delegated path returns null, not the previous value.
      return result;
    }
    String valueString = (value != null ? String.valueOf(value).trim() : null);
    RuntimeEnvironment.setGlobalParameter(String.valueOf(key).trim(), valueString);
    return value;
  }

  @Override
  public Object remove(Object key)
  {
    Object result = null;
    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      result = ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).remove(key);
      return result;
    }
    // Removing from global parameters sets the value to null and always returns null.
    RuntimeEnvironment.setGlobalParameter(String.valueOf(key).trim(), null);
    return null;
  }

  @Override
  public Object getJDBCConnection(String name)
  {
    if (transactionEnvironment != null)
    {
      try
      {
        // getDeclaredMethod finds only a method declared on the runtime class itself, not an
        // inherited one. Any reflective failure falls back to the SQL context.
        Method m = transactionEnvironment.getClass().getDeclaredMethod("getSqlConnection", String.class);
        Object jdbcConnection = m.invoke(transactionEnvironment, name);
        if (jdbcConnection != null)
        {
          try
          {
            // A failure to register is only logged; the connection is still returned.
            getSqlContext().setConnection(name, jdbcConnection);
          }
          catch (SQLException e2)
          {
            if (LogSetup.IS_LOGGING_INFO)
            {
              LogSetup.LOGGER.info("catch (SQLException e2)");
              e2.printStackTrace();
            }
          }

          return jdbcConnection;
        }
      }
      catch (SecurityException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (SecurityException e1)");
          e1.printStackTrace();
        }
      }
      catch (IllegalArgumentException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (IllegalArgumentException e1)");
          e1.printStackTrace();
        }
      }
      catch (NoSuchMethodException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (NoSuchMethodException e1)");
          e1.printStackTrace();
        }
      }
      catch (IllegalAccessException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (IllegalAccessException e1)");
          e1.printStackTrace();
        }
      }
      catch (InvocationTargetException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (InvocationTargetException e1)");
          e1.printStackTrace();
        }
      }
    }
    try
    {
      // The SQL context lookup is used when reflection is unavailable or returns null.
      // SQLException here yields null.
      return getSqlContext().getConnection(name);
    }
    catch (SQLException e)
    {
      return null;
    }

  }

  @Override
  public void setJDBCConnection(String name, Object con) throws Exception
  {
    if (name == null)
    {
      // A null name sets the default connection; a named one goes through connect.
      getSqlContext().setConnection(con);
    }
    else
    {
      getSqlContext().connect(name, con, null, null, null, null);
    }
  }

  @Override
  public Object getJMSConnection(String name)
  {
    // A null name addresses the current connection; names address the lazily created map.
    if (name == null)
    {
      return this.currentJmsConnection;
    }
    else if (this.jmsConnections == null)
    {
      return null;
    }
    else
    {
      return this.jmsConnections.get(name);
    }
  }

  @Override
  public void setJMSConnection(String name, Object con) throws Exception
  {
    if (name == null)
    {
      this.currentJmsConnection = con;
    }
    else
    {
      if (this.jmsConnections == null)
      {
        this.jmsConnections = new ConcurrentHashMap<String, Object>();
      }
      // ConcurrentHashMap rejects null values, so a null connection removes the name instead.
      if (con == null)
      {
        this.jmsConnections.remove(name);
      }
      else
      {
        this.jmsConnections.put(name, con);
      }
    }

  }

  /**
   * Screen-related registers live in the working data under fixed keys. The int overloads use
   * getWrkData(n) instead of the default.
   */
  @Override
  public IDatatype getCursor()
  {
    return (IDatatype)this.getWrkData().get("cursor");
  }

  public void setCursor(IDatatype cursor)
  {
    this.getWrkData().put("cursor", cursor);
  }

  public IDatatype getCursor(int n)
  {
    return (IDatatype)this.getWrkData(n).get("cursor");
  }

  public void setCursor(IDatatype cursor, int n)
  {
    this.getWrkData(n).put("cursor", cursor);
  }

  @Override
  public IDatatype getCrtStatus()
  {
    return (IDatatype)this.getWrkData().get("crt_status");
  }

  public void setCrtStatus(IDatatype crtStatus)
  {
    this.getWrkData().put("crt_status", crtStatus);
  }

  public IDatatype getCrtStatus(int n)
  {
    return (IDatatype)this.getWrkData(n).get("crt_status");
  }

  public void setCrtStatus(IDatatype crtStatus, int n)
  {
    this.getWrkData(n).put("crt_status", crtStatus);
  }

  @Override
  public IDatatype getEventStatus()
  {
    return (IDatatype)this.getWrkData().get("event_status");
  }

  public void setEventStatus(IDatatype eventStatus)
  {
    this.getWrkData().put("event_status", eventStatus);
  }

  public IDatatype getEventStatus(int n)
  {
    return (IDatatype)this.getWrkData(n).get("event_status");
  }

  public void setEventStatus(IDatatype eventStatus, int n)
  {
    this.getWrkData(n).put("event_status", eventStatus);
  }

  @Override
  public IDatatype getScreenControl()
  {
    return (IDatatype)this.getWrkData().get("screen_control");
  }

  public void setScreenControl(IDatatype screenControl)
  {
    this.getWrkData().put("screen_control", screenControl);
  }

  public IDatatype getScreenControl(int n)
  {
    return (IDatatype)this.getWrkData(n).get("screen_control");
  }

  public void setScreenControl(IDatatype screenControl, int n)
  {
    this.getWrkData(n).put("screen_control", screenControl);
  }

  @Override
  public IModule getModule(String moduleName)
  {
    return null;
  }

  public Numeric getHandleVariable()
  {
    return handleVariable;
  }

  public void setHandleVariable(Numeric handleVariable)
  {
    this.handleVariable = handleVariable;
  }

  public static void setSessionSafe(boolean externalsSessionSafe)
  {
    ExternalsSessionSafe = externalsSessionSafe;
  }

  public static Context getActiveContext()
  {
    return activeContext;
  }

  public static void setActiveContext(Context activeContext)
  {
    // the first context ever activated is remembered as the initial one
    if (initialContext == null)
    {
      initialContext = activeContext;
    }
    Context.activeContext = activeContext;
  }

  public void cobolSqlCodesInit(Variable state, DisplayP code)
  {
    // Only the first call takes effect; later state and code arguments are ignored.
    if (cobolSqlStatusCodes == null)
    {
      cobolSqlStatusCodes = new CobolSqlStatusCodes(state, code);
    }
  }

  public SqlCursor getSqlCursor(String name) throws SQLException
  {
    SqlCursor sqlCursor = null;
    try
    {
      sqlCursor = getSqlContext().getCursors().getCursor(name);
      if (sqlCursor == null)
      {
        throw new SQLException("Elastic COBOL SQL: 24000: Invalid cursor name", "24000");
      }
    }
    catch (SQLException e)
    {
    }
    return sqlCursor;
  }

  public void handleSqlExceptions(Throwable e)
  {
    // cobolSqlCodesInit must have run first, because this uses the object it creates.
    cobolSqlStatusCodes.sqlThrowableException(e, -1, -1, -1, this);
  }
}
