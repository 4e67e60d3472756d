/*
 * Declares native bindings for descriptor I/O, termios calls and getenv. The static initializer
 * loads the native library on first use of the class, so that library must be loadable before any
 * of these methods is called; System.loadLibrary throws UnsatisfiedLinkError when it cannot be
 * found.
 */
package com.welbenex.term.jcurses;

public class jniportio {

	static {
		loadLibrary();
	}
    private static void loadLibrary() {
		// Use the library named by PORTIOLIB, or portio when it is not set.
		String libraryName = null; 
		libraryName = util.getenv("PORTIOLIB",false);
		if (libraryName == null) {
			System.loadLibrary("portio");
		} else {
			System.loadLibrary(libraryName);
		}
		
	}
	
	public native int open(String path);
	public native int close(int fd);
	public native int read(int fd, byte[]buf, int count);
	public native int write(int fd, byte[]buf, int count);
	public native int setvbuf(int fd,char[] buf, int mode, int size);
	public native int tcsetattr(int fd, int optional_actions, struct_termios termios);
	public native int tcgetattr(int fd, struct_termios termios);
	public native int tcflush(int fd, int queue_selector);
	
	public static native String getenv(String name);

}
