package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Wraps a JCheckBox in a BorderLayout panel so the outer component can carry bevel borders and
 * bitmap icons, while value, focus and key handling come from the inner box.
 */
public final class LCheckBox extends LComponent implements FocusListener, ActionListener, ItemListener, KeyListener
{ // begin class LCheckBox
    private static final Border raisedBorder = new BevelBorder(BevelBorder.RAISED);
    private static final Border loweredBorder = new BevelBorder(BevelBorder.LOWERED);
    private static final Border emptyBorder = new EmptyBorder(2, 2, 2, 2);
    private JCheckBox checkbox;
    private Border defaultBorder;
    private Border defaultCheckBoxBorder;
    private int bitmapNumber = 1;
    private int bitmapHandle;
    private boolean recreating;

    public LBitmap bitmapComponent;
    public Icon bitmapIcon;

    public LCheckBox()
    {
        checkbox = new JCheckBox()
        { // begin inner class
            // TAB is consumed here so the inner box never moves focus on its own; focus traversal
            // is left to the surrounding key handling.
            protected void processComponentKeyEvent(KeyEvent event)
            { // begin method processComponentKeyEvent
                if (event.getKeyCode() == KeyEvent.VK_TAB)
                { // begin block for TAB
                    event.consume();
                } // end block for TAB
                else
                { // begin block for all the rest
                    super.processComponentKeyEvent(event);
                } // end block for all the rest
            } // end method processComponentKeyEvent

            public boolean isManagingFocus()
            { // begin method isManagingFocus
                return true;
            } // end method isManagingFocus

        }; // inner class
        // Null colours make the inner box take its colours from this panel, so colours set on the
        // wrapper show through.
        checkbox.setForeground(null);
        checkbox.setBackground(null);
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, checkbox);
        setOpaque(true);
        // Captured right after construction so the flat style can later put back the borders the
        // look and feel supplied.
        defaultBorder = getBorder();
        defaultCheckBoxBorder = checkbox.getBorder();
        // A plain checkbox pads its height by 2; bitmap mode raises both adjustments to 8.
        adjustLines = 2;
    }

    public void keyPressed(KeyEvent event)
    {
    }

    /**
     * Keys are forwarded on release only, after the inner box has already acted on the press.
     */
    public void keyReleased(KeyEvent event)
    { // begin method keyReleased
        processKey(this, event);
    } // end method keyReleased

    public void keyTyped(KeyEvent event)
    {
    }

    /**
     * Listeners go on the inner box, which is the part that gets focus and events; any failure
     * while adding is ignored.
     */
    public void addConstantListeners()
    { // begin method addConstantListeners
        try
        { // begin try block
            checkbox.addFocusListener(this);
            checkbox.addActionListener(this);
            checkbox.addItemListener(this);
            checkbox.addKeyListener(this);
        } // end try block
        catch (Throwable e)
        { // begin catch block for Throwable
        } // end catch block for Throwable
    } // end method addConstantListeners

    /**
     * Mirrors addConstantListeners so a removed component holds no listeners on the inner box.
     */
    public void removeConstantListeners()
    { // begin method removeConstantListeners
        try
        { // begin try block
            checkbox.removeFocusListener(this);
            checkbox.removeActionListener(this);
            checkbox.removeItemListener(this);
            checkbox.removeKeyListener(this);
        } // end try block
        catch (Throwable e)
        { // begin catch block for Throwable
        } // end catch block for Throwable
    } // end method removeConstantListeners

    public void itemStateChanged(ItemEvent event)
    { // begin method itemStateChanged
        updateBorder();
    } // end method itemStateChanged

    /**
     * Exception value wins over termination value, and both win over notify; only one accept event
     * is raised per action.
     */
    public void actionPerformed(ActionEvent event)
    { // begin method actionPerformed
        if (exceptionValue != 0)
        { // begin block for exceptionValue
            processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, exceptionValue, event));
        } // end block for exceptionValue
        else if (terminationValue != 0)
        { // begin block for terminationValue
            processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, terminationValue, event));
        } // end block for terminationValue
        else if (isNotify())
        { // begin block for notify
            processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4, event));
        } // end block for notify
    } // end method actionPerformed

    public void focusGained(FocusEvent event)
    { // begin method focusGained
        // Temporary focus changes, such as a popup opening, are ignored so no goto or accept event
        // is raised for them.
        if (event.isTemporary())
        {
            return;
        }
        if (isSelfAct())
        { // begin block for self act
        } // end block for self act
        else if (processGotoEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 3, event)))
        { // begin block for gotoKey
        } // end block for gotoKey
    } // end method focusGained

    public void focusLost(FocusEvent event)
    { // begin method focusLost
        if (event.isTemporary())
        {
            return;
        }
        // When the accept event reports true the focus is pulled back, so the user cannot leave
        // the box.
        if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16391, event)))
        { // begin block for error
            requestFocus();
        } // end block for error
    } // end method focusLost

    /**
     * The border is set before listeners are added, so it matches the current state even before
     * the first event.
     */
    public void addNotify()
    { // begin method addNotify
        super.addNotify();
        updateBorder();
        addConstantListeners();
    } // end method addNotify

    public void removeNotify()
    { // begin method removeNotify
        // Listeners are removed before the peer goes away, the reverse of addNotify.
        removeConstantListeners();
        super.removeNotify();
    } // end method removeNotify

    public boolean isManagingFocus()
    { // begin method isManagingFocus
        return true;
    } // end method isManagingFocus

    public void requestChildFocus()
    { // begin method requestChildFocus
        checkbox.requestFocus();
    } // end method requestChildFocus

    public boolean hasFocusChild()
    { // begin method hasFocusChild
        return hasFocus() || checkbox.hasFocus();
    } // end method hasFocusChild

    public int getControlType()
    { // begin method getControlType
        return 4;
    } // end method getControlType

    /**
     * The title becomes both label and tooltip; in bitmap mode the tooltip is where the text is
     * restored from when bitmap is turned off.
     */
    public void setCleanTitle(String value)
    { // begin method setCleanTitle
        super.setCleanTitle(value);
        checkbox.setText(value);
        setToolTipText(value);
        checkbox.setToolTipText(value);
        determineDefaultSize();
    } // end method setCleanTitle

    /**
     * A size already set is kept; otherwise size comes from the preferred width. For example, a 90
     * pixel width with 9 pixel cells gives size 10. A zero width or divisor leaves everything
     * unchanged.
     */
    public void determineDefaultSize()
    { // begin method determineDefaultSize
        if (size > 0)
        {
            return;
        }
        Dimension prefSize = checkbox.getPreferredSize();
        int width = prefSize.width;
        double divisor;
        if (isWidthInCells())
        {
            divisor = getCellWidth();
        }
        else
        {
            divisor = getUnitWidth();
        }
        if (width > 0 && divisor > 0)
        { // begin do nothing for zero
            size = width / divisor;
            lines = 1;
            if (isHeightInCells())
            { // begin block for using cells for height
                width = prefSize.height;
                divisor = getCellHeight();
                // Lines stays 1 unless height is in cells; then a 20 pixel height with 10 pixel
                // cells gives 2 lines.
                lines = width / divisor;
            } // end block for using cells for height
            recalculateSizes();
        } // end do nothing for zero
    } // end method determineDefaultSize

    public void setKey(char c)
    { // begin method setKey
        checkbox.setMnemonic(c);
    } // end method setKey

    /**
     * Only a trimmed "1" selects the box; "0", other numbers, blank, null or non-numeric text all
     * clear it.
     */
    public void setValue(String value)
    { // begin method setValue
        int integerValue = 0;
        try
        { // begin try block
            integerValue = Integer.parseInt(value.trim());
            if (integerValue < 0 || integerValue > 1)
            { // begin block for > 1
                integerValue = 0;
            } // end block for > 1
        } // end try block
        catch (Exception e)
        { // begin catch block for Exception
            integerValue = 0;
        } // end catch block for Exception
        setValue(integerValue == 1);
    } // end method setValue

    public void setValue(int value)
    { // begin method setValue
        // Any int other than 1 clears the box.
        setValue(value == 1);
    } // end method setValue

    /**
     * The border follows the selection state: lowered when selected in bitmap mode.
     */
    public void setValue(boolean value)
    { // begin method setValue
        checkbox.setSelected(value);
        updateBorder();
    } // end method setValue

    public String getValue()
    { // begin method getValue
        // The value is always "1" or "0", so it goes back through setValue(String) unchanged.
        return checkbox.isSelected() ? "1" : "0";
    } // end method getValue

    public boolean isBitmap()
    { // begin method isBitmap
        return isStyle(32768);
    } // end method isBitmap

    public int getBitmap()
    { // begin method getBitmap
        return isBitmap() ? 1 : 0;
    } // end method getBitmap

    public void setBitmap()
    { // begin method setBitmap
        setStyleOn(32768);
    } // end method setBitmap

    public void setBitmap(boolean state)
    { // begin method setBitmap
        setStyle(32768, state);
    } // end method setBitmap

    public boolean isSquare()
    { // begin method isSquare
        return isStyle(16384);
    } // end method isSquare

    public int getSquare()
    { // begin method getSquare
        return isSquare() ? 1 : 0;
    } // end method getSquare

    public void setSquare()
    { // begin method setSquare
        setStyleOn(16384);
    } // end method setSquare

    public void setSquare(boolean state)
    { // begin method setSquare
        setStyle(16384, state);
    } // end method setSquare

    public boolean isFramed()
    { // begin method isFramed
        return isStyle(8192);
    } // end method isFramed

    public int getFramed()
    { // begin method getFramed
        return isFramed() ? 1 : 0;
    } // end method getFramed

    public void setFramed()
    { // begin method setFramed
        setStyleOn(8192);
    } // end method setFramed

    public void setFramed(boolean state)
    { // begin method setFramed
        setStyle(8192, state);
    } // end method setFramed

    public boolean isUnframed()
    { // begin method isUnframed
        return isStyle(4096);
    } // end method isUnframed

    public int getUnframed()
    { // begin method getUnframed
        return isUnframed() ? 1 : 0;
    } // end method getUnframed

    public void setUnframed()
    { // begin method setUnframed
        setStyleOn(4096);
    } // end method setUnframed

    public void setUnframed(boolean state)
    { // begin method setUnframed
        setStyle(4096, state);
    } // end method setUnframed

    public boolean isFlat()
    { // begin method isFlat
        return isStyle(2048);
    } // end method isFlat

    public int getFlat()
    { // begin method getFlat
        return isFlat() ? 1 : 0;
    } // end method getFlat

    public void setFlat()
    { // begin method setFlat
        setStyleOn(2048);
    } // end method setFlat

    public void setFlat(boolean state)
    { // begin method setFlat
        setStyle(2048, state);
    } // end method setFlat

    public boolean isLeftText()
    { // begin method isLeftText
        return isStyle(2);
    } // end method isLeftText

    public int getLeftText()
    { // begin method getLeftText
        return isLeftText() ? 1 : 0;
    } // end method getLeftText

    public void setLeftText()
    { // begin method setLeftText
        setStyleOn(2);
    } // end method setLeftText

    public void setLeftText(boolean state)
    { // begin method setLeftText
        setStyle(2, state);
    } // end method setLeftText

    /**
     * In bitmap mode both dimensions are measured in pixels, not cells.
     */
    protected boolean isHeightInPixels()
    { // begin method isHeightInPixels
        return isBitmap();
    } // end method isHeightInPixels

    protected boolean isWidthInPixels()
    { // begin method isWidthInPixels
        return isBitmap();
    } // end method isWidthInPixels

    /**
     * Only bits that differ from the current style are acted on, so setting the same style again
     * does nothing for those bits.
     */
    public void setStyle(int mask)
    { // begin method setStyle
        boolean setup_bitmap = false;
        boolean clear_bitmap = false;
        int change = style ^ mask;
        if ((change & 2) == 2)
        { // begin handle left text
            if ((mask & 2) == 2)
            { // begin on
                // Text on the left with the box pushed right; the off branch puts back the usual
                // box-then-text layout.
                setHorizontalTextPosition(SwingConstants.LEFT);
                setHorizontalAlignment(SwingConstants.RIGHT);
            } // end on
            else
            { // begin off
                setHorizontalTextPosition(SwingConstants.RIGHT);
                setHorizontalAlignment(SwingConstants.LEFT);
            } // end off
            revalidateAndDisplay();
        } // end handle left text
        if ((change & 2048) == 2048)
        { // begin redo the border
            if ((mask & 2048) == 2048)
            { // begin on
                setBorder(defaultBorder);
                checkbox.setBorder(defaultCheckBoxBorder);
                // The adjustments are read from the new mask, before super.setStyle stores it.
                if ((mask & 32768) != 0)
                { // begin block for doing bitmap related sizes
                    adjustLines = 8;
                    adjustSize = 8;
                } // end block for doing bitmap related sizes
                else
                { // begin block for doing no bitmap related sizes
                    adjustLines = 2;
                    adjustSize = 0;
                } // end block for doing no bitmap related sizes
            } // end on
            else
            { // begin off
                setBorder(defaultBorder);
                checkbox.setBorder(defaultCheckBoxBorder);
                if ((mask & 32768) != 0)
                { // begin block for doing bitmap related sizes
                    adjustLines = 8;
                    adjustSize = 8;
                } // end block for doing bitmap related sizes
                else
                { // begin block for doing no bitmap related sizes
                    adjustLines = 2;
                    adjustSize = 0;
                } // end block for doing no bitmap related sizes
            } // end off
        } // end redo the border
        if ((change & 32768) == 32768)
        { // begin bitmap changed
            if ((mask & 32768) == 32768)
            { // begin bitmap on
                setup_bitmap = true;
                // Turning bitmap on with no handle falls back to the default bitmap handle, so
                // there is always something to draw.
                if (bitmapHandle == 0)
                { // begin block for no current bitmap
                    setBitmapHandle(LBitmap.getDefaultBitmapHandle());
                } // end block for no current bitmap
            } // end bitmap on
            else
            { // begin redo
                clear_bitmap = true;
            } // end redo
        } // end bitmap changed
        // The new style is stored before bitmap setup, because recreateBitmap and updateBorder
        // read it through isBitmap and isFlat.
        super.setStyle(mask);
        if (setup_bitmap)
        { // begin block for need to setup bitmap
            adjustLines = 8;
            adjustSize = 8;
            if (usingDefaultLines)
            { // begin block for bitmap lines
                // 15 lines by 16 columns is the pixel size used for a bitmap box unless lines or
                // size were set explicitly.
                lines = 15;
            } // end block for bitmap lines
            if (usingDefaultSize)
            { // begin block for bitmap size
                size = 16;
            } // end block for bitmap size
            recalculateSizes();
            checkbox.setMargin(new Insets(4, 4, 4, 4));
            // A bitmap box shows only the icon; the text stays in the tooltip.
            checkbox.setText(null);
            recreateBitmap();
            updateBorder();
        } // end block for need to setup bitmap
        else if (clear_bitmap)
        { // begin redo
            adjustLines = 2;
            adjustSize = 0;
            recalculateSizes();
            checkbox.setMargin(null);
            checkbox.setIcon(null);
            // The label comes back from the tooltip, which setCleanTitle keeps equal to the title.
            checkbox.setText(checkbox.getToolTipText());
            setBorder(null);
        } // end redo
    } // end method setStyle

    public void setProperty(int number, Object property)
    { // begin method setProperty
        switch (number)
        { // begin switch
            // Properties 3 and 4 are handled here; every other number goes to the superclass.
            case 3: // bitmap number
            { // begin do property
                setBitmapNumber(getInt(property));
                break;
            } // end do property
            case 4: // bitmap handle
            { // begin do property
                setBitmapHandle((Handle)property);
                break;
            } // end do property
            default:
            { // begin do property
                super.setProperty(number, property);
            } // end do property
        } // end switch
    } // end method setProperty

    public String getProperty(int number)
    { // begin method getProperty
        switch (number)
        { // begin switch
            case 3: // bitmap number
            { // begin do return
                return String.valueOf(getBitmapNumber());
            } // end do return
            case 4: // bitmap handle
            { // begin do return
                return String.valueOf(getBitmapHandle());
            } // end do return
            default:
            { // begin do return
                return String.valueOf(super.getProperty(number));
            } // end do return
        } // end switch
    } // end method getProperty

    /**
     * A column change rebuilds the icon so its width follows the new size.
     */
    public void setColumns(double size)
    { // begin method setColumns
        super.setColumns(size);
        recreateBitmap();
    } // end method setColumns

    public void setColumnsPixels(int size)
    { // begin method setColumnsPixels
        super.setColumnsPixels(size);
        recreateBitmap();
    } // end method setColumnsPixels

    public void setBitmapNumber(int value)
    { // begin method setBitmapNumber
        bitmapNumber = value;
        recreateBitmap();
    } // end method setBitmapNumber

    /**
     * Does nothing unless bitmap style is on and a bitmap is attached. The recreating flag stops
     * the loop where setColumns calls back into this method.
     */
    private void recreateBitmap()
    { // begin method recreateBitmap
        if (!isBitmap())
        {
            return;
        }
        if (bitmapComponent == null)
        {
            return;
        }
        synchronized (this)
        { // begin block for synchronize
            if (recreating)
            {
                return;
            }
            recreating = true;
            try
            { // begin try block
                if (usingDefaultLines)
                { // begin block for bitmap lines
                    lines = 15;
                } // end block for bitmap lines
                if (usingDefaultSize)
                { // begin block for bitmap size
                    size = 16;
                } // end block for bitmap size
                if (isFlat())
                { // begin block for doing bitmap related sizes
                    adjustLines = 8;
                    adjustSize = 8;
                } // end block for doing bitmap related sizes
                else
                { // begin block for doing bitmap related sizes
                    adjustLines = 8;
                    adjustSize = 8;
                } // end block for doing bitmap related sizes
                // The icon width is the column size cut to an int, so 16.7 columns gives a 16
                // pixel icon.
                bitmapIcon = new LBitmapIcon(bitmapComponent, bitmapNumber, (int) size);
                checkbox.setIcon(bitmapIcon);
                setBitmap();
                setLines(lines);
                setColumns(size);
            } // end try block
            catch (Throwable e)
            { // begin catch block for Throwable
            } // end catch block for Throwable
            // Reset after the try block, so a failed rebuild does not leave later rebuilds
            // blocked.
            recreating = false;
        } // end block for synchronize
        updateBorder();
    } // end method recreateBitmap

    public int getBitmapNumber()
    { // begin method getBitmapNumber
        return bitmapNumber;
    } // end method getBitmapNumber

    /**
     * The raw number is stored first, so it stays recorded even if looking up the handle throws.
     */
    public void setBitmapHandle(int value)
    { // begin method setBitmapHandle
        try
        { // begin try block
            bitmapHandle = value;
            setBitmapHandle(Handle.getHandle(value));
        } // end try block
        catch (Throwable e)
        { // begin catch block for Throwable
        } // end catch block for Throwable
    } // end method setBitmapHandle

    /**
     * A null handle detaches the bitmap; bitmap style is still switched on and the rebuild then
     * does nothing because there is no component.
     */
    public void setBitmapHandle(Handle value)
    { // begin method setBitmapHandle
        try
        { // begin try block
            if (value == null)
            { // begin block for deleting current bitmap (if any)
                bitmapHandle = 0;
                bitmapComponent = null;
            } // end block for deleting current bitmap (if any)
            else
            { // begin block for using specified bitmap
                bitmapHandle = value.getHandleNumber();
                bitmapComponent = (LBitmap) value.getComponent();
            } // end block for using specified bitmap
        } // end try block
        catch (Throwable e)
        { // begin catch block for Throwable
        } // end catch block for Throwable
        setBitmap();
        recreateBitmap();
    } // end method setBitmapHandle

    public int getBitmapHandle()
    { // begin method getBitmapHandle
        return bitmapHandle;
    } // end method getBitmapHandle

    public void setBitmapValue(String value)
    { // begin method setBitmapValue
        try
        { // begin try block
            setBitmapValue(new LBitmap(value));
        } // end try block
        catch (Throwable e)
        { // begin catch block for Throwable
        } // end catch block for Throwable
    } // end method setBitmapValue

    /**
     * Nothing happens when the same bitmap is passed again, so no new Handle is created for it.
     */
    public void setBitmapValue(LBitmap value)
    { // begin method setBitmapValue
        if (bitmapComponent != value)
        { // begin do change
            bitmapComponent = value;
            Handle h = new Handle(bitmapComponent);
            bitmapHandle = h.getHandleNumber();
            setBitmap();
            recreateBitmap();
        } // end do change
    } // end method setBitmapValue

    //------------------------------------------------------
    // All JCheckBox and super LComponent's methods that must be here
    //------------------------------------------------------

    public Dimension getPreferredSize()
    { // begin method getPreferredSize
        return checkbox.getPreferredSize();
    } // end method getPreferredSize

    public Dimension getMinimumSize()
    { // begin method getMinimumSize
        return checkbox.getMinimumSize();
    } // end method getMinimumSize

    public Dimension getMaximumSize()
    { // begin method getMaximumSize
        return checkbox.getMaximumSize();
    } // end method getMaximumSize

    /**
     * Sizes are set on both the wrapper and the inner box so the layout and the box agree.
     */
    public void setPreferredSize(Dimension d)
    { // begin method setPreferredSize
        checkbox.setPreferredSize(d);
        super.setPreferredSize(d);
    } // end method setPreferredSize

    public void setMinimumSize(Dimension d)
    { // begin method setMinimumSize
        checkbox.setMinimumSize(d);
        super.setMinimumSize(d);
    } // end method setMinimumSize

    public void setMaximumSize(Dimension d)
    { // begin method setMaximumSize
        checkbox.setMaximumSize(d);
        super.setMaximumSize(d);
    } // end method setMaximumSize

    public void setEnabled(boolean state)
    { // begin method setEnabled
        checkbox.setEnabled(state);
        super.setEnabled(state);
    } // end method setEnabled

    public void setOpaque(boolean state)
    { // begin method setOpaque
        checkbox.setOpaque(state);
        super.setOpaque(state);
    } // end method setOpaque

    public void setHorizontalAlignment(int v)
    { // begin method setHorizontalAlignment
        checkbox.setHorizontalAlignment(v);
    } // end method setHorizontalAlignment

    public void setVerticalAlignment(int v)
    {
        checkbox.setVerticalAlignment(v);
    }

    public int getHorizontalAlignment()
    { // begin method getHorizontalAlignment
        return checkbox.getHorizontalAlignment();
    } // end method getHorizontalAlignment

    public int getVerticalAlignment()
    { // begin method getVerticalAlignment
        return checkbox.getVerticalAlignment();
    } // end method getVerticalAlignment

    public void setHorizontalTextPosition(int v)
    { // begin method setHorizontalTextPosition
        checkbox.setHorizontalTextPosition(v);
    } // end method setHorizontalTextPosition

    public int getHorizontalTextPosition()
    { // begin method getHorizontalTextPosition
        return checkbox.getHorizontalTextPosition();
    } // end method getHorizontalTextPosition

    public void setVerticalTextPosition(int v)
    { // begin method setVerticalTextPosition
        checkbox.setVerticalTextPosition(v);
    } // end method setVerticalTextPosition

    public int getVerticalTextPosition()
    { // begin method getVerticalTextPosition
        return checkbox.getVerticalTextPosition();
    } // end method getVerticalTextPosition

    public void setFont(Font f)
    { // begin method setFont
        super.setFont(f);
        checkbox.setFont(f);
    } // end method setFont

    /**
     * Without bitmap style there is no border. With it, a selected box is lowered, an unselected
     * flat box gets a 2 pixel empty border and any other unselected box is raised.
     */
    public void updateBorder()
    { // begin method updateBorder
        if (isBitmap())
        { // begin do border
            if (checkbox.isSelected())
            { // begin on border
                setBorder(loweredBorder);
            } // end on border
            else
            { // begin off border
                setBorder(isFlat() ? emptyBorder : raisedBorder);
            } // end off border
        } // end do border
        else
        { // begin no border
            setBorder(null);
        } // end no border
    } // end method updateBorder

} // end class LCheckBox
