package com.welbenex.ecs.exec;

/**
 * The run-time switches SWITCH-1 ... SWITCH-26 (SPECIAL-NAMES ... ON STATUS / OFF STATUS), set
 * from the command line or the settings.
 */
public final class Switch {
    /**
     * Index 0 is unused so switch numbers 1 to 26 index directly; any other number is ignored when
     * set and reads as off.
     */
    private static final boolean[] SWITCHES = new boolean[27];

    private Switch() {
    }

    public static void setSwitch(int n, boolean on) {
        if (n >= 1 && n < SWITCHES.length)
            SWITCHES[n] = on;
    }

    public static boolean isSwitch(int n) {
        return n >= 1 && n < SWITCHES.length && SWITCHES[n];
    }
}
