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

/**
 * This class implements the MQDISC function call
 *
 */

public class MQDISC implements ICallTarget2
{
	// Disconnects the given connection handle without any transaction environment checks
	public MQIResponse explicitCall(int handle)
	{
		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection mqConnection = mngr.getExistingConnection(handle);
		mqConnection.mqDisconnect();
		return mqConnection.getResponse();
	}
	
	// Disconnects after verifying the connection against the transaction environment
	public MQBasicStruct call(TransactionEnvironmentLean  programenvironment, int handle)
	{
		boolean isNotConnectedToMQ = false;
		
		if (!isNotConnectedToMQ)
		{
			// Verify that the queue manager connection is as expected
			
			MQCONNStruct mqConnection = programenvironment.getMQConnectionStruct();
			
			// Inside a transaction only handle 0 or the transaction's own handle may be
			// disconnected; others get reason 2018.
			if (mqConnection == null || (mqConnection != null && handle != 0 && mqConnection.connectionHandle != handle))
			{
				return new MQBasicStruct(handle, 2, 2018);
				
			}
			
			if (mqConnection != null && handle == 0)
				handle = mqConnection.connectionHandle;
		}

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();

		MQIConnection mqConnection = mngr.getExistingConnection(handle);
		
		if (mqConnection == null)
		{
			// A connection is made just to be disconnected when handle 0 has none, so the result
			// still reports the disconnect.
			if (handle == 0)
			{
				Object connectionHandle = programenvironment.getJMSConnection(null);
				
				if (connectionHandle != null)
				{
					mqConnection = mngr.mqConnect(connectionHandle);
				}
				else
				{
					mqConnection = mngr.mqConnect(null, null);
				}
				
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
				return new MQBasicStruct(handle, 2, 2018);
			}
		}
		// Disconnect comes before clearing the stored JMS instance, so a failure to clear cannot
		// stop the disconnect.
		mqConnection.mqDisconnect();
		
		// If our connection is a JMS connection then clear the
		// JMS connection instance in the program environment
		if (mqConnection instanceof JMSConnection)
		{
			JMSConnection jco = (JMSConnection)mqConnection;
			try
			{
				// Clears the instance stored under the queue manager name; the store on connect
				// used a null name instead.
				programenvironment.setJMSConnection(jco.getQmName(), null);
			}
			catch (Exception exc)
			{
				// Failing to clear the connection instance is not an error
			}
		}
		
		MQIResponse result = mqConnection.getResponse();
		int code = result.getCode();
		int reasonCode = result.getReason();

		// The returned handle is always -1 after a disconnect, whatever the completion code.
		return new MQBasicStruct(-1, result.getCode(), result.getReason());
	}
	
	// Disconnects the given connection handle
	public MQBasicStruct call(IProgramEnvironment programenvironment, int handle)
	{

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();

		MQIConnection mqConnection = mngr.getExistingConnection(handle);
		if (mqConnection == null)
		{
			// Creates a connection for handle 0 only inside a transaction environment; otherwise
			// an unknown handle gives 2018.
			if (handle == 0 && programenvironment.isExecutingInTransactionEnvironment())
			{
				Object connectionHandle = programenvironment.getJMSConnection(null);
				if (connectionHandle != null)
					mqConnection = mngr.mqConnect(connectionHandle);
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
				return new MQBasicStruct(handle, 2, 2018);
		}
		mqConnection.mqDisconnect();
		
		// If our connection is a JMS connection then clear the
		// JMS connection instance in the program environment
		if (mqConnection instanceof JMSConnection)
		{
			JMSConnection jco = (JMSConnection)mqConnection;
			try
			{
				programenvironment.setJMSConnection(jco.getQmName(), null);
			}
			catch (Exception exc)
			{
				// Failing to clear the connection instance is not an error
			}
		}
		
		MQIResponse result = mqConnection.getResponse();
		int code = result.getCode();
		int reasonCode = result.getReason();

		return new MQBasicStruct(-1, result.getCode(), result.getReason());
	}	
	
	// Parameters: connection handle, completion code, reason
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] parms)
	{

		// Expects connection handle, completion code and reason; any other count throws rather
		// than setting a reason.
		if (parms == null || parms.length != 3)
		{
			throw new RuntimeException("Invalid number of parameters");
		}

		IDatatype connectionHandle = (IDatatype) parms[0];
		IDatatype completionCode = (IDatatype) parms[1];		// output completion code
		IDatatype reason = (IDatatype) parms[2];			// output reason

		int handle = connectionHandle.toInt();

		// If executing in a transaction environment,
		// ensure that the correct MQ queue manager connection is used

		if (programenvironment.isExecutingInTransactionEnvironment())
		{
			// Get the current transaction information block
			TransactionEnvironmentLean transactionEnvironmentLean = 
					(TransactionEnvironmentLean)((Context)programenvironment).getTransactionEnvironment();

			boolean isNotConnectedToMQ = false;

			
			// This flag is always false, so the transaction handle check always runs when in a
			// transaction environment.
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
		mqConnection.mqDisconnect();
		
		// If our connection is a JMS connection then clear the
		// JMS connection instance in the program environment
		if (mqConnection instanceof JMSConnection)
		{
			JMSConnection jco = (JMSConnection)mqConnection;
			try
			{
				programenvironment.setJMSConnection(jco.getQmName(), null);
			}
			catch (Exception exc)
			{
				// Failing to clear the connection instance is not an error
			}
		}
		
		MQIResponse result = mqConnection.getResponse();
		int code = result.getCode();
		int reasonCode = result.getReason();
		// The caller's connection handle is set to -1 after disconnect, even when the disconnect
		// reports failure.
		connectionHandle.fromInt(-1);
		completionCode.fromInt(code);
		reason.fromInt(reasonCode);

		return "0";
	}


}
