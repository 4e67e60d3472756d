package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class DTRSETPTest {

	private static int run(String cards, String prefix) throws Exception {
		return new DTRSETP().getReturnCode(new ByteArrayInputStream(cards.getBytes()), prefix);
	}

	@Test
	void waitEndsWhenAnotherJobHasSetTheValue() throws Exception {
		assertEquals(0, run("SET READY='YES'\n", "DTRJOB1"));
		assertEquals(0, run("WAIT READY='YES',MAX=2,INT=1\n", "DTRJOB1"));
	}

	@Test
	void waitTimesOutWith6() throws Exception {
		assertEquals(6, run("WAIT DONE='YES',MAX=1,INT=1\n", "DTRJOB2"));
	}
}
