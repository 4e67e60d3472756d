package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/** Push button.

<b>Ok_button and Cancel_button </b>

An Ok_button gets the title "&OK" if it has none, becomes the default button
and uses termination value 13.
A Cancel_button gets the title "&Cancel" if it has none, becomes an escape button
and uses exception value 27.

<b>Bitmap </b>

With the bitmap style the button shows an icon taken from a bitmap component
(selected by bitmap handle and bitmap number) instead of its title;
the title is then used as the tool tip.
**/


public final class LPushButton
		extends LComponent
		implements ActionListener, FocusListener,
			KeyListener
	{

	
	/** default size adjustment of the button */
	private static final int DEFAULT_ADJUST_SIZE = 2;

private LButtonDirect button;
private Border defaultBorder;
private Border defaultButtonBorder;
private int backup_lines = DEFAULT_ADJUST_SIZE;
private int bitmapNumber = 1;
private int bitmapHandle;
private boolean recreating;

public LBitmap bitmapComponent;
public Icon bitmapIcon;

public LPushButton()
	{
	super();
	
	setLayout(new BorderLayout());

	this.adjustSize = DEFAULT_ADJUST_SIZE;
	this.button = new LButtonDirect();
	this.button.setDefaultCapable(false);
	add("Center",this.button);
	this.defaultBorder = getBorder();
	this.defaultButtonBorder = button.getBorder();
	lines = 1.0;
	size = 8.0;
	}

/** keyPressed processor **/
public void keyPressed(KeyEvent event)
	{
	}

/** keyReleased processor **/
public void keyReleased(KeyEvent event)
	{
	// Enter and Space are left to the button itself, which fires actionPerformed; other keys go to
	// the shared key processing.
	if (event != null)
		{
		int code = event.getKeyCode();
		if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE)
			return;
		}
	processKey(this,event);
	}

/** keyTyped processor **/
public void keyTyped(KeyEvent event)
	{
	}


public void addConstantListeners()
	{
	try
	{
	this.button.addFocusListener(this);
	this.button.addActionListener(this);
	this.button.addKeyListener(this);
	} catch (Throwable e) {}
	}

public void removeConstantListeners()
	{
	try
	{
	this.button.removeFocusListener(this);
	this.button.removeActionListener(this);
	this.button.removeKeyListener(this);
	} catch (Throwable e) {}
	}

/**
Handle action accept event on button. 

@param event associated ActionEvent
**/
public void actionPerformed(ActionEvent event)
	{
	// Exception value wins over termination value; with neither set a plain accept event with code
	// 4 is sent.
	if (this.exceptionValue != 0)
		processAcceptKey(new AcceptEvent(getHandle(),
			2,
			this.exceptionValue,
			event)
			);
	else if (this.terminationValue != 0)
		processAcceptKey(new AcceptEvent(getHandle(),
			1,
			this.terminationValue,
			event)
			);
	else processAcceptEvent(new AcceptEvent(getHandle(),
		0,
		4,
		event)
		);
	}

/** focusGained.
**/
public void focusGained(FocusEvent event)
	{
	if (!isSelfAct() && 
	    processGotoEvent(new AcceptEvent(getHandle(),
		0,
		3,
		event)
		)
	   )
		return;
	}

/** focusLost.
Reports the focus loss; takes the focus back if the accept event processing returns true.
**/

public void focusLost(FocusEvent event)
	{
	// Temporary focus loss, such as to another window, does not count as leaving the button.
	if (event.isTemporary())
		return;
	if (processAcceptEvent(new AcceptEvent(getHandle(),
                0,
                16391,
                event)
                ))
		{
		// A true result from accept processing keeps the focus on this button.
		requestFocus(); 
		return;
		}
	}

/** notifies me I was created into runnning program.
**/
public void addNotify()
	{
	super.addNotify();
	addConstantListeners();
	notifyRootPaneIfDefaultButton();
	}

