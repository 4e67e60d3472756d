package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;

/**
 * A terminal that ACCEPT and DISPLAY run on (curses, a window, SYSOUT, SYSERR, a socket or a
 * servlet): cursor position and screen size, text output with attributes and colors, and input
 * of a field or a key.
 */
public interface ScreenHandler {
    /**
     * Reads a field: the current text, auto-skip, secure (no echo), the keys that end it, the
     * cursor index, advancing, the prompt character, the characters allowed, upper-casing and
     * the edit mask.
     */
    String getString(String curString, boolean auto, boolean secure, KeyValue[] terminators, int index,
            boolean advance, char promptChar, String allowChars, boolean forceUpperCase, String editMask);

    /** Waits until one of the keys is pressed. */
    void waitForTerminatorKey(KeyValue[] terminators);

    void addActionListener(ActionListener l);

    void beep();

    void clearAttributes();

    void clearScreen();

    void clrtobot();

    void clrtoeol();

    void end();

    void forceGetStringTimeout();

    void forceRefresh();

    int getAttributes();

    int getBG();

    int getCellHeight();

    int getCellWidth();

    /**
     * May return null. SocketHandler does so when the line it reads is empty.
     */
    KeyValue getChar();

    /**
     * SocketHandler returns -1 here and from getLines, getCursorX and getCursorY, so callers must
     * check the value before using it as a size or an index.
     */
    int getColumns();

    int getCursorX();

    int getCursorY();

    int getDefaultBG();

    int getDefaultFG();

    KeyValue getExitKey();

    int getFG();

    Font getFont();

    int getLines();

    Container getPanelForWindow();

    char getSecureChar();

    /**
     * Reads a field with no options. SocketHandler's long form ignores all its arguments and calls
     * this one.
     */
    String getString();

    /**
     * The key that ended the last read. SocketHandler reports Enter whatever character actually
     * ended the line.
     */
    KeyValue getTerminator();

    void hideCursor();

    boolean isDataModified();

    boolean isGetStringTimeout();

    boolean move(int line, int column);

    boolean print(String text);

    boolean println(String text);

    boolean refresh();

    void removeActionListener(ActionListener l);

    void setAttributes(int attr, int fg, int bg);

    void setBG(Color bgc);

    void setBG(int bg);

    void setCellHeight(int val);

    void setCellWidth(int val);

    boolean setDefaultColors(Color fgc, Color bgc);

    boolean setDefaultColors(int fg, int bg);

    void setFG(Color fgc);

    void setFG(int fg);

    void setFont(Font f);

    boolean setFontSize(int size);

    void setGetStringTimeout(long millis);

    boolean setScreenResolution(int lines, int columns);

    void setScrollable(boolean flag);

    void setSecureChar(char ch);

    void showCursor();
}
