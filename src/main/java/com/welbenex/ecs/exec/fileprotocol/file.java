package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The default file protocol: a file on disk, read and written at any position. In line
 * sequential mode a read gives one line (its end-of-line characters dropped, the rest of the
 * record filled with spaces).
 * <p>
 * open gives 0, -35 when an input, I-O or extend file is missing, -8 when a missing file was made
 * because the mode allows it (bit 8: OPTIONAL / EXTEND) and for an output file (made new and
 * empty), -41 when already open, -30 on an I/O error. read gives the bytes read, -10 at the end of
 * the file, -47 when not open (smartFile refuses a read of a file not open for input, except a
 * low-level one such as a relative file's look at a slot's status); write gives 0, or -48 when not
 * open for output.
 */
public class file implements FileProtocol, FileConstants {
    protected String filename;
    protected boolean lineSequential;
    protected RandomAccessFile raf;
    protected boolean open;
    protected boolean readable;
    protected boolean writable;
    protected int blockSize;
    private long lastRecordStart = -1;

    @Override
    public boolean init(String filename, boolean lineSequential) {
        this.filename = filename;
        this.lineSequential = lineSequential;
        return filename != null;
    }

    @Override
    public void setLineSequential(boolean state) {
        lineSequential = state;
    }

    @Override
    public int open(int openMode) {
        if (open)
            return -41;
        File f = new File(filename);
        boolean input = (openMode & OPEN_READ) != 0;
        boolean output = (openMode & OPEN_WRITE) != 0;
        boolean extend = (openMode & OPEN_EXTEND) != 0;
        int result = 0;
        try {
            if (output && !input && !extend) {
                File parent = f.getAbsoluteFile().getParentFile();
                if (parent != null)
                    parent.mkdirs();
                raf = new RandomAccessFile(f, "rw");
                raf.setLength(0);
                result = -8;
            } else {
                if (!f.exists()) {
                    if ((openMode & OPEN_CREATE) == 0 && !extend)
                        return -35;
                    if (!input || output || extend) {
                        File parent = f.getAbsoluteFile().getParentFile();
                        if (parent != null)
                            parent.mkdirs();
                        f.createNewFile();
                    } else
                        return -35;
                    result = -8;
                }
                raf = new RandomAccessFile(f, input && !output && !extend ? "r" : "rw");
                if (extend)
                    raf.seek(raf.length());
            }
        } catch (IOException e) {
            return -30;
        }
        readable = input && !extend;
        writable = output || extend;
        open = true;
        lastRecordStart = -1;
        return result;
    }

    @Override
    public int close(int closeMode) {
        if (!open)
            return -42;
        open = false;
        try {
            raf.close();
        } catch (IOException e) {
            return -30;
        }
        return 0;
    }

    @Override
    public int read(byte[] b, int offs, int len) {
        if (!open)
            return -47;
        try {
            lastRecordStart = raf.getFilePointer();
            if (lineSequential)
                return readLine(b, offs, len);
            int total = 0;
            while (total < len) {
                int n = raf.read(b, offs + total, len - total);
                if (n <= 0)
                    break;
                total += n;
            }
            return total == 0 ? -10 : total;
        } catch (IOException e) {
            return -30;
        }
    }

    private int readLine(byte[] b, int offs, int len) throws IOException {
        int count = 0;
        int c = raf.read();
        if (c < 0)
            return -10;
        while (c >= 0 && c != '\n') {
            if (c != '\r' && count < len)
                b[offs + count++] = (byte) c;
            c = raf.read();
        }
        for (int i = count; i < len; i++)
            b[offs + i] = ' ';
        return count;
    }

    @Override
    public int write(byte[] b, int offs, int len) {
        if (!open || !writable)
            return -48;
        try {
            raf.write(b, offs, len);
            return 0;
        } catch (IOException e) {
            return -30;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void setBlockSize(int len) {
        blockSize = len;
    }

    @Override
    public long getFilePointer() {
        try {
            return open ? raf.getFilePointer() : -42;
        } catch (IOException e) {
            return -30;
        }
    }

    @Override
    public int seek(long position) {
        if (!open)
            return -42;
        try {
            raf.seek(position);
            return 0;
        } catch (IOException e) {
            return -30;
        }
    }

    @Override
    public long length() {
        try {
            return open ? raf.length() : new File(filename).length();
        } catch (IOException e) {
            return -30;
        }
    }

    /** Back to the start of the record last read (for REWRITE). */
    @Override
    public int backup() {
        if (!open || lastRecordStart < 0)
            return -43;
        return seek(lastRecordStart);
    }

    @Override
    public boolean isStream() {
        return false;
    }

    /** Before opening: whether the file can be read at all; after: whether it was opened for input. */
    @Override
    public boolean isReadable() {
        return !open || readable;
    }

    @Override
    public boolean isWritable() {
        return !open || writable;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public int readLock(long offset, int len) {
        return 0;
    }

    @Override
    public boolean readUnlock(long offset, int len) {
        return true;
    }

    @Override
    public boolean readUnlock(int handle) {
        return true;
    }

    @Override
    public int writeLock(long offset, int len) {
        return 0;
    }

    @Override
    public boolean writeUnlock(long offset, int len) {
        return true;
    }

    @Override
    public boolean writeUnlock(int handle) {
        return true;
    }

    @Override
    public Object getObject() {
        return raf;
    }
}
