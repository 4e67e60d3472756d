package com.welbenex.pgm;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.ComparissonOperator;
import com.welbenex.pgm.sort.ComplexExpression;
import com.welbenex.pgm.sort.ConditionOperators;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTExpression;
import com.welbenex.pgm.sort.SORTMessagingService;
import com.welbenex.pgm.sort.SORTSysInParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {
    private static final Logger logger = Logger.getLogger(SortUtils.class.getName());

    private static final String EBCDIC_RULE = "< '\u0000' < ' ' < å < 'θ' < '.' < '<' < '(' < '+' < '|' < '&' < '!' < '$' < '*' < ')' < ';' < '-' < '/' < Å < ',' < '%' < '_' < '>' < '?' < ø < '`' < ':' < '#' < '@' < ''' < '=' < '\"' < Ø < a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q < r < æ < Æ < '~' < s < t < u < v < w < x < y < z < '^' < '[' < ']' < '{' < A < B < C < D < E < F < G < H < I < ö < '}' < J < K < L < M < N < O < P < Q < R < '\\' < S < T < U < V < W < X < Y < Z < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";
    private static final String ALT_SEQ_RULE = "< '\u0000' < ' ' < å < 'θ' < '.' < '<' < '(' < '+' < '|' < '&' < '!' < '$' < '*' < ')' < ';' < '-' < '/' < ',' < '%' < '_' < '>' < '?' < ø < '`' < ':' < '#' < '@' < ''' < '=' < '\"' < a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q < r < æ < '~' < s < t < u < v < w < x < y < z < '^' < '[' < ']' < '{' < A < B < C < D < E < F < G < H < I < ö < '}' < J < K < L < M < N < O < P < Q < R < '\\' < S < T < U < V < W < X < Y < Z < Æ < Ø < Å < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";
    private static final Charset CP_1047 = Charset.forName("Cp1047");

    private static final String CHARACTER_PATTERN = "^\\d*[C](.)*";
    private static final String HEXADECIMAL_PATTERN = "^\\d*X'(.)*";
    private static final String BLANK_SPACE_PATTERN = "^\\d*X$";
    private static final String NUMBER_PATTERN = "^-?\\d+$";
    private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
    private static final String NUMBER_WITH_COMMAS = "###,###,###,###";

    static final String[] OPERATIONS = {"SORT FIELDS=", "INCLUDE COND=", "OMIT COND=",
            "OUTREC FIELDS=", "INREC FIELDS=", "SUM FIELDS=", "ALTSEQ CODE="};

    static final Collator ebcdicCollator = getCollatorInstance(EBCDIC_RULE);

    static final Collator altSeqCollator = getCollatorInstance(ALT_SEQ_RULE);

    // Constants for memory
    static long MAX_MEMORY_SIZE;
    static int MAX_POWER_OF_TWO;

    static {
        int power = (int) (Math.log(Integer.MAX_VALUE) / Math.log(2));
        MAX_POWER_OF_TWO = (int) Math.pow(2, power);
    }

    // Constants for string collation keys
    static int MAX_NUM_COLLATION_KEY_RECORDS = 45_000_000;

    /**
     * Creates a sortFieldSpec object for each expression from the list which
     * makes it usable for the comparators
     *
     * @param sortExpressions
     * @return list of UtilsParser.SortFieldSpec
     */
    public static List<UtilsParser.SortFieldSpec> getSortFieldSpecs(List<SORTExpression> sortExpressions) {
        List<UtilsParser.SortFieldSpec> sortFieldSpecs = new ArrayList<>();
        for (SORTExpression expression : sortExpressions) {
            UtilsParser.SortFieldSpec sortFieldSpec = new UtilsParser.SortFieldSpec();
            sortFieldSpec.start = expression.fieldStart;
            sortFieldSpec.length = expression.fieldOffset;
            sortFieldSpec.format = expression.format;
            sortFieldSpec.ascending = expression.ascending;
            sortFieldSpecs.add(sortFieldSpec);
        }
        return sortFieldSpecs;
    }

    /**
     * Checks whether the record satisfies the include/omit condition
     *
     * @param record
     * @param includeConditions
     * @param isInclude         boolean indicates whether the conditions are include or exclude
     *                          true if it is include, false otherwise
     * @param charset
     * @return true if the record should be included/omitted,
     * false otherwise
     */
    public static boolean isConditionApplied(byte[] record, List<IncludeCondition> includeConditions, boolean isInclude, Charset charset) {
        if (includeConditions == null || includeConditions.isEmpty())
            return true;

        boolean includeRecord = true;

        for (int i = 0; i < includeConditions.size(); i++)
            // if the current condition is not within a bracket
            if (!includeConditions.get(i).expression.openingBracket) {
                boolean currentCondition = evaluateCondition(includeConditions.get(i), record, charset);

                // if it is the first condition
                if (includeConditions.get(i).expression.conditionOP == null)
                    includeRecord = currentCondition;
                else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
                    // short circuit: if we have at least one condition true in a list of OR
                    // conditions,
                    // the record should be included/omitted and no more conditions need to be
                    // checked
                    if (currentCondition) {
                        includeRecord = true;
                        break;
                    }
                } else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.AND) {
                    // short circuit: if we have at least one condition false in a list of AND
                    // conditions,
                    // the record should not be included/omitted and no more conditions need to be
                    // checked
                    if (!currentCondition) {
                        includeRecord = false;
                        break;
                    }
                }
            } else {
                // accumulate the conditions between the brackets
                List<IncludeCondition> currentConditions = new ArrayList<>();
                while (!includeConditions.get(i).expression.closingBracket) {
                    currentConditions.add(includeConditions.get(i));
                    i++;
                }

                // add the last condition in bracket
                currentConditions.add(includeConditions.get(i));

                // get the final boolean result of the conditions inside of a group
                boolean currentCondition = getPartialCondition(currentConditions, record, charset);

                // if it is the first condition
                if (includeConditions.get(i).expression.conditionOP == null)
                    includeRecord = currentCondition;
                else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
                    // short circuit: if we have at least one condition true in a list of OR
                    // conditions,
                    // the record should be included/omitted and no more conditions need to be
                    // checked
                    if (currentCondition) {
                        includeRecord = true;
                        break;
                    }
                } else if (includeConditions.get(i).expression.conditionOP == ConditionOperators.AND) {
                    // short circuit: if we have at least one condition false in a list of AND
                    // conditions,
                    // the record should not be included/omitted and no more conditions need to be
                    // checked
                    if (!currentCondition) {
                        includeRecord = false;
                        break;
                    }
                }
            }

        if (isInclude)
            return includeRecord;
        else
            return !includeRecord;
    }

    private static boolean getPartialCondition(List<IncludeCondition> currentConditions, byte[] record, Charset charset) {
        for (int i = 0; i < currentConditions.size() - 1; i++) {
            boolean currentCondition = evaluateCondition(currentConditions.get(i), record, charset);
            if (currentConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
                // short circuit: if we have at least one condition true in a list of OR
                // conditions,
                // the record should be included/omitted and no more conditions need to be
                // checked
                if (currentCondition) {
                    return true;
                }
            } else if (currentConditions.get(i).expression.conditionOP == ConditionOperators.AND) {
                // short circuit: if we have at least one condition false in a list of and
                // conditions,
                // the record should not be included/omitted and no more conditions need to be
                // checked
                if (!currentCondition) {
                    return false;
                }
            }
        }

        return evaluateCondition(currentConditions.get(currentConditions.size() - 1), record, charset);
    }

    /**
     * Writes input data from System.in into result list and full sysin list
     *
     * @param fullSystemIn
     * @return the non-comment lines, cut to 72 characters
     */
    public static List<String> readSysinData(List<String> fullSystemIn) throws IOException {
        List<String> result = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {

            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("*"))
                    continue;

                fullSystemIn.add(line);
                if (line.length() >= 73)
                    line = line.substring(0, 72);

                result.add(line);
            }
        }
        return result;
    }

    /**
     * Evaluates a condition for one specific record
     *
     * @param includeCondition
     * @param record
     * @return true if the condition is satisfied.
     */
    private static boolean evaluateCondition(IncludeCondition includeCondition, byte[] record, Charset charset) {
        // get substring out of record bytes
        // we should get the substring of the record as this is the value that we need
        // to compare to
        String comparisonValue = includeCondition.expression.comparisonValue;

        int result = getResultFromComparison(record, comparisonValue, includeCondition, charset);

        if (includeCondition.expression.comparrisonOP == ComparissonOperator.EQ)
            return result == 0;
        else if (includeCondition.expression.comparrisonOP == ComparissonOperator.NE)
            return result != 0;
        else if (includeCondition.expression.comparrisonOP == ComparissonOperator.GT)
            return result > 0;
        else if (includeCondition.expression.comparrisonOP == ComparissonOperator.LT)
            return result < 0;
        else if (includeCondition.expression.comparrisonOP == ComparissonOperator.GE)
            return result >= 0;
        else // LE
            return result <= 0;
    }

    /**
     * @param record
     * @param comparisonValue
     * @param includeCondition
     * @return a negative value if less, 0 if equal, a positive value if greater comparisonValue -
     * given comparison value left/right condition - the wanted/deducted
     * value that will be part of left/right side depending on what
     * we want to compare
     */
    private static int getResultFromComparison(byte[] record, String comparisonValue, IncludeCondition includeCondition,
                                               Charset charset) {
        ComplexExpression expression = includeCondition.expression;
        byte[] leftHandSideValue = Arrays.copyOfRange(record, expression.fieldStart - 1,
                expression.fieldStart + expression.fieldOffset - 1);

        //this is better to be taken as string but not as number
        if (expression.format.equals("CH")) {
            String lhs = new String(leftHandSideValue, charset);
            String rhs = new String(comparisonValue.getBytes(charset), charset);
            //if it equals the constant padded with blanks it will be handled as equal without detailed check
            if (lhs.equals(rightPadding(rhs, lhs.length())))
                return 0;

            return FieldComparator.CH.compareFields(leftHandSideValue, rhs.getBytes(charset), charset, null, null);
        }

        if (!comparisonValue.matches(NUMBER_PATTERN)) {
            throw new IllegalArgumentException("Condition format is invalid!");
        }

        if (expression.format.equals("BI")) {
            return FieldComparator.BI.compareFields
                    (leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
        } else if (expression.format.equals("ZD")) {
            if (isValidZonedDecimal(leftHandSideValue))
                return FieldComparator.ZD.compareFields
                        (leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            else
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
        } else if (expression.format.equals("PD")) {
            if (isValidPackedDecimal(leftHandSideValue)) {

                BigDecimal rightHandSide = new BigDecimal(comparisonValue);
                BigDecimal leftHandSide = FieldComparator.toBigDecimal(new PackedDecimalI(), leftHandSideValue);

                int scale = leftHandSide.scale();
                BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, scale));
                leftHandSide = leftHandSide.multiply(multiply);

                return leftHandSide.compareTo(rightHandSide);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }

        throw new IllegalArgumentException("Condition format is invalid!");
    }

    /**
     * Transforms records according to either INREC FIELDS or OUTREC FIELDS parameter
     *
     * @param oldRecord
     * @param inRecOutRecFields
     * @return the transformed record
     */
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields,
                                          int[] newLength, Charset charset) {
        if (inRecOutRecFields == null)
            return oldRecord;

        int inRecOutRecFieldsSize = inRecOutRecFields.size();
        newLength[0] = 0;
        List<Byte> newRecord = new ArrayList<>();
        for (int i = 0; i < inRecOutRecFieldsSize; i++) {
            String field = inRecOutRecFields.get(i).trim();

            if (field.matches("\\d+")) {
                int startPosition = Integer.parseInt(field);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));

                newLength[0] += length;

                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);
                addToNewRecord(newRecord, byteField);
            } else if (field.matches(CHARACTER_PATTERN)) {
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'C', false, charset);

            } else if (field.matches(HEXADECIMAL_PATTERN)) {
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', false, charset);

            } else {// matches(BLANK_SPACE_PATTERN)
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', true, charset);
            }
        }

        return toPrimitiveByteArray(newRecord);
    }

    private static int addCharactersConstantToNewRecord(List<Byte> newRecord, String field, char constant,
                                                        boolean isBlankSpaceConstant, Charset charset) {

        int cPosition = field.indexOf(constant);

        int numberOfTimes = 1;

        if (cPosition != 0) {
            numberOfTimes = Integer.parseInt(field.substring(0, cPosition));
        }

        if (isBlankSpaceConstant) {
            // blank spaces, constant spaces in target record, not taken from source record
            // according to SORT documentation
            byte[] blankSpaces = new byte[numberOfTimes];
            Arrays.fill(blankSpaces, (byte) ' ');
            addToNewRecord(newRecord, blankSpaces);
            return numberOfTimes;
        }

        String characterValue = field.substring(field.indexOf('\'') + 1, field.lastIndexOf('\''));

        byte[] constantByteValue;

        if (constant == 'X') {
            try {
                constantByteValue = new String(DatatypeConverter.parseHexBinary(characterValue), "IBM-273").getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                logger.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
                constantByteValue = new byte[0];
            }

        } else
            constantByteValue = characterValue.getBytes(charset);

        for (int num = numberOfTimes; num > 0; num--) {
            addToNewRecord(newRecord, constantByteValue);
        }

        return numberOfTimes * constantByteValue.length;
    }

    private static void addToNewRecord(List<Byte> newRecord, byte[] byteField) {
        for (byte b : byteField) {
            newRecord.add(b);
        }
    }

    private static byte[] toPrimitiveByteArray(List<Byte> newRecord) {
        byte[] result = new byte[newRecord.size()];
        int i = 0;
        for (Byte b : newRecord) {
            result[i++] = b.byteValue();
        }
        return result;
    }

    public static class SumExpression {
        int startIndex;
        int endIndex;
        String format;
    }

    /**
     * "Merges" records with same key and
     * sums some of the fields according to their format (NONE, BI, ZD, PD)
     *
     * @param outputFile
     * @param recordLength
     * @param parsedSumFields
     * @param sortFieldSpecs
     * @return list of summed records
     */
    public static List<byte[]> getSummedRecords(File outputFile, int[] recordLength, List<String> parsedSumFields, List<UtilsParser.SortFieldSpec> sortFieldSpecs, String signFlag)
            throws IOException, SumOverflowException {
        List<byte[]> summedResult = new ArrayList<>();

        // means that no fields should be summed
        boolean isSumFieldNone = false;
        if (parsedSumFields == null || parsedSumFields.size() == 1) {
            isSumFieldNone = true;
        }

        List<SumExpression> sumExpressions = getSumExpressions(parsedSumFields);

        try (InputStream inputStream = new FileInputStream(outputFile)) {
            byte[] currentRecord = new byte[recordLength[0]];

            int read = inputStream.read(currentRecord);
            if (read == -1)
                return summedResult;

            byte[] firstRecord = Arrays.copyOf(currentRecord, recordLength[0]);

            BigDecimal[] currentSumByFields;
            if (parsedSumFields == null) {
                currentSumByFields = new BigDecimal[0];
            } else {
                currentSumByFields = new BigDecimal[parsedSumFields.size() / 3];
            }

            // init first sum by parsed sum fields
            setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);

            while (inputStream.read(currentRecord) != -1) {
                // if the current record and the first record have the equal sort fields
                // sum them by given sum fields parameters and parsed values
                if (areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs)) {
                    if (!isSumFieldNone) {
                        addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions, signFlag);
                    }
                } else {
                    // they are not equal: the sum is final, we need to update the first record
                    // with the sum and
                    // start summing from the current record
                    updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                    summedResult.add(firstRecord);

                    // change first record every time we sum and init sum
                    firstRecord = Arrays.copyOf(currentRecord, recordLength[0]);

                    // we can't guarantee that the sum of the previous record is 0, so init it to
                    // the values of the current one by the fields
                    setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                }
            }

            updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);

            summedResult.add(firstRecord);
        }

        return summedResult;
    }

    private static void setInitialSumFromFirstRecordFields(byte[] firstRecord, BigDecimal[] currentSumByFields,
                                                           List<SumExpression> sumExpressions, String signFlag) {
        for (int i = 0; i < sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal value = toBigDecimalByPositionAndFormat(firstRecord, sumExpression.startIndex,
                    sumExpression.endIndex, sumExpression.format, signFlag);
            currentSumByFields[i] = value;
        }
    }

    private static void addCurrentRecordNumFieldsToSum(byte[] currentRecord, BigDecimal[] currentSumByFields,
                                                       List<SumExpression> sumExpressions, String signFlag) {
        for (int i = 0; i < sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal oldValue = currentSumByFields[i];
            BigDecimal value = toBigDecimalByPositionAndFormat(currentRecord, sumExpression.startIndex,
                    sumExpression.endIndex, sumExpression.format, signFlag);

            currentSumByFields[i] = oldValue.add(value);
        }
    }

    /**
     * Based on the format of the parsed sum field, it sets the wanted value of the
     * current sum string
     * into the wanted place into the first record (by start and offset)
     *
     * @param firstRecord
     * @param currentSumByFields
     * @param sumExpressions
     */
    private static void updateFirstRecordWithSummedFields(byte[] firstRecord, BigDecimal[] currentSumByFields,
                                                          List<SumExpression> sumExpressions, String signFlag) throws SumOverflowException {
        for (int i = 0; i < sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            int fieldLength = sumExpression.endIndex - sumExpression.startIndex;

            byte[] currentSum;

            if (sumExpression.format.equals("ZD")) {

                if ("ASCII".equals(signFlag))
                    currentSum = new DisplayP(currentSumByFields[i].longValue()).getBytes();
                else
                    currentSum = new DisplayH(currentSumByFields[i].longValue()).getBytes();

                currentSum = extractLeadingZeros(currentSum);
            } else if (sumExpression.format.equals("BI")) {
                // BI is written back as big-endian binary, zero-filled to the field; the sign byte
                // of a value that fills the field is dropped
                byte[] bin = currentSumByFields[i].unscaledValue().toByteArray();
                int skip = bin.length > fieldLength && bin[0] == 0 ? 1 : 0;
                currentSum = new byte[Math.max(fieldLength, bin.length - skip)];
                System.arraycopy(bin, skip, currentSum, currentSum.length - (bin.length - skip), bin.length - skip);
            } else { //PD format is summed as Packed decimal
                currentSum = toPackedDecimalByteArray(currentSumByFields[i].unscaledValue().toString(), fieldLength);
            }

            // they have the equal length no zeros need to be appended here
            if (currentSum.length == fieldLength) {
                replacePartOfByteArray(firstRecord, sumExpression.startIndex, currentSum);
            } else {
                // currentSum has smaller length than required, we append zeros at the beginning
                // if this length is bigger though, an exception will be thrown
                if (currentSum.length >= fieldLength) {
                    throw new SumOverflowException("The length of the sum cannot fit into the required space!");
                }

                // need to be appended (different place into the record)
                byte[] leadingZeros = new byte[fieldLength - currentSum.length];
                Arrays.fill(leadingZeros, (byte) '0');

                // give start and offset of start = sum field's start position and offsetInBytes
                // = sum result field's length - leading zeros length
                replacePartOfByteArray(firstRecord, sumExpression.startIndex, leadingZeros);
                replacePartOfByteArray(firstRecord, sumExpression.startIndex + (fieldLength - currentSum.length),
                        currentSum);
            }
        }
    }

    private static byte[] extractLeadingZeros(byte[] arr) {
        int len = arr.length;
        int lastLeadingZero = 0;
        for (; lastLeadingZero < len; lastLeadingZero++) {
            if (arr[lastLeadingZero] != '0') {
                break;
            }
        }

        return Arrays.copyOfRange(arr, lastLeadingZero, arr.length);
    }

    private static BigDecimal toBigDecimalByPositionAndFormat(byte[] record, int startIndex, int endIndex,
                                                              String format, String signFlag) {
        byte[] value = Arrays.copyOfRange(record, startIndex, endIndex);

        BignumType bignum;
        switch (format) {
            case "BI":
                bignum = new Binary();
                break;
            case "ZD":
                if (isValidZonedDecimal(value))
                    bignum = ("ASCII".equals(signFlag)) ? new DisplayP() : new DisplayH();
                else
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                break;
            case "PD":
                if (isValidPackedDecimal(value))
                    bignum = new PackedDecimalI();
                else
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                break;

            default:
                throw new IllegalArgumentException(
                        "Sum field format is invalid! Possible formats: BI, ZD, PD, but received: " + format);
        }

        return FieldComparator.toBigDecimal(bignum, value);
    }

    public static List<SumExpression> getSumExpressions(List<String> parsedSumFields) {
        if (parsedSumFields == null || parsedSumFields.size() == 1)
            return new ArrayList<>();

        if (parsedSumFields.size() % 3 != 0)
            throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 3");

        List<SumExpression> sumExpressions = new ArrayList<>();
        // get every sum expression in a class that contains start index, end index and
        // format for easy obtaining info
        for (int i = 0; i < parsedSumFields.size(); i += 3) {
            SumExpression sumExpression = new SumExpression();
            sumExpression.startIndex = Integer.parseInt(parsedSumFields.get(i)) - 1;

            // end index
            sumExpression.endIndex = sumExpression.startIndex + Integer.parseInt(parsedSumFields.get(i + 1));

            sumExpression.format = parsedSumFields.get(i + 2);

            sumExpressions.add(sumExpression);
        }
        return sumExpressions;
    }

    private static boolean areRecordsEqualOnSortFields(byte[] firstRecord, byte[] secondRecord,
                                                       List<UtilsParser.SortFieldSpec> sortFieldSpecs) {
        for (UtilsParser.SortFieldSpec fieldSpec : sortFieldSpecs) {
            for (int i = fieldSpec.start - 1; i < fieldSpec.start + fieldSpec.length - 1; i++)
                if (firstRecord[i] != secondRecord[i])
                    return false;
        }

        return true;
    }

    private static void replacePartOfByteArray(byte[] old, int startIndex, byte[] chunk) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(old);
        byteBuffer.position(startIndex);
        byteBuffer.put(chunk);
    }

    /**
     * Returns byte array which has an exact size = byteCount with the packed
     * decimal representation of data.
     * If data has too many digits to fit into byteCount, the most significant
     * digits are dropped.
     *
     * @param data
     * @param byteCount
     * @return packed decimal bytes
     */
    public static byte[] toPackedDecimalByteArray(String data, int byteCount) {
        byte[] bytes = new byte[byteCount];

        int length = data.length();

        boolean isNegative = false;
        // ignore the '-' because it does not occupy digit space.
        // check it at the end and set the sign.
        if (data.charAt(0) == '-') {
            isNegative = true;
            data = data.substring(1);
            length--;
        }

        // if the total number of digits is even,
        // then add a leading 0 to get odd number of digits.
        if ((length % 2) == 0) {
            data = '0' + data;
            length++;
        }

        // The number of packed bytes needed.
        // Add 1 1/2 digits for the sign and round up up to the
        // next byte if necessary.
        int neededBytes = (int) ((length + 1) / 2.0f + 0.5f);

        // if the length of the digit string will not fit in the
        // target field, we'll need to adjust.
        // a negative means leading zero bytes have to be added.
        // a positive means we have an overflow.
        int extraBytes = neededBytes - byteCount;
        if (extraBytes < 0) {
            // add leading zeros
            for (int i = 0; i < -extraBytes; i++) {
                bytes[i] = 0;
            }
        } else if (extraBytes > 0) {
            // drop the most-significant digits (two per byte) to make it fit into
            // the available number of bytes.
            data = data.substring(extraBytes * 2);
            length -= extraBytes * 2;
            extraBytes = 0;
        }

        // move two digits at a time into the available bytes.
        for (int pos = 0; pos < length; pos++) {

            // get the next digit
            String digit = data.substring(pos, pos + 1);

            int now = pos / 2 - extraBytes;
            if (pos % 2 == 0) {
                //if position is even we know that we will place this number at the
                //high 4 bits in the byte so a shift is needed
                bytes[now] = (byte) (Byte.parseByte(digit) << 4);
            } else {
                // if odd we are placing it at the low 4 bits, so use OR
                bytes[now] |= (byte) (Byte.parseByte(digit) & 0x0F);

            }
        }
        // set the sign
        final int PlusSign = 0xC;
        final int MinusSign = 0xD;
        if (isNegative) {
            bytes[byteCount - 1] |= MinusSign;
        } else {
            bytes[byteCount - 1] |= PlusSign;
        }

        return bytes;
    }

    public static String getManipulatedTable(List<String> inrecFields, String tableName, Charset charset) {
        if (inrecFields == null)
            return tableName;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < inrecFields.size(); i++) {
            String field = inrecFields.get(i).trim();
            boolean newField = false;

            if (field.matches("\\d+")) {
                int startPosition = Integer.parseInt(field);
                i++;
                int length = Integer.parseInt(inrecFields.get(i));
                String formatted = String.format(" SUBSTRING(data, %d, %d)", startPosition, length);
                sb.append(formatted);
                newField = true;

            } else if (field.matches(CHARACTER_PATTERN)) {
                String formatted = String.format(" CONVERT(VARBINARY, '%s')", formSubString(field, 'C', charset));
                sb.append(formatted);
                newField = true;

            } else if (field.matches(BLANK_SPACE_PATTERN)) {
                String formatted = String.format(" CONVERT(VARBINARY, '%s')", formSubString(field, 'X', charset));
                sb.append(formatted);
                newField = true;
            }

            if (newField)
                sb.append(" +");
        }

        String result = sb.toString();
        if (result.length() > 0)
            result = result.substring(0, result.length() - 1);
        return String.format("(SELECT %s AS data FROM %s) AS mytable", result, tableName);
    }

    private static String formSubString(String field, char constant, Charset charset) {
        int cPosition = field.indexOf(constant);

        int numberOfTimes = 1;

        if (cPosition != 0) {
            numberOfTimes = Integer.parseInt(field.substring(0, cPosition));
        }

        String result;
        if (constant == 'X') {
            byte[] blankSpaces = new byte[numberOfTimes];
            Arrays.fill(blankSpaces, (byte) ' ');
            result = new String(blankSpaces, charset);
        } else { // constant == 'C'
            String characterValue = field.substring(field.indexOf('\'') + 1, field.lastIndexOf('\''));
            result = IntStream.range(0, numberOfTimes).mapToObj(i -> characterValue).collect(Collectors.joining(""));
        }
        return result;
    }

    public static boolean isConditionFound(List<String> sysInRead, String condition) {
        for (String line : sysInRead) {
            if (line.contains(condition))
                return true;
        }
        return false;
    }

    public static String castToType(String format, int fieldStart, int fieldOffSet) {
        if (format.equals("CH")) {
            return String.format("CAST(SUBSTRING(data, %d, %d) AS CHAR(%d))", fieldStart, fieldOffSet, fieldOffSet);
        } else if (format.equals("PD")) {
            return String.format("CAST(dbo.unpack_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart,
                    fieldOffSet);
        } else if (format.equals("ZD")) {
            return String.format("CAST(dbo.zoned_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart,
                    fieldOffSet);
        }

        return null;
    }

    public static List<File> getInputFilesAfterIncludeOmit(List<File> inputFiles, int recordLength,
                                                           List<IncludeCondition> includeConditions, boolean isInclude, Charset charset,
                                                           boolean loggingOn) throws IOException {
        if (includeConditions == null || includeConditions.isEmpty())
            return inputFiles;

        SORTMessagingService.printToSystemOut("Perform INCLUDE/OMIT");

        List<File> filesAfterInlcludeOmit = new ArrayList<>();
        int i = 0;

        for (File file : inputFiles) {
            File fileAfterIncludeOmit = new File("fileIncludeOmit_" + (i++));
            fileAfterIncludeOmit.deleteOnExit();

            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileAfterIncludeOmit))) {
                byte[] record = new byte[recordLength];
                long recordsWritten = 0;
                while (inputStream.read(record) != -1) {
                    if (isConditionApplied(record, includeConditions, isInclude, charset)) {
                        outputStream.write(record);
                        recordsWritten++;
                        if (loggingOn)
                            SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterIncludeOmit.getName(), false);
                    }
                }
                outputStream.flush();
                if (loggingOn)
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterIncludeOmit.getName(), true);
            }
            filesAfterInlcludeOmit.add(fileAfterIncludeOmit);
        }
        return filesAfterInlcludeOmit;
    }

    public static List<File> getInputFilesAfterInrec(List<File> inputFiles, int[] inRecLength,
                                                     List<String> commonParsedInRecFields, Charset charset, boolean loggingOn) throws IOException {
        if (commonParsedInRecFields == null)
            return inputFiles;

        SORTMessagingService.printToSystemOut("Perform INREC");
        int oldLength = inRecLength[0];
        List<File> filesAfterInrec = new ArrayList<>();
        int i = 0;

        for (File file : inputFiles) {
            File fileAfterInrec = new File("fileInrec_" + (i++));
            fileAfterInrec.deleteOnExit();

            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileAfterInrec));) {

                byte[] oldRecord = new byte[oldLength];
                long recordsWritten = 0;
                while (inputStream.read(oldRecord) != -1) {
                    byte[] newRecord = manipulateRecord(oldRecord, commonParsedInRecFields, inRecLength, charset);
                    outputStream.write(newRecord);
                    recordsWritten++;
                    if (loggingOn)
                        SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterInrec.getName(), false);
                }
                outputStream.flush();
                if (loggingOn)
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterInrec.getName(), true);
            }
            filesAfterInrec.add(fileAfterInrec);
        }

        // the length has been recalculated by manipulateRecord
        SORTMessagingService.printInrecLength(inRecLength[0]);

        return filesAfterInrec;
    }

    public static List<HashMap<String, CollationKey>> getCollationKeysForEachSortField(String fileName, int recLen,
                                                                                       List<UtilsParser.SortFieldSpec> sortFieldSpecs, Charset charset, boolean loggingOn, long capacity)
            throws IOException {
        return getCollationKeysForEachSortField(Arrays.asList(new File(fileName)), recLen, sortFieldSpecs, charset,
                loggingOn, capacity);
    }

    public static List<HashMap<String, CollationKey>> getCollationKeysForEachSortField(File file, int recLen,
                                                                                       List<UtilsParser.SortFieldSpec> sortFieldSpecs, Charset charset, boolean loggingOn, long capacity)
            throws IOException {
        return getCollationKeysForEachSortField(Arrays.asList(file), recLen, sortFieldSpecs, charset, loggingOn,
                capacity);
    }

    public static List<HashMap<String, CollationKey>> getCollationKeysForEachSortField(List<File> inputFiles, int recLen,
                                                                                       List<UtilsParser.SortFieldSpec> sortFieldSpecs, Charset charset, boolean loggingOn, long capacity)
            throws IOException {
        List<HashMap<String, CollationKey>> collationKeysForSortFields = getDefaultColletionKeyList(
                sortFieldSpecs.size(), capacity);

        for (File inputFile : inputFiles) {
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
                byte[] record = new byte[recLen];
                long processedRecords = 0;
                while (inputStream.read(record) != -1) {
                    int index = 0;
                    for (UtilsParser.SortFieldSpec spec : sortFieldSpecs) {
                        if ((spec.format.equals("CH") || spec.format.equals("AQ"))
                                && (charset == StandardCharsets.ISO_8859_1 || charset == CP_1047)) {
                            byte[] slice = Arrays.copyOfRange(record, spec.start - 1, spec.start + spec.length - 1);
                            // apply the collation to each record sort fields
                            String recSlice = new String(slice, charset);
                            CollationKey key = spec.format.equals("CH") ? ebcdicCollator.getCollationKey(recSlice)
                                    : altSeqCollator.getCollationKey(recSlice);
                            collationKeysForSortFields.get(index).put(recSlice, key);
                        }
                        index++;
                    }
                    processedRecords++;

                    if (loggingOn && processedRecords % 1_000_000 == 0) {
                        SORTMessagingService.printToSystemOut(
                                String.format("Collation key is created for %d records in total ", processedRecords));
                    }
                }

                if (loggingOn) {
                    SORTMessagingService.printToSystemOut(
                            String.format("Collation key is created for %d records in total ", processedRecords));
                }
            }
        }

        return collationKeysForSortFields;
    }

    public static List<HashMap<String, CollationKey>> getCollationKeysForSortField(List<String> records, int recLen,
                                                                                    List<UtilsParser.SortFieldSpec> sortFieldSpecs, Charset charset, long capacity) throws IOException {
        List<HashMap<String, CollationKey>> collationKeysForSortFields = getDefaultColletionKeyList(
                sortFieldSpecs.size(), capacity);
        for (String record : records) {
            int index = 0;
            for (UtilsParser.SortFieldSpec spec : sortFieldSpecs) {
                if ((spec.format.equals("CH") || spec.format.equals("AQ"))
                        && (charset == StandardCharsets.ISO_8859_1 || charset == CP_1047)) {
                    // apply the collation to each record sort fields
                    String recSlice = record.substring(spec.start - 1, spec.start + spec.length - 1);
                    CollationKey key = spec.format.equals("CH") ? ebcdicCollator.getCollationKey(recSlice)
                            : altSeqCollator.getCollationKey(recSlice);
                    collationKeysForSortFields.get(index).put(recSlice, key);
                }
                index++;
            }
        }
        return collationKeysForSortFields;
    }

    private static List<HashMap<String, CollationKey>> getDefaultColletionKeyList(int specsNum, long capacity) {
        List<HashMap<String, CollationKey>> collationKeysForSortFields = new ArrayList<>();
        for (int i = 0; i < specsNum; i++) {
            collationKeysForSortFields.add(new HashMap<>(getExactCapacity((int) capacity)));
        }
        return collationKeysForSortFields;
    }

    // returns capacity given an expected size (n / 0.75 + 1)
    private static int getExactCapacity(int expectedSize) {
        if (expectedSize < 3)
            return expectedSize + 1;
        if (expectedSize < MAX_POWER_OF_TWO)
            return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }

    /**
     * Returns a list of field comparators for each sort field specification
     *
     * @param sortFieldSpecs
     * @param charset
     * @return list of field comparators
     */
    public static List<FieldComparator> getSortFieldComparators(List<UtilsParser.SortFieldSpec> sortFieldSpecs,
                                                                Charset charset, boolean collationKeysUsed) {
        List<FieldComparator> comparators = new ArrayList<>();

        for (UtilsParser.SortFieldSpec spec : sortFieldSpecs) {
            FieldComparator comparator;

            switch (spec.format) {
                case "CH":
                case "AQ":
                    // if format is character or alternative sequence and charset is ISO_8859_1
                    // choose collator comparator
                    // else choose bytes comparator
                    comparator = (charset == StandardCharsets.ISO_8859_1) ? (collationKeysUsed
                            ? FieldComparator.COLLATING_WITH_KEYS
                            : FieldComparator.COLLATING) : FieldComparator.CH;
                    break;
                case "BI":
                    comparator = FieldComparator.BI;
                    break;
                case "PD":
                    comparator = FieldComparator.PD;
                    break;
                case "ZD":
                    comparator = FieldComparator.ZD;
                    break;

                default:
                    throw new IllegalArgumentException("Error: Field format is invalid!");
            }
            comparators.add(comparator);
        }

        return comparators;
    }

    /**
     * Writes the records of the output file to a VSAM file if required
     *
     * @param outputFile
     * @param recLen
     * @param dcb
     * @param isVSAM
     * @param disposition
     * @param numRecordsRead
     * @param charset
     * @param batchSize
     * @param loggingOn
     * @throws IOException
     * @throws SQLException
     */
    public static void writeOutputToVSAMFileOnCondition(File outputFile, int recLen, DCB dcb, boolean isVSAM,
                                                        Utils.Disp disposition, long numRecordsRead, Charset charset, int batchSize, boolean loggingOn)
            throws IOException, SQLException {
        List<File> outputFiles = Arrays.asList(outputFile);
        List<DCB> outDCBs = Arrays.asList(dcb);
        List<Boolean> writeToVSAM = Arrays.asList(isVSAM);
        writeOutputToVSAMFileOnCondition(outputFiles, recLen, outDCBs, writeToVSAM, disposition, numRecordsRead, charset,
                batchSize, loggingOn);
    }

    public static void writeOutputToVSAMFileOnCondition(List<File> outputFiles, int recLen, List<DCB> DCBs,
                                                        List<Boolean> writeToVSAM, Utils.Disp disposition, long numRecordsRead, Charset charset, int batchSize,
                                                        boolean loggingOn) throws IOException, SQLException {
        // writeToVSAM == null means that nothing needs to be written to VSAM
        if (writeToVSAM == null)
            return;

        int index = 0;
        for (File outFile : outputFiles) {
            if (writeToVSAM.get(index)) {
                File outputFile = new File(SortUtils.removeVDBPart(outFile));
                SORTMessagingService.printToSystemOut("Start writing to VSAM...");

                DCB currDCB = DCBs.get(index);
                COBOLFile outCF = new COBOLFile(currDCB);
                COBOLFile.Mode writeMode = disposition == Utils.Disp.NEW ? COBOLFile.Mode.REMOVEWRITE
                        : COBOLFile.Mode.READWRITE;
                if (!outCF.open(writeMode, Boolean.TRUE)) {
                    Utils.log(false, "HCI234E",
                            new Object[]{DCBs.get(index).getDatasetNamePath()});
                    outFile.delete();
                    return;
                }

                long numRecordsWritten = 0;
                byte[] record = new byte[recLen];
                try {
                    try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(outputFile))) {
                        while ((inputStream.read(record) != -1)) {
                            outCF.write(record);
                            numRecordsWritten++;
                            if (loggingOn && numRecordsWritten % 1_000_000 == 0) {
                                SORTMessagingService.printToSystemOut(
                                        String.format("%d records in total are written to table %s.", numRecordsWritten,
                                                currDCB.getDatasetName()));
                            }
                        }
                        if (loggingOn) {
                            SORTMessagingService.printToSystemOut(
                                    String.format("%d records in total are written to table %s.", numRecordsWritten,
                                            currDCB.getDatasetName()));
                        }
                    }
                } catch (Exception e) {
                    String duplicateKey = getDuplicateKey(record, charset, currDCB);

                    // inaccurate count, which is the actual count - at most batch size rows from
                    // queue
                    // because batch is committed after this current batch

                    // number of processed batches
                    long batchesWritten = numRecordsWritten / batchSize;
                    numRecordsWritten = batchesWritten * batchSize;
                    handleDuplicateKeysOnVSAMWrite(duplicateKey, charset, numRecordsRead, numRecordsWritten);
                }

                if (outCF != null) {
                    try {
                        outCF.close();
                    } catch (Exception e) {
                        // in case there's duplicate key in last batch not committed yet -> handled on
                        // close
                        String duplicateKey = getDuplicateKey(e.getMessage(), charset);

                        // last batch is not committed => number of records written is only up to last
                        // batch
                        numRecordsWritten -= batchSize;
                        if (numRecordsWritten < 0)
                            numRecordsWritten = 0;

                        // #batches without the last one, counting from 0
                        long batchesWritten = numRecordsWritten / batchSize;

                        // records written in 'batchesWritten' # batches
                        numRecordsWritten = batchesWritten * batchSize;
                        handleDuplicateKeysOnVSAMWrite(duplicateKey, charset, numRecordsRead, numRecordsWritten);
                    }
                    // in case the writing is successful
                    logStatistics("HSORT", numRecordsRead, numRecordsWritten);
                }
                SORTMessagingService.printToSystemOut("Finish writing to VSAM");
            }
            index++;
        }
    }

    private static String getDuplicateKey(String errorMessage, Charset charset) {
        // find the duplicate key using regex
        Pattern pattern = Pattern.compile("(0x.*)");
        Matcher matcher = pattern.matcher(errorMessage);

        if (matcher.find()) {
            String hexCode = matcher.group();
            hexCode = hexCode.substring(2, hexCode.length() - 2);
            byte[] bytes = DatatypeConverter.parseHexBinary(hexCode);
            return new String(bytes, charset);
        }
        return "";
    }

    // Used when records are written in batches -> writing to VSAM
    private static String getDuplicateKey(byte[] record, Charset charset, DCB dcb) {
        byte[] keyInBytes = Arrays.copyOfRange(record, dcb.getKeyOffset()[0],
                dcb.getKeyOffset()[0] + dcb.getKeyLength()[0]);
        return new String(keyInBytes, charset);
    }

    // logs the duplicate key and ends the execution of the sort
    private static void handleDuplicateKeysOnVSAMWrite(String duplicateKey, Charset charset, long numRecordsRead,
                                                       long numRecordsWritten) {
        int utilRC = 16;
        String message = String.format("Error: duplicate record key found! Key : %s", duplicateKey);
        Utils.log(false, "HCI001E", new Object[]{message});

        System.err.print(message);
        logStatistics("HSORT", numRecordsRead, numRecordsWritten);
        System.exit(utilRC);
    }

    /**
     * Prechecks the input and system in before starting with the sort utils
     * Checks if the SYSIN input is correct (there is an operation that is not
     * valid)
     *
     * @param sysInRead
     * @return true if no error is found
     */
    public static boolean checkForErrors(List<String> sysInRead) {
        // check if any record is an operation (if it does not contain '=(', it is not
        // an operation)
        for (String line : sysInRead) {
            if (line.contains("=(")) {
                boolean exists = false;
                for (String operation : OPERATIONS) {
                    if (line.contains(operation)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    Utils.log(true, "HCI001E", new Object[]{"Error on line:  " + line});
                    return false;
                }
            }
        }

        if (isConditionFound(sysInRead, "INCLUDE COND=") && isConditionFound(sysInRead, "OMIT COND=")) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Both INCLUDE and OMIT conditions are present."});
            return false;
        }

        String recordType = SORTSysInParser.getRecordType(sysInRead);
        if (!recordType.equals("F") && !recordType.equals("FB")) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be fixed."});
            return false;
        }

        int length = SORTSysInParser.getRecordLength(sysInRead);
        if (length == 0) {
            Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified."});
            return false;
        }

        List<SORTExpression> sortExpressions = SORTSysInParser.getSortExpressions(sysInRead);
        if (sortExpressions.isEmpty() && !isConditionFound(sysInRead, "MERGE FIELDS=COPY")
                && !isConditionFound(sysInRead, "SORT FIELDS=COPY")) {
            Utils.log(true, "HCI001E", new Object[]{"Error: No SORT FIELDS or MERGE FIELDS statement present."});
            return false;
        }

        return true;
    }

    public static List<String> readFileIntoFixedStringArray(File file, int recordLength, Charset charset)
            throws IOException {
        List<String> sortedOutput = new ArrayList<String>();
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] currentRecord = new byte[recordLength];
            while (inputStream.read(currentRecord) != -1) {
                String record = new String(currentRecord, charset);
                sortedOutput.add(record);
            }
        }

        return sortedOutput;
    }

    public static void logStatistics(String progName, long recordsReadBytes, long recordsRead, long recordsOutputBytes,
                                     long recordsOutput, int recordLength, int outputRecordLength) {
        Utils.log(true, "HCI001I", new Object[]{"\n\t\t" + progName + " statistics: \n"});
        Utils.log(true, "HCI001I",
                new Object[]{"Records read:\t" + formatNumber(recordsRead) + "\t\tData read (bytes):\t"
                                + formatNumber(recordsReadBytes)});
        Utils.log(true, "HCI001I",
                new Object[]{"Records output:\t" + formatNumber(recordsOutput) + "\t\tData output (bytes):\t"
                        + formatNumber(recordsOutputBytes)});
        Utils.log(true, "HCI001I", new Object[]{"Input record length: " + recordLength + "\t\tOutput record length: "
                + outputRecordLength + "\n"});
    }

    public static void logStatistics(String progName, long numInputRecords, long numOutRecords) {
        Utils.log(true, "HCI001I", new Object[]{"\n\t\t" + progName + " statistics: \n"});
        Utils.log(true, "HCI001I", new Object[]{"Records read:\t" + formatNumber(numInputRecords)});
        Utils.log(true, "HCI001I", new Object[]{"Records output:\t" + formatNumber(numOutRecords)});
    }

    public static String formatNumber(double value) {
        DecimalFormat df = new DecimalFormat(NUMBER_WITH_COMMAS);
        return df.format(value);
    }

    public static void writeToFile(List<String> results, File fileToWriteResults, Charset charset, boolean loggingOn)
            throws IOException {

        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileToWriteResults), charset)) {
            long recordsWritten = 0;
            for (String result : results) {
                out.write(result);
                recordsWritten++;
                if (loggingOn)
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
            }
            out.flush();
            if (loggingOn)
                SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
        }
    }

    public static void writeToFile(String outFilename, File fileToWriteResults, int recLen, boolean loggingOn)
            throws IOException {

        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(outFilename));
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                     new FileOutputStream(fileToWriteResults));) {

            byte[] data = new byte[recLen];
            long recordsWritten = 0;
            while (bufferedInputStream.read(data) != -1) {
                bufferedOutputStream.write(data);
                recordsWritten++;
                if (loggingOn)
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
            }
            bufferedOutputStream.flush();
            if (loggingOn)
                SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
        }
    }

    public static void writeToFileByte(List<String> results, File fileToWriteResults, Charset charset, boolean loggingOn)
            throws IOException {
        try (OutputStream out = new FileOutputStream(fileToWriteResults)) {
            long recordsWritten = 0;
            for (String result : results) {
                byte[] rec = result.getBytes(charset);
                out.write(rec);
                recordsWritten++;
                if (loggingOn)
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
            }
            out.flush();
            if (loggingOn)
                SORTMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
        }
    }

    public static void storeToFixedFile(List<String> lines, int lineLength, File outFile, boolean loggingOn)
            throws IOException {
        try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile));) {
            long recordsWritten = 0;
            for (String line : lines) {
                pw.write(rightPadding(line, lineLength));
                recordsWritten++;
                if (loggingOn)
                    SORTMessagingService.logWrittingRecordsToFile(recordsWritten, outFile.getName(), false);
            }
            pw.flush();
            if (loggingOn)
                SORTMessagingService.logWrittingRecordsToFile(recordsWritten, outFile.getName(), true);
        }
    }

    private static String rightPadding(String str, int num) {
        return String.format("%1$-" + num + "s", str);
    }

    public static boolean isValidZonedDecimal(byte[] slice) {
        // the low 4 bits of every byte but the last should represent numbers from 0 to 9 to be validZD
        for (int i = 0; i < slice.length - 1; i++) {
            int low = (slice[i] & 0x0F);
            if (low > 9 || low < 0)
                return false;
        }

        return true;
    }

    public static boolean isValidPackedDecimal(byte[] slice) {
        // last 4 bits should be a sign nibble (C, D or F) to be validPD
        // all other 4-bit halves should be between 0 and 9
        for (int i = 0; i < slice.length - 1; i++) {
            int high = (slice[i] >> 4) & 0x0F;
            int low = (slice[i] & 0x0F);
            if (high > 9 || high < 0 || low > 9 || low < 0)
                return false;
        }
        int high = (slice[slice.length - 1] >> 4) & 0x0F;
        if (high > 9 || high < 0)
            return false;
        int low = (slice[slice.length - 1] & 0x0F);
        if (low != 0xC && low != 0xD && low != 0xF)
            return false;
        return true;
    }

    // this method writes the needed information about the output file into the dcb
    public static void writeToDCB(DCB dcb, int recLen, String recordType, boolean writeToVSAM) {
        dcb.setLrecl(recLen);
        try {
            dcb.setRecordFormat(recordType);
        } catch (DCB.InvalidDCBException e) {
            // an invalid record format is ignored
        }
        dcb.setOrientation(DCB.Orientation.NONINDEXED);
        if (writeToVSAM)
            dcb.setOrganization(DCB.Organization.VS);
        else
            dcb.setOrganization(DCB.Organization.PS);
        dcb.saveDCB();
    }

    /**
     * Checks if in the read data from the system input there is a line with INPFIL
     * SYSIPT
     * -> if SYSIPT is in INPFIL, the inputs are actually in SYSIN
     *
     * @param lines
     * @return true if input file is SYSIPT or false otherwise
     */
    public static boolean checkIfSYSIPTasINPUT(List<String> lines) {
        for (String line : lines) {
            Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);
            if (inpfilMatcher.matches()) {
                String inpfilArgument = inpfilMatcher.group(1).trim();
                if ("SYSIPT".equalsIgnoreCase(inpfilArgument)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<String> getSYSIPTdata(List<String> rawLines) {
        // finds the data hidden in SYSIPT and returns it as a list of strings:
        // the lines that follow the END statement

        List<String> result = new ArrayList<String>();
        int len = rawLines.size();
        int index = 0;
        String line = null;

        do {
            line = rawLines.get(index);
            if (line.length() >= 73) {
                line = line.substring(0, 72);
            }
        } while (++index < len && !"END".equalsIgnoreCase(line.trim()));

        for (; index < len; index++)
            result.add(rawLines.get(index));

        return result;
    }

    private static Collator getCollatorInstance(String rule) {
        Collator collator;
        try {
            collator = new RuleBasedCollator(rule);

        } catch (ParseException e) {
            logger.warning(String.format("The string rule %s is wrong! Default collator instance will be used.", rule));
            collator = Collator.getInstance();
        }

        return collator;
    }

    public static DCB getDCB(String DSNPath) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetName(new File(DSNPath).getName());
        dcb.setDatasetNamePath(DSNPath);
        dcb.loadDCB(false);
        return dcb;
    }

    public static List<DCB> getInOutDCBs(List<String> DSNPaths) {
        List<DCB> dcbs = new ArrayList<>();
        for (String path : DSNPaths) {
            DCB outDCB = getDCB(path);
            dcbs.add(outDCB);
        }
        return dcbs;
    }

    public static List<Boolean> shouldWriteToVSAM(List<DCB> outDCBs) {
        if (outDCBs == null)
            return null;
        List<Boolean> writeToVSAM = new ArrayList<>();
        for (DCB dcb : outDCBs) {
            boolean organizationVS = dcb.isOrganization(DCB.Organization.VS);
            writeToVSAM.add(organizationVS);
        }
        return writeToVSAM;
    }

    public static Connection getSQLConnection() throws SQLException {
        String dbURL = System.getProperty("sql.file.url");
        String user = System.getProperty("sql.file.user");
        String pass = System.getProperty("sql.file.password");

        Connection conn = DriverManager.getConnection(dbURL, user, pass);

        if (conn == null) {
            throw new SQLException("Could not establish connection to the database");
        }
        return conn;
    }

    public static void getInputOutputFiles(HashMap<String, String> dds, List<File> inputFiles,
                                           List<File> outputFiles) {
        for (String key : dds.keySet()) {
            if (key.contains("in"))
                inputFiles.add(new File(dds.get(key)));
            else
                outputFiles.add(new File(dds.get(key)));
        }
    }

    public static String removeVDBPart(File file) {
        String filePath = file.getPath();
        int vdbIndex = filePath.indexOf("VDB:");
        if (vdbIndex != -1)
            filePath = filePath.substring(vdbIndex + 4);
        return filePath;
    }

    public static List<HashMap<String, CollationKey>> initEmptyCollationKeys(int numFields) {
        List<HashMap<String, CollationKey>> collationKeys = new ArrayList<>();
        for (int i = 0; i < numFields; i++) {
            collationKeys.add(new HashMap<String, CollationKey>());
        }
        return collationKeys;
    }

    public static boolean areCollationKeysUsed(long memoryNeeded, long numInputRecords) {
        // enough memory for the collation keys
        if (memoryNeeded < MAX_MEMORY_SIZE) {
            String message = String.format(
                    "Enough memory to use collation keys: memory that is needed is %d, max memory size is %d",
                    memoryNeeded, MAX_MEMORY_SIZE);
            SORTMessagingService.printToSystemOut(message);
            if (numInputRecords > MAX_NUM_COLLATION_KEY_RECORDS) {
                message = String.format(
                        "Collation keys can be created for a maximum of %d records which is less than the number of records read. Switching to collators for records comparison.",
                        MAX_NUM_COLLATION_KEY_RECORDS);
                SORTMessagingService.printToSystemOut(message);
                return false;
            }
            SORTMessagingService.printToSystemOut("Collation keys will be used.");
            return true;
        } else { // limit of the collation keys to be used and safety margin exceeded
            SORTMessagingService.printToSystemOut(
                    "Not enough memory to use collation keys. Switch to using collators for records comparison.");
            return false;
        }

    }
}
