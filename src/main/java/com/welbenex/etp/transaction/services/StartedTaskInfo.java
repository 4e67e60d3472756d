package com.welbenex.etp.transaction.services;

import java.io.Serializable;
import java.util.Date;

/**
 * What is known of a transaction started by START TRANSID: kept in the application's table of
 * started transactions (for the terminal admin page) while its thread runs.
 */
public class StartedTaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String transId;
	private final String threadName;
	private final long threadId;
	private final String reqId;
	private final String termId;
	private final String userId;
	private final boolean noCheck;
	private final long duration;
	private final Date startDateTime;

	/**
	 * Every field is final and set once here; the start time is not a parameter.
	 */
	public StartedTaskInfo(String transId, String threadName, long threadId, String reqId, String termId, String userId, boolean noCheck, long duration) {
		this.transId = transId;
		this.threadName = threadName;
		this.threadId = threadId;
		this.reqId = reqId;
		this.termId = termId;
		this.userId = userId;
		this.noCheck = noCheck;
		this.duration = duration;
		// The timestamp is taken when this record is built, so it does not include the delay given
		// by duration.
		this.startDateTime = new Date();
	}

	public String getTransId() {
		return transId;
	}

	public String getThreadName() {
		return threadName;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getReqId() {
		return reqId;
	}

	public String getTermId() {
		return termId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isNoCheck() {
		return noCheck;
	}

	/** The delay before the transaction runs, in milliseconds. */
	public long getDuration() {
		return duration;
	}

	public Date getStartDateTime() {
		return startDateTime;
	}
}
