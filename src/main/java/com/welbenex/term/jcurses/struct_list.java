package com.welbenex.term.jcurses;

/**
 * A buffer of the trace output: its text and its size.
 */
public class struct_list {
    public string text;
    public int size;
}
