/*
 * Builds catalogued datasets in a temporary directory, runs a sort program's main class in a child
 * JVM with SYSIN on standard input and each DD passed as a -D system property, then compares the
 * bytes it wrote. dataset writes the content and saves its DCB, step starts the process and keeps
 * its console output in out, and read returns file bytes as ISO-8859-1 so they compare equal to
 * strings built by chars. Most tests go through SortStep; others start HSORT or SYNCSORT by class
 * name, call SortUtils directly, or keep VSAM records in a PostgreSQL table. Each step call
 * overwrites sysin.txt, sysout.txt and out, so a test checks out before its next call.
 */
package com.welbenex.pgm.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HSORT, VSAMSORT and SYNCSORT jobs: control statements on SYSIN and DD datasets, run as a job step runs them. */
class SortJobsTest {
    /**
     * JUnit creates a fresh directory for each test and removes it afterwards, so dataset names
     * can repeat across tests without clashing.
     */
    @TempDir
    File dir;
    /**
     * Console output of the most recent step call, passed as the assertion message so a failing
     * exit code shows what the program printed.
     */
    String out;

    /** A dataset with its catalog entry (LRECL, RECFM, charset and an organization, orientation or protocol). */
    File dataset(String name, int lrecl, String recfm, String charset, String content, Enum<?>... more) throws Exception {
        // The file is named after the dataset, and the DCB gets both names, so the child JVM can
        // find the catalog entry through the path given in its DD.
        File file = new File(dir, name);
        // ISO-8859-1 turns each char from 0 to 255 into the one byte of the same value, which lets
        // tests write binary, packed and RDW bytes made with chars.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        DCB dcb = DCBFactory.getInstance(name, file.getAbsolutePath());
        dcb.setLrecl(lrecl);
        dcb.setRecordFormat(recfm);
        dcb.setCharset(charset);
        // Attributes are told apart by their enum type; any enum that is neither an Organization
        // nor a Protocol is cast to Orientation, so callers pass only these three kinds.
        for (Enum<?> attribute : more) {
            if (attribute instanceof DCB.Organization) {
                dcb.setOrganization((DCB.Organization) attribute);
            } else if (attribute instanceof DCB.Protocol) {
                // Protocols are added rather than set, so more than one can be given.
                dcb.addProtocol((DCB.Protocol) attribute);
            } else {
                dcb.setOrientation((DCB.Orientation) attribute);
            }
        }
        // The entry has to be saved before the child JVM starts, since that process reads the
        // catalog and not this DCB object.
        dcb.saveDCB();
        return file;
    }

