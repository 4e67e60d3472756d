package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Index implements a COBOL indexed by item.
 * <pre>
 * <code>
 * 		04 addr-index1        USAGE INDEX.
 * </code>
 * </pre>
 */
public class Index implements IDatatype, Serializable {
	static final long serialVersionUID = 1L;
	private static final int MIN_VAL = 1;
	private static final int MAX_VAL = -1;

	/**
	 * A 1-based position that starts at 1. No setter enforces min or max; only check() and the
	 * set...Check methods wrap it.
	 */
	private int index = 1;
	private int min;
	private int max;
	private boolean sizeErrorCondition;

	/**
	 * Construct Index
	 *
	 * @param setMin
	 * @param setMax
	 */
	public Index(int setMax, int setMin) {
		// The maximum comes first in the argument list. The two bounds are swapped if needed so
		// that min <= max, which means this constructor never produces the unbounded state.
		if (setMax < setMin) {
			max = setMin;
			min = setMax;
		} else {
			min = setMin;
			max = setMax;
		}
	}

	/**
	 * Construct Index
	 *
	 * @param setMax
	 */
	public Index(int setMax) {
		max = setMax;
		min = MIN_VAL;
	}

	/**
	 * Construct Index
	 *
	 */
	public Index() {
		// MAX_VAL (-1) is below MIN_VAL (1), so max < min here and check() and the set...Check
		// methods skip bounds handling.
		max = MAX_VAL;
		min = MIN_VAL;
	}

	/**
	 * Copies the bounds as well as the value, unlike setTo(Index) and move(Index), which copy only
	 * the value.
	 */
	public void copy(Index r) {
		index = r.index;
		min = r.min;
		max = r.max;
	}

	/**
	 * Returns a new Numeric holding only the value; the bounds are not carried over.
	 */
	public Numeric copy() {
		return new Numeric(index);
	}

	/**
	 * @return Bignum holding value
	 *
	 */
	public Bignum toBignum() {
		return BignumUtils.newBignum(index);
	}

	/**
	 * @return Bignum holding value
	 *
	 */
	public Bignum toModifyBignum() {
		return BignumUtils.newBignum(index);
	}

	/**
	 * @return int of value of index
	 *
	 */
	public int toInt() {
		return index;
	}

	/**
	 * Compare index vs max and min values If <, set to max, set cond true If >,
	 * set to min, set cond true
	 *
	 * @return true if index contains an invalid value
	 *
	 */
	public boolean check() {
		// A max below min marks the index as unbounded, so no wrap is applied and the value is
		// reported as valid. The no-argument constructor sets up exactly this case.
		if (max < min) {
			return false;
		}
		// Out-of-range values wrap to the opposite bound instead of being clamped. With min 1 and
		// max 10, an index of 0 becomes 10 and an index of 11 becomes 1.
		if (index < min) {
			index = max;
			return true;
		}
		if (index > max) {
			index = min;
			return true;
		}
		return false;
	}

	/**
	 * @return min
	 *
	 */
	public int getMin() {
		return min;
	}

	/**
	 * @return max
	 *
	 */
	public int getMax() {
		return max;
	}

	/**
	 * @return number of decimal places
	 *
	 */
	public int getPlace() {
		return 0;
	}

	/**
	 * Unconditional set index to input value
	 *
	 * @return index
	 *
	 */
	public Index setTo(Numeric x) {
		index = x.toInt();
		return this;
	}

	public Index setTo(int x) {
		index = x;
		return this;
	}

	public Index setTo(Index x) {
		index = x.index;
		return this;
	}

	public Index setUp(Numeric x) {
		index += x.toInt();
		return this;
	}

	public Index move(int x) {
		index = x;
		return this;
	}

	public void set(int x) {
		index = x;
	}

	/**
	 * Move input value into index
	 *
	 * @return updated index
	 *
	 */
	public Index move(Bignum x) {
		index = x.intValue();
		return this;
	}

	public Index move(Index x) {
		index = x.index;
		return this;
	}

	public Index move(Numeric x) {
		index = x.toInt();
		return this;
	}

	public Index move(Variable x) {
		index = x.toInt();
		return this;
	}

	public Index move(String stringValue) {
		int x = 0;
		// A null or unparsable string falls back to 0, because trim on null throws inside the try.
		// For example, " 12 " gives 12, while "1.5" or "abc" give 0.
		try {
			x = Integer.parseInt(stringValue.trim());
		} catch (Exception e) {
		}
		index = x;
		return this;
	}

