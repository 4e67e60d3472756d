package com.welbenex.ecs.run;

import com.welbenex.ecs.exec.Beep;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.SocketContext;
import com.welbenex.ecs.exec.Version;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

/**
	Server.

	Specify: <BR>
		%server [options]* [port-number] <program> [arguments]* <BR>

	Options start with '/' or '-'.  For every accepted socket connection a new
	instance of the program is created and its <I>call(Context)</I> method is
	invoked on its own thread. <BR>

	The <I>-verbose</I> switch enables verbose output for debugging.  <BR>

	The <I>-quiet</I> switch suppresses all message output.  <BR>

	The <I>-port</I> <I>port-number</I> option specifies the port number to listen on.
	The default port number is 9090 if no port number is given.
*/
public class server extends java.lang.Thread {
	private Object program = null;
	private Socket client = null;
	private int id = 0;

	public server(Object program, Socket client) { 
		this.program = program;
		this.client = client;
		id = ++maxid; 
	}

	public void run() {
		begin();

		try {
			SocketContext context = new SocketContext(this, ssocket, client);
			program_call.invoke(program, context);
		} catch (Exception e) {
			if (verbose) { e.printStackTrace(System.out); }
		}

		// This runs before the client socket is closed, even when the program call threw.
		end();

		try { 
			if (client != null) {
				client.close();
			}
		} catch(Exception e) { }
	}

	public static void message(String message) {
		if (!quiet) {
			System.out.println(message);
		}
	}

	public static void verbose(String message) {
		if (verbose) {
			System.out.println(message);
		}
	}

	/**
	 * Strips a trailing ".class" in any letter case and turns path separators into package dots,
	 * so "pkg/Prog.CLASS" becomes "pkg.Prog".
	 */
	private static String massage(String program) {
		String programCompare = program.toUpperCase();
		if (programCompare.endsWith(".CLASS")) {
			program = program.substring(0, program.length() - 6);
		}	

		program = program.replace('/', '.');
		program = program.replace('\\', '.');

		return program;
	}

	private static long timer = 0;
	private static boolean beep = false;
	private static boolean verbose = false;
	private static boolean quiet = false;
	private static int maxid = 0;
	private static int port = 9090;

	/**
	 * Negative values are ignored and the previous port is kept.
	 */
	private static void setPort(int value) {
		if (value >= 0) {
			port = value;
		}
	}

	/**
		If 'option(String)' method returns 'true', then
		the next command line argument is the port number.
	*/	
	protected static boolean option(String option) {
		try {
			if (option.equalsIgnoreCase("sysout=syserr")) {
				System.setOut(System.err);
			} else if (option.equalsIgnoreCase("syserr=sysout")) {
				System.setErr(System.out);
			} else if (option.equalsIgnoreCase("nosysout")) {
				System.setOut(new PrintStream(new OutputStream() { public void write(int b) { } }));
			} else if (option.equalsIgnoreCase("nosyserr")) {
				System.setErr(new PrintStream(new OutputStream() { public void write(int b) { } }));
			} else if (option.equals("version")) {
				Version.outputVersion();
			} else if (option.equals("time")) {
				timer = System.currentTimeMillis();
			} else if (option.equals("beep")) {
				beep = true;
			} else if (option.equals("debug")) { 
				RuntimeEnvironment.setGlobalParameter("DEBUGMODE", "true");
			} else if (option.equals("error")
				|| option.equals("fileopenerrors")
			) {
				RuntimeEnvironment.setGlobalParameter("FILEOPENERRORS", "true");
			} else if (option.equals("noerror")
				|| option.equals("nofileopenerrors")
			) {
				RuntimeEnvironment.setGlobalParameter("FILEOPENERRORS", "false");
			} else if (option.equals("curses")) { 
				RuntimeEnvironment.setGlobalParameter("USECURSES", "true");
			} else if (option.equals("verbose")) {
				// Verbose and quiet clear each other, so the last one given wins.
				verbose = true;
				quiet = false;
			} else if (option.equals("quiet")) {
				verbose = false;
				quiet = true;
			} else if (option.equals("port")) {
				return true;
			} else {
				message("Unknown option: '" + option + "'");
			}
		} catch (Throwable e) { }

		return false;
	}

