package com.welbenex.ecs.jfc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingConstants;

/** Component which displays a line of static text.

Style bits: 1 left, 2 right, 4 center, 8 no key letter, 16 transparent.
**/

public final class LLabel
    extends LComponent
    implements KeyListener
{

/**
 * Inner Swing label that does the drawing; this component only wraps it and forwards text,
 * alignment, colours and sizes to it.
 */
private SJLabel label;

/**
 * Fraction of a line added to every line position passed to setLine; 0.20 moves the label down a
 * fifth of a line.
 */
private double labelOffset = 0.20;
/**
 * Once true, the window's label offset no longer applies to this label.
 */
private boolean labelOffsetSet;

/** LLabel constructor.
Creates an LLabel. 
**/
public LLabel()
	{
	super();
	
	
	label = new SJLabel();
	// Null colours leave the inner label to take its colours from this wrapper instead of its own.
	label.setForeground(null);
	label.setBackground(null);
	setLayout(new BorderLayout());
	
	setVerticalAlignment(SwingConstants.TOP);
	
	setOpaque(true);
	add("Center",label);
	lines = 1.0;
	}

/** keyPressed processor **/
public void keyPressed(KeyEvent event)
	{
	}

/** keyReleased processor **/
public void keyReleased(KeyEvent event)
	{
	// Key release is passed on to the shared key processing with this wrapper as source, not the
	// inner label.
	processKey(this,event);
	}

/** keyTyped processor **/
public void keyTyped(KeyEvent event)
	{
	}


public void addConstantListeners()
	{
	label.addKeyListener(this);
	}

public void removeConstantListeners()
	{
	label.removeKeyListener(this);
	}

/** notifies me I was created into runnning program.
**/
public void addNotify()
	{
	super.addNotify();
	// Listeners are added only while displayed and removed in removeNotify, so a re-added label
	// never registers twice.
	addConstantListeners();
	}

/** notifies me I was removed from runnning program.
**/
public void removeNotify()
	{
	removeConstantListeners();
	super.removeNotify();
	}

/**
Return whether this component is acceptable as a logical focusable target.
@return boolean true: it is acceptable<br> false: otherwise
**/
public boolean isAcceptable()
	{ return false; }

public int getControlType()
	{ return 1; }

/** 
Set the title of this label.
The passed string may optionally have control characters added to it. 
@param value new title
**/
public void setTitle(String value)
	{
	// With style bit 8 the raw text is shown as given, with no key letter taken from it.
	if (isNoKeyLetter())
		setCleanTitle(value);
	else super.setTitle(value);
	}

/** set the canned title.
**/
public void setCleanTitle(String value)
	{
	super.setCleanTitle(value);
	// Null and any text starting with a NUL character both display as empty.
	if (value == null)
		value = "";
	else if (value.startsWith("\0"))
		value = "";
	label.setText(value);
	determineDefaultSize();
	}	

/** 
Set the value of the label. 
Has same effect as setTitle (it merely sets the displayed text of the label).
@param value new value
**/
public void setValue(String value)
	{ setTitle(value); }

/** setFrom **/
public void setFrom(String value)
	{ setTitle(value); }

/** getValue **/
public String getValue()
	{ return getTitle(); }

/** determineDefaultSize 
**/
public void determineDefaultSize()
	{
	// A positive size means an explicit width was set, which automatic sizing must not override.
	if (size > 0.0) // size has been explicitly set previously
		return;
	Dimension prefSize = label.getPreferredSize();
	int width = prefSize.width;
	if (width == 0) 	// do nothing if my size cannot be calculated
		return;
	// One pixel is added to the preferred width; a preferred width of 100 with a cell width of 8
	// gives size 101 / 8 = 12.625.
	width++;		// admit the extra pixel it occasionally asks for.
	double divisor;
	if (isWidthInCells())
		divisor = getCellWidth();
	else divisor = getUnitWidth();
	if (width > 0 && divisor > 0.0)
		{
		size = width / divisor;
		lines = 1.0;
		if (isHeightInCells())
			{
			width = prefSize.height;
			divisor = getCellHeight();
			// Height in cells gives a fractional line count, e.g. a preferred height of 20 over
			// cell height 16 gives 1.25 lines.
			lines = width / divisor;
			}
		recalculateSizes();
		}
	}

public void setKey(char c)
	{
	if (!isNoKeyLetter())
		label.setDisplayedMnemonic(c);
	}

/** isLeft. **/
public boolean isLeft()
	{ return isStyle(1); }

/** getLeft **/
public int getLeft()
	{ return isLeft() ? 1 : 0; }
 
/** setLeft **/
public void setLeft()
	{ setStyleOn(1,6); }
/** setLeft **/
public void setLeft(boolean state)
	{ setStyle(1,state,6); }

/** isRight **/
public boolean isRight()
	{ return isStyle(2); }
/** getRight **/
public int getRight()
	{ return isRight() ? 1 : 0; }

/** setRight **/
public void setRight()
	{ setStyleOn(2,5); }
/** setRight **/
public void setRight(boolean state)
	{ setStyle(2,state,5); }

/** isCenter **/
public boolean isCenter()
	{ return isStyle(4); }
/** getCenter **/
public int getCenter()
	{ return isCenter() ? 1 : 0; }

/** setCenter **/
public void setCenter()
	{ setStyleOn(4,3); }
/** setCenter **/
public void setCenter(boolean state)
	{ setStyle(4,state,3); }

/** isJustified **/
public boolean isJustified()
	{ return (style & 7) != 0; }

/** isNoKeyLetter **/
public boolean isNoKeyLetter()
	{ return isStyle(8); }
/** getNoKeyLetter **/
public int getNoKeyLetter()
	{ return isNoKeyLetter() ? 1 : 0; }

/** setNoKeyLetter **/
public void setNoKeyLetter()
	{ setStyleOn(8); }
/** setNoKeyLetter **/
public void setNoKeyLetter(boolean state)
	{ setStyle(8,state); }

/** isTransparent **/
public boolean isTransparent()
	{ return isStyle(16); }
/** getTransparent **/
public int getTransparent()
	{ return isTransparent() ? 1 : 0; }

/** setTransparent **/
public void setTransparent()
	{ setStyleOn(16); }
/** setTransparent **/
public void setTransparent(boolean state)
	{ setStyle(16,state); }

public void setStyle(int mask)
	{ 
	// Only bits that differ from the current style are acted on, so setting the same style again
	// does nothing here.
	int change = this.style ^ mask;
	if ((change & 7) != 0)
		{
		// When several alignment bits are set, center wins over right and right over left.
		if ((mask & 4) == 4)
			setHorizontalAlignment(SwingConstants.CENTER);
		else if ((mask & 2) == 2)
			setHorizontalAlignment(SwingConstants.RIGHT);
		else setHorizontalAlignment(SwingConstants.LEFT);
		}
	if ((change & 8) == 8)
		{
		if ((mask & 8) == 8)
			setDisplayedMnemonic(0);
		// Title is reapplied so that a key letter is removed or restored to match bit 8.
		setCleanTitle(this.title);
		}

	if ((change & 16) == 16)
		setOpaque((mask & 16) != 16);

	// Base style is stored last, so the checks above still compare against the old style.
	super.setStyle(mask);
	}

public void setProperty(int number, Object property)
	{
	switch (number)
		{
		case 1: // label offset
			setLabelOffset(getInt(property));
			break;
		default:
			super.setProperty(number,property);
		}
	}

public String getProperty(int number)
	{
	switch (number)
		{
		case 1: // label offset
			return String.valueOf(getLabelOffset());
		default:
			return super.getProperty(number);
		}
	}

/** Set user-specified label offset. 
@param offset	percent height of label
**/
public void setLabelOffset(int offset)
	{
	// Offset is given in percent, so 20 becomes 0.20 of a line.
	this.labelOffset = offset / 100.0;	
	labelOffsetSet = true;
	// A line already placed is moved again so the new offset takes effect at once.
	if (this.line > 0)
		setLine(this.line);
	}

public void setWindow(LComponent window)
	{
	super.setWindow(window);
	if (labelOffsetSet)
		return;
	// The window value is taken as this label's offset, and its line is re-placed when they
	// differ.
	double setLabelOffset = ((LWindow)window).getLabelOffset() / 100.0;	
	if (this.labelOffset != setLabelOffset)
		{
		double oldLabelOffset = this.labelOffset;
		this.labelOffset = setLabelOffset;
		if (this.line > 0)
			setLine(this.line - oldLabelOffset);
		}
	}
/**
 * Value is truncated back to whole percent, so 0.205 reads as 20.
 */
public int getLabelOffset()
	{ return (int) (labelOffset * 100.0); }

/** KLUDGE
adds offset to line, for Label height.
@param value line number
**/
public void setLine(double value)
	{ super.setLine(value + labelOffset); }

/**
Return the requested size of this component.
(Internal Swing method). 
@return Dimension
**/
public Dimension getPreferredSize() 
	{
	return label.getPreferredSize();
	}

public Dimension getMinimumSize() 
	{
	return label.getMinimumSize();
	}

public Dimension getMaximumSize() 
	{
	return label.getMaximumSize();

	}

/** setOpaque.
**/
public void setOpaque(boolean state)
	{
	label.setOpaque(state);
	super.setOpaque(state);
	}


public void setDisplayedMnemonic(int c)
	{
	label.setDisplayedMnemonic(c);
	revalidateAndDisplay();
	}

public void setHorizontalAlignment(int v)
	{
	label.setHorizontalAlignment(v);
	revalidateAndDisplay();
	}

public void setVerticalAlignment(int v)
	{
	label.setVerticalAlignment(v);
	revalidateAndDisplay();
	}


public void setFont(Font f)
	{
	super.setFont(f);
	label.setFont(f);
	}
public void setEnabled(boolean state)
	{
	label.setEnabled(state);
	super.setEnabled(state);
	}
}
