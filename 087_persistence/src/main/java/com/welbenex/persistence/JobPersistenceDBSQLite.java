/*
 * Creates the job tables in a SQLite database on the first successful check, and adds SQLite's
 * paging syntax to the root GDG query. The constructor fills an insertion-ordered map from table
 * name to CREATE statement. checkAndUpdateDatabase walks that map and runs the statement for each
 * table the metadata does not list. Table names come from the base class getters, so the
 * dcb.db.table suffix also appears in the foreign key references. The GDG select builds its query
 * text and runs it through methods of the parent class.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JobPersistenceDBSQLite extends JobPersistenceDBGeneric {
	
	/**
	 * Field initializers run before this constructor body, so the scripts and the map are already
	 * set. The insertion order is the creation order: job input comes before job output, and job
	 * output before step assign and queue, so each REFERENCES target exists before a table that
	 * points at it.
	 */
	protected JobPersistenceDBSQLite() {
		tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
		tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
	}

	// SQLite syntax
	private final String CREATE_JOB_CLASS_SCRIPT =
			"CREATE TABLE " + getJobClassTable() + "(" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"   jobclass VARCHAR NOT NULL," +
			"   jobtype VARCHAR NOT NULL," +
			"   jobmaxcputime INTEGER," +
			"    jobmaxmemorysize INTEGER," +
			"    jobmaxnetworksize INTEGER," +
			"    jobmaxfilesize INTEGER," +
			"    jobmaxwalltime INTEGER," +
			"    partitionname VARCHAR," +
			"    created TIMESTAMP" +
			" );";
	
	private final String CREATE_JOB_INIT_SCRIPT =
			"CREATE TABLE " + getJobInitTable() + "(" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"   initiatorid INTEGER NOT NULL," +
			"   initiatorclass VARCHAR NOT NULL," +
			"   initstartat TIMESTAMP," +
			"    initstopat TIMESTAMP," +
			"    state VARCHAR," +
			"    currentjobid INTEGER" +
			" );";
	
	private final String CREATE_JOB_INPUT_SCRIPT =
			"CREATE TABLE " + getJobInputTable() + "(" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"   jobqid INTEGER," +
			"   jobqname VARCHAR," +
			"   jobqclass VARCHAR," +
			"    jobqtype VARCHAR," +
			"    jobqmsgclass VARCHAR," +
			"    jobqtime INTEGER," +
			"    jobqdataset VARCHAR," +
			"    status VARCHAR," +
			"    jobfileName VARCHAR," +
			"    isspoolfilejob BOOLEAN," +
			"    jobdisposition VARCHAR," +
			"    jobdebugport INTEGER," +
			"    jobowneruser VARCHAR," +
			"    jobownergroups VARCHAR," +
			"    jobqsubmittimestamp TIMESTAMP," +
			"    jobqinitiatedtimestamp TIMESTAMP," +
			"    jobqcompletedtimestamp TIMESTAMP," +
			"    jobqlastmessage VARCHAR," +
			"    resources VARCHAR," +
			"    jobpriority INTEGER" +
			" );";
	
	/**
	 * Each output row points at its job input with ON DELETE CASCADE, and step assign and queue
	 * rows point at outputs the same way. Deleting an input is declared to remove its whole chain
	 * of rows.
	 */
	private final String CREATE_JOB_OUTPUT_SCRIPT =
			"CREATE TABLE " + getJobOutputTable() + "(" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"   jobqid INTEGER," +
			"   refjobinputid INTEGER REFERENCES " + getJobInputTable() + " ON DELETE CASCADE," +
			"   outqname VARCHAR," +
			"   outqreturncode INTEGER," +
			"   outqmessageclass VARCHAR," +
			"   outqlastmessage VARCHAR," +
			"   status VARCHAR," +
			"   isspoolfile BOOLEAN," +
			"   outqlastcompletedstep VARCHAR," +
			"   outqcreatetimestamp TIMESTAMP" +
			");";
	
	private final String CREATE_STEP_ASSIGN_SCRIPT =
			"CREATE TABLE " + getJobStepAssignTable() + "(" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"   refjoboutputid INTEGER REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
			"   failure BOOLEAN," +
			"   stepinput BOOLEAN," +
			"   stepappend BOOLEAN," +
			"   stepclean BOOLEAN," +
			"   stepname VARCHAR," +
			"   stepdname VARCHAR," +
			"   stepmsgclass VARCHAR," +
			"   stepwriter VARCHAR," +
			"   steprc INTEGER," +
			"   stepdatasetname VARCHAR," +
			"   stepform VARCHAR," +
			"   stepcommentname VARCHAR," +
			"   stepstartdate TIMESTAMP," +
			"   stependdate TIMESTAMP" +
			");";

	
	private final String CREATE_QUECARD_SCRIPT =
			"CREATE TABLE " + getJobQueueTable() + "(" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"   refjoboutputid INTEGER REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
			"   jobqid INTEGER," +
			"   type VARCHAR," +
			"   msgclass VARCHAR," +
			"   disposition VARCHAR," +
			"   destination VARCHAR," +
			"   jnm VARCHAR," +
			"   fno VARCHAR," +
			"   lst VARCHAR," +
			"   priority INTEGER," +
			"   stepname VARCHAR," +
			"   isDefaultCard BOOLEAN," +
			"   isInheritedCard BOOLEAN" +
			");";

	/**
	 * keyval is the primary key, so each key holds at most one value.
	 */
	private final String CREATE_DTRSETP_TABLE =
			"CREATE TABLE " + getDTRSETPTable() + "(" +
				    "keyval VARCHAR PRIMARY KEY," +
				    "value VARCHAR);";

	/**
	 * LinkedHashMap keeps the constructor's insertion order, which the foreign keys depend on; a
	 * plain HashMap could create a referencing table before its target.
	 */
	Map<String, String>tablesAndTheirCreateScripts = new LinkedHashMap<>();

	/**
	 * Runs at most once per instance after a success. The flag is set only after every table has
	 * been checked, so an SQLException leaves it false and the next call checks again. Failures
	 * are logged or printed and never thrown to the caller.
	 */
	@Override
	public void checkAndUpdateDatabase() {
		if (hasCheckedForTables) {
			return;
		}

		try (Connection con = getConnection()) {
			if (driver != null) {
				Class.forName(driver);
			}

			for (Map.Entry<String, String> tablesAndScripts : tablesAndTheirCreateScripts.entrySet()) {
				// A table that already exists is skipped whole, so its columns are never altered
				// to match the script.
				if (!doesTableExist(con, tablesAndScripts.getKey())) {
					Statement stmt = con.createStatement();
					stmt.executeUpdate(tablesAndScripts.getValue());
					stmt.close();
				}
			}

			hasCheckedForTables = true;

		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[] {"Failed to create SQLite tables " + Objects.toString(e.getMessage(), "")});

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the backend instance, which getInstance shares among all callers. SQLite
	 * reads LIMIT a, b as "skip a rows, then return at most b", so the first placeholder is the
	 * row offset and the second is the page size. Both are left for executeSelectRootGDGdcbQuery,
	 * which receives itemsPerPage and pageIndex.
	 */
	@Override
	public synchronized List<GDGDataDTO> selectRootGDGdcbData(String selectedConnection, int itemsPerPage, int pageIndex, String orderByProperty, String orderDirection) {
		StringBuilder sb = prepareRootGdgDcbQuery(selectedConnection, orderByProperty, orderDirection);
		sb.append(" LIMIT ?, ? ");
		String selectQuery = sb.toString();
		return executeSelectRootGDGdcbQuery(selectedConnection, itemsPerPage, pageIndex, selectQuery);
	}
}
