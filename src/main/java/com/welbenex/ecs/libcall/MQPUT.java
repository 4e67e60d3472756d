/*
 * Implements a library call that puts one message on a queue. The generic
 * `call(IProgramEnvironment, boolean[], Object[])` takes eight caller variables. It unwraps the
 * message descriptor and flattens the put-message options into flat element arrays, then builds
 * `MQIMessageDescriptor` and `MQIPutMessageOptions` from them. It resolves a connection and an
 * opened writeable entity, puts the bytes, and copies selected descriptor and option fields back
 * into the same elements. The result goes into the completion-code and reason variables. The two
 * typed `call` overloads take ready-built descriptor and options objects and return an
 * `MQPUTStruct` instead of writing into caller variables.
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
import com.welbenex.ecs.mqi.api.MQIMessageDescriptor;
import com.welbenex.ecs.mqi.api.MQIPutMessageOptions;
import com.welbenex.ecs.mqi.api.MQIPutMessageRecord;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.api.MQIWriteableEntity;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/**
 * Put a message to a queue.
 * 
 * <p/>
 * <b>Topic:</b>
 * <ul>
 * <li>MQI</li>
 * </ul>
 * 
 * <b>Categories:</b>
 * <ul>
 * <li>Message Queueing Interface,MQ,MQPUT
 * </ul>
 * 
 * <p/>
 * <b>Description:</b> Put a message on a queue.
 * 
 */
public class MQPUT implements ICallTarget2 {

    /**
     * Follows single-element nesting only: while a datatype holds exactly one element and that
     * element is itself an `IDatatype`, it recurses into it. Any other shape is returned as the
     * element array of the current level, and a null element array stops the descent with null.
     */
    private Object[] unwrapElements(IDatatype datatype) {

        Object[] elementsSource = datatype.getElements();
        if (elementsSource == null) {
            return null;
        }

        // A lone element that is not an `IDatatype` falls through, so the one-element array is
        // returned as it is.
        if (elementsSource.length == 1) {
            // Check if its another IDatatype
            Object element = elementsSource[0];
            if (element instanceof IDatatype) {
                return unwrapElements((IDatatype) element);
            }

        }

        // Arrays of zero, two or more elements are returned without looking inside them, which is
        // the difference from `flattenElements`.
        return elementsSource;
    }

    /**
     * Flattening works differently to unwrapping.
     * 
     * {} is the boundary and what we really want to get is to get whats stored
     * inside
     * 
     * If we have something referencing {} then we need to keep digging until
     * there are no more Datatypes
     */
    private Object[] flattenElements(IDatatype datatype) {

        // Unlike `unwrapElements`, this also descends into groups of two or three children and
        // joins their flattened contents into one array, so nested groups become a single flat
        // list of leaf elements in order.
        Object[] elementsSource = datatype.getElements();
        if (elementsSource == null) {
            return null;
        }

        if (elementsSource.length == 1) {
            // Check if its another IDatatype
            Object element = elementsSource[0];
            // We're looking for some more IDatatypes inside, keep flattening
            if (element instanceof IDatatype) {
                return this.flattenElements((IDatatype) element);
            }
        }

        else if (elementsSource.length == 2) {

            // With two elements, each one is cast to `IDatatype` and flattened on its own before
            // the results are joined.
            Object[] oElement0 = this.flattenElements((IDatatype) elementsSource[0]);
            Object[] oElement1 = this.flattenElements((IDatatype) elementsSource[1]);

            // If either child has no element array, the two-element source is returned unflattened
            // rather than a partial join.
            if (oElement0 == null || oElement1 == null) {
                return elementsSource;
            }

            int iCount0 = oElement0.length;
            int iCount1 = oElement1.length;
            // Joins in order: a first child flattening to 2 elements and a second to 25 give a
            // 27-element array with the second child's values starting at index 2.
            Object[] returnedValues = new Object[iCount0 + iCount1];
            System.arraycopy(oElement0, 0, returnedValues, 0, iCount0);
            System.arraycopy(oElement1, 0, returnedValues, iCount0, iCount1);

            return returnedValues;
        }
        // New object[] for 3 sized elements
        else if (elementsSource.length == 3) {
            // Three children are handled the same way as two, with the third child's values placed
            // after the first two at offset `iCount0 + iCount1`.
            Object[] oElement0 = this.flattenElements((IDatatype) elementsSource[0]);
            Object[] oElement1 = this.flattenElements((IDatatype) elementsSource[1]);
            Object[] oElement2 = this.flattenElements((IDatatype) elementsSource[2]);

            if (oElement0 == null || oElement1 == null || oElement2 == null) {
                return elementsSource;
            }

            int iCount0 = oElement0.length;
            int iCount1 = oElement1.length;
            int iCount2 = oElement2.length;

            Object[] returnedValues = new Object[iCount0 + iCount1 + iCount2];

            System.arraycopy(oElement0, 0, returnedValues, 0, iCount0);
            System.arraycopy(oElement1, 0, returnedValues, iCount0, iCount1);
            System.arraycopy(oElement2, 0, returnedValues, iCount0 + iCount1, iCount2);

            return returnedValues;
        }

        // Arrays of zero or four or more elements, and a single non-datatype element, come back
        // untouched.
        return elementsSource;
    }

