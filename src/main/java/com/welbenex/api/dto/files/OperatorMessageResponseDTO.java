/*
 * Response bean for one operator message. The id is a primitive long, while jobId and shouldReply
 * are wrappers that stay null when unset. Both timestamps are Strings already formatted by whoever
 * fills them, so the ObjectMapper's date settings do not apply.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An operator message and its reply; timestamps are formatted dd-MM-yyyy HH:mm:ss.
 */
public class OperatorMessageResponseDTO {
    /**
     * A primitive long, so an unset id reads 0 and cannot be told apart from a real id of 0.
     */
    @JsonProperty("operatorMessageId")
    private long operatorMessageId;

    /**
     * An Integer, so a message without a job id keeps null instead of 0.
     */
    @JsonProperty("jobId")
    private Integer jobId;

    @JsonProperty("messageContent")
    private String messageContent;

    /**
     * operatorResponse and responseTimestamp are set separately, and nothing here keeps them in
     * step.
     */
    @JsonProperty("operatorResponse")
    private String operatorResponse;

    /**
     * Sent verbatim. A client parsing it must use the same day-first pattern, because the text
     * alone does not show whether day or month comes first.
     */
    @JsonProperty("messageTimestamp")
    private String messageTimestamp;

    @JsonProperty("responseTimestamp")
    private String responseTimestamp;

    @JsonProperty("descriptorCode")
    private String descriptorCode;

    @JsonProperty("routingCode")
    private String routingCode;

    /**
     * A Boolean wrapper, so null (not stated) is distinct from false.
     */
    @JsonProperty("shouldReply")
    private Boolean shouldReply;

    public long getOperatorMessageId() {
        return operatorMessageId;
    }

    public void setOperatorMessageId(long operatorMessageId) {
        this.operatorMessageId = operatorMessageId;
    }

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

    public String getOperatorResponse() {
        return operatorResponse;
    }

    public void setOperatorResponse(String operatorResponse) {
        this.operatorResponse = operatorResponse;
    }

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public String getResponseTimestamp() {
        return responseTimestamp;
    }

    public void setResponseTimestamp(String responseTimestamp) {
        this.responseTimestamp = responseTimestamp;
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
