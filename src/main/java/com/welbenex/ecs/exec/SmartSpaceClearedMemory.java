package com.welbenex.ecs.exec;

/**
 * Memory allocated for a pointer (ALLOCATE, SET ADDRESS) by a program whose working storage is
 * smart memory: padding is with spaces.
 */
public class SmartSpaceClearedMemory extends Memory {
    private static final long serialVersionUID = 1L;

    public SmartSpaceClearedMemory(byte[] data) {
        super(data);
    }

    @Override
    public void pad(int from, int size) {
        // A size of 0 or less pads nothing and is never handed to fill as a reversed range.
        if (size > 0)
            java.util.Arrays.fill(memory, from, from + size, Variable.SPACE_BYTE);
    }
}
