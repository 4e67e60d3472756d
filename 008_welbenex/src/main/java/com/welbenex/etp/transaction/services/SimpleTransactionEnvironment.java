/*
 * Builds a TransactionEnvironment from JVM system properties. Every property is copied into an
 * Environment, and connection names are collected from keys of the form "sql.<name>.*". A bridge
 * facility is created with a fixed operator and transaction id, and its task number is taken from
 * the JNDI counter "etp_TaskCounter". One SQL connection is then opened per collected name. A
 * NamingException from creating the InitialContext or from the task-number step propagates to the
 * caller.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.SqlConnectionFactory;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Environment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class SimpleTransactionEnvironment {

	public SimpleTransactionEnvironment() {
	}

	public TransactionEnvironment buildTransactionEnvironment() throws NamingException {

		Environment env = new DefaultEnvironment();
		List<String> sqlKeys = new ArrayList<String>();
		Properties props = System.getProperties();
		Enumeration<?> keys = props.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			env.put(key, props.getProperty(key));
			if (key.startsWith("sql.")) {
				// For "sql.main.url" the split gives {"sql", "main", "url"}, so "main" is recorded
				// as a connection name.
				String[] parts = key.split("\\.");
				if (parts.length > 1) {
					sqlKeys.add(parts[1]);
				}
			}
		}
		// The LinkedHashSet removes duplicates but keeps first-seen order, so "main" appears once
		// even though it has url, user, password and driver keys.
		List<String> list = new ArrayList<String>(new LinkedHashSet<String>(sqlKeys));

		String applid = (String) env.get("applid");
		String sysid = (String) env.get("sysid");
		String oper = "CICSUSER";
		String tranid = "INIT";
		String userdata = null;
		InitialContext context = new InitialContext();
		UserTransaction tracking = new UserTransactionImp();
		TaskRetrieveData trd = new TaskRetrieveData(null);

		String trace = (false) ? "SD" : "S ";
		BridgeFacility bf = new DefaultBridgeFacility(applid, sysid, oper, tranid, userdata, new TaskRetrieveData[]{trd}, trace);
		((DefaultTaskInfo) bf.getCurrentTaskInformation()).initializeTaskNumberUsingJNDI(context, "etp_TaskCounter");
		((DefaultTaskInfo) bf.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());
		
		TransactionEnvironment te = new TransactionEnvironment(bf,env,context,tracking);
		

		for (String cn : list) {
			String sqlUrl = (String) env.get("sql." + cn + ".url");
			String sqlUser = (String) env.get("sql." + cn + ".user");
			String sqlPwd = (String) env.get("sql." + cn + ".password");
			String sqlDrv = (String) env.get("sql." + cn + ".driver");
			// A connection that fails to open is printed and skipped, so the environment is still
			// returned, just without an entry for that name.
			try {
				te.setSqlConnection(cn, SqlConnectionFactory.create(sqlUrl, sqlDrv, sqlUser, sqlPwd));
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}         
	
		return te;
	}
	
	/**
	 * Every method of this UserTransaction does nothing. getStatus returns 0, which is
	 * STATUS_ACTIVE in the JTA Status constants.
	 */
	class UserTransactionImp implements UserTransaction {

		
		public void begin() throws NotSupportedException, SystemException {
			
		}

		public void commit() throws RollbackException,
				HeuristicMixedException, HeuristicRollbackException,
				SecurityException, IllegalStateException, SystemException {
			
		}

		public int getStatus() throws SystemException {
			return 0;
		}

		public void rollback() throws IllegalStateException,
				SecurityException, SystemException {
			
		}

		public void setRollbackOnly() throws IllegalStateException,
				SystemException {
			
		}

		public void setTransactionTimeout(int arg0) throws SystemException {
			
		}
		
	}

}
