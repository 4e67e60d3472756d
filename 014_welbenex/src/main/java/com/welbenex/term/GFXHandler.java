/*
 * Renders a text-terminal screen as a grid of AWT or Swing components. Each print at the cursor
 * becomes a label, or an editable input field when attribute bit 0x20000000 is set, placed in
 * pixels by cell width and height and indexed per line in fieldsByLine. getString finds the field
 * at the cursor, gives it focus, listens to its keys and blocks on the monitor o until keyReleased
 * sees a terminator or exit key, or focusGained reports that focus moved elsewhere. setAttributes
 * packs color indexes into an attribute word and tracks the reverse, underline and highlight
 * modes, and the inner font class derives cell metrics from configurable parameters. The
 * constructor builds the panel before setFontSize, which lays out the grid, and refresh repaints
 * only after addNotify has run.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Serves as the ScreenHandler and also as the focus and key listener for the input components it
 * creates, so all input handshaking goes through this one object.
 */
public class GFXHandler implements ScreenHandler, FocusListener, KeyListener {
    public static boolean debugMode = false;
    public static final int DEFAULT_LINES = 25;
    public static final int DEFAULT_COLUMNS = 80;
    private static final String preferredFontName = "Monospaced";

    /**
     * Foreground index is stored in bits 14-17 of the attribute word: index 5 << 14 gives 0x14000,
     * which lies inside fgColorMask.
     */
    private static final int fgShift = 14;
    /**
     * Background index is stored in bits 18-21: index 3 << 18 gives 0xC0000, which lies inside
     * bgColorMask.
     */
    private static final int bgShift = 18;

    private static final int fgColorMask = 0x03C000;
    private static final int bgColorMask = 0x3C0000;
    /**
     * Flag bits 22 and 23 record that a background or foreground index was actually supplied, so
     * setAttributes knows whether to change that color.
     */
    private static final int bgColorSetMask = 0x400000;
    private static final int fgColorSetMask = 0x800000;
    /**
     * Covers bits 14-23, that is both color fields and both set-flags, so clearing it strips all
     * color information before setAttributes rebuilds it.
     */
    private static final int colorMask = 0xFFC000;
    /**
     * ANDed into the incoming attributes in setAttributes, so only the bits it keeps can reach the
     * mode checks that follow.
     */
    private static final int mask = 0x51FFFCBC;
    
    /**
     * Grid size in character cells; fieldsByLine needs at least this many slots, and move rejects
     * positions outside it.
     */
    private int lines = DEFAULT_LINES;
    private int columns = DEFAULT_COLUMNS;
    
    /**
     * Reset on entry by getString and waitForTerminatorKey, set by forceGetStringTimeout, and read
     * back by isGetStringTimeout.
     */
    private boolean forcedTimeout = false;
    
    /**
     * The constructor decides this by trying to build a JLabel; it then picks Swing or AWT for the
     * panel and for every field component.
     */
    private boolean isJFC = false;  // is Swing available?
    private Container panelForWindow = null;
    
    /**
     * A value of -1 makes getCellWidth and getCellHeight recompute lazily from plainFont;
     * setFontSize resets both to -1 when the font changes.
     */
    private int cellWidth = -1;         // width of a character cell in pixels
    private int cellHeight = -1;        // height of a character cell in pixels
    
    /**
     * Cursor position in cells, not pixels; print multiplies it by the cell size to place
     * components.
     */
    private int cursorx = 0;
    private int cursory = 0;

    /**
     * Palette indexes; -1 means not yet set. The curIndex pair mirrors curFG and curBG so
     * setAttributes can skip palette lookups when an index is unchanged.
     */
    private int defaultFG = -1;
    private int defaultBG = -1;
    private int curIndexFG = -1;
    private int curIndexBG = -1;

    /**
     * Raw attribute word as last passed to setAttributes, before masking; print reads its field
     * bit and getAttributes returns it.
     */
    private int curAttr = 0;            // current display attributes
    
    /**
     * Colors given to each label created by print, and swapped in place while reverse mode is
     * active.
     */
    public Color curFG;
    public Color curBG;

    private int curFontSize = 12;       // current font size (if 12-point, this is 12)
	private boolean reverseMode = false;       // is reverse mode active?
	private boolean underlineMode = false;     // is underline mode active?
	private boolean highlightMode = false;     // is highlight mode active?
	/**
	 * Set when setAttributes swaps the colors for reverse mode, so the swap is undone exactly once
	 * when reverse mode turns off.
	 */
	private boolean reverseIt = false;         // did the attributes setting reverse it?
	private boolean leftlineMode = false;      // is leftline mode active?
	private boolean overlineMode = false;      // is overline mode active?
	private boolean gridlineMode = false;     // is gridline mode active?
    
    /**
     * Created on the first addActionListener and set back to null by removeAllActionListeners, so
     * every use checks it for null first.
     */
    private java.util.Vector<ActionListener> actionListeners = null;
    
    /**
     * getSecureChar uses secureChar only after setSecureChar has set secureCharSet; before that it
     * consults a parameter or falls back to '*'.
     */
    private char secureChar = ' ';      // secure character
    private boolean secureCharSet = false;

    /**
     * Set by getString when the value it returns differs from the field's text before editing.
     */
    private boolean dataModified = false;
    
    /**
     * One vector per screen line, null until the first print on that line; print keeps each vector
     * ordered by starting pixel x, largest first, which is the order getFieldAt relies on.
     */
    private java.util.Vector<GFXHandlerField> fieldsByLine[] = null;
    
    /**
     * Set by print, clearScreen and forceRefresh; refresh repaints only while it is true.
     */
    private boolean isDirty = false;    // is the display dirty?

    private KeyValue terminator = null;    // the KeyValue used to terminate getString()
    private KeyValue exitKey = null;       // the KeyValue used to leave input without terminating
    /**
     * Incremented by every print in field mode, including prints that replace a field, and reset
     * to zero by clearScreen.
     */
    private int numInputFields = 0;        // number of input fields
    private String allowChars = null;      // allow these characters in input fields
    private boolean forceUppercase = false; // force uppercase in input fields
    /**
     * Checked by keyReleased; a released key equal to any entry becomes the terminator and wakes
     * the waiting getString.
     */
    private KeyValue[] terminatorsToListenFor = null;   // key values that will terminate getString
    /**
     * innerRefresh does nothing until addNotify sets this, so repaints requested earlier stay
     * pending.
     */
    private boolean addNotifyCalled = false;
    
    public font curFont;
	public font boldFont;
	public font plainFont;
    
    
    /**
     * listenForFocus is true only while waitForFocusChange blocks. focusLost then arms
     * focusLostTrigger, and the next focusGained records the new owner in focusComponent and wakes
     * the waiter.
     */
    private boolean listenForFocus = false;
    private Component focusComponent = null;
    private boolean focusLostTrigger = false;

    
    /**
     * Built lazily by createPanel, and only when Swing is available.
     */
    private GFXHandlerJFC termJFC;
    /**
     * Monitor that guards the key and focus state; getString and waitForTerminatorKey wait on it
     * and the listeners notify it.
     */
    private final Object o = new Object();
    /**
     * Pixel size of the grid; setScreenResolution updates it in place under its own lock, and
     * getPreferredSize hands out this same object.
     */
    private Dimension pSize = new Dimension(0, 0);

    
    /**
     * Every call site checks debugMode first, so this writes to standard output only in debug
     * mode.
     */
    public static void debug(String s) {
        System.out.println("GFXHandler: " + s);
    }
    
    static {
        try {
            String s = Utilities.getParameter("java.version");
            int cnt = 0;
            if (s != null) {
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c >= '0' && c <= '9') {
                        cnt++;
                        if (cnt == 1 && c == '1')
                            cnt++;
                        else
                            break;
                    }
                }
            }
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Uses a 25 x 80 grid; the full constructor starts from black and light gray palette indexes,
     * and addNotify later replaces them with the panel's own colors.
     */
    public GFXHandler()
        throws Throwable
    {
        this("Console", Color.black, Color.lightGray, DEFAULT_LINES, DEFAULT_COLUMNS);
    }
    
    /**
     * Keeps the 25 x 80 grid and the black and light gray starting colors, changing only the
     * title.
     */
    public GFXHandler(String title)
        throws Throwable
    {
        this(title, Color.black, Color.lightGray, DEFAULT_LINES, DEFAULT_COLUMNS);
    }
    
