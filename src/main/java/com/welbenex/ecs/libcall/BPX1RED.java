/*
 * Reads the next line of a file opened through BPX1OPN and copies it into the caller's buffer.
 * Only the parameterList form of callGiving does any work. The handle in parameter 0 selects both
 * the path and the per-handle line counter kept by BPX1OPN. Each call rereads the whole file as
 * UTF-8 and advances that counter by one. The length goes to parameter 4 and the status to
 * parameter 5.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BPX1RED implements ICallableProgramGiving {

	@Override
	public void call() throws Throwable {
		// Empty
	}

	@Override
	public void call(parameterList param) throws Throwable {
		// Empty
	}

	@Override
	public void cancel() {
		// Empty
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
		// Defaults are overwritten on every path that reaches the parameter writes.
		int retCode = 0;
		int retSize = -1;
		try {
			int fileHandle = param.getVariable(0).toInt();
			
			String path = BPX1OPN.fileHandles.get(fileHandle);
			int dataSize = param.getVariable(3).toInt();
			String lineRead = null;
			AtomicInteger readLinesPefFile = BPX1OPN.filesReadCount.get(fileHandle);

			try {
				List<String> lines = Files.readAllLines(Path.of(path),StandardCharsets.UTF_8);
				// When the counter has passed the last line, the call reports size 0 and code 0
				// and copies nothing.
				if (lines.size() > readLinesPefFile.get()){
					lineRead  =  lines.get(readLinesPefFile.getAndIncrement());
					// A dataSize of 0 means no limit; with dataSize 4 and line "ABCDEF", "ABCD" is
					// copied and retSize is 4.
					if (lineRead.length() > dataSize && dataSize != 0){
						lineRead = lineRead.substring(0,dataSize);
					}
					retSize = lineRead.length();
				}
				else {
					retSize = 0;
					lineRead = null;
					retCode = 0;
				
				}
			} catch (Exception e) {
				// An unknown handle or an I/O error reports -1 for both size and code.
				retCode = -1;
				retSize =-1;		
			}
			
			if (lineRead!=null){
				Variable ws_record = new Variable();
				// Builds a temporary record of dataSize bytes (the line length when dataSize is 0)
				// and points it at the caller's buffer, so the move writes directly into that storage.
				int recordSize = dataSize != 0 ? dataSize : lineRead.length();
				Memory _memory  = new UnbufferedMemory(recordSize,"getmem.Wrk");
				_memory.alwaysFlush = true;
				ws_record.declare(_memory, 0, recordSize, "WS-RECORD", null, null, null, null, null, 0);		
				ws_record.setAddressToPointer((DataPointer) param.getVariable(1));
				ws_record.move(lineRead);
			}
		
			
		} catch (Exception e) {
			// Failures in reading parameters or in copying to the buffer also report -1.
			retCode = -1;
			retSize =-1;	
		}
		
		param.set(4,retSize);
		param.set(5,retCode);

		// The result is always 0; callers read the outcome from parameters 4 and 5.
		return new Variable(Integer.valueOf(0));
	}
}
