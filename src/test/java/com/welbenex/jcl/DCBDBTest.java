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
            DCB temp = DCBFactory.getInstance(String.format("SYS%05d.T000001.RA000.TEMP.H01", 99999), "/tmp/t");
            temp.setLrecl(10);
            temp.saveDCB();

            DCB read = DCBFactory.getInstance("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY", false);
            assertEquals(80, read.getLrecl());
            assertEquals(DCB.RecordFormat.FB, read.getRecordFormat());
            DCBDB.removeDcbEntry(99999);
            assertFalse(DCB.exists(temp.getDatasetName(), "/tmp/t"));
            assertTrue(DCB.exists("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY"));
            read.deleteDCB();
            assertFalse(DCB.exists("JCLT.DBENTRY", "/tmp/JCLT.DBENTRY"));
        } finally {
            DCBFactory.setModeDcbDB(false);
            for (String p : new String[] { "dcb.db.url", "dcb.db.user", "dcb.db.pass" })
                System.clearProperty(p);
        }
    }
}
