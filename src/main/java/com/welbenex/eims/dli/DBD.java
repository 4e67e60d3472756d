package com.welbenex.eims.dli;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data structure for the Database description (the 1st instruction translate())
 *
 */
public class DBD implements Serializable
{
	/**
	 * Fixed serial form identifier; changing it breaks reading instances serialized before the
	 * change.
	 */
	private static final long serialVersionUID = 7159428137239542112L;
	private String Name;
	private String Access;
	private String DD;
	private String Device;
	private SEGM RootSegment;
	/**
	 * Tri-state: null means the DBD-wide uniqueness is not known and each segment must be checked
	 * instead.
	 */
	private Boolean AllKeysUnique;
	/**
	 * Holds every non-root segment of the database in the order they were added.
	 */
	private ArrayList<SEGM> ChildSegments;
	private int MinRecSize;
	private int MaxRecSize;
	private int SSAKeySize;

	/**
	 * Initialize the class
	 * 
	 * @param name
	 * @param access
	 * @param dd
	 * @param device
	 */
	public DBD(String name, String access, String dd, String device)
	{
		Name = name;
		Access = access;
		DD = dd;
		Device = device;
		RootSegment = null;
		AllKeysUnique = null;
		// The root segment and the uniqueness flag stay null until set explicitly.
		ChildSegments = new ArrayList<SEGM>();
	}

	/**
	 * Make a copy of the DBD (child segments are copied, the root segment is shared)
	 * 
	 * @param dbd
	 */
	public DBD(DBD dbd)
	{
		Name = dbd.Name;
		Access = dbd.Access;
		DD = dbd.DD;
		Device = dbd.Device;
		AllKeysUnique = dbd.AllKeysUnique;
		// The root segment is shared with the source, so changes to it show through both copies.
		RootSegment = dbd.RootSegment;
		MinRecSize = dbd.MinRecSize;
		MaxRecSize = dbd.MaxRecSize;
		SSAKeySize = dbd.SSAKeySize;

		// Child segments are copied one by one, so edits to this copy's children leave the source
		// untouched.
		ChildSegments = new ArrayList<SEGM>();
		for (SEGM aSeg : dbd.ChildSegments)
		{
			ChildSegments.add(new SEGM(aSeg));
		}
	}

	/**
	 * Return the name of the Database
	 * 
	 * @return
	 */
	public String getName()
	{
		return Name;
	}

	/**
	 * Get the access used
	 * 
	 * @return
	 */
	public String getAccess()
	{
		return Access;
	}

	/**
	 * Set the name of the data descriptor member
	 * 
	 * @param dd name (optional)
	 */
	public void setDD(String dd)
	{
		DD = dd;
	}

	/**
	 * Set the device of the data descriptor member
	 * 
	 * @param device (optional)
	 */
	public void setDevice(String device)
	{
		Device = device;
	}

	/**
	 * @return Returns the data descriptor member
	 */
	public String getDD()
	{
		return DD;
	}

	/**
	 * @return Returns the data device
	 */
	public String getDevice()
	{
		return Device;
	}

	/**
	 * Get a reference to the top level segment (Root Segment)
	 * 
	 * @return
	 */
	public SEGM getRootSeg()
	{
		return RootSegment;
	}

	/**
	 * Get a reference to the list of child segments in this Database
	 * 
	 * @return
	 */
	public ArrayList<SEGM> getChildSegs()
	{
		// The live list is returned, so callers that modify it change this DBD.
		return ChildSegments;
	}

	public void setMinRecSize(int smallestRec)
	{
		MinRecSize = smallestRec;
	}

	public int getMinRecSize()
	{
		return MinRecSize;
	}

	public void setMaxRecSize(int largestRec)
	{
		MaxRecSize = largestRec;
	}

	public int getMaxRecSize()
	{
		return MaxRecSize;
	}

	public void setSSAKeySize(int largestKey)
	{
		SSAKeySize = largestKey;
	}

	public int getSSAKeySize()
	{
		return SSAKeySize;
	}

	public String toString()
	{
		return "DBD: " + Name + "," + Device + "," + DD + ",(" + RootSegment + ")," + ChildSegments;
	}

	/**
	 * Set the Root Segment
	 * 
	 * @param rootSegment
	 */
	public void setRootSegment(SEGM rootSegment)
	{
		RootSegment = rootSegment;
	}

	/**
	 * Set unique segment sequence field indicator
	 * 
	 * @param allUnique
	 */
	public void setUniqueSSA(boolean allUnique)
	{
		// true if all segments have unique indicator
		AllKeysUnique = allUnique;
	}

	/**
	 * Get the indicator if all segments have key - note this can be null. If so then look at each segment.
	 * 
	 * @return
	 */
	public Boolean getUniqueSSA()
	{
		return AllKeysUnique;
	}

	/**
	 * Add a child segment
	 * 
	 * @param currentSegment
	 */
	public void add(SEGM currentSegment)
	{
		ChildSegments.add(currentSegment);
	}

	/**
	 * Looks up a segment by name: null gives the root, then the root name is tried, then the
	 * children in insertion order. The first match wins and null means no match.
	 */
	public SEGM find(String segName)
	{
		// Null segment means the root
		if (segName == null)
		{
			return RootSegment;
		}
		// Find a segment
		if (RootSegment.getName().equals(segName))
		{
			return RootSegment;
		}

		for (SEGM aChild : getChildSegs())
		{
			if (aChild.getName().equals(segName))
			{
				return aChild;
			}
		}
		return null;
	}
}
