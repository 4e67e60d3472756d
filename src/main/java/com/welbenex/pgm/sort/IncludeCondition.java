/*
 * Wraps one INCLUDE/OMIT expression and turns its field into an SQL select item: SUBSTRING(data,
 * start, length) cast to char(length), aliased wherefield plus the index.
 */
package com.welbenex.pgm.sort;

public class IncludeCondition {
    public ComplexExpression expression = new ComplexExpression();

    public String generateSQLStatement(int index) {
        if (expression == null) {
            return null;
        }

        return String.format("CAST(SUBSTRING(data, %d, %d) AS char(%d)) AS %s",
                expression.fieldStart,
                expression.fieldOffset,
                expression.fieldOffset, "wherefield" + index);
    }
}
