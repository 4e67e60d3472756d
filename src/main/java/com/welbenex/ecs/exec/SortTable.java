package com.welbenex.ecs.exec;

/**
 * SortTable objects perform in-place quicksorts on arrays of Java
 * objects.  A SortTable can perform multiple-key sorts.
 */
public class SortTable {

    /**
     * The originally supplied table.
     */
    private Object[] originalTable;
    /**
     * The copy of the original table that will be sorted.  At the
     * conclusion of the sort, any new values in this table are
     * copied into the original table.
     */
    private Object[] table;
    /**
     * Supports SORT statements with up to 32 keys.
     */
    private static final int MAX_KEYS = 32;
    /**
     * Indicates that the next key should use an ascending natural comparison.
     */
    private boolean nextKeyIsAscending = true;
    /**
     * The sort keys to be used.  Each key is assigned an array
     * which contains the key values for sorting.  Each value in the array
     * is a Variable instance.
     */
    private Object[][] keys = new Object[MAX_KEYS][];
    /**
     * For each entry in keys, whether the key should be used in
     * descending or ascending order.
     */
    private boolean[] ascending = new boolean[MAX_KEYS];
    /**
     * This is the number of keys actually being used, and it indicates
     * the number of entries in keys[] and ascending[] which are set.
     */
    private int keyCount;
    /**
     * If duplicates have been requested, originalOrder contains the
     * original order of the table so that duplicates can be sorted by
     * original order.
     */
    private int[] originalOrder;
    /**
     * If duplicate sort keys exist and stability has been requested,
     * then duplicates should be sorted in original order.  If true,
     * then originalOrder will be set to contain the original order of the
     * table.  If false, the originalOrder is null.
     */
    private boolean duplicates;
    /**
     * The collating sequence, or null if the table order is to be used.
     */
    private String collatingSequence;

    /**
     * Instantiates a new SortTable instance
     *
     * @param originalTable contains the original table
     */
    public SortTable(Object[] originalTable) {
        // The sort swaps entries of a copy. originalTable keeps its references until the results
        // are moved back at the end.
        this.originalTable = originalTable;
        int tableLength = originalTable.length;
        table = new Object[tableLength];
        System.arraycopy(originalTable, 0, table, 0, tableLength);
    }

    /**
     * Performs the sort.  If no key has been added, the table itself is
     * used as the key.
     *
     * @param duplicates        If 512 (with duplicates), duplicate
     *                          sort keys are sorted in the same order that
     *                          they occur in the table.  Otherwise,
     *                          duplicates may be sorted in any order.
     * @param collatingSequence Indicates the collating sequence to apply
     *                          to string comparisons, or null if the
     *                          implementation's sort should be used.
     */
    public SortTable sort(int duplicates, String collatingSequence) {
        // With no keys, the table is its own key. swapRecords recognises this by identity and
        // skips it.
        if (keyCount == 0) {
            key(table);
        }
        // Only the value 512 exactly asks for original order among equal keys.
        return sort(duplicates == 512, collatingSequence);
    }

    /**
     * Makes the keys added after this call with key() use ascending natural
     * comparison.
     */
    public SortTable ascend() {
        nextKeyIsAscending = true;
        return this;
    }

    /**
     * Makes the keys added after this call with key() use descending natural
     * comparison.
     */
    public SortTable descend() {
        nextKeyIsAscending = false;
        return this;
    }

    /**
     * Adds a key to the sort, using the direction set by the last call
     * to ascend() or descend().
     *
     * @param key the key values to be added to the sort
     * @throws RuntimeException if the number of keys is greater than the
     *                          maximum number of supported keys.
     */
    public SortTable key(Object[] key) {
        // At most 32 keys are allowed. Adding a 33rd throws.
        if (keyCount >= MAX_KEYS)
            throw new RuntimeException("Cannot sort more than "
                    + MAX_KEYS + " keys.");
        this.keys[keyCount] = key;
        ascending[keyCount] = nextKeyIsAscending;
        ++keyCount;
        return this;
    }

