/*
 * Models one job of the input queue from submission to end. The deck constructor reads the deck,
 * analyseDeck picks the job name and JOB card settings out of it, and the deck is written to a
 * spool file. The DTO and XMLDoc constructors rebuild a job from the database object store or from
 * repr() text. The state changes (setHeld, requeue, setRunning, setFinished, setAborted,
 * setCanceled, setSuspended) are synchronized and each ends with save(), which stores a DTO when
 * the database store is enabled and otherwise defers to EBPPersistent; once nowRemoved() has run,
 * save() stores nothing more.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.dto.JobInputDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A job in the input (reader) queue: its deck, kept as a file in the job spool, and its state from
 * submission until it ends. Objects are ordered by submission time, then job id.
 */
public class JobInput extends EBPPersistent implements Comparable<JobInput> {

	/**
	 * Status names are stored as text by repr() and toDTO() and read back through statusOf, so
	 * renaming a constant turns stored jobs in that state into QUEUED.
	 */
	public enum Status {
		QUEUED, HELD, RUNNING, SUSPENDED, LEAVE, CANCELED, ABORTED, TERMINATED
	}

	/** VSE POWER dispositions: D run and delete, K run and keep, H hold (then D), L leave (hold, then K). */
	public enum Disposition {
		/**
		 * As with Status, the names are stored as text and read back by dispositionOf, where an
		 * unknown or blank name becomes D.
		 */
		D, H, K, L
	}

	/**
	 * compareTo and toDTO treat a null id as 0.
	 */
	private Integer jobQId;
	private String jobQName;
	private String jobQClass;
	private String jobQType;
	/**
	 * Stays 'A' unless a MSGCLASS= on a JOB card, the stored value or the copied job sets another.
	 */
	private char jobQMsgClass = 'A';
	private Integer jobQTime;
	/**
	 * Absolute path of the spool file holding the deck; the copy constructor reads it and
	 * cleanDatasets deletes it.
	 */
	private String jobQDataset;
	private Status status = Status.QUEUED;
	private boolean isSpoolFileJob = false;
	private Disposition jobDisposition = Disposition.D;
	private Integer jobDebugPort;
	private String jobOwnerUser;
	private List<String> jobOwnerGroups = new ArrayList<>();
	private Date jobQSubmitTimestamp;
	private Date jobQInitiatedTimestamp;
	private Date jobQCompletedTimestamp;
	private String jobQLastMessage;
	private String resources;
	private Integer jobPriority;
	private Integer jobCC;
	private String currentJobStep;
	private String jobCharset;
	/**
	 * Set when a POWER card has DISP=H or DISP=L, or a JCL JOB card has TYPRUN=HOLD. Only deck
	 * analysis sets it, and neither repr() nor toDTO() stores it, so a job rebuilt from storage
	 * reports false.
	 */
	private boolean holdRequestedByDeck = false;
	/**
	 * Set by requeue() when it leaves SUSPENDED; repr() and toDTO() leave it out, so it lives in
	 * memory only.
	 */
	private boolean suspendedBefore = false;
	private Integer initiatorId;
	private String route;
	private String nodeID;
	private Map<String, String> jobSymbols = new LinkedHashMap<>();
	/**
	 * Transient keeps it out of Java serialization only; repr() still writes it when true, so the
	 * XML constructor can restore it.
	 */
	private transient boolean removed = false;
	/**
	 * Row id from the database store, 0 until storeJobInput returns one; nowRemoved deletes the
	 * row only when it is non-zero.
	 */
	private transient long persistID = 0;

	// ------------------------------------------------------------------ deck analysis

