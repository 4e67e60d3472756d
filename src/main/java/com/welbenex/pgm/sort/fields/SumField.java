package com.welbenex.pgm.sort.fields;

import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;

import java.util.List;

/**
 * SQL partition sum field
 */
public class SumField
{
    /**
     * Created eagerly, so the setters in the constructor below never meet a null expression.
     */
    public ComplexExpression expression = new ComplexExpression();

    /**
     * Partial SQL statement representation of a SUM OVER statement
     *
     * @param start       Start position in the record to start summing on
     * @param fieldOffset Length of the field to sum
     * @param format      Format of the field
     */
    public SumField( int start, int fieldOffset, ExpressionFormat format )
    {
        expression.start = start;
        expression.fieldOffset = fieldOffset;
        expression.format = format;
    }

    public SumField()
    {
    }

    public String generateSQLStatement( int sumNumber, List<SortCondition> sortConditions )
    {
        // Gives null instead of a statement when the expression has been cleared.
        if( expression == null )
        {
            return null;
        }

        // For example, sum number 2 gives SUM(cast) OVER (PARTITION BY keys) AS sumfield2.
        return String.format( "SUM(%s) OVER (PARTITION BY %s) AS %s",
                SortUtils.castToType( expression.format, expression.start, expression.fieldOffset ),
                getPartitions( sortConditions ),
                "sumfield" + sumNumber );
    }

    /**
     * Get data partitions based on sortConditions
     *
     * @param sortConditions Sort conditions
     * @return All conditions formatted as in SQL partition statement
     */
    private String getPartitions( List<SortCondition> sortConditions )
    {
        StringBuffer sb = new StringBuffer();
        ComplexExpression expression;
        String cast;

        // Keys are joined with commas and no trailing comma; an empty list throws when the last
        // element is read, so at least one sort condition is required.
        for( int i = 0; i < sortConditions.size() - 1; i++ )
        {
            expression = sortConditions.get( i ).expression;
            cast = SortUtils.castToType( expression.format, expression.start, expression.fieldOffset );
            sb.append( cast );
            sb.append( "," );
        }

        expression = sortConditions.get( sortConditions.size() - 1 ).expression;
        cast = SortUtils.castToType( expression.format, expression.start, expression.fieldOffset );
        sb.append( cast );

        return sb.toString();
    }

}
