/*
 * JSON bean for one initiator. The JsonProperty names fix the wire keys, and status is written and
 * read as the enum constant's name.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * An initiator as the REST API shows it: id, job class, state, start/stop window and node.
 */
public class Initiator {
    @JsonProperty("id")
    private Integer id;

    /**
     * Stands for the JSON key class, which Java cannot use as an identifier.
     */
    @JsonProperty("class")
    private String propertyClass;

    public enum StatusEnum {
        RUNNING,
        PENDING,
        STOPPED
    }

    @JsonProperty("status")
    private StatusEnum status;

    /**
     * start and stop are Dates, so their JSON form follows the ObjectMapper's date settings.
     */
    @JsonProperty("start")
    private Date start;

    @JsonProperty("stop")
    private Date stop;

    @JsonProperty("nodeId")
    private String nodeId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPropertyClass() {
        return propertyClass;
    }

    public void setPropertyClass(String propertyClass) {
        this.propertyClass = propertyClass;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getStop() {
        return stop;
    }

    public void setStop(Date stop) {
        this.stop = stop;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
