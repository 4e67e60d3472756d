/*
 * Keeps an indexed COBOL file wholly in memory as a TreeMap from primary-key bytes to record
 * bytes. Open loads the whole file after a four-byte header, and close writes it back in key order
 * only when a change was made and the file was not opened for input. Reads walk either that map
 * or, when an alternate key is the key of reference, a map rebuilt from it on each call with the
 * primary key as tie-breaker. The fields position, positionInclusive and lastRead carry state
 * between START, READ NEXT/PREVIOUS and sequential REWRITE/DELETE, so these calls depend on the
 * order they come in. Every verb reports through setIOStatus, which stores the COBOL status and
 * moves it into the FILE STATUS item.
 */
package com.welbenex.ecs.exec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * An indexed (ISAM) file: records in order of their RECORD KEY, with ALTERNATE RECORD KEYs (with
 * or without duplicates). The file holds its records (length-prefixed) in key order; it is read
 * when opened and written back when closed after a change.
 * <p>
 * Access mode 1 is sequential, 2 random and 4 dynamic. Open modes: 1 input, 2 output (a new,
 * empty file), 3 I-O, 4 extend; 8 makes a missing file (OPTIONAL). The FILE STATUS follows the
 * runtime's convention of negative codes: 10 at the end, 21 a sequence error, 22 a duplicate
 * key, 23 no record, 35 a missing file, 41 already open, 42 not open, 43 REWRITE/DELETE without a
 * prior READ in sequential access, 47/48/49 a verb the open mode does not allow. OPEN and CLOSE
 * give false for the errors of class 3 and 4 (and 9); READ, START, WRITE, REWRITE and DELETE give
 * true when they do not succeed (at the end, an invalid key or an error), as the runtime's files do.
 */
public class idxFile extends basicFile implements Cloneable {
    /**
     * Header that load requires at the start of the file and save writes first; a file without it
     * fails OPEN with status 37.
     */
    private static final byte[] MAGIC = { 'I', 'D', 'X', '1' };
    /** START conditions as the runtime's files take them: KEY = 0, >= 1, > 2, <= -1, < -2. */
    public static final int START_EQUAL = 0, START_GREATER = 2, START_NOT_LESS = 1, START_LESS = -2,
            START_NOT_GREATER = -1;

    protected boolean optional;
    protected String assignTo;
    protected Variable filenameVariable;
    protected Variable fileStatus;
    protected int accessMode;
    protected Variable recordKey;
    protected Variable dependingOn;
    protected int minimum;
    protected int maximum;
    /**
     * Parallel with alternateDuplicates: alternateKey appends to both lists, so index i in each
     * refers to the same alternate key.
     */
    protected final List<Variable> alternateKeys = new ArrayList<>();
    protected final List<Boolean> alternateDuplicates = new ArrayList<>();
    /**
     * Status as a positive number (23 for "23"), set by every setIOStatus call and read by isOK
     * and the USE tests.
     */
    private int priorErrorCode;

    /**
     * Records by primary key; null after a successful CLOSE, and replaced by a fresh map on each
     * OPEN.
     */
    private TreeMap<Key, byte[]> records;
    private boolean open;
    /**
     * Set by WRITE, REWRITE, DELETE and by OPEN when it starts from an empty map; CLOSE saves only
     * when this is set.
     */
    private boolean changed;
    /**
     * Open mode after LockFile.transformOpenMode; the low two bits (1 input, 2 output, 3 I-O) and
     * the bit of value 4 (extend) are tested throughout.
     */
    private int mode;
    /** Key of reference for READ NEXT / PREVIOUS, and the key of the last record read. */
    private Variable keyOfReference;
    /**
     * Key, in the order of reference, where sequential reading resumes; null means start from the
     * first record (READ NEXT) or the last (READ PREVIOUS).
     */
    private Key position;
    /**
     * True after OPEN or START, so the next READ NEXT/PREVIOUS returns the record at position
     * itself; false after a read, so the next one moves past it.
     */
    private boolean positionInclusive;
    /**
     * Primary key of the record last read, which sequential REWRITE and DELETE require; cleared by
     * a failed read, by START and by DELETE.
     */
    private Key lastRead;
    private final Numeric linageCounter = new Numeric(0);

