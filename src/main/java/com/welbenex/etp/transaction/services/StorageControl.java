/*
 * Allocates and releases task storage. getMain takes its size from FLENGTH or LENGTH, allocates a
 * byte array (retrying unless NOSUSPEND is set), optionally fills it with the INITIMG byte, and
 * hands it back through the SET parameter according to that parameter's type. freeMain gives
 * storage back to the process-wide SharedMemory instance, either by a pointer's shared base
 * address or by a variable's memory.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.SharedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * CICS Emulation class that handles GETMAIN and FREEMAIN commands.
 */
public class StorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.StorageControl {
	/**
	 * Creates an object of type <code>StorageControl</code>.
	 */

	public StorageControl() {
		super();
	}

	@Override
	public void freeMain(TransactionEnvironment env, TransactionTags tags, Object[] params) {

		int dataPointerTag = tags.indexOf("DATAPOINTER");
		int dataAreaTag = tags.indexOf("DATA");

		if (dataPointerTag < 0 && dataAreaTag < 0) {
			throw new TransactionException("DATA or DATAPOINTER", TransactionException.MISSING_REQUIRED_OPTION);
		}
		// When both DATAPOINTER and DATA are given, only the pointer is used.
		if (dataPointerTag >= 0) {
			DataPointer dptr = (DataPointer) params[dataPointerTag];
			int ptr_val = dptr.getSharedBaseAddr();
			// A zero base address frees nothing.
			if (ptr_val != 0) {
				// The mask clears bit 30, so 0x40000010 becomes index 0x00000010.
				int index = ptr_val & 0xBFFFFFFF;
				SharedMemory.getInstance().freeSharedMemory(Integer.valueOf(index));
			}
		} else {
			Variable var = (Variable) params[dataAreaTag];
			// Release the shared memory backing the data area.
			SharedMemory.getInstance().freeSharedMemory(var.getMemory());
		}
	}

	@Override
	public void getMain(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int length = 0;
		// FLENGTH wins over LENGTH; if neither is present, length stays 0 and LENGERR follows.
		int lengthTag = tags.indexOf("FLENGTH");
		if (lengthTag < 0) {
			lengthTag = tags.indexOf("LENGTH");
		}
		if (lengthTag >= 0) {
			length = ParameterParser.toInt(params[lengthTag]);
		}
		if (length <= 0) {
			throw new TransactionException(TransactionException.LENGERR, 0x01);
		}

		// Check for an initial image.
		byte initImg = 0;
		int initImgTag = tags.indexOf("INITIMG");
		if (initImgTag >= 0) {
			// The char is narrowed to its low 8 bits. A zero image skips the fill, which gives the
			// same result because new Java arrays are already zeroed.
			initImg = (byte) ParameterParser.toChar(params[initImgTag]);
		}

		// Return immediately without suspending the task upon exhaustion.
		boolean noSuspend = tags.contains("NOSUSPEND");

		int setTag = tags.indexOf("SET");
		// SET is checked before allocating, so a missing option wastes no memory.
		if (setTag < 0) {
			throw new TransactionException("SET", TransactionException.MISSING_REQUIRED_OPTION);
		}

		byte[] memory = null; // Allocate the requested amount of memory.
		if (noSuspend) {
			// Return immediately if insufficient memory is available.
			try {
				memory = new byte[length];
			} catch (OutOfMemoryError outOfMemory) {
				throw new TransactionException(outOfMemory, TransactionException.NOSTG);
			}
		} else {
			// Suspend the task until sufficient memory is available.
			do {
				// Retries every 500 ms until the allocation succeeds; only an interrupt ends the
				// wait, with NOSTG.
				try {
					memory = new byte[length];
				} catch (OutOfMemoryError outOfMemory) {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						throw new TransactionException(e, TransactionException.NOSTG);
					}
				}
			} while (memory == null);
		}

		if (initImg != 0) {
			// Initialize the temporary storage area with the image.
			for (int i = 0; i < length; i++) {
				memory[i] = initImg;
			}
		}

		// A null or byte[] slot is simply replaced; pointer and variable slots are rebased in
		// place, using the shared form when SHARED is given.
		if (params[setTag] == null || params[setTag] instanceof byte[]) {
			params[setTag] = memory;
		} else if (params[setTag] instanceof DataPointer) {
			if (tags.contains("SHARED")) {
				((DataPointer) params[setTag]).setPointerToSharedBytes(memory);
			} else {
				((DataPointer) params[setTag]).setPointerToBytes(memory);
			}
		} else if (params[setTag] instanceof Variable) {
			Variable temp = (Variable) params[setTag];
			if (tags.contains("SHARED")) {
				temp.rebasePointerToSharedBytes(memory);
			} else {
				temp.rebasePointerToBytes(memory);
			}
		} else {
			throw new TransactionException((Throwable) null, TransactionException.INVREQ);
		}

	}

}
