package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PowerQueueTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	private static String call(javax.servlet.http.HttpServlet servlet, String... params) throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		servlet.service(EBPTestSupport.request("GET", "/", EBPTestSupport.params(params), null, "ebpuser",
				EBPTestSupport.USER, null), response.fake);
		return response.body.toString();
	}

	@Test
	void pdisplayListsTheReaderQueueAndPalterChangesClassAndDisposition() throws Exception {
		EBP.ParmsDict dict = new EBP.ParmsDict();
		dict.put("hold", "yes");
		assertEquals(0, EBP.submitJobWithCharset(new ByteArrayInputStream(
				"//PALTJOB JOB (ACCT),'P',CLASS=A\n//S1 EXEC PGM=IEFBR14\n".getBytes(StandardCharsets.UTF_8)), dict,
				StandardCharsets.UTF_8));
		int id = Integer.parseInt(dict.get("job"));

		String listed = call(new PDISPLAY(), "queue", "RDR", "scope", "HOLD", "cname", "PALTJOB");
		assertTrue(listed.contains("<jobID>" + id + "</jobID>") && listed.contains("<disp>H</disp>"), listed);

		String altered = call(new PALTER(), "queue", "RDR", "cdisp", "H", "cname", "PALTJOB", "new_class", "B", "new_disp", "D");
		assertTrue(altered.contains("1"), altered);
		JobInput ji = EBP.getJobInputById(id, false);
		assertEquals("B", ji.getClassName());
		assertEquals(JobInput.Disposition.D, ji.getJobDisposition());
		// released to the queue; class B has no initiator, so it waits there
		assertTrue(ji.isQueued(), ji.getStatus());
	}

	@Test
	void pdisplayListsTheSpoolOutputOfAStepUnderItsLstCard() throws Exception {
		EBP.ParmsDict dict = new EBP.ParmsDict();
		assertEquals(0, EBP.submitJobWithCharset(new ByteArrayInputStream(("//LSTJOB JOB (ACCT),'L',CLASS=A\n"
				+ "* $$ LST CLASS=Q,DISP=K,JNM=LSTOUT\n//S1 EXEC PGM=IEFBR14\n//REPORT DD SYSOUT=Q\n")
				.getBytes(StandardCharsets.UTF_8)), dict, StandardCharsets.UTF_8));
		int id = Integer.parseInt(dict.get("job"));
		EBPTestSupport.awaitFinished(java.util.Set.of(id));

		String listed = call(new PDISPLAY(), "queue", "LST", "scope", "FREE", "cclass", "Q", "cname", "LSTOUT");
		assertTrue(listed.contains("<jobID>" + id + "</jobID>") && listed.matches("(?s).*<ddname>\\s*REPORT.*<disp>\\s*K</disp>.*"), listed);
	}
}
