/*
 * Orders two raw sort-key byte fields according to their data format, with one enum constant per
 * format, each returning a negative, zero or positive result. The character constants decode both
 * fields with the supplied charset and compare the resulting strings: by plain string order, by an
 * EBCDIC collator chosen from the expression format, or by looking up precomputed collation keys.
 * BI compares bytes as unsigned values. ZD and PD first validate both fields, then decode each
 * into a BigDecimal through a numeric type bound to the field's bytes, and compare the numbers.
 */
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
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Map;

public enum FieldComparator {
    CH {
        @Override
        public int compareFields(byte[] f1, byte[] f2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat) {
            // String.compareTo orders by UTF-16 code units of the decoded text, so the result
            // depends on how the charset maps bytes to characters, not on the byte values
            // themselves.
            return new String(f1, charset).compareTo(new String(f2, charset));
        }
    },
    COLLATING {
        @Override
        public int compareFields(byte[] f1, byte[] f2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat) {
            String firstRecord = new String(f1, charset);
            String secondRecord = new String(f2, charset);
            return EBCDICCollator.getInstance(expressionFormat).compare(firstRecord, secondRecord);
        }
    },
    COLLATING_WITH_KEYS {
        @Override
        public int compareFields(byte[] f1, byte[] f2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat) {
            String firstRecord = new String(f1, charset);
            String secondRecord = new String(f2, charset);
            // The map must already hold a key for every decoded field value; both lookups use the
            // decoded text as the map key.
            CollationKey firstKey = collationKeysMap.get(firstRecord);
            CollationKey secondKey = collationKeysMap.get(secondRecord);

            return firstKey.compareTo(secondKey);
        }
    },


    /**
     * Unsigned byte-wise ordering of the given fields.
     */
    BI {
        @Override
        public int compareFields(byte[] f1, byte[] f2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat) {
            return compareBI(f1, f2);
        }
    },


    ZD {
        @Override
        public int compareFields(byte[] b1, byte[] b2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat) {
            // Both fields must pass validation; if either fails, no comparison is attempted and
            // the sort sees an IllegalArgumentException.
            if (SortUtils.isValidZonedDecimal(b1) && SortUtils.isValidZonedDecimal(b2)) {
                BignumType firstNum;
                BignumType secondNum;
                // The sign flag from HSORT selects the display type used to read the sign. Each
                // field gets its own instance, because toBigDecimal binds the instance to that
                // field's bytes.
                if (HSORT.isSignFlagASCII()) {
                    firstNum = new DisplayP();
                    secondNum = new DisplayP();
                } else {
                    firstNum = new DisplayH();
                    secondNum = new DisplayH();
                }
                BigDecimal firstBD = toBigDecimal(firstNum, b1);
                BigDecimal secondBD = toBigDecimal(secondNum, b2);
                // BigDecimal.compareTo treats equal values with different scales as equal, so
                // fields compare by numeric value only.
                return firstBD.compareTo(secondBD);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    },
    PD {
        @Override
        public int compareFields(byte[] b1, byte[] b2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat) {
            if (SortUtils.isValidPackedDecimal(b1) && SortUtils.isValidPackedDecimal(b2)) {
                BigDecimal firstBD = toBigDecimal(new PackedDecimalI(), b1);
                BigDecimal secondBD = toBigDecimal(new PackedDecimalI(), b2);

                return firstBD.compareTo(secondBD);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    };

    //Abstract method, so each Enum constants have to implement its implementation
    public abstract int compareFields(byte[] f1, byte[] f2, Charset charset, Map<String, CollationKey> collationKeysMap, ExpressionFormat expressionFormat);


    /**
     * Binds the given numeric type to the whole input array, from offset 0 for input.length bytes,
     * and reads the value back. Because declare changes the instance, callers pass a fresh
     * instance per field.
     */
    public static BigDecimal toBigDecimal(BignumType bnn, byte[] input) {
        bnn.declare(new Memory(input),0,input.length,null,null,null,null,null,null,0);
        return bnn.toBigDecimal();
    }

    /**
     * Lexicographic unsigned byte order. The same reference, including both null, gives 0, and
     * null sorts before any array. Example: {0xFF} against {0x7F} gives 1, since 255 > 127,
     * whereas signed bytes would order them the other way.
     */
    private static int compareBI(byte[] first, byte[] second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }

        // Each branch loops over the shorter array (or either array when lengths are equal), so
        // indexing the other array stays in bounds.
        if (first.length < second.length) {
            int i = 0;
            for (byte b1 : first) {
                byte b2 = second[i];
                long l1 = Byte.toUnsignedLong(b1);
                long l2 = Byte.toUnsignedLong(b2);

                if (l1 == l2) {
                    i++;
                } else if (l1 < l2) {
                    return -1;
                } else {
                    return 1;
                }
            }
            // Every byte of the shorter first array matched, so first is a proper prefix and sorts
            // first; for example, {0x01} against {0x01,0x00} gives -1.
            return -1;
        } else {
            int i = 0;
            for (byte b2 : second) {
                byte b1 = first[i];
                long l1 = Byte.toUnsignedLong(b1);
                long l2 = Byte.toUnsignedLong(b2);

                if (l1 == l2) {
                    i++;
                } else if (l1 < l2) {
                    return -1;
                } else {
                    return 1;
                }
            }
            // Second is exhausted. Leftover bytes in first make it the longer array, giving 1;
            // otherwise the lengths and all bytes are equal, giving 0.
            if (i < first.length) {
                return 1;
            } else {
                return 0;
            }
        }
    }


}
