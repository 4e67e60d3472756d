package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceServiceImpl;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.pgm.sort.collating.Codepage;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Typed access to the EBP settings (ebp.properties in the EBP home, keys "ebp.&lt;name&gt;"; see
 * EBP.getPropertyString). Each getter names the setting it reads and its default.
 */
public class EBPConfig {

	/**
	 * Prefix of the uploaded standard label settings. resetStandardLabelProperties() removes every
	 * setting under it, whatever follows the prefix.
	 */
	public static final String STANDARD_LABEL_PREFIX = "stdlblvsam.";
	/** The settings that PermanentAssignmentUploadServlet writes: permanentAssgn.&lt;CLASS&gt;.&lt;unit&gt;. */
	public static final String PERMANENT_ASSIGN_PREFIX = "permanentAssgn.";

	/**
	 * Takes the name without the "ebp." prefix. EBP.getPropertyNames() returns full keys, so
	 * callers that loop over it strip the first four characters before calling this.
	 */
	public static String getPropertyString(String name) {
		return EBP.getPropertyString(name);
	}

	/**
	 * Empty when the setting is unset. A set but blank value is returned as it is.
	 */
	public static Optional<String> getPropertyAsString(String name) {
		return Optional.ofNullable(getPropertyString(name));
	}

	/** yes/true/on/1 give true, no/false/off/0 false, anything else (or unset) empty. */
	public static Optional<Boolean> getPropertyAsBool(String name) {
		String v = getPropertyString(name);
		if (v == null)
			return Optional.empty();
		// Trimmed and lower-cased first, so " YES " counts as true.
		v = v.trim().toLowerCase();
		if (v.equals("yes") || v.equals("true") || v.equals("on") || v.equals("1"))
			return Optional.of(Boolean.TRUE);
		if (v.equals("no") || v.equals("false") || v.equals("off") || v.equals("0"))
			return Optional.of(Boolean.FALSE);
		// An unrecognised value such as "maybe" gives empty, not false. flag() then uses the
		// caller's default.
		return Optional.empty();
	}

	/**
	 * An unset or unrecognised value gives dflt. For example, "maybe" on a default-true setting
	 * stays true.
	 */
	private static boolean flag(String name, boolean dflt) {
		return getPropertyAsBool(name).orElse(dflt);
	}

