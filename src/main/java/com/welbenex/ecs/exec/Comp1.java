/*
 * Holds a four-byte floating item and keeps three things in step: the float copy, the Bignum in
 * value, and the bytes in pointerMemory. Writes funnel into setFloat. It sets the float and the
 * Bignum, drops the cached numeric text, and writes the bytes only when the item fits in memory.
 * Reads call updateFromMemory, which re-reads the bytes when they are present and rebuilds value
 * from the float. Moves of int, long, String and Bignum let Numeric compute value first; stored()
 * then narrows that value to a float and writes it back.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-1: a single-precision floating-point item. floatValue is the Java copy of the four bytes
 * in memory (big-endian IEEE here; Comp1R keeps them little-endian and Comp1MVS in 370 form).
 * Every change is written to memory at once; every read takes the bytes again.
 */
public class Comp1 extends Numeric {
    private static final long serialVersionUID = 1L;
    protected float floatValue;

    public Comp1() {
        itemSize = 4;
        picLength = 4;
    }

    public Comp1(float x) {
        this();
        setFloat(x);
    }

    public Comp1(double x) {
        this((float) x);
    }

    public Comp1(VarInit pic) {
        super(pic);
        // A picture that leaves the size at zero falls back to the four bytes of a float.
        if (itemSize == 0)
            itemSize = 4;
    }

    public String getClassName() {
        return "com.welbenex.ecs.exec.Comp1";
    }

    public String getUsage() {
        return "Comp1";
    }

    public int getType() {
        return getBasicType(240);
    }

    private boolean inMemory() {
        // True only when memory is attached and all four bytes from pointerAddress lie under its
        // top; for example, address 100 needs a top of at least 104.
        return pointerMemory != null && pointerMemory.getTopOfMemory() >= pointerAddress + 4;
    }

    public void fillFromMemoryNow() {
        floatValue = pointerMemory.getFloat(pointerAddress);
    }

    public void flushToMemoryNow() {
        pointerMemory.setFloat(pointerAddress, floatValue);
    }

    public void initData() {
        pointerMemory.setFloat(pointerAddress, 0.0f);
    }

    /** Takes the float from memory and the Bignum value from it. */
    public void updateFromMemory(boolean andMarkDirty) {
        if (inMemory())
            fillFromMemoryNow();
        // Without memory the last float set is reused, so value always mirrors floatValue.
        value = BignumUtils.newBignum((double) floatValue);
    }

    private Variable setFloat(float f) {
        floatValue = f;
        value = BignumUtils.newBignum((double) f);
        // Dropping the cached display text makes it rebuild from the new value on its next use.
        numericString = null;
        if (inMemory())
            flushToMemoryNow();
        return this;
    }

    private Variable stored() {
        // Narrowing Numeric's result to float and rebuilding value from it keeps value no more
        // precise than the four bytes can hold.
        return setFloat(value.floatValue());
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
        return setFloat(x);
    }

    public Variable move(double x) {
        return setFloat((float) x);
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
        // Takes the source's float directly and skips Numeric's own move logic.
        return setFloat(x.toFloat());
    }

    public Variable move(Variable x) {
        return setFloat(x.toFloat());
    }

    public float toFloat() {
        updateFromMemory(false);
        return floatValue;
    }

    public double toDouble() {
        // The double is a widened float, so it carries only single precision.
        return toFloat();
    }

    public int toInt() {
        // The cast truncates toward zero, so -2.7f gives -2.
        return (int) toFloat();
    }

    public long toLong() {
        return (long) toFloat();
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
        return Float.toString(toFloat());
    }

    public int compare(Numeric param) {
        // Float.compare orders -0.0 below 0.0 and NaN above every other value.
        return Float.compare(toFloat(), param.toFloat());
    }

    public Comp1 setOffset(int intOffset) {
        super.setOffset(intOffset);
        return this;
    }

    /** The item's size in bytes. */
    public Comp1 pic(int intSize) {
        // Only itemSize changes; picLength and the four-byte check in inMemory are left as they
        // were.
        itemSize = intSize;
        return this;
    }

    public Comp1 pic(String intPicture) {
        setFormat(intPicture);
        return this;
    }

    /** VALUE clause. */
    public Comp1 value(String intValue) {
        move(intValue);
        return this;
    }
}
