package com.welbenex.api.controller;

import com.welbenex.api.dto.Initiator;
import com.welbenex.api.services.JobInitiatorService;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Listing, starting and stopping initiators all require the ADMIN role.
 */
@Path("/initiator")
@RolesAllowed({"ADMIN"}) // restricting operation of the class
public class JobInitiatorController {
    
    @Inject
    JobInitiatorService jobInitiatorService;

    /**
     * Get list of started and stopped initiators.
     *
     * @return List of running and stopped initiators
     */
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public List<Initiator> getInitiator(){

        // The list includes both started and stopped initiators.
        return jobInitiatorService.getAllInitiators();
    }

    /**
     * Start or stop of the initiator with the specified id.
     *
     * @param initiatorId - Initiator id.
     * @param initiatorAction - start or stop value.
     *
     * @return api Response - success or failed.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{initiatorId}/{initiatorAction}")
    public Response initiatorAction(@PathParam("initiatorId") final Integer initiatorId,
                                    @PathParam("initiatorAction") final String initiatorAction){
        // The action text is passed as given, and any value the service rejects gives 400.
        boolean result = jobInitiatorService.startAndStopInitiator(initiatorId,initiatorAction);
        if(result){
            return Response.status(201).build();
        }else {
            return Response.status(400).build();
        }
    }
}
