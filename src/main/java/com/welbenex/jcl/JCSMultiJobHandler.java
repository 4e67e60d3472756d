/*
 * Splits a JCS job's steps into job contexts marked by comment cards, then rebuilds each step's
 * ASSIGN cards for its context. handleJob first fills stepContextMap, which maps each step name to
 * the job name in force for that step. When more than one context appears, it removes every step's
 * assign DDs and re-adds a running list that restarts from the default assigns at each context
 * change. isMultiJobContext reads the same map, so it only reports true after handleJob has run.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JCSMultiJobHandler {

    private static final Pattern JobNameRE = Pattern.compile("JOB ([a-z0-9]{1,8})", Pattern.CASE_INSENSITIVE); // job name following "JOB " in a comment card
    final private static String COMMENT_JOB_START = "*** // JOB";
    /**
     * Insertion order keeps steps in job order for the second pass; a repeated step name
     * overwrites its value but keeps its first position.
     */
    public LinkedHashMap<String, String> stepContextMap = new LinkedHashMap<>();

    public JCSMultiJobHandler() {
    }

    public void handleJob(JobCard theJob) {
        if (theJob.jobFlavor!=JobCard.Flavor.JCS) return;
        createStepJobContextMap(theJob);
        resetAssignStatementsWithMultiJobJCS(theJob);
    }

    private void createStepJobContextMap(JobCard theJob) {
        // Steps before any marker comment belong to the job card's own name.
        String currentContext = theJob.getJobName();
        for (StepCard step : theJob.jobSteps) {
            String jobContext = null;
            // Only the first marker comment of a step counts; if the pattern then finds no name,
            // the previous context carries over.
            jobContext = step.commentCards.stream().filter(comment -> comment.startsWith(COMMENT_JOB_START))
                    .findFirst().orElse(null);
            if (jobContext != null) {
                Matcher jobNameM = JobNameRE.matcher(jobContext);
                // For example "*** // JOB PAY01" sets the context to PAY01 for this and later
                // steps.
                if (jobNameM.find()) currentContext = jobNameM.group(1);
            }
            stepContextMap.put(step.getStepName(), currentContext);
        }
    }

    private void resetAssignStatementsWithMultiJobJCS(JobCard theJob) {
        if (stepContextMap.isEmpty()) return;
        List<String> jobContexts = stepContextMap.values().stream().distinct().collect(Collectors.toList());
        // A single context leaves the existing assigns untouched.
        if (jobContexts.size() == 1) return;

        // default ASSIGNs are taken from the first entry of the step assign statements
        List<DDCard> defaultAssigns = theJob.stepAssignStatements.entrySet().stream().findFirst().get().getValue()
                .stream().filter(dd -> dd.ddIsDefaultAssignCard).collect(Collectors.toList());

        for (StepCard sc : theJob.jobSteps)
            sc.stepDDs.removeIf(dd -> dd.ddIsAssignCard);

        List<DDCard> inheritedAssigns = new ArrayList<>();
        String currentContext = null;
        for (Map.Entry<String, String> stepContext : stepContextMap.entrySet()) {
            if (currentContext == null) {
                currentContext = stepContext.getValue();
                inheritedAssigns.addAll(defaultAssigns);
            }
            // A new context drops the assigns inherited within the previous job.
            if (!stepContext.getValue().equals(currentContext)) {
                inheritedAssigns.clear();
                inheritedAssigns.addAll(defaultAssigns);
                currentContext=stepContext.getValue();
            }
            if (theJob.stepAssignStatements.get(stepContext.getKey()) != null) {
                for (DDCard dd : theJob.stepAssignStatements.get(stepContext.getKey())) {
                    // charAt(0) needs a non-empty ddSysout; a blank first character means no
                    // SYSOUT class.
                    boolean needASSIGN = ((dd.ddDSN != null) || (dd.ddImmediate) || (dd.ddDummy)
                            || dd.ddSysout.charAt(0) != ' ');
                    if (!needASSIGN) continue;
                    // A card with the same DD name replaces the earlier one, so the latest card
                    // wins.
                    if (inheritedAssigns.stream().anyMatch(dc -> Objects.equals(dd.ddName, dc.ddName)))
                        inheritedAssigns.removeIf(dc -> Objects.equals(dd.ddName, dc.ddName));
                    inheritedAssigns.add(dd);
                }
            }
            for (StepCard sc : theJob.jobSteps) {
                // Step names match case-insensitively; only the first matching step receives the
                // list.
                if (sc.stepName.equalsIgnoreCase(stepContext.getKey())) {
                    sc.addAssign(inheritedAssigns);
                    break;
                }
            }
        }
    }

    public boolean isMultiJobContext(){
        if (stepContextMap.isEmpty()) return false;
        List<String> jobContexts = stepContextMap.values().stream().distinct().collect(Collectors.toList());
        if (jobContexts.size() == 1) return false;
        return true ;
    }
}
