/*
 * Holds one job step's output assignment: flags, names, return code, dataset name and form, plus
 * the queue cards attached to it. The constructor fixes these values; the two IDs, the card list
 * and the start and end dates are filled afterwards, the dates through their setters.
 */
package com.welbenex.persistence.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StepAssignDTO {
    public long generatedID;
    /**
     * Public and 0 until assigned; it is also read through getJobOutputGeneratedID.
     */
    public long jobOutputGeneratedID;
    public final List<QueueCardDTO> queueCardDTOs = new ArrayList<>();

    public final boolean failure;
    public final boolean stepInput;
    public final boolean stepAppend;
    public final boolean stepClean;
    public final String stepName;
    public final String stepDDName;
    public final String stepMsgClass;
    public final String stepWriter;
    public final int stepRC;
    public final String stepDatasetName;
    /**
     * Not set by the constructor, so both dates stay null until their setters are called.
     */
    private Date stepStartDate;
    private Date stepEndDate;
    public final String stepForm;
    public final String stepCommentName;

    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }

    /**
     * The argument stepDatasetNames is stored as is in the single field stepDatasetName.
     */
    public StepAssignDTO(boolean failure, boolean stepInput, boolean stepAppend, boolean stepClean, String stepName, String stepDDName, String stepMsgClass, String stepWriter, int stepRC, String stepDatasetNames,String stepForm, String stepCommentName) {
        this.failure = failure;
        this.stepInput = stepInput;
        this.stepAppend = stepAppend;
        this.stepClean = stepClean;
        this.stepName = stepName;
        this.stepDDName = stepDDName;
        this.stepMsgClass = stepMsgClass;
        this.stepWriter = stepWriter;
        this.stepRC = stepRC;
        this.stepDatasetName = stepDatasetNames;
        this.stepForm = stepForm;
        this.stepCommentName = stepCommentName;
    }

    /**
     * Appends with no null or duplicate check; the list keeps insertion order.
     */
    public void addQueueCard(QueueCardDTO dto) {
        this.queueCardDTOs.add(dto);
    }

    public Date getStepStartDate() {
        return stepStartDate;
    }

    public void setStepStartDate(Date stepStartDate) {
        this.stepStartDate = stepStartDate;
    }

    public Date getStepEndDate() {
        return stepEndDate;
    }

    public void setStepEndDate(Date stepEndDate) {
        this.stepEndDate = stepEndDate;
    }

}
