/*
 * Holds one step condition check: a step name, a comparison, and either one return code or an
 * inclusive range. Instances come only from the two factory methods, which parse the condition
 * text with Condition.valueOf, so an unknown name throws IllegalArgumentException.
 * evaluateCondition matches the step name case-insensitively, then hands the code to directCheck
 * or rangeCheck.
 */
package com.welbenex.jcl;

public class StepConditionCheck {

	public final String stepName;
	public final ConditionCheck conditionCheck;
	public final Condition condition;
	public final int rangeLower;
	public final int rangeUpper;
	
	private enum ConditionCheck { DIRECT_RC, RANGE_RC };
	private enum Condition { EQ, NE, GT, GE, LT, LE };

	private StepConditionCheck( String stepName, ConditionCheck conditionCheck, Condition condition, int rangeLower, int rangeUpper ) {
		this.stepName = stepName;
		this.condition = condition;
		this.conditionCheck = conditionCheck;
		this.rangeLower = rangeLower;
		this.rangeUpper = rangeUpper;
	}

	public static StepConditionCheck createRangeSCC( String stepName, String condtion, int rangeLower, int rangeUpper) {
		return new StepConditionCheck( stepName, ConditionCheck.RANGE_RC, Condition.valueOf( condtion ), rangeLower, rangeUpper);
	}

	public static StepConditionCheck createDirectSCC( String stepName, String condtion, int rc) {
		// The single code is stored in both bounds; directCheck and toString read rangeUpper.
		return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, Condition.valueOf( condtion ), rc, rc);
	}

	public boolean stepNameHasSCC( String stepName ) {
		return stepName.equalsIgnoreCase( this.stepName );
	}
	
	public boolean evaluateCondition(String stepName, int stepRC) {
		boolean retVal = false;
		
		// Any other step name gives false without looking at the code.
		if (! stepName.equalsIgnoreCase( this.stepName ) ) {
			retVal = false;
		}
		else if (ConditionCheck.DIRECT_RC ==  this.conditionCheck) {
			retVal = directCheck( stepRC );
		}
		else if (ConditionCheck.RANGE_RC == this.conditionCheck) {
			retVal = rangeCheck( stepRC );
		}
		
		return retVal;
	}
	
	private boolean rangeCheck( int stepRC ) {
		boolean retVal = false;

		// Ranges handle only EQ, with inclusive bounds: lower 4 and upper 8 give true for codes 4
		// through 8, and any other condition gives false.
		switch( this.condition ) {
		case EQ:
			retVal = stepRC >= this.rangeLower && stepRC <= this.rangeUpper;
			break;
		default:
			retVal = false;
		}
		
		return retVal;
	}
	
	
	private boolean directCheck( int stepRC ) {
		boolean retVal = false;

		switch( this.condition ) {
		case EQ:
			retVal = stepRC == this.rangeUpper;
			break;
		case NE:
			retVal = stepRC != this.rangeUpper;
			break;
		case GT:
			// The stored code is the left operand here and below: GT with stored 4 is true for a
			// step code of 0.
			retVal = this.rangeUpper > stepRC;
			break;
		case GE:
			retVal = this.rangeUpper >= stepRC;
			break;
		case LT:
			retVal = this.rangeUpper < stepRC;
			break;
		case LE:
			retVal = this.rangeUpper <= stepRC;
			break;
		default:
			retVal = false;
		}
				
		return retVal;
	}
	
	@Override
	public String toString() {
		if (this.conditionCheck == ConditionCheck.DIRECT_RC) {
			return "#SCC,COND=(" + rangeUpper + "," + condition.name() + "," + stepName + ")";
		}
		else {
			return "#SCC,COND=(" + rangeLower + "-" + rangeUpper + "," + condition.name() + "," + stepName + ")";			
		}
	}
	
}
