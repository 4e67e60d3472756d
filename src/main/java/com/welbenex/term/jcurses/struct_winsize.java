package com.welbenex.term.jcurses;

/**
 * The size of a terminal window in rows and columns.
 */
public class struct_winsize {
    public int ws_row;
    public int ws_col;
}
