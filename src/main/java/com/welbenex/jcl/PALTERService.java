/*
 * Selects jobs and queued output entries through EBP using filters built from the given criteria,
 * then applies the requested changes to each selected item and returns the selection. Each method
 * collects predicates in a list, folds them with a logical AND starting from an always-true
 * predicate, and passes the combined predicate to an EBP lookup. alterRDRQueue handles
 * reader-queue jobs: it changes their class through EBP and acts on disposition transitions.
 * alterQueue edits the queue cards of step assignments in place.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class PALTERService {

    public enum QueueType {
        RDR, LST, PUN
    }

    public enum Disposition {
        D, H, K, L
    }

    public List<JobInput> alterRDRQueue(
            Disposition currentDisposition,
            String currentName,
            String currentClass,
            String newClass,
            Disposition newDisposition
    ) {
        List<Predicate<JobInput>> filters = new ArrayList<>();
        // The current disposition is required, so this filter is always present. The name test is
        // a case-sensitive substring match, while the class test ignores case.
        filters.add(ji -> currentDisposition.toString().equalsIgnoreCase(ji.getJobDisposition().toString()));
        if (currentName != null) {
            filters.add(ji -> ji.getJobName().contains(currentName));
        }
        if (currentClass != null) {
            filters.add(ji -> currentClass.equalsIgnoreCase(ji.getJobClass().getClassName()));
        }

        // Folding from an always-true identity means that, when no optional criteria are given,
        // only the disposition filter applies.
        List<JobInput> jobInputs = EBP.getJobInputList(filters.stream().reduce(x -> true, Predicate::and));
        if (newClass != null) {
            jobInputs.forEach(ji -> EBP.setJobInputNewClass(ji.getJobId(), newClass));
        }

        if (newDisposition != null) {
            // L to D is checked first, so that pair creates a new job instance for each entry. The
            // second branch therefore covers only L to K, H to K and H to D, which set the new
            // disposition and restart the job. Any other pair changes nothing.
            if (currentDisposition == Disposition.L && newDisposition == Disposition.D) {
                jobInputs.stream().forEach(ji -> EBP.createNewInstanceJob(ji));
            } else if ((currentDisposition == Disposition.H || currentDisposition == Disposition.L) && (newDisposition == Disposition.K || newDisposition == Disposition.D)) {
                for (JobInput ji : jobInputs) {
                    ji.setJobDisposition(newDisposition.toString());
                    EBP.restartJob(ji);
                }
            }
        }

        // Returns the selected jobs whether or not anything was changed.
        return jobInputs;
    }

    public List<JobOutput.StepAssign> alterQueue(QueueType queueType,
                                                 String currentName,
                                                 String currentClass,
                                                 String disposition,
                                                 Integer currentPriority,
                                                 String newDisposition,
                                                 String newClass,
                                                 Integer newPriority,
                                                 String newDestination) {
        List<Predicate<JobOutput.StepAssign>> filters = new ArrayList<>();
        // The two QueueType enums are distinct types, so the queue type is matched by its name.
        filters.add(sa -> sa.getQueueCard() != null
                && sa.getQueueCard().getQueueType().toString() == queueType.toString());

        if (currentName != null) {
            // Unlike in alterRDRQueue, the job name here must match the card's whole job name,
            // ignoring case.
            filters.add(sa -> sa.getQueueCard() != null
                    && currentName.equalsIgnoreCase(sa.getQueueCard().getJnm()));
        }
        if (currentClass != null) {
            filters.add(sa -> sa.getQueueCard() != null
                    && currentClass.equalsIgnoreCase(sa.getQueueCard().getMsgClass()));
        }
        if (disposition != null) {
            filters.add(sa -> disposition.equalsIgnoreCase(sa.getQueueCard().getDisposition()));
        }
        if (currentPriority != null) {
            filters.add(sa -> currentPriority == sa.getQueueCard().getPriority());
        }

        // The changes below are made on the returned cards themselves, in a fixed order:
        // disposition, class, priority, then destination.
        List<JobOutput.StepAssign> stepAssigns = EBP.getStepAssigns(filters.stream().reduce(x -> true, Predicate::and));

        if (newDisposition != null) {
            stepAssigns.forEach(sa -> sa.getQueueCard().setDisposition(newDisposition));
        }

        if (newClass != null) {
            stepAssigns.forEach(sa -> sa.getQueueCard().setMsgClass(newClass));
        }

        if (newPriority != null) {
            stepAssigns.forEach(sa -> sa.getQueueCard().setPriority(newPriority));
        }

        // All destinations are set in a first pass, and handleDest runs for each entry only after
        // that pass.
        if (newDestination != null) {
            stepAssigns.forEach(sa -> sa.getQueueCard().setDestination(newDestination));
            stepAssigns.forEach(sa -> sa.handleDest());
        }

        return stepAssigns;
    }
}
