package com.welbenex.term.jcurses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** System commands run from the curses library, their output captured. */
class UtilTest {
    /** The command writes more than a pipe holds to its output while its error output stays silent. */
    @Test
    void commandWithMuchOutputRunsToItsEnd() {
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> util.execute("seq 1 200000")));
    }
}
