/*
 * Keeps a static map, shared by every instance, from terminal id to pairs of name and value. Each
 * new instance records its name and value under the terminal of the environment it was built with.
 * The static methods read and write that same map while locked on it. The instance setters change
 * only the object's own fields, never the entry recorded at construction.
 */
package com.welbenex.etp.transaction.services;

import java.util.HashMap;
import java.util.Map;

public class DisplayVariable {

	private String displayName;
	private String displayVal;
	
	/**
	 * Outer key is the terminal id; the inner map goes from display name to value.
	 */
	private static Map<String, Map<String, String>> varMap = new HashMap<String,Map<String, String>>();

	public DisplayVariable(String displayName, String displayVal, com.welbenex.etp.transaction.api.TransactionEnvironment env){
		this.displayName = displayName;
		this.displayVal = displayVal;
		
		
		// Locking makes the fetch-or-create of the terminal's map and the put a single step
		// against the other locked methods.
		synchronized (varMap) {
			Map<String, String> terminalMap = varMap.get(env.getTerminalId());
			if(terminalMap==null)
				terminalMap = new HashMap<String,String>();
			
			terminalMap.put(this.displayName, this.displayVal);
			varMap.put(env.getTerminalId(), terminalMap);
		}
		
	}
	
	public String getValue() {
		return displayVal;
	}

	public void setValue(String val) {
		displayVal = val;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Returns the live shared map, not a copy.
	 */
	public static Map<String, Map<String, String>> getVarMap(){
		return varMap;
	}
	
	public static String getVarValue(com.welbenex.etp.transaction.api.TransactionEnvironment env, String varName){
		if(varMap != null && env != null){
			synchronized (varMap) {
				Map map = varMap.get(env.getTerminalId());
				if(map!=null) {
					Object value = map.get(varName);
					// Null comes back both for an unknown name and for a name stored with a null
					// value.
					return value != null ? value.toString() : null;
				}
				else
					return null;
			}
		}
		else
			return null;
	}
	
	/**
	 * env must not be null. A repeated name replaces the earlier value.
	 */
	public static void setVarValue(com.welbenex.etp.transaction.api.TransactionEnvironment env, String varName, String varValue){
				
		synchronized (varMap) {
			Map<String, String> terminalMap = varMap.get(env.getTerminalId());
			if(terminalMap==null)
				terminalMap = new HashMap<String,String>();
			
			terminalMap.put(varName, varValue);
			varMap.put(env.getTerminalId(), terminalMap);
		}
	}
	
	
}
