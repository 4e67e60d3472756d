/*
 * Runs DCBFactory in DB mode against a local PostgreSQL test database, so DCB entries are stored
 * in a table and read back from it. dbMode sets the dcb.db.* system properties and switches the
 * mode on. After each test, fileMode switches the mode off and clears the table name extension and
 * the properties. This matters because both are JVM-wide and would otherwise leak into later
 * tests.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The runtime's catalog kept in the DCBDB table (dcb.mode.db). */
class DCBDBTest {
    /**
     * The same URL serves dbMode and the direct JDBC cleanup.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    /** DB mode on the test database, its table named "DCBDB" plus tableExt. */
    private static void dbMode(String tableExt) {
        System.setProperty("dcb.db.url", URL);
        System.setProperty("dcb.db.user", "postgres");
        System.setProperty("dcb.db.pass", "");
        System.setProperty("dcb.db.driver", "org.postgresql.Driver");
        System.setProperty("dcb.db.table", tableExt);
        DCBFactory.setModeDcbDB(true);
    }

    @AfterEach
    void fileMode() {
        DCBFactory.setModeDcbDB(false);
        DCBFactory.setDcbTableNameExt("");
        for (String p : new String[] { "dcb.db.url", "dcb.db.user", "dcb.db.pass", "dcb.db.driver", "dcb.db.table" })
            System.clearProperty(p);
    }

    @Test
    void aLowerCaseNameIsFoundAgainAndSavedTwice() {
        dbMode("");
        try {
            DCB dcb = DCBFactory.getInstance("g6t.lower", "/tmp/g6t.lower", true);
            dcb.setLrecl(80);
            dcb.saveDCB();
            assertEquals(80, DCBFactory.getInstance("g6t.lower", "/tmp/g6t.lower", false).getLrecl());
            dcb.setLrecl(90);
            // Saving the same name a second time must replace 80 with 90, rather than fail or keep
            // the old value.
            dcb.saveDCB();
            assertEquals(90, DCBFactory.getInstance("g6t.lower", "/tmp/g6t.lower", false).getLrecl());
        } finally {
            // Removes the entry under both spellings of the name, whichever one the store used.
            DCBDB.removeDcbEntry("g6t.lower");
            DCBDB.removeDcbEntry("G6T.LOWER");
        }
    }

    /** With a table name extension, an imported DCB file is read back from that table. */
    @Test
    void anImportedFileIsFoundInTheExtendedTable(@TempDir Path dir) throws Exception {
        dbMode("_G48E");
        try {
            Path file = Files.write(dir.resolve("dcb.properties"), Arrays.asList("G48E.IMP-lrecl=80", "G48E.IMP-recfm=FB"));
            DCBFactory.isModeDcbDB();
            // The two property lines share the name G48E.IMP, and the import is expected to return
            // 1.
            assertEquals(1, DCBDB.importDCBFile(file.toString(), URL, "postgres", ""));
            assertEquals(80, DCBFactory.getInstance("G48E.IMP", "/tmp/G48E.IMP", false).getLrecl());
        } finally {
            DCBDB.removeDcbEntry("G48E.IMP");
            try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
                // The table name is DCBDB plus the extension, quoted so PostgreSQL keeps its upper
                // case.
                st.execute("DROP TABLE IF EXISTS \"DCBDB_G48E\"");
            }
        }
    }
}
