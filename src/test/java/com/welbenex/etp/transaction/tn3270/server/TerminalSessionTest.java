/*
 * Drives a TerminalSession end to end over a real socket. A SocketServer on a free port registers
 * each accepted channel as a TerminalSession with a running SessionHandler, and the test plays the
 * 3270 emulator on a client Socket. Each test first calls negotiate, which must match the server's
 * TN3270E negotiation byte for byte and returns the sign-on screen. signOn then sends an Enter
 * carrying the two fields, and screen reads the next record. Setup initialises configuration,
 * endpoint and security before the handler and server start; teardown closes the client socket,
 * then stops the server and the handler.
 */
package com.welbenex.etp.transaction.tn3270.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.mfs.CursorPosition;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A terminal session through the server's socket, wired as TMServer.start wires it: TN3270E
 * negotiation, the sign-on screen, the sign-on and the start screen.
 */
class TerminalSessionTest {

	/**
	 * Telnet command bytes: IAC introduces a command, SB and SE bracket a subnegotiation, and EOR
	 * ends a 3270 record; 40 is the TN3270E option.
	 */
	private static final byte IAC = (byte) 255;
	private static final byte SB = (byte) 250;
	private static final byte SE = (byte) 240;
	private static final byte EOR = (byte) 239;
	private static final byte TN3270E = 40;
	/**
	 * EBCDIC code page 037, used to encode typed fields and to decode screens.
	 */
	private static final Charset EBCDIC = Charset.forName("Cp037");

