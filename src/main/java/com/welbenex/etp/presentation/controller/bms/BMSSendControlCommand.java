/*
 * Holds the control options shared by the send commands; BMSSendMapCommand extends it and reads
 * the protected fields. The two shorter initControl overloads pass fixed defaults into the full
 * one, which assigns every field. Any option not given is therefore reset to null, false or 0. The
 * int fields take the constants declared in BMSCommand.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * Instances of this class encapsulate control fields common to SEND MAP/SEND
 * MAPPINGDEV/SEND TEXT/SEND TEXT MAPPED/SEND PARTNSET. It corresponds to the
 * underlying CICS/COBOL command.
 * 
 */
public class BMSSendControlCommand implements BMSSendCommand {
	protected boolean accum;
	protected String actpartn;
	/**
	 * Holds bits from the CTRL_ constants: the low two bits are a length code from 0 to 3 and the
	 * higher bits are flags. For example, CTRL_LENGTH_L80 | CTRL_FREEKB | CTRL_ALARM gives 0x03 |
	 * 0x08 | 0x10 = 0x1B.
	 */
	protected int ctrl;
	/**
	 * Stays -1 until initControl or setCursor runs, while the other ints start at 0.
	 */
	protected int cursor = -1;
	protected int erase;
	protected boolean formfeed;
	protected String ldc;
	protected int mode;
	/**
	 * The array is kept by reference, not copied.
	 */
	protected byte[] msr;
	protected String outpartn;
	protected String reqid;

	BMSSendControlCommand() {
	}

	/**
	 * Subclasses override this to report their own type.
	 */
	@Override
	public int getType() {
		return BMSCommand.TYPE_SEND_CONTROL;
	}

	/**
	 * Initializes the cursor, formfeed, erase and control options; all other
	 * options are reset.
	 */
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl) {
		initControl(cursor, formfeed, erase, ctrl, null, null, null, null, false, 0, null);
	}

	/**
	 * Initializes the basic options plus MSR, LDC and partition options; accum,
	 * mode and reqid are reset.
	 */
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl, byte[] msr, String ldc,
			String outpartn, String actpartn) {
		initControl(cursor, formfeed, erase, ctrl, msr, ldc, outpartn, actpartn, false, 0, null);
	}

	/**
	 * Initializes all control options.
	 */
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl, byte[] msr, String ldc,
			String outpartn, String actpartn, boolean accum, int mode, String reqid) {
		// Every field is assigned here, so values set earlier through setters are lost; call
		// setters after initControl.
		this.cursor = cursor;
		this.formfeed = formfeed;
		this.erase = erase;
		this.ctrl = ctrl;
		this.msr = msr;
		this.ldc = ldc;
		this.outpartn = outpartn;
		this.actpartn = actpartn;
		this.accum = accum;
		this.mode = mode;
		this.reqid = reqid;
	}

	public boolean isAccumulate() {
		return this.accum;
	}

	public void setAccumulate(boolean value) {
		this.accum = value;
	}

	public String getPartitionToActivate() {
		return this.actpartn;
	}

	public void setPartitionToActivate(String value) {
		this.actpartn = value;
	}

	public int getControlCode() {
		return this.ctrl;
	}

	public void setControlCode(int value) {
		this.ctrl = value;
	}

	public int getCursor() {
		return this.cursor;
	}

	public void setCursor(int value) {
		this.cursor = value;
	}

	public int getErase() {
		return this.erase;
	}

	public void setErase(int value) {
		this.erase = value;
	}

	public boolean isFormfeed() {
		return this.formfeed;
	}

	public void setFormfeed(boolean value) {
		this.formfeed = value;
	}

	public String getLogicalDeviceCode() {
		return this.ldc;
	}

	public void setLogicalDeviceCode(String value) {
		this.ldc = value;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int value) {
		this.mode = value;
	}

	public byte[] getMSR() {
		return this.msr;
	}

	public void setMSR(byte[] value) {
		this.msr = value;
	}

	public String getOutPartition() {
		return this.outpartn;
	}

	public void setOutPartition(String value) {
		this.outpartn = value;
	}

	public String getReqId() {
		return this.reqid;
	}

	public void setReqId(String value) {
		this.reqid = value;
	}
}
