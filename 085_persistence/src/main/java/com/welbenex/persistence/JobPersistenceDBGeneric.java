/*
 * Saves and reloads job records through plain JDBC: job classes, initiators, job inputs and
 * outputs, step assignments, queue cards, and a key/value table. Every public method opens its own
 * connection from the inherited url, user and pass. It runs one statement or one batch, and
 * try-with-resources closes everything, so no connection is held between calls. Insert methods
 * return the database-generated id, and callers pass that id back for updates and deletes, or
 * store it as the parent reference (refjobinputid, refjoboutputid) on child rows. SQL errors are
 * logged or printed and turned into 0, null, or an empty or partial result rather than thrown.
 * Most methods are synchronized on the instance.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic JDBC implementation of the job persistence. Each operation opens its
 * own connection with the configured url, user and password.
 */
public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

    /**
     * The SQL string fields below are instance initializers, so they run right after this super()
     * call returns. Each table-name getter is called exactly once per object at that moment. A
     * getter that depends on state set later, such as a subclass field, would be baked into the
     * statement with its value at that time.
     */
    protected JobPersistenceDBGeneric() {
        super();
    }

    /**
     * The nine placeholders follow the column list, and insertJobClass binds them in that order.
     * The field is protected rather than private, so subclasses can reuse the statement text.
     */
    protected final String INSERT_JOB_CLASS_SQL = "INSERT INTO " + getJobClassTable() + "(" + "jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize,jobmaxfilesize,jobmaxwalltime,partitionname,created) "
            + "VALUES(?,?,?,?,?,?,?,?,?)";

    /**
     * Inserts a job class.
     *
     * @param dto
     * @return the generated id, or 0 if none was generated
     */
    @Override
    synchronized public long insertJobClass(JobClassPersistenceDTO dto) {
        // The inherited check runs before the connection is opened; its result is not inspected
        // here.
        checkAndUpdateDatabase();
        // The connection lives only for this call; try-with-resources closes it even when the
        // method returns from inside the nested block.
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            // RETURN_GENERATED_KEYS makes the driver expose the id the database assigns to the new
            // row, which is read back below.
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setString(1, dto.jobClass);
                pstmt.setString(2, dto.jobType);
                pstmt.setInt(3, dto.jobMaxCPUTime);
                pstmt.setInt(4, dto.jobMaxMemorySize);
                pstmt.setInt(5, dto.jobMaxNetworkSize);
                pstmt.setInt(6, dto.jobMaxFileSize);
                pstmt.setInt(7, dto.jobMaxWallTime);
                pstmt.setString(8, dto.partitionname);
                pstmt.setTimestamp(9, getTimeStamp(dto.jobCreate));
                // The id is read only if a row was inserted; a result of zero rows goes to the log
                // in the else branch instead.
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    try (ResultSet rs = pstmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            // The first column of the first key row is the new id. For example, if
                            // the database assigns 42, the method returns 42, and restoreClasses
                            // later reads that same value from column 1 into generatedID.
                            return rs.getLong(1);
                        }
                    } catch (SQLException ex) {
                        // A failure while reading the key is printed to standard output only; the
                        // row is already inserted, but execution falls through and the caller gets
                        // 0.
                        System.out.println(ex.getMessage());
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class. It could not be inserted "});
                }
            }
        } catch (Exception e) {
            // The catch covers connection failures as well as runtime errors such as a null dto,
            // so the method never throws and returns 0 instead.
            EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class " + e.getMessage()});
        }
        // 0 means no id was obtained, whether the insert failed or the driver returned no key row.
        return 0;
    }

    private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable() + "(" + "initiatorid,initiatorclass,initstartat,initstopat,state)" + "VALUES(?,?,?,?,?)";

    /**
     * Inserts a job initiator.
     *
     * @param dto
     * @return the generated id, or 0 if none was generated
     */
    @Override
    synchronized public long insertJobInitiator(JobInitiatorDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS)) {
                // initiatorId is the caller's own number for the initiator; it is stored as a
                // plain column and is separate from the generated id this method returns.
                pstmt.setInt(1, dto.initiatorId);
                pstmt.setString(2, dto.initiatorClassName);
                pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
                pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
                pstmt.setString(5, dto.state);
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    try (ResultSet rs = pstmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            // The returned id must end up in the DTO's generatedID, because
                            // updateJobInitiator and deleteJobInit locate the row by that value.
                            return rs.getLong(1);
                        }
                    } catch (SQLException ex) {
                        System.out.println(ex.getMessage());
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class. It could not be inserted"});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job init " + e.getMessage()});
        }
        return 0;
    }

    /**
     * Every data column is rewritten, including currentjobid, which the insert leaves out. The row
     * is found by the generated id bound to the seventh placeholder.
     */
    private final String UPDATE_JOB_INITIATOR_SQL = "UPDATE " + getJobInitTable() + " SET "
            + "initiatorid = ?,  "
            + "initiatorclass = ?,  "
            + "initstartat = ?,  "
            + "initstopat = ?,  "
            + "state = ?,  "
            + "currentjobid = ? " + "WHERE " + "id = ?";

    /**
     * Overwrites the initiator row whose id equals dto.generatedID. Only SQLException is caught,
     * so a runtime error such as a null dto propagates to the caller.
     */
    @Override
    synchronized public void updateJobInitiator(JobInitiatorDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {
                pstmt.setInt(1, dto.initiatorId);// Integer  initiatorId
                pstmt.setString(2, dto.initiatorClassName);
                if (dto.initStartAt == null) {
                    // The SQL type argument 0 is java.sql.Types.NULL, so a null start time is
                    // bound as an untyped SQL NULL rather than passed to getTimeStamp.
                    pstmt.setNull(3, 0);
                } else {
                    pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
                }
                if (dto.initStopAt == null) {
                    pstmt.setNull(4, 0);
                } else {
                    pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
                }
                pstmt.setString(5, dto.state);
                // A missing current job id is stored as NULL; restoreInitiators reads NULL back as
                // 0 and then turns it into null again.
                if (dto.currentJobId == null) {
                    pstmt.setNull(6, 0);// Integer currentJobId
                } else {
                    pstmt.setLong(6, dto.currentJobId);// Integer currentJobId
                }
                // This must be the id returned by insertJobInitiator or read by restoreInitiators.
                // With 0 or a deleted id, no row matches and the count check below logs it.
                pstmt.setLong(7, dto.generatedID);
                int rowsAffected = pstmt.executeUpdate();
                // Exactly one row is expected. Zero (no matching id) or more than one is only
                // logged, and the caller is not told.
                if (rowsAffected != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry"});
                }
            }

        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry " + ex.getMessage()});
        }
    }

    /**
     * Selects all columns with no ORDER BY, so rows come back in whatever order the database
     * chooses.
     */
    private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

    /**
     * Rebuilds one DTO per row of the job class table, reading columns by position. This assumes
     * the id is column 1 and the remaining columns follow the order of INSERT_JOB_CLASS_SQL.
     */
    @Override
    synchronized public List<JobClassPersistenceDTO> restoreClasses() {
        List<JobClassPersistenceDTO> classes = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_CLASSES_QUERY)) {
                    while (rs.next()) {
                        // Column 1 is the generated id that insertJobClass returned for this row.
                        long generatedID = rs.getLong(1);
                        String jobClass = rs.getString(2);
                        String jobType = rs.getString(3);
                        int jobMaxCPUTime = rs.getInt(4);
                        int jobMaxMemorySize = rs.getInt(5);
                        int jobMaxNetworkSize = rs.getInt(6);
                        int jobMaxFileSize = rs.getInt(7);
                        int jobMaxWallTime = rs.getInt(8);
                        String partitionname = rs.getString(9);
                        // getTimestamp returns java.sql.Timestamp, a subclass of java.util.Date,
                        // so it can be assigned directly; SQL NULL yields null.
                        Date jobCreate = rs.getTimestamp(10);
                        JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime, jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname, jobCreate);
                        // The id is not a constructor argument, so it is set afterwards, which
                        // lets deleteJobClass find the row later.
                        dto.generatedID = generatedID;
                        classes.add(dto);
                    }
                } catch (SQLException ex) {
                    // Rows read before the error stay in the list, so the caller may get a partial
                    // list with only a console message as notice.
                    System.out.println(ex.getMessage());
                }
            }
        } catch (Exception e) {
            // A connection failure lands here, and the method returns an empty list.
            EBP.log(true, "HCI001E", new Object[]{"Could not restore " + e.getMessage()});
        }
        return classes;
    }

    /**
     * Selects all columns with no ORDER BY; the row order is left to the database.
     */
    private final String SELECT_INITIATORS_QUERY = "select * from " + getJobInitTable();

    /**
     * Rebuilds initiator DTOs by column position. Here the id is column 1, the five inserted
     * columns follow, and currentjobid is column 7.
     */
    @Override
    synchronized public List<JobInitiatorDTO> restoreInitiators() {
        List<JobInitiatorDTO> initiators = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_INITIATORS_QUERY)) {
                    while (rs.next()) {
                        long generatedID = rs.getLong(1);
                        int initiatorId = rs.getInt(2);
                        String initiatorClassName = rs.getString(3);
                        java.util.Date initStartAt = rs.getTimestamp(4);
                        java.util.Date initStopAt = rs.getTimestamp(5);
                        String state = rs.getString(6);
                        // getInt returns 0 for SQL NULL, so 0 is mapped back to null. A current
                        // job id that really is 0 is therefore restored as null.
                        Integer currentJobId = rs.getInt(7);
                        if(currentJobId == 0){
                            currentJobId = null;
                        }
                        // Unlike the class restore, the generated id goes straight into the
                        // constructor.
                        JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId, initiatorClassName, initStartAt, initStopAt, state, currentJobId, generatedID);
                        initiators.add(dto);
                    }
                } catch (SQLException ex) {
                    System.out.println(ex.getMessage());
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not restore initiators " + e.getMessage()});
        }
        return initiators;
    }

    /**
     * Nineteen placeholders in column order. jobfileName is the ninth value here, while
     * restoreJobInputs reads it as column 10 because the id comes first.
     */
    private final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable() + "(" + "jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass,jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,jobdisposition,jobdebugport,jobowneruser,jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,jobqcompletedtimestamp,jobqlastmessage,resources)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Inserts a job input.
     *
     * @param dto
     * @return the generated id, or 0 if none was generated
     */
    @Override
    synchronized public long insertJobInput(JobInputDTO dto) {
        // Runs the inherited check before connecting, as the other insert methods do.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.jobQId);// Integer  jobqid
                pstmt.setString(2, dto.jobQName);// String jobqname
                pstmt.setString(3, dto.jobQClass);// String jobqclass
                pstmt.setString(4, dto.jobQType);// String jobqtype
                pstmt.setString(5, dto.jobQMsgClass);// String  jobqmsgclass
                // A null queue time is bound as SQL NULL, using type code 0 (Types.NULL);
                // restoreJobInputs maps NULL and 0 back to null.
                if (dto.jobQTime == null) {
                    pstmt.setNull(6, 0);// Integer jobQTime
                } else {
                    pstmt.setInt(6, dto.jobQTime);// Integer jobQTime
                }
                pstmt.setString(7, dto.jobQDataset);// String jobqdataset
                pstmt.setString(8, dto.status);// String  status
                pstmt.setString(9, dto.jobFileName);// String  jobfileName
                pstmt.setBoolean(10, dto.isSpoolFileJob);// boolean  isspoolfilejob
                pstmt.setString(11, dto.jobDisposition);// String  jobdisposition
                // The debug port gets the same null handling as the queue time, and a port of 0
                // also restores as null.
                if (dto.jobDebugPort == null) {
                    pstmt.setNull(12, 0);// Integer  jobdebugport
                } else {
                    pstmt.setInt(12, dto.jobDebugPort);// Integer  jobdebugport
                }

                pstmt.setString(13, dto.jobOwnerUser);// String  jobowneruser
                pstmt.setString(14, dto.jobOwnerGroups);// String  jobownergroups
                // The three timestamps are passed through getTimeStamp without a null check here,
                // unlike the Integer fields above.
                pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));// Timestamp  jobQSubmitTimestamp
                pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));// Timestamp  jobqinitiatedtimestamp
                pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));// Timestamp  jobqcompletedtimestamp
                pstmt.setString(18, dto.jobQLastMessage);// String  jobqlastmessage
                pstmt.setString(19, dto.resources);// String  resources
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    try (ResultSet rs = pstmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            // The returned id is what restoreJobInputs later places in persistID.
                            // It is the key for updateJobInput and deleteJobInput and the
                            // refjobinputid that insertJobOutput stores.
                            return rs.getLong(1);
                        }
                    } catch (SQLException ex) {
                        // Unlike the class and initiator inserts, a failure while reading the key
                        // is logged, but the row stays inserted and 0 is returned.
                        EBP.log(true, "HCI001E", new Object[]{"Could not insert job input " + ex.getMessage()});
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Could not insert job input "});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job input " + e.getMessage()});
        }
        return 0;
    }

    /**
     * Ten placeholders. refjobinputid ties each output row to the generated id of a job input row.
     */
    private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable() + "(" + "jobqid,refjobinputid,outqname,outqreturncode,outqmessageclass,outqlastmessage,status,isspoolfile,outqlastcompletedstep,outqcreatetimestamp)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Inserts a job output.
     *
     * @param dto
     * @return the generated id, or 0 if none was generated
     */
    @Override
    synchronized public long insertJobOutput(JobOutputDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.outQId);
                // jobInputGeneratedID must already hold the id returned by insertJobInput; this
                // link is what restoreJobOutputs hands back as jobInputGeneratedID.
                pstmt.setLong(2, dto.jobInputGeneratedID);// refjobinputid
                pstmt.setString(3, dto.outQName);
                pstmt.setInt(4, dto.outQReturnCode);
                pstmt.setString(5, dto.outQMessageClass);
                pstmt.setString(6, dto.outQLastMessage);
                pstmt.setString(7, dto.status);
                pstmt.setBoolean(8, dto.isSpoolFile);
                pstmt.setString(9, dto.outQlastCompletedStep);
                pstmt.setTimestamp(10, getTimeStamp(dto.outQCreateTimestamp));// Timestamp  outqcreatetimestamp
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    try (ResultSet rs = pstmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            // This id is what callers store as jobOutputGeneratedID on step
                            // assigns and queue cards before inserting them.
                            return rs.getLong(1);
                        }
                    } catch (SQLException ex) {
                        // A failure while reading the key is only printed to standard output, and
                        // 0 is returned although the row exists.
                        System.out.println(ex.getMessage());
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Could not insert job output "});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job output " + e.getMessage()});
        }
        return 0;
    }

    /**
     * Fifteen placeholders. refjoboutputid links each step row to the generated id of its job
     * output.
     */
    private final String INSERT_STEPASSIGN_SQL = "INSERT INTO " + getJobStepAssignTable() + "(" + "refjoboutputid,failure,stepinput,stepappend,stepclean,stepname,stepdname,stepmsgclass,stepwriter,steprc,stepdatasetname,stepform,stepcommentname,stepstartdate,stependdate)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Inserts the step assign entries as one batch.
     *
     * @param dtos
     */
    @Override
    synchronized public void insertStepAssigns(List<StepAssignDTO> dtos) {
        // Runs the inherited check before connecting.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            // One prepared statement is reused for every DTO; each pass binds all fifteen values
            // and queues them with addBatch. No generated ids are requested or returned, so these
            // rows carry ids only after restoreStepAssigns reads them back.
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPASSIGN_SQL)) {
                for (StepAssignDTO dto : dtos) {
                    // Each DTO must carry the id that insertJobOutput returned for its parent
                    // output.
                    pstmt.setLong(1, dto.jobOutputGeneratedID);// refjoboutputid
                    pstmt.setBoolean(2, dto.failure);
                    pstmt.setBoolean(3, dto.stepInput);
                    pstmt.setBoolean(4, dto.stepAppend);
                    pstmt.setBoolean(5, dto.stepClean);
                    pstmt.setString(6, dto.stepName);
                    pstmt.setString(7, dto.stepDDName);
                    pstmt.setString(8, dto.stepMsgClass);
                    pstmt.setString(9, dto.stepWriter);
                    pstmt.setInt(10, dto.stepRC);
                    pstmt.setString(11, dto.stepDatasetName);
                    pstmt.setString(12, dto.stepForm);
                    pstmt.setString(13, dto.stepCommentName);
                    // The dates come from getters, not public fields, and are converted through
                    // the inherited getTimeStamp.
                    pstmt.setTimestamp(14, getTimeStamp(dto.getStepStartDate()));
                    pstmt.setTimestamp(15, getTimeStamp(dto.getStepEndDate()));
                    pstmt.addBatch();
                }
                // The batch is sent once, after the loop. This code sets no transaction or
                // rollback, and any failure is only logged below.
                pstmt.executeBatch();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job step assign entries " + e.getMessage()});
        }
    }

    /**
     * Eleven placeholders. The DTO's jobId is written to the jobqid column, and refjoboutputid
     * links the card to its job output.
     */
    private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable() + "(" + "refjoboutputid,jobqid,type,msgclass,disposition,destination,jnm,fno,lst,priority,stepname)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Inserts the queue cards as one batch.
     *
     * @param dtos
     */
    @Override
    public void insertQueueCards(List<QueueCardDTO> dtos) {
        // Unlike its neighbours, insertQueueCards is not synchronized, so it can run alongside the
        // other methods on the same object. It also binds rows into one batch and returns no ids.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOBQUEUE_SQL)) {
                for (QueueCardDTO dto : dtos) {
                    pstmt.setLong(1, dto.jobOutputGeneratedID);// refjoboutputid
                    // jobId is written to jobqid; restoreQueueCards reads it back from column 3
                    // into jobId.
                    pstmt.setInt(2, dto.jobId);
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
                // Sent once after all cards are queued; errors go to the log below, not to the
                // caller.
                pstmt.executeBatch();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job Queue cards " + e.getMessage()});
        }
    }

    /**
     * jobqid, jobqname and jobqtype are not in the SET list, so an update never changes them, and
     * their inserted values stay. The row is found by the id bound to placeholder 17.
     */
    private final String UPDATE_JOB_INPUT_SQL = "UPDATE " + getJobInputTable() + " SET "
            + "jobqclass = ?,  "
            + "jobqmsgclass = ?,  "
            + "jobqtime = ?,  "
            + "jobqdataset = ?,  "
            + "status = ?,  "
            + "jobfilename = ?,  "
            + "isspoolfilejob = ?,  "
            + "jobdisposition = ?,  "
            + "jobdebugport = ?,  "
            + "jobowneruser = ?,  "
            + "jobownergroups = ?,  "
            + "jobqsubmittimestamp = ?,  "
            + "jobqinitiatedtimestamp = ?,  "
            + "jobqcompletedtimestamp = ?,  "
            + "jobqlastmessage = ?,   "
            + "resources = ? "
            + "WHERE "
            + "id = ?";

    /**
     * Overwrites the input row whose id equals dto.persistID. Only SQLException is caught, so a
     * null dto throws to the caller.
     */
    @Override
    synchronized public void updateJobInput(JobInputDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {
                pstmt.setString(1, dto.jobQClass);// String jobqclass
                pstmt.setString(2, dto.jobQMsgClass);// String  jobqmsgclass
                // The same null-to-NULL mapping as insertJobInput, but at parameter 3 because the
                // SET list starts at jobqclass.
                if (dto.jobQTime == null) {
                    pstmt.setNull(3, 0);// Integer jobQTime
                } else {
                    pstmt.setInt(3, dto.jobQTime);// Integer jobQTime
                }
                pstmt.setString(4, dto.jobQDataset);// String jobqdataset
                pstmt.setString(5, dto.status);// String  status
                pstmt.setString(6, dto.jobFileName);// String  jobfileName
                pstmt.setBoolean(7, dto.isSpoolFileJob);// boolean  isspoolfilejob
                pstmt.setString(8, dto.jobDisposition);// String  jobdisposition
                if (dto.jobDebugPort == null) {
                    pstmt.setNull(9, 0);// Integer  jobdebugport
                } else {
                    pstmt.setInt(9, dto.jobDebugPort);// Integer  jobdebugport
                }

                pstmt.setString(10, dto.jobOwnerUser);// String  jobowneruser
                pstmt.setString(11, dto.jobOwnerGroups);// String  jobownergroups
                pstmt.setTimestamp(12, getTimeStamp(dto.jobQSubmitTimestamp));// Timestamp  jobQSubmitTimestamp
                pstmt.setTimestamp(13, getTimeStamp(dto.jobQInitiatedTimestamp));// Timestamp  jobqinitiatedtimestamp
                pstmt.setTimestamp(14, getTimeStamp(dto.jobQCompletedTimestamp));// Timestamp  jobqcompletedtimestamp
                pstmt.setString(15, dto.jobQLastMessage);// String  jobqlastmessage
                pstmt.setString(16, dto.resources);// String  resources
                // persistID is the generated id that restoreJobInputs sets from column 1; if it is
                // 0 or stale, no row matches, and the check below logs it.
                pstmt.setLong(17, dto.persistID);
                int rowsAffected = pstmt.executeUpdate();
                // One affected row is expected. Any other count is only logged.
                if (rowsAffected != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not update job input entry"});
                }
            }

        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job input entry " + ex.getMessage()});
        }
    }

    /**
     * Removes exactly the row with the given generated id; related rows in other tables are not
     * touched by this statement.
     */
    private final String DELETE_JOBINPUT_QUERY = "delete from " + getJobInputTable() + " WHERE id = ?";

    /**
     * Deletes the job input with the given generated id.
     *
     * @param jobId
     */
    @Override
    synchronized public void deleteJobInput(long jobId) {
        // There is no inherited check before this delete. A missing id affects zero rows and is
        // logged with the id.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY)) {
                pstmt.setLong(1, jobId);
                int affectedRows = pstmt.executeUpdate();
                // For example, deleting id 7 when no row 7 exists gives 0 affected rows, which
                // produces this log line and no exception.
                if (affectedRows != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not delete job input entry with id " + jobId});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete job input entry " + e.getMessage()});
        }
    }

    /**
     * Deletes one output row by its generated id; step assign and queue card rows that refer to it
     * are not touched by this statement.
     */
    private final String DELETE_JOBOUTPUT_QUERY = "delete from " + getJobOutputTable() + " WHERE id = ?";

    /**
     * Deletes the job output with the given generated id.
     *
     * @param jobId
     */
    @Override
    synchronized public void deleteJobOutput(long jobId) {
        // Connects without the inherited check; any error is logged and swallowed.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY)) {
                pstmt.setLong(1, jobId);
                int affectedRows = pstmt.executeUpdate();
                // A count other than 1 is logged without the id, unlike deleteJobInput.
                if (affectedRows != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not delete job output"});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with deletint job output " + e.getMessage()});
        }
    }

    /**
     * Ordered by the generated id, so the list comes back in id order rather than in the
     * database's arbitrary order.
     */
    private final String SELECT_JOBINPUTS_QUERY = "select * from " + getJobInputTable() + " order by id asc";

    /**
     * Rebuilds input DTOs by column position: the id is column 1, followed by the nineteen
     * inserted columns in INSERT_JOB_INPUT_SQL order.
     */
    @Override
    synchronized public List<JobInputDTO> restoreJobInputs() {
        List<JobInputDTO> jobInputs = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_JOBINPUTS_QUERY)) {
                    while (rs.next()) {
                        long generatedID = rs.getLong(1);
                        int jobQId = rs.getInt(2);// Integer  jobqid
                        String jobQName = rs.getString(3);// String jobqname
                        String jobQClass = rs.getString(4);// String jobqclass
                        String jobQType = rs.getString(5);// String jobqtype
                        String jobQMsgClass = rs.getString(6);// String  jobqmsgclass
                        Integer jobQTime = rs.getInt(7);// Integer jobQTime
                        // getInt returns 0 for SQL NULL, so 0 is mapped back to null; a stored
                        // queue time of 0 is also restored as null.
                        if (jobQTime == 0) {
                            jobQTime = null;// Integer jobQTime
                        }
                        String jobQDataset = rs.getString(8);// String jobqdataset
                        String status = rs.getString(9);// String  status
                        String jobfileName = rs.getString(10);// String  jobfileName
                        boolean isSpoolFileJob = rs.getBoolean(11);// boolean  isspoolfilejob
                        String jobDisposition = rs.getString(12);// String  jobdisposition
                        Integer jobDebugPort = rs.getInt(13);// Integer  jobdebugport
                        // The debug port gets the same rule: NULL or 0 comes back as null.
                        if (jobDebugPort == 0) {
                            jobDebugPort = null;
                        }
                        String jobOwnerUser = rs.getString(14);// String  jobowneruser
                        String jobOwnerGroups = rs.getString(15);// String  jobownergroups
                        Date jobQSubmitTimestamp = rs.getTimestamp(16);// Timestamp  jobQSubmitTimestamp
                        Date jobQInitiatedTimestamp = rs.getTimestamp(17);// Timestamp  jobqinitiatedtimestamp
                        Date jobQCompletedTimestamp = rs.getTimestamp(18);// Timestamp  jobqcompletedtimestamp
                        String jobQLastMessage = rs.getString(19);// String  jobqlastmessage
                        String resources = rs.getString(20);// String  resources
                        // The constructor's argument order differs from the column order:
                        // jobfileName goes last, and isSpoolFileJob comes right after status.
                        JobInputDTO dto = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime, jobQDataset, status, isSpoolFileJob, jobDisposition, jobDebugPort, jobOwnerUser, jobOwnerGroups, jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp, jobQLastMessage,resources, jobfileName);
                        // persistID carries the row id into updateJobInput and deleteJobInput, and
                        // lets restored outputs be matched to their input.
                        dto.persistID = generatedID;
                        jobInputs.add(dto);
                    }
                } catch (SQLException ex) {
                    // Rows read before the failure remain, so a partial list may be returned; the
                    // message says output although this is the input table.
                    EBP.log(true, "HCI001E", new Object[]{"Could not load the job output values " + ex.getMessage()});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not load the job input values " + e.getMessage()});
        }
        return jobInputs;
    }

    /**
     * Ordered by generated id so outputs come back in id order.
     */
    private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable() + " order by id asc";

    /**
     * Rebuilds output DTOs by position: id in column 1, then the ten inserted columns, with
     * refjobinputid in column 3.
     */
    @Override
    synchronized public List<JobOutputDTO> restoreJobOutputs() {
        List<JobOutputDTO> jobOutputs = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_JOBOUTPUT_QUERY)) {
                    while (rs.next()) {
                        long generatedID = rs.getLong(1);
                        int outQId = rs.getInt(2);// Integer  jobqid
                        // The parent input's id. Callers can pair each output with the input whose
                        // persistID equals this value.
                        long refId = rs.getLong(3);
                        String outQName = rs.getString(4);
                        int outQReturnCode = rs.getInt(5);
                        String outQMessageClass = rs.getString(6);
                        String outQLastMessage = rs.getString(7);
                        String status = rs.getString(8);
                        boolean isSpoolFile = rs.getBoolean(9);
                        String outQlastCompletedStep = rs.getString(10);
                        Date outQCreateTimestamp = rs.getTimestamp(11);
                        JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass, outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
                        // Both ids are set after construction because the constructor does not
                        // take them; updateJobOutput and deleteJobOutput need generatedID.
                        dto.generatedID = generatedID;
                        dto.jobInputGeneratedID = refId;
                        jobOutputs.add(dto);
                    }
                } catch (SQLException ex) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not load the job output values " + ex.getMessage()});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not load the job output values " + e.getMessage()});
        }
        return jobOutputs;
    }

    /**
     * Ordered by generated id, so step rows for an output keep their insertion sequence when ids
     * increase with each insert.
     */
    private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable() + " order by id asc";

    /**
     * Rebuilds step DTOs by position: id in column 1, refjoboutputid in column 2, then the
     * remaining inserted columns.
     */
    @Override
    synchronized public List<StepAssignDTO> restoreStepAssigns() {
        List<StepAssignDTO> stepAssigns = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY)) {
                    while (rs.next()) {
                        long generatedID = rs.getLong(1);
                        long refId = rs.getLong(2);// refjoboutputid
                        boolean failure = rs.getBoolean(3);
                        boolean stepinput = rs.getBoolean(4);
                        boolean stepappend = rs.getBoolean(5);
                        boolean stepclean = rs.getBoolean(6);
                        String stepName = rs.getString(7);
                        String stepddname = rs.getString(8);
                        String stepmsgclass = rs.getString(9);
                        String stepWriter = rs.getString(10);
                        int steprc = rs.getInt(11);
                        String stepdatasetname = rs.getString(12);
                        String stepForm = rs.getString(13);
                        String stepCommentName = rs.getString(14);
                        Date stepstartdate = rs.getTimestamp(15);
                        Date stependdate = rs.getTimestamp(16);
                        // The constructor takes neither the dates nor the ids, so these are set
                        // through setters and fields right after.
                        StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddname, stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);
                        dto.setStepStartDate(stepstartdate);
                        dto.setStepEndDate(stependdate);
                        dto.generatedID = generatedID;
                        // The parent output's id, matching the generatedID of a restored
                        // JobOutputDTO.
                        dto.jobOutputGeneratedID = refId;
                        stepAssigns.add(dto);
                    }
                } catch (SQLException ex) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not load the job step assign values " + ex.getMessage()});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not load the job step assign values " + e.getMessage()});
        }
        return stepAssigns;
    }

    /**
     * Ordered by generated id, so cards come back in id order.
     */
    private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable() + " order by id asc";

    /**
     * Rebuilds queue card DTOs by position, with refjoboutputid in column 2 and jobqid in column
     * 3.
     */
    @Override
    synchronized public List<QueueCardDTO> restoreQueueCards() {
        List<QueueCardDTO> queueCards = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_QUEUECARD_QUERY)) {
                    while (rs.next()) {
                        long generatedID = rs.getLong(1);
                        long refId = rs.getLong(2);// refjoboutputid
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
                        // The constructor takes stepName first, although it is the last column;
                        // the ids and jobId are not constructor arguments and are set afterwards.
                        QueueCardDTO dto = new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno, lst, priority);
                        dto.generatedID = generatedID;
                        dto.jobOutputGeneratedID = refId;
                        // jobqid from column 3 goes back into jobId, the field that
                        // insertQueueCards wrote to that column.
                        dto.jobId = jobQId;
                        queueCards.add(dto);
                    }
                } catch (SQLException ex) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not load the Queue Cards values " + ex.getMessage()});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not load the Queue Cards values " + e.getMessage()});
        }
        return queueCards;
    }

    /**
     * There is no ORDER BY, and the table has only the two columns read below: the key in column 1
     * and its value in column 2.
     */
    private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

    /**
     * Loads the whole key/value table into a HashMap, so the map's iteration order is not the row
     * order.
     */
    @Override
    synchronized public Map<String, String> restoreDTSETP() {
        Map<String, String> dtrsetp = new HashMap<>();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SELECT_ALL_DTRSETP_QUERY)) {
                    while (rs.next()) {
                        String key = rs.getString(1);
                        String value = rs.getString(2);
                        // If a key appears in more than one row, the last row read overwrites
                        // earlier ones; which row that is depends on the order the database
                        // returns.
                        dtrsetp.put(key, value);
                    }
                } catch (SQLException ex) {
                    // Entries read before the failure stay in the map, which is still returned.
                    EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + ex.getMessage()});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + e.getMessage()});
        }
        return dtrsetp;
    }

    /**
     * Shared by both storeDTRSETP overloads; it only inserts and never replaces a stored key.
     */
    private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(" + "keyval,value) " + "VALUES(?,?)";

    /**
     * Inserts all given DTRSETP values as one batch.
     *
     * @param dtrsetpValues
     */
    @Override
    synchronized public void storeDTRSETP(Map<String, String> dtrsetpValues) {
        // This batch store runs without the inherited check. Rows already in the table stay, so
        // replacing the whole set requires deleteDTRSETP first. If the table accepts a repeated
        // key, that key gets a second row.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
                for (Map.Entry<String, String> entry : dtrsetpValues.entrySet()) {
                    pstmt.setString(1, entry.getKey());
                    pstmt.setString(2, entry.getValue());
                    pstmt.addBatch();
                }
                // One batch for all entries, sent after the loop; errors are logged and the caller
                // is not told.
                pstmt.executeBatch();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not store the DTRSETP values " + e.getMessage()});
        }
    }

    /**
     * Has no WHERE clause, so it removes every key/value row.
     */
    private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();

    @Override
    synchronized public void deleteDTRSETP() {
        // The number of deleted rows is not read, so an empty table and a full one are handled the
        // same way.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete the DTRSETP values " + e.getMessage()});
        }
    }

    /**
     * Deletes one job class row by the generatedID that restoreClasses sets or insertJobClass
     * returns.
     */
    private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";

    /**
     * Deletes the job class with the given generated id.
     *
     * @param classID
     */
    @Override
    synchronized public void deleteJobClass(long classID) {
        // Deletes without the inherited check; a count other than 1 is only logged.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY)) {
                pstmt.setLong(1, classID);
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not delete job class"});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete job class " + e.getMessage()});
        }
    }

    /**
     * Deletes one initiator row by its generated id, the same value that updateJobInitiator uses
     * as its key.
     */
    private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";

    /**
     * Deletes the job initiator with the given generated id.
     *
     * @param initID
     */
    @Override
    synchronized public void deleteJobInit(long initID) {
        // Deletes without the inherited check. A missing id affects zero rows and is logged; the
        // log text mentions job input although this is the initiator table.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY)) {
                pstmt.setLong(1, initID);
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not delete job input"});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete job input " + e.getMessage()});
        }
    }
    /**
     * Only the return code, message class, last message, status, spool flag and last completed
     * step are rewritten; jobqid, refjobinputid, outqname and the create timestamp keep their
     * inserted values.
     */
    private final String UPDATE_JOB_OUTPUT_SQL = "UPDATE " + getJobOutputTable() + " SET "
            + "outqreturncode = ?,  "
            + "outqmessageclass = ?,  "
            + "outqlastmessage = ?,  "
            + "status = ?,  "
            + "isspoolfile = ?,  "
            + "outqlastcompletedstep = ? "
            + "WHERE "
            + "id = ?";

    @Override
    public void updateJobOutput(JobOutputDTO dto) {
        // updateJobOutput is not synchronized, unlike most methods here. It updates the row whose
        // id equals dto.generatedID after the inherited check, and catches only SQLException.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_OUTPUT_SQL)) {
                pstmt.setInt(1, dto.outQReturnCode);// Integer
                pstmt.setString(2, dto.outQMessageClass);// String outQMessageClass
                pstmt.setString(3, dto.outQLastMessage);// String outQLastMessage
                pstmt.setString(4, dto.status);// String status
                pstmt.setBoolean(5, dto.isSpoolFile);// boolean isSpoolFile
                pstmt.setString(6, dto.outQlastCompletedStep);// String outQlastCompletedStep
                // generatedID must come from insertJobOutput or restoreJobOutputs; an unmatched id
                // affects zero rows and is logged.
                pstmt.setLong(7, dto.generatedID);
                int rowsAffected = pstmt.executeUpdate();
                if (rowsAffected != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not update job output"});
                }
            }
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with updating job output " + ex.getMessage()});
        }
    }

    /**
     * Inserts a single DTRSETP value.
     *
     * @param key
     * @param value
     */
    @Override
    synchronized public void storeDTRSETP(String key, String value) {
        // Inserts a single row with the same statement as the batch overload, so a key that is
        // already stored is not replaced; use updateDTRSETP to change an existing value.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
                pstmt.setString(1, key);
                pstmt.setString(2, value);
                pstmt.executeUpdate();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not store single DTRSETP value " + e.getMessage()});
        }
    }

    /**
     * Matches on keyval only, so every row carrying that key gets the new value.
     */
    private final String UPDATE_DTRSETP_SQL = "UPDATE " + getDTRSETPTable() + " SET " + "value = ?  " + "WHERE " + "keyval = ? ";

    /**
     * Updates the value stored for the given key.
     *
     * @param key
     * @param value
     */
    @Override
    public void updateDTRSETP(String key, String value) {
        // updateDTRSETP is not synchronized. The affected-row count is ignored, so for a key that
        // is not stored, nothing is inserted and nothing is logged; adding a new key needs
        // storeDTRSETP.
        checkAndUpdateDatabase();
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL)) {
                pstmt.setString(1, value);
                pstmt.setString(2, key);
                pstmt.executeUpdate();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update single DTRSETP value " + e.getMessage()});
        }
    }

    /**
     * Reads only the value column for one key.
     */
    private final String SELECT_KEY_DTRSETP_QUERY = "select value from " + getDTRSETPTable() + " WHERE keyval = ? ";

    /**
     * Looks up the value stored for the given key.
     *
     * @param keyval
     * @return the value, or null if the key is not found or the lookup fails
     */
    @Override
    synchronized public String findDTRSETP(String keyval) {
        // Runs without the inherited check; the key is bound as a parameter rather than
        // concatenated into the SQL.
        try (Connection conn = DriverManager.getConnection(url, user, pass);) {
            try (PreparedStatement stmt = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY)) {
                stmt.setString(1, keyval);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // Only the first matching row is used. If a key is stored more than once,
                        // which value comes back depends on the database's row order.
                        return rs.getString(1);
                    }
                } catch (SQLException ex) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + ex.getMessage()});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + e.getMessage()});
        }
        // null covers three cases the caller cannot tell apart: the key is absent, the lookup
        // failed, or the stored value itself is NULL.
        return null;
    }
}
