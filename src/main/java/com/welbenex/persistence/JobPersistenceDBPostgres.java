/*
 * Builds the PostgreSQL form of the job persistence schema and its queries on top of the generic
 * JDBC layer. The constructor gathers each table's CREATE script and each UNIQUE constraint script
 * into insertion-ordered maps, then fixes the query that picks an available unique id.
 * checkAndUpdateDatabase later hands both maps to executeMetadataScripts until one run succeeds.
 * The paging and unique-id methods supply only PostgreSQL SQL text and leave binding and execution
 * to the inherited helpers, with calls on an instance serialised by synchronized.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBPostgres extends JobPersistenceDBGeneric {

	/**
	 * Java runs every instance field initializer, including the script strings declared below,
	 * before this body, so none of the values put here is null. Job input is put before job
	 * output, which comes before the step-assign and queue tables whose REFERENCES clauses point
	 * at it, so running the map in insertion order creates each referenced table first.
	 */
	protected JobPersistenceDBPostgres() {

		tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobUniqueIdTable(), CREATE_JOB_UNIQUE_ID_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
		tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
		// These are the PostgreSQL spellings of an auto-incrementing key, a 64-bit integer, a
		// boolean and a timestamp, so the shared DAO table scripts come out in this dialect.
		putDAOTableScripts(tablesAndTheirCreateScripts, "BIGSERIAL PRIMARY KEY", "BIGINT", "BOOLEAN", "TIMESTAMP");
		
		tablesAndTheirConstraintScripts = new LinkedHashMap<>();
		tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);				
		tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
		tablesAndTheirConstraintScripts.put(getJobUniqueIdTable(), CREATE_JOBUNIQUE_CONSTRAINT);
		
		// Selects the one available row with the oldest updateat, with the lower id winning a tie.
		// Under ascending order PostgreSQL sorts NULL updateat values last, so a row that was
		// never updated is picked only after every dated row. The text has no FOR UPDATE clause.
		SELECT_JOB_UNIQUE_ID_QUERY = "select *  " + 
										"from "+getJobUniqueIdTable()+
										" where isavailable = true "+ 
										" order by updateat asc, id asc "+
										" limit 1";
		
	}
	
	private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE "+getJobClassTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  jobclass VARCHAR NOT NULL, "+
	"  jobtype VARCHAR NOT NULL, "+
	"  jobmaxcputime INTEGER,  "+
	"  jobmaxmemorysize INTEGER,  "+
	"  jobmaxnetworksize INTEGER,  "+
	"  jobmaxfilesize INTEGER,  "+
	"  jobmaxwalltime INTEGER,  "+
	"  partitionname VARCHAR,  "+
	"  created TIMESTAMP "+
	");";
	
	private final String CREATE_JOB_UNIQUE_ID_SCRIPT = "CREATE TABLE "+getJobUniqueIdTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  uniqueid INTEGER NOT NULL, "+
	"  usedby VARCHAR(50), "+
	"  isavailable boolean NOT NULL,  "+
	"  updateat TIMESTAMP,  "+
	"  state VARCHAR(25),  "+
	"  currentjobid BIGINT "+
	");";
		
	private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE "+getJobInitTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  initiatorid INTEGER NOT NULL, "+
	"  initiatorclass VARCHAR NOT NULL, "+
	"  initstartat TIMESTAMP,  "+
	"  initstopat TIMESTAMP,  "+
	"  state VARCHAR,  "+
	"  currentjobid INTEGER "+
	");";
	
	private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE "+getJobInputTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  jobqid INTEGER, "+
	"  jobqname VARCHAR, "+
	"  jobqclass VARCHAR,  "+
	"  jobqtype VARCHAR,  "+
	"  jobqmsgclass VARCHAR,  "+
	"  jobqtime INTEGER,  "+
	"  jobqdataset VARCHAR,  "+
	"  status VARCHAR,  "+
	"  jobfileName VARCHAR,  "+
	"  isspoolfilejob BOOLEAN,  "+
	"  jobdisposition VARCHAR,  "+
	"  jobdebugport INTEGER,  "+
	"  jobowneruser VARCHAR,  "+
	"  jobownergroups VARCHAR,  "+
	"  jobqsubmittimestamp TIMESTAMP,  "+
	"  jobqinitiatedtimestamp TIMESTAMP,  "+
	"  jobqcompletedtimestamp TIMESTAMP,  "+
	"  jobqlastmessage VARCHAR,  "+
	"  resources VARCHAR,  "+
	"  jobpriority INTEGER "+
	");";
	
	/**
	 * Deletes cascade from a job input row to its output rows, and through the REFERENCES on the
	 * step-assign and queue tables, on to their rows too.
	 */
	private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE "+getJobOutputTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  jobqid INTEGER, "+
	"  refjobinputid BIGINT REFERENCES "+ getJobInputTable()+ " ON DELETE CASCADE, "+
	"  outqname VARCHAR, "+
	"  outqreturncode INTEGER, "+
	"  outqmessageclass VARCHAR, "+
	"  outqlastmessage VARCHAR, "+
	"  status VARCHAR, "+
	"  isspoolfile BOOLEAN, "+
	"  outqlastcompletedstep VARCHAR, "+
	"  outqcreatetimestamp TIMESTAMP"+
	");";
	
	private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE "+getJobStepAssignTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  refjoboutputid BIGINT REFERENCES "+ getJobOutputTable()+ " ON DELETE CASCADE, "+
	"  failure BOOLEAN, "+
	"  stepinput BOOLEAN, "+
	"  stepappend BOOLEAN, "+
	"  stepclean BOOLEAN, "+
	"  stepname VARCHAR, "+
	"  stepdname VARCHAR, "+
	"  stepmsgclass VARCHAR, "+
	"  stepwriter VARCHAR, "+
	"  steprc INTEGER, "+
	"  stepdatasetname VARCHAR, "+
	"  stepform VARCHAR, "+
	"  stepcommentname VARCHAR, "+
	"  stepstartdate TIMESTAMP, "+
	"  stependdate TIMESTAMP"+
	");";
	
	private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE "+getJobQueueTable()+
	"( "+
	"  id BIGSERIAL PRIMARY KEY, "+
	"  refjoboutputid BIGINT REFERENCES "+ getJobOutputTable()+ " ON DELETE CASCADE, "+
	"  jobqid INTEGER, "+
	"  type VARCHAR, "+
	"  msgclass VARCHAR, "+
	"  disposition VARCHAR, "+
	"  destination VARCHAR, "+
	"  jnm VARCHAR, "+
	"  fno VARCHAR, "+
	"  lst VARCHAR, "+
	"  priority INTEGER, "+
	"  stepname VARCHAR, "+
	"  isDefaultCard BOOLEAN, "+
	"  isInheritedCard BOOLEAN"+
	");";
	
	private final String CREATE_DTRSETP_TABLE = "CREATE TABLE "+ getDTRSETPTable() +
	"(keyval VARCHAR PRIMARY KEY," +
	"value VARCHAR);";
	
	/**
	 * PostgreSQL treats NULLs as distinct under UNIQUE by default, so many rows may still leave
	 * jobqid null.
	 */
	private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE "+ getJobInputTable()+" ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";
	private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE "+ getJobOutputTable()+" ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";
	private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE "+ getJobUniqueIdTable()+" ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";
	
	Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
	
	Map<String, String> tablesAndTheirConstraintScripts;

	@Override
	public void checkAndUpdateDatabase(){
		// The flag is set only after executeMetadataScripts returns normally. On SQLException or
		// ClassNotFoundException the trace is printed, the flag stays false, and the next call
		// runs the whole setup again.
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
		// Both placeholders follow the builder's text, the offset first and the row count second,
		// the same order as in the SQL Server form, so the shared executor binds them alike.
		sb.append(" OFFSET ? LIMIT ? ");
		final String selectQuery = sb.toString();
		
		return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
	}



	private final String SELECT_JOB_UNIQUE_ID_QUERY;
	
	/**
	 * synchronized makes calls on this instance run one at a time; it has no effect on other
	 * instances or processes that read the same table.
	 */
	@Override
	public synchronized JobUniqueIdDTO acquireJobUniqueId() {
		return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
	}

	@Override
	protected String getJobIdSequenceNextValueQuery() {
		// The sequence name is placed inside a quoted literal, so it must contain no single quote.
		return "SELECT nextval('" + getJobIDSequence() + "')";
	}
}
