package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements the OO-COBOL "Smart Heap".
 * The Smart Heap is a 32 bit WORD at 16 bits to store the index of the item and 16 bits to store an offset of the item.
 *
 */
public class SmartHeap{
                
	/**
	 * Mask that strips the indirect flag bit from a pointer.
	 */
	public static final int MASK_INDIRECT = 0x7FFFFFFF;
	
	// Instance private data
	private List<Memory> directPointers;
	/**
	 * Next free slot in directPointers; slots 0 and 1 are reserved, so it starts at 2.
	 */
	private int nextDirectPointer ;
	private Vector<SmartHeapElement> indirectPointers;
	/**
	 * Maps memory to (address to indirect index), so the same pair always reuses one index.
	 */
	private Map<Memory, Map<Integer, Integer>> indirectPointersMemory; //This maintains the individual mapping between memory and address for reuse.
	private int nextIndirectPointer ;
	
	private class SmartHeapElement  {
		Memory memory;
		int address;
    
		/**
		 * @param memory
		 * @param address
		 */
		public SmartHeapElement(Memory memory, int address){
			super();
			this.memory = memory;
			this.address = address;
		}
		
		@Override
		public boolean equals(Object sh){
			if (sh == null || sh.getClass() != this.getClass() )
				return false;
			return (memory == (((SmartHeapElement) sh).memory) && address == (((SmartHeapElement) sh).address));
		}
				
	}
	
	/**
	 * default constructor
	 */
	public SmartHeap(){
		// Slot 0 stands for null, so a direct index of 0 never resolves to memory.
		directPointers = new ArrayList<Memory>(100);
		//null is reserved 
		directPointers.add(0, null);
		//1 is reserved for the RPG program
		directPointers.add(1, null);
		nextDirectPointer = 2;
		// Starts at capacity 1000 and grows by 10000 at a time.
		indirectPointers = new Vector<SmartHeapElement>(1000, 10000);
		//null is reserved 
		indirectPointers.add(null);
		nextIndirectPointer = 1;
		indirectPointersMemory = new HashMap<Memory, Map<Integer, Integer>>(100);
		//null is reserved
		Map<Integer, Integer> addrVal = new HashMap<Integer, Integer>(100);
		// Reserves the null/null pair at index 0, mirroring the null entry in indirectPointers.
		addrVal.put(null, 0);
		indirectPointersMemory.put(null, addrVal);
	}

	/**
	 * One SmartHeap per thread.
	 */
	private static final ThreadLocal<SmartHeap> SH = new ThreadLocal<SmartHeap>() {
	// Each thread has its own heap, so indexes are only meaningful on the thread that made them.
	protected SmartHeap initialValue() {
		return new SmartHeap();
		}
	};
	/**
	 * Utility to get access to current SmartHeap.

	 */
	public synchronized static SmartHeap get() {
		SmartHeap ourSmartHeap = SH.get();
		if (ourSmartHeap == null)
		{
			SH.set(ourSmartHeap = new SmartHeap());
		}
		return ourSmartHeap;
	}
	
	/**
	 * Release the current thread's SmartHeap.
	 */
	public synchronized static void release() {
		SH.remove();
	}
    
	/**
	 * reset the smartHeap
	 * 
	 */
	public static void cleanup(){
		SH.remove();
	}
	
    /**
     * @param mem Memory to whom we index in the direct memory.
     * @return the memory index into the direct memory.
     */
    public static int index(Memory mem){ 
    	SmartHeap current = SmartHeap.get();
    	// indexOf compares by equals, so an equal Memory already stored reuses its index. Freed
    	// slots are never refilled; new entries always take nextDirectPointer.
    	int index = current.directPointers.indexOf(mem);
    	if (index < 0){
    		current.directPointers.add(current.nextDirectPointer,mem);
    		index = current.nextDirectPointer ++;
    	}
    	return index;
    }
    
    /**
     * Find the index of this memory/address couple in the indirect memory
     * Create a new indexable couple if not found
     * Reuse existing couple.
     * @param mem memory to be indexed.
     * @param addr address in this Memory.
     * @return the index of the couple Memory, addr in the list of indirect memory.
     */
    public static int index(Memory mem, int addr){
    	SmartHeap current = SmartHeap.get();
    	
    	Map<Integer, Integer> addrIndex = current.indirectPointersMemory.get(mem);
		Integer index;
    	if (addrIndex==null){
    		SmartHeapElement findOrInsert = current.new SmartHeapElement(mem, addr);
    		index = getNextFreeIndirectPointer();
    		allocateIndirectMemory(index,findOrInsert);
    		Map<Integer, Integer> addrVal = new HashMap<Integer, Integer>(100);
    		addrVal.put(addr, index);
    		current.indirectPointersMemory.put(mem, addrVal);
    	}
    	else {
    		// A map exists for this memory but not for this address, so only a new cell is
    		// allocated.
    		index = addrIndex.get(addr);
    		if( index == null){
    			SmartHeapElement findOrInsert = current.new SmartHeapElement(mem, addr);
    			index = getNextFreeIndirectPointer();
    			allocateIndirectMemory(index,findOrInsert);
        		addrIndex.put(addr, index);
    		}
    	}
		return index;    	
    }

