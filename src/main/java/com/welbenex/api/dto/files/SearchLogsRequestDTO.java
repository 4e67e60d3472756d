/*
 * Carries the filters and paging of a console log search. ConsoleService.searchLogs and
 * getNumberOfRecords both take it, so one request object yields a page and the count of messages
 * that search finds.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Console message search: from startDate (yyyy-MM-dd), text, node, and the page start and size.
 */
public class SearchLogsRequestDTO {
    /**
     * A plain String, so reading the body checks no date format; a wrong form only shows where the
     * value is used.
     */
    @JsonProperty("startDate")
    private String startDate;

    @JsonProperty("message")
    private String message;

    @JsonProperty("nodeId")
    private String nodeId;

    /**
     * start and size are boxed and stay null when omitted.
     */
    @JsonProperty("start")
    private Integer start;

    @JsonProperty("size")
    private Integer size;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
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

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
