package com.welbenex.term.jcurses;

/**
 * The list of a screen's windows: a window and the next entry.
 */
public class struct_win_list {
    public struct_win_st win;
    /**
     * null ends the list; _resize walks it from _nc_sp_windows.
     */
    public struct_win_list next;
}
