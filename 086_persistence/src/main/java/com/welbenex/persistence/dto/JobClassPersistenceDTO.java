/*
 * Carries one job class's definition between the JobClass runtime object and the database. Every
 * field except generatedID is final and set only through the constructor. The resource limits are
 * boxed Integers, so any of them may be null.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class JobClassPersistenceDTO {
    /**
     * The constructor does not set this field, so it stays 0 until assigned; storeJobClass always
     * inserts whatever its value is.
     */
    public long generatedID;   
    public final String jobClass;
    public final String jobType;
    public final Integer jobMaxCPUTime;
    public final Integer jobMaxMemorySize;
    public final Integer jobMaxNetworkSize;
    public final Integer jobMaxFileSize;
    public final Integer jobMaxWallTime;
    public final String partitionname;
    public final java.util.Date jobCreate;
    
    public JobClassPersistenceDTO(String className,
                                  String type,
                                  Integer jobMaxCPUTime,
                                  Integer jobMaxMemorySize,
                                  Integer jobMaxNetworkSize,
                                  Integer jobMaxFileSize,
                                  Integer jobMaxWallTime,
                                  String partitionname,
                                  Date jobCreate){
        this.jobClass = className;
        this.jobType = type;
        this.jobMaxCPUTime = jobMaxCPUTime;
        this.jobMaxMemorySize = jobMaxMemorySize;
        this.jobMaxNetworkSize = jobMaxNetworkSize;
        this.jobMaxFileSize = jobMaxFileSize;
        this.jobMaxWallTime = jobMaxWallTime;
        this.partitionname = partitionname;
        this.jobCreate = jobCreate;
    }
    
    
}