	public Index moveSE(int x) {
		index = x;
		return this;
	}

	public Index moveSE(Index x) {
		index = x.index;
		return this;
	}

	public Index moveSE(Numeric x) {
		index = x.toInt();
		return this;
	}

	public Index moveSE(Bignum x) {
		index = x.intValue();
		return this;
	}

	public Index moveSER(int x) {
		index = x;
		return this;
	}

	public Index moveSER(Index x) {
		index = x.index;
		return this;
	}

	public Index moveSER(Numeric x) {
		index = x.toInt();
		return this;
	}

	public Index moveSER(Bignum x) {
		index = x.intValue();
		return this;
	}

	public Index moveR(Bignum x) {
		index = x.intValue();
		return this;
	}

	/**
	 * Move the result of adding value to index.
	 *
	 * @return updated index
	 *
	 */
	public Index setUp(int x) {
		index += x;
		return this;
	}

	/**
	 * Move the result of subtracting value from index
	 *
	 * @return updated index
	 *
	 */
	public Index setDown(Numeric x) {
		index -= x.toInt();
		return this;
	}

	public Index setDown(int x) {
		index -= x;
		return this;
	}

	/**
	 * index + 1
	 *
	 * Increment index by one
	 *
	 * @return updated index
	 *
	 */
	public Index next() {
		index++;
		return this;
	}

	/**
	 * Decrement index by one
	 *
	 * @return updated index
	 *
	 */
	public Index prev() {
		index--;
		return this;
	}

	/**
	 * Return index value as a String
	 *
	 */
	public String toString() {
		return String.valueOf(index);
	}

	public String toDisplayString() {
		return String.valueOf(index);
	}

	public String toNationalString() {
		return String.valueOf(index);
	}

	/**
	 * Return N
	 *
	 * switch (value.compare(...)) { case -1: N < value break; case 0: N == value
	 * break; case 1: N > value break; }
	 *
	 * @return comparison result, -1:lessthan 0:equal 1:greaterthan
	 *
	 *
	 */
	public int compare(int n) {
		// Always returns exactly -1, 0 or 1, never the raw difference, which also avoids int
		// overflow.
		if (index < n) {
			return -1;
		}
		if (index > n) {
			return 1;
		}
		return 0;
	}

	public int compare(Numeric nv) {
		int n = nv.toInt();
		if (index < n) {
			return -1;
		}
		if (index > n) {
			return 1;
		}
		return 0;
	}

	public int compare(Variable nv) {
		int n = nv.toInt();
		if (index < n) {
			return -1;
		}
		if (index > n) {
			return 1;
		}
		return 0;
	}

	public int compare(Index n) {
		return compare(n.toInt());
	}

	/**
	 * Return A == B
	 *
	 * @param nv
	 *
	 */
	public boolean equal(Variable nv) {
		return compare(nv) == 0;
	}

	public boolean equal(Numeric nv) {
		return compare(nv) == 0;
	}

	public boolean equal(int nv) {
		return compare(nv) == 0;
	}

	public boolean equal(Index nv) {
		return compare(nv) == 0;
	}

	/**
	 * Return A > B
	 *
	 * @param nv
	 *
	 */
	public boolean greater(Variable nv) {
		return compare(nv) > 0;
	}

	public boolean greater(Index nv) {
		return compare(nv) > 0;
	}

	public boolean greater(Numeric nv) {
		return compare(nv) > 0;
	}

	public boolean greater(int nv) {
		return compare(nv) > 0;
	}

	/**
	 * Return A < B
	 *
	 * @param nv
	 *
	 */
	public boolean less(Variable nv) {
		return compare(nv) < 0;
	}

	public boolean less(Index nv) {
		return compare(nv) < 0;
	}

	public boolean less(Numeric nv) {
		return compare(nv) < 0;
	}

	public boolean less(int nv) {
		return compare(nv) < 0;
	}

	/**
	 * Return A >= B
	 *
	 * @param nv - Index or something assignment compatible with an Index.
	 *
	 */
	public boolean greaterOrEqual(Variable nv) {
		return compare(nv) >= 0;
	}

	public boolean greaterOrEqual(Index nv) {
		return compare(nv) >= 0;
	}

	public boolean greaterOrEqual(Numeric nv) {
		return compare(nv) >= 0;
	}

