/*
 * Declares the per-transaction context that programs and services run against. It hands out one
 * typed service object per area by log name and stores named parameters, objects and streams. It
 * drives the transaction lifecycle (prepare, commit, rollback, abort, end, abend) and sends data
 * to dump and trace facilities. It gives access to byte-array control areas, the communication
 * area and channel, and the principal BridgeFacility. It also exposes shared in-memory structures
 * (scheduler, started-transaction maps, queues) and hooks for SQL, JNDI, user transactions, EJB
 * and HTTP sessions. Extending TransactionConstants makes those constants usable without
 * qualification by implementers.
 */
package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.services.StartedTaskInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.naming.Context;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

public interface TransactionEnvironment extends TransactionConstants {
	
	public Environment getEnvironment();
	
	/**
	 * Every obtainService* method takes a log name and returns the service for one area, typed so
	 * callers need no cast.
	 */
	public AcquireTerminal obtainServiceAcquireTerminal(String logName);
	
	public Activity obtainServiceActivity(String logName);
	
	public AutoInstallModel obtainServiceAutoInstallModel(String logName);
	
	public BasicMappingSupport obtainServiceBasicMappingSupport(String logName);
	
	public Bts obtainServiceBts(String logName);
	
	public BtsEvent obtainServiceBtsEvent(String logName);
	
	public BuiltInFunction obtainServiceBuiltInFunction(String logName);
	
	public CfdtPool obtainServiceCfdtPool(String logName);
	
	public Connection obtainServiceConnection(String logName);
	
	public Container obtainServiceContainer(String logName);
	
	public Counter obtainServiceCounter(String logName);
	
	public Creation obtainServiceCreation(String logName);

	public DatabaseManagement obtainServiceDatabaseManagement(String logName);

	public DateTime obtainServiceDateTime(String logName);
	
	public DistributedProcessing obtainServiceDistributedProcessing(String logName);
	
	public DocTemplate obtainServiceDocTemplate(String logName);
	
	public Document obtainServiceDocument(String logName);
	
	public DsName obtainServiceDsName(String logName);
	
	public DumpControl obtainServiceDumpControl(String logName);
	
	public DumpManagement obtainServiceDumpManagement(String logName);
	
	public Dli obtainServiceDLI(String logName);
	
	public Ejb obtainServiceEjb(String logName);
	
	public Exci obtainServiceExci(String logName);
	
	public ExecuteInterfaceProgram obtainServiceExecuteInterfaceProgram(String logName);
	
	public Exit obtainServiceExit(String logName);
	
	public Fepi obtainServiceFepi(String logName);
	
	public File obtainServiceFile(String logName);
	
	public FileControl obtainServiceFileControl(String logName);
	
	public Gds obtainServiceGds(String logName);

	public InquireReqId obtainServiceInquireReqId(String logName);

	public IntervalControl obtainServiceIntervalControl(String logName);

	public Irc obtainServiceIrc(String logName);

	public Journal obtainServiceJournal(String logName);
	
	public JournalManagement obtainServiceJournalManagement(String logName);
	
	public JournalModel obtainServiceJournalModel(String logName);
	
	public Mail obtainServiceMail(String logName);
	
	public MessageQueue obtainServiceMessageQueue(String logName);
	
	public ModeName obtainServiceModeName(String logName);
	
	public Operator obtainServiceOperator(String logName);
	
	public BatchDataInterchange obtainServiceBatchDataInterchange(String logName);

	public Partner obtainServicePartner(String logName);
	
	public Profile obtainServiceProfile(String logName);
	
	public Program obtainServiceProgram(String logName);
	
	public ProgramControl obtainServiceProgramControl(String logName);
	
	public Recovery obtainServiceRecovery(String logName);
	
	public RequestModel obtainServiceRequestModel(String logName);
	
	public ResetTime obtainServiceResetTime(String logName);
	
	public Security obtainServiceSecurity(String logName);
	
	public Shutdown obtainServiceShutdown(String logName);
	
	public Spool obtainServiceSpool(String logName);
	
	public Statistics obtainServiceStatistics(String logName);
	
	public StorageControl obtainServiceStorageControl(String logName);
	
	public SystemManagement obtainServiceSystemManagement(String logName);
	
	public TaskControl obtainServiceTaskControl(String logName);

	public TaskManagement obtainServiceTaskManagement(String logName);

	public TcpIp obtainServiceTcpIp(String logName);

	public TcpIpService obtainServiceTcpIpService(String logName);
	
	public TDQueueManagement obtainServiceTDQueueManagement(String logName);
	
	public TemporaryStorageControl obtainServiceTemporaryStorageControl(String logName);
	
	public Terminal obtainServiceTerminal(String logName);
	
	public TraceControl obtainServiceTraceControl(String logName);
	
