package com.welbenex.etp.presentation.controller.vplus.file.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * A forms file read from the class path (a web application's resource), kept as an in-memory copy.
 */
class RAFInputStreamTest {

	@Test
	void seekingAndSkippingPastTheEndOfTheDataReturn() throws Exception {
		// The resource holds the 100 characters 0123456789 ten times.
		RAFInputStream in = new RAFInputStream("RAFINPUTSTREAMTEST.DAT");
		byte[] b = new byte[100];
		// A read, seek or skip past the end that looped would fail on the timeout rather than
		// stall the build.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			in.seek(200);
			in.skipBytes(50);
			assertEquals(-1, in.read(b));
			in.seek(150);
		});
		// After reading past the end, a seek back still works; position 10 holds '0', so 01234
		// follows.
		in.seek(10);
		assertEquals(5, in.read(b, 0, 5));
		assertEquals("01234", new String(b, 0, 5, StandardCharsets.US_ASCII));
	}
}
