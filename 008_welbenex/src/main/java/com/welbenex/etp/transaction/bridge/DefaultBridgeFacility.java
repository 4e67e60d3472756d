/*
 * Implements BridgeFacility by keeping the task description and the next-step state (transaction
 * id, immediate flag, comm area, channel, transfer program) in fields. The exchange operations,
 * the cross-system operations and the issue* operations all throw TransactionException instead.
 * The constructors fill a DefaultTaskInfo from their arguments and use the runtime class to record
 * whether the task counts as terminal- or conversation-initiated. initialize builds the JAAS
 * security interface after the superclass setup. createBridgeCommand maps int codes to new command
 * objects, and dump writes labels, text, byte arrays or stack traces to standard error.
 */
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

public class DefaultBridgeFacility extends DefaultTransactionService implements BridgeFacility {
	
	/**
	 * Every dump call writes here, and the value is read from System.err when the object is
	 * created.
	 */
	private PrintStream dumpDevice = System.err;


	/**
	 * Stays null until initialize runs, so getUserSecurityInterface returns null before then.
	 */
	protected SecurityJAAS externalSecurityManager;
	
	protected DefaultTaskInfo currentTaskInfo;
	
	protected String facilityId;
	
	protected int FCI;
	
	protected BridgeCommandResult receiveResult;
	
	protected String nextTransactionId;
	
	protected boolean immediate;
	
	protected CommArea nextCommArea;
	
	protected CommChannel nextCommChannel;
	
	protected Program xctlProgram;
	
	protected String basicBase64;
	
	/**
	 * Passes no terminal id, an FCI of 0x0000 and no term code, so a facility built this way has a
	 * null facility id.
	 */
	public DefaultBridgeFacility(String applId, String systemId, String userId, String transactionId, String queueName, TaskRetrieveData[] initData, String startCode){
		this(applId, systemId, null, userId, transactionId, queueName, initData, startCode, 0x0000, null);
	}

	protected DefaultBridgeFacility(String applId, String systemId, String terminalId, String userId, String transactionId, String queueName, TaskRetrieveData[] initData, String startCode, int bridgeFacilityFCI, byte[] termCode){
		// These checks run in the base constructor against this, so they see the concrete
		// subclass. A class that is both kinds is recorded only as terminal-initiated.
		boolean isTerminal = (this instanceof TerminalBridgeFacility);
		boolean isConversation = !isTerminal && (this instanceof ConversationBridgeFacility);
		
		currentTaskInfo = new DefaultTaskInfo();
		
		currentTaskInfo.setApplId(applId);
		currentTaskInfo.setSystemId(systemId);
		currentTaskInfo.setTerminalId(terminalId);
		currentTaskInfo.setUserId(userId);
		currentTaskInfo.setTransactionId(transactionId);
		currentTaskInfo.setQueueName(queueName);
		currentTaskInfo.addTaskRetrieveData(initData);
		currentTaskInfo.setStartCode(startCode);
		currentTaskInfo.setTerminalInitiatedTask(isTerminal);
		currentTaskInfo.setConversationInitiatedTask(isConversation);
		currentTaskInfo.setTermCode(termCode);
		
		FCI = bridgeFacilityFCI;
		// The facility id is simply the terminal id, so it is null whenever no terminal was given.
		facilityId = terminalId;
	}
	
	public void addTaskRetrieveData(TaskRetrieveData retrieveData){
		this.currentTaskInfo.addTaskRetrieveData(retrieveData);
		
	}

	@Override
	public void setBasicAuth(String basicBase64) {
		this.basicBase64 = basicBase64;
	}

	@Override
	public String getBasicAuth() {
		return this.basicBase64;
	}

	@Override
	public TaskInfo getCurrentTaskInformation() {
		return currentTaskInfo;
	}

	@Override
	public SecurityInterface getUserSecurityInterface(){
			return externalSecurityManager;
	}
	
	@Override
	public int getFCI() {
		return FCI;
	}

	@Override
	public String getFacilityId() {
		return facilityId;
	}

	@Override
	public BridgeCommandResult converse(BridgeConversationCommand command) {
		// send, receive and converse share this exception code, so a caller gets an exception
		// unless a subclass overrides them.
		throw new TransactionException(16);
	}

	@Override
	public BridgeCommandResult send(BridgeSendCommand command) {
		throw new TransactionException(16);
	}

	@Override
	public void setReceiveResult(BridgeCommandResult command) {
		receiveResult = command;
	}

	@Override
	public String getNextTransactionId() {
		return nextTransactionId;
	}

	@Override
	public void setNextTransactionId(String nextTransactionId,
			boolean startImmediate) {
		this.nextTransactionId = nextTransactionId;
		// A null id forces immediate to false whatever startImmediate says. For example, (null,
		// true) leaves isNextTransactionImmediate false, so the flag is only set alongside a real
		// next transaction.
		if (nextTransactionId == null)
			immediate = false;
		else
			immediate = startImmediate;
	}

	@Override
	public boolean isNextTransactionImmediate() {
		return immediate;
	}

	@Override
	public void endActivity() {
	}

	@Override
	public CommArea getNextCommArea() {
		return nextCommArea;
	}

	@Override
	public void setNextCommArea(CommArea commArea) {
		nextCommArea = commArea;
	}

	@Override
	public CommChannel getNextCommChannel() {
		return nextCommChannel;
	}

	@Override
	public void setNextCommChannel(CommChannel commChannel) {
		nextCommChannel = commChannel;
	}

	@Override
	public Program getXCTLProgram() {
		return xctlProgram;
	}

	@Override
	public void setXCTLProgram(Program xctlProgram) {
		this.xctlProgram = xctlProgram;
	}

