/*
 * Carries the options of a send-page command as plain fields for the bridge to read. getType
 * reports TYPE_SEND_PAGE. init fills all nine fields in one call, and each field also has its own
 * getter and setter. No value is checked or converted, so what is read back is exactly what was
 * last stored.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Send Page Command information.<p>
 * 
 */
public class BridgeSendPageCommand extends BridgeSendControlCommand
{
    private boolean release;
    private boolean retain;
    private String transid;
    private byte [] trailer;
    private int autopage;
    private boolean operpurge;
    private String fmhparm;
    private int mode;
    private boolean last;
    
    /**
     * Leaves every field at its Java default (false, 0 or null) until init or a setter is called.
     */
    public BridgeSendPageCommand()
    {
        super();
    }

    @Override
	public int getType()
    {
        // send page command type
        return TYPE_SEND_PAGE;
    }
    
    /**
     * Overwrites all nine fields at once, so calling it after individual setters replaces their
     * values. The trailer array is kept by reference, so later changes the caller makes to it show
     * through getTrailer.
     */
    public void init(boolean release, boolean retain, String transid, byte [] trailer, int autopage, boolean operpurge, String fmhparm, int mode, boolean last)
    {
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
		return autopage;
	}

	public void setAutopage(int autopage) {
		this.autopage = autopage;
	}

	public String getFmhParm() {
		return fmhparm;
	}

	public void setFmhParm(String fmhparm) {
		this.fmhparm = fmhparm;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	/**
	 * Answers only from this class's own mode field, which only init or setMode fill.
	 */
	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isOperPurge() {
		return operpurge;
	}

	public void setOperPurge(boolean operpurge) {
		this.operpurge = operpurge;
	}

	public boolean isRelease() {
		return release;
	}

	public void setRelease(boolean release) {
		this.release = release;
	}

	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean retain) {
		this.retain = retain;
	}

	public byte[] getTrailer() {
		return trailer;
	}

	public void setTrailer(byte[] trailer) {
		this.trailer = trailer;
	}

	public String getTransId() {
		return transid;
	}

	public void setTransId(String transid) {
		this.transid = transid;
	}
}
