package com.welbenex.ecs.exec;

/**
 * A binary semaphore: acquire waits until it is free, release frees it.
 */
public class Semaphore {
    private final java.util.concurrent.Semaphore semaphore = new java.util.concurrent.Semaphore(1);

    public void acquire() {
        semaphore.acquireUninterruptibly();
    }

    public void release() {
        if (semaphore.availablePermits() == 0)
            semaphore.release();
    }
}
