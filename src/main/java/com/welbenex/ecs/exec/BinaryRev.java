/*
 * BinaryRev keeps a Bignum value in step with a binary integer of itemSize bytes, one to eight,
 * stored byte-reversed at pointerAddress in pointerMemory. flushToMemoryNow turns the value into a
 * long, shifting it by scale and place, and writes it reversed. fillFromMemoryNow reads the
 * reversed bytes back into a long, masks negative reads of unsigned fields back to their unsigned
 * range, and rebuilds value. The constructors set itemSize, signPosition, the memory block and the
 * store size; the state fields themselves are inherited.
 */
package com.welbenex.ecs.exec;

/**
 * The BinaryRev type implements numeric usage types which store binary data
 * with the bytes reversed.
 * <p>
 * Storage in BinaryRev- based variables is a {@link Bignum} in the <b>value</b>
 * field that is synchronized with the raw binary storage in memory, whose bytes
 * are reversed.
 * 
 * @see Bignum
 * 
 */
public final class BinaryRev extends Binary implements Cloneable, comparableByteArray {

    private static final long serialVersionUID = 1L;

    @Override
    public final String getClassName() {
        return "com.welbenex.ecs.exec.BinaryRev";
    }

    /**
     * Defaults to eight bytes, the widest size the read and write switches handle.
     */
    public BinaryRev() {
        this.itemSize = 8;
    }

    public BinaryRev(Handle handle) {
        super(handle);
    }

    /**
     * A signed field gets signPosition 3 and an unsigned one gets 0; fillFromMemoryNow treats only
     * 0 as unsigned. The field owns a fresh Memory of itemSize bytes starting at address 0. valid
     * and dirty are both set so the value given here is later written to that memory. Any negative
     * capacitySize is normalised to -1 before calcStoreSize runs.
     */
    public BinaryRev(long l, boolean sign, int size, int capacitySize) {
        super(l);
        this.valid = true;
        this.dirty = true;
        if (sign) {
            this.signPosition = 3;
        } else {
            this.signPosition = 0;
        }
        this.itemSize = size;
        this.pointerMemory = new Memory(this.itemSize);
        this.pointerAddress = 0;
        if (capacitySize >= 0)
            this.storeSize = capacitySize;
        else
            this.storeSize = -1;

        this.calcStoreSize();
    }

    /**
     * Only the deferred form sets up a value, from the handle number, as a six-byte unsigned field
     * with its own memory and a store size of 14; otherwise itemSize is 6 and the rest comes from
     * the handle constructor.
     */
    public BinaryRev(Handle handle, boolean deferred) {
        super(handle);
        this.itemSize = 6;
        if (deferred) {
            this.value = BignumUtils.newBignum(handle.getHandleNumber());
            this.dirty = true;
            this.signPosition = 0;
            this.pointerMemory = new Memory(this.itemSize);
            this.pointerAddress = 0;
            this.storeSize = 14;
        }
    }

    public BinaryRev(VarInit pic) {
        // this() first sets itemSize to 8, which the picture's item size then replaces; picLength
        // is read only after setPicture, so it reflects the picture.
        this();
        setPicture(pic);
        this.itemSize = pic.getItemSize();
        this.picLength = getStoreSize();
        pic.usageSize(8);
    }

    @Override
    public int getUsageNumber() {
        return 3;
    }

