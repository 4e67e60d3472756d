/*
 * Declares what a transaction's principal facility offers. It gives task and user details and
 * holds what runs next: transaction id, immediate flag, communication area or channel, and
 * transfer program. It also covers terminal-style exchanges carried by command objects,
 * cross-system conversation calls, console streams and dumps. createBridgeCommand builds a command
 * from an int classification, and send, receive or converse take that command and return a
 * BridgeCommandResult. The basic-auth pair has default bodies that store nothing and return null,
 * so implementers that ignore it still compile.
 */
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

public interface BridgeFacility extends TransactionService {
	
	public TaskInfo getCurrentTaskInformation();
	
	public SecurityInterface getUserSecurityInterface();
	
	public int getFCI();
	
	public String getFacilityId();
	
	/**
	 * Paired with setNextTransactionId. In DefaultBridgeFacility, a null id here always comes with
	 * isNextTransactionImmediate returning false.
	 */
	public String getNextTransactionId();
	
	public void setNextTransactionId(String nextTransactionId, boolean startImmediate);
	
	public boolean isNextTransactionImmediate();
	
	public void endActivity();
	
	public CommArea getNextCommArea();
	
	public void setNextCommArea(CommArea commArea);
	
	public CommChannel getNextCommChannel();
	
	public void setNextCommChannel(CommChannel commChannel);
	
	public Program getXCTLProgram();
	
	public void setXCTLProgram(Program xctlProgram);
	
	/**
	 * converse, send and receive each take a command of the matching subtype, which can be built
	 * through createBridgeCommand.
	 */
	public BridgeCommandResult converse(BridgeConversationCommand command);
	
	public BridgeCommandResult send(BridgeSendCommand command);
	
	public void setReceiveResult(BridgeCommandResult command);
	
	public BridgeCommandResult receive(BridgeReceiveCommand command, Object data);
	
	/*
	 * 
	 * Cross-Region and Cross Environment Operations
	 * 
	 */
	
	public BridgeCommandResult allocate(String applId, String systemId, String profileId, String userId, boolean abendFlag);
	
	/**
	 * Returns another facility type for a named remote system, which the conversation subtype can
	 * then drive.
	 */
	public ConversationBridgeFacility getConversation(String applId, String systemId);
	
	public void buildAttach(String profileId, BridgeAttachHeaderControlBlock ahcb);
	
	public BridgeAttachHeaderControlBlock extractAttach(String profileId, String applId, String systemId);
	
	public void waitSignal();

	public int free();
	
	public void issueCopy(String tsq, char qualifier, boolean altView);
	
	public void issueDisconnect();


	public void issuePrint();
	
	public void issueEnd(boolean stationary, boolean checkpoint);
	
	public void issueEODS();
	
	public void issueEraseAllUnprotectedFields(TransactionEnvironment env, boolean leaveModified);
	
	public void issueLoad(String tsq, boolean purge);
	
	public void issuePass(String tsq, byte[] field, boolean homeSystem, String purge, boolean preceding);
	
	
	/*
	 * 
	 * Communications-Related operations
	 * 
	 * 
	 */
	
	//Factory for bridge commands
	public BridgeCommand createBridgeCommand(int bridgeCommandClassification);

	/*
	 * 
	 * Specific Streams pointed to physical elements external to application.
	 * 
	 */

	public OutputStream getConsoleErrorStream() throws IOException;
	
	/**
	 * DefaultBridgeFacility returns null from all three console stream methods, so callers must
	 * handle a missing stream.
	 */
	public OutputStream getConsoleOutputStream() throws IOException;
	
	public InputStream getConsoleInputStream() throws IOException;
	
	public void dump(Object data);
	
	public void dump(String label, Object object);

	/**
	 * The default does nothing, so getBasicAuth keeps returning null unless an implementation
	 * overrides both methods.
	 */
	public default void setBasicAuth(String basicBase64) {};

	public default String getBasicAuth() {
		return null;
	}
}
