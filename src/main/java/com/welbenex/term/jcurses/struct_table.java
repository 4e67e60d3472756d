package com.welbenex.term.jcurses;

/**
 * A key of the key table: the index of its string capability and its key code.
 */
public class struct_table {
    /**
     * init_keytry skips entries whose offset is not below STRCOUNT.
     */
    public final int offset;
    public final int code;

    public struct_table(int offset, int code) {
        this.offset = offset;
        this.code = code;
    }
}