public void notifyRootPaneIfDefaultButton()
	{
boolean isDefault = isDefaultButton();
// Returns early unless style bit 1 is set.
if (! isDefault)
	return;
if (! this.button.isDefaultCapable())
	return;
JRootPane root = SwingUtilities.getRootPane(this);
if (root != null)
	root.setDefaultButton(this.button);
	}

/** notifies me I was removed from runnning program.
**/
public void removeNotify()
	{
	removeConstantListeners();
	super.removeNotify();
	}

/**
Return whether this component is allowed to manage focus explicitly.
@return boolean true: you can manage focus <br>
               false: focus manager handled by Swing
**/
public boolean isManagingFocus()
	{ return true; }

/**
Moves the focus to the button inside this component.
**/
public void requestChildFocus()
	{
	this.button.requestFocus();
	}

/**
Is the focus on this component or on its button.
@return boolean true: has focus<br> false: does not have focus
**/
public boolean hasFocusChild()
	{
	return hasFocus() || this.button.hasFocus();
	}

/** getDefaultUnitHeight.
Unless the button is a bitmap, also sets the line adjustment to half the default height.
**/
protected int getDefaultUnitHeight(Font f)
	{
	if (isBitmap())
		return super.getDefaultUnitHeight(f);
	int height = getDefaultHeight(f);
	// Line adjustment is half the default height and kept in backup_lines so it can be restored
	// when bitmap or flat style is cleared.
	backup_lines = adjustLines = height / 2;
	return height;
	}

/** getDefaultUnitHeight.
Unless the button is a bitmap, also sets the line adjustment to half the default height.
**/
protected int getDefaultUnitHeight(Font f,FontMetrics fm)
	{
	if (isBitmap())
		return super.getDefaultUnitHeight(f,fm);
	int height = getDefaultHeight(f,fm);
	backup_lines = adjustLines = height / 2;
	return height;
	}

public int getControlType()
	{ return 3; }


/** 
set the canned title.
**/
public void setCleanTitle(String value)
	{
	super.setCleanTitle(value);
	// A bitmap button shows its icon only; the title still becomes the tool tip.
	if (! isBitmap())
		this.button.setText(value);
	if (value != null)
		{
		// Tool tip text is trimmed of surrounding blanks.
		setToolTipText(value.trim());
		this.button.setToolTipText(value.trim());
		}
	else
		{
		setToolTipText(value);
		this.button.setToolTipText(value);
		}
	}

public void setKey(char c)
	{
	this.button.setMnemonic(c);
	} 


/** isDefaultButton.
**/
public boolean isDefaultButton()
	{ return isStyle(1); }
public int getDefaultButton()
	{ return isDefaultButton() ? 1 : 0; }
public void setDefaultButton()
	{ setStyleOn(1); }
public void setDefaultButton(boolean state)
	{ setStyle(1,state); }

/** isEscapeButton.
**/
public boolean isEscapeButton()
	{ return isStyle(2); }
public int getEscapeButton()
	{ return isEscapeButton() ? 1 : 0; }
public void setEscapeButton()
	{ setStyleOn(2); }
public void setEscapeButton(boolean state)
	{ setStyle(2,state); }

/** isOkButton.
**/
public boolean isOkButton()
	{ return isStyle(4); }
public int getOkButton()
	{ return isOkButton() ? 1 : 0; }
public void setOkButton()
	{ setStyleOn(4); }
public void setOkButton(boolean state)
	{ setStyle(4,state); }

/** isCancelButton.
**/
public boolean isCancelButton()
	{ return isStyle(8); }
public int getCancelButton()
	{ return isCancelButton() ? 1 : 0; }
public void setCancelButton()
	{ setStyleOn(8); }
public void setCancelButton(boolean state)
	{ setStyle(8,state); }

/** isNoAutoDefault.
**/
public boolean isNoAutoDefault()
	{ return isStyle(16); }
