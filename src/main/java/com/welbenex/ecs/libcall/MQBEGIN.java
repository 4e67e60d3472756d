package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/*
	MQBEGIN Begin global unit of work

	Syntax is
	CALL 'MQBEGIN' USING HCONN, MQBO, CPLTN-CODE, RSN-CODE.	
 */

public class MQBEGIN implements ICallTarget2 {

	// Method to recursively flatten nested Object[] structures
	private Object[] flattenElements(IDatatype datatype) {
		// A group holding a single nested item is unwrapped until the real field list appears.
		Object[] elements = datatype.getElements();

		if (elements == null) {
			return null;
		}

		// If elements has size 1, check if it's an IDatatype
		if (elements.length == 1) {
			Object obj = elements[0];
			if (obj instanceof IDatatype) {
				return flattenElements((IDatatype) obj);
			}
		}

		return elements;
	}

	/**
	 * Begins with default options and reports codes in a struct instead of COBOL parameters;
	 * handle 0 in a transaction environment connects lazily.
	 */
	public MQBasicStruct call(IProgramEnvironment programenvironment, int handle) {
		int options = 0;

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection mqConnection = mngr.getExistingConnection(handle);
		if (mqConnection == null) {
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
			if (mqConnection == null) {
				// reason mq not connected
				return new MQBasicStruct(handle, 2, 2018);
			}
		}

		// Make the request!
		mqConnection.mqBegin(options);

		// Get the reply
		MQIResponse response = mqConnection.getResponse();

		return new MQBasicStruct(handle, response.getCode(), response.getReason());
	}

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] params) {

		if (params != null && params.length == 4) {
			IDatatype connectionHandle = (IDatatype) params[0];
			IDatatype datatype1 = (IDatatype) params[1];
			IDatatype completionCode = (IDatatype) params[2];
			IDatatype reason = (IDatatype) params[3];

			Object[] beginOptions = flattenElements(datatype1);

			// The options will be a group item with structure elements
			// structure MQBO {
			// MQCHARV BOSTRUC; 1 6 where val = "BO  "
			// MQLONG BOVERS; 6 4 where val = 1
			// MQLONG BOOPS; 10 4
			// MQPTR BOPTR 14 4
			if (beginOptions != null && beginOptions.length >= 2) {
				// get the MQBO option -- if it is there
				String beginType = ((IDatatype) beginOptions[0]).toText();
				// The struct id must be "BO  " with two trailing blanks, ignoring case; otherwise
				// the call fails with completion 2, reason 2134.
				if (!"BO  ".equalsIgnoreCase(beginType)) {
					completionCode.fromInt(2);
					reason.fromInt(2134);
					return "0";
				}

				// get the options
				int options = 0;
				// The options field is the third element; with only id and version present,
				// options stay 0.
				if (beginOptions.length > 2) {
					options = ((IDatatype) beginOptions[2]).toInt();
				}

				int handle = connectionHandle.toInt();

				// if executing in a transaction environment, must only use one connection, or none...
				if (programenvironment.isExecutingInTransactionEnvironment()) {
					TransactionEnvironmentLean transactionEnvironmentLean = (TransactionEnvironmentLean) ((Context) programenvironment).getTransactionEnvironment();
					boolean isManagedResource = false;

					// Always true as written, so the connection check below always runs in a
					// transaction environment.
					if (!isManagedResource) {
						MQCONNStruct connectionStruct = transactionEnvironmentLean.getMQConnectionStruct();

						// A transaction allows only the connection stored by MQCONN; none stored,
						// or a nonzero handle differing from it, fails with reason 2018.
						if (connectionStruct == null || (connectionStruct != null && handle != 0 && connectionStruct.connectionHandle != handle)) {
							// MQCONN must have been called first
							completionCode.fromInt(2); // 1=warn, 2=error
							reason.fromInt(2018);
							return "0";
						} else if (connectionStruct != null && handle == 0) {
							// Enforce that they use the already-connected one
							handle = connectionStruct.connectionHandle;
						}
					}
				}

				MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
				MQIConnection mqConnection = mngr.getExistingConnection(handle);
				if (mqConnection == null) {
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
								// Add this connection instance for future reference...
								programenvironment.setJMSConnection(null, ((JMSConnection) mqConnection).getConnectionInstance());
							} catch (Exception e) {
								// ignore for now
							}
						}
					}
					if (mqConnection == null) {
						completionCode.fromInt(2);
						reason.fromInt(2018);
						return "0";
					}
				}

				// Make the request!
				mqConnection.mqBegin(options);

				// Get the reply
				MQIResponse response = mqConnection.getResponse();

				int completionValue = response.getCode();
				int reasonValue = response.getReason();

				completionCode.fromInt(completionValue);
				reason.fromInt(reasonValue);
			} else {
				completionCode.fromInt(2);
				reason.fromInt(2134);
				return "0";
			}
		} else {
			throw new RuntimeException("Invalid number of parameters");
		}
		return "0";
	}
}
