package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote;
import com.welbenex.etp.transaction.exception.TransactionException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Linker for programs of another system (a SYSID other than the local one): the LINK is passed
 * to that system's link dispatcher bean, whose naming-service name is the setting
 * "sysid.&lt;sysid&gt;". The COMMAREA the remote program returns is copied back to the caller.
 *
 * @see com.welbenex.etp.transaction.link.ProgramManager
 * @see com.welbenex.etp.transaction.env.ejb.LinkDispatcherRemote
 */
public class ProgramREMOTE extends Program {

	/** RESP SYSIDERR: the remote system cannot be reached. */
	private static final int SYSIDERR = 53;

	private final String sysid;

	private LinkDispatcherRemote linkDispatcher;

	public ProgramREMOTE(String sysid) {
		this.sysid = sysid;
	}

	@Override
	protected void initializeProgram() {
		// The setting name is built from the SYSID, e.g. SYSID "B" reads "sysid.B". A missing or
		// blank value fails with RESP 53 before any naming lookup.
		String name = transactionEnvironment.getParameter("sysid." + sysid);
		if (name == null || name.trim().length() <= 0) {
			throw new TransactionException("Program '" + programName + "', SYSID '" + sysid + "' has no link dispatcher (setting sysid." + sysid + ").", SYSIDERR, 1);
		}

		// A context handed to this program takes precedence; the environment's default naming
		// context is only the fallback.
		Context context = this.initialContext;
		if (context == null) {
			context = transactionEnvironment.getNamingContext(null);
		}
		if (context == null) {
			throw new TransactionException("Program '" + programName + "', no naming context available.", TransactionException.PGMIDERR, 1);
		}

		try {
			Object home = context.lookup(name.trim());
			linkDispatcher = (LinkDispatcherRemote) PortableRemoteObject.narrow(home, LinkDispatcherRemote.class);
		} catch (NamingException e) {
			// A failed lookup is reported as SYSIDERR, not PGMIDERR, because it is the remote
			// system that cannot be reached.
			throw new TransactionException(e, "Program '" + programName + "', SYSID '" + sysid + "'", SYSIDERR, 1);
		}
	}

	/**
	 * The transaction id is the configured one, else the current task's, else CVMI (sync on
	 * return) or CPMI, as for a local link.
	 */
	@Override
	protected byte[] doLink(final CommArea commArea, final CommChannel commChannel, final boolean syncOnReturn) {
		String transid = transactionId;
		if (transid == null) {
			try {
				transid = facility.getCurrentTaskInformation().getTransactionId();
			} catch (Exception e) {
			}
		}
		if (transid == null) {
			transid = (syncOnReturn) ? "CVMI" : "CPMI";
		}

		CommArea answer = linkDispatcher.link(transid, programName, commArea, commChannel, syncOnReturn);
		// Null means there is nothing to copy back: either no COMMAREA came back, or the caller's
		// own object was returned.
		return (answer == null || answer == commArea) ? null : answer.toByteArray();
	}
}
