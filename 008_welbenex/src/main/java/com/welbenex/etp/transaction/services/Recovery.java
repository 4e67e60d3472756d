/*
 * Handles syncpoint requests: when the tags contain "ROLLBACK" it rolls back the transaction
 * environment, and otherwise it commits it. Resync requests do nothing.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;

public class Recovery extends DefaultTransactionService implements
		com.welbenex.etp.transaction.api.Recovery {

	@Override
	public void syncpoint(com.welbenex.etp.transaction.api.TransactionEnvironment te,
			TransactionTags tags, Object[] parms) {
		if (tags.contains("ROLLBACK")) {
			syncpointRollback(te, tags, parms);
		} else {
			syncpointCommit(te, tags, parms);
		}	
	}

	/**
	 * The rollback and commit steps are protected so that a subclass can change either one without
	 * changing the tag dispatch in syncpoint.
	 */
	protected void syncpointRollback(com.welbenex.etp.transaction.api.TransactionEnvironment te,
			TransactionTags tags, Object[] parms) {
		te.rollback();		
	}

	protected void syncpointCommit(com.welbenex.etp.transaction.api.TransactionEnvironment te,
			TransactionTags tags, Object[] parms) {
		te.commit();		
	}

	@Override
	public void resyncEntryName(com.welbenex.etp.transaction.api.TransactionEnvironment te,
			TransactionTags tags, Object[] parms) {
		// resync is not supported
		
	}
	
}