public int getNoAutoDefault()
	{ return isNoAutoDefault() ? 1 : 0; }
public void setNoAutoDefault()
	{ setStyleOn(16); }
public void setNoAutoDefault(boolean state)
	{ setStyle(16,state); }

/** isBitmap.
**/
public boolean isBitmap()
	{ return isStyle(32768); }
/** getBitmap **/
public int getBitmap()
	{ return isBitmap() ? 1 : 0; }
public void setBitmap()
	{ setStyleOn(32768); }
public void setBitmap(boolean state)
	{ setStyle(32768,state); }

/** isSquare.
**/
public boolean isSquare()
	{ return isStyle(16384); }
/** getSquare **/
public int getSquare()
	{ return isSquare() ? 1 : 0; }
public void setSquare()
	{ setStyleOn(16384); }
public void setSquare(boolean state)
	{ setStyle(16384,state); }

/** isFramed.
**/
public boolean isFramed()
	{ return isStyle(8192); }
/** getFramed **/
public int getFramed()
	{ return isFramed() ? 1 : 0; }
public void setFramed()
	{ setStyleOn(8192); }
public void setFramed(boolean state)
	{ setStyle(8192,state); }

/** isUnframed.
**/
public boolean isUnframed()
	{ return isStyle(4096); }
/** getUnframed **/
public int getUnframed()
	{ return isUnframed() ? 1 : 0; }
public void setUnframed()
	{ setStyleOn(4096); }
public void setUnframed(boolean state)
	{ setStyle(4096,state); }

/** isFlat.
**/
public boolean isFlat()
	{ return isStyle(2048); }
/** getFlat **/
public int getFlat()
	{ return isFlat() ? 1 : 0; }
public void setFlat()
	{ setStyleOn(2048); }
public void setFlat(boolean state)
	{ setStyle(2048,state); }


/** determine whether height of button is specified in pixels
**/
protected boolean isHeightInPixels()
	{
	return isBitmap();
	}

/** determine whether width of button is specified in pixels
**/
protected boolean isWidthInPixels()
	{
	return isBitmap();
	}

