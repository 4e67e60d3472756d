/*
 * Holds one piece of screen text: its text, its (x, y) position, a display length, and an
 * enhancement string whose letters drive the attribute queries. setValue turns null into empty
 * text and widens the display length so it is at least as long as the text. setEnhancementString
 * maps null or blank input to "NONE". Four queries test for a letter in the enhancement string,
 * and the rest always return false.
 */
package com.welbenex.etp.presentation.controller.vplus;

public class VPlusControllerFormText
{
	protected int locationX;
	protected int locationY;
	protected int displayLen;
	protected String displayText;
	protected String enhString = "NONE";


	VPlusControllerFormText()
	{
		// Null becomes empty text at position (0, 0).
		this( null, 0, 0 );
	}


	VPlusControllerFormText( String text )
	{
		this( text, 0, 0 );
	}


	VPlusControllerFormText( String text, int argX, int argY )
	{
		// Runs before displayLen is set anywhere, so displayLen starts at 0 and ends equal to the
		// text length.
		setValue( text );
		locationX = argX;
		locationY = argY;
	}


	public String toString()
	{
		String lineSep = System.getProperty( "line.separator" );
		// Falls back to a newline if the property is absent.
		if( lineSep == null ) lineSep = "\n";
		String text = lineSep;
		text += "Location = (" + getLocationX() + ", " + getLocationY() + ")" + lineSep;
		text += "Display Length = " + getDisplayLength() + lineSep;
		text += "Display Value = " + getDisplayValue() + lineSep;
		text += "Enhancement String = '" + getEnhancementString() + "'" + lineSep;
		return text;
	}


	public int getLocationX()
	{
		return locationX;
	}


	public int getLocationY()
	{
		return locationY;
	}


	public void setLocation( int x, int y )
	{
		locationX = x;
		locationY = y;
	}


	public int getDisplayLength()
	{
		return displayLen;
	}


	public void setDisplayLength( int val )
	{
		displayLen = val;
	}


	public String getDisplayValue()
	{
		return displayText;
	}


	public void setValue( String text )
	{
		if( text == null ) text = "";
		displayText = text;
		// displayLen only grows here: setting "ABC" after "HELLO" keeps it at 5. setDisplayLength
		// can still set it below the text length.
		if( displayLen < text.length() ) displayLen = text.length();
	}


	public boolean isNonDisplay()
	{
		return false;
	}


	public boolean isReversedImage()
	{
		// For the default "NONE", none of I, H, U or B is present, so all four letter queries
		// return false. "HI" makes both this query and isLowIntensity true.
		return enhString.indexOf( 'I' ) >= 0;
	}


	public boolean isHighIntensity()
	{
		return false;
	}


	public boolean isLowIntensity()
	{
		return enhString.indexOf( 'H' ) >= 0;
	}


	public boolean isUnderlined()
	{
		return enhString.indexOf( 'U' ) >= 0;
	}


	public boolean isBlink()
	{
		return enhString.indexOf( 'B' ) >= 0;
	}


	public boolean isBlueColor()
	{
		return false;
	}


	public boolean isPinkColor()
	{
		return false;
	}


	public boolean isYellowColor()
	{
		return false;
	}


	public boolean isTurquoiseColor()
	{
		return false;
	}


	public boolean isRedColor()
	{
		return false;
	}


	public boolean isWhiteColor()
	{
		return false;
	}


	public boolean isGreenColor()
	{
		return false;
	}


	public boolean isColumnSeparator()
	{
		return false;
	}


	public String getEnhancementString()
	{
		return enhString;
	}


	public void setEnhancementString( String enh )
	{
		// " " becomes "NONE". Other input is kept untrimmed, so " I " still counts as reversed
		// image.
		if( enh == null || enh.trim().length() == 0 ) enh = "NONE";
		enhString = enh;
	}

}
