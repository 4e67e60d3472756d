/*
 * Bean for one console line. date is a preformatted String, not a Date, so the JSON carries it
 * exactly as it was set, with no mapper date handling.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One console message: its date, text and the node that logged it.
 */
public class ConsoleLogDTO {
    @JsonProperty("date")
    private String date;

    @JsonProperty("message")
    private String message;

    @JsonProperty("nodeId")
    private String nodeId;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
