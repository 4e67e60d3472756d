package com.welbenex.term.jcurses;

import java.io.File;

/**
 * The constants of compiled terminfo entries: the magic number of the format, the sizes of an
 * entry and of its names, the markers of absent and cancelled capabilities, and the directory of
 * the entries when no TERMINFO setting names one (the system's, /lib/terminfo where it exists).
 */
public class tic {
    /**
     * Octal literal because of the leading zero, so its value is 282 decimal.
     */
    public static final int MAGIC = 0432;
    public static final int MAX_ENTRY_SIZE = 4096;
    public static final int MAX_NAME_SIZE = 512;
    public static final int MAX_ALIAS = 14;
    public static final int ABSENT_BOOLEAN = -1;
    public static final short ABSENT_NUMERIC = -1;
    public static final short CANCELLED_NUMERIC = -2;
    public static final int ABSENT_STRING_NUM = -1;
    public static final int CANCELLED_STRING_NUM = -2;
    public static final String ABSENT_STRING = null;
    /** Not a string capability; compared by identity. */
    public static final String CANCELLED_STRING = new String("\u00ff");
    /**
     * Checked once when the class loads, so a directory created later is not picked up.
     */
    public static final String TERMINFO = new File("/lib/terminfo").isDirectory() ? "/lib/terminfo" : "/usr/share/terminfo";
}
