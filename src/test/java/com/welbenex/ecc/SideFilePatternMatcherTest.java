/*
 * Writes a JSON side file to a temporary folder, loads it into the static SideFilePatternMatcher
 * and asks for the CN list matching a program name. The static state is reset in finally, with
 * sorting switched off and the patterns cleared, so one test's file or sorting mode never reaches
 * the next.
 */
package com.welbenex.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The side file's program name patterns that RAC maps to directory entries (CN). */
class SideFilePatternMatcherTest {
    @TempDir
    Path dir;

    /** Loads the side file as RACLookup does (rac.dataset.sidefile) and gives the first CN for the name. */
    private List<String> firstMatch(boolean racfSorting, String json, String name) throws Exception {
        Path side = dir.resolve("sidefile.json");
        Files.write(side, json.getBytes());
        SideFilePatternMatcher.setUseRacfSorting(racfSorting);
        try {
            SideFilePatternMatcher.loadSideFile(side.toString(), false);
            return SideFilePatternMatcher.findMatchingPattern(name);
        } finally {
            SideFilePatternMatcher.setUseRacfSorting(false);
            SideFilePatternMatcher.clear();
        }
    }

    @Test
    void starFollowedByPercentMatchesAnOrdinaryName() throws Exception {
        // PA*%X against PAYRX: PA matches, * can take Y, % takes exactly R, and X ends the name,
        // so the result is PAY.
        assertEquals(Collections.singletonList("PAY"), firstMatch(false,
                "[{\"prefix\": \"PA\", \"cn\": \"PAY\", \"racfPattern\": \"PA*%X\"}]", "PAYRX"));
    }

    @Test
    void racfSortingPutsASingleStarBeforeADoubleStar() throws Exception {
        // With RACF sorting the narrower TS* is tried before TS**, although TS** comes first in
        // the file, so TSX gives ONE.
        assertEquals(Collections.singletonList("ONE"), firstMatch(true,
                "[{\"prefix\": \"TS\", \"cn\": \"ALL\", \"racfPattern\": \"TS**\"},"
                        + " {\"prefix\": \"TS\", \"cn\": \"ONE\", \"racfPattern\": \"TS*\"}]", "TSX"));
    }
}