	public TraceManagement obtainServiceTraceManagement(String logName);
	
	public Transaction obtainServiceTransaction(String logName);
	
	public TransientDataControl obtainServiceTransientDataControl(String logName);
	
	public TSManagement obtainServiceTSManagement(String logName);
	
	public Uow obtainServiceUow(String logName);
	
	public Volume obtainServiceVolume(String logName);
	
	public Vtam obtainServiceVtam(String logName);
	
	public Web obtainServiceWeb(String logName);
	
	public WriteMessage obtainServiceWriteMessage(String logName);

	/**
	 * Untyped counterpart of the obtainService* methods, returning the common supertype that
	 * BridgeFacility also extends.
	 */
	public TransactionService obtainService(String logName);
	
	/**
	 * Services such as DefaultBridgeFacility receive this environment through initialize.
	 * DefaultBridgeFacility, for example, builds its JAAS security object from it.
	 */
	public Enumeration<TransactionService> getActiveTransactionServices();

	/**
	 * The Hashtable is a standard JNDI environment, passed through to the naming context that is
	 * returned.
	 */
	abstract public Context getNamingContext(Hashtable<?,?> env);

	/**
	 * String parameters are kept apart from the Object values of getObject and setObject, which
	 * use the same kind of name.
	 */
	public String getParameter(String name);
	
	public void setParameter(String name, String value);
	
	public String getAllEnvironmentKeyValuePairs();

	public Object getObject(String name);
	
	public void setObject(String name, Object value);
	
	/**
	 * Streams, closing and whole-input reads are all addressed by name, and each can fail with
	 * IOException.
	 */
	public OutputStream getOutputStream(String name) throws IOException;
	
	public InputStream getInputStream(String name) throws IOException;
	
	public void close(String name) throws IOException;
	
	public byte[] getInputBytes(String name) throws IOException;
	
	public Calendar getTaskStartTime();

	public String getTransactionId();
	
	public void setTransactionId(String transactionId);

	/**
	 * The facility returned here holds the next transaction id, comm area, channel and transfer
	 * program for this task.
	 */
	public BridgeFacility getPrincipalFacility();
	
	/**
	 * Unlike getObject, the key may be any object rather than a name.
	 */
	public Object getInstanceData(Object key);
	

	public void setInstanceData(Object key, Object value);		

	/**
	 * Classes are added and removed by their Class object, so the same class passed twice names
	 * the same entry.
	 */
	public void addInitializationClass(Class<?> clazz);		

	public void removeInitializationClass(Class<?> clazz);		

	/**
	 * TransactionException is unchecked, since DefaultBridgeFacility throws it from methods
	 * without a throws clause. The throws clauses here therefore do not force callers to catch it.
	 */
	public void prepare() throws TransactionException;

	public void abort() throws TransactionException;

	public void commit() throws TransactionException;

	public void rollback() throws TransactionException;

	public void dump(TransactionTags tags, Object[] data) throws TransactionException;
	
	/**
	 * Unlike the other dump overloads, this one declares no exception.
	 */
	public void dump();
	
	/*
	 * 
	 * Dump Data to external Dump Facility
	 * 
	 */
	
	public void dump(Object data) throws TransactionException;

	public void dump(Throwable throwable) throws TransactionException;
	
	public void dump(String classifier, Object data) throws TransactionException;
	
	public void dump(String classifier, Throwable throwable) throws TransactionException;
	
	/*
	 * 
	 * Trace Data to external Tracing Facility
	 * 
	 */

	public void trace(int traceDetail, String classifier, String module, boolean markStartTrace) throws TransactionException;
	
	public void trace(Object data) throws TransactionException;
	
	/**
	 * traceEntry and traceExit take the same class name, tag and marker arguments, so a section
	 * can be bracketed with matching values.
	 */
	public void traceEntry(String className, TransactionTags tag, Object[] marker) throws TransactionException;

	public void traceExit(String className, TransactionTags tag, Object[] marker) throws TransactionException;
	
	/**
	 * The only trace variant with no throws clause.
	 */
	public void trace(String classifier, Throwable throwable);
	
	/*
	 * 
	 * Abnormal termination
	 * 
	 */
	
	abstract public void abend(Throwable throwable, boolean traceTransaction, String classifier);
	
	/**
	 * The no-argument form gives no throwable, trace choice or classifier, unlike the full abend
	 * above.
	 */
	abstract public void abend();


	/*
	 * Final Routines for Completing Transaction.
	 * 
	 */
	
	abstract public void end();

	public int getTransactionNumber();

	/**
	 * Looks up a queue by name. getAppTransactionQueues exposes the named table of queues
	 * directly.
	 */
	public TransactionQueue obtainTransactionQueue(String queueName);
	
	public boolean exists(String qualifiedName);
	
