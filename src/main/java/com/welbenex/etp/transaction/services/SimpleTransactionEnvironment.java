/*
 * Builds a transaction environment for a standalone run from the JVM system properties. Every
 * property is copied into an environment map, and a default task facility is created with fixed
 * user and transaction ids. One SQL connection is then opened for each distinct name found under
 * the sql. prefix. The connection settings are read back from that map, so it must be filled
 * before the loop that opens them. The supplied UserTransaction is a local class whose methods do
 * nothing.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.SqlConnectionFactory;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Environment;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * This class constructs an incomplete TransactionEnvironment from the
 * Java system properties.
 */
public class SimpleTransactionEnvironment {

    public TransactionEnvironment buildTransactionEnvironment() throws NamingException {

        Environment environment = new DefaultEnvironment();

        // process Java runtime parameters
        Properties rtp = System.getProperties();
        // Collects the second dot-separated segment of each sql. key; for example, sql.db1.url and
        // sql.db1.user both give db1. A bare sql. key splits into one part and is skipped.
        // Duplicates are removed afterwards with a LinkedHashSet, keeping the order in which names
        // were first seen.
        List<String> sqlConNamesDups = new ArrayList<>();
        for (Enumeration<?> e = rtp.propertyNames(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            String value = rtp.getProperty(key);

            environment.put(key, value);

            if (key.startsWith("sql.")) {
                String[] parts = key.split("\\.");
                if (parts.length > 1) sqlConNamesDups.add(parts[1]);
            }
        }

        // remove duplicates preserving order
        List<String> sqlConNames = new ArrayList<>(new LinkedHashSet<>(sqlConNamesDups));

        // applid and sysid come from system properties of those names and are null when those
        // properties are unset.
        String applId = (String)environment.get("applid");
        String sysId = (String)environment.get("sysid");

        String userid = "CICSUSER";
        String transid = "INIT";
        String qName = null;

        Context initialContext = new InitialContext();
        UserTransaction userTransaction = new UserTransactionImp();

        // hasData is false here, so the single retrieve entry wraps a null array and the start
        // code is "S ".
        TaskRetrieveData[] taskRetrieveData = new TaskRetrieveData[1];
        boolean hasData = false;
        byte data[] = null;
        taskRetrieveData[0] = new TaskRetrieveData(data);

        String startCode = hasData? "SD": "S ";
        // The task number and start time are set on the facility's task information right after it
        // is built, with the number obtained through the naming context under the name
        // etp_TaskCounter.
        BridgeFacility facility =
                new DefaultBridgeFacility(applId, sysId, userid, transid, qName, taskRetrieveData, startCode);

        ((DefaultTaskInfo)facility.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(initialContext, "etp_TaskCounter");
        ((DefaultTaskInfo)facility.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());

        TransactionEnvironment te = new TransactionEnvironment(facility, environment, initialContext, userTransaction);

        // Each connection's url, user, password and driver come from the sql.<name>.* entries; any
        // that is missing is passed on as null.
        for (String name : sqlConNames)
        {
        	String url = (String)environment.get("sql." + name + ".url");
        	String user = (String)environment.get("sql." + name + ".user");
        	String pass = (String)environment.get("sql." + name + ".password");
        	String driver = (String)environment.get("sql." + name + ".driver");
        	Connection conn = null;
			try {
				// If creating a connection throws SQLException, the stack trace is printed and
				// that name gets no connection, but the remaining names are still tried.
				conn = SqlConnectionFactory.create(url, driver, user, pass);
			    te.setSqlConnection(name, conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }

        return te;
    }

    /**
     * Meets the UserTransaction interface without doing any work: begin, commit and rollback
     * return at once, and getStatus returns 0.
     */
    class UserTransactionImp implements UserTransaction {

        @Override
        public void begin() throws NotSupportedException, SystemException {
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException,
                HeuristicRollbackException, SecurityException,
                IllegalStateException, SystemException {
        }

        public int getStatus() throws SystemException {
            return 0;
        }

        @Override
        public void rollback() throws IllegalStateException, SecurityException,
                SystemException {
        }

        public void setRollbackOnly() throws IllegalStateException,
                SystemException {
        }

        public void setTransactionTimeout(int arg0) throws SystemException {
        }
    }

}
