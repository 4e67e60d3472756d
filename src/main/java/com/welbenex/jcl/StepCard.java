/*
 * Models one EXEC statement of a JCL job as it is parsed, expanded and run: the program or
 * procedure, PARM text, COND test chain, TIME, heap sizes, symbols, DD cards, CNTL groups,
 * includes, OUTPUT cards, JES2 commands, queue cards and VSE POWER or PAUSE markers. A parser
 * fills a step through the add and set methods in statement order. The two copy constructors clone
 * a step, the second also applying symbol replacement as a procedure is expanded. Interpreters
 * then query the step's DDs, COND and return code, and generate writes it back out as EXEC JCL
 * text.
 */
package com.welbenex.jcl;

import com.github.davidmoten.guavamini.Objects;
import com.welbenex.ebp.EBP;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Cards added to a step are linked back to it through setContainedIn or setInStep, so DD, CNTL,
 * include and output cards can find their owning step.
 */
public class StepCard extends Statement {


    public String stepName;         // the name of this job step
    public String stepPgm;          // the pgm this job step runs
    public String stepProc;         // the procedure this job step runs
    public String stepParm;         // the EXEC PARM parameter on this step
    public ProcCard expandedProc;     // the nested stepcard  expanded procedure, if any

    /**
     * Normalized heap sizes written by setStepMemory and turned into JVM options by getStepMemory.
     */
    private String stepXms = null;
    private String stepXmx = null;
    /**
     * Raw UPSI string stored by setUPSI; both copy constructors carry it over unchanged.
     */
    private String stepUPSIString = null;


    /**
     * Display name built by setCommentStepName, always starting with "STEP ".
     */
    public String stepCommentName = null;

    /**
     * DD names that add(DDCard) silently drops, matched ignoring case.
     */
    static final private List<String> IGNORED_SYNCSORT_DDCARDS;

    static
    {
        IGNORED_SYNCSORT_DDCARDS = new ArrayList<>();
        IGNORED_SYNCSORT_DDCARDS.add("SORTLIB");
        // For i from 1 to 9 both the padded and unpadded forms are added (SORTWK01 and SORTWK1);
        // from 10 to 99 only one form exists, giving 109 names with SORTLIB.
        for(int i=1; i<100; i++)
        {
            if(i<10)
            {
                IGNORED_SYNCSORT_DDCARDS.add("SORTWK0" + i);
                IGNORED_SYNCSORT_DDCARDS.add("SORTWK" + i);
            }
            else
            {
                IGNORED_SYNCSORT_DDCARDS.add("SORTWK" + i);
            }
        }

    }



    /**
     * DONTCARE marks a relational COND entry built by setStepCond with an operator; EVEN and ONLY
     * entries carry no return-code test.
     */
    public enum StepCardCondOperator {
        DONTCARE,
        EVEN,
        ONLY
    }

    /* Implements JCL COND= semantics. There are a few unusual rules to this logic.
     */
    public class StepCardCond {
        public StepCardCondOperator stepCardCondOperator1;           // :/ EVEN or :/ ONLY
        public Expression.RelationalOperator stepCardCondOperator2;  // :/ relop
        public int stepCardCondReturnCode;                           // :/ return code
        public String stepCardCondStepName;                          // :/ fully qualified name of sub-sub-proc step that has return value
        public String stepCardCondProcStepName;                      // :/ fully qualified name of sub-proc step that has return value
        public String stepCardOverrideStepName;                      // :/ override name
        public StepCardCond next;                                    // :/ linked list...

        public StepCardCond() {
            this.stepCardCondOperator1 = null;             // :/ EVEN or :/ ONLY
            this.stepCardCondOperator2 = null;             // :/ relop
            this.stepCardCondReturnCode = 0;               // :/ return code
            this.stepCardCondStepName = null;              // :/ fully qualified name of sub-sub-proc step that has return value
            this.stepCardCondProcStepName = null;          // :/ fully qualified name of sub-proc step that has return value
            this.stepCardOverrideStepName = null;          // :/ override name
            this.next = null;                              // :/ linked list...
        }

        /**
         * The copy is always a single detached node, which lets merge rebuild a chain one node at
         * a time without dragging along the source's tail.
         */
        public StepCardCond(StepCardCond cpy)             // :/ copy ctor
        {
            this.stepCardCondOperator1 = cpy.stepCardCondOperator1;         // :/ EVEN or ONLY
            this.stepCardCondOperator2 = cpy.stepCardCondOperator2;         // :/ relop
            this.stepCardCondReturnCode = cpy.stepCardCondReturnCode;       // :/ return code
            this.stepCardCondStepName = cpy.stepCardCondStepName;           // :/ fully qualified name of sub-sub-proc step that has return value
            this.stepCardCondProcStepName = cpy.stepCardCondProcStepName;   // :/ fully qualified name of sub-proc step that has return value
            this.stepCardOverrideStepName = cpy.stepCardOverrideStepName;   // :/ override name
            this.next = null;                             // :/ linked list... CAUTION: cpy might be in a list behind you but here we are only looking at cpy.next
        }

