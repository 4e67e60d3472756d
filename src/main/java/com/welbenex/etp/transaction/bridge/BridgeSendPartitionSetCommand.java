package com.welbenex.etp.transaction.bridge;

/**
 * Send Partition Set Command information.<p>
 * 
 */
public class BridgeSendPartitionSetCommand implements BridgeSendCommand
{
    /**
     * Only field of this command; it stays null until setName is called.
     */
    private String name;

    public BridgeSendPartitionSetCommand()
    {
        super();
    }

    /**
     * Must match the send partition set case in DefaultBridgeFacility.createBridgeCommand, which
     * builds this class for type 5.
     */
    @Override
	public int getType()
    {
        // send partition set command type
        return TYPE_SEND_PARTNSET;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

}
