/*
 * Abstract base for database-backed job persistence. It reads connection settings and a table-name
 * suffix from system properties and builds each entity's table name from the suffix. It declares
 * the insert, update, restore and delete operations that driver-specific subclasses implement.
 * getInstance chooses the subclass from the driver property. doesTableExist and the
 * hasCheckedForTables flag are available to subclasses when they implement checkAndUpdateDatabase.
 */
package com.welbenex.persistence;

import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class JobPersistenceDB {
	/**
	 * Each instance reads these properties once, when it is constructed. Because getInstance
	 * builds a new object on every call, a changed property takes effect with the next instance.
	 */
	protected final String url = System.getProperty("dcb.db.url");
	protected final String user = System.getProperty("dcb.db.user");
	protected final String pass = System.getProperty("dcb.db.pass");
	protected final String driver = System.getProperty("dcb.db.driver");
	private String getTableExt() {
		// A missing property becomes the empty string, so table names then have no suffix.
		String ext = Objects.toString(System.getProperty("dcb.db.table"),  "");
		// Removes every character that is not a letter, digit or underscore, because \w already
		// covers all three. For example, "_prod-1" becomes "_prod1". The suffix is concatenated
		// straight into table names.
		ext = ext.replaceAll("[^\\d\\w_]", "");
		return ext;
	}
	
	public abstract void checkAndUpdateDatabase();
	
	/**
	 * Initialised from system properties alone, so it does not depend on any subclass state being
	 * ready.
	 */
	protected final String tableExt = getTableExt();
	protected boolean hasCheckedForTables = false; 
	
	private static final String MS_SQL_DRIVER = "microsoft";
	private static final String POSTGRES_DRIVER = "postgresql";
	
	protected boolean doesTableExist(Connection connection, String actualTableName) throws SQLException {
		// The name is passed to getTables as a JDBC search pattern, in which '_' and '%' act as
		// wildcards. Any matching row counts as existing.
		try (ResultSet resultSet = connection.getMetaData().getTables(null, null, actualTableName, null);) {
			if(resultSet.next()) {
				return true;
			}
			return false;
		} 
	}

	// Table names for objects
	protected final String JOB_CLASS_TABLE = "jobclass";
	protected final String JOB_INIT_TABLE = "jobinitiator";
	protected final String JOB_INPUT_TABLE = "jobinput";
	protected final String JOB_OUTPUT_TABLE = "joboutput";
	protected final String JOB_STEPASSIGN_TABLE = "jobstepassign";
	protected final String JOB_QUEUE_TABLE = "jobqueue";
	protected final String JOB_DTRSETP_TABLE = "dtrsetp";

	/**
	 * Get the JobClass table name.
	 * @return The table name.
	 */
	protected String getJobClassTable() {
		// The suffix is appended with no separator. For example, "jobclass" with suffix "_prod1"
		// gives "jobclass_prod1".
		return (JOB_CLASS_TABLE + tableExt).trim();
	}
	/**
	 * Get the JobInitiator table name.
	 * @return The table name.
	 */
	protected String getJobInitTable() {
		return (JOB_INIT_TABLE + tableExt).trim();
	}
	/**
	 * Get the JobInput table name.
	 * @return The table name.
	 */
	protected String getJobInputTable() {
		return (JOB_INPUT_TABLE + tableExt).trim();
	}
	/**
	 * Get the JobOutput table name.
	 * @return The table name.
	 */
	protected String getJobOutputTable() {
		return (JOB_OUTPUT_TABLE + tableExt).trim();
	}
	/**
	 * Get the JobStepAssign table name.
	 * @return The table name.
	 */
	protected String getJobStepAssignTable() {
		return (JOB_STEPASSIGN_TABLE + tableExt).trim();
	}
	/**
	 * Get the JobQueue table name.
	 * @return The table name.
	 */
	protected String getJobQueueTable() {
		return (JOB_QUEUE_TABLE + tableExt).trim();
	}
	
	protected String getDTRSETPTable() {
		return (JOB_DTRSETP_TABLE + tableExt).trim();
	}
	
	protected Timestamp getTimeStamp(Date date) {
		// A null date maps to a null Timestamp, so callers can pass optional dates straight
		// through to nullable columns.
		if(date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The Calendar round trip keeps the same millisecond instant as the Date.
		return new Timestamp(calendar.getTimeInMillis());
	}
	
	// Decide the class to create depending on the system property
	public static JobPersistenceDB getInstance() {
		// Matching is a case-insensitive substring test, and postgresql is checked first.
		// "org.postgresql.Driver" selects the Postgres class.
		// "com.microsoft.sqlserver.jdbc.SQLServerDriver" selects SQL Server. A missing or
		// unmatched property returns null.
		String driver = System.getProperty("dcb.db.driver");
		if(driver != null) {
			if(driver.toLowerCase().contains(POSTGRES_DRIVER)) {
				// A new backend object is created on every call; nothing is cached.
				return new JobPersistenceDBPostgres();
			} else if(driver.toLowerCase().contains(MS_SQL_DRIVER)) {
				return new JobPersistenceDBSQLServer();
			}
		} 
		
		return null;
	}
	
	// JobClass entity
	public abstract long insertJobClass(JobClassPersistenceDTO jc);
	
	// JobInitiator entity
	public abstract long insertJobInitiator(JobInitiatorDTO ji);
	public abstract void updateJobInitiator(JobInitiatorDTO ji);
	
	// Restore all entities
	public abstract List<JobClassPersistenceDTO> restoreClasses();
	public abstract List<JobInitiatorDTO> restoreInitiators();

	// JobInput entity
	public abstract long insertJobInput(JobInputDTO ji);

	// JobOutput entity
	public abstract long insertJobOutput(JobOutputDTO jo);

	// JobStepAssign entity
	public abstract void insertStepAssigns(List<StepAssignDTO> stepAssigns);
	
	// JobQueue entity
	public abstract void insertQueueCards(List<QueueCardDTO> queueCards);

	// update JobInput
	public abstract void updateJobInput(JobInputDTO ji);
	
	// update JobOutput
	public abstract void updateJobOutput(JobOutputDTO jo);
	
	// Restore all entities
	public abstract List<JobInputDTO> restoreJobInputs();
	public abstract List<JobOutputDTO> restoreJobOutputs();
	public abstract List<StepAssignDTO> restoreStepAssigns();
	public abstract List<QueueCardDTO> restoreQueueCards();
	public abstract Map<String, String> restoreDTSETP();
	
	public abstract void storeDTRSETP(Map<String, String> dtrsetp);
	
	public abstract void storeDTRSETP(String key, String value);
	public abstract void updateDTRSETP(String key, String value);
	public abstract void deleteDTRSETP();

	public abstract String findDTRSETP(String sp);
	
	public abstract void deleteJobInput(long jobInputId);
	public abstract void deleteJobOutput(long jobOutputId);
	public abstract void deleteJobClass(long jobClassId);
	public abstract void deleteJobInit(long jobInitId);
}
