/*
 * Holds the body that OperatorMessageService.replyOperatorMessage takes: the id of the stored
 * message being answered and the answer text, each bound by its @JsonProperty key.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The operator's reply to a message.
 */
public class ReplyOperatorMessageDTO {
    /**
     * Boxed, so an absent key gives null and not 0.
     */
    @JsonProperty("operatorMessageId")
    private Integer operatorMessageId;

    @JsonProperty("operatorResponse")
    private String operatorResponse;

    public Integer getOperatorMessageId() {
        return operatorMessageId;
    }

    public void setOperatorMessageId(Integer operatorMessageId) {
        this.operatorMessageId = operatorMessageId;
    }

    public String getOperatorResponse() {
        return operatorResponse;
    }

    public void setOperatorResponse(String operatorResponse) {
        this.operatorResponse = operatorResponse;
    }
}
