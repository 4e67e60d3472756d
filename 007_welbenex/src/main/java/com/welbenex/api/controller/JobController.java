/*
 * Exposes REST endpoints under /job, open only to the ADMIN role, and hands each call to the
 * injected JobService. It then turns the service result into an HTTP status. Listing builds a
 * filter from query parameters, and detail, preview and download look up a single job. Update,
 * action, purge and release calls report success as 201 and failure as 400 or 404. Submission
 * parses a JSON body, splits its deck into lines and sends them under the user named in a Basic
 * Authorization header, or under "EBP" when there is no such header. The only state is the
 * injected service.
 */
package com.welbenex.api.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobExecute;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;
import com.welbenex.ebp.EBPConfig;

import java.io.File;
import java.util.Arrays;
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
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.Base64;

@Path("/job")
@RolesAllowed("ADMIN")
public class JobController {


    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";

    /**
     * Filled in by the container; every endpoint goes through it, so it must be injected before
     * any request is handled.
     */
    @Inject
    JobService jobService;

    @GET
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public List<JobInList> getJobs(@QueryParam("id") Integer id, @QueryParam("name") String name, @QueryParam("propertyClass") String propertyClass, @QueryParam("initiator") String initiator, @QueryParam("status") String status, @QueryParam("statuscode") String statuscode, @QueryParam("statusmessage") String statusmessage, @QueryParam("user") String user, @QueryParam("added") String added, @QueryParam("started") String started, @QueryParam("finished") String finished, @QueryParam("duration") String duration, @QueryParam("queue") String queue, @QueryParam("disposition") String disposition, @QueryParam("priority") Integer priority) {
        // Every query parameter is optional; a parameter left out of the request arrives as null
        // and is passed on unchanged, and the service decides how nulls filter.
        JobListFilter filter = new JobListFilter(id, name, propertyClass, initiator, status, statuscode, statusmessage, user, added, started, finished, duration, queue, disposition, priority);
        return this.jobService.getJobs(filter);
    }

    @GET
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{jobId}/details")
    public JobDetails getJobDetail(@PathParam("jobId") Integer jobId) {
        return this.jobService.getJobById(jobId);
    }

    @GET
    @Produces({"text/plain"})
    @Path("/{jobId}/preview")
    public String getFilePreview(@PathParam("jobId") Integer jobId, @QueryParam("step") String step, @QueryParam("file") String fileName) {
        return this.jobService.getFilePreview(jobId, step, fileName);
    }

