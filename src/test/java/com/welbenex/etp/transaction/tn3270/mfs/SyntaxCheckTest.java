package com.welbenex.etp.transaction.tn3270.mfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exit codes of SyntaxCheck and the formats MFSUtil reads from MFS sources.
 */
class SyntaxCheckTest {

	private static final String GOOD = "src/main/resources/tn3270/mfs/CUSTINQ.mfs";
	private static final String BAD = "src/test/resources/tn3270/BAD.mfs";

	@Test
	void correctSourceGivesExitCodeZeroAndItsFormat() throws Exception {
		// Exit code 0 for a source without errors.
		assertEquals(0, SyntaxCheck.parseFiles(new String[] {GOOD}));

		Map<String, Format[]> formats = MFSUtil.readMFSDescription(new File(GOOD), Logger.getLogger("mfs"));
		// Formats are keyed by message name; the first format of CUSTO is checked.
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
		// The first field of the input message holds CUSTINQ, blank-padded.
		assertEquals("CUSTINQ", format.getInputMsg().getContentOfFirstField().trim());
		assertNotNull(format.getFieldSysMsg());
	}

	@Test
	void sourceWithErrorsGivesExitCodeFour() throws Exception {
		// Exit code 4 for a source with errors; reading it gives null instead of formats.
		assertEquals(4, SyntaxCheck.parseFiles(new String[] {BAD}));
		assertNull(MFSUtil.readMFSDescription(new File(BAD), Logger.getLogger("mfs")));
		// Exit code 3 for a file that does not exist.
		assertEquals(3, SyntaxCheck.parseFiles(new String[] {"src/test/resources/tn3270/none.mfs"}));
	}

	@Test
	void continuedStatementKeepsTheOperandsAndLiteralOfTheNextLine(@TempDir Path dir) throws Exception {
		File source = dir.resolve("CONT.mfs").toFile();
		// column 72 continues the statement; the first line ends with blanks up to column 71
		Files.write(source.toPath(), Arrays.asList("CONTF    FMT", "         DEV   TYPE=(3270,2)",
				String.format("%-71sX", "         DFLD  'PRESS ENTER TO SEE THE ORDERS OF THE CUSTOMER, PF3 TO "),
				"               END',POS=(1,2)",
				String.format("%-71sX", "NAME     DFLD  POS=(7,20),"), "               LTH=30", "         FMTEND",
				"CONTO    MSG   TYPE=OUTPUT,SOR=(CONTF,IGNORE)", "         SEG", "         MFLD  NAME,LTH=30",
				"         MSGEND", "         END"));

		Format format = MFSUtil.readMFSDescription(source, Logger.getLogger("mfs")).get("CONTO")[0];
		// LTH=30 on the continued line must reach NAME.
		assertEquals(30, format.getFieldAt(7, 20).getLength());
		// the literal runs through column 71, blanks included, and goes on in column 16
		assertEquals(55 + "END".length(), format.getFieldAt(1, 2).getLength());
	}

	@Test
	void doWithALineCountThatIsNoNumberIsAnErrorOfItsSource(@TempDir Path dir) throws Exception {
		Path source = dir.resolve("DO.mfs");
		Files.write(source, Arrays.asList("DOF      FMT", "         DO    3,X", "         ENDDO", "         END"));
		// A bad DO count gives the same exit code 4 as any other source error.
		assertEquals(4, SyntaxCheck.parseFiles(new String[] {source.toString()}));
	}
}
