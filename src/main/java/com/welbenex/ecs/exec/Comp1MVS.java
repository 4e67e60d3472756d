/*
 * Holds a single-precision COBOL item whose bytes are read and written at pointerAddress through
 * pointerMemory's 370 float accessors. fillFromMemoryNow flushes and then loads floatValue, and
 * flushToMemoryNow writes floatValue back. Each reports any exception through
 * CobolException.runtimeError with the item's qualified COBOL name. compare refreshes the value
 * and brings the argument to the stored precision before ordering the two.
 */
package com.welbenex.ecs.exec;

public class Comp1MVS extends Comp1
{

    public final String getClassName() {return "com.welbenex.ecs.exec.Comp1MVS";}
    public final String getUsage() { return "Comp1MVS";}

    public final void fillFromMemoryNow()
    {
        try
        {
            // Runs the inherited flush before the read, so that write step comes ahead of
            // reloading floatValue.
            flushToMemory();
            floatValue = pointerMemory.getFloat370(pointerAddress);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-1-MVS retrieval of " + getQualifiedCobolName(), exc);
        }
    }

    public final void flushToMemoryNow()
    {
        try
        {
            pointerMemory.setFloat370(pointerAddress, floatValue);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-1-MVS storage of " + getQualifiedCobolName(), exc);
        }
    }

    public int getType() {return getBasicType(880);}
    /**
     * Returns -1, 0 or 1; if either side is NaN, both tests fail and the result is 0.
     */
    public final int compare(Numeric param)
    {
        updateFromMemory(false);
        float paramn = param.toFloat();

        // Round-trip the parameter through the 370 format so both sides have the same precision
        int parami = Float.floatToIntBits(paramn);
        parami = ConvertData.f370toIEEE(ConvertData.fIEEEto370(parami));
        paramn = Float.intBitsToFloat(parami);

        if (floatValue < paramn)
            return -1;
        else if (floatValue > paramn)
            return 1;
        else
            return 0;
    }

    /**
     * Writes zero straight into storage; floatValue is left unchanged until the next fill.
     */
    public void initData() { pointerMemory.setFloat370(pointerAddress, 0.0f);}

    public Comp1MVS setOffset(int intOffset) { super.setOffset(intOffset); return this;}
    public Comp1MVS pic(int intSize) { super.pic(intSize); return this;}
    public Comp1MVS pic(String intPicture) { super.pic(intPicture); return this;}
    public Comp1MVS value(String intValue) { super.value(intValue); return this;}
}
