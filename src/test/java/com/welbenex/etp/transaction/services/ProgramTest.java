/*
 * Checks that INQUIRE PROGRAM START AT a name makes the following NEXT return that program first.
 * The environment proxy answers getAllEnvironmentKeyValuePairs with three program entries and one
 * program.beta.transid entry. The same Program instance is used for both calls, carrying the
 * browse from START to NEXT.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * INQUIRE PROGRAM browsing the programs of the environment.
 */
class ProgramTest {

	@Test
	void browseStartedAtAProgramBeginsWithIt() {
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getAllEnvironmentKeyValuePairs".equals(method.getName())
						? "program.alpha=A, program.beta=B, program.beta.transid=BETA, program.gamma=C" : null);
		Program program = new Program();

		// The AT name is upper-case and padded with blanks to 8 characters, yet it is expected to
		// match the program beta.
		program.inquireProgram(env, TransactionTags.valueOf(new String[] {"AT", "PROGRAM", "START"}), new Object[] {"BETA    ", null, null});
		// Five bytes hold the four-letter name; trim drops what remains in the fifth byte before
		// the comparison.
		CommArea name = new CommArea(new byte[5]);
		program.inquireProgram(env, TransactionTags.valueOf(new String[] {"NEXT", "PROGRAM"}), new Object[] {null, name});

		assertEquals("beta", new String(name.toByteArray()).trim());
	}
}
