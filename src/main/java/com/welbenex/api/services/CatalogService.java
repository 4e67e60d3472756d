package com.welbenex.api.services;

import com.welbenex.api.dto.catalogs.AddPDSMemberRequestDTO;
import com.welbenex.api.dto.catalogs.AllocateRequestDTO;
import com.welbenex.api.dto.catalogs.CatalogListFilterDTO;
import com.welbenex.api.dto.catalogs.DeleteCatalogRequestDTO;
import com.welbenex.api.dto.catalogs.GetCatalogsResponseDTO;
import com.welbenex.api.dto.catalogs.RenameCatalogRequestDTO;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * Catalog (DCB) operations: list a page of catalog entries, allocate a dataset, add a PDS member,
 * rename and delete a dataset, and find the file behind a dataset name.
 */
public interface CatalogService {

    /**
     * Returns one page of catalog entries selected by the filter.
     */
    GetCatalogsResponseDTO getCatalogs(CatalogListFilterDTO filterDto) throws IOException;

    void allocate(AllocateRequestDTO request) throws IOException;

    void addMember(AddPDSMemberRequestDTO request) throws IOException;

    void rename(RenameCatalogRequestDTO request) throws IOException;

    /**
     * Unlike the other operations, delete also receives the request headers and the servlet
     * request.
     */
    void delete(DeleteCatalogRequestDTO request, HttpHeaders httpHeaders, HttpServletRequest httpRequest) throws IOException;

    /**
     * Finds the file behind the dataset name.
     */
    String getFilePathToCatalog(String dsname) throws IOException;
}
