/*
 * Keeps, for each terminal id, a map describing a transaction started for that terminal; its
 * RETRIEVE_DATA entry is handed out once.
 */
package com.welbenex.etp.transaction.websocket;

import com.welbenex.etp.transaction.bridge.TaskRetrieveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the retrieve data of transactions started for terminals.
 */
public class RetrieveDataHolder {
	
	private static final Map<String,Map<String, Object>> startedTerminalTransactions = new ConcurrentHashMap<String,Map<String, Object>>();
	/**
	 * These are the keys expected in each per-terminal map.
	 */
	public static final String TRANSACTION_ID = "transactionId";
	public static final String RETRIEVE_DATA = "retrieveData";
	
	/** Remove the started transaction held for a terminal.
	 * 
	 * @param termid - terminal id
	 */
	public static void clearTransidForTerminal(String termid) {
		startedTerminalTransactions.remove(termid);
	}
	
	public static void putTransidForTerminal(String termid, Map<String, Object> taskElement) {
		startedTerminalTransactions.put(termid, taskElement);
	}

	/**
	 * Reads and removes the entry in one call, so a second call for the same terminal returns
	 * null; a null terminal id or a missing entry also gives null.
	 */
	public static TaskRetrieveData[] retrieveData(String termid) {
		TaskRetrieveData[] ret = null;
		if (termid != null) {
			Map<String, Object> o = startedTerminalTransactions.get(termid);
			if (o != null) {
				ret = (TaskRetrieveData[]) o.get(RETRIEVE_DATA);
				clearTransidForTerminal(termid);
			}
		}		
		return ret;
	}
	
}
