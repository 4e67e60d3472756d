/*
 * Gathers send-control options in protected fields that subclasses such as the map-send command
 * inherit. All three initControl overloads lead to the eleven-argument form, which overwrites
 * every field. The shorter overloads pass null for msr and the unsupplied strings, false for accum
 * and 0 for mode. The setters change one field at a time afterward.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Instructions for performing terminal control.
 */
public class BridgeSendControlCommand implements BridgeSendCommand {
	/**
	 * Both sentinels are negative. Because cursor starts at CURSOR_NOT_SET (-1) rather than 0, an
	 * untouched command can be told apart from one explicitly set to cursor 0.
	 */
	public static final int	CURSOR_NOT_SET = -1;
	public static final int	CURSOR_SYMBOLIC = -2;
	
	protected boolean accum;	
	/**
	 * The CTRL_* values fit together as bits. The low two bits carry the line-length choice (0 to
	 * 3), and PRINT, FREEKB, ALARM and FRSET are single bits above them. For example,
	 * CTRL_LENGTH_L80 | CTRL_FREEKB is 0x003 | 0x008 = 0x00B.
	 */
	protected int ctrl;
	protected int cursor = CURSOR_NOT_SET;
	protected int erase;
	protected boolean formfeed;
	protected int mode;
	
	protected String actpartn;			// PARTN
	protected byte[] msr; 				// MSR
	protected String ldc; 				// LDC
	protected String outpartn;			// OUTPARTN
	protected String reqid;				// REQID
	
	public int getType() {
		return(TYPE_SEND_CONTROL);
	}
	
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl) {
		// Any initControl call also resets accum, mode and reqid, even when they were set earlier
		// by setters.
		initControl(cursor, formfeed, erase, ctrl, null, null, null, null, false, 0, null);
	}
	
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl,
							byte[] msr, String ldc, String outpartn, String actpartn) {
		initControl(cursor, formfeed, erase, ctrl, msr, ldc, outpartn, actpartn, false, 0, null);
	}
	
	public void initControl(int cursor, boolean formfeed, int erase, int ctrl,
						     byte[] msr, String ldc, String outpartn, String actpartn, boolean accum,
						     int mode, String reqid) {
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
		return(accum);
	}
	
	public void setAccumulate(boolean b) {
		accum = b;
	}
	
	public String getPartitionToActivate() {
		return(actpartn);
	}
	
	public void setPartitionToActivate(String s) {
		actpartn = s;
	}
	
	public int getControlCode() {
		return(ctrl);
	}
	
	public void setControlCode(int i) {
		ctrl = i;
	}
	
	public int getCursor() {
		return(cursor);
	}
	
	public void setCursor(int i) {
		cursor = i;
	}
	
	public int getErase() {
		return(erase);
	}
	
	public void setErase(int i) {
		erase = i;
	}
	
	public boolean isFormfeed() {
		return(formfeed);
	}
	
	public void setFormfeed(boolean b) {
		formfeed = b;
	}
	
	public String getLogicalDeviceCode() {
		return(ldc);
	}
	
	public void setLogicalDeviceCode(String s) {
		ldc = s;
	}
	
	public int getMode() {
		return(mode);
	}
	
	public void setMode(int i) {
		mode = i;
	}
	
	public byte[] getMSR() {
		return(msr);
	}
	
	public void setMSR(byte[] b) {
		msr = b;
	}
	
	public String getOutPartition() {
		return(outpartn);
	}
	
	public void setOutPartition(String s) {
		outpartn = s;
	}
	
	public String getReqId() {
		return(reqid);
	}
	
	public void setReqId(String s) {
		reqid = s;
	}
}
