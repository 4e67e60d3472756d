/*
 * Models a parsed conditional card whose kind is inferred from which fields are set: an expression
 * alone means IF, a link to an IF means ELSE, a label with the goto flag means GOTO, and a bare
 * label is the /. card. setGotoLabel joins a GOTO to its target so that isGotoExecutable can cover
 * the cards between them, and evaluate ANDs a card's own test with the card it is embedded in.
 */
package com.welbenex.jcl;

/**
 * 
 * Class for managing parsed IF control cards
 *
 */

public class IfThenElseCard extends com.welbenex.jcl.Statement {
	private String ifLabel;
	private boolean isGoto;
	private com.welbenex.jcl.Expression expression;
	private IfThenElseCard dependingOn;
	private IfThenElseCard endPoint;
	
	public IfThenElseCard(IfThenElseCard in, String item1, com.welbenex.jcl.Expression item2) {
		super(in);
		ifLabel = item1;
		isGoto = false;
		expression = item2;
		endPoint = null;
		dependingOn = null;
	}

	/**
	 * With no explicit super call, this takes a fresh card number and has no embedding.
	 */
	public IfThenElseCard(IfThenElseCard correspondingThen, String item1) {
		ifLabel = item1;
		isGoto = false;
		expression = null;
		dependingOn = correspondingThen;
		endPoint = null;
	}

	public IfThenElseCard(com.welbenex.jcl.Expression item1) {
		ifLabel = null;
		isGoto = false;
		expression = item1;
		endPoint = null;
		dependingOn = null;
	}
	
	public IfThenElseCard(IfThenElseCard in, boolean isGotoOrLabelStmt, String label) {
		super(in);
		ifLabel = label;
		isGoto = isGotoOrLabelStmt;
		expression = null;
		endPoint = null;
		dependingOn = null;		
	}
	
	@Override
	public String toString() {
		return (isGoto()? "GOTO Card" : isIfThen() ? "IF Card" : isElse() ? "ELSE Card" : isEnd() ? "/. Card" : "") + (ifLabel != null? " LABEL=" + ifLabel : "");
	}
	
	public String label() {
		return ifLabel;
	}
	
	public boolean isIfThen() {
		return expression != null && dependingOn == null;
	}

	public boolean isElse() {
		return expression == null && dependingOn != null;
	}
	
	public boolean isEnd() {				
		return ifLabel != null && isGoto == false && expression == null && dependingOn == null;
	}

	public boolean isGoto() {
		return ifLabel != null && isGoto == true && expression == null && dependingOn == null;
	}
	
	public IfThenElseCard getEndPoint() {
		assert(isGoto);
		return endPoint;
	}

	/**
	 * The line must lie strictly between the two cards: for a GOTO at card 5 and its label at card
	 * 9, card 7 is in range but cards 5 and 9 are not.
	 */
	public boolean isGotoExecutable(int lineCardNumber) {
		return getEndPoint() != null && cardNumber() < lineCardNumber && getEndPoint().cardNumber() > lineCardNumber;
	}

	public void setGotoLabel(IfThenElseCard correspondingLabel) {
		assert(isGoto == true);
		endPoint = correspondingLabel;
	}
	
	
	public boolean evaluate(com.welbenex.jcl.NameValue localVars, boolean negate) {		
		if (isEmbedded()) {
			// The enclosing card is tested unnegated, so an ELSE of a nested IF yields outer and
			// not inner.
			boolean rc = getEmbeddedIn().evaluate(localVars, false);						
			if (negate)
				return rc && !expression.evaluate(localVars);
			else
				return rc && expression.evaluate(localVars);
		}
		else if (dependingOn != null)
			return dependingOn.evaluate(localVars, true);
		
		if (negate)
			return !expression.evaluate(localVars);
		else
			return expression.evaluate(localVars);
	}
	
	
}
