/*
 * Turns sort-step control statements (SYSIN lines) into model objects. Each parser first calls
 * sanitiseLines to gather the statement that starts with a keyword, together with its indented
 * continuation lines. It then joins them, takes the first parenthesised group and splits it on
 * commas into a flat token list. getValues slices that list into fixed-size groups, one per field
 * or condition. parseSYSInLines combines the sort and include/omit conditions into an
 * SQLSortExpression, while the other public methods extract dataset names, record length, sort
 * expressions or raw OUTREC/INREC/SUM tokens. Only static compiled patterns are shared, so the
 * methods may be called in any order.
 */
package com.welbenex.pgm.sort;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

public class SORTSysInParser {
    /**
     * Each start pattern needs whitespace before the keyword, so a statement beginning in column 1
     * with no leading blank is not found.
     */
    private static final Pattern sortConditionStart = Pattern.compile("\\sSORT\\sFIELDS=\\(");
    private static final Pattern outRecConditionStart = Pattern.compile("\\sOUTREC\\sFIELDS=\\(");
    private static final Pattern inRecConditionStart = Pattern.compile("\\sINREC\\sFIELDS=\\(");
    private static final Pattern sumConditionStart = Pattern.compile("\\SUM\\sFIELDS=\\(");
    private static final Pattern includeConditionStart = Pattern.compile("\\sINCLUDE\\sCOND=\\(");
    private static final Pattern omitConditionStart = Pattern.compile("\\sOMIT\\sCOND=\\(");


    // A line indented by at least three blanks continues the previous statement
    private static final Pattern continuedLineConditional = Pattern.compile("^[\\s]{3,}");

    /**
     * Captures from the first '(' up to the next ')', so a nested parenthesis ends the capture
     * early; for example "FIELDS=(1,5,CH,A)" yields "1,5,CH,A".
     */
    private static final Pattern bracesValue = Pattern.compile("\\(([^)]+)\\)");

    /**
     * Used with String.matches, which must match the whole line; the surrounding .* lets the
     * keywords appear anywhere, as long as SORTIN comes before DSN.
     */
    private static final String SORT_IN_PATTERN = "(.*)SORTIN(.*)DSN(.*)";
    private static final String SORT_OUT_PATTERN = "(.*)SORTOUT(.*)DSN(.*)";
    private static final String RECORD_LENGTH_PATTERN = "(.*)LENGTH=(.*)";


    /**
     * Only sort and include/omit conditions are filled, and either may be null when its statement
     * is absent.
     */
    public SQLSortExpression parseSYSInLines(List<String> lines) {
       SQLSortExpression sortExpressions = new SQLSortExpression();
       sortExpressions.sortConditions = parseSortConditions(lines);
       sortExpressions.includeConditions = parseIncludeCondition(lines);
        return sortExpressions;
    }

    /**
     * Index 0 holds the SORTIN name and index 1 the SORTOUT name, and an entry stays null if no
     * line matches. For example, "//SORTIN DD DSN=A.B.C,DISP=SHR" gives "A.B.C".
     */
    public String[] getInputOutputFileNames(List<String> lines){
        String[] inputOutputNames = new String[2];

        for(String line : lines){
            if(line.matches(SORT_IN_PATTERN)){
                // The text after the first '=' up to the next ',' is taken; a later
                // match overwrites an earlier one.
                inputOutputNames[0] = line.substring(line.indexOf('=') + 1).split(",")[0];
            } else if(line.matches(SORT_OUT_PATTERN)){
                inputOutputNames[1] = line.substring(line.indexOf('=') + 1).split(",")[0];
            }
        }

        return inputOutputNames;
    }

