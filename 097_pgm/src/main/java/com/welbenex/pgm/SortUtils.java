/*
 * Rebuilds, filters and merges fixed-length records for a sort step. getSortFieldSpecs turns
 * parsed sort expressions into key specs; isConditionApplied decides whether a record passes
 * include or omit conditions; manipulateRecord assembles a new record from copied fields and
 * constants. getSummedRecords reads a sorted file in recordLength chunks and collapses each run of
 * records with equal sort keys into its first record, with the run's BI, ZD or PD sums written
 * back into it. The charset chosen at construction decodes record bytes into strings and encodes
 * every constant, so the charset must match the one the records were written with.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.ComparissonOperator;
import com.welbenex.pgm.sort.ComplexExpression;
import com.welbenex.pgm.sort.ConditionOperators;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTExpression;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {

    private final static Logger logger = Logger.getLogger(SortUtils.class.getName());

    /**
     * A character constant has an optional repeat count, then C, then the quoted text, as in
     * 3C'AB'; the hexadecimal pattern is the same with X' in place of C.
     */
    private static final String CHARACTER_PATTERN = "^\\d*[C](.)*";
    private static final String HEXADECIMAL_PATTERN = "^\\d*X'(.)*";

    /**
     * ISO-8859-1 by default, which maps each byte to exactly one char, so decoded string lengths
     * match field lengths in bytes.
     */
    private final Charset charset;

    public SortUtils() {
        charset = StandardCharsets.ISO_8859_1;
    }

    public SortUtils(Charset charset) {
        this.charset = charset;
    }

    /**
     * Copies each expression into a spec in the same order, so the first expression stays the
     * major key; fieldOffset is used as the field length.
     */
    public List<UtilsParser.SortFieldSpec> getSortFieldSpecs(List<SORTExpression> sortExpressions) {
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
     * Conditions are read left to right, and the operator stored on each condition links it to
     * the next one; AND binds tighter than OR. With no conditions every record passes, whether
     * isInclude is set or not.
     */
    public boolean isConditionApplied(byte[] record, List<IncludeCondition> includeConditions, boolean isInclude) {
        if (includeConditions == null || includeConditions.isEmpty()) return true;
        
        // Trace for A AND B OR C where A and C are true and B is false: the AND group is false
        // when B's OR closes it, so includeRecord stays false; C then starts a new group that is
        // true, so includeRecord becomes true.
        boolean includeRecord = false;
        boolean andGroup = true;
        for (IncludeCondition includeCondition : includeConditions) {
            andGroup = andGroup && evaluateCondition(includeCondition, record);
            // The operator links a condition to the next one: AND binds tighter than OR, so an
            // OR or the last condition closes a group of ANDed conditions.
            if (includeCondition.expression.conditionOP != ConditionOperators.AND) {
                includeRecord = includeRecord || andGroup;
                andGroup = true;
            }
        }
        
        // With isInclude false the conditions describe records to omit, so the combined result is
        // inverted.
        if (isInclude) {
            return includeRecord;
        }
        return !includeRecord;
    }
    
    private boolean evaluateCondition(IncludeCondition includeCondition, byte[] record) {
        String comparisonValue = includeCondition.expression.comparisonValue;
        
        // The constant is encoded with the same charset as the record, so both sides are compared
        // as bytes in one encoding.
        int result = getResultFromComparison(record, comparisonValue.getBytes(charset), includeCondition);
        
        if (includeCondition.expression.comparrisonOP == ComparissonOperator.EQ) {
            return result == 0;
        } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.NE) {
            return result != 0;
        } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.GT) {
            return result > 0;
        } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.LT) {
            return result < 0;
        } else if (includeCondition.expression.comparrisonOP == ComparissonOperator.GE) {
            return result >= 0;
        } else {
            // Reached for LE and for any operator not tested above.
            return result <= 0;
        }
    }

    private int getResultFromComparison(byte[] record, byte[] comparisonValue, IncludeCondition includeCondition) {
        ComplexExpression expression = includeCondition.expression;
        // fieldStart is 1-based and fieldOffset is the length: fieldStart 5 with fieldOffset 3
        // takes bytes 4 to 6.
        byte[] leftHandSideValue = Arrays.copyOfRange(record,
                expression.fieldStart - 1, 
                expression.fieldStart + expression.fieldOffset - 1);
        int result;
        if (expression.format.equals("CH")) {
            String lhs = new String(leftHandSideValue, charset);
            // With the field "AB  " and the constant "AB", the format pads the constant to four
            // characters, so the two count as equal; a constant longer than the field is not
            // shortened.
            String rhs = new String(comparisonValue, charset);
            // For CH, a field that equals the constant padded with blanks counts as equal. The
            // byte-wise comparison is only reached when that test fails.
            if (lhs.equals(String.format("%-" + lhs.length() + "s", rhs))) {
                result = 0;
            } else {
                result = FieldComparator.CH.compareFields(leftHandSideValue, comparisonValue, charset);
            }
        } else if (expression.format.equals("BI")) {
            // The numeric formats hand both byte arrays to FieldComparator, which interprets them
            // by format.
            result = FieldComparator.BI.compareFields(leftHandSideValue, comparisonValue, charset);
        } else if (expression.format.equals("ZD")) {
            result = FieldComparator.ZD.compareFields(leftHandSideValue, comparisonValue, charset);
        } else if (expression.format.equals("PD")) {
            result = FieldComparator.PD.compareFields(leftHandSideValue, comparisonValue, charset);
        } else {
            // Any other format stops evaluation with an exception.
            throw new IllegalArgumentException("Condition format is invalid!");
        }
        return result;
    }
    
    public byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields) {
        // A null list returns the same array, not a copy.
        if (inRecOutRecFields == null) return oldRecord;
        
        int outRecFieldsSize = inRecOutRecFields.size();
        List<Byte> newRecord = new ArrayList<>();
        for (int i=0; i<outRecFieldsSize; i++) {
            String field = inRecOutRecFields.get(i).trim();
            // A number-only token is a 1-based start position, and the token after it is read as
            // the length, which is why i is advanced inside the loop.
            if (field.matches("\\d+")) {
                int startPosition = Integer.parseInt(field);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                // Start 1 with length 5 copies bytes 0 to 4 of the old record.
                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition-1, startPosition + length-1);
                addToNewRecord(newRecord, byteField);
            } else if (field.matches(CHARACTER_PATTERN)) {
                addCharactersConstantToNewRecord(newRecord, field, 'C', false);
            } else if (field.matches(HEXADECIMAL_PATTERN)) {
                addCharactersConstantToNewRecord(newRecord, field, 'X', false);
            } else {
                // A token that matches neither constant pattern, such as 5X, is taken as a count
                // of blanks.
                addCharactersConstantToNewRecord(newRecord, field, 'X', true);
            }
        }
        
        return toPrimitiveByteArray(newRecord);
    }

    private void addCharactersConstantToNewRecord(List<Byte> newRecord, String field, 
                                                    char constant, boolean isBlankSpaceConstant) {
        // Digits before the constant letter give the repeat count; a token that starts with the
        // letter repeats once.
        int cPosition = field.indexOf(constant);
        int numberOfTimes = 1;
        if (cPosition != 0) {
            numberOfTimes = Integer.parseInt(field.substring(0, cPosition));
        }
        if (isBlankSpaceConstant) {
            byte[] blankSpaces = new byte[numberOfTimes];
            Arrays.fill(blankSpaces, (byte) ' ');
            addToNewRecord(newRecord, blankSpaces);
        } else {
            // The value is whatever lies between the first and the last single quote.
            String characterValue = field.substring(field.indexOf('\'')+1, field.lastIndexOf('\''));
            byte[] constantByteValue;
            if (constant == 'X') {
                try {
                    // Hex digits are read as bytes in the IBM-273 code page, then re-encoded in
                    // the record charset, so the bytes written may differ from the hex given.
                    constantByteValue = new String(DatatypeConverter.parseHexBinary(characterValue),
                                                                "IBM-273").getBytes(charset);
                } catch (UnsupportedEncodingException e) {
                    logger.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
                    // If that code page is not available, the constant adds nothing to the record,
                    // and only a warning is logged.
                    constantByteValue = new byte[0];
                }
            } else {
                constantByteValue = characterValue.getBytes(charset);
            }
            // For 2C'AB' the value AB is appended twice, giving ABAB.
            for (; numberOfTimes > 0; numberOfTimes--) {
                addToNewRecord(newRecord, constantByteValue);
            }
        }
    }
    
    private void addToNewRecord(List<Byte> newRecord, byte[] byteField) {
        for (byte b : byteField) {
            newRecord.add(b);
        }
    }

    /**
     * Unboxes the collected bytes into an array of exactly the built length.
     */
    private byte[] toPrimitiveByteArray(List<Byte> newRecord) {
        byte[] result = new byte[newRecord.size()];
        int i=0;
        for (Byte b : newRecord) {
            result[i++] = b;
        }
        return result;
    }

    /**
     * One field to sum: startIndex is 0-based and inclusive, endIndex is exclusive, format is BI,
     * ZD or PD.
     */
    private static class SumExpression {
        int startIndex;
        int endIndex;
        String format;
    }
    
    public List<byte[]> getSummedRecords(String outputFileName, int recordLength, 
            List<String> parsedSumFields, List<UtilsParser.SortFieldSpec> sortFieldSpecs) throws IOException {
        List<byte[]> summedResult = new ArrayList<>();
        boolean isSumFieldNone = false;
        // A single token means no fields are summed, so only the first record of each key run is
        // kept.
        if (parsedSumFields == null || parsedSumFields.size() == 1) {
            isSumFieldNone = true;
        }
        List<SumExpression> sumExpressions = getSumExpressions(parsedSumFields);
        
        // The file is read in blocks of recordLength bytes; an empty file gives an empty list.
        try (InputStream inputStream = new FileInputStream(new File(outputFileName))) {
            byte[] currentRecord = new byte[recordLength];
            if (inputStream.read(currentRecord) == -1) {
                return summedResult;
            }
            // currentRecord is reused by every read, so each kept record is copied before the next
            // read overwrites the buffer.
            byte[] firstRecord = Arrays.copyOf(currentRecord, recordLength);
            // One running sum per triple of parsed tokens; with one token or null there are none.
            BigDecimal[] currentSumByFields = parsedSumFields == null?new BigDecimal[0]:new BigDecimal[parsedSumFields.size()/3];
            setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions);
            while (inputStream.read(currentRecord) != -1) {
                // Only adjacent records are compared, so the file must already be sorted on these
                // keys. Trace for keys A, A, B with values 1, 2, 5: the second A adds 2 to give 3,
                // then B flushes A with 3 and starts its own sum at 5.
                if (areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs)) {
                    if (!isSumFieldNone) {
                        addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions);
                    }
                } else {
                    // A key change ends the run: the sums go into the run's first record before
                    // that record is stored and a new run begins.
                    updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions);
                    summedResult.add(firstRecord);
                    firstRecord = Arrays.copyOf(currentRecord, recordLength);
                    setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions);
                }
            }
            // The last run has no following key change, so it is flushed after the loop.
            updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions);
            summedResult.add(firstRecord);
        }
        
        return summedResult;
    }

    /**
     * Starts each running sum from the run's first record, so that record's own values are counted
     * once.
     */
    private void setInitialSumFromFirstRecordFields(byte[] firstRecord, BigDecimal[] currentSumByFields, 
                                                    List<SumExpression> sumExpressions) {
        for (int i=0; i<sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal value = toBigDecimalByPositionAndFormat(firstRecord, sumExpression.startIndex, 
                    sumExpression.endIndex, sumExpression.format);
            currentSumByFields[i] = value;
        }
    }

    /**
     * Adds this record's value for each sum field to its running total, in the same order as
     * sumExpressions.
     */
    private void addCurrentRecordNumFieldsToSum(byte[] currentRecord, BigDecimal[] currentSumByFields, 
                                                    List<SumExpression> sumExpressions) {
        for (int i=0; i<sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal oldValue = currentSumByFields[i];
            BigDecimal value = toBigDecimalByPositionAndFormat(currentRecord, sumExpression.startIndex, 
                    sumExpression.endIndex, sumExpression.format);
            currentSumByFields[i] = oldValue.add(value);
        }
    }

    /**
     * Writes each sum over its field in the kept record; a sum that does not fit throws, and
     * fields earlier in the list have already been overwritten by then.
     */
    private void updateFirstRecordWithSummedFields(byte[] firstRecord, BigDecimal[] currentSumByFields, 
                                                    List<SumExpression> sumExpressions) {
        for (int i=0; i<sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            byte[] currentSum;
            int fieldLength = sumExpression.endIndex - sumExpression.startIndex;
            if (sumExpression.format.equals("ZD")) {
                // ZD sums go through a long and come back as display digits with their leading '0'
                // characters stripped; the padding below puts them back to the field width.
                currentSum = new DisplayH(currentSumByFields[i].longValue()).getBytes();
                currentSum = extractLeadingZeros(currentSum);
            } else if (sumExpression.format.equals("BI")) {
                // BI is written back as big-endian binary, zero-filled to the field; the sign byte
                // of a value that fills the field is dropped.
                byte[] bin = currentSumByFields[i].unscaledValue().toByteArray();
                // For 40000 in a 2-byte field, toByteArray gives 00 9C 40, and the 00 sign byte is
                // dropped so 9C 40 fits; 300 in a 4-byte field becomes 00 00 01 2C.
                int skip = bin.length > fieldLength && bin[0] == 0 ? 1 : 0;
                currentSum = new byte[Math.max(fieldLength, bin.length - skip)];
                System.arraycopy(bin, skip, currentSum, currentSum.length - (bin.length - skip), bin.length - skip);
            } else {
                // PD packing always returns exactly fieldLength bytes, dropping leading digits
                // itself, so PD sums never take the overflow branch.
                currentSum = toPackedDecimalByteArray(currentSumByFields[i].unscaledValue().toString(), fieldLength);
            }
            // Only a ZD result can be shorter than the field here, since BI is at least field
            // length and PD is exactly that.
            if (currentSum.length == fieldLength) {
                replacePartOfByteArray(firstRecord, sumExpression.startIndex, currentSum);
            } else if (currentSum.length < fieldLength) {
                // The gap is filled with '0' characters and the sum is right-aligned after them.
                byte[] leadingZeros = new byte[fieldLength - currentSum.length];
                Arrays.fill(leadingZeros, (byte) '0');
                replacePartOfByteArray(firstRecord, sumExpression.startIndex, leadingZeros);
                replacePartOfByteArray(firstRecord, sumExpression.startIndex + (fieldLength - currentSum.length), currentSum);
            } else {
                // Raised when the encoded sum is longer than the field, as with a ZD sum that has
                // more digits than the field has bytes.
                throw new SumOverflowException("The length of the sum cannot fit into the required space!");
            }
        }
        
    }
    
    /**
     * Drops leading '0' characters: "00123" becomes "123", and an all-zero value becomes an empty
     * array.
     */
    private byte[] extractLeadingZeros(byte[] arr) {
        int lastLeadingZero;
        int len = arr.length;
        for (lastLeadingZero = 0; 
                lastLeadingZero < len; 
                lastLeadingZero++) {
            if (arr[lastLeadingZero] != '0') {
                break;
            }
        }
        return Arrays.copyOfRange(arr, lastLeadingZero, arr.length);
    }
    
    private BigDecimal toBigDecimalByPositionAndFormat(byte[] record, int startIndex, int endIndex, 
            String format) {
        // The field bytes are copied out, so decoding never changes the record.
        byte[] value = Arrays.copyOfRange(record, startIndex, endIndex);
        BignumType typeOfNumber;
        switch (format) {
        case "BI":
            typeOfNumber = new Binary();
            break;
        case "ZD":
            typeOfNumber = new DisplayH();
            break;
        case "PD":
            typeOfNumber = new PackedDecimalI();
            break;
        default:
            throw new IllegalArgumentException("Sum field format is invalid! Possible formats: BI, ZD, PD, but received: " + format);
        }
        // Decoding is left to FieldComparator with the type picked above.
        return FieldComparator.toBigDecimal(typeOfNumber, value);
    }

    private List<SumExpression> getSumExpressions(List<String> parsedSumFields) {
        if (parsedSumFields == null || parsedSumFields.size() == 1) {
            return new ArrayList<>();
        }
        // Each sum field is a triple of start, length and format, so the token count must be a
        // multiple of three.
        if (parsedSumFields.size() % 3 != 0) {
            throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 3");
        }
        List<SumExpression> sumExpressions = new ArrayList<>();
        for (int i=0; i<parsedSumFields.size(); i+=3) {
            SumExpression sumExpression = new SumExpression();
            // Tokens 5, 3, PD give startIndex 4 and endIndex 7.
            sumExpression.startIndex = Integer.parseInt(parsedSumFields.get(i)) - 1;
            sumExpression.endIndex = sumExpression.startIndex + Integer.parseInt(parsedSumFields.get(i+1));
            sumExpression.format = parsedSumFields.get(i+2);
            sumExpressions.add(sumExpression);
        }
        
        return sumExpressions;
    }

    private boolean areRecordsEqualOnSortFields(byte[] firstRecord, byte[] secondRecord, 
            List<UtilsParser.SortFieldSpec> sortFieldSpecs) {
        // Keys are compared byte by byte and ignore format and direction; with no sort specs every
        // record matches, so the whole file becomes one run.
        for (UtilsParser.SortFieldSpec fieldSpec : sortFieldSpecs) {
            for (int i=fieldSpec.start-1; i<fieldSpec.start+fieldSpec.length-1; i++) {
                if (firstRecord[i] != secondRecord[i]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private void replacePartOfByteArray(byte[] old, int startIndex, byte[] chunk) {
        // wrap writes straight into the record array, so the record is changed in place; a chunk
        // that runs past its end throws.
        ByteBuffer byteBuffer = ByteBuffer.wrap(old);
        byteBuffer.position(startIndex);
        byteBuffer.put(chunk);
    }
    
    /**
     * Returns a byte array representing packed decimal from a given string.
     *
     * @param data is the value of the field we pack
     * @param byteCount is the size of the output byte array
     * @return byte[] array with packed decimal representation
     */
    public byte[] toPackedDecimalByteArray(String data, int byteCount) {
        int j, now;
        byte[] bytes = new byte[byteCount];
        int length = data.length() ;
                
        // extract sign
        String digit;
        boolean Negative = false;
        // The sign is removed first, so only digits are counted and packed.
        if (data.charAt(0) == '-') {
            Negative = true; 
            data = data.substring(1);
            length--;
        }
            
        boolean Lsize = (length % 2) == 0;
        
        // an even digit count gets a leading zero so the sign nibble completes the last byte
        if (Lsize) {
           data = "0" + data;
           length++;
        } 
           
        // now find out exactly how many extra bytes we need
        int neededBytes = (int) ((length + 1) / 2.0 + 0.5);
        int extraBytes = neededBytes - byteCount;
        
        // if there is more room than needed, leading bytes stay zero
        // and the digits are shifted towards the end
        if (extraBytes < 0) {
            for (int i = 0; i < -extraBytes; ++i) {
                bytes[i] = 0;
            }
        }
        // if there isn't enough room, knock leading digits off
        else if (extraBytes > 0) {
            data = data.substring(extraBytes);
            length -= extraBytes;
            extraBytes = 0;
        }

        // one digit at a time, determine if the number is odd or even 
        for (j = 0; j < length; ++j) {
            digit = data.substring(j, j + 1);
            // truncate the decimal for integer cast since it always rounds down
            // we also need to potentially shift our byte data over
            now = (j / 2) - extraBytes;
            if ((j % 2) == 0) {
                // even is 4 MSBs
                bytes[now] = (byte) (Byte.parseByte(digit) << 4);
            } else {
                // odd is 4 LSBs
                bytes[now] |= (((byte) Byte.parseByte(digit)) & 0x000F);
            }
        }

        // inject the hex representation of sign
        int PlusSign  = 0x0C;
        int MinusSign = 0x0D;

        // sign nibble is always the 4LSBs
        if (Negative) {       
            // The sign nibble is ORed into the low half of the last byte, which the odd digit
            // count leaves free: D for negative, C otherwise.
            bytes[byteCount-1] = (byte) (bytes[byteCount-1] | MinusSign);	
        } else {
            bytes[byteCount-1] = (byte) (bytes[byteCount-1] | PlusSign);	
        }
        
        // The result always has byteCount bytes, whether the value was padded or cut.
        return bytes;
    }
    
}