    /**
     * <code>flushToMemoryNow</code> writes the current <code>value</code> to
     * the bytes (m[pointerAddress], m[pointerAddress+1],...) as a binary
     * integer of <code>itemSize</code> bytes with the byte order reversed.
     */
    @Override
    public final void flushToMemoryNow() {
        long l;
        try {
            // With a positive scale and a positive place, the value is moved right by scale digits
            // and tplace drops by scale; for example place 2 and scale 1 give a shifted value and
            // tplace 1. With place zero or below, the value is instead moved left by scale.
            if (this.scale > 0) {
                byte tplace = this.place;
                Bignum b = this.value;
                if (this.place > 0) {
                    b = this.value.movePointRight((int) this.scale);
                    tplace -= this.scale;
                } else {
                    b = this.value.movePointLeft((int) this.scale);
                }
                // A tplace of zero takes the plain long value; otherwise toLongAtPlace supplies
                // the long for that many decimal places.
                if (tplace == 0) {
                    l = b.longValue();
                } else {
                    l = b.toLongAtPlace(tplace);
                }
                // The casts keep only the low bytes of l, so a value too wide for itemSize is
                // truncated when written.
                switch (this.itemSize) {
                    case 1: // 8 bits
                        this.pointerMemory.setByteReverse(this.pointerAddress, (byte) l);
                        break;
                    case 2: // 16 bits
                        this.pointerMemory.setShortReverse(this.pointerAddress, (short) l);
                        break;
                    case 3: // 24 bits
                    case 5: // 40 bits
                    case 6: // 48 bits
                    case 7: // 56 bits
                        this.pointerMemory.setDataReverse(this.pointerAddress, l, this.itemSize);
                        break;
                    case 4: // 32 bits
                        this.pointerMemory.setIntReverse(this.pointerAddress, (int) l);
                        break;
                    case 8: // 64 bits
                        this.pointerMemory.setLongReverse(this.pointerAddress, l);
                        break;
                }
            } else {
                // With no scale, place alone decides how the value becomes a long, in the same way
                // as the scaled branch.
                if (this.place == 0) {
                    l = this.value.longValue();
                } else {
                    l = this.value.toLongAtPlace(this.place);
                }
                switch (this.itemSize) {
                    case 1: // 8 bits
                        this.pointerMemory.setByteReverse(this.pointerAddress, (byte) l);
                        break;
                    case 2: // 16 bits
                        this.pointerMemory.setShortReverse(this.pointerAddress, (short) l);
                        break;
                    case 3: // 24 bits
                    case 5: // 40 bits
                    case 6: // 48 bits
                    case 7: // 56 bits
                        this.pointerMemory.setDataReverse(this.pointerAddress, l, this.itemSize);
                        break;
                    case 4: // 32 bits
                        this.pointerMemory.setIntReverse(this.pointerAddress, (int) l);
                        break;
                    case 8: // 64 bits
                        this.pointerMemory.setLongReverse(this.pointerAddress, l);
                        break;
                }
            }
        } catch (Exception e) {
            CobolException.runtimeError("Error in BINARY-REV storage of " + getQualifiedCobolName(), e);
        }
    }

