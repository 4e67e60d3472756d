/*
 * Produces a windowed sum select item. The record slice named by the expression is cast through
 * SortUtils and summed over a partition built from the casts of the sort keys. The result is
 * aliased sumfieldN.
 */
package com.welbenex.pgm.sort;

import com.welbenex.pgm.SortUtils;

import java.util.List;

public class SumField {
    public ComplexExpression expression = new ComplexExpression();

    public String generateSQLStatement(int index, List<SortCondition> sortConditions) {
        if (expression == null) {
            return null;
        }
        return String.format("SUM(%s) OVER (PARTITION BY %s) AS %s",
                SortUtils.castToType(expression.format, expression.fieldStart, expression.fieldOffset), getPartitions(sortConditions), "sumfield" + index);
    }

    private String getPartitions(List<SortCondition> sortConditions) {
        StringBuffer sb = new StringBuffer();
        // Casts are joined with commas and the last is appended without one; an empty list makes
        // get(-1) throw, so at least one sort key is needed.
        for (int i = 0; i < sortConditions.size() - 1; ++i) {
            ComplexExpression expression = sortConditions.get(i).expressions;
            String cast = SortUtils.castToType(expression.format, expression.fieldStart, expression.fieldOffset);
            sb.append(cast);
            sb.append(",");
        }
        ComplexExpression expression = sortConditions.get(sortConditions.size() - 1).expressions;
        String cast = SortUtils.castToType(expression.format, expression.fieldStart, expression.fieldOffset);
        sb.append(cast);
        return sb.toString();

    }
}