    /**
     * Builds a message descriptor from the flat element list by position. Element 0 is the
     * structure identifier and element 1 the version. Every later element is matched by its index
     * minus two, so the caller must pass at least two elements.
     */
    private MQIMessageDescriptor createMessageDescriptor(Object[] messageDescriptorElements) {

        MQIMessageDescriptor messageDescriptor = new MQIMessageDescriptor();
        IDatatype messageDescriptorElement;
        int srcCount = messageDescriptorElements.length;

        // Elements are cast to `IDatatype` and read with `toText` or `toInt` according to the
        // field type of each slot.
        messageDescriptorElement = (IDatatype) messageDescriptorElements[0];
        messageDescriptor.setStructureIdentifier(messageDescriptorElement.toText());

        messageDescriptorElement = (IDatatype) messageDescriptorElements[1];
        messageDescriptor.setStructureVersion(messageDescriptorElement.toInt());

        // Index 11 is left unused

        if (srcCount > 2) { // Skip the first ID and version fields
            // Example: 29 elements give `srcCount` 27, so `i` runs 0 to 26 over elements 2 to 28;
            // report comes from element 2, format from element 8 and original length from element
            // 28. A shorter array simply leaves the later fields at their defaults.
            srcCount = srcCount - 2;
            for (int i = 0; i < srcCount; i++) {
                messageDescriptorElement = (IDatatype) messageDescriptorElements[i + 2];
                switch (i) {
                case 0:
                    messageDescriptor.setReport(messageDescriptorElement.toInt());
                    break;
                case 1:
                    messageDescriptor.setMessageType(messageDescriptorElement.toInt());
                    break;
                case 2:
                    messageDescriptor.setExpiry(messageDescriptorElement.toInt());
                    break;
                case 3:
                    messageDescriptor.setFeedback(messageDescriptorElement.toInt());
                    break;
                case 4:
                    messageDescriptor.setEncoding(messageDescriptorElement.toInt());
                    break;
                case 5:
                    messageDescriptor.setCharacterSet(messageDescriptorElement.toInt());
                    break;
                case 6:
                    messageDescriptor.setFormat(messageDescriptorElement.toText());
                    break;
                case 7:
                    messageDescriptor.setPriority(messageDescriptorElement.toInt());
                    break;
                case 8:
                    messageDescriptor.setPersistence(messageDescriptorElement.toInt());
                    break;
                case 9:
                    messageDescriptor.setMessageId(messageDescriptorElement.toText());
                    break;
                case 10:
                    messageDescriptor.setCorrelationId(messageDescriptorElement.toText());
                    break;
                case 12:
                    messageDescriptor.setReplyToQueueName(messageDescriptorElement.toText());
                    break;
                case 13:
                    messageDescriptor.setReplyToQueueManagerName(messageDescriptorElement.toText());
                    break;
                case 14:
                    messageDescriptor.setUserId(messageDescriptorElement.toText());
                    break;
                case 15:
                    messageDescriptor.setAccountingToken(messageDescriptorElement.toText());
                    break;
                case 16:
                    messageDescriptor.setApplicationIdData(messageDescriptorElement.toText());
                    break;
                case 17:
                    messageDescriptor.setPutApplicationType(messageDescriptorElement.toInt());
                    break;
                case 18:
                    messageDescriptor.setPutApplicationName(messageDescriptorElement.toText());
                    break;
                case 19:
                    messageDescriptor.setPutDate(messageDescriptorElement.toText());
                    break;
                case 20:
                    messageDescriptor.setPutTime(messageDescriptorElement.toText());
                    break;
                case 21:
                    messageDescriptor.setApplicationOriginData(messageDescriptorElement.toText());
                    break;
                case 22:
                    messageDescriptor.setGroupId(messageDescriptorElement.toText());
                    break;
                case 23:
                    messageDescriptor.setMessageSequenceNumber(messageDescriptorElement.toInt());
                    break;
                case 24:
                    messageDescriptor.setOffset(messageDescriptorElement.toInt());
                    break;
                case 25:
                    messageDescriptor.setMessageFlags(messageDescriptorElement.toInt());
                    break;
                case 26:
                    messageDescriptor.setOriginalLength(messageDescriptorElement.toInt());
                    break;
                }
            }
        }

        return messageDescriptor;
    }

