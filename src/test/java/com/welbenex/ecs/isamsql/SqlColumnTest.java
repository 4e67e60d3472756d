package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Columns of a VDB record layout read back from the record bytes. */
class SqlColumnTest {
    @Test
    void aDateInTextStorageIsReadBack() {
        // The eight text bytes "20240305" read with the DYYYYMMDD format come back as a date whose
        // text form is 2024-03-05.
        SqlColumn birth = new SqlColumn("BIRTH", 0, 8, 0, 0, 8, "DYYYYMMDD", null);
        assertEquals("2024-03-05", birth.snagValue("20240305".getBytes(), 0).toString());
    }
}
