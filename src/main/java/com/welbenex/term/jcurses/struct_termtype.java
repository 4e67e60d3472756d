package com.welbenex.term.jcurses;

/**
 * A terminal description as read from its compiled entry: its names and its boolean, number and
 * string capabilities.
 */
public class struct_termtype {
    public String term_names;
    public boolean[] Booleans = new boolean[terminfo.BOOLCOUNT];
    /**
     * _nc_read_file_entry fills missing numbers with ABSENT_NUMERIC and cancelled ones with
     * CANCELLED_NUMERIC.
     */
    public short[] Numbers = new short[terminfo.NUMCOUNT];
    public String[] Strings = new String[terminfo.STRCOUNT];
}
