package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs run through JCLJobInterpreter as the initiator runs them (scan, execute, finish). */
class JCLJobInterpreterTest {
    static File home, data;
    static String oldHome;

    @BeforeAll
    static void setUp() throws IOException {
        home = Files.createTempDirectory("jclhome").toFile();
        data = new File(home, "data");
        data.mkdirs();
        try (FileWriter w = new FileWriter(new File(home, "ebp.properties"))) {
            w.write("ebp.jobspool=" + new File(home, "jobs") + "\nebp.tempspool=" + new File(home, "temp")
                    + "\nebp.datalib.1=" + data + "\nebp.jcllib.1=" + new File(home, "jcl") + "\n");
        }
        oldHome = System.getProperty("ebp.home");
        System.setProperty("ebp.home", home.getPath());
        System.setProperty("ebp.datalib", data.getPath());
        EBP.ReloadConfig();
        JCLJobInterpreter.reloadConfig();
    }

    @AfterAll
    static void tearDown() {
        if (oldHome == null)
            System.clearProperty("ebp.home");
        else
            System.setProperty("ebp.home", oldHome);
        System.clearProperty("ebp.datalib");
        EBP.ReloadConfig();
        JCLJobInterpreter.reloadConfig();
    }

    /** Runs a job as the initiator does; returns its return code. */
    static int run(String jcl, JCLJobInterpreter[] it, JobOutput[] out) {
        JobInput ji = new JobInput(new ByteArrayInputStream(jcl.getBytes(StandardCharsets.UTF_8)), "JCL", StandardCharsets.UTF_8);
        JobOutput jo = new JobOutput(ji.getJobId(), ji.getJobName(), ji.getJobMsgClass());
        jo.allocateDataset("JOB", "MSG", ji.getJobMsgClass(), false);
        JCLJobInterpreter interpreter = new JCLJobInterpreter(new File(home, "temp/JOB" + ji.getJobId()).getPath(), ji, jo);
        int rc = interpreter.scan() ? 16 : interpreter.execute();
        interpreter.finish();
        it[0] = interpreter;
        out[0] = jo;
        return rc;
    }

    static int run(String jcl) {
        return run(jcl, new JCLJobInterpreter[1], new JobOutput[1]);
    }

    static List<String> dataset(String dsn) throws IOException {
        return Files.readAllLines(new File(data, dsn).toPath());
    }

    @Test
    void threeStepsPassADatasetThroughTheirDDs() throws IOException {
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
        assertEquals(4, rc);
        assertEquals(List.of("FIRST LINE", "STEP S1", "STEP S2", "STEP S3"), dataset("JCLT.COPY3"));
    }

    @Test
    void condBypassesAStepAndIfChoosesOne() {
        JCLJobInterpreter[] it = new JCLJobInterpreter[1];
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
        assertEquals(8, rc);
        assertFalse(new File(data, "JCLT.BYPASSED").exists());
        assertTrue(new File(data, "JCLT.THEN").exists());
        assertFalse(new File(data, "JCLT.ELSE").exists());
        assertEquals(JCLJobInterpreter.NOT_RUN, it[0].getJobCard().findStep("S2").stepRC);
    }

    @Test
    void procSymbolicIsOverriddenOnTheExec() throws IOException {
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
        File base = new File(data, "JCLT.GDG");
        base.mkdirs();
        DCB gdg = DCBFactory.getInstance("JCLT.GDG", base.getPath());
        gdg.setOrganization(DCB.Organization.GDG);
        gdg.setLimit(3);
        gdg.saveDCB();
        assertEquals(0, run("//GDGNEW JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//SYSIN DD *\nGENERATION\n/*\n"
                + "//OUTPUT DD DSN=JCLT.GDG(+1),DISP=(NEW,CATLG)\n"));
        assertTrue(new File(base, "G0001V00").isFile());
        assertEquals(0, run("//GDGREAD JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n"
                + "//INPUT DD DSN=JCLT.GDG(0),DISP=SHR\n//OUTPUT DD DSN=JCLT.GDGCOPY,DISP=(NEW,CATLG)\n"));
        assertEquals(List.of("GENERATION", "STEP S1", "STEP S1"), dataset("JCLT.GDGCOPY"));
    }

    /** With the catalog in the DCBDB table, a GDG and its generations are listed by the GDG service. */
    @Test
    void gdgInTheDatabaseCatalogIsListedByTheGdgService() throws Exception {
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
            for (String job : new String[] { "GDGONE", "GDGTWO" })
                assertEquals(0, run("//" + job + " JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//SYSIN DD *\n" + job + "\n/*\n"
                        + "//OUTPUT DD DSN=JCLT.DBGDG(+1),DISP=(NEW,CATLG)\n"));
            List<com.welbenex.api.dto.GDGDataDTO> listed = new com.welbenex.api.impl.GDGServiceImpl().getGDGdcbData("jclt.dbgdg");
            assertEquals(List.of("JCLT.DBGDG", "JCLT.DBGDG.G0001V00", "JCLT.DBGDG.G0002V00"),
                    listed.stream().map(com.welbenex.api.dto.GDGDataDTO::getDsname).sorted().toList());
            assertEquals(List.of("GDG", "PS", "PS"), listed.stream().map(com.welbenex.api.dto.GDGDataDTO::getDsorg).sorted().toList());
            assertTrue(listed.stream().allMatch(d -> "4".equals(d.getLimit())));
        } finally {
            for (String dsn : new String[] { "JCLT.DBGDG", "JCLT.DBGDG.G0001V00", "JCLT.DBGDG.G0002V00" })
                DCBDB.removeDcbEntry(dsn);
            DCBFactory.setModeDcbDB(false);
            for (int i = 0; i < db.length; i += 2)
                System.clearProperty(db[i]);
        }
    }

    @Test
    void jclErrorsEndTheJob() {
        JCLJobInterpreter[] it = new JCLJobInterpreter[1];
        JobOutput[] out = new JobOutput[1];
        assertEquals(16, run("//BADCARD JOB CLASS=A\n//S1 EXCE PGM=JCLSTEP\n", it, out));
        assertTrue(out[0].getLastMessage().contains("unknown statement EXCE"), out[0].getLastMessage());

        int rc = run("//NODSN JOB CLASS=A\n//S1 EXEC PGM=JCLSTEP\n//INPUT DD DSN=JCLT.MISSING,DISP=SHR\n"
                + "//S2 EXEC PGM=JCLSTEP\n//OUTPUT DD DSN=JCLT.AFTER,DISP=(NEW,CATLG)\n", it, out);
        assertEquals(-2, rc);
        assertEquals(String.format(EBP.getMessage("HCI135E"), "S1", "INPUT", new File(data, "JCLT.MISSING")), out[0].getLastMessage());
        assertFalse(new File(data, "JCLT.AFTER").exists());
    }
}
