package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A COBOL data item. Its bytes live in a Memory at an address (pointerMemory, pointerAddress) and
 * a length (itemSize). A plain Variable is an alphanumeric item (PIC X) or a group; the numeric
 * usages (Numeric and its subclasses: display, packed, binary, float) keep their value in a
 * Bignum and write it to the same bytes. Items are linked as a tree (parent, first child, next
 * sibling); an item under an OCCURS has maxIndex occurrences of itemSize bytes each.
 * <p>
 * MOVE to an alphanumeric item is left-justified, padded with spaces and truncated on the right;
 * a group move copies bytes. Alphanumeric comparison pads the shorter operand with spaces.
 * HIGH-VALUES, LOW-VALUES, SPACES and ZEROES fill the whole item.
 */
public class Variable implements IDatatype, Cloneable, Serializable, comparableByteArray {
    private static final long serialVersionUID = 1L;

    // ------------- global settings -------------
    public static final byte SPACE_BYTE = 0x20;
    /** Charset of the bytes in memory (one byte per character). */
    public static Charset memoryCharset = StandardCharsets.ISO_8859_1;
    /** Charset of Java text outside memory. */
    public static Charset defaultCharset = Charset.defaultCharset();
    /** ROUNDED and truncation of binary items to their full binary range (TRUNC(BIN)). */
    public static boolean RoundOverflow = false;
    /**
     * TRUNC(STD): a result too large for the picture is truncated even when the statement has ON
     * SIZE ERROR. Off by default: on a size error the receiving item keeps its value.
     */
    public static boolean TruncateDecimal = false;
    /** Subscripts are checked against the OCCURS bounds. */
    public static boolean boundsCheck = true;
    public static boolean callCancelCacheDebug = false;
    /** Packed fields are checked for valid sign nibbles when read (a data exception if not). */
    public static boolean numericValdityChecking = false;
    /** Numeric arguments are handed to native calls as binary ints. */
    public static boolean ConvertNumericsToInt = false;
    private static boolean callCancelCacheEnabled = false;
    private static boolean bufferOverrun = false;
    private static boolean bufferStrategyCheck = false;
    private static boolean dataTypeMF = false;
    private static int packedSignEncoding = 0;
    private static String byteEncoding = null;
    private static String internationalEncoding = "UTF-16BE";
    /** Counts modification passes, so each overlapping item is refreshed once per pass. */
    public static final ThreadLocal<Long> ModifyOnce = ThreadLocal.withInitial(() -> Long.valueOf(0L));

    /** The figurative constants HIGH-VALUES and LOW-VALUES (all bytes 0xFF / 0x00). */
    public static final Variable HIGH_VALUES = figurative((byte) Memory.HIGH);
    public static final Variable LOW_VALUES = figurative((byte) Memory.LOW);
    public static final String HIGH_VALUES_STRING = "\u00ff";

    // ------------- flag bits -------------
    /** The item is numeric (any numeric usage). */
    public static final int FLAG_NUMERIC = 0x4000000;
    /** The item is signed. */
    public static final int FLAG_SIGNED = 0x400000;
    /** OCCURS DEPENDING ON applies to the item. */
    public static final int FLAG_ODO = 0x10000;
    /** JUSTIFIED RIGHT. */
    public static final int FLAG_JUSTIFIED = 0x100;
    /** REDEFINES another item. */
    public static final int FLAG_REDEFINES = 0x200;
    /** FILLER. */
    public static final int FLAG_FILLER = 0x400;
    /** Figurative constant: a move fills the whole target with its pattern. */
    private static final int FLAG_FIGURATIVE = 0x1;
    private static final int FLAG_NULL = 0x2;
    private static final int FLAG_TABLE_ELEMENT = 0x4;
    private static final int FLAG_INTERNATIONAL = 0x8;
    private static final int FLAG_EXTERNAL = 0x10;
    private static final int FLAG_SCREEN = 0x20;

    // ------------- storage -------------
    public transient Memory pointerMemory;
    public int pointerAddress;
    /** Size in bytes of one occurrence. */
    public int itemSize;
    /** Size in bytes of the largest occurrence (variable-length groups). */
    public int maxItemSize;
    /** Digits of the picture (numeric) or characters (alphanumeric). */
    public int picLength;
    /** Decimal places (digits right of the implied point). */
    public byte place;
    /** P scaling positions. */
    public byte scale;
    /** 0 unsigned, 2 leading embedded, 3 trailing embedded, 4 leading separate, 5 trailing separate. */
    public byte signPosition;
    public int flagBits;
    public boolean valid;
    public boolean dirty;
    public boolean alwaysFlush = true;
    public transient String numericString;

    // ------------- structure -------------
    public Variable parent;
    public Variable child;
    public Variable sibling;
    protected String name;
    public Variable redefinedFrom;
    public List<Variable> redefinedTo;
    /** Occurrences of this item (OCCURS n), 1 when not a table. */
    public int maxIndex = 1;
    public int minIndex = 1;
    public boolean isUnbounded;
    public boolean odoNoSlide;
    /** 1 for a RENAMES (level 66) item. */
    public int isRenames;
    public Variable dependingOn;
    /** Elements of an array of this item built by createArray/createNumericArray. */
    public Object[] arrayChild;
    public transient Subscript subscriptChild;
    public transient Variable notify;
    public transient Handle handle;
    public VarInit varInit;
    protected List<VarInit> varInits;
    public String watchpointValue;
    /** The VALUE the item was declared with. */
    protected Object initValue;
    public boolean shared;
    public int sharedBaseAddr;
    /** Other items at the same address (kept by SmartMemory). */
    public ArrayList<Variable> commonAddr;
    private boolean sizeError;
    private String format;
    private Object guiObject;
    private int eventHandler;
    private ScreenProperty screenProperty;
    private String identifier;
    private Variable fromVariable;
    private Variable toVariable;
    private boolean preferredKey;
    private boolean sqlDateTimeInferred;
    private boolean ibmNumericMove;

    // ------------- construction -------------
    public Variable() {
    }

    /** An alphanumeric item holding the text (its own memory, as long as the text). */
    public Variable(String value) {
        // A null text gives an empty item of length 0.
        if (value == null)
            value = "";
        allocate(value.length());
        picLength = itemSize;
        setString(value);
    }

    public Variable(Character value) {
        this(String.valueOf(value.charValue()));
    }

    /** An alphanumeric item of size bytes, filled with spaces. */
    public Variable(int size) {
        allocate(size);
        picLength = size;
        pointerMemory.set(0, size, SPACE_BYTE);
    }

    public Variable(byte[] data) {
        itemSize = data.length;
        maxItemSize = itemSize;
        picLength = itemSize;
        pointerMemory = new Memory(data);
    }

    /** An alphanumeric item with the characters (its own memory). */
    public Variable(char[] value) {
        this(new String(value));
    }

    /** A copy of the item's current bytes in memory of its own. */
    public Variable(Variable other) {
        this(other.getBytes().clone());
        name = other.name;
        format = other.format;
        // Only the INTERNATIONAL and JUSTIFIED flags are copied, so the copy is never a figurative
        // constant, a table element or null.
        flagBits = other.flagBits & (FLAG_INTERNATIONAL | FLAG_JUSTIFIED);
    }

    /** An alphanumeric view of length bytes of the memory at address. */
    public Variable(Memory memory, int address, int length) {
        pointerMemory = memory;
        pointerAddress = address;
        itemSize = length;
        maxItemSize = length;
        picLength = length;
    }

    /**
     * A literal item from a value of any kind: text, number, bytes, characters or another item; of
     * a list of values (VALUE a b ...), the first.
     */
    public Variable(Object value) {
        this(literalBytes(value));
    }

    private static byte[] literalBytes(Object value) {
        // An empty list gives "", which makes an item of length 0.
        if (value instanceof Object[])
            value = ((Object[]) value).length > 0 ? ((Object[]) value)[0] : "";
        if (value instanceof byte[])
            return ((byte[]) value).clone();
        if (value instanceof Variable)
            return ((Variable) value).getBytes().clone();
        if (value instanceof char[])
            return new String((char[]) value).getBytes(memoryCharset);
        return String.valueOf(value).getBytes(memoryCharset);
    }

    /** Used by numeric subclasses built from a picture and an initial value. */
    public Variable(String setPic, String setValue) {
        if (setPic != null)
            format = setPic;
    }

    /** A literal of the picture holding the value (a control's value under its item's picture). */
    public Variable(String setPic, String setValue, boolean literal) {
        this(setValue);
        format = setPic;
    }

    /** An item described by its VarInit: size, name, digits, places, flags and links. */
    public Variable(VarInit pic) {
        // setPicture runs first so the item has its size and memory before the VarInit is recorded
        // in a fresh list.
        setPicture(pic);
        resetVarInit().add(pic);
    }

    private static Variable figurative(byte b) {
        Variable v = new Variable(new byte[] { b });
        v.flagBits |= FLAG_FIGURATIVE;
        return v;
    }

    private void allocate(int size) {
        itemSize = size;
        maxItemSize = size;
        pointerMemory = new Memory(size);
        pointerAddress = 0;
    }

    /**
     * Sets the item up over the bytes at offset (a data type made at run time): its length,
     * decimal places, P scaling and picture digits; a signed type code (bit 2) makes it signed.
     */
    public void dynamicType(int type, byte[] memory, int offset, int length, int decimalPositions, int scale,
            int pictureLength) {
        pointerMemory = new Memory(memory);
        pointerAddress = offset;
        itemSize = length;
        maxItemSize = length;
        place = (byte) decimalPositions;
        this.scale = (byte) scale;
        picLength = pictureLength > 0 ? pictureLength : length;
        // Bit 2 of the type code marks a signed type. An unsigned numeric then gets sign position
        // 3 (trailing embedded), while a position already set is kept.
        if (this instanceof Numeric && (type & 2) != 0 && signPosition == 0)
            signPosition = 3;
        if (this instanceof BignumType)
            ((BignumType) this).calcStoreSize();
        // Any value cached from the previous bytes is dropped here.
        reset();
    }

