package com.welbenex.etp.transaction.tn3270.mfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SyntaxCheckTest {

	private static final String GOOD = "src/main/resources/tn3270/mfs/CUSTINQ.mfs";
	private static final String BAD = "src/test/resources/tn3270/BAD.mfs";

	@Test
	void correctSourceGivesExitCodeZeroAndItsFormat() throws Exception {
		assertEquals(0, SyntaxCheck.parseFiles(new String[] {GOOD}));

		Map<String, Format[]> formats = MFSUtil.readMFSDescription(new File(GOOD), Logger.getLogger("mfs"));
		Format format = formats.get("CUSTO")[0];
		assertEquals("CUSTF", format.getName());
		// POS is the first data position: the attribute byte sits one column before it
		DField custno = format.getFieldAt(5, 20);
		assertEquals("CUSTNO", custno.getName());
		assertEquals(19, custno.getColumn());
		// DO 3 repeats ORDER one row further each time, the message fields with it
		assertEquals("ORDER03", format.getFieldAt(11, 20).getName());
		assertNotNull(format.getOutputMsg("CUSTO").getMField("ORDER03"));
		// ATTR=YES puts two attribute bytes before the 30 bytes of NAME
		assertEquals(32, format.getOutputMsg("CUSTO").getMField("NAME").getLength());
		assertEquals("CUSTINQ", format.getInputMsg().getContentOfFirstField().trim());
		assertNotNull(format.getFieldSysMsg());
	}

	@Test
	void sourceWithErrorsGivesExitCodeFour() throws Exception {
		assertEquals(4, SyntaxCheck.parseFiles(new String[] {BAD}));
		assertNull(MFSUtil.readMFSDescription(new File(BAD), Logger.getLogger("mfs")));
		assertEquals(3, SyntaxCheck.parseFiles(new String[] {"src/test/resources/tn3270/none.mfs"}));
	}
}
