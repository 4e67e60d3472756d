/*
 * Base for parsed cards, each numbered from a per-thread counter as it is built, while the copy
 * constructor keeps the source's number and links. Cards record the conditional card they sit in
 * and the statement containing them, and findJobCard climbs the containment chain. isExecutable
 * decides once per card and caches the answer: false when the enclosing condition fails or, in a
 * JCS job, when an active GOTO's range covers the card.
 */
package com.welbenex.jcl;

import java.io.PrintStream;
import java.util.stream.Collectors;

/**
 * 
 * Base class for all JCL statement types such as DD Card, JOB Card etc.
 *
 */

public class Statement {
	/**
	 * The counter starts at 0, so the first card built on a thread gets number 1, but after
	 * resetCardOrder the next card gets 2.
	 */
	private static ThreadLocal<Integer> CardOrder = new ThreadLocal<Integer>() { 
	    @Override 
	    public Integer initialValue() { 
	        return 0; 
	    } 
	}; 
	private IfThenElseCard embeddedIn;
	private Statement containedIn;
	private int cardNumber;
	private Boolean result;
	
	public Statement() {
		CardOrder.set(CardOrder.get() + 1);
		cardNumber = CardOrder.get();		
		embeddedIn = null;
		containedIn = null;
		result = null;
	}

	public Statement(Statement cpy) {
		cardNumber = cpy.cardNumber;
		embeddedIn = cpy.embeddedIn;
		containedIn = cpy.containedIn; 
		result = cpy.result;
	}
	
	public Statement(IfThenElseCard in) {
		CardOrder.set(CardOrder.get() + 1);
		cardNumber = CardOrder.get();
		embeddedIn = in;
		containedIn = null;
		result = null;
	}
	
	public int cardNumber() {
		return cardNumber;
	}
	
	public void cardNumber(int num) {
		cardNumber = num;
	}
	
	public void resetCardNumber(IfThenElseCard in) {
		CardOrder.set(CardOrder.get() + 1);
		cardNumber = CardOrder.get();
		// A null argument keeps the existing embedding.
		if (in != null)
			embeddedIn = in;
	}
	
	public void setEmbeddedIn(IfThenElseCard in) {
		embeddedIn = in;
	}

	public void setContainedIn(Statement in) {
		containedIn = in;
	}
	
	public boolean isEmbedded() {
		return embeddedIn != null;
	}
	
	public IfThenElseCard getEmbeddedIn() {
		return embeddedIn;
	}
	
	public Statement getContainedIn() {
		return containedIn;
	}
	
	public JobCard findJobCard() {
		Statement upTheHierarchy = this;
		// Returns null when no JobCard is found up the chain.
		while (upTheHierarchy != null && upTheHierarchy instanceof JobCard == false)
			upTheHierarchy = upTheHierarchy.getContainedIn();
		return (JobCard) upTheHierarchy;			
	}
	
	public static void resetCardOrder() {
		CardOrder.set(1);
	}		
		
	public boolean isExecutable(com.welbenex.jcl.NameValue localVars) {
		// Once set, the cached result is returned even if localVars has changed.
		if (result != null)			
			return result;
		if (embeddedIn != null && !embeddedIn.evaluate(localVars, false)) {
			result = false;
			return false;
		}			
		JobCard jc = findJobCard();
		if (jc != null) {
			if (jc.jobFlavor == JobCard.Flavor.JCS && jc.jobIfThenElses != null) {
				for (IfThenElseCard aStmt: jc.jobIfThenElses.stream().filter(IfThenElseCard::isGoto).collect(Collectors.toList())) {
					if (aStmt.isGotoExecutable(cardNumber)) {						
						boolean isValid = true;
						// A GOTO inside a conditional skips cards only when that condition holds.
						if (aStmt.getEmbeddedIn() != null)
							isValid = aStmt.getEmbeddedIn().evaluate(localVars, false);
						if (isValid) {
							result = false;
							return false;
						}
					}
				}													
			}				
		}
		
		result = true;				
		return true;
	}

	public boolean executeSetStatements(com.welbenex.jcl.NameValue localVars) {
		// This shares the cache with isExecutable, so whichever runs first fixes the answer for
		// both.
		if (result != null)			
			return result;
		if (embeddedIn != null && !embeddedIn.evaluate(localVars, false)) {
			result = false;
			return false;
		}				
		result = true;				
		return true;
	}
	
	public boolean isExecutable2(com.welbenex.jcl.NameValue localVars) {
		boolean rc = isExecutable(localVars);
		// Clearing the cache after the call makes the next check recompute.
		result = null;
		return rc;
	}
	
	public void generate(PrintStream ps, boolean asJCL) {
		/* Do nothing */
	}
		

}
