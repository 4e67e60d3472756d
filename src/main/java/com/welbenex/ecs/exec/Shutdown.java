package com.welbenex.ecs.exec;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * This class contains various methods involved in shutting down an OO-COBOL
 * program. Namely, it contains the exit() routines which override the normal
 * system exit routines, ensures all the COBOL thread queues are cleared, and
 * ensures all I/O streams are de-allocated, and hence flushed, properly.
 */

public class Shutdown {

	/**
	 * Guards cobolThreadDependencies; increase, decrease and wait all synchronize on this object,
	 * and decrease wakes waiters through it.
	 */
	private static final  Object cobolThreadDepObject = new Object();

	/**
	 * Global parameter to ignore shutdown hook.
	 */
	public static final String PARAM_IGNORE_SHUTDOWN_HOOK = "IGNORE_SHUTDOWN_HOOK";

	private static String continueRunMessage = "Continue run (Yes/No)? ";
	/**
	 * Counts outstanding COBOL thread dependencies; System_exit waits on this before the JVM
	 * exits.
	 */
	private static int cobolThreadDependencies = 0;
	/**
	 * Defaults to false, so requestExit skips I/O deallocation and window closing unless
	 * exitWhenFinished(true) was called.
	 */
	private static boolean shouldExitProgram;

	/**
	 * The return code in a numeric type
	 */
	protected static int appReturnCode;

	/**
	 * Procedures run by the shutdown hook.
	 */
	private static Vector<ProcedurePointer> shutdownProcedures;

	/**
	 * Procedures run on error.
	 */
	private static Vector<ProcedurePointer> errorProcedures;

	/**
	 * Hook added, else not
	 */
	private static boolean shutdownHookAdded;

	/**
	 * This method is a conversion utility, that converts any sort of numeric
	 * type into an integer.
	 * 
	 * @param param
	 *            the numeric parameter.
	 * @return the integer conversion of param.
	 */
	private static int getReturnCode(Numeric param) {
		return param.toInt();
	}

	/**
	 * This method is a conversion utility, that converts any sort of numeric
	 * type stored in a variable into an integer.
	 * 
	 * @param param
	 *            the variable parameter containing a numeric value.
	 * @return the integer conversion of param.
	 */
	private static int getReturnCode(Variable param) {
		return param.generateReturnCode();
	}

	/**
	 * Determines whether or not to application shall exit when exitProgram is
	 * executed. true means that the program shall exit after all open
	 * windows are closed.
	 * 
	 * @param status
	 *            the state to use when shouldExitProgram is set.
	 */
	public static final void exitWhenFinished(boolean status) {
		shouldExitProgram = status;
	}

	/**
	 * This method is called when you want the system to shutdown. If
	 * shouldExitProgram is true, this method ensures that all I/O streams are
	 * deallocated and the main window is closed. It then calls System.exit
	 * to shutdown if the JVM is allowed to exit.
	 * 
	 * This will use the global main window pointer returned by
	 * Utilities.getMainWindow().
	 */
	public static final void requestExit() {
		requestExit(Utilities.getMainWindow());
	}

	/**
	 * This is the same as requestExit(), except that the given window is the
	 * one that gets closed.
	 * 
	 * @param mainWindow
	 *            The window that becomes the main window.
	 */
	public static final void requestExit(Window mainWindow) {

		try {

			// Wait the threads to stop.
			waitForThreadQueues();

			// Shutdown the I/O.
			if (shouldExitProgram) {
				try {
					// Failures here are swallowed so the window close and JVM exit still run.
					IO.deallocateIO();
				}
				catch (Exception e) {
				}

				if (mainWindow != null) {
					try {
						// Sends WINDOW_CLOSING rather than calling dispose, so the window's own
						// close listeners run.
						mainWindow.dispatchEvent(new WindowEvent(mainWindow, WindowEvent.WINDOW_CLOSING));
					}
					catch (Exception e) {
					}
				}
			}

			// Let's exit the JVM only if we are able to
			if (RuntimeEnvironment.canJVMExit()) {
				// appReturnCode is mapped through CobolException.getEnvReturnCode; System_exit
				// skips applets and waits on COBOL thread dependencies.
				System_exit(CobolException.getEnvReturnCode(appReturnCode));
			}
		} catch (java.lang.RuntimeException e1) {
		}
	}

	/**
	 * Waits for the ThreadQueue's thread to die.
	 */
	public static final void waitForThreadQueues() {
		try{
		Thread currentThread = Thread.currentThread();
		ThreadGroup threadGroup = currentThread.getThreadGroup();

		int aliveCount = 0;

		// Repeats the scan until a full pass finds no live ThreadQueue, because joining one queue
		// may let another start in the same group.
		do {
			aliveCount = 0;

			int activeCount = threadGroup.activeCount();
			// activeCount is only an estimate; enumerate returns the real count, which bounds the
			// loop, and threads that appear meanwhile are picked up on the next pass.
			Thread[] threads = new Thread[activeCount];
			activeCount = threadGroup.enumerate(threads);

			for (int i = 0; i < activeCount; i++) {
				// Skips the current thread, since joining itself would never return.
				if (threads[i] != currentThread && threads[i] != null) {
					try {
						if (threads[i].isAlive() && threads[i] instanceof ThreadQueue) {
							aliveCount++;
							threads[i].join();
						}
					}
					catch (Exception e) {
					}
				}
			}
		}
		while (aliveCount > 0);
		}catch(java.lang.RuntimeException e1){}
	}

