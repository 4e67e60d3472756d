package com.welbenex.ecc;

/**
 * The curses library calls a terminal needs (the native curses binding implements them): screen
 * set-up and size, modes, cursor movement, output of characters with attributes and colors,
 * scrolling, and key input. The int results are those of curses (OK or ERR).
 */
public interface CursesInterface {
    int getLines();

    boolean setColorPair(int foreground_color, int background_color);

    boolean setBkgd(int foreground_color, int background_color);

    int getColumns();

    boolean initializescreen();

    int raw();

    int noraw();

    int nl();

    int nonl();

    int echo();

    int noecho();

    /**
     * With the flag on, function and arrow keys come from getch as single key codes.
     */
    int keypad(boolean flag);

    int endwin();

    /**
     * Row first, then column, as in curses.
     */
    int move(short y, short x);

    int refresh();

    int scroll();

    int addch(int ch);

    int clrtoeol();

    int clrtobot();

    int beep();

    int scrollok(boolean flag);

    int attroff(int at);

    int attron(int at);

    int attrset(int at);

    int getch();

    int cbreak();
}
