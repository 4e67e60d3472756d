package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.ThreadQueue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * LFrame is an LComponent drawn with its own border and an optional title. It hosts a progress bar that is shown when
 * a fill color is set and reflects the fill percent.
 * 
 * <p>
 * An LFrame is not acceptable on its own; released keys are passed on to the common key processing.
 * 
 * @see com.welbenex.ecs.jfc.LComponent
 */
public final class LFrame extends LComponent implements KeyListener {
    private int highColor;
    private int lowColor;
    private int fillColor;
    private int fillColor2;
    private int titlePosition;
    private int fillPercent;
    private Color highColorObject;
    private Color lowColorObject;
    private Color fillColorObject;
    private Color fillColor2Object;
    /**
     * The progress bar fills the frame's center and is hidden until a fill color between 1 and 16
     * is set; its value range is fixed at 0 to 100 by the constructor.
     */
    JProgressBar progressBar = new JProgressBar() {
        public void updateUI() {
            // The UI is replaced on every look-and-feel update, so this custom string placement
            // and zero cell spacing survive a theme change.
            setUI(new BasicProgressBarUI() {
                // This field hides the superclass field of the same name, so it is assigned in
                // installUI before the superclass installs.
                protected JProgressBar progressBar = null;

                public void installUI(JComponent c) {
                    progressBar = (JProgressBar) c;
                    super.installUI(c);
                }

                protected Point getStringPlacement(Graphics g, String progressString, int x, int y, int width,
                        int height) {
                    FontMetrics fontSizer = progressBar.getFontMetrics(progressBar.getFont());
                    int stringWidth = fontSizer.stringWidth(progressString);
                    int stringHeight = fontSizer.getHeight();
                    // Shrinking the height by 4 and moving up one pixel raises the title inside
                    // the bar. For example, with height 20, a 14-pixel font height and y 0, the
                    // baseline is -1 + (16/2 + 14/2) = 14.
                    height -= 4;
                    y--;
                    if (getOrientation() == JProgressBar.HORIZONTAL) {
                        // Integer division already truncates, so Math.round changes nothing. A
                        // 100-pixel bar with 40-pixel text starts at x + 30.
                        return new Point(x + Math.round(width / 2 - stringWidth / 2),
                                         y + Math.round(height / 2 + stringHeight / 2));
                    }
                    // The vertical case uses the same centering formula as the horizontal case.
                    return new Point(x + Math.round(width / 2 - stringWidth / 2),
                                     y + Math.round(height / 2 + stringHeight / 2));
                }

                protected int getCellSpacing() {
                    // Zero spacing draws the fill as one solid bar rather than separate cells.
                    return 0;
                }
            });
            invalidate();
        }
    };

