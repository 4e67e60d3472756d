package com.welbenex.ecs.exec;

/**
 * A way of reaching a file's bytes other than a plain disk file (system:, http:, socket:,
 * clipboard: ... names): the operations a smartFile uses. Results follow the runtime's file
 * codes (0 success, negative an error).
 */
public interface FileProtocol {
    boolean init(String filename, boolean lineSequential);

    void setLineSequential(boolean state);

    /**
     * openMode combines FileConstants bits. For example, OPEN_READ_WRITE (3) equals OPEN_READ |
     * OPEN_WRITE, and adding OPEN_CREATE gives 11.
     */
    int open(int openMode);

    int close(int closeMode);

    int read(byte[] b, int offs, int len);

    int write(byte[] b, int offs, int len);

    void flush();

    void setBlockSize(int len);

    long getFilePointer();

    int seek(long position);

    long length();

    int backup();

    boolean isStream();

    boolean isReadable();

    boolean isWritable();

    boolean isSeekable();

    boolean isOpen();

    int readLock(long offset, int len);

    /**
     * Each lock kind has two unlock forms: one by byte range and one by an int handle.
     */
    boolean readUnlock(long offset, int len);

    boolean readUnlock(int handle);

    int writeLock(long offset, int len);

    boolean writeUnlock(long offset, int len);

    boolean writeUnlock(int handle);

    Object getObject();
}