public void setStyle(int mask)
	{ 
	// Like the label, only bits that change are acted on; mask may gain extra bits below before it
	// is stored.
	int change = this.style ^ mask;
	boolean ok_change = (change & 4) == 4;
	boolean cancel_change = (change & 8) == 8;
	if (ok_change && 
		(mask & 4) == 4)
			{
			// A default title is set only when no title exists, so an explicit title survives.
			if (this.title == null)
				setTitle(ResourceManager.get("component.push-button.ok","&OK"));
			// Ok implies default button (bit 1) and termination value 13 with no exception value.
			change |= 1;
			mask |= 1;
			setTerminationValue(13);
			setExceptionValue(0);
			}
	else if (cancel_change && 
		(mask & 8) == 8)
			{
			if (this.title == null)
			setTitle(ResourceManager.get("component.push-button.cancel","&Cancel"));
			setExceptionValue(27); 
			setTerminationValue(0);
			// Cancel implies escape button (bit 2) and exception value 27 with no termination
			// value.
			mask |= 2;
			change |= 2;
			}
	else if ((change & 2) == 2 &&
                (mask & 2) == 2)
			{
			setExceptionValue(27); 
			setTerminationValue(0);
			}

	// Both branches restore the default borders; with bitmap style the adjustments become 8,
	// otherwise the saved values.
	if ((change & 2048) == 2048)
		{
		if ((mask & 2048) == 2048)
			{
			setBorder(this.defaultBorder);
			this.button.setBorder(this.defaultButtonBorder);
			if ((mask & 32768) != 0)
				this.adjustLines = this.adjustSize = 8;
			else 
				{
				adjustLines = backup_lines;
				adjustSize = DEFAULT_ADJUST_SIZE;
				}
			}
		else 	{
			setBorder(this.defaultBorder);
			this.button.setBorder(this.defaultButtonBorder);
			if ((mask & 32768) != 0)
				this.adjustLines = this.adjustSize = 8;
			else 
				{
				this.adjustLines = backup_lines;
				this.adjustSize = DEFAULT_ADJUST_SIZE;
				}
			}
		}

	// Default capability changes only when bit 16 changes; otherwise a default button is made
	// default capable.
	boolean dc = true;
	if ((change & 16) == 16)
		{
		dc = (mask & 16) != 16;
		this.button.setDefaultCapable(dc);
		}

	if ((change & 1) == 1 &&
		(mask & 1) == 1)
		{
		this.button.setDefaultCapable(dc);
		JRootPane rootPane = this.button.getRootPane();
		if (rootPane != null)
			rootPane.setDefaultButton(this.button);
		}

	boolean setup_bitmap = false;
	boolean clear_bitmap = false;
	if ((change & 32768) == 32768)
		{
		if ((mask & 32768) == 32768)
			{
			setup_bitmap = true;
			// A bitmap style with no handle yet takes the default bitmap handle.
			if (bitmapHandle == 0)
				setBitmapHandle(LBitmap.getDefaultBitmapHandle());
			}
		else clear_bitmap = true;
		}

	// Base style is stored before the bitmap set-up, because recreateBitmap checks isBitmap.
	super.setStyle(mask);
	if (setup_bitmap)
		{
		this.adjustLines = this.adjustSize = 8;
		// Only sizes still at their defaults become 15 lines by 16 columns for a bitmap.
		if (usingDefaultLines)
			lines = 15.0;
		if (usingDefaultSize)
			size = 16.0;
		recalculateSizes();
		this.button.setMargin(new Insets(4,4,4,4));
		this.button.setText(null);
		recreateBitmap();
		}
	else if (clear_bitmap)
		{
		this.adjustLines = backup_lines;
		this.adjustSize = DEFAULT_ADJUST_SIZE;
		recalculateSizes();
		this.button.setMargin(new Insets(2,2,2,2));
		// Leaving bitmap style shows the tool tip again as text, since the title was kept only as
		// the tool tip.
		this.button.setText(this.button.getToolTipText());
		}
	
	revalidateAndDisplay();
	}

public void setProperty(int number, Object property)
	{
	switch (number)
		{
		case 3: // bitmap number
			setBitmapNumber(getInt(property));
			break;
		case 4: // bitmap handle
			setBitmapHandle((Handle) property);
			break;
		default:
			super.setProperty(number,property);
		}
	}

public String getProperty(int number)
	{
	switch (number)
		{
		case 3: // bitmap number
			return String.valueOf(getBitmapNumber());
		case 4: // bitmap handle
			return String.valueOf(getBitmapHandle());
		default:
			return super.getProperty(number);
		}
	}


/** sets Component widths, using supplied value.
@param size	size in cells
**/
public void setColumns(double size)
	{
	super.setColumns(size);
	recreateBitmap();
	}

/** setColumnsPixels.
sets Component width, using supplied value, where supplied value is given in pixels.
@param size	size in pixels
**/
public void setColumnsPixels(int size)
	{
	super.setColumnsPixels(size);
	recreateBitmap();
	}


/**
Set the number of the bitmap to be used within the bitmap component.
**/
public void setBitmapNumber(int value)
	{
	bitmapNumber = value;
	recreateBitmap();
	}

private void recreateBitmap()
	{
	// Recreating happens only for bitmap buttons that already have a bitmap component.
	if (! isBitmap())
		return;
	if (bitmapComponent == null)
		return;
	synchronized (this)
		{
		// setBitmap, setLines and setColumns below can call back into this method; the flag stops
		// that recursion.
		if (recreating)
			return;
		recreating = true;
		try{
		if (this.usingDefaultLines)
			lines = 15.0;
		if (this.usingDefaultSize)
			size = 16.0;
		this.adjustLines = this.adjustSize = 8;
		// Icon is built for the current width in cells, so it is recreated when the column count
		// changes.
		bitmapIcon = new LBitmapIcon(bitmapComponent,bitmapNumber,(int) size);
		this.button.setIcon(bitmapIcon);
		setBitmap();
		setLines(lines);
		setColumns(size);
		} catch (Throwable e) {}
		recreating = false;
		}
	}

