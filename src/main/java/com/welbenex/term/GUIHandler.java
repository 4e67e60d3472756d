package com.welbenex.term;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class GUIHandler implements ScreenHandler, FocusListener, MouseListener {
    public static boolean debugMode = false;

    // for debug messages
    public static void debug(String s) {
        System.out.println("GUIHandler: " + s);
    }

    public static final int DEFAULT_LINES = 25;
    public static final int DEFAULT_COLUMNS = 80;

    private char[][] buffer = null;
    private int[][] attrBuffer = null;
    private boolean[] lineChanged = null;
    private int[] clearBuffer = null;
    public char[] blankColumn = null;
    private boolean scroll = true;
    private boolean clip = false;
    private int lines = DEFAULT_LINES;
    private int columns = DEFAULT_COLUMNS;
    private int cursorx = 0;
    private int cursory = 0;
    private int curAttributes = 0;
    private int realAttr = 0;
    private int realFG = -1;
    private int realBG = -1;
    public GUITerm gfx = null;

    public static final int fgShift = 14;
    public static final int bgShift = 18;

    public static final int fgColorMask = 15 << fgShift;
    public static final int bgColorMask = 15 << bgShift;
    public static final int bgColorSetMask = 1 << 22;
    public static final int fgColorSetMask = 1 << 23;
    public static final int colorMask = fgColorMask | bgColorMask | bgColorSetMask | fgColorSetMask;

    // attribute bits that are stored in the screen buffer
    private static final int mask = 0x51FFFCBC;

    public CheckboxMenuItem[] bgMenuItem;
    public CheckboxMenuItem[] fgMenuItem;
    public CheckboxMenuItem[] fontMenuItem;
    public CheckboxMenuItem[] screenMenuItem;
    public CheckboxMenuItem[] cursorMenuItem;

    public int curBGState = -1;
    public int curFGState = -1;
    public int curFontState = -1;
    public int curScreenState = -1;
    public int curCursorState = -1;
    public int curBG = -1;
    public int curFG = -1;
    public int curFontSize = 12;

    public Properties printProps;

    public PopupMenu menu = null;
    public Hashtable<String, Integer> colorHash = null;
    public keyboard Keyboard = null;
    public boolean userClosed = true;
    private int defaultFG = -1;
    private int defaultBG = -1;
    private long timeout = -1L;
    private boolean forcedTimeout = false;
    private long timeoutTimer = 0L;
    private char secureChar = ' ';
    private boolean secureCharSet = false;
    private boolean dataModified = false;

    public GUIHandler() throws Throwable {
        this("Console", Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
    }

    public GUIHandler(String title) throws Throwable {
        this(title, Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
    }

    public GUIHandler(String title, Color fg, Color bg) throws Throwable {
        this(title, fg, bg, DEFAULT_LINES, DEFAULT_COLUMNS);
    }

    public GUIHandler(String title, Color fg, Color bg, int lines, int columns) throws Throwable {
        if (debugMode) {
            debug("Called GUIHandler(), lines=" + lines);
        }

        this.lines = lines;
        this.columns = columns;

        buffer = new char[lines][columns];
        attrBuffer = new int[lines][columns];
        lineChanged = new boolean[lines];

        clearBuffer = new int[columns];

        blankColumn = new char[columns];
        for (int i = 0; i < columns; i++) {
            blankColumn[i] = ' ';
        }

        if (debugMode) {
            debug("lines=" + lines);
        }

        clearScreen(buffer);

        String region = null;
        String language = null;

        try {
            region = Utilities.getParameter("user.region");
        } catch (Exception e) {
        }
        if (region == null) {
            region = "US";
        }
        try {
            language = Utilities.getParameter("user.language");
        } catch (Exception e) {
        }
        if (language == null) {
            language = "en";
        }

        String curFontSizeString = Utilities.getParameter("console_font_size_" + language + "_" + region);

        if (curFontSizeString == null) {
            curFontSizeString = Utilities.getParameter("console_font_size_" + language);
        }
        if (curFontSizeString == null) {
            curFontSizeString = Utilities.getParameter("console_font_size");
        }

        if (curFontSizeString == null) {
            curFontSize = 12;
        } else {
            try {
                curFontSize = Utilities.parseInt(curFontSizeString);
            } catch (Exception e) {
                curFontSize = 12;
            }
        }

        gfx = new GUITerm(curFontSize, lines, columns, fg, bg);
        if (debugMode) {
            debug("gfx=" + gfx);
        }
        Keyboard = new keyboard(128);
        keyListener myKeyListener = new keyListener(Keyboard);

        // listen to keys on the container instead of the terminal
        getPanelForWindow().addKeyListener(myKeyListener);

        // if the container loses focus (by a mouse click, etc.),
        // then that would cancel a getString().
        getPanelForWindow().addFocusListener(this);

    }

    @Override
    public boolean isDataModified() {
        return dataModified;
    }

    @Override
    public int getCellWidth() {
        return gfx.getCellWidth();
    }

    @Override
    public void setCellWidth(int val) {
        gfx.setCellWidth(val);
    }

    /**
     * returns the cell height for this screen device
     */
    @Override
    public int getCellHeight() {
        return gfx.getCellHeight();
    }

    /**
     * sets the cell height for this screen device
     */
    @Override
    public void setCellHeight(int val) {
        gfx.setCellHeight(val);
    }

    @Override
    public Container getPanelForWindow() {
        return gfx.getPanelForWindow();
    }

    private Vector<ActionListener> actionListeners = null;

    private void fireActionEvent(ActionEvent e) {
        if (debugMode) {
            debug("Called fireActionEvent(" + e + ")");
        }
        if (actionListeners != null) {
            if (debugMode) {
                debug("synchronized on actionListeners");
            }
            synchronized (actionListeners) {
                for (int i = 0; i < actionListeners.size(); i++) {
                    ActionListener l = actionListeners.elementAt(i);
                    if (debugMode) {
                        debug("l=" + l);
                    }
                    l.actionPerformed(e);
                }
            }
        }
    }

    @Override
    public void addActionListener(ActionListener l) {
        if (l == null) {
            return;
        }
        if (actionListeners == null) {
            actionListeners = new Vector<>();
        }
        synchronized (actionListeners) {
            if (!actionListeners.contains(l)) {
                actionListeners.addElement(l);
            }
        }
    }

    @Override
    public void removeActionListener(ActionListener l) {
        if (l == null) {
            return;
        }
        if (actionListeners != null) {
            synchronized (actionListeners) {
                if (!actionListeners.contains(l)) {
                    return;
                }
                actionListeners.removeElement(l);
            }
        }
    }

    private void removeAllActionListeners() {
        if (actionListeners == null) {
            return;
        }
        synchronized (actionListeners) {
            actionListeners.removeAllElements();
            actionListeners = null;
        }
    }

    private void clearScreen(char[][] s) {
        for (int l = 0; l < lines; l++) {
            System.arraycopy(blankColumn, 0, s[l], 0, columns);
        }
    }

    /**
     * End (Remove) a screen device
     */
    @Override
    public void end() {
        userClosed = false;
        gfx.end();
        removeAllActionListeners();
    }

    private boolean force;

    @Override
    public void forceRefresh() {
        force = true;
    }

    @Override
    public boolean refresh() {
        boolean r = innerRefresh();

        gfx.refresh();

        return (r);
    }

    private boolean innerRefresh() {
        for (int l = 0; l < lines; l++) {
            if (force) {
                lineChanged[l] = false;
                gfx.printGUI(0, l, buffer[l], attrBuffer[l]);
            } else if (lineChanged[l]) {
                lineChanged[l] = false;
                gfx.printGUI(0, l, buffer[l], attrBuffer[l]);
            }
        }

        gfx.setCursor(cursorx, cursory);

        force = false;

        gfx.setAttributes(curAttributes & mask);
        return (true);
    }

    /**
     * update cursor
     */
    @Override
    public boolean move(int line, int column) {
        if (debugMode) {
            debug("Called move(" + line + ", " + column + ")");
            debug("lines=" + lines + ", columns=" + columns);
        }
        if ((line >= lines) || (column >= columns) || (line < 0) || (column < 0)) {
            return (false);
        }
        cursorx = column;
        cursory = line;
        return (true);
    }

    public void scroll() {

        while (paused) {
            Thread.yield();
        }

        char[] firstBufferLine = buffer[0];
        int[] firstAttrBufferLine = attrBuffer[0];
        int l = 1;
        for (; l < lines; l++) {
            int last = l - 1;
            buffer[last] = buffer[l];
            attrBuffer[last] = attrBuffer[l];
            lineChanged[last] = true;
        }
        int last = l - 1;
        // reusing old memory...
        buffer[last] = firstBufferLine;
        attrBuffer[last] = firstAttrBufferLine;
        lineChanged[last] = true;
        System.arraycopy(blankColumn, 0, buffer[last], 0, columns);
        System.arraycopy(clearBuffer, 0, attrBuffer[last], 0, columns);

        if (gfx != null) {
            int amount = getCellHeight();
            fireActionEvent(new ActionEvent(this, 0, "SCROLL +" + amount));
        }
    }

    public static final boolean isPrintable(char ch) {
        return (ch >= 32 && ch != 127 && ch != (char) 0xFFFF);
    }

    private boolean putChar(char ch) {
        int cursorPlusOne;

        if ((cursorx >= columns) || (cursory >= lines)) {
            return (false);
        }

        if (debugMode) {
            debug("Called putChar(" + ch + "), cursorx=" + cursorx + ", current char at position=" + buffer[cursory][cursorx]);
        }

        if (!isPrintable(ch)) {
            ch = ' ';
        }
        buffer[cursory][cursorx] = ch;
        attrBuffer[cursory][cursorx] = curAttributes & mask;

        // this is for custom fonts. If the next cell over is the start of
        // a character that takes up later cells, set that region to 0xFFFF so that
        // the gfx engine will not print a character there.

        cursorPlusOne = cursorx + 1;
        if (cursorPlusOne < columns) {
            int numCells = gfx.getCharCellsOccupied(ch);
            if (debugMode) {
                debug("numCells=" + numCells);
            }
            if (numCells > 1) {
                buffer[cursory][cursorPlusOne] = (char) 0xFFFF;
                attrBuffer[cursory][cursorPlusOne] = curAttributes & mask;
            } else if (buffer[cursory][cursorPlusOne] == (char) 0xFFFF) {
                // check if we're overwriting a previous double-byte
                // character, if so, wipe out the old first half.
                buffer[cursory][cursorPlusOne] = ' ';
                attrBuffer[cursory][cursorPlusOne] = curAttributes & mask;
            }
        }

        lineChanged[cursory] = true;

        return (true);
    }

    /**
     * print a string
     * If an unprintable character is discerned, it is inserted as a
     * space.
     */
    @Override
    public boolean print(String text) {
        if (debugMode) {
            debug("Called print(" + text + "), curAttributes=" + curAttributes);
        }
        if (text == null) {
            return (false);
        }

        int len = text.length();
        char[] curBuffer = null;
        int[] curAttrBuffer = null;
        boolean lineHasChanged = false;

        int curAttrAndMask = curAttributes & mask;

        for (int i = 0; i < len; i++) {
            char myChar = text.charAt(i);
            if (myChar < 32 || myChar == 127 || myChar == 65535) // if nonprintable
            {
                if (myChar == '\u0007') {
                    beep();
                    continue;
                } else if (myChar == '\t') {
                    for (int a = 0; a < 8; a++) {
                        if (cursorx >= columns) {
                            if (clip) {
                                // however many of the tabs got displayed so far
                                // we'll return now
                                cursorx = columns - 1;
                                return (true);
                            }

                            // a tab that reaches the end of the line stops there
                            cursorx = 0;
                            cursory++;
                            lineHasChanged = false;
                            break;
                        }
                        if (cursory >= lines) {
                            if (!scroll) {
                                cursory = lines - 1;
                                return (true);
                            }
                            cursory = lines - 1;
                            scroll();
                        }
                        lineHasChanged = true;
                        lineChanged[cursory] = true;
                        curBuffer = buffer[cursory];
                        curAttrBuffer = attrBuffer[cursory];

                        curBuffer[cursorx] = ' ';
                        curAttrBuffer[cursorx++] = curAttrAndMask;

                    } // for
                    continue;
                } // if is tab
                else if (myChar == '\n') {
                    cursory++;
                    lineHasChanged = false;
                    if (cursory >= lines) {
                        if (!scroll) {
                            cursory = lines - 1;
                            return (true);
                        }
                        cursory = lines - 1;
                        scroll();
                    }
                    continue;
                } // if is newline
                else if (myChar == '\f') {
                    lineHasChanged = false;
                    // doing another scroll screen instead of a scroll
                    for (int a = 0; a < lines; a++) {
                        cursory++;
                        if (cursory >= lines) {
                            if (!scroll) {
                                cursory = lines - 1;
                                return (true);
                            }
                            cursory = lines - 1;
                            scroll();
                        }
                    }
                    cursorx = 0;
                    continue;
                } // if is formfeed
                else if (myChar == '\r') {
                    cursorx = 0;
                    continue;
                } // if is carriage return
                else {
                    // if it's not a printable character (or a few special
                    // ones handled above), insert a blank instead

                    myChar = ' ';
                } // else

            } // if unprintable character

            if (cursorx >= columns) {
                if (clip) {
                    cursorx = columns - 1;
                    return (true);
                }
                cursorx = 0;
                cursory++;
                lineHasChanged = false;
            }
            if (cursory >= lines) {
                if (!scroll) {
                    cursory = lines - 1;
                    return (true);
                }
                cursory = lines - 1;
                lineHasChanged = false;
                scroll();
            }
            if (!lineHasChanged) {
                lineHasChanged = true;
                lineChanged[cursory] = true;
                curBuffer = buffer[cursory];
                curAttrBuffer = attrBuffer[cursory];
            }
            curBuffer[cursorx] = myChar;
            curAttrBuffer[cursorx] = curAttrAndMask;
            cursorx++;
            int numCells = gfx.getCharCellsOccupied(myChar);
            if ((numCells > 1) && (cursorx < columns)) {
                curBuffer[cursorx] = (char) 0xFFFF;
                curAttrBuffer[cursorx] = curAttrAndMask;
                cursorx++;
            }

        }

        if (debugMode) {
            debug("buffer[" + cursory + "]=" + new String(buffer[cursory]));
        }
        return (true);
    }

    /**
     * print a string and append a newline
     */
    @Override
    public boolean println(String text) {
        print(text);
        if ((cursory + 1) >= lines) {
            scroll();
            move(lines - 1, 0);
            return (true);
        }
        move(cursory + 1, 0);
        return (true);
    }

    /**
     * clear to end of line not affected by pause
     */
    @Override
    public void clrtoeol() {
        fireActionEvent(new ActionEvent(this, 0, "CLRTOEOL " + cursorx + "," + cursory));
        inner_clrtoeol();
    }

    private void inner_clrtoeol() {
        String blanks = new String(blankColumn, cursorx, columns - cursorx);
        int cx = cursorx;
        int cy = cursory;
        boolean cl = clip;
        boolean sc = scroll;
        clip = true;
        scroll = false;
        int att = curAttributes;
        // need to clear attributes for the clrtoeol
        curAttributes &= ~mask;
        print(blanks);
        curAttributes = att;
        clip = cl;
        scroll = sc;
        move(cy, cx);
    }

    /**
     * clear to bottom of screen
     */
    @Override
    public void clrtobot() {
        fireActionEvent(new ActionEvent(this, 0, "CLRTOBOT " + cursory));
        int cy = cursory;
        int cx = cursorx;
        for (int l = cursory; l < lines; l++) {
            move(l, (l == cy) ? cx : 0);
            inner_clrtoeol();
        }
        move(cy, cx);
        forceRefresh();
    }

    /**
     * beep
     */
    @Override
    public void beep() {
        Utilities.beep();
    }

    @Override
    public void setScrollable(boolean flag) {
        scroll = flag;
    }

    @Override
    public int getLines() {
        return lines;
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public void clearAttributes() {
        if (debugMode) {
            debug("Called clearAttributes()");
        }

        realAttr = 0;
        realFG = defaultFG;
        realBG = defaultBG;

        curAttributes = 0;
    }

    @Override
    public void setFG(Color fgc) {
        int fg = -1;
        if (fgc != null) {
            fg = ScreenProperty.getClosestColorIndex(fgc);
        }
        setFG(fg);
    }

    @Override
    public void setFG(int fg) {
        setAttributes(getAttributes(), fg, -1);
    }

    @Override
    public void setBG(Color bgc) {
        int bg = -1;
        if (bgc != null) {
            bg = ScreenProperty.getClosestColorIndex(bgc);
        }
        setBG(bg);
    }

    @Override
    public void setBG(int bg) {
        setAttributes(getAttributes(), -1, bg);
    }

    @Override
    public void setAttributes(int attr, int fg, int bg) {
        if (debugMode) {
            debug("Called setAttributes(" + attr + ", " + fg + ", " + bg + ")");
        }
        realAttr = attr;

        int curAttr = (attr & mask) & ~(colorMask);
        if (fg >= 0 && fg < 16) {
            realFG = fg;
            fg <<= fgShift;
            curAttr |= fg | fgColorSetMask;
        } else if (realFG >= 0) {
            curAttr |= (realFG << fgShift) | fgColorSetMask;
        }
        if (bg >= 0 && bg < 16) {
            realBG = bg;
            bg <<= bgShift;
            curAttr |= bg | bgColorSetMask;
        } else if (realBG >= 0) {
            curAttr |= (realBG << bgShift) | bgColorSetMask;
        }

        curAttributes = curAttr;
        gfx.setAttributes(curAttributes);
    }

    @Override
    public int getAttributes() {
        return realAttr;
    }

    @Override
    public int getFG() {
        return realFG;
    }

    @Override
    public int getBG() {
        return realBG;
    }

    @Override
    public boolean setDefaultColors(Color fgc, Color bgc) {
        int fg = -1;
        if (fgc != null) {
            fg = ScreenProperty.getClosestColorIndex(fgc);
        }
        int bg = -1;
        if (bgc != null) {
            bg = ScreenProperty.getClosestColorIndex(bgc);
        }

        return (setDefaultColors(fg, bg));
    }

    @Override
    public int getDefaultFG() {
        return (defaultFG);
    }

    @Override
    public int getDefaultBG() {
        return (defaultBG);
    }

    @Override
    public boolean setDefaultColors(int fg, int bg) {
        if (debugMode) {
            debug("Called setDefaultColors(" + fg + ", " + bg + ")");
        }

        if (fg >= 0) {
            curFG = fg;
            defaultFG = fg;
        }
        if (bg >= 0) {
            curBG = bg;
            defaultBG = bg;
        }

        gfx.setDefaultColors(fg, bg);

        forceRefresh();
        return true;
    }

    /**
     * return current X position of cursor
     */
    @Override
    public int getCursorX() {
        return cursorx;
    }

    /**
     * return current Y position of cursor
     */
    @Override
    public int getCursorY() {
        return cursory;
    }

    /**
     * gets the font for this screen device
     */
    @Override
    public Font getFont() {
        if (gfx == null) {
            return (getPanelForWindow().getFont());
        } else {
            return (gfx.getFont());
        }
    }

    /**
     * sets the font for this screen device
     */
    @Override
    public void setFont(Font f) {
        if (f == null) {
            return;
        }
        if (debugMode) {
            debug("Called setFont(" + f + ")");
        }

        int size = f.getSize();
        curFontSize = size;

        gfx.setCellWidth(-1);
        gfx.setCellHeight(-1);

        gfx.setFont(f);

        Container parent = getPanelForWindow();
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }

        if (parent != null) {
            Frame frame = (Frame) parent;
            frame.setVisible(true);
            frame.pack();
        }
        forceRefresh();
        innerRefresh();
    }

    @Override
    public boolean setFontSize(int size) {
        if (debugMode) {
            debug("Called setFontSize(" + size + ")");
        }
        curFontSize = size;

        gfx.setCellWidth(-1);
        gfx.setCellHeight(-1);

        gfx.setFontSize(size);
        Container parent = getPanelForWindow();
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }

        if (parent != null) {
            Frame f = (Frame) parent;
            f.setVisible(true);
            f.pack();
        }
        forceRefresh();
        innerRefresh();
        return true;
    }

    @Override
    public boolean setScreenResolution(int lines, int columns) {
        if (debugMode) {
            debug("Called setScreenResolution(" + lines + ", " + columns + ")");
        }

        char[][] buffer2 = new char[lines][columns];
        int[][] attrBuffer2 = new int[lines][columns];
        lineChanged = new boolean[lines];

        blankColumn = new char[columns];
        for (int i = 0; i < columns; i++) {
            blankColumn[i] = ' ';
        }
        clearBuffer = new int[columns];

        for (int i = 0; i < lines; i++) {
            lineChanged[i] = true;
            char[] curBuffer2 = buffer2[i];
            int[] curAttrBuffer2 = attrBuffer2[i];

            System.arraycopy(blankColumn, 0, curBuffer2, 0, columns);
            System.arraycopy(clearBuffer, 0, curAttrBuffer2, 0, columns);

            if (i < Math.min(lines, this.lines)) {
                int minColumns = Math.min(columns, this.columns);
                char[] curBuffer = buffer[i];
                int[] curAttrBuffer = attrBuffer[i];

                for (int j = 0; j < minColumns; j++) {
                    curBuffer2[j] = curBuffer[j];
                    curAttrBuffer2[j] = curAttrBuffer[j];
                }
            }
        }

        buffer = buffer2;
        attrBuffer = attrBuffer2;

        this.lines = lines;
        this.columns = columns;

        gfx.setDimension(lines, columns);

        Container parent = getPanelForWindow();
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }

        if (parent != null) {
            Frame f = (Frame) parent;
            f.setVisible(true);
            f.pack();
        }
        forceRefresh();
        innerRefresh();
        return true;
    }

    public int getCursorMode() {
        try {
            String mode = Utilities.getParameter("CURSOR-MODE");
            if (mode == null) {
                return (3);
            }
            return (Integer.valueOf(mode));
        } catch (Throwable t) {
            return (3);
        }
    }

    /**
     *  causes the input cursor to become visible
     */
    @Override
    public void showCursor() {
        if (getCursorMode() == 2) {
            return;
        }

        gfx.showCursor();
    }

    /**
     *  causes the input cursor to become invisible
     */
    @Override
    public void hideCursor() {
        if (getCursorMode() == 1) {
            return;
        }
        gfx.hideCursor();
    }

    public void setClip(boolean flag) {
        clip = flag;
    }

    private KeyValue terminator = null;
    private KeyValue exitKey = null;
    private boolean insertMode = false;

    /**
     *  return the string with unprintable characters replaced by blanks
     */
    private final static String makePrintable(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isPrintable(c)) {
                result = result + " ";
            } else {
                result = result + c;
            }
        }
        return (result);
    }

    @Override
    public KeyValue getChar() {
        Keyboard.clearBuffer();
        return (Keyboard.getChar());	// GUI autoterminator
    }

    /**
     * wait for specified key
     */
    @Override
    public void waitForTerminatorKey(KeyValue[] terminators) {
        requestFocus();
        terminator = null;
        exitKey = null;
        Keyboard.clearBuffer();

        KeyValue k = null;
        forcedTimeout = false;

        while (true) {
            k = Keyboard.getChar();	// GUI autoterminator
            if ((forcedTimeout) || (k == null)) {
                return;
            }
            if (terminators != null) {
                for (int i = 0; i < terminators.length; i++) {
                    if (k.equals(terminators[i])) {
                        terminator = k;
                        return;
                    }
                }
            }
        }
    }

    private int cx = 0;
    private int cy = 0;
    private StringBuffer text = null;
    private int startpos = 0;
    private int startx = 0;
    private int starty = 0;
    private int curpos = 0;
    private int endpos = -1;

    private void cursorback() {
        cx--;
        if (cx < 0) {
            cx = columns - 1;
            cy--;
            if (cy < 0) {
                cx = 0;
                cy = 0;
            }
        }

        if (buffer[cy][cx] == (char) 0xFFFF) {
            cx--;
        }

        move(cy, cx);
    }

    private void cursorforward() {
        if (debugMode) {
            debug("Called cursorforward(), cx=" + cx + ", cy=" + cy);
        }

        cx++;
        if (cx >= columns) {
            cx = 0;
            cy++;
            if (cy >= lines) {
                cy = lines - 1;
                scroll();
                starty--;
                if (starty < 0) {
                    startpos += columns - startx;
                    startx = 0;
                    starty = 0;
                }
            }
        }

        if (buffer[cy][cx] == (char) 0xFFFF) {
            cx++;
        }

        move(cy, cx);
    } // cursorforward()

    private int sx = 0;
    private int sy = 0;

    /**
     * Save the current screen position
     */
    private void cursorsave() {
        sx = cx;
        sy = cy;
    }

    /**
     * Restore the saved screen position
     */
    private void cursorrestore() {
        cx = sx;
        cy = sy;
        move(cy, cx);
    }

    /**
     *  move the current character cursor, but don't put the character on the screen
     */
    private void cursorupdate() {
        gfx.setCursor(cx, cy);
        refresh();
    }

    private void updateChar(int i, char c) {
        putChar(c);
        if (i == text.length()) {
            text.append(c);
            endpos++;
        } else {
            text.setCharAt(i, c);
        }
    }

    public void printScreen() {
        Container parent = getPanelForWindow();

        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }

        if (parent == null) {
            return;
        }

        Frame ScreenFrame = (Frame) parent;

        if (!isPrintAvailable) {
            return;
        }
        try {
            if (printProps == null) {
                printProps = new Properties();
            }
            PrintJob pj = ScreenFrame.getToolkit().getPrintJob(ScreenFrame, "Print Screen", printProps);
            if (pj != null) {
                // getGraphics returns a print page graphics context for
                // the print job [pjob] you created above
                Graphics g = pj.getGraphics();
                if (g != null) {
                    // get the current screen dimensions
                    Dimension size = ScreenFrame.getSize();

                    // paged printer: get the page size
                    Dimension pagesize = pj.getPageDimension();

                    // center the screen on printed paper
                    g.translate((pagesize.width - size.width) / 2, (pagesize.height - size.height) / 2);

                    // clip the print operation at screen size
                    // so you don't print stuff off to the right or bottom
                    g.setClip(0, 0, size.width, size.height);

                    // this 'event' will call your
                    // top level panel's printAll() method,
                    // which then calls paintAll() for each of
                    // its subcomponents...
                    ScreenFrame.printAll(g);

                    g.dispose();
                }
            }

            pj.end();
        } catch (Exception e) {
        }
    }

    private void setTimeoutTimer(long val) {
        forcedTimeout = false;
        timeoutTimer = val;
    }

    @Override
    public void setSecureChar(char ch) {
        secureChar = ch;
        secureCharSet = true;
    }

    @Override
    public char getSecureChar() {
        String temp;
        if (secureCharSet) { // if has been set artificially
            return (secureChar);
        }

        temp = Utilities.getParameter("SECURE-CHAR");
        if (temp != null && temp.length() == 1) {
            return (temp.charAt(0));
        }

        return ('*');
    }

    private void requestFocus() {
        gfx.requestFocus();
    }

    private String rightTrimString(String text) {
        int lastChar = text.length() - 1;
        int realLastChar = lastChar;

        while (lastChar >= 0 && text.charAt(lastChar) == ' ') {
            lastChar--;
        }
        if (lastChar < 0) {
            return ("");
        }

        if (lastChar == realLastChar) {
            return (text);
        }

        return (text.substring(0, lastChar + 1));

    } // rightTrim

    @Override
    public String getString(String curString, boolean auto, boolean secure, KeyValue[] terminators, int index, boolean advance, char promptChar, String allowChars, boolean forceUpperCase, String editMask) {
        Container panel = getPanelForWindow();
        panel.addMouseListener(this);
        String result = inner_getString(curString, auto, secure, terminators, index, advance, promptChar, allowChars, forceUpperCase, editMask);
        panel.removeMouseListener(this);
        return (result);
    }

    private String inner_getString(String curString, boolean auto, boolean secure, KeyValue[] terminators, int index, boolean advance, char promptChar, String allowChars, boolean forceUpperCase, String editMask) {

        if (curString == null || curString.length() == 0) {
            return (null);
        }
        dataModified = false;
        requestFocus();
        showCursor();
        terminator = null;
        exitKey = null;
        Keyboard.clearBuffer();

        curString = makePrintable(curString);
        int beginx;
        int endx;
        int lastChar;
        int curPos;
        int modifier;

        cy = getCursorY();
        cx = getCursorX();

        if (debugMode) {
            debug("Called getString(), cx=" + cx + ", cy=" + cy);
        }

        gfx.setCursor(cx, cy);
        move(cy, cx);
        curPos = index;
        if (curPos < 0) {
            curPos = 0;
        }
        int numCellsOfSubstring = gfx.getCharCellsOccupied(curString.substring(0, curPos));
        int numCellsOfString = gfx.getCharCellsOccupied(curString);

        beginx = cx - numCellsOfSubstring;
        endx = beginx + (numCellsOfString - 1);
        if (endx >= columns) {
            endx = columns - 1;
            curString = curString.substring(0, endx - beginx + 1);
        }

        if (debugMode) {
            debug("endx=" + endx + ", cx=" + cx + ", cy=" + cy);
        }

        KeyValue k = null;
        StringBuffer text = new StringBuffer(curString);
        lastChar = text.length() - 1;
        forcedTimeout = false;
        if (timeout > 0) {
            setTimeoutTimer(timeout);
        }
        modifier = 0;

        char secureChar = getSecureChar();

        while (true) {
            if (secure) {
                while (lastChar >= 0 && text.charAt(lastChar) == ' ') {
                    lastChar--;
                }
            }

            k = Keyboard.getChar();	// GUI autoterminator
            if (forcedTimeout) {
                hideCursor();
                if (advance) {
                    println("");
                }
                return (text.toString());
            }

            if (debugMode) {
                debug("key: " + k);
            }
            char c = k.getKeyChar();
            modifier = k.getKeyModifier();

            if (modifier != 0) {
                int keyCode = k.getKeyCode();
                if (modifier == KeyValue.SHIFT) { // shift
                    if (keyCode == KeyEvent.VK_TAB) {
                        exitKey = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }
                } else if (modifier == KeyValue.CONTROL) { // control
                    if (keyCode == KeyEvent.VK_HOME) {
                        exitKey = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    } else if (keyCode == KeyEvent.VK_END) {
                        exitKey = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }
                }

            } // if -- there was a modifier

            else {
                switch ((int) c) {
                    case '\r':
                        k.setKeyCode(KeyEvent.VK_ENTER);
                        break;
                    case '\b':
                        k.setKeyCode(KeyEvent.VK_BACK_SPACE);
                        break;
                    case '\t':
                        k.setKeyCode(KeyEvent.VK_TAB);
                        break;
                    case '\u007f':
                        k.setKeyCode(KeyEvent.VK_DELETE);
                        break;
                    case '\u001b':
                        k.setKeyCode(KeyEvent.VK_ESCAPE);
                        break;
                }

                int keyCode = k.getKeyCode();

                switch (keyCode) {
                    case KeyEvent.VK_UP: {
                        exitKey = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }
                    case KeyEvent.VK_DOWN: {
                        exitKey = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }

                    case KeyEvent.VK_BACK_SPACE: //{{{ backspace
                    {
                        // doesn't allow rubbing out of prompt characters
                        if (debugMode) {
                            debug("hit backspace, curPos=" + curPos + ", cx=" + cx + ", beginx=" + beginx + ", lastChar=" + lastChar);
                        }
                        if (cx > beginx) {
                            char ch;
                            char realChar;

                            curPos--;

                            // move the cursor first
                            cursorback();
                            // then do the display
                            cursorsave();
                            if (debugMode) {
                                debug("curPos=" + curPos + ", cx=" + cx);
                            }

                            // when moving the cursor, one cursor location
                            // may take up more than 1 character

                            String s = rightTrimString(text.toString());
                            int swidth = gfx.getCharCellsOccupied(s);
                            int norm = s.length();
                            int lchar = lastChar - (swidth - norm);

                            for (int i = curPos; i < lchar; i++) {
                                realChar = ch = text.charAt(i + 1);
                                if (secure) {
                                    ch = (i + 1) <= lchar ? secureChar : promptChar;
                                } else if (ch == ' ') {
                                    ch = promptChar;
                                }
                                putChar(ch);
                                text.setCharAt(i, realChar);
                                cursorforward();
                            } //for

                            // wipe out rightmost character
                            putChar(promptChar);

                            // just warped over one character
                            if (lchar >= 0) {
                                text.setCharAt(lchar, ' ');
                            }
                            cursorrestore();
                            gfx.setCursor(cx, cy);
                            dataModified = true;
                            refresh();
                        } // end of if
                        continue;
                    }

//}}} backspace	}

                    case KeyEvent.VK_HOME: {
                        cx = beginx;
                        curPos = 0;

                        gfx.setCursor(cx, cy);
                        move(cy, cx);
                        continue;
                    }

                    case KeyEvent.VK_TAB: {
                        // we aren't collapsing, just return text
                        exitKey = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }

                    case KeyEvent.VK_END: {
                        // doesn't allow warping over of prompt characters

                        int ind;
                        for (ind = text.length() - 1; (ind > 0) && text.charAt(ind) == ' '; ind--) {
                            // pass empty statement
                        }

                        if (ind != 0) {
                            cx = beginx + ind + 1;
                            curPos = ind + 1;
                            if (cx > endx) {
                                curPos--;
                                cx = endx;
                            }
                        } else {
                            curPos = 0;
                            cx = beginx;
                        }

                        if (buffer[cy][cx] == (char) 0xFFFF) {
                            cx--;
                        }

                        gfx.setCursor(cx, cy);
                        move(cy, cx);

                        continue;
                    }

                    case KeyEvent.VK_LEFT: {
                        // doesn't allow warping over of prompt characters
                        if (cx > beginx) {
                            curPos--;
                            cursorback();
                            gfx.setCursor(cx, cy);
                        }
                        continue;
                    }

                    case KeyEvent.VK_RIGHT: {
                        if (cx < endx) {
                            curPos++;
                            cursorforward();
                            gfx.setCursor(cx, cy);
                        } else if (auto) {
                            hideCursor();
                            if (advance) {
                                println("");
                            }
                            return (text.toString());
                        }
                        continue;
                    }

                    case KeyEvent.VK_DELETE: //{{{ DEL
                    {
                        // currently doesn't allow del under prompt characters

                        if (debugMode) {
                            debug("hit del, curPos=" + curPos + ", text='" + text + "'");
                        }

                        char ch;
                        cursorsave();
                        String s = rightTrimString(text.toString());
                        int swidth = gfx.getCharCellsOccupied(s);
                        int norm = s.length();
                        int lchar = lastChar - (swidth - norm);

                        for (int i = curPos; i < lchar; i++) {
                            ch = ' ';
                            if (!secure) {
                                ch = text.charAt(i + 1);
                            } else {
                                ch = (i + 1) <= lchar ? secureChar : ' ';
                            }
                            if (ch == ' ') {
                                ch = promptChar;
                            }
                            if (debugMode) {
                                debug("ch=" + (int) ch);
                            }
                            putChar(ch);
                            text.setCharAt(i, text.charAt(i + 1));
                            cursorforward();
                        }

                        // wipe out rightmost character
                        putChar(promptChar);

                        cursorrestore();
                        gfx.setCursor(cx, cy);

                        if (lchar >= 0) {
                            text.setCharAt(lchar, ' ');
                        }

                        dataModified = true;
                        refresh();
                        continue;
                    }

//}}} DEL

                    case KeyEvent.VK_INSERT:
//{{{ Cursor Insert
                    {
                        insertMode = !insertMode;
                        gfx.setCursorType(insertMode ? 1 : 0);
                        continue;
                    }

//}}} Cursor Insert
                }

            } //else
            if (debugMode) {
                debug("char hit..");
            }

            // the value of k can be modified above

            if (terminators != null) {
                if (debugMode) {
                    debug("term length: " + terminators.length);
                }

                for (int i = 0; i < terminators.length; i++) {
                    if (debugMode) {
                        debug("terminators[" + i + "]=" + terminators[i]);
                    }
                    if (debugMode && terminators[i] == null) {
                        debug("PROBLEM!");
                    }

                    if (k.equals(terminators[i])) {
                        terminator = k;
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }
                }
            }

            if (c != (char) 0xffff && c != KeyEvent.CHAR_UNDEFINED && isPrintable(c)) {

                if (forceUpperCase) {
                    c = Character.toUpperCase(c);
                }

                if (allowChars != null && !(allowChars.indexOf(c) >= 0)) {
                    beep();
                    continue;
                }

                if (debugMode) {
                    debug("Calling putChar(c), isSecure=" + secure);
                }

                int numCells = gfx.getCharCellsOccupied(c);

                if (insertMode) {
                    if (debugMode) {
                        debug("insert mode is on");
                    }
                    String s = rightTrimString(text.toString());
                    int swidth = gfx.getCharCellsOccupied(s);
                    int norm = s.length();
                    int lchar = lastChar - (swidth - norm);
                    if (lchar >= 0 && text.charAt(lchar) != ' ') {
                        continue;
                    }
                    char ch;
                    for (int i = lchar; i > curPos; i--) {
                        text.setCharAt(i, text.charAt(i - 1));
                    }
                    text.setCharAt(curPos, c);
                    cursorsave();
                    for (int i = curPos; i <= lchar; i++) {
                        ch = text.charAt(i);
                        if (!secure) {
                            putChar(ch);
                        } else {
                            if (i - 1 <= lchar) {
                                putChar(secureChar);
                            } else {
                                putChar(' ');
                            }
                        }
                        cursorforward();
                    }
                    cursorrestore();
                } else if (numCells > 1 && cx == endx) {
                    // do nothing here. need at least 2 cells to display a 2-byte char.
                    continue;
                }
                if (secure) {
                    putChar(secureChar);
                } else {
                    putChar(c);
                }

                if (debugMode) {
                    debug("curPos=" + curPos + ", c=" + c + ", cx=" + cx + ", cy=" + cy);
                }

                text.setCharAt(curPos, c);
                dataModified = true;
                refresh();
                if (debugMode) {
                    debug("text after putChar='" + text + "', cx=" + cx + ", cy=" + cy);
                }

                if ((numCells <= 1 && (cx < endx)) || (numCells > 1 && (cx < endx - 1))) {
                    curPos += 1;
                    cursorforward();
                    gfx.setCursor(cx, cy);
                } else {
                    if (auto) {
                        if (debugMode) {
                            debug("auto ending");
                        }
                        hideCursor();
                        if (advance) {
                            println("");
                        }
                        return (text.toString());
                    }
                }
            }
        }

    }

    @Override
    public String getString() {
        Container panel = getPanelForWindow();
        panel.addMouseListener(this);
        String result = inner_getString();
        panel.removeMouseListener(this);
        return (result);
    }

    private String inner_getString() {
        dataModified = false;
        requestFocus();
        showCursor();
        terminator = null;
        exitKey = null;
        Keyboard.clearBuffer();

        int code;

        cy = getCursorY();
        cx = getCursorX();

        if (debugMode) {
            debug("cx=" + cx + ", cy=" + cy);
        }

        gfx.setCursor(cx, cy);
        move(cy, cx);

        startx = cx;
        starty = cy;
        curpos = startpos = 0;
        endpos = -1;
        text = new StringBuffer();
        KeyValue k = null;
        code = 0;
        forcedTimeout = false;
        if (timeout > 0) {
            setTimeoutTimer(timeout);
        }

        while (true) {
            k = Keyboard.getChar();	// GUI autoterminator

            if (debugMode) {
                debug("key: " + k);
            }

            if (forcedTimeout) {
                hideCursor();
                println("");
                return (text.toString());
            }

            char c = k.getKeyChar();

            if (c == '\r') {
                k.setKeyCode(KeyEvent.VK_ENTER);
            } else if (c == '\b') {
                k.setKeyCode(KeyEvent.VK_BACK_SPACE);
            } else if (c == '\t') {
                k.setKeyCode(KeyEvent.VK_TAB);
            } else if (c == '\u007f') {
                k.setKeyCode(KeyEvent.VK_DELETE);
            } else if (c == '\u001b') {
                k.setKeyCode(KeyEvent.VK_ESCAPE);
            }

            code = k.getKeyCode();

            switch (code) {
                case KeyEvent.VK_INSERT:
//{{{ Cursor Insert
                {
                    insertMode = !insertMode;
                    if (insertMode) {
                        gfx.setCursorType(1);
                    } else {
                        gfx.setCursorType(0);
                    }
                    continue;
                }

//}}} Cursor Insert

                case KeyEvent.VK_LEFT: {
                    if (curpos > startpos) {
                        curpos--;
                        cursorback();
                        cursorupdate();
                    }
                    break;
                }

                case KeyEvent.VK_RIGHT: {
                    if (curpos <= endpos) {
                        curpos++;
                        cursorforward();
                        cursorupdate();
                    }
                    break;
                }

                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_END:
                    break; // currently no support for this

                case KeyEvent.VK_BACK_SPACE: //{{{ backspace
                {
                    // doesn't allow rubbing out of prompt characters
                    if (curpos > startpos) {
                        char ch;
                        curpos--;
                        cursorback();
                        cursorsave();
                        for (int i = curpos; i < endpos; i++) {
                            ch = text.charAt(i + 1);
                            updateChar(i, ch);
                            cursorforward();
                        }
                        updateChar(endpos, ' ');
                        endpos--;
                        text.setLength(endpos + 1);
                        cursorrestore();
                        dataModified = true;
                        cursorupdate();
                    }
                    break;
                }

//}}} backspace	}

                case KeyEvent.VK_DELETE: //{{{ DEL
                {
                    // currently doesn't allow del under prompt characters

                    if (debugMode) {
                        debug("hit del");
                    }

                    char ch;
                    if (curpos <= endpos) {
                        cursorsave();
                        for (int i = curpos; i < endpos; i++) {
                            ch = text.charAt(i + 1);
                            updateChar(i, ch);
                            cursorforward();
                        }
                        updateChar(endpos, ' ');
                        endpos--;
                        text.setLength(endpos + 1);
                        cursorrestore();
                        dataModified = true;
                        cursorupdate();
                    }

                    break;
                }

//}}} DEL
                default:
                {
                    if (debugMode) {
                        debug("char hit..");
                    }

                    if (code == KeyEvent.VK_ENTER) {
                        terminator = k;
                        hideCursor();
                        println("");
                        return (text.toString());
                    }

                    if (c != (char) 0xffff && c != KeyEvent.CHAR_UNDEFINED && isPrintable(c)) {
                        if (insertMode) {
                            updateChar((endpos + 1), ' ');
                            for (int i = endpos; i > curpos; i--) {
                                text.setCharAt(i, text.charAt(i - 1));
                            }
                            text.setCharAt(curpos, c);
                            cursorsave();
                            for (int i = curpos; i <= endpos; i++) {
                                char ch = text.charAt(i);
                                putChar(ch);
                                cursorforward();
                            }
                            cursorrestore();
                        }
                        updateChar(curpos, c);
                        curpos++;
                        cursorforward();
                        dataModified = true;
                        cursorupdate();
                    }
                }
            } // switch

        } // while

    }

    @Override
    public KeyValue getTerminator() {
        return (terminator);
    }

    @Override
    public KeyValue getExitKey() {
        return (exitKey);
    }

    private Object o = new Object();
    private int count = 0;

    private void waitFor() {
        synchronized (o) {
            count++;
            if (count == 1) {
                return;
            }
            if (timeoutTimer > 0L) {
                long currentTime = System.currentTimeMillis();
                try {
                    o.wait(timeoutTimer);
                } catch (Exception e) {
                    count--;
                }
                timeoutTimer -= System.currentTimeMillis() - currentTime;
                if (timeoutTimer <= 0L) {
                    timeoutTimer = 0L;
                    forcedTimeout = true;
                }
            } else {
                try {
                    o.wait();
                } catch (Exception e) {
                    count--;
                }
            }
        }
    }

    private void notifyOf() {
        synchronized (o) {
            if (count > 0) {
                count--;
            }
            try {
                o.notify();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void setGetStringTimeout(long millis) {
        timeout = millis;
    }

    @Override
    public void forceGetStringTimeout() {
        if (!forcedTimeout) {
            forcedTimeout = true;
            notifyOf();
        }
    }

    @Override
    public boolean isGetStringTimeout() {
        return (forcedTimeout);
    }

    @Override
    public void mousePressed(MouseEvent evt) {
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
    }

    @Override
    public void mouseExited(MouseEvent evt) {
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        if (debugMode) {
            debug("Called mouseReleased(" + evt + ")");
        }

        if (evt == null) {
            return;
        }

        int cellWidth = getCellWidth();
        if (cellWidth <= 0) {
            return;
        }

        int cellHeight = getCellHeight();
        if (cellHeight <= 0) {
            return;
        }

        int x = evt.getX();
        int y = evt.getY();

        int mouseClickX = x / cellWidth;
        int mouseClickY = y / cellHeight;

        if (debugMode) {
            debug("Calling fireActionEvent...");
        }
        fireActionEvent(new ActionEvent(this, 0, "MOUSE_RELEASED " + mouseClickX + ", " + mouseClickY));
    }

    @Override
    public void focusGained(FocusEvent evt) {
    }

    @Override
    public void focusLost(FocusEvent evt) {
        if (evt == null) {
            return;
        }
        if (!evt.isTemporary() && !forcedTimeout) {
            forceGetStringTimeout();		// cancel getChar() or getString().
        }
    }

    class keyboard {
        private KeyValue[] buffer = null;
        private final Object startEndLock = new Object();
        private int start = 0; // pointer to start
        private int end = 0; // pointer to one past end (next element that will
        // be empty)

        public keyboard(int buffersize) {
            buffer = new KeyValue[buffersize];
        }

        public void clearBuffer() {
            synchronized (startEndLock) {
                start = 0;
                end = 0;
            }
        } // ClearBuffer()

        public synchronized boolean putKey(KeyValue key) {
            if (debugMode) {
                debug("Called putKey(" + key + ")");
            }

            synchronized (startEndLock) {
                if (end == (start - 1)
                        || // buffer is full
                        end == (buffer.length - 1) && start == 0) // wrapped around case, buffer is full
                {
                    return (false);
                }
                KeyValue myKey = new KeyValue(key);
                buffer[end] = myKey;
                end++;
                if (end == buffer.length) {
                    end = 0;
                }
            }

            notifyOf();
            return (true);
        } // putKey()

        public synchronized KeyValue getKey() {
            KeyValue k;

            synchronized (startEndLock) {
                if (start == end) {
                    if (debugMode) {
                        debug("getKey() returning null");
                    }
                    return (null);
                }
                k = buffer[start];
                start++;
                if (start == buffer.length) {
                    start = 0;
                }
            }
            return (k);
        }

        public KeyValue getChar() {
            KeyValue k = null;

            while (k == null) {
                boolean waitFor = false;

                synchronized (startEndLock) {
                    if (start == end) {
                        waitFor = true;
                    }
                }
                if (waitFor) {
                    waitFor();
                    if (forcedTimeout) {
                        return (null);
                    }
                }

                k = getKey();

            }

            return (k);
        } // getChar()

    } // class Keyboard

    private volatile boolean paused = false;
    private static boolean isPrintAvailable = false;

    static {
        try {
            isPrintAvailable = true;

            String s = Utilities.getParameter("java.version");
            int check = 0;
            if (s != null) {
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c >= '0' && c <= '9') {
                        check++;
                        if (check == 1) {
                            // a leading 1 followed by another digit (10, 11) is not a 1.x version
                            if (c != '1' || (i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9')) {
                                break;
                            }
                            check++;
                        } else {
                            if (c <= '1') {
                                isPrintAvailable = false;
                            }
                            break;
                        }
                    }
                } // for
            } // if
        } catch (Throwable t) {
            isPrintAvailable = false;
        }
    }

    public void setPaused(boolean flag) {
        paused = flag;
    }

    public boolean isPaused() {
        return (paused);
    }

    class keyListener extends KeyAdapter {
        private keyboard myKeyboard;
        private KeyValue key = new KeyValue();

        private char bufferedKeyCode = (char) 0;

        public keyListener(keyboard myKeyboard) {
            this.myKeyboard = myKeyboard;
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (!getPanelForWindow().isVisible()) {
                return;
            }

            int code = e.getKeyCode();
            char c;

            if (bufferedKeyCode == KeyEvent.CHAR_UNDEFINED) {
                bufferedKeyCode = (char) 0;
            }

            if (code == KeyEvent.VK_CAPS_LOCK) {
                return;
            }
            if (code == KeyEvent.VK_PAUSE) {
                if (!isPaused()) {
                    setPaused(true);
                }
                key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
                key.setKeyCode(0);
                return;
            }

            if (code == KeyEvent.VK_PRINTSCREEN) // print screen is handled on key release
            {
                key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
                key.setKeyCode(0);
                return;
            }

            if (code == KeyEvent.VK_SHIFT) {
                key.setKeyModifier(key.getKeyModifier() | KeyValue.SHIFT);
            } else if (code == KeyEvent.VK_ALT) {
                key.setKeyModifier(key.getKeyModifier() | KeyValue.ALT);
            } else if (code == KeyEvent.VK_CONTROL) {
                key.setKeyModifier(key.getKeyModifier() | KeyValue.CONTROL);
            } else {

                if (e.isAltDown()) {
                    // need to check for alt combinations of
                    // numbers...

                    char c1 = e.getKeyChar();
                    // based on the key released,
                    if (c1 >= '0' && c1 <= '9') {
                        int digit = c1 - '0';
                        if (bufferedKeyCode < 9999) {
                            if (bufferedKeyCode == 0) {
                                bufferedKeyCode = (char) digit;
                            } else {
                                bufferedKeyCode *= 10;
                                bufferedKeyCode += digit;
                            }
                            return;
                        }

                        beep();
                        // too many chars, drop just this one
                        // key
                        bufferedKeyCode = KeyEvent.CHAR_UNDEFINED;
                        // just in case
                        key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
                        key.setKeyCode(0);
                        return;

                    } else {
                        bufferedKeyCode = (char) 0;
                    }
                } else {
                    bufferedKeyCode = (char) 0;
                }

                setPaused(false);
                c = e.getKeyChar();
                if (code == KeyEvent.VK_ENTER) {
                    c = '\r';
                }

                key.setKeyCode(code);
                key.setKeyChar(c);

                // Action keys are sent right away for processing by getString.
                // Other keys are delivered by the keyTyped or keyReleased methods,
                // so that the keyboard object returns the key with the correct keychar.

                if (isActionKey(e)) {
                    myKeyboard.putKey(new KeyValue(key));
                }

            } // else

            key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
            key.setKeyCode(KeyEvent.VK_UNDEFINED);
        } // keyPressed()

        @Override
        public void keyReleased(KeyEvent e) {
            if (!getPanelForWindow().isVisible()) {
                return;
            }

            int code = e.getKeyCode();
            int keymod = key.getKeyModifier();

            // up and down arrows without modifiers, and any TAB key event
            // without control or alt, are passed to the keyboard here
            if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                if (!e.isControlDown() && !e.isAltDown() && !e.isShiftDown()) {
                    myKeyboard.putKey(new KeyValue(e));
                }
            } else if (e.getKeyChar() == '\t' && !e.isControlDown() && !e.isAltDown()) {
                myKeyboard.putKey(new KeyValue(e));
            }

            if (code == KeyEvent.VK_ALT) {
                if (bufferedKeyCode != 0 && bufferedKeyCode != KeyEvent.CHAR_UNDEFINED) {
                    setPaused(false);
                    key.setKeyCode(bufferedKeyCode);
                    key.setKeyChar(bufferedKeyCode);
                    myKeyboard.putKey(new KeyValue(key));
                    bufferedKeyCode = (char) 0;
                }

            } else if (code == KeyEvent.VK_PRINTSCREEN) {
                printScreen();
                key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
                key.setKeyCode(KeyEvent.VK_UNDEFINED);
                return;
            }

            if (code == KeyEvent.VK_SHIFT && (keymod & KeyValue.SHIFT) != 0) {
                key.setKeyModifier(keymod & ~KeyValue.SHIFT);
            } else if (code == KeyEvent.VK_ALT && (keymod & KeyValue.ALT) != 0) {
                key.setKeyModifier(keymod & ~KeyValue.ALT);
            } else if (code == KeyEvent.VK_CONTROL && (keymod & KeyValue.CONTROL) != 0) {
                key.setKeyModifier(keymod & ~KeyValue.CONTROL);
            }

        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (!getPanelForWindow().isVisible()) {
                return;
            }

            if (isActionKey(e)) {
                return;
            }

            char c = e.getKeyChar();
            if (c == (char) 0xFFFF || c == (char) 0xffff) {
                return;
            }

            if (bufferedKeyCode != 0) {
                return;
            }

            int code = e.getKeyCode();
            if (code == KeyEvent.VK_ENTER) {
                c = '\r';
            }
            key.setKeyChar(c);
            key.setKeyCode(code);
            if (e.getKeyChar() != '\t') // tab is held off until keyReleased
            // handler.
            myKeyboard.putKey(new KeyValue(key));
            else {
                key.setKeyModifier(0);
            }

            key.setKeyChar(KeyEvent.CHAR_UNDEFINED);
            key.setKeyCode(KeyEvent.VK_UNDEFINED);

        }

        private boolean isActionKey(KeyEvent e) {

            if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                return (false);
            }

            if (e.isActionKey()) {
                return (true);
            }

            int keyCode = e.getKeyCode();

            return (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_PRINTSCREEN);
        }

    } // class keyListener

    class itemListener implements ItemListener // Checkbox listeners
    {
        @Override
        public void itemStateChanged(ItemEvent e) {
            String c = (String) e.getItem();
            CheckboxMenuItem item = (CheckboxMenuItem) e.getSource();

            int index = -1;

            if ((index = c.indexOf("x")) >= 0) {
                int col;
                int line = col = 0;

                try {
                    col = Integer.valueOf(c.substring(0, index).trim());
                } catch (Exception e2) {
                    return;
                }
                try {
                    line = Integer.valueOf(c.substring(index + 1).trim());
                } catch (Exception e2) {
                    return;
                }

                if (curScreenState >= 0) {
                    screenMenuItem[curScreenState].setState(false);
                }

                for (int i = 0; i < screenMenuItem.length; i++) {
                    if (c.equals(screenMenuItem[i].getLabel())) {
                        curScreenState = i;
                        break;
                    }
                }

                item.setState(true);
                setScreenResolution(line, col);
                return;
            }

            // check if we are switching point size
            if ((index = c.indexOf("pt")) >= 0) {
                int size = 0;

                try {
                    size = Integer.valueOf(c.substring(0, index).trim());
                } catch (Exception e2) {
                    return;
                }

                if (curFontState >= 0) {
                    fontMenuItem[curFontState].setState(false);
                }
                for (int i = 0; i < fontMenuItem.length; i++) {
                    if (c.equals(fontMenuItem[i].getLabel())) {
                        curFontState = i;
                        break;
                    }
                }

                item.setState(true);
                setFontSize(size);
                return;
            }

            if (((Menu) item.getParent()).getLabel().equals("Foreground Color")) {
                Integer i;

                i = colorHash.get(c);
                if (i == null) {
                    return;
                }

                if (curFGState >= 0) {
                    fgMenuItem[curFGState].setState(false);
                }

                for (int j = 0; j < fgMenuItem.length; j++) {
                    if (c.equals(fgMenuItem[j].getLabel())) {
                        curFGState = j;
                        break;
                    }
                }

                item.setState(true);

                setDefaultColors(i.intValue(), curBG);
                return;
            }

            if (((Menu) item.getParent()).getLabel().equals("Background Color")) {
                Integer i;

                i = colorHash.get(c);
                if (i == null) {
                    return;
                }

                if (curBGState >= 0) {
                    bgMenuItem[curBGState].setState(false);
                }

                for (int j = 0; j < bgMenuItem.length; j++) {
                    if (c.equals(bgMenuItem[j].getLabel())) {
                        curBGState = j;
                        break;
                    }
                }

                item.setState(true);

                setDefaultColors(curFG, i.intValue());
                return;
            }

            if (((Menu) item.getParent()).getLabel().equals("Cursor type")) {
                if (curCursorState >= 0) {
                    cursorMenuItem[curCursorState].setState(false);
                }

                for (int j = 0; j < cursorMenuItem.length; j++) {
                    if (c.equals(cursorMenuItem[j].getLabel())) {
                        curCursorState = j;
                        break;
                    }
                }

                item.setState(true);

                if (c.equals("Block")) {
                    gfx.setCursorType(0);
                }
                if (c.equals("Underline")) {
                    gfx.setCursorType(1);
                }

                return;
            }

        }
    }

    class mouseListener extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent e) {
            if ((menu != null) && (e.isPopupTrigger())) {
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if ((menu != null) && (e.isPopupTrigger())) {
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    class actionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("Print Screen")) {
                printScreen();
            }
        }
    }

    /**
     * clear the screen
     */
    @Override
    public void clearScreen() {
        fireActionEvent(new ActionEvent(this, 0, "CLEAR_SCREEN"));
        for (int ty = 0; ty < getLines(); ty++) {
            move(ty, 0);
            inner_clrtoeol();
        }
        move(0, 0);
        forceRefresh();
    }
}
