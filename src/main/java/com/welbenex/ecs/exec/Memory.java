package com.welbenex.ecs.exec;

import java.io.Serializable;

/**
 * A block of program storage (a data section or one item's own bytes). Variables live in it at an
 * address and a length. Multi-byte numbers are read and written big-endian (the COBOL COMP form)
 * or, by the ...Reverse methods, little-endian (native COMP-5). The decimal point, comma,
 * currency sign and collating sequence in force for the program are kept here, with global
 * defaults for new memory.
 */
public class Memory implements Serializable {
    private static final long serialVersionUID = 1L;

    /** HIGH-VALUES and LOW-VALUES as byte values. */
    public static final int HIGH = 0xFF;
    public static final int LOW = 0x00;

    private static char globalDecimal = '.';
    private static char globalComma = ',';
    private static char globalCurrency = '$';
    private static String globalCollatingSequence = null;

    protected byte[] memory;
    protected String programName;
    protected String[] dataSectionNames;
    public boolean alwaysFlush = false;
    protected boolean odoSlideMode = false;
    protected boolean dynamic = false;
    protected boolean shared = false;
    /**
     * Copied from the globals at construction; later global changes do not affect existing memory.
     */
    private char decimal = globalDecimal;
    private char comma = globalComma;
    private char currency = globalCurrency;
    private String collatingSequence = globalCollatingSequence;

    public Memory() {
        this(0, new String[0]);
    }

    public Memory(int setAvailableMemory) {
        this(setAvailableMemory, new String[0]);
    }

    public Memory(int setAvailableMemory, String... dataSectionName) {
        // A negative size gives empty memory.
        memory = new byte[Math.max(setAvailableMemory, 0)];
        dataSectionNames = dataSectionName;
    }

    public Memory(int setAvailableMemory, String dataSectionName) {
        this(setAvailableMemory, new String[] { dataSectionName });
    }

    public Memory(byte[] data) {
        // The array is used as is, not copied, so writes land in the caller's array until ensure
        // replaces it.
        memory = data;
    }

    public Memory(boolean decimalIsComma) {
        this(0, decimalIsComma);
    }

    public Memory(int setAvailableMemory, boolean decimalIsComma) {
        this(setAvailableMemory, new String[0]);
        setDecimalIsComma(decimalIsComma);
    }

    public Memory(int setAvailableMemory, String programName, boolean decimalIsComma) {
        this(setAvailableMemory, decimalIsComma);
        this.programName = programName;
    }

    public Memory(byte[] data, boolean decimalIsComma) {
        this(data);
        setDecimalIsComma(decimalIsComma);
    }

    /**
     * False leaves the values taken from the globals, rather than resetting them to '.' and ','.
     */
    private void setDecimalIsComma(boolean decimalIsComma) {
        if (decimalIsComma) {
            decimal = ',';
            comma = '.';
        }
    }

    // ------------- notification of the variables that buffer their value -------------
    public void removeNotify(Variable v) {
    }

    public void addNotifyChildren(Variable v) {
    }

    public void addNotify(Variable v) {
    }

    public Memory setODOSlideMode() {
        odoSlideMode = true;
        return this;
    }

    public boolean isODOSlideMode() {
        return odoSlideMode;
    }

    /** Grows the storage so that it holds at least size bytes (new bytes are zero). */
    protected void ensure(int size) {
        // Never shrinks. Growing swaps in a new array, so an array earlier passed in or returned
        // by getBytes() stops being this memory's storage, and isSetTo turns false for it.
        if (size > memory.length) {
            byte[] grown = new byte[size];
            System.arraycopy(memory, 0, grown, 0, memory.length);
            memory = grown;
        }
    }

    /** The number of bytes this memory holds. */
    public int getTopOfMemory() {
        return memory.length;
    }

    /** The number of bytes this memory holds, at least minimum (the memory grows to it). */
    public int getTopOfMemory(int minimum) {
        ensure(minimum);
        return memory.length;
    }

    public long getMemoryBasePointer() {
        return 0L;
    }

    // ------------- bytes -------------
    public byte getByte(int address) {
        return memory[address];
    }

    public void setByte(int address, byte value) {
        memory[address] = value;
    }

    public byte getByteReverse(int address) {
        return memory[address];
    }

    public void setByteReverse(int address, byte value) {
        memory[address] = value;
    }

