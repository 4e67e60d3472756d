package com.welbenex.ecs.exec;

/**
 * The elements of a table of an alphanumeric or group item: each element, made on first use,
 * is a copy of the base item at the element's address.
 */
public class VariableSubscript extends Subscript {
    /**
     * The table this one redefines, or null when it redefines none.
     */
    private final VariableSubscript redefinedFrom;

    public VariableSubscript(Variable orig, int[] maxIndexes, int[] sizes) {
        this(orig, maxIndexes, sizes, null);
    }

    public VariableSubscript(Variable orig, int[] maxIndexes, int[] sizes, VariableSubscript redefinedFrom) {
        super(orig, maxIndexes, sizes);
        this.redefinedFrom = redefinedFrom;
    }

    public VariableSubscript getRedefinedFrom() {
        return redefinedFrom;
    }

    @Override
    public Variable gett(int... index) {
        return get(index);
    }

    @Override
    public Variable get(int... index) {
        // Elements are made lazily: an index not used before gets a fresh clone of the base
        // through put.
        Variable element = (Variable) getProxy().get(index);
        if (element == null)
            element = put(index);
        // Memory and address are checked on every access, not only when the element is made.
        resetMemoryAndAddressIfNeeded(element, index);
        return element;
    }

    @Override
    protected Variable put(int... index) {
        Variable element = (Variable) getBase().clone();
        // The clone's maxIndex is set to 1 before it is stored under the index.
        element.maxIndex = 1;
        resetMemoryAndAddressIfNeeded(element, index);
        getProxy().put(element, index);
        return element;
    }
}
