/*
 * Boots and runs the TN3270 server, either standalone through main or inside a servlet container
 * through etpInit. main builds the singleton, initialize loads configuration and security and
 * registers a shutdown hook, and start opens the terminal port, plus an IMS Connect port when one
 * is configured, then blocks in a one-second loop that launches due periodic tasks on the thread
 * pool. shutdown only clears shouldRun and wakes that loop; the loop then runs performShutdown and
 * exits the JVM. The servlet context held in ctxObj decides configuration loading, the "bms"
 * facility type and whether a startup failure ends the JVM.
 */
package com.welbenex.etp.transaction.tn3270.server;

import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.etp.transaction.tn3270.TN3270DummyServletContext;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.IMSException;
import com.welbenex.etp.transaction.tn3270.exception.InitializationException;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.security.TrxSecurityException;
import com.welbenex.etp.transaction.tn3270.server.connect.IMSSession;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MPSHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.MsgFromInit;
import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import javax.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TMServer {
	
	private static Logger LOG = Logger.getLogger(TMServer.class.getName());

	private static final String OS_NAME_PROPERTY_KEY = "os.name";

	/**
	 * Periodic jobs polled by performTasks on the main loop thread; entries are added through
	 * addTasks, for example the idle-session watchdog during start.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	private SessionHandler<TerminalSession> terminalHandler;
	private SessionHandler<IMSSession> imsConnectHandler;
	private MPSHandler mpsHandler;
	private SocketService terminalService;
	private SocketServer socketServer;
	private static TMServer instance;
	/**
	 * Cleared once by shutdown; the loop in start re-checks it after every wait on shutdownLock,
	 * which shutdown notifies so the loop ends without waiting out the full second.
	 */
	private boolean shouldRun = true;
	private Object shutdownLock = new Object();
	/**
	 * Static so that etpInit and main can set it before the instance exists; null means a plain
	 * standalone run, a TN3270DummyServletContext means external_tn3270 mode.
	 */
	private static ServletContext ctxObj = null;

	/*
	 * -------------------------------------------------------------------
	 * private methods
	 * -------------------------------------------------------------------
	 */

	private void performTasks() {
		// One timestamp is shared by all tasks in a pass, so each task's expiry is judged against
		// the same moment.
		long now = System.currentTimeMillis();

		for (Task task : tasks) {
			if (task.intervalHasExpired(now)) {
				// A task whose previous run is still busy is skipped with a warning and stays due,
				// so the next one-second pass tries it again.
				if (task.isRunning()) {
					LOG.log(Level.WARNING, "execution of "
							+ task.getClass().getName()
							+ " took longer as it's interval");
				} else {
					ThreadPool.getInstance().execute(task);
				}
			}
		}
	}

	/*
	 * -------------------------------------------------------------------
	 * public methods
	 * -------------------------------------------------------------------
	 */

	public void addTasks(Runnable task, int interval) {
		// The interval is in seconds; Task turns it into milliseconds, so 10 means the job becomes
		// due every 10000 ms.
		tasks.add(new Task(task, interval));
	}

	public static void etpInit(ServletContext ctx) {
		// The context must be stored before main runs because initialize and the error path in
		// start read it through getCtxObj.
		setCtxObj(ctx);
		TMServer.main(new String[0]);
		
	}

	public static void main(String[] args) {

		// With "createEcobolLink" only the library link is created and the server is not started.
		if (args.length > 0 && args[0].equals("createEcobolLink")) {
			try {
				createEcobolLink();
			} catch (InitializationException e) {
				e.printStackTrace();
			}
		} else {
			if (args.length > 0 && args[0].equals("external_tn3270")) {
				// An existing context is kept; otherwise a dummy context makes initialize load
				// configuration through the servlet-context path and set the "bms" facility type.
				if (getCtxObj() == null) {
					setCtxObj(new TN3270DummyServletContext());
				}				
			}
			
			TMServer.instance = new TMServer();

			// The version is read from the package manifest and is null when the classes are not
			// run from a jar carrying one.
			String version = TMServer.class.getPackage()
					.getImplementationVersion();

			if (version == null)
				version = "unknown version";

			System.out.println("ETP-TN3270-Server " + version);
			try {
				// initialize must finish before start because start reads ports and the session
				// timeout from the configuration it loads; start then blocks until shutdown.
				instance.initialize();
				instance.start();
			} catch (Exception e) {
				System.out.println(e);
				LOG.log(Level.SEVERE, "TM Server can't start", e);
			}
		}
	}

	public static TMServer getInstance() {
		return TMServer.instance;
	}

	public static boolean isLinux() {
		// The name is lowercased first, so "Linux" matches "nux" and names such as "Unix" match
		// "nix".
		String os = System.getProperty(OS_NAME_PROPERTY_KEY).toLowerCase();

		return (os.contains("nux") || os.contains("nix"));
	}

	public static void createEcobolLink() throws InitializationException {
		// On other systems nothing happens; the configuration is initialized before getInstance
		// supplies the ecobol library directory.
		if (isLinux()) {
			ConfigurationHandler.getInitInstance();
			StringBuilder createCmd = new StringBuilder();
			final String ecobolLibFile = "ecobol-1.0.0.jar";
			final String ecobolLibPath = "lib/" + ecobolLibFile;
			File checkFile = new File(ecobolLibPath);
			// The path is relative to the working directory; when lib/ecobol-1.0.0.jar already
			// exists no link is made.
			if (!checkFile.exists()) {
				String createTarget = ConfigurationHandler.getInstance()
						.getEcobolLibPath()
						+ "/ecobol.jar";
				System.out
						.println("Ecobol Library not found! Creating a link to: "
								+ createTarget);
				// For a configured directory /opt/ecobol the command becomes "ln -s
				// /opt/ecobol/ecobol.jar lib/ecobol-1.0.0.jar".
				createCmd.append("ln -s ").append(createTarget).append(" ")
						.append(ecobolLibPath);

				checkFile = new File(createTarget);
				// The target is checked before running ln, so a wrong configured directory fails
				// with InitializationException instead of leaving a dangling link.
				if (!checkFile.exists()) {
					throw new InitializationException(
							"Ecobol Library path not valid: " + createTarget);
				}

				Runtime runtime = Runtime.getRuntime();
				try {
					runtime.exec(createCmd.toString());
				} catch (IOException e) {
					throw new InitializationException(
							"Failed to create link to the ecobol lib. "
									+ e.getMessage(), e);
				}
			} else {
				System.out.println("Ecobol Library found!");
			}

		}

	}

	public void initialize() throws InitializationException, SQLException,
			TrxSecurityException {
		System.out.println("starting ETP-TN3270-Server...");
		ServletContext servletContext = getCtxObj();
		if (servletContext != null) {
    		// With a servlet context the configuration is loaded through it; standalone runs use
    		// the no-argument variant.
    		ConfigurationHandler.getInitInstance(servletContext);
    	} else {
			ConfigurationHandler.getInitInstance();
    	}		
		
		LOG.log(Level.INFO, "initializing ETP-TN3270-Server...");

		// Security is initialized after configuration, since both ConfigurationHandler variants
		// run first.
		SecurityController.getInstance().initialize();
		
		if (servletContext != null ) {
			ConfigurationHandler.getInstance().setFacilityType("bms");
		}

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// The hook only signals the loop in start; the loop itself performs the ordered
				// shutdown.
				shutdown();
			}
		});

		LOG.log(Level.INFO, "init complete");
	}

	public void start() {
		try {
			LOG.log(Level.INFO, "starting ETP-TN3270-Server...");

			RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

			mpsHandler = MPSHandler.getInstance().initialize();
			// Each session handler is started before its socket service can register sessions with
			// it.
			terminalHandler = new SessionHandler<TerminalSession>();
			terminalHandler.start();
			terminalService = new SocketService(ConfigurationHandler
					.getInstance().getTerminalPort()) {

				@Override
				void createSession(SocketChannel socketChannel)
						throws IOException {
					// Every accepted terminal connection becomes a TerminalSession registered with
					// terminalHandler, which killTerminalSession, the watchdog and performShutdown
					// later query.
					TerminalSession session = new TerminalSession(socketChannel,
							terminalHandler);
					terminalHandler.register(session);
				}
			};

			int imsConnectPort = ConfigurationHandler.getInstance()
					.getImsConnectPort();
			SocketService imsConnectService = null;
			// A port of zero or less disables IMS Connect, leaving imsConnectHandler and the
			// second service unset.
			if (imsConnectPort > 0) {
				imsConnectHandler = new SessionHandler<IMSSession>();
				imsConnectHandler.start();
				imsConnectService = new SocketService(imsConnectPort) {

					@Override
					void createSession(SocketChannel socketChannel)
							throws IOException {
						IMSSession session = new IMSSession(socketChannel,
								imsConnectHandler);
						imsConnectHandler.register(session);
					}
				};
			}

			// One SocketServer serves the terminal service and, when present, the IMS Connect
			// service.
			socketServer = new SocketServer(terminalService);
			if (imsConnectService != null) {
				socketServer.addService(imsConnectService);
			}
			socketServer.start();

			if (ConfigurationHandler.getInstance().getSessionTimeout() > 0) {
				// The watchdog is only scheduled when a timeout is configured and then runs every
				// 10 seconds.
				addTasks(new TerminalTimeoutWatchdog(), 10);
			}

			mpsHandler = MPSHandler.getInstance();
			
			ConfigurationHandler.getInstance().getFormatStore().startMfsFolderMonitoring();

			LOG.log(Level.INFO, "ETP-TN3270-Server started successfully");

			System.out.println("startup successful");
			
			
			// Call INIT trx if defined
			if (null != ConfigurationHandler.getInstance().getInitTrx()) {
				String initTrx = ConfigurationHandler.getInstance().getInitTrx();
				LOG.log(Level.INFO, "Start init transaction "+initTrx);
				MsgFromInit mfInit = new MsgFromInit(initTrx);
				Dispatcher.getInstance().dispatchMessage(mfInit);
			}

			while (shouldRun) {

				synchronized (shutdownLock) {
					try {
						// The wait returns after one second or when shutdown notifies, so due
						// tasks are checked about once a second.
						shutdownLock.wait(1000);

						performTasks();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			performShutdown();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception", e);
			// inside a web application (etpInit) the container's JVM goes on
			if (getCtxObj() == null || getCtxObj() instanceof TN3270DummyServletContext) {
				// Standalone and external_tn3270 runs end with exit code 1; with a real container
				// context the method just returns.
				System.exit(1);
			}
			return;
		}

		System.out.println("finished");
		System.exit(0);
	}

	public void shutdown() {
		// Repeated calls, for example from the hook after an explicit shutdown, find shouldRun
		// already false and do nothing.
		if (shouldRun) {
			shouldRun = false;

			synchronized (shutdownLock) {
				shutdownLock.notify();
			}
		}
	}

	/*
	 * -------------------------------------------------------------------
	 * private methods, that will be performed on shutting down
	 * -------------------------------------------------------------------
	 */

	private void performShutdown() {
		System.out.println("shutting down...");

		// The terminal service is stopped first so no new terminal sessions arrive while existing
		// ones are wound down.
		socketServer.stop(terminalService);

		// Sessions are flagged before waiting on the dispatcher, so work finishing during the wait
		// sees a shutdown in progress.
		for (TerminalSession session : terminalHandler.getAllSessions()) {
			session.setShutdownInProgress();
		}

		// Socket server, handler and thread pool are shut down only after the dispatcher reports
		// idle.
		Dispatcher.getInstance().waitForIdle();

		ConfigurationHandler.getInstance().getFormatStore().stopMfsFolderMonitoring();

		socketServer.shutdown();
		terminalHandler.shutdown();

		ThreadPool.getInstance().shutdown();
		
		if (getCtxObj() != null) { // stop the admin thread registered in the servlet context
			Object tcpListenerObj = getCtxObj().getAttribute("TN3270ServAdminThread");
			if (tcpListenerObj instanceof Thread) {
				((Thread) tcpListenerObj).stop();
			}
		}
	}

	/*
	 * -------------------------------------------------------------------
	 * public methods to kill sessions
	 * -------------------------------------------------------------------
	 */

	public void killTerminalSession(String luName, String shutdownBy)
			throws IMSException {
		class Matcher implements SessionMatcher<TerminalSession> {

			private String luName;

			public Matcher(String luName) {
				this.luName = luName;
			}

			@Override
			public boolean match(TerminalSession session) {
				// The LU name comparison ignores case; only the first matching session is closed.
				return luName.equalsIgnoreCase(session.getLuName());
			}
		}

		TerminalSession session = terminalHandler.getFirstOf(new Matcher(luName));

		if (session == null) {
			// An unknown LU name fails with IMSException and nothing is closed or logged.
			throw new IMSException("LUN " + luName + " not found");
		}

		session.close();
		// The closure is recorded in the security logger together with the caller-supplied
		// shutdownBy value.
		SecurityController.getInstance().getLogger().log(Level.WARNING, "The Terminalsession of " + luName + " got shut down by "+shutdownBy);

	}

	public SessionHandler<TerminalSession> getTerminalHandler() {
		return terminalHandler;
	}

	public void closeAllTerminalSessions() {
		terminalHandler.closeAllSessions();
	}

	/*
	 * -------------------------------------------------------------------
	 * simple classes
	 * -------------------------------------------------------------------
	 */

	private class Task implements Runnable {

		private int interval;
		private long lastRun;
		private Runnable task;
		private boolean running;

		public Task(Runnable task, int interval) {
			this.task = task;
			// Stored in milliseconds; an interval of 10 gives 10000.
			this.interval = interval * 1000;
			// Starting from construction time means the first run happens one interval after
			// addTasks, not immediately.
			lastRun = System.currentTimeMillis();
		}

		@Override
		public void run() {

			// This flag is the one performTasks reads through isRunning to avoid queuing a second
			// run.
			if (!running) {
				running = true;
				// lastRun is set when a run starts, so the next due time counts from the start of
				// this run, not its end.
				lastRun = System.currentTimeMillis();

				try {
					// Exceptions are logged and swallowed so running is reset and the task stays
					// schedulable.
					task.run();
				} catch (Exception e) {
					LOG.log(Level.WARNING, "exception in periodically task", e);
				}

				running = false;
			}
		}

		public boolean isRunning() {
			return running;
		}

		public boolean intervalHasExpired(long now) {
			// With lastRun at 1000 and interval 10000, the task is due once now reaches 11000.
			return now >= (lastRun + interval);
		}
	}

	private class TerminalTimeoutWatchdog implements Runnable {
		private static Logger LOG = Logger
				.getLogger(TerminalTimeoutWatchdog.class.getName());

		@Override
		public void run() {
			// The timeout is re-read on every run, so a later change to zero stops closures
			// without removing the task.
			if (ConfigurationHandler.getInstance().getSessionTimeout() > 0) {
				Iterable<TerminalSession> sessions = terminalHandler
						.getAll(new SessionMatcher<TerminalSession>() {
							@Override
							public boolean match(TerminalSession session) {
								// The timeout is in minutes: 15 gives 900000 ms, and sessions idle
								// at least that long are selected.
								return session.getIdleTime() >= ConfigurationHandler
										.getInstance().getSessionTimeout() * 60 * 1000;
							}
						});

				// Each selected session is closed and its idle time logged at FINE.
				for (Session session : sessions) {
					if (session instanceof TerminalSession) {
						LOG.log(Level.FINE,
								"terminal session idle timeout exceeded: {0}",
								session.getIdleTimeString());
						((TerminalSession) session).close();
					} else {
						LOG.log(Level.FINE,
								"session idle timeout exceeded: {0}",
								session.getIdleTimeString());
						session.close();
					}
				}
			}
		}
	}

	public static ServletContext getCtxObj() {
		return ctxObj;
	}

	public static void setCtxObj(ServletContext ctxObj) {
		TMServer.ctxObj = ctxObj;
	}
}
