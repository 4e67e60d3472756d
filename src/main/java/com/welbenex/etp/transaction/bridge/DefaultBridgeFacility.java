package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;
import com.welbenex.etp.transaction.security.SecurityJAAS;
import com.welbenex.etp.transaction.services.DefaultTransactionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Generic bridge facility class.  This class implements the generic bridge 
 * facility services.  Each derived class needs to implement the bridge 
 * facility interface specific to the executor.
 */
public class DefaultBridgeFacility extends DefaultTransactionService implements BridgeFacility
{
    /**
     * Dump output always goes to System.err because this field is private and has no setter.
     */
    private PrintStream  dumpDevice = System.err;
    
    /**
     * The object used to as the security interface.
     */
    protected SecurityJAAS externalSecurityManager;

    /**
     * Task information for the current task.
     */
    protected DefaultTaskInfo currentTaskInfo;
    
    /**
     * Facility ID for the active facility
     */
    protected String facilityId;
    
    /**
     * Facility interface for the active facility.
     */
    protected int FCI;
    
    /**
     * Results of the last receive command.
     */
    protected BridgeCommandResult receiveResult;
    
    /**
     * Transaction ID to begin on the next starttransaction.
     */
    protected String nextTransactionId;
    
    /**
     * The starttransaction for the next transaction is immediate.
     */
    protected boolean immediate;
    
    /**
     * Set if return_transaction included a commarea, or the APPC equivalent.
     * May be null.
     */
    protected CommArea nextCommArea;
    
    /**
     * Set if return_transaction included a channel
     * May be null.
     */
    protected CommChannel nextCommChannel;
    
    /**
     * Set if return_transaction included a program
     * May be null.
     */
    protected Program xctlProgram;
    
    /**
     * basic authentication string
     */
    protected String basicBase64;
    
    /**
     * Creates a DefaultBridgeFacility.
     * @param applId
     * @param sysId
     * @param userId
     * @param transId
     * @param qName
     * @param retrieveData
     * @param startCode
     */
    public DefaultBridgeFacility(String applId, String sysId, String userId, String transId, String qName, TaskRetrieveData [] retrieveData, String startCode)
    {
        // This public form passes no facility ID, an FCI of 0 and no term code.
        this(applId, sysId, null, userId, transId, qName, retrieveData, startCode, 0, null);
    }
    
    /**
     * Creates a DefaultBridgeFacility for the purpose of handling task information.
     * @param applId
     * @param sysId
     * @param facilityId
     * @param userId
     * @param transId
     * @param qName
     * @param retrieveData
     * @param startCode
     * @param FCI
     * @param termCode
     */
    protected DefaultBridgeFacility(String applId, String sysId, String facilityId, String userId, String transId, String qName, TaskRetrieveData [] retrieveData, String startCode, int FCI, byte [] termCode)
    {
        // The facility kind comes from the runtime class, so a subclass implementing
        // TerminalBridgeFacility is terminal initiated even if it also implements
        // ConversationBridgeFacility.
        boolean isTerminalInitiatedTask = this instanceof TerminalBridgeFacility;
        boolean isConversationInitiatedTask = !isTerminalInitiatedTask && (this instanceof ConversationBridgeFacility);
        currentTaskInfo = new DefaultTaskInfo();
        currentTaskInfo.setApplId(applId);
        currentTaskInfo.setSystemId(sysId);
        currentTaskInfo.setTerminalId(facilityId);
        currentTaskInfo.setUserId(userId);
        currentTaskInfo.setTransactionId(transId);
        currentTaskInfo.setQueueName(qName);
        // A null retrieveData array adds nothing; each element is queued in order for retrieve.
        currentTaskInfo.addTaskRetrieveData(retrieveData);
        currentTaskInfo.setStartCode(startCode);
        // Terminal is set before conversation, and each setter clears the other flag only when
        // given true, so at most one of the two ends up set.
        currentTaskInfo.setTerminalInitiatedTask(isTerminalInitiatedTask);
        currentTaskInfo.setConversationInitiatedTask(isConversationInitiatedTask);
        currentTaskInfo.setTermCode(termCode);
        this.FCI = FCI;
        this.facilityId = facilityId;
    }

