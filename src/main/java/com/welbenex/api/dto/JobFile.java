/*
 * Carries a job file's name, absolute path and JCL library as a JSON object with matching keys.
 * The three-argument constructor fills all fields at once, while the no-argument one lets Jackson
 * create an empty instance and fill it. Every getter is NotNull, so a validated entry needs all
 * three values.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

/**
 * Job file entry with its path and JCL library.
 *
 */
public class JobFile {

	public JobFile(String name, String absolutePath, String jclLib) {
		super();
		this.name = name;
		this.absolutePath = absolutePath;
		this.jclLib = jclLib;
	}
	
	public JobFile() {}

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("absolutePath")
	private String absolutePath = null;

	@JsonProperty("jclLib")
	private String jclLib = null;
	
	
	
	@NotNull
	@JsonProperty("name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@NotNull
	@JsonProperty("absolutePath")
	public String getAbsolutePath() {
		return absolutePath;
	}
	
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
	
	@NotNull
	@JsonProperty("jclLib")
	public String getJclLib() {
		return jclLib;
	}
	
	public void setJclLib(String jclLib) {
		this.jclLib = jclLib;
	}

}