	protected void begin() {
		verbose("Begin serving program: " + id);
		if (beep) { Beep.beep(); }
	}

	protected void end() {
		verbose("End serving program: " + id);

		// The timer holds the moment the "time" option was parsed, not the start of this
		// connection, and is replaced by the elapsed value.
		if (timer > 0) {
			long timerEnd = System.currentTimeMillis();
			timer = timerEnd - timer;
			System.out.println("Elapsed Time: " + timer + "ms");
		}

		if (beep) { Beep.beep(); }
	}

	private static ServerSocket ssocket = null;

	private static void serve(int port) {
		boolean opened = false;
		try { 
			// The listening socket is static because every SocketContext receives it.
			if (ssocket == null) {
				ssocket = new ServerSocket(port);
			}
				
			opened = true;
			while (true) {	
				message("Waiting on socket connection to " + port + ":"); 
				// A fresh program instance is made before each accept, so every connection
				// gets its own instance. A failure to create one ends serving.
				Object program = programClass.newInstance();
				try { 			   
					// An exception from one accept is reported, and the loop keeps waiting
					// for the next connection unless the socket has been closed.
					Socket client = ssocket.accept();
					message("Socket accepted from " + client + ".");
			
					new server(program, client).start();
				} catch (Exception e1) {
					message("Socket accept failed on " + port + ": " + e1);
					if (ssocket.isClosed()) { throw e1; }
				}
			}
		} catch(Throwable t) { 
			// This tells a bind failure apart from a failure after the socket was open.
			if (opened) {
				message("Server socket cancelled on " + port + ": " + t);
			} else {
				message("Servet socket could not be established on " + port + ".");
			}
		}
	}
		
	private static Class<?> programClass = null;
	private static Method	program_call = null;

	public static void main(String[] args) {
		if (args == null) {
			args = new String[0];
		}

		for (int i = 0; i < args.length; ++i) {
			if ((args[i] != null) && (args[i].trim().length() != 0)) {

				if (args[i].startsWith("/") || (args[i].startsWith("-") && !args[i].startsWith("--"))) {
					// A true result means the option was "port", so the following argument is
					// consumed here as the port number.
					if (option(args[i].substring(1))) {
						++i;
						setPort(Integer.parseInt(args[i].trim()));
					}
												
					continue;
				}

				if (args[i].startsWith("--")) {
					if (option(args[i].substring(2))) {
						++i;
						setPort(Integer.parseInt(args[i].trim()));
					}

					continue;
				}

				// Any argument that parses as an integer sets the port. The first one that does
				// not is taken as the program name, and parsing stops there because this branch
				// always returns.
				if (args[i].length() > 0) {
					try {
						setPort(Integer.parseInt(args[i].trim()));
					} catch(Exception e) {
						// Not a port number, so this is the program name
						String program = massage(args[i]);

						int length = args.length - i - 1;
						String[] programArgs = new String[length];
						for (int j = 0; j < length; ++j) {
							programArgs[j] = args[i + j + 1];
						}

						try {
							programClass = Class.forName(program);
						} catch (Throwable e1) {
							message("ERROR: Could not find program '" + program + "'.");
							return;
						}

						verbose("Program name is: '" + program + "'");

						Class<?>[] paramClasses = new Class[1];
						paramClasses[0] = String[].class;
			
						try { 			
							// The program must have a public call(Context) method, or nothing is
							// served.
							program_call = programClass.getMethod("call", Context.class);
						} catch (Exception e1) { 
							message("ERROR: Could not obtain program entry point."); 
							return;
						}

						try {
							serve(port);
						} catch (Throwable e1) { }

						return;
					}
				}
			}
		}
	}
}
