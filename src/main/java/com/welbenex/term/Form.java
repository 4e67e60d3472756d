/*
 * Holds a screen form's text and fields and finds them by index or by screen position, leaving
 * display and key reading to subclasses. Each array gets a lazily built copy sorted top-down then
 * left-right, and its setter discards that copy. A positive index counts in declaration order from
 * 1, while zero or a negative index counts in screen order, with -1 being first. readFields then
 * drives readField field by field until a terminator is pressed.
 */
package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Point;

public abstract class Form
{
	private Text[] text;
	private Text[] textInScreenOrder; // sorted to correct screen order (top-down, left-right)
	private Field[] fields;
	private Field[] fieldsInScreenOrder; // sorted to correct screen order (top-down, left-right)
	private Point cursorLocation = new Point(0, 0);
	private Dimension displaySize = new Dimension(80, 24);
	private Text status;
	
	public Field[] getFields()
	{
		return fields;
	}
	
	public void setFields(Field[] fields)
	{
		this.fields = fields;
		// Drops the cached screen order so the next zero or negative lookup re-sorts the new
		// array.
		fieldsInScreenOrder = null;
	}
	
	public int getNumberOfFields()
	{
		Field[] fields = getFields();
		if (fields == null) {
			return 0;
		}
		return fields.length;
	}
	
	/**
	 * Insertion sort by adjacent swaps, done in place, returning the same array; items at equal
	 * locations keep their order. Example: locations (x=5,y=0), (1,2), (3,0) become (3,0), (5,0),
	 * (1,2), with the last item swapping twice on its way up.
	 */
	private Text[] sortByScreenOrder(Text[] fieldElements) {
		if(fieldElements == null) {
			return(null);
		}
		int len = fieldElements.length;
		for(int i=0; i<len-1; i++) {
			for(int j=i; j>=0; j--) {
				Text curField = fieldElements[j+1];
				Point curLoc = curField.getLocation();
				Text f = fieldElements[j];
				Point p = f.getLocation();
				if(curLoc.y < p.y ||
					(curLoc.y == p.y && curLoc.x < p.x)) {
					fieldElements[j+1] = f;
					fieldElements[j] = curField;
				}
			}
		}
		return(fieldElements);
	}

	public Field getField(int n)
	{
		if(n > 0) { // field n in declaration order; zero or negative n selects screen order
			if (fields == null) {
				return null;
			}
			try {
				return fields[n-1];
			} catch (Exception e) {
				return null;
			}
		}
		else {
			if(n == 0) {
				n = 1;
			}
			else {
				n = -n;
			}
		}
		
		if(fieldsInScreenOrder == null) {
			if (fields == null) {
				return null;
			}
			int len = fields.length;
			if(len == 0) {
				return(null);
			}
			fieldsInScreenOrder = new Field[len];
			// Sorts a copy, because the sort works in place and fields must keep declaration
			// order.
			System.arraycopy(fields, 0, fieldsInScreenOrder, 0, len);
			// The cast holds since the sort returns the very Field[] it was passed.
			fieldsInScreenOrder = (Field[]) sortByScreenOrder(fieldsInScreenOrder);
		}
		try {
			return fieldsInScreenOrder[n-1];
		} catch (Exception e) {
			return null;
		}
	}
	
	public Field getField(Point p)
	{
		int n = getFieldIndex(p);
		// Zero means no field is here; getField(0) would instead return the first field.
		if(n == 0) {
			return(null);
		}
		return(getField(n));
	}

	/**
	 * Returns the screen-order (negative) index of the field on row p.y whose span from x to
	 * x+length-1 holds p.x, else 0. Example: a field at (5,3) of length 4 matches p=(7,3) but not
	 * (9,3). The scan stops at the first field lying past p, since every later field is further
	 * down or to the right.
	 */
	public int getFieldIndex(Point p)
	{
		int n = -getNumberOfFields();
		for(int i=-1; i>=n; i--) {
			Field curField = getField(i);
			Point curLoc = curField.getLocation();
			if(curLoc.y < p.y) {
				continue;
			}
			if(curLoc.y > p.y) {
				return(0);
			}
			if(curLoc.x > p.x) {
				return(0);
			}
			int curLen = curField.getDisplayLength();
			if(curLoc.x+curLen > p.x) {
				return(i);
			}
		}
		return(0);
	}	
	
