package com.welbenex.ecs.exec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Record server
 */
public class RecordServer extends Thread {
    /**
	 * Default port number
	 */
	public static final int DEFAULT_SERVER_PORT = 6586;

	/**
	 * Debug mode?
	 */
	public static final boolean debugMode = false;

	/**
	 * Running as a service?
	 */
	private static boolean serviceMode = false;

    /**
	 * Record mode: Default manual locking
	 */
	public static final int OPEN_MANUAL   = 0x2000;

	/**
	 * Record mode: Default automatic locking
	 */
    public static final int OPEN_AUTOMATIC= 0x4000;

	/**
	 * Record Mode: Multiple READ-WRITE users
	 */
	public static final int OPEN_MULTIPLE = 0x10000;

	/**
	 * All record mode bits
	 */
	public static final int OPEN_RECORD_MODES = OPEN_MANUAL | OPEN_AUTOMATIC | OPEN_MULTIPLE;

	/**
	 * Status bit #0 - LOCK OBTAINED / REJECTED
	 */
    public static final int STATUS_LOCK_REJECTED = 0;
    /**
     * The lock status is a bit set, so this value is bit 0 and is tested with a mask;
     * STATUS_LOCK_REJECTED is simply that bit clear, not a bit of its own.
     */
    public static final int STATUS_LOCK_OBTAINED = 1;

    /**
	 * Status bit #1 - FILE CHANGED
	 */
    public static final int STATUS_FILE_CHANGED = 2;

    /**
     * Status bit #2 - RECORD CHANGED
     */
    public static final int STATUS_RECORD_CHANGED = 4;

    /**
	 * Status bit #3 - ERROR
	 */
    public static final int STATUS_ERROR_UNKNOWN = 8;

    /**
     * Status bit #4 - TOO MANY LOCKS
     */
    public static final int STATUS_TOO_MANY = 16;

	/**
	 * Show operations
	 */
	private static boolean show = false;

	/**
	 * Console interface
	 */
	private static boolean consoleMode = true;

	/**
	 * Visible exit?
	 */
	private static boolean visibleExit = false;

	/**
	 * Acceptable hosts; ANY = any
	 * (from command line)
	 */
	private static String[] acceptableHosts = null;

	/**
	 * Static logging for code that has no session; it prints nothing unless the "verbose" option
	 * was given.
	 */
	private static void verbose(String message) {
		if (show)  System.out.println(message);
	}

	/**
	 * Per-session logging, prefixed with the session number so lines from concurrent sessions can
	 * be told apart.
	 */
	private void message(String message) {
		if (show)  System.out.println(session + ": " + message);
	}

