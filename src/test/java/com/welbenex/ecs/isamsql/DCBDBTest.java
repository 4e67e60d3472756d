package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The runtime's catalog kept in the DCBDB table (dcb.mode.db). */
class DCBDBTest {
    @Test
    void aLowerCaseNameIsFoundAgainAndSavedTwice() {
        System.setProperty("dcb.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
        System.setProperty("dcb.db.user", "postgres");
        System.setProperty("dcb.db.pass", "");
        System.setProperty("dcb.db.driver", "org.postgresql.Driver");
        DCBFactory.setModeDcbDB(true);
        try {
            DCB dcb = DCBFactory.getInstance("g6t.lower", "/tmp/g6t.lower", true);
            dcb.setLrecl(80);
            dcb.saveDCB();
            assertEquals(80, DCBFactory.getInstance("g6t.lower", "/tmp/g6t.lower", false).getLrecl());
            dcb.setLrecl(90);
            // The second save must replace the 80, so the lookup reads 90.
            dcb.saveDCB();
            assertEquals(90, DCBFactory.getInstance("g6t.lower", "/tmp/g6t.lower", false).getLrecl());
        } finally {
            // Both spellings of the name are removed.
            DCBDB.removeDcbEntry("g6t.lower");
            DCBDB.removeDcbEntry("G6T.LOWER");
            // Resetting the mode and properties keeps later tests off the database.
            DCBFactory.setModeDcbDB(false);
            for (String p : new String[] { "dcb.db.url", "dcb.db.user", "dcb.db.pass", "dcb.db.driver" })
                System.clearProperty(p);
        }
    }
}
