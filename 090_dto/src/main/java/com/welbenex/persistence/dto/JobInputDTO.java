/*
 * Holds one job queue entry's fields as a mostly fixed value object and resolves the job's dataset
 * to a filesystem path. Only persistID and jobFileName can change after construction.
 * getJobDataSetPath reads jobQDataset, prefixes the EBP home directory for relative names, and
 * returns the canonical form.
 */
package com.welbenex.persistence.dto;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class JobInputDTO {
	/**
	 * The constructor does not set this, so it stays 0 until it is assigned.
	 */
	public long persistID;
	public final int jobQId;
	public final String jobQName;
	public final String jobQClass;
	public final String jobQType;
	public final String jobQMsgClass;
	public final Integer jobQTime;
	public final String jobQDataset;
	public final String status;
	public String jobFileName;
	public final boolean isSpoolFileJob;
	public final String jobDisposition;
	public final Integer jobDebugPort;
	public final String jobOwnerUser;
	public final String jobOwnerGroups;
	public final Date jobQSubmitTimestamp;
	public final Date jobQInitiatedTimestamp;
	public final Date jobQCompletedTimestamp;
	public final String jobQLastMessage;
	public final String resources;

	/**
	 * Every argument is stored exactly as given, with no null checks; jobFileName is the last
	 * parameter.
	 */
	public JobInputDTO(int jobQId, String jobQName, String jobQClass, String jobQType, String jobQMsgClass,
					   Integer jobQTime, String jobQDataset, String status, boolean isSpoolFileJob,
					   String jobDisposition, Integer jobDebugPort, String jobOwnerUser, String jobOwnerGroups,
					   Date jobQSubmitTimestamp, Date jobQInitiatedTimestamp, Date jobQCompletedTimestamp,
					   String jobQLastMessage, String resources, String jobFileName) {
		this.jobQId = jobQId;
		this.jobQName = jobQName;
		this.jobQClass = jobQClass;
		this.jobQType = jobQType;
		this.jobQMsgClass = jobQMsgClass;
		this.jobQTime = jobQTime;
		this.jobQDataset = jobQDataset;
		this.status = status;
		this.isSpoolFileJob = isSpoolFileJob;
		this.jobDisposition = jobDisposition;
		this.jobDebugPort = jobDebugPort;
		this.jobOwnerUser = jobOwnerUser;
		this.jobOwnerGroups = jobOwnerGroups;
		this.jobQSubmitTimestamp = jobQSubmitTimestamp;
		this.jobQInitiatedTimestamp = jobQInitiatedTimestamp;
		this.jobQCompletedTimestamp = jobQCompletedTimestamp;
		this.jobQLastMessage = jobQLastMessage;
		this.resources = resources;
		this.jobFileName = jobFileName;
	}

	/**
	 * jobQDataset must be non-null and non-empty, or charAt(0) throws. For example, "jobs/a.jcl"
	 * becomes home + separator + "jobs/a.jcl", while "/x/a.jcl" and "C:\a.jcl" are used unchanged.
	 */
	public String getJobDataSetPath() {
		String fn;
		// paths that are neither absolute nor drive-qualified are resolved against the EBP home
		if (((jobQDataset.charAt(0) != '/') && (jobQDataset.length() < 2 || jobQDataset.charAt(1) != ':'))) {
			fn = EBP.getHome() + File.separator + jobQDataset;
		} else {
			fn = jobQDataset;
		}
		File f = new File(fn);
		try{
			return f.getCanonicalPath();
		} catch (IOException e) {
			// If canonicalisation fails, the path built so far is returned and the IOException is
			// not passed on.
			return fn;
		}
	}
}
