package com.welbenex.ecs.exec;

/**
 * A thread that runs a program (PERFORM ... THREAD, a program's own thread). All of them are
 * daemon threads of the runtime; a shutdown interrupts those still running.
 */
public class ThreadQueue extends Thread {
    /**
     * A concurrent set: threads add and remove themselves while initiateShutdown iterates, with no
     * ConcurrentModificationException.
     */
    private static final java.util.Set<ThreadQueue> RUNNING = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Object LOCK = new Object();
    private static volatile boolean shuttingDown = false;

    /** A thread whose run the subclass gives. */
    public ThreadQueue() {
        // Daemon status must be set before start, so every constructor sets it; running program
        // threads never keep the JVM alive.
        setDaemon(true);
    }

    /** A named thread whose run the subclass gives. */
    public ThreadQueue(String name) {
        super(name);
        setDaemon(true);
    }

    public ThreadQueue(Runnable target) {
        super(target);
        setDaemon(true);
    }

    public ThreadQueue(ThreadGroup group, Runnable target, String name) {
        // Thread rejects a null name, so a missing name becomes "ThreadQueue".
        super(group, target, name == null ? "ThreadQueue" : name);
        setDaemon(true);
    }

    @Override
    public void run() {
        // Registered only while run executes; a thread not yet started is not interrupted at
        // shutdown.
        RUNNING.add(this);
        try {
            super.run();
        } finally {
            // Removed in finally, so a run that throws is still unregistered.
            RUNNING.remove(this);
        }
    }

    /** Interrupts every program thread still running (application exit). */
    public static void initiateShutdown() {
        // The volatile flag is set before the interrupts, so an interrupted thread that checks
        // isShuttingDown sees true.
        shuttingDown = true;
        for (ThreadQueue t : RUNNING)
            if (t != Thread.currentThread())
                t.interrupt();
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /** The current thread waits briefly for a record or file lock held by another thread. */
    public static void suspendCurrentOnLock() {
        synchronized (LOCK) {
            try {
                // Waits at most about 10 ms; wait releases LOCK meanwhile.
                LOCK.wait(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's retry loop can see a shutdown.
                Thread.currentThread().interrupt();
            }
        }
    }
}
