/*
 * Parses IDCAMS and IKJEFT01 control cards with UtilsParser and checks the operations it builds:
 * an IF with THEN DO ... END and ELSE over continued lines and a comment, a TSO RUN with quoted
 * library and parameters, and an EXEC of a library member.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UtilsParserTest {

	@Test
	void idcamsIfThenDoEndElseKeepsBothBranches() {
		// "-" continues the IF onto the next line, and the comment after PURGE must not reach the
		// DELETE's operands.
		UtilsParser p = UtilsParser.idcams(Arrays.asList(
				"  IF MAXCC > 4 -", "     THEN DO", "       DELETE A.B PURGE /* old */", "       SET MAXCC = 0",
				"     END", "  ELSE LISTCAT ENTRIES(A.B)"));
		assertTrue(p.errors.isEmpty(), p.errors.toString());
		UtilsParser.AMSOperation op = p.amsOperations.get(0);
		// The comparison ">" is stored by the name "GT".
		assertEquals("GT", op.ccOperator);
		assertEquals(2, op.thenOperations.size());
		assertTrue(op.thenOperations.get(0).isDelete && op.thenOperations.get(0).hasPurge);
		assertEquals("A.B", op.elseOperations.get(0).outDSN);
	}

	@Test
	void tsoRunKeepsQuotedLibraryAndParms() {
		// The quotes around the library and the parameters are dropped, and the blank inside 'A B'
		// is kept.
		UtilsParser p = UtilsParser.ikjeft01(Arrays.asList("RUN PROGRAM(MYPGM) PLAN(P1) -", "    LIB('MY.LOAD') PARMS('A B')"));
		UtilsParser.TSOOperation run = p.tsoOperations.get(0);
		assertEquals("MYPGM", run.runPROG);
		assertEquals("MY.LOAD", run.runLIB);
		assertEquals("A B", run.runPARMS);
	}

	@Test
	void tsoExecRunsTheMemberOfAnUnquotedLibrary() {
		UtilsParser p = UtilsParser.ikjeft01(Arrays.asList("EXEC MY.EXEC(HELLO) 'WORLD'"));
		assertEquals("HELLO", p.tsoOperations.get(0).shellPgm);
	}
}
