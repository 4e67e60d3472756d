/*
 * Implements the open-object library call. It rejects a bad object descriptor, settles which
 * connection to use, asks that connection to open the object, and reports completion code, reason
 * and queue handle. The handle is taken from the MQCONNStruct stored on the transaction
 * environment, from a new MQCONN call, or from a newly made connection, which may be JMS-backed.
 * The two typed overloads return an MQOPENStruct. The six-parameter ICallTarget2 entry writes its
 * results back into the caller's datatypes instead. The explicitMQOpen variants open an object
 * named after the configured queue manager. State shared across calls lives in the environments:
 * the stored MQCONNStruct and the stored JMS connection.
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
import com.welbenex.ecs.mqi.api.MQIObjectDescriptor;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/**
 * Failures are reported as completion code 2 plus a reason, not as exceptions. The one exception
 * is a wrong parameter count in the six-parameter entry.
 */
public class MQOPEN extends MQRoutineAbstract implements ICallTarget2 {

    /**
     * Checks the caller's handle against the MQCONNStruct stored on the transaction environment
     * before looking up the connection, so calls within one transaction share a single connection.
     */
    public MQOPENStruct call(TransactionEnvironmentLean transactionEnviroment, int connectionHandle,
            MQIObjectDescriptor objectDescriptor, int openOptions) {

        // A null descriptor, or one whose identifier is not the four characters "OD  " (compared
        // ignoring case), returns completion 2, reason 2044 and queue handle -1 before any
        // connection is touched.
        if (objectDescriptor != null && "OD  ".equalsIgnoreCase(objectDescriptor.getStructureIdentifier())) {

        } else
            return new MQOPENStruct(objectDescriptor, connectionHandle, 2, 2044, -1);

        int qHandle = -1;
        boolean isManagedResource = false;

        if (!isManagedResource) {
            // Set the connection
            MQCONNStruct mqConnectionStruct = transactionEnviroment.getMQConnectionStruct();
            // Worked cases: stored none and handle 0 connects and stores; stored none and handle 7
            // is rejected; stored 5 and handle 7 is rejected; stored 5 and handle 5 keeps 5;
            // stored 5 and handle 0 becomes 5.
            if (mqConnectionStruct == null && (connectionHandle == 0)) {
                MQCONN mqconn = new MQCONN();
                // the connectionHandle will be automatically resolved.
                MQCONNStruct ret = mqconn.call(transactionEnviroment,
                        MQIConnectionManagerAbstract.getQueueManager());
                connectionHandle = ret.connectionHandle;
                // Storing the new struct lets later calls on this transaction take the last branch
                // below and reuse the handle instead of connecting again.
                transactionEnviroment.setMQConnectionStruct(ret);
            } else if (((mqConnectionStruct == null) && (connectionHandle != 0))
                    || (mqConnectionStruct != null) && (connectionHandle != 0)
                            && (mqConnectionStruct.connectionHandle != connectionHandle)) {
                // connectionHandle must be passed as null value if it is not
                // managed
                return new MQOPENStruct(objectDescriptor, connectionHandle, 2, 2018,
                        connectionHandle);

            } else if ((mqConnectionStruct != null) && (connectionHandle == 0)) {
                connectionHandle = mqConnectionStruct.connectionHandle;
            }

        }
        MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
        MQIConnection conn = conManager.getExistingConnection(connectionHandle);

        // A new connection is made only for handle 0. The JMS connection object held on the
        // environment is reused when present; otherwise the manager connects with null arguments.
        if (conn == null) {
            // maybe there is a JMS connection
            if (connectionHandle == 0) {

                Object obj = transactionEnviroment.getJMSConnection(null);
                if (obj != null) {
                    conn = conManager.mqConnect(obj);
                } else {
                    conn = conManager.mqConnect(null, null);
                }
                // Storing the connection instance back on the environment lets the next call find
                // it. Any exception while storing is swallowed so the open still goes ahead.
                if (conn instanceof JMSConnection) {
                    try {
                        transactionEnviroment.setJMSConnection(null, ((JMSConnection) conn).getConnectionInstance());
                    } catch (Exception t) {
                        // ignore
                    }
                }
            }
            if (conn == null) {
                return new MQOPENStruct(objectDescriptor, connectionHandle, 2, 2018, -1);
            }
        }
        // mqOpen may return null, which leaves the queue handle at -1. Completion and reason come
        // from getResponse, so it must be read after the open to describe this open.
        MQIBaseEntity obj = conn.mqOpen(objectDescriptor, openOptions);
        if (obj != null) {
            qHandle = (obj).getQueueHandle();
        }

        MQIResponse response = conn.getResponse();

        // Constructor order is code, reason, then queue handle, which differs from the field
        // order.
        return new MQOPENStruct(objectDescriptor, connectionHandle, response.getCode(), response.getReason(), qHandle);
    }

