/*
 * Holds one job's input record in public fields that mirror the columns of the job input table,
 * and turns the job's dataset name into a file path. The constructor sets every field except
 * persistID, which is not a constructor argument and so starts at 0. persistID and jobFileName are
 * not final and can be changed after construction.
 */
package com.welbenex.persistence.dto;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class JobInputDTO {
    public long persistID;
    public final int jobQId;
    public final String jobQName;
    public final String jobQClass;
    public final String jobQType;
    public final String jobQMsgClass;
    public final Integer jobQTime;
    public final String jobQDataset;
    public final String status;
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
    public final Integer jobPriority;
    /**
     * jobFileName comes second to last, after resources, not in the order the fields are declared,
     * so callers must follow this parameter list rather than the field or column order.
     */
    public JobInputDTO(int jobQId, String jobQName, String jobQClass, String jobQType, String jobQMsgClass, Integer jobQTime, String jobQDataset, String status, boolean isSpoolFileJob, String jobDisposition, Integer jobDebugPort, String jobOwnerUser, String jobOwnerGroups, Date jobQSubmitTimestamp, Date jobQInitiatedTimestamp, Date jobQCompletedTimestamp, String jobQLastMessage, String resources, String jobFileName, Integer jobPriority) {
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
        this.jobPriority = jobPriority;
    }

    public String getJobDataSetPath(){
        String fn;
        // A name that starts with '/' or has ':' as its second character, as in a drive path, is
        // kept as given; any other name is placed under EBP.getHome(). For example, "jobs/a.dat"
        // becomes home + separator + "jobs/a.dat", while "C:\\a.dat" and "/tmp/a.dat" stay
        // unchanged. jobQDataset must be non-empty, and a one-character value other than "/"
        // throws at charAt(1).
        if (jobQDataset.charAt(0) != '/' && jobQDataset.charAt(1) != ':'){
            fn = EBP.getHome() + File.separator + jobQDataset;
        }else{
            fn=jobQDataset;
        }
        File f = new File(fn);
        try {
            // getCanonicalPath makes the path absolute and resolves "." and "..". If it throws
            // IOException, the path built above is returned without those changes.
            return f.getCanonicalPath();
        } catch (IOException e) {
            return fn;
        }
    }
}
