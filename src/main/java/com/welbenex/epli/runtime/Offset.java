package com.welbenex.epli.runtime;

/**
 * Offset takes the place of an Address for pointers used to address data within an Area.
 * It is a Pointer that also remembers the Area it belongs to.
 */
public class Offset extends Pointer {
     Area inArea;
 
    /**
     * With assertions enabled (-ea) this constructor fails at once; without them it yields an
     * Offset whose ref and inArea are both null.
     */
    public Offset() {
        assert(false);
        inArea = null; // Required to be specified
    }
    
    /**
     * inArea stays null here; only the two-argument constructor records the Area.
     */
    public Offset( Object ref ) {
        super(ref);
    }
    
    public Offset( Object ref, Area inArea) {
        super(ref);
        this.inArea = inArea;
    }
    
    @Override
    public void free() {
        super.free();
        this.inArea = null;
    }
    
    @Override
    public void free(boolean allowFreed) {
        super.free(allowFreed);
        this.inArea = null;
    }
}
