/*
 * Binary keeps a numeric COBOL item as a Bignum value backed by one to eight bytes of binary
 * integer memory, signed or unsigned. The truncate and round methods fit a new value to the item's
 * digit count (storeSize) and, when storeBinary is set, also to the range its byte width can hold.
 * Their SE forms report a size error and put back safeValue instead of cutting digits. The
 * ToMemory forms then write through flushToMemoryNow or mark the value dirty, depending on
 * Cache.standard, and fillFromMemoryNow reads memory back into the Bignum. calcStoreSize must run
 * once picLength, signPosition and the byte length are known, because it sets the storeSize and
 * storeBinary that every truncation path reads.
 */
package com.welbenex.ecs.exec;

/**
 * Binary is a Cobol data type that stores its data as binary integers.
 */
public class Binary extends BignumType implements Cloneable, comparableByteArray {
    /**
     * Return the Cobol class name, Binary.
     */
    @Override
    public String getClassName() {
        // Returns the fully qualified Java class name, while getUsage below returns only the short
        // usage word.
        return "com.welbenex.ecs.exec.Binary";
    }

    @Override
    public final String getUsage() {
        return "Binary";
    }

    private static final long serialVersionUID = 1L;


    protected static final Bignum BIGTEN = BignumUtils.newBignum(10);

    /**
     * Both flags are set once, when the class loads, from the global parameter read below, and
     * stay false when that parameter is missing or empty.
     */
    protected static boolean displayInternal = false;
    protected static boolean displayExternal = false;
    static {
        String displaytype = RuntimeEnvironment.getGlobalParameter("display.5");
        if (displaytype != null && displaytype.length() > 0) {
            switch (displaytype.charAt(0)) {
                case  'E':
                case  'e':
                    displayExternal = true;
                    break;
                case  'I':
                case  'i':
                    displayInternal = true;
                    break;
            }
        }
    }

    /**
     * Largest unsigned value that fits in n bytes, at index n - 1, i.e. 2^(8n) - 1; for example
     * index 1 (two bytes) holds 65535. The eight-byte bound exceeds a long, so it is built from a
     * string.
     */
    private static final Bignum[] truncateBinaryUnsigned = {
        BignumUtils.newBignum(255L), BignumUtils.newBignum(65535L), BignumUtils.newBignum(16777215L), BignumUtils.newBignum(4294967295L), BignumUtils.newBignum(1099511627775L),
        BignumUtils.newBignum(281474976710655L), BignumUtils.newBignum(72057594037927935L), BignumUtils.newBignum("18446744073709551615") };

    /**
     * Largest signed value that fits in n bytes, at index n - 1, i.e. 2^(8n-1) - 1; for example
     * index 3 (four bytes) holds 2147483647.
     */
    private static final Bignum[] truncateBinaryPositive = {
        BignumUtils.newBignum(127L), BignumUtils.newBignum(32767L), BignumUtils.newBignum(8388607L), BignumUtils.newBignum(2147483647L), BignumUtils.newBignum(549755813887L),
        BignumUtils.newBignum(140737488355327L), BignumUtils.newBignum(36028797018963967L), BignumUtils.newBignum(Long.MAX_VALUE) };

    /**
     * Smallest signed value that fits in n bytes, at index n - 1, i.e. -2^(8n-1); for example
     * index 0 (one byte) holds -128.
     */
    private static final Bignum[] truncateBinaryNegative = {
        BignumUtils.newBignum(-128L), BignumUtils.newBignum(-32768L), BignumUtils.newBignum(-8388608L), BignumUtils.newBignum(-2147483648L), BignumUtils.newBignum(-549755813888L),
        BignumUtils.newBignum(-140737488355328L), BignumUtils.newBignum(-36028797018963968L), BignumUtils.newBignum(Long.MIN_VALUE) };

    // storeSize does not include an extra byte for a trailing sign.

    protected boolean storeBinary = false;
    /**
     * Static, so each calcStoreSize call resets it for every instance from the global parameter
     * "DT". In truncateSEToMemory it makes an overflow without ON SIZE ERROR restore safeValue
     * instead of truncating to the byte width.
     */
    private static boolean isMFMode = false;

    @Override
    public int getStorageClass() {
        return 4;
    }

    public boolean isStoreBinary() {
        return storeBinary;
    }

    /**
     * Tests the current value against the byte-width tables, so length() must be 1 to 8. An
     * unsigned item overflows when negative or above the unsigned maximum; a signed item overflows
     * outside [min, max]. Example: a signed two-byte item holding 40000 overflows because 40000 >
     * 32767.
     */
    private boolean overflowBinary() {
        if (signPosition == 0) {
            return (value.signum() < 0 || value.compareTo(truncateBinaryUnsigned[length() - 1]) > 0);
        }
        return (value.compareTo(truncateBinaryPositive[length() - 1]) > 0 || value.compareTo(truncateBinaryNegative[length() - 1]) < 0);
    }

