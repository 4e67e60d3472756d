package com.welbenex.ecs.exec;

import java.util.Vector;

/**
 * Open record server file container
 */
class RecordServerFile {
    /**
     * Unlock signal object
     */
    private final Object unlockSignal = new Object();

	/**
	 * DEBUG
	 */
	private static final boolean debugMode = false;

	/**
	 * Performance
	 */
    private static final boolean debugPerformance = false;
	/**
	 * Counters for the performance report; the methods shown never update them, so the report
	 * prints only its header.
	 */
	private long start = 0;
	private long countSEL = 0;
	private long totalSEL = 0;
	private long countCEL = 0;
	private long totalCEL = 0;
	private long countARS = 0;
	private long totalARS = 0;
	private long countUL = 0;
	private long totalUL = 0;
	private long countUS = 0;
	private long totalUS = 0;
	private long countUAB = 0;
	private long totalUAB = 0;
	private long countL = 0;
	private long totalL = 0;
	private long countBL = 0;
	private long totalBL = 0;
	private long countBlocks = 0;


	/**
	 * Each line is printed only when its count is non-zero, so no average is ever divided by zero.
	 */
	private void outputPerformance() {
        System.out.println ("-- record server file performance --");

        if (countSEL != 0) {
            System.out.println ("SetExclLock  :" + countSEL + " Total:" + totalSEL + " Avg:" + (((double)totalSEL) / (double)countSEL));
        }
        if (countCEL != 0) {
            System.out.println ("ClearExclLock:" + countCEL + " Total:" + totalCEL + " Avg:" + (((double)totalCEL) / (double)countCEL));
        }
        if (countARS != 0) {
            System.out.println ("AddRecordSess:" + countARS + " Total:" + totalARS + " Avg:" + (((double)totalARS) / (double)countARS));
        }
        if (countUL != 0) {
            System.out.println ("Unlock       :" + countUL + " Total:" + totalUL + " Avg:" + (((double)totalUL) / (double)countUL));
        }
        if (countUAB != 0) {
            System.out.println ("UnlockAllBut :" + countUAB + " Total:" + totalUAB + " Avg:" + (((double)totalUAB) / (double)countUAB));
        }
        if (countUS != 0) {
            System.out.println ("UnlockSession:" + countUS + " Total:" + totalUS + " Avg:" + (((double)totalUS) / (double)countUS));
        }
        if (countL != 0) {
            System.out.println ("Lock         :" + countL + " Total:" + totalL + " Avg:" + (((double)totalL) / (double)countL));
        }
        if (countBL != 0) {
            System.out.println ("Block Lock   :" + countBL + " Total:" + totalBL + " Avg:" + (((double)totalBL) / (double)countBL));
        }
        if (countBlocks != 0) {
            System.out.println ("Blocks       :" + countBlocks);
        }
	}

	/**
	 * Sessions
	 */
	private java.util.Vector<SessionManager> sessions = new java.util.Vector<SessionManager>();

	/**
	 * Exclusive lock of file
	 */
	private volatile boolean allLocked = false;

	/**
	 * Set the exclusive lock
	 *
	 * @return true if lock established, false if not
	 */
	public boolean setExclusiveLock() {
		// Holding the sessions lock while checking every session means no session can be added or
		// removed halfway through the check.
		synchronized (sessions) {
			// Are there any other locks in place?
			if (allLocked) return false; // Already locked
			for (int i = 0;i < sessions.size(); i++) {
				SessionManager session = sessions.elementAt(i);
				synchronized (session) {
					// The exclusive lock is granted only when no session holds any record lock,
					// this session's own locks included.
					if (! session.isLockEmpty())
						return false; // Some other lock is in place
				}
			}

			// Lock
			allLocked = true;
			return true;
        }
	}

	/**
	 * Free an exclusive lock
	 */
	public void clearExclusiveLock() {
		// Not synchronised on sessions; it only clears the flag and wakes no thread blocked in a
		// blocking lock.
		allLocked = false;
	}

	/**
	 * Return exclusive lock status
	 */
	public boolean isExclusiveLock() {
		return allLocked;
    }

    /**
     * Instance number of this file
     */
    private int occurrance = 0;
    private static int occurrances = 0;

	private String filename;

    /**
     * Polling timeout for 30fps for blocking lock-wait
     */
    public static final long POLL_TIMEOUT = 1000 / 30;

	public RecordServerFile(String filename) {
		this.filename = filename;
        // Numbers files in creation order for toString; the static counter is not synchronised.
        this.occurrance = occurrances;
        occurrances++;
    }

    @Override
    public String toString() {
        return "RecordServerFile (" + this.occurrance + ":" + filename + ") " + (this.allLocked ? "EXCLUSIVE" : "");
    }

	/**
	 * Add a record session
	 *
	 * @param mode
	 * @return the new session
	 */
	public SessionManager addRecordSession(int mode) {
		// Each call adds a new session, even for the same mode, so one client connection maps to
		// one SessionManager.
		synchronized (sessions) {
			SessionManager session = new SessionManager();
			session.setMode(mode);
			sessions.addElement(session);
			return session;
		}
	}

