package com.welbenex.jcl;

import java.io.PrintStream;

/** Base class for any job stream statement
 */
public class Statement {

    /** Running card order, kept per thread */
    private static ThreadLocal<Integer> CardOrder = new ThreadLocal<Integer>() {
	@Override
	public Integer initialValue() {
	    return 0;
	}
    };

    /** Parsed IF/THEN/ELSE condition */
    private IfThenElseCard embeddedIn;
    
    /** Surrounding statement */
    private Statement containedIn;

    /** Order number of this card */
    private int cardNumber;

    /** Cached executability result */
    private Boolean result;
    
    /** Current (PROC/STEP) context */
    private String currentContext;
    
    /** Initialze a Statement */
    public Statement() {
	// Each new statement advances this thread's counter and takes the new value, so the first card
	// after start is number 1 and later cards count up in parse order.
	CardOrder.set(CardOrder.get() + 1);
	cardNumber = CardOrder.get();
	embeddedIn = null;
	containedIn = null;
	result = null;
    }
    
    /** Copy a Statement */
    public Statement(Statement cpy) {
	// A copy keeps the original's card number, containers and cached result, and does not advance
	// the card order; currentContext is not copied.
	cardNumber = cpy.cardNumber;
	embeddedIn = cpy.embeddedIn;
	containedIn = cpy.containedIn;
	result = cpy.result;
    }

    /** Initialze a Statement */
    public Statement(IfThenElseCard in) {
	CardOrder.set(CardOrder.get() + 1);
	cardNumber = CardOrder.get();
	embeddedIn = in;
	containedIn = null;
	result = null;
    }

    /** @return the card number */
    public int cardNumber() {
	return cardNumber;
    }

    /** Set the card number */
    public void cardNumber(int num) {
	cardNumber = num;
    }

    /** Reset the card number to the next card order */
    public void resetCardNumber(IfThenElseCard in) {
	// Gives the statement a fresh number after all cards parsed so far; a null condition leaves
	// the existing IF/THEN/ELSE link in place.
	CardOrder.set(CardOrder.get() + 1);
	cardNumber = CardOrder.get();
	if (in != null) {
	    embeddedIn = in;
	}
    }

    /** @param in the If condition */
    public void setEmbeddedIn(IfThenElseCard in) {
	embeddedIn = in;
    }

    /** @param in the surrounding statement */
    public void setContainedIn(Statement in) {
	containedIn = in;
    }

    /** @return true if embedded in If condition */
    public boolean isEmbedded() {
	return embeddedIn != null;
    }

    /** @return the embedded in card */
    public IfThenElseCard getEmbeddedIn() {
	return embeddedIn;
    }

    /** @return the contained in card */
    public Statement getContainedIn() {
	return containedIn;
    }

    /**  Walk up the containing statements and return a pointer to the JobCard */
    public JobCard findJobCard() {
	Statement upTheHierarchy = this;
	// Stops at the first JobCard above this statement; returns null when the chain ends without
	// one.
	while(upTheHierarchy != null && !(upTheHierarchy instanceof JobCard)) {
	    upTheHierarchy = upTheHierarchy.getContainedIn();
	}
	return (JobCard)upTheHierarchy;
    }

    /** Reset the card order */
    public static void resetCardOrder() {
	// Sets the counter to 1, so the next constructed statement is numbered 2.
	CardOrder.set(1);
    }
    
    public boolean isExecutable(NameValue localVars) {
    	// Once computed, the answer is reused until resetResults() or isExecutable2() clears it,
    	// even if localVars change.
    	if (result != null) {
	    return result;
	}
    	if (embeddedIn != null  && !embeddedIn.evaluate(localVars, false))  {
	    result = false;
	    return false;
	}
	// Look for possible GOTO over this statement
    	JobCard jc = findJobCard();
    	// Only JCS-flavor jobs check whether an earlier GOTO jumps over this card.
    	if (jc != null && jc.jobFlavor == JobCard.Flavor.JCS) {
    		if (jc.jobIfThenElses != null) {
    			for(IfThenElseCard aStmt : jc.jobIfThenElses) {
    				// A GOTO in another PROC/STEP context is ignored; the job-name test compares
    				// references, not string contents.
    				boolean contextViolation = 
    						(aStmt.getCurrentContext() != null && getCurrentContext() != null && this.currentContext != jc.getJobName() &&
    								!aStmt.getCurrentContext().equals(getCurrentContext()));
    				// Any one GOTO that covers this card number and is itself executable makes
    				// this statement non-executable.
    				if (!contextViolation && aStmt.isGotoExecutable(this.cardNumber) && aStmt.isExecutable(localVars)) {
    					result = false;
    					return false;
    				}
    			}	
    		}
    	}
    	result = true;
	return true;
    }
    
    public boolean executeSetStatements(NameValue localVars) {
    	if (result != null) {
	    return result;
	}
    	// Only the enclosing IF condition is checked here, not GOTOs; it shares the cached result
    	// with isExecutable().
    	if (embeddedIn != null  && !embeddedIn.evaluate(localVars, false))  {
	    result = false;
	    return false;
	}
    	result = true;
	return true;
    }

    /** Evaluate isExecutable() without keeping the result */
    public boolean isExecutable2(NameValue localVars) {
	boolean rc = isExecutable(localVars);
	result = null;
	return rc;
    }

    /** Reset the results computed to null */
    public void resetResults() {
	result = null;
    }

    /** Write the statement to a stream; does nothing in the base class
     * @param ps the PrintStream to use
     * @param asJCL output format flag
     */
    public void generate(PrintStream ps, boolean asJCL) {}

    /** @return the currentContext */
    public String getCurrentContext() {
		return currentContext;
	}

    /** @param currentContext the currentContext to set */
	public void setCurrentContext(String currentContext) {
		this.currentContext = currentContext;
	}    

}
