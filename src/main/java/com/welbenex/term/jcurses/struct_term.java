package com.welbenex.term.jcurses;

/**
 * The current terminal: its description, the tty it is on, its baud rate, and the tty modes of the
 * shell (Ottyb) and of the program (Nttyb).
 */
public class struct_term {
    public struct_termtype type = new struct_termtype();
    public tty Filedes;
    public int _baudrate;
    /**
     * raw, cbreak and the other mode calls change Nttyb; reset_shell_mode restores Ottyb.
     */
    public struct_termios Ottyb = new struct_termios();
    public struct_termios Nttyb = new struct_termios();
}
