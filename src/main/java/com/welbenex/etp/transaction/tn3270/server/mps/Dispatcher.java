package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.ThreadPool;
import com.welbenex.etp.transaction.tn3270.server.terminal.HttpHandler;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands messages to message processing and keeps count of the work in progress. The init
 * transaction runs on the transaction platform (FacilityType bms). IMS message processing regions
 * are not part of this program: a terminal message for one is answered with an error message
 * (a stand-in, named in the README).
 */
public final class Dispatcher {

	private static final Logger LOG = Logger.getLogger(Dispatcher.class.getName());
	private static final Dispatcher INSTANCE = new Dispatcher();

	private final Object lock = new Object();
	private int running;

	private Dispatcher() {
	}

	public static Dispatcher getInstance() {
		return INSTANCE;
	}

	private void run(Runnable work) {
		synchronized (lock) {
			running++;
		}
		ThreadPool.getInstance().execute(() -> {
			try {
				work.run();
			} finally {
				synchronized (lock) {
					running--;
					lock.notifyAll();
				}
			}
		});
	}

	public void dispatchMessage(MsgFromInit msg) {
		final ConfigurationHandler config = ConfigurationHandler.getInstance();
		if (!"bms".equalsIgnoreCase(config.getFacilityType())) {
			LOG.log(Level.WARNING, "init transaction {0} not run: no message processing region", msg.getTransaction());
			return;
		}
		run(() -> {
			Map<Object, Object> data = new HashMap<Object, Object>();
			data.put("transid", msg.getTransaction());
			HttpHandler http = new HttpHandler();
			try {
				List<String> answer = http.messageFromTerminal(data, config.getEtpEndpoint(), "GET");
				LOG.log(Level.INFO, "init transaction {0}: HTTP status {1}",
						new Object[] {msg.getTransaction(), answer.get(0)});
			} catch (Exception e) {
				LOG.log(Level.WARNING, "init transaction " + msg.getTransaction() + " failed", e);
			} finally {
				http.getExecutor().shutdown();
			}
		});
	}

	/**
	 * A message entered at a terminal outside the transaction platform's facility: no message
	 * processing region runs it, the terminal is told so.
	 */
	public void dispatchMessage(MpsMsgSource source, MSG msg) throws SendException {
		String transaction = msg.getContentOfFirstField().trim().split(" ", 2)[0];
		LOG.log(Level.WARNING, "{0}: no message processing region for transaction {1}",
				new Object[] {source.getName(), transaction});
		source.sendErrorMsg("No message processing region for transaction " + transaction);
	}

	/** Nothing is queued for a terminal, so nothing is left to drop. */
	public void terminalDisconnected(TerminalSession session) {
		LOG.log(Level.FINE, "terminal {0} disconnected", session.getName());
	}

	/** Waits until the dispatched work has ended. */
	public void waitForIdle() {
		synchronized (lock) {
			while (running > 0) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
