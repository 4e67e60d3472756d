/*
 * Runs the compiler named by CobolCore.COMPILER_PROPERTY on COBOL sources written into a temporary
 * folder and checks what comes back. The first test compiles one source twice, before and after
 * its copy member exists, then follows the SMAP written beside the generated Java. The second runs
 * two full commands through ProcessTask and compares their printed lines. The third turns
 * diagnostic lines into IProblem objects and totals them in a CompilationResult. The property is
 * set once for the JVM before any test runs, so every test sees the same compiler.
 */
package com.welbenex.ecd.internal.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.utils.SMAPReader;
import com.welbenex.ecd.ui.handlers.ProcessTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The builder's compiler command (the stand-in in stubs/bin) and the reading of its diagnostics. */
class CompilerNativeTest {

	static final String SOURCE = "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PAY-CALC.\n"
			+ "       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n       COPY PAYREC.\n"
			+ "       PROCEDURE DIVISION.\n           DISPLAY 'PAY'.\n";

	@TempDir
	Path dir;

	@BeforeAll
	static void compilerSetting() {
		new CobolCore();
		// The path is resolved against the working directory now, so the compiler is found
		// wherever the command later runs.
		System.setProperty(CobolCore.COMPILER_PROPERTY, Paths.get("stubs/bin/cobolc").toAbsolutePath().toString());
	}

	@Test
	void theSettingsCommandCompilesTheSourceOnceItsCopyMemberIsFound() throws Exception {
		Path src = Files.writeString(dir.resolve("PAYCALC.cbl"), SOURCE);
		// The space in the folder name is why the copy path in the options is quoted; the output
		// folder has no space and goes unquoted.
		Path copy = Files.createDirectory(dir.resolve("copy lib"));
		Path out = Files.createDirectory(dir.resolve("out"));
		String options = "-source:copypath \"" + copy + "\" -out:java -out:dir " + out;

		String[][] failed = CompilerNative.compile(src.toString(), options, null);
		assertEquals(1, failed[1].length);
		assertTrue(failed[1][0].startsWith(src + "(5): EC0002E"), failed[1][0]);
		assertEquals(0, failed[2].length);

		Files.writeString(copy.resolve("PAYREC.cpy"), "       01 PAY-REC PIC X(10).\n");
		String[][] built = CompilerNative.compile(src.toString(), options, null);
		assertEquals(0, built[1].length);
		// The Java file and class take the file name PAYCALC, not the PROGRAM-ID PAY-CALC.
		assertArrayEquals(new String[] { out.resolve("PAYCALC.java").toString() }, built[2]);
		assertArrayEquals(new String[] { "PAYCALC" }, built[3]);
		// the source map beside the Java file takes a breakpoint on the DISPLAY line to a Java line of it
		SMAPReader smap = new SMAPReader(built[2][0] + ".smap");
		int[] javaLines = smap.getMappedLine("COBOL", smap.getFileId("COBOL", src.toString()), 7);
		// Mapped lines are 1-based, hence the minus one for the list index.
		assertTrue(Files.readAllLines(Paths.get(built[2][0])).get(javaLines[0] - 1).contains("="), Arrays.toString(javaLines));
	}

	@Test
	void buildAllBatchesReturnWhatEachCommandPrinted() throws Exception {
		Path good = Files.writeString(dir.resolve("GOOD.cbl"), SOURCE.replace("       COPY PAYREC.\n", ""));
		Path bad = Files.writeString(dir.resolve("BAD.cbl"), "       IDENTIFICATION DIVISION.\n");
		// The trailing space lets each source path be appended as the command's last argument.
		String cmd = CobolCore.getPlugin().getElasticCobolCommand() + " -out:java -out:dir " + dir + " ";
		List<String> lines = new ProcessTask(Arrays.asList(cmd + good, cmd + bad)).call();
		// Lines come back in command order: the success line of GOOD, then the diagnostic of BAD,
		// whose source has no PROGRAM-ID.
		assertEquals(Arrays.asList("cobolc: " + good + " -> " + dir.resolve("GOOD.java"), bad + ": EC0001S PROGRAM-ID missing"), lines);
	}

	@Test
	void diagnosticLinesBecomeProblemsWithTheirLineAndSeverity() {
		IProblem[] p = new DefaultProblemFactory().createProblemArray(new String[] {
				"/w/src/PAY.cbl(5): EC0002E COPY member PAYREC not found",
				"/w/src/PAY.cbl(3,12): EC0003W text after column 80 is ignored",
				"/w/src/PAY.cbl: EC0001S PROGRAM-ID missing",
				"cobolc: /w/src/PAY.cbl -> /w/out/PAY.java" });
		// The last line carries no EC code and gives no problem, so four lines yield three.
		assertEquals(3, p.length);
		assertEquals(5, p[0].getSourceLineNumber());
		assertEquals("EC0002E", p[0].getID());
		assertEquals("COPY member PAYREC not found", p[0].getMessage());
		assertTrue(p[0].isError());
		assertEquals(3, p[1].getSourceLineNumber());
		assertTrue(p[1].isWarning());
		assertFalse(p[1].isError());
		assertEquals(0, p[2].getSourceLineNumber());
		assertTrue(p[2].isError());

		CompilationResult result = new CompilationResult(null, 1, 1);
		result.record(new IProblem[] { p[1] });
		// A warning alone sets no error; the count then adds across both record calls, 1 + 2 = 3.
		assertFalse(result.hasErrors());
		result.record(new IProblem[] { p[0], p[2] });
		assertTrue(result.hasErrors());
		assertEquals(3, result.getProblemCount());
	}
}
