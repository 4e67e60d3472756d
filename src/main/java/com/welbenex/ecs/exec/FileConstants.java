package com.welbenex.ecs.exec;

/**
 * Open modes of the runtime's files and file protocols (bits of the open mode): read, write,
 * extend and create-if-missing, and the lock bits.
 */
public interface FileConstants {
    /** OPEN INPUT: read access. */
    int OPEN_READ = 1;
    /** OPEN OUTPUT: write access. */
    int OPEN_WRITE = 2;
    /** OPEN I-O. */
    int OPEN_READ_WRITE = 3;
    /** OPEN EXTEND. */
    int OPEN_EXTEND = 4;
    /** The file is made when it does not exist (OPTIONAL files, EXTEND). */
    int OPEN_CREATE = 8;
    /** Lock-kind bits: automatic, exclusive, manual. */
    int LOCK_AUTOMATIC = 0x4000;
    /**
     * Lock bits lie far above the access bits (1 to 15), so any lock kind can be ORed into an open
     * mode without clashing.
     */
    int LOCK_EXCLUSIVE = 0x2000;
    int LOCK_MANUAL = 0x10000;
}
