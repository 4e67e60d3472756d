/*
 * Implements the interval-control commands START, CANCEL, DELAY, POST, WAIT EVENT and RETRIEVE,
 * plus syncpoint handling for deferred starts. START parses its options and packs FROM data into a
 * TaskRetrieveData. It then either queues the request until commit() (PROTECT) or calls
 * performStart, whose worker thread waits out the computed delay and then sends a JMS bytes
 * message to the etpsysq destination, links the program in this JVM, or hands the transaction to a
 * terminal. Requests with a request id are stored in the environment's started-transactions map
 * under the trimmed id; CANCEL removes and interrupts that thread, and every DELAY, POST and START
 * worker checks it is still the mapped thread before acting. POST and WAIT EVENT share the
 * postEvents map and the monitor of the SET object, while JMS resources are opened and closed per
 * message, with the properties object remembering whether the JMS 1.0.2 API fallback is in use.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.mqi.jms.module.StandardJMSModule;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultTaskInfo;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.utils.MBeanUtils;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;
import com.welbenex.etp.transaction.websocket.TerminalWebSocketServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * The interval control functions implementation.
 */
public class IntervalControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.IntervalControl {

	/**
	 * Millisecond units used by parseDurationFromTags; HOUR works out to 3,600,000.
	 */
	private static final long SECOND = 1000L;
	private static final long MINUTE = SECOND * 60L;
	private static final long HOUR = MINUTE * 60L;
	/**
	 * Name of the destination looked up first in findDestination, and the base of configuration
	 * keys such as queue.etpsysq and, upper-cased with a suffix, ETPSYSQ_<sysid>.
	 */
	private static final String ETPSYSQ = "etpsysq";

	/**
	 * START PROTECT requests held until commit() runs them or rollback() drops them; created
	 * lazily on first use, so null means none were ever queued.
	 */
	private List<StartAfterSyncpointCommand> startAfterSyncpointList;
	/**
	 * Environment captured by initialize(); commit() and findDestination use it rather than a
	 * per-call argument.
	 */
	private TransactionEnvironment env;
	/**
	 * Trimmed request id of the most recent POST, or null if it had none; a CANCEL without REQID
	 * consumes it and resets it to null.
	 */
	private String postReqId;
	// The event control area of the last POST of each SET object, so that WAIT EVENT sees one
	// that is already posted.
	private final Map<Object, byte[]> postEvents = Collections.synchronizedMap(new IdentityHashMap<Object, byte[]>());
	/**
	 * Set by initEtpSysQ and cleared by findConnectionFactory when no factory is found and no
	 * queue system is configured; the delayed START worker reads it to choose JMS over a local
	 * run.
	 */
	private boolean isEtpSysqEnabled;
	/**
	 * Shared by all instances once its naming context initialises; stays null while initialisation
	 * keeps failing.
	 */
	private static StandardJMSModule heirloomJms;

	/**
	 * Used by start() to look up the transaction before scheduling; the local run path builds its
	 * own ProgramManager.
	 */
	private final ProgramManager programManager = new ProgramManager();

	/**
	 * Produces REQ followed by the next IntervalSequenceGenerator value, written into the EIBREQID
	 * output of START and POST.
	 */
	private String genReqId() {
		return "REQ" + IntervalSequenceGenerator.generate();
	}

	/**
	 * Returns the wait in milliseconds, never negative. TIME or INTERVAL give one packed hhmmss
	 * number; otherwise HOURS, MINUTES, SECONDS and MILLISECS are read separately. With UNTIL, AT
	 * or TIME the value is a time of day, otherwise an interval from now.
	 */
	private static long parseDurationFromTags(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// AT is treated like UNTIL: the first 2 digits are the hour, the next 2 the minute and the last 2 the seconds.
		//   If the time specified is earlier than the current time, it is scheduled for the next day at that time.
		boolean until = tags.contains("UNTIL");
		if (!until) until = tags.contains("AT");
		int hours;
		int mins;
		int secs;
		int milli;
		int index;
		hours = mins = secs = milli = 0;
		long combined = 0L;
		// TIME takes priority over INTERVAL and the separate fields, and it always counts as a
		// time of day.
		if ((index = tags.indexOf("TIME")) >= 0) {
			until = true;
			combined = ParameterParser.toLong(params[index]);
		}
		else if ((index = tags.indexOf("INTERVAL")) >= 0) {
			combined = ParameterParser.toLong(params[index]);
		}
		else {
			// used counts how many of the four fields were given; a single field may exceed its
			// clock limit, so MINUTES 90 alone is accepted while MINUTES 90 with SECONDS 10 is
			// rejected.
			int used = 0;
			if ((index = tags.indexOf("HOURS")) >= 0) {
				hours = ParameterParser.toInt(params[index]);
				++used;
				// HOURS is limited to 0..99 whether or not other fields are present.
				if ((hours < 0) || (hours > 99)) throw new TransactionException(TransactionException.INVREQ, 4);
			}
			if ((index = tags.indexOf("MINUTES")) >= 0) {
				mins = ParameterParser.toInt(params[index]);
				++used;
			}
			if ((index = tags.indexOf("SECONDS")) >= 0) {
				secs = ParameterParser.toInt(params[index]);
				++used;
			}
			if ((index = tags.indexOf("MILLISECS")) >= 0) {
				milli = ParameterParser.toInt(params[index]);
				++used;
			}
			if (used == 1) {
				if ((mins < 0) || (mins > 5999)) throw new TransactionException("MINUTES 0..5999", TransactionException.INVREQ, 5);
				if ((secs < 0) || (secs > 359999)) throw new TransactionException("SECONDS 0..359999", TransactionException.INVREQ, 6);
				if ((milli < 0) || (milli > 359999999)) throw new TransactionException("MILLISECS 0..0-359999999", TransactionException.INVREQ, 6);
			}
			else {
				if ((mins < 0) || (mins > 59)) throw new TransactionException("MINUTES 0..59", TransactionException.INVREQ, 5);
				if ((secs < 0) || (secs > 59)) throw new TransactionException("SECONDS 0..59", TransactionException.INVREQ, 6);
				if ((secs < 0) || (secs > 999)) throw new TransactionException("MILLISECS 0..999", TransactionException.INVREQ, 6);
			}
		}

		// A zero packed value leaves every field at zero. Example: INTERVAL 13045 splits into secs
		// 45, mins 30 and hours 1; the hour part keeps only two digits.
		if (combined != 0L) {
			secs = (int) (combined % 100L);
			mins = (int) ((combined / 100L) % 100L);
			hours = (int) ((combined / 10000L) % 100L);
		}

		long duration = 0L;
		if (until) {
			// Builds today's date at the requested hour, minute and second in the default time
			// zone, then subtracts the current time.
			GregorianCalendar cal = new GregorianCalendar();
			int year = cal.get(GregorianCalendar.YEAR);
			int month = cal.get(GregorianCalendar.MONTH);
			int date = cal.get(GregorianCalendar.DATE);
			cal = new GregorianCalendar(year, month, date, hours, mins, secs);
			duration = cal.getTime().getTime() - System.currentTimeMillis();
			// A time already past today moves to the same time tomorrow, e.g. at 15:00 a target of
			// 09:00 waits about 18 hours; GregorianCalendar is lenient by default, so date + 1 on
			// a month's last day rolls into the next month.
			if (duration < 0L) {
				++date;
				cal = new GregorianCalendar(year, month, date, hours, mins, secs);
				duration = cal.getTime().getTime() - System.currentTimeMillis();
			}
		}
		else {
			// Interval form: 1h 30m 45s gives 3,600,000 + 1,800,000 + 45,000 = 5,445,000 ms; the
			// long constants make each product a long.
			duration = hours * HOUR + mins * MINUTE + secs * SECOND;
		}
		// Negative results are clamped to 0, which callers treat as start or wake at once.
		if (duration < 0L) {
			return 0L;
		}
		return duration;
	}
	
