/*
 * Runs a TCP record-lock server. main reads options and a port, serve opens one shared
 * ServerSocket and starts the first RecordServer thread. Each thread accepts a single client,
 * starts a fresh thread to wait for the next one, and then serves its own client alone. An
 * admitted client is the IPv4 loopback address or a match in the host list; it sends a file name,
 * an open mode and then a stream of integer commands, and all sessions naming the same file share
 * one RecordServerFile from the static table. A negative mode ends the whole process, which is how
 * the stop option works.
 */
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

public class RecordServer extends Thread {

	public static final int DEFAULT_SERVER_PORT = 6586;
	public static final boolean debugMode = false;

	private static boolean serviceMode = false;

	public static final int OPEN_MANUAL = 0x2000; // 8192
	public static final int OPEN_AUTOMATIC = 0x4000; // 16384

	/**
	 * When this bit is clear in the mode, a session keeps only its newest record lock; for example
	 * mode 0x2000 is single, while 0x12000 is multiple.
	 */
	public static final int OPEN_MULTIPLE = 0x10000; // 65536.

	/**
	 * Union of the open-mode bits: 0x2000 | 0x4000 | 0x10000 = 0x16000.
	 */
	public static final int OPEN_RECORD_MODES = OPEN_MANUAL | OPEN_AUTOMATIC | OPEN_MULTIPLE; // 90112

	// status bits
	public static final int STATUS_LOCK_REJECTED = 0x0;
	/**
	 * Bits of the int that lock returns and the server writes back to the client. REJECTED is 0,
	 * meaning no bit is set, and bits combine, so 5 means the lock was obtained and the record
	 * changed.
	 */
	public static final int STATUS_LOCK_OBTAINED = 0x1;
	public static final int STATUS_FILE_CHANGED = 0x2;
	public static final int STATUS_RECORD_CHANGED = 0x4;
	public static final int STATUS_ERROR_UNKNOWN = 0x8;
	public static final int STATUS_TOO_MANY = 0x10;

	/**
	 * Set by the verbose and quiet options; every log line is printed only when this is true.
	 */
	private static boolean show = false;
	/**
	 * When true, serve keeps the starting thread reading commands from standard input instead of
	 * returning.
	 */
	private static boolean consoleMode = true;

	/**
	 * Lets serve show a dialog when the port cannot be opened.
	 */
	private static boolean visibleExit = false;

	/**
	 * Holds every command-line argument, option words and port number included. A client is
	 * admitted if any entry equals its address or host name, ignoring case, or if an entry is ANY.
	 */
	private static String[] acceptableHosts = null;

	private static void verbose(String message) {
		if (show) {
			System.out.println(message);
		}
	}

	/**
	 * Like verbose, but each line is prefixed with this thread's session number.
	 */
	private void message(String message) {
		if (show) {
			System.out.println(session + ": " + message);
		}
	}

	/**
	 * Returns true only when OK is pressed; in Swing, YES_OPTION and OK_OPTION have the same
	 * value.
	 */
	private static boolean visiblePrompt(String msg) {
		int result = JOptionPane.showConfirmDialog(null, msg, msg, JOptionPane.OK_CANCEL_OPTION);

		return (result == JOptionPane.YES_OPTION);
	}

	/**
	 * Entry point for a hosting wrapper. serviceMode forces non-console mode, and when eclipse is
	 * set a dialog asks for confirmation, exiting at once on Cancel. It then either stops a server
	 * on the default port or starts one with params.
	 */
	public static void service(boolean shutdown, boolean eclipse, String[] params) {
		serviceMode = true;
		visibleExit = eclipse;
		if (shutdown) {
			if (eclipse && !visiblePrompt("Shutting down Record Server...")) {
				System.exit(0);
				return;
			}
			shutdown(DEFAULT_SERVER_PORT);
			System.exit(0);
		} else {
			if (eclipse && !visiblePrompt("Initializing Record Server...")) {
				System.exit(0);
				return;
			}
			main(params);
		}
	}

