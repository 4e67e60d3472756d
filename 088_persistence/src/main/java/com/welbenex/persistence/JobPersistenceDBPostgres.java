/*
 * Supplies PostgreSQL-specific table definitions and SQL on top of JobPersistenceDBGeneric, which
 * runs the actual statements. The constructor fills insertion-ordered maps from table name to
 * CREATE TABLE script and to ALTER TABLE constraint script, and builds the query used to pick a
 * job unique id. checkAndUpdateDatabase hands both maps to the inherited executeMetadataScripts,
 * while the GDG paging and unique id methods only build PostgreSQL SQL text and delegate execution
 * to inherited helpers.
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
     * Field initializers run before this body, so every script string referenced here is already
     * built when it is put into the map.
     */
    protected JobPersistenceDBPostgres() {
        // LinkedHashMap iterates in insertion order, so job input comes before job output, and job
        // output before step assign and queue, matching the REFERENCES clauses in those scripts.
        tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
        tablesAndTheirCreateScripts.put(getPropertyChangeLogTable(), CREATE_PROPERTY_CHANGE_LOG_SCRIPT);
        // Only the job input and job output tables receive extra constraints, and they are
        // registered after the create scripts.
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();
        tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
        // Picks at most one row still marked available, taking the least recently updated first
        // and breaking equal timestamps by the lowest id.
        this.SELECT_JOB_UNIQUE_ID_QUERY = "select * "
                + " from " + this.getJobUniqueIdTable()
                + " where isavailable = true "
                + " order by updateat asc, id asc "
                + " limit 1";
    }

    /*
    Note: the id column is given a type of BIGSERIAL which automatically creates a sequence similar to the oracle identity column.
     */
    private final String CREATE_JOB_CLASS_SCRIPT="CREATE TABLE "+ getJobClassTable() +"("
        + "   id BIGSERIAL PRIMARY KEY,"
        + "   jobclass VARCHAR NOT NULL,"
        + "   jobtype VARCHAR NOT NULL,"
        + "   jobmaxcputime INTEGER, "
        + "   jobmaxmemorysize INTEGER, "
        + "   jobmaxnetworksize INTEGER, "
        + "   jobmaxfilesize INTEGER, "
        + "   jobmaxwalltime INTEGER, "
        + "   partitionname VARCHAR, "
        + "   created TIMESTAMP "
        + ");";

    private final String CREATE_JOB_UNIQUE_ID_SCRIPT="CREATE TABLE "+ getJobUniqueIdTable() +"("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   uniqueid INTEGER NOT NULL,"
            + "   usedby VARCHAR(50),"
            + "   isavailable boolean NOT NULL, "
            + "   updateat TIMESTAMP, "
            + "   state VARCHAR(25), "
            + "   currentjobid LONG "
            + ");";


    private final String CREATE_JOB_INIT_SCRIPT="CREATE TABLE "+ getJobInitTable() +"("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   initiatorid INTEGER NOT NULL,"
            + "   initiatorclass VARCHAR NOT NULL,"
            + "   initstartat TIMESTAMP, "
            + "   initstopat TIMESTAMP, "
            + "   state VARCHAR, "
            + "   currentjobid INTEGER "
            + ");";

    private final String CREATE_JOB_INPUT_SCRIPT="CREATE TABLE "+ getJobInputTable() +"("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   jobqid INTEGER,"
            + "   jobqname VARCHAR,"
            + "   jobqclass VARCHAR, "
            + "   jobqtype VARCHAR, "
            + "   jobqmsgclass VARCHAR, "
            + "   jobqtime INTEGER, "
            + "   jobqdataset VARCHAR, "
            + "   status VARCHAR, "
            + "   jobfileName VARCHAR, "
            + "   isspoolfilejob BOOLEAN, "
            + "   jobdisposition VARCHAR, "
            + "   jobdebugport INTEGER, "
            + "   jobowneruser VARCHAR, "
            + "   jobownergroups VARCHAR, "
            + "   jobqsubmittimestamp TIMESTAMP, "
            + "   jobqinitiatedtimestamp TIMESTAMP, "
            + "   jobqcompletedtimestamp TIMESTAMP, "
            + "   jobqlastmessage VARCHAR, "
            + "   resources VARCHAR, "
            + "   jobpriority INTEGER "
            + ");";

    /**
     * Each output row points at its job input row, and ON DELETE CASCADE removes it along with
     * that input row.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT="CREATE TABLE "+ getJobOutputTable() +"("
        + "   id BIGSERIAL PRIMARY KEY,"
        + "   jobqid INTEGER,"
        + "   refjobinputid BIGINT REFERENCES "+ getJobInputTable() +" ON DELETE CASCADE,"
        + "   outqname VARCHAR,"
        + "   outqreturncode INTEGER,"
        + "   outqmessageclass VARCHAR,"
        + "   outqlastmessage VARCHAR,"
        + "   status VARCHAR,"
        + "   isspoolfile BOOLEAN,"
        + "   outqlastcompletedstep VARCHAR,"
        + "   outqcreatetimestamp TIMESTAMP"
        + ");";

    /**
     * Step assignments hang off a job output row, so deleting a job input row cascades through its
     * output rows down to these rows.
     */
    private final String CREATE_STEP_ASSIGN_SCRIPT="CREATE TABLE "+ getJobStepAssignTable() +"("
        + "   id BIGSERIAL PRIMARY KEY,"
        + "   refjoboutputid BIGINT REFERENCES "+ getJobOutputTable() +" ON DELETE CASCADE,"
        + "   failure BOOLEAN,"
        + "   stepinput BOOLEAN,"
        + "   stepappend BOOLEAN,"
        + "   stepclean BOOLEAN,"
        + "   stepname VARCHAR,"
        + "   stepdname VARCHAR,"
        + "   stepmsgclass VARCHAR,"
        + "   stepwriter VARCHAR,"
        + "   steprc INTEGER,"
        + "   stepdatasetname VARCHAR,"
        + "   stepform VARCHAR,"
        + "   stepcommentname VARCHAR,"
        + "   stepstartdate TIMESTAMP,"
        + "   stependdate TIMESTAMP"
        + ");";

    /**
     * Queue cards also reference a job output row and are removed with it through the same cascade
     * chain as step assignments.
     */
    private final String CREATE_QUECARD_SCRIPT="CREATE TABLE "+ getJobQueueTable() +"("
        + "   id BIGSERIAL PRIMARY KEY,"
        + "   refjoboutputid BIGINT REFERENCES "+ getJobOutputTable() +" ON DELETE CASCADE,"
        + "   jobqid INTEGER,"
        + "   type VARCHAR,"
        + "   msgclass VARCHAR,"
        + "   disposition VARCHAR,"
        + "   destination VARCHAR,"
        + "   jnm VARCHAR,"
        + "   fno VARCHAR,"
        + "   lst VARCHAR,"
        + "   priority INTEGER,"
        + "   stepname VARCHAR,"
        + "   isDefaultCard BOOLEAN,"
        + "   isInheritedCard BOOLEAN"
        + ");";

    /**
     * Each row records one property change, with the user, their groups, the old and new value,
     * and the time of the change.
     */
    private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT="CREATE TABLE "+ getPropertyChangeLogTable() +"("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   username VARCHAR,"
            + "   usergroups VARCHAR,"
            + "   propertyname VARCHAR,"
            + "   oldvalue VARCHAR,"
            + "   newvalue VARCHAR,"
            + "   updatetimestamp TIMESTAMP"
            + ");";

    /**
     * A plain key/value table; because keyval is the primary key, inserting a duplicate key fails.
     */
    private final String CREATE_DTRSETP_TABLE="CREATE TABLE "+ getDTRSETPTable() +"("
            + "keyval VARCHAR PRIMARY KEY,"
            + "value VARCHAR);";

    /**
     * Added after creation, so a second job input row with the same jobqid is rejected.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE " + getJobInputTable() + " " +
            "ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";

    /**
     * Likewise limits job output to one row per jobqid.
     */
    private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE " + getJobOutputTable() + " " +
            "ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";

    private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE " + getJobUniqueIdTable() + " " +
            "ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";

    /**
     * Initialized at declaration so the constructor can add to it immediately; the constraint map
     * is instead created inside the constructor.
     */
    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;

    /**
     * Final but assigned in the constructor, because it depends on getJobUniqueIdTable().
     */
    private final String SELECT_JOB_UNIQUE_ID_QUERY;

    @Override
    public void checkAndUpdateDatabase() {
        // Once a run has succeeded, later calls return at once without touching the database.
        if (hasCheckedForTables) return;
        try {
            // Both maps are passed in their insertion order, so referenced tables precede the
            // tables that reference them.
            executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts);
            // Set only after executeMetadataScripts returns normally; if it throws, the flag stays
            // false and the next call tries again.
            hasCheckedForTables = true;
        } catch (SQLException e) {
            // Exceptions are printed and not rethrown, so callers get no signal that setup failed.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects a page of the root generation data sets of the given GDG.
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {
        // The base query already carries the GDG filter and the requested sort; a stable sort
        // order is what makes offset paging return consistent pages.
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
        // PostgreSQL accepts OFFSET before LIMIT; the two placeholders are left for
        // executeSelectRootGDGdcbQuery to bind from pageIndex and pageSize.
        sb.append(" OFFSET ? LIMIT ? ");

        String selectQuery = sb.toString();

        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }

    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        // Being synchronized, this method lets only one thread at a time on this instance run the
        // select for an available id.
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

}
