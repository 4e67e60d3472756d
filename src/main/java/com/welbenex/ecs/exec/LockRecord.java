package com.welbenex.ecs.exec;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Record and file locks of one open file. This base keeps them within the JVM, per file (by
 * canonical name), in a shared table: a record locked through one LockRecord cannot be locked
 * through another until it is unlocked; an exclusive lock needs the file open by no other
 * LockRecord. Subclasses (jdk14.LockRecordChannel) lock through the file system instead. The
 * status of the last lock follows the record server's bits: 1 locked, 2 file changed, 4 record
 * changed, 8 unknown error, 0x10 too many locks.
 */
public class LockRecord {
    /**
     * File key to record to owning LockRecord. OPENERS holds every open LockRecord per key, and
     * EXCLUSIVE holds the one holder per key.
     */
    private static final Map<String, Map<Long, LockRecord>> RECORDS = new ConcurrentHashMap<>();
    private static final Map<String, Set<LockRecord>> OPENERS = new ConcurrentHashMap<>();
    private static final Map<String, LockRecord> EXCLUSIVE = new ConcurrentHashMap<>();

    private Object fileObject;
    private String key;
    private int lockBits;
    private int status;

    protected LockRecord() {
    }

    /** The lock state of a file object (a smartFile). */
    public static LockRecord create(Object fileObject) {
        LockRecord r = new LockRecord();
        r.setFileObject(fileObject);
        return r;
    }

    public void setFileObject(Object fileObject) {
        this.fileObject = fileObject;
    }

    public Object getFileObject() {
        return fileObject;
    }

    /** The file is opened with the lock bits of its open mode. */
    public void open(String filename, int lockBits) {
        String k;
        try {
            // The canonical path lets different spellings of one file share locks. It falls back
            // to the absolute path when the canonical one cannot be made.
            k = new File(filename).getCanonicalPath();
        } catch (Exception e) {
            k = new File(filename).getAbsolutePath();
        }
        key = k;
        this.lockBits = lockBits;
        OPENERS.computeIfAbsent(key, x -> ConcurrentHashMap.newKeySet()).add(this);
    }

    /** Locks the record (by number or offset); false, and status rejected, when another holds it. */
    public synchronized boolean lock(long record, long length) {
        // Before open or after close, every lock succeeds with status locked.
        if (key == null) {
            status = 1;
            return true;
        }
        Map<Long, LockRecord> locks = RECORDS.computeIfAbsent(key, x -> new ConcurrentHashMap<>());
        // Only the start record is the key and length is ignored, so ranges that start at
        // different records never conflict. putIfAbsent is atomic across instances; synchronized
        // covers only this one.
        LockRecord owner = locks.putIfAbsent(record, this);
        // Relocking a record this LockRecord already holds succeeds. A rejection sets status to 0,
        // which also makes isStatusRejectedNoErrors true.
        status = owner == null || owner == this ? 1 : 0;
        return status == 1;
    }

    public boolean lock(long record) {
        return lock(record, 1);
    }

    public boolean writeLock(long record, long length) {
        return lock(record, length);
    }

    public boolean readLock(long record, long length) {
        return lock(record, length);
    }

    /** Waits until the record can be locked. */
    public boolean blockingWriteLock(long record, long length) {
        // Returns only once the lock is taken, suspending the current thread between tries.
        while (!lock(record, length))
            ThreadQueue.suspendCurrentOnLock();
        return true;
    }

    public boolean blockingReadLock(long record, long length) {
        // Read locks are write locks here, so two readers of one record also exclude each other.
        return blockingWriteLock(record, length);
    }

    public synchronized void unlock(long record) {
        if (key == null)
            return;
        Map<Long, LockRecord> locks = RECORDS.get(key);
        if (locks != null)
            locks.remove(record, this);
    }

    public void unlock(long record, long length) {
        unlock(record);
    }

    public void writeUnlock(long record, long length) {
        unlock(record);
    }

    public void readUnlock(long record, long length) {
        unlock(record);
    }

    public synchronized void unlockAll() {
        if (key == null)
            return;
        Map<Long, LockRecord> locks = RECORDS.get(key);
        if (locks != null)
            locks.values().removeIf(owner -> owner == this);
    }

    /** Takes the file for this opener alone; false when another opener has it open. */
    public synchronized boolean exclusive() {
        if (key == null)
            return true;
        // Any other opener of the same key blocks this, even one that holds no locks. Asking again
        // while already holding the file returns true.
        Set<LockRecord> others = new HashSet<>(OPENERS.getOrDefault(key, Set.of()));
        others.remove(this);
        if (!others.isEmpty())
            return false;
        LockRecord owner = EXCLUSIVE.putIfAbsent(key, this);
        return owner == null || owner == this;
    }

    public synchronized void unexclusive() {
        if (key != null)
            EXCLUSIVE.remove(key, this);
    }

    /** The file is closed: its locks and its exclusive hold are released. */
    public synchronized void close() {
        if (key == null)
            return;
        // Both releases return early on a null key, so they must run before key is cleared.
        unlockAll();
        unexclusive();
        Set<LockRecord> openers = OPENERS.get(key);
        if (openers != null)
            openers.remove(this);
        key = null;
    }

    public int getLockBits() {
        return lockBits;
    }

    public boolean isStatusLocked() {
        return (status & 1) != 0;
    }

    public boolean isStatusRejected() {
        // Status starts at 0, so this is true before any lock attempt.
        return (status & 1) == 0;
    }

    public boolean isStatusRejectedNoErrors() {
        return isStatusRejected() && (status & 0x18) == 0;
    }

    public boolean isStatusFileChanged() {
        return (status & 2) != 0;
    }

    public boolean isStatusRecordChanged() {
        return (status & 4) != 0;
    }

    public boolean isStatusErrorUnknown() {
        return (status & 8) != 0;
    }

    public boolean isStatusTooMany() {
        return (status & 0x10) != 0;
    }
}
