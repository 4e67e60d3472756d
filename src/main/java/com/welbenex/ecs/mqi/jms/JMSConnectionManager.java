/*
 * Builds JMSConnection objects for the inherited connection manager, either by wrapping a JMS
 * connection the caller already holds or by obtaining a new one through a module chosen by queue
 * manager name. It also removes a connection's handle from the inherited cache when that
 * connection disconnects. Failures while obtaining a connection are turned into response codes and
 * make mqConnect return null.
 */
package com.welbenex.ecs.mqi.jms;

import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnectOptions;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.jms.module.AbstractJMSModule;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

import javax.naming.NamingException;

public class JMSConnectionManager extends MQIConnectionManagerAbstract {

    /**
     * JMSConnection.mqDisconnect calls this after the JMS connection has closed.
     */
    void mqDisconnect(int connectionHandle) {
        super.removeConnectionFromCache(connectionHandle);
    }
    
    @Override
    protected MQIConnection mqConnect(String queueManagerName, MQIConnectOptions mqConnectOptions, Object jmsConnection, int connectionHandle) {
        String qmName = queueManagerName;
        // A null name falls back to the JMS provider name from the connection metadata. Any
        // exception, including the one thrown when no connection was supplied, leaves qmName null.
        if (qmName == null) {
            try {
                qmName = ((Connection)jmsConnection).getMetaData().getJMSProviderName();
            } catch (Exception e) {
            }
        }
        
        // Config properties are pushed to the module class before hInstantiate, so the new module
        // sees them.
        AbstractJMSModule.setConfigProperties( MQIConnectionManagerAbstract.getConfigProperties() );
        AbstractJMSModule jmsModule = AbstractJMSModule.hInstantiate(qmName );

        if (jmsModule.isLoggingEnabled()) {
            if (jmsConnection != null) {
                jmsModule.log("Called mqConnect(<Existing JMS connection>)");
                jmsModule.log("mqConnect:  This call simply registers the connection with a connection");
                jmsModule.log("mqConnect:  handle, it does not actually do an MQCONN.");
            } else {
                jmsModule.log("Called mqConnect(" + queueManagerName + ", connectionOptions)");
            }
        }

        // A new connection is requested with the name exactly as the caller passed it, not with
        // the provider-name fallback.
        if (jmsConnection == null) {
            try {
                jmsConnection = jmsModule.obtainConnection(queueManagerName, mqConnectOptions);
            } catch (JMSException e) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqConnect:  An exception occurred, e=");
                    jmsModule.logException(e);
                }

                jmsModule.convertJMSExceptionToResponseCodes(response, e);
            } catch (NamingException e) {
                if (jmsModule.isLoggingEnabled()) {
                    jmsModule.log("mqConnect:  An exception occurred, e=");
                    jmsModule.logException(e);
                }

                jmsModule.convertNamingExceptionToResponseCodes(response, e);
            }
        }

        // An error recorded by either exception mapping ends the call with null, so no
        // JMSConnection is built around a missing connection.
        if (response.setError()) {
            return null;
        }

        return new JMSConnection(qmName, jmsModule, (Connection)jmsConnection, connectionHandle);
    }
}
