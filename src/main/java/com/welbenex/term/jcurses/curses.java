package com.welbenex.term.jcurses;

/**
 * The curses macros on a cell and on characters. A cell holds the character in its low 16 bits
 * and the attributes above; the color pair is in bits 25 to 30.
 */
public class curses {
    public static final int A_CHARTEXT = 0xffff;
    public static final int A_ATTRIBUTES = 0xffff0000;
    /**
     * Six bits, so pairs 0 to 63; the screen setup caps COLOR_PAIRS at 64 for this.
     */
    public static final int A_COLOR = 0x7e000000;
    private static final int COLOR_SHIFT = 25;

    public static int PAIR_NUMBER(int attr) {
        return (attr & A_COLOR) >>> COLOR_SHIFT;
    }

    public static int COLOR_PAIR(int pair) {
        // Higher bits are dropped: COLOR_PAIR(65) is the same as COLOR_PAIR(1).
        return (pair << COLOR_SHIFT) & A_COLOR;
    }

    public static char TextOf(int cell) {
        return (char) (cell & A_CHARTEXT);
    }

    public static int AttrOf(int cell) {
        return cell & A_ATTRIBUTES;
    }

    public static boolean is7bits(char c) {
        return c < 0x80;
    }

    public static boolean isprint(char c) {
        // Also excludes the C1 controls 0x80 to 0x9f.
        return c >= ' ' && c != 0x7f && !(c >= 0x80 && c < 0xa0);
    }

    public static boolean isgraph(char c) {
        return isprint(c) && c != ' ';
    }

    public static boolean iscntrl(char c) {
        return c < ' ' || c == 0x7f;
    }
}
