/*
 * Bridges the MQI-style API onto the IBM MQ base Java classes for one queue-manager connection.
 * mqOpen resolves a descriptor into either a single queue, a distribution list or a process, and
 * registers the resulting entity under a fresh open handle so that getOpenedQueue, put contexts
 * and mqDisconnect can find it later. The put-style mqOpen overloads either open a short-lived
 * list entity, put the message and close it, or copy the descriptor onto an MQMessage, put it
 * directly and copy the returned fields back. Every public MQ call first resets the shared
 * response to OK and records any failure there, so callers read the outcome through getResponse
 * after each call.
 */
package com.welbenex.ecs.mqi.wsmqbase;

import com.welbenex.ecs.mqi.MQIConnectionAbstract;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIOpenParameters;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIReadableEntity;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.api.MQIWriteableEntity;
import com.ibm.mq.MQDistributionList;
import com.ibm.mq.MQDistributionListItem;
import com.ibm.mq.MQException;
import com.ibm.mq.MQManagedObject;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQProcess;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WSMQConnection extends MQIConnectionAbstract {

	/**
	 * Set to null by mqDisconnect, after which every method that checks it fails with
	 * MQRC_HCONN_ERROR.
	 */
	private MQQueueManager queueManager = null;
	/**
	 * Key under which the connection manager caches this connection; it is also passed to every
	 * entity opened here.
	 */
	private int connectionHandle =  0;

	WSMQConnection(MQQueueManager m,int h,boolean l) {
		queueManager = m;
		connectionHandle = h;

	}

	/**
	 * Copies the MQ completion and reason codes into the shared response so the caller sees the
	 * queue manager's own failure.
	 */
	private void recordException(MQException e) {
        response.assign(e.completionCode, e.reasonCode);
	}

	/**
	 * Both null and a zero-length array give null, so an empty identifier comes back as null
	 * rather than "".
	 */
	private String bytesToString(byte[] b) {
		if (b == null) {
			return null;
		}
		int len = b.length;
		if (len == 0) {
			return null;
		}
		return bytesToStringRange(b, 0, len);
	}

	// Maps each byte to the char with the same (unsigned) value
	private String bytesToStringRange(byte[] b, int offset, int len) {
		if (b == null || len == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<len;i++) {
			char c = (char) (0x00FF & ((int) b[offset++]));
			sb.append(c);
		}
		return sb.toString();
	}

	// Keeps only the low byte of each char
	private byte[] stringToBytes(String s) {
		if (s == null) {
			return null;
		}
		int len = s.length();
		if (len == 0) {
			return null;
		}
		byte[] b = new byte[len];
		for (int i=0;i<len;i++) {
			byte value = (byte) (s.charAt(i) & 0x00FF);
			b[i] = value;
		}
		return b;
	}

	void removeOpenedEntity(int h) {
		super.remoteFromOpened(h);
    }

    @Override
    public int getConnectionHandle() {
    	return connectionHandle;
    }

	@Override
	public synchronized MQIBaseEntity mqOpen(MQIObjectDescriptor objectDesc, int openOptions) {
        // The response is reset first so codes from an earlier call cannot leak into this one.
        response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
		if (objectDesc == null) {
			assignResponseReason(MQConstants.MQRC_OD_ERROR);
			return null;
		}
		Object entity = null;
		int objectType = objectDesc.getObjectType();
		String objectName = objectDesc.getObjectName();
		String queueManagerName = objectDesc.getQueueManagerName();
		String dynamicQueueName = objectDesc.getDynamicQueueName();
		String alternateUserId = objectDesc.getAlternateUserId();
		try {
		// The handle is taken before the object is accessed but is only registered with
		// addToOpened when an entity is actually returned.
		int openHandle = nextOpenHandle();
		MQIBaseEntity openedEntity = null;
		switch (objectType) {
			case MQConstants.MQOT_Q: {
				MQIOpenParameters[] openParmList = null;
				MQDistributionListItem[] wsmqDLI = (MQDistributionListItem[]) null;
				// A positive record count selects a distribution list; the open parameters must
				// have exactly that many entries, each copied into an MQDistributionListItem
				// holding its queue and queue manager names.
				int nbrObjectRecs = objectDesc.getNumberOfObjectRecords();
				if (nbrObjectRecs>0) {
					openParmList = objectDesc.getOpenParameters();
					if (openParmList==null || openParmList.length != nbrObjectRecs) {
						assignResponseReason(MQConstants.MQRC_OD_ERROR);
				        return null;
					}
					wsmqDLI =  new MQDistributionListItem[nbrObjectRecs];
					for (int i=0;i<nbrObjectRecs;i++) {
						MQIOpenParameters op = openParmList[i];
						MQDistributionListItem d = new MQDistributionListItem();
						d.queueName = op.getQueueName();
						d.queueManagerName = op.getQueueManagerName();
						wsmqDLI[i] = d;
					}
				}
				try {
					if (nbrObjectRecs>0) {
					    //WSMQ access
						MQDistributionList wsmqDistributionList =  queueManager.accessDistributionList(wsmqDLI, openOptions, alternateUserId);
						entity = new WSMQEntity(objectDesc, openOptions, wsmqDistributionList, wsmqDLI, connectionHandle, openHandle);
						openedEntity = (MQIBaseEntity) entity;
						// The list reports only valid and invalid destinations, so the local-open
						// count is set to 0 and every valid destination is counted as remote.
						objectDesc.setNubmerOfQueuesFailedToOpen(wsmqDistributionList.getInvalidDestinationCount());
						objectDesc.setNumberOfLocalQueuesOpenedSuccessfully(0);
						objectDesc.setNumberOfRemoteQueuesOpenedSuccessfully(wsmqDistributionList.getValidDestinationCount());
					} else {
						//WSMQ access
					    MQQueue q = queueManager.accessQueue(objectName,openOptions,queueManagerName,dynamicQueueName,alternateUserId);
					    entity = new WSMQEntity(objectDesc, openOptions, q, connectionHandle,openHandle);
						openedEntity = (MQIBaseEntity) entity;
						// The descriptor is rewritten with the names MQ actually opened, so a
						// dynamic or aliased name is reported back to the caller.
						objectDesc.setObjectName(q.getName());
						objectDesc.setQueueManagerName(queueManager.getName());
						objectDesc.setResolvedQueueName(q.getName());
						objectDesc.setResolvedQueueManagerName(((MQManagedObject)q.getConnectionReference()).getName());
					}
				} catch (MQException e) {
					recordException(e);
				}
				// Runs even when access threw, so each response record gets the per-destination
				// completion and reason codes held by the matching list item, in the same order as
				// the open parameters.
				if (nbrObjectRecs>0) {
				    //WSMQ access
					MQIResponse[] responseList = objectDesc.getResponseRecords();
			        for (int responseIdx=0;responseIdx<nbrObjectRecs;responseIdx++) {
				        MQIResponse r = responseList[responseIdx];
			        	MQDistributionListItem nextResult = wsmqDLI[responseIdx];
						r.setCode(nextResult.completionCode);
				        r.setReason(nextResult.reasonCode);
					}
				}
			}
			break;

			case MQConstants.MQOT_PROCESS: {
				   //WSMQ access
				MQProcess p = queueManager.accessProcess(objectName, openOptions, queueManagerName, alternateUserId);
				entity = new WSMQProcess(objectDesc, openOptions, p, connectionHandle,openHandle);
				openedEntity = (MQIBaseEntity) entity;
				objectDesc.setObjectName(p.getName());
				objectDesc.setQueueManagerName(queueManager.getName());

				objectDesc.setResolvedQueueName(p.getName());
				objectDesc.setResolvedQueueManagerName(((MQManagedObject)p.getConnectionReference()).getName());
			}
			break;
			default: {
				assignResponseReason(MQConstants.MQRC_OBJECT_TYPE_ERROR);
			}
		}
        // An entity created while the response reports an error is closed again and not
        // registered, so no half-open object stays behind.
        if (response.setError() && openedEntity!=null) {
        	openedEntity.mqClose(0);
        	return null;
        }
        // Reached with no entity after an unknown object type or a caught MQException; the
        // response already carries the reason.
        if (entity == null) {
        	return null;
        } else {
            addToOpened(openHandle, entity);
        	return (MQIBaseEntity) entity;
        }
    	} catch (MQException e) {
    		recordException(e);
    		return null;
    	} catch (Throwable e) {
    		assignResponseReason(MQConstants.MQRC_UNEXPECTED_ERROR);
    		return null;
    	}
	}

	@Override
	public boolean mqOpen(MQIObjectDescriptor qList, MQIMessageDescriptor md,MQIPutMessageOptions pmo,byte[] data) {
		// A null array is treated as an empty body of length 0.
		return mqOpen(qList,md,pmo,data,0,data==null?0:data.length);
	}

	@Override
	public boolean mqOpen(MQIObjectDescriptor qList, MQIMessageDescriptor md,MQIPutMessageOptions pmo,byte[] data,int length) {
		return mqOpen(qList,md,pmo,data,0,length);
	}

	@Override
	public boolean mqOpen(MQIObjectDescriptor obd, MQIMessageDescriptor md,MQIPutMessageOptions pmo,byte[] data,int offset,int length) {
        response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
		if (queueManager == null) {
			assignResponseReason(MQConstants.MQRC_HCONN_ERROR);
            return false;
		}
		int objectType = obd.getObjectType();
		if (objectType != MQConstants.MQOT_Q) {
			assignResponseReason(MQConstants.MQRC_OBJECT_TYPE_ERROR);
			return false;
		}
		MQIOpenParameters[] openParmList = null;
		int nbrObjectRecs = obd.getNumberOfObjectRecords();
		if (nbrObjectRecs>0) {
			openParmList = obd.getOpenParameters();
			if (openParmList==null || openParmList.length != nbrObjectRecs) {
				assignResponseReason(MQConstants.MQRC_OD_ERROR);
		        return false;
			}
			// Derive the open options for the distribution list from the put options
			int openMode = MQConstants.MQOO_OUTPUT;
			int openOptions = pmo.getOptions();
			if ((openOptions & MQConstants.MQPMO_SET_ALL_CONTEXT) == MQConstants.MQPMO_SET_ALL_CONTEXT) {
				openMode = openMode | MQConstants.MQOO_SET_ALL_CONTEXT;
			} else if ((openOptions & MQConstants.MQPMO_PASS_IDENTITY_CONTEXT) == MQConstants.MQPMO_PASS_IDENTITY_CONTEXT) {
				openMode = openMode | MQConstants.MQOO_PASS_IDENTITY_CONTEXT;
			} else if ((openOptions & MQConstants.MQPMO_PASS_ALL_CONTEXT) == MQConstants.MQPMO_PASS_ALL_CONTEXT) {
				openMode = openMode | MQConstants.MQOO_PASS_ALL_CONTEXT;
			} else if ((openOptions & MQConstants.MQPMO_SET_IDENTITY_CONTEXT) == MQConstants.MQPMO_SET_IDENTITY_CONTEXT) {
				openMode = openMode | MQConstants.MQOO_SET_IDENTITY_CONTEXT;
			}
			if ((openOptions & MQConstants.MQPMO_ALTERNATE_USER_AUTHORITY) == MQConstants.MQPMO_ALTERNATE_USER_AUTHORITY) {
				openMode = openMode | MQConstants.MQOO_ALTERNATE_USER_AUTHORITY;
			}
			if ((openOptions & MQConstants.MQPMO_FAIL_IF_QUIESCING) == MQConstants.MQPMO_FAIL_IF_QUIESCING) {
				openMode = openMode | MQConstants.MQOO_FAIL_IF_QUIESCING;
			}
			// Open, put and close run under the connection lock so no other thread can use the
			// short-lived list entity. Only the requested slice of the data array is put.
			synchronized (this) {
				int dataLen = data==null ? 0 : data.length;
				// Offset 2 with length 3 on a 10-byte array passes (5 <= 10) and puts bytes 2 to
				// 4; the whole array is passed without copying when the slice covers it exactly.
				if (offset<0 || length<0 || (offset+length) > dataLen) {
					assignResponseReason(MQConstants.MQRC_BUFFER_ERROR);
					return false;
				}
				byte[] slice = (data==null || (offset==0 && length==dataLen)) ? data : Arrays.copyOfRange(data, offset, offset+length);
				MQIBaseEntity openedEntity = mqOpen(obd, openMode);
				if (openedEntity==null) {
					return false;
				}
				boolean retVal = ((MQIWriteableEntity) openedEntity).mqPut(md, pmo, slice);
				// A failed close turns a successful put into a false result.
				if (!openedEntity.mqClose(0)) {
					retVal = false;
				}
				return retVal;
			}
		}

		String objectName = obd.getObjectName();
		String queueManagerName = obd.getQueueManagerName();
		String alternateUserId = obd.getAlternateUserId();

		MQMessage msg = new MQMessage();
        int maxLen = 0;
        if (data!=null) {
        	maxLen = data.length;
        }
        // A null array counts as length 0, so only offset 0 with length 0 or less passes; a length
        // of 0 or less writes no body.
        if (offset<0 || (offset+length) > maxLen) {
			assignResponseReason(MQConstants.MQRC_BUFFER_ERROR);
            return false;
        }
		if (length>0) {
	        try {
				msg.write(data,offset,length);
			} catch (IOException e) {
				assignResponseReason(MQConstants.MQRC_UNEXPECTED_ERROR);
				return false;
			}
		}
		msg.report = md.getReport();
		msg.messageType = md.getMessageType();
		msg.expiry = md.getExpiry();
		msg.feedback = md.getFeedback();
		msg.encoding = md.getEncoding();
		msg.characterSet = md.getCharacterSet();
		msg.format = md.getFormat();
		msg.priority = md.getPriority();
		msg.persistence = md.getPersistence();
		msg.messageId = stringToBytes(md.getMessageId());
		msg.correlationId = stringToBytes(md.getCorrelationId());
	    msg.replyToQueueName = md.getReplyToQueueName();
	    msg.replyToQueueManagerName = md.getReplyToQueueManagerName();
	    msg.userId = md.getUserId();
	    msg.accountingToken = stringToBytes(md.getAccountingToken());
	    msg.applicationIdData = md.getApplicationIdData();
	    msg.putApplicationType = md.getPutApplicationType();
	    msg.putApplicationName = md.getPutApplicationName();
		// The put date and put time are joined and a trailing "0" added so a hundredths-of-seconds
		// time fits the milliseconds pattern; for example a time of "12304599" becomes
		// "123045990", parsed as 12:30:45.990 GMT. If parsing fails, putDateTime is left as the
		// new message holds it.
		String putDate = md.getPutDate()+md.getPutTime()+"0";
		TimeZone gmtTz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		format1.setTimeZone(gmtTz);
		Date d;
		try {
			d = format1.parse(putDate);
		    msg.putDateTime = new GregorianCalendar(gmtTz,Locale.getDefault());
			msg.putDateTime.setTime(d);
		} catch (ParseException e) {
		}

	    msg.applicationOriginData = md.getApplicationOriginData();
	    msg.groupId = stringToBytes(md.getGroupId());
	    msg.messageSequenceNumber = md.getMessageSequenceNumber();
	    msg.offset = md.getOffset();
	    msg.messageFlags = md.getMessageFlags();
	    msg.originalLength = md.getOriginalLength();

        MQPutMessageOptions wsmqPMO = new MQPutMessageOptions();
        wsmqPMO.options = pmo.getOptions();
        // The put-options context is an open handle from this connection; when it names an opened
        // entity, that entity's current queue becomes the MQ context reference.
        WSMQEntity tempEntity = (WSMQEntity) getOpenedQueue(pmo.getContext());
        if (tempEntity!=null) {
            wsmqPMO.contextReference = tempEntity.getCurrentQueue();
        }
        wsmqPMO.recordFields = pmo.getRecordFields();

        try {
			queueManager.put(objectName, queueManagerName, msg, wsmqPMO, alternateUserId);
		} catch (MQException e) {
		    recordException(e);
	        // After an MQException only a reported error ends the call; otherwise the returned
	        // fields are still copied back.
	        if (response.setError()) {
				return false;
			}
		}
        // Fields the queue manager may set during the put, such as the message id, are copied back
        // into the caller's descriptor.
        md.setMessageId(bytesToString(msg.messageId));
		md.setCorrelationId(bytesToString(msg.correlationId));
		md.setUserId(msg.userId);
		md.setAccountingToken(bytesToString(msg.accountingToken));
		md.setApplicationIdData(msg.applicationIdData);
		md.setPutApplicationType(msg.putApplicationType);
		md.setPutApplicationName(msg.putApplicationName);
		GregorianCalendar c = msg.putDateTime;
		// With no put time on the message, the current time is reported instead.
		Date dd = new Date();
		if (c != null) {
			dd = c.getTime();
		}

		gmtTz = TimeZone.getTimeZone("GMT");

		format1 = new SimpleDateFormat("yyyyMMdd");
		format1.setTimeZone(gmtTz);
		putDate = format1.format(dd);
		md.setPutDate(putDate);

		format1 = new SimpleDateFormat("HHmmssSSS");
		format1.setTimeZone(gmtTz);
		putDate = format1.format(dd);
		// The nine-digit milliseconds form is cut to eight digits, giving hundredths again;
		// 12:30:45.990 becomes "12304599".
		putDate = putDate.substring(0,8);
		md.etPutTime(putDate);

	    md.setApplicationOriginData(msg.applicationOriginData);
	    md.setGroupId(bytesToString(msg.groupId));
	    md.setMessageSequenceNumber(msg.messageSequenceNumber);
	    md.setOffset(msg.offset);

	    // The destination counts and resolved names filled in by the put are copied back into the
	    // caller's put options.
	    pmo.setKnownDestCount(wsmqPMO.knownDestCount);
		pmo.setUnknownDestCount(wsmqPMO.unknownDestCount);
		pmo.setInvalidDestCount(wsmqPMO.invalidDestCount);
		pmo.sgetResolvedQueueName(wsmqPMO.resolvedQueueName);
		pmo.setResolvedQueueManagerName(wsmqPMO.resolvedQueueManagerName);
		return true;
	}

    @Override
    public boolean mqBegin(int options) {
        response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
		if (queueManager == null) {
			assignResponseReason(MQConstants.MQRC_HCONN_ERROR);
            return false;
		}
		try {
			queueManager.begin();
		} catch (MQException e) {
		    recordException(e);
		} catch (Throwable e) {
		    assignResponseReason(MQConstants.MQRC_UNEXPECTED_ERROR);
		}
        // Returns true unless the recorded response reports an error; commit and backout follow
        // the same pattern.
        return (!response.setError());
    }

    @Override
    public boolean mqCommit() {
        response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
		if (queueManager == null) {
			assignResponseReason(MQConstants.MQRC_HCONN_ERROR);
            return false;
		}
		try {
			queueManager.commit();
		} catch (MQException e) {
		    recordException(e);
		} catch (Throwable e) {
		    assignResponseReason(MQConstants.MQRC_UNEXPECTED_ERROR);
		}
        return (!response.setError());
    }


    @Override
    public boolean mqBack() {
        response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
		if (queueManager == null) {
			assignResponseReason(MQConstants.MQRC_HCONN_ERROR);
            return false;
		}
		try {
			queueManager.backout();
		} catch (MQException e) {
		    recordException(e);
		} catch (Throwable e) {
		    assignResponseReason(MQConstants.MQRC_UNEXPECTED_ERROR);
		}
        return (!response.setError());
    }

    @Override
    public boolean mqDisconnect() {
        response.assign(MQConstants.MQCC_OK, MQConstants.MQRC_NONE);
		if (queueManager == null) {
			assignResponseReason(MQConstants.MQRC_HCONN_ERROR);
            return false;
		}
		// Every opened entity is closed before the disconnect, so no open object outlives the
		// connection.
		Enumeration<?> e = getListOfOpenedEntities();
		while (e.hasMoreElements()) {
			    MQIReadableEntity q = (MQIReadableEntity) e.nextElement();
			    q.mqClose(0);
		}
        try {
			queueManager.disconnect();
		} catch (MQException ex) {
		    recordException(ex);
		} catch (Throwable ex) {
		    assignResponseReason(MQConstants.MQRC_UNEXPECTED_ERROR);
		}
        ((WSMQConnectionManager)MQIConnectionManagerAbstract.getInstance()).removeConnection(connectionHandle);
		this.queueManager = null;
        return (!response.setError());
    }

	@Override
	public MQIBaseEntity getOpenedQueue(int queueHandle) {
		return (MQIBaseEntity) getOpenedEntity(queueHandle);
	}

	@Override
	public MQIResponse getResponse() {
		// A clone of the shared response is returned rather than the response object itself.
		return (MQIResponse) response.clone();
	}

	@Override
	public Session createSession(boolean b) throws JMSException {
		// This connection provides no JMS session and always returns null.
		return null;
	}

}
