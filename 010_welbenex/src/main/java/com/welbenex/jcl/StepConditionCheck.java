/*
 * Decides whether a step's return code meets a condition tied to one step name or, with
 * isGlobalExclusion set, to every step not listed in excludedStepNames. A direct check compares
 * the code with one value using any of six relations; a range check supports only EQ, meaning the
 * code lies within both bounds inclusive. toString() renders the check in a "#SCC,COND=(...)"
 * form.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

public class StepConditionCheck {

    private enum ConditionCheck {
        DIRECT_RC,
        RANGE_RC
    }

    private enum Condition {
        EQ,
        NE,
        GT,
        GE,
        LT,
        LE
    }

    public final String stepName;
    public final ConditionCheck conditionCheck;
    public final Condition condition;
    public final int rangeLower;
    public final int rangeUpper;
    /**
     * Starts false from both factories; once set, the check applies to every step name absent from
     * excludedStepNames instead of to stepName.
     */
    public boolean isGlobalExclusion;

    public List<String> excludedStepNames = new ArrayList<>();

    private StepConditionCheck(String stepName, ConditionCheck conditionCheck, Condition condition, int rangeLower, int rangeUpper) {
        this.stepName = stepName;
        this.condition = condition;
        this.conditionCheck = conditionCheck;
        this.rangeLower = rangeLower;
        this.rangeUpper = rangeUpper;
        this.isGlobalExclusion = false;
    }

    /**
     * condtion must exactly match an enum name such as "EQ"; valueOf throws
     * IllegalArgumentException otherwise, lowercase included. Only EQ gives a range check that can
     * pass.
     */
    public static StepConditionCheck createRangeSCC(String stepName, String condtion, int rangeLower, int rangeUpper) {
        return new StepConditionCheck(stepName, ConditionCheck.RANGE_RC, Condition.valueOf(condtion), rangeLower, rangeUpper);
    }

    /**
     * The code is stored in both bounds, and directCheck reads rangeUpper.
     */
    public static StepConditionCheck createDirectSCC(String stepName, String condtion, int rc) {
        return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, Condition.valueOf(condtion), rc, rc);
    }

    public boolean stepNameHasSCC(String stepName) {
        boolean stepNameIsSame = stepName.equalsIgnoreCase(this.stepName);
        if (isGlobalExclusion) {
            return !globalSCCContains(stepName);
        } else {
            return stepNameIsSame;
        }
    }

    /**
     * Because && binds tighter than ||, the check runs when the name matches ignoring case without
     * global exclusion, or when global exclusion holds and the step is not excluded; any other
     * step yields false.
     */
    public boolean evaluateCondition(String stepName, int stepRC) {
        if (!isGlobalExclusion && stepName.equalsIgnoreCase(this.stepName)
                || isGlobalExclusion && !globalSCCContains(stepName)) {
            if (ConditionCheck.DIRECT_RC == conditionCheck) {
                return directCheck(stepRC);
            } else if (ConditionCheck.RANGE_RC == conditionCheck) {
                return rangeCheck(stepRC);
            }
        }
        return false;
    }

    // Names with the same number of qualifiers must match whole; otherwise a suffix match is enough.
    public boolean globalSCCContains(String stepName) {
        for (String excludedStepName : excludedStepNames) {
            int stepNameDotCount = (stepName.length() - stepName.replace(".", "").length());
            int excludedStepDotCount = (excludedStepName.length() - excludedStepName.replace(".", "").length());
            if (stepNameDotCount == excludedStepDotCount) {
                if (stepName.equalsIgnoreCase(excludedStepName))
                    return true;
            } else {
                // This suffix test is case-sensitive, unlike the equal-count test; e.g. step
                // "PROC.STEP1" against excluded "STEP1" has 1 versus 0 dots and matches through
                // endsWith.
                if (stepName.endsWith(excludedStepName))
                    return true;
            }
        }
        return false;
    }

    private boolean rangeCheck(int stepRC) {
        switch (condition) {
            case EQ:
                return stepRC >= rangeLower && stepRC <= rangeUpper;
            default:
                return false;
        }
    }

    /**
     * The stored value sits on the left: GT is true when the value exceeds stepRC, so for value 4
     * a code of 0 passes and 8 fails.
     */
    private boolean directCheck(int stepRC) {
        switch (condition) {
            case EQ:
                return stepRC == rangeUpper;
            case NE:
                return stepRC != rangeUpper;
            case GT:
                return rangeUpper > stepRC;
            case GE:
                return rangeUpper >= stepRC;
            case LT:
                return rangeUpper < stepRC;
            case LE:
                return rangeUpper <= stepRC;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        if (conditionCheck == ConditionCheck.DIRECT_RC)
            return "#SCC,COND=(" + rangeUpper + "," + condition.name() + ", " + (isGlobalExclusion ? "*-" : "") + stepName + ")";
        return "#SCC,COND=(" + rangeLower + "-" + rangeUpper + "," + condition.name() + "," + (isGlobalExclusion ? "*-" : "") + stepName + ")";
    }
}
