/*
 * Stores and reloads job-scheduler state in relational tables over JDBC: job classes, initiators,
 * job inputs and their outputs, step assignments, queue cards, a key/value table, a pool of job
 * unique ids and GDG dataset records. Most methods take a fresh connection from
 * JobPersistenceDB.getConnection inside try-with-resources, and many writers call
 * checkAndUpdateDatabase first. Rows are linked by generated keys: a job output stores its input's
 * id in refjobinputid, and step assignments and queue cards store the output's id in
 * refjoboutputid. Most restore methods read columns by position, so table column order must match
 * the insert order. Some methods log through EBP.log and return 0, null or an empty list, while
 * others let SQLException reach the caller.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Abstract, so only subclasses are created; every SQL field below is built once per instance from
 * the table-name getters.
 */
public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

  // TABLE INSERTS

  protected JobPersistenceDBGeneric() {
    // The SQL fields below are initialised only after this super() call returns. Subclass fields
    // are still unset when those initialisers run, so any table-name getter they call must not
    // depend on them.
    super();
  }

  /**
   * The nine placeholders follow the column list order, and insertJobClass binds them by position
   * in that same order.
   */
  protected final String INSERT_JOB_CLASS_SQL =
      "INSERT INTO " + getJobClassTable()
          + "(jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize,jobmaxfilesize,jobmaxwalltime,partitionname,created)"
          + " VALUES(?,?,?,?,?,?,?,?,?)";

  @Override
  public synchronized long insertJobClass(JobClassPersistenceDTO dto) throws SQLException {
    // Runs before any connection is taken. insertJobUniqueId, the delete methods,
    // deleteStepAssigns and the map form of storeDTRSETP do not make this call.
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      // RETURN_GENERATED_KEYS makes the driver expose the new row's id, which is read below as the
      // method's result.
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL, Statement.RETURN_GENERATED_KEYS)) {
        pstmt.setString(1, dto.jobClass);
        pstmt.setString(2, dto.jobType);
        // Column 3 is jobmaxcputime and is filled from jobMaxCPUTime with a default of 10
        // when that is null; columns 4 and 5 default to 0. jobMaxFileSize and jobMaxWallTime are
        // unboxed without a check.
        pstmt.setInt(3, Optional.ofNullable(dto.jobMaxCPUTime).orElse(10));
        pstmt.setInt(4, Optional.ofNullable(dto.jobMaxMemorySize).orElse(0));
        pstmt.setInt(5, Optional.ofNullable(dto.jobMaxNetworkSize).orElse(0));
        pstmt.setInt(6, dto.jobMaxFileSize);
        pstmt.setInt(7, dto.jobMaxWallTime);
        pstmt.setString(8, dto.partitionname);
        pstmt.setTimestamp(9, getTimeStamp(dto.jobCreate));

        // A positive count with a generated key returns that key. A positive count without a key
        // falls through to return 0 silently, and only the zero-row case is logged.
        int affectedRows = pstmt.executeUpdate();
        if (affectedRows > 0) {
          // The key ResultSet is not closed here; it closes together with the statement in the
          // enclosing try.
          ResultSet rs = pstmt.getGeneratedKeys();
          if (rs.next()) {
            return rs.getLong(1);
          }
        }
        else {
          EBP.log(true, "HCI001E", "Issue with inserting job class. It could not be inserted ");
        }
      }
    } catch (SQLException ex) {
      // database errors are ignored; 0 is returned
    }
    return 0L;
  }

  protected final String INSERT_JOB_UNIQUE_ID_SQL =
      "INSERT INTO " + getJobUniqueIdTable()
          + "(uniqueid, usedby, isavailable, updateat, state, currentjobid)"
          + "VALUES( ?, ?, ?, ?, ?, ?)";

  @Override
  public synchronized long insertJobUniqueId(final List<Integer> ignoredUniqueIds) {
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS)) {

        // Auto-commit is switched off so each batch is committed by hand below. If a later batch
        // fails, the batches already committed stay in the table.
        conn.setAutoCommit(false);

        for (int i = 10000; i <= 99999; i++) {

          // Skipping ids that already exist lets a rerun after a partial fill add only the gaps,
          // which is how executeMetadataScripts uses it.
          if (!ignoredUniqueIds.contains(i)) {

            pstmt.setInt(1, i);
            pstmt.setNull(2, Types.NULL);
            pstmt.setBoolean(3, Boolean.TRUE);
            // Every row gets the current time as updateat, taken again for each row.
            pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
            pstmt.setString(5, "AVAILABLE");
            pstmt.setNull(6, Types.NULL);
            pstmt.addBatch();

            // commit in batches of 100
            if (i % 100 == 0) {
              // A flush happens only when the multiple of 100 itself is added. So 10000 goes out
              // alone, then 10001 to 10100 as 100 rows. If 10100 were in the ignored list, its
              // rows would wait until 10200.
              pstmt.executeBatch();
              conn.commit();
            }
          }
        }
        // Sends the tail left after the loop, for example 99901 to 99999, which never reaches
        // another multiple of 100.
        pstmt.executeBatch();
        conn.commit();
      }
    } catch (SQLException ex) {
      EBP.log(true, "HCI001E", "Could not insert job unique id entry " +ex.getMessage());
    }
    return 0L;
  }

  protected final String UPDATE_JOB_UNIQUE_ID_SQL = "UPDATE " + getJobUniqueIdTable()
      + " SET usedby= ?,   isavailable= ?,  updateat= ?,  state= ?,  currentjobid= ? WHERE uniqueid=? ;";

  @Override
  public synchronized long updateJobUniqueId(final Integer uniqueId, final String usedBy, final Boolean isAvailable,
      final String state, final Long currentJobId) {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_UNIQUE_ID_SQL)) {

        // usedBy decides both nullable columns. When it is null, usedby and currentjobid are both
        // written as NULL whatever currentJobId holds, so releasing an id also clears its job
        // link.
        if (usedBy == null) {
          pstmt.setNull(1, Types.NULL);
        }
        else {
          pstmt.setString(1, usedBy);
        }

        pstmt.setBoolean(2, isAvailable);
        pstmt.setTimestamp(3, getTimeStamp(Calendar.getInstance().getTime()));
        pstmt.setString(4, state);

        if (usedBy == null) {
          pstmt.setNull(5, Types.NULL);
        }
        else {
          pstmt.setLong(5, currentJobId);
        }

        // uniqueid is the pool number in 10000 to 99999, not the generated id column that
        // restoreJobUniqueIds puts into generatedID.
        pstmt.setInt(6, uniqueId);

        int rowsAffected = pstmt.executeUpdate();
        if (rowsAffected != 1) {
          EBP.log(true, "HCI001E", "Could not update job unique id entry");
        }
        return rowsAffected;
      }
    } catch (SQLException ex) {
      EBP.log(true, "HCI001E", "Could not update job unique id entry " +ex.getMessage());
    }
    return 0L;
  }

  /**
   * Returns a stateful filter that passes an element only the first time its key is seen. The seen
   * map lives as long as the predicate, so each call starts empty. putIfAbsent returns null only
   * for a new key, so a second element with the same key yields false. The concurrent map lets the
   * filter run in a parallel stream.
   */
  public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
    Map<Object, Boolean> seen = new ConcurrentHashMap<>();
    return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
  }

  private final String DELETE_STEPASSIGN_QUERY_WITH_ID = "delete from " + getJobStepAssignTable() + " WHERE id=?";
  private final String DELETE_STEPASSIGN_QUERY =
      "delete from " + getJobStepAssignTable() + " WHERE refjoboutputid = ? and stepdatasetname=?";

  @Override
  public void deleteStepAssigns(List<StepAssignDTO> stepAssignDTOs) {

    List<StepAssignDTO> stepAssignsWithIdValues = stepAssignDTOs.stream().filter(dto -> dto.generatedID > 0).collect(Collectors.toList());

    if (!stepAssignsWithIdValues.isEmpty()) {
      // Duplicate ids are removed first, so the logged count equals the number of batched deletes.
      List<Long> ids = stepAssignsWithIdValues.stream().map(a -> a.generatedID).distinct().collect(Collectors.toList());
      EBP.log(true, "HCI001E", ids.size() + " of StepAssign records will be deleted according to ID value.");
      try (Connection conn = JobPersistenceDB.getConnection()) {
        try (PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY_WITH_ID)) {
          for (Long generatedID : ids) {
            stmt.setLong(1, generatedID);
            stmt.addBatch();
          }
          stmt.executeBatch();
          conn.commit();
        }
      } catch (Exception ex) {
        EBP.log(true, "HCI001E", "Could not delete step assigns with generatedId values " +ex.getMessage());
      }
    }

    List<StepAssignDTO> stepAssignsWithoutIdValues =
        stepAssignDTOs.stream().filter(dto -> dto.generatedID == 0).filter(distinctByKey(p -> p.jobOutputGeneratedID + p.stepDatasetName)).collect(Collectors.toList());

    if (!stepAssignsWithoutIdValues.isEmpty()) {
      EBP.log(true, "HCI001E", stepAssignsWithoutIdValues.size() + " of StepAssign records will be deleted according" + " to refjoboutputid and stepdatasetname values.");
      try (Connection conn = JobPersistenceDB.getConnection()) {
        try (PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY)) {
          for (StepAssignDTO dto : stepAssignsWithoutIdValues) {
            stmt.setLong(1, dto.jobOutputGeneratedID);
            stmt.setString(2, dto.stepDatasetName);
            stmt.addBatch();
          }
          stmt.executeBatch();
          conn.commit();
        }
      } catch (Exception ex) {
        EBP.log(true, "HCI001E", "Could not delete step assigns with JobOutputId and stepDatasetName " +ex.getMessage());
      }
    }
  }

  private final String COUNT_JOB_UNIQUE_IDS_QUERY = "select count(*) total from " + getJobUniqueIdTable();

  @Override
  public synchronized long countJobUniqueIds() {
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(COUNT_JOB_UNIQUE_IDS_QUERY);) {
        try (ResultSet rs = stmt.executeQuery();) {
          if (rs.next()) {
            return rs.getInt("total");
          }
        }
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not select the DCBDB values " +ex.getMessage());
    }
    return 0L;
  }

  private final String SELECT_JOB_UNIQUE_IDS_QUERY = "select * from " + getJobUniqueIdTable();

  @Override
  public synchronized List<JobUniqueIdDTO> restoreJobUniqueIds() {
    List<JobUniqueIdDTO> uniqueIds = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement()) {
        try {
          ResultSet rs = stmt.executeQuery(SELECT_JOB_UNIQUE_IDS_QUERY);
          try (rs) {
            while (rs.next()) {
              long generatedID = rs.getLong("id");
              int uniqueId = rs.getInt("uniqueid");
              String usedBy = rs.getString("usedby");
              Boolean isAvailable = rs.getBoolean("isavailable");
              Date updateat = rs.getTimestamp("updateat");
              String state = rs.getString("state");
              long currentjobid = rs.getLong("currentjobid");

              JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
              dto.generatedID = generatedID;
              uniqueIds.add(dto);
            }
          }
        } catch (SQLException ex) {
          System.out.println(ex.getMessage());
        }
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not restore " +ex.getMessage());
    }
    return uniqueIds;
  }

  private final String SELECT_BY_JOB_UNIQUE_ID_QUERY =
      "select top 1 * from " + getJobUniqueIdTable() + " where uniqueid = ? ";

  @Override
  public synchronized JobUniqueIdDTO getJobUniqueId(final int byUniqueId) {
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_JOB_UNIQUE_ID_QUERY)) {
        pstmt.setInt(1, byUniqueId);
        try {
          ResultSet rs = pstmt.executeQuery();
          try (rs) {
            while (rs.next()) {
              long generatedID = rs.getLong("id");
              int uniqueId = rs.getInt("uniqueid");
              String usedBy = rs.getString("usedby");
              Boolean isAvailable = rs.getBoolean("isavailable");
              Date updateat = rs.getTimestamp("updateat");
              String state = rs.getString("state");
              long currentjobid = rs.getLong("currentjobid");

              JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
              dto.generatedID = generatedID;
              return dto;
            }
          }
        } catch (SQLException ex) {
          System.out.println(ex.getMessage());
        }
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not acquire job id " +ex.getMessage());
    }
    return null;
  }

  private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable()
      + "(initiatorid,initiatorclass,initstartat,initstopat,state)" + "VALUES(?,?,?,?,?)";

  @Override
  public synchronized long insertJobInitiator(JobInitiatorDTO dto) throws SQLException {
    checkAndUpdateDatabase();

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS)) {
        pstmt.setInt(1, dto.initiatorId);
        pstmt.setString(2, dto.initiatorClassName);
        pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
        pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
        pstmt.setString(5, dto.state);

        int affectedRows = pstmt.executeUpdate();
        if (affectedRows > 0) {
          ResultSet rs = pstmt.getGeneratedKeys();
          if (rs.next()) {
            return rs.getLong(1);
          }
        }
        else {
          EBP.log(true, "HCI001E", "Issue with inserting job class. It could not be inserted");
        }
      }
    }
    return 0L;
  }

  protected final String UPDATE_JOB_INITIATOR_SQL =
      "UPDATE " + getJobInitTable()
          + " SET initiatorid = ?,  initiatorclass = ?,  initstartat = ?,  initstopat = ?,  state = ?,  currentjobid = ? WHERE id = ?";

  @Override
  public synchronized void updateJobInitiator(JobInitiatorDTO dto) throws SQLException {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {
        pstmt.setInt(1, dto.initiatorId);
        pstmt.setString(2, dto.initiatorClassName);

        if (dto.initStartAt == null) {
          pstmt.setNull(3, Types.NULL);
        }
        else {
          pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
        }

        if (dto.initStopAt == null) {
          pstmt.setNull(4, Types.NULL);
        }
        else {
          pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
        }

        pstmt.setString(5, dto.state);

        if (dto.currentJobId == null) {
          pstmt.setNull(6, Types.NULL);
        }
        else {
          pstmt.setLong(6, dto.currentJobId.intValue());
        }
        pstmt.setLong(7, dto.generatedID);
        int rowsAffected = pstmt.executeUpdate();
        if (rowsAffected != 1) {
          EBP.log(true, "HCI001E", "Could not update job initiator entry");
        }
      }
    }
  }

  private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

  @Override
  public List<JobClassPersistenceDTO> restoreClasses() throws SQLException {
    checkAndUpdateDatabase();
    List<JobClassPersistenceDTO> classes = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement()) {
        ResultSet rs = stmt.executeQuery(SELECT_CLASSES_QUERY);
        while (rs.next()) {
          long generatedID = rs.getLong(1);
          String jobClass = rs.getString(2);
          String jobType = rs.getString(3);
          int jobMaxCPUTime = rs.getInt(4);
          int jobMaxMemorySize = rs.getInt(5);
          int jobMaxNetworkSize = rs.getInt(6);
          int jobMaxFileSize = rs.getInt(7);
          int jobMaxWallTime = rs.getInt(8);
          String partitionname = rs.getString(9);
          Date jobCreate = rs.getTimestamp(10);

          JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime, jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname, jobCreate);
          dto.generatedID = generatedID;
          classes.add(dto);

        }
      }
    }
    return classes;
  }

  private final String SELECT_INITIATORS_QUERY = "select * from " + getJobInitTable();

  @Override
  public List<JobInitiatorDTO> restoreInitiators() throws SQLException {
    checkAndUpdateDatabase();
    List<JobInitiatorDTO> initiators = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement()) {
        ResultSet rs = stmt.executeQuery(SELECT_INITIATORS_QUERY);
        while (rs.next()) {
          long generatedID = rs.getLong(1);
          int initiatorId = rs.getInt(2);

          String initiatorClassName = rs.getString(3);
          Date initStartAt = rs.getTimestamp(4);
          Date initStopAt = rs.getTimestamp(5);
          String state = rs.getString(6);

          Integer currentJobId = rs.getInt(7);
          // getInt returns 0 for SQL NULL, so 0 is read as no current job. A stored job id of 0
          // would also come back as null.
          if (currentJobId == 0) {
            currentJobId = null;
          }

          JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId, initiatorClassName, initStartAt, initStopAt, state, currentJobId, generatedID);
          initiators.add(dto);
        }
      }
    }
    return initiators;
  }

  protected final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable()
      + "(jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass,jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,"
      + "jobdisposition,jobdebugport,jobowneruser,jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,"
      + "jobqcompletedtimestamp,jobqlastmessage,resources,jobpriority)" + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  @Override
  public synchronized long insertJobInput(JobInputDTO dto) throws SQLException {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
        pstmt.setInt(1, dto.jobQId);
        pstmt.setString(2, dto.jobQName);
        pstmt.setString(3, dto.jobQClass);
        pstmt.setString(4, dto.jobQType);
        pstmt.setString(5, dto.jobQMsgClass);
        if (dto.jobQTime == null) {
          pstmt.setNull(6, Types.NULL);
        }
        else {
          pstmt.setInt(6, dto.jobQTime);
        }
        pstmt.setString(7, dto.jobQDataset);
        pstmt.setString(8, dto.status);

        pstmt.setString(9, dto.jobFileName);
        pstmt.setBoolean(10, dto.isSpoolFileJob);
        pstmt.setString(11, dto.jobDisposition);
        if (dto.jobDebugPort == null) {
          pstmt.setNull(12, Types.NULL);
        }
        else {
          pstmt.setInt(12, dto.jobDebugPort);
        }
        pstmt.setString(13, dto.jobOwnerUser);
        pstmt.setString(14, dto.jobOwnerGroups);
        pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
        pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
        pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));

        // last message and resources are cut to 250 characters
        if (dto.jobQLastMessage != null && dto.jobQLastMessage.length() >= 250) {
          // A 300-character message keeps characters 0 to 249. One of exactly 250 passes through
          // unchanged, because substring(0, 250) then covers the whole string.
          pstmt.setString(18, dto.jobQLastMessage.substring(0, 250));
        }
        else {
          pstmt.setString(18, dto.jobQLastMessage);
        }

        if (dto.resources != null && dto.resources.length() >= 250) {
          pstmt.setString(19, dto.resources.substring(0, 250));
        }
        else {
          pstmt.setString(19, dto.resources);
        }

        pstmt.setInt(20, dto.jobPriority);

        int affectedRows = pstmt.executeUpdate();
        if (affectedRows > 0) {
          ResultSet rs = pstmt.getGeneratedKeys();
          if (rs.next()) {
            return rs.getLong(1);
          }
        }

        // Reached only when the insert changed no rows or returned no key; the successful path has
        // already returned.
        EBP.log(true, "HCI001E", "Could not insert job input ");
      }
    }
    return 0L;
  }

  private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable()
      + "(jobqid,refjobinputid,outqname,outqreturncode,outqmessageclass,outqlastmessage,status,"
      + "isspoolfile,outqlastcompletedstep,outqcreatetimestamp)" + "VALUES(?,?,?,?,?,?,?,?,?,?)";

  @Override
  public synchronized long insertJobOutput(JobOutputDTO dto) throws SQLException {
    checkAndUpdateDatabase();

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
        pstmt.setInt(1, dto.outQId);
        pstmt.setLong(2, dto.jobInputGeneratedID);
        pstmt.setString(3, dto.outQName);
        pstmt.setInt(4, dto.outQReturnCode);
        pstmt.setString(5, dto.outQMessageClass);
        pstmt.setString(6, dto.outQLastMessage);
        pstmt.setString(7, dto.status);
        pstmt.setBoolean(8, dto.isSpoolFile);
        pstmt.setString(9, dto.outQlastCompletedStep);
        pstmt.setTimestamp(10, getTimeStamp(dto.outQCreateTimestamp));

        int affectedRows = pstmt.executeUpdate();
        if (affectedRows > 0) {
          ResultSet rs = pstmt.getGeneratedKeys();
          if (rs.next()) {
            return rs.getLong(1);
          }
        }
      }
    }
    EBP.log(true, "HCI001E", "Could not insert job output ");
    return 0L;
  }

  private final String INSERT_STEPASSIGN_SQL = "INSERT INTO " + getJobStepAssignTable()
      + "(refjoboutputid,failure,stepinput,stepappend,stepclean,stepname,stepdname,"
      + "stepmsgclass,stepwriter,steprc,stepdatasetname,stepform,stepcommentname,stepstartdate,stependdate)"
      + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  @Override
  public synchronized void insertStepAssigns(List<StepAssignDTO> dtos) throws SQLException {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPASSIGN_SQL)) {
        for (StepAssignDTO dto : dtos) {
          pstmt.setLong(1, dto.jobOutputGeneratedID);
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
          pstmt.setTimestamp(14, getTimeStamp(dto.getStepStartDate()));
          pstmt.setTimestamp(15, getTimeStamp(dto.getStepEndDate()));
          pstmt.addBatch();
        }
        pstmt.executeBatch();
      }
    }

  }

  private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable()
      + "(refjoboutputid,jobqid,type,msgclass,disposition,destination,jnm,fno,lst,priority,stepname," +
      "isDefaultCard,isInheritedCard)" + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

  @Override
  public void insertQueueCards(List<QueueCardDTO> dtos) throws SQLException {
    if (dtos.isEmpty()) {
      return;
    }
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_JOBQUEUE_SQL)) {
        for (QueueCardDTO dto : dtos) {
          pstmt.setLong(1, dto.jobOutputGeneratedID);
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
          pstmt.setBoolean(12, dto.isDefaultCard);
          pstmt.setBoolean(13, dto.isInheritedCard);
          pstmt.addBatch();
        }
        pstmt.executeBatch();
      }
    }
  }

  // TABLE UPDATES

  protected final String UPDATE_JOB_INPUT_SQL =
      "UPDATE " + getJobInputTable()
          + " SET jobqclass = ?,  jobqmsgclass = ?,  jobqtime = ?,  jobqdataset = ?,  status = ?,  jobfilename = ?,"
          + "  isspoolfilejob = ?,  jobdisposition = ?,  jobdebugport = ?,  jobowneruser = ?,  jobownergroups = ?,"
          + "  jobqsubmittimestamp = ?,  jobqinitiatedtimestamp = ?,  jobqcompletedtimestamp = ?,"
          + "  jobqlastmessage = ?,  resources = ? , jobpriority = ? WHERE id = ?";

  @Override
  public synchronized void updateJobInput(JobInputDTO dto) throws SQLException {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {
        pstmt.setString(1, dto.jobQClass);
        pstmt.setString(2, dto.jobQMsgClass);
        if (dto.jobQTime == null) {
          pstmt.setNull(3, Types.NULL);
        }
        else {
          pstmt.setInt(3, dto.jobQTime);
        }

        pstmt.setString(4, dto.jobQDataset);
        pstmt.setString(5, dto.status);

        pstmt.setString(6, dto.jobFileName);

        pstmt.setBoolean(7, dto.isSpoolFileJob);
        pstmt.setString(8, dto.jobDisposition);
        if (dto.jobDebugPort == null) {
          pstmt.setNull(9, Types.NULL);
        }
        else {
          pstmt.setInt(9, dto.jobDebugPort);
        }

        pstmt.setString(10, dto.jobOwnerUser);
        pstmt.setString(11, dto.jobOwnerGroups);
        pstmt.setTimestamp(12, getTimeStamp(dto.jobQSubmitTimestamp));
        pstmt.setTimestamp(13, getTimeStamp(dto.jobQInitiatedTimestamp));
        pstmt.setTimestamp(14, getTimeStamp(dto.jobQCompletedTimestamp));

        // last message and resources are cut to 250 characters
        if (dto.jobQLastMessage != null && dto.jobQLastMessage.length() >= 250) {
          pstmt.setString(15, dto.jobQLastMessage.substring(0, 250));
        }
        else {
          pstmt.setString(15, dto.jobQLastMessage);
        }

        if (dto.resources != null && dto.resources.length() >= 250) {
          pstmt.setString(16, dto.resources.substring(0, 250));
        }
        else {
          pstmt.setString(16, dto.resources);
        }

        pstmt.setInt(17, dto.jobPriority);

        pstmt.setLong(18, dto.persistID);

        int rowsAffected = pstmt.executeUpdate();
        if (rowsAffected != 1) {
          EBP.log(true, "HCI001E", "Could not update job input entry");
        }
      }
    }
  }

  // TABLE DELETES

  private final String DELETE_JOBINPUT_QUERY = "delete from " + getJobInputTable() + " WHERE id = ?";

  @Override
  public synchronized void deleteJobInput(long jobId) throws SQLException {

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY)) {
        pstmt.setLong(1, jobId);
        int affectedRows = pstmt.executeUpdate();
        if (affectedRows != 1) {
          EBP.log(true, "HCI001E", "Could not delete job input entry with id " + jobId);
        }
      }
    }
  }

  private final String DELETE_JOBOUTPUT_QUERY = "delete from " + getJobOutputTable() + " WHERE id = ?";

  @Override
  public synchronized void deleteJobOutput(long jobId) throws SQLException {
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY)) {
        pstmt.setLong(1, jobId);
        int affectedRows = pstmt.executeUpdate();
        if (affectedRows != 1) {
          EBP.log(true, "HCI001E", "Could not delete job output");
        }
      }
    }
  }

  private final String SELECT_JOBINPUTS_FOR_COMPLETED_QUERY = "select * from " + getJobInputTable()
      + " WHERE jobQCompletedTimestamp <= ?  and status in('TERMINATED','ABORTED','CANCELED','ERROR')";

  @Override
  public List<JobInputDTO> findJobInputsForCompletedTimestamp(long completedTimestamp) throws SQLException {

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(SELECT_JOBINPUTS_FOR_COMPLETED_QUERY)) {

        pstmt.setTimestamp(1, new Timestamp(completedTimestamp));
        List<JobInputDTO> jobInputs = mapJobInputResultSet(pstmt);
        return jobInputs;
      }
    }

  }

  private final String SELECT_JOBINPUTS_QUERY = "select * from " + getJobInputTable() + " order by id asc";

  @Override
  public List<JobInputDTO> restoreJobInputs() throws SQLException {
    checkAndUpdateDatabase();
    List<JobInputDTO> jobInputs = new ArrayList<>();

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(SELECT_JOBINPUTS_QUERY);) {
        jobInputs = mapJobInputResultSet(stmt);
      }
    }
    return jobInputs;
  }

  /**
   * DISTINCT collapses the duplicate rows the two joins produce for each card and step. Because
   * stepname is tested in WHERE, outputs with no step-assign row drop out, since NOT IN against
   * NULL is never true. Newest outputs come first.
   */
  private final String SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY =
      "select DISTINCT joboutput.* from " + getJobOutputTable() + " joboutput left join " + getJobQueueTable()
          + " jobqueue on joboutput.id  = jobqueue.refjoboutputid left join " + getJobStepAssignTable()
          + " jobstepassign on joboutput.id = jobstepassign.refjoboutputid " + " where jobqueue.jnm = ? "
          + " and jobqueue.msgclass = ? " + " and jobqueue.[type] = ? " + " and jobqueue.isInheritedCard = ?"
          + " and jobqueue.isDefaultCard  = ? "
          + " and jobstepassign.stepname not in ('SYSIN','SYSERR','SYSOUT')"
          + " order by joboutput.outqcreatetimestamp desc ";

  @Override
  public List<JobOutputDTO> filterJobOutputByJobQueueFilter(String jobName, String messageClass, String type,
      boolean isInheritedCard, boolean isDefaultCard) throws SQLException {
    String filterQuery = SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY;
    List<JobOutputDTO> jobOutputs = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery)) {
        preparedStatement.setString(1, jobName);
        preparedStatement.setString(2, messageClass);
        preparedStatement.setString(3, type);
        preparedStatement.setBoolean(4, isInheritedCard);
        preparedStatement.setBoolean(5, isDefaultCard);
        // The ResultSet closes with the prepared statement when the try block ends.
        ResultSet rs = preparedStatement.executeQuery();

        while (rs.next()) {
          long generatedID = rs.getLong(1);
          int outQId = rs.getInt(2);
          long refId = rs.getLong(3);
          String outQName = rs.getString(4);
          int outQReturnCode = rs.getInt(5);
          String outQMessageClass = rs.getString(6);
          String outQLastMessage = rs.getString(7);
          String status = rs.getString(8);
          boolean isSpoolFile = rs.getBoolean(9);
          String outQlastCompletedStep = rs.getString(10);
          Date outQCreateTimestamp = rs.getTimestamp(11);

          JobOutputDTO dto =
              new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass, outQLastMessage, status,
                  isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
          dto.generatedID = generatedID;
          dto.jobInputGeneratedID = refId;
          jobOutputs.add(dto);
        }
      }
    }

    return jobOutputs;
  }

  private final String SELECT_JOBINPUTS_FILTER_QUERY = "select ji.* from " + getJobInputTable() + " ji ";
  private final String ORDER_JOBINPUTS_SUBMIT = " order by jobQSubmitTimestamp desc";

  @Override
  public List<JobInputDTO> filterJobInputs(final JobListFilter filter) throws SQLException {
    String joinClause = "";
    if (filter.statuscode != null) {
      joinClause = joinClause + " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
    }
    String filterQuery = SELECT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition() + ORDER_JOBINPUTS_SUBMIT;

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(filterQuery)) {
        // Values are bound in a fixed order: id, name, each property class, initiator,
        // disposition, user, status, status message, added, started, finished, priority. The
        // filter's condition text must place its placeholders in that same order, or values land
        // in the wrong condition.
        int indexOfFilter = 1;
        if (filter.hasId()) {
          stmt.setInt(indexOfFilter++, filter.id);
        }

        if (filter.name != null) {
          // name becomes a prefix pattern, so JOB1 binds JOB1%.
          stmt.setString(indexOfFilter++, filter.name + "%");
        }

        if (filter.propertyClass != null && !filter.propertyClass.isEmpty()) {
          // A comma list binds one value per element, so A,B,C binds three parameters. Spaces are
          // kept: "A, B" binds "A" and " B".
          String[] propertyClasses = filter.propertyClass.split(",");
          for (String propertyClass : propertyClasses) {
            stmt.setString(indexOfFilter++, propertyClass);
          }
        }

        if (filter.initiator != null) {
          stmt.setString(indexOfFilter++, filter.initiator);
        }

        if (filter.disposition != null) {
          stmt.setString(indexOfFilter++, filter.disposition);
        }

        if (filter.user != null) {
          stmt.setString(indexOfFilter++, filter.user);
        }

        if (filter.status != null) {
          stmt.setString(indexOfFilter++, filter.status);
        }

        if (filter.statusMessage != null) {
          // statusMessage is wrapped on both sides, so abend binds %abend% and matches anywhere in
          // the column.
          stmt.setString(indexOfFilter++, "%" + filter.statusMessage + "%");
        }

        if (filter.hasAdded()) {
          // Each date filter is bound as a timestamp built from the millisecond value of the
          // filter's Date.
          stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getAddedAsDate().getTime()));
        }

        if (filter.hasStarted()) {
          stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getStartedAsDate().getTime()));
        }

        if (filter.hasFinished()) {
          stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getFinishedAsDate().getTime()));
        }

        if (filter.priority != null) {
          stmt.setInt(indexOfFilter++, filter.priority);
        }

        return mapJobInputResultSet(stmt);
      }
    }
  }

  /**
   * Executes the given statement and maps every row by position into a JobInputDTO. The ResultSet
   * is not closed here; it closes when the caller's try-with-resources closes the statement.
   */
  private List<JobInputDTO> mapJobInputResultSet(PreparedStatement pstmt) throws SQLException {
    List<JobInputDTO> jobInputs = new ArrayList<>();

    ResultSet rs = pstmt.executeQuery();
    while (rs.next()) {
      long generatedID = rs.getLong(1);
      int jobQId = rs.getInt(2);
      String jobQName = rs.getString(3);
      String jobQClass = rs.getString(4);
      String jobQType = rs.getString(5);
      String jobQMsgClass = rs.getString(6);
      Integer jobQTime = rs.getInt(7);
      // getInt returns 0 for SQL NULL, so 0 becomes null again, matching the NULL that the insert
      // and update write for a missing value. The same applies to jobDebugPort below.
      if (jobQTime == 0) {
        jobQTime = null;
      }

      String jobQDataset = rs.getString(8);
      String status = rs.getString(9);

      String jobfileName = rs.getString(10);
      boolean isSpoolFileJob = rs.getBoolean(11);
      String jobDisposition = rs.getString(12);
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
      Integer jobPriority = rs.getInt(21);

      // jobfileName, read from column 10, is passed second to last in the constructor, so argument
      // order differs from column order.
      JobInputDTO dto = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime, jobQDataset,
          status, isSpoolFileJob, jobDisposition, jobDebugPort, jobOwnerUser, jobOwnerGroups,
          jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp, jobQLastMessage, resources,
          jobfileName, jobPriority);
      // persistID keeps the row id, which updateJobInput uses in its WHERE clause.
      dto.persistID = generatedID;
      jobInputs.add(dto);
    }
    return jobInputs;
  }

  private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable() + " order by id asc";

  @Override
  public List<JobOutputDTO> restoreJobOutputs() throws SQLException {
    checkAndUpdateDatabase();
    List<JobOutputDTO> jobOutputs = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement();) {
        ResultSet rs = stmt.executeQuery(SELECT_JOBOUTPUT_QUERY);
        while (rs.next()) {
          long generatedID = rs.getLong(1);
          int outQId = rs.getInt(2);
          long refId = rs.getLong(3);
          String outQName = rs.getString(4);
          int outQReturnCode = rs.getInt(5);
          String outQMessageClass = rs.getString(6);
          String outQLastMessage = rs.getString(7);
          String status = rs.getString(8);
          boolean isSpoolFile = rs.getBoolean(9);
          String outQlastCompletedStep = rs.getString(10);
          Date outQCreateTimestamp = rs.getTimestamp(11);

          JobOutputDTO dto =
              new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass, outQLastMessage, status,
                  isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
          dto.generatedID = generatedID;
          dto.jobInputGeneratedID = refId;
          jobOutputs.add(dto);
        }
      }
    }
    return jobOutputs;
  }

  private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable() + " order by id asc";

  @Override
  public List<StepAssignDTO> restoreStepAssigns() throws SQLException {
    checkAndUpdateDatabase();
    List<StepAssignDTO> stepAssigns = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement();) {
        ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY);
        try (rs) {
          while (rs.next()) {
            long generatedID = rs.getLong(1);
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

            StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddName,
                stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);

            dto.setStepStartDate(stepstartdate);
            dto.setStepEndDate(stependdate);
            dto.generatedID = generatedID;
            dto.jobOutputGeneratedID = refId;
            stepAssigns.add(dto);
          }
        }
      }
    }
    return stepAssigns;
  }

  private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable() + " order by id asc";

  @Override
  public List<QueueCardDTO> restoreQueueCards() throws SQLException {
    checkAndUpdateDatabase();
    List<QueueCardDTO> queueCards = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement();) {
        ResultSet rs = stmt.executeQuery(SELECT_QUEUECARD_QUERY);
        while (rs.next()) {
          long generatedID = rs.getLong(1);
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
          boolean isDefaultCard = rs.getBoolean(13);
          boolean isInheritedCard = rs.getBoolean(14);

          QueueCardDTO dto =
              new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno, lst, priority,
                  isDefaultCard, isInheritedCard);
          dto.generatedID = generatedID;
          dto.jobOutputGeneratedID = refId;
          dto.jobId = jobQId;
          queueCards.add(dto);
        }
      }
    }
    return queueCards;
  }

  private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

  @Override
  public Map<String, String> restoreDTSETP() throws SQLException {
    checkAndUpdateDatabase();
    Map<String, String> dtrsetp = new HashMap<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement();) {
        ResultSet rs = stmt.executeQuery(SELECT_ALL_DTRSETP_QUERY);
        while (rs.next()) {
          String key = rs.getString(1);
          String value = rs.getString(2);

          dtrsetp.put(key, value);
        }
      }
    }
    return dtrsetp;
  }

  private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value) VALUES(?,?)";

  @Override
  public synchronized void storeDTRSETP(Map<String, String> dtrsetpValues) {
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {

        for (Map.Entry<String, String> entry : dtrsetpValues.entrySet()) {
          pstmt.setString(1, entry.getKey());
          pstmt.setString(2, entry.getValue());
          pstmt.addBatch();
        }
        pstmt.executeBatch();

      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not store the DTRSETP values " +ex.getMessage());
    }
  }

  private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();

  @Override
  public synchronized void deleteDTRSETP() {
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement();) {
        stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not delete the DTRSETP values " +ex.getMessage());
    }
  }

  private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";

  @Override
  public synchronized void deleteJobClass(long classID) throws SQLException {

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY)) {
        pstmt.setLong(1, classID);
        int affectedRows = pstmt.executeUpdate();
        if (affectedRows != 1) {
          EBP.log(true, "HCI001E", "Could not delete job class");
        }

      }
    }
  }

  private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";

  @Override
  public synchronized void deleteJobInit(long initID) throws SQLException {

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY)) {
        pstmt.setLong(1, initID);
        int affectedRows = pstmt.executeUpdate();
        if (affectedRows != 1) {
          EBP.log(true, "HCI001E", "Could not delete job input");
        }
      }
    }
  }

  private final String UPDATE_JOB_OUTPUT_SQL =
      "UPDATE " + getJobOutputTable()
          + " SET outqreturncode = ?,  outqmessageclass = ?,  outqlastmessage = ?,  status = ?,  isspoolfile = ?,"
          + "  outqlastcompletedstep = ? WHERE id = ?";

  @Override
  public void updateJobOutput(JobOutputDTO dto) throws SQLException {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_OUTPUT_SQL)) {
        pstmt.setInt(1, dto.outQReturnCode);
        pstmt.setString(2, dto.outQMessageClass);
        pstmt.setString(3, dto.outQLastMessage);
        pstmt.setString(4, dto.status);
        pstmt.setBoolean(5, dto.isSpoolFile);
        pstmt.setString(6, dto.outQlastCompletedStep);
        pstmt.setLong(7, dto.generatedID);

        int rowsAffected = pstmt.executeUpdate();
        if (rowsAffected != 1) {
          EBP.log(true, "HCI001E", "Could not update job output");
        }
      }
    }
  }

  @Override
  public synchronized void storeDTRSETP(String key, String value) {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
        pstmt.setString(1, key);
        pstmt.setString(2, value);
        pstmt.executeUpdate();
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not store single DTRSETP value " +ex.getMessage());
    }
  }

  private final String UPDATE_DTRSETP_SQL = "UPDATE " + getDTRSETPTable() + " SET value = ?  WHERE keyval = ? ";

  @Override
  public void updateDTRSETP(String key, String value) {
    checkAndUpdateDatabase();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL)) {
        pstmt.setString(1, value);
        pstmt.setString(2, key);
        pstmt.executeUpdate();
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not update single DTRSETP value " +ex.getMessage());
    }
  }

  private final String SELECT_KEY_DTRSETP_QUERY = "select value from " + getDTRSETPTable() + " WHERE keyval = ? ";

  @Override
  public String findDTRSETP(String keyval) {

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY);) {
        stmt.setString(1, keyval);
        try {
          ResultSet rs = stmt.executeQuery();
          try (rs) {
            while (rs.next()) {
              String value = rs.getString(1);
              return value;
            }
          }
        } catch (SQLException ex) {
          EBP.log(true, "HCI001E", "Could not select the DTRSETP values " +ex.getMessage());
        }
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not select the DTRSETP values " +ex.getMessage());
    }
    return null;
  }

  // Root GDG DCB Data

  protected final String SELECT_ROOT_GDG_DCB_DATA = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM,"
      + " RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF,"
      + " ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE,"
      + " ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS from \"" + getDCBDBTable() + "\" ";

  /**
   * Builds the select for rows with DSORG GDG, with an optional DSNAME prefix placeholder and an
   * ORDER BY. It adds no paging clause, but executeSelectRootGDGdcbQuery binds two integers after
   * the name, so the caller must append a clause with two placeholders before running it.
   */
  protected StringBuilder prepareRootGdgDcbQuery(String gdgName, String sortBy, String sortDirection) {
    StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
    sb.append(" where DSORG='GDG' ");

    if (gdgName != null && !gdgName.trim().isEmpty()) {
      sb.append(" and DSNAME like ? ");
    }

    // only identifier characters and a plain direction may reach the ORDER BY clause
    String orderColumn = String.valueOf(sortBy).replaceAll("[^A-Za-z0-9_.]", "");
    String orderDirection = "desc".equalsIgnoreCase(String.valueOf(sortDirection).trim()) ? "desc" : "asc";
    // sortBy "UPDATE_TS desc" becomes UPDATE_TSdesc and a null sortBy becomes the text null.
    // sortDirection " DESC " gives desc, while any other value, including null, gives asc.
    sb.append(" order by " + orderColumn + " " + orderDirection);
    return sb;
  }

  protected List<GDGDataDTO> executeSelectRootGDGdcbQuery(String gdgName, int pageSize, int pageIndex,
      String selectQuery) {
    int parameterIndex = 1;
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(selectQuery);) {

        if (gdgName != null && !gdgName.trim().isEmpty()) {
          stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
        }

        stmt.setInt(parameterIndex++, pageSize * pageIndex);
        stmt.setInt(parameterIndex++, pageSize);

        List<GDGDataDTO> gdgFiles = getGDGFiles(stmt);

        return gdgFiles;
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not select the DCBDB values " +ex.getMessage());
    }
    return null;
  }

  @Override
  public List<GDGDataDTO> getGenerationGDGdcbData(String gdgName) {
    StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
    sb.append(" where DSORG!='GDG' and GDG_LIMIT is not null");

    if (gdgName != null && !gdgName.trim().isEmpty()) {
      sb.append(" and DSNAME like ? ");
    }

    sb.append(" order by update_ts ");
    String selectQuery = sb.toString();

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(selectQuery);) {

        if (gdgName != null && !gdgName.trim().isEmpty()) {
          stmt.setString(1, gdgName.toUpperCase() + "%");
        }

        List<GDGDataDTO> gdgFiles = getGDGFiles(stmt);
        return gdgFiles;
      }

    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not select the DTRSETP values " +ex.getMessage());
    }
    return null;
  }

  /**
   * Copies columns 1 to 11, 18, 19, 24 and 25 of SELECT_ROOT_GDG_DCB_DATA into the DTO; the key,
   * relation, associate and path columns are selected but not copied. A NULL text column becomes
   * the string "null", so an empty EXPDT yields "null". Any failure is rethrown as a plain
   * Exception that carries only the message.
   */
  protected List<GDGDataDTO> getGDGFiles(PreparedStatement preparedStatement) throws Exception {
    try {
      List<GDGDataDTO> dtoList = new ArrayList<>();

      ResultSet rs = preparedStatement.executeQuery();
      try (rs) {
        while (rs.next()) {
          GDGDataDTO gdg = new GDGDataDTO();
          gdg.setDsname(Objects.toString(rs.getString(1), "null"));
          gdg.setLrecl(Objects.toString(rs.getString(2), "null"));
          gdg.setDsorg(Objects.toString(rs.getString(3), "null"));
          gdg.setOrientation(Objects.toString(rs.getString(4), "null"));
          gdg.setPrototype(Objects.toString(rs.getString(5), "null"));
          gdg.setRecfm(Objects.toString(rs.getString(6), "null"));
          gdg.setRecmin(Objects.toString(rs.getString(7), "null"));
          gdg.setRecavg(Objects.toString(rs.getString(8), "null"));
          gdg.setCharset(Objects.toString(rs.getString(9), "null"));
          gdg.setBlksize(Objects.toString(rs.getString(10), "null"));
          gdg.setLimit(Objects.toString(rs.getString(11), "null"));
          gdg.setLabel(Objects.toString(rs.getString(18), "null"));
          gdg.setExpdt(Objects.toString(rs.getString(19), "null"));
          gdg.setUpdate_user(Objects.toString(rs.getString(24), "null"));
          // Requires UPDATE_TS to be set. A NULL leaves ts null, getTime then throws, and the
          // catch below turns that into an Exception that callers log.
          Timestamp ts = rs.getTimestamp(25);
          gdg.setUpdate_ts(new Date(ts.getTime()));
          dtoList.add(gdg);
        }
      }

      return dtoList;
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  protected final String COUNT_ROOT_GDG_DCB_DATA =
      "SELECT count(*) total from " + "\"" + getDCBDBTable() + "\"" + " where DSORG='GDG' ";

  @Override
  public int countRootGDGdcbData(String gdgName) {
    StringBuilder sb = new StringBuilder(COUNT_ROOT_GDG_DCB_DATA);

    if (gdgName != null && !gdgName.trim().isEmpty()) {
      sb.append(" and DSNAME like ? ");
    }

    String selectQuery = sb.toString();
    int parameterIndex = 1;

    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(selectQuery)) {
        if (gdgName != null && !gdgName.trim().isEmpty()) {
          stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
        }

        try (ResultSet rs = stmt.executeQuery();) {
          while (rs.next()) {
            return rs.getInt("total");
          }
        }
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not select the DCBDB values " +ex.getMessage());
    }
    return 0;
  }

  public JobUniqueIdDTO executeSelectAcquireJobUniqueIdQuery(String jobUniqueIdQuery) {
    // Runs the caller's SQL text as given and maps the first row by name. The query must return
    // id, uniqueid, usedby, isavailable, updateat, state and currentjobid. Returns null when no
    // row comes back or on error; query errors are printed to standard output, not logged.
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (Statement stmt = conn.createStatement()) {
        try {
          ResultSet rs = stmt.executeQuery(jobUniqueIdQuery);
          try (rs) {
            while (rs.next()) {
              long generatedID = rs.getLong("id");
              int uniqueId = rs.getInt("uniqueid");
              String usedBy = rs.getString("usedby");
              Boolean isAvailable = rs.getBoolean("isavailable");
              Date updateat = rs.getTimestamp("updateat");
              String state = rs.getString("state");
              long currentjobid = rs.getLong("currentjobid");

              JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
              dto.generatedID = generatedID;
              return dto;
            }
          }
        } catch (SQLException ex) {
          System.out.println(ex.getMessage());
        }
      }
    } catch (Exception ex) {
      EBP.log(true, "HCI001E", "Could not acquire job id " +ex.getMessage());
    }
    return null;
  }

  private final String SELECT_STEPASSIGN_SELECT_QUERY = "select * from " + getJobStepAssignTable()
      + " where refjoboutputid=? order by id asc";

  @Override
  public List<StepAssignDTO> restoreStepAssigns(long jobId) throws SQLException {
    checkAndUpdateDatabase();
    List<StepAssignDTO> stepAssigns = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(SELECT_STEPASSIGN_SELECT_QUERY)) {
        stmt.setLong(1, jobId);
        ResultSet rs = stmt.executeQuery();
        try (rs) {
          while (rs.next()) {
            long generatedID = rs.getLong(1);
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

            StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddName,
                stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);

            dto.setStepStartDate(stepstartdate);
            dto.setStepEndDate(stependdate);
            dto.generatedID = generatedID;
            dto.jobOutputGeneratedID = refId;
            stepAssigns.add(dto);
          }
        }
      }
    }
    return stepAssigns;
  }

  private final String SELECT_QUEUECARD_SELECT_QUERY =
      "select * from " + getJobQueueTable() + " where refjoboutputid=? order by id asc";

  @Override
  public List<QueueCardDTO> restoreQueueCards(long jobId) throws SQLException {
    checkAndUpdateDatabase();
    List<QueueCardDTO> queueCards = new ArrayList<>();
    try (Connection conn = JobPersistenceDB.getConnection()) {
      try (PreparedStatement stmt = conn.prepareStatement(SELECT_QUEUECARD_SELECT_QUERY)) {
        stmt.setLong(1, jobId);
        ResultSet rs = stmt.executeQuery();
        try (rs) {
          while (rs.next()) {
            long generatedID = rs.getLong(1);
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
            boolean isDefaultCard = rs.getBoolean(13);
            boolean isInheritedCard = rs.getBoolean(14);

            QueueCardDTO dto =
                new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno, lst, priority,
                    isDefaultCard, isInheritedCard);
            dto.generatedID = generatedID;
            dto.jobOutputGeneratedID = refId;
            dto.jobId = jobQId;
            queueCards.add(dto);
          }
        }
      }
    }
    return queueCards;
  }

  protected void executeMetadataScripts(boolean isUpperCase, Map<String, String> tableCreateScripts,
      Map<String, String> tableConstraintScripts) throws ClassNotFoundException, SQLException {
    Connection con = JobPersistenceDB.getConnection();
    try (con) {
      if (driver != null) {
        // Class.forName loads the JDBC driver class named by driver when one is set.
        Class.forName(driver);
      }

      for (Map.Entry<String, String> tablesAndScripts : tableCreateScripts.entrySet()) {

        String tableKey = tablesAndScripts.getKey();
        // With isUpperCase, existence is checked under the upper-cased name, so jobuniqueid is
        // looked up as JOBUNIQUEID. The constraint lookup and the unique-id comparison below still
        // use the original key.
        String searchKey = isUpperCase ? tableKey.toUpperCase() : tableKey;

        // An existing table is left as it is; neither its create script nor its constraint script
        // runs again.
        if (!doesTableExist(con, searchKey)) {
          Statement stmt = con.createStatement();
          stmt.executeUpdate(tablesAndScripts.getValue());
          stmt.close();

          // A constraint script runs only right after its table was created in this pass.
          if (tableConstraintScripts.containsKey(tableKey)) {
            Statement constraintStatement = con.createStatement();
            constraintStatement.executeUpdate(tableConstraintScripts.get(tableKey));
            constraintStatement.close();
          }
        }

        // Checked on every run, not just after creation. Any count other than 90000, the size of
        // 10000 to 99999, reloads the existing ids and inserts only the missing ones.
        // countJobUniqueIds and the refill each take their own connection while con is still open.
        if (tableKey.equals(getJobUniqueIdTable())) {
          long totalUniqueIds = countJobUniqueIds();
          if (totalUniqueIds != 90000L) {
            List<JobUniqueIdDTO> restoreJobUniqueIds = restoreJobUniqueIds();
            List<Integer> uniqueIds = restoreJobUniqueIds.stream().map(juid -> juid.uniqueId).collect(Collectors.toList());
            insertJobUniqueId(uniqueIds);
          }
        }
      }
    }
  }
}
