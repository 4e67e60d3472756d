/*
 * Checks that ENTER TRACENUM pads the FROM text to FROMLENGTH counted in characters, not bytes.
 * The anonymous subclass overrides enter to keep the text it receives instead of writing a trace
 * entry.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.link.DefaultEnvironment;
import com.welbenex.etp.transaction.link.Environment;

import org.junit.jupiter.api.Test;

/**
 * User trace entries written with ENTER TRACENUM.
 */
class TraceControlTest {

	@Test
	void fromTextWithAccentsIsPaddedToFromlengthInCharacters() {
		Environment settings = new DefaultEnvironment();
		settings.put("trace.master", "Y");
		settings.put("trace.user", "Y");
		// This is the TransactionEnvironment of this package, built from the settings; the
		// overridden enter takes the api interface instead.
		TransactionEnvironment env = new TransactionEnvironment(null, settings, null, null);
		String[] traced = new String[1];
		TraceControl control = new TraceControl() {
			@Override
			protected void enter(com.welbenex.etp.transaction.api.TransactionEnvironment env, int tracenum, String from,
					String resource, boolean exception) {
				traced[0] = from;
			}
		};

		control.enterTracenum(env, TransactionTags.valueOf(new String[] {"TRACENUM", "FROM", "FROMLENGTH"}),
				new Object[] {7, "\u00c4\u00d6", 3});
		// Two accented characters with FROMLENGTH 3 get one NUL added; the expected text goes
		// through getBytes and back in the default charset.
		assertEquals(new String("\u00c4\u00d6".getBytes()) + "\0", traced[0]);
	}
}
