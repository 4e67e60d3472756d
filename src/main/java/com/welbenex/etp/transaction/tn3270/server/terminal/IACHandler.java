package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.IACException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The telnet negotiation of a terminal session: TN3270E (RFC 2355: device type, LU name, no
 * functions), or else TN3270 (RFC 1576: terminal type, end of record, binary). Also keeps the LU
 * names in use: a terminal without one gets a name of its own; a name asked for that is in use is
 * made unique (setting MakeLunUnique) or shared by at most MaxLunSessions sessions.
 */
public class IACHandler {

	/** The state of the negotiation after a telnet command sequence of the terminal. */
	public enum State {
		negotiating, negotiationSuccessful, negotationFailed
	}

	private static final Logger LOG = Logger.getLogger(IACHandler.class.getName());

	private static final byte IAC = (byte) 255;
	private static final byte DONT = (byte) 254;
	private static final byte DO = (byte) 253;
	private static final byte WONT = (byte) 252;
	private static final byte WILL = (byte) 251;
	private static final byte SB = (byte) 250;
	private static final byte SE = (byte) 240;

	private static final byte BINARY = 0;
	private static final byte TERMINAL_TYPE = 24;
	private static final byte END_OF_RECORD = 25;
	private static final byte TN3270E = 40;

	private static final byte TT_IS = 0;
	private static final byte TT_SEND = 1;

	private static final byte E_CONNECT = 1;
	private static final byte E_DEVICE_TYPE = 2;
	private static final byte E_FUNCTIONS = 3;
	private static final byte E_IS = 4;
	private static final byte E_REASON = 5;
	private static final byte E_REJECT = 6;
	private static final byte E_REQUEST = 7;
	private static final byte E_SEND = 8;
	private static final byte REASON_DEVICE_IN_USE = 1;
	private static final byte REASON_INV_DEVICE_TYPE = 4;

	/** The 3270 display types (IBM-3278-2, IBM-3279-4-E ...); 3287 is a printer. */
	private static final String DISPLAY_TYPE = "IBM-327";
	private static final String PRINTER_TYPE = "IBM-3287";

	/** Terminal options agreed in TN3270: the terminal will and does EOR and BINARY. */
	private static final int ALL_PLAIN_OPTIONS = 0xF;

	/**
	 * When a cut-off command grows past this many bytes, the IACException is passed on instead of
	 * waiting for more.
	 */
	private static final int MAX_CUT_OFF = 4096;

	/**
	 * Shared by all sessions: it counts the sessions using each LU name. All access is under its
	 * own monitor.
	 */
	private static final Map<String, Integer> LU_NAMES_IN_USE = new HashMap<String, Integer>();
	/**
	 * Counts up across all sessions. Only the last four digits are used, so numbers come round
	 * again after 10000, and the loop skips names in use.
	 */
	private static final AtomicInteger LU_COUNTER = new AtomicInteger();

	/** The start of a command that the terminal has not sent in full yet. */
	private byte[] cutOff;
	private boolean tn3270e;
	private boolean negotiated;
	private String luName;
	private String terminalType;
	private int plainOptions;

	public void sendInitalData(TerminalSession session) throws IOException {
		send(session, IAC, DO, TN3270E);
	}

	/**
	 * Answers the telnet commands in the buffer; a command cut off at its end is kept until the
	 * rest arrives.
	 *
	 * @throws IACException when more than a buffer full of bytes makes no complete command
	 */
	public State processIAC(TerminalSession session, ByteBuffer data) throws IACException, IOException {
		ByteBuffer buffer = data;
		if (cutOff != null) {
			// Joins the kept start with the new bytes so that a command split across reads is
			// parsed whole.
			buffer = ByteBuffer.allocate(cutOff.length + data.remaining()).put(cutOff).put(data);
			buffer.flip();
			cutOff = null;
		}
		State state = State.negotiating;
		while (buffer.hasRemaining()) {
			int start = buffer.position();
			// Bytes outside telnet commands are skipped.
			if (buffer.get() != IAC) {
				continue;
			}
			State result;
			try {
				byte command = next(buffer);
				result = State.negotiating;
				if (command == SB) {
					result = subnegotiation(session, subnegotiationData(buffer));
				} else if (command == WILL || command == WONT || command == DO || command == DONT) {
					result = option(session, command, next(buffer));
				}
			} catch (IACException e) {
				// Everything from the command's IAC to the end is kept, so the next call parses it
				// again.
				cutOff = new byte[buffer.limit() - start];
				buffer.position(start);
				buffer.get(cutOff);
				if (cutOff.length > MAX_CUT_OFF) {
					throw e;
				}
				break;
			}
			// A failure overrides every other result. Otherwise the first result other than
			// negotiating is kept, and later successes do not change it.
			if (result == State.negotationFailed || state == State.negotiating) {
				state = result;
			}
		}
		return state;
	}

