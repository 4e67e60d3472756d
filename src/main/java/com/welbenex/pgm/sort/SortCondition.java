/*
 * Renders one sort key as a select item: SortUtils casts the record slice given by format, start
 * and offset, and the result is aliased sortfieldN.
 */
package com.welbenex.pgm.sort;

import com.welbenex.pgm.SortUtils;

public class SortCondition {
    public ComplexExpression expressions = new ComplexExpression();

    public String generateSQLStatement(int index) {
        if (expressions == null) {
            return null;
        }
        return String.format("%s AS %s", SortUtils.castToType(expressions.format, expressions.fieldStart, expressions.fieldOffset), "sortfield" + index);
    }
}
