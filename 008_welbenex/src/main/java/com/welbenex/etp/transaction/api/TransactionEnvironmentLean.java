/*
 * Declares the resources a program can obtain from its transaction environment: SQL connections by
 * connection string, a UserTransaction, named JMS connections, an MQ connection structure, an
 * Ezasoket context object, a concurrent map of program objects, and the Fcn value, set as an int
 * and read back as bytes.
 */
package com.welbenex.etp.transaction.api;

import com.welbenex.ecs.libcall.MQCONNStruct;

import jakarta.transaction.UserTransaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

public interface TransactionEnvironmentLean {

    Connection getSqlConnection(String sqlConnectionString) throws SQLException;
    void setEzasoketContext(Object ezasketEnv);
    Object getEzasoketContext();
    MQCONNStruct getMQConnectionStruct();
    void setMQConnectionStruct(MQCONNStruct mqConn);
    UserTransaction getUserTransaction() throws java.lang.IllegalAccessError;
    Object getJMSConnection(String connectionName);
    void setJMSConnection(String connectionName, Object conn) throws Exception;
    ConcurrentHashMap<Object, Object> getProgramContextObjects();
    byte[] getFcn();
    void setFcn(int fcn);
}
