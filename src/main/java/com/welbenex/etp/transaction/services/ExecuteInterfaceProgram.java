package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * A collection of ETP transaction services, specific to the providers.
 * 
 *
 */
public class ExecuteInterfaceProgram implements com.welbenex.etp.transaction.api.ExecuteInterfaceProgram {
	
	/**
	 * Initialize ExecuteInterfaceProgram service
	 * @param  TransactionEnvironment       From the caller as initialization parameters
	 * @exception TransactionException      As requested reason
	 */
	@Override
	public void initialize(TransactionEnvironment servicedata) {
	}

	/**
	 * Provide service of ExecuteInterfaceProgram service
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 * @exception TransactionException As requested reason
	 */
	@Override
	public void service(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
	}

	/**
	 * DUMP service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void dump(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		// Prints a notice and returns without raising an exception, so the caller carries on as if
		// the command had completed. The other unimplemented commands below behave the same way.
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * ABEND service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void abend(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * Provide address of ADDRESS service
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 * @exception TransactionException As requested reason
	 */
	@Override
	public void address(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		
		// If start of log depends on properties or configuration parameters.
		if ((LogSetup.IS_LOGGING || LogSetup.IS_LOGGING_INFO) && !LogSetup.isLogSetup()) {
			// Logging is set up at most once per process. This block runs only on the first call
			// that finds a logging flag set and no setup done yet. The "finer" level matches the
			// level of the messages written below.
			LogSetup.setup("logdir", "finer");
			// Checked again because this block is also entered when only the info flag is set; in
			// that case the finer start message is not written.
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer("Start log.");
		}
		// Written on every call once logging is on, not only on the call that did the setup.
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("params: TransactionEnvironment, TransactionTags, Object[]. ");
		
		Object svc = null;
		
		int index;
		DataPointer obj = null;
		
		// COMMAREA Parameter
		index = oparams.indexOf("COMMAREA");
		// COMMAREA is optional. When the tag is absent, indexOf returns a negative index and the
		// method returns without binding anything.
		if (index >= 0) {
			// The value at the COMMAREA position must be a DataPointer. Any other type fails with
			// a ClassCastException, and null fails with a NullPointerException on the next line.
			obj = (DataPointer)values[index];
			// The pointer is bound to the environment's COMMAREA in two forms: the variable's
			// address and its byte array.
			obj.setPointerToAddress(servicedata.getCommArea().getCommAreaVariable());
			obj.setPointerToBytes(servicedata.getCOMMAREA());
		}
	}
	
	/**
	 * ADDRESS SET service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 * @exception TransactionException As requested reason
	 */
	@Override
	public void addressSet(TransactionEnvironment servicedata,TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * ASSIGN service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void assign(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * HANDLE ABEND service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void handleAbend(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * HANDLE AID service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void handleAid(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * HANDLE CONDITION service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void handleCondition(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * IGNORE CONDITION service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void ignoreCondition(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * POP HANDLE service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void popHandle(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * PUSH HANDLE service, not implemented yet
	 * @param  TransactionEnvironment service environment
	 * @param  TransactionTags        parameter tags to service
	 * @param  Object[]               parameter values to service
	 */
	@Override
	public void pushHandle(TransactionEnvironment servicedata, TransactionTags oparams, Object[] values) {
		System.out.println("Not implemented yet.");
	}
	
	/**
	 * do nothing
	 */	
	@Override
	public void prepare() throws TransactionException {

	}
	
	/**
	 * do nothing
	 */	
	@Override
	public void abort() throws TransactionException {

	}

	/**
	 * do nothing
	 */
	@Override
	public void commit() throws TransactionException {

	}

	/**
	 * do nothing
	 */
	@Override
	public void rollback() throws TransactionException {

	}

	/**
	 * do nothing
	 */
	@Override
	public void end() {

	}

	/**
	 * do nothing
	 */
	@Override
	public void abend() {

	}
}
