package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.Variable;

import java.awt.Component;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JPanel;

/**
 * The base of the screen controls (menus, buttons, entry fields ...): the control's handle, id
 * and window, its position (line, column, in cells or pixels) and size in lines, its STYLE bits,
 * its numbered properties, the item its value goes TO, and the ACCEPT events it raises for the
 * program.
 */
public abstract class LComponent extends JPanel {
    private static final long serialVersionUID = 1L;

    protected double lines;
    protected double size;
    protected int style;
    protected Variable toVariable;
    private Handle handle;
    private int id;
    private float line;
    private float column;
    private int linePixels = -1;
    private int columnPixels = -1;
    protected Component window;
    private boolean reverseOrder;
    private final Hashtable<Integer, Object> properties = new Hashtable<>();
    private final ConcurrentLinkedQueue<AcceptEvent> acceptEvents = new ConcurrentLinkedQueue<>();

    public Handle getHandle() {
        return handle;
    }

    public void setHandle(Handle handle) {
        this.handle = handle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Component getWindow() {
        return window;
    }

    public void setWindow(Component window) {
        this.window = window;
    }

    /** The window is the one the control lies in. */
    public void setWindow() {
        window = javax.swing.SwingUtilities.getWindowAncestor(this);
    }

    public void setLine(float line) {
        this.line = line;
        linePixels = -1;
    }

    public void setColumn(float column) {
        this.column = column;
        columnPixels = -1;
    }

    public float getLine() {
        return line;
    }

    public float getColumn() {
        return column;
    }

    public void setLinePixels(int pixels) {
        linePixels = pixels;
    }

    public void setColumnPixels(int pixels) {
        columnPixels = pixels;
    }

    public int getLinePixels() {
        return linePixels;
    }

    public int getColumnPixels() {
        return columnPixels;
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
        style |= mask;
    }

    public void setStyle(int mask, boolean state) {
        if (state)
            style |= mask;
        else
            style &= ~mask;
    }

    /** Sets or clears mask; setting it clears the exclusive bits. */
    public void setStyle(int mask, boolean state, int exclusive) {
        setStyle(mask, state);
        if (state)
            style &= ~exclusive;
    }

    public void setStyleOn(int mask) {
        style |= mask;
    }

    /** Sets mask and clears the exclusive bits. */
    public void setStyleOn(int mask, int exclusive) {
        style = (style | mask) & ~exclusive;
    }

    public void setStyleOff(int mask) {
        style &= ~mask;
    }

    public void setReverseOrder(boolean reverse) {
        reverseOrder = reverse;
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    // ------------- properties -------------
    public void setProperty(int number, Object property) {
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

    // ------------- events -------------
    /** Queues an event for the ACCEPT of the program; gives true when it was taken. */
    public boolean processAcceptEvent(AcceptEvent event) {
        return acceptEvents.offer(event);
    }

    /** Queues a terminating or exception key for the ACCEPT. */
    public void processAcceptKey(AcceptEvent event) {
        acceptEvents.offer(event);
    }

    /** Queues a move of the focus to another control; gives true when it was taken. */
    public boolean processGotoEvent(AcceptEvent event) {
        return acceptEvents.offer(event);
    }

    /** The oldest event not yet taken by an ACCEPT, or null. */
    public AcceptEvent pollAcceptEvent() {
        return acceptEvents.poll();
    }

    /** The control is removed from its window. */
    public void destroy() {
        acceptEvents.clear();
        if (getParent() != null)
            getParent().remove(this);
    }
}
