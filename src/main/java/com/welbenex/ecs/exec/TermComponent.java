package com.welbenex.ecs.exec;

import java.awt.Component;

/**
 * A control of a screen window as a Handle drives it: its identity and value, the ACCEPT on it,
 * its window, and the BEFORE / AFTER / EVENT / EXCEPTION procedures attached to it.
 */
public interface TermComponent {
    /**
     * getHandle is the control's own handle; getWindowHandle is the handle of the window that
     * holds it.
     */
    Handle getHandle();

    Handle getWindowHandle();

    int getId();

    int getControlType();

    String getValue();

    void setTitle(String title);

    void setWindow(Component window);

    void setIO(IO io);

    int getCellWidth();

    int getCellHeight();

    boolean isAcceptable();

    boolean isSpecialDisplay();

    boolean isHandleNoTab();

    /** ACCEPT on the control: the event that ended it. */
    AcceptEvent accept(long timeout);

    /**
     * As accept, but the ACCEPT does not ask for focus; the timeout is passed the same way.
     */
    AcceptEvent acceptWithoutRequestingFocus(long timeout);

    void addListeners();

    void removeListeners();

    void destroy();

    /**
     * Each has...Procedure tells whether the matching ...Procedure below is attached.
     */
    boolean hasBeforeProcedure();

    boolean hasAfterProcedure();

    boolean hasEventProcedure();

    boolean hasExceptionProcedure();

    void beforeProcedure();

    void afterProcedure();

    void eventProcedure();

    void exceptionProcedure();
}
