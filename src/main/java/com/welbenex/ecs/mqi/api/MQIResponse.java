package com.welbenex.ecs.mqi.api;

/**
 * The completion code (0 ok, 1 warning, 2 failed) and reason code of an MQ call.
 */
public class MQIResponse implements Cloneable {
	private int code;
	private int reason;

	/**
	 * A new response starts at code 0 and reason 0, which setSuccess reports as success.
	 */
	public MQIResponse() {
	}

	public MQIResponse(int code, int reason) {
		this.code = code;
		this.reason = reason;
	}

	/**
	 * Sets both fields together; JMSConnection calls assign(0, 0) at the start of each call to
	 * clear the previous result.
	 */
	public void assign(int code, int reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	/** @return true when the call failed (completion code 2); the name is the one the callers use */
	public boolean setError() {
		return code == 2;
	}

	/** @return true when the call completed without warning (completion code 0) */
	public boolean setSuccess() {
		return code == 0;
	}

	/**
	 * Builds a new object instead of calling super.clone, so it never throws
	 * CloneNotSupportedException.
	 */
	@Override
	public Object clone() {
		return new MQIResponse(code, reason);
	}

	@Override
	public String toString() {
		return "MQIResponse[code=" + code + ", reason=" + reason + "]";
	}
}
