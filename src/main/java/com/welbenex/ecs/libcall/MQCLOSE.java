package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/**
 * This class implements the MQCLOSE function call
 *
 */

public class MQCLOSE implements ICallTarget2
{
	/**
	 * Always checks the handle against the transaction's connection; no environment flag is
	 * consulted.
	 */
	public MQBasicStruct call(TransactionEnvironmentLean programenvironment, int connectionHandle, int queueHandle, int closeOptions)
	{

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		
		// Verify that the queue manager connection is as expected
		
		MQCONNStruct mqConnection = programenvironment.getMQConnectionStruct();
		
		// A missing transaction connection, or a nonzero handle that differs from it, fails with
		// reason 2018.
		if (mqConnection == null || (mqConnection != null && connectionHandle != 0 && mqConnection.connectionHandle != connectionHandle))
		{
			return new MQBasicStruct(connectionHandle, 2, 2018);
			
		}
		
		if (mqConnection != null && connectionHandle == 0)
			connectionHandle = mqConnection.connectionHandle;

		MQIConnection mqiConnection = mngr.getExistingConnection(connectionHandle);
		
		if (mqiConnection == null)
		{
			// A connection is created only for handle 0, using the stored JMS connection if there
			// is one.
			if (connectionHandle == 0)
			{
				Object connectionHandle2 = programenvironment.getJMSConnection(null);
				if (connectionHandle2 != null)
					mqiConnection = mngr.mqConnect(connectionHandle2);
				else
					mqiConnection = mngr.mqConnect(null, null);
				
				// If our connection is a JMS connection then set the
				// JMS connection instance in the program environment
				if (mqiConnection instanceof JMSConnection)
				{
					JMSConnection jco = (JMSConnection)mqiConnection;
					try
					{
						programenvironment.setJMSConnection(null, jco.getConnectionInstance());
					}
					catch (Exception exc)
					{
						// Failing to store the connection instance is not an error
					}
				}
			}
			if (mqiConnection == null)
				return new MQBasicStruct(connectionHandle, 2, 2018);
		}
		
		MQIBaseEntity queue = mqiConnection.getOpenedQueue(queueHandle);
		
		// An unknown queue handle on a valid connection gives completion code 2 with reason 2019.
		if (queue == null)
		{
			return new MQBasicStruct(connectionHandle, 2, 2019);
		}
		
		// Completion and reason come from the queue's own response, not the connection's.
		queue.mqClose(closeOptions);
		MQIResponse response = queue.getResponse();
		return new MQBasicStruct(connectionHandle, response.getCode(), response.getReason());
	}

