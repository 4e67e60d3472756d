/*
 * Orders two raw sort-key fields, each enum constant decoding the bytes its own way and returning
 * a negative, zero or positive int like Comparable. The text constants decode both fields with the
 * given charset and then compare them directly, through an EBCDICCollator for the format, or
 * through keys already in the map. BI compares unsigned bytes. ZD, PD and Y2C first check both
 * fields with SortUtils, decode them through toBigDecimal and compare numbers, throwing
 * IllegalArgumentException on invalid data. Parameters a constant does not need are ignored.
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

/**
 * Callers pick a constant and call compareFields; each constant overrides that single abstract
 * method.
 */
public enum FieldComparator {
    CH {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            // String.compareTo compares UTF-16 code units, so the order follows the decoded
            // characters, not the raw byte values.
            return new String(first, charset).compareTo(new String(second, charset));
        }
    },
    COLLATING {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            String firstRecord = new String(first, charset);
            String secondRecord = new String(second, charset);
            // The collator is fetched on every call for the given format rather than held by the
            // constant.
            return EBCDICCollator.getInstance(format).compare(firstRecord, secondRecord);
        }
    },
    COLLATING_WITH_KEYS {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            String firstRecord = new String(first, charset);
            String secondRecord = new String(second, charset);
            // The map is keyed by decoded text, so both values must already have an entry; get
            // returns null for any that does not.
            CollationKey firstKey = collationKeys.get(firstRecord);
            CollationKey secondKey = collationKeys.get(secondRecord);
            return firstKey.compareTo(secondKey);
        }
    },
    BI {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            return compareBI(first, second);
        }
    },
    ZD {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            // Both fields must pass validation; if either fails, nothing is compared.
            if (SortUtils.isValidZonedDecimal(first) && SortUtils.isValidZonedDecimal(second)) {
                BignumType firstType;
                BignumType secondType;

                // The flag is read on each comparison, and both fields always use the same display
                // type, so they decode alike.
                if (HSORT.isSignFlagASCII()) {
                    firstType = new DisplayP();
                    secondType = new DisplayP();
                } else {
                    firstType = new DisplayH();
                    secondType = new DisplayH();
                }

                BigDecimal firstNum = toBigDecimal(firstType, first);
                BigDecimal secondNum = toBigDecimal(secondType, second);

                // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
                return firstNum.compareTo(secondNum);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    },
    PD {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            if (SortUtils.isValidPackedDecimal(first) && SortUtils.isValidPackedDecimal(second)) {
                // Each field gets its own instance because toBigDecimal declares that instance
                // over the field's bytes.
                BigDecimal firstNum = toBigDecimal(new PackedDecimalI(), first);
                BigDecimal secondNum = toBigDecimal(new PackedDecimalI(), second);

                return firstNum.compareTo(secondNum);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    },
    Y2C {
        @Override
        public int compareFields(byte[] first, byte[] second, Charset charset, Map<String, CollationKey> collationKeys,
                ExpressionFormat format) {
            // Compares like ZD, but by the full year of the two-digit year in the century window.
            if (SortUtils.isValidZonedDecimal(first) && SortUtils.isValidZonedDecimal(second)) {
                BignumType firstType;
                BignumType secondType;

                if (HSORT.isSignFlagASCII()) {
                    firstType = new DisplayP();
                    secondType = new DisplayP();
                } else {
                    firstType = new DisplayH();
                    secondType = new DisplayH();
                }

                // Years are compared after windowing. In 2024 the limit is 2044, so "45" becomes
                // 1945 and sorts before "30", which becomes 2030.
                BigDecimal firstNum = windowYear(toBigDecimal(firstType, first));
                BigDecimal secondNum = windowYear(toBigDecimal(secondType, second));

                return firstNum.compareTo(secondNum);
            } else {
                throw new IllegalArgumentException("Error: Data is not in the correct format!");
            }
        }
    };

    public abstract int compareFields(byte[] first, byte[] second, Charset charset,
            Map<String, CollationKey> collationKeys, ExpressionFormat format);

    /**
     * Declares the type over the whole array from offset 0 with its length, then reads the value
     * back. The other arguments are passed as null or 0.
     */
    public static BigDecimal toBigDecimal(BignumType bignumType, byte[] number) {

        bignumType.declare(new Memory(number), 0, number.length, null, null, null, null, null, null, 0);

        BigDecimal bigDecimal = bignumType.toBigDecimal();

        return bigDecimal;
    }

    /**
     * The full year of a two-digit year: in this century, or in the one before when that would be
     * more than 20 years after the current year. In 2024, 30 gives 2030 and 75 gives 1975.
     */
    private static BigDecimal windowYear(BigDecimal year) {
        // The current year is read on every call, so the window moves with the clock.
        int maxYear = java.time.Year.now().getValue() + 20;
        // Integer division drops the last two digits: 2044 / 100 * 100 = 2000. intValue drops any
        // fraction of the input.
        int fullYear = maxYear / 100 * 100 + year.intValue();
        return BigDecimal.valueOf(fullYear > maxYear ? fullYear - 100 : fullYear);
    }

    /**
     * Lexicographic comparison of unsigned bytes. Two nulls or the same array give 0, and null
     * sorts before non-null.
     */
    private static int compareBI(byte[] first, byte[] second) {
        if (first == second) {
            return 0;
        } else if (first == null) {
            return -1;
        } else if (second == null) {
            return 1;
        } else {
            int pos;
            if (first.length < second.length) {
                pos = 0;
                byte[] bytes = first;
                int length = first.length;

                for (int i = 0; i < length; ++i) {
                    byte b1 = bytes[i];
                    byte b2 = second[pos];
                    // Unsigned widening makes 0x80 (128) sort after 0x7F (127); as signed bytes it
                    // would sort first.
                    long unsignedFirst = Byte.toUnsignedLong(b1);
                    long unsignedSecond = Byte.toUnsignedLong(b2);

                    if (unsignedFirst == unsignedSecond) {
                        ++pos;
                    } else if (unsignedFirst < unsignedSecond) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                // The shorter first array is a prefix of second, so it sorts first.
                return -1;
            } else {
                // This branch also handles arrays of equal length.
                pos = 0;
                byte[] bytes = second;
                int length = second.length;

                for (int i = 0; i < length; ++i) {
                    byte b2 = bytes[i];
                    byte b1 = first[pos];
                    long unsignedFirst = Byte.toUnsignedLong(b1);
                    long unsignedSecond = Byte.toUnsignedLong(b2);

                    if (unsignedFirst == unsignedSecond) {
                        ++pos;
                    } else if (unsignedFirst < unsignedSecond) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                // Equal lengths with identical bytes give 0. A longer first array that begins with
                // all of second's bytes gives 1.
                if (pos < first.length) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