    @GET
    @Produces({"application/octet-stream"})
    @Path("/{jobId}/downloadfile/")
    public Response downloadFile(@PathParam("jobId") Integer jobId, @QueryParam("step") String step, @QueryParam("file") String file) {
        // All three parameters are required, and a missing one gives the same 404 as a file the
        // service cannot find, so callers cannot tell the two cases apart.
        if ((jobId != null) && (step != null) && (file != null)) {
            File f = this.jobService.getFile(jobId, step, file);
            if (f == null) {
                return Response.status(404).build();
            } else {
                // The suggested download name is the name of the file on disk as returned by the
                // service, not the file parameter the caller sent.
                return Response.ok(f, "application/octet-stream").header("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"").build();
            }
        } else {
            return Response.status(404).build();
        }
    }

    @PUT
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{jobId}/{class}/{disposition}/{priority}")
    public Response updateJob(@PathParam("jobId") Integer jobId, @PathParam("class") String jobClass, @PathParam("disposition") String disposition, @PathParam("priority") Integer priority) {
        boolean result = this.jobService.updateJob(jobId, jobClass, disposition, priority);
        // A true result from the service becomes 201 and a false one becomes 400.
        return result ? Response.status(201).build() : Response.status(400).build();
    }

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{jobId}/{jobaction}")
    public Response applyAction(@PathParam("jobId") Integer jobId, @PathParam("jobaction") String jobAction) {
        boolean result = this.jobService.applyAction(jobId, jobAction);
        // Here a false result becomes 404, while updateJob answers 400 in the same case.
        return result ? Response.status(201).build() : Response.status(404).build();
    }

    @POST
    @Consumes({"application/json"})
    @Path("/submit")
    public Response submitJob(@Context HttpHeaders httpHeaders, String requestBody) {
        try {
            // Used when the request has no Authorization header.
            String user = "EBP";
            List<String> authorization = (List)httpHeaders.getRequestHeaders().get("Authorization");
            if ((authorization != null) && (!authorization.isEmpty())) {
                // Only the first "Basic " is removed. For decoded text "admin:pw" the user becomes
                // "admin", and the password is not used.
                String encodedUserPassword = authorization.get(0).replaceFirst("Basic ", "");
                String usernameAndPassword = new String(Base64.decode(encodedUserPassword.getBytes()));
                StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
                // Only the text before the first colon is kept. If the decoded text is empty or
                // made only of colons, nextToken throws NoSuchElementException, and the catch
                // below turns that into a 404.
                user = tokenizer.nextToken();
            }
            ObjectMapper objectMapper = new ObjectMapper();
            JobExecute job = (JobExecute)objectMapper.readValue(requestBody, JobExecute.class);
            // The deck is encoded and decoded in the default job charset, so characters that
            // charset cannot hold are replaced. The split uses the platform line separator as a
            // regex, so on a "\n" platform a CRLF deck leaves a trailing "\r" on each line.
            String[] jobLines = new String(job.getDeck().getBytes(EBPConfig.getDefaultJobCharset()), EBPConfig.getDefaultJobCharset()).split(System.lineSeparator());
            String result = this.jobService.submitJob(Arrays.asList(jobLines), user);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            // Every failure gives 404 with the exception message: bad JSON, a malformed header,
            // charset errors or a service exception.
            return Response.status(404).entity("Issue with the send job " + e.getMessage()).build();
        }
    }

    @PUT
    @Consumes({"application/json"})
    @Produces({"text/plain"})
    @Path("/{jobId}/newdest")
    public Response updateDest(@PathParam("jobId") Integer jobId, @QueryParam("stepname") String stepName, @QueryParam("newdestination") String newDestination, @QueryParam("queuename") String queueName) {
        try {
            // The service takes the queue name before the new destination, which is not the order
            // of the query parameters.
            String result = this.jobService.updateDestination(jobId, stepName, queueName, newDestination);
            // A null result means the destination was not changed and gives 400. An
            // IllegalArgumentException from the service gives 404 with its message.
            if (result != null) {
                return Response.status(201).entity(result).type("text/plain").build();
            } else {
                return Response.status(400).build();
            }
        } catch (IllegalArgumentException e) {
            return Response.status(404).entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{jobName}/purgeall")
    public Response purgeAllJobs(@PathParam("jobName") String jobName) {
        PurgeJobEnum result = this.jobService.purgeAllAllJobsWithName(jobName);
        if (result == PurgeJobEnum.JOBS_PURGED) {
            return Response.status(201).entity("Jobs with name " + jobName + " have been purged").build();
        } else {
            // NO_JOBS_FOUND also counts as success with 201 and a message, and any other result
            // gives 400.
            return result == PurgeJobEnum.NO_JOBS_FOUND ? Response.status(201).entity("No jobs found with this name").build() : Response.status(400).build();
        }
    }

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{jobid}/purge")
    public Response purgeSpecificJob(@PathParam("jobid") Integer jobId) {
        PurgeJobEnum result = this.jobService.purgeJob(jobId);
        if (result == PurgeJobEnum.JOBS_PURGED) {
            return Response.status(201).entity("Jobs purged").build();
        } else {
            // Uses the same mapping as purgeAllJobs.
            return result == PurgeJobEnum.NO_JOBS_FOUND ? Response.status(201).entity("No jobs found with this name").build() : Response.status(400).build();
        }
    }

    @PUT
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{jobName}/releaseall")
    public Response realeaseAllJobs(@PathParam("jobName") String jobName) {
        // true becomes 201 and false becomes 400.
        boolean result = this.jobService.releaseAllJobsWithName(jobName);
        return result ? Response.status(201).build() : Response.status(400).build();
    }
}
