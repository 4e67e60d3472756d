/*
 * Runs whole jobs through JCLJobInterpreter inside a temporary EBP home and checks return codes,
 * the datasets the steps write and the catalog they leave. setUp writes ebp.properties with spools
 * and one data and one JCL library under the home, points ebp.home and ebp.datalib at it, and
 * reloads the configuration. tearDown restores the settings and reloads again. The run helper
 * drives each job in the order scan, execute, finish, and tests read results as files of the data
 * directory named by dataset. The expected contents show that JCLSTEP copies its SYSIN or INPUT,
 * adds a "STEP <name>" line and ends with its PARM as return code.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.JobPersistenceServiceImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs run through JCLJobInterpreter as the initiator runs them (scan, execute, finish). */
class JCLJobInterpreterTest {
    static File home, data;
    static String oldHome;

    @BeforeAll
    static void setUp() throws IOException {
        // A fresh home per class run means datasets created with DISP=NEW start absent; all tests
        // share the same data directory.
        home = Files.createTempDirectory("jclhome").toFile();
        data = new File(home, "data");
        data.mkdirs();
        try (FileWriter w = new FileWriter(new File(home, "ebp.properties"))) {
            // Spools and libraries go under the temporary home; the dcb.db.* lines name the local
            // database for tests that switch the catalog to it.
            w.write("ebp.jobspool=" + new File(home, "jobs") + "\nebp.tempspool=" + new File(home, "temp")
                    + "\nebp.datalib.1=" + data + "\nebp.jcllib.1=" + new File(home, "jcl") + "\n"
                    + "dcb.db.driver=org.postgresql.Driver\ndcb.db.url=jdbc:postgresql://127.0.0.1:5432/test\ndcb.db.user=postgres\ndcb.db.pass=\n");
        }
        // The earlier ebp.home is kept so tearDown can restore it.
        oldHome = System.getProperty("ebp.home");
        System.setProperty("ebp.home", home.getPath());
        System.setProperty("ebp.datalib", data.getPath());
        // Both EBP and the interpreter reload, each picking up the new home and data library.
        EBP.ReloadConfig();
        JCLJobInterpreter.reloadConfig();
    }

    @AfterAll
    static void tearDown() {
        if (oldHome == null)
            System.clearProperty("ebp.home");
        else
            System.setProperty("ebp.home", oldHome);
        // ebp.datalib was not saved in setUp, so it is cleared rather than restored.
        System.clearProperty("ebp.datalib");
        EBP.ReloadConfig();
        JCLJobInterpreter.reloadConfig();
    }

    /** Runs a job as the initiator does; returns its return code. */
    static int run(String jcl, JCLJobInterpreter[] it, JobOutput[] out) {
        // JobInput parses the JCL from UTF-8 bytes and supplies the job id, name and message class
        // used below.
        JobInput ji = new JobInput(new ByteArrayInputStream(jcl.getBytes(StandardCharsets.UTF_8)), "JCL", StandardCharsets.UTF_8);
        JobOutput jo = new JobOutput(ji.getJobId(), ji.getJobName(), ji.getJobMsgClass());
        jo.allocateDataset("JOB", "MSG", ji.getJobMsgClass(), false);
        // The job's temporary directory is temp/JOB<jobid> under the home.
        JCLJobInterpreter interpreter = new JCLJobInterpreter(new File(home, "temp/JOB" + ji.getJobId()).getPath(), ji, jo);
        // A true result from scan means the JCL was rejected; the job then gets 16 and execute is
        // skipped, as jclErrorsEndTheJob expects.
        int rc = interpreter.scan() ? 16 : interpreter.execute();
        // finish runs on both paths, so rejected and executed jobs end the same way.
        interpreter.finish();
        // The one-element arrays hand the interpreter and output back, so tests can read the job
        // card and the last message.
        it[0] = interpreter;
        out[0] = jo;
        return rc;
    }

    static int run(String jcl) {
        return run(jcl, new JCLJobInterpreter[1], new JobOutput[1]);
    }

    static List<String> dataset(String dsn) throws IOException {
        // Each dataset is a plain file in the data library, read as lines.
        return Files.readAllLines(new File(data, dsn).toPath());
    }