    /**
     * Adds Task Retrieve data.
     * @param retrieveData
     */
    public void addTaskRetrieveData(TaskRetrieveData retrieveData)
    {
        currentTaskInfo.addTaskRetrieveData(retrieveData);
    }
    
    /**
     * Sets the HTTP Basic Authentication token.
     * @param basicAuth 
     */
    public void setBasicAuth(String basicAuth) {
        this.basicBase64 = basicAuth;
    }
    
    /**
     * Returns the HTTP Basic Authentication token.
     * @return String
     */
    public String getBasicAuth() {
        return basicBase64;
    }
    
    /**
     * Get the information for the current task.
     * @return TaskInfo for the current task.
     */
    public TaskInfo getCurrentTaskInformation()
    {
        return currentTaskInfo;
    }
    
    /**
     * Returns the SecurityInterface associated with the current task.
     * @return the user SecurityInterface
     */
    public SecurityInterface getUserSecurityInterface()
    {
        return externalSecurityManager;
    }

    /**
     * Returns the facility interface value of this facility.
     *
     * @return The FCI associated with the current execution environment.
     */
    public int getFCI()
    {
        return FCI;
    }

    /**
     * Returns the instance name of the facility.
     * @return the instance name of the facility.
     */
    public String getFacilityId() {
        return facilityId;
    }
    
    /**
     * Attempts a converse operation -- not supported.
     * @param converseCommand
     * @return the converse results.
     */
    public BridgeCommandResult converse(BridgeConversationCommand converseCommand)
    {
        // not supported by default
        throw new TransactionException(TransactionException.INVREQ);
    }
    
    /**
     * Attempts a send operation -- not supported.
     * @param sendCommand the BridgeSendCommand to send.
     * @return BridgeCommandResult
     */
    public BridgeCommandResult send(BridgeSendCommand sendCommand)
    {
        // not supported by default
        throw new TransactionException(TransactionException.INVREQ);
    }
    
    /**
     * Stores the BridgeCommandResult back into the BridgeFacility.
     * @param receiveData
     */
    public void setReceiveResult(BridgeCommandResult receiveData)
    {
        receiveResult = receiveData;
    }
    
    /**
     * Return the transaction id for next start transaction. If null, then
     * no start transaction is to occur.
     * @return the transaction id for next start transaction.
     */
    public String getNextTransactionId()
    {
        return nextTransactionId;
    }
    
    /**
     * Sets the transaction id for next start transaction. If null, then
     * no start transaction is to occur.
     * @param nextTransactionId
     * @param immediate
     */
    public void setNextTransactionId(String nextTransactionId, boolean immediate)
    {
        // Clearing the ID also clears immediate, so isNextTransactionImmediate cannot return true
        // when no start transaction is pending.
        this.nextTransactionId = nextTransactionId;
        if (nextTransactionId == null)
            this.immediate = false;
        else
            this.immediate = immediate;
    }
    
    /**
     * Return indicator of whether the next Start Transaction is immediate.
     * @return boolean
     */
    public boolean isNextTransactionImmediate()
    {
        return this.immediate;
    }
    
    /**
     * End Activity support.
     */
    public void endActivity()
    {
        // nothing to do by default
    }
    
    /**
     * Returns commArea.
     * May be null.
     * on return_transaction
     * @return CommArea
     */
    public CommArea getNextCommArea()
    {
        return nextCommArea;
    }
    
    /**
     * Sets commArea.
     * May be null.
     * on return_transaction
     * @param value
     */
    public void setNextCommArea(CommArea value)
    {
        nextCommArea = value;
    }
    
    /**
     * Returns next CommChannel.
     * May be null.
     * on transfer control
     * @return CommChannel
     */
    public CommChannel getNextCommChannel()
    {
        return nextCommChannel;
    }
    
    /**
     * Sets next CommChannel.
     * May be null.
     * on return_transaction
     * @param value
     */
    public void setNextCommChannel(CommChannel value)
    {
        nextCommChannel = value;
    }
    
    /**
     * Returns next PROGRAM.
     * May be null.
     * on transfer control
     * @return Program
     */
    public Program getXCTLProgram()
    {
        return xctlProgram;
    }
    
    /**
     * Sets next Program.
     * May be null.
     * on return_transaction
     * @param value
     */
    public void setXCTLProgram(Program value)
    {
        xctlProgram = value;
    }
    
