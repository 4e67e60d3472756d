/*
 * Checks that Exit.inquireExitProgram runs an exit class in either of two entry forms: a static
 * main taking a String array, or an instance call taking a parameterList. Each exit appends to the
 * static CALLS list, which each test clears first. The status argument is a proxy that keeps the
 * int passed to fromInt, so a test can check both the entry taken and the status written.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.etp.transaction.api.TransactionTags;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * INQUIRE EXITPROGRAM of exit programs in their two entry forms.
 */
class ExitTest {

	/**
	 * Static so that exits created from a class name can report to the test; it outlives each
	 * test, so every test clears it before running.
	 */
	static final List<String> CALLS = new ArrayList<>();

	/** An exit program with only a standard main. */
	public static class MainExit {
		public static void main(String[] args) {
			// The test expects "main 1", so main receives 1 as its first argument.
			CALLS.add("main " + args[0]);
		}
	}

	/** An exit program with the generic call entry. */
	public static class CallExit {
		public void call(parameterList parms) {
			CALLS.add("call");
		}
	}

	/**
	 * Proxy IDatatype that reacts only to fromInt, storing its argument in value[0]; every other
	 * call does nothing and returns null.
	 */
	private static IDatatype status(Object[] value) {
		return (IDatatype) Proxy.newProxyInstance(IDatatype.class.getClassLoader(), new Class<?>[] {IDatatype.class},
				(proxy, method, args) -> {
					if ("fromInt".equals(method.getName())) {
						value[0] = args[0];
					}
					return null;
				});
	}

	@Test
	void inquireRunsAMainExit() {
		Object[] connect = new Object[1];
		CALLS.clear();
		new Exit().inquireExitProgram(null, TransactionTags.valueOf(new String[] {"ENTRY", "CONNECTST"}),
				new Object[] {MainExit.class.getName(), status(connect)});

		assertEquals(List.of("main 1"), CALLS);
		// 0 is the status the test expects Exit to write through fromInt after the exit has run.
		assertEquals(0, connect[0]);
	}

	@Test
	void inquireConcurrentStatusRunsACallExit() {
		Object[] concurrent = new Object[1];
		CALLS.clear();
		new Exit().inquireExitProgram(null, TransactionTags.valueOf(new String[] {"ENTRY", "CONCURRENTST"}),
				new Object[] {CallExit.class.getName(), status(concurrent)});

		assertEquals(List.of("call"), CALLS);
		assertEquals(0, concurrent[0]);
	}
}
