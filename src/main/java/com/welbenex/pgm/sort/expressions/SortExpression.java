/*
 * Describes one field by its start, length (fieldOffset) and direction. It also carries bracket
 * counts, an operator and a comparison value for when it forms a filter condition.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ComparissonOperator;

/**
 * Sort expression
 */
public class SortExpression extends BaseSortExpression
{
    public int fieldOffset;

    public boolean isAscending;

    public int numOpeningBrackets;
    public int numClosingBrackets;

    public ComparissonOperator comparrisonOP;

    public String comparisonValue;

    public String comparisonValueType;

    public int comparisonStart;
    public int comparisonOffset;

    public SortExpression()
    {
        this.comparisonValueType = "C";
    }

    /**
     * Copies only position, length, format and direction; bracket and comparison settings keep
     * their defaults, with comparisonValueType left null.
     */
    public SortExpression( SortExpression expr )
    {
        this.start = expr.start;
        this.fieldOffset = expr.fieldOffset;
        this.format = expr.format;
        this.isAscending = expr.isAscending;
    }
}
