/*
 * Checks that TemporaryStorageControl resolves a queue name, with or without SYSID, through the
 * environment settings and uses that one queue for write, read and delete. The fake environment
 * builds setting keys from prefix, sysid and name. It reports a queue as existing once its list
 * has been created, and hands out a new TransactionQueue on each call that shares the list of its
 * name. JUnit creates a new test instance for each test method, so each test starts with empty
 * maps.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Temporary storage queues written, read and deleted by a transaction.
 */
class TemporaryStorageControlTest {

	/** Queues by name; each one records its items and whether it was deleted. */
	private final Map<String, List<Object>> queues = new HashMap<>();
	/**
	 * Names of queues on which delete was called, in call order; delete leaves the items in place
	 * so the tests can still count what was written.
	 */
	private final List<String> deleted = new ArrayList<>();
	/** Queue settings "queue.[sysid.]name" of the environment. */
	private final Map<String, String> settings = new HashMap<>();

	/**
	 * Each call returns a new queue object, but all objects for one name share one list, so an
	 * item written through one is seen through the next.
	 */
	private TransactionQueue queue(String name) {
		List<Object> items = queues.computeIfAbsent(name, k -> new ArrayList<>());
		return new TransactionQueue() {
			private static final long serialVersionUID = 1L;

			@Override
			public int enq(Object item) {
				items.add(item);
				// Returns the zero-based index of the item just added.
				return items.size() - 1;
			}

			@Override
			public Object browse(boolean suspend, int item) {
				// Reading past the last item gives null rather than an exception.
				return item < items.size() ? items.get(item) : null;
			}

			@Override
			public void delete(boolean suspend) {
				deleted.add(name);
			}
		};
	}

	private TransactionEnvironment env() {
		return (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSysId":
						// Trims the SYSID, so SYS2 padded with blanks is passed on as SYS2.
						return args[0] == null ? null : ((String) args[0]).trim();
					case "getBaseSysidName":
						// Setting key is prefix, then the lower-cased sysid and a dot if there is
						// one, then the name: for example queue, SYS2 and DEMOQ give
						// queue.sys2.DEMOQ.
						return settings.get(args[0] + (args[1] == null ? "" : ((String) args[1]).toLowerCase() + ".") + args[2]);
					case "exists":
						// A queue exists once queue() has created its list, that is after the
						// first obtainTransactionQueue for that name.
						return queues.containsKey(args[0]);
					case "obtainTransactionQueue":
						return queue((String) args[0]);
					default:
						return null;
					}
				});
	}

	@Test
	void queueOfAnotherSystemIsWrittenReadAndDeleted() {
		settings.put("queue.sys2.DEMOQ", "REMOTEQ");
		TransactionEnvironment env = env();
		TemporaryStorageControl ts = new TemporaryStorageControl();

		ts.write(env, TransactionTags.valueOf(new String[] {"FROM", "QUEUE", "SYSID"}), new Object[] {"HELLO", "DEMOQ", "SYS2"});
		CommArea into = new CommArea(new byte[5]);
		// ITEM 1 is expected to return the first item written; INTO has exactly the five bytes of
		// HELLO.
		ts.read(env, TransactionTags.valueOf(new String[] {"INTO", "ITEM", "QUEUE", "SYSID"}), new Object[] {into, 1, "DEMOQ", "SYS2"});
		ts.delete(env, TransactionTags.valueOf(new String[] {"QUEUE", "SYSID"}), new Object[] {"DEMOQ", "SYS2"});

		// Only REMOTEQ holds the item, so write used the sysid mapping, and delete was called on
		// that same queue exactly once.
		assertEquals(1, queues.get("REMOTEQ").size());
		assertEquals("HELLO", new String(into.toByteArray()));
		assertEquals(List.of("REMOTEQ"), deleted);
	}

	@Test
	void deleteRemovesTheQueueThatWriteAndReadUse() {
		settings.put("queue.DEMOQ", "OWNQ");
		// A default queue is configured as well, yet both write and delete must use OWNQ, the
		// queue named for DEMOQ.
		settings.put("queue.default", "DEFAULTQ");
		TransactionEnvironment env = env();
		TemporaryStorageControl ts = new TemporaryStorageControl();

		ts.write(env, TransactionTags.valueOf(new String[] {"FROM", "QUEUE"}), new Object[] {"HELLO", "DEMOQ"});
		ts.delete(env, TransactionTags.valueOf(new String[] {"QUEUE"}), new Object[] {"DEMOQ"});

		assertEquals(1, queues.get("OWNQ").size());
		assertEquals(List.of("OWNQ"), deleted);
	}
}
