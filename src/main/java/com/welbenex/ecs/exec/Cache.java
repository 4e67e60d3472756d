package com.welbenex.ecs.exec;

/**
 * How numeric items buffer their value. In the standard mode an item reads its bytes when it
 * needs its value and writes them at once after every change (always-flush items); in the
 * forbid mode values are kept and overlapping items (REDEFINES) are refreshed on demand.
 */
public final class Cache {
    /**
     * Static and mutable, so a change applies to every program in the JVM.
     */
    public static boolean standard = true;
    public static boolean forbid = false;

    private Cache() {
    }
}
