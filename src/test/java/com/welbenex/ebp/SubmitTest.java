/*
 * Submits a deck of two jobs through the SUBMIT servlet. Both must run to their end on a class A
 * initiator, each with its owner, a matching return code and a message file. Hold must keep them
 * held, and a deck with an unknown class must be answered with 400 and no normal response. Two
 * direct JCSPreProcessor cases cover a last job without end-of-job and inline data between steps.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SubmitTest {

	/**
	 * Two JOB cards of class A, each with one IEFBR14 step.
	 */
	static final String DECK = "//JOBA JOB (ACCT),'ONE',CLASS=A,MSGCLASS=A\n//STEP1 EXEC PGM=IEFBR14\n"
			+ "//JOBB JOB (ACCT),'TWO',CLASS=A,MSGCLASS=A\n//STEP1 EXEC PGM=IEFBR14\n";

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	/**
	 * Posts DECK with the given parameters, requires 200, and reads the comma-separated ids in the
	 * jobs element; for example 12,13 gives the set {12, 13}.
	 */
	private static Set<Integer> submit(String... params) throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		new SUBMIT().service(EBPTestSupport.request("POST", "/submit", EBPTestSupport.params(params), DECK, "ebpuser",
				EBPTestSupport.USER, null), response.fake);
		assertEquals(200, response.status, response.body.toString());
		String jobs = response.body.toString().replaceAll("(?s).*<jobs>([0-9,]+)</jobs>.*", "$1");
		return Arrays.stream(jobs.split(",")).map(Integer::valueOf).collect(Collectors.toSet());
	}

	@Test
	void bothJobsOfADeckAreQueuedAndRunByAnInitiatorOfTheirClass() throws Exception {
		Set<Integer> ids = submit();
		assertEquals(2, ids.size());
		EBPTestSupport.awaitFinished(ids);
		for (int id : ids) {
			JobInput ji = EBP.getJobInputById(id, false);
			assertTrue(ji.isJobFinished(), ji.getStatus());
			assertEquals("ebpuser", ji.getOwnerUser());
			JobOutput jo = EBP.getJobOutputById(id, false);
			// The condition code kept on the job input must equal the return code of the job
			// output.
			assertEquals(ji.getCC().intValue(), jo.getReturnCode());
			assertNotNull(jo.getMSGFile());
			assertTrue(new String(java.nio.file.Files.readAllBytes(jo.getMSGFile().toPath())).contains("HCI016I"));
		}
	}

	@Test
	void holdKeepsTheJobsHeld() throws Exception {
		Set<Integer> ids = submit("hold", "yes");
		// The pause gives initiators time to start the jobs, so a job that ignored hold would show
		// here.
		Thread.sleep(500);
		for (int id : ids) {
			JobInput ji = EBP.getJobInputById(id, false);
			assertTrue(ji.isHeld());
			assertEquals(JobInput.Disposition.H, ji.getJobDisposition());
		}
	}

	@Test
	void aRejectedJobOfADeckAnswersWithItsErrorOnly() throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		// Only the first job's class becomes Z. The whole deck must be answered with 400 and the
		// error alone, with no submitresponse for the valid second job.
		new SUBMIT().service(EBPTestSupport.request("POST", "/submit", null, DECK.replace("'ONE',CLASS=A", "'ONE',CLASS=Z"),
				"ebpuser", EBPTestSupport.USER, null), response.fake);
		assertEquals(400, response.status, response.body.toString());
		assertFalse(response.body.toString().contains("<submitresponse"), response.body.toString());
	}

	@Test
	void aJcsDeckWhoseLastJobHasNoEndOfJobKeepsThatJob() throws Exception {
		// The second job has no /& end, yet the parser must still return it as a second job.
		List<SingleJCLJob> jobs = new JCSPreProcessor().parse(List.of("// JOB ONE", "// EXEC PGM1", "/&", "// JOB TWO",
				"// EXEC PGM2"), "UTF-8", new EBP.ParmsDict());
		assertEquals(2, jobs.size());
	}

	@Test
	void inlineDataOfTheSecondOfTwoJcsStepsIsClosed() throws Exception {
		List<String> lines = new JCSPreProcessor().parse(List.of("// JOB ONE", "// EXEC PGM1", "DATA1", "// EXEC PGM2",
				"DATA2", "/&", "// JOB TWO", "// EXEC PGM3", "/&"), "UTF-8", new EBP.ParmsDict()).get(0).getJobLines();
		assertEquals("/*", lines.get(lines.indexOf("DATA2") + 1), lines.toString());
	}
}