    /**
     * Defaults to 80 when no line contains LENGTH=, and the last matching line wins. Everything
     * after "LENGTH=" must be an integer such as "120", otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    public int getRecordLength(List<String> lines){
        int length = 80;
        for(String line : lines){
            if(line.matches(RECORD_LENGTH_PATTERN)){
                // 7 is the length of "LENGTH=".
                int numberStartIndex = line.indexOf("LENGTH=") + 7;
                String numberStr = line.substring(numberStartIndex);
                length = Integer.parseInt(numberStr);
            }
        }

        return length;
    }

    /**
     * For example, " SORT FIELDS=(1,5,CH,A,10,2,ZD,D)" gives two expressions: start 1, length 5,
     * CH, ascending; then start 10, length 2, ZD, descending. A token count that is not a multiple
     * of the group size gives an empty list.
     */
    public List<SORTExpression> getSortExpressions(List<String> lines) {
        List<SORTExpression> sortFieldSpecs = new ArrayList<>();
        // The SORT line and its continuation lines are joined; with no SORT statement the
        // joined line is empty.
        String sortFieldLine = String.join("", sanitiseLines(lines, sortConditionStart));
        Matcher matcher = bracesValue.matcher(sortFieldLine);
        int sortFieldLen = 4;
        String format = "";

        // A shared FORMAT= removes the per-field format, leaving start, length and order
        if (sortFieldLine.contains("FORMAT=")) {
            sortFieldLen = 3;
            int idx = sortFieldLine.indexOf("FORMAT=");
            // The format is the two characters after FORMAT=, such as "CH"; a shorter tail throws
            // StringIndexOutOfBoundsException.
            format = sortFieldLine.substring(idx + 7, idx + 9);
        }

        if (matcher.find()) {
            String valueInsideBraces = matcher.group(1);
            List<String> values = Arrays.asList(valueInsideBraces.split(","));

            if (values.size() % sortFieldLen == 0) {
                for (int i = 0; i < values.size(); i = i + sortFieldLen) {
                    List<String> limits = getValues(values, i, 4);
                    SORTExpression sortField = new SORTExpression();
                    sortField.fieldStart = Integer.parseInt(limits.get(0));
                    sortField.fieldOffset = Integer.parseInt(limits.get(1));
                    if (sortFieldLen == 3) {
                        sortField.format = format;
                        String order = limits.get(2);
                        // Any order token other than exactly "A" counts as descending here,
                        // whereas getOrderFromString rejects unknown tokens.
                        sortField.ascending = order.equals("A");
                    } else {
                        sortField.format = limits.get(2);
                        String order = limits.get(3);
                        sortField.ascending = order.equals("A");
                    }
                    sortFieldSpecs.add(sortField);
                }
            }
        }
        return sortFieldSpecs;
    }

    /**
     * Matching ignores case; any other token, such as a misplaced length, throws
     * IllegalArgumentException and aborts the whole include parse.
     */
    private ComparissonOperator getComparisonFromString(String value){
        if(value.equalsIgnoreCase("EQ")){
            return ComparissonOperator.EQ;
        } else if(value.equalsIgnoreCase("NE")){
            return ComparissonOperator.NE;
        } else if(value.equalsIgnoreCase("GT")){
            return ComparissonOperator.GT;
        } else if(value.equalsIgnoreCase("LT")){
            return ComparissonOperator.LT;
        } else if(value.equalsIgnoreCase("GE")){
            return ComparissonOperator.GE;
        } else if(value.equalsIgnoreCase("LE")){
            return ComparissonOperator.LE;
        } else {
            throw new IllegalArgumentException("Cannot determine comparison from String value");
        }
    }

    private ConditionOperators getConditionOperatorFromString(String value){
        if(value.equalsIgnoreCase("OR")){
            return ConditionOperators.OR;
        } else if(value.equalsIgnoreCase("AND") || value.equals("&")){
            return ConditionOperators.AND;
        } else{
            throw new IllegalArgumentException("Cannot determine condition operator from String value");
        }
    }

    private static final Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");