    @Test
    void threeStepsPassADatasetThroughTheirDDs() throws IOException {
        // S1 writes SYSIN and its line to the temporary &&PASS. S2 reads and deletes &&PASS and
        // catalogs JCLT.COPY. S3 reads S2's OUTPUT through the referback *.S2.OUTPUT and runs with
        // PARM 4.
        int rc = run("//COPY3 JOB CLASS=A,MSGCLASS=X\n"
                + "//S1 EXEC PGM=JCLSTEP\n"
                + "//SYSIN DD *\nFIRST LINE\n/*\n"
                + "//OUTPUT DD DSN=&&PASS,DISP=(NEW,PASS)\n"
                + "//S2 EXEC PGM=JCLSTEP\n"
                + "//INPUT DD DSN=&&PASS,DISP=(OLD,DELETE)\n"
                + "//OUTPUT DD DSN=JCLT.COPY,DISP=(NEW,CATLG)\n"
                + "//S3 EXEC PGM=JCLSTEP,PARM='4'\n"
                + "//INPUT DD DSN=*.S2.OUTPUT,DISP=SHR\n"
                + "//OUTPUT DD DSN=JCLT.COPY3,DISP=(NEW,CATLG)\n");
        // S3's PARM 4 becomes the job's code; the earlier steps end with 0.
        assertEquals(4, rc);
        // Each step adds its own line, so the last dataset carries the whole chain.
        assertEquals(List.of("FIRST LINE", "STEP S1", "STEP S2", "STEP S3"), dataset("JCLT.COPY3"));
    }

    @Test
    void concatenatedSysinIsReadOnce() throws IOException {
        // S3's SYSIN concatenates the two datasets cataloged by S1 and S2; the expected output has
        // each of their lines once, in order.
        int rc = run("//SYSCAT JOB CLASS=A\n"
                + "//S1 EXEC PGM=JCLSTEP\n"
                + "//SYSIN DD *\nA\n/*\n"
                + "//OUTPUT DD DSN=JCLT.SYSA,DISP=(NEW,CATLG)\n"
                + "//S2 EXEC PGM=JCLSTEP\n"
                + "//SYSIN DD *\nB\n/*\n"
                + "//OUTPUT DD DSN=JCLT.SYSB,DISP=(NEW,CATLG)\n"
                + "//S3 EXEC PGM=JCLSTEP\n"
                + "//SYSIN DD DSN=JCLT.SYSA,DISP=SHR\n"
                + "//      DD DSN=JCLT.SYSB,DISP=SHR\n"
                + "//OUTPUT DD DSN=JCLT.SYSCAT,DISP=(NEW,CATLG)\n");
        assertEquals(0, rc);
        assertEquals(List.of("A", "STEP S1", "B", "STEP S2", "STEP S3"), dataset("JCLT.SYSCAT"));
    }

    @Test
    void condBypassesAStepAndIfChoosesOne() {
        JCLJobInterpreter[] it = new JCLJobInterpreter[1];
        // S1 ends with 8. COND=(4,LT) bypasses S2 because 4 is less than 8. The IF finds S1.RC =
        // 8, so only the THEN step S3 runs.
        int rc = run("//CONDS JOB CLASS=A\n"
                + "//S1 EXEC PGM=JCLSTEP,PARM=8\n"
                + "//S2 EXEC PGM=JCLSTEP,COND=(4,LT)\n"
                + "//OUTPUT DD DSN=JCLT.BYPASSED,DISP=(NEW,CATLG)\n"
                + "// IF (S1.RC = 8) THEN\n"
                + "//S3 EXEC PGM=JCLSTEP\n"
                + "//OUTPUT DD DSN=JCLT.THEN,DISP=(NEW,CATLG)\n"
                + "// ELSE\n"
                + "//S4 EXEC PGM=JCLSTEP\n"
                + "//OUTPUT DD DSN=JCLT.ELSE,DISP=(NEW,CATLG)\n"
                + "// ENDIF\n", it, new JobOutput[1]);
        // S1's 8 stays the job's code although S3 ends later with 0.
        assertEquals(8, rc);
        assertFalse(new File(data, "JCLT.BYPASSED").exists());
        assertTrue(new File(data, "JCLT.THEN").exists());
        assertFalse(new File(data, "JCLT.ELSE").exists());
        // The bypassed step is recorded with NOT_RUN rather than a return code.
        assertEquals(JCLJobInterpreter.NOT_RUN, it[0].getJobCard().findStep("S2").stepRC);
    }

