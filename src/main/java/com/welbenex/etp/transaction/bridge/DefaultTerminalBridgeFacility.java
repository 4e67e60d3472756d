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
import com.welbenex.etp.transaction.api.BasicMappingSupport;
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
 * Terminal bridge facility that passes BMS requests to the BMS controller
 * and keeps the terminal and sign-on state of the task.
 */
public class DefaultTerminalBridgeFacility extends
		com.welbenex.etp.transaction.bridge.DefaultBridgeFacility
		implements TerminalBridgeFacility {


	private BMSController controller;
	
	// terminal information
	private DefaultTerminalInfo terminalInfo;
	
	// saved copies of values before and after each
	// screen interaction
	private int previousCPOSN;
	private char previousAID;

	

	// define our constructors
	public DefaultTerminalBridgeFacility
				(
				String applId, 
				String sysId, 
				String termId, 
				String userId, 
		        String transId,
		        String qName,
		        TaskRetrieveData[] retrieveData,
		        String startCode, 
		        int FCI,
		        byte[] termCode, 
		        BMSController controller
		      )
	{
		super
			(
			applId, 
			sysId, 
			termId,
			userId,
			transId,
			qName,
			retrieveData,
			startCode,
			FCI, 
			termCode
			);

		this.controller = controller;
		
		terminalInfo = new DefaultTerminalInfo();
	}

	/**
	 * Return the terminal information
	 */
	public TerminalInfo getTerminalInformation() {
		

	return terminalInfo;
	}

	public void purgeMessage()
	{
	  boolean status = controller.purgeMessage();
	  if(!status)
	  {
	    BMSStatus bmsStatus = controller.getBMSStatus(); 
	    throw new TransactionException(bmsStatus.getAbendCode(), 
	        bmsStatus.getMessage(),
	        bmsStatus.getResponseCode(),
	        bmsStatus.getResponseCode2());
	  }
	}
	
	public void route(BridgeRouteCommand routeCommand)
	{
	  // Route, like the send and receive cases, builds its BMS command from a numeric type code
	  // passed to the controller factory; the cast must match the class that code produces.
	  BMSRouteCommand bmsCommand = (BMSRouteCommand)BMSController.createBMSCommand
	                                (48);
	  bmsCommand.setErrorTerm(routeCommand.getErrorTerm());
	  bmsCommand.setLogicalDeviceCode(routeCommand.getLogicalDeviceCode());
	  bmsCommand.setList(routeCommand.getList());
	  bmsCommand.setNlEom(routeCommand.isNlEom());
	  bmsCommand.setOpClass(routeCommand.getOpClass());
	  bmsCommand.setReqId(routeCommand.getReqId());
	  bmsCommand.setRouteTime(routeCommand.getRouteTime());
	  bmsCommand.setTitle(routeCommand.getTitle());
	  
	  // All controller calls report failure as false or null and leave the detail in the
	  // controller's BMS status, which is turned into a TransactionException with its abend and
	  // response codes.
	  boolean status = controller.route(bmsCommand);
	  if(status == false)
	  { // handle failure
	    BMSStatus bmsStatus = controller.getBMSStatus(); 
	    throw new TransactionException(bmsStatus.getAbendCode(), 
	        bmsStatus.getMessage(),
	        bmsStatus.getResponseCode(),
	        bmsStatus.getResponseCode2());
	  }
	}
	
	public BridgeCommandResult send(BridgeSendCommand sendCommand)
	{
	  BMSSendCommand bmsSendCommand = null;     // General bridge send command
	  int type = sendCommand.getType();
	  // Each case casts the bridge command to the subclass its type code implies; a mismatched
	  // type code and class gives a ClassCastException instead of a transaction error.
	  switch(type)
	  {
	  case BridgeCommand.TYPE_SEND_CONTROL:
	    // This is a control command
	    BMSSendControlCommand bmsCommand = (BMSSendControlCommand)BMSController.createBMSCommand(1);
	    BridgeSendControlCommand bridgeCommand = (BridgeSendControlCommand)sendCommand;
	    bmsCommand.initControl(bridgeCommand.getCursor(),
	        bridgeCommand.isFormfeed(),
	        bridgeCommand.getErase(),
	        bridgeCommand.getControlCode(),
	        bridgeCommand.getMSR(),
	        bridgeCommand.getLogicalDeviceCode(),
	        bridgeCommand.getOutPartition(),
	        bridgeCommand.getPartitionToActivate(),
	        bridgeCommand.isAccumulate(),
	        bridgeCommand.getMode(),
	        bridgeCommand.getReqId());
	    
	    bmsSendCommand = (BMSSendCommand)bmsCommand;
	    break;
	    
	  case BridgeCommand.TYPE_SEND_MAP: // map command
      BMSSendMapCommand bmsSendMapCommand =  (BMSSendMapCommand)BMSController.createBMSCommand(2);
      BridgeSendMapCommand bridgeSendMapCommand = (BridgeSendMapCommand)sendCommand;
      bmsSendMapCommand.initControl(bridgeSendMapCommand.getCursor(),
          bridgeSendMapCommand.isFormfeed(),
          bridgeSendMapCommand.getErase(),
          bridgeSendMapCommand.getControlCode(),
          bridgeSendMapCommand.getMSR(),
          bridgeSendMapCommand.getLogicalDeviceCode(),
          bridgeSendMapCommand.getOutPartition(),
          bridgeSendMapCommand.getPartitionToActivate(),
          bridgeSendMapCommand.isAccumulate(),
          bridgeSendMapCommand.getMode(),
          bridgeSendMapCommand.getReqId());
      bmsSendMapCommand.initMap(bridgeSendMapCommand.getName(),
          bridgeSendMapCommand.getMapSet(),
          bridgeSendMapCommand.getFrom(),
          bridgeSendMapCommand.getLength(),
          bridgeSendMapCommand.isMapOnly(),
          bridgeSendMapCommand.isDataOnly(),
          bridgeSendMapCommand.isImplydata(),
          bridgeSendMapCommand.getMappingDev(),
          bridgeSendMapCommand.isNlEom(),
          bridgeSendMapCommand.getFmhParm(),
          bridgeSendMapCommand.isNoFlush());
      
      bmsSendCommand = (BMSSendCommand)bmsSendMapCommand;
	    break;
	    
	  // Types 2 and 3 copy the same map fields and differ only in the code passed to the factory.
	  case BridgeCommand.TYPE_SEND_MAP_MAPPINGDEV: // map command
      bmsSendMapCommand =  (BMSSendMapCommand)BMSController.createBMSCommand(3);
      bridgeSendMapCommand = (BridgeSendMapCommand)sendCommand;
      bmsSendMapCommand.initControl(bridgeSendMapCommand.getCursor(),
          bridgeSendMapCommand.isFormfeed(),
          bridgeSendMapCommand.getErase(),
          bridgeSendMapCommand.getControlCode(),
          bridgeSendMapCommand.getMSR(),
          bridgeSendMapCommand.getLogicalDeviceCode(),
          bridgeSendMapCommand.getOutPartition(),
          bridgeSendMapCommand.getPartitionToActivate(),
          bridgeSendMapCommand.isAccumulate(),
          bridgeSendMapCommand.getMode(),
          bridgeSendMapCommand.getReqId());
      bmsSendMapCommand.initMap(bridgeSendMapCommand.getName(),
          bridgeSendMapCommand.getMapSet(),
          bridgeSendMapCommand.getFrom(),
          bridgeSendMapCommand.getLength(),
          bridgeSendMapCommand.isMapOnly(),
          bridgeSendMapCommand.isDataOnly(),
          bridgeSendMapCommand.isImplydata(),
          bridgeSendMapCommand.getMappingDev(),
          bridgeSendMapCommand.isNlEom(),
          bridgeSendMapCommand.getFmhParm(),
          bridgeSendMapCommand.isNoFlush());
      
      bmsSendCommand = (BMSSendCommand)bmsSendMapCommand;
      break;
	    
	  case BridgeCommand.TYPE_SEND_PAGE: // page command
      BMSSendPageCommand bmsSendPageCommand =  (BMSSendPageCommand)BMSController.createBMSCommand(4);
      BridgeSendPageCommand bridgeSendPageCommand = (BridgeSendPageCommand)sendCommand;
      
      bmsSendPageCommand.init(bridgeSendPageCommand.isRelease(), 
                              bridgeSendPageCommand.isRetain(), 
                              bridgeSendPageCommand.getTransId(),
                              bridgeSendPageCommand.getTrailer(),
                              bridgeSendPageCommand.getAutopage(), 
                              bridgeSendPageCommand.isOperPurge(), 
                              bridgeSendPageCommand.getFmhParm(), 
                              bridgeSendPageCommand.getMode(), 
                              bridgeSendPageCommand.isLast());
      
      bmsSendCommand = (BMSSendCommand)bmsSendPageCommand;
	    break;

	  case BridgeCommand.TYPE_SEND_PARTNSET: // partition set command
      BMSSendPartitionSetCommand  bmsSendPartitionSetCommand = (BMSSendPartitionSetCommand)BMSController.createBMSCommand(5);
      BridgeSendPartitionSetCommand bridgeSendPartitionSetCommand = (BridgeSendPartitionSetCommand)sendCommand;
      bmsSendPartitionSetCommand.setName(bridgeSendPartitionSetCommand.getName());
      bmsSendCommand = (BMSSendCommand)bmsSendPartitionSetCommand;
      
	    break;
	    
	  case BridgeCommand.TYPE_SEND_TEXT: // text command
      BMSSendTextCommand  bmsSendTextCommand = (BMSSendTextCommand)BMSController.createBMSCommand(6);
      BridgeSendTextCommand bridgeSendTextCommand = (BridgeSendTextCommand)sendCommand;

      bmsSendTextCommand.initControl(bridgeSendTextCommand.getCursor(),
          bridgeSendTextCommand.isFormfeed(),
          bridgeSendTextCommand.getErase(),
          bridgeSendTextCommand.getControlCode(),
          bridgeSendTextCommand.getMSR(),
          bridgeSendTextCommand.getLogicalDeviceCode(),
          bridgeSendTextCommand.getOutPartition(),
          bridgeSendTextCommand.getPartitionToActivate(),
          bridgeSendTextCommand.isAccumulate(),
          bridgeSendTextCommand.getMode(),
          bridgeSendTextCommand.getReqId());
      
      bmsSendTextCommand.initText(bridgeSendTextCommand.getFrom(),
          bridgeSendTextCommand.getLength(), 
          bridgeSendTextCommand.isNlEom(),
          bridgeSendTextCommand.getJustify(),
          bridgeSendTextCommand.getHeader(),
          bridgeSendTextCommand.getTrailer(),
          bridgeSendTextCommand.getFmhParm());
      bmsSendCommand = (BMSSendCommand)bmsSendTextCommand;
      
      
	    break;
	    
	  // Types 6, 7 and 8 all use the text command classes and copy the same fields; only the
	  // factory code differs.
	  case BridgeCommand.TYPE_SEND_TEXT_MAPPED: // text command
      BMSSendTextCommand  bmsSendDataCommand = (BMSSendTextCommand)BMSController.createBMSCommand(7);
      BridgeSendTextCommand bridgeSendDataCommand = (BridgeSendTextCommand)sendCommand;

      bmsSendDataCommand.initControl(bridgeSendDataCommand.getCursor(),
          bridgeSendDataCommand.isFormfeed(),
          bridgeSendDataCommand.getErase(),
          bridgeSendDataCommand.getControlCode(),
          bridgeSendDataCommand.getMSR(),
          bridgeSendDataCommand.getLogicalDeviceCode(),
          bridgeSendDataCommand.getOutPartition(),
          bridgeSendDataCommand.getPartitionToActivate(),
          bridgeSendDataCommand.isAccumulate(),
          bridgeSendDataCommand.getMode(),
          bridgeSendDataCommand.getReqId());
      
      bmsSendDataCommand.initText(bridgeSendDataCommand.getFrom(),
          bridgeSendDataCommand.getLength(), 
          bridgeSendDataCommand.isNlEom(),
          bridgeSendDataCommand.getJustify(),
          bridgeSendDataCommand.getHeader(),
          bridgeSendDataCommand.getTrailer(),
          bridgeSendDataCommand.getFmhParm());
      bmsSendCommand = (BMSSendCommand)bmsSendDataCommand;
  
      break;
      
	  case BridgeCommand.TYPE_SEND_TEXT_NOEDIT: // text command
      BMSSendTextCommand  bmsSendBaseDataCommand = (BMSSendTextCommand)BMSController.createBMSCommand(8);
      BridgeSendTextCommand bridgeSendBaseDataCommand = (BridgeSendTextCommand)sendCommand;

      bmsSendBaseDataCommand.initControl(bridgeSendBaseDataCommand.getCursor(),
          bridgeSendBaseDataCommand.isFormfeed(),
          bridgeSendBaseDataCommand.getErase(),
          bridgeSendBaseDataCommand.getControlCode(),
          bridgeSendBaseDataCommand.getMSR(),
          bridgeSendBaseDataCommand.getLogicalDeviceCode(),
          bridgeSendBaseDataCommand.getOutPartition(),
          bridgeSendBaseDataCommand.getPartitionToActivate(),
          bridgeSendBaseDataCommand.isAccumulate(),
          bridgeSendBaseDataCommand.getMode(),
          bridgeSendBaseDataCommand.getReqId());
      
      bmsSendBaseDataCommand.initText(bridgeSendBaseDataCommand.getFrom(),
          bridgeSendBaseDataCommand.getLength(), 
          bridgeSendBaseDataCommand.isNlEom(),
          bridgeSendBaseDataCommand.getJustify(),
          bridgeSendBaseDataCommand.getHeader(),
          bridgeSendBaseDataCommand.getTrailer(),
          bridgeSendBaseDataCommand.getFmhParm());
      bmsSendCommand = (BMSSendCommand)bmsSendBaseDataCommand;

      break;
      
	  // Unknown send types fail with code 132, the same code used for unsupported copy and print.
	  default:
	    throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
	  }
	  
	  
    //  Perform the command with the current controller
    boolean status = controller.send(bmsSendCommand);
    if(status == false)
    { // handle failure
      BMSStatus bmsStatus = controller.getBMSStatus(); 
      throw new TransactionException(bmsStatus.getAbendCode(), 
          bmsStatus.getMessage(),
          bmsStatus.getResponseCode(),
          bmsStatus.getResponseCode2());
    }
    // A successful send always returns null, so callers must not expect a result object from send.
    return null;
	}
	
	/**
	 * Perform a Terminal receive request.
	 */
	public BridgeCommandResult receive
			(
			BridgeReceiveCommand receiveCommand,
			Object envHashtable
			)

	{

	  
	  // temp holder of the receive command
	  BMSReceiveCommand bmsReceiveCommand = null;

	  int type = receiveCommand.getType();
	  switch(type)
	  {
	  case BridgeCommand.TYPE_RECEIVE_MAP: // Receive/Receive Map Command
	    BMSReceiveMapCommand bridgeCommand = (BMSReceiveMapCommand)BMSController.createBMSCommand(type);
	    BridgeReceiveMapCommand receiveMapCommand = (BridgeReceiveMapCommand)receiveCommand;
	    // Terminal receives read from the screen with ASIS and an input partition; non-terminal
	    // receives map from a supplied buffer and length.
	    if(receiveMapCommand.isTerminal())
	    {
	      bridgeCommand.initMap(receiveMapCommand.getName(),
	                               receiveMapCommand.getMapSet(),
	                               receiveMapCommand.isASIS(),
	                               receiveMapCommand.getInPartition());
	    }
	    else
	    {
        bridgeCommand.initMap(receiveMapCommand.getName(),
                                 receiveMapCommand.getMapSet(),
                                 receiveMapCommand.getFrom(),
                                 receiveMapCommand.getLength());
        
	    }
	    
	    // success
	    bmsReceiveCommand = (BMSReceiveCommand)bridgeCommand;
      
	    break;
	    
	  case BridgeCommand.TYPE_RECEIVE_MAP_MAPPINGDEV: // Receive/Receive Command
	    bridgeCommand = (BMSReceiveMapCommand)BMSController.createBMSCommand(18);
	    BridgeReceiveMapCommand bridgeReceiveCommand = (BridgeReceiveMapCommand)receiveCommand;
	    if(bridgeReceiveCommand.isTerminal())
	    {
	      bridgeCommand.initMap(bridgeReceiveCommand.getName(),
	                               bridgeReceiveCommand.getMapSet(),
	                               bridgeReceiveCommand.isASIS(),
	                               bridgeReceiveCommand.getInPartition());
	    }
	    else
	    {
        bridgeCommand.initMap(bridgeReceiveCommand.getName(),
                                 bridgeReceiveCommand.getMapSet(),
                                 bridgeReceiveCommand.getFrom(),
                                 bridgeReceiveCommand.getLength());
        
	    }
      bmsReceiveCommand =(BMSReceiveCommand)bridgeCommand; 
      
	    break;
	    
	  case BridgeCommand.TYPE_RECEIVE_PARTN: // Receive/Receive Partition Command
      BMSReceivePartitionCommand partitionCommand  = (BMSReceivePartitionCommand) BMSController.createBMSCommand(type);
      BridgeReceivePartitionCommand bridgeReceivePartitionCommand  = (BridgeReceivePartitionCommand)receiveCommand;
      partitionCommand.setASIS(bridgeReceivePartitionCommand.isASIS());
      partitionCommand.setName(bridgeReceivePartitionCommand.getName());
      
      bmsReceiveCommand = (BMSReceiveCommand)partitionCommand;
	    break;
	    
    default:
      throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
	  }
    
    BMSReceiveResult bmsResult = controller.receive
                                     (bmsReceiveCommand, envHashtable);
    // A null result is the only failure signal from receive; the controller status is read right
    // after so it still describes this call.
    if(bmsResult == null)
    { // handle failure
      BMSStatus bmsStatus = controller.getBMSStatus(); 
      throw new TransactionException(bmsStatus.getAbendCode(), 
          bmsStatus.getMessage(),
          bmsStatus.getResponseCode(),
          bmsStatus.getResponseCode2());
    }
    // retrieve all the data from the request
    // return it to the calling transaction
    BridgeCommandResult result = new BridgeCommandResult();
    // Cursor position and AID are only copied into the result here; the saved previousCPOSN and
    // previousAID are updated only by updateValuesBeforeTransaction.
    result.setData(bmsResult.getData());
    result.setCursorPosition(bmsResult.getCursorPosition());
    result.setAID(bmsResult.getAID());
    return result;
	}

	public int free()
	{

		// Free is always rejected with code 61.
		throw new TransactionException(TransactionException.NOTALLOC);
	}

	public void issueCopy(String termid, char ctlchar, boolean wait)
	{

			// Copying is not supported
		  throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
	}

 


	public void issueDisconnect()
	{

		// Disconnect only clears the next transaction id; the terminal and user state stay as they
		// are.
		setNextTransactionId(null, true);
	}

	public void issuePrint()
	{

			// Printing is not supported
	  throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
	}


	/**
	 * Erase all the unprotected fields on the form.
	 *
	 * @param wait   true if TERASE, false if TERASEP
	 */
	public void issueEraseAllUnprotectedFields(TransactionEnvironment env, boolean wait)
	{

	  BMSController controller = getController();
	  String currMapName = controller.getCurrentActivePartition().getMap().getName();
	  String currMapSetName = controller.getCurrentActivePartition().getMapSet().getName();
	  // A missing map set name takes the map name, so only a null map name ends the erase early.
	  if(currMapSetName == null)
	  {
	    currMapSetName = currMapName;
	  }
	  if(currMapName == null || currMapSetName == null)
	  {
	    // no map defined, no map or mapset
	    return;
	  }
	  
	  // The tag names line up by position with transactionParameters below, so the map name sits
	  // in the "MAP" slot; keep both arrays in the same order.
	  TransactionTags TAGCONSTANTS =  TransactionTags.valueOf(new String[] {"EIBRSRCE",
                                                            "ERASEAUP",
                                                            "MAP",
                                                            "MAPSET",
                                                            "SEND"});
	  
	  Object transactionParameters[] =  {null,null,currMapName,currMapSetName,null};
	  BasicMappingSupport basicMappingSupport = null;

    // The erase is issued as a send map request through the environment's mapping service, not
    // directly through the controller.
    basicMappingSupport = env.obtainServiceBasicMappingSupport(null);
    basicMappingSupport.sendMap(env, TAGCONSTANTS, transactionParameters);	    
	  

	}

 

 


	/**
	 * Signon for a user.
	 */
	public SecurityCommandResponse signon
			(
			TransactionEnvironment env,
			String userId,
			char currentPassword[],
			char newPassword[],
			String groupId,
			String langcode,
			char natlang,
			byte oidcard[]
			)

	{

	SecurityCommandResponse response;


	// check if we are signed on yet.
	// it is okay to signon again (using the default user since
	// a signoff command will sign someone off with the default user.
	String defaultUserId = env.getParameter("dfltuser");
	if (defaultUserId == null)
	{
		defaultUserId = "CICSUSER";
	}
	String currentUser = getCurrentTaskInformation().getUserId();
	// Null counts as the default user, so a task with no user set is treated as not signed on and
	// may sign on as anyone.
	boolean isDefaultUser = ((currentUser == null) || defaultUserId.equals(currentUser));
	
	// A terminal signed on as a non-default user may only re-sign as that same user; any other
	// user id fails with response codes 16 and 9 before any password check.
	if (!isDefaultUser && !currentUser.equals(userId))
	{
		throw new TransactionException("The terminal is already signed on", TransactionException.INVREQ, 9);
	}
	
	// see if we are trying to sign on the same user that is already signed on
	if (currentUser != null && currentUser.equals(userId))
	{
        throw new TransactionException ("The user is already signed on", TransactionException.INVREQ, 29);
	}


	// We have three possible operations at this point
	//	(1) we are changing a password
	//	(2) we are verifing a password
	//	(3) we are signing on to the system

	// create the JAAS security manager if there is none yet
	if (externalSecurityManager == null)
	{
		externalSecurityManager = new SecurityJAAS(env);
	}
	
	// determine if the password is correct
	response = externalSecurityManager.verifyPassword(userId, currentPassword);

	// we know the password is correct 
	if (response.getResponseCode() == 0)
	{


		// change the password if there is a new password specified
		if (newPassword != null && newPassword.length > 0 &&
		newPassword[0] != ' ')
		{

			response = externalSecurityManager.changePassword
					  (userId, currentPassword, newPassword);
		}


		// Sign the user on by setting the user in the task information
		if (response.getResponseCode() == 0)
		{
			currentTaskInfo.setUserId (userId);

			terminalInfo.setLanguageInUse(langcode);
			terminalInfo.setNationalLanguageInUse(natlang);
		}
	}
	return response;
	}

	/**
	 * Signoff for a user.
	 */
	public void signoff
			(
			TransactionEnvironment env
			)

	{
		// check if we are signed on yet.
		// it is okay to signon again (using the default user since
		// a signoff command will sign someone off with the default user.
		String defaultUserId = env.getParameter("dfltuser");
		if (defaultUserId == null)
		{
			defaultUserId = "CICSUSER";
		}
		String currentUser = getCurrentTaskInformation().getUserId();
		boolean isDefaultUser = ((currentUser == null) || defaultUserId.equals(currentUser));
		
		// Null or the default user means nobody is signed on, so signoff fails with 16 and 1 and
		// leaves the task and terminal unchanged.
		if (isDefaultUser)
		{
			throw new TransactionException("Not signed on", TransactionException.INVREQ, 1);
		}

	//
	// Sign the user off by reverting the task to the default user
	//
	currentTaskInfo.setUserId (defaultUserId);
	
	// setup the terminal to use national language
	String natlangText = env.getParameter("natlang");
	char natlang;
	
	// Only a one-character "natlang" parameter is used; a missing, empty or longer value falls
	// back to 'E'.
	if (natlangText == null || natlangText.length() != 1)
	{
		natlang = 'E';
	}
	else
	{
		natlang = natlangText.charAt(0);
	}
	terminalInfo.setNationalLanguageInUse(natlang);
	
	// setup the terminal computational language
	String language = env.getParameter("language");
	// A missing "language" parameter falls back to "ENU"; unlike natlang its length is not
	// checked.
	if (language == null)
	{
		language = "ENU";
	}
	terminalInfo.setLanguageInUse(language);
	}



	/**
	 * Initialize the bridge facility prior to sending it to the transaction.
	 * 
	 * <p>Delegates to the base bridge facility.
	 * 
	 * @param env           an interface into the environment executing the transaction.
	 */
	public void initialize(
			TransactionEnvironment env
	) 
	{
		super.initialize(env);
		return;
	}
	
	/**
	 * Commit a transaction unit of work.
	 * Called by a transaction to flush any resources it is
	 * controlling.
	 */
	public void commit() throws TransactionException
	{

	try {
	  // Flush errors are ignored, so a commit never fails because of the form presenter.
	  controller.getFormPresenter().flush();
	  
	} 
	catch (IOException e)
	{
	}
	}

	/**
	 * Roll back a transaction unit of work.
	 * Purges any pending message held by the controller.
	 */
	public void rollback() throws TransactionException
	{
	  // The purge result is ignored here, unlike purgeMessage, so rollback never throws on a
	  // failed purge.
	  controller.purgeMessage();
	}

	/**
	 * Obtain the console ErrorStream.
	 * 
	 * @return the OutputStream
	 */
	public OutputStream getConsoleErrorStream() throws IOException
	{
	  return controller.getFormPresenter().getConsoleErrorStream();
	}
	
	/**
	 * Obtain the console Outputstream.
	 * 
	 * @return the OutputStream
	 */
	public OutputStream getConsoleOutputStream() throws IOException
	{
	  return controller.getFormPresenter().getConsoleOutputStream();
	}

	/**
	 * Obtain the console Inputstream.
	 * 
	 * @return the InputStream
	 */
	public InputStream getConsoleInputStream() throws IOException
	{
    return controller.getFormPresenter().getConsoleInputStream();
	}
	
	
	/**
	 * Dump the object as needed.
	 * 
	 * @param module   the module name to prefix, or null
	 * @param msg      the message or exception to dump
	 */
	public void dump(String module, Object msg)
	{
	  FormPresenter formPresenter = controller.getFormPresenter();
	  
    // we convert to a message if we can
	  if(msg instanceof Throwable)
	  {
	    // Handled exceptions are stored in the HTTP session under "_handle_exception" and are
	    // never written to the dump.
	    if (msg instanceof HandledTransactionException)
	    {
        HandledTransactionException te = (HandledTransactionException) msg;
        // store the handled exception in the session instead of dumping it
        env.getHttpSession().setAttribute("_handle_exception", 
                                           te);
        return;
	    }
	    else
	    {
	      if(module != null)
	      {
          formPresenter.dump(module + ":  Exception Stack Trace:");
	      }
	      else
	      {
          formPresenter.dump("Exception Stack Trace:");
	      }
	      
        formPresenter.dump((Throwable)msg);
	    }
	  }
	  else
	  {
	    String msgText = null;
	    // Byte arrays are turned into text with the platform default charset; if that throws at
	    // runtime, String.valueOf is used and prints the array reference, not its contents.
	    if(msg instanceof byte[])
	    {
        try {
          msgText = new String((byte[])msg);
        }
        catch (RuntimeException e) 
        {
          msgText = String.valueOf(msg);
        } 
	    }
	    else
	    {
	      msgText = String.valueOf(msg);
	    }
	    
	    if(module != null)
	    {
        formPresenter.dump(module + ": "  + msgText);
	    }
	    else
	    {
        formPresenter.dump(msgText);
	    }	    
	  }
	}
	
	/**
	 * Returns the cursor position of where the next insert of text will be performed.
	 * @return  the cursor position
	 */
	public int getCursorPosition()
	{
	  return previousCPOSN;
	}
	
	private void setCursorPosition(int value)
	{
	  previousCPOSN = value;
	}

	/**
	 * Returns the AID used to transmit the data from the terminal to the transaction
	 * @return the AID of the previous terminal input request
	 */
	public char getAID()
	{
	  return previousAID;
	}

	/**
	 * Set the new value of the AID.
	 * 
	 * @param value   the new AID
	 */
  public void setAID(char value)
  {
    previousAID = value;
  }  	


	/**
	 * Update the parameters before starting the transaction issuing a new cursor
	 * and AID values.
	 * 
	 * @param formRequest   the form request
	 */
  public void updateValuesBeforeTransaction(FormRequest formRequest)
  {
    // The form request must reach the controller before the cursor and AID are read, since both
    // are taken from the controller after the update.
    controller.updateFormRequest(formRequest);
    setCursorPosition(controller.getCursorPosition());
    setAID(controller.getAID());
  }

  
	/**
	 * Return the controller that is running this transaction.
	 * 
	 * @return the BMS controller executing the request
	 */
  public BMSController getController()
  {
    return controller;
  }


}
