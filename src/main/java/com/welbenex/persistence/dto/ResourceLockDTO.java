/*
 * Holds one resource lock: a dataset name, the job and node holding it, and its intent, use count
 * and term, all fixed at construction.
 */
package com.welbenex.persistence.dto;

import com.welbenex.api.dto.ResourceLockUIDTO;

public class ResourceLockDTO {
    public final String resourceDSN;
    public final String resourceIntent;
    public final int resourceUseCount;
    public final int resourceJobID;
    public final String resourceTerm;
    public final String nodeID;

    public ResourceLockDTO(String resourceDSN, int resourceJobID, String nodeId, String resourceIntent, int resourceUseCount, String resourceTerm) {
        this.resourceDSN = resourceDSN;
        this.resourceJobID = resourceJobID;
        this.resourceIntent = resourceIntent;
        this.nodeID = nodeId;
        this.resourceTerm = resourceTerm;
        this.resourceUseCount = resourceUseCount;
    }

    /**
     * Builds a new UI object carrying only the node ID, dataset name and job ID; intent, use count
     * and term are not copied into it.
     */
    public ResourceLockUIDTO toUIDTO() {
        ResourceLockUIDTO response = new ResourceLockUIDTO();
        response.setNodeID(this.nodeID);
        response.setResourceDSN(this.resourceDSN);
        response.setResourceJobID(this.resourceJobID);

        return response;
    }
}