	private static final Pattern JCL_JOB = Pattern.compile("^//([A-Za-z0-9$#@]{1,8})\\s+JOB(\\s+(.*))?$");
	/**
	 * Matches "// JOB name". JCL_JOB cannot match such a line, because it needs the job name
	 * straight after the slashes.
	 */
	private static final Pattern JCS_JOB = Pattern.compile("^// JOB\\s+([A-Za-z0-9$#@_-]+).*$");
	/**
	 * Group 1 is the rest of a POWER "* $$ JOB" card, which is searched for the JNM=, CLASS=,
	 * MSGCLASS=, PRI= and DISP= keywords below.
	 */
	private static final Pattern POWER_JOB = Pattern.compile("^\\* \\$\\$ JOB\\s*(.*)$");
	private static final Pattern JNM = Pattern.compile("JNM=([A-Za-z0-9$#@_-]+)");
	private static final Pattern CLASS = Pattern.compile("CLASS=([A-Za-z0-9])");
	private static final Pattern MSGCLASS = Pattern.compile("MSGCLASS=([A-Za-z0-9*])");
	/**
	 * Accepts both PRI= and PRITY=; for example, PRITY=7 gives priority 7.
	 */
	private static final Pattern PRI = Pattern.compile("PRI(?:TY)?=([0-9]+)");
	private static final Pattern DISP = Pattern.compile("DISP=([DHKL])");
	/**
	 * Both PRINT and PUNCH lines match, but analyseDeck keeps only PRINT routes.
	 */
	private static final Pattern ROUTE = Pattern.compile("^/\\*ROUTE\\s+(PRINT|PUNCH)\\s+(\\S+).*$");

	/** The kind of deck from its first statement; null if none is recognised. */
	public static EBP.JobType findDeckType(List<String> lines) {
		for (String aLine : lines) {
			if (aLine.startsWith("* $$") || aLine.startsWith("// ") || (aLine.startsWith("*") && !aLine.startsWith("*/")))
				return EBP.JobType.JCS;
			if (aLine.startsWith("//"))
				return EBP.JobType.JCL;
			if (aLine.length() > 1 && aLine.charAt(0) == 0x5)
				return EBP.JobType.COBOL;
			if (aLine.startsWith("#!/usr/bin/python"))
				return EBP.JobType.PYTHON;
			if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh"))
				return EBP.JobType.SCRIPT;
			if (!aLine.trim().isEmpty())
				return null;
		}
		// Null also for an empty deck or one made only of blank lines.
		return null;
	}

	/** The CLASS= of the JOB card (JCL) or of the * $$ JOB card (JCS), null if none. */
	public static String findDeckClass(List<String> lines) {
		// The first POWER or JCL JOB card found decides, even if it carries no CLASS=. The class
		// is upper-cased, so CLASS=b gives "B".
		for (String aLine : lines) {
			Matcher m = POWER_JOB.matcher(aLine);
			if (m.matches()) {
				Matcher c = CLASS.matcher(m.group(1));
				return c.find() ? c.group(1).toUpperCase() : null;
			}
			m = JCL_JOB.matcher(aLine);
			if (m.matches()) {
				// The JCL card is first joined with its continuation lines, so a CLASS= on a
				// continuation still counts; indexOf finds the first line equal to this one.
				String card = jobCardText(lines, lines.indexOf(aLine));
				Matcher c = CLASS.matcher(card);
				return c.find() ? c.group(1).toUpperCase() : null;
			}
		}
		return null;
	}

