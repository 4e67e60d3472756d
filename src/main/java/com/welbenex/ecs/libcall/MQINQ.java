/*
 * Implements the MQINQ library call. It reads ten IDatatype parameters, resolves a connection and
 * an opened object, and runs mqInquire with a selector array and output buffers sized from the
 * caller's counts. It then writes the integer attributes, character attributes and codes back into
 * the caller's variables. Every outcome except a wrong parameter count returns the string 0, with
 * the result carried in the completion and reason variables.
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
import com.welbenex.ecs.mqi.api.MQIResponse;
import com.welbenex.ecs.mqi.jms.JMSConnection;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;

public class MQINQ implements ICallTarget2 {
    @Override
    public Object call(IProgramEnvironment programenvironment, boolean isFirstInvocation[], Object[] parameters) {
        MQIConnection conn;
        MQIConnectionManager mqconnm;
        int i;
        if (parameters == null || parameters.length != 10) {
            throw new RuntimeException("Invalid number of parameters");
        }
        IDatatype hconn = (IDatatype) parameters[0];
        IDatatype hobj = (IDatatype) parameters[1];
        IDatatype selectorCount = (IDatatype) parameters[2];
        IDatatype selectors = (IDatatype) parameters[3];
        IDatatype attrCount = (IDatatype) parameters[4];
        IDatatype attributes = (IDatatype) parameters[5];
        IDatatype charAttrLength = (IDatatype) parameters[6];
        IDatatype charAttrs = (IDatatype) parameters[7];
        IDatatype compCode = (IDatatype) parameters[8];
        IDatatype reason = (IDatatype) parameters[9];
        int connectionHandle = hconn.toInt();
        int objectHandle = hobj.toInt();
        int selectorCountValue = selectorCount.toInt();
        // The first selectorCount elements of the selectors variable are read as integers, so the
        // variable must hold at least that many. A negative count throws when the array is
        // created.
        Object[] selvals = selectors.getElements();
        int [] seli = new int[selectorCountValue];
        for (i = 0; i < selectorCountValue; ++i) {
            IDatatype var = (IDatatype) selvals[i];
            seli[i] = var.toInt();
        }
        int attrCountValue = attrCount.toInt();
        // Both output buffers are sized from the caller's counts and start zeroed, and mqInquire
        // fills them.
        int [] attri = new int[attrCountValue];
        int charAttrLengthValue = charAttrLength.toInt();
        byte[] charAttrB = new byte[charAttrLengthValue];
        TransactionEnvironmentLean transactionEnvironmentLean;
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
                if (mqconnStruct == null || (mqconnStruct != null && connectionHandle != 0 && mqconnStruct.connectionHandle != connectionHandle)) {
                    compCode.fromInt(2);
                    reason.fromInt(2018);
                    return "0";
                }
                if (mqconnStruct != null && connectionHandle == 0) {
                    // substituted
                    connectionHandle = mqconnStruct.connectionHandle;
                }
            }
        }
        mqconnm = MQIConnectionManagerAbstract.getInstance();
        conn = mqconnm.getExistingConnection(connectionHandle);
        // if non-existent
        if (conn == null) {
            // A default connection is attempted only when the handle is still 0 and a transaction
            // environment is reported; it is registered under the null key, and a failed
            // registration is ignored.
            if (connectionHandle == 0 && programenvironment.isExecutingInTransactionEnvironment()) {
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
                compCode.fromInt(2);
                reason.fromInt(2018);
                return "0";
            }
        }
        MQIBaseEntity ie = conn.getOpenedQueue(objectHandle);
        // Any opened entity is accepted, whether or not it is readable; an unknown object handle
        // gives reason 2019.
        if (ie == null) {
            compCode.fromInt(2);
            reason.fromInt(2019);
            return "0";
        }
        ie.mqInquire(seli, attri, charAttrB);
        MQIResponse response = ie.getResponse();
        int completionCode = response.getCode();
        int reasonCode = response.getReason();
        // modified outputs: attributes and char attributes
        Object[] attrs = attributes.getElements();
        for (i = 0; i < attrCountValue; ++i) {
            IDatatype var = (IDatatype) attrs[i];
            var.fromInt(attri[i]);
        }
        charAttrs.fromByteArray(charAttrB);
        compCode.fromInt(completionCode);
        reason.fromInt(reasonCode);
        return "0";
    }

}