	@Override
	public BridgeCommandResult receive(BridgeReceiveCommand command,
			Object readDestination) {
		throw new TransactionException(16);
	}

	@Override
	public BridgeCommandResult allocate(String systemId,
			String replyDestinationName, String userId,
			String transactionId, boolean blockFlag) {
		// The cross-system operations (allocate, getConversation, buildAttach, extractAttach,
		// waitSignal, issueCopy) all throw this one code.
		throw new TransactionException(132);
	}

	@Override
	public ConversationBridgeFacility getConversation(String systemId,
			String transactionId) {
		throw new TransactionException(132);
	}

	@Override
	public void buildAttach(String systemId,
			BridgeAttachHeaderControlBlock ahcb) {
		throw new TransactionException(132);
	}

	@Override
	public BridgeAttachHeaderControlBlock extractAttach(String systemId,
			String replyDestinationName, String applId) {
		throw new TransactionException(132);
	}

	@Override
	public void waitSignal() {
		throw new TransactionException(132);
	}

	@Override
	public int free() {
		// free and most issue* operations throw this second code, while issueCopy uses the
		// cross-system code.
		throw new TransactionException(61);
	}

	@Override
	public void issueCopy(String docToken, char alterX, boolean equivocal) {
		throw new TransactionException(132);
	}

	@Override
	public void issueDisconnect() {
		// Clears only the next transaction id and, through setNextTransactionId, the immediate
		// flag. The next comm area, channel and transfer program are kept.
		this.setNextTransactionId(null, false);
	}

	@Override
	public void issuePrint() {
		throw new TransactionException(61);
	}

	@Override
	public void issueEnd(boolean checkpoint, boolean confirm) {
		throw new TransactionException(61);
	}

	@Override
	public void issueEODS() {
		throw new TransactionException(61);
	}

	@Override
	public void issueEraseAllUnprotectedFields(TransactionEnvironment transaction, boolean checkpoint) {
		throw new TransactionException(61);
	}

	@Override
	public void issueLoad(String programName, boolean startScan) {
		throw new TransactionException(61);
	}

	@Override
	public void issuePass(String tranId, byte[] color, boolean highlight, String blink, boolean reverse) {
		throw new TransactionException(61);
	}

	@Override
	public BridgeCommand createBridgeCommand(int bridgeCommandClassification) {
		// Codes 0x0000 to 0x0008 build send-type commands, 0x0010 to 0x0013 receive-type, 0x0020 a
		// conversation and 0x0030 a route. Some codes reuse a class with different constructor
		// flags, for example 0x0003 giving new BridgeSendMapCommand(true). Any other value, such
		// as 0x0009 or 0x0014, returns null, so callers must check the result.
		switch(bridgeCommandClassification){
		case 0x0000:
			return new BridgeSendTerminalControlCommand();
		case 0x0001:
			return new BridgeSendControlCommand();
		case 0x0002:
			return new BridgeSendMapCommand();
		case 0x0003:
			return new BridgeSendMapCommand(true);
		case 0x0004:
			return new BridgeSendPageCommand();
		case 0x0005:
			return new BridgeSendPartitionSetCommand();
		case 0x0006:
			return new BridgeSendTextCommand();
		case 0x0007:
			return new BridgeSendTextCommand(true, false);
		case 0x0008:
			return new BridgeSendTextCommand(false, true);
		case 0x0010:
			return new BridgeReceiveTerminalControlCommand();
		case 0x0011:
			return new BridgeReceiveMapCommand();
		case 0x0012:
			return new BridgeReceiveMapCommand(true);
		case 0x0013:
			return new BridgeReceivePartitionCommand();
		case 0x0020:
			return new BridgeConversationCommand();
		case 0x0030:
			return new BridgeRouteCommand();
		default:
			return null;
		}
	}

	@Override
	public void initialize(TransactionEnvironment transactionEnvironment){
		// The superclass runs first. The JAAS manager is built only when none exists, so calling
		// initialize again keeps the first instance.
		super.initialize(transactionEnvironment);
		
		if (externalSecurityManager == null)
			externalSecurityManager = new SecurityJAAS(transactionEnvironment);
	}

	@Override
	public OutputStream getConsoleErrorStream() throws IOException{
		return null;
	}
	
	@Override
	public OutputStream getConsoleOutputStream() throws IOException{
		return null;
	}

	@Override
	public InputStream getConsoleInputStream() throws IOException{
		return null;
	}
	
	@Override
	public void dump(Object dumpObject){
		// Passes a null label, so nothing is printed before the content.
		this.dump(null, dumpObject);
	}

	@Override
	public void dump(String dumpLabel, Object dumpObject){
		// Any Throwable raised while printing is caught below, so dump never throws to its caller.
		try{
			// The label and ": " go on the same line as the first line of content.
			if (dumpLabel != null)
				dumpDevice.print(dumpLabel+": ");
			
			// A Throwable prints a header line and its stack trace, then returns without the text
			// conversion below.
			if (dumpObject instanceof Throwable){
				dumpDevice.println("Exception Stack Trace:");
				((Throwable)dumpObject).printStackTrace(dumpDevice);
				return;
			}
			
			Object markObject = null;
			String dumpStr;	
			// Non-byte values go through String.valueOf, so a null object prints "null". Byte
			// arrays are decoded with the platform default charset, and a RuntimeException during
			// decoding falls back to String.valueOf of the array itself.
			if (!(dumpObject instanceof byte[])){
				dumpStr = String.valueOf(dumpObject);
			}
			else{
				try{
					dumpStr = new String((byte[])dumpObject);
				}
				catch(RuntimeException e){
					dumpStr = String.valueOf(dumpObject);
				}
			}
	
			dumpDevice.println(dumpStr);		
		}
		catch(Throwable t){
			
		}
	}
}
