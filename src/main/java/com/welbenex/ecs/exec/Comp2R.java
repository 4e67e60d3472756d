/*
 * Holds a double-precision COBOL item kept at pointerAddress through pointerMemory's Reverse
 * double accessors. fillFromMemoryNow flushes and then reloads doubleValue, and flushToMemoryNow
 * writes it back. Each reports failures via CobolException.runtimeError.
 */
package com.welbenex.ecs.exec;

public class Comp2R extends Comp2
{

    public final String getClassName() {return "com.welbenex.ecs.exec.Comp2R";}
    public final String getUsage() { return "Comp2R";}


    public final void fillFromMemoryNow()
    {
        try
        {
            flushToMemory();
            doubleValue = pointerMemory.getDoubleReverse(pointerAddress);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-2-R retrieval of " + getQualifiedCobolName(), exc);
        }
    }

    public final void flushToMemoryNow()
    {
        try
        {
            pointerMemory.setDoubleReverse(pointerAddress, doubleValue);
        }
        catch (Exception exc)
        {
            CobolException.runtimeError("Error in COMP-2-R storage of " + getQualifiedCobolName(), exc);
        }
    }

    public int getType() {return getBasicType(240);}


    /**
     * Writes zero directly to storage without changing doubleValue.
     */
    public void initData() { pointerMemory.setDoubleReverse(pointerAddress, 0.0);}
    /**
     * Fluent setters delegate to the parent and return this as Comp2R, so chains keep the subclass
     * type.
     */
    public Comp2R setOffset(int intOffset) { super.setOffset(intOffset); return this;}
    public Comp2R pic(int intSize) { super.pic(intSize); return this;}
    public Comp2R pic(String intPicture) { super.pic(intPicture); return this;}
    public Comp2R value(String intValue) { super.value(intValue); return this;}
}
