/*
 * Keeps an indexed file as one B-tree per key: the RECORD KEY and each ALTERNATE RECORD KEY, with
 * every leaf pointing at a record's location in the subclass's physical file. open reads the tree
 * roots from the header, or creates them for a new file, and every change that can move a root
 * writes them back through updateRoots. The sequential verbs share one cursor: the key of
 * reference, the state constant and the location each tree saves. START, READ NEXT and READ
 * PREVIOUS move that cursor, and REWRITE and DELETE use lastRead for the record they act on.
 */
package com.welbenex.ecs.exec;

import java.util.Arrays;

/**
 * An indexed file kept as B-trees, one for the RECORD KEY and one for each ALTERNATE RECORD KEY,
 * whose leaves point to the records; the physical file (records, tree nodes, header) is the
 * subclass's, through the file_ methods. The verbs and their FILE STATUS are those of
 * {@link idxFile} (READ, START, WRITE, REWRITE and DELETE give true when they do not succeed). A name may begin with its format: "MF:" or "MF3:" (IDXFORMAT 3), "MF8:"
 * (IDXFORMAT 8).
 */
public abstract class BTreeIndexedFile extends idxFile {
    /**
     * Cursor states for sequential reads: NONE means no position yet; PENDING means positioned, so
     * the next read delivers the record there without stepping; ON means a record was delivered,
     * so the next read steps first; END means the cursor ran off an end.
     */
    private static final int NONE = 0, PENDING = 1, ON = 2, END = 3;

    /**
     * Arrays below are indexed by key number: 0 is the RECORD KEY and 1 onward are the alternate
     * keys in declaration order.
     */
    protected int numberOfKeys;
    protected Variable[] keyArray;
    protected int[] keyLength;
    protected int[] keyOffsets;
    protected boolean[] keyDuplicates;
    /**
     * Root location of each tree, as written to and read from the file header.
     */
    protected int[] keyStartLocation;
    protected BTreeHandler[] keyBTree;
    /**
     * Smallest and largest record length; recordTo is raised to at least recordFrom in declare.
     */
    protected int recordFrom;
    protected int recordTo;
    protected int keyCompression;
    protected int dataCompression;
    protected int idxFormat = 3;
    /**
     * Top-level item that holds recordKey, found by climbing its parents.
     */
    protected Variable masterRecord;
    protected int newModes;
    protected LockRecord dataLockRecord = LockRecord.create(this);
    protected LockRecord idxLockRecord = LockRecord.create(this);

    private boolean isOpen;
    /**
     * Open mode after LockFile.transformOpenMode: the low two bits give 1 for input, 2 for output
     * and 3 for I-O, and bit 4 marks extend.
     */
    private int mode;
    /** The key of reference (index into keyArray) and where READ NEXT / PREVIOUS go from. */
    private int reference;
    private int state = NONE;
    /**
     * Primary key of the last record delivered, or null; with accessMode 1, REWRITE and DELETE
     * need it.
     */
    private byte[] lastRead;

    abstract boolean file_init(String fileName);

    abstract int file_open(int openMode);

    abstract int file_close(int closeOptions);

    abstract int file_close();

    abstract int file_setHeaderInformation();

    abstract boolean file_getHeaderInformation();

    abstract BTreeHandler file_getBTreeHandler();

    abstract Object file_addData(byte data[]);

    abstract int file_removeData(Object dataKey);

    abstract boolean file_isNewFile();

