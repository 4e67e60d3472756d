/*
 * Runs DCBDBUtils as a command in its own process over two data folders. Each folder holds a .dcb
 * file of lines in the form dsname-attribute=value. The test then reads back the rows the command
 * wrote into a table whose name ends with the dcb.db.table suffix, and it drops that table before
 * and after the run.
 */
package com.welbenex.ecs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.pgm.StepRunner;

/** The import of the .dcb files of data folders into the DCBDB table, run as its command. */
class DCBDBUtilsTest {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	@TempDir
	Path dir;

	/** An attribute with an empty value and one holding '=': both folders are imported, the values whole. */
	@Test
	void importKeepsEmptyValuesAndValuesWithEquals() throws Exception {
		Files.createDirectories(dir.resolve("lib1"));
		Files.createDirectories(dir.resolve("lib2"));
		// The recfm line has nothing after '=', and the path value itself contains '=', so a value
		// must be everything after the first '=' on its line.
		Files.write(dir.resolve("lib1").resolve(".dcb"), Arrays.asList("G1IMP.ONE-lrecl=80", "G1IMP.ONE-recfm=", "G1IMP.ONE-path=/data/a=b"));
		Files.write(dir.resolve("lib2").resolve(".dcb"), Arrays.asList("G1IMP.TWO-lrecl=90"));
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			// The table name is DCBDB followed by the suffix _G1IMP, quoted so PostgreSQL keeps
			// its case.
			s.execute("drop table if exists \"DCBDB_G1IMP\"");
			try {
				// Arguments are the database URL, user postgres, an empty password, then each
				// folder to import.
				StepRunner r = StepRunner.run(dir.toFile(), "", Arrays.asList("-Ddcb.db.table=_G1IMP"), DCBDBUtils.class.getName(), URL,
						"postgres", "", dir.resolve("lib1").toString(), dir.resolve("lib2").toString());
				assertEquals(0, r.rc, r.out);
				StringBuilder rows = new StringBuilder();
				try (ResultSet rs = s.executeQuery("select dsname, lrecl, recfm, path from \"DCBDB_G1IMP\" order by 1")) {
					while (rs.next())
						rows.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|').append(rs.getString(3)).append('|')
								.append(rs.getString(4)).append('\n');
				}
				// The empty recfm comes back as an empty string between two bars. The attributes
				// that G1IMP.TWO never had are SQL NULL, which getString returns as null and the
				// StringBuilder appends as "null".
				assertEquals("G1IMP.ONE|80||/data/a=b\nG1IMP.TWO|90|null|null\n", rows.toString());
			} finally {
				s.execute("drop table if exists \"DCBDB_G1IMP\"");
			}
		}
	}
}
