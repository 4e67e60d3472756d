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
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A LRadioButton is a PowerBuilder RadioButton.
 *@see LCheckBox
 *@see JRadioButton
 *@see ButtonGroup
 */
public final class LRadioButton extends LComponent implements FocusListener, ActionListener, ItemListener, KeyListener
{
	/**
	 * The checkbox.
	 */
	private JRadioButton checkbox; 

	/**
	 * The default border of a LRadioButton.
	 */
	private Border defaultBorder;

	/**
	 * The default border of the JRadioButton.
	 */
	private Border defaultCheckBoxBorder;

	/**
	 * The standard raised border (button up).
	 */
	private static final Border raisedBorder = new BevelBorder(BevelBorder.RAISED);

	/**
	 * The standard lowered border (button down).
	 */
	private static final Border loweredBorder = new BevelBorder(BevelBorder.LOWERED);

	/**
	 * The standard clear border (flat button).
	 */
	private static final Border emptyBorder = new EmptyBorder(2,2,2,2);

	/**
	 * Saved PowerBuilder button groups.
	 */
	private static final Vector<ButtonGroup> buttonGroups = new Vector<ButtonGroup>(); 

	/**
	 * The PowerBuilder button group number of this button (1 based, 0 = no group).
	 */
	private int group = -1;

	/**
	 * The PowerBuilder value of the button in its assigned group (0 = special).
	 */
	private int groupValue;

	/**
	 * The actual value of the button in its assigned group.
	 */
	private int effectiveGroupValue = 1;

	/**
	 * Set if group value is in effect.
	 */
	private boolean groupInEffect;

	/**
	 * If we are in bitmap mode, the bitmap number. Default is 1.
	 */
	private int bitmapNumber = 1;

	/**
	 * If we are in bitmap mode, the bitmap handle.
	 */
	private int bitmapHandle;

	/**
	 * Set if we are automatically recreating a bitmap.
	 * Used internally to prevent recursion.
	 */
	private boolean recreating;

	/**
	 * The source bitmap component. 
	 */
	public LBitmap bitmapComponent;

	/**
	 * The bitmap icon for a bitmapped button.
	 */
	public Icon bitmapIcon;

	/**
	 * Constructs a new LRadioButton component.
	 */
	public LRadioButton()
	{
		checkbox = new JRadioButton()
		{
			// Prevent TAB keys from going to checkbox, which can get focus if LRadioButton does not.
			protected void processComponentKeyEvent(KeyEvent e)
			{
				// The inner button can receive focus on its own. Consuming TAB here keeps focus
				// traversal controlled by the outer component.
				if (e.getKeyCode() == KeyEvent.VK_TAB)
				{
					e.consume(); // Prevent TAB keys from going to checkbox.
					return;
				}
				super.processComponentKeyEvent(e);
			}			
			public boolean isManagingFocus()
			{
				return true;
			}
		};
		this.setLayout(new BorderLayout());
		this.add("Center", checkbox);
		// The borders are captured before any style change so that setStyle can restore them when
		// the flat style is toggled.
		defaultBorder = this.getBorder();
		defaultCheckBoxBorder = checkbox.getBorder();

		this.setOpaque(true);
		// A null colour makes the inner button inherit its colours from this container.
		checkbox.setBackground(null);
		checkbox.setForeground(null);
		adjustLines = 2;
	}

	/**
	 * Process keyPressed events.
	 * @see KeyListener
	 */
	public void keyPressed(KeyEvent e)
	{
	}

	/**
	 * Process keyReleased events.
	 * @see KeyListener
	 */
	public void keyReleased(KeyEvent e)
	{
		processKey(this,e);
	}

	/**
	 * Process keyTyped events.
	 * @see KeyListener
	 */
	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Add the constant listeners.
	 */
	public void addConstantListeners()
	{
		try
		{
			checkbox.addFocusListener(this);
			checkbox.addActionListener(this);
			checkbox.addItemListener(this);
			checkbox.addKeyListener(this);
		}
		catch (Throwable e) {;}
	}

