/*
 * Reports on a program in the chain of calling contexts. It overlays a caller-supplied parameter
 * block of five 4-byte fields (size, flags, handle, program id, attributes) and reads its flag
 * bits. Function 0 describes the parent context. Function 1 finds an ancestor by the name held in
 * the return buffer. Function 2 finds an ancestor by the handle in the block. The result is
 * status, a field that holds its value between calls on the same instance.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;

import java.math.BigInteger;

public class CBL_GET_PROGRAM_INFO implements ICallTarget2 {
	/**
	 * Stays 0 unless an ancestor lookup fails (500) or the name does not fit the return buffer
	 * (1013).
	 */
	Numeric status = new Numeric(0);
	/**
	 * A space by default; flag bit 2 switches it to char 0, and nothing here switches it back.
	 */
	char nameTerminator = ' ';
	Variable returnBuffer;
	Variable returnBufferLength;
	
	@Override
	public Object call(IProgramEnvironment programEnvironment, boolean[] byReference, Object[] params) throws Throwable {
		Context ctx = (Context) programEnvironment;
		Context parentContext = ctx.getParent();

		Variable function = (Variable)params[0];
		Variable paramBlock = (Variable)params[1];
		returnBuffer = (Variable)params[2];
		returnBufferLength = (Variable)params[3];

		Variable gpiSize;
		Variable gpiFlagsVariable;
		Variable gpiAttrs;

		// In MF data mode the numeric fields are Binary overlays, so their bytes are read as
		// binary integers.
		if( Variable.isDataTypeMF()) {
			gpiSize = new Binary();
			gpiFlagsVariable = new Binary();
			gpiAttrs = new Binary();
		} else {
			gpiSize = new Variable();
			gpiFlagsVariable = new Variable();
			gpiAttrs = new Variable();
		}
		// Each field is declared at the previous field's address plus its length, so with 4-byte
		// fields the offsets are 0, 4, 8, 12 and 16.
		gpiSize.declare(new Variable(paramBlock.getMemory(), paramBlock.getAddress(), 4));
		gpiFlagsVariable.declare(new Variable(paramBlock.getMemory(), gpiSize.getAddress()+gpiSize.length(), 4));
		DataPointer gpiHandle = new DataPointer();
		gpiHandle.declare(new Variable(paramBlock.getMemory(), gpiFlagsVariable.getAddress()+gpiFlagsVariable.length(), 4));
		Variable gpiProgId = new DataPointer();
		gpiProgId.declare(new Variable(paramBlock.getMemory(), gpiHandle.getAddress()+gpiHandle.length(), 4));
		gpiAttrs.declare(new Variable(paramBlock.getMemory(), gpiProgId.getAddress()+gpiProgId.length(), 4));
		
		// Bit 0 requests the handle, bit 1 the name, bit 2 a NUL terminator, and bit 3 the
		// attributes.
		BigInteger gpiFlags = gpiFlagsVariable.toBigInteger();		
		if( gpiFlags.testBit(2) )
			nameTerminator = 0;
		
		switch( function.toInt()) {
			case 0:
				if( gpiFlags.testBit(0) )
					gpiHandle.setPointerToAddress(parentContext.getHandleVariable());
				else
					gpiHandle.init();
				if( gpiFlags.testBit(1) ) {
					assignReturnBuffer(parentContext.getProgramName());
				}
				else {
					returnBuffer.init();
					returnBufferLength.fromInt(0);
				}
				if( gpiFlags.testBit(3))
					assignProgramAttributest(parentContext);
				else
					gpiAttrs.init();
				break;
			case 1:
				// On input the buffer holds the name, cut to the given length; for example, length
				// 5 over "PROGAXYZ" searches for "PROGA".
				Context namedProgram = Context.getAncestorFromName(parentContext, returnBuffer.getString().substring(0,returnBufferLength.toInt()));
				if( namedProgram == null ) {
					status.fromInt(500);
					break;
				}
				if( gpiFlags.testBit(0) )
					gpiHandle.setPointerToAddress(namedProgram.getHandleVariable());
				else
					gpiHandle.init();
				if( gpiFlags.testBit(3))
					assignProgramAttributest(namedProgram);
				else
					gpiAttrs.init();
				break;
			case 2:
				// This value, read through the caller's handle, is the hash key for the ancestor
				// search.
				Numeric gpiHandleVar = new Numeric(parentContext.getHandleVariable());
				gpiHandleVar.setAddressToPointer(gpiHandle);
				Context callingProgram = Context.getAncestorFromHash(parentContext, gpiHandleVar.toInt());
				if( callingProgram == null ) {
					status.fromInt(500);
					break;
				}
				if( gpiFlags.testBit(1))
					assignReturnBuffer(callingProgram.getProgramName());
				else {
					returnBuffer.init();
					returnBufferLength.fromInt(0);
				}
				if( gpiFlags.testBit(3))
					assignProgramAttributest(callingProgram);
				else
					gpiAttrs.init();
				break;
		}
		
		return status;
	}

	private void assignProgramAttributest(Context parentContext) {
		// Program attributes are not filled in.
	}

	private void assignReturnBuffer(String name) {
		// "PROGA" plus the terminator reports length 6. The length is stored even when it
		// overflows, but then the buffer is left unchanged.
		String progName = name + nameTerminator;
		returnBufferLength.fromInt(progName.length());
		if( progName.length() > returnBuffer.length() ) {
			status.fromInt(1013);
		}
		else 
			returnBuffer.fromText(progName);
	}

}
