package com.welbenex.ecs.exec;

import java.awt.Color;

/**
 * The screen attributes of one ACCEPT or DISPLAY (or of a screen item): the attribute bits of
 * term.ScreenProperty (BLINK, REVERSE-VIDEO, LINE/COLUMN relative, SIZE ...), the position, the
 * size and the foreground and background colors.
 */
public class ScreenProperty {
    private int properties;
    /**
     * line and column stay -1 until setLine or setColumn is called.
     */
    private float line = -1;
    private float column = -1;
    /**
     * size stays 0 until setSize, which also turns on the SIZE bit that isSize tests.
     */
    private int size;
    /**
     * Colors stay -1 until set; each color setter also turns on its own set-mask bit in
     * properties.
     */
    private int foregroundColor = -1;
    private int backgroundColor = -1;

    public ScreenProperty() {
    }

    /**
     * The bits are taken as given, so a SIZE or color mask bit can be on while its field still
     * holds the default.
     */
    public ScreenProperty(int properties) {
        this.properties = properties;
    }

    public int getProperties() {
        return properties;
    }

    public void setProperties(int properties) {
        // Replaces every bit, including those the size and color setters turned on.
        this.properties = properties;
    }

    public boolean isLineRelative() {
        return (properties & com.welbenex.term.ScreenProperty.LINEREL) != 0;
    }

    public boolean isColumnRelative() {
        return (properties & com.welbenex.term.ScreenProperty.COLREL) != 0;
    }

    public float getLine() {
        return line;
    }

    /** An absolute line: LINE relative no longer applies. */
    public void setLine(float line) {
        this.line = line;
        properties &= ~com.welbenex.term.ScreenProperty.LINEREL;
    }

    public float getColumn() {
        return column;
    }

    /** An absolute column: COLUMN relative no longer applies. */
    public void setColumn(float column) {
        this.column = column;
        properties &= ~com.welbenex.term.ScreenProperty.COLREL;
    }

    public boolean isSize() {
        return (properties & com.welbenex.term.ScreenProperty.SIZE) != 0;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
        properties |= com.welbenex.term.ScreenProperty.SIZE;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
        properties |= com.welbenex.term.ScreenProperty.FGCOLORSETMASK;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        properties |= com.welbenex.term.ScreenProperty.BGCOLORSETMASK;
    }

    /** The color index of a color name (BLACK, BLUE ... or a number), or -1. */
    public static int getColorFromString(String text) {
        return com.welbenex.term.ScreenProperty.getColorFromString(text);
    }

    /** The Color of a palette index (0 to 15). */
    public static Color getColorObject(int index) {
        // Only the low four bits are used as the index, so 17 picks entry 1 and -1 picks entry 15.
        return com.welbenex.term.ScreenProperty.color[index & 0x0F];
    }
}
