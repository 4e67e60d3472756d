/*
 * Moves job state between the in-memory EBP structures and the database. Store methods turn DTOs
 * into inserts or updates. An update is chosen when the DTO already carries a nonzero id. Restore
 * methods read rows back, rebuild Initiator, JobClass, JobInput and JobOutput objects and place
 * them into EBP's static maps. Each restored id is also passed to EBP.reuseUniqueId. Every method
 * gets a fresh backend from JobPersistenceDB.getInstance, so the database follows the driver
 * property at call time. Only the five storeJob* methods are synchronized.
 */
package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.Initiator;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JobPersistenceServiceImpl implements JobPersistenceService {
	@Override
	public synchronized long storeJobInput(JobInputDTO ji) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// Zero marks a DTO that has no row yet. The insert returns the new id. Once that id is set
		// on the DTO, a later call takes the update branch.
		if(ji.persistID == 0) {
		    return dbPersistence.insertJobInput(ji);
		} else {
			dbPersistence.updateJobInput(ji);
			return ji.persistID;
		}
	}
	
	@Override
	public synchronized long storeJobOutput(JobOutputDTO jo) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// Same insert-or-update rule as storeJobInput, keyed on generatedID instead of persistID.
		if (jo.generatedID == 0) {
			return dbPersistence.insertJobOutput(jo);
		} else {
			dbPersistence.updateJobOutput(jo);
			return jo.generatedID;
		}
	}

	@Override
	public synchronized void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// All step assigns are inserted first. Then each step assign's own queueCardDTOs list is
		// inserted, with one insertQueueCards call per step assign.
		dbPersistence.insertStepAssigns(stepAssigns);
		for(StepAssignDTO dto: stepAssigns) {
			dbPersistence.insertQueueCards(dto.queueCardDTOs);
		}
	}

	@Override
	public synchronized long  storeJobClass(JobClassPersistenceDTO jc) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// There is no update branch: every call goes to insertJobClass, whatever ids the DTO
		// holds.
		return dbPersistence.insertJobClass(jc);
	}

	@Override
	public synchronized long storeJobInitiator(JobInitiatorDTO jinit) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// Zero generatedID means insert; otherwise the existing row is updated and the same id
		// returned.
		if (jinit.generatedID == 0) {
		    return dbPersistence.insertJobInitiator(jinit);
		} else {
			dbPersistence.updateJobInitiator(jinit);
			return jinit.generatedID;
		}
	}

	@Override
	public void removeJobInput(long jobId) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobInput(jobId);
	}
	
	@Override
	public void removeJobOutput(long jobId) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobOutput(jobId);
	}
	
	@Override
	public void restoreJobInitiators() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		List<JobInitiatorDTO> inits = dbPersistence.restoreInitiators();
		for(JobInitiatorDTO dto : inits) {
			Initiator initObj = new Initiator(dto);
			EBP.reuseUniqueId(initObj.getInitiatorId());
			// Initiators are keyed by their restored id in runningInitiators.
			EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
		}
	}

	@Override
	public void restoreJobClasses() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobClassPersistenceDTO> classes = dbPersistence.restoreClasses();
		for(JobClassPersistenceDTO dto: classes) {
			JobClass jClass = new JobClass(dto);
			// Classes are keyed by class name, not by their database id.
			EBP.definedJobClasses.put(jClass.getClassName(), jClass);
		}
	}

	@Override
	public void restoreJobInputs() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobInputDTO> jInput = dbPersistence.restoreJobInputs();
		for(JobInputDTO dto: jInput) {
			// The config flag is read again for every row. A row is queued when it is not
			// suspended, or when it is suspended and restart continuation is enabled. For example,
			// a suspended job with the flag off is skipped.
			boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
			JobInput jiObj = new JobInput(dto);
			if (!jiObj.isSuspended() || continuePendingJobs) {
				File jobDatasetFile = new File(jiObj.getJobDatasetPath());
				// Inputs whose dataset file no longer exists are not queued. Their rows are left
				// in the database.
				if (jobDatasetFile.exists()) {
					EBP.inputQueue.put(jiObj.getJobId(), jiObj);
					EBP.reuseUniqueId(jiObj.getJobId());
				}
			}
		}
	}
	
	@Override
	public void restoreJobOutputs() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobOutputDTO> joDTOList = dbPersistence.restoreJobOutputs();
		
		List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns();
		List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards();

		// Grouping step assigns and queue cards by owning job output id lets each output find its
		// children by one map lookup. Outputs with no children fall back to empty lists through
		// getOrDefault.
		Map<Long, List<StepAssignDTO>> mappedStepAssigns = saDTOList.stream()
			.collect(Collectors.groupingBy(StepAssignDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));

		Map<Long, List<QueueCardDTO>> mappedQueueCards = queueDTOList.stream()
			.collect(Collectors.groupingBy(QueueCardDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));

		for (JobOutputDTO dto : joDTOList) {
			JobOutput joObj = new JobOutput(dto);

			List<StepAssignDTO> stepAssignsForJob = mappedStepAssigns.getOrDefault(dto.generatedID, new ArrayList<>());
			List<QueueCardDTO> stepQueueCardsForJob = mappedQueueCards.getOrDefault(dto.generatedID, new ArrayList<>());
			
			for(StepAssignDTO saDTO: stepAssignsForJob) {

				// Queue cards attach to a step assign by step name, ignoring case, so "STEP1" and
				// "step1" match. A card whose name matches several step assigns of the same job is
				// attached to each of them.
				List<QueueCard> queueCards = stepQueueCardsForJob.stream()
					.filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName))
					.map(QueueCard::new)
					.collect(Collectors.toList());
				
				// Each step assign is built through the JobOutput it belongs to, then given its
				// cards before being added.
				JobOutput.StepAssign stepAssign = joObj.fromDTO(saDTO);
				stepAssign.addQueueCards(queueCards);
				
				joObj.addStepAssign(stepAssign);
			}
			// Any entry already under this job id is dropped before the rebuilt output is stored.
			EBP.outputQueue.remove(joObj.getJobId());
			EBP.outputQueue.put(joObj.getJobId(), joObj);
			EBP.reuseUniqueId(joObj.getJobId());
		}
	}

	@Override
	public void storeDTRSETP(Map<String, String> map) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// An empty map changes nothing, so existing rows stay. A non-empty map replaces the whole
		// stored set. All rows are deleted first, then the new pairs are written, as two separate
		// calls.
		if (!map.isEmpty()) {
			dbPersistence.deleteDTRSETP();
			dbPersistence.storeDTRSETP(map);
		}
	}

	@Override
	public void restoreDTRSETP() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		Map<String, String> dtrsetp = dbPersistence.restoreDTSETP();
		// Every restored key/value pair is handed to EBP.addGlobalSyncParameter.
		for (Map.Entry<String,String> entry : dtrsetp.entrySet()) {
			EBP.addGlobalSyncParameter(entry.getKey(), entry.getValue());
		}

	}

	@Override
	public void removeJobClass(long classId) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobClass(classId);
	}
	
	@Override
	public void removeJobInitiator(long initiatorID) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.deleteJobInit(initiatorID);
	}
	@Override
	public void storeDTRSETP(String key, String value) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// Single-key store, update and find are delegated unchanged. Nothing here checks whether
		// the key already exists.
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

}