	public static void main(String[] args) {
		int serverPort = DEFAULT_SERVER_PORT;

		String arg = null;
		if (serviceMode) {
			// Set before the loop so that a later console option can still override it.
			consoleMode = false;
		}
		// Options are handled in order, so the port must come before stop. For example, "7000
		// stop" stops port 7000, while "stop 7000" stops the default port because shutdown exits
		// before 7000 is read.
		for (int i = 0; i < args.length; i++) {
			arg = args[i];
			if (arg == null) {

			} else if (arg.equalsIgnoreCase("quiet")) {
				show = false;
			} else if (arg.equalsIgnoreCase("verbose")) {
				show = true;
			} else if (arg.equalsIgnoreCase("daemon") || arg.equalsIgnoreCase("demon")) {
				consoleMode = false;
			} else if (arg.equalsIgnoreCase("console")) {
				consoleMode = true;
			} else if (arg.equalsIgnoreCase("quit") || arg.equalsIgnoreCase("exit")
					|| arg.equalsIgnoreCase("stop") || arg.equalsIgnoreCase("shutdown")) {
				shutdown(serverPort);
			} else if (arg.equalsIgnoreCase("help") || arg.equals("?")) {
				System.out.println("RecordServer [options] [server_port_#]");
				System.out.println("");
				System.out.println("Options: quiet, verbose, daemon, console, stop, help, {server-port-number}");
			} else {
				// Any other argument is tried as a port number. A word that fails to parse is
				// dropped here but stays in the host list.
				try {
					serverPort = Integer.parseInt(args[i].trim());
				} catch (Exception ex) {

				}
			}
		}
		acceptableHosts = args;

		verbose("Elastic COBOL Record Server");
		verbose("Copyright (C) 2010-2026 Heirloom Computing Inc.  All Rights Reserved.");
		verbose("");
		verbose("Starting server on port " + serverPort + "...");

		serve(serverPort);
	}

