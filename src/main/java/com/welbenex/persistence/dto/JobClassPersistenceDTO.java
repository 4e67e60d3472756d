/*
 * Immutable record of one job class's resource limits, partition and creation time, plus two
 * mutable fields that the constructor leaves unset.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class JobClassPersistenceDTO {
    /**
     * generatedID starts at 0, and nodeID below starts at null, until the caller assigns them
     * after construction.
     */
    public long generatedID;
    public final String jobClass;
    public final String jobType;
    /**
     * The limits are Integers, so any of them may be null; this class checks no ranges or units.
     */
    public final Integer jobMaxCPUTime;
    public final Integer jobMaxMemorySize;
    public final Integer jobMaxNetworkSize;
    public final Integer jobMaxFileSize;
    public final Integer jobMaxWallTime;
    public final String partitionname;
    public final Date jobCreate;
    public String nodeID;

    public JobClassPersistenceDTO(String className, String type, Integer jobMaxCPUTime, Integer jobMaxMemorySize, Integer jobMaxNetworkSize, Integer jobMaxFileSize, Integer jobMaxWallTime, String partitionname, Date jobCreate) {
        this.jobClass = className;
        this.jobType = type;
        this.jobMaxCPUTime = jobMaxCPUTime;
        this.jobMaxMemorySize = jobMaxMemorySize;
        this.jobMaxNetworkSize = jobMaxNetworkSize;
        this.jobMaxFileSize = jobMaxFileSize;
        this.jobMaxWallTime = jobMaxWallTime;
        this.partitionname = partitionname;   // Partition name for which job class is assigned
        this.jobCreate = jobCreate;       // job class create time
    }
}
