/*
 * Checks that a card rewritten on an internal reader queue is encoded with the job encoding read
 * from spool.INTRDR.jobencoding, here ISO-8859-1.
 */
package com.welbenex.etp.transaction.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Cards of an internal reader job in the configured job encoding.
 */
class TransactionQueueINTRDRTest {

	@Test
	void aRewrittenCardKeepsTheJobEncoding() {
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getParameter".equals(method.getName())
						&& "spool.INTRDR.jobencoding".equals(args[0]) ? "ISO-8859-1" : null);
		TransactionQueueINTRDR queue = new TransactionQueueINTRDR(null, env);
		queue.open();
		queue.enq(new QueueMessage("//STEP1 EXEC PGM=A".getBytes(StandardCharsets.ISO_8859_1)));
		// The replacement card ends in a character outside ASCII, so any other encoding would
		// change its bytes.
		queue.rewrite(0, new QueueMessage("//STEP1 EXEC PGM=CAF\u00c9".getBytes(StandardCharsets.ISO_8859_1)));

		QueueMessage job = (QueueMessage) queue.deq(true);

		// Dequeuing yields the whole job as one message, with each card followed by CRLF.
		assertEquals("//STEP1 EXEC PGM=CAF\u00c9\r\n", new String((byte[]) job.getBody(), StandardCharsets.ISO_8859_1));
	}
}
