/*
 * Creates the job-tracking schema on PostgreSQL where its tables are missing, and adds
 * PostgreSQL's paging clause to the root GDG query. The constructor fills an insertion-ordered map
 * from each table name to its CREATE TABLE statement. checkAndUpdateDatabase walks that map, runs
 * only the statements whose tables doesTableExist reports absent, and then sets the inherited
 * hasCheckedForTables flag. selectRootGDGdcbData takes the query text from prepareRootGdgDcbQuery,
 * appends the paging clause and passes it to executeSelectRootGDGdcbQuery to bind and run.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBPostgres extends JobPersistenceDBGeneric{

    /**
     * The CREATE_* strings and the map are set by their field initializers before this body runs,
     * even though they are declared below it, so each put stores a finished statement and not
     * null.
     */
    protected  JobPersistenceDBPostgres(){
        //must be in order to avoid referencing nonexistant table
        tablesAndTheirCreateScripts.put(getJobClassTable(),CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(),CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        // Output rows reference input rows, and step-assign and queue rows reference output rows.
        // On an empty database, creating output before input would make its REFERENCES clause name
        // a table that does not exist yet.
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
    }
    /**
     * BIGSERIAL gives each table an auto-incrementing 64-bit key, which is why the foreign-key
     * columns below are BIGINT. Each table name is read from its getter once, while the instance
     * is being built.
     */
    private final String CREATE_JOB_CLASS_SCRIPT="CREATE TABLE "
            + getJobClassTable()
            + "("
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

    private final String CREATE_JOB_INIT_SCRIPT="CREATE TABLE "
            + getJobInitTable()
            + "("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   initiatorid INTEGER NOT NULL,"
            + "   initiatorclass VARCHAR NOT NULL,"
            + "   initstartat TIMESTAMP, "
            + "   initstopat TIMESTAMP, "
            + "   state VARCHAR, "
            + "   currentjobid INTEGER "
            + ");";

    private final String CREATE_JOB_INPUT_SCRIPT="CREATE TABLE "
            + getJobInputTable()
            + "("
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
     * ON DELETE CASCADE removes an input's output rows when the input is deleted, and step-assign
     * and queue rows cascade from output in turn. Deleting one input row therefore clears its rows
     * in all three dependent tables.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT="CREATE TABLE "
            + getJobOutputTable()
            + "("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   jobqid INTEGER,"
            + "   refjobinputid BIGINT REFERENCES "
            + getJobInputTable() + " ON DELETE CASCADE,"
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
     * Step rows hang off an output row, not directly off the input row.
     */
    private final String CREATE_STEP_ASSIGN_SCRIPT="CREATE TABLE "
            + getJobStepAssignTable()
            + "("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   refjoboutputid BIGINT REFERENCES "
            + getJobOutputTable()+ " ON DELETE CASCADE,"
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

    private final String CREATE_QUECARD_SCRIPT="CREATE TABLE "
            + getJobQueueTable()
            + "("
            + "   id BIGSERIAL PRIMARY KEY,"
            + "   refjoboutputid BIGINT REFERENCES "
            + getJobOutputTable() + " ON DELETE CASCADE,"
            + "   jobqid INTEGER,"
            + "   type VARCHAR,"
            + "   msgclass VARCHAR,"
            + "   disposition VARCHAR,"
            + "   destination VARCHAR,"
            + "   jnm VARCHAR,"
            + "   fno VARCHAR,"
            + "   lst VARCHAR,"
            + "   priority INTEGER,"
            + "   stepname VARCHAR"
            + ");";

    /**
     * keyval is the primary key, so inserting a second row with an existing key fails instead of
     * adding a duplicate.
     */
    private final String CREATE_DTRSETP_TABLE="CREATE TABLE "
    		+ getDTRSETPTable()
    		+ "("
    		+ "keyval VARCHAR PRIMARY KEY,"
    		+ "value VARCHAR);";

    /**
     * LinkedHashMap iterates in insertion order, and the creation loop depends on that to create
     * referenced tables first.
     */
    Map<String,String> tablesAndTheirCreateScripts=new LinkedHashMap<>();

    @Override
    public void checkAndUpdateDatabase(){
        // After one complete pass, later calls return at once without opening a connection.
        if (hasCheckedForTables){return;}
        try (Connection con =JobPersistenceDB.getConnection()){
            // check for tables, if they do not exist create them
            if (this.driver != null) {
                // Loads the configured JDBC driver by name. An unknown name throws
                // ClassNotFoundException before any table is checked.
                Class.forName(driver);
            }
            for (Map.Entry<String,String> tablesAndScripts:tablesAndTheirCreateScripts.entrySet()){
                // Existing tables are left untouched, so a column added to a script here never
                // reaches a database that already has that table.
                if(!doesTableExist(con,tablesAndScripts.getKey())){
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate(tablesAndScripts.getValue());
                    stmt.close();
                }
            }
            // Reached only when every missing table was created. If a statement throws, the flag
            // stays false, and the next call repeats the loop, skipping tables that now exist.
            hasCheckedForTables = true;
        } catch (SQLException e) {
            // Handle errors for JDBC
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // Handle errors for Class.forName
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the instance, so page requests through one object run one at a time.
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(
            String gdgName,
            int pageSize,
            int pageIndex,
            String sortBy,
            String sortDirection) {
        // prepareRootGdgDcbQuery builds the query body from the GDG name and sort options; this
        // class adds only the paging text.
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);

        // dialect-specific pagination
        sb.append(" OFFSET ? LIMIT ? ");

        // The first placeholder is the row offset and the second is the page size. The SQL Server
        // variant uses the same order, so executeSelectRootGDGdcbQuery binds both dialects the
        // same way.
        String selectQuery =sb.toString();
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }
}
