package com.welbenex.term;

import java.awt.Point;

/**
 * Fixed status-line text. Every attribute and color query answers false, so it is drawn with plain
 * default attributes.
 */
public class FormStatus implements Text {
	private String displayValue;
	private Point location;
	
	public FormStatus(String message, Point location) {
		this.displayValue = message;
		this.location = location;
	}
	
	/**
	* @return the length of the text for display
	*/
	public int getDisplayLength() {
		// A null message counts as length 0.
		if(displayValue == null) {
			return(0);
		}
		return(displayValue.length());
	}

	/**
	* @return the value of the field for display
	*/
	public String getDisplayValue() {
		return(displayValue);
	}

	/**
	* @return the location of the field text
	*/
	public Point getLocation() {
		return(location);
	}

	/**
	* @return true if the field text is non-display
	*/
	public boolean isNonDisplay() {
		return(false);
	}

	/**
	* @return true if the field text is reverse image
	*/
	public boolean isReversedImage() {
		return(false);
	}

	/**
	* @return true if the field text is high intensity
	*/
	public boolean isHighIntensity() {
		return(false);
	}

	/**
	* @return true if the field text is low intensity (normal is low)
	*/
	public boolean isLowIntensity() {
		return(false);
	}

	/**
	* @return true if the field text is underlined
	*/
	public boolean isUnderlined() {
		return(false);
	}

	/**
	* @return true if the field text is blinking
	*/
	public boolean isBlink() {
		return(false);
	}

	/**
	* @return true if the field text is blue color
	*/
	public boolean isBlueColor() {
		return(false);
	}

	/**
	* @return true if the field text is pink color
	*/
	public boolean isPinkColor() {
		return(false);
	}

	/**
	* @return true if the field text is yellow color
	*/
	public boolean isYellowColor() {
		return(false);
	}

	/**
	* @return true if the field text is turquoise color
	*/
	public boolean isTurquoiseColor() {
		return(false);
	}

	/**
	* @return true if the field text is red color
	*/
	public boolean isRedColor() {
		return(false);
	}

	/**
	* @return true if the field text is white color
	*/
	public boolean isWhiteColor() {
		return(false);
	}

	/**
	* @return true if the field text is green color
	*/
	public boolean isGreenColor() {
		return(false);
	}

	/**
	* @return true if the field text is a column separator
	*/
	public boolean isColumnSeparator() {
		return(false);
	}
}