    /** A key value: bytes compared unsigned, then the primary key for duplicates. */
    private static final class Key implements Comparable<Key> {
        /**
         * Bytes of the key of reference, compared unsigned, so a byte 0xFF sorts after 0x41.
         */
        final byte[] value;
        /**
         * Primary-key bytes when ordering by an alternate key, so duplicates of one alternate
         * value follow primary-key order; null when ordering by the primary key itself.
         */
        final byte[] tie;

        Key(byte[] value, byte[] tie) {
            this.value = value;
            this.tie = tie;
        }

        @Override
        public int compareTo(Key o) {
            int c = Arrays.compareUnsigned(value, o.value);
            if (c != 0)
                return c;
            // With equal values a null tie sorts before a non-null one: Key("AB", null) is below
            // Key("AB", any tie), and two null ties are equal.
            if (tie == null || o.tie == null)
                return (tie == null ? 0 : 1) - (o.tie == null ? 0 : 1);
            return Arrays.compareUnsigned(tie, o.tie);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && compareTo((Key) o) == 0;
        }

        @Override
        public int hashCode() {
            // Only the value is hashed; keys that compare equal always have equal values, so this
            // agrees with equals.
            return Arrays.hashCode(value);
        }
    }

    public idxFile() {
    }

    // ------------- declaration -------------
    public idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode,
            Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn) {
        this.optional = optional;
        this.assignTo = assignTo;
        this.fileStatus = fileStatus;
        this.accessMode = accessMode;
        this.recordKey = recordKey;
        // READ NEXT starts out in primary-key order.
        this.keyOfReference = recordKey;
        this.minimum = recordFrom;
        // The larger bound becomes the maximum, so recordFrom 80 with recordTo 0 gives minimum 80
        // and maximum 80, a fixed length.
        this.maximum = Math.max(recordTo, recordFrom);
        this.dependingOn = dependingOn;
        return this;
    }

    public idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode,
            Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn, int newModes) {
        // newModes is dropped here, and declare does not store reserve, the block bounds or
        // isRecords either.
        return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords,
                recordFrom, recordTo, dependingOn);
    }

    public idxFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus,
            int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
            int recordTo, Variable dependingOn) {
        // The variable is kept so getFilename reads its value anew on each call; assignTo gets
        // only the trimmed value it has now.
        this.filenameVariable = filenameVariable;
        return declare(optional, filenameVariable == null ? null : filenameVariable.toString().trim(), reserve,
                fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords, recordFrom, recordTo, dependingOn);
    }

    public idxFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus,
            int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
            int recordTo, Variable dependingOn, int newModes) {
        return declare(optional, filenameVariable, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo,
                isRecords, recordFrom, recordTo, dependingOn);
    }

    /** ALTERNATE RECORD KEY; duplicates != 0 for WITH DUPLICATES. */
    public idxFile alternateKey(Variable alternateKey, int duplicates) {
        alternateKeys.add(alternateKey);
        alternateDuplicates.add(duplicates != 0);
        return this;
    }

    public idxFile endDeclare() {
        return this;
    }

    public idxFile setIdxFormat(int format) {
        return this;
    }

    public idxFile setPassword(Variable identifier) {
        return this;
    }

    public idxFile settingExternalFile(Context context, String name) {
        setContext(context);
        return this;
    }

    /** ASSIGN TO the file name (for a file set up by its data set name). */
    public void setFilename(String filename) {
        // Clearing the variable makes this name win in getFilename.
        assignTo = filename;
        filenameVariable = null;
    }

    @Override
    public String getFilename() {
        // Computed on each call, so OPEN, CLOSE and deleteFile each use the file-name variable's
        // value at that moment.
        String name = filenameVariable != null ? filenameVariable.toString().trim() : assignTo;
        return name == null ? null : smartFile.convertFilename(aliasFilename(name));
    }

    // ------------- status -------------
    /** Sets the FILE STATUS: a negative code is a COBOL status (-10 is "10"), 0 or more success. */
    public int setIOStatus(int errorCode) {
        // Codes of 0 or more all become status 0. Example: -23 gives 23 and FILE STATUS "23"; -5
        // gives 5, padded to "05".
        int status = errorCode < 0 ? -errorCode : 0;
        priorErrorCode = status;
        if (fileStatus != null)
            fileStatus.move(status < 10 ? "0" + status : Integer.toString(status));
        return status;
    }

    public int setIOStatus(String errorCode) {
        try {
            // A status text such as " 23" becomes -23 and takes the path above; text that is not a
            // whole number gives status 90.
            return setIOStatus(-Integer.parseInt(errorCode.trim()));
        } catch (NumberFormatException e) {
            return setIOStatus(-90);
        }
    }

    protected boolean status(int code) {
        // Used by OPEN, CLOSE and deleteFile: true for 0x, 1x and 2x, false from 30 up. So -35
        // sets "35" and gives false, while -5 sets "05" and gives true.
        setIOStatus(code);
        int s = -code;
        return !(s >= 30);
    }

    /** The result of READ, START, WRITE, REWRITE and DELETE: true when the verb did not succeed. */
    protected boolean failed(int code) {
        setIOStatus(code);
        // True from 10 up: -10 (at end) and -23 (no record) give true, and 0 gives false.
        return -code >= 10;
    }

    @Override
    public int priorError() {
        return priorErrorCode;
    }

    public int getPriorError() {
        return priorErrorCode;
    }

    public void setPriorError(int priorError) {
        priorErrorCode = priorError;
    }

    public boolean isOK() {
        // True for 00 to 09, so success with a note such as 05 still counts as OK.
        return priorErrorCode < 10;
    }

    public boolean isOpen() {
        return open;
    }

    /** USE AFTER ... AT END: the last verb ended with status 10. */
    public boolean useAtEnd() {
        return priorErrorCode == 10;
    }

    public int useAtEnd(int specific) {
        return useAtEnd() ? specific : 0;
    }

    public int useAtEnd(int specific, int input, int output, int io, int extend) {
        return useAtEnd() ? specific : 0;
    }

    /** An error status (30 or more) or an invalid key (2x). */
    public boolean useException() {
        return priorErrorCode >= 20;
    }

    public int useException(int specific) {
        return useException() ? specific : 0;
    }

    public int useException(int specific, int input, int output, int io, int extend) {
        return useException() ? specific : 0;
    }

    /** An error status other than an invalid key. */
    public boolean useExceptionNotInvalid() {
        return priorErrorCode >= 30;
    }

    public int useExceptionNotInvalid(int specific) {
        return useExceptionNotInvalid() ? specific : 0;
    }

    public int useExceptionNotInvalid(int specific, int input, int output, int io, int extend) {
        return useExceptionNotInvalid() ? specific : 0;
    }

    @Override
    public Numeric getLinageCounter() {
        return linageCounter;
    }

    public int getFileMarkerKeyOffset() {
        return -1;
    }

    @Override
    public Object getObject() {
        // Gives the live record map (null after CLOSE), not a copy.
        return records;
    }

    // ------------- open / close -------------
    @Override
    public synchronized boolean open(int openMode) {
        // A second OPEN leaves the file as it is and gives status 41 and false.
        if (open)
            return status(-41);
        mode = LockFile.transformOpenMode(setOpenMode(openMode));
        String name = getFilename();
        File f = new File(name);
        // Checked before anything is loaded or created, so status 05 can tell a missing OPTIONAL
        // file from an existing one.
        boolean missing = !f.exists();
        // Every OPEN starts from an empty map, so no records are kept from an earlier open.
        records = new TreeMap<>();
        changed = false;
        try {
            // Load unless the mode is OUTPUT without the extend bit. OUTPUT skips the file and
            // marks the empty map changed, so CLOSE replaces whatever was there with an empty
            // file.
            if ((mode & 4) != 0 || (mode & 3) != 2) {
                if (f.exists())
                    load(f);
                else if (optional || (mode & 8) != 0 || (mode & 4) != 0) {
                    // A missing file that may be created (OPTIONAL, the bit of value 8, or EXTEND)
                    // starts empty and is marked changed, so CLOSE writes it.
                    changed = true;
                } else
                    return status(-35);
            } else
                changed = true;
        } catch (IOException e) {
            // Read failures, including a bad header or a record cut short, give status 37 and
            // leave the file closed.
            return status(-37);
        }
        open = true;
        lastRead = null;
        // Each OPEN resets sequential reading to the start of primary-key order.
        keyOfReference = recordKey;
        position = null;
        positionInclusive = true;
        // Status 05 when an OPTIONAL file was missing and the mode's low bits are not 2 (OUTPUT),
        // otherwise 00; both give true.
        return status(missing && optional && (mode & 3) != 2 ? -5 : 0);
    }

    /** Open for INPUT, OUTPUT, I-O or EXTEND. */
    public boolean isInput() {
        // Masking with 7 takes the extend bit into account, so EXTEND never counts as INPUT,
        // OUTPUT or I-O here.
        return open && (mode & 7) == 1;
    }

    public boolean isOutput() {
        return open && (mode & 7) == 2;
    }

    public boolean isIO() {
        return open && (mode & 7) == 3;
    }

    public boolean isExtend() {
        return open && (mode & 4) != 0;
    }

    public boolean openTimeoutSeconds(int mode, Numeric timeout) {
        return open(mode);
    }

    public boolean openTimeoutRetries(int mode, Numeric timeout) {
        return open(mode);
    }

    public boolean openTimeoutRetries(int mode) {
        return open(mode);
    }

    private void load(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(Files.newInputStream(f.toPath())))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC))
                throw new IOException("not an indexed file: " + f);
            // Records run to the end of the file, each as a four-byte big-endian length followed
            // by that many bytes.
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException e) {
                    // The end of the file exactly at a length field is the normal end; an end
                    // inside a record makes readFully throw instead.
                    break;
                }
                byte[] rec = new byte[len];
                in.readFully(rec);
                // Each record is keyed by its primary-key bytes; a later record with the same key
                // replaces an earlier one.
                records.put(new Key(keyOf(recordKey, rec), null), rec);
            }
        }
    }

    private void save(File f) throws IOException {
        // Missing parent directories are made first, so a new file can be written into a new
        // directory.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        // Files.newOutputStream truncates an existing file by default, so the file then holds only
        // the records now in memory, in primary-key order.
        try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(Files.newOutputStream(f.toPath())))) {
            out.write(MAGIC);
            for (byte[] rec : records.values()) {
                out.writeInt(rec.length);
                out.write(rec);
            }
        }
    }

    @Override
    public synchronized boolean close() {
        return close(0);
    }

    public synchronized boolean close(int closeMode) {
        if (!open)
            return status(-42);
        // The file counts as closed before saving, so a failing save still closes it, giving
        // status 30 and false.
        open = false;
        try {
            // Files opened for INPUT are never written back.
            if (changed && (mode & 3) != 1)
                save(new File(getFilename()));
        } catch (IOException e) {
            return status(-30);
        }
        // Reached only when there was nothing to save or the save succeeded; the next OPEN builds
        // a new map.
        records = null;
        return status(0);
    }

    public boolean deleteFile() {
        if (open)
            return status(-41);
        File f = new File(getFilename());
        // Status 35 when there is no file, 30 when it exists but cannot be removed, otherwise 00.
        return status(f.exists() ? (f.delete() ? 0 : -30) : -35);
    }

    // ------------- keys -------------
    /** The bytes of key inside a record whose area starts where the record key's record starts. */
    protected byte[] keyOf(Variable key, byte[] record) {
        // Copies the key's length from its offset; when the record ends inside the key, the
        // remaining bytes stay zero. Example: offset 4, length 6 and a 7-byte record copy 3 bytes
        // and leave 3 zeros.
        int offset = keyOffset(key);
        int len = key.length();
        byte[] k = new byte[len];
        System.arraycopy(record, offset, k, 0, Math.max(0, Math.min(len, record.length - offset)));
        return k;
    }

    /** Offset of a key in the record: its address less the address of the record area. */
    protected int keyOffset(Variable key) {
        // Walks up to the outermost group, the record area, whose address is subtracted: a key at
        // address 108 in a record at 100 is at offset 8.
        Variable rec = key;
        while (rec.getParent() != null)
            rec = rec.getParent();
        return key.getAddress() - rec.getAddress();
    }

    /** Whether key is the declared key: the same item, or one at its address in its memory. */
    protected static boolean sameKey(Variable declared, Variable key) {
        // The address test lets another item that redefines the key at the same place in the same
        // memory count as that key.
        return declared == key
                || (declared.getAddress() == key.getAddress() && declared.getMemory() == key.getMemory());
    }

    private Key primaryKey(byte[] record) {
        return new Key(keyOf(recordKey, record), null);
    }

    /** The records in order of the key of reference. */
    private NavigableMap<Key, byte[]> ordered() {
        // Primary order, or any key of reference that is not a declared alternate, uses the live
        // record map itself.
        if (keyOfReference == null || keyOfReference == recordKey || alternateKeys.indexOf(keyOfReference) < 0)
            return records;
        // For an alternate key, a new map keyed by (alternate bytes, primary bytes) is built on
        // every call, so each sequential read sorts all records again.
        TreeMap<Key, byte[]> alt = new TreeMap<>();
        for (Map.Entry<Key, byte[]> e : records.entrySet())
            alt.put(new Key(keyOf(keyOfReference, e.getValue()), e.getKey().value), e.getValue());
        return alt;
    }

    private Key referenceKeyOf(byte[] record) {
        if (keyOfReference == null || keyOfReference == recordKey || alternateKeys.indexOf(keyOfReference) < 0)
            return primaryKey(record);
        return new Key(keyOf(keyOfReference, record), keyOf(recordKey, record));
    }

    private boolean duplicateAlternate(byte[] record, Key exceptPrimary) {
        // Only alternates without duplicates are checked, each against every stored record except
        // the one whose primary key equals exceptPrimary; WRITE passes null, so every record is
        // compared.
        for (int i = 0; i < alternateKeys.size(); i++) {
            if (alternateDuplicates.get(i))
                continue;
            byte[] k = keyOf(alternateKeys.get(i), record);
            for (Map.Entry<Key, byte[]> e : records.entrySet())
                if (!e.getKey().equals(exceptPrimary) && Arrays.equals(keyOf(alternateKeys.get(i), e.getValue()), k))
                    return true;
        }
        return false;
    }

    private void fill(Variable into, byte[] record) {
        if (into == null)
            return;
        // For variable-length records (a DEPENDING ON item and maximum above minimum), that item
        // receives the record's stored length.
        into.move(record);
        if (dependingOn != null && maximum > minimum)
            dependingOn.move(record.length);
    }

    // ------------- reading -------------
    /** READ: the next record in sequential access, the record of the key in random access. */
    @Override
    public synchronized boolean read(Variable into) {
        // Access mode 1 reads sequentially; random and dynamic access read by the current value of
        // the record key.
        if (accessMode == 1)
            return readNext(into);
        return read(into, recordKey);
    }

    /** READ ... KEY IS key: the record whose key (primary or alternate) has the key's value. */
    public synchronized boolean read(Variable into, Variable key) {
        if (!open)
            return failed(-47);
        // Not allowed when opened for OUTPUT or EXTEND: status 47.
        if ((mode & 3) == 2 || (mode & 4) != 0)
            return failed(-47);
        // The given key becomes the key of reference, so a later READ NEXT follows its order.
        keyOfReference = key == null ? recordKey : key;
        byte[] value = key == null ? recordKey.getBytes() : key.getBytes();
        NavigableMap<Key, byte[]> map = ordered();
        Map.Entry<Key, byte[]> e = map.ceilingEntry(new Key(value, null));
        // With an alternate key, the search key gets an empty tie, which sorts below every primary
        // key, so the ceiling is the first record of that alternate value in primary order.
        if (keyOfReference != recordKey)
            e = map.ceilingEntry(new Key(value, new byte[0]));
        // Only an exact value match counts, since the ceiling may be a larger key. A miss clears
        // lastRead and gives status 23.
        if (e == null || !Arrays.equals(e.getKey().value, value)) {
            lastRead = null;
            return failed(-23);
        }
        fill(into, e.getValue());
        lastRead = primaryKey(e.getValue());
        // The position is the record just read, held exclusive, so READ NEXT continues with the
        // record after it.
        position = e.getKey();
        positionInclusive = false;
        return failed(0);
    }

    public boolean read(Variable into, Variable key, int lock, Numeric time) {
        return read(into, key);
    }

    public boolean read(Variable into, Variable key, int lock, Numeric time, boolean generic) {
        return read(into, key);
    }

    public boolean read(Variable into, int lock, Numeric time) {
        return read(into);
    }

    public boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable into, Variable key) {
        return read(into, key);
    }

    public boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable into, Variable key, int lock,
            Numeric time) {
        return read(into, key);
    }

    public boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable into, Variable key, int lock,
            Numeric time, boolean generic, boolean execCICSupdate) {
        return read(into, key);
    }

    public boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable into, int lock, Numeric time) {
        return read(into);
    }

    /** READ NEXT: the record after the last one read (or the position set by START or OPEN). */
    public synchronized boolean readNext(Variable into) {
        if (!open || (mode & 3) == 2 || (mode & 4) != 0)
            return failed(-47);
        NavigableMap<Key, byte[]> map = ordered();
        Map.Entry<Key, byte[]> e;
        // With no position, reading starts at the first record in the order of reference.
        if (position == null)
            e = map.firstEntry();
        else
            e = positionInclusive ? map.ceilingEntry(position) : map.higherEntry(position);
        if (e == null) {
            lastRead = null;
            // At the end it gives status 10 and true; the position is kept, so another READ NEXT
            // with no change gives 10 again.
            return failed(-10);
        }
        fill(into, e.getValue());
        lastRead = primaryKey(e.getValue());
        position = e.getKey();
        positionInclusive = false;
        return failed(0);
    }

    public boolean readNext(Variable into, boolean generic) {
        return readNext(into);
    }

    public boolean readNext(Variable into, int lock, Numeric time) {
        return readNext(into);
    }

    public boolean readNext(Variable into, int lock, Numeric time, boolean generic) {
        return readNext(into);
    }

    public boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable into) {
        return readNext(into);
    }

    public boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable into, int lock,
            Numeric time) {
        return readNext(into);
    }

    /** READ PREVIOUS: the record before the last one read. */
    public synchronized boolean readPrevious(Variable into) {
        if (!open || (mode & 3) == 2 || (mode & 4) != 0)
            return failed(-47);
        NavigableMap<Key, byte[]> map = ordered();
        Map.Entry<Key, byte[]> e;
        // Mirror of READ NEXT: with no position, reading starts from the last record.
        if (position == null)
            e = map.lastEntry();
        else
            e = positionInclusive ? map.floorEntry(position) : map.lowerEntry(position);
        if (e == null) {
            lastRead = null;
            return failed(-10);
        }
        fill(into, e.getValue());
        lastRead = primaryKey(e.getValue());
        position = e.getKey();
        positionInclusive = false;
        return failed(0);
    }

    public boolean readPrevious(Variable into, int lock, Numeric time) {
        return readPrevious(into);
    }

    public boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable into) {
        return readPrevious(into);
    }

    public boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable into, int lock,
            Numeric time) {
        return readPrevious(into);
    }

    public synchronized boolean readFirst(Variable into) {
        // Clearing the position makes READ NEXT start at the first record of the current order of
        // reference.
        position = null;
        return readNext(into);
    }

    public boolean readFirst(Variable into, int lock, Numeric time) {
        return readFirst(into);
    }

    public boolean readFirst(String format, Variable nullKeyMap, Variable nullMap, Variable into) {
        return readFirst(into);
    }

    public boolean readFirst(String format, Variable nullKeyMap, Variable nullMap, Variable into, int lock,
            Numeric time) {
        return readFirst(into);
    }

    public synchronized boolean readLast(Variable into) {
        // Clearing the position makes READ PREVIOUS start at the last record of the current order
        // of reference.
        position = null;
        return readPrevious(into);
    }

    public boolean readLast(Variable into, int lock, Numeric time) {
        return readLast(into);
    }

    public boolean readLast(String format, Variable nullKeyMap, Variable nullMap, Variable into) {
        return readLast(into);
    }

    public boolean readLast(String format, Variable nullKeyMap, Variable nullMap, Variable into, int lock,
            Numeric time) {
        return readLast(into);
    }

    /** The record at or after (mode 2; after: 1) the key bytes at keyOffset, for remote access. */
    public synchronized byte[] readNetwork(boolean seqOverride, int keyOffset, byte[] keyData, int mode,
            double timeout) {
        if (!open)
            return null;
        // Searches the live map in primary-key order whatever the key of reference; keyOffset,
        // seqOverride and timeout take no part. Mode 1 gives the first record strictly after
        // keyData, and any other mode the first at or after it.
        Map.Entry<Key, byte[]> e = mode == 1 ? records.higherEntry(new Key(keyData, null))
                : records.ceilingEntry(new Key(keyData, null));
        // A copy is returned, so the caller cannot change the stored record; null when closed or
        // when no record qualifies, with no status set.
        return e == null ? null : e.getValue().clone();
    }

    /** readNetwork for one record (count is the number of records asked for). */
    public byte[] readNetwork(boolean seqOverride, int keyOffset, byte[] keyData, int mode, double timeout,
            int count) {
        return readNetwork(seqOverride, keyOffset, keyData, mode, timeout);
    }

    // ------------- START -------------
    /** START KEY relation key: positions before the first record meeting the condition. */
    public synchronized boolean start(int startMode, Variable currentKey) {
        if (!open || (mode & 3) == 2 || (mode & 4) != 0)
            return failed(-47);
        Variable key = currentKey == null ? recordKey : currentKey;
        Variable ref = recordKey;
        // A key that matches a declared alternate by sameKey makes that alternate the key of
        // reference; if several match, the last one in declaration order wins.
        for (Variable alt : alternateKeys)
            if (sameKey(alt, key))
                ref = alt;
        keyOfReference = ref;
        byte[] value = key.getBytes();
        // Only the first len bytes are compared, so a key shorter than the key of reference
        // matches on a leading part: a 2-byte "AB" with KEY = finds the first record whose key
        // begins "AB".
        int len = Math.min(value.length, ref.length());
        NavigableMap<Key, byte[]> map = ordered();
        Map.Entry<Key, byte[]> found = null;
        // For < and <= the records are scanned from the end, so the first match is the largest key
        // meeting the condition; either scan is linear in the number of records.
        for (Map.Entry<Key, byte[]> e : (startMode < 0 ? map.descendingMap() : map).entrySet()) {
            int c = Arrays.compareUnsigned(Arrays.copyOf(e.getKey().value, len), Arrays.copyOf(value, len));
            // Any startMode other than the four named ones is taken as <=.
            boolean ok = startMode == START_EQUAL ? c == 0
                    : startMode == START_GREATER ? c > 0
                            : startMode == START_NOT_LESS ? c >= 0 : startMode == START_LESS ? c < 0 : c <= 0;
            if (ok) {
                found = e;
                break;
            }
        }
        // START clears lastRead, so a sequential REWRITE or DELETE right after it gives status 43.
        lastRead = null;
        if (found == null)
            return failed(-23);
        position = found.getKey();
        // Inclusive, so the next READ NEXT or READ PREVIOUS returns the found record itself.
        positionInclusive = true;
        return failed(0);
    }

    public boolean start(Variable currentKey) {
        return start(START_EQUAL, currentKey);
    }

    public boolean start(int mode) {
        return start(mode, recordKey);
    }

    public boolean start(int mode, int keyOffset) {
        // keyOffset is not passed on; START goes by the record key's current value.
        return start(mode, recordKey);
    }

    public boolean start(int mode, int keyOffset, byte[] replacementData) {
        return start(mode, recordKey);
    }

    public boolean start(String format, Variable nullKeyMap, Variable currentKey) {
        return start(currentKey);
    }

    public boolean start(String format, Variable nullKeyMap, int mode) {
        return start(mode, recordKey);
    }

    public boolean start(String format, Variable nullKeyMap, int mode, Variable currentKey) {
        return start(mode, currentKey);
    }

    public boolean start(String format, Variable nullKeyMap, int mode, int keyOffset) {
        return start(mode, recordKey);
    }

    public boolean start(String format, Variable nullKeyMap, int mode, int keyOffset, byte[] replacementData) {
        return start(mode, recordKey);
    }

    // ------------- writing -------------
    /** WRITE: a new record; status 22 when its key (or a unique alternate key) exists. */
    @Override
    public synchronized boolean write(Variable from) {
        // Not allowed for INPUT: status 48.
        if (!open || (mode & 3) == 1)
            return failed(-48);
        byte[] rec = recordBytes(from);
        Key k = primaryKey(rec);
        // In EXTEND, or OUTPUT with sequential access, keys must rise: with last key "005",
        // writing "003" gives 21 and writing "005" gives 22.
        if ((mode & 4) != 0 || (accessMode == 1 && (mode & 3) == 2)) {
            if (!records.isEmpty() && k.compareTo(records.lastKey()) <= 0)
                return failed(records.containsKey(k) ? -22 : -21);
        }
        // Outside those cases any order is taken, but an existing primary key or a clash on a
        // unique alternate key gives 22.
        if (records.containsKey(k) || duplicateAlternate(rec, null))
            return failed(-22);
        records.put(k, rec);
        changed = true;
        return failed(0);
    }

    public boolean write(Variable from, int lock, Numeric time) {
        return write(from);
    }

    public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable from) {
        return write(from);
    }

    public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable from, int lock,
            Numeric time) {
        return write(from);
    }

    public boolean writeNext(Variable from) {
        return write(from);
    }

    public boolean writeNext(String format, Variable nullKeyMap, Variable nullMap, Variable from) {
        return write(from);
    }

    private byte[] recordBytes(Variable from) {
        byte[] rec = from.getBytes();
        int len = rec.length;
        // Variable-length records take the ODO length clamped to minimum..maximum: with 10..50, an
        // ODO of 60 gives 50 and an ODO of 4 gives 10. Fixed records are cut to maximum when it is
        // set, and Arrays.copyOf pads with zeros when len exceeds the bytes.
        if (dependingOn != null && maximum > minimum)
            len = Math.max(minimum, Math.min(maximum, from.getOdoBytes()));
        else if (maximum > 0)
            len = Math.min(len, maximum);
        return Arrays.copyOf(rec, len);
    }

    /** REWRITE: replaces the record with the same key (in sequential access, the last one read). */
    public synchronized boolean rewrite(Variable from) {
        // Only allowed in I-O: status 49.
        if (!open || (mode & 3) != 3)
            return failed(-49);
        byte[] rec = recordBytes(from);
        Key k = primaryKey(rec);
        // In sequential access the record must be the last one read: no prior read gives 43, and a
        // changed primary key gives 21.
        if (accessMode == 1 && (lastRead == null || !lastRead.equals(k)))
            return failed(lastRead == null ? -43 : -21);
        if (!records.containsKey(k))
            return failed(-23);
        // The record's own entry is skipped, so keeping its own alternate values is not a
        // duplicate.
        if (duplicateAlternate(rec, k))
            return failed(-22);
        // lastRead is kept, so the same record may be rewritten again without another READ.
        records.put(k, rec);
        changed = true;
        return failed(0);
    }

    public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable from) {
        return rewrite(from);
    }

    public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable from, int lock,
            Numeric time) {
        return rewrite(from);
    }

    /** DELETE: the record of the key (in sequential access, the last one read). */
    public synchronized boolean delete() {
        if (!open || (mode & 3) != 3)
            return failed(-49);
        Key k;
        // Sequential access deletes the last record read; random and dynamic access use the record
        // key's current bytes.
        if (accessMode == 1) {
            if (lastRead == null)
                return failed(-43);
            k = lastRead;
        } else
            k = new Key(recordKey.getBytes(), null);
        if (records.remove(k) == null)
            return failed(-23);
        changed = true;
        // Clearing lastRead means a second sequential DELETE needs a new READ first.
        lastRead = null;
        return failed(0);
    }

    public boolean delete(String format, Variable nullKeyMap) {
        return delete();
    }

    public boolean delete(int lock, Numeric time) {
        return delete();
    }

    public boolean delete(String format, Variable nullKeyMap, int lock, Numeric time) {
        return delete();
    }

    public boolean delete(String ignoreFormat, Variable keyVar, byte[] keyData, int lock, double time,
            boolean generic) {
        return delete();
    }

    // ------------- transactions -------------
    public boolean supportsTransactions() {
        // Changes stay only in memory until CLOSE writes them; there is no COMMIT or ROLLBACK
        // here.
        return false;
    }

    @Override
    public idxFile clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the record map and both
            // alternate-key lists with this file.
            return (idxFile) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void finalize() {
    }

    @Override
    public String toString() {
        return "idxFile(" + assignTo + ")";
    }
}
