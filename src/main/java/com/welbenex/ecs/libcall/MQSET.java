/*
 * Passes an integer key list, an integer attribute list and a byte buffer to mqSet on an opened
 * readable queue, for a caller that gives exactly ten positional arguments. It finds the
 * connection by handle, opening one only for handle 0 inside a transaction environment. It then
 * finds the queue and copies the entity's completion and reason codes into the last two arguments.
 * Every path that returns gives "0", so results reach the caller only through those two arguments.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIReadableEntity;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;

public class MQSET implements ICallTarget2 {

	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] reference, Object[] params) {
		// Null or any count other than ten throws before anything is read.
		if (params==null || params.length!=10) throw new RuntimeException("Invalid number of parameters");
		int argCount=0;
		IDatatype connection=(IDatatype)params[argCount++];
		IDatatype queue=(IDatatype)params[argCount++];
		IDatatype keyCount=(IDatatype)params[argCount++];
		IDatatype keylist=(IDatatype)params[argCount++];
		IDatatype attrCount=(IDatatype)params[argCount++];
		IDatatype attrlist=(IDatatype)params[argCount++];
		// The seventh argument is skipped without being read.
		argCount++;
		IDatatype value=(IDatatype)params[argCount++];
		IDatatype cc=(IDatatype)params[argCount++];
		IDatatype rc=(IDatatype)params[argCount++];
		int connectHandle=connection.toInt();
		int queueHandle=queue.toInt();
		int keyDim1=keyCount.toInt();
		Object[] keylistObjects=keylist.getElements();
		// Only the first keyCount elements are converted; a count of 0 gives an empty array, and a
		// count larger than the list throws on the index.
		int[] keyArray=new int[keyDim1];
		for (int i=0;i<keyDim1;i++) {
			IDatatype keyelement=(IDatatype)keylistObjects[i];
			keyArray[i]=keyelement.toInt();
		}
		int attributesDim1=attrCount.toInt();
		Object[] attributelistObjects=attrlist.getElements();
		int[] attributeArray=new int[attributesDim1];
		for (int i=0;i<attributesDim1;i++) {
			IDatatype attrElement=(IDatatype)attributelistObjects[i];
			attributeArray[i]=attrElement.toInt();
		}
		byte[] messageBytes=value.toByteArray();
		MQIConnectionManager connectionManager=MQIConnectionManagerAbstract.getInstance();
		MQIConnection connection2=connectionManager.getExistingConnection(connectHandle);
		if (connection2==null) {
			// A connection is created only for handle 0 in a transaction environment: the
			// environment's JMS connection is reused when present, otherwise a default connection
			// is opened.
			if (connectHandle==0 && programenvironment.isExecutingInTransactionEnvironment()) {
				Object jmsconnection=programenvironment.getJMSConnection(null);
				if (jmsconnection!=null) {
					connection2=connectionManager.mqConnect(jmsconnection);
				}
				else
					connection2=connectionManager.mqConnect(null,null);
				// A JMS-based connection is stored back into the environment so later calls can
				// share it; if storing fails, the call goes on without it.
				if (connection2 instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection) connection2).getConnectionInstance());
					} catch (Exception e) {
						// Assume no global connection available
					}
				}
			}
			// With still no connection the call ends with completion 2 and reason 2018, and no
			// queue lookup happens.
			if (connection2==null) {
				cc.fromInt(2);//fail
				rc.fromInt(2018);
				return "0";
			}
		}
		MQIBaseEntity queue2=connection2.getOpenedQueue(queueHandle);
		// An unknown handle, or one that names an entity that is not readable, fails with
		// completion 2 and reason 2019.
		if (queue2==null || !(queue2 instanceof MQIReadableEntity)) {
			cc.fromInt(2);//fail
			rc.fromInt(2019);
			return "0";
		}
		else {
			MQIReadableEntity readable=(MQIReadableEntity)queue2;
			readable.mqSet(keyArray,attributeArray,messageBytes);
			// The outcome comes from getResponse rather than from mqSet's return, so it must be
			// read after the call.
			MQIResponse response=readable.getResponse();
			int completionCode=response.getCode();
			int reasonCode=response.getReason();
			cc.fromInt(completionCode);
			rc.fromInt(reasonCode);
			return "0";
		}
	}

}
