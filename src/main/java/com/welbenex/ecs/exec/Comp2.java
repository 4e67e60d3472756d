/*
 * Holds an eight-byte floating item and keeps the double copy, the Bignum in value, and the bytes
 * in pointerMemory in step. Every change passes through setDouble. It sets the double and the
 * Bignum, drops the cached numeric text, and writes the bytes when the item fits under the top of
 * memory. Every read calls updateFromMemory, which re-reads the bytes when they are present and
 * rebuilds value from the double. Moves of int, long, String and Bignum let Numeric compute value
 * first; stored() then converts it to a double and stores it.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-2: a double-precision floating-point item. doubleValue is the Java copy of the eight bytes
 * in memory (big-endian IEEE here; Comp2R keeps them little-endian and Comp2MVS in 370 form).
 * Every change is written to memory at once; every read takes the bytes again.
 */
public class Comp2 extends Numeric {
    private static final long serialVersionUID = 1L;
    protected double doubleValue;

    public Comp2() {
        itemSize = 8;
        picLength = 8;
    }

    public Comp2(double x) {
        this();
        setDouble(x);
    }

    public Comp2(VarInit pic) {
        super(pic);
        // A picture that leaves the size at zero falls back to the eight bytes of a double.
        if (itemSize == 0)
            itemSize = 8;
    }

    public String getClassName() {
        return "com.welbenex.ecs.exec.Comp2";
    }

    public String getUsage() {
        return "Comp2";
    }

    public int getType() {
        return getBasicType(240);
    }

    private boolean inMemory() {
        // Needs all eight bytes under the top; for example, address 100 requires a top of at least
        // 108.
        return pointerMemory != null && pointerMemory.getTopOfMemory() >= pointerAddress + 8;
    }

    public void fillFromMemoryNow() {
        doubleValue = pointerMemory.getDouble(pointerAddress);
    }

    public void flushToMemoryNow() {
        pointerMemory.setDouble(pointerAddress, doubleValue);
    }

    public void initData() {
        pointerMemory.setDouble(pointerAddress, 0.0);
    }

    /** Takes the double from memory and the Bignum value from it. */
    public void updateFromMemory(boolean andMarkDirty) {
        if (inMemory())
            fillFromMemoryNow();
        // Without memory the last double set is reused, so value always mirrors doubleValue.
        value = BignumUtils.newBignum(doubleValue);
    }

    private Variable setDouble(double f) {
        doubleValue = f;
        value = BignumUtils.newBignum(f);
        // Dropping the cached display text makes it rebuild from the new value.
        numericString = null;
        if (inMemory())
            flushToMemoryNow();
        return this;
    }

    private Variable stored() {
        // Converting Numeric's result to double and rebuilding value from it keeps value at double
        // precision.
        return setDouble(value.doubleValue());
    }

    public Variable move(int x) {
        super.move(x);
        return stored();
    }

    public Variable move(long x) {
        super.move(x);
        return stored();
    }

    public Variable move(float x) {
        // Widening a float to double is exact, so the stored value equals the float given.
        return setDouble(x);
    }

    public Variable move(double x) {
        return setDouble(x);
    }

    public Variable move(String x) {
        super.move(x);
        return stored();
    }

    public Variable move(Bignum x) {
        super.move(x);
        return stored();
    }

    public Variable move(Numeric x) {
        // Takes the source's double directly and skips Numeric's own move logic.
        return setDouble(x.toDouble());
    }

    public Variable move(Variable x) {
        return setDouble(x.toDouble());
    }

    public double toDouble() {
        updateFromMemory(false);
        return doubleValue;
    }

    public float toFloat() {
        // Narrowing can round, and a magnitude beyond float range becomes infinity.
        return (float) toDouble();
    }

    public int toInt() {
        // The cast truncates toward zero, and NaN gives 0.
        return (int) toDouble();
    }

    public long toLong() {
        return (long) toDouble();
    }

    public Bignum toBignum() {
        updateFromMemory(false);
        return value;
    }

    public Bignum toModifyBignum() {
        updateFromMemory(false);
        return BignumUtils.newBignum(value);
    }

    public String toString() {
        return Double.toString(toDouble());
    }

    public int compare(Numeric param) {
        // Double.compare orders -0.0 below 0.0 and NaN above every other value.
        return Double.compare(toDouble(), param.toDouble());
    }

    public Comp2 setOffset(int intOffset) {
        super.setOffset(intOffset);
        return this;
    }

    /** The item's size in bytes. */
    public Comp2 pic(int intSize) {
        // Only itemSize changes; picLength and the eight-byte check in inMemory are left as they
        // were.
        itemSize = intSize;
        return this;
    }

    public Comp2 pic(String intPicture) {
        setFormat(intPicture);
        return this;
    }

    /** VALUE clause. */
    public Comp2 value(String intValue) {
        move(intValue);
        return this;
    }
}
