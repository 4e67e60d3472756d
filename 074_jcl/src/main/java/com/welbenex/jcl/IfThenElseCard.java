/*
 * Represents one conditional-control card in a job: an IF holding an expression, an ELSE tied to
 * its IF, a GOTO naming a target label, or a plain label card. Which kind a card is follows from
 * which fields are set, as the is* predicates test. Statement.isExecutable calls evaluate for
 * cards embedded in an IF or ELSE, and for JCS jobs asks each GOTO whether it skips a card number.
 * A GOTO's target is linked after construction through setGotoLabel.
 */
package com.welbenex.jcl;

public class IfThenElseCard extends Statement {

    private String ifLabel;
    private boolean isGoto;

    private Expression expression;
    private IfThenElseCard dependingOn;

    private IfThenElseCard endPoint;

    public Boolean evalResult = null;

    public IfThenElseCard(IfThenElseCard in, String l, Expression e) {
        super(in);
        this.ifLabel = l;
        this.isGoto = false;
        this.expression = e;
        this.endPoint = null;
        this.dependingOn = null;
    }

    /**
     * No super(in) call, so the no-arg Statement constructor runs: the ELSE still takes the next
     * card number but starts with no enclosing card.
     */
    public IfThenElseCard(IfThenElseCard correspondingThen, String l) {
        this.ifLabel = l;
        this.isGoto = false;
        this.expression = null;   // None - this is an ELSE
        this.dependingOn = correspondingThen;
        this.endPoint = null;
    }

    public IfThenElseCard(Expression e) {
        this.ifLabel = null;
        this.isGoto = false;
        this.expression = e;
        this.endPoint = null;
        this.dependingOn = null;
    }

    /**
     * gorl true builds a GOTO; false builds a label card, which isEnd reports.
     */
    public IfThenElseCard(IfThenElseCard in, boolean gorl, String l) {
        super(in);
        this.ifLabel = l;
        this.isGoto = gorl;
        this.expression = null;   // None - this is a GOTO or a label
        this.endPoint = null;
        this.dependingOn = null;
    }

    @Override
    public String toString() {
        return (isGoto() ? "GOTO Card" : isIfThen() ? "IF Card" : isElse() ? "ELSE Card" : isEnd() ? "/. Card" : "") + (ifLabel != null ? " LABEL=" + ifLabel : "");
    }

    public String label() {
        return ifLabel;
    }

    public boolean isIfThen() {
        return expression != null && dependingOn == null;
    }

    public IfThenElseCard getDependingOn() { return dependingOn; }

    public boolean isElse() {
        return expression == null && dependingOn != null;
    }

    public boolean isEnd() {
        return ifLabel != null && !isGoto && expression == null && dependingOn == null;
    }

    public boolean isGoto() {
        return ifLabel != null && isGoto && expression == null && dependingOn == null;
    }

    public IfThenElseCard getEndPoint() {
        assert(isGoto);
        return endPoint;
    }

    /**
     * True when this GOTO precedes the card and its target follows it; for example, a GOTO at card
     * 5 targeting a label at card 9 skips cards 6 to 8.
     */
    public boolean isGotoExecutable(int lineCardNumber) {

        boolean isGotoCard = isGoto();
        boolean hasEndPoint = getEndPoint() != null;
        boolean beforeLine = cardNumber() < lineCardNumber;
        // Testing hasEndPoint first keeps getCardNumber from receiving null.
        boolean endPointAfterLine = hasEndPoint == true && getCardNumber(getEndPoint()) > lineCardNumber;

        return isGotoCard && hasEndPoint && beforeLine && endPointAfterLine;
    }

    private int getCardNumber(IfThenElseCard endPoint) {

        //  A $EOJ label is treated as lying after every other card.
        if (endPoint.ifLabel != null && endPoint.ifLabel.trim().equalsIgnoreCase("$EOJ")) {
            // A value this large places a $EOJ target after any card numbered below it, so a GOTO
            // to $EOJ skips every later card.
            return 999999;
        }

        return endPoint.cardNumber();

    }

    public void setGotoLabel(IfThenElseCard correspondingLabel) {
        assert(isGoto);
        this.endPoint = correspondingLabel;
    }

    public boolean evaluate(NameValue localVars, boolean negate) {

        if (isEmbedded()) {

            // The enclosing card is evaluated unnegated, because negate applies only to this
            // card's own expression.
            boolean rc = getEmbeddedIn().evaluate(localVars, false);
            if (negate) {
                return rc && !expression.evaluate(localVars);
            } else {
                return rc && expression.evaluate(localVars);
            }
        } else {

            if (dependingOn != null) {
                // An ELSE passes negate true to its IF, so it holds exactly when the IF fails; the
                // negate passed to the ELSE itself is ignored.
                return dependingOn.evaluate(localVars, true);
            } else if (negate) {
                return !expression.evaluate(localVars);
            } else {
                return expression.evaluate(localVars);
            }
        }
    }
}
