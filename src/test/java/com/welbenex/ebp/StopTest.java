package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.pgm.StepRunner;

/** Stopping the web application as Jetty stops it: Listener.contextDestroyed while the JVM shuts down. */
class StopTest {
	@TempDir
	Path tmp;

	/** The web container: starts EBP as web.xml does, then ends the JVM, whose shutdown stops EBP. */
	public static class Container {
		public static void main(String[] args) {
			Listener listener = new Listener();
			listener.contextInitialized(null);
			// System.exit runs this hook, so contextDestroyed runs during JVM shutdown as it does
			// under Jetty.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> listener.contextDestroyed(null)));
			System.exit(0);
		}
	}

	@Test
	void destroyRunsToItsEndWhenNoJobWasPurged() throws Exception {
		// the shipped settings, their folders in a temporary java.io.tmpdir
		StepRunner r = StepRunner.run(tmp.toFile(), "", List.of("-Debp.home=" + Paths.get("src/main/resources/ebp").toAbsolutePath(),
				"-Djava.io.tmpdir=" + tmp), Container.class.getName());
		// HCI012I shows that destroy ran to its end rather than being cut off by the exit.
		assertTrue(r.out.contains("HCI011I") && r.out.contains("HCI012I EBP stopped"), r.out);
	}
}
