/*
 * Holds the seven on/off options of a terminal-control send command, which getType reports as
 * TYPE_SEND. Each flag is only stored and read back, with no check of how the flags combine.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Send Terminal Control Command information.<p>
 * 
 */
public class BridgeSendTerminalControlCommand extends BridgeConversationCommand implements BridgeSendCommand
{
    private boolean    cbuff;
    private boolean    cnotcompl;
    private boolean    confirm;
    private boolean    invite;
    private boolean    last;
    private boolean    passbk;
    private boolean    wait;

    /**
     * All seven flags start false, so any flag the caller never sets reads as off.
     */
    public BridgeSendTerminalControlCommand()
    {
        super();
    }
    
    /**
     * Returns the same type code whatever the flags hold.
     */
    @Override
	public int getType()
    {
        // send terminal control command type
        return TYPE_SEND;
    }

    public boolean isCommonBuffer()
    {
        return cbuff;
    }

    public void setCommonBuffer(boolean value)
    {
        cbuff = value;
    }

    public boolean isChainNotComplete()
    {
        return cnotcompl;
    }

    public void setChainNotComplete(boolean value)
    {
        cnotcompl = value;
    }

    public boolean isConfirm()
    {
        return confirm;
    }

    public void setConfirm(boolean value)
    {
        confirm = value;
    }

    public boolean isInvite()
    {
        return invite;
    }

    public void setInvite(boolean value)
    {
        invite = value;
    }

    public boolean isLast()
    {
        return last;
    }

    public void setLast(boolean value)
    {
        last = value;
    }

    public boolean isPassbook()
    {
        return passbk;
    }

    public void setPassbook(boolean value)
    {
        passbk = value;
    }

    public boolean isWait()
    {
        return wait;
    }

    public void setWait(boolean value)
    {
        wait = value;
    }
}
