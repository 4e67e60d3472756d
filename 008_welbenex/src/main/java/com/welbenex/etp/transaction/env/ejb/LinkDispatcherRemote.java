/*
 * Declares link calls that run a named program under a transaction id, passing data as a CommArea
 * (optionally with a CommChannel) or as a CommStructure and returning the same type, plus prepare,
 * commit, rollback, abort, abend and end calls that may throw EJBException.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommStructure;

import jakarta.ejb.EJBException;

public interface LinkDispatcherRemote {
	public CommArea link(String programName, String transId, CommArea commarea, CommChannel channel, boolean initial_program) ;
	public CommArea link(String programName, String transId, CommArea commarea, boolean initial_program) ;
	public CommStructure link(String programName, String transId, CommStructure commstruct, boolean initial_program) ;
	public void prepare() throws EJBException;
	public void abort() throws EJBException;
	public void commit() throws EJBException;
	public void end() throws EJBException;
	public void rollback() throws EJBException ;
	public void abend() throws EJBException ;
}