	/**
	 * Unset or blank gives dflt without a log entry. Text that is not a long, including a number
	 * beyond the long range, gives dflt with an HCI001W warning.
	 */
	private static long number(String name, long dflt) {
		String v = getPropertyString(name);
		if (v == null || v.trim().isEmpty())
			return dflt;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			EBP.log(true, "HCI001W", name + " is not a number: " + v);
			return dflt;
		}
	}

	public static void setPropertyString(String name, String value) {
		EBP.setPropertyString(name, value);
	}

	/**
	 * Changes a setting on behalf of a user: the change is logged and, with the database object
	 * store, kept in the property change log.
	 */
	public static void setPropertyString(String name, String value, String user) {
		// Read before the write so that the change log records both the old and the new value.
		String old = getPropertyString(name);
		EBP.setPropertyString(name, value);
		EBP.log(true, "HCI009I", user, name, value);
		if (isDBObjectStoreEnabled()) {
			try {
				new JobPersistenceServiceImpl().storePropertyChangeLog(
						new PropertyChangeLogDTO(user, null, name, old, value, new Date()));
			} catch (Exception e) {
				// A failure to record the change only logs it. The new value stays in effect.
				EBP.log(true, "HCI001E", "Could not log change of " + name + ": " + e.getMessage());
			}
		}
	}

	/** Removes every uploaded standard label (stdlblvsam.&lt;id&gt;) setting. */
	public static void resetStandardLabelProperties() {
		for (String key : EBP.getPropertyNames()) {
			// getPropertyNames() returns full keys, so the test includes "ebp.". substring(4)
			// strips those four characters to get the name that setPropertyString expects.
			if (key.startsWith("ebp." + STANDARD_LABEL_PREFIX))
				EBP.setPropertyString(key.substring(4), null);
		}
	}

	/** defaultjobcharset, else UTF-8. */
	public static Charset getDefaultJobCharset() {
		String cs = getPropertyString("defaultjobcharset");
		// A blank or unsupported charset name falls back to UTF-8 without any log entry.
		if (cs != null && !cs.trim().isEmpty() && Charset.isSupported(cs.trim()))
			return Charset.forName(cs.trim());
		return Charset.forName("UTF-8");
	}

	/** nodeID, else the host name. */
	public static String getNodeID() {
		String id = getPropertyString("nodeID");
		if (id != null && !id.trim().isEmpty())
			return id.trim();
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// Used when the host name lookup fails.
			return "localhost";
		}
	}

	/** ebpplex (yes/no, default no): several EBP nodes share one database. */
	public static boolean isEBPPlexEnabled() {
		return flag("ebpplex", false);
	}

	/** ebpplexdatalocking (yes/no, default no): dataset locks are kept in the database. */
	public static boolean isEBPPlexDataLockEnabled() {
		// Needs ebpplex as well. ebpplexdatalocking alone has no effect.
		return isEBPPlexEnabled() && flag("ebpplexdatalocking", false);
	}

	/** dbobjectstore (yes/no, default no): jobs, classes and initiators are kept in the database, else in the XML store files. */
	public static boolean isDBObjectStoreEnabled() {
		return flag("dbobjectstore", false);
	}

	/** dbconsolemessages (yes/no, default no). */
	public static boolean useEBPDBConsoleMessages() {
		return flag("dbconsolemessages", false);
	}

	/** ebpplexconfigpollinterval in ms, default 10000. */
	public static long getEbpPlexConfigPollInterval() {
		return number("ebpplexconfigpollinterval", 10000);
	}

	/** previewfilesize in KB, default 1024. */
	public static long getPreviewFileSize() {
		return number("previewfilesize", 1024);
	}

	/** The tape libraries tapelib.1, tapelib.2, ... */
	public static List<String> getEBPTapeLibs() {
		return numbered("tapelib");
	}

	/** taperetention (yes/no, default no): expired tape volumes are deleted. */
	public static boolean hasTapeRetention() {
		return flag("taperetention", false);
	}

	/** tomcatshutdownport, default 8005. */
	public static int getTomcatShutdownPort() {
		return (int) number("tomcatshutdownport", 8005);
	}

	/** tomcatshutdowncommand, default SHUTDOWN. */
	public static String getTomcatShutdownCommand() {
		return getPropertyAsString("tomcatshutdowncommand").orElse("SHUTDOWN");
	}

	/** continuejobsafterrestart (yes/no, default yes): suspended jobs go back to the queue. */
	public static boolean continueJobsAfterServerRestart() {
		return flag("continuejobsafterrestart", true);
	}

	/** abortrunningjobsonrestart (yes/no, default yes): jobs running at shutdown are marked aborted. */
	public static boolean abortRunningJobsOnRestart() {
		return flag("abortrunningjobsonrestart", true);
	}

	/** checkspoolfilesonrestore (yes/no, default no): a job whose deck is gone is not restored. */
	public static boolean getCheckSpoolFilesOnRestore() {
		return flag("checkspoolfilesonrestore", false);
	}

	/**
	 * defaultclasses.&lt;TYPE&gt; = CLASS:initiators,... (for example "A:2,B:1"): the classes created
	 * with their number of initiators when none are defined.
	 */
	public static Map<String, Integer> getEBPPlexDefaultClasses(EBP.JobType jobType) {
		// LinkedHashMap keeps the order of the setting. A class named twice keeps its first
		// position and takes the later count.
		Map<String, Integer> classes = new LinkedHashMap<>();
		String v = getPropertyString("defaultclasses." + jobType.name());
		if (v == null)
			return classes;
		for (String one : v.split(",")) {
			one = one.trim();
			if (one.isEmpty())
				continue;
			String[] parts = one.split(":");
			// A class given without a count, or with a count that does not parse, gets 1
			// initiator. For example, "A:2,b,C:x" gives {A=2, B=1, C=1}, with a warning for C.
			int count = 1;
			if (parts.length > 1) {
				try {
					count = Integer.parseInt(parts[1].trim());
				} catch (NumberFormatException e) {
					EBP.log(true, "HCI001W", "defaultclasses." + jobType.name() + ": bad count in " + one);
				}
			}
			// Class names are upper-cased. Anything after a second ":" is ignored.
			classes.put(parts[0].trim().toUpperCase(), count);
		}
		return classes;
	}

	/** The permanent ASSGN statements uploaded for a class (permanentAssgn.&lt;CLASS&gt;.&lt;unit&gt;), by unit. */
	public static List<String> getAssignStatementForClass(String jobClass) {
		// jobClass is used as given, so the match is case-sensitive.
		String prefix = "ebp." + PERMANENT_ASSIGN_PREFIX + jobClass + ".";
		// Sorted by full key in string order, so unit "10" comes before unit "2".
		TreeMap<String, String> byUnit = new TreeMap<>();
		for (String key : EBP.getPropertyNames()) {
			if (key.startsWith(prefix))
				byUnit.put(key, getPropertyString(key.substring(4)));
		}
		return new ArrayList<>(byUnit.values());
	}

	/** showsqlexceptioncobol (yes/no, default no). */
	public static boolean isShowSQLExceptionCobolEnabled() {
		return flag("showsqlexceptioncobol", false);
	}

	/** jclcheckbackrefer (yes/no, default yes): the JCL check follows back references. */
	public static boolean isBackReferEnabledInJCLCheck() {
		return flag("jclcheckbackrefer", true);
	}

	/** hsort.logging (yes/no, default no). */
	public static boolean isHSORTLoggingOn() {
		return flag("hsort.logging", false);
	}

	/** ebcdiccodepage (037, 277 or ascii; default 037). */
	public static Codepage getEBCDICCodepage() {
		return Codepage.parseCodepage(getPropertyString("ebcdiccodepage"));
	}

	/** destdispatcherimpl: class that handles DEST= of spool output. */
	public static String getDestDispatcherImpl() {
		return getPropertyString("destdispatcherimpl");
	}

	/** dispatcherimpl: class that handles spool output. */
	public static String getDispatcherImpl() {
		return getPropertyString("dispatcherimpl");
	}

	/** ftpdispatcherimpl: class that sends spool output by FTP. */
	public static String getFTPDispatcherImpl() {
		return getPropertyString("ftpdispatcherimpl");
	}

	/** powervseuserpropertyimpl: class that supplies POWER user properties. */
	public static String getPowerVSEUserPropertyImpl() {
		return getPropertyString("powervseuserpropertyimpl");
	}

	/** name.1, name.2, ... up to the first gap. */
	static List<String> numbered(String name) {
		List<String> list = new ArrayList<>();
		for (int i = 1;; i++) {
			String v = getPropertyString(name + "." + i);
			// Stops at the first unset or blank entry. With tapelib.1 and tapelib.3 but no
			// tapelib.2, only tapelib.1 is returned.
			if (v == null || v.trim().isEmpty())
				break;
			list.add(v.trim());
		}
		return list;
	}
}
