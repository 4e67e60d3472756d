/*
 * Backs out the current unit of work on a message-queue connection that is looked up by an integer
 * handle through a shared connection manager. explicitCall does this directly and returns the
 * response. call is the entry point for interpreted programs: it takes a handle, a completion code
 * and a reason, writes the outcome into the last two, and returns "0".
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;

public class MQBACK implements ICallTarget2
{
	/**
	 * The handle must name a connection the manager already holds; the back-out response goes back
	 * to the caller unchanged.
	 */
	public MQIResponse explicitCall(int connectionHandle) {
		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection mqConnection =
			mngr.getExistingConnection(connectionHandle);
		mqConnection.mqBack();
		MQIResponse response = mqConnection.h();
		return response;
	}

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params)
	{
		// In a transaction environment nothing runs and the output parameters stay untouched.
		if (programenvironment.isExecutingInTransactionEnvironment()) return "0";
			
		// The completion code and reason parameters are outputs, written through fromInt.
		if (null == params || params.length != 3) throw (new RuntimeException("Invalid number of parameters"));
		
		IDatatype connectionHandle = (IDatatype) params[0];
		IDatatype completionCode = (IDatatype) params[1];
		IDatatype reason = (IDatatype) params[2];
		int handle = connectionHandle.toInt();

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection mqConnection = mngr.getExistingConnection(handle);
		if (mqConnection == null) {
			// For handle 0, a JMS connection the environment already holds is reused, and any new
			// JMS connection is stored back; failures while storing it are ignored.
			if (handle == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
				Object obj = programenvironment.getJMSConnection(null);
				if (obj != null) {
					mqConnection = mngr.mqConnect(obj);
				} else {
					mqConnection = mngr.mqConnect(null, null);
				}
				if (mqConnection instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection)mqConnection).getConnectionInstance());
					} catch (Exception ignore) { };
				}
			}
			// Any other handle with no registered connection ends here.
			if (mqConnection == null) {
				// failed: no usable connection for this handle
				completionCode.fromInt(2); 
				reason.fromInt(2018);
				return "0";			
			}
		}

		mqConnection.mqBack();
		MQIResponse response = mqConnection.h();

		// The return value is "0" whatever the back-out outcome; callers read success or failure
		// from the two output parameters.
		int code = response.getCode();
		int reasonCode = response.getReason();
		
		completionCode.fromInt(code);
		reason.fromInt(reasonCode);
		return "0";		
	}
}
