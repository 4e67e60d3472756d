package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple Step Condition Checking class to return JCL Step Condition check details
 * and evaluate incoming return codes. 
 */
public class StepConditionCheck {
	
	private enum ConditionCheck{
		DIRECT_RC,
		RANGE_RC
	}
	private enum Condition{
		EQ, // Equal To
		NE, // Not Equal To
		GT, // Greater Than
		GE, // Greater Equal
		LT, // Less Than
		LE  // Less Equal
	}
	
	public final String stepName;
	public final ConditionCheck conditionCheck;
	public final Condition condition;
	public final int rangeLower;
	public final int rangeUpper;
	public boolean isGlobalExclusion;
	public List<String> excludedStepNames = new ArrayList<String>();
	
	private StepConditionCheck(
			String stepName,
			ConditionCheck checkType,
			Condition condition,
			int rangeLower,
			int rangeUpper) {
		
		this.stepName = stepName;
		this.condition = condition;
		this.conditionCheck = checkType;
		this.rangeLower = rangeLower;
		this.rangeUpper = rangeUpper;
		this.isGlobalExclusion = false;
	}

	/**
	 * Factory methods for SCC creation
	 * */
	
	// Create methods take straight from #SCC detail
	
	public static StepConditionCheck createRangeSCC(
			String stepName,
			String condtion,
			int rangeLower,
			int rangeUpper) {
		
		// Throws IllegalArgumentException when the condition text is not an exact enum name such
		// as "EQ".
		return new StepConditionCheck(stepName, ConditionCheck.RANGE_RC, Condition.valueOf(condtion), rangeLower, rangeUpper);
	}
	
	public static StepConditionCheck createDirectSCC(
			String stepName,
			String condtion,
			int rc) {
		
		// Direct checks store the single rc as both bounds.
		return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, Condition.valueOf(condtion), rc, rc);
	}

	/**
	 * Method to make a quick yes no check if the stepname "HasSCCs"
	 * */
	public boolean stepNameHasSCC(String stepName) {
		boolean stepNameIsSame = compareStepNames(stepName, this.stepName);
			
		// A global-exclusion check applies to every step except the excluded names, whatever its
		// own stepName is.
		if (isGlobalExclusion) {// no excluded named steps should be checked.
			return !globalSCCContains(stepName);
		}
		
		return stepNameIsSame;
	}
	
	/** 
	 * Generic evaluator method. It is up to the calling code to determine if the rc evaluates to true.  This only determines
	 * if the provided rc passes the SCC condition check.
	 * */
	public boolean evaluateCondition(String stepName, int stepRC) {
		// Named checks match only their own step; global checks match any step not in
		// excludedStepNames.
		if ( (!isGlobalExclusion && compareStepNames(stepName, this.stepName)) 
				|| 
			(isGlobalExclusion && !globalSCCContains(stepName)) ) {
			
			if (ConditionCheck.DIRECT_RC == conditionCheck) {
				return directCheck(stepRC);
			} else if (ConditionCheck.RANGE_RC == conditionCheck) {
				return rangeCheck(stepRC);
			}
		}
		// A non-matching step never satisfies the condition.
		return false;
	}
	
	public boolean globalSCCContains(String stepName) {
		for (String excludedStepName : excludedStepNames) {
			if (compareStepNames(stepName, excludedStepName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/** 
	 * Helper, generic step name comparison 
	 * Reason being... SCC stores .stepname
	 * but step names very well could be 
	 * different in number component of namespace
	 * 
	 * */
	private boolean  compareStepNames(String jclStep, String compareStep) {
		// Dots are counted to compare names of the same qualification exactly, ignoring case;
		// otherwise a suffix match is used, for example "JOB.STEP1" ends with "STEP1".
		int stepNameDotCount = jclStep.length()-jclStep.replace(".", "").length();
		int excludedStepDotCount = compareStep.length()-compareStep.replace(".", "").length();
		
		if ( stepNameDotCount == excludedStepDotCount) {// need to do a case insensitive equals 
			if (jclStep.equalsIgnoreCase(compareStep)) {
				return true;
			}
		} else {// simple endsWith
			// The suffix match is case sensitive, unlike the equal-depth comparison.
			if (jclStep.endsWith(compareStep)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean rangeCheck(int stepRC) {
		// Ranges support only EQ, meaning rangeLower <= rc <= rangeUpper inclusive; any other
		// condition never matches.
		switch(condition) {
		    case EQ: {
			return stepRC >= rangeLower && stepRC <= rangeUpper;
		    }
		    default: {
			return false;
		    }
		}
	}
	
	
	private boolean directCheck(int stepRC) {
		switch(condition) {
			case EQ: {
				return stepRC == rangeUpper;// will be the same as rangeLow
			}
			case NE: {
				return stepRC != rangeUpper;// will be the same as rangeLow
			}
			// The stored value is on the left, so GT is true when the condition value exceeds the
			// rc, e.g. value 4 with rc 0.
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
		if (this.conditionCheck == ConditionCheck.DIRECT_RC) {
			return "#SCC,COND=(" + this.rangeUpper + "," + this.condition.name() + ", " + (isGlobalExclusion? "*-":"") + this.stepName + ")";
		} else {
			return "#SCC,COND=(" + this.rangeLower +"-" + this.rangeUpper + "," + this.condition.name() + 
					"," + (isGlobalExclusion? "*-":"") + this.stepName + ")";
		}
	}
}
