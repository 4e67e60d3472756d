package com.welbenex.ecs.exec;

import com.welbenex.term.KeyValue;
import com.welbenex.term.ScreenHandler;

/**
 * The terminal IO of ACCEPT and DISPLAY: text goes to the screen handler the runtime chooses
 * (window, curses, or SYSOUT / SYSERR for batch runs), at the given line and column or on the
 * next line, and input is read from it.
 */
public class XOpenScreen extends IO {
    /**
     * Passed to getScreenHandler on every call to choose the handler.
     */
    private final boolean hasGUI;
    private final boolean gosyserr;
    private final boolean gosysout;

    public XOpenScreen() {
        this(false, false, false);
    }

    public XOpenScreen(boolean hasGUI, boolean gosyserr, boolean gosysout) {
        this.hasGUI = hasGUI;
        this.gosyserr = gosyserr;
        this.gosysout = gosysout;
    }

    /**
     * Looked up on each call. When it yields null, display and accept report false and the string
     * form of accept returns null.
     */
    private ScreenHandler handler() {
        return getScreenHandler(hasGUI, null, gosyserr, gosysout);
    }

    private static void position(ScreenHandler h, float line, float column) {
        if (line > 0 || column > 0)
            h.move((int) Math.max(line, 1) - 1, (int) Math.max(column, 1) - 1);
    }

    @Override
    public boolean display(String text, float line, float column, boolean advance, ScreenProperty props) {
        ScreenHandler h = handler();
        if (h == null)
            return false;
        position(h, line, column);
        if (props != null)
            h.setAttributes(props.getProperties(), props.getForegroundColor(), props.getBackgroundColor());
        boolean ok = advance ? h.println(text) : h.print(text);
        // Attributes are cleared after each write so they do not carry over to later output.
        if (props != null)
            h.clearAttributes();
        h.refresh();
        return ok;
    }

    /** A numeric item is shown in its display form, any other item as its text. */
    @Override
    public boolean display(Variable v, float line, float column, boolean advance) {
        String text = (v instanceof Numeric && !v.isGroup()) ? v.toDisplayString() : v.toString();
        return display(text, line, column, advance, null);
    }

    /** Handles (windows, controls) have nothing to show on a text terminal. */
    @Override
    public boolean display(Handle h) {
        return false;
    }

    @Override
    public boolean display(Handle h, float line, float column) {
        return false;
    }

    @Override
    public boolean display(Handle h, float line, float column, ScreenProperty p) {
        return false;
    }

    @Override
    public boolean accept(Variable v, float line, float column, long delayTime) {
        ScreenHandler h = handler();
        if (h == null)
            return false;
        position(h, line, column);
        String s = h.getString();
        if (s == null)
            return false;
        v.move(s);
        return true;
    }

    @Override
    public boolean acceptOmitted(long delayTime) {
        ScreenHandler h = handler();
        // A line is read and discarded; only whether one arrived matters.
        return h != null && h.getString() != null;
    }

    @Override
    public String accept(int length, long delayTime) {
        ScreenHandler h = handler();
        String s = h == null ? null : h.getString();
        if (s == null)
            return null;
        // Longer input is cut to length; shorter input is returned as is, not padded.
        return s.length() > length ? s.substring(0, length) : s;
    }

    @Override
    protected KeyValue getChar() {
        ScreenHandler h = handler();
        return h == null ? null : h.getChar();
    }

    @Override
    public IO newInstance(String descriptor) {
        // The descriptor is not used; the new instance keeps this one's output choices.
        return new XOpenScreen(hasGUI, gosyserr, gosysout);
    }
}
