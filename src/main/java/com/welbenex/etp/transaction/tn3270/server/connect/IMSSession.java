package com.welbenex.etp.transaction.tn3270.server.connect;

import com.welbenex.etp.transaction.tn3270.server.Session;
import com.welbenex.etp.transaction.tn3270.server.SessionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A client of the IMS Connect port (ImsConnectPort). No message processing region runs IMS
 * transactions in this program, so a request is logged and the connection closed (a stand-in,
 * named in the README).
 */
public class IMSSession extends Session {

	private static final Logger LOG = Logger.getLogger(IMSSession.class.getName());

	public IMSSession(SocketChannel channel, SessionHandler<IMSSession> sessionHandler) throws IOException {
		super(channel, sessionHandler);
	}

	@Override
	public void receive(ReadableByteChannel channel) throws IOException {
		resetIdleTime();
		// At most 4096 bytes are read, once. The content is dropped and only its length is logged.
		int read = channel.read(ByteBuffer.allocate(4096));
		if (read > 0) {
			LOG.log(Level.WARNING, "IMS Connect request of {0} bytes from {1}: no message processing region",
					new Object[] {read, getRemoteAddress()});
		}
		// The connection is closed after the first read, whatever it gave: data, nothing (0) or
		// end of stream (-1).
		close();
	}
}