	public void clearFieldErrors() {
		int n = getNumberOfFields();
		for(int i=1; i<=n; i++) {
			Field curField = getField(i);
			curField.setError(false);
		}
	}
	
	public int getFirstFieldWithError() {
		int n = -getNumberOfFields();
		for(int i=-1; i>=n; i--) {
			Field curField = getField(i);
			if(curField.isError()) {
				return(i);
			}
		}
		return(0);
	}
	
	public Text[] getText()
	{
		return text;
	}
	
	public void setText(Text[] text)
	{
		this.text = text;
		textInScreenOrder = null;
	}

	public int getNumberOfTextElements()
	{
		Text[] text = getText();
		if (text == null) {
			return 0;
		}
		return text.length;
	}

	public Text getText(int n)
	{
		if(n > 0) {
			if (text == null) {
				return null;
			}
			try {
				return text[n-1];
			} catch (Exception e) {
				return null;
			}
		}
		else {
			if(n == 0) {
				n = 1;
			}
			else {
				n = -n;
			}
		}
		
		if(textInScreenOrder == null) {
			if (text == null) {
				return null;
			}
			int len = text.length;
			if(len == 0) {
				return(null);
			}
			textInScreenOrder = new Text[len];
			System.arraycopy(text, 0, textInScreenOrder, 0, len);
			textInScreenOrder = sortByScreenOrder(textInScreenOrder);
		}
		try {
			return textInScreenOrder[n-1];
		} catch (Exception e) {
			return null;
		}
	}
	
	public Text getText(Point p)
	{
		int n = getNumberOfTextElements();
		for(int i=1; i<=n; i++) {
			Text curText = this.getText(-i);
			Point curLoc = curText.getLocation();
			if(curLoc.y < p.y) {
				continue;
			}
			if(curLoc.y > p.y) {
				return(null);
			}
			if(curLoc.x > p.x) {
				return(null);
			}
			int curLen = curText.getDisplayLength();
			if(curLoc.x+curLen > p.x) {
				return(curText);
			}
		}
		return(null);
	}

	public Point getCursorLocation() {
		return cursorLocation;
	}

	public void setCursorLocation(Point p) {
		this.cursorLocation = p;
	}

	public Dimension getDisplaySize() {
		return displaySize;
	}

	public void setDisplaySize(Dimension d) {
		this.displaySize = d;
	}

	public void setStatus(Text status)
	{
		this.status = status;
	}
	
	public Text getStatus() {
		return status;
	}

	public abstract void showForm(boolean clearScreen, boolean eraseFields, Text[] text, Text[] fieldTexts, Text status);
	
	protected abstract int readField(int fieldIndex, Object[] terminators) throws FieldException;
	
	protected abstract Object waitForTerminator(Object[] terminators);

	/**
	 * Starts at the first field in error, else at the field under the cursor, else at -1, the
	 * first field on screen; all of these are screen-order indices.
	 */
	protected int getStartingFieldForRead() {
		int fieldIndex = getFirstFieldWithError();
		if(fieldIndex < 0) {
			return(fieldIndex);
		}
		Field f = getField(getCursorLocation());
		if(f != null) {
			int len = -getNumberOfFields();
			for(int i=-1; i>=len; i--) {
				Field curField = getField(i);
				if(curField == f) {
					return(i);
				}
			}
		}
		return(-1);
	}
	
	public int getNumberOfEditableFields() {
		int numberOfEditableFields = 0;
		int numFields = getNumberOfFields();
		for(int i=1; i<=numFields; i++) {
			Field curField = getField(i);
			if(curField.isEditable() &&
			   (curField.getDisplayLength() > 0)) {
				numberOfEditableFields++;
			}
		}
		return numberOfEditableFields;
	}
	
	public Object readFields(Object[] terminators)
	{
		// With nothing editable and non-empty, only a terminator key can end the read.
		if(getNumberOfEditableFields() == 0) {
			return(waitForTerminator(terminators));
		}
		int fieldIndex = getStartingFieldForRead();
		Field curField = getField(fieldIndex);
		this.setCursorLocation(curField.getLocation());
		// Loops until readField throws with a terminator pressed; any other FieldException is
		// swallowed, and since fieldIndex is not reassigned, the same field is read again.
		for(;;) {
			try {
				fieldIndex = readField(fieldIndex, terminators);
			}
			catch(FieldException e) {
				if(e.getTerminatorPressed()) {
					return(e.getTerminator());
				}
			}
		}
	}
}
