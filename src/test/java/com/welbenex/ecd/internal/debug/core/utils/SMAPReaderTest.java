/*
 * Reads the SMAP that CobolProgramFixture writes with SMAPReader and checks file ids, forward and
 * reverse line mapping, the COPY REPLACING string, the end lines of in-line PERFORMs and the
 * rejection of malformed input. The last test launches the compiled Prog in a second JVM through
 * JDI, which maps lines by the same SMAP stored in the class file. It compares JDI's answers with
 * the reader's line by line, then stops at a breakpoint. The fixture's fields are read directly,
 * which works because this test shares its package.
 */
package com.welbenex.ecd.internal.debug.core.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;

/**
 * The SMAP that the COBOL compiler writes beside the generated Java, read as the debugger reads
 * it, against the same SMAP in the class as the JVM's debugger interface (JDI) maps it.
 */
class SMAPReaderTest {

	@TempDir
	Path dir;

	@Test
	void mapsCobolLinesToJavaLinesAndBack() throws Exception {
		CobolProgramFixture p = new CobolProgramFixture(dir);
		SMAPReader r = new SMAPReader(p.smap.toString());

		assertEquals("Prog.java", r.getSourceFileName());
		// File ids come from the *F section: 1 is PROG.cbl and 2 is CPYREC.cpy.
		assertEquals(1, r.getFileId("COBOL", p.cobol.toString()));
		assertEquals(2, r.getFileId("COBOL", p.copy.toString()));
		// The path differs, but the name PROG.cbl matches the entry.
		assertEquals(1, r.getFileId("COBOL", "/elsewhere/PROG.cbl"), "a moved source is found by its name");
		assertEquals(-1, r.getFileId("COBOL", p.java.toString()));
		assertEquals(-1, r.getFileId("Java", p.cobol.toString()), "no such stratum");
		assertEquals(p.copy.toString(), r.getFilePath("COBOL", 2));

		assertArrayEquals(new int[] { 5, 6 }, r.getMappedLine("COBOL", 1, 10));
		assertArrayEquals(new int[] { 7, 8 }, r.getMappedLine("COBOL", 1, 11), "second line of a repeated entry");
		assertArrayEquals(new int[] { 9 }, r.getMappedLine("COBOL", 1, 12), "file id carried over from the entry before");
		assertArrayEquals(new int[] { 10 }, r.getMappedLine("COBOL", 2, 3));
		assertNull(r.getMappedLine("COBOL", 1, 9));
		assertNull(r.getMappedLine("COBOL", 2, 10), "line 10 is mapped in file 1 only");

		assertArrayEquals(new int[] { 1, 10 }, r.getReverseMappedLine("COBOL", 6));
		assertArrayEquals(new int[] { 1, 11 }, r.getReverseMappedLine("COBOL", 8));
		assertArrayEquals(new int[] { 2, 3 }, r.getReverseMappedLine("COBOL", 10));
		assertNull(r.getReverseMappedLine("COBOL", 4));

		// File 2 has the entry 3#2, and no file 3 is declared.
		assertTrue(r.hasSmapLinesEntries("COBOL", 2));
		assertFalse(r.hasSmapLinesEntries("COBOL", 3));
		// The string is the *F name of file 2, including the REPLACING part after the bar; file
		// 1's name has no such part.
		assertEquals("CPYREC.cpy|~:X:~~WS~", r.getCopyReplString(2));
		assertNull(r.getCopyReplString(1), "no REPLACING");
		assertEquals(Files.getLastModifiedTime(p.smap).toMillis(), r.getLastModified());
	}

	@Test
	void findsTheEndOfAnInLinePerform() throws Exception {
		SMAPReader r = new SMAPReader(new CobolProgramFixture(dir).smap.toString());
		// The expected lines are the END-PERFORM lines of PROG.cbl. The inner PERFORM on 13 takes
		// the END-PERFORM on 15, so the outer one on 11 ends at 16.
		assertEquals(16, r.getCobolEndInLinePerform("COBOL", 11), "past the nested PERFORM ... END-PERFORM");
		assertEquals(15, r.getCobolEndInLinePerform("COBOL", 13));
		assertEquals(-1, r.getCobolEndInLinePerform("COBOL", 17), "PERFORM of a paragraph");
		assertEquals(-1, r.getCobolEndInLinePerform("COBOL", 12), "no PERFORM");
	}

