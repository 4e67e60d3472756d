package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * The memory blocks shared between threads through pointers: a pointer to shared memory holds
 * the block's index here instead of an address.
 */
public final class SharedMemory {
    private static final SharedMemory INSTANCE = new SharedMemory();
    private final List<Memory> blocks = new ArrayList<>();

    private SharedMemory() {
        // The empty slot at index 0 lets 0 mean "not shared" for pointers and
        // getSharedMemoryIndex.
        blocks.add(null); // index 0 is no block
    }

    public static SharedMemory getInstance() {
        return INSTANCE;
    }

    /** Registers the memory as shared; gives its index. */
    public synchronized int makeSharedMemory(Memory memory) {
        // indexOf scans every slot, including freed ones left as null, so the cost grows with
        // every block ever shared.
        int index = blocks.indexOf(memory);
        if (index > 0)
            return index;
        blocks.add(memory);
        return blocks.size() - 1;
    }

    /** The index of shared memory, or 0 when it is not shared. */
    public synchronized int getSharedMemoryIndex(Memory memory) {
        int index = blocks.indexOf(memory);
        // indexOf gives -1 for memory that is not registered, which max turns into 0.
        return Math.max(index, 0);
    }

    public synchronized Memory getSharedMemory(int index) {
        return index > 0 && index < blocks.size() ? blocks.get(index) : null;
    }

    /** FREEMAIN of shared storage by its index; the index is not handed out again. */
    public synchronized void freeSharedMemory(Integer index) {
        // The slot is set to null instead of removed, so the indices of later blocks do not shift.
        if (index != null && index > 0 && index < blocks.size())
            blocks.set(index, null);
    }

    /** FREEMAIN of shared storage; memory that is not shared is left alone. */
    public synchronized void freeSharedMemory(Memory memory) {
        int index = memory == null ? -1 : blocks.indexOf(memory);
        if (index > 0)
            blocks.set(index, null);
    }
}
