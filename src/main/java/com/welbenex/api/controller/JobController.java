package com.welbenex.api.controller;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.services.JobService;

import java.io.File;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * All job operations require the ADMIN role; the mix of literal segments and path templates
 * decides which method a URL reaches.
 */
@Path("/job")
@RolesAllowed({"ADMIN"}) // restricting operation of the class
public class JobController {

    @Inject
    JobService jobService;

    /**
     * Get filtered list of queued jobs.
     *
     * @param id - Job ID filter mask(optional)
     * @param name - Job Name filter mask(optional)
     * @param propertyClass - Job Class filter mask(optional)
     * @param initiator - Job Initiator filter mask(optional)
     * @param status - Job Status filter mask(optional)
     * @param statuscode - Job Code filter mask(optional)
     * @param statusmessage - Job Status Message filter mask(optional)
     * @param user - Job User filter mask(optional)
     * @param added - Job Added date filter mask(optional)
     * @param started - Job Started date filter mask(optional)
     * @param finished - Job Finished date filter mask(optional)
     * @param duration - Job Duration filter mask(optional)
     * @param queue - Job Queue filter mask(optional)
     * @param disposition - Job Disposition filter mask(optional)
     * @param priority - Job Priority filter mask(optional)
     *
     * @return Job objects list
     */
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobInList> getJobs(@QueryParam("id") final Integer id,@QueryParam("name") final String name,
                                     @QueryParam("class") final String propertyClass, @QueryParam("initiator") final String initiator,
                                     @QueryParam("status") final String status, @QueryParam("statuscode") final String statuscode,
                                     @QueryParam("statusmessage") final String statusmessage, @QueryParam("user") final String user,
                                     @QueryParam("added") final String added, @QueryParam("started") final String started,
                                     @QueryParam("finished") final String finished, @QueryParam("duration") final String duration,
                                     @QueryParam("queue") final String queue, @QueryParam("disposition") final String disposition,
                                     @QueryParam("priority") final Integer priority){

        // Argument order must match the JobListFilter constructor exactly, since most of these are
        // Strings and a swap would still compile.
        JobListFilter filter = new JobListFilter(id,name,propertyClass,initiator,status,statuscode,statusmessage,user,added,started,
                finished,duration,queue,disposition,priority);
        // Any parameter left out of the query arrives as null, so the filter receives nulls for
        // unused fields.
        return jobService.getJobs(filter);
    }

    /**
     * Get information of the job with jobId given
     *
     * @param jobId - Job ID, must be provided
     *
     * @return Job detailed object
     */
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/details")
    public JobDetails getJobDetail(@PathParam("jobId") final Integer jobId){
        // The jobId comes from the path and is passed on unchecked; if the segment is not an
        // integer, the request is rejected before this method runs.
        JobDetails details = jobService.getJobById(jobId);
        if (details == null)
            throw new NotFoundException("Job " + jobId + " not found");
        return details;
    }

    /**
     * Get file-preview for the specified file and job.
     *
     * @param jobId - EBP internal ID of the job
     * @param step - Job step name
     * @param fileName - file name.
     *
     * @return file-preview as string.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/preview")
    public String getFilePreview(@PathParam("jobId") final Integer jobId, @QueryParam("step") final String step,
                                 @QueryParam("file") final String fileName){
        // A missing step or file query parameter reaches the service as null.
        return jobService.getFilePreview(jobId, step, fileName);
    }

    /**
     * Download file with the name specified by jobId, step and file name in query.
     *
     * @param jobId - EBP internal ID of the job
     * @param step - Job step name
     * @param file - output file name
     *
     * @return Response with file specified
     */
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/{jobId}/downloadfile/")
    public Response downloadFile(@PathParam("jobId") final Integer jobId, @QueryParam("step") final String step,
                                 @QueryParam("file") final String file){
        // A missing jobId, step or file gives a 404 rather than a 400, matching the response for
        // an unknown file.
        if(jobId != null && step != null && file != null){
            File stepFile = jobService.getFile(jobId, step, file);
            // A null from the service, or a file that is gone (a step's work file), is reported as 404.
            if(stepFile == null || !stepFile.isFile()){
                return Response.status(404).build();
            }
            // The File entity is streamed as the body, and Content-Disposition makes clients save
            // it under the file's own name.
            return Response.ok(stepFile, MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", "attachment; filename=\"" + stepFile.getName() + "\"" ) //optional
                    .build();
        }else {
            return Response.status(404).build();
        }
    }

