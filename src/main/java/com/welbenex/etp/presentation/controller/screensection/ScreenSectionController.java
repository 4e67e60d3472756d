/*
 * Declares an empty public class with no fields or methods.
 */
package com.welbenex.etp.presentation.controller.screensection;

public class ScreenSectionController {}
