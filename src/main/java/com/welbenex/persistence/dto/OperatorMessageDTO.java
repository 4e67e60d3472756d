/*
 * Holds one operator message for a job, the operator's response, both timestamps and the
 * descriptor and routing codes. Every field except generatedID is final and read through a getter;
 * generatedID starts at 0 and is the only field with a setter.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class OperatorMessageDTO {
    public long generatedID;

    /**
     * An Integer, so it may be null; callers that unbox it must check for null first.
     */
    public final Integer jobId;
    public final String messageContent;
    public final String operatorResponse;
    public final Date messageTimestamp;
    public final Date responseTimestamp;
    public final String descriptorCode;
    public final String routingCode;
    public final Boolean shouldReply;

    /**
     * Values are stored exactly as given, nulls included; nothing is checked or defaulted.
     */
    public OperatorMessageDTO(Integer jobId, String messageContent, String operatorResponse,
                              Date messageTimestamp, Date responseTimestamp,
                              String descriptorCode, String routingCode, Boolean shouldReply) {
        this.jobId = jobId;
        this.messageContent = messageContent;
        this.operatorResponse = operatorResponse;
        this.messageTimestamp = messageTimestamp;
        this.responseTimestamp = responseTimestamp;
        this.descriptorCode = descriptorCode;
        this.routingCode = routingCode;
        this.shouldReply = shouldReply;
    }

    // Getters and Setters
    public long getGeneratedID() {
        return generatedID;
    }

    public void setGeneratedID(long generatedID) {
        this.generatedID = generatedID;
    }

    public Integer getJobId() {
        return jobId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getOperatorResponse() {
        return operatorResponse;
    }

    public Date getMessageTimestamp() {
        return messageTimestamp;
    }

    public Date getResponseTimestamp() {
        return responseTimestamp;
    }

    public String getDescriptorCode() {
        return descriptorCode;
    }

    public String getRoutingCode() {
        return routingCode;
    }

    /**
     * Returns the boxed value, so a null here throws if the caller unboxes it straight into a
     * boolean.
     */
    public Boolean getShouldReply() {
        return shouldReply;
    }
}