	private State option(TerminalSession session, byte command, byte option) throws IOException {
		boolean yes = command == WILL || command == DO;
		if (option == TN3270E) {
			if (command == WILL) {
				// The terminal accepts TN3270E: ask for its device type.
				send(session, IAC, SB, TN3270E, E_SEND, E_DEVICE_TYPE, IAC, SE);
			} else if (command == WONT) {
				// Without TN3270E, fall back to TN3270 by asking for the terminal type.
				send(session, IAC, DO, TERMINAL_TYPE);
			}
		} else if (option == TERMINAL_TYPE) {
			if (command == WILL) {
				send(session, IAC, SB, TERMINAL_TYPE, TT_SEND, IAC, SE);
			} else if (command == WONT) {
				LOG.fine("terminal sends no terminal type");
				return State.negotationFailed;
			}
		} else if (option == END_OF_RECORD || option == BINARY) {
			if (!yes) {
				// Refusing EOR or BINARY fails only plain TN3270. Once TN3270E is agreed, the
				// refusal is ignored.
				return tn3270e ? State.negotiating : State.negotationFailed;
			}
			// Bit 0 is WILL BINARY, bit 1 DO BINARY, bit 2 WILL EOR and bit 3 DO EOR. All four
			// together give 0xF. E.g. DO END_OF_RECORD sets 4 << 1 = 8.
			plainOptions |= (option == BINARY ? 1 : 4) << (command == WILL ? 0 : 1);
			return plainDone();
		} else if (command == WILL) {
			// Any other option is refused, whichever side offers it.
			send(session, IAC, DONT, option);
		} else if (command == DO) {
			send(session, IAC, WONT, option);
		}
		return State.negotiating;
	}

	private State subnegotiation(TerminalSession session, byte[] data) throws IOException {
		if (data.length >= 2 && data[0] == TERMINAL_TYPE && data[1] == TT_IS) {
			String type = ascii(data, 2, data.length);
			if (!type.toUpperCase(Locale.ROOT).startsWith(DISPLAY_TYPE)) {
				LOG.log(Level.FINE, "terminal type {0} is no 3270 display", type);
				return State.negotationFailed;
			}
			// A name held from an earlier negotiation of this session is given back first, so each
			// session counts once.
			if (luName != null) {
				releaseLuName(luName);
			}
			// A TN3270 terminal cannot ask for a name, so it always gets a generated LUnnnn name.
			luName = assignLuName(null);
			terminalType = type;
			send(session, IAC, DO, END_OF_RECORD, IAC, WILL, END_OF_RECORD, IAC, DO, BINARY, IAC, WILL, BINARY);
			return plainDone();
		}
		if (data.length < 3 || data[0] != TN3270E) {
			return State.negotiating;
		}
		if (data[1] == E_DEVICE_TYPE && data[2] == E_REQUEST) {
			int end = 3;
			// The device type runs up to CONNECT, after which the LU name follows, or up to a zero
			// byte.
			while (end < data.length && data[end] != E_CONNECT && data[end] != 0) {
				end++;
			}
			String type = ascii(data, 3, end);
			String upper = type.toUpperCase(Locale.ROOT);
			// Printers and types other than 3270 displays are rejected, and so is a type ending in
			// a zero byte.
			if (!upper.startsWith(DISPLAY_TYPE) || upper.startsWith(PRINTER_TYPE) || (end < data.length && data[end] == 0)) {
				send(session, concat(new byte[] {IAC, SB, TN3270E, E_DEVICE_TYPE, E_REJECT, E_REASON,
						REASON_INV_DEVICE_TYPE, IAC, SE}));
				return State.negotiating;
			}
			// Without CONNECT no name is asked for, and one is generated.
			String requested = end < data.length ? ascii(data, end + 1, data.length) : null;
			String name = assignLuName(requested);
			// null means the name already has MaxLunSessions sessions.
			if (name == null) {
				send(session, IAC, SB, TN3270E, E_DEVICE_TYPE, E_REJECT, E_REASON, REASON_DEVICE_IN_USE, IAC, SE);
				return State.negotiating;
			}
			if (luName != null) {
				releaseLuName(luName);
			}
			luName = name;
			terminalType = type;
			send(session, concat(new byte[] {IAC, SB, TN3270E, E_DEVICE_TYPE, E_IS}, type.getBytes(StandardCharsets.US_ASCII),
					new byte[] {E_CONNECT}, name.getBytes(StandardCharsets.US_ASCII), new byte[] {IAC, SE}));
			return State.negotiating;
		}
		// Functions are handled only after the device type has got an LU name.
		if (data[1] == E_FUNCTIONS && luName != null) {
			// no TN3270E function (responses, bind image, SCS, SYSREQ) is offered
			if (data[2] == E_REQUEST && data.length > 3) {
				send(session, IAC, SB, TN3270E, E_FUNCTIONS, E_REQUEST, IAC, SE);
				return State.negotiating;
			}
			if (data[2] == E_REQUEST) {
				send(session, IAC, SB, TN3270E, E_FUNCTIONS, E_IS, IAC, SE);
			} else if (data.length > 3) {
				return State.negotationFailed;
			}
			tn3270e = true;
			return done();
		}
		return State.negotiating;
	}

