package com.welbenex.etp.transaction.tn3270.ims;

import java.nio.charset.Charset;

/**
 * Converts text between the terminal's character set (TerminalCharset, EBCDIC Cp037 by default)
 * and the one of the transaction monitor (EngineCharset, ISO-8859-1 by default).
 */
public final class CharConverter {

	/**
	 * Defaults hold until initialize runs. Both fields are process-wide, so initialize changes the
	 * conversion for every caller.
	 */
	private static Charset terminal = Charset.forName("Cp037");
	private static Charset engine = Charset.forName("ISO-8859-1");

	private CharConverter() {
	}

	/**
	 * Takes Java charset names. A null or unknown name throws; the terminal set is replaced first,
	 * so a bad engine name leaves the new terminal set with the old engine set.
	 */
	public static void initialize(String terminalCharset, String engineCharset) {
		terminal = Charset.forName(terminalCharset);
		engine = Charset.forName(engineCharset);
	}

	public static byte[] toTerminal(String text) {
		// Characters the terminal set cannot encode become that charset's replacement byte.
		return text.getBytes(terminal);
	}

	/** Transaction monitor bytes to terminal bytes. */
	public static byte[] toTerminal(byte[] engineBytes) {
		return toTerminal(fromTransactionMonitor(engineBytes));
	}

	public static String fromTerminal(byte[] terminalBytes) {
		return new String(terminalBytes, terminal);
	}

	public static byte[] toTransactionMonitor(String text) {
		return text.getBytes(engine);
	}

	/** Terminal bytes to transaction monitor bytes. */
	public static byte[] toTransactionMonitor(byte[] terminalBytes) {
		return toTransactionMonitor(fromTerminal(terminalBytes));
	}

	public static String fromTransactionMonitor(byte[] engineBytes) {
		return new String(engineBytes, engine);
	}
}
