/*
 * Moves a named job's reader entry, or its list and punch queue cards, between held and released
 * states by querying the EBP with composed predicates and then changing dispositions in place. For
 * RDR, the most recently submitted matching job input is chosen and restarted. For LST and PUN,
 * every matching queue card inside the matching step assigns is updated. The two methods share no
 * state. releaseJob throws when no held or on-leave reader entry matches, while holdJob logs any
 * exception instead of passing it on.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Holds and releases jobs and queue entries through the EBP.
 *
 */
public class VSEPWRService {
	
	public enum QueueType {
		LST,
		PUN,
		RDR
	}
	
	/**
	 * Change the job status from hold to queue or on leave to process
	 * @param type
	 * @param jobName
	 */
	public void releaseJob(QueueType type, String jobName) {
		if (type == QueueType.RDR) {
			List<Predicate<JobInput>> filters = new ArrayList<>();
			filters.add(ji -> ji.isHeld() || ji.isOnLeave());
			filters.add(ji -> ji.getJobName().trim().equalsIgnoreCase(jobName.trim()));
			// The predicate list is folded with Predicate::and, starting from an always-true
			// identity, so an entry must be held or on leave and also match the trimmed,
			// case-insensitive job name.
			List<JobInput> jobInputs = EBP.getJobInputList(filters.stream().reduce(x -> true, Predicate::and));
			if (jobInputs.isEmpty()) {
				throw new IllegalArgumentException();
			}
			Comparator<JobInput> jobInputSubmit = Comparator.comparing(JobInput::getSubmitTimestamp).reversed();
			// Sorting by submit timestamp in reverse puts the newest submission first, so get(0)
			// picks it; with two held entries of the same name, only the later one is released.
			JobInput releaseJob = jobInputs.stream().sorted(jobInputSubmit).collect(Collectors.toList()).get(0);
			if (releaseJob.getJobDisposition() == JobInput.Disposition.H) {
				releaseJob.setJobDisposition(JobInput.Disposition.D);
				EBP.restartJob(releaseJob);
			}
			// This check runs after the H branch, which has already changed H to D, so at most one
			// of the two restarts happens.
			if (releaseJob.getJobDisposition() == JobInput.Disposition.L) {
				//restart the job if held on leave...
				releaseJob.setJobDisposition(JobInput.Disposition.K);
				EBP.restartJob(releaseJob, JobInput.Disposition.K );
			}
		} else {
			// For LST/PUN, every queue card of that type and job name in matching step assigns gets
			// disposition D.
			List<Predicate<JobOutput.StepAssign>> filters = new ArrayList<>();
			filters.add(sa -> {
				// Assigns are selected by job name alone; the queue type is only tested per card
				// below, so cards of other types in the same assign keep their disposition.
				return sa.getQueueCards().stream().anyMatch(qc -> jobName.equalsIgnoreCase(qc.getJnm()));
			});
			List<JobOutput.StepAssign> stepAssigns = EBP.getStepAssigns(filters.stream().reduce(x -> true, Predicate::and));
			for (JobOutput.StepAssign sa : stepAssigns) {
				sa.getQueueCards().stream().filter(qc -> jobName.equalsIgnoreCase(qc.getJnm()) && qc.getQueueType().toString().equalsIgnoreCase(type.toString())).forEach(qc -> qc.setDisposition("D"));
			}
		}
	}
	
	/**
	 * Change the job status from queue to held 
	 * @param type
	 * @param jobName
	 */
	public void holdJob(QueueType type, String jobName) {
		try {
			if (type == QueueType.RDR) {
				List<Predicate<JobInput>> filters = new ArrayList<>();
				filters.add(ji -> ji.getJobName().equalsIgnoreCase(jobName));
				List<JobInput> jobInputs = EBP.getJobInputList(filters.stream().reduce(x -> true, Predicate::and));
				Comparator<JobInput> jobInputSubmit = Comparator.comparing(JobInput::getSubmitTimestamp).reversed();
				JobInput holdJobInput = jobInputs.stream().sorted(jobInputSubmit).collect(Collectors.toList()).get(0);
				EBP.holdJob(holdJobInput);
			} else {
				List<Predicate<JobOutput.StepAssign>> filters = new ArrayList<>();
				filters.add(sa -> {
					return sa.getQueueCards().stream().anyMatch(qc -> jobName.equalsIgnoreCase(qc.getJnm()));
				});
				filters.add(sa -> {
					// The two anyMatch filters are independent, so an assign qualifies even when
					// the name and the type come from different cards; the per-card filter below
					// then requires both on the same card.
					return sa.getQueueCards().stream().anyMatch(qc -> qc.getQueueType().toString().equalsIgnoreCase(type.toString()));
				});
				List<JobOutput.StepAssign> stepAssigns = EBP.getStepAssigns(filters.stream().reduce(x -> true, Predicate::and));
				for (JobOutput.StepAssign sa : stepAssigns) {
					sa.getQueueCards()
					.stream()
					.filter(qc -> jobName.equalsIgnoreCase(qc.getJnm()) && qc.getQueueType().toString().equalsIgnoreCase(type.toString()))
					.forEach(qc -> qc.setDisposition("H"));
				}
			}
		} catch (Exception e) {
			// Every failure ends here and is logged with code HCI001E rather than thrown,
			// including get(0) on an empty reader result.
			EBP.log(true, "HCI001E", new Object[]{e.getMessage()});
		}
	}

}
