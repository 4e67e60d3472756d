/*
 * Connects to a JMS destination named by the queue uri, using a connection factory, user and
 * password read from environment parameters keyed by that uri, and opens it as soon as an instance
 * is built. Before each enq and browse, this instance's write counter is reconciled with a static
 * count per uri, so every instance of one uri passes the highest count seen to the base enq.
 * rollback does nothing, so end and abend differ only in whether commit runs before close.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;

public class TransactionQueueJMSTQA extends TransactionQueueJMSBase {

	// Current write counts, shared by all instances and keyed by queue uri
	private static Map<String, Integer> writeCounts = new ConcurrentHashMap<String, Integer>();

	public TransactionQueueJMSTQA(String uri, TransactionEnvironment env) {
		super();
		this.env = env;
		this.uri = uri;
		this.open();
	}

	public Object browse(boolean readUpdates) {
		// The no-index form reads at the base class's readCounter.
		return browse(readUpdates, readCounter);
	}

	public Object browse(boolean readUpdates, int index) {
		syncWriteCounts();
		return super.browse(readUpdates, index);
	}

	@SuppressWarnings("unused")
	public void open() {

		super.open();

		if (uri == null) {
			uri = "default";
		}

		Context context = null;
		context = env.getNamingContext(null);

		Object obj = null;
		ConnectionFactory cf = null;

		// For uri "orders" the factory name is parameter "orders.factory", else
		// "jms.default.factory"; that name is then looked up in the naming context.
		String factory = env.getParameter(uri+".factory");

		if (factory == null) {
			factory = env.getParameter("jms.default.factory");
		}

		try {
			obj = context.lookup(factory);
		}
		catch (NamingException ne) {
			throw new TransactionException(ne, TransactionException.QIDERR);
		}

		// When the looked-up object is not a ConnectionFactory, no connection, session or
		// destination is set here.
		if (obj instanceof ConnectionFactory) {
			cf = (ConnectionFactory) obj;

			String user = env.getParameter(uri+".name");
			String pw = env.getParameter(uri+".password");
			try {
				connection = createConnection(cf, user, pw);
				session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
			}
			catch (JMSException jmsEx) {
				throw new TransactionException(jmsEx, TransactionException.QIDERR);
			}

			obj = null;

			// A uri of "temporary", in any letter case, gets a temporary queue from the new
			// session instead of a naming lookup; a looked-up object that is not a Destination
			// leaves destination unassigned.
			if (uri != null && "temporary".equalsIgnoreCase(uri)) {
				try {
					destination = session.createTemporaryQueue();
				}
				catch (JMSException ex) {
					throw new TransactionException(ex, TransactionException.QIDERR);
				}
			}
			else {
				try {
					obj = context.lookup(uri);
				}
				catch (NamingException ne1) {
					throw new TransactionException(ne1, TransactionException.QIDERR);
				}

				if (obj instanceof Destination) {
					destination = (Destination) obj;
				}
			}
		}
	}

	public void delete(boolean drop) {
		super.delete(drop);

		// The base delete runs before a drop is refused with INVREQ.
		if (drop) {
			throw new TransactionException("Cannot DELETEQ a JMS (extrapartition) queue", TransactionException.INVREQ);
		}

		clearWriteCounts();

		try {
			// Dequeue an entire queue, one message at a time
			while (super.deq(true) != null);
		}
		catch (TransactionException te) {
			// QBUSY ends the drain without error; any other response code propagates.
			if (te.getResponseCode() != TransactionException.QBUSY) {
				throw te;
			}
		}
	}

	public int enq(Object message) {
		syncWriteCounts();
		return enq(writeCounter, message);
	}

	public void rollback() {
		// Nothing to do
	}

	public void end() {
		commit();
		close();
	}

	public void abend() {
		rollback();
		close();
	}

	private void clearWriteCounts() {
		if (writeCounts.containsKey(uri)) {
			writeCounts.put(uri, 0);
		}
	}

	private void syncWriteCounts() {
		
		// The larger count wins on both sides: local 3 with shared 5 sets writeCounter to 5, and
		// local 7 with shared 5 stores 7.
		if (writeCounts.containsKey(uri)) {

			// Reconcile and possibly adjust current writes
			int count = writeCounts.get(uri);
			if (writeCounter > count) {
				writeCounts.put(uri, writeCounter);
			}
			else {
				writeCounter = count;
			}
		}
		else {

			// New queue within this UOW
			writeCounts.put(uri, writeCounter);
		}
	}

}
