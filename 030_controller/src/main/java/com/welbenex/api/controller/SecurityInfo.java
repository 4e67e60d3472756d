/*
 * Answers GET /securityinfo with a small JSON body naming the container-authenticated user, or
 * with an empty object when the request carries no remote user.
 */
package com.welbenex.api.controller;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/securityinfo")
public class SecurityInfo {
    @GET
    public Response securityinfo(@Context HttpServletRequest request) {
        // The servlet API returns null here for unauthenticated requests, which selects the
        // empty-object branch.
        String username = request.getRemoteUser();

        if (username != null) {
            // escape backslashes and quotes so the name stays a single JSON string
            String escaped = username.replace("\\", "\\\\").replace("\"", "\\\"");
            return Response.ok("{\"user\":\"" + escaped + "\"}").build();
        } else {
            return Response.ok("{}").build();
        }
    }
}
