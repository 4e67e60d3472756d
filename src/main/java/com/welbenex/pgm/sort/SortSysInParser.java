package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ConditionOperators;
import com.welbenex.pgm.sort.expressions.SortExpression;
import com.welbenex.pgm.sort.statements.Section;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

public class SortSysInParser {
    private final static Pattern sortConditionStart = Pattern.compile("\\sSORT\\sFIELDS=\\(");
    private final static Pattern mergeConditionStart = Pattern.compile("\\sMERGE\\sFIELDS=\\(");
    private final static Pattern sortCopyStart = Pattern.compile("\\sSORT\\sFIELDS=COPY");
    private final static Pattern mergeCopyStart = Pattern.compile("\\sMERGE\\sFIELDS=COPY");
    private final static Pattern outRecConditionStart = Pattern.compile("\\sOUTREC\\sFIELDS=\\(");
    private final static Pattern inRecConditionStart = Pattern.compile("\\sINREC\\sFIELDS=\\(");
    private final static Pattern outRecBuildStart = Pattern.compile("\\sOUTREC\\sBUILD=\\(");
    private final static Pattern inRecBuildStart = Pattern.compile("\\sINREC\\sBUILD=\\(");
    private final static Pattern outfilBuildStart = Pattern.compile("(^\\s+|,|\\sOUTFIL\\s.*)(BUILD|OUTREC)=\\(");
    /**
     * "\\S" matches any non-space character, not a literal S, so this matches "xUM FIELDS=(" with
     * any character before UM.
     */
    private final static Pattern sumConditionStart = Pattern.compile("\\SUM\\sFIELDS=\\(");
    private final static Pattern includeConditionStart = Pattern.compile("\\sINCLUDE\\sCOND=\\(");
    private final static Pattern omitConditionStart = Pattern.compile("\\sOMIT\\sCOND=\\(");
    private final static Pattern bracesValue = Pattern.compile("\\(([^)]+)\\)");
    private final static String SORT_IN_PATTERN = "(.*)SORTIN(.*)DSN(.*)";
    private final static String SORT_OUT_PATTERN = "(.*)SORTOUT(.*)DSN(.*)";
    private final static String SORT_OF_PATTERN = "(.*)SORTOF(.*)DSN(.*)";
    private final static String RECORD_LENGTH_PATTERN = "\\s*RECORD\\s.*LENGTH=\\(?\\d+.*";
    private final static String RECORD_TYPE_PATTERN = "(.*)TYPE=(.*)";
    private static final String OUTFIL_INCLUDE_OP = "OUTFIL INCLUDE";
    private static final String FILES_PARAM = "FILES=";

    /**
     * search and add all inputs to list and all outputs to the other list
     */
    public static void getInputOutputFiles(List<String> lines, List<File> inputFiles, List<File> outputFiles) {
        for (String line : lines) {
            // The path is whatever follows the first '=' on the line. Lines that name neither
            // SORTIN nor SORTOUT/SORTOF are skipped.
            File file = new File(line.substring(line.indexOf('=') + 1));
            if (line.matches(SORT_IN_PATTERN)) {
                inputFiles.add(file);
            } else if (line.matches(SORT_OUT_PATTERN) || line.matches(SORT_OF_PATTERN)) {
                outputFiles.add(file);
            }
        }
    }

