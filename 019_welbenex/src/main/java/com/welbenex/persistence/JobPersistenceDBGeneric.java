/*
 * Stores and reloads job-scheduling records through plain JDBC: job classes, initiators, job
 * inputs, job outputs, step assignments, queue cards and key/value DTRSETP entries, each in a
 * table whose name comes from a getter. Each method opens its own connection from url, user and
 * pass, runs one statement or one batch, and closes everything through try-with-resources, so no
 * connection or statement outlives a call. Every insert and update except the map form of
 * storeDTRSETP calls checkAndUpdateDatabase first. Rows are linked by database-generated ids: a
 * job output row holds its job input's id, and step assignments and queue cards hold their job
 * output's id. Errors are logged instead of thrown, so inserts return 0 and restores return
 * whatever rows were read before the failure.
 */
package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most methods are synchronized on the instance, so those calls on one object run one at a time.
 * The SQL texts live in instance fields built from the table-name getters, so each object builds
 * its statements once when it is constructed.
 */
public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

    /**
     * Field initializers run inside this constructor, right after the superclass constructor
     * returns. The table-name getters are therefore called at that point. A subclass override of
     * them runs before the subclass's own fields are assigned, so it must not depend on those
     * fields.
     */
    protected JobPersistenceDBGeneric(){
    }

    /**
     * Nine placeholders bound in this column order by insertJobClass. The id column is left out,
     * so the database assigns it and hands it back through the generated keys. restoreClasses
     * relies on the same order, shifted by one.
     */
    protected final  String INSERT_JOB_CLASS_SQL = "INSERT INTO " + getJobClassTable() + "(jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize,jobmaxfilesize,jobmaxwalltime,partitionname,created) VALUES(?,?,?,?,?,?,?,?,?)";

    /**
     * Insert DTO for the job class
     *
     * @param dto - the job class DTO
     * @return the inserted ref id
     */
    @Override
    public synchronized long insertJobClass(JobClassPersistenceDTO dto) {
        checkAndUpdateDatabase();
        // A fresh connection is opened for each call. The try-with-resources block closes the
        // statement and then the connection, even when an exception leaves the block early.
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, dto.jobClass);
            pstmt.setString(2, dto.jobType);
            pstmt.setInt(3, dto.jobMaxCPUTime);
            pstmt.setInt(4, dto.jobMaxMemorySize);
            pstmt.setInt(5, dto.jobMaxNetworkSize);
            pstmt.setInt(6, dto.jobMaxFileSize);
            pstmt.setInt(7, dto.jobMaxWallTime);
            pstmt.setString(8, dto.partitionname);
            pstmt.setTimestamp(9, getTimeStamp(dto.jobCreate));
            // executeUpdate returns the number of inserted rows. Zero means nothing was stored,
            // and that case is logged below.
            int affectedRows = pstmt.executeUpdate();
            // check the affected rows
            if (affectedRows > 0) {
                // get the ID back
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        // Only the first column of the first generated-key row is read. For
                        // example, if the database assigns id 42 to the new row, 42 is returned to
                        // the caller.
                        return rs.getLong(1);
                    }
                } catch (SQLException ex) {
                    // A failure while reading the key is only printed. Control then falls through
                    // to return 0, even though the row may already be stored.
                    System.out.println(ex.getMessage());
                }
            } else {
                EBP.log(true, "HCI001E", "Issue with inserting job class. It could not be inserted ");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue with inserting job class " + e.getMessage());
        }
        // 0 is the failure result for every path that does not return a key, including any
        // exception caught above.
        return 0;
    }



    /**
     * Five columns are bound in this order. The id column is omitted so that the database
     * generates it, and the method returns that value.
     */
    private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable() + "(initiatorid,initiatorclass,initstartat,initstopat,state)VALUES(?,?,?,?,?)";

    // return generated id
    @Override
    public synchronized long insertJobInitiator(JobInitiatorDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS)) {
            // initiatorId is the caller's own number and is stored as ordinary data. It is
            // separate from the generated id that this method returns.
            pstmt.setInt(1, dto.initiatorId);
            pstmt.setString(2, dto.initiatorClassName);
            pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
            pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
            pstmt.setString(5, dto.state);
            int affectedRows = pstmt.executeUpdate();
            // check the affected rows
            if (affectedRows > 0) {
                // get the ID back
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        // Returns the database-assigned id. The log text above on the zero-row
                        // path matches the one used for job classes.
                        return rs.getLong(1);
                    }
                } catch (SQLException ex) {
                    System.out.println(ex.getMessage());
                }
            } else {
                EBP.log(true, "HCI001E", "Issue with inserting job class. It could not be inserted");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue with inserting job init " + e.getMessage());
        }
        return 0;
    }



    /**
     * No ORDER BY is used, so the list follows whatever order the database returns the rows in.
     */
    private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

    @Override
    public synchronized List<JobClassPersistenceDTO> restoreClasses() {
        List<JobClassPersistenceDTO> classes = new ArrayList<>();
        try(Connection conn = DriverManager.getConnection(url, user, pass);
            Statement stmt  = conn.createStatement();) {
            // An SQLException from the query or the loop is printed here. The list built so far is
            // still returned.
            try (ResultSet rs = stmt.executeQuery(SELECT_CLASSES_QUERY)) {
                while (rs.next()) {
                    // Columns are read by position, so the table layout must match. Column 1 is
                    // the generated id, and columns 2 to 10 follow the INSERT order of
                    // INSERT_JOB_CLASS_SQL.
                    long generatedID = rs.getLong(1);
                    String jobClass = rs.getString(2);
                    String jobType = rs.getString(3);
                    int jobMaxCPUTime = rs.getInt(4);
                    int jobMaxMemorySize = rs.getInt(5);
                    int jobMaxNetworkSize = rs.getInt(6);
                    int jobMaxFileSize = rs.getInt(7);
                    int jobMaxWallTime = rs.getInt(8);
                    String partitionname = rs.getString(9);
                    // getTimestamp returns a java.sql.Timestamp, which is a Date subclass, so it
                    // is kept as the Date for the DTO.
                    Date jobCreate = rs.getTimestamp(10);
                    JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime, jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname, jobCreate);
                    // The generated id is set after construction because the DTO constructor does
                    // not take it.
                    dto.generatedID = generatedID;
                    classes.add(dto);
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not restore " + e.getMessage());
        }

        return classes;
    }





    /**
     * Reads every initiator row without ordering. Column 7 is read as the current job id, which
     * insertJobInitiator never writes.
     */
    private final String SELECT_INITIATORS_QUERY = "select * from " + getJobInitTable();

    @Override
    public synchronized List<JobInitiatorDTO> restoreInitiators() {
        List<JobInitiatorDTO> initiators = new ArrayList<>();
        try(Connection conn = DriverManager.getConnection(url, user, pass);
            Statement stmt  = conn.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(SELECT_INITIATORS_QUERY)) {
                while (rs.next()) {
                    long generatedID = rs.getLong(1);
                    int initiatorId = rs.getInt(2);
                    String initiatorClassName = rs.getString(3);
                    Date initStartAt = rs.getTimestamp(4);
                    Date initStopAt = rs.getTimestamp(5);
                    String state = rs.getString(6);
                    // getInt returns 0 when the column is SQL NULL. Because 0 is mapped to null,
                    // both a NULL column and a stored 0 come back as null.
                    Integer currentJobId = rs.getInt(7);
                    if (currentJobId==0){
                        currentJobId = null;
                    }
                    JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId,initiatorClassName, initStartAt, initStopAt, state, currentJobId);
                    dto.generatedID = generatedID;
                    initiators.add(dto);
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
        } catch (Exception e) {
            // Connection failures land here. The empty or partial list is still returned.
            EBP.log(true, "HCI001E", "Could not restore initiators " + e.getMessage());}

            return initiators;
    }




        /**
         * Nineteen columns are bound in this order. restoreJobInputs reads them back as columns 2
         * to 20, after the generated id.
         */
        private final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable() +"(jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass,jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,jobdisposition,jobdebugport,jobowneruser,jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,jobqcompletedtimestamp,jobqlastmessage,resources)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // return generated id
    @Override
    public synchronized long insertJobInput(JobInputDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setInt(1, dto.jobQId);
            pstmt.setString(2, dto.jobQName);
            pstmt.setString(3, dto.jobQClass);
            pstmt.setString(4, dto.jobQType);
            pstmt.setString(5, dto.jobQMsgClass);
            // A null Integer cannot go through setInt because unboxing it would throw a
            // NullPointerException. SQL NULL is bound explicitly instead.
            if (dto.jobQTime==null) {
                pstmt.setNull(6,Types.NULL);
            } else {
                pstmt.setInt(6, dto.jobQTime);
            }
            pstmt.setString(7, dto.jobQDataset);
            pstmt.setString(8, dto.status);
            pstmt.setString(9, dto.jobFileName);
            // The flag column is bound as position 10, after the file name. The restore side reads
            // it at column 11.
            pstmt.setBoolean(10, dto.isSpoolFileJob);
            pstmt.setString(11, dto.jobDisposition);
            // Same null handling as jobQTime. An absent debug port becomes SQL NULL rather than
            // being unboxed.
            if (dto.jobDebugPort==null){
                pstmt.setNull(12,Types.NULL);
            } else {
                pstmt.setInt(12, dto.jobDebugPort);
            }
            pstmt.setString(13, dto.jobOwnerUser);
            pstmt.setString(14, dto.jobOwnerGroups);
            // The three job timestamps are converted through getTimeStamp, the same helper every
            // insert uses for dates.
            pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
            pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
            pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));
            pstmt.setString(18, dto.jobQLastMessage);
            pstmt.setString(19,dto.resources);


            int affectedRows = pstmt.executeUpdate();
            // check the affected rows
            if (affectedRows > 0) {
                // get the ID back
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        // The generated id returned here is the value that job output rows
                        // reference in their refjobinputid column.
                        return rs.getLong(1);
                    }
                } catch (SQLException ex) {
                    // Unlike the other inserts, a failure to read the key is logged through EBP
                    // here rather than printed. The method still returns 0.
                    EBP.log(true, "HCI001E", "Could not insert job input "  + ex.getMessage());
                }
            } else {
                EBP.log(true, "HCI001E", "Could not insert job input ");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not insert job input "  + e.getMessage());
        }
        return 0;
    }



    /**
     * Ten columns are bound in this order. refjobinputid links the output row to a job input row's
     * generated id.
     */
    private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable() +"(jobqid,refjobinputid,outqname,outqreturncode,outqmessageclass,outqlastmessage,status,isspoolfile,outqlastcompletedstep,outqcreatetimestamp)VALUES(?,?,?,?,?,?,?,?,?,?)";

    // return generated id
    @Override
    public synchronized long insertJobOutput(JobOutputDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setInt(1, dto.outQId);
            // jobInputGeneratedID must hold the id of the job input row. restoreJobOutputs puts
            // the stored value back into the same field.
            pstmt.setLong(2, dto.jobInputGeneratedID);
            pstmt.setString(3, dto.outQName);

            pstmt.setInt(4, dto.outQReturnCode);
            pstmt.setString(5, dto.outQMessageClass);
            pstmt.setString(6, dto.outQLastMessage);
            pstmt.setString(7, dto.status);
            pstmt.setBoolean(8, dto.isSpoolFile);
            pstmt.setString(9, dto.outQlastCompletedStep);
            pstmt.setTimestamp(10, getTimeStamp(dto.outQCreateTimestamp));
            // On success, the returned id is what step assignments and queue cards carry as
            // refjoboutputid.
            int affectedRows = pstmt.executeUpdate();
            // check the affected rows
            if (affectedRows > 0) {
                // get the ID back
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                } catch (SQLException ex) {
                    System.out.println(ex.getMessage());
                }
            } else {
                EBP.log(true, "HCI001E", "Could not insert job output ");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not insert job output " + e.getMessage());
        }
        return 0;
    }

    /**
     * Fifteen columns are bound per step. refjoboutputid comes first and ties each step to a job
     * output row.
     */
    private final String INSERT_STEPASSIGN_SQL = "INSERT INTO " + getJobStepAssignTable() +"(refjoboutputid,failure,stepinput,stepappend,stepclean,stepname,stepdname,stepmsgclass,stepwriter,steprc,stepdatasetname,stepform,stepcommentname,stepstartdate,stependdate)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public synchronized void insertStepAssigns(List<StepAssignDTO> dtos) {
        // All steps go into one batch on one statement. An empty list executes an empty batch, and
        // nothing is written.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPASSIGN_SQL)) {
            for (StepAssignDTO dto : dtos) {
                // jobOutputGeneratedID must be the id of an already inserted job output row, as
                // returned by insertJobOutput.
                pstmt.setLong(1, dto.jobOutputGeneratedID);
                pstmt.setBoolean(2, dto.failure);
                pstmt.setBoolean(3, dto.stepInput);
                pstmt.setBoolean(4, dto.stepAppend);
                pstmt.setBoolean(5, dto.stepClean);
                pstmt.setString(6, dto.stepName);
                // The DTO field stepDDName is written to the column named stepdname.
                pstmt.setString(7, dto.stepDDName);
                pstmt.setString(8, dto.stepMsgClass);
                pstmt.setString(9, dto.stepWriter);
                pstmt.setInt(10, dto.stepRC);
                pstmt.setString(11, dto.stepDatasetName);
                pstmt.setString(12, dto.stepForm);
                pstmt.setString(13, dto.stepCommentName);
                // Start and end dates are read through getters, unlike the other step fields, and
                // are converted by getTimeStamp.
                pstmt.setTimestamp(14, getTimeStamp(dto.getStepStartDate()));
                pstmt.setTimestamp(15, getTimeStamp(dto.getStepEndDate()));
                pstmt.addBatch();
            }
            // A failure anywhere in binding or in executeBatch is logged once for the whole list.
            // No per-row result is checked.
            pstmt.executeBatch();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not insert job step assign entries " + e.getMessage());
        }
    }


    /**
     * Eleven columns per card. refjoboutputid links each card to a job output row, and jobqid
     * repeats the job's own number.
     */
    private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable()  +"(refjoboutputid,jobqid,type,msgclass,disposition,destination,jnm,fno,lst,priority,stepname)VALUES(?,?,?,?,?,?,?,?,?,?,?)";

     @Override
    public void insertQueueCards(List<QueueCardDTO> dtos){
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOBQUEUE_SQL)) {
            // Every card is added to a single batch and executed together, so an empty list writes
            // nothing.
            for (QueueCardDTO dto : dtos) {
                pstmt.setLong(1, dto.jobOutputGeneratedID);
                pstmt.setInt(2,dto.jobId);
                pstmt.setString(3, dto.type);
                pstmt.setString(4, dto.msgClass);
                pstmt.setString(5, dto.disposition);
                pstmt.setString(6, dto.destination);
                pstmt.setString(7, dto.jnm);
                pstmt.setString(8, dto.fno);
                pstmt.setString(9, dto.lst);
                pstmt.setInt(10, dto.priority);
                pstmt.setString(11, dto.stepName);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not insert job Queue cards " + e.getMessage());
        }

    }

        /**
         * Rewrites sixteen columns of one job input row, chosen by its generated id. jobqid,
         * jobqname and jobqtype are never changed by this update.
         */
        private final String UPDATE_JOB_INPUT_SQL = "UPDATE " + getJobInputTable() +  " SET jobqclass = ?, "
                + " jobqmsgclass = ?, "
                + " jobqtime = ?, "
                + " jobqdataset = ?, "
                + " status = ?, "
                + " jobfilename = ?, "
                + " isspoolfilejob = ?, "
                + " jobdisposition = ?, "
                + " jobdebugport = ?, "
                + " jobowneruser = ?, "
                + " jobownergroups = ?, "
                + " jobqsubmittimestamp = ?, "
                + " jobqinitiatedtimestamp = ?, "
                + " jobqcompletedtimestamp = ?, "
                + " jobqlastmessage = ?,  "
                + " resources = ? "
                + "WHERE id = ?";

        @Override
        // provide job id as parameter 17
    public synchronized void updateJobInput(JobInputDTO dto) {
        checkAndUpdateDatabase();
            try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {
            pstmt.setString(1, dto.jobQClass);
            pstmt.setString(2, dto.jobQMsgClass);
            // A null jobQTime is bound as SQL NULL for the same unboxing reason as in
            // insertJobInput.
            if (dto.jobQTime==null) {
                pstmt.setNull(3,Types.NULL);
            } else {
                pstmt.setInt(3, dto.jobQTime);
            }
            pstmt.setString(4, dto.jobQDataset);
            pstmt.setString(5, dto.status);
            pstmt.setString(6, dto.jobFileName);
            pstmt.setBoolean(7, dto.isSpoolFileJob);
            pstmt.setString(8, dto.jobDisposition);
                if (dto.jobDebugPort==null){
                    pstmt.setNull(9,Types.NULL);
                } else {
                    pstmt.setInt(9, dto.jobDebugPort);
                }            pstmt.setString(10, dto.jobOwnerUser);
            pstmt.setString(11,dto.jobOwnerGroups);
            pstmt.setTimestamp(12, getTimeStamp(dto.jobQSubmitTimestamp));
            pstmt.setTimestamp(13, getTimeStamp(dto.jobQInitiatedTimestamp));
            pstmt.setTimestamp(14, getTimeStamp(dto.jobQCompletedTimestamp));
            pstmt.setString(15, dto.jobQLastMessage);
            pstmt.setString(16,dto.resources);
            // persistID must hold the row's generated id. restoreJobInputs fills it from column 1.
            pstmt.setLong(17, dto.persistID);

            int rowsAffected = pstmt.executeUpdate();
            // Any count other than 1 is logged. That includes 0 when no row has that id.
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E","Could not update job input entry");
            }
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E","Could not update job input entry " +  ex.getMessage());
        }
    }

    /**
     * Deletes by the generated id column.
     */
    private final String DELETE_JOBINPUT_QUERY = "delete from " + getJobInputTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteJobInput(long jobId){
        // Deletes do not call checkAndUpdateDatabase before running.
        try (Connection conn = DriverManager.getConnection(url, user, pass);
            PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY)) {
            // The parameter is matched against the id column, so it must be the generated id, not
            // the job's jobqid.
            pstmt.setLong(1, jobId);
            int affectedRows = pstmt.executeUpdate();
            // A count other than 1, such as 0 for an unknown id, is only logged.
            if (affectedRows != 1){
                EBP.log(true, "HCI001E","Could not delete job input entry with id " + jobId);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not delete job input entry " + e.getMessage());}

    }

    /**
     * Deletes one job output row by its generated id. Step assignment and queue card rows
     * referencing it are not touched by this statement.
     */
    private final String DELETE_JOBOUTPUT_QUERY = "delete from " + getJobOutputTable()  + " WHERE id = ?";


    @Override
    public synchronized void deleteJobOutput(long jobId){
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY)) {
            pstmt.setLong(1, jobId);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1){
                EBP.log(true, "HCI001E","Could not delete job output");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Issue with deletint job output " + e.getMessage());
        }
    }





    /**
     * ORDER BY id returns rows in ascending generated-id order. For an auto-increment key, that is
     * the order of insertion.
     */
    private final String SELECT_JOBINPUTS_QUERY = "select * from " + getJobInputTable() + " order by id asc";

    @Override
    public synchronized List<JobInputDTO> restoreJobInputs() {
        List<JobInputDTO> jobInputs = new ArrayList<>();
    try(Connection conn = DriverManager.getConnection(url, user, pass);Statement stmt  = conn.createStatement();) {
        try (ResultSet rs = stmt.executeQuery(SELECT_JOBINPUTS_QUERY)) {
            while (rs.next()) {
                // Column 1 becomes persistID below, which updateJobInput later uses as its WHERE
                // id value.
                long generatedID = rs.getLong(1);
                int jobQId = rs.getInt(2);
                String jobQName = rs.getString(3);
                String jobQClass = rs.getString(4);
                String jobQType = rs.getString(5);
                String jobQMsgClass = rs.getString(6);

                // A NULL jobqtime reads as 0 and is turned back into null. A stored 0 is restored
                // as null too.
                Integer jobQTime = rs.getInt(7);
                if (jobQTime == 0) {
                    jobQTime = null;
                }

                String jobQDataset = rs.getString(8);
                String status = rs.getString(9);
                String jobfileName = rs.getString(10);
                boolean isSpoolFileJob = rs.getBoolean(11);
                String jobDisposition = rs.getString(12);

                // Same rule for the debug port: 0 or NULL in the table gives a null port in the
                // DTO.
                Integer jobDebugPort = rs.getInt(13);
                if (jobDebugPort == 0) {
                    jobDebugPort = null;
                }
                String jobOwnerUser = rs.getString(14);
                String jobOwnerGroups = rs.getString(15);
                Date jobQSubmitTimestamp = rs.getTimestamp(16);
                Date jobQInitiatedTimestamp = rs.getTimestamp(17);
                Date jobQCompletedTimestamp = rs.getTimestamp(18);
                String jobQLastMessage = rs.getString(19);
                String resources = rs.getString(20);
                // The constructor takes jobfileName last, although it was read from column 10.
                // Changing this argument order would put values in the wrong fields.
                JobInputDTO dto = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime, jobQDataset,
                        status, isSpoolFileJob, jobDisposition,
                        jobDebugPort, jobOwnerUser, jobOwnerGroups, jobQSubmitTimestamp, jobQInitiatedTimestamp,
                        jobQCompletedTimestamp, jobQLastMessage,resources,jobfileName);
                dto.persistID = generatedID;
                jobInputs.add(dto);
            }
        } catch (SQLException ex) {
            // An SQLException from the query or the loop is logged here. The rows read so far are
            // still returned.
            EBP.log(true, "HCI001E","Could not load the job output values " + ex.getMessage());

        }
    } catch (Exception e) {
        EBP.log(true, "HCI001E","Could not load the job input values " + e.getMessage());}

    return jobInputs; }



    /**
     * Rows are returned in ascending generated-id order.
     */
    private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable()  + " order by id asc";

    @Override
    public synchronized List<JobOutputDTO> restoreJobOutputs(){
        List<JobOutputDTO> jobOutputs = new ArrayList<>();
        try(Connection conn = DriverManager.getConnection(url, user, pass);Statement stmt  = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(SELECT_JOBOUTPUT_QUERY)) {
                while (rs.next()) {
                    long generatedID = rs.getLong(1);
                    int outQId = rs.getInt(2);
                    // Column 3 is refjobinputid, the generated id of the owning job input row.
                    long refId = rs.getLong(3);
                    String outQName = rs.getString(4);
                    int outQReturnCode = rs.getInt(5);

                    String outQMessageClass = rs.getString(6);
                    String outQLastMessage = rs.getString(7);

                    String status = rs.getString(8);
                    boolean isSpoolFile = rs.getBoolean(9);

                    String outQlastCompletedStep = rs.getString(10);
                    Date outQCreateTimestamp = rs.getTimestamp(11);

                    // The constructor takes neither id, so both are assigned afterwards.
                    JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode,
                             outQMessageClass, outQLastMessage, status, isSpoolFile,outQlastCompletedStep, outQCreateTimestamp);
                    dto.generatedID = generatedID;
                    dto.jobInputGeneratedID = refId;
                    jobOutputs.add(dto);
                }
            } catch (SQLException ex) {
                EBP.log(true, "HCI001E","Could not load the job output values " + ex.getMessage());
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not load the job output values " + e.getMessage());}

        return jobOutputs; }


    /**
     * Step assignments are returned in ascending id order. Callers can group them by
     * jobOutputGeneratedID.
     */
    private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable()  + " order by id asc";

    @Override
    public synchronized List<StepAssignDTO> restoreStepAssigns(){
        List<StepAssignDTO> stepAssigns = new ArrayList<>();
        try(Connection conn = DriverManager.getConnection(url, user, pass);Statement stmt  = conn.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY)) {
                while (rs.next()) {
                    long generatedID = rs.getLong(1);
                    // Column 2 is refjoboutputid and becomes jobOutputGeneratedID below.
                    long refId = rs.getLong(2);
                    boolean failure = rs.getBoolean(3);
                    boolean stepinput = rs.getBoolean(4);
                    boolean stepappend = rs.getBoolean(5);
                    boolean stepclean = rs.getBoolean(6);
                    String stepName = rs.getString(7);
                    String stepddName = rs.getString(8);
                    String stepmsgclass = rs.getString(9);
                    String stepWriter = rs.getString(10);
                    int steprc = rs.getInt(11);

                    String stepdatasetname = rs.getString(12);
                    String stepForm = rs.getString(13);
                    String stepCommentName = rs.getString(14);
                    Date stepstartdate = rs.getTimestamp(15);
                    Date stependdate = rs.getTimestamp(16);

                    // The twelve constructor arguments follow columns 3 to 14. The two dates at
                    // columns 15 and 16 are set through setters afterwards.
                    StepAssignDTO dto = new StepAssignDTO(failure,stepinput,stepappend,stepclean,stepName,stepddName,stepmsgclass,stepWriter,
                    steprc,stepdatasetname,stepForm,stepCommentName);
                    dto.setStepStartDate(stepstartdate);
                    dto.setStepEndDate(stependdate);
                    dto.generatedID = generatedID;
                    dto.jobOutputGeneratedID = refId;
                    stepAssigns.add(dto);
                }
            } catch (SQLException ex) {
                EBP.log(true, "HCI001E","Could not load the job step assign values " + ex.getMessage());
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not load the job step assign values " + e.getMessage());}

        return stepAssigns; }


    /**
     * Queue cards are returned in ascending id order. Each card carries both its job output id and
     * its job number.
     */
    private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable()  + " order by id asc";

    @Override
    public synchronized List<QueueCardDTO> restoreQueueCards() {

        List<QueueCardDTO> queueCards = new ArrayList<>();
        try(Connection conn = DriverManager.getConnection(url, user, pass);Statement stmt  = conn.createStatement();) {

            try (ResultSet rs = stmt.executeQuery(SELECT_QUEUECARD_QUERY)) {
                while (rs.next()) {
                    long generatedID = rs.getLong(1);
                    // Column 2 is refjoboutputid and column 3 is jobqid, mirroring the insert
                    // order.
                    long refId = rs.getLong(2);
                    int jobQId = rs.getInt(3);
                    String type = rs.getString(4);
                    String msgclass = rs.getString(5);
                    String disposition = rs.getString(6);
                    String destination = rs.getString(7);
                    String jnm = rs.getString(8);
                    String fno = rs.getString(9);
                    String lst = rs.getString(10);
                    int priority = rs.getInt(11);
                    String stepName = rs.getString(12);

                     // The constructor takes stepName first, although it was read from the last
                     // column. The job number and both ids are assigned afterwards.
                     QueueCardDTO dto = new QueueCardDTO(stepName,type,msgclass,disposition,destination,
                    jnm,fno,lst,priority);
                     dto.generatedID = generatedID;
                     dto.jobOutputGeneratedID = refId;
                     dto.jobId=jobQId;

                    queueCards.add(dto);
                }
            } catch (SQLException ex) {
                EBP.log(true, "HCI001E","Could not load the Queue Cards values " + ex.getMessage());
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not load the Queue Cards values " + e.getMessage());}
        return queueCards; }

    /**
     * Every DTRSETP row is read without ordering. Column 1 is taken as the key and column 2 as the
     * value.
     */
    private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

    @Override
    public synchronized Map<String,String>  restoreDTSETP(){

        // A HashMap keeps no row order. If two rows share a key, the one read later replaces the
        // earlier value.
        Map<String,String> dtrsetp =  new HashMap<>();
        try(Connection conn = DriverManager.getConnection(url, user, pass);Statement stmt  = conn.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(SELECT_ALL_DTRSETP_QUERY)) {
                while (rs.next()) {
                    String key = rs.getString(1);
                    String value = rs.getString(2);
                    dtrsetp.put(key, value);
                }
            } catch (SQLException ex) {
                EBP.log(true, "HCI001E", "Could not select the DTRSETP values " + ex.getMessage());
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not select the DTRSETP values " + e.getMessage());}

        return dtrsetp;
    }

    /**
     * This INSERT text is shared by both storeDTRSETP forms. Each call only adds rows and never
     * replaces an existing key.
     */
    private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value) VALUES(?,?)";

    @Override
    public synchronized void storeDTRSETP(Map<String,String> dtrsetpValues){

        // Unlike the single-entry form, this variant does not call checkAndUpdateDatabase.
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
            // Each map entry becomes one row in a single batch, in the map's iteration order. An
            // empty map writes nothing.
            for (Map.Entry<String, String> entry : dtrsetpValues.entrySet()) {
                pstmt.setString(1, entry.getKey());
                pstmt.setString(2, entry.getValue());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not store the DTRSETP values " + e.getMessage());}
        }




    /**
     * Deletes every DTRSETP row with no WHERE clause.
     */
    private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();



    @Override
    public synchronized void deleteDTRSETP(){
        try (Connection conn = DriverManager.getConnection(url, user, pass); Statement stmt  = conn.createStatement();){
            // The affected row count is not used, so an already empty table is not reported as an
            // error.
            stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not delete the DTRSETP values " + e.getMessage());}
    }

    /**
     * Deletes one job class row by its generated id, the value insertJobClass returned.
     */
    private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteJobClass(long classID){
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY)) {
            pstmt.setLong(1, classID);
            int affectedRows = pstmt.executeUpdate();
            // Zero rows, for example when the id is unknown, is logged rather than thrown.
            if (affectedRows != 1){
                EBP.log(true, "HCI001E", "Could not delete job class");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not delete job class " + e.getMessage());
        }
    }

    /**
     * Deletes one initiator row by its generated id from the initiator table.
     */
    private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";


    @Override
    public synchronized void deleteJobInit(long initID){
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY)) {
            pstmt.setLong(1, initID);
            int affectedRows = pstmt.executeUpdate();
            // Both the zero-row case and an exception are only logged.
            if (affectedRows != 1){
                EBP.log(true, "HCI001E", "Could not delete job input");
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E","Could not delete job input " + e.getMessage());
        }
    }



        /**
         * Updates six status columns of one job output row, chosen by its generated id. jobqid,
         * refjobinputid, outqname and the create timestamp stay as inserted.
         */
        private final String UPDATE_JOB_OUTPUT_SQL = "UPDATE " + getJobOutputTable() +  " SET outqreturncode = ?, "
                + " outqmessageclass = ?, "
                + " outqlastmessage = ?, "
                + " status = ?, "
                + " isspoolfile = ?, "
                + " outqlastcompletedstep = ? "
                + "WHERE id = ?";

    @Override
    public void updateJobOutput(JobOutputDTO dto){
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_OUTPUT_SQL)) {
            pstmt.setInt(1, dto.outQReturnCode);
            pstmt.setString(2, dto.outQMessageClass);
            pstmt.setString(3, dto.outQLastMessage);
            pstmt.setString(4, dto.status);
            pstmt.setBoolean(5, dto.isSpoolFile);
            pstmt.setString(6, dto.outQlastCompletedStep);
            // generatedID must be the row's id. restoreJobOutputs sets it from column 1, and
            // insertJobOutput returns it.
            pstmt.setLong(7, dto.generatedID);

            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1 ){
                EBP.log(true, "HCI001E", "Could not update job output");
            }
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", "Issue with updating job output " +  ex.getMessage());
        }
    }

    @Override
    public synchronized void storeDTRSETP(String key, String value) {
        checkAndUpdateDatabase();

        try (Connection conn = DriverManager.getConnection(url, user, pass);
                PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
                    pstmt.setString(1, key);
                    pstmt.setString(2, value);
                    pstmt.executeUpdate();
        }  catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not store single DTRSETP value " + e.getMessage());
        }

    }

    /**
     * Changes the value of every row whose keyval matches.
     */
    private final String UPDATE_DTRSETP_SQL = "UPDATE " + getDTRSETPTable() + " SET value = ? " + " WHERE keyval = ? ";

    @Override
    public  void updateDTRSETP(String key, String value) {
        checkAndUpdateDatabase();

        try (Connection conn = DriverManager.getConnection(url, user, pass);
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL)) {
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            // The affected count is ignored, so updating a key that has no row changes nothing and
            // logs nothing.
            pstmt.executeUpdate();
        }  catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not update single DTRSETP value " + e.getMessage());
        }

    }

    /**
     * Selects only the value column for one key.
     */
    private final String SELECT_KEY_DTRSETP_QUERY = "select value from " + getDTRSETPTable()+ " WHERE keyval = ? ";

    @Override
    public synchronized String findDTRSETP(String keyval){

        try(Connection conn = DriverManager.getConnection(url, user, pass);
                PreparedStatement stmt  = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY)) {
            stmt.setString(1,keyval);
            try (ResultSet rs = stmt.executeQuery(); ) {
                // Only the first matching row is read. null is returned when no row matches, when
                // the stored value is NULL, or after any logged error.
                if (rs.next()) {
                    return rs.getString(1);
                }
            } catch (SQLException ex) {
                EBP.log(true, "HCI001E", "Could not select the DTRSETP values " + ex.getMessage());
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Could not select the DTRSETP values " + e.getMessage());}
        return null;
    }

}
