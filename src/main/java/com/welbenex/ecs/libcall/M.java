/*
 * Provides four callable programs for raw memory behind pointer variables. ALLOC attaches a new
 * zero-filled byte array to a DataPointer, FREE nulls its address, and GET and PUT copy bytes
 * between the pointed-to memory and another variable. Each class routes call(), call(param) and
 * callGiving() into callGiving(param). A null or too-short parameter list makes any of them do
 * nothing but return a status.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.parameterList;

public class M {
	public static class ALLOC implements ICallableProgramGiving {
		@Override
		public Object callGiving(parameterList param) {
			// Argument 0 gives the size and argument 1 must be a DataPointer; a negative size
			// allocates nothing but is still returned, so -5 gives -5 with the pointer untouched.
			if (param != null && param.size() >= 2 && param.getVariable(1) instanceof DataPointer) {
				int bytesToAllocate = param.getInt(0);
				if (bytesToAllocate >= 0) {
					byte[] allocatedMemory = new byte[bytesToAllocate];
					param.getVariable(1).setPointerToBytes(allocatedMemory);
				}
				return bytesToAllocate;
			}
			return 0;
		}

		@Override
		public Object callGiving() {
			// With no list the guard fails and 0 is returned without allocating.
			return callGiving(null);
		}

		@Override
		public void call() {
			call(null);
		}

		@Override
		public void call(parameterList param) {
			callGiving(param);
		}

		@Override
		public void cancel() {

		}

		@Override
		public String redirectCall() {
			return null;
		}
	}

	public static class FREE implements ICallableProgramGiving {
		@Override
		public Object callGiving(parameterList param) {
			// FREE returns 0 whether or not a pointer was released, so callers cannot tell a no-op
			// from a real free.
			if (param != null && param.size() >= 1 && param.getVariable(0) instanceof DataPointer) {
				// Re-set the memory to null, and potentially make it eligible for
				// garbage collection. (Number of bytes we freed currently pointless as
				// a result, as Java GC's the memory.)
				param.getVariable(0).setAddressNull();
				return 0;
			}
			return 0;
		}

		@Override
		public Object callGiving() {
			return callGiving(null);
		}

		@Override
		public void call() {
			call(null);
		}

		@Override
		public void call(parameterList param) {
			callGiving(param);
		}

		@Override
		public void cancel() {

		}

		@Override
		public String redirectCall() {
			return null;
		}
	}

	public static class GET implements ICallableProgramGiving {
		@Override
		public Object callGiving(parameterList param) {
			// GET returns 1 when the list is missing or short or argument 0 is not a DataPointer,
			// and 0 after copying.
			if (param != null && param.size() >= 2 && param.getVariable(0) instanceof DataPointer) {
				// Let's see if the datatype we are moving from has outstanding data to be committed.
				// (useful if it's a VAR variable and we did updates to it in THIS COBOL program)
				(param.getVariable(1)).flushToMemory();

				// Size defaults to argument 1's full size and offset to 0; GET(p, v, 4, 2) copies
				// 4 bytes into v starting 2 bytes in.
				int data_size = (param.getSize(1));
				if (param.size() >= 3) {
					data_size = param.getInt(2);
				}

				int data_offset = 0;
				if (param.size() >= 4) {
					data_offset = param.getInt(3);
				}

				// Get it.
				DataPointer ptrVar = (DataPointer) param.getVariable(0);
				// The offset shifts only the position inside argument 1; reading always starts at
				// the pointer's own address.
				ptrVar.getPointerMemory().copy(ptrVar.getPointerAddress(),
						(param.getVariable(1)).getMemory(), (param.getVariable(1)).getAddress() + data_offset, data_size);
				return 0;
			}
			return 1;
		}

		@Override
		public Object callGiving() {
			return callGiving(null);
		}

		@Override
		public void call() {
			call(null);
		}

		@Override
		public void call(parameterList param) {
			callGiving(param);
		}

		@Override
		public void cancel() {

		}

		@Override
		public String redirectCall() {
			return null;
		}
	}

	public static class PUT implements ICallableProgramGiving {
		@Override
		public Object callGiving(parameterList param) {
			if (param != null && param.size() >= 2 && param.getVariable(0) instanceof DataPointer) {
				(param.getVariable(1)).flushToMemory();

				// As in GET, arguments 2 and 3 override size and offset, but here the bytes flow
				// from argument 1 into the address the pointer holds.
				int data_size = (param.getSize(1));
				if (param.size() >= 3) {
					data_size = param.getInt(2);
				}

				int data_offset = 0;
				if (param.size() >= 4) {
					data_offset = param.getInt(3);
				}

				// Put it.
				DataPointer ptrVar = (DataPointer) param.getVariable(0);
				(param.getVariable(1)).getMemory().copy((param.getVariable(1)).getAddress() + data_offset,
						ptrVar.getPointerMemory(), ptrVar.getPointerAddress(), data_size);
				return 0;
			}
			return 1;
		}

		@Override
		public Object callGiving() {
			return callGiving(null);
		}

		@Override
		public void call() {
			call(null);
		}

		@Override
		public void call(parameterList param) {
			callGiving(param);
		}

		@Override
		public void cancel() {

		}

		@Override
		public String redirectCall() {
			return null;
		}
	}
}
