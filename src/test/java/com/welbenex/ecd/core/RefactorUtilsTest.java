/*
 * Runs RefactorUtils.main on a small source written to a temporary file and reads the rewritten
 * lines back, to check how it renames numbered constants and strips numeric suffixes.
 */
package com.welbenex.ecd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The refactoring of a converted Java source in place, as its main runs on the file. */
class RefactorUtilsTest {

	@TempDir
	Path dir;

	/**
	 * Each call writes a fresh Pay.java, so a test sees only its own lines rewritten in place.
	 */
	List<String> refactor(String... lines) throws Exception {
		Path src = Files.write(dir.resolve("Pay.java"), Arrays.asList(lines));
		RefactorUtils.main(new String[] { src.toString() });
		return Files.readAllLines(src);
	}

	@Test
	void aLongerConstantNameIsNotRewrittenAsTheShorterOneInsideIt() throws Exception {
		// Both _total__1 and _grand_total__1 are declared, so the longer name must be matched
		// whole and become GRAND_TOTAL, not have its _total__1 tail rewritten on its own.
		assertEquals("case GRAND_TOTAL:", refactor("static public final int _total__1 = 1;", "static public final int _grand_total__1 = 2;", "case _grand_total__1:").get(2));
	}

	@Test
	void aConstantNameWithADollarSignIsRewrittenInItsLine() throws Exception {
		assertEquals("case TOTAL$A:", refactor("static public final int _total$a__1 = 1;", "case _total$a__1:").get(1));
	}

	@Test
	void everyNumberedItemOfALineLosesItsNumber() throws Exception {
		// Both total_80_ and count_90_ lose their trailing number, not only the first match on the
		// line.
		assertEquals("total = count;", refactor("total_80_ = count_90_;").get(0));
	}
}
