/*
 * Read-only snapshot of one node's reported version, status and heartbeat times; every field is
 * public final and has a matching getter.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class EBPNodeDTO {
    public final String nodeId;
    public final String ebpVersion;
    /**
     * The Date objects are kept by reference and returned unchanged, so a caller that mutates one
     * changes what this object reports.
     */
    public final Date lastHeartbeat;
    public final String status;
    public final Date lastUpdated;


    public EBPNodeDTO(String nodeId, String ebpVersion, Date lastHeartbeat,
                       String status, Date lastUpdated) {
        this.nodeId = nodeId;
        this.ebpVersion = ebpVersion;
        this.lastHeartbeat = lastHeartbeat;
        this.status = status;
        this.lastUpdated = lastUpdated;
    }

    // Getters
    public String getNodeId() {
        return nodeId;
    }

    public String getEbpVersion() {
        return ebpVersion;
    }

    public Date getLastHeartbeat() {
        return lastHeartbeat;
    }

    public String getStatus() {
        return status;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

}
