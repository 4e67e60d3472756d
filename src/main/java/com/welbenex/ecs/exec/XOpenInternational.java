package com.welbenex.ecs.exec;

/**
 * The national character set settings: the collating sequence (null for the native order) and
 * the upper / lower case pairs used by FUNCTION UPPER-CASE and LOWER-CASE (null: the Java case
 * mapping).
 */
public final class XOpenInternational {
    /**
     * Static, so shared by every program in the JVM; null keeps the default behaviour.
     */
    public static String collatingSequence = null;
    public static String uppercase = null;
    public static String lowercase = null;

    private XOpenInternational() {
    }
}
