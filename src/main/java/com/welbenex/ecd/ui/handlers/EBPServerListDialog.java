package com.welbenex.ecd.ui.handlers;

/**
 * The EBP server list: a server is named by its alias and URL joined with charSep (the
 * secondary id of its JES server view, with ':' replaced by '!').
 */
public class EBPServerListDialog {
	/** Separator between a server's alias and its URL */
	public static final String charSep = "|";
}
