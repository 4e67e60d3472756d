package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.security.SecurityInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines Bridge Facility behaviors.
 */
public interface BridgeFacility extends TransactionService {
	/**
	 * Retrieve information about a Task.
	 * 
	 * @return  TaskInformation of the current Task
	 */
	public TaskInfo getCurrentTaskInformation();
	
	/**
	 * Retrieve the User security.
	 * 
	 * @return  User security
	 */
	public SecurityInterface getUserSecurityInterface();
	
	/**
	 * Get the FCI value of this Facility.
	 * 
	 * @return  FCI value of the Facility
	 */
	public int getFCI();
	
	/**
	 * Get Facility identifier.
	 * 
	 * @return  Facility identifier
	 */
	public String getFacilityId();
	
	/**
	 * Get the transaction id of the next transaction to run, if any.
	 * 
	 * @return  transaction id of next transaction
	 */
	public String getNextTransactionId();
	
	/**
	 * Set the next transaction to run on this Facility, after the current Task.
	 * 
	 * @param transactionid		transaction id of next transaction
	 * @param immediate			true if the transaction should be executed immediately
	 */
	public void setNextTransactionId(String transactionid, boolean immediate);
	
	/**
	 * Reports the immediate flag last given to setNextTransactionId.
	 */
	public boolean isNextTransactionImmediate();
	
	/**
	 * Terminate a transaction.  Once released by the Transaction Manager, depending on the
	 * state of the next transaction for this Transaction Service.
	 */
	public void endActivity();
	
	/**
	 * Get the next commarea to pass for the next Task, if any.
	 * 
	 * @return  commarea for next Task, if any
	 * @see #endActivity()
	 */
	public CommArea getNextCommArea();
	
	/**
	 * Set the next commarea to pass for the next Task, if any.
	 * 
	 * @param commarea		commarea for next Task
	 * @see #endActivity()
	 */
	public void setNextCommArea(CommArea commarea);
	
	/**
	 * Get the next communication channel to pass for the next Task, if any.
	 * 
	 * @return  communication channel for next Task, if any
	 */
	public CommChannel getNextCommChannel();
	
	/**
	 * Set the next communication channel to pass for the next Task, if any.
	 * 
	 * @param commchannel		communication channel for next Task
	 * @see #endActivity()
	 */
	public void setNextCommChannel(CommChannel commchannel);
	
	/**
	 * Get the Program executed via XCTL, if any.
	 * 
	 * @return  Program executed via XCTL
	 */
	public Program getXCTLProgram();
	
	/**
	 * Set the Program to run via XCTL.  This option requires a TerminalBuffer. 
	 * 
	 * @param program			Program that should run via XCTL
	 * @see #setNextTransactionId(String, boolean)
	 */
	public void setXCTLProgram(Program program);
	
	/**
	 * Perform a conversational interaction.  This is a combination of CONVERSE and EXTRACT ATTACH.
	 * 
	 * @param command		conversational interaction parameters
	 * @return  results of the interaction
	 */
	public BridgeCommandResult converse(BridgeConversationCommand command);
	
	/**
	 * Send data and instructions to the Client controlled by the current Facility.
	 * 
	 * @param command		send command instructions
	 * @return  a BridgeCommandResult containing conversation information
	 */
	public BridgeCommandResult send(BridgeSendCommand command);
	
	/**
	 * Set the aid value as the result of an ENDOUTPUT receive command.
	 * 
	 * @param result		result of the receive
	 */
	public void setReceiveResult(BridgeCommandResult result);

	/**
	 * Get information from the Client controlled by the current Facility.
	 * 
	 * @param command		receive command instructions
	 * @param prevCommand	previously issued command
	 * @return  the results of the requested receive
	 */
	public BridgeCommandResult receive(BridgeReceiveCommand command,Object prevCommand);
	
	/**
	 * Establish a conversation between the transaction associated with the current Facility and a new transaction.
	 * 
	 * @param process			Conversational process requested by this Facility
	 * @param resource			Conversational resource provided to the new transaction
	 * @param rprocess			Conversational process requested by the new transaction
	 * @param rresource			Conversational resource provided by the new transaction
	 * @param defaultCreate		true if a default resource can be created
	 * @return  a BridgeCommandResult containing the state of the conversation
	 */
	public BridgeCommandResult allocate(String process, String resource, String rprocess, String rresource, boolean defaultCreate);
	