	public boolean greaterOrEqual(int nv) {
		return compare(nv) >= 0;
	}

	/**
	 * Return A <= B
	 *
	 * @param nv - Index or something assignment compatible with an Index.
	 *
	 */
	public boolean lessOrEqual(Variable nv) {
		return compare(nv) <= 0;
	}

	public boolean lessOrEqual(Index nv) {
		return compare(nv) <= 0;
	}

	public boolean lessOrEqual(Numeric nv) {
		return compare(nv) <= 0;
	}

	public boolean lessOrEqual(int nv) {
		return compare(nv) <= 0;
	}

	public Index add(int x) {
		index += x;
		return this;
	}

	public Index add(Numeric x) {
		index += x.toInt();
		return this;
	}

	public Index add(Variable x) {
		index += x.toInt();
		return this;
	}

	/**
	 * These two-operand forms replace the index with the sum; they do not add to the current
	 * value. For example, 2 and 3 give 5 whatever the index held before.
	 */
	public Index add(DisplayP x, Bignum y) {
		index = x.toInt() + y.intValue();
		return this;
	}

	public Index add(Bignum x, DisplayA y) {
		index = y.toInt() + x.intValue();
		return this;
	}

	public Index add(DisplayA x, Bignum y) {
		index = x.toInt() + y.intValue();
		return this;
	}

	public Index add(Bignum x, DisplayP y) {
		index = x.intValue() + y.toInt();
		return this;
	}

	public Index add(Bignum x, DisplayMVS y) {
		index = x.intValue() + y.toInt();
		return this;
	}

	public Index add(Bignum x, Bignum y) {
		index = x.intValue() + y.intValue();
		return this;
	}

	public Index sub(int x) {
		index -= x;
		return this;
	}

	public Index sub(Numeric x) {
		index -= x.toInt();
		return this;
	}

	public Index sub(Variable x) {
		index -= x.toInt();
		return this;
	}

	public void validate() {

	}

	public void setToValue(Numeric x) {
		index = x.toInt();
	}

	public void setToValue(int x) {
		index = x;
	}

	public void setToValue(Index x) {
		index = x.index;
	}

	public void setUpValue(Numeric x) {
		index += x.toInt();
	}

	public void setUpValue(int x) {
		index += x;
	}

	public void setDownValue(Numeric x) {
		index -= x.toInt();
	}

	public void setDownValue(int x) {
		index -= x;
	}

	public void setUpCheck(Numeric x) {
		index += x.toInt();
		// If bounds checking not required, then just return
		if (!Variable.boundsCheck)
			return;

		// The same unbounded test as check(). An index built with the default constructor is never
		// wrapped.
		if (max < min) {
			return;
		}

		if (index < min) {
			index = max;
			sizeErrorCondition = true;
			return;
		}
		if (index > max) {
			index = min;
			sizeErrorCondition = true;
			return;
		}
	}

	public void setUpCheck(int x) {
		index += x;
		// If bounds checking not required, then just return
		if (!Variable.boundsCheck)
			return;

		if (max < min) {
			return;
		}

		if (index < min) {
			index = max;
			sizeErrorCondition = true;
			return;
		}
		if (index > max) {
			index = min;
			sizeErrorCondition = true;
			return;
		}
	}

	public void setDownCheck(Numeric x) {
		index -= x.toInt();
		// If bounds checking not required, then just return
		if (!Variable.boundsCheck)
			return;

		if (max < min) {
			return;
		}

		if (index < min) {
			index = max;
			sizeErrorCondition = true;
			return;
		}
		if (index > max) {
			index = min;
			sizeErrorCondition = true;
			return;
		}
	}

	public void setDownCheck(int x) {
		index -= x;
		// If bounds checking not required, then just return
		if (!Variable.boundsCheck)
			return;

		if (max < min) {
			return;
		}

		if (index < min) {
			index = max;
			sizeErrorCondition = true;
			return;
		}
		if (index > max) {
			index = min;
			sizeErrorCondition = true;
			return;
		}
	}

