/*
 * Exercises the queue servlets PDISPLAY and PALTER and the dispatch of a job's list to a
 * destination. Jobs are submitted straight through EBP.submitJobWithCharset, which returns 0 and
 * puts the new job number into the ParmsDict under job. The servlets are then called with GET
 * parameters as ebpuser. The destination test points the settings at a temporary JCL library, the
 * test classes folder and the Dispatcher below, reloads the JCL interpreter's configuration, and
 * restores both in finally.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welbenex.jcl.JCLJobInterpreter;

class PowerQueueTest {

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	/**
	 * Calls any servlet with a GET to / and returns only the body; the status is not checked here.
	 */
	private static String call(javax.servlet.http.HttpServlet servlet, String... params) throws Exception {
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		servlet.service(EBPTestSupport.request("GET", "/", EBPTestSupport.params(params), null, "ebpuser",
				EBPTestSupport.USER, null), response.fake);
		return response.body.toString();
	}

	@Test
	void pdisplayListsTheReaderQueueAndPalterChangesClassAndDisposition() throws Exception {
		EBP.ParmsDict dict = new EBP.ParmsDict();
		// With hold=yes the job stays in the reader queue with disposition H, which is what
		// PDISPLAY with scope HOLD is expected to list.
		dict.put("hold", "yes");
		assertEquals(0, EBP.submitJobWithCharset(new ByteArrayInputStream(
				"//PALTJOB JOB (ACCT),'P',CLASS=A\n//S1 EXEC PGM=IEFBR14\n".getBytes(StandardCharsets.UTF_8)), dict,
				StandardCharsets.UTF_8));
		int id = Integer.parseInt(dict.get("job"));

		String listed = call(new PDISPLAY(), "queue", "RDR", "scope", "HOLD", "cname", "PALTJOB");
		assertTrue(listed.contains("<jobID>" + id + "</jobID>") && listed.contains("<disp>H</disp>"), listed);

		// Selects reader-queue jobs with disposition H and name PALTJOB and moves them to class B,
		// disposition D. The answer is only required to contain a 1.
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

		// The LST card of this deck gives the output of SYSOUT=Q class Q, disposition K and name
		// LSTOUT, so the LST queue is filtered by that class and name.
		String listed = call(new PDISPLAY(), "queue", "LST", "scope", "FREE", "cclass", "Q", "cname", "LSTOUT");
		// (?s) lets .* span lines; the REPORT ddname must come before a disposition of K.
		assertTrue(listed.contains("<jobID>" + id + "</jobID>") && listed.matches("(?s).*<ddname>\\s*REPORT.*<disp>\\s*K</disp>.*"), listed);
	}

	/** The DEST dispatcher of the settings: writes what it was given beside the destination file. */
	public static class Dispatcher {
		/**
		 * Started by EBP as the DEST dispatcher with its inputs in system properties. It writes
		 * the job id, list name and type, then the spool file's lines, into a file named after the
		 * destination plus .out. For PRT1 that is PRT1.out.
		 */
		public static void main(String[] args) throws Exception {
			Path dest = Paths.get(System.getProperty("destlibrary"));
			List<String> got = new ArrayList<>(List.of(System.getProperty("jobid"), System.getProperty("jnm"), System.getProperty("type")));
			got.addAll(Files.readAllLines(Paths.get(System.getProperty("spoolFile"))));
			Files.write(dest.resolveSibling(dest.getFileName() + ".out"), got);
		}
	}

	@Test
	void theListOfAJobGoesToTheDestinationOfItsLstCardWhenTheJobEnds() throws Exception {
		// the destination PRT1: a file of that name in a JCL library
		Path lib = Files.createTempDirectory(EBPTestSupport.home, "jcllib");
		// An empty file named PRT1 in the JCL library stands for the destination.
		Files.write(lib.resolve("PRT1"), new byte[0]);
		EBP.setPropertyString("jcllib.1", lib.toString());
		// classlib.1 points at target/test-classes so the Dispatcher class can be loaded from
		// there.
		EBP.setPropertyString("classlib.1", Paths.get("target/test-classes").toAbsolutePath().toString());
		EBP.setPropertyString("destdispatcherimpl", Dispatcher.class.getName());
		// Called after the settings change so the interpreter reads the new library, class path
		// and dispatcher values.
		JCLJobInterpreter.reloadConfig();
		try {
			EBP.ParmsDict dict = new EBP.ParmsDict();
			// IDCAMS REPRO copies the inline IN data to SYSLST. SYSLST's SYSOUT=A matches the LST
			// card's class A with DEST=(,PRT1). The dispatcher file must therefore hold the id,
			// DESTOUT, LST and LISTED LINE.
			assertEquals(0, EBP.submitJobWithCharset(new ByteArrayInputStream(("//DESTJOB JOB (ACCT),'D',CLASS=A\n"
					+ "* $$ LST CLASS=A,JNM=DESTOUT,DEST=(,PRT1)\n//S1 EXEC PGM=IDCAMS\n//SYSPRINT DD SYSOUT=A\n"
					+ "//IN DD *\nLISTED LINE\n/*\n//SYSLST DD SYSOUT=A\n//SYSIN DD *\n REPRO INFILE(IN) OUTFILE(SYSLST)\n/*\n")
					.getBytes(StandardCharsets.UTF_8)), dict, StandardCharsets.UTF_8));
			int id = Integer.parseInt(dict.get("job"));
			EBPTestSupport.awaitFinished(java.util.Set.of(id));
			assertEquals(List.of("" + id, "DESTOUT", "LST", "LISTED LINE"), Files.readAllLines(lib.resolve("PRT1.out")));
		} finally {
			// Each override is set back to null, and the interpreter is reloaded again, so later
			// tests run without them.
			for (String name : new String[] { "jcllib.1", "classlib.1", "destdispatcherimpl" })
				EBP.setPropertyString(name, null);
			JCLJobInterpreter.reloadConfig();
		}
	}
}