	/**
	 * The three-argument form adds a resource name to the connection and operation.
	 */
	public ProtocolHandler getProtocolHandler(String connectionName, String operation);
	
	public ProtocolHandler getProtocolHandler(String connectionName, String operation, String resourceName);
	
	public boolean isTraceSystem();
	
	public boolean isTraceSystemOnly();
	
	public boolean isTraceUser();
	
	public boolean isTraceMaster();
	
	/**
	 * The int selects which of the flags queried above is switched on or off.
	 */
	public void setTrace(int traceType, boolean enabled);

	public String[] getDefaultProtocols();

	/**
	 * getSqlConnection looks a connection up by JNDI name. Both setSqlConnection forms take a raw
	 * connection object, with or without a name, and return it as a java.sql.Connection.
	 */
	abstract public java.sql.Connection getSqlConnection(String jndiName) throws SQLException;

	public java.sql.Connection setSqlConnection(Object connectionObject);
	
	public java.sql.Connection setSqlConnection(String connectionName, Object connectionObject);
	
	/**
	 * IllegalAccessError is an Error, so this throws clause does not oblige callers to handle it.
	 */
	public UserTransaction getUserTransaction() throws IllegalAccessError;

	/*
	 * 
	 * Manipulation of the program level
	 * 
	 */

	public void modifyProgramLevel(int programDelta, String programName);

	/**
	 * The level changes by the signed delta given to modifyProgramLevel, together with the program
	 * name it records.
	 */
	public int getProgramLevel();
	
	public String getCurrentProgramName();
	
	/**
	 * The boolean result reports the outcome of the assignment.
	 */
	public boolean assign(String attribute, Object value);
	
	/*
	 * 
	 * Assign initial parameters.  This is just a String that can be parsed in
	 * 		any fashion by the implementing routines
	 * 
	 */
	public void setInitialParameters(String parameters);
	
	public byte[] getACEE();
		
	/* 
	 * 
	 * Access to the COMMAREA and related control areas.
	 * 
	 */
	public byte[] getCOMMAREA();
	
	/**
	 * These control areas are exposed as raw byte arrays. Only the EIB can also be set, either as
	 * bytes or as an object.
	 */
	public byte[] getCSA();

	public byte[] getCWA();

	public void setEIB(byte[] eib);

	public byte[] getEIB();
	
	public void setEIBObject(Object eib);
	
	public Object getEIBObject();
	
	public byte[] getTCTUA();

	public byte[] getTWA();

	/**
	 * The CommArea object form sits beside the byte form returned by getCOMMAREA.
	 */
	public void setCommArea(CommArea commArea);
	
	public CommArea getCommArea();
	
	/*
	 * 
	 * Channel Processing
	 */
	
	public CommChannel getChannel(String applicationName, boolean registerAsProgram);
	
	/**
	 * Pairs with getChannel, which can also register the channel under a program when its flag is
	 * true.
	 */
	public void setChannel(CommChannel channel);
	
	public void abendProgram(String abendCode);
	
	public String getBaseSysidName(String sysid, String system, String user);

	public String getSysId(String destinationId);

	public String getTerminalId();
	
	public int getCursorPosition();
	
	public char getAID();
	
	/**
	 * The value is set as an int but read back as bytes.
	 */
	public void setFcn(int fcn);

	public byte[] getFcn();

	/*
	 * 
	 * EJB Invocation parameters
	 * 
	 */
	
	public void setSessionContext(Object context);
	
	/**
	 * Typed as Object, so this interface needs no EJB types. The EJB object below follows the same
	 * pattern.
	 */
	public Object getSessionContext();
	
	public void setEJBObject(Object ejb);
	
	public Object getEJBObject();
	
	/**
	 * Unlike the EJB hooks, this uses the servlet HttpSession type directly.
	 */
	public void setHttpSession(HttpSession httpSession);
	
	public HttpSession getHttpSession();
	
	public void cleanse();
	
	/*
	 * 
	 * Memory-Resident Structures.
	 * 
	 */
	
	public ScheduledExecutorService getThreadScheduler();
	
	/**
	 * Started transactions appear twice: as threads in a Map and as StartedTaskInfo in a
	 * Hashtable, each keyed by string.
	 */
	public Map<String,Thread> getStartedTransactions();
	
	public Hashtable<String,TransactionQueue> getAppTransactionQueues();
	
	public Hashtable<String,StartedTaskInfo> getAppStartedTransactions();
	
	/**
	 * The resource queues are untyped Objects, unlike the typed transaction queues above.
	 */
	public Hashtable<String,Object> getAppResourceQueues();
	
	/**
	 * Returned as a List of Objects, leaving the element type to the code that fills it.
	 */
	public List<Object> getVirtualStoragePtrList();

}
