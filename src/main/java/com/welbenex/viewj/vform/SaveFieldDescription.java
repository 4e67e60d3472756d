/*
 * Holds the attributes of one save field description: a name and seven integers, with getters for
 * all and setters for all but the two reserved values. Every field is package-private, so classes
 * in this package can also assign them directly.
 */
package com.welbenex.viewj.vform;

public class SaveFieldDescription
{
    /**
     * Starts as null, unlike the numeric attributes, which start at -1 until a setter or
     * same-package code assigns them.
     */
    String name = null;
    int dataType = -1;
    int numDecimalPlaces = -1;
    int editFlags = -1;
    int reserved1 = -1;
    int length = -1;
    int bufferPosition = -1;
    int reserved2 = -1;
    
    public String getName()
    {
        return name;
    }
    
    public void setName(
    	String name
    	)
    {
        this.name = name;
    }
    
    public int getDataType()
    {
        return dataType;
    }
    
    public void setDataType(
    	int dataType
    	)
    {
        this.dataType = dataType;
    }
    
    public int getNumberOfDecimalPlaces()
    {
        return numDecimalPlaces;
    }
    
    public void setNumberOfDecimalPlaces(
    	int numDecimalPlaces
    	)
    {
        this.numDecimalPlaces = numDecimalPlaces;
    }
    
    public int getEditFlags()
    {
        return editFlags;
    }
    
    public void setEditFlags(
    	int editFlags
    	)
    {
        this.editFlags = editFlags;
    }
    
    /**
     * The reserved values have no setter here, so they stay -1 unless code in this package writes
     * the field.
     */
    public int getReserved1()
    {
        return reserved1;
    }
    
    public int getLength()
    {
        return length;
    }
    
    public void setLength(
    	int length
    	)
    {
        this.length = length;
    }
    
    public int getBufferPosition()
    {
        return bufferPosition;
    }
    
    public void setBufferPosition(
    	int bufferPosition
    	)
    {
        this.bufferPosition = bufferPosition;
    }
    
    public int getReserved2()
    {
        return reserved2;
    }
    
    /**
     * Prints each of the seven integer attributes on its own line, ending every line with the
     * platform line separator; the name is not printed.
     */
    public String toString()
    {
        String nL = System.getProperty("line.separator");
        String stringRep = "";
        
        stringRep += "Data type: " + dataType + nL;
        stringRep += "Number of decimal places: " + numDecimalPlaces + nL;
        stringRep += "Edit flags: " + editFlags + nL;
        stringRep += "Reserved 1: " + reserved1 + nL;
        stringRep += "Length: " + length + nL;
        stringRep += "Buffer position: " + bufferPosition + nL;
        stringRep += "Reserved 2: " + reserved2 + nL;
        
        return stringRep;
    }
}
