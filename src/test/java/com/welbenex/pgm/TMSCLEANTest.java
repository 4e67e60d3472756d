package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMSCLEANTest {
	@TempDir
	Path lib;

	@Test
	void deletesExpiredDatasetAndItsCatalogEntry() throws Exception {
		Files.write(lib.resolve("OLD.DS"), "old\n".getBytes());
		Files.write(lib.resolve("NEW.DS"), "new\n".getBytes());
		Files.write(lib.resolve(".dcb"), Arrays.asList("OLD.DS-expdt=2020-01-01", "OLD.DS-recfm=FB",
				"NEW.DS-expdt=2099-12-31", "NEW.DS-recfm=FB"));
		StepRunner r = StepRunner.run(lib.toFile(), "", Collections.singletonList("-Ddatalib.1=" + lib), "com.welbenex.pgm.TMSCLEAN");
		assertEquals(0, r.rc, r.out);
		assertTrue(r.out.contains("OLD.DS"), r.out);
		assertFalse(Files.exists(lib.resolve("OLD.DS")));
		assertTrue(Files.exists(lib.resolve("NEW.DS")));
		String catalog = new String(Files.readAllBytes(lib.resolve(".dcb")));
		assertFalse(catalog.contains("OLD.DS-"), catalog);
		assertTrue(catalog.contains("NEW.DS-recfm=FB"), catalog);
	}
}
