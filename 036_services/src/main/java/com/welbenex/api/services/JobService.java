package com.welbenex.api.services;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.ebp.SubmitJobResult;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * This interface defines the methods used to access the jobs in backend storage
 * and to perform administration operations
 */
public interface JobService {
    /**
     * Get a list of jobs matching the filter
     * @param jobListFilter The job filter values
     * @return A list of jobs
     * @throws SQLException Any SQL exceptions
     */
    List<JobInList> getJobs(JobListFilter jobListFilter) throws SQLException;

    /**
     * Get a single job by its ID
     * @param jobId The job identifier
     * @return A single job
     */
    JobDetails getJobById(int jobId);

    /**
     * Get a single file from a job
     * @param jobId The job identifier
     * @param dirName The directory name
     * @param fileName The file name
     * @return A File structure for the particular directory and file name
     */
    File getFile(int jobId, String dirName, String fileName);

    /**
     * Get the content of a file in a string
     * @param jobId The job identifier
     * @param dirName The directory name
     * @param fileName The file name
     * @return The content of the file
     */
    String getFilePreview(int jobId, String dirName, String fileName);

    /**
     * Update a job with either a new comment or a new job priority
     * @param jobId The job identifier
     * @param comment A new comment to add
     * @param key Which of the values to update
     * @param jobPriority A new job priority
     * @return true if the job has been updated
     */
    boolean updateJob(int jobId, String comment, String key, int jobPriority);

    /**
     * Update the destination of a job
     * @param jobId The job identifier
     * @param type The sink type
     * @param key The key id or name
     * @param secret The secret for the destination
     * @param dest The destination path
     * @return The destination service response
     */
    String updateDestination(int jobId, String type,
                             String key, String secret, String dest);

    /**
     * Apply an action to a job
     * @param jobId The job identifier
     * @param action The action to apply
     * @return true if the action was applied successfully
     */
    boolean applyAction(int jobId, String action);

    /**
     * Release all of the jobs in a particular state
     * @param fromStatus A job must be in this state in order to be released
     * @return true if jobs were released
     */
    boolean releaseAllJobsWithName(String fromStatus);

    /**
     * Purge all of the jobs in a particular state
     * @param fromStatus A job must be in this state in order to be purged
     * @return The purge job enumeration result response
     */
    PurgeJobEnum purgeAllAllJobsWithName(String fromStatus);

    /**
     * Purge a specific job
     * @param jobId The job identifier
     * @return The purge job enumeration result response
     */
    PurgeJobEnum purgeJob(Integer jobId);

    /**
     * Submit files for processing and adding to the job queue
     * @param files A list of files to be uploaded and processed for ingestion.
     * @param jobName The name to apply to the job
     * @return The status of the submission
     */
    String submitJob(List<String> files, String jobName);

    /**
     * Submit files for processing and adding them to the job queue
     * @param files A list of file names
     * @param jobName The name to give the job
     * @param username The user to associate with the job
     * @param password The password for the user
     * @return SubmitJobResult containing the status of the job submission
     */
    SubmitJobResult submitJob(final List<String> files, final String jobName,
                              final String username, final String password);
}
