package com.welbenex.ecd.internal.debug.core.breakpoints;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.internal.debug.core.utils.CobolProgramFixture;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.reflect.ReflectionFactory;

/**
 * A COBOL line breakpoint set on a line of PROG.cbl: its Java line comes from the SMAP beside the
 * generated Prog.java (CDIDebugModel), and the attributes stored on its marker read back through
 * its getters.
 */
class CobolLineBreakpointTest {

	@TempDir
	Path dir;

	@Test
	void aCobolLineMapsToItsJavaLineAndTheBreakpointKeepsBoth() throws Exception {
		CobolProgramFixture p = new CobolProgramFixture(dir);
		IResource cobolFile = p.cobolFile();
		IResource javaFile = p.javaFile(true);
		ICompilationUnit cu = p.compilationUnit(javaFile);

		assertTrue(CDIDebugModel.hasSmapLinesEntries(cobolFile, cu));
		int[] javaLines = CDIDebugModel.getMappedLine(cobolFile, cu, 11);
		assertArrayEquals(new int[] { 7, 8 }, javaLines);

		// what setJavaLineBreakpoint stores for the Java line breakpoint on the first Java line
		CobolLineBreakpoint bp = breakpoint(marker(new HashMap<String, Object>(), cobolFile));
		int[] cobolLine = CDIDebugModel.getReverseMappedLine(javaFile, javaLines[0]);
		Map<String, Object> attributes = new HashMap<String, Object>();
		bp.addLineBreakpointAttributes(attributes, bp.getModelIdentifier(), true, cobolLine[1], -1, -1);
		bp.addTypeNameAndHitCount(attributes, "Prog", 3);
		bp.addJavaLineNumber(attributes, javaLines[0]);
		// The proxy merges this map into the marker's own map, which the getters then read.
		bp.getMarker().setAttributes(attributes);

		assertEquals("com.welbenex.ecd.debug.core", bp.getModelIdentifier());
		assertEquals(11, bp.getLineNumber());
		assertEquals(7, bp.getJavaLineNumber());
		assertEquals("Prog", bp.getTypeName());
		assertEquals(3, bp.getHitCount(), "the hit count is read under the key it is stored by");
		assertTrue(bp.isEnabled());
		// No suspend policy, condition or condition flag was stored; these asserts fix what the
		// getters give with nothing stored for them.
		assertEquals(IJavaBreakpoint.SUSPEND_THREAD, bp.getSuspendPolicy());
		assertFalse(bp.isConditionEnabled());
		assertNull(bp.getCondition());
	}

	@Test
	void aBreakpointWithoutHitCountOrMapHasNone() throws Exception {
		CobolProgramFixture p = new CobolProgramFixture(dir);
		CobolLineBreakpoint bp = breakpoint(marker(new HashMap<String, Object>(), p.cobolFile()));
		Map<String, Object> attributes = new HashMap<String, Object>();
		// A hit count of 0 is passed with the type name but reads back as -1, as do the line
		// numbers that were never stored.
		bp.addTypeNameAndHitCount(attributes, "Prog", 0);
		bp.getMarker().setAttributes(attributes);
		assertEquals(-1, bp.getHitCount());
		assertEquals(-1, bp.getLineNumber());
		assertEquals(-1, bp.getJavaLineNumber());

		assertNull(CDIDebugModel.getReverseMappedLine(p.javaFile(true), 4), "a Java line of no COBOL line");
		assertNull(CDIDebugModel.getMappedLine(p.cobolFile(), p.compilationUnit(p.javaFile(true)), 9), "a COBOL line with no code");
		// With the SMAP file gone and the Java file answering that no SMAP exists, the reverse map
		// has nothing to read.
		Files.delete(p.smap());
		assertNull(CDIDebugModel.getReverseMappedLine(p.javaFile(false), 7), "not compiled for debugging: no SMAP");
	}

	/**
	 * A COBOL line breakpoint as the platform restores one from its marker (no-argument
	 * constructor, then setMarker), made without the running debug platform whose breakpoint
	 * manager the Breakpoint constructor starts: no constructor is run.
	 */
	private static CobolLineBreakpoint breakpoint(IMarker marker) throws Exception {
		Constructor<?> make = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(CobolLineBreakpoint.class,
				Object.class.getDeclaredConstructor());
		CobolLineBreakpoint bp = (CobolLineBreakpoint) make.newInstance();
		// The marker is the only state set, and every getter reaches the attribute map through it.
		bp.setMarker(marker);
		return bp;
	}

	/** A marker whose attributes are the map. */
	private static IMarker marker(Map<String, Object> attributes, IResource resource) {
		// Calls that are not listed throw, so any marker method the breakpoint starts using fails
		// the test by name.
		return (IMarker) Proxy.newProxyInstance(CobolLineBreakpointTest.class.getClassLoader(), new Class<?>[] { IMarker.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "exists":
				return true;
			case "getResource":
				return resource;
			case "getAttribute":
				Object v = attributes.get(args[0]);
				// The two-argument getAttribute returns its default when the key is absent, while
				// the one-argument form returns null.
				return v != null || args.length == 1 ? v : args[1];
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				return null;
			case "setAttributes":
				@SuppressWarnings("unchecked") Map<String, Object> all = (Map<String, Object>) args[0];
				attributes.putAll(all);
				return null;
			// Identity equality and hash let the marker serve as a key in hashed collections.
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				throw new UnsupportedOperationException("IMarker." + m.getName());
			}
		});
	}
}
