package com.welbenex.ebp;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Runs before every test class (registered in META-INF/services, enabled by
 * junit-platform.properties): ebp.home becomes EBPTestSupport's temporary copy of the shipped
 * settings, so no test writes into the folders that the shipped settings name.
 */
public class TestHome implements BeforeAllCallback {

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		// A BeforeAllCallback runs before the class's own @BeforeAll, so ebp.home is set before
		// EBPTestSupport.start reads it.
		EBPTestSupport.home();
	}
}
