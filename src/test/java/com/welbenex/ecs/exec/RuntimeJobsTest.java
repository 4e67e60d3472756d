/*
 * Exercises separate jobs of the runtime core, each test building its own program or data items
 * and checking the visible result. The file tests share one layout from record(), and the verbs
 * set a two-character status that the tests read after each step. Two tests capture what a call
 * prints by swapping System.out and System.err through run(). The SQL test connects to a local
 * PostgreSQL database.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of the runtime core: a program's data items, MOVE / COMPUTE / compare /
 * DISPLAY and CALL (the example program PAYDEMO), sequential and indexed files, CBL_TRANSFORM's code
 * pages, and the version banner with its licence check.
 */
class RuntimeJobsTest {
    @TempDir
    Path dir;

    @Test
    void exampleProgramMovesComputesComparesDisplaysAndCalls() throws Throwable {
        PAYDEMO program = new PAYDEMO();
        program.setup(null);
        program.call();
        // The program's DISPLAY output collects in program.out, so the whole run is checked in one
        // comparison.
        assertEquals("SIZE ERROR\nASCENDING\nALICE     0041485+\nBOB        RC=4\n", program.out.toString());
        // BY CONTENT: the called program changed only its copy of WS-AMOUNT
        assertEquals(414.85, program.wsAmount.toDouble(), 0.0001);
        assertEquals(0, program.wsShort.toInt());
    }

    /**
     * One 32-byte memory holds all three items. REC covers bytes 0-11 and REC-KEY is declared
     * under it over bytes 0-3, so moving into REC also sets the key. FILE-STATUS sits apart at
     * bytes 20-21.
     */
    private static Memory record(Variable rec, Variable key, Variable status) {
        Memory m = new Memory(32);
        rec.declare(m, 0, 12, "REC", null, null, null, key, null, 0);
        key.declare(m, 0, 4, "REC-KEY", null, null, rec, null, null, 0);
        status.declare(m, 20, 2, "FILE-STATUS", null, null, null, null, null, 0);
        return m;
    }

    @Test
    void sequentialFileWriteReadRewrite() {
        Variable rec = new Variable(), key = new Variable(), st = new Variable();
        record(rec, key, st);
        seqFile f = new seqFile();
        // The file name is a Variable holding a path in the temp directory, and the two 12s match
        // the record length.
        f.declare(false, new Variable(new File(dir.toFile(), "seq.dat").getPath()), 0, null, ' ', st, 0, 0, true,
                12, 12, null, false, null, 0, null, 0, null, 0, null, 0, null);
        // As the calls after each open show, mode 2 writes the file fresh, mode 3 reads and
        // rewrites, and mode 1 only reads.
        f.open(2);
        rec.move("0001AAAAAAAA");
        f.write(rec);
        rec.move("0002BBBBBBBB");
        f.write(rec);
        f.close();
        f.open(3);
        f.read(rec);
        assertEquals("0001AAAAAAAA", rec.toString());
        rec.move("0001XXXXXXXX");
        // REWRITE replaces the record last read, so record 0001 becomes XXXXXXXX and record 0002
        // stays as it was.
        f.rewrite(rec, 0, null);
        assertEquals("00", st.toString());
        f.read(rec);
        // The first read gets record 0002, and the second runs past the end, which sets status 10.
        f.read(rec);
        assertEquals("10", st.toString());
        f.close();
        // Reopening for input shows that the rewrite reached the file.
        f.open(1);
        f.read(rec);
        assertEquals("0001XXXXXXXX", rec.toString());
        f.close();
    }

