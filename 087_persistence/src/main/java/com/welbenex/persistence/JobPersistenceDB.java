/*
 * Chooses and opens the job persistence database from dcb.db.* system properties, and declares the
 * operations each backend implements. getConnection uses a JNDI DataSource when dcb.db.jndi is
 * set. Otherwise it loads the configured driver and opens either a SQLite file under the EBP home
 * or the configured URL. getInstance maps the driver property to one of four backend instances,
 * built once in a static block, so every caller shares one instance and its state. Each instance
 * builds its table names from a cleaned dcb.db.table suffix and uses hasCheckedForTables to record
 * whether its tables were checked.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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

public abstract class JobPersistenceDB {
	
	/**
	 * These are read once, when the class is initialized, so the properties must be set before
	 * this class is first used. getInstance reads dcb.db.driver again on each call, so the two
	 * values can differ if the property changes later.
	 */
	protected static final String url = System.getProperty("dcb.db.url");
	protected static final String user = System.getProperty("dcb.db.user");
	protected static final String pass = System.getProperty("dcb.db.pass");
	protected static final String driver = System.getProperty("dcb.db.driver");
	protected static final String jndi = System.getProperty("dcb.db.jndi");
	
	protected static final String SQLite_DRIVER_JDBC = "org.sqlite.JDBC";
	
	/**
	 * Returns a new connection that the caller must close. A non-empty dcb.db.jndi takes priority
	 * over every other property, and its name is looked up under java:/comp/env. A naming failure
	 * is rethrown as SQLException and keeps its explanation.
	 */
	public static Connection getConnection() throws SQLException {

		if (!Objects.isNull(jndi) && ! "".equals(jndi)) {
			try {
				Context initContext = new InitialContext();
				Context envContext = (Context)initContext.lookup("java:/comp/env");

				DataSource ds = (DataSource)envContext.lookup(jndi);
				return ds.getConnection();
			} catch (NamingException e) {
				throw new SQLException(e.getExplanation(), e);				
			}
		}

		// With no driver property nothing is loaded, and DriverManager resolves the URL from the
		// drivers it already has.
		loadDriver();

		// A driver name containing org.sqlite.JDBC ignores url, user and pass and opens the
		// database file in the EBP home instead.
		if (driver != null && driver.contains(SQLite_DRIVER_JDBC)) {
			return DriverManager.getConnection(getSqlitePath());
		}
		else {
			return DriverManager.getConnection(url, user, pass);
		}
	}

	/**
	 * A missing driver class is wrapped in an unchecked exception, so callers of getConnection
	 * receive a RuntimeException rather than an SQLException.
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

	private static String SQLITE_JDBC_NAME = "jdbc:sqlite:";
	private static String SQLITE_DB_NAME = "ebp_sqlite.db";

	/**
	 * Builds the SQLite URL from the EBP home: on Unix a home of /opt/ebp gives
	 * jdbc:sqlite:/opt/ebp/ebp_sqlite.db. A home that does not exist or is not a directory is
	 * logged and raised as IllegalArgumentException.
	 */
	private static String getSqlitePath() {
		String homePathString = EBP.getHome();

		File ebpHomePath = new File(homePathString);

		if (ebpHomePath.exists() && ebpHomePath.isDirectory()) {
			return SQLITE_JDBC_NAME + ebpHomePath.getAbsolutePath() + File.separator + SQLITE_DB_NAME;
		}
		else {
			final String errMsg = "Could not find the EBP home directory. Got " + homePathString;
			EBP.log(true, "HCI001E", new Object[] {errMsg});
			throw new IllegalArgumentException(errMsg);
		}
	}
	
	/**
	 * Keeps only letters, digits and underscores, so a suffix of "_t-1 " becomes "_t1" and an
	 * unset property gives an empty suffix. The result is pasted directly into SQL text as part of
	 * table names.
	 */
	private String getTableExt() {
		String ext = Objects.toString(System.getProperty("dcb.db.table"),"");
		
		// Ensure table name is sane
		ext = ext.replaceAll("[^\\d\\w_]", "");
		
		return ext;
	}
	
	public abstract void checkAndUpdateDatabase();

	/**
	 * Computed once per instance during construction. Because the instances are built in this
	 * class's static block, dcb.db.table must be set before the class is initialized.
	 */
	protected final String tableExt = getTableExt();
	/**
	 * A backend sets this after a successful table check. The flag is seen by every caller of that
	 * instance, because driverMap hands out one shared instance per backend.
	 */
	protected boolean hasCheckedForTables = false;
		
	private static final String MS_SQL_DRIVER = "microsoft";
	private static final String POSTGRES_DRIVER = "postgresql";
	private static final String DB2_DRIVER = "db2";		
	private static final String SQLite_DRIVER = "sqlite";
	/**
	 * Holds one instance per backend, created when the class is initialized. Each key is matched
	 * as a substring of the lowercased driver class name.
	 */
	private static Map<String, JobPersistenceDB> driverMap = new HashMap<>();
	static {
		Map<String, JobPersistenceDB> aMap = new HashMap<>();
		aMap.put(POSTGRES_DRIVER, new JobPersistenceDBPostgres());
		aMap.put(MS_SQL_DRIVER, new JobPersistenceDBSQLServer());
		aMap.put(DB2_DRIVER, new JobPersistenceDBIBMDB2());
		aMap.put(SQLite_DRIVER, new JobPersistenceDBSQLite());
		driverMap = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Reports whether the metadata lists any table matching the name, with catalog and schema left
	 * unrestricted. The result set is closed whether or not a row is found.
	 */
	protected boolean doesTableExist(Connection connection, String actualTableName) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		try (ResultSet resultSet = meta.getTables(null, null, actualTableName, null)) {
			return resultSet.next();
		}
	}

	protected final String JOB_CLASS_TABLE = "jobclass";
	protected final String JOB_INIT_TABLE = "jobinitiator";
	protected final String JOB_INPUT_TABLE = "jobinput";
	protected final String JOB_OUTPUT_TABLE = "joboutput";
	protected final String JOB_STEPASSIGN_TABLE = "jobstepassign";
	protected final String JOB_QUEUE_TABLE = "jobqueue";
	protected final String JOB_DTRSETP_TABLE = "dtrsetp";
	protected final String JOB_DCBDB_TABLE = "DCBDB";

	/**
	 * Each getter appends the suffix to a base name: jobclass with suffix _t1 gives jobclass_t1.
	 */
	protected String getJobClassTable() {
		return (JOB_CLASS_TABLE + tableExt).trim();
	}
	
	protected String getJobInitTable() {		
		return (JOB_INIT_TABLE + tableExt).trim();
	}
	
	protected String getJobInputTable() {		
		return (JOB_INPUT_TABLE + tableExt).trim();
	}
	
	protected String getJobOutputTable() {		
		return (JOB_OUTPUT_TABLE + tableExt).trim();
	}
		
	protected String getJobStepAssignTable() {		
		return (JOB_STEPASSIGN_TABLE + tableExt).trim();
	}
	
	protected String getJobQueueTable() {		
		return (JOB_QUEUE_TABLE + tableExt).trim();
	}
		
	protected String getDTRSETPTable() {		
		return (JOB_DTRSETP_TABLE + tableExt).trim();
	}

	protected String getDCBDBTable() {
		return (JOB_DCBDB_TABLE + tableExt).trim();
	}

	/**
	 * Returns a Timestamp for the same millisecond instant as the date, or null when the date is
	 * null.
	 */
	protected Timestamp getTimeStamp(Date date) {
		if (date == null) {
			return null;
		}
		
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

		return new Timestamp( calendar.getTimeInMillis() );
	}
	
	/**
	 * Returns the shared backend whose key occurs in the lowercased driver name; for example,
	 * org.postgresql.Driver matches postgresql. Returns null when the property is unset or no key
	 * matches. If a name contained several keys, findAny over a HashMap would not fix which one is
	 * chosen.
	 */
	public static JobPersistenceDB getInstance() {
		
		String driver = System.getProperty("dcb.db.driver");
		if (driver == null) {
			return null;
		}
		
		Optional<JobPersistenceDB> databasePersistence = driverMap.keySet()
																 .stream()
																 .filter(key -> driver.toLowerCase().contains(key))
																 .map(driverMap::get)
																 .findAny();
		
		if (databasePersistence.isPresent()) {
			return databasePersistence.get();
		}
		
		return null;
	}

	public abstract long insertJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
		
	public abstract long insertJobInitiator(JobInitiatorDTO initiator) throws SQLException;
	
	public abstract void updateJobInitiator(JobInitiatorDTO initiator) throws SQLException;
	
	public abstract List<JobClassPersistenceDTO> restoreClasses() throws SQLException;
	
	public abstract List<JobInitiatorDTO> restoreInitiators() throws SQLException;
	
	public abstract long insertJobInput(JobInputDTO jobInput) throws SQLException;
	
	public abstract long insertJobOutput(JobOutputDTO jobOutput) throws SQLException;
	
	public abstract void insertStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException;
	
	public abstract void insertQueueCards(List<QueueCardDTO> queueCards) throws SQLException;

	public abstract void updateJobInput(JobInputDTO jobInput) throws SQLException;

	public abstract void updateJobOutput(JobOutputDTO jobOutput) throws SQLException;

	public abstract List<JobInputDTO> restoreJobInputs() throws SQLException;

	public abstract List<JobOutputDTO> restoreJobOutputs() throws SQLException;

	public abstract List<StepAssignDTO> restoreStepAssigns() throws SQLException;

	public abstract List<QueueCardDTO> restoreQueueCards() throws SQLException;

	public abstract Map<String,String> restoreDTSETP() throws SQLException;

	public abstract void storeDTRSETP(Map<String,String> values);

	public abstract void storeDTRSETP(String key, String val);

	public abstract void updateDTRSETP(String key, String val);

	public abstract void deleteDTRSETP();

	public abstract void deleteJobInput(long id) throws SQLException;

	public abstract void deleteJobOutput(long id) throws SQLException;

	public abstract void deleteJobClass(long id) throws SQLException;

	public abstract void deleteJobInit(long id) throws SQLException;

	public abstract List<JobInputDTO> findJobInputsForCompletedTimestamp(long cleanTimestamp) throws SQLException;

	public abstract String findDTRSETP(String key);

	public abstract List<JobInputDTO> filterJobInputs(JobListFilter filter) throws SQLException;

	public abstract List<GDGDataDTO> selectRootGDGdcbData(String selectedConnection, int itemsPerPage, int pageIndex, String orderByProperty, String orderDirection);

	public abstract int countRootGDGdcbData(String selectedConnection);

	public abstract List<GDGDataDTO> getGenerationGDGdcbData(String selectedConnection);

	public abstract List<JobOutputDTO> filterJobOutputByJobQueueFilter(String status, String selectedConnection, String jobName, boolean spoolFilter, boolean viewAll
	) throws SQLException;

}
