/*
 * Records one DD statement of a job step: the job, step and DD names, the data set name, the file
 * path, and how the file is cataloged, disposed of and typed. The constructor fixes every field
 * except generatedID, which stays 0 until setGeneratedID is called.
 */
package com.welbenex.api.dto;

/**
 * Job DD history record.
 *
 */
public class JobDDHistoryDTO {
	
	public enum CatalogType {
		NORMAL, TAPE
	}
	public enum FileType {
		FLAT, GDG
	}
	public enum Disposition {
		NEW, SHR , DELETE
	}
	
	public long generatedID;
	public final Integer jobId;
	public final String stepName;
	public final String ddName;
	public final String ddDSN;
	
	public final String filePath;
	public final CatalogType catalogType;
	public final Disposition disposition;
	public final FileType fileType;
	
	
	public JobDDHistoryDTO(Integer jobId, String stepName, String ddName, String ddDsn, String filePath, CatalogType catalogType,
			Disposition disposition, FileType fileType) {
		this.jobId = jobId;
		this.stepName = stepName;
		this.ddName = ddName;
		this.ddDSN = ddDsn;
		this.filePath = filePath;
		this.catalogType = catalogType;
		this.disposition = disposition;
		this.fileType = fileType;
	}


	public long getGeneratedID() {
		return generatedID;
	}


	public void setGeneratedID(long generatedID) {
		this.generatedID = generatedID;
	}
	
	
	
}
