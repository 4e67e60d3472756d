package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.Utilities;

import java.awt.Color;
import java.awt.Window;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/**
 * A <code>LToolBar</code> object is a component that typically contains buttons in an <code>LWindow</code>.
 *
 * @see ECSFrame
 * @see LWindow
 * @see LButton
 *
 */
public final class LToolBar extends LWindow
{
    private int borderStyle;

    /**
     * Border styles are positions in this table: 0 none, 1-2 etched, 3-4 bevel, 5-6 black line one
     * or two pixels wide.
     */
    final Border[] border = new Border[] {
        new EmptyBorder(0, 0, 0, 0),
        new EtchedBorder(EtchedBorder.RAISED),
        new EtchedBorder(EtchedBorder.LOWERED),
        new BevelBorder(BevelBorder.RAISED),
        new BevelBorder(BevelBorder.LOWERED),
        new LineBorder(Color.black, 1),
        new LineBorder(Color.black, 2)
    };

    /**
     * Constructs an instance of a <code>LToolBar</code>
     *
     */
    public LToolBar()
    {
        // The toolbar is one row high and as many columns wide as the runtime screen.
        super(Utilities.getColumns(), 1, true);
        // Starting with a non-null border lets setBorderStyle replace it later; setBorderStyle
        // leaves a null border alone.
        setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    /**
     * Gets a value indicating whether this is a secondary window
     *
     * @return A value indicating a whether this is a secondary window
     *
     */
    public boolean isSecondaryWindow()
    {
        return true;
    }

    /**
     * Determines whether the component does special display.
     *
     * @return True if the component does special display, false otherwise.
     *
     */
    public boolean isSpecialDisplay()
    {
        return true;
    }

    /**
     * Gets the border style of the <code>LToolBar</code>
     *
     * @return Border style of the <code>LToolBar</code>,
     * an index into the <code>border</code> array
     *
     */
    public int getBorderStyle()
    {
        return borderStyle;
    }

    /**
     * Gets the control type of the <code>LToolBar</code>
     *
     * @return Control type of the <code>LToolBar</code>
     * The set of valid values can be found in the <code>ComponentProperties</code> class.
     *
     */
    public int getControlType()
    {
        // Fixed type code reported to the runtime for a toolbar.
        return 1001;
    }

    /**
     * Sets the border style of the <code>LToolBar</code>
     *
     * @param value New border style of the <code>LToolBar</code>,
     * an index into the <code>border</code> array
     *
     */
    public void setBorderStyle(int value)
    {
        // Out-of-range values are ignored and the old style kept.
        if (value >= 0 && value < border.length) {
            try {
                // The style number is recorded even if applying the border throws.
                borderStyle = value;

                if (getBorder() != null) {
                    setBorder(border[value]);
                }
            }
            catch (Exception e) {
                // Don't set Border
            }
        }
    }

    /**
     * Creates the containing window for the <code>LToolBar</code>
     *
     * @param defaultTitle Default title for the containing window
     *
     * @return The containing window for the <code>LToolBar</code>
     *
     */
    public Window createContainingWindow(String defaultTitle)
    {
        try {
            // The owner must be an LWindow; any other owner or a failure in the lookup yields null
            // and the default title is not used.
            LWindow theWindow = (LWindow)window;

            // Get the containing window from the owning window
            return theWindow.getMyContainingWindow();
        }
        catch (Throwable t) {
            return null;
        }
    }
}
