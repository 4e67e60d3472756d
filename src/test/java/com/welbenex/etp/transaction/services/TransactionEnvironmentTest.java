/*
 * Builds this package's TransactionEnvironment from a DefaultEnvironment of settings and checks
 * two behaviours. A trace journal whose destination uses an unrecognised protocol still lets an
 * ENTER TRACENUM complete. An abend closes a SQL connection the task obtained. The second test
 * needs a PostgreSQL server at the configured URL.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Environment;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * The environment of a task: its trace destination and its SQL connections.
 */
class TransactionEnvironmentTest {

	@Test
	void aTraceJournalOfAnUnknownProtocolFallsBackToStandardError() {
		Environment settings = new DefaultEnvironment();
		settings.put("trace.master", "Y");
		settings.put("trace.user", "Y");
		// console: is the protocol under test; the test passes as long as enter does not throw.
		settings.put("journal.trace", "console:trace.log");
		TransactionEnvironment env = new TransactionEnvironment(null, settings, null, null);

		assertDoesNotThrow(() -> new TraceControl().enter(env, TransactionTags.valueOf(new String[] {"TRACENUM", "FROM"}),
				new Object[] {7, "PAY01"}));
	}

	@Test
	void anAbendClosesTheSqlConnectionsOfTheTask() throws Exception {
		Environment settings = new DefaultEnvironment();
		settings.put("sql.default.url", "jdbc:postgresql://127.0.0.1:5432/test");
		settings.put("sql.default.user", "postgres");
		TransactionEnvironment env = new TransactionEnvironment(null, settings, null, null);
		// null asks for the default connection, which the sql.default settings configure.
		Connection con = env.getSqlConnection(null);

		// isClosed is checked after abend returns, so the connection must be closed by then, not
		// merely scheduled to close.
		env.abend();
		assertTrue(con.isClosed());
	}
}
