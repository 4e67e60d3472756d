package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BPX1OPN implements ICallableProgramGiving {
	/**
	 * This map is shared with BPX1RED and BPX1CLO, which look up and remove handles by number.
	 */
	public static Map<Integer, String> fileHandles = new ConcurrentHashMap<Integer, String>();

	/** Lines already read per handle (BPX1RED reads the next one; BPX1CLO drops the entry). */
	public static Map<Integer, AtomicInteger> filesReadCount = new ConcurrentHashMap<Integer, AtomicInteger>();
	
	private static AtomicInteger AtomicFileHandle = new AtomicInteger(1);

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
		// Handles start at 2 because the counter starts at 1 and is incremented before use. A
		// handle is drawn even when the open fails on a directory.
		int file_handle = AtomicFileHandle.incrementAndGet();
		Variable pathV = param.getVariable(1);
		String path = pathV.toString().trim();
		
		try {
			File f = new File(path);
			
			// Return error if the path is a directory
			if (f.isDirectory()) {
				// A directory gets -1 in the return-code argument, and no handle is stored or
				// written back.
				returnCode = -1;
				
				// Set the return code
				param.set(5, returnCode);
				
				return new Variable(Integer.valueOf(0));
			}
		
			// Create the file if it does not exist
			if (!f.isFile())
				f.createNewFile();
		}
		catch (Exception e) {
			// Errors while checking or creating the file are reported as for a directory
			returnCode = -1;
			
			// Set the return code
			param.set(5, returnCode);
			
			return new Variable(Integer.valueOf(0));
		}
		
		// Save the file handle and path.
		fileHandles.put(file_handle, path);
		filesReadCount.put(file_handle, new AtomicInteger(0));
		
		try {
			// Set the file descriptor
			param.set(4, file_handle);
			
			// Set the return code
			param.set(5, returnCode);
		}
		catch (Exception e) {
			// A failure writing back the results still returns 0.
			returnCode = 0;
		}
		
		return new Variable(Integer.valueOf(returnCode));
	}

}
