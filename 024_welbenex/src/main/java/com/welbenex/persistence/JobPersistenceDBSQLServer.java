/*
 * Builds SQL Server CREATE TABLE statements for the job class, initiator, input, output, step
 * assignment, queue card and DTRSETP tables, and creates any of them that are missing. The
 * constructor files each script under its table name in an insertion-ordered map.
 * checkAndUpdateDatabase walks that map once per instance, asks the inherited doesTableExist about
 * each name and runs the script only when the answer is false. Table names, connection settings
 * and the hasCheckedForTables flag come from JobPersistenceDBGeneric.
 */
package com.welbenex.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public class JobPersistenceDBSQLServer extends JobPersistenceDBGeneric {

    /**
     * All field initializers, including the scripts and the map, have already run when this body
     * starts. The put order matters: the output table references the input table, and the
     * step-assign and queue tables reference the output table, so each referenced table is
     * registered, and later created, before the tables that point at it.
     */
    protected JobPersistenceDBSQLServer (){
        tablesAndTheirCreateScripts.put(getJobClassTable(),CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(),CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(),CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobOutputTable(),CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(),CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(),CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(),CREATE_DTRSETP_TABLE);
    }

    private final String CREATE_JOB_CLASS_SCRIPT =
        "CREATE TABLE " + getJobClassTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobclass NVARCHAR(255) NOT NULL," +
            "   jobtype NVARCHAR(255) NOT NULL," +
            "   jobmaxcputime INTEGER, " +
            "   jobmaxmemorysize INTEGER, " +
            "   jobmaxnetworksize INTEGER, " +
            "   jobmaxfilesize INTEGER, " +
            "   jobmaxwalltime INTEGER, " +
            "   partitionname NVARCHAR(255), " +
            "   created DATETIME " +
        ");";

    private final String CREATE_JOB_INIT_SCRIPT =
        "CREATE TABLE " + getJobInitTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   initiatorid INTEGER NOT NULL," +
            "   initiatorclass NVARCHAR(255) NOT NULL," +
            "   initstartat DATETIME, " +
            "   initstopat DATETIME, " +
            "   state NVARCHAR(255), " +
            "   currentjobid INTEGER " +
        ");";

    private final String CREATE_JOB_INPUT_SCRIPT =
        "CREATE TABLE " + getJobInputTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobqid INTEGER," +
            "   jobqname NVARCHAR(255)," +
            "   jobqclass NVARCHAR(255), " +
            "   jobqtype NVARCHAR(255), " +
            "   jobqmsgclass NVARCHAR(255), " +
            "   jobqtime INTEGER, " +
            "   jobqdataset NVARCHAR(255), " +
            "   status NVARCHAR(255), " +
            "   jobfileName NVARCHAR(255), " +
            "   isspoolfilejob bit, " +
            "   jobdisposition NVARCHAR(255), " +
            "   jobdebugport INTEGER, " +
            "   jobowneruser NVARCHAR(255), " +
            "   jobownergroups NVARCHAR(255), " +
            "   jobqsubmittimestamp DATETIME, " +
            "   jobqinitiatedtimestamp DATETIME, " +
            "   jobqcompletedtimestamp DATETIME, " +
            "   jobqlastmessage NVARCHAR(255), " +
            "   resources NVARCHAR(255), " +
            "   jobpriority INTEGER " +
        ");";

    /**
     * refjobinputid ties each output row to an input row. With ON DELETE CASCADE, deleting an
     * input row removes its output rows, and the cascades declared below then remove their step
     * and queue rows.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT =
        "CREATE TABLE " + getJobOutputTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobqid INTEGER," +
            "   refjobinputid BIGINT REFERENCES " + getJobInputTable() + " ON DELETE CASCADE," +
            "   outqname NVARCHAR(255)," +
            "   outqreturncode INTEGER," +
            "   outqmessageclass NVARCHAR(255)," +
            "   outqlastmessage NVARCHAR(255)," +
            "   status NVARCHAR(255)," +
            "   isspoolfile bit," +
            "   outqlastcompletedstep NVARCHAR(255)," +
            "   outqcreatetimestamp DATETIME" +
            ");";

    private final String CREATE_STEP_ASSIGN_SCRIPT =
        "CREATE TABLE " + getJobStepAssignTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
            "   failure bit," +
            "   stepinput bit," +
            "   stepappend bit," +
            "   stepclean bit," +
            "   stepname NVARCHAR(255)," +
            "   stepdname NVARCHAR(255)," +
            "   stepmsgclass NVARCHAR(255)," +
            "   stepwriter NVARCHAR(255)," +
            "   steprc INTEGER," +
            "   stepdatasetname NVARCHAR(255)," +
            "   stepform NVARCHAR(255)," +
            "   stepcommentname NVARCHAR(255)," +
            "   stepstartdate DATETIME," +
            "   stependdate DATETIME" +
            ");";

    private final String CREATE_QUECARD_SCRIPT =
        "CREATE TABLE " + getJobQueueTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
            "   jobqid INTEGER," +
            "   type NVARCHAR(255)," +
            "   msgclass NVARCHAR(255)," +
            "   disposition NVARCHAR(255)," +
            "   destination NVARCHAR(255)," +
            "   jnm NVARCHAR(255)," +
            "   fno NVARCHAR(255)," +
            "   lst NVARCHAR(255)," +
            "   priority INTEGER," +
            "   stepname NVARCHAR(255)" +
            ");";

    /**
     * A plain key/value table; keyval is the primary key, so each key can hold at most one value.
     */
    private final String CREATE_DTRSETP_TABLE =  "CREATE TABLE " + getDTRSETPTable() + "(keyval NVARCHAR(255) PRIMARY KEY,value NVARCHAR(255));";

    /**
     * LinkedHashMap keeps put order, and checkAndUpdateDatabase depends on it when it iterates, so
     * a referenced table is always attempted before the tables that refer to it.
     */
    Map<String,String> tablesAndTheirCreateScripts = new LinkedHashMap<>();

    @Override
    public void checkAndUpdateDatabase(){
        // Only the first complete run per instance touches the database. The flag is set only
        // after every table has been checked, so a run that failed partway is repeated on the next
        // call.
        if (hasCheckedForTables){
            return;
        }
        // try-with-resources closes the connection on every exit, including the exception paths
        // below.
        try (Connection con = DriverManager.getConnection(url, user, pass)){
            if (driver != null) {
                Class.forName(driver);
            }
            for (Map.Entry<String,String> tablesAndScripts : tablesAndTheirCreateScripts.entrySet()){
                // Existing tables are skipped and never altered, so a column added to a script
                // does not reach a table that is already there.
                if (!doesTableExist(con,tablesAndScripts.getKey())){
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate(tablesAndScripts.getValue());
                    stmt.close();
                }
            }
            hasCheckedForTables=true;
        } catch (SQLException e) {
            // Errors are printed and swallowed, so the caller gets no signal and
            // hasCheckedForTables stays false. Tables created before the failing script remain and
            // are skipped on the next attempt.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
