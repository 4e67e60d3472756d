/*
 * Adds to a sort expression the AND/OR that links it to the following condition, and an ASC/DESC
 * order.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ConditionOperators;
import com.welbenex.pgm.sort.enums.SqlOrder;

/**
 * Complex sort expression
 */
public class ComplexExpression extends SortExpression
{
    public ConditionOperators conditionOP;

    public SqlOrder order;

    public ComplexExpression( SortExpression expr )
    {
        super( expr );
    }

    public ComplexExpression()
    {
    }

}
