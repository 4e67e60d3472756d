/*
 * Pairs each sort label constant with a fixed lower-case prefix string, set once in the
 * constructor and returned by getPrefix.
 */
package com.welbenex.pgm.sort.enums;

public enum DSNLabelPrefix {
    SORTIN("sortin"),
    SORTOUT("sortout"),
    SORTOF("sortof"),
    SYMNAMES("symnames"),
    SYMNOUT("symnout"),
    SORTDBIN("sortdbin"),
    SORTJNF("sortjnf");

    private final String prefix;

    DSNLabelPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return this.prefix;
    }
}
