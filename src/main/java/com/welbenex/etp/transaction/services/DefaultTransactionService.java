/*
 * Base TransactionService whose methods do nothing except these: initialize keeps the environment
 * in env for subclasses, end calls commit and abend calls rollback, and dump writes the class name
 * with "Service Active". A subclass that overrides only commit or rollback therefore still has
 * them run at end or abend.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionService;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

public class DefaultTransactionService implements TransactionService {

	/**
	 * Set only by initialize; null until it is called.
	 */
	protected com.welbenex.etp.transaction.api.TransactionEnvironment env;
	

	public void initialize(com.welbenex.etp.transaction.api.TransactionEnvironment env) {
		this.env = env;
	}

	
	public void service(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
	}

	
	public void prepare() throws TransactionException {
	}

	
	public void abort() throws TransactionException {
	}

	
	public void commit() throws TransactionException {
	}

	
	public void rollback() throws TransactionException {
	}

	
	public void end() {
		this.commit();
	}

	
	public void abend() {
		this.rollback();
	}

	
	public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {

		String module = getClass().getName();
		env.dump(module, "Service Active");

	}
	
	
}