    @Override
    public idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode,
            Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn, int newModes) {
        // Kept here before the call, because the 12-argument declare does not take newModes.
        this.newModes = newModes;
        return declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo, isRecords,
                recordFrom, recordTo, dependingOn);
    }

    @Override
    public idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode,
            Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
            Variable dependingOn) {
        this.recordFrom = recordFrom;
        // For example, recordFrom 80 and recordTo 0 give recordTo 80, so later length checks see a
        // fixed length.
        this.recordTo = Math.max(recordTo, recordFrom);
        return super.declare(optional, assignTo, reserve, fileStatus, accessMode, recordKey, blockFrom, blockTo,
                isRecords, recordFrom, recordTo, dependingOn);
    }

    @Override
    public idxFile setIdxFormat(int format) {
        idxFormat = format;
        return this;
    }

    /** The file name less its format prefix, which sets idxFormat. */
    private String physicalName() {
        // Checks "MF8:", "MF3:" and "MF:" ignoring case; for example "mf8:cust.dat" sets idxFormat
        // to 8 and gives "cust.dat", while "MF:x" keeps idxFormat and gives "x".
        String name = getFilename();
        String upper = name.toUpperCase();
        for (String[] p : new String[][] { { "MF8:", "8" }, { "MF3:", "3" }, { "MF:", null } })
            if (upper.startsWith(p[0])) {
                if (p[1] != null)
                    idxFormat = Integer.parseInt(p[1]);
                return name.substring(p[0].length());
            }
        return name;
    }

    private void setUpKeys() {
        // Rebuilt on each open, so alternate keys declared since the last open are included.
        numberOfKeys = 1 + alternateKeys.size();
        keyArray = new Variable[numberOfKeys];
        keyLength = new int[numberOfKeys];
        keyOffsets = new int[numberOfKeys];
        keyDuplicates = new boolean[numberOfKeys];
        keyStartLocation = new int[numberOfKeys];
        keyBTree = new BTreeHandler[numberOfKeys];
        for (int i = 0; i < numberOfKeys; i++) {
            keyArray[i] = i == 0 ? recordKey : alternateKeys.get(i - 1);
            keyLength[i] = keyArray[i].length();
            keyOffsets[i] = keyOffset(keyArray[i]);
            // The primary key never takes duplicates; an alternate key does only when its entry in
            // alternateDuplicates says so.
            keyDuplicates[i] = i > 0 && alternateDuplicates.get(i - 1);
        }
        masterRecord = recordKey;
        while (masterRecord.getParent() != null)
            masterRecord = masterRecord.getParent();
    }

    /** The key i of a record, as the trees hold it. */
    private comparableByteArray key(int i, byte[] record) {
        return new Variable(keyOf(keyArray[i], record));
    }

    /** Writes the roots of the trees (a split may have moved one) into the header. */
    private void updateRoots() {
        // The cast assumes every handler's root location is an MFFilePointer; the header then
        // holds the root as an int.
        for (int i = 0; i < numberOfKeys; i++)
            keyStartLocation[i] = (int) ((MFFilePointer) keyBTree[i].getRootLocation()).getRecordKey();
        file_setHeaderInformation();
    }

    // ------------- open / close -------------
    @Override
    public synchronized boolean open(int openMode) {
        if (isOpen)
            return status(-41);
        mode = LockFile.transformOpenMode(setOpenMode(openMode));
        setUpKeys();
        // A failed init reports the negated priorError value as the status.
        if (!file_init(physicalName()))
            return status(-priorError());
        // Bit 8 tells the physical file the file is OPTIONAL.
        int rc = file_open(mode | (optional ? 8 : 0));
        if (rc != 0)
            return status(rc);
        boolean idx8 = idxFormat == 8;
        boolean created = file_isNewFile();
        // An existing file whose header cannot be read is closed again and gives status -39.
        if (!created && !file_getHeaderInformation()) {
            file_close();
            return status(-39);
        }
        for (int i = 0; i < numberOfKeys; i++) {
            keyBTree[i] = file_getBTreeHandler();
            Variable template = Variable.newVariableOfSize(keyLength[i]);
            // A new file gets empty trees, and an existing one rebuilds each tree from its root in
            // the header, using the IDXFORMAT 8 pointer form when idxFormat is 8.
            if (created)
                keyBTree[i].init(template, keyLength[i], keyDuplicates[i], false);
            else
                keyBTree[i].init(template, keyLength[i], new MFFilePointer(keyStartLocation[i], idx8), keyDuplicates[i],
                        false);
        }
        if (created)
            updateRoots();
        isOpen = true;
        reference = 0;
        state = NONE;
        lastRead = null;
        // Status -5 reports that an OPTIONAL file was created because it was missing, when the
        // mode is not output.
        return status(created && optional && (mode & 3) != 2 ? -5 : 0);
    }

    @Override
    public boolean isInput() {
        return isOpen && (mode & 7) == 1;
    }

    @Override
    public boolean isOutput() {
        return isOpen && (mode & 7) == 2;
    }

    @Override
    public boolean isIO() {
        return isOpen && (mode & 7) == 3;
    }

    @Override
    public boolean isExtend() {
        return isOpen && (mode & 4) != 0;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private boolean readable() {
        // Output-only and extend modes cannot read, so those verbs give -47 in them.
        return isOpen && (mode & 3) != 2 && (mode & 4) == 0;
    }

    @Override
    public synchronized boolean close(int closeMode) {
        if (!isOpen)
            return status(-42);
        isOpen = false;
        // Output, I-O and extend modes (bits 2 or 4) may have changed roots, so the roots are
        // saved before the physical close.
        if ((mode & 6) != 0)
            updateRoots();
        return status(file_close(closeMode));
    }

    @Override
    public boolean deleteFile() {
        if (isOpen)
            return status(-41);
        setUpKeys();
        file_init(physicalName());
        // file_deleteFile giving false yields status -35.
        return status(file_deleteFile() ? 0 : -35);
    }

    abstract boolean file_deleteFile();

    // ------------- reading -------------
    private void fill(Variable into, byte[] record) {
        if (into != null)
            into.move(record);
        // For a variable-length record with DEPENDING ON, the record's length is stored in that
        // item.
        if (dependingOn != null && recordTo > recordFrom)
            dependingOn.move(record.length);
    }

    /** The record at the cursor of the key of reference becomes the one read. */
    private boolean deliver(Variable into) {
        BTreeHandler h = keyBTree[reference];
        // A null record means the cursor stands past the last entry; the state becomes END and the
        // read gives -10.
        byte[] record = h.getCurrentData();
        if (record == null) {
            state = END;
            return status(-10);
        }
        fill(into, record);
        // lastRead always holds the primary key, even when reading by an alternate key.
        lastRead = key(0, record).toByteArray();
        // Saved so that a later sequential read can return to this entry after other verbs have
        // moved the tree.
        h.saveCurrentLocation();
        state = ON;
        return status(0);
    }

    private int referenceOf(Variable key) {
        for (int i = 0; i < numberOfKeys; i++)
            if (sameKey(keyArray[i], key))
                return i;
        // A key item matching none of the declared keys falls back to the RECORD KEY.
        return 0;
    }

    @Override
    public synchronized boolean read(Variable into, Variable key) {
        if (!readable())
            return failed(-47);
        reference = key == null ? 0 : referenceOf(key);
        Variable value = key == null ? recordKey : key;
        // Seek mode 0 is an exact match, as in start's mapping; when key is null the search value
        // comes from recordKey.
        if (keyBTree[reference].seek(0, new Variable(value.getBytes())) != 0) {
            state = NONE;
            lastRead = null;
            return failed(-23);
        }
        return deliver(into);
    }

    @Override
    public synchronized boolean readNext(Variable into) {
        if (!readable())
            return failed(-47);
        BTreeHandler h = keyBTree[reference];
        // Without a position, READ NEXT starts at the first entry; from PENDING it delivers the
        // saved entry, and from ON it steps past it.
        if (state == NONE) {
            h.seekToBeginning();
            if (h.isAtEnd())
                state = END;
        } else if (state != END) {
            h.restoreCurrentLocation();
            if (state == ON && !h.seekNext())
                state = END;
        }
        if (state == END) {
            lastRead = null;
            return failed(-10);
        }
        return deliver(into);
    }

    @Override
    public synchronized boolean readPrevious(Variable into) {
        if (!readable())
            return failed(-47);
        BTreeHandler h = keyBTree[reference];
        // Without a position, or after running off an end, READ PREVIOUS goes to the last entry; a
        // state of PENDING makes deliver take that entry without a further step.
        if (state == NONE || state == END) {
            h.seekToEnd();
            if (!h.seekPrevious())
                state = END;
            else
                state = PENDING;
        } else {
            h.restoreCurrentLocation();
            if (state == ON && !h.seekPrevious())
                state = END;
        }
        if (state == END) {
            lastRead = null;
            return failed(-10);
        }
        return deliver(into);
    }

    @Override
    public synchronized boolean readFirst(Variable into) {
        state = NONE;
        return readNext(into);
    }

    @Override
    public synchronized boolean readLast(Variable into) {
        state = NONE;
        return readPrevious(into);
    }

    @Override
    public synchronized boolean start(int startMode, Variable currentKey) {
        if (!readable())
            return failed(-47);
        Variable key = currentKey == null ? recordKey : currentKey;
        reference = referenceOf(key);
        // EQUAL maps to 0, GREATER to 2, NOT LESS to 1, LESS to -2, and any other mode to -1.
        int seekMode = startMode == START_EQUAL ? 0 : startMode == START_GREATER ? 2
                : startMode == START_NOT_LESS ? 1 : startMode == START_LESS ? -2 : -1;
        // START leaves no current record, so with accessMode 1 a following REWRITE or DELETE gives
        // -43.
        lastRead = null;
        BTreeHandler h = keyBTree[reference];
        if (h.seek(seekMode, new Variable(key.getBytes())) != 0) {
            state = NONE;
            return failed(-23);
        }
        h.saveCurrentLocation();
        // PENDING makes the next READ NEXT or READ PREVIOUS deliver the entry START found.
        state = PENDING;
        return failed(0);
    }

    // ------------- writing -------------
    private byte[] recordBytes(Variable from) {
        byte[] rec = from.getBytes();
        int len = rec.length;
        // With DEPENDING ON, the length is clamped to the declared range; for example, with range
        // 20 to 100, an ODO length of 150 gives 100 and 10 gives 20.
        if (dependingOn != null && recordTo > recordFrom)
            len = Math.max(recordFrom, Math.min(recordTo, from.getOdoBytes()));
        else if (recordTo > 0)
            len = Math.min(len, recordTo);
        return Arrays.copyOf(rec, len);
    }

    /** Whether a unique alternate key of record is taken by a record other than the one at except. */
    private boolean alternateTaken(byte[] record, Object except) {
        // Only alternate keys without DUPLICATES are checked; except is the record's own location,
        // so a REWRITE does not clash with the record it replaces.
        for (int i = 1; i < numberOfKeys; i++)
            if (!keyDuplicates[i] && keyBTree[i].findKey(key(i, record))
                    && (except == null || keyBTree[i].compareLocation(keyBTree[i].getCurrentLocation(), except, false) != 0))
                return true;
        return false;
    }

    @Override
    public synchronized boolean write(Variable from) {
        if (!isOpen || (mode & 7) == 1)
            return failed(-48);
        byte[] rec = recordBytes(from);
        comparableByteArray primary = key(0, rec);
        BTreeHandler h = keyBTree[0];
        // In extend mode, or with accessMode 1 and output mode, keys must ascend: a key equal to
        // the highest stored one gives -22 and a lower one gives -21.
        if ((mode & 4) != 0 || (accessMode == 1 && (mode & 3) == 2)) {
            h.seekToEnd();
            if (h.seekPrevious()) {
                int c = primary.compare(h.tree.getCurrentKey());
                if (c <= 0)
                    return failed(c == 0 ? -22 : -21);
            }
        }
        if (h.findKey(primary) || alternateTaken(rec, null))
            return failed(-22);
        // Data is stored before the keys, so every inserted key can point at its location.
        Object at = file_addData(rec);
        if (at == null)
            return failed(-30);
        for (int i = 0; i < numberOfKeys; i++)
            if (keyBTree[i].insertKey(key(i, rec), at) != 0)
                return failed(-30);
        // Inserts may split nodes and move a root, so the header roots are saved.
        updateRoots();
        return failed(0);
    }

    @Override
    public synchronized boolean rewrite(Variable from) {
        if (!isOpen || (mode & 7) != 3)
            return failed(-49);
        byte[] rec = recordBytes(from);
        comparableByteArray primary = key(0, rec);
        // With accessMode 1, the record must be the one last read: no prior read gives -43, and a
        // different primary key gives -21.
        if (accessMode == 1 && (lastRead == null || !Arrays.equals(lastRead, primary.toByteArray())))
            return failed(lastRead == null ? -43 : -21);
        BTreeHandler h = keyBTree[0];
        if (h.seek(0, primary) != 0)
            return failed(-23);
        // The old location and record are taken before anything changes, since the trees are
        // repointed from them below.
        Object old = h.getCurrentLocation();
        byte[] oldRecord = h.getCurrentData();
        if (alternateTaken(rec, old))
            return failed(-22);
        Object at = file_addData(rec);
        if (at == null)
            return failed(-30);
        for (int i = 0; i < numberOfKeys; i++) {
            BTreeHandler k = keyBTree[i];
            comparableByteArray was = key(i, oldRecord), now = key(i, rec);
            // An unchanged key only has its entry repointed to the new location, while a changed
            // key is deleted and inserted again.
            if (was.compare(now) == 0)
                k.setDataForKey(now, old, at);
            else {
                k.deleteKey(was, old);
                k.insertKey(now, at);
            }
            // A saved cursor on the old record follows it to its new location, so sequential
            // reading goes on from there.
            if (k.savedLocation != null && k.compareLocation(k.savedLocation, old, false) == 0)
                k.savedLocation = at;
        }
        // The old data is removed only after no tree points at it.
        file_removeData(old);
        updateRoots();
        return failed(0);
    }

    @Override
    public synchronized boolean delete() {
        if (!isOpen || (mode & 7) != 3)
            return failed(-49);
        comparableByteArray primary;
        // With accessMode 1, DELETE acts on the last record read; otherwise it acts on the key now
        // in recordKey.
        if (accessMode == 1) {
            if (lastRead == null)
                return failed(-43);
            primary = new Variable(lastRead);
        } else
            primary = new Variable(recordKey.getBytes());
        BTreeHandler h = keyBTree[0];
        if (h.seek(0, primary) != 0)
            return failed(-23);
        Object at = h.getCurrentLocation();
        byte[] record = h.getCurrentData();
        for (int i = 0; i < numberOfKeys; i++)
            keyBTree[i].deleteKey(key(i, record), at);
        file_removeData(at);
        updateRoots();
        // Cleared so that a second DELETE without a new read gives -43.
        lastRead = null;
        return failed(0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + assignTo + ")";
    }
}
