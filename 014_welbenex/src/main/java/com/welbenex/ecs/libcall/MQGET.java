/*
 * Reads one message from an already opened queue through the shared MQI connection manager and
 * reports the outcome as a completion code and a reason. call() takes nine interpreter arguments
 * and flattens the descriptor and get-options groups with the unwrap helpers. It copies their
 * input fields into new MQIMessageDescriptor and MQIGetMessageOptions objects, resolves the
 * connection and object handles, and runs mqGet. It then writes the updated fields, buffer, length
 * and codes back into the same arguments. The two invoke overloads do the same lookup and read for
 * callers that already hold descriptor objects, and return everything in an MQGetStruct instead.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIBaseEntity;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIGetMessageOptions;
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIReadableEntity;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

public class MQGET implements ICallTarget2 {
	
	/**
	 * Descends through groups that hold exactly one nested IDatatype and returns the element array
	 * of the innermost level, or null when a level reports no elements. Example: a group wrapping
	 * one group of 29 fields returns those 29 fields. A level with two or more elements is
	 * returned as it is, even if its first element is itself a group.
	 */
	private Object[] unwrapElements(IDatatype dataType) {
		Object[] objects = dataType.getElements();
		if (objects == null) {
			return null;
		}
		final int length = objects.length;
		if (length == 1) {
			Object object = objects[0];
			if (object instanceof IDatatype) {
				return unwrapElements((IDatatype)object);
			}
		}
		return objects;
	}
	
	/**
	 * Does the same descent as unwrapElements for the get-options argument, peeling single wrapped
	 * groups until a level has zero or several elements.
	 */
	private Object[] messageOptionsToArray(IDatatype dataType) {
		Object[] objects = dataType.getElements();
		if (objects == null) {
			return null;
		}
		final int length = objects.length;
		if (length == 1) {
			Object object = objects[0];
			if (object instanceof IDatatype) {
				return messageOptionsToArray((IDatatype)object);
			}
		}
		return objects;
	}
	
	/**
	 * Elements 0 and 1 must exist, which call() ensures by rejecting arrays shorter than 2.
	 * Element i+2 holds field number i, the same numbering extractMessageDescriptor uses, so a
	 * field keeps one position in both directions.
	 */
	private void fillMessageDescriptor(Object[] elements, MQIMessageDescriptor mqiMessageDescriptor) {
		final int length = elements.length;
		mqiMessageDescriptor.setStructureIdentifier(((IDatatype)elements[0]).toText());
		mqiMessageDescriptor.setStructureVersion(((IDatatype)elements[1]).toInt());
		if (length > 2) {
			final int count = length - 2;
			// The loop starts at field 4, so elements 2 to 5 are not read here. With 29 elements,
			// count is 27 and i runs 4..26: encoding comes from element 6, character set from 7,
			// message and correlation ids from 11 and 12, and group id, sequence number and offset
			// from 26 to 28. Indexes without a case are skipped.
			for (int i = 4; i < count; i++) {
				IDatatype dataType = (IDatatype) elements[i + 2];
				switch (i) {
				case 4:
					mqiMessageDescriptor.setEncoding(dataType.toInt());
					break;
				case 5:
					mqiMessageDescriptor.setCharacterSet(dataType.toInt());
					break;
				case 9:
					mqiMessageDescriptor.setMessageId(dataType.toText());
					break;
				case 10:
					mqiMessageDescriptor.setCorrelationId(dataType.toText());
					break;
				case 22:
					mqiMessageDescriptor.setGroupId(dataType.toText());
					break;
				case 23:
					mqiMessageDescriptor.setMessageSequenceNumber(dataType.toInt());
					break;
				case 24:
					mqiMessageDescriptor.setOffset(dataType.toInt());
					break;
				}
			}
		}
	}
	
	/**
	 * Copies every descriptor field back into the caller's elements after mqGet, field i going to
	 * element i+2. A shorter array receives only its leading fields. Elements 0 and 1, the
	 * identifier and the version, are not rewritten.
	 */
	private void extractMessageDescriptor(Object[] elements, MQIMessageDescriptor mqiMessageDescriptor) {
		final int length = elements.length;
		if (length > 2) {
			final int count = length - 2;
			for (int i = 0; i < count; i++) {
				IDatatype dataType = (IDatatype) elements[i + 2];
				switch (i) {
				case 0:
					dataType.fromInt(mqiMessageDescriptor.getReport());
					break;
				case 1:
					dataType.fromInt(mqiMessageDescriptor.getMessageType());
					break;
				case 2:
					dataType.fromInt(mqiMessageDescriptor.getExpiry());
					break;
				case 3:
					dataType.fromInt(mqiMessageDescriptor.getFeedback());
					break;
				case 4:
					dataType.fromInt(mqiMessageDescriptor.getEncoding());
					break;
				case 5:
					dataType.fromInt(mqiMessageDescriptor.getCharacterSet());
					break;
				case 6:
					dataType.fromText(mqiMessageDescriptor.getFormat());
					break;
				case 7:
					dataType.fromInt(mqiMessageDescriptor.getPriority());
					break;
				case 8:
					dataType.fromInt(mqiMessageDescriptor.getPersistence());
					break;
				case 9:
					dataType.fromText(mqiMessageDescriptor.getMessageId());
					break;
				case 10:
					dataType.fromText(mqiMessageDescriptor.getCorrelationId());
					break;
				case 11:
					dataType.fromInt(mqiMessageDescriptor.getBackoutCount());
					break;
				case 12:
					dataType.fromText(mqiMessageDescriptor.getReplyToQueueName());
					break;
				case 13:
					dataType.fromText(mqiMessageDescriptor.getReplyToQueueManagerName());
					break;
				case 14:
					dataType.fromText(mqiMessageDescriptor.getUserId());
					break;
				case 15:
					dataType.fromText(mqiMessageDescriptor.getAccountingToken());
					break;
				case 16:
					dataType.fromText(mqiMessageDescriptor.getApplicationIdData());
					break;
				case 17:
					dataType.fromInt(mqiMessageDescriptor.getPutApplicationType());
					break;
				case 18:
					dataType.fromText(mqiMessageDescriptor.getPutApplicationName());
					break;
				case 19:
					dataType.fromText(mqiMessageDescriptor.getPutDate());
					break;
				case 20:
					dataType.fromText(mqiMessageDescriptor.getPutTime());
					break;
				case 21:
					dataType.fromText(mqiMessageDescriptor.getApplicationOriginData());
					break;
				case 22:
					dataType.fromText(mqiMessageDescriptor.getGroupId());
					break;
				case 23:
					dataType.fromInt(mqiMessageDescriptor.getMessageSequenceNumber());
					break;
				case 24:
					dataType.fromInt(mqiMessageDescriptor.getOffset());
					break;
				case 25:
					dataType.fromInt(mqiMessageDescriptor.getMessageFlags());
					break;
				case 26:
					dataType.fromInt(mqiMessageDescriptor.getOriginalLength());
					break;
				}
			}
		}
	}
	
	/**
	 * Element i+2 is field i, so element 2 gives the options, 3 the wait interval, 4 and 5 the two
	 * signals, 7 the match options and 12 the reserved text. Fields 4, 6 to 9 and 11 are not read
	 * here; extractMessageOptions writes them back instead.
	 */
	private void fillMessageOptions(Object[] elements, MQIGetMessageOptions mqiGetMessageOptions) {
		final int length = elements.length;
		mqiGetMessageOptions.setStructureIdentifier(((IDatatype)elements[0]).toText());
		mqiGetMessageOptions.setStructureVersion(((IDatatype)elements[1]).toInt());
		if (length > 2) {
			final int count = length - 2;
			for (int i = 0; i < count; i++) {
				IDatatype dataType = (IDatatype) elements[i + 2];
				switch (i) {
				case 0:
					mqiGetMessageOptions.setOptions(dataType.toInt());
					break;
				case 1:
					mqiGetMessageOptions.setWaitInterval(dataType.toInt());
					break;
				case 2:
					mqiGetMessageOptions.setSignal1(dataType.toInt());
					break;
				case 3:
					mqiGetMessageOptions.setSignal2(dataType.toInt());
					break;
				case 5:
					mqiGetMessageOptions.setMatchOptions(dataType.toInt());
					break;
				case 10:
					mqiGetMessageOptions.setReserved1(dataType.toText());
					break;
				}
			}
		}
	}
	
	/**
	 * Returns output fields to the caller starting at field 4 (element 6, the resolved queue
	 * name). Field 10 is copied in both directions, so the reserved text set on input comes back
	 * as whatever the options object holds after the read.
	 */
	private void extractMessageOptions(Object[] elements, MQIGetMessageOptions mqiGetMessageOptions) {
		final int length = elements.length;
		if (length > 2) {
			final int count = length - 2;
			for (int i = 4; i < count; i++) {
				IDatatype dataType = (IDatatype) elements[i + 2];
				switch (i) {
				case 4:
					dataType.fromText(mqiGetMessageOptions.getResolvedQueueName());
					break;
				case 6:
					dataType.fromText(mqiGetMessageOptions.getGroupStatus());
					break;
				case 7:
					dataType.fromText(mqiGetMessageOptions.getSegmentStatus());
					break;
				case 8:
					dataType.fromText(mqiGetMessageOptions.getSegmentation());
					break;
				case 10:
					dataType.fromText(mqiGetMessageOptions.getReserved1());
					break;
				case 11:
					dataType.fromInt(mqiGetMessageOptions.getMessageLength());
					break;
				}
			}
		}
	}
	
	/**
	 * Checks that the identifiers are exactly the four-character values shown, compared without
	 * regard to case, so a value without the padding fails. Each failed check returns completion
	 * code 2 with its own reason, and no read takes place.
	 */
	public MQGetStruct invoke(TransactionEnvironmentLean programenvironment, int hConn, int hObj, int buffersize, MQIMessageDescriptor messageDescriptor, MQIGetMessageOptions messageOptions) {
		boolean isCobol = false;
		if (messageDescriptor == null || !"MD  ".equalsIgnoreCase(messageDescriptor.getStructureIdentifier())) {
			return new MQGetStruct(2, 2026);
		}
		if (messageOptions == null || !"GMO ".equalsIgnoreCase(messageOptions.getStructureIdentifier())) {
			return new MQGetStruct(2, 2186);
		}
		// isCobol is set false just above, so this handle check always runs.
		if (!isCobol) {
			MQCONNStruct mqCONNStruct = programenvironment.getMQConnectionStruct();
			// A nonzero handle must equal the handle of the registered connection, and with no
			// registered connection any nonzero handle is rejected. Example: if 7 is registered, a
			// caller passing 7 or 0 continues, while 8 gets 2018.
			if ((mqCONNStruct == null && hConn != 0) || (mqCONNStruct != null && hConn != 0 && mqCONNStruct.connectionHandle != hConn)) {
				return new MQGetStruct(2, 2018);
			}
			// Handle 0 means the default connection, so it is replaced by the registered handle
			// before the lookup.
			if (mqCONNStruct != null && hConn == 0) {
				hConn = mqCONNStruct.connectionHandle;
			}
		}

		MQIConnectionManager connMgr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection conn = connMgr.getExistingConnection(hConn);
		// Only handle 0 may create a connection. A JMS connection already held by the environment
		// is reused if present; otherwise one is opened with null arguments. Any other unknown
		// handle falls through to the 2018 failure.
		if (conn == null) {
			if (hConn == 0) {
				Object jmsConnection = programenvironment.getJMSConnection(null);
				if (jmsConnection != null) {
					conn = connMgr.mqConnect(jmsConnection);
				} else {
					conn = connMgr.mqConnect(null, null);
				}
				// Storing the new JMS connection in the environment lets later calls reuse it. If
				// storing fails, the exception is ignored and the read goes on with the connection
				// just made.
				if (conn instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection)conn).getConnectionInstance());
					} catch (Exception e) {}
				}
			}
			if (conn == null) {
	            return new MQGetStruct(2, 2018);
			}
		}
		// The object handle must name a queue opened on this connection as an MQIReadableEntity; a
		// missing entry or one of another type gets 2019.
		MQIBaseEntity iMQIBaseEntity = conn.getOpenedQueue(hObj);
        if (iMQIBaseEntity == null || !(iMQIBaseEntity instanceof MQIReadableEntity)) {
            return new MQGetStruct(2, 2019);
        }
		MQIReadableEntity jmsMQIBaseEntity = (MQIReadableEntity) iMQIBaseEntity;
		// A negative buffersize makes this allocation throw NegativeArraySizeException. The buffer
		// always has the full requested size, whatever the length of the message.
		byte[] messageBuffer = new byte[buffersize];
		// The completion and reason codes come from the entity's response after mqGet; the return
		// value is used only as the data length.
		int datalen = jmsMQIBaseEntity.mqGet(messageDescriptor, messageOptions, messageBuffer, buffersize);
		MQIResponse mqiResponse = jmsMQIBaseEntity.getResponse();
        int compCode = mqiResponse.getCode();
		int reason = mqiResponse.getReason();
		String textBuffer = null;
		// For text messages the whole buffer, including any unused trailing zero bytes, is decoded
		// with the platform default charset. Otherwise textBuffer stays null and only the byte
		// array carries the data.
		if (jmsMQIBaseEntity.isLastMqGetMessageTextType()) {
			textBuffer = new String(messageBuffer);
		}
		// A negative length is reported as 0, so the struct never holds a negative count.
		if (datalen < 0) {
			datalen = 0;
		}
		return new MQGetStruct(compCode, reason, buffersize, textBuffer, messageBuffer, datalen, messageDescriptor, messageOptions);
	}

	/**
	 * Does the same read for a general program environment but without the registered-handle
	 * check. Handle 0 creates or reuses a connection only when running in a transaction
	 * environment; otherwise a missing connection fails with 2018.
	 */
	public MQGetStruct invoke(IProgramEnvironment programenvironment, int hConn, int hObj, int buffersize, MQIMessageDescriptor messageDescriptor, MQIGetMessageOptions messageOptions) {
		if (messageDescriptor == null || !"MD  ".equalsIgnoreCase(messageDescriptor.getStructureIdentifier())) {
			return new MQGetStruct(2, 2026);
		}
		if (messageOptions == null || !"GMO ".equalsIgnoreCase(messageOptions.getStructureIdentifier())) {
			return new MQGetStruct(2, 2186);
		}
		MQIConnectionManager connMgr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection conn = connMgr.getExistingConnection(hConn);
		if (conn == null) {
			if (hConn == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
				Object jmsConnection = programenvironment.getJMSConnection(null);
				if (jmsConnection != null) {
					conn = connMgr.mqConnect(jmsConnection);
				} else {
					conn = connMgr.mqConnect(null, null);
				}
				if (conn instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection)conn).getConnectionInstance());
					} catch (Exception e) {}
				}
			}
			if (conn == null) {
	            return new MQGetStruct(2, 2018);
			}
		}
		MQIBaseEntity iMQIBaseEntity = conn.getOpenedQueue(hObj);
        if (iMQIBaseEntity == null || !(iMQIBaseEntity instanceof MQIReadableEntity)) {
            return new MQGetStruct(2, 2019);
        }
		MQIReadableEntity jmsMQIBaseEntity = (MQIReadableEntity) iMQIBaseEntity;
		byte[] messageBuffer = new byte[buffersize];
		int datalen = jmsMQIBaseEntity.mqGet(messageDescriptor, messageOptions, messageBuffer, buffersize);
		MQIResponse mqiResponse = jmsMQIBaseEntity.getResponse();
        int compCode = mqiResponse.getCode();
		int reason = mqiResponse.getReason();
		String textBuffer = null;
		if (jmsMQIBaseEntity.isLastMqGetMessageTextType()) {
			textBuffer = new String(messageBuffer);
		}
		if (datalen < 0) {
			datalen = 0;
		}
		return new MQGetStruct(compCode, reason, buffersize, textBuffer, messageBuffer, datalen, messageDescriptor, messageOptions);
	}

	/**
	 * The arguments are, in order: connection handle, object handle, descriptor group, get-options
	 * group, buffer size, message buffer, data length, completion code and reason. The last four
	 * receive results. Every return gives "0", so callers must read the outcome from the code and
	 * reason arguments. isConstant is not consulted.
	 */
	@Override
	public Object call(IProgramEnvironment programenvironment, boolean[] isConstant, Object[] args) {
		if (args == null || args.length != 9) {
			throw new RuntimeException("Invalid number of parameters");
		}
		IDatatype hConn = (IDatatype)args[0];
		IDatatype hObj = (IDatatype)args[1];
        IDatatype mqMessageDescriptorArg = (IDatatype)args[2];
        IDatatype mqMessageOptionsArg = (IDatatype)args[3];
        IDatatype bufferSizeAttribute = (IDatatype)args[4];
        IDatatype messageBuffer = (IDatatype)args[5];
        IDatatype dataLength = (IDatatype)args[6];
        IDatatype compCode = (IDatatype)args[7];
        IDatatype reason = (IDatatype)args[8];
        // All structure checks happen before any connection is touched. A failure writes code 2
        // and a reason into the outputs and leaves the buffer and the data length unchanged.
        Object[] messageDescElements = unwrapElements(mqMessageDescriptorArg);
        if (messageDescElements == null || messageDescElements.length < 2) {
            compCode.fromInt(2);
            reason.fromInt(2026);
            return "0";
        }
        String mqMessageDescriptorStructureIdentifier = ((IDatatype)messageDescElements[0]).toText();
        if (!"MD  ".equalsIgnoreCase(mqMessageDescriptorStructureIdentifier)) {
            compCode.fromInt(2);
            reason.fromInt(2026);
            return "0";
        }
        MQIMessageDescriptor mqMessageDescriptor = new MQIMessageDescriptor();
        // The descriptor is filled before the options are checked, but if that check fails the
        // descriptor is not used.
        fillMessageDescriptor(messageDescElements, mqMessageDescriptor);
        Object[] messageOptionsElements = messageOptionsToArray(mqMessageOptionsArg);
        if (messageOptionsElements == null || messageOptionsElements.length < 2) {
            compCode.fromInt(2);
            reason.fromInt(2186);
            return "0";
        }
        String mqMessageOptionsStructureIdentifier = ((IDatatype)messageOptionsElements[0]).toText();
        if (!"GMO ".equalsIgnoreCase(mqMessageOptionsStructureIdentifier)) {
            compCode.fromInt(2);
            reason.fromInt(2186);
            return "0";
        }
        MQIGetMessageOptions mqMessageOptions = new MQIGetMessageOptions();
        fillMessageOptions(messageOptionsElements, mqMessageOptions);
        
        // hConnIntCorr starts as the caller's handle and may be swapped for the registered one
        // below, while hConnInt keeps the original value for the comparison.
        final int hConnInt = hConn.toInt();
        int hConnIntCorr = hConnInt;
        final int hObjInt = hObj.toInt();
		final int buffersize = bufferSizeAttribute.toInt();
        
		if (programenvironment.isExecutingInTransactionEnvironment()) {
			// The cast requires an environment executing in a transaction to be a Context whose
			// transaction environment is a TransactionEnvironmentLean; otherwise a
			// ClassCastException escapes.
			TransactionEnvironmentLean transactionEnvironmentLean = (TransactionEnvironmentLean)((Context)programenvironment).getTransactionEnvironment();
			boolean isCobol = false;
			if (!isCobol) {
				MQCONNStruct mqCONNStruct = transactionEnvironmentLean.getMQConnectionStruct();
				if ((mqCONNStruct == null && hConnInt != 0) || (mqCONNStruct != null && hConnInt != 0 && mqCONNStruct.connectionHandle != hConnInt)) {
					compCode.fromInt(2);//MQCC_FAILED
					reason.fromInt(2018);
					return "0";
				}
				if (mqCONNStruct != null && hConnInt == 0) {
					hConnIntCorr = mqCONNStruct.connectionHandle;
				}
			}
		}
		MQIConnectionManager connMgr = MQIConnectionManagerAbstract.getInstance();
		MQIConnection conn = connMgr.getExistingConnection(hConnIntCorr);
		if (conn == null) {
			// A new connection is made only for handle 0 inside a transaction environment, the
			// same rule as the IProgramEnvironment overload of invoke.
			if (hConnIntCorr == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
				Object jmsConnection = programenvironment.getJMSConnection(null);
				if (jmsConnection != null) {
					conn = connMgr.mqConnect(jmsConnection);
				} else {
					conn = connMgr.mqConnect(null, null);
				}
				if (conn instanceof JMSConnection) {
					try {
						programenvironment.setJMSConnection(null, ((JMSConnection)conn).getConnectionInstance());
					} catch (Exception e) {}
				}
			}
			if (conn == null) {
	            compCode.fromInt(2);
	            reason.fromInt(2018);
	            return "0";
			}
		}
		MQIBaseEntity iMQIBaseEntity = conn.getOpenedQueue(hObjInt);
        if (iMQIBaseEntity == null || !(iMQIBaseEntity instanceof MQIReadableEntity)) {
            compCode.fromInt(2);
            reason.fromInt(2019);
            return "0";
        }
		MQIReadableEntity jmsMQIBaseEntity = (MQIReadableEntity) iMQIBaseEntity;
		
		byte[] buffer = new byte[buffersize];
		int datalen = jmsMQIBaseEntity.mqGet(mqMessageDescriptor, mqMessageOptions, buffer, buffersize);
		MQIResponse mqiResponse = jmsMQIBaseEntity.getResponse();
		int compCodeInt = mqiResponse.getCode();
		int reasonInt = mqiResponse.getReason();
		// The write-back runs even when mqGet failed, so the caller's descriptor and options
		// groups show whatever the objects hold afterwards. It uses the same element arrays
		// obtained at the start.
		extractMessageDescriptor(messageDescElements, mqMessageDescriptor);
		extractMessageOptions(messageOptionsElements, mqMessageOptions);

		// Text messages are stored as a string decoded from the full buffer; other messages are
		// stored as the raw byte array.
		if (jmsMQIBaseEntity.isLastMqGetMessageTextType()) {
			messageBuffer.fromText(new String(buffer));
		} else {
			messageBuffer.fromByteArray(buffer);
		}
		if (datalen < 0) {
			datalen = 0;
		}
		// These outputs are written only after the read, overwriting any earlier values in these
		// arguments.
		dataLength.fromInt(datalen);
		compCode.fromInt(compCodeInt);
		reason.fromInt(reasonInt);
		return "0";
	}
}