	/**
	 * Did the last alteration to this index cause a size error.
	 *
	 * @return True if bound error occurred.
	 */
	public final boolean isSizeError() {
		// Reading the flag clears it, so a second call returns false unless the flag has been set
		// again.
		if (sizeErrorCondition) {
			sizeErrorCondition = false;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getType() {
		return 48;
	}

	@Override
	public int getLength() {
		// The length is that of the decimal text, so it changes with the value: 7 gives 1 and -12
		// gives 3.
		return toString().length();
	}

	@Override
	public int getSize() {
		return toString().length();
	}

	@Override
	public int getDecimalPositions() {
		return 0;
	}

	@Override
	public byte[] toByteArray() {
		String s = toString();
		int length = s.length();
		byte result[] = new byte[length];
		// Each character of the decimal text is narrowed to one byte. Digits and '-' are
		// single-byte characters, so no information is lost.
		for (int i = 0; i < length; i++)
			result[i] = (byte) s.charAt(i);
		return result;
	}

	@Override
	public void toByteArray(byte[] bytes, int offset, int length) {
		String s = toString();
		// The caller's length must not exceed the length of the decimal text, or charAt throws. A
		// shorter length truncates the text, for example 123 with length 2 writes "12".
		for (int i = 0; i < length; i++)
			bytes[offset++] = (byte) s.charAt(i);
	}

	private static String StringOf(byte[] source) {
		int length = source.length;
		char dest[] = new char[length];
		// Masking with 0xFF keeps negative bytes in the range 0 to 255 instead of sign-extending
		// them into large char values.
		for (int i = 0; i < length; i++)
			dest[i] = (char) (source[i] & 0xFF);
		return new String(dest);
	}

	private static String StringOf(byte[] source, int offset, int length) {
		char dest[] = new char[length];
		for (int i = 0; i < length; i++)
			dest[i] = (char) (source[offset++] & 0xFF);
		return new String(dest);
	}

	@Override
	public void fromByteArray(byte[] bytes) {
		move(StringOf(bytes));
	}

	@Override
	public void fromByteArray(byte[] bytes, int offset, int length) {
		move(StringOf(bytes, offset, length));
	}

	@Override
	public String toText() {
		return toString();
	}

	@Override
	public void fromText(String value) {
		move(value);
	}

	@Override
	public boolean toBoolean() {
		// Any nonzero value counts as true, negative values included.
		return toInt() != 0;
	}

	@Override
	public byte toByte() {
		// Narrowing keeps only the low-order bits, so 300 becomes the byte 44.
		return (byte) toInt();
	}

	@Override
	public char toChar() {
		return (char) toInt();
	}

	@Override
	public short toShort() {
		return (short) toInt();
	}

	@Override
	public long toLong() {
		return toInt();
	}

	@Override
	public float toFloat() {
		return toInt();
	}

	@Override
	public double toDouble() {
		return toInt();
	}

	@Override
	public BigDecimal toBigDecimal() {
		return new BigDecimal(BigInteger.valueOf(toInt()));
	}

	@Override
	public IDatatype toDatatype() {
		return this;
	}

	@Override
	public void fromBoolean(boolean value) {
		// True is stored as 1 and false as 0, matching toBoolean.
		if (value)
			move(1);
		else
			move(0);
	}

	@Override
	public void fromByte(byte value) {
		move(value);
	}

	@Override
	public void fromChar(char value) {
		move(value);
	}

	@Override
	public void fromShort(short value) {
		move(value);
	}

	@Override
	public void fromInt(int value) {
		move(value);
	}

	@Override
	public void fromLong(long value) {
		// The cast keeps the low 32 bits of the long. For example, 4294967297 becomes 1.
		move((int) value);
	}

	@Override
	public void fromFloat(float value) {
		move((int) value);
	}

	@Override
	public void fromDouble(double value) {
		// The cast truncates toward zero and saturates at the int limits. NaN becomes 0.
		move((int) value);
	}

	@Override
	public void fromBigDecimal(BigDecimal value) {
		// The fraction is dropped, as for float and double.
		move(value.intValue());
	}

	@Override
	public void fromDatatype(IDatatype value) {
		// A Variable is taken by its int value. Any other datatype goes through toString and
		// move(String), so unparsable text gives 0.
		if (value instanceof Variable)
			move(((Variable) value).toInt());
		else
			move(value.toString());
	}

	@Override
	public Object[] getElements() {
		return null;
	}

    public void setDataPointer(Object value) {
        // Numbers are converted by intValue, which drops any fraction. Every other object is
        // passed through its string form.
        if (value instanceof java.lang.Number)
            move(((java.lang.Number) value).intValue());
        else
            move(ConvertData.parseInt(String.valueOf(value)));
    }

    @Override
    public void fromDataPointer(byte[] bytes) {

    }
}
