/*
 * Checks that LOAD PROGRAM with LENGTH but no SET or ENTRY loads RUNME and writes 0 into LENGTH.
 * The environment proxy answers getParameter only for resource.runme, the lower-case program name,
 * returning the Runme class name.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * LOAD of a program by a transaction.
 */
class ProgramControlTest {

	/** The program that resource.runme names. */
	public static class Runme implements Runnable {
		/**
		 * Does nothing; it only needs to be a Runnable that can be loaded.
		 */
		@Override
		public void run() {
		}
	}

	@Test
	void loadWithoutSetOrEntryLoadsTheProgram() {
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) && "resource.runme".equals(args[0])
						? Runme.class.getName() : null);
		CommArea length = new CommArea(new byte[4]);
		// Set to -1 beforehand, so the final check shows that LOAD wrote 0 into the field.
		length.fromInt(-1);

		new ProgramControl().load(env, TransactionTags.valueOf(new String[] {"LENGTH", "PROGRAM"}), new Object[] {length, "RUNME"});

		assertEquals(0, length.toInt());
	}
}
