/*
 * Holds the options of a SEND PAGE request; init assigns all nine fields at once and each setter
 * changes one. getType always returns 4.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * Encapsulates the SEND PAGE command. It corresponds to the underlying
 * CICS/COBOL command.
 * 
 */
public class BMSSendPageCommand implements BMSSendCommand {
	private boolean release;
	private boolean retain;
	private String transid;
	/**
	 * Kept by reference, not copied.
	 */
	private byte[] trailer;
	/**
	 * Takes an AUTOPAGE_ constant from 1 to 4; the default 0 matches none of them, so a command
	 * never given a value can be told apart.
	 */
	private int autopage;
	private boolean operpurge;
	private String fmhparm;
	/**
	 * Takes a MODE_ constant from 1 to 5, with the same 0 default; MODE_TERMINAL_WAIT_LAST is 3,
	 * which equals WAIT | LAST.
	 */
	private int mode;
	private boolean last;

	BMSSendPageCommand() {
	}

	@Override
	public int getType() {
		return BMSCommand.TYPE_SEND_PAGE;
	}

	/**
	 * Overwrites every field, including any set earlier through a setter.
	 */
	public void init(boolean release, boolean retain, String transid, byte[] trailer, int autopage, boolean operpurge,
			String fmhparm, int mode, boolean last) {
		this.release = release;
		this.retain = retain;
		this.transid = transid;
		this.trailer = trailer;
		this.autopage = autopage;
		this.operpurge = operpurge;
		this.fmhparm = fmhparm;
		this.mode = mode;
		this.last = last;
	}

	public int getAutopage() {
		return this.autopage;
	}

	public void setAutopage(int value) {
		this.autopage = value;
	}

	public String getFmhParm() {
		return this.fmhparm;
	}

	public void setFmhParm(String value) {
		this.fmhparm = value;
	}

	public boolean isLast() {
		return this.last;
	}

	public void setLast(boolean value) {
		this.last = value;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public boolean isOperPurge() {
		return this.operpurge;
	}

	public void setOperPurge(boolean value) {
		this.operpurge = value;
	}

	public boolean isRelease() {
		return this.release;
	}

	public void setRelease(boolean value) {
		this.release = value;
	}

	public boolean isRetain() {
		return this.retain;
	}

	public void setRetain(boolean value) {
		this.retain = value;
	}

	public byte[] getTrailer() {
		return this.trailer;
	}

	public void setTrailer(byte[] value) {
		this.trailer = value;
	}

	public String getTransId() {
		return this.transid;
	}

	public void setTransId(String value) {
		this.transid = value;
	}
}
