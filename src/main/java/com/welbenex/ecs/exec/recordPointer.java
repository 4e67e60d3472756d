package com.welbenex.ecs.exec;

/**
 * This class holds a pointer to a record within a recordBlockFile
 *
 * @see recordBlockFile
 */
public class recordPointer implements comparableByteArray {
    /**
     * length in bytes of the pointer
     */
    public static final int length=12;

    /**
     * block number that contains the object
     */
    private long blockNumber=-1;
    /**
     * record key within the block containing the object
     */
    private int  recordKey=-1;

    /**
     * hashcode of object, used for quick comparisons
     */
    private int hashCode=-1;

    /**
     * default constructor
     */
    public recordPointer() {
    }

    /**
     * Create a recordPointer object given its byte array representation
     *
     * @param tempBytes byte array holding the representation of the object
     * @param offset offset in the byte array where the object starts
     */
    public recordPointer(byte[] tempBytes, int offset) {
        fromByteArray(tempBytes,offset);
    }

    /**
     * constructor that creates a pointer to the given block number and record key
     */
    public recordPointer(long blockNumber, int recordKey) {
        this.blockNumber=blockNumber;
        this.recordKey=recordKey;
    }

    /**
     * return length of object
     */
    public final int length() {
        return recordPointer.length;
    }

    /**
     * Return a hash code derived from the block number and record key; -1 marks
     * a hash code that still has to be computed.
     *
     * @return Integer to be used for comparison
     */
    public final int hashCode() {
        if (hashCode == -1)
            // set hashCode to an almost unique value
            hashCode = (int)((blockNumber << 8) | recordKey);
        return hashCode;
    }

    /**
     * set block number and record key associated with this pointer
     */
    public final void setPointer(long blockNumber, int recordKey) {
        this.blockNumber = blockNumber;
        this.recordKey = recordKey;
        hashCode=-1;
    }
    /**
     * set block number associated with this pointer
     */
    public final void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
        hashCode=-1;
    }

    /**
     * get block number associated with this pointer
     */
    public final long getBlockNumber() {
        return blockNumber;
    }

    /**
     * set record key associated with this pointer
     */
    public final void setRecordKey(int recordKey) {
        this.recordKey = recordKey;
        hashCode=-1;
    }

    /**
     * get record key associated with this pointer
     */
    public final int getRecordKey() {
        return recordKey;
    }

    /**
     * compare the two objects, always compares the whole pointer
     *
     * @param pointer recordPointer to compare
     * @param truncate ignored
     * @return returns less than, equal to, or greater than 0 based on whether the contents of this are less than, equal
     * to, or greater than the contents of the passed pointer.
     */
    public final int compare(comparableByteArray pointer, boolean truncate) {
        return compare(pointer);
    }

    /**
     * compare two keys
     *
     * @param pointer recordPointer to compare to this one
     * @return less than, equal, greater than 0
     */
    public final int compare(comparableByteArray pointer) {
        recordPointer otherPointer = (recordPointer)pointer;
        // Order is by block number first, then record key. Equal blocks with a smaller key fall
        // through to -1.
        if (blockNumber == otherPointer.getBlockNumber()) {
            if (recordKey==otherPointer.getRecordKey())
                return 0;
            else if (recordKey>otherPointer.getRecordKey())
                return 1;
        }
        else if (blockNumber > otherPointer.getBlockNumber())
            return 1;
        return -1;
    }

    /**
     * Write our bytes to the array buffer starting at the specified offset
     */
    public final void writeBytes(byte[] bytes, int offset) {
        // Layout is 8 bytes of block number followed by 4 bytes of record key, both least
        // significant byte first, 12 bytes in all as in length.
        bytes[offset++] = (byte)( blockNumber & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 8) & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 16) & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 24) & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 32) & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 40) & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 48) & 0x00000000000000ffL);
        bytes[offset++] = (byte)((blockNumber >> 56) & 0x00000000000000ffL);

        bytes[offset++] = (byte)( recordKey & 0x000000ff);
        bytes[offset++] = (byte)((recordKey >> 8) & 0x000000ff);
        bytes[offset++] = (byte)((recordKey >> 16) & 0x000000ff);
        bytes[offset] = (byte)((recordKey >> 24) & 0x000000ff);
    }

    /**
     * return a byte array that represents our contents
     */
    public final byte[] toByteArray() {
        byte[] bytes = new byte[length];
        writeBytes(bytes,0);
        return bytes;
    }

    /**
     * read in the contents of our object from the given byte array
     */
    public final boolean fromByteArray (byte[] tempBytes, int offset) {
        // Each byte is widened to long and masked before shifting, so sign extension from negative
        // bytes cannot set the higher bits.
        this.blockNumber=(((long)tempBytes[offset++]&0x00000000000000ffL) |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<8L |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<16L |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<24L |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<32L |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<40L |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<48L |
                          ((long)tempBytes[offset++]&0x00000000000000ffL)<<56L);
        this.recordKey=((int)tempBytes[offset++]&0x000000ff) |
            ((int)tempBytes[offset++]&0x000000ff)<<8 |
            ((int)tempBytes[offset++]&0x000000ff)<<16 |
            ((int)tempBytes[offset]&0x000000ff)<<24;
        // The cached hash is cleared because the fields changed; any setter must do the same.
        hashCode=-1;
        return true;
    }

    /**
     * read in the contents of our object from the given byte array, starting at offset 0
     */
    public final void fromByteArray (byte[] tempBytes) {
        fromByteArray(tempBytes,0);
    }

    /**
     * return String representation of this object
     */
    public final String toString() {
        return "{ "+blockNumber+" , "+recordKey+" }";
    }

    /**
     * Return an instance of this comparableByteArray that has identical contents
     */
    public final comparableByteArray copy() {
        return new recordPointer(blockNumber,recordKey);
    }

    /**
     * return true if the passed object is a recordPointer with the same block number and record key
     */
    public final boolean equals(Object o) {
        // Equality compares the actual fields via equals(recordPointer).
        return (o instanceof recordPointer && equals((recordPointer)o));
    }

    /**
     * return true if equal to the passed object
     */
    public final boolean equals(recordPointer p) {
        return (p.recordKey == this.recordKey && p.blockNumber == this.blockNumber);
    }

    // IMPLEMENTATION OF COMPARE BYTES

    /**
     * Return false: this implementation does not support comparing against raw bytes
     */
    public boolean supportsCompareBytes() {
        return false;
    }

    /**
     * Byte comparison is not supported; always returns 0
     *
     * @param bytes buffer that holds the other object to compare to
     * @param offset offset at which the object to compare to starts
     * @param len length of object to compare to in bytes
     * @param truncate ignored
     */
    public int compareBytes(byte[] bytes, int offset, int len, boolean truncate) {
        // Callers should check supportsCompareBytes first, since 0 here does not mean equal.
        return 0;
    }
}
