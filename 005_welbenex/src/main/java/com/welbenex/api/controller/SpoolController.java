/*
 * Accepts a raw byte stream over POST and passes it, with the job query parameters, to the spool
 * service. The submitting user comes from the "user" parameter, else from the username in a Basic
 * Authorization header, else "CICS". An IllegalArgumentException from the service becomes a 404
 * carrying its message; otherwise the response is 200.
 */
package com.welbenex.api.controller;

import com.welbenex.api.services.SpoolService;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.Base64;

@Path("/spool")
@RolesAllowed("ADMIN")
public class SpoolController {
	private static final String AUTHORIZATION_PROPERTY = "Authorization";
	private static final String AUTHENTICATION_SCHEME = "Basic";
	@Inject
	SpoolService spoolService;
	@POST
	@Consumes("application/octet-stream")
	@Path("/submit")
	public Response submitJob(
			@Context HttpHeaders httpheaders,
			@QueryParam("destination") String destination,
			@QueryParam("lstclass") String lstclass,
			@QueryParam("lstfno") String lstfno,
			@QueryParam("type") String type,
			@QueryParam("lstdisp") String lstdisp,
			@QueryParam("lstjobName") String lstjobName,
			@QueryParam("user") String usersubmit,
			InputStream is
		) {
		try {
			//Fall back to the default user "CICS":
			String user = Optional.ofNullable(usersubmit).orElse("CICS");

			List<String> authorization = httpheaders.getRequestHeaders().get(AUTHORIZATION_PROPERTY);

			// The header is read only when no "user" parameter was given, and only its first value
			// is used.
			if (usersubmit == null && authorization != null && !authorization.isEmpty()) {
				//Get encoded password from HTTP request:
				String encodedUserPassword = authorization.get(0).replaceFirst(AUTHENTICATION_SCHEME + " ", "");

				// Decode username and password:
				String usernameAndPassword = new String(Base64.decode(encodedUserPassword.getBytes()));

				//Get username:
				StringTokenizer tokenizer = new StringTokenizer(usernameAndPassword, ":");
				// The first colon-delimited token is the username, so "alice:secret" gives
				// "alice"; decoded text that is empty or all colons makes nextToken throw
				// NoSuchElementException.
				user = tokenizer.nextToken();
			}

			spoolService.createSpoolFile(is, user, destination, lstclass, lstfno, lstdisp, lstjobName);
		} catch(IllegalArgumentException e) {
			// Only IllegalArgumentException is mapped here; other exceptions propagate to the
			// framework.
			return Response.status(Response.Status.NOT_FOUND).entity("Issue with the spool file creation "+e.getMessage()).build();
		}
		return Response.ok().build();
	}
}
