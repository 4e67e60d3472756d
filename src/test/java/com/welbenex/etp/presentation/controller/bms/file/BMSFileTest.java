package com.welbenex.etp.presentation.controller.bms.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BMS source files read by BMSFile: partition sets and operands that have no value. */
class BMSFileTest {

	@TempDir
	Path dir;

	private BMSFile read(String name, String... lines) throws Exception {
		Path bms = dir.resolve(name);
		// ISO-8859-1 keeps one byte per character, so columns 71 and 72 stay put.
		Files.write(bms, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1));
		return new BMSFile(bms.toString());
	}

	@Test
	void partitionSetIsFoundByTheNameOfItsFile() throws Exception {
		BMSFile file = read("g3pfile.bms",
				"G3PSET   DFHPSD ALTSCRN=(24,80)",
				"G3PART   DFHPDI VIEWPOS=(1,1),VIEWSZE=(12,80)",
				"         DFHPSD TYPE=FINAL",
				"         END");
		// getPartitionSetInfo looks the set up by the name the file was opened with
		BMSPartitionSet set = file.getBMSPartitionSet(dir.resolve("g3pfile.bms").toString());
		assertNotNull(set);
		assertEquals("G3PSET", set.getName());
		assertNotNull(set.getBMSPartition("G3PART"));
		file.close();
	}

	@Test
	void operandWithoutValueAtTheEndOfALine() throws Exception {
		// a continued statement whose first line ends with the comma
		BMSFile file = read("G3VSET.bms",
				"G3VSET   DFHMSD TYPE=&SYSPARM,MODE=INOUT,LANG=COBOL",
				String.format("%-71sX", "G3VMAP   DFHMDI SIZE=(24,80),LINE=1,COLUMN=1,"),
				"               FREEKB",
				"         DFHMSD TYPE=FINAL",
				"         END");
		// FREEKB has no value, yet it still counts as an operand.
		assertTrue(file.getBMSMap("G3VSET", "G3VMAP").containsOperand("FREEKB"));
		file.close();
	}
}
