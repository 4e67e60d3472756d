/*
 * Maps Memory objects to small int handles kept in two tables: direct handles name a whole Memory,
 * and indirect handles name a Memory plus an address inside it. index(...) finds or adds a handle,
 * memoryD, memoryI and addressI resolve one back, and free clears it, with the sign bit of the
 * value given to free choosing the table. Freed slots are left null and never handed out again, so
 * both tables only grow.
 */
package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.Memory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SmartHeapVector implements SmartHeap {
	public static final int MASK_INDIRECT = 0b01111111111111111111111111111111; //clears the sign bit that flags an indirect pointer
	private List<Memory> directPointers;
	private int nextDirectPointer;
	private java.util.Vector<SmartHeapElement> indirectPointers;
	/**
	 * Reverse lookup per Memory from address to indirect index; it must stay in step with
	 * indirectPointers, which free keeps by removing entries and dropping maps that become empty.
	 */
	private Map<Memory, Map<Integer, Integer>> indirectPointersMemory;	
	private int nextIndirectPointer;


	public SmartHeapVector() {
		directPointers = new ArrayList<Memory>(100);
		directPointers.add(0, null); // OMG - 0 will always be null 
		directPointers.add(1, null); // OMG - 1 will always be null 
		nextDirectPointer = 2;
		indirectPointers = new Vector<SmartHeapElement>(100, 100);
		indirectPointers.add(null);
		nextIndirectPointer = 1;

		indirectPointersMemory = new HashMap<Memory, Map<Integer, Integer>>(100);
		Map<Integer, Integer> addrVal = new HashMap<>(100);
		addrVal.put(null, 0);
		indirectPointersMemory.put(null, addrVal);
	}

	@Override
	public int index(Memory mem) {
		// Linear scan using Memory.equals; a null mem matches reserved slot 0 and returns 0.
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
			// nextIndirectPointer always equals the vector's size because free only nulls slots,
			// so this insert appends rather than shifting elements.
			indirectPointers.insertElementAt(findOrInsert, nextIndirectPointer);
			Map<Integer, Integer> addrVal = new HashMap<>(100);
			addrVal.put(addr, nextIndirectPointer);
			indirectPointersMemory.put(mem, addrVal);
			index = nextIndirectPointer++;
		}
		else{
			index = addrIndex.get(addr);
			if(index == null){
				SmartHeapElement findOrInsert = new SmartHeapElement(mem, addr);
				indirectPointers.insertElementAt(findOrInsert, nextIndirectPointer);
				addrIndex.put(addr, nextIndirectPointer);
				index = nextIndirectPointer++;			
			}
		}
		return index;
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
			// Direct handles carry their index in the upper bits: pointer 0x00030010 gives index
			// 3.
			index = pointer >> 16;
			if(index <= 0 || index >= directPointers.size()){
				return;
			}
			else{
				directPointers.set(index, null);
			}
		}
		else {
			// Strips the flag bit: 0x80000005 gives index 5. Out-of-range values are ignored
			// silently.
			index = pointer & MASK_INDIRECT; 
			if(index <= 0 || index >= indirectPointers.size()){
				return;
			}
			else{
				find = indirectPointers.elementAt(index);
				indirectPointers.setElementAt(null, index);
				if(find == null || find.getMemory() == null)
					return;
				Map<Integer, Integer> addrIndex = indirectPointersMemory.get(find.getMemory());
				addrIndex.remove(find.getAddress());
				// Dropping the empty map lets the next index(mem, addr) for this Memory rebuild
				// it.
				if(addrIndex.size() == 0){
					indirectPointersMemory.remove(find.getMemory());
				}
			}
		}
	}
}
