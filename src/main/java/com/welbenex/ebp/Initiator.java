/*
 * Runs the queued jobs of one or more job classes on its own thread, within a start and stop
 * window, and keeps its own state in the store. It can be built from a class name and times, from
 * a database record, or from the tags that repr writes. save and nowRemoved write to the database
 * when dbobjectstore is on, else through EBPPersistent. run asks EBP.nextJob for work and hands
 * each job to runJob, which picks an interpreter, logs to the job's MSG dataset, routes the output
 * and ends the job. Other threads cancel or checkpoint a job through the volatile interpreter and
 * endRequest fields, which runJob reads once the interpreter returns.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.CobolJavaJobInterpreter;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.JobInterpreter;
import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.pgm.ExtensionProgramDispatcher;

import java.io.File;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An initiator: a thread that, between its start and stop times, takes the queued jobs of its job
 * class(es) one after another from the input queue and runs each through its interpreter (JCL/JCS
 * decks through JCLJobInterpreter, COBOL/JAVA through CobolJavaJobInterpreter). The background
 * services (cleaners, pollers) are initiators too and override run().
 */
public class Initiator extends EBPPersistent implements Runnable {

	/**
	 * run moves through WAIT, QUIESCED, IDLE and RUNNING and ends in STOP, and pleaseStop sets
	 * STOPPING; any other name can still arrive through setState or a stored state.
	 */
	public enum State {
		INITIALIZED, PENDING, WAIT, IDLE, RUNNING, QUIESCED, CLEANING, STOPPING, STOP
	}

	private Integer initiatorId;
	/** One class ("A") or several ("A,B"). */
	private String initClassName;
	protected State initState = State.INITIALIZED;
	private Date initStartAt;
	protected Date initStopAt;
	public String nodeID;
	private JobInput initCurrentJob = null;
	/**
	 * The job id read from a stored record, reported by toDTO while no JobInput is set;
	 * setInitCurrentJob clears it.
	 */
	private Integer restoredCurrentJobId = null;
	/**
	 * Set by quiesce from another thread and read by the run loop.
	 */
	private volatile boolean quiesced = false;
	/**
	 * Once true, save stores nothing and run skips its final save.
	 */
	private transient boolean removed = false;
	/**
	 * The database key returned by storeJobInitiator; 0 means the record was never stored, so
	 * nowRemoved deletes nothing.
	 */
	private transient long persistID = 0;
	/**
	 * The monitor that sleep waits on; pleaseWakeup notifies it to end a wait early.
	 */
	private transient final Object wakeup = new Object();
	private transient volatile JobInterpreter interpreter = null;
	/**
	 * Reset at the start of each job and read once after its interpreter returns.
	 */
	private transient volatile Status endRequest = null;

	private enum Status {
		CANCEL, CHECKPOINT
	}

	public Initiator(String cls) {
		this(cls, null, null);
	}

	/** @param startAt null: now; stopAt null: ten years on */
	public Initiator(String cls, Date startAt, Date stopAt) {
		super();
		initClassName = cls;
		initStartAt = startAt == null ? new Date() : startAt;
		initStopAt = stopAt == null ? yearsAhead(10) : stopAt;
		nodeID = EBPConfig.getNodeID();
		// A new initiator always gets a fresh id, while the record and XML constructors keep the
		// stored one.
		initiatorId = acquireInitiatorId();
	}

	public Initiator(JobInitiatorDTO dto) {
		super();
		// Kept so that toDTO passes the same key to the store.
		persistID = dto.generatedID;
		initiatorId = dto.initiatorId;
		initClassName = dto.initiatorClassName;
		initStartAt = dto.initStartAt == null ? new Date() : dto.initStartAt;
		initStopAt = dto.initStopAt == null ? yearsAhead(10) : dto.initStopAt;
		initState = stateOf(dto.state);
		restoredCurrentJobId = dto.currentJobId;
		nodeID = dto.nodeID;
	}

