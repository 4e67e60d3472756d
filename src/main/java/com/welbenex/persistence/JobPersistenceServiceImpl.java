package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.EBPVersionConfig;
import com.welbenex.ebp.Initiator;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jersey.repackaged.com.google.common.base.Objects;

/**
 * Job Persistence Service implementation class
 * Acts as a facade layer that abstracts persistence system specific logic from the 
 * general logic of EBP
 */

public class JobPersistenceServiceImpl implements JobPersistenceService {
	
	/**
	 * For INSERT operations returns generated ID that can be used for subsequent
	 * updates
	 */
	
	@Override
	public synchronized long storeJobInput(JobInputDTO ji) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// A persistID of 0 means the input was never stored. The insert returns the new ID, and
		// the caller must keep it so later calls update instead of inserting again.
		if ( ji.persistID == 0 ) {
			return dbPersistence.insertJobInput(ji);
		}		
		
		dbPersistence.updateJobInput(ji);
		return ji.persistID;		
	}

	/**
	 * For INSERT operations returns generated ID that can be used for subsequent
	 * updates
	 * 
	 */
	
	@Override
	public synchronized long storeJobOutput(JobOutputDTO jo) throws SQLException {

		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// The same rule as for inputs: a generatedID of 0 means insert, and anything else means
		// update of that row.
		if ( jo.generatedID == 0 ) {
			return dbPersistence.insertJobOutput(jo);
		}		
		
		dbPersistence.updateJobOutput(jo);
		return jo.generatedID;
	}


	@Override
	public synchronized void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException {

		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// Step assigns are inserted before their queue cards. Each card list is inserted per
		// assign, and an empty list of assigns inserts nothing.
		dbPersistence.insertStepAssigns(stepAssigns);
		for( StepAssignDTO dto : stepAssigns) {
			dbPersistence.insertQueueCards(dto.queueCardDTOs);
		}
    }
	
	/**
	 * For INSERT operations returns generated ID
	 */
	
	@Override
	public synchronized long storeJobClass(JobClassPersistenceDTO jc) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.insertJobClass(jc);
		
	}
	
	@Override
	public synchronized void updateJobClass(JobClassPersistenceDTO jc) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateJobClass(jc);
	
	}	

	@Override
	public synchronized int acquireJobUniqueId() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.acquireJobUniqueId().uniqueId;
	}
	
	@Override
	public synchronized Integer acquireJobUniqueIdFromSequence() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.acquireJobUniqueIdFromSequence();
	}
	
	@Override
	public synchronized long updateJobUniqueId(Integer uniqueId, String state, String usedBy, long currentJobId, Boolean isAvailable) {		
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// The arguments are passed in a different order than this method receives them: usedBy and
		// isAvailable come before state.
		return dbPersistence.updateJobUniqueId(uniqueId, usedBy, isAvailable, state, currentJobId);		
	}
	
	/**
	 * For INSERT operations returns generated ID
	 */
	
	@Override
	public synchronized long storeJobInitiator(JobInitiatorDTO jinit) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		if ( jinit.generatedID == 0 ) {
			return dbPersistence.insertJobInitiator(jinit);
		}
		
		dbPersistence.updateJobInitiator(jinit);
		return jinit.generatedID;
	
	}
	
	/**
	 * For INSERT operations returns generated ID that can 
	 * be used for subsequent updates
	 */
	
	@Override
	public synchronized long storePropertyChangeLog(PropertyChangeLogDTO pc) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		if ( pc.generatedID == 0 ) {
			return dbPersistence.insertPropertyChangeLog(pc);
		}
		
		dbPersistence.updatePropertyChangeLog(pc);
		return pc.generatedID;
	
	}

	@Override
	public void removeJobInput(long jobId) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobInput(jobId);
		
	}

	@Override
	public void removeJobOutput(long jobId) throws SQLException {

		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobOutput(jobId);
	
	}
	
	@Override
	public void restoreJobInitiators() throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobInitiatorDTO> inits = dbPersistence.getAllInitiators();
		
		for ( JobInitiatorDTO dto : inits ) {
		
			// In a plex, each node restores only the initiators whose nodeID equals its own.
			// Objects.equal treats two nulls as equal, so a null stored nodeID matches only a null
			// configured node ID.
			if (EBPConfig.isEBPPlexEnabled()&&!Objects.equal(dto.nodeID, EBPConfig.getNodeID())) {
				continue;
			} else {
					Initiator initObj = new Initiator(dto);
					
					// When in a plex cluster, set the initiator to idle and clear current job id
					//
					if (EBPConfig.isEBPPlexEnabled()) {
						initObj.setInitCurrentJob(null);
						initObj.setIdle();
					}	
					
					// Reserve the unique Id used as the initiator Id
					
					EBP.reuseUniqueId(initObj);
					
					// Restored initiators are only registered here. Unlike the plex default path,
					// no thread is started for them.
					EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
					
			} 
		}
	}

	@Override
	public void restoreJobClasses() throws SQLException {
	
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobClassPersistenceDTO> classes = dbPersistence.getAllClasses();
		
		for ( JobClassPersistenceDTO dto : classes ) {
			
			// The same node filter as for initiators, so a plex node only takes back its own
			// classes.
			if (EBPConfig.isEBPPlexEnabled()&&!Objects.equal(dto.nodeID, EBPConfig.getNodeID())) {
				continue;
			} else {
				JobClass jClass = new JobClass(dto);
				EBP.definedJobClasses.put(jClass.getClassName(), jClass);
			} 			
		}
	}

	private void restoreEBPPlexDefaultClassesByType(final EBP.JobType jobType) {
		
		// The caller decides whether defaults are needed, before either job type is created.
		Map<String, Integer> defaultClasses = EBPConfig.getEBPPlexDefaultClasses(jobType);
		
		for (Map.Entry<String, Integer> entry : defaultClasses.entrySet())
		{
			if (EBP.definedJobClasses.containsKey(entry.getKey()))
				continue;
			
			// Default classes are created with the type of the requested jobType.
			JobClass jClass = new JobClass(entry.getKey(), jobType.name());
			jClass.save();
			
			EBP.definedJobClasses.put(entry.getKey(), jClass);

			// The map value is how many initiators to start for the class, each on its own thread.
			// A value of 0 or less creates the class with no initiators.
			for (int i = 0; i < entry.getValue(); i++) {
				Initiator initObj = new Initiator(jClass.getClassName());			
				
				initObj.save();
				
				EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);

				Thread th = new Thread(initObj);
				EBP.runningThreads.put(initObj.getInitiatorId(), th);
				th.start();
			}
			
		}
	}
	
	/**
	 * Restore classes and initiators when in a EBP plex configuration
	 * 
	 * @throws SQLException
	 */
	@Override
	public void restoreEBPPlexClassesAndInitiators() throws SQLException {
		
		if (!EBPConfig.isEBPPlexEnabled())
			return;
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			
			// This must run after restoreJobClasses, because an empty class table is what triggers
			// creating the defaults.
			// Defaults are created only when no classes were restored.
			if (EBP.definedJobClasses == null || EBP.definedJobClasses.isEmpty()) {
				restoreEBPPlexDefaultClassesByType(EBP.JobType.JCL);
				restoreEBPPlexDefaultClassesByType(EBP.JobType.JCS);
			}
					
			// If the node exists, no need to create, we can exit
			// since we have created the initiators and classes by now
			//
			if (dbPersistence.doesNodeExist(EBPConfig.getNodeID())) {
				return;
			}
			
			String status = "INACTIVE";
			// The node row is written once. Its status is ACTIVE only if classes were restored or
			// created on this startup.
			if ((EBP.definedJobClasses!=null) && !EBP.definedJobClasses.isEmpty())
				status = "ACTIVE";
			
			// Create the node, marked ACTIVE only when classes are defined
			//
			dbPersistence.createEbpNode(EBPConfig.getNodeID(), 
				EBPVersionConfig.getPropertyString("buildversion"), 
				new Date(), status);
			
		} catch (Exception e) {
			// Any failure, including a SQLException from the database, is logged and swallowed, so
			// startup goes on without plex defaults or a node row.
			EBP.log(true, "HCI001E",
						new Object[]{"An error " + e.getMessage() + " occured when trying to parse config for EBP plex initiators"});
		} 
	}
	
	
	/**
	 * Set the node IDs to those they are now owned by...
	 * 
	 * @throws SQLException
	 */
	@Override
	public void updateJobInputNodeIds() throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();		
		dbPersistence.updateJobInputNodeIds();
	}
	
	@Override
	public void restoreJobInputs() throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		List<JobInputDTO> jInput = dbPersistence.restoreJobInputs();
		
		boolean checkSpoolFiles = EBPConfig.getCheckSpoolFilesOnRestore();
		boolean abortRunningJobs = EBPConfig.abortRunningJobsOnRestart();
		boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
	
		for ( JobInputDTO dto : jInput ) {
			
			JobInput jiObj = new JobInput(dto);				
			// The unique ID is reserved before the job is filtered, so a suspended job that is
			// skipped still holds its ID. Only the missing-spool-file path hands the ID back.
			EBP.reuseUniqueId(jiObj);
			
			if ( jiObj.isSuspended() && (! continuePendingJobs ) ) {							
				// if pending jobs are not continued after restart
				// don't add job to the input queue, ignore this job's restart				
				continue;
			}
			
			// A running job is marked aborted but still goes back into the input queue, so it
			// stays visible after restart.
			if ( jiObj.isRunning() && abortRunningJobs ) {
				jiObj.setAborted();
			}
			
			// With spool checking on, a job is restored only if its dataset file still exists on
			// disk. Otherwise its unique ID is released so it can be handed out again.
			if ( checkSpoolFiles ) {
				File jobDatasetFile = new File(jiObj.getJobDatasetPath());
				// if spool file for this job doesn't exist exclude job from restart
				if ( jobDatasetFile.exists() ) {						
					EBP.inputQueue.put(jiObj.getJobId(), jiObj);
				} else {
					EBP.releaseUniqueId(jiObj.getJobId());
				}
			} else {
				EBP.inputQueue.put(jiObj.getJobId(), jiObj);
			}					
		}
	}

	@Override
	public void restoreJobOutputs() throws SQLException {

		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobOutputDTO> joDTOList = dbPersistence.restoreJobOutputs();
		List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns();
		List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards();
		List<StepConditionCheckDTO> sccDTOList = dbPersistence.restoreStepConditionChecks();

		// build maps of lists for queue cards and steps for faster lookups
		Map<Long,List<StepAssignDTO>> mappedStepAssigns = saDTOList.stream().collect(Collectors.groupingBy(StepAssignDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));
		Map<Long,List<StepConditionCheckDTO>> mappedStepSCC = sccDTOList.stream().collect(Collectors.groupingBy(StepConditionCheckDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));
		Map<Long, List<QueueCardDTO>> mappedQueueCards = queueDTOList.stream().collect(Collectors.groupingBy(QueueCardDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));

		// use above mapped objects to rebuild JobOutput model objects
		for (JobOutputDTO dto : joDTOList) {
			// Step assigns, queue cards and step condition checks are grouped by the parent
			// output's generated ID, so each job output only sees its own rows. A job output with
			// none of them gets an empty list and is restored without steps.
			JobOutput joObj = new JobOutput(dto);

			// get all step assigns/queue cards for this dto
			List<StepAssignDTO> stepAssignsForJob = mappedStepAssigns.getOrDefault(dto.generatedID, new ArrayList<StepAssignDTO>());
			List<QueueCardDTO> stepQueueCardsForJob = mappedQueueCards.getOrDefault(dto.generatedID, new ArrayList<QueueCardDTO>());
			List<StepConditionCheckDTO> stepSCC = mappedStepSCC.getOrDefault(dto.generatedID, new ArrayList<StepConditionCheckDTO>());

			// Queue cards and step condition checks are matched to a step by step name, ignoring
			// case. Two steps in the same job with names differing only by case would both receive
			// each other's cards.
			for (StepAssignDTO saDTO : stepAssignsForJob) {
				// get all queue cards for this step assign
				List<QueueCard> queueCards = stepQueueCardsForJob.stream()
						.filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName))
						.map(QueueCard::new)
						.collect(Collectors.toList());

				JobOutput.StepAssign stepAssign = joObj.fromDTO(saDTO);
				// Only the first matching condition check is used. A step with no stored condition
				// check keeps whatever default fromDTO gives it.
				Optional<StepConditionCheckDTO> sccDTO = stepSCC.stream().filter(st -> st.stepName.equalsIgnoreCase(stepAssign.getStepName())).findFirst();
				if (sccDTO.isPresent())
				{
					// valueOf throws IllegalArgumentException if the stored text is not a
					// StepConditionCheck constant, and this stops the whole restore.
					stepAssign.setStepConditionCheck(JobOutput.StepConditionCheck.valueOf(sccDTO.get().stepConditionCheck));
				}

				stepAssign.addQueueCards(queueCards);

				// add step assign to job output object
				joObj.addStepAssign(stepAssign);
			}

			// Replace any existing entry for this job
			//
			EBP.outputQueue.remove(joObj.getJobId());
			// The remove before put makes a restored output replace an entry already queued under
			// the same job ID.
			EBP.outputQueue.put(joObj.getJobId(), joObj);
		}
	}

	@Override
	public void storeDTRSETP(Map<String, String> map) {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		// An empty map is ignored, so the stored entries are not cleared. Otherwise the table is
		// deleted before the new entries are written, and the two calls are not in one transaction
		// here.
		if ( !map.isEmpty()) {
			
			// clear existing entries before storing the new ones
			dbPersistence.deleteDTRSETP();
			
			dbPersistence.storeDTRSETP(map);
		}
	}

	@Override
	public void restoreDTRSETP() throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		Map<String,String> dtrsetp = dbPersistence.restoreDTSETP();
		for (Map.Entry<String, String> entry : dtrsetp.entrySet()) {
			EBP.addGlobalSyncParameter(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void removeJobClass(long classId) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobClass(classId);		
	}

	@Override
	public void removeJobInitiator(long initiatorID) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobInit(initiatorID);		
	}

	@Override
	public void storeDTRSETP(String key, String value) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.storeDTRSETP(key, value);
	}

	@Override
	public void updateDTRSETP(String key, String value) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateDTRSETP(key, value);		
	}


	@Override
	public String findDTRSETP(String key) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.findDTRSETP(key);
	}

	/**
	 * Find all Job inputs with complete timestamp less than given timestamp
	 */
	@Override
	public List<JobInputDTO> findJobInputsWithLessThanCompleteTimestamp(long completedTimestamp) throws SQLException {
		
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.findJobInputsForCompletedTimestamp(completedTimestamp);		
	}

	@Override
	public synchronized long storeOperatorMessage(OperatorMessageDTO operatorMessage)throws SQLException
	{
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		// A generatedID of 0 means insert and returns the new ID. Any other value is an update,
		// and that same ID is returned.
		if ( operatorMessage.getGeneratedID() == 0 ) {
			return dbPersistence.insertOperatorMessage(operatorMessage);
		}
		
		dbPersistence.updateOperatorMessage(operatorMessage);
		return operatorMessage.getGeneratedID();	
	}

	@Override
	public synchronized void updateOperatorMessage(OperatorMessageDTO operatorMessage)throws SQLException
	{
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateOperatorMessage(operatorMessage);		
	}

	@Override
	public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId)
	{
		// On a SQLException the error is logged and null is returned, so callers must handle null.
		OperatorMessageDTO operatorMessage = null;
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			operatorMessage = dbPersistence.getOperatorMessage(operatorMessageId);
			
		} catch (SQLException e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Issue loading operator message"});
		}
		return operatorMessage;
	}

	@Override
	public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException
	{
		List<OperatorMessageDTO> operatorMessages = new ArrayList<>();
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			operatorMessages = dbPersistence.getAllOperatorMessages();
			
		} catch (SQLException e) {
			EBP.log(true, "HCI001E",
					new Object[]{"Issue loading operator messages " + e.getMessage()});
			// Unlike getOperatorMessage, the error is logged and then rethrown.
			throw e;
		}
		return operatorMessages;
	}

	@Override
	public List<JobOutput.StepAssign> restoreJobOutputStepAssigns(long jobOutputGeneratedId)
	{
		List<JobOutput.StepAssign> stepAssignList = new ArrayList<>();
		
		// An ID of 0 means the output was never persisted, so there is nothing to load and an
		// empty list is returned.
		if (jobOutputGeneratedId==0)
			return stepAssignList;
		
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns(jobOutputGeneratedId);
			List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards(jobOutputGeneratedId);

			// This JobOutput only exists to call fromDTO. Its constructor values are placeholders
			// and are never stored.
			JobOutput jobOutput = new JobOutput(1, "temp", "a");

			// rebuild step assigns with their queue cards
			for (StepAssignDTO saDTO : saDTOList) {
				// get all queue cards for this step assign
				List<QueueCard> queueCards = queueDTOList.stream()
				.filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName))
				.map(QueueCard::new)
				.collect(Collectors.toList());

				JobOutput.StepAssign stepAssign = jobOutput.fromDTO(saDTO);
				stepAssign.addQueueCards(queueCards);

				stepAssignList.add(stepAssign);
			}

		} catch (SQLException e) {
			// On a database error, the steps built before the failure are still returned, so the
			// list may be partial.
			EBP.log(true, "HCI001E",
					new Object[]{"Issue loading job steps with id " + jobOutputGeneratedId});
		}
		return stepAssignList;
	}	
	
	@Override
	public void storeJobStepSCC(List<StepConditionCheckDTO> dtos) throws SQLException
	{
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.insertStepConditionChecks(dtos);
	}
}
