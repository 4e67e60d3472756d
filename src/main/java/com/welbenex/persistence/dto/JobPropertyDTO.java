package com.welbenex.persistence.dto;

/**
 * One name/value property of a job input, stored in the job properties table and linked to its
 * job input row by jobInputGeneratedID.
 */
public class JobPropertyDTO {
	/**
	 * Not set by the constructor, so it holds 0 until assigned.
	 */
	public long generatedID;
	public long jobInputGeneratedID;
	public final String name;
	public final String value;

	/**
	 * name and value are fixed here, while both id fields stay mutable.
	 */
	public JobPropertyDTO(long jobInputGeneratedID, String name, String value) {
		this.jobInputGeneratedID = jobInputGeneratedID;
		this.name = name;
		this.value = value;
	}

	public long getJobInputGeneratedID() {
		return jobInputGeneratedID;
	}
}
