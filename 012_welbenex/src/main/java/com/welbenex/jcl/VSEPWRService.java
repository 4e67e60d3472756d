/*
 * Holds and releases jobs on the reader queue through EBP. Each method builds a list of predicates
 * and ANDs them into one filter for EBP.getJobInputList, then acts on every job that matches. For
 * any queue type other than RDR, both methods do nothing.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class VSEPWRService {
	public enum QueueType {
		LST,PUN,RDR;
	}
	
	/**
	 * Releases the held reader-queue jobs with the given name and restarts them.
	 */
	public void releaseJob(QueueType type, String jobName) {
		if (type == QueueType.RDR) {
			List<Predicate<JobInput>> filters = new ArrayList<Predicate<JobInput>>();
			filters.add((job) -> job.isHeld());
			filters.add((job) -> job.getJobName().equalsIgnoreCase(jobName));
			// Reducing from an always-true seed ANDs every filter, so a job must be held and must
			// match the name ignoring case. A null jobName matches no job, because
			// equalsIgnoreCase(null) returns false.
			List<JobInput> jobInputs = EBP.getJobInputList(filters.stream().reduce(x -> true, Predicate::and));
			for (JobInput ji : jobInputs) {
				// Before the restart, disposition H becomes D and L becomes K. Any other
				// disposition is restarted unchanged.
				if (ji.getJobDisposition() == JobInput.Disposition.H) {
					ji.setJobDisposition(JobInput.Disposition.D);
				}
				if (ji.getJobDisposition() == JobInput.Disposition.L) {
					ji.setJobDisposition(JobInput.Disposition.K);
				}
				EBP.restartJob(ji);
			}
		}
	}
	/**
	 * Holds the reader-queue jobs with the given name.
	 */
	public void holdJob(QueueType type, String jobName) {
		if (type == QueueType.RDR) {
			List<Predicate<JobInput>> filters = new ArrayList<Predicate<JobInput>>();
			// This method has no held filter, so every job with the name is passed to EBP.holdJob,
			// including jobs that are already held.
			filters.add((ji) -> ji.getJobName().equalsIgnoreCase(jobName));
			List<JobInput> jobInputs = EBP.getJobInputList(filters.stream().reduce(x -> true, Predicate::and));
			jobInputs.forEach(ji -> EBP.holdJob(ji));
		}
	}
}
