package com.welbenex.ecs.exec;

/**
 * A program called with the calling program's Context and its USING list.
 */
public interface ICallable {
    /**
     * Runs the program in the calling program's Context without a USING list.
     */
    Object call(Context context) throws Throwable;

    Object call(Context context, parameterList parameters) throws Throwable;
}
