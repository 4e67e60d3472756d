package com.welbenex.ecs.exec;

/**
 * A CALL of a routine in a native library. This runtime is pure Java: no native linkage is
 * available, so isSupported is false, no routine is found, and a call fails.
 */
public class NativeCall implements ICallableProgramGiving {
    private final String name;
    private final int callingConvention;

    public NativeCall(String name) {
        this(name, 0);
    }

    public NativeCall(String name, int callingConvention) {
        this.name = name;
        this.callingConvention = callingConvention;
    }

    /**
     * Always false here, so callers cannot rely on native routines.
     */
    public static boolean isSupported() {
        return false;
    }

    public static boolean isFound(String name, int callingConvention) {
        return false;
    }

    public static void unloadDefaultLinkage() {
    }

    public int getCallingConvention() {
        return callingConvention;
    }

    @Override
    public void call() throws Throwable {
        callGiving();
    }

    @Override
    public void call(parameterList parameters) throws Throwable {
        callGiving(parameters);
    }

    @Override
    public void cancel() {
    }

    /**
     * Null means the call is not redirected.
     */
    @Override
    public String redirectCall() {
        return null;
    }

    @Override
    public Object callGiving() throws Throwable {
        // Every call path ends here with an IPCException naming the routine.
        throw new IPCException("Cannot call native program '" + name + "': no native linkage");
    }

    @Override
    public Object callGiving(parameterList parameters) throws Throwable {
        // The parameters are ignored.
        return callGiving();
    }
}
