/*
 * Supplies the SQL Server form of the job persistence schema and its queries to the generic JDBC
 * layer. Column types become IDENTITY keys, NVARCHAR(255), BIT and DATETIME. The constructor
 * gathers the CREATE scripts and the UNIQUE constraint scripts into insertion-ordered maps, which
 * checkAndUpdateDatabase passes to executeMetadataScripts until one run succeeds. Paging and
 * unique-id selection differ from PostgreSQL only in SQL text, with TOP 1 and OFFSET ... FETCH in
 * place of LIMIT, while binding and execution stay in the inherited helpers.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBSQLServer extends JobPersistenceDBGeneric {


	/**
	 * Field initializers, including the script strings declared further down, run before this
	 * body, so no map entry is null. Each table with a foreign key is put after the table it
	 * references, so running the scripts in map order finds every REFERENCES target already in
	 * place.
	 */
	protected JobPersistenceDBSQLServer() {

		tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobUniqueIdTable(), CREATE_JOB_UNIQUE_ID_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
		tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
		// IDENTITY(1,1) starts generated keys at 1 and steps by 1. BIT and DATETIME are this
		// dialect's boolean and timestamp types for the shared DAO table scripts.
		putDAOTableScripts(tablesAndTheirCreateScripts, "BIGINT IDENTITY(1,1) PRIMARY KEY", "BIGINT", "BIT", "DATETIME");
		
		tablesAndTheirConstraintScripts = new LinkedHashMap<>();
		tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);				
		tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
		tablesAndTheirConstraintScripts.put(getJobUniqueIdTable(), CREATE_JOBUNIQUE_CONSTRAINT);
		
		// The BIT column is compared with 1 for available rows. TOP 1 with ascending updateat
		// returns the oldest row, but SQL Server sorts NULLs first, so rows never updated are
		// chosen before any dated row, the reverse of PostgreSQL. The id sort settles ties.
		SELECT_JOB_UNIQUE_ID_QUERY = "select top 1 *  " + 
										"from "+getJobUniqueIdTable()+" where isavailable = 1 "+ 
										" order by updateat asc, id asc "+
										" " ;
	
	}
	
	private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE "+getJobClassTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  jobclass NVARCHAR(255) NOT NULL, "+
	"  jobtype NVARCHAR(255) NOT NULL, "+
	"  jobmaxcputime INTEGER,  "+
	"  jobmaxmemorysize INTEGER,  "+
	"  jobmaxnetworksize INTEGER,  "+
	"  jobmaxfilesize INTEGER,  "+
	"  jobmaxwalltime INTEGER,  "+
	"  partitionname NVARCHAR(255),  "+
	"  created DATETIME "+
	");";
	
	private final String CREATE_JOB_UNIQUE_ID_SCRIPT = "CREATE TABLE "+getJobUniqueIdTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  uniqueid INTEGER NOT NULL, "+
	"  usedby VARCHAR(50), "+
	"  isavailable BIT NOT NULL,  "+
	"  updateat DATETIME,  "+
	"  state VARCHAR(25),  "+
	"  currentjobid BIGINT "+
	");";
	
	private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE "+getJobInitTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  initiatorid INTEGER NOT NULL, "+
	"  initiatorclass NVARCHAR(255) NOT NULL, "+
	"  initstartat DATETIME,  "+
	"  initstopat DATETIME,  "+
	"  state NVARCHAR(255),  "+
	"  currentjobid INTEGER "+
	");";
	
	/**
	 * NVARCHAR(255) limits every text column here to 255 characters, where the PostgreSQL schema
	 * leaves VARCHAR unbounded, so longer values such as a long jobqlastmessage do not fit.
	 */
	private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE "+getJobInputTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  jobqid INTEGER, "+
	"  jobqname NVARCHAR(255), "+
	"  jobqclass NVARCHAR(255),  "+
	"  jobqtype NVARCHAR(255),  "+
	"  jobqmsgclass NVARCHAR(255),  "+
	"  jobqtime INTEGER,  "+
	"  jobqdataset NVARCHAR(255),  "+
	"  status NVARCHAR(255),  "+
	"  jobfileName NVARCHAR(255),  "+
	"  isspoolfilejob bit,  "+
	"  jobdisposition NVARCHAR(255),  "+
	"  jobdebugport INTEGER,  "+
	"  jobowneruser NVARCHAR(255),  "+
	"  jobownergroups NVARCHAR(255),  "+
	"  jobqsubmittimestamp DATETIME,  "+
	"  jobqinitiatedtimestamp DATETIME,  "+
	"  jobqcompletedtimestamp DATETIME,  "+
	"  jobqlastmessage NVARCHAR(255),  "+
	"  resources NVARCHAR(255),  "+
	"  jobpriority INTEGER "+
	");";
	
	private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE "+getJobOutputTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  jobqid INTEGER, "+
	"  refjobinputid BIGINT REFERENCES "+ getJobInputTable()+ " ON DELETE CASCADE, "+
	"  outqname NVARCHAR(255), "+
	"  outqreturncode INTEGER, "+
	"  outqmessageclass NVARCHAR(255), "+
	"  outqlastmessage NVARCHAR(255), "+
	"  status NVARCHAR(255), "+
	"  isspoolfile bit, "+
	"  outqlastcompletedstep NVARCHAR(255), "+
	"  outqcreatetimestamp DATETIME"+
	");";
	
	private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE "+getJobStepAssignTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  refjoboutputid BIGINT REFERENCES "+ getJobOutputTable()+ " ON DELETE CASCADE, "+
	"  failure bit, "+
	"  stepinput bit, "+
	"  stepappend bit, "+
	"  stepclean bit, "+
	"  stepname NVARCHAR(255), "+
	"  stepdname NVARCHAR(255), "+
	"  stepmsgclass NVARCHAR(255), "+
	"  stepwriter NVARCHAR(255), "+
	"  steprc INTEGER, "+
	"  stepdatasetname NVARCHAR(255), "+
	"  stepform NVARCHAR(255), "+
	"  stepcommentname NVARCHAR(255), "+
	"  stepstartdate DATETIME, "+
	"  stependdate DATETIME"+
	");";
	
	private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE "+getJobQueueTable()+
	"( "+
	"  id BIGINT IDENTITY(1,1) PRIMARY KEY, "+
	"  refjoboutputid BIGINT REFERENCES "+ getJobOutputTable()+ " ON DELETE CASCADE, "+
	"  jobqid INTEGER, "+
	"  type NVARCHAR(255), "+
	"  msgclass NVARCHAR(255), "+
	"  disposition NVARCHAR(255), "+
	"  destination NVARCHAR(255), "+
	"  jnm NVARCHAR(255), "+
	"  fno NVARCHAR(255), "+
	"  lst NVARCHAR(255), "+
	"  priority INTEGER, "+
	"  stepname NVARCHAR(255), "+
	"  isDefaultCard bit, "+
	"  isInheritedCard bit"+
	");";
	
	private final String CREATE_DTRSETP_TABLE = "CREATE TABLE "+ getDTRSETPTable() +
	"(keyval NVARCHAR(255) PRIMARY KEY," +
	"value NVARCHAR(255));";
	
	/**
	 * SQL Server allows only one NULL in a column under a UNIQUE constraint, so at most one job
	 * input row can have a null jobqid. The same limit holds for job output.
	 */
	private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE "+ getJobInputTable()+" ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";
	private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE "+ getJobOutputTable()+" ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";
	private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE "+ getJobUniqueIdTable()+" ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";
	
	Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
	
	Map<String, String> tablesAndTheirConstraintScripts;

	@Override
	public void checkAndUpdateDatabase(){
		// A failed run leaves hasCheckedForTables false, so each later call repeats the setup
		// until executeMetadataScripts finishes without throwing.
		if(hasCheckedForTables) 
			return;
		try {
			executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts);
			hasCheckedForTables = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}	
	
	
	@Override
	public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {

		final StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
		// SQL Server accepts OFFSET ... ROWS FETCH NEXT ... ROWS ONLY only after an ORDER BY, so
		// the prepared query must end in one. The placeholders are the offset and then the page
		// length, the same order as in the PostgreSQL form.
		sb.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
		final String selectQuery = sb.toString();

		return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
	}



	private final String SELECT_JOB_UNIQUE_ID_QUERY;

	/**
	 * Calls on this instance are serialised as in the PostgreSQL version; the query text carries
	 * no locking hint such as UPDLOCK.
	 */
	@Override
	public synchronized JobUniqueIdDTO acquireJobUniqueId() {
		return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
	}

}
