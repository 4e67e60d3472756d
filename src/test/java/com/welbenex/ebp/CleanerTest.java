/*
 * Checks that the temp folder cleaner deletes a file in the tempspool folder when retention is
 * zero days, and puts the setting back to seven days even if the run fails.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CleanerTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	@Test
	void theTempFolderCleanerRemovesFilesOlderThanTheRetention() throws Exception {
		File tempspool = new File(EBPConfig.getPropertyString("tempspool"));
		tempspool.mkdirs();
		File old = new File(tempspool, "old.tmp");
		assertTrue(old.createNewFile() || old.exists());
		// The pause dates the file's modification time before the moment the cleaner runs.
		Thread.sleep(20);
		EBPConfig.setPropertyString("cleanup.retention.days", "0");
		try {
			EBPTempFolderCleaner.create().run();
		} finally {
			EBPConfig.setPropertyString("cleanup.retention.days", "7");
		}
		assertFalse(old.exists());
	}
}
