package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.Memory;

import java.util.Objects;

/**
 * Holder for indirect memory reference: Memory and cursor (virtual address) in it.
 */
class SmartHeapElement {
	private Memory memory;
	private int address;
	public SmartHeapElement(Memory memory, int address){
		this.memory = memory;
		this.address = address;
	}
	/**
	 * @return the memory
	 */
	public Memory getMemory() {
		return memory;
	}
	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass())
			return false;

		// Memory is compared by identity, not equals, so two equal but distinct Memory objects
		// give different elements.
		return this.memory == ((SmartHeapElement)obj).memory && this.address == ((SmartHeapElement)obj).address;
	}

	@Override
	public int hashCode() {
		// Hashes the Memory with its own hashCode, so elements that are equal by identity still
		// hash alike.
		return Objects.hash(this.address, this.memory);
	}
}
