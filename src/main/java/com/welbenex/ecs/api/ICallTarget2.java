package com.welbenex.ecs.api;

/**
 * A Java program that a COBOL CALL reaches with the calling program's environment, then the
 * by-reference flags and the arguments.
 */
public interface ICallTarget2 {
    /**
     * Parallel arrays: byReference[i] describes args[i]. The environment is always the first
     * argument.
     */
    Object call(IProgramEnvironment environment, boolean[] byReference, Object[] args) throws Throwable;
}