	/** A JCL JOB card with its continuation lines joined. */
	private static String jobCardText(List<String> lines, int first) {
		// Joining stops at the first line that does not continue: the previous line, trimmed, must
		// end in a comma, and this one must start with "// ". Example: "//PAY JOB (ACCT),"
		// followed by "//  CLASS=A" gives "//PAY JOB (ACCT),CLASS=A", with the continuation's
		// slashes and blanks dropped.
		StringBuilder sb = new StringBuilder(lines.get(first));
		for (int i = first + 1; i < lines.size(); i++) {
			String prev = lines.get(i - 1).trim();
			String line = lines.get(i);
			if (!prev.endsWith(",") || !line.startsWith("// "))
				break;
			sb.append(line.substring(2).trim());
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ constructors

	/**
	 * A new job from its deck: the deck is written to the job spool (setting jobspool, relative to
	 * the EBP home) as JOB&lt;id&gt;.txt and its JOB card gives the job name, class, message class,
	 * priority and hold. A deck that cannot be stored leaves badMessage() set.
	 */
	public JobInput(InputStream deck, String jobType, Charset cs) {
		super();
		// A new id is taken for every deck, copies included.
		jobQId = EBP.acquireJobId();
		jobQType = jobType == null ? EBP.JobType.JCL.name() : jobType.toUpperCase();
		jobCharset = cs == null ? null : cs.name();
		// The submit time is the first sort key of compareTo.
		jobQSubmitTimestamp = new Date();
		nodeID = EBPConfig.getNodeID();
		List<String> lines = new ArrayList<>();
		// With no charset the platform default is used, both here and when writing below, so
		// reading and writing use the same charset.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(deck, cs == null ? Charset.defaultCharset() : cs))) {
			for (String line = r.readLine(); line != null; line = r.readLine())
				lines.add(line);
		} catch (IOException e) {
			// A read failure is only recorded as the message: the lines read so far are still
			// analysed and stored, and a later store failure overwrites this message.
			jobQLastMessage = "Could not read job deck: " + e.getMessage();
		}
		analyseDeck(lines);
		// With no job name in the deck, the id names the job; for example, id 42 gives JOB42, the
		// same stem as its spool file JOB42.txt.
		if (jobQName == null)
			jobQName = "JOB" + jobQId;
		File spool = new File(getJobSpoolDir());
		spool.mkdirs();
		File f = new File(spool, "JOB" + jobQId + ".txt");
		jobQDataset = f.getAbsolutePath();
		// Every line is written with the platform line separator, whatever ended it in the
		// submitted deck.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), cs == null ? Charset.defaultCharset() : cs)) {
			for (String line : lines)
				w.write(line + System.lineSeparator());
		} catch (IOException e) {
			jobQLastMessage = "Could not store job deck " + f + ": " + e.getMessage();
		}
	}

	/** A copy of a job (same deck contents, class, owner) under a new job id. */
	public JobInput(JobInput copy) {
		// The deck is read back from the copied job's spool file and analysed again. Class,
		// message class, priority, owner and symbols are then taken over from the copy, so
		// settings changed after submission win over the deck's JOB card.
		this(deckOf(copy), copy.jobQType, copy.jobCharset == null ? null : Charset.forName(copy.jobCharset));
		jobQClass = copy.jobQClass;
		jobQMsgClass = copy.jobQMsgClass;
		jobOwnerUser = copy.jobOwnerUser;
		// New lists and maps, so later changes to one job do not reach the other.
		jobOwnerGroups = new ArrayList<>(copy.jobOwnerGroups);
		jobPriority = copy.jobPriority;
		jobSymbols = new LinkedHashMap<>(copy.jobSymbols);
	}

	private static InputStream deckOf(JobInput ji) {
		try {
			// The deck constructor's try-with-resources closes this stream when it closes the
			// reader wrapped around it.
			return Files.newInputStream(new File(ji.getJobDatasetPath()).toPath());
		} catch (IOException e) {
			// A missing or unreadable spool file gives an empty deck, so the copy gets no name
			// from its deck and is named JOB followed by its new id.
			return new java.io.ByteArrayInputStream(new byte[0]);
		}
	}

	public JobInput(JobInputDTO dto) {
		super();
		persistID = dto.persistID;
		jobQId = dto.jobQId;
		jobQName = dto.jobQName;
		jobQClass = dto.jobQClass;
		jobQType = dto.jobQType;
		// A missing or empty stored message class falls back to 'A'; a longer text keeps only its
		// first character.
		jobQMsgClass = (dto.jobQMsgClass == null || dto.jobQMsgClass.isEmpty()) ? 'A' : dto.jobQMsgClass.charAt(0);
		jobQTime = dto.jobQTime;
		jobQDataset = dto.jobQDataset == null ? null : dto.getJobDataSetPath();
		status = statusOf(dto.status);
		isSpoolFileJob = dto.isSpoolFileJob;
		jobDisposition = dispositionOf(dto.jobDisposition);
		jobDebugPort = dto.jobDebugPort;
		jobOwnerUser = dto.jobOwnerUser;
		// Stored groups are one comma-separated string, split here and cleaned by setOwnerGroups;
		// null or empty gives an empty list.
		setOwnerGroups(dto.jobOwnerGroups == null || dto.jobOwnerGroups.isEmpty() ? null : Arrays.asList(dto.jobOwnerGroups.split(",")));
		jobQSubmitTimestamp = dto.jobQSubmitTimestamp;
		jobQInitiatedTimestamp = dto.jobQInitiatedTimestamp;
		jobQCompletedTimestamp = dto.jobQCompletedTimestamp;
		jobQLastMessage = dto.jobQLastMessage;
		resources = dto.resources;
		jobPriority = dto.jobPriority;
		// The node id is always the current node's, never a stored one.
		nodeID = EBPConfig.getNodeID();
	}