    /** Takes size, name, digits, places, flags and links from the picture. */
    protected void setPicture(VarInit pic) {
        varInit = pic;
        if (pic.getName() != null)
            name = pic.getName();
        // A size of 0 or less in the VarInit keeps the current itemSize.
        if (pic.hasItemSize())
            itemSize = pic.getItemSize();
        if (maxItemSize < itemSize)
            maxItemSize = itemSize;
        // Only a positive digit count is taken. Otherwise an earlier picLength is kept, and a
        // picLength of 0 falls back to the byte size.
        if (pic.getNumDigits() > 0)
            picLength = pic.getNumDigits();
        else if (picLength == 0)
            picLength = itemSize;
        // A place or scale of -1 in the VarInit means it was not given, so an explicit 0 still
        // overrides.
        if (pic.getPlace() >= 0)
            place = pic.getPlace();
        if (pic.getScale() >= 0)
            scale = pic.getScale();
        flagBits |= pic.getFlags();
        // OCCURS takes effect only when max is above 1, and a min below 0 is raised to 0.
        if (pic.getMax() > 1) {
            maxIndex = pic.getMax();
            minIndex = Math.max(pic.getMin(), 0);
        }
        isUnbounded = pic.isUnbounded();
        if (pic.getParent() != null)
            parent = pic.getParent();
        if (pic.getChild() != null)
            child = pic.getChild();
        if (pic.getSibling() != null)
            sibling = pic.getSibling();
        if (pic.getRedefines() != null) {
            redefinedFrom = pic.getRedefines();
            flagBits |= FLAG_REDEFINES;
        }
        // Memory given in the VarInit is used at its offset. Otherwise a table item gets room for
        // every occurrence, so itemSize 10 with max 5 allocates 50 bytes.
        if (pic.getMemory() != null) {
            pointerMemory = pic.getMemory();
            pointerAddress = pic.getOffset();
        } else if (pointerMemory == null && itemSize > 0) {
            pointerMemory = new Memory(itemSize * Math.max(maxIndex, 1));
            pointerAddress = 0;
        }
        if (pic.isInternational())
            flagBits |= FLAG_INTERNATIONAL;
    }

    protected Variable reset() {
        valid = false;
        dirty = false;
        numericString = null;
        return this;
    }

    protected List<VarInit> resetVarInit() {
        varInits = new ArrayList<>();
        return varInits;
    }

    /**
     * Declares the item in memory at offset, length bytes, with its name, picture digits,
     * initial value, parent, first child, next sibling and flag bits.
     */
    public Variable declare(Memory mem, int offset, int length, String name, Integer digits, Object initialValue,
            Variable parent, Variable child, Variable sibling, int flags) {
        pointerMemory = mem;
        pointerAddress = offset;
        itemSize = length;
        maxItemSize = length;
        this.name = name;
        picLength = digits != null ? digits.intValue() : length;
        this.parent = parent;
        this.child = child;
        this.sibling = sibling;
        flagBits |= flags;
        if (this instanceof Numeric) {
            flagBits |= FLAG_NUMERIC;
            // A signed numeric item without a sign position gets 3 (trailing embedded).
            if ((flags & FLAG_SIGNED) != 0 && signPosition == 0)
                signPosition = 3;
        }
        // This tells the memory where the item ends, as prepareMemoryForWrite does before each
        // write.
        if (mem != null)
            mem.getTopOfMemory(offset + length);
        if (this instanceof BignumType)
            ((BignumType) this).calcStoreSize();
        reset();
        // initValue keeps the VALUE even when it is null; only a non-null value is moved in.
        initValue = initialValue;
        if (initialValue != null)
            initialize(initialValue);
        return this;
    }

    /** Declares this item over the storage of at: its memory, address and length (an overlay, no initial value). */
    public Variable declare(Variable at) {
        return declare(at.getMemory(), at.getAddress(), at.length(), at.getName(), null, null, null, null, null, 0);
    }

    /** As declare, with the decimal places and the P scaling of a numeric item. */
    public Variable declare(Memory mem, int offset, int length, String name, Integer digits, Object initialValue,
            Variable parent, Variable child, Variable sibling, int flags, int place, int scale) {
        this.place = (byte) place;
        this.scale = (byte) scale;
        return declare(mem, offset, length, name, digits, initialValue, parent, child, sibling, flags);
    }

    /** As declare, for an item with OCCURS min TO max [DEPENDING ON dependingOn]. */
    public Variable declare(Memory mem, int offset, int length, String name, Integer digits, Object initialValue,
            Variable parent, Variable child, Variable sibling, int flags, int min, int max, Variable dependingOn) {
        minIndex = min;
        maxIndex = max;
        this.dependingOn = dependingOn;
        if (dependingOn != null)
            flags |= FLAG_ODO;
        // The base declare gets no initial value, so the VALUE below goes into every occurrence
        // and not only the first.
        declare(mem, offset, length, name, digits, null, parent, child, sibling, flags);
        // The end of the whole table is reported, so offset 100, length 10 and max 5 give 150.
        if (mem != null)
            mem.getTopOfMemory(offset + length * Math.max(max, 1));
        if (initialValue != null)
            for (int i = 1; i <= max; i++)
                subscript(i).initialize(initialValue);
        return this;
    }

    /** Sets the VALUE clause: text, a number, a Variable or a byte pattern. */
    protected void initialize(Object initialValue) {
        // Integer and Long are tested before Number so they move as whole numbers. Any other
        // Number goes through double, and types not listed here are ignored.
        if (initialValue instanceof String)
            move((String) initialValue);
        else if (initialValue instanceof Variable)
            move((Variable) initialValue);
        else if (initialValue instanceof Integer)
            move(((Integer) initialValue).intValue());
        else if (initialValue instanceof Long)
            move(((Long) initialValue).longValue());
        else if (initialValue instanceof Number)
            move(((Number) initialValue).doubleValue());
        else if (initialValue instanceof byte[])
            move((byte[]) initialValue);
        else if (initialValue instanceof Character)
            move(((Character) initialValue).charValue());
    }

    /** INITIALIZE: alphanumeric items to spaces, numeric items to zero, through every child. */
    public void initialize() {
        if (isGroup()) {
            // A child that occurs is initialized one occurrence at a time through subscript, since
            // its own bytes cover only the first occurrence.
            for (Variable c = child; c != null; c = c.sibling)
                for (int i = 1; i <= c.maxIndex; i++)
                    (c.maxIndex > 1 ? c.subscript(i) : c).initialize();
        } else if (this instanceof Numeric)
            move(0);
        else
            moveSpaces();
    }

    // ------------- structure -------------
    public Variable getParent() {
        return parent;
    }

    public Variable getChild() {
        return child;
    }

    public Variable getSibling() {
        return sibling;
    }

    public void setChild(Variable c) {
        child = c;
    }

    public void setSibling(Variable s) {
        sibling = s;
    }

    public boolean isGroup() {
        return child != null;
    }

    public boolean isElementary() {
        return child == null;
    }

    public boolean isArray() {
        // This is also true for a single item whose elements were built by createArray.
        return maxIndex > 1 || arrayChild != null;
    }

    public int getChildrenCount() {
        int n = 0;
        for (Variable c = child; c != null; c = c.sibling)
            n++;
        return n;
    }

    public Variable getChild(int index) {
        Variable c = child;
        // Index 0 is the first child, and an index past the last child gives null.
        for (int i = 0; c != null && i < index; i++)
            c = c.sibling;
        return c;
    }

    /** The direct children of this group; a child that OCCURS gives each of its occurrences as an item. */
    public List<Variable> getChildrenWithArrayElementsAsItems() {
        List<Variable> list = new ArrayList<>();
        for (Variable c = child; c != null; c = c.sibling) {
            if (c.maxIndex > 1)
                for (int i = 1; i <= c.maxIndex; i++)
                    list.add(c.subscript(i));
            else
                list.add(c);
        }
        return list;
    }

