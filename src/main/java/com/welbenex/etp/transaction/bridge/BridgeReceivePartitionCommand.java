/*
 * Holds a partition name and an asis flag for a partition receive. Its type is always
 * TYPE_RECEIVE_PARTN, and the fields start as null and false.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Instructions for retrieving data from a partition.
 */
public class BridgeReceivePartitionCommand implements BridgeReceiveCommand {
	private String	name;
	private boolean	asis;
	
	public int getType() {
		return(TYPE_RECEIVE_PARTN);
	}
	
	public String getName() {
		return(name);
	}
	
	public void setName(String s) {
		name = s;
	}
	
	public boolean isASIS() {
		return(asis);
	}
	
	public void setASIS(boolean b) {
		asis = b;
	}
}
