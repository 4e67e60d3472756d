package com.welbenex.term.jcurses;

/**
 * An int that a call fills in for its caller (an out parameter).
 */
public class integer {
    /**
     * Starts at 0 until the callee sets it.
     */
    public int value;
}
