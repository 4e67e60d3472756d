/*
 * Handles an abend call: takes the abend code from the first parameter, writes it to the file
 * named by the ABEND-INDICATOR system property when set, dumps data and stacks, prints banners,
 * then ends execution with a return code derived from that code.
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

public class ILBOABN0 implements ICallTarget2
{
	@Override
	public Object call(IProgramEnvironment programEnvironment, boolean[] byReference, Object[] params) throws Throwable
	{
		int	returnCode	= 0;
		// A null or empty parameter array fails before anything is written or displayed.
		if (params == null || params.length < 1)
			throw new RuntimeException("Invalid number of parameters");

		String abndFileInd = System.getProperty("ABEND-INDICATOR");

		IDatatype abendCode = (IDatatype) params[0];
		int abcode = abendCode.toInt();

		
		if ( abndFileInd != null )
		{
			File abndFile = new File(abndFileInd);
			abndFile.createNewFile();
			// Write failures are ignored, so the file may remain empty.
			try {
				Files.write(abndFile.toPath(), String.valueOf(abcode).getBytes());
			}catch(Exception ex) {}
			
		}

		boolean displayResult = false;
		Context _context = null;
		
		// Only a Context environment gets the data dump and display output, and the exit call
		// below.
		if (programEnvironment instanceof Context) {
			_context = (Context) programEnvironment;
			_context.getParent().doDataDump(null);
		}
		
		if(_context != null) {
			displayResult = !_context.system().display(_context, "#### ILBOABN0 ABEND ####");
			displayResult = !_context.system().display(_context, "ABEND CODE=" + abendCode.toText());
			
			Throwable t = new Exception("#### ILBOABN0 ABEND ####");
			CobolException.dumpCobolStack(t);
			
			Thread.dumpStack();
		}
		else {
			System.out.println("#### ILBOABN0 ABEND ####");
			System.out.println("ABEND CODE=" + abendCode.toText());
			Thread.dumpStack();
		}

		// Abend codes outside 129..254 map to 255
		if (abcode > 128 && abcode < 255)
			returnCode = abcode;
		else
			returnCode = 255;
			
		// For example, code 200 gives 200, while 16 or 300 gives 255.
		if(_context != null) {
			displayResult = !_context.system().display(_context, "TERMINATING EXECUTION");
			// Exits with returnCode. The display after this call only appears if exit returns.
			_context.exit(returnCode);
			displayResult = !_context.system().display(_context, "#### It is still going! ####");
		}
		else {
			// Without a Context, only the condition code is set.
			programEnvironment.setCC(returnCode);
		}
		// In this environment the JVM stops here with the same return code, on either path.
		if ( RuntimeEnvironment.isEBPEnv() )
			System.exit(returnCode);

		return returnCode;
	}
}