        /**
         * Follows COND semantics: the test compares the coded return code against the step's
         * actual one, and true means skip. For example, code 4 with LT and testRC 8 gives 4 < 8,
         * so the step is bypassed.
         */
        public boolean ifBypass(int testRC)                // :/ if return code and this step if are satisfied, bypass, return true
        {
            boolean pleaseBypass = false;

            if (testRC == -1) // no result returned, don't bypass
                return pleaseBypass;

            // When the relational operator is null, as on EVEN or ONLY entries, no branch matches
            // and the result stays false.
            if (stepCardCondOperator2 == Expression.RelationalOperator.EQ)
                pleaseBypass = (stepCardCondReturnCode == testRC);
            else if (stepCardCondOperator2 == Expression.RelationalOperator.NE)
                pleaseBypass = (stepCardCondReturnCode != testRC);
            else if (stepCardCondOperator2 == Expression.RelationalOperator.GT)
                pleaseBypass = (stepCardCondReturnCode > testRC);
            else if (stepCardCondOperator2 == Expression.RelationalOperator.GE)
                pleaseBypass = (stepCardCondReturnCode >= testRC);
            else if (stepCardCondOperator2 == Expression.RelationalOperator.LT)
                pleaseBypass = (stepCardCondReturnCode < testRC);
            else if (stepCardCondOperator2 == Expression.RelationalOperator.LE)
                pleaseBypass = (stepCardCondReturnCode <= testRC);

            return pleaseBypass;

        }

        /**
         * Walks from this node to the end of its chain, so calling it on the head checks the whole
         * COND list.
         */
        public boolean anyEVEN()
        {
            StepCardCond aCond = this;
            while (aCond != null) {
                if (aCond.stepCardCondOperator1 == StepCardCondOperator.EVEN)
                    return true;
                aCond = aCond.next;
            }
            return false;
        }

        /**
         * Appends a copy of each node of the given list to the tail of the enclosing step's
         * stepCond list, not to this node's list; that list must be non-null when the argument is
         * non-null. The source list is only read.
         */
        public void merge(StepCardCond stepCondToMerge) {

            if(stepCondToMerge == null) return;

            StepCardCond thisIsTheEndMyFriend = stepCond;
            while(thisIsTheEndMyFriend.next != null)
            {
                thisIsTheEndMyFriend = thisIsTheEndMyFriend.next;
            }

            while(stepCondToMerge != null)
            {
                thisIsTheEndMyFriend.next = new StepCardCond(stepCondToMerge);
                thisIsTheEndMyFriend = thisIsTheEndMyFriend.next;
                stepCondToMerge = stepCondToMerge.next;
            }

        }

        /**
         * EVEN and ONLY entries print just that word; a relational entry prints code, operator and
         * an optional proc.step name, e.g. "StepCardCond: (4,LT,PS1.STEP1)".
         */
        public String toString() {
            return "StepCardCond: (" +
                    ((stepCardCondOperator1 == null) ? "<not set>" : ((stepCardCondOperator1 == StepCardCondOperator.EVEN) ? "EVEN" : ((stepCardCondOperator1 == StepCardCondOperator.ONLY) ? "ONLY" : (stepCardCondReturnCode + "," + stepCardCondOperator2.name()
                            + ((stepCardCondProcStepName == null && stepCardCondStepName == null) ? "" : ",") +
                            ((stepCardCondProcStepName != null) ? stepCardCondProcStepName + "." : "") +
                            ((stepCardCondStepName != null) ? stepCardCondStepName : ""))))) + ")";
        }
    }

    /**
     * Built in coding order by the setStepCond methods and printed in that order by generate; the
     * copy constructors share this list by reference.
     */
    public StepCardCond stepCond;           // COND linked list of StepCardCond objects
    public Integer stepTime;                // the TIME value for this step
    public NameValue stepSymbols;           // the SYMBOLS number/value for this step
    public NameValue stepExecSymbols;       // the symbols passed to an EXEC PROC as parameters,
    // i.e. just the subset of stepSymbols
    //  we want to remember
    public int stepProcParmCount;           // the number of parms coming from an EXEC PROC
    /**
     * Null until the step is run; hasRun and hasAbended read it.
     */
    public Integer stepRC;

    public DDCard stepLib;                  // pointer to the DDCard for STEPLIB, if any, in this step
    public LinkedList<DDCard> stepDDs;
    public LinkedList<CNTLGroup> stepCntlGroups;
    public LinkedList<IncludeCard> stepIncludes;
    public LinkedList<OutputCard> stepOutputs; //Hold the OUTPUT JCL command.

    public JobCard inJob;                   // the JobCard this step is in

    /**
     * Local flag; the getter falls back to the enclosing job when it is false.
     */
    private boolean hasAssignReaderToSysXXX = false;


    /**
     * One value per step, so a POWER dummy step and a PAUSE step are mutually exclusive; DEFAULT
     * is an ordinary EXEC step.
     */
    private enum VSESpecificStepCardsProps {
        POWERSTEP,
        DEFAULT,
        PAUSESTEP
    };