    /**
     * Passes the colors on together with the default 25 x 80 grid.
     */
    public GFXHandler(String title, Color fgColor, Color bgColor)
        throws Throwable
    {
        this(title, fgColor, bgColor, DEFAULT_LINES, DEFAULT_COLUMNS);
    }
    
    /**
     * The order of steps matters. fieldsByLine is allocated first because setFontSize calls
     * setScreenResolution, which calls clearScreen and walks it. The panel is created before
     * setFontSize because font metrics come from its Graphics and setScreenResolution sizes it.
     */
    public GFXHandler(String title, java.awt.Color fgColor, java.awt.Color bgColor, int lines, int columns)
        throws Throwable
    {
        if (debugMode)
            debug("Called GFXHandler(), lines=" + lines);
        
        this.lines = lines;
        this.columns = columns;
        
        // An array of a generic type can only be created raw, so this is an unchecked assignment.
        fieldsByLine = new java.util.Vector[lines];
        
        String region = null;
        String lang = null;

        try {
            region = Utilities.getParameter("user.region");
        }
        catch (Exception e) {
            // Do nothing.
        }
        
        if (region == null)
            region = "US";
        
        try {
            lang = Utilities.getParameter("user.language");
        }
        catch (Exception e) {
            // Do nothing.
        }
        
        if (lang == null)
            lang = "en";

        // Looks up the size from most to least specific: for language fr and region CA it tries
        // console_font_size_fr_CA, then console_font_size_fr, then console_font_size.
        String size = Utilities.getParameter("console_font_size_" + lang + "_" + region);

        if (size == null)
            size = Utilities.getParameter("console_font_size_" + lang);

        if (size == null)
            size = Utilities.getParameter("console_font_size");

        // If no parameter is found, or the text fails to parse, the font size is 12.
        if (size == null)
            curFontSize = 12;
        else {
            try {
                curFontSize = Utilities.parseInt(size);
            }
            catch (Exception e) {
                curFontSize = 12;
            }
        }
        
        // Constructing a JLabel throws an Error, such as NoClassDefFoundError, when Swing classes
        // are absent, which is why Throwable and not only Exception is caught.
        try {
            new JLabel();
            isJFC = true;
        }
        catch (Throwable t) {
            isJFC = false;
        }
        
        // Needs isJFC to be decided first, because that choice selects the Swing or the AWT panel.
        panelForWindow = createPanel();
        
        setFontSize(curFontSize);
        
        // Maps the starting colors to their nearest palette indexes, so curFG and curBG always
        // hold palette colors and the defaults hold indexes.
        int fg = ScreenProperty.getClosestColorIndex(Color.black);
        int bg = ScreenProperty.getClosestColorIndex(Color.lightGray);

        curFG = ScreenProperty.getColorObject(fg);
        curBG = ScreenProperty.getColorObject(bg);
        setDefaultColors(fg, bg);
    }
    
    /**
     * Both kinds of panel receive this handler; the Swing one is built through a lazily created
     * GFXHandlerJFC helper.
     */
    private Container createPanel() {
        if (isJFC) {
            if (termJFC == null)
                termJFC = new GFXHandlerJFC();
            
            return termJFC.createPanel(this);
        }
        else
            return new AWTPanel(this);
    }
    
    /**
     * Runs once the panel is attached. It replaces the default colors with the panel's actual
     * colors mapped to the nearest palette entries, then forces a repaint, since innerRefresh
     * skipped any repaint requested before addNotifyCalled was set.
     */
    public void addNotify() {
        addNotifyCalled = true;
        
        Container c = getPanelForWindow();
        
        Color fgColor = c.getForeground();
        Color bgColor = c.getBackground();
        int fg = ScreenProperty.getClosestColorIndex(fgColor);
        int bg = ScreenProperty.getClosestColorIndex(bgColor);

        curFG = ScreenProperty.getColorObject(fg);
        curBG = ScreenProperty.getColorObject(bg);
        setDefaultColors(fg, bg);
        forceRefresh();
        refresh();
    }
    
    private int getNumberOfInputFields() {
        return numInputFields;
    }
    
    /**
     * Walks up the parent chain and returns null for a component not yet inside any window, in
     * which case getString returns null at once.
     */
    private Window getWindowForComponent(Component c) {
        while (c != null) {
            if (c instanceof Window)
                return (Window)c;
            
            c = c.getParent();
        }
        
        return null;
    }
    
    /**
     * Finds the entry on row y that covers cell x. The column is turned into a pixel x and tested
     * against each entry's bounds. Example: cell width 8 and x = 10 give pixel 80, so a field at
     * r.x = 80 with width 45 matches. Because entries run right to left, the loop skips entries
     * that start right of the point and stops at the first whose right edge lies left of it. y
     * must be within 0..lines-1.
     */
    private GFXHandlerField getFieldAt(int y, int x) {
        int column = x * getCellWidth();

        java.util.Vector v = fieldsByLine[y];
        
        if (v == null)
            return null;
        
        for (int i = 0; i < v.size(); i++) {
            GFXHandlerField field = (GFXHandlerField)v.elementAt(i);
            
            Rectangle r = field.getBounds();
            
            if (column < r.x)
                continue;
            
            if (column > r.x + r.width)
                break;

            return field;
        }
        
        return null;
    }
    
    
    /**
     * Labels yield null; fields yield their text. A component that does not match the expected
     * class throws ClassCastException here, which is caught and also yields null.
     */
    private String getFieldValue(Component c) {
        try {
            if (isJFC) {
                if (c instanceof javax.swing.JLabel)
                    return null;
                
                return ((JTextField)c).getText();
            }
            else {
                if (c instanceof java.awt.Label)
                    return null;
                
                return ((TextField)c).getText();
            }
        }
        catch (Exception e) {
            if (debugMode)
                e.printStackTrace(System.out);
        }
        
        return null;
    }
    
    /**
     * When the entry has no component yet, its stored text is returned instead.
     */
    private String getFieldValueAt(int y, int x) {
        if (debugMode)
            debug("Called getFieldValueAt(" + y + ", " + x + ")");
        
        GFXHandlerField field = getFieldAt(y, x);

        if (field == null) {
            if (debugMode)
                debug("field is null!");
            return null;
        }
        
        Component c= field.getComponent();
        
        if (c == null)
            return field.getText();
        
        return getFieldValue(c);
    }
    
    /**
     * Returns false and leaves isDirty set when called before addNotify, so a later refresh tries
     * again.
     */
    private boolean innerRefresh() {
        if (debugMode)
            debug("Called innerRefresh()");
        
        if (!addNotifyCalled)
            return false;
        
        Container c = getPanelForWindow();
        
        if (c != null)
            c.repaint();
        
        isDirty = false;
        
        if (debugMode)
            debug("Done with innerRefresh()");
        
        return true;
    }
    
    private void scroll() {
    }
    
    /**
     * Acts only after focusLost has armed the trigger. It records the new focus owner and clears
     * terminator and exitKey, so getString can tell that the wait ended because focus moved and
     * not because of a key.
     */
    public void focusGained(FocusEvent e) {
        synchronized (o) {
            if (focusLostTrigger) {
                focusComponent = e.getComponent();
                focusLostTrigger = false;
                terminator = null;
                exitKey = null;
                notifyOfFocusChange();
            }
        }
    }
            
    /**
     * Ignored unless a wait is in progress, and ignored for temporary losses such as focus passing
     * to another window, so only a real move inside the window ends input.
     */
    public void focusLost(FocusEvent e) {
        synchronized (o) {
            if (!listenForFocus)
                return;
            
            if (e == null || e.isTemporary())
                return;
            
            focusComponent = null;
            focusLostTrigger = true;
        }
    }
    
    /**
     * Holds o only while waiting; o.wait releases it, so the listeners can enter and call notify.
     * There is no loop around the wait, so any single notify ends it. An interrupt is swallowed
     * and also ends it.
     */
    private void waitForFocusChange() {
        synchronized (o) {
            listenForFocus = true;

            try {
                o.wait();
            }
            catch (Exception e) {
                // Do nothing.
            }

            listenForFocus = false;
        }
    }
    
