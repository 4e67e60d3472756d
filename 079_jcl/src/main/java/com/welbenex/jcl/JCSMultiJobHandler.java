/*
 * For JCS jobs, assigns each step to a job context and rebuilds its ASSIGN DD cards so a step
 * inherits the assigns of earlier steps in the same context. handleJob first fills stepContextMap
 * by walking steps in order, then the reset pass reads that map, so the two calls must run in this
 * order.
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

/**
 * <p>This class handles JCS jobs whose steps belong to several jobs: each step is mapped to
 * the job it belongs to, and the correct ASSIGN statements are inherited by the
 * different Job Steps of each job.</p>
 *
 */
public class JCSMultiJobHandler {
    /**
     * Captures up to eight letters or digits after "JOB ", ignoring case; "// JOB PAYROLL1" yields
     * "PAYROLL1".
     */
    private static final Pattern JobNameRE = Pattern.compile("JOB ([a-z0-9]{1,8})", Pattern.CASE_INSENSITIVE);
    private static final String COMMENT_JOB_START = "// JOB";
    /**
     * Step name to context name, kept in step order; a repeated step name overwrites its value but
     * keeps its first position.
     */
    public LinkedHashMap<String, String> stepContextMap = new LinkedHashMap<>();

    public void handleJob(JobCard theJob) {
        if (theJob.jobFlavor != JobCard.Flavor.JCS) {
            return;
        }
        
        createStepJobContextMap(theJob);
        resetAssignStatementsWithMultiJobJCS(theJob);
    }

    private void createStepJobContextMap(JobCard theJob) {
        // Steps before any marker comment fall under the job's own name.
        String currentContext = theJob.getJobName();

        for (StepCard step : theJob.jobSteps) {
            String jobContext = step.commentCards.stream()
                    .filter(comment -> comment.startsWith(COMMENT_JOB_START))
                    .findFirst()
                    .orElse(null);

            if (jobContext != null) {
                Matcher jobNameM = JobNameRE.matcher(jobContext);
                // A marker without a matching name leaves the previous context in force.
                if (jobNameM.find()) {
                    currentContext = jobNameM.group(1);
                }
            }

            stepContextMap.put(step.getStepName(), currentContext);
        }
    }

    private void resetAssignStatementsWithMultiJobJCS(JobCard theJob) {
        // Counts steps, not contexts, so two steps sharing one context still go through the
        // rebuild.
        if (stepContextMap.isEmpty() || stepContextMap.size() == 1) {
            return;
        }

        // Default assigns come only from the first step.
        List<DDCard> defaultAssigns = theJob.jobSteps.getFirst().stepDDs.stream().filter(dd -> dd.ddIsDefaultAssignCard)
                .collect(Collectors.toList());

        for (StepCard sc : theJob.jobSteps) {
            sc.stepDDs.removeIf(dd -> dd.ddIsAssignCard);
        }

        List<DDCard> inheritedAssigns = new ArrayList<>();
        String currentContext = null;
        for (Map.Entry<String, String> stepContext : stepContextMap.entrySet()) {
            if (currentContext == null) {
                currentContext = stepContext.getValue();
                inheritedAssigns.addAll(defaultAssigns);
            }
            // A context change restarts from the defaults; for contexts A, A, B, step two keeps
            // step one's assigns and step three starts fresh.
            if (!stepContext.getValue().equals(currentContext)) {
                currentContext = stepContext.getValue();
                inheritedAssigns.clear();
                inheritedAssigns.addAll(defaultAssigns);
            }

            if (theJob.stepAssignStatements.get(stepContext.getKey()) != null) {
                for (DDCard dd : theJob.stepAssignStatements.get(stepContext.getKey())) {
                    // A card with the same DD name replaces the earlier one and is appended at the
                    // end.
                    if (inheritedAssigns.stream().anyMatch(dc -> Objects.equals(dd.ddName, dc.ddName))) {
                        inheritedAssigns.removeIf(dc -> Objects.equals(dd.ddName, dc.ddName));
                    }
                    inheritedAssigns.add(dd);
                }
            }

            for (StepCard sc : theJob.jobSteps) {
                // Step names match ignoring case, and only the first matching step receives the
                // list.
                if (sc.stepName.equalsIgnoreCase(stepContext.getKey())) {
                    sc.addAssign(inheritedAssigns);
                    break;
                }
            }
        }
    }
}
