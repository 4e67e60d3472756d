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
import java.util.HashMap;

enum FieldComparator {

	CH {
		@Override
		public int compareFields(final byte[] firstFieldBytes, final byte[] secondFieldBytes, final Charset charset, final HashMap<String, CollationKey> collationKeys, final String format) {

			return (new String(firstFieldBytes, charset)).compareTo(new String(secondFieldBytes, charset));

		}
	},

	COLLATING {

		public int compareFields(final byte[] firstFieldBytes, final byte[] secondFieldBytes, final Charset charset, final HashMap<String, CollationKey> collationKeys, final String format) {

			String firstRecord = new String(firstFieldBytes, charset);
			String secondRecord = new String(secondFieldBytes, charset);

			if (collationKeys == null ||
				 !collationKeys.containsKey(firstRecord) || !collationKeys.containsKey(secondRecord)) {

				// Without precomputed keys for both values, CH fields use the EBCDIC order
				// and all other formats the alternate sequence

				return format.equals("CH") ? ebcdicCollator.compare(firstRecord, secondRecord) :
										altSeqCollator.compare(firstRecord, secondRecord);
			}

			// Both values have precomputed collation keys

			CollationKey firstKey = collationKeys.get(firstRecord);
			CollationKey secondKey = collationKeys.get(secondRecord);

			return firstKey.compareTo(secondKey);
		}
	},

	BI {

		public int compareFields(final byte[] firstFieldBytes, final byte[] secondFieldBytes, final Charset charset, final HashMap<String, CollationKey> collationKeys, final String format) {

			BigDecimal firstField = toBigDecimal(new Binary(), firstFieldBytes);
			BigDecimal secondField = toBigDecimal(new Binary(), secondFieldBytes);

			return firstField.compareTo(secondField);
		}
	},

	ZD {
		public int compareFields(final byte[] firstFieldBytes, final byte[] secondFieldBytes, final Charset charset, final HashMap<String, CollationKey> collationKeys, final String format) {

			if (!SortUtils.isValidZonedDecimal(firstFieldBytes) || !SortUtils.isValidZonedDecimal(secondFieldBytes))
				throw new IllegalArgumentException("Error: Data is not in the correct format!");

			// Decide which of the two formats we use based on the sign flag of the charset.

			final String signFlag = HSORT.getSignFlag(charset);

			final BignumType type = "ASCII".equals(signFlag) ? new DisplayP() : new DisplayH();

			BigDecimal firstField = toBigDecimal(type, firstFieldBytes);
			BigDecimal secondField = toBigDecimal(type, secondFieldBytes);

			return firstField.compareTo(secondField);
		}
	},

	PD {

		public int compareFields(final byte[] firstFieldBytes, final byte[] secondFieldBytes, final Charset charset, final HashMap<String, CollationKey> collationKeys, final String format) {

			if (!SortUtils.isValidPackedDecimal(firstFieldBytes) || !SortUtils.isValidPackedDecimal(secondFieldBytes))
				throw new IllegalArgumentException("Error: Data is not in the correct format!");

			BigDecimal firstField = toBigDecimal(new PackedDecimalI(), firstFieldBytes);
			BigDecimal secondField = toBigDecimal(new PackedDecimalI(), secondFieldBytes);

			return firstField.compareTo(secondField);
		}
	};

	// Collation rules for the EBCDIC order and the alternate sequence
	private static final String EBCDIC_RULE = "< '\u0000' < ' ' < å < 'θ' < '.' < '<' < '(' < '+' < '|' < '&' < '!' < '$' < '*' < ')' < ';' < '-' < '/' < Å < ',' < '%' < '_' < '>' < '?' < ø < '`' < ':' < '#' < '@' < '\'' < '=' < '\"' < Ø < " +
										"a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q < r < æ < Æ < '~' < " +
										"s < t < u < v < w < x < y < z < '^' < '[' < ']' < '{' < " +
										"A < B < C < D < E < F < G < H < I < ö < '}' < J < K < L < M < N < O < P < Q < R < '\\' < S < T < U < V < W < X < Y < Z < " +
										"0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";

	private static final String ALT_SEQ_RULE = "< '\u0000' < ' ' < å < 'θ' < '.' < '<' < '(' < '+' < '|' < '&' < '!' < '$' < '*' < ')' < ';' < '-' < '/' < ',' < '%' < '_' < '>' < '?' < ø < '`' < ':' < '#' < '@' < '\'' < '=' < '\"' < " +
										"a < b < c < d < e < f < g < h < i < j < k < l < m < n < o < p < q < r < æ < '~' < " +
										"s < t < u < v < w < x < y < z < '^' < '[' < ']' < '{' < " +
										"A < B < C < D < E < F < G < H < I < ö < '}' < J < K < L < M < N < O < P < Q < R < '\\' < S < T < U < V < W < X < Y < Z < Æ < Ø < Å < " +
										"0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";

	// We build string comparison collators that we can use to compare the byte arrays as though
	// they were strings.
	static final Collator ebcdicCollator = getCollatorInstance(EBCDIC_RULE);
	static final Collator altSeqCollator = getCollatorInstance(ALT_SEQ_RULE);

	public abstract int compareFields(byte[] firstFieldBytes, byte[] secondFieldBytes, Charset charset, HashMap<String, CollationKey> collationKeys, String format);

	private static Collator getCollatorInstance(String rule) {

		Collator collator;

		try {
			collator = new RuleBasedCollator(rule);
		} catch(ParseException e) {
			Utils.log(true, "HCI001E", new Object[] { String.format("Error: the string rule \n %s \n is wrong! Default collator instance will be used.", rule) });
			collator = Collator.getInstance();
		}

		return collator;
	}

	static BigDecimal toBigDecimal(final BignumType type, final byte[] bytes) {

		int digits = 0;

		type.declare(new Memory(bytes), 0, bytes.length, null, null, null, null, null, null, digits);

		return type.toBigDecimal();
	}
}
