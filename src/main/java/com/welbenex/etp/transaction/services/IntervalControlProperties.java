package com.welbenex.etp.transaction.services;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

/**
 * The JMS settings of one START request: the target system, its connection factory and
 * destination, the credentials, and whether the provider only speaks JMS 1.0.2 (queue/topic
 * specific calls), which is found out on the first call that fails.
 */
public class IntervalControlProperties {

	private String sysid;
	private ConnectionFactory connectionFactory;
	private Destination destination;
	private String user;
	private String pass;
	/**
	 * Starts false, so a new instance does not treat the provider as limited to JMS 1.0.2 until
	 * setjMS102(true) is called.
	 */
	private boolean jMS102;

	public String getSysid() {
		return sysid;
	}

	public void setSysid(String sysid) {
		this.sysid = sysid;
	}

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public boolean isjMS102() {
		return jMS102;
	}

	public void setjMS102(boolean jMS102) {
		this.jMS102 = jMS102;
	}

	/**
	 * START messages are sent in a non-transacted session (acknowledged automatically).
	 */
	public boolean isTransacted() {
		// This is a constant with no matching setter, so no instance can report a transacted
		// session.
		return false;
	}
}
