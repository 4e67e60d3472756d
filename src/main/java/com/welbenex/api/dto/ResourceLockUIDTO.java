/*
 * Bean carrying one resource lock for JSON: a dataset name, the id of the job holding it, and a
 * node id, each bound to the JSON key of the same name.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResourceLockUIDTO {
    @JsonProperty("resourceDSN")
    public String resourceDSN;
    @JsonProperty("resourceJobID")
    public Integer resourceJobID;
    @JsonProperty("nodeID")
    public String nodeID;

    public ResourceLockUIDTO() {
    }

    public String getResourceDSN() {
        return this.resourceDSN;
    }

    public void setResourceDSN(String resourceDSN) {
        this.resourceDSN = resourceDSN;
    }

    public Integer getResourceJobID() {
        return this.resourceJobID;
    }

    public void setResourceJobID(Integer resourceJobID) {
        this.resourceJobID = resourceJobID;
    }

    public String getNodeID() {
        return this.nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }
}
