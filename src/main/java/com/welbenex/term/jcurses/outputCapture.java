package com.welbenex.term.jcurses;

import java.io.InputStream;

/**
 * outputCapture is a handy little class that takes the stdout and stderr from
 * a shell process and sends the content to the correct stream.
 */

class outputCapture extends Thread {
	Process runme = null;
	boolean quiet = false;
	private boolean stopThreadSw = false;
	
	/**
	 * Checked only after a read returns, so a thread blocked in read stops once either stream
	 * delivers a byte or ends.
	 */
	void stopThread() {
		stopThreadSw = true;
	}
	
	/**
	 * With quiet set, both streams are still read to the end; the characters are just not printed.
	 */
	public outputCapture(boolean quiet) {
		this.quiet = quiet;
		stopThreadSw = false;
	}
	
	/**
	 * This is used to set the Process where std and std err message need
	 * to be handled.
	 * 
	 * @param runme the process to capture stdout and stderr messages.
	 */
	
	public void setProcess(Process runme) {
		this.runme = runme;
	}
	
	/**
	 * This runs the capture for as long as there is output from either.
	 * Reading alternates between stdout and stderr, switching after each
	 * line, at end of stream, or when only the other stream has output
	 * waiting; while the process runs, a read waits until one of them has.
	 * Two ends of stream in a row without output in between stop the capture.
	 */
	
	public void run() {
		boolean readingIn = false;
		boolean quit = false;
		boolean complete = false;
		// setProcess must be called before the thread starts.
		InputStream readin = runme.getInputStream();
		InputStream readerr = runme.getErrorStream();			
		char c = 0;
		int ic = -1;
		try {
			while (true) {
				while (readin.available() == 0 && readerr.available() == 0 && runme.isAlive())
					Thread.sleep(10);
				if ((readingIn ? readin : readerr).available() == 0 && (readingIn ? readerr : readin).available() > 0)
					readingIn = !readingIn;
				if (readingIn)
					ic = readin.read();
				else {
					ic = readerr.read();
				}
				if (ic < 0) { // second end of stream in a row quits
					readingIn = !readingIn;
					if (!complete)
						complete = true;
					else
						quit = true;
				} else {
					// Any byte resets the end-of-stream count, so both streams must end with no
					// output in between before the loop quits.
					complete = false;
					quit = false;
					if (ic == '\n') {
						readingIn = !readingIn; // switch streams after each line
					}
				}
				if (stopThreadSw || ic >= 0 || quit) {
					if (stopThreadSw)
						break;
					c = (char)ic;
					if (quiet == false && ic != -1) {
						if (readingIn != (ic == '\n'))
							System.out.print("" + c); // so just write it
						else
							System.err.print("" + c); // so just write it
					}
					if (quit)
						break;
				}
			}
		} catch (java.lang.Exception e) {
			throw new RuntimeException("Error: " + e);
		}
		try {
			readin.close();				// Make sure you close this
			readerr.close();
		} catch (java.lang.Exception e) {
			throw new RuntimeException("Error while closing: " + e);
		}
	}
}
