package com.welbenex.ecs.jfc;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * One picture of a bitmap strip: the bitmap's image holds pictures of width pixels side by side,
 * and number (from 1) picks one (a button's or tree item's BITMAP-NUMBER).
 */
public class LBitmapIcon implements Icon {
    private final LBitmap bitmap;
    private final int number;
    private final int width;

    public LBitmapIcon(LBitmap bitmap, int number, int width) {
        this.bitmap = bitmap;
        this.number = number;
        this.width = width;
    }

    private Image image() {
        return bitmap == null ? null : bitmap.getImageObject();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Image image = image();
        if (image == null || number <= 0)
            return;
        int w = getIconWidth();
        int h = getIconHeight();
        int from = (number - 1) * w;
        // Copies source columns from to from + w at full height; number 3 with width 16 takes x 32
        // to 48.
        g.drawImage(image, x, y, x + w, y + h, from, 0, from + w, h, c);
    }

    @Override
    public int getIconWidth() {
        Image image = image();
        if (width > 0)
            return width;
        // A width of zero or less makes the whole image one picture; getWidth returns -1 while
        // unknown, clamped to 0.
        return image == null ? 0 : Math.max(0, image.getWidth(null));
    }

    @Override
    public int getIconHeight() {
        Image image = image();
        return image == null ? 0 : Math.max(0, image.getHeight(null));
    }
}
