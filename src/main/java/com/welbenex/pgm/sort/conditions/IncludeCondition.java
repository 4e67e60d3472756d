package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * One INCLUDE/OMIT condition: field (1-based start, length, format), comparison operator and
 * value, and the operator joining it to the next condition.
 */
public class IncludeCondition
{
    public ComplexExpression expression = new ComplexExpression();

    public int getFieldStartPosition()
    {
        return expression.start;
    }

    public void setFieldStartPosition( int start )
    {
        expression.start = start;
    }

    /**
     * Builds the select item that exposes this condition's field as wherefield plus index, for
     * example CAST(SUBSTRING(data, 5, 3) AS char(3)) AS wherefield1.
     */
    public String generateSQLStatement( int index )
    {
        if( expression == null )
        {
            return null;
        }
        return String.format( "CAST(SUBSTRING(data, %d, %d) AS char(%d)) AS %s",
                expression.start,
                expression.fieldOffset,
                expression.fieldOffset, "wherefield" + index );
    }
}
