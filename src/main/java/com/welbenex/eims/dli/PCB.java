package com.welbenex.eims.dli;

import com.welbenex.ecs.exec.Variable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * PCB handling for IMS in order to support the PCB instruction
 * 
 */
public class PCB implements Serializable
{
	private static final long serialVersionUID = 7068688420195135481L;
	/**
	 * Static, so it is shared by all PCB instances: addSENFLD attaches to whichever SENSEG was
	 * added last on any PCB.
	 */
	private static SENSEG MostRecentSENSEG = null;
	private String Type = null;
	private String DbdName = null;
	private String ProcOpts = null;
	private Integer KeyLen = null;
	private Integer SegLevel = null;
	private String StatusCode = null;
	private Integer ReservedDLI = null;
	private String SegName = null;
	private Integer NumbSensSegs = null;
	/**
	 * Everything from offset 39 of the mask to its end.
	 */
	private String KeyFbArea = null;

	/** Array of Sensitive Segments */
	private ArrayList<SENSEG> SenSegs = null;

	/**
	 * Class for the Sensitive Field within a Sensitive Segment
	 * 
	 */
	public static class SENFLD implements Serializable
	{
		private static final long serialVersionUID = 2429519314566903259L;
		private String Name;
		private Integer Start;
		private String Repl;

		/**
		 * Initialize a Sensitive Field
		 * 
		 * @param name
		 * @param start
		 * @param repl
		 */
		public SENFLD(String name, Integer start, String repl)
		{
			Name = name;
			Start = start;
			Repl = repl;
		}
		
		public SENFLD( SENFLD aSenFld )
		{
			Name = aSenFld.Name;
			Start = aSenFld.Start;
			Repl = aSenFld.Repl;
		}

		/**
		 * @return the Name
		 */
		public String getName()
		{
			return Name;
		}

		/**
		 * @return the Start
		 */
		public Integer getStart()
		{
			return Start;
		}

		/**
		 * @return the Repl
		 */
		public String getRepl()
		{
			return Repl;
		}
	}

	/**
	 * Class for the Sensitive Segment
	 * 
	 */
	public static class SENSEG implements Serializable
	{
		private static final long serialVersionUID = 1830611533422073739L;
		private String Name;
		private SENSEG Parent;
		private String ProcOpt;
		private ArrayList<SENFLD> SenFlds = null;

		/**
		 * Class to describe a Sensitive Segment
		 * 
		 * @param name
		 */
		public SENSEG(String name, SENSEG parent, String procopt)
		{
			Name = name;
			Parent = parent;
			ProcOpt = procopt;
		}
		
		/**
		 * The parent link is not carried over (it is set to null), while sensitive fields are
		 * copied one by one.
		 */
		public SENSEG( SENSEG aSenseg )
		{
			Name = aSenseg.Name;
			Parent = null;
			ProcOpt = aSenseg.ProcOpt;
			SenFlds = null;
			if( aSenseg.getSenFlds() != null )
			{
				SenFlds = new ArrayList<PCB.SENFLD>();
				for( SENFLD aSenFld : aSenseg.getSenFlds() )
				{
					SenFlds.add( new SENFLD( aSenFld ) );
				}
			}
		}

		/**
		 * @return the Name
		 */
		public String getName()
		{
			return Name;
		}

		/**
		 * @return the Parent
		 */
		public SENSEG getParent()
		{
			return Parent;
		}

		/**
		 * @return the ProcOpt
		 */
		public String getProcOpt()
		{
			return ProcOpt;
		}

		/**
		 * @return the SenFlds
		 */
		public ArrayList<SENFLD> getSenFlds()
		{
			return SenFlds;
		}

		/**
		 * @param senfld
		 */
		public void addSENFLD( SENFLD senfld )
		{
			// The list is created lazily, so getSenFlds returns null until the first field is
			// added.
			if( SenFlds == null )
			{
				SenFlds = new ArrayList<PCB.SENFLD>();
			}
			SenFlds.add( senfld );
		}
	}

