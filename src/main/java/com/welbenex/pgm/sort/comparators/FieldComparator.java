package com.welbenex.pgm.sort.comparators;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Map;

/**
 * Enum defining field comparison strategies for different data types.
 * Each enum value provides a specific implementation for comparing fields of different types.
 */
public enum FieldComparator {
    /**
     * Fields that pass the packed decimal check compare by numeric value; any other pair compares
     * as decoded strings.
     */
    DD{ // Display Numeric
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            // Try Packed Decimal comparison first
            if (SortUtils.isValidPackedDecimal(field1) && SortUtils.isValidPackedDecimal(field2)) {
                // A fresh PackedDecimalI per operand is needed because declare binds each instance
                // to one byte buffer.
                BigDecimal value1 = toBigDecimal(new PackedDecimalI(), field1);
                BigDecimal value2 = toBigDecimal(new PackedDecimalI(), field2);
                return value1.compareTo(value2);
            }
            // Fall back to character comparison
            return new String(field1, charset).compareTo(new String(field2, charset));
        }
    },
    CH{ // Character
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            return new String(field1, charset).compareTo(new String(field2, charset));
        }
    },
    COLLATING{
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            String record1 = new String(field1, charset);
            String record2 = new String(field2, charset);
            // The collator is looked up per call from the expression format, so one enum constant
            // serves every format.
            return EBCDICCollator.getInstance(expressionFormat).compare(record1, record2);
        }
    },
    COLLATING_WITH_KEYS{
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            String record1 = new String(field1, charset);
            String record2 = new String(field2, charset);
            // Keys are looked up by decoded field text, so the map must hold an entry for every
            // distinct field value that can appear.
            CollationKey collationKey1 = collationKeys.get(record1);
            CollationKey collationKey2 = collationKeys.get(record2);

            // A missing key is fatal rather than falling back to string order, because mixing two
            // orderings would break the comparator contract.
            if(collationKey1 == null || collationKey2 == null){
                String errorMsg = String.format(
                    "CollationKey is null during sort comparison. This typically indicates:\n" +
                    "  1. Sort field extends beyond record boundary (e.g., SORT FIELDS=(81,9,CH,A) with LRECL=80)\n" +
                    "  2. Input records are shorter than declared LRECL\n" +
                    "  3. Sort field contains unexpected data format\n" +
                    "Details:\n" +
                    "  First record field: '%s' (length=%d, key=%s)\n" +
                    "  Second record field: '%s' (length=%d, key=%s)\n" +
                    "  First record bytes: %s\n" +
                    "  Second record bytes: %s",
                    record1, record1.length(), collationKey1 == null ? "NULL" : "present",
                    record2, record2.length(), collationKey2 == null ? "NULL" : "present",
                    bytesToHex(field1),
                    bytesToHex(field2)
                );
                throw new IllegalStateException(errorMsg);
            }

            return collationKey1.compareTo(collationKey2);
        }
    },
    BI{ //Binary (Bitwise) to be used with BI Fields
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            return compareBI(field1, field2);
        }
    },
    ZD { // Zoned Decimal
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            if(SortUtils.isValidZonedDecimal(field1) && SortUtils.isValidZonedDecimal(field2)) {
                BignumType type1;
                BignumType type2;
                // The sign flag chooses how the zoned sign is decoded; both operands must use the
                // same type so their values are comparable.
                if (HSORT.isSignFlagASCII()) {
                    type1 = new DisplayP();
                    type2 = new DisplayP();
                } else {
                    type1 = new DisplayH();
                    type2 = new DisplayH();
                }
                BigDecimal value1 = toBigDecimal(type1, field1);
                BigDecimal value2 = toBigDecimal(type2, field2);
                return value1.compareTo(value2);
            }else {
                // Invalid zoned data aborts the sort instead of being ordered arbitrarily.
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    },
    PD { // Packed Decimal
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            if(SortUtils.isValidPackedDecimal(field1) && SortUtils.isValidPackedDecimal(field2)) {
                BignumType type1 = new PackedDecimalI();
                BignumType type2 = new PackedDecimalI();

                BigDecimal value1 = toBigDecimal(type1, field1);
                BigDecimal value2 = toBigDecimal(type2, field2);
                return value1.compareTo(value2);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }

        }
    },
    /**
     * Y2C is a two-digit zoned decimal year, compared by its full year in the century window.
     */
    Y2C { // Compared as zoned decimal
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            if(SortUtils.isValidZonedDecimal(field1) && SortUtils.isValidZonedDecimal(field2)) {
                BignumType type1;
                BignumType type2;
                if (HSORT.isSignFlagASCII()) {
                    type1 = new DisplayP();
                    type2 = new DisplayP();
                } else {
                    type1 = new DisplayH();
                    type2 = new DisplayH();
                }
                BigDecimal value1 = windowYear(toBigDecimal(type1, field1));
                BigDecimal value2 = windowYear(toBigDecimal(type2, field2));
                return value1.compareTo(value2);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    },
    FI { // Signed binary integer
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            return compareFI(field1, field2);
        }
    },
    SFF{ // Signed free-form number
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            return compareSFF(field1, field2, charset);
        }
    },
    UFF{ // Unsigned free-form number
        @Override
        public int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat) {
            return compareUFF(field1, field2, charset);
        }
    };

    /**
     * Compares two fields according to the strategy defined by this enum instance.
     *
     * @param field1         First field to compare
     * @param field2         Second field to compare
     * @param charset        Character set for string conversion
     * @param collationKeys  Map of collation keys for culturally-aware comparisons
     * @param expressionFormat The expression format for collation sorting
     * @return negative integer if field1 < field2, zero if equal, positive integer if field1 > field2
     */
    public abstract int compareFields(byte[] field1, byte[] field2, Charset charset, Map<String, CollationKey> collationKeys, ExpressionFormat expressionFormat);

    /**
     * Helper method that declares a BignumType over the given bytes and converts it.
     *
     * @param bignumType The type to declare over the bytes
     * @param number Number to declare
     * @return The converted BigDecimal value
     */
    public static BigDecimal toBigDecimal(BignumType bignumType, byte[] number) {
            // The declaration and operation of these classes are a little convoluted.
            bignumType.declare(new Memory(number), 0, number.length, null, null, null, null, null, null,0);
            // Example: packed bytes 0x12 0x3C give 123 and 0x12 0x3D give -123 under the usual
            // packed sign nibbles.
            return bignumType.toBigDecimal();
    }

    /**
     * The full year of a two-digit year: in this century, or in the one before when that would be
     * more than 20 years after the current year. In 2024, 30 gives 2030 and 75 gives 1975.
     */
    private static BigDecimal windowYear(BigDecimal year) {
        int maxYear = java.time.Year.now().getValue() + 20;
        int fullYear = maxYear / 100 * 100 + year.intValue();
        return BigDecimal.valueOf(fullYear > maxYear ? fullYear - 100 : fullYear);
    }

    /**
     * Compares two binary (bitwise) byte arrays.
     * Used for BI fields
     *
     * @param field1 First binary field to compare
     * @param field2 Second binary field to compare
     * @return negative integer if field1 < field2, zero if equal, positive integer if field1 > field2
     */
    private static int compareBI(byte[] field1, byte[] field2) {
        // The same array, or both null, is equal; a null sorts before any non-null array.
        if(field1 == field2) return 0;
        if(field1 == null) return -1;
        if(field2 == null) return 1;

        int i = 0;
        // Bytes compare unsigned, so 0xFF sorts after 0x01 rather than before it as a signed byte
        // would.
        if(field1.length < field2.length) {
            for (byte b : field1) {
                byte bb = field2[i];

                long l1 = Byte.toUnsignedLong(b);
                long l2 = Byte.toUnsignedLong(bb);

                if (l1 == l2) {
                    i++;
                    continue;
                } else if (l1 < l2) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // The shorter array matched the longer one's prefix, so the shorter sorts first: [01]
            // before [01 00].
            return -1;
        }else {
            for (byte b : field2) {
                byte bb = field1[i];

                long l1 = Byte.toUnsignedLong(bb);
                long l2 = Byte.toUnsignedLong(b);

                if (l1 == l2) {
                    i++;
                    continue;
                } else if (l1 < l2) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // The loop walked all of field2; leftover bytes in field1 make it larger, otherwise
            // the lengths match and the arrays are equal.
            if(i < field1.length) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Compares two signed binary integer byte arrays.
     *
     * @param field1 First integer field to compare
     * @param field2 Second integer field to compare
     * @return negative integer if field1 < field2, zero if equal, positive integer if field1 > field2
     */
    private static int compareFI(byte[] field1, byte[] field2){
        if(field1 == field2) return 0;
        if(field1 == null) return -1;
        if(field2 == null) return 1;

        // BigInteger reads the bytes as big-endian two's complement, so 0xFF is -1 and sorts below
        // 0x01. Fields wider than 8 bytes keep only their low 64 bits.
        long aLong1 = new BigInteger(field1).longValue();
        long aLong2 = new BigInteger(field2).longValue();
        if (aLong1 > aLong2)
            return 1;
        else if (aLong1 == aLong2)
            return 0;
        else
            return -1;
    }

    /**
     * Compares two signed free-form numeric byte arrays.
     *
     * @param field1 First signed field to compare
     * @param field2 Second signed field to compare
     * @param charset Character set for string conversion
     * @return negative integer if field1 < field2, zero if equal, positive integer if field1 > field2
     */
    private static int compareSFF(byte[] field1, byte[] field2, Charset charset){
        if(field1 == field2) return 0;
        if(field1 == null) return -1;
        if(field2 == null) return 1;

        long aLong1 = getSFFValue(field1, charset);
        long aLong2 = getSFFValue(field2, charset);
        if (aLong1 > aLong2)
            return 1;
        else if (aLong1 == aLong2)
            return 0;
        else
            return -1;
    }

    /**
     * Compares two unsigned free-form numeric byte arrays.
     *
     * @param field1 First unsigned field to compare
     * @param field2 Second unsigned field to compare
     * @param charset Character set for string conversion
     * @return negative integer if field1 < field2, zero if equal, positive integer if field1 > field2
     */
    private static int compareUFF(byte[] field1, byte[] field2, Charset charset){
        if(field1 == field2) return 0;
        if(field1 == null) return -1;
        if(field2 == null) return 1;

        long value1 = getUFFValue(field1, charset);
        long value2 = getUFFValue(field2, charset);
        if (value1 > value2)
            return 1;
        else if (value1 == value2)
            return 0;
        else
            return -1;
    }

    /**
     * Extracts a signed numeric value from a byte array.
     *
     * @param value   Byte array containing the numeric value
     * @param charset Character set for string conversion
     * @return The long value extracted from the byte array
     */
    private static long getSFFValue(byte[] value, Charset charset){
        String strValue = new String(value, charset);
        // A '-' or ')' anywhere makes the value negative, so "(15)" and "15-" both give -15.
        boolean isNegative = strValue.contains("-") || strValue.contains(")");
        // Every non-digit is stripped before parsing: "1,234.5" becomes 12345. A field with no
        // digits throws NumberFormatException, and more than 19 digits can overflow long.
        return isNegative ? -Long.valueOf(strValue.replaceAll("[^\\d]", "")): Long.valueOf(strValue.replaceAll("[^\\d]", ""));
    }

    /**
     * Extracts an unsigned numeric value from a byte array.
     *
     * @param value   Byte array containing the numeric value
     * @param charset Character set for string conversion
     * @return The long value extracted from the byte array
     */
    private static long getUFFValue(byte[] value, Charset charset){
        String strValue = new String(value, charset);
        String numericValue = strValue.replaceAll("[^\\d]", "");
        // A field with no digits counts as 0, unlike the signed parse.
        return numericValue.isEmpty() ? 0 : Long.valueOf(numericValue);
    }

    /**
     * Converts a byte array to a hexadecimal string representation for debugging.
     *
     * @param bytes Byte array to convert
     * @return Hexadecimal string representation of the bytes
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "null";
        if (bytes.length == 0) return "[]";

        StringBuilder hexString = new StringBuilder();
        hexString.append("[");
        // Only the first 20 bytes are shown so the error message stays short for wide fields.
        for (int i = 0; i < Math.min(bytes.length, 20); i++) { // Limit to first 20 bytes
            if (i > 0) hexString.append(" ");
            hexString.append(String.format("%02X", bytes[i]));
        }
        if (bytes.length > 20) {
            hexString.append(" ... (").append(bytes.length - 20).append(" more bytes)");
        }
        hexString.append("]");
        return hexString.toString();
    }
}
