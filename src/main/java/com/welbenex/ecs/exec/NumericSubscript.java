package com.welbenex.ecs.exec;

/**
 * The elements of a numeric table (an array of a Numeric item): each element, made on first use,
 * is a copy of the base item at the element's address.
 */
public class NumericSubscript extends Subscript {
    private final NumericSubscript redefinedFrom;

    /**
     * Made with no redefinedFrom, so getRedefinedFrom returns null.
     */
    public NumericSubscript(Numeric orig, int[] maxIndexes, int[] sizes) {
        this(orig, maxIndexes, sizes, null);
    }

    public NumericSubscript(Numeric orig, int[] maxIndexes, int[] sizes, NumericSubscript redefinedFrom) {
        super(orig, maxIndexes, sizes);
        this.redefinedFrom = redefinedFrom;
    }

    public NumericSubscript getRedefinedFrom() {
        return redefinedFrom;
    }

    @Override
    public Numeric gett(int... index) {
        return get(index);
    }

    @Override
    public Numeric get(int... index) {
        Numeric element = (Numeric) getProxy().get(index);
        if (element == null)
            element = put(index);
        // Runs on every get, not only when the element is made, so an element already cached is
        // checked again each time it is returned.
        resetMemoryAndAddressIfNeeded(element, index);
        return element;
    }

    @Override
    protected Numeric put(int... index) {
        Numeric element = (Numeric) getBase().clone();
        // Each element is a single item, not a table, whatever maxIndex the base item had.
        element.maxIndex = 1;
        resetMemoryAndAddressIfNeeded(element, index);
        getProxy().put(element, index);
        return element;
    }
}
