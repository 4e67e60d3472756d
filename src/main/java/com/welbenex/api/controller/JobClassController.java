/*
 * Serves GET /api/jobclass to ADMIN callers and returns the service's job-class list unchanged for
 * Jersey to write as JSON. Service exceptions are not caught here and reach Jersey's own handling.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.api.services.JobClassService;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/jobclass")
@RolesAllowed({"ADMIN"}) // restricting operation of the class
public class JobClassController {

    @Inject
    JobClassService jobClassService;

    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobClassDTO> getJobClasses(){
        return jobClassService.getJobClasses();
    }

}
