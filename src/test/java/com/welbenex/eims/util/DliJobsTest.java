package com.welbenex.eims.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.welbenex.pgm.StepRunner;

/**
 * The DL/I utilities as a job step runs them, each in its own JVM: DBDGEN and PSBGEN make the
 * database, its DMB and the PSB, and DFSRRC00 runs the program DLITCBL (src/test/java) on them.
 */
class DliJobsTest {
    /**
     * The VDB case needs a PostgreSQL server at this URL. Its table is dropped in the finally
     * block.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * CUST is a 20-byte root keyed by the 4-byte CUSTNO. ORDER is its 10-byte child keyed by the
     * 3-byte ORDNO. Statements start in column 10, as on cards.
     */
    static final String DBD = "         DBD     NAME=CUSTDB\n         DATASET DD1=CUSTDD,DEVICE=3390\n"
            + "         SEGM    NAME=CUST,BYTES=20\n         FIELD   NAME=(CUSTNO,SEQ,U),BYTES=4,START=1,TYPE=C\n"
            + "         FIELD   NAME=CUSTNAME,BYTES=16,START=5,TYPE=C\n         SEGM    NAME=ORDER,BYTES=10,PARENT=CUST\n"
            + "         FIELD   NAME=(ORDNO,SEQ,U),BYTES=3,START=1,TYPE=C\n         FIELD   NAME=ORDDESC,BYTES=7,START=4,TYPE=C\n"
            + "         DBDGEN\n         FINISH\n         END\n";
    /**
     * One database PCB with PROCOPT=A, sensitive to the root and then its child.
     */
    static final String PSB = "         PCB     TYPE=DB,DBDNAME=CUSTDB,PROCOPT=A,KEYLEN=9\n         SENSEG  NAME=CUST,PARENT=0\n"
            + "         SENSEG  NAME=ORDER,PARENT=CUST\n         PSBGEN  LANG=COBOL,PSBNAME=CUSTPSB\n         END\n";

    @TempDir
    Path dir;

    /**
     * Each step runs in the temp directory, and props are given to its JVM as -D options.
     */
    private StepRunner run(List<String> props, String mainClass, String... args) throws Exception {
        return StepRunner.run(dir.toFile(), "", props, mainClass, args);
    }

    /** Only an input file: the source's PRINT statement gives the listing, without one there is none. */
    @Test
    void dbdgenAndPsbgenWithOnlyAnInputFile() throws Exception {
        Files.writeString(dir.resolve("CUSTDB.dbd"), "         PRINT   GEN\n" + DBD);
        Files.writeString(dir.resolve("CUSTPSB.psb"), PSB);
        StepRunner dbdgen = run(List.of(), DBDGEN.class.getName(), "CUSTDB.dbd");
        // This listing appears only because the source starts with PRINT GEN.
        assertTrue(dbdgen.out.contains("CHILD SEGMENT: '1' ORDER (PARENT CUST; 10 TOTAL BYTES; 4 KEY BYTES)"), dbdgen.out);
        assertTrue(dbdgen.out.contains("DBDGEN DATABASE CREATED"), dbdgen.out);
        // The PSB source has no PRINT statement, so PSBGEN writes nothing.
        assertEquals("", run(List.of(), PSBGEN.class.getName(), "CUSTPSB.psb").out);
        assertTrue(Files.exists(dir.resolve("CUSTDB.DMB")) && Files.exists(dir.resolve("CUSTPSB.PSB")));
    }

    /**
     * Cards trimmed to 72 columns whose column 72 marks a continuation, the operands of the first
     * card running up to column 71: the SEGM and PCB statements take the operands of both cards,
     * and the program runs on the database and PSB they describe.
     */
    @Test
    void cardsOf72ColumnsContinue() throws Exception {
        // %-16s puts the operands at column 16, and %55s ends them at column 71, so X lands in
        // column 72. The continuation card starts its operands at column 16 too.
        Files.writeString(dir.resolve("CUSTDB.dbd"), DBD.replace("         SEGM    NAME=ORDER,BYTES=10,PARENT=CUST\n",
                String.format("%-16s%55sX\n", "         SEGM", "NAME=ORDER,") + "               BYTES=10,PARENT=CUST\n"));
        Files.writeString(dir.resolve("CUSTPSB.psb"), PSB.replace("         PCB     TYPE=DB,DBDNAME=CUSTDB,PROCOPT=A,KEYLEN=9\n",
                String.format("%-16s%55sX\n", "         PCB", "TYPE=DB,DBDNAME=CUSTDB,") + "               PROCOPT=A,KEYLEN=9\n"));
        // -Dims lists the DMB and the PSB joined by '+', and -Ddb places the database under the
        // temp directory.
        List<String> props = List.of("-Dims=CUSTDB.DMB+CUSTPSB.PSB", "-Ddb=" + dir.resolve("CUSTDB"));
        run(props, DBDGEN.class.getName(), "PRINT=NO", "CUSTDB.dbd");
        run(props, PSBGEN.class.getName(), "CUSTPSB.psb");
        String out = run(props, DFSRRC00.class.getName(), "DLI,CUSTDB,CUSTPSB").out;
        // The first GN on the empty database gets GE. The status stands at offset 5, after the
        // four-column function name.
        assertTrue(out.contains("GN   GE  \nISRT    CUST 0001ALICE\nISRT    CUST 0002BOB\nISRT    ORDER 001WIDGET\n"
                + "GU      CUST 0001ALICE\nGN      ORDER 001WIDGET\n"), out);
    }