    @Test
    void procSymbolicIsOverriddenOnTheExec() throws IOException {
        // The EXEC overrides both PROC defaults, so &OUT resolves to JCLT.OVERRIDE and PARM to 2.
        // The step inside the procedure is named S1.PS1 in its output line.
        int rc = run("//PROCS JOB CLASS=A\n"
                + "//COPY PROC OUT=JCLT.DEFAULT,RC=0\n"
                + "//PS1 EXEC PGM=JCLSTEP,PARM='&RC'\n"
                + "//SYSIN DD *\nIN PROC\n/*\n"
                + "//OUTPUT DD DSN=&OUT,DISP=(NEW,CATLG)\n"
                + "// PEND\n"
                + "//S1 EXEC COPY,OUT=JCLT.OVERRIDE,RC=2\n");
        assertEquals(2, rc);
        assertEquals(List.of("IN PROC", "STEP S1.PS1"), dataset("JCLT.OVERRIDE"));
        assertFalse(new File(data, "JCLT.DEFAULT").exists());
    }

    @Test
    void gdgGenerationIsCreatedAndReadAsTheCurrentOne() throws IOException {
        // The GDG base is a directory, cataloged with limit 3 before any job refers to it.
        File base = new File(data, "JCLT.GDG");
        base.mkdirs();
        DCB gdg = DCBFactory.getInstance("JCLT.GDG", base.getPath());
        gdg.setOrganization(DCB.Organization.GDG);
        gdg.setLimit(3);
        gdg.saveDCB();
        // (+1) creates the first generation as the file G0001V00 inside the base directory.
        assertEquals(0, run("//GDGNEW JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//SYSIN DD *\nGENERATION\n/*\n"
                + "//OUTPUT DD DSN=JCLT.GDG(+1),DISP=(NEW,CATLG)\n"));
        assertTrue(new File(base, "G0001V00").isFile());
        // (0) names the newest generation. The second job copies it and adds its own line, so
        // "STEP S1" appears twice.
        assertEquals(0, run("//GDGREAD JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n"
                + "//INPUT DD DSN=JCLT.GDG(0),DISP=SHR\n//OUTPUT DD DSN=JCLT.GDGCOPY,DISP=(NEW,CATLG)\n"));
        assertEquals(List.of("GENERATION", "STEP S1", "STEP S1"), dataset("JCLT.GDGCOPY"));
    }

    /** With the catalog in the DCBDB table, a GDG and its generations are listed by the GDG service. */
    @Test
    void gdgInTheDatabaseCatalogIsListedByTheGdgService() throws Exception {
        // Even indexes hold property names and odd indexes their values; the same pairs are set
        // here and cleared in finally.
        String[] db = { "dcb.db.url", "jdbc:postgresql://127.0.0.1:5432/test", "dcb.db.user", "postgres", "dcb.db.pass", "",
                "sql.file.url", "jdbc:postgresql://127.0.0.1:5432/test", "sql.file.user", "postgres", "sql.file.password", "" };
        for (int i = 0; i < db.length; i += 2)
            System.setProperty(db[i], db[i + 1]);
        DCBFactory.setModeDcbDB(true);
        File base = new File(data, "JCLT.DBGDG");
        try {
            base.mkdirs();
            DCB gdg = DCBFactory.getInstance("JCLT.DBGDG", base.getPath());
            gdg.setOrganization(DCB.Organization.GDG);
            gdg.setLimit(4);
            gdg.saveDCB();
            // Two jobs each create (+1), giving generations G0001V00 and G0002V00 in the table
            // catalog.
            for (String job : new String[] { "GDGONE", "GDGTWO" })
                assertEquals(0, run("//" + job + " JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//SYSIN DD *\n" + job + "\n/*\n"
                        + "//OUTPUT DD DSN=JCLT.DBGDG(+1),DISP=(NEW,CATLG)\n"));
            // The lower-case name must still find the base and both generations, listed in upper
            // case.
            List<com.welbenex.api.dto.GDGDataDTO> listed = new com.welbenex.api.impl.GDGServiceImpl().getGDGdcbData("jclt.dbgdg");
            assertEquals(List.of("JCLT.DBGDG", "JCLT.DBGDG.G0001V00", "JCLT.DBGDG.G0002V00"),
                    listed.stream().map(com.welbenex.api.dto.GDGDataDTO::getDsname).sorted().toList());
            // Sorted, the organizations are GDG for the base and PS for each generation, and every
            // entry carries the base's limit 4 as text.
            assertEquals(List.of("GDG", "PS", "PS"), listed.stream().map(com.welbenex.api.dto.GDGDataDTO::getDsorg).sorted().toList());
            assertTrue(listed.stream().allMatch(d -> "4".equals(d.getLimit())));
        } finally {
            // The rows are removed by name in finally; the files under the data directory stay.
            for (String dsn : new String[] { "JCLT.DBGDG", "JCLT.DBGDG.G0001V00", "JCLT.DBGDG.G0002V00" })
                DCBDB.removeDcbEntry(dsn);
            DCBFactory.setModeDcbDB(false);
            for (int i = 0; i < db.length; i += 2)
                System.clearProperty(db[i]);
        }
    }

