/*
 * Holds one form record read-only: fields are package-private with no setters, so only
 * same-package code assigns them, and toString prints all four as labelled lines.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class FormEntry {

	String name = "";
	int formTableStatus = 0;
	/**
	 * These two start at -1, while the status starts at 0.
	 */
	int mainParentFormNumber = -1;
	int reserved = -1;

	public String getName() { return name; }
	public int getFormTableStatus() { return formTableStatus; }
	public int getMainParentFormNumber() { return mainParentFormNumber; }
	public int getReserved() { return reserved; }

	/**
		Returns a string that represents the value
		of this <code>FormEntry</code>.
	 */
	public String toString() {
		String text = "";
		String lineSep = System.getProperty("line.separator");

		text += "Name: " + name + lineSep;
		text += "FormInfo table status: " + formTableStatus + lineSep;
		text += "Main parent form number: " + mainParentFormNumber + lineSep;
		text += "Reserved: " + reserved + lineSep;

		return text;
	}

}
