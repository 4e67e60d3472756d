/*
 * Checks that a generic DELETE on FileControl writes into NUMREC the count that the file's
 * protocol delete returns. FileControlProtocolG8COUNT, declared in this file for the g8count:
 * files, always returns 3, so no data is needed.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.CommArea;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * File commands of a transaction.
 */
class FileControlTest {

	@Test
	void genericDeleteReportsTheRecordsDeleted() {
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> null);
		// Four-byte field that receives the number of records deleted.
		CommArea numrec = new CommArea(new byte[4]);

		// Values follow the tag order: FILE, GENERIC with no value, KEYLENGTH 2, NUMREC, then the
		// two-byte key AB as RIDFLD.
		new FileControl().delete(env, TransactionTags.valueOf(new String[] {"FILE", "GENERIC", "KEYLENGTH", "NUMREC", "RIDFLD"}),
				new Object[] {"g8count:ORDERS", null, 2, numrec, new CommArea("AB".getBytes())});

		assertEquals(3, numrec.toInt());
	}
}

/**
 * The protocol of the "g8count:" files: a delete removes three records.
 */
class FileControlProtocolG8COUNT extends FileControlProtocolFILE {
	/**
	 * Ignores every argument and reports three deleted records.
	 */
	@Override
	public int delete(TransactionEnvironment env, String filename, IDatatype token, IDatatype keyField, int keyLength,
			boolean generic, String sysId, boolean noSuspend, int keyMode) {
		return 3;
	}
}
