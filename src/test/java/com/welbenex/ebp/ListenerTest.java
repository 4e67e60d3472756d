/*
 * Checks what Listener's startup leaves behind from the temporary copy of the shipped settings:
 * the store file name, the build version, job classes A and V with exactly one initiator for class
 * A, and LoggingPropertiesDefiner's own defaults for absent settings.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListenerTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	@Test
	void listenerInitialisesEBPFromTheShippedSettings() {
		assertEquals("ebpstore", EBPConfig.getPropertyString("storefilename"));
		assertEquals("1.0.0-SNAPSHOT", EBP.getPropertyString("buildversion"));
		// the default classes of the settings are defined, each with its initiator
		assertNotNull(EBP.getJobClass("A"));
		assertEquals("JCS", EBP.getJobClass("V").getJobType());
		assertEquals(1, EBP.getAllInitiators().stream().filter(i -> i.getClassName().equals("A")).count());
	}

	@Test
	void aMissingSettingGivesTheCodesOwnAnswer() {
		// logsize is absent from the settings, so the definer below must answer with its own
		// value.
		assertNull(EBPConfig.getPropertyString("logsize"));
		LoggingPropertiesDefiner definer = new LoggingPropertiesDefiner();
		definer.setPropertyLookupKey("logsize");
		assertEquals("20MB", definer.getPropertyValue());
		definer.setPropertyLookupKey("loglocation");
		// The default log location is the EBP home joined with ebp.output.log by the platform
		// separator.
		assertEquals(EBP.getHome() + java.io.File.separator + "ebp.output.log", definer.getPropertyValue());
	}
}
