package com.welbenex.ecs.exec;

/**
 * A counting semaphore on the object's own monitor, starting with no permit: release adds one,
 * acquire waits for one and takes it. The waits give up the monitor, so a caller may hold it
 * (synchronized on the semaphore) while it waits and another thread releases.
 */
public class Semaphore {
    private int permits;

    public synchronized void acquire() throws InterruptedException {
        // This is a loop because notifyAll wakes every waiter and only one takes the permit;
        // wakeups can also be spurious.
        while (permits == 0)
            wait();
        permits--;
    }

    /** Waits at most millis milliseconds (no limit when negative); false when it timed out. */
    public synchronized boolean acquire(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (permits == 0) {
                long left = end - System.currentTimeMillis();
                if (millis >= 0 && left <= 0)
                    return false;
                // wait(0) means no limit. That is used only for a negative millis; otherwise left
                // is positive here.
                wait(millis < 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, because this overload reports false instead of
            // throwing.
            Thread.currentThread().interrupt();
            return false;
        }
        permits--;
        return true;
    }

    /** Drops the permits, so that the next acquire waits for a release. */
    public synchronized void drain() {
        permits = 0;
    }

    public synchronized void release() {
        permits++;
        notifyAll();
    }
}
