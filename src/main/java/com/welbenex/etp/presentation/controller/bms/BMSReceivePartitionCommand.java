/*
 * Holds the partition name and asis flag of a RECEIVE PARTN request, set through init or the
 * setters; they start as null and false.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * Encapsulates the RECEIVE PARTN command. It corresponds to the underlying
 * CICS/COBOL command.
 * 
 */
public class BMSReceivePartitionCommand implements BMSReceiveCommand {
	private String name;
	private boolean asis;

	public void init(String name, boolean asis) {
		this.name = name;
		this.asis = asis;
	}

	/**
	 * Always 19, whatever the fields hold.
	 */
	@Override
	public int getType() {
		return BMSCommand.TYPE_RECEIVE_PARTN;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean isASIS() {
		return this.asis;
	}

	public void setASIS(boolean value) {
		this.asis = value;
	}
}
