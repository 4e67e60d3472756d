/*
 * Describes one sort key by start, length, format and direction, built from explicit values or
 * from a parsed SortExpression.
 */
package com.welbenex.pgm.sort.fields;

import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.SortExpression;

/**
 * A field necessary to conduct a sort
 */
public class SortField
{
    public int start;
    public int length;

    public ExpressionFormat format;

    public boolean isAscending;

    public SortField( SortExpression expr )
    {
        this.start = expr.start;
        // The expression's fieldOffset is used as the field length.
        this.length = expr.fieldOffset;
        this.format = expr.format;
        this.isAscending = expr.isAscending;
    }

    public SortField()
    {
        // With no arguments, a field sorts ascending; the expression constructor instead copies
        // the parsed direction.
        isAscending = true;
    }

    public SortField( int start, int length, ExpressionFormat format, boolean isAscending )
    {
        this.start = start;
        this.length = length;
        this.format = format;
        this.isAscending = isAscending;
    }
}
