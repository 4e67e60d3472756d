/*
 * Builds a jar at test time whose manifest names JarMain as its main class, copying JarMain's
 * compiled class out of the test class path. It then submits the jar's path as the body of a
 * JAVA-type POST to SUBMIT. After waiting for the job it expects the jar's standard output in the
 * job's message file, under the STDOUT DD line.
 */
package com.welbenex.ebp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A job of type JAVA submitted as SUBMIT takes it: its deck names the jar that the initiator runs. */
class JavaJobTest {
	@TempDir
	Path dir;

	/** The main class of the jar. */
	static class JarMain {
		public static void main(String[] args) {
			// Prints the EBP-ENVIRONMENT system property; the test expects the initiator to have
			// set it to 1.
			System.out.println("JAR RAN IN EBP " + System.getProperty("EBP-ENVIRONMENT"));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		EBPTestSupport.start();
	}

	@Test
	void javaJobRunsItsJarAndItsOutputArrivesInTheJobOutput() throws Exception {
		Path jar = dir.resolve("hello.jar");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JarMain.class.getName());
		// The entry path is the binary class name with dots turned into slashes, which keeps the $
		// of the nested class, as in the class loader's resource name.
		String entry = JarMain.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), mf)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(JarMain.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		EBPTestSupport.Response response = new EBPTestSupport.Response();
		new SUBMIT().service(EBPTestSupport.request("POST", "/submit", EBPTestSupport.params("type", "JAVA"), jar.toString(),
				"ebpuser", EBPTestSupport.USER, null), response.fake);
		assertEquals(200, response.status, response.body.toString());
		// Takes the digits between the job tags. If the body has no such element, replaceAll
		// leaves the whole body and parseInt throws.
		int id = Integer.parseInt(response.body.toString().replaceAll("(?s).*<job>([0-9]+)</job>.*", "$1"));
		// awaitFinished returns after 20 s even if the job has not ended, so the read of the
		// message file below decides the outcome.
		EBPTestSupport.awaitFinished(Set.of(id));
		String msg = new String(Files.readAllBytes(EBP.getJobOutputById(id, false).getMSGFile().toPath()));
		assertTrue(msg.contains("DD STDOUT\nJAR RAN IN EBP 1\n"), msg);
	}
}