	public JobInput(XMLDoc xmlDoc) {
		super();
		if (xmlDoc == null)
			return;
		while (xmlDoc.hasNext()) {
			String aTag = xmlDoc.nextTag();
			if (aTag == null)
				return;
			// Tags are the ones repr() writes; a tag not listed here changes no field.
			switch (aTag) {
			case "job": jobQId = xmlDoc.nextInteger(); break;
			case "jobname": jobQName = xmlDoc.nextString(); break;
			case "class": jobQClass = xmlDoc.nextString(); break;
			case "type": jobQType = xmlDoc.nextString(); break;
			case "msgclass": jobQMsgClass = xmlDoc.nextChar(); break;
			case "time": jobQTime = xmlDoc.nextInteger(); break;
			case "dataset": jobQDataset = xmlDoc.nextString(); break;
			case "charset": jobCharset = xmlDoc.nextString(); break;
			case "status": status = statusOf(xmlDoc.nextString()); break;
			case "spoolfile": isSpoolFileJob = xmlDoc.nextBoolean(); break;
			case "disposition": jobDisposition = dispositionOf(xmlDoc.nextString()); break;
			case "debugport": jobDebugPort = xmlDoc.nextInteger(); break;
			case "owner": jobOwnerUser = emptyToNull(xmlDoc.nextString()); break;
			// Groups arrive as one comma-separated string, the way repr() joins them.
			case "groups": setOwnerGroups(Arrays.asList(xmlDoc.nextString().split(","))); break;
			case "submitted": jobQSubmitTimestamp = xmlDoc.nextTimestamp(); break;
			case "initiated": jobQInitiatedTimestamp = xmlDoc.nextTimestamp(); break;
			case "completed": jobQCompletedTimestamp = xmlDoc.nextTimestamp(); break;
			case "message": jobQLastMessage = emptyToNull(xmlDoc.nextString()); break;
			case "priority": jobPriority = xmlDoc.nextInteger(); break;
			case "cc": jobCC = xmlDoc.nextInteger(); break;
			case "step": currentJobStep = emptyToNull(xmlDoc.nextString()); break;
			case "route": route = emptyToNull(xmlDoc.nextString()); break;
			// Each symbol holds a nested name and value. A symbol without a name is dropped, and a
			// repeated name keeps the last value.
			case "symbol": {
				XMLDoc sym = xmlDoc.nextXMLDoc();
				String name = null;
				String value = null;
				while (sym.hasNext()) {
					String t = sym.nextTag();
					if ("name".equals(t))
						name = sym.nextString();
					else if ("value".equals(t))
						value = sym.nextString();
				}
				if (name != null)
					jobSymbols.put(name, value);
				break;
			}
			// Restores the flag repr() writes, so a removed job read back stays removed and save()
			// keeps skipping it.
			case "removed": removed = xmlDoc.nextBoolean(); break;
			default: break;
			}
		}
		// As in the DTO constructor, the node is always the running one.
		nodeID = EBPConfig.getNodeID();
	}

	/**
	 * Turns empty strings into null, so those fields read back as absent.
	 */
	private static String emptyToNull(String s) {
		return (s == null || s.isEmpty()) ? null : s;
	}