	/**
	 * Initialize a PCB structure
	 * 
	 * @param type
	 * @param dbdName
	 * @param procOpts
	 * @param keyLen
	 */
	public PCB(String type, String dbdName, String procOpts, Integer keyLen)
	{
		Type = type;
		DbdName = dbdName;
		ProcOpts = procOpts;
		KeyLen = keyLen;
	}

	/**
	 * Initialize a PCB by looking at the provided variable string
	 * 
	 * @param pcbMask
	 */
	public PCB(Variable pcbMask)
	{
		// Decodes a PCB mask by fixed offsets: DBD name 0-8, segment level 8-10, status 10-12,
		// processing options 12-16, segment name 21-29, key length from 29, sensitive segment
		// count from 34, key feedback from 39. The bytes are decoded with the platform default
		// charset.
		byte[] ba = pcbMask.toByteArray();
		String st = new String( ba );
		Type = "DB";
		// Each field is read only when the mask is long enough to reach it; otherwise it stays
		// null.
		if( ba.length >= 8 ) DbdName = st.substring(0, 8).trim();
		if( ba.length >= 10 )
		{
			String sl = st.substring( 8, 10 ).trim();
			try
			{
				// Standard number
				if( sl.length() == 0 )
					SegLevel = 0;
				else
					SegLevel = Integer.parseInt(sl.trim());
			}
			catch(NumberFormatException e)
			{
				// Non-printable single byte number ?
				SegLevel = (byte) sl.charAt(0) * 256 + (byte) sl.charAt(0);
			}
		}
		if( ba.length >= 12 )
		{
			try
			{
				StatusCode = st.substring( 10, 12 );
			}
			catch(NumberFormatException e)
			{
				StatusCode = "  ";
			}
		}
		if( ba.length >= 16 ) ProcOpts = st.substring(12, 16);
		if( ba.length >= 21 ) ReservedDLI = null; // Not used by program
		if( ba.length >= 29 ) SegName = st.substring(21, 29).trim();
		if( ba.length >= 33 )
		{
			try
			{
				KeyLen = Integer.parseInt(st.substring(29, 34));
			}
			catch(NumberFormatException e)
			{
				KeyLen = 0;
			}
		}
		// A count that does not parse as a number becomes zero.
		if( ba.length >= 38 )
		{
			try
			{
				NumbSensSegs = Integer.parseInt(st.substring(34, 39));
			}
			catch(NumberFormatException e)
			{
				NumbSensSegs = 0;
			}
		}
		if( ba.length >= 39 ) KeyFbArea = st.substring(39); // Get the rest
	}

	public PCB( PCB pcb )
	{
		Type = pcb.Type;
		DbdName = pcb.DbdName;
		ProcOpts = pcb.ProcOpts;
		KeyLen = pcb.KeyLen;
		SegLevel = pcb.SegLevel;
		StatusCode = pcb.StatusCode;
		ReservedDLI = pcb.ReservedDLI;
		SegName = pcb.SegName;
		NumbSensSegs = pcb.NumbSensSegs;
		KeyFbArea = pcb.KeyFbArea;
		// The sensitive segments are deep copied, but each copy loses its parent link (see the
		// SENSEG copy constructor).
		SenSegs = null;
		if( pcb.getSenSegs() != null )
		{
			SenSegs = new ArrayList<PCB.SENSEG>();
			for( SENSEG oldSenseg : pcb.getSenSegs() )
			{
				SenSegs.add( new SENSEG(oldSenseg) );
			}
		}
	}

	/**
	 * Get the PCB type
	 * 
	 * @return
	 */
	public String getType()
	{
		return Type;
	}

	/**
	 * Return the DBD Database ID
	 * 
	 * @return
	 */
	public String getDbdName()
	{
		return DbdName;
	}

	/**
	 * Get the Segment Level
	 * 
	 * @return
	 */
	public Integer getSegLevel()
	{
		return SegLevel;
	}

	/**
	 * Get the status code
	 * 
	 * @return
	 */
	public String getStatusCode()
	{
		return StatusCode;
	}

	/**
	 * Get the label for the processing options
	 * 
	 * @return
	 */
	public String getProcOpts()
	{
		return ProcOpts;
	}

