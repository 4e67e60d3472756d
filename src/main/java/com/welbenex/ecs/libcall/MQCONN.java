package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

/**
 * MQCONN: connects to a queue manager (the configured one when the name is null or blank) and
 * gives the connection handle the later MQ calls pass. A failed connect gives handle -1, which
 * no connection has, so those calls answer 2018 (handle not valid).
 */
public class MQCONN {

    /** Connects in a transaction, through the connection manager. */
    public MQCONNStruct call(TransactionEnvironmentLean transactionEnvironment, String queueManagerName) {
        MQIConnectionManager mngr = MQIConnectionManagerAbstract.getInstance();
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

    private MQCONNStruct toStruct(MQIConnection mqConnection) {
        MQCONNStruct struct = new MQCONNStruct();
        struct.connectionHandle = (mqConnection == null) ? -1 : mqConnection.getConnectionHandle();
        return struct;
    }
}
