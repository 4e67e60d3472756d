package com.welbenex.ecs.exec;

/**
 * A binary semaphore: acquire waits until it is free, release frees it.
 */
public class Semaphore {
    private final java.util.concurrent.Semaphore semaphore = new java.util.concurrent.Semaphore(1);

    public void acquire() {
        semaphore.acquireUninterruptibly();
    }

    /** Waits at most millis milliseconds (no limit when negative); false when it timed out. */
    public boolean acquire(long millis) {
        if (millis < 0) {
            acquire();
            return true;
        }
        try {
            return semaphore.tryAcquire(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Takes it when free, so that the next acquire waits for a release. */
    public void drain() {
        semaphore.drainPermits();
    }

    public void release() {
        if (semaphore.availablePermits() == 0)
            semaphore.release();
    }
}
