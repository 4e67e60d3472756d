/*
 * Holds a double-precision COBOL item stored at pointerAddress through pointerMemory's 370 double
 * accessors. fillFromMemoryNow flushes and then reloads doubleValue, and flushToMemoryNow writes
 * doubleValue back. Each reports failures with the item's qualified COBOL name via
 * CobolException.runtimeError. compare brings the argument to the stored format's precision before
 * ordering it against doubleValue.
 */
package com.welbenex.ecs.exec;

public class Comp2MVS extends Comp2
{

    public final String getClassName() {return "com.welbenex.ecs.exec.Comp2MVS";}
    public final String getUsage() { return "Comp2MVS";}


    public final void fillFromMemoryNow()
    {
        try
        {
            flushToMemory();
            doubleValue = pointerMemory.getDouble370(pointerAddress);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-2-MVS retrieval of " + getQualifiedCobolName(), exc);
        }
    }

    public final void flushToMemoryNow()
    {
        try
        {
            pointerMemory.setDouble370(pointerAddress, doubleValue);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-2-MVS storage of " + getQualifiedCobolName(), exc);
        }
    }

    /**
     * Compare this with param, and return -1, 0, or 1.
     *
     * @param param The item to compare with.
     * @return -1 if this < param, 0 if this == param, or 1 if this > param.
     */
    public final int compare(Numeric param)
    {
        // Reloads only while dirty is false; when dirty is set, doubleValue is compared as it
        // stands.
        if (!dirty)
            updateFromMemory(false);
        double paramn = param.toDouble();

        // Round-trip the parameter through the 370 format so both sides have the same precision
        long paraml = Double.doubleToLongBits(paramn);
        // Applying dIEEEto370 and then d370toIEEE to the raw bits gives the argument as it would
        // read back after being stored.
        paraml = ConvertData.d370toIEEE(ConvertData.dIEEEto370(paraml));
        paramn = Double.longBitsToDouble(paraml);

        // NaN on either side fails both tests and yields 0.
        if (doubleValue < paramn)
            return -1;
        else if (doubleValue > paramn)
            return 1;
        else
            return 0;
    }

    public int getType() {return getBasicType(880);}


    public void initData() { pointerMemory.setDouble370(pointerAddress, 0.0);}
    public Comp2MVS setOffset(int intOffset) { super.setOffset(intOffset); return this;}
    public Comp2MVS pic(int intSize) { super.pic(intSize); return this;}
    public Comp2MVS pic(String intPicture) { super.pic(intPicture); return this;}
    public Comp2MVS value(String intValue) { super.value(intValue); return this;}
}
