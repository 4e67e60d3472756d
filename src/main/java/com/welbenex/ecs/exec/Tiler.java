package com.welbenex.ecs.exec;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Places new dialogs one after another down and to the right of the screen's corner, starting
 * again at the corner when the next one would not fit.
 */
public final class Tiler {
    private static final int STEP = 24;
    private static int x = 0;
    private static int y = 0;

    private Tiler() {
    }

    /**
     * Synchronized because x and y are shared. A 800x600 dialog on a 1920x1080 screen is placed at
     * (0,0), (24,24) ... (480,480), then back at (0,0).
     */
    public static synchronized Point getNextLocation(int width, int height) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A dialog larger than the screen always gets (0,0).
        if (x + width > screen.width || y + height > screen.height) {
            x = 0;
            y = 0;
        }
        Point p = new Point(x, y);
        x += STEP;
        y += STEP;
        return p;
    }
}
