/*
 * Models a COMP-S item stored as a signed 16-bit short in pointer memory, with a Bignum value
 * cached alongside it. fillFromMemoryNow and flushToMemoryNow move the value between memory and
 * the cache. The truncate variants keep the value within -32768..32767, either by clamping it or
 * by flagging a size error. The comparable byte array methods convert the cached value to and from
 * native bytes of length(). A static initializer reads display.s to choose how values are
 * displayed.
 */
package com.welbenex.ecs.exec;

/**
 * For COMP-S numbers. 
 * CompS is comparable (equality and sign) but not alphanumeric.
 */
public class CompS extends BignumType implements Cloneable, comparableByteArray {

    private static boolean displayInternal = false;
    static {
    	String displaytype = RuntimeEnvironment.getGlobalParameter("display.s");
    	if ((displaytype != null) && (displaytype.length() > 0)) {
    		displaytype = displaytype.toUpperCase();
    		// Only the first character is checked, case-insensitively, so "i" or "Internal" both
    		// make toDisplayString use toString.
    		if (displaytype.charAt(0) == 'I') displayInternal = true;
    	}
    }

    private static final Bignum LOWEST = new Bignum(-32768);
    private static final Bignum HIGHEST = new Bignum(32767);

    public final String getClassName() {
    	return "com.welbenex.ecs.exec.CompS";
    }
    
    public final String getUsage() {return "CompS";}
    
    public int getStorageClass() {return 4;}
    
	public final Numeric odoNumeric() {
    	Variable odo = findOdo();
    	if (odo != null) {
    		// The parent's size is reset to the ODO count times the item size. The change is then
    		// multiplied by each ancestor's maxIndex. Example: itemSize 2 and occurs 5 give 10; a
    		// parent of 6 grows by 4, and a grandparent with maxIndex 3 grows by 12.
    		int newSize = odo.itemSize*odo.occurs();
    		Variable p = odo.parent;
    		int difference = newSize - p.itemSize;
    		p.itemSize = newSize;
    		p = p.parent;
    		while (p != null) {
    			difference = difference*p.maxIndex;
    			p.itemSize += difference;
    			p = p.parent;
    		}
    	}
    	return this;
    }
    
    public CompS() {
        itemSize = 2;
    }

    public CompS(Pic pic) {
        super(pic);
    }

    public int getUsageNumber() {return 34;}

    public final void flushToMemoryNow() {
        try {
            Bignum b = value;
            long val = b.longValue();
            // The cast to short keeps only the low 16 bits, so 40000 would be stored as -25536.
            pointerMemory.setShort(pointerAddress, (short)val);
        }
        catch (Exception e) {
            CobolException.runtimeError("Error in COMP-S storage of " + getQualifiedCobolName(), e);
        }
    }

    public final void fillFromMemoryNow() {
        try {
            value = new Bignum(pointerMemory.getShort(pointerAddress));
            // Clearing the cached text makes toNumericString rebuild it from the new value.
            numericString = null;
        }
        catch (Exception e) {
            CobolException.runtimeError("Error in COMP-S retrieval of " + getQualifiedCobolName(), e);
        }
    }

    public final String toNumericString() {
        if (!dirty) updateFromMemory(false);

        if (numericString != null) return numericString;
        // With alwaysFlush the text is built on every call and never cached.
        if (alwaysFlush) {
            return value.toString();
        }

        numericString = value.toString();
        return numericString;
    }

    /**
     * Internally held as numeric only.
     */
    public final boolean isAlphabetic() {return false;}

    public final boolean isAlphabeticUpper() {return false;}

    public final boolean isAlphabeticLower() {return false;}

    public boolean isNumeric(ZonedDescription description) {return true;}

    public final String toDisplayString() {
    	if (displayInternal) return this.toString();
    	else return super.toDisplayString();
    }
    public final String toInspectString() {
        return this.toDisplayString();
    }

    public final int getAcceptSize() {
    	int result = 5;
    	// Five digits cover 32767, and a sign position adds one character, giving 6.
    	if (signPosition != 0) result++;
    	return result;
    }

    public final void calcStoreSize() {
        storeSize = 5;
    }

    protected void truncate() {
    	if (value.compareTo(HIGHEST) > 0) value = new Bignum(HIGHEST);
    	else if (value.compareTo(LOWEST) < 0) value = new Bignum(LOWEST);
    }

    protected void truncateSE() {
    	// Unlike truncate, which clamps, an out-of-range value sets the size error and is set from
    	// safeValue.
    	if (value.compareTo(HIGHEST) > 0) {
    		setSizeError();
    		value.make(safeValue);
    	}
    	else if (value.compareTo(LOWEST) < 0) {
    		setSizeError();
    		value.make(safeValue);
    	}
    }

    protected void roundSE() {
    	if (value.compareTo(HIGHEST) > 0) {
    		setSizeError();
    		value.make(safeValue);
    	}
    	else if (value.compareTo(LOWEST) < 0) {
    		setSizeError();
    		value.make(safeValue);
    	}
    }

    // comparableByteArray implementation
    public int getArgumentType() {return signPosition == 0 ? 12 : 11;}
    public byte[] getArgument() {
        if (!dirty) updateFromMemory(false);
        // The byte width comes from length() rather than a fixed 2.
        return ConvertData.nativeLongToGivenBytes(value.longValue(), length());
    }
    public Object getObjectParameter() {
        return this.toShort();
    }
    public void setArgument(byte[] result) {
        // The item is marked dirty before the new value is loaded, and updateToMemory then writes
        // it out.
        setDirtyNoFill();
        value.make(ConvertData.nativeBytesToLong(result));
        updateToMemory();
    }

    public int getType() {return getBasicType(304);}

    public CompS setOffset(int intOffset) {
        super.setOffset(intOffset);
        return this;
    }
}
