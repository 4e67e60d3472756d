/*
 * Callback interface taking either a screen or an integer code, each returning a boolean.
 */
package com.welbenex.term.jcurses;

public interface mouse_callable {
    boolean call(struct_screen sp);

    boolean call(int code);
}
