package com.welbenex.persistence;

import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.util.List;
import java.util.Map;

/**
 * Persistence contract for scheduler state: store methods write records, restore methods reload
 * them into the running scheduler, remove methods delete by persisted id.
 */
public interface JobPersistenceService {
    public long storeJobInput(JobInputDTO ji);
    public long storeJobOutput(JobOutputDTO jo);
    public void storeJobStepAssigns(List<StepAssignDTO> stepAssigns);
    public long storeJobClass(JobClassPersistenceDTO jobClass);
    public long storeJobInitiator(JobInitiatorDTO jobInitiator);
    
    public void restoreJobInitiators();
    public void restoreJobClasses();
    
    public void removeJobInput(long jobId);
    public void removeJobOutput(long jobId);
    public void removeJobClass(long classId);
    public void removeJobInitiator(long initiatorId);
    
    public void restoreJobInputs();
    public void restoreJobOutputs();
    
    /**
     * Replaces the whole stored set with the given map; the single-entry overloads add or change
     * one key.
     */
    public void storeDTRSETP(Map<String, String> dtrsetpMap);
    public void storeDTRSETP(String key, String value);
    public void updateDTRSETP(String key, String value);
    
    public void restoreDTRSETP();
}
