package com.welbenex.term.jcurses;

/**
 * The panels of a screen (none are stacked on it here).
 */
public class struct_panelhook {
}
