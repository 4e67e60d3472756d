package com.welbenex.ecs.libcall;

/**
 * The condition code that MPE intrinsics set and a program tests after the call (CCG greater,
 * CCL less, CCE equal), kept per thread.
 */
public final class CONDITION_CODE {
    public static final int CCG = 0;
    public static final int CCL = 1;
    public static final int CCE = 2;

    /**
     * Each thread starts at CCE, so a test made before any intrinsic has run on that thread sees
     * equal.
     */
    private static final ThreadLocal<Integer> CODE = ThreadLocal.withInitial(() -> CCE);

    private CONDITION_CODE() {
    }

    public static int getConditionCodeValue() {
        return CODE.get();
    }

    public static void setCCE() {
        CODE.set(CCE);
    }

    public static void setCCG() {
        CODE.set(CCG);
    }

    public static void setCCL() {
        CODE.set(CCL);
    }
}
