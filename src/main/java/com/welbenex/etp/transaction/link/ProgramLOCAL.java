package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.env.ejb.LinkDispatcherLocal;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Linker for Programs identified with a "local:.*" URI.
 * The link is handed to a LinkDispatcherLocal found by a naming lookup.
 * @see com.welbenex.etp.transaction.link.ProgramManager
 * @see com.welbenex.etp.transaction.env.ejb.LinkDispatcherLocal
 */
public class ProgramLOCAL extends Program {

	/**
	 * This is a shared logger; unlike ProgramDEFAULT, the trace in doLink is not gated on
	 * LogSetup.IS_LOGGING.
	 */
	private static Logger logger = Logger.getLogger("com.welbenex");
	private LinkDispatcherLocal linkDispatcher;

	/**
	 * The environment needs no setup here because the dispatcher supplies its own context.
	 */
	protected boolean initializeTransactionEnvironment() {
		IPL = true;
		return true;
	}

	
	/**
	 * Note the name of the Linkdispatcher home is after the ':' of "local:EJB Name"
	 * 
	 * @see com.welbenex.etp.transaction.link.Program#initializeProgram()
	 */
	@Override
	protected void initializeProgram() {
		// Without a colon the name stays null, and the lookup below is then given a null name.
		String name = null;
		int index = uri.indexOf(':');
		if (index >= 0) {
			name = uri.substring(index + 1);
		}
		
		// An explicitly supplied initialContext takes priority over the environment's naming
		// context.
		Context initialContext = this.initialContext;
		
		if (initialContext == null) {
			initialContext = transactionEnvironment.getNamingContext(null);				
		}
		
		if (initialContext == null) {
		    throw new TransactionException("Program '" + programName + "', no naming context available.", TransactionException.PGMIDERR, 1);			
		}
	
		// The lookup result is narrowed rather than simply cast, so remote-style stubs can also be
		// converted to LinkDispatcherLocal.
		try {
			// Lookup the home.
			Object remoteHomeObject = initialContext.lookup(name);
			
			// Narrow the home to the local link dispatcher.
			linkDispatcher = (LinkDispatcherLocal)PortableRemoteObject.narrow(remoteHomeObject, LinkDispatcherLocal.class);
		} catch (NamingException e) {
			// Lookup failures carry the same codes as a missing naming context.
			throw new TransactionException(e, "Program '" + programName + "'", TransactionException.PGMIDERR, 1);			
		}
	}
	
	/**
	 * The transaction id is chosen in this order: the configured transactionId, then the current
	 * task's id, then a fixed default.
	 */
	@Override
	public byte[] doLink(final CommArea commArea, final CommChannel commChannel, final boolean syncOnReturn) {
		logger.finer("syncOnReturn=" + syncOnReturn);
		
		String transid = transactionId;
		if (transid == null) {
			// Any failure while reading the task information is ignored, so control falls through
			// to the default id.
			try {
				transid = facility.getCurrentTaskInformation().getTransactionId();
			} catch (Exception e) {
			}
		}	
		
		if (transid == null) {
			// The default depends on whether the link must sync on return.
			transid = (syncOnReturn) ? "CVMI" : "CPMI";			
		}
		
		// The LinkDispatcherLocal is expecting the following parms (transid, program, commArea, commChannel, transactionEnvironment)
		linkDispatcher.link(transid, programName, commArea, commChannel, transactionEnvironment);

		// Always explicitly return null.
		return null;
	}
}