    /**
     * Path calls (DLITCBL with -Ddlitcbl.case=paths): a GU by a key no root holds finds nothing,
     * ISRT without SSAs adds a root, ISRT stores a child under the parent its SSAs name, a GU
     * with an unqualified last SSA finds the first child, and GNP stops at the end of the parent's
     * children instead of going on to a sibling or the next root.
     */
    @Test
    void dliPathCallsKeepToTheParent() throws Exception {
        Files.writeString(dir.resolve("CUSTDB.dbd"), DBD);
        Files.writeString(dir.resolve("CUSTPSB.psb"), PSB);
        List<String> props = List.of("-Dims=CUSTDB.DMB+CUSTPSB.PSB", "-Ddb=" + dir.resolve("CUSTDB"), "-Ddlitcbl.case=paths");
        run(props, DBDGEN.class.getName(), "PRINT=NO", "CUSTDB.dbd");
        run(props, PSBGEN.class.getName(), "CUSTPSB.psb");
        String out = run(props, DFSRRC00.class.getName(), "DLI,CUSTDB,CUSTPSB").out;
        // a failed call and an ISRT show their function and status only
        List<String> calls = new ArrayList<>();
        // Output before the first call is skipped.
        for (String line : out.substring(out.indexOf("GN   GE")).split("\n"))
            calls.add(line.startsWith("ISRT") || line.startsWith("GE", 5) ? line.substring(0, 7) : line);
        // The GU on a missing key fails. GNP ends with GE after the parent's last child rather
        // than moving on to BOB's sibling or the next root.
        assertEquals(List.of("GN   GE", "ISRT   ", "GU   GE", "GU      CUST 0002BOB", "ISRT   ", "ISRT   ", "ISRT   ",
                "GU      ORDER 001WIDGET", "GNP  GE", "GU      CUST 0002BOB", "GNP     ORDER 001WIDGET", "GNP     ORDER 002GADGET",
                "GNP  GE"), calls, out);
    }

    /**
     * ISRT of two roots and a child, GU of a root by key (the root, not the next segment), GN,
     * REPL, DLET and GU of a missing key; a second run reads back what the first one saved.
     */
    @ParameterizedTest
    @ValueSource(strings = { "", "VDB" })
    void dliProgramChangesReachTheDatabase(String protocol) throws Exception {
        Files.writeString(dir.resolve("CUSTDB.dbd"), DBD);
        Files.writeString(dir.resolve("CUSTPSB.psb"), PSB);
        // The connection properties are passed in both runs, but only the VDB run leaves a table
        // to drop.
        List<String> props = new ArrayList<>(List.of("-Dims=CUSTDB.DMB+CUSTPSB.PSB", "-Ddb=" + dir.resolve("CUSTDB"),
                "-Dsql.file.url=" + URL, "-Dsql.file.user=postgres", "-Dsql.file.password=", "-Dsql.file.driver=org.postgresql.Driver"));
        try {
            // Without a protocol, the step gets PRINT=NO. With one, it gets PROTOCOL=VDB instead.
            run(props, DBDGEN.class.getName(), protocol.isEmpty() ? "PRINT=NO" : "PROTOCOL=" + protocol, "CUSTDB.dbd");
            run(props, PSBGEN.class.getName(), "CUSTPSB.psb");
            String first = run(props, DFSRRC00.class.getName(), "DLI,CUSTDB,CUSTPSB").out;
            assertTrue(first.contains("GN   GE  \nISRT    CUST 0001ALICE\nISRT    CUST 0002BOB\nISRT    ORDER 001WIDGET\n"
                    + "GU      CUST 0001ALICE\nGN      ORDER 001WIDGET\nREPL    ORDER 001GADGET\nGU      CUST 0002BOB\n"
                    + "DLET    CUST 0002BOB\nGU   GE CUST 0002BOB\n"), first);
            // A second run in a fresh JVM must see the REPL (GADGET) and the DLET (BOB gone). This
            // shows that the first run's changes were saved.
            String second = run(props, DFSRRC00.class.getName(), "DLI,CUSTDB,CUSTPSB").out;
            assertTrue(second.contains("GN      CUST 0001ALICE\nGN      ORDER 001GADGET\nGN   GE ORDER 001GADGET\n"), second);
        } finally {
            // Only the VDB run creates a custdb table.
            if (!protocol.isEmpty())
                try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement s = c.createStatement()) {
                    s.execute("DROP TABLE IF EXISTS custdb");
                }
        }
    }
}
