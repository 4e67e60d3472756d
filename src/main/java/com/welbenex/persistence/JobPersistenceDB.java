/*
 * Abstract base for the job-queue persistence layer, covering connection setup, vendor selection
 * and table naming for every store the job scheduler uses. The static getConnection opens a
 * connection through a JNDI DataSource when dcb.db.jndi is set, and otherwise through
 * DriverManager. For SQLite the URL is built from the EBP home directory. getInstance matches the
 * configured driver class name against a fixed set of vendor keys and returns one shared subclass
 * instance. That subclass supplies the SQL behind every abstract method and builds its table names
 * from fixed base names plus a sanitized suffix taken from dcb.db.table.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.ConsoleMessageDTO;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.persistence.dto.EBPNodeDTO;
import com.welbenex.persistence.dto.GDGPropsDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.JobPropertyDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;
import com.welbenex.persistence.dto.TapeDatasetDTO;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * handles all persistence functions related to the save and restore of jobs queued for execution
 */
public abstract class JobPersistenceDB {

	/**
	 * Read once when the class initializes. loadDriver uses this value, while getConnection and
	 * getInstance read the same property again on each call.
	 */
	protected static final String driver = Utils.getProperty("dcb.db.driver");


	/**
	 * Both flags start false, and no code in this class changes them, so only subclasses or
	 * package code can set them.
	 */
	protected boolean hasCheckedForReadOnly=false;
	protected boolean isDatabaseReadOnly= false;
	/**
	 * With these constants a SQLite URL takes the form jdbc:sqlite:<absolute EBP
	 * home><separator>ebp_sqlite.db.
	 */
	public static final String SQLite_DRIVER_JDBC = "org.sqlite.JDBC";
    public static final String SQLITE_JDBC_NAME = "jdbc:sqlite:";
    public static final String SQLITE_DB_NAME = "ebp_sqlite.db";



    /**
     * Returns a new Connection that the caller owns and must close. The JNDI path is tried first.
     * Only when the JNDI name is null or empty is the driver class loaded and DriverManager used.
     */
    public static Connection getConnection() throws SQLException {
		final String url = Utils.getProperty("dcb.db.url");
		final String user = Utils.getProperty("dcb.db.user");
		final String pass = Utils.getProperty("dcb.db.pass");
		final String driver = Utils.getProperty("dcb.db.driver");
		final String jndi = Utils.getProperty("dcb.db.jndi");

		if(!Objects.isNull(jndi) && !"".equals(jndi)) {
			try {
				Context initContext  = new InitialContext();
				// The JNDI name is resolved relative to the java:/comp/env context, so dcb.db.jndi
				// should hold a name such as jdbc/x, not a full java: URL.
				Context envContext  = (Context)initContext.lookup("java:/comp/env");
				DataSource ds = (DataSource)envContext.lookup(jndi);
				return ds.getConnection();
			} catch (NamingException e) {
				// NamingException is not an SQLException, so it is wrapped here to keep the
				// method's single checked exception type. The naming explanation becomes the
				// message.
				throw new SQLException(e.getExplanation(), e);
			}
		} else {
			// Can throw an unchecked RuntimeException if the class named by the static driver
			// field cannot be found.
			loadDriver();
			// This check is case-sensitive and needs the full class name. When it matches,
			// dcb.db.url, user and pass are ignored and the file under the EBP home is used.
			if(driver != null && driver.contains("org.sqlite.JDBC")) {
				return DriverManager.getConnection(getSqlitePath());
			} else {
				return DriverManager.getConnection(url, user, pass);
			}
		}
	}