    /** Elementary items of this group in storage order (this item when elementary). */
    public List<Variable> getElementaryItems() {
        List<Variable> list = new ArrayList<>();
        if (child == null)
            list.add(this);
        else
            for (Variable c = child; c != null; c = c.sibling)
                list.addAll(c.getElementaryItems());
        return list;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A list of items treated as one (VariableList). */
    public boolean isVariableList() {
        return false;
    }

    /** The key item of a record held in tempBytes (for keys made of several items). */
    Variable createKeyFromBytes(byte[] tempBytes, int masterRecordAddress) {
        return new Variable(tempBytes);
    }

    public String getHyphenName() {
        // For example, "ws_total" gives "WS-TOTAL".
        return name == null ? null : name.replace('_', '-').toUpperCase();
    }

    /** NAME OF PARENT OF ... as COBOL writes it. */
    public String getQualifiedCobolName() {
        // An item C in group B in record A gives "C OF B OF A". Parents without a name are left
        // out.
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        for (Variable p = parent; p != null; p = p.parent)
            if (p.name != null)
                sb.append(" OF ").append(p.name);
        return sb.toString();
    }

    public String getQualifiedName() {
        // The same item gives "A.B.C", outermost first.
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        for (Variable p = parent; p != null; p = p.parent)
            if (p.name != null)
                sb.insert(0, p.name + ".");
        return sb.toString();
    }

    public boolean isFiller() {
        // An item with no name also counts as FILLER.
        return (flagBits & FLAG_FILLER) != 0 || name == null || "FILLER".equalsIgnoreCase(name);
    }

    public boolean isFlagRedefines() {
        return (flagBits & FLAG_REDEFINES) != 0;
    }

    // ------------- storage -------------
    public Memory getMemory() {
        return pointerMemory;
    }

    public void setMemory(Memory m) {
        pointerMemory = m;
        reset();
    }

    public void setMemoryOld(Memory m) {
        setMemory(m);
    }

    public int getAddress() {
        return pointerAddress;
    }

    /** The offset of the item in its record (the 01 level above it). */
    public int getRecordPosition() {
        Variable record = this;
        while (record.parent != null)
            record = record.parent;
        // For example, a record at 200 and an item at 215 give 15.
        return pointerAddress - record.pointerAddress;
    }

    /** Moves the item to another address in its memory (table elements, reference modification). */
    public void setAddress(int address) {
        pointerAddress = address;
        reset();
    }

    public Variable setOffset(int offset) {
        setAddress(offset);
        return this;
    }

    /** SET ADDRESS OF this TO the address of v: this item now shares v's storage. */
    public void setAddressToAddress(Variable v) {
        // The delta is computed before pointerAddress changes, so children keep their place inside
        // the item. For example, an item moving from 100 to 40 gives delta -60, and a child at 108
        // moves to 48.
        int delta = v.pointerAddress - pointerAddress;
        pointerMemory = v.pointerMemory;
        pointerAddress = v.pointerAddress;
        reset();
        for (Variable c = child; c != null; c = c.sibling)
            c.rebase(pointerMemory, delta);
    }

    private void rebase(Memory m, int delta) {
        pointerMemory = m;
        pointerAddress += delta;
        reset();
        for (Variable c = child; c != null; c = c.sibling)
            c.rebase(m, delta);
    }

    public void setAddress(Variable v) {
        setAddressToAddress(v);
    }

    /** GETMAIN SET(ADDRESS OF this): the item now lies at the start of new storage holding the bytes. */
    public void rebasePointerToBytes(byte[] data) {
        Memory m = new Memory(data);
        m.setDynamic();
        rebaseToNewMemory(m);
    }

    /** GETMAIN SHARED SET(ADDRESS OF this): as rebasePointerToBytes, the storage being shared between tasks. */
    public void rebasePointerToSharedBytes(byte[] data) {
        Memory m = new Memory(data);
        m.setDynamic();
        m.shared = true;
        SharedMemory.getInstance().makeSharedMemory(m);
        rebaseToNewMemory(m);
    }

    private void rebaseToNewMemory(Memory m) {
        // The item moves to address 0 of the new memory, so its children shift by the old address.
        // With the item at 100, a child at 108 ends at 8.
        int delta = -pointerAddress;
        pointerMemory = m;
        pointerAddress = 0;
        // This clears the null mark set by setAddressNull, since the item points at storage again.
        flagBits &= ~FLAG_NULL;
        reset();
        for (Variable c = child; c != null; c = c.sibling)
            c.rebase(m, delta);
    }

    public void setAddressNull() {
        flagBits |= FLAG_NULL;
    }

    public int length() {
        return itemSize;
    }

    /** The length, but no more than max bytes. */
    public int length(int max) {
        return Math.min(itemSize, max);
    }

    /** The length in bytes with the sign-separate byte left out. */
    public int lengthBO() {
        // Sign positions 4 and 5 keep the sign in a byte of its own, so an item of 6 bytes gives
        // 5.
        return (signPosition == 4 || signPosition == 5) ? itemSize - 1 : itemSize;
    }

    public int lengthForLengthOfSyntax() {
        return itemSize;
    }

    @Override
    public int getLength() {
        return itemSize;
    }

    @Override
    public int getSize() {
        return itemSize;
    }

    private int groupSizeSaved = -1;

    /** Uses only the first size bytes of this group (a partial key compare) until resetGroupSize. */
    public void setGroupSize(int size) {
        // The declared size is saved only on the first call. A second setGroupSize before
        // resetGroupSize therefore does not record the shortened size as the declared one.
        if (groupSizeSaved < 0)
            groupSizeSaved = itemSize;
        itemSize = size;
    }

    /** Back to the declared size after setGroupSize. */
    public void resetGroupSize() {
        // Without an earlier setGroupSize, itemSize is left as it is.
        if (groupSizeSaved >= 0)
            itemSize = groupSizeSaved;
        groupSizeSaved = -1;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    /** Bytes the value is stored in. */
    public int getStoreSize() {
        return itemSize;
    }

    public void setStoreSize(int storeSize) {
    }

    /** The key length of a relative file's key held in this item. */
    public int relativeKeyLength() {
        return itemSize;
    }

    /** Sets up the item after its declaration (pointer and handle usages). */
    public void init() {
    }

    /** Initial contents when no VALUE is given: spaces. */
    public void initData() {
        if (pointerMemory != null)
            pointerMemory.set(pointerAddress, itemSize, SPACE_BYTE);
    }

    protected void calcPadding() {
    }

    /** The picture as given (digits, places, scaling), for diagnostics. */
    public int[] getPictureArray() {
        return new int[] { picLength, place, scale };
    }

    /** True when v is an item of a nested program (declared in an inner class). */
    protected boolean isNestedClassVariable(Variable v) {
        return v != null && v.getClass().getEnclosingClass() != null;
    }

    public int getMinimumSize() {
        return itemSize;
    }

    public byte getPlace() {
        return place;
    }

    public byte getScale() {
        return scale;
    }

    public void setScale(int s) {
        scale = (byte) s;
    }

    public int getSignPosition() {
        return signPosition;
    }

    @Override
    public int getDecimalPositions() {
        return place;
    }

    /** The bytes of the item (dirty numeric values are written first). */
    public byte[] getBytes() {
        flushChildren();
        // An item without memory gives an empty array.
        if (pointerMemory == null)
            return new byte[0];
        return pointerMemory.getBytes(pointerAddress, itemSize);
    }

    /** Writes the bytes at the item (padded with spaces or cut to its length). */
    public void writeBytesToMemory(byte[] bytes) {
        writeBytes(bytes, 0, bytes.length, SPACE_BYTE);
    }

    public void writeBytesToMemory(byte[] bytes, int offset, int len) {
        writeBytes(bytes, offset, len, SPACE_BYTE);
    }

    /**
     * There are three layouts. A plain item takes "AB" into 5 bytes as "AB   " and "ABCDEFG" as
     * "ABCDE". A JUSTIFIED RIGHT item takes "AB" as "   AB" and keeps the rightmost bytes of
     * "ABCDEFG", which gives "CDEFG". The pad byte fills only the part the source does not cover.
     */
    private void writeBytes(byte[] src, int off, int len, byte pad) {
        // This must come first. An item without memory gets its own here, and only then can the
        // copies below run.
        prepareMemoryForWrite();
        int n = Math.min(len, itemSize);
        if ((flagBits & FLAG_JUSTIFIED) != 0 && len < itemSize) {
            pointerMemory.set(pointerAddress, itemSize - len, pad);
            pointerMemory.copy(src, off, pointerAddress + itemSize - len, len);
        } else if ((flagBits & FLAG_JUSTIFIED) != 0) {
            pointerMemory.copy(src, off + len - itemSize, pointerAddress, itemSize);
        } else {
            pointerMemory.copy(src, off, pointerAddress, n);
            if (n < itemSize)
                pointerMemory.set(pointerAddress + n, itemSize - n, pad);
        }
        // This runs after the bytes change, so cached values of this item, its children and every
        // item that redefines it are read again from memory.
        memoryChanged();
    }

    /** Before the bytes are written: the memory is large enough. */
    public void prepareMemoryForWrite() {
        if (pointerMemory == null)
            allocate(itemSize);
        else
            pointerMemory.getTopOfMemory(pointerAddress + itemSize);
    }

    /** After the bytes changed: items holding a value of their own reload it. */
    protected void memoryChanged() {
        numericString = null;
        valid = false;
        dirty = false;
        cleanChildren(true);
        if (redefinedTo != null)
            for (Variable r : redefinedTo)
                r.cleanChildren(true);
    }

    /** Dirty numeric values under this item are written to memory. */
    protected void flushChildren() {
        // Each child's pending value is written before its own children's values, depth first.
        for (Variable c = child; c != null; c = c.sibling) {
            c.flushDirtyToMemory();
            c.flushChildren();
        }
    }

    /** Descendants drop their buffered values (after the memory beneath them changed). */
    public void cleanChildren(boolean andThis) {
        if (andThis) {
            valid = false;
            dirty = false;
            numericString = null;
        }
        for (Variable c = child; c != null; c = c.sibling)
            c.cleanChildren(true);
    }

    public void cleanChildren() {
        cleanChildren(false);
    }

    /** Groups above this item hold no value of their own, so nothing is buffered above. */
    protected void cleanAncestors() {
    }

    public void invalidateCache() {
        cleanChildren(true);
    }

    public void fillFromMemory() {
    }

    public void flushToMemory() {
    }

    public void flushDirtyToMemory() {
    }

    public void updateFromMemory(boolean andMarkDirty) {
    }

    protected void setDirty() {
        dirty = true;
    }

    protected void setDirtyNoFill() {
        dirty = true;
    }

    protected void setValid() {
        valid = true;
    }

    public void setAlwaysFlush(boolean b) {
        alwaysFlush = b;
    }

    // ------------- text -------------
    /** The item's bytes as text (memory charset). */
    public String getString() {
        byte[] b = getBytes();
        return new String(b, memoryCharset);
    }

    /** Moves the text into the item (alphanumeric MOVE rules). */
    public void setString(String s) {
        byte[] b = s.getBytes(memoryCharset);
        writeBytes(b, 0, b.length, SPACE_BYTE);
    }

    /** Moves the bytes into the item as they are (alphanumeric MOVE rules). */
    public void setString(byte[] b) {
        writeBytes(b, 0, b.length, SPACE_BYTE);
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public String toText() {
        return toString();
    }

    @Override
    public void fromText(String value) {
        move(value);
    }

    public String toDisplayString() {
        return toString();
    }

    public String toValueString() {
        return toString();
    }

    public String toNumericString() {
        return toString().trim();
    }

    public String toNumericValueString() {
        return toNumericString();
    }

    public String toInspectString() {
        return toString();
    }

    public String toNationalString() {
        return toString();
    }

    /** The text cut or padded with spaces to size characters (1 to 159; other sizes keep it). */
    public String toNationalString(int size) {
        String s = toNationalString();
        if (size <= 0 || size > 159 || size == s.length())
            return s;
        // For example, "AB" with size 4 gives "AB  " and with size 1 gives "A".
        return size < s.length() ? s.substring(0, size) : s + all(' ', size - s.length());
    }

    protected String toCompareString() {
        return toString();
    }

    public String toDebugString2() {
        return getClass().getSimpleName() + "[" + name + "@" + pointerAddress + "," + itemSize + "]";
    }

    public String toHexString() {
        return com.welbenex.ecs.util.HexUtils.printHexBinary(getBytes());
    }

    public char getChar(int index) {
        // The byte is read unsigned, as a char from 0 to 255.
        return (char) (pointerMemory.getByte(pointerAddress + index) & 0xFF);
    }

    public void setChar(int index, char c) {
        // Only the low byte of the char is stored, so a character above 0xFF loses its high byte.
        pointerMemory.setByte(pointerAddress + index, (byte) c);
        memoryChanged();
    }

    public char[] specialCharArray() {
        return toString().toCharArray();
    }

    // ------------- MOVE -------------
    public Variable move(String param) {
        if (param == null)
            param = "";
        setString(param);
        return this;
    }

    /**
     * MOVE from another item: figurative constants fill the item; a group or alphanumeric source
     * moves its bytes; a numeric source moves its digits (no sign, no point).
     */
    public Variable move(Variable param) {
        if (param == null)
            return this;
        if ((param.flagBits & FLAG_FIGURATIVE) != 0) {
            // A multi-byte figurative constant is repeated across the item as MOVE ALL does. A
            // one-byte constant fills every byte.
            if (param.itemSize > 1)
                return moveAll(param.toString());
            fill(param.pointerMemory.getByte(param.pointerAddress));
            return this;
        }
        if (param instanceof Numeric && !param.isGroup() && !isGroup() && !(param instanceof DataPointer)) {
            // A numeric source moves only its digits, so a display form of "-12.34" becomes "1234"
            // before the alphanumeric move. A DataPointer and any group operand skip this and move
            // their bytes.
            return move(digitsOf(param.toDisplayString()));
        }
        byte[] b = param.getBytes();
        writeBytes(b, 0, b.length, SPACE_BYTE);
        return this;
    }

    public Variable move(Numeric param) {
        return move((Variable) param);
    }

    /** The digits of a numeric item's display form (no sign, no point): its alphanumeric value. */
    private static String digitsOf(String display) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < display.length(); i++)
            if (Character.isDigit(display.charAt(i)))
                sb.append(display.charAt(i));
        return sb.toString();
    }

    /** MOVE a handle: its handle number. */
    public Variable move(Handle param) {
        return move(param == null ? 0 : param.getHandleNumber());
    }

    public Variable move(byte[] param) {
        return move(param, 0, param.length);
    }

    public Variable move(byte[] param, int length) {
        return move(param, 0, length);
    }

    public Variable move(byte[] param, int offset, int length) {
        writeBytes(param, offset, length, SPACE_BYTE);
        return this;
    }

    public Variable move(char[] param) {
        return move(new String(param));
    }

    public Variable move(char[] param, int length) {
        return move(new String(param, 0, length));
    }

    public Variable move(char[] param, int offset, int length) {
        return move(new String(param, offset, length));
    }

    public Variable move(char param) {
        return move(String.valueOf(param));
    }

    public Variable move(byte param) {
        return move(Integer.toString(param));
    }

    public Variable move(short param) {
        return move(Integer.toString(param));
    }

    public Variable move(int param) {
        // The sign is dropped, so -42 moves as "42". move(long) and move(Bignum) drop it the same
        // way.
        return move(Integer.toString(Math.abs(param)));
    }

    public Variable move(long param) {
        return move(Long.toString(Math.abs(param)));
    }

    public Variable move(float param) {
        return move(Float.toString(param));
    }

    public Variable move(double param) {
        return move(Double.toString(param));
    }

    public Variable move(boolean param) {
        return move(param ? 1 : 0);
    }

    public Variable move(Bignum param) {
        return move(param.toString().replace("-", ""));
    }

    public Variable moveR(Bignum param) {
        return move(param);
    }

    public Variable moveR(Numeric param) {
        return move(param);
    }

    public Variable move(Index param) {
        return move(param.toInt());
    }

    public Variable moveSE(String param) {
        return move(param);
    }

    public Variable moveSE(Variable param) {
        return move(param);
    }

    public Variable moveSE(Numeric param) {
        return move(param);
    }

    public Variable moveSE(Bignum param) {
        return move(param);
    }

    public Variable moveSE(int param) {
        return move(param);
    }

    public Variable moveSE(long param) {
        return move(param);
    }

    public Variable moveSE(char param) {
        return move(param);
    }

    public Variable moveSE(byte param) {
        return move(param);
    }

    public Variable moveSE(short param) {
        return move(param);
    }

    public Variable moveSE(float param) {
        return move(param);
    }

    public Variable moveSE(double param) {
        return move(param);
    }

    public Variable moveSER(String param) {
        return move(param);
    }

    public Variable moveSER(Variable param) {
        return move(param);
    }

    public Variable moveSER(Numeric param) {
        return move(param);
    }

    public Variable moveSER(Bignum param) {
        return move(param);
    }

    public Variable moveSER(int param) {
        return move(param);
    }

    public Variable moveSER(long param) {
        return move(param);
    }

    public Variable moveSER(char param) {
        return move(param);
    }

    public Variable moveSER(byte param) {
        return move(param);
    }

    public Variable moveSER(short param) {
        return move(param);
    }

    public Variable moveSER(float param) {
        return move(param);
    }

    public Variable moveSER(double param) {
        return move(param);
    }

    /** Fills every byte of the item (all occurrences of a table item included) with b. */
    public void fill(byte b) {
        prepareMemoryForWrite();
        pointerMemory.set(pointerAddress, itemSize, b);
        memoryChanged();
    }

    public Variable moveSpaces() {
        if (this instanceof Numeric && !isGroup()) {
            fill(SPACE_BYTE);
            return this;
        }
        fill(SPACE_BYTE);
        return this;
    }

    public Variable moveZeroes() {
        // A numeric elementary item gets zero through move(0). A group or an alphanumeric item is
        // filled with '0' characters.
        if (this instanceof Numeric && !isGroup())
            return move(0);
        fill((byte) '0');
        return this;
    }

    public Variable moveLowValues() {
        fill((byte) Memory.LOW);
        return this;
    }

    public Variable moveHighValues() {
        fill((byte) Memory.HIGH);
        return this;
    }

    /** MOVE ALL literal: the literal repeated across the whole item. */
    public Variable moveAll(String literal) {
        // A null or empty literal leaves the item unchanged, since repeating it could never reach
        // itemSize.
        if (literal == null || literal.isEmpty())
            return this;
        // The pattern is built to exactly itemSize, so "AB" into 5 bytes gives "ABABA".
        StringBuilder sb = new StringBuilder(itemSize);
        while (sb.length() < itemSize)
            sb.append(literal);
        sb.setLength(itemSize);
        // JUSTIFIED is cleared while the pattern is written and set again afterwards, so the item
        // keeps the attribute for later moves.
        boolean justified = (flagBits & FLAG_JUSTIFIED) != 0;
        flagBits &= ~FLAG_JUSTIFIED;
        setString(sb.toString());
        if (justified)
            flagBits |= FLAG_JUSTIFIED;
        return this;
    }

    public Variable moveAll(char literal) {
        return moveAll(String.valueOf(literal));
    }

    public Variable moveAll(Variable literal) {
        return moveAll(literal.toString());
    }

    public Variable moveNational(String s) {
        return move(s);
    }

    /** A literal figurative constant ALL x as an item (one copy of the pattern). */
    public static Variable all(String literal) {
        Variable v = new Variable(literal);
        v.flagBits |= FLAG_FIGURATIVE;
        return v;
    }

    public static Variable all(String literal, int size) {
        Variable v = new Variable(size);
        v.moveAll(literal);
        return v;
    }

    /** The character c repeated count times. */
    public static String all(char c, int count) {
        // A negative count gives an empty string.
        char[] a = new char[Math.max(count, 0)];
        Arrays.fill(a, c);
        return new String(a);
    }

    /** This figurative constant's character repeated to the length of v. */
    public String special(Variable v) {
        // The first byte of this item is repeated to the length of v.
        return all((char) (pointerMemory.getByte(pointerAddress) & 0xFF), v.length());
    }

    /** True when every byte of the item is b. */
    private boolean allBytes(byte b) {
        for (byte x : getBytes())
            if (x != b)
                return false;
        return true;
    }

    public boolean isHighValues() {
        return allBytes((byte) Memory.HIGH);
    }

    public boolean isLowValues() {
        return allBytes((byte) Memory.LOW);
    }

    /**
     * The characters of this item for a move to target: a figurative constant or ALL literal is
     * repeated to the target's length.
     */
    public char[] specialCharArray(Variable target) {
        // The pattern repeats from its first character, so "AB" for a target of 5 gives "ABABA".
        if ((flagBits & FLAG_FIGURATIVE) == 0)
            return toString().toCharArray();
        String pattern = toString();
        char[] result = new char[target.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = pattern.charAt(i % pattern.length());
        return result;
    }

    public boolean isSpaces() {
        for (byte x : getBytes())
            if (x != SPACE_BYTE)
                return false;
        return true;
    }

    // ------------- compare -------------
    /**
     * Alphanumeric comparison: byte by byte, the shorter operand padded with spaces (with
     * figurative constants, every byte is compared with the constant). Returns <0, 0 or >0.
     */
    public int compare(Variable param) {
        if (param == null)
            return 1;
        // Only a one-byte figurative constant is compared against every byte of this item. A
        // longer pattern, such as one from all(String), falls through to the padded comparison of
        // its bytes as they stand.
        if ((param.flagBits & FLAG_FIGURATIVE) != 0 && param.itemSize == 1) {
            byte b = param.pointerMemory.getByte(param.pointerAddress);
            for (byte x : getBytes()) {
                int d = (x & 0xFF) - (b & 0xFF);
                if (d != 0)
                    return d;
            }
            return 0;
        }
        // Two elementary numeric items compare by value. When only one side is numeric, that side
        // is compared through its compare string and the other through its bytes.
        if (this instanceof Numeric && param instanceof Numeric && !isGroup() && !param.isGroup())
            return ((Numeric) this).compare((Numeric) param);
        byte[] b1 = (this instanceof Numeric && !isGroup()) ? toNumericCompareBytes() : getBytes();
        byte[] b2 = (param instanceof Numeric && !param.isGroup()) ? param.toNumericCompareBytes() : param.getBytes();
        return compareBytesPadded(b1, b2);
    }

    private byte[] toNumericCompareBytes() {
        if (isGroup())
            return getBytes();
        return toCompareString().getBytes(memoryCharset);
    }

    private static int compareBytesPadded(byte[] b1, byte[] b2) {
        int n = Math.max(b1.length, b2.length);
        for (int i = 0; i < n; i++) {
            // Bytes compare unsigned, so 0xFF sorts above 'A'. The shorter side is padded with
            // spaces: "AB" equals "AB  ", and "AB" is less than "AB!" because a space (0x20) is
            // below '!' (0x21).
            int x = i < b1.length ? b1[i] & 0xFF : SPACE_BYTE;
            int y = i < b2.length ? b2[i] & 0xFF : SPACE_BYTE;
            if (x != y)
                return x - y;
        }
        return 0;
    }

    public int compare(String param) {
        return compareBytesPadded(getBytes(), param.getBytes(memoryCharset));
    }

    public int compare(Numeric param) {
        return compare((Variable) param);
    }

    public int compare(int param) {
        // The text is compared by its numeric value, so "0012" equals 12 and blanks equal 0.
        return toBignum().compareTo(BignumUtils.newBignum(param));
    }

    public int compare(Index param) {
        return compare(param.toInt());
    }

    public int compare(Variable param, String alphabet) {
        return compare(param);
    }

    @Override
    public int compare(comparableByteArray other) {
        return compareBytesPadded(getBytes(), other.toByteArray());
    }

    @Override
    public int compare(comparableByteArray other, boolean mixed) {
        return compare(other);
    }

    @Override
    public boolean supportsCompareBytes() {
        return true;
    }

    @Override
    public int compareBytes(byte[] bytes, int startAt, int numBytes, boolean cobol) {
        // Only numBytes bytes are compared, and a shorter item is padded with spaces. bytes must
        // hold at least startAt + numBytes entries.
        byte[] own = getBytes();
        for (int i = 0; i < numBytes; i++) {
            int x = i < own.length ? own[i] & 0xFF : SPACE_BYTE;
            int y = bytes[startAt + i] & 0xFF;
            if (x != y)
                return x - y;
        }
        return 0;
    }

    public boolean equal(Variable v) {
        return compare(v) == 0;
    }

    public boolean equal(String s) {
        return compare(s) == 0;
    }

    public boolean equal(int n) {
        return compare(n) == 0;
    }

    public boolean greater(Variable v) {
        return compare(v) > 0;
    }

    public boolean greater(String s) {
        return compare(s) > 0;
    }

    public boolean less(Variable v) {
        return compare(v) < 0;
    }

    public boolean less(String s) {
        return compare(s) < 0;
    }

    public boolean greaterOrEqual(Variable v) {
        return compare(v) >= 0;
    }

    public boolean lessOrEqual(Variable v) {
        return compare(v) <= 0;
    }

    public boolean greater(int n) {
        return compare(n) > 0;
    }

    public boolean less(int n) {
        return compare(n) < 0;
    }

    public boolean greaterOrEqual(int n) {
        return compare(n) >= 0;
    }

    public boolean lessOrEqual(int n) {
        return compare(n) <= 0;
    }

    public boolean greaterOrEqual(String s) {
        return compare(s) >= 0;
    }

    public boolean lessOrEqual(String s) {
        return compare(s) <= 0;
    }

    public boolean isBetween(Variable low, Variable high) {
        return compare(low) >= 0 && compare(high) <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Variable)
            return compare((Variable) o) == 0;
        if (o instanceof String)
            return compare((String) o) == 0;
        return false;
    }

    @Override
    public int hashCode() {
        // Spaces are trimmed so that items equal under the space-padded comparison, such as "AB"
        // and "AB  ", give the same hash.
        return toString().trim().hashCode();
    }

    // ------------- class tests -------------
    /** IS NUMERIC for an alphanumeric item: every byte a digit. */
    public boolean isNumeric() {
        byte[] b = getBytes();
        // An item of length 0 is not numeric.
        if (b.length == 0)
            return false;
        for (byte x : b)
            if (x < '0' || x > '9')
                return false;
        return true;
    }

    /** IS NUMERIC with the zoned digits of a usage. */
    public boolean isNumeric(ZonedDescription zone) {
        return isNumeric();
    }

    // ------------- packed-decimal sign nibbles -------------
    /** The character read back for the alternate negative sign nibble 0xB. */
    public static final char PD_NUMPROCB2 = '-';

    /** 0xB and 0xD are negative signs (a '-' character too). */
    protected static boolean isSignNegative(int nibble) {
        return nibble == 0x0B || nibble == 0x0D || nibble == '-';
    }

    /** 0xA to 0xF are sign nibbles. */
    protected static boolean isSignValid(int nibble) {
        return nibble >= 0x0A && nibble <= 0x0F;
    }

    /** 0xC and 0xD are the preferred signed nibbles. */
    protected static boolean isSignedValid(int nibble) {
        return nibble == 0x0C || nibble == 0x0D;
    }

    /** 0xF is the unsigned nibble. */
    protected static boolean isSignUnsigned(int nibble) {
        return nibble == 0x0F;
    }

    public boolean isNumericInstance() {
        return false;
    }

    public boolean isTypeNumeric() {
        return (flagBits & FLAG_NUMERIC) != 0 || this instanceof Numeric;
    }

    public boolean isTypeNumericEdited() {
        return false;
    }

    public boolean isAlphabetic() {
        for (byte x : getBytes())
            if (!(x == ' ' || (x >= 'A' && x <= 'Z') || (x >= 'a' && x <= 'z')))
                return false;
        return true;
    }

    public boolean isAlphabeticUpper() {
        for (byte x : getBytes())
            if (!(x == ' ' || (x >= 'A' && x <= 'Z')))
                return false;
        return true;
    }

    public boolean isAlphabeticLower() {
        for (byte x : getBytes())
            if (!(x == ' ' || (x >= 'a' && x <= 'z')))
                return false;
        return true;
    }

    // ------------- size error -------------
    /** ON SIZE ERROR: set by the arithmetic; reading it clears it. */
    public boolean isSizeError() {
        // Reading clears the flag, so a second call reports false until the next size error.
        if (sizeError) {
            sizeError = false;
            return true;
        }
        return false;
    }

    public Variable setSizeError() {
        sizeError = true;
        return this;
    }

    /** Sets the size error of a numeric item and gives the item. */
    public Numeric setNumericSizeError() {
        sizeError = true;
        // An item that is not numeric gives null, but its flag is still set.
        return this instanceof Numeric ? (Numeric) this : null;
    }

    // ------------- numbers -------------
    /** The value of the text as a number (spaces and non-digits count as 0). */
    public Bignum toBignum() {
        return BignumUtils.newBignum(parseNumber(toString()), '.');
    }

    public Bignum toModifyBignum() {
        return toBignum();
    }

    /**
     * Digits and points are kept, and a sign is kept only before the first kept character; every
     * other character is dropped. For example, "  -12.5 CR" gives "-12.5" and "12-" gives "12".
     * Blanks, or a lone sign, give "0".
     */
    private static String parseNumber(String s) {
        String t = s.trim();
        if (t.isEmpty())
            return "0";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.' || (c == '-' && sb.length() == 0) || (c == '+' && sb.length() == 0))
                sb.append(c);
        }
        return sb.length() == 0 || sb.toString().equals("-") || sb.toString().equals("+") ? "0" : sb.toString();
    }

