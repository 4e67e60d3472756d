/*
 * Runs IDCAMS as a job step in its own JVM through StepRunner, with the directory lib as data
 * library 1 and DD IN as a two-record text file. The tests check the step's return code and
 * listing, the datasets and directories left in lib, the catalog file lib/.dcb, and for one test
 * the rows of a KSDS that is kept in a PostgreSQL table.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDCAMSTest {
	@TempDir
	Path dir;

	/**
	 * Rewrites in.txt and ensures lib exists on every call, so a test can run IDCAMS twice over
	 * the same directory.
	 */
	private StepRunner idcams(String sysin, String... props) throws Exception {
		Files.createDirectories(dir.resolve("lib"));
		Files.write(dir.resolve("in.txt"), Arrays.asList("AAAA record one", "BBBB record two"));
		List<String> p = new ArrayList<>(Arrays.asList("-Ddatalib.1=" + dir.resolve("lib"), "-Din=" + dir.resolve("in.txt")));
		p.addAll(Arrays.asList(props));
		return StepRunner.run(dir.toFile(), sysin, p, "com.welbenex.pgm.IDCAMS");
	}

	@Test
	void definesCopiesListsAndDeletesCatalogedDatasets() throws Exception {
		// The trailing "-" continues a command onto the next line. DELETE MY.NOTHERE ends with 8,
		// and the following IF resets MAXCC to 0, which is why the step's return code is expected
		// to be 0.
		StepRunner r = idcams("  DEFINE CLUSTER (NAME(MY.KSDS) INDEXED KEYS(5 0) -\n         RECORDSIZE(80 80))\n"
				+ "  DEFINE GDG (NAME(MY.GDG) LIMIT(5) SCRATCH)\n  DEFINE NONVSAM (NAME(MY.SEQ))\n"
				+ "  REPRO INFILE(IN) OUTDATASET(MY.SEQ)\n  LISTCAT LEVEL(MY)\n  PRINT INDATASET(MY.SEQ) CHARACTER\n"
				+ "  DELETE MY.SEQ NONVSAM\n  DELETE MY.NOTHERE\n  IF LASTCC = 8 THEN SET MAXCC = 0\n");
		assertEquals(0, r.rc, r.out);
		assertTrue(r.out.contains("CLUSTER  ------- MY.KSDS"), r.out);
		assertTrue(r.out.contains("GDG BASE ------- MY.GDG"), r.out);
		assertTrue(r.out.contains("BBBB record two"), r.out);
		assertTrue(r.out.contains("ENTRY MY.NOTHERE NOT FOUND"), r.out);
		// The GDG base is kept as a directory in the library.
		assertTrue(Files.isDirectory(dir.resolve("lib/MY.GDG")));
		assertFalse(Files.exists(dir.resolve("lib/MY.SEQ")));
		String catalog = new String(Files.readAllBytes(dir.resolve("lib/.dcb")));
		// Catalog entries are written with the dataset name as prefix, so no "MY.SEQ-" text may
		// remain once MY.SEQ is deleted.
		assertTrue(catalog.contains("MY.KSDS-keylen=5"), catalog);
		assertFalse(catalog.contains("MY.SEQ-"), catalog);
	}

	/** DELETE of a member names the member, not its whole library. */
	@Test
	void deleteOfAMemberKeepsTheLibrary() throws Exception {
		Files.createDirectories(dir.resolve("lib/MY.LIB"));
		Files.write(dir.resolve("lib/MY.LIB/MEM2"), "x\n".getBytes());
		idcams("  DELETE MY.LIB(MEM1)\n");
		assertTrue(Files.exists(dir.resolve("lib/MY.LIB/MEM2")));
	}

	/** A DEFINE refused for its RECORDFORMAT leaves nothing behind, so the corrected DEFINE runs. */
	@Test
	void defineWithABadRecordFormatCanBeRetried() throws Exception {
		// The first DEFINE fails, so the step ends with 12, while the second one with the same
		// name still succeeds.
		StepRunner r = idcams("  DEFINE NONVSAM (NAME(MY.BAD) RECORDFORMAT(ZZ))\n  DEFINE NONVSAM (NAME(MY.BAD) RECORDFORMAT(FB))\n");
		assertEquals(12, r.rc, r.out);
		assertTrue(r.out.contains("NONVSAM MY.BAD DEFINED"), r.out);
	}

	@Test
	void improperKeywordEndsWith12() throws Exception {
		// OUTFLE is misspelt on purpose, to draw the improper-keyword message and 12.
		StepRunner r = idcams("  REPRO INFILE(IN) OUTFLE(OUT)\n");
		assertEquals(12, r.rc, r.out);
		assertTrue(r.out.contains("KEYWORD OUTFLE IS IMPROPER"), r.out);
	}

	@Test
	void reproIntoKsdsKeptInPostgresAndPrintsIt() throws Exception {
		// The cluster is defined in an earlier run of its own, so the REPRO below finds it
		// cataloged.
		assertEquals(0, idcams("  DEFINE CLUSTER (NAME(ISQ.KSDS) INDEXED KEYS(4 0) RECORDSIZE(80 80))\n").rc);
		try (Connection c = DriverManager.getConnection(StepRunner.URL, "postgres", null); Statement s = c.createStatement()) {
			try {
				// The dataset's -proto property and the sql.file connection properties make the
				// KSDS records go to table isq_ksds, the dataset name lowercased with its dot
				// turned into an underscore.
				StepRunner r = idcams("  REPRO INFILE(IN) OUTDATASET(ISQ.KSDS)\n  PRINT INDATASET(ISQ.KSDS) CHARACTER\n",
						"-DISQ.KSDS-proto=VDB", "-Dsql.file.url=" + StepRunner.URL, "-Dsql.file.user=postgres");
				assertEquals(0, r.rc, r.out);
				assertTrue(r.out.contains("RECORD SEQUENCE NUMBER - 2") && r.out.contains("BBBB record two"), r.out);
				try (ResultSet rs = s.executeQuery("select count(*) from isq_ksds")) {
					assertTrue(rs.next());
					assertEquals(2, rs.getInt(1));
				}
			} finally {
				// The table is dropped even when an assertion fails, so the next run starts
				// without it.
				s.execute("drop table if exists isq_ksds");
			}
		}
	}
}
