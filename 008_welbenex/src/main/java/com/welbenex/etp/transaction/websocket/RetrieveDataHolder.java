/*
 * Holds per-terminal start data in a static concurrent map. A caller stores, for a terminal, a map
 * with entries under TRANSACTION_ID and RETRIEVE_DATA. retrieveData returns the RETRIEVE_DATA
 * value once and removes the terminal's whole entry.
 */
package com.welbenex.etp.transaction.websocket;

import com.welbenex.etp.transaction.bridge.TaskRetrieveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RetrieveDataHolder {
	private static final Map<String, Map<String, Object>> startedTerminalTransactions = new ConcurrentHashMap<>();
	
	// symbolic names for map entries
	public static final String TRANSACTION_ID = "transactionId";
	public static final String RETRIEVE_DATA = "retrieveData";
	
	public static void clearTransidForTerminal(String refTerminal) {
		startedTerminalTransactions.remove(refTerminal);
	}
	
	public static void putTransidForTerminal(String refTerminal, Map<String, Object> transAndRetrieveData) {
		startedTerminalTransactions.put(refTerminal, transAndRetrieveData);
	}
	
	public static TaskRetrieveData[] retrieveData(String terminalId) {
		TaskRetrieveData[] dataParray = null; 
		if (terminalId != null) {
			Map<String, Object> transAndData = startedTerminalTransactions.get(terminalId);
			if (transAndData != null) {
				// The cast requires the stored value to be a TaskRetrieveData array. The entry is
				// removed after reading, so a second call for the same terminal returns null, as
				// does a null terminal id.
				dataParray = (TaskRetrieveData[]) transAndData.get(RETRIEVE_DATA);
				clearTransidForTerminal(terminalId);
			}
		}
		return dataParray;
	}
}