	/**
	 * Unknown tags are skipped. With a null document, only the two times are set, and toDTO then
	 * writes id 0.
	 */
	public Initiator(XMLDoc xmlDoc) {
		super();
		initStartAt = new Date();
		initStopAt = yearsAhead(10);
		if (xmlDoc == null)
			return;
		while (xmlDoc.hasNext()) {
			String aTag = xmlDoc.nextTag();
			if (aTag == null)
				break;
			switch (aTag) {
			case "id": initiatorId = xmlDoc.nextInteger(); break;
			case "class": initClassName = xmlDoc.nextString(); break;
			// A missing or unreadable timestamp keeps the default of now, or ten years on for
			// stop.
			case "start": initStartAt = orDefault(xmlDoc.nextTimestamp(), initStartAt); break;
			case "stop": initStopAt = orDefault(xmlDoc.nextTimestamp(), initStopAt); break;
			case "state": initState = stateOf(xmlDoc.nextString()); break;
			case "job": restoredCurrentJobId = xmlDoc.nextInteger(); break;
			case "node": nodeID = xmlDoc.nextString(); break;
			case "quiesced": quiesced = xmlDoc.nextBoolean(); break;
			case "removed": removed = xmlDoc.nextBoolean(); break;
			default: break;
			}
		}
	}

	private static Date orDefault(Date d, Date dflt) {
		return d == null ? dflt : d;
	}