	private State plainDone() {
		// Plain TN3270 ends when all four option bits are set and the terminal type is known.
		return plainOptions == ALL_PLAIN_OPTIONS && terminalType != null && !tn3270e ? done() : State.negotiating;
	}

	private State done() {
		// Only the first completion reports success. Later ones return negotiating.
		if (negotiated) {
			return State.negotiating;
		}
		negotiated = true;
		LOG.log(Level.FINE, "negotiated {0} {1} as LU {2}", new Object[] {tn3270e ? "TN3270E" : "TN3270",
				terminalType, luName});
		return State.negotiationSuccessful;
	}

	public boolean is3270e() {
		return tn3270e;
	}

	public String getLuName() {
		return luName;
	}

	/** Gives the LU name free when the terminal disconnects. */
	public void lunDisconnected() {
		if (luName != null) {
			releaseLuName(luName);
			luName = null;
		}
	}

	/**
	 * A new name for a terminal that asks for none; the name asked for, made unique or shared as
	 * the settings say; null when it is used by MaxLunSessions sessions already.
	 */
	private static String assignLuName(String requested) {
		ConfigurationHandler config = ConfigurationHandler.getInstance();
		synchronized (LU_NAMES_IN_USE) {
			// Names are compared trimmed and in upper case, e.g. " term1 " asks for TERM1.
			String name = requested == null ? null : requested.trim().toUpperCase(Locale.ROOT);
			if (name == null || name.isEmpty() || (LU_NAMES_IN_USE.containsKey(name) && config.isMakeLunUnique())) {
				// A name made unique keeps up to four characters of the name asked for plus four
				// digits, e.g. TERMINAL in use gives TERM0007.
				String prefix = name == null || name.isEmpty() ? "LU" : name.substring(0, Math.min(4, name.length()));
				do {
					name = prefix + String.format("%04d", LU_COUNTER.incrementAndGet() % 10000);
				} while (LU_NAMES_IN_USE.containsKey(name));
			}
			int sessions = LU_NAMES_IN_USE.getOrDefault(name, 0);
			// A MaxLunSessions of zero or less sets no limit.
			if (config.getMaxLunSessions() > 0 && sessions >= config.getMaxLunSessions()) {
				return null;
			}
			LU_NAMES_IN_USE.put(name, sessions + 1);
			return name;
		}
	}

	private static void releaseLuName(String name) {
		synchronized (LU_NAMES_IN_USE) {
			Integer sessions = LU_NAMES_IN_USE.get(name);
			// Releasing a name that is not held changes nothing.
			if (sessions != null && sessions > 1) {
				LU_NAMES_IN_USE.put(name, sessions - 1);
			} else {
				LU_NAMES_IN_USE.remove(name);
			}
		}
	}

	private static byte next(ByteBuffer buffer) throws IACException {
		if (!buffer.hasRemaining()) {
			// The exception marks a command that goes on in the next read.
			throw new IACException("telnet command cut off");
		}
		return buffer.get();
	}

	/** The bytes up to IAC SE, a doubled IAC read as one 255 byte. */
	private static byte[] subnegotiationData(ByteBuffer buffer) throws IACException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true) {
			byte b = next(buffer);
			// IAC IAC gives one 255 byte. IAC followed by anything other than SE also keeps just
			// the byte after it.
			if (b == IAC) {
				byte after = next(buffer);
				if (after == SE) {
					return data.toByteArray();
				}
				data.write(after);
			} else {
				data.write(b);
			}
		}
	}

	private static String ascii(byte[] data, int from, int to) {
		return new String(data, from, to - from, StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part, 0, part.length);
		}
		return all.toByteArray();
	}

	private static void send(TerminalSession session, byte... data) throws IOException {
		session.send(ByteBuffer.wrap(data));
	}
}
