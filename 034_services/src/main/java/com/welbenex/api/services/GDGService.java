/*
 * Service contract for fetching GDG data as DTO lists and for creating GDG files.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.GDGDataDTO;

import java.util.List;

public interface GDGService {
	public	List <GDGDataDTO> getRootGDGdcbData(String datasetName) throws Exception;		
	public	List <GDGDataDTO> getGenerationGDGdcbData(String datasetName) throws Exception;
	
	/**
	 * Unlike the two lookups, this declares no checked exception and returns a boolean.
	 */
	public boolean createGDGFile(String datasetName, int limit, int empty);
}
