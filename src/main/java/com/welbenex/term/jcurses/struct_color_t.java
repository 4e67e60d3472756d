package com.welbenex.term.jcurses;

/**
 * The color table of a screen (the values of the colors it may set).
 */
public class struct_color_t {
}