	private SessionHandler<TerminalSession> handler;
	private SocketServer server;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/**
	 * Binding port 0 lets the system choose an unused port; the probe socket closes before the
	 * number is returned, so the port can be bound again.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@BeforeEach
	void connect() throws Exception {
		// Creates the configuration instance before getInstance is used on the next line.
		ConfigurationHandler.getInitInstance();
		// the transaction platform is not reached: nothing listens at this endpoint
		ConfigurationHandler.getInstance().setEtpEndpoint("http://127.0.0.1:" + freePort() + "/servlet");
		SecurityController.getInstance().initialize();
		handler = new SessionHandler<TerminalSession>();
		handler.start();
		int port = freePort();
		// Each accepted channel becomes a TerminalSession registered with the handler started
		// above.
		server = new SocketServer(new SocketService(port) {
			@Override
			void createSession(SocketChannel channel) throws IOException {
				handler.register(new TerminalSession(channel, handler));
			}
		});
		server.start();
		socket = new Socket("127.0.0.1", port);
		// Reads time out after 10 seconds, so a server that stops sending fails the test instead
		// of hanging it.
		socket.setSoTimeout(10000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	@AfterEach
	void close() throws Exception {
		socket.close();
		server.shutdown();
		handler.shutdown();
	}

	/**
	 * Returns every byte read, including any before the marker, up to and including IAC followed
	 * by last (SE for a subnegotiation, EOR for a record); a closed stream before the marker is an
	 * IOException.
	 */
	private byte[] readUntil(byte last) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int previous = 0;
		int b;
		while ((b = in.read()) >= 0) {
			data.write(b);
			if (previous == 0xFF && b == (last & 0xFF)) {
				return data.toByteArray();
			}
			previous = b;
		}
		throw new IOException("connection closed");
	}

	private void send(int... data) throws IOException {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Narrows each int to a byte, so 255 becomes IAC and each char argument becomes its
			// low byte.
			bytes[i] = (byte) data[i];
		}
		send(bytes, bytes.length);
	}

	/** TN3270E as a 3270 emulator negotiates it; returns the first screen. */
	private String negotiate() throws IOException {
		// The server opens with IAC DO TN3270E.
		assertArrayEquals(new byte[] {IAC, (byte) 253, TN3270E}, in.readNBytes(3));
		// IAC WILL TN3270E accepts the option.
		send(IAC, (byte) 251, TN3270E);
		// The server asks for the device type: DEVICE-TYPE (2) SEND (8).
		assertArrayEquals(new byte[] {IAC, SB, TN3270E, 8, 2, IAC, SE}, readUntil(SE));
		// DEVICE-TYPE (2) REQUEST (7) for IBM-3278-2-E, a model 2 terminal with extended
		// attributes.
		send(IAC, SB, TN3270E, 2, 7, 'I', 'B', 'M', '-', '3', '2', '7', '8', '-', '2', '-', 'E', IAC, SE);
		// The reply is DEVICE-TYPE IS with the type and more; only the type is checked, read as
		// ASCII since TN3270E sends it in ASCII.
		String deviceType = new String(readUntil(SE), StandardCharsets.US_ASCII);
		assertTrue(deviceType.contains("IBM-3278-2-E"), deviceType);
		// the emulator asks for RESPONSES, the server for no function, the emulator agrees
		send(IAC, SB, TN3270E, 3, 7, 2, IAC, SE);
		// 3 is FUNCTIONS and 7 is REQUEST; the emulator's FUNCTIONS IS (4) with an empty list ends
		// the negotiation, and the sign-on screen follows as the first record.
		assertArrayEquals(new byte[] {IAC, SB, TN3270E, 3, 7, IAC, SE}, readUntil(SE));
		send(IAC, SB, TN3270E, 3, 4, IAC, SE);
		return screen();
	}

	private String screen() throws IOException {
		// The whole record is decoded, header and 3270 orders included, so the tests search it
		// with contains rather than compare fields.
		return new String(readUntil(EOR), EBCDIC);
	}

	/** Enter with user id and password typed into the sign-on screen. */
	private void signOn(String user, String password) throws IOException {
		ByteBuffer input = ByteBuffer.allocate(200);
		// Five zero bytes form the TN3270E header for 3270 data, then AID 0x7D (Enter) and the
		// cursor address.
		input.put(new byte[] {0, 0, 0, 0, 0, 0x7D});
		// The cursor is reported in the password field, at FMT row 6, column 21.
		CursorPosition.fromFMT(6, 21).to32DataStream(input);
		// 0x11 is Set Buffer Address; the user id that follows belongs to the field at row 5,
		// column 21.
		input.put((byte) 0x11);
		CursorPosition.fromFMT(5, 21).to32DataStream(input);
		input.put(user.getBytes(EBCDIC));
		input.put((byte) 0x11);
		CursorPosition.fromFMT(6, 21).to32DataStream(input);
		input.put(password.getBytes(EBCDIC));
		// IAC EOR ends the record; only the bytes up to position are sent, not the whole 200-byte
		// buffer.
		input.put(new byte[] {IAC, EOR});
		send(input.array(), input.position());
	}

	private void send(byte[] data, int length) throws IOException {
		out.write(data, 0, length);
		out.flush();
	}

	@Test
	void signOnLeadsToTheStartScreen() throws Exception {
		String signOn = negotiate();
		assertTrue(signOn.contains("SIGN ON"), signOn);
		assertTrue(signOn.contains("User id"), signOn);

		signOn("JANE", "secret");
		String start = screen();
		assertTrue(start.contains("Enter a transaction id and its data:"), start);
	}

	@Test
	void signOnWithoutUserIdIsRefused() throws Exception {
		negotiate();

		signOn("", "secret");
		String refused = screen();
		assertTrue(refused.contains("SIGN ON"), refused);
		assertTrue(refused.contains("user id or password invalid"), refused);
	}

	@Test
	void signOnSendsNothingAfterTheStartScreen() throws Exception {
		negotiate();
		signOn("JANE", "secret");
		String start = screen();

		// CLEAR on the start screen shows it afresh: the next screen is the same start screen
		send(0, 0, 0, 0, 0, 0x6D, IAC, EOR);
		// The CLEAR record sent above is a TN3270E header followed by AID 0x6D, with no cursor or
		// fields; the reply must equal the start screen byte for byte.
		assertEquals(start, screen());
	}
}
