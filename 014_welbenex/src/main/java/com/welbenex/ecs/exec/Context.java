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

}
