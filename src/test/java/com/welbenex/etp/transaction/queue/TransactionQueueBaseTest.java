package com.welbenex.etp.transaction.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Session;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

/**
 * Items of a queue across commit and rollback.
 */
class TransactionQueueBaseTest {

	@Test
	void everyRollbackReturnsToTheCommittedItems() {
		TransactionQueueBase queue = new TransactionQueueBase();
		queue.enq("A");
		queue.commit();
		// Rolling back right after the commit keeps A, and rolling back after enqueuing B drops
		// only B, so one item, A, is left.
		queue.rollback();
		queue.enq("B");
		queue.rollback();

		assertEquals(1, queue.size());
		assertEquals("A", queue.browse(true, 0));
	}

	@Test
	void aJmsRecordCanBeRewrittenTwice() throws Exception {
		EmbeddedActiveMQ broker = broker();
		try {
			TransactionQueueJMSBase queue = jmsQueue("TWICE");
			queue.enq("A");
			queue.rewrite(0, "A2");

			// The second rewrite of record 0 still returns 0, and dequeuing yields the last text,
			// A3.
			assertEquals(0, queue.rewrite(0, "A3"));
			assertEquals("A3", queue.convertToString(queue.deq(true)));
			queue.close();
		} finally {
			broker.stop();
		}
	}

	@Test
	void aJmsEnqAfterARewriteTakesTheNextFreeNumber() throws Exception {
		EmbeddedActiveMQ broker = broker();
		try {
			TransactionQueueJMSBase queue = jmsQueue("NEXT");
			queue.enq("A");
			queue.enq("B");
			queue.rewrite(0, "A2");

			// A and B took numbers 0 and 1, and rewriting record 0 does not take a number, so C
			// gets 2.
			assertEquals(2, queue.enq("C"));
			queue.close();
		} finally {
			broker.stop();
		}
	}

	@Test
	void aJmsMapKeepsADecimalEntry() throws Exception {
		EmbeddedActiveMQ broker = broker();
		try {
			TransactionQueueJMSBase queue = jmsQueue("MAP");
			queue.enq(Map.of("AMOUNT", new BigDecimal("12.50")));

			// The decimal is read back in its string form, keeping the trailing zero of 12.50.
			assertEquals("12.50", ((MapMessage) queue.deq(true)).getString("AMOUNT"));
			queue.close();
		} finally {
			broker.stop();
		}
	}

	private static EmbeddedActiveMQ broker() throws Exception {
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
		// Persistence and security are off, and the acceptor address must match the one jmsQueue
		// connects to.
		broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("in-vm", "vm://44"));
		broker.start();
		return broker;
	}

	private static TransactionQueueJMSBase jmsQueue(String name) {
		// The override lets super.open run first and then replaces its connection, session and
		// destination with ones on the embedded broker.
		TransactionQueueJMSBase queue = new TransactionQueueJMSBase() {
			@Override
			public void open() {
				super.open();
				try {
					connection = new ActiveMQConnectionFactory("vm://44").createConnection();
					session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					destination = session.createQueue(name);
				} catch (JMSException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		queue.open();
		return queue;
	}
}
