/*
 * Holds the DB2 flavour of job persistence. It keeps a CREATE TABLE script for each job table and
 * runs any that are missing, once, the first time a persistence method needs the database. It
 * binds job initiator and job input rows by position to SQL constants not declared in this class.
 * It pages the root GDG query with DB2's OFFSET/FETCH clause. Each method opens its own connection
 * and reports failures through EBP.log or printStackTrace instead of throwing.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBIBMDB2
extends JobPersistenceDBGeneric {

	/**
	 * Instance field initializers run before this body, so the scripts and the map below are
	 * already built even though they are declared later. The put order is the creation order,
	 * because LinkedHashMap iterates in insertion order. Job input must come before job output,
	 * and job output before step-assign and queue, since those tables declare foreign keys to the
	 * earlier ones.
	 */
	protected JobPersistenceDBIBMDB2() {
		tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
		tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
	}
	
	/**
	 * GENERATED ALWAYS AS IDENTITY makes DB2 assign every id, so inserts into these tables must
	 * leave the id column out. The other table scripts use the same key pattern.
	 */
	private final String CREATE_JOB_CLASS_SCRIPT = 
			"CREATE TABLE " + getJobClassTable() +
			" ( " +
			"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "+
			"  jobclass VARCHAR(2) NOT NULL, "+
			"  jobtype VARCHAR(10) NOT NULL, "+
			"  jobmaxcputime INTEGER,  "+
			"  jobmaxmemorysize INTEGER,  "+
			"  jobmaxnetworksize INTEGER,  "+
			"  jobmaxfilesize INTEGER,  "+
			"  jobmaxwalltime INTEGER,  "+
			"  partitionname VARCHAR(10),  "+
			"  created TIMESTAMP , "+
		    "  PRIMARY KEY (id) "+  
			");";

	private final String CREATE_JOB_INIT_SCRIPT = 
			"CREATE TABLE " + getJobInitTable() +
			" ( " +
			"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "+
			"  initiatorid INTEGER NOT NULL, "+
			"  initiatorclass VARCHAR(2) NOT NULL, "+
			"  initstartat TIMESTAMP,  "+
			"  initstopat TIMESTAMP,  "+
			"  state VARCHAR(25),  "+
			"  currentjobid INTEGER , "+  // id of the currently running job
		    "  PRIMARY KEY (id) "+  
			");";

	private final String CREATE_JOB_INPUT_SCRIPT= 
			"CREATE TABLE " + getJobInputTable() + 
			" ( "+
			"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "+
			"  jobqid INTEGER, "+
			"  jobqname VARCHAR(100), "+ 
			"  jobqclass VARCHAR(2),  "+
			"  jobqtype VARCHAR(25),  "+
			"  jobqmsgclass VARCHAR(2),  "+
			"  jobqtime INTEGER,  "+
			"  jobqdataset VARCHAR(250),  "+
			"  status VARCHAR(25),  "+
			"  jobfileName VARCHAR(250),  "+
			"  isspoolfilejob BOOLEAN,  "+
			"  jobdisposition VARCHAR(2),  "+
			"  jobdebugport INTEGER,  "+
			"  jobowneruser VARCHAR(100),  "+
			"  jobownergroups VARCHAR(100),  "+
			"  jobqsubmittimestamp TIMESTAMP,  "+
			"  jobqinitiatedtimestamp TIMESTAMP,  "+
			"  jobqcompletedtimestamp TIMESTAMP,  "+
			"  jobqlastmessage VARCHAR(250),  "+
			"  resources VARCHAR(250) , "+
		    "  PRIMARY KEY (id) "+  
			");";

	/**
	 * The cascading foreign key means deleting a job input row removes its output rows. Through
	 * the step-assign and queue keys, it also removes their child rows.
	 */
	private final String CREATE_JOB_OUTPUT_SCRIPT = 
			"CREATE TABLE " + getJobOutputTable() +
			" ( "+		
			"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "+
			"  jobqid INTEGER, "+
			"  refjobinputid BIGINT, "+
			"  outqname VARCHAR(100), "+
			"  outqreturncode INTEGER, "+
			"  outqmessageclass VARCHAR(2), "+
			"  outqlastmessage VARCHAR(250), "+
			"  status VARCHAR(25), "+
			"  isspoolfile BOOLEAN, "+
			"  outqlastcompletedstep VARCHAR(100), "+
			"  outqcreatetimestamp TIMESTAMP, "+
		    "  PRIMARY KEY (id) , "+  		
		    "  FOREIGN KEY (refjobinputid) " +
		    "           REFERENCES " + getJobInputTable() + " (id) ON DELETE CASCADE" +
			");";

	/**
	 * Each step-assign row hangs off one job output row and is deleted along with it by the
	 * cascade.
	 */
	private final String CREATE_STEP_ASSIGN_SCRIPT = 
			"CREATE TABLE " + getJobStepAssignTable() + 
			" ( "+
			"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "+
			"  refjoboutputid BIGINT, "+
			"  failure BOOLEAN, "+
			"  stepinput BOOLEAN, "+
			"  stepappend BOOLEAN, "+
			"  stepclean BOOLEAN, "+
			"  stepname VARCHAR(100), "+
			"  stepdname VARCHAR(100), "+
			"  stepmsgclass VARCHAR(2), "+
			"  stepwriter VARCHAR(100), "+
			"  steprc INTEGER, "+
			"  stepdatasetname VARCHAR(100), "+
			"  stepform VARCHAR(100), "+
			"  stepcommentname VARCHAR(100), "+
			"  stepstartdate TIMESTAMP, "+
			"  stependdate TIMESTAMP, "+
			"  PRIMARY KEY (id) , "+  
			"  FOREIGN KEY (refjoboutputid) " +
		    "           REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE" +
			");";

	//Queue cards table
	private final String CREATE_QUECARD_SCRIPT= 
			"CREATE TABLE " + getJobQueueTable() +
			" ( "+
				"  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "+
				"  refjoboutputid BIGINT, "+
				"  jobqid INTEGER, "+
				"  type VARCHAR(25), "+
				"  msgclass VARCHAR(2), "+
				"  disposition VARCHAR(2), "+
				"  destination VARCHAR(100), "+
				"  jnm VARCHAR(100), "+
				"  fno VARCHAR(100), "+
				"  lst VARCHAR(100), "+
				"  priority INTEGER, "+
				"  stepname VARCHAR(100), "+
				"  PRIMARY KEY (id),  "+
				"  FOREIGN KEY (refjoboutputid) " +
		        "           REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE" +
				");";
	
	//The DTRSETP table:
	private final String CREATE_DTRSETP_TABLE = 
			"CREATE TABLE " + getDTRSETPTable() + "( keyval VARCHAR(100) NOT NULL, value VARCHAR(100), PRIMARY KEY (keyval) );";
	
	/**
	 * Keys are table names and values are their DDL. The constructor fills it, and
	 * checkAndUpdateDatabase walks it in insertion order.
	 */
	Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
		
	/**
	 * Create table if it has not been created yet.
	 */
	@Override
	public void checkAndUpdateDatabase() {
		// The flag is set only after every table has been checked or created. An SQLException or
		// missing driver class leaves it false, so the next call retries the whole check.
		if (hasCheckedForTables) return;
		try (Connection con = JobPersistenceDB.getConnection()) {
			// Loads the configured JDBC driver class only when one is set; with a null driver this
			// step is skipped.
			if (driver != null) Class.forName(driver);
			for (Map.Entry<String, String> tablesAndScripts: tablesAndTheirCreateScripts.entrySet()) {
				// The lookup uses the uppercased name, matching how DB2 stores unquoted
				// identifiers in its catalog. A table that already exists is left untouched, so
				// this never alters existing columns.
				if (!doesTableExist(con, tablesAndScripts.getKey().toUpperCase())) {
					Statement stmt = con.createStatement();
					stmt.executeUpdate(tablesAndScripts.getValue());
					stmt.close();
				}
			}
				// Reached only when the loop finishes without an exception. A failure on, say, the
				// third script leaves the first two tables created but the flag unset.
				hasCheckedForTables = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public synchronized void updateJobInitiator(JobInitiatorDTO dto) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {
				 pstmt.setInt(1, dto.initiatorId);
				 pstmt.setString(2, dto.initiatorClassName);
			     if (dto.initStartAt == null) pstmt.setNull(3, java.sql.Types.VARCHAR);
			     else pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
			     if (dto.initStopAt == null) pstmt.setNull(4, java.sql.Types.VARCHAR);
			     else pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
			     pstmt.setString(5, dto.state);
			     if (dto.currentJobId == null) pstmt.setNull(6, java.sql.Types.VARCHAR);
			     else pstmt.setLong(6, dto.currentJobId.intValue());

			     pstmt.setLong(7, dto.generatedID);

			     int rowsAffected = pstmt.executeUpdate();
			     // An id that matches no row gives zero affected rows, and this is only logged;
			     // callers get no signal that nothing was updated.
			     if (rowsAffected != 1) {
			         EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry"}); 
			     }
			}
		} catch (SQLException ex) {
			EBP.log(true, "HCI001E", new Object[] {"Could not update job initiator entry " + ex.getMessage()});
		}
	}

	@Override
	public synchronized long insertJobInput(JobInputDTO dto) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection()) {
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below hand back the identity
			// value DB2 assigned.
			try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
			
				pstmt.setInt(1, dto.jobQId);
				pstmt.setString(2, dto.jobQName);
				pstmt.setString(3, dto.jobQClass);
				pstmt.setString(4, dto.jobQType);
				pstmt.setString(5, dto.jobQMsgClass);
			    // Nullable Integer fields are checked before unboxing; calling setInt on a null
			    // jobQTime or jobDebugPort would throw a NullPointerException.
			    if (dto.jobQTime == null) { pstmt.setNull(6, java.sql.Types.VARCHAR); }
			    else { pstmt.setInt(6, dto.jobQTime); }
				pstmt.setString(7, dto.jobQDataset);
				pstmt.setString(8, dto.status);
				
				pstmt.setString(9, dto.jobFileName);
				pstmt.setBoolean(10, dto.isSpoolFileJob);
				pstmt.setString(11, dto.jobDisposition);
			    if (dto.jobDebugPort == null) { pstmt.setNull(12, java.sql.Types.VARCHAR); }
			    else { pstmt.setInt(12, dto.jobDebugPort); }
				pstmt.setString(13, dto.jobOwnerUser);
				pstmt.setString(14, dto.jobOwnerGroups);
				
				pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
				pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
				pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));
				pstmt.setString(18, dto.jobQLastMessage);
				pstmt.setString(19, dto.resources);
				pstmt.setInt(20, dto.jobPriority);
				
			     int affectedRows = pstmt.executeUpdate();
			     // A positive count is taken as success, and only then is the generated key read.
			     if (affectedRows > 0) {
				     // Retrieve the auto-generated key
				     try (ResultSet rs = pstmt.getGeneratedKeys()) {
				    	 // An empty key result set falls through to the final return 0 without
				    	 // logging anything.
				    	 if (rs.next()) {
				    		 long key = rs.getLong(1);
				    		 return key;
				    	 }
				     } catch (SQLException ex) {
							EBP.log(true, "HCI001E", new Object[] {"Could not insert job input " + ex.getMessage()});
				     }
			     } else {
			    	 EBP.log(true, "HCI001E", new Object[] {"Could not insert job input "});
			     }
			}
		} catch (Exception ex) {
			// Catches Exception rather than only SQLException, so runtime errors such as unboxing
			// failures are also logged and turned into the 0 result.
			EBP.log(true, "HCI001E", new Object[] {"Could not insert job input " + ex.getMessage()});
		}
		return 0;
	}
	
	@Override
	public synchronized void updateJobInput(JobInputDTO dto) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {
				
				pstmt.setString(1, dto.jobQClass);
				pstmt.setString(2, dto.jobQMsgClass);
				// Same null guard as in insertJobInput, needed before unboxing jobQTime and
				// jobDebugPort.
				if (dto.jobQTime == null) pstmt.setNull(3, java.sql.Types.VARCHAR);
				else pstmt.setInt(3, dto.jobQTime);
				pstmt.setString(4, dto.jobQDataset);
				pstmt.setString(5, dto.status);
				
				pstmt.setString(6, dto.jobFileName);
				pstmt.setBoolean(7, dto.isSpoolFileJob);
				pstmt.setString(8, dto.jobDisposition);
				if (dto.jobDebugPort == null) pstmt.setNull(9, java.sql.Types.VARCHAR);
				else pstmt.setInt(9, dto.jobDebugPort);

				pstmt.setString(10, dto.jobOwnerUser);
				pstmt.setString(11, dto.jobOwnerGroups);
				
				pstmt.setTimestamp(12, getTimeStamp(dto.jobQSubmitTimestamp));
				pstmt.setTimestamp(13, getTimeStamp(dto.jobQInitiatedTimestamp));
				pstmt.setTimestamp(14, getTimeStamp(dto.jobQCompletedTimestamp));
				pstmt.setString(15, dto.jobQLastMessage);
				pstmt.setString(16, dto.resources);
				pstmt.setInt(17, dto.jobPriority);
				pstmt.setLong(18, dto.persistID);
				
			     int rowsAffected = pstmt.executeUpdate();
			     // Exactly one row is expected for a single persistID. Any other count is logged
			     // and the method returns normally.
			     if (rowsAffected != 1) {
			         EBP.log(true, "HCI001E", new Object[]{"Could not update job input entry"}); 
			     }
			}
		} catch (SQLException ex) {
			EBP.log(true, "HCI001E", new Object[] {"Could not update job input entry " + ex.getMessage()});
		}
	}

	@Override
	public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize,
			int pageIndex, String sortBy, String sortDirection) {
		
		// The shared builder supplies the filter and ORDER BY. The two appended placeholders,
		// OFFSET then FETCH FIRST, are left for executeSelectRootGDGdcbQuery, which receives
		// pageSize and pageIndex to bind them.
		StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
		//filter results to only that of the specific page
		sb.append(" OFFSET ? ROWS" +
      	 		" FETCH FIRST ? ROWS ONLY;");
		String selectQuery = sb.toString();
		 
		return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
	}

	
}
