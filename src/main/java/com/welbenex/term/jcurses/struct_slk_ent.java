package com.welbenex.term.jcurses;

/**
 * A soft label: its text as set and as formatted, its column and whether it shows.
 */
public class struct_slk_ent {
    public String text;
    public String form_text;
    public int x;
    public boolean visible;
}
