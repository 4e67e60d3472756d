package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The B-tree indexed file format of {@link MFIndexedFile}: the records in the data file (each a
 * status byte, 1 in use or 0 deleted, its length in 4 bytes and its bytes; a record's key is its
 * offset) and the key trees in the index file beside it (the name plus ".idx"), in node records
 * of the node size: the header record first (the format, the number of keys, their lengths, the
 * root of each key's tree, the height of the first and the list of free node records), then the
 * nodes, each named by its offset. IDXFORMAT 8 keeps 6-byte record pointers, the others 4.
 * <p>
 * It also gives the sequential files the data compression routines by their header code. No
 * compression routine is built in, so GetCompression gives null (the records are read and written
 * as they are) and the current compression is 0 (none).
 */
public class MFFile {
    /** A data compression routine. */
    public interface Compression {
        byte[] compress(byte[] data, int offset, int length);

        byte[] decompress(byte[] data, int offset, int length);
    }

    /**
     * This is static, so one setting serves every file.
     */
    private static int currentCompression = 0;

    /** The routine of a compression code, or null when none is available. */
    public static Compression GetCompression(int code) {
        // This gives null for every code.
        return null;
    }

    /** The compression new files use: set it with a code of 0 or more, read it with -1. */
    public static int CurrentCompression(int code) {
        if (code >= 0)
            currentCompression = code;
        return currentCompression;
    }

    private static final byte[] MAGIC = { 'I', 'D', 'X', 'B' };
    private static final int RECORD_HEADER = 2;

    private final int nodeSize;
    private final int numberOfKeys;
    private final int idxFormat;
    private final int[] keyLength;
    private final boolean[] keyDuplicates;
    private final long[] roots;
    private String filename;
    private RandomAccessFile data;
    private RandomAccessFile index;
    private int mode;
    private boolean newFile;
    private long freeNodes;
    private int height;

    public MFFile(int nodeSize, int numberOfKeys, int recordFrom, int recordTo, Variable dependingOn,
            int keyCompression, int dataCompression, int idxFormat, int[] keyLength, boolean[] keyDuplicates,
            int[] keyStartLocation, int[] keyOffsets, Variable[] keyArray, Variable masterRecord, int newModes,
            LockRecord dataLockRecord, LockRecord idxLockRecord) {
        this.nodeSize = nodeSize;
        this.numberOfKeys = numberOfKeys;
        this.idxFormat = idxFormat;
        this.keyLength = keyLength;
        this.keyDuplicates = keyDuplicates;
        this.roots = new long[numberOfKeys];
    }

    public int setFilename(String filename) {
        this.filename = filename;
        // The name is kept even when -31 is returned for a null or empty one.
        return filename == null || filename.isEmpty() ? -31 : 0;
    }

    private File dataFile() {
        return new File(filename);
    }

    private File indexFile() {
        return new File(filename + ".idx");
    }

    /**
     * Opens the file pair: mode 1 input, 2 output (a new, empty file), 3 I-O, 4 extend; with 8 (or
     * extend) a missing file is made. Gives 0, -35 for a missing file, -41 when open, -30 or -39
     * (not this format or these keys) otherwise.
     */
    public int open(int openMode) {
        if (fileIsOpen())
            return -41;
        mode = openMode;
        newFile = false;
        // The low three bits pick the mode, and 8 is a separate flag.
        boolean output = (openMode & 7) == 2;
        boolean exists = dataFile().isFile() && indexFile().isFile();
        try {
            // An output open empties existing files. A pair with either file missing is also made
            // anew, with both files emptied.
            if (output || !exists) {
                // Without extend (4) or the create flag (8), a missing pair is an error.
                if (!output && (openMode & 12) == 0)
                    return -35;
                File parent = dataFile().getAbsoluteFile().getParentFile();
                if (parent != null)
                    parent.mkdirs();
                data = new RandomAccessFile(dataFile(), "rw");
                index = new RandomAccessFile(indexFile(), "rw");
                data.setLength(0);
                index.setLength(0);
                freeNodes = 0;
                height = 0;
                // The header takes the first node-size record, so node records begin at offset
                // nodeSize.
                writeHeader();
                newFile = true;
                return 0;
            }
            // Input mode opens read-only, so any write then fails.
            String access = (openMode & 7) == 1 ? "r" : "rw";
            data = new RandomAccessFile(dataFile(), access);
            index = new RandomAccessFile(indexFile(), access);
            if (!checkHeaderInformation()) {
                // Closing here leaves fileIsOpen false after a rejected header.
                close();
                return -39;
            }
            return 0;
        } catch (IOException e) {
            close();
            return -30;
        }
    }

    public int close() {
        try {
            if (data != null)
                data.close();
            if (index != null)
                index.close();
        } catch (IOException e) {
            return -30;
        } finally {
            // Both handles are dropped even when close fails, so the file then counts as closed.
            data = null;
            index = null;
        }
        return 0;
    }

    public int close(int closeOptions) {
        return close();
    }

    public boolean fileIsOpen() {
        return data != null;
    }

    public boolean isInput() {
        return fileIsOpen() && (mode & 7) == 1;
    }

    public boolean isOutput() {
        return fileIsOpen() && (mode & 7) == 2;
    }

    public boolean isIO() {
        // This is mode 3 without the extend bit.
        return fileIsOpen() && (mode & 3) == 3 && (mode & 4) == 0;
    }

    public boolean isExtend() {
        return fileIsOpen() && (mode & 4) != 0;
    }

    public boolean isReadable() {
        return fileIsOpen() && (mode & 1) != 0;
    }

    public boolean isWritable() {
        // Output, I-O and extend modes are all writable.
        return fileIsOpen() && (mode & 6) != 0;
    }

    public boolean isNewFile() {
        return newFile;
    }

    public void flushCache() {
    }

    public void reset() {
    }

    public boolean deleteFile() {
        close();
        boolean deleted = dataFile().delete();
        // The data file is deleted first, and the index file delete is still tried either way. The
        // result is true only when both are removed.
        return indexFile().delete() && deleted;
    }

    public boolean isIdx8() {
        return idxFormat == 8;
    }

    public int getFilePointerSize() {
        return isIdx8() ? 6 : 4;
    }

    /** Bytes before a node's entries: the record header. */
    public int getIdxHeaderSize() {
        return RECORD_HEADER;
    }

    public int getIndexNodeRecordSize() {
        return nodeSize;
    }

    /** Marks a node record (type in the high nibble of its first byte). */
    public void setRecordHeader(byte[] record, int type) {
        // Node records carry type 2, so byte 0 becomes 0x20. Freed records carry 0xF0.
        record[0] = (byte) (type << 4);
        record[1] = 0;
    }

    public boolean getDuplicatesAllowed(int key) {
        return keyDuplicates[key];
    }

    public boolean getSuppressDuplicateKeys(int key) {
        // This is always false, so MFBTreeNode never suppresses duplicates.
        return false;
    }

    public boolean getSuppressLeadingChars(int key) {
        return false;
    }

    public boolean getSuppressTrailingSpaces(int key) {
        return false;
    }

    // ------------- header -------------
    private void writeHeader() throws IOException {
        byte[] h = new byte[nodeSize];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h);
        // The fixed part takes 4 + 1 + 4 + 4 + 8 + 4 = 25 bytes and each key 13 more, so 3 keys
        // need 64 bytes. The whole header must fit in nodeSize or the buffer overflows.
        b.put(MAGIC).put((byte) idxFormat).putInt(numberOfKeys).putInt(nodeSize).putLong(freeNodes).putInt(height);
        for (int i = 0; i < numberOfKeys; i++)
            b.putInt(keyLength[i]).put((byte) (keyDuplicates[i] ? 1 : 0)).putLong(roots[i]);
        index.seek(0);
        index.write(h);
    }

    /** Reads the header record: false when it is not this format or not these keys. */
    public boolean checkHeaderInformation() {
        try {
            byte[] h = new byte[nodeSize];
            index.seek(0);
            index.readFully(h);
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h);
            byte[] magic = new byte[4];
            b.get(magic);
            if (!java.util.Arrays.equals(magic, MAGIC) || b.get() != idxFormat || b.getInt() != numberOfKeys
                    || b.getInt() != nodeSize)
                return false;
            freeNodes = b.getLong();
            height = b.getInt();
            for (int i = 0; i < numberOfKeys; i++) {
                if (b.getInt() != keyLength[i] || (b.get() != 0) != keyDuplicates[i])
                    return false;
                roots[i] = b.getLong();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The root node record of key's tree. */
    public int getKeyStartLocation(int key) {
        // Roots are narrowed to int here, so only offsets below 2^31 come back unchanged.
        return (int) roots[key];
    }

    /**
     * keyStartLocation needs at least numberOfKeys entries.
     */
    public int updateHeaderInformation(int[] keyStartLocation, int height) {
        for (int i = 0; i < numberOfKeys; i++)
            roots[i] = keyStartLocation[i];
        this.height = height;
        try {
            writeHeader();
            return 0;
        } catch (IOException e) {
            return -30;
        }
    }

    // ------------- index (node) records -------------
    /** Writes a new node record (a free one when there is one); gives its key, -1 on error. */
    public long addKeyRecord(byte[] record) {
        try {
            long at;
            // A free list head of 0 means the list is empty. Offset 0 is the header, never a node.
            if (freeNodes != 0) {
                at = freeNodes;
                // A freed record keeps the next free offset in bytes 1 to 8.
                index.seek(at + 1);
                freeNodes = index.readLong();
            } else
                at = Math.max(index.length(), nodeSize);
            updateKeyRecord(at, record);
            return at;
        } catch (IOException e) {
            return -1;
        }
    }

    public byte[] getKeyRecord(long recordKey) {
        try {
            byte[] record = new byte[nodeSize];
            index.seek(recordKey);
            // Reading past the end of the index file gives null.
            index.readFully(record);
            return record;
        } catch (IOException e) {
            return null;
        }
    }

    public void updateKeyRecord(long recordKey, byte[] record) {
        try {
            index.seek(recordKey);
            // A longer record is cut to nodeSize, and a shorter one is padded with zeros.
            index.write(record, 0, Math.min(record.length, nodeSize));
            for (int n = record.length; n < nodeSize; n++)
                index.write(0);
        } catch (IOException e) {
            // Unlike the other methods, a write failure here is thrown rather than returned as a
            // code.
            throw new IllegalStateException(e);
        }
    }

    /** Puts the node record on the free list. */
    public void deleteKeyRecord(long recordKey) {
        byte[] record = new byte[nodeSize];
        record[0] = (byte) 0xF0;
        java.nio.ByteBuffer.wrap(record, 1, 8).putLong(freeNodes);
        updateKeyRecord(recordKey, record);
        // The free list head reaches the file only with the next writeHeader.
        freeNodes = recordKey;
    }

    // ------------- data records -------------
    /** Adds a record at the end of the data file; gives its key, -1 on error. */
    public long addDataRecord(byte[] record, int offset, int length) {
        try {
            // A record's key is the offset of its status byte.
            long at = data.length();
            data.seek(at);
            data.write(1);
            data.writeInt(length);
            data.write(record, offset, length);
            return at;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The record's bytes, null for a deleted or missing record. */
    public byte[] getDataRecord(long recordKey) {
        try {
            data.seek(recordKey);
            // A status of 0, or -1 at the end of the file, gives null.
            if (data.read() != 1)
                return null;
            byte[] record = new byte[data.readInt()];
            data.readFully(record);
            return record;
        } catch (IOException e) {
            return null;
        }
    }

    public int deleteDataRecord(long recordKey) {
        try {
            data.seek(recordKey);
            // Only the status byte changes. The space is not reused, since addDataRecord always
            // appends.
            data.write(0);
            return 0;
        } catch (IOException e) {
            return -30;
        }
    }
}
