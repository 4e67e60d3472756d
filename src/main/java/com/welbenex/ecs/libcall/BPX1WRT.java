/*
 * Replaces the contents of an existing readable, writable file with a text parameter and returns 0
 * on success or -1 otherwise; only the parameterized callGiving does work.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.io.File;
import java.nio.file.Files;

public class BPX1WRT implements ICallableProgramGiving {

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
			Variable var = param.getVariable(0);
			String filename = var.toString();
			File file = new File(filename);
			// The file must already exist, so a new file is never created here.
			if (file.exists() && file.canRead() && file.canWrite()) {
				var = param.getVariable(1);
				String data = var.toString();
				// Files.writeString truncates the file and writes the text as UTF-8.
				Files.writeString(file.toPath(), data);
			}
			else
				result = -1;
		}
		catch (Exception xcp) {
			result = -1;
		}
		return new Variable(Integer.valueOf(result));
	}

}
