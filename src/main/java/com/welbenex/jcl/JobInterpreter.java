package com.welbenex.jcl;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.util.Map;

/**
 * What an initiator runs a job through: scan() reads and checks the job, execute() runs it and
 * returns its return code, finish() cleans up; pleaseStop() and pleaseCheckpoint() end the program
 * that is running. The process of the running program stays in theProcess.
 */
public abstract class JobInterpreter {
	protected String workingDirectory;
	protected JobInput jobInput;
	protected JobOutput jobOutput;
	protected Process theProcess;
	protected ProcessBuilder theProcessBuilder;
	/**
	 * Null, as set here, stays distinct from every return code, zero included.
	 */
	protected Integer exitValue;

	public JobInterpreter(String workingdirectory, JobInput jobinput, JobOutput joboutput) {
		this.workingDirectory = workingdirectory;
		this.jobInput = jobinput;
		this.jobOutput = joboutput;
		this.theProcess = null;
		this.theProcessBuilder = null;
		this.exitValue = null;
	}

	public abstract void pleaseStop();

	public abstract void pleaseCheckpoint();

	public abstract Integer getReturnCode();

	public abstract int execute();

	public abstract boolean scan();

	public abstract void finish();

	public abstract Map<String, Map<String, String>> outputDirectives();
}