    public char getChar(int address) {
        // The mask makes bytes 0x80 to 0xFF read as 128 to 255 instead of negative values.
        return (char) (memory[address] & 0xFF);
    }

    public void setChar(int address, char value) {
        memory[address] = (byte) value;
    }

    public byte[] getBytes(int address, int length) {
        byte[] result = new byte[length];
        System.arraycopy(memory, address, result, 0, length);
        return result;
    }

    public byte[] getBytes() {
        // The backing array itself, so writes to it change this memory.
        return memory;
    }

    /** Fills length bytes from address with value. */
    public void set(int address, int length, byte value) {
        // The end is exclusive; a negative length throws IllegalArgumentException.
        java.util.Arrays.fill(memory, address, address + length, value);
    }

    /** Fills size bytes from from with the memory's padding (binary zeros here). */
    public void pad(int from, int size) {
        if (size > 0)
            java.util.Arrays.fill(memory, from, from + size, (byte) 0);
    }

    /** Access to storage outside the Java heap, for memory kept at native addresses. */
    protected static sun.misc.Unsafe getUnsafe() {
        // A failure to reach the field becomes IllegalStateException.
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (sun.misc.Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no native memory access", e);
        }
    }

    public void fill(byte value) {
        java.util.Arrays.fill(memory, value);
    }

    public void fillSpace() {
        fill(Variable.SPACE_BYTE);
    }

    /** Copies length bytes of source (from sourceOffset) into this memory at address. */
    public void copy(byte[] source, int sourceOffset, int address, int length) {
        System.arraycopy(source, sourceOffset, memory, address, length);
    }

    /** Copies length bytes of this memory at address into dest (at destOffset). */
    public void copy(int address, byte[] dest, int destOffset, int length) {
        System.arraycopy(memory, address, dest, destOffset, length);
    }

    /** Copies length bytes of source memory (at sourceAddress) into this memory at address. */
    public void copy(Memory source, int sourceAddress, int address, int length) {
        System.arraycopy(source.memory, sourceAddress, memory, address, length);
    }

    /** Copies length bytes of this memory at address into dest memory at destAddress. */
    public void copy(int address, Memory dest, int destAddress, int length) {
        System.arraycopy(memory, address, dest.memory, destAddress, length);
    }

    /** The items that buffer values of the bytes of v drop them (after v's bytes changed). */
    public void invalidateCache(Variable v) {
    }

    /** True when this memory is the array data itself (an item bound to it reads and writes there). */
    public boolean isSetTo(byte[] data) {
        return memory == data;
    }

    // ------------- big-endian binary (COMP) -------------
    public short getShort(int address) {
        // For example, bytes 0x12 0x34 give 0x1234, and 0xFF 0xFE give -2.
        return (short) (((memory[address] & 0xFF) << 8) | (memory[address + 1] & 0xFF));
    }

    public void setShort(int address, short value) {
        memory[address] = (byte) (value >> 8);
        memory[address + 1] = (byte) value;
    }

    public int getInt(int address) {
        return (int) getData(address, 4);
    }

    public void setInt(int address, int value) {
        setData(address, value, 4);
    }

    public long getLong(int address) {
        return getData(address, 8);
    }

    public void setLong(int address, long value) {
        setData(address, value, 8);
    }

    /** Reads length bytes (1 to 8) big-endian as a signed number. */
    public long getData(int address, int length) {
        // The first byte is taken signed, so the result is sign-extended. For example, 0xFF 0x85
        // with length 2 gives -123. Lengths over 8 shift the leading bytes out.
        long result = memory[address];
        for (int i = 1; i < length; i++)
            result = (result << 8) | (memory[address + i] & 0xFF);
        return result;
    }

    /** Writes the low length bytes of value big-endian. */
    public void setData(int address, long value, int length) {
        // Bytes above length are dropped; for example, 300 with length 1 stores 0x2C, and 0x1234
        // with length 2 stores 0x12 0x34.
        for (int i = length - 1; i >= 0; i--) {
            memory[address + i] = (byte) value;
            value >>= 8;
        }
    }

    // ------------- little-endian binary (COMP-5, native) -------------
    public short getShortReverse(int address) {
        return (short) getDataReverse(address, 2);
    }

    public void setShortReverse(int address, short value) {
        setDataReverse(address, value, 2);
    }

