package com.welbenex.ebp;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.pgm.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Elastic Batch Platform: its settings, message table and console log, the job queues, job
 * classes and initiators, and the operations on jobs. Everything is static; Init() sets it up when
 * the web application starts (Listener) and Destroy() takes it down.
 */
public class EBP {

	// ------------------------------------------------------------------ nested types

	/** The services (servlets) whose parameters checkAll validates. */
	public enum Services {
		CONFIG, SUBMIT, STANDARDLABELS
	}

	/** The kinds of job deck. */
	public enum JobType {
		JCL, JCS, JEC, COBOL, JAVA, PYTHON, SCRIPT
	}

	/** A name/value dictionary of request parameters and response values, in insertion order. */
	public static class ParmsDict {
		/**
		 * Insertion order is the order of the reply. Every access locks the dictionary.
		 */
		private final Map<String, String> map = new LinkedHashMap<>();

		public synchronized String get(String key) {
			return map.get(key);
		}

		public synchronized void put(String key, String value) {
			map.put(key, value);
		}

		public synchronized void remove(String key) {
			map.remove(key);
		}

		public synchronized boolean containsKey(String key) {
			return map.containsKey(key);
		}

		/** A copy of the keys, so the dictionary may be changed while they are walked. */
		public synchronized Iterable<String> allKeys() {
			// Keys put while walking the copy are not seen by that walk.
			return new ArrayList<>(map.keySet());
		}

		public synchronized int size() {
			return map.size();
		}

		@Override
		public synchronized String toString() {
			return map.toString();
		}
	}

	/** One console message, kept in LoggingMessages. msgDate sorts in time order. */
	public static class LogRecord {
		public String msgDate;
		public String msgId;
		public String msgText;

		public LogRecord(String msgDate, String msgId, String msgText) {
			this.msgDate = msgDate;
			this.msgId = msgId;
			this.msgText = msgText;
		}
	}

	// ------------------------------------------------------------------ state

	/** The role (RAC group) whose members may change the configuration (setting adminrole). */
	public static String ADMINROLE = "ADMIN";
	/** The role of ordinary users (setting userrole). */
	public static String USERROLE = "USER";
	/** Keep temporary datasets after a job (setting keeptempfiles). */
	public static boolean HC_KEEPTEMP = false;
	/** No new jobs are started while quiesced. */
	public static volatile boolean IsQuiesced = false;
	/** The security system, null when security is off (no rac.class setting). */
	public static IRAC OurRAC = null;
	/** A cache of standard label file id to dataset path; emptied when the stdlblvsam.* settings change. */
	public static ConcurrentHashMap<String, String> standardLabelWithPaths = new ConcurrentHashMap<>();

	/**
	 * The console ring keeps the last 1000 messages.
	 */
	private static final int LOGGING_MESSAGES = 1000;
	/** The last console messages (a ring; empty slots are null). */
	public static LogRecord[] LoggingMessages = new LogRecord[LOGGING_MESSAGES];
	/**
	 * The next slot to write: once the ring is full, this is the oldest message.
	 */
	private static int nextLoggingMessage = 0;

	/**
	 * Queues are sorted by job id, so walking them goes in id order.
	 */
	public static Map<Integer, JobInput> inputQueue = new ConcurrentSkipListMap<>();
	public static Map<Integer, JobOutput> outputQueue = new ConcurrentSkipListMap<>();
	public static Map<Integer, Initiator> runningInitiators = new ConcurrentSkipListMap<>();
	public static Map<Integer, Thread> runningThreads = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<String, JobClass> definedJobClasses = new ConcurrentHashMap<>();

	/**
	 * Local ids run from 1 to 99999 and then wrap to 1.
	 */
	private static final int MAXID = 99999;
	public static AtomicInteger InitiatorAtomicID = new AtomicInteger(0);
	/**
	 * The ids in use. The matching atomic holds the last id handed out.
	 */
	public static Set<Integer> InitiatorUniqueIDs = ConcurrentHashMap.newKeySet();
	public static AtomicInteger JobAtomicID = new AtomicInteger(0);
	public static Set<Integer> JobUniqueIDs = ConcurrentHashMap.newKeySet();

	private static final Map<String, String> GlobalSyncParameters = new ConcurrentHashMap<>();

	/**
	 * Settings holds values with ${...} replaced. Null means the file is read again on next use.
	 */
	private static Properties Settings = null;
	/** The settings as the file holds them (${...} not replaced), for writing it back. */
	private static Properties RawSettings = null;
	private static Properties Messages = null;
	private static String ErrorLevel = "I";
	private static boolean MessagesOn = true;
	/**
	 * Guarded by the EBP class lock that Init and Destroy hold.
	 */
	private static boolean Started = false;
	/** Background threads started by Init (cleaners, pollers, watchers). */
	private static final List<Initiator> BackgroundServices = new ArrayList<>();
	private static final List<Thread> ServiceThreads = new ArrayList<>();
	private static EBPTempFolderCleaner TempFolderCleaner = null;

	// ------------------------------------------------------------------ lifecycle

	/**
	 * Starts EBP: reads the settings and the message table, sets up security, restores the stored
	 * job classes, initiators and jobs, starts the initiators and the background services.
	 */
	public static synchronized void Init() {
		// A second Init has no effect until Destroy.
		if (Started)
			return;
		// Settings come first: the folders, security and restore below all read them.
		ReloadConfig();
		Scheduler.reloadConfig();
		log(true, "HCI010I", getHome(), EBPVersionConfig.getPropertyString("buildversion"));
		// Relative folders are made under the home folder. A folder that already exists is fine.
		for (String dir : new String[] { "objectstore", "jobspool", "outputspool", "tempspool", "datalib.1" }) {
			String path = getPropertyString(dir);
			if (path != null && !path.trim().isEmpty()) {
				File f = new File(path.trim());
				(f.isAbsolute() ? f : new File(getHome(), path.trim())).mkdirs();
			}
		}
		// A security class that is set but cannot be created or set up throws here, so Init stops
		// and Started stays false.
		setupRAC();
		restore();
		// Default classes are created only on a first start with no initiator and with EBPPlex
		// off.
		if (runningInitiators.isEmpty() && !EBPConfig.isEBPPlexEnabled())
			defineDefaultClasses();
		for (Initiator anInitiator : runningInitiators.values())
			startThread(anInitiator);
		startServices();
		// Set only after everything has started, so a failed Init can be run again.
		Started = true;
		log(true, "HCI011I", definedJobClasses.size(), runningInitiators.size(), inputQueue.size());
	}

