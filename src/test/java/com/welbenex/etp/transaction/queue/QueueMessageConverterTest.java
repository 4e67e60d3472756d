/*
 * Converts a mail that sets only its subject into a queue message, checking that the subject
 * carries over and the unset description comes back null, and queues raw bytes as a single item
 * holding only their first n bytes.
 */
package com.welbenex.etp.transaction.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Mail messages turned into queue messages.
 */
class QueueMessageConverterTest {

	@Test
	void aMailWithoutSomeHeadersIsConverted() throws Exception {
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setSubject("Order 42");

		QueueMessage message = QueueMessageConverter.toQueueMessage(mail);

		assertEquals("Order 42", message.getProperty(QueueMessage.SUBJECT));
		assertNull(message.getProperty(QueueMessage.DESCRIPTION));
	}

	@Test
	void rawInputIsQueuedAsOneMessageCutToItsLength() {
		// With a length of 5, the eleven bytes of HELLO WORLD are cut to HELLO.
		TransactionQueue queue = QueueMessageConverter.rawInputMessageQueue("HELLO WORLD".getBytes(), 5);

		assertEquals(1, queue.size());
		assertArrayEquals("HELLO".getBytes(), (byte[]) queue.deq(false));
	}
}
