/*
 * Models one conditional card of a JCL stream: an IF with its condition, the ELSE tied to an IF, a
 * labelled end card, or a GOTO that names a label card. The kind is not stored but derived from
 * which fields are set, so the predicates below depend on each constructor leaving the other
 * fields null or false. An ELSE is built from its IF and links both ways, while a GOTO learns its
 * target later through setGotoLabel. evaluate combines a card's condition with the card it is
 * embedded in, and isGotoExecutable tells whether a card number falls inside a GOTO's jump.
 */
package com.welbenex.jcl;

public class IfThenElseCard extends Statement {
  private IfThenElseCard dependingOn;
  private IfThenElseCard elseCard;
  private boolean isGoto;
  private String ifLabel;
  Expression expression;
  private IfThenElseCard endPoint;
  public Boolean evalResult = null;
  public IfThenElseCard(final IfThenElseCard in, final String label, final Expression expression) {
    super(in);
    ifLabel = label;
    isGoto = false;
    this.expression = expression;
    endPoint = null;
    dependingOn = null;
    elseCard = null;
  }

  /**
   * Builds an ELSE card and records it on its IF, so the IF can reach its ELSE through getElseCard
   * and the ELSE can reach its IF through getDependingOn.
   */
  public IfThenElseCard(final IfThenElseCard correspondingThen, final String label) {
    ifLabel = label;
    isGoto = false;
    expression = null;
    dependingOn = correspondingThen;
    correspondingThen.elseCard = this;
    endPoint = null;
  }

  public IfThenElseCard(final Expression expression) {
    ifLabel = null;
    isGoto = false;
    this.expression = expression;
    endPoint = null;
    dependingOn = null;
    elseCard = null;
  }

  /**
   * Builds an END card when the flag is false and a GOTO card when it is true, telling the two
   * apart only by that flag.
   */
  public IfThenElseCard(final IfThenElseCard in, final boolean isGotoOrLabelStmt, final String label) {
    super(in);
    ifLabel = label;
    isGoto = isGotoOrLabelStmt;
    expression = null;
    endPoint = null;
    dependingOn = null;
  }

  public IfThenElseCard getElseCard() {
    return elseCard;
  }

  @Override
  public String toString() {
    return (isGoto() ? "GOTO Card" :
        isIfThen() ? "IF Card" :
            isElse() ? "ELSE Card" :
                isEnd() ? "/. Card" : "") +
        (ifLabel != null ? " LABEL=" + ifLabel : "")
        ;
  }

  public String label() {
    return ifLabel;
  }

  /**
   * An ELSE also has dependingOn set, so this test is what keeps IF and ELSE apart.
   */
  public boolean isIfThen() {
    return expression != null && dependingOn == null;
  }

  public IfThenElseCard getDependingOn() {
    return dependingOn;
  }

  public boolean checkAbendExpression(){
    return expression != null && (expression.specialName == Expression.SpecialNames.ABEND || expression.specialName == Expression.SpecialNames.ABENDCC);
  }

  public boolean isElse() {
    return expression == null && dependingOn != null;
  }

  public boolean isEnd() {
    return ifLabel != null && ! isGoto && expression == null && dependingOn == null;
  }

  public boolean isGoto() {
    return ifLabel != null && isGoto && expression == null && dependingOn == null;
  }

  public IfThenElseCard getEndPoint() {
    assert isGoto;
    return endPoint;
  }

  /**
   * True when a GOTO placed before the given card jumps to a target after it. Example: GOTO at
   * card 5 targets card 20, so card 10 gives true and card 25 gives false.
   */
  public boolean isGotoExecutable(final int lineCardNumber) {
    final boolean isGotoCard = isGoto();
    final boolean hasEndPoint = getEndPoint() != null;
    final boolean beforeLine = cardNumber() < lineCardNumber;
    final boolean endPointAfterLine = hasEndPoint && getCardNumber(getEndPoint()) > lineCardNumber;
    return isGotoCard && hasEndPoint && beforeLine && endPointAfterLine;
  }

  /**
   * A $EOJ target counts as 999999, so a GOTO to it covers every card after the GOTO.
   */
  private int getCardNumber(IfThenElseCard endPoint) {
    if (endPoint.ifLabel != null && endPoint.ifLabel.trim().equalsIgnoreCase("$EOJ")) {
      return 999999;
    } else {
      return endPoint.cardNumber();
    }
  }

  public void setGotoLabel(final IfThenElseCard correspondingLabel) {
    assert isGoto;
    endPoint = correspondingLabel;
  }

  /**
   * A nested card is true only when its enclosing card is also true; negate applies to its own
   * expression only. An ELSE evaluates its IF with negate set, so it is true when the IF's own
   * condition is false but the enclosing condition holds.
   */
  public boolean evaluate(final NameValue localVars, final boolean negate) {
    if (isEmbedded()) {
      boolean rc = getEmbeddedIn().evaluate(localVars, false);
      if (negate)
        return rc && !expression.evaluate(localVars);
      else
        return rc && expression.evaluate(localVars);
    } else if (dependingOn != null)
      return dependingOn.evaluate(localVars, true);
    else if (negate)
      return !expression.evaluate(localVars);
    else
      return expression.evaluate(localVars);
  }
}
