package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.welbenex.ecs.xio.ROXIndexUtils;

/**
 * The runtime's file organisations as a program uses them: a relative file (RELDEMO) and an
 * indexed file in each B-tree format that a name's prefix selects (IDXDEMO).
 */
class RuntimeFileFormatsTest {
    @TempDir
    Path dir;

    @Test
    void relativeFileWritesReadsRewritesDeletesAndReportsStatuses() throws Throwable {
        RELDEMO program = new RELDEMO();
        program.setup(null);
        program.wsFileName.move(new File(dir.toFile(), "rel.dat").getPath());
        program.call();
        assertEquals("READ 00 REC 0004  \nREWRITE 00\nDELETE 00\nNEXT 00 0004 CHANGED 4 \n"
                + "NEXT 00 0006 REC 0006  \nNEXT 10 0007 REC 0006  \nWRITE 22\nREAD 23\n", program.out.toString());
    }

    /** A variable-length file whose first record is empty (RDW 4): the records after it are stored too. */
    @Test
    void roxDataStoreKeepsTheRecordsAfterAnEmptyOne() throws Throwable {
        File vb = new File(dir.toFile(), "vb.dat");
        Files.write(vb.toPath(), new byte[] { 0, 4, 0, 0, 0, 8, 0, 0, 'K', '1', 'A', 'B' });
        ROXIndexUtils.createIndexData(vb.getPath(), 0, 2);
        try (org.rocksdb.RocksDB db = org.rocksdb.RocksDB.openReadOnly(vb.getPath() + "_levelDBDataStore")) {
            assertEquals("K1AB", new String(db.get("K1".getBytes())));
        }
    }

    private String idxDemo(String name) throws Throwable {
        IDXDEMO program = new IDXDEMO();
        program.setup(null);
        program.wsFileName.move(name);
        program.call();
        return program.out.toString();
    }

    /**
     * 300 records (the trees split), then the verbs with the statuses of the plain indexed file;
     * START KEY NOT LESS and GREATER on keys that are there.
     */
    @ParameterizedTest
    @ValueSource(strings = { "MF:", "MF3:", "MF8:" })
    void bTreeIndexedFileWritesReadsRewritesDeletesInKeyOrder(String format) throws Throwable {
        String expected = "WRITE 22\nREAD 00 0150NAME-0  \nREWRITE 00\nDELETE 00\nREAD 23\n"
                + "NEXT 299 0001 0300 ORDERED 10\nGREATER 00 0151\nALTERNATE 00 0150CHANGED \n";
        assertEquals(expected, idxDemo(new File(dir.toFile(), "plain.dat").getPath()));
        assertEquals(expected, idxDemo(format + new File(dir.toFile(), "btree.dat").getPath()));
        assertEquals(MFIndexedFile.class, RecordFile.getIdxFile((Context) null, format + "x", null).getClass());
    }
}
