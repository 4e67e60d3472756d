/*
 * Checks that a spool file opened for output passes a record straight to the transaction queue
 * when write is called without FLENGTH. The anonymous TransactionQueue keeps every item given to
 * enq, and the environment proxy returns it for obtainTransactionQueue.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Spool files written by a transaction.
 */
class SpoolTest {

	@Test
	void writeWithoutFlengthQueuesTheRecord() {
		List<Object> queued = new ArrayList<>();
		TransactionQueue queue = new TransactionQueue() {
			private static final long serialVersionUID = 1L;

			@Override
			public int enq(Object item) {
				queued.add(item);
				return queued.size();
			}
		};
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "obtainTransactionQueue".equals(method.getName()) ? queue : null);

		Spool.SpoolFile file = new Spool().allocateSpoolFile(env, 80);
		file.openOutput('A', "USER", null, 0, 80, "SPOOL:SPOOL");
		file.write("HELLO".getBytes(), false);

		assertEquals(1, queued.size());
		// The queued item is a QueueMessage whose body is the byte array of the record written.
		assertEquals("HELLO", new String((byte[]) ((QueueMessage) queued.get(0)).getBody()));
	}
}