	/**
	 * Remove an existing session
	 *
	 * @param session
	 */
	public void removeSession(SessionManager session) {
		// Removes by identity and stops at the first match; a session that is not found, null
		// included, is ignored.
		synchronized (sessions) {
			try {
				int sessions_size = sessions.size();
				for (int i = 0;i < sessions_size; i++) {
					SessionManager examine = sessions.elementAt(i);
					if (examine == session) {
						sessions.removeElementAt(i);
						return;
				    }
				}
			} catch (Exception e) {}
        }
    }

	/**
	 * @param number
	 * @return the mode of the session at the given index
	 */
	public int getMode(int number) {
		synchronized (sessions) {
			return sessions.elementAt(number).getMode();
		}
	}

	/**
	 * Unlock all locks of the session at the given index
	 *
	 * @param number
	 */
	public void unlockSession(int number) {
        synchronized (sessions) {
			// The index is a position in the sessions list and shifts whenever an earlier session
			// is removed.
			SessionManager session = sessions.elementAt(number);
			synchronized (session) {
				session.unlockAll();
			}
		}

        //
        //  Alert anyone that something has changed...
        //
        synchronized (unlockSignal) {
            // Wakes threads blocked in the timed lock so they try again at once instead of waiting
            // out their timeout.
            try { unlockSignal.notifyAll(); } catch (Exception e) {}
        }
        yieldThread();
	}

	/**
	 * Unlock all locks for a given session
	 *
	 * @param session
	 */
	public void unlockSession(SessionManager session) {
        synchronized (session) {
            session.unlockAll();
        }
        //
        //  Alert anyone that something has changed...
        //
        synchronized (unlockSignal) {
            try { unlockSignal.notifyAll(); } catch (Exception e) {}
        }
        yieldThread();
	}

	/**
	 * Unlock the given record in any session
	 *
	 * @param recordNumber
	 * @return boolean true if unlocked, false otherwise
	 */
	public boolean unlock(long recordNumber) {
		// Frees the record in the first session whose unlock succeeds; it signals waiters on both
		// success and failure.
		synchronized (sessions) {
			for (int i = 0;i < sessions.size(); i++) {
				SessionManager session = sessions.elementAt(i);
				if (unlock(session, recordNumber)) {

                    //
                    //  Alert anyone that something has changed...
                    //
                    synchronized (unlockSignal) {
                        try { unlockSignal.notifyAll(); } catch (Exception e) {}
                    }
                    yieldThread();
					return true;
				}
			}
		}
        //
        //  Alert anyone that something has changed...
        //
        synchronized (unlockSignal) {
            try { unlockSignal.notifyAll(); } catch (Exception e) {}
        }
        yieldThread();
		return false;
	}

	/**
	 * Unlock the given record within a given session
	 *
	 * @param unlockNumber
	 * @return boolean true if unlocked, false otherwise
	 */
	public boolean unlock(SessionManager session, long unlockNumber) {
		synchronized (session) {
			// A result of 0 from SessionManager.unlock is taken as success; waiters are woken
			// either way.
			if (session.unlock(unlockNumber) == 0) {

                //
                //  Alert anyone that something has changed...
                //
                synchronized (unlockSignal) {
                    try { unlockSignal.notifyAll(); } catch (Exception e) {}
                }
                yieldThread();
				return true;
			}
        }

        //
        //  Alert anyone that something has changed...
        //
        synchronized (unlockSignal) {
            try { unlockSignal.notifyAll(); } catch (Exception e) {}
        }
        yieldThread();
		return false;
	}

	/**
	 * Make sure a particular lock is the only lock
	 *
	 * @param session 		 Session
	 * @param retainNumber	 Record # to retain
	 */
	public void unlockAllBut(SessionManager session, long retainNumber) {
		synchronized (session) {
			session.unlockAllBut(retainNumber);
		}
        //
        //  Alert anyone that something has changed...
        //
        synchronized (unlockSignal) {
            try { unlockSignal.notifyAll(); } catch (Exception e) {}
        }
        yieldThread();
	}

