package com.welbenex.ecs.exec;

/**
 * A callable program that gives a value back (CALL ... GIVING / RETURNING).
 */
public interface ICallableProgramGiving extends ICallableProgram {
    /**
     * Like call(), but returns the value for the GIVING or RETURNING item.
     */
    Object callGiving() throws Throwable;

    Object callGiving(parameterList parameters) throws Throwable;
}