    public int getIntReverse(int address) {
        return (int) getDataReverse(address, 4);
    }

    public void setIntReverse(int address, int value) {
        setDataReverse(address, value, 4);
    }

    public long getLongReverse(int address) {
        return getDataReverse(address, 8);
    }

    public void setLongReverse(int address, long value) {
        setDataReverse(address, value, 8);
    }

    public float getFloatReverse(int address) {
        return Float.intBitsToFloat(getIntReverse(address));
    }

    public void setFloatReverse(int address, float value) {
        setIntReverse(address, Float.floatToIntBits(value));
    }

    public double getDoubleReverse(int address) {
        return Double.longBitsToDouble(getLongReverse(address));
    }

    public void setDoubleReverse(int address, double value) {
        setLongReverse(address, Double.doubleToLongBits(value));
    }

    public float getFloat(int address) {
        return Float.intBitsToFloat(getInt(address));
    }

    public void setFloat(int address, float value) {
        setInt(address, Float.floatToIntBits(value));
    }

    public double getDouble(int address) {
        return Double.longBitsToDouble(getLong(address));
    }

    public void setDouble(int address, double value) {
        setLong(address, Double.doubleToLongBits(value));
    }

    /** A COMP-1 in IBM 370 hexadecimal floating-point form (big-endian). */
    public float getFloat370(int address) {
        return Float.intBitsToFloat(ConvertData.f370toIEEE(getInt(address)));
    }

    public void setFloat370(int address, float value) {
        setInt(address, ConvertData.fIEEEto370(value));
    }

    /** A COMP-2 in IBM 370 hexadecimal floating-point form (big-endian). */
    public double getDouble370(int address) {
        return Double.longBitsToDouble(ConvertData.d370toIEEE(getLong(address)));
    }

    public void setDouble370(int address, double value) {
        setLong(address, ConvertData.dIEEEto370(value));
    }

    /** Reads length bytes (1 to 8) little-endian as a signed number. */
    public long getDataReverse(int address, int length) {
        // The last byte is the most significant and is taken signed; for example, 0x85 0xFF with
        // length 2 gives -123.
        long result = memory[address + length - 1];
        for (int i = length - 2; i >= 0; i--)
            result = (result << 8) | (memory[address + i] & 0xFF);
        return result;
    }

    /** Writes the low length bytes of value little-endian. */
    public void setDataReverse(int address, long value, int length) {
        // For example, 0x1234 with length 2 stores 0x34 0x12.
        for (int i = 0; i < length; i++) {
            memory[address + i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Writes out the values that variables in this memory still hold unwritten before v reads or
     * after v changed. Every variable here writes through at once, so nothing is pending.
     */
    public void flushToMemory(Variable v, boolean beforeRead) {
    }

    // ------------- state -------------
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic() {
        dynamic = true;
    }

    public boolean isShared() {
        return shared;
    }

    public String getProgramName() {
        return programName;
    }

    // ------------- SPECIAL-NAMES: DECIMAL-POINT, currency sign, collating sequence -------------
    public char getDecimal() {
        return decimal;
    }

    public void setDecimal(char decimal) {
        this.decimal = decimal;
    }

    public char getComma() {
        return comma;
    }

    public void setComma(char comma) {
        this.comma = comma;
    }

    public char getCurrency() {
        return currency;
    }

    public void setCurrency(char currency) {
        this.currency = currency;
    }

    public String getCollatingSequence() {
        return collatingSequence;
    }

    public void setCollatingSequence(String collatingSequence) {
        this.collatingSequence = collatingSequence;
    }

    public static char getGlobalDecimal() {
        return globalDecimal;
    }

    public static void setGlobalDecimal(char c) {
        globalDecimal = c;
    }

    public static char getGlobalComma() {
        return globalComma;
    }

    public static void setGlobalComma(char c) {
        globalComma = c;
    }

    public static char getGlobalCurrency() {
        return globalCurrency;
    }

    public static void setGlobalCurrency(char c) {
        globalCurrency = c;
    }

    public static void setGlobalCollatingSequence(String s) {
        globalCollatingSequence = s;
    }

    @Override
    public String toString() {
        // The identity hash tells apart memories of the same program.
        if (programName != null)
            return "Memory (" + programName + ": " + System.identityHashCode(this) + ")";
        return "Memory (" + System.identityHashCode(this) + ")";
    }
}
