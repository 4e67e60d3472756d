package com.welbenex.ecs.exec;

/**
 * One fixed-size block of a {@link blockFile}: a 32-byte header followed by the data area. The
 * header holds, least significant byte first, the next block (bytes 0-7) and the last block
 * (8-15) of the chain the block is on (-1 for none; a deleted block keeps the next hole in its
 * next block), and the number of data bytes in use (16-19). The location, reference count,
 * priority and dirty flag are the cache's and are not written.
 *
 * @see blockFile
 */
public class block {
    /**
     * length of the block header in bytes
     */
    public static final int headerLength = 32;

    /**
     * the whole block as it stands in the file: header and data area
     */
    protected final byte[] bytes;
    /**
     * These four fields are the cache's bookkeeping. They live outside bytes, so they never reach
     * the file.
     */
    private long location = -1;
    private int referenceCount = 0;
    private int priority = 0;
    private boolean dirty = false;

    /**
     * create an empty block whose data area holds size bytes
     */
    public block(int size) {
        bytes = new byte[headerLength + size];
        // clear() leaves the next and last block at -1 and the index at 0, so a new block is a
        // chain end with no data.
        clear();
    }

    /**
     * Return a block of the same kind with the same contents and location
     */
    public block copy() {
        block b = new block(bytes.length - headerLength);
        copyTo(b);
        return b;
    }

    /**
     * Only the bytes and the location are copied, and the target keeps its own reference count,
     * priority and dirty flag. The target's array must be at least as long as this one.
     */
    protected final void copyTo(block b) {
        System.arraycopy(bytes, 0, b.bytes, 0, bytes.length);
        b.location = location;
    }

    /**
     * Empty the block: no data, no next or last block, no location, not referenced nor dirty.
     */
    public void clear() {
        java.util.Arrays.fill(bytes, (byte) 0);
        setNextBlock(-1);
        setLastBlock(-1);
        location = -1;
        referenceCount = 0;
        priority = 0;
        dirty = false;
    }

    public long getLocation() {
        return location;
    }

    public void setLocation(long location) {
        this.location = location;
    }

    public long getNextBlock() {
        return blockFile.getLongFromBytes(bytes, 0);
    }

    public void setNextBlock(long next) {
        blockFile.setBytesFromLong(bytes, 0, next);
    }

    public long getLastBlock() {
        return blockFile.getLongFromBytes(bytes, 8);
    }

    public void setLastBlock(long last) {
        blockFile.setBytesFromLong(bytes, 8, last);
    }

    /**
     * Return the number of bytes in use in the data area
     */
    public int getIndex() {
        return blockFile.getIntFromBytes(bytes, 16);
    }

    protected void setIndex(int index) {
        blockFile.setBytesFromInt(bytes, 16, index);
    }

    /**
     * Return the length of the data area
     */
    protected final int getDataSize() {
        return bytes.length - headerLength;
    }

    /**
     * Return the bytes of the block as they are written to the file
     */
    public byte[] getBlock() {
        // This is the block's own array, not a copy, so changes to it change the block.
        // blockFile.write accepts it only when its length equals the file's block size.
        return bytes;
    }

    /**
     * Take the contents of the block from the bytes read from the file
     */
    public void setBlock(byte[] blockBytes) {
        // Bytes past the shorter of the two arrays are left as they were, and extra input bytes
        // are ignored.
        System.arraycopy(blockBytes, 0, bytes, 0, Math.min(blockBytes.length, bytes.length));
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    public void setReferenceCount(int count) {
        referenceCount = count;
    }

    public void increaseReferenceCount() {
        referenceCount++;
    }

    public void increasePriority() {
        priority++;
    }
}