    /**
     * Copies fields of a descriptor that has been through the put back into the caller's elements,
     * using the same positional layout as `createMessageDescriptor`. Only the message id,
     * correlation id and slots 14 to 24 are written back.
     */
    private void writeMessageDescriptorValues(Object[] messageDescriptorElements,
            MQIMessageDescriptor messageDescriptor) {

        int destCount = messageDescriptorElements.length;
        IDatatype messageDescriptorElement;

        // These first two steps read from the elements into the descriptor; they do not write the
        // identifier or version back.
        messageDescriptorElement = (IDatatype) messageDescriptorElements[0];
        messageDescriptor.setStructureIdentifier(messageDescriptorElement.toText());

        messageDescriptorElement = (IDatatype) messageDescriptorElements[1];
        messageDescriptor.setStructureVersion(messageDescriptorElement.toInt());

        // Only the fields listed below are written back
        if (destCount > 2) { // Skip the first ID and version fields
            destCount = destCount - 2;
            // The loop begins at relative index 6 (array element 8), but nothing is written until
            // relative 9 (element 11). Relative 11 to 13 and 25 onward are passed over, so those
            // caller elements keep their input values.
            for (int i = 6; i < destCount; i++) {
                messageDescriptorElement = (IDatatype) messageDescriptorElements[i + 2];
                switch (i) {
                case 9:
                    messageDescriptorElement.fromText(messageDescriptor.getMessageId());
                    break;
                case 10:
                    messageDescriptorElement.fromText(messageDescriptor.getCorrelationId());
                    break;
                case 14:
                    messageDescriptorElement.fromText(messageDescriptor.getUserId());
                    break;
                case 15:
                    messageDescriptorElement.fromText(messageDescriptor.getAccountingToken());
                    break;
                case 16:
                    messageDescriptorElement.fromText(messageDescriptor.getApplicationIdData());
                    break;
                case 17:
                    messageDescriptorElement.fromInt(messageDescriptor.getPutApplicationType());
                    break;
                case 18:
                    messageDescriptorElement.fromText(messageDescriptor.getPutApplicationName());
                    break;
                case 19:
                    messageDescriptorElement.fromText(messageDescriptor.getPutDate());
                    break;
                case 20:
                    messageDescriptorElement.fromText(messageDescriptor.getPutTime());
                    break;
                case 21:
                    messageDescriptorElement.fromText(messageDescriptor.getApplicationOriginData());
                    break;
                case 22:
                    messageDescriptorElement.fromText(messageDescriptor.getGroupId());
                    break;
                case 23:
                    messageDescriptorElement.fromInt(messageDescriptor.getMessageSequenceNumber());
                    break;
                case 24:
                    messageDescriptorElement.fromInt(messageDescriptor.getOffset());
                    break;
                }
            }
        }
    }

