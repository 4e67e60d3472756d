package com.welbenex.ecs.api;

/**
 * The SPECIAL-NAMES registers of a program that screen ACCEPT and DISPLAY update: CURSOR,
 * CRT STATUS, EVENT STATUS and SCREEN CONTROL.
 */
public interface ISpecialNames {
    /**
     * Each register comes back as an IDatatype that screen statements update.
     */
    IDatatype getCursor();

    IDatatype getCrtStatus();

    IDatatype getEventStatus();

    IDatatype getScreenControl();
}
