package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ComparissonOperator;

/**
 * Encapsulates a sort expression, e.g., "<expr> [ASCENDING|DESCENDING] [BY]"
 */
public class SortExpression extends BaseSortExpression
{
	/**
	 * Sort parameters for this expression
	 */
	public int fieldOffset;
	/**
	 * Set per expression, so one sort can mix ascending and descending keys.
	 */
	public boolean isAscending;
	
	/**
	 * Various other things post syntax-time
	 */
	public int numOpeningBrackets, numClosingBrackets;
	public ComparissonOperator comparrisonOP;
	public String comparisonValue;
	public int comparisonStart;
	public int comparisonOffset;
	
	public SortExpression()
	{
		
	}
	
	/**
	 * Copies only start, fieldOffset, format and isAscending; bracket counts and all comparison
	 * fields keep their defaults (zero or null) in the new expression.
	 */
	public SortExpression(SortExpression expr)
	{
		this.start = expr.start;
		this.fieldOffset = expr.fieldOffset;
		this.format = expr.format;
		this.isAscending = expr.isAscending;
	}
}
