/*
 * Holds the options of a route request as mutable fields, with a fixed type of TYPE_ROUTE. No
 * setter parses or checks the value it is given, including the list string.
 */
package com.welbenex.etp.transaction.bridge;

import java.util.Calendar;

/**
 * Instructions for routing data elsewhere.
 */
public class BridgeRouteCommand implements BridgeCommand {
	private String	errterm; // ERROR(terminal-id)
	private String	ldc;
	private String	list; // "nnn,nnn-nnn,..."
	private boolean	nleom;
	private String	opclass;
	private String	reqid;
	private Calendar routeTime;
	private String	title;
	
	/**
	 * Construct a BridgeRouteCommand with the default type.
	 */
	public BridgeRouteCommand() {}
	
	public int getType() {
		return(TYPE_ROUTE);
	}
	
	public String getErrorTerm() {
		return(errterm);
	}
	
	public void setErrorTerm(String s) {
		errterm = s;
	}
	
	/**
	 * Sets errterm back to null, which is the same state as a freshly built command, so
	 * getErrorTerm cannot tell a cleared option from one that was never set.
	 */
	public void clearErrorTermOption() {
		errterm = null;
	}
	
	public String getLogicalDeviceCode() {
		return(ldc);
	}
	
	public void setLogicalDeviceCode(String s) {
		ldc = s;
	}
	
	public String getList() {
		return(list);
	}
	
	public void setList(String s) {
		list = s;
	}
	
	public boolean isNlEom() {
		return(nleom);
	}
	
	public void setNlEom(boolean b) {
		nleom = b;
	}
	
	public String getOpClass() {
		return(opclass);
	}
	
	public void setOpClass(String s) {
		opclass = s;
	}
	
	public String getReqId() {
		return(reqid);
	}
	
	public void setReqId(String s) {
		reqid = s;
	}
	
	public Calendar getRouteTime() {
		return(routeTime);
	}
	
	/**
	 * The Calendar is stored by reference, not cloned, so later changes the caller makes to it
	 * alter the route time held here.
	 */
	public void setRouteTime(Calendar c) {
		routeTime = c;
	}
	
	public String getTitle() {
		return(title);
	}
	
	public void setTitle(String s) {
		title = s;
	}
}
