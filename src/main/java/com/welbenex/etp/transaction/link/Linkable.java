package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;

/**
 * A program that the transaction platform can LINK to (the class named by "program.&lt;name&gt;").
 */
public interface Linkable {

	/**
	 * Run the program with the commarea, in the task of the facility, with the settings of the
	 * environment.
	 */
	void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment);

	/**
	 * Release what the program holds; it is not run again.
	 */
	void close();
}
