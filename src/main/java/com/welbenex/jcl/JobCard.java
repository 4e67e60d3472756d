package com.welbenex.jcl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The JOB statement and everything the job holds: its steps (PROCs expanded), procedures,
 * IF/THEN/ELSE cards, OUTPUT and CNTL statements, JOBLIB, the SET symbols and the JOB
 * parameters (CLASS, MSGCLASS, COND, USER, PASSWORD, MEMLIMIT/REGION, UPSI).
 */
public class JobCard extends Statement {

    public enum Flavor { JCL, JCS }

    public int jobID;
    public String jobName;
    public String jobClass;
    public String jobMsgClass;
    public String jobUser;
    public String jobPassword;
    public String jobUPSI;
    /**
     * Empty means no memory options. getStepMemory also maps null to empty, so callers can test
     * with isEmpty().
     */
    public String jobMemory = "";
    public int jobMsglevel2 = 1;
    public Flavor jobFlavor = Flavor.JCL;

    /** COND= of the JOB statement: the job ends when a test holds for a step's return code. */
    public StepCard jobCond;
    public DDCard jobLib;
    public NameValue jobJCLSymbols;
    public LinkedList<StepCard> jobSteps = new LinkedList<>();
    public LinkedList<ProcCard> jobProcs = new LinkedList<>();
    public LinkedList<IfThenElseCard> jobIfThenElses;
    public LinkedList<OutputCard> jobOutputs;
    public LinkedList<CNTLGroup> jobCntlGroups;
    public LinkedList<DDCard> jobASSGNs;
    public LinkedList<String> jobJCLLib = new LinkedList<>();
    public LinkedHashMap<String, List<DDCard>> stepAssignStatements = new LinkedHashMap<>();
    private boolean hasAssignReaderToSysXXX = false;

    private final Map<String, String> temporaryNames = new HashMap<>();
    private final Map<String, Integer> gdgBases = new HashMap<>();
    private int temporaryCount = 0;

    public JobCard(int jobid, String jobname) {
        super();
        jobID = jobid;
        // JOBID is the id padded to five digits, so job 42 gives JOB00042. A null name gives an
        // empty JOBNAME.
        jobName = jobname;
        // the system symbols a job may use
        jobJCLSymbols = new NameValue("JOBNAME").set(jobname == null ? "" : jobname)
                .add(new NameValue("JOBID").set(String.format("JOB%05d", jobid)));
        // The job is the outermost statement, so it is contained in nothing.
        setContainedIn(null);
    }

