/*
 * Holds the layout and display attributes of one screen field as plain mutable values, together
 * with the int codes those attributes use. Each getter and setter stores or returns its value
 * unchanged, with no range check, so the constants below are conventions for callers rather than
 * enforced limits. toString renders the buffer positions and display attributes as labelled lines.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class FieldDescription {

	/**
	 * Field type codes, 0 to 3, for fieldType; the data type and bracket groups below reuse the
	 * same small integers, so a code only has meaning together with the field it is stored in.
	 */
	public final static int OPTIONAL = 0;
	public final static int DISPLAY_ONLY = 1;
	public final static int REQUIRED = 2;
	public final static int PROCESS = 3;

	/**
	 * Data type codes, 0 to 7, for dataType; CHAR shares the value 0 with OPTIONAL and
	 * VISIBLE_BRACKETS.
	 */
	public final static int CHAR = 0;
	public final static int DMY = 1;
	public final static int MDY = 2;
	public final static int YMD = 3;
	public final static int DIG = 4;
	public final static int NUM = 5;
	public final static int NUMn = 6;
	public final static int IMPn = 7;

	public final static int VISIBLE_BRACKETS = 0;
	public final static int INVISIBLE_BRACKETS = 1;

	String name = "";
	String initialValue = "";
	int screenOrder = 0;
	/**
	 * Sizes and buffer positions start at -1 until a setter replaces them, so a caller can compare
	 * against -1 to tell whether one was ever assigned, as long as no setter was given -1 itself.
	 */
	int length = -1;
	int dataBufferPos = -1;
	int inputBufferPos = -1;
	int initBufferPos = -1;
	int initBufferLength = -1;

	String enhancement = "";
	int rowOffset = -1;
	int columnOffset = -1;
	int fieldNumber = -1;
	/**
	 * Starts at -1, which matches none of the code constants above.
	 */
	int bracketCode = -1;
	int fieldType = -1;
	int dataType = -1;
	int numDecimalPlaces = -1;
	/**
	 * These two start at 0 rather than -1, so an unassigned value here cannot be told apart from
	 * an explicit 0.
	 */
	int securityEnhancement = 0;
	int color = 0;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getInitialValue() { return initialValue; }
	public void setInitialValue(String val) { this.initialValue = val; }
	public int getScreenOrder() { return screenOrder; }
	public void setScreenOrder(int screenOrder) { this.screenOrder = screenOrder; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getDataBufferPos() { return dataBufferPos; }
	public void setDataBufferPos(int pos) { this.dataBufferPos = pos; }
	public int getInputBufferPos() { return inputBufferPos; }
	public void setInputBufferPos(int pos) { this.inputBufferPos = pos; }
	public int getInitBufferPos() { return initBufferPos; }
	public void setInitBufferPos(int pos) { this.initBufferPos = pos; }
	public int getInitBufferLength() { return initBufferLength; }
	public void setInitBufferLength(int val) { this.initBufferLength = val; }

	public String getEnhancement() { return enhancement; }
	public void setEnhancement(String val) { this.enhancement = val; }
	public int getRowOffset() { return rowOffset; }
	public void setRowOffset(int val) { this.rowOffset = val; }
	public int getColumnOffset() { return columnOffset; }
	public void setColumnOffset(int val) { this.columnOffset = val; }
	public int getFieldNumber() { return fieldNumber; }
	public void setFieldNumber(int val) { this.fieldNumber = val; }
	public int getBracketCode() { return bracketCode; }
	public void setBracketCode(int val) { this.bracketCode = val; }
	public int getFieldType() { return fieldType; }
	public void setFieldType(int val) { this.fieldType = val; }
	public int getDataType() { return dataType; }
	public void setDataType(int val) { this.dataType = val; }
	public int getNumberOfDecimalPlaces() { return numDecimalPlaces; }
	public void setNumberOfDecimalPlaces(int val) { this.numDecimalPlaces = val; }
	public int getSecurityEnhancement() { return securityEnhancement; }
	public void setSecurityEnhancement(int val) { this.securityEnhancement = val; }
	public int getColor() { return color; }
	public void setColor(int val) { this.color = val; }

	/**
		Returns a string that represents the value
		of this <code>FieldDescription</code>.
	 */
	public String toString() {
		String text = "";
		// Looked up on every call, so output uses the platform's line ending; every line, the last
		// one included, ends with it.
		String lineSep = System.getProperty("line.separator");

		// Only the values from length onward are printed; name, initial value and screen order do
		// not appear in the text.
		text += "Field length: " + length + lineSep;
		text += "Data buffer position: " + dataBufferPos + lineSep;
		text += "Input buffer position: " + inputBufferPos + lineSep;
		text += "Initial values buffer position: " + initBufferPos + lineSep;
		text += "Length of initial value string: " + initBufferLength + lineSep;

		// Enhancement is a String, so an empty value prints as nothing after the label.
		text += "Field enhancement char: " + enhancement + lineSep;
		text += "Field row offset: " + rowOffset + lineSep;
		text += "Field column offset: " + columnOffset + lineSep;
		text += "Field number: " + fieldNumber + lineSep;
		text += "Bracket code: " + bracketCode + lineSep;
		text += "Field type: " + fieldType + lineSep;
		text += "Data type: " + dataType + lineSep;
		text += "Number of decimal places: " + numDecimalPlaces + lineSep;
		text += "Security enhancement: " + securityEnhancement + lineSep;
		text += "Color: " + color + lineSep;

		return text;
	}

}