    /**
     * Builds raw bytes as chars: chars(0, 10, 0, 0) gives four chars that dataset writes back as
     * the bytes 00 0A 00 00.
     */
    static String chars(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    String read(File file) throws Exception {
        // Decodes with the same one-byte charset that dataset writes with, so a round trip keeps
        // every byte and equality checks compare bytes exactly.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Runs a class's main in its own JVM with the DDs (name=path) as -D; returns the exit code. */
    int step(String mainClass, String sysin, String... dds) throws Exception {
        // Reuses this JVM's java binary and classpath so the child sees the same classes; the job
        // id and the sort temp directory are fixed for every step.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dcurrentjobid=1", "-Dhsort.tempdir=" + dir));
        // ebp.home is forwarded only when the test JVM has it, so the child otherwise falls back
        // to its own default.
        if (System.getProperty("ebp.home") != null) {
            cmd.add("-Debp.home=" + System.getProperty("ebp.home"));
        }
        // A DD such as sortin=/tmp/IN becomes -Dsortin=/tmp/IN, which is how the program finds its
        // datasets.
        for (String dd : dds) {
            cmd.add("-D" + dd);
        }
        // The main class goes after all -D options because the java launcher passes anything after
        // the class name to main as arguments.
        cmd.add(mainClass);
        File in = new File(dir, "sysin.txt"), log = new File(dir, "sysout.txt");
        Files.write(in.toPath(), sysin.getBytes(StandardCharsets.ISO_8859_1));
        // Stdout and stderr are merged into one log so out holds error messages as well; the
        // working directory is the temp dir, so files the program writes under relative names land
        // there.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectInput(in).redirectOutput(log).redirectErrorStream(true).start();
        // The wait is bounded at 120 seconds; a hung step fails here instead of blocking the
        // build, and exitValue below is only reached once the process has ended.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        out = read(log);
        return p.exitValue();
    }

    int sort(String sysin, String... dds) throws Exception {
        return step(SortStep.class.getName(), sysin, dds);
    }

    @Test
    void sortsCharacterAndZonedKeysInEbcdicAndAsciiOrder() throws Exception {
        // Five 6-byte records: a 3-char CH key followed by a 3-digit ZD key.
        String data = "abc001ABC002123003ab 004abc005";
        // With a catalog charset of ISO-8859-1 the expected order is lowercase, then uppercase,
        // then digits, the EBCDIC collating sequence, while "ab " still sorts ahead of "abc"
        // because blank is lowest.
        File in = dataset("IN.EBCDIC", 6, "FB", "ISO-8859-1", data);
        File sortout = dataset("OUT.EBCDIC", 6, "FB", "ISO-8859-1", "");
        // the statement goes on to the last SYSIN line
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A,\n               4,3,ZD,D)\n", "sortin=" + in, "sortout=" + sortout), out);
        // Among the two "abc" records the ZD key descends, so 005 comes before 001.
        assertEquals("ab 004abc005abc001ABC002123003", read(sortout));

        // The same bytes catalogued as US-ASCII sort digits first, then uppercase, then lowercase.
        File ascii = dataset("IN.ASCII", 6, "FB", "US-ASCII", data);
        File asciiOut = dataset("OUT.ASCII", 6, "FB", "US-ASCII", "");
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A,4,3,ZD,D)\n", "sortin=" + ascii, "sortout=" + asciiOut), out);
        assertEquals("123003ABC002ab 004abc005abc001", read(asciiOut));
    }
    @Test
    void sortsVariableRecordsAndPackedAndBinaryKeys() throws Exception {
        // Without the IBMV protocol, VB records are newline-separated lines of up to 20 bytes, so
        // the three lines have three different lengths.
        File in = dataset("IN.VB", 20, "VB", "ISO-8859-1", "B 2\nA 10 long\nC\n");
        File sortout = dataset("OUT.VB", 20, "VB", "ISO-8859-1", "");
        assertEquals(0, sort(" SORT FIELDS=(1,1,CH,A)\n", "sortin=" + in, "sortout=" + sortout), out);
        // The output separates records with the platform line separator and puts none after the
        // last record.
        assertEquals("A 10 long" + System.lineSeparator() + "B 2" + System.lineSeparator() + "C", read(sortout));

        // PD +5, -3, +12 with BI keys; PD ascending, then BI descending
        String data = chars(0x00, 0x5C, 0, 1, 0x00, 0x3D, 0, 2, 0x01, 0x2C, 0, 3, 0x00, 0x5C, 1, 0);
        File packed = dataset("IN.PD", 4, "FB", "ISO-8859-1", data);
        File packedOut = dataset("OUT.PD", 4, "FB", "ISO-8859-1", "");
        assertEquals(0, sort(" SORT FIELDS=(1,2,PD,A,3,2,BI,D)\n", "sortin=" + packed, "sortout=" + packedOut), out);
        // Records start at 0, 4, 8 and 12; the two +5 records have equal PD keys, so the BI key
        // descends and the record at 12, with 01 00, comes before the record at 0, with 00 01.
        assertEquals(data.substring(4, 8) + data.substring(12, 16) + data.substring(0, 4) + data.substring(8, 12), read(packedOut));
    }

    @Test
    void sortsTwoDigitYearsInTheCenturyWindow() throws Exception {
        // Four 3-byte records: 05A, 98B, 01C, 75D.
        File in = dataset("IN.Y2C", 3, "FB", "ISO-8859-1", "05A98B01C75D");
        File sortout = dataset("OUT.Y2C", 3, "FB", "ISO-8859-1", "");
        assertEquals(0, sort(" SORT FIELDS=(1,2,Y2C,A)\n", "sortin=" + in, "sortout=" + sortout), out);
        // The expected order puts 75 and 98 in the earlier century and 01 and 05 in the later one,
        // so they rank as 75, 98, 01, 05 and not by their plain digits.
        assertEquals("75D98B01C05A", read(sortout));
    }

