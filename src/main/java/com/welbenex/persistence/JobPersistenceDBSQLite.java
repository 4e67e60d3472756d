/*
 * SQLite variant of the generic job persistence store. The constructor fills ordered maps from
 * table name to CREATE script and to unique-index script. checkAndUpdateDatabase hands these maps
 * to executeMetadataScripts until one run succeeds. SQLite has no sequences, so the job id
 * sequence is a one-column AUTOINCREMENT table, and acquireJobUniqueIdFromSequence maps its keys
 * onto ids from 10000 to 99999. Paging uses SQLite's LIMIT offset,count form.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JobPersistenceDBSQLite extends JobPersistenceDBGeneric {

    protected JobPersistenceDBSQLite() {
        // Instance field initializers run before this body, so the script constants are already
        // built here. The map keeps insertion order, which puts each referenced table ahead of its
        // referrers: job input before job output, and job output before step assign and queue
        // card.
        tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobUniqueIdTable(), CREATE_JOB_UNIQUE_ID_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);

        // DTRSETP table
        tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
        // Supplies the SQLite spellings of the auto-increment key, integer, boolean and timestamp
        // column types to the shared script builder.
        putDAOTableScripts(tablesAndTheirCreateScripts, "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER", "BOOLEAN", "TIMESTAMP");
        // SQLite has no sequences: the job id sequence is a table whose generated ids are counted.
        tablesAndTheirCreateScripts.put(getJobIDSequence(), "CREATE TABLE " + getJobIDSequence() + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");

        // Unique indexes allow at most one job input row and one job output row per jobqid, and
        // one pool row per uniqueid.
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();
        tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobUniqueIdTable(), CREATE_JOBUNIQUE_CONSTRAINT);
        // Picks the single available pool row updated longest ago, with ties going to the lowest
        // id. A released id therefore waits behind older released ids before it is handed out
        // again.
        SELECT_JOB_UNIQUE_ID_QUERY = "select *  from " +
                getJobUniqueIdTable() +
                " where isavailable = true " +
                " order by updateat asc, id asc " +
                " LIMIT 1 ";
    }

    private final String CREATE_JOB_CLASS_SCRIPT =
            "CREATE TABLE " + getJobClassTable() +
                    "(" +
                    "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "   jobclass VARCHAR NOT NULL," +
                    "   jobtype VARCHAR NOT NULL," +
                    "   jobmaxcputime INTEGER, " +
                    "   jobmaxmemorysize INTEGER, " +
                    "   jobmaxnetworksize INTEGER, " +
                    "   jobmaxfilesize INTEGER, " +
                    "   jobmaxwalltime INTEGER, " +
                    "   partitionname VARCHAR, " +
                    "   created TIMESTAMP " +
                    ");";

    /**
     * Pool of job unique ids: one row per id with its availability, owner, state and current job.
     */
    private final String CREATE_JOB_UNIQUE_ID_SCRIPT =
            "CREATE TABLE " + getJobUniqueIdTable() +
                    "(" +
                    "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "   uniqueid INTEGER NOT NULL," +
                    "   usedby VARCHAR," +
                    "   isavailable BOOLEAN NOT NULL, " +
                    "   updateat TIMESTAMP, " +
                    "   state VARCHAR, " +
                    "   currentjobid BIGINT " +
                    ");";

    private final String CREATE_JOB_INIT_SCRIPT =
            "CREATE TABLE " + getJobInitTable() +
                    "(" +
                    "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "   initiatorid INTEGER NOT NULL," +
                    "   initiatorclass VARCHAR NOT NULL," +
                    "   initstartat TIMESTAMP, " +
                    "   initstopat TIMESTAMP, " +
                    "   state VARCHAR, " +
                    "   currentjobid INTEGER " +
                    ");";

    private final String CREATE_JOB_INPUT_SCRIPT =
            "CREATE TABLE " + getJobInputTable() +
                    "(" +
                    "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "   jobqid INTEGER," +
                    "   jobqname VARCHAR," +
                    "   jobqclass VARCHAR, " +
                    "   jobqtype VARCHAR, " +
                    "   jobqmsgclass VARCHAR, " +
                    "   jobqtime INTEGER, " +
                    "   jobqdataset VARCHAR, " +
                    "   status VARCHAR, " +
                    "   jobfileName VARCHAR, " +
                    "   isspoolfilejob BOOLEAN, " +
                    "   jobdisposition VARCHAR, " +
                    "   jobdebugport INTEGER, " +
                    "   jobowneruser VARCHAR, " +
                    "   jobownergroups VARCHAR, " +
                    "   jobqsubmittimestamp TIMESTAMP, " +
                    "   jobqinitiatedtimestamp TIMESTAMP, " +
                    "   jobqcompletedtimestamp TIMESTAMP, " +
                    "   jobqlastmessage VARCHAR, " +
                    "   resources VARCHAR, " +
                    "   jobpriority INTEGER " +
                    ");";

    /**
     * Each output row points at its job input row, with cascade deletion declared on that
     * reference.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT =
            "CREATE TABLE " + getJobOutputTable() +
                    "(" +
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
            "CREATE TABLE " + getJobStepAssignTable() +
                    "(" +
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

    /**
     * Cards point at the job output, not at a step assign row. The stepname column is what links a
     * card back to its step when outputs are restored.
     */
    private final String CREATE_QUECARD_SCRIPT =
            "CREATE TABLE " + getJobQueueTable() +
                    "(" +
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

    // creation of DTRSETP table
    private final String CREATE_DTRSETP_TABLE =
            "CREATE TABLE " + getDTRSETPTable() +
                    "(keyval VARCHAR PRIMARY KEY,value VARCHAR);";


    /**
     * A second insert with the same jobqid fails with a SQLException instead of adding a
     * duplicate.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT =
            "CREATE UNIQUE INDEX ji_unique_id_constraint ON " + getJobInputTable() + "(jobqid);";
    private final String CREATE_JOBOUTPUT_CONSTRAINT =
            "CREATE UNIQUE INDEX jo_unique_id_constraint ON " + getJobOutputTable() + "(jobqid);";
    private final String CREATE_JOBUNIQUE_CONSTRAINT =
            "CREATE UNIQUE INDEX unique_constraint ON " + getJobUniqueIdTable() + "(uniqueid);";


    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;
    /**
     * Blank final, assigned once in the constructor because the query needs the table name from
     * getJobUniqueIdTable().
     */
    private final String SELECT_JOB_UNIQUE_ID_QUERY;

    @Override
    public void checkAndUpdateDatabase() {
        if (hasCheckedForTables) {
            return;
        }

        // The connection is opened before any script runs, so an unreachable database takes the
        // error branch. In both error branches hasCheckedForTables stays false, and the next call
        // tries again.
        try (Connection con = JobPersistenceDB.getConnection()) {
            executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts);
            hasCheckedForTables = true;
        } catch (SQLException e) {
            EBP.log(true, "HCI001E", new Object[]{"Failed to create SQLite tables " + Objects.toString(e.getMessage(), "")});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Select the root GDG data set names from the dcb table.
     * Add the limit statement as LIMIT ?,? for SQLite
     *
     * @param gdgName - the data set name
     * @param pageSize - the page size
     * @param pageIndex - the page index
     * @param sortBy - the column to sort on
     * @param sortDirection - the direction to sort the data
     * @return a list of root gdg data set names
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
        // SQLite takes the offset and row count as the two placeholders of LIMIT ?,?.
        sb.append(" LIMIT ?,? ");
        String selectQuery = sb.toString();
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }

    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

    @Override
    protected String getCreateJobIdSequenceScript() {
        // No separate sequence script is returned; the sequence table is created from
        // tablesAndTheirCreateScripts like the other tables.
        return null;
    }

    /**
     * Each id comes from a new row of the sequence table and runs from 10000 to 99999, then starts
     * over, as the sequences of the other databases do.
     */
    @Override
    public synchronized Integer acquireJobUniqueIdFromSequence() {
        // The sequence table must exist before the insert, so the schema check runs first on every
        // call.
        checkAndUpdateDatabase();
        try (Connection conn = JobPersistenceDB.getConnection();
             PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getJobIDSequence() + " DEFAULT VALUES", Statement.RETURN_GENERATED_KEYS)) {
            // Inserting a row with no values makes AUTOINCREMENT produce the next key. That key is
            // always higher than any key issued before, even after old rows are deleted.
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    long next = rs.getLong(1);
                    // Older rows are deleted so the table never holds more than the newest key.
                    try (PreparedStatement delete = conn.prepareStatement("DELETE FROM " + getJobIDSequence() + " WHERE id < ?")) {
                        delete.setLong(1, next);
                        delete.executeUpdate();
                    }
                    // For example, key 1 gives 10000, key 90000 gives 99999, and key 90001 wraps
                    // back to 10000. The result stays below 100000, so the int cast keeps it
                    // whole.
                    return (int) (10000 + (next - 1) % 90000);
                }
            }
        } catch (SQLException e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id from sequence " + e.getMessage()});
        }
        // Reached when the insert yields no generated key or a SQLException was logged, so callers
        // get null rather than an id.
        return null;
    }

    /**
     * SQLite paging: LIMIT offset,count.
     */
    @Override
    public String getPaginationFilter() {
        // Same offset,count placeholder order as selectRootGDGdcbData.
        return " LIMIT ?,? ";
    }
}