	@Test
	void refusesWhatIsNoSmap() throws Exception {
		Path java = Files.writeString(dir.resolve("Other.java.smap"), "class Other {}\n");
		assertThrows(IOException.class, () -> new SMAPReader(java.toString()));
		// The file id x is not a number.
		Path bad = Files.writeString(dir.resolve("Bad.java.smap"), "SMAP\nBad.java\nCOBOL\n*S COBOL\n*L\n10#x:5\n*E\n");
		assertThrows(IOException.class, () -> new SMAPReader(bad.toString()));
		assertThrows(IOException.class, () -> new SMAPReader(dir.resolve("none.smap").toString()));
	}

	/**
	 * A breakpoint on the Java line that the reader gives for a COBOL line stops the program on that
	 * COBOL line as the class's own SMAP says; every Java line maps back as the JVM maps it.
	 */
	@Test
	void aBreakpointOnTheMappedJavaLineStopsOnTheCobolLine() throws Exception {
		CobolProgramFixture p = new CobolProgramFixture(dir);
		SMAPReader r = new SMAPReader(p.smap.toString());
		int javaLine = r.getMappedLine("COBOL", 1, 11)[0];

		// The JVM that the default connector launches waits suspended until the event set is
		// resumed, so the class-prepare request is in place before Prog loads.
		LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
		Map<String, Connector.Argument> args = connector.defaultArguments();
		args.get("main").setValue("Prog");
		args.get("options").setValue("-cp " + dir);
		VirtualMachine vm = connector.launch(args);
		try {
			ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
			prepare.addClassFilter("Prog");
			prepare.enable();
			BreakpointEvent hit = null;
			while (hit == null) {
				// The timeout makes a silent program fail the test instead of hanging it.
				EventSet set = vm.eventQueue().remove(TimeUnit.SECONDS.toMillis(30));
				assertNotNull(set, "no event from the program");
				for (Event e : set) {
					if (e instanceof ClassPrepareEvent) {
						ReferenceType prog = ((ClassPrepareEvent) e).referenceType();
						assertTrue(prog.availableStrata().contains("COBOL"));
						TreeSet<Integer> jdiLines = new TreeSet<Integer>();
						// The COBOL stratum comes from the SourceDebugExtension that the fixture
						// added to Prog.class.
						for (Location l : prog.locationsOfLine("COBOL", "PROG.cbl", 11)) {
							jdiLines.add(l.lineNumber("Java"));
						}
						// JDI places a line's code where it starts: on the first of its Java lines
						assertEquals(new TreeSet<Integer>(java.util.List.of(javaLine)), jdiLines);
						// Only Java lines that the reader maps back are compared; JDI names the
						// COPY member by its full *F name, REPLACING part included.
						for (Location l : prog.allLineLocations("Java", null)) {
							int[] back = r.getReverseMappedLine("COBOL", l.lineNumber("Java"));
							if (back != null) {
								assertEquals(l.lineNumber("COBOL"), back[1], "Java line " + l.lineNumber("Java"));
								assertEquals(l.sourceName("COBOL"), back[0] == 1 ? "PROG.cbl" : "CPYREC.cpy|~:X:~~WS~");
							}
						}
						vm.eventRequestManager().createBreakpointRequest(prog.locationsOfLine("Java", null, javaLine).get(0)).enable();
					}
					else if (e instanceof BreakpointEvent) {
						hit = (BreakpointEvent) e;
					}
					else if (e instanceof VMDisconnectEvent) {
						throw new AssertionError("the program ended without stopping");
					}
				}
				// After the hit the event set stays unresumed, which keeps the program stopped
				// while its location is read.
				if (hit == null) {
					set.resume();
				}
			}
			assertEquals(7, hit.location().lineNumber("Java"));
			assertEquals(11, hit.location().lineNumber("COBOL"));
			assertEquals("PROG.cbl", hit.location().sourceName("COBOL"));
		}
		finally {
			// The launched process is ended whether or not an assertion failed.
			vm.process().destroy();
		}
	}
}
