package com.welbenex.term.jcurses;

/**
 * A line of a window: its cells (character and attributes), the first and last column changed
 * since it was last shown (-1: none), and the line it was before a scroll.
 */
public class struct_ldat {
    public string text;
    public short firstchar = -1;
    public short lastchar = -1;
    /**
     * wresize sets oldindex to the row's own index.
     */
    public short oldindex;
}