	/**
	 * Same as the transaction overload, but the handle check applies only while running in a
	 * transaction environment.
	 */
	public MQBasicStruct call(IProgramEnvironment programenvironment, int connectionHandle, int queueHandle, int closeOptions)
	{
		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		
		// If executing in a transaction environment,
		// ensure that the correct MQ queue manager connection is used
		
		if (programenvironment.isExecutingInTransactionEnvironment())
		{
			// Get the current transaction information block
			TransactionEnvironmentLean transactionEnvironmentLean = 
					(TransactionEnvironmentLean)((Context)programenvironment).getTransactionEnvironment();

			boolean isNotConnectedToMQ = false;

			
			if (!isNotConnectedToMQ)
			{
				// Verify that the queue manager connection is as expected
				
				MQCONNStruct mqConnection = transactionEnvironmentLean.getMQConnectionStruct();
				
				if (mqConnection == null || (mqConnection != null && connectionHandle != 0 && mqConnection.connectionHandle != connectionHandle))
				{
					return new MQBasicStruct(connectionHandle, 2, 2018);
					
				}
				
				if (mqConnection != null && connectionHandle == 0)
					connectionHandle = mqConnection.connectionHandle;
			}
		}
		
		MQIConnection mqiConnection = mngr.getExistingConnection(connectionHandle);
		if (mqiConnection == null)
		{
			// Outside a transaction no connection is created, so an unknown handle always ends
			// with reason 2018.
			if (connectionHandle == 0 && programenvironment.isExecutingInTransactionEnvironment())
			{
				Object connectionHandle2 = programenvironment.getJMSConnection(null);
				if (connectionHandle2 != null)
					mqiConnection = mngr.mqConnect(connectionHandle2);
				else
					mqiConnection = mngr.mqConnect(null, null);
				// If our connection is a JMS connection then set the
				// JMS connection instance in the program environment
				if (mqiConnection instanceof JMSConnection)
				{
					JMSConnection jco = (JMSConnection)mqiConnection;
					try
					{
						programenvironment.setJMSConnection(null, jco.getConnectionInstance());
					}
					catch (Exception exc)
					{
						// Failing to store the connection instance is not an error
					}
				}
			}
			if (mqiConnection == null)
				return new MQBasicStruct(connectionHandle, 2, 2018);
		}
		
		MQIBaseEntity queue = mqiConnection.getOpenedQueue(queueHandle);
		
		if (queue == null)
		{
			return new MQBasicStruct(connectionHandle, 2, 2019);
		}
		
		queue.mqClose(closeOptions);
		MQIResponse response = queue.getResponse();
		return new MQBasicStruct(connectionHandle, response.getCode(), response.getReason());
	}

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] parms)
	{
		// Expects connection handle, queue handle, close options, completion code and reason, in
		// that order.
		if (parms == null || parms.length != 5)
		{
			throw new RuntimeException("Invalid number of parameters");
		}

		IDatatype connectionHandle = (IDatatype) parms[0];		// input ConnectionHandle
		IDatatype queueHandleDatatype = (IDatatype) parms[1];	// inout QueueHandle
		IDatatype closeOptionsDatatype = (IDatatype) parms[2];	// input parm close options
		IDatatype completionCode = (IDatatype) parms[3];        // output completion code
		IDatatype reason = (IDatatype) parms[4];                // output reason

		int handle = connectionHandle.toInt();
		int queueHandle = queueHandleDatatype.toInt();
		int closeOptions = closeOptionsDatatype.toInt();

		// If executing in a transaction environment,
		// ensure that the correct MQ queue manager connection is used

		if (programenvironment.isExecutingInTransactionEnvironment())
		{
			// Get the current transaction information block
			TransactionEnvironmentLean transactionEnvironmentLean = 
					(TransactionEnvironmentLean)((Context)programenvironment).getTransactionEnvironment();

			boolean isNotConnectedToMQ = false;

			
			if (!isNotConnectedToMQ)
			{
				// Verify that the queue manager connection is as expected
				
				MQCONNStruct mqConnection = transactionEnvironmentLean.getMQConnectionStruct();
				
				if (mqConnection == null || (mqConnection != null && handle != 0 && mqConnection.connectionHandle != handle))
				{
					completionCode.fromInt(2);
					reason.fromInt(2018);
					return "0";
					
				}
				
				if (mqConnection != null && handle == 0)
					handle = mqConnection.connectionHandle;
			}
		}

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();

		MQIConnection mqConnection = mngr.getExistingConnection(handle);

		if (mqConnection == null)
		{
			if (handle == 0 && programenvironment.isExecutingInTransactionEnvironment())
			{
				Object connectionHandle2 = programenvironment.getJMSConnection(null);
				if (connectionHandle2 != null)
					mqConnection = mngr.mqConnect(connectionHandle2);
				else
					mqConnection = mngr.mqConnect(null, null);
				// If our connection is a JMS connection then set the
				// JMS connection instance in the program environment
				if (mqConnection instanceof JMSConnection)
				{
					JMSConnection jco = (JMSConnection)mqConnection;
					try
					{
						programenvironment.setJMSConnection(null, jco.getConnectionInstance());
					}
					catch (Exception exc)
					{
						// Failing to store the connection instance is not an error
					}
				}
			}
			if (mqConnection == null)
			{
				completionCode.fromInt(2);
				reason.fromInt(2018);
				return "0";
			}

		}

		MQIBaseEntity queue = mqConnection.getOpenedQueue(queueHandle);
		if (queue == null)
		{
			completionCode.fromInt(2);
			reason.fromInt(2019);
			return "0";
		}
		queue.mqClose(closeOptions);

		MQIResponse result = queue.getResponse();

		int code = result.getCode();
		int reasonCode = result.getReason();

		// The queue handle is reset to -1 after close whatever the completion code, so callers
		// cannot reuse it.
		queueHandleDatatype.fromInt(-1);
		completionCode.fromInt(code);
		reason.fromInt(reasonCode);

		return "0";
	}
}
