package com.welbenex.ecs.exec;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Record and file locks of one open file within this JVM. Locks are kept per file (by canonical
 * name) in a shared table: a record locked through one LockRecord cannot be locked through
 * another until it is unlocked; an exclusive lock needs the file open by no other LockRecord.
 */
public class LockRecord {
    private static final Map<String, Map<Long, LockRecord>> RECORDS = new ConcurrentHashMap<>();
    private static final Map<String, Set<LockRecord>> OPENERS = new ConcurrentHashMap<>();
    private static final Map<String, LockRecord> EXCLUSIVE = new ConcurrentHashMap<>();

    private final Object fileObject;
    private String key;
    private int lockBits;

    private LockRecord(Object fileObject) {
        this.fileObject = fileObject;
    }

    /** The lock state of a file object (a smartFile). */
    public static LockRecord create(Object fileObject) {
        return new LockRecord(fileObject);
    }

    public Object getFileObject() {
        return fileObject;
    }

    /** The file is opened with the lock bits of its open mode. */
    public void open(String filename, int lockBits) {
        String k;
        try {
            k = new File(filename).getCanonicalPath();
        } catch (Exception e) {
            k = new File(filename).getAbsolutePath();
        }
        key = k;
        this.lockBits = lockBits;
        OPENERS.computeIfAbsent(key, x -> ConcurrentHashMap.newKeySet()).add(this);
    }

    /** Locks the record (by number or offset); false when another opener holds it. */
    public synchronized boolean lock(long record, int size) {
        if (key == null)
            return true;
        Map<Long, LockRecord> locks = RECORDS.computeIfAbsent(key, x -> new ConcurrentHashMap<>());
        LockRecord owner = locks.putIfAbsent(record, this);
        return owner == null || owner == this;
    }

    public synchronized void unlock(long record) {
        if (key == null)
            return;
        Map<Long, LockRecord> locks = RECORDS.get(key);
        if (locks != null)
            locks.remove(record, this);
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
}