    /** Constructs an LFrame. */
    public LFrame() {
        progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
        setOpaque(false);
        // The default size of 5 lines by 12 columns matches determineDefaultSize.
        lines = 5;
        size = 12;
        setLayout(new BorderLayout());
        progressBar.setVisible(false);
        progressBar.setStringPainted(false);
        progressBar.setOrientation(JProgressBar.HORIZONTAL);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setBorderPainted(false);
        add("Center", progressBar);
        // The line adjustments are set after the progress bar is added and before setForeground,
        // which redraws the border.
        adjustLine = -3;
        adjustLines = 4;
        setForeground(Color.black);
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Only key releases are forwarded; presses and typed keys are ignored.
     */
    public void keyReleased(KeyEvent e) {
        processKey(this, e);
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Adds the fixed listeners that service this type of component. These are added when the component is added to the
     * window-system and are removed when it is removed.
     */
    public void addConstantListeners() {
        addKeyListener(this);
        // The progress bar covers the frame's center, so it needs the listener too, or keys
        // released while it has focus would be lost.
        progressBar.addKeyListener(this);
    }

    /**
     * Removes the fixed listeners that service this type of component.
     */
    public void removeConstantListeners() {
        removeKeyListener(this);
        progressBar.removeKeyListener(this);
    }

    /**
     * Listeners are attached only while the component is displayable and detached in removeNotify,
     * so they are not added twice after being re-added.
     */
    public void addNotify() {
        super.addNotify();
        addConstantListeners();
    }

    public void removeNotify() {
        removeConstantListeners();
        super.removeNotify();
    }

    /**
     * A frame never takes input by itself.
     */
    public boolean isAcceptable() {
        return false;
    }

    public int getControlType() {
        return 9;
    }

    /**
     * Retrieves the JProgressBar object of the LFrame.
     * 
     * @return A reference to the JProgressBar object.
     */
    public JProgressBar getJProgressBar() {
        return progressBar;
    }

    /**
     * Sets the LFrame orientation to horizontal.
     */
    public void setHorizontal() {
        progressBar.setOrientation(JProgressBar.HORIZONTAL);
    }

    /**
     * Sets the LFrame orientation to vertical.
     */
    public void setVertical() {
        progressBar.setOrientation(JProgressBar.VERTICAL);
    }

    /**
     * Indicates if the LFrame is horizontal.
     * 
     * @return true if the LFrame orientation is horizontal.
     */
    public boolean isHorizontal() {
        return progressBar.getOrientation() == JProgressBar.HORIZONTAL;
    }

    /**
     * Indicates if the LFrame orientation is vertical.
     * 
     * @return true if the LFrame orientation is vertical.
     */
    public boolean isVertical() {
        return progressBar.getOrientation() == JProgressBar.VERTICAL;
    }

    /**
     * Retrieves the integer notion of the "horizontal" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getHorizontal() {
        return isHorizontal() ? 1 : 0;
    }

    /**
     * Retrieves the integer notion of the "vertical" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getVertical() {
        return isVertical() ? 1 : 0;
    }

    /**
     * Sets the "clean" title (not encoded) of the component.
     * 
     * @param value The title.
     */
    public void setCleanTitle(String value) {
        // A title whose first character is NUL clears the title. Any other title is trimmed. An
        // empty string is kept as empty, and redisplay then treats it as having no visible text.
        if (value != null) {
            if (value.length() > 0 && value.charAt(0) == '\00')
                value = null;
            else
                value = value.trim();
        }
        super.setCleanTitle(value);
        // The same title is given to the progress bar so that title position 7 can paint it inside
        // the bar.
        progressBar.setString(value);
        redisplay();
    }

    /**
     * If the height and width is not set then this method is called to establish one.
     */
    public void determineDefaultSize() {
        // Only a size of zero or less is replaced; a size set earlier is kept.
        if (size > 0)
            return;
        lines = 5;
        size = 12;
    }

    /**
     * Indicates if the "normal" appearance style is set.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isNormal() {
        // This tests bit 48, which covers both the heavy and the very heavy bits.
        return isStyle(48);
    }

    /**
     * Sets the "normal" appearance style.
     */
    public void setNormal() {
        // This clears the heavy and very heavy bits through setStyleOn with 0 as the bits to set.
        setStyleOn(0, 48);
    }

    /**
     * Sets the "normal" appearance style.
     * 
     * @param state The state of the "normal" appearance style.
     */
    public void setNormal(boolean state) {
        setStyle(48, state, 48);
    }

    /**
     * Indicates if the "heavy" appearance style is set.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isHeavy() {
        return isStyle(16);
    }

    /**
     * Retrieves the integer notion of the "heavy" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getHeavy() {
        return (isHeavy() ? 1 : 0);
    }

    /**
     * Sets the "heavy" appearance style.
     */
    public void setHeavy() {
        setStyleOn(16, 32);
    }

    /**
     * Sets the "heavy" appearance style.
     * 
     * @param state The state of the "heavy" appearance style.
     */
    public void setHeavy(boolean state) {
        // Heavy (16) and very heavy (32) exclude each other: setting one clears the other.
        setStyle(16, state, 32);
    }

    /**
     * Indicates if the "very heavy" appearance style is set.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isVeryHeavy() {
        return isStyle(32);
    }

    /**
     * Retrieves the integer notion of the "very heavy" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getVeryHeavy() {
        return (isVeryHeavy() ? 1 : 0);
    }

    /**
     * Sets the "very heavy" appearance style.
     */
    public void setVeryHeavy() {
        setStyleOn(32, 16);
    }

    /**
     * Sets the "very heavy" appearance style.
     * 
     * @param state The state of the "very heavy" appearance style.
     */
    public void setVeryHeavy(boolean state) {
        setStyle(32, state, 16);
    }

    /**
     * Indicates if the "alternate" appearance style is set.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isAlternate() {
        return isStyle(64);
    }

    /**
     * Retrieves the integer notion of the "alternate" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getAlternate() {
        return (isAlternate() ? 1 : 0);
    }

    /**
     * Sets the "alternate" appearance style.
     */
    public void setAlternate() {
        setStyleOn(64);
    }

    /**
     * Sets the "alternate" appearance style.
     * 
     * @param state The state of the "alternate" appearance style.
     */
    public void setAlternate(boolean state) {
        setStyle(64, state);
    }

    /**
     * Indicates if the "full height" layout style is set.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isFullHeight() {
        return isStyle(128);
    }

    /**
     * Retrieves the integer notion of the "full height" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getFullHeight() {
        return (isFullHeight() ? 1 : 0);
    }

    /**
     * Sets the "full height" layout style.
     */
    public void setFullHeight() {
        setStyleOn(128);
    }

    /**
     * Sets the "full height" layout style.
     * 
     * @param state The state of the "full height" appearance style.
     */
    public void setFullHeight(boolean state) {
        setStyle(128, state);
    }

    /**
     * Indicates if the "raised" appearance style is set.<br>
     * &nbsp;<br>
     * The "lowered" or "engraved" styles will override this setting, if present.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isRaised() {
        return isStyle(1);
    }

    /**
     * Retrieves the integer notion of the "raised" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getRaised() {
        return (isRaised() ? 1 : 0);
    }

    /**
     * Sets the "raised" appearance style.<br>
     * &nbsp;<br>
     * The "lowered" or "engraved" styles will override this setting, if present.
     */
    public void setRaised() {
        // The mask 14 clears lowered, engraved and rimmed, so only one border type stays set. Each
        // of these styles uses the other three bits as its clear mask.
        setStyleOn(1, 14);
    }

    /**
     * Sets the "raised" appearance style.<br>
     * &nbsp;<br>
     * The "lowered" or "engraved" styles will override this setting, if present.
     * 
     * @param state The state of the "raised" appearance style.
     */
    public void setRaised(boolean state) {
        setStyle(1, state, 14);
    }

    /**
     * Indicates if the "lowered" appearance style is set.<br>
     * &nbsp;<br>
     * Setting the "raised" or "engraved" styles will override this setting, if present.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isLowered() {
        return isStyle(2);
    }

    /**
     * Retrieves the integer notion of the "lowered" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getLowered() {
        return (isLowered() ? 1 : 0);
    }

    /**
     * Sets the "lowered" appearance style.<br>
     * &nbsp;<br>
     * Setting the "raised" or "engraved" styles will override this setting, if present.
     */
    public void setLowered() {
        setStyleOn(2, 13);
    }

    /**
     * Sets the "lowered" appearance style.<br>
     * &nbsp;<br>
     * Setting the "raised" or "engraved" styles will override this setting, if present.
     * 
     * @param state The state of the "lowered" appearance style.
     */
    public void setLowered(boolean state) {
        setStyle(2, state, 13);
    }

    /**
     * Indicates if the "engraved" appearance style is set.<br>
     * &nbsp;<br>
     * Setting the "raised" or "lowered" styles will override this setting, if present.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isEngraved() {
        return isStyle(4);
    }

    /**
     * Retrieves the integer notion of the "engraved" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getEngraved() {
        return (isEngraved() ? 1 : 0);
    }

    /**
     * Sets the "engraved" appearance style.<br>
     * &nbsp;<br>
     * Setting the "raised" or "lowered" styles will override this setting, if present.
     */
    public void setEngraved() {
        setStyleOn(4, 11);
    }

    /**
     * Sets the "engraved" appearance style.<br>
     * &nbsp;<br>
     * Setting the "raised" or "lowered" styles will override this setting, if present.
     * 
     * @param state The state of the "engraved" appearance style.
     */
    public void setEngraved(boolean state) {
        setStyle(4, state, 11);
    }

    /**
     * Indicates if the "rimmed" appearance style is set.
     * 
     * @return A boolean true if set, false otherwise.
     */
    public boolean isRimmed() {
        return isStyle(8);
    }

    /**
     * Retrieves the integer notion of the "rimmed" property.
     * 
     * @return A value of 0 or 1.
     */
    public int getRimmed() {
        return (isRimmed() ? 1 : 0);
    }

    /**
     * Sets the "rimmed" appearance style.
     */
    public void setRimmed() {
        setStyleOn(8, 7);
    }

    /**
     * Sets the "rimmed" appearance style.
     * 
     * @param state The state of the "rimmed" appearance style.
     */
    public void setRimmed(boolean state) {
        setStyle(8, state, 7);
    }

    /**
     * Sets the style of the component.
     * 
     * @param mask The new style.
     */
    public void setStyle(int mask) {
        super.setStyle(mask);
        redisplay();
    }

    /**
     * Sets the property at <code>number</code> to the value passed in <code>property</code>.
     * 
     * @param number The index of the property desired.
     * @param property The value of the property desired.
     */
    public void setProperty(int number, Object property) {
        // Properties 1 to 6 belong to the frame, and every other number is passed to the
        // superclass. getProperty uses the same numbering.
        switch (number) {
            case 1:
                setHighColor(getInt(property));
                break;
            case 2:
                setLowColor(getInt(property));
                break;
            case 3:
                setFillColor(getInt(property));
                break;
            case 4:
                setFillPercent(getInt(property));
                break;
            case 5:
                setFillColor2(getInt(property));
                break;
            case 6:
                setTitlePosition(getInt(property));
                break;
            default:
                super.setProperty(number, property);
                break;
        }
    }

    /**
     * Retrieves the property at <code>number</code>.
     * 
     * @param number The index of the property desired.
     * @return The value of the property desired.
     */
    public String getProperty(int number) {
        switch (number) {
            case 1:
                return String.valueOf(getHighColor());
            case 2:
                return String.valueOf(getLowColor());
            case 3:
                return String.valueOf(getFillColor());
            case 4:
                return String.valueOf(getFillPercent());
            case 5:
                return String.valueOf(getFillColor2());
            case 6:
                return String.valueOf(getTitlePosition());
            default:
                return super.getProperty(number);
        }
    }

    /**
     * Sets the "high color" value.
     * 
     * @param value The new value.
     */
    public void setHighColor(int value) {
        highColor = value;
        // Values outside 1 to 16 are stored but leave the previous Color object in place.
        if (highColor > 0 && highColor <= 16)
            highColorObject = getCobolColor(highColor);
        redisplay();
    }

    /**
     * Retrieves the "high color" value.
     * 
     * @return The "high color" value.
     */
    public int getHighColor() {
        return highColor;
    }

    /**
     * Sets the "low color" value.
     * 
     * @param value The new value.
     */
    public void setLowColor(int value) {
        lowColor = value;
        if (lowColor > 0 && lowColor <= 16)
            lowColorObject = getCobolColor(lowColor);
        redisplay();
    }

    /**
     * Retrieves the "low color" value.
     * 
     * @return The "low color" value.
     */
    public int getLowColor() {
        return lowColor;
    }

    /**
     * Sets the "fill color" value.
     * 
     * @param value The new value.
     */
    public void setFillColor(int value) {
        fillColor = value;
        if (fillColor > 0 && fillColor <= 16) {
            fillColorObject = getCobolColor(fillColor);
            // Color 16 is forced to white whatever getCobolColor returns.
            if (fillColor == 16)
                fillColorObject = Color.white;
            progressBar.setForeground(fillColorObject);
            // The background may still be null here if neither fill color 2 nor a background has
            // been set.
            progressBar.setBackground(fillColor2Object);
            progressBar.setVisible(true);
        } else {
            // Turning the fill off also makes the frame non-opaque, so the parent shows through.
            setOpaque(false);
            progressBar.setVisible(false);
        }
        redisplay();
    }

    /**
     * Retrieves the "fill color" value.
     * 
     * @return The "fill color" value.
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Sets the "fill color 2" value.
     * 
     * @param value The new value.
     */
    public void setFillColor2(int value) {
        fillColor2 = value;
        // This does not call redisplay. The new background appears only on the progress bar, and
        // only if the value is between 1 and 16.
        if (fillColor2 > 0 && fillColor2 <= 16) {
            fillColor2Object = getCobolColor(fillColor2);
            if (fillColor2 == 16)
                fillColor2Object = Color.white;
            progressBar.setBackground(fillColor2Object);
        }
    }

    /**
     * Retrieves the "fill color 2" value.
     * 
     * @return The "fill color 2" value.
     */
    public int getFillColor2() {
        return fillColor2;
    }

    private void refreshProgressBar() {
        // The repaint is run from a new thread that waits for the event thread, so the caller does
        // not block. Any failure, including an interrupt, is dropped.
        Thread appThread = new ThreadQueue() {
            public void run() {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            progressBar.paintImmediately(progressBar.getBounds());
                        }
                    });
                } catch (Throwable e) {
                }
            }
        };
        appThread.start();
    }

    /**
     * Sets the "fill percent" value.
     * 
     * @param value The new value.
     */
    public void setFillPercent(int value) {
        // The unclamped value is stored and returned by getFillPercent, but the bar is given the
        // value clamped to 0 through 100. For example, 150 is stored but the bar shows 100.
        fillPercent = value;
        if (value < 0)
            value = 0;
        else if (value > 100)
            value = 100;
        // The null test matters because the superclass constructor may call setters before this
        // field is initialized.
        if (progressBar != null) {
            progressBar.setValue(value);
            refreshProgressBar();
        }
    }

    /**
     * Retrieves the "fill percent" value.
     * 
     * @return The "fill percent" value.
     */
    public int getFillPercent() {
        return fillPercent;
    }

    /**
     * Sets the "title position" value.
     * 
     * @param value The new value.
     */
    public void setTitlePosition(int value) {
        titlePosition = value;
        redisplay();
    }

    /**
     * Retrieves the "title position" value.
     * 
     * @return The "title position" value.
     */
    public int getTitlePosition() {
        return titlePosition;
    }

    /**
     * Sets the font for the component.
     * 
     * @param f The new font.
     */
    public void setFont(Font f) {
        super.setFont(f);
        redisplay();
    }

    private void redisplay() {
        String displayTitle = cleanTitle;
        // A leading space keeps the title text from touching the border line.
        if (displayTitle != null && displayTitle.length() > 0)
            displayTitle = " " + displayTitle;
        Border border = getBorder();
        Border myBorder = null;
        // border type: raised, lowered, engraved, rimmed (the last set style wins)
        int type = 0;
        // The checks run in bit order, so the highest set bit wins. Rimmed wins over engraved,
        // engraved over lowered, and lowered over raised.
        if ((style & 1) != 0)
            type = 1;
        if ((style & 2) != 0)
            type = 2;
        if ((style & 4) != 0)
            type = 3;
        if ((style & 8) != 0)
            type = 4;
        // border thickness from the heavy / very heavy styles
        int thickness = 1;
        // Thickness is 1 with no border type and 2 with one. Heavy adds 1 and very heavy adds 2,
        // so rimmed plus very heavy gives 4.
        if (type > 0)
            thickness = 2;
        if ((style & 0x10) != 0)
            ++thickness;
        if ((style & 0x20) != 0)
            thickness += 2;
        boolean alternate = (style & 0x40) != 0;
        int verticalOffset = 0;
        myBorder = new LBorder(verticalOffset, type, Color.black, highColorObject, lowColorObject, thickness,
                               alternate, false);
        setLines(lines);
        setColumns(size);
        // localize the title elements
        int titleJust = 0;
        int titlePos = 0;
        Color titleColor = getForeground();
        Font titleFont = getFont();
        switch (titlePosition) {
            // An unknown position is stored as 1 and then falls through to left justification, so
            // later reads return 1.
            default:
                titlePosition = 1;
            case 1:
            case 4:
                titleJust = 1;
                break;
            case 2:
            case 5:
                titleJust = 2;
                break;
            case 3:
            case 6:
                titleJust = 3;
                break;
            case 7:
                break;
        }
        // title position 7 paints the title in the progress bar instead of the border
        progressBar.setStringPainted(titlePosition == 7);
        if (titlePosition != 7) {
            if (isFullHeight()) { // full height layout
                // Positions 1 to 3 go above the border and 4 to 6 below it. Full height uses
                // border position codes 3 and 4 instead of 2 and 5.
                if (titlePosition <= 3)
                    titlePos = 3;
                else if (titlePosition <= 6)
                    titlePos = 4;
            } else {
                if (titlePosition <= 3)
                    titlePos = 2;
                else if (titlePosition <= 6)
                    titlePos = 5;
            }
        }
        LTitledBorder b = null;
        // An existing titled border is updated in place. Otherwise the current border is wrapped,
        // not myBorder, so a new frame shows the style border only after the next redisplay.
        if (border instanceof LTitledBorder) {
            b = (LTitledBorder) border;
            b.setBorder(myBorder);
            b.setTitleJustification(titleJust);
            b.setTitlePosition(titlePos);
            b.setTitleFont(titleFont);
            b.setTitleColor(titleColor);
            if (displayTitle != null && titlePosition != 7) {
                b.setTitle(displayTitle);
            } else {
                b.setTitlePosition(2);
                b.setTitle(null);
            }
        } else {
            if (displayTitle != null && titlePosition != 7) {
                border = new LTitledBorder(border, displayTitle, titleJust, titlePos, titleFont, titleColor);
            } else {
                titlePos = 2;
                border = new LTitledBorder(border, null, titleJust, titlePos, titleFont, titleColor);
            }
        }
        // Title position 7 uses the plain style border because the title is painted in the bar.
        if (titlePosition == 7)
            setBorder(myBorder);
        else
            setBorder(border);
        repaint();
    }

    /**
     * Sets the background color for the component.
     * 
     * @param c The new color.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        // Until fill color 2 is set explicitly, the background supplies the bar's unfilled color.
        // It takes effect on the bar at the next setFillColor.
        if (fillColor2 == 0) // background color is fill color 2 if not set directly
            fillColor2Object = c;
        redisplay();
    }

    /**
     * Sets the foreground color for the component.
     * 
     * @param c The new color.
     */
    public void setForeground(Color c) {
        super.setForeground(c);
        redisplay();
    }
}
