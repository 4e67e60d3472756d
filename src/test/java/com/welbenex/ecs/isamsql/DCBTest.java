/*
 * Tests DCB attributes: an expiry date given in year-and-day form, and the removal of one
 * dataset's lines from a directory's shared .dcb file.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Data control blocks kept in a directory's .dcb file. */
class DCBTest {
    @TempDir
    Path dir;

    @Test
    void anExpiryInYearAndDayFormIsKept() {
        DCB dcb = new DCB();
        dcb.setExpdt("24100");
        // 24100 is year 24, day 100. Since 2024 is a leap year, 31+29+31 = 91 days end in March,
        // so day 100 falls on April 9.
        assertEquals("2024-04-09", dcb.getExpdt().substring(0, 10));
    }

    @Test
    void deletingADatasetRemovesOnlyItsEntries() throws Exception {
        Files.writeString(dir.resolve("DS1"), "");
        // Each line has the form dataset-attribute=value, so all of DS1's lines share the prefix
        // DS1-.
        Files.writeString(dir.resolve(".dcb"), "DS1-lrecl=80\nDS1-recfm=FB\nDS2-lrecl=10\n");
        new DCB("DS1", dir.resolve("DS1").toString()).deleteDCB();
        String left = Files.readString(dir.resolve(".dcb"));
        assertFalse(left.contains("DS1-"), left);
        assertTrue(left.contains("DS2-lrecl=10"), left);
    }
}