    @Test
    void aSymbolSetToItselfStaysAsWrittenAndTheJobRuns() throws IOException {
        // SET HLQ=&HLQ gives a symbol whose value is its own reference. The job must still run:
        // "JCLT.&HLQ..OUT" ends as "JCLT.&HLQ.OUT", with the double period collapsed once and the
        // reference kept.
        int rc = run("//SELFSYM JOB CLASS=A\n// SET HLQ=&HLQ\n//S1 EXEC PGM=JCLSTEP\n//SYSIN DD *\nX\n/*\n"
                + "//OUTPUT DD DSN=JCLT.&HLQ..OUT,DISP=(NEW,CATLG)\n");
        assertEquals(0, rc);
        assertEquals(List.of("X", "STEP S1"), dataset("JCLT.&HLQ.OUT"));
    }

    @Test
    void aProgramIsFoundInTheSecondLibraryOfAProcStepsSteplib() throws IOException {
        // Both STEPLIB libraries exist, but only LIB2 receives the compiled class.
        File lib = new File(data, "JCLT.LIB2");
        lib.mkdirs();
        new File(data, "JCLT.LIB1").mkdirs();
        File src = new File(home, "JCLTLIBPGM.java");
        // The program exits with 3, so a job code of 3 shows that it was found and run.
        Files.writeString(src.toPath(), "public class JCLTLIBPGM { public static void main(String[] a) { System.exit(3); } }");
        // The system compiler writes the class into LIB2; 0 means the compile succeeded.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", lib.getPath(), src.getPath()));
        // the copy of the PROC step chains its own STEPLIB cards, not those of the PROC
        assertEquals(3, run("//LIBS JOB CLASS=A\n//RUNLIB PROC\n//PS1 EXEC PGM=JCLTLIBPGM\n//STEPLIB DD DSN=JCLT.LIB1,DISP=SHR\n"
                + "//        DD DSN=JCLT.LIB2,DISP=SHR\n// PEND\n//S1 EXEC RUNLIB\n"));
    }

    @Test
    void jclErrorsEndTheJob() {
        JCLJobInterpreter[] it = new JCLJobInterpreter[1];
        JobOutput[] out = new JobOutput[1];
        // The misspelled EXCE fails the scan, giving 16 and a last message that names it.
        assertEquals(16, run("//BADCARD JOB CLASS=A\n//S1 EXCE PGM=JCLSTEP\n", it, out));
        assertTrue(out[0].getLastMessage().contains("unknown statement EXCE"), out[0].getLastMessage());

        // The DISP=SHR input does not exist, so S1 fails with -2 and S2 never creates JCLT.AFTER.
        // The message is HCI135E, formatted with the step, the DD and the full path.
        int rc = run("//NODSN JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//INPUT DD DSN=JCLT.MISSING,DISP=SHR\n"
                + "//S2 EXEC PGM=JCLSTEP\n//OUTPUT DD DSN=JCLT.AFTER,DISP=(NEW,CATLG)\n", it, out);
        assertEquals(-2, rc);
        assertEquals(String.format(EBP.getMessage("HCI135E"), "S1", "INPUT", new File(data, "JCLT.MISSING")), out[0].getLastMessage());
        assertFalse(new File(data, "JCLT.AFTER").exists());
    }

