/*
 * Holds one return-code condition for a named step and tests a step's return code against it. The
 * factories build either a direct check against one code or an inclusive range check.
 * `evaluateCondition` first matches the step name, then sends the code to `directCheck` or
 * `rangeCheck` by check kind. Condition text is parsed with `Condition.valueOf`, so any name
 * outside EQ, NE, GT, GE, LT and LE throws `IllegalArgumentException` at creation.
 */
package com.welbenex.jcl;

public class StepConditionCheck {

    public final String stepName;
    public final ConditionCheck conditionCheck;
    public final Condition condition;
    public final int rangeLower;
    public final int rangeUpper;

    private StepConditionCheck(String stepName, ConditionCheck conditionCheck, Condition condition, int rangeLower,
            int rangeUpper) {
        this.stepName = stepName;
        this.condition = condition;
        this.conditionCheck = conditionCheck;
        this.rangeLower = rangeLower;
        this.rangeUpper = rangeUpper;
    }

    /**
     * Any of the six conditions parses here, but `rangeCheck` returns true only for EQ, so other
     * conditions make this check always false.
     */
    public static StepConditionCheck createRangeSCC(String stepName, String condtion, int rangeLower, int rangeUpper) {
        return new StepConditionCheck(stepName, ConditionCheck.RANGE_RC, Condition.valueOf(condtion), rangeLower,
                rangeUpper);
    }

    public static StepConditionCheck createDirectSCC(String stepName, String condtion, int rc) {
        // The single code fills both bounds; `directCheck` and `toString` read only `rangeUpper`.
        return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, Condition.valueOf(condtion), rc, rc);
    }

    public boolean evaluateCondition(String stepName, int stepRC) {
        // If for this step, see if we meet the condition
        if (stepName.equalsIgnoreCase(this.stepName)) {
            if (ConditionCheck.DIRECT_RC == conditionCheck) {
                return directCheck(stepRC);
            } else if (ConditionCheck.RANGE_RC == conditionCheck) {
                return rangeCheck(stepRC);
            }
            return false;
        }
        // Not for this step
        return false;
    }

    private boolean rangeCheck(int stepRC) {
        switch (condition) {
        case EQ:
            // Both bounds are inclusive: with bounds 4 and 8, codes 4 through 8 pass and 9 fails.
            return stepRC >= rangeLower && stepRC <= rangeUpper;
        default:
            return false;
        }
    }

    private boolean directCheck(int stepRC) {
        switch (condition) {
        case EQ:
            return stepRC == rangeUpper;
        case NE:
            return stepRC != rangeUpper;
        case GT:
            return stepRC > rangeUpper;
        case GE:
            return stepRC >= rangeUpper;
        case LT:
            return stepRC < rangeUpper;
        case LE:
            return stepRC <= rangeUpper;
        default:
            return false;
        }
    }

    private enum ConditionCheck {
        DIRECT_RC, RANGE_RC
    }

    private enum Condition {
        EQ, NE, GT, GE, LT, LE
    }

    @Override
    public String toString() {
        if (conditionCheck == ConditionCheck.DIRECT_RC) {
            // For example, code 4 with GT for STEP1 renders as `#SCC,COND=(4,GT,STEP1)`.
            return "#SCC,COND=(" + rangeUpper + "," + condition.name() + "," + stepName + ")";
        } else {
            return "#SCC,COND=(" + rangeLower + "-" + rangeUpper + "," + condition.name() + "," + stepName + ")";
        }
    }
}
