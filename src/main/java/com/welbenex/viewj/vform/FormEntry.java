package com.welbenex.viewj.vform;

/**
 * One form entry of the form table, filled by RVFormRecord.
 */
public class FormEntry {

	String name = "";
	int formTableStatus = 0;
	/**
	 * These two start at -1, not 0.
	 */
	int mainParentFormNumber = -1;
	int reserved = -1;

	public String toString() {
		// Every line, the last included, ends with this separator.
		String lineSep = System.getProperty("line.separator");
		return "Name: " + name + lineSep
			+ "FormInfo table status: " + formTableStatus + lineSep
			+ "Main parent form number: " + mainParentFormNumber + lineSep
			+ "Reserved: " + reserved + lineSep;
	}
}
