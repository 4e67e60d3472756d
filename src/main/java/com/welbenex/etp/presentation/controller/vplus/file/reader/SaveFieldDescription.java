package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * This class represents a save field description entry from a save field
 * description record for a V-PLUS form.
 */
public class SaveFieldDescription
{
   String name = null;
   int dataType = -1;
   int numDecimalPlaces = -1;
   int editFlags = -1;
   int reserved1 = -1;
   int length = -1;
   int bufferPosition = -1;
   int reserved2 = -1;

   /**
    * Get the name.
    */
   public String getName() {
	   return name;
   }   

   /**
    * Set the name
    *
    * @param name
    */
   public void setName(String name) {
	   this.name = name;
   }
   
   /**
    * Get the data type.
    */
   public int getDataType()
   {
      return dataType;
   }

   /**
    * Set the data type. 
    * 
    */
   public void setDataType(int type)
   {
      this.dataType = type;
   }

   /**
    * Returns -1 until a value is set.
    */
   public int getNumberOfDecimalPlaces()
   {
      return numDecimalPlaces;
   }

   /**
    * Set the number of decimal places
    */
   public void setNumberOfDecimalPlaces(int num)
   {
      this.numDecimalPlaces = num;
   }

   /**
    * Get the edit flags.
    */
   public int getEditFlags()
   {
      return editFlags;
   }

   /**
    * Set the edit flags.
    * 
    */
   
	public void setEditFlags(int flags)
	{
		this.editFlags = flags;
	}

	/**
	 * Get the reserved 1 value
	 * 
	 */
	public int getReserved1()
	{
		return reserved1;
	}

	/**
	 * Get the length.
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * Set the length.
	 */
	public void setLength(int len)
	{
		this.length = len;
	}

	/**
	 * Get the buffer position.
	 */
	public int getBufferPosition()
	{
		return bufferPosition;
	}

	/**
	 * Set the buffer position. 
	 */
	public void setBufferPosition(int pos)
	{
		this.bufferPosition = pos;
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
	 * Return the values in this record.
	 */
	public String toString()
	{
		String text = "";
		String lineSep = System.getProperty("line.separator");
		text += "Data type: " + dataType + lineSep;
		text += "Number of decimal places: " + numDecimalPlaces + lineSep;
		text += "Edit flags: " + editFlags + lineSep;
		text += "Reserved 1: " + reserved1 + lineSep;
		text += "Length: " + length + lineSep;
		text += "Buffer position: " + bufferPosition + lineSep;
		text += "Reserved 2: " + reserved2 + lineSep;
		return text;
	}
}