    private VSESpecificStepCardsProps vseStepcardProps   = VSESpecificStepCardsProps.DEFAULT;
    private String pwrJobName = null;
    public String pwrQueueType = null;

    public List<String> commentCards = new ArrayList<>();

    public LinkedList<JES2Command> jes2Commands; //A linked list of /* - MVS JES2 commands


    public enum VsePWRCommandType
    {
        HOLD,
        RELEASE;
    }

    public VsePWRCommandType pwrCommandType;


    /**
     * Starts with an empty DD list and an empty queue-card list; the other collections stay null
     * until their first add.
     */
    public StepCard(IfThenElseCard in, int jobid) {
        super(in);

        stepName = "";
        stepPgm = null;
        stepProc = null;
        stepOutputs = null;
        stepParm = null;
        stepLib = null;
        stepRC = null;
        stepSymbols = null;
        stepExecSymbols = null;
        stepCond = null;
        stepDDs = new LinkedList<DDCard>();
        stepCntlGroups = null;
        stepIncludes = null;
        expandedProc = null;
        stepTime = null;
        inJob = null;
        stepProcParmCount = 0;
        jes2Commands = null;
        stepXms = null;
        stepXmx = null;

        queueCards = new ArrayList<>();
        stepCommentName = null;
    }

    /**
     * Deep copy: output, DD, CNTL and include cards are cloned, symbols are rebuilt node by node,
     * and expandedProc is reset so the copy is not yet expanded.
     */
    @SuppressWarnings("DataFlowIssue")
    public StepCard(StepCard oldSC) {
        super(oldSC);

        stepUPSIString = oldSC.stepUPSIString;
        stepName = oldSC.stepName;
        stepPgm = oldSC.stepPgm;
        stepProc = oldSC.stepProc;
        if (oldSC.stepOutputs != null) {
            stepOutputs = new LinkedList<OutputCard>();
            for (OutputCard oc : oldSC.stepOutputs)
                stepOutputs.add(new OutputCard(oc));
        } else
            stepOutputs = null;
        stepParm = oldSC.stepParm;
        expandedProc = null;
        // The COND chain is shared with the source, so appending conditions on either step also
        // changes the other.
        stepCond = oldSC.stepCond;
        stepTime = oldSC.stepTime;
        stepXms = oldSC.stepXms;
        stepXmx = oldSC.stepXmx;
        stepRC = oldSC.stepRC;

        vseStepcardProps = oldSC.vseStepcardProps;
        pwrJobName = oldSC.pwrJobName;
        pwrCommandType = oldSC.pwrCommandType;
        pwrQueueType = oldSC.pwrQueueType;

        stepExecSymbols = oldSC.stepExecSymbols;
        if (oldSC.stepSymbols != null) {
            NameValue nv = oldSC.stepSymbols;
            while (nv != null) {
                // Each node is copied before appending, so the new chain shares no NameValue nodes
                // with the source.
                stepSymbols = (stepSymbols == null) ? new NameValue(nv) : stepSymbols.append(new NameValue(nv));
                nv = nv.next();
            }
        } else {
            stepSymbols = null;
        }
        if (oldSC.stepDDs != null) {
            DDCard prior = null;
            stepDDs = new LinkedList<DDCard>();
            DDCard current;
            for (DDCard dc : oldSC.stepDDs) {
                current = new DDCard(dc);
                // A DD with unit affinity and no unit takes the unit of the first source DD whose
                // name matches the affinity name.
                if (current.ddUnit == null && current.ddUnitAff != null) {
                    // Lookup the object referenced by unitAff name
                    for (DDCard ec : oldSC.stepDDs) {
                        if (ec.ddName != null && ec.ddName.equals(current.ddUnitAff)) {
                            current.ddUnit = ec.ddUnit;
                            break;
                        }
                    }
                }
                stepDDs.add(current);
                current.setInStep(this);
                // An unnamed DD continues the previous one, so concatenation links are rebuilt
                // between the new copies.
                if (current.ddName == null && prior != null) {
                    // This is a concatenated DDCard
                    prior.concatenatedNext = current;
                    current.concatenatedPrior = prior;
                }
                if ("STEPLIB".equals(current.ddName))
                    stepLib = current;
                prior = current;
            }
        } else
            stepDDs = null;
        if (oldSC.stepCntlGroups != null) {
            stepCntlGroups = new LinkedList<CNTLGroup>();
            for (CNTLGroup cg : oldSC.stepCntlGroups)
                stepCntlGroups.add(new CNTLGroup(cg));
        } else
            stepCntlGroups = null;
        if (oldSC.stepIncludes != null) {
            stepIncludes = new LinkedList<IncludeCard>();
            for (IncludeCard ic : oldSC.stepIncludes)
                stepIncludes.add(new IncludeCard(ic));
        } else
            stepIncludes = null;
        stepProcParmCount = oldSC.stepProcParmCount;
        // The queue-card list itself is shared, not copied, so queue cards added later appear on
        // both steps.
        queueCards = oldSC.queueCards;
        stepCommentName = oldSC.stepCommentName;
    }