    @Override
    protected void truncate() {
        // The cached display string no longer matches once the value is cut, so it is dropped
        // before any change.
        numericString = null;
        if (scale <= 0) {
            // With RoundOverflow on a storeBinary item the decimal digit cut is skipped and only
            // the byte-width truncation below applies.
            if (!RoundOverflow || !storeBinary) {
                value.truncate(storeSize, place);
            }
            if (storeBinary) {
                value.truncateBinary(length(), signPosition != 0);
            }
            return;
        }

        // For a positive scale the value is shifted by scale digits first, so that storeSize and
        // the byte range are applied to the digits as stored. A positive place is reduced by scale
        // to match the shifted value.
        byte bufferPlace = place;
        if (place > 0) {
            value.movingPointRight(scale);
            bufferPlace -= scale;
        } else {
            value.movingPointLeft(scale);
        }
        if (!RoundOverflow || !storeBinary) {
            value.truncate(storeSize, bufferPlace);
        }
        if (storeBinary) {
            value.truncateBinary(length(), signPosition != 0);
        }
        // Moves the point back by scale, using the adjusted place, so value again carries its
        // scaled form.
        value.movingPoint(scale, bufferPlace);
    }

    @Override
    protected void truncateSE() {
        numericString = null;
        if (scale <= 0) {
            // A true result from truncatePreserveOnFalse is taken as a size error: the error is
            // flagged and the value is replaced by safeValue instead of being cut.
            if (value.truncatePreserveOnFalse(storeSize, place)) {
                setSizeError();
                value.make(safeValue);
            } else if (storeBinary && overflowBinary()) {
                setSizeError();
                value.make(safeValue);
            }
            return;
        }

        byte bufferPlace = place;
        if (bufferPlace > 0) {
            value.movingPointRight(scale);
            bufferPlace -= scale;
        } else {
            value.movingPointLeft(scale);
        }
        // Each early return skips the shift back at the end, because value has already been
        // replaced by safeValue.
        if (value.truncatePreserveOnFalse(storeSize, bufferPlace)) {
            setSizeError();
            value.make(safeValue);
            return;
        }
        if (storeBinary && overflowBinary()) {
            setSizeError();
            value.make(safeValue);
            return;
        }

        // The reverse of the shift above: a point moved right is moved left again, and one moved
        // left is moved right.
        if (bufferPlace > 0) {
            value.movingPointLeft(scale);
        } else {
            value.movingPointRight(scale);
        }
    }

    @Override
    protected void roundSE() {
        numericString = null;
        if (scale <= 0) {
            // Same flow as truncateSE, except that roundPreserve rounds instead of cutting, and a
            // true result is handled as a size error.
            if (value.roundPreserve(storeSize, place)) {
                setSizeError();
                value.make(safeValue);
            } else if (storeBinary && overflowBinary()) {
                setSizeError();
                value.make(safeValue);
            }
            return;
        }

        byte bufferPlace = place;
        if (bufferPlace > 0) {
            value.movingPointRight(scale);
            bufferPlace -= scale;
        } else {
            value.movingPointLeft(scale);
        }
        // Rounding is done on the shifted value, so it applies to the last stored digit and not to
        // the scaled-out positions.
        if (value.roundPreserve(storeSize, bufferPlace)) {
            setSizeError();
            value.make(safeValue);
            return;
        }
        if (storeBinary && overflowBinary()) {
            setSizeError();
            value.make(safeValue);
            return;
        }

        if (bufferPlace > 0) {
            value.movingPointLeft(scale);
        } else {
            value.movingPointRight(scale);
        }
    }

