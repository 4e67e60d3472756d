package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.console.IPatternMatchListenerDelegate;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

/**
 * Makes the lines of a COBOL stack trace that a program prints to its console
 * ("==>PROG.cbl::12::/src/PROG.cbl", one per COBOL frame) links to that line of the COBOL source
 * (CobolConsoleHyperLink).
 */
public class CobolConsoleTracker implements IPatternMatchListenerDelegate {

	private TextConsole fConsole;

	@Override
	public void connect(TextConsole console) {
		// Kept so matchFound can add links; disconnect clears it.
		fConsole = console;
	}

	@Override
	public void disconnect() {
		fConsole = null;
	}

	@Override
	public void matchFound(PatternMatchEvent event) {
		try {
			// The link covers exactly the matched text, one link per match.
			fConsole.addHyperlink(new CobolConsoleHyperLink(fConsole), event.getOffset(), event.getLength());
		}
		catch (BadLocationException e) {
			CDIDebugUIPlugin.log(e);
		}
	}
}
