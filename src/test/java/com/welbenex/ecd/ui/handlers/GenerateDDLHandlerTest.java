/*
 * Checks the SQL that GenerateDDLHandler and GenerateVDBViewHandler write for a four-column record
 * layout. Each handler runs first with its default choices, then after the DBMS, table name and
 * key options change as the wizard would change them. Each generate call writes a file in the
 * temporary folder, which the test reads back. The same handler object is reused, so settings made
 * for one run carry into the next.
 */
package com.welbenex.ecd.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL generated from a record layout (.xfd) with the choices that GenerateDDLWizard hands the handlers. */
class GenerateDDLHandlerTest {

	/**
	 * The four columns lie back to back at offsets 0, 6, 36 and 41. BALANCE has 9 digits, 2 after
	 * the point (place), in 5 bytes.
	 */
	static final String XFD = "<?xml version=\"1.0\"?>\n<xfd>\n <dataset name=\"CUSTOMER\">\n <group name=\"CUST-REC\">\n"
			+ "  <column name=\"CUST_ID\" sqltype=\"NZ\" piclen=\"6\" offset=\"0\" length=\"6\"/>\n"
			+ "  <column name=\"CUST_NAME\" sqltype=\"A\" piclen=\"30\" offset=\"6\" length=\"30\"/>\n"
			+ "  <column name=\"BALANCE\" sqltype=\"NP\" piclen=\"9\" place=\"2\" offset=\"36\" length=\"5\"/>\n"
			+ "  <column name=\"FLAGS\" sqltype=\"B\" piclen=\"4\" offset=\"41\" length=\"4\"/>\n"
			+ " </group>\n </dataset>\n</xfd>\n";

	@TempDir
	Path dir;

	/**
	 * Runs of spaces collapse to one and a space before a line break is dropped, so the assertions
	 * do not depend on the generator's column padding.
	 */
	private String ddl(GenerateDDLHandler handler, File layout) throws Exception {
		File out = dir.resolve("CUSTOMER.ddl").toFile();
		handler.generate(layout, out);
		return new String(Files.readAllBytes(out.toPath())).replaceAll(" +", " ").replace(" \n", "\n");
	}

	@Test
	void theLayoutBecomesACreateTableWithTheChosenDbmsTableNameAndKey() throws Exception {
		File layout = Files.writeString(dir.resolve("CUSTOMER.xfd"), XFD).toFile();
		GenerateDDLHandler handler = new GenerateDDLHandler();
		handler.setLayout(layout);
		// FLAGS is not among the columns offered for a key, though it still appears in the table
		// written below.
		assertEquals(Arrays.asList("CUST_ID", "CUST_NAME", "BALANCE"), handler.getColumns());

		handler.setPrimaryKey(Arrays.asList("CUST_ID"));
		String plain = ddl(handler, layout);
		assertTrue(plain.startsWith("CREATE TABLE CUSTOMER\n(\n CUST_ID NUMERIC(6)"), plain);
		assertTrue(plain.contains(",CUST_NAME CHAR(30)\n,BALANCE NUMERIC(9,2)\n,FLAGS INTEGER\n);"), plain);
		// Key-column selection is still off, so the chosen primary key is not written.
		assertFalse(plain.contains("PRIMARY KEY"), plain);

		handler.setDbms("mysql");
		handler.setUseVarchar(true);
		handler.setTableName("customers");
		// With mysql and varchar on, CUST_NAME becomes VARCHAR(30). With key selection on, the key
		// is added by a separate ALTER TABLE whose constraint is the table name plus _pk.
		handler.setSelectingKeyColumns(true);
		String keyed = ddl(handler, layout);
		assertTrue(keyed.startsWith("CREATE TABLE customers\n"), keyed);
		assertTrue(keyed.contains(",CUST_NAME VARCHAR(30)"), keyed);
		assertTrue(keyed.endsWith("ALTER TABLE customers\n ADD CONSTRAINT customers_pk\n PRIMARY KEY (CUST_ID);\n"), keyed);
	}

	@Test
	void theViewHandlerWritesAMaterializedViewOverTheLayoutsFields() throws Exception {
		File layout = Files.writeString(dir.resolve("CUSTOMER.xfd"), XFD).toFile();
		File out = dir.resolve("CUSTOMER_view.sql").toFile();
		GenerateVDBViewHandler handler = new GenerateVDBViewHandler();
		handler.setGenerateMaterialized(true);
		handler.generate(layout, out);
		String sql = new String(Files.readAllBytes(out.toPath()));
		// The helper function is defined before the view that uses it. CUST_NAME reads 30 bytes
		// from position 7, because substring counts from 1 and the column's offset is 6.
		assertTrue(sql.indexOf("FUNCTION public.zoned_numeric_bytes(") < sql.indexOf("CREATE MATERIALIZED VIEW CUSTOMER_CUST-REC_view AS\nSELECT\n"), sql);
		assertTrue(sql.contains("encode(substring(CUSTOMER.data,7,30),'escape')::char(30) AS CUST_NAME"), sql);
		assertTrue(sql.contains("FROM CUSTOMER\nWITH DATA"), sql);

		// For mysql the view comes out as a plain CREATE VIEW on the chosen table name, even
		// though a materialized view is still set.
		handler.setDbms("mysql");
		handler.setTableName("customers");
		handler.generate(layout, out);
		sql = new String(Files.readAllBytes(out.toPath()));
		assertTrue(sql.contains("\nCREATE VIEW customers_CUST-REC_view AS"), sql);
		assertTrue(sql.contains("FROM customers\n;"), sql);
	}
}
