/*
 * Tracks running transactions in a static copy-on-write list and exposes them through one platform
 * MBean that counts, lists and interrupts those that run too long. registerMBean adds an entry for
 * a thread and registers the management bean under one fixed object name the first time, and later
 * calls reuse that bean. The bean reads the same list and judges length by each entry's start time
 * against the jmxwarntime setting. To interrupt, it rolls back any next transaction, interrupts
 * and joins the thread, then drops the entry. unregisterMBean removes entries once a transaction
 * ends.
 */
package com.welbenex.etp.transaction.utils;

import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.libcall.TBCALL;
import com.welbenex.etp.transaction.link.Program;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Used to register MBeans with operations to get long transactions, interrupt them, etc.
 */
public class MBeanUtils {
	static private List<TransactionExecution> listOfThreads = new CopyOnWriteArrayList<>();
	/**
	 * The object name is this package's name plus type=LongRunningTransaction. One name serves all
	 * entries.
	 */
	static private String OBJECT_NAME = MBeanUtils.class.getPackage().getName().concat(":type=LongRunningTransaction");

	static public void unregisterMBean(TransactionExecution executionToUnregister) {
		if (executionToUnregister == null) return;
		// The lambda resolves to equals(TransactionExecution), which compares thread names, so
		// every entry recorded on a thread with that name is removed.
		listOfThreads.removeIf(elem -> elem.equals(executionToUnregister));
	}

	static public void unregisterMBean(String threadToUnregister) {
		if (threadToUnregister == null) return;
		listOfThreads.removeIf(elem -> elem.threadName.equals(threadToUnregister));
	}

