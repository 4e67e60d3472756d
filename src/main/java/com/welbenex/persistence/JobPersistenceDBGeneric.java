/*
 * Stores and reads the state of a job processing system through JDBC: job classes, initiators, job
 * inputs and outputs with step assignments, queue cards and condition checks, the job id pool and
 * sequence, DTRSETP pairs, DCB, GDG and tape data set entries, cluster nodes and their actions,
 * data locks, and console and operator messages. Subclasses supply the table names and may
 * override flag handling, the id sequence and paging. executeMetadataScripts creates missing
 * tables, fills the id pool and then calls updateDAOObjects. Most methods take a connection from
 * JobPersistenceDB.getConnection, bind values by position and map rows to DTOs keyed by the
 * generated row id.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.dto.ConsoleMessageDTO;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.persistence.dto.EBPNodeDTO;
import com.welbenex.persistence.dto.GDGPropsDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.JobPropertyDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.persistence.dto.RetentionType;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;
import com.welbenex.persistence.dto.TapeDatasetDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

	protected JobPersistenceDBGeneric() {
	}

	/**
	 * Built by a field initializer, which runs inside the constructor chain before any subclass
	 * field is set, so getJobClassTable and the other table-name getters used in such fields must
	 * not rely on subclass fields. The nine placeholders follow the column list in order.
	 */
	protected final String INSERT_JOB_CLASS_SQL = "INSERT INTO " + getJobClassTable()
			+ "(jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize,jobmaxfilesize,jobmaxwalltime,partitionname,created) VALUES(?,?,?,?,?,?,?,?,?)";

	/**
	 * Inserts one job class and returns its generated id, or 0 when no row or key comes back. A
	 * null CPU time is stored as 10 and null memory and network sizes as 0. After the insert,
	 * storeNodeId writes the DTO's nodeID into the new row with a second statement and passes the
	 * id through.
	 */
	@Override
	public synchronized long insertJobClass(JobClassPersistenceDTO jobClassDTO) throws SQLException {
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL, Statement.RETURN_GENERATED_KEYS);
		pstmt.setString(1, jobClassDTO.jobClass);
		pstmt.setString(2, jobClassDTO.jobType);
		pstmt.setInt(3, Optional.ofNullable(jobClassDTO.jobMaxCPUTime).orElse(10)); // CPU time
		pstmt.setInt(4, Optional.ofNullable(jobClassDTO.jobMaxMemorySize).orElse(0)); // memory size
		pstmt.setInt(5, Optional.ofNullable(jobClassDTO.jobMaxNetworkSize).orElse(0)); // network size
		pstmt.setInt(6, jobClassDTO.jobMaxFileSize);
		pstmt.setInt(7, jobClassDTO.jobMaxWallTime);
		pstmt.setString(8, jobClassDTO.partitionname);
		pstmt.setTimestamp(9, getTimeStamp(jobClassDTO.jobCreate));

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows > 0) {
			ResultSet rs = pstmt.getGeneratedKeys();

			if (rs.next()) {
				return storeNodeId(getJobClassTable(), rs.getLong(1), jobClassDTO.nodeID);
			}
		} else {
			EBP.log(true, "HCI001E",
					new Object[]{"Issue with inserting job class. It could not be inserted "});
		}

		return 0L;
	}

	/**
	 * A new pool row is written as an AVAILABLE id with no user and no current job, so setNull is
	 * used for those two columns.
	 */
	protected final String INSERT_JOB_UNIQUE_ID_SQL = 
			"INSERT INTO " + getJobUniqueIdTable() + "(uniqueid, usedby, isavailable, updateat, state, currentjobid)VALUES( ?, ?, ?, ?, ?, ?)";
	
	
	/**
	 * Inserts every id from 10000 to 99999 that the given list does not hold, so ids already
	 * stored are not inserted again. Rows are batched: the batch is run and committed whenever i
	 * is a multiple of 100, and the final call flushes the remainder. The method always returns 0,
	 * and a failure is logged rather than thrown.
	 */
	@Override
	public synchronized long insertJobUniqueId(List<Integer> availableJobUniqueIds) {
		try {
			Connection conn = JobPersistenceDB.getConnection();
			// Auto-commit is switched off so that each group of batched rows is committed as a
			// unit by the explicit commits below.
			conn.setAutoCommit(false);
			PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS);
			
			for(int i=10000;i<=99999;i++) {
				if(availableJobUniqueIds.contains(i)) continue;
				pstmt.setInt(1, i); 
				pstmt.setNull(2, Types.NULL); 
				pstmt.setBoolean(3, Boolean.TRUE); 
				// Each row gets the current time as its update time, read once per id.
				pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
				pstmt.setString(5, "AVAILABLE");
				pstmt.setNull(6, Types.NULL);
				pstmt.addBatch();
				// With an empty list, the first commit holds only id 10000 and each later one the
				// 100 ids ending at 10100, 10200 and so on; ids 99901 to 99999 wait for the final
				// flush.
				if(i%100==0) {
					pstmt.executeBatch();
					conn.commit();
				}
			}			
			
			pstmt.executeBatch();
			conn.commit();
		} catch (SQLException ex) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not insert job unique id entry "+ ex.getMessage()});
		}
		return 0L;
	}
	
	/**
	 * Sets every mutable column of one pool entry, which is matched by its uniqueid value rather
	 * than by the generated id.
	 */
	protected final String UPDATE_JOB_UNIQUE_ID_SQL = "UPDATE " + getJobUniqueIdTable() 
	+ " SET "
	+ "usedby= ?,  "
	+ " isavailable= ?, "
	+ " updateat= ?, "
	+ " state= ?, "
	+ " currentjobid= ? "
	+ "WHERE uniqueid=? ;";
	
	/**
	 * Marks one pool entry as taken or freed and returns the number of changed rows, or 0 after a
	 * failure. The update time is always the current time. When usedby is null, both usedby and
	 * currentjobid are stored as NULL whatever jobid holds. Otherwise jobid must be non-null,
	 * because it is unboxed for setLong.
	 */
	@Override
	public synchronized long updateJobUniqueId(Integer uniqueid, String usedby, Boolean isavailable, String state, Long jobid) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_UNIQUE_ID_SQL);) {
								
			if(usedby == null)
				pstmt.setNull(1, Types.NULL);
			else 
				pstmt.setString(1, usedby);

			pstmt.setBoolean(2, isavailable);
			pstmt.setTimestamp(3, getTimeStamp(Calendar.getInstance().getTime()));
			pstmt.setString(4, state);
			if(usedby == null)
				pstmt.setNull(5, Types.NULL);
			else 
				pstmt.setLong(5, jobid);
			pstmt.setInt(6, uniqueid);
			
			int rowsAffected = pstmt.executeUpdate();

			// Any count other than 1 is logged, including 0 when the uniqueid has no row, and the
			// count is still returned.
			if (rowsAffected != 1) {
				EBP.log(true, "HCI001E",
						new Object[]{"Could not update job unique id entry"});
			}
			return rowsAffected;
		} catch (SQLException ex) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not update job unique id entry "+ ex.getMessage()});
		}
		return 0L;
	}

	/**
	 * Returns a stateful filter that lets through only the first element seen for each key. The
	 * map lives inside the returned predicate, so each stream needs a fresh predicate.
	 * ConcurrentHashMap keeps putIfAbsent atomic if the stream runs in parallel.
	 */
	public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
		Map<Object, Boolean> seen = new ConcurrentHashMap<>();
		return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}
	
	/**
	 * Two delete forms are kept: one by generated id, and one by output id plus data set name for
	 * entries whose generatedID is 0.
	 */
	final private String DELETE_STEPASSIGN_QUERY_WITH_ID = "delete from " + getJobStepAssignTable() + " WHERE id=?";
	final private String DELETE_STEPASSIGN_QUERY = "delete from " + getJobStepAssignTable() + " WHERE refjoboutputid = ? and stepdatasetname=?";
	/**
	 * Deletes step assignments in two passes. Entries with a positive generatedID are deleted by
	 * id, each distinct id once. Entries with generatedID 0 are deleted by output id and data set
	 * name, after repeats of that pair are dropped. Entries with a negative id match neither
	 * filter and are left alone. Each pass uses its own connection and logs failures instead of
	 * throwing.
	 */
	@Override
	public void deleteStepAssigns(List<StepAssignDTO> stepAssignDtos) {
		List<StepAssignDTO> stepAssignsWithIdValues = stepAssignDtos.stream().filter(a -> a.generatedID > 0)
				.collect(Collectors.toList());
		if (!stepAssignsWithIdValues.isEmpty()) {
			// distinct keeps one delete per id when the list repeats an entry, and the log line
			// reports the number of distinct ids.
			List<Long> ids = stepAssignsWithIdValues.stream().map(a->a.generatedID).distinct().collect(Collectors.toList());
			EBP.log(true, "HCI001E",
					new Object[]{ids.size()+" of StepAssign records will be deleted according to ID value."});
			try (Connection conn = JobPersistenceDB.getConnection();
					PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY_WITH_ID);) {
				for(Long generatedID : ids) {
					stmt.setLong(1, generatedID);
					stmt.addBatch();
				}
				stmt.executeBatch();
				conn.commit();
			} catch (Exception e) {
				EBP.log(true, "HCI001E",
						new Object[]{"Could not delete step assigns with generatedId values " + e.getMessage()});
			}
		} 
		List<StepAssignDTO> stepAssignsWithoutIdValues = stepAssignDtos.stream().filter(a -> a.generatedID == 0)
				.filter(distinctByKey(p -> p.jobOutputGeneratedID + p.stepDatasetName)).collect(Collectors.toList());
		if(!stepAssignsWithoutIdValues.isEmpty()) {
			EBP.log(true, "HCI001E",
					new Object[]{stepAssignsWithoutIdValues.size()+" of StepAssign records will be deleted according to refjoboutputid and stepdatasetname values."});
			try (Connection conn = JobPersistenceDB.getConnection();
					PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY);) {
				for(StepAssignDTO dto : stepAssignsWithoutIdValues) {
					stmt.setLong(1, dto.jobOutputGeneratedID);
					stmt.setString(2, dto.stepDatasetName);
					stmt.addBatch();
				}
				stmt.executeBatch();
				conn.commit();
			} catch (Exception e) {
				EBP.log(true, "HCI001E",
						new Object[]{"Could not delete step assigns with JobOutputId and stepDatasetName " + e.getMessage()});
			}
		}
	}
	
	final private String COUNT_JOB_UNIQUE_IDS_QUERY = "select count(*) total from " + getJobUniqueIdTable();

	/**
	 * Returns the number of rows in the pool table, read through the total alias, or 0 when the
	 * query fails. executeMetadataScripts compares this count with 90000.
	 */
	@Override
	public synchronized long countJobUniqueIds() {
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(COUNT_JOB_UNIQUE_IDS_QUERY);) {
			try (ResultSet rs = stmt.executeQuery()) {
				if(rs.next()) {
					return rs.getInt("total");
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
		}
		return 0L;
	}
	
	private final String SELECT_JOB_UNIQUE_IDS_QUERY = "select * from " + getJobUniqueIdTable();

	/**
	 * Loads every pool row in no set order. A failure while reading rows is printed to standard
	 * output and the rows read so far are returned. A failure before that point is logged and an
	 * empty list is returned.
	 */
	@Override
	public synchronized List<JobUniqueIdDTO> restoreJobUniqueIds() {
		List<JobUniqueIdDTO> uniqueIds = new ArrayList<JobUniqueIdDTO>();
		try (Connection conn = JobPersistenceDB.getConnection();
				Statement stmt = conn.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(SELECT_JOB_UNIQUE_IDS_QUERY);) {
				while (rs.next()) {
					long generatedID = rs.getLong("id");
					int uniqueId = rs.getInt("uniqueid");
					String usedby = rs.getString("usedby");
					Boolean isavailable = rs.getBoolean("isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state = rs.getString("state");
					// getLong gives 0 for a NULL currentjobid, so a free entry comes back with job
					// id 0.
					long currentjobid = rs.getLong("currentjobid");
					JobUniqueIdDTO jobUniqueIdDTO = new JobUniqueIdDTO(usedby, state, uniqueId, currentjobid, isavailable, updateat);
					jobUniqueIdDTO.generatedID = generatedID;
					uniqueIds.add(jobUniqueIdDTO);
				}
			} catch (SQLException ex) {
				System.out.println(ex.getMessage());
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not restore " + e.getMessage()});
		}
		return uniqueIds;
	}
	
	/**
	 * The top 1 clause limits the result to one row for the given pool number.
	 */
	private final String SELECT_BY_JOB_UNIQUE_ID_QUERY = "select top 1 * from " + getJobUniqueIdTable() + " where uniqueid = ? ";

	/**
	 * Returns the pool entry for one number, or null when there is none or the query fails.
	 */
	@Override
	public synchronized JobUniqueIdDTO getJobUniqueId(int uniqueId) {
		try (Connection conn = JobPersistenceDB.getConnection();) {
			try (PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_JOB_UNIQUE_ID_QUERY)) {
				pstmt.setInt(1, uniqueId);
				try (ResultSet rs = pstmt.executeQuery();) {
					if (rs.next()) {
						long generatedID = rs.getLong("id");
						int uniqueid = rs.getInt("uniqueid");
						String usedby = rs.getString("usedby");
						Boolean isavailable = rs.getBoolean("isavailable");
						Date updateat = rs.getTimestamp("updateat");
						String state = rs.getString("state");
						long currentjobid = rs.getLong("currentjobid");
						JobUniqueIdDTO jobUniqueIdDTO = new JobUniqueIdDTO(usedby, state, uniqueid, currentjobid, isavailable,
								updateat);
						jobUniqueIdDTO.generatedID = generatedID;
						return jobUniqueIdDTO;
					}
				} catch (SQLException ex) {
					System.out.println(ex.getMessage());
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not acquire job id " + e.getMessage()});
		}
		return null;
	}

	
	private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable()
			+ "(initiatorid,initiatorclass,initstartat,initstopat,state)VALUES(?,?,?,?,?)";

	/**
	 * Inserts one initiator and returns its generated id, after storeNodeId has written the DTO's
	 * nodeID into the row; returns 0 when no key comes back. currentjobid is not in the column
	 * list, so a new initiator starts without a current job.
	 */
	@Override
	public synchronized long insertJobInitiator(JobInitiatorDTO jobInitiatorDTO) throws SQLException {
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS);
		pstmt.setInt(1, jobInitiatorDTO.initiatorId);
		pstmt.setString(2, jobInitiatorDTO.initiatorClassName);
		pstmt.setTimestamp(3, getTimeStamp(jobInitiatorDTO.initStartAt));
		pstmt.setTimestamp(4, getTimeStamp(jobInitiatorDTO.initStopAt));
		pstmt.setString(5, jobInitiatorDTO.state);

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows > 0) {
			ResultSet rs = pstmt.getGeneratedKeys();

			if (rs.next()) {
				return storeNodeId(getJobInitTable(), rs.getLong(1), jobInitiatorDTO.nodeID);
			}
		} else {
			EBP.log(true, "HCI001E",
					new Object[]{"Issue with inserting job class. It could not be inserted"});
		}

		return 0L;
	}

	protected final String UPDATE_JOB_INITIATOR_SQL = "UPDATE " + getJobInitTable() 
		+ " SET "
		+ "initiatorid = ?,  "
		+ "initiatorclass = ?,  "
		+ "initstartat = ?,  "
		+ "initstopat = ?,  "
		+ "state = ?,  "
		+ "currentjobid = ? "
		+ "WHERE id = ?";

	/**
	 * Rewrites every listed column of the initiator row with the given generated id. Null start
	 * and stop times and a null current job id are stored as SQL NULL, and nodeid is not touched
	 * here.
	 */
	@Override
	public synchronized void updateJobInitiator(JobInitiatorDTO jobInitiatorDTO) throws SQLException {
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();
		
		PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL);
		pstmt.setInt(1, jobInitiatorDTO.initiatorId);
		pstmt.setString(2, jobInitiatorDTO.initiatorClassName);
		
		if(jobInitiatorDTO.initStartAt == null) 
			pstmt.setNull(3, Types.NULL);
		else 
			pstmt.setTimestamp(3, getTimeStamp(jobInitiatorDTO.initStartAt));

		if(jobInitiatorDTO.initStopAt == null) 
			pstmt.setNull(4, Types.NULL);
		else 
			pstmt.setTimestamp(4, getTimeStamp(jobInitiatorDTO.initStopAt));
		
		pstmt.setString(5, jobInitiatorDTO.state);
		
		if(jobInitiatorDTO.currentJobId == null) 
			pstmt.setNull(6, Types.NULL);
		else 
			pstmt.setLong(6, jobInitiatorDTO.currentJobId.intValue());
		
		pstmt.setLong(7, jobInitiatorDTO.generatedID);

		int rowsAffected = pstmt.executeUpdate();

		// A count other than 1, such as 0 for an unknown generatedID, is only logged; no exception
		// is thrown.
		if (rowsAffected != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not update job initiator entry"});
		}
	}

	private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

	/**
	 * Loads all job classes, reading columns 1 to 10 by position in table order. The nodeid column
	 * that updateDAOObjects appends comes after them and is not read here, unlike mapJobClasses,
	 * which reads columns by name.
	 */
	@Override
	public List<JobClassPersistenceDTO> restoreClasses() throws SQLException {
		checkAndUpdateDatabase();
		List<JobClassPersistenceDTO> classes = new ArrayList<JobClassPersistenceDTO>();
		Connection conn = JobPersistenceDB.getConnection();
		Statement stmt = conn.createStatement();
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

			JobClassPersistenceDTO jobClassPersistenceDTO = new JobClassPersistenceDTO(jobClass, jobType,
					jobMaxCPUTime, jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname,
					jobCreate);
			jobClassPersistenceDTO.generatedID = generatedID;
			classes.add(jobClassPersistenceDTO);
		}

		return classes;
	}

	private final String SELECT_INITIATORS_QUERY = "select * from " + getJobInitTable();

	/**
	 * Loads all initiators by column position. getInt returns 0 for SQL NULL, so both a stored 0
	 * and a missing current job become null here; mapJobInitiators tells the two apart with
	 * wasNull.
	 */
	@Override
	public List<JobInitiatorDTO> restoreInitiators() throws SQLException {
		checkAndUpdateDatabase();
		List<JobInitiatorDTO> initiators = new ArrayList<JobInitiatorDTO>();
		Connection conn = JobPersistenceDB.getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(SELECT_INITIATORS_QUERY);

		while (rs.next()) {
			long generatedID = rs.getLong(1);
			int initiatorId = rs.getInt(2);
			String initiatorClassName = rs.getString(3);
			Date initStartAt = rs.getTimestamp(4);
			Date initStopAt = rs.getTimestamp(5);
			String state = rs.getString(6);
			Integer currentJobId = rs.getInt(7);
			if(currentJobId==0)
				currentJobId = null;
			JobInitiatorDTO initiatorDto = new JobInitiatorDTO(initiatorId, initiatorClassName, initStartAt, initStopAt,
					state, currentJobId, generatedID);
			initiators.add(initiatorDto);
		}

		return initiators;
	}

	protected final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable()
			+ "(jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass,jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,jobdisposition,jobdebugport,jobowneruser,jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,jobqcompletedtimestamp,jobqlastmessage,resources,jobpriority)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Inserts one job input and returns its generated id, or logs and returns 0 when no row or key
	 * results. A null queue time or debug port becomes SQL NULL. The last message and the
	 * resources are cut to at most 250 characters, so a 300-character message keeps its first 250.
	 */
	@Override
	public synchronized long insertJobInput(JobInputDTO jobInputDTO) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
		pstmt.setInt(1, jobInputDTO.jobQId);
		pstmt.setString(2, jobInputDTO.jobQName);
		pstmt.setString(3, jobInputDTO.jobQClass);
		pstmt.setString(4, jobInputDTO.jobQType);
		pstmt.setString(5, jobInputDTO.jobQMsgClass);
		if(jobInputDTO.jobQTime == null)
			pstmt.setNull(6, Types.NULL);
		else 
			pstmt.setInt(6, jobInputDTO.jobQTime);
		pstmt.setString(7, jobInputDTO.jobQDataset);
		pstmt.setString(8, jobInputDTO.status);
		pstmt.setString(9, jobInputDTO.jobFileName);
		pstmt.setBoolean(10, jobInputDTO.isSpoolFileJob);
		pstmt.setString(11, jobInputDTO.jobDisposition);
		if(jobInputDTO.jobDebugPort == null)
			pstmt.setNull(12, Types.NULL);
		else 
			pstmt.setInt(12, jobInputDTO.jobDebugPort);
		pstmt.setString(13, jobInputDTO.jobOwnerUser);
		pstmt.setString(14, jobInputDTO.jobOwnerGroups);
		pstmt.setTimestamp(15, getTimeStamp(jobInputDTO.jobQSubmitTimestamp));
		pstmt.setTimestamp(16, getTimeStamp(jobInputDTO.jobQInitiatedTimestamp));
		pstmt.setTimestamp(17, getTimeStamp(jobInputDTO.jobQCompletedTimestamp));
		if(jobInputDTO.jobQLastMessage != null && jobInputDTO.jobQLastMessage.length()>= 250)
			pstmt.setString(18, jobInputDTO.jobQLastMessage.substring(0, 250));
		else
			pstmt.setString(18, jobInputDTO.jobQLastMessage);
		if(jobInputDTO.resources != null && jobInputDTO.resources.length()>= 250)
			pstmt.setString(19, jobInputDTO.resources.substring(0, 250));
		else
			pstmt.setString(19, jobInputDTO.resources);
		pstmt.setInt(20, jobInputDTO.jobPriority);

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows > 0) {
			try (ResultSet rs = pstmt.getGeneratedKeys()) {
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		}

		EBP.log(true, "HCI001E",
				new Object[]{"Could not insert job input "});

		return 0L;
		}
	}

	private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable()
			+ "(jobqid,refjobinputid,outqname,outqreturncode,outqmessageclass,outqlastmessage,status,isspoolfile,outqlastcompletedstep,outqcreatetimestamp)VALUES(?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Inserts one job output and returns its generated id, or logs and returns 0.
	 * jobInputGeneratedID links the row to its job input, and restoreJobOutputs later reads it
	 * back from refjobinputid.
	 */
	@Override
	public synchronized long insertJobOutput(JobOutputDTO jobOutputDTO) throws SQLException {
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS);
		pstmt.setInt(1, jobOutputDTO.outQId);
		pstmt.setLong(2, jobOutputDTO.jobInputGeneratedID);
		pstmt.setString(3, jobOutputDTO.outQName);
		pstmt.setInt(4, jobOutputDTO.outQReturnCode);
		pstmt.setString(5, jobOutputDTO.outQMessageClass);
		pstmt.setString(6, jobOutputDTO.outQLastMessage);
		pstmt.setString(7, jobOutputDTO.status);
		pstmt.setBoolean(8, jobOutputDTO.isSpoolFile);
		pstmt.setString(9, jobOutputDTO.outQlastCompletedStep);
		pstmt.setTimestamp(10, getTimeStamp(jobOutputDTO.outQCreateTimestamp));

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows > 0) {
			ResultSet rs = pstmt.getGeneratedKeys();

			if (rs.next()) {
				return rs.getLong(1);
			}
		}

		EBP.log(true, "HCI001E",
				new Object[]{"Could not insert job output "});

		return 0L;
	}

	private final String INSERT_STEPASSIGN_SQL = "INSERT INTO " + getJobStepAssignTable()
		+ "(refjoboutputid,failure,stepinput,stepappend,stepclean,stepname,stepdname,stepmsgclass,stepwriter,steprc,stepdatasetname,stepform,stepcommentname,stepstartdate,stependdate)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Batch-inserts step assignments for outputs that are already stored, so jobOutputGeneratedID
	 * must hold each output's generated id. No generated keys are read back, so the DTOs'
	 * generatedID fields are not set here.
	 */
	@Override
	public synchronized void insertStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException {
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPASSIGN_SQL);
		for(StepAssignDTO s : stepAssigns) {
			pstmt.setLong(1, s.jobOutputGeneratedID);
			pstmt.setBoolean(2, s.failure);
			pstmt.setBoolean(3, s.stepInput);
			pstmt.setBoolean(4, s.stepAppend);
			pstmt.setBoolean(5, s.stepClean);
			pstmt.setString(6, s.stepName);
			pstmt.setString(7, s.stepDDName);
			pstmt.setString(8, s.stepMsgClass);
			pstmt.setString(9, s.stepWriter);
			pstmt.setInt(10, s.stepRC);
			pstmt.setString(11, s.stepDatasetName);
			pstmt.setString(12, s.stepForm);
			pstmt.setString(13, s.stepCommentName);
			pstmt.setTimestamp(14, getTimeStamp(s.getStepStartDate()));
			pstmt.setTimestamp(15, getTimeStamp(s.getStepEndDate()));
			pstmt.addBatch();
		}
		pstmt.executeBatch();
	}

	private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable()
			+ "(refjoboutputid,jobqid,type,msgclass,disposition,destination,jnm,fno,lst,priority,stepname,isDefaultCard,isInheritedCard)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Batch-inserts queue cards. An empty list returns before any database access, even before
	 * checkAndUpdateDatabase.
	 */
	@Override
	public void insertQueueCards(List<QueueCardDTO> queueCardDTOs) throws SQLException {
		if(queueCardDTOs.isEmpty())
			return;
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(INSERT_JOBQUEUE_SQL);
		for(QueueCardDTO q : queueCardDTOs) {
			pstmt.setLong(1, q.jobOutputGeneratedID);
			pstmt.setInt(2, q.jobId);
			pstmt.setString(3, q.type);
			pstmt.setString(4, q.msgClass);
			pstmt.setString(5, q.disposition);
			pstmt.setString(6, q.destination);
			pstmt.setString(7, q.jnm);
			pstmt.setString(8, q.fno);
			pstmt.setString(9, q.lst);
			pstmt.setInt(10, q.priority);
			pstmt.setString(11, q.stepName);
			pstmt.setBoolean(12, q.isDefaultCard);
			pstmt.setBoolean(13, q.isInheritedCard);
			pstmt.addBatch();
		}
		pstmt.executeBatch();
	}
	
	/**
	 * Only the listed columns change; jobqid, jobqname and jobqtype keep their stored values.
	 */
	protected final String UPDATE_JOB_INPUT_SQL = "UPDATE " + getJobInputTable() 
		+ " SET "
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
		+ "jobqlastmessage = ?,  "
		+ "resources = ? , "
		+ "jobpriority = ? "
		+ "WHERE id = ?";

	/**
	 * Rewrites one job input matched by its persistID, applying the same NULL and 250-character
	 * rules as insertJobInput; a count other than 1 is logged.
	 */
	@Override
	public synchronized void updateJobInput(JobInputDTO jobInputDTO) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {
		pstmt.setString(1, jobInputDTO.jobQClass);
		pstmt.setString(2, jobInputDTO.jobQMsgClass);
		if(jobInputDTO.jobQTime == null)
			pstmt.setNull(3, Types.NULL);
		else 
			pstmt.setInt(3, jobInputDTO.jobQTime);
		pstmt.setString(4, jobInputDTO.jobQDataset);
		pstmt.setString(5, jobInputDTO.status);
		pstmt.setString(6, jobInputDTO.jobFileName);
		pstmt.setBoolean(7, jobInputDTO.isSpoolFileJob);
		pstmt.setString(8, jobInputDTO.jobDisposition);
		if(jobInputDTO.jobDebugPort == null)
			pstmt.setNull(9, Types.NULL);
		else 
			pstmt.setInt(9, jobInputDTO.jobDebugPort);
		pstmt.setString(10, jobInputDTO.jobOwnerUser);
		pstmt.setString(11, jobInputDTO.jobOwnerGroups);
		pstmt.setTimestamp(12, getTimeStamp(jobInputDTO.jobQSubmitTimestamp));
		pstmt.setTimestamp(13, getTimeStamp(jobInputDTO.jobQInitiatedTimestamp));
		pstmt.setTimestamp(14, getTimeStamp(jobInputDTO.jobQCompletedTimestamp));
		if(jobInputDTO.jobQLastMessage != null && jobInputDTO.jobQLastMessage.length()>= 250)
			pstmt.setString(15, jobInputDTO.jobQLastMessage.substring(0, 250));
		else
			pstmt.setString(15, jobInputDTO.jobQLastMessage);
		if(jobInputDTO.resources != null && jobInputDTO.resources.length()>= 250)
			pstmt.setString(16, jobInputDTO.resources.substring(0, 250));
		else
			pstmt.setString(16, jobInputDTO.resources);
		pstmt.setInt(17, jobInputDTO.jobPriority);
		pstmt.setLong(18, jobInputDTO.persistID);		

		int rowsAffected = pstmt.executeUpdate();

		if (rowsAffected != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not update job input entry"});
		}
		}
	}

	private final String DELETE_JOBINPUT_QUERY = "delete from " + getJobInputTable() + " WHERE id = ?";

	/**
	 * Deletes one job input by generated id; a count other than 1 is logged rather than thrown.
	 */
	@Override
	public synchronized void deleteJobInput(long jobInputGeneratedID) throws SQLException {
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY);
		pstmt.setLong(1, jobInputGeneratedID);

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not delete job input entry with id " + jobInputGeneratedID});
		}
	}
	
	private final String DELETE_JOBOUTPUT_QUERY = "delete from " + getJobOutputTable() + " WHERE id = ?";

	/**
	 * Deletes one job output by generated id. Where the condition check table was created by
	 * putDAOTableScripts, its rows for this output go with it through ON DELETE CASCADE.
	 */
	@Override
	public synchronized void deleteJobOutput(long jobOutputGeneratedID) throws SQLException {
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY);
		pstmt.setLong(1, jobOutputGeneratedID);

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not delete job output"});
		}
	}

	/**
	 * Matches jobs that finished at or before the bound time and ended in one of the four listed
	 * states.
	 */
	private final String SELECT_JOBINPUTS_FOR_COMPLETED_QUERY = "select * from " + getJobInputTable() + " WHERE jobQCompletedTimestamp <= ? "
			+ " and status in('TERMINATED','ABORTED','CANCELED','ERROR')";

	/**
	 * expirationTime is milliseconds since the epoch. mapJobInputResultSet runs the statement and
	 * maps the rows.
	 */
	@Override
	public List<JobInputDTO> findJobInputsForCompletedTimestamp(long expirationTime) throws SQLException {
		Connection conn = JobPersistenceDB.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(SELECT_JOBINPUTS_FOR_COMPLETED_QUERY);
		pstmt.setTimestamp(1, new Timestamp(expirationTime));
		return mapJobInputResultSet(pstmt);
	}

	private final String SELECT_JOBINPUTS_QUERY = "select * from " + getJobInputTable() + " order by id asc";

	/**
	 * Loads every job input ordered by id, so the row inserted first comes first.
	 */
	@Override
	public List<JobInputDTO> restoreJobInputs() throws SQLException {
		checkAndUpdateDatabase();
		List<JobInputDTO> jobInputs = new ArrayList<JobInputDTO>();
		Connection conn = JobPersistenceDB.getConnection();
		PreparedStatement stmt = conn.prepareStatement(SELECT_JOBINPUTS_QUERY);
		jobInputs = mapJobInputResultSet(stmt);
		return jobInputs;
	}
	
	/**
	 * The WHERE clause tests columns of both left-joined tables, so an output without matching
	 * queue card and step rows is dropped, just as with inner joins. DISTINCT folds the repeated
	 * rows that the two joins produce. A NULL stepname also fails the NOT IN test.
	 */
	private final String SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY = 
			"select DISTINCT joboutput.* from " + getJobOutputTable() + " joboutput "
			+ "left join " + getJobQueueTable() + " jobqueue on joboutput.id  = jobqueue.refjoboutputid "
			+ "left join " + getJobStepAssignTable() + " jobstepassign on joboutput.id = jobstepassign.refjoboutputid " 
			+ " where jobqueue.jnm = ? "
			+ " and jobqueue.msgclass = ? "
			+ " and jobqueue.[type] = ? "
			+ " and jobqueue.isInheritedCard = ? and jobqueue.isDefaultCard  = ? "
			+ " and jobstepassign.stepname not in ('SYSIN','SYSERR','SYSOUT') "
			+ "order by joboutput.outqcreatetimestamp desc ";

	/**
	 * Returns the outputs that have a queue card with the given name, class, type and both flags,
	 * and a step not named SYSIN, SYSERR or SYSOUT, newest first. Columns 1 to 11 of the output
	 * table are read by position.
	 */
	@Override
	public List<JobOutputDTO> filterJobOutputByJobQueueFilter(String jnmFilter, String msgClassFilter, String typeFilter, boolean isInheritedCardFilter, boolean isDefaultCardFilter)
			throws SQLException {
		String filterQuery = SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY;

		List<JobOutputDTO> jobOutputs = new ArrayList<JobOutputDTO>();
		Connection conn = JobPersistenceDB.getConnection();
		PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);

		preparedStatement.setString(1, jnmFilter);
		preparedStatement.setString(2, msgClassFilter);
		preparedStatement.setString(3, typeFilter);
		preparedStatement.setBoolean(4, isInheritedCardFilter);
		preparedStatement.setBoolean(5, isDefaultCardFilter);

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

			JobOutputDTO joboutputDTO = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass,
					outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
			joboutputDTO.generatedID = generatedID;
			joboutputDTO.jobInputGeneratedID = refId;

			jobOutputs.add(joboutputDTO);
		}

		return jobOutputs;
	}
	
	/**
	 * The ji alias lets the optional join and the filter's condition refer to the job input table.
	 */
	private final String SELECT_JOBINPUTS_FILTER_QUERY = "select ji.* from " + getJobInputTable() + " ji ";
	private final String ORDER_JOBINPUTS_SUBMIT = " order by jobQSubmitTimestamp desc";

	/**
	 * Builds the query from the filter's condition text and binds one value for each field that is
	 * set. The binding order is fixed and must match the placeholder order in
	 * getJobInputFilterCondition. A set statuscode adds the join to outputs but binds no value
	 * here.
	 */
	@Override
	public List<JobInputDTO> filterJobInputs(JobListFilter jobListFilter) throws SQLException {
		String joinClause = "";
		if (jobListFilter.statuscode != null) {
			joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
		}
		// The condition text goes between the join and the ORDER BY, so when it is not empty it
		// must begin with its own WHERE.
		String filterQuery = SELECT_JOBINPUTS_FILTER_QUERY + joinClause + jobListFilter.getJobInputFilterCondition() + ORDER_JOBINPUTS_SUBMIT;
		
		Connection conn = JobPersistenceDB.getConnection();
		PreparedStatement stmt = conn.prepareStatement(filterQuery);
		int indexOfFilter = 1;
		
		if (jobListFilter.hasId())
			stmt.setInt(indexOfFilter++, jobListFilter.id);
		if (jobListFilter.name != null)
			stmt.setString(indexOfFilter++, jobListFilter.name + "%");
		if (jobListFilter.propertyClass != null && !jobListFilter.propertyClass.isEmpty()) {
			// Each comma-separated class binds its own placeholder, so A,B takes two.
			String[] propertyClasses = jobListFilter.propertyClass.split(",");
			for (String propertyClass : propertyClasses) {
				stmt.setString(indexOfFilter++, propertyClass);
			}
		}
		if (jobListFilter.initiator != null)
			stmt.setString(indexOfFilter++, jobListFilter.initiator);
		if (jobListFilter.disposition != null)
			stmt.setString(indexOfFilter++, jobListFilter.disposition);
		if (jobListFilter.user != null)
			stmt.setString(indexOfFilter++, jobListFilter.user);
		if (jobListFilter.status != null)
			stmt.setString(indexOfFilter++, jobListFilter.status);
		if(jobListFilter.statusMessage != null)
			stmt.setString(indexOfFilter++, "%"+jobListFilter.statusMessage+"%");
		if (jobListFilter.hasAdded())
			stmt.setTimestamp(indexOfFilter++, new Timestamp(jobListFilter.getAddedAsDate().getTime()));
		if (jobListFilter.hasStarted())
			stmt.setTimestamp(indexOfFilter++, new Timestamp(jobListFilter.getStartedAsDate().getTime()));
		if (jobListFilter.hasFinished())
			stmt.setTimestamp(indexOfFilter++, new Timestamp(jobListFilter.getFinishedAsDate().getTime()));
		if (jobListFilter.priority != null)
			stmt.setInt(indexOfFilter++, jobListFilter.priority);

		return mapJobInputResultSet(stmt);
	}
		
	
	/**
	 * Runs the statement and maps each row by positions 1 to 21. getInt gives 0 for SQL NULL, so a
	 * NULL or 0 queue time or debug port becomes null, while a NULL priority stays 0. The
	 * generated id goes to persistID, which updateJobInput matches on.
	 */
	private List<JobInputDTO> mapJobInputResultSet(PreparedStatement pstmt) throws SQLException{
		List<JobInputDTO> jobInputs = new ArrayList<JobInputDTO>();
		ResultSet rs = pstmt.executeQuery();

		while (rs.next()) {
			long generatedID = rs.getLong(1);
			int jobQId = rs.getInt(2);
			String jobQName = rs.getString(3);
			String jobQClass = rs.getString(4);
			String jobQType = rs.getString(5);
			String jobQMsgClass = rs.getString(6);
			Integer jobQTime = rs.getInt(7);
			if(jobQTime==0)
				jobQTime = null;
			String jobQDataset = rs.getString(8);
			String status = rs.getString(9);
			String jobfileName = rs.getString(10);
			boolean isSpoolFileJob = rs.getBoolean(11);
			String jobDisposition = rs.getString(12);
			Integer jobDebugPort = rs.getInt(13);
			if(jobDebugPort==0)
				jobDebugPort = null;
			String jobOwnerUser = rs.getString(14);
			String jobOwnerGroups = rs.getString(15);
			Date jobQSubmitTimestamp = rs.getTimestamp(16);
			Date jobQInitiatedTimestamp = rs.getTimestamp(17);
			Date jobQCompletedTimestamp = rs.getTimestamp(18);
			String jobQLastMessage = rs.getString(19);
			String resources = rs.getString(20);
			Integer jobPriority = rs.getInt(21);

			// jobfilename, read from column 10, is passed to the constructor after resources,
			// following the constructor's parameter order.
			JobInputDTO jobInputDTO = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime,
					jobQDataset, status, isSpoolFileJob, jobDisposition, jobDebugPort, jobOwnerUser, jobOwnerGroups,
					jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp, jobQLastMessage, resources,
					jobfileName, jobPriority);

			jobInputDTO.persistID = generatedID;
			jobInputs.add(jobInputDTO);
		}
		return jobInputs;
	}
	
	
	private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable() + " order by id asc";

	/**
	 * Loads every job output ordered by id; refjobinputid in column 3 becomes jobInputGeneratedID.
	 */
	@Override
	public List<JobOutputDTO> restoreJobOutputs() throws SQLException {
		checkAndUpdateDatabase();
		List<JobOutputDTO> jobOutputs = new ArrayList<JobOutputDTO>();
		Connection conn = JobPersistenceDB.getConnection();
		Statement stmt = conn.createStatement();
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

			JobOutputDTO joboutputDTO = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass,
					outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
			joboutputDTO.generatedID = generatedID;
			joboutputDTO.jobInputGeneratedID = refId;

			jobOutputs.add(joboutputDTO);
		}

		return jobOutputs;
	}
	
	private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable() + " order by id asc";

	/**
	 * Loads every step assignment ordered by id. Positions 2 to 16 follow the insert's column list
	 * after the id.
	 */
	@Override
	public List<StepAssignDTO> restoreStepAssigns() throws SQLException {
		checkAndUpdateDatabase();
		List<StepAssignDTO> stepAssigns = new ArrayList<StepAssignDTO>();
		try (Connection conn = JobPersistenceDB.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY);) {
			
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

				StepAssignDTO stepassignDTO = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName,
						stepddName, stepmsgclass, stepWriter, steprc,
						stepdatasetname,  stepForm, stepCommentName);
				stepassignDTO.setStepStartDate(stepstartdate);
				stepassignDTO.setStepEndDate(stependdate);
				stepassignDTO.generatedID = generatedID;
				stepassignDTO.jobOutputGeneratedID = refId;

				stepAssigns.add(stepassignDTO);
			}
		}
		return stepAssigns;
	}

	private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable() + " order by id asc";

	/**
	 * Loads every queue card ordered by id. jobqid in column 3 is set on jobId after construction,
	 * because the constructor does not take it.
	 */
	@Override
	public List<QueueCardDTO> restoreQueueCards() throws SQLException {
		checkAndUpdateDatabase();
		List<QueueCardDTO> queueCards = new ArrayList<QueueCardDTO>();
		Connection conn = JobPersistenceDB.getConnection();
		Statement stmt = conn.createStatement();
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

			QueueCardDTO queueCardDTO = new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno,
					lst, priority, isDefaultCard, isInheritedCard);
			queueCardDTO.generatedID = generatedID;
			queueCardDTO.jobOutputGeneratedID = refId;
			queueCardDTO.jobId = jobQId;
			queueCards.add(queueCardDTO);
		}

		return queueCards;
	}

	private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

	/**
	 * Reads every key/value pair into a map; if a key were stored twice, the row read last would
	 * win.
	 */
	@Override
	public Map<String, String> restoreDTSETP() throws SQLException {
		checkAndUpdateDatabase();
		Map<String, String> dtrsetp = new HashMap<String, String>();
		Connection conn = JobPersistenceDB.getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(SELECT_ALL_DTRSETP_QUERY);

		while (rs.next()) {
			String key = rs.getString(1);
			String value = rs.getString(2);
			dtrsetp.put(key, value);
		}

		return dtrsetp;
	}

	private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value) VALUES(?,?)";

	/**
	 * Batch-inserts each pair. It only inserts, so stored keys are not replaced, and deleteDTRSETP
	 * clears the table. Failures are logged, not thrown.
	 */
	@Override
	public synchronized void storeDTRSETP(Map<String, String> dtrsetpValues) {
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL);) {
			for (Map.Entry<String, String> entry : dtrsetpValues.entrySet()) {
				pstmt.setString(1, entry.getKey());
				pstmt.setString(2, entry.getValue());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not store the DTRSETP values " + e.getMessage()});
		}
	}

	private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();

	@Override
	public synchronized void deleteDTRSETP() {
		try (Connection conn = JobPersistenceDB.getConnection();
				Statement stmt = conn.createStatement();) {
			stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not delete the DTRSETP values " + e.getMessage()});
		}
	}

	private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";

	/**
	 * Deletes a job class by generated id; a count other than 1 is logged.
	 */
	@Override
	public synchronized void deleteJobClass(long jobClassGeneratedID) throws SQLException {
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY);
		pstmt.setLong(1, jobClassGeneratedID);

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not delete job class"});
		}
	}
	

	private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";

	/**
	 * Deletes an initiator by generated id. deleteJobInitsBatch reuses the same statement text for
	 * many ids.
	 */
	@Override
	public synchronized void deleteJobInit(long jobInitGeneratedID) throws SQLException {
		Connection conn = JobPersistenceDB.getConnection();

		PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY);
		pstmt.setLong(1, jobInitGeneratedID);

		int affectedRows = pstmt.executeUpdate();
		if (affectedRows != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not delete job input"});
		}
	}
	
	/**
	 * Only the status fields change; jobqid, refjobinputid, outqname and the create time stay as
	 * inserted.
	 */
	private final String UPDATE_JOB_OUTPUT_SQL = "UPDATE " + getJobOutputTable() 
		+ " SET "
		+ "outqreturncode = ?,  "
		+ "outqmessageclass = ?,  "
		+ "outqlastmessage = ?,  "
		+ "status = ?,  "
		+ "isspoolfile = ?,  "
		+ "outqlastcompletedstep = ? "
		+ "WHERE id = ?";

	/**
	 * Rewrites one job output matched by its generatedID; a count other than 1 is logged.
	 */
	@Override
	public void updateJobOutput(JobOutputDTO jobOutputDTO) throws SQLException {
		checkAndUpdateDatabase();
		Connection conn = JobPersistenceDB.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_OUTPUT_SQL);
		pstmt.setInt(1, jobOutputDTO.outQReturnCode);
		pstmt.setString(2, jobOutputDTO.outQMessageClass);
		pstmt.setString(3, jobOutputDTO.outQLastMessage);	
		pstmt.setString(4, jobOutputDTO.status);
		pstmt.setBoolean(5, jobOutputDTO.isSpoolFile);
		pstmt.setString(6, jobOutputDTO.outQlastCompletedStep);
		pstmt.setLong(7, jobOutputDTO.generatedID);

		int rowsAffected = pstmt.executeUpdate();

		if (rowsAffected != 1) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not update job output"});
		}
	}

	/**
	 * Inserts a single pair with the batch insert's statement. It does not check whether the key
	 * already exists, so updateDTRSETP is the call for a stored key.
	 */
	@Override
	public synchronized void storeDTRSETP(String key, String value) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL);) {
			pstmt.setString(1, key);
			pstmt.setString(2, value);
			pstmt.executeUpdate();
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not store single DTRSETP value " + e.getMessage()});
		}
	}

	private final String UPDATE_DTRSETP_SQL = "UPDATE " + getDTRSETPTable() 
			+ " SET value = ?  WHERE keyval = ? ";
	/**
	 * Changes the value of an existing key. A missing key changes no row, and nothing is inserted
	 * or logged.
	 */
	@Override
	public void updateDTRSETP(String key, String value) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL);) {
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			pstmt.executeUpdate();
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Could not update single DTRSETP value " + e.getMessage()});
		}
	}
	
	private final String SELECT_KEY_DTRSETP_QUERY = "select value from " + getDTRSETPTable() + " WHERE keyval = ? ";
	/**
	 * Returns the value from the first row for the key, or null when there is none or the query
	 * fails.
	 */
	@Override
	public String findDTRSETP( String keyval) {
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY);) {
			stmt.setString(1, keyval);
			try (ResultSet rs = stmt.executeQuery();) {
				if(rs.next()) {
					return rs.getString(1);
				}
			} catch (SQLException ex) {
				EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + ex.getMessage()});
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + e.getMessage()});
		}
		return null;
	}

	
	/**
	 * Column order matters here. getGDGFiles reads fields by position: 1 to 11, then 18, 19, 24
	 * and 25. rootGdgDcbSortColumn takes its allowed sort names from the list between SELECT and
	 * from.
	 */
	protected final String SELECT_ROOT_GDG_DCB_DATA = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, "
		+ "CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, "
		+ "LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS from \"" + getDCBDBTable() + "\" ";
	
	/**
	 * Builds the base query for GDG bases, with an optional name-prefix placeholder and an ORDER
	 * BY built by the two allowed-value helpers. No paging clause is added here, yet
	 * executeSelectRootGDGdcbQuery binds two paging values after the name, so the caller must
	 * append one, such as getPaginationFilter.
	 */
	protected StringBuilder prepareRootGdgDcbQuery(String dsname, String sortColumn, String sortStyle) {
		StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
		sb.append(" where DSORG='GDG' ");
		if (dsname != null && !dsname.trim().isEmpty())
			sb.append(" and DSNAME like ? ");
		// Only a listed column name and asc, desc or nothing reach the ORDER BY.
		sb.append(" order by " + rootGdgDcbSortColumn(sortColumn) + " " + rootGdgDcbSortStyle(sortStyle));
		return sb;
	}

	/**
	 * Returns the matching name from the SELECT list, compared case-insensitively after trimming,
	 * so lrecl becomes LRECL. Null or any other text gives DSNAME.
	 */
	private String rootGdgDcbSortColumn(String sortColumn) {
		if (sortColumn != null) {
			String columns = SELECT_ROOT_GDG_DCB_DATA.substring("SELECT ".length(),
					SELECT_ROOT_GDG_DCB_DATA.indexOf(" from "));
			for (String column : columns.split(",")) {
				if (column.trim().equalsIgnoreCase(sortColumn.trim()))
					return column.trim();
			}
		}
		return "DSNAME";
	}

	/**
	 * Keeps asc or desc in the case given and turns anything else, including null, into an empty
	 * string, which leaves the database's default direction.
	 */
	private static String rootGdgDcbSortStyle(String sortStyle) {
		if (sortStyle != null) {
			String style = sortStyle.trim();
			if (style.equalsIgnoreCase("asc") || style.equalsIgnoreCase("desc"))
				return style;
		}
		return "";
	}

	/**
	 * Binds the optional prefix, upper-cased with % appended, then the number of rows to skip and
	 * the page size: pageSize 20 with pageIndex 3 skips 60 rows and returns 20. When anything
	 * fails, including a NULL UPDATE_TS in getGDGFiles, it logs and returns null.
	 */
	protected List<GDGDataDTO> executeSelectRootGDGdcbQuery(String dsname, int pageSize, int pageIndex,
			String columnSelectQuery) {
		int parameterIndex = 1;
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(columnSelectQuery);) {
			if (dsname != null && !dsname.trim().isEmpty()) {
				stmt.setString(parameterIndex++, dsname.toUpperCase() + "%");
			}
			stmt.setInt(parameterIndex++, pageSize * pageIndex);
			stmt.setInt(parameterIndex++, pageSize);
			return getGDGFiles(stmt);
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
		}
		return null;
	}

	/**
	 * get listed gdgs
	 */
	@Override
	public List<GDGDataDTO> getGenerationGDGdcbData(String dsname) {
		// Selects generation entries: rows that are not GDG bases but carry a GDG limit,
		// optionally narrowed to a name prefix, oldest update first and without paging. Returns
		// null after a logged failure.
		StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
		sb.append (" where DSORG!='GDG' and GDG_LIMIT is not null");
		if(dsname != null && !dsname.trim().isEmpty())
			sb.append(" and DSNAME like ? ");
		sb.append(" order by update_ts ");
		String columnSelectQuery = sb.toString();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(columnSelectQuery);) {
			if(dsname != null && !dsname.trim().isEmpty()) 
				stmt.setString(1, dsname.toUpperCase()+"%");
			return getGDGFiles(stmt);
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + e.getMessage()});
		}
		return null;
	}
	
	/**
	 * Maps each row to a GDGDataDTO by column position, so the statement must select
	 * SELECT_ROOT_GDG_DCB_DATA's columns in that order. SQL NULL text fields become the string
	 * null, but UPDATE_TS must be set on every row, because a NULL there fails the call. Any
	 * failure is rethrown as a plain Exception that keeps only the message.
	 */
	protected List<GDGDataDTO> getGDGFiles(PreparedStatement preparedStatement) throws Exception {

		try {
			List<GDGDataDTO> dtoList = new ArrayList<>();
			GDGDataDTO gdg;
			try (ResultSet rs = preparedStatement.executeQuery();) {
				while (rs.next()) {
					gdg = new GDGDataDTO();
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
					Timestamp ts = rs.getTimestamp(25);
					gdg.setUpdate_ts(new Date(ts.getTime()));
					dtoList.add(gdg);
				}
				return dtoList;
			}
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}
	
	protected final String COUNT_ROOT_GDG_DCB_DATA = "SELECT count(*) total from \"" + getDCBDBTable() + "\" where DSORG='GDG' ";

	/**
	 * Counts GDG bases, optionally only those whose name starts with the upper-cased prefix;
	 * returns 0 when the query fails.
	 */
	@Override
	public int countRootGDGdcbData(String dsname) {
		StringBuilder sb = new StringBuilder(COUNT_ROOT_GDG_DCB_DATA);
		
		if (dsname != null && !dsname.trim().isEmpty())
			sb.append(" and DSNAME like ? ");

		String columnSelectQuery = sb.toString();
		int parameterIndex = 1;
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(columnSelectQuery);) {
			if (dsname != null && !dsname.trim().isEmpty()) {
				stmt.setString(parameterIndex++, dsname.toUpperCase() + "%");
			}
			try (ResultSet rs = stmt.executeQuery();) {
				if(rs.next()) {
					return rs.getInt("total");
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
		}
		return 0;
	}
	
	/**
	 * Runs caller-built SQL as given and maps its first row, read by column name, to a pool entry,
	 * so the query must select the pool table's columns. Returns null when no row comes back or
	 * the query fails.
	 */
	public JobUniqueIdDTO executeSelectAcquireJobUniqueIdQuery(String jobUniqueIdQuery) {
		try (Connection conn = JobPersistenceDB.getConnection();
				Statement stmt = conn.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(jobUniqueIdQuery);) {
				if (rs.next()) {
					long generatedID = rs.getLong("id");
					int uniqueid = rs.getInt("uniqueid");
					String usedby = rs.getString("usedby");
					Boolean isavailable = rs.getBoolean("isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state = rs.getString("state");
					long currentjobid = rs.getLong("currentjobid");
					JobUniqueIdDTO jobUniqueIdDTO = new JobUniqueIdDTO(usedby, state, uniqueid, currentjobid,
							isavailable, updateat);
					jobUniqueIdDTO.generatedID = generatedID;
					return jobUniqueIdDTO;
				}
			} catch (SQLException ex) {
				System.out.println(ex.getMessage());
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id " + e.getMessage()});
		}
		return null;
	}
	
	private final String SELECT_STEPASSIGN_SELECT_QUERY = "select * from " + getJobStepAssignTable() + " where refjoboutputid=? order by id asc";

	/**
	 * Loads the step assignments of one output, ordered by id, with the same positional mapping as
	 * the restore of all assignments.
	 */
	@Override
	public List<StepAssignDTO> restoreStepAssigns(long refjoboutputid) throws SQLException {
		checkAndUpdateDatabase();
		List<StepAssignDTO> stepAssigns = new ArrayList<StepAssignDTO>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_STEPASSIGN_SELECT_QUERY);) {
			stmt.setLong(1, refjoboutputid);
			try (ResultSet rs = stmt.executeQuery();) {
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

					StepAssignDTO stepassignDTO = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName,
							stepddName, stepmsgclass, stepWriter, steprc,
							stepdatasetname,  stepForm, stepCommentName);
					stepassignDTO.setStepStartDate(stepstartdate);
					stepassignDTO.setStepEndDate(stependdate);
					stepassignDTO.generatedID = generatedID;
					stepassignDTO.jobOutputGeneratedID = refId;

					stepAssigns.add(stepassignDTO);
				}
			}
		}
		return stepAssigns;
	}
	
	private final String SELECT_QUEUECARD_SELECT_QUERY = "select * from " + getJobQueueTable() + " where refjoboutputid=? order by id asc";

	/**
	 * Loads the queue cards of one output, ordered by id, with the same positional mapping as the
	 * restore of all cards.
	 */
	@Override
	public List<QueueCardDTO> restoreQueueCards(long refjoboutputid) throws SQLException {
		checkAndUpdateDatabase();
		List<QueueCardDTO> queueCards = new ArrayList<QueueCardDTO>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_QUEUECARD_SELECT_QUERY);) {
			stmt.setLong(1, refjoboutputid);
			try (ResultSet rs = stmt.executeQuery();) {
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
					QueueCardDTO queueCardDTO = new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno,
							lst, priority, isDefaultCard, isInheritedCard);
					queueCardDTO.generatedID = generatedID;
					queueCardDTO.jobOutputGeneratedID = refId;
					queueCardDTO.jobId = jobQId;
					queueCards.add(queueCardDTO);
				}
			}
		}
		return queueCards;
	}

	/**
	 * Creates each missing table and its constraint script, tops up the job id pool, and then
	 * calls updateDAOObjects. A constraint script runs only right after its table is created, so a
	 * table that already exists never gets one. When the driver field is set, the driver class is
	 * loaded by name first.
	 */
	protected void executeMetadataScripts(boolean isUpperCase, Map<String, String> sqlCreateTableScripts, Map<String, String> sqlCreateTableConstraintScripts)
			throws ClassNotFoundException, SQLException {
		Connection con = JobPersistenceDB.getConnection();
		if (driver != null) {
			Class.forName(driver);
		}

		for (Map.Entry<String, String> tablesAndScripts : sqlCreateTableScripts.entrySet()) {

			String tableKey = tablesAndScripts.getKey();
			// With isUpperCase, the existence check uses the upper-cased name, while the
			// constraint map is still looked up by the key as given.
			String searchKey = isUpperCase ? tableKey.toUpperCase() : tableKey;

			// Nothing is run for a table that already exists, even when its script differs from
			// the table's current layout.
			if (!doesTableExist(con, searchKey)) {
				Statement stmt = con.createStatement();
				stmt.executeUpdate(tablesAndScripts.getValue());
				stmt.close();
				// check for constraints
				if (sqlCreateTableConstraintScripts.containsKey(tableKey)) {
					Statement constraintStatement = con.createStatement();
					constraintStatement.executeUpdate(sqlCreateTableConstraintScripts.get(tableKey));
					constraintStatement.close();
				}
			}
			
			// This check runs whether or not the table was just created, so a partly filled pool
			// is completed on every run of this method.
			if(tableKey.equals(getJobUniqueIdTable())){
				long totalUniqueIds = countJobUniqueIds();
				// one row is expected for every id from 10000 to 99999
				if(totalUniqueIds != 90000){
					// The ids already stored are passed on so that only the missing ones are
					// inserted: with 89000 rows present, 1000 new rows follow.
					List<JobUniqueIdDTO> restoreJobUniqueIds = restoreJobUniqueIds(); 
					List<Integer> uniqueIds = restoreJobUniqueIds.stream().map(juid->juid.uniqueId).collect(Collectors.toList());
					insertJobUniqueId(uniqueIds);
				}
			}
		}
		updateDAOObjects(con);
	}

	/**
	 * Booleans are written and read through these, so a dialect that stores flags in another
	 * form (Oracle: CHAR(1) "Y"/"N") overrides them.
	 */
	protected void setBoolean(PreparedStatement ps, int parameterIndex, boolean value) throws SQLException {
		ps.setBoolean(parameterIndex, value);
	}

	protected boolean getBoolean(ResultSet set, String column) throws SQLException {
		return set.getBoolean(column);
	}

	protected boolean getBoolean(ResultSet set, int index) throws SQLException {
		return set.getBoolean(index);
	}

	protected boolean isOracle() {
		return false;
	}

	/**
	 * Adds the create scripts of the tables that the DAO methods below use to a dialect's map.
	 * The dialect gives its own words for the generated id column, a long integer, a flag and a
	 * timestamp; a table the dialect already scripts is left as the dialect has it.
	 */
	protected void putDAOTableScripts(Map<String, String> scripts, String idColumn, String longType, String boolType, String timestampType) {
		scripts.putIfAbsent(getEBPNodeTable(), "CREATE TABLE " + getEBPNodeTable() + " (nodeid VARCHAR(100) NOT NULL PRIMARY KEY, ebpversion VARCHAR(100), lastheartbeat " + timestampType + ", status VARCHAR(20), lastupdated " + timestampType + ")");
		scripts.putIfAbsent(getEBPPlexActionTable(), "CREATE TABLE " + getEBPPlexActionTable() + " (id " + idColumn + ", action VARCHAR(30), jobid " + longType + ", nodeid VARCHAR(100), newnodeid VARCHAR(100), created " + timestampType + ")");
		scripts.putIfAbsent(getEBPPlexConfigActionTable(), "CREATE TABLE " + getEBPPlexConfigActionTable() + " (id " + idColumn + ", action VARCHAR(30), actionid VARCHAR(100), nodeid VARCHAR(100), created " + timestampType + ")");
		scripts.putIfAbsent(getEBPDataLockingTable(), "CREATE TABLE " + getEBPDataLockingTable() + " (id " + idColumn + ", ddsn VARCHAR(255), jobid INTEGER, nodeid VARCHAR(100), intent VARCHAR(10), usecount INTEGER, term VARCHAR(10))");
		scripts.putIfAbsent(getConsoleLogMessagesTable(), "CREATE TABLE " + getConsoleLogMessagesTable() + " (id " + idColumn + ", message VARCHAR(4000), nodeid VARCHAR(100), messagetimestamp " + timestampType + ")");
		scripts.putIfAbsent(getOperatorMessageTable(), "CREATE TABLE " + getOperatorMessageTable() + " (id " + idColumn + ", jobid INTEGER, messagecontent VARCHAR(4000), operatorresponse VARCHAR(4000), messagetimestamp " + timestampType + ", responsetimestamp " + timestampType + ", descriptorcode VARCHAR(50), routingcode VARCHAR(50), shouldreply " + boolType + ")");
		scripts.putIfAbsent(getPropertyChangeLogTable(), "CREATE TABLE " + getPropertyChangeLogTable() + " (id " + idColumn + ", username VARCHAR(255), usergroups VARCHAR(1000), propertyname VARCHAR(255), oldvalue VARCHAR(4000), newvalue VARCHAR(4000), updatetimestamp " + timestampType + ")");
		scripts.putIfAbsent(getJobDDHistoryTable(), "CREATE TABLE " + getJobDDHistoryTable() + " (id " + idColumn + ", jobid INTEGER, stepname VARCHAR(100), ddname VARCHAR(100), dddsn VARCHAR(255), filepath VARCHAR(1024), catalogtype VARCHAR(10), disposition VARCHAR(10), filetype VARCHAR(10))");
		scripts.putIfAbsent(getTapeDatasetsTable(), "CREATE TABLE " + getTapeDatasetsTable() + " (datasetname VARCHAR(255) NOT NULL PRIMARY KEY, retentiontype VARCHAR(20), retentiondays INTEGER, expirationdate " + timestampType + ")");
		scripts.putIfAbsent(getGDGPropsTable(), "CREATE TABLE " + getGDGPropsTable() + " (id " + idColumn + ", filename VARCHAR(255) NOT NULL UNIQUE, gdglimit INTEGER, emptyflag " + boolType + ", scratchflag " + boolType + ", createddate " + timestampType + ", lastmodified " + timestampType + ", expirationdate " + timestampType + ")");
		// The condition check and job property tables reference the output and input tables with
		// ON DELETE CASCADE, so deleting a job output or input row also removes its rows here.
		scripts.putIfAbsent(getJobSCCTable(), "CREATE TABLE " + getJobSCCTable() + " (id " + idColumn + ", refjoboutputid " + longType + " REFERENCES " + getJobOutputTable() + "(id) ON DELETE CASCADE, stepname VARCHAR(100), stepconditioncheck VARCHAR(50))");
		scripts.putIfAbsent(getJobPropertiesTable(), "CREATE TABLE " + getJobPropertiesTable() + " (id " + idColumn + ", refjobinputid " + longType + " REFERENCES " + getJobInputTable() + "(id) ON DELETE CASCADE, name VARCHAR(255), value VARCHAR(4000))");
	}

	/**
	 * The script that creates the job id sequence, or null where the dialect keeps it otherwise.
	 * Ids run from 10000 to 99999, as the unique id pool does, and then start over.
	 */
	protected String getCreateJobIdSequenceScript() {
		return "CREATE SEQUENCE " + getJobIDSequence() + " START WITH 10000 MINVALUE 10000 MAXVALUE 99999 CYCLE";
	}

	protected String getJobIdSequenceNextValueQuery() {
		// acquireJobUniqueIdFromSequence runs this text and reads the first column of its first
		// row.
		return "SELECT NEXT VALUE FOR " + getJobIDSequence();
	}

	/**
	 * Runs after the tables exist: creates the job id sequence and gives the class, initiator and
	 * job input tables the nodeid column that the eBPPlex methods read.
	 */
	protected void updateDAOObjects(Connection con) {
		try {
			String sequenceScript = getCreateJobIdSequenceScript();
			String sequence = getJobIDSequence();
			// A null script skips creation. The name is checked both as given and upper-cased, so
			// a sequence stored under either form is not created twice.
			if (sequenceScript != null && !doesSequenceExist(con, sequence) && !doesSequenceExist(con, sequence.toUpperCase())) {
				try (Statement stmt = con.createStatement()) {
					stmt.executeUpdate(sequenceScript);
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not create the job id sequence " + e.getMessage()});
		}
		// These three tables get the column because storeNodeId, the node queries and the job
		// input node updates write and read it there.
		for (String table : new String[]{getJobClassTable(), getJobInitTable(), getJobInputTable()}) {
			try (Statement stmt = con.createStatement()) {
				// Selecting the column with a WHERE that is never true returns no rows but fails
				// when the column is missing. Any such failure leads to the ALTER below, and a
				// failed ALTER is logged.
				stmt.executeQuery("SELECT nodeid FROM " + table + " WHERE 1=0").close();
			} catch (SQLException missing) {
				try (Statement stmt = con.createStatement()) {
					stmt.executeUpdate("ALTER TABLE " + table + " ADD nodeid VARCHAR(100)");
				} catch (SQLException e) {
					EBP.log(true, "HCI001E", new Object[]{"Could not add nodeid to " + table + " " + e.getMessage()});
				}
			}
		}
	}

	/**
	 * Returns count placeholders joined by commas, so 3 gives ?,?,?. Both callers here return
	 * early on an empty list, so the IN list is never empty.
	 */
	private String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Converts a date to a timestamp at its midnight in the JVM's default time zone; null stays
	 * null.
	 */
	private Timestamp startOf(LocalDate date) {
		return date == null ? null : Timestamp.valueOf(date.atStartOfDay());
	}

	/**
	 * Returns the first generated key, or 0 when the driver returns none.
	 */
	private long generatedKey(PreparedStatement pstmt) throws SQLException {
		try (ResultSet rs = pstmt.getGeneratedKeys()) {
			return rs.next() ? rs.getLong(1) : 0L;
		}
	}

	/**
	 * Writes nodeId into the nodeid column of the row just inserted, on its own connection, and
	 * passes id back unchanged. Nothing is written when id is 0 or nodeId is null.
	 */
	private long storeNodeId(String table, long id, String nodeId) throws SQLException {
		if (id != 0 && nodeId != null) {
			try (Connection conn = JobPersistenceDB.getConnection();
					PreparedStatement pstmt = conn.prepareStatement("UPDATE " + table + " SET nodeid = ? WHERE id = ?")) {
				pstmt.setString(1, nodeId);
				pstmt.setLong(2, id);
				pstmt.executeUpdate();
			}
		}
		return id;
	}

	// ---- job id sequence

	@Override
	public synchronized Integer acquireJobUniqueIdFromSequence() {
		// Returns the sequence's next value, or null after a logged failure. With the default
		// script, 99999 is followed by 10000.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(getJobIdSequenceNextValueQuery())) {
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id from sequence " + e.getMessage()});
		}
		return null;
	}

	/**
	 * The dialect's paging clause: two placeholders, the number of rows to skip and then the
	 * number of rows to return.
	 */
	@Override
	public String getPaginationFilter() {
		return " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY ";
	}

	// ---- job classes and initiators

	private List<JobClassPersistenceDTO> mapJobClasses(PreparedStatement stmt) throws SQLException {
		// Maps job class rows by column name, nodeid included, so it needs the column that
		// updateDAOObjects adds.
		List<JobClassPersistenceDTO> classes = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				JobClassPersistenceDTO dto = new JobClassPersistenceDTO(rs.getString("jobclass"), rs.getString("jobtype"),
						rs.getInt("jobmaxcputime"), rs.getInt("jobmaxmemorysize"), rs.getInt("jobmaxnetworksize"),
						rs.getInt("jobmaxfilesize"), rs.getInt("jobmaxwalltime"), rs.getString("partitionname"),
						rs.getTimestamp("created"));
				dto.generatedID = rs.getLong("id");
				dto.nodeID = rs.getString("nodeid");
				classes.add(dto);
			}
		}
		return classes;
	}

	/**
	 * wasNull separates a NULL current job from a stored 0, which restoreInitiators does not do.
	 */
	private List<JobInitiatorDTO> mapJobInitiators(PreparedStatement stmt) throws SQLException {
		List<JobInitiatorDTO> initiators = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				Integer currentJobId = rs.getInt("currentjobid");
				if (rs.wasNull())
					currentJobId = null;
				JobInitiatorDTO dto = new JobInitiatorDTO(rs.getInt("initiatorid"), rs.getString("initiatorclass"),
						rs.getTimestamp("initstartat"), rs.getTimestamp("initstopat"), rs.getString("state"), currentJobId,
						rs.getLong("id"));
				dto.nodeID = rs.getString("nodeid");
				initiators.add(dto);
			}
		}
		return initiators;
	}

	@Override
	public List<JobClassPersistenceDTO> getAllClasses() throws SQLException {
		// Unlike restoreClasses, this also reads nodeid and orders by id; failures propagate to
		// the caller.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobClassTable() + " ORDER BY id")) {
			return mapJobClasses(stmt);
		}
	}

	@Override
	public List<JobClassPersistenceDTO> getClassesByNodeId(String ebpNodeId) {
		// Returns the classes owned by one node, ordered by id. A failure is logged and gives an
		// empty list.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobClassTable() + " WHERE nodeid = ? ORDER BY id")) {
			stmt.setString(1, ebpNodeId);
			return mapJobClasses(stmt);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the job classes of node " + ebpNodeId + " " + e.getMessage()});
		}
		return new ArrayList<>();
	}

	/**
	 * Rewrites every column of the class row with the given generated id, nodeid included.
	 * setObject with INTEGER lets a null limit reach the column as SQL NULL, whereas
	 * insertJobClass applies defaults for some nulls.
	 */
	@Override
	public synchronized void updateJobClass(JobClassPersistenceDTO jobClass) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getJobClassTable()
						+ " SET jobclass = ?, jobtype = ?, jobmaxcputime = ?, jobmaxmemorysize = ?, jobmaxnetworksize = ?, jobmaxfilesize = ?, jobmaxwalltime = ?, partitionname = ?, created = ?, nodeid = ? WHERE id = ?")) {
			pstmt.setString(1, jobClass.jobClass);
			pstmt.setString(2, jobClass.jobType);
			pstmt.setObject(3, jobClass.jobMaxCPUTime, Types.INTEGER);
			pstmt.setObject(4, jobClass.jobMaxMemorySize, Types.INTEGER);
			pstmt.setObject(5, jobClass.jobMaxNetworkSize, Types.INTEGER);
			pstmt.setObject(6, jobClass.jobMaxFileSize, Types.INTEGER);
			pstmt.setObject(7, jobClass.jobMaxWallTime, Types.INTEGER);
			pstmt.setString(8, jobClass.partitionname);
			pstmt.setTimestamp(9, getTimeStamp(jobClass.jobCreate));
			pstmt.setString(10, jobClass.nodeID);
			pstmt.setLong(11, jobClass.generatedID);
			if (pstmt.executeUpdate() != 1) {
				EBP.log(true, "HCI001E", new Object[]{"Could not update job class entry"});
			}
		}
	}

	@Override
	public List<JobInitiatorDTO> getAllInitiators() throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobInitTable() + " ORDER BY id")) {
			return mapJobInitiators(stmt);
		}
	}

	@Override
	public List<JobInitiatorDTO> getInitiatorsByNodeId(String ebpNodeId) {
		// Returns the initiators owned by one node, ordered by id. A failure is logged and gives
		// an empty list.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobInitTable() + " WHERE nodeid = ? ORDER BY id")) {
			stmt.setString(1, ebpNodeId);
			return mapJobInitiators(stmt);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the initiators of node " + ebpNodeId + " " + e.getMessage()});
		}
		return new ArrayList<>();
	}

	/**
	 * Deletes many initiators by id in one batch. Null or empty input returns at once, and a
	 * failure is logged.
	 */
	@Override
	public synchronized void deleteJobInitsBatch(List<Long> idsToDecommission) {
		if (idsToDecommission == null || idsToDecommission.isEmpty())
			return;
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY)) {
			for (Long id : idsToDecommission) {
				pstmt.setLong(1, id);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not delete initiators " + e.getMessage()});
		}
	}

	// ---- job inputs and outputs

	@Override
	public Long countJobInputs(JobListFilter filters) throws SQLException {
		// Counts by running the full filter query and taking the size of the list, so every
		// matching row is loaded and mapped.
		return (long) filterJobInputs(filters).size();
	}

	@Override
	public List<JobInputDTO> filterJobInputByJobIdList(List<Integer> jobIdList) {
		// Returns the job inputs whose jobqid is in the list, with one placeholder per id, so [5,
		// 7, 9] gives IN (?,?,?). Null or empty input gives an empty list without a query.
		if (jobIdList == null || jobIdList.isEmpty())
			return new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobInputTable() + " WHERE jobqid IN (" + placeholders(jobIdList.size()) + ") ORDER BY id")) {
			for (int i = 0; i < jobIdList.size(); i++)
				stmt.setInt(i + 1, jobIdList.get(i));
			return mapJobInputResultSet(stmt);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select job inputs " + e.getMessage()});
		}
		return new ArrayList<>();
	}

	@Override
	public List<JobOutputDTO> filterJobOutputByJobIdList(List<Integer> jobIdList) {
		// Uses the same IN-list approach for outputs. Columns are read by name and the spool flag
		// goes through getBoolean, so a dialect's flag form applies.
		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		if (jobIdList == null || jobIdList.isEmpty())
			return jobOutputs;
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobOutputTable() + " WHERE jobqid IN (" + placeholders(jobIdList.size()) + ") ORDER BY id")) {
			for (int i = 0; i < jobIdList.size(); i++)
				stmt.setInt(i + 1, jobIdList.get(i));
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					JobOutputDTO dto = new JobOutputDTO(rs.getInt("jobqid"), rs.getString("outqname"), rs.getInt("outqreturncode"),
							rs.getString("outqmessageclass"), rs.getString("outqlastmessage"), rs.getString("status"),
							getBoolean(rs, "isspoolfile"), rs.getString("outqlastcompletedstep"), rs.getTimestamp("outqcreatetimestamp"));
					dto.generatedID = rs.getLong("id");
					dto.jobInputGeneratedID = rs.getLong("refjobinputid");
					jobOutputs.add(dto);
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select job outputs " + e.getMessage()});
		}
		return jobOutputs;
	}

	/**
	 * Jobs that no node owns yet are given to this node.
	 */
	@Override
	public synchronized void updateJobInputNodeIds() throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getJobInputTable() + " SET nodeid = ? WHERE nodeid IS NULL")) {
			// The node id comes from EBPConfig.getNodeID(), and rows that already have a node keep
			// it.
			pstmt.setString(1, EBPConfig.getNodeID());
			pstmt.executeUpdate();
		}
	}

	@Override
	public synchronized void updateJobInputNodeIds(String oldNodeId, String newNodeId) throws SQLException {
		// Moves every job input of oldNodeId to newNodeId. A null oldNodeId matches no row, since
		// = never matches NULL.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getJobInputTable() + " SET nodeid = ? WHERE nodeid = ?")) {
			pstmt.setString(1, newNodeId);
			pstmt.setString(2, oldNodeId);
			pstmt.executeUpdate();
		}
	}

	// ---- step condition checks

	@Override
	public synchronized void insertStepConditionChecks(List<StepConditionCheckDTO> stepConditionChecks) throws SQLException {
		// Null or empty input returns before any database access. Otherwise the checks are
		// batch-inserted and no keys are read back.
		if (stepConditionChecks == null || stepConditionChecks.isEmpty())
			return;
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getJobSCCTable() + "(refjoboutputid,stepname,stepconditioncheck) VALUES(?,?,?)")) {
			for (StepConditionCheckDTO scc : stepConditionChecks) {
				pstmt.setLong(1, scc.jobOutputGeneratedID);
				pstmt.setString(2, scc.stepName);
				pstmt.setString(3, scc.stepConditionCheck);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		}
	}

	/**
	 * Maps each row to a check by column name and sets its generated id.
	 */
	private List<StepConditionCheckDTO> mapStepConditionChecks(PreparedStatement stmt) throws SQLException {
		List<StepConditionCheckDTO> checks = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				StepConditionCheckDTO dto = new StepConditionCheckDTO(rs.getLong("refjoboutputid"), rs.getString("stepname"), rs.getString("stepconditioncheck"));
				dto.setGeneratedId(rs.getLong("id"));
				checks.add(dto);
			}
		}
		return checks;
	}

	@Override
	public List<StepConditionCheckDTO> restoreStepConditionChecks() throws SQLException {
		// Loads every check ordered by id; failures propagate to the caller.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobSCCTable() + " ORDER BY id")) {
			return mapStepConditionChecks(stmt);
		}
	}

	@Override
	public List<StepConditionCheckDTO> restoreStepConditionCheckByRefJobOutputId(long jobOutputId) {
		// Returns the checks of one output, ordered by id. A failure is logged and gives an empty
		// list.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobSCCTable() + " WHERE refjoboutputid = ? ORDER BY id")) {
			stmt.setLong(1, jobOutputId);
			return mapStepConditionChecks(stmt);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select step condition checks " + e.getMessage()});
		}
		return new ArrayList<>();
	}

	// ---- property change log

	@Override
	public synchronized long insertPropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException {
		// Inserts one change entry and returns its generated id, or 0 when none comes back.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getPropertyChangeLogTable()
						+ "(username,usergroups,propertyname,oldvalue,newvalue,updatetimestamp) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			pstmt.setString(1, propertyChangeLog.userName);
			pstmt.setString(2, propertyChangeLog.userGroups);
			pstmt.setString(3, propertyChangeLog.propertyName);
			pstmt.setString(4, propertyChangeLog.oldValue);
			pstmt.setString(5, propertyChangeLog.newValue);
			pstmt.setTimestamp(6, getTimeStamp(propertyChangeLog.updateTimestamp));
			pstmt.executeUpdate();
			return generatedKey(pstmt);
		}
	}

	@Override
	public synchronized void updatePropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException {
		// Rewrites the entry with the given generated id; the changed-row count is not checked.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getPropertyChangeLogTable()
						+ " SET username = ?, usergroups = ?, propertyname = ?, oldvalue = ?, newvalue = ?, updatetimestamp = ? WHERE id = ?")) {
			pstmt.setString(1, propertyChangeLog.userName);
			pstmt.setString(2, propertyChangeLog.userGroups);
			pstmt.setString(3, propertyChangeLog.propertyName);
			pstmt.setString(4, propertyChangeLog.oldValue);
			pstmt.setString(5, propertyChangeLog.newValue);
			pstmt.setTimestamp(6, getTimeStamp(propertyChangeLog.updateTimestamp));
			pstmt.setLong(7, propertyChangeLog.generatedID);
			pstmt.executeUpdate();
		}
	}

	// ---- operator messages

	private void bindOperatorMessage(PreparedStatement pstmt, OperatorMessageDTO m) throws SQLException {
		// Binds positions 1 to 8, which insert and update share; the update adds the id at
		// position 9. A null job id becomes SQL NULL and a null shouldReply is stored as false.
		pstmt.setObject(1, m.jobId, Types.INTEGER);
		pstmt.setString(2, m.messageContent);
		pstmt.setString(3, m.operatorResponse);
		pstmt.setTimestamp(4, getTimeStamp(m.messageTimestamp));
		pstmt.setTimestamp(5, getTimeStamp(m.responseTimestamp));
		pstmt.setString(6, m.descriptorCode);
		pstmt.setString(7, m.routingCode);
		setBoolean(pstmt, 8, Boolean.TRUE.equals(m.shouldReply));
	}

	@Override
	public synchronized long insertOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getOperatorMessageTable()
						+ "(jobid,messagecontent,operatorresponse,messagetimestamp,responsetimestamp,descriptorcode,routingcode,shouldreply) VALUES(?,?,?,?,?,?,?,?)",
						Statement.RETURN_GENERATED_KEYS)) {
			bindOperatorMessage(pstmt, operatorMessage);
			pstmt.executeUpdate();
			return generatedKey(pstmt);
		}
	}

	@Override
	public synchronized void updateOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getOperatorMessageTable()
						+ " SET jobid = ?, messagecontent = ?, operatorresponse = ?, messagetimestamp = ?, responsetimestamp = ?, descriptorcode = ?, routingcode = ?, shouldreply = ? WHERE id = ?")) {
			bindOperatorMessage(pstmt, operatorMessage);
			pstmt.setLong(9, operatorMessage.generatedID);
			if (pstmt.executeUpdate() != 1) {
				EBP.log(true, "HCI001E", new Object[]{"Could not update operator message " + operatorMessage.generatedID});
			}
		}
	}

	/**
	 * Maps rows by name. wasNull keeps a missing job id as null, and the reply flag goes through
	 * getBoolean.
	 */
	private List<OperatorMessageDTO> mapOperatorMessages(PreparedStatement stmt) throws SQLException {
		List<OperatorMessageDTO> messages = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				Integer jobId = rs.getInt("jobid");
				if (rs.wasNull())
					jobId = null;
				OperatorMessageDTO dto = new OperatorMessageDTO(jobId, rs.getString("messagecontent"), rs.getString("operatorresponse"),
						rs.getTimestamp("messagetimestamp"), rs.getTimestamp("responsetimestamp"), rs.getString("descriptorcode"),
						rs.getString("routingcode"), getBoolean(rs, "shouldreply"));
				dto.setGeneratedID(rs.getLong("id"));
				messages.add(dto);
			}
		}
		return messages;
	}

	@Override
	public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId) throws SQLException {
		// Returns the message with the given id, or null when there is none. The id is unboxed for
		// setLong, so it must not be null.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getOperatorMessageTable() + " WHERE id = ?")) {
			stmt.setLong(1, operatorMessageId);
			List<OperatorMessageDTO> messages = mapOperatorMessages(stmt);
			return messages.isEmpty() ? null : messages.get(0);
		}
	}

	@Override
	public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getOperatorMessageTable() + " ORDER BY id")) {
			return mapOperatorMessages(stmt);
		}
	}

	// ---- console messages

	@Override
	public void insertMessage(String message) {
		// Stores one console line for this node with the current time, cut to 4000 characters, the
		// size of the message column in putDAOTableScripts.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getConsoleLogMessagesTable() + "(message,nodeid,messagetimestamp) VALUES(?,?,?)")) {
			pstmt.setString(1, message != null && message.length() > 4000 ? message.substring(0, 4000) : message);
			pstmt.setString(2, EBPConfig.getNodeID());
			pstmt.setTimestamp(3, getTimeStamp(new Date()));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			// Not logged through EBP.log, whose messages come here.
			System.err.println("Could not store console message " + e.getMessage());
		}
	}

	/**
	 * Messages from the start of startDate up to, not including, the start of endDate; a text and
	 * a node given narrow the search.
	 */
	private String consoleMessageCondition(String subString, String nodeId) {
		return " WHERE messagetimestamp >= ? AND messagetimestamp < ?"
				+ (subString != null && !subString.isEmpty() ? " AND message LIKE ?" : "")
				+ (nodeId != null && !nodeId.isEmpty() ? " AND nodeid = ?" : "");
	}

	/**
	 * Binds the values for consoleMessageCondition in the same order and returns the next free
	 * index: two dates plus a text fill indexes 1 to 3 and return 4. A text is bound as %text%, so
	 * it matches anywhere in the message.
	 */
	private int bindConsoleMessageCondition(PreparedStatement stmt, LocalDate startDate, LocalDate endDate, String subString, String nodeId) throws SQLException {
		int index = 1;
		stmt.setTimestamp(index++, startOf(startDate));
		stmt.setTimestamp(index++, startOf(endDate));
		if (subString != null && !subString.isEmpty())
			stmt.setString(index++, "%" + subString + "%");
		if (nodeId != null && !nodeId.isEmpty())
			stmt.setString(index++, nodeId);
		return index;
	}

	private List<ConsoleMessageDTO> mapConsoleMessages(PreparedStatement stmt) throws SQLException {
		List<ConsoleMessageDTO> messages = new ArrayList<>();
		try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				messages.add(new ConsoleMessageDTO(rs.getLong("id"), rs.getString("message"), rs.getString("nodeid"), rs.getTimestamp("messagetimestamp")));
			}
		}
		return messages;
	}

	@Override
	public List<ConsoleMessageDTO> getConsoleMessagesBetweenDates(LocalDate startDate, LocalDate endDate) {
		// Passes no text, node or paging, so every message in the date range comes back.
		return searchConsoleMessages(startDate, endDate, null, null, null, null);
	}

	@Override
	public List<ConsoleMessageDTO> searchConsoleMessages(LocalDate startDate, LocalDate endDate, String subString, String messagePosition, Integer page, Integer size) {
		checkAndUpdateDatabase();
		// Paging applies only when both page and size are given. page is bound as the OFFSET
		// value, the number of rows to skip, and size as the row count.
		boolean paged = page != null && size != null;
		// messagePosition fills the node argument of consoleMessageCondition, so it filters on
		// nodeid. Ordering by time and then id keeps pages stable when timestamps are equal.
		String query = "SELECT * FROM " + getConsoleLogMessagesTable() + consoleMessageCondition(subString, messagePosition) + " ORDER BY messagetimestamp, id"
				+ (paged ? getPaginationFilter() : "");
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(query)) {
			int index = bindConsoleMessageCondition(stmt, startDate, endDate, subString, messagePosition);
			if (paged) {
				stmt.setInt(index++, page);
				stmt.setInt(index, size);
			}
			return mapConsoleMessages(stmt);
		} catch (SQLException e) {
			System.err.println("Could not select console messages " + e.getMessage());
		}
		return new ArrayList<>();
	}

	@Override
	public Long countConsoleMessages(LocalDate startDate, LocalDate endDate, String messagePosition, String levelPosition) {
		checkAndUpdateDatabase();
		// Here messagePosition is the text searched for and levelPosition is the node, in the
		// order consoleMessageCondition takes them.
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT count(*) FROM " + getConsoleLogMessagesTable() + consoleMessageCondition(messagePosition, levelPosition))) {
			bindConsoleMessageCondition(stmt, startDate, endDate, messagePosition, levelPosition);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next())
					return rs.getLong(1);
			}
		} catch (SQLException e) {
			System.err.println("Could not count console messages " + e.getMessage());
		}
		return 0L;
	}

	// ---- eBPPlex nodes

	@Override
	public synchronized void createEbpNode(String id, String name, Date timeStamp, String address) {
		// Inserts a node row: name goes to ebpversion, address to status and timeStamp to
		// lastheartbeat, and lastupdated is set to now. Where nodeid is the primary key, as in
		// putDAOTableScripts, a duplicate id fails and is logged.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getEBPNodeTable() + "(nodeid,ebpversion,lastheartbeat,status,lastupdated) VALUES(?,?,?,?,?)")) {
			pstmt.setString(1, id);
			pstmt.setString(2, name);
			pstmt.setTimestamp(3, getTimeStamp(timeStamp));
			pstmt.setString(4, address);
			pstmt.setTimestamp(5, getTimeStamp(new Date()));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not create node " + id + " " + e.getMessage()});
		}
	}

	@Override
	public boolean doesNodeExist(String nodeId) {
		// A node exists when the single-row lookup finds it.
		return getNodeByNodeId(nodeId) != null;
	}

	/**
	 * Runs the node query with the given condition. A non-null nodeId is bound to the first
	 * placeholder, so a condition with a placeholder needs a non-null id. Failures are logged and
	 * give an empty list.
	 */
	private List<EBPNodeDTO> selectNodes(String condition, String nodeId) {
		checkAndUpdateDatabase();
		List<EBPNodeDTO> nodes = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getEBPNodeTable() + condition + " ORDER BY nodeid")) {
			if (nodeId != null)
				stmt.setString(1, nodeId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					nodes.add(new EBPNodeDTO(rs.getString("nodeid"), rs.getString("ebpversion"), rs.getTimestamp("lastheartbeat"),
							rs.getString("status"), rs.getTimestamp("lastupdated")));
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select nodes " + e.getMessage()});
		}
		return nodes;
	}

	@Override
	public EBPNodeDTO getNodeByNodeId(String nodeId) {
		// A null id is bound as an empty string, so the placeholder is always set.
		List<EBPNodeDTO> nodes = selectNodes(" WHERE nodeid = ?", Objects.toString(nodeId, ""));
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	@Override
	public List<EBPNodeDTO> getNodes() {
		return selectNodes("", null);
	}

	@Override
	public synchronized void updateEbpNode(String id, String name, String address, Date timeStamp) {
		// The parameter order differs from createEbpNode: address comes before timeStamp, and the
		// two still go to status and lastheartbeat.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getEBPNodeTable() + " SET ebpversion = ?, status = ?, lastheartbeat = ?, lastupdated = ? WHERE nodeid = ?")) {
			pstmt.setString(1, name);
			pstmt.setString(2, address);
			pstmt.setTimestamp(3, getTimeStamp(timeStamp));
			pstmt.setTimestamp(4, getTimeStamp(new Date()));
			pstmt.setString(5, id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not update node " + id + " " + e.getMessage()});
		}
	}

	@Override
	public synchronized void changeEbpNodeId(String oldId, String newId) {
		// Renames the node row only; job inputs, classes, initiators and locks that hold the old
		// id are not changed here.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getEBPNodeTable() + " SET nodeid = ?, lastupdated = ? WHERE nodeid = ?")) {
			pstmt.setString(1, newId);
			pstmt.setTimestamp(2, getTimeStamp(new Date()));
			pstmt.setString(3, oldId);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not change node id " + oldId + " " + e.getMessage()});
		}
	}

	/**
	 * A node that has not checked in for two heartbeats (10 minutes) is marked INACTIVE.
	 */
	@Override
	public synchronized void setNodesToInactive() {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getEBPNodeTable() + " SET status = ?, lastupdated = ? WHERE lastheartbeat < ? AND status <> ?")) {
			pstmt.setString(1, "INACTIVE");
			pstmt.setTimestamp(2, getTimeStamp(new Date()));
			pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis() - 600000L));
			pstmt.setString(4, "INACTIVE");
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not set nodes inactive " + e.getMessage()});
		}
	}

	@Override
	public synchronized void deleteNodeByNodeId(String ebpNodeId) {
		// Deletes the node row only; releaseEBPNodeResources removes its locks.
		deleteWhere(getEBPNodeTable(), "nodeid", ebpNodeId, Types.VARCHAR, "node " + ebpNodeId);
	}

	// ---- eBPPlex actions and configuration actions

	@Override
	public List<EBPPlexActionDTO> getEbpPlexActions() {
		// Loads pending actions ordered by id. The stored action text must be the name of an
		// Action constant, because valueOf throws for any other text and that exception is not
		// caught here. A NULL job id stays null.
		checkAndUpdateDatabase();
		List<EBPPlexActionDTO> actions = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getEBPPlexActionTable() + " ORDER BY id");
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				Long jobId = rs.getLong("jobid");
				if (rs.wasNull())
					jobId = null;
				String action = rs.getString("action");
				actions.add(new EBPPlexActionDTO(rs.getLong("id"), action == null ? null : EBPPlexActionDTO.Action.valueOf(action),
						jobId, rs.getString("nodeid"), rs.getString("newnodeid")));
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select eBPPlex actions " + e.getMessage()});
		}
		return actions;
	}

	@Override
	public synchronized void insertEbpPlexAction(EBPPlexActionDTO dto) {
		// Inserts one action and writes the generated key into dto.id. After a failure, dto.id is
		// left as it was.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getEBPPlexActionTable() + "(action,jobid,nodeid,newnodeid,created) VALUES(?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			// A null action is stored as NULL; otherwise its constant name is stored, which
			// getEbpPlexActions turns back with valueOf.
			pstmt.setString(1, dto.action == null ? null : dto.action.name());
			pstmt.setObject(2, dto.jobId, Types.BIGINT);
			pstmt.setString(3, dto.nodeId);
			pstmt.setString(4, dto.newNodeId);
			pstmt.setTimestamp(5, getTimeStamp(new Date()));
			pstmt.executeUpdate();
			dto.id = generatedKey(pstmt);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not insert eBPPlex action " + e.getMessage()});
		}
	}

	/**
	 * Whether an action of this kind is already waiting for the node.
	 */
	@Override
	public boolean doesEBPPlexActionExist(String plexAction, String ddsn) {
		// Counts rows with the given action whose nodeid equals the second argument; the ddsn
		// parameter is compared with the nodeid column.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT count(*) FROM " + getEBPPlexActionTable() + " WHERE action = ? AND nodeid = ?")) {
			stmt.setString(1, plexAction);
			stmt.setString(2, ddsn);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() && rs.getLong(1) > 0;
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select eBPPlex actions " + e.getMessage()});
		}
		return false;
	}

	/** Deletes the rows whose column holds the value; a failure is logged as "Could not delete " + what. */
	private void deleteWhere(String table, String column, Object value, int sqlType, String what) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + table + " WHERE " + column + " = ?")) {
			pstmt.setObject(1, value, sqlType);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not delete " + what + " " + e.getMessage()});
		}
	}

	/**
	 * Deletes by generated id through deleteWhere, passing the value as BIGINT.
	 */
	private void deleteById(String table, long id) {
		deleteWhere(table, "id", id, Types.BIGINT, "entry " + id + " of " + table);
	}

	@Override
	public synchronized void deleteEBPPlexAction(long id) {
		deleteById(getEBPPlexActionTable(), id);
	}

	@Override
	public synchronized void insertEBPPlexConfigAction(EBPPlexConfigActionDTO ebpPlexConfigActionDTO) {
		// Inserts one configuration action and stores the generated key in its id field, as
		// insertEbpPlexAction does.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getEBPPlexConfigActionTable() + "(action,actionid,nodeid,created) VALUES(?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			pstmt.setString(1, ebpPlexConfigActionDTO.action == null ? null : ebpPlexConfigActionDTO.action.name());
			pstmt.setString(2, ebpPlexConfigActionDTO.actionID);
			pstmt.setString(3, ebpPlexConfigActionDTO.nodeId);
			pstmt.setTimestamp(4, getTimeStamp(new Date()));
			pstmt.executeUpdate();
			ebpPlexConfigActionDTO.id = generatedKey(pstmt);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not insert eBPPlex configuration action " + e.getMessage()});
		}
	}

	@Override
	public synchronized void deleteEBPPlexConfigAction(long id) {
		deleteById(getEBPPlexConfigActionTable(), id);
	}

	@Override
	public List<EBPPlexConfigActionDTO> getAllEBPPlexConfigActions() {
		// Loads configuration actions ordered by id. As with the other actions, the stored action
		// text must name an enum constant.
		checkAndUpdateDatabase();
		List<EBPPlexConfigActionDTO> actions = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getEBPPlexConfigActionTable() + " ORDER BY id");
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				String action = rs.getString("action");
				actions.add(new EBPPlexConfigActionDTO(rs.getLong("id"), action == null ? null : EBPPlexConfigActionDTO.Action.valueOf(action),
						rs.getString("actionid"), rs.getString("nodeid")));
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select eBPPlex configuration actions " + e.getMessage()});
		}
		return actions;
	}

	// ---- data locks

	@Override
	public synchronized void insertResourceLock(ResourceLockDTO ddDetail) {
		// Adds one lock row. Failures are logged, so the caller is not told when a lock was not
		// stored.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getEBPDataLockingTable() + "(ddsn,jobid,nodeid,intent,usecount,term) VALUES(?,?,?,?,?,?)")) {
			pstmt.setString(1, ddDetail.resourceDSN);
			pstmt.setInt(2, ddDetail.resourceJobID);
			pstmt.setString(3, ddDetail.nodeID);
			pstmt.setString(4, ddDetail.resourceIntent);
			pstmt.setInt(5, ddDetail.resourceUseCount);
			pstmt.setString(6, ddDetail.resourceTerm);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not insert data lock " + ddDetail.resourceDSN + " " + e.getMessage()});
		}
	}

	/**
	 * Binds the values to the condition's placeholders in order, so their count must match. Rows
	 * come back ordered by id.
	 */
	private List<ResourceLockDTO> selectResources(String condition, Object... values) {
		checkAndUpdateDatabase();
		List<ResourceLockDTO> resources = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getEBPDataLockingTable() + condition + " ORDER BY id")) {
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					resources.add(new ResourceLockDTO(rs.getString("ddsn"), rs.getInt("jobid"), rs.getString("nodeid"), rs.getString("intent"),
							rs.getInt("usecount"), rs.getString("term")));
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select data locks " + e.getMessage()});
		}
		return resources;
	}

	@Override
	public List<ResourceLockDTO> getAllResourcesByJob(int jobId) {
		return selectResources(" WHERE jobid = ?", jobId);
	}

	@Override
	public List<ResourceLockDTO> getAllResources() {
		return selectResources("");
	}

	@Override
	public ResourceLockDTO getResourceByDDSN(String ddsn) {
		// When several locks exist on the data set, the one with the lowest id is returned.
		List<ResourceLockDTO> resources = selectResources(" WHERE ddsn = ?", ddsn);
		return resources.isEmpty() ? null : resources.get(0);
	}

	/**
	 * Deletes the lock rows matched by the condition, with the values bound in order; an empty
	 * condition would remove every lock.
	 */
	private void deleteResources(String condition, Object... values) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + getEBPDataLockingTable() + condition)) {
			for (int i = 0; i < values.length; i++)
				pstmt.setObject(i + 1, values[i]);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not release data locks " + e.getMessage()});
		}
	}

	@Override
	public synchronized void releaseResources(int jobId, String ddsn) {
		deleteResources(" WHERE jobid = ? AND ddsn = ?", jobId, ddsn);
	}

	@Override
	public synchronized void releaseResources(int jobId) {
		deleteResources(" WHERE jobid = ?", jobId);
	}

	@Override
	public synchronized void releaseEBPNodeResources(String nodeId) {
		// Removes every lock held by the node, whatever its job or term.
		deleteResources(" WHERE nodeid = ?", nodeId);
	}

	/**
	 * Releases the step (SHORT) locks on a data set; job (LONG) locks stay until the job's locks
	 * are released.
	 */
	@Override
	public synchronized void releaseResources(String ddsn) {
		deleteResources(" WHERE ddsn = ? AND term = ?", ddsn, "SHORT");
	}

	// ---- DCB catalog

	private static final String DCB_COLUMNS = "DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, CHARSET, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, UPDATE_USER, UPDATE_TS";

	/**
	 * The data set name matches as an upper-case prefix, the other attributes exactly; the update
	 * time is a lower bound, and isTape keeps or leaves out the data sets on tape.
	 */
	private String dcbCondition(CatalogListFilter filter, List<Object> values) {
		// WHERE 1=1 lets every later clause start with AND. For the name sys1. and record length
		// 80, the text becomes WHERE 1=1 AND DSNAME LIKE ? AND LRECL = ?, and values receives
		// SYS1.% and 80. values is filled in placeholder order for the caller to bind.
		StringBuilder sb = new StringBuilder(" WHERE 1=1");
		if (filter.getDsName() != null && !filter.getDsName().trim().isEmpty()) {
			sb.append(" AND DSNAME LIKE ?");
			values.add(filter.getDsName().trim().toUpperCase() + "%");
		}
		String[][] exact = {{"LRECL", filter.getRecordLength()}, {"DSORG", filter.getDsOrg()}, {"ORIENTATION", filter.getOrientation()},
				{"PROTOTYPE", filter.getPrototype()}, {"RECFM", filter.getRecordFormat()}, {"CHARSET", filter.getCharset()},
				{"GDG_LIMIT", filter.getGdgLimit()}, {"UPDATE_USER", filter.getUpdateUser()}, {"KEYLEN", filter.getKeylen()},
				{"KEYOFF", filter.getKeyoff()}, {"ALTKEYLENS", filter.getAltkeylens()}, {"ALTKEYOFFS", filter.getAltkeyoffs()},
				{"ALTKEYGROUPS", filter.getAltkeygroups()}, {"ALTKEYDUPS", filter.getAltkeydups()}};
		for (String[] column : exact) {
			if (column[1] != null && !column[1].isEmpty()) {
				sb.append(" AND ").append(column[0]).append(" = ?");
				values.add(column[1]);
			}
		}
		if (filter.getMinUpdateTime() != null) {
			sb.append(" AND UPDATE_TS >= ?");
			values.add(filter.getMinUpdateTime());
		}
		if (filter.getIsTape() != null) {
			// When isTape is true, only names listed in the tape table are kept; when false, only
			// the others; when null, no clause is added. The subselect binds nothing.
			sb.append(filter.getIsTape() ? " AND" : " AND NOT").append(" DSNAME IN (SELECT datasetname FROM ").append(getTapeDatasetsTable()).append(")");
		}
		return sb.toString();
	}

	@Override
	public List<DCBDBPersistenceDTO> loadAllDCB(CatalogListFilter dcbFilter) {
		checkAndUpdateDatabase();
		List<DCBDBPersistenceDTO> dcbs = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		String query = "SELECT " + DCB_COLUMNS + " FROM \"" + getDCBDBTable() + "\"" + dcbCondition(dcbFilter, values) + " ORDER BY DSNAME" + getPaginationFilter();
		// The paging values go after the filter values because the paging clause ends the query:
		// pageSize 25 with pageIndex 2 skips 50 rows and returns 25.
		values.add(dcbFilter.getPageSize() * dcbFilter.getPageIndex());
		values.add(dcbFilter.getPageSize());
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement(query)) {
			for (int i = 0; i < values.size(); i++)
				stmt.setObject(i + 1, values.get(i));
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					DCBDBPersistenceDTO dto = new DCBDBPersistenceDTO();
					dto.setDsName(rs.getString("DSNAME"));
					dto.setRecordLength(rs.getString("LRECL"));
					dto.setDsOrg(rs.getString("DSORG"));
					dto.setOrientation(rs.getString("ORIENTATION"));
					dto.setPrototype(rs.getString("PROTOTYPE"));
					dto.setRecordFormat(rs.getString("RECFM"));
					dto.setCharset(rs.getString("CHARSET"));
					dto.setGdgLimit(rs.getString("GDG_LIMIT"));
					dto.setKeylen(rs.getString("KEYLEN"));
					dto.setKeyoff(rs.getString("KEYOFF"));
					dto.setAltkeyoffs(rs.getString("ALTKEYOFFS"));
					dto.setAltkeylens(rs.getString("ALTKEYLENS"));
					dto.setAltkeydups(rs.getString("ALTKEYDUPS"));
					dto.setAltkeygroups(rs.getString("ALTKEYGROUPS"));
					dto.setUpdateUser(rs.getString("UPDATE_USER"));
					Timestamp updated = rs.getTimestamp("UPDATE_TS");
					dto.setUpdateTime(updated == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updated));
					dcbs.add(dto);
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
		}
		return dcbs;
	}

	@Override
	public int getAllDCBUnpaginatedCount(CatalogListFilter filter) {
		// Counts rows with the same condition as loadAllDCB but without paging values.
		checkAndUpdateDatabase();
		List<Object> values = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT count(*) FROM \"" + getDCBDBTable() + "\"" + dcbCondition(filter, values))) {
			for (int i = 0; i < values.size(); i++)
				stmt.setObject(i + 1, values.get(i));
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
		}
		return 0;
	}

	/**
	 * With overwrite, an entry already under the new name is replaced; without it, the rename of
	 * a name in use fails and is logged.
	 */
	@Override
	public synchronized void renameDCB(String dcbEntryName, String updatedDCBName, Boolean overwrite) {
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection()) {
			// The delete and the update share one connection. When old and new names are equal and
			// overwrite is set, the delete removes the entry itself and the update then finds no
			// row.
			if (Boolean.TRUE.equals(overwrite)) {
				try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM \"" + getDCBDBTable() + "\" WHERE DSNAME = ?")) {
					pstmt.setString(1, updatedDCBName);
					pstmt.executeUpdate();
				}
			}
			try (PreparedStatement pstmt = conn.prepareStatement("UPDATE \"" + getDCBDBTable() + "\" SET DSNAME = ?, UPDATE_TS = ? WHERE DSNAME = ?")) {
				pstmt.setString(1, updatedDCBName);
				pstmt.setTimestamp(2, getTimeStamp(new Date()));
				pstmt.setString(3, dcbEntryName);
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not rename the DCBDB entry " + dcbEntryName + " " + e.getMessage()});
		}
	}

	/**
	 * Deletes the entry; for a GDG base with deleteAllGenerations, also its generations (the
	 * names under "name.").
	 */
	@Override
	public synchronized void deleteDCB(String name, Boolean deleteAllGenerations) {
		checkAndUpdateDatabase();
		boolean generations = Boolean.TRUE.equals(deleteAllGenerations);
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("DELETE FROM \"" + getDCBDBTable() + "\" WHERE DSNAME = ?" + (generations ? " OR DSNAME LIKE ?" : ""))) {
			pstmt.setString(1, name);
			if (generations)
				pstmt.setString(2, name + ".%");
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not delete the DCBDB entry " + name + " " + e.getMessage()});
		}
	}

	// ---- job properties

	private List<JobPropertyDTO> selectJobProperties(String condition, Long jobInputId) {
		checkAndUpdateDatabase();
		List<JobPropertyDTO> properties = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobPropertiesTable() + condition + " ORDER BY id")) {
			if (jobInputId != null)
				stmt.setLong(1, jobInputId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					JobPropertyDTO dto = new JobPropertyDTO(rs.getLong("refjobinputid"), rs.getString("name"), rs.getString("value"));
					dto.generatedID = rs.getLong("id");
					properties.add(dto);
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select job properties " + e.getMessage()});
		}
		return properties;
	}

	@Override
	public List<JobPropertyDTO> getJobPropertiesByJobInputId(long jobInputId) {
		return selectJobProperties(" WHERE refjobinputid = ?", jobInputId);
	}

	@Override
	public Map<Long, List<JobPropertyDTO>> getAllJobProperties() {
		// Groups every property into a HashMap by its job input id; groupingBy keeps the id order
		// within each list.
		return selectJobProperties("", null).stream().collect(Collectors.groupingBy(JobPropertyDTO::getJobInputGeneratedID, HashMap::new, Collectors.toList()));
	}

	@Override
	public synchronized void insertJobProperties(List<JobPropertyDTO> insertJobPropertiesList) {
		// Null or empty input returns at once. Otherwise the properties are batch-inserted and no
		// keys are read back.
		if (insertJobPropertiesList == null || insertJobPropertiesList.isEmpty())
			return;
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getJobPropertiesTable() + "(refjobinputid,name,value) VALUES(?,?,?)")) {
			for (JobPropertyDTO property : insertJobPropertiesList) {
				pstmt.setLong(1, property.jobInputGeneratedID);
				pstmt.setString(2, property.name);
				pstmt.setString(3, property.value);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not insert job properties " + e.getMessage()});
		}
	}

	// ---- GDG properties

	private void bindGDGProps(PreparedStatement pstmt, GDGPropsDTO gdg) throws SQLException {
		// filename is bound last, at position 7, so one binding serves both the insert, whose
		// column list ends with filename, and the update, whose WHERE clause uses it. Null flags
		// are stored as false and a null limit as SQL NULL.
		pstmt.setObject(1, gdg.gdgLimit, Types.INTEGER);
		setBoolean(pstmt, 2, Boolean.TRUE.equals(gdg.emptyFlag));
		setBoolean(pstmt, 3, Boolean.TRUE.equals(gdg.scratchFlag));
		pstmt.setTimestamp(4, getTimeStamp(gdg.createdDate));
		pstmt.setTimestamp(5, getTimeStamp(gdg.lastModified));
		pstmt.setTimestamp(6, getTimeStamp(gdg.expirationDate));
		pstmt.setString(7, gdg.filename);
	}

	@Override
	public synchronized long insertGDGProps(GDGPropsDTO gdgPropsDTO) throws SQLException {
		// Returns the generated id, or 0 when none comes back. The name is stored as given, while
		// getGDGProps and deleteGDGProps upper-case the name they look for.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getGDGPropsTable()
						+ "(gdglimit,emptyflag,scratchflag,createddate,lastmodified,expirationdate,filename) VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
			bindGDGProps(pstmt, gdgPropsDTO);
			pstmt.executeUpdate();
			return generatedKey(pstmt);
		}
	}

	@Override
	public synchronized void updateGDGProps(GDGPropsDTO gdgPropsDTO) throws SQLException {
		// Rewrites the entry matched by filename; the changed-row count is not checked, so an
		// unknown name changes nothing.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " + getGDGPropsTable()
						+ " SET gdglimit = ?, emptyflag = ?, scratchflag = ?, createddate = ?, lastmodified = ?, expirationdate = ? WHERE filename = ?")) {
			bindGDGProps(pstmt, gdgPropsDTO);
			pstmt.executeUpdate();
		}
	}

	/**
	 * A NULL gdglimit is read as 0 by getInt, and failures propagate to the caller.
	 */
	private List<GDGPropsDTO> selectGDGProps(String condition, String name) throws SQLException {
		checkAndUpdateDatabase();
		List<GDGPropsDTO> props = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getGDGPropsTable() + condition + " ORDER BY filename")) {
			if (name != null)
				stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					GDGPropsDTO dto = new GDGPropsDTO(rs.getString("filename"), rs.getInt("gdglimit"), getBoolean(rs, "emptyflag"), getBoolean(rs, "scratchflag"));
					dto.createdDate = rs.getTimestamp("createddate");
					dto.lastModified = rs.getTimestamp("lastmodified");
					dto.expirationDate = rs.getTimestamp("expirationdate");
					props.add(dto);
				}
			}
		}
		return props;
	}

	@Override
	public GDGPropsDTO getGDGProps(String name) {
		try {
			// The name is upper-cased and a null name becomes empty, so an entry stored under a
			// mixed-case name is not found.
			List<GDGPropsDTO> props = selectGDGProps(" WHERE filename = ?", Objects.toString(name, "").toUpperCase());
			return props.isEmpty() ? null : props.get(0);
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select GDG properties of " + name + " " + e.getMessage()});
		}
		return null;
	}

	@Override
	public List<GDGPropsDTO> getAllGDGProps() throws SQLException {
		return selectGDGProps("", null);
	}

	@Override
	public synchronized void deleteGDGProps(String name) {
		deleteWhere(getGDGPropsTable(), "filename", Objects.toString(name, "").toUpperCase(), Types.VARCHAR, "GDG properties of " + name);
	}

	// ---- tape data sets

	private List<TapeDatasetDTO> selectDatasets(String condition, String name) {
		// Maps tape rows. A NULL retention day count stays null, the expiration becomes a
		// java.sql.Date, and the retention type text must name a RetentionType constant.
		checkAndUpdateDatabase();
		List<TapeDatasetDTO> datasets = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getTapeDatasetsTable() + condition + " ORDER BY datasetname")) {
			if (name != null)
				stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String retentionType = rs.getString("retentiontype");
					Integer retentionDays = rs.getInt("retentiondays");
					if (rs.wasNull())
						retentionDays = null;
					Timestamp expiration = rs.getTimestamp("expirationdate");
					datasets.add(new TapeDatasetDTO(rs.getString("datasetname"), retentionType == null ? null : RetentionType.valueOf(retentionType),
							retentionDays, expiration == null ? null : new java.sql.Date(expiration.getTime())));
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select tape data sets " + e.getMessage()});
		}
		return datasets;
	}

	@Override
	public List<TapeDatasetDTO> getAllDatasets() {
		return selectDatasets("", null);
	}

	@Override
	public TapeDatasetDTO getDatasetByName(String dsname) {
		// A null name is bound as empty, and the first row ordered by name is returned.
		List<TapeDatasetDTO> datasets = selectDatasets(" WHERE datasetname = ?", Objects.toString(dsname, ""));
		return datasets.isEmpty() ? null : datasets.get(0);
	}

	@Override
	public synchronized void insertDataset(TapeDatasetDTO dataset) {
		// The retention type is stored by its constant name and a null day count as SQL NULL;
		// failures are logged.
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getTapeDatasetsTable() + "(datasetname,retentiontype,retentiondays,expirationdate) VALUES(?,?,?,?)")) {
			pstmt.setString(1, dataset.getDatasetName());
			pstmt.setString(2, dataset.getRetentionType() == null ? null : dataset.getRetentionType().name());
			pstmt.setObject(3, dataset.getRetentionDays(), Types.INTEGER);
			pstmt.setTimestamp(4, getTimeStamp(dataset.getExpirationDate()));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not insert tape data set " + dataset.getDatasetName() + " " + e.getMessage()});
		}
	}

	@Override
	public synchronized void deleteDataset(String name) {
		// Deletes the tape entry by exact name; the DCB entry of the same name is not touched.
		deleteWhere(getTapeDatasetsTable(), "datasetname", name, Types.VARCHAR, "tape data set " + name);
	}

	// ---- job DD history

	@Override
	public List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId(Integer jobId) {
		// Loads one job's DD entries ordered by id. A null jobId binds SQL NULL, which = never
		// matches, so it yields an empty list. The stored catalog type, disposition and file type
		// texts must name their enum constants.
		checkAndUpdateDatabase();
		List<JobDDHistoryDTO> entries = new ArrayList<>();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + getJobDDHistoryTable() + " WHERE jobid = ? ORDER BY id")) {
			stmt.setObject(1, jobId, Types.INTEGER);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String catalogType = rs.getString("catalogtype");
					String disposition = rs.getString("disposition");
					String fileType = rs.getString("filetype");
					JobDDHistoryDTO dto = new JobDDHistoryDTO(rs.getInt("jobid"), rs.getString("stepname"), rs.getString("ddname"), rs.getString("dddsn"),
							rs.getString("filepath"), catalogType == null ? null : JobDDHistoryDTO.CatalogType.valueOf(catalogType),
							disposition == null ? null : JobDDHistoryDTO.Disposition.valueOf(disposition),
							fileType == null ? null : JobDDHistoryDTO.FileType.valueOf(fileType));
					dto.setGeneratedID(rs.getLong("id"));
					entries.add(dto);
				}
			}
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not select job DD history " + e.getMessage()});
		}
		return entries;
	}

	@Override
	public synchronized void storeJobDDHistoryEntries(List<JobDDHistoryDTO> jobDDHistoryDTO) {
		// Null or empty input returns at once. Enums are stored by constant name and null ones as
		// NULL.
		if (jobDDHistoryDTO == null || jobDDHistoryDTO.isEmpty())
			return;
		checkAndUpdateDatabase();
		try (Connection conn = JobPersistenceDB.getConnection();
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + getJobDDHistoryTable()
						+ "(jobid,stepname,ddname,dddsn,filepath,catalogtype,disposition,filetype) VALUES(?,?,?,?,?,?,?,?)")) {
			for (JobDDHistoryDTO dd : jobDDHistoryDTO) {
				pstmt.setObject(1, dd.jobId, Types.INTEGER);
				pstmt.setString(2, dd.stepName);
				pstmt.setString(3, dd.ddName);
				pstmt.setString(4, dd.ddDSN);
				pstmt.setString(5, dd.filePath);
				pstmt.setString(6, dd.catalogType == null ? null : dd.catalogType.name());
				pstmt.setString(7, dd.disposition == null ? null : dd.disposition.name());
				pstmt.setString(8, dd.fileType == null ? null : dd.fileType.name());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (SQLException e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not store job DD history " + e.getMessage()});
		}
	}

	@Override
	public synchronized void deleteJobDDHistory(Integer jobId) {
		// Deletes every DD entry of the job; a null jobId matches no row.
		deleteWhere(getJobDDHistoryTable(), "jobid", jobId, Types.INTEGER, "job DD history");
	}
}
