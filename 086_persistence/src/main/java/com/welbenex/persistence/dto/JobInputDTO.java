/*
 * Holds one queued job input's saved state, including its queue settings, owner, timestamps and
 * dataset path, so it can be written to the database and rebuilt into a JobInput on restore.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

public class JobInputDTO {
    /**
     * storeJobInput inserts when this is 0 and updates the row with this id otherwise. The
     * constructor leaves it at 0, so a freshly built DTO is always treated as new.
     */
    public long persistID;
    public final int jobQId;
    public final String jobQName;
    public final String jobQClass;
    public final String jobQType;
    public final String jobQMsgClass;
    public final Integer jobQTime;
    public final String jobQDataset;
    public final String status;
    /**
     * jobFileName and persistID are the only non-final fields, so they are the only ones that can
     * change after construction.
     */
    public String jobFileName;
    
    public final boolean isSpoolFileJob;
    public final String jobDisposition;
    public final Integer jobDebugPort;
    public final String jobOwnerUser;
    public final String jobOwnerGroups;
    public final Date jobQSubmitTimestamp;
    public final Date jobQInitiatedTimestamp;
    public final Date jobQCompletedTimestamp;
    public final String jobQLastMessage;
    public final String resources;
    
    /**
     * jobFileName is taken as the last argument, although its field is declared before
     * isSpoolFileJob, so callers must follow the parameter order rather than the field order. The
     * boxed Integer and Date arguments are stored as given and may be null.
     */
    public JobInputDTO(int jobQId,
                       String jobQName,
                       String jobQClass,
                       String jobQType,
                       String jobQMsgClass,
                       Integer jobQTime,
                       String jobQDataset,
                       String status,
                       boolean isSpoolFileJob,
                       String jobDisposition,
                       Integer jobDebugPort,
                       String jobOwnerUser,
                       String jobOwnerGroups,
                       Date jobQSubmitTimestamp,
                       Date jobQInitiatedTimestamp,
                       Date jobQCompletedTimestamp,
                       String jobQLastMessage,
                       String resources,
                       String jobFileName) {
        
        this.jobQId = jobQId;
        this.jobQName = jobQName;
        this.jobQClass = jobQClass;
        this.jobQType = jobQType;
        this.jobQMsgClass = jobQMsgClass;
        this.jobQTime = jobQTime;
        this.jobQDataset = jobQDataset;
        this.status = status;
        this.isSpoolFileJob = isSpoolFileJob;
        this.jobDisposition = jobDisposition;
        this.jobDebugPort = jobDebugPort;
        this.jobOwnerUser = jobOwnerUser;
        this.jobOwnerGroups = jobOwnerGroups;
        this.jobQSubmitTimestamp = jobQSubmitTimestamp;
        this.jobQInitiatedTimestamp = jobQInitiatedTimestamp;
        this.jobQCompletedTimestamp = jobQCompletedTimestamp;
        this.jobQLastMessage = jobQLastMessage;
        this.resources = resources;
        this.jobFileName = jobFileName;
    }
}
