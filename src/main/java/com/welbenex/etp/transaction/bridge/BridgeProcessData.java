package com.welbenex.etp.transaction.bridge;

/**
 * Contains the elements of a Business Process, a high-level description of the entire transaction.
 */
public class BridgeProcessData {
	/**
	 * Process name.
	 */
	private String procname;
	
	/**
	 * Name of the partner.
	 */
	private String partner;
	
	/**
	 * List of local process names.
	 */
	private byte[] piplist;
	
	/**
	 * The synchronization level.
	 */
	private int synclevel;
	
	/**
	 * Constructs a BridgeProcessData instance.
	 * 
	 * @param procname		Name of the current process.
	 * @param partner		Name of the partner.
	 * @param piplist		Specifies the names of one or more local processes.
	 * @param synclevel		Intended synchronization level.
	 */
	public BridgeProcessData(String procname, String partner, byte[] piplist, int synclevel) {
		// piplist is kept by reference, not copied. Later changes to the caller's array show
		// through getPIPList.
		this.procname = procname;
		this.partner = partner;
		this.piplist = piplist;
		this.synclevel = synclevel;
	}
	
	/**
	 * Get the processname.
	 */
	public String getProcessName() {
		return procname;
	}
	
	/**
	 * Set the processname.
	 * @param value  Name of the current process.
	 */
	public void setProcessName(String value) {
		procname = value;
	}
	
	/**
	 * Get the name of the partner.
	 */
	public String getPartner() {
		return partner;
	}
	
	/**
	 * Set the name of the partner.
	 * @param value	Name of the partner.
	 */
	public void setPartner(String value) {
		partner =value;
	}
	
	/**
	 * Get the list of local process names.
	 */
	public byte[] getPIPList() {
		return piplist;
	}
	
	/**
	 * Set the list of local process names.
	 */
	public void setPIPList(byte[] value) {
		piplist = value;
	}
	
	/**
	 * Get the synchronization level.
	 */
	public int getSyncLevel() {
		return synclevel;
	}
	
	/**
	 * Set the synchronization level.
	 */
	public void setSyncLevel(int value) {
		// The value is stored as given, with no range check.
		synclevel = value;
	}
}
