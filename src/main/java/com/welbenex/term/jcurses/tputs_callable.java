/*
 * Single-method callback that takes one int and returns an int result.
 */
package com.welbenex.term.jcurses;

public interface tputs_callable {
    int call(int ch);
}
