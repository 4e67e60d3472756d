/*
 * Runs Router as a job step in its own JVM through StepRunner; Router hands the spool files named
 * as arguments and a queue card to ExtensionProgramDispatcher.handleDest. The ebp.properties
 * written into the temporary EBP home names Dispatcher as the DEST dispatcher, and Dispatcher
 * appends the spool file, class, job id and job name it received to dispatched.txt, then ends with
 * 3. The tests check that return code and the lines written, for one spool file and for two.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.jcl.JCLJobInterpreter;

class ExtensionProgramDispatcherTest {
	@TempDir
	Path home;

	/** The step side: routes the spool files given as arguments before the DEST library, the dispatcher comes from the EBP settings. */
	public static class Router {
		public static void main(String[] args) throws Exception {
			// ClassLib is filled from this JVM's class path, which also contains the Dispatcher
			// class named in the settings.
			JCLJobInterpreter.ClassLib = System.getProperty("java.class.path").split(File.pathSeparator);
			Map<String, String> card = new HashMap<>();
			card.put("MSGCLASS", "A");
			card.put("JNM", "PAYROLL");
			List<File> spoolFiles = new ArrayList<>();
			// Every argument but the last is a spool file; the last names the DEST library.
			for (int i = 0; i < args.length - 1; i++) {
				spoolFiles.add(new File(args[i]));
			}
			// "42" is the job id the dispatcher must receive, and handleDest's return code becomes
			// this process's exit code.
			int rc = new ExtensionProgramDispatcher().handleDest(new File(args[args.length - 1]), spoolFiles,
					card, System.getProperty("ebp.home"), "42", false);
			System.exit(rc);
		}
	}

	/** The configured DEST dispatcher: records what it was given. */
	public static class Dispatcher {
		public static void main(String[] args) throws Exception {
			// The relative path resolves in the working directory StepRunner sets, the EBP home;
			// APPEND lets each dispatcher process add its four lines to the same file.
			Files.write(Paths.get("dispatched.txt"), Arrays.asList(System.getProperty("spoolFile"), System.getProperty("class"),
					System.getProperty("jobid"), System.getProperty("jnm")), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			// A non-zero code distinguishes the dispatcher's result from an ordinary successful
			// end.
			System.exit(3);
		}
	}

	@Test
	void routesSpoolFileToConfiguredDispatcher() throws Exception {
		Files.write(home.resolve("ebp.properties"), Collections.singletonList("ebp.destdispatcherimpl=" + Dispatcher.class.getName()));
		Path spool = Files.write(home.resolve("JOB42_SYSPRINT"), "report\n".getBytes());
		Path lib = Files.createDirectories(home.resolve("destlib"));
		StepRunner r = StepRunner.run(home.toFile(), "", Collections.singletonList("-Debp.home=" + home), Router.class.getName(),
				spool.toString(), lib.toString());
		assertEquals(3, r.rc, r.out);
		String got = new String(Files.readAllBytes(home.resolve("dispatched.txt")));
		// The four lines of the only dispatch open the file: the spool path, class A, job 42, job
		// name PAYROLL.
		assertTrue(got.startsWith(spool + "\nA\n42\nPAYROLL"), got);
	}

	/** Every spool file of the queue card goes to the dispatcher, each in its own process. */
	@Test
	void routesEverySpoolFileOfTheCard() throws Exception {
		Files.write(home.resolve("ebp.properties"), Collections.singletonList("ebp.destdispatcherimpl=" + Dispatcher.class.getName()));
		Path first = Files.write(home.resolve("JOB42_SYSLST1"), "one\n".getBytes());
		Path second = Files.write(home.resolve("JOB42_SYSLST2"), "two\n".getBytes());
		Path lib = Files.createDirectories(home.resolve("destlib"));
		StepRunner r = StepRunner.run(home.toFile(), "", Collections.singletonList("-Debp.home=" + home), Router.class.getName(),
				first.toString(), second.toString(), lib.toString());
		assertEquals(3, r.rc, r.out);
		String got = new String(Files.readAllBytes(home.resolve("dispatched.txt")));
		// Both dispatches must appear in the file; the order between them is not checked.
		assertTrue(got.contains(first + "\nA\n42\nPAYROLL") && got.contains(second + "\nA\n42\nPAYROLL"), got);
	}
}