    /**
     * Builds put-message options from the flat element list. Elements 0 and 1 are the identifier
     * and version, and selected later slots set options, context, message count and record fields.
     * Two offsets are read into locals, and from relative slot 14 a block of per-message records
     * and optional response pairs is read.
     */
    private MQIPutMessageOptions createMessageOptions(Object[] putMessageOptionsElements) {

        MQIPutMessageOptions returnOptions = new MQIPutMessageOptions();

        IDatatype usedElement;
        // Both offsets stay 0 when the array ends before slots 10 and 11, and a zero record offset
        // fails the 328 to 336 range test below, so no records are read.
        int recordingOffset = 0;
        int secondRecordOffset = 0;
        int srcCount = putMessageOptionsElements.length;

        usedElement = (IDatatype) putMessageOptionsElements[0];
        returnOptions.setStructureIdentifier(usedElement.toText());

        usedElement = (IDatatype) putMessageOptionsElements[1];
        returnOptions.setStructureVersion(usedElement.toInt());

        if (srcCount > 2) { // Skip the first ID and version fields
            srcCount = srcCount - 2;
            // Loop through and extract fields
            for (int i = 0; i < srcCount; i++) {
                usedElement = (IDatatype) putMessageOptionsElements[i + 2];
                switch (i) {
                case 0:
                    returnOptions.setOptions(usedElement.toInt());
                    break;
                case 2:
                    returnOptions.setContext(usedElement.toInt());
                    break;
                case 8:
                    returnOptions.setNumberOfMessagesPresent(usedElement.toInt());
                    break;
                case 9:
                    returnOptions.setRecordFields(usedElement.toInt());
                    break;
                case 10:
                    recordingOffset = usedElement.toInt();
                    break;
                case 11:
                    secondRecordOffset = usedElement.toInt();
                    break;
                case 14: {
                    // Reached only when the array has at least 17 elements, since `srcCount` must
                    // exceed 14; the message count used here is whatever slot 8 set earlier in the
                    // loop, or the default if it was never reached.
                    int messageRecordCount = returnOptions.getNumberOfMessagesPresent();
                    // Read the records only when the counts and offsets fit
                    if (messageRecordCount > 0 && srcCount >= 14 + 5 * messageRecordCount
                            && recordingOffset >= 328 && recordingOffset <= 336) {

                        // Responses are read only when their offset follows the records at 108 bytes each
                        boolean secondRecordOffsetTested = secondRecordOffset == recordingOffset
                                + 108 * messageRecordCount;

                        // Both arrays are sized by the message count; a response entry stays null
                        // whenever its pair is not read, and `writePutMessageOptions` checks for
                        // that null.
                        MQIPutMessageRecord[] thePutMsgRecords = new MQIPutMessageRecord[messageRecordCount];
                        MQIResponse[] theResponses = new MQIResponse[messageRecordCount];
                        // `pmrIndex` and `responseIndex` are absolute positions in
                        // `putMessageOptionsElements`, not relative slots, so records start at
                        // array element 14, which the outer loop visited as relative slot 12.
                        int pmrIndex = 14;

                        // Example with two records and a 26-element array: `srcCount` is 24, which
                        // meets 14 + 10, so records use elements 14 to 23. The first response
                        // index is 24, which is not below 24, so no response pair is read.
                        for (int j = 0; j < messageRecordCount; j++) {
                            // Responses sit after all record fields: with 3 records, record 0
                            // starts at index 14 and its response pair at 14 + 15 = 29, and
                            // each later record's pair sits two indexes further on.
                            int responseIndex = 14 + 5 * messageRecordCount + 2 * j;
                            MQIPutMessageRecord thisRecord = new MQIPutMessageRecord();

                            // MID 1
                            usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                            thisRecord.setMessageId(usedElement.toText());

                            // CID 2
                            usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                            thisRecord.setCorrelationId(usedElement.toText());

                            // GID 3
                            usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                            thisRecord.setGroupId(usedElement.toText());

                            // FB 4
                            usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                            thisRecord.setFeedback(usedElement.toInt());

                            // AT 5
                            usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                            thisRecord.setAccountingToken(usedElement.toText());

                            // Add it
                            thePutMsgRecords[j] = thisRecord;

                            // A response is filled only when the second offset matched the
                            // expected position and the pair's first index lies below `srcCount`.
                            MQIResponse thisResponse = new MQIResponse();
                            if (secondRecordOffsetTested && responseIndex < srcCount) {
                                usedElement = (IDatatype) putMessageOptionsElements[responseIndex++]; // CC
                                thisResponse.setCode(usedElement.toInt());
                                usedElement = (IDatatype) putMessageOptionsElements[responseIndex++]; // CR
                                thisResponse.setReason(usedElement.toInt());
                                theResponses[j] = thisResponse;
                            }
                        }
                        returnOptions.setPutMessageRecords(thePutMsgRecords);
                        returnOptions.setResponses(theResponses);
                    }
                    // Returning here ends the field loop, so relative slots after 14 are never
                    // visited by the switch; only the record and response reads above use them.
                    return returnOptions;
                }
                }
            }
        }

        return returnOptions;
    }