    @Test
    void ikjeftHandsACataloguedSysinAndParmsToTheSqlPrograms() throws Exception {
        // ikjeft.properties in the home maps subsystem DSN1, named by DSN SYSTEM(DSN1), to the
        // local database.
        Files.write(new File(home, "ikjeft.properties").toPath(), List.of("DSN1.url=jdbc:postgresql://127.0.0.1:5432/test", "DSN1.user=postgres"));
        Files.write(new File(data, "JCLT.SQL").toPath(), List.of("CREATE TABLE jclt_ikj (id integer, name varchar(8));",
                "INSERT INTO jclt_ikj VALUES (1, 'one'), (2, 'two');", "SELECT id, name FROM jclt_ikj ORDER BY id;"));
        // The placeholders take the program, the plan and optional text after PLAN, such as a
        // PARMS clause.
        String tso = "//SYSTSIN DD *\nDSN SYSTEM(DSN1)\nRUN PROGRAM(%s) PLAN(%s)%s\nEND\n/*\n";
        try {
            // S1 runs DSNTEP2 over the cataloged SQL file. S2 runs DSNTIAUL2 under plan DSNTIAUL
            // with PARMS('SQL') and an in-stream SELECT, unloading into SYSREC00.
            int rc = run("//IKJ JOB CLASS=A\n//S1 EXEC PGM=IKJEFT01\n//SYSTSPRT DD DSN=JCLT.TSO1,DISP=(NEW,CATLG)\n"
                    + String.format(tso, "DSNTEP2", "DSNTEP2", "") + "//SYSIN DD DSN=JCLT.SQL,DISP=SHR\n"
                    + "//S2 EXEC PGM=IKJEFT01\n//SYSTSPRT DD DSN=JCLT.TSO2,DISP=(NEW,CATLG)\n"
                    + "//SYSREC00 DD DSN=JCLT.UNLOAD,DISP=(NEW,CATLG)\n"
                    + String.format(tso, "DSNTIAUL2", "DSNTIAUL", " PARMS('SQL')")
                    + "//SYSIN DD *\nSELECT name FROM jclt_ikj WHERE id = 2;\n/*\n");
            String tep2 = String.join("\n", dataset("JCLT.TSO1"));
            // The report must show the row for id 2 and the count of 2 rows added by the INSERT.
            assertTrue(tep2.contains("2          two") && tep2.contains("SUCCESSFUL RETRIEVAL OF 2 ROW(S)"), tep2);
            assertEquals(0, rc, String.join("\n", dataset("JCLT.TSO2")));
            assertTrue(dataset("JCLT.UNLOAD").get(0).startsWith("two"), dataset("JCLT.UNLOAD").toString());
        } finally {
            // The table is dropped in finally, so a later run can create it again.
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null)) {
                c.createStatement().execute("DROP TABLE IF EXISTS jclt_ikj");
            }
        }
    }

    @Test
    void dtrsetpStepsShareTheirValuesBetweenJobsAndTheStoreKeepsThem() throws Exception {
        // A value unique to this run means a value set by an earlier run cannot satisfy the wait.
        String value = "Y" + System.nanoTime();
        String dtrsetp = "//%s JOB CLASS=A\n//S1 EXEC PGM=DTRSETP%s\n//SYSIN DD *\n%s\n/*\n";
        // The waiting job runs on another thread with MAX=30 and INT=1, while this thread later
        // sets the value under the same JCLT prefix.
        CompletableFuture<Integer> waiting = CompletableFuture.supplyAsync(() -> run(String.format(dtrsetp, "DTRW", ",PARM=JCLT", "WAIT READY='" + value + "',MAX=30,INT=1")));
        // The pause lets the wait begin before the SET job runs.
        Thread.sleep(1500);
        assertEquals(0, run(String.format(dtrsetp, "DTRS", ",PARM=JCLT", "SET READY='" + value + "'")));
        // The get is bounded to 60 seconds, so a wait that never ends fails the test instead of
        // hanging it.
        assertEquals(0, waiting.get(60, TimeUnit.SECONDS));
        // another prefix (the job's name), or another value, times out
        assertEquals(6, run(String.format(dtrsetp, "DTRX", "", "WAIT READY='" + value + "',MAX=1,INT=1")));
        // Both runs with MAX=1 end without the value and give 6.
        assertEquals(6, run(String.format(dtrsetp, "DTRY", ",PARM=JCLT", "WAIT READY='NO',MAX=1,INT=1")));
        // INT=0 checks once a second, so MAX still ends the wait
        assertEquals(6, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(String.format(dtrsetp, "DTRZ", ",PARM=JCLT", "WAIT READY='NO',MAX=1,INT=0"))));
        // with the database store on, a value set is kept there
        JobPersistenceDB.getInstance().checkAndUpdateDatabase();
        // Only the global set runs with the store on; finally switches it off again.
        EBPConfig.setPropertyString("dbobjectstore", "yes");
        try {
            EBP.addGlobalSyncParameter("JCLT.KEPT", value);
        } finally {
            EBPConfig.setPropertyString("dbobjectstore", "no");
        }
        try {
            assertEquals(value, new JobPersistenceServiceImpl().findDTRSETP("JCLT.KEPT"));
            // JCLT.READY, set by the DTRS job above, is expected in the store as well.
            assertEquals(value, new JobPersistenceServiceImpl().findDTRSETP("JCLT.READY"));
        } finally {
            // The stored values are deleted in finally, so later runs start empty.
            JobPersistenceDB.getInstance().deleteDTRSETP();
        }
    }

    @Test
    void expdtAndRetpdReachTheCatalogAndTmscleanDeletesTheExpiredDataset() throws IOException {
        // JCLT.OLD gets an EXPDT in the past and JCLT.KEEP gets RETPD=30. TMSCLEAN runs last,
        // after S2 has read OLD, and deletes it.
        int rc = run("//EXPIRE JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//SYSIN DD *\nDATA\n/*\n"
                + "//OUTPUT DD DSN=JCLT.OLD,DISP=(NEW,CATLG),EXPDT=2020/001\n"
                + "//S2 EXEC PGM=JCLSTEP\n//INPUT DD DSN=JCLT.OLD,DISP=SHR\n//OUTPUT DD DSN=JCLT.KEEP,DISP=(NEW,CATLG),RETPD=30\n"
                + "//CLEAN EXEC PGM=TMSCLEAN\n//SYSPRINT DD DSN=JCLT.CLEAN,DISP=(NEW,CATLG)\n");
        assertEquals(0, rc, String.join("\n", dataset("JCLT.CLEAN")));
        assertFalse(new File(data, "JCLT.OLD").exists());
        assertEquals(List.of("DATA", "STEP S1", "STEP S2"), dataset("JCLT.KEEP"));
        Properties catalog = new Properties();
        // The file catalog is the properties file .dcb in the data directory, keyed as
        // "<dsname>-<attribute>".
        try (FileInputStream in = new FileInputStream(new File(data, ".dcb"))) {
            catalog.load(in);
        }
        // RETPD=30 is stored as an expiry date 30 days from today in ISO form.
        assertEquals(java.time.LocalDate.now().plusDays(30).toString(), catalog.getProperty("JCLT.KEEP-expdt"));
        // No key of the deleted dataset may remain, nor any key starting with the data directory's
        // own name.
        assertTrue(catalog.stringPropertyNames().stream().noneMatch(k -> k.startsWith("JCLT.OLD-") || k.startsWith(data.getName() + "-")), catalog.toString());
    }

    @Test
    void idcamsDefinesAnIndexedClusterThatReproPrintAndAKeyedReadSee() throws IOException {
        // IDCAMS defines a KSDS with a 4-byte key at offset 0, loads the two in-stream records
        // with REPRO and prints them. S2 then runs KSDSREAD with key BBBB.
        int rc = run("//KSDS JOB CLASS=A\n//S1 EXEC PGM=IDCAMS\n//SYSPRINT DD DSN=JCLT.AMSPRT,DISP=(NEW,CATLG)\n"
                + "//IN DD *\nAAAA record one\nBBBB record two\n/*\n"
                + "//SYSIN DD *\n  DEFINE CLUSTER (NAME(JCLT.KSDS) INDEXED KEYS(4 0) RECORDSIZE(80 80))\n"
                + "  REPRO INFILE(IN) OUTDATASET(JCLT.KSDS)\n  PRINT INDATASET(JCLT.KSDS) CHARACTER\n/*\n"
                + "//S2 EXEC PGM=KSDSREAD,PARM='BBBB'\n//KSDS DD DSN=JCLT.KSDS,DISP=SHR\n//SYSOUT DD DSN=JCLT.READ,DISP=(NEW,CATLG)\n");
        String printed = String.join("\n", dataset("JCLT.AMSPRT"));
        assertEquals(0, rc, printed);
        // The second record is printed under sequence number 2.
        assertTrue(printed.contains("RECORD SEQUENCE NUMBER - 2\nBBBB record two"), printed);
        assertEquals(List.of("KSDSREAD BBBB STATUS 00 BBBB record two"), dataset("JCLT.READ"));
    }

    @Test
    void aQuotedParmGoesOnInColumn16() {
        // The second card has 15 characters before the 2, so the quoted PARM continues in column
        // 16. '1' and '2' join to "12", which JCLSTEP returns.
        assertEquals(12, run("//PARMC JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP,PARM='1\n//             2'\n"));
    }

    @Test
    void aDummySymbolicMakesTheProcDDDummy() throws IOException {
        // &IN turns the DD into DUMMY, so the missing JCLT.NOTHERE is never opened and the output
        // holds only the step's own line.
        assertEquals(0, run("//DUMMYP JOB CLASS=A\n//P PROC IN=DUMMY\n//PS1 EXEC PGM=JCLSTEP\n//INPUT DD &IN,DSN=JCLT.NOTHERE,DISP=SHR\n"
                + "//OUTPUT DD DSN=JCLT.DUMMYOUT,DISP=(NEW,CATLG)\n// PEND\n//S1 EXEC P\n"));
        assertEquals(List.of("STEP S1.PS1"), dataset("JCLT.DUMMYOUT"));
    }

    @Test
    void stepReferencesNameWholeSteps() {
        // an OUTPUT card of an earlier step, and S1 that follows while S10 went before
        assertEquals(0, run("//OUTREF JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//OUT1 OUTPUT CLASS=A\n"
                + "//S2 EXEC PGM=JCLSTEP\n//SYSPRINT DD SYSOUT=A,OUTPUT=*.S1.OUT1\n"));
        JobOutput[] out = new JobOutput[1];
        // S1.RC is tested before any step named S1, while only S10 precedes it; matching S10 by
        // prefix must not happen, so the scan fails with 16.
        assertEquals(16, run("//FWDREF JOB CLASS=A\n//S10 EXEC PGM=JCLSTEP\n// IF (S1.RC = 0) THEN\n"
                + "//S2 EXEC PGM=JCLSTEP\n// ENDIF\n//S1 EXEC PGM=JCLSTEP\n", new JCLJobInterpreter[1], out));
        assertTrue(out[0].getLastMessage().contains("'S1.RC'"), out[0].getLastMessage());
    }

    @Test
    void tmscleanReadsAFiveDigitExpiryDate() throws IOException {
        // Both datasets are written directly and cataloged with five-digit EXPDT values; the test
        // expects 24123 to be deleted and 99365 to be kept.
        for (String dsn : new String[] { "JCLT.OLD5", "JCLT.NEVER" }) {
            Files.write(new File(data, dsn).toPath(), List.of("DATA"));
            DCB dcb = DCBFactory.getInstance(dsn, new File(data, dsn).getPath());
            dcb.setExpdt(dsn.equals("JCLT.OLD5") ? "24123" : "99365");
            dcb.saveDCB();
        }
        assertEquals(0, run("//CLEAN5 JOB CLASS=A\n//CLEAN EXEC PGM=TMSCLEAN\n//SYSPRINT DD DSN=JCLT.CLEAN5,DISP=(NEW,CATLG)\n"));
        assertFalse(new File(data, "JCLT.OLD5").exists());
        assertTrue(new File(data, "JCLT.NEVER").exists());
    }

    @Test
    void anUnresolvedTemporarySymbolWithADigitLeavesNoDataset() {
        // &TMP1 has no value in the procedure; the check below expects no file named with
        // ".RA000.TMP1." afterwards.
        assertEquals(0, run("//TMPD JOB CLASS=A\n//P PROC\n//PS1 EXEC PGM=JCLSTEP\n//OUTPUT DD DSN=&TMP1,DISP=(NEW,PASS)\n"
                + "// PEND\n//S1 EXEC P\n"));
        assertTrue(List.of(data.list()).stream().noneMatch(n -> n.contains(".RA000.TMP1.")), List.of(data.list()).toString());
    }

    @Test
    void aSystemPropertyOverridesTheCatalogEntry() {
        String path = new File(data, "JCLT.SYSP").getPath();
        DCB dcb = DCBFactory.getInstance("JCLT.SYSP", path);
        dcb.setLrecl(80);
        dcb.saveDCB();
        // A system property named "<dsname>-<attribute>" is read over the catalog's stored LRECL
        // of 80; it is cleared in finally.
        System.setProperty("JCLT.SYSP-lrecl", "133");
        try {
            assertEquals(133, DCBFactory.getInstance("JCLT.SYSP", path, false).getLrecl());
        } finally {
            System.clearProperty("JCLT.SYSP-lrecl");
        }
    }
}
