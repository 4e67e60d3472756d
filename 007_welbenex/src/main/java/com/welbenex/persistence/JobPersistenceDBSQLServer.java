/*
 * Creates the job-tracking schema on SQL Server where its tables are missing, and adds SQL
 * Server's OFFSET/FETCH paging to the root GDG query. The constructor records table names and
 * CREATE TABLE statements in an insertion-ordered map. checkAndUpdateDatabase runs the statements
 * for absent tables in that order and marks the check done through the inherited
 * hasCheckedForTables flag. selectRootGDGdcbData appends the paging clause to the query from
 * prepareRootGdgDcbQuery and hands the text to executeSelectRootGDGdcbQuery.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBSQLServer extends JobPersistenceDBGeneric{

    /**
     * Field initializers run before this body, so the CREATE_* strings and the map below are
     * already built when they are put here.
     */
    protected  JobPersistenceDBSQLServer(){
        //must be in order to avoid referencing nonexistant table
        tablesAndTheirCreateScripts.put(getJobClassTable(),CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(),CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        // Each table that carries a REFERENCES clause comes after the table it names. Output
        // follows input, and step-assign and queue follow output, so each foreign key points at an
        // existing table when its statement runs.
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(),CREATE_DTRSETP_TABLE);
    }
    /**
     * IDENTITY(1,1) numbers rows from 1 and adds 1 per insert, so ids run 1, 2, 3. Strings use
     * NVARCHAR(255), which stores Unicode but caps each value at 255 characters.
     */
    private final String CREATE_JOB_CLASS_SCRIPT="CREATE TABLE "
            + getJobClassTable()
            + "("
            + "   id BIGINT IDENTITY(1,1) PRIMARY KEY,"
            + "   jobclass NVARCHAR(255) NOT NULL,"
            + "   jobtype NVARCHAR(255) NOT NULL,"
            + "   jobmaxcputime INTEGER, " 
            + "   jobmaxmemorysize INTEGER, " 
            + "   jobmaxnetworksize INTEGER, " 
            + "   jobmaxfilesize INTEGER, " 
            + "   jobmaxwalltime INTEGER, " 
            + "   partitionname NVARCHAR(255), " 
            + "   created DATETIME "
            + ");";

    private final String CREATE_JOB_INIT_SCRIPT="CREATE TABLE "
            + getJobInitTable()
            + "("
            + "   id BIGINT IDENTITY(1,1) PRIMARY KEY,"
            + "   initiatorid INTEGER NOT NULL,"
            + "   initiatorclass NVARCHAR(255) NOT NULL,"
            + "   initstartat DATETIME, "
            + "   initstopat DATETIME, "
            + "   state NVARCHAR(255), "
            + "   currentjobid INTEGER "
            + ");";

    /**
     * Flags use bit, which holds 0 or 1, and timestamps use DATETIME. Values longer than 255
     * characters in any NVARCHAR column are rejected by SQL Server's default settings instead of
     * being stored.
     */
    private final String CREATE_JOB_INPUT_SCRIPT="CREATE TABLE "
            + getJobInputTable()
            + "("
            + "   id BIGINT IDENTITY(1,1) PRIMARY KEY,"
            + "   jobqid INTEGER,"
            + "   jobqname NVARCHAR(255),"
            + "   jobqclass NVARCHAR(255), "
            + "   jobqtype NVARCHAR(255), "
            + "   jobqmsgclass NVARCHAR(255), "
            + "   jobqtime INTEGER, "
            + "   jobqdataset NVARCHAR(255), "
            + "   status NVARCHAR(255), "
            + "   jobfileName NVARCHAR(255), "
            + "   isspoolfilejob bit, "
            + "   jobdisposition NVARCHAR(255), "
            + "   jobdebugport INTEGER, "
            + "   jobowneruser NVARCHAR(255), "
            + "   jobownergroups NVARCHAR(255), "
            + "   jobqsubmittimestamp DATETIME, "
            + "   jobqinitiatedtimestamp DATETIME, "
            + "   jobqcompletedtimestamp DATETIME, "
            + "   jobqlastmessage NVARCHAR(255), "
            + "   resources NVARCHAR(255), "
            + "   jobpriority INTEGER "
            + ");";

    /**
     * Deleting an input row cascades to its output rows, and from there to their step-assign and
     * queue rows.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT="CREATE TABLE "
            + getJobOutputTable()
            + "("
            + "   id BIGINT IDENTITY(1,1) PRIMARY KEY,"
            + "   jobqid INTEGER,"
            + "   refjobinputid BIGINT REFERENCES "
            + getJobInputTable() + " ON DELETE CASCADE,"
            + "   outqname NVARCHAR(255),"
            + "   outqreturncode INTEGER,"
            + "   outqmessageclass NVARCHAR(255),"
            + "   outqlastmessage NVARCHAR(255),"
            + "   status NVARCHAR(255),"
            + "   isspoolfile bit,"
            + "   outqlastcompletedstep NVARCHAR(255),"
            + "   outqcreatetimestamp DATETIME"
            + ");";

    /**
     * Each step row belongs to one output row through refjoboutputid.
     */
    private final String CREATE_STEP_ASSIGN_SCRIPT="CREATE TABLE "
            + getJobStepAssignTable()
            + "("
            + "   id BIGINT IDENTITY(1,1) PRIMARY KEY,"
            + "   refjoboutputid BIGINT REFERENCES "
            + getJobOutputTable()+ " ON DELETE CASCADE,"
            + "   failure bit,"
            + "   stepinput bit,"
            + "   stepappend bit,"
            + "   stepclean bit,"
            + "   stepname NVARCHAR(255),"
            + "   stepdname NVARCHAR(255),"
            + "   stepmsgclass NVARCHAR(255),"
            + "   stepwriter NVARCHAR(255),"
            + "   steprc INTEGER,"
            + "   stepdatasetname NVARCHAR(255),"
            + "   stepform NVARCHAR(255),"
            + "   stepcommentname NVARCHAR(255),"
            + "   stepstartdate DATETIME,"
            + "   stependdate DATETIME"
            + ");";

    private final String CREATE_QUECARD_SCRIPT="CREATE TABLE "
            + getJobQueueTable()
            + "("
            + "   id BIGINT IDENTITY(1,1) PRIMARY KEY,"
            + "   refjoboutputid BIGINT REFERENCES "
            + getJobOutputTable() + " ON DELETE CASCADE,"
            + "   jobqid INTEGER,"
            + "   type NVARCHAR(255),"
            + "   msgclass NVARCHAR(255),"
            + "   disposition NVARCHAR(255),"
            + "   destination NVARCHAR(255),"
            + "   jnm NVARCHAR(255),"
            + "   fno NVARCHAR(255),"
            + "   lst NVARCHAR(255),"
            + "   priority INTEGER,"
            + "   stepname NVARCHAR(255)"
            + ");";
    /**
     * keyval is the primary key, so each key can appear only once in this table.
     */
    private final String CREATE_DTRSETP_TABLE="CREATE TABLE "
    		+ getDTRSETPTable()
    		+ "("
    		+ "keyval NVARCHAR(255) PRIMARY KEY,"
    		+ "value NVARCHAR(255));";

    /**
     * The insertion order kept by LinkedHashMap is the order the creation loop uses.
     */
    Map<String,String> tablesAndTheirCreateScripts=new LinkedHashMap<>();

    @Override
    public void checkAndUpdateDatabase(){
        // Skips the schema check once a previous call has completed it.
        if (hasCheckedForTables){return;}
        try (Connection con =JobPersistenceDB.getConnection()){
            // check for tables, if they do not exist create them
            if (this.driver != null) {
                // The driver class is loaded only when a name is configured. If the class is not
                // found, no table is checked, and the flag stays false.
                Class.forName(driver);
            }
            for (Map.Entry<String,String> tablesAndScripts:tablesAndTheirCreateScripts.entrySet()){
                // Only absent tables are created; a table that already exists keeps its current
                // columns even if its script here differs.
                if(!doesTableExist(con,tablesAndScripts.getKey())){
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate(tablesAndScripts.getValue());
                    stmt.close();
                }
            }
            // Set only after the whole loop succeeds, so a failed CREATE leaves the next call free
            // to try again.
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
     * Synchronized, so two page requests on the same instance cannot interleave.
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(
            String gdgName,
            int pageSize,
            int pageIndex,
            String sortBy,
            String sortDirection) {
        // The shared builder produces the query body from the name and sort arguments; only the
        // paging clause differs from PostgreSQL.
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);

        // dialect-specific pagination
        sb.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");

        // SQL Server accepts OFFSET ... FETCH only after an ORDER BY clause, so the text from
        // prepareRootGdgDcbQuery must end in one. The offset placeholder comes before the
        // page-size placeholder, matching the PostgreSQL order.
        String selectQuery = sb.toString();
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }
}