	/**
	 * Class.forName loads the driver class so that it can register itself with DriverManager. When
	 * the static driver is null this step is skipped and nothing is loaded.
	 */
	private static void loadDriver() {
		if (Objects.nonNull(driver)) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("No suitable driver found.", e);
			}
		}
	}

	/**
	 * Example: if EBP.getHome() returns /opt/ebp and that directory exists, the result on a Unix
	 * system is jdbc:sqlite:/opt/ebp/ebp_sqlite.db.
	 */
	public static String  getSqlitePath()  {
		String homePathString = EBP.getHome();
		File ebpHomePath = new File(homePathString);

		// A path that exists but is a regular file fails this check just like a missing path does.
		if(ebpHomePath.exists() && ebpHomePath.isDirectory())
			return (SQLITE_JDBC_NAME + ebpHomePath.getAbsolutePath() + File.separator + SQLITE_DB_NAME);

		// The problem is logged before the throw, so it reaches the EBP log even if the caller
		// swallows the exception.
		EBP.log(true, "HCI001E", new Object[] { "Could not find the EBP home directory. Got " + homePathString });
		throw new IllegalArgumentException("Could not find the EBP home directory. Got " + homePathString);
	}



	/**
	 * Never returns null, because a missing property becomes an empty string. The regex keeps only
	 * word characters (letters, digits and underscore). Example: "_prod-2 " becomes "_prod2".
	 */
	private String getTableExt() {
		String ext = Objects.toString(Utils.getProperty("dcb.db.table"), "");
		ext = ext.replaceAll("[^\\d\\w_]", "");

		return ext;
	}

	/**
	 * Implemented per vendor. The hasCheckedForTables and doesTableExist helpers here are
	 * protected for that work.
	 */
	public abstract void checkAndUpdateDatabase();

	/**
	 * Set in each instance's field initializer. The shared instances in driverMap are built during
	 * static initialization, so their suffix is fixed at class-load time. Example:
	 * dcb.db.table=prod gives jobclassprod.
	 */
	protected final String tableExt = getTableExt();

	protected boolean hasCheckedForTables=false;


	/**
	 * Looks for a table in the connection's current schema across all catalogs. The name is a JDBC
	 * metadata pattern, so % and _ act as wildcards. Matching follows the case in which the
	 * database stores identifiers. Returns true if at least one row comes back.
	 */
	protected boolean doesTableExist(Connection connection, String actualTableName) throws SQLException {
		try (ResultSet resultSet = connection.getMetaData().getTables(null, connection.getSchema(), actualTableName, null)) {
			return resultSet.next();
		}
	}

	/**
	 * Uses the same metadata lookup restricted to the SEQUENCE type. The result is therefore false
	 * unless the driver reports sequences through getTables with that type name.
	 */
	protected boolean doesSequenceExist(Connection connection, String actualSequenceName) throws SQLException {
		try (ResultSet resultSet = connection.getMetaData().getTables(null, connection.getSchema(), actualSequenceName, new String[]{"SEQUENCE"})
		) {
			return resultSet.next();
		}

	}

	/**
	 * Base names only. The getters below append tableExt, and all SQL should use the getters so
	 * that every table shares one suffix.
	 */
	protected final String  JOB_CLASS_TABLE = "jobclass";
	protected final String	JOB_UNIQUE_ID_TABLE = "jobuniqueid";
	protected final String  JOB_INIT_TABLE = "jobinitiator";
	protected final String  JOB_INPUT_TABLE = "jobinput";
	protected final String  JOB_OUTPUT_TABLE = "joboutput";
	protected final String  JOB_PROPERTIES_TABLE = "jobproperties";
	protected final String  JOB_STEPASSIGN_TABLE = "jobstepassign";
	protected final String	GDG_PROPS_TABLE = "gdgprops";
	protected final String	JOB_SCC_TABLE = "jobstepconditionscheck";
	protected final String	JOB_QUEUE_TABLE = "jobqueue";
	protected final String	JOB_DTRSETP_TABLE = "dtrsetp";
	/**
	 * Unlike the other base names, this one is upper case. On databases that fold or compare
	 * identifier case, the resulting table name keeps that case.
	 */
	protected final String  JOB_DCBDB_TABLE = "DCBDB";
	protected final String	PROPERTY_CHANGE_LOG_TABLE = "propertychangelog";
	/**
	 * The name of a sequence, not a table. It gets the same suffix through getJobIDSequence.
	 */
	protected final String	JOB_ID_SEQUENCE = "jobid_seq";
	protected final String	OPERATOR_MESSAGE_TABLE = "operatormessage";
	protected final String CONSOLE_LOG_MESSAGE_TABLE = "consolelogmessage";
	protected final String	EBP_PLEX_ACTION_TABLE = "ebpplexaction";
	protected final String	EBP_PLEX_CONFIG_TABLE = "ebpplexconf";
	protected final String	EBP_NODE_TABLE = "ebpnode";
	protected final String	EBP_DATA_LOCKING_TABLE = "ebpdatalocking";
	protected final String	JOB_DD_HISTORY_TABLE = "jobddhistory";
	protected final String TAPE_DATASETS_TABLE = "tapedatasets";


	/**
	 * Each getter joins the base name and tableExt and then trims. Example: getJobQueueTable with
	 * suffix _t1 returns jobqueue_t1.
	 */
	protected String getJobClassTable() { return (JOB_CLASS_TABLE + tableExt).trim(); }

	protected String getTapeDatasetsTable() { return (TAPE_DATASETS_TABLE + tableExt).trim(); }

	protected String getJobDDHistoryTable() { return (JOB_DD_HISTORY_TABLE + tableExt).trim(); }

	protected String getJobPropertiesTable() { return (JOB_PROPERTIES_TABLE + tableExt).trim(); }

	protected String getEBPNodeTable() { return (EBP_NODE_TABLE + tableExt).trim(); }

	protected String getEBPPlexConfigActionTable() { return (EBP_PLEX_CONFIG_TABLE + tableExt).trim(); }

	protected String getJobSCCTable() { return (JOB_SCC_TABLE + tableExt).trim(); }

	protected String getJobUniqueIdTable() { return (JOB_UNIQUE_ID_TABLE + tableExt).trim(); }

	protected String getJobInitTable() { return (JOB_INIT_TABLE + tableExt).trim(); }

	protected String getJobInputTable() { return (JOB_INPUT_TABLE + tableExt).trim(); }

	protected String getJobOutputTable() { return (JOB_OUTPUT_TABLE + tableExt).trim(); }

	protected String getJobStepAssignTable() { return (JOB_STEPASSIGN_TABLE + tableExt).trim(); }

	protected String getGDGPropsTable() { return (GDG_PROPS_TABLE + tableExt).trim(); }

	protected String getJobQueueTable() { return (JOB_QUEUE_TABLE + tableExt).trim(); }

	protected String getDTRSETPTable() { return (JOB_DTRSETP_TABLE + tableExt).trim(); }

	protected String getDCBDBTable() { return (JOB_DCBDB_TABLE + tableExt).trim(); }

	protected String getEBPDataLockingTable() { return (EBP_DATA_LOCKING_TABLE + tableExt).trim(); }

	protected String getPropertyChangeLogTable() { return (PROPERTY_CHANGE_LOG_TABLE + tableExt).trim(); }

	protected String getOperatorMessageTable() { return (OPERATOR_MESSAGE_TABLE + tableExt).trim(); }

	protected String getEBPPlexActionTable() { return (EBP_PLEX_ACTION_TABLE + tableExt).trim(); }

	protected String getJobIDSequence() {return (JOB_ID_SEQUENCE + tableExt).trim();	}

	protected String getConsoleLogMessagesTable() {return (CONSOLE_LOG_MESSAGE_TABLE + tableExt).trim();}

	/**
	 * Returns null for a null date. Otherwise it returns a Timestamp for the same instant in epoch
	 * milliseconds, passing the value through a default-zone Calendar first.
	 */
	protected Timestamp getTimeStamp(Date date) {

		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return new Timestamp(calendar.getTimeInMillis());
	}



	/**
	 * These keys are matched as substrings of the lowercased driver class name, so
	 * org.postgresql.Driver selects the postgresql entry.
	 */
	private static final String MS_SQL_DRIVER = "microsoft";
	private static final String POSTGRES_DRIVER = "postgresql";
	private static final String ORACLE_DRIVER = "oracle";

	private static final String DB2_DRIVER = "db2";
	private static final String SQLite_DRIVER = "sqlite";



	/**
	 * Holds one shared instance per vendor. The subclass constructors run while this class
	 * initializes. After the static block the map is unmodifiable, so a put throws
	 * UnsupportedOperationException.
	 */
	protected static Map<String, JobPersistenceDB> driverMap;

	static {
		driverMap = new HashMap<>();
		Map<String, JobPersistenceDB> aMap = new HashMap<>();
		aMap.put(POSTGRES_DRIVER, new JobPersistenceDBPostgres());
		aMap.put(ORACLE_DRIVER, new JobPersistenceDBOracle());
		aMap.put(MS_SQL_DRIVER, new JobPersistenceDBSQLServer());
		aMap.put(DB2_DRIVER, new JobPersistenceDBIBMDB2());
		aMap.put(SQLite_DRIVER,new JobPersistenceDBSQLite());
		driverMap = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Returns null when no driver is configured. It also returns null when dcb.db.jndi is absent
	 * and either the user or the password is absent. In this method an empty JNDI string counts as
	 * present. The returned instance is shared, so any state it keeps, such as the check flags, is
	 * shared across callers.
	 */
	public static JobPersistenceDB getInstance() {
		final String driver = Utils.getProperty("dcb.db.driver");
		final String user = Utils.getProperty("dcb.db.user");
		final String pass = Utils.getProperty("dcb.db.pass");
		final String jndi = Utils.getProperty("dcb.db.jndi");
		if (driver == null) {
			return null;
		}
		if (jndi == null && (user == null || pass == null)) {
			return null;
		}

		// scans through the map of drivers to find anything it can work with
		Optional<JobPersistenceDB> databasePersistence = driverMap.keySet().stream().filter(key -> driver.toLowerCase().contains(key)).map(driverMap::get).findAny();
		if (databasePersistence.isPresent()) {
			return databasePersistence.get();
		}
		// No vendor key matched, for example for a driver class name that contains none of the
		// five keys.
		return null;
	}

	/**
	 * Everything from here on is vendor SQL supplied by the subclass that getInstance picks.
	 * Methods declared with throws SQLException pass database failures on to the caller.
	 */
	public abstract long insertJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
	public abstract void updateJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
	public abstract long insertJobInitiator(JobInitiatorDTO jobInitiator) throws SQLException;
	public abstract void updateJobInitiator(JobInitiatorDTO jobInitiator) throws SQLException;
	public abstract List<JobClassPersistenceDTO> getAllClasses() throws SQLException;
	public abstract List<JobInitiatorDTO> getAllInitiators() throws SQLException;
	public abstract List<JobClassPersistenceDTO> restoreClasses() throws SQLException;
	public abstract List<JobInitiatorDTO> restoreInitiators() throws SQLException;
	public abstract List<StepConditionCheckDTO> restoreStepConditionChecks() throws SQLException;
	public abstract long insertJobInput(JobInputDTO jobInput) throws SQLException;
	public abstract long insertJobOutput(JobOutputDTO jobOutput) throws SQLException;
	public abstract void insertStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException;
	public abstract void insertQueueCards(List<QueueCardDTO> queueCards) throws SQLException;
	public abstract void insertStepConditionChecks(List<StepConditionCheckDTO> stepConditionChecks) throws SQLException;
	public abstract void updateJobInput(JobInputDTO jobInput) throws SQLException;
	public abstract void updateJobOutput(JobOutputDTO jobOutput) throws SQLException;
	public abstract long insertPropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException;
	public abstract void updatePropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException;
	public abstract long insertOperatorMessage(OperatorMessageDTO operatorMessage)throws SQLException;
	public abstract void updateOperatorMessage(OperatorMessageDTO operatorMessage)throws SQLException;
	public abstract OperatorMessageDTO getOperatorMessage(Integer operatorMessageId)throws SQLException;
	public abstract List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException;

	/**
	 * These restore methods return the persisted rows for all jobs. The overloads further down
	 * that take a jobId narrow the step assigns and queue cards to a single job.
	 */
	public abstract List<JobInputDTO> restoreJobInputs() throws SQLException;
	public abstract void updateJobInputNodeIds() throws SQLException;
	public abstract void updateJobInputNodeIds(String oldNodeId, String newNodeId) throws SQLException;
	public abstract List<JobOutputDTO> restoreJobOutputs() throws SQLException;
	public abstract List<StepAssignDTO> restoreStepAssigns() throws SQLException;
	public abstract List<QueueCardDTO> restoreQueueCards() throws SQLException;
	public abstract Map<String, String> restoreDTSETP() throws SQLException;

	/**
	 * The DTRSETP methods declare no checked exception, so any SQLException must be caught or
	 * wrapped inside the implementation.
	 */
	public abstract void storeDTRSETP(final Map<String, String> values);

	public abstract void storeDTRSETP(final String key, final String value);

	public abstract void updateDTRSETP(final String key, final String value);

	public abstract void deleteDTRSETP();

	public abstract String findDTRSETP(final String key);

	public abstract void deleteJobInput(long jobInputId) throws SQLException;
	public abstract void deleteJobOutput(long jobOutputId) throws SQLException;
	public abstract void deleteJobClass(long jobClassId) throws SQLException;
	public abstract void deleteJobInit(long jobClassId) throws SQLException;
	/**
	 * Unlike the other delete methods, this one declares no SQLException, so failures cannot reach
	 * the caller as a checked exception.
	 */
	public abstract void deleteStepAssigns(List<StepAssignDTO> stepAssigns);
	public abstract List<JobInputDTO> findJobInputsForCompletedTimestamp(long timeStamp) throws SQLException;
	public abstract List<JobInputDTO> filterJobInputs(JobListFilter filters) throws SQLException;
	public abstract Long countJobInputs(JobListFilter filters) throws SQLException;
	public abstract List<StepAssignDTO> restoreStepAssigns(long jobId) throws SQLException;
	public abstract List<QueueCardDTO> restoreQueueCards(long jobId) throws SQLException;
	/**
	 * offset, limit, sortByColumn and sortOrder are passed straight to the vendor implementation,
	 * which decides how they become SQL.
	 */
	public abstract List<GDGDataDTO> selectRootGDGdcbData(String rootGdgName, int offset, int limit, String sortByColumn, String sortOrder);
	public abstract int countRootGDGdcbData(String rootGdgName);
	public abstract List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId(Integer jobId);
	public abstract String getPaginationFilter();
	public abstract void storeJobDDHistoryEntries(List<JobDDHistoryDTO> jobDDHistoryDTO);
	public abstract void deleteJobDDHistory(Integer jobId);
	public abstract List<GDGDataDTO> getGenerationGDGdcbData(String rootGdgName);

	public abstract List<JobOutputDTO> filterJobOutputByJobQueueFilter(String filter, String sort, String status, boolean isDesc, boolean isNeedsArchive) throws SQLException;
	public abstract List<JobOutputDTO> filterJobOutputByJobIdList(List<Integer> jobIdList);
	public abstract List<JobInputDTO> filterJobInputByJobIdList(List<Integer> jobIdList);

	/**
	 * The job unique-id methods declare no checked exceptions. Any database failure must surface
	 * as an unchecked exception or through the return value chosen by the implementation.
	 */
	public abstract long insertJobUniqueId(List<Integer> ids);
	public abstract long updateJobUniqueId(Integer id, String jobName, Boolean inUse, String status, Long jobId);

	public abstract List<JobUniqueIdDTO> restoreJobUniqueIds();
	public abstract JobUniqueIdDTO acquireJobUniqueId();
	public abstract JobUniqueIdDTO getJobUniqueId(int id);
	public abstract Integer acquireJobUniqueIdFromSequence();
	public abstract long countJobUniqueIds();

	/**
	 * The plex action, console message, node and resource lock methods below also declare no
	 * checked exceptions, so callers get no compile-time signal of SQL failures.
	 */
	public abstract List<EBPPlexActionDTO> getEbpPlexActions();
	public abstract void insertEbpPlexAction(EBPPlexActionDTO dto);
	public abstract boolean doesEBPPlexActionExist(String plexAction, String ddsn);
	public abstract void deleteEBPPlexAction(long id);

	public abstract void insertMessage(String message);
	public abstract List<ConsoleMessageDTO> getConsoleMessagesBetweenDates(LocalDate startDate, LocalDate endDate);
	public abstract List<ConsoleMessageDTO> searchConsoleMessages(LocalDate startDate, LocalDate endDate, String subString, String messagePosition, Integer page, Integer size);
	public abstract Long countConsoleMessages(LocalDate startDate, LocalDate endDate, String messagePosition, String levelPosition);

	public abstract void createEbpNode(String id, String name, Date timeStamp, String address);
	public abstract boolean doesNodeExist(String nodeId);
	public abstract EBPNodeDTO getNodeByNodeId(String nodeId);
	public abstract void updateEbpNode(String id, String name, String address, Date timeStamp);
	public abstract void changeEbpNodeId(String oldId, String newId);
	public abstract void setNodesToInactive();
	public abstract List<EBPNodeDTO> getNodes();

	public abstract void insertResourceLock(ResourceLockDTO ddDetail);
	public abstract List<ResourceLockDTO> getAllResourcesByJob(int jobId);
	public abstract List<ResourceLockDTO> getAllResources();
	public abstract ResourceLockDTO getResourceByDDSN( String ddsn);
	public abstract void releaseResources(int jobId, String ddsn);
	public abstract void releaseResources(int jobId);
	public abstract void releaseEBPNodeResources(String nodeId);
	public abstract void releaseResources(String nodeId);

	public abstract void insertEBPPlexConfigAction(EBPPlexConfigActionDTO ebpPlexConfigActionDTO);
	public abstract void deleteEBPPlexConfigAction(long id);
	public abstract List<EBPPlexConfigActionDTO> getAllEBPPlexConfigActions();

	/**
	 * The catalog methods take a CatalogListFilter, and getAllDCBUnpaginatedCount counts rows
	 * matching the filter.
	 */
	public abstract List<DCBDBPersistenceDTO> loadAllDCB(CatalogListFilter dcbFilter);
	public abstract void renameDCB(String dcbEntryName, String updatedDCBName, Boolean overwrite);
	public abstract void  deleteDCB(String name, Boolean deleteAllGenerations);
	public abstract int getAllDCBUnpaginatedCount(CatalogListFilter filter);

	public abstract List<JobPropertyDTO> getJobPropertiesByJobInputId(long jobInputId);
	public abstract Map<Long, List<JobPropertyDTO>> getAllJobProperties();
	public abstract void insertJobProperties(List<JobPropertyDTO> insertJobPropertiesList);

	/**
	 * Only some GDG property methods declare SQLException: insert, update and getAll do, while the
	 * get and delete by name do not.
	 */
	public abstract long insertGDGProps(GDGPropsDTO gdgPropsDTO) throws SQLException;
	public abstract GDGPropsDTO getGDGProps(String name);
	public abstract List<GDGPropsDTO> getAllGDGProps() throws SQLException;
	public abstract void updateGDGProps(GDGPropsDTO gdgPropsDTO) throws SQLException;
	public abstract void deleteGDGProps(String name);

	public abstract List<TapeDatasetDTO> getAllDatasets();
	public abstract TapeDatasetDTO getDatasetByName(String dsname);
	public abstract void insertDataset(TapeDatasetDTO dataset);
	public abstract void deleteDataset(String name);


	// Decommissioning Partitioned EBP - methods and related SQL queries
	public abstract List<JobInitiatorDTO> getInitiatorsByNodeId(String ebpNodeId);
	/**
	 * Used together with getInitiatorsByNodeId to collect what belongs to one EBP node before that
	 * node's rows are removed.
	 */
	public abstract List<JobClassPersistenceDTO> getClassesByNodeId(String ebpNodeId);

	/**
	 * Takes the ids of the initiators to remove in one call. None of these decommissioning methods
	 * declare a checked exception.
	 */
	public abstract void deleteJobInitsBatch(List<Long> idsToDecommission);

	public abstract void deleteNodeByNodeId(String ebpNodeId);

	/**
	 * Narrows the restored step condition checks to those tied to a single job output id, unlike
	 * restoreStepConditionChecks, which returns all of them.
	 */
	public abstract List<StepConditionCheckDTO> restoreStepConditionCheckByRefJobOutputId(long jobOutputId);
}
