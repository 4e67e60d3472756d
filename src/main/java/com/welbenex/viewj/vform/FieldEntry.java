/*
 * Holder for one form field's decoded attributes. The fields are package-private, so only classes
 * in this package set or read them, and each starts at zero, blank or a space.
 */
package com.welbenex.viewj.vform;

/**
 * One field entry of a form, filled by TVFormRecord.
 */
public class FieldEntry {

	String tag = "";
	String name = "";
	String enhancement = "";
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
}