	/** Stops the initiators and background services and closes the object store. */
	public static synchronized void Destroy() {
		if (!Started)
			return;
		// Stop flags are set first, then the threads are interrupted and each is awaited for up to
		// 5 s.
		for (Initiator anInitiator : BackgroundServices)
			anInitiator.pleaseStop();
		for (Initiator anInitiator : runningInitiators.values())
			anInitiator.pleaseStop();
		if (TempFolderCleaner != null)
			TempFolderCleaner.stop();
		TempFolderCleaner = null;
		List<Thread> all = new ArrayList<>(ServiceThreads);
		all.addAll(runningThreads.values());
		for (Thread th : all)
			th.interrupt();
		for (Thread th : all) {
			try {
				th.join(5000);
			} catch (InterruptedException e) {
				// The flag is set again, so the remaining joins throw at once and Destroy stops
				// waiting for them.
				Thread.currentThread().interrupt();
			}
		}
		JobPurgeManager.shutdown();
		BackgroundServices.clear();
		ServiceThreads.clear();
		runningThreads.clear();
		// The XML object store is closed only when the database store is off.
		if (!EBPConfig.isDBObjectStoreEnabled())
			EBPPersistent.Finish();
		if (OurRAC != null)
			OurRAC.TearDown();
		OurRAC = null;
		log(true, "HCI012I");
		// In-memory state is emptied, so a later Init starts again from the store.
		inputQueue.clear();
		outputQueue.clear();
		runningInitiators.clear();
		definedJobClasses.clear();
		InitiatorUniqueIDs.clear();
		JobUniqueIDs.clear();
		Started = false;
	}

	/** Reads the settings and the message table again and applies them. */
	public static synchronized void ReloadConfig() {
		// Only the cache is dropped here; settings() reads the file again just below.
		synchronized (SettingsLock) {
			Settings = null;
			Messages = null;
		}
		settings();
		String v = getPropertyString("adminrole");
		// A blank setting falls back to the default role name.
		ADMINROLE = (v == null || v.trim().isEmpty()) ? "ADMIN" : v.trim();
		v = getPropertyString("userrole");
		USERROLE = (v == null || v.trim().isEmpty()) ? "USER" : v.trim();
		HC_KEEPTEMP = EBPConfig.getPropertyAsBool("keeptempfiles").orElse(false);
		v = getPropertyString("errorlevel");
		// Only the first letter of errorlevel is used by shown().
		ErrorLevel = (v == null || v.trim().isEmpty()) ? "I" : v.trim().toUpperCase();
		MessagesOn = EBPConfig.getPropertyAsBool("messages").orElse(true);
		JobOutput.reconfig();
		for (JobClass aClass : definedJobClasses.values())
			aClass.reconfig();
		// A new map replaces the cache; a reader holding the old one keeps using it.
		standardLabelWithPaths = new ConcurrentHashMap<>();
	}

	/** The EBP home: -Debp.home, else the EBPHOME or ebppropdir environment variable, else the working directory. */
	public static String getHome() {
		// The first non-empty source wins: system property, EBPHOME, ebppropdir, then user.dir.
		String home = System.getProperty("ebp.home");
		if (home == null || home.isEmpty())
			home = System.getenv("EBPHOME");
		if (home == null || home.isEmpty())
			home = System.getenv("ebppropdir");
		if (home == null || home.isEmpty())
			home = System.getProperty("user.dir");
		return home;
	}

	private static File settingsFile() {
		return new File(getHome(), "ebp.properties");
	}

	/** Guards the settings and the message table (not the EBP class, which Init and Destroy hold). */
	private static final Object SettingsLock = new Object();

