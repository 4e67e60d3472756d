package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IEnvironment;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.SharedMemory;
import com.welbenex.ecs.exec.SqlContext;
import com.welbenex.etp.transaction.Version;
import com.welbenex.etp.transaction.api.AcquireTerminal;
import com.welbenex.etp.transaction.api.Activity;
import com.welbenex.etp.transaction.api.AutoInstallModel;
import com.welbenex.etp.transaction.api.Bts;
import com.welbenex.etp.transaction.api.BtsEvent;
import com.welbenex.etp.transaction.api.CfdtPool;
import com.welbenex.etp.transaction.api.Connection;
import com.welbenex.etp.transaction.api.Creation;
import com.welbenex.etp.transaction.api.DatabaseManagement;
import com.welbenex.etp.transaction.api.Dli;
import com.welbenex.etp.transaction.api.DocTemplate;
import com.welbenex.etp.transaction.api.DsName;
import com.welbenex.etp.transaction.api.DumpManagement;
import com.welbenex.etp.transaction.api.Ejb;
import com.welbenex.etp.transaction.api.Exci;
import com.welbenex.etp.transaction.api.ExecuteInterfaceProgram;
import com.welbenex.etp.transaction.api.Fepi;
import com.welbenex.etp.transaction.api.Gds;
import com.welbenex.etp.transaction.api.InquireReqId;
import com.welbenex.etp.transaction.api.Irc;
import com.welbenex.etp.transaction.api.JournalManagement;
import com.welbenex.etp.transaction.api.JournalModel;
import com.welbenex.etp.transaction.api.MessageQueue;
import com.welbenex.etp.transaction.api.ModeName;
import com.welbenex.etp.transaction.api.Partner;
import com.welbenex.etp.transaction.api.Profile;
import com.welbenex.etp.transaction.api.ProtocolHandler;
import com.welbenex.etp.transaction.api.RequestModel;
import com.welbenex.etp.transaction.api.ResetTime;
import com.welbenex.etp.transaction.api.Shutdown;
import com.welbenex.etp.transaction.api.Statistics;
import com.welbenex.etp.transaction.api.TcpIpService;
import com.welbenex.etp.transaction.api.TraceManagement;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.api.Uow;
import com.welbenex.etp.transaction.api.Volume;
import com.welbenex.etp.transaction.api.Vtam;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.ConversationBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TerminalInfo;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.queue.TransactionQueueFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Container for transaction environment services.
 * <p>
 * The environment object contains references to all services needed by a transaction.<br />
 * Services encapsulate specific functions and activities of a transaction.<br />
 *
 */
