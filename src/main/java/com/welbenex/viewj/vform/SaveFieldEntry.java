/*
 * Holds one 26-byte slot of the save field table; RVFormRecord.init fills its package-private
 * fields directly, since the class offers only getters.
 */
package com.welbenex.viewj.vform;

public class SaveFieldEntry
{
	/**
	 * The empty-string and -1 defaults remain when an entry is created but never filled.
	 */
	String name = "";
	int length = -1;
	int dataType = -1;
	int lengthOfInitialValueString = -1;
	int reserved1 = -1;
	int reserved2 = -1;
	
	public String getName()
	{
		return name;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int getDataType()
	{
		return dataType;
	}
	
	public int getLengthOfInitialValueString()
	{
		return lengthOfInitialValueString;
	}
	
	public int getReserved1()
	{
		return reserved1;
	}
	
	public int getReserved2()
	{
		return reserved2;
	}
	
	/**
	 * Prints every attribute, the name included, one per line.
	 */
	public String toString()
	{
		String nL = System.getProperty("line.separator");
		
		String str = "";
		str += "Name: " + name + nL;
		str += "Length: " + length + nL;
		str += "Data type: " + dataType + nL;
		str += "Length of initial value string: " + lengthOfInitialValueString + nL;
		str += "Reserved 1: " + reserved1 + nL;
		str += "Reserved 2: " + reserved2 + nL;
		
		return str;
	}
}
