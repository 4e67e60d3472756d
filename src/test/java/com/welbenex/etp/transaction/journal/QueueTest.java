/*
 * Runs the queue-backed journal against a proxy environment whose transaction queue records each
 * item it is given, then inspects the record map that a trace write puts on it.
 */
package com.welbenex.etp.transaction.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The journal that writes its records to a transaction queue.
 */
class QueueTest {

	@Test
	void restartBeforeAnyWriteOpensTheQueueAndARecordWithoutDataIsQueued() {
		List<Object> queued = new ArrayList<>();
		// Only enq is overridden, so each record the journal queues lands in the list, and its
		// return value is the new count.
		TransactionQueue queue = new TransactionQueue() {
			private static final long serialVersionUID = 1L;

			@Override
			public int enq(Object item) {
				queued.add(item);
				return queued.size();
			}
		};
		// Every other environment call returns null, so the journal sees only this queue and the
		// parameter value app:JRNL.
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "obtainTransactionQueue".equals(method.getName()) ? queue
						: "getParameter".equals(method.getName()) ? "app:JRNL" : null);
		Queue journal = new Queue();
		journal.setReference("JRNL");
		journal.initialize(env);

		// RESTART is serviced before any record has been written, and the write after it must
		// still reach the queue.
		journal.service(env, TransactionTags.valueOf(new String[] {"RESTART"}), new Object[] {null});
		journal.writeJournal(env, "  ", (String) null, "Trace Element 1", false, false);

		assertEquals(1, queued.size());
		Map<?, ?> record = (Map<?, ?>) queued.get(0);
		// The trace text travels as bytes under USERPREFIX, and with null user data no USERDATA
		// entry is made at all.
		assertEquals("Trace Element 1", new String((byte[]) record.get("USERPREFIX")));
		assertFalse(record.containsKey("USERDATA"));
	}
}
