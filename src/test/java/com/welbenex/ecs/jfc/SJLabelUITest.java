/*
 * Checks how SJLabelUI wraps text that starts with spaces. A helper lays the text out in a view
 * exactly as wide as a sample string and joins the returned lines with '|', and the test compares
 * those joins for a plain label and for a centered one.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Text wrapped over the lines of a label narrower than its words. */
class SJLabelUITest {
    private static String lines(SJLabel label, String text, String widthOf) {
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        // The width is measured in the label's own font, so the wrap point follows the font rather
        // than a fixed pixel count.
        Rectangle view = new Rectangle(0, 0, metrics.stringWidth(widthOf), 100);
        Vector<TextAndWidth> lines = new SJLabelUI().layoutIt(label, metrics, text, null, view, new Rectangle(), new Rectangle());
        StringBuilder sb = new StringBuilder();
        for (TextAndWidth line : lines)
            sb.append(line.getText()).append('|');
        return sb.toString();
    }

    @Test
    void textStartingWithSpacesIsWrappedWithoutLosingCharacters() {
        String wrapped = lines(new SJLabel(), " Abcdefgh", "Abc");
        // With the separators removed, the input must come back whole, so no character, leading
        // spaces included, may be dropped or doubled at a break.
        assertEquals(" Abcdefgh", wrapped.replace("|", ""));

        LLabel justified = new LLabel();
        justified.setCenter();
        // "AAAA BBBB" is wider than "AAAA B", so it breaks into AAAA and BBBB, and the centered
        // label's lines are expected without the two leading spaces.
        assertEquals("AAAA|BBBB|", lines((SJLabel) justified.getComponent(0), "  AAAA BBBB", "AAAA B"));
    }
}