public final class TransactionEnvironment implements com.welbenex.etp.transaction.api.TransactionEnvironment,
        IEnvironment, TransactionEnvironmentLean {
    /**
     * JNDI name for started transactions.
     */
    private static final String STARTED_TRANSACIONS_JNDI = "startedTransactions";

    /**
     * JNDI name for  application scoped started transactions.
     */
    private static final String APP_SCOPED_STARTED_TRANSACTIONS = "appScopedStartedTransactions";

    /**
     * JNDI name for  application scoped transaction queues
     */
    private static final String APP_SCOPED_TRANS_QUEUES_JNDI = "appScopedTransQueues";

    /**
     * JNDI name for  application scoped resource queues
     */
    private static final String APP_SCOPED_RESOURCE_QUEUES_JNDI = "appScopedResourceQueues";

    /**
     * Default queue protocol
     */
    private static final String DEFAULT_QUEUE_PROTOCOL = "SESSION";

    /**
     * Initialization classes from the class path.
     */
    private static final String INITIALIZATION_CLASSES = "initialization.classes";

    /**
     * Maximum number of call levels to be saved in the storage.
     */
    public static final int MAXIMUM_TRACKED_PROGRAM_NAMES = 32;

    /**
     * Default SQL connection name.
     */
    public static final String DEFAULT_SQL_CONNECTION_NAME = "default";

    /**
     * Transaction queue factories protocol index.
     */
    private final Hashtable<String, TransactionQueueFactory> transactionQueueFactories = new Hashtable<String, TransactionQueueFactory>();

    /**
     * Tracking to release all queues on EOT.
     */
    private final Hashtable<String, TransactionQueue> transactionQueues = new Hashtable<String, TransactionQueue>();

    /**
     * Default protocol handler class names by protocol parameter.
     */
    private static final Hashtable<String, String> protocolCacheClassesDefaults = new Hashtable<String, String>();
    /**
     * Cached flag of whether SQL connections should be closed at EOT.
     */
    private static Boolean SQL_RECONNECT_FLAG = null;
    /**
     * Link to the facility.
     */
    private BridgeFacility facility;
    /**
     * Environment settings.
     */
    private Environment parameters;
    /**
     * External context.
     * <p>
     * This is used by the transaction as the default naming context.<br />
     * If this is specified, it is NOT closed.
     */
    private Context namingContext;

    /**
     * Defines if the naming context was supplied externally.
     */
    private boolean externalNamingContext;

    /**
     * Transaction interval and delaytime scheduler
     */
    private final ScheduledExecutorService sched;

    /**
     * Map of started transactions.
     */
    private HashMap<String, Thread> startedTransactions;

    /**
     * Unique array of open services.
     * Used to track which services are active and perform cleanup duties.
     */
    private final Hashtable<String, TransactionService> instanceCache = new Hashtable<String, TransactionService>();

    /**
     * Thread-independent parameters.
     */
    private final Hashtable<Object, Object> instanceData = new Hashtable<Object, Object>();

    /**
     * Transactional control object. This may be null if not used.
     */
    private UserTransaction userTransaction;

    /**
     * Initialization parameters on runtime.
     */
    private String initParm;

    /**
     * Application scoped map containing transactional queues list.
     */
    private Hashtable<String, TransactionQueue> appTransactionQueues;

    /**
     * Application scoped map containing started transactions list.
     */
    private Hashtable<String, StartedTaskInfo> appStartedTransactions;

    /**
     * Is the queue scope Session or Application.
     */
    private boolean isQueueAppScoped;

    /**
     * Application scoped map containing transactional resource queues list.
     */
    private Hashtable<String, Object> appResourceQueues;

    /**
     * AcquireTerminal-class transaction service.
     */
    private AcquireTerminal _acquireTerminal;

    /**
     * Activity-class transaction service.
     */
    private Activity _activity;

    /**
     * ACTIVITY auto install service.
     */
    private AutoInstallModel _autoInstallModel;

    /**
     * BASIC MAPPING SUPPORT-class transaction service.
     */
    private com.welbenex.etp.transaction.api.BasicMappingSupport _basicMappingSupport;

    /**
     * Bts-class transaction service.
     */
    private Bts _bts;

    /**
     * BTSEVENT-class transaction service.
     */
    private BtsEvent _btsEvent;

    /**
     * BUILT IN FUNCTION-class transaction service.
     */
    private com.welbenex.etp.transaction.api.BuiltInFunction _builtInFunction;

    /**
     * CfdtPool class transaction service.
     */
    private CfdtPool _cfdtPool;

    /**
     * Connection-class transaction service.
     */
    private Connection _connection;

    /**
     * Container-class transaction service.
     */
    private Container _container;

    /**
     * COUNTER-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Counter _counter;

    /**
     * Creation-class transaction service.
     */
    private Creation _creation;

    /**
     * Database Management-class transaction service.
     */
    private DatabaseManagement _databaseManagement;

    /**
     * Datetime-class transaction service.
     */
    private com.welbenex.etp.transaction.api.DateTime _dateTime;

    /**
     * DISTRIBUTED PROCESSING-class transaction service.
     */
    private com.welbenex.etp.transaction.api.DistributedProcessing _distributedProcessing;

    /**
     * DOCTEMPLATE-class transaction service.
     */
    private DocTemplate _docTemplate;

    /**
     * DOCUMENT-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Document _document;

    /**
     * DSNAME-class transaction service.
     */
    private DsName _dsName;

    /**
     * DumpControl class transaction service.
     */
    private com.welbenex.etp.transaction.api.DumpControl _dumpControl;

    /**
     * DumpManagement class transaction service.
     */
    private DumpManagement _dumpManagement;

    /**
     * Dli-class ("Data Language Interface") transaction service.
     */
    private Dli _dli;

    /**
     * EJB-class transaction service.
     */
    private Ejb _ejb;

    /**
     * EJB Object to hold long-running processes (subject to transactional control).
     */
    private Object _ejbObject;

    /**
     * Exci-class transaction service.
     */
    private Exci _exci;

    /**
     * ExecuteInterfaceProgram class transaction service.
     */
    private ExecuteInterfaceProgram _executeInterfaceProgram;

    /**
     * EXIT EXECUTION-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Exit _exit;

    /**
     * Ezasoket context object.
     * This stores the ezasoket socket value.
     */
    private Object ezasoketContext;

    /**
     * Fepi-class transaction service.
     */
    private Fepi _fepi;

    /**
     * File-class transaction service.
     */
    private com.welbenex.etp.transaction.api.File _file;

    /**
     * FileControl class transaction service.
     */
    private com.welbenex.etp.transaction.api.FileControl _fileControl;

    /**
     * Gds-class transaction service.
     */
    private Gds _gds;

    /**
     * InquireRequestId class transaction service.
     */
    private InquireReqId _inquireReqId;

    /**
     * IntervalControl class transaction service.
     */
    private com.welbenex.etp.transaction.api.IntervalControl _intervalControl;

    /**
     * Irc-class transaction service.
     */
    private Irc _irc;

    /**
     * Journal-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Journal _journal;

    /**
     * JournalManagement-class transaction service.
     */
    private JournalManagement _journalManagement;

    /**
     * JournalModel-class transaction service.
     */
    private JournalModel _journalModel;

    /**
     * Mail-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Mail _mail;

    /**
     * MESSAGE QUEUE-class transaction service.
     */
    private MessageQueue _messageQueue;

    /**
     * MODENAME-class transaction service.
     */
    private ModeName _modeName;

    /**
     * The session context is the ambient transactional context used for further lookups.
     */
    private Object _sessionContext;

    /**
     * The HttpSession context is the ambient transactional session context used for further lookups.
     */
    private HttpSession _httpSession;

    /**
     * OperatorAttention-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Operator _operator;

    /**
     * BDI-class ("Batch Data Interchange") transaction service.
     */
    private com.welbenex.etp.transaction.api.BatchDataInterchange _batchDataInterchange;

    /**
     * PARTNER-class transaction service.
     */
    private Partner _partner;

    /**
     * PROFILE-class transaction service.
     */
    private Profile _profile;

    /**
     * PROGRAM-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Program _program;

    /**
     * ProgramControl class transaction service.
     */
    private com.welbenex.etp.transaction.api.ProgramControl _programControl;

    /**
     * Recovery-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Recovery _recovery;

    /**
     * REQUEST MODEL-class transaction service.
     */
    private RequestModel _requestModel;

    /**
     * RESET TIME service.
     */
    private ResetTime _resetTime;

    /**
     * Security-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Security _security;

    /**
     * Shutdown-class transaction service.
     */
    private Shutdown _shutdown;

    /**
     * Spool-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Spool _spool;

    /**
     * STATISTICS-class transaction service.
     */
    private Statistics _statistics;

    /**
     * StorageControl-class transaction service.
     */
    private com.welbenex.etp.transaction.api.StorageControl _storageControl;

    /**
     * SystemManagement-class transaction service.
     */
    private com.welbenex.etp.transaction.api.SystemManagement _systemManagement;

    /**
     * TaskControl-class transaction service.
     */
    private com.welbenex.etp.transaction.api.TaskControl _taskControl;

    /**
     * TaskManagement-class transaction service.
     */
    private com.welbenex.etp.transaction.api.TaskManagement _taskManagement;

    /**
     * Tcpip class transaction service.
     */
    private com.welbenex.etp.transaction.api.TcpIp _tcpIp;

    /**
     * TCP/IP SERVICE class transaction service.
     */
    private TcpIpService _tcpIpService;

    /**
     * TDQUEUEMANAGEMENT-class transaction service.
     */
    private com.welbenex.etp.transaction.api.TDQueueManagement _tdQueueManagement;

    /**
     * TemporaryStorageControl class transaction service.
     */
    private com.welbenex.etp.transaction.api.TemporaryStorageControl _temporaryStorageControl;

    /**
     * Terminal class transaction service.
     */
    private com.welbenex.etp.transaction.api.Terminal _terminal;

    /**
     * TraceControl-class transaction service.
     */
    private com.welbenex.etp.transaction.api.TraceControl _traceControl;

    /**
     * TraceManagement-class transaction service.
     */
    private TraceManagement _traceManagement;

    /**
     * Transaction-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Transaction _transaction;

    /**
     * TransientDataControl-class transaction service.
     */
    private com.welbenex.etp.transaction.api.TransientDataControl _transientDataControl;

    /**
     * TSManagement-class transaction service.
     */
    private com.welbenex.etp.transaction.api.TSManagement _tsManagement;

    /**
     * Uow-class transaction service.
     */
    private Uow _uow;

    /**
     * Volume-class transaction service.
     */
    private Volume _volume;

    /**
     * VTAM class transaction service.
     */
    private Vtam _vtam;

    /**
     * Web-class transaction service.
     */
    private com.welbenex.etp.transaction.api.Web _web;

    /**
     * Write Message-class transaction service.
     */
    private com.welbenex.etp.transaction.api.WriteMessage _writeMessage;

    /**
     * XA SQL connections by connection name.
     */
    private HashMap<String, java.sql.Connection> sqlConnections;

    /**
     * Non-XA SQL connections by connection name.
     */
    private HashMap<String, java.sql.Connection> nonXASqlConnections;

    /**
     * Setter SQL connection.
     */
    private java.sql.Connection setSqlConnection;

    /**
     * Caches the trace journal protocol to use for trace() operations.
     */
    private JournalProtocol trace;

    /**
     * Caches the output streams for writing-oriented communications.
     */
    private Hashtable<String, OutputStream> outputStreams;

    /**
     * Caches the input streams for reading-oriented communications.
     */
    private Hashtable<String, InputStream> inputStreams;

    /**
     * Cache of protocol handler classes.
     */
    private final Hashtable<String, Class<?>> protocolCacheClasses = new Hashtable<String, Class<?>>();

    /**
     * Internal trace management:
     */
    private boolean traceSystem;

    /**
     * Internal trace management:
     */
    private boolean traceUser;

    /**
     * Internal trace management:
     */
    private boolean traceMaster;

    /**
     * Default protocol assignment per this environment.
     */
    private String[] defaultProtocols;

    /**
     * Program level.
     */
    private int programLevel;

    /**
     * Name of the program at the previous level.
     */
    private String invokingProgram = "        ";

    /**
     * Names of the programs on the call stack.
     */
    private final String[] programNames = new String[TransactionEnvironment.MAXIMUM_TRACKED_PROGRAM_NAMES];
    /**
     * EIB storage.
     */
    private byte[] eib;
    /**
     * CWA storage.
     */
    private byte[] cwa;
    // original CWA data when retrieved
    private byte[] originalCwa;

    /**
     * TWA storage.
     */
    private byte[] twa;

    /**
     * Communication Area used for Bridge COMMAREA or CICS API CA passing.
     */
    private CommArea commArea;

    /**
     * Communication channels used during the transaction.
     */
    private HashMap<String, CommChannel> commChannels;

    /**
     * The last channel that was used.
     */
    private CommChannel currentChannel;
    /**
     * track number of retries to bind JNDI
     */
    private int retryCnt = 0;

    /**
     * EIB field for the last calling function.
     */
    private byte[] fcn = new byte[] { 0x00, 0x00 };

    private final List<Object> virtualStoragePtrList = new ArrayList<Object>();

    /**
     * Cached bytes read from input streams.
     */
    private Hashtable<String, byte[]> inputBytes;

    /**
     * Current transaction id.
     */
    private String transactionId;

    /**
     * Returns the associated trace protocol.
     * <p>
     * The logic is:
     * <ol>
     * <li>If {@link #trace} is set, then this is used; otherwise...</li>
     * <li>The <code>trace</code> parameter names the journal target (default <code>trace</code>),
     * falling back to <code>syserr:</code>.</li>
     * </ol>
     *
     * @return Trace destination.
     * @throws TransactionException
     *             If a destination is not set.
     */
    private JournalProtocol getTraceProtocol() {
        // The resolved handler is cached, so the trace destination is looked up only once per
        // environment; later changes to the "trace" parameter have no effect on this instance.
        if (trace != null) {
            return trace;
        }
        JournalProtocol result;
        result = null;
        // The following getProtocolHandler invocation could potentially return a system-level error -e.g., class not
        // found.
        try {
            // The parameter named "trace" holds the journal reference; when it is not set, the
            // literal "trace" itself is used as the reference.
            String referent = "trace";
            String target = getParameter(referent);
            if (target == null) {
                target = referent;
            }
            // "syserr:" is the last-resort value, tried only after the configured value and the
            // default protocols have yielded no handler.
            result = (JournalProtocol) getProtocolHandler("journal", target, "syserr:");
        } catch (Throwable t) {
        }
        // Any failure inside getProtocolHandler is swallowed above, so every failure is reported
        // here as one missing-destination exception.
        if (result == null) {
            throw new TransactionException("No trace destination is available.", TransactionException.INVREQ, 2);
        }
        trace = result;
        return result;
    }

    /**
     * Builds a one-line description of a connection for the finer-level log messages. Null, and
     * metadata that cannot be read, each get their own bracketed text, so logging never throws.
     */
    private static String toString(java.sql.Connection aConn) {
        if (null != aConn) {
            try {
                return "DB Connection for product='" + aConn.getMetaData().getDatabaseProductName() + "', version='"
                        + aConn.getMetaData().getDatabaseProductVersion() + "', driver='"
                        + aConn.getMetaData().getDriverName() + "', version='" + aConn.getMetaData().getDriverVersion()
                        + "', URL='" + aConn.getMetaData().getURL() + "', user='" + aConn.getMetaData().getUserName()
                        + "' ";
            } catch (SQLException sqlX) {

            }
        } else {
            return "[DB Connection is null]";
        }
        return "[DB Connection info unavailable]";
    }

    /**
     * An environment for work the web application runs itself, outside any request (e.g. the
     * PLT programs at start-up and shutdown): its settings are those of the web application
     * (deploy.properties, see HTMLServletEnvironment); without a facility, the task runs as the
     * default user (dfltuser, else CICSUSER) under the transaction id, started with no data.
     *
     * @param facility
     *            Circumstances under which this is to run, or <code>null</code>.
     * @param transactionId
     *            The transaction id of the task.
     * @param userTransaction
     *            User transaction, or <code>null</code>.
     * @param servletContext
     *            The web application.
     */
    public static TransactionEnvironment buildServletTransactionEnvironment(BridgeFacility facility, final String transactionId,
            final UserTransaction userTransaction, final javax.servlet.ServletContext servletContext) {
        final Environment environment = new com.welbenex.etp.transaction.presentation.HTMLServletEnvironment(null, servletContext, null, null);
        if (facility == null) {
            String userId = (String) environment.get("dfltuser");
            if (userId == null) {
                userId = "CICSUSER";
            }
            final com.welbenex.etp.transaction.bridge.TaskRetrieveData[] retrieveData = { new com.welbenex.etp.transaction.bridge.TaskRetrieveData(null) };
            facility = new com.welbenex.etp.transaction.bridge.DefaultBridgeFacility((String) environment.get("applid"),
                    (String) environment.get("sysid"), userId, transactionId, null, retrieveData, "S ");
        }
        final TransactionEnvironment te = new TransactionEnvironment(facility, environment, null, userTransaction);
        te.setTransactionId(transactionId);
        return te;
    }

    /**
     * Create a new environment.
     *
     * @param facility
     *            Circumstances under which this is to run.
     * @param environment
     *            Configurable settings.
     * @param context
     *            External naming context, if provided. This may simply be <code>null</code>.
     * @param userTransaction
     *            User transaction, or <code>null</code>.
     */
    public TransactionEnvironment(final BridgeFacility facility, final Environment environment,
            final Context context, final UserTransaction userTransaction) {
        super();
        // Sets a JVM-wide system property, which every other environment and thread in the same
        // JVM will see.
        System.setProperty("TransEnv", "TRUE");
        // Save parameters:
        this.facility = facility;
        parameters = environment;
        namingContext = context;
        // Remembers whether the caller supplied the context, so that close() leaves an external
        // context open and closes only one it created itself.
        externalNamingContext = (context != null);
        this.userTransaction = userTransaction;

        // Trace control.

        try {
            // Each trace flag is on when its parameter starts with '1', 'T', 't', 'Y' or 'y'. For
            // example "yes" and "TRUE" enable it, while "on" and "0" do not.
            traceMaster = false;
            final String truth = getParameter("trace.master");
            if ((truth != null) && (truth.length() >= 1)) {
                switch (truth.charAt(0)) {
                case '1':
                case 'T':
                case 'Y':
                case 't':
                case 'y':
                    traceMaster = true;
                    break;
                default:
                    break;
                }
            }

            traceSystem = false;
            final String flavor = getParameter("trace.system");
            if ((flavor != null) && (flavor.length() >= 1)) {
                switch (flavor.charAt(0)) {
                case '1':
                case 'T':
                case 'Y':
                case 't':
                case 'y':
                    traceSystem = true;
                    break;
                default:
                    break;
                }
            }
            traceUser = false;
            final String type = getParameter("trace.user");
            if ((type != null) && (type.length() >= 1)) {
                switch (type.charAt(0)) {
                case '1':
                case 'T':
                case 'Y':
                case 't':
                case 'y':
                    traceUser = true;
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
        }

        // Set up the default facility if not already set up:

        if (facility instanceof DefaultTerminalBridgeFacility) {
            // Only the default terminal facility is initialized here. Other facilities are
            // expected to arrive already initialized.
            facility.initialize(this);
        }

        ThreadFactory tf = new TransactionEnvironmentThreadFactoryBuilder()
                .setNamePrefix("TransactionEnvironment-Thread").build();
        // With a core size of 0, no scheduler thread exists until a task is submitted.
        sched = Executors.newScheduledThreadPool(0, tf);
    }

    /**
     * Return the storage configuration of this class.
     *
     * @return Storage configuration for this run. This may be <code>null</code>.
     */
    public Environment getEnvironment() {
        return parameters;
    }

    /**
     * Return an enumeration of active transaction services.
     *
     * @return Elements available.
     */
    public Enumeration<TransactionService> getActiveTransactionServices() {
        return instanceCache.elements();
    }

    /**
     * Get the cached or newly created service instance from a class name.
     *
     * @param name
     *            Class name.
     * @return Service instance. If the reference is invalid, this will be <code>null</code>.
     */
    private final Object forName(final String name) {
        // Instances are cached by the exact string given. A fully qualified name and a simple name
        // therefore never share an instance, even when they name the same class.
        try {
            Object result;
            result = instanceCache.get(name);
            if (result != null) {
                return result;
            }
        } catch (Throwable t) {
        }
        try {
            Class<?> loadedClass = Class.forName(name);
            if (loadedClass == null) {
                return null;
            }
            // The class must have a public no-argument constructor; otherwise the catch below
            // turns the failure into null. Services are cached, other classes (queue factories)
            // are handed back as they are.
            Object instance = loadedClass.newInstance();
            if (instance instanceof TransactionService) {
                instanceCache.put(name, (TransactionService) instance);
            }
            return instance;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Get the cached or newly created service instance from a class name in this package.
     *
     * @param name
     *            Simple class name.
     * @param param
     *            Setting.
     * @return Service instance. If the reference is invalid, this will be <code>null</code>.
     */
    private final Object forName(final String name, String param) {
        // The param argument plays no part in the lookup. Only the simple name selects the class
        // and the cache entry.
        try {
            Object result;
            result = instanceCache.get(name);
            if (result != null) {
                return result;
            }
        } catch (Throwable t) {
        }
        try {
            // Simple names are resolved only inside this services package. For example "Bts" loads
            // com.welbenex.etp.transaction.services.Bts.
            Class<?> loadedClass = Class.forName("com.welbenex.etp.transaction.services." + name);
            if (loadedClass == null) {
                return null;
            }
            TransactionService instance = (TransactionService) loadedClass.newInstance();
            instanceCache.put(name, instance);
            return instance;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Return a facility for the transaction service,
     * initializing as necessary.
     *
     * @param service
     *            Class name of the service.
     * @return The initialized service. If the service cannot be found or the name is <code>null</code>, the result
     *         will be <code>null</code>.
     */
    public TransactionService obtainService(String service) {
        if (service == null) {
            return null;
        }
        // The service is initialized on every call, including when it comes from the cache.
        // Implementations must therefore tolerate repeated initialize(this).
        TransactionService serviceModule = (TransactionService) forName(service);
        if (serviceModule != null) {
            serviceModule.initialize(this);
        }
        return serviceModule;
    }

    /**
     * Return an initialized service from this package.
     *
     * @param name
     *            Simple class name of the service.
     * @param param
     *            Setting.
     * @return The initialized service, or <code>null</code>.
     */
    private final TransactionService obtainService(final String name, final String param) {
        TransactionService serviceModule = (TransactionService) forName(name, param);
        if (serviceModule != null) {
            serviceModule.initialize(this);
        }
        return serviceModule;
    }

    /**
     * Return a transaction AcquireTerminal service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public AcquireTerminal obtainServiceAcquireTerminal(String service) {
        // A named service bypasses the per-type field below, so it is re-initialized on each
        // request. The field holds only the default instance.
        if (service != null) {
            return (AcquireTerminal) obtainService(service);
        }
        if (_acquireTerminal == null) {
            _acquireTerminal = (AcquireTerminal) obtainService("AcquireTerminal", "service.acquireterminal");
        }
        return _acquireTerminal;
    }

    /**
     * Return a transaction Activity service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Activity obtainServiceActivity(String service) {
        if (service != null) {
            return (Activity) obtainService(service);
        }
        if (_activity == null) {
            _activity = (Activity) obtainService("Activity", "service.activity");
        }
        return _activity;
    }

    /**
     * Return a transaction AutoInstallModel service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public AutoInstallModel obtainServiceAutoInstallModel(String service) {
        if (service != null) {
            return (AutoInstallModel) obtainService(service);
        }
        if (_autoInstallModel == null) {
            _autoInstallModel = (AutoInstallModel) obtainService("AutoInstallModel", "service.autoinstallmodel");
        }
        return _autoInstallModel;
    }

    /**
     * Return a transaction BasicMappingSupport service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.BasicMappingSupport obtainServiceBasicMappingSupport(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.BasicMappingSupport) obtainService(service);
        }
        if (_basicMappingSupport == null) {
            _basicMappingSupport = (com.welbenex.etp.transaction.api.BasicMappingSupport) obtainService(
                    "BasicMappingSupport", "service.bms");
        }
        return _basicMappingSupport;
    }

    /**
     * Return a transaction Bts service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Bts obtainServiceBts(String service) {
        if (service != null) {
            return (Bts) obtainService(service);
        }
        if (_bts == null) {
            _bts = (Bts) obtainService("Bts", "service.bts");
        }
        return _bts;
    }

    /**
     * Return a transaction BtsEvent service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public BtsEvent obtainServiceBtsEvent(String service) {
        if (service != null) {
            return (BtsEvent) obtainService(service);
        }
        if (_btsEvent == null) {
            _btsEvent = (BtsEvent) obtainService("BtsEvent", "service.btsevent");
        }
        return _btsEvent;
    }

    /**
     * Return a transaction BuiltInFunction service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.BuiltInFunction obtainServiceBuiltInFunction(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.BuiltInFunction) obtainService(service);
        }
        if (_builtInFunction == null) {
            _builtInFunction = (com.welbenex.etp.transaction.api.BuiltInFunction) obtainService(
                    "BuiltInFunction", "service.bif");
        }
        return _builtInFunction;
    }

    /**
     * Return a CFDT Pool service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public CfdtPool obtainServiceCfdtPool(String service) {
        if (service != null) {
            return (CfdtPool) obtainService(service);
        }
        if (_cfdtPool == null) {
            _cfdtPool = (CfdtPool) obtainService("CfdtPool", "service.cfdtpool");
        }
        return _cfdtPool;
    }

    /**
     * Return a transaction Connection service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Connection obtainServiceConnection(String service) {
        if (service != null) {
            return (Connection) obtainService(service);
        }
        if (_connection == null) {
            // The default instance is created from the "CfdtPool" class, so the cast requires that
            // class to implement Connection as well.
            _connection = (Connection) obtainService("CfdtPool", "service.connection");
        }
        return _connection;
    }

    /**
     * Return a transaction Container service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Container obtainServiceContainer(String service) {
        if (service != null) {
            return (Container) obtainService(service);
        }
        if (_container == null) {
            _container = (Container) obtainService("Container", "service.container");
        }
        return _container;
    }

    /**
     * Return a transaction Counter service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Counter obtainServiceCounter(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Counter) obtainService(service);
        }
        if (_counter == null) {
            _counter = (com.welbenex.etp.transaction.api.Counter) obtainService("Counter", "service.counter");
        }
        return _counter;
    }

    /**
     * Return a CFDT Creation service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Creation obtainServiceCreation(String service) {
        if (service != null) {
            return (Creation) obtainService(service);
        }
        if (_creation == null) {
            // The default instance comes from the "CfdtPool" class, and is cached under that same
            // key as the CfdtPool and Connection defaults.
            _creation = (Creation) obtainService("CfdtPool", "service.creation");
        }
        return _creation;
    }

    /**
     * Return a DatabaseManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public DatabaseManagement obtainServiceDatabaseManagement(String service) {
        if (service != null) {
            return (DatabaseManagement) obtainService(service);
        }
        if (_databaseManagement == null) {
            _databaseManagement = (DatabaseManagement) obtainService("DatabaseManagement",
                    "service.databasemanagement");
        }
        return _databaseManagement;
    }

    /**
     * Return a transaction DateTime service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.DateTime obtainServiceDateTime(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.DateTime) obtainService(service);
        }
        if (_dateTime == null) {
            _dateTime = (com.welbenex.etp.transaction.api.DateTime) obtainService("DateTime",
                    "service.datetime");
        }
        return _dateTime;
    }

    /**
     * Return a DistributedProcessing service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.DistributedProcessing obtainServiceDistributedProcessing(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.DistributedProcessing) obtainService(service);
        }
        if (_distributedProcessing == null) {
            _distributedProcessing = (com.welbenex.etp.transaction.api.DistributedProcessing) obtainService(
                    "DistributedProcessing", "service.dp");
        }
        return _distributedProcessing;
    }

    /**
     * Return a DocTemplate service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public DocTemplate obtainServiceDocTemplate(String service) {
        if (service != null) {
            return (DocTemplate) obtainService(service);
        }
        if (_docTemplate == null) {
            _docTemplate = (DocTemplate) obtainService("DocTemplate", "service.doctemplate");
        }
        return _docTemplate;
    }

    /**
     * Return a Document service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Document obtainServiceDocument(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Document) obtainService(service);
        }
        if (_document == null) {
            _document = (com.welbenex.etp.transaction.api.Document) obtainService("Document", "service.doc");
        }
        return _document;
    }

    /**
     * Return a DsName service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public DsName obtainServiceDsName(String service) {
        if (service != null) {
            return (DsName) obtainService(service);
        }
        if (_dsName == null) {
            _dsName = (DsName) obtainService("DsName", "service.dsname");
        }
        return _dsName;
    }

    /**
     * Return a DumpControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.DumpControl obtainServiceDumpControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.DumpControl) obtainService(service);
        }
        if (_dumpControl == null) {
            _dumpControl = (com.welbenex.etp.transaction.api.DumpControl) obtainService("DumpControl",
                    "service.dump");
        }
        return _dumpControl;
    }

    /**
     * Return a DumpManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public DumpManagement obtainServiceDumpManagement(String service) {
        if (service != null) {
            return (DumpManagement) obtainService(service);
        }
        if (_dumpManagement == null) {
            _dumpManagement = (DumpManagement) obtainService("DumpManagement", "service.dumpmanagement");
        }
        return _dumpManagement;
    }

    /**
     * Return a DLI service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Dli obtainServiceDLI(String service) {
        if (service != null) {
            return (Dli) obtainService(service);
        }
        if (_dli == null) {
            // The class name here is "DLI" in upper case, which is the exact simple class name
            // that gets loaded.
            _dli = (Dli) obtainService("DLI", "service.dli");
        }
        return _dli;
    }

    /**
     * Return a transaction Exci service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Exci obtainServiceExci(String service) {
        if (service != null) {
            return (Exci) obtainService(service);
        }
        if (_exci == null) {
            _exci = (Exci) obtainService("Exci", "service.exci");
        }
        return _exci;
    }

    /**
     * Return a transaction Ejb service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Ejb obtainServiceEjb(String service) {
        if (service != null) {
            return (Ejb) obtainService(service);
        }
        if (_ejb == null) {
            _ejb = (Ejb) obtainService("Ejb", "service.ejb");
        }
        return _ejb;
    }

    /**
     * Return a ExecuteInterfaceProgram service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public ExecuteInterfaceProgram obtainServiceExecuteInterfaceProgram(String service) {
        if (service != null) {
            return (ExecuteInterfaceProgram) obtainService(service);
        }
        if (_executeInterfaceProgram == null) {
            _executeInterfaceProgram = (ExecuteInterfaceProgram) obtainService("ExecuteInterfaceProgram", "service.eip");
        }
        return _executeInterfaceProgram;
    }

    /**
     * Return a Exit service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Exit obtainServiceExit(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Exit) obtainService(service);
        }
        if (_exit == null) {
            _exit = (com.welbenex.etp.transaction.api.Exit) obtainService("Exit", "service.exit");
        }
        return _exit;
    }

    /**
     * Return a transaction Fepi service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Fepi obtainServiceFepi(String service) {
        if (service != null) {
            return (Fepi) obtainService(service);
        }
        if (_fepi == null) {
            _fepi = (Fepi) obtainService("Fepi", "service.fepi");
        }
        return _fepi;
    }

    /**
     * Return a transaction File service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.File obtainServiceFile(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.File) obtainService(service);
        }
        if (_file == null) {
            _file = (com.welbenex.etp.transaction.api.File) obtainService("File", "service.file");
        }
        return _file;
    }

    /**
     * Return a FileControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.FileControl obtainServiceFileControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.FileControl) obtainService(service);
        }
        if (_fileControl == null) {
            // This uses the same "service.file" setting string as the File service. The string is
            // not used for the lookup in any case.
            _fileControl = (com.welbenex.etp.transaction.api.FileControl) obtainService("FileControl",
                    "service.file");
        }
        return _fileControl;
    }

    /**
     * Return a transaction Gds service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Gds obtainServiceGds(String service) {
        if (service != null) {
            return (Gds) obtainService(service);
        }
        if (_gds == null) {
            _gds = (Gds) obtainService("Gds", "service.gds");
        }
        return _gds;
    }

    /**
     * Return a InquireReqId service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public InquireReqId obtainServiceInquireReqId(String service) {
        if (service != null) {
            return (InquireReqId) obtainService(service);
        }
        if (_inquireReqId == null) {
            _inquireReqId = (InquireReqId) obtainService("InquireReqId", "service.inquirereqid");
        }
        return _inquireReqId;
    }

    /**
     * Return a IntervalControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.IntervalControl obtainServiceIntervalControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.IntervalControl) obtainService(service);
        }
        if (_intervalControl == null) {
            _intervalControl = (com.welbenex.etp.transaction.api.IntervalControl) obtainService(
                    "IntervalControl", "service.interval");
        }
        return _intervalControl;
    }

    /**
     * Return a transaction Irc service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Irc obtainServiceIrc(String service) {
        if (service != null) {
            return (Irc) obtainService(service);
        }
        if (_irc == null) {
            _irc = (Irc) obtainService("Irc", "service.irc");
        }
        return _irc;
    }

    /**
     * Return a transaction journal service.
     *
     * @param service
     *            Journal service name.
     * @return The journal service.
     */
    public com.welbenex.etp.transaction.api.Journal obtainServiceJournal(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Journal) obtainService(service);
        }
        if (_journal == null) {
            _journal = (com.welbenex.etp.transaction.api.Journal) obtainService("Journal", "service.journal");
        }
        return _journal;
    }

    /**
     * Return a transaction JournalManagement service.
     *
     * @param service
     *            Journal Management service name.
     * @return The Journal Management service.
     */
    public JournalManagement obtainServiceJournalManagement(String service) {
        if (service != null) {
            return (JournalManagement) obtainService(service);
        }
        if (_journalManagement == null) {
            _journalManagement = (JournalManagement) obtainService("JournalManagement", "service.journalmanagement");
        }
        return _journalManagement;
    }

    /**
     * Return a transaction JournalModel service.
     *
     * @param service
     *            JournalModel service name.
     * @return The JournalModel service.
     */
    public JournalModel obtainServiceJournalModel(String service) {
        if (service != null) {
            return (JournalModel) obtainService(service);
        }
        if (_journalModel == null) {
            _journalModel = (JournalModel) obtainService("JournalModel", "service.journalmodel");
        }
        return _journalModel;
    }

    /**
     * Return a transaction Mail service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Mail obtainServiceMail(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Mail) obtainService(service);
        }
        if (_mail == null) {
            _mail = (com.welbenex.etp.transaction.api.Mail) obtainService("Mail", "service.mail");
        }
        return _mail;
    }

    /**
     * Return a transaction MessageQueue service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public MessageQueue obtainServiceMessageQueue(String service) {
        if (service != null) {
            return (MessageQueue) obtainService(service);
        }
        if (_messageQueue == null) {
            _messageQueue = (MessageQueue) obtainService("MessageQueue", "service.mq");
        }
        return _messageQueue;
    }

    /**
     * Return a transaction ModeName service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public ModeName obtainServiceModeName(String service) {
        if (service != null) {
            return (ModeName) obtainService(service);
        }
        if (_modeName == null) {
            _modeName = (ModeName) obtainService("ModeName", "service.modename");
        }
        return _modeName;
    }

    /**
     * Return an OperatorAttention processing service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Operator obtainServiceOperator(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Operator) obtainService(service);
        }
        if (_operator == null) {
            _operator = (com.welbenex.etp.transaction.api.Operator) obtainService("Operator", "service.op");
        }
        return _operator;
    }

    /**
     * Return a BatchDataInterchange process service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.BatchDataInterchange obtainServiceBatchDataInterchange(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.BatchDataInterchange) obtainService(service);
        }
        if (_batchDataInterchange == null) {
            _batchDataInterchange = (com.welbenex.etp.transaction.api.BatchDataInterchange) obtainService(
                    "BatchDataInterchange", "service.bdi");
        }
        return _batchDataInterchange;
    }

    /**
     * Return a Partner service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Partner obtainServicePartner(String service) {
        if (service != null) {
            return (Partner) obtainService(service);
        }
        if (_partner == null) {
            _partner = (Partner) obtainService("Partner", "service.partner");
        }
        return _partner;
    }

    /**
     * Return a Profile service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Profile obtainServiceProfile(String service) {
        if (service != null) {
            return (Profile) obtainService(service);
        }
        if (_profile == null) {
            _profile = (Profile) obtainService("Profile", "service.profile");
        }
        return _profile;
    }

    /**
     * Return a transaction Program service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Program obtainServiceProgram(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Program) obtainService(service);
        }
        if (_program == null) {
            _program = (com.welbenex.etp.transaction.api.Program) obtainService("Program", "service.program");
        }
        return _program;
    }

    /**
     * Return a ProgramControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.ProgramControl obtainServiceProgramControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.ProgramControl) obtainService(service);
        }
        if (_programControl == null) {
            _programControl = (com.welbenex.etp.transaction.api.ProgramControl) obtainService(
                    "ProgramControl", "service.prg");
        }
        return _programControl;
    }

    /**
     * Return a Recovery service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Recovery obtainServiceRecovery(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Recovery) obtainService(service);
        }
        if (_recovery == null) {
            _recovery = (com.welbenex.etp.transaction.api.Recovery) obtainService("Recovery",
                    "service.recovery");
        }
        return _recovery;
    }

    /**
     * Return a RequestModel service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public RequestModel obtainServiceRequestModel(String service) {
        if (service != null) {
            return (RequestModel) obtainService(service);
        }
        if (_requestModel == null) {
            _requestModel = (RequestModel) obtainService("RequestModel", "service.requestmodel");
        }
        return _requestModel;
    }

    /**
     * Return a ResetTime service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public ResetTime obtainServiceResetTime(String service) {
        if (service != null) {
            return (ResetTime) obtainService(service);
        }
        if (_resetTime == null) {
            _resetTime = (ResetTime) obtainService("ResetTime", "service.resettime");
        }
        return _resetTime;
    }

    /**
     * Return a Security service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Security obtainServiceSecurity(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Security) obtainService(service);
        }
        if (_security == null) {
            _security = (com.welbenex.etp.transaction.api.Security) obtainService("Security",
                    "service.security");
        }
        return _security;
    }

    /**
     * Return a Shutdown service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Shutdown obtainServiceShutdown(String service) {
        if (service != null) {
            return (Shutdown) obtainService(service);
        }
        if (_shutdown == null) {
            _shutdown = (Shutdown) obtainService("Shutdown", "service.shutdown");
        }
        return _shutdown;
    }

    /**
     * Return a Spool service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Spool obtainServiceSpool(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Spool) obtainService(service);
        }
        if (_spool == null) {
            _spool = (com.welbenex.etp.transaction.api.Spool) obtainService("Spool", "service.spool");
        }
        return _spool;
    }

    /**
     * Return a Statistics service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Statistics obtainServiceStatistics(String service) {
        if (service != null) {
            return (Statistics) obtainService(service);
        }
        if (_statistics == null) {
            _statistics = (Statistics) obtainService("Statistics", "service.stats");
        }
        return _statistics;
    }

    /**
     * Return a StorageControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.StorageControl obtainServiceStorageControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.StorageControl) obtainService(service);
        }
        if (_storageControl == null) {
            _storageControl = (com.welbenex.etp.transaction.api.StorageControl) obtainService(
                    "StorageControl", "service.storage");
        }
        return _storageControl;
    }

    /**
     * Return a SystemManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.SystemManagement obtainServiceSystemManagement(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.SystemManagement) obtainService(service);
        }
        if (_systemManagement == null) {
            _systemManagement = (com.welbenex.etp.transaction.api.SystemManagement) obtainService(
                    "SystemManagement", "service.systemmanagement");
        }
        return _systemManagement;
    }

    /**
     * Return a TaskControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TaskControl obtainServiceTaskControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TaskControl) obtainService(service);
        }
        if (_taskControl == null) {
            _taskControl = (com.welbenex.etp.transaction.api.TaskControl) obtainService("TaskControl",
                    "service.taskcontrol");
        }
        return _taskControl;
    }

    /**
     * Return a TaskManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TaskManagement obtainServiceTaskManagement(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TaskManagement) obtainService(service);
        }
        if (_taskManagement == null) {
            _taskManagement = (com.welbenex.etp.transaction.api.TaskManagement) obtainService(
                    "TaskManagement", "service.taskmanage");
        }
        return _taskManagement;
    }

    /**
     * Return a Tcpip service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TcpIp obtainServiceTcpIp(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TcpIp) obtainService(service);
        }
        if (_tcpIp == null) {
            _tcpIp = (com.welbenex.etp.transaction.api.TcpIp) obtainService("TcpIp", "service.tcpip");
        }
        return _tcpIp;
    }

    /**
     * Return a TCP/IP SERVICE service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public TcpIpService obtainServiceTcpIpService(String service) {
        if (service != null) {
            return (TcpIpService) obtainService(service);
        }
        if (_tcpIpService == null) {
            _tcpIpService = (TcpIpService) obtainService("TcpIpService", "service.tcpipservice");
        }
        return _tcpIpService;
    }

    /**
     * Return an TDQueueManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TDQueueManagement obtainServiceTDQueueManagement(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TDQueueManagement) obtainService(service);
        }
        if (_tdQueueManagement == null) {
            _tdQueueManagement = (com.welbenex.etp.transaction.api.TDQueueManagement) obtainService(
                    "TDQueueManagement", "service.tdqueuemanagement");
        }
        return _tdQueueManagement;
    }

    /**
     * Return an TemporaryStorageControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TemporaryStorageControl obtainServiceTemporaryStorageControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TemporaryStorageControl) obtainService(service);
        }
        if (_temporaryStorageControl == null) {
            _temporaryStorageControl = (com.welbenex.etp.transaction.api.TemporaryStorageControl) obtainService(
                    "TemporaryStorageControl", "service.ts");
        }
        return _temporaryStorageControl;
    }

    /**
     * Return an Terminal service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Terminal obtainServiceTerminal(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Terminal) obtainService(service);
        }
        if (_terminal == null) {
            _terminal = (com.welbenex.etp.transaction.api.Terminal) obtainService("Terminal",
                    "service.terminal");
        }
        return _terminal;
    }

    /**
     * Return a TraceControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TraceControl obtainServiceTraceControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TraceControl) obtainService(service);
        }
        if (_traceControl == null) {
            _traceControl = (com.welbenex.etp.transaction.api.TraceControl) obtainService("TraceControl",
                    "service.trace");
        }
        return _traceControl;
    }

    /**
     * Return a TraceManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public TraceManagement obtainServiceTraceManagement(String service) {
        if (service != null) {
            return (TraceManagement) obtainService(service);
        }
        if (_traceManagement == null) {
            _traceManagement = (TraceManagement) obtainService("TraceManagement", "service.tracemanagement");
        }
        return _traceManagement;
    }

    /**
     * Return a Transaction service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Transaction obtainServiceTransaction(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Transaction) obtainService(service);
        }
        if (_transaction == null) {
            _transaction = (com.welbenex.etp.transaction.api.Transaction) obtainService("Transaction",
                    "service.transaction");
        }
        return _transaction;
    }

    /**
     * Return a TransientDataControl service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TransientDataControl obtainServiceTransientDataControl(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TransientDataControl) obtainService(service);
        }
        if (_transientDataControl == null) {
            _transientDataControl = (com.welbenex.etp.transaction.api.TransientDataControl) obtainService(
                    "TransientDataControl", "service.td");
        }
        return _transientDataControl;
    }

    /**
     * Return a TSManagement service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.TSManagement obtainServiceTSManagement(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.TSManagement) obtainService(service);
        }
        if (_tsManagement == null) {
            _tsManagement = (com.welbenex.etp.transaction.api.TSManagement) obtainService("TSManagement",
                    "service.tsmanagement");
        }
        return _tsManagement;
    }

    /**
     * Return a transaction unit of work service.
     *
     * @param service
     *            Unit of Work service name.
     * @return The unit of work service.
     */
    public Uow obtainServiceUow(String service) {
        if (service != null) {
            return (Uow) obtainService(service);
        }
        if (_uow == null) {
            _uow = (Uow) obtainService("Uow", "service.uow");
        }
        return _uow;
    }

    /**
     * Return a transaction Volume service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Volume obtainServiceVolume(String service) {
        if (service != null) {
            return (Volume) obtainService(service);
        }
        if (_volume == null) {
            _volume = (Volume) obtainService("Volume", "service.volume");
        }
        return _volume;
    }

    /**
     * Return a Vtam service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public Vtam obtainServiceVtam(String service) {
        if (service != null) {
            return (Vtam) obtainService(service);
        }
        if (_vtam == null) {
            _vtam = (Vtam) obtainService("Vtam", "service.vtam");
        }
        return _vtam;
    }

    /**
     * Return a Web service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.Web obtainServiceWeb(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.Web) obtainService(service);
        }
        if (_web == null) {
            _web = (com.welbenex.etp.transaction.api.Web) obtainService("Web", "service.web");
        }
        return _web;
    }

    /**
     * Return a Write Message service.
     *
     * @param service
     *            Name for the service, or <code>null</code> for default.
     */
    public com.welbenex.etp.transaction.api.WriteMessage obtainServiceWriteMessage(String service) {
        if (service != null) {
            return (com.welbenex.etp.transaction.api.WriteMessage) obtainService(service);
        }
        if (_writeMessage == null) {
            _writeMessage = (com.welbenex.etp.transaction.api.WriteMessage) obtainService("WriteMessage",
                    "service.writemessage");
        }
        return _writeMessage;
    }

    /**
     * Returns the naming services context. If none was supplied, an initial context is created.
     *
     * @param initialProperties
     *            Properties used to initialize the naming context, if available.
     * @return The context, if created/configured; null, otherwise.
     * @see <code>javax.naming</code>
     */
    public Context getNamingContext(Hashtable<?, ?> initialProperties) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("initialProperties=" + initialProperties);
        }
        // Once a context exists it is returned without looking at initialProperties, so those
        // properties matter only on the first call.
        if (namingContext != null) {
            return namingContext;
        }
        try {
            // A context created here counts as internal, so close() will close it.
            externalNamingContext = false;
            if (initialProperties != null && !initialProperties.isEmpty()) {
                namingContext = new InitialContext(initialProperties);
            } else {
                namingContext = new InitialContext();
            }
        } catch (NamingException e) {
        }

        // If InitialContext fails, this returns null. Callers that dereference the result then
        // fail with a NullPointerException.
        return namingContext;
    }

    /**
     * Returns the specified environment variable.
     * <p>
     * The environment first looks at its cache, then the system properties.
     *
     * @param name
     *            Name of the variable.
     * @return The specified value. If the variable cannot be found, the result will be <code>null</code>.
     */
    public String getParameter(final String name) {
        if (name == null) {
            return null;
        }

        // First try the generic environment, next the system properties:

        Object result = parameters.get(name);
        // Environment entries take priority over system properties. An entry that is not a String
        // makes this cast throw ClassCastException.
        if (result != null) {
            return (String) result;
        }

        // Trap security violations.

        try {
            // System.getProperty may throw SecurityException under a security manager. That case
            // is reported as "not found".
            final String systemProperty = System.getProperty(name);
            if (systemProperty == null) {
                return null;
            }
            return systemProperty;
        } catch (Exception ex) {
            // swallow security exception.
            return null;
        }
    }

    /**
     * Sets the specified environment variable.
     *
     * @param name
     *            Name of the variable.
     * @param value
     *            Value to set; <code>null</code> removes it.
     * @see #getParameter(String)
     */
    public void setParameter(final String name, final String value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    /**
     * Dumps all the environment key/value pairs.
     *
     * @return environment key/value pairs
     */
    public String getAllEnvironmentKeyValuePairs() {
        return parameters.getAllEnvironmentKeyValuePairs();
    }

    /**
     * Get the object from the environment.
     *
     * @param name
     *            Name of the property or object.
     * @return The matching object. If the object cannot be found, the result will be <code>null</code>.
     * @see #getParameter
     */
    public Object getObject(String name) {
        return parameters.get(name);
    }

    /**
     * Sets the object into the environment.
     *
     * @param name
     *            Name of the object.
     * @param value
     *            Value to cache; <code>null</code> removes it.
     * @see #getObject
     */
    public void setObject(String name, Object value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    /**
     * Returns the date/time this task was started.
     *
     * @return Time when this task was started.
     */
    public Calendar getTaskStartTime() {
        return getPrincipalFacility().getCurrentTaskInformation().getTaskStartTime();
    }

    /**
     * Returns the facility that created this transaction.
     *
     * @return The facility.
     * @see BridgeFacility
     */
    public BridgeFacility getPrincipalFacility() {
        return facility;
    }

    /**
     * Returns the data stream for writing-oriented communications.
     * <p>
     * There are a few pre-defined streams:
     * <ul>
     * <li><code>facility:</code>, <code>facilityerr:</code> - {@link BridgeFacility} open facility streams.</li>
     * <li><code>system:</code>, <code>sysout:</code> - {@link System#out} standard output stream.</li>
     * <li><code>syserr:</code> - {@link System#err} standard error stream.</li>
     * </ul>
     * Any other name is opened as a file and cached.
     *
     * @param streamName
     *            Stream identifier. This is either <code>null</code> for the system streams, or a file name.
     * @return The stream, or <code>null</code> if not accessible.
     * @throws IOException
     *             If there was an input/output error.
     */
    public OutputStream getOutputStream(final String streamName) throws IOException {
        if (streamName == null) {
            // A null name is treated as standard output.
            return System.out;
        }
        if ("facility:".equalsIgnoreCase(streamName)) {
            return facility.getConsoleOutputStream();
        }
        if ("facilityerr:".equalsIgnoreCase(streamName)) {
            return facility.getConsoleErrorStream();
        }
        if ("system:".equalsIgnoreCase(streamName)) {
            return System.out;
        }
        if ("sysout:".equalsIgnoreCase(streamName)) {
            return System.out;
        }
        if ("syserr:".equalsIgnoreCase(streamName)) {
            return System.err;
        }
        // The cache is created lazily and outside the lock. Only lookups and insertions are
        // synchronized.
        if (outputStreams == null) {
            outputStreams = new Hashtable<String, OutputStream>();
        }
        synchronized (outputStreams) {
            try {
                OutputStream result = outputStreams.get(streamName);
                if (result != null) {
                    return result;
                }
                // FileOutputStream truncates an existing file, but only on the first request for
                // that name. Later calls reuse the cached stream.
                result = new FileOutputStream(streamName);
                outputStreams.put(streamName, result);
                return result;
            } catch (FileNotFoundException e) {
                // A file that cannot be opened gives null, not an IOException.
                return null;
            }
        }
    }

    /**
     * Returns the data as a byte array from the stream for reading-oriented communications.
     * The bytes are cached by stream name.
     *
     * @param streamName
     *            Stream identifier. This is either <code>null</code> for the system streams, or a file name.
     * @return The stream bytes.
     * @throws IOException
     *             If there was an input/output error.
     */
    public byte[] getInputBytes(final String streamName) throws IOException {
        byte[] result = null;

        // The bytes are cached per name. A second call returns the same array, even if the
        // underlying file has changed meanwhile.
        if (inputBytes == null) {
            inputBytes = new Hashtable<String, byte[]>();
        } else {
            result = inputBytes.get(streamName);
            if (result != null) {
                return result;
            }
        }

        // If getInputStream returns null, the next line throws NullPointerException.
        final InputStream is = getInputStream(streamName);
        // available() is only an initial size hint. The loop below reads until end of stream
        // whatever that value is.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(is.available());
        final byte[] chunk = new byte[16384];
        int length;
        for (;;) {
            length = is.read(chunk);
            if (length < 0) {
                break;
            }
            bout.write(chunk, 0, length);
        }
        result = bout.toByteArray();
        bout.close();
        inputBytes.put(streamName, result);
        return result;
    }

    /**
     * Returns the data stream for reading-oriented communications.
     * <p>
     * There are a few pre-defined streams:
     * <ul>
     * <li><code>facility:</code> - {@link BridgeFacility} open facility stream.</li>
     * <li><code>system:</code>, <code>sysin:</code> - {@link System#in} standard input stream.</li>
     * </ul>
     * Any other name is looked up as a class path resource, then opened as a file.
     *
     * @param streamName
     *            Stream identifier. This is either <code>null</code> for the system streams, or a file name.
     * @return The stream, or <code>null</code> if not accessible.
     * @throws IOException
     *             If there was an input/output error.
     */
    public InputStream getInputStream(final String streamName) throws IOException {
        if (streamName == null) {
            return System.in;
        }
        if ("facility:".equalsIgnoreCase(streamName)) {
            return facility.getConsoleInputStream();
        }
        if ("system:".equalsIgnoreCase(streamName)) {
            return System.in;
        }
        if ("sysin:".equalsIgnoreCase(streamName)) {
            return System.in;
        }
        if (inputStreams == null) {
            inputStreams = new Hashtable<String, InputStream>();
        }
        InputStream result = null;
        synchronized (inputStreams) {
            result = inputStreams.get(streamName);
            if (result != null) {
                return result;
            }

            try {
                // Class path resources are returned without being cached. close(name) and
                // closeStreams() never reach them, so the caller owns them.
                result = getClass().getClassLoader().getResourceAsStream(streamName);
                if (result != null) {
                    return result;
                }
            } catch (RuntimeException re) {
            }
            try {
                result = ClassLoader.getSystemResourceAsStream(streamName);
                if (result != null) {
                    return result;
                }
            } catch (RuntimeException re) {
            }

            try {
                // Only file streams are cached. A second request for the same name returns the
                // same, partly consumed stream.
                result = new FileInputStream(streamName);
                inputStreams.put(streamName, result);
                return result;
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Close a stream handler.
     * Both output and input streams of that name are closed.
     *
     * @param streamName
     *            Handler to close.
     * @throws IOException
     *             Errors while closing the stream.
     */
    public void close(String streamName) throws IOException {
        // The input and output streams of the same name are both closed. A close failure on the
        // input stream stops the output stream from being closed.
        if (inputStreams != null) {
            InputStream in;
            in = inputStreams.get(streamName);
            if (in != null) {
                in.close();
                inputStreams.remove(streamName);
            }
        }
        if (outputStreams != null) {
            OutputStream out;
            out = outputStreams.get(streamName);
            if (out != null) {
                out.close();
                outputStreams.remove(streamName);
            }
        }
    }

    /**
     * Returns the current transaction's thread-independent data storage.
     *
     * @param key
     *            Storage key.
     * @return Matching value. If the value is not set, the result will be <code>null</code>.
     */
    public Object getInstanceData(Object key) {
        return instanceData.get(key);
    }

    /**
     * Sets the current transaction's thread-independent data storage.
     *
     * @param key
     *            Storage key.
     * @param value
     *            Object to set; <code>null</code> removes it.
     */
    public void setInstanceData(Object key, Object value) {
        if (value == null) {
            instanceData.remove(key);
        } else {
            instanceData.put(key, value);
        }
    }

    /**
     * Cleanse the environment of services that are no longer needed.
     */
    public void cleanse() {
        // Dropping the cached field and fetching again re-runs initialize on the FileControl
        // instance held in instanceCache. The same instance is reused, not a new one.
        if (_fileControl != null) {
            _fileControl = null;
            // Force a fresh lookup of the handler.
            obtainServiceFileControl(null);
        }
    }

    /**
     * Add a class name to the initialization list.
     *
     * @param klass
     *            The class.
     * @see #initializeClasses
     */
    public void addInitializationClass(Class<?> klass) {
        addInitializationClass(klass.getName());
    }

    /**
     * Remove a class name from the initialization list.
     *
     * @param klass
     *            The class.
     * @see #initializeClasses
     * @see #addInitializationClass(Class)
     */
    public void removeInitializationClass(Class<?> klass) {
        removeInitializationClass(klass.getName());
    }

    /**
     * Obtains the service for each class in the colon-separated initialization list.
     *
     * @see #addInitializationClass
     * @see #removeInitializationClass(Class)
     */
    protected void initializeClasses() {
        // The list is one colon-separated string, stored as instance data under the key
        // "initialization.classes".
        String list = (String) getInstanceData(INITIALIZATION_CLASSES);
        if (list == null) {
            return;
        }
        int index = -1;
        String klass = null;
        // Example: "a.B:c.D" initializes a.B and then c.D. An empty segment such as the one in
        // "a.B::c.D" reaches obtainService with "" and yields null.
        do {
            index = list.indexOf(':');
            if (index >= 0) {
                klass = list.substring(0, index);
                list = list.substring(index + 1);
            } else {
                klass = list;
            }
            initializeClass(klass);
        } while (index >= 0);
    }

    private void initializeClass(String klass) {
        obtainService(klass);
    }

    /**
     * Add a class name to the initialization list.
     *
     * @param name
     *            Name of the class.
     * @see #initializeClasses
     * @see #addInitializationClass(Class)
     */
    private void addInitializationClass(String name) {
        final Object current = instanceData.get(INITIALIZATION_CLASSES);
        if (current == null) {
            // Simply set, in this case.
            setInstanceData(INITIALIZATION_CLASSES, name);
        } else {
            // Names are appended, not de-duplicated. Adding the same class twice lists it twice.
            name = String.valueOf(current) + ":" + name;
            setInstanceData(INITIALIZATION_CLASSES, name);
        }
    }

    /**
     * Remove a class name from the initialization list.
     *
     * @param name
     *            Name of the class.
     * @see #initializeClasses
     * @see #addInitializationClass(String)
     */
    private void removeInitializationClass(String name) {
        final Object current = instanceData.get(INITIALIZATION_CLASSES);
        if (current == null) {
            return;
        }
        if (name == null) {
            return;
        }
        String list = String.valueOf(current);
        // When the whole list is this one name, list becomes null and setInstanceData removes the
        // key.
        if (list.equals(name)) {
            list = null;
        } else {
            final int nameLength = name.length();
            // Middle entry. Example: removing "b" from "a:b:c" finds ":b:" at 1 and keeps "a" +
            // ":c", giving "a:c".
            int index = list.indexOf(":" + name + ":");
            if (index >= 0) {
                list = list.substring(0, index) + list.substring(index + nameLength + 1);
            } else {
                // First entry. Example: removing "a" from "a:b" leaves "b".
                if (list.startsWith(name + ":")) {
                    list = list.substring(nameLength + 1);
                } else {
                    // Last entry. Example: removing "c" from "a:b:c" leaves "a:b". Only the first
                    // match of the three forms is removed.
                    if (list.endsWith(":" + name)) {
                        list = list.substring(0, list.length() - nameLength - 1);
                    }
                }
            }
        }
        // This sets the new list.
        setInstanceData(INITIALIZATION_CLASSES, list);
    } // end of removing initialization class

    /**
     * Prepare for a commit.
     *
     * @throws TransactionException
     *             If there was a prepare error.
     * @see #commit
     * @see #rollback
     */
    public void prepare() throws TransactionException {
        Enumeration<TransactionService> e;

        // Every cached service, queue and protocol handler in instanceCache takes part, and so
        // does the facility after them.
        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            service.prepare();
        }
        if (facility != null) {
            facility.prepare();
        }
    }

    /**
     * Abort the transaction environment.
     *
     * @throws TransactionException
     *             If there was an abort error.
     * @see #commit
     * @see #rollback
     * @see #prepare
     */
    public void abort() throws TransactionException {
        Enumeration<TransactionService> e;

        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            service.abort();
        }
        if (facility != null) {
            facility.abort();
        }
    }

    /**
     * Commits those JDBC connections that are not bound to specific resource managers.
     */
    private void commitNonXASqlConnections() {
        if (nonXASqlConnections != null) {
            final Collection<java.sql.Connection> coll = nonXASqlConnections.values();
            final Iterator<java.sql.Connection> i = coll.iterator();
            while (i.hasNext()) {
                java.sql.Connection item;
                item = i.next();
                if (item != null) {
                    try {
                        // Closed connections and auto-commit connections are skipped. Committing
                        // those would fail or be meaningless.
                        if ((!item.isClosed()) && (!item.getAutoCommit())) {
                            item.commit();
                        }
                    } catch (SQLException W) {
                        // The first failure stops the loop, so later non-XA connections stay
                        // uncommitted.
                        throw new TransactionException(W);
                    }
                }
            }
        }
    }

    /**
     * Rolls back those JDBC connections that are not bound to specific resource managers.
     */
    private void rollbackNonXASqlConnections() {
        if (nonXASqlConnections != null) {
            final Collection<java.sql.Connection> coll = nonXASqlConnections.values();
            final Iterator<java.sql.Connection> i = coll.iterator();
            while (i.hasNext()) {
                final java.sql.Connection item = i.next();
                if (item != null) {
                    try {
                        // Rollback failures are ignored so that every remaining connection still
                        // gets its rollback.
                        item.rollback();
                    } catch (SQLException W) {
                    }
                }
            }
        }
    }

    /**
     * Commits this user transaction if not <code>null</code>;
     * otherwise commits the XA SQL connections.
     *
     * @return The <code>UserTransaction</code> object used for the commit, or <code>null</code>.
     * @throws TransactionException
     *             If there was an exception.
     * @see #getUserTransaction
     */
    private UserTransaction commitUserTransaction() {
        // Shared memory registered during the task is freed before the commit is attempted,
        // whether or not the commit succeeds.
        releaseVirtualStorage();
        final UserTransaction userTransaction = getUserTransaction();
        if (userTransaction != null) {
            try {
                userTransaction.commit();
            } catch (RollbackException W) {
                throw new TransactionException(W, TransactionException.ROLLEDBACK);
            } catch (HeuristicMixedException W) {
                throw new TransactionException(W, TransactionException.ROLLEDBACK);
            } catch (HeuristicRollbackException W) {
                throw new TransactionException(W, TransactionException.ROLLEDBACK);
            } catch (IllegalStateException e) {
                // IllegalStateException, thrown when no transaction is active, is treated as
                // nothing to commit.
                return userTransaction;
            } catch (SecurityException W) {
                throw new TransactionException(W, TransactionException.NOTAUTH);
            } catch (SystemException W) {
                throw new TransactionException(W, TransactionException.INVREQ);
            }
            return userTransaction;
        }

        // If no controlling transaction, then commit any SQL connection:
        if (sqlConnections != null) {
            // XA connections are committed directly only when there is no UserTransaction to
            // coordinate them.
            final Collection<java.sql.Connection> coll = sqlConnections.values();
            final Iterator<java.sql.Connection> i = coll.iterator();
            while (i.hasNext()) {
                final java.sql.Connection item = i.next();
                if (item != null) {
                    try {
                        if ((!item.isClosed()) && (!item.getAutoCommit())) {
                            item.commit();
                        }
                    } catch (SQLException W) {
                        throw new TransactionException(W);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Commit the transaction environment.
     *
     * @throws TransactionException
     *             If there was a commit error.
     */

    public void commit() throws TransactionException {
        // Order: the user transaction or XA connections come first, then the services and the
        // facility, then the non-XA connections, and last the optional close.
        Enumeration<TransactionService> e;

        // Must be the controlling transaction:
        commitUserTransaction();

        // Here we commit any data associated with other services.

        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            service.commit();
        }
        if (facility != null) {
            facility.commit();
        }

        // Finally, the non-XA connections are committed and, if configured, closed.

        commitNonXASqlConnections();
        // Connections are closed only when reconnect.sql is not exactly "false". Otherwise they
        // stay open for reuse in the next unit of work.
        clearSqlConnections();
    }

    private void clearSqlConnections() throws TransactionException {

        // The flag is static, so the first environment that reads it decides for every environment
        // in the JVM.
        if (is_SQL_RECONNECT_FLAG()) {
            // Close any SQL Connections previously opened, both XA and non-XA.
            try {
                if (sqlConnections != null) {
                    for (final Map.Entry<String, java.sql.Connection> con : sqlConnections.entrySet()) {
                        if (con.getValue() != null) {
                            if (!con.getValue().isClosed()) {
                                if (LogSetup.IS_LOGGING) {
                                    LogSetup.LOGGER.finer(
                                            "TransactionEnvironment.clearSqlConnections() closing '" + con.getKey()
                                                    + "' XA " + toString(con.getValue()));
                                }
                                con.getValue().close();
                            }
                        }
                    }
                    // The maps are emptied after closing, so the next getSqlConnection opens fresh
                    // connections instead of reusing closed ones.
                    sqlConnections.clear();
                }
                if (nonXASqlConnections != null) {
                    for (final Map.Entry<String, java.sql.Connection> con : nonXASqlConnections.entrySet()) {
                        if (con.getValue() != null) {
                            if (!con.getValue().isClosed()) {
                                if (LogSetup.IS_LOGGING) {
                                    LogSetup.LOGGER.finer(
                                            "TransactionEnvironment.clearSqlConnections() closing '" + con.getKey()
                                                    + "' non-XA " + toString(con.getValue()));
                                }
                                con.getValue().close();
                            }
                        }
                    }
                    nonXASqlConnections.clear();
                }
                // The unnamed connection that was set explicitly is forgotten as well. It is not
                // closed here unless it is also held in one of the maps.
                setSqlConnection = null;
            } catch (SQLException W) {
                throw new TransactionException(W);
            }
        }
    }

    /**
     * Rolls back this user transaction if not <code>null</code>;
     * otherwise rolls back the SQL connections.
     * Before rollback occurs, the user transaction is begun to avoid unstarted-transaction exceptions.
     *
     * @return The <code>UserTransaction</code> object used for the rollback, or <code>null</code>.
     * @throws TransactionException
     *             If there was an exception.
     * @see #getUserTransaction
     */
    private UserTransaction rollbackUserTransaction() {
        releaseVirtualStorage();
        final UserTransaction userTransaction = getUserTransaction();
        if (userTransaction != null) {
            try {
                try {
                    // A transaction is begun first so that rollback() always has an active
                    // transaction to act on. NotSupportedException means one is already active and
                    // is ignored.
                    userTransaction.begin();
                } catch (NotSupportedException e) {
                }
                userTransaction.rollback();
            } catch (IllegalStateException W) {
                throw new TransactionException(W);
            } catch (SecurityException W) {
                throw new TransactionException(W, TransactionException.NOTAUTH);
            } catch (SystemException W) {
                throw new TransactionException(W, TransactionException.INVREQ);
            }
            return userTransaction;
        }

        // This will roll back all connections:
        if (sqlConnections != null) {
            // Without a UserTransaction, the XA connections are rolled back directly. The first
            // SQLException stops the loop.
            final Collection<java.sql.Connection> coll = sqlConnections.values();
            final Iterator<java.sql.Connection> i = coll.iterator();
            while (i.hasNext()) {
                final java.sql.Connection item = i.next();
                if (item != null) {
                    try {
                        item.rollback();
                    } catch (SQLException W) {
                        throw new TransactionException(W);
                    }
                }
            }
        }

        // Uncommitted non-XA's must go here.
        rollbackNonXASqlConnections();
        return null;
    }

    /**
     * Rollback the transaction environment.
     *
     * @throws TransactionException
     *             If there was a rollback error.
     */
    public void rollback() throws TransactionException {
        Enumeration<TransactionService> e;
        UserTransaction userTransaction;

        userTransaction = rollbackUserTransaction();

        if (userTransaction != null) {
            try {
                // A new transaction is begun right away, so the services and the work that follows
                // run inside an active transaction.
                userTransaction.begin();
            } catch (NotSupportedException W) {
                throw new TransactionException(W);
            } catch (SystemException W) {
                throw new TransactionException(W);
            }
        }

        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            service.rollback();
        }
        if (facility != null) {
            facility.rollback();
        }

        // Finally, the non-XA connections are rolled back and, if configured, closed.

        rollbackNonXASqlConnections();
        clearSqlConnections();
    }

    private void releaseVirtualStorage() {
        // Only DataPointer entries are freed. A shared base address of 0 means nothing was
        // allocated.
        for (final Object obj : virtualStoragePtrList) {
            if (obj instanceof DataPointer) {
                DataPointer ptr = (DataPointer) obj;
                int ptr_val = ptr.getSharedBaseAddr();
                if (ptr_val != 0) {
                    // The address is masked before being used as the shared-memory key.
                    int index = (ptr_val & 0xBFFFFFFF);
                    SharedMemory.getInstance().freeSharedMemory(Integer.valueOf(index));

                }
            }
        }
        // The list is cleared even when some entries were not DataPointers.
        virtualStoragePtrList.clear();
    }

    private void closeStreams() {
        Enumeration<InputStream> e;

        if (inputStreams != null) {
            e = inputStreams.elements();
            while (e.hasMoreElements()) {
                try {
                    // Close failures are ignored so that every stream gets a close attempt. The
                    // stream maps themselves are not emptied.
                    e.nextElement().close();
                } catch (Throwable t) {
                }
            }
        }
        if (outputStreams != null) {
            Enumeration<OutputStream> e2;
            e2 = outputStreams.elements();
            while (e2.hasMoreElements()) {
                try {
                    e2.nextElement().close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Closes streams and, unless supplied externally, the naming context.
     */
    private void close() {
        // Close all types of streams:
        closeStreams();
        if (namingContext != null) {
            if (!externalNamingContext) {
                try {
                    namingContext.close();
                } catch (NamingException e) {
                }
            }
        }
        // Both fields are reset, so a later getNamingContext creates a new context.
        externalNamingContext = false;
        namingContext = null;
    }

    /**
     * Ends the transaction.
     * <p>
     * Commits pending work, ends all services and closes resources.
     * No exceptions from the commit or the services are thrown.
     */
    public void end() {
        // The first phase of the commit: a queue that hands its items on does it here (TEE), before
        // any service ends.
        try {
            prepare();
        } catch (Throwable t) {
        }
        try {
            // Any commit or close failure is swallowed. end() always goes on to end the services
            // and release resources.
            commitUserTransaction();
            commitNonXASqlConnections();
            clearSqlConnections();
        } catch (Throwable W) {
        }

        Enumeration<TransactionService> e;
        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            // A failing service does not stop the others from ending.
            try {
                service.end();
            } catch (Throwable t) {
            }
        }

        // Handle in-house streams and environment:
        close();
        if (facility != null) {
            facility.end();
        }
        transactionQueues.clear();
        transactionQueueFactories.clear();
        // The TWA is dropped from the environment so that the next task starts with a new one.
        setObject("twa_data", null);

        // The CWA is written back to JNDI only on a normal end. abend() never rebinds it, so CWA
        // changes made by an abending task are not published.
        rebindCWA();
    }

    /**
     * Abnormal transaction ending.
     *
     * @param exception
     *            Exception to be logged.
     * @param dump
     *            Take dump unless suppressed.
     * @param dumpMessage
     *            Dump message to log.
     * @see #end
     */
    public void abend(final Throwable exception, final boolean dump, final String dumpMessage) {
        // The exception, dump flag and message are not used. This behaves exactly like abend().
        abend();
    }

    /**
     * Abnormal transaction ending.
     *
     * @see #end
     */
    public void abend() {
        try {
            // A rollback failure is ignored so that the services and the facility are still
            // abended.
            rollbackUserTransaction();
        } catch (Throwable e) {
        }
        try {
            rollbackNonXASqlConnections();
            clearSqlConnections();
        } catch (Throwable e) {
        }
        Enumeration<TransactionService> e;
        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            try {
                service.abend();
            } catch (Throwable t) {
            }
        }
        close();
        if (facility != null) {
            facility.abend();
        }
        transactionQueues.clear();
        transactionQueueFactories.clear();
    }

    /**
     * Asks every active service to dump the parameter list.
     *
     * @param tags
     *            Parameter tag list.
     * @param params
     *            Parameter list. The order of the parameters must match the tag names.
     * @throws TransactionException
     *             If there was a fatal error.
     * @see #dump
     */
    public void dump(TransactionTags tags, Object[] params) throws TransactionException {
        Enumeration<TransactionService> e;
        e = getActiveTransactionServices();
        while (e.hasMoreElements()) {
            TransactionService service;
            service = e.nextElement();
            try {
                service.dump(this, tags, params);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Dumps the contents of the transaction.
     *
     * @see #dump(TransactionTags, Object[])
     */
    public void dump() {
        // Services receive null tags and params and must accept them.
        dump((TransactionTags) null, (Object[]) null);
    }

    /**
     * Dump the value requested.
     * <p>
     * Use the {@link BridgeFacility} set interface to perform this dump.
     *
     * @param msg
     *            Object to dump. If the object is a byte array then it will be converted to a string before dumping.
     */
    public void dump(final Object msg) {
        if (facility != null) {
            facility.dump(msg);
            return;
        }
        System.err.println("*** NO FACILITY PRESENT");
        System.err.println("");
        // Byte arrays are decoded with the platform default charset.
        if (msg instanceof byte[]) {
            String msgText;
            try {
                msgText = new String((byte[]) msg);
                System.err.println(msgText);
            } catch (RuntimeException ex) {
                System.err.println(String.valueOf(msg));
            }
        } else {
            System.err.println(String.valueOf(msg));
        }
    }

    /**
     * Dump the exception requested.
     * <p>
     * Use the {@link BridgeFacility} set interface to perform this dump.
     *
     * @param t
     *            Exception to dump.
     */
    public void dump(Throwable t) {
        if (facility != null) {
            facility.dump(t);
            return;
        }
        System.err.println("*** NO FACILITY PRESENT");
        System.err.println("");
        System.err.println("Exception Trace: " + t);
        t.printStackTrace(System.err);
    }

    /**
     * Dump the module and value requested.
     * <p>
     * Use the {@link BridgeFacility} set interface to perform this dump.
     *
     * @param module
     *            String identifier of the module.
     * @param msg
     *            Object to dump. If the object is a byte array then it will be converted to a string before dumping.
     */
    public void dump(final String module, final Object msg) {
        if (facility != null) {
            facility.dump(module, msg);
            return;
        }
        System.err.println("*** NO FACILITY PRESENT");
        System.err.println("");
        String msgText;
        msgText = null;
        if (msg instanceof byte[]) {
            try {
                msgText = new String((byte[]) msg);
            } catch (RuntimeException ex) {
                msgText = String.valueOf(msg);
            }
        } else {
            msgText = String.valueOf(msg);
        }
        System.err.println(module + ": " + msgText);
    }

    /**
     * Dump the module and exception requested.
     * <p>
     * Use the {@link BridgeFacility} set interface to perform this dump.
     *
     * @param module
     *            String identifier of the module.
     * @param t
     *            Exception to dump.
     */
    public void dump(final String module, final Throwable t) {
        if (facility != null) {
            facility.dump(module, t);
            return;
        }
        System.err.println("*** NO FACILITY PRESENT");
        System.err.println("");
        System.err.println(module + ": Exception Trace: " + t);
        t.printStackTrace(System.err);
    }

    /**
     * Trace a user trace event.
     *
     * @param traceNum
     *            Trace identifier.
     * @param from
     *            Origin.
     * @param resource
     *            Resource type referred to on command level.
     * @param exception
     *            If <code>true</code>, indicates that the marker is reporting an exception condition.
     * @throws TransactionException
     *             If there was an fatal error.
     * @see #dump
     */
    public void trace(final int traceNum, final String from, final String resource, final boolean exception)
            throws TransactionException {
        final JournalProtocol trace = getTraceProtocol();
        if (exception) {
            // "*EXCU" in the title marks an exception condition.
            trace.writeJournal(this, "++", String.valueOf(traceNum), "User Trace Id *EXCU", true, true);
        } else {
            trace.writeJournal(this, "++", String.valueOf(traceNum), "User Trace Id", true, true);
        }
        if (from != null) {
            trace.writeJournal(this, "  ", from, "FROM", true, true);
        }
        if (resource != null) {
            trace.writeJournal(this, "  ", resource, "RESOURCE", true, true);
        }
    }

    /**
     * Trace the specified data.
     *
     * @param traceData
     *            Data to trace. Arrays are traced element by element.
     * @throws TransactionException
     *             If there was an fatal error.
     * @see #dump
     */
    public void trace(final Object traceData) throws TransactionException {
        if (traceData == null) {
            return;
        }
        final JournalProtocol trace = getTraceProtocol();
        if (traceData instanceof Object[]) {
            // The header records the array's identity string, and each element follows as "Trace
            // Element i". Byte arrays are written as raw bytes, not as their toString().
            trace.writeJournal(this, "xx", String.valueOf(traceData), "Trace Data Table", true, true);
            final Object[] array = (Object[]) traceData;
            final int length = array.length;
            for (int i = 0; i < length; i++) {
                // Dump each element of the array.
                Object element = array[i];
                if (element == null) {
                    trace.writeJournal(this, "  ", (String) null, "Trace Element " + i, true, true);
                } else {
                    if (element instanceof byte[]) {
                        trace.writeJournal(this, "  ", (byte[]) element, ("Trace Element " + i).getBytes(), true,
                                true);
                    } else {
                        trace.writeJournal(this, "  ", String.valueOf(element), "Trace Element " + i, true, true);
                    }
                }
            }
        } else {
            // Not an array -e.g. String, byte[]...
            if (traceData instanceof byte[]) {
                trace.writeJournal(this, "xx", (byte[]) traceData, "Trace".getBytes(), true, true);
            } else {
                trace.writeJournal(this, "xx", String.valueOf(traceData), "Trace", true, true);
            }
        }
    }

    /**
     * Report the entry of a command.
     *
     * @throws TransactionException
     *             If there was an fatal error.
     * @see #traceExit
     */
    public void traceEntry(final String systemCommand, final TransactionTags tags, final Object[] params)
            throws TransactionException {
        final JournalProtocol trace = getTraceProtocol();
        // Report the parameters if there are any to report:
        if (params != null) {
            trace.writeJournal(this, "E>", systemCommand, "Entering EXEC TRANSACTION", true, true);
            final StringBuffer result = new StringBuffer();
            int count;
            count = 0;
            for (int i = 0; i < params.length; i++) {
                // Example: tags A,B with params {"x", null} give "A('x') B " with count 1.
                // IDatatype values are shown as "(VARIABLE)" rather than printed.
                if (params[i] != null) {
                    count++;
                    result.append(tags.getTag(i)) // tag
                            .append('(');
                    if (params[i] instanceof IDatatype) {
                        result.append("VARIABLE) ");
                    } else {
                        result.append('\'').append(params[i] + "') ");
                    }
                } else {
                    result.append(tags.getTag(i)).append(' ');
                }
            }
            // The parameter line is written only when at least one parameter is non-null.
            if (count > 0) {
                trace.writeJournal(this, "PV", result.toString(), "Parameter List (" + count + ")", true, true);
            }
        } else {
            trace.writeJournal(this, "E>", systemCommand, "Entering EXEC TRANSACTION", true, true);
        }
    }

    /**
     * Report the exit of a command.
     *
     * @throws TransactionException
     *             If there was an fatal error.
     * @see #traceEntry
     */
    public void traceExit(final String systemCommand, final TransactionTags tags, final Object[] params)
            throws TransactionException {
        final JournalProtocol trace = getTraceProtocol();
        trace.writeJournal(this, "E<", systemCommand, "Exiting EXEC TRANSACTION", true, true);
    }

    /**
     * Writes the message and stack trace of the specified exception to the trace journal.
     *
     * @param exception
     *            Exception to track.
     */
    public void trace(final String systemCommand, final Throwable exception) {
        final JournalProtocol trace = getTraceProtocol();
        final String exceptionString;
        // The exception text goes first, then the trimmed stack trace one line per entry. Every
        // line but the last is marked "+X", and the last is marked "-X".
        exceptionString = "Exception: " + exception.getMessage();
        trace.writeJournal(this, "EX", systemCommand, exceptionString, true, true);
        try {
            final StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            String result;
            result = stringWriter.toString();
            if (result == null) {
                return;
            }
            result = result.trim();
            stringWriter.close();
            int index;
            int lastIndex;
            String line;
            lastIndex = -1;
            index = -1;
            // Split the stack trace into lines:
            final String lineSep = System.getProperty("line.separator");

            do {
                // lastIndex is the start of the current line. The search starts one character
                // later, so the separator found always lies beyond the current line's first
                // character.
                lastIndex = index + 1;
                // Find next breakdown:
                index = result.indexOf(lineSep, lastIndex + 1);

                if (index < 0) {
                    line = result.substring(lastIndex);
                    // Last line.
                    trace.writeJournal(this, "-X", systemCommand, line, true, true);
                    break;
                }
                line = result.substring(lastIndex, index);
                trace.writeJournal(this, "+X", systemCommand, line, true, true);
            } while (index >= 0);
            if (LogSetup.IS_LOGGING_INFO) {
                LogSetup.LOGGER.info("trace(String systemCommand,Throwable exception): systemCommand=" + systemCommand
                        + ". exception message is " + exceptionString + ". stack trace is result=\n" + result
                        + ".\n  PRINT STACK TRACE FOLLOWS:\n");
                exception.printStackTrace();
            }
        } catch (IOException any) {
        }
    }

    /**
     * Return the current transaction number.
     *
     * @return This is the task number, or 0 if there is no facility.
     */
    public int getTransactionNumber() {
        if (facility != null) {
            return facility.getCurrentTaskInformation().getTaskNumber();
        }
        return 0;
    }

    /**
     * Return the transaction queue factory for the specified queue.
     * <p>
     * This is the factory used by {@link #obtainTransactionQueue}.
     *
     * @param uri
     *            Represents the universal resource identifier for a transaction queue.
     * @return The factory for the queue protocol.
     */
    public TransactionQueueFactory findTransactionQueueFactory(final String uri) {
        String protocol = DEFAULT_QUEUE_PROTOCOL;
        String parmProtocol = getParameter("queue.protocol");
        if (parmProtocol != null) {
            protocol = parmProtocol.toUpperCase();
        }

        // Every factory lookup resets the scope flag from queue.protocol. "APP" makes queues
        // created afterwards application-scoped.
        setQueueAppScoped("APP".equalsIgnoreCase(protocol));

        // A protocol prefix in the uri overrides the configured protocol.
        int index = uri.indexOf(':');
        // Only a prefix of at least 3 characters before ':' counts as a protocol. "mq:Q1" (index
        // 2) keeps its whole text as the queue name, while "sess:Q1" uses protocol "SESS".
        if (index > 2) {
            protocol = uri.substring(0, index).toUpperCase();
        }

        TransactionQueueFactory transactionQueueFactory = transactionQueueFactories.get(protocol);
        if (transactionQueueFactory == null) {
            // The factory class name is built by appending the upper-cased protocol. For example
            // "SESSION" loads TransactionQueueFactorySESSION.
            transactionQueueFactory = (TransactionQueueFactory) forName(
                    "com.welbenex.etp.transaction.queue.TransactionQueueFactory" + protocol);
            if (transactionQueueFactory == null) {
                throw new TransactionException("Transaction queue protocol '" + protocol + "' unknown", TransactionException.QIDERR, 3);
            }
            transactionQueueFactories.put(protocol, transactionQueueFactory);
        }
        return transactionQueueFactory;
    } // end of finding transaction queue factory

    /**
     * Obtain the transaction queue.
     *
     * @param uri
     *            Name or other identifier for the transaction queue, optionally prefixed by
     *            <code><i>protocol</i>:</code>.
     * @return Queue to use, or <code>null</code> if the uri is <code>null</code>.
     * @see #end
     * @see TransactionQueue#end
     */
    public TransactionQueue obtainTransactionQueue(final String uri) {
        if (uri == null) {
            return null;
        }

        // Queues share instanceCache with services, so they also receive prepare, commit,
        // rollback, end and abend calls.
        TransactionQueue transactionQueue = (TransactionQueue) instanceCache.get(uri);
        if (transactionQueue != null) {
            return transactionQueue;
        }

        TransactionQueueFactory transactionQueueFactory = findTransactionQueueFactory(uri);
        String qname = uri;

        // The same 3-character rule as in findTransactionQueueFactory decides whether the prefix
        // is removed from the queue name.
        final int index = uri.indexOf(':');
        if (index > 2) {
            qname = uri.substring(index + 1);
        }

        transactionQueue = transactionQueueFactory.obtainTransactionQueue(qname, this);

        if (transactionQueue != null) {
            // Track the queue so that it is released at the end:
            if (isQueueAppScoped) {
                // App-scoped queues are also published in the shared map, so other environments
                // can find them under the same uri.
                getAppTransactionQueues().put(uri, transactionQueue);
            }
            transactionQueues.put(uri, transactionQueue);
            instanceCache.put(uri, transactionQueue);
        }

        return transactionQueue;
    } // end of obtain transaction queue

    /**
     * Checks whether the transaction queue exists.
     * This differs from {@link #obtainTransactionQueue} by not obtaining the queue.
     *
     * @param uri
     *            Name or other identifier for the transaction queue, optionally prefixed by
     *            <code><i>protocol</i>:</code>.
     * @return <code>true</code> if the queue exists.
     */
    public boolean exists(final String uri) {
        if (uri == null) {
            return false;
        }

        TransactionQueue transactionQueue = (TransactionQueue) instanceCache.get(uri);
        if (transactionQueue != null) {
            return true;
        }

        // Looking up the factory can load and cache it, and it also resets the app-scope flag,
        // even though no queue is obtained here.
        final TransactionQueueFactory transactionQueueFactory = findTransactionQueueFactory(uri);
        String qname = uri;

        final int index = uri.indexOf(':');
        if (index > 2) {
            qname = uri.substring(index + 1);
        }

        return transactionQueueFactory.exists(qname, this);
    } // end of if transaction queue exists

    // static initializer
    static {

        // Keys follow "protocol.<service>.<protocol>". A parameter with the same key overrides
        // these defaults.
        protocolCacheClassesDefaults.put("protocol.journal.file",
                "com.welbenex.etp.transaction.journal.BinaryFile");
        protocolCacheClassesDefaults.put("protocol.journal.textfile",
                "com.welbenex.etp.transaction.journal.TextFile");
        protocolCacheClassesDefaults.put("protocol.journal.weblogic",
                "com.welbenex.etp.transaction.journal.WebLogic");
        protocolCacheClassesDefaults.put("protocol.journal.log4j",
                "com.welbenex.etp.transaction.journal.Log4J");
        protocolCacheClassesDefaults.put("protocol.journal.sysout",
                "com.welbenex.etp.transaction.journal.Sysout");
        protocolCacheClassesDefaults.put("protocol.journal.syserr",
                "com.welbenex.etp.transaction.journal.Syserr");
        protocolCacheClassesDefaults.put("protocol.journal.dialog",
                "com.welbenex.etp.transaction.journal.Dialog");
        protocolCacheClassesDefaults.put("protocol.journal.queue",
                "com.welbenex.etp.transaction.journal.Queue");
        // Aliases:
        protocolCacheClassesDefaults.put("protocol.journal.binary",
                "com.welbenex.etp.transaction.journal.BinaryFile");
        protocolCacheClassesDefaults.put("protocol.journal.text",
                "com.welbenex.etp.transaction.journal.TextFile");
        protocolCacheClassesDefaults.put("protocol.journal.bea",
                "com.welbenex.etp.transaction.journal.WebLogic");
        protocolCacheClassesDefaults.put("protocol.journal.apache",
                "com.welbenex.etp.transaction.journal.Log4J");
        protocolCacheClassesDefaults.put("protocol.journal.stdout",
                "com.welbenex.etp.transaction.journal.Sysout");
        protocolCacheClassesDefaults.put("protocol.journal.stderr",
                "com.welbenex.etp.transaction.journal.Syserr");
    } // end of initializing protocol handler's

    /**
     * Returns a protocol handler for the service and reference, with no default value.
     *
     * @param service
     *            Service name, e.g. <code>journal</code>.
     * @param reference
     *            Reference name.
     * @see #getProtocolHandler(String, String, String)
     */
    public ProtocolHandler getProtocolHandler(final String service, final String reference) {
        return getProtocolHandler(service, reference, null);
    }

    /**
     * Returns a protocol handler according to the value configured for <code><i>service</i>.<i>reference</i></code>.
     * <p>
     * The value string is parsed as <em>protocol:reference</em>. The protocol name is mapped to a class name through
     * the parameter <code>protocol.<i>service</i>.<i>protocol</i></code> or the built-in defaults.<br />
     * If no configured value yields a handler, the default protocols are tried, then the default value.
     *
     * @param service
     *            Service name, e.g. <code>journal</code>.
     * @param reference
     *            Reference name; if <code>null</code>, the service name is used.
     * @param defaultValue
     *            Value to use if nothing else yields a handler.
     * @return The handler, or <code>null</code>.
     */
    public ProtocolHandler getProtocolHandler(final String service, String reference, final String defaultValue) {
        String userParameter = null;
        if (reference != null) {
            // The cache and parameter key is "<service>.<reference>", for example "journal.trace".
            userParameter = new StringBuilder(service).append(".").append(reference).toString();
        } else {
            reference = service;
            userParameter = service;
        }

        // Handlers are cached in instanceCache under that key, so they also take part in the
        // transaction lifecycle calls.
        ProtocolHandler result = (ProtocolHandler) instanceCache.get(userParameter);
        if (result != null) {
            // This protocol has already been set up.
            return result;
        }

        String userValue = null;

        // If we find it in the specific configuration, then do that one.
        try {
            userValue = getParameter(userParameter);
        } catch (RuntimeException re) {
        }
        if (userValue != null) {
            // A configured value that yields no handler does not fail. The default protocols are
            // tried next.
            result = protocolHandler(userValue, reference, service);
            if (result != null) {
                // Cache this in.
                instanceCache.put(userParameter, result);
                return result;
            }
        }

        // There is no particular configuration.
        // Now we look at the specified defaults as listed in the environment.
        final String defaultProtocols[] = getDefaultProtocols();

        if (defaultProtocols != null) {
            final int length = defaultProtocols.length;
            for (int i = 0; i < length; i++) {

                userValue = defaultProtocols[i];

                result = protocolHandler(userValue, reference, service);
                if (result != null) {
                    // Cache this in.
                    instanceCache.put(userParameter, result);
                    return result;
                }
            } // checking default protocols
        }

        // Finally, we fall back on the specified default value to be passed in.
        result = protocolHandler(defaultValue, reference, service);
        if (result != null) {
            // Cache this in.
            instanceCache.put(userParameter, result);
        }
        return result;
    } // /end of setting protocol using default value

    /**
     * Create and initialize the protocol handler described by the value.
     *
     * @param userValue
     *            Value in the form <em>protocol:reference</em>.
     * @param reference
     *            Reference to use if the value carries none.
     * @param service
     *            Name of the service.
     * @return The protocol handler, or <code>null</code> if none could be created.
     */
    private ProtocolHandler protocolHandler(final String userValue, final String reference, final String service) {
        ProtocolHandler result;
        result = null;
        if (userValue == null) {
            return null;
        }
        // A value without ':' never yields a handler. Every value must name a protocol.
        final int index = userValue.indexOf(':');
        if (index >= 0) {
            final String protocolName = userValue.substring(0, index);
            // Key is 'protocol' '.' service '.' protocolname
            String protocolValue;
            final String protocolParameter = new StringBuilder("protocol").append('.').append(service).append('.')
                    .append(protocolName).toString();
            Class<?> c = protocolCacheClasses.get(protocolParameter);
            String protocolClassName;

            // If the class was already loaded, then it will already be in the class cache table.
            if (c == null) {

                // The parameter is consulted before the built-in defaults, so a configured class
                // replaces a default one. Loaded classes are cached per key and not looked up
                // again.
                protocolClassName = getParameter(protocolParameter);
                if (protocolClassName == null) {
                    protocolClassName = protocolCacheClassesDefaults.get(protocolParameter);
                }
                if (protocolClassName == null) {
                    return null;
                }

                try {
                    c = Class.forName(protocolClassName);
                    protocolCacheClasses.put(protocolParameter, c);
                } catch (ClassNotFoundException wa) {
                    return null;
                }
            }

            ProtocolHandler serviceModule;
            try {
                serviceModule = (ProtocolHandler) c.newInstance();
                protocolValue = null;
            } catch (InstantiationException ex) {
                return null;
            } catch (IllegalAccessException ex) {
                return null;
            }

            // Extract the reference after the protocol (or use what was passed in):
            try {
                // Text after the colon becomes the reference. For example "textfile:/tmp/t.log"
                // gives "/tmp/t.log", while "syserr:" is empty and falls back to the reference
                // argument.
                protocolValue = userValue.substring(index + 1).trim();
            } catch (Exception t) {
            }
            if (protocolValue != null && protocolValue.length() > 0) {
                serviceModule.setReference(protocolValue);
            } else {
                serviceModule.setReference(reference);
            }

            // The handler is initialized after its reference is set, so initialize can rely on it.
            serviceModule.initialize(this);
            result = serviceModule;
        }
        return result;
    } // /end of setting protocol using default value

    /**
     * Returns the system trace flag alone.
     *
     * @return <code>true</code> if system tracing is set.
     * @see #setTrace
     */
    public boolean isTraceSystemOnly() {
        return traceSystem;
    }

    /**
     * Returns the control state for system trace operations.
     * <p>
     * Both master and system trace must be enabled.
     *
     * @return <code>true</code> to enable trace operations.
     * @see #setTrace
     * @see #isTraceUser
     * @see #isTraceMaster
     */
    public boolean isTraceSystem() {
        // System tracing needs the master flag too. User tracing (isTraceUser) does not check it.
        return traceMaster && traceSystem;
    }

    /**
     * Returns the control state for user tracing operations.
     *
     * @return <code>true</code> to enable trace operations.
     * @see #setTrace
     */
    public boolean isTraceUser() {
        return traceUser;
    }

    /**
     * Returns the master trace control.
     *
     * @return <code>true</code> to enable trace operations.
     * @see #setTrace
     */
    public boolean isTraceMaster() {
        return traceMaster;
    }

    /**
     * Sets the trace control for the specified trace class.
     *
     * @param level
     *            Trace level to set.
     *            <ul>
     *            <li><code>3</code> - User and system tracing.</li>
     *            <li><code>2</code> - System tracing.</li>
     *            <li><code>1</code> - User tracing.</li>
     *            <li><code>0</code> - User tracing.</li>
     *            </ul>
     * @param state
     *            Value for the state of the trace level(s) specified.
     * @throws TransactionException
     *             If an invalid level is passed.
     */
    public void setTrace(final int level, final boolean state) {
        switch (level) {
        // Levels 0 and 1 both control user tracing only. Level 3 sets both flags. The master flag
        // can never be changed here.
        case 0:
            traceUser = state;
            break;
        case 1:
            traceUser = state;
            break;
        case 2:
            traceSystem = state;
            break;
        case 3:
            traceUser = state;
            traceSystem = state;
            break;
        default:
            throw new TransactionException("Invalid Trace Level " + String.valueOf(level), TransactionException.INVREQ);
        }
    }

    /**
     * Returns the default protocols from the comma-separated <code>environment</code> parameter.
     * Each entry is terminated with <code>:</code>.
     *
     * @return The default protocols; empty if none are set.
     */
    public String[] getDefaultProtocols() {
        // Parsed once per environment and then cached. Later changes to "environment" have no
        // effect.
        if (defaultProtocols == null) {
            final String env = getParameter("environment");
            if (env != null) {
                // First find the length expected from the fragments:
                int length = 1;
                int index = -1;
                while ((index = env.indexOf(',', index + 1)) >= 0) {
                    length++;
                }
                // Now allocate the necessary array.
                defaultProtocols = new String[length];
                String value;
                // Now store objects into the array:
                int lastIndex;
                lastIndex = -1;
                index = -1;
                length = 0;
                // Each entry is trimmed and given a trailing ':' when it has none. For example
                // "sysout, syserr" becomes ["sysout:", "syserr:"], and "text:log" becomes
                // "text:log:".
                while ((index = env.indexOf(',', (lastIndex = index + 1))) >= 0) {
                    value = env.substring(lastIndex, index).trim();
                    if (!value.endsWith(":")) {
                        value = value + ":";
                    }
                    defaultProtocols[length] = value;
                    length++;
                }
                value = env.substring(lastIndex).trim();
                if (!value.endsWith(":")) {
                    value = value + ":";
                }
                defaultProtocols[length] = value;
            } else {
                defaultProtocols = new String[0];
            }
        }
        return defaultProtocols;
    } // /end of setting protocol using default value

    /**
     * Null or blank names map to "default", and the other names are lower-cased. Keys in the
     * connection maps and the "sql.<name>" parameters therefore use lower case.
     */
    private final String connectionName(String name) {
        if (name == null) {
            return "default";
        }
        name = name.trim();
        if (name.length() == 0) {
            return "default";
        }
        return name.toLowerCase();
    } // end of connection name

    public void applyConnectionAttribues(final String search, final java.sql.Connection con) {
        {
            final String autocommit = getParameter("sql" + search + ".autocommit");
            final String catalog = getParameter("sql" + search + ".catalog");
            final String readonly = getParameter("sql" + search + ".readonly");
            final String isolation = getParameter("sql" + search + ".isolation");

            try {
                boolean autoCommitOn = false;
                if (autocommit != null && autocommit.length() > 0) {
                    switch (autocommit.charAt(0)) {
                    case '1':
                    case 't':
                    case 'T':
                    case 'Y':
                    case 'y':
                        autoCommitOn = true;
                        break;
                    default:
                        break;
                    }
                }
                // Auto-commit is always set, and it is off unless the parameter starts with 1, t,
                // T, y or Y. Each attribute failure is ignored independently of the others.
                con.setAutoCommit(autoCommitOn);

            } catch (final SQLException tr) {
            }

            try {
                if (readonly != null && readonly.length() > 0) {
                    boolean readOnlyOn = false;
                    switch (readonly.charAt(0)) {
                    case '1':
                    case 't':
                    case 'T':
                    case 'Y':
                    case 'y':
                        readOnlyOn = true;
                        break;
                    default:
                        break;
                    }

                    con.setReadOnly(readOnlyOn);
                }
            } catch (final SQLException tr) {
            }

            try {
                if (catalog != null && catalog.length() > 0) {
                    con.setCatalog(catalog);
                }
            } catch (final SQLException tr) {
            }

            try {
                int level;
                {
                    // Repeatable read applies whenever no isolation is given or the text is not
                    // recognized.
                    level = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
                }

                if (isolation != null && isolation.length() > 0) {
                    // "uncommitted" must be tested before "committed", because "read uncommitted"
                    // also contains "committed".
                    if (isolation.toLowerCase().contains("uncommitted")) {
                        level = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
                    } else if (isolation.toLowerCase().contains("committed")) {
                        level = java.sql.Connection.TRANSACTION_READ_COMMITTED;
                    } else if (isolation.toLowerCase().contains("repeat")) {
                        level = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
                    } else if (isolation.toLowerCase().contains("serial")) {
                        level = java.sql.Connection.TRANSACTION_SERIALIZABLE;
                    }
                }

                con.setTransactionIsolation(level);
            } catch (final SQLException tr) {
            }

        }

    } // end of connection with parm

    /**
     * (If not set) and then return the RECONNECT SQL FLAG.
     * <p>
     * Reads the <code>reconnect.sql</code> parameter; anything other than <code>false</code> enables it.
     */
    private boolean is_SQL_RECONNECT_FLAG() {
        // Cached in a static field. Anything other than exactly "false", including an unset
        // parameter or "FALSE", turns reconnect on.
        if (SQL_RECONNECT_FLAG == null) {
            final String s = getParameter("reconnect.sql");
            if (!"false".equals(s)) {
                SQL_RECONNECT_FLAG = true;
            } else {
                SQL_RECONNECT_FLAG = false;
            }
            // The result is also pushed into SqlContext, so both stay in agreement.
            SqlContext.setReconnectConnections(SQL_RECONNECT_FLAG);
        } // end of setting reconnect sql flag
        return SQL_RECONNECT_FLAG;
    } // end of reconnect sql flag

    /**
     * Return the SQL connection.
     *
     * @param name
     *            Connection name. If <code>null</code>, a previously set connection is preferred, then the default
     *            connection.
     * @return The connection, or <code>null</code> if neither a datasource nor a url is configured.
     * @throws SQLException
     *             If there was a serious problem.
     */
    public java.sql.Connection getSqlConnection(final String name) throws SQLException {
        DataSource ds;

        // reconnect flag will determine if we should check if connection is closed
        is_SQL_RECONNECT_FLAG();

        // If the connection name is null then we will allow use of the last set connection.
        if ((null == name) && (null != setSqlConnection)) {
            // allow reconnect as soon as it is closed.
            if (!setSqlConnection.isClosed()) {
                return setSqlConnection;
            }
        }

        // Connection name should be lowercased.
        String cs;
        // cs is never null, so search is always ".<name>". The unnamed case reads parameters such
        // as "sql.default.url".
        cs = connectionName(name);

        if (sqlConnections != null) {
            java.sql.Connection current;
            current = sqlConnections.get(cs);
            // A closed cached connection is not removed here. It is replaced when a new connection
            // is put under the same name.
            if ((current != null) && (!current.isClosed())) {
                return current;
            }
        } else {
            sqlConnections = new HashMap<String, java.sql.Connection>();
        }

        // Before doing any look ups - check if non-xa connection was made
        if (nonXASqlConnections != null) {
            java.sql.Connection current;
            current = nonXASqlConnections.get(cs);
            if ((current != null) && (!current.isClosed())) {
                return current;
            }
        } else {
            nonXASqlConnections = new HashMap<String, java.sql.Connection>();
        }

        boolean strictXA;
        // Under strict.xa (case-insensitive "true"), a connection that is not XA raises an error
        // instead of being kept as non-XA.
        strictXA = "true".equalsIgnoreCase(getParameter("strict.xa"));

        // Parameters are in the /sql[.<name>].<parm>/ format.
        {
            String search;
            if (cs != null) {
                search = "." + cs;
            } else {
                search = "";
            }

            // Lookup DB user/password info (they are the same for either DataSource or Connection based approaches:
            String user = getParameter("sql" + search + ".user");
            String password = getParameter("sql" + search + ".password");

            ds = null;
            Context environmentContext;
            java.sql.Connection con;

            // First mechanism - obtain the SQL connection via DataSource setup.
            final String datasource = getParameter("sql" + search + ".datasource");
            if (datasource != null) {
                try {
                    try {
                        // The name is tried as given first, then under java:comp/env.
                        // Container-relative names such as "jdbc/X" work either way.
                        ds = (DataSource) getNamingContext(null).lookup(datasource);
                    } catch (NamingException wae) {
                        try {
                            environmentContext = (Context) getNamingContext(null).lookup("java:comp/env");
                            ds = (DataSource) environmentContext.lookup(datasource);
                        } catch (NamingException EX) {
                            if (LogSetup.IS_LOGGING) {
                                LogSetup.LOGGER.finer(new StringBuilder(
                                        "TransactionEnvironment.getSqlConnection() problem looking up datasource '")
                                                .append(cs).append("': ").append(EX.getMessage()).toString());
                            }
                            throw new TransactionException(EX, EX.getMessage(), TransactionException.JAVA_EXCEPTION, 601);
                        }
                    }

                    if (ds == null) {
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() problem looking up datasource '"
                                    + cs + "'");
                        }
                        throw new TransactionException("Cannot load DataSource '" + datasource + "'", TransactionException.JAVA_EXCEPTION, 601);
                    }

                    // The no-argument form is used only when neither user nor password is set. If
                    // only one is set, the other is passed as null.
                    if ((user == null) && (password == null)) {
                        con = ds.getConnection();
                    } else {
                        con = ds.getConnection(user, password);
                    }

                    if ((con == null) || (con.isClosed())) {
                        throw new TransactionException(
                                "Cannot establish connection to DataSource '" + datasource + "'", TransactionException.NOTOPEN);
                    }

                    // We connect by XA or non-XA, depending on the result.
                    if (con instanceof XAConnection) {
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + cs
                                    + "' XA " + toString(con));
                        }
                        // Connections from a DataSource are returned without applying the
                        // sql.<name>.* connection attributes, which are applied only on the URL
                        // path.
                        sqlConnections.put(cs, con);
                    } else {
                        if (strictXA) {
                            throw new TransactionException("DataSource is not XA compliant, but strict XA compliance setting is enabled ("
                                    + con + ")", TransactionException.IOERR);
                        } else {
                            if (LogSetup.IS_LOGGING) {
                                LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '"
                                        + cs + "' non-XA " + toString(con));
                            }
                            nonXASqlConnections.put(cs, con);
                        }
                    }

                    // Return the connection.
                    return con;
                } catch (final SQLException e1) {
                    // An SQLException on the DataSource path falls through to the URL path below,
                    // so a URL can serve as a fallback.
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.finer(new StringBuilder(
                                "TransactionEnvironment.getSqlConnection() failed to open connection via DriverManager to '")
                                        .append(datasource).append("':").append(e1.getMessage()).toString());
                    }
                }

            } // end of grabbing the data source

            // Second mechanism: get connection directly via URL and use general driver registrations.
            final String driver = getParameter("sql" + search + ".driver");
            String loc = getParameter("sql" + search + ".url");

            if (loc != null) {
                // Handle URLs with properties
                final Properties connectionProperties = new Properties();
                if (user != null) {
                    connectionProperties.put("user", user);
                }
                if (password != null) {
                    connectionProperties.put("password", password);
                }

                // this logic should handle urls like jdbc:db2://dbhost:port/DBNAME:user=username;password=pass;
                // and jdbc:db2://dbhost:port/DBNAME;user=username;password=pass;
                if (loc.contains("db2")) {
                    if (loc.contains(";")) {
                        int lastColonLoc = loc.lastIndexOf(":");

                        StringBuilder sb = new StringBuilder(loc);
                        sb.setCharAt(lastColonLoc, ';');
                        loc = sb.toString();
                    }
                }

                // Everything after the first ';' is read as name=value properties. Entries without
                // exactly one '=' are dropped, and explicit pairs override the user and password
                // put above.
                String[] splits = loc.split(";");
                loc = splits[0];
                for (int idx = 1; idx < splits.length; idx++) {
                    String[] nameValue = splits[idx].split("=");
                    if (nameValue.length == 2) {
                        connectionProperties.put(nameValue[0], nameValue[1]);
                    }
                } // end of creating property map

                con = null;
                try {
                    con = DriverManager.getConnection(loc, connectionProperties);
                } catch (final SQLException T) {
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.finer(new StringBuilder(
                                "TransactionEnvironment.getSqlConnection() failed to open connection via DriverManager to '")
                                        .append(loc).append("':").append(T.getMessage()).toString());
                    }
                }

                // explicitly load the requested driver.
                if ((con == null) && (driver != null)) {
                    // First look up the driver using this class's loader, then the default loader.

                    try {
                        {
                            Driver sd;
                            Class<?> sqlClass;
                            // First this class's loader, without running static initializers, then
                            // the default loader below. This covers drivers not visible to
                            // DriverManager.
                            sqlClass = Class.forName(driver, false, TransactionEnvironment.class.getClassLoader());
                            sd = (Driver) sqlClass.newInstance();
                            con = sd.connect(loc, connectionProperties);

                            if ((con != null) && (!con.isClosed())) {

                                // set / cache connection to name/
                                if (con instanceof XAConnection) {
                                    if (LogSetup.IS_LOGGING) {
                                        LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '"
                                                + cs + "' XA " + toString(con));
                                    }

                                    sqlConnections.put(cs, con);
                                } else {
                                    if (strictXA) {
                                        throw new TransactionException(
                                                "DataSource is not XA compliant, but strict XA compliance setting is enabled ("
                                                        + con + ")",
                                                TransactionException.IOERR);
                                    } else {
                                        if (LogSetup.IS_LOGGING) {
                                            LogSetup.LOGGER.finer(
                                                    "TransactionEnvironment.getSqlConnection() opening '" + cs
                                                            + "' non-XA " + toString(con));
                                        }
                                        nonXASqlConnections.put(cs, con);
                                    }
                                }

                                applyConnectionAttribues(search, con);
                                return con;
                            }
                        }
                    } catch (final Exception T) {
                        // Any exception means the driver could not be used.
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER.finer(new StringBuilder(
                                    "TransactionEnvironment.getSqlConnection() failed to open connection via Driver to '")
                                            .append(loc).append("':").append(T.getMessage()).toString());
                        }
                    }

                    try {
                        Driver sd;
                        final Class<?> sqlClass;
                        sqlClass = Class.forName(driver);

                        sd = (Driver) sqlClass.newInstance();
                        con = sd.connect(loc, connectionProperties);

                        if ((con != null) && (!con.isClosed())) {

                            // set / cache connection to name/
                            if (con instanceof XAConnection) {
                                if (LogSetup.IS_LOGGING) {
                                    LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() opening '" + cs
                                            + "' XA " + toString(con));
                                }
                                sqlConnections.put(cs, con);
                            } else {
                                if (strictXA) {
                                    throw new TransactionException(
                                            "DataSource is not XA compliant, but strict XA compliance setting is enabled ("
                                                    + con + ")",
                                            TransactionException.IOERR);
                                } else {
                                    if (LogSetup.IS_LOGGING) {
                                        LogSetup.LOGGER
                                                .finer("TransactionEnvironment.getSqlConnection() opening '" + cs
                                                        + "' non-XA " + toString(con));
                                    }
                                    nonXASqlConnections.put(cs, con);
                                }
                            }

                            applyConnectionAttribues(search, con);
                            return con;
                        }
                    } catch (final Exception T) {
                        // Any exception means the driver could not be used.
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER.finer(new StringBuilder(
                                    "TransactionEnvironment.getSqlConnection() failed to open connection via Driver to '")
                                            .append(loc).append("':").append(T.getMessage()).toString());
                        }
                    }

                } // end of loading from properties

                // If we still don't have a connection then this is an error.
                if ((con == null) || (con.isClosed())) {
                    throw new TransactionException(
                            "Cannot establish connection to database "
                                    + (datasource == null
                                            ? loc == null ? "<unknown>" : new StringBuilder("url ").append(loc).toString()
                                            : new StringBuilder("datasource ").append(datasource).toString()),
                            TransactionException.NOTOPEN);
                }

                // We connect by XA or non-XA, depending on the result.
                if (con instanceof XAConnection) {
                    sqlConnections.put(cs, con);
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER
                                .finer("TransactionEnvironment.getSqlConnection() opening '" + cs + "' XA " + toString(con));
                    }
                } else {
                    if (strictXA) {
                        throw new TransactionException(
                                "DataSource is not XA compliant, but strict XA compliance setting is enabled (" + con
                                        + ")",
                                TransactionException.IOERR);
                    } else {
                        if (LogSetup.IS_LOGGING) {
                            LogSetup.LOGGER
                                    .finer("TransactionEnvironment.getSqlConnection() opening '" + cs + "' non-XA " + toString(con));
                        }
                        nonXASqlConnections.put(cs, con);
                    }
                }

                applyConnectionAttribues(search, con);
                // Return the connection.
                return con;

            } // url specified

            else {
                // No source is specified for the connection: record it as not set.

                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.finer("TransactionEnvironment.getSqlConnection() clearing '" + cs
                            + "' from XA and non-XA connections");
                }

                // Null entries record that the name has no source. They do not stop later calls
                // from trying again, because a null entry is treated like a missing one.
                sqlConnections.put(cs, null);
                nonXASqlConnections.put(cs, null);

                return null;
            }

        }

    } // end of sql connection with a given name

    /**
     * Sets the connection used when no connection name is given.
     *
     * @param con
     *            JDBC connection instance.
     * @return The connection.
     */
    public java.sql.Connection setSqlConnection(final Object con) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder("TransactionEnvironment.setSqlConnection() setting [unnamed] ")
                    .append(toString((java.sql.Connection) con)).toString());
        }
        // Also used by getSqlConnection(null) while the connection is open. It is not placed in
        // the named maps, so commit and rollback do not see it.
        return setSqlConnection = (java.sql.Connection) con;
    }

    /**
     * Sets the connection used when no connection name is given.
     *
     * @param connectionName
     *            Name of the connection; used for logging only.
     * @param con
     *            JDBC connection instance.
     * @return The connection.
     */
    public java.sql.Connection setSqlConnection(final String connectionName, final Object con) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(new StringBuilder("TransactionEnvironment.setSqlConnection() setting '")
                    .append(connectionName).append("' ").append(toString((java.sql.Connection) con)).toString());
        }
        return setSqlConnection = (java.sql.Connection) con;
    }


    /**
     * Return the user transaction used for this environment, if possible.
     *
     * @return The current user transaction available for this environment. If no user transaction is available, this
     *         will return <code>null</code>.
     */
    public UserTransaction getUserTransaction() throws IllegalAccessError {
        return userTransaction;
    }

    /**
     * Modify the program level.
     * <p>
     * Records the program at the current level as the invoking program, changes the level and, unless returning,
     * stores the program name at the new level.
     *
     * @param change
     *            Change in level.
     * @see #getProgramLevel
     * @see #getCurrentProgramName
     */
    public void modifyProgramLevel(final int change, final String programName) {
        // The invoking program is captured before the level changes. Example: at level 0 running
        // A, modifyProgramLevel(1, "B") makes A the invoker and stores B at level 1.
        // modifyProgramLevel(-1, x) then makes B the invoker and stores nothing.
        if (programLevel >= 0 && programLevel < TransactionEnvironment.MAXIMUM_TRACKED_PROGRAM_NAMES) {
            invokingProgram = programNames[programLevel];
            if (invokingProgram == null) {
                invokingProgram = "        ";
            }
        } else {
            invokingProgram = "        ";
        }

        programLevel = programLevel + change;

        // Set up the name only if this is not a return and the level is tracked:
        if (change >= 0 && (programLevel >= 0 && programLevel < TransactionEnvironment.MAXIMUM_TRACKED_PROGRAM_NAMES)) {
            programNames[programLevel] = programName;
        }
    }

    /**
     * Return the name of the program <code>deep</code> levels below the current one.
     *
     * @return The program name, or blanks if not known.
     * @see #modifyProgramLevel(int, String)
     */
    private String getProgramName(final int deep) {
        String programName = null;
        // deep 0 is the current program and deep 1 the caller. Blanks are returned for an unknown
        // level.
        final int check = programLevel - deep;

        if (check >= 0 && check < programNames.length) {
            programName = programNames[check];
        }
        if (programName == null) {
            return "        ";
        }

        return programName;
    }

    /**
     * Return the current program level.
     *
     * @return The current level.
     * @see #modifyProgramLevel
     */
    public int getProgramLevel() {
        return programLevel;
    }

    /**
     * Return the name of the current program running.
     *
     * @return The name of the current running program.
     * @see #modifyProgramLevel
     */
    public String getCurrentProgramName() {
        // Unlike getProgramName, there is no range check here. A level outside 0..31 throws
        // ArrayIndexOutOfBoundsException, and an unrecorded level gives null.
        return programNames[programLevel];
    }

    private void assign(Object dataArea, boolean state) {
        byte data;
        // The binary form writes one byte, -1 for true and 0 for false.
        data = state ? (byte) -1 : (byte) 0;
        ((IDatatype) dataArea).fromByteArray(new byte[] { data });
    }

    private void assignx(Object dataArea, boolean state) {
        byte data;
        // The alphabetic form writes 'X' for true and a blank for false.
        data = state ? (byte) 'X' : (byte) ' ';
        ((IDatatype) dataArea).fromByteArray(new byte[] { data });
    }

    /**
     * Assigns the data area to the assign variable request.
     * <p>
     * Some variables are binary-valued; they can either be described as -1/0 (binary condition) or <code>'X'</code> or
     * <code>' '</code> (alphabetic condition).
     *
     * @param name
     *            Name of the attribute.
     * @param dataArea
     *            Data area for the ASSIGN request.
     * @return <code>true</code> if the data area was assigned; <code>false</code> if the attribute is not supported.
     */
    public boolean assign(final String name, final Object dataArea) {

        // Each attribute is an exact, case-sensitive name match. An unknown name falls through to
        // return false.
        BridgeFacility facility;
        facility = getPrincipalFacility();

        if (name.equals("ABCODE")) {
            return false; // Can never be set.
        } // end of abend code
        if (name.equals("ABDUMP")) {
            return false; // Can never be set.
        }
        if (name.equals("ABPROGRAM")) {
            return false; // Can never be set.
        }
        if (name.equals("ACTIVITY")) {
            ((IDatatype) dataArea).fromText(" ");
            throw new TransactionException("ACTIVITY is BTS Only", TransactionException.INVREQ, 6);
        }
        if (name.equals("ACTIVITYID")) {
            ((IDatatype) dataArea).fromText(" ");
            throw new TransactionException("ACTIVITYID is BTS Only", TransactionException.INVREQ, 6);
        }
        if (name.equals("ALTSCRNHT")) {
            // Terminal attributes need a terminal-initiated task. The facility must then be a
            // TerminalBridgeFacility, or the cast throws ClassCastException.
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getAlternateScreenHeight());
            return true;
        }
        if (name.equals("ALTSCRNWD")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getAlternateScreenWidth());
            return true;
        }
        if (name.equals("APLKYBD")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasAPLKeyboardFeature());
            return true;
        }
        if (name.equals("APLTEXT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasAPLTextFeature());
            return true;
        }
        if (name.equals("APPLID")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getCurrentTaskInformation().getApplId());
            return true;
        }
        if (name.equals("ASRAINTRPT")) {
            return false; // Not available in this environment.
        } // end of ASRAINTRPT
        if (name.equals("ASRAKEY")) {
            ((IDatatype) dataArea).fromInt(1);
            return true;
        } // end of ASRAKEY
        if (name.equals("ASRAPSW")) {
            ((IDatatype) dataArea).fromLong(0L);
            return true;
        } // end of ASRAPSW
        if (name.equals("ASRAREGS")) {
            ((IDatatype) dataArea).fromByteArray(new byte[64]);
            return true;
        } // end of ASRAREGS
        if (name.equals("ASRASPC")) {
            ((IDatatype) dataArea).fromInt(1);
            return true;
        } // end of ASRASPC
        if (name.equals("ASRASTG")) {
            ((IDatatype) dataArea).fromInt(1);
            return true;
        } // end of ASRASTG
        if (name.equals("BRIDGE")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getCurrentTaskInformation().getBridgeMonitorTransactionId());
            return true;
        } // end of bridge
        if (name.equals("BTRANS")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasBackgroundTransparencyCapability());
            return true;
        } // end of BTRANS
        if (name.equals("CHANNEL")) {
            // The data area must be an application data area:
            if (!(dataArea instanceof IDatatype)) {
                throw new TransactionException("ASSIGN CHANNEL must indicate COBOL variable.", TransactionException.INVREQ, 200);
            }
            String currentChannel = null;
            // Get the current channel that is active, and return it in the data area.
            if (getChannel(null, false) == null) {
                currentChannel = "";
            } else {
                currentChannel = getChannel(null, false).getName();
            }
            ((IDatatype) dataArea).fromByteArray(String.format("%1$-16s", currentChannel).getBytes());
            return true;
        } // end of channel
        if (name.equals("CMDSEC")) {
            boolean commandSecurity;
            commandSecurity = false;
            if (facility != null) {
                // The security interface is fetched but not used. The result is always a blank,
                // and false is returned even though the data area was written.
                facility.getUserSecurityInterface();
            }
            assignx(dataArea, commandSecurity);
            return false;
        } // end of command security
        if (name.equals("COLOR")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasExtendedColorCapability());
            return true;
        } // end of assign color
        // Reading the length creates and binds the CWA if it does not yet exist.
        if (name.equals("CWALENG")) {
            int length;
            length = 0;
            try {
                byte[] data = getCWA();
                if (data != null) {
                    length = data.length;
                }
            } catch (final Exception T) {
            }
            ((IDatatype) dataArea).fromInt(length);
            return true;
        } // end of assign CWA length
        if (name.equals("DEFSCRNHT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getDefaultScreenHeight());
            return true;
        } // end of screen height
        if (name.equals("DEFSCRNWD")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getDefaultScreenWidth());
            return true;
        } // end of screen width
        if (name.equals("DELIMITER")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getDelimiter());
            return true;
        } // end of DELIMITER
        if (name.equals("DESTCOUNT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowDestinationCount());
            return true;
        } // end of DESTCOUNT
        if (name.equals("DESTID")) {
            // Set to the destination that is currently active:
            if (_batchDataInterchange == null) {
                throw new TransactionException("No outboard destination is active.", TransactionException.INVREQ, 3);
            }
            String destId;
            destId = _batchDataInterchange.getDestinationId();
            if (destId == null) {
                // A missing destination gives one blank for DESTID, but a length of 0 for
                // DESTIDLENG.
                destId = " ";
            }
            ((IDatatype) dataArea).fromText(destId);
            return true;
        } // end of DESTID
        if (name.equals("DESTIDLENG")) {
            // Set to the length of the destination that is currently active:
            if (_batchDataInterchange == null) {
                throw new TransactionException("No outboard destination is active.", TransactionException.INVREQ, 3);
            }
            String destId;
            destId = _batchDataInterchange.getDestinationId();
            if (destId == null) {
                destId = "";
            }
            ((IDatatype) dataArea).fromInt(destId.length());
            return true;
        } // end of DESTIDLENG
        if (name.equals("DSSCS")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isSCSDataStreamDevice());
            return true;
        } // end of DSSCS
        if (name.equals("DS3270")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().is3270DataStreamDevice());
            return true;
        } // end of DS3270
        if (name.equals("EWASUPP")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isEraseWriteAlternativeSupported());
            return true;
        } // end of EWASUPP
        if (name.equals("EXTDS")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().is3270ExtendedDataStreamSupported());
            return true;
        } // end of EXTDS
        if (name.equals("FACILITY")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            String facilityId;
            facilityId = facility.getFacilityId();
            if (facilityId == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facilityId);
            return true;
        } // end of facility
        if (name.equals("FCI")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(facility.getFCI());
            return true;
        } // end of FCI
        if (name.equals("GCHARS")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getGCHARS());
            return true;
        } // end of GCHARS
        if (name.equals("GCODES")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getGCODES());
            return true;
        } // end of GCODES
        if (name.equals("GMMI")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasGoodMorningMessageIndicator());
            return true;
        } // end of GMMI
        if (name.equals("HILIGHT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasExtendedHilightCapability());
            return true;
        } // end of HILIGHT
        if (name.equals("INITPARM")) {
            // Set the dataArea to the initial parameters
            if (initParm == null) {
                // An unset value becomes and stays "", so INITPARMLEN then gives 0.
                initParm = "";
            }
            ((IDatatype) dataArea).fromText(initParm);
            return true;
        } // end of INITPARM
        if (name.equals("INITPARMLEN")) {
            // Set the dataArea to the size of the initial parameters.
            if (initParm == null) {
                initParm = "";
            }
            ((IDatatype) dataArea).fromInt(initParm.length());
            return true;
        } // end of INITPARMLEN
        if (name.equals("INPARTN")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentInputPartition());
            return true;
        } // end of INPARTN
        if (name.equals("INVOKINGPROG")) {
            // Set the current dataArea to the invoking program.
            ((IDatatype) dataArea).fromText(invokingProgram.toUpperCase());
            return true;
        } // end of INVOKINGPROG
        if (name.equals("KATAKANA")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isKatakanaSupported());
            return true;
        } // end of KATAKANA
        if (name.equals("LANGINUSE")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getLanguageInUse());
            return true;
        } // end of LANGINUSE
        if (name.equals("LDCMNEM")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowLDCMnemonic());
            return true;
        } // end of LDCMNEM
        if (name.equals("LDCNUM")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowLDCNumber());
            return true;
        } // end of LDCNUM
        if (name.equals("MAPCOLUMN")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapColumn());
            return true;
        } // end of MAPCOLUMN
        if (name.equals("MAPHEIGHT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapHeight());
            return true;
        } // end of MAPHEIGHT
        if (name.equals("MAPLINE")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapLine());
            return true;
        } // end of MAPLINE
        if (name.equals("MAPWIDTH")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getMostRecentMapWidth());
            return true;
        } // end of MAPWIDTH
        if (name.equals("MSRCONTROL")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            // Whether MSR (Magnetic Stripe Reader) control is supported.
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isMSRControlSupported());
            return true;
        } // end of MSRCONTROL
        if (name.equals("NATLANGINUSE")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromChar(((TerminalBridgeFacility) facility).getTerminalInformation().getNationalLanguageInUse());
            return true;
        } // end of NATLANGINUSE
        if (name.equals("NETNAME")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getNetName());
            return true;
        } // end of NETNAME
        if (name.equals("NEXTTRANSID")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getNextTransactionId());
            return true;
        } // end of NEXTTRANSID
        if (name.equals("NUMTAB")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getNumberOfTabs());
            return true;
        } // end of NUMTAB
        if (name.equals("OPCLASS")) {
            return false; // Not available in this environment.
        } // end of OPCLASS
        if (name.equals("OPERKEYS")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromLong(0); // Always empty.
            return true;
        } // end of OPERKEYS
        if (name.equals("OPID")) {
            // Only a missing facility is checked. A facility that is not a TerminalBridgeFacility
            // fails the cast.
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }

            ((IDatatype) dataArea).fromText(
                    ((TerminalBridgeFacility) facility).getTerminalInformation()
                            .getOperatorId(// Operator id attribute from the security interface:
                                    ((TerminalBridgeFacility) facility).getUserSecurityInterface()
                                            .queryAttribute("opid", facility.getCurrentTaskInformation().getUserId()),
                                    // Default operator id:
                                    getParameter("dfltopid")));
            return true;
        } // end of OPID
        if (name.equals("OPSECURITY")) {
            // 24-bit security class field; all zero means no authority.
            ((IDatatype) dataArea).fromByteArray(new byte[] { (byte) 0, (byte) 0, (byte) 0 });
            return true;
        } // end of OPSECURITY
        if (name.equals("ORGABCODE")) {
            return false; // Can never be set.
        } // end of ORGABCODE
        if (name.equals("OUTLINE")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasFieldOutlineCapability());
            return true;
        } // end of OUTLINE
        if (name.equals("PAGENUM")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowPageNumber());
            return true;
        } // end of PAGENUM
        if (name.equals("PARTNPAGE")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getOverflowPartitionPage());
            return true;
        } // end of PARTNPAGE
        if (name.equals("PARTNS")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isPartitionsSupported());
            return true;
        } // end of PARTNS
        if (name.equals("PARTNSET")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getCurrentPartitionSet());
            return true;
        } // end of PARTNSET
        if (name.equals("PRINSYSID")) {
            if (facility == null || !facility.getCurrentTaskInformation().isConversationInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((ConversationBridgeFacility) facility).getPrinSysId());
            return true;
        } // end of PRINSYSID
        if (name.equals("PROCESS")) {
            ((IDatatype) dataArea).fromText(" ");
            throw new TransactionException("PROCESS is BTS Only", TransactionException.INVREQ, 6);
        } // end of PROCESS
        if (name.equals("PROCESSTYPE")) {
            ((IDatatype) dataArea).fromText(" ");
            throw new TransactionException("PROCESSTYPE is BTS Only", TransactionException.INVREQ, 6);
        } // end of PROCESSTYPE
        if (name.equals("PROGRAM")) {
            ((IDatatype) dataArea).fromText(getProgramName(0)); // the current program name
            return true;
        } // end of PROGRAM
        if (name.equals("PS")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasProgrammedSymbolsCapability());
            return true;
        } // end of PS
        if (name.equals("QNAME")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getCurrentTaskInformation().getQueueName());
            return true;
        } // end of QNAME
        if (name.equals("RESSEC")) {
            boolean ressec;
            ressec = false;
            assignx(dataArea, ressec);
            // The data area gets a blank, and false is still returned.
            return false;
        } // end of ressec
        if (name.equals("RESTART")) {
            assign(dataArea, false);
            return true;
        }
        if (name.equals("RETURNPROG")) {
            ((IDatatype) dataArea).fromText(getProgramName(1));
            return true;
        } // end of RETURNPROG
        if (name.equals("SCRNHT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getScreenHeight());
            return true;
        } // end of screen height
        if (name.equals("SCRNWD")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getScreenWidth());
            return true;
        } // end of screen width
        if (name.equals("SIGDATA")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(((TerminalBridgeFacility) facility).getTerminalInformation().getSignalData());
            return true;
        } // end of SIGDATA
        if (name.equals("SOSI")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasSOSICapability());
            return true;
        } // end of SOSI
        if (name.equals("STARTCODE")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getCurrentTaskInformation().getStartCode());
            return true;
        } // end of STARTCODE
        if (name.equals("STATIONID")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getStationId());
            return true;
        } // end of STATIONID
        if (name.equals("SYSID")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getCurrentTaskInformation().getSystemId());
            return true;
        } // end of SYSID
        if (name.equals("TASKPRIORITY")) {
            // Scale the Java thread priority to the 0..255 task priority range.
            final int currentJavaPriority = java.lang.Thread.currentThread().getPriority();
            // Java priorities 1..10 are scaled by 25.6: 1 gives 25, 5 gives 128, and 10 gives 256,
            // which is clamped to 255.
            double multiplier = 25.6;
            int currentPriority = (int) (multiplier * currentJavaPriority);
            if (currentPriority < 0) {
                currentPriority = 0;
            } else if (currentPriority > 255) {
                currentPriority = 255;
            }
            ((IDatatype) dataArea).fromInt(currentPriority);
            return true;
        } // end of TASKPRIORITY
        if (name.equals("TCTUALENG")) {
            int length;
            length = 0;
            try {
                // Zero is reported for a task that is not terminal-initiated. Otherwise a TCTUA is
                // created on first use.
                byte[] data = getTCTUA();
                if (data != null) {
                    length = data.length;
                }
            } catch (final Exception T) {
            }
            ((IDatatype) dataArea).fromInt(length);
            return true;
        } // end of TCTUALENG
        if (name.equals("TELLERID")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }

            ((IDatatype) dataArea).fromInt(((TerminalBridgeFacility) facility).getTerminalInformation().getTellerId());
            return true;
        } // end of TELLERID
        if (name.equals("TERMCODE")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }

            ((IDatatype) dataArea).fromByteArray(facility.getCurrentTaskInformation().getTermCode());
            return true;
        } // end of TERMCODE
        if (name.equals("TERMPRIORITY")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromInt(0);
            return true;
        } // end of TERMPRIORITY
        if (name.equals("TEXTKYBD")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isTextKeyboardSupported());
            return true;
        } // end of TEXTKYBD
        if (name.equals("TEXTPRINT")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isTextPrintSupported());
            return true;
        } // end of TEXTPRINT
        if (name.equals("TRANPRIORITY")) {
            ((IDatatype) dataArea).fromInt(0);
            return true;
        } // end of TRANPRIORITY
        if (name.equals("TWALENG")) {
            int length;
            length = 0;
            try {
                // Reading the length creates a TWA when none exists.
                byte[] data = getTWA();
                if (data != null) {
                    length = data.length;
                }
            } catch (final Exception T) {
            }
            ((IDatatype) dataArea).fromInt(length);
            return true;
        } // end of TWALENG
        if (name.equals("UNATTEND")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().isTerminalUnattended());
            return true;
        } // end of UNATTEND
        if (name.equals("USERID")) {
            if (facility == null) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            ((IDatatype) dataArea).fromText(facility.getCurrentTaskInformation().getUserId());
            return true;
        } // end of USERID
        if (name.equals("USERNAME")) {
            return false; // Can never be set.
        } // end of USERNAME
        if (name.equals("USERPRIORITY")) {
            ((IDatatype) dataArea).fromInt(0);
            return true;
        } // end of USERPRIORITY
        if (name.equals("VALIDATION")) {
            if (facility == null || !facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                throw new TransactionException(TransactionException.INVREQ);
            }
            assign(dataArea, ((TerminalBridgeFacility) facility).getTerminalInformation().hasValidationCapability());
            return true;
        } // end of VALIDATION
        if (name.equals("VERSIONMAJOR")) {
            ((IDatatype) dataArea).fromInt(Version.getMajor());
            return true;
        }
        if (name.equals("VERSIONMINOR")) {
            ((IDatatype) dataArea).fromInt(Version.getMinor());
            return true;
        }
        if (name.equals("VERSIONSUBMINOR")) {
            ((IDatatype) dataArea).fromInt(Version.getSubMinor());
            return true;
        }
        if (name.equals("VERSION")) {
            ((IDatatype) dataArea).fromText(Version.getMajor() + "." + Version.getMinor() + "." + Version.getSubMinor());
            return true;
        }
        if (name.equals("COMPANY")) {
            ((IDatatype) dataArea).fromText(Version.getCompany());
            return true;
        }
        if (name.equals("COPYRIGHT")) {
            ((IDatatype) dataArea).fromText(Version.getCopyright());
            return true;
        }
        if (name.equals("PRODUCT")) {
            ((IDatatype) dataArea).fromText(Version.getProduct());
            return true;
        }

        // System properties; security exceptions are turned into a response code.

        try {
            if (name.equals("SPJAVAVERSION")) {
                ((IDatatype) dataArea).fromText(System.getProperty("java.version"));
                return true;
            } // end of setting java version in the dataarea
            if (name.equals("SPJAVAVENDOR")) {
                ((IDatatype) dataArea).fromText(System.getProperty("java.vendor"));
                return true;
            } // end of setting java vendor in the dataarea
            if (name.equals("SPJAVAVENDORURL")) {
                ((IDatatype) dataArea).fromText(System.getProperty("java.vendor.url"));
                return true;
            } // end of setting java vendor url in the data area
            if (name.equals("SPJAVAHOME")) {
                ((IDatatype) dataArea).fromText(System.getProperty("java.home"));
                return true;
            } // end of setting java home in the data area
            if (name.equals("SPJAVACLASSVERSION")) {
                ((IDatatype) dataArea).fromText(System.getProperty("java.class.version"));
                return true;
            } // end of setting java class version in the data area
            if (name.equals("SPJAVACLASSPATH")) {
                ((IDatatype) dataArea).fromText(System.getProperty("java.class.path"));
                return true;
            } // end of setting java class path
            if (name.equals("SPOSNAME")) {
                ((IDatatype) dataArea).fromText(System.getProperty("os.name"));
                return true;
            } // end of setting os name
            if (name.equals("SPOSARCH")) {
                ((IDatatype) dataArea).fromText(System.getProperty("os.arch"));
                return true;
            } // end of setting os arch
            if (name.equals("SPOSVERSION")) {
                ((IDatatype) dataArea).fromText(System.getProperty("os.version"));
                return true;
            } // end of setting os version
            if (name.equals("SPFILESEPARATOR")) {
                ((IDatatype) dataArea).fromText(System.getProperty("file.separator"));
                return true;
            } // end of setting file separator
            if (name.equals("SPPATHSEPARATOR")) {
                ((IDatatype) dataArea).fromText(System.getProperty("path.separator"));
                return true;
            } // end of setting path separator
            if (name.equals("SPLINESEPARATOR")) {
                ((IDatatype) dataArea).fromText(System.getProperty("line.separator"));
                return true;
            } // end of setting line separator
            if (name.equals("SPUSERNAME")) {
                ((IDatatype) dataArea).fromText(System.getProperty("user.name"));
                return true;
            } // end of setting user name
            if (name.equals("SPUSERHOME")) {
                ((IDatatype) dataArea).fromText(System.getProperty("user.home"));
                return true;
            } // end of setting user home
            if (name.equals("SPUSERDIR")) {
                ((IDatatype) dataArea).fromText(System.getProperty("user.dir"));
                return true;
            } // end of setting user directory

        } // end of security exception
        catch (final SecurityException T) {
            throw new TransactionException(T, TransactionException.NOTAUTH);
        }

        return false;
    } // end of assign variable request

    /**
     * Sets the initial parameter for this runtime.
     * <p>
     * It is retrieved through the <code>ASSIGN INITPARM</code> request.
     *
     * @param initParm
     *            Initial parameter.
     */
    public void setInitialParameters(final String initParm) {
        this.initParm = initParm;
    }

    /**
     * Returns the ACEE from the security interface.
     *
     * @return The ACEE, or <code>null</code> if not available.
     */
    public byte[] getACEE() {
        try {
            return getPrincipalFacility().getUserSecurityInterface().getACEE();
        } catch (Exception e) {
        }
        return null;
    } // end of getting ACEE address

    /**
     * Returns the COMMAREA content of the current transaction.
     *
     * @return Always <code>null</code>.
     */
    public byte[] getCOMMAREA() {
        return null;
    }

    /**
     * Access to the CSA is not allowed.
     *
     * @throws TransactionException
     *             Always.
     */
    public byte[] getCSA() {
        // Always throws. CSA access is rejected no matter what the caller passes.
        throw new TransactionException("ASRD",
                "Access to CSA is obsolete and not allowed; use ASSIGN instead.",
                TransactionException.INVREQ);
    } // end of getting CSA

    /**
     * Rebinds the CWA to JNDI if it changed since it was retrieved, then forgets the cached CWA.
     */
    private void rebindCWA() {
        // Rebinding happens only when the CWA differs from the snapshot taken in getCWA: one side
        // null, a different length, or any differing byte.
        if ((this.cwa != null) || (this.originalCwa != null)) {
            boolean rebind = false;
            if ((this.cwa == null) && (this.originalCwa != null)) {
                rebind = true;
            } else if ((this.cwa != null) && (this.originalCwa == null)) {
                rebind = true;
            } else if (this.cwa.length == this.originalCwa.length) {
                for (int ix = this.cwa.length - 1; ix >= 0; ix--) {
                    if (this.cwa[ix] != this.originalCwa[ix]) {
                        rebind = true;
                        break;
                    }
                }
            } else {
                rebind = true;
            }
            if (rebind) {
                String cwaJndi = getParameter("cwa.jndi");
                if (cwaJndi == null) {
                    cwaJndi = "cwa";
                }
                final Context context = getNamingContext(null);
                try {
                    // A rebind failure is ignored, and the change made by this task is then lost.
                    context.rebind(cwaJndi, this.cwa);
                } catch (NamingException W) {
                }

                // reassign orig value
                this.originalCwa = this.cwa;
            }

        } // cwa changed

        // reassign cwa data value to null
        this.cwa = null;
        // The cache is always cleared, so the next task's getCWA reads the current value from JNDI
        // again.
        this.originalCwa = null;
    } // end of rebind CWA

    /**
     * Returns the CWA.<br/>
     * This is obtained from JNDI if bound; otherwise it is created and bound.
     *
     * @return The CWA.
     */
    public byte[] getCWA() {
        // Use the cached value if present
        if (this.cwa != null) {
            return this.cwa;
        }

        String cwaJndi = getParameter("cwa.jndi");
        if (cwaJndi == null) {
            cwaJndi = "cwa";
        }

        Object result;

        // A null context makes the lookup throw NullPointerException, which the NamingException
        // handler below does not catch.
        final Context context = getNamingContext(null);

        try {
            result = context.lookup(cwaJndi);
            if (result != null) {
                if (result instanceof byte[]) {
                    this.cwa = (byte[]) result;
                } else {
                    // Any value bound that is not a byte array is turned into its string bytes in
                    // the platform default charset.
                    this.cwa = String.valueOf(result).getBytes();
                }

                // capture original byte array
                this.originalCwa = this.cwa.clone();

                // return the cwa
                if (this.cwa != null) {
                    return this.cwa;
                }

            }

            // return null value
            return this.cwa;
        } // end of retrieving object from JNDI

        catch (final NamingException W) {
            // Not bound yet; create it below.
        }

        // Double-checked under the instance lock, so only one thread of this environment creates
        // and binds the CWA.
        synchronized (this) {
            if (this.cwa == null) {
                int size;
                size = -1;
                String check;
                check = getParameter("cwa.size");
                if (check != null) {
                    // A value that is not a number throws NumberFormatException. A negative size
                    // becomes 0.
                    size = Integer.parseInt(check.trim());
                    if (size < 0) {
                        size = 0;
                    }
                } else {
                    // We want a result even if not set by the environment.
                    if (size < 256) {
                        // Without cwa.size the CWA is 256 bytes. An explicit size, even a smaller
                        // one, is used as given.
                        size = 256;
                    }
                }
                this.cwa = new byte[size];

                // Apply any default data set into the environment.
                check = getParameter("cwa.value");
                if (check != null) {
                    byte[] copy;
                    copy = check.getBytes();
                    if (copy != null) {
                        // Copy no more than fits.
                        final int length;
                        // cwa.value is truncated to the CWA size. Any remaining bytes stay zero.
                        if (copy.length <= this.cwa.length) {
                            length = copy.length;
                        } else {
                            length = this.cwa.length;
                        }
                        System.arraycopy(copy, 0, this.cwa, 0, length);
                    }
                }

                // bind to JNDI
                try {
                    context.bind(cwaJndi, this.cwa);
                } catch (final NameAlreadyBoundException nabe) { // already bound
                    // Another environment bound the name first. The retry reads that binding, but
                    // it happens only once per environment because retryCnt is never reset.
                    if (retryCnt != 0) {
                        throw new TransactionException("Not able to bind to JNDI.", TransactionException.INVREQ, 2);
                    } else {
                        retryCnt++;
                        // The recursive call sets this.cwa from JNDI, replacing the array created
                        // above.
                        this.cwa = null;
                        getCWA(); // retry once via a recursive call
                    }
                } catch (final Exception W) {
                    throw new TransactionException("Not able to bind to JNDI.", TransactionException.INVREQ, 2);
                }
            }
        }

        return this.cwa;
    } // /end of getting the JNDI context

    /**
     * Returns the EIB of the current transaction.
     * <p>
     * The size comes from <code>eib.size</code>, default 4096.
     *
     * @return The EIB.
     */
    public byte[] getEIB() {
        if (eib != null) {
            return eib;
        }
        int size;
        size = -1;
        String check = getParameter("eib.size");
        if (check != null) {
            // A value that is not a number throws NumberFormatException. A negative value gives an
            // empty EIB.
            size = Integer.parseInt(check.trim());
            if (size < 0) {
                size = 0;
            }
        } else {
            if (size < 4096) {
                // The default size is 4096 bytes, used only when eib.size is not set.
                size = 4096;
            }
        }
        eib = new byte[size];
        return eib;
    } // end of get EIB

    /**
     * Copies the given bytes into the EIB.
     */
    public void setEIB(final byte[] b) {
        getEIB();
        // The bytes are copied from offset 0, and b must not be longer than the EIB or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(b, 0, this.eib, 0, b.length);
    }// end of setting EIB

    /**
     * Returns TCTUA of the current transaction.
     * <p>
     * This is attached to the {@link TerminalInfo} of the {@link TerminalBridgeFacility} associated with
     * the task, and is created on first use.
     *
     * @return The TCTUA, or <code>null</code> if not terminal-initiated.
     */
    public byte[] getTCTUA() {
        BridgeFacility facility;
        facility = getPrincipalFacility();
        if (facility == null) {
            return null;
        }
        try {
            // Any failure, including a size that is not a number or a facility of the wrong type,
            // gives null.
            if (!facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
                return null;
            }
            TerminalInfo terminalInformation;
            terminalInformation = ((TerminalBridgeFacility) facility).getTerminalInformation();

            byte[] tctua;
            tctua = terminalInformation.getTCTUA();
            if (tctua != null) {
                return tctua;
            }
            int size;
            size = -1;
            String check;
            check = getParameter("tctua.size");
            if (check != null) {
                size = Integer.parseInt(check.trim());
                if (size < 0) {
                    size = 0;
                }
            } else {
                if (size < 256) {
                    size = 256;
                }
            }
            tctua = new byte[size];
            // The TCTUA is stored on the terminal information object rather than in this
            // environment.
            terminalInformation.setTCTUA(tctua);
            return tctua;
        } catch (final Exception T) {
        }
        return null;
    }

    /**
     * Returns TWA of the current transaction.
     * <p>
     * It is kept in the environment under <code>twa_data</code> and created on first use.
     *
     * @return The TWA.
     */
    public byte[] getTWA() {
        if (twa != null) {
            return twa;
        }
        Object result;
        result = getObject("twa_data");
        // A TWA already in the environment under "twa_data" is reused. end() removes it.
        if (result instanceof byte[]) {
            twa = (byte[]) result;
        } else {
            int size;
            size = -1;
            String check;
            check = getParameter("twa.size");
            if (check != null) {
                size = Integer.parseInt(check.trim());
                if (size < 0) {
                    size = 0;
                }
            } else {
                // We want a result even if not set by the environment.
                if (size < 256) {
                    size = 256;
                }
            }
            twa = new byte[size];
            setObject("twa_data", twa);
        }
        return twa;
    }

    /**
     * Sets the current communications area for this task.
     */
    public void setCommArea(final CommArea value) {
        commArea = value;
    }

    /**
     * Gets the current communications area for this task.
     */
    public CommArea getCommArea() {
        return commArea;
    }

    /**
     * Registers the channel and makes it the current channel.
     *
     * @param value
     *            Current channel to use; <code>null</code> is ignored.
     */
    public void setChannel(final CommChannel value) {
        if (value == null) {
            return;
        }
        if (commChannels == null) {
            commChannels = new HashMap<String, CommChannel>();
        }
        // Channels are keyed by name. A second channel with the same name replaces the first.
        commChannels.put(value.getName(), value);
        // save channel as the current one being used
        currentChannel = value;
    }

    /**
     * Gets a communications channel for this task.
     *
     * @param channelName
     *            Channel name. If this is <code>null</code>, the current channel is returned.
     * @param autoCreate
     *            Create the channel if it does not exist.
     * @return The channel, or <code>null</code>.
     */
    public CommChannel getChannel(final String channelName, final boolean autoCreate) {
        if (channelName == null) {
            // A null name returns the current channel and never creates one, whatever autoCreate
            // says.
            return currentChannel;
        }
        if (commChannels == null) {
            commChannels = new HashMap<String, CommChannel>();
        }
        CommChannel aChannel = null;
        aChannel = commChannels.get(channelName);
        if (aChannel == null && autoCreate) {
            aChannel = new CommChannel(channelName);
            commChannels.put(channelName, aChannel);
        }
        return aChannel;
    }

    /**
     * Returns the value stored in the environment.
     *
     * @param name
     *            Parameter name.
     * @return The object value, or <code>null</code>.
     */
    public Object get(final Object name) {
        return parameters.get(name);
    }

    /**
     * Stores the value in the environment.
     *
     * @param name
     *            Parameter name.
     * @param value
     *            Value to set.
     * @return Old value for the named parameter, or <code>null</code>.
     */
    public Object put(final Object name, final Object value) {
        return parameters.put(name, value);
    }

    /**
     * Removes the value from the environment.
     *
     * @param name
     *            Parameter name.
     * @return The removed value, or <code>null</code>.
     */
    public Object remove(final Object name) {
        return parameters.remove(name);
    }

    /**
     * Links to the named abend handler program.
     *
     * @param programName
     *            Program to link to; <code>null</code> does nothing.
     * @throws TransactionException
     *             If the program cannot be found.
     * @see #abend(Throwable, boolean, String)
     */
    public void abendProgram(final String programName) {

        if (programName != null) {

            ProgramManager programManager;
            programManager = new ProgramManager();

            com.welbenex.etp.transaction.link.Program abendHandler;
            abendHandler = programManager.getProgram(null, programName, this);

            if (abendHandler == null) {
                throw new TransactionException(TransactionException.PGMIDERR, 1);
            }

            abendHandler.link();
        }
    } // end of explicitly abending program .............

    /**
     * Retrieve the configuration parameter <code><i>base</i><i>sysid</i>.<i>name</i></code>.
     * <p>
     * If no system ID is given, the one of the current task is tried first, then <code><i>base</i><i>name</i></code>.
     *
     * @param base
     *            Parameter prefix.
     * @param sysid
     *            System id; it is trimmed and lower-cased.
     * @param name
     *            Name to map.
     */
    public String getBaseSysidName(final String base, final String sysid, final String name) {
        if (sysid == null) {
            // Obtain the system id from the active transactional facility:
            final BridgeFacility facility = getPrincipalFacility();

            if (facility != null) {
                final String systemId = facility.getCurrentTaskInformation().getSystemId();
                if (systemId != null) {
                    // The task's system id is trimmed and lower-cased. For example base "conn.",
                    // sysid " SYS1 " and name "host" look up "conn.sys1.host", then fall back to
                    // "conn.host".
                    final String result = getParameter(base + systemId.trim().toLowerCase() + "." + name);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return getParameter(base + name);
        }
        // An explicit sysid has no fallback to base+name.
        return getParameter(base + sysid.trim().toLowerCase() + "." + name);
    } // end of getting the base system ID name

    /**
     * Returns the trimmed system id.
     * <p>
     * The <code>sysid.<i>name</i></code> parameter is looked up, as given and lower-cased, but not used.
     *
     * @param sysid
     *            System id, or <code>null</code>.
     */
    public String getSysId(final String sysid) {
        if (sysid == null) {
            return null;
        }

        final String sysidTrimmed = sysid.trim();
        String redirect;

        // The redirect values are read but do not affect the result, which is always the trimmed
        // input.
        redirect = getParameter("sysid." + sysidTrimmed);
        if (redirect == null) {
            redirect = getParameter("sysid." + sysidTrimmed.toLowerCase());
        }

        return sysidTrimmed;

    }

    // end of getting system id

    /**
     * Returns the currently active terminal ID.
     */
    public String getTerminalId() {
        return getPrincipalFacility().getFacilityId();
    }

    /**
     * Set the transaction id.
     */
    public void setTransactionId(final String id) {
        transactionId = id;
    }// end of setting transaction id

    /**
     * Returns the currently active transaction ID in upper case, or <code>????</code> if not set.
     */
    public String getTransactionId() {
        if (transactionId == null) {
            return "????";
        }
        // The upper-cased form is stored back, so later calls return the same string.
        return transactionId = transactionId.toUpperCase();
    } // end of getting transaction ID

    /**
     * Returns the cursor position for the terminal (EIB).
     *
     * @return The cursor position, or 0 if the task is not terminal-initiated.
     * @see #getAID
     */
    public int getCursorPosition() {
        BridgeFacility facility;
        facility = getPrincipalFacility();
        // The facility must not be null, and a terminal-initiated task must have a
        // TerminalBridgeFacility.
        if (facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
            return ((TerminalBridgeFacility) facility).getCursorPosition();
        }
        return 0;
    }

    /**
     * Returns the current AID at the terminal (EIB).
     *
     * @return The AID value, or 0 if the task is not terminal-initiated.
     * @see #getCursorPosition
     * @see #assign
     */
    public char getAID() {
        BridgeFacility facility;
        facility = getPrincipalFacility();
        if (facility.getCurrentTaskInformation().isTerminalInitiatedTask()) {
            return ((TerminalBridgeFacility) facility).getAID();
        }
        return '\0';
    } // end of getting AID from environment

    /**
     * Sets the session context.
     *
     * @param sessionContext
     *            Session context.
     */
    public void setSessionContext(final Object sessionContext) {
        this._sessionContext = sessionContext;
    }

    /**
     * Returns the session context, or <code>null</code> if none is set.
     */
    public Object getSessionContext() {
        return _sessionContext;
    }

    /**
     * Sets the EJB object context.
     *
     * @param EJBObject
     *            EJB object.
     */
    public void setEJBObject(Object EJBObject) {
        this._ejbObject = EJBObject;
    }

    /**
     * Returns the EJB object context.
     */
    public Object getEJBObject() {
        return _ejbObject;
    }

    /*
     * @return the HttpSession object
     */
    public HttpSession getHttpSession() {
        return _httpSession;
    }

    /*
     * @param _httpSession set the http session
     */
    public void setHttpSession(HttpSession _httpSession) {
        this._httpSession = _httpSession;
    }

    /**
     * Returns the thread scheduler of this environment.
     */
    public ScheduledExecutorService getThreadScheduler() {
        return sched;
    }

    /**
     * Returns the map of started transactions.
     * <p>
     * It is looked up in the naming context; if not found, one is created and bound.
     *
     * @return The map instance.
     */
    public Map<String,Thread> getStartedTransactions() {
        if (startedTransactions == null) {
            // first check the naming context, we may have one already.
            final Context context = getNamingContext(null);
            try {
                // The map is shared through JNDI, so every environment using the same context sees
                // the same started threads.
                startedTransactions = (HashMap<String, Thread>) (context.lookup(STARTED_TRANSACIONS_JNDI));
            } catch (Exception e) {
                // this doesn't exist
                // create it, then return it
                startedTransactions = new HashMap<String, Thread>();
                try {
                    context.bind(STARTED_TRANSACIONS_JNDI, startedTransactions);
                } catch (Exception W) {
                    // A map that cannot be bound leaves startedTransactions set, so later calls
                    // return the local map without retrying the bind.
                    throw new TransactionException("Not able to bind to JNDI.", TransactionException.INVREQ, 2);
                }
            } // catch
        }

        return startedTransactions;
    } // end of getting started transactions

    /**
     * Returns application scoped started transactions.
     *
     * @return The map table instance.
     */
    public Hashtable<String, StartedTaskInfo> getAppStartedTransactions() {
        if (appStartedTransactions == null) {

            final Context context = getNamingContext(null);
            try {
                // Try to get existing view
                appStartedTransactions = (Hashtable<String, StartedTaskInfo>) context
                        .lookup(APP_SCOPED_STARTED_TRANSACTIONS);
            } catch (Exception e) {
                // this doesn't exist
                // create it, then return it
                appStartedTransactions = new Hashtable<String, StartedTaskInfo>();
                try {
                    // Save view into context
                    context.bind(APP_SCOPED_STARTED_TRANSACTIONS, appStartedTransactions);
                } catch (Exception W) {
                    throw new TransactionException("Not able to bind app scoped started transactions to JNDI.",
                            TransactionException.INVREQ, 2);
                }
            } // catch
        }

        return appStartedTransactions;
    } // end of getting app scoped started transactions

    /**
     * Returns application scoped transaction queues.
     * <p>
     * Looked up in the naming context, then in the servlet context if the session context is one.
     *
     * @return The map table instance.
     */
    public Hashtable<String, TransactionQueue> getAppTransactionQueues() {
        if (appTransactionQueues == null) {

            boolean isServletContext = false;
            boolean isJndiContext = false;
            final Context context = getNamingContext(null);
            try {
                // Try to get existing view
                appTransactionQueues = (Hashtable<String, TransactionQueue>) context
                        .lookup(APP_SCOPED_TRANS_QUEUES_JNDI);
            } catch (Exception e) {
                // this doesn't exist
                // try to attach to servletContext
                // else create a local Hashtable and then try to bind it
                Object scObj = getSessionContext();
                // Without a JNDI binding, a ServletContext supplied as the session context can
                // hold the map under the same attribute name.
                if (scObj instanceof ServletContext) {
                    ServletContext servletContext = (ServletContext) scObj;
                    appTransactionQueues = (Hashtable<String, TransactionQueue>) servletContext
                            .getAttribute(APP_SCOPED_TRANS_QUEUES_JNDI);
                    if (appTransactionQueues == null) {
                        appTransactionQueues = new Hashtable<String, TransactionQueue>();
                        servletContext.setAttribute(APP_SCOPED_TRANS_QUEUES_JNDI, appTransactionQueues);
                    }
                    isServletContext = true;
                } else {
                    appTransactionQueues = new Hashtable<String, TransactionQueue>();
                }
                // The bind is attempted even when the servlet context already held the map. An
                // exception is thrown only when neither the servlet context nor JNDI holds the
                // map.
                try {
                    // Save view into context
                    context.bind(APP_SCOPED_TRANS_QUEUES_JNDI, appTransactionQueues);
                    isJndiContext = true;
                } catch (Exception W) {
                    if (!isJndiContext && !isServletContext) {
                        throw new TransactionException(
                                "Not able to set app scoped trans queues to Servlet Context nor bind to JNDI.",
                                TransactionException.INVREQ, 2);
                    }
                }
            } // catch
        }

        return appTransactionQueues;
    } // end of getting app scoped transaction queues

    public boolean isQueueAppScoped() {
        return isQueueAppScoped;
    }

    public void setQueueAppScoped(boolean isQueueAppScoped) {
        this.isQueueAppScoped = isQueueAppScoped;
    }

    /**
     * Returns application scoped resource queues.
     *
     * @return The map table instance.
     */
    public Hashtable<String, Object> getAppResourceQueues() {
        if (appResourceQueues == null) {

            final Context context = getNamingContext(null);
            try {
                // Try to get existing view
                appResourceQueues = (Hashtable<String, Object>) context.lookup(APP_SCOPED_RESOURCE_QUEUES_JNDI);
            } catch (Exception e) {
                // this doesn't exist
                // create it, then return it
                appResourceQueues = new Hashtable<String, Object>();
                try {
                    // Save view into context
                    context.bind(APP_SCOPED_RESOURCE_QUEUES_JNDI, appResourceQueues);
                } catch (Exception W) {
                    throw new TransactionException("Not able to bind app scoped resource queues to JNDI.",
                            TransactionException.INVREQ, 2);
                }
            } // catch
        }

        return appResourceQueues;
    } // end of getting app scoped resource queues

    /**
     * Sets the ezasoket context.
     *
     * @param EzasoketContext
     *            Ezasoket Context.
     */
    public void setEzasoketContext(final Object EzasoketContext) {
        this.ezasoketContext = EzasoketContext;
    }

    /**
     * Returns the ezasoket context.
     */
    public Object getEzasoketContext() {
        return ezasoketContext;
    }

    /**
     * Sets the EIBFN value.
     *
     * @param fn
     *            fn code value.
     */
    public void setFcn(int fn) {
        // Set the EIBFN value, which indicates what function was called.
        fcn[0] = (byte) ((fn >> 8) & 0xFF);
        fcn[1] = (byte) (fn & 0xFF);
    }

    /**
     * get EIBFN field.
     *
     * @return EIBFN value
     */
    public byte[] getFcn() {
        // The internal array is returned, so the caller sees later setFcn updates and can also
        // change it.
        return fcn;
    } // end of getting eibfn

    public List<Object> getVirtualStoragePtrList() {
        // The live list is returned. Entries added by callers are freed in releaseVirtualStorage
        // at the next commit or rollback.
        return virtualStoragePtrList;
    }


    // Program-side state kept for the runtime (TransactionEnvironmentLean).
    private Object eibObject;
    private com.welbenex.ecs.libcall.MQCONNStruct mqConnectionStruct;
    private Object currentJmsConnection;
    private final java.util.concurrent.ConcurrentHashMap<String, Object> jmsConnections = new java.util.concurrent.ConcurrentHashMap<String, Object>();
    private final java.util.concurrent.ConcurrentHashMap<Object, Object> programContextObjects = new java.util.concurrent.ConcurrentHashMap<Object, Object>();
    private String dumpfileLoc;
    private boolean dataDumpState;
    private com.welbenex.ecs.exec.Context initialContext;

    /**
     * Sets the EIB as the program's object (the EIB structure of the running program).
     */
    public void setEIBObject(Object eib) {
        this.eibObject = eib;
    }

    public Object getEIBObject() {
        return eibObject;
    }

    public com.welbenex.ecs.libcall.MQCONNStruct getMQConnectionStruct() {
        return mqConnectionStruct;
    }

    public void setMQConnectionStruct(com.welbenex.ecs.libcall.MQCONNStruct conn) {
        this.mqConnectionStruct = conn;
    }

    /**
     * The JMS connection of the queue manager; a null name is the current connection.
     */
    public Object getJMSConnection(String qmgrName) {
        if (qmgrName == null) {
            return currentJmsConnection;
        }
        return jmsConnections.get(qmgrName);
    }

    /**
     * Sets (or, with a null connection, removes) the JMS connection of the queue manager; a null
     * name sets the current connection.
     */
    public void setJMSConnection(String qmgrName, Object conn) throws Exception {
        if (qmgrName == null) {
            currentJmsConnection = conn;
        } else if (conn == null) {
            jmsConnections.remove(qmgrName);
        } else {
            jmsConnections.put(qmgrName, conn);
        }
    }

    public java.util.concurrent.ConcurrentHashMap<Object, Object> getProgramContextObjects() {
        return programContextObjects;
    }

    /**
     * Where the runtime writes a data dump (SYSUDUMP) of this transaction.
     */
    public void setDumpfileLoc(String dumpfileLoc) {
        this.dumpfileLoc = dumpfileLoc;
    }

    public String getDumpfileLoc() {
        return dumpfileLoc;
    }

    public void setDataDumpState(boolean onOrOff) {
        this.dataDumpState = onOrOff;
    }

    public boolean getDataDumpState() {
        return dataDumpState;
    }

    /**
     * The runtime context of the first program of the transaction.
     */
    public void setInitialContext(com.welbenex.ecs.exec.Context context) {
        this.initialContext = context;
    }

    public com.welbenex.ecs.exec.Context getInitialContext() {
        return initialContext;
    }
}
