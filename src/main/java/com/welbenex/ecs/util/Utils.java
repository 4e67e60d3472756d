package com.welbenex.ecs.util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * AWT helpers of the runtime's windows and printers.
 */
public final class Utils {
    /**
     * One shared canvas that is never shown answers every metrics lookup, so callers need no
     * component of their own.
     */
    private static final Canvas CANVAS = new Canvas();

    private Utils() {
    }

    /** The metrics of the font, without a visible component. */
    public static FontMetrics getFontMetrics(Font font) {
        return CANVAS.getFontMetrics(font);
    }
}