    /**
     * Unlike the transaction overload, this one never compares the handle with a stored
     * MQCONNStruct. A connection is made only for handle 0 while running in a transaction
     * environment; any other handle with no existing connection gets 2018.
     */
    public MQOPENStruct call(IProgramEnvironment programenvironment, int connectionHandle,
            MQIObjectDescriptor objectDescriptor, int openOptions) {

        if (objectDescriptor != null && "OD  ".equalsIgnoreCase(objectDescriptor.getStructureIdentifier())) {

        } else
            return new MQOPENStruct(objectDescriptor, connectionHandle, 2, 2044, -1);

        int qHandle = -1;

        MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
        MQIConnection conn = conManager.getExistingConnection(connectionHandle);

        if (conn == null) {
            // maybe there is a JMS connection
            if (connectionHandle == 0) {
                if (programenvironment.isExecutingInTransactionEnvironment()) {
                    Object obj = programenvironment.getJMSConnection(null);
                    if (obj != null) {
                        conn = conManager.mqConnect(obj);
                    } else {
                        conn = conManager.mqConnect(null, null);
                    }
                    if (conn instanceof JMSConnection) {
                        try {
                            programenvironment.setJMSConnection(null, ((JMSConnection) conn).getConnectionInstance());
                        } catch (Exception t) {
                            // ignore
                        }
                    }
                }
            }
            if (conn == null) {
                return new MQOPENStruct(objectDescriptor, connectionHandle, 2, 2018, -1);
            }
        }
        MQIBaseEntity obj = conn.mqOpen(objectDescriptor, openOptions);
        if (obj != null) {
            qHandle = (obj).getQueueHandle();
        }

        MQIResponse response = conn.getResponse();

        return new MQOPENStruct(objectDescriptor, connectionHandle, response.getCode(), response.getReason(), qHandle);
    }

    /**
     * Delegates with open options 8196.
     */
    public MQOPENStruct explicitMQOpen(IProgramEnvironment programenvironment, int connectionHandle) {

        return explicitMQOpen(programenvironment, connectionHandle, 8196);
    }

    /**
     * The handle actually used comes from the stored MQCONNStruct, or from a new MQCONN call whose
     * result is stored. The connectionHandle argument only seeds conHandle.
     */
    public MQOPENStruct explicitMQOpen(TransactionEnvironmentLean programenvironment, int connectionHandle,
            int openOptions) {

        int qHandle = -1;

        int conHandle = connectionHandle;
        MQCONNStruct mq = programenvironment.getMQConnectionStruct();
        if (mq == null) {
            MQCONN mqconn = new MQCONN();
            // the connectionHandle will be automatically resolved.
            MQCONNStruct ret = mqconn.call(programenvironment,
                    MQIConnectionManagerAbstract.getQueueManager());
            conHandle = ret.connectionHandle;
            programenvironment.setMQConnectionStruct(ret);
        } else if (mq != null) {
            conHandle = mq.connectionHandle;
        }

        MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
        // An unknown handle returns a 2018 result with queue handle -1.
        MQIConnection conn = conManager.getExistingConnection(conHandle);
        if (conn == null) {
            return new MQOPENStruct(null, conHandle, 2, 2018, -1);
        }

        // The descriptor has only its object name set, to the queue manager name. The returned
        // struct carries a null descriptor, not this one.
        MQIObjectDescriptor obj = new MQIObjectDescriptor();
        obj.setObjectName(MQIConnectionManagerAbstract.getQueueManager());

        MQIBaseEntity o = conn.mqOpen(obj, openOptions);
        if (o != null) {
            qHandle = (o).getQueueHandle();
        }

        MQIResponse response = conn.getResponse();
        int returnCode = response.getCode();
        int returnReason = response.getReason();

        return new MQOPENStruct(null, conHandle, returnCode, returnReason, qHandle);
    }

