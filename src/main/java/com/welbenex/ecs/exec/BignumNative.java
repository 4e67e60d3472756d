/*
 * Wraps a BigDecimal as a decimal number that can be built from text, character arrays, raw bytes
 * or a Memory region, and then rounded, truncated or cut to a binary width. Text, character and
 * byte sources all end in the private text parser. The byte converters first rewrite sign-carrying
 * digit bytes according to InternalRep and remember a negative flag. The parser strips sign
 * suffixes, falls back to a lenient digit filter and sets the not-numeric flag. Arithmetic comes
 * in three forms: plain names return a new object, -ing names replace this object's value, and
 * -ingWith names replace it and also return an object holding the result. Division and remainder
 * share one precision rule, floored at 31 or 18 digits by RuntimeEnvironment.isIBM.
 */
package com.welbenex.ecs.exec;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class BignumNative extends Bignum implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance. The mutating methods (adding, negating, round and the like) would change it
	 * for every holder, so callers should copy it before mutating.
	 */
	public static final Bignum ZERO = new BignumNative(BigDecimal.ZERO);

	/**
	 * The whole numeric state. BigDecimal is immutable, so several wrappers may hold the same
	 * instance; each mutator replaces this reference rather than changing the object.
	 */
	private BigDecimal decimal;

	public BignumNative(String val) {
		convert(val);
	}

	/**
	 * Reparses val into this object, replacing both the value and the not-numeric flag, as the
	 * String constructor does.
	 */
	final public void make(String val) {
		convert(val);
	}

	public BignumNative(String param, char decimalPoint) {
		make(param, decimalPoint);
	}

	/**
	 * When decimalPoint is not '.', every '.' is first removed as a grouping mark and then each
	 * decimalPoint becomes '.', so "1.234,5" with ',' gives "1234.5". With '.' the text is passed
	 * through unchanged.
	 */
	public void make(String val, char decimalPoint) {
		if (decimalPoint != '.') {
			String string = "";
			String replacePoint = val.replace(".", string).replace(decimalPoint, '.');
			val = replacePoint;
		}
		convert(val);
	}

	public BignumNative(char[] param, char decimalPoint) {
		this(new String(param), decimalPoint);
	}

	public BignumNative(char[] val, int length) {
		make(val, length);
	}

	/**
	 * Reads the whole array as text and keeps only the first length characters when the array is
	 * longer; a length equal to or beyond the array size keeps every character.
	 */
	public void make(char[] val, int length) {
		String str = new String(val);
		if (val.length > length)
			str = str.substring(0, length);
		convert(str);
	}

	public BignumNative(char[] val, int offset, int length) {
		make(val, offset, length);
	}

	/**
	 * Copies length characters starting at offset; if offset plus length runs past the end of val,
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void make(char[] val, int offset, int length) {
		char[] c = new char[length];
		for (int i = 0; i < length; i++) {
			c[i] = val[i + offset];
		}
		convert(new String(c));
	}

	public BignumNative(byte[] val, int length) {
		make(val, length);
	}

	/**
	 * The whole array goes through Variable.codePageToString before the cut, so length counts
	 * characters of the converted string, not bytes.
	 */
	public void make(byte[] val, int length) {
		String str = Variable.codePageToString(val);
		if (val.length > length)
			str = str.substring(0, length);
		convert(str);
	}

	public BignumNative(byte[] val, int offset, int length) {
		make(val, offset, length);
	}

	/**
	 * Uses the byte converter with InternalRep.DisplayP, so bytes 0x70 to 0x79 count as negative
	 * digits.
	 */
	public void make(byte[] val, int offset, int length) {
		convert(val, offset, length, InternalRep.DisplayP);
	}

	/**
	 * place gives implied decimal digits: the parsed number is divided by ten to the power place,
	 * so the bytes "12345" with place 2 give 123.45.
	 */
	public BignumNative(byte[] val, int offset, int length, int place) {
		convert(val, offset, length, InternalRep.DisplayP);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
	}

	/**
	 * opt_scale applies only when the scale is still 0 after the place step, as for a digit-only
	 * field with place 0. It multiplies by ten to opt_scale by lowering the scale, so 12 with
	 * opt_scale 3 becomes 12E+3, that is 12000 with scale -3.
	 */
	public BignumNative(byte[] val, int offset, int length, int place, int opt_scale) {
		convert(val, offset, length, InternalRep.DisplayP);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		if (opt_scale > 0 && decimal.scale() == 0) {
			decimal = decimal.scaleByPowerOfTen(opt_scale);
		}
	}

	/**
	 * Same place and opt_scale handling as above, but the caller picks the InternalRep used to
	 * decode sign-carrying digit bytes.
	 */
	public BignumNative(byte[] val, int offset, int length, int place, int opt_scale, InternalRep rep) {
		convert(val, offset, length, rep);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		if (opt_scale > 0 && decimal.scale() == 0) {
			decimal = decimal.scaleByPowerOfTen(opt_scale);
		}
	}

	/**
	 * Reads from Memory instead of a byte array; the DisplayMVS path there also honours the sign
	 * position kept by the superclass.
	 */
	public BignumNative(Memory val, int offset, int length, int place, int opt_scale, InternalRep rep) {
		convert(val, offset, length, rep);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		if (opt_scale > 0 && decimal.scale() == 0) {
			decimal = decimal.scaleByPowerOfTen(opt_scale);
		}
	}

	public BignumNative(Memory val, int offset, int length, int place, int opt_scale, InternalRep rep, byte signPos) {
		// Must run before convert, because the DisplayMVS branch of convert(Memory, ...) reads
		// getSignPosition to find a separate sign byte.
		super.setSignPosition(signPos);
		convert(val, offset, length, rep);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		if (opt_scale > 0 && decimal.scale() == 0) {
			decimal = decimal.scaleByPowerOfTen(opt_scale);
		}
	}

	public BignumNative(double val) {
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes a long expansion
		// rather than 0.1.
		decimal = new BigDecimal(val);
		setiAmNotNumeric(false);
	}

	final public void make(double val) {
		decimal = new BigDecimal(val);
		setiAmNotNumeric(false);
	}

	/**
	 * Wraps val without copying it; the arithmetic methods use this to return their results.
	 */
	private BignumNative(BigDecimal val) {
		decimal = val;
		setiAmNotNumeric(false);
	}

	public BignumNative(long val) {
		decimal = new BigDecimal(val);
		setiAmNotNumeric(false);
	}

	final public void make(long val) {
		decimal = new BigDecimal(val);
		setiAmNotNumeric(false);
	}

	public BignumNative(long val, int place) {
		decimal = new BigDecimal(val);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		setiAmNotNumeric(false);
	}

	final public void make(long val, int place) {
		decimal = new BigDecimal(val);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		setiAmNotNumeric(false);
	}

	/**
	 * sigDigits keeps that many leading digits, rounding toward zero, before place is applied:
	 * 123456 with sigDigits 3 and place 2 becomes 123000, then 1230. In MathContext a sigDigits of
	 * 0 means no limit.
	 */
	public BignumNative(long val, int place, int sigDigits) {
		MathContext mc = new MathContext(sigDigits, RoundingMode.DOWN);
		decimal = new BigDecimal(val, mc);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		setiAmNotNumeric(false);
	}

	final public void make(long val, int place, int sigDigits) {
		MathContext mc = new MathContext(sigDigits, RoundingMode.DOWN);
		decimal = new BigDecimal(val, mc);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
		setiAmNotNumeric(false);
	}

	static public Bignum valueOf(long val, int place) {
		return new BignumNative(val, place);
	}

	static public Bignum valueOf(long val) {
		return new BignumNative(val);
	}

	public BignumNative(int val) {
		decimal = new BigDecimal(val);
	}

	final public void make(int val) {
		decimal = new BigDecimal(val);
	}

	public BignumNative(int val, int place) {
		decimal = new BigDecimal(val);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
	}

	final public void make(int val, int place) {
		decimal = new BigDecimal(val);
		if (place != 0) {
			decimal = decimal.scaleByPowerOfTen(-place);
		}
	}

	public BignumNative() {
		decimal = new BigDecimal(0);
	}

	/**
	 * Parses display text. A trailing "DB" or "CR" negates the value;
	 * setLength(lastPosn - 1) removes both suffix letters, so "12.50DB" becomes "12.50" and then
	 * -12.50. A leading '+' is overwritten with '0' so that BigDecimal still parses it, and a
	 * trailing '+' or '-' is cut off. Empty or blank input skips the sign checks and falls through
	 * to the lenient path below.
	 */
	private void convert(String val) {
		// Starts true so that input that trims to nothing parses sb's empty text rather than the
		// raw blanks.
		boolean altered = true;
		boolean negate = false;
		// Strip a trailing DB or CR suffix (both negative), or a leading or
		// trailing sign
		StringBuilder sb = new StringBuilder(val.trim());
		int lastPosn = sb.length() - 1;
		if (lastPosn >= 0) {
			char firstch = sb.charAt(0);
			char lastch = sb.charAt(lastPosn);
			// What is ending of the value?
			if (lastch == 'B' && lastPosn != 0) {
				negate = true;
				sb.setLength(lastPosn - 1);
			} else if (lastch == 'R' && lastPosn != 0) {
				negate = true;
				sb.setLength(lastPosn - 1);
			} else if (firstch == '+') {
				// cases with a leading plus sign
				// Note that if a + was leading, then trailing is out
				sb.setCharAt(0, '0');
			} else if (lastch == '+') {
				sb.setLength(lastPosn);
				// cases with a trailing plus sign
			} else if (lastch == '-') {
				sb.setLength(lastPosn);
				// cases with a trailing minus sign
				negate = true;
			} else {
				// No sign marker matched, so sb is not used and the original, untrimmed val is
				// parsed below.
				altered = false;
			}
		}

		try {
			if (altered) {
				val = sb.toString();
			}
			decimal = new BigDecimal(val);
			// A clean parse marks the value numeric; the flag is set true only in the fallback
			// below.
			setiAmNotNumeric(false);
		} catch (NumberFormatException e) {
			// The text was not a plain BigDecimal literal. The value is still salvaged below, but
			// callers can test the not-numeric flag.
			setiAmNotNumeric(true);
			sb = new StringBuilder();
			// When Memory.getGlobalDecimal() is ',', commas are kept as the decimal point;
			// otherwise they are dropped with the other non-digit characters. So "Total 12,50"
			// gives 12.50 with ',' and 1250 with '.'.
			boolean changeDP = Memory.getGlobalDecimal() == ',';
			char[] chArray = val.toCharArray();
			// Blanks at either end become '0' digits instead of being dropped, so "  12" reads as
			// 0012, which is 12, while "12  " reads as 1200.
			for (int i=0; i<chArray.length && chArray[i] == ' '; i++) {
				chArray[i] = '0';
			}
			for (int i=chArray.length - 1; i>= 0 && chArray[i] == ' '; i--) {
				chArray[i] = '0';
			}
			val = String.valueOf(chArray);
			for (int i=0; i<val.length(); i++) {
				char ch = val.charAt(i);
				// Every '-' and '.' is kept wherever it appears. If the filtered text is still not
				// a number, for example "1-2" or "1.2.3", the inner parse fails and the value
				// becomes zero.
				if (ch == '-' || ch == '.' || (ch >= '0' && ch <= '9')) {
					sb.append(ch);
				} else if (ch == ',' && changeDP) {
					sb.append('.');
					// All other charcters just thrown away. If this is not 
					// done, numbers such as: $30,546.50 will be recognized as 0.
				}
			}
			// Final filtering; fall back to zero if still not parseable.
			try {
				decimal = new BigDecimal(sb.toString());
			} catch (NumberFormatException f) {
				decimal = BigDecimal.ZERO;
			}
		}
		// The DB, CR or trailing-minus sign is applied after parsing, so it also applies to the
		// lenient fallback value.
		if (negate) {
			decimal = decimal.negate();
		}

	}

	@Override
	public void convert(byte[] val, int offset, int length) {
		convert(val, offset, length, InternalRep.DisplayP);
	}

	@Override
	public void convert(byte[] b, int offset, int length, InternalRep rep) {
		// negate records whether any byte carried a negative sign. It is applied after the text
		// parse, so it flips whatever sign convert(String) produced.
		boolean negate = false;
		byte[] bb = new byte[length];
		byte ch;
		// Each case rewrites sign-carrying bytes into plain ASCII digits in bb; every other byte
		// is copied as is and left for the text parser to judge.
		switch (rep) {
		case DisplayP:
			for (int i=0; i<length; i++) {
				ch = b[i+offset]; // use local, faster then array element
				// Bytes 0x70 to 0x79 become digits 0 to 9 and mark the value negative; for example
				// 0x73 becomes 0x33 ('3').
				if (ch >= '\u0070' && ch <= '\u0079') {
					// Reset to standard ASCII
					bb[i] = (byte)(ch - '\u0070' + '\u0030');
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;
			
		case DisplayA:
			for (int i=0; i<length; i++) {
				ch = b[i+offset]; // use local, faster then array element
				// 0x7b and 0x41 to 0x49 are the positive digits 0 and 1 to 9; 0x7d and 0x4a to
				// 0x52 are the same digits with a negative sign. The bytes "12J" (J is 0x4a)
				// therefore become "121" and then -121.
				if (ch == '\u007b') {
					bb[i] = '\u0030';
				} else if (ch >= '\u0041' && ch <= '\u0049') {
					bb[i] = (byte)(ch - '\u0041' + '\u0031');
				} else if (ch == '\u007d') {
					bb[i] = '\u0030';
					negate = true;
				} else if (ch >= '\u004a' && ch <= '\u0052') {
					bb[i] = (byte)(ch - '\u004a' + '\u0031');
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;
			
		// Decoded exactly as DisplayA.
		case DisplayH:
			for (int i=0; i<length; i++) {
				ch = b[i+offset]; // use local, faster then array element
				if (ch == '\u007b') {
					bb[i] = '\u0030';
				} else if (ch >= '\u0041' && ch <= '\u0049') {
					bb[i] = (byte)(ch - '\u0041' + '\u0031');
				} else if (ch == '\u007d') {
					bb[i] = '\u0030';
					negate = true;
				} else if (ch >= '\u004a' && ch <= '\u0052') {
					bb[i] = (byte)(ch - '\u004a' + '\u0031');
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;
			
		case DisplayMVS:
			for (int i=0; i<length; i++) {
				ch = b[i+offset]; // use local, faster then array element
				// Java bytes are signed, so the bounds are cast to byte: 0xf5 is -11, and -11 -
				// (-16) + 0x30 gives 0x35 ('5'). 0xf0 to 0xf9 and 0xc0 to 0xc9 are positive
				// digits; 0xd0 to 0xd9 are negative ones.
				if (ch >= (byte) 0xf0 && ch <= (byte) 0xf9) {
					// Reset to standard ASCII
					bb[i] = (byte)(ch - (byte) 0xf0 + 0x30);
				} else if (ch >= (byte) 0xc0 && ch <= (byte) 0xc9) {
					bb[i] = (byte)(ch - (byte) 0xc0 + 0x30);
				} else if (ch >= (byte) 0xd0 && ch <= (byte) 0xd9) {
					bb[i] = (byte)(ch - (byte) 0xd0 + 0x30);
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;
		} 

		try {
			// ISO-8859-1 maps each byte to the char with the same value, so the digits in bb reach
			// the parser as ASCII text.
			convert(new String(bb,"iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			// if we have any of these odd encodings, just
			// go with the flow.
			convert(new String(bb));
		}
		if (negate) {
			decimal = decimal.negate();
		}
	}

	/**
	 * Decodes the same way as the byte-array version, one byte at a time through Memory.getByte.
	 * Under DisplayMVS it differs: unknown bytes become spaces, and a separate sign byte can be
	 * read.
	 */
	@Override
	public void convert(Memory m, int offset, int length, InternalRep rep) {
		boolean negate = false;
		byte[] bb = new byte[length];
		switch (rep) {
		case DisplayP:
			for (int i = 0; i < length; i++) {
				byte ch = m.getByte(i + offset);
				if (ch >= '\u0070' && ch <= '\u0079') {
					bb[i] = (byte) (ch - '\u0070' + '\u0030');
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;

		case DisplayA:
			for (int i = 0; i < length; i++) {
				byte ch = m.getByte(i + offset);
				if (ch == '\u007b') {
					bb[i] = '\u0030';
				} else if (ch >= '\u0041' && ch <= '\u0049') {
					bb[i] = (byte) (ch - '\u0041' + '\u0031');
				} else if (ch == '\u007d') {
					bb[i] = '\u0030';
					negate = true;
				} else if (ch >= '\u004a' && ch <= '\u0052') {
					bb[i] = (byte) (ch - '\u004a' + '\u0031');
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;

		case DisplayH:
			for (int i = 0; i < length; i++) {
				byte ch = m.getByte(i + offset);
				if (ch == '\u007b') {
					bb[i] = '\u0030';
				} else if (ch >= '\u0041' && ch <= '\u0049') {
					bb[i] = (byte) (ch - '\u0041' + '\u0031');
				} else if (ch == '\u007d') {
					bb[i] = '\u0030';
					negate = true;
				} else if (ch >= '\u004a' && ch <= '\u0052') {
					bb[i] = (byte) (ch - '\u004a' + '\u0031');
					negate = true;
				} else {
					bb[i] = ch;
				}
			}
			break;

		case DisplayMVS:
			int i = 0;
			// separate leading sign byte
			if ( getSignPosition() == 4 ) {
				byte chx = m.getByte(i + offset);
				if (0x60 == chx) {
					negate = true;
				}
				i++;
			}
			
			// separate trailing sign byte
			if ( getSignPosition() == 5 ) {
				byte chx = m.getByte(offset + length - 1);
				if (0x60 == chx) {
					negate = true;
				}
				length--;
			}
			
			for (; i < length; i++) {
				byte ch = m.getByte(i + offset);
				if (ch >= (byte) 0xf0 && ch <= (byte) 0xf9) {
					// Reset to standard ASCII
					bb[i] = (byte) (ch - (byte) 0xf0 + 0x30);
				} else if (ch >= (byte) 0xc0 && ch <= (byte) 0xc9) {
					bb[i] = (byte) (ch - (byte) 0xc0 + 0x30);
				} else if (ch >= (byte) 0xd0 && ch <= (byte) 0xd9) {
					bb[i] = (byte) (ch - (byte) 0xd0 + 0x30);
					negate = true;
				} else {
					// Any byte outside the three digit ranges becomes a space, so the text fails
					// the plain parse and takes the lenient path, which also sets the not-numeric
					// flag.
					bb[i] = ' ';
				}
			}
			break;
		}
		try {
			convert(new String(bb, "iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			// if we have any of these odd encodings,
			// just go with the flow.
			convert(new String(bb));
		}
		if (negate) {
			decimal = decimal.negate();

		}
	}

	/**
	 * Moves the decimal point pow places right, or left when pow is negative: 1.5 with 2 becomes
	 * 150. movePointRight never leaves a negative scale.
	 */
	public void scaleBy(int pow) {
		decimal = decimal.movePointRight(pow);
	}

	/**
	 * Same as scaleBy; setPlace uses this.
	 */
	public void scaleUp(int places) {
		decimal = decimal.movePointRight(places);
	}
	
	/**
	 * val must be a BignumNative or the cast throws ClassCastException; this holds for every
	 * method here that takes a Bignum.
	 */
	public Bignum add(Bignum val) {
		return new BignumNative(decimal.add(((BignumNative)val).decimalValue()));
	}

	public Bignum add(long val) {
		return new BignumNative(decimal.add(new BigDecimal(val)));
	}

	public void adding(Bignum val) {
		decimal = decimal.add(((BignumNative)val).decimalValue());
	}

	public void adding(long ival) {
		decimal = decimal.add(new BigDecimal(ival));
	}

	/**
	 * Replaces this value and returns a second wrapper around the same BigDecimal, so a later
	 * mutation of either object does not affect the other.
	 */
	public final Bignum addingWith(Bignum val) {
		decimal = decimal.add(((BignumNative)val).decimalValue());
		return new BignumNative(decimal);
	}

	public final Bignum addingWith(long ival) {
		decimal = decimal.add(new BigDecimal(ival));
		return new BignumNative(decimal);
	}

	public Bignum subtract(Bignum val) {
		return new BignumNative(decimal.subtract(((BignumNative)val).decimalValue()));
	}

	public void subtracting(Bignum val) {
		decimal = decimal.subtract(((BignumNative)val).decimalValue());
	}
	public final Bignum subtractingWith(Bignum val) {
		decimal = decimal.subtract(((BignumNative)val).decimalValue());
		return new BignumNative(decimal);
	}

	public Bignum multiply(Bignum val) {
		return new BignumNative(decimal.multiply(((BignumNative)val).decimalValue()));
	}

	public Bignum multiply(long val) {
		return new BignumNative(decimal.multiply(new BigDecimal(val)));
	}

	public void multiplying(Bignum val) {
		decimal = decimal.multiply(((BignumNative)val).decimalValue());
	}

	public void multiplying(long ival) {
		decimal = decimal.multiply(new BigDecimal(ival));
	}

	public Bignum multiplyingWith(Bignum val) {
		decimal = decimal.multiply(((BignumNative)val).decimalValue());
		return new BignumNative(decimal);
	}

	public final Bignum multiplyingWith(long ival) {
		decimal = decimal.multiply(new BigDecimal(ival));
		return new BignumNative(decimal);
	}

	/**
	 * The context precision is the digit counts of both operands added together, raised to at
	 * least 31 when RuntimeEnvironment.isIBM and to 18 otherwise, with HALF_UP. So 10 / 3 gets 18
	 * digits: 3.33333333333333333. A zero divisor throws ArithmeticException from
	 * BigDecimal.divide.
	 */
	@Override
	public Bignum divide(Bignum val) {
		int totalPrecision = decimal.precision()+((BignumNative)val).decimalValue().precision();
		if (RuntimeEnvironment.isIBM) {
			if (totalPrecision < 31) {
				totalPrecision = 31;
			}
		} else {
			if (totalPrecision < 18) {
				totalPrecision = 18;
			}
		}
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP); 
		BigDecimal rslt = decimal.divide(((BignumNative)val).decimalValue(), mc);
		// With computeCalc set on IBM, the result scale dmax is the largest of computeScale, this
		// scale, and this scale minus the divisor's scale. Unless computeRounded is set, the
		// quotient is cut toward zero to dmax places, so 10 / 3 with computeScale 2 gives 3.33.
		if (computeCalc.get() && RuntimeEnvironment.isIBM) {
			int dmax1 = computeScale.get() > decimal.scale() ? computeScale.get() : decimal.scale();
			int dmax2 = decimal.scale()-((BignumNative)val).decimalValue().scale();
			int dmax = dmax1 > dmax2 ? dmax1 : dmax2;
			if (!computeRounded.get()) {
				return new BignumNative(rslt.setScale(dmax, RoundingMode.DOWN));
			}
			return new BignumNative(rslt);
		}
		return new BignumNative(rslt);
	}

	/**
	 * Uses the same precision rule as divide. BigDecimal.remainder throws ArithmeticException if
	 * the integer part of the quotient needs more digits than that precision.
	 */
	@Override
	public Bignum remainder(Bignum val) {
		int totalPrecision = this.decimal.precision()+((BignumNative)val).decimalValue().precision();
		if (RuntimeEnvironment.isIBM) {
			if (totalPrecision < 31) {
				totalPrecision = 31;
			}
		} else {
			if (totalPrecision < 18) {
				totalPrecision = 18;
			}
		}
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		return new BignumNative(decimal.remainder(((BignumNative)val).decimalValue(), mc));
	}

	/**
	 * Works on the truncated long values, not the decimals, so 7.9 and 2.5 act as 7 and 2 and give
	 * [3, 1]. Long division truncates toward zero and the remainder takes the dividend's sign, so
	 * -7 by 2 gives [-3, -1]. A divisor whose long value is 0 throws ArithmeticException.
	 */
	@Override
	public Bignum[] integerDivide(Bignum val) {
		Bignum[] result = new Bignum[2];
		result[0] = BignumNative.valueOf(this.longValue() / val.longValue());
		result[1] = BignumNative.valueOf(this.longValue() % val.longValue());
		return result;
	}

	/**
	 * In-place form of divide with the same precision rule, but without the computeCalc scale
	 * step.
	 */
	@Override
	public void dividing(Bignum val) {
		int totalPrecision = decimal.precision()+((BignumNative)val).decimalValue().precision();
		if (RuntimeEnvironment.isIBM) {
			if (totalPrecision < 31) {
				totalPrecision = 31;
			}
		} else {
			if (totalPrecision < 18) {
				totalPrecision = 18;
			}
		}
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		decimal = decimal.divide(((BignumNative)val).decimalValue(), mc);
	}


	public Bignum dividingWith(Bignum val) {
		int totalPrecision = decimal.precision()+((BignumNative)val).decimalValue().precision();
		if (RuntimeEnvironment.isIBM) {
			if (totalPrecision < 31) {
				totalPrecision = 31;
			}
		} else {
			if (totalPrecision < 18) {
				totalPrecision = 18;
			}
		}
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		BigDecimal rslt = decimal.divide(((BignumNative)val).decimalValue(), mc);
		// Same scale rule as divide. On the IBM computeRounded path, this object and the returned
		// copy hold the unscaled quotient.
		if (computeCalc.get() && RuntimeEnvironment.isIBM) {
			int dmax1 = computeScale.get() > decimal.scale() ? computeScale.get() : decimal.scale();
			int dmax2 = decimal.scale()-((BignumNative)val).decimalValue().scale();
			int dmax = dmax1 > dmax2 ? dmax1 : dmax2;
			if (!computeRounded.get()) {
				rslt = rslt.setScale(dmax, RoundingMode.DOWN);
				decimal = rslt;
				return new BignumNative(decimal);
			}
			decimal = rslt;
			return new BignumNative(rslt);
		}
		decimal = rslt;
		return new BignumNative(decimal);
	}

	/**
	 * In-place remainder with the same precision rule, and the same exception, as remainder.
	 */
	@Override
	public final void remaindering(Bignum val) {
		int totalPrecision = decimal.precision()+((BignumNative)val).decimalValue().precision();
		if (RuntimeEnvironment.isIBM) {
			if (totalPrecision < 31) {
				totalPrecision = 31;
			}
		} else {
			if (totalPrecision < 18) {
				totalPrecision = 18;
			}
		}
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		decimal = decimal.remainder(((BignumNative)val).decimalValue(), mc);
	}

	/**
	 * Numeric comparison that ignores scale, so 2.0 and 2.00 compare equal.
	 */
	@Override
	public final int compareTo(Bignum val) {
		return decimal.compareTo(((BignumNative)val).decimalValue());
	}

	public Bignum movePointLeft(int n) {
		return new BignumNative(decimal.movePointLeft(n));
	}

	
	public void movingPointLeft(int n) {
		decimal = decimal.movePointLeft(n);
	}

	public Bignum movePointRight(int n) {
		return new BignumNative(decimal.movePointRight(n));
	}

	@Override
	public final void movingPointRight(int n) {
		decimal = decimal.movePointRight(n);
	}

	/**
	 * A positive place moves the point left by n and any other place moves it right; place only
	 * picks the direction, and n is the distance.
	 */
	@Override
	public final void movingPoint(int n, int place) {
		if (place > 0) {
			movingPointLeft(n);
		} else {
			movingPointRight(n);
		}
	}

	public Bignum abs() {
		return new BignumNative(decimal.abs());
	}

	public Bignum negate() {
		return new BignumNative(decimal.negate());
	}

	public void negating() {
		decimal = decimal.negate();
	}
	
	public Bignum negatingWith() {
		decimal = decimal.negate();
		return new BignumNative(decimal);
	}

	public int signum() {
		return decimal.signum();
	}

	public void makeUnsigned() {
		if (decimal.signum() < 0)
			decimal = decimal.negate();
	}

	/**
	 * Returns true only when the value was negative and has just been flipped.
	 */
	public boolean makeUnsignedCheck() {
		if (decimal.signum() < 0) {
			decimal = decimal.negate();
			return true;
		}
		return false;
	}

	public final boolean isNegative() {
		return decimal.signum() < 0;
	}

	public final boolean isPositive() {
		return decimal.signum() > 0;
	}

	public final boolean isZero() {
		return decimal.signum() == 0;
	}

	/**
	 * Equality goes through compareTo, so 1.0 equals 1.00 even though their scales differ.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Bignum)) {
			return false;
		}
		BignumNative bignumParam = (BignumNative) obj;
		return (decimal.compareTo(bignumParam.decimal)) == 0;
	}

	/**
	 * On a tie val is returned, not this.
	 */
	public final Bignum min(Bignum val) {
		return (decimal.compareTo(((BignumNative)val).decimalValue()) < 0 ? this : val);
	}

	public final Bignum max(Bignum val) {
		return (decimal.compareTo(((BignumNative)val).decimalValue()) > 0 ? this : val);
	}

	public final int hashCode() {
		return decimal.hashCode();
	}

	public String toDebugString() {
		return "(decimal=" + decimal.toString() + ")";
	}

	/**
	 * toPlainString never uses exponent notation, so 12E+3 prints as 12000.
	 */
	public String toString() {
		return decimal.toPlainString();
	}

	public String getCachedString() {
		return toString();
	}

	public final String toNumericString() {
		return decimal.toPlainString();
	}

	public final String toEngineeringString() {
		return decimal.toEngineeringString();
	}

	public byte byteValue() {
		return decimal.byteValue();
	}

	public short shortValue() {
		return decimal.shortValue();
	}

	public int intValue() {
		return decimal.intValue();
	}

	public long longValue() {
		return decimal.longValue();
	}

	public long getLongValue() {
		return longValue();
	}

	public BigDecimal decimalValue() {
		return decimal;
	}

	public BigInteger bigIntegerValue() {
		return decimal.toBigInteger();
	}

	public void fromBigIntegerValue(BigInteger value) {
		decimal = new BigDecimal(value);
	}

	/**
	 * Returns the unscaled digits and ignores the decimal point, so 123.45 gives 12345;
	 * BigInteger.longValue keeps only the low 64 bits.
	 */
	public long getLong() {
		return decimal.unscaledValue().longValue();
	}

	/**
	 * True for at most 18 significant digits, and every 18-digit unscaled value fits in a long.
	 */
	public boolean fitsInLong() {
		return decimal.precision() < 19;
	}

	/**
	 * When the scale already matches, the unscaled value is returned as is. Otherwise the value is
	 * multiplied by ten to the power (scale minus varPlaceAndScale) and cut toward zero to a whole
	 * number before the unscaled value is read.
	 */
	public long getLong(int varPlaceAndScale) {
		BigDecimal tmp;
		if (varPlaceAndScale == decimal.scale()) {
			tmp = decimal;
		} else {
			tmp = decimal.scaleByPowerOfTen(decimal.scale()-varPlaceAndScale).setScale(0, RoundingMode.DOWN);		
		}
		return tmp.unscaledValue().longValue();
	}

	/**
	 * Same as getLong(int), using varPlace plus varScale as the target.
	 */
	public long getLong(int varPlace, int varScale) {
		int varPlaceAndScale = varPlace + varScale;
		BigDecimal tmp;
		if (varPlaceAndScale == decimal.scale()) {
			tmp = decimal;
		} else {
			tmp = decimal.scaleByPowerOfTen(decimal.scale()-varPlaceAndScale).setScale(0, RoundingMode.DOWN);		
		}
		return tmp.unscaledValue().longValue();
	}

	public void setLong(long param) {
		make(param);
	}

	public float floatValue() {
		return decimal.floatValue();
	}

	public double doubleValue() {
		return decimal.doubleValue();
	}

	public float toFloat() {
		return decimal.floatValue();
	}

	public double toDouble() {
		return decimal.doubleValue();
	}

	/**
	 * Multiplies by ten to desiredPlace and drops any fraction toward zero, so 12.345 at place 2
	 * gives 1234.
	 */
	public final long toLongAtPlace(int desiredPlace) {
		return decimal.scaleByPowerOfTen(desiredPlace).longValue();
	}


	/**
	 * Non-negative exponents are exact. Negative ones need a context, here DECIMAL64 (16 digits,
	 * HALF_EVEN), so 2 to the -2 gives 0.25.
	 */
	public Bignum pow(int n) {
		if (n >= 0) {
			return new BignumNative(decimal.pow(n));
		}
		return new BignumNative(decimal.pow(n, MathContext.DECIMAL64));
	}

	/**
	 * An exponent that is an exact non-negative int is applied exactly. A fractional, negative or
	 * out-of-int-range exponent falls to Math.pow on doubles, so 4 to the 0.5 gives 2.0.
	 */
	public Bignum pow(Bignum n) {
		try {
			int intExp = ((BignumNative)n).decimal.intValueExact();
			if (intExp >= 0) {
				return new BignumNative(decimal.pow(intExp));
			}
		} catch (ArithmeticException u) {
			// do nothing - is handled below
		}
		return new BignumNative(BigDecimal.valueOf(Math.pow(decimal.doubleValue(), ((BignumNative)n).doubleValue())));
	}
	
	public void powing(Bignum n) {
		try {
			int intExp = ((BignumNative)n).decimal.intValueExact();
			if (intExp >= 0) {
				decimal = decimal.pow(intExp);
				return;
			}
		} catch (ArithmeticException u) {
		}
		// The double result is rounded to as many digits as the current value has, so 3 to the -1
		// keeps one digit: 0.3.
		MathContext mc = new MathContext(decimal.precision(), RoundingMode.HALF_UP); 
		decimal = new BigDecimal(Math.pow(decimal.doubleValue(), ((BignumNative)n).doubleValue()), mc);
	}

	
	public final Bignum pow(double d) {
		return new BignumNative(Math.pow(decimal.doubleValue(),d));
	}

	/**
	 * Unlike the other -With methods this returns this object itself. Its double fallback keeps
	 * the exact binary expansion of Math.pow's result with no rounding.
	 */
	public final Bignum powingWith(Bignum n) {
		try {
			int intExp = ((BignumNative)n).decimal.intValueExact();
			if (intExp >= 0) {
				decimal = decimal.pow(intExp);
				return this;
			}
		} catch (ArithmeticException u) {
			// do nothing - is handled below
		}
		decimal = new BigDecimal(Math.pow(decimal.doubleValue(), ((BignumNative)n).doubleValue()));
		return this;
	}
	
	/**
	 * Shares value's BigDecimal, which is immutable, so a later change to either wrapper replaces
	 * only that wrapper's own reference.
	 */
	public BignumNative(Bignum value) {
		decimal = ((BignumNative)value).decimalValue();
		setiAmNotNumeric(false);
	}

	public void make(Bignum value) {
		decimal = ((BignumNative)value).decimalValue();
		setiAmNotNumeric(false);
	}

	@Override
	public int getScale() {
		return decimal.scale();
	}

	@Override
	public int getSigDigits() {
		return decimal.precision();
	}

	/**
	 * A nonpositive totalDigits reports an error and leaves the value alone. Otherwise the value
	 * is rounded HALF_UP to decimalPlaces; if that needs more than totalDigits digits, it returns
	 * true and keeps the old value. 12345.6 with (5, 1) fails, while 123.456 with (5, 2) becomes
	 * 123.46.
	 */
	@Override
	public boolean roundPreserve(int totalDigits, int decimalPlaces) {
		if (totalDigits <= 0) {
			return true;
		}
		MathContext mc = new MathContext(totalDigits, RoundingMode.HALF_UP);
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.HALF_UP);
		boolean sizeError = tmp.precision() > totalDigits;
		if (!sizeError) {
			if (tmp.scale() >= decimal.scale()) {
				decimal = tmp.round(mc);
			} else {
				decimal = tmp;
			}
		}
		return sizeError;
	}

	@Override
	public boolean truncatePreserve(int totalDigits, int decimalPlaces) {
		if (totalDigits <= 0) {
			return true;
		}
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.DOWN);
		boolean sizeError = tmp.precision() > totalDigits;
		if (!sizeError) {
			MathContext mc = new MathContext(totalDigits, RoundingMode.DOWN);
			decimal = tmp.round(mc);
		}
		return sizeError;
	}

	/**
	 * Same steps and result as truncatePreserve.
	 */
	@Override
	public boolean truncatePreserveOnFalse(int totalDigits, int decimalPlaces) {
		if (totalDigits <= 0) {
			return true;
		}
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.DOWN);
		boolean sizeError = tmp.precision() > totalDigits;
		if (!sizeError) {
			MathContext mc = new MathContext(totalDigits, RoundingMode.DOWN);
			decimal = tmp.round(mc);
		}
		return sizeError;
	}

	/**
	 * Unlike roundPreserve, a nonpositive totalDigits sets the value to zero. On a size error the
	 * value still changes, keeping only the low-order integer digits that fit.
	 */
	@Override
	public boolean round(int totalDigits, int decimalPlaces) {
		if (totalDigits <= 0) {
			decimal = BigDecimal.ZERO;
			return true;
		}
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.HALF_UP);
		boolean sizeError = tmp.precision() > totalDigits;
		MathContext mc = new MathContext(totalDigits, RoundingMode.HALF_UP);
		if (!sizeError) {
			if (tmp.scale() >= decimal.scale()) {
				tmp = tmp.round(mc);
			}
		}
		if (sizeError) {
			// Now, if that has not happened, see if we really lost significant numbers or just
			// scale was greater.
			String str;
			boolean negate;
			// The sign is taken off before the digits are cut and put back afterwards, so the cut
			// works on the magnitude.
			if (tmp.signum() < 0) {
				str = tmp.negate().toPlainString();
				negate = true;
			} else {
				str = tmp.toPlainString();
				negate = false;
			}
			int dp = str.indexOf('.');
			if (dp == -1) {
				dp = str.length();
			} 
			// intlen is the number of integer digits allowed, and the plain text is cut to its
			// last intlen digits before the point. So 12345.678 with (5, 2) rounds to 12345.68,
			// keeps "345.68", stores 345.68 and returns true.
			int intlen = totalDigits-decimalPlaces;
			if (intlen < dp) {
				str = str.substring(dp-intlen);
				tmp = new BigDecimal(str, mc).setScale(decimalPlaces, RoundingMode.DOWN);
				if (negate) {
					tmp = tmp.negate();
				}
			}
		}
		decimal = tmp;
		return sizeError;
	}

	@Override
	public boolean truncate(int totalDigits, int decimalPlaces) {
		if (totalDigits <= 0) {
			decimal = BigDecimal.ZERO;
			return true;
		}
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.DOWN);
		boolean sizeError = tmp.precision() > totalDigits;
		if (sizeError) {
			// Now, if that has not happened, see if we really lost significant numbers or just
			// scale was greater.
			String str;
			boolean negate;
			if (tmp.signum() < 0) {
				str = tmp.negate().toPlainString();
				negate = true;
			} else {
				str = tmp.toPlainString();
				negate = false;
			}
			int dp = str.indexOf('.');
			if (dp == -1) {
				dp = str.length();
			} 
			int intlen = totalDigits-decimalPlaces;
			if (intlen < dp) {
				str = str.substring(dp-intlen);
				MathContext mc = new MathContext(totalDigits, RoundingMode.DOWN);
				tmp = new BigDecimal(str, mc).setScale(decimalPlaces, RoundingMode.DOWN);
				if (negate) {
					tmp = tmp.negate();
				}
			}
		}
		decimal = tmp;
		return sizeError;
	}

	/**
	 * Works on the unscaled digits, so 2.00 is treated as 200. Signed, the low itemSize bytes are
	 * sign-extended: 200 (0xC8) with size 1 becomes -56, which at scale 2 is -0.56. Unsigned, the
	 * magnitude is masked: -300 with size 1 gives 300 & 0xff = 44. Sizes outside 1 to 7 skip the
	 * masking.
	 */
	@Override
	public void truncateBinary(int itemSize, boolean signed) {
		long longVal = decimal.unscaledValue().longValue();
		if (signed) {
			// do sign extension
			switch (itemSize) {
			case 1:
				if ((longVal & 0x80) == 0x80) {
					longVal = longVal | 0xffffffffffffff80L;
				} else {
					longVal = (longVal & 0x7fL);
				}
				break;
			case 2:
				if ((longVal & 0x8000) == 0x8000) {
					longVal = longVal | 0xffffffffffff8000L;
				} else {
					longVal = (longVal & 0x7fffL);
				}
				break;
			case 3:
				if ((longVal & 0x800000) == 0x800000) {
					longVal = longVal | 0xffffffffff800000L;
				} else {
					longVal = (longVal & 0x7fffffL);
				}
				break;
			case 4:
				if ((longVal & 0x80000000L) == 0x80000000L) {
					longVal = longVal | 0xffffffff80000000L;
				} else {
					longVal = (longVal & 0x7fffffffL);
				}
				break;
			case 5:
				if ((longVal & 0x8000000000L) == 0x8000000000L) {
					longVal = longVal | 0xffffff8000000000L;
				} else {
					longVal = (longVal & 0x7fffffffffL);
				}
				break;
			case 6:
				if ((longVal & 0x800000000000L) == 0x800000000000L) {
					longVal = longVal | 0xffff800000000000L;
				} else {
					longVal = (longVal & 0x7fffffffffffL);
				}
				break;
			case 7:
				if ((longVal & 0x80000000000000L) == 0x80000000000000L) {
					longVal = longVal | 0xff80000000000000L;
				} else {
					longVal = (longVal & 0x7fffffffffffffL);
				}
				break;
			}
		} else {
			// only get the magnitude
			longVal = Math.abs(longVal);
			switch (itemSize) {
			case 1:
				longVal = (longVal & 0xffL);
				break;
			case 2:
				longVal = (longVal & 0xffffL);
				break;
			case 3:
				longVal = (longVal & 0xffffffL);
				break;
			case 4:
				longVal = (longVal & 0xffffffffL);
				break;
			case 5:
				longVal = (longVal & 0xffffffffffL);
				break;
			case 6:
				longVal = (longVal & 0xffffffffffffL);
				break;
			case 7:
				longVal = (longVal & 0xffffffffffffffL);
				break;
			}
		}
		int scale = decimal.scale();
		// The original scale is applied again, so the result keeps the same number of implied
		// decimal places.
		decimal = new BigDecimal(longVal).scaleByPowerOfTen(-scale);
	}

	/**
	 * Rounds to a whole number toward negative infinity, so -2.5 gives -3; ceil below gives -2.
	 */
	@Override
	public void floor() {
		decimal = decimal.setScale(0, RoundingMode.FLOOR);
	}

	@Override
	public void ceil() {
		decimal = decimal.setScale(0, RoundingMode.CEILING);
	}

	@Override
	public void setSigDigits(int sig) {
		// do nothing
	}

	@Override
	public int getPlace() {
		return decimal.scale();
	}

	/**
	 * Moves the point p places right through scaleUp, so 1.23 with p = 2 becomes 123.
	 */
	@Override
	public void setPlace(int p) {
		scaleUp(p);	
	}

	/**
	 * Returns this object, not a copy.
	 */
	@Override
	public Bignum trimToSize() {
		return this;
	}

	/**
	 * Yields -1, 0 or 1 from BigDecimal.signum.
	 */
	@Override
	public int compareZero() {
		return signum();
	}

}