	/**
	 * This method is used to exit a COBOL program. The user is asked whether
	 * to continue; the program exits if the answer is <i>no</i>.
	 * 
	 * @param stopLiteral
	 *            the string that was specified in the original stoprun.
	 * @param param
	 *            the return code used when the program exits.
	 */
	public final static void exit(String stopLiteral, int param) {
		try{
		String temp = RuntimeEnvironment.getGlobalParameter("CONTINUE-RUN-MESSAGE");

		if (temp != null) {
			continueRunMessage = temp.trim();
		}

		// A "yes" answer returns and lets the program go on; only "no" exits.
		if (!Dialog.showYesNoDialog(stopLiteral, continueRunMessage)) {
			exit(param);
		}
		}catch(java.lang.RuntimeException e1){}
	}

	/**
	 * This method exits a COBOL program.
	 */
	public final static void exit(int param) {

		// Flush the stdout/stderr
		if (System.out != null) {
			System.out.flush();
		}

		if (System.err != null) {
			System.err.flush();
		}

		// Let's exit the JVM only if we are able to
		if (RuntimeEnvironment.canJVMExit()) {
			// When System_exit returns by exception or is not reached, the ExitProgramException
			// below stops the COBOL run without killing the JVM.
			System_exit(CobolException.getEnvReturnCode(param));
		}

		// If still present, let's throw an exception
		throw new ExitProgramException("System Exit (" + param + ")");
	}

	/**
	 * Increase the cobol Thread Dependencies counter.
	 */
	public static void increaseCobolThreadDependencies() {
		synchronized (cobolThreadDepObject) {
			cobolThreadDependencies++;
		}
	}

	/**
	 * This method exits a COBOL program.
	 */
	public final static void exit() {
		exit(0);
	}

	/**
	 * This method exits a COBOL program.
	 * 
	 * @param param
	 *            the numeric value for the return code of the program.
	 */
	public final static void exit(Numeric param) {
		exit(getReturnCode(param));
	}

	/**
	 * This method exits a COBOL program.
	 * 
	 * @param param
	 *            the variable to use to determine the return code of the
	 *            program.
	 */
	public final static void exit(Variable param) {
		exit(getReturnCode(param));
	}

	/**
	 * Decrease the cobol Thread Dependencies counter and wake up waiters
	 * when no dependency is left.
	 */
	public static void decreaseCobolThreadDependencies() {
		synchronized (cobolThreadDepObject) {
			cobolThreadDependencies--;
			// Uses <= 0 so waiters still wake if decrease is called more often than increase.
			if (cobolThreadDependencies <= 0) {
				cobolThreadDepObject.notifyAll();
			}
		}
	}

	/**
	 * Wait all Cobol threads finished
	 */
	public static void waitCobolThreadDependencies() {
		synchronized (cobolThreadDepObject) {
			// A single wait with no loop; any notifyAll or an interrupt ends it, even if the count
			// is still above zero.
			if (cobolThreadDependencies > 0) {
				try {
					cobolThreadDepObject.wait();
				}
				catch (InterruptedException e) {
					// nothing to do it's a exiting system process.
				}
			}
		}
	}

	/**
	 * This method exits the JVM with a particular System return code. We should
	 * use this in place of System.exit().
	 * 
	 * @param value -
	 *            the return code
	 */
	static void System_exit(int value) {
		// Applets must not end the JVM, so nothing happens and no exception is thrown.
		if (Utilities.isApplet())
			return;
		// Blocks until COBOL threads signal they are done, so their work is not lost on exit.
		waitCobolThreadDependencies();
		try {
			if (RuntimeEnvironment.isEBPEnv()) {
				System.err.println("COBOL RC:" + value);
			}
			System.exit(value);
		}
		catch (java.lang.SecurityException s) {
			// A SecurityException from System.exit is rethrown so callers see that exit was
			// refused.
			throw s;
		}
		catch (Exception e) {
		}
		// Throw an exception to stop the process but do not exit the
		// JVM.
		throw new ExitProgramException("System Exit (" + value + ")");
	}

	/**
	 * Shuts down the thread queues and exits the program.
	 */
	public final static void userExit() {

		// Initiated a shutdown.
		ThreadQueue.initiateShutdown();
		// Wait for the thread to complete.
		try {
			// A fixed 500 ms pause gives the queues time to react to initiateShutdown; there is no
			// join.
			Thread.sleep(500);
		}
		catch (Exception e) {
			// no-op
		}

		// Exit
		exit();
	}

