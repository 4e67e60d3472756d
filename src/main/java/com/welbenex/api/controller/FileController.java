/*
 * Exposes file operations as POST endpoints under /file, open only to callers in the ADMIN role:
 * listing files under a relative path, copying, counting records, downloading whole files or
 * blocks, and saving files or records. Each method unpacks its request DTO and hands the work to
 * the injected FileService. Results are wrapped in a GenericEntity so the JSON writer keeps their
 * generic type. Any exception becomes an error response that carries the exception message.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.files.CopyFileDTO;
import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.DownloadFileResponseDTO;
import com.welbenex.api.dto.files.GetFilesDTO;
import com.welbenex.api.dto.files.GetFilesResponseDTO;
import com.welbenex.api.dto.files.NumberOfRecordsDTO;
import com.welbenex.api.dto.files.SaveFileDTO;
import com.welbenex.api.dto.files.SaveFileRecordsDTO;
import com.welbenex.api.services.FileService;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/file")
@RolesAllowed(value = { "ADMIN" })
public class FileController {

	// Every endpoint delegates to this service, so it must be injected before any request is
	// served.
	@Inject
	FileService fileService;

	// With no method-level Path, this answers POST on /file itself.
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFiles(GetFilesDTO getFiles) {
		try {
			GetFilesResponseDTO files = fileService.getFiles(getFiles.getRelativePath());
			GenericEntity<GetFilesResponseDTO> filesDTO = new GenericEntity<GetFilesResponseDTO>(files) {
			};
			
			return Response.ok().entity(filesDTO).build();
		} catch (Exception e) {
			// Unlike the other endpoints, a failure here answers 500 with the bare message rather
			// than 400 with a prefix.
			return Response.serverError().entity(e.getMessage()).build();
		}
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/copyFile")
	public Response copyFile(CopyFileDTO copyFile) {
		try {
			fileService.copyFile(copyFile.getOldPath(), copyFile.getNewPath());
			return Response.ok().build();
		} catch (Exception e) {
			// A null exception message is concatenated as the text null, so the body still starts
			// with the prefix.
			return Response.status(Status.BAD_REQUEST).entity("Issue with file copy " + e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/getNumberOfRecords")
	public Response getNumberOfRecords(DownloadFileRequestDTO downloadFile) {
		try {
			NumberOfRecordsDTO numberOfRecords = new NumberOfRecordsDTO();
			// The service's count is wrapped in a DTO so the client receives a JSON object rather
			// than a bare number.
			numberOfRecords.setNumberOfRecords(fileService.getNumberOfRecords(downloadFile));
			GenericEntity<NumberOfRecordsDTO> entity = new GenericEntity<NumberOfRecordsDTO>(numberOfRecords) {};
			return Response.ok().entity(entity).build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity("Issue with the download file " + e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/downloadFile")
	public Response downloadFile(DownloadFileRequestDTO downloadFile) {
		try {
			DownloadFileResponseDTO response = null;
			//only get blocks
			if (downloadFile.getStart() != null) {
				// When start is null, only the file path reaches the service, so any other request
				// fields go unused.
				response = fileService.downloadFile(downloadFile);
			} else {
				//entire file
				response = fileService.downloadFile(downloadFile.getFilePath());
			}
			// GenericEntity rejects a null entity with an IllegalArgumentException, so a null
			// service result becomes a 400 response through the catch below.
			GenericEntity<DownloadFileResponseDTO> entity = new GenericEntity<DownloadFileResponseDTO>(response) {};

			return Response.ok().entity(entity).build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity("Issue with the download file " + e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/saveFileRecords")
	public Response saveFileRecords(SaveFileRecordsDTO saveFileRecords) {
		try {
			fileService.saveFileRecords(saveFileRecords);
			return Response.ok().build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity("Issue with the save file " + e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/saveFileRecordsWithPagination")
	public Response saveFileRecordsWithPagination(SaveFileRecordsDTO saveFileRecords) {
		try {
			// This has the same request type and error handling as saveFileRecords; only the
			// service method called differs.
			fileService.saveFileRecordsWithPagination(saveFileRecords);
			return Response.ok().build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity("Issue with the save file " + e.getMessage()).build();
		}
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/saveFile")
	public Response saveFile(SaveFileDTO saveFile) {
		try {
			fileService.saveFile(saveFile);
			return Response.ok().build();
		} catch (Exception e) {
			return Response.status(Status.BAD_REQUEST).entity("Issue with the save file " + e.getMessage()).build();
		}
	}
}