    public static int getRecordLength(List<String> lines) {
        int length = 0;
        for (String line : lines) {
            if (line.matches(RECORD_LENGTH_PATTERN)) {
                int numberStartIndex = line.indexOf("LENGTH=") + 7;
                String numberStr = line.substring(numberStartIndex).replaceFirst("^\\(?(\\d+).*$", "$1");
                // When several lines match, the last LENGTH= wins.
                length = Integer.parseInt(numberStr);
            }
        }

        int lrecl = getLengthFromDCB();
        boolean vse = isVSE();
        // On z/VSE (job type JCS) the record length must come from the JCL. On z/OS it is taken
        // from the DCB unless the JCL overrides it.
        if (vse && length == 0) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified for z/VSE."});
            System.exit(16);
        } else if (lrecl != 0) {
            if (length != 0 && length != lrecl) {
                Utils.log(true, "HCI001W", new Object[]{
                        String.format("Record length specified in the JCL - %d is different from the record length in the DCB - %d. " +
                                "The one from the JCL is going to be used.", length, lrecl)});
            }
            // A JCL LENGTH= value wins over the DCB LRECL. The DCB value is only used when the JCL
            // gives none or gives 0.
            return length != 0 ? length : lrecl;
        } else if (!vse) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be present in the DCB when executing from z/OS."});
            System.exit(16);
        }
        // This is reached only on z/VSE with a non-zero JCL length and no DCB LRECL.
        if (length == 0) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified."});
            System.exit(16);
        }
        return length;
    }

    /**
     * search through JCL for record type
     */
    public static String getRecordType(List<String> lines) {
        String format = "";
        for (String line : lines) {
            if (line.matches(RECORD_TYPE_PATTERN)) {
                int startIdx = line.indexOf("TYPE=") + 5;
                // Only the first character after TYPE= is kept, e.g. "F" from "TYPE=FB".
                format = line.substring(startIdx, startIdx + 1);
            }
        }
        String recfm = getRecordFormatFromDCB();
        boolean vse = isVSE();
        if (vse && format.isEmpty()) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be specified for z/VSE."});
            System.exit(16);
        } else if (recfm != null) {
            if (!format.isEmpty() && !format.equals(recfm)) {
                Utils.log(true, "HCI001W", new Object[]{
                        String.format("Record type specified in the JCL - %s is different from the record type in the DCB - %s. " +
                                "The one from the JCL is going to be used.", format, recfm)});
            }
            // As with the length, a JCL TYPE= value overrides the DCB record format.
            return !format.isEmpty() ? format : recfm;
        } else if (!vse) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be present in the DCB when executing from z/OS."});
            System.exit(16);
        }
        if (format.isEmpty()) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be specified."});
            System.exit(16);
        }
        return format;
    }

    private static boolean isVSE() {
        String currentJobType = System.getProperty("currentjobtype");
        if (currentJobType != null && currentJobType.equals("JCS")) {
            return true;
        }
        return false;
    }

    private static int getLengthFromDCB() {
        DCB dcb = SortUtils.getInDCB();
        if (dcb != null) {
            Integer lrecl = dcb.getLrecl();
            return lrecl != null ? lrecl : 0;
        }
        return 0;
    }

    private static String getRecordFormatFromDCB() {
        DCB dcb = SortUtils.getInDCB();
        if (dcb != null) {
            DCB.RecordFormat recfm = dcb.getRecordFormat();
            return recfm != null ? recfm.toString() : null;
        }
        return null;
    }

    /**
     * search and parse through JCL lines for SORT FIELDS and return the parsed values
     *
     * @param lines
     * @return parsed SORT FIELDS expressions
     */
    public static List<SortExpression> getSortExpressions(List<String> lines) {
        List<SortExpression> sortFieldSpecs = new ArrayList<>();
        List<String> sanitizedLines = sanitiseLinesTryingMultiplePatterns(lines, sortConditionStart, mergeConditionStart);
        if (sanitizedLines.isEmpty()) {
            return new ArrayList<>();
        }

        String sortFieldLine = String.join("", sanitizedLines);
        Matcher matcher = bracesValue.matcher(sortFieldLine);
        // Each field is start,length,format,order. A global FORMAT= drops the format slot, leaving
        // 3.
        int sortFieldLen = 4;
        String format = "";
        if (sortFieldLine.contains("FORMAT=")) {
            sortFieldLen = 3;
            int idx = sortFieldLine.indexOf("FORMAT=");
            // This takes the two characters after "FORMAT=", e.g. "CH". A longer format name is
            // cut to two characters.
            format = sortFieldLine.substring(idx + 7, idx + 9);
        }
        if (matcher.find()) {
            String valueInsideBraces = matcher.group(1);
            // split all the values in braces in groups of 3 or 4
            List<String> values = Arrays.asList(valueInsideBraces.split(","));
            // The values are only read when the count is an exact multiple of the group size.
            // Otherwise an empty list is returned with no error.
            if (values.size() % sortFieldLen == 0) {
                for (int i = 0; i < values.size(); i = i + sortFieldLen) {
                    // Four values are always taken. With FORMAT= the group is 3, so the fourth
                    // value belongs to the next field and is ignored.
                    List<String> limits = getValues(values, i, 4);
                    SortExpression sortField = new SortExpression();
                    sortField.start = Integer.parseInt(limits.get(0));
                    sortField.fieldOffset = Integer.parseInt(limits.get(1));
                    if (sortFieldLen == 3) {
                        sortField.setFormat(format);
                        String order = limits.get(2);
                        sortField.isAscending = order.equals("A");
                    } else {
                        sortField.setFormat(limits.get(2));
                        String order = limits.get(3);
                        sortField.isAscending = order.equals("A");
                    }
                    sortFieldSpecs.add(sortField);
                }
            }
        }
        return sortFieldSpecs;
    }

    /**
     * try multiple patterns and return as soon as one pattern matches
     */
    public static List<String> sanitiseLinesTryingMultiplePatterns(List<String> lines,
                                                                   Pattern... patterns) {
        List<String> sanitizedLine = new ArrayList<>();

        for (Pattern pattern : patterns) {
            sanitizedLine = sanitiseLines(lines, pattern);
            // Patterns are tried in the order given. The first one that finds any lines wins, so
            // SORT is preferred over MERGE.
            if (!sanitizedLine.isEmpty()) {
                return sanitizedLine;
            }
        }
        return sanitizedLine;
    }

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
        }
        throw new IllegalArgumentException("Cannot determine comparison from String value");
    }

    private static ConditionOperators getConditionOperatorFromString(String value) {
        if (value.equalsIgnoreCase("OR") || value.equalsIgnoreCase("|") || value.equalsIgnoreCase("!")) {
            return ConditionOperators.OR;
        } else if (value.equalsIgnoreCase("AND") || value.equals("&")) {
            return ConditionOperators.AND;
        }
        throw new IllegalArgumentException("Cannot determine condition operator from String value");
    }

    private final static Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");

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
        if (result.contains("FORMAT=")) {
            int idx = result.indexOf("FORMAT=");
            format = result.substring(idx + 7, idx + 9);
            formatOutside = 1;
        }

        if (m.find()) {
            String valueInsideBraces;
            // A single '(' in the whole statement means one flat group. With more brackets the
            // first "(...)" match would stop at the first inner ')'.
            if (isExpressionSimple(result)) {
                // this means the expression is simple -> LE 500,2
                valueInsideBraces = m.group(1);
            } else {
                if (isInclude) {
                    // For a nested expression everything up to the last ')' is kept, so inner
                    // brackets stay attached to the first and fourth values. They are counted
                    // later by fillIncludeOmitConditionExpression.
                    valueInsideBraces = result.substring(result.indexOf("INCLUDE COND=(") + 14, result.lastIndexOf(")"));
                } else {
                    // This offset is 11, while the length of "OMIT COND=" is 10. The extra
                    // character skips the opening '(' the same way the +14 does for "INCLUDE
                    // COND=(".
                    valueInsideBraces = result.substring(result.indexOf("OMIT COND=") + 11, result.lastIndexOf(")"));
                }
            }
            //there are headers which include commas -> (control=(4,70,CH,EQ,c'about this website,',OR,6,162,CH,EQ,
            // '$,to,subscribe:',OR)),FINISH
            String transformedValue = transformFieldSeparatorInsideValues(valueInsideBraces);
            List<String> values = Arrays.asList(transformedValue.split(","));
            List<String> originalValues = getBackTheOriginalValues(values);

            List<IncludeCondition> includeConditions = new ArrayList<>();
            for (int i = 0; i < originalValues.size(); ) {
                // Each condition has 6 values (start, length, format, operator, value, AND/OR), or
                // 5 for the last one. With FORMAT= given outside, the format slot drops out, so it
                // is 5 or 4.
                List<String> limits = getValues(originalValues, i, 6 - formatOutside);
                // If the remaining values fit neither size, they cannot be read as a condition.
                if (limits.size() == 6 - formatOutside) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
                    includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(5 - formatOutside));
                    includeConditions.add(includeCondition);
                    i = i + (6 - formatOutside);
                } else if (limits.size() == 5 - formatOutside) {
                    IncludeCondition includeCondition = new IncludeCondition();
                    fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
                    includeConditions.add(includeCondition);
                    i = i + (5 - formatOutside);
                } else {
                    throw new IllegalArgumentException("Cannot determine include/omit condition from values");
                }
            }
            return includeConditions;
        }
        // Callers get null, not an empty list, when no bracketed condition is found.
        return null;
    }

    private static boolean isExpressionSimple(String result) {
        long numOpeningBraces = result.chars().filter(ch -> ch == '(').count();
        return numOpeningBraces == 1;
    }

    private static List<String> handleMultipleLinesIncludeOmit(List<String> lines) {
        List<String> groupedIncludeOmit = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.contains("INCLUDE") || line.contains("OMIT")) {
                StringBuilder includeOmit = new StringBuilder(getInsertedCondStatement(line));
                i++;
                // The lines after an INCLUDE/OMIT line are glued onto it until the next line that
                // holds an '='. That line begins the next statement.
                while (i < lines.size() && !lines.get(i).contains("=")) {
                    includeOmit.append(lines.get(i).trim());
                    i++;
                }
                // This steps back one line so the outer loop's i++ lands on the line that stopped
                // the grouping.
                i--;
                groupedIncludeOmit.add(includeOmit.toString());
            } else {
                groupedIncludeOmit.add(line);
            }
        }
        return groupedIncludeOmit;
    }

    private static final char REPLACER_SYMB = '\u0000';

    private static String transformFieldSeparatorInsideValues(String value) {
        char[] symbols = value.toCharArray();
        boolean startOfValueField = false;
        for (int idx = 0; idx < symbols.length; idx++) {
            // Each apostrophe flips the inside-a-quote state. A literal that contains an
            // apostrophe would flip it wrongly.
            if (symbols[idx] == '\'') {
                startOfValueField = !startOfValueField;
            }
            // Commas inside quotes become REPLACER_SYMB so the split on ',' keeps a quoted literal
            // whole. getBackTheOriginalValues turns them back afterwards.
            if (symbols[idx] == ',' && startOfValueField) {
                symbols[idx] = REPLACER_SYMB;
            }
        }
        return new String(symbols);
    }

    private static List<String> getBackTheOriginalValues(List<String> values) {
        return values.stream().map(value -> value.replace(REPLACER_SYMB, ',')).collect(Collectors.toList());
    }

    private static String getInsertedCondStatement(String line) {
        if (line.contains("COND")) {
            return line;
        }
        int index = line.indexOf("=");
        return line.substring(0, index) + " COND" + line.substring(index);
    }

    private static void fillIncludeOmitConditionExpression(IncludeCondition includeCondition, List<String> limits, int formatOutside, String format) {
        String start = limits.get(0);
        if (start.startsWith("(")) {
            // The index of the last '(' plus one counts the leading brackets. For "((10" that is 1
            // + 1 = 2, and "10" is left.
            int lastOpeningBracketIdx = start.lastIndexOf('(');
            includeCondition.expression.numOpeningBrackets = lastOpeningBracketIdx + 1;
            start = start.substring(lastOpeningBracketIdx + 1);
        }
        includeCondition.expression.start = Integer.parseInt(start);
        includeCondition.expression.fieldOffset = Integer.parseInt(limits.get(1));
        if (formatOutside != 0) {
            includeCondition.expression.setFormat(format);
        } else {
            includeCondition.expression.setFormat(limits.get(2));
        }
        includeCondition.expression.comparrisonOP = getComparisonFromString(limits.get(3 - formatOutside));
        String comparisonValue = limits.get(4 - formatOutside);
        if (comparisonValue.endsWith(")")) {
            int firstClosingBracketIdx = comparisonValue.indexOf(')');
            // This counts the characters from the first ')' to the end. For "'A'))" that is 5 - 3
            // = 2 closing brackets.
            includeCondition.expression.numClosingBrackets = comparisonValue.length() - firstClosingBracketIdx;
            comparisonValue = comparisonValue.substring(0, firstClosingBracketIdx);
        }
        Matcher valueApostrophe = apostropheValue.matcher(comparisonValue);
        if (valueApostrophe.find()) {
            String realValue = valueApostrophe.group(1);
            // The original value is checked, not the trimmed one. An X'..' literal is hex and is
            // decoded one byte per character as ISO-8859-1.
            if (limits.get(4 - formatOutside).charAt(0) == 'X') {
                realValue = convertHexToString(realValue);
            }
            includeCondition.expression.comparisonValue = realValue;
        } else {
            includeCondition.expression.comparisonValue = comparisonValue;
        }
    }

    public static List<String> getFieldsFor(List<String> lines, String field) {
        List<String> sortLines = new ArrayList<>();
        String[] keys = {"FIELDS=(", "BUILD=("};
        switch (field) {
            case "OUTREC":
                sortLines = sanitiseLinesTryingMultiplePatterns(lines, outRecConditionStart, outRecBuildStart);
                break;
            case "SUM":
                sortLines = sanitiseLines(lines, sumConditionStart);
                break;
            case "INREC":
                sortLines = sanitiseLinesTryingMultiplePatterns(lines, inRecConditionStart, inRecBuildStart);
                break;
            case "BUILD":
                sortLines = sanitiseLines(lines, outfilBuildStart);
                keys = new String[]{"BUILD=(", "OUTREC=("};
                break;
        }
        String result = String.join("", sortLines);
        String valueInsideBraces = getOperand(result, keys);
        if (valueInsideBraces != null) {
            return SortUtils.splitTopLevel(valueInsideBraces);
        }
        return null;
    }

    /**
     * The text inside the brackets of the first of the keys (for example "BUILD=(") found in the
     * statement, up to the matching closing bracket; null when no key is found.
     */
    static String getOperand(String statement, String... keys) {
        for (String key : keys) {
            Matcher m = Pattern.compile("(^|[\\s,(])" + Pattern.quote(key)).matcher(statement);
            if (m.find()) {
                int start = m.end();
                int depth = 1;
                boolean quoted = false;
                for (int i = start; i < statement.length(); i++) {
                    char c = statement.charAt(i);
                    if (c == '\'') {
                        quoted = !quoted;
                    } else if (!quoted && c == '(') {
                        depth++;
                    } else if (!quoted && c == ')' && --depth == 0) {
                        return statement.substring(start, i);
                    }
                }
                return statement.substring(start);
            }
        }
        return null;
    }

    private static List<String> getValues(List<String> lines, int offset, int limit) {
        return lines.stream().skip(offset).limit(limit).map(String::trim).collect(Collectors.toList());
    }

    /**
     * @param lines list of file lines
     * @param pattern searches pattern
     * @return returns the searched pattern and
     * handles the limitation of 72 characters per line and the continuation symbol
     */
    private static List<String> sanitiseLines(List<String> lines, Pattern pattern) {
        List<String> sanitised = new ArrayList<>();
        boolean continueToNextLine;
        int index = 0;
        String currentLine = "";
        boolean matchFound = false;
        // find the first matcher coming for the pattern
        while (index < lines.size()) {
            currentLine = lines.get(index);
            Matcher matcher = pattern.matcher(currentLine);
            if (matcher.find()) {
                matchFound = true;
                break;
            }
            index++;
        }
        if (matchFound) {
            do {
                continueToNextLine = false;
                // a trailing continuation character joins the next line
                if ((currentLine.trim().endsWith(",")) || (currentLine.trim().endsWith(":")) ||
                        (currentLine.trim().endsWith(";")) || (currentLine.trim().endsWith("*"))) {
                    continueToNextLine = true;
                }
                // Columns past 71 are cut off. A non-blank character in column 72 also means the
                // statement carries on to the next line, even without a trailing separator.
                if (currentLine.length() >= 72 && currentLine.charAt(71) != ' ') {
                    continueToNextLine = true;
                    currentLine = currentLine.substring(0, 71);

                }
                sanitised.add(currentLine.trim());
                index++;
                currentLine = index < lines.size() ? lines.get(index) : "";
            } while (index < lines.size() && continueToNextLine);
            return sanitised;
        }
        return sanitised;
    }

    private static String convertHexToString(String hex) {

        //Convert the hex string to byte array
        byte[] bytes = DatatypeConverter.parseHexBinary(hex);

        //Convert the byte array to string format
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public static Map<String, List<IncludeCondition>> getOutfilIncludeStmtForEachFile(List<String> lines, Map<String, String> dds) {
        Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
        for (String line : lines) {
            if (line.contains(OUTFIL_INCLUDE_OP)) {
                // Only the text after "OUTFIL" is kept, e.g. " INCLUDE=(...)". The COND keyword is
                // then inserted before '=' so it matches the INCLUDE COND pattern.
                String removedOutfil = line.substring(line.indexOf("OUTFIL") + 6);
                String insertedCondStmt = getInsertedCondStatement(removedOutfil);
                String endStmt = " END";
                // A dummy " END" line follows the statement so sanitiseLines has a line after it
                // to step onto.
                List<IncludeCondition> includeCond = parseIncludeCondition(Arrays.asList(insertedCondStmt, endStmt));
                // parseIncludeCondition returns null when the OUTFIL line has no bracketed
                // condition; such a line is skipped.
                if (includeCond == null) {
                    continue;
                }
                includeCond.stream().forEach(condition -> setCorrectCondBegin(condition));
                String fileId = getFileID(line);
                String file = getFileById(dds, fileId);
                if (file != null) {
                    outfilIncludes.put(file, includeCond);
                }
            }
        }

        return outfilIncludes;
    }

    private static void setCorrectCondBegin(IncludeCondition cond) {
        // shift the start position back by 4, but not below 1
        int newStartPos = cond.getFieldStartPosition() - 4;
        if (newStartPos < 1) {
            newStartPos = 1;
        }
        cond.setFieldStartPosition(newStartPos);
    }

    private static String getFileID(String line) {
        int numberBeginIdx = line.indexOf(FILES_PARAM);
        if (numberBeginIdx == -1) {
            return null;
        }
        // skip FILES= or FILES=0 string
        numberBeginIdx = numberBeginIdx + FILES_PARAM.length();

        String numberId = line.substring(numberBeginIdx).trim();
        // Only one leading zero is dropped, so "FILES=01" gives "1".
        if (numberId.startsWith("0")) {
            return numberId.substring(1);
        }
        return numberId;
    }

    /**
     * check if id is contains in the key of the dds
     */
    public static String getFileById(Map<String, String> dds, String id) {
        if (id == null) {
            return id;
        }
        String path = dds.get("sortof" + id);
        if (path == null) {
            path = dds.get("sortof0" + id);
        }
        if (path != null) {
            return path;
        }
        // Otherwise the first key that contains the id wins. With a HashMap the order is not
        // fixed.
        return dds.entrySet().stream()
                .filter(entry -> entry.getKey().contains(id))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(null);
    }

    /**
     * The FILES= number is read from the SORT/MERGE statement, including the FIELDS=COPY forms. It
     * is null when it is absent or not all digits.
     */
    public static Integer findParamValue(List<String> lines) {
        List<String> sanitizedLines = sanitiseLinesTryingMultiplePatterns(lines, sortConditionStart, mergeConditionStart,
                sortCopyStart, mergeCopyStart);
        String sortMergeStmt = String.join("", sanitizedLines);
        String id = getFileID(sortMergeStmt);
        return convertIdToInt(id);
    }

    public static Integer convertIdToInt(String id) {
        // Values made only of digits but too large for an int make parseInt throw.
        if (id != null && id.matches("[0-9]+")) {
            return Integer.parseInt(id);
        }
        return null;
    }

    /**
     * The control statements with their continuation lines joined (columns after 71 cut), each
     * starting with one blank.
     */
    private static List<String> getStatements(List<String> lines) {
        List<String> statements = new ArrayList<>();
        for (List<String> statementLines : getStatementLines(lines)) {
            StringBuilder statement = new StringBuilder(" ");
            for (String line : statementLines) {
                statement.append((line.length() > 71 ? line.substring(0, 71) : line).trim());
            }
            statements.add(statement.toString());
        }
        return statements;
    }

    /** The SYSIN lines of each control statement (a statement goes on after a continued line). */
    private static List<List<String>> getStatementLines(List<String> lines) {
        List<List<String>> statements = new ArrayList<>();
        List<String> statement = null;
        for (String line : lines) {
            boolean continued = line.length() >= 72 && line.charAt(71) != ' ';
            String text = (line.length() > 71 ? line.substring(0, 71) : line).trim();
            if (statement == null) {
                statement = new ArrayList<>();
                statements.add(statement);
            }
            statement.add(line);
            if (!(continued || text.endsWith(",") || text.endsWith(":") || text.endsWith(";") || text.endsWith("*"))) {
                statement = null;
            }
        }
        return statements;
    }

    /**
     * The SYSIN lines of the OUTFIL statements that apply to one output: those that name it, or,
     * when none does, those that name no output.
     */
    public static List<String> getOutfilStatementsFor(List<String> lines, Map<String, String> dds, String path) {
        List<String> own = new ArrayList<>();
        List<String> common = new ArrayList<>();
        for (List<String> statementLines : getStatementLines(lines)) {
            String statement = getStatements(statementLines).get(0);
            if (statement.trim().startsWith("OUTFIL")) {
                List<String> files = getOutfilFiles(statement, dds);
                if (files.contains(path)) {
                    own.addAll(statementLines);
                } else if (files.isEmpty()) {
                    common.addAll(statementLines);
                }
            }
        }
        return own.isEmpty() ? common : own;
    }

    private static String getStatementStartingWith(List<String> lines, String name) {
        for (String statement : getStatements(lines)) {
            if (statement.trim().matches("^" + name + "(\\s.*|=.*|)$")) {
                return statement;
            }
        }
        return null;
    }

    private static List<String> getOperandItems(List<String> lines, String statementName, String key) {
        String statement = getStatementStartingWith(lines, statementName);
        String operand = statement == null ? null : getOperand(statement, key);
        return operand == null ? null : SortUtils.splitTopLevel(operand);
    }

    /** Statements before the first "OUTFIL FILES=" line; these apply to every output. */
    public static List<String> getCommonSysInRead(List<String> sysInRead) {
        List<String> lines = new ArrayList<>();
        for (String line : sysInRead) {
            if (line.contains("OUTFIL FILES=")) {
                break;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * One list per "OUTFIL FILES=" line: the text after its first comma, then the INCLUDE, OMIT,
     * INREC, OUTREC and SUM lines that follow it.
     */
    public static List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {
        List<List<String>> outFilDivision = new ArrayList<>();
        for (int i = 0; i < sysInRead.size(); i++) {
            if (sysInRead.get(i).contains("OUTFIL FILES=")) {
                List<String> outFilLines = new ArrayList<>();
                String outFilLine = sysInRead.get(i).substring(sysInRead.get(i).indexOf(',') + 1);
                if (sysInRead.get(i).indexOf(',') != -1 && !outFilLine.isEmpty()) {
                    outFilLines.add(" " + outFilLine);
                }
                for (i++; i < sysInRead.size() && !sysInRead.get(i).contains("OUTFIL"); i++) {
                    String line = sysInRead.get(i);
                    if (line.contains("INCLUDE") || line.contains("OMIT") || line.contains("INREC")
                            || line.contains("OUTREC") || line.contains("SUM")) {
                        outFilLines.add(line);
                    } else {
                        break;
                    }
                }
                outFilDivision.add(outFilLines);
                --i;
            }
        }
        return outFilDivision;
    }

    /** The OMIT COND= conditions (an INCLUDE COND= in the same lines is not read). */
    public static List<IncludeCondition> parseOmitCondition(List<String> lines) {
        List<String> omitLines = new ArrayList<>();
        for (String line : lines) {
            if (!includeConditionStart.matcher(line).find()) {
                omitLines.add(line);
            }
        }
        return parseIncludeCondition(omitLines);
    }

    /**
     * The outputs that an OUTFIL statement names (FNAMES=dd or (dd,...), FILES=n or (n,...)),
     * as paths of the step's DDs; empty when it names none.
     */
    private static List<String> getOutfilFiles(String statement, Map<String, String> dds) {
        List<String> files = new ArrayList<>();
        String fnames = getOperand(statement, "FNAMES=(");
        List<String> names = fnames != null ? SortUtils.splitTopLevel(fnames) : null;
        if (names == null) {
            Matcher m = Pattern.compile("[\\s,]FNAMES=([A-Z0-9#@$]+)").matcher(statement);
            names = m.find() ? Arrays.asList(m.group(1)) : new ArrayList<>();
        }
        for (String name : names) {
            String path = dds.get(name.trim().toLowerCase());
            if (path != null) {
                files.add(new File(path).getPath());
            }
        }
        String filesOp = getOperand(statement, "FILES=(");
        List<String> ids = filesOp != null ? SortUtils.splitTopLevel(filesOp) : null;
        if (ids == null) {
            Matcher m = Pattern.compile("[\\s,]FILES=(\\d+)").matcher(statement);
            ids = m.find() ? Arrays.asList(m.group(1)) : new ArrayList<>();
        }
        for (String id : ids) {
            String number = id.trim().replaceFirst("^0+(?=\\d)", "");
            String path = dds.get("sortof" + number);
            if (path == null) {
                path = dds.get("sortof0" + number);
            }
            if (path == null) {
                path = getFileById(dds, number);
            }
            if (path != null) {
                files.add(new File(path).getPath());
            }
        }
        return files;
    }

    private static List<String> getOutfilStatements(List<String> lines) {
        return getStatements(lines).stream().filter(st -> st.trim().startsWith("OUTFIL")).collect(Collectors.toList());
    }

    /**
     * OUTFIL INCLUDE= (or, with include false, OMIT=) conditions by output path; "" stands for
     * an OUTFIL that names no output.
     */
    public static Map<String, List<IncludeCondition>> getOutfilIncludeOmitStmtForEachFile(List<String> lines, Map<String, String> dds, boolean include) {
        Map<String, List<IncludeCondition>> result = new HashMap<>();
        for (String statement : getOutfilStatements(lines)) {
            String condition = getOperand(statement, include ? "INCLUDE=(" : "OMIT=(");
            if (condition == null) {
                continue;
            }
            List<IncludeCondition> conditions = parseIncludeCondition(Arrays.asList(
                    (include ? " INCLUDE COND=(" : " OMIT COND=(") + condition + ")"));
            List<String> files = getOutfilFiles(statement, dds);
            if (files.isEmpty()) {
                result.put("", conditions);
            }
            for (String file : files) {
                result.put(file, conditions);
            }
        }
        return result;
    }

    /**
     * OUTFIL STARTREC=/ENDREC= by output path as {start, end, -1} (-1 = not given); an OUTFIL
     * naming no output applies to SORTOUT.
     */
    public static Map<String, int[]> getOutfilRecRangeForEachFile(List<String> lines, Map<String, String> dds) {
        Map<String, int[]> result = new HashMap<>();
        for (String statement : getOutfilStatements(lines)) {
            Matcher start = Pattern.compile("[\\s,]STARTREC=(\\d+)").matcher(statement);
            Matcher end = Pattern.compile("[\\s,]ENDREC=(\\d+)").matcher(statement);
            int[] range = {start.find() ? Integer.parseInt(start.group(1)) : -1, end.find() ? Integer.parseInt(end.group(1)) : -1, -1};
            if (range[0] == -1 && range[1] == -1) {
                continue;
            }
            List<String> files = getOutfilFiles(statement, dds);
            if (files.isEmpty() && dds.get("sortout") != null) {
                files.add(new File(dds.get("sortout")).getPath());
            }
            for (String file : files) {
                result.put(file, range);
            }
        }
        return result;
    }

    /** The items of the first OUTFIL HEADER1/HEADER2/TRAILER1/TRAILER2 operand; null when none. */
    public static List<String> getOutfilHeaderTrailer(List<String> lines, String name) {
        for (String statement : getOutfilStatements(lines)) {
            String operand = getOperand(statement, name + "=(");
            if (operand != null) {
                return SortUtils.splitTopLevel(operand);
            }
        }
        return null;
    }

    /** OUTFIL LINES=n (lines per report page), 60 when not given. */
    public static int getOutfilLines(List<String> lines) {
        for (String statement : getOutfilStatements(lines)) {
            Matcher m = Pattern.compile("[\\s,]LINES=\\(?(\\d+)").matcher(statement);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return 60;
    }

    /**
     * OUTFIL SECTIONS=(p,m,SKIP=P|nL,HEADER3=(..),TRAILER3=(..),PAGEHEAD,...): one Section per
     * p,m (start kept 0-based; SKIP=P gives -1).
     */
    public static Deque<Section> getOutfilSections(List<String> lines, int linesPerPage) {
        Deque<Section> sections = new ArrayDeque<>();
        for (String statement : getOutfilStatements(lines)) {
            String operand = getOperand(statement, "SECTIONS=(");
            if (operand == null) {
                continue;
            }
            List<String> items = SortUtils.splitTopLevel(operand);
            Section section = null;
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i).trim();
                if (item.matches("\\d+") && i + 1 < items.size() && items.get(i + 1).trim().matches("\\d+")) {
                    section = new Section().start(Integer.parseInt(item) - 1).offset(Integer.parseInt(items.get(++i).trim()));
                    sections.add(section);
                } else if (section == null) {
                    throw new IllegalArgumentException("Error: SECTIONS must start with a field: " + item);
                } else if (item.startsWith("SKIP=")) {
                    String skip = item.substring(5);
                    section.skipLines(skip.equals("P") ? -1 : Integer.parseInt(skip.replace("L", "")));
                } else if (item.startsWith("HEADER3=(")) {
                    section.header3(SortUtils.splitTopLevel(getOperand(item, "HEADER3=(")));
                } else if (item.startsWith("TRAILER3=(")) {
                    section.trailer3(SortUtils.splitTopLevel(getOperand(item, "TRAILER3=(")));
                } else if (item.equals("PAGEHEAD")) {
                    section.pageHead();
                }
            }
        }
        return sections;
    }

    public static boolean getOutfilNoDetail(List<String> lines) {
        for (String statement : getOutfilStatements(lines)) {
            if (statement.matches(".*[\\s,]NODETAIL\\b.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * OUTFIL IFTRAIL=(HD=YES,TRLID=(cond),TRLUPD=(p:COUNT..)) by output path: "TRLID" the
     * trailer conditions, "TRLUPD" one entry per updated position (start, LENGTH), "HD" when the
     * first record is a header.
     */
    public static Map<String, Map<String, List<IncludeCondition>>> getOutfilIfTrailStmtForEachFile(List<String> lines, Map<String, String> dds) {
        Map<String, Map<String, List<IncludeCondition>>> result = new HashMap<>();
        for (String statement : getOutfilStatements(lines)) {
            String operand = getOperand(statement, "IFTRAIL=(");
            if (operand == null) {
                continue;
            }
            Map<String, List<IncludeCondition>> ifTrail = new HashMap<>();
            String trlid = getOperand(" " + operand, "TRLID=(");
            if (trlid != null) {
                ifTrail.put("TRLID", parseIncludeCondition(Arrays.asList(" INCLUDE COND=(" + trlid + ")")));
            }
            if (operand.contains("HD=YES")) {
                ifTrail.put("HD", new ArrayList<>());
            }
            String trlupd = getOperand(" " + operand, "TRLUPD=(");
            if (trlupd != null) {
                List<IncludeCondition> updates = new ArrayList<>();
                for (String item : SortUtils.splitTopLevel(trlupd)) {
                    if (!item.matches("\\d+:.*")) {
                        continue;
                    }
                    IncludeCondition update = new IncludeCondition();
                    update.expression.start = Integer.parseInt(item.substring(0, item.indexOf(':')));
                    Matcher length = Pattern.compile("LENGTH=(\\d+)").matcher(item);
                    update.expression.fieldOffset = length.find() ? Integer.parseInt(length.group(1)) : 8;
                    update.expression.comparisonValue = item.substring(item.indexOf(':') + 1);
                    updates.add(update);
                }
                ifTrail.put("TRLUPD", updates);
            }
            List<String> files = getOutfilFiles(statement, dds);
            if (files.isEmpty()) {
                result.put("", ifTrail);
            }
            for (String file : files) {
                result.put(file, ifTrail);
            }
        }
        return result;
    }

    /** PARSE=(%nn=(..),...) items of the INREC or OUTREC statement; null when none. */
    public static List<String> getParseFor(List<String> lines, String statement) {
        return getOperandItems(lines, statement, "PARSE=(");
    }

    /** FINDREP=(IN=..,OUT=..) or (INOUT=(..)) items of the INREC or OUTREC statement; null when none. */
    public static List<String> getFindRepFor(List<String> lines, String statement) {
        return getOperandItems(lines, statement, "FINDREP=(");
    }

    /** OVERLAY=(c:item,...) items of the INREC or OUTREC statement; null when none. */
    public static List<String> getOverLayFor(List<String> lines, String statement) {
        return getOperandItems(lines, statement, "OVERLAY=(");
    }

    /** The key fields of DUPKEYS FIELDS=(p,m[,f],A|D,...); empty when there is no DUPKEYS. */
    public static List<SortExpression> getDupKeysFor(List<String> lines) {
        List<String> items = getOperandItems(lines, "DUPKEYS", "FIELDS=(");
        return items == null ? new ArrayList<>() : SortUtils.toExpressions(items);
    }

    /** The FIELDS=(p,m[,f],A|D,...) of the first statement (for example a JOINKEYS statement). */
    public static List<SortExpression> getExpressions(List<String> lines) {
        for (String statement : getStatements(lines)) {
            String operand = getOperand(statement, "FIELDS=(");
            if (operand != null) {
                return SortUtils.toExpressions(SortUtils.splitTopLevel(operand));
            }
        }
        return new ArrayList<>();
    }
}
