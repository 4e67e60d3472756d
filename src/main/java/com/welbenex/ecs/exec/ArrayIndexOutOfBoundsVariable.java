/*
 * Stands in for a table element whose index was out of range, so a bad subscript yields a harmless
 * value instead of a bad memory access. Each move overload and getAddress go through invalid(),
 * which acts on one static mode shared by all instances: QUIET does nothing, DEFAULT raises the
 * table-index runtime error, and VERBOSE logs the caller's location first and then raises the same
 * error. Every from* setter and both byte-array writers discard their input, so the stored value
 * never changes. Callers use the single shared instance created at the end of the class.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;

/**
 * A replaceable variable returned in place of a table element when an
 * index is out-of-bounds.
 */
public class ArrayIndexOutOfBoundsVariable extends Numeric {

	static final long serialVersionUID = 1L;

	private enum Mode {
		DEFAULT,
		VERBOSE,
		QUIET
	};

	private static Mode GARBAGE = Mode.DEFAULT;

	public ArrayIndexOutOfBoundsVariable() {
		super(9);
		this.itemSize = 1;
		// Two-byte backing memory whose second byte holds the byte value of this.value;
		// pointerAddress 1 selects that byte, matching itemSize 1.
		this.pointerMemory = new Memory(new byte[] { (byte) 0, this.value.byteValue() });
		pointerAddress = 1;
	}

	public static boolean isVerbose() {
		return GARBAGE == Mode.VERBOSE;
	}

	/**
	 * Enum.valueOf is exact and case-sensitive, so only "DEFAULT", "VERBOSE" or "QUIET" are
	 * accepted; any other name throws IllegalArgumentException, null throws NullPointerException,
	 * and the previous mode stays in force.
	 */
	public static void setMode(String modeVal) {
		GARBAGE = Mode.valueOf(modeVal);
	}
	
	private void invalid() {
		
		switch (GARBAGE) {
			case QUIET:
				break;
			case VERBOSE:
				if (LogSetup.IS_LOGGING_INFO) {
					// Frame 0 is invalid(), frame 1 the overriding move or getAddress, so frame 2
					// is the code that tried to write to the out-of-range element.
					StackTraceElement stack = new Throwable().getStackTrace()[2];
					LogSetup.LOGGER.info("Warning! Attempt to modify value returned by ArrayIndexOutofBounds "
											+ "at line [" + stack.getLineNumber()
											+ "] in method [" + stack.getMethodName()
											+ "]. \nSource file:" + stack.getFileName() 
											+"\n\n");
				}
				//fall through
			case DEFAULT:
			// VERBOSE reaches this point after logging, so it raises the same runtime error as
			// DEFAULT.
			default:
				CobolException.runtimeError("*** TABLE INDEX BOUND EXCEPTION ***", null);
				break;
		}
	}
		
	@Override
	public Variable move(char[] x) {
		invalid();
		return this;
	}
	
	@Override
	public Variable move(char[] x, int length) {
		invalid();
		return this;
	}

	@Override
	public Variable move(char[] x, int offset, int length) {
		invalid();
		return this;
	}

	@Override
	public Variable move(byte[] x) {
		invalid();
		return this;
	}

	@Override
	public Variable move(byte[] x, int length) {
		invalid();
		return this;
	}

	@Override
	public Variable move(byte[] x, int offset, int length) {
		invalid();
		return this;
	}

	@Override
	public Variable move(String x) {
		invalid();
		return this;
	}

	@Override
	public Variable move(Variable x) {
		invalid();
		return this;
	}

	@Override
	public Variable move(Numeric x) {
		invalid();
		return this;
	}
	
	@Override
	public int getAddress() {
		invalid();
		// In QUIET mode invalid() returns normally, so the caller still gets the inherited
		// address.
		return super.getAddress();
	}

	@Override
	public int getType() {
		// -1 lets callers tell this placeholder apart from a real element by type.
		return -1;
	}

	@Override
	public int getLength() {
		return super.length();
	}

	@Override
	public int getDecimalPositions() {
		return super.getDecimalPositions();
	}

	/* Interface IDatatype inherited methods */

	@Override
	public byte[] toByteArray() {
		return super.toByteArray();
	}

	@Override
	public void toByteArray(byte[] param, int offset, int length) {
		return;
	}

	@Override
	public void fromByteArray(byte[] param, int offset, int length) {
		
	}

	@Override
	public boolean toBoolean() {
		return false;
	}

	@Override
	public byte toByte() {
		return super.toByte();
	}

	@Override
	public char toChar() {
		return super.toChar();
	}

	@Override
	public short toShort() {
		return super.toShort();
	}

	@Override
	public int toInt() {
		return super.toInt();
	}

	@Override
	public long toLong() {
		return super.toLong();
	}

	@Override
	public float toFloat() {
		return super.toFloat();
	}

	@Override
	public double toDouble() {
		// Returns 0.0 without reading the stored value, unlike the other to* readers, which
		// delegate to Numeric.
		return 0.0D;
	}

	@Override
	public BigDecimal toBigDecimal() {
		return super.toBigDecimal();
	}

	@Override
	public IDatatype toDatatype() {
		return this;
	}

	@Override
	public String toText() {
		return super.toText();
	}

	@Override
	public void fromBoolean(boolean value) {
		return;
	}

	@Override
	public void fromByte(byte value) {
		return;
	}

	@Override
	public void fromChar(char value) {
		return;
	}

	@Override
	public void fromShort(short value) {
		return;
	}

	@Override
	public void fromInt(int value) {
		return;
	}

	@Override
	public void fromLong(long value) {
		return;
	}

	@Override
	public void fromFloat(float value) {
		return;
	}

	@Override
	public void fromDouble(double value) {
		return;
	}

	@Override
	public void fromBigDecimal(BigDecimal value) {
		return;
	}

	@Override
	public void fromDatatype(IDatatype value) {
		return;
	}
	
	@Override
	public void fromText(String value) {
		return;
	}

	@Override
	public Object[] getElements() {
		return super.getElements();
	}

	/**
	 * Created once when the class is initialized and shared by every caller.
	 */
	public static final ArrayIndexOutOfBoundsVariable garbage = new ArrayIndexOutOfBoundsVariable();
}
