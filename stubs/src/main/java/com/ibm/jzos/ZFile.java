// Stand-in for com.ibm.jzos.ZFile of IBM's JZOS toolkit, which runs only on z/OS (the jar on Maven
// Central is a compile-only stub that does no work): the record access of zOSSequentialFile, on
// local files.
package com.ibm.jzos;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.welbenex.ecs.exec.RuntimeEnvironment;

/**
 * Record access to a data set the way z/OS names it, for {@code com.welbenex.ecs.zos.zOSSequentialFile}. Off z/OS the
 * data set is a local file: {@code //DD:NAME} is the file that the DD name NAME is set to (a
 * {@code -DNAME=path} property or environment variable, as a job step's DD), {@code //'DATA.SET'}
 * the file that the data set name is set to, else a file of that name. The options are the C
 * library's: "rb" input, "wb" output (a new, empty data set), "ab" extend, "rb+" update, "ab+"
 * extend and read; ",type=record" reads and writes whole records.
 */
public class ZFile {
    private final RandomAccessFile file;
    private final boolean readable;
    private final boolean writable;
    private final boolean append;
    private long lastRecord = -1;

    public ZFile(String name, String options) throws ZFileException {
        // Only the mode before the first comma is used; type=record and other options are ignored,
        // unlike JZOS, which applies them.
        String mode = options.split(",")[0];
        readable = mode.startsWith("r") || mode.contains("+");
        writable = !mode.startsWith("r") || mode.contains("+");
        append = mode.startsWith("a");
        File f = new File(path(name));
        if (mode.startsWith("r") && !f.isFile())
            throw new ZFileException(name + ": data set not found");
        try {
            file = new RandomAccessFile(f, writable ? "rw" : "r");
            if (mode.startsWith("w"))
                file.setLength(0);
            else if (append && !readable)
                file.seek(file.length());
        } catch (IOException e) {
            throw new ZFileException(name + ": " + e.getMessage());
        }
    }

    private static String path(String name) {
        String n = name.startsWith("//") ? name.substring(2) : name;
        if (n.toUpperCase().startsWith("DD:"))
            n = n.substring(3);
        else if (n.startsWith("'") && n.endsWith("'") && n.length() > 1)
            n = n.substring(1, n.length() - 1);
        String set = RuntimeEnvironment.getGlobalParameter(n);
        return set != null && !set.isEmpty() ? set : n;
    }

    /** Reads the next record (up to the buffer's length); -1 at the end of the data set. */
    public int read(byte[] buffer) throws ZFileException {
        if (!readable)
            throw new ZFileException("not open for reading");
        try {
            long at = file.getFilePointer();
            // A record here is the next buffer.length bytes, not one record as ZFile with
            // type=record returns.
            int n = file.read(buffer, 0, buffer.length);
            if (n > 0)
                lastRecord = at;
            return n;
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    public void write(byte[] record, int offset, int length) throws ZFileException {
        if (!writable)
            throw new ZFileException("not open for writing");
        try {
            if (append)
                file.seek(file.length());
            file.write(record, offset, length);
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    /** Replaces the record read last. */
    public void update(byte[] record, int offset, int length) throws ZFileException {
        if (!readable || !writable || lastRecord < 0)
            throw new ZFileException("no record read for update");
        try {
            long next = file.getFilePointer();
            file.seek(lastRecord);
            file.write(record, offset, length);
            file.seek(next);
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    public void close() throws ZFileException {
        try {
            file.close();
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }
}
