package com.welbenex.ecs.exec;

/**
 * File-level locking of the runtime's files: the lock bits of an open mode, with the runtime's
 * default LOCK-MODE (AUTOMATIC, EXCLUSIVE or MANUAL) applied when the program gives none.
 */
public final class LockFile {
    private LockFile() {
    }

    /** The open mode with the default lock kind added when its lock bits are empty. */
    public static int transformOpenMode(int mode) {
        // Any lock bit already in the mode wins over the LOCK-MODE default.
        if ((mode & 0x16000) != 0)
            return mode;
        String def = RuntimeEnvironment.getGlobalParameter("LOCK-MODE");
        if (def == null)
            return mode;
        // Matched after trimming and ignoring case. An unknown value, like a missing one, leaves
        // the mode as it is.
        switch (def.trim().toUpperCase()) {
        case "AUTOMATIC":
            return mode | FileConstants.LOCK_AUTOMATIC;
        case "EXCLUSIVE":
            return mode | FileConstants.LOCK_EXCLUSIVE;
        case "MANUAL":
            return mode | FileConstants.LOCK_MANUAL;
        default:
            return mode;
        }
    }
}
