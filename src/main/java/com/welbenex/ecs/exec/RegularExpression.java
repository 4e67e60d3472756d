package com.welbenex.ecs.exec;

/**
 * A pluggable matcher for LIKE with a regular-expression style (loaded by class name): does the
 * string match the pattern, with the escape character given.
 */
public interface RegularExpression {
    /**
     * Implementations receive all three values exactly as given, and no null checks are made here.
     */
    boolean like(String string, String pattern, String escape);
}
