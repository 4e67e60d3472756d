/*
 * Checks that ending a text file journal that never wrote anything throws nothing.
 */
package com.welbenex.etp.transaction.journal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

/**
 * The text file journal.
 */
class TextFileTest {

	@Test
	void endBeforeAnyWriteClosesNothing() {
		TextFile journal = new TextFile();
		assertDoesNotThrow(journal::end);
	}
}