    @Test
    void indexedFileWriteReadRewrite() {
        Variable rec = new Variable(), key = new Variable(), st = new Variable();
        record(rec, key, st);
        idxFile f = new idxFile();
        f.declare(false, new Variable(new File(dir.toFile(), "idx.dat").getPath()), 0, st, 4, key, 0, 0, true,
                12, 12, null);
        f.open(2);
        rec.move("0002BBBBBBBB");
        f.write(rec);
        rec.move("0001AAAAAAAA");
        f.write(rec);
        rec.move("0001ZZZZZZZZ");
        // Key 0001 is already there, so this write is refused with status 22, and the AAAAAAAA
        // record stays, as the later read proves.
        f.write(rec);
        assertEquals("22", st.toString());
        f.close();
        f.open(3);
        key.move("0002");
        f.read(rec, key);
        assertEquals("0002BBBBBBBB", rec.toString());
        rec.move("0002CCCCCCCC");
        // No key is passed: the record's own key 0002 picks the record to replace.
        f.rewrite(rec);
        key.move("0000");
        // START NOT LESS at 0000 positions before the lowest key, so READ NEXT returns 0001 and
        // then 0002, although 0002 was written first.
        f.start(idxFile.START_NOT_LESS, key);
        f.readNext(rec);
        assertEquals("0001AAAAAAAA", rec.toString());
        f.readNext(rec);
        assertEquals("0002CCCCCCCC", rec.toString());
        f.readNext(rec);
        assertEquals("10", st.toString());
        key.move("0009");
        // Key 0009 does not exist, which gives status 23.
        f.read(rec, key);
        assertEquals("23", st.toString());
        f.close();
    }

    /** CBL_TRANSFORM as XFORMDEMO calls it: ASCII to EBCDIC 037 (also named with its leading zero), 500 and 1047 (the JDK's bytes) and back. */
    @Test
    void transformConvertsAsciiToEachEbcdicCodePageAndBack() throws Throwable {
        // The text includes characters such as [ ] ! | ^, whose bytes differ among these EBCDIC
        // code pages.
        String text = "Order 42: +17.50 -3 = $14.50 (net) a/b & c; [x] !|^";
        // The 60 bytes after REC hold WS-ERROR.
        Memory m = new Memory(text.length() + 60);
        Variable rec = new Variable(), error = new Variable();
        rec.declare(m, 0, text.length(), "REC", null, null, null, null, null, 0);
        error.declare(m, text.length(), 60, "WS-ERROR", null, null, null, null, null, 0);
        Context context = new Context();
        // Each name, including both spellings of 037, is checked against the JDK's encoding under
        // that same name.
        for (String codePage : new String[] { "IBM-37", "IBM037", "IBM500", "IBM1047" }) {
            rec.move(text);
            // A return code of 0 means success, and on failure the message shows WS-ERROR.
            assertEquals("0", String.valueOf(XFORMDEMO.transform(context, rec, error, "CONV(ASC2EBC)",
                    "FROMCHAR(ISO-8859-1)", "TOCHAR(" + codePage + ")")), error.toString());
            assertArrayEquals(text.getBytes(codePage), rec.getBytes(), codePage);
            assertEquals("0", String.valueOf(XFORMDEMO.transform(context, rec, error, "CONV(EBC2ASC)",
                    "FROMCHAR(" + codePage + ")", "TOCHAR(ISO-8859-1)")));
            assertEquals(text, rec.toString());
        }
        // An unknown code page returns 2, puts its message in WS-ERROR and leaves REC untouched,
        // as the next two asserts check.
        assertEquals("2", String.valueOf(XFORMDEMO.transform(context, rec, error, "CONV(ASC2EBC)", "TOCHAR(IBM999)")));
        assertTrue(error.toString().startsWith("Codepage match not found"), error.toString());
        assertEquals(text, rec.toString());
    }

    /** A native program run by CALL sees the variables set for it. */
    @Test
    void commandSeesTheVariablesSetForIt() {
        Exec.setEnvironment("EXEC_TEST_VAR", "1");
        // execWait gives printenv's exit code, which is 0 only when the child can see the
        // variable.
        assertEquals(0, Exec.execWait("printenv EXEC_TEST_VAR"));
    }

    /** Output that a command writes just before it ends is all copied before exec returns. */
    @Test
    void commandOutputWrittenJustBeforeItEndsIsKept() {
        // The command prints only after 1.4 seconds, just before it exits, so the captured output
        // shows whether exec copied all of it before returning.
        String[] out = run(() -> Exec.exec(new String[] { "sh", "-c", "sleep 1.4; echo late" }, true, true));
        assertTrue(out[0].contains("late"), out[0]);
    }

