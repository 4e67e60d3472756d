/*
 * Checks whether the file named by parameter 1 exists and is readable and writable, giving 0 or
 * -1; other entry points do nothing.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.io.File;

public class BPX1ACC implements ICallableProgramGiving {

	@Override
	public void call() throws Throwable {
	}

	@Override
	public void call(parameterList param) throws Throwable {
	}

	@Override
	public void cancel() {
	}

	@Override
	public Object callGiving() throws Throwable {
		return null;
	}

	@Override
	public String redirectCall() {
		return null;
	}

	@Override
	public Object callGiving(parameterList param) throws Throwable {
		int result = 0;
		try {
			Variable var = param.getVariable(1);
			String filename = var.toString();
			File file = new File(filename);
			// One failed check gives -1; the status also goes to parameter 3.
			if (!(file.exists() && file.canRead() && file.canWrite()))
				result = -1;
			param.set(3, result);
		}
		catch (Exception xcp) {
			// A throw here skips setting parameter 3, so only the return value shows -1.
			result = -1;
		}
		return new Variable(Integer.valueOf(result));
	}

}
