package com.welbenex.ecs.exec;

import java.awt.event.KeyEvent;

/**
 * What ended or interrupted an ACCEPT on a window control: a termination key (kind 1 with its
 * termination value), an exception (kind 2 with its exception value) or a control event (kind 0
 * with its event type), with the control, its window and the originating AWT event.
 */
public class AcceptEvent {
    /**
     * The kind selects which getter returns value: EVENT gives the event type, TERMINATION the
     * termination value, and EXCEPTION or TIMEOUT the exception value.
     */
    public static final int EVENT = 0, TERMINATION = 1, EXCEPTION = 2, TIMEOUT = 3;

    private final Handle control;
    private final int kind;
    private final int value;
    private final Object eventObject;
    private Handle window;
    private int controlId;
    private int eventData1;
    private int eventData2;

    public AcceptEvent(Handle control, int kind, int value, Object eventObject) {
        this.control = control;
        this.kind = kind;
        this.value = value;
        this.eventObject = eventObject;
    }

    /** An event with its first data value (EVENT-DATA-1). */
    public AcceptEvent(Handle control, int kind, int value, Object eventObject, int data1) {
        this(control, kind, value, eventObject, data1, 0);
    }

    /** An event with its two data values (EVENT-DATA-1 and -2). */
    public AcceptEvent(Handle control, int kind, int value, Object eventObject, int data1, int data2) {
        // Window, control id and data fields stay null or 0 until set, since no constructor takes
        // them.
        this(control, kind, value, eventObject);
        eventData1 = data1;
        eventData2 = data2;
    }

    public boolean isTimeout() {
        return kind == TIMEOUT;
    }

    public boolean isExceptionCondition() {
        return kind == EXCEPTION;
    }

    /** The event came from a key. */
    public boolean isKey() {
        return eventObject instanceof KeyEvent;
    }

    /**
     * A timeout reports its value here too, so callers testing only the exception value also see
     * timeouts; every other kind gives 0.
     */
    public int getExceptionValue() {
        return kind == EXCEPTION || kind == TIMEOUT ? value : 0;
    }

    /**
     * Each kind-specific getter returns 0 for other kinds, so a 0 cannot tell a wrong kind from a
     * real zero value.
     */
    public int getTerminationValue() {
        return kind == TERMINATION ? value : 0;
    }

    public int getEventType() {
        return kind == EVENT ? value : 0;
    }

    public Object getEventObject() {
        return eventObject;
    }

    public Handle getControlHandle() {
        return control;
    }

    public Handle getWindow() {
        return window;
    }

    public void setWindow(Handle window) {
        this.window = window;
    }

    public int getControlId() {
        return controlId;
    }

    public void setControlId(int id) {
        controlId = id;
    }

    public int getEventData1() {
        return eventData1;
    }

    public int getEventData2() {
        return eventData2;
    }

    public void setEventData(int data1, int data2) {
        eventData1 = data1;
        eventData2 = data2;
    }
}
