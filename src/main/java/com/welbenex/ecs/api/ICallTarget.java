package com.welbenex.ecs.api;

/**
 * A Java program that a COBOL CALL reaches in the JVM call style: the arguments come as an
 * object array, with a flag per argument telling whether it is passed by reference (an output).
 */
public interface ICallTarget {
    /**
     * Parallel arrays: isOutput[i] tells whether args[i] is passed by reference.
     */
    Object call(boolean[] isOutput, Object[] args) throws Throwable;
}
