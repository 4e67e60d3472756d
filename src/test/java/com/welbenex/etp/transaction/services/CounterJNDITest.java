/*
 * Drives CounterJNDI against a naming context faked by a dynamic proxy over a plain map, so each
 * test can read or plant bindings directly. The tests cover counting with the largest long as the
 * limit, stopping at the maximum, and counting down. They also cover refusing a counter locked by
 * a lock binding without leaving a lock of their own behind, and keeping counters of two prefixes
 * apart in one map. getCounter returns the value held before the increment, and getValue returns
 * the value after it.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;

import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Named counters kept in a naming context.
 */
class CounterJNDITest {

	private static CounterJNDI counters() {
		return counters(new HashMap<>());
	}

	private static CounterJNDI counters(Map<Object, Object> bound) {
		return new CounterJNDI(context(bound));
	}

	private static Context context(Map<Object, Object> bound) {
		// bind and lookup throw the naming exceptions for a name already bound or not found,
		// rebind overwrites, unbind removes, and every other method returns null.
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "bind":
							if (bound.containsKey(args[0])) {
								throw new NameAlreadyBoundException(String.valueOf(args[0]));
							}
							bound.put(args[0], args[1]);
							return null;
						case "rebind":
							bound.put(args[0], args[1]);
							return null;
						case "unbind":
							bound.remove(args[0]);
							return null;
						case "lookup":
							if (!bound.containsKey(args[0])) {
								throw new NameNotFoundException(String.valueOf(args[0]));
							}
							return bound.get(args[0]);
						default:
							return null;
					}
				});
	}

	@Test
	void aCounterUpToTheLargestLongCounts() {
		CounterJNDI counters = counters();
		counters.defineCounter("pool", "ORDERS", 0, 0, Long.MAX_VALUE);

		// The counter held 0, so getCounter returns 0 and leaves 1, with the largest long defined
		// as its limit.
		assertEquals(0, counters.getCounter("pool", "ORDERS", 1, false, false, Long.MIN_VALUE, Long.MAX_VALUE));
		assertEquals(1, counters.getValue("pool", "ORDERS"));
	}

	@Test
	void reduceStopsTheCounterAtItsMaximum() {
		CounterJNDI counters = counters();
		counters.defineCounter("pool", "TICKETS", 8, 0, 10);
		counters.defineCounter("pool", "SEATS", 8, 0, 10);

		// From 8 with an increment of 5 and a limit of 10, each counter stops at 10 instead of
		// reaching 13, whether the fifth argument is false or true, and both calls return the old
		// value 8.
		assertEquals(8, counters.getCounter("pool", "TICKETS", 5, true, false, Long.MIN_VALUE, Long.MAX_VALUE));
		assertEquals(8, counters.getCounter("pool", "SEATS", 5, true, true, Long.MIN_VALUE, Long.MAX_VALUE));

		assertEquals(10, counters.getValue("pool", "TICKETS"));
		assertEquals(10, counters.getValue("pool", "SEATS"));
	}

	@Test
	void aNegativeIncrementCountsDown() {
		CounterJNDI counters = counters();
		counters.defineCounter("pool", "STOCK", 5, 0, 10);

		// From 5, an increment of -2 leaves 3, while the call returns 5.
		assertEquals(5, counters.getCounter("pool", "STOCK", -2, false, false, Long.MIN_VALUE, Long.MAX_VALUE));
		assertEquals(3, counters.getValue("pool", "STOCK"));
	}

	@Test
	void aCounterLockedByAnotherCallerIsLeftAlone() {
		Map<Object, Object> bound = new HashMap<>();
		CounterJNDI counters = counters(bound);
		counters.defineCounter("pool", "ORDERS", 5, 0, 10);
		// Planting the lock binding makes the counter look held by another caller.
		bound.put("etp_counter_pool_ORDERS_lock", 0L);

		assertThrows(TransactionException.class, () -> counters.getCounter("pool", "ORDERS", 1, false, false, Long.MIN_VALUE, Long.MAX_VALUE));
		assertThrows(TransactionException.class, () -> counters.updateCounter("pool", "ORDERS", 9, Long.MIN_VALUE, Long.MAX_VALUE));
		assertEquals(5, counters.getValue("pool", "ORDERS"));
		// The refused calls do not remove the other caller's lock.
		assertTrue(bound.containsKey("etp_counter_pool_ORDERS_lock"));

		// A refused request gives back the lock it took.
		bound.remove("etp_counter_pool_ORDERS_lock");
		assertThrows(TransactionException.class, () -> counters.getCounter("pool", "NEW", 1, false, false, Long.MIN_VALUE, Long.MAX_VALUE));
		assertThrows(TransactionException.class, () -> counters.updateCounter("pool", "ORDERS", 9, 0, 1));
		assertThrows(TransactionException.class, () -> counters.rewindCounter("pool", "ORDERS", 1));
		// Only the counter's own binding remains, so none of the three refused calls left its lock
		// behind.
		assertEquals(Collections.singleton("etp_counter_pool_ORDERS"), bound.keySet());
	}

	@Test
	void countersOfTwoPrefixesInOneContextAreKeptApart() {
		Map<Object, Object> bound = new HashMap<>();
		// Both instances share one map, yet prefixes A and B keep separate ORDERS counters.
		CounterJNDI first = new CounterJNDI(context(bound), "A");
		CounterJNDI second = new CounterJNDI(context(bound), "B");
		first.defineCounter("pool", "ORDERS", 1, 0, 10);
		second.defineCounter("pool", "ORDERS", 7, 0, 10);

		assertEquals(1, first.getValue("pool", "ORDERS"));
		assertEquals(7, second.getValue("pool", "ORDERS"));
	}
}