    @Override
    public int toInt() {
        return toBignum().intValue();
    }

    @Override
    public long toLong() {
        return toBignum().longValue();
    }

    @Override
    public short toShort() {
        return (short) toInt();
    }

    @Override
    public byte toByte() {
        return (byte) toInt();
    }

    @Override
    public char toChar() {
        String s = toString();
        // An empty item reads as a space.
        return s.isEmpty() ? ' ' : s.charAt(0);
    }

    @Override
    public float toFloat() {
        return (float) toDouble();
    }

    @Override
    public double toDouble() {
        return new BigDecimal(parseNumber(toString())).doubleValue();
    }

    @Override
    public boolean toBoolean() {
        return toInt() != 0;
    }

    @Override
    public BigDecimal toBigDecimal() {
        return new BigDecimal(toBignum().toString());
    }

    public BigInteger toBigInteger() {
        return toBigDecimal().toBigInteger();
    }

    @Override
    public IDatatype toDatatype() {
        return this;
    }

    @Override
    public byte[] toByteArray() {
        return getBytes();
    }

    /** The first length bytes (a variable-length record's current length). */
    public byte[] toByteArray(int length) {
        byte[] b = getBytes();
        // A negative length gives no bytes, and a length at or above the size gives all of them.
        return length >= b.length ? b : Arrays.copyOf(b, Math.max(length, 0));
    }

