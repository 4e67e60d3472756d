/*
 * Holds one queued job's input record as public fields, most fixed at construction, plus a list of
 * job properties that grows afterwards. Its one behaviour turns the job's dataset name into a file
 * path: relative names are placed under the directory returned by EBP.getHome(), and the result is
 * canonicalized when the file system allows it.
 */
package com.welbenex.persistence.dto;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobInputDTO {
    /**
     * Not final and not set by the constructor, so it stays 0 until the caller assigns it.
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
     * Non-final, unlike most fields here, so the file name can be replaced after construction.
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
    public final String currentJobStep;
    public final Integer jobPriority;
    public final String nodeID;

    /**
     * The reference is final, but the list is mutable and starts empty; callers add properties to
     * it directly.
     */
    public final List<JobPropertyDTO> jobProperties = new ArrayList<>();

    /**
     * Arguments are positional and many are Strings, so their order matters: jobFileName comes
     * after currentJobStep, not where its field is declared.
     */
    public JobInputDTO(int jobQId, String jobQName, String jobQClass,
                       String jobQType, String jobQMsgClass, Integer jobQTime,
                       String jobQDataset, String status, boolean isSpoolFileJob,
                       String jobDisposition, Integer jobDebugPort,
                       String jobOwnerUser, String jobOwnerGroups,
                       Date jobQSubmitTimestamp, Date jobQInitiatedTimestamp,
                       Date jobQCompletedTimestamp, String jobQLastMessage,
                       String currentJobStep, String jobFileName,
                       Integer jobPriority, String nodeID) {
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
        this.currentJobStep = currentJobStep;
        this.jobFileName = jobFileName;
        this.jobPriority = jobPriority;
        this.nodeID = nodeID;
    }

    /**
     * jobQDataset must be non-null, because the first step calls startsWith on it.
     */
    public String getJobDataSetPath() {
        String fn;
        // A colon as the second character, as in "C:", also counts as absolute.
        if (jobQDataset.startsWith("/") || (jobQDataset.length() > 1 && jobQDataset.charAt(1) == ':')) {  // absolute path
            fn = jobQDataset;
        } else {
            // Example: with home /opt/ebp and dataset jobs/in.dat, this builds
            // /opt/ebp/jobs/in.dat before canonicalizing.
            fn = EBP.getHome() + File.separator + jobQDataset;
        }

        File f = new File(fn);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            // fall back to the uncanonicalized path
        }
        return fn;
    }
}
