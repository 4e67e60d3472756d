/*
 * Round-trips objects through EBPPersistent.restore. A held JCS job and an initiator each have
 * their repr() wrapped in their element tag, one per line, and are read back in that order from a
 * single reader. A job output with status PROBLEMS must also come back with problems.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What Init restores from the XML object store: the objects as save() wrote them. */
class ObjectStoreTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	@Test
	void aHeldJobAndAnInitiatorComeBackAsTheyWereSaved() {
		JobInput ji = new JobInput(new ByteArrayInputStream(
				"* $$ JOB JNM=STORED,CLASS=V,DISP=L\n// JOB STORED\n/&\n* $$ EOJ\n".getBytes(StandardCharsets.UTF_8)),
				"JCS", StandardCharsets.UTF_8);
		// The owner holds XML-special characters, so getting it back unchanged shows that repr and
		// restore handle them.
		ji.setOwnerUser("ebp<user>");
		ji.setHeld();
		Initiator init = new Initiator("A,B");
		BufferedReader store = new BufferedReader(new StringReader("<jobinput>" + ji.repr() + "</jobinput>\n<initiator>"
				+ init.repr() + "</initiator>\n"));
		EBPPersistent.RestoredLine = "";

		JobInput back = (JobInput) EBPPersistent.restore(store);
		assertEquals(ji.getJobId(), back.getJobId());
		assertEquals("STORED", back.getJobName());
		assertEquals("V", back.getClassName());
		assertTrue(back.isHeld());
		assertEquals(JobInput.Disposition.L, back.getJobDisposition());
		assertEquals("ebp<user>", back.getOwnerUser());
		assertEquals(ji.getJobDatasetPath(), back.getJobDatasetPath());

		// The second restore reads from the same reader and continues after the jobinput line.
		Initiator initBack = (Initiator) EBPPersistent.restore(store);
		assertEquals(init.getInitiatorId(), initBack.getInitiatorId());
		assertEquals(java.util.List.of("A", "B"), initBack.getClassNames());
		// The ids these objects took are given back, so the unique id pools are left as before for
		// other tests.
		EBP.releaseUniqueId(ji.getJobId());
		EBP.InitiatorUniqueIDs.remove(init.getInitiatorId());
	}

	@Test
	void aJobOutputWithProblemsComesBackWithProblems() {
		JobOutput jo = new JobOutput(90001, "PROBLEMS", 'A');
		jo.setStatus("PROBLEMS");
		EBPPersistent.RestoredLine = "";
		JobOutput back = (JobOutput) EBPPersistent.restore(new BufferedReader(new StringReader("<joboutput>" + jo.repr("")
				+ "</joboutput>\n")));
		assertTrue(back.hasProblems(), back.getStatus());
	}
}
