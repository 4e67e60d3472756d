/*
 * Loads a SMAP that has a variable section and polls up to 100 times 50 ms until the variable
 * stack has been read on its own thread. It then rewrites the file without variables and dates it
 * 2 s past the stored timestamp. The next getParaNames must then see the new content, start no
 * variable thread and still give a variable map.
 */
package com.welbenex.ecd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program info that content assist and hovers read from a compiled program's SMAP. */
class CobolSmapProgInfoTest {

	@TempDir
	Path dir;

	@Test
	void aRecompiledProgramWithoutVariablesIsNoLongerLoading() throws Exception {
		Path smap = Files.writeString(dir.resolve("PAYCALC.java.smap"),
				"SMAP\nPAYCALC.java\nCOBOL\n*D\n@PARA\nMAIN-PARA\n@VAR-INFO\n#PAYCALC~1[WS-TOTAL:wrk.ws_total:9(4):0:0:4]*E\n");
		CobolSmapProgInfo info = new CobolSmapProgInfo(smap.toString());
		for (int i = 0; i < 100 && info.getVariableStack() == null; i++) {
			Thread.sleep(50);	// the variables are read on a thread of their own
		}
		assertNotNull(info.getVariableStack());

		// The new paragraph CALC_TOTAL is expected back as CALC-TOTAL, listed before MAIN-PARA.
		Files.writeString(smap, "SMAP\nPAYCALC.java\nCOBOL\n*D\n@PARA\nMAIN-PARA\nCALC_TOTAL\n*E\n");
		// Moving the modification time past getModTimeStamp makes the info treat the file as
		// changed.
		smap.toFile().setLastModified(info.getModTimeStamp() + 2000);
		assertEquals(Arrays.asList("CALC-TOTAL", "MAIN-PARA"), info.getParaNames());
		assertFalse(info.isLoading(), "a SMAP without variables starts no variable thread");
		assertNotNull(info.getVariableMap());
	}
}
