package com.welbenex.pgm;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.logging.Logger;

enum FieldComparator {
    /**
     * Character field type.
     */
    CH {
        @Override
        public int compareFields(final byte[] first, final byte[] second, final Charset charset) {
            if (charset == StandardCharsets.ISO_8859_1) {

                return ebcdicCollator.compare(
                        new String(first, charset),
                        new String(second, charset));
            } else {
                return new String(first, charset).compareTo(new String(second, charset));
            }
        }
    },
    /**
     * Alternate sequence character field type.
     */
    AQ {
        @Override
        public int compareFields(final byte[] first, final byte[] second, final Charset charset) {
            return altSeqCollator.compare(
                    new String(first, charset),
                    new String(second, charset));
        }
    },
    /**
     * Binary field type.
     */
    BI {
        @Override
        public int compareFields(final byte[] first, final byte[] second, final Charset charset) {
            final BigDecimal firstNum = toBigDecimal(new Binary(), first);
            final BigDecimal secondNum = toBigDecimal(new Binary(), second);
            return firstNum.compareTo(secondNum);
        }
    },
    /**
     * Zoned decimal field type.
     */
    ZD {
        @Override
        public int compareFields(final byte[] first, final byte[] second, final Charset charset) {
            final BigDecimal firstNum = toBigDecimal(new DisplayH(), first);
            final BigDecimal secondNum = toBigDecimal(new DisplayH(), second);
            return firstNum.compareTo(secondNum);
        }
    },
    /**
     * Packed decimal field type.
     */
    PD {
        @Override
        public int compareFields(final byte[] first, final byte[] second, final Charset charset) {
            final BigDecimal firstNum = toBigDecimal(new PackedDecimalI(), first);
            final BigDecimal secondNum = toBigDecimal(new PackedDecimalI(), second);
            return firstNum.compareTo(secondNum);
        }
    };

    private static final String EBCDIC_RULE = "< '\u0000' < ' ' < å < 'θ' < '.'" +
            " < '<' < '(' < '+' < '|' < '&'" +
            " < '!' < '$' < '*' < ')' < ';' < '-'" +
            " < '/' < Å < ',' < '%' < '_' < '>'" +
            " < '?' < ø < '`' < ':' < '#' < '@' < '''" +
            " < '=' < '\"' < Ø" +
            " < a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q < r < æ < Æ" +
            " < '~' < s < t < u < v < w < x < y < z < '^'" +
            " < '[' < ']' < '{' < A < B < C < D < E < F < G < H < I < ö < '}' < J < K" +
            " < L < M < N < O < P < Q < R < '\\' < S < T" +
            " < U < V < W < X < Y < Z < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";
    private static final String ALT_SEQ_RULE = "< '\u0000' < ' ' < å < 'θ' < '.' < '<' < '('" +
            " < '+' < '|' < '&' < '!' < '$' < '*' < ')' < ';' < '-' < '/'" +
            " < ',' < '%' < '_' < '>' < '?' < ø < '`' < ':' < '#' < '@' < ''' < '=' < '\"'" +
            " < a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q < r < æ" +
            " < '~' < s < t < u < v < w < x < y < z < '^' < '[' < ']' < '{' < A < B < C" +
            " < D < E < F < G < H < I < ö < '}' < J < K < L < M < N < O < P < Q < R < '\\'" +
            " < S < T < U < V < W < X < Y < Z < Æ < Ø < Å < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";
    private static final Logger logger = Logger.getLogger(FieldComparator.class.getName());

    /**
     * A rule based {@code Collator} for ebcdic comparisons.
     */
    static final Collator ebcdicCollator = getCollatorInstance(EBCDIC_RULE);
    static final Collator altSeqCollator = getCollatorInstance(ALT_SEQ_RULE);

    private static Collator getCollatorInstance(final String rule) {
        Collator collator;
        try {
            collator = new RuleBasedCollator(rule);
        } catch (final ParseException e) {
            logger.warning(String.format("The string rule %s is wrong! Default collator instance will be used.", rule));
            collator = Collator.getInstance();
        }
        return collator;
    }

    public abstract int compareFields(final byte[] first, final byte[] second, final Charset charset);

    static BigDecimal toBigDecimal(final BignumType bignumType, final byte[] number) {
        bignumType.declare(new Memory(number), 0, number.length, null, null, null, null, null, null, 0);
        return bignumType.toBigDecimal();
    }
}
