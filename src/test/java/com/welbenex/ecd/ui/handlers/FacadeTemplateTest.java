/*
 * Checks that the lines FacadeTemplate emits for one output field compile. The test wraps them in
 * a getOutputs method that creates the map rc, inside a class whose pgmInstance has a Variable
 * field named total, and compiles the result with the system Java compiler.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The getOutputs body that the facade generator writes for the program's output fields. */
class FacadeTemplateTest {

	@TempDir
	Path dir;

	@Test
	void aSingleVariableOutputFieldGivesAFacadeThatCompiles() throws Exception {
		FacadeTemplate template = new FacadeTemplate();
		template.setOutputFieldList(Arrays.asList("total"));
		// The generated lines are placed between the creation of rc and the return, where rc and
		// pgmInstance are in scope.
		String source = "class Facade {\n\tstatic class Program { com.welbenex.ecs.exec.Variable total; }\n"
				+ "\tProgram pgmInstance = new Program();\n"
				+ "\tjava.util.Map<String,Object> getOutputs() {\n\t\tjava.util.Map<String,Object> rc = new java.util.HashMap<>();\n"
				+ String.join("\n", template.getOutputFields()) + "\n\t\treturn rc;\n\t}\n}\n";
		Path file = Files.writeString(dir.resolve("Facade.java"), source);
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		StringWriter errors = new StringWriter();
		// The test's class path lets the source resolve com.welbenex.ecs.exec.Variable. Compiler
		// messages go to errors and become the assertion message when call reports failure.
		int rc = javac.getTask(errors, null, null,
				Arrays.asList("-d", dir.toString(), "-cp", System.getProperty("java.class.path")), null,
				javac.getStandardFileManager(null, null, null).getJavaFileObjects(file.toFile())).call() ? 0 : 1;
		assertEquals(0, rc, errors.toString());
	}
}
