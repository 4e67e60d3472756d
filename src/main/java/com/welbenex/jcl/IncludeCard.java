package com.welbenex.jcl;

/**
 * An INCLUDE MEMBER=name statement; the member, read from the JCLLIB order or the JCL libraries,
 * stands in its place.
 */
public class IncludeCard extends Statement {
    public String includeMember;

    public IncludeCard(IfThenElseCard in, String member) {
        super(in);
        includeMember = member;
    }

    /**
     * Copies through super(cpy). Sharing the member name is enough, as strings are immutable.
     */
    public IncludeCard(IncludeCard cpy) {
        super(cpy);
        includeMember = cpy.includeMember;
    }
}