	private static Properties settings() {
		synchronized (SettingsLock) {
		if (Settings == null) {
			Properties p = new Properties();
			File f = settingsFile();
			// A missing or unreadable file gives empty settings. The error goes to stderr only.
			if (f.canRead()) {
				try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
					p.load(r);
				} catch (IOException e) {
					System.err.println("HCI002E Unable to read configuration file '" + f + "': " + e.getMessage());
				}
			} else {
				System.err.println("HCI002E Unable to locate configuration file '" + f + "'");
			}
			// RawSettings keeps the text as written, for setPropertyString to write back.
			RawSettings = new Properties();
			RawSettings.putAll(p);
			Settings = Utils.swapProperties(p);
		}
		return Settings;
		}
	}

	/**
	 * A setting by its name without the "ebp." prefix. quiesced, scheduling, buildversion and
	 * builddate are computed.
	 */
	public static String getPropertyString(String name) {
		if (name == null)
			return null;
		// These names are computed, so an entry of the same name in the file is not read.
		switch (name) {
		case "quiesced":
			return IsQuiesced ? "yes" : "no";
		case "scheduling":
			return Scheduler.isScheduling() ? "yes" : "no";
		case "buildversion":
		case "builddate":
			return EBPVersionConfig.getPropertyString(name);
		default:
			return settings().getProperty("ebp." + name);
		}
	}

	/** Changes (value null: removes) a setting and writes the settings file. */
	public static void setPropertyString(String name, String value) {
		synchronized (SettingsLock) {
		Properties p = settings();
		// A null value removes the key from both the replaced and the raw settings.
		if (value == null) {
			p.remove("ebp." + name);
			RawSettings.remove("ebp." + name);
		} else {
			RawSettings.setProperty("ebp." + name, value);
			// Only this entry goes through swapProperties. Entries already loaded keep the values
			// they got at load.
			Properties one = new Properties();
			one.setProperty("ebp." + name, value);
			p.putAll(Utils.swapProperties(one));
		}
		File f = settingsFile();
		try {
			// Properties.store escapes each entry onto one line; the entries are written sorted.
			java.io.StringWriter text = new java.io.StringWriter();
			// The header and date comment lines that store() writes start with '#' and are
			// dropped.
			RawSettings.store(text, null);
			List<String> lines = new ArrayList<>();
			for (String line : text.toString().split("\\R"))
				if (!line.startsWith("#") && !line.isEmpty())
					lines.add(line);
			java.util.Collections.sort(lines);
			// The file is rewritten in full: any comments it held are replaced by this one header.
			try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
				w.write("# EBP settings (keys ebp.<name>; see EBPConfig and the CONFIG service)" + System.lineSeparator());
				for (String line : lines)
					w.write(line + System.lineSeparator());
			}
		} catch (IOException e) {
			log(true, "HCI001E", "Could not write " + f + ": " + e.getMessage());
		}
		}
	}

	/** The full names ("ebp.xxx") of all settings. */
	public static Set<String> getPropertyNames() {
		// A sorted copy, so callers may change settings while walking it.
		return new TreeSet<>(settings().stringPropertyNames());
	}

	private static void setupRAC() {
		String racClass = getPropertyString("rac.class");
		// OurRAC stays null until Setup succeeds.
		OurRAC = null;
		if (racClass == null || racClass.trim().isEmpty())
			return;
		// RACFactory logs why the class could not be created.
		IRAC rac = RACFactory.getRAC(racClass, getPropertyString("rac.classpath"));
		if (rac == null) {
			log(true, "HCI001E", "Security system " + racClass + " could not be created");
			throw new IllegalStateException("Security system " + racClass + " could not be created");
		}
		try {
			Properties ctx = new Properties();
			for (String key : getPropertyNames()) {
				// Keys are passed without "ebp.", so they start with "rac.".
				if (key.startsWith("ebp.rac."))
					ctx.setProperty(key.substring(4), settings().getProperty(key));
			}
			rac.Setup(ctx);
			OurRAC = rac;
		} catch (Exception e) {
			log(true, "HCI001E", "Security system " + racClass + " could not be set up: " + e);
			throw new IllegalStateException("Security system " + racClass + " could not be set up", e);
		}
	}

	private static void restore() {
		if (EBPConfig.isDBObjectStoreEnabled()) {
			EBPPersistent.restoreAll();
			try {
				// The values come back as they were stored; nothing is written again.
				GlobalSyncParameters.putAll(JobPersistenceDB.getInstance().restoreDTSETP());
			} catch (Exception e) {
				log(true, "HCI001E", "DTRSETP restore failed: " + e.getMessage());
			}
			try {
				EBPPersistent.persistenceService.restoreEBPPlexClassesAndInitiators();
			} catch (Exception e) {
				log(true, "HCI001E", "EBPPlex restore failed: " + e.getMessage());
			}
			// As from the XML store: each restored initiator was saved stopped at shutdown.
			for (Initiator in : runningInitiators.values()) {
				in.setInitCurrentJob(null);
				in.setIdle();
			}
			return;
		}
		EBPPersistent.Init();
		Map<Integer, JobInput> inputs = new LinkedHashMap<>();
		Map<Integer, JobOutput> outputs = new LinkedHashMap<>();
		Map<String, JobClass> classes = new LinkedHashMap<>();
		Map<Integer, Initiator> inits = new LinkedHashMap<>();
		Object o;
		// The store holds every saved state of an object in time order; the last one wins.
		while ((o = EBPPersistent.restore()) != null) {
			if (o instanceof JobInput) {
				JobInput ji = (JobInput) o;
				if (ji.getJobId() == null)
					continue;
				// Unlike removed ones, these replace any earlier state of the same id.
				if (ji.isRemoved())
					inputs.remove(ji.getJobId());
				else
					inputs.put(ji.getJobId(), ji);
			} else if (o instanceof JobOutput) {
				JobOutput jo = (JobOutput) o;
				if (jo.getJobId() == null)
					continue;
				if (jo.isRemoved())
					outputs.remove(jo.getJobId());
				else
					outputs.put(jo.getJobId(), jo);
			} else if (o instanceof JobClass) {
				JobClass jc = (JobClass) o;
				if (jc.getClassName() == null)
					continue;
				if (jc.isRemoved())
					classes.remove(jc.getClassName());
				else
					classes.put(jc.getClassName(), jc);
			} else if (o instanceof Initiator) {
				Initiator in = (Initiator) o;
				if (in.getInitiatorId() == null)
					continue;
				if (in.isRemoved())
					inits.remove(in.getInitiatorId());
				else
					inits.put(in.getInitiatorId(), in);
			}
		}
		boolean abortRunning = EBPConfig.abortRunningJobsOnRestart();
		boolean continuePending = EBPConfig.continueJobsAfterServerRestart();
		for (JobInput ji : inputs.values()) {
			// The id is marked used even for a job left out below, so it is not handed out again.
			reuseUniqueId(ji);
			// A suspended job skipped here is not saved again below, so it is left out of the new
			// store file.
			if (ji.isSuspended() && !continuePending)
				continue;
			// A job running at shutdown is aborted or queued again, as abortRunningJobsOnRestart
			// decides.
			if (ji.isRunning()) {
				if (abortRunning)
					ji.setAborted();
				else
					ji.requeue();
			}
			inputQueue.put(ji.getJobId(), ji);
		}
		outputQueue.putAll(outputs);
		definedJobClasses.putAll(classes);
		for (Initiator in : inits.values()) {
			reuseUniqueId(in);
			in.setInitCurrentJob(null);
			in.setIdle();
			runningInitiators.put(in.getInitiatorId(), in);
		}
		// Write the live objects into the new store file, so it alone describes the system.
		for (JobClass jc : definedJobClasses.values())
			jc.save();
		for (Initiator in : runningInitiators.values())
			in.save();
		for (JobInput ji : inputQueue.values())
			ji.save();
		for (JobOutput jo : outputQueue.values())
			jo.save();
	}

	/**
	 * With no initiator at all, the classes of the defaultclasses.JCL/JCS settings are created
	 * (those not defined yet) with their initiators.
	 */
	private static void defineDefaultClasses() {
		for (JobType type : new JobType[] { JobType.JCL, JobType.JCS }) {
			// Each entry maps a class name to the number of initiators to start for it. A count of
			// 0 gives a class with no initiator.
			for (Map.Entry<String, Integer> entry : EBPConfig.getEBPPlexDefaultClasses(type).entrySet()) {
				if (!definedJobClasses.containsKey(entry.getKey())) {
					JobClass jClass = new JobClass(entry.getKey(), type.name());
					jClass.save();
					definedJobClasses.put(entry.getKey(), jClass);
				}
				for (int i = 0; i < entry.getValue(); i++) {
					Initiator anInitiator = new Initiator(entry.getKey());
					anInitiator.save();
					runningInitiators.put(anInitiator.getInitiatorId(), anInitiator);
				}
			}
		}
	}

	private static void startThread(Initiator anInitiator) {
		Thread th = new Thread(anInitiator, "EBP-" + anInitiator.getClassName() + "-" + anInitiator.getInitiatorId());
		// Daemon, so these threads do not keep the JVM alive.
		th.setDaemon(true);
		// The thread is registered before it starts, so stopInitiator and Destroy always find it.
		runningThreads.put(anInitiator.getInitiatorId(), th);
		th.start();
	}

	/** Starts the background services; the EBPPlex pollers only when EBPPlex is on. */
	private static void startServices() {
		startService(FileCleaner.getFileCleaner());
		startService(RacSidefileWatcher.getRacSidefileWatcher());
		startService(TapeExpirationCleaner.getTapeExpirationCleaner());
		if (EBPConfig.isEBPPlexEnabled()) {
			startService(InitiatorNodeHealth.getInitiatorNodeHealth());
			startService(InitiatorEBPPlexConfigPoll.getEBPPlexConfigPoll());
			startService(InitiatorEBPPlexActionPoll.getInitiatorActionPoll());
		}
		// create() may return null, and then there is no temp folder cleaner.
		TempFolderCleaner = EBPTempFolderCleaner.create();
		if (TempFolderCleaner != null)
			TempFolderCleaner.start();
		JobPurgeManager.initialize();
	}

	private static void startService(Initiator service) {
		Thread th = new Thread(service, "EBP-" + service.getClass().getSimpleName());
		th.setDaemon(true);
		BackgroundServices.add(service);
		ServiceThreads.add(th);
		th.start();
	}

	// ------------------------------------------------------------------ messages and logging

	private static Properties messages() {
		synchronized (SettingsLock) {
		if (Messages == null) {
			Properties p = new Properties();
			File f = new File(getHome(), "messages.properties");
			// A messages.properties in the home folder wins over the one in the class path.
			try (InputStream in = f.canRead() ? new FileInputStream(f) : EBP.class.getResourceAsStream("/ebp/messages.properties")) {
				if (in != null)
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				System.err.println("HCI002E Unable to read the message table: " + e.getMessage());
			}
			Messages = p;
		}
		return Messages;
		}
	}

	/** The String.format pattern of a message id (HCIxxxX). */
	public static String getMessage(String msgId) {
		String text = messages().getProperty(msgId);
		// An unknown id gives "Message <id>" rather than null.
		return text == null ? "Message " + msgId : text;
	}

	/** The text of a message with its parameters, without the id. */
	private static String format(String msgId, Object... parms) {
		// Without a pattern the text is the parameters joined by spaces. A pattern that does not
		// fit its parameters gives the pattern followed by the parameters.
		String pattern = messages().getProperty(msgId);
		if (pattern == null) {
			StringBuilder sb = new StringBuilder();
			if (parms != null)
				for (Object p : parms)
					sb.append(sb.length() == 0 ? "" : " ").append(p);
			return sb.toString();
		}
		try {
			// Locale.ROOT formats numbers the same whatever the default locale.
			return String.format(Locale.ROOT, pattern, parms == null ? new Object[0] : parms);
		} catch (IllegalFormatException e) {
			StringBuilder sb = new StringBuilder(pattern);
			if (parms != null)
				for (Object p : parms)
					sb.append(' ').append(p);
			return sb.toString();
		}
	}

	private static final String LEVELS = "DIWES";

	/** Messages below the errorlevel setting (D, I, W, E, S; default I) are not shown. */
	private static boolean shown(String msgId) {
		if (!MessagesOn || msgId == null || msgId.isEmpty())
			return false;
		// The severity is the last letter of the id. For example, HCI011I is I (index 1), which
		// errorlevel W (index 2) hides. A letter outside DIWES is always shown.
		int level = LEVELS.indexOf(Character.toUpperCase(msgId.charAt(msgId.length() - 1)));
		int min = LEVELS.indexOf(ErrorLevel.isEmpty() ? 'I' : ErrorLevel.charAt(0));
		return level < 0 || min < 0 || level >= min;
	}

	private static void console(String msgId, String text) {
		if (!shown(msgId))
			return;
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Locking the array keeps the slot write and the index advance together.
		synchronized (LoggingMessages) {
			LoggingMessages[nextLoggingMessage] = new LogRecord(date, msgId, text);
			nextLoggingMessage = (nextLoggingMessage + 1) % LOGGING_MESSAGES;
		}
		System.out.println(date + " " + msgId + " " + text);
		// With DB console messages on, ConsoleServiceImpl reads the console from the database.
		if (!storingConsoleMessage.get() && EBPConfig.useEBPDBConsoleMessages()) {
			storingConsoleMessage.set(true);
			try {
				JobPersistenceDB db = JobPersistenceDB.getInstance();
				if (db != null)
					db.insertMessage(msgId + " " + text);
			} finally {
				storingConsoleMessage.set(false);
			}
		}
	}

	/** Set while a console message is stored, so that the store's own messages are not stored. */
	private static final ThreadLocal<Boolean> storingConsoleMessage = ThreadLocal.withInitial(() -> false);

	/**
	 * Logs a message; on the console (and in LoggingMessages) when console is true or the message
	 * is a warning or worse.
	 * @return the message with its id
	 */
	public static String log(boolean console, String msgId, Object... parms) {
		String text = format(msgId, parms);
		char sev = msgId.charAt(msgId.length() - 1);
		// Warnings and worse reach the console even when console is false.
		if (console || sev == 'W' || sev == 'E' || sev == 'S')
			console(msgId, text);
		return msgId + " " + text;
	}

	/** Logs a message to a job's message stream, and with console also to the console. */
	public static String log(boolean console, PrintStream out, String msgId, Object... parms) {
		String line = log(out, msgId, parms);
		if (console)
			console(msgId, format(msgId, parms));
		return line;
	}

	/** Writes a message to a job's message stream. */
	public static String log(PrintStream out, String msgId, Object... parms) {
		String line = msgId + " " + format(msgId, parms);
		if (out != null) {
			out.println(getTimestamp(null) + " " + line);
			out.flush();
		}
		return line;
	}

	/** Records a message in a response dictionary (code, message) and on the console. */
	public static String log(ParmsDict dict, String msgId, Object... parms) {
		String text = format(msgId, parms);
		if (dict != null) {
			dict.put("code", msgId);
			dict.put("message", text);
		}
		console(msgId, text);
		return msgId + " " + text;
	}

	/**
	 * XXX gives an ISO offset such as "+02:00", or "Z" for UTC.
	 */
	private static final String TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/** An XML (xsd:dateTime) timestamp of the date, or of now when it is null. */
	public static String getTimestamp(Date d) {
		return new SimpleDateFormat(TIMESTAMP).format(d == null ? new Date() : d);
	}

	/** Parses a timestamp of getTimestamp; null if it is not one. */
	static Date parseTimestamp(String s) {
		// The text "null" is read as no date.
		if (s == null || s.trim().isEmpty() || s.equals("null"))
			return null;
		try {
			return new SimpleDateFormat(TIMESTAMP).parse(s.trim());
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	public static String getDateTime() {
		return getTimestamp(null);
	}

	/** A message made fit for one XML element: at most 256 characters, markup escaped. */
	public static String shorten(String s) {
		if (s == null)
			return "";
		// 253 characters plus "..." gives 256. Escaping comes after shortening, so an entity is
		// never cut, but the escaped text may be longer.
		if (s.length() > 256)
			s = s.substring(0, 253) + "...";
		return escape(s);
	}

	static String escape(String s) {
		if (s == null)
			return "";
		// '&' is replaced first, so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ unique ids

	/** The next free id of a kind (Initiator or Job), marked used. */
	public static Integer acquireId(String kind, AtomicInteger atomic, Set<Integer> used) {
		// At most MAXID + 1 tries, each advancing the counter. After that every id is in use.
		for (int tries = 0; tries <= MAXID; tries++) {
			// Wraps from 99999 to 1, so 0 is never handed out.
			int id = atomic.updateAndGet(i -> i >= MAXID ? 1 : i + 1);
			// Set.add is the claim: it is false when another thread or a restored job holds the
			// id.
			if (used.add(id))
				return id;
		}
		throw new IllegalStateException("No free " + kind + " id");
	}

	/** A new job id: from the database with the database object store, else the next free one. */
	static Integer acquireJobId() {
		if (EBPConfig.isDBObjectStoreEnabled()) {
			int id = EBPPersistent.acquireJobUniqueId();
			// A non-positive id means the database gave none, and the local counter is used.
			if (id > 0) {
				// reserved in the database until the job is purged
				EBPPersistent.updateJobUniqueId(id, "USED", EBPConfig.getNodeID(), id, false);
				// The database id is also marked used locally.
				reuseUniqueId(id);
				return id;
			}
		}
		return acquireId("Job", JobAtomicID, JobUniqueIDs);
	}

	public static void reuseUniqueId(JobInput ji) {
		reuseUniqueId(ji.getJobId());
	}

	public static void reuseUniqueId(Initiator anInitiator) {
		Integer id = anInitiator.getInitiatorId();
		if (id == null)
			return;
		InitiatorUniqueIDs.add(id);
		// The counter is raised to at least this id, so new ids continue after restored ones. For
		// example, after restoring 120 the next id is 121.
		InitiatorAtomicID.accumulateAndGet(id, Math::max);
	}

	/** Marks a job id used (a restored job). */
	public static void reuseUniqueId(Integer jobId) {
		if (jobId == null)
			return;
		JobUniqueIDs.add(jobId);
		JobAtomicID.accumulateAndGet(jobId, Math::max);
	}

	/** Frees a job id (a purged job). */
	public static void releaseUniqueId(Integer jobId) {
		if (jobId == null)
			return;
		JobUniqueIDs.remove(jobId);
		// With the database store, the id's row is marked AVAILABLE again.
		if (EBPConfig.isDBObjectStoreEnabled())
			EBPPersistent.updateJobUniqueId(jobId, "AVAILABLE", null, 0, true);
	}

	// ------------------------------------------------------------------ queues

	public static List<JobInput> getJobInputList(Predicate<JobInput> filter) {
		return inputQueue.values().stream().filter(ji -> !ji.isRemoved()).filter(filter).collect(Collectors.toList());
	}

	public static List<JobOutput> getJobOutputList(Predicate<JobOutput> filter) {
		return outputQueue.values().stream().filter(jo -> !jo.isRemoved()).filter(filter).collect(Collectors.toList());
	}

	public static List<JobOutput.StepAssign> getStepAssigns(Predicate<JobOutput.StepAssign> filter) {
		return outputQueue.values().stream().filter(jo -> !jo.isRemoved())
				.flatMap(jo -> jo.getStepAssigns().stream()).filter(filter).collect(Collectors.toList());
	}

	/** @param includeRemoved also a job that is being purged */
	public static JobInput getJobInputById(int jobId, boolean includeRemoved) {
		JobInput ji = inputQueue.get(jobId);
		return (ji == null || (ji.isRemoved() && !includeRemoved)) ? null : ji;
	}

	/** @param includeRemoved also the output of a job that is being purged */
	public static JobOutput getJobOutputById(int jobId, boolean includeRemoved) {
		JobOutput jo = outputQueue.get(jobId);
		return (jo == null || (jo.isRemoved() && !includeRemoved)) ? null : jo;
	}

	public static boolean isJobInputInEBPCache(int jobId) {
		return inputQueue.containsKey(jobId);
	}

	/** Registers a job and its output (a spool-only job that did not run here). */
	public static void addJobToQueues(JobInput ji, JobOutput jo) {
		reuseUniqueId(ji);
		ji.save();
		inputQueue.put(ji.getJobId(), ji);
		if (jo != null) {
			jo.save();
			outputQueue.put(jo.getJobId(), jo);
		}
	}

	/**
	 * Gives an initiator the oldest queued job of its classes and marks it running; null if there
	 * is none.
	 */
	static JobInput nextJob(Initiator anInitiator) {
		if (IsQuiesced)
			return null;
		// Choosing the job and marking it running happen under one lock, so two initiators never
		// take the same job.
		synchronized (QueueLock) {
		List<String> classes = anInitiator.getClassNames();
		JobInput next = inputQueue.values().stream()
				.filter(ji -> ji.isQueued() && !ji.isRemoved())
				.filter(ji -> classes.contains(ji.getClassName()))
				.min(Comparator.comparing(JobInput::getJobPriorityOrder).thenComparing(Comparator.naturalOrder()))
				.orElse(null);
		if (next != null)
			next.setRunning(anInitiator.getInitiatorId());
		return next;
		}
	}

	/** Guards taking jobs from the queue (not the EBP class, which Init and Destroy hold). */
	private static final Object QueueLock = new Object();

	/** Wakes the initiators of a class (a job was queued for it). */
	static void wakeInitiators(String className) {
		for (Initiator anInitiator : runningInitiators.values()) {
			// A null class wakes every initiator.
			if (className == null || anInitiator.getClassNames().contains(className))
				anInitiator.pleaseWakeup();
		}
	}

	// ------------------------------------------------------------------ job operations

	/** @return true if the job could not be purged (it runs, or is unknown) */
	public static boolean purgeJob(int jobId) {
		JobInput ji = inputQueue.get(jobId);
		JobOutput jo = outputQueue.get(jobId);
		if (ji == null && jo == null)
			return true;
		// True means failure: running and suspended jobs are not purged.
		if (ji != null && (ji.isRunning() || ji.isSuspended()))
			return true;
		// JobPurgeManager returns true on success, hence the negation.
		return !JobPurgeManager.purgeJob(ji, jo);
	}

	/**
	 * Puts a job that is held, on leave or finished back in the queue to run (again).
	 * @return true if it could not (it runs, or was purged)
	 */
	public static boolean restartJob(JobInput ji) {
		if (ji == null || ji.isRunning() || ji.isRemoved())
			return true;
		// A finished job's old output and its datasets are dropped. Any other job keeps its
		// output.
		JobOutput old = outputQueue.remove(ji.getJobId());
		if (old != null && ji.isJobFinished()) {
			old.cleanDatasets(true);
			old.nowRemoved();
		} else if (old != null) {
			outputQueue.put(ji.getJobId(), old);
		}
		// A held job (H) restarts as D, and a job on leave (L) as K.
		if (ji.getJobDisposition() == JobInput.Disposition.H)
			ji.setJobDisposition(JobInput.Disposition.D);
		else if (ji.getJobDisposition() == JobInput.Disposition.L)
			ji.setJobDisposition(JobInput.Disposition.K);
		ji.requeue();
		wakeInitiators(ji.getClassName());
		return false;
	}

	public static void restartJob(JobInput ji, JobInput.Disposition disposition) {
		if (ji == null)
			return;
		ji.setJobDisposition(disposition);
		restartJob(ji);
	}

	public static void holdJob(JobInput ji) {
		if (ji != null && ji.isQueued())
			ji.setHeld();
	}

	/** Asks the interpreter of a running job to stop; the job ends as canceled. */
	public static void cancelJob(JobInput ji) {
		if (ji == null)
			return;
		if (ji.isRunning()) {
			Initiator anInitiator = runningInitiators.get(ji.getInitiatorId());
			if (anInitiator != null) {
				anInitiator.cancelCurrentJob(ji);
				return;
			}
		}
		// A running job whose initiator is not found is left as it is.
		if (ji.isQueued() || ji.isHeld() || ji.isSuspended())
			ji.setCanceled();
	}

	/** Asks the interpreter of a running job to checkpoint; the job is suspended to be restarted later. */
	public static void checkpointJob(JobInput ji) {
		if (ji == null || !ji.isRunning())
			return;
		Initiator anInitiator = runningInitiators.get(ji.getInitiatorId());
		if (anInitiator != null)
			anInitiator.checkpointCurrentJob(ji);
	}

	/** Queues a copy of a job (same deck, class and owner) as a new job with disposition D. */
	public static void createNewInstanceJob(JobInput ji) {
		if (ji == null)
			return;
		JobInput copy = new JobInput(ji);
		copy.setJobDisposition(JobInput.Disposition.D);
		copy.requeue();
		inputQueue.put(copy.getJobId(), copy);
		wakeInitiators(copy.getClassName());
	}

	public static void setJobInputNewClass(int jobId, String newClass) {
		JobInput ji = inputQueue.get(jobId);
		if (ji == null || newClass == null || newClass.trim().isEmpty() || ji.isRunning())
			return;
		// Upper-cased, because class names are defined upper-case.
		ji.setClassName(newClass.trim().toUpperCase());
		ji.save();
		wakeInitiators(ji.getClassName());
	}

	/** Called by an initiator that is being removed while it runs a job: the job goes back to the queue. */
	public static void suspendExecution(Initiator anInitiator) {
		if (anInitiator == null)
			return;
		// Stopped first so the initiator takes no new job. Its running job is checkpointed.
		anInitiator.pleaseStop();
		JobInput ji = anInitiator.getInitCurrentJob();
		if (ji != null && ji.isRunning())
			anInitiator.checkpointCurrentJob(ji);
		Thread th = runningThreads.remove(anInitiator.getInitiatorId());
		if (th != null)
			th.interrupt();
	}

	// ------------------------------------------------------------------ submission

	/** Submits a deck read in the default job character set (internal reader of a job). */
	public static int submitJob(InputStream deck, ParmsDict dict, List<String> groups) {
		return submit(deck, dict, EBPConfig.getDefaultJobCharset(), groups);
	}

	/** Submits a deck (SUBMIT servlet); see submit for the return codes. */
	public static int submitJobWithCharset(InputStream deck, ParmsDict values, Charset cs) {
		return submit(deck, values, cs, null);
	}

	private static final Pattern JCL_JOB_CARD = Pattern.compile("^//[A-Za-z0-9$#@]{1,8}\\s+JOB(\\s.*)?$");

	/**
	 * Queues the job(s) of a deck. A JCL deck with several JOB cards gives one job per JOB card.
	 * @return 0 queued (dict: job, jobname, class; jobs: all job numbers), 201 class not defined,
	 *         202 class runs another job type, 203 job type does not fit the deck, 204 bad job
	 *         type, 205 deck could not be read (dict: message), 206 no job in the deck, 207 user
	 *         may not submit to the class
	 */
	static int submit(InputStream deck, ParmsDict dict, Charset cs, List<String> groups) {
		byte[] bytes;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads until end of stream, where read returns -1.
			while ((n = deck.read(buf)) > 0)
				bos.write(buf, 0, n);
			bytes = bos.toByteArray();
		} catch (IOException e) {
			dict.put("message", e.getMessage());
			return 205;
		}
		String text = new String(bytes, cs);
		List<String> lines = new ArrayList<>();
		// split drops trailing empty strings. The loop below also drops trailing blank lines.
		for (String line : text.split("\r?\n"))
			lines.add(line);
		while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty())
			lines.remove(lines.size() - 1);
		if (lines.isEmpty())
			return 206;
		JobType deckType = JobInput.findDeckType(lines);
		dict.put("decktype", deckType == null ? "" : deckType.name());
		String type = dict.get("type");
		if (type == null || type.trim().isEmpty())
			type = deckType == null ? JobType.JCL.name() : deckType.name();
		type = type.trim().toUpperCase();
		dict.put("jobtype", type);
		JobType jobType;
		try {
			jobType = JobType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return 204;
		}
		// A mismatch is refused only when JCL or JCS is involved on either side. For example, a
		// COBOL deck submitted as JAVA is accepted.
		if (deckType != null && deckType != jobType
				&& (deckType == JobType.JCL || deckType == JobType.JCS || jobType == JobType.JCL || jobType == JobType.JCS))
			return 203;
		List<List<String>> decks = new ArrayList<>();
		if (jobType == JobType.JCL) {
			for (String line : lines) {
				// A JOB card starts a new deck only when the current deck already has one, so
				// lines before the first JOB card stay with it. For example, "//A JOB" … "//B JOB"
				// gives two decks.
				if (decks.isEmpty() || (JCL_JOB_CARD.matcher(line).matches() && hasJobCard(decks.get(decks.size() - 1))))
					decks.add(new ArrayList<>());
				decks.get(decks.size() - 1).add(line);
			}
		} else {
			decks.add(lines);
		}
		// The jobs of earlier decks submitted with the same dictionary (a JCS deck split by SUBMIT) are kept.
		List<String> jobs = new ArrayList<>();
		// Jobs queued from earlier decks with the same dictionary are kept in "jobs".
		if (dict.get("jobs") != null && !dict.get("jobs").isEmpty())
			jobs.add(dict.get("jobs"));
		for (List<String> oneDeck : decks) {
			int rc = submitOne(oneDeck, dict, cs, groups, jobType);
			// The first failing deck ends the submission. Jobs already queued from earlier decks
			// stay queued, and "jobs" is not updated.
			if (rc != 0)
				return rc;
			jobs.add(dict.get("job"));
		}
		dict.put("jobs", String.join(",", jobs));
		return 0;
	}

	private static boolean hasJobCard(List<String> deck) {
		for (String line : deck)
			if (JCL_JOB_CARD.matcher(line).matches())
				return true;
		return false;
	}

	private static int submitOne(List<String> lines, ParmsDict dict, Charset cs, List<String> groups, JobType jobType) {
		String deckClass = JobInput.findDeckClass(lines);
		// The jobs of one deck share the dictionary: the class the caller asked for is kept apart
		// from the class each job gets.
		if (!dict.containsKey("requestedclass"))
			dict.put("requestedclass", dict.get("class") == null ? "" : dict.get("class"));
		String cls = dict.get("requestedclass");
		// The class is the one requested, else the deck's, else defaultclass, else "A".
		if (cls == null || cls.trim().isEmpty())
			cls = deckClass;
		if (cls == null || cls.trim().isEmpty())
			cls = getPropertyString("defaultclass");
		if (cls == null || cls.trim().isEmpty())
			cls = "A";
		cls = cls.trim().toUpperCase();
		dict.put("class", cls);
		JobClass jobClass = getJobClass(cls);
		if (jobClass == null)
			return 201;
		// A JCL class refuses JCS jobs and a JCS class refuses JCL jobs. Classes of other types
		// accept both.
		if ((jobType == JobType.JCL || jobType == JobType.JCS) && jobClass.getJobType() != null
				&& (jobClass.getJobType().equalsIgnoreCase("JCL") || jobClass.getJobType().equalsIgnoreCase("JCS"))
				&& !jobClass.getJobType().equalsIgnoreCase(jobType.name()))
			return 202;
		String user = dict.get("SYSUID");
		// With security off or no user, submission is not checked.
		if (OurRAC != null && user != null) {
			// Groups given by the caller are used instead of asking the security system.
			List<String> userGroups = groups != null ? groups : OurRAC.GetGroupsForUser(user);
			if (!OurRAC.Authorize(user, userGroups, IRAC.RESOURCETYPE_JOBCLASS, cls, IRAC.RESOURCERIGHT_SUBMIT))
				return 207;
			groups = userGroups;
		}
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append(System.lineSeparator());
		JobInput ji = new JobInput(new ByteArrayInputStream(sb.toString().getBytes(cs)), jobType.name(), cs);
		if (ji.badMessage() != null) {
			dict.put("message", ji.badMessage());
			// A deck that could not be read gives its id back.
			releaseUniqueId(ji.getJobId());
			return 205;
		}
		ji.setClassName(cls);
		ji.setOwnerUser(user);
		ji.setOwnerGroups(groups);
		Map<String, String> symbols = new LinkedHashMap<>();
		for (String key : dict.allKeys()) {
			// Other dictionary keys made only of symbol characters become job symbols. For
			// example, "PARM1" becomes a symbol, while "my-key" does not.
			if (!RESERVED.contains(key) && key.matches("[A-Za-z0-9_$#@]+"))
				symbols.put(key, dict.get(key));
		}
		ji.setJobSymbols(symbols);
		boolean hold = "yes".equalsIgnoreCase(dict.get("hold")) || ji.isHoldRequestedByDeck();
		if (hold) {
			// A job on leave (L) keeps L. Any other held job becomes H.
			if (ji.getJobDisposition() != JobInput.Disposition.L)
				ji.setJobDisposition(JobInput.Disposition.H);
			ji.setHeld();
		} else {
			ji.requeue();
		}
		// The job is put in the queue only after its state is set, so an initiator never takes it
		// half made.
		inputQueue.put(ji.getJobId(), ji);
		dict.put("job", "" + ji.getJobId());
		dict.put("jobname", ji.getJobName());
		if (!hold)
			wakeInitiators(cls);
		return 0;
	}

	private static final Set<String> RESERVED = new LinkedHashSet<>(java.util.Arrays.asList("deck", "class", "hold",
			"scan", "copy", "generate", "type", "user", "SYSUID", "SYSGID", "ETP_JOB_SUBMIT_USER", "job", "jobs",
			"jobname", "jobtype", "decktype", "code", "message", "authUser", "requestedclass"));

	// ------------------------------------------------------------------ job classes and initiators

	public static Collection<JobClass> getAllJobClasses() {
		// Sorted by JobClass's natural order.
		return definedJobClasses.values().stream().sorted().collect(Collectors.toList());
	}

	public static JobClass getJobClass(String name) {
		return name == null ? null : definedJobClasses.get(name);
	}

	public static void defineJobClass(String name, String type, String nodeID, Integer maxCpu, Integer maxMem,
			Integer maxNet, Integer maxFile, Integer maxWall, String partition) {
		if (name == null || name.trim().isEmpty())
			return;
		name = name.trim().toUpperCase();
		JobClass old = definedJobClasses.get(name);
		JobClass jc = new JobClass(name, type == null ? "JCL" : type.toUpperCase(), zeroIfNull(maxCpu), zeroIfNull(maxMem),
				zeroIfNull(maxNet), zeroIfNull(maxFile), zeroIfNull(maxWall), partition == null ? "" : partition,
				nodeID == null ? EBPConfig.getNodeID() : nodeID);
		// The old class is marked removed before the new one is saved, so the store's last record
		// for the name is the new class.
		if (old != null)
			old.nowRemoved();
		jc.save();
		definedJobClasses.put(name, jc);
		log(true, "HCI013I", name, jc.getJobType());
	}

	/** A limit not given is 0 (none). */
	private static Integer zeroIfNull(Integer limit) {
		return limit == null ? 0 : limit;
	}

	public static void undefineJobClass(String name) {
		if (name == null)
			return;
		JobClass jc = definedJobClasses.remove(name.trim().toUpperCase());
		if (jc != null) {
			jc.nowRemoved();
			log(true, "HCI014I", jc.getClassName());
		}
	}

	public static Collection<Initiator> getAllInitiators() {
		return new ArrayList<>(runningInitiators.values());
	}

	public static Initiator getInitiatorById(int id) {
		return runningInitiators.get(id);
	}

	/**
	 * Starts initiators for classes ("A" or "A,B"): count of them, running from startAt to stopAt
	 * (timestamps of getTimestamp or "yyyy-MM-dd HH:mm"; empty: now, and ten years on).
	 */
	public static void startInitiator(String classNames, int count, String nodeId, String startAt, String stopAt) {
		if (classNames == null || classNames.trim().isEmpty())
			return;
		Date start = parseDate(startAt);
		Date stop = parseDate(stopAt);
		// A count below 1 still starts one initiator.
		for (int i = 0; i < Math.max(count, 1); i++) {
			Initiator anInitiator = new Initiator(classNames.trim().toUpperCase(), start, stop);
			if (nodeId != null && !nodeId.isEmpty())
				anInitiator.nodeID = nodeId;
			// An initiator started while quiesced is quiesced too.
			if (IsQuiesced)
				anInitiator.quiesce();
			anInitiator.save();
			runningInitiators.put(anInitiator.getInitiatorId(), anInitiator);
			startThread(anInitiator);
		}
	}

	private static Date parseDate(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		Date d = parseTimestamp(s);
		if (d == null) {
			try {
				d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.trim());
			} catch (java.text.ParseException e) {
				log(true, "HCI001W", "Not a date: " + s);
			}
		}
		return d;
	}

	/** Stops an initiator by id, or (initId 0 or less) all initiators of a class. */
	public static void stopInitiator(String className, int initId, String nodeId) {
		for (Initiator anInitiator : getAllInitiators()) {
			// An id above 0 selects one initiator. Otherwise the class text must equal the
			// initiator's class text, ignoring case.
			boolean match = initId > 0 ? anInitiator.getInitiatorId() == initId
					: className != null && anInitiator.getClassName().equalsIgnoreCase(className);
			if (!match)
				continue;
			anInitiator.pleaseStop();
			anInitiator.nowRemoved();
			runningInitiators.remove(anInitiator.getInitiatorId());
			Thread th = runningThreads.remove(anInitiator.getInitiatorId());
			// A thread that is running a job is not interrupted, so its job can end.
			if (th != null && anInitiator.getInitCurrentJob() == null)
				th.interrupt();
			InitiatorUniqueIDs.remove(anInitiator.getInitiatorId());
		}
	}

	// ------------------------------------------------------------------ servlet helpers

	public static boolean checkAll(HttpServletRequest request, Services svc, String[] reqParms, Pattern[] reqTypes,
			String[] optParms, Pattern[] optTypes, String[] defaults, ParmsDict values) {
		return EBPJavax.checkAll(request, svc, reqParms, reqTypes, optParms, optTypes, defaults, values);
	}

	public static void genError(HttpServletResponse response, String uri, ParmsDict values) {
		EBPJavax.genError(response, uri, values);
	}

	/** @param saveAs text/xml, or another type for "key=value" lines */
	public static void genXMLDocument(String root, HttpServletResponse response, ParmsDict values, String saveAs) {
		EBPJavax.genDocument(root, response, values, saveAs);
	}

	/**
	 * Reads an XML body &lt;any&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/any&gt; into values, only keys
	 * that are in (or match a ^pattern of) allowed.
	 * @return true if the body is not well-formed XML
	 */
	public static boolean parseXmlStream(InputStream in, String[] allowed, ParmsDict values) {
		return EBPJavax.parseXmlStream(in, allowed, values);
	}

	// ------------------------------------------------------------------ datasets and parameters

	/** Replaces the &amp;DYNAM (and &amp;&amp;DYNAM) qualifier of a dataset name by the job class's partition. */
	public static String replaceDynam(String dsn, String jobClass) {
		// Names without DYNAM are returned unchanged.
		if (dsn == null || !dsn.toUpperCase().contains("DYNAM"))
			return dsn;
		JobClass jc = getJobClass(jobClass);
		String partition = jc == null ? null : jc.getPartitionName();
		if (partition == null || partition.isEmpty())
			partition = jobClass == null ? "" : jobClass;
		// Matches &DYNAM or &&DYNAM in any case. quoteReplacement keeps '$' and '\' in the
		// partition literal. For example, "X.&DYNAM.Y" with partition P1 gives "X.P1.Y".
		return dsn.replaceAll("(?i)&&?DYNAM", java.util.regex.Matcher.quoteReplacement(partition));
	}

	/** The names under which a dataset may stand in a library (see Utils.alternativeDSNPaths). */
	public static List<String> alternativeDSNPaths(String dsn, boolean newDataset) {
		return java.util.Arrays.asList(Utils.alternativeDSNPaths(dsn, newDataset));
	}

	/**
	 * Expands a program argument like a shell: a word with * or ? becomes the matching files of the
	 * working directory (sorted), or stays as it is when none match.
	 */
	public static List<String> shellFileExpand(String parm, String workingDir) {
		List<String> result = new ArrayList<>();
		if (parm == null)
			return result;
		if (!parm.contains("*") && !parm.contains("?")) {
			result.add(parm);
			return result;
		}
		File base = new File(parm);
		File dir = base.getParentFile();
		if (dir == null)
			dir = new File(workingDir == null ? "." : workingDir);
		else if (!dir.isAbsolute() && workingDir != null)
			dir = new File(workingDir, dir.getPath());
		// The dot is escaped before '*' becomes ".*", so the dots added for '*' and '?' stay as
		// regex wildcards.
		String glob = base.getName().replace(".", "\\.").replace("*", ".*").replace("?", ".");
		String[] names = dir.list((d, n) -> n.matches(glob));
		if (names == null || names.length == 0) {
			result.add(parm);
			return result;
		}
		java.util.Arrays.sort(names);
		// The directory part is kept as written, so relative patterns give relative names.
		String prefix = new File(parm).getParent();
		for (String n : names)
			result.add(prefix == null ? n : prefix + File.separator + n);
		return result;
	}

	/** A value shared by the jobs of this EBP (DTRSETP), kept in the database store when that is on. */
	public static void addGlobalSyncParameter(String key, String value) {
		// put returns the old value, so the store is written only when the value changes.
		if (key != null && value != null && !value.equals(GlobalSyncParameters.put(key, value))
				&& EBPConfig.isDBObjectStoreEnabled())
			EBPPersistent.storeDTRSETP(GlobalSyncParameters);
	}

	public static String getGlobalSyncParameter(String key) {
		return key == null ? null : GlobalSyncParameters.get(key);
	}
}
