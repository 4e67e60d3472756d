/*
 * Gives the element of a pointer table at a set of indexes, making it on first use: get looks it
 * up in the proxy, and put clones the base pointer as a one-element item and stores it there.
 */
package com.welbenex.ecs.exec;

/**
 * The elements of a table of pointers (USAGE POINTER OCCURS ...).
 */
public class DataPointerSubscript extends Subscript {
    public DataPointerSubscript(DataPointer orig, int[] maxIndexes, int[] sizes) {
        super(orig, maxIndexes, sizes);
    }

    @Override
    public DataPointer gett(int... index) {
        return get(index);
    }

    @Override
    public DataPointer get(int... index) {
        DataPointer element = (DataPointer) getProxy().get(index);
        // An index not used before has no element yet, so the first get creates it.
        if (element == null)
            element = put(index);
        resetMemoryAndAddressIfNeeded(element, index);
        return element;
    }

    @Override
    protected DataPointer put(int... index) {
        DataPointer element = (DataPointer) getBase().clone();
        element.maxIndex = 1;
        resetMemoryAndAddressIfNeeded(element, index);
        getProxy().put(element, index);
        return element;
    }
}
