package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.controller.bms.BMSReceiveCommand;
import com.welbenex.etp.presentation.controller.bms.BMSReceiveMapCommand;
import com.welbenex.etp.presentation.controller.bms.BMSReceivePartitionCommand;
import com.welbenex.etp.presentation.controller.bms.BMSReceiveResult;
import com.welbenex.etp.presentation.controller.bms.BMSRouteCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendControlCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendMapCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendPageCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendPartitionSetCommand;
import com.welbenex.etp.presentation.controller.bms.BMSSendTextCommand;
import com.welbenex.etp.presentation.controller.bms.BMSStatus;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts bridge terminal commands into BMS commands, runs them on the BMSController, and turns
 * any controller failure into a TransactionException carrying the BMS status codes.
 */
public class DefaultTerminalBridgeFacility extends DefaultBridgeFacility
implements TerminalBridgeFacility 
{
	private BMSController controller;
	private DefaultTerminalInfo terminalInfo;
	private int previousCPOSN;
	/**
	 * Cursor position and AID captured from the controller in updateValuesBeforeTransaction,
	 * before the transaction runs.
	 */
	private char previousAID;
	
	public DefaultTerminalBridgeFacility(String applId, String sysId, String termId, String userId, String transId, String qName, TaskRetrieveData[] taskRetrieveData, String startCode, int taskNumber, byte[] termCode, BMSController controller) {
		super(applId, sysId, termId, userId, transId, qName, taskRetrieveData, startCode, taskNumber, termCode);
		this.controller = controller;
		this.terminalInfo = new DefaultTerminalInfo();
	}	
	
	public TerminalInfo getTerminalInformation() {
		return terminalInfo;
	}	

	public void purgeMessage() {
		boolean success = controller.purgeMessage();
		if (!success) {
			BMSStatus status = controller.getBMSStatus();
			throw new TransactionException(status.getAbendCode(), status.getMessage(), status.getResponseCode(), status.getResponseCode2());
		}
	}

	public void route(BridgeRouteCommand command) {
		// Command type codes passed to createBMSCommand match the type values used by send and
		// receive; the returned command is cast to the class expected for each code.
		BMSRouteCommand rt = (BMSRouteCommand)BMSController.createBMSCommand(48);
		rt.setErrorTerm(command.getErrorTerm());
		rt.setLogicalDeviceCode(command.getLogicalDeviceCode());
		rt.setList(command.getList());
		rt.setNlEom(command.isNlEom());
		rt.setOpClass(command.getOpClass());
		rt.setReqId(command.getReqId());
		rt.setRouteTime(command.getRouteTime());
		rt.setTitle(command.getTitle());
		boolean success = controller.route(rt);
		if (!success) {
			BMSStatus status = controller.getBMSStatus();
			throw new TransactionException(status.getAbendCode(), status.getMessage(), status.getResponseCode(), status.getResponseCode2());
		}
	}

	public BridgeCommandResult send(BridgeSendCommand command)
	{
		BMSSendCommand sendCommand = null;

		int type = command.getType();
		// Each type code must come with a command of the matching Bridge subclass, or the cast
		// throws ClassCastException. Types 2 and 3 use the same initialisation, and so do 6 to 8;
		// only the code passed to createBMSCommand differs.
		switch(type) {

			case 1:
				BMSSendControlCommand sendControl = (BMSSendControlCommand)BMSController.createBMSCommand(1);
				BridgeSendControlCommand scc = (BridgeSendControlCommand)command;
				sendControl.initControl(scc.getCursor(), scc.isFormfeed(), scc.getErase(), scc.getControlCode(), scc.getMSR(), scc.getLogicalDeviceCode(), 
					scc.getOutPartition(), scc.getPartitionToActivate(), scc.isAccumulate(), scc.getMode(), scc.getReqId());
				sendCommand = sendControl;				
				break;

			case 2:
				BMSSendMapCommand sendMap = (BMSSendMapCommand)BMSController.createBMSCommand(2);
				BridgeSendMapCommand smc = (BridgeSendMapCommand)command;
				//init the control portion of the command
				sendMap.initControl(smc.getCursor(), smc.isFormfeed(), smc.getErase(), smc.getControlCode(), smc.getMSR(), smc.getLogicalDeviceCode(), 
					smc.getOutPartition(), smc.getPartitionToActivate(), smc.isAccumulate(), smc.getMode(), smc.getReqId());
				//init the map portion of the command
				sendMap.initMap(smc.getName(), smc.getMapSet(), smc.getFrom(), smc.getLength(), smc.isMapOnly(), 
					smc.isDataOnly(), smc.isImplydata(), smc.getMappingDev(), smc.isNlEom(), smc.getFmhParm(), smc.isNoFlush());
				sendCommand = sendMap;
				break;

			case 3:	
				BMSSendMapCommand sendMapAsis = (BMSSendMapCommand)BMSController.createBMSCommand(3);
				BridgeSendMapCommand same = (BridgeSendMapCommand)command;
				//init the control portion of the command
				sendMapAsis.initControl(same.getCursor(), same.isFormfeed(), same.getErase(), same.getControlCode(), same.getMSR(), same.getLogicalDeviceCode(), 
					same.getOutPartition(), same.getPartitionToActivate(), same.isAccumulate(), same.getMode(), same.getReqId());
				//init the map portion of the command
				sendMapAsis.initMap(same.getName(), same.getMapSet(), same.getFrom(), same.getLength(), same.isMapOnly(), 
					same.isDataOnly(), same.isImplydata(), same.getMappingDev(), same.isNlEom(), same.getFmhParm(), same.isNoFlush());
				sendCommand = sendMapAsis;
				break;

			case 4:
				BMSSendPageCommand sendPage = (BMSSendPageCommand)BMSController.createBMSCommand(4);
				BridgeSendPageCommand spc = (BridgeSendPageCommand)command;
				//init the send page parameters
				sendPage.init(spc.isRelease(), spc.isRetain(), spc.getTransId(), spc.getTrailer(), spc.getAutopage(), spc.isOperPurge(), spc.getFmhParm(), spc.getMode(), spc.isLast());
				sendCommand = sendPage;				
				break;

			case 5:
				BMSSendPartitionSetCommand partition = (BMSSendPartitionSetCommand)BMSController.createBMSCommand(5);
				BridgeSendPartitionSetCommand spsc = (BridgeSendPartitionSetCommand)command;
				//set the name of the partition to set as active
				partition.setName(spsc.getName());
				sendCommand = partition;
				break;

			case 6:
				BMSSendTextCommand sendText = (BMSSendTextCommand)BMSController.createBMSCommand(6);
				BridgeSendTextCommand stc = (BridgeSendTextCommand)command;
				//init the control portion of the command
				sendText.initControl(stc.getCursor(), stc.isFormfeed(), stc.getErase(), stc.getControlCode(), stc.getMSR(), stc.getLogicalDeviceCode(), 
					stc.getOutPartition(), stc.getPartitionToActivate(), stc.isAccumulate(), stc.getMode(), stc.getReqId());
				//set the text portion of the command
				sendText.initText(stc.getFrom(), stc.getLength(), stc.isNlEom(), stc.getJustify(), stc.getHeader(), stc.getTrailer(), stc.getFmhParm());
				sendCommand = sendText;
				break;

			case 7:
				BMSSendTextCommand sendTextDataOnly = (BMSSendTextCommand)BMSController.createBMSCommand(7);
				BridgeSendTextCommand stdoc = (BridgeSendTextCommand)command;
				//init the control portion of the command
				sendTextDataOnly.initControl(stdoc.getCursor(), stdoc.isFormfeed(), stdoc.getErase(), stdoc.getControlCode(), stdoc.getMSR(), stdoc.getLogicalDeviceCode(), 
					stdoc.getOutPartition(), stdoc.getPartitionToActivate(), stdoc.isAccumulate(), stdoc.getMode(), stdoc.getReqId());
				//set the text portion of the command
				sendTextDataOnly.initText(stdoc.getFrom(), stdoc.getLength(), stdoc.isNlEom(), stdoc.getJustify(), stdoc.getHeader(), stdoc.getTrailer(), stdoc.getFmhParm());
				sendCommand = sendTextDataOnly;
				break;

			case 8:
				BMSSendTextCommand sendTextAsis = (BMSSendTextCommand)BMSController.createBMSCommand(8);
				BridgeSendTextCommand stc5 = (BridgeSendTextCommand)command;
				//init the control portion of the command
				sendTextAsis.initControl(stc5.getCursor(), stc5.isFormfeed(), stc5.getErase(), stc5.getControlCode(), stc5.getMSR(), stc5.getLogicalDeviceCode(), 
					stc5.getOutPartition(), stc5.getPartitionToActivate(), stc5.isAccumulate(), stc5.getMode(), stc5.getReqId());
				//set the text portion of the command
				sendTextAsis.initText(stc5.getFrom(), stc5.getLength(), stc5.isNlEom(), stc5.getJustify(), stc5.getHeader(), stc5.getTrailer(), stc5.getFmhParm());
				sendCommand = sendTextAsis;
				break;

			default:
				//invalid request, so throw transaction exception
				throw new TransactionException(132);
		}

		//pass the command to the controller to be executed
		boolean success = controller.send(sendCommand);
		if (!success) {
			BMSStatus status = controller.getBMSStatus();
			throw new TransactionException(status.getAbendCode(), status.getMessage(), status.getResponseCode(), status.getResponseCode2());
		}

		// A successful send always returns null; callers get no result object.
		return null;
	}

	public BridgeCommandResult receive(BridgeReceiveCommand command, Object parm5)
	{
		BMSReceiveCommand receiveCommand = null;

		int type = command.getType();
		switch(type) {

			case 17:
				BMSReceiveMapCommand receiveMap = (BMSReceiveMapCommand)BMSController.createBMSCommand(17);
				BridgeReceiveMapCommand rmc = (BridgeReceiveMapCommand)command;
				// Terminal receives read from the input partition; otherwise the map is built from
				// the supplied from/length data.
				if (rmc.isTerminal()) {
					receiveMap.initMap(rmc.getName(), rmc.getMapSet(), rmc.isASIS(), rmc.getInPartition());
				}
				else {
					receiveMap.initMap(rmc.getName(), rmc.getMapSet(), rmc.getFrom(), rmc.getLength());
				}
				receiveCommand = receiveMap;
				break;

			case 18:
				BMSReceiveMapCommand receiveMapAsis = (BMSReceiveMapCommand)BMSController.createBMSCommand(18);
				BridgeReceiveMapCommand rmc5 = (BridgeReceiveMapCommand)command;
				if (rmc5.isTerminal()) {
					receiveMapAsis.initMap(rmc5.getName(), rmc5.getMapSet(), rmc5.isASIS(), rmc5.getInPartition());
				}
				else {
					receiveMapAsis.initMap(rmc5.getName(), rmc5.getMapSet(), rmc5.getFrom(), rmc5.getLength());
				}
				receiveCommand = receiveMapAsis;
				break;

			case 19:
				BMSReceivePartitionCommand receivePartition = (BMSReceivePartitionCommand)BMSController.createBMSCommand(19);
				BridgeReceivePartitionCommand rpc = (BridgeReceivePartitionCommand)command;
				receivePartition.setASIS(rpc.isASIS());
				receivePartition.setName(rpc.getName());
				receiveCommand = receivePartition;
				break;

			default:
				throw new TransactionException(132);		
		}		

		//pass the command to the controller to be executed
		BMSReceiveResult result = controller.receive(receiveCommand, parm5);
		// A null result is the controller's failure signal; the details come from getBMSStatus.
		if (result==null) {
			BMSStatus status = controller.getBMSStatus();
			throw new TransactionException(status.getAbendCode(), status.getMessage(), status.getResponseCode(), status.getResponseCode2());
		}

		BridgeCommandResult commandResult = new BridgeCommandResult();
		commandResult.setData(result.getData());
		commandResult.setCursorPosition(result.getCursorPosition());
		commandResult.setAID(result.getAID());
		return commandResult;
	}

	public int free() {
		throw new TransactionException(61);
	}

	public void issueCopy(String parm1, char parm2, boolean parm3) {
		throw new TransactionException(132);
	}

	public void issueDisconnect() {
		//setting this to null will have the effect of immediately 
		//attempting to terminate this conversation.
		this.setNextTransactionId(null, true);
	}

	public void issuePrint() {
		throw new TransactionException(132);
	}

	public void issueEraseAllUnprotectedFields(TransactionEnvironment env, boolean parm1) {
		//We need to send out the current, blank map as indicated by the input, so we just 
		//call sendMap using the currently loaded map/mapset
		try {
			BMSController controller = getController();
			String mapname = controller.getCurrentActivePartition().getMap().getName();
			String mapsetname = controller.getCurrentActivePartition().getMapSet().getName();
			// With no mapset name, the map name is used in its place.
			if (mapsetname==null) {
				mapsetname = mapname;
			}
			if (mapname != null && mapsetname != null) {
				//Construct the dynamic CICS call to EXEC BMS SENDMAP
				TransactionTags tags = TransactionTags.valueOf(new String [] {"EIBRSRCE", "ERASEAUP", "MAP", "MAPSET", "SEND"});
				Object [] parm = new Object [] {null /*EIBRSRCE*/, null /*ERASEAUP*/, mapname /*MAP*/, mapsetname /*MAPSET*/, null /*SEND*/};
				
				//Issue the DynamicCall
				env.obtainServiceBasicMappingSupport(null).sendMap(env, tags, parm);
			}
		}
		catch (NullPointerException e) {
			//No current map, so just don't send an erase command
		}
	}

	public SecurityCommandResponse signon(TransactionEnvironment env, String userid, char [] password, char[] newPassword, String groupID, String language, char nationalLanguage, byte [] encryptedPassword) {
		//Get the default userid
		String defaultUser = env.getParameter("dfltuser");
		// When no dfltuser parameter is set, CICSUSER is the default user.
		defaultUser = (defaultUser==null)?"CICSUSER":defaultUser;

		//If this task is running under another user, then we throw an exception,
		//it is already signed on.
		boolean notDefaultUser = false;
		String taskUserID = this.getCurrentTaskInformation().getUserId();
		notDefaultUser = (taskUserID!=null)?!((defaultUser.equals(taskUserID))):notDefaultUser;
		// Signed on as someone other than the default user, and a different userid is requested.
		if (notDefaultUser && !(taskUserID.equals(userid))) {
			throw new TransactionException("The terminal is already signed on", 16, 9);
		}
		// The requested userid is already the task's user.
		if (taskUserID != null && taskUserID.equals(userid)) {
			throw new TransactionException("The user is already signed on", 16, 29);
		}

		//Fall back to a JAAS security manager if none has been set
		if(externalSecurityManager == null) {
			externalSecurityManager = new SecurityJAAS(env);
		}
		SecurityCommandResponse response = externalSecurityManager.verifyPassword(userid, password);
		if (response.getResponseCode()==0) {
			// A new password is applied only after the current one verifies, and only if it is
			// non-empty and does not start with a blank.
			if (newPassword!=null && newPassword.length>0 && newPassword[0]!=' ') {
				response = externalSecurityManager.changePassword(userid, password, newPassword);
			}
		}
		// The task's user and terminal language change only when every security step returned code
		// 0.
		if (response.getResponseCode()==0) {
			//Sign on the user
			this.currentTaskInfo.setUserId(userid);
			//Set information in the terminal information  for the language in use etc...
			terminalInfo.setLanguageInUse(language);
			terminalInfo.setNationalLanguageInUse(nationalLanguage);
		}
		return response;
	}

	public void signoff(TransactionEnvironment env) {
		//Get the default userid
		String defaultUser = env.getParameter("dfltuser");
		defaultUser = (defaultUser==null)?"CICSUSER":defaultUser;

		//Signing off is only possible when a user other than the default
		//user is signed on, so throw an exception here if this is not the case
		boolean notDefaultUser = false;
		String taskUserID = this.getCurrentTaskInformation().getUserId();
		notDefaultUser = (taskUserID!=null)?!((defaultUser.equals(taskUserID))):notDefaultUser;
		// Only a non-null, non-default task user can sign off.
		if (!notDefaultUser)
		{
			throw new TransactionException("Not signed on", 16, 1);
		}
		currentTaskInfo.setUserId(defaultUser);
		//NLI default value 'E'.
		char nli = 'E';		
		String nli_parm = env.getParameter("natlang");
		// Uses the natlang parameter only when it is exactly one character; otherwise keeps 'E'.
		if(nli_parm != null && nli_parm.length() == 1) nli = nli_parm.charAt(0);
		terminalInfo.setNationalLanguageInUse(nli);
	    //LIU Should be default if not set
		String lang = env.getParameter("language");
		// Defaults the language to ENU when no language parameter is set.
		lang = (lang==null)?"ENU":lang;
		terminalInfo.setLanguageInUse(lang);
	}		

	public void initialize(TransactionEnvironment parm1) {
		super.initialize(parm1);
	}

	public void commit() throws TransactionException {
		//Approximate CICS SYNCPOINT by flushing the pending output.
		try {
			FormPresenter presenter = controller.getFormPresenter();
			// An IOException from flush is ignored, so commit does not report output failures.
			presenter.flush();
		} catch (IOException e) { }
	}		

	public void rollback() throws TransactionException {
		//Approximate the CICS syncpoint rollback command
		controller.purgeMessage(); 
	}		

	@Override
	public OutputStream getConsoleErrorStream() throws IOException {
		return controller.getFormPresenter().getConsoleErrorStream();
	}

	@Override
	public OutputStream getConsoleOutputStream() throws IOException {
		return controller.getFormPresenter().getConsoleOutputStream();
	}

	@Override
	public InputStream getConsoleInputStream() throws IOException {
		return controller.getFormPresenter().getConsoleInputStream();
	}

	@Override
	public void dump(String prefix, Object dump) {
		//Get the form presenter for writing the output
		FormPresenter presenter = controller.getFormPresenter();
		//If the object to be dumped is a throwable then print its stack trace,
		//otherwise its string value is printed.
		if (dump instanceof Throwable)
		{
			if (dump instanceof HandledTransactionException) {
				HandledTransactionException hte = (HandledTransactionException)dump;
				// Handled exceptions are stored in the HTTP session rather than printed.
				env.getHttpSession().setAttribute("_handle_exception", hte);
			}
			else {
				if (prefix!=null) {
					presenter.dump(prefix+":  Exception Stack Trace:");
				} else {
					presenter.dump("Exception Stack Trace:");
				}
				presenter.dump((Throwable)dump);
			}
		}
		else { //it is not a throwable, so just simply print its string value
			String dmp = null;
			if (dump instanceof byte[]) {
				try {
					// Bytes are decoded with the platform default charset.
					dmp = new String((byte[])dump);
				} catch (RuntimeException e) { dmp = String.valueOf(dump); }
			} else {
				dmp = String.valueOf(dump);
			}
			if (prefix!=null) {
				presenter.dump(prefix+": "+dmp );				
			} else {
				presenter.dump(dmp);
			}
		}
	}

	public int getCursorPosition() {
		return previousCPOSN;
	}	
	private void setCursorPosition(int position) {
		this.previousCPOSN = position;
	}
	
	public char getAID() {
		return this.previousAID;
	}	
	
	public void setAID(char aid) {		
		this.previousAID = aid;
	}

	public void updateValuesBeforeTransaction(FormRequest formRequest) {
		controller.updateFormRequest(formRequest);
		// Refreshes the controller from the request first, then reads the cursor position and AID
		// back from it, so the stored values reflect this request.
		setCursorPosition(controller.getCursorPosition());
		setAID(controller.getAID());
	}

	public BMSController getController() {
		return controller;
	}
	
}
