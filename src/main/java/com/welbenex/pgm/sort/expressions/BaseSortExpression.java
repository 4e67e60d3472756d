/*
 * Holds the start position and format that sort and sum expressions share, and parses a format
 * name case-insensitively into an ExpressionFormat.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ExpressionFormat;

/**
 * Base class of passed sort statements
 */
public abstract class BaseSortExpression
{
    public int start;
    public ExpressionFormat format;

    public void setFormat( String format )
    {
        try
        {
            this.format = ExpressionFormat.valueOf( format.toUpperCase() );
        }
        catch( IllegalArgumentException | NullPointerException ex )
        {
            // A null name and an unknown name both end here, so callers only ever see
            // IllegalArgumentException.
            throw new IllegalArgumentException( "Expected formats are: CH, AQ, BI, ZD, PD, FI, SS, DD but found: " + format );
        }
    }
}
