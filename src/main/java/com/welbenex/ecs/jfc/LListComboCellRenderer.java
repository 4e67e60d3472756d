/*
 * Renders list or combo drop-down entries as text laid out in fixed character-width columns.
 * getListCellRendererComponent sets up this one reused label for an entry: its text case, colors
 * and font. It also records the list's model if that model is an LListComboModel. paint then reads
 * that model's column vectors, cuts the entry's text into slices and draws each slice in its own
 * clipped cell, with optional divider bars. The model recorded by the configure call is the state
 * that paint depends on, so each paint uses the model from the most recent configure call.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

final class LListComboCellRenderer extends JLabel implements ListCellRenderer<Object> {

    /**
     * Set on every configure call; null means the list's model is not an LListComboModel, and
     * paint then falls back to plain JLabel painting.
     */
    private LListComboModel listModel = null;
    /**
     * Supplies the upper and lower case settings applied to each entry's text.
     */
    private LComponent parentComponent;

    public LListComboCellRenderer(LComponent parent) {
        parentComponent = parent;
    }

    /**
     * Called by the list for each entry before it is painted; it returns this same label every
     * time, reconfigured.
     */
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // String.valueOf turns a null entry into the text "null" rather than failing.
        String s = String.valueOf(value);
        // Upper takes precedence over lower when both are reported; any failure from the parent,
        // such as a null parent, leaves the text unchanged.
        try {
            if (parentComponent.isUpper())
                s = s.toUpperCase();
            else if (parentComponent.isLower())
                s = s.toLowerCase();
        } catch (Throwable e) {
        }
        // Opaque so that the selection or list background fills the whole cell under plain JLabel
        // painting.
        setOpaque(true);
        setText(s);
        Color background = null;
        Color foreground = null;
        if (isSelected) {
            background = list.getSelectionBackground();
            foreground = list.getSelectionForeground();
        } else {
            background = list.getBackground();
            foreground = list.getForeground();
        }
        setBackground(background);
        setForeground(foreground);
        setEnabled(list.isEnabled());
        Font f = list.getFont();
        setFont(f);
        // A model of any other type throws ClassCastException here, and clearing the field makes
        // paint use default label rendering instead of column data from an earlier call.
        try {
            listModel = (LListComboModel) list.getModel();
        } catch (Throwable t) {
            listModel = null;
        }
        return this;
    }

    /**
     * Replaces JLabel painting with the column layout whenever a column model was recorded; errors
     * anywhere are swallowed, so a bad model leaves a partly painted cell instead of breaking the
     * list's painting.
     */
    public void paint(Graphics g) {
        if (listModel == null) {
            super.paint(g);
            return;
        }
        try {
            Font f = getFont();
            FontMetrics fm = g.getFontMetrics(f);
            // The width of the digit zero is the character unit; display columns and separator
            // tenths are both scaled by it.
            int unitWidth = fm.charWidth('0');
            Color color1 = null; // the foreground color
            Color color2 = null; // the shadow color
            Color colors = null; // the divider color
            // Disabled text is drawn in a brighter background tone, with a darker copy offset one
            // pixel down and right, which gives an engraved look.
            if (isEnabled()) {
                color1 = getForeground();
            } else {
                color1 = getBackground().brighter();
                color2 = getBackground().darker();
            }
            // Alpha is masked off; black text gets dark gray dividers, white text gets light gray
            // dividers, and any other color gets a brighter shade of itself.
            if ((color1.getRGB() & 0xFFFFFF) == 0)
                colors = Color.darkGray;
            else if ((color1.getRGB() & 0xFFFFFF) == 0xFFFFFF)
                colors = Color.lightGray;
            else
                colors = color1.brighter();
            Vector<Integer> dataColumns = listModel.dataColumns;
            Vector<Integer> displayColumns = listModel.displayColumns;
            Vector<Integer> alignments = listModel.alignments;
            Vector<Integer> dividers = listModel.dividers;
            Vector<Integer> separators = listModel.separators;
            // With no column data at all, the text is painted as one plain label.
            if (dataColumns == null && displayColumns == null && alignments == null && dividers == null
                    && separators == null) {
                try {
                    super.paintComponent(g);
                } catch (Throwable t) {
                }
            } else {
                Rectangle r = getBounds();
                // first, paint the entire control in the proper background color
                g.setColor(getBackground());
                // The background is filled by hand because the column painting below replaces the
                // label's own painting, background included.
                g.fillRect(0, 0, r.width, r.height);
                // next, paint each cell's text
                Rectangle oldClipBounds = null;
                if (dataColumns != null) {
                    int size = dataColumns.size();
                    int dataColumn = 0; // the index for the text character
                    int displayColumn = 0; // the display column
                    int alignment = 0; // left, right, or center
                    int divider = 0; // width of the cell divider, if needed
                    int separator = 0; // separator width, if needed
                    Object obj = null;
                    int xtracker = 0; // the x-location we are at while we paint the text
                    String subtext = null; // the text to paint
                    String text = getText();
                    // Placing the baseline at the font ascent puts the top of the text at the top
                    // of the cell.
                    int y = fm.getAscent();
                    int displayWidth = 0;
                    // Each index i describes one column; dataColumns[i] is where its text starts
                    // in the entry, and displayColumns[i] is where it starts on screen, in
                    // character units.
                    for (int i = 0; i < size; i++) {
                        dataColumn = -1;
                        displayColumn = -1;
                        alignment = 2;
                        divider = 0;
                        separator = 0;
                        // Any failure for one column, such as a null or missing displayColumns
                        // entry, skips only that column, and the loop goes on with the next.
                        try {
                            // get the data column, the display column, the alignment,
                            // the divider size, and the separator size
                            obj = dataColumns.elementAt(i);
                            dataColumn = ((Integer) obj).intValue();
                            obj = displayColumns.elementAt(i);
                            displayColumn = ((Integer) obj).intValue();
                            try {
                                if (alignments != null && i < alignments.size()) {
                                    obj = alignments.elementAt(i);
                                    if (obj != null)
                                        alignment = ((Integer) obj).intValue();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (dividers != null && i < dividers.size()) {
                                    obj = dividers.elementAt(i);
                                    if (obj != null)
                                        divider = ((Integer) obj).intValue();
                                }
                            } catch (Exception e) {
                            }
                            // For example, with an 8-pixel unit a separator of 5 becomes 8 * 0.5 =
                            // 4 pixels, which is later taken off the cell's usable width.
                            if (separators != null && i < separators.size()) {
                                obj = separators.elementAt(i);
                                if (obj != null)
                                    separator = ((Integer) obj).intValue();
                            }
                            // the separator is given in tenths of a character width
                            if (separator > 0)
                                separator = (int) (unitWidth * (separator / 10.0));
                            // compute the width/location of the cell
                            int individualSize = displayColumn * unitWidth;
                            // This is the cell's left edge in pixels; display column 10 with a
                            // 7-pixel unit starts at x = 70.
                            xtracker = individualSize;
                            displayWidth = 0;
                            try {
                                int currentWidth = 0;
                                if (i >= 0 && i < displayColumns.size()) {
                                    obj = displayColumns.elementAt(i);
                                    currentWidth = ((Integer) obj).intValue();
                                }
                                int nextWidth = 0;
                                if (i + 1 >= 0 && i + 1 < displayColumns.size()) {
                                    obj = displayColumns.elementAt(i + 1);
                                    if (obj != null)
                                        nextWidth = ((Integer) obj).intValue();
                                }
                                // The cell width is the gap to the next display column; with
                                // display columns 10 and 25 and a 7-pixel unit, that is 105
                                // pixels.
                                displayWidth = (nextWidth - currentWidth) * unitWidth;
                            } catch (Exception e) {
                            }
                            // The last column has no next entry, so nextWidth stays 0 and the
                            // difference is zero or negative; that cell then runs to the right
                            // edge of the row.
                            if (displayWidth <= 0)
                                displayWidth = r.width - xtracker;
                            // compute and use the text substring.
                            oldClipBounds = null;
                            // A data column at or past the end of the text paints no text, but its
                            // divider is still drawn.
                            if (dataColumn < text.length()) {
                                int nextColumn = -1;
                                try {
                                    // The slice ends where the next column's data starts; when
                                    // there is no next column, or the end index falls outside the
                                    // text, the catch takes the rest of the text instead.
                                    obj = dataColumns.elementAt(i + 1);
                                    if (obj != null) {
                                        nextColumn = ((Integer) obj).intValue();
                                        subtext = text.substring(dataColumn, nextColumn);
                                    } else
                                        subtext = text.substring(dataColumn);
                                } catch (Exception e) {
                                    subtext = text.substring(dataColumn);
                                }
                                // Trimming removes leading and trailing spaces, so alignment
                                // measures only the visible characters.
                                subtext = subtext.trim();
                                int textWidth = SwingUtilities.computeStringWidth(fm, subtext);
                                // compute the alignment
                                int calcWidth = displayWidth;
                                // The separator and divider both come out of the usable width, so
                                // aligned text stays clear of the divider bar.
                                calcWidth -= separator;
                                calcWidth -= divider;
                                int x = 0;
                                // Alignment 0 centers the text (a calcWidth of 100 and text 40
                                // wide give x = 30). Alignment 4 right-aligns it one pixel in from
                                // the usable edge. Alignment 2, the default, left-aligns it with a
                                // one-pixel gap for every column after the first. Other codes also
                                // left-align.
                                switch (alignment) {
                                    case 0:
                                        x = (calcWidth - textWidth) / 2;
                                        break;
                                    case 4:
                                        x = calcWidth - textWidth - 1;
                                        break;
                                    case 2:
                                        if (i > 0)
                                            x++;
                                        break;
                                    default:
                                        break;
                                }
                                x += xtracker;
                                // The clip keeps overlong text inside its cell; it is restored
                                // afterwards because clipRect only ever narrows the clip, and
                                // later cells would otherwise be cut off.
                                oldClipBounds = g.getClipBounds();
                                g.clipRect(xtracker, 0, calcWidth, r.height);
                                // paint the text
                                if (isEnabled()) {
                                    g.setColor(color1);
                                    g.drawString(subtext, x, y);
                                } else {
                                    g.setColor(color1);
                                    g.drawString(subtext, x, y);
                                    g.setColor(color2);
                                    g.drawString(subtext, x + 1, y + 1);
                                }
                            }
                            if (oldClipBounds != null)
                                g.setClip(oldClipBounds.x, oldClipBounds.y, oldClipBounds.width, oldClipBounds.height);
                            g.setColor(colors);
                            // The divider fills the rightmost pixels of the full cell width, in
                            // the divider color chosen above.
                            if (divider > 0)
                                g.fillRect(xtracker + displayWidth - divider, 0, divider, r.height);
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }
}
