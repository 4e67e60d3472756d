/*
 * Declares how the batch runtime stores, updates, removes and restores its persistent state, with
 * DTOs passed in and restored objects pushed back into the runtime. The store methods hand back
 * the database id as a long, and the restore methods return nothing and fill the runtime's
 * collections. The DTRSETP store, update and find methods, the three unique-id methods,
 * restoreJobOutputStepAssigns and getOperatorMessage declare no checked exception, while the other
 * methods declare SQLException.
 */
package com.welbenex.persistence;

import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface JobPersistenceService {
    /**
     * In JobPersistenceServiceImpl, the returned id is the newly inserted id when the DTO's id is
     * 0, and otherwise the DTO's existing id.
     */
    public long storeJobInput(JobInputDTO ji) throws SQLException;
    public long storeJobOutput(JobOutputDTO jo) throws SQLException;
    public void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException;
    public long storeJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
    public void updateJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
    public long storeJobInitiator(JobInitiatorDTO jobInitiator) throws SQLException;
    public long storePropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException;
    public void storeJobStepSCC(List<StepConditionCheckDTO> dtos) throws SQLException;
    
    public int acquireJobUniqueId();
    public Integer acquireJobUniqueIdFromSequence();
    public long updateJobUniqueId(Integer uniqueId, String state, String usedBy, long currentJobId, Boolean isAvailable);
    
    public void restoreJobInitiators() throws SQLException;
    public void restoreJobClasses() throws SQLException;
    public void restoreEBPPlexClassesAndInitiators() throws SQLException;
    public void updateJobInputNodeIds() throws SQLException;
    
    public void removeJobInput(long jobId) throws SQLException;
    public void removeJobOutput(long jobId) throws SQLException;
    public void removeJobClass(long classId) throws SQLException;
    public void removeJobInitiator(long initiatorId) throws SQLException;
    
    public void restoreJobInputs() throws SQLException;
    public void restoreJobOutputs() throws SQLException;
    /**
     * Unlike restoreJobOutputs, this returns the rebuilt step assigns for one job output instead
     * of registering them anywhere.
     */
    public List<JobOutput.StepAssign> restoreJobOutputStepAssigns(long jobOutputGeneratedId);
    public List<JobInputDTO> findJobInputsWithLessThanCompleteTimestamp(long completedTimestamp) throws SQLException;
    
    /**
     * The map overload replaces the stored set in JobPersistenceServiceImpl, while the key/value
     * overload adds a single entry.
     */
    public void storeDTRSETP(Map<String, String> dtrsetpMap);
    public void storeDTRSETP(String key, String value);
    public void updateDTRSETP(String key, String value);
    public String findDTRSETP(String key);
    
    public void restoreDTRSETP() throws SQLException;
    
    public long storeOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException;
    public void updateOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException;
    public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId);
    public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException;
}
