package com.welbenex.etp.transaction.bridge;

import com.welbenex.ecs.exec.LogSetup;

/**
 * Contains the results of executing a command through a Bridge transaction.
 */
public class BridgeCommandResult {
	/** 
	 * Status code for ALLOCATED.
	 */
	public static final int STATE_ALLOCATED    = 0x51; // Q
	/**
	 * Codes run in consecutive steps of one from 0x51. Each trailing character is the ASCII
	 * character for that code, e.g. 0x5A is 'Z'.
	 */
	public static final int STATE_CONFFREE     = 0x52; // R
	public static final int STATE_CONFRECEIVE  = 0x53; // S
	public static final int STATE_CONFSEND     = 0x54; // T
	public static final int STATE_FREE         = 0x55; // U
	public static final int STATE_PENDFREE     = 0x56; // V
	public static final int STATE_PENDRECEIVE  = 0x57; // W
	public static final int STATE_RECEIVE      = 0x58; // X
	public static final int STATE_ROLLBACK     = 0x59; // Y
	public static final int STATE_SEND         = 0x5A; // Z
	public static final int STATE_SYNCFREE     = 0x5B; // [
	public static final int STATE_SYNCRECEIVE  = 0x5C; // \
	public static final int STATE_SYNCSEND     = 0x5D; // ]
	
	/**
	 * Storage for received data.
	 */
	private byte[] data;
	
	/**
	 * Indication of whether the data was truncated.
	 */
	private boolean istruncated;
	
	/**
	 * Current state, used by RECEIVE.
	 */
	private int	state;
	
	/**
	 * Conversation id, used by ALLOCATE.
	 */
	private String convid;
	
	/**
	 * AID (Attention Interrupt) value, used by RECEIVE.
	 */
	private char aid;
	
	/**
	 * Cursor position, used by RECEIVE of a MAP.
	 */
	private int	cposn;
	
	/**
	 * Fields keep their Java defaults: state 0 matches no STATE_ code, aid is '\0' and cposn is 0.
	 */
	public BridgeCommandResult() {}
	
	public BridgeCommandResult(byte[] data) {
		this.data = data;
	}
	
	public BridgeCommandResult(byte[] data, boolean istruncated) {
		this.data = data;
		this.istruncated = istruncated;
	}
	
	public byte[] getData() {
		return(data);
	}
	
	/**
	 * The logging branch runs only when LogSetup.IS_LOGGING is set. It decodes the bytes with the
	 * platform default charset, and a null array is logged as "data=null<<<".
	 */
	public void setData(byte[] b) {
		data = b;
		if (LogSetup.IS_LOGGING) {
			if (data != null) {
				LogSetup.LOGGER.finest("data=" + new String(data) + "<<<");
			}
			else {
				LogSetup.LOGGER.finest("data=null<<<");
			}
		}
	}
	
	public boolean isTruncated() {
		return(istruncated);
	}
	
	public void setTruncated(boolean b) {
		istruncated = b;
	}
	
	public int getState() {
		return(state);
	}
	
	public void setState(int i) {
		state = i;
	}
	
	public String getConversationId() {
		return(convid);
	}
	
	public void setConversationId(String s) {
		convid = s;
	}
	
	public char getAID() {
		return(aid);
	}
	
	public void setAID(char c) {
		aid = c;
	}
	
	public int getCursorPosition() {
		return(cposn);
	}
	
	public void setCursorPosition(int i) {
		cposn = i;
	}
}