    @Override
    public void toByteArray(byte[] bytes, int offset, int length) {
        byte[] b = getBytes();
        System.arraycopy(b, 0, bytes, offset, Math.min(length, b.length));
    }

    @Override
    public void fromByteArray(byte[] bytes) {
        move(bytes);
    }

    @Override
    public void fromByteArray(byte[] bytes, int offset, int length) {
        move(bytes, offset, length);
    }

    @Override
    public void fromBoolean(boolean value) {
        move(value ? 1 : 0);
    }

    @Override
    public void fromByte(byte value) {
        move(value);
    }

    @Override
    public void fromChar(char value) {
        move(value);
    }

    @Override
    public void fromShort(short value) {
        move(value);
    }

    @Override
    public void fromInt(int value) {
        move(value);
    }

    @Override
    public void fromLong(long value) {
        move(value);
    }

    @Override
    public void fromFloat(float value) {
        move(value);
    }

    @Override
    public void fromDouble(double value) {
        move(value);
    }

    @Override
    public void fromBigDecimal(BigDecimal value) {
        move(value.toPlainString());
    }

    @Override
    public void fromDatatype(IDatatype value) {
        if (value instanceof Variable)
            move((Variable) value);
        else
            move(value.toText());
    }

    @Override
    public void fromDataPointer(byte[] bytes) {
        move(bytes);
    }

    @Override
    /** A table's elements; for a group without them, its direct children (the fields of a record). */
    public Object[] getElements() {
        // This gives a table's elements once they are built, or else the direct children. An
        // elementary item without elements gives null.
        if (arrayChild != null || child == null)
            return arrayChild;
        List<Variable> children = new ArrayList<>();
        for (Variable c = child; c != null; c = c.sibling)
            children.add(c);
        return children.toArray(new Variable[0]);
    }

    // ------------- type -------------
    /** Type code: 0 alphanumeric, 1 group; numeric usages give their own code. */
    @Override
    public int getType() {
        return getBasicType(isGroup() ? 1 : 0);
    }

    protected int getBasicType() {
        return getBasicType(0);
    }

    /** The usage type code with the sign bit (2) added for a signed item. */
    protected int getBasicType(int preferredType) {
        // A signed item asking for type 0 gives 2, and one asking for 1 gives 3.
        return signPosition != 0 ? preferredType | 2 : preferredType;
    }

    public int getTypeNumber() {
        return getType();
    }

    /** The item's category as the library routines name it: GROUP, NUMERIC or ALPHANUMERIC. */
    public String getTypeName() {
        return isGroup() ? "GROUP" : this instanceof Numeric ? "NUMERIC" : "ALPHANUMERIC";
    }

    public String getUsage() {
        return "Display";
    }

    public int getUsageNumber() {
        return 0;
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }

    public int getStorageClass() {
        return 0;
    }

    public int getNumericInfo() {
        return 0;
    }

    public int getArgumentType() {
        return getType();
    }

    /** The PICTURE in its compact form (for example S9(5)V99). */
    public String getCompactPicture() {
        if (format != null)
            return format;
        if (this instanceof Numeric) {
            // For picLength 7, place 2 and a sign, this gives "S9(5)V9(2)".
            int integer = picLength - place;
            return (signPosition != 0 ? "S" : "") + "9(" + Math.max(integer, 0) + ")" + (place > 0 ? "V9(" + place + ")" : "");
        }
        return "X(" + itemSize + ")";
    }

    /** Adds attribute flag bits (builder style of the generated declarations). */
    public Variable flags(int bits) {
        flagBits |= bits;
        return this;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String f) {
        format = f;
    }

    public char getDecimal() {
        return pointerMemory != null ? pointerMemory.getDecimal() : Memory.getGlobalDecimal();
    }

    public char getComma() {
        return pointerMemory != null ? pointerMemory.getComma() : Memory.getGlobalComma();
    }

    public char getCurrency() {
        return pointerMemory != null ? pointerMemory.getCurrency() : Memory.getGlobalCurrency();
    }