    /**
     * Performs the sort.
     *
     * @param duplicates        If true, duplicate
     *                          sort keys are sorted in the same order that
     *                          they occur in the table.  Otherwise,
     *                          duplicates may be sorted in any order.
     * @param collatingSequence Indicates the collating sequence to apply
     *                          to string comparisons, or null if the
     *                          implementation's sort should be used.
     */
    private SortTable sort(boolean duplicates, String collatingSequence) {

        this.duplicates = duplicates;
        this.collatingSequence = collatingSequence;

        int tableLength = table.length;
        if (duplicates) {
            // Each slot starts with its own index. The indexes are swapped together with the
            // records, so ties can still be ranked.
            originalOrder = new int[tableLength];
            for (int i = 0; i < tableLength; i += 1) {
                originalOrder[i] = i;
            }
        }

        // Only indexes 1 to length-1 are sorted and copied back. Entry 0 is never touched. A table
        // of length 0 or 1 makes this a no-op.
        quicksort(1, tableLength - 1);
        // These fields are released here, so a SortTable instance can sort only once.
        originalOrder = null;
        keys = null;
        ascending = null;
        // Deep-copy every moved entry first, then move the copies into the
        // original table so that no entry is overwritten before it is read.
        for (int i = 1; i < tableLength; i += 1) {
            // An identity test: only slots now holding a different object than before are copied.
            if (table[i] != originalTable[i]) {
                table[i] = ((Variable) table[i]).copy();
            }
        }
        for (int i = 1; i < tableLength; i += 1) {
            if (table[i] != originalTable[i]) {
                ((Variable) originalTable[i]).move(((Variable) table[i]));
            }
        }
        table = null;
        originalTable = null;
        return this;
    }


    /*
     * Internal implementation of the quicksort algorithm, sorting the
     * records from l to r inclusive, using the record at r as the pivot.
     *
     * @param l the lower bound of the range to be sorted.
     * @param r the upper bound of the range to be sorted.
     */
    private void quicksort(int l, int r) {
        // The pivot is the record at r. i stops at a record not less than the pivot. j stops at
        // one not greater than the pivot, or at 0.
        if (r > l) {
            int i = l - 1;
            int j = r;
            for (; ; ) {
                // Advance i to the first record not less than the pivot.
                while (i < r && compareRecords(++i, r) < 0) {
                }
                // Move j back to the first record not greater than the pivot.
                while (j > 0 && compareRecords(--j, r) > 0) {
                }
                if (i >= j) {
                    break;
                }
                swapRecords(i, j);
            }
            // Put the pivot into its final place.
            swapRecords(i, r);

            // After the final swap, the pivot sits at i in its final position. Only the ranges on
            // either side are sorted further.
            quicksort(l, i - 1);
            quicksort(i + 1, r);
        }
    }

    /*
     * Swaps record left with record right.  The keys are also swapped.
     *
     * @param left  the index of one record to be swapped.
     * @param right the index of the other record to be swapped.
     */
    private void swapRecords(int left, int right) {
        // The table, originalOrder and every key array must stay aligned by index. Otherwise keys
        // would no longer describe their records.
        Object originalLeft = table[left];
        table[left] = table[right];
        table[right] = originalLeft;

        if (originalOrder != null) {
            int origLeft = originalOrder[left];
            originalOrder[left] = originalOrder[right];
            originalOrder[right] = origLeft;
        }

        int keysLength = keyCount;
        for (int i = 0; i < keysLength; i += 1) {
            Object[] selectedKey = keys[i];
            // When the table is its own key, it was already swapped above. A second swap would
            // undo the first.
            if (selectedKey != table) {
                originalLeft = selectedKey[left];
                selectedKey[left] = selectedKey[right];
                selectedKey[right] = originalLeft;
            }
        }
    }

    /**
     * Compares two records by their keys, in key order.
     *
     * @param left  the index of one record to be compared.
     * @param right the index of the other record to be compared.
     * @return zero if left and right are equals, a value less than zero
     * if left is less than right, and a value greater than zero if
     * left is greater than right.
     */
    private int compareRecords(int left, int right) {

        // Keys are compared in the order they were added, and the first non-zero result decides. A
        // descending key negates that result.
        int result = 0;
        for (int k = 0; k < keyCount; k += 1) {
            Numeric keyan = null;
            Numeric keybn = null;
            Variable keya = (Variable) keys[k][left];
            Variable keyb = (Variable) keys[k][right];

            // The casts to Numeric select the Numeric overloads of compare for numeric keys.
            if (keya.isNumericInstance()) {
                keyan = (Numeric) keya;
                if (keyb.isNumericInstance()) {
                    keybn = (Numeric) keyb;
                    result = keyan.compare(keybn, collatingSequence);
                } else {
                    result = keyan.compare(keyb, collatingSequence);
                }
            } else if (keyb.isNumericInstance()) {
                keybn = (Numeric) keyb;
                result = keya.compare(keybn, collatingSequence);
            } else {
                result = keya.compare(keyb, collatingSequence);
            }
            if (result != 0) {
                return ascending[k] ? result : -result;
            }
        }
        // When every key is equal, the original index decides. The record that came later compares
        // as greater.
        if (duplicates) {
            int origi = originalOrder[left];
            int origj = originalOrder[right];
            if (origi < origj) {
                return -1;
            }
            if (origi > origj) {
                return 1;
            }
        }
        return 0;
    }


}
