package com.welbenex.ecs.exec;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Builds an image of width by height pixels from text, one row per setPixels call: each character
 * is one pixel, a hex digit 0 to F the color of that palette index (ScreenProperty), any other
 * character a transparent pixel. Rows past the height and pixels past the width are dropped.
 */
public class StringToIcon {
    private final BufferedImage image;
    private int row;

    public StringToIcon(int width, int height) {
        // BufferedImage rejects sizes below 1, so a zero or negative size gives a one-pixel image.
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public void setPixels(String pixels) {
        if (row >= image.getHeight())
            return;
        int n = Math.min(pixels.length(), image.getWidth());
        for (int x = 0; x < n; x++) {
            // Upper- and lower-case hex digits both count; anything else returns -1 and the pixel
            // stays transparent.
            int index = Character.digit(pixels.charAt(x), 16);
            if (index >= 0)
                image.setRGB(x, row, ScreenProperty.getColorObject(index).getRGB());
        }
        // An empty string still advances the row, leaving a transparent row.
        row++;
    }

    public Image createImage() {
        return image;
    }
}
