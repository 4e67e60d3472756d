package com.welbenex.ecs.exec;

/**
 * A compiled program as the runtime drives it: callable, and able to PERFORM or run a range of its
 * paragraphs.
 */
public interface ICobolInterface extends ICallableProgram, Runnable {
    /**
     * from and thru name the first and last paragraph of the range.
     */
    void perform(int from, int thru) throws Throwable;

    void run(int from, int thru) throws Throwable;
}
