package com.welbenex.term.jcurses;

/**
 * The soft labels of a screen: the labels, how many there are and may show, their length, their
 * attribute, the window they are drawn in, and whether they must be drawn again.
 */
public class struct_SLK {
    public struct_slk_ent[] ent;
    public int attr;
    public int maxlab;
    public int labcnt;
    public int maxlen;
    public boolean dirty;
    public struct_win_st win;
}
