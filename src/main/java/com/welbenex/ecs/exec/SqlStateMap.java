/*
 * Holds one row of an error translation table: a source error code, SQL state and message paired
 * with their target counterparts. Codes are boxed so that null means no code, which
 * hasSourceErrorCode and hasTargetErrorCode test, while states and messages default to empty
 * strings. The copy constructor gives a separate object whose source message can be rewritten
 * through setSourceMessage without altering the stored table row.
 */
package com.welbenex.ecs.exec;

/**
 * Maps a source SQL error code, state and message to their target counterparts.
 */

public class SqlStateMap {
  /**
   * Null when the row has no source code, so any lookup by code must test for null before
   * unboxing.
   */
  Integer sourceErrCode;
  String sourceState = "";
  String sourceMsg = "";
  Integer targetErrCode;
  String targetState = "";
  String targetMsg = "";

  /**
   * Constructor
   */
  public SqlStateMap() {

  }

  /**
   * Constructor
   */
  public SqlStateMap(SqlStateMap ssm) {
    this.sourceState = ssm.getSourceState();
    this.sourceErrCode = ssm.getSourcecode();
    this.sourceMsg = ssm.getSourceMessage();
    this.targetState = ssm.getTargetState();
    this.targetErrCode = ssm.getTargetcode();
    this.targetMsg = ssm.getTargetMessage();
  }

  /**
   * Constructor
   * 
   * @param sourceErrorCode Integer
   * @param sourceState String
   * @param sourceMessage String
   * @param targetErrorCode Integer
   * @param targetState String
   * @param targetMessage String
   */
  public SqlStateMap(Integer sourceErrorCode, String sourceState,
      String sourceMessage, Integer targetErrorCode, String targetState,
      String targetMessage) {
    // Arguments are stored as given, so a null state or message replaces the empty-string default.
    this.sourceState = sourceState;
    this.sourceErrCode = sourceErrorCode;
    this.sourceMsg = sourceMessage;
    this.targetState = targetState;
    this.targetErrCode = targetErrorCode;
    this.targetMsg = targetMessage;
  }

  public String getSourceState() {
    return sourceState;
  }

  public String getSourceMessage() {
    return sourceMsg;
  }

  public void setSourceMessage(String msg) {
    sourceMsg = msg;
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

  /**
   * Returns this, so a new instance can be built, given a state and returned in one expression.
   */
  public SqlStateMap setTargetState(String s) {
    targetState = s;
    return this;
  }

  public boolean hasSourceErrorCode() {
    return  sourceErrCode != null;
  }

  public boolean hasTargetErrorCode() {
    return  targetErrCode != null;
  }

  protected void setTargetMessage(String mess) {
    targetMsg = mess;
  }
}
