package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.GuiSystem;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.KeyStroke;
import com.welbenex.ecs.exec.KeyStrokeAction;
import com.welbenex.ecs.exec.ProcedurePointer;
import com.welbenex.ecs.exec.ResourceManager;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.ScreenProperty;
import com.welbenex.ecs.exec.TermComponent;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * The base of the screen controls (labels, entry fields, buttons, menus ...): the control's handle,
 * id and window; its position (line and column in cells of the window, or pixels) and its size
 * (SIZE and LINES in cells, in units of its own font, or pixels); its STYLE bits, numbered
 * properties and title; the item its value goes TO; and the ACCEPT on it.
 * <p>
 * An ACCEPT waits until a key, a button or an event ends it. A terminating key (Enter, Escape, a
 * function key ...) or a control with an exception or termination value ends it with that event;
 * a command event (type below 4096, such as a click or a move to another control) ends it when the
 * control has no EVENT procedure, and any event ends it when its EVENT procedure sets the event
 * action to terminate (1). An event that comes while no ACCEPT runs ends the next one. The
 * control's value then goes to its TO item.
 */
public abstract class LComponent extends JComponent implements TermComponent, MouseListener, ScrollPaneConstants {
    private static final long serialVersionUID = 1L;

    /**
     * The COMPATIBILITY runtime setting: from 2 on, buttons keep the colors of the look and feel.
     */
    protected static final int COMPATIBILITY = getInt(getParameter("COMPATIBILITY"));

    /** Event actions that an EVENT procedure sets. */
    private static final int EVENT_ACTION_TERMINATE = 1, EVENT_ACTION_FAIL = 3;
    /** Event types from 4096 on are notifications and messages; below are commands. */
    private static final int FIRST_NOTIFICATION = 4096;
    /** Event type of a move to another control. */
    private static final int CMD_GOTO = 3;

    /** The control whose ACCEPT runs, or null. */
    private static volatile LComponent accepting;
    /** The events that end ACCEPTs, one each, in the order they came (also those that came while none ran). */
    private static final Queue<AcceptEvent> events = new ConcurrentLinkedQueue<>();

    /**
     * LINES, SIZE, line and column as the program gives them. A value of 0 or less means not
     * given, and recalculateSizes then falls back to the preferred size or the current place.
     */
    protected double lines;
    protected double size;
    protected double line;
    protected double column;
    protected int style;
    protected Variable toVariable;
    protected String title;
    protected String cleanTitle;
    /** Pixels added to the height and to the width, and moved down from the line. */
    protected int adjustLines;
    protected int adjustSize;
    protected int adjustLine;
    /** Whether the program has not given LINES / SIZE. */
    protected boolean usingDefaultLines = true;
    protected boolean usingDefaultSize = true;
    protected int exceptionValue;
    protected int terminationValue;
    /** Widths of the control's font: its widest character, a 'W', and the least width of the control. */
    protected int maxWidthChar;
    protected int wideWidth;
    protected int minimumWidth;
    protected int minimumHeight;
    /** Whether the constant listeners (key, focus ...) are attached. */
    protected boolean listenersAdded;
    protected Component window;

    private Handle handle;
    private int id;
    /**
     * A pixel position or size of -1 means none was given, so the line, column, LINES or SIZE
     * value applies.
     */
    private int linePixels = -1;
    private int columnPixels = -1;
    private int heightPixels = -1;
    private int widthPixels = -1;
    /**
     * Whether SIZE and LINES count cells of the window (true) or units of the control's own font
     * (false).
     */
    private boolean widthInCells;
    private boolean heightInCells;
    private int unitWidth;
    /**
     * The font last measured by initializeUnits. The unit widths stay 0 until a font has been
     * measured.
     */
    private Font unitFont;
    private boolean reverseOrder;
    private boolean notifyStyle;
    private boolean selfAct;
    private boolean noTab;
    private boolean numericEdited;
    private boolean decimalIsComma;
    private int helpId;
    private int inquireIndex;
    private String value;
    private IO io;
    private ProcedurePointer beforeProcedure;
    private ProcedurePointer afterProcedure;
    private ProcedurePointer eventProcedure;
    private ProcedurePointer exceptionProcedure;
    private final Hashtable<Integer, Object> properties = new Hashtable<>();

