package com.welbenex.ecs.exec;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs an operating-system command, copying its stdout and stderr to System.out on two daemon
 * threads and returning the command's exit code.
 */
public class Exec {
	public static final boolean debugMode = false;

	private static Vector<String> environment = new Vector<String>();
	private static String environmentArray[] =  null;

	/**
	 * Entries are only appended, never replaced, and clearing the cached array forces
	 * getEnvironment to rebuild it on next use.
	 */
	public static void setEnvironment(String name, String value) {
		environmentArray = null;
		environment.addElement(name + '=' + value);
	}

	public static void setEnvironment(String nameEqualsValue) {
		environmentArray = null;
		environment.addElement(nameEqualsValue);
	}
	
	/**
	 * The inherited environment followed by the variables set here, so that a variable set here
	 * replaces an inherited one of the same name.
	 */
	private String[] getEnvironment() {
		if (environmentArray == null) {
			Vector<String> all = new Vector<String>();
			System.getenv().forEach((name, value) -> all.addElement(name + '=' + value));
			all.addAll(environment);
			environmentArray = new String[all.size()];
			all.copyInto(environmentArray);
		}
		return environmentArray;
	}
	
	public static int exec(String Command) {
		return Exec.exec(Command, true, true);
	}

	public static int execWait(String Command) {
		return Exec.exec(Command, false, true);
	}

	public static int execPrint(String Command) {
		return Exec.exec(Command, true, false);
	}

	/**
	 * printResults and wait are accepted but not read, so exec, execWait and execPrint behave the
	 * same.
	 */
	public static int exec(String Command, boolean printResults, boolean wait) {
		Exec me = new Exec();
		int returnCode = 0;
		printSeparator();
		Process p = null;
		
		try {
			// Stays -1 if exec throws, though the catch then throws, so -1 is never returned from
			// this path.
			returnCode = -1;
			p = Runtime.getRuntime().exec(Command, me.getEnvironment());
			returnCode = me.process(p);
			
		} catch (Exception e) {
			try {
				if (p != null) {
					p.destroy();
				}	
				p = null;
			} catch (Exception e1) {}
			printError(Command, e);
			throw(new RuntimeException("Process Unavailable"));
		}
		try {
			if (p != null) {
				p.destroy();
			}	
			p = null;
		} catch (Exception e) {
			printError(Command, e);
		}
		printDone();
		return returnCode;
	}
	
	/**
	 * The array form passes arguments without tokenizing; the joined string, with a leading space,
	 * is only used for error reporting.
	 */
	public static int exec(String[] Command, boolean printResults, boolean wait) {
		Exec me = new Exec();
		int returnCode = 0;
		String command = "";
		printSeparator();
		for (int i=0; i < Command.length; i++) {
			command += " " + Command[i];
		}
		
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(Command, me.getEnvironment());
			returnCode = me.process(p);
		} catch (Exception e) {
			try {
				if (p != null) {
					p.destroy();
				}	
				p = null;
			} catch (Exception e1) {}
			printError(command, e);
			throw(new RuntimeException("Process Unavailable"));
		}
		try {
			if (p != null) {
				p.destroy();
			}	
			p = null;
		} catch (Exception e) {
			printError(command, e);
		}
		printDone();
		return returnCode;
	}
	
	private static void printDone() {
	}

	private static void printError(String command, Exception e) {
	}

	private static void printError(String command) {
	}

	private static void printSeparator() {
	}
		
	private int process(Process p) {
		int returnCode = 0;
		InputStream i_s = p.getInputStream();
		InputStream e_s = p.getErrorStream();
		DataInputStream dis = new DataInputStream(i_s);
		DataInputStream des = new DataInputStream(e_s);
		Exec.Reader reader1;
		Exec.Reader reader2;
		try {
			reader1 = new Exec.Reader(dis);
			reader2 = new Exec.Reader(des);
		} catch (Throwable t) {
			// A reader that cannot be built yields -1 without waiting, and the process is then
			// destroyed by the caller.
			return -1;
		}
		 
		reader1.start();
		reader2.start();
		
		// wait for the process to complete
		boolean finished = false;
		// Polls exitValue every 1500 ms; it throws IllegalThreadStateException until the process
		// ends, so a finished command can still wait up to 1.5 seconds.
		try{ while(!finished) {
			try {
				returnCode = p.exitValue();
				finished = true;
			} catch (IllegalThreadStateException e) {
				try {
					Thread.sleep(1500);
				} catch (Exception e1) {} 
			}
		};} catch (Exception e) {}
		
		// process has completed: the interrupted readers copy what is still buffered and end, and
		// are waited for before the streams are closed
		try { reader1.interrupt(); } catch (Exception e) {}
		try { reader2.interrupt(); } catch (Exception e) {}
		try { reader1.join(); } catch (Exception e) {}
		try { reader2.join(); } catch (Exception e) {}
		try { dis.close(); } catch (Throwable e) {}
		try { des.close(); } catch (Throwable e) {}
		return returnCode;
	}
	
	class Reader extends Thread {
		DataInputStream is = null;
	
		public Reader(DataInputStream is) {
			// Daemon threads cannot keep the JVM alive if a reader is still sleeping after the
			// command ends.
			setDaemon(true);
			this.is = is;
		}
	
		public void run() {
	
			boolean readyForLinefeed = false;
			boolean ended = false;
	
			try {
				while (is != null) {
					// Reads only what is already buffered and then sleeps 250 ms, so the thread
					// stays interruptible; once interrupted at the end of the process, it copies
					// what is still buffered and ends.
					while (is.available() > 0) {
						int b = is.read();
						if (b == -1) {
							// EOF
							is = null;
							return;
						}
						// read() returns 0 to 255 here, so the mask leaves the byte as it is; each
						// byte is printed as one char, with no decoding of multi-byte text.
						b = b & 0xffff;
	
						// - carriage return handling - a carriage return ends the line; a character
						// directly following it that is a newline or carriage return is swallowed
						if (readyForLinefeed) {
							readyForLinefeed = false;
							System.out.println("");
							if ((b == 0x0a) || (b == 0x0d)) {
								continue;
							}
						}
						
						if (b == 0x0d) {
							readyForLinefeed = true;
							continue;
						}
						
						readyForLinefeed = false;
	
						if (b == 0x0a) {
							System.out.println("");
						} else
							System.out.print((char)b);
					}
					if (ended) return;
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						ended = true;
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
