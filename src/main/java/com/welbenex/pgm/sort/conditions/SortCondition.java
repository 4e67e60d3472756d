package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * One SORT key of the SQL form of a sort (start, length, format, direction).
 */
public class SortCondition
{
    /**
     * Each condition owns its own expression, so no two share field settings.
     */
    public ComplexExpression expression = new ComplexExpression();
}
