package com.welbenex.ecs.exec;

/**
 * The debugger's breakpoint state of a program: the paragraph numbers it stops at, and whether it
 * is stepping.
 */
public class BreakClass implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final java.util.Set<Integer> breakpoints = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private volatile boolean stepping;

    public void set(int paragraph) {
        breakpoints.add(paragraph);
    }

    public void clear(int paragraph) {
        breakpoints.remove(paragraph);
    }

    public boolean isBreak(int paragraph) {
        // While stepping, every paragraph is a break, so the breakpoint set is consulted only when
        // stepping is off.
        return stepping || breakpoints.contains(paragraph);
    }

    public void setStepping(boolean stepping) {
        this.stepping = stepping;
    }
}
