/*
 * Holds one return-code condition tied to a job step and tests a step's return code against it. A
 * direct check compares against a single code, and a range check tests that the code lies within
 * inclusive bounds. Once a caller sets isGlobalExclusion, the condition applies to every step not
 * listed in excludedStepNames, instead of only the named step.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

public class StepConditionCheck {
	public final String stepName;
	public final int rangeLower;
	public final int rangeUpper;
	public final ConditionCheck conditionCheck;
	public final Condition condition;
	/**
	 * Starts false in the constructor, and only outside code sets it.
	 */
	public boolean isGlobalExclusion;
	public List<String> excludedStepNames = new ArrayList<>();
	private enum Condition{
		EQ,
		NE,
		GT,
		GE,
		LT,
		LE
	}
	private enum ConditionCheck{
		DIRECT_RC,
		RANGE_RC;
	}
	private StepConditionCheck(String stepName, ConditionCheck conditionCheck, Condition condition, int rangeLower, int rangeUpper) {
		this.stepName=stepName;
		this.condition=condition;
		this.conditionCheck = conditionCheck;
		this.rangeLower = rangeLower;
		this.rangeUpper = rangeUpper;
		this.isGlobalExclusion=false;
	}
	public static StepConditionCheck createRangeSCC(String stepName, String condtion, int rangeLower, int rangeUpper) {
		// Condition.valueOf is case-sensitive and throws IllegalArgumentException for a name
		// outside EQ..LE.
		return new StepConditionCheck(stepName,ConditionCheck.RANGE_RC, Condition.valueOf(condtion), rangeLower, rangeUpper);
	}
	public static StepConditionCheck createDirectSCC(String stepName, String condtion, int rc) {
		// Both bounds hold the single code, and the direct checks read rangeUpper.
		return new StepConditionCheck(stepName,ConditionCheck.DIRECT_RC, Condition.valueOf(condtion), rc, rc);
	}
	public boolean stepNameHasSCC(String stepName) {
		// The named-step match ignores case, but the exclusion-list lookup is case-sensitive.
		boolean stepNameIsSame=stepName.equalsIgnoreCase(this.stepName);
		if(this.isGlobalExclusion) {
			return !excludedStepNames.contains(stepName);
		}
		else {
			return stepNameIsSame;
		}
	}
	public boolean evaluateCondition(String stepName, int stepRC) {
		if(((!isGlobalExclusion )&&(stepName.equalsIgnoreCase(this.stepName)))
		||((isGlobalExclusion) && (!excludedStepNames.contains(stepName)))) {
			if(ConditionCheck.DIRECT_RC==this.conditionCheck)
				return directCheck(stepRC);
			else if(ConditionCheck.RANGE_RC==this.conditionCheck) {
				return rangeCheck(stepRC);
			}
			else
				return false;
		}
		else
			return false;
	}
	private boolean rangeCheck(int stepRC) {
		switch(this.condition) {
		case EQ:
			// Both bounds are inclusive, so for 4-8 a return code of 8 matches. Any other
			// condition never matches a range.
			return stepRC>=rangeLower && stepRC<=rangeUpper;
		default:
			return false;
		}
	}
	// The configured code is the left operand, the step's return code the right one
	private boolean directCheck(int stepRC) {
		switch(this.condition) {
		case EQ:
			return stepRC==rangeUpper;
		case NE:
			return stepRC!=rangeUpper;
		case GT:
			// With a configured 4 and step code 0, GT holds because 4>0.
			return rangeUpper>stepRC;
		case GE:
			return rangeUpper>=stepRC;
		case LT:
			return rangeUpper<stepRC;
		case LE:
			return rangeUpper<=stepRC;
		}
		return false;
	}
	@Override 
	public String toString() {
		if(this.conditionCheck==ConditionCheck.DIRECT_RC)
			return "#SCC,COND=("+this.rangeUpper+","+this.condition.name()+", "+((this.isGlobalExclusion)?"*-":"")+this.stepName +")";
		else
			return "#SCC,COND=("+this.rangeLower+"-"+this.rangeUpper+","+this.condition.name()+","+((this.isGlobalExclusion)?"*-":"")+this.stepName +")";
	}
}
