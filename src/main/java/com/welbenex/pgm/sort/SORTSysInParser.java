/*
 * Reads sort control statements and the JCL lines around them into values the sort engine uses:
 * input and output files, record length and type, SORT/MERGE key fields, INCLUDE/OMIT conditions
 * and the raw OUTREC, INREC or SUM items. The statement readers each locate one statement with
 * sanitiseLines, which joins it with its continuation lines, then split the text of its first
 * bracket pair on commas and group the pieces by fixed counts. Record length and type are checked
 * against the DCB of the first SORTIN dataset, and the process exits with code 16 when a required
 * value is missing. All members are static and keep no state apart from constant patterns.
 */
package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.SortUtils;
import com.welbenex.pgm.Utils;

import java.io.File;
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
     * Each statement pattern needs a whitespace character before the keyword, so a statement
     * written from column 1 with no leading blank is not found.
     */
    private static final Pattern sortConditionStart = Pattern.compile("\\sSORT\\sFIELDS=\\(");
    private static final Pattern mergeConditionStart = Pattern.compile("\\sMERGE\\sFIELDS=\\(");
    private static final Pattern outRecConditionStart = Pattern.compile("\\sOUTREC\\sFIELDS=\\(");
    private static final Pattern inRecConditionStart = Pattern.compile("\\sINREC\\sFIELDS=\\(");
    /**
     * \\S is one non-space character, here normally the S of SUM itself, so unlike the other
     * patterns no blank is needed before the keyword.
     */
    private static final Pattern sumConditionStart = Pattern.compile("\\SUM\\sFIELDS=\\(");
    private static final Pattern includeConditionStart = Pattern.compile("\\sINCLUDE\\sCOND=\\(");
    private static final Pattern omitConditionStart = Pattern.compile("\\sOMIT\\sCOND=\\(");
    /**
     * Captures from the first '(' to the first ')'; a '(' inside is kept in the group, which is
     * why nested INCLUDE/OMIT text is cut out by index instead.
     */
    private final static Pattern bracesValue = Pattern.compile("\\(([^)]+)\\)");
    /**
     * These are full-line matches: a line qualifies when the DD name and DSN both appear in it, in
     * that order.
     */
    private final static String SORT_IN_PATTERN = "(.*)SORTIN(.*)DSN(.*)";
    private final static String SORT_OUT_PATTERN = "(.*)SORTOUT(.*)DSN(.*)";
    private final static String SORT_OF_PATTERN = "(.*)SORTOF(.*)DSN(.*)";
    private final static String RECORD_LENGTH_PATTERN = "(.*)LENGTH=(.*)";
    private final static String RECORD_TYPE_PATTERN = "(.*)TYPE=(.*)";

    /**
     * Sorts each line into the input or output list by DD name; both lists are filled in place and
     * lines naming neither are ignored.
     */
    public static void getInputOutputFiles(List<String> lines, List<File> inputFiles, List<File> outputFiles) {

        for (String line : lines) {
            // The path is everything after the first '='; with no '=' indexOf gives -1, so the
            // whole line becomes the path.
            File file = new File(line.substring(line.indexOf('=')+1));
            // A line matching both SORTIN and SORTOUT goes to the inputs, since this test comes
            // first.
            if (line.matches(SORT_IN_PATTERN)) {
                inputFiles.add(file);
            } else if (line.matches(SORT_OUT_PATTERN) || line.matches(SORT_OF_PATTERN)) {
                outputFiles.add(file);
            }
        }
    }

    /**
     * Combines a LENGTH= value from the lines with the LRECL of the first SORTIN DCB; on z/VSE the
     * lines must give it, on z/OS the DCB must, and when both give one the lines win.
     */
    public static int getRecordLength(List<String> lines) {
        int length = 0;
        for (String line : lines) {
            if (line.matches(RECORD_LENGTH_PATTERN)) {
                // 7 is the length of "LENGTH=", and the rest of the line is parsed whole, so
                // "LENGTH=80" gives 80 while trailing text makes parseInt throw
                // NumberFormatException. When several lines match, the last one wins.
                int numberStartIndex = line.indexOf("LENGTH=") + 7;
                String numberStr = line.substring(numberStartIndex).trim();
                length = Integer.parseInt(numberStr);
            }
        }
        int lrecl = getLengthFromDCB();
        boolean vse = isVSE();
        // System.exit does not return, so each later branch may assume the earlier required value
        // was present.
        if (vse && length == 0) {
            Utils.log(true, "HCI001E", "Error: Record length should be specified for z/VSE.");
            System.exit(16);
        } else if (lrecl != 0) {
            if (length != 0 && length != lrecl) {
                Utils.log(true, "HCI001W", String.format("Record length specified in the JCL - %d is different from the record length in the DCB - %d. The one from the JCL is going to be used.",
                        length, lrecl));
            }
            // Example: LENGTH=100 with LRECL 80 logs HCI001W and returns 100; no LENGTH= with
            // LRECL 80 returns 80.
            return length != 0 ? length : lrecl;
        } else if (!vse) {
            Utils.log(true, "HCI001E", "Error: Record length should be present in the DCB when executing from z/OS.");
            System.exit(16);
        }
        if (length == 0) {
            Utils.log(true, "HCI001E", "Error: Record length should be specified.");
            System.exit(16);

        }
        return length;
    }

    /**
     * Works like getRecordLength for the record format: TYPE= from the lines, RECFM from the first
     * SORTIN DCB, the lines winning, and exit 16 when the required source lacks it.
     */
    public static String getRecordType(List<String> lines) {
        String format = "";
        for (String line : lines) {
            if (line.matches(RECORD_TYPE_PATTERN)) {
                int startIdx = line.indexOf("TYPE=") + 5;
                // Only the single character after TYPE= is kept, e.g. "F" from TYPE=FB; TYPE= at
                // the very end of a line makes substring throw.
                format = line.substring(startIdx, startIdx + 1);
            }
        }
        String recfm = getRecordFormatFromDCB();
        boolean vse = isVSE();
        if (vse && format.isEmpty()) {
            Utils.log(true, "HCI001E", "Error: Record type should be specified for z/VSE.");
            System.exit(16);
        } else if (recfm != null) {
            if (!format.isEmpty() && !format.equals(recfm)) {
                Utils.log(true, "HCI001W", String.format("Record type specified in the JCL - %s is different from the record type in the DCB - %s. The one from the JCL is going to be used.",
                        format, recfm));
            }
            return !format.isEmpty() ? format : recfm;
        } else if (!vse) {
            Utils.log(true, "HCI001E", "Error: Record type should be present in the DCB when executing from z/OS.");
            System.exit(16);
        }
        if (format.isEmpty()) {
            Utils.log(true, "HCI001E", "Error: Record type should be specified.");
            System.exit(16);

        }
        return format;
    }

    private static boolean isVSE() {
        // z/VSE is detected only through the system property currentjobtype being exactly "JCS";
        // unset or any other value counts as z/OS.
        String currentJobType = System.getProperty("currentjobtype");
        if (currentJobType != null && currentJobType.equals("JCS")) {
            return true;
        }
        return false;
    }

    /**
     * 0 means no LRECL, both when there is no SORTIN DCB and when it carries none.
     */
    private static int getLengthFromDCB() {
        DCB dcb = getInDCB();
        if (dcb != null) {
            Integer lrecl = dcb.getLrecl();
            return lrecl != null ? lrecl.intValue() : 0;
        }
        return 0;
    }

    private static String getRecordFormatFromDCB() {
        DCB dcb = getInDCB();
        if (dcb != null) {
            DCB.RecordFormat recfm = dcb.getRecordFormat();
            return recfm != null ? recfm.toString() : null;
        }
        return null;
    }

    /**
     * Only the DCB of the first SORTIN dataset is used; null when the step names no SORTIN DSN.
     */
    private static DCB getInDCB() {
        List<String> inputDSNPaths = com.welbenex.pgm.sort.SortUtils.getInputOutputDSNs(Utils.getDDNames(), com.welbenex.pgm.sort.enums.DSNLabelPrefix.SORTIN);
        if (inputDSNPaths.isEmpty()) {
            return null;
        }
        return SortUtils.getInOutDCBs(inputDSNPaths).get(0);
    }

    /**
     * Reads the key fields of SORT FIELDS=(...), falling back to MERGE FIELDS=(...) when there is
     * no SORT statement; an empty list when neither is present.
     */
    public static List<SORTExpression> getSortExpressions(List<String> lines) {
        List<SORTExpression> sortFieldSpecs = new ArrayList<>();
        List<String> sanitizedLines = sanitiseLines(lines, sortConditionStart);
        if (sanitizedLines.isEmpty()) {
            sanitizedLines = sanitiseLines(lines, mergeConditionStart);
            if (sanitizedLines.isEmpty()) {
                return new ArrayList<>();
            }
        }

        String sortFieldLine = String.join("", sanitizedLines);
        Matcher matcher = bracesValue.matcher(sortFieldLine);
        // A field is start,length,format,order; a FORMAT= anywhere in the statement supplies one
        // format for all fields and shrinks each group to three.
        int sortFieldLen = 4;
        String format = "";
        if (sortFieldLine.contains("FORMAT=")) {
            sortFieldLen = 3;
            int idx = sortFieldLine.indexOf("FORMAT=");
            // The two characters after "FORMAT=" are taken, e.g. "CH"; a longer format name is cut
            // to two.
            format = sortFieldLine.substring(idx + 7, idx + 9);
        }
        if (matcher.find()) {
            String valueInsideBraces = matcher.group(1);
            List<String> values = Arrays.asList(valueInsideBraces.split(","));
            // Example: "SORT FIELDS=(1,10,CH,A,20,5,ZD,D)" gives 8 values in two groups, 1/10/CH
            // ascending and 20/5/ZD descending. A count that is not a multiple of the group size
            // yields an empty list without an error.
            if (values.size() % sortFieldLen == 0) {
                for (int i = 0; i < values.size(); i = i + sortFieldLen) {
                    // Four values are fetched even for three-value groups; the fourth then belongs
                    // to the next field and is not read.
                    List<String> limits = getValues(values, i, 4);
                    SORTExpression sortField = new SORTExpression();
                    sortField.fieldStart = Integer.parseInt(limits.get(0));
                    sortField.fieldOffset = Integer.parseInt(limits.get(1));
                    if (sortFieldLen == 3) {
                        sortField.format = format;
                        String order = limits.get(2);
                        // Any order other than exactly "A" counts as descending.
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
     * Matches the six comparison codes case-insensitively; anything else throws
     * IllegalArgumentException, which ends parsing of the whole condition.
     */
    private static ComparissonOperator getComparisonFromString(String value) {
        if (value.equalsIgnoreCase("EQ")) {
            return ComparissonOperator.EQ;
        } else if (value.equalsIgnoreCase("NE")) {
            return ComparissonOperator.NE;
        } else if (value.equalsIgnoreCase("GT")) {
            return ComparissonOperator.GT;
        } else if (value.equalsIgnoreCase("LT")) {
            return ComparissonOperator.LT;
        } else if (value.equalsIgnoreCase("GE")) {
            return ComparissonOperator.GE;
        } else if (value.equalsIgnoreCase("LE")) {
            return ComparissonOperator.LE;
        } else {
            throw new IllegalArgumentException("Cannot determine comparison from String value");
        }
    }

    /**
     * OR may also be written as | or !, AND as &; other text throws IllegalArgumentException.
     */
    private static ConditionOperators getConditionOperatorFromString(String value) {
        if (value.equalsIgnoreCase("OR") || value.equalsIgnoreCase("|") || value.equalsIgnoreCase("!")) {
            return ConditionOperators.OR;
        } else if (value.equalsIgnoreCase("AND") || value.equals("&")) {
            return ConditionOperators.AND;
        } else {
            throw new IllegalArgumentException("Cannot determine condition operator from String value");
        }
    }

    /**
     * Captures the text between the first pair of apostrophes, e.g. ABC from C'ABC'.
     */
    private static final Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");

    /**
     * Parses INCLUDE COND=(...), or OMIT COND=(...) when no INCLUDE is found, into one
     * IncludeCondition per start,length,format,operator,value group, with the joining AND/OR on
     * every group but the last; null when no bracketed text is found.
     */
    public static List<IncludeCondition> parseIncludeCondition(List<String> lines) {

        boolean isInclude = true;
        List<String> includeLines = sanitiseLines(lines, includeConditionStart);
        if (includeLines.isEmpty()) {
            isInclude = false;
            includeLines = sanitiseLines(lines, omitConditionStart);
        }
        List<String> groupedIncludeOmitLines = handleMultipleLinesIncludeOmit(includeLines);
        String result = String.join("", groupedIncludeOmitLines);
        Matcher m = bracesValue.matcher(result);
        String format = "";
        int formatOutside = 0;
        // As for SORT, FORMAT= removes the format slot from every group, so formatOutside shortens
        // each group by one.
        if (result.contains("FORMAT=")) {
            int idx = result.indexOf("FORMAT=");
            format = result.substring(idx + 7, idx + 9);
            formatOutside = 1;
        }
        if (m.find()) {
            String valueInsideBraces;
            // With a single '(' the first bracket match is the whole list; with nested brackets it
            // would stop at the first inner ')'.
            if (isExpressionSimple(result)) {
                valueInsideBraces = m.group(1);
            } else {
                if (isInclude) {
                    // 14 is the length of "INCLUDE COND=(", so the text runs from just after that
                    // bracket to the last ')', and inner brackets stay attached to the values.
                    valueInsideBraces = result.substring(result.indexOf("INCLUDE COND=(") + 14, result.lastIndexOf(")"));
                } else {
                    // "OMIT COND=" is 10 characters, so +11 also skips the opening '('.
                    valueInsideBraces = result.substring(result.indexOf("OMIT COND=") + 11, result.lastIndexOf(")"));
                }
            }
            List<String> values = Arrays.asList(valueInsideBraces.split(","));
            List<IncludeCondition> includeConditions = new ArrayList<>();
            // If the remaining items match neither group size, the loop ends.
            for (int i = 0; i < values.size(); ) {
                // Example: "INCLUDE COND=(1,3,CH,EQ,C'ABC',OR,5,2,CH,NE,C'XY')" gives 11 values: a
                // 6-value group joined by OR, then a 5-value final group with no operator.
                List<String> limits = getValues(values, i, 6 - formatOutside);
                if (limits.size() == 6 - formatOutside) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
                    includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(5 - formatOutside));
                    includeConditions.add(includeCondition);
                    i = i + 6 - formatOutside;

                } else if (limits.size() == 5 - formatOutside) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
                    includeConditions.add(includeCondition);
                    i = i + 5 - formatOutside;

                } else {
                    break;
                }
            }
            return includeConditions;
        }
        return null;
    }

    /**
     * Counts '(' over the whole joined statement, including any inside quoted values.
     */
    private static boolean isExpressionSimple(String result) {
        long numOpeningBraces = result.chars().filter(ch -> ch == '(').count();
        return numOpeningBraces == 1;
    }

    /**
     * Joins each INCLUDE or OMIT line with the following lines that hold no '=', since those carry
     * on its condition; other lines pass through unchanged.
     */
    private static List<String> handleMultipleLinesIncludeOmit(List<String> lines) {
        List<String> groupedIncludeOmit = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.contains("INCLUDE") || line.contains("OMIT")) {
                // COND is added when missing so the fixed "INCLUDE COND=(" and "OMIT COND="
                // offsets in parseIncludeCondition still apply.
                StringBuilder includeOmit = new StringBuilder(getInsertedCondStatement(line));
                i++;
                for (; i < lines.size(); i++) {
                    if (!lines.get(i).contains("=")) {
                        includeOmit.append(lines.get(i).trim());
                    } else {
                        break;
                    }
                }
                // Steps back so the outer loop's i++ lands on the line that ended the group
                // instead of skipping it.
                i--;
                groupedIncludeOmit.add(includeOmit.toString());
            } else {
                groupedIncludeOmit.add(line);
            }
        }

        return groupedIncludeOmit;
    }

    /**
     * Example: " INCLUDE=(1,2,CH,EQ,C'A')" becomes " INCLUDE COND=(1,2,CH,EQ,C'A')"; a line
     * already containing COND anywhere is returned as is.
     */
    private static String getInsertedCondStatement(String line) {
        if(line.contains("COND")) {
            return line;
        }
        else { // adds COND before = sign
            int index = line.indexOf("=");
            return line.substring(0, index) + " COND"  + line.substring(index);
        }
    }

    /**
     * Fills the expression of one condition from its trimmed values, recording a leading '(' on
     * the start and a ')' on the value as bracket flags.
     */
    private static void fillIncludeOmitConditionExpression(IncludeCondition includeCondition, List<String> limits, int formatOutside, String format) {
        String start = limits.get(0);
        if (start.contains("(")) {
            includeCondition.expression.openingBracket = true;
            // Only one leading '(' is stripped before the start is parsed.
            start = start.substring(1);
        }
        includeCondition.expression.fieldStart = Integer.parseInt(start);
        includeCondition.expression.fieldOffset = Integer.parseInt(limits.get(1));

        if (formatOutside != 0) {
            includeCondition.expression.format = format;
        } else {
            includeCondition.expression.format = limits.get(2);
        }
        includeCondition.expression.comparrisonOP = getComparisonFromString(limits.get(3 - formatOutside));

        String comparisonValue = limits.get(4 - formatOutside);
        if (comparisonValue.contains(")")) {
            includeCondition.expression.closingBracket = true;
            // Only the last character is cut, e.g. "C'A')" becomes "C'A'".
            comparisonValue = comparisonValue.substring(0, comparisonValue.length() - 1);
        }

        Matcher valueApostrophe = apostropheValue.matcher(comparisonValue);
        // A quoted literal keeps just the text between apostrophes, dropping a prefix such as C.
        if (valueApostrophe.find()) //conversion for CH formats and hex numbers

        {
            String realValue = valueApostrophe.group(1);
            // The raw value is checked, so only an X as its very first character selects hex
            // decoding; parseHexBinary throws IllegalArgumentException on odd-length or non-hex
            // text.
            if (limits.get(4 - formatOutside).charAt(0) == 'X') {
                realValue = convertHexToString(realValue);
            }
            includeCondition.expression.comparisonValue = realValue;
        } else {
            includeCondition.expression.comparisonValue = comparisonValue;
        }
    }


    /**
     * Returns the untrimmed comma-separated items inside the first bracket of the OUTREC, SUM or
     * INREC statement; another field name, a missing statement or no bracket gives null. The list
     * is array-backed, so callers cannot add or remove items.
     */
    public static List<String> getFieldsFor(List<String> lines, String field) {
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
        }

        String result = String.join("", sortLines);
        Matcher m = bracesValue.matcher(result);
        if (m.find()) {
            String valueInsideBraces = m.group(1);
            return Arrays.asList(valueInsideBraces.split(","));

        }
        return null;
    }

    /**
     * Returns up to limit trimmed values from offset; fewer remain near the end, which is how
     * callers detect a final short group.
     */
    private static List<String> getValues(List<String> lines, int offset, int limit) {
        return lines.stream()
                .skip(offset)
                .limit(limit)
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * Finds the first line matching the pattern and returns it plus its continuation lines, each
     * trimmed; empty when nothing matches.
     */
    private static List<String> sanitiseLines(List<String> lines, Pattern searchPattern) {
        List<String> sanitised = new ArrayList<>();
        int index = 0;
        String currentLine = "";
        boolean matchFound = false;

        for (; index < lines.size(); ++index) {
            currentLine = lines.get(index);
            Matcher matcher = searchPattern.matcher(currentLine);
            if (matcher.find()) {
                matchFound = true;
                break;
            }
        }

        if (matchFound) {
            boolean continueToNextLine;
            do {
                continueToNextLine = false;
                // A trailing comma, colon or semicolon continues the statement on the next line.
                if (currentLine.trim().endsWith(",")
                        || currentLine.trim().endsWith(":")
                        || currentLine.trim().endsWith(";")) {
                    continueToNextLine = true;
                }
                // A non-blank character in column 72 also continues it, and everything from column
                // 72 on is dropped.
                if (currentLine.length() >= 72 && currentLine.charAt(71) != ' ') {
                    continueToNextLine = true;
                    currentLine = currentLine.substring(0, 71);

                }
                sanitised.add(currentLine.trim());
                // Stops when the lines run out, even if the last line asked to continue.
                if (++index >= lines.size()) {
                    break;
                }
                currentLine = lines.get(index);
            } while (index < lines.size() && continueToNextLine);
        }
        return sanitised;
    }

    /**
     * Each pair of hex digits becomes one byte, and ISO-8859-1 maps each byte to the char of the
     * same value.
     */
    private static String convertHexToString(String hex) {
        byte[] bytes = DatatypeConverter.parseHexBinary(hex);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }


}
