/*
 * Response bean for one job. steps and queues start as empty lists, so the add methods can append
 * without a null check and return this for chaining.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A job with its steps, its queue entries and the text of its message file.
 */
public class JobDetails {
    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("msgOut")
    private String msgOut;

    @JsonProperty("msgErr")
    private String msgErr;

    /**
     * The setters store the given list itself, not a copy, so later changes to that list show
     * here. After setSteps(null), addStepsItem throws.
     */
    @JsonProperty("steps")
    private List<Step> steps = new ArrayList<>();

    @JsonProperty("queues")
    private List<Queue> queues = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsgOut() {
        return msgOut;
    }

    public void setMsgOut(String msgOut) {
        this.msgOut = msgOut;
    }

    public String getMsgErr() {
        return msgErr;
    }

    public void setMsgErr(String msgErr) {
        this.msgErr = msgErr;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }

    /**
     * Appends to whatever list steps holds now and returns this, as in
     * details.addStepsItem(a).addStepsItem(b).
     */
    public JobDetails addStepsItem(Step step) {
        this.steps.add(step);
        return this;
    }

    public List<Queue> getQueues() {
        return queues;
    }

    public void setQueues(List<Queue> queues) {
        this.queues = queues;
    }

    public JobDetails addQueuesItem(Queue queue) {
        this.queues.add(queue);
        return this;
    }
}
