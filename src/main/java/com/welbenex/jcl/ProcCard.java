package com.welbenex.jcl;

import java.util.LinkedList;

/**
 * A procedure: in-stream (PROC ... PEND) or catalogued (a member of the JCLLIB order or the JCL
 * libraries). Its steps keep their symbolic parameters; procSymbols holds the defaults of the
 * PROC statement.
 */
public class ProcCard extends Statement {
    public String procLabel;
    public NameValue procSymbols;
    public LinkedList<StepCard> procSteps = new LinkedList<>();

    public ProcCard(IfThenElseCard in, String label) {
        super(in);
        procLabel = label;
    }

    public void add(StepCard step) {
        procSteps.add(step);
        // Steps here belong to the procedure, so inJob is not set for them.
        step.setContainedIn(this);
    }

    public StepCard findStep(String stepName) {
        // Names match ignoring case, and a null name finds nothing.
        for (StepCard sc : procSteps)
            if (sc.stepName.equalsIgnoreCase(stepName))
                return sc;
        return null;
    }
}
