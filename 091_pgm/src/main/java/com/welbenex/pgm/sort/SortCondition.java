/*
 * Renders one sort key as a fixed-length character column cut from the data column.
 */
package com.welbenex.pgm.sort;

public class SortCondition {
    public ComplexExpression expressions = new ComplexExpression();

    /**
     * Example: start 1, length 5 and index 1 give CAST(SUBSTRING(data, 1, 5) AS char(5)) AS
     * sortfield1.
     */
    public String generateSQLStatement(int index) {
        if (expressions == null) {
            return null;
        }

        return String.format("CAST(SUBSTRING(data, %d, %d) AS char(%d)) AS %s",
                expressions.fieldStart,
                expressions.fieldOffset,
                expressions.fieldOffset, "sortfield" + index);
    }
}