    /**
     * Copy used while expanding a procedure: names, PGM, PROC, PARM, symbols and DDs pass through
     * replacement. A null replacement becomes a placeholder NameValue so the replace calls still
     * work, and it turns off merging the replacement list into stepSymbols.
     */
    public StepCard(StepCard oldSC, NameValue replacement) {
        super(oldSC);
        boolean combinelists = true;
        if (replacement == null) {
            replacement = new NameValue("$$UNDEFINED$$");
            combinelists = false;
        }
        inJob = oldSC.inJob;
        stepName = replacement.replace(oldSC.stepName);
        stepPgm = replacement.replace(oldSC.stepPgm);
        stepProc = replacement.replace(oldSC.stepProc);
        // Outputs, COND, CNTL groups and includes are shared by reference with the source step
        // here, unlike the plain copy constructor.
        stepOutputs = oldSC.stepOutputs;
        expandedProc = null;
        stepParm = replacement.replace(oldSC.stepParm);
        stepCond = oldSC.stepCond;
        stepLib = oldSC.stepLib;
        stepRC = oldSC.stepRC;
        stepTime = oldSC.stepTime;
        stepXms = oldSC.stepXms;
        stepXmx = oldSC.stepXmx;
        this.setCurrentContext(oldSC.getCurrentContext());
        this.commentCards.addAll(oldSC.commentCards);

        stepUPSIString = oldSC.stepUPSIString;
        stepExecSymbols = oldSC.stepExecSymbols;
        if (oldSC.stepSymbols != null) {
            // Each symbol is copied and substituted; afterwards a duplicate of the replacement
            // list is put ahead of them, so the replacement list itself is never linked into this
            // step.
            for (NameValue nv : oldSC.stepSymbols) {
                NameValue newNV = new NameValue(nv);
                replacement.replace(newNV);
                stepSymbols = (stepSymbols == null) ? newNV : stepSymbols.append(newNV);
            }
            if (combinelists)
                stepSymbols = replacement.duplicate().append(stepSymbols);
        } else {
            if (combinelists)
                stepSymbols = replacement.duplicate();
        }
        stepCond = oldSC.stepCond;
        stepDDs = new LinkedList<DDCard>();
        DDCard current;
        DDCard prior = null;
        // Requires the source step's DD list to be non-null.
        for (DDCard sdd : oldSC.stepDDs) {
            current = new DDCard(sdd, replacement);
            // Concatenation links are rebuilt among the new copies, following the source step's chain.
            if (sdd.concatenatedPrior != null && prior != null) {
                prior.concatenatedNext = current;
                current.concatenatedPrior = prior;
            }
            prior = current;

            // Unit affinity is resolved against the source step's DDs, as in the plain copy
            // constructor.
            if (current.ddUnit == null && current.ddUnitAff != null) {
                // Lookup the object referenced by unitAff name
                for (DDCard ec : oldSC.stepDDs) {
                    if (ec.ddName != null && ec.ddName.equals(current.ddUnitAff)) {
                        current.ddUnit = ec.ddUnit;
                        break;
                    }
                }
            }
            stepDDs.add(current);
            current.setInStep(this);
            if ("STEPLIB".equals(current.ddName))
                stepLib = current;
        }
        vseStepcardProps = oldSC.vseStepcardProps;
        pwrJobName = oldSC.pwrJobName;
        pwrCommandType = oldSC.pwrCommandType;
        pwrQueueType = oldSC.pwrQueueType;
        stepCntlGroups = oldSC.stepCntlGroups;
        stepIncludes = oldSC.stepIncludes;
        expandedProc = null;
        stepProcParmCount = oldSC.stepProcParmCount;
        queueCards = oldSC.queueCards;
        stepCommentName = oldSC.stepCommentName;


    }

    /**
     * Builds a placeholder step for a VSE POWER command. The command is matched ignoring case;
     * anything other than PRELEASE or PHOLD leaves pwrCommandType null.
     */
    public static StepCard createDummyPWRStep(String pwrJobName, int stepNumber, int jobId, String queue, String command) {
        StepCard dummyCard = new StepCard(null, jobId);
        dummyCard.vseStepcardProps = VSESpecificStepCardsProps.POWERSTEP;
        dummyCard.pwrJobName = pwrJobName;
        if ("PRELEASE".equalsIgnoreCase(command)) {
            dummyCard.pwrCommandType = VsePWRCommandType.RELEASE;
        }
        if ("PHOLD".equalsIgnoreCase(command)) {
            dummyCard.pwrCommandType = VsePWRCommandType.HOLD;
        }
        dummyCard.pwrQueueType = queue;

        // For example, step number 3 and job name PAYJOB give the step name "PWR3PAYJOB".
        dummyCard.stepName = "PWR" + stepNumber + pwrJobName;
        return dummyCard;
    }

