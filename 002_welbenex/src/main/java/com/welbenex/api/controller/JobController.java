/*
 * Exposes job management over JAX-RS under /job for the ADMIN role. Each endpoint passes its path,
 * query or form parameters to the injected JobService and turns the service's result into an HTTP
 * response. Listing builds a JobListFilter from optional query parameters, and detail, preview and
 * download look a job up by id. Update, action, destination, purge and release map a boolean,
 * string or PurgeJobEnum outcome to 201 on success and to 400 or 404 otherwise. Submission reads
 * the deck from a multipart form and takes the submitting user from the Basic Authorization
 * header.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.Base64;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Every method here inherits the class-level ADMIN role requirement, so a new endpoint is
 * restricted the same way unless it overrides the annotation.
 */
@Path("/job")
@RolesAllowed("ADMIN")
public class JobController
{
    /**
     * Header name and scheme prefix that submitJob uses to pull the user name out of a Basic
     * credential.
     */
    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";

    /**
     * Single collaborator for all endpoints; the controller holds no other state.
     */
    @Inject
    JobService jobService;

    /**
     * Every query parameter is optional and arrives as null when absent, which JobListFilter
     * treats as no restriction on that field.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobInList> getJobs(@QueryParam(value = "id") Integer id,
                                   @QueryParam(value = "name") String name,
                                   @QueryParam(value = "class") String propertyClass,
                                   @QueryParam(value = "initiator") String initiator,
                                   @QueryParam(value = "status") String status,
                                   @QueryParam(value = "statuscode") String statuscode,
                                   @QueryParam(value = "statusmessage") String statusmessage,
                                   @QueryParam(value = "user") String user,
                                   @QueryParam(value = "added") String added,
                                   @QueryParam(value = "started") String started,
                                   @QueryParam(value = "finished") String finished,
                                   @QueryParam(value = "duration") String duration,
                                   @QueryParam(value = "queue") String queue,
                                   @QueryParam(value = "disposition") String disposition,
                                   @QueryParam(value = "priority") Integer priority)
    {
        // Arguments are positional and mostly Strings, so they must follow the JobListFilter
        // constructor order exactly; swapping two would still compile but filter on the wrong
        // field.
        JobListFilter filter = new JobListFilter(
                id, name, propertyClass, initiator, status, statuscode, statusmessage,
                user, added, started, finished, duration, queue, disposition, priority);
        return jobService.getJobs(filter);
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/details")
    public JobDetails getJobDetail(@PathParam(value = "jobId") Integer jobId)
    {
        return jobService.getJobById(jobId);
    }

    /**
     * Returns the service's preview text as the plain-text body, with no status mapping of its
     * own.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/preview")
    public String getFilePreview(@PathParam(value = "jobId") Integer jobId,
                                 @QueryParam(value = "step") String step,
                                 @QueryParam(value = "file") String fileName)
    {
        return jobService.getFilePreview(jobId, step, fileName);
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/{jobId}/downloadfile/")
    public Response downloadFile(@PathParam(value = "jobId") Integer jobId,
                                 @QueryParam(value = "step") String step,
                                 @QueryParam(value = "file") String file)
    {
        // All three parameters are required, and a missing one gives the same 404 as a file the
        // service cannot find.
        if ( jobId != null && step != null && file != null){
            File stepFile = jobService.getFile(jobId, step, file);
            if ( stepFile == null ){
                return Response.status(404).build();
            }

            // The download name in Content-Disposition comes from the resolved File, not from the
            // requested file parameter, so the two can differ.
            return Response.ok(stepFile, MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", "attachment; filename=\"" + stepFile.getName() + "\"" )
                    .build();
        }

        return Response.status(404).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{class}/{disposition}/{priority}")
    public Response updateJob(@PathParam(value = "jobId") Integer jobId,
                              @PathParam(value = "class") String jobClass,
                              @PathParam(value = "disposition") String disposition,
                              @PathParam(value = "priority") Integer priority)
    {
        // A true result gives 201 Created and a false one gives 400, with no body either way.
        boolean result = jobService.updateJob(jobId, jobClass, disposition, priority);
        if ( result ){
            return Response.status(Response.Status.CREATED).build();
        }

        return Response.status(400).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{jobaction}")
    public Response applyAction(@PathParam(value = "jobId") Integer jobId,
                                @PathParam(value = "jobaction") String jobAction)
    {
        // Unlike updateJob, a false result here is reported as 404 rather than 400.
        boolean result = jobService.applyAction( jobId, jobAction );
        if ( result ){
            return Response.status(Response.Status.CREATED).build();
        }

        return Response.status(404).build();
    }

    /**
     * The multipart field "deck" supplies both the content stream and its disposition; only the
     * stream is passed to the service.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/submit")
    public Response submitJob(@Context HttpHeaders httpheaders,
                              @FormDataParam("deck") InputStream is, @FormDataParam("deck")
                                              FormDataContentDisposition fileFormDataContentDisposition) {
        try {
            // Used as the submitter when the request carries no Authorization header.
            String user = "EBP";
            List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
            if (authorization != null && !authorization.isEmpty()) {
                // Strips the first "Basic " prefix, Base64-decodes the rest and keeps the text
                // before the first colon, so a decoded "admin:pw" yields user "admin".
                String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

                String usernameAndPassword = new String(Base64.decode(encodedUserPassword.getBytes()));

                StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");

                // If the decoded text is empty or only colons, nextToken throws, and the catch
                // below turns that into a 404.
                user = tokenizer.nextToken();
            }

            String result = jobService.submitJob(is, user);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            // Any exception from header decoding or from the service becomes a 404 whose body
            // carries the exception message.
            return Response.status(404).entity("Issue with the send job " + e.getMessage()).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/newdest")
    public Response updateDest(@PathParam(value = "jobId") Integer jobId,
                                @QueryParam(value = "stepname") String stepName,
                                @QueryParam(value = "newdestination") String newDestination)
    {
        // A non-null result is echoed back as the plain-text body with 201, and null means the
        // change was rejected (400).
        String result = jobService.updateDestination(jobId, stepName, newDestination);
        if ( result != null ){
            return Response.status(Response.Status.CREATED).entity(result).type(MediaType.TEXT_PLAIN).build();
        }

        return Response.status(400).build();
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/purgeall")
    public Response purgeAllJobs(@PathParam(value = "jobName") String jobName)
    {
        // Both JOBS_PURGED and NO_JOBS_FOUND count as success (201) and differ only in the
        // message; any other enum value gives 400.
        PurgeJobEnum result = jobService.purgeAllAllJobsWithName(jobName);
        if ( result == PurgeJobEnum.JOBS_PURGED ) {
            return Response.status(Response.Status.CREATED).entity("Jobs with name " + jobName + " have been purged").build();
        } else if ( result == PurgeJobEnum.NO_JOBS_FOUND ) {
            return Response.status(Response.Status.CREATED).entity("No jobs found with this name").build();
        } else {
            return Response.status(400).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobid}/purge")
    public Response purgeSpecificJob(@PathParam(value = "jobid") Integer jobId)
    {
        // Same mapping as purgeAllJobs, but for a single job id.
        PurgeJobEnum result = jobService.purgeJob(jobId);
        if ( result == PurgeJobEnum.JOBS_PURGED ) {
            return Response.status(Response.Status.CREATED).entity("Jobs purged").build();
        } else if ( result == PurgeJobEnum.NO_JOBS_FOUND ) {
            return Response.status(Response.Status.CREATED).entity("No jobs found with this name").build();
        }else{
            return Response.status(400).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/releaseall")
    public Response realeaseAllJobs(@PathParam(value = "jobName") String jobName)
    {
        // A true result gives 201 with no body, and false gives 400.
        boolean result = jobService.releaseAllJobsWithName(jobName);
        if ( result ) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(400).build();
        }
    }

}