    @Override
    protected void truncateToMemory() {
        numericString = null;
        if (scale <= 0) {
            // With RoundOverflow on a storeBinary item, the digit limit is widened to 29 so that
            // only the byte width decides what is kept; otherwise storeSize applies first.
            if (RoundOverflow && storeBinary) {
                value.truncate(29, place);
                value.truncateBinary(length(), signPosition != 0);
            } else {
                value.truncate(storeSize, place);
                if (storeBinary) {
                    value.truncateBinary(length(), signPosition != 0);
                }
            }
            // An unsigned item cannot store a sign, so a negative result is made positive before
            // it is written; for example, -7 is stored as 7.
            if (signPosition == 0 && value.signum() < 0) {
                value.negating();
            }
            // In standard cache mode the bytes are written at once; otherwise the value is marked
            // current and dirty, and cleanAncestors is called, so the write is deferred.
            if (Cache.standard) {
                flushToMemoryNow();
            } else {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
            return;
        }

        byte bufferPlace = place;
        if (place > 0) {
            value.movingPointRight(scale);
            bufferPlace -= scale;
        } else {
            value.movingPointLeft(scale);
        }

        if (RoundOverflow && storeBinary) {
            value.truncate(29, bufferPlace);
            value.truncateBinary(length(), signPosition != 0);
        } else {
            value.truncate(storeSize, bufferPlace);
            if (storeBinary) {
                value.truncateBinary(length(), signPosition != 0);
            }
        }
        // Undoes the scale shift before the sign step and the write, which both work on the scaled
        // value.
        value.movingPoint(scale, bufferPlace);
        if (signPosition == 0 && value.signum() < 0) {
            value.negating();
        }
        if (Cache.standard) {
            flushToMemoryNow();
        } else {
            valid = true;
            dirty = true;
            cleanAncestors();
        }
    }

    @Override
    protected void truncateSEToMemory() {
        numericString = null;
        if (scale <= 0) {
            if (RoundOverflow && storeBinary) {
                // Read before the truncate call, so the test sees the Bignum scale that the value
                // arrived with.
                boolean fromDoubleConversion = value.getScale() < 0;
                // A limit of 999 digits keeps every digit, so overflowBinary sees the whole value
                // and not one already cut to storeSize.
                value.truncate(999, place);
                boolean overflow = overflowBinary();
                // For an unsigned item the overflow is retested against the signed bounds of the
                // same width, so a small negative is not treated as an overflow. Example: -5 in
                // one unsigned byte fails overflowBinary, but it lies within [-128, 127], so it is
                // truncated and later negated to 5. A value of 300 fails both tests.
                if (overflow && signPosition == 0) {
                    int idx = length() - 1;
                    overflow = value.compareTo(truncateBinaryPositive[idx]) > 0 || value.compareTo(truncateBinaryNegative[idx]) < 0;
                }
                // An overflow is handled in order of preference: with ON SIZE ERROR it flags the
                // error and restores safeValue; without it, MF mode restores safeValue silently;
                // in any other case the value is wrapped to the byte width below.
                if (overflow && onSizeErrorCond) {
                    setSizeError();
                    value.make(safeValue);
                } else if (overflow && isMFMode) {
                    value.make(safeValue);
                } else {
                    if (fromDoubleConversion) {
                        // Re-make a value that came from a double conversion from its double form.
                        double dv = value.doubleValue();
                        if (!Double.isInfinite(dv) && !Double.isNaN(dv)) {
                            value.make(dv);
                        }
                    }
                    // Keeps only what fits length() bytes, treating the item as signed when
                    // signPosition is non-zero.
                    value.truncateBinary(length(), signPosition != 0);
                }
            } else if (value.truncatePreserveOnFalse(storeSize, place)) {
                setSizeError();
                value.make(safeValue);
            } else if (storeBinary && overflowBinary()) {
                setSizeError();
                value.make(safeValue);
            }

            if (signPosition == 0 && value.signum() < 0) {
                value.negating();
            }
            if (Cache.standard) {
                flushToMemoryNow();
            } else {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
            return;
        }

        byte bufferPlace = place;
        if (bufferPlace > 0) {
            value.movingPointRight(scale);
            bufferPlace -= scale;
        } else {
            value.movingPointLeft(scale);
        }
        if (RoundOverflow && storeBinary) {
            // As on the integer path, a digit limit of 999 leaves the value whole for the overflow test.
            value.truncate(999, bufferPlace);
            // Same overflow rules as the integer path, applied to the shifted value.
            boolean overflow = overflowBinary();
            if (overflow && signPosition == 0) {
                int idx = length() - 1;
                overflow = value.compareTo(truncateBinaryPositive[idx]) > 0 || value.compareTo(truncateBinaryNegative[idx]) < 0;
            }
            // These returns also skip the shift back, the sign step and the memory write, so
            // memory keeps its previous bytes on this path.
            if (overflow && onSizeErrorCond) {
                setSizeError();
                value.make(safeValue);
                return;
            }
            if (overflow && isMFMode) {
                value.make(safeValue);
                return;
            }
            value.truncateBinary(length(), signPosition != 0);
        } else if (value.truncatePreserveOnFalse(storeSize, bufferPlace)) {
            setSizeError();
            value.make(safeValue);
            return;
        } else if (storeBinary && overflowBinary()) {
            setSizeError();
            value.make(safeValue);
            return;
        }

        // Undoes the scale shift only after all checks pass, so the unsigned negation and the
        // write see the unscaled value.
        if (bufferPlace > 0) {
            value.movingPointLeft(scale);
        } else {
            value.movingPointRight(scale);
        }
        if (signPosition == 0 && value.signum() < 0) {
            value.negating();
        }
        if (Cache.standard) {
            flushToMemoryNow();
        } else {
            valid = true;
            dirty = true;
            cleanAncestors();
        }
    }

    @Override
    protected void roundSEToMemory() {
        numericString = null;
        if (scale <= 0) {
            // Rounding counterpart of truncateSEToMemory without the RoundOverflow branch: a size
            // error from rounding or from the byte range restores safeValue.
            if (value.roundPreserve(storeSize, place)) {
                setSizeError();
                value.make(safeValue);
            } else if (storeBinary && overflowBinary()) {
                setSizeError();
                value.make(safeValue);
            }

            if (signPosition == 0 && value.signum() < 0) {
                value.negating();
            }
            if (Cache.standard) {
                flushToMemoryNow();
            } else {
                valid = true;
                dirty = true;
                cleanAncestors();
            }
            return;
        }

        byte bufferPlace = place;
        if (bufferPlace > 0) {
            value.movingPointRight(scale);
            bufferPlace -= scale;
        } else {
            value.movingPointLeft(scale);
        }

        // As in roundSE, rounding happens after the scale shift so that it applies to the stored
        // digits.
        if (value.roundPreserve(storeSize, bufferPlace)) {
            setSizeError();
            value.make(safeValue);
            return;
        }
        if (storeBinary && overflowBinary()) {
            setSizeError();
            value.make(safeValue);
            return;
        }

        if (bufferPlace > 0) {
            value.movingPointLeft(scale);
        } else {
            value.movingPointRight(scale);
        }

        if (signPosition == 0 && value.signum() < 0) {
            value.negating();
        }
        if (Cache.standard) {
            flushToMemoryNow();
        } else {
            valid = true;
            dirty = true;
            cleanAncestors();
        }
    }


    // For the binary that underlies the ODO, we need its current size in memory.
    @Override
    public Numeric odoNumeric() {
        // findOdo gives the table item whose OCCURS count depends on this variable. Its parent is
        // resized to itemSize times the current count, and each higher ancestor grows by the
        // change times its own maxIndex. Example: itemSize 4 with occurs 3 gives 12; if the parent
        // was 20, the difference is -8, and a grandparent with maxIndex 2 shrinks by 16. The table
        // item must have a parent, since the first getParent result is used without a null check.
        Variable odo = findOdo();
        if (odo != null) {
            int newSize = odo.itemSize * odo.occurs();
            odo = odo.getParent();
            int difference = newSize - odo.itemSize;
            odo.itemSize = newSize;
            for (odo = odo.getParent(); odo != null; odo = odo.getParent()) {
                difference *= odo.maxIndex;
                odo.itemSize += difference;
            }
        }
        return this;
    }

    /**
     * Create an uninitialized Binary Cobol object.
     */
    public Binary() {
        // Eight bytes is the default width until a picture or other setup changes it.
        itemSize = 8;
    }

    /**
     * Create a Binary Cobol object initialized to the given value.
     *
     * @param value The initial value for the Cobol data.
     */
    public Binary(long value) {
        super(value);
        itemSize = 8;
        // calcStoreSize is called after the value is set, so storeSize and storeBinary match the
        // default eight-byte unsigned layout.
        calcStoreSize();
    }

    /**
     * Create a Binary Cobol object that stores its data in an address stored in
     * an external Cobol data object.
     *
     * @param handle The external data object containing the address of the data.
     */
    public Binary(Handle handle) { this.handle = handle; itemSize = 6; calcStoreSize(); }

    /**
     * Create a Binary Cobol object with its own memory, initialized to the given value.
     *
     * @param longValue The initial value for the Cobol data.
     * @param signed True if the data is signed.
     * @param bytes The number of bytes of storage.
     * @param digits The number of digits, or a negative number if not given.
     */
    public Binary(long longValue, boolean signed, int bytes, int digits) {
        value = BignumUtils.newBignum(longValue);
        valid = true;
        dirty = true;
        // A signed item gets sign position 3 and an unsigned item gets 0; the other code tests
        // only for zero, and for 4 or 5 as sign-separate positions.
        signPosition = signed ? (byte) 3 : (byte) 0;
        itemSize = bytes;
        // The item owns a fresh memory block of exactly bytes length, starting at address 0.
        pointerMemory = new Memory(itemSize);
        pointerAddress = 0;
        if (digits < 0) {
            digits = -1;
        }
        storeSize = digits;
        calcStoreSize();
    }

    /**
     * Create a Binary Cobol object that stores its data in an address stored in
     * an external Cobol data object.
     *
     * @param handle The external data object containing the address of the data.
     * @param temporary True if the Cobol data object is fake data that represents
     * a CALL argument ("100" or "@100").
     */
    public Binary(Handle handle, boolean temporary) {
        this.handle = handle;
        itemSize = 6;
        if (temporary) {
            // A temporary CALL argument takes the handle number as its unsigned value in its own
            // six-byte memory block.
            value = BignumUtils.newBignum(handle.getHandleNumber());
            valid = true;
            dirty = true;
            signPosition = 0;
            pointerMemory = new Memory(itemSize);
            pointerAddress = 0;
            storeSize = 14;
        }
        calcStoreSize();
    }

    /**
     * Create a Binary Cobol object initialized with another Cobol object.
     *
     * @param pic The Cobol object used to initialize the data.
     */
    public Binary(VarInit pic) { super(pic); pic.usageSize(8); calcStoreSize(); }

    /**
     * Return the data USAGE number for BINARY.
     */
    @Override
    public int getUsageNumber() { return 3; }


    /**
     * Update the memory associated with this Binary data with its current value.
     * The value can be modified by moving data or arithmetic operations.
     */
    @Override
    public void flushToMemoryNow() {
        try {
            // With a positive scale, the stored integer comes from the shifted storeValue, and the
            // place used for conversion is reduced by scale to match it.
            if (scale > 0) {
                byte temporaryPlace = place;
                Bignum storeValue = value;
                if (place > 0) {
                    storeValue = value.movePointRight(scale);
                    temporaryPlace -= scale;
                } else {
                    storeValue = value.movePointLeft(scale);
                }
                long temp;
                // toLongAtPlace is called with temporaryPlace, the place of the shifted value.
                if (temporaryPlace == 0) {
                    temp = storeValue.longValue();
                } else {
                    temp = storeValue.toLongAtPlace(temporaryPlace);
                }
                // The write is chosen by width. One- and two-byte writes narrow the long through
                // int, so only the low bytes are kept. Widths 3, 5, 6 and 7 go through setData
                // with the length. Any width outside 1 to 8 writes nothing.
                switch (length()) {
                    case    1 :     pointerMemory.setByte(pointerAddress, (byte)(int) temp);
                                    break;
                    case    2 :     pointerMemory.setShort(pointerAddress, (short)(int) temp);
                                    break;
                    case    4 :     pointerMemory.setInt(pointerAddress, (int) temp);
                                    break;
                    case    8 :     pointerMemory.setLong(pointerAddress, temp);
                                    break;
                    case    3 :
                    case    5 :
                    case    6 :
                    case    7 :     pointerMemory.setData(pointerAddress, temp, length());
                }
                return;
            }

            // Generate bytes from the Bignum to be stored in memory.
            long temp;
            if (place == 0) {
                temp = value.longValue();
            } else {
                temp = value.toLongAtPlace(place);
            }
            switch (length()) {
                case    1 :     pointerMemory.setByte(pointerAddress, (byte)(int) temp);
                                break;
                case    2 :     pointerMemory.setShort(pointerAddress, (short)(int) temp);
                                break;
                case    4 :     pointerMemory.setInt(pointerAddress, (int) temp);
                                break;
                case    8 :     pointerMemory.setLong(pointerAddress, temp);
                                break;
                case    3 :
                case    5 :
                case    6 :
                case    7 :     pointerMemory.setData(pointerAddress, temp, length());
            }
        } catch (Exception e) {
            // Any exception during conversion or writing is reported as a COBOL runtime error that
            // names the item.
            CobolException.runtimeError("Error in BINARY storage of " + getQualifiedCobolName(), e);
        }
    }

    /**
     * Update the value of this Binary data with its current memory.  The memory 
     * can be updated through pointers and other aliased Cobol objects.
     */
    @Override
    public void fillFromMemoryNow() {
        long memoryValue;
        try {
            int len = length();

            if (scale > 0) {
                // Mirrors flushToMemoryNow: a positive place is reduced by scale so that the raw
                // integer is read at the shifted place.
                byte temporaryPlace = place;
                if (place > 0) {
                    temporaryPlace -= scale;
                }
                memoryValue = 0L;
                switch (len) {
                    case    1 :     memoryValue = pointerMemory.getByte(pointerAddress);
                                    break;
                    case    2 :     memoryValue = pointerMemory.getShort(pointerAddress);
                                    break;
                    case    3 :
                    case    5 :
                    case    6 :
                    case    7 :     memoryValue = pointerMemory.getData(pointerAddress, length());
                                    break;
                    case    4 :     memoryValue = pointerMemory.getInt(pointerAddress);
                                    break;
                    case    8 :     memoryValue = pointerMemory.getLong(pointerAddress);
                                    break;
                    // Widths outside 1 to 8 are reported as a runtime error; memoryValue then
                    // stays 0.
                    default:        CobolException.runtimeError("Unknown size of BINARY data.", null);
                                    break;
                }
                value = null;
                // A negative raw read on an unsigned item is masked to its width, so the high bit
                // counts as magnitude. Example: a one-byte item read as -1 becomes 255.
                if (signPosition == 0 && memoryValue < 0L) {
                    switch (len) {
                        case    1:  memoryValue &= 0x00FFL; break;
                        case    2:  memoryValue &= 0xFFFFL; break;
                        case    3:  memoryValue &= 0x00FFFFFFL; break;
                        case    4:  memoryValue &= 0xFFFFFFFFL; break;
                        case    5:  memoryValue &= 0x00FFFFFFFFFFL; break;
                        case    6:  memoryValue &= 0xFFFFFFFFFFFFL; break;
                        case    7:  memoryValue &= 0x00FFFFFFFFFFFFFFL; break;
                        // An 8-byte unsigned value can exceed Long.MAX_VALUE, so it is built as a
                        // Bignum from its unsigned decimal form.
                        case    8:  value = BignumUtils.newBignum(Long.toUnsignedString(memoryValue)).movePointLeft(temporaryPlace);
                                    break;
                    }
                }
                if (value == null) {
                    // Builds the Bignum from the raw integer with the given place, so the integer
                    // is read as having that many decimal digits.
                    value = BignumUtils.newBignum(memoryValue, temporaryPlace);
                }
                numericString = null;
                // Moves the point to restore the scale that flushToMemoryNow removed before
                // writing.
                value.movingPoint(scale, temporaryPlace);
                return;
            }

            // Read the bytes from memory into the Bignum.
            memoryValue = 0L;
            switch (len) {
                case    1 :     memoryValue = pointerMemory.getByte(pointerAddress);
                                break;
                case    2 :     memoryValue = pointerMemory.getShort(pointerAddress);
                                break;
                case    3 :
                case    5 :
                case    6 :
                case    7 :     memoryValue = pointerMemory.getData(pointerAddress, len);
                                break;
                case    4 :     memoryValue = pointerMemory.getInt(pointerAddress);
                                break;
                case    8 :     memoryValue = pointerMemory.getLong(pointerAddress);
                                break;
                default:        CobolException.runtimeError("Unknown size of BINARY data.", null);
                                break;
            }
            value = null;
            // Same unsigned correction as the scaled path, using place directly since no scale
            // shift applies.
            if (signPosition == 0 && memoryValue < 0L) {
                switch (len) {
                    case    1:  memoryValue &= 0x00FFL; break;
                    case    2:  memoryValue &= 0xFFFFL; break;
                    case    3:  memoryValue &= 0x00FFFFFFL; break;
                    case    4:  memoryValue &= 0xFFFFFFFFL; break;
                    case    5:  memoryValue &= 0x00FFFFFFFFFFL; break;
                    case    6:  memoryValue &= 0xFFFFFFFFFFFFL; break;
                    case    7:  memoryValue &= 0x00FFFFFFFFFFFFFFL; break;
                    // An 8-byte unsigned value can exceed Long.MAX_VALUE, so it is built as a
                    // Bignum from its unsigned decimal form.
                    case    8:  value = BignumUtils.newBignum(Long.toUnsignedString(memoryValue)).movePointLeft(place);
                                break;
                }
            }
            if (value == null) {
                value = BignumUtils.newBignum(memoryValue, place);
            }
            numericString = null;
        } catch (Exception e) {
            CobolException.runtimeError("Error in BINARY retrieval of " + getQualifiedCobolName(), e);
        }
    }
            
    /**
     * Return a Binary Cobol object that is equivalent to this Cobol object.
     * This used by polymorphic code.
     */
    public final Binary toBinary() { return this; }

    /**
     * Return the Cobol object in a Cobol numeric string (USAGE IS DISPLAY) format.
     *
     * @return The Cobol numeric string.
     */
    @Override
    public final String toNumericString() {
        // The value is refreshed from memory first, because aliased items or pointers may have
        // changed the bytes.
        updateFromMemory(false);
        if (numericString != null) {
            return numericString;
        }
        // In always-flush mode the string is not cached, so every call rebuilds it from the
        // current value.
        if (alwaysFlush) {
            return value.toString();
        }
        numericString = value.toString();
        return numericString;
    }

    /**
     * Return the Cobol object in a Cobol numeric string (USAGE IS DISPLAY) format
     * with at least the given number of digits to the left of the decimal point.
     *
     * @param desiredLength The number of digits desired to the left of the decimal point.
     * @param upToNumPicLength true if the length is to be limited to the picture length.
     * @return The Cobol numeric string.
     */
    public final String toNumericString(int desiredLength, boolean upToNumPicLength) {
        int numLength;
        if (upToNumPicLength) {
            // When limited by the picture, the width is min(desiredLength, picLength); for
            // example, 12 against a picLength of 5 gives 5.
            numLength = (desiredLength > picLength) ? picLength : desiredLength;
        } else {
            numLength = desiredLength;
        }

        updateFromMemory(false);

        // Remove the sign separate character in the storage size.
        if (signPosition == 4 || signPosition == 5) {
            numLength--;
        }

        String result = value.toString();
        // For a negative value the width grows by one for the minus sign, and zeros are put after
        // the sign. Example: -42 with numLength 5 becomes width 6, insertLength 3, giving
        // "-00042".
        if (result.charAt(0) == '-') {
            numLength++;
            int insertLength = numLength - result.length();
            if (insertLength > 0) {
                char[] resultBuffer = new char[numLength];
                resultBuffer[0] = '-';
                int length = result.length();
                for (int i = 1; i <= insertLength; i++) {
                    resultBuffer[i] = '0';
                }
                result.getChars(1, length, resultBuffer, insertLength + 1);
                if (alwaysFlush) {
                    return new String(resultBuffer);
                }
                result = new String(resultBuffer);
                return result;
            } else if (insertLength < 0) {
                // The minus sign is kept in front of the remaining digits.
                result = "-" + result.substring(1 + -insertLength);
            }
            return result;
        }

        // Positive values are left-padded with zeros or cut from the left; for example, 42 at
        // width 5 gives "00042", and 12345 at width 3 gives "345".
        int insertLength = numLength - result.length();
        if (insertLength > 0) {
            int length = result.length();
            char[] resultBuffer = new char[numLength];
            for (int i = 0; i < insertLength; i++) {
                resultBuffer[i] = '0';
            }
            result.getChars(0, length, resultBuffer, insertLength);
            if (alwaysFlush) {
                return new String(resultBuffer);
            }
            result = new String(resultBuffer);
        } else if (insertLength < 0) {
            result = result.substring(-insertLength);
        }
        return result;
    }

    // Is this data alphabetic?
    @Override
    public final boolean isAlphabetic() { return false; }

    // Is this alphabetic data all upper case?
    @Override
    public final boolean isAlphabeticUpper() { return false; }

    // Is this alphabetic data all lower case?
    @Override
    public final boolean isAlphabeticLower() { return false; }

    // Is this data numeric?
    @Override
    public boolean isNumeric(ZonedDescription zonedDescription) { return true; }

    // The following are definitions for the various toXXXString methods.

    // toDisplayString shows the numeric value, padded with leading zeroes to the
    // number of digits of the maximum value storage capacity.
    //
    // The env variable "display.5" controls how Binary is shown.  A value starting
    // with 'I' or 'i' shows the result of toString() instead.

    @Override
    public final String toDisplayString() {
        // An item redefined from a DataPointer shows the pointer address instead of a number.
        if (redefinedFrom != null && redefinedFrom instanceof DataPointer) {
            return ((DataPointer) redefinedFrom).getPointerAddressAsString();
        }
        if (displayInternal) {
            return toString();
        }
        // Calculate the number of digits needed from the number of bytes.
        int numLength = (int) Math.ceil(Math.log10(Math.pow(2.0, (double) length() * 8.0)));

        updateFromMemory(false);

        // Remove the sign separate character in the storage size.
        if (signPosition == 4 || signPosition == 5) {
            numLength--;
        }

        String result = value.toString();
        // Unlike toNumericString, a value longer than the width is returned whole, without cutting
        // digits.
        if (result.charAt(0) == '-') {
            numLength++;
            int insertLength = numLength - result.length();
            if (insertLength > 0) {
                char[] resultBuffer = new char[numLength];
                resultBuffer[0] = '-';
                int length = result.length();
                for (int i = 1; i <= insertLength; i++) {
                    resultBuffer[i] = '0';
                }
                result.getChars(1, length, resultBuffer, insertLength + 1);
                if (alwaysFlush) {
                    return new String(resultBuffer);
                }
                result = new String(resultBuffer);
                return result;
            }
        } else {
            int insertLength = numLength - result.length();
            if (insertLength > 0) {
                int length = result.length();
                char[] resultBuffer = new char[numLength];
                for (int i = 0; i < insertLength; i++) {
                    resultBuffer[i] = '0';
                }
                result.getChars(0, length, resultBuffer, insertLength);
                if (alwaysFlush) {
                    return new String(resultBuffer);
                }
                result = new String(resultBuffer);
            }
        }
        return result;
    }

    @Override
    public final String toInspectString() { return toDisplayString(); }

    @Override
    public Object getObjectParameter() {
        // The Java type is picked by byte width: 1 byte gives a byte, 2 a short, 3 or 4 an int,
        // and 5 to 8 a long; other widths defer to the superclass.
        switch (length()) {
            case    1:
                return toByte();
            case    2:
                return toShort();
            case    3:
            case    4:
                return toInt();
            case    5:
            case    6:
            case    7:
            case    8:
                return toLong();
        }
        return super.getObjectParameter();
    }

    // Returns the number of characters needed to accept this Cobol data item:
    // its digits plus one for a decimal point and one for a sign.
    @Override
    public final int getAcceptSize() {
        // Example: storeSize 5 with a positive place and a signed item gives 7 characters.
        int result = storeSize;
        if (place > 0) {
            result++;
        }
        if (signPosition != 0) {
            result++;
        }
        return result;
    }

    /**
     * Calculate the storage size (number of digits) for this Cobol data item
     * based on its PICTURE clause and USAGE BINARY.  This is called once the
     * Cobol object is fully initialized.
     */
    @Override
    public final void calcStoreSize() {
        // RoundOverflow is read into truncBin once, and isMFMode is refreshed here, so both
        // reflect the settings current at the time of this call.
        boolean truncBin = RoundOverflow;
        isMFMode = "5".equals(RuntimeEnvironment.getGlobalParameter("DT"));

        // For an unsigned item with a picture, storeSize starts at the picture digit count. With
        // RoundOverflow it is raised to the digit count of the width's unsigned maximum.
        // storeBinary is set only once storeSize reaches that count. Example: two bytes with PIC
        // 9(4) and no RoundOverflow keep storeSize 4 and cut by decimal digits; with
        // RoundOverflow, storeSize becomes 5 and storeBinary is set. Nothing here clears
        // storeBinary.
        if (signPosition == 0) {
            if (picLength > 0) {
                storeSize = picLength;
                // The thresholds are the digit counts of the unsigned maxima table: 255 has 3
                // digits, 16777215 has 8, and 18446744073709551615 has 20.
                switch (length()) {
                    case    1:
                        if (truncBin && storeSize < 3)  storeSize = 3;
                        if (storeSize >= 3)             storeBinary = true;
                        break;
                    case    2:
                        if (truncBin && storeSize < 5)  storeSize = 5;
                        if (storeSize >= 5)             storeBinary = true;
                        break;
                    case    3:
                        if (truncBin && storeSize < 8)  storeSize = 8;
                        if (storeSize >= 8)             storeBinary = true;
                        break;
                    case    4:
                        if (truncBin && storeSize < 10) storeSize = 10;
                        if (storeSize >= 10)            storeBinary = true;
                        break;
                    case    5:
                        if (truncBin && storeSize < 13) storeSize = 13;
                        if (storeSize >= 13)            storeBinary = true;
                        break;
                    case    6:
                        if (truncBin && storeSize < 15) storeSize = 15;
                        if (storeSize >= 15)            storeBinary = true;
                        break;
                    case    7:
                        if (truncBin && storeSize < 17) storeSize = 17;
                        if (storeSize >= 17)            storeBinary = true;
                        break;
                    case    8:
                        if (truncBin && storeSize < 20) storeSize = 20;
                        if (storeSize >= 20)            storeBinary = true;
                        break;
                }
                return;
            }
            
            // Without a picture, the full byte range is used, with storeSize equal to the digit
            // count of the unsigned maximum for that width.
            storeBinary = true;
            switch (length()) {
                case    1: storeSize = 3; return;
                case    2: storeSize = 5; return;
                case    3: storeSize = 8; return;
                case    4: storeSize = 10; return;
                case    5: storeSize = 13; return;
                case    6: storeSize = 15; return;
                case    7: storeSize = 17; return;
                case    8: storeSize = 20; return;
            }
            return;
        } else {
            if (picLength > 0) {
                storeSize = picLength;
                // The signed thresholds follow the positive maxima table instead, so 3 bytes use 7
                // digits (8388607), 5 use 12 (549755813887), and 8 use 19 (Long.MAX_VALUE).
                switch (length()) {
                    case    1:
                        if (truncBin && storeSize < 3)  storeSize = 3;
                        if (storeSize >= 3)             storeBinary = true;
                        break;
                    case    2:
                        if (truncBin && storeSize < 5)  storeSize = 5;
                        if (storeSize >= 5)             storeBinary = true;
                        break;
                    case    3:
                        if (truncBin && storeSize < 7)  storeSize = 7;
                        if (storeSize >= 7)             storeBinary = true;
                        break;
                    case    4:
                        if (truncBin && storeSize < 10) storeSize = 10;
                        if (storeSize >= 10)            storeBinary = true;
                        break;
                    case    5:
                        if (truncBin && storeSize < 12) storeSize = 12;
                        if (storeSize >= 12)            storeBinary = true;
                        break;
                    case    6:
                        if (truncBin && storeSize < 15) storeSize = 15;
                        if (storeSize >= 15)            storeBinary = true;
                        break;
                    case    7:
                        if (truncBin && storeSize < 17) storeSize = 17;
                        if (storeSize >= 17)            storeBinary = true;
                        break;
                    case    8:
                        if (truncBin && storeSize < 19) storeSize = 19;
                        if (storeSize >= 19)            storeBinary = true;
                        break;
                }
                return;
            }

            storeBinary = true;
            switch (length()) {
                case    1: storeSize = 3; return;
                case    2: storeSize = 5; return;
                case    3: storeSize = 7; return;
                case    4: storeSize = 10; return;
                case    5: storeSize = 12; return;
                case    6: storeSize = 15; return;
                case    7: storeSize = 17; return;
                case    8: storeSize = 19; return;
            }
        }
    }

    @Override
    public int getArgumentType() {
        return (signPosition == 0) ? 12 : 11;
    }

    @Override
    public byte [] getArgument() {
        // The current value is refreshed from memory and then packed into exactly length() bytes
        // for the call.
        updateFromMemory(false);
        return ConvertData.nativeLongToGivenBytes(value.longValue(), length());
    }

    @Override
    public void setArgument(byte [] data) {
        setDirtyNoFill();
        // The caller's bytes are converted with nativeBytesToLong whatever the item's width, then
        // written back through updateToMemory.
        value.make(ConvertData.nativeBytesToLong(data));
        updateToMemory();
    }

    /**
     * Return the promoted COBOL type for this data.
     *
     * @return The promoted COBOL type of the data.
     */
    @Override
    public int getType() {
        return getBasicType(48);
    }
}
