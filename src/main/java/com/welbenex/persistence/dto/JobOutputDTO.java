/*
 * Holds one job's output record together with the step assignments gathered for it. The record
 * fields are fixed at construction, while both IDs and the step list are filled in afterwards.
 */
package com.welbenex.persistence.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobOutputDTO {
    public long generatedID;

    public final int outQId;
    public final String outQName;
    public final int outQReturnCode;
    public final String outQMessageClass;
    public final String outQLastMessage;
    public final String status;
    public final boolean isSpoolFile;
    public final String outQlastCompletedStep;
    public final Date outQCreateTimestamp;
    public final List<StepAssignDTO> stepAssigns = new ArrayList<>();

    /**
     * Meant to hold a job input record's generatedID; it is 0 until set.
     */
    public long jobInputGeneratedID;

    public JobOutputDTO(int outQId, String outQName,
                        int outQReturnCode, String outQMessageClass,
                        String outQLastMessage, String status,
                        boolean isSpoolFile, String outQlastCompletedStep,
                        Date outQCreateTimestamp ) {
        this.outQId = outQId;
        this.outQName = outQName;
        this.outQReturnCode = outQReturnCode;
        this.outQMessageClass = outQMessageClass;
        this.outQLastMessage = outQLastMessage;
        this.status = status;
        this.isSpoolFile = isSpoolFile;
        this.outQlastCompletedStep = outQlastCompletedStep;
        this.outQCreateTimestamp = outQCreateTimestamp;
    }

    /**
     * A null list is ignored; otherwise every element is appended in order, with no duplicate
     * check.
     */
    public void addStepAssign(List<StepAssignDTO> dtos) {
        if (dtos == null) return;
        stepAssigns.addAll(dtos);
    }

    /**
     * Appends without a null check, so a null entry can get into the list.
     */
    public void addStepAssign(StepAssignDTO dto) {
        stepAssigns.add(dto);
    }
}
