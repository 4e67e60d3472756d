package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;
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

    /**
     * A variable-length file read through the ROX index: in sequence straight after OPEN, by key
     * then on in sequence, and a found key, in sequence and by key, after a missing one.
     */
    @Test
    void roxIndexedFileReadsByKeyAndInSequence() throws Throwable {
        File vb = new File(dir.toFile(), "rox.dat");
        Files.write(vb.toPath(), new byte[] { 0, 10, 0, 0, 'K', '1', 'A', 'A', 'A', 'A', 0, 14, 0, 0, 'K', '2', 'B', 'B', 'B',
                'B', 'B', 'B', 'B', 'B', 0, 8, 0, 0, 'K', '3', 'C', 'C' });
        Memory ws = new Memory(14);
        Variable rec = new Variable(), key = new Variable(), status = new Variable();
        rec.declare(ws, 0, 10, "ROX-REC", null, null, null, key, null, 0);
        key.declare(ws, 0, 2, "ROX-KEY", null, null, rec, null, null, 0);
        status.declare(ws, 12, 2, "ROX-STATUS", null, null, null, null, null, 0);
        idxFile file = RecordFile.getIdxFile((Context) null, "ROX:" + vb.getPath(), null);
        file.declare(false, "ROX:" + vb.getPath(), 0, status, 4, key, 0, 0, true, 10, 10, null);
        file.open(1);
        StringBuilder out = new StringBuilder();
        file.readNext(rec);
        out.append(status).append(' ').append(rec.toString().trim()).append('\n');
        key.move("K1");
        file.read(rec, key);
        out.append(status).append(' ').append(rec.toString().trim()).append('\n');
        file.readNext(rec);
        out.append(status).append(' ').append(rec.toString().trim()).append('\n');
        key.move("K9");
        file.read(rec, key);
        out.append(status).append('\n');
        file.readNext(rec);
        out.append(status).append(' ').append(rec.toString().trim()).append('\n');
        key.move("K9");
        file.read(rec, key);
        out.append(status).append('\n');
        key.move("K3");
        file.read(rec, key);
        out.append(status).append(' ').append(rec.toString().trim()).append(' ').append(file.isOK()).append('\n');
        file.close();
        assertEquals("00 K1AAAA\n00 K1AAAA\n00 K2BBBBBBBB\n23\n00 K3CC\n23\n00 K3CC true\n", out.toString());
    }

    /** A CB: indexed file read by key: the key goes to the host service in EBCDIC, as START sends it. */
    @Test
    void cloudIndexedFileSendsTheReadKeyInEbcdic() throws Throwable {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vsam", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            byte[] reply = (request.contains("\"read\"") ? "{\"session\":1,\"vsamresp\":{\"rc\":0,\"data\":[\"C1F1C1C1\"]}}"
                    : "{\"session\":1,\"vsamresp\":{\"fh\":1,\"rc\":0}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("cburl", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Memory ws = new Memory(4);
            Variable rec = new Variable(), key = new Variable(), data = new Variable();
            rec.declare(ws, 0, 4, "CB-REC", null, null, null, key, null, 0);
            key.declare(ws, 0, 2, "CB-KEY", null, null, rec, null, data, 0);
            data.declare(ws, 2, 2, "CB-DATA", null, null, rec, null, null, 0);
            idxFile file = RecordFile.getIdxFile((Context) null, "CB:KSDS", null);
            file.declare(false, "CB:KSDS", 0, null, 2, key, 0, 0, false, 4, 4, null);
            file.open(1);
            key.move("A1");
            file.read(rec, key);
            assertTrue(requests.get(1).contains("\"key\":\"C1F1\""), requests.get(1));
            assertEquals("A1AA", rec.toString());
        } finally {
            System.clearProperty("cburl");
            server.stop(0);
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

    /** A protocol added with addHighlevelProtocol selects the handler class named by its prefix. */
    @Test
    void addedProtocolSelectsItsHandlerClass() {
        RecordFile.addHighlevelProtocol("com.welbenex.ecs.exec.MF:");
        assertEquals(MFIndexedFile.class, RecordFile.getIdxFile((Context) null, "com.welbenex.ecs.exec.MF:x", null).getClass());
    }
}
