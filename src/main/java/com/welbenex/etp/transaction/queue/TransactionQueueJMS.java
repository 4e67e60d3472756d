/*
 * Links a transient-data queue to a JMS destination, opening it in the constructor. The connection
 * factory is looked up under the setting <uri>.factory, else jms.default.factory. The connection
 * uses <uri>.name and <uri>.password and asks for a non-transacted, auto-acknowledge session.
 * Every naming or JMS failure becomes QIDERR. end commits and closes; abend rolls back and closes.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

public class TransactionQueueJMS extends TransactionQueueJMSBase
			
{

	public TransactionQueueJMS(String uri, TransactionEnvironment env)
	{
		this.env = env;
		this.uri = uri;
		open();
	}

	public void open()
	{
		super.open();
		if (uri == null)
		{
			// A null uri is read as "default", so the settings looked up become default.factory,
			// default.name and default.password.
			uri = "default";
		}
		Context ctx = env.getNamingContext(null);
		String logicalName = null;
		logicalName = env.getParameter(uri + ".factory");
		if( logicalName == null)
		{
			logicalName = env.getParameter("jms.default.factory");
		}
		Object factor;
		try
		{
			factor = ctx.lookup(logicalName);
		}
		catch (NamingException e1)
		{
			throw new TransactionException(e1, TransactionException.QIDERR);
		}
		ConnectionFactory factory = null;
		// If the looked-up object is not a ConnectionFactory, nothing is connected and the
		// destination stays unset.
		if (factor instanceof ConnectionFactory)
		{
			factory = (ConnectionFactory) factor;
			String name = env.getParameter(uri + ".name");
			String password = env.getParameter(uri + ".password");
			try
			{
				connection = createConnection(factory, name, password);
				session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
			}
			catch (JMSException e)
			{
				throw new TransactionException(e, TransactionException.QIDERR);
			}
			// The name "temporary" (in any case) gets a temporary queue of the session instead of
			// a naming lookup.
			if (uri != null && "temporary".equalsIgnoreCase(uri))
			{
				try
				{
					destination = session.createTemporaryQueue();
				}
				catch (JMSException e)
				{
					throw new TransactionException(e, TransactionException.QIDERR);
				}
			}
			else
			{
				Object naming = null;
				try
				{
					naming = ctx.lookup(uri);
				}
				catch (NamingException e)
				{
					throw new TransactionException(e, TransactionException.QIDERR);
				}
				// A bound object that is not a Destination leaves the destination unset, without
				// an error.
				if (naming instanceof Destination)
				{
					destination = (Destination) naming;
				}
			}
		}

	}

	/**
	 * 	JMS queues belong to the JMS service to which they connect, so a JMS queue cannot be deleted here.
	 * 
	 */
	public void delete(boolean suspend)
	{
		super.delete(suspend);
		// The parent delete always runs first; only a suspend request then fails with INVREQ.
		if (suspend)
		{
			throw new TransactionException("Cannot DELETEQ a JMS (extrapartition) queue", TransactionException.INVREQ);
		}
	}

	public void end()
	{
		commit();
		close();
	}

	public void abend()
	{
		rollback();
		close();
	}
}
