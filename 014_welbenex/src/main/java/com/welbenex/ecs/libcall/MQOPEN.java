/*
 * Implements the MQOPEN call in two forms: a typed call that returns an MQOPENStruct, and a
 * generic call that reads six IDatatype parameters and writes its results into the last three.
 * Both reject a descriptor whose structure identifier is not "OD  ". They look the connection up
 * by handle in the shared MQIConnectionManager instance, and fall back to a transaction-bound
 * connection when the handle is 0. They then open the object and report the code and reason from
 * the connection's h() result, with the queue handle or -1.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;

/**
 * <p>
 * This class is a call target implementation for the WMQ module called MQOPEN
 * <p>
 */
public class MQOPEN extends MQRoutineAbstract implements ICallTarget2 {

	public MQOPEN() {
		super();
	}

	public MQOPENStruct call(IProgramEnvironment programenvironment,
		int connectionHandle, MQIObjectDescriptor objectDescriptor,
		int openOptions) {

		// The identifier must equal "OD  " including its two trailing spaces, ignoring case; a
		// null descriptor fails the same way, giving code 2, reason 2044 and queue handle -1.
		if (objectDescriptor == null || !"OD  ".equalsIgnoreCase(objectDescriptor.getStructureIdentifier())) {
			return new MQOPENStruct(objectDescriptor, 2, 2044, -1);
		}

		MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
		MQIConnection connection = conManager.getExistingConnection(connectionHandle);

		if (connection == null) {
			// If the handle is not specified or invalied, try to create connection based on transaction context
			if (connectionHandle == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
				// Handle 0 inside a transaction: reuse the JMS connection the environment already
				// holds, otherwise connect with no arguments.
				Object obj = programenvironment.getJMSConnection(null);
				if (obj != null) {
					connection = conManager.mqConnect(obj);
					}
				else {
					connection = conManager.mqConnect(null, null);
					}
					
				// This is kind of a hack to store the JMS connection in transactional context
				if (connection instanceof JMSConnection) {
					try {
						// Stores the underlying instance under the same null key read above; any
						// exception is swallowed, so the open still goes ahead.
						programenvironment.setJMSConnection(null, ((JMSConnection)connection).getConnectionInstance());
					}
				catch (Exception ex) {
				}
				}
			}
			// Still null when the handle was nonzero and unknown, when not in a transaction, or
			// when the connect returned null; this reports code 2 and reason 2018.
			if (connection == null)
				return new MQOPENStruct(objectDescriptor, 2, 2018, -1);
		}

		MQIBaseEntity openedQueue = connection.mqOpen(objectDescriptor, openOptions);
		// Stays -1 when mqOpen returns null, while code and reason still come from h().
		int queueHandle = -1;
		if (openedQueue != null)
			queueHandle = openedQueue.getQueueHandle();

		MQIResponse response = connection.h();

		return new MQOPENStruct(objectDescriptor, response.getCode(), response.getReason(), queueHandle);
	}

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] params_type_decl_sent_flags, Object[] params_str) {

		// Parameters are handle, descriptor and options, then the queue handle, code and reason
		// outputs written with fromInt; a null array or any other count throws.
		if (params_str != null && params_str.length == 6) {
			IDatatype connectionHandle = (IDatatype) params_str[0];
			IDatatype objectDescriptor = (IDatatype) params_str[1];
			IDatatype openOptions = (IDatatype) params_str[2];
			IDatatype queueHandle = (IDatatype) params_str[3];
			IDatatype r_code = (IDatatype) params_str[4];
			IDatatype r_reason = (IDatatype) params_str[5];

			Object objDescInArray[] = convertObjectDescriptorToArray(objectDescriptor);
			// A null array or one with fewer than two entries counts as a bad descriptor and takes
			// the else branch with reason 2044.
			if (objDescInArray != null && objDescInArray.length >= 2) {
				String structureId = ((IDatatype) objDescInArray[0]).toText();
				if (!"OD  ".equalsIgnoreCase(structureId)) {
					r_code.fromInt(2);
					r_reason.fromInt(2044);
					queueHandle.fromInt(-1);
					return "0";
				}
				MQIObjectDescriptor objDesc = new MQIObjectDescriptor();
				// The array fields are copied into a fresh descriptor, since mqOpen takes an
				// MQIObjectDescriptor rather than the raw array.
				convertToObjectDescriptor(objDescInArray, objDesc);
				int h = connectionHandle.toInt();
				int o = openOptions.toInt();
				MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
				MQIConnection connection = conManager.getExistingConnection(h);

				if (connection == null) {
					// If the handle is not specified or invalied, try to create connection based on transaction context
					if (h == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
						Object obj = programenvironment.getJMSConnection(null);
						if (obj != null) {
							connection = conManager.mqConnect(obj);
						}
						else {
							connection = conManager.mqConnect(null, null);
						}

						// This is kind of a hack to store the JMS connection in transactional context 
						if (connection instanceof JMSConnection) {
							try {
								programenvironment.setJMSConnection(null, ((JMSConnection) connection).getConnectionInstance());
							}
							catch (Exception ex) {
							}
						}
					}

					if (connection == null) {
						r_code.fromInt(2);
						r_reason.fromInt(2018);
						queueHandle.fromInt(-1);
						return "0";
					}
				}

				MQIBaseEntity q;
				q = connection.mqOpen(objDesc, o);

				int qId = -1;

				if (q != null)
					qId = q.getQueueHandle();

				MQIResponse response = connection.h();
				int rCode = response.getCode();
				int rReason = response.getReason();
				// Runs after mqOpen, so it receives objDesc as the open left it along with the
				// original array.
				b(objDescInArray, objDesc);
				queueHandle.fromInt(qId);
				r_code.fromInt(rCode);
				r_reason.fromInt(rReason);
			}
			else {
				r_code.fromInt(2);
				r_reason.fromInt(2044);
				queueHandle.fromInt(-1);
			}
		}
		else {
			throw new RuntimeException("Invalid number of parameters");
		}
		// Every path that does not throw returns "0"; callers read the outcome only from the
		// output parameters.
		return "0";
	}
}
