/*
 * Starts a Java main class in a new JVM the way a JCL step runs: this JVM's java binary and class
 * path, the -D properties, the class name and its arguments. SYSIN is written to stdin.txt and the
 * child's output goes to stdout.txt, both in the step's working directory; the exit code and that
 * output are returned.
 */
package com.welbenex.pgm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a utility as a JCL step does: its own JVM, DDs as -D, SYSIN on stdin, RC as exit code. */
public final class StepRunner {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	public final int rc;
	public final String out;

	private StepRunner(int rc, String out) {
		this.rc = rc;
		this.out = out;
	}

	public static StepRunner run(File dir, String sysin, List<String> props, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Entries are made absolute because the child runs in dir, where relative class path
			// entries would point somewhere else.
			cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(e).getAbsolutePath());
		}
		cmd.add(cp.toString());
		cmd.addAll(props);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		File in = new File(dir, "stdin.txt"), out = new File(dir, "stdout.txt");
		Files.write(in.toPath(), sysin.getBytes(StandardCharsets.UTF_8));
		// Standard error is discarded, so out holds only what the step wrote to standard output.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectInput(in).redirectOutput(out)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// After 120 seconds the child is killed and the call fails rather than hanging the test.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end");
		}
		return new StepRunner(p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
