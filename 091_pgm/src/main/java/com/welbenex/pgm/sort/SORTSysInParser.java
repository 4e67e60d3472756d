/*
 * Parses sort control statements into an SQLSortExpression. For each of the SORT FIELDS and
 * INCLUDE COND statements, it gathers the statement line and its continuation lines and joins
 * them. It then takes the text inside the first pair of parentheses and splits it at commas. Sort
 * keys are read in groups of four values and include conditions in groups of six or five. The
 * lookup methods turn text codes into enums and throw IllegalArgumentException on an unknown code.
 */
package com.welbenex.pgm.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SORTSysInParser {
    /**
     * Both start patterns need a whitespace character before the keyword and between the words, so
     * a statement starting in column 1 is not recognised.
     */
    private static final Pattern sortConditionStart = Pattern.compile("\\sSORT\\sFIELDS=\\(");
    private static final Pattern includeConditionStart = Pattern.compile("\\sINCLUDE\\sCOND=\\(");
    /**
     * A continuation line must begin with at least three whitespace characters.
     */
    private static final Pattern continuedLineConditional = Pattern.compile("^[\\s]{3,}");

    public SQLSortExpression parseSYSInLines(List<String> lines) {
        SQLSortExpression sortExpressions = new SQLSortExpression();

        sortExpressions.sortConditions = parseSortConditions(lines);
        sortExpressions.includeConditions = parseIncludeCondition(lines);

        return sortExpressions;
    }

    /**
     * Only EQ, NE, GT and LT are recognised, case-insensitively; any other code, GE and LE
     * included, throws.
     */
    private ComparissonOperator getComparisonFromString(String value) {
        if (value.equalsIgnoreCase("EQ")) {
            return ComparissonOperator.EQ;
        } else if (value.equalsIgnoreCase("NE")) {
            return ComparissonOperator.NE;
        } else if (value.equalsIgnoreCase("GT")) {
            return ComparissonOperator.GT;
        } else if (value.equalsIgnoreCase("LT")) {
            return ComparissonOperator.LT;
        }

        throw new IllegalArgumentException("Cannot determine comparison from String value");
    }

    private ConditionOperators getConditionOperatorFromString(String value) {
        if (value.equalsIgnoreCase("OR")) {
            return ConditionOperators.OR;
        } else if (value.equalsIgnoreCase("AND")) {
            return ConditionOperators.AND;
        }

        throw new IllegalArgumentException("Cannot determine condition operator from String value");
    }

    /**
     * Captures the text between the first pair of single quotes, e.g. C'ABC' yields ABC.
     */
    private static final Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");
    private List<IncludeCondition> parseIncludeCondition(List<String> lines) {
        List<String> includeLines = sanitiseLines(lines, includeConditionStart);
        String result = String.join("", includeLines);
        // The match runs from the first '(' to the first ')' after it, so the parenthesised text
        // cannot itself contain ')'.
        Matcher m = bracesValue.matcher(result);
        if (m.find()) {
            String valueInsideBraces = m.group(1);
            List<String> values = Arrays.asList(valueInsideBraces.split(","));
            List<IncludeCondition> includeConditions = new ArrayList<>();
            int i = 0;
            // Conditions followed by AND or OR take six values (start, length, format, operator,
            // value, connector), and the last takes five. Example:
            // 1,3,CH,EQ,C'ABC',OR,5,2,CH,NE,C'XY' has 11 values: i=0 takes six, i=6 takes the
            // remaining five, and i=11 ends the loop. Fewer than five leftover values are dropped
            // by the break.
            while (i < values.size()) {
                List<String> limits = getValues(values, i, 6);
                if (limits.size() == 6) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    // The format value at index 2 is never read; Integer.valueOf throws
                    // NumberFormatException when a position or length is not numeric.
                    includeCondition.expression.fieldStart = Integer.valueOf(limits.get(0));
                    includeCondition.expression.fieldOffset = Integer.valueOf(limits.get(1));
                    includeCondition.expression.comparrisonOP = getComparisonFromString(limits.get(3));
                    Matcher valueApostrophe = apostropheValue.matcher(limits.get(4));
                    // Without a quoted value, comparisonValue is left as it was.
                    if (valueApostrophe.find()) {
                        includeCondition.expression.comparisonValue = valueApostrophe.group(1);
                    }
                    includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(5));

                    includeConditions.add(includeCondition);
                    i += 6;
                } else if (limits.size() == 5) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    includeCondition.expression.fieldStart = Integer.valueOf(limits.get(0));
                    includeCondition.expression.fieldOffset = Integer.valueOf(limits.get(1));
                    includeCondition.expression.comparrisonOP = getComparisonFromString(limits.get(3));
                    Matcher valueApostrophe = apostropheValue.matcher(limits.get(4));
                    if (valueApostrophe.find()) {
                        includeCondition.expression.comparisonValue = valueApostrophe.group(1);
                    }

                    includeConditions.add(includeCondition);
                    i += 5;
                } else {
                    break;
                }
            }
            return includeConditions;
        }

        // Returning null rather than an empty list signals that no INCLUDE statement was found;
        // SQLSortExpression renders it as an empty string.
        return null;
    }

    private static final Pattern bracesValue = Pattern.compile("\\(([^)]+)\\)");


    private List<SortCondition> parseSortConditions(List<String> lines) {
        List<String> sortLines = sanitiseLines(lines, sortConditionStart);
        String result = String.join("", sortLines);
        Matcher m = bracesValue.matcher(result);

        if (m.find()) {
            String valueInsideBraces = m.group(1);
            List<String> values = Arrays.asList(valueInsideBraces.split(","));
            List<SortCondition> sortConditions = new ArrayList<>();

            // Example: 1,5,CH,A,10,2,CH,D splits into eight values and gives two keys; a count
            // that is not a multiple of four yields an empty list rather than null.
            if (values.size() % 4 == 0) {
                for (int i = 0; i < values.size(); i += 4) {
                    List<String> limits =getValues(values, i, 4);
                    SortCondition sortCond = new SortCondition();
                    sortCond.expressions.fieldStart = Integer.valueOf(limits.get(0));
                    sortCond.expressions.fieldOffset = Integer.valueOf(limits.get(1));
                    // The third value, the format, is skipped; A maps to ascending and D to
                    // descending.
                    sortCond.expressions.order = getOrderFromString(limits.get(3));

                    sortConditions.add(sortCond);
                }
            }
            return sortConditions;
        }

        return null;
    }

    private SQLOrder getOrderFromString(String value) {
        if (value.equalsIgnoreCase("A")) {
            return SQLOrder.ASC;
        } else if (value.equalsIgnoreCase("D")) {
            return SQLOrder.DESC;
        }

        throw new IllegalArgumentException("Cannot determine order from String value");
    }



    /**
     * Returns at most limit values from offset onward, and fewer near the end of the list, which
     * is how the include loop detects its final five-value condition.
     */
    private static List<String> getValues(List<String> lines, int offset, int limit) {
        return lines.stream().skip(offset).limit(limit).collect(Collectors.toList());
    }

    // Keeps the lines of the statement matching searchPattern plus its indented continuation lines,
    // skipping comment lines and cutting off a continuation mark in column 72
    private List<String> sanitiseLines(List<String> lines, Pattern searchPattern) {
        List<String> sanitised = new ArrayList<>();

        boolean addToSanitised = false;
        for (String line : lines) {
            // Comment lines are skipped without ending the current statement, so its continuation
            // lines may resume after them.
            if (line.startsWith("*"))
                continue;
            if (line.length() >= 72 && line.charAt(71) == '*') {
                line = line.substring(0, 71);
            }

            Matcher m = searchPattern.matcher(line);

            // A matching line starts collection; any other line is kept only while collecting and
            // only if indented, and an unindented one stops collection.
            if (m.find()) {
                sanitised.add(line);
                addToSanitised = true;
            } else {
                Matcher continuedConditional = continuedLineConditional.matcher(line);
                if (continuedConditional.find() && addToSanitised) {
                    sanitised.add(line);
                } else {
                    addToSanitised = false;
                }
            }
        }

        // The lines are trimmed and the callers join them with no separator, so 1,5,CH,A, followed
        // by 10,2,CH,D) rejoins into one comma list.
        return sanitised.stream()
                .map(l -> l.trim())
                .collect(Collectors.toList());
    }
}
