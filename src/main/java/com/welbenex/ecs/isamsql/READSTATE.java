package com.welbenex.ecs.isamsql;

/**
 * Indicates the state of the last read operation. This drives both currency and data movement
 */
enum READSTATE {
    /**
     * The first value; means position is lost and sequential reads cannot continue from it.
     */
    UNKNOWN,	// Default - currency lost
    CLOSED,
    OPEN,		// Open but no reads
    READRAND,	// After a random read
    START_ASC, // After a start (before first read)
    START_DESC, // After a start (before first read)
    AFTER_START_ASC, // After a start and first read
    AFTER_START_DESC, // After a start and first read
    READNEXT_ASC,// After subsequent sequential read
    READNEXT_DESC,// After subsequent sequential read
    READPREV_ASC, // After read previous after start
    READPREV_DESC, // After read previous after start
    /**
     * Sequential writes set this state, so any currency from earlier reads is no longer held.
     */
    WRITE,		// After sequential write to file
    ENDFILE,	// EOF
    ERROR		// File error
}