    /**
     * Wakes one waiter on o; when no thread is waiting the notification is simply lost.
     */
    private void notifyOfFocusChange() {
        synchronized (o) {
            try {
                o.notify();
            }
            catch (Exception e) {
                // Do nothing.
            }
        }
    }

    /**
     * Filters printable keys typed without modifiers. Keys outside allowChars are consumed. Under
     * forceUppercase a lowercase key is re-sent as its uppercase form with the shift mask and the
     * original is consumed; for example 'a' becomes 'A'. The re-sent event comes back through this
     * listener, but 'A' maps to itself, so it passes through unchanged.
     */
    public void keyPressed(KeyEvent e) {
        synchronized (o) {
            KeyValue k = new KeyValue(e);

           int modifier = k.getKeyModifier();
           char c = k.getKeyChar();

           if ((modifier == 0) && GFXHandler.isPrintable(c)) {
                if (((allowChars != null) && (allowChars.indexOf(c) < 0))) {
                    e.consume();
                    return;
                }

                if (forceUppercase) {
                    char c2 = Character.toUpperCase(c);

                    if (c != c2) {
                        Component cx = e.getComponent();
                        if (cx != null) {
                            cx.dispatchEvent(new KeyEvent(cx, e.getID(), e.getWhen(), e.getModifiers() | KeyEvent.SHIFT_MASK, e.getKeyCode(), c2));
                        }
                        e.consume();
                        return;
                    }
                }
           }
        }
    }
    
    /**
     * Applies the same character filter as keyPressed, then decides whether this release ends
     * input. A match in terminatorsToListenFor sets terminator. Otherwise unmodified Tab, Tab with
     * modifier 1, or Home and End with modifier 2 set exitKey. Either outcome wakes the waiting
     * getString.
     */
    public void keyReleased(KeyEvent e) {
        synchronized (o) {
            KeyValue k = new KeyValue(e);
            
            int modifier = k.getKeyModifier();
            int key = k.getKeyCode();
            
            char c = k.getKeyChar();
            
           if ((modifier == 0) && GFXHandler.isPrintable(c)) {
                if (((allowChars != null) && (allowChars.indexOf(c) < 0))) {
                    e.consume();
                    return;
                }
                    
                if (forceUppercase) {
                    char c2 = Character.toUpperCase(c);

                    if (c != c2) {
                        Component cx = e.getComponent();
                        if (cx != null) {
                            cx.dispatchEvent(new KeyEvent(cx, e.getID(), e.getWhen(), e.getModifiers() | KeyEvent.SHIFT_MASK, e.getKeyCode(), c2));
                        }
                        e.consume();
                        return;
                    }
                }
            }
            
            if (terminatorsToListenFor != null) {
                if (debugMode)
                    debug("terminatorsToListenFor.length=" + terminatorsToListenFor.length);
                
                for (int i = 0; i < terminatorsToListenFor.length; i++) {
                    if (debugMode)
                        debug("terminatorsToListenFor[" + i + "]=" + terminatorsToListenFor[i]);
                    
                    if (debugMode) {
                        if (terminatorsToListenFor[i] == null)
                            debug("PROBLEM!");
                    }
                    
                    // Clears exitKey so the caller sees exactly one reason for ending: the
                    // terminator.
                    if (k.equals(terminatorsToListenFor[i])) {
                        terminator = k;
                        exitKey = null;
                        notifyOfFocusChange();
                        return;
                    }
                }
            }

                // Any release that does not match a terminator clears a terminator left by an
                // earlier key.
                terminator = null;

            if (modifier == 1) {
                if (key == KeyEvent.VK_TAB) {
                    exitKey = k;
                    notifyOfFocusChange();
                    return;
                }
            }
            else if (modifier == 2) {
                if (key == KeyEvent.VK_HOME) {
                    exitKey = k;
                    notifyOfFocusChange();
                    return;
                }
                else if (key == KeyEvent.VK_END) {
                    exitKey = k;
                    notifyOfFocusChange();
                    return;
                }
            }
            else if (modifier == 0) {
                if (key == KeyEvent.VK_TAB) {
                    
                    exitKey = k;
                    notifyOfFocusChange();
                    return;
                }
            }
        }
    }
    
