package com.welbenex.api.services;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.ebp.JobInput;

import java.io.File;
import java.util.List;

/**
 * Contract for job operations; this file declares signatures only, so each method's behaviour on
 * an unknown job id, a null filter or a missing file is set by the implementing class. Note that
 * getFile names its id parameter jobIn while the other methods use jobId, and the purge method is
 * spelled purgeAllAllJobsWithName, so callers and implementations must match these names exactly.
 */
public interface JobService {

    // get jobs list
    List<JobInList> getJobs(JobListFilter filter);

    // get job details by id
    JobDetails getJobById(int jobId);

    // get job file
    File getFile(int jobIn, String directory, String fileName);

    // get preview for the job file
    String getFilePreview(int jobId, String directory, String fileName);

    /**
     * Update job name, notes, priority
     * @param jobId - job id for update
     * @param name - name for update
     * @param notes - notes for update
     * @param priority - priority for update
     * @return true if update successfully
     */
    boolean updateJob(int jobId, String name, String notes, int priority);

    /**
     * Update destination of job's files
     * @param jobId - job id for update
     * @param category - actual directory where file located
     * @param path - path for move job's files
     * @return result path
     */
    String updateDestination(int jobId, String category, String path);

    /**
     * Apply requested action to job
     * @param jobId - job id for update
     * @param key - action key for update
     * @return true if action applied successfully
     */
    boolean applyAction(int jobId, String key);

    /**
     * Release all jobs with specific name
     * @param jobName - job name
     * @return true if release successfully
     */
    boolean releaseAllJobsWithName(String jobName);

    /**
     * Purge all jobs with specific name
     * @param jobName - job name
     * @return true if at least one job was purged
     */
    boolean purgeAllAllJobsWithName(String jobName);

    /**
     * Submit the job again as a new instance, optionally into another class and with another
     * disposition
     * @param jobInput - the job to resubmit
     * @param owner - user who resubmits it
     * @param jobId - job id of the job
     * @param newClass - class of the new instance (null keeps the class)
     * @param newDisposition - disposition of the new instance (null keeps the disposition)
     */
    void resubmitJob(JobInput jobInput, String owner, int jobId, String newClass, String newDisposition);
}
