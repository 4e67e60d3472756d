/*
 * Saves and restores the batch runtime's jobs, step assigns, job classes, initiators and DTRSETP
 * entries through the JobPersistenceDB singleton. Each store method that checks an id inserts when
 * the DTO's id is 0 and updates otherwise, returning the id either way. The restore methods read
 * all rows back, rebuild the runtime objects and register them in EBP's static collections,
 * calling EBP.reuseUniqueId with each restored job or initiator id. Only the store methods for
 * inputs, outputs, step assigns, classes and initiators are synchronized; the remove, restore and
 * DTRSETP methods are not.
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

    /**
     * Synchronized on this service instance, so store calls through it run one at a time. A
     * persistID of 0 marks an unsaved input: with 0 the id comes from insertJobInput, while with
     * 42 the row is updated and 42 is returned. The new id is only returned, not written into ji
     * here, so a caller that stores the same DTO again must set persistID itself or it will be
     * inserted a second time.
     */
    @Override
    public synchronized long storeJobInput(JobInputDTO ji) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        if(ji.persistID == 0) {
            return dbPersistence.insertJobInput(ji);
        }
        else {
            dbPersistence.updateJobInput(ji);
            return ji.persistID;
        }
    }
 
    /**
     * Same insert-or-update rule as storeJobInput, keyed on generatedID instead of persistID.
     */
    @Override
    public synchronized long storeJobOutput(JobOutputDTO jo) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        if(jo.generatedID == 0) {
            return dbPersistence.insertJobOutput(jo);
        }
        else {
            dbPersistence.updateJobOutput(jo);
            return jo.generatedID;
        }
    }
    /**
     * All step assigns go to the database in one insertStepAssigns call before any queue card is
     * written, and then each assign's cards are inserted in turn.
     */
    @Override
    public synchronized void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.insertStepAssigns(stepAssigns);
        // QueueCards are inserted after their StepAssigns
        for(StepAssignDTO dto : stepAssigns) {
            dbPersistence.insertQueueCards(dto.queueCardDTOs);
        }
    }
    
    /**
     * Unlike the other store methods, this one has no zero-id check and always calls
     * insertJobClass.
     */
    @Override
    public synchronized long storeJobClass(JobClassPersistenceDTO jc) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.insertJobClass(jc);
    }
    /**
     * Same insert-or-update rule as storeJobOutput, with generatedID 0 meaning the initiator has
     * not been saved yet.
     */
    @Override
    public synchronized long storeJobInitiator(JobInitiatorDTO jinit) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        if(jinit.generatedID == 0) {
            return dbPersistence.insertJobInitiator(jinit);
        }
        else {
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
    
    /**
     * Each restored initiator's id goes to EBP.reuseUniqueId before the initiator is placed in
     * runningInitiators under that same id.
     */
    @Override
    public void restoreJobInitiators() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        List<JobInitiatorDTO> inits = dbPersistence.restoreInitiators();
        for(JobInitiatorDTO dto : inits) {
            Initiator initObj = new Initiator(dto);
            EBP.reuseUniqueId(initObj.getInitiatorId());
            EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
        }
    }
    
    @Override
    public void restoreJobClasses() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        List<JobClassPersistenceDTO> classes = dbPersistence.restoreClasses();
        // Job classes are keyed by class name rather than by generatedID in definedJobClasses.
        for(JobClassPersistenceDTO dto : classes) {
            JobClass jClass = new JobClass(dto);
            EBP.definedJobClasses.put(jClass.getClassName(), jClass);
        }
    }
    
    /**
     * A restored input is skipped when it is suspended and the config says not to continue jobs
     * after a restart, or when its job dataset file is not on disk. For example, a suspended job
     * with the setting off is dropped, and an active job whose dataset file was deleted is also
     * dropped. A skipped job is neither queued nor passed to reuseUniqueId.
     */
    @Override
    public void restoreJobInputs() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        List<JobInputDTO> jInput = dbPersistence.restoreJobInputs();
        for(JobInputDTO dto : jInput) {
            // The config setting is read again for every row, not once before the loop.
            boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
            JobInput jiObj = new JobInput(dto);
            if(jiObj.isSuspended() && !continuePendingJobs) {
                // skip
            }
            else {
                // check to see that the file exists, otherwise skip
                var jobDatasetFile = new File(jiObj.getJobDatasetPath());
                if(jobDatasetFile.exists()) {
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
        // Step assigns and queue cards are each read once and grouped by their owning job output's
        // generated id. Each job then gets its own rows with one map lookup instead of a scan of
        // every row.
        Map<Long, List<StepAssignDTO>> mappedStepAssigns = saDTOList.stream().collect(Collectors.groupingBy(StepAssignDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));
        Map<Long, List<QueueCardDTO>> mappedQueueCards = queueDTOList.stream().collect(Collectors.groupingBy(QueueCardDTO::getJobOutputGeneratedID, HashMap::new, Collectors.toList()));
        for(JobOutputDTO dto : joDTOList) {
            JobOutput joObj = new JobOutput(dto);
            // get all assigns for this job first
            List<StepAssignDTO> stepAssignsForJob = mappedStepAssigns.getOrDefault(dto.generatedID, new ArrayList<>());
            List<QueueCardDTO> stepQueueCardsForJob = mappedQueueCards.getOrDefault(dto.generatedID, new ArrayList<>());
            for(StepAssignDTO saDTO : stepAssignsForJob) {
                // Cards are matched to a step by case-insensitive step name, so a card saved for
                // "step1" attaches to the assign "STEP1". A card whose step name matches none of
                // the job's assigns is not attached to anything.
                List<QueueCard> queueCards = stepQueueCardsForJob.stream()
                        .filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName))
                        .map(sq -> new QueueCard(sq))
                        .collect(Collectors.toList());
                JobOutput.StepAssign stepAssign = joObj.fromDTO(saDTO);
                stepAssign.addQueueCards(queueCards);
                joObj.addStepAssign(stepAssign);
            }
            EBP.outputQueue.remove(joObj.getJobId());
            EBP.outputQueue.put(joObj.getJobId(), joObj);
            // Jobs are registered in outputQueue by job id, and that id is then passed to
            // EBP.reuseUniqueId.
            EBP.reuseUniqueId(joObj.getJobId());
        }
    }
    
    /**
     * Only a non-empty map takes effect: deleteDTRSETP runs first and then the whole map is
     * stored. An empty map skips both calls, so stored entries cannot be cleared by passing an
     * empty map.
     */
    @Override
    public void storeDTRSETP(Map<String, String> map) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        if(!map.isEmpty()){
            dbPersistence.deleteDTRSETP();
            dbPersistence.storeDTRSETP(map);
        }
    }
    
    @Override
    public void restoreDTRSETP() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        Map<String, String> dtrsetp = dbPersistence.restoreDTSETP();
        // Each stored key/value pair becomes a global sync parameter through
        // EBP.addGlobalSyncParameter.
        for(Map.Entry<String, String> entry : dtrsetp.entrySet()) {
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
    
    /**
     * Stores a single DTRSETP pair without the delete step of the map overload.
     */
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
}
