/*
 * Answers INQUIRE TRANSACTION by mapping a transaction name to its program through the
 * environment's parameters, and rejects every SET and DISCARD request with ILLOGIC. The position
 * of a tag in tags is also the index of its value in params, so a tag found at i reads or writes
 * params[i]. PROGRAM is the only option that yields a value. Each of the other listed options
 * stops the request, and tags outside the list are ignored.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

public class Transaction extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Transaction {

	@Override
	public void inquireTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String InqTransaction = null;
		String Program = null;
		// TRANSACTION is mandatory; without it TRANSIDERR is thrown before anything is written.
		int index = tags.indexOf("TRANSACTION");
		if (index < 0)
			throw new TransactionException("INQUIRE TRANSACTION data-value not specified", TransactionException.TRANSIDERR, 1);
		else
			InqTransaction = ParameterParser.toString(params[index]).toLowerCase();
		int ProgramIdx = tags.indexOf("PROGRAM");
		if (ProgramIdx >= 0) {
			// The key uses the lowercased name, e.g. TRANSACTION 'PAY1' queries
			// 'transaction.pay1'; a missing entry raises TRANSIDERR and leaves the PROGRAM target
			// unchanged.
			Program = env.getParameter("transaction." + InqTransaction);
			if (Program == null)
				throw new TransactionException("INQUIRE TRANSACTION '" + InqTransaction + "' not found", TransactionException.TRANSIDERR, 1);
			((IDatatype) params[ProgramIdx]).fromText(Program);
		} // PROGRAM
		// Each test assigns index, and && stops at the first option present, so index holds that
		// option's position. When none is present the call returns. Either way, a requested
		// PROGRAM value has already been written by this point.
		if ((index=tags.indexOf("BREXIT"))	< 0 &&	// br-exit
			(index=tags.indexOf("CMDSEC"))	< 0 &&	// cmdsec
			(index=tags.indexOf("DTIMEOUT"))< 0 &&	// dtimeout
			(index=tags.indexOf("DUMPING"))	< 0 &&	// dumping
			(index=tags.indexOf("FACILITYLIKE"))< 0 && // facilitylike
			(index=tags.indexOf("INDOUBT"))	< 0 &&	// indoubt
			(index=tags.indexOf("INDOUBTMINS"))< 0 && // indoubtmins
			(index=tags.indexOf("INDOUBTWAIT"))< 0 && // indoubtwait
			(index=tags.indexOf("ISOLATEST"))< 0 &&	// isolatest
			(index=tags.indexOf("PRIORITY"))< 0 &&	// priority
			(index=tags.indexOf("OTSTIMEOUT"))< 0 &&// otstimeout
			(index=tags.indexOf("PROFILE"))	< 0 &&	// profile
			(index=tags.indexOf("PURGEABILITY"))< 0 && // purgeability
			(index=tags.indexOf("REMOTENAME"))< 0 && // remotename
			(index=tags.indexOf("REMOTESYSTEM"))< 0 && // remotesystem
			(index=tags.indexOf("RESSEC"))	< 0 &&	// ressec
			(index=tags.indexOf("ROUTING"))	< 0 &&	// routing
			(index=tags.indexOf("ROUTESTATUS"))< 0 && // routestatus
			(index=tags.indexOf("RTIMEOUT"))< 0 &&	// rtimeout
			(index=tags.indexOf("RUNAWAY"))	< 0 &&	// runaway
			(index=tags.indexOf("RUNAWAYTYPE"))< 0 && // runawaytype
			(index=tags.indexOf("SCRNSIZE"))< 0 &&	// scrnsize
			(index=tags.indexOf("SHUTDOWN"))< 0 &&	// shutdown
			(index=tags.indexOf("STATUS"))	< 0 &&	// status
			(index=tags.indexOf("STORAGECLEAR"))< 0 && // storageclear
			(index=tags.indexOf("TASKDATAKEY"))< 0 && // taskdatakey
			(index=tags.indexOf("TASKDATALOC"))< 0 && // taskdataloc
			(index=tags.indexOf("TCLASS"))	< 0 &&	// tclass
			(index=tags.indexOf("TRANCLASS"))< 0 &&	// tranclass
			(index=tags.indexOf("TRACING"))	< 0 &&	// tracing
			(index=tags.indexOf("TRPROF"))	< 0 &&	// trprof
			(index=tags.indexOf("TWASIZE"))	< 0)	// twasize
			return;
		// Names the first present option in the order listed above, which may differ from its
		// order in the request.
		throw new TransactionException("INQUIRE TRANSACTION '"+tags.getTag(index) + "' not impl", TransactionException.ILLOGIC, 1);
	}

	@Override
	public void setTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("SET TRANSACTION not impl", TransactionException.ILLOGIC, 1);

	}

	@Override
	public void discardTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("DISCARD TRANSACTION not impl", TransactionException.ILLOGIC, 1);
	}

}
