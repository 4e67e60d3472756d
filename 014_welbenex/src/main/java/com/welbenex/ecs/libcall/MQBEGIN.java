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

public class MQBEGIN implements ICallTarget2
{

	// Unwraps nested single-element groups down to the element list
	private Object[] flattenElements(IDatatype datatype)
	{
		Object elements[] = datatype.getElements();
		if (elements == null)
		{
			return null;
		}

		if (elements.length == 1)
		{
			Object obj = elements[0];
			if (obj instanceof IDatatype)
			{
				return flattenElements((IDatatype) obj);
			}
		}

		return elements;
	}

	// Begins a unit of work on the given connection handle with default options
	public MQBasicStruct call(IProgramEnvironment programenvironment, int handle)
	{

		int options = 0;

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();

		MQIConnection mqConnection = mngr.getExistingConnection(handle);

		// If no existing connection is found, connect using the
		// JMS connection held by the program environment
		if (mqConnection == null)
		{
			// Handle 0 inside a transaction environment means "use the environment's connection",
			// so one is created on demand.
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
					JMSConnection jco = (JMSConnection) mqConnection;
					try
					{
						// Saves the new JMS connection so later calls in the same environment
						// reuse it instead of connecting again.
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

		mqConnection.mqBegin(options);

		MQIResponse result = mqConnection.h();

		return new MQBasicStruct(handle, result.getCode(), result.getReason());

	}

	// Parameters: connection handle, begin options, completion code, reason
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] parms)
	{

		if (parms == null || parms.length != 4)
		{
			throw new RuntimeException("Invalid number of parameters");
		}

		IDatatype connectionHandle = (IDatatype) parms[0];
		IDatatype beginOptionsDatatype = (IDatatype) parms[1];
		IDatatype completionCode = (IDatatype) parms[2];
		IDatatype reason = (IDatatype) parms[3];

		// The options group may be wrapped in single-element groups, so it is unwrapped before the
		// fields are checked.
		Object[] beginOptions = flattenElements(beginOptionsDatatype);

		// Needs at least the structure id and version; a missing or wrong id gives completion code
		// 2 with reason 2134.
		if (beginOptions == null || beginOptions.length < 2)
		{
			completionCode.fromInt(2);
			reason.fromInt(2134);
			return "0";
		}

		String verb = ((IDatatype) beginOptions[0]).toText();

		if (!"BO  ".equalsIgnoreCase(verb))
		{
			completionCode.fromInt(2);
			reason.fromInt(2134);
			return "0";
		}

		int options = 0;

		// The options field is optional; if only id and version are present the options stay 0.
		if (beginOptions.length > 2)
		{
			IDatatype optionsDatatype = (IDatatype) beginOptions[2];
			options = optionsDatatype.toInt();
		}

		int handle = connectionHandle.toInt();

		// If executing in a transaction environment,
		// ensure that the correct MQ queue manager connection is used

		if (programenvironment.isExecutingInTransactionEnvironment())
		{
			// Get the current transaction information block
			TransactionEnvironmentLean transactionEnvironmentLean = 
					(TransactionEnvironmentLean)((Context)programenvironment).getTransactionEnvironment();


			boolean isNotConnectedToMQ = false;


			// This flag is always false here, so the connection check always runs in a transaction
			// environment.
			if (!isNotConnectedToMQ)
			{
				// Verify that the queue manager connection is as expected

				MQCONNStruct mqConnection = transactionEnvironmentLean.getMQConnectionStruct();

				// Inside a transaction the handle must be 0 or match the transaction's own
				// connection, otherwise reason 2018.
				if (mqConnection == null || (mqConnection != null && handle != 0 && mqConnection.connectionHandle != handle))
				{
					completionCode.fromInt(2);
					reason.fromInt(2018);
					return "0";
				}

				// Handle 0 is replaced by the transaction's handle so the lookup below finds that
				// connection.
				if (mqConnection != null && handle == 0)
					handle = mqConnection.connectionHandle;
			}
		}

		MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();

		MQIConnection mqConnection = mngr.getExistingConnection(handle);

		// If no existing connection is found, connect using the
		// JMS connection held by the program environment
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
					JMSConnection jco = (JMSConnection) mqConnection;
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

		mqConnection.mqBegin(options);

		MQIResponse result = mqConnection.h();

		int code = result.getCode();
		int reasonCode = result.getReason();

		completionCode.fromInt(code);
		reason.fromInt(reasonCode);

		return "0";
	}

}