    /**
     * OMIT is tried only when no INCLUDE statement is found, and the result does not record which
     * one was used. Returns null when no parenthesised group exists.
     */
    public List<IncludeCondition> parseIncludeCondition(List<String> lines) {
        List<String> includeLines = sanitiseLines(lines, includeConditionStart);

        if(includeLines.isEmpty()){
            includeLines = sanitiseLines(lines, omitConditionStart);
        }
        String result = String.join("", includeLines);

        Matcher m = bracesValue.matcher(result);

        // formatOutside is 1 when a shared FORMAT= replaces the per-condition format entry
        String format = "";
        int formatOutside = 0;
        if (result.contains("FORMAT=")) {
            int idx = result.indexOf("FORMAT=");
            format = result.substring(idx + 7, idx + 9);
            formatOutside = 1;
        }
        if(m.find()){
            String valueInsideBraces = m.group(1);
            List<String> values = Arrays.asList(valueInsideBraces.split(","));

            List<IncludeCondition> includeConditions = new ArrayList<>();

            // Each group is start, length, format, operator, value and a connector, which is six
            // tokens, or five for the last condition that has no connector. For example,
            // "(1,3,CH,EQ,C'ABC',OR,5,2,CH,NE,C'XY')" gives two conditions, the first carrying OR.
            for (int i = 0; i < values.size(); ) {
                List<String> limits = getValues(values, i, 6 - formatOutside);
                if (limits.size() == 6 - formatOutside) {
                    IncludeCondition includeCondition = new IncludeCondition();

                    fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);

                    // The connector links this condition to the one that follows it.
                    includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(5 - formatOutside));

                    includeConditions.add(includeCondition);
                    i = i + 6 - formatOutside;

                } else if (limits.size() == 5 - formatOutside) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
                    includeConditions.add(includeCondition);

                    i = i + 5 - formatOutside;
                } else {
                    // Any trailing tokens too few to form a condition are dropped.
                    break;
                }
            }
            return includeConditions;
        }
        return null;
    }

    /**
     * Writes into includeCondition.expression, so that object must already exist when
     * IncludeCondition is constructed.
     */
    private void fillIncludeOmitConditionExpression(IncludeCondition includeCondition, List<String> limits, int formatOutside, String format) {
        includeCondition.expression.fieldStart = Integer.parseInt(limits.get(0));
        includeCondition.expression.fieldOffset = Integer.parseInt(limits.get(1));

        if (formatOutside != 0) {
            includeCondition.expression.format = format;
        } else {
            includeCondition.expression.format = limits.get(2);
        }
        includeCondition.expression.comparrisonOP = getComparisonFromString(limits.get(3 - formatOutside));

        // A quoted value such as C'ABC' or X'C1' keeps only the text between the apostrophes; an
        // unquoted value such as a number is stored as written.
        Matcher valueApostrophe = apostropheValue.matcher(limits.get(4 - formatOutside));
        if(valueApostrophe.find()){
            String comparisonValue = valueApostrophe.group(1);
            // X'..' literals are hexadecimal
            if(limits.get(4 - formatOutside).trim().charAt(0) == 'X'){
                comparisonValue = convertHexToString(comparisonValue);
            }
            includeCondition.expression.comparisonValue = comparisonValue;
        } else{
            includeCondition.expression.comparisonValue = limits.get(4 - formatOutside);
        }
    }

    /**
     * Unlike getSortExpressions, this returns null without a parenthesised group, and the order
     * goes through getOrderFromString, so a bad order token throws.
     */
    private List<SortCondition> parseSortConditions(List<String> lines) {
        List<String> sortLines = sanitiseLines(lines, sortConditionStart);
        String result = String.join("", sortLines);

        Matcher m = bracesValue.matcher(result);
        if (m.find()) {
            String valueInsideBraces = m.group(1);
            List<String> values = Arrays.asList(valueInsideBraces.split(","));
            List<SortCondition> sortConditions = new ArrayList<>();

            // Format is not read here; each group must be four tokens, or three with a shared
            // FORMAT=, or no conditions are returned.
            int groupSize = result.contains("FORMAT=") ? 3 : 4;
            if (values.size() % groupSize == 0) {
                for (int i = 0; i < values.size(); i = i + groupSize) {
                    List<String> limits = getValues(values, i, groupSize);
                    SortCondition sortCond = new SortCondition();
                    sortCond.expressions.fieldStart = Integer.parseInt(limits.get(0));
                    sortCond.expressions.fieldOffset = Integer.parseInt(limits.get(1));
                    sortCond.expressions.order = getOrderFromString(limits.get(groupSize - 1));
                    sortConditions.add(sortCond);
                }
            }
            return sortConditions;
        }
        return null;
    }

    /**
     * An unknown field name leaves the line list empty, so the result is null, as it is when no
     * matching statement exists. The returned list comes from Arrays.asList and is fixed-size.
     */
    public List<String> getFieldsFor(List<String> lines, String field) {
        List<String> sortLines = new ArrayList<>();
        switch (field) {
            case "OUTREC":
                sortLines = sanitiseLines(lines, outRecConditionStart);
                break;
            case "SUM":
                sortLines = sanitiseLines(lines, sumConditionStart);
                break;
            case "INREC":
                sortLines = sanitiseLines(lines, inRecConditionStart);
                break;
            default:
                break;
        }
        String result = String.join("", sortLines);
        Matcher m = bracesValue.matcher(result);
        if (m.find()) {
            String valueInsideBraces = m.group(1);
            return Arrays.asList(valueInsideBraces.split(","));
        }
        return null;
    }

    private SQLOrder getOrderFromString(String value){
        if(value.equalsIgnoreCase("A")){
            return SQLOrder.ASC;
        } else if(value.equalsIgnoreCase("D")){
            return SQLOrder.DESC;
        } else{
            throw new IllegalArgumentException("Cannot determine order from String value");
        }
    }

    /**
     * Returns up to limit tokens starting at offset, fewer near the end of the list, which
     * parseIncludeCondition uses to detect the final group.
     */
    private static List<String> getValues(List<String> lines, int offset, int limit) {
        return lines
                .stream()
                .skip(offset)
                .limit(limit)
                .collect(Collectors.toList());
    }

    // Collects the lines of the statement matching searchPattern plus its continuation lines,
    // skipping comment lines and dropping a continuation mark in column 72
    private List<String> sanitiseLines(List<String> lines, Pattern searchPattern) {
        List<String> sanitised = new ArrayList<>();
        boolean addToSanitised = false;

        for (String line : lines) {
            if (line.startsWith("*")) {
                continue;
            }
            // Column 72 is index 71; truncating there also drops anything in column 73 onward.
            if (line.length() >= 72 && line.charAt(71) == '*') {
                line = line.substring(0, 71);
            }
            Matcher m = searchPattern.matcher(line);
            // A second statement with the same keyword is appended as well, but only the first
            // parenthesised group of the joined text is read.
            if (m.find()) {
                sanitised.add(line);
                addToSanitised = true;
            } else {
                Matcher continuedConditional = continuedLineConditional.matcher(line);
                // A non-matching line indented by fewer than three blanks ends the statement;
                // indented lines seen before any match are ignored.
                if (continuedConditional.find() && addToSanitised) {
                    sanitised.add(line);
                } else {
                    addToSanitised = false;
                }
            }
        }

        // Trimming removes the indentation so the joined pieces run together, for example
        // "(1,5,CH,A," followed by "10,2,CH,D)".
        return sanitised
                .stream()
                .map(l -> l.trim())
                .collect(Collectors.toList());
    }

    /**
     * Each pair of hex digits becomes one byte and ISO-8859-1 maps each byte to one char; an odd
     * digit count or a non-hex character makes parseHexBinary throw IllegalArgumentException.
     */
    private String convertHexToString(String hex){
        byte[] bytes = DatatypeConverter.parseHexBinary(hex);

        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

}
