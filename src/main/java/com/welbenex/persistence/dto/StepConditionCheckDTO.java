/*
 * Pairs a step name with its condition check text for one job output record; generatedID starts at
 * 0 and is set later through setGeneratedId.
 */
package com.welbenex.persistence.dto;

public class StepConditionCheckDTO {

    public long generatedID;
    public long jobOutputGeneratedID;
    public final String stepName;
    public final String stepConditionCheck;

    /**
     * Sets the output link and the two strings, but not generatedID.
     */
    public StepConditionCheckDTO(long jobOutputGeneratedID, String stepName, String stepConditionCheck) {
        this.jobOutputGeneratedID = jobOutputGeneratedID;
        this.stepConditionCheck = stepConditionCheck;
        this.stepName = stepName;
    }

    public void setGeneratedId(long id) {
        this.generatedID = id;
    }

    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }
}
