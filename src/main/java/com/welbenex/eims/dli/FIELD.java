package com.welbenex.eims.dli;

import java.io.Serializable;

/**
 * Data structure for the FIELD instruction in translate() Holds details underneath the SEGM
 * 
 */
public class FIELD implements Serializable
{
	private static final long serialVersionUID = 2737605021207309738L;
	/**
	 * Name, length, offset and type stay null until given; a blank name becomes FILLER.
	 */
	private String Name = null;
	private Integer Bytes = null;
	private Integer Start = null;
	/**
	 * Field data types accepted from the declaration; str2type maps the single-letter codes onto
	 * these.
	 */
	public enum Types { C, P, Z, X, H, F };
	private boolean Sequence;
	private boolean Unique;
	private Types Type = null;

	/**
	 * Initialize members
	 * 
	 * @param name
	 * @param bytes
	 * @param start
	 * @param type
	 */
	public FIELD(String name, Integer bytes, Integer start, Types type)
	{
		setName(name);
		Bytes = bytes;
		Start = start;
		Type = type;
	}
	
	/**
	 * Copies every attribute, including the sequence and unique flags parsed from the original
	 * name.
	 */
	public FIELD(FIELD aField )
	{
		Name = aField.Name;
		Bytes = aField.Bytes;
		Start = aField.Start;
		Type = aField.Type;
		Sequence = aField.Sequence;
		Unique = aField.Unique;
	}

	/**
	 * Return the field's name
	 * 
	 * @return
	 */
	public String getName()
	{
		return Name;
	}

	public void setBytes(Integer bytes)
	{
		Bytes = bytes;
	}

	/**
	 * Return the field length
	 * 
	 * @return
	 */
	public Integer getBytes()
	{
		return Bytes;
	}

	public void setStart(Integer start)
	{
		Start = start;
	}

	/**
	 * Get the offset where the field's data lives
	 * 
	 * @return start
	 */
	public Integer getStart()
	{
		return Start;
	}

	public void setType(Types type)
	{
		Type = type;
	}

	/**
	 * Get the field type
	 * 
	 * @return type
	 */
	public Types getType()
	{
		return Type;
	}

	/**
	 * Return true if the field was declared as a sequence field (",SEQ")
	 * 
	 * @return
	 */
	public boolean isSequence()
	{
		return Sequence;
	}

	/**
	 * Return true if the field was declared unique (",U)")
	 * 
	 * @return
	 */
	public boolean isUnique()
	{
		return Unique;
	}

	/**
	 * Override the default toString()
	 * 
	 * @return
	 */
	public String toString()
	{
		return "FIELD: " + Name + "," + Bytes + "," + Start + "," + Type;
	}
	
	/**
	 * Convert a type from a string to the Enumerated type
	 * @param str
	 * @return
	 */
	static public Types str2type( String str )
	{
		if( "C".equals(str) ) return Types.C;
		if( "P".equals(str) ) return Types.P;
		if( "Z".equals(str) ) return Types.Z;
		if( "X".equals(str) ) return Types.X;
		if( "H".equals(str) ) return Types.H;
		if( "F".equals(str) ) return Types.F;
		return null;
	}
	
	/**
	 * Parses a declared name. For example "(KEYF,SEQ,U)" gives Name KEYF with Sequence and Unique
	 * both true, while "ABC" is stored as given.
	 */
	private void setName( String name )
	{
		if( name == null || name.isEmpty() )
		{
			Name = "FILLER";
			Sequence = false;
			Unique = false;
		}
		else if( name.charAt(0) != '(' )
		{
			Name = name;
		}
		else
		{
			int idxof = name.indexOf(',');
			// With no comma the name runs to the closing parenthesis, or to the end if that is
			// missing too.
			if( idxof < 0 ) idxof = name.indexOf(')');
			if( idxof < 0 ) idxof = name.length();
			Name = name.substring( 1, idxof );
		}
		if( name != null )
		{
			// A result above zero is required because position zero is the opening parenthesis, so
			// a match can only come after the name.
			Sequence = name.indexOf(",SEQ") > 0;
			Unique = name.indexOf(",U)") > 0;
		}
	}
}
