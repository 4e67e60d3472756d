package com.welbenex.etp.transaction.bridge;

/**
 * Instructions for performing terminal control during connecting operations.
 */
public class BridgeReceiveTerminalControlCommand extends BridgeConversationCommand implements BridgeReceiveCommand { 
	private boolean	buffer;
	private boolean	passbk;
	
	/**
	 * Construct a BridgeReceiveTerminalControlCommand with the default type.
	 */
	public BridgeReceiveTerminalControlCommand() {}
	
	/**
	 * Get the BridgeReceiveTerminalControlCommand type.
	 * 
	 * @return  TYPE_RECEIVE
	 */
	public int getType() {
		// Overrides the inherited TYPE_CONVERSE. The object still carries all conversation fields,
		// and only buffer and passbk are added here.
		return(TYPE_RECEIVE);
	}
	
	public boolean isBuffer() {
		return(buffer);
	}
	
	public void setBuffer(boolean b) {
		buffer = b;
	}
	
	public boolean isPassbook() {
		return(passbk);
	}
	
	public void setPassbook(boolean b) {
		passbk = b;
	}
}
