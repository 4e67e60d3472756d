/*
 * Implements the MQGET library call for programs that pass MQ structures as typed variables, and
 * offers two typed invoke entry points that return an MQGetStruct instead. call unwraps the
 * caller's descriptor and get-options groups and copies their input fields into fresh
 * MQIMessageDescriptor and MQIGetMessageOptions objects. It then resolves a connection and an
 * opened queue, runs mqGet, and writes the output fields, buffer, data length and codes back into
 * the caller's variables. All three paths look up the handle in the connection manager singleton;
 * when it is absent and the handle is 0, they may open a default connection and register it with
 * the environment under a null key. Validation failures become completion code 2 plus a reason
 * code, either written to the caller's variables or returned in an MQGetStruct.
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
     * Descends through wrapper groups whose only element is itself an IDatatype. It returns the
     * element array of the first level that has more than one element, or a single non-IDatatype
     * element; for example, a record holding one sub-group of 29 fields yields those 29 fields. A
     * null element array at any level makes the result null, which call treats as an invalid
     * structure.
     */
    private Object[] unwrapElements(IDatatype mdvar) {
        Object[] els = mdvar.getElements();
        if (els == null) {
            return null;
        }
        if (els.length == 1) {
            Object o = els[0];
            if (o instanceof IDatatype) {
                return unwrapElements((IDatatype) o);
            }
        }
        return els;
    }

    /**
     * Walks single-child groups in the same way as unwrapElements; call uses it for the
     * get-message-options group.
     */
    private Object[] unwrapElementsNested(IDatatype mdvar) {
        Object[] els = mdvar.getElements();
        if (els == null) {
            return null;
        }
        if (els.length == 1) {
            Object o = els[0];
            if (o instanceof IDatatype) {
                return unwrapElementsNested((IDatatype) o);
            }
        }
        return els;
    }

    /**
     * Copies the input-side descriptor fields into md. Elements 0 and 1 are always read as
     * structure identifier and version, so the array must hold at least two IDatatype entries,
     * which call checks first. Field index j lives at element j + 2, and only indices 4, 5, 9, 10,
     * 22, 23 and 24 are read; fields the array does not reach keep md's defaults.
     */
    private void readMessageDescriptor(Object[] els, MQIMessageDescriptor md) {
        int i, j;
        i = els.length;
        IDatatype var;
        var = (IDatatype) els[0];
        md.setStructureIdentifier(var.toText());
        var = (IDatatype) els[1];
        md.setStructureVersion(var.toInt());
        // i becomes the number of fields after the two header elements, so els[j + 2] stays in
        // bounds. With 8 elements, i is 6 and only encoding and character set are read; the loop
        // starts at 4 because indices 0 to 3 are not inputs here.
        if (i > 2) {
            i -= 2;
            for (j = 4; j < i; ++j) {
                var = (IDatatype) els[j + 2];
                switch (j) {
                    case 4:
                        md.setEncoding(var.toInt());
                        break;
                    case 5:
                        md.setCharacterSet(var.toInt());
                        break;
                    case 9:
                        md.setMessageId(var.toText());
                        break;
                    case 10:
                        md.setCorrelationId(var.toText());
                        break;
                    case 22:
                        md.setGroupId(var.toText());
                        break;
                    case 23:
                        md.setMessageSequenceNumber(var.toInt());
                        break;
                    case 24:
                        md.setOffset(var.toInt());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the descriptor back into the caller's variables after the get, using the same j to
     * element j + 2 mapping, and leaves the two header elements untouched. Indices 0 to 26 each
     * have a case, so a 29-element array receives every field, a shorter one gets only its leading
     * fields, and elements past index 28 are ignored.
     */
    private void writeMessageDescriptor(Object[] els, MQIMessageDescriptor md) {
        int i, j;
        i = els.length;
        IDatatype var;
        if (i > 2) {
            i -= 2;
            for (j = 0; j < i; ++j) {
                var = (IDatatype) els[j + 2];
                switch (j) {
                    case 0:
                        var.fromInt(md.getReport());
                        break;
                    case 1:
                        var.fromInt(md.getMessageType());
                        break;
                    case 2:
                        var.fromInt(md.getExpiry());
                        break;
                    case 3:
                        var.fromInt(md.getFeedback());
                        break;
                    case 4:
                        var.fromInt(md.getEncoding());
                        break;
                    case 5:
                        var.fromInt(md.getCharacterSet());
                        break;
                    case 6:
                        var.fromText(md.getFormat());
                        break;
                    case 7:
                        var.fromInt(md.getPriority());
                        break;
                    case 8:
                        var.fromInt(md.getPersistence());
                        break;
                    case 9:
                        var.fromText(md.getMessageId());
                        break;
                    case 10:
                        var.fromText(md.getCorrelationId());
                        break;
                    case 11:
                        var.fromInt(md.getBackoutCount());
                        break;
                    case 12:
                        var.fromText(md.getReplyToQueueName());
                        break;
                    case 13:
                        var.fromText(md.getReplyToQueueManagerName());
                        break;
                    case 14:
                        var.fromText(md.getUserId());
                        break;
                    case 15:
                        var.fromText(md.getAccountingToken());
                        break;
                    case 16:
                        var.fromText(md.getApplicationIdData());
                        break;
                    case 17:
                        var.fromInt(md.getPutApplicationType());
                        break;
                    case 18:
                        var.fromText(md.getPutApplicationName());
                        break;
                    case 19:
                        var.fromText(md.getPutDate());
                        break;
                    case 20:
                        var.fromText(md.getPutTime());
                        break;
                    case 21:
                        var.fromText(md.getApplicationOriginData());
                        break;
                    case 22:
                        var.fromText(md.getGroupId());
                        break;
                    case 23:
                        var.fromInt(md.getMessageSequenceNumber());
                        break;
                    case 24:
                        var.fromInt(md.getOffset());
                        break;
                    case 25:
                        var.fromInt(md.getMessageFlags());
                        break;
                    case 26:
                        var.fromInt(md.getOriginalLength());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads options, wait interval, both signal fields, match options and message token from field
     * indices 0, 1, 2, 3, 5 and 10, after the identifier and version in elements 0 and 1. With
     * only those two header elements, every option keeps gmo's default.
     */
    private void readGetMessageOptions(Object[] els, MQIGetMessageOptions gmo) {
        // READ - the input fields of the get message options
        int i, j;
        i = els.length;
        IDatatype var;
        var = (IDatatype) els[0];
        gmo.setStructureIdentifier(var.toText());
        var = (IDatatype) els[1];
        gmo.setStructureVersion(var.toInt());
        if (i > 2) {
            i -= 2;
            for (j = 0; j < i; ++j) {
                var = (IDatatype) els[j + 2];
                switch (j) {
                    case 0:
                        gmo.setOptions(var.toInt());
                        break;
                    case 1:
                        gmo.setWaitInterval(var.toInt());
                        break;
                    case 2:
                        gmo.setSignal1(var.toInt());
                        break;
                    case 3:
                        gmo.setSignal2(var.toInt());
                        break;
                    case 5:
                        gmo.setMatchOptions(var.toInt());
                        break;
                    case 10:
                        gmo.setMessageToken(var.toText());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the fields mqGet may fill in: resolved queue name, group status, segment status,
     * segmentation, message token and message length, at field indices 4, 6, 7, 8, 10 and 11. The
     * status fields are written as text. With 13 elements, i is 11 and the loop stops at j = 10,
     * so the message length is not written.
     */
    private void writeGetMessageOptions(Object[] els, MQIGetMessageOptions gmo) {
        // WRITE - the output fields of the get message options
        int i, j;
        i = els.length;
        IDatatype var;
        if (i > 2) {
            i -= 2;
            for (j = 4; j < i; ++j) {
                var = (IDatatype) els[j + 2];
                switch (j) {
                    case 4:
                        var.fromText(gmo.getResolvedQueueName());
                        break;
                    case 6:
                        var.fromText(gmo.getGroupStatus());
                        break;
                    case 7:
                        var.fromText(gmo.getSegmentStatus());
                        break;
                    case 8:
                        var.fromText(gmo.getSegmentation());
                        break;
                    case 10:
                        var.fromText(gmo.getMessageToken());
                        break;
                    case 11:
                        var.fromInt(gmo.getMessageLength());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Typed MQGET for callers holding a TransactionEnvironmentLean. It validates the supplied
     * descriptor and options by structure identifier, resolves the connection and queue, and
     * returns the outcome in an MQGetStruct. The same descriptor and options objects go to mqGet
     * and into the result, so the caller sees whatever mqGet changed in them.
     */
    public MQGetStruct invoke(TransactionEnvironmentLean programenvironment, int mqConnectionHandle, int mqObjectHandle, int mqBufferLength, MQIMessageDescriptor mqMessageDescriptor, MQIGetMessageOptions mqGetMessageOptions) {
        MQIConnection conn;
        MQIConnectionManager mqconnm;
        // check mqMessageDescriptor and mqGetMessageOptions
        if (mqMessageDescriptor == null || !"MD  ".equalsIgnoreCase(mqMessageDescriptor.getStructureIdentifier())) {
            return new MQGetStruct(2, 2026);
        }
        if (mqGetMessageOptions == null || !"GMO ".equalsIgnoreCase(mqGetMessageOptions.getStructureIdentifier())) {
            return new MQGetStruct(2, 2186);
        }
        // check mqConnection handle
        boolean isManagedConnection = false;  // COBOL connection is not a managed resource
        // The flag is fixed false, so this check always runs. With a stored MQCONN structure, a
        // nonzero handle must equal its handle; without one, any nonzero handle gets reason 2018.
        // Handle 0 takes the stored handle: stored 5 with caller 0 gives 5, while caller 7 gives
        // 2018.
        if (!isManagedConnection) {
            MQCONNStruct mqconnStruct = programenvironment.getMQConnectionStruct();
            // not managed resource?
            if (mqconnStruct == null && mqConnectionHandle != 0 || mqconnStruct != null && mqConnectionHandle != 0 && mqconnStruct.connectionHandle != mqConnectionHandle) {
                return new MQGetStruct(2, 2018);
            }
            if (mqconnStruct != null && mqConnectionHandle == 0) {
                // substituted
                mqConnectionHandle = mqconnStruct.connectionHandle;
            }
        }
        mqconnm = MQIConnectionManagerAbstract.getInstance();
        conn = mqconnm.getExistingConnection(mqConnectionHandle);
                // if non-existent
                if (conn == null) {
                    // Only handle 0 can open a new connection, and this variant does so without
                    // asking whether a transaction environment is running. A connection instance
                    // already registered under the null key is passed to mqConnect; otherwise
                    // mqConnect(null, null) is used.
                    if (mqConnectionHandle == 0) {
                        // try to connect with default conn factory
                        Object cxinst = programenvironment.getJMSConnection(null); // default
                        if (cxinst != null) {
                            conn = mqconnm.mqConnect(cxinst);
                        } else {
                            conn = mqconnm.mqConnect(null, null);
                        }
                        // save connection instance with null key for resource management
                        if (conn instanceof JMSConnection) {
                            try {
                                programenvironment.setJMSConnection(null, ((JMSConnection)conn).getConnectionInstance());
                            } catch (Exception e) {
                            }
                        }
                    }
                    // still null
                    if (conn == null) {
                        return new MQGetStruct(2, 2018);
                    }
                }
        MQIBaseEntity ie = conn.getOpenedQueue(mqObjectHandle);
        // The handle must name a queue opened on this connection that supports reading; otherwise
        // reason 2019 is returned.
        if (ie == null || !(ie instanceof MQIReadableEntity)) {
            return new MQGetStruct(2, 2019);
        }
        MQIReadableEntity rqueue = (MQIReadableEntity) ie;
        // The buffer has exactly the caller's requested length, which also serves as mqGet's
        // limit; a negative length throws NegativeArraySizeException here.
        byte[] mqBuffer = new byte[mqBufferLength];

        // MQGET
        int mqDataLength = rqueue.mqGet(mqMessageDescriptor, mqGetMessageOptions, mqBuffer, mqBufferLength);
        // The completion and reason codes come from the queue's response after the get; the return
        // value is used only as the data length.
        MQIResponse response = rqueue.getResponse();
        int completionCode = response.getCode();
        int reasonCode = response.getReason();
        String message = null;
        // For a text message, the whole buffer is decoded with the platform default charset,
        // including any bytes past the data length. For other messages, message stays null and
        // only the bytes are returned.
        if (rqueue.isLastMqGetMessageTextType()) {
            message = new String(mqBuffer);
        }
        // modified outputs: MD and GMO, mqBuffer and mqDataLength
        if (mqDataLength < 0) {
            mqDataLength = 0;
        }
        return new MQGetStruct(completionCode, reasonCode, mqBufferLength, message, mqBuffer, mqDataLength, mqMessageDescriptor, mqGetMessageOptions);
    }

    /**
     * Same flow as the other invoke, but for a plain IProgramEnvironment, with no MQCONN handle
     * check or substitution. A default connection is opened for handle 0 only when the environment
     * reports a transaction environment; otherwise an unknown handle ends with reason 2018.
     */
    public MQGetStruct invoke(IProgramEnvironment programenvironment, int mqConnectionHandle, int mqObjectHandle, int mqBufferLength, MQIMessageDescriptor mqMessageDescriptor, MQIGetMessageOptions mqGetMessageOptions) {
        MQIConnection conn;
        MQIConnectionManager mqconnm;
        // check mqMessageDescriptor and mqGetMessageOptions
        if (mqMessageDescriptor == null || !"MD  ".equalsIgnoreCase(mqMessageDescriptor.getStructureIdentifier())) {
            return new MQGetStruct(2, 2026);
        }
        if (mqGetMessageOptions == null || !"GMO ".equalsIgnoreCase(mqGetMessageOptions.getStructureIdentifier())) {
            return new MQGetStruct(2, 2186);
        }
        mqconnm = MQIConnectionManagerAbstract.getInstance();
        conn = mqconnm.getExistingConnection(mqConnectionHandle);
        // if non-existent
        if (conn == null) {
            if (mqConnectionHandle == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
                // try to connect with default conn factory
                Object cxinst = programenvironment.getJMSConnection(null); // default
                if (cxinst != null) {
                    conn = mqconnm.mqConnect(cxinst);
                } else {
                    conn = mqconnm.mqConnect(null, null);
                }
                // save connection instance with null key for resource management
                if (conn instanceof JMSConnection) {
                    try {
                        programenvironment.setJMSConnection(null, ((JMSConnection) conn).getConnectionInstance());
                    } catch (Exception e) {
                    }
                }
            }
            // still null
            if (conn == null) {
                return new MQGetStruct(2, 2018);
            }
        }
        MQIBaseEntity ie = conn.getOpenedQueue(mqObjectHandle);
        if (ie == null || !(ie instanceof MQIReadableEntity)) {
            return new MQGetStruct(2, 2019);
        }
        MQIReadableEntity rqueue = (MQIReadableEntity) ie;
        byte[] mqBuffer = new byte[mqBufferLength];

        // MQGET
        int mqDataLength = rqueue.mqGet(mqMessageDescriptor, mqGetMessageOptions, mqBuffer, mqBufferLength);
        MQIResponse response = rqueue.getResponse();
        int completionCode = response.getCode();
        int reasonCode = response.getReason();
        String message = null;
        if (rqueue.isLastMqGetMessageTextType()) {
            message = new String(mqBuffer);
        }
        // modified outputs: MD and GMO, mqBuffer and mqDataLength
        if (mqDataLength < 0) {
            mqDataLength = 0;
        }
        return new MQGetStruct(completionCode, reasonCode, mqBufferLength, message, mqBuffer, mqDataLength, mqMessageDescriptor, mqGetMessageOptions);
    }

    /**
     * Entry point for program calls with exactly nine IDatatype parameters, in this order:
     * connection handle, object handle, descriptor, get options, buffer length, buffer, data
     * length, completion code and reason code. Any other count throws. Every other outcome returns
     * the string 0, so success or failure is visible only in the completion and reason variables.
     */
    @Override
    public Object call(IProgramEnvironment programenvironment, boolean isFirstInvocation[], Object[] parameters) {
        MQIConnection conn;
        MQIConnectionManager mqconnm;
        if (parameters == null || parameters.length != 9) {
            throw new RuntimeException("Invalid number of parameters");
        }
        IDatatype mqConnectionHandleVar = (IDatatype) parameters[0];
        IDatatype mqObjectHandleVar = (IDatatype) parameters[1];
        IDatatype mqMessageDescriptorVar = (IDatatype) parameters[2];
        IDatatype mqGetMessageOptionsVar = (IDatatype) parameters[3];
        IDatatype mqBufferLengthVar = (IDatatype) parameters[4];
        IDatatype mqBufferVar = (IDatatype) parameters[5];
        IDatatype mqDataLengthVar = (IDatatype) parameters[6];
        IDatatype completionCodeVar = (IDatatype) parameters[7];
        IDatatype reasonCodeVar = (IDatatype) parameters[8];
        // check mqMessageDescriptor and mqGetMessageOptions
        MQIMessageDescriptor mqMessageDescriptor;
        MQIGetMessageOptions mqGetMessageOptions;
        Object[] dmd;
        // The descriptor may be wrapped in single-child groups. The unwrapped array needs at least
        // the identifier and version elements, or the call fails with reason 2026 and leaves every
        // other output untouched.
        dmd = unwrapElements(mqMessageDescriptorVar);
        if (dmd == null || dmd.length < 2) {
            completionCodeVar.fromInt(2);
            reasonCodeVar.fromInt(2026);
            return "0";
        }
        IDatatype var;
        String smi;
        var = (IDatatype) dmd[0];
        smi = var.toText();
        if (!"MD  ".equalsIgnoreCase(smi)) {
            completionCodeVar.fromInt(2);
            reasonCodeVar.fromInt(2026);
            return "0";
        }
        // A fresh descriptor is filled from the caller's input fields. dmd is kept so that the
        // same variables can receive the output fields after the get.
        mqMessageDescriptor = new MQIMessageDescriptor();
        readMessageDescriptor(dmd, mqMessageDescriptor);

        Object[] dgmo;
        // The options group is unwrapped, checked for GMO plus a trailing space and copied in the
        // same way, and fails with reason 2186.
        dgmo = unwrapElementsNested(mqGetMessageOptionsVar);
        if (dgmo == null || dgmo.length < 2) {
            completionCodeVar.fromInt(2);
            reasonCodeVar.fromInt(2186);
            return "0";
        }
        var = (IDatatype) dgmo[0];
        smi = var.toText();
        if (!"GMO ".equalsIgnoreCase(smi)) {
            completionCodeVar.fromInt(2);
            reasonCodeVar.fromInt(2186);
            return "0";
        }
        mqGetMessageOptions = new MQIGetMessageOptions();
        readGetMessageOptions(dgmo, mqGetMessageOptions);

        int mqConnectionHandle = mqConnectionHandleVar.toInt();
        int mqObjectHandle = mqObjectHandleVar.toInt();
        int mqBufferLength = mqBufferLengthVar.toInt();
        TransactionEnvironmentLean transactionEnvironmentLean;
        // Inside a transaction environment, the program environment is cast to Context to reach
        // it, so it must be a Context there. Outside one, the MQCONN handle check below is
        // skipped.
        if (programenvironment.isExecutingInTransactionEnvironment()) {
            transactionEnvironmentLean = (TransactionEnvironmentLean)((Context) programenvironment).getTransactionEnvironment();
        } else {
            transactionEnvironmentLean = null;
        }
        if (transactionEnvironmentLean != null) {
            // check mqConnection handle
            boolean isManagedConnection = false;  // COBOL connection is not a managed resource
            if (!isManagedConnection) {
                MQCONNStruct mqconnStruct = transactionEnvironmentLean.getMQConnectionStruct();
                // not managed resource?
                if (mqconnStruct == null && mqConnectionHandle != 0 || mqconnStruct != null && mqConnectionHandle != 0 && mqconnStruct.connectionHandle != mqConnectionHandle) {
                    completionCodeVar.fromInt(2);
                    reasonCodeVar.fromInt(2018);
                    return "0";
                }
                if (mqconnStruct != null && mqConnectionHandle == 0) {
                    // substituted
                    mqConnectionHandle = mqconnStruct.connectionHandle;
                }
            }
        }
        mqconnm = MQIConnectionManagerAbstract.getInstance();
        conn = mqconnm.getExistingConnection(mqConnectionHandle);
        // if non-existent
        if (conn == null) {
            // A default connection is attempted only when the handle is still 0 and a transaction
            // environment is reported. As in invoke, a failed registration is ignored.
            if (mqConnectionHandle == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
                // try to connect with default conn factory
                Object cxinst = programenvironment.getJMSConnection(null); // default
                if (cxinst != null) {
                    conn = mqconnm.mqConnect(cxinst);
                } else {
                    conn = mqconnm.mqConnect(null, null);
                }
                // save connection instance with null key for resource management
                if (conn instanceof JMSConnection) {
                    try {
                        programenvironment.setJMSConnection(null, ((JMSConnection)conn).getConnectionInstance());
                    } catch (Exception e) {
                    }
                }
            }
            // still null
            if (conn == null) {
                completionCodeVar.fromInt(2);
                reasonCodeVar.fromInt(2018);
                return "0";
            }
        }
        MQIBaseEntity ie = conn.getOpenedQueue(mqObjectHandle);
        if (ie == null || !(ie instanceof MQIReadableEntity)) {
            completionCodeVar.fromInt(2);
            reasonCodeVar.fromInt(2019);
            return "0";
        }
        MQIReadableEntity rqueue = (MQIReadableEntity) ie;
        byte[] mqBuffer = new byte[mqBufferLength];

        // MQGET
        int mqDataLength = rqueue.mqGet(mqMessageDescriptor, mqGetMessageOptions, mqBuffer, mqBufferLength);
        MQIResponse response = rqueue.getResponse();
        int completionCode = response.getCode();
        int reasonCode = response.getReason();

        // WRITE MD and GMO
        writeMessageDescriptor(dmd, mqMessageDescriptor);
        writeGetMessageOptions(dgmo, mqGetMessageOptions);

        // WRITE buffer
        if (rqueue.isLastMqGetMessageTextType()) {
            mqBufferVar.fromText(new String(mqBuffer));
        } else {
            mqBufferVar.fromByteArray(mqBuffer);
        }
        // The data length is clamped at 0 before it is stored, and the codes are written last.
        if (mqDataLength < 0) {
            mqDataLength = 0;
        }
        mqDataLengthVar.fromInt(mqDataLength);
        completionCodeVar.fromInt(completionCode);
        reasonCodeVar.fromInt(reasonCode);
        return "0";
    }

}
