/*
 * Runs XAEnvironment.initExternal twice over one empty resources file, with no server name given.
 * It checks that both runs leave the transaction manager with the same server id.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bitronix.tm.TransactionManagerServices;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transaction manager of the XA data sources.
 */
class XAEnvironmentTest {

	@Test
	void withoutAServerNameEachRunHasTheSameServerId(@TempDir Path dir) throws Exception {
		Path resources = Files.createFile(dir.resolve("resources.properties"));

		assertEquals(serverIdOfOneRun(resources), serverIdOfOneRun(resources));
	}

	private static String serverIdOfOneRun(Path resources) throws Exception {
		// Bitronix's "null" journal keeps each run from writing journal files.
		TransactionManagerServices.getConfiguration().setJournal("null");
		XAEnvironment.initExternal(resources.toString(), null);
		try {
			return TransactionManagerServices.getConfiguration().getServerId();
		} finally {
			// Shutting down in finally lets the next run initialise again, even if reading the id
			// fails.
			TransactionManagerServices.getTransactionManager().shutdown();
		}
	}
}