    /** A CALL argument passed as OMITTED reads as no text. */
    @Test
    void omittedArgumentReadsAsNullText() {
        parameterList using = new parameterList();
        using.add("X");
        using.add((Object) null);
        // Index 1 is the OMITTED argument, so getString gives null and the display array keeps a
        // null slot.
        assertNull(using.getString(1));
        assertArrayEquals(new String[] { "X", null }, using.getDisplayStringArray());
    }

    /** INVOKE of a Java method that takes a date, with the date given as text. */
    @Test
    void invokeTurnsTextIntoADateParameter() throws Throwable {
        java.util.Calendar cal = new java.util.GregorianCalendar();
        // A String goes where setTime expects a java.util.Date, and the year and day checks show
        // that OO.invoke converted it.
        OO.invoke(cal, "setTime", new Object[] { "2024-01-31" });
        assertEquals(2024, cal.get(java.util.Calendar.YEAR));
        assertEquals(31, cal.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /**
     * Both streams are replaced by autoflushing buffers and restored in finally, even if r throws,
     * so later tests print to the real console.
     */
    private static String[] run(Runnable r) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            r.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { o.toString(), e.toString() };
    }

    @Test
    void versionPrintsBannerAndLicenceCheckRefuses() {
        // The banner goes to standard output and the licence notice to standard error.
        String[] first = run(() -> Version.main(new String[0]));
        assertTrue(first[0].contains(Version.getVersion()), first[0]);
        assertTrue(first[1].contains("License"), first[1]);
        // Calling CheckLic alone prints the notice again.
        String[] again = run(Version::CheckLic);
        assertTrue(again[1].contains("License"), again[1]);
    }

    /** ACCEPT FROM TERMINAL-INFO in a batch job: no console, and no display on a server. */
    @Test
    void terminalInfoWithoutConsoleGivesTheRecord() {
        // With null passed in, the record is 34 characters long and begins with "default" padded
        // to 10.
        String info = AcceptSpecial.acceptTerminalInfo(null);
        assertEquals(34, info.length());
        assertEquals("default   ", info.substring(0, 10));
    }

    /** UPDATE ... SET ... CASE WHEN ... on a cursor row: the operands are a column and a decimal literal or two columns. */
    @Test
    void caseOnCursorRowComparesColumnValues() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null);
                Statement s = c.createStatement()) {
            // The table is dropped first, so one left over from a failed run does not break the
            // create.
            s.execute("drop table if exists g48case");
            try {
                s.execute("create table g48case (id int primary key, qty int, amt numeric(5,2), flag char(1))");
                s.execute("insert into g48case values (1, 1, 2.50, 'N')");
                SqlCursor cursor = new SqlCursor("C48");
                // A scrollable, updatable result set lets the cursor change the current row in
                // place.
                cursor.declare(c.prepareStatement("select id, qty, amt, flag from g48case",
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));
                cursor.open();
                // This is the only row: id 1, qty 1, amt 2.50, flag N.
                assertTrue(cursor.getResultSet().next());
                // The column amt and the decimal literal 2.50 are equal on this row, and the call
                // returns true.
                assertTrue(cursor.updateResultsForCaseStmt("flag", "amt", SqlCursor.SQLCOL, new BigDecimal("2.50"),
                        SqlCursor.SQLDECIMAL, "=", "Y", SqlCursor.SQLLITERAL, true));
                // Two columns as operands: id and qty are both 1, so this comparison holds as
                // well.
                assertTrue(cursor.updateResultsForCaseStmt("flag", "id", SqlCursor.SQLCOL, "qty", SqlCursor.SQLCOL,
                        "=", "Z", SqlCursor.SQLLITERAL, true));
                cursor.close();
            } finally {
                s.execute("drop table if exists g48case");
            }
        }
    }
}