	/**
	 * Connects to the local server and sends the same handshake a client sends, with file name
	 * quit and mode -1. The negative mode makes the receiving thread exit its process, and this
	 * process exits too, even if the connection failed.
	 */
	private static void shutdown(int serverPort) {

		try {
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
		System.exit(0);
	}

	/**
	 * Shared by all threads; each thread accepts exactly one connection from it.
	 */
	private static ServerSocket ssocket = null;
	private static int sessionCounter = 0;

	private int session = 0;
	private Socket socket = null;

	/**
	 * Any earlier ServerSocket is closed first. A failure to open the port, such as a server
	 * already running on it, ends the process.
	 */
	public static void serve(int serverPort) {
		try {
			if (ssocket != null) {
				ssocket.close();
				ssocket = null;
			}
			ssocket = new ServerSocket(serverPort);
			ssocket.setSoTimeout(0); // No timeout on accept.
		} catch (IOException e) {
			verbose("ERROR: Could not open ServerSocket: " + e);

			if (visibleExit) {
				JOptionPane.showMessageDialog(null, "Record Server Already Executing\nMust Shutdown Before Start");
			}
			System.exit(0);
			return;
		}
		verbose("ServerSocket successfully opened.");
		// Starts the first acceptor thread; each later acceptor is started by the thread before it
		// in run.
		new RecordServer().start();

		// In daemon mode this method returns, and the non-daemon acceptor thread keeps the process
		// alive.
		if (!consoleMode) {
			return;
		}

		try {
			BufferedReader d = new BufferedReader(new InputStreamReader(System.in));
			boolean quit = false;
			// A line starting with E, X or Q, or the end of input, ends the loop and then the
			// process. A line starting with V prints version information, and every line is
			// echoed.
			do {
				String line = d.readLine();
				if (line != null) {
					line = line.toUpperCase();
					if (line.startsWith("E") || line.startsWith("X") || line.startsWith("Q")) {
						quit = true;
					}
					if (line.startsWith("V")) {
						Version.outputVersion();
					}
				} else {
					quit = true; // end of console input
				}
				System.out.println("ConsoleCommand> " + line);
			} while (!quit);
		} catch (Exception e) {

		}

		System.exit(0);
	}

	private DataInputStream is;
	private DataOutputStream os;

	public void run() {
		// Created before accept so that it can be started either after a successful accept or from
		// the catch block; this way each thread starts one successor.
		RecordServer pool = new RecordServer();
		try {
			// Session numbers come from a static counter and are used only to tag log lines.
			sessionCounter++;
			session = sessionCounter;

			if (show) {
				message("Session Waiting on Connection");
			}
			socket = ssocket.accept();
			socket.setSoTimeout(0);
			socket.setTcpNoDelay(true);

			pool.start();

			InetAddress inetAddress = socket.getInetAddress();

			if (show) {
				message("Session Verifying Connection to " + inetAddress);
			}

			byte[] address = inetAddress.getAddress();

			boolean accepted;
			if ((address[0] == 127) && (address[1] == 0) && (address[2] == 0) && (address[3] == 1)) {
				message("Local Host Connection Accepted");
			} else {
				accepted = false;
				if (acceptableHosts != null) {
					for (int i = 0; i < acceptableHosts.length; i++) {
						if (acceptableHosts[i].equalsIgnoreCase(inetAddress.getHostAddress())
								|| acceptableHosts[i].equalsIgnoreCase(inetAddress.getHostName())) {
							accepted = true;
						} else if (acceptableHosts[i].equalsIgnoreCase("ANY")) {
							accepted = true;
						}
					}
				}
				// With no match, or with no list, the socket is closed and the thread ends without
				// reading the handshake.
				if (!accepted) {
					message("Connection refused to " + inetAddress + ".");
					socket.close();
					return;
				}
			}
			is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			if (show) {
				message("Session established.");
			}

			try {
				// Handshake: a UTF file name, then an int open mode, the same pair that shutdown
				// sends.
				String filename = is.readUTF();
				int mode = is.readInt();

				serve(mode, filename);

				if (show) {
					message("Session is closed.");
				}
			} catch (Exception e) {
			} // Ignore any errors.

			// Each close has its own try, so a failure in one does not skip the others.
			try {
				is.close();
			} catch (Exception ex) {
			}
			try {
				os.flush();
				os.close();
			} catch (Exception ex) {
			}
			try {
				socket.close();
			} catch (Exception ex) {
			}
		} catch (Exception e) {
			// If accept failed before the successor was started, start it now so that the server
			// keeps accepting.
			if (pool.getState() == Thread.State.NEW) {
				pool.start();
			}
		} // Ignore any errors.
	}

	/**
	 * One RecordServerFile per file name, shared by every session; lookup and insertion are
	 * synchronized on the table itself.
	 */
	private static Hashtable<String, RecordServerFile> recordServerFiles = new Hashtable<String, RecordServerFile>();

	public void serve(int mode, String filename) {
		// A negative mode is the shutdown request and ends the process.
		if (mode < 0) {
			System.exit(0);
		}

		boolean single = (mode & OPEN_MULTIPLE) == 0;

		RecordServerFile recordServerFile = null;

		synchronized (recordServerFiles) {
			recordServerFile = recordServerFiles.get(filename);
			if (recordServerFile == null) {
				recordServerFiles.put(filename, recordServerFile = new RecordServerFile(filename));
				if (show) {
					message("Creating new RecordServerFile for '" + filename + "';" + mode + " " + recordServerFile);
				}
			} else {
				if (show) {
					message("Obtained current RecordServerFile for '" + filename + "';" + mode + " " + recordServerFile);
				}
			}
		}

		// If this returns null, no commands are read and the method goes straight to
		// removeSession.
		SessionManager session = recordServerFile.addRecordSession(mode);

		if (session != null) {
			int command;
			boolean haveExclusiveLock = false;
			try {
				// Command 1 requests the exclusive lock and replies 1 or 0, and 2 releases it.
				// Commands 3 and 6 request a record lock and reply with the status bits. Command 4
				// releases one record, 5 releases all, and 0 releases all and ends the loop.
				// Commands 2, 4, 5 and 0 send no reply and unknown numbers are ignored, so a
				// client should wait for a reply only after 1, 3 or 6.
				do {
					command = is.readInt();
					if (command == 1) { // OPEN-EXCLUSIVE
						// Asking again while already holding the lock succeeds without calling
						// setExclusiveLock a second time.
						if (haveExclusiveLock) {
							if (show) {
								message("EXCLUSIVE (PRE-EXISTING)");
							}
							os.writeInt(1); // Success
							os.flush();
						} else if (recordServerFile.setExclusiveLock()) {
							if (show) {
								message("EXCLUSIVE OBTAINED");
							}
							os.writeInt(1); // Success
							os.flush();
							haveExclusiveLock = true;
						} else {
							if (show) {
								message("EXCLUSIVE REJECTED");
							}
							os.writeInt(0); // Fail
							os.flush();
						}
					} else if (command == 2) { // CLOSE-EXCLUSIVE
						if (show) {
							message("UN-EXCLUSIVE");
						}
						if (haveExclusiveLock) {
							recordServerFile.clearExclusiveLock();
							haveExclusiveLock = false;
						}
					} else if (command == 3) { // START-RECORD-LOCK
						long recordNumber = is.readLong();
						int notifyResult = recordServerFile.lock(session, recordNumber);
						boolean show_record = ((notifyResult & STATUS_RECORD_CHANGED) != 0);
						boolean show_file = ((notifyResult & STATUS_FILE_CHANGED) != 0);
						if ((notifyResult & STATUS_LOCK_OBTAINED) != 0) {
							os.writeInt(notifyResult);
							os.flush();
							// In single mode, a granted lock on a non-negative record releases
							// this session's other record locks, after the reply has been flushed.
							if (single && (recordNumber >= 0)) {
								if (show) {
									message("UNLOCK ALL BUT " + recordNumber);
								}
								recordServerFile.unlockAllBut(session, recordNumber);
							}
							if (show) {
								message("LOCK " + recordNumber + " OBTAINED (" + (show_record ? "R" : "")
										+ (show_file ? "F" : "") + ")");
							}
						} else {
							os.writeInt(notifyResult);
							os.flush();
							if (show) {
								message("LOCK " + recordNumber + " REJECTED (" + (show_record ? "R" : "")
										+ (show_file ? "F" : "") + ")");
							}
						}
					} else if (command == 4) { // END-RECORD-LOCK
						long recordNumber = is.readLong();
						if (show) {
							message("UNLOCK " + recordNumber);
						}
						recordServerFile.unlock(session, recordNumber);
					} else if (command == 5 || command == 0) {
						if (show) {
							message("UNLOCK ALL");
						}
						recordServerFile.unlockSession(session);
					} else if (command == 6) { // START-TIMEOUT-RECORD-LOCK
						// Same as command 3, but a second long is read and passed to lock as a
						// timeout delay.
						long recordNumber = is.readLong();
						long timeoutDelay = is.readLong();
						int notifyResult = recordServerFile.lock(session, recordNumber, timeoutDelay);
						boolean show_record = ((notifyResult & STATUS_RECORD_CHANGED) != 0);
						boolean show_file = ((notifyResult & STATUS_FILE_CHANGED) != 0);
						if ((notifyResult & STATUS_LOCK_OBTAINED) != 0) {
							os.writeInt(notifyResult);
							os.flush();
							if (single && (recordNumber >= 0)) {
								if (show) {
									message("UNLOCK ALL BUT " + recordNumber);
								}
								recordServerFile.unlockAllBut(session, recordNumber);
							}
							if (show) {
								message("BLOCKING LOCK " + recordNumber + " OBTAINED (" + (show_record ? "R" : "")
										+ (show_file ? "F" : "") + ")");
							}
						} else {
							os.writeInt(notifyResult);
							os.flush();
							if (show) {
								message("BLOCKING LOCK " + recordNumber + " REJECTED (" + (show_record ? "R" : "")
										+ (show_file ? "F" : "") + ")");
							}
						}
					}
				} while (command != 0);
				// The exclusive lock is released both after a normal 0 command and when reading
				// fails, for example when the client disconnects.
				if (haveExclusiveLock) {
					recordServerFile.clearExclusiveLock();
				}
			} catch (Exception e) {
				if (haveExclusiveLock) {
					recordServerFile.clearExclusiveLock();
				}
			}
		}
		// Runs whether or not a session was added.
		recordServerFile.removeSession(session);
	}
}
