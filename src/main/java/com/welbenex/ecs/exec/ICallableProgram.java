package com.welbenex.ecs.exec;

/**
 * A program that a COBOL CALL can reach: called with or without a USING list, cancelled, or
 * redirected to another program name.
 */
public interface ICallableProgram {
    void call() throws Throwable;

    /**
     * The caller's USING list arrives as parameters; call() is the form without one.
     */
    void call(parameterList parameters) throws Throwable;

    void cancel();

    /** The name of the program to call instead, or null. */
    String redirectCall();
}