    public String getCollatingSequence() {
        return pointerMemory != null ? pointerMemory.getCollatingSequence() : null;
    }

    public boolean isInternational() {
        return (flagBits & FLAG_INTERNATIONAL) != 0;
    }

    public Variable setInternational() {
        flagBits |= FLAG_INTERNATIONAL;
        return this;
    }

    public Variable setInternational(boolean b) {
        if (b)
            flagBits |= FLAG_INTERNATIONAL;
        else
            flagBits &= ~FLAG_INTERNATIONAL;
        return this;
    }

    /** USAGE of another kind than the numeric and alphanumeric ones (pointer, handle, index). */
    protected void setUsageMisc() {
        flagBits &= ~FLAG_NUMERIC;
    }

    public boolean isNull() {
        return (flagBits & FLAG_NULL) != 0;
    }

    protected void setNull() {
        flagBits |= FLAG_NULL;
    }

    protected void setNotNull() {
        flagBits &= ~FLAG_NULL;
    }

    public void setExternal() {
        flagBits |= FLAG_EXTERNAL;
    }

    /**
     * EXTERNAL item: the first program of the run unit to declare the name keeps this item; a
     * later one gets that item's storage.
     */
    public Variable setExternal(Context context, String externalName) {
        setExternal();
        Object existing = context.getExternal(this, externalName);
        // This item takes over the storage of the one found first. When the item found is this
        // one, it keeps its own storage.
        if (existing instanceof Variable && existing != this) {
            setAddressToAddress((Variable) existing);
            return this;
        }
        return this;
    }

    public boolean isExternalForm() {
        return (flagBits & FLAG_EXTERNAL) != 0;
    }

    public boolean isScreen() {
        return (flagBits & FLAG_SCREEN) != 0;
    }

    public void setScreen() {
        flagBits |= FLAG_SCREEN;
    }

    public boolean isSpecial() {
        return (flagBits & FLAG_FIGURATIVE) != 0;
    }

    public boolean isNotRefmodVar() {
        return true;
    }

    public boolean isGroupMove() {
        return isGroup();
    }

    public Handle getHandle() {
        return handle;
    }

    /** The bytes handed to a called program for this argument. */
    public byte[] getArgument() {
        return getBytes();
    }

    public void setArgument(byte[] a) {
        move(a);
    }

    public Object getObjectParameter() {
        return this;
    }

    public Object getGuiObject() {
        return guiObject;
    }

    public void setGuiObject(Object o) {
        guiObject = o;
    }

    /** The argument counts of the calls that run in this thread, the latest first. */
    private static final ThreadLocal<java.util.ArrayDeque<Integer>> CALL_ARGUMENTS =
            ThreadLocal.withInitial(java.util.ArrayDeque::new);

    /** A call with count arguments starts in this thread. */
    static void enterCall(int count) {
        // Every enterCall needs a matching exitCall, or getNarg reads the count of the wrong
        // caller.
        CALL_ARGUMENTS.get().push(count);
    }

    /** The latest call of this thread has ended. */
    static void exitCall() {
        // poll is used rather than pop, so an exit with no matching entry leaves the deque empty
        // instead of throwing.
        CALL_ARGUMENTS.get().poll();
    }

    /**
     * The number of arguments that the program which makes the current call (C$NARG) got from its
     * own caller; -1 for the main program, which got none by CALL.
     */
    public static int getNarg() {
        // The deque holds the newest call first. The first entry is the call being made now, so
        // the second is the count the calling program itself received. With entries 2 then 3 the
        // result is 3, and with a single entry it is -1.
        java.util.Iterator<Integer> calls = CALL_ARGUMENTS.get().iterator();
        if (!calls.hasNext())
            return -1;
        calls.next();
        return calls.hasNext() ? calls.next() : -1;
    }

    /** The paragraph that handles the events of the item's window object (0: none). */
    public int getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(int paragraph) {
        eventHandler = paragraph;
    }

    public ScreenProperty getScreenProperty() {
        return screenProperty;
    }

    public void setScreenProperty(ScreenProperty p) {
        screenProperty = p;
    }

    public boolean hasScreenProperty() {
        return screenProperty != null;
    }

    public void removeScreenProperty() {
        screenProperty = null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isIdentified() {
        return identifier != null;
    }

    /** The FROM item of a screen item (a literal becomes an item). */
    public Variable getFromVariable() {
        return fromVariable;
    }

    public void setFromVariable(Object v) {
        // A value that is not a Variable becomes a literal item of its text, and null clears the
        // link.
        fromVariable = v == null || v instanceof Variable ? (Variable) v : new Variable(v);
    }

    /** The TO item of a screen item. */
    public Variable getToVariable() {
        return toVariable;
    }

    public void setToVariable(Object v) {
        toVariable = v == null || v instanceof Variable ? (Variable) v : new Variable(v);
    }

    public boolean isPreferredKey() {
        return preferredKey;
    }

    public void setPreferredKey() {
        preferredKey = true;
    }

    public void clearPreferredKey() {
        preferredKey = false;
    }

    public boolean isSqlDateTimeInferred() {
        return sqlDateTimeInferred;
    }

    public void setSqlDateTimeInferred(boolean b) {
        sqlDateTimeInferred = b;
    }

    public void setIbmNumericMove(boolean b) {
        ibmNumericMove = b;
    }

    public boolean hasInitialValue() {
        return varInit != null;
    }

    // ------------- tables -------------
    /** Clone of this item at occurrence index (1-based) of its table, or of the nearest table above. */
    public Variable subscript(int... key) {
        // The clone is shallow, so it shares this item's memory and, until they are replaced
        // below, its child links. Keys are matched from the last one upward. The last key goes to
        // the nearest item that occurs more than once or is unbounded, and the key before it goes
        // to the next such ancestor. For example, an item of 10 bytes at address 100 with key 3
        // lands at 100 + 2 * 10 = 120.
        Variable result = (Variable) clone();
        int dimension = key.length - 1;
        int offset = pointerAddress;
        for (Variable v = this; v != null && dimension >= 0; v = v.parent) {
            if (v.maxIndex > 1 || v.isUnbounded) {
                int s = key[dimension--] - 1;
                // An out-of-range subscript goes to handleBoundsError, which raises nothing while
                // boundsCheck is off. Either way the element falls back to the first occurrence.
                // An unbounded table has no upper limit here.
                if (s < 0 || (!v.isUnbounded && s >= v.maxIndex)) {
                    handleBoundsError(Arrays.toString(key));
                    s = 0;
                }
                offset += s * v.itemSize;
            }
        }
        result.pointerAddress = offset;
        // The element counts as a single item, so isArray and getChildrenWithArrayElementsAsItems
        // do not expand it again.
        result.maxIndex = 1;
        result.setTableElement();
        result.reset();
        if (result.child != null)
            result.child = cloneChildren(result.child, offset - pointerAddress, result);
        return result;
    }

    private static Variable cloneChildren(Variable first, int delta, Variable newParent) {
        Variable head = null, prev = null;
        // Each clone starts with its sibling still pointing into the original chain. The next pass
        // replaces it with the next clone, so the new chain holds only clones.
        for (Variable c = first; c != null; c = c.sibling) {
            Variable k = (Variable) c.clone();
            k.pointerAddress += delta;
            k.parent = newParent;
            k.reset();
            if (k.child != null)
                k.child = cloneChildren(k.child, delta, k);
            if (prev == null)
                head = k;
            else
                prev.sibling = k;
            prev = k;
        }
        if (prev != null)
            prev.sibling = null;
        return head;
    }

    public Variable idx(int... key) {
        return subscript(key);
    }

    /** The element at subscripts written as text ("3" or "2,3"). */
    public Variable idx(String key) {
        String[] parts = key.split(",");
        int[] k = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            k[i] = Integer.parseInt(parts[i].trim());
        return subscript(k);
    }

    /** The element at offset (a table element set up by its address). */
    protected Variable setupSubscript(int offset) {
        setAddress(offset);
        return this;
    }

    public Numeric numericSubscript(int index) {
        return (Numeric) subscript(index);
    }

    public Numeric numericSubscript(int index1, int index2) {
        return (Numeric) subscript(index1, index2);
    }

    public Numeric numericSubscript(int index1, int index2, int index3) {
        return (Numeric) subscript(index1, index2, index3);
    }

    public Numeric numericSubscript(int index1, int index2, int index3, int index4) {
        return (Numeric) subscript(index1, index2, index3, index4);
    }

    public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5) {
        return (Numeric) subscript(index1, index2, index3, index4, index5);
    }

