/*
 * Declares the job operations that the API layer calls: listing jobs by filter, reading details
 * and files, changing a job's fields and destination, release and purge by id or by name, and
 * submitting a new job from a stream.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.enums.PurgeJobEnum;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface JobService {

    List<JobInList> getJobs(JobListFilter filter);

    JobDetails getJobById(int jobId);

    File getFile(int jobId, String filename, String type);

    String getFilePreview(int jobId, String filename, String type);

    boolean updateJob(int jobId, String description, String class1, int status);

    String updateDestination(int jobId, String filename, String destination);

    boolean applyAction(int jobId, String operation);

    boolean releaseAllJobsWithName(String jobName);

    /**
     * The purge calls report their outcome as a PurgeJobEnum value, while update and release
     * report only a boolean.
     */
    PurgeJobEnum purgeAllAllJobsWithName(String jobName);

    PurgeJobEnum purgeJob(Integer jobId);

    String submitJob(InputStream originalInputStream, String originalFilename);

}