    /**
     * Apply job class and/or disposition to the job, specified by jobId.
     *
     * @param jobId - EBP internal ID of the job
     * @param jobClass - job class to be stored for the update(optional)
     * @param disposition - job disposition to be stored for the update(optional)
     * @param priority - job priority (not applied, 0 is passed on)
     *
     * @return Response - 400 error if fails, 201 ok if successful.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{class}/{disposition}/{priority}")
    public Response updateJob(@PathParam("jobId") final Integer jobId, @PathParam("class") final String jobClass,
                              @PathParam("disposition") final String disposition, @PathParam("priority") final Integer priority){
        // The priority from the path is ignored and 0 is always passed, so this endpoint never
        // applies the requested priority.
        boolean result = jobService.updateJob(jobId,jobClass,disposition, 0);
        if(result){
            // Success answers 201 with no body, although no resource is created.
            return Response.status(201).build();
        }else{
            return Response.status(400).build();
        }
    }

    /**
     * Execute one of the job actions.
     *
     * @param jobId - EBP internal ID of the job
     * @param jobAction - action to apply to the job
     *
     * @return Response - 404 error if fails, 201 ok if successful.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{jobaction}")
    public Response applyAction(@PathParam("jobId") final Integer jobId, @PathParam("jobaction") final String jobAction){
        // An unrecognised action and a failed one both come back false, and both map to 404.
        boolean result = jobService.applyAction(jobId,jobAction);
        if(result){
            return Response.status(201).build();
        }else {
            return Response.status(404).build();
        }
    }

    /**
     * Change destination name for the step of the job given by jobId.
     *
     * @param jobId - EBP internal ID of the job
     * @param stepName - step name to change destination for
     * @param newDestination - new destination value
     *
     * @return message containing success/error
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/newdest")
    public Response updateDest (@PathParam("jobId") final Integer jobId, @QueryParam("stepname") final String stepName,
                                @QueryParam("newdestination") final String newDestination){
        // A null result signals failure; otherwise the returned text is sent back to the caller as
        // the message.
        String result = jobService.updateDestination(jobId,stepName, newDestination);
        if(result != null){
            return Response.status(201).entity(result).type(MediaType.TEXT_PLAIN).build();
        }else {
            return Response.status(400).build();
        }
    }

    /**
     * Purge all jobs with provided name .
     *
     * @param jobName - job name to purge all jobs
     *
     * @return Response - 400 error if fails, 201 ok if successful.
     */
    @DELETE
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/purgeall")
    public Response purgeAllJobs(@PathParam("jobName") final String jobName){
        // The boolean covers the whole purge, so a partial failure cannot be told apart from a
        // full one.
        boolean result = jobService.purgeAllAllJobsWithName(jobName);
        if(result){
            return Response.status(201).build();
        }else {
            return Response.status(400).build();
        }
    }

    /**
     * Release all jobs with provided name.
     *
     * @param jobName - job name to release all jobs
     *
     * @return Response - 400 error if fails, 201 ok if successful.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/releaseall")
    public Response realeaseAllJobs(@PathParam("jobName") final String jobName){
        // A false result gives 400 whether the job name matched nothing or the release failed.
        boolean result = jobService.releaseAllJobsWithName(jobName);
        if(result){
            return Response.status(201).build();
        }else {
            return Response.status(400).build();
        }
    }
}
