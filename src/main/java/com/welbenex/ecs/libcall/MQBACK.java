/*
 * Backs out the unit of work on an MQ connection found by handle and reports the completion and
 * reason codes. explicitCall does this for a bare handle and returns the response, answering 0/0
 * when no connection exists. call serves the three-argument program call: it writes the codes into
 * its second and third arguments and returns the string "0" on every path that does not throw.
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

/*
	MQBACK Backout unit of work.

	Syntax is
	CALL 'MQBACK' USING HCONN, CPLTN-CODE, RSN-CODE.
*/

public class MQBACK implements ICallTarget2 {

	public MQIResponse explicitCall(int connectionHandle) {

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection mqConnection = mngr.getExistingConnection(connectionHandle);

		if (mqConnection != null) {
			mqConnection.mqBack();
			return mqConnection.getResponse();
		} else {
			// no connection, simply return 0, 0
			return new MQIResponse(0, 0);
		}
	}

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {

		Object returnValue = "0";

		// Check if executing in a transaction environment
		if (programenvironment.isExecutingInTransactionEnvironment()) {
			// Inside a transaction environment nothing is backed out and the output arguments are
			// left untouched.
			return returnValue;
		}
		
		if (params != null && params.length == 3) {
			IDatatype connectionHandle = (IDatatype) params[0];
			IDatatype completionCode = (IDatatype) params[1];
			IDatatype reason = (IDatatype) params[2];

			int handle = connectionHandle.toInt();

			MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
			MQIConnection mqConnection = mngr.getExistingConnection(handle);

			if (mqConnection == null) {

				// Lazy connection applies only to handle 0 in a transaction environment. It
				// prefers the environment's JMS connection and stores a new JMS connection back on
				// the environment, ignoring errors while storing.
				if (handle == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
					// Check for a JMS connection first (lazily connect)
					Object jmsConnection = programenvironment.getJMSConnection(null);
					if (jmsConnection != null) {
						mqConnection = mngr.mqConnect(jmsConnection);
					} else {
						mqConnection = mngr.mqConnect(null, null);
					}
					if (mqConnection instanceof JMSConnection) {
						try {
							programenvironment.setJMSConnection(null, ((JMSConnection) mqConnection).getConnectionInstance());
						} catch (Exception e) {
							// ignore for now
						}
					}
				}

				// With still no connection, completion code 2 and reason 2018 are reported and no
				// backout is attempted.
				if (mqConnection == null) {
					completionCode.fromInt(2);
					reason.fromInt(2018);
					return returnValue;
				}
			}

			mqConnection.mqBack();
			MQIResponse response = mqConnection.getResponse();

			int completionValue = response.getCode();
			int reasonValue = response.getReason();

			completionCode.fromInt(completionValue);
			reason.fromInt(reasonValue);

		} else {
			throw new RuntimeException("Invalid number of parameters");
		}
		return returnValue;
	}
}
