/*
 * Declares the services an environment gives converted programs: SQL connections by data source
 * name, a user transaction, MQ and JMS connection state per queue manager, and per-program
 * settings such as a function code, dump options, a socket context and an initial execution
 * context.
 */
package com.welbenex.etp.transaction.api;

import com.welbenex.ecs.libcall.MQCONNStruct;

import javax.transaction.UserTransaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides transaction and connection services (SQL, MQ, JMS, user
 * transactions) for converted applications.
 */
public interface TransactionEnvironmentLean {


    public Connection getSqlConnection(String dsName) throws SQLException;
	
	public void setEzasoketContext(Object ezasoketContext);
	
	public Object getEzasoketContext();
	
    public MQCONNStruct getMQConnectionStruct(); 

    public void setMQConnectionStruct(MQCONNStruct conn);
    
    /**
     * IllegalAccessError is unchecked, so callers are not forced to catch it.
     */
    public UserTransaction getUserTransaction() throws IllegalAccessError;
    
      
    public Object getJMSConnection(String qmgrName);
   
    /**
     * Declared to throw Exception, so every caller must handle or pass on a checked exception.
     */
    public void setJMSConnection(String qmgrName, Object conn) throws Exception;

    /**
     * Being a ConcurrentHashMap, the returned map rejects null keys and values.
     */
    public ConcurrentHashMap<Object, Object> getProgramContextObjects();
    
    public byte[] getFcn();
    
    /**
     * Takes an int, but getFcn returns a byte array.
     */
    public void setFcn(int fcn);
    
    public void setDumpfileLoc(String dumpfileLoc);
    
    public String getDumpfileLoc();
    
    public void setDataDumpState(boolean onOrOff);
    
    public boolean getDataDumpState();
    
    public void setInitialContext(com.welbenex.ecs.exec.Context context);
    
    public com.welbenex.ecs.exec.Context getInitialContext();
    
}
