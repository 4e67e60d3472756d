/*
 * Serves GET /api/gdg to ADMIN callers: an optional filename value goes to GDGService, and the DTO
 * list it returns is sent back as JSON with status 200.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.services.GDGService;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/gdg")
@RolesAllowed({"ADMIN"}) // restricting operation of the class
public class GDGController {

    @Inject
    GDGService gdgService;

    /**
     * Get list of GDG data.
     *
     *  @param filenameFilter -  file name filter mask(optional).
     *
     * @return List of GDGDataDTO objects with GDG data.
     */
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGDGList(@QueryParam("filename") final String filenameFilter) {
        try {
            // filenameFilter is null when the query parameter is absent, and it is passed on
            // unchanged.
            List <GDGDataDTO> gdgDTOs = gdgService.getGDGdcbData(filenameFilter);
            // The anonymous GenericEntity subclass keeps the List<GDGDataDTO> type at runtime, so
            // the JSON writer is picked for the element type despite erasure.
            GenericEntity< List <GDGDataDTO>> entity = new GenericEntity<List<GDGDataDTO>>(gdgDTOs) {};
            return Response.ok(entity).build();
        }catch (Exception e){
            // Any exception becomes a 500 whose body is the exception message.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

}
