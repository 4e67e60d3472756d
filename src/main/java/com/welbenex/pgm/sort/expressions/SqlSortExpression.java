/*
 * Builds parts of a SQL query from parsed sort settings: a WHERE clause from the include
 * conditions, one select column per include condition, and one windowed SUM column per sum field.
 * Both include methods number conditions from 1 in list order, so the index given to each include
 * condition lines up with its wherefieldN in the WHERE clause. Sum columns are partitioned by the
 * sort conditions, so sortConditions must be non-empty whenever sum fields exist. COLLATE suffixes
 * are added only for character comparisons under a matching driver property.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.fields.SumField;
import com.welbenex.pgm.sort.utils.Options;

import java.nio.charset.Charset;
import java.util.List;

/**
 * SQL expression of a sort
 */
public class SqlSortExpression
{
    /**
     * Matched case-insensitively as a substring of the sql.file.driver property to decide whether
     * COLLATE suffixes are added.
     */
    private static final String MS_SQL_DRIVER = "microsoft";
    public List<SortCondition> sortConditions;

    public List<IncludeCondition> includeConditions;
    public List<SumField> sumFields;

    public Options options;

    public List<String> inrecFields;

    public String databaseName;

    public Charset charset;

    /**
     * When false, the whole condition is wrapped in NOT ( ... ), so matching records are excluded
     * instead of kept.
     */
    public boolean isFilterInclude;

    /**
     * Generates where clause
     *
     * @return SQL where clause
     */
    public String generateWhereClause()
    {
        // A null or empty include list yields an empty string rather than a bare WHERE.
        if( includeConditions != null && !includeConditions.isEmpty() )
        {
            StringBuffer sb = new StringBuffer();
            sb.append( "WHERE " );
            if( !isFilterInclude )
            {
                sb.append( "NOT ( " );
            }

            int index = 1;
            for( IncludeCondition include : includeConditions )
            {
                ComplexExpression expr = include.expression;

                // Opening brackets are preceded by one space; for example, numOpeningBrackets 2
                // emits " ((" before the condition.
                int numBrackets = expr.numOpeningBrackets;
                if( expr.numOpeningBrackets > 0 )
                {
                    sb.append( " " );
                    while( numBrackets-- > 0 )
                    {
                        sb.append( "(" );
                    }
                }

                String comparisonValue = getComparisonValue( expr.comparisonValue, expr );

                String sign = include.expression.comparrisonOP.getSign();
                // Each condition refers to the column for its position, for example the second
                // include becomes " wherefield2" followed by the operator's sign and the value; a
                // trailing space separates it from what follows.
                sb.append( " wherefield" + index + sign + comparisonValue + addCollationOnCondition( expr ) + " " );
                numBrackets = expr.numClosingBrackets;
                while( numBrackets-- > 0 )
                {
                    sb.append( ")" );
                }

                // The extra space is added only when closing brackets were written, keeping any
                // operator apart from them.
                if( expr.numClosingBrackets > 0 )
                {
                    sb.append( " " );
                }

                // The AND/OR is written after the condition it belongs to, linking it to the next
                // one; a null operator appends nothing.
                if( expr.conditionOP != null )
                {
                    sb.append( expr.conditionOP.toString() );
                }
                index++;
            }

            // Closes the NOT group; for example, two conditions joined by AND give "WHERE NOT (
            // wherefield1...'A' AND wherefield2...5 )".
            if( !isFilterInclude )
            {
                sb.append( ")" );
            }
            return sb.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns a COLLATE suffix only for CH or AQ fields when the driver property matches. Codepage
     * 277 gets its own collation, and every other codepage falls back to the 037 one; otherwise
     * the suffix is empty.
     */
    private String addCollationOnCondition( ComplexExpression expr )
    {
        // Read on every call, so changing the property takes effect for later conditions.
        String driver = System.getProperty( "sql.file.driver" );
        if( ( expr.format == ExpressionFormat.CH || expr.format == ExpressionFormat.AQ ) &&
                driver != null && driver.toLowerCase().contains( MS_SQL_DRIVER ) )
        {
            Codepage codepage = EBPConfig.getEBCDICCodepage();
            switch( codepage )
            {
                case CODEPAGE_277:
                {
                    return " COLLATE SQL_EBCDIC277_2_CP1_CS_AS";
                }
                default:
                {
                    return " COLLATE SQL_EBCDIC037_CP1_CS_AS";
                }
            }
        }
        return "";
    }

    /**
     * Generates the fields for, only the include conditions
     *
     * @return SQL with fields that have include condition
     */
    public String generateIncludeFields()
    {
        if( includeConditions == null || includeConditions.size() == 0 )
        {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int index = 1;
        // Every column is prefixed with a comma so the result can be appended after existing
        // select columns.
        for( IncludeCondition includeConditions : this.includeConditions )
        {
            sb.append( "," );
            sb.append( includeConditions.generateSQLStatement( index ) );
            sb.append( System.lineSeparator() );
            index++;
        }

        return sb.toString();
    }

    /**
     * Generates a field for each sumExpression
     *
     * @return SQL string of sum field
     */
    public String generateSumFields()
    {
        if( sumFields == null || sumFields.size() == 0 )
        {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        SumField sumField;
        // Every field but the last is written in this loop with indexes 1 to size-1, and the last
        // is written afterwards with index size; three fields thus give sumfield1, sumfield2 and
        // sumfield3.
        for( int index = 1; index <= sumFields.size() - 1; index++ )
        {
            sumField = sumFields.get( index - 1 );
            sb.append( "," );
            sb.append( sumField.generateSQLStatement( index, sortConditions ) );
            sb.append( System.lineSeparator() );
        }

        sumField = sumFields.get( sumFields.size() - 1 );
        sb.append( "," );
        sb.append( sumField.generateSQLStatement( sumFields.size(), sortConditions ) );
        sb.append( System.lineSeparator() );
        return sb.toString();
    }

    /**
     * Get comparison value
     *
     * @param comparisonValue Value to compare with
     * @param expr            Expression
     * @return Comparison string
     */
    private String getComparisonValue( String comparisonValue, ComplexExpression expr )
    {
        // Only CH values are quoted, with embedded single quotes doubled, so O'K becomes 'O''K'.
        // Other formats, AQ included, are inserted as given.
        if( expr.format == ExpressionFormat.CH )
        {
            return "'" + ( comparisonValue == null ? null : comparisonValue.replace( "'", "''" ) ) + "'";
        }
        else
        {
            return comparisonValue;
        }
    }

}