/**
Get the bitmap number to be used within a resource file. 
@return resource file index of selected bitmap, or 1 for the first bitmap.
**/
public int getBitmapNumber()
	{ return bitmapNumber; }


/**
Given the name of a resource which contains a bitmap, determine if we already use this bitmap. If not,
create a new Bitmap with the initial value.

@param resourceName	name of resource file
**/
public void setBitmapValue(String resourceName)
	{
	try {
	boolean create = true;
	if (this.bitmapComponent != null)
		{
		String oldResourceName = this.bitmapComponent.getValue();
		if (oldResourceName != null)
			{
			// Same resource name keeps the current bitmap; a null old name always creates a new
			// one.
			if (oldResourceName.equals(resourceName))
				create = false;
			}
		}
	if (create)
		setBitmapValue(new LBitmap(resourceName));
		} catch (Throwable e) {}
	}

/** setBitmapValue
**/
public void setBitmapValue(LBitmap component)
	{
	if (bitmapComponent != component)
		{
		bitmapComponent = component;

                // A new handle is made for the bitmap and its number stored as this button's
                // bitmap handle.
                Handle h = new Handle(this.bitmapComponent);
                this.bitmapHandle = h.getHandleNumber();
		setBitmap();
		recreateBitmap();
		}
	}

public void setBitmapHandle(int value)
	{
	if (value != this.bitmapHandle)
		try
		{
		// Number is stored before lookup; a failed lookup is swallowed and leaves the number as
		// set.
		this.bitmapHandle = value;
		setBitmapHandle(Handle.getHandle(value));
		} catch (Throwable e) {}
	}

public void setBitmapHandle(Handle value)
	{
	try
	{
	// Null handle clears both the handle number and the bitmap component.
	if (value == null)
		{
		this.bitmapHandle = 0;
		this.bitmapComponent = null;
		}
	else	{
		this.bitmapHandle = value.getHandleNumber();
		this.bitmapComponent = (LBitmap) value.getComponent();
		}
	} catch (Throwable e) { }
	// Runs even if the handle lookup failed, turning on bitmap style in every case.
	setBitmap();
	recreateBitmap();
	}

public int getBitmapHandle()
	{ return bitmapHandle; }

/**
Return the requested size of this component.
(Internal Swing method). 
@return Dimension
**/
public Dimension getPreferredSize() 
	{
	return this.button.getPreferredSize();
	}

public Dimension getMinimumSize() 
	{
	return this.button.getMinimumSize();
	}

public Dimension getMaximumSize() 
	{
	return this.button.getMaximumSize();

	}
public void setPreferredSize(Dimension d)
	{
	this.button.setPreferredSize(d);
	super.setPreferredSize(d);
	}

public void setMinimumSize(Dimension d)
	{
	this.button.setMinimumSize(d);
	super.setMinimumSize(d);
	}

public void setMaximumSize(Dimension d)
	{
	this.button.setMaximumSize(d);
	super.setMaximumSize(d);
	}

public void setBackground(Color c)
	{
	this.button.setBackground(c);
	super.setBackground(c);
	}

public void setForeground(Color c)
	{
	this.button.setForeground(c);
	super.setForeground(c);
	}

public void setOpaque(boolean state)
	{
	this.button.setOpaque(state);
	super.setOpaque(state);
	}

public void setFont(Font f)
	{
	super.setFont(f);
	this.button.setFont(f);
	}
public void setEnabled(boolean state)
	{
	this.button.setEnabled(state);
	super.setEnabled(state);
	}
}
