/*
 * Provides the IBM DB2 variant of the job persistence layer. The constructor registers DB2 `CREATE
 * TABLE` scripts and `ALTER TABLE` constraint scripts in insertion order, and it builds the DB2
 * query that picks a free unique id. Each writer first calls `checkAndUpdateDatabase`, which hands
 * both maps to `executeMetadataScripts` until one run succeeds. The writers then bind DTO fields
 * by position into shared SQL statement constants. They run as `synchronized` methods on this
 * instance and open a fresh connection from `JobPersistenceDB.getConnection` for each call.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBIBMDB2 extends JobPersistenceDBGeneric {

    /**
     * Field initializers run after `super()` and before the rest of this body, so the script
     * strings and the create-script map are already set when they are used below.
     */
    protected JobPersistenceDBIBMDB2() {
        super();
        // dependent table will follow parent table

        tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobUniqueIdTable(), CREATE_JOB_UNIQUE_ID_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
        // The output table is put after the input table, and the step-assign and queue tables
        // after the output table, so each table named in a `REFERENCES` clause already exists when
        // its dependants are created.
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
        // Adds the generic tables' scripts to the same ordered map, passing the DB2 spellings for
        // an identity primary key, big integer, small integer and timestamp columns.
        putDAOTableScripts(tablesAndTheirCreateScripts, "BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY", "BIGINT", "SMALLINT", "TIMESTAMP");
        // `LinkedHashMap` keeps the order of puts, so constraints are handed over as input,
        // output, then unique id.
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();
        tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobUniqueIdTable(), CREATE_JOBUNIQUE_CONSTRAINT);

        // Picks a single row among those marked available: the one with the oldest `updateat`,
        // with ties broken by the lowest `id`.
        SELECT_JOB_UNIQUE_ID_QUERY = "select * from " + getJobUniqueIdTable() + " where isavailable = true  order by updateat asc, id asc  FETCH FIRST 1 ROWS ONLY";
    }

    private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE " + getJobClassTable() +
            " (" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   jobclass VARCHAR(2) NOT NULL," +
            "   jobtype VARCHAR(10) NOT NULL," +
            "   jobmaxcputime INTEGER," +
            "    jobmaxmemorysize INTEGER," +
            "    jobmaxnetworksize INTEGER," +
            "    jobmaxfilesize INTEGER," +
            "    jobmaxwalltime INTEGER," +
            "    partitionname VARCHAR(10)," +
            "    created TIMESTAMP ," +
            "   PRIMARY KEY (id) );";
    /**
     * Unlike the other tables, this one declares no primary key. Uniqueness of `uniqueid` comes
     * only from `CREATE_JOBUNIQUE_CONSTRAINT`.
     */
    private final String CREATE_JOB_UNIQUE_ID_SCRIPT = "CREATE TABLE " + getJobUniqueIdTable() +
            "(" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   uniqueid INTEGER NOT NULL," +
            "   usedby VARCHAR(50)," +
            "   isavailable SMALLINT NOT NULL," +
            "    updateat TIMESTAMP," +
            "    state VARCHAR(25)," +
            "    currentjobid BIGINT );";
    private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE " + getJobInitTable() +
            " (" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   initiatorid INTEGER NOT NULL," +
            "   initiatorclass VARCHAR(2) NOT NULL," +
            "   initstartat TIMESTAMP," +
            "    initstopat TIMESTAMP," +
            "    state VARCHAR(25)," +
            "    currentjobid INTEGER ," +
            "   PRIMARY KEY (id) );";
    private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE " + getJobInputTable() +
            " (" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   jobqid INTEGER NOT NULL," +
            "   jobqname VARCHAR(100)," +
            "   jobqclass VARCHAR(2)," +
            "    jobqtype VARCHAR(25)," +
            "    jobqmsgclass VARCHAR(2)," +
            "    jobqtime INTEGER," +
            "    jobqdataset VARCHAR(250)," +
            "    status VARCHAR(25)," +
            "    jobfileName VARCHAR(250)," +
            "    isspoolfilejob BOOLEAN," +
            "    jobdisposition VARCHAR(2)," +
            "    jobdebugport INTEGER," +
            "    jobowneruser VARCHAR(100)," +
            "    jobownergroups VARCHAR(100)," +
            "    jobqsubmittimestamp TIMESTAMP," +
            "    jobqinitiatedtimestamp TIMESTAMP," +
            "    jobqcompletedtimestamp TIMESTAMP," +
            "    jobqlastmessage VARCHAR(250)," +
            "    resources VARCHAR(250) ," +
            "   PRIMARY KEY (id) );";
    /**
     * `ON DELETE CASCADE` chains down the tables: deleting one input row removes its output rows,
     * and through the step-assign and queue foreign keys it also removes their rows.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE " + getJobOutputTable() +
            " (" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   jobqid INTEGER NOT NULL," +
            "   refjobinputid BIGINT," +
            "   outqname VARCHAR(100)," +
            "   outqreturncode INTEGER," +
            "   outqmessageclass VARCHAR(2)," +
            "   outqlastmessage VARCHAR(250)," +
            "   status VARCHAR(25)," +
            "   isspoolfile BOOLEAN," +
            "   outqlastcompletedstep VARCHAR(100)," +
            "   outqcreatetimestamp TIMESTAMP," +
            "   PRIMARY KEY (id) ," +
            "   FOREIGN KEY (refjobinputid)            REFERENCES " + getJobInputTable() + " (id) ON DELETE CASCADE);";
    private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE " + getJobStepAssignTable() +
            " (" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   refjoboutputid BIGINT," +
            "   failure BOOLEAN," +
            "   stepinput BOOLEAN," +
            "   stepappend BOOLEAN," +
            "   stepclean BOOLEAN," +
            "   stepname VARCHAR(100)," +
            "   stepdname VARCHAR(100)," +
            "   stepmsgclass VARCHAR(2)," +
            "   stepwriter VARCHAR(100)," +
            "   steprc INTEGER," +
            "   stepdatasetname VARCHAR(100)," +
            "   stepform VARCHAR(100)," +
            "   stepcommentname VARCHAR(100)," +
            "   stepstartdate TIMESTAMP," +
            "   stependdate TIMESTAMP," +
            "   PRIMARY KEY (id) ," +
            "   FOREIGN KEY (refjoboutputid)            REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE);";
    private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE " + getJobQueueTable() +
            " (" +
            "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
            "   refjoboutputid BIGINT," +
            "   jobqid INTEGER," +
            "   type VARCHAR(25)," +
            "   msgclass VARCHAR(2)," +
            "   disposition VARCHAR(2)," +
            "   destination VARCHAR(100)," +
            "   jnm VARCHAR(100)," +
            "   fno VARCHAR(100)," +
            "   lst VARCHAR(100)," +
            "   priority INTEGER," +
            "   stepname VARCHAR(100)," +
            "   isDefaultCard BOOLEAN," +
            "   isInheritedCard BOOLEAN," +
            "   PRIMARY KEY (id)," +
            "    FOREIGN KEY (refjoboutputid)            REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE);";

    /**
     * Holds simple string pairs, with `keyval` as the primary key, so a key can appear only once.
     */
    private final String CREATE_DTRSETP_TABLE = "CREATE TABLE " + getDTRSETPTable() + "( keyval VARCHAR(100) NOT NULL, " +
            "value VARCHAR(100), PRIMARY KEY (keyval) );";

    /**
     * These three scripts make `jobqid` unique in the input and output tables and `uniqueid`
     * unique in the unique-id table, so a duplicate insert fails with an `SQLException`.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE " + getJobInputTable() + " ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";
    private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE " + getJobOutputTable() + " ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";
    private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE " + getJobUniqueIdTable() + " ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";
    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;

    private final String SELECT_JOB_UNIQUE_ID_QUERY;

    /**
     * Runs the metadata scripts at most once per successful attempt. The flag is set only after
     * `executeMetadataScripts` returns, so a failure is retried on the next call. Exceptions are
     * printed and not rethrown, so callers go on to their own SQL anyway.
     */
    @Override
    public void checkAndUpdateDatabase() {
        if( hasCheckedForTables) {
            return;
        }
        try {
            executeMetadataScripts(true, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts);
            hasCheckedForTables = true;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds seven parameters in the order of `UPDATE_JOB_INITIATOR_SQL`, with `generatedID` last
     * as the row key. A failure is logged under `HCI001E` instead of being thrown.
     */
    @Override
    public synchronized void updateJobInitiator(JobInitiatorDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = JobPersistenceDB.getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {
            pstmt.setInt(1, dto.initiatorId);
            pstmt.setString(2, dto.initiatorClassName);
            // Null start, stop and job id values are sent as SQL NULL; any other value is bound
            // with its typed setter.
            if (dto.initStartAt == null) {
                pstmt.setNull(3, Types.VARCHAR);
            } else {
                pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
            }
            if (dto.initStopAt == null) {
                pstmt.setNull(4, Types.VARCHAR);
            } else {
                pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
            }
            pstmt.setString(5, dto.state);
            if (dto.currentJobId == null) {
                pstmt.setNull(6, Types.VARCHAR);
            } else {
                // `intValue` takes the `int` value, matching the `INTEGER` column `currentjobid`
                // in the initiator table.
                pstmt.setLong(6, dto.currentJobId.intValue());
            }
            pstmt.setLong(7, dto.generatedID);

            int rowsAffected = pstmt.executeUpdate();
            // Zero rows (no match on `generatedID`) or more than one row is logged, not thrown, so
            // the caller cannot tell from the return.
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry"});
            }
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry " + ex.getMessage()});
        }
    }


    /**
     * Returns the identity key DB2 generated for the new row, or 0 when no row was inserted or no
     * key came back. An `SQLException` propagates to the caller, and try-with-resources closes the
     * statement and connection either way.
     */
    @Override
    public synchronized long insertJobInput(JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try (Connection conn = JobPersistenceDB.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
        pstmt.setInt(1, dto.jobQId);
        pstmt.setString(2, dto.jobQName);
        pstmt.setString(3, dto.jobQClass);
        pstmt.setString(4, dto.jobQType);
        pstmt.setString(5, dto.jobQMsgClass);
        if (dto.jobQTime == null) {
            pstmt.setNull(6, Types.VARCHAR);
        } else {
            pstmt.setInt(6, dto.jobQTime);
        }
        pstmt.setString(7, dto.jobQDataset);
        pstmt.setString(8, dto.status);
        pstmt.setString(9, dto.jobFileName);
        pstmt.setBoolean(10, dto.isSpoolFileJob);
        pstmt.setString(11, dto.jobDisposition);
        if (dto.jobDebugPort == null) {
            pstmt.setNull(12, Types.VARCHAR);
        } else {
            pstmt.setInt(12, dto.jobDebugPort.intValue());
        }
        pstmt.setString(13, dto.jobOwnerUser);
        pstmt.setString(14, dto.jobOwnerGroups);
        pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
        pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
        pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));
        pstmt.setString(18, dto.jobQLastMessage);
        pstmt.setString(19, dto.resources);
        // Twenty parameters are bound here, with `jobPriority` last, in the order
        // `INSERT_JOB_INPUT_SQL` expects.
        pstmt.setInt(20, dto.jobPriority);
        int affectedRows = pstmt.executeUpdate();
        if (affectedRows > 0) {
            // `RETURN_GENERATED_KEYS` on the prepared statement is what makes this result set hold
            // the identity value in column 1.
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        EBP.log(true, "HCI001E", new Object[]{"Could not insert job input "});
        return 0;
        }
    }

    /**
     * Binds 17 value parameters and then `persistID` as the row key. `jobQId`, name and type are
     * not bound, so positions here are shifted from those in `insertJobInput`. An `SQLException`
     * propagates, while a row count other than one is only logged.
     */
    @Override
    public synchronized void updateJobInput(JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try (Connection conn = JobPersistenceDB.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {
        pstmt.setString(1, dto.jobQClass);
        pstmt.setString(2, dto.jobQMsgClass);
        if (dto.jobQTime == null) {
            pstmt.setNull(3, Types.VARCHAR);
        } else {
            pstmt.setInt(3, dto.jobQTime);
        }
        pstmt.setString(4, dto.jobQDataset);
        pstmt.setString(5, dto.status);
        pstmt.setString(6, dto.jobFileName);
        pstmt.setBoolean(7, dto.isSpoolFileJob);
        pstmt.setString(8, dto.jobDisposition);
        if (dto.jobDebugPort == null) {
            pstmt.setNull(9, Types.VARCHAR);
        } else {
            pstmt.setInt(9, dto.jobDebugPort.intValue());
        }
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
        if (rowsAffected != 1) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job input entry"});
        }
        }
    }



    @Override
    public synchronized long insertJobUniqueId(List<Integer> ignoredUniqueIds) {
        try {
            Connection conn = JobPersistenceDB.getConnection();
            // With auto-commit off, rows become visible only at the explicit commits below.
            conn.setAutoCommit(false);
            PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS);
            // Each `contains` call scans the list, so the list is searched once per candidate
            // number.
            for (int i = 10000; i <= 99999; ++i) {
                if (ignoredUniqueIds.contains(i)) {
                    continue;
                }
                pstmt.setInt(1, i);
                pstmt.setNull(2, Types.VARCHAR);
                pstmt.setBoolean(3, Boolean.TRUE);
                // Every row gets the current time, so all these ids sort by `id` under the acquire
                // query's ordering.
                pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
                pstmt.setString(5, "AVAILABLE");
                pstmt.setNull(6, Types.VARCHAR);
                pstmt.addBatch();
                // Flushes whenever `i` is a multiple of 100. The first flush holds only 10000;
                // then each of 10001..10100, 10101..10200 and so on holds 100 rows. If a multiple
                // of 100 is in the ignore list, that flush is skipped and its rows go out with the
                // next one.
                if (i % 100 == 0) {
                    pstmt.executeBatch();
                    conn.commit();
                }
            }
            // Sends and commits whatever rows remain after the last multiple of 100.
            pstmt.executeBatch();
            conn.commit();
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job unique id entry " + ex.getMessage()});
        }
        return 0;
    }

    /**
     * Takes the base query from `prepareRootGdgDcbQuery` and adds DB2 paging to it.
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);

        // Leaves two placeholders, for the row offset and the row count, which
        // `executeSelectRootGDGdcbQuery` binds from `pageSize` and `pageIndex`.
        sb.append(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY;");

        String selectQuery = sb.toString();

        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);

    }

    /**
     * Runs the DB2 single-row query built in the constructor. Being `synchronized`, two callers on
     * this instance do not run the selection at the same time.
     */
    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

    /**
     * Uses DB2's `VALUES NEXT VALUE FOR` form, which yields one row holding the sequence's next
     * value.
     */
    @Override
    protected String getJobIdSequenceNextValueQuery() {
        return "VALUES NEXT VALUE FOR " + getJobIDSequence();
    }
}
