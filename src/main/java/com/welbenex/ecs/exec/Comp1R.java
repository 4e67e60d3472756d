/*
 * Holds a single-precision COBOL item kept at pointerAddress through pointerMemory's Reverse float
 * accessors. fillFromMemoryNow loads it into floatValue and flushToMemoryNow writes it back.
 * Failures go to CobolException.runtimeError.
 */
package com.welbenex.ecs.exec;

public class Comp1R extends Comp1
{

    public final String getClassName() {return "com.welbenex.ecs.exec.Comp1R";}
    public final String getUsage() { return "Comp1R";}

    public final void fillFromMemoryNow()
    {
        try
        {
            // Flushes first, so the write step comes before floatValue is reloaded.
            flushToMemory();
            floatValue = pointerMemory.getFloatReverse(pointerAddress);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-1R retrieval of " + getQualifiedCobolName(), exc);
        }
    }

    public final void flushToMemoryNow()
    {
        try
        {
            pointerMemory.setFloatReverse(pointerAddress, floatValue);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-1R storage of " + getQualifiedCobolName(), exc);
        }
    }

    public int getType() {return getBasicType(240);}

    public void initData() { pointerMemory.setFloatReverse(pointerAddress, 0.0f);}

    /**
     * Each fluent setter calls the parent and returns this typed as Comp1R, so chained
     * declarations keep the subclass type.
     */
    public Comp1R setOffset(int intOffset) { super.setOffset(intOffset); return this;}
    public Comp1R pic(int intSize) { super.pic(intSize); return this;}
    public Comp1R pic(String intPicture) { super.pic(intPicture); return this;}
    public Comp1R value(String intValue) { super.value(intValue); return this;}
}
