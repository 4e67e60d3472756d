/*
 * Holds one target for a result-set column: the host variable or array that receives the value,
 * plus its SQL type, indicator, truncation and Oracle options, and an optional connection, date
 * format and subscript. Setters return this so that calls can be chained when building a
 * parameter. ResultSetIntoParameters and ResultSetIntoArray read the fields directly within the
 * package.
 */
package com.welbenex.ecs.exec;

import java.sql.Connection;

public class ResultSetIntoParameter {
	Variable hostVar = null;
	int sqltype = 0;
	int hostParameter = 0;
	/**
	 * When set, the validation code in this package skips the parameter entirely.
	 */
	Variable hostObject = null;
	Variable[] hostObjectArray =  null;
	Object value = null;
	Variable indicator = null;
	/**
	 * Enables the 22001, 22003 and 01515 errors in ResultSetIntoArray, and is also passed on to
	 * setSqlTrimObject.
	 */
	boolean rightTruncation = false;
	boolean isOracle = false;
	String dateFormat = null;
	Connection con = null;
	SqlHostArray hostArray = null;
	/**
	 * In the optimized mode of ResultSetIntoArray, chooses which array element receives each row.
	 */
	Subscript subscript =null;
	boolean isSqlBlob = false;
	
	public boolean isSqlBlob() {
		return isSqlBlob;
	}

	public void setSqlBlob(boolean isSqlBlob) {
		this.isSqlBlob = isSqlBlob;
	}

	/**
	 * Wraps the given variable in a new SqlHostArray, replacing any earlier one.
	 */
	public ResultSetIntoParameter setHostArray(Variable hostVariable) {
		hostArray = new SqlHostArray(hostVariable);
		return this;
	}

	protected Variable getHostVar() {
		return hostVar;
	}

	public ResultSetIntoParameter setHostVar(Variable hostVar) {
		this.hostVar = hostVar;
		return this;
	}

	protected int getSqltype() {
		return sqltype;
	}

	public ResultSetIntoParameter setSqlType(int sqltype) {
		this.sqltype = sqltype;
		return this;
	}

	protected int getHostParaNumber() {
		return hostParameter;
	}

	public ResultSetIntoParameter setHostParameter(int _hostParameter) {
		hostParameter = _hostParameter;
		return this;
	}

	protected Object getValue() {
		return value;
	}

	public ResultSetIntoParameter setValue(Object value) {
		this.value = value;
		return this;
	}

	protected Variable getIndicator() {
		return indicator;
	}

	public ResultSetIntoParameter setIndicator(Variable indicator) {
		this.indicator = indicator;
		return this;
	}

	protected boolean isRightTruncation() {
		return rightTruncation;
	}

	public ResultSetIntoParameter setRightTruncation(boolean _RightTruncation) {
		this.rightTruncation = _RightTruncation;
		return this;
	}

	protected boolean isOracle() {
		return isOracle;
	}

	public ResultSetIntoParameter setIsOracle(boolean isOracle) {
		this.isOracle = isOracle;
		return this;
	}

	protected String getDateFormat() {
		return dateFormat;
	}

	public ResultSetIntoParameter setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
		return this;
	}

	protected Connection getCon() {
		return con;
	}

	public ResultSetIntoParameter setCon(Connection con) {
		this.con = con;
		return this;
	}

	public Variable getHostObject() {
		return hostObject;
	}

	public ResultSetIntoParameter setHostObject(Variable hostObject) {
		this.hostObject = hostObject;
		return this;
	}

	public Variable[] getHostObjectArray() {
		return hostObjectArray;
	}

	public ResultSetIntoParameter setHostObjectArray(Variable[] hostObjectArray) {
		this.hostObjectArray = hostObjectArray;
		return this;
	}
	
	/**
	 * True whenever an array has been set, even an empty one.
	 */
	public boolean isHostObjectArray() {
		return (hostObjectArray != null);
	}
	
	public Subscript getSubscript() {
		return subscript;
	}

	public ResultSetIntoParameter setSubscript(Subscript _subscript) {
		subscript = _subscript;
		return this;
	}
	public boolean isSubscript() {
		return (subscript != null);
	}
}
