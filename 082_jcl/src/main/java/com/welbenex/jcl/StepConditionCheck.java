package com.welbenex.jcl;

/**
 * Simulates the COND= parameter on job step declarations: each instance holds
 * one return code condition against a named step.
 */
public class StepConditionCheck {
	public final String stepName;
	public final ConditionCheck conditionCheck;
	public final Condition condition;
	public final int rangeLower;
	public final int rangeUpper;

	/**
	 * When set, stepName is treated as a suffix and matches any step name ending
	 * with it (shown as "*-" in the directive), so conditions inside inlined PROC
	 * expansions can refer to their steps.
	 */
	public boolean isAlias;

	private enum ConditionCheck {DIRECT_RC, RANGE_RC};
	private enum Condition {EQ, NE, GT, GE, LT, LE};

	private StepConditionCheck(String stepName, ConditionCheck conditionCheck, Condition condition, int rangeLower, int rangeUpper) {
		this.stepName = stepName;
		this.condition = condition;
		this.conditionCheck = conditionCheck;
		this.rangeLower = rangeLower;
		this.rangeUpper = rangeUpper;
		this.isAlias = false;
	}

	/**
	 * Create a range condition check for use after a STEP declared in // JCL
	 * This exists to simulate COND= parameter behavior in JCL execution.
	 * The typical format is #SCC,COND=(0-32,EQ,A.STEP1) where A.STEP1 is a step
	 * previously in the job JCL declared as EXEC PGM=something. The condition
	 * holds if and only if the A.STEP1 step RC is between 0 and 32.
	 * Only EQ is evaluated for ranges; any other condition never holds.
	 * @param stepName The step name the condition refers to (e.g. "A").
	 * @param condtion One of EQ, NE, GT, GE, LT or LE
	 * @param rangeLower the low range, inclusive
	 * @param rangeUpper the higher range, inclusive
	 * @return SCC of this configuration
	 */
	public static StepConditionCheck createRangeSCC(String stepName, String condtion, int rangeLower, int rangeUpper) {
		// Condition.valueOf is case-sensitive and throws IllegalArgumentException for anything
		// other than the six upper-case names, or NullPointerException for null.
		return new StepConditionCheck(stepName, ConditionCheck.RANGE_RC, Condition.valueOf(condtion) , rangeLower, rangeUpper);
	}

	/**
	 * Create a direct condition check for use after a STEP declared in // JCL
	 * This exists to simulate COND= parameter behavior in JCL execution.
	 * The typical format is #SCC,COND=(4,GT,A.STEP1) where A.STEP1 is a step
	 * previously in the job JCL declared as EXEC PGM=something. The condition
	 * holds if the comparison of 4 against the A.STEP1 step RC is true.
	 * @param stepName The step name the condition refers to (e.g. "A").
	 * @param condtion One of EQ, NE, GT, GE, LT or LE
	 * @param rc The comparison RC.
	 * @return SCC of this configuration
	 */
	public static StepConditionCheck createDirectSCC(String stepName, String condtion, int rc) {
		// A direct check stores rc in both bounds; directCheck and toString read only rangeUpper.
		return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, Condition.valueOf(condtion) , rc, rc);
	}

	/**
	 * Does another step have an SCC affected by this step's RC?
	 * @param stepName name of potentially affected step
	 * @return yes if SCC exists; false if not
	 */
	public boolean stepNameHasSCC(String stepName) {
		// Alias matching is a plain suffix test, so "*-STEP1" also matches "XSTEP1".
		if (isAlias) return stepName.endsWith(this.stepName);
		return stepName.equalsIgnoreCase(this.stepName);
	}

	/**
	 * Evaluate Condition for current JCL step
	 * @param stepName to be tested
	 * @param stepRC return code of that step
	 * @return true if condition evaluates to true for trigger to happen
	 */
	public boolean evaluateCondition(String stepName, int stepRC) {
		// An exact match ignores case, but the alias suffix match is case-sensitive;
		// stepNameHasSCC follows the same rule, so keep the two in step.
		if (!stepName.equalsIgnoreCase(this.stepName) && !(isAlias ? stepName.endsWith(this.stepName) : false)) return false;
		if (ConditionCheck.DIRECT_RC == conditionCheck) return directCheck(stepRC);
		else if (ConditionCheck.RANGE_RC == conditionCheck) return rangeCheck(stepRC);
		else return false;
	}

	private boolean rangeCheck(int stepRC) {
		switch (condition) {
			case EQ:
				// Both bounds are inclusive: with 0-32, RCs 0 and 32 hold and 33 does not. When
				// rangeLower is greater than rangeUpper, no RC holds.
				return (stepRC >= this.rangeLower) && (stepRC <= this.rangeUpper);
			default:
				return false;
		}
	}

	// Compares the configured RC against the step RC, as in JCL COND=(rc,op)
	private boolean directCheck(int stepRC) {
		switch (condition) {
			case EQ:
				return (stepRC == this.rangeUpper);
			case NE:
				return (stepRC != this.rangeUpper);
			case GT:
				// The configured RC is the left operand, so GT holds when the step RC is below it:
				// COND=(4,GT,X) is true for RC 0 through 3.
				return (this.rangeUpper > stepRC);
			case GE:
				return (this.rangeUpper >= stepRC);
			case LT:
				return (this.rangeUpper < stepRC);
			case LE:
				return (this.rangeUpper <= stepRC);
			default:
				return false;
		}
	}

	@Override
	public String toString() {
		if (this.conditionCheck == ConditionCheck.DIRECT_RC)
			return "#SCC,COND=("+this.rangeUpper+","+this.condition.name()+", "+(isAlias?"*-":"")
				+this.stepName+")";
		return "#SCC,COND=("+this.rangeLower+"-"+this.rangeUpper+","+this.condition.name()+","+(isAlias?"*-":"")
			+this.stepName+")";
	}
}
