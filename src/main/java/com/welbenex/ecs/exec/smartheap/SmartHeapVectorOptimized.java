/*
 * Keeps the same handle tables as SmartHeapVector, but recycles indirect handles: a new indirect
 * entry takes the lowest freed slot above 0 before the vector grows, and allocateIndirectMemory
 * refuses to overwrite a slot still in use. Direct handles are still never reused. The direct
 * table starts with reserved slots 0 and 1 and the indirect table with reserved slot 0, so a
 * lookup of index 0 yields null or -1.
 */
package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.Memory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SmartHeapVectorOptimized implements SmartHeap {
	private List<Memory> directPointers;
	private int nextDirectPointer;
	private Vector<SmartHeapElement> indirectPointers;
	private Map<Memory, Map<Integer, Integer>> indirectPointersMemory;	
	private int nextIndirectPointer;


	public SmartHeapVectorOptimized() {
		directPointers = new ArrayList<Memory>(100);
		directPointers.add(0, null); // OMG - 0 will always be null 
		directPointers.add(1, null); // OMG - 1 will always be null 
		nextDirectPointer = 2;
		indirectPointers = new Vector<SmartHeapElement>(1000, 10000);
		indirectPointers.add(null);
		nextIndirectPointer = 1;

		indirectPointersMemory = new HashMap<Memory, Map<Integer, Integer>>(100);
		Map<Integer, Integer> addrVal = new HashMap<>(100);
		addrVal.put(null, 0);
		indirectPointersMemory.put(null, addrVal);
	}

	@Override
	public int index(Memory mem) {
		int index = directPointers.indexOf(mem);
		if (index < 0) {
			directPointers.add(nextDirectPointer, mem);
			index = nextDirectPointer++;
		}
		return index;
	}

	@Override
	public int index(Memory mem, int addr) {
		Map<Integer, Integer> addrIndex = indirectPointersMemory.get(mem);
		Integer index;
		if(addrIndex == null){
			SmartHeapElement findOrInsert = new SmartHeapElement(mem, addr);
			index = getNextFreeIndirectPointer();
			allocateIndirectMemory(index, findOrInsert);
			Map<Integer, Integer> addrVal = new HashMap<>(100);
			addrVal.put(addr, index);
			indirectPointersMemory.put(mem, addrVal);
		}
		else{
			// An address already mapped returns its old index, so repeated calls with the same
			// Memory and address share one handle.
			index = addrIndex.get(addr);
			if(index == null){
				SmartHeapElement findOrInsert = new SmartHeapElement(mem, addr);
				index = getNextFreeIndirectPointer();
				allocateIndirectMemory(index, findOrInsert);
				addrIndex.put(addr, index);			
			}
		}
		return index;
	}

	private void allocateIndirectMemory(int index, SmartHeapElement obj) {
		// Only the fresh-slot path of getNextFreeIndirectPointer reaches this branch, because
		// nextIndirectPointer tracks the vector's size.
		if(indirectPointers.size() == index){
			indirectPointers.add(obj);
		}
		else if(indirectPointers.get(index) == null){
			indirectPointers.setElementAt(obj, index);
		}
		else {
			// Refusing here keeps a live handle from silently naming a different Memory.
			throw new IllegalStateException("Overwriting indirect memory cell that is not free (not null) at index : "+index);
		}
	}

	// Reuses the first freed (null) slot after index 0, otherwise appends a new one
	int getNextFreeIndirectPointer(){
		// Scanning from 1 keeps reserved slot 0 out of reuse; after freeing index 1 of [null, A,
		// B], this returns 1 and nextIndirectPointer stays 3.
		int indexOf = indirectPointers.indexOf(null, 1);
		int freeIndex = 0;
		// indexOf returns -1 when no slot is free.
		if(indexOf > 0) {
			freeIndex = indexOf;
		}
		else {
			freeIndex = nextIndirectPointer;
			++nextIndirectPointer;
		}
		return freeIndex;
	}

	@Override
	public Memory memoryD(int index){
		Memory find;
		if(index <= 0 || index >= directPointers.size())
			return null;
		find = directPointers.get(index);
		if(find == null)
			return null;
		return find;
	}

	@Override
	public Memory memoryI(int index){
		SmartHeapElement find;
		if(index <= 0 || index >= indirectPointers.size())
			return null;
		find = indirectPointers.elementAt(index);
		if(find == null)
			return null;
		return find.getMemory();
	}

	@Override
	public int addressI(int index){
		SmartHeapElement find;
		if(index <= 0 || index >= indirectPointers.size())
			return -1;
		find = indirectPointers.elementAt(index);
		if(find == null)
			return -1;
		return find.getAddress();
	}

	@Override
	public void free(int pointer){
		int index;
		SmartHeapElement find;
		if((pointer & 0b10000000000000000000000000000000) == 0){
			// The upper 16 bits hold the direct index: 0x00030010 gives 3.
			index = pointer >> 16;
			if(index <= 0 || index >= directPointers.size()){
				return;
			}
			else{
				directPointers.set(index, null);
			}
		}
		else {
			// 0x80000005 gives index 5; values out of range are ignored.
			index = pointer & MASK_INDIRECT; 
			if(index <= 0 || index >= indirectPointers.size()){
				return;
			}
			else{
				find = indirectPointers.elementAt(index);
				// Nulling the slot makes it the next candidate for getNextFreeIndirectPointer.
				indirectPointers.setElementAt(null, index);
				if(find == null || find.getMemory() == null)
					return;
				Map<Integer, Integer> addrIndex = indirectPointersMemory.get(find.getMemory());
				addrIndex.remove(find.getAddress());
				// Removing the empty map makes the next index(mem, addr) for this Memory create a
				// fresh one.
				if(addrIndex.size() == 0){
					indirectPointersMemory.remove(find.getMemory());
				}
			}
		}
	}
}