	/**
	 * Retrieve an existing conversation from the conversation dataset.
	 * 
	 * @param process		Conversational process requested by this Facility
	 * @param resource		Conversational resource provided to the new transaction
	 * @return  a ConversationBridgeFacility encapsulating the conversation
	 */
	public ConversationBridgeFacility getConversation(String process, String resource);
	
	/**
	 * Store a new conversation in the conversational resource dataset.
	 * 
	 * @param conversationId			unique conversation identifier
	 * @param conversationControl		conversation metadata
	 */
	public void buildAttach(String conversationId, BridgeAttachHeaderControlBlock conversationControl);
	
	/**
	 * Retrieve an existing conversation from the conversation dataset.
	 * 
	 * @param convid		conversation identifier
	 * @param process		Conversational process requested by this Facility
	 * @param resource		Conversational resource provided to the new transaction
	 * @return  a BridgeAttachHeaderControlBlock derived from the received conversation block
	 */
	public BridgeAttachHeaderControlBlock extractAttach(String convid, String process, String resource);
	
	/**
	 * Mark the current task as WAIT.
	 */
	public void waitSignal();
	
	/**
	 * Free the current conversation.
	 * 
	 * @return  the state of the conversation
	 */
	public int free();
	
	/**
	 * Copy a set of arbitrary data to the client device for display.
	 * 
	 * @param ante			
	 * @param post
	 * @param body
	 */
	public void issueCopy(String ante, char post, boolean body);
	
	/**
	 * Disconnect the communication channel between client and server.
	 */
	public void issueDisconnect();
	
	/**
	 * Print the contents of a paging buffer.
	 */
	public void issuePrint();
	
	/**
	 * End transaction execution.
	 * 
	 * @param paging
	 * @param release
	 */
	public void issueEnd(boolean paging, boolean release);
	
	/**
	 * Issue an End-Of-Data-Stream.
	 */
	public void issueEODS();
	
	/**
	 * Erase all unprotected fields.
	 * 
	 * @param env
	 * @param keyPressed
	 */
	public void issueEraseAllUnprotectedFields(TransactionEnvironment env, boolean keyPressed);
	
	/**
	 * Replace current executing Program with the designated program.
	 * 
	 * @param program
	 * @param release
	 */
	public void issueLoad(String program, boolean release);
	
	/**
	 * Transmit work request to another environment.
	 * 
	 * @param term
	 * @param commarea
	 * @param isconvid
	 * @param procname
	 * @param synconret
	 */
	public void issuePass(String term, byte[] commarea, boolean isconvid, String procname, boolean synconret);
	
	/**
	 * Create a BridgeCommand.
	 * 
	 * @param type		command type
	 * @return  the constructed command
	 */
	public BridgeCommand createBridgeCommand(int type);
	
	/**
	 * Retrieve the System error stream
	 * @return the System error stream
	 * @throws IOException if anything goes wrong
	 */
	public OutputStream getConsoleErrorStream() throws IOException;
	
	/**
	 * Retrieve the System output stream
	 * @return the System output stream
	 * @throws IOException if anything goes wrong
	 */
	public OutputStream getConsoleOutputStream() throws IOException;
	
	/**
	 * Retrieve the System input stream
	 * @return the System input stream
	 * @throws IOException if anything goes wrong
	 */
	public InputStream getConsoleInputStream() throws IOException;
	
	/**
	 * Write a block of "blob" data to the Facility.
	 * 
	 * @param blob		blob data
	 */
	public void dump(Object blob);
	
	/**
	 * Write a block of labeled "blob" data to the Facility.
	 * 
	 * @param label		data label
	 * @param blob		blob data
	 */
	public void dump(String label, Object blob);

	/**
	 * Set the basic authentication string for Routing support
	 * @param basicAuth		basic authentication string
	 */
	public default void setBasicAuth(String basicAuth) {}
	
	/**
	 * Get the basic authentication string for Routing support
	 * @return the basic authentication string, or null
	 */
	public default String getBasicAuth() {return null;}
}
