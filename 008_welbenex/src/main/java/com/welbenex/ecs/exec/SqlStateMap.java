/*
 * Holds one error translation pair: a source code, state and message, and the target code, state
 * and message it maps to. Codes stay null unless a constructor supplies them, while states and
 * messages start as empty strings, so callers test the codes with the has methods rather than the
 * strings.
 */
package com.welbenex.ecs.exec;

public class SqlStateMap {
	Integer sourceErrCode;
	String sourceState = "";
	String sourceMsg = "";
	
	Integer targetErrCode;
	String targetState = "";
	String targetMsg = "";
	
	public SqlStateMap() {
	}
	
	/**
	 * Copies all six fields from another map; they are Strings and Integers, which are immutable,
	 * so later setters on either object do not affect the other.
	 */
	public SqlStateMap(SqlStateMap ssm) {
		this.sourceState = ssm.getSourceState();
		this.sourceErrCode = ssm.getSourcecode();
		this.sourceMsg = ssm.getSourceMessage();
		this.targetState = ssm.getTargetState();
		this.targetErrCode = ssm.getTargetcode();
		this.targetMsg = ssm.getTargetMessage();
	}
	public SqlStateMap(Integer srcCode,
			String srcState,
			String srcMsg,
			Integer tgtCode,
			String tgtState,
			String tgtMsg
			) {
		this.sourceState = srcState;
		this.sourceErrCode = srcCode;
		this.sourceMsg = srcMsg;
		this.targetState = tgtState;
		this.targetErrCode = tgtCode;
		this.targetMsg = tgtMsg;
	}

	public String getSourceState() {
		return sourceState;
	}
	public String getSourceMessage() {
		return sourceMsg;
	}

	public Integer getSourcecode() {
		return sourceErrCode;
	}

	public String getTargetState() {
		return targetState;
	}
	public String getTargetMessage() {
		return targetMsg;
	}

	public Integer getTargetcode() {
		return targetErrCode;
	}

	public SqlStateMap setTargetState(final String state) {
		targetState = state;
		return this;
	}

	public boolean hasSourceErrorCode() {
		return (sourceErrCode != null);
	}
	public boolean hasTargetErrorCode() {
		return (targetErrCode != null);
	}

	protected void setTargetMessage(String targetMessage) {
		this.targetMsg = targetMessage;
	}
}
