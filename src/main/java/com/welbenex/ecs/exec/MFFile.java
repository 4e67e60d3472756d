package com.welbenex.ecs.exec;

/**
 * Micro Focus file format facts the sequential files need: the data compression routines by
 * their header code. No compression routine is built in, so GetCompression gives null (the
 * records are read and written as they are) and the current compression is 0 (none).
 */
public class MFFile {
    /** A data compression routine. */
    public interface Compression {
        byte[] compress(byte[] data, int offset, int length);

        byte[] decompress(byte[] data, int offset, int length);
    }

    private static int currentCompression = 0;

    /** The routine of a compression code, or null when none is available. */
    public static Compression GetCompression(int code) {
        return null;
    }

    /** The compression new files use: set it with a code of 0 or more, read it with -1. */
    public static int CurrentCompression(int code) {
        if (code >= 0)
            currentCompression = code;
        return currentCompression;
    }
}