    @Override
    public final void fillFromMemoryNow() {
        try {
            long l;
            if (this.scale > 0) {
                // tplace is adjusted exactly as in flushToMemoryNow, so a read undoes a write of
                // the same field.
                byte tplace = this.place;
                if (this.place > 0) {
                    tplace -= this.scale;
                }
                l = 0;
                // Each getter's result is widened to long, so a negative l means the field's top
                // bit was set.
                switch (this.itemSize) {
                    case 1: // 8 bits
                        l = this.pointerMemory.getByteReverse(this.pointerAddress);
                        break;
                    case 2: // 16 bits
                        l = this.pointerMemory.getShortReverse(this.pointerAddress);
                        break;
                    case 3: // 24 bits
                    case 5: // 40 bits
                    case 6: // 48 bits
                    case 7: // 56 bits
                        l = this.pointerMemory.getDataReverse(this.pointerAddress, this.itemSize);
                        break;
                    case 4: // 32 bits
                        l = this.pointerMemory.getIntReverse(this.pointerAddress);
                        break;
                    case 8: // 64 bits
                        l = this.pointerMemory.getLongReverse(this.pointerAddress);
                        break;
                    default:
                        CobolException.runtimeError("Unknown size of BINARY-REV data.", null);
                        break;
                }
                // A null value marks whether the eight-byte unsigned case below has already built
                // the result.
                this.value = null;
                // Signed fields and non-negative reads are kept as read. For an unsigned field,
                // the mask keeps only itemSize bytes. For example, two bytes read as -2 become
                // 0xFFFE, which is 65534.
                if (this.signPosition != 0 || l >= 0) {
                    // do nothing - already correct
                } else {
                    switch (this.itemSize) {
                        case 1: // 8 bits
                            l &= 0x00000000000000FFL;
                            break;
                        case 2: // 16 bits
                            l &= 0x000000000000FFFFL;
                            break;
                        case 3: // 24 bits
                            l &= 0x0000000000FFFFFFL;
                            break;
                        case 4: // 32 bits
                            l &= 0x00000000FFFFFFFFL;
                            break;
                        case 5: // 40 bits
                            l &= 0x000000FFFFFFFFFFL;
                            break;
                        case 6: // 48 bits
                            l &= 0x0000FFFFFFFFFFFFL;
                            break;
                        case 7: // 56 bits
                            l &= 0x00FFFFFFFFFFFFFFL;
                            break;

                        // A 64-bit unsigned value cannot fit in a long, so it is built as a
                        // Bignum from its unsigned decimal form.
                        case 8: {
                            // The unsigned decimal text is shifted left by tplace so the decimal
                            // places match the masked cases.
                            this.value = BignumUtils.newBignum(Long.toUnsignedString(l)).movePointLeft(tplace);
                            break;
                        }
                    }
                }
                // The result is built from l with tplace decimal places; this is skipped only when
                // the eight-byte unsigned case has already set value.
                if (this.value == null) {
                    this.value = BignumUtils.newBignum(l, tplace);
                }
                // numericString is cleared so that no text form of the old value is reused.
                this.numericString = null;
                // The scale is then applied to the new value through movingPoint with the adjusted
                // tplace.
                this.value.movingPoint((int) this.scale, tplace);
            } else {
                // The unscaled read follows the same steps but uses place directly and needs no
                // movingPoint call.
                l = 0;
                switch (this.itemSize) {
                    case 1: // 8 bits
                        l = this.pointerMemory.getByteReverse(this.pointerAddress);
                        break;
                    case 2: // 16 bits
                        l = this.pointerMemory.getShortReverse(this.pointerAddress);
                        break;
                    case 3: // 24 bits
                    case 5: // 40 bits
                    case 6: // 48 bits
                    case 7: // 56 bits
                        l = this.pointerMemory.getDataReverse(this.pointerAddress, this.itemSize);
                        break;
                    case 4: // 32 bits
                        l = this.pointerMemory.getIntReverse(this.pointerAddress);
                        break;
                    case 8: // 64 bits
                        l = this.pointerMemory.getLongReverse(this.pointerAddress);
                        break;
                    default:
                        CobolException.runtimeError("Unknown size of BINARY-REV data.", null);
                        break;
                }
                this.value = null;
                if (this.signPosition != 0 || l >= 0) {
                    // do nothing - already correct
                } else {
                    switch (this.itemSize) {
                        case 1: // 8 bits
                            l &= 0x00000000000000FFL;
                            break;
                        case 2: // 16 bits
                            l &= 0x000000000000FFFFL;
                            break;
                        case 3: // 24 bits
                            l &= 0x0000000000FFFFFFL;
                            break;
                        case 4: // 32 bits
                            l &= 0x00000000FFFFFFFFL;
                            break;
                        case 5: // 40 bits
                            l &= 0x000000FFFFFFFFFFL;
                            break;
                        case 6: // 48 bits
                            l &= 0x0000FFFFFFFFFFFFL;
                            break;
                        case 7: // 56 bits
                            l &= 0x00FFFFFFFFFFFFFFL;
                            break;

                        case 8: {
                            // The eight-byte unsigned value is rebuilt from its unsigned decimal
                            // text, as in the scaled branch, and shifted left by place.
                            this.value = BignumUtils.newBignum(Long.toUnsignedString(l)).movePointLeft(this.place);
                            break;
                        }
                    }
                }
                if (this.value == null) {
                    this.value = BignumUtils.newBignum(l, this.place);
                }
                this.numericString = null;
            }
        } catch (Exception e) {
            CobolException.runtimeError("Error in BINARY-REV retrieval of " + getQualifiedCobolName(), e);
        }
    }

    @Override
    public int getType() {
        return getBasicType(176);
    }
}