    /**
     * keyTyped carries the character that the text component actually inserts, so filtering here
     * is what keeps disallowed or lowercase characters out of the field.
     */
    public void keyTyped(KeyEvent e) {
        synchronized (o) {
            KeyValue k = new KeyValue(e);
            
            int modifier = k.getKeyModifier();
            char c = k.getKeyChar();
            if (modifier == 0 && GFXHandler.isPrintable(c)){
                if ((allowChars != null) && (allowChars.indexOf(c) < 0)) {
                    e.consume();
                    return;
                }

                if (forceUppercase) {
                    char c2 = Character.toUpperCase(c);

                    if (c != c2) {
                        Component cx = e.getComponent();
                        if (cx != null) {
                            cx.dispatchEvent(new KeyEvent(cx, e.getID(), e.getWhen(), e.getModifiers() | KeyEvent.SHIFT_MASK, e.getKeyCode(), c2));
                        }
                        e.consume();
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Treats control characters below space, DEL (127) and 0xFFFF, the value of
     * KeyEvent.CHAR_UNDEFINED, as not printable; everything else passes.
     */
    public static final boolean isPrintable(char ch) {
        if (ch < ' ' || ch == 127 || ch == 65535)
            return false;
        
        return true;
    }

    /**
     Outputs a string at the current cursor position.
     */
    public boolean print(java.lang.String text) {
        // Prints the trimmed text but uses the untrimmed length for the width and for the cursor
        // advance. Text that is all blanks creates no component unless it is a field, yet it still
        // moves the cursor.
        if (debugMode)
            debug("Called print(" + text + ")");
        
        if (text == null)
            return false;
        
        // Bit 0x20000000 of the attribute word last set by setAttributes makes this text an
        // editable field instead of a label.
        boolean isField = (curAttr & 0x20000000) == 0x20000000;
        
        int len = text.length();
        
        String s2 = text.trim();
        
        int w = getCellWidth();
        int h = getCellHeight();
        
        int x = w * cursorx;
        int y = h * cursory;
        
        // Width in pixels is the length times the cell width plus 5: ten characters in 8-pixel
        // cells give 85 pixels.
        int myWidth = w * len + 5;
        int myHeight = h;
        
        if (isField || s2.length() > 0) {
            try {
                // A component name such as "Field (10, 3)" records the kind and the cell where it
                // started.
                String name = (isField ? "Field " : "Label ") + "(" + cursorx + ", " + cursory + ")";
                
                java.util.Vector v = fieldsByLine[cursory];
                
                // cursory must be within fieldsByLine; a value out of range throws here and is
                // caught below, so print returns false.
                if (v != null) {
                    int i;
                    int cnt = v.size();

                    // Is this a unique starting point?
                    
                    for (i = 0; i < cnt; i++) {
                        // If it's unique, allocate the component with the
                        // specified properties.
                        
                        GFXHandlerField ghf = (GFXHandlerField)v.elementAt(i);
                        
                        Rectangle r = ghf.getBounds();
                        
                        // Text printed at the same starting pixel replaces the old entry in the
                        // same slot. In the panel the old component, with its focus listener, is
                        // swapped for the new one, but only when the old component is still a
                        // child of this panel.
                        if (x == r.x) {
                            // If the text is in the same place but changed in length or changed between a label or
                            // to a field (i.e. became/unbecame reversed), then...
                            
                            // Remove the existing field...
                            
                            Component c = ghf.getComponent();
                            
                            v.removeElementAt(i);
                            
                            // Create a new field
                            
                            GFXHandlerField newField = new GFXHandlerField(name, isField, s2, len, x, y, myWidth, myHeight, isJFC, curFG, curBG);
                            
                            // Add the component representing this field...
                            
                            Container p = getPanelForWindow();
                            
                            if (p != null) {
                                // Holding the AWT tree lock makes the remove and the add a single
                                // step with respect to layout and painting.
                                synchronized (p.getTreeLock()) {
                                    if (c.getParent() == p) {
                                        if (ghf.isField())
                                            c.removeFocusListener(this);
                                        p.remove(c);
                                        Component c2 = newField.getComponent();
                                        if (isField)
                                            c2.addFocusListener(this);
                                        p.add(c2);
                                    }
                                }
                            }
                            
                            v.insertElementAt(newField, i);
                            break;
                        }
                        else if (x > r.x) {
                            // The line is kept in descending order of starting point,
                            // so insert the new one before the first smaller one
                            
                            GFXHandlerField newField = new GFXHandlerField(name, isField, s2, len, x, y, myWidth, myHeight, isJFC, curFG, curBG);
                            
                            // Add the component representing this field...
                            
                            Container p = getPanelForWindow();
                            
                            if (p != null) {
                                Component c = newField.getComponent();
                                if (c != null) {
                                    if (isField)
                                        c.addFocusListener(this);
                                    p.add(c);
                                }
                            }
                            
                            // Reached when the new x is greater than this entry's x; inserting
                            // before the first smaller starting point keeps the line ordered right
                            // to left.
                            v.insertElementAt(newField, i);
                            break;
                        }
                    }
                    
                    // i equals cnt only when the loop ran to the end without a break, meaning the
                    // new text starts left of every existing entry, so it goes last.
                    if (i == cnt) {
                        // Append at the end of the line
                        
                        GFXHandlerField ghf = new GFXHandlerField(name, isField, s2, len, x, y, myWidth, myHeight, isJFC, curFG, curBG);
                        
                        Container p = getPanelForWindow();
                        
                        if (p != null) {
                            Component c = ghf.getComponent();
                            if (c != null) {
                                if (isField)
                                    c.addFocusListener(this);
                                p.add(c);
                            }
                        }
                        
                        v.addElement(ghf);
                    }
                }
                else {
                    // The first print on a line creates that line's vector.
                    GFXHandlerField field = new GFXHandlerField(name, isField, s2, len, x, y, myWidth, myHeight, isJFC, curFG, curBG);
                    
                    Container p = getPanelForWindow();
                    
                    if (p != null) {
                        Component c = field.getComponent();
                        if (c != null) {
                            if (isField)
                                c.addFocusListener(this);
                            p.add(c);
                        }
                    }
                    
                    java.util.Vector v2 = new java.util.Vector();
                    v2.addElement(field);
                    fieldsByLine[cursory] = v2;
                }
            }
            catch (Exception e) {
                // On any failure print returns false without marking the screen dirty, counting a
                // field or moving the cursor.
                return false;
            }
            
            isDirty = true;
            
            if (isField)
                numInputFields++;
        }
        
        // The cursor stays on the same line and stops at the last column: with 80 columns, cursorx
        // 75 and len 10 it ends at 79.
        cursorx += len;
        if (cursorx >= columns)
            cursorx = columns - 1;
        
        return true;
    }
    
    /**
     Outputs a string at the current cursor position followed by an
     automatic carriage return.
     */
    public boolean println(java.lang.String text) {
        // Prints, then moves to column 0 of the next line. On the last line it calls scroll and
        // puts the cursor at column 0 of that same last line.
        print(text);
        
        if (cursory + 1 >= lines) {
            scroll();
            move(lines - 1, 0);
            return true;
        }
        else {
            move(cursory + 1, 0);
            return true;
        }
    }
    
    /**
     Gets a String of input.
     <br>
     @param curString The current value to be displayed.
     @param secure This indicates if the string should be displayed in secure mode.
     @param terminatorsToListenFor This is an array of the KeyValues that
     should be listened for as terminators.
     @param caretPosition The position of the cursor (a value of -1 will cause no change in caret position).
     @param allowChars Accept keystrokes for only these characters.
     @param forceUppercase Force uppercase.
     */
    public String getString(String curString, boolean isSecureClient, boolean secure, KeyValue[] terminatorsToListenFor, int caretPosition, boolean dataModifiedByClient, char secureChar, String allowChars, boolean forceUppercase, String myIP) {
        
        // Brings any pending paint up to date so the field's component exists and is placed before
        // focus is moved to it.
        if (debugMode)
            debug("Called getString(...), curString=" + curString + ", addNotifyCalled=" + addNotifyCalled + ", cursorx=" + cursorx + ", cursory=" + cursory);
        
        if (isDirty)
            refresh();
        
        // Input is possible only where print created a field covering the cursor cell; otherwise,
        // or when the component cannot be made or is not in a window, the result is null.
        GFXHandlerField field = getFieldAt(cursory, cursorx);
        
        if (field == null)
            return null;
        
        Component c = field.getComponent();
        
        if (c == null)
            return null;
        
        if (debugMode)
            debug("getting window for component");
        
        Window w = getWindowForComponent(c);
        
        if (w == null)
            return null;
        
        String value = null;
        
        // Clears the state of the previous call: the timeout flag, the key filters, the modified
        // flag and both end reasons.
        forcedTimeout = false;

        // The length of curString caps the returned value; a null curString gives 0.
        int origLength = 0;
        if (curString != null)
            origLength = curString.length();

        this.allowChars = allowChars;
        this.forceUppercase = forceUppercase;
        this.terminatorsToListenFor = terminatorsToListenFor;
        dataModified = false;
        
        terminator = null;
        exitKey = null;
        
        // Repeats until the window's focus owner is this component, or no component owns focus,
        // pausing 150 ms each pass so AWT can finish the transfer before the owner is checked
        // again.
        while (true) {
            Component fc1 = w.getFocusOwner();
            if ((fc1 == null) || (fc1 == c)) {
                break;
            }
            
            c.requestFocus();
            fc1.transferFocus();
            
            // Give AWT time to set up the focus correctly before we continue...
            
            try {
                Thread.sleep(150);
            }
            catch (Exception e) {
                // Do nothing.
            }
        }
        
        // Swing fields are JPasswordField, so secure mode sets the echo character and non-secure
        // mode sets 0 to show plain text. AWT fields only get an echo character when secure.
        if (isJFC) {
            try {
                if (secure)
                    ((JPasswordField)c).setEchoChar(getSecureChar());
                else
                    ((JPasswordField)c).setEchoChar((char)0);
            }
            catch (Exception e) {
                // Can't do this.
            }
            
            // A caretPosition of -1 leaves the caret alone; a position outside the text makes
            // Swing throw, which is caught and ignored.
            try {
                if (caretPosition >= 0) {
                    ((JTextComponent)c).setCaretPosition(caretPosition);
                    c.repaint();
                }
            }
            catch (Exception e2) {
                
            }
        }
        else {
            try {
                if (secure)
                    ((TextField)c).setEchoChar(getSecureChar());
            }
            catch (Exception e) {
                // Can't do this.
            }
        }

        // The text before editing, compared with the final value to decide dataModified.
        String oldValue = getFieldValue(c);
        
        // The key listener is attached only for the length of the wait, so the allowChars,
        // uppercase and terminator handling applies only to this field during this call.
        c.addKeyListener(this);
        
        if (debugMode)
            debug("waiting for focus change");
        
        // Blocks the calling thread until keyReleased or focusGained calls notifyOfFocusChange.
        waitForFocusChange();
        
        if (debugMode)
            debug("Done...");
        

        c.removeKeyListener(this);
        
        value = getFieldValue(c);
        
        if (debugMode)
            debug("value=" + value + ", terminator=" + terminator + ", exitKey=" + exitKey);
        
        // Make sure we're not longer that we started...
        
        if (value != null) {
            // The value cannot grow past the starting length: with curString "ABC" and typed text
            // "ABCDE" the result is "ABC"; with a null curString any text becomes "".
            if (value.length() > origLength)
                value = value.substring(0, origLength);
        }
        
        try {
            // Neither a terminator nor an exit key ended the wait, so focus moved. When it moved
            // to another component, that component's pixel location is turned into cells and
            // reported to action listeners.
            if (terminator == null && exitKey == null) {
                if (focusComponent == null || focusComponent == c) {
                    if (debugMode)
                        debug("Focus component is null or same as c, focusComponent=" + focusComponent);
                    
                    focusComponent = null;
                }
                else {
                    // If we can calculate a new cursor position, do it...
                    
                    Point loc = focusComponent.getLocation();
                    
                    focusComponent = null;
                    
                    int w2 = getCellWidth();
                    int h2 = getCellHeight();
                    
                    
                    // Skipped while the cell size is unknown, which also avoids dividing by zero.
                    if (w2 > 0 && h2 > 0) {
                        int x2 = loc.x / w2;
                        int y2 = loc.y / h2;
                        
                        if (debugMode)
                            debug("Calling fireActionEvent...");
                        
                        exitKey = null;
                        // Example: a component at pixel (160, 45) with 8 x 18 cells gives the
                        // command "MOUSE_RELEASED 20, 2", that is column first, then row.
                        fireActionEvent(new ActionEvent(this, 0,
                            "MOUSE_RELEASED " + x2 + ", " + y2));
                        
                        if (value != null) {
                            if (!value.equals(oldValue))
                                dataModified = true;
                        }
                            
                        
                        return value;
                    }
                }
            }
        }
        catch (Exception e) {
            if (debugMode)
                e.printStackTrace(System.out);
        }
        
        if (debugMode)
            debug("returning value='" + value + "', terminator=" + terminator + ", exitKey=" + exitKey);

        // dataModified becomes true only when a non-null value differs from the text before
        // editing; a null value leaves it false.
        if (value != null) {
            if (!value.equals(oldValue))
                dataModified = true;
        }
        
        return value;
    }
    
    /**
     Gets a String of input with current display attributes.
     */
    public String getString() {
        // Resets the timeout flag and always returns null.
        forcedTimeout = false;
        return null;
    }
    
    /**
     Waits for a terminator key but does not get a String.
     This is useful if the cursor is positioned put of bounds.
     */
    public void waitForTerminatorKey(KeyValue[] terminatorsToListenFor) {
        // Waits like getString but listens on the whole window, so it works when the cursor is on
        // no field. It returns at once when the panel is not inside a window. The allowChars and
        // forceUppercase values from the last getString still apply in keyReleased.
        forcedTimeout = false;

        Container c = getPanelForWindow();
        
        Window w = getWindowForComponent(c);
        
        if (w == null)
            return;
        
        if (debugMode)
            debug("Calling addKeyListener...");
        
        this.terminatorsToListenFor = terminatorsToListenFor;
        // Attached only for the wait and removed right afterwards, so window key events are not
        // handled outside this call.
        w.addKeyListener(this);
        
        if (debugMode)
            debug("waiting for focus change");
        
        waitForFocusChange();
        
        if (debugMode)
            debug("Done...");
        
        w.removeKeyListener(this);
        
    }
    
    /**
     * Holds the key that ended the last wait, or null when input ended by an exit key or by a
     * focus move; it is cleared at the start of each getString.
     */
    public KeyValue getTerminator() {
        return terminator;
    }
    
    /**
     * Holds the Tab, Home or End key that ended the last wait, or null; keyReleased never leaves
     * it set together with a terminator.
     */
    public KeyValue getExitKey() {
        return exitKey;
    }
    
    /**
     Clears the screen.
     */
    public void clearScreen() {
        // Detaches this handler as focus listener from every field, empties each line vector but
        // keeps the vector object, and removes every component from the panel. It then resets the
        // field count and puts the cursor at 0, 0.
        for (int i = 0; i < lines; i++) {
            java.util.Vector v = fieldsByLine[i];
            
            if (v != null) {
                int cnt = v.size();
                
                for (int j = 0; j < cnt; j++) {
                    GFXHandlerField ghf = (GFXHandlerField)v.elementAt(j);
                    
                    if (ghf.isField()) {
                        Component c = ghf.getComponent();
                        if (c != null)
                            c.removeFocusListener(this);
                    }
                }
                
                v.removeAllElements();
                
                isDirty = true;
            }
        }
        
        // Removing every child here is what makes the old text vanish; the emptied vectors only
        // stop later lookups from finding it.
        Container p = getPanelForWindow();
        if (p != null)
            p.removeAll();
        
        numInputFields = 0;
        
        move(0, 0);
    }
    
    /**
     Clears the screen to the end of a line.
     */
    public void clrtoeol() {
    }
    
    public void clrtobot() {
    }
    
    public void showCursor() {
    }
    
    public void hideCursor() {
    }
    
    /**
     * Returns true without repainting when nothing changed; otherwise returns innerRefresh's
     * result, which is false before addNotify.
     */
    public boolean refresh() {
        if (isDirty)
            return innerRefresh();

        return true;
    }
    
    /**
     Sets default fg and bg colors.
     If -1 is passed for either value, the current color
     setting for that value does not change.
     This change is NOT immediate.
     */
    public boolean setDefaultColors(int fg, int bg) {
        // Only stores the indexes and marks the screen dirty. The current colors change only
        // through clearAttributes, or through setAttributes when given fg 2 or bg 0.
        if (fg >= 0)
            defaultFG = fg;
        
        if (bg >= 0)
            defaultBG = bg;
        
        forceRefresh();
        return true;
    }
    
    /**
     Sets default fg and bg colors.
     If null is passed for either value, the current color
     setting for that value does not change.
     This change is NOT immediate.
     */
    public boolean setDefaultColors(Color fg, Color bg) {
        // A null color becomes -1, which the int overload treats as no change.
        int fgi = -1;
        if (fg != null)
            fgi = ScreenProperty.getClosestColorIndex(fg);
        
        int bgi = -1;
        if (bg != null)
            bgi = ScreenProperty.getClosestColorIndex(bg);
        
        return setDefaultColors(fgi, bgi);
    }
    
    /**
     * Resizes the grid. fieldsByLine only ever grows, because Arrays.copyOf pads with nulls. The
     * panel is sized to cells times grid: 8 x 18 cells with 80 x 25 give 640 x 450 pixels. The
     * screen is then cleared and the old cursor restored; if it no longer fits, move rejects it
     * and the cursor stays at 0, 0.
     */
    public boolean setScreenResolution(int lines, int columns) {
        if (debugMode)
            debug("Called setScreenResolution(" + lines + ", " + columns + ")");
        
        hideCursor();
        
        this.lines = lines;
        this.columns = columns;
        
        if (fieldsByLine.length < lines)
            fieldsByLine = java.util.Arrays.copyOf(fieldsByLine, lines);
        
        int height = getCellHeight() * lines;
        int width = getCellWidth() * columns;
        
        synchronized (pSize) {
            pSize.width = width;
            pSize.height = height;
        }
        
        // The panel must already exist, which is why the constructor creates it before calling
        // setFontSize.
        getPanelForWindow().setSize(width, height);
        
        int cx = cursorx;
        int cy = cursory;
        
        clearScreen();
        move(cy, cx);
        
        return true;
    }
    
    /**
     Gets the character cell width in pixels.
     */
    public int getCellWidth() {
        // plainFont must exist when the width is first computed; setFontSize builds it before
        // anything reads the width.
        if (cellWidth < 0)
            cellWidth = plainFont.getWidth();
        
        return cellWidth;
    }
    
    /**
     Sets the character cell width in pixels.
     This value will not be used for layout purposes in the implementation of ScreenHandler
     if the platform does not need this information.
     */
    public void setCellWidth(int width) {
        cellWidth = width;
    }
    
    /**
     Gets the character cell height in pixels.
     */
    public int getCellHeight() {
        // Adds one pixel to the font's line height: a font height of 17 gives 18-pixel cells.
        if (cellHeight < 0)
            cellHeight = plainFont.getHeight() + 1;
        
        return cellHeight;
    }
    
    /**
     Sets the character cell height in pixels.
     This value will not be used for layout purposes in the implementation of ScreenHandler
     if the platform does not need this information.
     */
    public void setCellHeight(int height) {
        cellHeight = height;
    }
    
    /**
     Gets the current Font
     */
    public Font getFont() {
        return curFont.getFont();
    }
    
    /**
     Sets the current Font
     */
    public void setFont(Font f) {
        // Stores the family in the static defaultFontName, so it also applies to fonts built later
        // by other instances. Changing the family drops boldFont so that setFontSize does not take
        // its early return when only the family differs.
        if (f == null)
            return;

        if (!f.getName().equals(defaultFontName))
            boldFont = null;

        defaultFontName = f.getName();
        setFontSize(f.getSize());
    }
    
    /**
     * Returns early when the bold font already has this size. Otherwise it resets the cell size,
     * rebuilds the plain and bold fonts, lays out the grid again, which clears the screen, and
     * then shows and packs any enclosing Frame.
     */
    public boolean setFontSize(int size) {
        if (debugMode)
            debug("Called setFontSize(" + size + ")");
        
        if (boldFont != null) {
            if (boldFont.getSize() == size)
                return true;
        }
        
        curFontSize = size;
        
        setCellWidth(-1);
        setCellHeight(-1);
        
        Component c = getPanelForWindow();
        
        // Metrics come from the panel's Graphics, or from an offscreen image when the panel cannot
        // paint yet, so cell sizes are known before the window appears.
        plainFont = new font(size, false, c);
        boldFont = new font(size, true, c);
        
        curFont = plainFont;
        setScreenResolution(lines, columns);
        
        // Pack the Frame...
        
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        
        // Reached only when the panel already sits inside a Frame; on the first call from the
        // constructor it usually has no parent, so nothing is packed.
        if (c != null) {
            Frame f = (Frame)c;
            f.setVisible(true);
            f.pack();
        }
        
        return true;
    }
    
    /**
     Moves the cursor.
     */
    public boolean move(int y, int x) {
        // Any row or column outside the grid is rejected with false and the cursor stays where it
        // was.
        if ((y >= lines) || (x >= columns) || (y < 0) || (x < 0))
            return false;
        else {
            cursorx = x;
            cursory = y;
            return true;
        }
    }
    
    public int getLines() {
        return lines;
    }
    
    public int getColumns() {
        return columns;
    }
    
    /**
     Gets the cursor location.
     */
    public int getCursorX() {
        return cursorx;
    }
    
    public int getCursorY() {
        return cursory;
    }
    
    /**
     Beeps if display device has a beeper.
     */
    public void beep() {
        Utilities.beep();
    }
    
    public void setScrollable(boolean scrollable) {
        
    }
    
    /**
     Gets a panel of the class Component for which this screen/window is built.
     */
    public Container getPanelForWindow() {
        return panelForWindow;
    }
    
    public KeyValue getChar() {
        return null;
    }
    
    /**
     * Only marks the screen dirty; the repaint happens on the next refresh.
     */
    public void forceRefresh() {
        isDirty = true;
    }
    
    public void setGetStringTimeout(long millis) {
    }
    
    /**
     * Only sets the flag read by isGetStringTimeout; getString and waitForTerminatorKey clear it
     * again on entry.
     */
    public void forceGetStringTimeout() {
        if (!forcedTimeout) {
            forcedTimeout = true;
        }
    }
    
    public boolean isGetStringTimeout() {
        return forcedTimeout;
    }
    
    public boolean isDataModified() {
        return dataModified;
    }
    
    /**
     * Calls each listener on the calling thread, which after a focus move is the thread returning
     * from getString, while holding the vector's lock.
     */
    private void fireActionEvent(java.awt.event.ActionEvent evt) {
        if (debugMode)
            debug("Called fireActionEvent(" + evt + ")");
        
        if (actionListeners != null) {
            if (debugMode)
                debug("synchronized on actionListeners");
            
            synchronized (actionListeners) {
                for (int i = 0; i < actionListeners.size(); i++) {
                    ActionListener l = actionListeners.elementAt(i);
                    
                    if (debugMode)
                        debug("l=" + l);
                    
                    l.actionPerformed(evt);
                }
            }
        }
    }

    /**
     * Ignores null and duplicate listeners, and creates the list on first use.
     */
    public void addActionListener(ActionListener l) {
        if (l == null)
            return;
        
        if (actionListeners == null)
            actionListeners = new java.util.Vector<ActionListener>();
        
        synchronized (actionListeners) {
            if (!actionListeners.contains(l))
                actionListeners.addElement(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        if (l == null)
            return;
        
        if (actionListeners == null)
            return;
        
        synchronized (actionListeners) {
            if (!actionListeners.contains(l))
                return;
            
            actionListeners.removeElement(l);
        }
    }
    
    /**
     * Sets the vector to null afterwards, so the next addActionListener starts a new one.
     */
    private void removeAllActionListeners() {
        if (actionListeners == null)
            return;

        synchronized (actionListeners) {
            actionListeners.removeAllElements();
            actionListeners = null;
        }
    }

    /**
     * Clears the screen, which detaches the focus listeners and empties the panel, then drops
     * every action listener.
     */
    public void end() {
        clearScreen();
        removeAllActionListeners();
    }
    
    public void setSecureChar(char ch) {
        secureChar = ch;
        secureCharSet = true;
    }
    
    /**
     * Order of precedence: a character from setSecureChar, then a SECURE-CHAR parameter of exactly
     * one character, then '*'.
     */
    public char getSecureChar() {
        if (secureCharSet)
            return secureChar;

        String s = Utilities.getParameter("SECURE-CHAR");
        
        if (s != null && s.length() == 1)
            return s.charAt(0);
        
        return '*';
    }

    /**
     Sets display attribute(s).
     */
    public void setAttributes(int attr, int fg, int bg) {
        // Default FG and BG values...
        
        if (fg == 2)
            fg = defaultFG;
        
        // A foreground of 2 and a background of 0 both mean use the default color; any other
        // negative value or any value of 16 or more leaves that color unchanged.
        if (bg == 0)
            bg = defaultBG;
        
        curAttr = attr;
        
        // Strips all color bits, then rebuilds them from fg and bg. Example: fg 5 and bg 0 with
        // default background 7 give 5 << 14 with 0x800000, plus 7 << 18 with 0x400000.
        attr = attr & mask & ~colorMask;
        int index;
        
        // setFG and setBG pass -1 for the other color, so this test is what keeps the other color
        // as it is.
        if ((fg >= 0) && (fg < 16)) {
            index = fg << fgShift;
            attr |= index | GFXHandler.fgColorSetMask;
        }
        
        if ((bg >= 0) && (bg < 16)) {
            index = bg << bgShift;
            attr |= index | GFXHandler.bgColorSetMask;
        }
        
        // Reverse mode follows bit 0x1000; turning it on arms reverseIt so the colors are swapped
        // after the new ones are applied.
        if ((attr & 0x1000) != 0 != reverseMode) {
            reverseMode = !reverseMode;
            
            if (reverseMode)
                reverseIt = true;
            
            if (debugMode)
                debug("reverseMode=" + reverseMode);
        }

        // When reverse mode turns off, the earlier swap is undone first, so the new colors apply
        // to the normal, unswapped pair.
        if (reverseIt && !reverseMode) {
            reverseIt = false;
            
            Color c = curBG;
            curBG = curFG;
            curFG = c;
            
            int i = curIndexBG;
            curIndexBG = curIndexFG;
            curIndexFG = i;

            if (debugMode)
                debug("xxxx   REVERSE MODE OFF, curFG=" + curFG + ", curBG=" + curBG);
        }
        
        // Now set the actual colors..
        
        if ((attr & fgColorSetMask) > 0) {
            // An unchanged index skips the palette lookup. When the lookup returns null, the index
            // is still updated but the color is kept.
            if (curIndexFG != fg) {
                curIndexFG = fg;
                Color c = ScreenProperty.getColorObject(fg);
                if (c != null)
                    curFG = c;
            }
        }
        
        if ((attr & bgColorSetMask) > 0) {
            if (curIndexBG != bg) {
                curIndexBG = bg;
                Color c = ScreenProperty.getColorObject(bg);
                if (c != null)
                    curBG = c;
            }
        }
        
        // Runs on every call while reverse stays on. Because the indexes were swapped too, the
        // next call with fg 1 and bg 7 finds them changed, applies them again and swaps again, so
        // the pair stays reversed.
        if (reverseIt && reverseMode) {
            Color c = curBG;
            curBG = curFG;
            curFG = c;

            int i = curIndexBG;
            curIndexBG = curIndexFG;
            curIndexFG = i;

            if (debugMode)
                debug("xxxx   REVERSE MODE ON, curFG=" + curFG + ", curBG=" + curBG);
        }

        // Underline, leftline, overline, gridline and highlight each follow their own bit; they
        // are set here but only highlight affects output in this class.
        if ((attr & 0x2000) != 0 != underlineMode) {
            underlineMode = !underlineMode;
        }

        if ((attr & 0x40000000) != 0 != leftlineMode) {
            leftlineMode = !leftlineMode;
        }

        if ((attr & 0x1000000) != 0 != overlineMode) {
            overlineMode = !overlineMode;
        }

        if ((attr & 0x10000000) != 0 != gridlineMode) {
            gridlineMode = !gridlineMode;
        }

        if ((attr & 0x400) != 0 != highlightMode) {
            highlightMode = !highlightMode;
        }

		// Highlight selects the bold font, which createComponent applies to components created
		// afterwards; existing components keep their font.
		if (highlightMode) {
			if (curFont != boldFont)
			    curFont = boldFont;
        }
        else {
            if (curFont != plainFont)
                curFont = plainFont;
        }

    }

    /**
     * Resets the attribute word and both colors to the defaults, but leaves the mode flags,
     * reverseIt and curFont as they are.
     */
    public void clearAttributes() {
        if (debugMode)
            debug("Called clearAttributes()");
        
        curAttr = 0;
        curIndexFG = defaultFG;
        curIndexBG = defaultBG;
        curFG = ScreenProperty.getColorObject(defaultFG);
        curBG = ScreenProperty.getColorObject(defaultBG);
    }
    
    public int getAttributes() {
        return curAttr;
    }
    
    public int getFG() {
        return curIndexFG;
    }
    public int getBG() {
        return curIndexBG;
    }

    public void setFG(Color c) {
        int i = -1;
        if (c != null)
            i = ScreenProperty.getClosestColorIndex(c);

        setFG(i);
    }
    public void setBG(Color c) {
        int i = -1;
        if (c != null)
            i = ScreenProperty.getClosestColorIndex(c);

        setBG(i);
    }
    /**
     * Keeps the current attributes and passes -1 for the background so only the foreground
     * changes; setBG does the reverse.
     */
    public void setFG(int i) {
        setAttributes(getAttributes(), i, -1);
    }
    public void setBG(int i) {
        setAttributes(getAttributes(), -1, i);
    }
    
    public int getDefaultFG() {
        return defaultFG;
    }
    
    public int getDefaultBG() {
        return defaultBG;
    }
    
    /**
     * Returns the shared Dimension itself, which setScreenResolution changes in place.
     */
    public Dimension getPreferredSize() {
        synchronized (pSize) {
            return pSize;
        }
    }
    
    public Dimension getSize() {
        return getPreferredSize();
    }
    
    /**
     * Static font settings shared by every instance. The first setupFont fills them from
     * parameters, and later fonts reuse them while defaultFontName is non-null.
     */
    public static String defaultFontName = null;    // default font...
    
    // default font width in pixels (-1 means not set)
    public static int defaultFontWidth = -1;
    
    // default minimum font width in pixels (-1 means not set)
    public static int defaultFontWidthMin = -1;
    
    // default maximum font width in pixels (-1 means not set)
    public static int defaultFontWidthMax = -1;
    
    // default font multiplier
    public static double defaultFontWidthMult = 1.0;
    
	/**
	 * Wraps an AWT Font with its metrics and the derived cell width; the outer class keeps one
	 * plain and one bold instance at the current size.
	 */
	class font {
        private Font		myFont;
        private FontMetrics	metrics;
        
        private int		size;
        private int		height;
        private int		width;
        private int		descent;
        private int		leading;
        private int		gap;
        
        private boolean        bold;
        
        public String toString() {
            return "" + myFont;
        }
        
        /**
         * A configured width above 2 overrides the metrics and is clamped by the configured
         * minimum and maximum: width 10 with minimum 12 gives 12. Otherwise the width of '0' is
         * the cell width.
         */
        private int getMaxAdvance(FontMetrics metrics) {
            if (defaultFontWidth > 2) {
                if ((defaultFontWidthMin != -1) && (defaultFontWidth < defaultFontWidthMin))
                    return defaultFontWidthMin;
                else if ((defaultFontWidthMax != -1) && (defaultFontWidth > defaultFontWidthMax))
                    return defaultFontWidthMax;
                
                return defaultFontWidth;
            }
            else
                return metrics.charWidth('0');
        }
        
        /**
         * Reads the font parameters only while defaultFontName is still null, normally on the
         * first font built. Later fonts, and any family set through setFont, reuse the stored
         * values.
         */
        private void setupFont(boolean bold, int size) {
            this.bold = bold;
            
            if (defaultFontName == null) {
                String region = null;
                String lang = null;

                try {
                    region = Utilities.getParameter("user.region");
                }
                catch (Exception e) {
                    // Do nothing.
                }
                
                if (region == null)
                    region = "US";
                
                try {
                    lang = Utilities.getParameter("user.language");
                }
                catch (Exception e) {
                    // Do nothing.
                }
                
                if (lang == null)
                    lang = "en";
                
                try {
                    defaultFontName = Utilities.getParameter("console_font_" + lang + "_" + region);
                    
                    if (defaultFontName == null)
                        defaultFontName = Utilities.getParameter("console_font_" + lang);
                    
                    if (defaultFontName == null)
                        defaultFontName = Utilities.getParameter("console_font");
                }
                    
                catch (Throwable t) {
                    // Do nothing.
                }
                
                // Individual parameters are read first; a positional console value found below
                // overrides each of them.
                String width = Utilities.getParameter("console_width");
                String widthMax = Utilities.getParameter("console_width_max");
                String widthMin = Utilities.getParameter("console_width_min");
                String widthMult = Utilities.getParameter("console_width_mult");
                
                try {
                    String values = Utilities.getParameter("console_" + lang + "_" + region);

                    if (values == null)
                        values = Utilities.getParameter("console_" + lang);

                    if (values == null)
                        values = Utilities.getParameter("console");
                    
                    
                    // Positions are width, minimum, maximum, multiplier and font name:
                    // "9,8,12,1.0,Monospaced" sets all five, while "9,,12" sets the width and the
                    // minimum to 9 and 12, since the empty piece leaves the minimum as it was and
                    // the third piece fills the maximum.
                    if (values != null) {
                        // comma-separated: width, min, max, multiplier, font name
                        int i = 0;
                        int j;
                        
                        // Each pass takes the text before the first comma and keeps the rest; the
                        // pass with no comma takes the remainder and ends the loop.
                        do {
                            j = values.indexOf(',');
                            
                            String value;
                            
                            if (j >= 0) {
                                try {
                                    value = values.substring(0, j);
                                    values = values.substring(j + 1);
                                }
                                catch (Exception e) {
                                    value = null;
                                    values = null;
                                }
                            }
                            else
                                value = values;

                            i++;
                            
                            if (value != null) {
                                value = value.trim();
                                if (value.length() > 0) {
                                    switch (i) {
                                        case 1:
                                            width = value;
                                            break;
                                        case 2:
                                            widthMin = value;
                                            break;
                                        case 3:
                                            widthMax = value;
                                            break;
                                        case 4:
                                            widthMult = value;
                                            break;
                                        case 5:
                                            defaultFontName = value;
                                            break;
                                    }
                                }
                            }
                            
                        } while (j >= 0);
                    }
                }
                catch (Throwable t) {
                    // Do nothing.
                }
                
                // A malformed multiplier makes Double.valueOf throw NumberFormatException out of
                // setupFont; the font constructors catch it, leaving myFont null.
                if (widthMult != null)
                    defaultFontWidthMult = Double.valueOf(widthMult.trim()).doubleValue();
                
                // Widths below 3 become -1, meaning not set, which matches getMaxAdvance using the
                // value only above 2.
                if (width != null) {
                    defaultFontWidth = Utilities.parseInt(width.trim());
                    if (defaultFontWidth < 3)
                        defaultFontWidth = -1;
                }
                
                if (widthMax != null) {
                    defaultFontWidthMax = Utilities.parseInt(widthMax.trim());
                    if (defaultFontWidthMax < 1)
                        defaultFontWidthMax = -1;
                }
                
                if (widthMin != null) {
                    defaultFontWidthMin = Utilities.parseInt(widthMin.trim());
                    if (defaultFontWidthMin < 1)
                        defaultFontWidthMin = -1;
                }
                
                // With no configured family, a java.vendor starting with MICROSOFT selects
                // Courier, and any other vendor uses Monospaced.
                if (defaultFontName == null) {
                    try {
                        String java_vendor = Utilities.getParameter("java.vendor");
                        
                        if (java_vendor != null && (java_vendor.toUpperCase()).startsWith("MICROSOFT"))
                            defaultFontName = "Courier";
                    }
                    catch (Exception e) {
                        // Can't do it...
                    }
                    
                    if (defaultFontName == null)
                        defaultFontName = preferredFontName;
                }
            }

            // Both styles use the same family and size; only the bold flag decides Font.BOLD or
            // Font.PLAIN.
            if (bold)
                myFont = new Font(defaultFontName, Font.BOLD, size);
            else
                myFont = new Font(defaultFontName, Font.PLAIN, size);
        }
        
        /**
         * Leaves every metric at 0 when the font could not be built; gap simply mirrors the
         * descent.
         */
        private void setupMetrics(FontMetrics metrics) {
            if (myFont == null)
                return;
            
            size = myFont.getSize();
            height = metrics.getHeight();
            descent = metrics.getDescent();
            leading = metrics.getLeading();
            gap = descent;
            width = getMaxAdvance(metrics);
        }
        
        /**
         * Any failure is caught, leaving a font whose size, height and width stay 0.
         */
        public	font (int size, boolean bold, Graphics graphics) {			
            try {
                setupFont(bold, size);
                metrics = graphics.getFontMetrics(myFont);

                setupMetrics(metrics);
            }
            catch (Exception e) {
            }
        }
        
        /**
         * A component that cannot paint yet returns null from getGraphics, so a 1 x 1 offscreen
         * image supplies metrics instead; that Graphics is disposed once the metrics are taken.
         */
        public font(int size, boolean bold, Component c) {
            try {
                setupFont(bold, size);
                
                if (c.getGraphics() != null) {
                    metrics = c.getGraphics().getFontMetrics(myFont);
                }
                else {
                    BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = bi.createGraphics();
                    metrics = g.getFontMetrics(myFont);
                    g.dispose();
                }

                setupMetrics(metrics);
            }
            catch (Exception e) {
            }
        }
        
        public void setFont(Graphics g) {
            g.setFont(myFont);
        }
        
        public void setFont(Component c) {
            if (debugMode)
                debug("Called setFont(Component=" + c + ")");
            
            c.setFont(myFont);
            
            if (debugMode)
                debug("Done with setFont(..)");
        }
        
        public Font getFont() {
            return myFont;
        }
        
        /**
         * Characters wider than a cell take two cells: with 8-pixel cells a glyph 16 pixels wide
         * gives 2. Without metrics the width is -1, which counts as one cell.
         */
        public final int getCharCellsOccupied(char c, int cellWidth) {
            try {
                int w = getCharWidth(c);
                
                if (w <= cellWidth)
                    return 1;
                else
                    return 2;
            }
            catch (Exception e) {
                return -1;
            }
        }
        
        public final int getCharWidth(char c) {
            if (metrics == null)
                return -1;
            
            return metrics.charWidth(c);
        }
        
        /**
         * Rounds the pixel width up to whole cells: a string 50 pixels wide in 8-pixel cells gives
         * 6.25, so 7.
         */
        public final int getCharCellsOccupied(String s, int cellWidth) {
            try {
                int w = getStringWidth(s);
                double cells = (double)w / (double)cellWidth;
                
                return (int)Math.ceil(cells);
            }
            catch (Exception e) {
                return -1;
            }
        }
        
        public final int getStringWidth(String s) {
            if (metrics == null)
                return -1;
            
            return metrics.stringWidth(s);
        }
        
        public int getSize() {
            return size;
        }
        
        public int getHeight() {
            return height;
        }
        
        public int getWidth() {
            return width;
        }
        
        public int getDescent() {
            return descent;
        }
        
        public int getLeading() {
            return leading;
        }
        
        public int getGap() {
            return gap;
        }
        
        public boolean isBold() {
            return bold;
        }
        
        public boolean isPlain() {
            return !bold;
        }
    }
    
    /**
     * Records one printed text: its kind, its text, its width in columns, its pixel bounds and its
     * colors. The AWT or Swing component is built only when first requested.
     */
    public class GFXHandlerField {
        private String name = null;
        private boolean isField = false;
        private String text = null;
        private int textColumns = 0;
        private Rectangle bounds = null;
        private Component c = null;
        private boolean isJFC = true;
        private Color curFG = null;
        private Color curBG = null;
        
        GFXHandlerField(String name, boolean isField, String text, int textColumns, int x, int y, int width, int height, boolean isJFC, Color curFG, Color curBG) {
            this.name = name;
            this.isField = isField;
            this.text = text;
            this.textColumns = textColumns;
            this.bounds = new Rectangle(x, y, width, height);
            this.isJFC = isJFC;
            this.curFG = curFG;
            this.curBG = curBG;
        }
        
        String getName() {
            return name;
        }
        
        void setName(String name) {
            this.name = name;
        }
        
        boolean isField() {
            return isField;
        }
        
        void setField(boolean isField) {
            this.isField = isField;
        }
        
        String getText() {
            return text;
        }
        
        void setText(String text) {
            this.text = text;
        }
        
        int getTextColumns() {
            return textColumns;
        }
        
        void setTextColumns(int textColumns) {
            this.textColumns = textColumns;
        }
        
        Rectangle getBounds() {
            return bounds;
        }
        
        void setBounds(Rectangle bounds) {
            this.bounds = bounds;
        }
        
        Color getFG() {
            return curFG;
        }
        
        void setFG(Color curFG) {
            this.curFG = curFG;
        }
        
        Color getBG() {
            return curBG;
        }
        
        void setBG(Color curBG) {
            this.curBG = curBG;
        }
        
        void setJFC(boolean isJFC) {
            this.isJFC = isJFC;
        }
        
        boolean isJFC() {
            return isJFC;
        }
        
        /**
         * Stays null if creation failed, which is why every caller checks the result for null.
         */
        Component getComponent() {
            if (c == null)
                createComponent();
            
            return c;
        }
        
        private void createComponent() {
            if (isJFC) {
                // Swing: fields are password fields (echo char off unless secure), labels are JLabels.
                
                if (isField) {
                    try {
                        // Swing fields are password fields so getString can switch the echo
                        // character on and off. isManagingFocus keeps Tab away from focus
                        // traversal, and processComponentKeyEvent consumes Tab so it never reaches
                        // the text, leaving keyReleased to treat it as an exit key.
                        JTextField field = new JPasswordField(text, textColumns) {
                            public boolean isManagingFocus() {
                                return true;
                            }
                            
                            protected void processComponentKeyEvent(KeyEvent e) {
                                try {
                                    switch (e.getKeyCode()) {
                                        case KeyEvent.VK_TAB:
                                            e.consume();
                                            return;
                                        default:
                                            // Do nothing.
                                            break;
                                    }
                                }
                                catch (Throwable t) {
                                    // Do nothing.
                                }
                                
                                super.processComponentKeyEvent(e);
                            }
                        };
                        
                        ((JPasswordField)field).setEchoChar((char)0);

                        field.getUI().getRootView(field).getPreferredSpan(1);
                        c = field;
                    }
                    catch (Exception e) {
                        // This shouldn't happen...
                    }
                }
                else {
                    try {
                        JLabel lbl = new JLabel(text);
                        // JLabel is transparent by default, so it must be opaque for the
                        // background color to show.
                        lbl.setOpaque(true);
                        
                        c = lbl;
                        c.setForeground(curFG);
                        c.setBackground(curBG);
                    }
                    catch (Exception e) {
                        // This shouldn't happen...
                    }
                }
            }
            else {
                // Otherwise use the AWT TextField and Label components.
                
                if (isField) {
                    try {
                        // AWT fields get no colors here, unlike labels, and keep the toolkit
                        // defaults.
                        c = new TextField(text, textColumns);
                    }
                    catch (Exception e) {
                        // This shouldn't happen...
                    }
                }
                else {
                    try {
                        c = new Label(text);
                        c.setForeground(curFG);
                        c.setBackground(curBG);
                    }
                    catch (Exception e) {
                        // This shouldn't happen...
                    }
                }
            }
            
            // The font is taken from curFont at creation time, so highlight mode at that moment
            // decides bold or plain. The bounds are the pixel rectangle that print computed.
            if (c != null) {
                curFont.setFont(c);
                c.setName(name);
                c.setBounds(bounds);
            }
        }
    }
}
