/*
 * Backs a transaction queue with JMS. Callers' objects become JMS messages on the way in and are
 * turned back into bytes or text on the way out. Each send stamps a counter into JMSCorrelationID,
 * and browse and rewrite select messages by that counter. Every factory and send helper tries the
 * JMS 1.1 call first; once a LinkageError sets isJMS102, later calls go straight to the 1.0.2
 * queue or topic call. Subclasses fill connection, session and destination in open(); reopen()
 * calls open() whenever the connection is null, and the producer and consumer are created on first
 * use. commit and rollback only save and restore the counters.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueConnectionFactory;
import jakarta.jms.QueueSender;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicPublisher;
import jakarta.jms.TopicSession;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Base class for implementing JMS queue transaction queue.
 * JMS supports publish/subscribe as well as point to point.
 * (Strictly) only the point to point can be browsed.
 */
public abstract class TransactionQueueJMSBase extends TransactionQueue {

	// message property holding the record counter
	public static final String COUNTER = "JMSCorrelationID";
	
	protected TransactionEnvironment env;
	/**
	 * These handles are released by close() in the order producer, consumer, session, connection,
	 * and each is set back to null.
	 */
	protected Connection connection;
	protected Session session;
	protected Destination destination;
	protected MessageProducer messageProducer;
	protected MessageConsumer messageConsumer;
	protected String uri;
	/**
	 * Counter that browse(boolean) looks up next; a successful browse sets it to the found
	 * message's counter plus one.
	 */
	protected int readCounter;
	/**
	 * Counter the next enq(Object) stamps; it only grows, since enq keeps the larger of its old
	 * value and the stamped counter plus one.
	 */
	protected int writeCounter;
	/**
	 * Snapshots taken by commit() and restored by rollback().
	 */
	protected int readCounterRollback;
	protected int writeCounterRollback;
	/**
	 * Shared by every create and send helper; once set true here, nothing in this class sets it
	 * back to false.
	 */
	protected boolean isJMS102 = false;
	
	protected void init() {
		// Called from open() and delete(), so each reopen numbers messages from 0 again.
		readCounter = 0;
		writeCounter = 0;
		readCounterRollback = 0;
		writeCounterRollback = 0;
	}

	@Override
	public void open() {
		// Here open only resets counters; the connection and session come from the subclass's
		// open.
		init();		
	}

	@Override
	public void delete(boolean isForce) {
		init();		
	}
	
