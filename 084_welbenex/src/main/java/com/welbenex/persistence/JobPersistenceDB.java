/*
 * Base class for database persistence of job classes, initiators, inputs, outputs, step assigns,
 * queue cards and DTRSETP key-value status. Connection settings and the table suffix are read from
 * dcb.db.* system properties when an instance is built. getInstance picks a concrete subclass from
 * the driver property. Subclasses get table names from the getXTable methods, which append the
 * cleaned suffix, and can use doesTableExist, hasCheckedForTables and getTimeStamp as helpers.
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

/**
 * Abstraction class for DB persistence
 *
 */
public abstract class JobPersistenceDB {
    // database access properties
    protected final String url = (String)System.getProperty("dcb.db.url");
    /**
     * Each value is read once at construction and is null when its property is unset.
     */
    protected final String user = (String)System.getProperty("dcb.db.user");
    protected final String pass = (String)System.getProperty("dcb.db.pass");
    protected final String driver = (String)System.getProperty("dcb.db.driver");

    //table extension property
    private String getTableExt() {
	// An unset dcb.db.table yields an empty suffix, so the bare table names are used.
	String ext = Objects.toString(System.getProperty("dcb.db.table"), ""); 
	//Remove all characters other than letters, digits and underscores
	ext = ext.replaceAll("[^\\d\\w_]", "");
	// For example "_prod-1" becomes "_prod1", so only word characters end up in the table names.
	return ext;
    }

    //Checks the database tables and updates them if needed
    public abstract void checkAndUpdateDatabase();


    //Extension of table name
    protected final String tableExt = getTableExt();

    //Indicate if we have tried to create the tables
    protected boolean hasCheckedForTables = false;

    //Driver name fragments used to pick the implementation for a 
    // particular database
    private static final String MS_SQL_DRIVER    = "microsoft";
    private static final String POSTGRES_DRIVER  = "postgresql";

    //Utility method for checking if a table already exists
    protected boolean doesTableExist(Connection connection, String actualTableName) throws SQLException {
        // Returns true when the metadata lookup finds at least one matching table, and
        // try-with-resources closes the result set on both paths.
        try (ResultSet resultSet = connection.getMetaData().getTables(null, null, actualTableName, null);) {
            return resultSet.next() ? true : false;
        }
    }

    //Database table names
    protected final String JOB_CLASS_TABLE      = "jobclass";
    protected final String JOB_INIT_TABLE       = "jobinitiator";
    protected final String JOB_INPUT_TABLE      = "jobinput";
    protected final String JOB_OUTPUT_TABLE     = "joboutput";
    protected final String JOB_STEPASSIGN_TABLE = "jobstepassign";
    protected final String JOB_QUEUE_TABLE      = "jobqueue";
    protected final String JOB_DTRSETP_TABLE    = "dtrsetp";

    //Create table name with dcb.db.table properties appended, if it is set
    protected String getJobClassTable() {
	// With dcb.db.table set to "_test" this gives "jobclass_test"; the other getters below follow
	// the same pattern for their base names.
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

    /**
     * Carries the same millisecond value from the Date into a Timestamp, and null input gives null
     * so optional dates pass straight through.
     */
    protected Timestamp getTimeStamp(Date date) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return new Timestamp(cal.getTimeInMillis());
        } else
            return null;
    }
    
    /**
     * Matching ignores case, so "org.postgresql.Driver" selects the Postgres subclass and
     * "com.microsoft.sqlserver.jdbc.SQLServerDriver" selects SQL Server. Postgres is checked first
     * and wins if both fragments appear. An unset or unmatched driver returns null, so callers
     * must check the result.
     */
    public static JobPersistenceDB getInstance() {
	String dbDriver = (String)System.getProperty("dcb.db.driver");
	if (dbDriver != null) {
		if( dbDriver.toLowerCase().contains(POSTGRES_DRIVER)  ) { 
			 return new JobPersistenceDBPostgres(); 
		} else if( dbDriver.toLowerCase().contains(MS_SQL_DRIVER) ) {
			 return new JobPersistenceDBSQLServer(); 
		} else     { return null; }
	} else     { return null; } 

    }

    /**
     * inserts JobClassPersistenceDTO
     * @param jobClass JobClassPersistenceDTO
     */
    public abstract long insertJobClass( JobClassPersistenceDTO jobClass ); 

    /**
     * inserts JobInitiatorDTO
     * @param jobInit JobInitiatorDTO
     */
    public abstract long insertJobInitiator( JobInitiatorDTO jobInit ); 

    public abstract List<JobClassPersistenceDTO> restoreClasses();
    public abstract List<JobInitiatorDTO> restoreInitiators();

    public abstract long insertJobInput(JobInputDTO jobInput); 

    public abstract long insertJobOutput(JobOutputDTO jobOutput);
    
    public abstract void insertStepAssigns(List<StepAssignDTO> assigns);
    
    public abstract void insertQueueCards(List<QueueCardDTO> cards);

    public abstract void updateJobInput(JobInputDTO jobInput);
    
    public abstract void updateJobOutput(JobOutputDTO jobOutput);
 
    public abstract List<JobInputDTO> restoreJobInputs();

    public abstract List<JobOutputDTO> restoreJobOutputs();

    public abstract List<StepAssignDTO> restoreStepAssigns();

    public abstract List<QueueCardDTO> restoreQueueCards();

    public abstract Map<String,String> restoreDTSETP();

    /**
     * One overload stores a whole status map and the other stores a single key and value;
     * updateDTRSETP and deleteDTRSETP act on the same table.
     */
    public abstract void storeDTRSETP(Map<String,String> status);

    public abstract void storeDTRSETP(String key, String value);
    
    public abstract void updateDTRSETP(String key, String value);

    public abstract void deleteDTRSETP();

    /**
     * Each delete method removes rows by the long job key from its own table.
     */
    public abstract void deleteJobInput(long jobKey);

    public abstract void deleteJobOutput(long jobKey);

    public abstract void deleteJobClass(long jobKey);

    public abstract void deleteJobInit(long jobKey);
}
