package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * This class represents a save field entry from a V-PLUS form file.
 */
public class SaveFieldEntry
{
	/**
	 * Holds 15 bytes read from the record. The pad byte that follows it is not included.
	 */
	String name = "";
	int length = -1;
	int dataType = -1;
	int lengthOfInitialValueString = -1;
	int reserved1 = -1;
	int reserved2 = -1;

	/**
	 * Constructor.
	 */
	public SaveFieldEntry()
	{
	}

	/**
	 * Get the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the length.
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * Get the data type.
	 */
	public int getDataType()
	{
		return dataType;
	}

	/**
	 * Get the length of the initial value string.
	 */
	public int getLengthOfInitialValueString()
	{
		return lengthOfInitialValueString;
	}

	/**
	 * Get the reserved1 value
	 * 
	 */
	public int getReserved1()
	{
		return reserved1;
	}

	/**
	 * Get the reserved2 value
	 * 
	 */
	public int getReserved2()
	{
		return reserved2;
	}

	/**
	 * Return the values in this entry.
	 */
	public String toString()
	{
		String text = "";
		String lineSep = System.getProperty("line.separator");
		text += "Name: " + name + lineSep;
		text += "Length: " + length + lineSep;
		text += "Data type: " + dataType + lineSep;
		text += "Length of initial value string: "
				+ lengthOfInitialValueString + lineSep;
		text += "Reserved 1: " + reserved1 + lineSep;
		text += "Reserved 2: " + reserved2 + lineSep;
		return text;
	}
}
