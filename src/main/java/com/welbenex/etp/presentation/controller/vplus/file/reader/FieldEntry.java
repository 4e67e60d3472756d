/*
 * Holds one field record as read-only values: every field is package-private with no setter, so
 * only code in this package can fill an instance in, and other callers see the defaults until it
 * does. toString lists all nineteen values in declaration order, one labelled line each.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class FieldEntry {

	/**
	 * Strings start empty and numbers at 0, so a fresh entry reads as blank and zero rather than
	 * null.
	 */
	String tag = "";
	String name = "";
	String enhancement = "";
	/**
	 * Kept apart from the enhancement string; the two are not linked here, so each must be
	 * assigned on its own.
	 */
	char enhancementChar = ' ';
	int status = 0;
	int number = 0;
	int screenOrder = 0;
	int type = 0;
	int dataType = 0;
	int decimalPlaces = 0;
	int length = 0;
	int row = 0;
	int column = 0;
	int bracketType = 0;
	int numLines = 0;
	int initialValuesLength = 0;
	int processingSpecsLength = 0;
	int color1 = 0;
	int color2 = 0;

	public String getTag() { return tag; }
	public String getName() { return name; }
	public String getEnhancement() { return enhancement; }
	public char getEnhancementChar() { return enhancementChar; }
	public int getStatus() { return status; }
	/**
	 * Some getter names differ from their fields: getFieldNumber reads number,
	 * getNumberOfDecimalPlaces reads decimalPlaces and getNumberOfLines reads numLines.
	 */
	public int getFieldNumber() { return number; }
	public int getScreenOrder() { return screenOrder; }
	public int getType() { return type; }
	public int getDataType() { return dataType; }
	public int getNumberOfDecimalPlaces() { return decimalPlaces; }
	public int getLength() { return length; }
	public int getRow() { return row; }
	public int getColumn() { return column; }
	public int getBracketType() { return bracketType; }
	public int getNumberOfLines() { return numLines; }
	public int getInitialValuesLength() { return initialValuesLength; }
	public int getProcessingSpecsLength() { return processingSpecsLength; }
	public int getColor1() { return color1; }
	public int getColor2() { return color2; }

	/**
		Returns a string that represents the value
		of this <code>FieldEntry</code>.
	 */
	public String toString() {
		String text = "";
		// Read on every call; the returned text ends with a separator after the Color 2 line.
		String lineSep = System.getProperty("line.separator");

		text += "Field tag: " + tag + lineSep;
		text += "Field name: " + name + lineSep;
		text += "Enhancement: " + enhancement + lineSep;
		text += "Enhancement char: " + enhancementChar + lineSep;
		text += "Status: " + status + lineSep;
		text += "Field number: " + number + lineSep;
		text += "Screen order: " + screenOrder + lineSep;
		text += "Type: " + type + lineSep;
		text += "Data type: " + dataType + lineSep;
		text += "Number of decimal places: " + decimalPlaces + lineSep;
		text += "Field length: " + length + lineSep;
		text += "Row: " + row + lineSep;
		text += "Column: " + column + lineSep;
		text += "Bracket type: " + bracketType + lineSep;
		text += "Number of lines: " + numLines + lineSep;
		text += "Length of initial values: " + initialValuesLength + lineSep;
		text += "Length of processing specs: " + processingSpecsLength + lineSep;
		text += "Color 1: " + color1 + lineSep;
		text += "Color 2: " + color2 + lineSep;

		return text;
	}

}