	/**
	 * Lock a given record number for a given session
	 *
	 * @param session
	 * @param recordNumber
	 * @return status bits (see RecordServer.STATUS_*)
	 */
	public int lock(SessionManager session, long recordNumber) {
		// See if other sessions are locked and notify of changes
		synchronized (sessions) {
			// Locked by somebody?
			if (allLocked) return RecordServer.STATUS_LOCK_REJECTED;

			synchronized (session) {
				// A result of 0 is taken to mean this session already holds the record, so it is
				// granted without checking other sessions.
				int result = session.isLocked(recordNumber);
				if (result == 0) {
					int notifyResult = RecordServer.STATUS_LOCK_OBTAINED;
					if (session.isFileChanged()) {
						notifyResult |= RecordServer.STATUS_FILE_CHANGED;
					}
					return notifyResult;
				}

				//  Do consistency check
				if (isLocked(recordNumber, session)) {
					int notifyResult = RecordServer.STATUS_LOCK_REJECTED;
					if (session.isFileChanged()) {
						notifyResult |= RecordServer.STATUS_FILE_CHANGED;
					}
					return notifyResult;
				}

				// See if we already did the lock
				if (!isLockedInSession(recordNumber, session))
					result = session.lock(recordNumber);
				else
					result = 3;

				int notifyResult = RecordServer.STATUS_LOCK_REJECTED;
				boolean obtainedNewWriteLock = false;
				switch (result) {
					case 2:
						// Newly locked
						if (recordNumber >= 0) {
							obtainedNewWriteLock = true;
						}
						notifyResult |= RecordServer.STATUS_LOCK_OBTAINED | RecordServer.STATUS_RECORD_CHANGED;
						break;
					case 3:
						// Already locked in this session
						if (recordNumber >= 0) {
							obtainedNewWriteLock = true;
						}
						notifyResult |= RecordServer.STATUS_LOCK_OBTAINED;
						break;
					// Result 4 means too many locks and 5 an error; both keep the REJECTED value
					// with the reason bit added.
					case 4:
						notifyResult |= RecordServer.STATUS_TOO_MANY;
						break;
					case 5:
						notifyResult |= RecordServer.STATUS_ERROR_UNKNOWN;
						break;
					default:
						break;
				}

				// Set file changed bit
				if (session.isFileChanged()) {
					notifyResult |= RecordServer.STATUS_FILE_CHANGED;
				}

				// Set 'always record changed' bit
				if (session.isFileAlwaysRecordChanged()) {
					notifyResult |= RecordServer.STATUS_RECORD_CHANGED;
				}

				// Set all other sessions to changed
				if (obtainedNewWriteLock) {
					int sessions_size = sessions.size();
					for (int i = 0; i < sessions_size; i++) {
						SessionManager notifySession = sessions.elementAt(i);
						if (notifySession != session) {
							int notifyStatus = notifySession.notify(recordNumber);
							if (notifyStatus == 3)
								notifyResult |= RecordServer.STATUS_ERROR_UNKNOWN;
						}
					}
				}

				return notifyResult;
			}
		}
	}

    /**
     * Lock a record number for a given session and block if that record is
     * locked until it is unlocked or the timeout expires
     *
     * @param session
     * @param recordNumber
     * @param timeout       milliseconds to keep trying
     * @return int status
     */
    public int lock(SessionManager session, long recordNumber, long timeout) {
        int sequence = 0;
		//
		//  Try this at least once
		//
		long finalTimeout = System.currentTimeMillis() + timeout;
        boolean failure = false;
        do {
            sequence = lock (session, recordNumber);
            failure = (sequence & RecordServer.STATUS_LOCK_OBTAINED) == 0;
            // Checking the deadline before waiting keeps a timed-out or successful call from
            // sleeping again.
            if (!failure || System.currentTimeMillis() >= finalTimeout) break;

            //
            //  Blocked...try again
            //
            synchronized (unlockSignal) {
                //
                //  Wait up to the poll interval or until someone unlocks...
                //
                try { unlockSignal.wait(POLL_TIMEOUT); } catch (Exception e) {}
            }

        } while (true);

        // Returns the status of the last try, which keeps the FILE_CHANGED and other bits even
        // when the lock was refused.
        return sequence;
    }

    /**
     * Determine if anyone else (not session) has the recordNumber
     * locked.
     *
     * @param recordNumber
     * @param currentSession
     * @return boolean true if someone else has it locked
     */
    private boolean isLocked(long recordNumber, SessionManager currentSession) {
        // The caller must hold the sessions lock; the size is read once, so the list must not
        // change during the loop.
        int sessions_size = sessions.size();
        for (int i = 0; i < sessions_size; i++) {
            SessionManager session = this.sessions.elementAt(i);
            if (session != currentSession) {
                synchronized (session) {
                    int result = session.isLocked(recordNumber);
                    // A negative record number is a read lock and conflicts only with result 1; a
                    // write lock also conflicts with result 0.
                    if (recordNumber < 0) {
                        // Read lock
                        if (result == 1) return true;
                    } else {
                        // Write lock
                        if (result == 0 || result == 1) return true;
                    }
                }
            }
        }
        // No one else has locked it
        return false;
    }

	/**
	 * See if the record is locked in the given session
	 * @param recordNumber
	 * @param session
	 * @return true if the session holds the lock
	 */
    private boolean isLockedInSession(long recordNumber, SessionManager session) {
        // The same rule as isLocked, applied to one session; the caller holds that session's lock.
        int result = session.isLocked(recordNumber);
        if (recordNumber < 0) {
            // Read lock
            if (result == 1) return true;
        } else {
            // Write lock
            if (result == 0 || result == 1) return true;
        }
        return false;
    }

    /**
     * Yield the current thread
     */
    private void yieldThread() {
        try { Thread.yield(); } catch (Exception e) {}
    }
}
