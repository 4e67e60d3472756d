package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * The border of a frame control. Its type is 0 (a plain line), 1 (raised), 2 (lowered),
 * 3 (engraved) or 4 (rimmed: a line between a raised and a lowered edge); it is thickness pixels
 * wide and starts verticalOffset pixels below the top. The high and low colors (the frame's
 * HIGH-COLOR and LOW-COLOR) light and shade the edges and default to the brighter and darker
 * background; alternate swaps them. A rounded border draws its line with round corners.
 */
public class LBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;
    private final int verticalOffset;
    private final int type;
    private final Color lineColor;
    private final Color high;
    private final Color low;
    private final int thickness;
    private final boolean alternate;
    private final boolean rounded;

    public LBorder(int verticalOffset, int type, Color lineColor, Color high, Color low, int thickness,
            boolean alternate, boolean rounded) {
        this.verticalOffset = verticalOffset;
        this.type = type;
        this.lineColor = lineColor;
        this.high = high;
        this.low = low;
        // A thickness of zero or less becomes 1, so at least one ring is drawn and the side insets
        // are never zero.
        this.thickness = Math.max(1, thickness);
        this.alternate = alternate;
        this.rounded = rounded;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // A null background falls back to light gray, so the derived edge colors always have a
        // base.
        Color bg = c.getBackground() == null ? Color.lightGray : c.getBackground();
        Color light = high != null ? high : LComponent.doubleBrighter(bg);
        Color dark = low != null ? low : LComponent.doubleDarker(bg);
        if (alternate) {
            Color t = light;
            light = dark;
            dark = t;
        }
        // The border starts verticalOffset pixels down. getBorderInsets adds the same offset to
        // the top inset only.
        y += verticalOffset;
        height -= verticalOffset;
        Color old = g.getColor();
        switch (type) {
        case 1:
            edges(g, x, y, width, height, 0, thickness, light, dark);
            break;
        case 2:
            edges(g, x, y, width, height, 0, thickness, dark, light);
            break;
        case 3: {
            // Engraved splits the rings. The outer half, rounded down and at least 1, is shaded
            // top-left and the rest is lit. Thickness 5 gives sunk rings 0-1 and raised rings 2-4.
            int half = Math.max(1, thickness / 2);
            edges(g, x, y, width, height, 0, half, dark, light);
            edges(g, x, y, width, height, half, thickness - half, light, dark);
            break;
        }
        case 4: {
            // Rimmed gives each edge a third of the thickness, rounded down and at least 1.
            // Thickness 7 gives raised rings 0-1, line rings 2-4 and lowered rings 5-6.
            int part = Math.max(1, thickness / 3);
            edges(g, x, y, width, height, 0, part, light, dark);
            g.setColor(lineColor);
            for (int i = part; i < thickness - part; i++)
                g.drawRect(x + i, y + i, width - 2 * i - 1, height - 2 * i - 1);
            edges(g, x, y, width, height, Math.max(part, thickness - part), part, dark, light);
            break;
        }
        default:
            g.setColor(lineColor);
            for (int i = 0; i < thickness; i++) {
                if (rounded)
                    g.drawRoundRect(x + i, y + i, width - 2 * i - 1, height - 2 * i - 1, 8, 8);
                else
                    g.drawRect(x + i, y + i, width - 2 * i - 1, height - 2 * i - 1);
            }
        }
        // The caller's color is put back, so painting the border leaves the Graphics as it was.
        g.setColor(old);
    }

    /** Rings from ring first on, count of them, lit on the top and left and shaded on the bottom and right. */
    private static void edges(Graphics g, int x, int y, int w, int h, int first, int count, Color topLeft,
            Color bottomRight) {
        // Ring i is inset i pixels on every side. The bottom and right lines are drawn last, so
        // the bottom-left and top-right corner pixels take the shade color.
        for (int i = first; i < first + count; i++) {
            g.setColor(topLeft);
            g.drawLine(x + i, y + i, x + w - i - 1, y + i);
            g.drawLine(x + i, y + i, x + i, y + h - i - 1);
            g.setColor(bottomRight);
            g.drawLine(x + i, y + h - i - 1, x + w - i - 1, y + h - i - 1);
            g.drawLine(x + w - i - 1, y + i, x + w - i - 1, y + h - i - 1);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(thickness + verticalOffset, thickness, thickness, thickness);
        return insets;
    }
}