	private static Date yearsAhead(int years) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, years);
		return cal.getTime();
	}

	private static State stateOf(String s) {
		try {
			// For example " running " gives RUNNING, while null or "busy" gives INITIALIZED.
			return s == null ? State.INITIALIZED : State.valueOf(s.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return State.INITIALIZED;
		}
	}

	/** A new initiator id; the background services use the same numbering. */
	public Integer acquireInitiatorId() {
		return EBP.acquireId("Initiator", EBP.InitiatorAtomicID, EBP.InitiatorUniqueIDs);
	}

	// ------------------------------------------------------------------ accessors

	public Integer getInitiatorId() {
		return initiatorId;
	}

	public String getClassName() {
		return initClassName;
	}

	/** The job classes this initiator serves. */
	public List<String> getClassNames() {
		// For example "a, b  C" gives [A, B, C]; a null class name gives an empty list.
		List<String> names = new ArrayList<>();
		if (initClassName != null)
			for (String one : initClassName.split("[,\\s]+"))
				if (!one.isEmpty())
					names.add(one.toUpperCase());
		return names;
	}

	public State getInitState() {
		return initState;
	}

	public Date getInitStartAt() {
		return initStartAt;
	}

	public Date getInitStopAt() {
		return initStopAt;
	}

	public boolean isPending() {
		return initState == State.PENDING;
	}

	public JobInput getInitCurrentJob() {
		return initCurrentJob;
	}

	public void setInitCurrentJob(JobInput ji) {
		initCurrentJob = ji;
		restoredCurrentJobId = null;
	}

	public synchronized void setStartAndStopTimes(Date startAt, Date stopAt) {
		if (startAt != null)
			initStartAt = startAt;
		if (stopAt != null)
			initStopAt = stopAt;
	}

	/** Sets the state by name (any case); an unknown name is ignored. */
	public void setState(String state) {
		try {
			// A null name throws NullPointerException, which is caught and logged like an unknown
			// name.
			initState = State.valueOf(state.trim().toUpperCase());
		} catch (RuntimeException e) {
			EBP.log(true, "HCI001W", "Unknown initiator state " + state);
		}
	}

	public void saveState(State state) {
		initState = state;
		save();
	}

	public void setIdle() {
		initState = State.IDLE;
	}

	/** This initiator takes no new job (it finishes the one it runs). */
	public void quiesce() {
		quiesced = true;
	}

	public void pleaseWakeup() {
		synchronized (wakeup) {
			wakeup.notifyAll();
		}
	}

	/** Ends the initiator after its current job. */
	public void pleaseStop() {
		// The running job is not interrupted; the loop sees STOPPING once runJob returns, or at
		// once if it is sleeping, since the wakeup call ends the wait.
		initState = State.STOPPING;
		pleaseWakeup();
	}

	public boolean isRemoved() {
		return removed;
	}

	// ------------------------------------------------------------------ running jobs

	private void sleep(long ms) throws InterruptedException {
		synchronized (wakeup) {
			// wait(0) would block until notified and a negative value throws, so initiatordelay=0
			// gives wait(1).
			wakeup.wait(Math.max(ms, 1));
		}
	}

	/** How long an idle initiator waits before it looks at the queue again: initiatordelay (ms), default 2000. */
	private static long idleDelay() {
		String v = EBPConfig.getPropertyString("initiatordelay");
		try {
			return (v == null || v.trim().isEmpty()) ? 2000 : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 2000;
		}
	}

	@Override
	public void run() {
		try {
			while (initState != State.STOP && initState != State.STOPPING && !Thread.currentThread().isInterrupted()) {
				Date now = new Date();
				// A stop time that is now or past ends the loop, and with it the thread.
				if (!initStopAt.after(now))
					break;
				if (initStartAt.after(now)) {
					initState = State.WAIT;
					// The wait is capped at one minute so that a start time changed by
					// setStartAndStopTimes is seen. With a start five minutes ahead, it sleeps
					// 60000 ms and checks again.
					sleep(Math.min(initStartAt.getTime() - now.getTime(), 60000));
					continue;
				}
				// Either this initiator's own quiesce or the global EBP.IsQuiesced holds it.
				if (quiesced || EBP.IsQuiesced) {
					initState = State.QUIESCED;
					sleep(idleDelay());
					continue;
				}
				JobInput ji = EBP.nextJob(this);
				if (ji == null) {
					initState = State.IDLE;
					sleep(idleDelay());
					continue;
				}
				initState = State.RUNNING;
				runJob(ji);
				// IDLE is set only if the state is still RUNNING, so a STOPPING set during the job
				// survives and ends the loop.
				if (initState == State.RUNNING)
					initState = State.IDLE;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that wait cleared, for the thread's owner.
			Thread.currentThread().interrupt();
		}
		initState = State.STOP;
		if (!removed)
			save();
	}

	/** The work directory of a job: tempspool (relative to the EBP home, default tempspool)/JOB&lt;id&gt;. */
	static File workDirectory(JobInput ji) {
		String dir = EBPConfig.getPropertyString("tempspool");
		if (dir == null || dir.trim().isEmpty())
			dir = "tempspool";
		File base = new File(dir.trim());
		// A relative path is resolved against the EBP home, so "tempspool" with job 42 gives
		// <home>/tempspool/JOB42, created if missing.
		if (!base.isAbsolute())
			base = new File(EBP.getHome(), dir.trim());
		File work = new File(base, "JOB" + ji.getJobId());
		work.mkdirs();
		return work;
	}

	/**
	 * Runs one job: allocates its output with the job message dataset (step JOB, dd MSG), hands it
	 * to its interpreter (scan, then execute and finish), keeps the return code and routes the
	 * output.
	 */
	protected void runJob(JobInput ji) {
		setInitCurrentJob(ji);
		endRequest = null;
		// Saved first so that the stored record names the job while it runs.
		save();
		JobOutput jo = new JobOutput(ji.getJobId(), ji.getJobName(), ji.getJobMsgClass());
		EBP.outputQueue.put(ji.getJobId(), jo);
		jo.allocateDataset("JOB", "MSG", ji.getJobMsgClass(), ji.wasSuspended());
		PrintStream msg = jo.getPrintStream("JOB", "MSG");
		EBP.log(true, msg, "HCI015I", ji.getJobName(), ji.getJobId(), ji.getClassName(), initiatorId);
		int rc;
		Map<String, Map<String, String>> directives = null;
		try {
			String work = workDirectory(ji).getAbsolutePath();
			// A missing job type counts as JCL, and any type other than COBOL or JAVA goes to the
			// JCL interpreter.
			String type = ji.getJobType() == null ? "JCL" : ji.getJobType();
			if (type.equals(EBP.JobType.COBOL.name()) || type.equals(EBP.JobType.JAVA.name()))
				interpreter = new CobolJavaJobInterpreter(work, ji, jo);
			else
				interpreter = new JCLJobInterpreter(work, ji, jo);
			// true from scan means a JCL error: execute is skipped and rc becomes JCL_ERROR, but
			// finish still runs.
			if (interpreter.scan()) {
				rc = JCLJobInterpreter.JCL_ERROR;
				EBP.log(true, msg, "HCI017E", ji.getJobName(), ji.getJobId());
				if (ji.badMessage() == null)
					ji.setBadMessage(EBP.log(false, "HCI017E", ji.getJobName(), ji.getJobId()));
			} else {
				rc = interpreter.execute();
			}
			interpreter.finish();
			directives = interpreter.outputDirectives();
		} catch (Throwable t) {
			rc = -1;
			ji.setBadMessage(EBP.log(true, msg, "HCI018E", ji.getJobName(), ji.getJobId(), t.toString()));
		}
		// Cleared so that a cancel or checkpoint arriving after this point returns without effect.
		interpreter = null;
		EBP.log(true, msg, "HCI016I", ji.getJobName(), ji.getJobId(), rc);
		jo.setReturnCode(rc);
		// The job's last output message becomes the bad message if nothing else set one.
		if (rc != 0 && ji.badMessage() == null && jo.getLastMessage() != null && !jo.getLastMessage().isEmpty())
			ji.setBadMessage(jo.getLastMessage());
		// Datasets are deallocated before destination dispatch and printing read the spool files.
		jo.deallocateDatasets(null);
		// an LST or PUN output whose card names a destination (DEST=(,name)) goes to its dispatcher
		for (JobOutput.StepAssign sa : jo.getStepAssignsOutPutSpoolFiles()) {
			// A queue card is dispatched only if it has a destination and a queue type, and a
			// non-empty spool file name contains its prefix.
			List<QueueCard> toDest = sa.getQueueCards().stream().filter(qc -> qc.getDestination() != null && qc.getQueueType() != null
					&& sa.getNotEmptySpoolFiles().stream().anyMatch(f -> f.getName().contains(qc.getSpoolFilePrefix())))
					.collect(Collectors.toList());
			if (!toDest.isEmpty())
				new ExtensionProgramDispatcher().handleDest(sa, String.valueOf(ji.getJobId()), false, toDest);
		}
		try {
			jo.print(directives);
		} catch (RuntimeException e) {
			EBP.log(true, "HCI001E", "Output of job " + ji.getJobId() + " could not be routed: " + e);
		}
		jo.save();
		// Read once: cancel goes before checkpoint, and with neither the job finishes with rc.
		Status request = endRequest;
		if (request == Status.CANCEL)
			ji.setCanceled();
		else if (request == Status.CHECKPOINT)
			ji.setSuspended();
		else
			ji.setFinished(rc);
		setInitCurrentJob(null);
		save();
	}

	/** Stops the program of the running job; the job ends as canceled. */
	void cancelCurrentJob(JobInput ji) {
		// A local copy, so that the check and the call use the same object even if runJob clears
		// the field between them.
		JobInterpreter running = interpreter;
		// Compared by identity, so only the job now running is affected.
		if (ji != initCurrentJob || running == null)
			return;
		endRequest = Status.CANCEL;
		running.pleaseStop();
	}

	/** Checkpoints the running job; it is suspended, to be restarted later. */
	void checkpointCurrentJob(JobInput ji) {
		JobInterpreter running = interpreter;
		if (ji != initCurrentJob || running == null)
			return;
		endRequest = Status.CHECKPOINT;
		running.pleaseCheckpoint();
	}

	// ------------------------------------------------------------------ persistence

	public String repr() {
		// Writes the tags that the XML constructor reads back.
		StringBuilder out = new StringBuilder();
		out.append("<id>").append(initiatorId).append("</id>");
		out.append("<class>").append(EBP.escape(initClassName)).append("</class>");
		out.append("<start>").append(EBP.getTimestamp(initStartAt)).append("</start>");
		out.append("<stop>").append(EBP.getTimestamp(initStopAt)).append("</stop>");
		out.append("<state>").append(initState).append("</state>");
		if (initCurrentJob != null)
			out.append("<job>").append(initCurrentJob.getJobId()).append("</job>");
		if (nodeID != null)
			out.append("<node>").append(EBP.escape(nodeID)).append("</node>");
		if (quiesced)
			out.append("<quiesced>true</quiesced>");
		if (removed)
			out.append("<removed>true</removed>");
		return out.toString();
	}

	public JobInitiatorDTO toDTO() {
		// A null id is stored as 0; with no current job, the restored job id is kept.
		JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId == null ? 0 : initiatorId, initClassName, initStartAt,
				initStopAt, initState.name(), initCurrentJob == null ? restoredCurrentJobId : initCurrentJob.getJobId(),
				persistID);
		dto.nodeID = nodeID;
		return dto;
	}

	@Override
	public synchronized boolean save() {
		// Returns true without storing anything.
		if (removed)
			return true;
		if (EBPConfig.isDBObjectStoreEnabled()) {
			try {
				persistID = persistenceService.storeJobInitiator(toDTO());
			} catch (SQLException e) {
				EBP.log(true, "HCI001E", "Could not store initiator " + initiatorId + ": " + e.getMessage());
				return true;
			}
			return false;
		}
		return super.save();
	}

	public void nowRemoved() {
		if (removed)
			return;
		// Set before the file store is written, so repr marks the record with
		// <removed>true</removed>.
		removed = true;
		if (EBPConfig.isDBObjectStoreEnabled()) {
			try {
				if (persistID != 0)
					persistenceService.removeJobInitiator(persistID);
			} catch (SQLException e) {
				EBP.log(true, "HCI001E", "Could not remove initiator " + initiatorId + ": " + e.getMessage());
			}
		} else {
			super.save();
		}
	}
}
