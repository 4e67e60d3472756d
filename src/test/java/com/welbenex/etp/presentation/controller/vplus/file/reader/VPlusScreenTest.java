package com.welbenex.etp.presentation.controller.vplus.file.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A form's screen text with its terminal escape sequences, rendered into the grid.
 */
class VPlusScreenTest {

	private static final String ESC = "\u001b";

	@Test
	void escapeSequencesPlaceTheTextWithinTheGrid() {
		VPlusScreen screen = new VPlusScreen();

		// A function key definition (label "AB", string "XYZ") is followed by text.
		screen.parse(ESC + "&f0a1k2d3LABXYZHELLO", 20, 3);
		assertEquals("HELLO", row(screen, 0).trim());

		// Cursor address with the row first: row 2, column 5.
		screen.parse(ESC + "&a2r5CX", 20, 3);
		assertEquals("     X", row(screen, 2).replaceAll(" +$", ""));
		assertEquals("", row(screen, 0).trim());

		// A second screen on the same renderer starts at the top left again.
		screen.parse("NAME", 20, 3);
		assertEquals("NAME", row(screen, 0).replaceAll(" +$", ""));

		// More line feeds than the screen has rows.
		screen.parse("A\r\nB\r\nC\r\nD", 20, 3);
		assertEquals("A", row(screen, 0).trim());
		assertEquals("B", row(screen, 1).trim());

		// Clear all margins on a 20-column screen: the 21st character goes to the next line.
		screen.parse(ESC + "9" + "ABCDEFGHIJKLMNOPQRSTU", 20, 3);
		assertEquals("ABCDEFGHIJKLMNOPQRST", row(screen, 0));
		assertEquals("U", row(screen, 1).trim());
	}

	@Test
	void tabOnATabStopMovesOnToTheNextStop() {
		// Tab stops every 4 columns: a tab at column 0 goes to column 4, in both renderers.
		VPlusScreen screen = new VPlusScreen();
		screen.parse("\tA", 20, 3);
		assertEquals("    A", row(screen, 0).stripTrailing());
		com.welbenex.viewj.vform.VPlusScreen viewScreen = new com.welbenex.viewj.vform.VPlusScreen();
		viewScreen.parse("\tA", 20, 3);
		assertEquals("    A", new String(viewScreen.getScreenData()[0]).stripTrailing());
	}

	@Test
	void aSecondParseStartsWithNoCursorEnhancementOrOpenField() {
		// The first screen leaves a field open; the second closes one it never opened.
		VPlusScreen screen = new VPlusScreen();
		screen.parse(ESC + "[AB", 20, 3);
		screen.parse("CD" + ESC + "]", 20, 3);
		assertEquals(0, screen.getScreenEnhancements()[0][0]);
		com.welbenex.viewj.vform.VPlusScreen viewScreen = new com.welbenex.viewj.vform.VPlusScreen();
		viewScreen.parse(ESC + "[AB", 20, 3);
		viewScreen.parse("CD" + ESC + "]", 20, 3);
		assertEquals("CD", new String(viewScreen.getScreenData()[0]).stripTrailing());
		assertEquals(0, viewScreen.getScreenEnhancements()[0][0]);
	}

	@Test
	void functionKeyDefinitionIsFollowedByPlainText() {
		com.welbenex.viewj.vform.VPlusScreen viewScreen = new com.welbenex.viewj.vform.VPlusScreen();
		viewScreen.parse(ESC + "&f0a1k2d3LABXYZHELLO", 20, 3);
		assertEquals("HELLO", new String(viewScreen.getScreenData()[0]).stripTrailing());
		assertEquals(0, viewScreen.getScreenEnhancements()[0][0]);
	}

	private static String row(VPlusScreen screen, int row) {
		return new String(screen.getScreenData()[row]);
	}
}