    public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5, int index6) {
        return (Numeric) subscript(index1, index2, index3, index4, index5, index6);
    }

    public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5, int index6,
            int index7) {
        return (Numeric) subscript(index1, index2, index3, index4, index5, index6, index7);
    }

    public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5, int index6,
            int index7, int index8) {
        return (Numeric) subscript(index1, index2, index3, index4, index5, index6, index7, index8);
    }

    public Numeric numericSubscript(int key[]) {
        return (Numeric) subscript(key);
    }

    public void releaseSubscript() {
    }

    protected void setTableElement() {
        flagBits |= FLAG_TABLE_ELEMENT;
    }

    protected void setSubscriptChild(Subscript s) {
        subscriptChild = s;
    }

    /** The occurrences in use: the DEPENDING ON value (within the bounds) or the OCCURS count. */
    public int occurs() {
        // The DEPENDING ON value is clamped to minIndex..maxIndex. With min 1 and max 5, a value
        // of 7 gives 5 and a value of 0 gives 1.
        if (dependingOn != null)
            return Math.max(Math.min(dependingOn.toInt(), maxIndex), minIndex);
        return maxIndex;
    }

    /** OCCURS n on this item. */
    public Variable occurs(int n) {
        maxIndex = n;
        return this;
    }

    public int dimensions() {
        int n = 0;
        for (Variable v = this; v != null; v = v.parent)
            if (v.maxIndex > 1)
                n++;
        return n;
    }

    /** True when every subscript is within its table's bounds. */
    public boolean checkBounds(int[] key) {
        // With checking off, every key passes.
        if (!boundsCheck)
            return true;
        int dimension = key.length - 1;
        // The walk matches keys to tables exactly as subscript does, the last key to the innermost
        // table.
        for (Variable v = this; v != null && dimension >= 0; v = v.parent) {
            if (v.maxIndex > 1 || v.isUnbounded) {
                int s = key[dimension--];
                if (s < 1 || (!v.isUnbounded && s > v.maxIndex))
                    return false;
            }
        }
        return arrayChild == null || dimension < 0 || key[0] < arrayChild.length;
    }

    public void handleBoundsError(String key) {
        // An error is raised only while boundsCheck is on; otherwise the caller carries on.
        if (boundsCheck)
            CobolException.runtimeError("Subscript out of range " + key + (name != null ? " on " + name : ""));
    }

    /** Sizes of one element per dimension of an array of totalsize elements. */
    protected int[] createArraySiz(int totalsize) {
        // An empty array has no element sizes.
        if (totalsize <= 0)
            return null;
        return new int[] { itemSize };
    }

    protected int[] createArrayDim(int totalsize, boolean isIndexedBy) {
        return new int[] { totalsize };
    }

    /** OCCURS DEPENDING ON: the object of DEPENDING ON for this item or a table above it. */
    protected Variable findOdo() {
        for (Variable v = this; v != null; v = v.parent)
            if (v.dependingOn != null)
                return v.dependingOn;
        return null;
    }

    /** Copies the bytes the item uses now (OCCURS DEPENDING ON) into dest; gives their count. */
    public int getOdoBytes(byte[] dest, int offset) {
        byte[] b = getBytes();
        // The count is bounded by the bytes in use, the item's size and the room left in dest
        // after offset.
        int n = Math.min(Math.min(getOdoBytes(), b.length), dest.length - offset);
        System.arraycopy(b, 0, dest, offset, n);
        return n;
    }

    /** Bytes the OCCURS DEPENDING ON table above this item uses now. */
    public int getOdoBytes() {
        // The nearest DEPENDING ON at or above this item applies. Its count is clamped to
        // 0..maxIndex, not to minIndex, so itemSize 10 with a value of 3 gives 30 bytes. Without
        // any DEPENDING ON, the item's own size is returned.
        for (Variable v = this; v != null; v = v.parent)
            if (v.dependingOn != null)
                return v.itemSize * Math.min(Math.max(v.dependingOn.toInt(), 0), v.maxIndex);
        return itemSize;
    }

    protected void odoslide() {
    }

    // ------------- clone -------------
    @Override
    public Object clone() {
        try {
            Variable v = (Variable) super.clone();
            // The clone shares the memory, links and flags of the original but starts with no
            // pending size error.
            v.sizeError = false;
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /**
     * A detached copy (a key kept aside, as the B-tree files keep theirs): the same item over its
     * own storage, holding the item's current bytes.
     */
    @Override
    public comparableByteArray copy() {
        Variable v = (Variable) clone();
        byte[] b = getBytes();
        v.pointerMemory = new Memory(b.length);
        v.pointerAddress = 0;
        v.pointerMemory.copy(b, 0, 0, b.length);
        // Links are cleared so the copy stands alone over storage of its own.
        v.parent = v.child = v.sibling = null;
        return v;
    }

    /** A new alphanumeric item of size bytes (spaces). */
    public static Variable newVariableOfSize(int size) {
        return new Variable(size);
    }

    // ------------- global switches -------------
    public static void setBoundsCheck(boolean b) {
        boundsCheck = b;
    }

    /** TRUNC(BIN): binary items hold their full binary range. */
    public static void setRoundOverflow() {
        RoundOverflow = true;
        // Each switch sets both flags, so only one truncation mode is active at a time.
        TruncateDecimal = false;
    }

    /** TRUNC(OPT): no truncation to the picture digits. */
    public static void setTruncateOpt() {
        RoundOverflow = false;
        TruncateDecimal = false;
    }

    /** TRUNC(STD): values are truncated to the picture digits. */
    public static void setTruncateStandard() {
        RoundOverflow = false;
        TruncateDecimal = true;
    }

    static void setTruncateStandard(boolean standard) {
        if (standard)
            setTruncateStandard();
        else
            setTruncateOpt();
    }

    public static void setBufferOverrun(String value) {
        bufferOverrun = isTrue(value);
    }

    public static void setBufferStrategyCheck(String value) {
        bufferStrategyCheck = isTrue(value);
    }

    private static boolean isTrue(String value) {
        // "true", "yes" and "on" in any case, or "1", turn the setting on. Anything else, null
        // included, turns it off.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on") || value.equals("1"));
    }

    public static boolean isCallCancelCacheEnabled() {
        return callCancelCacheEnabled;
    }

    public static boolean isDataTypeMF() {
        return dataTypeMF;
    }

    public static int getPackedSignEncoding() {
        return packedSignEncoding;
    }

    public static void setPackedSignEncoding(int e) {
        packedSignEncoding = e;
    }

    /** PACKED-SIGN setting: a number, or F / C for the positive sign nibble used. */
    public static void setPackedSignEncoding(String value) {
        if (value == null)
            return;
        String v = value.trim().toUpperCase();
        // "F" and "C" give those sign nibbles, and a number such as "12" is taken as it is. Text
        // that does not parse keeps the current encoding.
        if (v.equals("F"))
            packedSignEncoding = 0x0F;
        else if (v.equals("C"))
            packedSignEncoding = 0x0C;
        else {
            try {
                packedSignEncoding = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                // an unknown setting keeps the encoding
            }
        }
    }

    public static String getByteEncoding() {
        return byteEncoding;
    }

    /** The charset of the bytes in memory (for example Cp037 for EBCDIC data). */
    public static void setByteEncoding(String encoding) {
        byteEncoding = encoding;
        // Only a non-null name changes memoryCharset.
        if (encoding != null)
            memoryCharset = Charset.forName(encoding);
    }

    /**
     * Takes the character settings again from the global parameters (BE, the charset of the bytes
     * in memory), after a tool changed them.
     */
    public static void redoInitialization() {
        String be = RuntimeEnvironment.getGlobalParameter("BE");
        // Nothing changes when BE is not set.
        if (be != null)
            setByteEncoding(be);
    }

    public static void setInternationalEncoding(String encoding) {
        internationalEncoding = encoding;
    }

    // ------------- arrays of table elements -------------
    /** The OCCURS counts from the outermost table down to this item. */
    private int[] tableDims() {
        List<Integer> dims = new ArrayList<>();
        // Inserting at 0 puts the outermost table first. An item with OCCURS 4 inside a group with
        // OCCURS 3 gives {3, 4}.
        for (Variable v = this; v != null; v = v.parent)
            if (v.maxIndex > 1)
                dims.add(0, v.maxIndex);
        int[] d = new int[dims.size()];
        for (int i = 0; i < d.length; i++)
            d[i] = dims.get(i);
        return d;
    }

    /** Elements of the table as nested arrays (depth levels), each element at its subscripts. */
    private Object buildArray(Class<?> type, int depth, int[] prefix) {
        int[] dims = tableDims();
        int level = prefix.length;
        // Levels beyond the table's dimensions get a single element.
        int n = level < dims.length ? dims[level] : 1;
        Class<?> component = type;
        for (int i = level + 1; i < depth; i++)
            component = java.lang.reflect.Array.newInstance(component, 0).getClass();
        Object array = java.lang.reflect.Array.newInstance(component, n);
        for (int i = 0; i < n; i++) {
            int[] key = Arrays.copyOf(prefix, level + 1);
            key[level] = i + 1;
            // An item that is in no table gives a clone of itself as its only element. Otherwise
            // each leaf is the element at its full key.
            Object element = level + 1 < depth ? buildArray(type, depth, key)
                    : (dims.length == 0 ? clone() : subscript(key));
            java.lang.reflect.Array.set(array, i, element);
        }
        // Only the outermost call stores the result, so arrayChild holds the whole top-level
        // array.
        if (level == 0)
            arrayChild = (Object[]) array;
        return array;
    }

    public Variable[] createArray1() {
        return (Variable[]) buildArray(getClass(), 1, new int[0]);
    }

    /** The elements of a numeric table as an array. */
    public Numeric[] createNumericArray1() {
        return (Numeric[]) buildArray(getClass(), 1, new int[0]);
    }

    public Variable[] createArray1(boolean isIndexed) {
        return createArray1();
    }

    public Variable[][] createArray2() {
        return (Variable[][]) buildArray(getClass(), 2, new int[0]);
    }

    public Variable[][] createArray2(boolean isIndexed) {
        return createArray2();
    }

    public Variable[][][] createArray3() {
        return (Variable[][][]) buildArray(getClass(), 3, new int[0]);
    }

    public Variable[][][] createArray3(boolean isIndexed) {
        return createArray3();
    }

    public Variable[][][][] createArray4() {
        return (Variable[][][][]) buildArray(getClass(), 4, new int[0]);
    }

    public Variable[][][][] createArray4(boolean isIndexed) {
        return createArray4();
    }

    public Variable[][][][][] createArray5() {
        return (Variable[][][][][]) buildArray(getClass(), 5, new int[0]);
    }

    public Variable[][][][][] createArray5(boolean isIndexed) {
        return createArray5();
    }

    public Variable[][][][][][] createArray6() {
        return (Variable[][][][][][]) buildArray(getClass(), 6, new int[0]);
    }

    public Variable[][][][][][] createArray6(boolean isIndexed) {
        return createArray6();
    }

    public Variable[][][][][][][] createArray7() {
        return (Variable[][][][][][][]) buildArray(getClass(), 7, new int[0]);
    }

    public Variable[][][][][][][] createArray7(boolean isIndexed) {
        return createArray7();
    }

    public Variable[][][][][][][][] createArray8() {
        return (Variable[][][][][][][][]) buildArray(getClass(), 8, new int[0]);
    }

    public Variable[][][][][][][][] createArray8(boolean isIndexed) {
        return createArray8();
    }

    /** Drops the elements of an array (and of nested arrays when deep). */
    public static void cleanArray(Object[] array, boolean deep) {
        if (array == null)
            return;
        for (int i = 0; i < array.length; i++) {
            // Nested arrays are walked only when deep is set; otherwise they are skipped.
            if (deep && array[i] instanceof Object[])
                cleanArray((Object[]) array[i], true);
            else if (array[i] instanceof Variable)
                ((Variable) array[i]).cleanChildren(true);
        }
    }

    // ------------- program pooling (CALL / CANCEL cache) -------------
    private static final java.util.Map<String, Object> POOLED_CONTEXTS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Keeps the Context of a called program so a later CALL reuses it (its storage stays). */
    public static void poolContext(String key, Context context) {
        // A null key or a null context is ignored.
        if (key != null && context != null)
            POOLED_CONTEXTS.put(key, context);
    }

    public static Object getPooledContext(String key) {
        return key == null ? null : POOLED_CONTEXTS.get(key);
    }

    /** CANCEL: the program's pooled Context is dropped, so its next CALL starts afresh. */
    public static void resetMemoryForProgram(String key) {
        if (key != null)
            POOLED_CONTEXTS.remove(key);
    }

    /** Re-reads the runtime settings that items cache. */
    public static void reconfig() {
        String trunc = RuntimeEnvironment.getGlobalParameter("TRUNC");
        // Any TRUNC value other than OPT, in any case, selects the standard mode.
        if (trunc != null)
            setTruncateStandard(!"OPT".equalsIgnoreCase(trunc.trim()));
    }

    private static final ThreadLocal<java.util.Map<String, Object>> PREPARED = ThreadLocal.withInitial(java.util.HashMap::new);

    /** Drops the prepared statements kept for host variables of this thread. */
    public static void clearPreparedStmt() {
        PREPARED.get().clear();
    }

    // ------------- level 88, debugging, return codes -------------
    protected List<Level88> conditionals;

    /** Registers a level-88 condition name defined on this item. */
    public void addConditionals(Level88 condition) {
        if (conditionals == null)
            conditionals = new ArrayList<>();
        conditionals.add(condition);
    }

    public List<Level88> getConditionals() {
        return conditionals;
    }

    /** Sets the level-88 condition called name (any case) on this item to status; no effect when it has none. */
    public void setConditionalStatusByName(String name, boolean status) {
        if (conditionals == null)
            return;
        // Every condition with a matching name is set, not just the first.
        for (Level88 c : conditionals)
            if (c.name != null && c.name.equalsIgnoreCase(name))
                c.setStatus(status);
    }

    public int watchpointBreakType;
    private String watchpointCondition;

    /** A debugger watchpoint on this item: the kind of break and its condition. */
    public void setWatchpointBreak(int type, String condition) {
        watchpointBreakType = type;
        watchpointCondition = condition;
    }

    public String getWatchpointCondition() {
        return watchpointCondition;
    }

    /** The value of this item as a RETURN-CODE. */
    int generateReturnCode() {
        return toInt();
    }

    /** The item that stands for this one in comparisons with figurative constants. */
    public Variable surrogate() {
        return this;
    }

    public boolean notifyDelayed;
    public Object left_array;
    public Object right_array;

    /** SET ADDRESS OF this TO pointer: the item now lies in the pointer's memory at its address. */
    public void setAddressToPointer(DataPointer pointer) {
        Memory m = pointer.getPointerMemory();
        // A pointer without memory marks the item null and leaves its memory and address as they
        // were.
        if (m == null) {
            setAddressNull();
            return;
        }
        // The delta is taken before the address changes, so children keep their offsets inside the
        // item.
        int delta = pointer.getPointerAddress() - pointerAddress;
        pointerMemory = m;
        pointerAddress = pointer.getPointerAddress();
        flagBits &= ~FLAG_NULL;
        reset();
        for (Variable c = child; c != null; c = c.sibling)
            c.rebase(m, delta);
    }

    // ------------- SQL host variables -------------
    /**
     * Stores a column value fetched by SQL: NULL sets the indicator to -1 (and leaves the item),
     * otherwise the value is moved and the indicator is 0, or the original length when the text
     * was truncated. Gives 1 when the value was truncated on the right, else 0.
     */
    public int setSqlTrimObject(int sqlType, Object value, Variable indicator, boolean rightTruncation,
            boolean isOracle) {
        if (value == null) {
            if (indicator != null)
                indicator.move(-1);
            return 0;
        }
        boolean truncated = false;
        // A Number goes through BigDecimal's plain form, so 1E+3 arrives as "1000".
        if (value instanceof Number && this instanceof Numeric)
            move(new BigDecimal(value.toString()).toPlainString());
        else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            truncated = b.length > itemSize;
            move(b);
            if (truncated && indicator != null)
                indicator.move(b.length);
        } else {
            String text = value.toString();
            // Trailing whitespace is dropped only when the text is too long, so a value that fits
            // keeps its trailing spaces.
            if (isOracle && text.length() > itemSize)
                text = text.replaceAll("\\s+$", "");
            // A numeric receiver never reports truncation, and its text is trimmed before the
            // move.
            truncated = text.length() > itemSize && !(this instanceof Numeric);
            if (this instanceof Numeric)
                move(text.trim());
            else
                move(text);
            // The indicator holds the length before truncation, for example 12 for a 12-character
            // value moved into 10 bytes.
            if (truncated && indicator != null)
                indicator.move(text.length());
        }
        if (!truncated && indicator != null)
            indicator.move(0);
        return truncated ? 1 : 0;
    }

    /**
     * The value to bind for this host variable: null when the indicator is negative; an integer
     * (sqlType 3), a long (8) or a decimal for numeric items; the text otherwise.
     */
    public Object getSqlObject(int sqlType, IDatatype indicator, String dateFormat) {
        // A negative indicator stands for SQL NULL whatever the item holds.
        if (indicator != null && indicator.toInt() < 0)
            return null;
        if (this instanceof Numeric && !isGroup()) {
            if (sqlType == 3)
                return toInt();
            if (sqlType == 8)
                return toLong();
            return toBigDecimal();
        }
        return toString();
    }

    public Object getSqlObject(int sqlType, IDatatype indicator, String dateFormat, int dateTimeTypeInd) {
        return getSqlObject(sqlType, indicator, dateFormat);
    }

    // ------------- dates -------------
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd-HH.mm.ss", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "HH:mm:ss",
            "HH.mm.ss" };

    /** The item's text read as a date (ISO, DB2 and compact forms), or null. */
    public java.util.Date getDate() {
        String text = toString().trim();
        for (String pattern : DATE_PATTERNS) {
            // Quotes are removed before measuring, so "yyyy-MM-dd'T'HH:mm:ss" needs 19 characters.
            // A form is tried only when its length matches the text, except the one with
            // milliseconds, which is tried at any length.
            if (pattern.replace("'", "").length() != text.length() && !pattern.endsWith("SSS"))
                continue;
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
                // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
                f.setLenient(false);
                return f.parse(text);
            } catch (java.text.ParseException e) {
                // next form
            }
        }
        return null;
    }

    /** MOVE a date: as yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd when the item is shorter. */
    public Variable move(java.util.Date date) {
        // Numeric items get the forms without separators, 14 or 8 digits. Alphanumeric items get
        // 19 or 10 characters.
        String pattern = (this instanceof Numeric) ? (itemSize >= 14 ? "yyyyMMddHHmmss" : "yyyyMMdd")
                : (itemSize >= 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        return move(new java.text.SimpleDateFormat(pattern).format(date));
    }

    public Variable move(java.util.Calendar date) {
        return move(date.getTime());
    }

    /** MOVE a timestamp: yyyy-MM-dd-HH.mm.ss.ffffff (the fraction from nanos), cut to the item. */
    public Variable move(java.util.Calendar date, int nanos) {
        // The fraction is in microseconds, so 123456789 nanos give "123456".
        String text = new java.text.SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(date.getTime())
                + "." + String.format("%06d", nanos / 1000);
        return move(text);
    }

    // ------------- pointers -------------
    /** SET pointer TO ADDRESS OF v (in a pointer item). */
    public void setPointerToAddress(Variable v) {
    }

    /** Points the item at the bytes; gives the address. */
    public int setPointerToBytes(byte[] memorySpace) {
        pointerMemory = new Memory(memorySpace);
        pointerAddress = 0;
        reset();
        return 0;
    }

    public int compare(DataPointer param) {
        return compare((Variable) param);
    }

    public boolean equalsPointer(DataPointer param) {
        // Pointers are equal only when they hold the same Memory object at the same address; equal
        // bytes elsewhere do not count.
        return pointerMemory == param.getPointerMemory() && pointerAddress == param.getPointerAddress();
    }

    public boolean equalsPointer(Variable param) {
        return pointerMemory == param.pointerMemory && pointerAddress == param.pointerAddress;
    }

    // ------------- XML PARSE / GENERATE roles of an item -------------
    private int xmlRole;
    private static final int XML = 1, XML_ATTRIBUTE = 2, XML_CONTENT = 4, XML_LOCATOR = 8, XML_ANY = 16;

    public void setXmlRole(int role) {
        xmlRole = role;
    }

    public boolean isXml() {
        return xmlRole != 0;
    }

    public boolean isXmlAttribute() {
        return (xmlRole & XML_ATTRIBUTE) != 0;
    }

    public boolean isXmlContent() {
        return (xmlRole & XML_CONTENT) != 0;
    }

    public boolean isXmlLocator() {
        return (xmlRole & XML_LOCATOR) != 0;
    }

    public boolean isXmlAnyAttribute() {
        // Both the attribute bit and the ANY bit are needed.
        return isXmlAttribute() && (xmlRole & XML_ANY) != 0;
    }

    public boolean isXmlAnyContent() {
        return isXmlContent() && (xmlRole & XML_ANY) != 0;
    }

    public boolean isXmlAnyLocator() {
        return isXmlLocator() && (xmlRole & XML_ANY) != 0;
    }

    private boolean xmlPart(String suffix) {
        // Names compare in upper case with underscores read as hyphens, so "attr_data" ends with
        // "-DATA".
        return name != null && name.toUpperCase().replace('_', '-').endsWith(suffix);
    }

    public boolean isXmlAttributeData() {
        return isXmlAttribute() && xmlPart("-DATA");
    }

    public boolean isXmlAttributeLength() {
        return isXmlAttribute() && xmlPart("-LENGTH");
    }

    public boolean isXmlAttributeLocal() {
        return isXmlAttribute() && xmlPart("-LOCAL");
    }

    public boolean isXmlAttributeName() {
        return isXmlAttribute() && xmlPart("-NAME");
    }

    public boolean isXmlAttributeQname() {
        return isXmlAttribute() && xmlPart("-QNAME");
    }

    public boolean isXmlAttributeType() {
        return isXmlAttribute() && xmlPart("-TYPE");
    }

    public boolean isXmlAttributeUri() {
        return isXmlAttribute() && xmlPart("-URI");
    }

    public boolean isXmlContentData() {
        return isXmlContent() && xmlPart("-DATA");
    }

    public boolean isXmlContentLength() {
        return isXmlContent() && xmlPart("-LENGTH");
    }

    public boolean isXmlContentName() {
        return isXmlContent() && xmlPart("-NAME");
    }

    public boolean isXmlContentOffset() {
        return isXmlContent() && xmlPart("-OFFSET");
    }

    public boolean isXmlLocatorColumn() {
        return isXmlLocator() && xmlPart("-COLUMN");
    }

    public boolean isXmlLocatorLine() {
        return isXmlLocator() && xmlPart("-LINE");
    }

    public boolean isXmlLocatorPublic() {
        return isXmlLocator() && xmlPart("-PUBLIC");
    }

    public boolean isXmlLocatorSystem() {
        return isXmlLocator() && xmlPart("-SYSTEM");
    }

    public static String codePageToString(byte[] bytes) {
        return new String(bytes, memoryCharset);
    }
}
