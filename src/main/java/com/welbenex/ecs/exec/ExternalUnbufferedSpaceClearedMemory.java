package com.welbenex.ecs.exec;

/**
 * Memory allocated for a pointer by a program whose storage is external and unbuffered: every
 * change is written at once and padding is with spaces.
 */
public class ExternalUnbufferedSpaceClearedMemory extends Memory {
    private static final long serialVersionUID = 1L;

    public ExternalUnbufferedSpaceClearedMemory(byte[] data) {
        super(data);
        alwaysFlush = true;
    }

    @Override
    public void pad(int from, int size) {
        // Zero or negative sizes write nothing. A negative size would give Arrays.fill an inverted
        // range and make it throw.
        if (size > 0)
            java.util.Arrays.fill(memory, from, from + size, Variable.SPACE_BYTE);
    }
}
