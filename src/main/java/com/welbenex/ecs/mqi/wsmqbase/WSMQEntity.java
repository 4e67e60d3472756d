/*
 * Adapts IBM MQ queue and distribution-list objects to the MQI entity interface, translating
 * between the interface's descriptor and option objects and the MQ library's MQMessage, get
 * options and put options. An instance holds either one MQQueue or one MQDistributionList with its
 * items, depending on which constructor built it; get works only on a queue, while set, put,
 * inquire and close use whichever object is held. Every public operation first resets the shared
 * response to 0,0, then records an MQException's completion and reason codes, or completion 2 with
 * a fixed reason for other failures, and treats a true result from response.setError() as failure.
 * Callers read the outcome afterwards through getResponse. For distribution lists, per-destination
 * IDs move from the put records into the items before a put, and item IDs and codes move back into
 * the put records and the response records afterwards.
 */
package com.welbenex.ecs.mqi.wsmqbase;

import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIPutMessageRecord;
import com.welbenex.ecs.mqi.api.MQIReadableEntity;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.ibm.mq.MQDistributionList;
import com.ibm.mq.MQDistributionListItem;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WSMQEntity implements MQIReadableEntity {
	/**
	 * Read only for its response records, which receive each destination's completion and reason
	 * codes after set, put, inquire and close on a distribution list.
	 */
	private 	MQIObjectDescriptor 			objectDescriptor=null;
	/**
	 * Each constructor sets only one of currentQueue and currentDistributionList; mqClose clears
	 * both on success, after which every operation takes the reason 2019 branch.
	 */
	private 	MQQueue                 		currentQueue=null;
	private		MQDistributionList 				currentDistributionList=null;
	/**
	 * Matched to put records and response records by index: item i pairs with record i and
	 * response i.
	 */
	private		MQDistributionListItem[]		distributionListItems=null;
	/**
	 * Used to look up this entity's connection through the connection manager, both for the
	 * context lookup in mqPut and for deregistration in mqClose.
	 */
	private 	int								connectionHandle=0;
	/**
	 * The handle this entity is registered under on its connection; mqClose removes the entity by
	 * this value.
	 */
	private		int								queueHandle=0;
	/**
	 * Holds the codes of the most recent operation only, since each public operation resets it to
	 * 0,0 before doing anything else.
	 */
	private 	final MQIResponse               response=new MQIResponse(0,0);

	/**
	 * Builds an entity over a single opened queue; the distribution-list fields stay null.
	 */
	WSMQEntity(MQIObjectDescriptor in_ObjectDescriptor,int in_OptionSet,MQQueue currentQueue,int connectionHandle,int queueHandle) {
		objectDescriptor=in_ObjectDescriptor;
		this.currentQueue=currentQueue;
		this.connectionHandle=connectionHandle;
		this.queueHandle=queueHandle;
    }
	/**
	 * Builds an entity over a distribution list and its items; currentQueue stays null, so mqGet
	 * on such an entity reports reason 2019.
	 */
	WSMQEntity(MQIObjectDescriptor in_ObjectDescriptor,int in_OptionSet,MQDistributionList in_DistributionList,
		MQDistributionListItem[] in_Items,int connectionHandle,int queueHandle) {
		objectDescriptor=in_ObjectDescriptor;
		currentDistributionList=in_DistributionList;
		distributionListItems=in_Items;
		this.connectionHandle=connectionHandle;
		this.queueHandle=queueHandle;
    }
	/**
	 * Records a failure as completion code 2 with the given reason, overwriting any earlier value.
	 */
	private void reportError(int reason) {
    	response.assign(2, reason);	
    }
	/**
	 * Copies the library's completion and reason codes unchanged into the response.
	 */
	private void recordException (MQException e) {
		response.assign(e.completionCode,e.reasonCode);
    }
    /**
     * Returns null for both a null and a zero-length array, so callers cannot tell the two apart.
     */
    private String bytesToString(byte[] bytes) {
    	if (bytes==null) return null;
    	int len=bytes.length;
    	if (len==0) return null;
    	return bytesRangeToString(bytes,0,len);
    }
    /**
     * Maps each byte to the char with the same unsigned value, one char per byte: byte -61 masked
     * with 0xFF gives 195, i.e. U+00C3, so bytes survive a round trip through stringToBytes.
     */
    private String bytesRangeToString(byte[] bytes,int start, int len) {
    	if (bytes==null || len==0) return null;
    	StringBuffer buffer = new StringBuffer();
    	for(int i=0;i<len;i++) {
    		buffer.append((char)(bytes[start++]&0xFF));
    	}
    	return buffer.toString();
    }
    /**
     * Inverse of bytesRangeToString: keeps only the low 8 bits of each char, so U+0141 becomes
     * byte 0x41; an empty string yields null just as a null string does.
     */
    private byte[] stringToBytes(String string) {
    	if (string==null) return null;
    	int len=string.length();
    	if (len==0) return null;
    	byte[] buffer=new byte[len];
    	for(int i=0;i<len;i++) {
    		buffer[i]=(byte)(string.charAt(i)&0xFF);
    	}
    	return buffer;
    }
    private void copyRecordsToItems(MQIPutMessageRecord[] records,
    	MQDistributionListItem[] items, MQIMessageDescriptor messageDescriptor) {
    	if (items==null || (records==null && messageDescriptor==null))
    		return;	// need the items and at least one source of values
    	int nDests=items.length;
    	int nRecs=0;
    	if (records!=null) nRecs=records.length;
    	for(int i=0;i<nDests;i++) {
    		MQDistributionListItem item=items[i];
    		// Items past the last record take their values from the message descriptor: with 3
    		// items and 1 record, item 0 comes from record 0 and items 1 and 2 from the
    		// descriptor; a null record array sends every item to the descriptor.
    		if (i<nRecs) {
    			MQIPutMessageRecord record=records[i];
    			item.messageId=stringToBytes(record.getMessageId());
    			item.correlationId=stringToBytes(record.getCorrelationId());
    			item.groupId=stringToBytes(record.getGroupId());
    			item.feedback=record.getFeedback();
    			item.accountingToken=stringToBytes(record.getAccountingToken());
    		} else {
    			item.messageId=stringToBytes(messageDescriptor.getMessageId());
    			item.correlationId=stringToBytes(messageDescriptor.getCorrelationId());
    			item.groupId=stringToBytes(messageDescriptor.getGroupId());
    			item.feedback=messageDescriptor.getFeedback();
    			item.accountingToken=stringToBytes(messageDescriptor.getAccountingToken());
    		}
    	}
    }
    private void copyItemsToRecords(MQIPutMessageRecord[] records,
    	MQDistributionListItem[] items) {
    	// Copies back only message, correlation and group IDs, over the shorter of the two arrays:
    	// with 5 items and 2 records only records 0 and 1 change.
    	if (items==null || records==null) return;
    	int nRecs=records.length;
    	int nDests=items.length;
    	if (nDests>nRecs) nDests=nRecs;
    	for(int i=0;i<nDests;i++) {
    		MQDistributionListItem item=items[i];
    		MQIPutMessageRecord record=records[i];
  			record.setMessageId(bytesToString(item.messageId));
   			record.setCorrelationId(bytesToString(item.correlationId));
   			record.setGroupId(bytesToString(item.groupId));
    	}
    }
    private void copyItemsToResponses(MQIResponse[] responses,
    	MQDistributionListItem[] items) {
    	if (items==null || responses==null) return;
    	int nResponses=responses.length;
    	int nDests=items.length;
    	// Limits the loop to the shorter array, so surplus items or responses are left untouched.
    	if (nDests>nResponses) nDests=nResponses;
    	for(int i=0;i<nDests;i++) {
    		MQDistributionListItem item=items[i];
    		MQIResponse response=responses[i];
    		if (response==null) continue; // a response the caller's options did not hold
   			response.setCode(item.completionCode);
   			response.setReason(item.reasonCode);
    	}
    }
	/**
	 * Package-private accessor that getOpenedQueue uses on another entity of the same connection
	 * to reach its MQQueue.
	 */
	MQQueue getCurrentQueue() {
		return currentQueue;
	}

	/**
	 * Resolves a handle from the put options' context into the MQQueue opened under it on this
	 * entity's connection; returns null when the entity found is not a WSMQEntity, including when
	 * it is null, and the put then gets no context reference.
	 */
	private MQQueue  getOpenedQueue(int queueHandle) {
		MQIConnectionManager connectionManager=
			MQIConnectionManagerAbstract.getInstance();
		MQIConnection connection=connectionManager.getExistingConnection(connectionHandle);
		MQIBaseEntity openedQueue=connection.getOpenedQueue(queueHandle);
		if (openedQueue instanceof WSMQEntity)
			return((WSMQEntity)openedQueue).getCurrentQueue();
		return null;
	}
	@Override
	public  int mqGet(MQIMessageDescriptor in_MessageDescriptor,
		MQIGetMessageOptions uin_GetMessageOptions,byte[] msgBuffer) {
			// Uses the whole buffer as the maximum length; a null buffer gives length 0.
			return mqGet(in_MessageDescriptor,uin_GetMessageOptions,msgBuffer,0,
				msgBuffer==null?0:msgBuffer.length);
    }
	@Override
	public  int mqGet(MQIMessageDescriptor in_MessageDescriptor,
		MQIGetMessageOptions uin_GetMessageOptions,byte[] msgBuffer, int msgLength) {
			return mqGet(in_MessageDescriptor,uin_GetMessageOptions,msgBuffer,0,msgLength);
    }
	/**
	 * Receives one message into msgBuffer from msgStart, accepting at most msgLength bytes, fills
	 * the descriptor and the writable get-option fields, and returns the total message length, or
	 * 0 on any failure with the reason left in the response.
	 */
	@Override
	public  int mqGet(MQIMessageDescriptor in_MessageDescriptor,
			MQIGetMessageOptions uin_GetMessageOptions,byte[] msgBuffer,
			int msgStart, int msgLength) {
		response.assign(0,0);
		if (currentQueue==null) {
			reportError(2019);
			return 0;
		}
		int bufferlen = 0;	// accept null msgBuffer
		if (msgBuffer!=null) bufferlen=msgBuffer.length;
		// Check the range
		if (msgStart<0 || msgStart+msgLength>bufferlen) {
			reportError(2004);
			return 0;
		}
		MQMessage msg = new MQMessage();
		MQGetMessageOptions gmo=new MQGetMessageOptions();
		gmo.options=uin_GetMessageOptions.getOptions();
		gmo.waitInterval=uin_GetMessageOptions.getWaitInterval();
		gmo.matchOptions=uin_GetMessageOptions.getMatchOptions();
		try {
			// msgLength is passed as the largest message this get will accept.
			currentQueue.get(msg, gmo,msgLength);
		} catch (MQException e) {
			recordException(e);
		} catch (Throwable thr) {
			reportError(2195);
		}
		// Returns before reading the message when the get failed, leaving the descriptor and
		// options unchanged.
		if (response.setError()) return 0;
		int msgLen=0;
		try {
			// The byte count held in msg; readFully copies exactly this many bytes below, and it
			// is reported back as the message length in the get options.
			msgLen=msg.getMessageLength();
		}catch (IOException ioe) {
			reportError(2195);	
			return 0;
		}
		// Descriptor fields are filled before the body is copied, so a failure in readFully
		// returns 0 with the descriptor already updated.
		in_MessageDescriptor.setReport(msg.report);
		in_MessageDescriptor.setMessageType(msg.messageType);
		in_MessageDescriptor.setExpiry(msg.expiry);
		in_MessageDescriptor.setFeedback(msg.feedback);
		in_MessageDescriptor.setEncoding(msg.encoding);
		in_MessageDescriptor.setCharacterSet(msg.characterSet);
		in_MessageDescriptor.setFormat(msg.format);
		in_MessageDescriptor.setPriority(msg.priority);
		in_MessageDescriptor.setPersistence(msg.persistence);		
		in_MessageDescriptor.setMessageId(bytesToString(msg.messageId));
		in_MessageDescriptor.setCorrelationId(bytesToString(msg.correlationId));
		in_MessageDescriptor.setBackoutCount(msg.backoutCount);
		in_MessageDescriptor.setReplyToQueueName(msg.replyToQueueName);
		in_MessageDescriptor.setReplyToQueueManagerName(msg.replyToQueueManagerName);
		in_MessageDescriptor.setUserId(msg.userId);
		in_MessageDescriptor.setAccountingToken(bytesToString(msg.accountingToken));
		in_MessageDescriptor.setApplicationIdData(msg.applicationIdData);
		in_MessageDescriptor.setPutApplicationType(msg.putApplicationType);
		in_MessageDescriptor.setPutApplicationName(msg.putApplicationName);
		// Splits the put date-time into an 8-digit date and an 8-digit time formatted in GMT,
		// independent of the JVM's default zone.
		GregorianCalendar putCalendar=msg.putDateTime;
		Date d=putCalendar.getTime();
		TimeZone utcTimezone=TimeZone.getTimeZone("GMT");
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
		dateFormat.setTimeZone(utcTimezone);
		String dtime=dateFormat.format(d);
		in_MessageDescriptor.setPutDate(dtime);
		dateFormat=new SimpleDateFormat("HHmmssSSS");
		dateFormat.setTimeZone(utcTimezone);
		String ptime=dateFormat.format(d);
		// Keeps hundredths of a second: 14:30:05.123 formats as 143005123 and is cut to 14300512.
		ptime=ptime.substring(0,8);
		in_MessageDescriptor.etPutTime(ptime);
		in_MessageDescriptor.setApplicationOriginData(msg.applicationOriginData);
		in_MessageDescriptor.setGroupId(bytesToString(msg.groupId));
		in_MessageDescriptor.setMessageSequenceNumber(msg.messageSequenceNumber);
		in_MessageDescriptor.setOffset(msg.offset);
		in_MessageDescriptor.setMessageFlags(msg.messageFlags);
		in_MessageDescriptor.setOriginalLength(msg.originalLength);
		try {
			msg.readFully(msgBuffer,msgStart,msgLen);
		} catch (IOException ioe) {
			reportError(2195);	
			return 0;
		}
		uin_GetMessageOptions.setResolvedQueueName(gmo.resolvedQueueName);
		// these are writable fields
		uin_GetMessageOptions.setGroupStatus(""+gmo.groupStatus);
		uin_GetMessageOptions.setSegmentStatus(""+gmo.segmentStatus);
		uin_GetMessageOptions.setSegmentation(""+gmo.segmentation);
		uin_GetMessageOptions.setMessageLength(msgLen);
		// Returns the total length reported by the library rather than msgLen, which the caller
		// gets from the message length set just above.
		return msg.getTotalMessageLength();
	}
	/**
	 * Sets attributes on the queue if one is held, otherwise on the distribution list; for a list
	 * the per-item codes are copied into the descriptor's response records whether or not the call
	 * failed.
	 */
	@Override
	public boolean mqSet(int[] selectors, int[] intAttrs, byte[] charAttrs) {
			response.assign(0,0);
			if (currentQueue==null && currentDistributionList==null) {
				reportError(2019);
				return false;
			}
			try {
				if (currentQueue!=null)
					currentQueue.set(selectors,intAttrs, charAttrs);
				else
					currentDistributionList.set(selectors,intAttrs, charAttrs);
			} catch (MQException e) {
				recordException(e);
			}
			if (currentDistributionList!=null) 
				copyItemsToResponses(objectDescriptor.getResponseRecords(), distributionListItems);
			return !response.setError();
	}
	@Override
	public  boolean mqPut(MQIMessageDescriptor in_MessageDescriptor,
			MQIPutMessageOptions ioin_PutMessageOptions,byte[] msgBuffer) {
		// Sends the whole buffer; a null buffer sends an empty message.
		return mqPut(in_MessageDescriptor, ioin_PutMessageOptions,msgBuffer,0,
			(msgBuffer==null?0:msgBuffer.length));
	}
	@Override
	public  boolean mqPut(MQIMessageDescriptor in_MessageDescriptor,
			MQIPutMessageOptions ioin_PutMessageOptions,byte[] msgBuffer, int msgLength) {
		return mqPut(in_MessageDescriptor, ioin_PutMessageOptions,msgBuffer,0,msgLength);
	}
	@Override
	public  boolean mqPut(MQIMessageDescriptor in_MessageDescriptor,
			MQIPutMessageOptions ioin_PutMessageOptions,byte[] msgBuffer,int msgStart, int msgLength) {
			response.assign(0,0);
			if (currentQueue==null && currentDistributionList==null) {
				reportError(2019);
				return false;
			}
			MQMessage msg = new MQMessage();
			int bufferlen = 0;	// accept null msgBuffer
			if (msgBuffer!=null) bufferlen=msgBuffer.length;
			// Check the range
			if (msgStart<0 || msgStart+msgLength>bufferlen) {
				reportError(2004);
				return false;
			}
			// An empty body is allowed: with msgLength 0 nothing is written to msg.
			if (msgLength>0) {
				try {
					msg.write(msgBuffer,msgStart,msgLength);
				} catch (IOException ioe) {
					reportError(2195);	
					return false;
				}
			}
			msg.report=in_MessageDescriptor.getReport();
			msg.messageType=in_MessageDescriptor.getMessageType();
			msg.expiry=in_MessageDescriptor.getExpiry();
			msg.feedback=in_MessageDescriptor.getFeedback();
			msg.encoding=in_MessageDescriptor.getEncoding();
			msg.characterSet=in_MessageDescriptor.getCharacterSet();
			msg.format=in_MessageDescriptor.getFormat();
			msg.priority=in_MessageDescriptor.getPriority();
			msg.persistence=in_MessageDescriptor.getPersistence();
			msg.messageId=stringToBytes(in_MessageDescriptor.getMessageId());
			msg.correlationId=stringToBytes(in_MessageDescriptor.getCorrelationId());
			msg.replyToQueueName=in_MessageDescriptor.getReplyToQueueName();
			msg.replyToQueueManagerName=in_MessageDescriptor.getReplyToQueueManagerName();
			msg.userId=in_MessageDescriptor.getUserId();
			msg.accountingToken=stringToBytes(in_MessageDescriptor.getAccountingToken());
			msg.applicationIdData=in_MessageDescriptor.getApplicationIdData();
			msg.putApplicationType=in_MessageDescriptor.getPutApplicationType();
			msg.putApplicationName=in_MessageDescriptor.getPutApplicationName();
			// Appends one digit so the 8-digit time fits the millisecond pattern: time 14300512
			// becomes 143005120, read as 14:30:05.120 GMT; a null put date concatenates as the
			// text null and fails to parse.
			String dateTimeStr=in_MessageDescriptor.getPutDate()+
				in_MessageDescriptor.getPutTime()+"0";
			TimeZone utcTimezone=TimeZone.getTimeZone("GMT");
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmssSSS");
			dateFormat.setTimeZone(utcTimezone);			
			try {
				Date parsedDate=dateFormat.parse(dateTimeStr);
				msg.putDateTime = new GregorianCalendar(
					utcTimezone,Locale.getDefault());
				msg.putDateTime.setTime(parsedDate);
			} catch (ParseException pe) {
				// errors ignored, just retain the date/time already in msg
			}
			msg.applicationOriginData=in_MessageDescriptor.getApplicationOriginData();			
			msg.groupId=stringToBytes(in_MessageDescriptor.getGroupId());
			msg.messageSequenceNumber=in_MessageDescriptor.getMessageSequenceNumber();
			msg.offset=in_MessageDescriptor.getOffset();
			msg.messageFlags=in_MessageDescriptor.getMessageFlags();
			msg.originalLength=in_MessageDescriptor.getOriginalLength();
			MQPutMessageOptions pmo=new MQPutMessageOptions();
			pmo.options=ioin_PutMessageOptions.getOptions();
			// The context is a handle on this connection; the MQQueue opened under it becomes the
			// context reference, or null when the handle does not name a WSMQEntity.
			pmo.contextReference=getOpenedQueue(ioin_PutMessageOptions.getContext());
			pmo.recordFields=ioin_PutMessageOptions.getRecordFields();
			try {
				if (currentQueue!=null) {
					currentQueue.put(msg, pmo);
				} else {
					// Done before the put so the items carry each destination's IDs into it.
					copyRecordsToItems(ioin_PutMessageOptions.getPutMessageRecords(),
						distributionListItems,in_MessageDescriptor);
					currentDistributionList.put(msg,pmo);
				}
			} catch (MQException e) {
				recordException(e);
			}
			// Runs even when the put failed, so the records and both sets of response records show
			// each destination's outcome; the same item codes go to the object descriptor's and
			// the put options' response records.
			if (currentDistributionList!=null) {
				copyItemsToRecords(ioin_PutMessageOptions.getPutMessageRecords(),
					distributionListItems);
				copyItemsToResponses(objectDescriptor.getResponseRecords(), 
					distributionListItems);
				copyItemsToResponses(ioin_PutMessageOptions.getResponseRecords(), 
					distributionListItems);
			}
			// On failure the descriptor and options keep the values the caller passed in.
			if (response.setError()) return false;
			// these are writable fields
			in_MessageDescriptor.setMessageId(bytesToString(msg.messageId));
			in_MessageDescriptor.setCorrelationId(bytesToString(msg.correlationId));
			in_MessageDescriptor.setUserId(msg.userId);
			in_MessageDescriptor.setAccountingToken(bytesToString(msg.accountingToken));
			in_MessageDescriptor.setApplicationIdData(msg.applicationIdData);
			in_MessageDescriptor.setPutApplicationType(msg.putApplicationType);
			in_MessageDescriptor.setPutApplicationName(msg.putApplicationName);
			// Same GMT date and hundredths-of-a-second time split as in mqGet.
			GregorianCalendar putCalendar=msg.putDateTime;
			Date d=putCalendar.getTime();
			TimeZone utcTimezone2=TimeZone.getTimeZone("GMT");
			SimpleDateFormat dateFormat2=new SimpleDateFormat("yyyyMMdd");
			dateFormat2.setTimeZone(utcTimezone2);
			String dtime=dateFormat2.format(d);
			in_MessageDescriptor.setPutDate(dtime);
			dateFormat2=new SimpleDateFormat("HHmmssSSS");
			dateFormat2.setTimeZone(utcTimezone2);
			String ptime=dateFormat2.format(d);
			ptime=ptime.substring(0,8);
			in_MessageDescriptor.etPutTime(ptime);
			in_MessageDescriptor.setApplicationOriginData(msg.applicationOriginData);
			in_MessageDescriptor.setGroupId(bytesToString(msg.groupId));
			in_MessageDescriptor.setMessageSequenceNumber(msg.messageSequenceNumber);
			in_MessageDescriptor.setOffset(msg.offset);
			// these are only available after a put completes
			ioin_PutMessageOptions.setKnownDestCount(pmo.knownDestCount);
			ioin_PutMessageOptions.setUnknownDestCount(pmo.unknownDestCount);
			ioin_PutMessageOptions.setInvalidDestCount(pmo.invalidDestCount);
			ioin_PutMessageOptions.sgetResolvedQueueName(pmo.resolvedQueueName);
			ioin_PutMessageOptions.setResolvedQueueManagerName(pmo.resolvedQueueManagerName);
			return true;
	}
	@Override
	public int getQueueHandle() {
		return queueHandle;
	}
	/**
	 * Closes the held object with the given options; only on success is the entity removed from
	 * its connection and both references cleared, so a failed close leaves the entity open for
	 * another attempt.
	 */
	@Override
	public  boolean mqClose(int closeOptions) {
		response.assign(0,0);
		if (currentQueue==null && currentDistributionList==null) {
			reportError(2019);
			return false;
		}
		try {
			if (currentQueue!=null) {
				currentQueue.setCloseOptions(closeOptions);
				currentQueue.close();
			} else {
				currentDistributionList.setCloseOptions(closeOptions);
				currentDistributionList.close();
			}
		} catch (MQException e) {
			recordException(e);
		}catch (Throwable thr) {
			reportError(2195);
		}
		if (currentDistributionList!=null) 
			copyItemsToResponses(objectDescriptor.getResponseRecords(), distributionListItems);
		boolean failed=response.setError();
		if (!failed) {// if failed==false, then success
			MQIConnectionManager connectionManager=
					MQIConnectionManagerAbstract.getInstance();
			// Cast because removeOpenedEntity is called on WSMQConnection rather than on the
			// interface type.
			WSMQConnection connection=(WSMQConnection)connectionManager.getExistingConnection(connectionHandle);
			connection.removeOpenedEntity(queueHandle);
			// Clearing both references sends every later operation into the reason 2019 branch.
			currentQueue=null;
			currentDistributionList=null;
		}
		return !failed;
	}
	/**
	 * Returns a clone rather than the shared response that later operations reset and refill.
	 */
	@Override
	public MQIResponse getResponse() {
		return (MQIResponse)response.clone();
	}
	/**
	 * Reads attributes into intAttrs and charAttrs from the queue if one is held, otherwise from
	 * the distribution list, copying per-item codes into the descriptor's response records for a
	 * list.
	 */
	@Override
	public boolean mqInquire(int[] selectors, int[] intAttrs, byte[] charAttrs) {
		response.assign(0,0);
		if (currentQueue==null && currentDistributionList==null) {
			reportError(2019);
			return false;
		}
		try {
			if (currentQueue!=null)
				currentQueue.inquire(selectors,intAttrs,charAttrs);
			else
				currentDistributionList.inquire(selectors,intAttrs,charAttrs);
		} catch (MQException e) {
			recordException(e);
		} catch (Throwable thr) {
			reportError(2195);	// unknown problem
		}
		if (currentDistributionList!=null) 
			copyItemsToResponses(objectDescriptor.getResponseRecords(), distributionListItems);
		return !response.setError();
	}

	/**
	 * Returns false on every call.
	 */
	@Override
	public boolean isLastMqGetMessageTextType() {
		return false;
	}
}
