package com.welbenex.ecs.exec;

/**
 * The terminal bell (DISPLAY ... BELL, errors): sounded unless the BEEP setting turns it off.
 */
public final class Beep {
    /**
     * volatile so a change made on one thread reaches the others.
     */
    private static volatile boolean enabled = true;

    private Beep() {
    }

    public static void setBeepEnabled(boolean b) {
        enabled = b;
    }

    public static void beep() {
        if (enabled)
            System.out.print('\007');
    }
}