	static public TransactionExecution registerMBean(String transactionName, String exci, Thread transactionThread) {
		// A null thread means the calling thread is recorded.
		TransactionExecution transExecution = new TransactionExecution(transactionName, exci, (transactionThread != null ? transactionThread : Thread.currentThread()));
		listOfThreads.add(transExecution);
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(OBJECT_NAME);
			// The bean is registered once per platform server. Registration exceptions are
			// swallowed, so the new entry stays in the list either way.
			if (!mbs.isRegistered(name)) {
				TransactionExecutionManagement mBean = new TransactionExecutionManagement();
				mbs.registerMBean(mBean, name);
			}
		} catch (MalformedObjectNameException e) {
		} catch (InstanceAlreadyExistsException e) {
		} catch (MBeanRegistrationException e) {
		} catch (NotCompliantMBeanException e) {
		}
		return transExecution;
	}

    static private String findProperty(String name) {
		// Lookup order is system property, then runtime global parameter, then deploy.properties
		// loaded from the classpath on each call. The first non-null value wins, and the result is
		// null if none is found.
		String parm = System.getProperty(name);
		if (parm == null) {
			parm = RuntimeEnvironment.getGlobalParameter(name);
			if (parm == null) {
				try (InputStream is = TBCALL.class.getClassLoader().getResourceAsStream("deploy.properties");) {
					Properties pr = new Properties();
					if (is == null) {
						System.err.println("Unable to find deploy.properties on classpath");
					} else {
						pr.load(is);
						parm = pr.getProperty(name);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return parm;
	}
	static public interface TransMXBean {
		public int getLongRunningTransactionCount();
		public int getTransactionCount();
		public String[] getLongRunningTransactions();
		public String getLongRunningTransactionsAsString();
		public String getLongRunningTransactionThreadsAsString();
		public void interruptLongRunningTransactions();
		public void interruptLongRunningTransaction(String transaction);
	}

	static public class TransactionExecutionManagement implements TransMXBean {
		@Override
		public int getLongRunningTransactionCount() {
			return (int) listOfThreads.stream().filter(TransactionExecution::isLongRunning).count();
		}

		@Override
		public int getTransactionCount() {
			return listOfThreads.size();
		}

		@Override
		public String[] getLongRunningTransactions() {
			// Keeps entries whose transaction name is null, so the array can contain null
			// elements.
			return listOfThreads.stream().filter(TransactionExecution::isLongRunning).map(TransactionExecution::getTransactionName).toArray(String[]::new);
		}

		@Override
		public String getLongRunningTransactionsAsString() {
			// Unlike the array above, entries with a null transaction name are left out before the
			// names are joined with commas.
			return listOfThreads.stream().filter(TransactionExecution::isLongRunning).filter(elem -> (Objects.nonNull(elem.getTransactionName()) ? true : false)).map(TransactionExecution::getTransactionName).collect(Collectors.joining(","));
		}

		@Override
		public String getLongRunningTransactionThreadsAsString() {
			return listOfThreads.stream().filter(TransactionExecution::isLongRunning).filter(elem -> (Objects.nonNull(elem.getThread()) ? true : false)).map(TransactionExecution::getThreadName).collect(Collectors.joining(","));
		}

		@Override
		public void interruptLongRunningTransactions() {
			interruptTransactions(listOfThreads.stream().filter(TransactionExecution::isLongRunning).collect(Collectors.toList()));
		}

		@Override
		public void interruptLongRunningTransaction(String transaction) {
			// Matches every entry with this transaction name, whether long-running or not. A null
			// argument matches entries whose name is null.
			interruptTransactions(listOfThreads.stream().filter(elem -> Objects.equals(elem.getTransactionName(), transaction)).collect(Collectors.toList()));
		}

		private void interruptTransactions(List<TransactionExecution> transactions) {
			transactions.forEach(elem -> {
				if (elem.getThread() != null) {
					Thread threadToInterrupt = elem.getThread();

					try {
						// Any next transaction is rolled back before the thread is interrupted.
						if (elem.getNextTransaction() != null) {
							elem.getNextTransaction().getTransactionEnvironment().rollback();
						}
						threadToInterrupt.interrupt();
						// join waits with no time limit for the thread to end. The finally block
						// removes the entry even when rollback, interrupt or join throws.
						threadToInterrupt.join();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						listOfThreads.remove(elem);
					}
				}
			});
		}

	}

	static public class TransactionExecution {
		String transId;
		String exci;
		String threadName;
		Thread theThread;
		Date startTime;
		String objectName;
		Program nextTransaction;

		public TransactionExecution(String transId, String exci, Thread theThread) {
			this.transId = transId;
			this.exci = exci;
			this.threadName = theThread.getName();
			this.theThread = theThread;
			this.startTime = Calendar.getInstance().getTime();
		}
		public String getTransactionName() {
			return transId;
		}
		public Thread getThread() {
			return theThread;
		}
		public String getThreadName() {
			if (theThread == null)
				return("NULL");
			else
				return(theThread.getName());
		}
		public boolean isLongRunning() {
			String longRunning = findProperty("jmxwarntime");
		    // The threshold is jmxwarntime seconds, or 300 when unset. For example, jmxwarntime=60
		    // gives 60000 ms, so a transaction started 61 s ago counts as long-running. A
		    // non-numeric value throws NumberFormatException. The property is looked up on every
		    // call.
		    int timeToKnowWhatIsLongRunning = Integer.parseInt(Objects.toString(longRunning, "300")) * 1000; // in milliseconds 
		    return(((Calendar.getInstance().getTimeInMillis() - this.startTime.getTime()) > timeToKnowWhatIsLongRunning ? true : false));
		}
		/**
		 * Overloads Object.equals rather than overriding it. Two entries are equal when their
		 * thread names match.
		 */
		public boolean equals(TransactionExecution e) {
			if (this == e) return true;
			return(this.threadName.equals(e.threadName));
		}
		/**
		 * interruptTransactions rolls back the program stored here before interrupting the thread.
		 */
		public void setNextTransaction(Program nextTransaction) {
			this.nextTransaction = nextTransaction;
		}
		public Program getNextTransaction() {
			return nextTransaction;
		}
	}
}
