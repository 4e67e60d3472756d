package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/**
 * MQCONN: connects to a queue manager (the configured one when the name is null or blank) and
 * gives the connection handle the later MQ calls pass. A failed connect gives handle -1, which
 * no connection has, so those calls answer 2018 (handle not valid).
 */
public class MQCONN implements ICallTarget2 {

    /** Connects in a transaction, through the connection manager. */
    public MQCONNStruct call(TransactionEnvironmentLean transactionEnvironment, String queueManagerName) {
        MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
        // A missing manager is reported like a failed connect: toStruct turns null into handle -1.
        return toStruct(mngr == null ? null : mngr.mqConnect(queueManagerName, null));
    }

    /**
     * Connects for a program: through the program's JMS connection when it has one, else to the
     * queue manager; a new JMS connection is kept in the program environment, as MQBEGIN does.
     */
    public MQCONNStruct call(IProgramEnvironment programenvironment, String queueManagerName) {
        MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
        MQIConnection mqConnection = null;
        if (mngr != null) {
            // This is inside the manager check, so without a manager the program's JMS connection
            // is not looked up.
            Object jmsConnection = programenvironment.getJMSConnection(null);
            if (jmsConnection != null) {
                mqConnection = mngr.mqConnect(jmsConnection);
            } else {
                mqConnection = mngr.mqConnect(queueManagerName, null);
            }
            if (mqConnection instanceof JMSConnection) {
                try {
                    programenvironment.setJMSConnection(null, ((JMSConnection) mqConnection).getConnectionInstance());
                } catch (Exception e) {
                    // the connection works without being kept
                }
            }
        }
        return toStruct(mqConnection);
    }

    /**
     * CALL "MQCONN" USING queue manager name, connection handle, completion code, reason: a
     * failed connect gives completion code 2 and the manager's reason (2059, queue manager not
     * available, when it gives none).
     */
    @Override
    public Object call(IProgramEnvironment programenvironment, boolean[] byReference, Object[] parms) {
        if (parms == null || parms.length != 4)
            throw new RuntimeException("Invalid number of parameters");
        // Nulls count as blanks, so a name of only nulls and spaces becomes null and selects the
        // configured queue manager.
        String name = ((IDatatype) parms[0]).toText().replace((char) 0, ' ').trim();
        MQCONNStruct struct = call(programenvironment, name.isEmpty() ? null : name);
        int reason = 0;
        // Handle -1 is the only failure signal. Example: a failed connect whose manager reason is
        // 0 gives handle -1, completion 2, reason 2059.
        if (struct.connectionHandle == -1) {
            MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
            MQIResponse response = mngr == null ? null : mngr.getResponse();
            reason = response != null && response.getReason() != 0 ? response.getReason() : 2059;
        }
        ((IDatatype) parms[1]).fromInt(struct.connectionHandle);
        ((IDatatype) parms[2]).fromInt(reason == 0 ? 0 : 2);
        ((IDatatype) parms[3]).fromInt(reason);
        // Always "0"; results reach the caller only through parms 1 to 3.
        return "0";
    }

    private MQCONNStruct toStruct(MQIConnection mqConnection) {
        MQCONNStruct struct = new MQCONNStruct();
        // -1 is the failure marker that callers test for; any other handle is copied as given.
        struct.connectionHandle = (mqConnection == null) ? -1 : mqConnection.getConnectionHandle();
        return struct;
    }
}
