/*
 * Holds the JSON body that OperatorMessageService.postOperatorMessage takes. Jackson binds each
 * private field through the key in its @JsonProperty, so renaming a field keeps the wire format,
 * but changing an annotation value breaks existing clients.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A new operator message.
 */
public class PostOperatorMessageDTO {
    /**
     * Boxed, so a body without jobId leaves it null rather than 0.
     */
    @JsonProperty("jobId")
    private Integer jobId;

    @JsonProperty("messageContent")
    private String messageContent;

    @JsonProperty("descriptorCode")
    private String descriptorCode;

    @JsonProperty("routingCode")
    private String routingCode;

    /**
     * Three states: true, false, or null when the key is missing; unboxing it unchecked throws
     * NullPointerException.
     */
    @JsonProperty("shouldReply")
    private Boolean shouldReply;

    public Integer getJobId() {
        return jobId;
    }

    public void setJobId(Integer jobId) {
        this.jobId = jobId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getDescriptorCode() {
        return descriptorCode;
    }

    public void setDescriptorCode(String descriptorCode) {
        this.descriptorCode = descriptorCode;
    }

    public String getRoutingCode() {
        return routingCode;
    }

    public void setRoutingCode(String routingCode) {
        this.routingCode = routingCode;
    }

    public Boolean getShouldReply() {
        return shouldReply;
    }

    public void setShouldReply(Boolean shouldReply) {
        this.shouldReply = shouldReply;
    }
}
