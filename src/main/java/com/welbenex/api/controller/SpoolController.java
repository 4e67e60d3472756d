/*
 * Accepts a binary spool stream over HTTP POST, works out the submitting user name, and passes the
 * stream to the spool service, then turns the service's integer return code into an HTTP status.
 * The GET lookup maps the text queue type onto a queue type and returns the path the service
 * finds, or an empty string.
 */
package com.welbenex.api.controller;

import com.welbenex.api.services.SpoolService;
import com.welbenex.ebp.EBP;
import com.welbenex.jcl.QueueCard;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.util.Base64;

/**
 * Controller for handling spool.
 *
 */
@Path("/spool")
@RolesAllowed({ "ADMIN" })
public class SpoolController {
    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";

    @Inject
    SpoolService spoolService;

    /**
     * Handle incoming spool file. From a CICS transaction.
     */
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/submit")
    public Response submitJob(@Context HttpHeaders httpheaders, @QueryParam("destination") String destination,
            @QueryParam("lstclass") String lstclass, @QueryParam("lstfno") String lstfno,
            @QueryParam("type") String type, @QueryParam("lstdisp") String lstdisp,
            @QueryParam("lstjobName") String lstjobName, @QueryParam("user") String usersubmit, InputStream is) {

        int rc = 0;
        try {
            // The user defaults to "CICS" when no user query parameter is given.
            String user = Optional.ofNullable(usersubmit).orElse("CICS");
            List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);

            // The Authorization header is read only when no explicit user was passed, and only its
            // first value is used.
            if (usersubmit == null && authorization != null && !authorization.isEmpty()) {
                // Removes the leading "Basic " so that only the encoded credentials remain.
                String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

                // An invalid Base64 value makes the decoder throw IllegalArgumentException, which
                // is caught below and answered with 404.
                String usernameAndPassword = new String(Base64.getDecoder().decode(encodedUserPassword.getBytes()));

                StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
                // Only the text before the first colon is kept, so a decoded "op1:pw" gives user
                // "op1" and the password is ignored.
                user = tokenizer.nextToken();
            }

            rc = spoolService.createSpoolFile(is, user, destination, lstclass, lstfno, lstdisp, lstjobName);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from decoding or from the service, such as a bad job name
            // or a failed stream copy, is reported as 404.
            return Response.status(404).entity("Issue with the spool file creation " + e.getMessage()).build();
        }

        EBP.log(true, "HCI001I", "Create spool file return code: " + rc);

        // Return codes map as follows: 16 and 2 give 400 with their own messages, -2 gives 500,
        // any other positive code such as 4 gives a generic 400, and zero or any other negative
        // code gives 200.
        if (rc == 16) {
            return Response.status(400).entity("No DEST dispatch implementation found").build();
        } else if (rc == 2) {
            return Response.status(400).entity("The files to send are empty").build();
        } else if (rc == -2) {
            return Response.status(500).entity("Issue with starting the dispatch process").build();
        } else if (rc > 0) {
            return Response.status(400).entity("Error in the dispatched program").build();
        }

        return Response.ok().build();
    }

    /**
     * Find the path of a spool file by job name, queue type and message class.
     * Returns an empty string when nothing is found or the lookup fails.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/find")
    public String findSpoolFile(@QueryParam("jobName") String jobName, @QueryParam("type") String type,
            @QueryParam("msgclass") String msgclass) {

        try {
            // Any type other than LST or PUN leaves qtype null, and the service then returns "".
            QueueCard.QueueType qtype = null;
            if (type != null) {
                if (type.equalsIgnoreCase("LST")) {
                    qtype = QueueCard.QueueType.LST;
                }
                if (type.equalsIgnoreCase("PUN")) {
                    qtype = QueueCard.QueueType.PUN;
                }
            }
            return spoolService.findSpoolFilePath(jobName, qtype,msgclass);
        } catch (Exception e) {
        }

        // Reached only when the lookup threw, because every exception, SQLException included, is
        // swallowed.
        return "";
    }

}
