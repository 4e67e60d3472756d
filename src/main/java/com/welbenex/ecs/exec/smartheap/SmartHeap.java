package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.Memory;

/**
 * Maps Memory objects to small int handles: direct handles name a whole Memory, indirect handles
 * name a Memory plus an address in it.
 */
public interface SmartHeap {
	int MASK_INDIRECT = 0b01111111111111111111111111111111; //clears the sign bit that flags an indirect pointer

	public abstract void free(int pointer);

	public abstract int addressI(int index);

	public abstract Memory memoryI(int index);

	public abstract Memory memoryD(int index);

	/**
	 * This method finds or adds a Pointer to Memory mapping in the SmartHeap.
	 * @return the index for that pointer (int) used to find the Memory.
	 */
	public abstract int index(Memory mem, int addr);

	/**
	 * Direct handle for a whole Memory; an existing mapping is returned rather than duplicated.
	 */
	public abstract int index(Memory mem);

}
