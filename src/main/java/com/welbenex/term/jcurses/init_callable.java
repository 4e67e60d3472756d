/*
 * A single-method hook that receives a window and its column count and returns an int.
 */
package com.welbenex.term.jcurses;

public interface init_callable {
    int call(struct_win_st win, int cols);
}
