package com.welbenex.ecs.exec;

import java.util.HashSet;
import java.util.Set;

/**
 * The record locks one client session of the record server holds on one file, and what other
 * sessions changed since the session last asked. A lock on record n is a write lock; a lock on -n
 * is a read (shared) lock on record n.
 */
public class SessionManager {
    /** Locks one session may hold at once. */
    public static final int MAX_LOCKS = 65536;

    /**
     * Record numbers are signed: n is a write lock and -n a read lock on the same record, so both
     * can be in the set at once.
     */
    private final Set<Long> locks = new HashSet<>();
    private int mode;
    private boolean fileChanged;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public boolean isLockEmpty() {
        return locks.isEmpty();
    }

    /**
     * 0 when the session holds exactly this lock, 1 when its lock conflicts with it (a write lock
     * on the record, or any lock on the record when this is a write lock), 2 when it holds no lock
     * on the record.
     */
    public int isLocked(long record) {
        if (locks.contains(record))
            return 0;
        // Math.abs folds a read-lock request -n onto its record n, so one lookup finds a write
        // lock whichever sign was asked.
        long n = Math.abs(record);
        if (locks.contains(n))
            return 1;
        // A read request never conflicts with a read lock already held, so the -n check is made
        // only for a write request.
        if (record >= 0 && locks.contains(-n))
            return 1;
        return 2;
    }

    /** 2 newly locked, 3 already held, 4 too many locks. */
    public int lock(long record) {
        if (locks.contains(record))
            return 3;
        // Checked after the duplicate test, so a lock already held still gives 3 when the session
        // is at MAX_LOCKS.
        if (locks.size() >= MAX_LOCKS)
            return 4;
        locks.add(record);
        return 2;
    }

    /** 0 when the lock was held and is released, 1 when it was not held. */
    public int unlock(long record) {
        return locks.remove(record) ? 0 : 1;
    }

    public void unlockAll() {
        locks.clear();
    }

    /** Releases every lock but the one on retain. */
    public void unlockAllBut(long retain) {
        // Keeps retain only if it was already held; it is never added.
        locks.removeIf(l -> l != retain);
    }

    /** Another session took a write lock on the record: the file has changed for this session. */
    public int notify(long record) {
        fileChanged = true;
        return 0;
    }

    /** Whether another session changed the file since the last call (the flag is then cleared). */
    public boolean isFileChanged() {
        boolean changed = fileChanged;
        // Reading clears the flag, so two calls in a row with no notify between them give true,
        // then false.
        fileChanged = false;
        return changed;
    }

    /** Sessions are told of changes record by record, never of every record at once. */
    public boolean isFileAlwaysRecordChanged() {
        return false;
    }
}
