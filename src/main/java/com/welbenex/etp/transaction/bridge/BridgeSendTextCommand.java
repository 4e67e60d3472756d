package com.welbenex.etp.transaction.bridge;

/**
 * Send Text Command information.<p>
 * 
 */
public class BridgeSendTextCommand extends BridgeSendControlCommand
{
    /**
     * The two type flags are fixed at construction because there are no setters, and getType
     * reports a different code for each flag.
     */
    private boolean    isMappedType;
    private boolean    isNoEditType;
    private String        fmhparm;
    private String        from;
    private int            length;
    private boolean    nleom;
    private int            justify;
    private byte []        header;
    private byte []        trailer;

    /**
     * Constructs a nonmapped text send command.
     */
    public BridgeSendTextCommand()
    {
        // sends non-mapped
        this(false, false);
    }

    /**
     * Constructs a text send command with a specific type.
     * @param isMappedType
     * @param isNoEditType
     */
    public BridgeSendTextCommand(boolean isMappedType, boolean isNoEditType)
    {
        super();
        this.isMappedType = isMappedType;
        this.isNoEditType = isNoEditType;
    }
    
    /**
     * Mapped is tested first, so a command built with both flags true reports 7, never 8. The
     * codes 6, 7 and 8 must stay in step with createBridgeCommand, which builds (false, false),
     * (true, false) and (false, true) for them.
     */
    @Override
	public int getType()
    {
        if (isMappedType())
        {
            // send mapped text
            return TYPE_SEND_TEXT_MAPPED;
        }
        else if (isNoEditType())
        {
            // send no-edit text
            return TYPE_SEND_TEXT_NOEDIT;
        }
        else
        {
            // send text
            return TYPE_SEND_TEXT;
        }
    }

    public boolean isMappedType()
    {
        return this.isMappedType;
    }

    public boolean isNoEditType()
    {
        return this.isNoEditType;
    }

    /**
     * Initializes the text send command information.
     * @param from
     * @param length
     * @param nleom
     * @param justify
     * @param header
     * @param trailer
     * @param fmhparm
     */
    public void initText(String from, int length, boolean nleom, int justify, byte [] header, byte [] trailer, String fmhparm)
    {
        // No check is made that length matches from, and the header and trailer arrays are kept by
        // reference, not copied.
        this.from = from;
        this.length = length;
        this.nleom = nleom;
        this.justify = justify;
        this.header = header;
        this.trailer = trailer;
        this.fmhparm = fmhparm;
    }

    public String getFmhParm() {
		return fmhparm;
	}

	public void setFmhParm(String fmhparm) {
		this.fmhparm = fmhparm;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isNlEom() {
		return nleom;
	}

	public void setNlEom(boolean nleom) {
		this.nleom = nleom;
	}

	public int getJustify() {
		return justify;
	}

	public void setJustify(int justify) {
		this.justify = justify;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public byte[] getTrailer() {
		return trailer;
	}

	public void setTrailer(byte[] trailer) {
		this.trailer = trailer;
	}

}