    /**
     * The passed handle is used as given unless running in a transaction environment through a
     * Context. In that case it is replaced by the stored or newly created MQCONN handle, as in the
     * other variant.
     */
    public MQOPENStruct explicitMQOpen(IProgramEnvironment programenvironment, int connectionHandle,
            int openOptions) {

        int qHandle = -1;
        int conHandle = connectionHandle;

        if (programenvironment.isExecutingInTransactionEnvironment()) {
            if (programenvironment instanceof Context) {
                // The cast expects the Context's transaction environment to be a
                // TransactionEnvironmentLean; any other type would throw ClassCastException.
                TransactionEnvironmentLean transactionEnviroment = (TransactionEnvironmentLean) ((Context) programenvironment)
                        .getTransactionEnvironment();
                MQCONNStruct mq = transactionEnviroment.getMQConnectionStruct();
                if (mq == null) {
                    MQCONN mqconn = new MQCONN();
                    // the connectionHandle will be automatically resolved.
                    MQCONNStruct ret = mqconn.call(programenvironment, MQIConnectionManagerAbstract.getQueueManager());
                    conHandle = ret.connectionHandle;
                    transactionEnviroment.setMQConnectionStruct(ret);
                } else if (mq != null) {
                    conHandle = mq.connectionHandle;
                }
            }
        }
        MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
        // Unlike the typed call overloads, no new connection is made here when the lookup fails.
        MQIConnection conn = conManager.getExistingConnection(conHandle);
        if (conn == null) {
            return new MQOPENStruct(null, conHandle, 2, 2018, -1);
        }

        MQIObjectDescriptor obj = new MQIObjectDescriptor();
        obj.setObjectName(MQIConnectionManagerAbstract.getQueueManager());

        MQIBaseEntity o = conn.mqOpen(obj, openOptions);
        if (o != null) {
            qHandle = (o).getQueueHandle();
        }

        MQIResponse response = conn.getResponse();
        int returnCode = response.getCode();
        int returnReason = response.getReason();
        return new MQOPENStruct(null, conHandle, returnCode, returnReason, qHandle);
    }