    @Test
    void mergesAndCopiesWithIncludeAndOmit() throws Exception {
        File in1 = dataset("IN.M1", 4, "FB", "ISO-8859-1", "AAA1CCC1");
        File in2 = dataset("IN.M2", 4, "FB", "ISO-8859-1", "BBB2DDD2");
        File sortout = dataset("OUT.M", 4, "FB", "ISO-8859-1", "");
        // Numbered SORTINnn DDs feed the merge; each input is already in key order, so the output
        // interleaves them.
        assertEquals(0, sort(" MERGE FIELDS=(1,3,CH,A)\n", "sortin01=" + in1, "sortin02=" + in2, "sortout=" + sortout), out);
        assertEquals("AAA1BBB2CCC1DDD2", read(sortout));

        // With COPY the two inputs are read one after the other; the OMIT drops every record whose
        // byte 4 is '2', which removes all of IN.M2.
        assertEquals(0, sort(" SORT FIELDS=COPY\n OMIT COND=(4,1,CH,EQ,C'2')\n", "sortin01=" + in1, "sortin02=" + in2, "sortout=" + sortout), out);
        assertEquals("AAA1CCC1", read(sortout));

        // Records: "A   01", "B   20", "C   05", "A   30", with a ZD value in columns 5-6.
        File in = dataset("IN.INC", 6, "FB", "ISO-8859-1", "A   01B   20C   05A   30");
        sortout = dataset("OUT.INC", 6, "FB", "ISO-8859-1", "");
        // B 20 passes the first test; A 01 passes the bracketed AND; C 05 fails the letter and A
        // 30 fails LT 10, so two records remain and sort by ZD descending.
        assertEquals(0, sort(" SORT FIELDS=(5,2,ZD,D)\n INCLUDE COND=(1,1,CH,EQ,C'B',OR,(5,2,ZD,LT,10,AND,1,1,CH,EQ,C'A'))\n",
                "sortin=" + in, "sortout=" + sortout), out);
        assertEquals("B   20A   01", read(sortout));

        // Two records, "A$B1" and "A,B2"; the literal with a dollar sign is compared as written,
        // so only the first matches.
        File dollar = dataset("IN.DOLLAR", 4, "FB", "ISO-8859-1", "A$B1A,B2");
        File dollarOut = dataset("OUT.DOLLAR", 4, "FB", "ISO-8859-1", "");
        assertEquals(0, sort(" SORT FIELDS=COPY\n INCLUDE COND=(1,3,CH,EQ,C'A$B')\n", "sortin=" + dollar, "sortout=" + dollarOut), out);
        assertEquals("A$B1", read(dollarOut));
        // a condition whose last values make no comparison
        assertEquals(16, sort(" SORT FIELDS=COPY\n INCLUDE COND=(1,1,CH,EQ,C'A',OR,4)\n", "sortin=" + dollar, "sortout=" + dollarOut));
        assertTrue(out.contains("Cannot determine include/omit condition from values"), out);
    }

    @Test
    void reformatsWithBuildOverlayFindrepAndSums() throws Exception {
        // Records CAT 02, DOG 01 and ANT 03, with the sort key in columns 5-6.
        File in = dataset("IN.REC", 6, "FB", "ISO-8859-1", "CAT 02DOG 01ANT 03");
        File sortout = dataset("OUT.REC", 6, "FB", "ISO-8859-1", "");
        // INREC runs before the sort and OUTREC after it: the overlay puts '-' in column 4, the ZD
        // sort gives DOG, CAT, ANT, and FINDREP turns only the O of DOG into 0.
        assertEquals(0, sort(" SORT FIELDS=(5,2,ZD,A)\n INREC OVERLAY=(4:C'-')\n OUTREC FINDREP=(IN=C'O',OUT=C'0')\n",
                "sortin=" + in, "sortout=" + sortout), out);
        assertEquals("D0G-01CAT-02ANT-03", read(sortout));

        File built = dataset("OUT.BUILD", 5, "FB", "ISO-8859-1", "");
        // INREC BUILD makes 6-byte records such as "02:CAT", so the sort key is now at column 1;
        // OUTREC BUILD then takes "ANT" from 4-6 and "03" from 1-2, giving the 5 bytes of
        // OUT.BUILD.
        assertEquals(0, sort(" INREC BUILD=(5,2,C':',1,3)\n SORT FIELDS=(1,2,ZD,D)\n OUTREC BUILD=(4,3,1,2)\n",
                "sortin=" + in, "sortout=" + built), out);
        assertEquals("ANT03CAT02DOG01", read(built));
        // a sequence number placed at a column
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A)\n OUTREC BUILD=(1,3,5:SEQNUM,2,ZD)\n", "sortin=" + in, "sortout=" + sortout), out);
        assertEquals("ANT 01CAT 02DOG 03", read(sortout));
        // INREC numbers records in input order (CAT 1, DOG 2, ANT 3) before sorting, so the digits
        // in column 4 travel with their records.
        assertEquals(0, sort(" INREC OVERLAY=(4:SEQNUM,1,ZD)\n SORT FIELDS=(1,3,CH,A)\n", "sortin=" + in, "sortout=" + sortout), out);
        assertEquals("ANT303CAT102DOG201", read(sortout));

