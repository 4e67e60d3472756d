/*
 * Runs the DCB catalog in database mode against a local PostgreSQL and checks three things.
 * Entries saved through DCBFactory read back with their attributes. Removing by a job number drops
 * that job's temporary entry but not a named one. A save the table rejects leaves the row already
 * stored. Each test sets the dcb.db.* system properties and switches database mode on. In finally
 * it switches the mode off and clears the properties, so later tests use the default catalog.
 */
package com.welbenex.jcl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The catalog kept in the DCBDB table (dcb.mode.db): an entry and the temporaries of a job. */
class DCBDBTest {
    @Test
    void entriesAreKeptInTheTableAndAJobsTemporariesRemoved() throws Exception {
        System.setProperty("dcb.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
        System.setProperty("dcb.db.user", "postgres");
        System.setProperty("dcb.db.pass", "");
        DCBFactory.setModeDcbDB(true);
        try {
            DCB dcb = DCBFactory.getInstance("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY");
            dcb.setRecordFormat("FB");
            dcb.setLrecl(80);
            dcb.saveDCB();
            // Formats to "SYS99999.T000001.RA000.TEMP.H01", the name the test expects
            // removeDcbEntry(99999) to drop by its job number.
            DCB temp = DCBFactory.getInstance(String.format("SYS%05d.T000001.RA000.TEMP.H01", 99999), "/tmp/t");
            temp.setLrecl(10);
            temp.saveDCB();

            // The entry is fetched again through the three-argument getInstance with false and
            // must carry the values saved above.
            DCB read = DCBFactory.getInstance("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY", false);
            assertEquals(80, read.getLrecl());
            assertEquals(DCB.RecordFormat.FB, read.getRecordFormat());
            DCBDB.removeDcbEntry(99999);
            assertFalse(DCB.exists(temp.getDatasetName(), "/tmp/t"));
            // The named entry has no job number in its name, so it must survive the removal by
            // job.
            assertTrue(DCB.exists("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY"));
            read.deleteDCB();
            assertFalse(DCB.exists("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY"));
        } finally {
            DCBFactory.setModeDcbDB(false);
            for (String p : new String[] { "dcb.db.url", "dcb.db.user", "dcb.db.pass" })
                System.clearProperty(p);
        }
    }

    /** A save that the table refuses (a path longer than its column) leaves the row it had. */
    @Test
    void aRefusedSaveKeepsTheEntry() {
        String[] db = { "dcb.db.url", "jdbc:postgresql://127.0.0.1:5432/test", "dcb.db.user", "postgres", "dcb.db.pass", "" };
        for (int i = 0; i < db.length; i += 2)
            System.setProperty(db[i], db[i + 1]);
        DCBFactory.setModeDcbDB(true);
        // nanoTime gives each run its own dataset name, so rows left by an earlier run cannot
        // match.
        String dsn = "JCLT.K" + System.nanoTime();
        try {
            DCB dcb = DCBFactory.getInstance(dsn, "/tmp/" + dsn);
            dcb.setLrecl(80);
            dcb.saveDCB();
            // The second save must fail in the table; the read below still expects the LRECL 80 of
            // the first save.
            dcb.setPath("/tmp/" + "P".repeat(200));
            dcb.saveDCB();
            assertEquals(80, DCBFactory.getInstance(dsn, "/tmp/" + dsn, false).getLrecl());
        } finally {
            // Removal by name runs in finally, so the row goes even when the assertion fails.
            DCBDB.removeDcbEntry(dsn);
            DCBFactory.setModeDcbDB(false);
            for (int i = 0; i < db.length; i += 2)
                System.clearProperty(db[i]);
        }
    }
}