	/**
	 * Issue a GUI option dialog and obtain response
	 * @param msg       Message
	 * @return          true iff user responded 'OK'
	 */
	private static boolean visiblePrompt(String msg) {
		int result = JOptionPane.showConfirmDialog(null, msg, msg, JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Remote entry point to start or stop the service mode (if this
	 * java application is installed as a service).
	 *
	 * @param  shutdown 	Shutdown if true else startup
	 * @param  eclipse 		true iff running under eclipse
	 * @param  parameters 	The startup parameters
	 */
	public static void service(boolean shutdown, boolean eclipse, String[] parameters) {
		// Marking service mode before main runs stops main from reading console commands, since a
		// service has no console.
		serviceMode = true;
		visibleExit = eclipse;

		if (shutdown) {
			// Shutdown
			if (eclipse && ! visiblePrompt("Shutting down Record Server...")) {
				// Cancelling the dialog ends the process without contacting the running server.
				System.exit(0);
				return;
			}
			// shutdown never returns; it exits the JVM after sending the request.
			shutdown(DEFAULT_SERVER_PORT);
			System.exit(0); // Just in case..
		} else {
			// Startup
			if (eclipse && ! visiblePrompt("Initializing Record Server...")) {
				System.exit(0);
				return;
			}

			// Start the server
			main(parameters);
		}
	}

	/**
	 * Invocation of the server
	 */
	public static void main(String[] args){
		int serverPort = DEFAULT_SERVER_PORT;
		String arg = null;

		// Service mode forces daemon mode, but a later "console" argument in the loop can still
		// turn the console back on.
		if (serviceMode) consoleMode = false;
		for (int i = 0;i < args.length; i++) {
			arg = args[i];
			if (arg == null)
				continue;
			// Arguments are read in order, so a later option overrides an earlier one; any word
			// not recognised is tried as a port number.
			if (arg.equalsIgnoreCase("quiet"))
				show = false;
			else if (arg.equalsIgnoreCase("verbose"))
				show = true;
			else if (arg.equalsIgnoreCase("daemon") || arg.equalsIgnoreCase("demon"))
				consoleMode = false;
			else if (arg.equalsIgnoreCase("console"))
				consoleMode = true;
			else if (arg.equalsIgnoreCase("quit") || arg.equalsIgnoreCase("exit") || arg.equalsIgnoreCase("stop") || arg.equalsIgnoreCase("shutdown")) {
				// This uses the port parsed so far, so the port must come before "stop" on the
				// command line; shutdown also exits, so later arguments are never read.
				shutdown(serverPort);
			} else if (arg.equalsIgnoreCase("help") || arg.equals("?")) {
				System.out.println("RecordServer [options] [server_port_#]");
				System.out.println("");
				System.out.println("Options: quiet, verbose, daemon, console, stop, help, {server-port-number}");
			} else try {
				// Words that are not numbers are skipped here and stay in args, where they are
				// treated as host names below.
				serverPort = Integer.parseInt(args[i].trim());
			} catch (Exception e) {
			}
		}

		//
		// Establish acceptable hosts
		//
		acceptableHosts = args;

		// Output header
		verbose("Elastic COBOL Record Server");
		// Only printed in verbose mode, like the rest of this header.
		verbose("Copyright (C) 2010-2025 Sample Software Corp.  All Rights Reserved.");
		verbose("");

		verbose("Starting server on port " + serverPort + "...");
		// In console mode it returns only when console input ends; in daemon mode it returns once
		// the first session thread has started.
		serve(serverPort);
	}

	/**
	 * Ask a running server to shut down, then exit this application
	 * @param serverPort The port # of the server
	 */
	private static void shutdown(int serverPort) {
		// Sends the same opening as a client, a file name and then a mode; a negative mode is the
		// shutdown request handled in serve(int, String).
		try {
			// Connect to self
			Socket s = new Socket("127.0.0.1", serverPort);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF("quit");
			out.writeInt(-1);
			out.flush();
			out.close();
			s.close();
		} catch (Exception e) {
			System.out.println("Error occurred shutting down server:");
			e.printStackTrace(System.out);
		}
		// Exits even if the request failed, so a stop command never goes on to start a server.
		System.exit(0);
	}

	/**
	 * Server socket
	 */
	private static java.net.ServerSocket ssocket = null;

    /**
     * Counter for threads created
     */
    private static int sessionCounter = 0;

    /**
     * This session
     */
    private int session = 0;

    /**
     * Client socket
     */
    private Socket socket = null;

	/**
	 * Input stream
	 */
	private DataInputStream inputStream;

	/**
	 * Output stream
	 */
	private DataOutputStream outputStream;

	/**
	 * Serve as a server to remote clients
	 *
	 * @param serverPort
	 */
	public static void serve(int serverPort) {
		try {
			// Closes any earlier listener so that calling serve again rebinds the port instead of
			// leaking the socket.
			if (ssocket != null) { ssocket.close(); ssocket = null; }
			ssocket = new ServerSocket(serverPort);
			ssocket.setSoTimeout(0);	 // No timeout
		} catch (IOException e) {
			verbose("ERROR: Could not open ServerSocket: " + e);
			if (visibleExit) JOptionPane.showMessageDialog(null,"Record Server Already Executing\nMust Shutdown Before Start");
			// A bind failure usually means another server already holds the port, which is what
			// the dialog reports.
			System.exit(0);
			return;
		}

		verbose("ServerSocket successfully opened.");
		// Start up the stand-alone RecordServer
		(new RecordServer()).start();

		////
		//  This is the listener... We can get console commands
		////
    	if (consoleMode == true) {
			// Only commands starting with E, X or Q stop the server; V prints the version and
			// every line is echoed back.
			try {
				BufferedReader d = new BufferedReader(new InputStreamReader(System.in));
				boolean quit = false;
				String line;
				do {
					// At end of input the console is no longer read, and the session threads
					// keep the server running.
					line = d.readLine();
					if (line == null) return;
					if (line != null) {
                        line = line.toUpperCase();
						if (line.startsWith("E") || line.startsWith("X") || line.startsWith("Q")) quit = true;
						if (line.startsWith("V")) {
							Version.outputVersion();
						}
					}
       				System.out.println("ConsoleCommand> " + line);
				} while (!quit);
			} catch (Exception e) {
			}
			// Exiting here also ends every session thread, because the process ends.
			System.exit(0);
    	}
    } // END: serve THE SERVER INSTANCE

    ////////////////////////////////
	// An individual session
	///////////////////////////////

    /**
     * Run a record server
     */
    @Override
    public void run() {
        // Each session thread starts its successor only after accept returns, so exactly one
        // thread is ever waiting on the listener.
        RecordServer pool = new RecordServer();
        try {
            // Wait and serve as a SERVER for incoming connections
            sessionCounter++;
            session = sessionCounter;

            if (show) message("Session Waiting on Connection");
            socket = ssocket.accept();
            socket.setSoTimeout(0);
            socket.setTcpNoDelay(true);
            // The next listener starts before this connection is checked, so a refused or failing
            // client never stops new connections from being accepted.
            pool.start();

            // Ensure that connection is allowed
            InetAddress inetAddress = socket.getInetAddress();
            if (show) message("Session Verifying Connection to " + inetAddress);
            byte[] address = inetAddress.getAddress();
            if (address[0] == 127 && address[1] == 0 && address[2] == 0 && address[3] == 1) {
                // localhost, yes
                message("Local Host Connection Accepted");
            } else {
                // Remote host, check acceptable hosts
                boolean accepted = false;
                if (acceptableHosts != null) {
                    for (int i = 0;i < acceptableHosts.length; i++) {
                        // InetAddress.toString gives "hostname/address" or "/address", so a listed
                        // host must match that exact form, leading slash included.
                        if (acceptableHosts[i].equalsIgnoreCase(inetAddress.toString())) {
                            // Accept connection
                            accepted = true;
                        } else if (acceptableHosts[i].equalsIgnoreCase("ANY")) {
                            // Accept connection
                            accepted = true;
                        }
                    }
                }
                if (!accepted) {
                    message("Connection refused to " + inetAddress + ".");
                    // Closes the socket and ends the thread; the next listener is already running.
                    socket.close();
                    return;
                }
            }

            // Sockets established
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            // Serve the requests
            if (show) message("Session established.");

            // The protocol opens with a UTF file name and an int mode; any read or protocol error
            // simply ends the session.
            try {
                // Service the socket
                String filename = inputStream.readUTF();
                int mode = inputStream.readInt();
                serve(mode, filename);

                // Done with connection
                if (show) message("Session is closed.");
            } catch (Exception e) {   // BAD BAD CONNECTION
            }

            // Remove the connection closing it
            try { inputStream.close(); } catch (Exception e) {}
            // Flush before close so a reply still in the buffer reaches the client.
            try { outputStream.flush(); outputStream.close(); } catch (Exception e) {}
            try { socket.close(); } catch (Exception e) {}
        } catch (Exception e) {
            // Unknown exception, exit the loop
            if (pool.getState() == Thread.State.NEW) pool.start();
        }
    }

    /**
	 * Record server files
	 */
	private static Hashtable<String, RecordServerFile> recordServerFiles = new Hashtable<String, RecordServerFile>();

	/**
	 * Serve the server to the client
	 *
	 * @param mode
	 * @param filename
	 */
	public void serve(int mode, String filename) {
        // A negative mode is a shutdown request, and it is honoured only from a loopback address.
        if (mode < 0) {
            // A null socket means this was called without a connection, and the request is not
            // refused.
            if (socket != null && !socket.getInetAddress().isLoopbackAddress()) {
                message("Shutdown refused to " + socket.getInetAddress() + ".");
                return;
            }
            System.exit(0);
        }

        // Single user unless multiple mode is requested
		boolean single = (mode & OPEN_MULTIPLE) == 0;

		//
		// Obtain the specific record server file
		//
        RecordServerFile recordServerFile = null;
		// Look-up and insert happen under one lock so two sessions opening the same name share a
		// single RecordServerFile.
		synchronized (recordServerFiles) {
			recordServerFile = recordServerFiles.get(filename);
			if (recordServerFile == null) {
				// Create new record server file
				recordServerFiles.put(filename, recordServerFile = new RecordServerFile(filename));
				if (show) message("Creating new RecordServerFile for '" + filename + "';" + mode + " " + recordServerFile);
			} else {
				if (show) message("Obtained current RecordServerFile for '" + filename + "';" + mode + " " + recordServerFile);
			}
		}

		//
		//  Append this record session to the file record server
		//
        SessionManager session = recordServerFile.addRecordSession(mode);

        // Tracks only this session's exclusive lock, so it is released only if this session took
        // it.
        boolean haveExclusiveLock = false;

        // Perform retrieve operations
        if (session != null) {
            try {
                int command = 0;
                do {
                    // Each command is one int, sometimes followed by longs; the loop runs until
                    // command 0, and unknown commands are ignored.
                    command = inputStream.readInt();
                    if (command == 1) {
                        // Set exclusive lock
                        if (haveExclusiveLock) {
                            if (show) message("EXCLUSIVE (PRE-EXISTING)");
                            outputStream.writeInt(STATUS_LOCK_OBTAINED);
                            outputStream.flush();
                        } else {
                            if (recordServerFile.setExclusiveLock()) {
                                if (show) message("EXCLUSIVE OBTAINED");
                                outputStream.writeInt(STATUS_LOCK_OBTAINED);
                                outputStream.flush();
                                haveExclusiveLock = true;
                            } else {
                                // Respond
                                if (show) message("EXCLUSIVE REJECTED");
                                outputStream.writeInt(STATUS_LOCK_REJECTED);
                                outputStream.flush();
                            }
                        }
                    } else if (command == 2) {
                        // Clear exclusive lock
                        if (show) message("UN-EXCLUSIVE");
                        // Only the holder clears the lock; clearing it here never sends a reply.
                        if (haveExclusiveLock) {
                            recordServerFile.clearExclusiveLock();
                            haveExclusiveLock = false;
                        }
                    } else if (command == 3) {
                        // Lock a record
                        long recordNumber = inputStream.readLong();

                        // See if record is locked
				        int notifyResult = recordServerFile.lock(session, recordNumber);

						// These flags only feed the log text; the client receives the full status
						// as one int.
						boolean show_record = (notifyResult & STATUS_RECORD_CHANGED)  != 0;
						boolean show_file   = (notifyResult & STATUS_FILE_CHANGED)    != 0;

						if ((notifyResult & STATUS_LOCK_OBTAINED)  != 0) {
							// Obtained, write status to client
                            outputStream.writeInt(notifyResult);
                            outputStream.flush();

							// Yield locks if single set..
							if (single && recordNumber >= 0) {
								if (show) message("UNLOCK ALL BUT " + recordNumber);
								recordServerFile.unlockAllBut(session, recordNumber);
							}

							if (show) message("LOCK " + recordNumber + " OBTAINED (" + (show_record ? "R" : "") + (show_file ? "F" : "") + ")");
						} else {
							// Reject request
                            outputStream.writeInt(notifyResult);
                            outputStream.flush();
							if (show) message("LOCK " + recordNumber + " REJECTED (" + (show_record ? "R" : "") + (show_file ? "F" : "") + ")");
						}
					} else if (command == 4) {
						// Unlock a record
						long recordNumber = inputStream.readLong();
                        if (show) message("UNLOCK " + recordNumber);
                        // No reply is sent for unlock, unlock-all or close.
                        recordServerFile.unlock(session, recordNumber);
                    } else if (command == 5 || command == 0) {
                        // Unlock all (0 also closes the session)
                        if (show) message("UNLOCK ALL");
                        // Command 0 frees the locks and also ends the loop below, but it does not
                        // clear an exclusive lock held by this session.
                        recordServerFile.unlockSession(session);
                    } else if (command == 6) {
                        // Blocking lock with timeout
                        long recordNumber = inputStream.readLong();
                        // The timeout is in milliseconds and caps how long this thread blocks
                        // before it answers.
                        long timeoutDelay = inputStream.readLong();

                        // See if record is locked
                        int notifyResult = recordServerFile.lock(session, recordNumber, timeoutDelay);

						boolean show_record = (notifyResult & STATUS_RECORD_CHANGED)  != 0;
						boolean show_file   = (notifyResult & STATUS_FILE_CHANGED)    != 0;

                        if ((notifyResult & STATUS_LOCK_OBTAINED)  != 0) {
							// Obtained, write status to client
                            outputStream.writeInt(notifyResult);
                            outputStream.flush();

                            // Yield locks if single set..
							if (single && recordNumber >= 0) {
								if (show) message("UNLOCK ALL BUT " + recordNumber);
								recordServerFile.unlockAllBut(session, recordNumber);
                            }

							if (show) message("BLOCKING LOCK " + recordNumber + " OBTAINED (" + (show_record ? "R" : "") + (show_file ? "F" : "") + ")");
						} else {
							// Reject request
                            outputStream.writeInt(notifyResult);
                            outputStream.flush();
                            if (show) message("BLOCKING LOCK " + recordNumber + " REJECTED (" + (show_record ? "R" : "") + (show_file ? "F" : "") + ")");
                        }
					}
				} while (command != 0);
			} catch (Exception e) {
				// Exception, clear locks and exit
				if (haveExclusiveLock) recordServerFile.clearExclusiveLock();
			}
		}

        //
        //  End the session
        //
        recordServerFile.removeSession(session);
    }
} // END: public class RecordServer
