package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LBitmapTest {
    @Test
    void anUnsizedBitmapBuildsItsImageFromAllFifteenRows() {
        // An unsized bitmap takes its rows one setImage call at a time and has no image until the
        // fifteenth row has come.
        LBitmap bitmap = new LBitmap();
        bitmap.setImage("1111");
        // Thirteen more rows after the first make fourteen rows, one short of the image.
        for (int row = 1; row < 14; row++)
            bitmap.setImage("");
        assertNull(bitmap.getImageObject());
        // This fifteenth row completes the bitmap, and its pixel at 0,0 has a non-zero alpha.
        bitmap.setImage("");
        BufferedImage image = (BufferedImage) bitmap.getImageObject();
        assertNotEquals(0, image.getRGB(0, 0) >>> 24);
    }
}
