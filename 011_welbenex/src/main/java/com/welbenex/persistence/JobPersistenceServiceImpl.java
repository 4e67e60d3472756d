/*
 * Connects the scheduler's in-memory job state to the database through the JobPersistenceDB
 * singleton. The store methods pass DTOs down, and several of them choose between insert and
 * update by whether the DTO's id is still zero. The restore methods read rows back, rebuild domain
 * objects and put them into static maps on EBP; restoreJobOutputs also reattaches step assigns and
 * queue cards by the output's generated id. The store and unique-id methods are synchronized on
 * this instance, but the remove, restore and DTRSETP methods are not.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JobPersistenceServiceImpl implements JobPersistenceService {

    @Override
    public synchronized long storeJobInput(JobInputDTO ji) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // A persistID of zero means the row was never inserted, so the generated key is returned.
        // Any other value is taken as an existing row's key, updated in place and returned
        // unchanged.
        if (ji.persistID == 0) {
            return dbPersistence.insertJobInput(ji);
        } else {
            dbPersistence.updateJobInput(ji);
            return ji.persistID;
        }
    }

    @Override
    public synchronized long storeJobOutput(JobOutputDTO jo) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // Same zero-means-new rule as storeJobInput, keyed on generatedID.
        if (jo.generatedID == 0) {
            return dbPersistence.insertJobOutput(jo);
        } else {
            dbPersistence.updateJobOutput(jo);
            return jo.generatedID;
        }
    }

    @Override
    public synchronized void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // All step assign rows go in first, then one queue card batch per assign, in list order.
        dbPersistence.insertStepAssigns(stepAssigns);
        for (StepAssignDTO dto : stepAssigns) {
            dbPersistence.insertQueueCards(dto.queueCardDTOs);
        }
    }

    @Override
    public synchronized long storeJobClass(JobClassPersistenceDTO jc) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.insertJobClass(jc);
    }

    @Override
    public synchronized int acquireJobUniqueId() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.acquireJobUniqueId().uniqueId;
    }

    @Override
    public synchronized long updateJobUniqueId(Integer uniqueId, String state, String usedBy, long currentJobId, Boolean isAvailable) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // The arguments are reordered for the database call: usedBy and isAvailable move ahead of
        // state and currentJobId.
        return dbPersistence.updateJobUniqueId(uniqueId, usedBy, isAvailable, state, currentJobId);
    }

    @Override
    public synchronized long storeJobInitiator(JobInitiatorDTO jinit) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // Same zero-means-new rule as the other store methods, keyed on generatedID.
        if (jinit.generatedID == 0) {
            return dbPersistence.insertJobInitiator(jinit);
        } else {
            dbPersistence.updateJobInitiator(jinit);
            return jinit.generatedID;
        }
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
        List<JobInitiatorDTO> inits = dbPersistence.restoreInitiators();
        for (JobInitiatorDTO dto : inits) {
            Initiator initObj = new Initiator(dto);
            // The initiator's unique id is handed to reuseUniqueId before the initiator is
            // registered in runningInitiators under its initiator id.
            EBP.reuseUniqueId(initObj);
            EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
        }
    }

    @Override
    public void restoreJobClasses() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        List<JobClassPersistenceDTO> classes = dbPersistence.restoreClasses();
        for (JobClassPersistenceDTO dto : classes) {
            JobClass jClass = new JobClass(dto);
            EBP.definedJobClasses.put(jClass.getClassName(), jClass);
        }
    }

    @Override
    public void restoreJobInputs() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        List<JobInputDTO> jInput = dbPersistence.restoreJobInputs();
        for (JobInputDTO dto : jInput) {
            // Read once per row; when false, suspended jobs are left out of the input queue.
            boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
            JobInput jiObj = new JobInput(dto);
            if (jiObj.isSuspended() && !continuePendingJobs) {
                continue;
            }
            // A job whose dataset file no longer exists is skipped: it is not queued and its
            // unique id is not passed to reuseUniqueId. Its database row is left as it is.
            File jobDatasetFile = new File(jiObj.getJobDatasetPath());
            if (jobDatasetFile.exists()) {
                EBP.inputQueue.put(jiObj.getJobId(), jiObj);
                EBP.reuseUniqueId(jiObj);
            }
        }
    }

    @Override
    public void restoreJobOutputs() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        List<JobOutputDTO> joDTOList = dbPersistence.restoreJobOutputs();
        List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns();
        List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards();
        // Groups child rows by parent output id. For example, step assigns with output ids 5, 5
        // and 7 become {5=[a, b], 7=[c]}, so each output below takes its own list in one lookup
        // instead of scanning all rows.
        Map<Long, List<StepAssignDTO>> mappedStepAssigns = saDTOList.stream().collect(Collectors.groupingBy(StepAssignDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));
        Map<Long, List<QueueCardDTO>> mappedQueueCards = queueDTOList.stream().collect(Collectors.groupingBy(QueueCardDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));

        for (JobOutputDTO dto : joDTOList) {
            JobOutput joObj = new JobOutput(dto);
            // An output with no step assigns or no queue cards gets an empty list, so its loop
            // simply does nothing.
            List<StepAssignDTO> stepAssignsForJob = mappedStepAssigns.getOrDefault(dto.generatedID, new ArrayList<>());
            List<QueueCardDTO> stepQueueCardsForJob = mappedQueueCards.getOrDefault(dto.generatedID, new ArrayList<>());
            for (StepAssignDTO saDTO : stepAssignsForJob) {
                // Queue cards are tied to an output, not to a step, so each is matched to a step
                // by case-insensitive stepName. A card whose name matches no step is dropped. A
                // card matching two steps of the same name is built into both.
                List<QueueCard> queueCards = stepQueueCardsForJob.stream().filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName)).map(QueueCard::new).collect(Collectors.toList());
                JobOutput.StepAssign stepAssign = joObj.fromDTO(saDTO);
                stepAssign.addQueueCards(queueCards);
                joObj.addStepAssign(stepAssign);
            }
            // Any entry already held under this job id is removed before the restored object is
            // put in its place.
            EBP.outputQueue.remove(joObj.getJobId());
            EBP.outputQueue.put(joObj.getJobId(), joObj);
        }
    }

    @Override
    public void storeDTRSETP(Map<String,String> map) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();

        // An empty map leaves the stored table as it is. A non-empty map goes through
        // deleteDTRSETP before being written, so the stored parameters are replaced rather than
        // merged.
        if(!map.isEmpty())
        {
            dbPersistence.deleteDTRSETP();
            dbPersistence.storeDTRSETP(map);
        }
    }

    @Override
    public void restoreDTRSETP() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        Map<String,String> dtrsetp = dbPersistence.restoreDTSETP();
            // Each stored key/value pair becomes a global sync parameter via
            // EBP.addGlobalSyncParameter.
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
    public  void storeDTRSETP(String key,String value) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.storeDTRSETP(key,value);
    }

    @Override
    public void updateDTRSETP(String key,String value) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.updateDTRSETP(key,value);
    }

    @Override
    public String findDTRSETP(String key) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.findDTRSETP(key);
    }

    @Override
    public List<JobInputDTO> findJobInputsWithLessThanCompleteTimestamp(long completedTimestamp) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // Passes the timestamp straight to the database layer and returns its list as is.
        return dbPersistence.findJobInputsForCompletedTimestamp(completedTimestamp);
    }
}