    /**
     * Writes put-message results back into the caller's elements after the put. Relative slots 3
     * to 7 receive the destination counts and the resolved queue and queue manager names. From
     * slot 14 on, the per-message records and any response pairs are written using the same
     * absolute layout that `createMessageOptions` read.
     */
    private void writePutMessageOptions(Object[] putMessageOptionsElements,
            MQIPutMessageOptions messageOptions) {

        IDatatype usedElement;
        int messageRecordCount = 0;
        int srcCount = putMessageOptionsElements.length;

        // As with the descriptor, the identifier and version flow from the elements into the
        // options object here and are not written back.
        usedElement = (IDatatype) putMessageOptionsElements[0];
        messageOptions.setStructureIdentifier(usedElement.toText());

        usedElement = (IDatatype) putMessageOptionsElements[1];
        messageOptions.setStructureVersion(usedElement.toInt());

        if (srcCount > 2) { // Skip the first ID and version fields
            srcCount = srcCount - 2;
            // Loop through and write back fields
            for (int i = 3; i < srcCount; i++) {
                // Relative slot `i` maps to array element `i + 2`, so the known, unknown and
                // invalid destination counts land in elements 5, 6 and 7, and the two resolved
                // names in elements 8 and 9.
                usedElement = (IDatatype) putMessageOptionsElements[i + 2];
                switch (i) {
                case 3:
                    usedElement.fromInt(messageOptions.getKnownDestCount());
                    break;
                case 4:
                    usedElement.fromInt(messageOptions.getUnknownDestCount());
                    break;
                case 5:
                    usedElement.fromInt(messageOptions.getInvalidDestCount());
                    break;
                case 6:
                    usedElement.fromText(messageOptions.getResolvedQueueName());
                    break;
                case 7:
                    usedElement.fromText(messageOptions.getResolvedQueueManagerName());
                    break;
                case 14: // loop through and write back record details
                    // The same size rule as on the read side: record write-back needs a positive
                    // message count and at least 14 + 5 × count relative slots, otherwise nothing
                    // more is written.
                    messageRecordCount = messageOptions.getNumberOfMessagesPresent();
                    // Test scale and fail back if necessary
                    if (messageRecordCount <= 0 || srcCount < 14 + 5 * messageRecordCount) {
                        return;
                    }

                    MQIPutMessageRecord[] putMessageRecords = messageOptions.getPutMessageRecords();
                    // Write-back also requires exactly one record object per message, so a missing
                    // or differently sized record array skips the whole block.
                    if (putMessageRecords == null || putMessageRecords.length != messageRecordCount) {
                        return;
                    }

                    MQIResponse[] responses = messageOptions.getResponses();

                    int pmrIndex = 14;

                    for (int j = 0; j < messageRecordCount; j++) {
                        // Uses the same absolute positions as `createMessageOptions`: five
                        // elements per record from element 14, then two elements per response
                        // after all records.
                        int responseIndex = 14 + 5 * messageRecordCount + 2 * j;
                        MQIPutMessageRecord thisRecord = putMessageRecords[j];

                        // MID 1
                        usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                        usedElement.fromText(thisRecord.getMessageId());

                        // CID 2
                        usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                        usedElement.fromText(thisRecord.getCorrelationId());

                        // GID 3
                        usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                        usedElement.fromText(thisRecord.getGroupId());

                        // FB 4
                        usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                        usedElement.fromInt(thisRecord.getFeedback());

                        // AT 5
                        usedElement = (IDatatype) putMessageOptionsElements[pmrIndex++];
                        usedElement.fromText(thisRecord.getAccountingToken());

                        // The response pair is written only when its first index is inside the
                        // array and the response was read.
                        if (responseIndex < srcCount && responses != null && responses[j] != null) {
                            MQIResponse thisResponse = responses[j];
                            usedElement = (IDatatype) putMessageOptionsElements[responseIndex++]; // CC
                            usedElement.fromInt(thisResponse.getCode());
                            usedElement = (IDatatype) putMessageOptionsElements[responseIndex++]; // CR
                            usedElement.fromInt(thisResponse.getReason());
                        }
                    }
                    // Stops the loop once the records are handled, as on the read side.
                    return;
                }
            }
        }
    }

