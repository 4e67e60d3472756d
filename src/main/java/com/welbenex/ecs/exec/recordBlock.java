package com.welbenex.ecs.exec;

/**
 * A {@link block} of a {@link recordBlockFile} that holds records one after another in its data
 * area, each as a 2-byte key, a 4-byte length and the record's bytes (least significant byte
 * first). A record is found by its key, which is unique in the block and given by addRecord: the
 * smallest key that no record of the block holds.
 */
public class recordBlock extends block {
    /**
     * bytes in front of each record: its key and its length
     */
    private static final int recordHeaderLength = 6;

    /**
     * size is the length of the data area, since copy passes getDataSize() back in.
     */
    public recordBlock(int size) {
        super(size);
    }

    @Override
    public recordBlock copy() {
        recordBlock b = new recordBlock(getDataSize());
        copyTo(b);
        return b;
    }

    /**
     * Return whether a record of length bytes fits in the free part of the block
     */
    public boolean isFree(int length) {
        // The 6-byte key and length count against the free space, so even an empty record needs 6
        // bytes. A negative length never fits.
        return length >= 0 && getDataSize() - getIndex() >= length + recordHeaderLength;
    }

    private int keyAt(int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }

    private int lengthAt(int offset) {
        return blockFile.getIntFromBytes(bytes, offset + 2);
    }

    /**
     * Return the offset in the block of the record with this key, -1 when there is none
     */
    private int find(int recordKey) {
        // Records run from headerLength up to headerLength + getIndex(). Each step skips a header
        // plus its stored length, so one wrong length misaligns every later record.
        int end = headerLength + getIndex();
        for (int offset = headerLength; offset < end; offset += recordHeaderLength + lengthAt(offset))
            if (keyAt(offset) == recordKey)
                return offset;
        return -1;
    }

    /**
     * Add a record at the end of the block.
     *
     * @return the record's key, or -1 when it does not fit
     */
    public int addRecord(byte[] recordValue, int offset, int length) {
        if (!isFree(length))
            return -1;
        int end = headerLength + getIndex();
        // A block with index i holds at most i / 6 records, so one of the keys 0 to i / 6 is
        // always free and the search below stays inside the array. Example: index 20 holds at most
        // 3 records, and keys 0 to 3 are checked.
        boolean[] used = new boolean[getIndex() / recordHeaderLength + 1];
        for (int at = headerLength; at < end; at += recordHeaderLength + lengthAt(at))
            if (keyAt(at) < used.length)
                used[keyAt(at)] = true;
        int key = 0;
        while (used[key])
            key++;
        bytes[end] = (byte) (key & 0xff);
        bytes[end + 1] = (byte) ((key >> 8) & 0xff);
        blockFile.setBytesFromInt(bytes, end + 2, length);
        System.arraycopy(recordValue, offset, bytes, end + recordHeaderLength, length);
        setIndex(getIndex() + recordHeaderLength + length);
        return key;
    }

    /**
     * Return a copy of the record with this key, null when there is none
     */
    public byte[] getRecord(int recordKey) {
        int offset = find(recordKey);
        if (offset < 0)
            return null;
        byte[] record = new byte[lengthAt(offset)];
        System.arraycopy(bytes, offset + recordHeaderLength, record, 0, record.length);
        return record;
    }

    /**
     * Replace the record with this key by recordValue, which may have another length.
     *
     * @return false when there is no such record or the new value does not fit
     */
    public boolean updateRecord(byte[] recordValue, int recordKey) {
        int offset = find(recordKey);
        if (offset < 0)
            return false;
        int oldLength = lengthAt(offset);
        int newLength = recordValue.length;
        if (newLength != oldLength) {
            // The record's header is already in place, so only its old value bytes count back as
            // free.
            if (getDataSize() - getIndex() + oldLength < newLength)
                return false;
            int end = headerLength + getIndex();
            int tail = offset + recordHeaderLength + oldLength;
            // arraycopy copes with overlapping ranges, so the tail moves correctly whether the
            // record grows or shrinks.
            System.arraycopy(bytes, tail, bytes, tail + newLength - oldLength, end - tail);
            if (newLength < oldLength)
                java.util.Arrays.fill(bytes, end + newLength - oldLength, end, (byte) 0);
            setIndex(getIndex() + newLength - oldLength);
            blockFile.setBytesFromInt(bytes, offset + 2, newLength);
        }
        System.arraycopy(recordValue, 0, bytes, offset + recordHeaderLength, newLength);
        return true;
    }

    /**
     * Remove the record with this key.
     *
     * @return false when there is no such record
     */
    public boolean deleteRecord(int recordKey) {
        int offset = find(recordKey);
        if (offset < 0)
            return false;
        int length = recordHeaderLength + lengthAt(offset);
        int end = headerLength + getIndex();
        // The later records move down over the removed one, and the freed bytes at the end are
        // zeroed.
        System.arraycopy(bytes, offset + length, bytes, offset, end - offset - length);
        java.util.Arrays.fill(bytes, end - length, end, (byte) 0);
        setIndex(getIndex() - length);
        return true;
    }
}