    /**
     * Method to add an element at certain index of the indirectPointers
     * Assume the index is th next free index
     * @param index where you want to add in the indirect pointers
     * @param obj the object 
     */
	private static void allocateIndirectMemory(int index, SmartHeapElement obj) {
    	SmartHeap current = SmartHeap.get();
    	// Appends when the index is one past the end; otherwise the slot must already be null.
    	if (current.indirectPointers.size() == index){
    		current.indirectPointers.add(obj);
    		}
    	else{
    		if (current.indirectPointers.get(index)!=null){
    			//gotten index is not free
    			throw new IllegalStateException("Overwriting indirect memory cell that is not free (not null) at index : " + index);
    		}
    		current.indirectPointers.setElementAt(obj, index);
    	}
    	
    }
    
    /**
     * Find the next free indirect pointer.
     *   
     * @return the next free indirect pointer.
     */
	static int getNextFreeIndirectPointer() {
    	SmartHeap current = SmartHeap.get();
    	//start search at index 1.
		int indexOf = current.indirectPointers.indexOf(null,1);
		int freeIndex = 0;
		if (indexOf > 0){
			// previously allocated indirect memory cell has been freed= take this one
			freeIndex = indexOf;
		}else{
			//never allocated before
			freeIndex = current.nextIndirectPointer;
    		current.nextIndirectPointer++;
		}
    	return freeIndex;
    }
    
    /**
     * @param index the index to get in memory.
     * @return the memory or null if none.
     */
    public static Memory memoryD(int index){   
		SmartHeap current = SmartHeap.get();
		if (index <= 0 || index >= current.directPointers.size())
		{
			return null;
		}
		Memory find = current.directPointers.get(index);
		if (find == null)
		{
			return null;
		}
		return find;
    }
    
    /**
     * @param index the index to get in memory.
     * @return the memory or null if none.
     */
    public static Memory memoryI(int index) {   
		SmartHeap current = SmartHeap.get();
		if (index <= 0 || index >= current.indirectPointers.size())
		{
			return null;
		}
		SmartHeapElement find = current.indirectPointers.elementAt(index);
		if (find == null)
		{
			return null;
		}
 
		return find.memory;
    }
    
    /**
     * @param index the index to get in memory.
     * @return the address or -1 if none.
     */
    public static int addressI(int index) {   
		SmartHeap current = SmartHeap.get();
		if (index <= 0 || index >= current.indirectPointers.size())
		{
			return -1;
		}
		SmartHeapElement find = current.indirectPointers.elementAt(index);
		if (find == null)
		{
			return -1;
		}
 
		return find.address;
    }
				        
    /**
     * Free an indexed pointer.
     * 
     * @param pointer the index pointer to free.
     */
    public static void free(int pointer)
    {    	
		SmartHeap current = SmartHeap.get();
    	//check the high bit to differentiate between direct or indirect
    	if((pointer & 0x80000000) == 0) {
    		int index = pointer >> 16;
        	if( index > 0 && index <current.directPointers.size()){
        		current.directPointers.set(index, null);
        	}
    	}else
    	{
    		// High bit set means indirect: masking clears the flag. For example, 0x80000005 &
    		// MASK_INDIRECT gives 5.
    		int index =  pointer & MASK_INDIRECT; 
    		// Index 0 used to represent a null pointer, we can free anything above that.
        	if( index > 0 && index <current.indirectPointers.size()){
        		SmartHeapElement find = current.indirectPointers.elementAt(index);
        		// The slot is set to null rather than removed, so the other indexes stay valid and
        		// the slot can be reused.
        		current.indirectPointers.setElementAt(null,index); //cannot remove from vector
        		if (find!=null && find.memory != null){
	        		Map<Integer, Integer> addrIndex = current.indirectPointersMemory.get(find.memory);
	        		addrIndex.remove(find.address);
	        		// Drops the empty per-memory map so a later index(mem, addr) makes a new one.
	        		if (addrIndex.size()==0){
	        			//we can reduce the main map
	        			current.indirectPointersMemory.remove(find.memory);
	        		}
        		}
        	}
    	  }
    	}
}
