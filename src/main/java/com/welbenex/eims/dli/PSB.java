package com.welbenex.eims.dli;

import java.io.Serializable;

/**
 * PSB declaration for the structure in the program
 * 
 */
public class PSB implements Serializable
{
	private static final long serialVersionUID = 3982845792627144312L;
	private PCB Pcb = null;
	private String PsbName = null;
	private String Lang = null;

	/**
	 * Initialise the class for the PCB
	 * @param pcb
	 * @param psbName
	 * @param lang
	 */
	public PSB(PCB pcb, String psbName, String lang)
	{
		Pcb = pcb;
		PsbName = psbName;
		Lang = lang;
	}
	
	/**
	 * Make a (almost) deep copy of the PSB
	 * @param psb
	 */
	public PSB( PSB psb )
	{
		// The PCB is duplicated through the PCB copy constructor, so the source PCB must not be
		// null.
		Pcb = new PCB( psb.Pcb );
		PsbName = psb.PsbName;
		Lang = psb.Lang;
	}

	/**
	 * @return the Pcb
	 */
	public PCB getPcb()
	{
		return Pcb;
	}

	/**
	 * @return the PsbName
	 */
	public String getPsbName()
	{
		return PsbName;
	}

	/**
	 * @return the Lang
	 */
	public String getLang()
	{
		return Lang;
	}

	/**
	 * Print the structure
	 */
	public String toString()
	{
		return "PSB: " + PsbName + "," + Lang + ",<" + Pcb + ">";
	}

	/**
	 * Replace the PCB
	 * @param pcb
	 */
	public void setPcb( PCB pcb )
	{
		// The given PCB is stored as is, not copied, so later changes to it show through this PSB.
		Pcb = pcb;
	}
}