    public int getJobID() {
        return jobID;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobUser() {
        return jobUser;
    }

    public String getJobPassword() {
        return jobPassword;
    }

    public String getUPSI() {
        return jobUPSI;
    }

    public String getStepMemory() {
        return jobMemory == null ? "" : jobMemory;
    }

    public boolean hasAssignReaderToSysXXX() {
        return hasAssignReaderToSysXXX;
    }

    public void setHasAssignReaderToSysXXX(boolean value) {
        hasAssignReaderToSysXXX = value;
    }

    /** The catalog name of the temporary dataset &&name of this job (the same for every step). */
    public String temporaryDSN(String name) {
        // Keyed by the upper-cased name, so &&work and &&WORK share one dataset, and the counter
        // grows only for new names. In job 7 the first name WORK gives
        // SYS00007.T000001.RA000.WORK.H01. A null name throws.
        return temporaryNames.computeIfAbsent(name.toUpperCase(),
                n -> String.format("SYS%05d.T%06d.RA000.%s.H01", jobID, ++temporaryCount, n));
    }

    /** The newest generation of a GDG when the job first reached it. */
    public int gdgBaseGeneration(String basePath, int newestNow) {
        // Only the first call for a base records newestNow. Later calls return that value, so
        // relative generations keep one meaning through the job.
        return gdgBases.computeIfAbsent(basePath, b -> newestNow);
    }

    public void add(StepCard step) {
        jobSteps.add(step);
        // The step learns both its job and its container. Steps added through ProcCard get only
        // the container.
        step.inJob = this;
        step.setContainedIn(this);
    }

    public void add(IfThenElseCard card) {
        // These lists stay null until the first card of their kind arrives, so readers must test
        // for null.
        if (jobIfThenElses == null)
            jobIfThenElses = new LinkedList<>();
        jobIfThenElses.add(card);
        card.setContainedIn(this);
    }

    public void add(OutputCard card) {
        if (jobOutputs == null)
            jobOutputs = new LinkedList<>();
        jobOutputs.add(card);
        card.setContainedIn(this);
    }

    public void add(CNTLGroup group) {
        if (jobCntlGroups == null)
            jobCntlGroups = new LinkedList<>();
        jobCntlGroups.add(group);
        group.setContainedIn(this);
    }

    public void add(ProcCard proc) {
        jobProcs.add(proc);
        proc.setContainedIn(this);
    }

    public StepCard findStep(String stepName) {
        if (stepName == null)
            return null;
        // Names match ignoring case, and the first step with the name wins.
        for (StepCard sc : jobSteps)
            if (sc.stepName.equalsIgnoreCase(stepName))
                return sc;
        return null;
    }

    public ProcCard findProc(String procName) {
        // A null procName matches nothing and gives null.
        for (ProcCard pc : jobProcs)
            if (pc.procLabel.equalsIgnoreCase(procName))
                return pc;
        return null;
    }

    public OutputCard findOutput(String outputName) {
        if (jobOutputs == null)
            return null;
        for (OutputCard oc : jobOutputs)
            if (oc.outputName.equalsIgnoreCase(outputName))
                return oc;
        return null;
    }

    public CNTLGroup findCntlGroup(String cntlLabel) {
        if (jobCntlGroups == null)
            return null;
        // Unlike the other lookups, CNTL labels are compared with case.
        for (CNTLGroup cg : jobCntlGroups)
            if (cg.cntlLabel.equals(cntlLabel))
                return cg;
        return null;
    }

    /**
     * The DEST of the OUTPUT statements a SYSOUT DD names (OUTPUT=*.name or *.step.name), else of
     * a DEFAULT=YES OUTPUT statement of its step or of the job; null when none has one.
     */
    public String findOutputDest(DDCard dd) {
        // The order is the DD's own output cards, then its OUTPUT= references, then DEFAULT=YES
        // cards of the step, then of the job. The first non-null DEST wins.
        if (dd.ddOutputCards != null)
            for (OutputCard oc : dd.ddOutputCards)
                if (oc.getDestination() != null)
                    return oc.getDestination();
        if (dd.ddOutput != null)
            for (String[] ref : dd.ddOutput) {
                OutputCard oc = null;
                // A one-part reference looks in the DD's step first, then at job level.
                if (ref.length == 1) {
                    oc = dd.inStep == null ? null : dd.inStep.findOutput(ref[0]);
                    if (oc == null)
                        oc = findOutput(ref[0]);
                } else if (ref.length == 2) {
                    // A two-part reference names the step and the card. References of any other
                    // length are skipped.
                    StepCard sc = findStep(ref[0]);
                    oc = sc == null ? null : sc.findOutput(ref[1]);
                }
                if (oc != null && oc.getDestination() != null)
                    return oc.getDestination();
            }
        if (dd.inStep != null && dd.inStep.stepOutputs != null)
            for (OutputCard oc : dd.inStep.stepOutputs)
                if (oc.isDefault() && oc.getDestination() != null)
                    return oc.getDestination();
        if (jobOutputs != null)
            for (OutputCard oc : jobOutputs)
                if (oc.isDefault() && oc.getDestination() != null)
                    return oc.getDestination();
        return null;
    }

    /** The DEST for the output of a sort (SORTOUT, SORTOFnn): as for any SYSOUT DD. */
    public String findSortoutOutputDest(DDCard dd) {
        return findOutputDest(dd);
    }

    @Override
    public String toString() {
        return "JOB Card: NAME=" + jobName + " ID=" + jobID;
    }
}
