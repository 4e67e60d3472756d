/*
 * Wraps an opened MQ process object so it can be inquired on and closed through the MQI
 * base-entity interface. Each call resets the shared response to 0,0, records an MQException's
 * codes or completion 2 with a fixed reason for other failures, and treats a true
 * response.setError() as failure.
 */
package com.welbenex.ecs.mqi.wsmqbase;

import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.ibm.mq.MQException;
import com.ibm.mq.MQProcess;

public class WSMQProcess implements MQIBaseEntity {
	private 	MQProcess                 	currentProcess=null;
	private 	int								connectionHandle=0;
	private		int								queueHandle=0;
	private 	final MQIResponse               response=new MQIResponse(0,0);

	/**
	 * The descriptor and option set are not stored.
	 */
	WSMQProcess(MQIObjectDescriptor in_ObjectDescriptor,
		int in_OptionSet,MQProcess currentProcess,int connectionHandle,int queueHandle) {
		this.currentProcess=currentProcess;
		this.connectionHandle=connectionHandle;
		this.queueHandle=queueHandle;
    }
	private void reportError(int reason) {
    	response.assign(2, reason);	
    }
	private void recordException (MQException e) {
		response.assign(e.completionCode,e.reasonCode);
    }

	@Override
	public int getQueueHandle() {
		return queueHandle;
	}
	
	/**
	 * Only a successful close removes the entity from its connection under queueHandle and clears
	 * currentProcess, so later calls report reason 2019, while a failed close can be retried.
	 */
	@Override
	public  boolean mqClose(int closeOptions) {
		response.assign(0,0);
		if (currentProcess==null) {
			reportError(2019);
			return false;
		}
		try {
			currentProcess.setCloseOptions(closeOptions);
			currentProcess.close();
		} catch (MQException e) {
			recordException(e);
		}catch (Throwable thr) {
			reportError(2195);
		}
		boolean failed=response.setError();
		if (!failed) {// if failed==false, then success
			MQIConnectionManager connectionManager=
					MQIConnectionManagerAbstract.getInstance();
			WSMQConnection connection=(WSMQConnection)connectionManager.getExistingConnection(connectionHandle);
			connection.removeOpenedEntity(queueHandle);
			currentProcess=null;
		}
		return !failed;
	}
	/**
	 * Returns a clone rather than the shared response that later calls overwrite.
	 */
	@Override
	public MQIResponse getResponse() {
		return (MQIResponse)response.clone();
	}
	@Override
	public boolean mqInquire(int[] selectors, int[] intAttrs, byte[] charAttrs) {
		response.assign(0,0);
		if (currentProcess==null) {
			reportError(2019);
			return false;
		}
		try {
			currentProcess.inquire(selectors,intAttrs,charAttrs);
		} catch (MQException e) {
			recordException(e);
		} catch (Throwable thr) {
			reportError(2195);	// unknown problem
		}
		return !response.setError();
	}
}
