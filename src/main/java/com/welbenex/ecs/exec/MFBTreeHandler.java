package com.welbenex.ecs.exec;

/**
 * The B-tree of one key of an {@link MFIndexedFile}: its nodes are the index records of the
 * file's {@link MFFile}, as many entries to a node as a node record holds.
 */
public class MFBTreeHandler extends BTreeHandler {
    private final MFFile file;
    private final int bTreeIndex;

    public MFBTreeHandler(MFFile file, int bTreeIndex) {
        this.file = file;
        this.bTreeIndex = bTreeIndex;
    }

    /** Entries to a node plus one: the node record less its header, end offset and trailer. */
    private int order(comparableByteArray keyTemplate) {
        // With a 512-byte node record in a non-idx8 file, this leaves 512 - 2 - 2 - 4 = 504 bytes.
        // 10-byte keys with 4-byte pointers give 504 / 14 = 36 entries, so the order is 37.
        int room = file.getIndexNodeRecordSize() - file.getIdxHeaderSize() - 2 - (file.isIdx8() ? 2 : 4);
        return room / (keyTemplate.length() + file.getFilePointerSize()) + 1;
    }

    @Override
    bTreeNode getBTreeNode(comparableByteArray keyTemplate) {
        return new MFBTreeNode(file, order(keyTemplate), keyTemplate, bTreeIndex, keyTemplate.length());
    }

    @Override
    bTreeNode getBTreeNode(comparableByteArray keyTemplate, Object rootLocation) {
        return new MFBTreeNode(file, order(keyTemplate), ((MFFilePointer) rootLocation).getRecordKey(), keyTemplate,
                bTreeIndex, keyTemplate.length());
    }

    @Override
    int compareLocation(Object location, Object otherLocation, boolean checkKey) {
        // Two nulls are equal. A null on only one side gives -1, whichever side it is on.
        if (location == null || otherLocation == null)
            return location == otherLocation ? 0 : -1;
        return Long.compare(((MFFilePointer) location).getRecordKey(), ((MFFilePointer) otherLocation).getRecordKey());
    }
}
