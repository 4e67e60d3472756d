/*
 * Accepts a raw octet-stream upload under /spool/submit for the ADMIN role and hands it to
 * SpoolService to create a spool file, passing list attributes taken from query parameters. The
 * submitting user comes from the Basic Authorization header, and "CICS" is used when the header is
 * absent.
 */
package com.welbenex.api.controller;

import com.welbenex.api.services.SpoolService;

import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.Base64;

@Path("/spool")
@RolesAllowed("ADMIN")
public class SpoolController
{
    /**
     * Same header name and scheme prefix as JobController, used to extract the user name from a
     * Basic credential.
     */
    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Basic";

    @Inject
    SpoolService spoolService;

    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/submit")
    public Response submitJob(@Context HttpHeaders httpheaders,
                              @QueryParam(value = "destination") String destination,
                              @QueryParam(value = "lstclass") String lstclass,
                              @QueryParam(value = "lstfno") String lstfno,
                              @QueryParam(value = "type") String type,
                              @QueryParam(value = "lstdisp") String lstdisp,
                              @QueryParam(value = "lstjobName") String lstjobName,
                              InputStream is) {
        try {
            // Default submitter when no Authorization header is sent.
            String user = "CICS";
            List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);
            if (authorization != null && !authorization.isEmpty()) {
                // Drops the "Basic " prefix, Base64-decodes the rest and takes the text before the
                // first colon, so a decoded "admin:pw" gives "admin".
                String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

                String usernameAndPassword = new String(Base64.decode(encodedUserPassword.getBytes()));

                StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");

                user = tokenizer.nextToken();
            }


            // The stream, the user and five of the query values go to the service.
            spoolService.createSpoolFile(is, user, destination, lstclass, lstfno, lstdisp, lstjobName);
        } catch (IllegalArgumentException e) {
            return Response.status(404).entity("Issue with the spool file creation " + e.getMessage()).build();
        }

        // Success returns 200 with an empty body.
        return Response.ok().build();
    }

}
