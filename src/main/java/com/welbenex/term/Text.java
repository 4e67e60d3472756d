package com.welbenex.term;

import java.awt.Point;

/**
 * A piece of text on a form (a label, a status line or a field): its value, place and display
 * attributes, as the form renderers draw it.
 */
public interface Text {
	/** @return the length of the text for display */
	int getDisplayLength();

	/** @return the value of the text for display */
	String getDisplayValue();

	/** @return the location of the text */
	Point getLocation();

	boolean isNonDisplay();

	boolean isReversedImage();

	boolean isHighIntensity();

	boolean isLowIntensity();

	boolean isUnderlined();

	boolean isBlink();

	/**
	 * When several colors are true, TextForm uses the first in the order blue, pink, yellow,
	 * turquoise, red, white and green.
	 */
	boolean isBlueColor();

	boolean isPinkColor();

	boolean isYellowColor();

	boolean isTurquoiseColor();

	boolean isRedColor();

	boolean isWhiteColor();

	boolean isGreenColor();

	boolean isColumnSeparator();
}
