/*
 * Parses a two-map BMS map set from a temporary file with BMSFile. It checks lines of the COBOL
 * copy book that GenerateCopyFileHandler's private input-map and output-map routines print for
 * each map. Each routine is called by reflection with the map, 0, a PrintWriter over a string and
 * true, and the test reads back what it printed.
 */
package com.welbenex.ece.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.presentation.controller.bms.file.BMSFile;
import com.welbenex.etp.presentation.controller.bms.file.BMSMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The copy book that the handler writes for the maps of a map set, without the workbench. */
class GenerateCopyFileHandlerTest {

	@TempDir
	Path dir;

	String copybook(BMSMap map, String process) throws Exception {
		// The private method is looked up by its name and exact parameter types, so a change to
		// that signature breaks every assertion here.
		Method m = GenerateCopyFileHandler.class.getDeclaredMethod(process, BMSMap.class, int.class, PrintWriter.class, boolean.class);
		m.setAccessible(true);
		StringWriter out = new StringWriter();
		m.invoke(new GenerateCopyFileHandler(), map, 0, new PrintWriter(out, true), true);
		return out.toString();
	}

	@Test
	void occursFieldBeforeAnUnnamedFieldOrLastInTheMapAndRepeatCountsInPictures() throws Exception {
		Path bms = dir.resolve("ORDSET.bms");
		// AMT gives its size only through PICOUT and QTY only through LENGTH; both repeat with
		// OCCURS.
		Files.write(bms, String.join("\n",
				"ORDSET   DFHMSD TYPE=&SYSPARM,MODE=INOUT,LANG=COBOL",
				"ORDMAP   DFHMDI SIZE=(24,80),LINE=1,COLUMN=1",
				"AMT      DFHMDF POS=(1,1),OCCURS=3,PICOUT=X(5),ATTRB=UNPROT",
				"         DFHMDF POS=(2,1),LENGTH=1,ATTRB=ASKIP",
				"QTYMAP   DFHMDI SIZE=(24,80),LINE=1,COLUMN=1",
				"CODE     DFHMDF POS=(1,1),LENGTH=1,ATTRB=ASKIP",
				"QTY      DFHMDF POS=(1,7),LENGTH=4,OCCURS=2,ATTRB=UNPROT",
				"         DFHMSD TYPE=FINAL",
				"         END", "").getBytes());
		BMSFile file = new BMSFile(bms.toString());
		BMSMap ordmap = file.getBMSMap("ORDSET", "ORDMAP"), qtymap = file.getBMSMap("ORDSET", "QTYMAP");

		// an OCCURS field followed by a field with no name, and one that ends the map
		String in = copybook(ordmap, "processInputMap");
		// The repeated group is named after the field plus G and carries the OCCURS count.
		assertTrue(in.contains("AMTG  OCCURS 3."), in);
		// no LENGTH: the length of X(5) is 5
		assertTrue(in.contains("AMTI  PIC X(5)."), in);
		assertTrue(copybook(ordmap, "processOutputMap").contains("AMTO  PIC X(5)."));
		// QTY's LENGTH=4 gives PIC X(4) in both the input and the output form.
		assertTrue(copybook(qtymap, "processInputMap").contains("QTYI  PIC X(4)."));
		assertTrue(copybook(qtymap, "processOutputMap").contains("QTYO  PIC X(4)."));
		// The parsed file is closed once both maps have been read.
		file.close();
	}
}