    /**
     * The call for executing within a transaction environment.
     */
    public MQPUTStruct call(TransactionEnvironmentLean programenvironment,
            // InLib
            int hConn, int hObj, MQIMessageDescriptor md, MQIPutMessageOptions pmo, int bufferLength,
            String buffer)

    {

        byte[] theData = null;

        // A missing descriptor or a structure identifier other than "MD  " (case ignored) returns
        // completion code 2 with reason 2026 before any connection work.
        if (md == null || !"MD  ".equalsIgnoreCase(md.getStructureIdentifier())) {
            return new MQPUTStruct(md, pmo, 2, 2026);
        }

        if (pmo == null || !"PMO ".equalsIgnoreCase(pmo.getStructureIdentifier())) {
            return new MQPUTStruct(md, pmo, 2, 2173);
        }

        /*
         * The allocated buffer is replaced by the bytes of the incoming string
         */
        theData = new byte[bufferLength];
        // The message bytes come from the string in the platform default charset, so their length
        // follows the text rather than `bufferLength`.
        theData = buffer.getBytes();

        boolean isManagedResource = false;
        if (isManagedResource == false) {
            /*
             * A prior connect call must have left a connection struct behind
             */
            MQCONNStruct connected = programenvironment.getMQConnectionStruct();
            // Fails with reason 2018 when no connection struct was stored in the environment, or
            // when a nonzero handle differs from the stored one; a zero handle passes this check.
            if (connected == null || (connected != null && hConn != 0
                    && connected.connectionHandle != hConn)) {
                return new MQPUTStruct(md, pmo, 2, 2018);
            }

            /*
             * A connection handle of zero takes the handle of the existing connection
             */
            if (connected != null && hConn == 0) {
                // After this, `hConn` is zero only if the stored connection handle is itself zero,
                // which is the only case that reaches the new-connection branch below.
                hConn = connected.connectionHandle;
            }

        }

        MQIConnectionManager man = MQIConnectionManagerAbstract.getInstance();
        MQIConnection cxn = null;

        // An already registered connection for the handle is used as it is; a new one is made only
        // when none exists and the handle is zero.
        cxn = man.getExistingConnection(hConn);
        if (cxn == null) {

            if (hConn == 0) {
                // A JMS connection kept in the environment is reused for the new connection,
                // otherwise a default connection is requested with null arguments.
                Object prebuilt = programenvironment.getJMSConnection(null);
                if (prebuilt != null) {
                    cxn = man.mqConnect(prebuilt);
                } else {
                    cxn = man.mqConnect(null, null);
                }
                // Remember the new JMS connection in the environment
                if (cxn instanceof JMSConnection) {
                    try {
                        // The connection instance is stored back so later calls in the same
                        // environment can find it. A failure while storing is ignored and the put
                        // goes on with the connection just made.
                        programenvironment.setJMSConnection(null, ((JMSConnection) cxn).getConnectionInstance());
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            if (cxn == null) {
                return new MQPUTStruct(md, pmo, 2, 2018);
            }
        }

        // The object handle must name an entity opened on this connection that can be written to;
        // anything else returns reason 2019.
        MQIBaseEntity entity = cxn.getOpenedQueue(hObj);
        if (entity == null || !(entity instanceof MQIWriteableEntity)) {
            return new MQPUTStruct(md, pmo, 2, 2019);
        }

        MQIWriteableEntity writeable = (MQIWriteableEntity) entity;
        // The outcome is read from the entity's response after the put, and its code and reason
        // are passed back unchanged along with the descriptor and options objects.
        writeable.mqPut(md, pmo, theData);
        MQIResponse response = writeable.getResponse();

        return new MQPUTStruct(md, pmo, response.getCode(), response.getReason());

    }

    /**
     * The call taking a program environment.
     */

    public MQPUTStruct call(IProgramEnvironment programenvironment,
            // InLib
            int hConn, int hObj, MQIMessageDescriptor md, MQIPutMessageOptions pmo, int bufferLength,
            String buffer)

    {

        byte[] theData;

        // Same validation and put flow as the transaction-environment overload, without the stored
        // connection-struct check, so any handle is looked up directly.
        if (md == null || !"MD  ".equalsIgnoreCase(md.getStructureIdentifier())) {
            return new MQPUTStruct(md, pmo, 2, 2026);
        }

        if (pmo == null || !"PMO ".equalsIgnoreCase(pmo.getStructureIdentifier())) {
            return new MQPUTStruct(md, pmo, 2, 2173);
        }

        // The allocated buffer is replaced by the bytes of the incoming string
        theData = new byte[bufferLength];
        theData = buffer.getBytes();

        MQIConnectionManager man = MQIConnectionManagerAbstract.getInstance();
        MQIConnection cxn = null;

        cxn = man.getExistingConnection(hConn);
        if (cxn == null) {

            if (hConn == 0) {
                // A new connection is made only when the handle is zero and the environment
                // reports it is executing in a transaction environment; otherwise a missing
                // connection returns reason 2018.
                if (programenvironment.isExecutingInTransactionEnvironment()) {
                    Object prebuilt = programenvironment.getJMSConnection(null);
                    if (prebuilt != null) {
                        cxn = man.mqConnect(prebuilt);
                    } else {
                        cxn = man.mqConnect(null, null);
                    }
                    // Remember the new JMS connection in the environment
                    if (cxn instanceof JMSConnection) {
                        try {
                            programenvironment.setJMSConnection(null, ((JMSConnection) cxn).getConnectionInstance());
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }

            if (cxn == null) {
                return new MQPUTStruct(md, pmo, 2, 2018);
            }
        }

        MQIBaseEntity entity = cxn.getOpenedQueue(hObj);
        if (entity == null || !(entity instanceof MQIWriteableEntity)) {
            return new MQPUTStruct(md, pmo, 2, 2019);
        }

        MQIWriteableEntity writeable = (MQIWriteableEntity) entity;
        writeable.mqPut(md, pmo, theData);
        MQIResponse response = writeable.getResponse();

        return new MQPUTStruct(md, pmo, response.getCode(), response.getReason());

    }

    @Override
    public Object call(IProgramEnvironment programenvironment, boolean[] byRef,
            // Connection Handle
            // Object Handle
            // Message Descriptor
            // Put Options
            // Buffer Length
            // Buffer
            // Completion Code
            // Reason
            Object[] values) {

        // Exactly eight variables are required: six inputs, then completion code and reason, which
        // are the outputs. Any other count throws instead of setting a reason.
        if (values == null || values.length != 8) {
            throw new RuntimeException("Invalid number of parameters");
        }

        /*
         * Now point to the eight variables in the array - the first six are
         * inputs, the last two are results which we must fill in as the compiled
         * program will be looking at the values.
         */

        IDatatype hConn = (IDatatype) values[0]; // of Handle - just one
        IDatatype hObj = (IDatatype) values[1]; // of Handle - just one
        IDatatype MDSource = (IDatatype) values[2];
        IDatatype PMOSource = (IDatatype) values[3];
        IDatatype bufferLengthAsIDatatype = (IDatatype) values[4];
        IDatatype buffer = (IDatatype) values[5];

        IDatatype compCode = (IDatatype) values[6]; // int 32
        IDatatype reason = (IDatatype) values[7]; // int 32

        // We need to unwrap the messageDescriptor beyond the {}
        Object[] sourceElements = unwrapElements(MDSource);
        // Fewer than two descriptor elements, or a first element whose text is not "MD  " (case
        // ignored), sets completion code 2 and reason 2026 and returns before anything is built.
        if (sourceElements == null || sourceElements.length < 2) {
            compCode.fromInt(2);
            reason.fromInt(2026);
            return "0";
        } else {
            IDatatype checker = (IDatatype) sourceElements[0];
            String first2 = checker.toText();
            if (!"MD  ".equalsIgnoreCase(first2)) {
                compCode.fromInt(2);
                reason.fromInt(2026);
                return "0";
            }
        }

        // fill in the messageDescriptor
        MQIMessageDescriptor messageDescriptor = this.createMessageDescriptor(sourceElements);

        // Do at this level the unwrapping and the filling in
        // we need to peer inside the {ions}
        Object[] optionElements = flattenElements(PMOSource);
        // The options are flattened rather than unwrapped so that nested groups, such as the
        // record block, are laid out as one positional list for `createMessageOptions`.
        if (optionElements == null || optionElements.length < 2) {
            compCode.fromInt(2);
            reason.fromInt(2173);
            return "0";
        } else {
            IDatatype checker = (IDatatype) optionElements[0];
            String first2 = checker.toText();
            if (!"PMO ".equalsIgnoreCase(first2)) {
                compCode.fromInt(2);
                reason.fromInt(2173);
                return "0";
            }
        }

        // fill in the MQIPutMessageOptions
        MQIPutMessageOptions messageOptions = this.createMessageOptions(optionElements);

        // Unwrap the integers
        int hc = hConn.toInt();
        int ho = hObj.toInt();
        int bufferLength = bufferLengthAsIDatatype.toInt();

        /*
         * In a transaction environment a prior MQCONN must have left an
         * MQCONNStruct behind.
         */
        if (programenvironment.isExecutingInTransactionEnvironment()) {
            // Inside a transaction environment the program environment is cast to `Context` to
            // reach its transaction environment and the connection struct stored there.
            TransactionEnvironmentLean txenv = (TransactionEnvironmentLean) ((Context) programenvironment)
                    .getTransactionEnvironment();
            boolean amManaged = false;
            if (amManaged == false) {
                MQCONNStruct connected = txenv.getMQConnectionStruct();
                // The same rule as the typed overload: fail with 2018 when no struct is stored or
                // a nonzero handle does not match, and let a zero handle take the stored one.
                if (connected == null || (connected != null && hc != 0 && connected.connectionHandle != hc)) {
                    compCode.fromInt(2);
                    reason.fromInt(2018);
                    return "0";
                }

                /*
                 * A connection handle of zero takes the handle of the existing connection
                 */
                if (connected != null && hc == 0) {
                    hc = connected.connectionHandle;
                }
            }
        }

        // Sized from the caller's buffer-length variable; the non-string branch fills exactly that
        // many bytes.
        byte[] theData = new byte[bufferLength];

        // For format "MQSTR" (trimmed, case ignored) the buffer's text is encoded with the default
        // charset and replaces the array, so its length follows the text. For any other format,
        // `bufferLength` bytes are copied from the buffer.
        if (messageDescriptor.getFormat().trim().equalsIgnoreCase("MQSTR")) {
            theData = buffer.toText().getBytes();
        } else {
            // Other formats are copied as raw bytes
            buffer.toByteArray(theData, 0, bufferLength);
        }

        MQIConnectionManager man = MQIConnectionManagerAbstract.getInstance();
        MQIConnection cxn = null;

        // Connection resolution matches the typed `IProgramEnvironment` overload, using the handle
        // that may have been replaced from the stored connection struct.
        cxn = man.getExistingConnection(hc);
        if (cxn == null) {

            if (hc == 0) {
                if (programenvironment.isExecutingInTransactionEnvironment()) {
                    Object prebuilt = programenvironment.getJMSConnection(null);
                    if (prebuilt != null) {
                        cxn = man.mqConnect(prebuilt);
                    } else {
                        cxn = man.mqConnect(null, null);
                    }

                    // Remember the new JMS connection in the environment
                    if (cxn instanceof JMSConnection) {
                        try {
                            programenvironment.setJMSConnection(null, ((JMSConnection) cxn).getConnectionInstance());
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }

            if (cxn == null) {
                compCode.fromInt(2);
                reason.fromInt(2018);
                return "0";
            }
        }

        // The handle from the second variable must name an opened entity that accepts puts;
        // otherwise reason 2019 is set.
        MQIBaseEntity entity = cxn.getOpenedQueue(ho);
        if (entity == null || !(entity instanceof MQIWriteableEntity)) {
            compCode.fromInt(2);
            reason.fromInt(2019);
            return "0";
        }

        MQIWriteableEntity writeable = (MQIWriteableEntity) entity;
        // THIS MUST BE A BYTE ARRAY
        writeable.mqPut(messageDescriptor, messageOptions, theData);
        // The code and reason are kept in locals so they can be written after the descriptor and
        // options have been copied back.
        MQIResponse response = writeable.getResponse();
        int rc = response.getCode();
        int rs = response.getReason();

        // Write-back runs after every put that reached the entity, whatever its result code, so
        // the caller sees the descriptor and options as they stand after the call.
        writeMessageDescriptorValues(sourceElements, messageDescriptor);
        writePutMessageOptions(optionElements, messageOptions);

        // The outcome goes only through the completion-code and reason variables; the returned "0"
        // is the same on every path that does not throw.
        compCode.fromInt(rc);
        reason.fromInt(rs);
        return "0";

    }

}
