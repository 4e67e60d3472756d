package com.welbenex.etp.presentation.controller.bms;

/**
 * Encapsulates the SEND PARTNSET command. It corresponds to the underlying
 * CICS/COBOL command.
 * 
 */
public class BMSSendPartitionSetCommand implements BMSSendCommand {
	/**
	 * Name of the partition set to load; null means none was set.
	 */
	private String name;

	BMSSendPartitionSetCommand() {
	}

	@Override
	public int getType() {
		return BMSCommand.TYPE_SEND_PARTNSET;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
