package com.welbenex.pgm;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Map;

public enum FieldComparator {
	CH {
		public int compareFields(byte[] field1, byte[] field2,
				Charset charset, Map<String, CollationKey> collationKeys,
				String recordFormat) {
			return originalChCompare(field1, field2, charset);
		}

	},
	COLLATING {
		public int compareFields(byte[] field1, byte[] field2,
				Charset charset, Map<String, CollationKey> collationKeys,
				String recordFormat) {
			return originalColCompare(field1, field2, charset, recordFormat);
		}

	},
	COLLATING_WITH_KEYS {
		public int compareFields(byte[] field1, byte[] field2,
				Charset charset, Map<String, CollationKey> collationKeys,
				String format) {
			String s1 = new String(field1, charset);
			String s2 = new String(field2, charset);
			CollationKey k1 = collationKeys.get(s1);
			CollationKey k2 = collationKeys.get(s2);

			return k1.compareTo(k2);
		}
	},
	BI {
		public int compareFields(byte[] field1, byte[] field2,
				Charset charset, Map<String, CollationKey> collationKeys,
				String recordFormat) {
			return originalBiCompare(field1, field2);
		}
	},
	ZD {
		public int compareFields(byte[] field1, byte[] field2,
				Charset charset, Map<String, CollationKey> collationKeys,
				String recordFormat) {
			if (SortUtils.isValidZonedDecimal(field1)
					&& SortUtils.isValidZonedDecimal(field2)) {
				return originalZdCompare(field1, field2, charset);
			}
			else
				throw new IllegalArgumentException("Error: Data is not in the correct format!");
		}
	},
	PD {
		public int compareFields(byte[] field1, byte[] field2,
				Charset charset, Map<String, CollationKey> collationKeys,
				String recordFormat) {
			if (SortUtils.isValidPackedDecimal(field1)
					&& SortUtils.isValidPackedDecimal(field2)) {
				return originalPdCompare(field1, field2);
			}
			else
				throw new IllegalArgumentException("Error: Data is not in the correct format!");
		}
	};

	public abstract int compareFields(byte[] field1, byte[] field2,
			Charset charset, Map<String, CollationKey> collationKeys,
			String recordFormat);


 
    static int originalBiCompare(byte[] s1, byte[] s2) {

        BigDecimal left  = toBigDecimal(new Binary(), s1);
        BigDecimal right = toBigDecimal(new Binary(), s2);
 
        return left.compareTo(right);

     }


    static int originalZdCompare(byte[] s1, byte[] s2, Charset charset) {

		// ASCII sign convention uses DisplayP, otherwise DisplayH
		BignumType type = HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH();

        BigDecimal left = toBigDecimal(type, s1);
        BigDecimal right = toBigDecimal(type, s2);
 
        return left.compareTo(right);

     }


    static int originalPdCompare(byte[] s1, byte[] s2) {

        BigDecimal left = toBigDecimal(new PackedDecimalI(), s1);
        BigDecimal right = toBigDecimal(new PackedDecimalI(), s2);

        return left.compareTo(right);

    }

    static int originalColCompare(byte[] s1, byte[] s2, Charset charset, String format) {

        String str1 = new String(s1, charset);
        String str2 = new String(s2, charset);

        if ( format.equals("CH"))
            return ebcdicCollator.compare(str1, str2);
        else
            return altSeqCollator.compare(str1, str2);

    }

    static int originalChCompare(byte[] s1, byte[] s2, Charset charset) {
        return new String(s1, charset).compareTo(new String(s2, charset));
    }
 
	static BigDecimal toBigDecimal(BignumType type, byte[] src) {
		type.declare(new Memory(src), 0, src.length, null, null, null, null, null,
		        null, 0);
		return type.toBigDecimal();
	}

	static final Collator ebcdicCollator;
	static final Collator altSeqCollator;
	// Collation order following the EBCDIC character sequence
	public static final String EBCDIC_RULE =
			"< '\u0000' < ' ' < \u00e5 < '\u03b8' < '.' < '<' "
					+ "< '(' < '+' < '|' < '&' < '!' < '$' < '*' < ')' "
					+ "< ';' "
					+ "< '-' < '/' "
					+ "< \u00c5 < ',' < '%' "
					+ "< '_' < '>' < '?' "
					+ "< \u00f8 "
					+ "< '`' < ':' < '#' < '@' < ''' < '=' < '\"' "
					+ "< \u00d8 "
					+ "< a < b < c < d < e < f < g < h < i "
					+ "< j "
					+ "< k < l < m < n < o < p < q < r "
					+ "< \u00e6 < \u00c6 "
					+ "< '~' "
					+ "< s < t < u < v < w < x < y < z "
					+ "< '^' "
					+ "< '[' "
					+ "< ']' "
					+ "< '{' "
					+ "< A < B < C < D < E < F < G < H < I " 
					+ "< \u00f6 "
					+ "< '}' "
					+ "< J < K < L < M < N < O < P < Q < R "
					+ "< '\\' < S < T < U < V < W < X < Y < Z "
					+ "< 0 < 1 < 2 < 3 < 4 "
					+ "< 5 < 6 < 7 < 8 < 9";

	// Alternate sequence: like the EBCDIC order, but with \u00c6, \u00d8 and \u00c5 placed after Z
	public static final String ALT_SEQ_RULE =
			"< '\u0000' < ' ' < \u00e5 < '\u03b8' < '.' < '<' "
					+ "< '(' < '+' < '|' < '&' < '!' < '$' < '*' < ')' "
					+ "< ';' "
					+ "< '-' < '/' "
					+ "< ',' < '%' "
					+ "< '_' < '>' < '?' "
					+ "< \u00f8 "
					+ "< '`' < ':' < '#' < '@' < ''' < '=' < '\"' "
					+ "< a < b < c < d < e < f < g < h < i "
					+ "< j "
					+ "< k < l < m < n < o < p < q < r "
					+ "< \u00e6 "
					+ "< '~' "
					+ "< s < t < u < v < w < x < y < z "
					+ "< '^' "
					+ "< '[' "
					+ "< ']' "
					+ "< '{' "
					+ "< A < B < C < D < E < F < G < H < I " 
					+ "< \u00f6 "
					+ "< '}' "
					+ "< J < K < L < M < N < O < P < Q < R "
					+ "< '\\' < S < T < U < V < W < X < Y < Z "
					+ "< \u00c6 < \u00d8 < \u00c5 "
					+ "< 0 < 1 < 2 < 3 < 4 "
					+ "< 5 < 6 < 7 < 8 < 9";

	private static Collator getCollatorInstance(String ruleStr) {
		Collator collator = null;
		try {
			collator = new RuleBasedCollator(ruleStr);
		} catch (ParseException e) {
			String errMsg = String.format("Error: the string rule \n %s \n is wrong! Default collator instance will be used.", ruleStr);
			com.welbenex.pgm.Utils.log(true, "HCI001E", new Object[] {errMsg});
			collator = Collator.getInstance();
		}
		return collator;
	}

	static {
		ebcdicCollator = getCollatorInstance(EBCDIC_RULE);	  
		altSeqCollator = getCollatorInstance(ALT_SEQ_RULE);
	}
}