    public boolean isPWRDummyStep() {
        return vseStepcardProps == VSESpecificStepCardsProps.POWERSTEP;
    }

    public String getPWRJobName() {
        return pwrJobName;
    }


    public String toString() {
        return "EXEC Card: NAME=" + stepName + " PGM/PROC=" + (stepPgm == null ? stepProc : stepPgm);
    }

    /**
     * A null return code, -1 or -3 all count as not run.
     */
    public boolean hasRun() {
        return stepRC != null && stepRC != -1 && stepRC != -3;
    }

    public boolean hasAbended() {
        return hasAbended(false);
    }

    /**
     * With the flag set, any return code of 16 or more also counts as an abend, besides the
     * interpreter's ABENDED code.
     */
    public boolean hasAbended(boolean checkRCHigherTHan16) {
        if (stepRC != null) {
            if (checkRCHigherTHan16) {
                return stepRC == JCLJobInterpreter.ABENDED || stepRC >= 16;
            }
            return stepRC == JCLJobInterpreter.ABENDED;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when an unnamed concatenation card arrives before any DD; that card is
     * then not added. Every other path returns false, whether the card was stored or dropped.
     */
    public boolean add(DDCard dd) {
        if (dd.ddName == null) {
            if (stepDDs.isEmpty()) {
                return true;
            }
            handleDDCardConcatenation(dd);
        }


        // The owning step is set before the sort-work filter, so even a dropped SORTWK or SORTLIB
        // card points back to this step.
        dd.inStep = this;

        // The name tested is the one after concatenation handling, so a renamed SORTINnn card is
        // checked under its new name.
        if (IGNORED_SYNCSORT_DDCARDS.stream().anyMatch(dd.getDDName()::equalsIgnoreCase)) {
            return false;
        }

        stepDDs.add(dd);
        dd.setInStep(this);
        dd.setContainedIn(this);
        if ("STEPLIB".equals(dd.ddName))
            stepLib = dd;
        return false;
    }


    public void addAssign(List<DDCard> ddAssigns) {
        for (DDCard ddAssign : ddAssigns) {
            addAssign(ddAssign);
        }
    }

    /**
     * A card whose name already exists in the step is skipped, where two null names count as
     * equal; otherwise it goes to the front so it is found before later DDs.
     */
    public void addAssign(DDCard ddAssign) {
        if (stepDDs != null && stepDDs.stream().anyMatch(dc -> Objects.equal(dc.ddName, ddAssign.ddName)))
            return;
        stepDDs.addFirst(ddAssign);
    }


    public void setUPSI(String upsi) {
        this.stepUPSIString = upsi;
    }

    public String getUPSI() {
        return this.stepUPSIString;
    }


    /**
     * In a SORT or SYNCSORT step an unnamed card after SORTIN gets its own numbered SORTINnn name
     * instead of being chained; in every other case it is linked as a concatenation of the last
     * DD.
     */
    private void handleDDCardConcatenation(DDCard dd) {
        boolean isSortStep = "SORT".equalsIgnoreCase(stepPgm) || "SYNCSORT".equalsIgnoreCase(stepPgm);
        DDCard lastAddedStep = stepDDs.getLast();
        String previousStepDDName = lastAddedStep.getDDName();
        //In a sort step each concatenated SORTIN file is mapped to its own SORTINnn
        //(SORTIN01, SORTIN02, ...) instead of being chained as a concatenated DDCard.
        if (isSortStep) {
            if ("SORTIN".equals(previousStepDDName)) {
                // The step name is recorded in the interpreter's shared list the first time a
                // SORTIN is split, and the original SORTIN becomes SORTIN01.
                JCLJobInterpreter.sortinConcatDDList.add(lastAddedStep.getInStep().stepName);
                lastAddedStep.setDDName("SORTIN01");
                previousStepDDName = lastAddedStep.getDDName();
            }

            if (previousStepDDName != null && previousStepDDName.startsWith("SORTIN")) {
                // Only exactly two digits match. If the last DD is SORTIN01, the new card becomes
                // SORTIN02; a third concatenated card then becomes SORTIN03.
                Pattern pattern = Pattern.compile("SORTIN([0-9][0-9])");
                Matcher matcher = pattern.matcher(previousStepDDName);

                if (matcher.matches()) {
                    Integer previousSortinCounter = Integer.valueOf(matcher.group(1));
                    String sortInNextNumberDDName = String.format("SORTIN%02d", previousSortinCounter + 1);
                    dd.setDDName(sortInNextNumberDDName);
                    return;
                }
            }
        }

        // Reached for non-sort steps and for sort DDs that aren't numbered SORTIN cards.
        dd.concatenatedPrior = lastAddedStep;
        lastAddedStep.concatenatedNext = dd;
    }


    public void add(CNTLGroup cg) {
        if (stepCntlGroups == null)
            stepCntlGroups = new LinkedList<CNTLGroup>();
        stepCntlGroups.add(cg);
        cg.setContainedIn(this);
    }

    public void add(IncludeCard ic) {
        if (stepIncludes == null)
            stepIncludes = new LinkedList<IncludeCard>();
        stepIncludes.add(ic);
        ic.setContainedIn(this);
    }

    /**
     * Each call prepends the item to both symbol lists; stepExecSymbols gets a duplicate so the
     * two lists do not share nodes, and the count limits what generate prints.
     */
    public void add(NameValue item) {
        if (item == null)
            return;

        stepExecSymbols = item.duplicate().add(stepExecSymbols); // If in a PROC, these are values supplied by the PROC invocation
        stepSymbols = item.add(stepSymbols);
        stepProcParmCount++;

    }


    public void setStepName(String item) {
        stepName = item;
    }

    public String getStepName() {
        return stepName;
    }

    public void add(OutputCard item) {
        if (stepOutputs == null) {
            stepOutputs = new LinkedList<OutputCard>();
        }
        stepOutputs.add(item);
        item.setContainedIn(this);

    }

    public void setStepPgm(String item) {
        stepPgm = item;
    }


    /**
     * Sizes are a number followed by a one-letter unit. Any K value and any M value below 1024
     * become "1024M", so 512M gives 1024M while 2048M is kept; other units are stored as given.
     */
    public void setStepMemory(String xms, String xmx) {
        if (xms != null && !xms.trim().isEmpty()) {
            // Everything but the last character must parse as an int, otherwise
            // NumberFormatException propagates.
            var xmsVal = Integer.parseInt(xms.substring(0, xms.length() - 1));
            if (xms.toLowerCase().indexOf('k') != -1) {
                stepXms = "1024M"; //Transform K to MB

            } else if (xms.toLowerCase().indexOf('m') != -1) {
                if (xmsVal < 1024) {
                    stepXms = "1024M";
                } else {
                    stepXms = xms;
                }
            } else {
                stepXms = xms;
            }

        }

        if (xmx != null && !xmx.trim().isEmpty()) {
            var xmxVal = Integer.parseInt(xmx.substring(0, xmx.length() - 1));
            if (xmx.toLowerCase().indexOf('k') != -1) {
                stepXmx = "1024M"; //Transform K to MB

            } else if (xmx.toLowerCase().indexOf('m') != -1) {
                if (xmxVal < 1024) {
                    stepXmx = "1024M";
                } else {
                    stepXmx = xmx;
                }
            } else {
                stepXmx = xmx;
            }

        } else {
            // An absent xmx overwrites any earlier value with null or blank, while an absent xms
            // leaves the earlier value in place.
            stepXmx = xmx;
        }
    }

    /**
     * Builds JVM options from whichever sizes are set, e.g. "-Xms1024M -Xmx2048M", or an empty
     * string when neither is set.
     */
    public String getStepMemory() {
        String memString = "";
        if (stepXms != null || stepXmx != null) {
            if (stepXms == null && stepXmx != null) {
                memString = "-Xmx" + stepXmx;
            } else {
                if (stepXms != null && stepXmx == null) {
                    memString = "-Xms" + stepXms;
                } else {
                    if (stepXms != null && stepXmx != null) {
                        memString = "-Xms" + stepXms + " -Xmx" + stepXmx;
                    }
                }
            }
        }
        return memString;
    }

    public void setStepProc(String item) {
        stepProc = item;
    }

    /**
     * Null clears the PARM; otherwise pieces are joined with one space, so "A" then "B" gives "A
     * B".
     */
    public void setStepParm(String item) {
        if (item == null) {
            stepParm = item;
        } else {
            if (stepParm == null) {
                stepParm = item;
            } else {
                stepParm += " " + item;
            }
        }
    }

    public void addComments(List<String> comments) {
        commentCards.addAll(comments);
    }


    /**
     * Appends one relational test at the tail so COND order is kept; a null operator adds nothing.
     */
    public void setStepCond(Expression.RelationalOperator operator, String returnCode, String stepName, String procStepName) {
        if (operator == null)                           // null passed?  Bail...
            return;
        StepCardCond tmp = new StepCardCond();
        tmp.next = null;
        tmp.stepCardCondOperator1 = StepCardCondOperator.DONTCARE;     // this is EVEN or ONLY...
        tmp.stepCardCondOperator2 = operator;
        // A null return code leaves the test against 0.
        if (returnCode != null)
            tmp.stepCardCondReturnCode = Integer.parseInt(returnCode);
        tmp.stepCardCondStepName = stepName; // can be a .name or maybe a three-piece name
        tmp.stepCardCondProcStepName = procStepName;
        if (this.stepCond == null)   // first one?
            this.stepCond = tmp;    // yup
        else    // find the tail end of the list
        {
            StepCardCond x = this.stepCond;
            while (x.next != null)
                x = x.next;
            x.next = tmp;
        }
    }

    /**
     * Appends an EVEN or ONLY entry at the tail of the COND list.
     */
    public void setStepCond(StepCardCondOperator item)  // EVEN or ONLY
    {
        if (item == null)  // bail out...
            return;
        StepCardCond tmp = new StepCardCond();
        tmp.next = null;
        tmp.stepCardCondOperator1 = item;   // EVEN or ONLY...
        tmp.stepCardCondReturnCode = 0;
        tmp.stepCardCondStepName = null; // can be a .name or maybe a three-piece name
        tmp.stepCardCondProcStepName = null;
        if (this.stepCond == null)   // first one?
            this.stepCond = tmp;    // yup
        else    // find the tail end of the list
        {
            StepCardCond x = this.stepCond;
            while (x.next != null)
                x = x.next;
            x.next = tmp;
        }
    }

    /**
     * Marks the most recently added condition; stepCond must already hold at least one entry.
     */
    public void setStepCondOverride(String overrideStepName)  // :/ is this an override statement?
    {
        StepCardCond x = stepCond;
        while (x.next != null) // find the last condition
            x = x.next;
        x.stepCardOverrideStepName = overrideStepName;
    }

    /**
     * Stores total seconds: "2" and "30" give 150; a missing part counts as 0, and if both are
     * missing the time is left unchanged.
     */
    public void setStepTime(String minutes, String seconds) {
        if ((minutes == null || minutes.trim().isEmpty()) && (seconds == null || seconds.trim().isEmpty()))
            return;
        if ((minutes == null || minutes.trim().isEmpty()) && seconds != null)
            minutes = "0";
        if (minutes != null && (seconds == null || seconds.trim().isEmpty()))
            seconds = "0";
        stepTime = Integer.parseInt(minutes) * 60 + Integer.parseInt(seconds);
    }


    /**
     * Returns the first group whose label equals the argument exactly; the label must be non-null
     * when any groups exist.
     */
    public CNTLGroup findCntlGroup(String cntlLabel) {
        if (this.stepCntlGroups == null)
            return null;
        for (CNTLGroup oneCntl : this.stepCntlGroups)
            if (cntlLabel.equals(oneCntl.cntlLabel))
                return oneCntl;
        return null;
    }

    public OutputCard findOutput(String outputName) {
        if (stepOutputs == null)
            return null;
        for (OutputCard oneOutput : stepOutputs)
            if (outputName.equals(oneOutput.outputName))
                return oneOutput;
        return null;
    }

    /**
     * Writes the step as an EXEC statement, continuing lines with a trailing comma and "//   "
     * prefixes for COND, PARM and symbols.
     */
    public void generate(PrintStream ps, boolean asJCL) {
        String[] stepNames = stepName.split("\\.");

        // For example, "PROC1.STEP2" prints as "//STEP2".
        ps.print("//" + stepNames[stepNames.length - 1]);   // regardless of if it is "fully-qualified" or not, we just want the last guys
        if (stepPgm != null)
            ps.print("   EXEC PGM=" + stepPgm);
        if (stepProc != null)
            ps.print("   EXEC PROC=" + stepProc);

        // Prints e.g. COND=((4,LT,STEP1),EVEN), with commas between entries and the proc step name
        // joined by a dot.
        if (stepCond != null) {
            ps.println(",");
            ps.print("//   COND=(");
            StepCardCond aCond = stepCond;
            while (aCond != null) {
                if (aCond.stepCardCondOperator1 == StepCardCondOperator.EVEN)
                    ps.print("EVEN");
                else if (aCond.stepCardCondOperator1 == StepCardCondOperator.ONLY)
                    ps.print("ONLY");
                else {
                    ps.print("(" + aCond.stepCardCondReturnCode + "," + aCond.stepCardCondOperator2.toString()
                            + ((aCond.stepCardCondProcStepName == null && aCond.stepCardCondStepName == null) ? "" : ","));
                    if (aCond.stepCardCondProcStepName != null)
                        ps.print(aCond.stepCardCondProcStepName + ".");
                    ps.print((aCond.stepCardCondStepName != null ? aCond.stepCardCondStepName : "") + ")");
                }
                aCond = aCond.next;
                if (aCond != null)  // there are more
                    ps.print(",");
            }
            ps.print(")");
        }

        if (stepParm != null) {
            ps.println(",");
            ps.print("//   PARM='" + stepParm + "'");
        }

        if (stepSymbols != null) {

            // Only the first stepProcParmCount symbols are printed, each evaluated against the
            // whole symbol list.
            int count = stepProcParmCount;
            for (NameValue aNV : stepSymbols) {
                if (count-- <= 0)
                    break;
                ps.println(",");
                ps.print("//   " + aNV.name + "='" + aNV.evaluate(stepSymbols) + "'");
            }
        }

        ps.println(""); // finish the line

    }

    public void add(JES2Command jes2Command) {
        if (this.jes2Commands == null) {
            this.jes2Commands = new LinkedList<JES2Command>();
        }
        this.jes2Commands.add(jes2Command);
    }

    public void copyAssgns() {
        // For all items in the enclosing JobCard's inJobASSGNs, add them to the StepCard's stepDDs
        // unless there is already a ddName in the stepDDs

        if (inJob == null || inJob.jobASSGNs == null)
            return;

        // Only job-level assignments with a dataset, immediate data, DUMMY or a SYSOUT class other
        // than blank are considered.
        for (DDCard aGlobalASSGN : inJob.jobASSGNs) {
            if (aGlobalASSGN.ddDSN != null || aGlobalASSGN.ddImmediate || aGlobalASSGN.ddDummy || aGlobalASSGN.ddSysout.charAt(0) != ' ') {
                boolean needit = true;

                for (DDCard aStepDD : stepDDs) {
                    if (aGlobalASSGN.ddName.equals(aStepDD.ddName)) {
                        needit = false;
                        break;
                    }
                }
                // The job-level card itself is added through add(DDCard), so its owning step is
                // rebound to this step and the sort-work filter applies.
                if (needit)
                    this.add(aGlobalASSGN);
            }
        }
    }

    /**
     * True only for a SORT or SYNCSORT step with a SORTIN-prefixed DD whose DCB organization is
     * VSAM.
     */
    public boolean stepHasVSAMSort() {
        try {
            boolean isSortPGM;
            isSortPGM = "SORT".equalsIgnoreCase(this.stepPgm) || "SYNCSORT".equalsIgnoreCase(this.stepPgm);

            boolean vsamFileIsSORTIN = this.stepDDs.stream().anyMatch(dd -> dd.ddName.startsWith("SORTIN") && dd.ddDCB.getOrganization() == DCB.Organization.VS);

            return isSortPGM && vsamFileIsSORTIN;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{e.getMessage()});
            return false;
        }
    }


    /**
     * Set to an empty list by the first constructor and shared by reference by both copy
     * constructors.
     */
    public List<QueueCard> queueCards;

    public void addQueueCard(QueueCard queueCard) {
        queueCards.add(queueCard);
    }

    public void addQueueCards(List<QueueCard> queueCards) {
        this.queueCards.addAll(queueCards);
    }

    /**
     * Returns a new list of copies made by QueueCard's copy constructor, or null when there is no
     * list.
     */
    public List<QueueCard> getQueueCardsCopy() {
        if (queueCards == null) {
            return null;
        }
        List<QueueCard> copies = new ArrayList<>();
        for (QueueCard qc : queueCards) {
            copies.add(new QueueCard(qc));
        }
        return copies;
    }


    public List<QueueCard> getQueueCards() {
        return queueCards;
    }

    /**
     * Keeps only queue cards with a destination; the list must be non-null.
     */
    public List<QueueCard> getQueueCardsWithDest() {
        return queueCards.stream().filter(q -> q.getDestination() != null).collect(Collectors.toList());
    }

    /**
     * Returns matching DD names in lower case, or an empty list when the step has no DD list.
     */
    public List<String> getDDCardsNamesByPredicate(Predicate<DDCard> predicate) {
        if (stepDDs == null) {
            return new ArrayList<>();
        }
        return stepDDs.stream().filter(predicate).map(d -> d.getDDName().toLowerCase()).collect(Collectors.toList());
    }

    /**
     * Returns the first matching DD in coding order, or null.
     */
    public DDCard getStepDDCardByDDName(Predicate<DDCard> predicate) {
        return stepDDs.stream().filter(predicate).findFirst().orElse(null);
    }

    /**
     * A locally set true wins; otherwise the enclosing job's answer is used when there is a job.
     */
    public boolean hasAssignReaderToSysXXX() {
        if (inJob != null && !hasAssignReaderToSysXXX) {
            return this.inJob.hasAssignReaderToSysXXX();
        }
        return hasAssignReaderToSysXXX;
    }

    public void setHasAssignReaderToSysXXX(boolean hasAssignReaderToSysXXX) {
        this.hasAssignReaderToSysXXX = hasAssignReaderToSysXXX;
    }

    public void setVSEStepHasPAUSE() {
        this.vseStepcardProps = VSESpecificStepCardsProps.PAUSESTEP;
    }


    public boolean isStepWithPause() {
        return this.vseStepcardProps == VSESpecificStepCardsProps.PAUSESTEP;
    }

    /**
     * Prefixes "STEP " and keeps the text after the first space with its own leading space, so
     * "STEP1" gives "STEP STEP1" and "A B" gives "STEP A  B".
     */
    public void setCommentStepName(String stepName) {
        stepName = stepName.trim();
        int firstIntervalPosition = stepName.indexOf(" ");
        String finalName = "STEP ";
        if (firstIntervalPosition > 0) {
            finalName += stepName.substring(0, firstIntervalPosition);

            finalName += " " + stepName.substring(firstIntervalPosition);
        } else {
            finalName += stepName;
        }
        stepCommentName = finalName.trim();

    }

    /**
     * Returns the label of the containing procedure, or null when the step is not inside a
     * ProcCard.
     */
    public String getProcName() {
        if (this.getContainedIn() != null && this.getContainedIn() instanceof ProcCard) {
            return ((ProcCard) this.getContainedIn()).procLabel;
        }
        return null;
    }



}
