package com.welbenex.etp.transaction.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
		// A rollback right after commit keeps A; the later rollback drops only B.
		queue.rollback();
		queue.enq("B");
		queue.rollback();

		assertEquals(1, queue.size());
		assertEquals("A", queue.browse(true, 0));
	}
}
