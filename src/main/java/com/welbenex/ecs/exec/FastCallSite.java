package com.welbenex.ecs.exec;

/**
 * Description of a single CALL statement.
 *
 * <p>The call-site is structurally immutable: it captures the program
 * name, the method lookup token and the calling-convention block bits.
 * The three volatile fields below are <em>cache slots</em> for the callee.</p>
 */
public final class FastCallSite {

    public final String  programName;
    public final String  normalName;     // method lookup token
    public final int     callingConvention; // -1 means no calling-convention bits

    /** Cached callee program. */
    public volatile Object    calleeProgram;
    /** Cached callee context. */
    public volatile Context   calleeContext;
    /** Cached parameter list for the callee. */
    public volatile parameterList reusableParams;
    /** True if the calling-convention bitmask includes bit 0x1000. */
    public final boolean     chainingParm;

    /**
     * Pass -1 as convention when the CALL carries no calling-convention bits; any other value is
     * taken as a bitmask.
     */
    public FastCallSite(String programName, String normalName, int convention) {
        this.programName       = programName;
        this.normalName        = normalName;
        this.callingConvention = convention;
        // The -1 check is needed because -1 has every bit set, so without it the "no
        // calling-convention bits" marker would read as having bit 0x1000 and set chainingParm
        // true.
        this.chainingParm      = convention != -1
                                 && (convention & 0x1000) == 0x1000;
    }
}
