/*
 * Ends a program abnormally. It reads the abend code from the first parameter and, if the
 * ABEND-INDICATOR system property names a file, records the code there. It then prints a banner,
 * the code and stack traces, and maps the code to an exit status. That status goes to the
 * Context's exit or, without a Context, to the environment's condition code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * ILBOABN0 reports an ABEND code, dumps the stack and terminates execution.
 */
public class ILBOABN0 implements ICallTarget2 {

	@Override
	public Object call(IProgramEnvironment programEnvironment, boolean[] byReference, Object[] params) throws Throwable {

		int returnCode = 0;

		if (params != null && params.length >= (1)) {

			// When the property is unset no file is written; otherwise the file is created if
			// absent and overwritten with the decimal code, and write errors are ignored.
			String abndFileInd = System.getProperty("ABEND-INDICATOR");

			IDatatype abendCode = (IDatatype) params[0];

			int abcode = abendCode.toInt();

			if (abndFileInd != null) {
				File abndFile = new File(abndFileInd);
				abndFile.createNewFile();
				try {
					Files.write(abndFile.toPath(), String.valueOf(abcode).getBytes());
				} catch (Exception e) {
				}
			}

			boolean displayFailed = false;

			Context _context = null;
			if (programEnvironment instanceof Context) {
				_context = (Context) programEnvironment;
			}

			if (_context != null) {
				displayFailed = !_context.system().display(_context, "#### ILBOABN0 ABEND ####");
				displayFailed = !_context.system().display(_context, "ABEND CODE=" + abendCode.toText());

				// Stack Dump
				Throwable t = new Exception("#### ILBOABN0 ABEND ####");
				// Both the COBOL call stack and the Java thread stack are printed, giving the
				// program-level and Java-level views of where the abend happened.
				CobolException.dumpCobolStack(t);
				Thread.dumpStack();

			} else {
				System.out.println("#### ILBOABN0 ABEND ####");
				System.out.println("ABEND CODE=" + abendCode.toText());
				Thread.dumpStack();
			}

			// Only codes 129 through 254 pass through unchanged; anything else, for example 12 or
			// 255, becomes 255.
			if (abcode > 128 && abcode < 255) {
				// return the abcode if the user has set accodes to be big
				returnCode = abcode;
			} else {
				returnCode = 255;
			}

			if (_context != null) {
				displayFailed = !_context.system().display(_context, "TERMINATING EXECUTION");
				// Exit uses the return code computed above.
				_context.exit(returnCode);
				displayFailed = !_context.system().display(_context, "#### It is still going! ####");
			} else {
				programEnvironment.setCC(returnCode);
			}

			// In this environment the JVM is stopped with the same status after the context or
			// condition code has been set.
			if (RuntimeEnvironment.isEBPEnv()) {
				System.exit(returnCode);
			}

		} else {
			throw new RuntimeException("Invalid number of parameters");
		}

		return returnCode;
	}
}
