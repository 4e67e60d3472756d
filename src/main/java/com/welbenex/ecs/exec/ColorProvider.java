package com.welbenex.ecs.exec;

import java.awt.Color;

/**
 * Colors by name as programs give them: a name of java.awt.Color (RED, light_gray ...), a hex
 * value (#RRGGBB or 0xRRGGBB), or "r,g,b"; unknown text gives black.
 */
public final class ColorProvider {
    private ColorProvider() {
    }

    public static Color getColor(String name) {
        if (name == null)
            return Color.black;
        String n = name.trim();
        try {
            if (n.startsWith("#"))
                return new Color(Integer.parseInt(n.substring(1), 16));
            if (n.toLowerCase().startsWith("0x"))
                return new Color(Integer.parseInt(n.substring(2), 16));
            // A comma at position 0 skips this branch. Fewer than three parts, or a part outside 0
            // to 255, throws and so gives black.
            if (n.indexOf(',') > 0) {
                String[] p = n.split(",");
                return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()));
            }
            // Spaces and dashes become underscores, so "light gray" and "dark-gray" find the
            // upper-case constants.
            java.lang.reflect.Field f = Color.class.getField(n.toUpperCase(java.util.Locale.ROOT).replace(' ', '_').replace('-', '_'));
            return (Color) f.get(null);
        } catch (Exception e) {
            return Color.black;
        }
    }

    /** The color with an opacity from 0.0 (transparent) to 1.0 (opaque). */
    public static Color getColor(String name, double opacity) {
        Color c = getColor(name);
        // Opacity is clamped before scaling: 0.5 gives round(127.5) = 128, and NaN gives 0, which
        // is fully transparent.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(255 * Math.max(0.0, Math.min(1.0, opacity))));
    }
}
