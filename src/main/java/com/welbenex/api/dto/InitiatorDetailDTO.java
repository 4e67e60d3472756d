/*
 * Request item naming one initiator by class, numeric id and node. Every field is a nullable
 * reference, so a missing JSON key leaves the field null rather than zero.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One initiator to start or stop: its class, id and node.
 */
public class InitiatorDetailDTO {
    @JsonProperty("className")
    private String className;

    @JsonProperty("initiatorId")
    private Integer initiatorId;

    @JsonProperty("nodeId")
    private String nodeId;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Integer getInitiatorId() {
        return initiatorId;
    }

    public void setInitiatorId(Integer initiatorId) {
        this.initiatorId = initiatorId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
