package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Segment definition used in the DBD for IMS processing
 * 
 */
public class SEGM implements Serializable
{
	private static final long serialVersionUID = 5660871550513752833L;

	/**
	 * The insert rule defaults to HERE when none is given or the text is not recognized.
	 */
	public enum InsertRule {FIRST, LAST, HERE};
	/**
	 * 62 symbols, digits then upper case then lower case, that segment numbers 0 to 61 map onto;
	 * for example 10 gives 'A'.
	 */
	public static byte[] Printable = new byte[] 
	{
		'0','1','2','3','4','5','6','7','8','9',
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'
	};

	private byte SegmentNumber;
	private String Name = null;
	private String Parent = null;
	private Integer Bytes = null;
	private Integer KeyBytes = null;
	private Integer KeyOffset = null;
	private Integer SegLevel = null;
	/**
	 * Tri-state: null means the uniqueness of this segment has not been determined yet.
	 */
	private Boolean HasUniquenessIndicator = null;
	private InsertRule Rules = InsertRule.HERE;
	private ArrayList<FIELD> Fields = new ArrayList<FIELD>();

	/**
	 * Open the class for a segment
	 * 
	 * @param name
	 * @param parent
	 */
	public SEGM(byte segmentNumber, String name, String parent, Integer bytes, String rules)
	{
		SegmentNumber = segmentNumber;
		Name = name;
		Parent = parent;
		Bytes = bytes;

		// Set the rule
		if (rules != null)
		{
			// The match is case-sensitive, and any other text keeps the previous rule.
			if (rules.equals("HERE"))
				Rules = InsertRule.HERE;
			else if (rules.equals("FIRST"))
				Rules = InsertRule.FIRST;
			else if (rules.equals("LAST"))
				Rules = InsertRule.LAST;
		}
	}

	/**
	 * Make a deep copy of the provided segment
	 * 
	 * @param aSeg
	 */
	public SEGM( SEGM aSeg )
	{
		// Fields are deep copied below, so the copy can change its fields without affecting the
		// source.
		SegmentNumber = aSeg.SegmentNumber;
		Name = aSeg.Name;
		Parent = aSeg.Parent;
		Bytes = aSeg.Bytes;
		KeyBytes = aSeg.KeyBytes;
		KeyOffset = aSeg.KeyOffset;
		SegLevel = aSeg.SegLevel;
		HasUniquenessIndicator = aSeg.HasUniquenessIndicator;
		Rules = aSeg.Rules;
		Fields = new ArrayList<FIELD>();
		for( FIELD aField : aSeg.Fields )
		{
			Fields.add( new FIELD(aField) );
		}
	}
	
	/**
	 * Set the segment number
	 * @param segmentNumber
	 */
	public void setSegmentNumber( byte segmentNumber )
	{
		SegmentNumber = segmentNumber;
	}

	// Get the segment number, optionally mapped to a printable character
	public byte getSegmentNumber( boolean printable )
	{
		// Numbers at or beyond the table size are returned unmapped; for example 70 stays 70.
		if( printable && SegmentNumber< Printable.length )
		{
			return Printable[ (int) SegmentNumber ];
		}
		return SegmentNumber;
	}

	/**
	 * Initialize the name
	 * 
	 * @param name
	 */
	public void setName( String name )
	{
		Name = name;
	}

	/**
	 * Return the name of the segment
	 * 
	 * @return
	 */
	public String getName()
	{
		return Name;
	}

	/**
	 * Set the name of the parent segment
	 * 
	 * @param parent
	 */
	public void setParent( String parent )
	{
		Parent = parent;
	}

	/**
	 * Return the name of the parent segment
	 * 
	 * @return
	 */
	public String getParent()
	{
		return Parent;
	}

	/**
	 * Set the byte count
	 * 
	 * @param bytes
	 */
	public void setBytes( Integer bytes )
	{
		Bytes = bytes;
	}

	/**
	 * Return the byte count
	 * 
	 * @return
	 */
	public Integer getBytes()
	{
		return Bytes;
	}

	/**
	 * Initialize the Key Bytes
	 * @param totKeySize
	 */
	public void setKeyBytes( int totKeySize )
	{
		KeyBytes = totKeySize;
	}
	
	/**
	 * Return total size of all keys for this segment
	 * @return
	 */
	public Integer getKeyBytes()
	{
		return KeyBytes;
	}

	/**
	 * Set the segment level
	 * @param seglvl
	 */
	public void setSegLvl( int seglvl )
	{
		SegLevel = seglvl;
	}
	
	public Integer getKeyOffset()
	{
		return KeyOffset;
	}
	
	public void setKeyOffset( Integer keyOffset )
	{
		KeyOffset = keyOffset;
	}

	/**
	 * Return the segment level
	 * @return
	 */
	public Integer getSegLvl()
	{
		return SegLevel;
	}
	/**
	 * Initialize the insert rule for segment processing usually HERE
	 * 
	 * @param insertRule
	 */
	public void setRules( InsertRule insertRule )
	{
		Rules = insertRule;
	}

	/**
	 * Get the current rule for segment processing usually HERE
	 * 
	 * @return
	 */
	public InsertRule getRules()
	{
		return Rules;
	}

	/**
	 * Add fields from declaration
	 * 
	 * @param fields
	 */
	public void addAll( FIELD[] fields )
	{
		// The fields are appended in array order after any existing ones.
		Fields.addAll( Arrays.asList( fields ) );
	}

	/**
	 * Get the array
	 * 
	 * @return
	 */
	public ArrayList<FIELD> getFields()
	{
		// The live list is returned, so changes made by callers affect this segment.
		return Fields;
	}

	/**
	 * Describe the segment
	 */
	public String toString()
	{
		return "SEGM: " + getSegmentNumber( true ) + "," + Name + "," + Bytes + "," + (Parent == null ? "0" : Parent) + "," + Fields;
	}

	/**
	 * Find and return the corresponding FIELD structure
	 * 
	 * @param fieldName
	 * @return
	 */
	public FIELD find( String fieldName )
	{
		// The name must not be null. The first field with an equal name wins, and null is returned
		// when none matches.
		for( FIELD f : Fields )
		{
			if( fieldName.equals( f.getName() ) )
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Add a field structure to the array
	 * 
	 * @param field
	 */
	public void add( FIELD field )
	{
		Fields.add( field );
	}

	/**
	 * Decide if the segment has a field which is "Unique" in the DBD. Note: the following code will:
	 * <ul>
	 * <li>Return true if it contains a unique field
	 * <li>Return false if there is no unique field
	 * <li>Return null if its not known yet.
	 * </ul>
	 * 
	 * @return
	 */
	public Boolean hasUniquenessIndicator()
	{
		return HasUniquenessIndicator;
	}
	
	public void hasUniquenessIndicator( Boolean hasUniquenessIndicator )
	{
		HasUniquenessIndicator = hasUniquenessIndicator;
	}
}
