/*
 * Declares path-based lookups that return GDGDataDTO lists and may throw any checked exception,
 * plus creation of a GDG file that reports success as a boolean.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.GDGDataDTO;

import java.util.List;

public interface GDGService {

	List<GDGDataDTO> getRootGDGdcbData(String path) throws Exception;
	List<GDGDataDTO> getGenerationGDGdcbData(String path) throws Exception;
	List<GDGDataDTO> getGDGdcbData(String path) throws Exception;
	
    boolean createGDGFile(String pathSpecifications, int rAdjustedLRECL, int rAdjustedBLKSZ, String dataSet);
}
