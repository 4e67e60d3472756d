/*
 * Checks that FileControlProtocolFILE.unlock accepts a dataset name followed by inline attributes
 * separated by semicolons; the test passes if no exception is thrown.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Datasets opened for file commands by their external name.
 */
class FileControlProtocolFILETest {

	@Test
	void datasetNamedWithInlineAttributesOpens() {
		// getAllEnvironmentKeyValuePairs returns an empty string, so no setting names the dataset.
		TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
				TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
				(proxy, method, args) -> "getAllEnvironmentKeyValuePairs".equals(method.getName()) ? "" : null);

		new FileControlProtocolFILE().unlock(env, "G8CUST;RECFM=F;LRECL=80", null, null);
	}
}
