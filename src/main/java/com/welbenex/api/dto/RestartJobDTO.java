/*
 * Restart request for a job, read from JSON as jobId, stepName and procStepName; jobControl has no
 * annotation and is reached through the getJobcontrol and setJobcontrol accessors.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestartJobDTO {
    @JsonProperty("jobId")
    private Integer jobId ;

    @JsonProperty("stepName")
    private String stepName;

    @JsonProperty("procStepName")
    private String procStepName;

    /**
     * Defaults to false when the request omits it.
     */
    private boolean jobControl = false;

    public Integer getJobId() {
        return jobId;
    }

    public void setJobId(Integer jobId) {
        this.jobId = jobId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getProcStepName() {
        return procStepName;
    }

    public void setProcStepName(String procStepName) {
        this.procStepName = procStepName;
    }

    public Boolean getJobcontrol() {
        return jobControl;
    }

    /**
     * Unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setJobcontrol(Boolean jobcontrol) {
        this.jobControl = jobcontrol;
    }
}