	/**
	 * Get the reserved DLI area
	 * 
	 * @return
	 */
	public Integer getReservedDLI()
	{
		return ReservedDLI;
	}

	/**
	 * Get the segment name
	 * 
	 * @return
	 */
	public String getSegName()
	{
		return SegName;
	}

	/**
	 * Get the length of the feedback key
	 * 
	 * @return
	 */
	public Integer getLengthFbKey()
	{
		return KeyLen;
	}

	/**
	 * Get the number of sensitive segments
	 * 
	 * @return
	 */
	public Integer getNumbSensSegs()
	{
		return NumbSensSegs;
	}

	/**
	 * Get the key feedback area
	 * 
	 * @return
	 */
	public String getKeyFbArea()
	{
		return KeyFbArea;
	}

	/**
	 * @return the SenSegs
	 */
	public ArrayList<SENSEG> getSenSegs()
	{
		return SenSegs;
	}

	/**
	 * Print the contents
	 */
	public String toString()
	{
		return "PCB: " + Type + "," + DbdName + "," + SegLevel + "," + StatusCode + "," + ProcOpts + "," + ReservedDLI
				+ "," + SegName + "," + KeyLen + "," + NumbSensSegs + "," + KeyFbArea;
	}

	/**
	 * Add a sensitive segment to the PCB
	 * 
	 * @param name
	 * @param parent
	 * @param procopt
	 */
	public void addSENSEG( String name, String parent, String procopt )
	{
		// A parent name that is null or not yet added leaves the new segment without a parent, so
		// parents must be added before their children.
		SENSEG theParent = null;
		if( SenSegs == null )
		{
			SenSegs = new ArrayList<PCB.SENSEG>();
		}

		// Find the parent SENSEG by name
		for( SENSEG aSENSEG : SenSegs )
		{
			if( aSENSEG.getName().equals(parent) )
			{
				theParent = aSENSEG;
				break;
			}
		}

		MostRecentSENSEG = new SENSEG( name, theParent, procopt);
		SenSegs.add( MostRecentSENSEG );
		// The count is kept equal to the list size here; the other addSENSEG overload does not
		// change it.
		NumbSensSegs = SenSegs.size();
	}

	/**
	 * Add an existing sensitive segment to the PCB
	 * 
	 * @param recent
	 */
	public void addSENSEG( SENSEG recent )
	{
		if( SenSegs == null )
		{
			SenSegs = new ArrayList<PCB.SENSEG>();
		}
		MostRecentSENSEG = recent;
		SenSegs.add( recent );
	}

	/**
	 * Add a sensitive field within a segment
	 * 
	 * @param name
	 * @param start
	 * @param repl
	 */
	public void addSENFLD( String name, Integer start, String repl )
	{
		// A field added before any SENSEG exists is silently dropped.
		if( MostRecentSENSEG != null ) 
		{
			MostRecentSENSEG.addSENFLD( new SENFLD( name, start, repl ) );
		}
	}

	/**
	 * Set the Segment Level
	 * 
	 * @param lookAtSegNo
	 */
	public void setSegLevel(int lookAtSegNo)
	{
		SegLevel = lookAtSegNo;
	}

	/**
	 * Set the segment name
	 * 
	 * @param name
	 */
	public void setSegName( String name )
	{
		SegName = name;
	}

	/**
	 * Set the status code
	 * 
	 * @param code
	 */
	public void setStatusCode( String code )
	{
		StatusCode = code;
	}

	/**
	 * Copy the contents of the given PCB into this one
	 * 
	 * @param tmpPCB
	 */
	public void copy( PCB tmpPCB )
	{
		Type = tmpPCB.Type;
		DbdName = tmpPCB.DbdName;
		ProcOpts = tmpPCB.ProcOpts;
		KeyLen = tmpPCB.KeyLen;
		SegLevel = tmpPCB.SegLevel;
		StatusCode = tmpPCB.StatusCode;
		ReservedDLI = tmpPCB.ReservedDLI;
		SegName = tmpPCB.SegName;
		KeyFbArea = tmpPCB.KeyFbArea;
	}
}
