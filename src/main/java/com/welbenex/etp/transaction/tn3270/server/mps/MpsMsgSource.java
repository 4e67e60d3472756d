package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.server.SendException;

import java.nio.ByteBuffer;

/**
 * Where a message for message processing comes from, and where its answer goes.
 */
public interface MpsMsgSource {

	String getName();

	String getUser();

	String getCurrentFormatName();

	/**
	 * The answer: an output message (its name, and its data after four leading bytes).
	 */
	void processMpsAnswer(String source, String outputDescriptor, ByteBuffer buffer, int mode) throws SendException;

	/**
	 * Shows the text at the terminal as an error. Dispatcher uses it for transactions that no
	 * region runs.
	 */
	void sendErrorMsg(String msg) throws SendException;
}
