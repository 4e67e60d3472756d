package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * Base for job cards. Card numbers come from a per-thread counter and give the ordering that GOTO
 * range checks rely on.
 */
public class Statement {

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

    private String currentContext;

    public Statement() {
        CardOrder.set(CardOrder.get() + 1);
        this.cardNumber = CardOrder.get();
        this.embeddedIn = null;
        this.containedIn = null;
        this.result = null;
    }

    /**
     * Copies the card number rather than taking a new one, so the copy keeps its original
     * position. currentContext is not copied.
     */
    public Statement(Statement copy) {
        this.cardNumber = copy.cardNumber;
        this.embeddedIn = copy.embeddedIn;
        this.containedIn = copy.containedIn;
        this.result = copy.result;
    }

    public Statement(IfThenElseCard in) {
        CardOrder.set(CardOrder.get() + 1);
        this.cardNumber = CardOrder.get();
        this.embeddedIn = in;
        this.containedIn = null;
        this.result = null;
    }

    public int cardNumber() {
        return cardNumber;
    }

    public void cardNumber(int num) { cardNumber = num; }

    /**
     * Renumbers the card to the end of the current order. A null argument keeps the existing
     * embedding.
     */
    public void resetCardNumber(IfThenElseCard in) {
        CardOrder.set(CardOrder.get() + 1);
        this.cardNumber = CardOrder.get();
        if (in != null) { this.embeddedIn = in; }
    }

    public void setEmbeddedIn(IfThenElseCard in) {
        this.embeddedIn = in;
    }

    public void setContainedIn(Statement in) { this.containedIn = in; }

    public boolean isEmbedded() {
        return embeddedIn != null;
    }

    public IfThenElseCard getEmbeddedIn() { return embeddedIn; }

    public Statement getContainedIn() { return containedIn; }

    public JobCard findJobCard() {
        Statement upTheHierarchy = this;
        while (upTheHierarchy != null && !(upTheHierarchy instanceof JobCard)) {
            upTheHierarchy = upTheHierarchy.getContainedIn();
        }
        return (JobCard)upTheHierarchy;
    }

    /**
     * Sets the counter to 1, so the next constructed card is numbered 2.
     */
    public static void resetCardOrder() {
        CardOrder.set(1);
    }

    /**
     * The result is cached on this statement and, for embedded statements, on the enclosing card
     * as well. resetResults or isExecutable2 must be used before evaluating again with different
     * variables.
     */
    public boolean  isExecutable(NameValue localVars) {

        //  Simple case : use cached result if found
        if (result != null) {
            return result.booleanValue();
        }

        if (embeddedIn != null) {

            //  Case 2 : We're evaluating an IF/ELSE chain.  See if we've got a cached IF/ELSE result
            //  In which case we can shortcut further processing.
            if (embeddedIn.evalResult != null) {
                return embeddedIn.evalResult.booleanValue();
            }


            //  Case 3 : We're evaluating an ELSE whose result we previously generated for the IF.
            //  We should invert that result
            if (embeddedIn.isElse() && embeddedIn.getDependingOn().evalResult != null) {
                // Inverting the IF's cached result skips the enclosing chain, so it equals
                // evaluate() only when the enclosing chain held.
                embeddedIn.evalResult = !embeddedIn.getDependingOn().evalResult;
                result = embeddedIn.evalResult;
                return embeddedIn.evalResult;
            }

            //  None of those caches applied - evaluate the condition and record the result.
            if (!embeddedIn.evaluate(localVars, false)) {
                result = Boolean.FALSE;
                embeddedIn.evalResult = false;
                return false;
            }

            else {
                result = Boolean.TRUE;
                embeddedIn.evalResult = true;
                return true;
            }

        } else {

            //  For JCS jobs, make sure this statement doesn't live inside a GOTO block.
            JobCard jc = findJobCard();
            // An unembedded JCS statement is skipped when any executable GOTO jumps over it. Only
            // non-JCS jobs, or jobs without IF/GOTO cards, bypass this scan.
            if (jc != null && jc.jobFlavor == JobCard.Flavor.JCS && jc.jobIfThenElses != null) {

                for (IfThenElseCard aStmt : jc.jobIfThenElses) {

                    //  Can only be skipped if we're in the Context that set it up!
                    if ((aStmt.getCurrentContext() != null && getCurrentContext() != null &&
                         !currentContext.equals(jc.getJobName()) &&
                         !aStmt.getCurrentContext().equals(getCurrentContext())) ||
                            !aStmt.isGotoExecutable(cardNumber)) {
                        continue;
                    }
                        if (aStmt.isExecutable(localVars)) {
                            result = Boolean.FALSE;
                            return false;  //  Fail.  We're inside a GOTO block that skips this statement.
                        }
                }
            }

            result = Boolean.TRUE;
            return true;
        }
    }

    /**
     * Unlike isExecutable, this method ignores GOTO ranges and does not fill the card's shared
     * evalResult.
     */
    public boolean  executeSetStatements(NameValue localVars) {

        //  Simple case : use cached result if found
        if (result != null) {
            return result.booleanValue();
        }

        if (embeddedIn != null) {

            //  See if we're set to execute any code or not
            if (!embeddedIn.evaluate(localVars, false)) {
                result = Boolean.FALSE;
                return false;
            }

            result = Boolean.TRUE;
            return true;
        }

        result = Boolean.TRUE;
        return true;
   }

    /**
     * Evaluates without leaving a cached result on this statement. The enclosing card's evalResult
     * still stays set.
     */
    public boolean isExecutable2(NameValue localVars) {

        boolean rc = isExecutable(localVars);

        //  Discard the cached result
        result = null;

        return rc;
    }

    public void generate(PrintStream ps, boolean asJCL) {}

    public void resetResults() {
        result = null;
    }

    public String getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(String currentContext) {
        this.currentContext = currentContext;
    }
}
