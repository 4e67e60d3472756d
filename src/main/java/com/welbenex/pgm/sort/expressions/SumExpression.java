/*
 * Adds an end position to the base start and format; the three-argument constructor sets all three
 * fields.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ExpressionFormat;

/**
 * Sum expression
 */
public class SumExpression extends BaseSortExpression
{

    public int end;

    public SumExpression( int end, ExpressionFormat format, int start )
    {
        this.end = end;
        this.format = format;
        this.start = start;
    }

    public SumExpression()
    {
    }
}