    /**
     * Attempts a receive operation -- not supported.
     * @param receiveCommand
     * @param envHashtable
     * @return the result from an attempted receive operation -- not supported.
     */
    public BridgeCommandResult receive(BridgeReceiveCommand receiveCommand, Object envHashtable)
    {
        // not supported by default
        throw new TransactionException(TransactionException.INVREQ);
    }
    
    /**
     * Attempts an allocate operation -- not supported.
     * @param partner
     * @param sysid
     * @param profile
     * @param session
     * @param noqueue
     * @return BridgeCommandResult
     */
    public BridgeCommandResult allocate(String partner, String sysid, String profile, String session, boolean noqueue)
    {
        // not supported
        throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
    }

    /**
     * Attempts to get a conversation -- not supported.
     * @param convid
     * @param session
     * @return ConversationBridgeFacility
     */
    public ConversationBridgeFacility getConversation(String convid, String session)
    {
        // not supported
        throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
    }

    /**
     * Attempts to build an attach -- not supported.
     * @param attachid
     * @param controlBlock
     */
    public void buildAttach(String attachid, BridgeAttachHeaderControlBlock controlBlock)
    {
        // not supported
        throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
    }

    /**
     * Attempts to extract an attach -- not supported.
     * @param attachid
     * @param convid
     * @param session
     * @return a BridgeAttachHeaderControlBlock
     */
    public BridgeAttachHeaderControlBlock extractAttach(String attachid, String convid, String session)
    {
        // not supported
        throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
    }

    /**
     * Attempts to wait on a signal -- not supported.
     */
    public void waitSignal()
    {
        // not supported
        throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
    }