	/**
	 * @return true if at least one shutdown procedure was run.
	 */
	private static boolean performShutdownProcedures() {
		return perform(shutdownProcedures);
	}

	/**
	 * @return true if at least one error procedure was run.
	 */
	static boolean performErrorProcedures() {
		return perform(errorProcedures);
	}

	/**
	 * @param procedures the procedures to run.
	 * @return true if at least one procedure was run.
	 */
	private static boolean perform(Vector<ProcedurePointer> procedures) {

		boolean handled = false;

		if (procedures != null) {

			int size = procedures.size();

			// Each procedure runs in its own try, so one failing procedure does not stop the rest.
			for (int i = 0; i < size; i++) {
				try {
					Object procedure = procedures.elementAt(i);
					// Only entries that implement Runnable run; others are skipped and do not
					// count as handled.
					if (procedure instanceof Runnable) {
						((Runnable) procedure).run();
						handled = true;
					}
				}
				catch (java.lang.RuntimeException e1) {
				}
			}
		}

		return handled;
	}

	/**
	 * @param routine the procedure to add.
	 */
	public static void addShutdownProcedure(ProcedurePointer routine) {
		if (shutdownProcedures == null) {
			shutdownProcedures = new Vector<ProcedurePointer>();
		}
		shutdownProcedures.addElement(routine);
	}

	/**
	 * @param routine the procedure to remove.
	 */
	public static void removeShutdownProcedure(ProcedurePointer routine) {
		if (shutdownProcedures == null) {
			return;
		}
		shutdownProcedures.removeElement(routine);
	}

	/**
	 * @param routine the procedure to add.
	 */
	public static void addErrorProcedure(ProcedurePointer routine) {
		if (errorProcedures == null) {
			errorProcedures = new Vector<ProcedurePointer>();
		}
		errorProcedures.addElement(routine);
	}

	/**
	 * @param routine the procedure to remove.
	 */
	public static void removeErrorProcedure(ProcedurePointer routine) {
		if (errorProcedures == null) {
			return;
		}
		errorProcedures.removeElement(routine);
	}

	/**
	 * Add a shutdown hook unless the global parameter
	 * IGNORE_SHUTDOWN_HOOK is set.
	 * 
	 * @param hook
	 *            The thread to be added
	 */
	public static synchronized void addShutdownHook(Thread hook) {

		if (RuntimeEnvironment.isGlobalParameter(PARAM_IGNORE_SHUTDOWN_HOOK)) {
			return;
		}

		try {
			Runtime register = Runtime.getRuntime();
			Class<?> c[] = { Thread.class };
			// Reflection means a missing addShutdownHook or a denied call is quietly ignored
			// instead of failing.
			Method m = Runtime.class.getDeclaredMethod("addShutdownHook", c);
			if (m != null) {
				try {
					m.invoke(register, hook);
				}
				catch (java.lang.IllegalArgumentException e) {
				}
				catch (IllegalAccessException e) {
				}
				catch (InvocationTargetException e) {
				}
			}
		}
		catch (java.lang.SecurityException s) {
		}
		catch (NoSuchMethodException n) {
		}
	}

	/**
	 * Remove a shutdown hook.
	 * 
	 * @param hook
	 *            The thread to be removed
	 */
	public static synchronized void removeShutdownHook(Thread hook) {

		try {

			Runtime register = Runtime.getRuntime();
			Class<?> c[] = { Thread.class };
			Method m = Runtime.class.getDeclaredMethod("removeShutdownHook", c);
			if (m != null) {
				try {
					m.invoke(register, hook);
				}
				catch (java.lang.IllegalArgumentException e) {
				}
				catch (IllegalAccessException e) {
				}
				catch (InvocationTargetException e) {
				}
			}
		}
		catch (java.lang.SecurityException s) {
		}
		catch (NoSuchMethodException n) {
		}
	}

	/**
	 * Check if the shutdown hook is added
	 * 
	 * @return boolean true if the hook is added
	 */
	public static boolean isShutdownHookAdded() {
		return shutdownHookAdded;
	}

	/**
	 * Add a shutdown hook
	 */
	public static synchronized void addShutdownHook() {

		// Guarded by the flag and the class lock, so the hook is registered at most once per JVM.
		if (shutdownHookAdded) {
			return;
		}

		// Set before registration, so it stays true even if the global parameter skips the hook or
		// registration fails.
		shutdownHookAdded = true;

		addShutdownHook(new Thread() {
			public void run() {
				// Stops the thread queues first, then runs the shutdown procedures, then waits and
				// flushes the streams before the JVM halts.
				ThreadQueue.initiateShutdown();
				performShutdownProcedures();

				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
					// no-op
				}

				// Flush the stdout/stderr
				if (System.out != null) {
					System.out.flush();
				}

				if (System.err != null) {
					System.err.flush();
				}

			}
		});
	}
}