	/**
	 * Records a PROTECT start together with the time it was queued, so commit() can subtract the
	 * time already spent waiting for the syncpoint from the delay.
	 */
	private void performStartAfterSyncpoint(String transid, String reqid, String termid, String userid, String sysid, boolean nocheck
		, TaskRetrieveData retrieveData, long duration) {
		if (startAfterSyncpointList == null) {
			startAfterSyncpointList = new ArrayList<StartAfterSyncpointCommand>();
		}
		StartAfterSyncpointCommand command = new StartAfterSyncpointCommand();
		command.queuedTime = System.currentTimeMillis();
		command.transid = transid;
		command.reqid = reqid;
		command.termid = termid;
		command.userid = userid;
		command.sysid = sysid;
		command.nocheck = nocheck;
		command.retrieveData = retrieveData;
		command.duration = duration;
		startAfterSyncpointList.add(command);
	}
	
	/**
	 * Replays a queued START; the remaining delay is the original minus the time since queueing,
	 * e.g. 10,000 ms queued 4,000 ms before commit leaves 6,000 ms, and a result at or below zero
	 * starts at once.
	 */
	private void performStart(TransactionEnvironment env, final StartAfterSyncpointCommand command) {
		performStart(env, command.transid, command.reqid, command.termid, command.userid, command.sysid, command.nocheck, command.retrieveData, command.duration - (System.currentTimeMillis() - command.queuedTime));
	}
	
	/**
	 * Schedules one START: prepares the JMS properties, points a terminal principal facility at
	 * the new transaction, then runs a thread that waits, checks it was not cancelled and launches
	 * the transaction.
	 */
	private void performStart(final TransactionEnvironment env, final String transid, final String reqid, final String termid, final String userid, final String sysid, final boolean nocheck, final TaskRetrieveData retrieveData, final long duration) {
		
		// The JMS module is static and is created once per class. If its naming context fails to
		// initialise, etpsysq stays disabled for this instance and the module is tried again later.
		initEtpSysQ();
		
		String terminalId = null;
		
		// The trimmed request id is the map key, so CANCEL trims the same way to find the entry.
		final String key = (reqid != null ? reqid.trim() : null);
		
		// Runs before the thread starts, so a missing bridge facility or a JMS setup error reaches
		// the START caller; null props means no connection factory was found, and the worker then
		// runs the transaction locally.
		final IntervalControlProperties props = setupForPerformStart(env, transid, termid, userid, sysid, nocheck, retrieveData, null);
		
		// For a terminal START the current principal facility is told the next transaction id.
		if (termid != null) {
			BridgeFacility facility = env.getPrincipalFacility();
			facility.setNextTransactionId(transid, false);
			
			// Only terminal bridge facilities get the script injected; the facility id is
			// preferred when it begins with the requested termid, otherwise the termid itself is
			// used.
			if (facility instanceof DefaultTerminalBridgeFacility) {
				HTMLFormPresenter presenter = (HTMLFormPresenter) ((DefaultTerminalBridgeFacility) facility).getController().getFormPresenter();
				
				String facilityId = facility.getFacilityId();
				
				if (facilityId.startsWith(termid)) {
					terminalId = facilityId;
				} else {
					terminalId = termid;
				}
				
				// Injects script into the form presenter that sets termId and registers init to
				// run on document ready.
				presenter.inject(null, "termId = \"" + terminalId + "\";\n");
				presenter.inject(null, "$(document).ready(init);");
			}
			
		}
		// Without a terminal facility, finalTermId is just the requested termid, possibly null.
		if (terminalId == null) {
			terminalId = termid;
		}
		final String finalTermId = terminalId;
		
		Thread task = new Thread() { //schedule for new transaction
			@Override
			public void run() {
				// An interrupt during the sleep, as CANCEL sends, ends the task without launching
				// anything.
				if (duration > 0) { //not immediate
					try {
						Thread.sleep(duration);
					}
					catch (InterruptedException e) {
						return;
					}
				}
				boolean cancel = false;
				// A keyed task runs only while it is still the mapped thread; if CANCEL removed
				// it, or a later START with the same REQID replaced it, this one quits. Unkeyed
				// tasks cannot be cancelled.
				if (key != null) {
					if (env.getStartedTransactions().get(key) == this) {
						env.getStartedTransactions().remove(key);
					}
					else {
						cancel = true;
					}
				}
				if (!cancel) {
					
					try {
						// JMS path when the module is enabled and a factory was found; otherwise
						// the transaction is started within this JVM.
						if (isEtpSysqEnabled && (props != null)) {
							performStartImmediately(props, transid, finalTermId, userid, nocheck, retrieveData, null);
						} else {
							Environment environment = env.getEnvironment();
							String applId = (String) environment.get("applid");
							String sysId = (String) environment.get("sysid");
							String qName = null;

							ProgramManager pgmMgr = new ProgramManager();

							Context initialContext = new InitialContext();
							UserTransaction userTransaction = null;

							// We may be in a web environment, so UserTransactions will not be available.
							try {
								userTransaction = (UserTransaction) initialContext
										.lookup("java:comp/UserTransaction");
							} catch (NamingException e) {
								userTransaction = null;
							}

							// The retrieve data travels as a one-element array shared by the new
							// facility and, for terminals, the hand-off map.
							TaskRetrieveData[] taskRetrieveData = new TaskRetrieveData[1];

							boolean hasData = false;
							byte[] data = null;
							// Without retrieveData, data stays null and the start code is 'S '.
							if (retrieveData != null) {
								data = retrieveData.getInto();
								if (data != null && data.length > 0) {
									// Yes, there is data, and we'll send it!
									hasData = true;
								} else {
									// No data to send, so pass just a question mark.
									data = new byte[] { 0x3F };
								}
							}
							taskRetrieveData[0] = new TaskRetrieveData(data);
							// 'SD' marks a start carrying non-empty data, 'S ' one without, and
							// becomes the new facility's start code.
							String startCode = (hasData) ? "SD" : "S ";
							BridgeFacility facility = new DefaultBridgeFacility(applId, sysId, userid, transid, qName,
									taskRetrieveData, startCode);

							// Copies the starter's basic authentication to the new facility when
							// present.
							if (env.getPrincipalFacility().getBasicAuth() != null) {
								facility.setBasicAuth(env.getPrincipalFacility().getBasicAuth());
							}

							// This will be needed for our task control facilities.
							((DefaultTaskInfo) facility.getCurrentTaskInformation())
									.initializeTaskNumberUsingJNDI(initialContext, "etp_TaskCounter");
							((DefaultTaskInfo) facility.getCurrentTaskInformation()).setTaskStartTime(new GregorianCalendar());

							// Local runs link with an empty commarea.
							CommArea commArea = new CommArea(new byte[0]);
							// No terminal: the program is resolved and linked on this worker
							// thread; PGMIDERR for an unknown program, like every other failure
							// here, is only printed.
							if (termid == null) {
								Program program = pgmMgr.getTransaction(transid, environment, facility, initialContext,
										userTransaction);
								if (program == null) {
									throw new TransactionException(TransactionException.PGMIDERR);
								}
								program.link(commArea);
							} else {
								// Brief pause before handing the transaction to the terminal.
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
								}

								// Terminal hand-off: the transid and data are parked under
								// finalTermId for that terminal, and a running WebSocket server is
								// told to start the transaction there.
								Map<String, Object> taskElement = new HashMap<String, Object>();
								taskElement.put("transactionId", transid);
								taskElement.put("retrieveData", taskRetrieveData);

								RetrieveDataHolder.putTransidForTerminal(finalTermId, taskElement);
								TerminalWebSocketServer t = TerminalWebSocketServer.getInstance();
								if (t != null) {
									t.sendToTerminal(finalTermId, transid);
								}
							}
						}
						
					}
					catch (Exception e) {
						// Failures are printed to standard output and the thread ends; the START
						// caller never sees them.
						e.printStackTrace(System.out);
					}
					finally {
						// Unregisters the MBean named after this thread whatever the outcome of
						// the launch.
						MBeanUtils.unregisterMBean(Thread.currentThread().getName());
					}
				}
			}
		};
		// Only keyed starts are registered: the thread for CANCEL, a StartedTaskInfo under
		// key:threadName in the application-wide map, and an MBean named transid-reqid.
		if (key != null) {
			env.getStartedTransactions().put(key, task);
			
			StartedTaskInfo taskInfo = new StartedTaskInfo(transid, task.getName(), task.getId(), reqid, finalTermId, userid, nocheck, duration);
			env.getAppStartedTransactions().put(key + ":" + task.getName(), taskInfo);
			MBeanUtils.registerMBean(transid + "-" + reqid, null, task);
		}
		
