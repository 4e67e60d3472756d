package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

/**
 * The <code>StatusBar</code> component is typically used to provide status
 * information across the bottom of an <code>ECSFrame</code>.
 *
 * @see ECSFrame
 *
 */
public final class LStatusBar extends LComponent
                              implements KeyListener
{
    /**
     * The panel relief style
     *
     */
    public static final int FLAT = 0;

    /**
     * The panel relief style
     *
     */
    public static final int LOWERED = 1;

    /**
     * The panel relief style
     *
     */
    public static final int RAISED = 2;

    /**
     * Each cursor is 1-based: it names the panel the next matching set call writes to, so slot n
     * of a vector holds panel n.
     */
    private int styleIndex = 1;
    private int widthIndex = 1;
    private int textIndex = 1;

    /**
     * The three vectors are filled independently and may differ in length; paint draws one panel
     * per text entry and takes widths and styles only where they exist.
     */
    private final Vector<Integer> styles = new Vector<Integer>();
    private final Vector<Integer> widths = new Vector<Integer>();
    private final Vector<String> text = new Vector<String>();

    private int currentStyle;

    private Color highlightOuter;
    private Color highlightInner;
    private Color shadowOuter;
    private Color shadowInner;

    /**
     * Constructs an instance of a <code>LStatusBar</code>.
     *
     */
    public LStatusBar()
    {
        // A status bar is one text line high.
        lines = 1.0;
    }

    /**
     * Called on press of a key
     *
     * @param evt Key event
     *
     */
    public void keyPressed(KeyEvent evt)
    {
        // Do nothing
    }

    /**
     * Called on release of a key
     *
     * @param evt Key event
     *
     */
    public void keyReleased(KeyEvent evt)
    {
        processKey(this, evt);
    }

    /**
     * Called on typing of a key
     *
     * @param evt Key event
     *
     */
    public void keyTyped(KeyEvent evt)
    {
        // Do nothing
    }

    /**
     * Add necessary listeners for the
     * lifetime of the component.
     *
     */
    public void addConstantListeners()
    {
        // Add the listener to process key events
        addKeyListener(this);
    }

    /**
     * Remove necessary listeners for the
     * lifetime of the component.
     *
     */
    public void removeConstantListeners()
    {
        // Remove the listener to process key events
        removeKeyListener(this);
    }

    /**
     * Determines the type of the control
     *
     * @return The control type
     *
     */
    public int getControlType()
    {
        // Fixed type code reported to the runtime for a status bar.
        return 1004;
    }

    /**
     * Invoked just before this component is added to the
     * screen.
     *
     */
    public void addNotify()
    {
        super.addNotify();

        addConstantListeners();
        // Passing the inherited background back through setBackground derives the four bevel
        // colours before the first paint.
        setBackground(super.getBackground());
    }

    /**
     * Invoked just before removing this component from the
     * screen.
     *
     */
    public void removeNotify()
    {
        // Listeners are removed before the peer goes away, mirroring addNotify, so a re-added bar
        // does not register itself twice.
        removeConstantListeners();
        super.removeNotify();
    }

    /**
     * Specifies to the LifeForms runtime whether this component
     * supports entry.
     *
     * @return True if the component supports entry, false otherwise.
     *
     */
    public boolean isFocusTraversable()
    {
        return false;
    }

    /**
     * Specifies to the LifeForms runtime whether this component
     * supports entry.
     *
     * @return True if the component supports entry, false otherwise.
     *
     */
    public boolean isAcceptable()
    {
        return false;
    }

    /**
     * Does special drawing.
     *
     * @return True if controller should be told to repaint, otherwise false
     *
     */
    public boolean isSpecialDisplay()
    {
        return true;
    }

    /**
     * Sets the clean title for messages returned to the runtime
     *
     * @param value The clean title
     *
     */
    public void setCleanTitle(String value)
    {
        // A title is stored like any panel text, so it goes to the slot under the text cursor and
        // advances it.
        setPanelText(value);
    }

    /**
     * Determines if the status bar has a grip on the bottom right
     *
     * @return True if the status bar has a grip, otherwise false
     *
     */
    public boolean isGrip()
    {
        // Style number 1 is the grip flag; the grip accessors below all read or write that one
        // bit.
        return isStyle(1);
    }

    /**
     * Gets a value indicating whether the status bar has a grip on the bottom right
     *
     * @return A value indicating whether the status bar has a grip on the bottom right
     *
     */
    public int getGrip()
    {
        return isGrip() ? 1 : 0;
    }

    /**
     * Sets the status bar to have a grip on the bottom right
     *
     */
    public void setGrip()
    {
        setStyleOn(1);
    }

    /**
     * Sets the status bar to have a grip on the bottom right
     *
     * @param state If true status bar has a grip on the bottom right, otherwise false
     *
     */
    public void setGrip(boolean state)
    {
        setStyle(1, state);
    }

    /**
     * Sets a property of the <code>LStatusBar</code>
     *
     * @param number Property number
     * @param property New value
     *
     */
    public void setProperty(int number,
                            Object property)
    {
        // Properties 1 to 4 drive the panel cursors; any other number falls through to the base
        // component.
        switch (number) {
            case 1:
                setPanelWidths(getInt(property));
                break;
            case 2:
                setPanelStyle(getInt(property));
                break;
            case 3:
                setPanelText(getString(property));
                break;
            case 4:
                setPanelIndex(getInt(property));
                break;
            default:
                super.setProperty(number, property);
        }
    }

    /**
     * Gets a property of the <code>LStatusBar</code>
     *
     * @param number Property number
     *
     * @return The current value of the property
     *
     */
    public String getProperty(int number)
    {
        switch (number) {
            case 1:
                // Properties 1, 2 and 4 report cursor positions, not stored widths or styles.
                return String.valueOf(getPanelWidths());
            case 2:
                return String.valueOf(getPanelStyle());
            case 3:
                return String.valueOf(getPanelText());
            case 4:
                return String.valueOf(getPanelIndex());
            default:
                return super.getProperty(number);
        }
    }

    /**
     * Sets the <code>widths</code> property of the <code>LStatusBar</code>
     * <p>
     * This property is used in conjunction with other property files such as
     * <code>setPanelStyle</code> and <code>setPanelText</code>.
     * The <code>setPanelIndex</code> property determines the index into
     * these arrays which are used to store sequential information about how a
     * panel should be rendered.  The <code>setPanelIndex</code> is automatically
     * incrementing for each of these <code>set</code> functions so they can be called sequentially.
     * <br> <br>
     * setPanelWidths(int value) sets the width of a panel
     *
     * @param value Width of this panel in character cells; a negative value resets the index.
     *
     */
    public void setPanelWidths(int value)
    {
        // A negative width is a reset signal: it stores nothing and moves the cursor back to panel
        // 1.
        if (value >= 0) {
            // Growing the vector fills the gap with null slots; paint skips a null width and keeps
            // the previous panel's width.
            if (widths.size() < widthIndex) {
                widths.setSize(widthIndex);
            }

            widths.ensureCapacity(widthIndex + 1);
            // Rewriting an earlier slot after a reset overwrites it in place; entries beyond the
            // cursor stay until overwritten.
            widths.setElementAt(value, widthIndex - 1);

            widthIndex++;
        }
        else {
            widthIndex = 1;
        }
    }

    /**
     * Retrieves the number of panels handled with the <code>setPanelIndex</code>,
     * <code>setPanelStyle</code>, <code>setPanelText</code>, <code>setPanelIndex</code>
     * collectively used to describe each panel.
     *
     * @return Number of panels with widths
     *
     */
    public int getPanelWidths()
    {
        // The cursor is one past the last panel written, so three widths after a reset give 4.
        return widthIndex;
    }

    /**
     * Sets the <code>style</code> property of the <code>LStatusBar</code>
     * <p>
     * This property is used in conjunction with other property files such as
     * <code>setPanelWidths</code> and <code>setPanelText</code>.
     * The <code>setPanelIndex</code> property determines the index into
     * these arrays which are used to store sequential information about how a
     * panel should be rendered. The <code>setPanelIndex</code> is automatically
     * incrementing for each of these <code>set</code> functions so they can be called sequentially.
     * <br> <br>
     * setPanelStyle(int value) sets the style value for a panel.
     *
     * @param value Style value for this panel.
     * Valid values are <code>FLAT</code>, <code>LOWERED</code> and <code>RAISED</code>
     *
     */
    public void setPanelStyle(int value)
    {
        // Any value outside FLAT..RAISED resets the style cursor instead of being stored.
        if ((value >= FLAT) && (value <= RAISED)) {
            if (styles.size() < styleIndex) {
                styles.setSize(styleIndex);
            }

            styles.setElementAt(value, styleIndex - 1);

            styleIndex++;
        }
        else {
            styleIndex = 1;
        }
    }

    /**
     * Gets the style index for the next panel in the status bar
     *
     * @return Style index for the next panel in the status bar
     *
     */
    public int getPanelStyle()
    {
        return styleIndex;
    }

    /**
     * Sets the <code>text</code> property of the <code>LStatusBar</code>
     * <p>
     * This property is used in conjunction with other property files such as
     * <code>setPanelWidths</code> and <code>setPanelStyle</code>.
     * The <code>setPanelIndex</code> property determines the index into
     * these arrays which are used to store sequential information about how a
     * panel should be rendered. The <code>setPanelIndex</code> is automatically
     * incrementing for each of these <code>set</code> functions so they can be called sequentially.
     * <br> <br>
     * setPanelText(String value) sets the text for a panel.
     *
     * @param value Text for this panel
     *
     */
    public void setPanelText(String value)
    {
        // Null text resets the text cursor; an empty string is stored as a panel.
        if (value != null) {
            if (text.size() < textIndex) {
                text.setSize(textIndex);
            }

            text.setElementAt(value, textIndex - 1);

            textIndex++;
        }
        else {
            textIndex = 1;
        }

        // Repaints even on reset, since text is the only setter that changes what is drawn.
        repaint();
    }

    /**
     * Retrieves the text index for the next panel to be implemented using
     * <code>setPanelIndex</code>, <code>setPanelWidths</code>
     * <code>setPanelStyle</code>, <code>setPanelText</code> collectively
     * used to describe each panel.
     *
     * @return The number of panels which have text
     *
     */
    public int getPanelText()
    {
        return textIndex;
    }

    /**
     * Sets the index of certain values used in conjunction with other
     * functions.  This function is not typically used by application developers since
     * these functions all call this function automatically.
     * <br> <br>
     * Other functions affected are: <code>setPanelWidths, <code>setPanelIndex</code>,
     * setPanelStyle, setPanelText, setPanelIndex, getPanelWidths, getPanelIndex,
     * getPanelWidths, getPanelIndex, getPanelIndex.
     * <br> <br>
     * setPanelIndex(int value) sets the index into other
     * status bar functions to value after which the index increments automatically.
     *
     * @param value New index into status bar functions
     *
     */
    public void setPanelIndex(int value)
    {
        // Moving all three cursors together keeps width, style and text of one panel in the same
        // slot; a value below 1 makes the next store fail on a negative index.
        textIndex = value;
        widthIndex = value;
        styleIndex = value;
    }

    /**
     * Gets the index into certain auto-increment fields after the last known
     * call to a <code>set</code>
     * <br> <br>
     * Other functions affected are: <code>setPanelWidths</code>, <code>setPanelIndex</code>,
     * setPanelStyle, setPanelText, setPanelIndex, getPanelWidths, getPanelIndex,
     * getPanelWidths, getPanelIndex, getPanelIndex.
     * <br> <br>
     * getPanelIndex() gets the index into other status bar functions to the most number of
     * values set in the current context.
     *
     * @return Index into certain auto-increment fields
     *
     */
    public int getPanelIndex()
    {
        // The largest cursor is reported, so panels with text but no width still count.
        int max = styleIndex;

        if (widthIndex > max) {
            max = widthIndex;
        }

        if (textIndex > max) {
            max = textIndex;
        }

        return max;
    }

    /**
     * Determines the preferred size of the status bar
     *
     * @return The preferred size of the status bar
     *
     */
    public Dimension getPreferredSize()
    {
        // Width is 256 character cells so the bar spans any realistic frame; height is one cell
        // plus 4 pixels for the bevel lines.
        return new Dimension((getCellWidth() * 256), (getCellHeight() + 4));
    }

    /**
     * Determines the maximum size of the status bar
     *
     * @return The maximum size of the status bar
     *
     */
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    /**
     * Determines the minimum size of the status bar
     *
     * @return The minimum size of the status bar
     *
     */
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    /**
     * Sets the background of this component
     *
     * @param color Background color of the component
     *
     */
    public void setBackground(Color color)
    {
        // Outer lines use the stronger shade and inner lines the milder one, giving a two-pixel
        // bevel.
        highlightOuter = doubleBrighter(color);
        highlightInner = color.brighter();
        shadowOuter = doubleDarker(color);
        shadowInner = color.darker();
        super.setBackground(color);
    }

    /**
     * Paints the component
     *
     * @param g - The <code>Graphics</code> context.
     *
     */
    public void paint(Graphics g)
    {
        super.paint(g);

        Color initialColor = g.getColor();
        Color fore = this.getForeground();
        Color back = this.getBackground();
        Font font = this.getFont();
        FontMetrics fm = g.getFontMetrics(font);

        int w = 0;
        int x = 0;
        int widthSize = widths.size();
        // Baseline sits 3 pixels above one font height from the top.
        int y = fm.getHeight() - 3;
        int styleSize = styles.size();
        int textSize = text.size();

        String textValue = null;
        int h = getSize().height;
        int fullHeight = h;
        int fullWidth = getSize().width;

        g.setColor(back);
        g.fillRect(0, 0, fullWidth, fullHeight);

        // The loop runs over text entries only; a panel with a width or style but no text slot is
        // never drawn.
        for (int i = 0; i < textSize; i++) {
            try {
                // Width is cells times cell width, e.g. 10 cells at 8 pixels gives 80 pixels. A
                // panel past the last width fills the parent's width.
                if (i < widthSize) {
                    Object o = widths.elementAt(i);

                    if (o != null) {
                        w = (Integer)o;
                        w *= getCellWidth();
                    }
                }
                else {
                    w = getParent().getSize().width;
                }
            }
            catch (Exception e) {
                // An unreadable width becomes -1, which skips the bevel for this panel and also
                // moves x back one pixel.
                w = -1;
            }

            try {
                if (i < styleSize) {
                    Object o = styles.elementAt(i);

                    if (o != null) {
                        // currentStyle is a field, so a panel without its own style reuses the
                        // last one seen, even from an earlier paint.
                        currentStyle = (Integer)o;
                    }
                }
            }
            catch (Exception e) {
                // Do nothing
            }

            if (w >= 0) {
                try {
                    switch (currentStyle) {
                        // Raised: light on the left and top edges, dark on the right and bottom,
                        // each two pixels deep.
                        case RAISED:
                            g.setColor(highlightOuter);
                            g.drawLine(x, 0, x, h - 1);
                            g.drawLine(x + 1, 0, x + w - 1, 0);

                            g.setColor(highlightInner);
                            g.drawLine(x + 1, 1, x + 1, h - 2);
                            g.drawLine(x + 2, 1, x + w - 2, 1);

                            g.setColor(shadowOuter);
                            g.drawLine(x + 1, h - 1, x + w - 1, h - 1);
                            g.drawLine(x + w - 1, 1, x + w - 1, h - 2);

                            g.setColor(shadowInner);
                            g.drawLine(x + 2, h - 2, x + w - 2, h - 2);
                            g.drawLine(x + w - 2, 2, x + w - 2, h - 3);
                            break;
                        // Lowered swaps light and dark so the panel looks sunk; FLAT draws no
                        // edge.
                        case LOWERED:
                            g.setColor(shadowInner);
                            g.drawLine(x, 0, x, h - 1);
                            g.drawLine(x + 1, 0, x + w - 1, 0);

                            g.setColor(shadowOuter);
                            g.drawLine(x + 1, 1, x + 1, h - 2);
                            g.drawLine(x + 2, 1, x + w - 2, 1);

                            g.setColor(highlightOuter);
                            g.drawLine(x + 1, h - 1, x + w - 1, h - 1);
                            g.drawLine(x + w - 1, 1, x + w - 1, h - 2);

                            g.setColor(highlightInner);
                            g.drawLine(x + 2, h - 2, x + w - 2, h - 2);
                            g.drawLine(x + w - 2, 2, x + w - 2, h - 3);
                            break;
                        default:
                            break;
                    }
                }
                catch (Throwable t) {
                    // Do nothing
                }
            }

            textValue = null;

            try {
                if (i < textSize) {
                    Object o = text.elementAt(i);

                    if (o != null) {
                        textValue = o.toString();
                    }
                }
            }
            catch (Exception e) {
                // Do nothing
            }

            if (textValue != null) {
                g.setColor(fore);
                // Text starts 2 pixels inside the panel's left edge, clear of the bevel.
                g.drawString(textValue, x + 2, y);
            }

            // Panels are packed left to right; each starts where the previous one ended.
            x += w;
         }

         // The caller's colour is restored because the Graphics object is shared.
         g.setColor(initialColor);
    }
}