    {
        // Focus events reach processFocusEvent even when no FocusListener is attached, so a
        // control that manages its own focus always sees them.
        enableEvents(java.awt.AWTEvent.FOCUS_EVENT_MASK);
    }

    /** An opaque control paints its background. */
    @Override
    protected void paintComponent(Graphics g) {
        // super.paintComponent is not called. Only an opaque control paints, and a transparent one
        // lets its parent show through.
        if (isOpaque() && getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    // ------------- identity and window -------------
    @Override
    public Handle getHandle() {
        return handle;
    }

    public void setHandle(Handle handle) {
        this.handle = handle;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The control type (Handle.CTL_...); the controls give their own. */
    @Override
    public int getControlType() {
        return Handle.CTL_LCOMPONENT;
    }

    public Component getWindow() {
        return window;
    }

    @Override
    public void setWindow(Component window) {
        this.window = window;
    }

    /** A control added to a window takes that window and its place in it. */
    @Override
    public void addNotify() {
        super.addNotify();
        // A window given through setWindow(Component) before the control was added is kept.
        if (window == null)
            window = SwingUtilities.getAncestorOfClass(LWindow.class, this);
        // The font is known only once the control has a parent, because AWT inherits it from
        // there. Before that, recalculateSizes returns at once.
        recalculateSizes();
    }

    /** The window is the one the control lies in. */
    public void setWindow() {
        window = SwingUtilities.getAncestorOfClass(LWindow.class, this);
    }

    @Override
    public Handle getWindowHandle() {
        // A window that is not an LComponent, or no window, gives Handle.NULL.
        return window instanceof LComponent ? ((LComponent) window).getHandle() : Handle.NULL;
    }

    /** The nearest control that holds this one, or null. */
    public LComponent getLParent() {
        for (Container c = getParent(); c != null; c = c.getParent())
            if (c instanceof LComponent)
                return (LComponent) c;
        return null;
    }

    @Override
    public void setIO(IO io) {
        this.io = io;
    }

    public IO getIO() {
        return io;
    }

    // ------------- position and size -------------
    public void setLine(double line) {
        this.line = line;
        // A new line drops any pixel line, so the cell line is used from now on. Column, LINES and
        // SIZE work the same way.
        linePixels = -1;
        recalculateSizes();
    }

    public void setColumn(double column) {
        this.column = column;
        columnPixels = -1;
        recalculateSizes();
    }

    public double getLine() {
        return line;
    }

    public double getColumn() {
        return column;
    }

    public void setLinePixels(int pixels) {
        linePixels = pixels;
        recalculateSizes();
    }

    public void setColumnPixels(int pixels) {
        columnPixels = pixels;
        recalculateSizes();
    }

    /** LINES in the current unit (cells or the control's font). */
    public void setLines(double lines) {
        this.lines = lines;
        usingDefaultLines = false;
        heightPixels = -1;
        recalculateSizes();
    }

    /** SIZE in the current unit (cells or the control's font). */
    public void setColumns(double size) {
        this.size = size;
        usingDefaultSize = false;
        widthPixels = -1;
        recalculateSizes();
    }

    public void setLinesCells(double lines) {
        heightInCells = true;
        setLines(lines);
    }

    public void setLinesUnits(double lines) {
        heightInCells = false;
        setLines(lines);
    }

    public void setColumnsCells(double size) {
        widthInCells = true;
        setColumns(size);
    }

    public void setColumnsUnits(double size) {
        widthInCells = false;
        setColumns(size);
    }

    public void setColumnsPixels(int pixels) {
        // Only this public setter marks SIZE as given. Widths a control works out itself through
        // setColumnsPixelsInternal still count as defaults.
        usingDefaultSize = false;
        setColumnsPixelsInternal(pixels);
    }

    /** A width in pixels that the control works out itself (a bitmap's image ...). */
    protected void setColumnsPixelsInternal(int pixels) {
        widthPixels = pixels;
        // The height is kept while the width changes. recalculateSizes then places the control and
        // applies the minimum width.
        setSize(pixels, getHeight());
        recalculateSizes();
    }

    protected void setLinesPixelsInternal(int pixels) {
        heightPixels = pixels;
        setSize(getWidth(), pixels);
        recalculateSizes();
    }

    public boolean isWidthInCells() {
        return widthInCells;
    }

    public boolean isHeightInCells() {
        return heightInCells;
    }

    /** The cell width of the control's window (a window gives its own). */
    @Override
    public int getCellWidth() {
        // The window != this test stops a window that is its own window from asking itself
        // forever.
        if (window instanceof LComponent && window != this)
            return ((LComponent) window).getCellWidth();
        return LEntryField.getDefaultCellSize(Handle.DEFAULT_FONT).width;
    }

    @Override
    public int getCellHeight() {
        if (window instanceof LComponent && window != this)
            return ((LComponent) window).getCellHeight();
        return LEntryField.getDefaultCellSize(Handle.DEFAULT_FONT).height;
    }

    /** The width of a unit of the control's own font. */
    public int getUnitWidth() {
        initializeUnits(getFont());
        return unitWidth;
    }

    /** Measures the control's font: its average, wide and widest characters. */
    protected void initializeUnits(Font f) {
        // An equal font is not measured again, so repeated sizing costs nothing.
        if (f == null || f.equals(unitFont))
            return;
        unitFont = f;
        FontMetrics fm = Utils.getFontMetrics(f);
        unitWidth = fm.charWidth('0');
        wideWidth = fm.charWidth('W');
        // getMaxAdvance gives -1 when the font does not know its widest character, and the 'W'
        // width is used instead.
        maxWidthChar = fm.getMaxAdvance() > 0 ? fm.getMaxAdvance() : wideWidth;
    }

    protected int getDefaultHeight(Font f) {
        return getDefaultHeight(f, Utils.getFontMetrics(f));
    }

    protected int getDefaultHeight(Font f, FontMetrics fm) {
        return fm.getHeight();
    }

    /** The height of a line in units of the control's font (the controls add their own margin). */
    protected int getDefaultUnitHeight(Font f) {
        return getDefaultHeight(f);
    }

    protected int getDefaultUnitHeight(Font f, FontMetrics fm) {
        return getDefaultHeight(f, fm);
    }

    /** Works out the control's pixel size and place from its LINES, SIZE, line and column. */
    public void recalculateSizes() {
        Font f = getFont();
        // Without a font (not yet in a container and none set), nothing can be measured, so the
        // bounds stay as they are.
        if (f == null)
            return;
        initializeUnits(f);
        // This is asked before the width and height, because a control may set adjustLines in it
        // (LEntryField does).
        int unitHeight = getDefaultUnitHeight(f);
        // without a SIZE or LINES yet, the control keeps the size that it asks for
        Dimension preferred = size > 0 && lines > 0 ? null : getPreferredSize();
        // A pixel width wins over SIZE, and SIZE wins over the preferred width. For example, SIZE
        // 10 in 8-pixel cells with adjustSize 2 gives 82 pixels, and SIZE 2.5 in 7-pixel font
        // units gives 18 (17.5 rounded).
        int width = widthPixels >= 0 ? widthPixels
                : size > 0 ? (int) Math.round(size * (widthInCells ? getCellWidth() : getUnitWidth())) + adjustSize
                : preferred.width;
        int height = heightPixels >= 0 ? heightPixels
                : lines > 0 ? (int) Math.round(lines * (heightInCells ? getCellHeight() : unitHeight)) + adjustLines
                : preferred.height;
        // The minimums win over any given size.
        width = Math.max(width, minimumWidth);
        height = Math.max(height, minimumHeight);
        Point at = layoutLocation();
        setBounds(at.x, at.y, width, height);
    }

    /** Where the control lies in its window, in pixels: at its column and line (in cells). */
    Point layoutLocation() {
        // Columns count from 1, so column 1 lies at x 0 and column 3 in 8-pixel cells at x 16. A
        // column of 0 or less keeps the current x.
        int x = columnPixels >= 0 ? columnPixels : column > 0 ? (int) Math.round((column - 1) * getCellWidth()) : getX();
        int y = linePixels >= 0 ? linePixels
                : line > 0 ? (int) Math.round((line - 1) * getCellHeight()) + adjustLine : getY();
        return new Point(x, y);
    }

    public void revalidateAndDisplay() {
        recalculateSizes();
        revalidate();
        repaint();
    }

    // ------------- colors -------------
    /** The color of a COBOL color number, 1 (black) to 16 (high-intensity white); null for others. */
    public static Color getCobolColor(int n) {
        // COBOL numbers 1 to 16 map to entries 0 to 15 of the screen color table.
        return n >= 1 && n <= 16 ? ScreenProperty.getColorObject(n - 1) : null;
    }

    protected static Color doubleBrighter(Color c) {
        return c.brighter().brighter();
    }

    protected static Color doubleDarker(Color c) {
        return c.darker().darker();
    }

    // ------------- STYLE bits -------------
    /** Whether the control shows its text in upper case; the controls with an UPPER style override it. */
    public boolean isUpper() {
        return false;
    }

    /** Whether the control shows its text in lower case; the controls with a LOWER style override it. */
    public boolean isLower() {
        return false;
    }

    public boolean isStyle(int mask) {
        return (style & mask) != 0;
    }

    public void setStyle(int mask) {
        style = mask;
    }

    public void setStyle(int mask, boolean state) {
        // Every form goes through setStyle(int), so a subclass override of it sees each change
        // together with the whole new style.
        setStyle(state ? style | mask : style & ~mask);
    }

    /** Sets or clears mask; setting it clears the exclusive bits. */
    public void setStyle(int mask, boolean state, int exclusive) {
        // For example, style 3, mask 4 and exclusive 3 give 4. Clearing (state false) leaves the
        // exclusive bits as they were.
        setStyle(state ? (style | mask) & ~exclusive : style & ~mask);
    }

    public void setStyleOn(int mask) {
        setStyle(style | mask);
    }

    /** Sets mask and clears the exclusive bits. */
    public void setStyleOn(int mask, int exclusive) {
        setStyle((style | mask) & ~exclusive);
    }

    public void setStyleOff(int mask) {
        setStyle(style & ~mask);
    }

    public void setReverseOrder(boolean reverse) {
        reverseOrder = reverse;
    }

    /** NOTIFY: a click raises an event for the program. */
    public boolean isNotify() {
        return notifyStyle;
    }

    public void setNotify(boolean state) {
        notifyStyle = state;
    }

    /** SELF-ACT: the control acts by itself and moving to it raises no event. */
    public boolean isSelfAct() {
        return selfAct;
    }

    public void setSelfAct(boolean state) {
        selfAct = state;
    }

    /** NO-TAB: the Tab key passes over the control. */
    @Override
    public boolean isHandleNoTab() {
        return noTab;
    }

    public void setNoTab(boolean state) {
        noTab = state;
        // A NO-TAB control also cannot take the focus by a click, because it stops being focusable
        // altogether.
        setFocusable(!state);
    }

    // ------------- properties -------------
    public void setProperty(int number, Object property) {
        // Hashtable takes no null values, so a null property removes the entry instead.
        if (property == null)
            properties.remove(number);
        else
            properties.put(number, property);
    }

    public String getProperty(int number) {
        Object p = properties.get(number);
        return p == null ? null : getString(p);
    }

    /** The value as an int (a number, an item's value, or text). */
    public static int getInt(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Variable)
            return ((Variable) value).toInt();
        try {
            // Text is trimmed first, so " 12 " gives 12. Null, empty or non-numeric text gives 0.
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value as text (an item's text without trailing spaces). */
    public static String getString(Object value) {
        if (value instanceof Variable)
            return ((Variable) value).toString().replaceAll("\\s+$", "");
        return value == null ? null : value.toString();
    }

    /** A runtime setting (the controls' configuration, such as SECURE-CHAR). */
    public static String getParameter(String name) {
        return RuntimeEnvironment.getGlobalParameter(name);
    }

    /** A text of the controls, as the runtime's resources give it, else the default. */
    public static String getResource(String key, String defaultText) {
        return ResourceManager.get(key, defaultText);
    }

    // ------------- title and value -------------
    /**
     * The title as the program gives it: an <code>&amp;</code> marks the key letter that follows
     * it (<code>&amp;&amp;</code> is an <code>&amp;</code> itself).
     */
    public void setTitle(String value) {
        title = value;
        if (value == null) {
            setCleanTitle(null);
            return;
        }
        StringBuilder clean = new StringBuilder();
        char key = 0;
        // For example, "&File" shows "File" with key F, and "A&&B" shows "A&B" with no key. "&Save
        // &As" takes only S as its key. An & at the very end is kept as it stands.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&' && i + 1 < value.length()) {
                c = value.charAt(++i);
                if (c != '&' && key == 0)
                    key = c;
            }
            clean.append(c);
        }
        setCleanTitle(clean.toString());
        if (key != 0)
            setKey(key);
    }

    public String getTitle() {
        return cleanTitle;
    }

    /** The title as shown, without key-letter marks. */
    public void setCleanTitle(String value) {
        cleanTitle = value;
    }

    /** The key letter of the control (Alt plus the letter); the controls that have one override it. */
    public void setKey(char c) {
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    /** Moves the control's value into its TO item. */
    protected void updateValue() {
        String v = getValue();
        // A null value leaves the TO item as it was. LEntryField returns null after it has moved
        // its lines into several items itself.
        if (toVariable != null && v != null)
            toVariable.moveNational(v);
    }

    /** TO: the item that takes the control's value at the end of an ACCEPT. */
    public void setTo(Variable v) {
        toVariable = v;
    }

    /** USING: the item that the control shows and that takes its value back. */
    public void setUsing(Variable v) {
        // USING fills the same slot as TO, so the shown item also receives the value when an
        // ACCEPT ends.
        toVariable = v;
        if (v != null)
            setValue(getString(v));
    }

    /** The picture of the control's item (its TO or USING item), or null. */
    public String getPicture() {
        return toVariable == null ? null : toVariable.getFormat();
    }

    public void setNumericEdited(boolean state) {
        numericEdited = state;
    }

    public boolean isNumericEdited() {
        return numericEdited;
    }

    public void setDecimalIsComma(boolean state) {
        decimalIsComma = state;
    }

    public boolean isDecimalIsComma() {
        return decimalIsComma;
    }

    /** The list item that an INQUIRE reads (list boxes). */
    public void setInquireIndex(int index) {
        inquireIndex = index;
    }

    public int getInquireIndex() {
        return inquireIndex;
    }

    public void setExceptionValue(int value) {
        exceptionValue = value;
    }

    public int getExceptionValue() {
        return exceptionValue;
    }

    public void setTerminationValue(int value) {
        terminationValue = value;
    }

    public int getTerminationValue() {
        return terminationValue;
    }

    // ------------- help -------------
    public void setHelpId(int id) {
        helpId = id;
    }

    public int getHelpId() {
        return helpId;
    }

    /** The help text of the control: its hint (tool tip). */
    public String getHelpString() {
        return getToolTipText();
    }

    // ------------- procedures -------------
    public void setBeforeProcedure(ProcedurePointer p) {
        beforeProcedure = p;
    }

    public void setAfterProcedure(ProcedurePointer p) {
        afterProcedure = p;
    }

    public void setEventProcedure(ProcedurePointer p) {
        eventProcedure = p;
    }

    public void setExceptionProcedure(ProcedurePointer p) {
        exceptionProcedure = p;
    }

    @Override
    public boolean hasBeforeProcedure() {
        return beforeProcedure != null;
    }

    @Override
    public boolean hasAfterProcedure() {
        return afterProcedure != null;
    }

    @Override
    public boolean hasEventProcedure() {
        return eventProcedure != null;
    }

    @Override
    public boolean hasExceptionProcedure() {
        return exceptionProcedure != null;
    }

    @Override
    public void beforeProcedure() {
        if (beforeProcedure != null)
            beforeProcedure.perform();
    }

    @Override
    public void afterProcedure() {
        if (afterProcedure != null)
            afterProcedure.perform();
    }

    @Override
    public void eventProcedure() {
        if (eventProcedure != null)
            eventProcedure.perform();
    }

    @Override
    public void exceptionProcedure() {
        if (exceptionProcedure != null)
            exceptionProcedure.perform();
    }

    /** An image by file or resource name. */
    protected Image getImage(String name) {
        return GuiSystem.getImage(name);
    }

    /** Runs a task of the control (an animation ...) on a runtime thread. */
    protected void startThreadQueue(Runnable task) {
        new ThreadQueue(task).start();
    }

    // ------------- ACCEPT -------------
    @Override
    public boolean isAcceptable() {
        return isEnabled() && isVisible();
    }

    @Override
    public boolean isSpecialDisplay() {
        return false;
    }

    /** The control's own listeners (keys, focus, actions); the controls attach theirs. */
    public void addConstantListeners() {
    }

    public void removeConstantListeners() {
    }

    @Override
    public void addListeners() {
        addConstantListeners();
        listenersAdded = true;
    }

    @Override
    public void removeListeners() {
        removeConstantListeners();
        listenersAdded = false;
    }

    /** Whether the control's input lets its ACCEPT end; the controls that check their input override it. */
    protected boolean isInputComplete() {
        return true;
    }

    @Override
    public AcceptEvent accept(long timeout) {
        return accept(timeout, true);
    }

    @Override
    public AcceptEvent acceptWithoutRequestingFocus(long timeout) {
        return accept(timeout, false);
    }

    /**
     * Waits for the event that ends the ACCEPT on this control, at most timeout milliseconds when
     * it is not negative; then the value goes to the TO item. While its input is not complete (a
     * REQUIRED field that is empty), only an exception ends it.
     */
    private AcceptEvent accept(long timeout, boolean focus) {
        beforeProcedure();
        // The control is marked before focus is requested, so the focus that arrives here raises
        // no move event: processGotoEvent ignores a goto to the control whose ACCEPT runs.
        accepting = this;
        // The focus request waits for the event thread, because Swing components may only be
        // touched there.
        if (focus)
            SwingUtilities.invokeLater(this::requestChildFocus);
        AcceptEvent event;
        try {
            boolean signalled;
            do { // an event dropped with its window leaves a signal without an event
                // acquire returns false once the timeout has passed. That ends the ACCEPT with a
                // TIMEOUT event and takes nothing from the queue.
                signalled = Handle.getAcceptSemaphore().acquire(timeout);
                // An event taken while the input is incomplete is used up without ending the
                // ACCEPT. Only an exception gets past incomplete input.
                event = signalled ? events.poll() : new AcceptEvent(handle, AcceptEvent.TIMEOUT, 0, null);
            } while (signalled && (event == null || !event.isExceptionCondition() && !isInputComplete()));
        } finally {
            // This is cleared even when the wait throws, so a later move to this control still
            // ends the ACCEPTs of others.
            accepting = null;
        }
        // The TO item takes the value after every ending, a timeout or an exception included, and
        // before the AFTER procedure runs.
        updateValue();
        afterProcedure();
        // The EXCEPTION procedure runs last, after AFTER.
        if (event != null && event.isExceptionCondition())
            exceptionProcedure();
        return event;
    }

    /** Ends the running ACCEPT with the event, or the next one when none runs. */
    private boolean endAccept(AcceptEvent event) {
        // The event is queued before the signal, so the woken ACCEPT finds it. The constant true
        // lets callers end a && chain with this call.
        event.setWindow(getWindowHandle());
        event.setControlId(id);
        // Events come from the event thread while the ACCEPT waits on its own thread, and all
        // controls share this one queue.
        events.add(event);
        Handle.signalAccept(event);
        return true;
    }

    /**
     * A control event (a click, a change, a validation ...): the EVENT procedure runs with it; the
     * event ends the ACCEPT when that procedure sets the terminate action, or, without a
     * procedure, when it is a command. True when the event was taken (the ACCEPT ended, or the
     * procedure failed it).
     */
    public boolean processAcceptEvent(AcceptEvent event) {
        // Window and control id are set before the EVENT procedure runs, so the procedure can read
        // them.
        event.setWindow(getWindowHandle());
        event.setControlId(id);
        if (eventProcedure != null) {
            int action = IO.processEventProcedure(event, eventProcedure);
            // Any other action leaves the event untaken, and nothing is queued.
            if (action == EVENT_ACTION_TERMINATE)
                return endAccept(event);
            // A failed event counts as taken even though nothing is queued. A focus loss on an
            // entry field then pulls the focus back.
            return action == EVENT_ACTION_FAIL;
        }
        // Without a procedure, only commands end the ACCEPT. For example, a change notification of
        // type 4100 is dropped and false is returned.
        return event.getEventType() < FIRST_NOTIFICATION && endAccept(event);
    }

    /** A terminating or exception key or value: it ends the running ACCEPT. */
    protected boolean processAcceptKey(AcceptEvent event) {
        return endAccept(event);
    }

    /** The focus came to this control: it ends an ACCEPT that runs on another one. */
    public boolean processGotoEvent(AcceptEvent event) {
        // A move to the control whose ACCEPT already runs is ignored.
        return accepting != this && endAccept(event);
    }

    /**
     * The common handling of a key released on a control: a key set up to raise the help
     * exceptions shows the help; an exception key or a terminating key (Enter, Escape, the
     * function keys ...) ends the ACCEPT. Tab and Shift-Tab move the focus to the next or the
     * previous control.
     */
    protected boolean processKey(LComponent source, KeyEvent e) {
        if (e == null)
            return false;
        // Tab moves the focus and returns false. The goto event of the control that gains the
        // focus is what ends the ACCEPT.
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            if (e.isShiftDown())
                source.transferFocusBackward();
            else
                source.transferFocus();
            return false;
        }
        KeyStrokeAction action = KeyStroke.getKeyStrokeAction(e);
        if (action != null && action.isException()) {
            int value = action.getException();
            AcceptEvent event = new AcceptEvent(handle, AcceptEvent.EXCEPTION, value, e);
            // Help keys show help in place and return false, so the ACCEPT goes on.
            if (value == Handle.exceptionValueItemHelp)
                HelpSystem.itemHelp(event, source);
            else if (value == Handle.exceptionValueHelpCursor)
                HelpSystem.helpCursor(event, source);
            else
                return processAcceptKey(event);
        } else if (IO.isKeyTerminatesAccept(e)) {
            // The termination value is the key's set value if it has one. Otherwise it is its
            // control character (Escape gives 27), else its key code (F1 gives 112).
            int value = action != null ? action.getTermination() : e.getKeyChar() < ' ' ? e.getKeyChar() : e.getKeyCode();
            return processAcceptKey(new AcceptEvent(handle, AcceptEvent.TERMINATION, value, e));
        }
        return false;
    }

    /** Tab stops at a control that an ACCEPT may take and that is not NO-TAB. */
    @Override
    @SuppressWarnings("deprecation")
    public boolean isFocusTraversable() {
        // A control that cannot take an ACCEPT (disabled or hidden; an entry field also when
        // read-only), or that is NO-TAB, is passed over by Tab.
        return isAcceptable() && !isHandleNoTab();
    }

    /**
     * The focus that comes to a control that manages its own focus (Tab, a click on its edge)
     * moves the ACCEPT to it and goes on to the part that takes input.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void processFocusEvent(java.awt.event.FocusEvent e) {
        super.processFocusEvent(e);
        // isManagingFocus is false unless a control says otherwise, as LEntryField does.
        if (e.getID() == java.awt.event.FocusEvent.FOCUS_GAINED && isManagingFocus()) {
            // Temporary focus (a menu, another window) and SELF-ACT controls raise no move event,
            // but the focus still passes to the input part.
            if (!e.isTemporary() && !isSelfAct())
                processGotoEvent(new AcceptEvent(handle, AcceptEvent.EVENT, CMD_GOTO, e));
            // This runs later, so the focus change under way finishes before the focus is passed
            // on.
            SwingUtilities.invokeLater(this::requestChildFocus);
        }
    }

    /** Gives the focus to the part of the control that takes input. */
    public void requestChildFocus() {
        requestFocus();
    }

    public boolean hasFocusChild() {
        return hasFocus();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /** The control is removed from its window; its events (a window's: those of its controls) end no ACCEPT. */
    @Override
    public void destroy() {
        // Queued events whose control or window is this handle are dropped. The signals they left
        // stay behind, and accept waits again on them.
        events.removeIf(e -> e.getControlHandle() == handle || e.getWindow() == handle);
        removeListeners();
        if (getParent() != null)
            getParent().remove(this);
    }
}
