/*
 * Declares the file-control operations a transaction program calls, each naming its target file by
 * a string reference and carrying the transaction environment. Browse operations share a request
 * id, and reads return record bytes and report a duplicate key through a one-element boolean
 * array.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;

public interface FileControlProtocol {
	public abstract void unlock(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, IDatatype token, String sysId);
	/**
	 * Takes the same positioning arguments as startBr, so a browse can be placed at a new key
	 * under its existing request id.
	 */
	public abstract void resetBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, IDatatype keyField, int keyLength,
			boolean generic, String reqId, String sysId, int compareMode, int keyMode);
	public abstract void startBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, IDatatype keyField, int keyLength,
			boolean generic, String reqId, String sysId, int compareMode, int keyMode);
	public abstract void endBr(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, String reqId, String sysId);		
	public abstract void write(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, boolean massInsert, byte[] from, int length,
			IDatatype keyField, int keyLength, String sysId, int keyMode,
			boolean noSuspend);
	public abstract void rewrite(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, IDatatype token, byte[] from, int length,
			String sysId, boolean noSuspend);
	/**
	 * The caller provides dupcheck, and the read fills its first element to flag a duplicate key.
	 */
	public abstract byte[] read(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, int readMode, IDatatype token, int length,
			IDatatype keyField, int keyLength, boolean generic, String sysId,
			int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck);
	
	public abstract byte[] readNext(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, int readMode, IDatatype token,
			int length, IDatatype keyField, int keyLength, String reqId,
			String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck);

	public abstract byte[] readPrev(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, int readMode, IDatatype token,
			int length, IDatatype keyField, int keyLength, String reqId,
			String sysId, int keyMode, boolean noSuspend, boolean[] dupcheck);

	/**
	 * The int result tells the caller whether a record was removed.
	 */
	public abstract int delete(com.welbenex.etp.transaction.api.TransactionEnvironment env, String fileRef, IDatatype token,
			IDatatype keyField, int keyLength, boolean generic,
			String sysId, boolean noSuspend, int keyMode);
}