        File sums = dataset("IN.SUM", 6, "FB", "ISO-8859-1", "AAA001BBB005AAA010");
        // The two AAA records share a key, so their ZD fields add up: 001 + 010 = 011, kept at the
        // field's width of 3.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A)\n SUM FIELDS=(4,3,ZD)\n", "sortin=" + sums, "sortout=" + sortout), out);
        assertEquals("AAA011BBB005", read(sortout));
        // SUM NONE keeps one record per key, and the expected AAA001 is the first of the pair in
        // input order.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A)\n SUM FIELDS=NONE\n", "sortin=" + sums, "sortout=" + sortout), out);
        assertEquals("AAA001BBB005", read(sortout));
    }

    /** Report outputs: variable line-sequential datasets. */
    @Test
    void writesOutfilReportsToSeveralOutputs() throws Exception {
        File in = dataset("IN.OF", 4, "FB", "ISO-8859-1", "CCCXAAAXBBBY");
        // Line-sequential VB outputs get a line separator after each record and each header or
        // trailer line.
        File of1 = dataset("OUT.OF1", 4, "VB", "ISO-8859-1", "", DCB.Orientation.LINESEQUENTIAL);
        File of2 = dataset("OUT.OF2", 4, "VB", "ISO-8859-1", "", DCB.Orientation.LINESEQUENTIAL);
        // After the sort the records are AAAX, BBBY, CCCX; SORTOF1 keeps the X records with a
        // header and a trailer, and SORTOF2 keeps the rest.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A)\n OUTFIL FNAMES=SORTOF1,INCLUDE=(4,1,CH,EQ,C'X'),LINES=4,\n"
                + "   HEADER1=('LIST',2X,'X'),TRAILER1=('COUNT ',COUNT)\n OUTFIL FNAMES=SORTOF2,OMIT=(4,1,CH,EQ,C'X')\n",
                "sortin=" + in, "sortof1=" + of1, "sortof2=" + of2), out);
        String report = read(of1);
        // HEADER1 joins 'LIST', two blanks from 2X, and 'X'.
        assertTrue(report.startsWith("LIST  X" + System.lineSeparator()), report);
        // COUNT in the trailer counts only the records that this OUTFIL wrote, 2 here, not the 3
        // that were sorted.
        assertTrue(report.contains("AAAX" + System.lineSeparator() + "CCCX") && report.trim().endsWith("COUNT 2"), report);
        assertTrue(read(of2).contains("BBBY") && !read(of2).contains("AAAX"), read(of2));
    }

    @Test
    void joinsWithReformatSkipsRecordsAndUsesSymbols() throws Exception {
        File f1 = dataset("IN.F1", 5, "FB", "ISO-8859-1", "K3AAAK2BBB");
        File f2 = dataset("IN.F2", 5, "FB", "ISO-8859-1", "K2zzzK4yyy");
        File sortout = dataset("OUT.JOIN", 5, "FB", "ISO-8859-1", "");
        // K2 is the only key in both files; the reformat takes columns 1-2 of the F1 record and
        // 3-5 of the F2 record, giving K2 followed by zzz.
        assertEquals(0, sort(" JOINKEYS FILE=F1,FIELDS=(1,2,A)\n JOINKEYS FILE=F2,FIELDS=(1,2,A)\n"
                + " REFORMAT FIELDS=(F1:1,2,F2:3,3)\n SORT FIELDS=COPY\n", "sortjnf1=" + f1, "sortjnf2=" + f2, "sortout=" + sortout), out);
        assertEquals("K2zzz", read(sortout));

        // The SYMNAMES file holds a comment line and a symbol KEY for columns 1-3 CH, which SORT
        // FIELDS then uses by name.
        File symnames = new File(dir, "SYMNAMES");
        Files.write(symnames.toPath(), "* keys\nKEY,1,3,CH\n".getBytes(StandardCharsets.ISO_8859_1));
        File symnout = new File(dir, "SYMNOUT");
        File in = dataset("IN.SKIP", 5, "FB", "ISO-8859-1", "AAA01BBB02CCC03DDD04");
        // SKIPREC=1 drops AAA01 and STOPAFT=2 keeps the next two records, BBB02 and CCC03, which
        // are then sorted by KEY descending.
        assertEquals(0, sort(" OPTION SKIPREC=1,STOPAFT=2\n SORT FIELDS=(KEY,D)\n", "sortin=" + in, "sortout=" + sortout,
                "symnames=" + symnames, "symnout=" + symnout), out);
        assertEquals("CCC03BBB02", read(sortout));
        // SYMNOUT lists the symbols that were read, so KEY appears in it.
        assertTrue(read(symnout).contains("KEY"), read(symnout));
    }

    @Test
    void endsWithReturnCode16OnSyntaxErrorOrWithoutLicence() throws Exception {
        File in = dataset("IN.ERR", 4, "FB", "ISO-8859-1", "AAAA");
        File sortout = dataset("OUT.ERR", 4, "FB", "ISO-8859-1", "");
        // The closing bracket is missing, so the statement is rejected before any data is read.
        assertEquals(16, sort(" SORT FIELDS=(1,3,CH,A\n", "sortin=" + in, "sortout=" + sortout));
        assertTrue(out.contains("HCI001E Error: Unbalanced brackets or apostrophes on line: SORT FIELDS=(1,3,CH,A"), out);
        // A misspelled statement name is reported as unknown and also ends with 16.
        assertEquals(16, sort(" SROT FIELDS=(1,3,CH,A)\n", "sortin=" + in, "sortout=" + sortout));
        assertTrue(out.contains("Unknown control statement"), out);

        // Started under its HSORT main class with the same valid statement, the step is expected
        // to end with 16 and an HCI001E message, and SORTOUT is left empty.
        assertEquals(16, step("com.welbenex.pgm.HSORT", " SORT FIELDS=(1,3,CH,A)\n", "sortin=" + in, "sortout=" + sortout));
        assertTrue(out.contains("HCI001E"), out);
        assertEquals("", read(sortout));
    }
    @Test
    void sortsVsamFileHeldInPostgresTable() throws Exception {
        // Needs a PostgreSQL server on the local port with a test database; the records are rows
        // of a bytea column rather than file content.
        String url = "jdbc:postgresql://127.0.0.1:5432/test";
        try (Connection conn = DriverManager.getConnection(url, "postgres", "");
             Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS vs_sortjob");
            st.execute("CREATE TABLE vs_sortjob (data bytea)");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO vs_sortjob VALUES (?)")) {
                for (String record : new String[]{"CCC3", "AAA1", "BBB2"}) {
                    ps.setBytes(1, record.getBytes(StandardCharsets.ISO_8859_1));
                    ps.executeUpdate();
                }
            }
        }
        // The catalog entry is empty on disk but marked VS, and the table name pairs with the
        // dataset name as in the other VSAM tests; SORTOUT has no catalog entry.
        File vsam = dataset("VS.SORTJOB", 4, "FB", "ISO-8859-1", "", DCB.Organization.VS);
        File sortout = new File(dir, "OUT.VSAM");
        // The connection settings reach the child JVM as -D properties in the same way as the DDs.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,D)\n", "sortin=" + vsam, "sortout=" + sortout,
                "sql.file.url=" + url, "sql.file.user=postgres", "sql.file.password="), out);
        assertEquals("CCC3BBB2AAA1", read(sortout));
    }

    /** OUTFIL FILES=nn: each division keeps the records of its own INCLUDE or OMIT. */
    @Test
    void splitsOutfilFilesDivisionsByTheirOwnIncludeAndOmit() throws Exception {
        File in = dataset("IN.DIV", 4, "FB", "ISO-8859-1", "AAAXBBBYCCCXDDDY");
        File of1 = dataset("OUT.DIV1", 4, "FB", "ISO-8859-1", "");
        File of2 = dataset("OUT.DIV2", 4, "FB", "ISO-8859-1", "");
        // The sort gives DDDY, CCCX, BBBY, AAAX; division 01 keeps the X records and division 02
        // the others, each in sorted order.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,D)\n OUTFIL FILES=01,INCLUDE=(4,1,CH,EQ,C'X')\n OUTFIL FILES=02,OMIT=(4,1,CH,EQ,C'X')\n",
                "sortin=" + in, "sortof01=" + of1, "sortof02=" + of2), out);
        assertEquals("CCCXAAAX", read(of1));
        assertEquals("DDDYBBBY", read(of2));

        // a copy to outputs named with their access protocol
        assertEquals(0, sort(" SORT FIELDS=COPY\n OUTFIL FILES=01,INCLUDE=(4,1,CH,EQ,C'X')\n OUTFIL FILES=02,OMIT=(4,1,CH,EQ,C'X')\n",
                "sortin=" + in, "sortof01=SYNC:" + of1, "sortof02=SYNC:" + of2), out);
        assertEquals("AAAXCCCX", read(of1));
        assertEquals("BBBYDDDY", read(of2));
        // a single OUTFIL to an output named with its access protocol
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,D)\n OUTFIL FNAMES=SORTOF1,INCLUDE=(4,1,CH,EQ,C'X')\n",
                "sortin=" + in, "sortof1=SYNC:" + of1), out);
        assertEquals("CCCXAAAX", read(of1));
        // STARTREC=3 starts division 01 at the third record, CCCX, and ENDREC=1 stops division 02
        // after the first, AAAX.
        assertEquals(0, sort(" SORT FIELDS=COPY\n OUTFIL FILES=01,STARTREC=3\n OUTFIL FILES=02,ENDREC=1\n",
                "sortin=" + in, "sortof01=SYNC:" + of1, "sortof02=SYNC:" + of2), out);
        assertEquals("CCCXDDDY", read(of1));
        assertEquals("AAAX", read(of2));
        // an OMIT for all outputs of a copy
        assertEquals(0, sort(" SORT FIELDS=COPY\n OUTFIL OMIT=(4,1,CH,EQ,C'Y')\n OUTFIL FILES=01\n OUTFIL FILES=02\n",
                "sortin=" + in, "sortof01=" + of1, "sortof02=" + of2), out);
        assertEquals("AAAXCCCX", read(of1));
        assertEquals("AAAXCCCX", read(of2));
        // outputs whose catalog entry gives no LRECL
        File noLrecl1 = dataset("OUT.DIV3", 0, "FB", "ISO-8859-1", "");
        File noLrecl2 = dataset("OUT.DIV4", 0, "FB", "ISO-8859-1", "");
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,D)\n OUTFIL FILES=01,INCLUDE=(4,1,CH,EQ,C'X')\n OUTFIL FILES=02,OMIT=(4,1,CH,EQ,C'X')\n",
                "sortin=" + in, "sortof01=" + noLrecl1, "sortof02=" + noLrecl2), out);
        assertEquals("CCCXAAAX", read(noLrecl1));
        assertEquals("DDDYBBBY", read(noLrecl2));
    }

    /** OUTFIL FILES=nn: each division reformats its own output with its own OUTREC. */
    @Test
    void reformatsOutfilFilesDivisionsWithTheirOwnOutrec() throws Exception {
        File in = dataset("IN.DIVREC", 4, "FB", "ISO-8859-1", "AAAXBBBY");
        File of1 = dataset("OUT.DIVREC1", 4, "FB", "ISO-8859-1", "");
        File of2 = dataset("OUT.DIVREC2", 4, "FB", "ISO-8859-1", "");
        // Each OUTREC applies to the OUTFIL before it: division 01 writes byte 4, '-', then bytes
        // 1-2, so AAAX becomes X-AA, while division 02 copies its records unchanged.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A)\n OUTFIL FILES=01\n OUTREC FIELDS=(4,1,C'-',1,2)\n OUTFIL FILES=02\n OUTREC FIELDS=(1,4)\n",
                "sortin=" + in, "sortof01=" + of1, "sortof02=" + of2), out);
        assertEquals("X-AAY-BB", read(of1));
        assertEquals("AAAXBBBY", read(of2));
    }

    /** A report on a fixed output: all its records, its own COUNT, and no header on the other output. */
    @Test
    void writesEachOutfilReportWithItsOwnRecordsAndCount() throws Exception {
        File in = dataset("IN.RPT", 4, "FB", "ISO-8859-1", "CCC1AAA2FFF3BBB4EEE5DDD6");
        File report = dataset("OUT.RPT", 4, "FB", "ISO-8859-1", "");
        File plain = dataset("OUT.PLAIN", 4, "FB", "ISO-8859-1", "");
        // SORTOF1 receives all six sorted records as a report, and SORTOF2 keeps those whose ZD
        // byte 4 is greater than 3, without any header.
        assertEquals(0, sort(" SORT FIELDS=(1,3,CH,A)\n OUTFIL FNAMES=SORTOF1,LINES=10,HEADER1=('LIST'),\n   TRAILER1=('TOTAL ',COUNT)\n"
                + " OUTFIL FNAMES=SORTOF2,INCLUDE=(4,1,ZD,GT,3)\n", "sortin=" + in, "sortof1=" + report, "sortof2=" + plain), out);
        String nl = System.lineSeparator();
        // the header's page of 10 lines, the six records, the page filled up, the trailer
        assertEquals("LIST" + nl.repeat(10) + "AAA2BBB4CCC1DDD6EEE5FFF3" + nl.repeat(4) + "TOTAL 6" + nl, read(report));
        // The ZD values are 2, 4, 1, 6, 5, 3 in sorted order, so BBB4, DDD6 and EEE5 remain.
        assertEquals("BBB4DDD6EEE5", read(plain));
    }

    /** JOINKEYS files of their own LRECLs; the REFORMAT fields make the records that are sorted. */
    @Test
    void joinsFilesOfOtherLengthsIntoReformattedRecords() throws Exception {
        // F1 has 5-byte records and F2 7-byte ones, and the paired keys are K1 and K2; the
        // reformat makes 8-byte records, matching the LRECL of OUT.J.
        File f1 = dataset("IN.J1", 5, "FB", "ISO-8859-1", "K3AAAK2BBBK1CCC");
        File f2 = dataset("IN.J2", 7, "FB", "ISO-8859-1", "K2zzzzzK1yyyyyK4xxxxx");
        File sortout = dataset("OUT.J", 8, "FB", "ISO-8859-1", "");
        String sysin = " JOINKEYS FILE=F1,FIELDS=(1,2,A)\n JOINKEYS FILE=F2,FIELDS=(1,2,A)\n"
                + " REFORMAT FIELDS=(F1:1,5,F2:4,3)\n SORT FIELDS=(3,3,CH,D)\n";
        assertEquals(0, sort(sysin, "sortjnf1=" + f1, "sortjnf2=" + f2, "sortout=" + sortout), out);
        // The records are K2BBBzzz and K1CCCyyy; sorting columns 3-5 descending puts CCC before
        // BBB.
        assertEquals("K1CCCyyyK2BBBzzz", read(sortout));

        // 13 bytes do not divide into 7-byte records, so the step stops with 16.
        File broken = dataset("IN.J3", 7, "FB", "ISO-8859-1", "K2zzzzzK1yyyy");
        assertEquals(16, sort(sysin, "sortjnf1=" + f1, "sortjnf2=" + broken, "sortout=" + sortout));
        assertTrue(out.contains("Input IN.J3 has a size that doesn't match the record length!"), out);
    }

    /** VSAMSORT on PostgreSQL with the shipped dbo functions and the connection setting of deploy.properties. */
    @Test
    void sortsVsamTableOnPostgresByCharacterPackedAndZonedFields() throws Exception {
        Properties deploy = new Properties();
        // deploy.properties is read from ebp.home when that is set, otherwise from the resources
        // directory, so the test uses the URL the deployment uses.
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("ebp.home", "src/main/resources/ebp"), "deploy.properties"))) {
            deploy.load(in);
        }
        String url = deploy.getProperty("sql.file.url");
        String[] records = {"AB" + chars(0x98, 0x7C) + "12", "AC" + chars(0x00, 0x5D) + "30", "XY" + chars(0x01, 0x2C) + "15",
                "AB" + chars(0x98, 0x7C) + "30"};
        try (Connection conn = DriverManager.getConnection(url, "postgres", "");
             Statement st = conn.createStatement()) {
            // The shipped script runs before the table is created, setting up the dbo functions
            // the VSAM sort uses on this database.
            st.execute(new String(getClass().getResourceAsStream("/sql/postgresql/vsamsort.sql").readAllBytes(), StandardCharsets.UTF_8));
            st.execute("DROP TABLE IF EXISTS vs_sortfields");
            st.execute("CREATE TABLE vs_sortfields (data bytea)");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO vs_sortfields VALUES (?)")) {
                for (String record : records) {
                    ps.setBytes(1, record.getBytes(StandardCharsets.ISO_8859_1));
                    ps.executeUpdate();
                }
            }
        }
        File vsam = dataset("VS.SORTFIELDS", 6, "FB", "ISO-8859-1", "", DCB.Organization.VS);
        File sortout = new File(dir, "OUT.VSF");
        String[] dds = {"sortin=" + vsam, "sortout=" + sortout, "sql.file.url=" + url, "sql.file.user=postgres", "sql.file.password="};
        // The INCLUDE removes XY; records 0 and 3 have equal bytes at 3-4, so the ZD descent puts
        // 30 before 12, and records[1] is expected ahead of both.
        assertEquals(0, sort(" INCLUDE COND=(1,1,CH,EQ,C'A')\n SORT FIELDS=(3,2,PD,A,5,2,ZD,D)\n", dds), out);
        assertEquals(records[1] + records[3] + records[0], read(sortout));
        // SUM adds within the whole CH key
        assertEquals(0, sort(" OMIT COND=(1,2,CH,EQ,C'AC')\n SORT FIELDS=(1,2,CH,A)\n SUM FIELDS=(5,2,ZD)\n", dds), out);
        assertEquals("AB" + chars(0x98, 0x7C) + "42" + records[2], read(sortout));

        try (Connection conn = DriverManager.getConnection(url, "postgres", "");
             Statement st = conn.createStatement()) {
            // With the table dropped the same DDs point at no data, and the step fails while
            // counting records.
            st.execute("DROP TABLE vs_sortfields");
        }
        assertEquals(16, sort(" SORT FIELDS=(1,2,CH,A)\n", dds));
        assertTrue(out.contains("Cannot get number of records"), out);
    }

    /** VSAMSORT SUM: each key keeps its own total, written at the width of the sum field. */
    @Test
    void sumsVsamTableIntoEachKeyAtFieldWidth() throws Exception {
        // The connection option makes the server return bytea in escape format rather than hex for
        // this session, and the sums must come out the same.
        String url = "jdbc:postgresql://127.0.0.1:5432/test?options=-c%20bytea_output=escape";
        try (Connection conn = DriverManager.getConnection(url, "postgres", "");
             Statement st = conn.createStatement()) {
            st.execute(new String(getClass().getResourceAsStream("/sql/postgresql/vsamsort.sql").readAllBytes(), StandardCharsets.UTF_8));
            st.execute("DROP TABLE IF EXISTS vs_sumjob");
            st.execute("CREATE TABLE vs_sumjob (data bytea)");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO vs_sumjob VALUES (?)")) {
                for (String record : new String[]{"AA01", "BB02", "AA03"}) {
                    ps.setBytes(1, record.getBytes(StandardCharsets.ISO_8859_1));
                    ps.executeUpdate();
                }
            }
        }
        File vsam = dataset("VS.SUMJOB", 4, "FB", "ISO-8859-1", "", DCB.Organization.VS);
        File sortout = new File(dir, "OUT.VSUM");
        String[] dds = {"sortin=" + vsam, "sortout=" + sortout, "sql.file.url=" + url, "sql.file.user=postgres", "sql.file.password="};
        // AA01 and AA03 share the key AA, so they become AA04, and BB02 is left as it is.
        assertEquals(0, sort(" SORT FIELDS=(1,2,CH,A)\n SUM FIELDS=(3,2,ZD)\n", dds), out);
        assertEquals("AA04BB02", read(sortout));
        // A descending key puts BB first, and the AA total stays at 04.
        assertEquals(0, sort(" SORT FIELDS=(1,2,CH,D)\n SUM FIELDS=(3,2,ZD)\n", dds), out);
        assertEquals("BB02AA04", read(sortout));
    }

    /** A BI sum field keeps its binary form: 5 + 7 is written back as the 2 bytes 00 0C. */
    @Test
    void sumsBinaryFieldIntoBinary() throws Exception {
        // Two records of key AA whose bytes 3-4 hold 5 and 7 as 2-byte big-endian binary.
        File sorted = dataset("IN.BISUM", 4, "FB", "ISO-8859-1", "AA" + chars(0, 5) + "AA" + chars(0, 7));
        com.welbenex.pgm.UtilsParser.SortFieldSpec key = new com.welbenex.pgm.UtilsParser.SortFieldSpec();
        key.start = 1;
        key.length = 2;
        key.format = "CH";
        // Calls the summing code directly with the sum field given as the strings of a SUM FIELDS
        // entry (position 3, length 2, BI) and AA as the CH key.
        List<byte[]> summed = com.welbenex.pgm.SortUtils.getSummedRecords(sorted, new int[]{4}, Arrays.asList("3", "2", "BI"), List.of(key), null);
        // 65 is the byte for A, and 5 + 7 = 12 is written back into the same 2 binary bytes.
        assertEquals("[65, 65, 0, 12]", Arrays.toString(summed.get(0)));
    }

    /** IBM variable records: positions 1-4 are the RDW, the data begins at 5. */
    @Test
    void sortsVariableRecordsWithPositionsCountingTheRdw() throws Exception {
        // Each record begins with a 4-byte RDW whose first two bytes give the length including the
        // RDW: 4 + 6 = 10, 4 + 7 = 11, 4 + 8 = 12.
        String data = chars(0, 10, 0, 0) + "ZZCCC1" + chars(0, 11, 0, 0) + "YYAAA22" + chars(0, 12, 0, 0) + "XXBBB333";
        File in = dataset("IN.RDW", 20, "VB", "ISO-8859-1", data, DCB.Protocol.IBMV);
        File sortout = dataset("OUT.RDW", 20, "VB", "ISO-8859-1", "", DCB.Protocol.IBMV);
        // Column 7 is the third data byte, which is 'A' only in the YY record; the key in columns
        // 5-6 puts XX before ZZ.
        assertEquals(0, sort(" SORT FIELDS=(5,2,CH,A)\n OMIT COND=(7,1,CH,EQ,C'A')\n", "sortin=" + in, "sortout=" + sortout), out);
        // The XX record starts at offset 21 (10 + 11) and the ZZ record occupies offsets 0-9.
        assertEquals(data.substring(21) + data.substring(0, 10), read(sortout));

        File longer = dataset("IN.RDW2", 8, "VB", "ISO-8859-1", chars(0, 10, 0, 0) + "ZZCCC1", DCB.Protocol.IBMV);
        // The RDW says 10 bytes but the catalog allows 8, so the step ends with 16.
        assertEquals(16, sort(" SORT FIELDS=(5,2,CH,A)\n", "sortin=" + longer, "sortout=" + sortout));
        assertTrue(out.contains("A record with length - 10 is found which is larger than the maximum record length - 8"), out);
    }

    @Test
    void syncsortRunsTheExternalSortCommand() throws Exception {
        // The input is catalogued as non-indexed, and its LRECL of 4 is what the map file is
        // expected to report.
        File in = dataset("IN.SYNC", 4, "FB", "ISO-8859-1", "CCC3AAA1BBB2", DCB.Orientation.NONINDEXED);
        File sortout = new File(dir, "OUT.SYNC");
        // The JCL is written into the working directory of the child, where the step can find it
        // under the name sort.jcl.
        Files.write(new File(dir, "sort.jcl").toPath(), ("//STEP1    EXEC PGM=SYNCSORT\n//SORTIN   DD DSN=IN.SYNC,DISP=SHR\n"
                + "//SORTOUT  DD DSN=OUT.SYNC,DISP=(NEW,CATLG),LRECL=4,RECFM=FB\n//SYSIN    DD *\n").getBytes(StandardCharsets.ISO_8859_1));
        // The path is resolved against this JVM's working directory, not the temp dir, and is
        // handed to the step as the command to run.
        String command = new File("stubs/bin/dmxmmsrt").getAbsolutePath();
        assertEquals(0, step("com.welbenex.pgm.SYNCSORT", " SORT FIELDS=(1,3,CH,A)\n", "sortin=" + in, "sortout=" + sortout,
                "ebp.dmxmmsrtcommand=" + command), out);
        assertEquals("AAA1BBB2CCC3", read(sortout));
        // The step leaves mapfile.dat and sysin.dat in its working directory; the map names the
        // SYSIN copy and the input LRECL, and the copy holds the SORT statement.
        String map = read(new File(dir, "mapfile.dat"));
        assertTrue(map.contains("SYSIN_DSN=sysin.dat") && map.contains("SORTIN_LRECL=4"), map);
        assertTrue(read(new File(dir, "sysin.dat")).contains("SORT FIELDS=(1,3,CH,A)"));
    }
}
