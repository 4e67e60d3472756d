package com.welbenex.ecd.internal.debug.core.utils;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.tools.ToolProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jdt.core.ICompilationUnit;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;

/**
 * A COBOL program as the compiler leaves it for debugging, written into a folder: the COBOL source
 * PROG.cbl with its COPY member CPYREC.cpy, the generated Prog.java, the SMAP beside it
 * (Prog.java.smap) and Prog.class compiled by javac, which carries the same SMAP as its
 * SourceDebugExtension (written with javassist, as the compiler's class writer does). The workspace
 * resources of the sources are stand-ins that give their file locations.
 */
public final class CobolProgramFixture {

	/** COBOL line -> Java lines: 10 -> 5,6; 11 -> 7,8; 12 -> 9; 13 -> 11; COPY line 3 -> 10 */
	static final String COBOL = String.join("\n",
			"       IDENTIFICATION DIVISION.",
			"       PROGRAM-ID. PROG.",
			"       DATA DIVISION.",
			"       WORKING-STORAGE SECTION.",
			"       01 WS-TOTAL PIC 9(4).",
			"       COPY CPYREC REPLACING ==:X:== BY ==WS==.",
			"       PROCEDURE DIVISION.",
			"       MAIN-PARA.",
			"           MOVE 0 TO WS-TOTAL",
			"           ADD 1 TO WS-TOTAL ADD 2 TO WS-TOTAL",
			"           PERFORM UNTIL WS-TOTAL > 9",
			"              ADD 5 TO WS-TOTAL",
			"              PERFORM 2 TIMES",
			"                 ADD 1 TO WS-TOTAL",
			"              END-PERFORM",
			"           END-PERFORM",
			"           PERFORM SHOW-PARA",
			"           STOP RUN.",
			"");

	static final String JAVA = String.join("\n",
			"public class Prog {",
			"    static int total;",
			"    public static void main(String[] args) {",
			"        total = 0;",
			"        total += 1;",
			"        total += 2;",
			"        total += 3;",
			"        total += 4;",
			"        total += 5;",
			"        total += 6;",
			"        System.out.println(total);",
			"    }",
			"}",
			"");

	final Path dir;
	final Path cobol;
	final Path copy;
	final Path java;
	final Path smap;

	public CobolProgramFixture(Path dir) throws Exception {
		this.dir = dir;
		cobol = Files.writeString(dir.resolve("PROG.cbl"), COBOL);
		copy = Files.writeString(dir.resolve("CPYREC.cpy"), "       01 :X:-REC.\n          05 :X:-A PIC X.\n          05 :X:-B PIC X.\n");
		java = Files.writeString(dir.resolve("Prog.java"), JAVA);
		String map = String.join("\n",
				"SMAP",
				"Prog.java",
				"COBOL",
				"*S COBOL",
				"*F",
				"+ 1 PROG.cbl",
				cobol.toString(),
				"+ 2 CPYREC.cpy|~:X:~~WS~",
				copy.toString(),
				"*L",
				"10#1,2:5,2",
				"12:9",
				"3#2:10",
				"13#1:11",
				"*D",
				"@PARA",
				"MAIN-PARA#SHOW-PARA",
				"*E",
				"");
		smap = Files.writeString(dir.resolve("Prog.java.smap"), map);
		// -g keeps the line table the debugger interface needs to place breakpoints and map
		// strata; run answers 0 on success.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.toString(), java.toString()) != 0) {
			throw new IllegalStateException("javac failed on " + java);
		}
		// The pool searches dir first, so it loads the Prog.class just compiled and not another
		// one on the system path.
		ClassPool pool = new ClassPool(true);
		pool.insertClassPath(dir.toString());
		CtClass prog = pool.get("Prog");
		ClassFile cf = prog.getClassFile();
		// The attribute holds the exact bytes of the smap file, so the JVM's mapping and the file
		// reader's mapping come from one text.
		cf.addAttribute(new AttributeInfo(cf.getConstPool(), "SourceDebugExtension", map.getBytes(StandardCharsets.UTF_8)));
		// This overwrites the compiled Prog.class in dir with the one carrying the attribute.
		prog.writeFile(dir.toString());
	}

	/** The smap file. */
	public Path smap() {
		return smap;
	}

	/** The workspace file of the COBOL source. */
	public IResource cobolFile() {
		return stub(IFile.class, Map.of("getLocationURI", cobol.toUri(), "getName", "PROG.cbl"));
	}

	/** The workspace file of the generated Java source, with its SMAP beside it when compiled for debugging. */
	public IResource javaFile(boolean compiledForDebugging) {
		// The workspace root answers this smap file for any path asked of it; exists tells whether
		// the file is there.
		IFile smapFile = stub(IFile.class, Map.of("exists", compiledForDebugging, "getLocationURI", smap.toUri()));
		IWorkspaceRoot root = stub(IWorkspaceRoot.class, Map.of("getFile", smapFile));
		IWorkspace workspace = stub(IWorkspace.class, Map.of("getRoot", root));
		IProject project = stub(IProject.class, Map.of("getWorkspace", workspace));
		return stub(IFile.class, Map.of("getFullPath", new org.eclipse.core.runtime.Path("/proj/src/Prog.java"), "getProject", project,
				"getLocationURI", java.toUri()));
	}

	/** The Java compilation unit of the Java file. */
	public ICompilationUnit compilationUnit(IResource javaFile) {
		return stub(ICompilationUnit.class, Map.of("getCorrespondingResource", javaFile));
	}

	/**
	 * A stand-in for an interface of the Eclipse resource or debug model: the named methods answer
	 * from the map, any other call fails the test.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(CobolProgramFixture.class.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			switch (m.getName()) {
			case "equals":
				// Equality and hash go by identity so a stub can serve as a map key; toString
				// names the answered methods in failure messages.
				return p == args[0];
			case "hashCode":
				return System.identityHashCode(p);
			case "toString":
				return type.getSimpleName() + answers.keySet();
			default:
				if (!answers.containsKey(m.getName())) {
					throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
				}
				// A method returning a primitive needs a non-null answer of its boxed type. Map.of
				// refuses null values, so a null answer needs a HashMap.
				return answers.get(m.getName());
			}
		});
	}

}
