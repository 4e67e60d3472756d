/*
 * Builds SQL text fragments from three lists: sort keys, filter conditions and summed fields. The
 * field generators emit comma-prefixed select items aliased sortfieldN, wherefieldN and sumfieldN,
 * numbered from 1. The ORDER BY and WHERE generators refer back to those aliases by the same
 * position, so both sides have to be built from the same lists. Each generator returns an empty
 * string when its list is null or empty. The public lists must be filled in before any generator
 * is called.
 */
package com.welbenex.pgm.sort;

import java.math.BigDecimal;
import java.util.List;

public class SQLSortExpression {
    public List<SortCondition> sortConditions;
    public List<IncludeCondition> includeConditions;
    public List<SumField> sumFields;

    /**
     * Each item starts with a comma so it can follow an existing select column, and the running
     * index gives aliases sortfield1, sortfield2 and so on in list order.
     */
    public String generateSortFields() {

        if (sortConditions == null || sortConditions.size()== 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (SortCondition sortCondition :  sortConditions) {
            sb.append(",");
            sb.append(sortCondition.generateSQLStatement(index));
            sb.append(System.lineSeparator());
            index++;
        }
        return sb.toString();

    }

    public String generateOrderOfSort() {
        if (sortConditions == null || sortConditions.size()== 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer("ORDER BY ");
        // Every key except the last gets a trailing comma, and the last is written below; two
        // keys, ascending then descending, give "ORDER BY  sortfield1 ASC, sortfield2 DESC".
        for (int  index = 0; index < sortConditions.size() - 1 ; ++ index) {
            String order = "";
            if (sortConditions.get(index).expressions.ascending == true) {
                order = "ASC";
            } else {
                order = "DESC";
            }
            sb.append((" sortfield" + (index + 1) + " " + order));
            sb.append(",");
        }
        String order = "";
        if (sortConditions.get(sortConditions.size() - 1).expressions.ascending == true) {
            order = "ASC";
        } else {
            order = "DESC";
        }
        sb.append((" sortfield" + sortConditions.size() + " " + order));
        return sb.toString();
    }

    public String generateWhereClause(boolean isInclude) {
        if (includeConditions == null || includeConditions.size()== 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer("WHERE ");
        // Excluding wraps the whole condition chain in NOT ( ... ), which is closed after the
        // loop.
        if (isInclude == false)
            sb.append("NOT ( ");
        int index = 1;
        for (IncludeCondition include : includeConditions) {
            ComplexExpression expr = include.expression;
            if (expr.openingBracket) {
                sb.append(" (");
            }
            String comparisonValue = getComparisonValue(expr.comparisonValue, expr);
            String sign = getSign(include.expression.comparrisonOP);
            sb.append(" wherefield" + index + sign + comparisonValue + " ") ;
            if (expr.closingBracket) {
                sb.append (") ");
            }
            // The connective, printed via toString, joins this condition to the next one, while
            // the bracket flags let callers group conditions.
            if (expr.conditionOP != null) {
                sb.append(expr.conditionOP.toString());
            }
            ++index;
        }
        if (isInclude == false)
            sb.append(")");
        return sb.toString();
    }

    public String generateIncludeFields() {
        if (this.includeConditions == null || this.includeConditions.size()== 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (IncludeCondition includeConditions: this.includeConditions) {
            sb.append(",");
            sb.append(includeConditions.generateSQLStatement(index));
            sb.append(System.lineSeparator());
            index++;
        }
        return sb.toString();
    }

    public String generateSumFields() {
        if (sumFields == null || sumFields.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Every sum is partitioned by all the sort keys, so sortConditions must hold at least one
        // entry; the first n-1 sums are written here and the last one below with index n.
        for (int index = 1; index <=  sumFields.size() - 1 ; ++index) {
            SumField sumField = sumFields.get(index - 1);
            sb.append(",");
            sb.append(sumField.generateSQLStatement(index, sortConditions));
            sb.append(System.lineSeparator());
        }
        SumField sumField = sumFields.get(sumFields.size() - 1);
        sb.append(",");
        sb.append(sumField.generateSQLStatement(sumFields.size(), sortConditions));
        sb.append(System.lineSeparator());
        return sb.toString();
    }

    private String getComparisonValue(String comparisonValue, ComplexExpression expr) {
        // Format CH or a non-numeric value is quoted with inner single quotes doubled, so O'Neil
        // becomes 'O''Neil', while 12.5 stays unquoted; format must be non-null.
        if (expr.format.equals("CH") || !isNumeric(comparisonValue))
            return "\'" + String.valueOf(comparisonValue).replace("\'", "\'\'") + "\'";
        return comparisonValue;
    }

    private static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        try {
            // BigDecimal parsing decides what counts as numeric, so forms like -4.2 and 1E3 are
            // accepted.
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String getSign(ComparissonOperator compOp) {
        switch (compOp) {
            case EQ:
                return " = ";
            case NE:
                return " != ";
            case GT:
                return " > ";
            case LT:
                return " < ";
            case LE:
                return " <= ";
            // Any operator other than the five above yields >=.
            default:
                return " >= ";
        }
    }

}