	/**
	 * Case and surrounding blanks are ignored, so " held" gives HELD; null or an unknown name
	 * gives QUEUED, so a stored job always loads whatever its status text.
	 */
	private static Status statusOf(String s) {
		try {
			return s == null ? Status.QUEUED : Status.valueOf(s.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return Status.QUEUED;
		}
	}

	/**
	 * Null, blank or unknown text gives D; "k" gives K.
	 */
	private static Disposition dispositionOf(String s) {
		try {
			return (s == null || s.trim().isEmpty()) ? Disposition.D : Disposition.valueOf(s.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return Disposition.D;
		}
	}

	/** The job spool directory: setting jobspool (relative to the EBP home), default &lt;home&gt;/jobspool. */
	public static String getJobSpoolDir() {
		// The setting is trimmed. An absolute path is used as given, and a relative one is
		// resolved under EBP.getHome().
		String dir = EBPConfig.getPropertyString("jobspool");
		if (dir == null || dir.trim().isEmpty())
			dir = "jobspool";
		File f = new File(dir.trim());
		if (!f.isAbsolute())
			f = new File(EBP.getHome(), dir.trim());
		return f.getAbsolutePath();
	}

	/**
	 * Every line is examined, so later cards can still change settings. The job name is the first
	 * one found, but each POWER JOB card found reapplies its class, message class, priority and
	 * disposition. Example: "* $$ JOB JNM=pay,CLASS=b,DISP=L" gives name PAY, class B, disposition
	 * L and a deck hold request.
	 */
	private void analyseDeck(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			String aLine = lines.get(i);
			Matcher m = POWER_JOB.matcher(aLine);
			if (m.matches()) {
				String props = m.group(1);
				Matcher n = JNM.matcher(props);
				if (n.find() && jobQName == null)
					jobQName = n.group(1).toUpperCase();
				jobCardProperties(props);
				Matcher d = DISP.matcher(props);
				if (d.find()) {
					// DISP only matches D, H, K or L, so valueOf cannot fail here.
					jobDisposition = Disposition.valueOf(d.group(1));
					holdRequestedByDeck = jobDisposition == Disposition.H || jobDisposition == Disposition.L;
				}
				continue;
			}
			m = JCS_JOB.matcher(aLine);
			if (m.matches()) {
				if (jobQName == null)
					jobQName = m.group(1).toUpperCase();
				continue;
			}
			m = JCL_JOB.matcher(aLine);
			// Runs only while no name is known. A later JCL JOB card, or one after a POWER or JCS
			// card that named the job, is neither used for the name nor read for settings; such a
			// line falls through to the ROUTE test.
			if (m.matches() && jobQName == null) {
				jobQName = m.group(1).toUpperCase();
				String card = jobCardText(lines, i);
				jobCardProperties(card);
				// TYPRUN=HOLD is found in any case and anywhere on the joined card, continuations
				// included.
				if (card.toUpperCase().contains("TYPRUN=HOLD"))
					holdRequestedByDeck = true;
				continue;
			}
			m = ROUTE.matcher(aLine);
			if (m.matches() && route == null && "PRINT".equals(m.group(1)))
				route = m.group(2);
		}
	}

	/**
	 * A keyword missing from the card leaves the current value alone; for example, a card without
	 * PRI= keeps the priority as it was.
	 */
	private void jobCardProperties(String card) {
		Matcher c = CLASS.matcher(card);
		if (c.find())
			jobQClass = c.group(1).toUpperCase();
		c = MSGCLASS.matcher(card);
		if (c.find())
			jobQMsgClass = Character.toUpperCase(c.group(1).charAt(0));
		c = PRI.matcher(card);
		if (c.find())
			jobPriority = Integer.valueOf(c.group(1));
	}

	// ------------------------------------------------------------------ ordering

	@Override
	public int compareTo(JobInput other) {
		// Null submit times sort first. Equal times fall back to the job id, with null counted as
		// 0; ids 7 and 12 with the same time put 7 first.
		int c = compareDates(jobQSubmitTimestamp, other.jobQSubmitTimestamp);
		if (c != 0)
			return c;
		return Integer.compare(jobQId == null ? 0 : jobQId, other.jobQId == null ? 0 : other.jobQId);
	}

	private static int compareDates(Date a, Date b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return a.compareTo(b);
	}

	/** Higher priority first: the negated priority (0 when none is given). */
	int getJobPriorityOrder() {
		// Negated so that ascending order puts higher numbers first: PRI=9 gives -9, which sorts
		// ahead of PRI=3 at -3 and of a job without priority at 0.
		return jobPriority == null ? 0 : -jobPriority;
	}

	// ------------------------------------------------------------------ accessors

	public Integer getJobId() {
		return jobQId;
	}

	public String getJobName() {
		return jobQName;
	}

	public String getClassName() {
		return jobQClass;
	}

	public void setClassName(String className) {
		jobQClass = className;
	}

	public JobClass getJobClass() {
		return EBP.getJobClass(jobQClass);
	}

	public String getJobType() {
		return jobQType;
	}

	public char getJobMsgClass() {
		return jobQMsgClass;
	}

	public String getOwnerUser() {
		return jobOwnerUser;
	}

	public void setOwnerUser(String user) {
		jobOwnerUser = user;
	}

	public List<String> getOwnerGroups() {
		// Callers get a read-only view; changes go through setOwnerGroups, which replaces the
		// list.
		return Collections.unmodifiableList(jobOwnerGroups);
	}

	public void setOwnerGroups(List<String> groups) {
		// Null gives an empty list; entries are trimmed, and null or blank ones are dropped, so ["
		// a", "", null, "b "] gives [a, b].
		jobOwnerGroups = new ArrayList<>();
		if (groups != null)
			for (String g : groups)
				if (g != null && !g.trim().isEmpty())
					jobOwnerGroups.add(g.trim());
	}

	public void setJobSymbols(Map<String, String> symbols) {
		// Copies the map and keeps its iteration order, which is the order in which repr() writes
		// the symbols.
		jobSymbols = new LinkedHashMap<>(symbols);
	}

	public String getStatus() {
		return status.name();
	}

	public Status getStatusX() {
		return status;
	}

	public synchronized void setStatus(Status newStatus) {
		status = newStatus;
		// Each status change is stored at once.
		save();
	}

	public Disposition getJobDisposition() {
		return jobDisposition;
	}

	public synchronized void setJobDisposition(Disposition disposition) {
		// A null disposition keeps the current one, but the job is still saved.
		if (disposition != null)
			jobDisposition = disposition;
		save();
	}

	public void setJobDisposition(String disposition) {
		// Text goes through dispositionOf, so unknown or blank text sets D.
		setJobDisposition(dispositionOf(disposition));
	}

	public Date getSubmitTimestamp() {
		return jobQSubmitTimestamp;
	}

	public Date getInitiatedTimestamp() {
		return jobQInitiatedTimestamp;
	}

	public Date getCompletedTimestamp() {
		return jobQCompletedTimestamp;
	}

	/** From initiation to completion (or now while running); null before it started. */
	public Duration getDurationOfExecution() {
		if (jobQInitiatedTimestamp == null)
			return null;
		// A job still running is measured up to now, so each call can give a larger value.
		Date end = jobQCompletedTimestamp == null ? new Date() : jobQCompletedTimestamp;
		// Example: initiated at 1000 ms and completed at 4000 ms gives a 3-second duration.
		return Duration.ofMillis(end.getTime() - jobQInitiatedTimestamp.getTime());
	}

	/** The message of a job that went wrong, null otherwise. */
	public String badMessage() {
		return jobQLastMessage;
	}

	public void setBadMessage(String message) {
		jobQLastMessage = message;
	}

	public String getCurrentJobStep() {
		return currentJobStep;
	}

	public void setCurrentJobStep(String step) {
		currentJobStep = step;
		// Unlike setBadMessage, a step change is saved at once.
		save();
	}

	/** The absolute path of the file that holds the deck. */
	public String getJobDatasetPath() {
		return jobQDataset;
	}

	public String getNodeID() {
		return nodeID;
	}

	public Integer getPriority() {
		return jobPriority;
	}

	/** The return code once the job ended (negative: abended), null before. */
	public Integer getCC() {
		return jobCC;
	}

	/** The /*ROUTE PRINT destination of the deck (print is false: none is looked for), null if none. */
	public String getRoute(boolean print) {
		return print ? route : null;
	}

	/** Has the job been suspended (checkpointed) before, so its datasets are appended to? */
	public boolean wasSuspended() {
		return suspendedBefore;
	}

	public Integer getInitiatorId() {
		return initiatorId;
	}

	boolean isHoldRequestedByDeck() {
		return holdRequestedByDeck;
	}

	public boolean isHeld() {
		return status == Status.HELD;
	}

	public boolean isQueued() {
		return status == Status.QUEUED;
	}

	public boolean isRunning() {
		return status == Status.RUNNING;
	}

	public boolean isOnLeave() {
		return status == Status.LEAVE;
	}

	public boolean isSuspended() {
		return status == Status.SUSPENDED;
	}

	public boolean isJobFinished() {
		// CANCELED, ABORTED and TERMINATED count as finished; LEAVE and SUSPENDED do not.
		return status == Status.TERMINATED || status == Status.ABORTED || status == Status.CANCELED;
	}

	public boolean isSpoolFile() {
		return isSpoolFileJob;
	}

	public void setIsSpoolFile(boolean spoolFile) {
		isSpoolFileJob = spoolFile;
	}

	// ------------------------------------------------------------------ state changes

	/** Held: waits in the queue until it is released. */
	public synchronized void setHeld() {
		status = Status.HELD;
		save();
	}

	/** Back in the queue to run (again). */
	public synchronized void requeue() {
		// Checked before the status is overwritten, so a suspended job remembers it was
		// checkpointed and wasSuspended() turns true.
		if (status == Status.SUSPENDED)
			suspendedBefore = true;
		status = Status.QUEUED;
		// Clears what the last run left behind; the initiated time stays until setRunning sets it
		// anew.
		initiatorId = null;
		jobQCompletedTimestamp = null;
		jobCC = null;
		jobQLastMessage = null;
		currentJobStep = null;
		save();
	}

	synchronized void setRunning(Integer initiator) {
		status = Status.RUNNING;
		initiatorId = initiator;
		// The start time is reset on each run, so getDurationOfExecution covers only the latest
		// run.
		jobQInitiatedTimestamp = new Date();
		jobQCompletedTimestamp = null;
		save();
	}

	/** Ended normally (a spool-only job has nothing to run). */
	public void setFinished() {
		setFinished(0);
	}

	/**
	 * Ended with a return code (negative: abended). Disposition K keeps the job on leave (as L),
	 * to be released again.
	 */
	public synchronized void setFinished(int cc) {
		jobCC = cc;
		jobQCompletedTimestamp = new Date();
		initiatorId = null;
		currentJobStep = null;
		// Example: cc -4 gives ABORTED. cc 0 with disposition K gives LEAVE and turns K into L, so
		// the next normal end gives TERMINATED. Any other case gives TERMINATED.
		if (cc < 0) {
			status = Status.ABORTED;
		} else if (jobDisposition == Disposition.K) {
			jobDisposition = Disposition.L;
			status = Status.LEAVE;
		} else {
			status = Status.TERMINATED;
		}
		save();
	}

	/** Running when EBP stopped (or the run broke off): ends as aborted. */
	public synchronized void setAborted() {
		status = Status.ABORTED;
		initiatorId = null;
		// Keeps an end time that is already set, for example by an earlier setFinished.
		if (jobQCompletedTimestamp == null)
			jobQCompletedTimestamp = new Date();
		save();
	}

	public synchronized void setCanceled() {
		status = Status.CANCELED;
		initiatorId = null;
		jobQCompletedTimestamp = new Date();
		save();
	}

	/** Checkpointed: waits to be restarted where it stopped. */
	public synchronized void setSuspended() {
		status = Status.SUSPENDED;
		// The initiator is freed, and requeue() later records that the job was suspended.
		initiatorId = null;
		save();
	}

	/** Deletes the deck file (the job is purged). */
	public void cleanDatasets() {
		// With EBP.HC_KEEPTEMP set, the deck file stays; the result of the delete is not checked.
		if (jobQDataset != null && !EBP.HC_KEEPTEMP)
			new File(jobQDataset).delete();
	}

	public boolean isRemoved() {
		return removed;
	}

	public void nowRemoved() {
		// Acts only once; later calls do nothing.
		if (!removed) {
			removed = true;
			// In database mode this deletes the stored row if one was ever written and sets the
			// job id's record to AVAILABLE. A failure is logged, and the job stays marked removed.
			if (EBPConfig.isDBObjectStoreEnabled()) {
				try {
					if (persistID != 0)
						persistenceService.removeJobInput(persistID);
					if (jobQId != null)
						updateJobUniqueId(jobQId, "AVAILABLE", null, 0, true);
				} catch (SQLException e) {
					EBP.log(true, "HCI001E", "Could not remove job input " + jobQId + ": " + e.getMessage());
				}
			} else {
				// Calls the superclass save directly, because this class's save() returns at once
				// when removed is set; this way the removed state still gets written.
				super.save();
			}
		}
	}

	// ------------------------------------------------------------------ persistence

	/** The row of the database object store, 0 before the first store. */
	long getPersistID() {
		return persistID;
	}

	/**
	 * Writes one tag per non-null field, using the tags the XML constructor reads, plus one symbol
	 * element per symbol, and a removed tag only when it is true; values are escaped by
	 * EBP.escape.
	 */
	public String repr() {
		StringBuilder out = new StringBuilder();
		tag(out, "job", jobQId);
		tag(out, "jobname", jobQName);
		tag(out, "class", jobQClass);
		tag(out, "type", jobQType);
		tag(out, "msgclass", jobQMsgClass);
		tag(out, "time", jobQTime);
		tag(out, "dataset", jobQDataset);
		tag(out, "charset", jobCharset);
		tag(out, "status", status);
		tag(out, "spoolfile", isSpoolFileJob);
		tag(out, "disposition", jobDisposition);
		tag(out, "debugport", jobDebugPort);
		tag(out, "owner", jobOwnerUser);
		// An empty group list still writes an empty groups tag, which the XML constructor turns
		// back into an empty list.
		tag(out, "groups", String.join(",", jobOwnerGroups));
		tag(out, "submitted", jobQSubmitTimestamp == null ? null : EBP.getTimestamp(jobQSubmitTimestamp));
		tag(out, "initiated", jobQInitiatedTimestamp == null ? null : EBP.getTimestamp(jobQInitiatedTimestamp));
		tag(out, "completed", jobQCompletedTimestamp == null ? null : EBP.getTimestamp(jobQCompletedTimestamp));
		tag(out, "message", jobQLastMessage);
		tag(out, "priority", jobPriority);
		tag(out, "cc", jobCC);
		tag(out, "step", currentJobStep);
		tag(out, "route", route);
		for (Map.Entry<String, String> e : jobSymbols.entrySet())
			out.append("<symbol><name>").append(EBP.escape(e.getKey())).append("</name><value>")
					.append(EBP.escape(e.getValue())).append("</value></symbol>");
		if (removed)
			out.append("<removed>true</removed>");
		return out.toString();
	}

	private static void tag(StringBuilder out, String name, Object value) {
		// A null value writes no tag, so the XML constructor leaves that field at its default.
		if (value == null)
			return;
		out.append('<').append(name).append('>').append(EBP.escape(value.toString())).append("</").append(name).append('>');
	}

	public JobInputDTO toDTO() {
		// A null id or priority is stored as 0, the message class as a one-character string, and
		// the spool file's name is passed besides its full path.
		JobInputDTO dto = new JobInputDTO(jobQId == null ? 0 : jobQId, jobQName, jobQClass, jobQType, "" + jobQMsgClass,
				jobQTime, jobQDataset, status.name(), isSpoolFileJob, jobDisposition.name(), jobDebugPort, jobOwnerUser,
				String.join(",", jobOwnerGroups), jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp,
				jobQLastMessage, resources, jobQDataset == null ? null : new File(jobQDataset).getName(),
				jobPriority == null ? 0 : jobPriority);
		dto.persistID = persistID;
		return dto;
	}

	@Override
	public synchronized boolean save() {
		// A removed job is never stored again here, and the call reports true.
		if (removed)
			return true;
		if (EBPConfig.isDBObjectStoreEnabled()) {
			try {
				// The returned row id is kept, so later saves pass it in the DTO.
				persistID = persistenceService.storeJobInput(toDTO());
			} catch (SQLException e) {
				EBP.log(true, "HCI001E", "Could not store job input " + jobQId + ": " + e.getMessage());
				// On failure the error is logged and true is returned; a successful database store
				// returns false.
				return true;
			}
			return false;
		}
		return super.save();
	}
}
