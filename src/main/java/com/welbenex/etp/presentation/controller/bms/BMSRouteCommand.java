/*
 * Holds the options of a ROUTE request as plain fields with getters and setters. There is no init
 * method, so each option starts as null or false until it is set, and getType always returns 48.
 */
package com.welbenex.etp.presentation.controller.bms;

import java.util.Calendar;

/**
 * Encapsulates the ROUTE command. It corresponds to the underlying CICS/COBOL
 * command.
 * 
 */
public class BMSRouteCommand implements BMSCommand {
	private String errterm;
	private String list;
	private String ldc;
	/**
	 * Kept separate from the nleom field of BMSSendMapCommand; setting one does not set the other.
	 */
	private boolean nleom;
	private String opclass;
	private String reqid;
	/**
	 * The Calendar is stored and returned as the same object, so changing it after setRouteTime
	 * also changes this command.
	 */
	private Calendar routeTime;
	private String title;

	BMSRouteCommand() {
	}

	@Override
	public int getType() {
		return BMSCommand.TYPE_ROUTE;
	}

	public String getErrorTerm() {
		return this.errterm;
	}

	public void setErrorTerm(String value) {
		this.errterm = value;
	}

	/**
	 * Has the same effect as setErrorTerm(null).
	 */
	public void clearErrorTermOption() {
		this.errterm = null;
	}

	public String getList() {
		return this.list;
	}

	public void setList(String value) {
		this.list = value;
	}

	public String getLogicalDeviceCode() {
		return this.ldc;
	}

	public void setLogicalDeviceCode(String value) {
		this.ldc = value;
	}

	public boolean isNlEom() {
		return this.nleom;
	}

	public void setNlEom(boolean value) {
		this.nleom = value;
	}

	public String getOpClass() {
		return this.opclass;
	}

	public void setOpClass(String value) {
		this.opclass = value;
	}

	public String getReqId() {
		return this.reqid;
	}

	public void setReqId(String value) {
		this.reqid = value;
	}

	public Calendar getRouteTime() {
		return this.routeTime;
	}

	public void setRouteTime(Calendar value) {
		this.routeTime = value;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String value) {
		this.title = value;
	}
}
