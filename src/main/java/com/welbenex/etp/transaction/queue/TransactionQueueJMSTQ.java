package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * JMS non-persistent temporary queue (subclasses the base class).
 * <p>
 * The connection factory is looked up under the parameter <code>uri.factory</code>,
 * falling back to <code>jms.default.factory</code>; <code>uri.name</code> and
 * <code>uri.password</code> give the connection credentials.
 */
public abstract class TransactionQueueJMSTQ extends TransactionQueueJMSBase {

	/**
	 * Used by subclasses.
	 */
	public TransactionQueueJMSTQ() {
		// Does not open. env and uri must be set before open() is called.
		;
	}
	
	/**
	 * Creates a temporary queue
	 */
	public TransactionQueueJMSTQ(final String uri, final TransactionEnvironment ten) {
		this.env = ten;
		this.uri = uri;
		open();
	}
	
	@Override
	public void open() {
		// Same parameter naming as the JNDI queue, but the destination is always a new temporary
		// queue.
		super.open();
		if (uri == null) {
			uri = "default";
		}
		Context ctx = env.getNamingContext(null);
		Object obj = null;
		String h = env.getParameter(uri + ".factory");
		if (h == null) {
			h = env.getParameter("jms.default.factory");
		}
		try {
			obj = ctx.lookup(h);
		} catch (NamingException e) {
			throw new TransactionException(e, TransactionException.QIDERR);
		}
		// Without a ConnectionFactory, no connection or queue is created.
		if (obj instanceof ConnectionFactory) {
			ConnectionFactory cf = (ConnectionFactory)obj;
			String user = env.getParameter(uri + ".name");
			String pw = env.getParameter(uri + ".password");
			try {
				connection = createConnection(cf, user, pw);
				session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
			} catch (JMSException e) {
				throw new TransactionException(e, TransactionException.QIDERR);
			}
			// create temporary queue
			try {
				// Cleared so that a LinkageError leaves it null and the 1.0.2 path runs. That path
				// casts the session to QueueSession.
				destination = null;
				try {
					destination = session.createTemporaryQueue();								
				} catch (LinkageError e) {
					isJMS102 = true;
				}
				if (destination == null) {
					destination = ((QueueSession)session).createTemporaryQueue();
				}
			} catch (JMSException e) {
				throw new TransactionException(e, TransactionException.QIDERR);
			}
		}
	}

	@Override
	public void delete(final boolean isForce) {
		// Counters are reset before the queue is closed.
		super.delete(isForce);
		// dispose of whatever is in the buffer
		close();
		// and invalidate the queue
		if (destination != null) {
			try {
				((TemporaryQueue)destination).delete();
			} catch (JMSException e) {
				throw new TransactionException(e, "Cannot delete queue", TransactionException.INVREQ);
			}
		}
	}
	
	@Override
	public void end() {
		// A temporary queue lives only as long as its connection, so closing here would discard it
		// and its messages.
		commit();
		// cannot disconnect until user issues delete
	}

	@Override
	public void abend() {
		// Only counters roll back; the connection stays open for the same reason as in end().
		rollback();
		// cannot disconnect until user issues delete
	}

}
