package com.welbenex.pgm;

/**
 * Hook that handles a console message (an automated operations rule): an implementation such as
 * VitecFAQSImpl acts on the messages it knows.
 */
public interface FAQS {

	/**
	 * @param msg the console message, starting with its message id
	 * @return false when handling the message failed
	 */
	boolean handleMessage(String msg);
}