		// Started only after registration, so the identity check in run() finds this thread in the
		// map.
		task.start();
	}

	/**
	 * Once the module exists, each call sets the flag back to true, even after
	 * findConnectionFactory cleared it for a previous START.
	 */
	private void initEtpSysQ() {
		if (heirloomJms == null) {
			try {
				StandardJMSModule jms = new StandardJMSModule();
				jms.initNamingContext();
				heirloomJms = jms;
				
				setEtpSysqEnabled(true);
			} catch (Exception e) {
				setEtpSysqEnabled(false);
			}
		} else {
			setEtpSysqEnabled(true);
		}
	}
	

	/**
	 * This overload always sends through JMS on a new thread. If setup returned null props, an
	 * error is raised to the caller.
	 */
	private void performStart(final TransactionEnvironment env, final String transid, final String termid, final String userid, final String sysid, final boolean nocheck, final TaskRetrieveData retrieveData, final String startCode) {
		// Unlike the scheduling overload there is no delay, no REQID registration and no local
		// fallback; send failures on the new thread are only printed.
		initEtpSysQ();
		final IntervalControlProperties props = setupForPerformStart(env, transid, termid, userid, sysid, nocheck, retrieveData, startCode);
		if (props == null) {
			throw new TransactionException("Error: connection factory is not found for " + ETPSYSQ + ".", TransactionException.QIDERR);
		}
		
		Thread task = new Thread() {
			@Override
			public void run() {
				try {
					performStartImmediately(props, transid, termid, userid, nocheck, retrieveData, startCode);
				}
				catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		};
		
		task.start();
	}
	
	/**
	 * Snapshot of one PROTECT START; queuedTime is in epoch milliseconds and duration is the delay
	 * computed when START ran.
	 */
	private class StartAfterSyncpointCommand {
		String transid;
		String reqid;
		String termid;
		String userid;
		String sysid;
		boolean nocheck;
		TaskRetrieveData retrieveData;
		long duration;
		long queuedTime;
	}

	@Override
	public void initialize(TransactionEnvironment env) {
		// Must run before commit() replays protected starts, which use this env.
		this.env = env;
	}

	@Override
	public void cancel(TransactionEnvironment env, TransactionTags tags, Object[] params) {

		String reqid = null;
		String sysid = null;
		int index;
		if ((index = tags.indexOf("REQID")) >= 0) {
			reqid = ParameterParser.toString(params[index]);
			if ((index = tags.indexOf("SYSID")) >= 0) {
				sysid = ParameterParser.toString(params[index]);
				sysid = env.getSysId(sysid);
			}
			if ((index = tags.indexOf("TRANSID")) >= 0) {
				// TRANSID is accepted but not used
			}
		}
		// Without REQID, the request id saved by the most recent POST is used once and then
		// cleared.
		if (reqid == null) {
			reqid = postReqId;
			postReqId = null;
		}
		if (reqid != null) {
			// The entry is removed and its thread interrupted: a START or POST worker then does
			// nothing, and a keyed DELAY ends early. A missing key raises NOTFND, including when
			// the timer already fired and removed itself.
			String key = reqid.trim();
			Thread thread = env.getStartedTransactions().get(key);
			env.getStartedTransactions().remove(key);
			if (thread != null) {
				thread.interrupt();
			}
			else {
				throw new TransactionException(key, TransactionException.NOTFND);
			}
		}
		else {
			throw new TransactionException("No valid REQID available", TransactionException.NOTFND);
		}
	}

	@Override
	public void delay(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// Duration is parsed first, so bad time options fail before any waiting.
		long duration = parseDurationFromTags(env, tags, params);

		String reqid = null;
		int index;
		if ((index = tags.indexOf("REQID")) >= 0) {
			reqid = ParameterParser.toString(params[index]);
		}
		String key = null;
		if (reqid != null) {
			key = reqid.trim();
		}
		// If there is a reqid then this can be cancelled from another task (so put
		// it into the map)
		if (key != null) {
			if (duration >= 0) {
				//put into map then wait/join
				final String keyValue = key;
				// The sleep runs on a helper thread registered under the key while the caller
				// joins it, so CANCEL of this REQID interrupts the helper and the caller resumes
				// early; the helper removes its own entry only if still mapped.
				Thread task = new Thread() {
					@Override
					public void run() {
						try {
							//first wait in new thread, ensures other threads can cancel
							Thread.sleep(duration);
						}
						catch (InterruptedException e) {
							//nop
						}
						if (env.getStartedTransactions().get(keyValue) == this) {
							env.getStartedTransactions().remove(keyValue);
						}
					}
				};
				env.getStartedTransactions().put(keyValue, task);
				task.start();
				try {
					// An interrupt of the calling thread also ends the join, leaving the helper
					// sleeping and still mapped.
					task.join();
				}
				catch (InterruptedException e) {
					//nop
				}
			}
		}
		else {
			// Unkeyed delays sleep on the caller's own thread; an interrupt ends them early
			// without error.
			try {
				Thread.sleep(duration);
			}
			catch (InterruptedException e) {
				//nop
			}
		}
	}

	@Override
	public void post(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// The request id, given in REQID or generated into EIBREQID, becomes the default for a
		// later CANCEL even when SET is absent and nothing is scheduled.
		long duration = parseDurationFromTags(env, tags, params);

		String reqid = null;
		int index;
		if ((index = tags.indexOf("REQID")) >= 0) {
			reqid = ParameterParser.toString(params[index]);
		}
		else if ((index = tags.indexOf("EIBREQID")) >= 0) {
			reqid = genReqId();
			((IDatatype) params[index]).fromText(reqid);
		}
		String key = (reqid != null ? reqid.trim() : null);
		postReqId = key;
		// Without SET no timer is started and no event area is created.
		if ((index = tags.indexOf("SET")) < 0) {
			return;
		}

		// The caller's SET object becomes the wait monitor, and its parameter slot is replaced by
		// a new 4-byte event area that stays zero until the timer fires; postEvents maps the
		// object to that area for WAIT EVENT.
		final Object notifyIdentifier = params[index];
		final byte[] notifyData = new byte[4];
		params[index] = notifyData;
		postEvents.put(notifyIdentifier, notifyData);
		try {
			final String keyValue = key;
			// The timer sleeps the full duration, marks the area and wakes all waiters on the SET
			// object; cancellation by interrupt or by losing its map entry leaves the area zero
			// and wakes no one.
			Thread task = new Thread() { //schedule for new transaction
				@Override
				public void run() {
					boolean cancel = false;
					try {
						Thread.sleep(duration);
					}
					catch (InterruptedException e) {
						cancel = true;
					}
					if (keyValue != null) {
						if (env.getStartedTransactions().get(keyValue) == this) {
							env.getStartedTransactions().remove(keyValue);
						}
						else {
							cancel = true;
						}
					}
					if (!cancel) {
						// Fills the event area with the posted pattern; waitEvent treats any
						// non-zero first byte as posted.
						System.arraycopy(new byte[]{64, 0, -128, 0}, 0, notifyData, 0, 4);
						// notifyAll needs the object's monitor; waitEvent checks the area under
						// the same monitor, so a post landing between its check and its wait is
						// not missed.
						synchronized (notifyIdentifier) {
							notifyIdentifier.notifyAll();
						}
					}
				}
			};
			// Only keyed posts can be cancelled.
			if (keyValue != null) {
				env.getStartedTransactions().put(keyValue, task);
			}
			task.start();
		}
		catch (Exception e) {
			throw new TransactionException(e);
		}
	}

	@Override
	public void waitEvent(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// postEvents is keyed by identity on the object POST received as SET, so only that same
		// object finds its event area and gets notified.
		int index = tags.indexOf("ECADDR");
		if (index < 0) {
			throw new TransactionException("Missing ECADDR", TransactionException.INVREQ);
		}
		Object waitObject = params[index];
		index = tags.indexOf("NAME");
		if (waitObject != null) {
			synchronized (waitObject) {
				try {
					// An event whose POST has already expired returns at once. Otherwise the wait has
					// no timeout and no condition loop. It ends on the next notifyAll for this object
					// or on an interrupt, which returns without an error.
					byte[] eca = postEvents.get(waitObject);
					if (eca == null || eca[0] == 0) {
						waitObject.wait();
					}
				}
				catch (InterruptedException e) {
					return;
				}
			}
		}
		else {
			// A null ECADDR value raises INVREQ.
			throw new TransactionException(TransactionException.INVREQ, 2);
		}
	}

	@Override
	public void retrieve(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// Reads the data this task was started with; the task information returns null when none
		// remains, which raises ENDDATA.
		BridgeFacility facility = env.getPrincipalFacility();
		if (facility == null) {
			throw new TransactionException(TransactionException.INVREQ);
		}
		boolean wait = tags.contains("WAIT");
		boolean envdeferr = false;
		String envdeftype = null;
		TaskRetrieveData retrieveData = facility.getCurrentTaskInformation().retrieve(wait);
		if (retrieveData == null) {
			throw new TransactionException(TransactionException.ENDDATA);
		}
		int length = -1;
		int index;
		// length stays -1 when not given; an input LENGTH caps the INTO copy.
		int lengthIndex = tags.indexOf("LENGTH");
		if (lengthIndex >= 0) {
			length = ParameterParser.toInt(params[lengthIndex]);
		}
		// QUEUE, RTERMID and RTRANSID that START did not supply are filled with blanks and named
		// in envdeftype, e.g. both terminal and transaction missing gives RTERMIDRTRANSID;
		// ENVDEFERR is raised only after every output is set.
		if ((index = tags.indexOf("QUEUE")) >= 0) {
			String queue = retrieveData.getQueue();
			if (queue == null) {
				//defer error but return blank
				envdeferr = true;
				envdeftype = "QUEUE";
				queue = " ";
			}
			((IDatatype) params[index]).fromText(queue);
		}
		if ((index = tags.indexOf("RTERMID")) >= 0) {
			String rtermid = retrieveData.getRTermId();
			if (rtermid == null) {
				//defer error but return blank
				envdeferr = true;
				if (envdeftype == null) {
					envdeftype = "RTERMID";
				}
				else {
					envdeftype += "RTERMID";
				}
				rtermid = "    ";
			}
			((IDatatype) params[index]).fromText(rtermid);
		}
		if ((index = tags.indexOf("RTRANSID")) >= 0) {
			String rtransid = retrieveData.getRTransId();
			if (rtransid == null) {
				//defer error but return blank
				envdeferr = true;
				if (envdeftype == null) {
					envdeftype = "RTRANSID";
				}
				else {
					envdeftype += "RTRANSID";
				}
				rtransid = "    ";
			}
			((IDatatype) params[index]).fromText(rtransid);
		}
		boolean lengerr = false;
		int lengerrValue = 0;
		// Without LENGTH the whole data is delivered; null data becomes length zero bytes. Longer
		// data is cut and flagged, e.g. 120 bytes with LENGTH 100 delivers 100 and raises LENGERR
		// after the other outputs.
		if ((index = tags.indexOf("INTO")) >= 0) {
			byte[] data = retrieveData.getInto();
			if (length < 0) {
				length = (data != null ? data.length : 0);
			}
			if (data == null) {
				data = new byte[length];
			}
			if (data.length > length) {
				byte[] result = new byte[length];
				System.arraycopy(data, 0, result, 0, length);
				data = result;
				lengerr = true;
				lengerrValue = data.length;
			}
			/*
			 * If input parameter is a IDataType, do a fromByteArray
			 * else if it's a StringBuffer, do a replace
			 * else if it's a byte[], copy into it
			 * else call fromBytes in a PL1 Group through reflection.
			 * If neither work, don't return anything.
			 */
			if (params[index] instanceof IDatatype) {
				((IDatatype) params[index]).fromByteArray(data);
			} else if (params[index] instanceof StringBuffer) {
				((StringBuffer) params[index]).replace(0, ((StringBuffer) params[index]).capacity(), new String(data));
			} else if (params[index] instanceof byte[]) {
				// A byte[] target must be at least data.length long, or arraycopy throws.
				System.arraycopy(data, 0, params[index], 0, data.length);
			} else {
				// Just assume..
				try {
					Class<?> pl1GroupKlazz;
					// The group class is found by name at run time, so the PL1 runtime need not be
					// present at compile time; reflection failures become ILLOGIC, and an object
					// that is not a group receives nothing.
					pl1GroupKlazz = Class.forName("com.welbenex.epli.runtime.Group");
					if (pl1GroupKlazz.isInstance(params[index])) { // invoke fromBytes()
						Method fromBytesMethod = params[index].getClass().getMethod("fromBytes", byte[].class);
						fromBytesMethod.invoke(params[index], new Object[] { data });
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					throw new TransactionException(
							"PL1 class not found in RETRIEVE, check classpath for PL1 runtime", TransactionException.ILLOGIC);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					throw new TransactionException("PL1 no such method fromBytes() in RETRIEVE", TransactionException.ILLOGIC);
				} catch (SecurityException e) {
					e.printStackTrace();
					throw new TransactionException("PL1 security exception in RETRIEVE", TransactionException.ILLOGIC);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					throw new TransactionException("PL1 illegal access exception in RETRIEVE", TransactionException.ILLOGIC);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					throw new TransactionException("PL1 illegal argument exception in RETRIEVE", TransactionException.ILLOGIC);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					throw new TransactionException("PL1 invocation target exception in RETRIEVE", TransactionException.ILLOGIC);
				}

			}
			// The LENGTH output reports the delivered byte count.
			length = data.length;
		}
		else if ((index = tags.indexOf("SET")) >= 0) {
			// SET puts the array returned by getInto into the parameter slot, reporting length 0
			// when it is null.
			byte[] data = retrieveData.getInto();
			params[index] = data;
			if (data != null) {
				length = data.length;
			}
			else {
				length = 0;
			}
		}
		// LENGTH is written back only when its parameter can be modified; a length still unset at
		// this point reports 0.
		if ((lengthIndex >= 0) && ParameterParser.isModifiable(params[lengthIndex])) {
			if (length < 0) {
				length = 0;
			}
			((IDatatype) params[lengthIndex]).fromInt(length);
		}
		// EIBFMH reports all bits set when the data carries function management headers, else
		// zero.
		if ((index = tags.indexOf("EIBFMH")) >= 0) {
			byte status = 0;
			if (retrieveData.hasFunctionManagementHeaders()) {
				status = (byte) 0xff;
			}
			((IDatatype) params[index]).fromChar((char) status);
		}
		// ENVDEFERR takes precedence over LENGERR when both apply.
		if (envdeferr) {
			throw new TransactionException(envdeftype + " requested by RETRIEVE, not specified by START", TransactionException.ENVDEFERR);
		}
		if (lengerr) {
			throw new TransactionException("RETRIEVE attempting length of " + lengerrValue, TransactionException.LENGERR);
		}
	}

    @Override
    public void start(TransactionEnvironment env, TransactionTags tags, Object[] params) {
    String transid = null;
    String queue = null;
    String rtransid = null;
    String rtermid = null;
    String reqid = null;
    String sysid = null;
    String termid = null;
    String userid = null;
    byte[] from = null;
    int index;
    if ((index = tags.indexOf("TRANSID")) < 0) {
        throw new TransactionException("Missing TRANSID", TransactionException.TRANSIDERR);
    }
    transid = ParameterParser.toString(params[index]);
    // TRANSID is required, and the transaction is looked up with this environment before any other
    // option is parsed.
    programManager.getTransaction(transid, env);
    boolean fmh = false;
    int length;
    if ((index = tags.indexOf("FROM")) >= 0) {
        // FROM accepts IDatatype or byte[] directly; other objects go through the PL1 group's
        // toBytes by reflection, and any object that is not a group leaves from null, so no data
        // is sent.
        if (params[index] instanceof IDatatype || params[index] instanceof byte[]) {
            from = ParameterParser.toByteArray(params[index]);
        } else { // Just assume a PL1 group
            try {
                Class<?> pl1GroupKlazz;
                pl1GroupKlazz = Class.forName("com.welbenex.epli.runtime.Group");
                if (pl1GroupKlazz.isInstance(params[index])) {
                    Method toBytesMethod = params[index].getClass().getMethod("toBytes");
                    from = (byte[]) toBytesMethod.invoke(params[index]);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new TransactionException(
                        "PL1 class not found in START, check classpath for PL1 runtime",
                        TransactionException.ILLOGIC);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                throw new TransactionException("PL1 no such method toBytes() in START", TransactionException.ILLOGIC);
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new TransactionException("PL1 security exception in START", TransactionException.ILLOGIC);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new TransactionException("PL1 illegal access exception in START", TransactionException.ILLOGIC);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                throw new TransactionException("PL1 illegal argument exception in START", TransactionException.ILLOGIC);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                throw new TransactionException("PL1 invocation target exception in START", TransactionException.ILLOGIC);
            }
        }
        if (from != null) {
            length = -1;
            // LENGTH pads or cuts FROM to exactly that size: 10 bytes with LENGTH 4 keeps the
            // first 4, with LENGTH 16 appends 6 zero bytes; a negative LENGTH raises LENGERR.
            if ((index = tags.indexOf("LENGTH")) >= 0) {
                length = ParameterParser.toInt(params[index]);
                if (length < 0) {
                    throw new TransactionException("LENGTH < 0", TransactionException.LENGERR);
                }
                if (length < from.length) {
                    byte[] result = new byte[length];
                    System.arraycopy(from, 0, result, 0, length);
                    from = result;
                }
                else if (length > from.length) {
                    byte[] result = new byte[length]; //same as above but pad with zeros
                    System.arraycopy(from, 0, result, 0, from.length);
                    from = result;
                }
            }
            else {
                length = from.length;
            }
        }
        // FMH is only read when FROM is present.
        fmh = tags.contains("FMH");
    }
    if ((index = tags.indexOf("QUEUE")) >= 0) {
        queue = ParameterParser.toString(params[index]);
    }
    if ((index = tags.indexOf("RTRANSID")) >= 0) {
        rtransid = ParameterParser.toString(params[index]);
    }
    if ((index = tags.indexOf("RTERMID")) >= 0) {
        rtermid = ParameterParser.toString(params[index]);
    }
    if ((index = tags.indexOf("SYSID")) >= 0) {
        sysid = ParameterParser.toString(params[index]);
        sysid = env.getSysId(sysid);
    }
    boolean nocheck = tags.contains("NOCHECK");
    // REQID is taken as given; otherwise EIBREQID receives a generated id. Without either the
    // start cannot be cancelled.
    if ((index = tags.indexOf("REQID")) >= 0) {
        reqid = ParameterParser.toString(params[index]);
    }
    else if ((index = tags.indexOf("EIBREQID")) >= 0) {
        reqid = genReqId();
        ((IDatatype) params[index]).fromText(reqid);
    }
    // USERID and TERMID exclude each other here: when USERID is present, TERMID is ignored.
    if ((index = tags.indexOf("USERID")) >= 0) {
        userid = ParameterParser.toString(params[index]);
    }
    else if ((index = tags.indexOf("TERMID")) >= 0) {
        termid = ParameterParser.toString(params[index]);
    }
    boolean protect = false;
    if (tags.contains("PROTECT")) {
        // the START is deferred until the next syncpoint
        protect = true;
    }
    // The delay is computed when START runs; for PROTECT, commit() later subtracts the time spent
    // waiting for the syncpoint.
    long duration = parseDurationFromTags(env, tags, params);

    TaskRetrieveData retrieveData = new TaskRetrieveData(from, queue, rtransid, rtermid, fmh);

    // PROTECT defers scheduling to commit(); otherwise the start is scheduled now.
    if (protect) {
        performStartAfterSyncpoint(transid, reqid, termid, userid, sysid, nocheck, retrieveData, duration);
    } else {
        performStart(env, transid, reqid, termid, userid, sysid, nocheck, retrieveData, duration);
    }
}

	@Override
	public void startAttach(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// Builds retrieve data from FROM with the same LENGTH padding as START and sends it at
		// once on the etpsysq path with start code 'U ', with no delay, request id, terminal or
		// user.
		String transid = null;
		int index;
		if ((index = tags.indexOf("TRANSID")) < 0) {
			throw new TransactionException("Missing TRANSID parameter", TransactionException.TRANSIDERR);
		}
		transid = ParameterParser.toString(params[index]);
		boolean fmh = false;
		byte[] from = null;
		int length;
		if ((index = tags.indexOf("FROM")) >= 0) {
			from = ParameterParser.toByteArray(params[index]);
			if (from != null) {
				length = -1;
				if ((index = tags.indexOf("LENGTH")) >= 0) {
					length = ParameterParser.toInt(params[index]);
					if (length < 0) {
						throw new TransactionException("LENGTH < 0", TransactionException.LENGERR);
					}
					if (length < from.length) {
						byte[] result = new byte[length];
						System.arraycopy(from, 0, result, 0, length);
						from = result;
					}
					else if (length > from.length) {
						byte[] result = new byte[length]; //same as above but pad with zeros
						System.arraycopy(from, 0, result, 0, from.length);
						from = result;
					}
				}
				else {
					length = from.length;
				}
			}
			fmh = tags.contains("FMH");
		}
		TaskRetrieveData retrieveData = new TaskRetrieveData(from, null, null, null, fmh);
		performStart(env, transid, null, null, null, false, retrieveData, "U ");
	}

	@Override
	public void startBrExit(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("START BREXIT not supported", TransactionException.UNSUPPORTED_COMMAND);
	}

	@Override
	public void commit() throws TransactionException {
		// Replays each PROTECT start in queue order; the finally clears the list even if one
		// fails, so the starts after a failing one are dropped.
		if (startAfterSyncpointList != null) {
			try {
				int size = startAfterSyncpointList.size();
				for (int i = 0; i < size; i++) {
					StartAfterSyncpointCommand command = startAfterSyncpointList.get(i);
					performStart(env, command);
				}
			}
			finally {
				startAfterSyncpointList.clear();
			}
		}
	}

	@Override
	public void rollback() throws TransactionException {
		// Rollback the list of START commands with PROTECT specified
		if (startAfterSyncpointList != null) {
			startAfterSyncpointList.clear();
		}
	}
	
	// PRIVATE METHODS ================================================================================================
	
	/**
	 * Common setup code for use when sending messages over the etpSysQ.
	 * 
	 * @param env				The transaction environment.
	 * @param transactionId		The transaction to launch.
	 * @param termid			The terminal identifier.
	 * @param userid			The user's id.
	 * @param sysid				The target system identifier.
	 * @param nocheck			Whether or not to perform a security check.
	 * @param retrieveData		The data we will possibly retrieve.
	 * @param startCode			Used for start functions regarding how the message was initiated ('S ' for standard).
	 */
	private IntervalControlProperties setupForPerformStart(TransactionEnvironment env, String transactionId, String termid, String userid, String sysid, boolean nocheck, TaskRetrieveData retrieveData, String startCode) {
		// Resolves sysid from the principal facility when not given, then finds the factory and
		// destination and opens and closes a connection, session and producer once, so
		// configuration errors surface here instead of on the sending thread. Returns null when no
		// factory is found.
		IntervalControlProperties props = new IntervalControlProperties();
		
		if (sysid == null) {
			BridgeFacility facility = env.getPrincipalFacility();
			if (facility == null) {
				throw new TransactionException("No bridge facility, required for START without SYSID", TransactionException.INVREQ);
			}
			sysid = facility.getCurrentTaskInformation().getSystemId();
		}
		if (sysid != null) {
			// e.g. ' SYSA ' becomes 'sysa', which forms the parameter keys looked up below.
			sysid = sysid.trim().toLowerCase();
		}
		props.setSysid(sysid);
		
		Connection connection = null;
		Session session = null;
		MessageProducer messageProducer = null;
		try {
			ConnectionFactory connectionFactory = findConnectionFactory(env, props.getSysid(), props);
			if (connectionFactory == null) {
				return null;
			}
			
			props.setConnectionFactory(connectionFactory);
			
			Destination destination = findDestination(props.getSysid());
			
			props.setDestination(destination);
			
			connection = openJmsConnection(props.getConnectionFactory(), props);
			session = openJmsSession(connection, props);
			messageProducer = openJmsProducer(props.getDestination(), session, props);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// The trial resources are always closed; a close failure is thrown as IOERR.
			closeJmsResources(messageProducer, session, connection);
		}
	
		return props;
	}
	
	/**
	 * Performs the start transaction.
	 * 
	 * @param props				The JMS settings for the etpSysQ.
	 * @param transactionId		The transaction to launch.
	 * @param termid			The terminal identifier.
	 * @param userid			The user's id.
	 * @param nocheck			Whether or not to perform a security check.
	 * @param retrieveData		The data we will possibly retrieve.
	 * @param startCode			Used for start functions regarding how the message was initiated ('S ' for standard).
	 */
	private void performStartImmediately(final IntervalControlProperties props, String transactionId, String termid, String userid, boolean nocheck, TaskRetrieveData retrieveData, String startCode) {
		// Opens fresh JMS resources for each message, so props carries only configuration and the
		// JMS 1.0.2 flag between calls.
		Connection connection = openJmsConnection(props.getConnectionFactory(), props);
		Session session = openJmsSession(connection, props);
		MessageProducer messageProducer = openJmsProducer(props.getDestination(), session, props);
		
		// Create the message
		try {
			BytesMessage message = session.createBytesMessage();
			
			// Set up the string properties
			if (transactionId != null) {
				message.setStringProperty("transid", transactionId);
			}
			if (termid != null) {
				message.setStringProperty("termid", termid);
			}
			if (userid != null) {
				message.setStringProperty("userid", userid);
			}
			if (props.getSysid() != null) {
				message.setStringProperty("sysid", props.getSysid());
			}
			
			// Set up the boolean value
			message.setBooleanProperty("nocheck", nocheck);
			
			// Set up the startCode values
			if (startCode != null) {
				message.setStringProperty("startcode", startCode);
			}
			// Body layout: an int 1, then an int byte count followed by the serialised retrieve
			// data, or a count of 0 when there is none.
			message.writeInt(1);
			
			try {
				byte[] data = retrieveData.toByteArray();
				if (data != null) {
					// Include the number of bytes.
					message.writeInt(data.length);
					message.writeBytes(data);
				}
				else {
					// Include 0 in the count field indicating there is no message body.
					message.writeInt(0);
				}
			}
			catch (IOException e) {
				throw new TransactionException(e, TransactionException.IOERR);
			}
			
			boolean sent = false;
			
			// Tries the JMS 1.1 send first; a LinkageError flips props to the 1.0.2 API, and the
			// queue- or topic-specific send is used now and for later calls with these props.
			if (props.isjMS102() == false) {
				try {
					messageProducer.send(message);
					sent = true;
				}
				catch (LinkageError e) {
					props.setjMS102(true);
				}
			}
			if (!sent) {
				if (messageProducer instanceof QueueSender) {
					((QueueSender) messageProducer).send(message);
				}
				else if (messageProducer instanceof TopicPublisher) {
					((TopicPublisher) messageProducer).send(message);
				}
			}
		}
		catch (Exception e) {
			throw new TransactionException(e, TransactionException.IOERR);
		}
		finally {
			// Transacted sessions are committed even after a failed send, commit errors are
			// ignored, and the resources are then closed.
			if ((props.isTransacted())) {
				try {
					session.commit();
				}
				catch (JMSException e) {
					// ignore
				}
			}
			closeJmsResources(messageProducer, session, connection);
		}
	}
	
	/**
	 * Factory name search order: <uri>.factory, queue.ETPSYSQ_<sysid>.factory,
	 * queue.<base>.factory, jms.default.factory, then 'default'. A queue setting replaces uri and
	 * base with its text after any colon, e.g. queue.sysa.etpsysq = 'jms:MYQS' makes MYQS.factory
	 * the first key tried.
	 */
	private ConnectionFactory findConnectionFactory(TransactionEnvironment env, String sysid, IntervalControlProperties props) {
		String baseServiceName = ETPSYSQ.toUpperCase();
		// With sysid null the name ends in an underscore, giving ETPSYSQ_.
		String baseServiceNameSysid = (sysid != null ? (baseServiceName + '_' + sysid) : (baseServiceName + '_'));
		String uri = baseServiceNameSysid;
		String queueSystem = null;
		
		// A sysid-specific queue setting wins over the generic queue.etpsysq.
		if (sysid != null) {
			queueSystem = env.getParameter("queue." + sysid + "." + ETPSYSQ);
		}
		if (queueSystem == null) {
			queueSystem = env.getParameter("queue." + ETPSYSQ);
		}
		if (queueSystem != null) {
			int colon = queueSystem.indexOf(':');
			if (colon >= 0) {
				queueSystem = queueSystem.substring(colon + 1);
			}
			queueSystem = queueSystem.trim();
			if (queueSystem.length() > 0) {
				uri = queueSystem;
				baseServiceName = uri;
			}
		}
		
		Object reference = null;
		
		String factory = env.getParameter(uri + ".factory");
		if (factory == null) {
			factory = env.getParameter("queue." + baseServiceNameSysid + ".factory");
		}
		if (factory == null) {
			factory = env.getParameter("queue." + baseServiceName + ".factory");
		}
		if (factory == null) {
			factory = env.getParameter("jms.default.factory");
		}
		if (factory == null || factory.isEmpty()) {
			factory = "default";
		}

		try {
			reference = heirloomJms.lookupConnectionFactoryFromContext(factory);
		}
		catch (Exception e) {
			// Lookup failure without any queue setting disables etpsysq and returns null, letting
			// START run locally; with a queue setting configured it raises QIDERR.
			if (queueSystem == null) {
				setEtpSysqEnabled(false);
				return null;
			} else {
				throw new TransactionException(e, "Error: connection factory " + factory
						+ " is not found for " + ETPSYSQ + ".  Please configure in deployment settings.", TransactionException.QIDERR);
			}
		}
		
		// User name and password follow the same three-step search with no default; both null
		// later means an unauthenticated connection.
		String user = env.getParameter(uri + ".name");
		if (user == null) {
			user = env.getParameter("queue." + baseServiceNameSysid + ".name");
		}
		if (user == null) {
			user = env.getParameter("queue." + baseServiceName + ".name");
		}
		props.setUser(user);
		
		String pass = env.getParameter(uri + ".password");
		if (pass == null) {
			pass = env.getParameter("queue." + baseServiceNameSysid + ".password");
		}
		if (pass == null) {
			pass = env.getParameter("queue." + baseServiceName + ".password");
		}
		props.setPass(pass);
		
		return (ConnectionFactory) reference;
	}

	private Connection openJmsConnection(ConnectionFactory connectionFactory, IntervalControlProperties props) {
		Connection connection = null;
		try {
			// signedOn is true only when neither user nor password is set; the no-argument create
			// is then used.
			boolean signedOn = (props.getUser() == null && props.getPass() == null);
			
			// Uses the JMS 1.1 unified API unless props already records 1.0.2; on LinkageError the
			// queue or topic factory method is used instead, and a factory of neither kind leaves
			// the connection null.
			if (props.isjMS102() == false) {
				try {
					if (signedOn) {
						connection = connectionFactory.createConnection();
					}
					else {
						connection = connectionFactory.createConnection(props.getUser(), props.getPass());
					}
				}
				catch (LinkageError e) {
					// fall back to the JMS 1.0.2 API
					props.setjMS102(true);
				}
			}
			if (connection == null) {
				if (connectionFactory instanceof QueueConnectionFactory) {
					if (signedOn) {
						connection = ((QueueConnectionFactory) connectionFactory).createQueueConnection();
					}
					else {
						connection = ((QueueConnectionFactory) connectionFactory).createQueueConnection(props.getUser(), props.getPass());
					}
				}
				else if (connectionFactory instanceof TopicConnectionFactory) {
					if (signedOn) {
						connection = ((TopicConnectionFactory) connectionFactory).createTopicConnection();
					}
					else {
						connection = ((TopicConnectionFactory) connectionFactory).createTopicConnection(props.getUser(), props.getPass());
					}
				}
			}
		}
		catch (JMSException e) {
			throw new TransactionException(e, TransactionException.QIDERR);
		}
		return connection;
	}

	private Session openJmsSession(Connection connection, IntervalControlProperties props) {
		Session session = null;
		try {
			// Sessions acknowledge automatically and follow the transacted setting in props.
			int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
			if (props.isjMS102() == false) {
				try {
					session = connection.createSession(props.isTransacted(), acknowledgeMode);
				}
				catch (LinkageError e) {
					// fall back to the JMS 1.0.2 API
					props.setjMS102(true);
				}
			}
			if (session == null) {
				if (connection instanceof QueueConnection) {
					session = ((QueueConnection) connection).createQueueSession(props.isTransacted(), acknowledgeMode);
				}
				else if (connection instanceof TopicConnection) {
					session = ((TopicConnection) connection).createTopicSession(props.isTransacted(), acknowledgeMode);
				}
			}
		}
		catch (JMSException e) {
			throw new TransactionException(e, TransactionException.QIDERR);
		}
		return session;
	}

	/**
	 * Looks up 'etpsysq' by name first, then the name in queue.<sysid>.etpsysq.jndiname; if both
	 * fail, the first error is reported with the second name in the message.
	 */
	private Destination findDestination(String sysid) {
		Object reference = null;
		
		String queueName = ETPSYSQ;
		try {
			reference = heirloomJms.lookupDestinationFromContext(queueName);
		}
		catch (Exception e) {
			try {
				queueName = env.getParameter("queue." + sysid + "." + ETPSYSQ + "." + "jndiname");
				reference = heirloomJms.lookupDestinationFromContext(queueName);
			}
			catch (Exception e1) {
				throw new TransactionException(e, "Error: queue " + queueName + " error.", TransactionException.QIDERR);
			}
		} 
		
		return (Destination) reference;
	}

	/**
	 * The fallback casts the destination to Queue or Topic to match the session kind.
	 */
	private MessageProducer openJmsProducer(Destination destination, Session session, IntervalControlProperties props) {
		MessageProducer messageProducer = null;
		try {
			if (props.isjMS102() == false) {
				try {
					messageProducer = session.createProducer(destination);
				}
				catch (LinkageError e) {
					// fall back to the JMS 1.0.2 API
					props.setjMS102(true);
				}
			}
			if (messageProducer == null) {
				if (session instanceof QueueSession) {
					messageProducer = ((QueueSession) session).createSender((Queue) destination);
				}
				else if (session instanceof TopicSession) {
					messageProducer = ((TopicSession) session).createPublisher((Topic) destination);
				}
			}
		}
		catch (JMSException e) {
			throw new TransactionException(e, TransactionException.IOERR);
		}
		return messageProducer;
	}

	/**
	 * Closes producer, session, then connection, each attempted even if an earlier close fails;
	 * only the last failure is thrown, as IOERR.
	 */
	private void closeJmsResources(MessageProducer messageProducer, Session session, Connection connection) {
		TransactionException  exception = null;
		
		if (messageProducer != null) {
			try {
				messageProducer.close();
				messageProducer = null;
			}
			catch (JMSException e) {
				exception = new TransactionException(e, TransactionException.IOERR); 
				messageProducer = null;
			}
			finally {
				messageProducer = null;
			}
		}
		if (session != null) {
			try {
				session.close();
				session = null;
			}
			catch (JMSException e) {
				exception = new TransactionException(e, TransactionException.IOERR); 
				session = null;
			}
			finally {
				session = null;
			}
		}
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			}
			catch (JMSException e) {
				exception = new TransactionException(e, TransactionException.IOERR);
				connection = null;
			}
			finally {
				connection = null;
			}
		}
		
		if (exception != null) {
			throw exception;
		}
	}

	public boolean isEtpSysqEnabled() {
		return isEtpSysqEnabled;
	}

	/**
	 * Public, so other code can switch the JMS path off too, though initEtpSysQ sets it back on at
	 * the next START.
	 */
	public void setEtpSysqEnabled(boolean isEtpSysqEnabled) {
		this.isEtpSysqEnabled = isEtpSysqEnabled;
	}
}