	/**
	 * Converts the given object into a JMS message created by the current session.
	 */
	protected Message convertToMessage(Object message) {
		// A null input yields a null message.
		if (message == null) {
			return null;
		}
		// An existing Message is passed through unchanged and is not recreated in this session.
		if (message instanceof Message) {
			return (Message)message;
		}
		// Every branch below creates its message from the session, so a missing session is
		// reported as a queue-id error.
		if (session == null) {
			throw new TransactionException("No queue session", TransactionException.QIDERR);
		}
		if (message instanceof QueueMessage) {
			QueueMessage qm = (QueueMessage)message;
			try {
				BytesMessage bm = session.createBytesMessage();
				// The body must be a byte[]; any other body type fails this cast.
				bm.writeBytes((byte[])qm.getBody());
				Properties p = qm.getProperties();
				if (p != null) {
					for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
						Object o = e.nextElement();
						Object value = p.get(o);
						String key = null;
						// A byte[] property key is decoded with the platform charset; any other
						// key becomes its String.valueOf text.
						if (o instanceof byte[]) {
							key = new String((byte[])o);
						} else {
							key = String.valueOf(o);
						}
						try {
							// A property that JMS rejects is skipped, and the remaining properties
							// are still copied.
							bm.setObjectProperty(key, value);
						} catch (JMSException e1) {
							// ignore
							;
						}
					}
				}
				return bm;				
			} catch (JMSException e) {
				throw new TransactionException(e);
			}
		}
		// Numbers other than the six primitive wrappers, such as BigDecimal, and unknown objects
		// are stored as their String.valueOf text.
		if (message instanceof Map) {
			try {
				MapMessage mm = session.createMapMessage();
				Map map = (Map)message;
				for (Iterator it = map.entrySet().iterator(); it.hasNext(); ){
					Map.Entry entry = (Map.Entry)it.next();
					// Keys become text, so an Integer key 1 is stored under "1".
					String key = String.valueOf(entry.getKey());
					Object value = entry.getValue();
					if (value == null) {
						// A null value is kept as an entry whose value is null rather than being
						// dropped.
						mm.setObject(key, null);
						continue;
					}
					if (value instanceof Number) {
						if (value instanceof Byte) {
							mm.setByte(key, (Byte)value);
							continue;
						}
						if (value instanceof Short) {
							mm.setShort(key, (Short)value);
							continue;
						}
						if (value instanceof Integer) {
							mm.setInt(key, (Integer)value);
							continue;
						}
						if (value instanceof Long) {
							mm.setLong(key, (Long)value);
							continue;
						}
						if (value instanceof Float) {
							mm.setFloat(key, (Float)value);
							continue;
						}
						if (value instanceof Double) {
							mm.setDouble(key, (Double)value);
							continue;
						}
					}
					if (value instanceof Boolean) {
						mm.setBoolean(key, (Boolean)value);
						continue;
					}
					if (value instanceof Character) {
						mm.setChar(key, (Character)value);
						continue;
					}
					if (value instanceof byte[]) {
						mm.setBytes(key, (byte[])value);
						continue;
					}
					if (value instanceof String) {
						mm.setString(key, (String)value);
						continue;
					}
					mm.setString(key, String.valueOf(value));
					
				}
				return mm;				
			} catch (JMSException e) {
				throw new TransactionException(e);
			}
		}
		try {
			// A byte[] becomes a BytesMessage; every other object falls through to a TextMessage.
			if (message instanceof byte[]) {
				BytesMessage bm = session.createBytesMessage();
				bm.writeBytes((byte[])message);
				return bm;				
			}
		} catch (JMSException e) {
			throw new TransactionException(e);
		}
		try {
			TextMessage tm = session.createTextMessage();
			String text = null;
			if (message instanceof byte[]) {
				text = new String((byte[])message);
			} else {
				// Any other object is stored as its String.valueOf text, so Integer 42 becomes
				// "42".
				text = String.valueOf(message);
			}
			tm.setText(text);
			return tm;
		} catch (JMSException e) {
			throw new TransactionException(e);
		}
	}

	/**
	 * Reads the whole body of the given bytes message.
	 */
	private byte[] readBytes(BytesMessage msg) throws JMSException {
		// reset() makes the body readable from its start, so a message that was already read still
		// gives its full body.
		msg.reset();
		if (!isJMS102) {
			try {
				// getBodyLength is a JMS 1.1 call; a LinkageError here switches to the chunked
				// loop below.
				int len = (int)msg.getBodyLength();
				byte b[] = new byte[len];
				// A short read returns null instead of a partial array.
				if (msg.readBytes(b, len) == len) {
					return b;
				} else {
					return null;
				}
			} catch (LinkageError e) {
				isJMS102 = true;
			}			
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks and stops after the first chunk that is not full. The first
		// pass writes zero bytes. A 9000-byte body reads 4096, 4096 and then 808, and the 808 are
		// written after the loop. An 8192-byte body ends on a read of -1, which is not written.
		int SIZE = 4 * 1024;
		byte b[] = new byte[SIZE];;
		int len = 0;
		do {
			baos.write(b, 0, len);
			len = msg.readBytes(b);
		} while (len == SIZE);
		if (len >= 0) {
			baos.write(b, 0, len);
		}
		return baos.toByteArray();
	}
	
	@Override
	public byte[] convertToBytes(Object message) {
		// A JMSException in either JMS branch falls through to the remaining checks and finally to
		// the superclass conversion.
		if (message instanceof BytesMessage) {
			try {
				return readBytes((BytesMessage)message);
			} catch (JMSException e) {
			}
		}
		if (message instanceof TextMessage) {
			try {
				String s = ((TextMessage)message).getText();
				if (s == null) {
					return null;
				}
				// The text is encoded with the platform default charset.
				return s.getBytes();
			} catch (JMSException e) {
			}
		}
		if (message instanceof QueueMessage) {
			// Unwraps a QueueMessage or MimeMessage to its body or content so the superclass
			// converts the payload itself.
			message = ((QueueMessage)message).getBody();
		}
		if (message instanceof MimeMessage) {
			try {
				message = ((MimeMessage)message).getContent();
			} catch (IOException e) {
			} catch (MessagingException e) {
			}
		}
		return super.convertToBytes(message);
	}

	@Override
	public String convertToString(Object message) {
		if (message == null) {
			return null;
		}
		if (message instanceof BytesMessage) {
			try {
				// The bytes are decoded with the platform default charset.
				return new String(readBytes((BytesMessage)message));
			} catch (JMSException e) {
			}
		}
		if (message instanceof TextMessage) {
			try {
				return ((TextMessage)message).getText();
			} catch (JMSException e) {
			}
		}
		if (message instanceof QueueMessage) {
			message = ((QueueMessage)message).getBody();
		}
		if (message instanceof MimeMessage) {
			try {
				message = ((MimeMessage)message).getContent();
			} catch (IOException e) {
			} catch (MessagingException e) {
			}
		}
		return super.convertToString(message);
	}

	@Override
	public int size() {
		// Counts by browsing every message. A non-queue destination gives no browser and so 0, and
		// any JMSException also gives 0.
		reopen();
		try {
			int size = 0;
			QueueBrowser qb = createQueueBrowser(null);
			if (qb != null) {
				try {
					Enumeration e = qb.getEnumeration();
        			if (e != null) {
        				try {
	        				for (; e.hasMoreElements(); ) {
	        					Object message = e.nextElement();
	        					size++;
	        				}
        				} catch (NoSuchElementException e1) {
        					// nothing
        				}
        			}
				} finally {
					// The browser is closed even if enumeration fails.
					qb.close();
				}
			}
			return size;
		} catch (JMSException e) {			
			return 0;
		}
	}

	@Override
	public boolean isEmpty() {
		reopen();
		// Stays true when there is no browser or browsing throws, so a topic always reports empty.
		boolean b = true;
		try {
			QueueBrowser qb = createQueueBrowser(null);
			if (qb != null) {
				try {
					Enumeration e = qb.getEnumeration();
        			if (e != null) {
        				if (e.hasMoreElements()) {
        					b = false;
        				}
        			}
				} finally {
					qb.close();
				}
			}
		} catch (JMSException e) {		
			;
		}
		return b;
	}
	
	protected QueueBrowser createQueueBrowser(String selector) throws JMSException {
		// Only a Queue can be browsed; for any other destination the callers get null.
		if (!(destination instanceof Queue)) {
			return null;
		}
		QueueBrowser qb = null;
		Queue queue = (Queue)destination;
		if (!isJMS102) {
			try {
				qb = session.createBrowser(queue, selector);
				return qb;
			} catch (LinkageError e) {
				isJMS102 = true;
			}
		}
		if (session instanceof QueueSession) {
			qb = ((QueueSession)session).createBrowser(queue, selector);
			return qb;
		}
		// null when the session is not a QueueSession on the 1.0.2 path.
		return qb;
	}

	/**
	 * Creates a session using the JMS 1.1 API if available or otherwise the JMS 1.0.2 version.
	 */
	protected Session createSession(
			Connection connection,
			boolean transacted,
			int acknowledgeMode) throws JMSException {
		// JMS 1.1
		if (!isJMS102) {
			try {
				// A LinkageError means the JMS 1.1 method is missing at run time; the flag is set
				// and the domain-specific call below is used.
				return connection.createSession(transacted, acknowledgeMode);
			} catch (LinkageError e) {
				isJMS102 = true;
			}
		}
		// JMS 1.0.2
		if (connection instanceof QueueConnection) {
			return ((QueueConnection)connection).createQueueSession(transacted, acknowledgeMode);
		}
		if (connection instanceof TopicConnection) {
			return ((TopicConnection)connection).createTopicSession(transacted, acknowledgeMode);
		}
		// A connection that is neither queue nor topic yields null.
		return null;
	}

	/**
	 * Creates a connection using the JMS 1.1 API if available or otherwise the JMS 1.0.2 version.
	 * Without user and password an anonymous connection is created.
	 */
	protected Connection createConnection(ConnectionFactory cf, String user, String password) throws JMSException {
		// Anonymous only when both are null; with just one of them null the credentialed call
		// still runs and receives that null.
		boolean isAnonymous = user == null && password == null;
		// JMS 1.1
		if (!isJMS102) {
			try {
				Connection connection;
				if (isAnonymous) {
					connection = cf.createConnection();
				} else {
					connection = cf.createConnection(user, password);
				}
				return connection;
			} catch (LinkageError e) {
				isJMS102 = true;
			}		
		}
		// JMS 1.0.2
		if (cf instanceof QueueConnectionFactory) {
			if (isAnonymous) {
				return ((QueueConnectionFactory)cf).createQueueConnection();
			} else {
				return ((QueueConnectionFactory)cf).createQueueConnection(user, password);
			}
		}
		if (cf instanceof TopicConnectionFactory) {
			if (isAnonymous) {
				return ((TopicConnectionFactory)cf).createTopicConnection();
			} else {
				return ((TopicConnectionFactory)cf).createTopicConnection(user, password);
			}
		}
		return null;
	}

	/**
	 * Creates a consumer using the JMS 1.1 API if available or otherwise the JMS 1.0.2 version.
	 */
	protected MessageConsumer createConsumer(Session ses, Destination dest, String selector, boolean noLocal) throws JMSException {
		// JMS 1.1
		if (!isJMS102) {
			try {
				// The 1.1 path ignores noLocal; only the topic subscriber fallback passes it on.
				return ses.createConsumer(dest, selector);
			} catch (LinkageError e) {
				isJMS102 = true;
			}		
		}
		// JMS 1.0.2
		if (ses instanceof QueueSession) {
			return ((QueueSession)ses).createReceiver((Queue)dest, selector);
		}
		if (ses instanceof TopicSession) {
			return ((TopicSession)ses).createSubscriber((Topic)dest, selector, noLocal);
		}
		return null;		
	}

	/**
	 * Creates a producer using the JMS 1.1 API if available or otherwise the JMS 1.0.2 version.
	 */
	protected MessageProducer createProducer(Session ses, Destination dest) throws JMSException {
		// JMS 1.1
		if (!isJMS102) {
			try {
				// On the 1.0.2 path the destination is cast to Queue or Topic to match the session
				// type, so the two must agree.
				return ses.createProducer(dest);
			} catch (LinkageError e) {
				isJMS102 = true;
			}		
		}
		// JMS 1.0.2
		if (ses instanceof QueueSession) {
			return ((QueueSession)ses).createSender((Queue)dest);
		}
		if (ses instanceof TopicSession) {
			return ((TopicSession)ses).createPublisher((Topic)dest);
		}
		return null;		
	}
	
	/**
	 * Sends a message using the JMS 1.1 API if available or otherwise the JMS 1.0.2 version.
	 */
	protected void sendMessage(MessageProducer mp, Message message) throws JMSException {
		// JMS 1.1
		if (!isJMS102) {
			// The return after a 1.1 send keeps the fallback from sending the message a second
			// time. On the fallback, a producer that is neither a QueueSender nor a TopicPublisher
			// sends nothing.
			try {
				mp.send(message);
				return;
			} catch (LinkageError e) {
				isJMS102 = true;
			}		
		}
		// JMS 1.0.2
		if (mp instanceof QueueSender) {
			((QueueSender)mp).send(message);
		} else if (mp instanceof TopicPublisher) {
			((TopicPublisher)mp).send(message);
		}
	}

	/**
	 * Sends a message using the JMS 1.1 API if available or otherwise the JMS 1.0.2 version.
	 * @param type the delivery mode
	 */
	protected void sendMessage(MessageProducer mp, Message message, int type, int priority, long expiration) throws JMSException {
		// JMS 1.1
		if (!isJMS102) {
			try {
				// The arguments go in the JMS order: delivery mode, priority, then time to live in
				// milliseconds.
				mp.send(message, type, priority, expiration);
				return;
			} catch (LinkageError e) {
				isJMS102 = true;
			}		
		}
		// JMS 1.0.2
		if (mp instanceof QueueSender) {
			((QueueSender)mp).send(message, type, priority, expiration);
		} else if (mp instanceof TopicPublisher) {
			((TopicPublisher)mp).send(message, type, priority, expiration);
		}
	}
	
	// reopen if closed still
	protected void reopen() {
		// open() runs only while the connection is null, that is, before the first open or after
		// close().
		if (connection == null) {
			open();
		}
	}

	@Override
	public int enq(Object message) {
		// Stamps the current write counter; rewrite instead passes an earlier counter through the
		// overload.
		return enq(writeCounter, message);
	}
		
	/**
	 * Adds data to the queue.
	 * @param writeCounter the counter stored with the message
	 * @return the counter stored with the message
	 */
	protected int enq(int writeCounter, Object message) {
		reopen();
		// The producer is made once and reused until close() clears it.
		if (messageProducer == null) {
			try {
				messageProducer = createProducer(session, destination);
			} catch (JMSException e) {
				throw new TransactionException(e, "Cannot create producer", TransactionException.INVREQ);
			}
		}
		try {
			// The counter only moves forward: rewrite(5, m) after nine writes leaves the next enq
			// at 9.
			Message m = convertToMessage(message);
			// Stored as text so that selectors such as JMSCorrelationID = '5' can match it.
			m.setJMSCorrelationID(String.valueOf(writeCounter));
			this.writeCounter = Math.max(this.writeCounter, writeCounter + 1);
			sendMessage(messageProducer, m);
			// Returns the counter given, not the advanced field.
			return writeCounter;
		} catch (JMSException e) {
			throw new TransactionException(e, "Cannot send message", TransactionException.IOERR);
		}
	}

	@Override
	public int rewrite(int cursor, Object message) {
		reopen();
		MessageConsumer mc = null;
		try {
			// For cursor 5 the selector is JMSCorrelationID = '5'.
			String selector = COUNTER + " = '" + cursor + "'";
			mc = createConsumer(session, destination, selector, false);
		} catch (JMSException e) {
			throw new TransactionException(e, "Cannot create remover", TransactionException.INVREQ);
		}
		try {
			// Receives deliver nothing until the connection is started.
			connection.start();
		} catch (JMSException e) {
			throw new TransactionException(e, "Cannot start remover", TransactionException.INVREQ);
		}
		// verify it exists
		try {
			// Waits up to 1000 ms. Receiving takes the old message, so after the resend only the
			// replacement carries counter cursor.
			Message m = mc.receive(1000);
			if (m == null) {
				// No match within the wait raises ITEMERR, which carries the cursor.
				throw new TransactionException("Could not find existing message " + cursor + " to rewrite", TransactionException.ITEMERR, cursor);
			}
		} catch (JMSException e) {			
			throw new TransactionException("Could not find existing message " + cursor + " to rewrite", TransactionException.ITEMERR, cursor);
		} finally {
			// Closed before the replacement is sent, which it would otherwise receive.
			try {
				mc.close();
			} catch (JMSException e) {
				// ignore
			}
		}
		// Resends under the same counter. writeCounter is raised only if cursor is at or past it.
		return enq(cursor, message);
	}
	
	@Override
	public Object deq(boolean isNoWait) {
		reopen();
		// The consumer has no selector and is made once. The connection is started only on that
		// first creation.
		if (messageConsumer == null) {
			try {
				messageConsumer = createConsumer(session, destination, null, false);
			} catch (JMSException e) {
				throw new TransactionException(e, "Cannot create consumer", TransactionException.INVREQ);
			}
			try {
				connection.start();
			} catch (JMSException e) {
				throw new TransactionException(e, "Cannot start consumer", TransactionException.INVREQ);
			}
		}
		Message m = null;
		try {
			if (isNoWait) {
				m = messageConsumer.receiveNoWait();
				// With no message waiting, QBUSY is thrown instead of returning null.
				if (m == null) {
					throw new TransactionException(TransactionException.QBUSY);
				}
				return m;
			}
			// Blocks until a message arrives; the raw JMS Message is returned, and convertToBytes
			// or convertToString can unwrap it.
			return messageConsumer.receive();
		} catch (JMSException e) {
			throw new TransactionException(e, "Cannot receive message", TransactionException.IOERR);
		}
	}

	@Override
	public Object browse(boolean isNext) {
		// Using readCounter lets repeated calls walk counters 0, 1, 2 and so on.
		return browse(isNext, readCounter);
	}
		
	@Override
	public Object browse(boolean isNext, int cursor) {
		reopen();
		Object message = null;
		try {
			connection.start();
			// Selects only the message stamped with cursor, so cursor 3 browses JMSCorrelationID =
			// '3'.
			QueueBrowser qb = createQueueBrowser(COUNTER + " = '" + cursor + "'");
			if (qb == null) {
				return null;
			}
			Enumeration e = qb.getEnumeration();
			if (e != null) {
				// With no match the result is null and readCounter is left as it was.
				if (!e.hasMoreElements()) {
					qb.close();
					return null;
				}
				message = e.nextElement();
				if (message != null && message instanceof Message) {
					try {
						// Finding counter 3 sets readCounter to 4. If the id cannot be parsed,
						// readCounter is just incremented.
						readCounter = parseInt(((Message)message).getJMSCorrelationID()) + 1;
					} catch (Exception e1) {
						readCounter++;
					}
				}
			}
			qb.close();
			return message;
		} catch (JMSException e) {
			throw new TransactionException(e, "Cannot browse queue", TransactionException.IOERR);
		}
	}

	@Override
	public void close() {
		// Every resource is closed even if an earlier close fails; only the last failure is
		// thrown, after all fields are cleared.
		TransactionException ex = null;
		if (messageProducer != null) {
			try {
				messageProducer.close();
			} catch (JMSException e) {
				ex = new TransactionException(e);
			} finally {
				messageProducer = null;
			}
		}
		if (messageConsumer != null) {
			try {
				messageConsumer.close();
			} catch (JMSException e) {
				ex = new TransactionException(e);
			} finally {
				messageConsumer = null;
			}
		}
		if (session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				ex = new TransactionException(e);
			} finally {
				session = null;
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				ex = new TransactionException(e);
			} finally {
				connection = null;
			}
		}
		// Clearing the destination too means the next reopen starts from the subclass's open.
		destination = null;
		if (ex != null) {
			throw ex;
		}
	}

	@Override
	public void commit() {
		// Example: commit with writeCounter 3, then two enq calls raise it to 5, and rollback sets
		// it back to 3. Messages already sent stay on the queue.
		readCounterRollback = readCounter;
		writeCounterRollback = writeCounter;
	}

	@Override
	public void rollback() {
		readCounter = readCounterRollback;
		writeCounter = writeCounterRollback;
	}
	
	protected int parseInt(String s) {
		// Trimming allows padded ids. A null or non-numeric id throws, and browse catches that.
		return Integer.parseInt(s.trim());
	}
	
}
