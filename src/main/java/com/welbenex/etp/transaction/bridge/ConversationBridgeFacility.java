package com.welbenex.etp.transaction.bridge;

/**
 * This interface defines a conversation attached version of the bridge facility.
 * It is provided by an outside system to this transaction system.
 * <p>
 */
public interface ConversationBridgeFacility extends BridgeFacility
{
    /**
     * Alloc support...
     * 
     * @return The principal system ID of the system which attached
     *         to this connection.
     */
    public String getPrinSysId();
    
    /**
     * Alloc support...
     * Connects the conversation to the given process.
     * 
     * @param processData the process to connect to.
     * @return   0 is successful, else an abend code that we expect to be
     *           interpreted and dealt with by the outside world.
     */
    public int connectProcess(BridgeProcessData processData);
        
    /**
     * Set the task attributes for the indicated attributes.
     * @return the 0 or abend code.
     */
    public int extractAttributes();
    
    /**
     * Extract information about the current process.
     * @return The BridgeProcessData extracted for the current process.
     */
    public BridgeProcessData extractProcess();
    
    /**
     * Extract logon message.
     * @return The byte array for the logon message.
     */
    public byte [] extractLogonMsg();
    
    /**
     * Extract a TCT field.
     * @param tctName The TCT name to extract.
     * @param lowOrder
     * @param decimal
     * @return The TCT field value in string format.
     */
    public String extractTCT(String tctName, boolean lowOrder, boolean decimal);
    
    /**
     * Handle point support.
     */
    public void point();
    
    /**
     * Issue Abend support.
     * @return the 0 or abend code.
     */
    public int issueAbend();
    
    /**
     * Issue Prepare support.
     * @return the 0 or abend code.
     */
    public int issuePrepare();
    
    /**
     * Issue Error support.
     * @return the 0 or abend code.
     */
    public int issueError();
    
    /**
     * Issue Confirmation support.
     * @return the 0 or abend code.
     */
    public int issueConfirmation();
    
    /**
     * Issue Signal support.
     * @return the 0 or abend code.
     */
    public int issueSignal();
    
    /**
     * Wait Convid support.
     * @return the 0 or abend code.
     */
    public int waitConvid();
    
    /**
     * Wait Terminal support.
     */
    public void waitTerminal();
}
