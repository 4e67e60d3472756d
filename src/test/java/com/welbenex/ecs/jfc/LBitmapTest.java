/*
 * Checks how LBitmap builds its image from rows of colour digits set one at a time. It also checks
 * how a secondary LBitmap paints one frame of a wider strip.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.ecs.exec.ScreenProperty;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LBitmapTest {
    @Test
    void anUnsizedBitmapBuildsItsImageFromAllFifteenRows() {
        LBitmap bitmap = new LBitmap();
        bitmap.setImage("1111");
        for (int row = 1; row < 14; row++)
            bitmap.setImage("");
        // Fourteen rows have been set so far (one, then thirteen), and there is no image yet.
        assertNull(bitmap.getImageObject());
        bitmap.setImage("");
        BufferedImage image = (BufferedImage) bitmap.getImageObject();
        // The fifteenth row completes the image; a top-left alpha above zero shows that the "1"
        // was painted.
        assertNotEquals(0, image.getRGB(0, 0) >>> 24);
    }

    @Test
    void aSecondaryBitmapPaintsTheFrameItIsGiven() {
        // A strip of two 8 pixel frames: frame 1 in colour 1, frame 2 in colour 2.
        LBitmap strip = new LBitmap();
        for (int row = 0; row < 15; row++)
            strip.setImage("1111111122222222");
        strip.setColumns(8);
        strip.setLines(15);
        BufferedImage canvas = new BufferedImage(8, 15, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        // Frame 2 covers columns 8 to 15 of the strip, so painting it at 0,0 must put colour 2 at
        // the canvas's first pixel.
        new LBitmap(strip, 2).paintIcon(null, g, 0, 0);
        g.dispose();
        assertEquals(ScreenProperty.getColorObject(2).getRGB(), canvas.getRGB(0, 0));
    }
}
