/*
 * Checks the abend code a TransactionException reports for two response codes, and that its
 * response text and abend code tables are the same length.
 */
package com.welbenex.etp.transaction.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The abend code a transaction exception reports for its response code.
 */
class TransactionExceptionTest {

	@Test
	void aResponseWithoutAnAbendCodeGetsItsOwnAbendCode() {
		// Equal lengths keep an index into one table valid in the other.
		assertEquals(TransactionException.RESP_TEXT.length, TransactionException.ABEND_CODE.length);
		assertEquals("AEY7", new TransactionException(TransactionException.NOTAUTH).getAbendCode());
		assertEquals("AMRO", new TransactionException(TransactionException.MISSING_REQUIRED_OPTION).getAbendCode());
	}
}