	/**
	 * Remove the constant listeners.
	 */
	public void removeConstantListeners()
	{
		try
		{
			checkbox.removeFocusListener(this);
			checkbox.removeActionListener(this);
			checkbox.removeItemListener(this);
			checkbox.removeKeyListener(this);
		}
		catch (Throwable e) {;}
	}

	/**
	 * A change in selection state.
	 */
	public void itemStateChanged(ItemEvent evt)
	{
		this.updateBorder();
	}

	/**
	 * Clicked.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		// An exception value takes priority over a termination value, which takes priority over a
		// plain notify click.
		if (exceptionValue != 0)
		{ 
			processAcceptKey(new AcceptEvent(this.getHandle(),AcceptEvent.EXCEPTION,exceptionValue,evt));
		}
		else if (this.terminationValue != 0)
		{ 
			processAcceptKey(new AcceptEvent(this.getHandle(),AcceptEvent.TERMINATION,terminationValue,evt));
		}
		else if (this.isNotify())
		{
			processAcceptEvent(new AcceptEvent(this.getHandle(),AcceptEvent.EVENT,4,evt));
		}
	}

	/**
	 * Focus gained.
	 */
	public void focusGained(FocusEvent evt)
	{
		// When the goto handler consumes the event, the simulated press below is skipped.
		if (!this.isSelfAct() && processGotoEvent(new AcceptEvent(this.getHandle(),AcceptEvent.EVENT,3,evt)))
		{
			return;
		}

		// If we are not selected, do a "button push".
		if (checkbox.isSelected())
		{
			return;
		}

        // The press is deferred to the event thread after focus handling finishes. It only runs
        // for grouped buttons whose model is enabled, and it blocks the event thread for 68 ms
        // between press and release so the pressed state is visible.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run()
            {
            	if (group > 0 && checkbox != null)
            	{
	                ButtonModel model = checkbox.getModel();
	                if (!model.isEnabled()){return;}
	                if (!model.isArmed())
	                {
	                    model.setArmed(true);
	                }
	                model.setPressed(true);
	                try {Thread.sleep(68L);} catch (Throwable e) {;} // About 4 frames.
	                model.setPressed(false);
                	model.setArmed(false);
            	}
            }
        });
	}

	/**
	 * Focus lost.
	 */
	public void focusLost(FocusEvent evt)
	{
		// Temporary focus losses, such as a menu or another window, are ignored. Only a permanent
		// loss triggers the modified event.
		if (evt.isTemporary()){return;}
		
		if (processAcceptEvent(new AcceptEvent(this.getHandle(),AcceptEvent.EVENT,16391,evt)))
		{
			this.requestFocus(); // If Modified() prevented the lost focus, put it back.
			return;
		}
	}

	/**
	 * Assign a default group and attach the listeners when added.
	 */
    public void addNotify()
    {
    	super.addNotify();
    	// A group of -1 means setGroup was never called. In that case the button joins group 1
    	// when it is added, so ungrouped buttons added to the same parent act as one exclusive
    	// set.
    	if (group < 0)
    	{
    		this.setGroup(1); // If no group was assigned, assign group 1.
    	}
    	else if (group > 0 && !this.isInGroup(this.getButtonGroup()))
    	{
    		// Rejoin the group left in removeNotify, keeping the button's selected state.
    		if (this.getButtonGroup() == null)
    		{
    			buttonGroups.setElementAt(new ButtonGroup(), group);
    		}
    		this.getButtonGroup().add(checkbox);
    	}
    	this.updateBorder();
    	this.addConstantListeners();
    }

    /**
     * Detach the listeners when removed.
     */
    public void removeNotify()
    {
    	this.removeConstantListeners();
    	ButtonGroup theGroup = this.getButtonGroup();
    	if (theGroup != null)
    	{
    		theGroup.remove(checkbox);
    		if (theGroup.getButtonCount() == 0)
    		{
    			buttonGroups.setElementAt(null, group);
    		}
    	}
    	super.removeNotify();
    }

    /**
     * True if the checkbox is a member of the given group.
     */
    private boolean isInGroup(ButtonGroup theGroup)
    {
    	if (theGroup == null) {return false;}
    	for (Enumeration<AbstractButton> e = theGroup.getElements(); e.hasMoreElements();)
    	{
    		if (e.nextElement() == checkbox) {return true;}
    	}
    	return false;
    }

	/**
	 * We are managing focus. 
	 * @see javax.swing.JComponent#isManagingFocus()
	 */
	public boolean isManagingFocus() // manage focus.
	{
		return true;
	}	

	/**
	 * Move focus to child component.
	 * @see com.welbenex.ecs.jfc.LComponent#requestChildFocus()
	 */
	public void requestChildFocus()
	{
		checkbox.requestFocus();
	}

	/**
	 * True if this component or its child has focus.
	 */
	public boolean hasFocusChild()
	{
		return this.hasFocus() || checkbox.hasFocus();
	}

	/**
	 * Update the value in any associated variable
	 */
	protected void updateValue()
	{
		if (toVariable != null)
		{
			String value = this.getValue();
			int integerValue = Integer.parseInt(value.trim());
			// Only 0 and this button's own value are written back. A selected button writes its
			// effective value. An unselected button writes "0" only when no explicit group value
			// is set, so it does not overwrite a sibling's value. If the text is not an integer,
			// parseInt throws, and that exception is not caught here.
			if (integerValue == 0 || integerValue == effectiveGroupValue)
			{
				if (!groupInEffect)
				{
					toVariable.move(value);
				}
				else if (integerValue != 0)
				{
					toVariable.move(value);
				}
			}
		}
	}

	/**
	 * Get the control type.
	 * @return The control type; a radio button returns 5.
	 */
	public int getControlType()
	{
		return 5;
	}

	/**
	 * The control text has been set. This changes the default size.
	 * @param cleanText The control text.
	 */
	public void setCleanTitle(String cleanText)
	{
		super.setCleanTitle(cleanText);
		checkbox.setText(cleanText);
		this.setToolTipText(cleanText);
		checkbox.setToolTipText(cleanText);
		this.determineDefaultSize();
	}

	/**
	 * Determine the default size.
	 * This may be superClassed, and may be called before any constants are set.
	 */
	public void determineDefaultSize() 
	{
		// A size already set, by the caller or by an earlier call, is kept. This method only fills
		// in a default from the inner button's preferred size.
		if (size > 0) {return;}
		
		
		Dimension prefSize = checkbox.getPreferredSize();
		int width = prefSize.width;
		double divisor;
		if (this.isWidthInCells())
		{
			divisor = getCellWidth();
		}
		else
		{
			divisor = getUnitWidth();
		}
		// This guards against division by zero when units are not yet known, which can happen
		// because this method may run before constants are set. Example: a preferred width of 80
		// px with a cell width of 8 gives a size of 10.0 columns.
		if (width > 0 && divisor > 0)
		{
			size = width / divisor;
			lines = 1D;
			if (this.isHeightInCells())
			{
				width = prefSize.height;
				divisor = this.getCellHeight();
				lines = width / divisor;
			}
			recalculateSizes();
		}
	}

	/**
	 * Set the key character for this button. This must be one of the letters in the text.
	 */
	public void setKey(char ch)
	{
		checkbox.setMnemonic(ch);
	}

	/**
	 * Set check state from an integer corresponding to group value.
	 */
	public void setValue(String s)
	{
		try
		{
			int integerValue = Integer.parseInt(s.trim());
			// Any value other than 0 or this button's value is ignored. This lets one value be
			// sent to every button in a group and only the matching button becomes selected.
			// Non-numeric input is also ignored.
			if (integerValue == 0 || integerValue == effectiveGroupValue)
			{
				this.setValue(integerValue != 0);
			}
		}
		catch (Exception e) {;} // Bad value.
	}

	/**
	 * Set check state from an integer: zero clears the button, the group value sets it,
	 * any other value does nothing.
	 */
	public void setValue(int integerValue)
	{
		if (integerValue == 0 || integerValue == effectiveGroupValue)
		{
			this.setValue(integerValue == effectiveGroupValue);
		}
	}

	/**
	 *Set check state from a Boolean. This sets or clears the radio button.
	 */
	public void setValue (boolean state)
	{
		checkbox.setSelected(state);
		this.updateBorder();
	}

	/**
	 * Get the value of this button
	 */
	public String getValue()
	{
		return (checkbox.isSelected()) ? String.valueOf(effectiveGroupValue) : "0";
	}

	/**
	 * Get the bitmap style.
	 */
	public boolean isBitmap()
	{
		return this.isStyle(32768);
	}

	/**
	 * Get the bitmap style as 1 or 0.
	 */
	public int getBitmap()
	{
		return isBitmap() ? 1 : 0;
	}

	/**
	 * Set the bitmap style.
	 */
	public void setBitmap()
	{
		this.setStyleOn(32768);
	}

	/**
	 * Set the bitmap style.
	 * @param state New bitmap mode.
	 */
	public void setBitmap(boolean state)
	{
		this.setStyle(32768,state);
	}

	/**
	 * Get the square style.
	 */
	public boolean isSquare()
	{
		return this.isStyle(16384);
	}

	/**
	 * Get the square style as 1 or 0.
	 */
	public int getSquare()
	{
		return isSquare() ? 1 : 0;
	}

	/**
	 * Set the square style.
	 */
	public void setSquare()
	{
		this.setStyleOn(16384);
	}

	/**
	 * Set the square style.
	 * @param state New square mode.
	 */
	public void setSquare(boolean state)
	{
		this.setStyle(16384,state);
	}

	/**
	 * Get the framed style.
	 */
	public boolean isFramed()
	{
		return this.isStyle(8192);
	}

	/**
	 * Get the framed style as 1 or 0.
	 */
	public int getFramed()
	{
		return isFramed() ? 1 : 0;
	}

	/**
	 * Set the framed style.
	 */
	public void setFramed()
	{
		this.setStyleOn(8192);
	}

	/**
	 * Set the framed style.
	 * @param state New framed mode.
	 */
	public void setFramed(boolean state)
	{
		this.setStyle(8192,state);
	}

	/**
	 * Get the unframed style.
	 */
	public boolean isUnframed()
	{
		return this.isStyle(4096);
	}

	/**
	 * Get the unframed style as 1 or 0.
	 */
	public int getUnframed()
	{
		return isUnframed() ? 1 : 0;
	}

	/**
	 * Set the unframed style.
	 */
	public void setUnframed()
	{
		this.setStyleOn(4096);
	}

	/**
	 * Set the unframed style.
	 * @param state New unframed mode.
	 */
	public void setUnframed(boolean state)
	{
		this.setStyle(4096,state);
	}

	/**
	 * Get the flat style.
	 */
	public boolean isFlat()
	{
		return this.isStyle(2048);
	}

	/**
	 * Get the flat style as 1 or 0.
	 */
	public int getFlat()
	{
		return isFlat() ? 1 : 0;
	}

	/**
	 * Set the flat style.
	 */
	public void setFlat()
	{
		this.setStyleOn(2048);
	}

	/**
	 * Set the flat style.
	 * @param state New flat mode.
	 */
	public void setFlat(boolean state)
	{
		this.setStyle(2048,state);
	}

	/**
	 * Get the leftText style.
	 */
	public boolean isLeftText()
	{
		return this.isStyle(2);
	}

	/**
	 * Get the leftText style as 1 or 0.
	 */
	public int getLeftText()
	{
		return isLeftText() ? 1 : 0;
	}

	/**
	 * Set the leftText style.
	 */
	public void setLeftText()
	{
		this.setStyleOn(2);
	}

	/**
	 * Set the leftText style.
	 * @param state New leftText mode.
	 */
	public void setLeftText(boolean state)
	{
		this.setStyle(2,state);
	}

	/**
	 * Get the noGroupTab style.
	 */
	public boolean isNoGroupTab()
	{
		return this.isStyle(1);
	}

	/**
	 * Get the noGroupTab style as 1 or 0.
	 */
	public int getNoGroupTab()
	{
		return isNoGroupTab() ? 1 : 0;
	}

	/**
	 * Set the noGroupTab style.
	 */
	public void setNoGroupTab()
	{
		this.setStyleOn(1);
	}

	/**
	 * Set the noGroupTab style.
	 * @param state New noGroupTab mode.
	 */
	public void setNoGroupTab(boolean state)
	{
		this.setStyle(1,state);
	}

	/**
	 * Determine if tab focus should be suppressed for this button.
	 */
	public boolean isHandleNoTab() 
	{
		// Tab skips the unselected members of a group, so Tab lands only on the selected button.
		// The noGroupTab style turns this skipping off.
		if (isNoGroupTab())
		{
			// Default to superClass evaluation.
			return super.isHandleNoTab();
		}
		if (checkbox != null)
		{
			// If button is set, accept default behaviour.
			if (checkbox.isSelected())
			{
				// Default to superClass evaluation.
				return super.isHandleNoTab();
			}
		}
		// An unselected member of a group is skipped by tab.
		if (group > 0)
		{
			return true;
		}
		
		return super.isHandleNoTab();
	}		
	/**
	 * Returns true if the height is determined in pixels.
	 */
	protected boolean isHeightInPixels()
	{
		return isBitmap();
	}

	/**
	 * Returns true if the width is determined in pixels.
	 */
	protected boolean isWidthInPixels()
	{
		return isBitmap();
	}

	/**
	 * Set button style.
	 */
	public void setStyle(int newStyle)
	{
		// The XOR keeps only the style bits that changed, so each branch below runs only when its
		// bit flips on or off.
		int change = this.style ^ newStyle;
		if ((change & 2) == 2)
		{
			if ((newStyle & 2) == 2)
			{
				this.setHorizontalTextPosition(SwingConstants.LEFT);
				this.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			else
			{
				this.setHorizontalTextPosition(SwingConstants.RIGHT);
				this.setHorizontalAlignment(SwingConstants.LEFT);
			}
				
		}
		if ((change & 2048) == 2048)
		{
			if ((newStyle & 2048) == 2048)
			{
				this.setBorder(defaultBorder);
				checkbox.setBorder(defaultCheckBoxBorder);
				if ((newStyle & 32768) != 0)
				{
					adjustLines = 8;
					adjustSize = 8;
				}
				else
				{
					adjustLines = 2;
					adjustSize = 0;
				}
			}
			else
			{
				this.setBorder(defaultBorder);
				checkbox.setBorder(defaultCheckBoxBorder);
				if ((newStyle & 32768) != 0)
				{
					adjustLines = 8;
					adjustSize = 8;
				}
				else
				{
					adjustLines = 2;
					adjustSize = 0;
				}
				
			}
		}
		boolean setup_bitmap = false;
		boolean clear_bitmap = false;
		if ((change & 32768) == 32768)
		{
			if ((newStyle & 32768) == 32768)
			{
				setup_bitmap = true;
				// Turning on bitmap mode without a handle falls back to the default bitmap, so
				// there is always a source to build the icon from.
				if (bitmapHandle == 0)
				{
					this.setBitmapHandle(LBitmap.getDefaultBitmapHandle());
				}
			}
			else
			{
				clear_bitmap = true;
			}
		}

		// The new style must be stored before the bitmap setup runs, because recreateBitmap and
		// updateBorder read it through isBitmap and isFlat.
		super.setStyle(newStyle);

		if (setup_bitmap)
		{
			adjustLines = 8;
			adjustSize = 8;
			// Default sizes apply only when the caller has not set lines or size: 15 lines and 16
			// columns.
			if (usingDefaultLines)
			{
				lines = 15D;
			}			
			if (usingDefaultSize)
			{
				size = 16D;
			}			
			recalculateSizes();
			// In bitmap mode the text is removed and the icon alone is shown. The text is kept in
			// the tooltip, which is used to restore it when bitmap mode is cleared.
			checkbox.setMargin(new Insets(4,4,4,4));
			checkbox.setText(null);
			this.recreateBitmap();
			this.updateBorder();
		}
		else if (clear_bitmap)
		{
			adjustLines = 2;
			adjustSize = 0;
			recalculateSizes();
			checkbox.setMargin(null);
			checkbox.setIcon(null);
			checkbox.setText(checkbox.getToolTipText());
			this.setBorder(null);
		}
	}

	/**
	 * Set a property
	 * @param n The property number.
	 * @param p The value (as an object).
	 */
	public void setProperty(int n, Object p)
	{
		switch (n)
		{
			case 3:
				setBitmapNumber(getInt(p));
				break;
			case 4:
				setBitmapHandle((Handle)p);
				break;
			case 5:
				setGroup(getInt(p));
				break;
			case 6:
				setGroupValue(getInt(p));
				break;
			default:
				super.setProperty(n,p);
				break;
		}
	}

	/**
	 * Get a property
	 * @param n The property number.
	 */
	public String getProperty(int n)
	{
		switch (n)
		{
			case 3:
				return String.valueOf(getBitmapNumber());
			case 4:
				return String.valueOf(getBitmapHandle());
			case 5:
				return String.valueOf(getGroup());
			case 6:
				return String.valueOf(getGroupValue());
			default:
				return super.getProperty(n);
		}
	}

	/**
	 * Set the columns of a component (in font units). This is a PowerBuilder control.
	 * Font units are in respect of the dialog units. If the font units are in cells, the cell sized is used instead.
	 */
	public void setColumns(double d)
	{
		super.setColumns(d);
		this.recreateBitmap();
	}

	/**
	 * Set the columns of a component in pixels. This is a PowerBuilder control.
	 */
	public void setColumnsPixels(int i)
	{
		super.setColumnsPixels(i);
		this.recreateBitmap();
	}

	/**
	 * Set bitmap number.
	 */
	public void setBitmapNumber(int i)
	{
		bitmapNumber = i;
		this.recreateBitmap();
	}

	/**
	 * Rebuild the bitmap icon from the bitmap component. Guarded against recursion.
	 */
	private void recreateBitmap()
	{
		// Each step below can re-enter this method: setBitmap goes through setStyle, and
		// setLines/setColumns call back here. The recreating flag turns those nested calls into
		// no-ops, so the icon is built once per outer call.
		if (this.isBitmap() == false ) {return;}
		if (bitmapComponent == null) {return;}
		if (recreating) {return;}

		// The flag is cleared after the try block rather than in a finally. Every Throwable is
		// caught inside, so a failure still leaves the method able to run again.
		recreating = true;
		try
		{
			if (usingDefaultLines)
			{
				lines = 15D;
			}			
			if (usingDefaultSize)
			{
				size = 16D;
			}			
			if (this.isFlat())
			{
				adjustLines = 8;
				adjustSize = 8;
			}
			else
			{
				adjustLines = 8;
				adjustSize = 8;
			}
			// The icon is built at the current integer width, so it reflects the size set just
			// above. With the default size of 16.0, for example, the icon gets size 16.
			bitmapIcon = new LBitmapIcon(bitmapComponent,bitmapNumber,(int)size);
			checkbox.setIcon(bitmapIcon);
			this.setBitmap();
			this.setLines(lines);
			this.setColumns(size);
		}
		catch (Throwable e) {;}
		recreating = false;
		this.updateBorder();
	}

	/**
	 * Get the bitmap number.
	 */
	public int getBitmapNumber()
	{
		return bitmapNumber;
	}

	/**
	 * Set bitmap handle.
	 */
	public void setBitmapHandle(int i)
	{
		try
		{
			bitmapHandle = i;
			// The handle number is stored first, so it is kept even if looking up the handle
			// throws.
			this.setBitmapHandle(Handle.getHandle(i));
		}
		catch (Throwable e) {;}
	}

	/**
	 * Set bitmap from a handle to a LBitmap component.
	 * The bitmap will automatically be recreated.
	 */
	public void setBitmapHandle(Handle handle)
	{
		try
		{
			if (handle == null)
			{
				bitmapHandle = 0;
				bitmapComponent = null;
			}
			else
			{
				bitmapHandle = handle.getHandleNumber();
				bitmapComponent = (LBitmap)handle.getComponent();
			}
		}
		catch (Throwable e) {;}
		// Assigning a bitmap source always switches the button into bitmap mode.
		this.setBitmap();
		this.recreateBitmap();
	}

	/**
	 * Get the bitmap handle.
	 */
	public int getBitmapHandle()
	{
		return bitmapHandle;
	}

	/**
	 * Set bitmap value from a resource name.
	 * The bitmap will automatically be recreated.
	 */
	public void setBitmapValue(String name)
	{
		try
		{
			setBitmapValue(new LBitmap(name));
		}
		catch (Throwable e) {;}
	}

	/**
	 * Set bitmap from a LBitmap component. The component is <i>not</i> added to the button.
	 * The bitmap will automatically be recreated.
	 */
	public void setBitmapValue(LBitmap button)
	{
		// Passing the same component again does nothing. Passing a different component registers a
		// new Handle for it.
		if (bitmapComponent != button)
		{
			bitmapComponent = button;
			Handle h = new Handle(bitmapComponent);
			bitmapHandle = h.getHandleNumber();
			this.setBitmap();
			this.recreateBitmap();
		}
	}

	/**
	 * Get the specified group, or null if the group does not exist.
	 */
	public static ButtonGroup getButtonGroup(int grp)
	{
		ButtonGroup theGroup = null;
		// An out-of-range or unfilled group index returns null instead of throwing.
		try {theGroup = buttonGroups.elementAt(grp);} 
		catch (Throwable e) {;}
		return theGroup;
	}

	/**
	 * Get the button group given the PowerBuilder group number.
	 * Returns null if none found.
	 */
	public ButtonGroup getButtonGroup()
	{
		return getButtonGroup(group);
	}

	/**
	 * Set the PowerBuilder button group for the button.
	 */
	public void setGroup(int newGroup)
	{
		// Negative numbers are rejected, so -1 can only be the initial "never set" state.
		if (newGroup < 0){return;} // Ignore negative numbers.

		int currentGroup = group;
		if (currentGroup != newGroup)
		{
			// The group vector is indexed directly by group number, so it grows to newGroup+1
			// slots. Slot 0 is never filled, because group 0 means "no group". Setting group 3 on
			// an empty vector, for example, makes size 4 with slots 0 to 2 still null.
			if (buttonGroups.size() < newGroup+1)
			{
				buttonGroups.setSize(newGroup+1);
			}
			ButtonGroup theGroup = null;
			if (currentGroup > 0)
			{
				theGroup = buttonGroups.elementAt(currentGroup);
				if (theGroup != null)
				{
					// The button must leave its old ButtonGroup before joining the new one.
					// Otherwise the old group would still deselect it when another member of that
					// group is chosen.
					theGroup.remove(checkbox);
				}
			}
			group = newGroup;
			if (group > 0)
			{
				theGroup = buttonGroups.elementAt(group);
				// The first button to create a group becomes its selected member. Later buttons
				// join the group unselected, so which button starts selected depends on the order
				// in which buttons call setGroup.
				boolean groupIsNew = theGroup == null;
				if (theGroup == null)
				{
					theGroup = new ButtonGroup();
					buttonGroups.setElementAt(theGroup,group);
				}
				theGroup.add(checkbox);
				if (groupIsNew)
				{
					checkbox.setSelected(true); // If first in group, mimic PowerBuilder: start of group is selected.
					this.updateBorder();
				}
			}
		}
	}

	/**
	 * Return the PowerBuilder group number.
	 */
	public int getGroup()
	{
		// The unassigned value -1 is reported as 1, which matches the group addNotify will assign.
		return (group >= 0) ? group : 1;
	}

	/**
	 * Set the PowerBuilder group value of this button.
	 */
	public void setGroupValue(int newValue)
	{
		groupValue = newValue;
		if (newValue == 0)
		{
			// A group value of 0 still selects and reports as 1. However, groupInEffect stays
			// false, so updateValue writes "0" for this button but does not write its selected
			// value.
			effectiveGroupValue = 1; // "Hidden" value of zero has a latent actual value of one.
			groupInEffect = false; // This button now not in effect, until it is set.
		}
		else
		{
			effectiveGroupValue = newValue;
			groupInEffect = true;
		}
	}

	/**
	 * Get the PowerBuilder group value of this button.
	 */
	public int getGroupValue()
	{
		return groupValue;
	}

	/**
	 * Return TRUE if the group value is positive (non-zero). Simplifies comparisions.
	 */
	public boolean isGroupValue()
	{
		return groupValue > 0;
	}

	/**
	 * Get the preferred size of this button.
	 */
	public Dimension getPreferredSize()
	{
		return checkbox.getPreferredSize();
	}

	/**
	 * Get the minimum size of this button.
	 */
	public Dimension getMinimumSize()
	{
		return checkbox.getMinimumSize();
	}

	/**
	 * Get the maximum size of this button.
	 */
	public Dimension getMaximumSize()
	{
		return checkbox.getMaximumSize();
	}

	/**
	 * Set the preferred size of a component.
	 */
	public void setPreferredSize(Dimension d)
	{
		// The size is set on both the inner button and this container, because size queries above
		// are answered from the inner button.
		checkbox.setPreferredSize(d);
		super.setPreferredSize(d);
	}

	/**
	 * Set the minimum size of a component.
	 */
	public void setMinimumSize(Dimension d)
	{
		checkbox.setMinimumSize(d);
		super.setMinimumSize(d);
	}

	/**
	 * Set the maximum size of a component.
	 */
	public void setMaximumSize(Dimension d)
	{
		checkbox.setMaximumSize(d);
		super.setMaximumSize(d);
	}



	/**
	 * Set the opaque state.
	 */
	public void setOpaque(boolean state)
	{
		checkbox.setOpaque(state);
		super.setOpaque(state);
	}

	/**
	 * Set the horizontal alignment for the button.
	 * One of LEFT, CENTER, RIGHT, LEADING, TRAILING.
	 */
	public void setHorizontalAlignment(int v)
	{
		checkbox.setHorizontalAlignment(v);
		this.revalidateAndDisplay();
	}

	/**
	 * Set the vertical alignment for the button.
	 * One of TOP, CENTER, BOTTOM.
	 */
	public void setVerticalAlignment(int v)
	{
		checkbox.setVerticalAlignment(v);
	}

	/**
	 * Get the horizontal alignment for the button.
	 * One of LEFT, CENTER, RIGHT, LEADING, TRAILING.
	 */
	public int getHorizontalAlignment()
	{
		return checkbox.getHorizontalAlignment();
	}

	/**
	 * Get the vertical alignment for the button.
	 * One of TOP, CENTER, BOTTOM.
	 */
	public int getVerticalAlignment()
	{
		return checkbox.getVerticalAlignment();
	}

	/**
	 * Set the horizontal text position for the button.
	 * One of LEFT, CENTER, RIGHT, LEADING, TRAILING.
	 */
	public void setHorizontalTextPosition(int v)
	{
		checkbox.setHorizontalTextPosition(v);
		checkbox.repaint();
	}

	/**
	 * Get the horizontal text position for the button.
	 * One of LEFT, CENTER, RIGHT, LEADING, TRAILING.
	 */
	public int getHorizontalTextPosition()
	{
		return checkbox.getHorizontalTextPosition();
	}

	/**
	 * Set the vertical text position for the button.
	 * One of TOP, CENTER, BOTTOM.
	 */
	public void setVerticalTextPosition(int v)
	{
		checkbox.setVerticalTextPosition(v);
	}

	/**
	 * Get the vertical text position for the button.
	 * One of TOP, CENTER, BOTTOM.
	 */
	public int getVerticalTextPosition()
	{
		return checkbox.getVerticalTextPosition();
	}

	/**
	 * Set the enabled state.
	 */
	public void setEnabled(boolean state)
	{
		checkbox.setEnabled(state);
		super.setEnabled(state);
	}

	/**
	 * Set the font.
	 */
	public void setFont(Font f)
	{
		super.setFont(f);
		checkbox.setFont(f);
	}

	/**
	 * Update the border of a bitmapped button to match its selection state.
	 */
	public void updateBorder()
	{
		// Only bitmap buttons have a border. A selected bitmap button looks pressed (lowered), and
		// an unselected one looks raised, or clear when the flat style is on.
		if (this.isBitmap() == false)
		{
			this.setBorder(null);
		}
		else if (checkbox.isSelected())
		{
			this.setBorder(loweredBorder);
		}
		else
		{
			this.setBorder(this.isFlat() ? emptyBorder : raisedBorder);
		}
	}
}