    /**
     * Attempts a free -- not supported.
     * @return int
     */
    public int free()
    {
        // Unlike the APPC operations above, which throw 132, free and the terminal operations
        // below throw 61.
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
	/**
	 * Attempts to issue a copy -- not supported.
     * @param termid
     * @param ctlchar
     * @param wait
	 */
    public void issueCopy(String termid, char ctlchar, boolean wait)
    {
        // not supported
        throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
    }
    
    /**
     * Issues a disconnect - just sets TransId to null.
     */
    public void issueDisconnect()
    {
        // disconnect just means to not do any sort of start transaction
        setNextTransactionId(null, false);
    }
    
    /**
     * Attempts to issue a print -- not supported.
     */
    public void issuePrint()
    {
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
    /**
     * Attempts to issue an end -- not supported.
     * @param endfile
     * @param endoutput
     */
    public void issueEnd(boolean endfile, boolean endoutput)
    {
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
    /**
     * Attempts to issue an end-of-data-set -- not supported.
     */
    public void issueEODS()
    {
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
    /**
     * Attempts to issue an erase all unprotected fields -- not supported.
     * @param env
     * @param wait
     */
    public void issueEraseAllUnprotectedFields(TransactionEnvironment env, boolean wait)
    {
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
    /**
     * Attempts to issue a program load -- not supported.
     * @param program
     * @param converse
     */
    public void issueLoad(String program, boolean converse)
    {
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
    /**
     * Attempts a send pass through -- not supported.
     * @param luname
     * @param from
     * @param logonLogmode
     * @param logmode
     * @param noQuiesce
     */
    public void issuePass(String luname, byte [] from, boolean logonLogmode, String logmode, boolean noQuiesce)
    {
        // not supported
        throw new TransactionException(TransactionException.NOTALLOC);
    }
    
    /**
     * Creates a command object for the specified command type and returns the
     * BridgeCommand.
     * 
     * @param commandType the command type from BridgeCommand.
     * @return the command of the desired type or null if no type is known.
     */
    public BridgeCommand createBridgeCommand(int commandType)
    {
        // A code not listed here returns null instead of throwing, so callers must check the
        // result.
        switch (commandType)
        {
            case BridgeCommand.TYPE_RECEIVE_MAP: // receive map
                {
                    return new BridgeReceiveMapCommand();
                }
            case BridgeCommand.TYPE_RECEIVE_MAP_MAPPINGDEV: // receive mapped
                {
                    return new BridgeReceiveMapCommand(true);
                }
            case BridgeCommand.TYPE_RECEIVE_PARTN: // receive partition
                {
                return new BridgeReceivePartitionCommand();
                }
            case BridgeCommand.TYPE_RECEIVE: // receive terminal control
                {
                    return new BridgeReceiveTerminalControlCommand();
                }
            case BridgeCommand.TYPE_SEND_CONTROL: // send control
                {
                    return new BridgeSendControlCommand();
                }
            case BridgeCommand.TYPE_SEND_MAP: // send map
                {
                    return new BridgeSendMapCommand();
                }
            case BridgeCommand.TYPE_SEND_MAP_MAPPINGDEV: // send mapped
                {
                    return new BridgeSendMapCommand(true);
                }
            case BridgeCommand.TYPE_SEND_TEXT_MAPPED: // send mapped text
                {
                    return new BridgeSendTextCommand(true, false);
                }
            case BridgeCommand.TYPE_SEND_TEXT_NOEDIT: // send no-edit text
                {
                    return new BridgeSendTextCommand(false, true);
                }
            case BridgeCommand.TYPE_SEND_PAGE: // send page
                {
                    return new BridgeSendPageCommand();
                }
            case BridgeCommand.TYPE_SEND_PARTNSET: // send partition set
                {
                return new BridgeSendPartitionSetCommand();
                }
            case BridgeCommand.TYPE_SEND: // send terminal control
                {
                    return new BridgeSendTerminalControlCommand();
                }
            case BridgeCommand.TYPE_SEND_TEXT: // send text
                {
                    return new BridgeSendTextCommand();
                }
            case BridgeCommand.TYPE_CONVERSE: // APPC converse
                {
                    return new BridgeConversationCommand();
                }
            case BridgeCommand.TYPE_ROUTE: // route
                {
                    return new BridgeRouteCommand();
                }
            default:
                return null;
        }
    }
    
    /**
     * Initialize the facility with the supplied information.
     * @param env
     */
    public void initialize(TransactionEnvironment env)
    {
        // The security manager is built only on the first call; later calls keep the existing one,
        // even when a different env is passed.
        super.initialize(env);
        
        // create the external security manager
        if (externalSecurityManager == null)
        {
            externalSecurityManager = new SecurityJAAS(env);
        }
    }

    /**
     * Return the console error stream, or null if not supported.
     * @return the console error stream or null if not supported.
     */
    public OutputStream getConsoleErrorStream() throws IOException
    {
        return null;
    }

    /**
     * Return the console output stream, or null if not supported.
     * @return the console output stream, or null if not supported.
     */
    public OutputStream getConsoleOutputStream() throws IOException
    {
        return null;
    }

    /**
     * Return the console input stream, or null if not supported.
     * @return the console input stream, or null if not supported.
     */
    public InputStream getConsoleInputStream() throws IOException
    {
        return null;
    }
    
    /**
     * 
     * @see BridgeFacility#dump(Object)
     */
    public void dump(Object msg)
    {
        // Same as the two-argument form with no module prefix.
        dump(null, msg);
    }
    
    /**
     * 
     * @see BridgeFacility#dump(String, Object)
     */
    public void dump(String module, Object msg)
    {
        // Every failure, including one from the stream itself, is caught and dropped, so dumping
        // never throws to the caller.
        try
        {
            if (module != null)
            {
                dumpDevice.print(module + ": ");
            }
            
            if (msg instanceof Throwable)
            {
                dumpDevice.println("Exception Stack Trace:");
                Throwable t = (Throwable)msg;
                t.printStackTrace(dumpDevice);
            }
            else
            {
                String msgText = null;
                
                if (msg instanceof byte[])
                {
                    try
                    {
                        // Byte arrays are decoded with the platform default charset; if decoding
                        // fails, the array's identity string is printed instead.
                        msgText = new String((byte[])msg);
                    }
                    catch (RuntimeException runE)
                    {
                        // not much we can do about this
                        msgText = String.valueOf(msg);
                    }
                }
                else
                {
                    // String.valueOf prints "null" for a null message, so a null msg never throws.
                    msgText = String.valueOf(msg);
                }
                
                dumpDevice.println(msgText);
            }
        }
        catch (Throwable t)
        {
            // best effort only -- failures while dumping are ignored.
        }
    }
}
