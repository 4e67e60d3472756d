/*
 * Closes a handle issued by BPX1OPN: callGiving removes the token's path and read count from
 * BPX1OPN's shared static maps and reports return code 0, while the other entry points do nothing.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

public class BPX1CLO implements ICallableProgramGiving {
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
	public String redirectCall() {
		return null;
	}

	@Override
	public Object callGiving() throws Throwable {
		return null;
	}

	@Override
	public Object callGiving(parameterList param) throws Throwable {
		int returnCode = 0;
	
		try {
			// Parameter 0 holds the token from BPX1OPN; an unknown token leaves both maps
			// unchanged.
			int token = param.getVariable(0).toInt();
			
			// Remove the file handle and its path
			BPX1OPN.fileHandles.remove(token);
			BPX1OPN.filesReadCount.remove(token);
			
			// Set the return code
			param.set(4, returnCode);
		}
		catch (Exception e) {
			// Any exception still produces return code 0.
			returnCode = 0;
		}
		
		return new Variable(Integer.valueOf(returnCode));
	}

}
