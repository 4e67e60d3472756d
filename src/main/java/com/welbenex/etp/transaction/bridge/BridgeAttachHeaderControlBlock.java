/*
 * Holds the eight values of an attach header: five strings for a process, a resource, their
 * r-prefixed counterparts and a queue, plus three raw byte arrays. The fields are filled either
 * all at once by the full constructor or one at a time through setters after the no-argument
 * constructor. Nothing is validated, and any field may be null.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Contains header information for a BridgeAttachHeader.
 */
public class BridgeAttachHeaderControlBlock {
	private String				process;
	private String				resource;
	private String				rprocess;
	private String				rresource;
	private String				queue;
	private byte[]				iutype;
	private byte[]				datastr;
	private byte[]				recfm;
	
	/**
	 * Construct an empty BridgeAttachHeaderControlBlock.
	 */
	public BridgeAttachHeaderControlBlock() {}
	
	/**
	 * Arguments are stored as given, and the three byte arrays are kept by reference, so later
	 * changes to the caller's arrays show through the getters.
	 */
	public BridgeAttachHeaderControlBlock(String process, String resource, String rprocess, String rresource, String queue, byte[] iutype, byte[] datastr, byte[] recfm) {
		this.process = process;
		this.resource = resource;
		this.rprocess = rprocess;
		this.rresource = rresource;
		this.queue = queue;
		this.iutype = iutype;
		this.datastr = datastr;
		this.recfm = recfm;
	}
	
	public String getProcess() {
		return(process);
	}
	
	public void setProcess(String s) {
		process = s;
	}
	
	public String getResource() {
		return(resource);
	}
	
	public void setResource(String s) {
		resource = s;
	}
	
	public String getRProcess() {
		return(rprocess);
	}
	
	public void setRProcess(String s) {
		rprocess = s;
	}
	
	public String getRResource() {
		return(rresource);
	}
	
	public void setRResource(String s) {
		rresource = s;
	}
	
	public String getQueue() {
		return(queue);
	}
	
	public void setQueue(String s) {
		queue = s;
	}
	
	public byte[] getIUType() {
		return(iutype);
	}
	
	public void setIUType(byte[] b) {
		iutype = b;
	}
	
	public byte[] getDataStr() {
		return(datastr);
	}
	
	public void setDataStr(byte[] b) {
		datastr = b;
	}
	
	public byte[] getRecFM() {
		return(recfm);
	}
	
	public void setRecFM(byte[] b) {
		recfm = b;
	}
}