    /**
     * Outputs are written through fromInt into parms[3] to parms[5], and on success also into
     * parms[0] and the descriptor. Every path that does not throw returns "0", so callers must
     * read the outcome from the completion and reason parameters.
     */
    @Override
    public Object call(IProgramEnvironment programenvironment, boolean[] givenParms, Object[] parms) {

        // A null array or any length other than six throws; givenParms is never consulted.
        if (parms != null && parms.length == 6) {

        } else
            throw new RuntimeException("Invalid number of parameters");

        IDatatype dat0 = (IDatatype) parms[0]; // MQHCONN Connection Handle
        IDatatype dat1 = (IDatatype) parms[1]; // MQOD object descriptor
        IDatatype dat2 = (IDatatype) parms[2]; // MQLONG Open Options
        IDatatype dat3 = (IDatatype) parms[3]; // MQHOBJ Object Handle
        IDatatype dat4 = (IDatatype) parms[4]; // MQLONG Completion
                                               // Code
        IDatatype dat5 = (IDatatype) parms[5]; // MQLONG Reason Code

        // Element 0 of the converted array is read as the structure identifier. A null array or
        // one with fewer than two elements fails with 2/2044/-1.
        Object[] object = convertObjectDescriptorToArray(dat1);

        if (object != null) {
            if (object.length >= 2) {
            } else {
                dat4.fromInt(2);
                dat5.fromInt(2044);
                dat3.fromInt(-1);
                return "0";
            }

        } else {
            dat4.fromInt(2);
            dat5.fromInt(2044);
            dat3.fromInt(-1);
            return "0";
        }
        String structureIdentifier = ((IDatatype) object[0]).toText();
        if (!"OD  ".equalsIgnoreCase(structureIdentifier)) {
            dat4.fromInt(2);
            dat5.fromInt(2044);
            dat3.fromInt(-1);
            return "0";
        }
        MQIObjectDescriptor objectDescriptor = new MQIObjectDescriptor();
        // The array is filled back from this descriptor after the open, so fields set by mqOpen
        // reach the caller's structure.
        convertToObjectDescriptor(object, objectDescriptor);

        int connectionHandle = dat0.toInt();
        int openOptions = dat2.toInt();

        // Handle checking against the stored struct happens only for a Context running in a
        // transaction environment. Otherwise the handle is looked up directly, as in the
        // IProgramEnvironment overload.
        if (programenvironment.isExecutingInTransactionEnvironment()) {
            if (programenvironment instanceof Context) {
                TransactionEnvironmentLean transactionEnviroment = (TransactionEnvironmentLean) ((Context) programenvironment)
                        .getTransactionEnvironment();
                boolean isManagedResource = false;

                if (!isManagedResource) {
                    // Set the connection
                    MQCONNStruct mqConnectionStruct = transactionEnviroment.getMQConnectionStruct();
                    if (mqConnectionStruct == null && (connectionHandle == 0)) {
                        MQCONN mqconn = new MQCONN();
                        // the connectionHandle will be automatically
                        // resolved.
                        MQCONNStruct ret = mqconn.call(programenvironment,
                                MQIConnectionManagerAbstract.getQueueManager());
                        connectionHandle = ret.connectionHandle;
                        transactionEnviroment.setMQConnectionStruct(ret);
                    } else if (((mqConnectionStruct == null) && (connectionHandle != 0))
                            || (mqConnectionStruct != null) && (connectionHandle != 0)
                                    && (mqConnectionStruct.connectionHandle != connectionHandle)) {
                        // connectionHandle must be passed as null value if
                        // it is not managed
                        dat3.fromInt(connectionHandle);
                        // This rejection leaves parms[0] unchanged and never reaches the
                        // connection manager.
                        dat4.fromInt(2);
                        dat5.fromInt(2018);

                        return "0";

                    } else if ((mqConnectionStruct != null) && (connectionHandle == 0)) {
                        connectionHandle = mqConnectionStruct.connectionHandle;
                    }

                }
            }
        }
        MQIConnectionManager conManager = MQIConnectionManagerAbstract.getInstance();
        MQIConnection conn = conManager.getExistingConnection(connectionHandle);

        // Same fallback as the typed overloads: only handle 0 inside a transaction environment
        // creates a connection.
        if (conn == null) {
            // maybe there is a JMS connection
            if (connectionHandle == 0) {
                if (programenvironment.isExecutingInTransactionEnvironment()) {
                    Object obj = programenvironment.getJMSConnection(null);
                    if (obj != null) {
                        conn = conManager.mqConnect(obj);
                    } else {
                        conn = conManager.mqConnect(null, null);
                    }
                    if (conn instanceof JMSConnection) {
                        try {
                            programenvironment.setJMSConnection(null, ((JMSConnection) conn).getConnectionInstance());
                        } catch (Exception t) {
                            // ignore
                        }
                    }
                }
            }
            if (conn == null) {
                dat4.fromInt(2);
                dat5.fromInt(2018);
                dat3.fromInt(-1);
                return "0";
            }
        }
        MQIBaseEntity obj = conn.mqOpen(objectDescriptor, openOptions);
        int qHandle = -1;
        if (obj != null) {
            qHandle = (obj).getQueueHandle();
        }

        MQIResponse response = conn.getResponse();

        int returnCode = response.getCode();
        int returnReason = response.getReason();

        updateObjectDescriptorArray(object, objectDescriptor);
        // Writes back the handle actually used, so a caller that passed 0 with a stored handle of
        // 5 receives 5.
        dat0.fromInt(connectionHandle);
        dat3.fromInt(qHandle);
        dat4.fromInt(returnCode);
        dat5.fromInt(returnReason);

        return "0";
    }

}
