/*
 * Holds the parsed sort keys and include conditions and renders the SQL fragments that VSAMSORT
 * splices into its query; a null list renders as an empty string.
 */
package com.welbenex.pgm.sort;

import java.util.List;

public class SQLSortExpression {
    public List<SortCondition> sortConditions;
    public List<IncludeCondition> includeConditions;

    /**
     * Example with one key: CAST(SUBSTRING(data, 1, 5) AS char(5)) AS sortfield1, followed by a
     * comma and a line separator.
     */
    public String generateSortFields() {
        if (sortConditions == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (SortCondition sortCondition : sortConditions) {
            sb.append(sortCondition.generateSQLStatement(index));
            // The item has no comma of its own; one follows each key here.
            sb.append(",");
            sb.append(System.lineSeparator());
            index++;
        }

        return sb.toString();
    }

    /**
     * Example for two includes joined by OR: " wherefield1 = ? OR wherefield2 = ? ". The ? marks
     * are numbered by position to match the binding loop in VSAMSORT, and the connector text is
     * its toString.
     */
    public String generateWhereClause() {
        if (includeConditions == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (IncludeCondition include : includeConditions) {
            sb.append(" wherefield" + index +" = ? ");
            if (include.expression.conditionOP != null)
                sb.append(include.expression.conditionOP.toString());
            index++;
        }

        return sb.toString();
    }

    /**
     * Each include renders its own column numbered from 1; every item, the last included, ends in
     * a comma, so data as data in VSAMSORT's select list follows without another separator.
     */
    public String generateIncludeFields() {
        if (includeConditions == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int index = 1;
        for (IncludeCondition includeConditions : includeConditions) {
            sb.append(includeConditions.generateSQLStatement(index));
            // Likewise one comma follows each include column.
            sb.append(",");
            sb.append(System.lineSeparator());
            index++;
        }

        return sb.toString();
    }
}
